#!/usr/bin/env python3
"""Writes the launcher's placeholder resources into src/main/resources: menu.bin (the 25 menu
images, plain coloured rectangles) and the shared bitmap font /b/font.png with its metrics
/b/font.xft (the launcher) and /b/font.bin (game 1). Run from the project root."""
import os, struct, zlib

OUT = "src/main/resources"


def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)


def png_rgb(w, h, color, border=None):
    rows = b""
    for y in range(h):
        row = b"\0"
        for x in range(w):
            edge = border is not None and (x in (0, w - 1) or y in (0, h - 1))
            row += bytes(border if edge else color)
        rows += row
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def png_indexed(w, h, pixels, palette, alpha):
    rows = b"".join(b"\0" + bytes(pixels[y * w:(y + 1) * w]) for y in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0))
            + chunk(b"PLTE", bytes(sum(palette, ()))) + chunk(b"tRNS", bytes(alpha))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def menu_bin():
    # (width, height, colour) in the order of Constants' IMAGE_* indices
    sizes = [(120, 36, (250, 200, 60)), (96, 72, (90, 150, 230)), (96, 72, (230, 120, 80)),
             (48, 60, (250, 230, 120)), (240, 24, (80, 180, 80)), (8, 12, (60, 60, 60)), (8, 12, (60, 60, 60))]
    sizes += [(8, 8, (40, 70, 140))] * 8 + [(8, 8, (120, 120, 120))] * 8
    sizes += [(96, 72, (170, 110, 200)), (96, 72, (120, 200, 190))]
    data = struct.pack(">i", len(sizes))
    for w, h, c in sizes:
        p = png_rgb(w, h, c, (0, 0, 0))
        data += struct.pack(">i", len(p)) + p
    return data


def font():
    # Placeholder glyphs: a box per character, as wide as its advance less one, filled with palette
    # entry 1 inside a black entry-0 outline. Game 1's styles (game.TextPainter.palette) rewrite
    # entries 0-2 and keep entry 0 black, so every style is a coloured fill in a black outline;
    # style 0 is the sheet as stored, whose colours are TextPainter.palette[0] (white fill).
    # Entry 3 is the transparent background.
    chars = "".join(chr(c) for c in range(33, 127)) + "\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00df\u00e0\u00e2\u00e7\u00e9\u00e8\u00ea\u00ee\u00f4\u00fb"
    height, line_height = 8, 10
    narrow = "!'.,:;|il`"
    widths = [2 if c in narrow else 4 if c.islower() else 5 for c in chars]
    sheet_w = sum(widths)
    pixels = [3] * (sheet_w * height)
    rects, x = [], 0
    for w in widths:
        top = 2 if w == 4 else 0
        for yy in range(top, height):
            for xx in range(x, x + w):
                edge = yy in (top, height - 1) or xx in (x, x + w - 1)
                pixels[yy * sheet_w + xx] = 1 if w == 2 and xx == x or not edge else 0
        rects.append((x, 0, w, height))
        x += w
    palette = [(0, 0, 0), (248, 248, 248), (113, 179, 138), (60, 60, 60)]
    png = png_indexed(sheet_w, height, pixels, palette, [255, 255, 255, 0])
    data = struct.pack(">i", 1)
    enc = chars.encode("utf-8")
    data += struct.pack(">H", len(enc)) + enc + struct.pack(">h", len(chars))
    for i in range(len(chars)):
        data += struct.pack(">b", 3) + struct.pack(">hhh", i, 0, -height)
    data += struct.pack(">h", len(rects)) + b"".join(struct.pack(">hhhh", *r) for r in rects)
    data += struct.pack(">h", len(widths)) + bytes(widths)
    # line height, ascent, space width (load subtracts one), letter spacing
    data += struct.pack(">bbbb", line_height, line_height, 4, 1)
    return png, data


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


write("menu.bin", menu_bin())
png, metrics = font()
write("b/font.png", png)
write("b/font.xft", metrics)
write("b/font.bin", metrics)
