#!/usr/bin/env python3
"""Writes game 0's resources into src/main/resources/a: plain placeholder art (indexed PNGs), a
5x7 upper-case bitmap font, the sprite and tile tables, five small levels repeated over the 27
stages, the scripts, a tone table and the English and German texts. Run from the project root.

Every binary file is big-endian DataInput. IMG below means: byte flag 0, short length, PNG."""
import os, struct, zlib

OUT = "src/main/resources/a"

# ---------------------------------------------------------------------------------------------
# PNG writing: every image is 8-bit indexed over one shared palette; index 0 is transparent.

PALETTE = [(0, 0, 0), (0, 0, 0), (255, 255, 255), (150, 150, 150), (22, 64, 18), (120, 200, 90),
           (250, 220, 60), (220, 40, 40), (60, 110, 230), (150, 100, 50), (235, 225, 190),
           (70, 70, 70), (240, 140, 30), (40, 40, 120), (200, 170, 120), (90, 60, 30)]
(CLEAR, BLACK, WHITE, GREY, DARK, GREEN, YELLOW, RED, BLUE, BROWN, BEIGE, DGREY, ORANGE, NAVY,
 SAND, DBROWN) = range(16)


def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)


class Img:
    def __init__(self, w, h, color=CLEAR):
        self.w, self.h = w, h
        self.px = [color] * (w * h)

    def set(self, x, y, c):
        if 0 <= x < self.w and 0 <= y < self.h:
            self.px[y * self.w + x] = c

    def rect(self, x, y, w, h, c):
        for yy in range(y, y + h):
            for xx in range(x, x + w):
                self.set(xx, yy, c)

    def frame(self, x, y, w, h, c, t=1):
        self.rect(x, y, w, t, c)
        self.rect(x, y + h - t, w, t, c)
        self.rect(x, y, t, h, c)
        self.rect(x + w - t, y, t, h, c)

    def pattern(self, rows, x, y, c):
        for yy, row in enumerate(rows):
            for xx, ch in enumerate(row):
                if ch == "#":
                    self.set(x + xx, y + yy, c)

    def text(self, s, x, y, fill, outline=None):
        for ch in s:
            if ch != " ":
                rows = GLYPHS[glyph_key(ch)]
                if outline is not None:
                    for dy in (-1, 0, 1):
                        for dx in (-1, 0, 1):
                            self.pattern(rows, x + dx, y + dy, outline)
                self.pattern(rows, x, y, fill)
            x += 6

    def png(self):
        rows = b"".join(b"\0" + bytes(self.px[y * self.w:(y + 1) * self.w]) for y in range(self.h))
        return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", self.w, self.h, 8, 3, 0, 0, 0))
                + chunk(b"PLTE", bytes(sum(PALETTE, ()))) + chunk(b"tRNS", b"\0")
                + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


def img_entry(img):
    """IMG: flag 0 (one frame), short length, PNG. None gives an empty entry (length 0)."""
    if img is None:
        return b"\0\0\0"
    p = img.png()
    return b"\0" + struct.pack(">h", len(p)) + p


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def strings(lst):
    return struct.pack(">h", len(lst)) + b"".join(utf(s) for s in lst)


# ---------------------------------------------------------------------------------------------
# 5x7 glyphs: capitals (small letters fold onto them), then the font's extra characters.

G = """
A .###. #...# #...# ##### #...# #...# #...#
B ####. #...# #...# ####. #...# #...# ####.
C .###. #...# #.... #.... #.... #...# .###.
D ####. #...# #...# #...# #...# #...# ####.
E ##### #.... #.... ####. #.... #.... #####
F ##### #.... #.... ####. #.... #.... #....
G .###. #...# #.... #.### #...# #...# .####
H #...# #...# #...# ##### #...# #...# #...#
I .###. ..#.. ..#.. ..#.. ..#.. ..#.. .###.
J ..### ...#. ...#. ...#. ...#. #..#. .##..
K #...# #..#. #.#.. ##... #.#.. #..#. #...#
L #.... #.... #.... #.... #.... #.... #####
M #...# ##.## #.#.# #.#.# #...# #...# #...#
N #...# #...# ##..# #.#.# #..## #...# #...#
O .###. #...# #...# #...# #...# #...# .###.
P ####. #...# #...# ####. #.... #.... #....
Q .###. #...# #...# #...# #.#.# #..#. .##.#
R ####. #...# #...# ####. #.#.. #..#. #...#
S .#### #.... #.... .###. ....# ....# ####.
T ##### ..#.. ..#.. ..#.. ..#.. ..#.. ..#..
U #...# #...# #...# #...# #...# #...# .###.
V #...# #...# #...# #...# #...# .#.#. ..#..
W #...# #...# #...# #.#.# #.#.# #.#.# .#.#.
X #...# #...# .#.#. ..#.. .#.#. #...# #...#
Y #...# #...# .#.#. ..#.. ..#.. ..#.. ..#..
Z ##### ....# ...#. ..#.. .#... #.... #####
0 .###. #...# #..## #.#.# ##..# #...# .###.
1 ..#.. .##.. ..#.. ..#.. ..#.. ..#.. .###.
2 .###. #...# ....# ...#. ..#.. .#... #####
3 ##### ...#. ..#.. ...#. ....# #...# .###.
4 ...#. ..##. .#.#. #..#. ##### ...#. ...#.
5 ##### #.... ####. ....# ....# #...# .###.
6 ..##. .#... #.... ####. #...# #...# .###.
7 ##### ....# ...#. ..#.. .#... .#... .#...
8 .###. #...# #...# .###. #...# #...# .###.
9 .###. #...# #...# .#### ....# ...#. .##..
. ..... ..... ..... ..... ..... .##.. .##..
, ..... ..... ..... ..... .##.. ..#.. .#...
: ..... .##.. .##.. ..... .##.. .##.. .....
! ..#.. ..#.. ..#.. ..#.. ..#.. ..... ..#..
? .###. #...# ....# ...#. ..#.. ..... ..#..
' ..#.. ..#.. .#... ..... ..... ..... .....
- ..... ..... ..... ##### ..... ..... .....
( ...#. ..#.. .#... .#... .#... ..#.. ...#.
) .#... ..#.. ...#. ...#. ...#. ..#.. .#...
/ ..... ....# ...#. ..#.. .#... #.... .....
+ ..... ..#.. ..#.. ##### ..#.. ..#.. .....
= ..... ..... ##### ..... ##### ..... .....
* ..... #.#.# .###. ##### .###. #.#.# .....
# .#.#. .#.#. ##### .#.#. ##### .#.#. .#.#.
< ...#. ..#.. .#... #.... .#... ..#.. ...#.
> .#... ..#.. ...#. ....# ...#. ..#.. .#...
" .#.#. .#.#. ..... ..... ..... ..... .....
\u00c4 #...# .###. #...# #...# ##### #...# #...#
\u00d6 #...# .###. #...# #...# #...# #...# .###.
\u00dc #...# ..... #...# #...# #...# #...# .###.
\u00df .##.. #..#. #..#. #.#.. #..#. #..#. #.##.
"""
GLYPHS = {}
for line in G.strip().splitlines():
    key, *rows = line.split(" ")
    GLYPHS[key.encode().decode("unicode_escape") if key.startswith("\\u") else key] = rows

# Extra characters of the font strip, in strip order after the 26 capitals. The small umlauts
# repeat the capital ones, since an upper-case-only font compares extras without folding.
EXTRAS = "0123456789.,:!?'-()/+=*#<>\"\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00df"


def glyph_key(ch):
    if "a" <= ch <= "z":
        return ch.upper()
    return {"\u00e4": "\u00c4", "\u00f6": "\u00d6", "\u00fc": "\u00dc"}.get(ch, ch)


CELL_W, CELL_H = 7, 9  # 5x7 glyph plus a one-pixel outline all round


def font_strip(fill, outline):
    chars = [chr(c) for c in range(ord("A"), ord("Z") + 1)] + list(EXTRAS)
    img = Img(len(chars) * CELL_W, CELL_H)
    for i, ch in enumerate(chars):
        img.text(ch, i * CELL_W + 1, 1, fill, outline)
    return img


def font_file():
    # short count, count x IMG (fonts 0..2; font 3 is drawn with font 1), UTF specials, UTF their
    # base letters, short n + n accent styles, two unused shorts, then per font: UTF extras,
    # short property count, properties (0 = upper case only, boolean).
    # Fixed glyph width = strip width / (25 + extras), so a strip of (26 + extras) cells of 7.
    fonts = [font_strip(WHITE, BLACK), font_strip(WHITE, BLACK), font_strip(BLACK, WHITE)]
    data = struct.pack(">h", len(fonts)) + b"".join(img_entry(f) for f in fonts)
    data += utf("") + utf("") + struct.pack(">h", 0) + struct.pack(">hh", 0, 0)
    for _ in fonts:
        data += utf(EXTRAS) + struct.pack(">h", 1) + bytes([0, 1])
    return data


def check_text(s):
    for ch in s:
        assert ch == " " or glyph_key(ch) in GLYPHS, "no glyph for %r in %r" % (ch, s)


# ---------------------------------------------------------------------------------------------
# Arrow shapes (tile directions: 0 up, 1 down, 2 left, 3 right)

ARROW12 = [".....##.....", "....####....", "...######...", "..########..", ".##########.",
           "############", "....####....", "....####....", "....####....", "....####....",
           "....####....", "....####...."]
ARROW9 = ["....#....", "...###...", "..#####..", ".#######.", "#########", "...###...",
          "...###...", "...###...", "...###..."]


def turn(rows, direction):
    if direction == 0:
        return rows
    if direction == 1:
        return rows[::-1]
    t = ["".join(r[i] for r in rows) for i in range(len(rows[0]))]  # up -> left
    return t if direction == 2 else [r[::-1] for r in t]


def arrow(img, x, y, direction, color, shape=ARROW12, off=2):
    rows = turn(shape, direction)
    img.pattern(rows, x + off + 1, y + off + 1, BLACK)
    img.pattern(rows, x + off, y + off, color)


# ---------------------------------------------------------------------------------------------
# Fixed images (slots 0..26 of /a/l; 25 comes from /a/ib0, 26 is the stage tileset)

def fixed_images():
    imgs = [Img(8, 8, GREY) for _ in range(27)]
    # 4: HUD digits 0-9 and 'x', 7 pixels each, 10 high
    digits = Img(77, 10)
    for i, ch in enumerate("0123456789X"):
        digits.text(ch, i * 7 + 1, 1, WHITE, BLACK)
    imgs[4] = digits
    # 5: message panel marks, three 8x8 frames stacked: more above, more below, close
    marks = Img(8, 24)
    marks.pattern(["...##...", "..####..", ".######.", "########"], 0, 2, BLACK)
    marks.pattern(["########", ".######.", "..####..", "...##..."], 0, 10, BLACK)
    marks.rect(2, 18, 4, 4, BLACK)
    imgs[5] = marks
    # 6: drawn over the bottom strip of the board: left transparent
    imgs[6] = Img(16, 16)
    # 7: message panel corners, a 2x2 grid of 4x4 pieces
    corners = Img(8, 8, WHITE)
    corners.rect(0, 0, 8, 1, BLACK)
    corners.rect(0, 7, 8, 1, BLACK)
    corners.rect(0, 0, 1, 8, BLACK)
    corners.rect(7, 0, 1, 8, BLACK)
    imgs[7] = corners
    imgs[8] = item_sheet()
    # 9: 8-pixel upper strips of cells (the theme table uses none)
    upper = Img(16, 16, DBROWN)
    upper.rect(0, 8, 16, 8, BROWN)
    imgs[9] = upper
    # 16: stock icons 11x11: up (stock A), down (B), left (C), right (D)
    icons = Img(11, 44)
    for i, d in enumerate((0, 1, 2, 3)):
        arrow(icons, 0, i * 11, d, YELLOW, ARROW9, 1)
    imgs[16] = icons
    # 17: marker beside the selected language flag
    mark = Img(8, 8)
    mark.pattern(["#.......", "###.....", "#####...", "#######.", "#####...", "###.....", "#......."],
                 0, 0, WHITE)
    imgs[17] = mark
    # 20: run-mode icons: stop square (x 0..8), play triangle (x 9..15)
    run = Img(16, 9)
    run.rect(1, 1, 7, 7, RED)
    run.pattern(["#.....", "###...", "#####.", "######", "#####.", "###...", "#....."], 9, 1, GREEN)
    imgs[20] = run
    # 24: background of the scrolling text bar
    imgs[24] = Img(16, 11, DARK)
    imgs[25] = None
    imgs[26] = None
    return imgs


def item_sheet():
    """Image 8, 16 x 450: arrows and cell items by source y, as Board and Tiles draw them."""
    s = Img(16, 450)
    for d in range(4):
        arrow(s, 0, d * 16, d, YELLOW)          # 0..63: player arrows
        arrow(s, 0, 64 + d * 16, d, RED)        # 64..127: arrows that keep acting
        arrow(s, 0, 128 + d * 16, d, BLUE)      # 128..191: arrows of the level
    s.frame(2, 194, 12, 12, GREY, 2)            # 192/208: switch off/on
    s.rect(4, 212, 8, 8, YELLOW)
    s.rect(2, 226, 12, 12, DGREY)               # 224/240: lift
    s.rect(2, 242, 12, 12, GREY)
    for i, c in enumerate((BROWN, SAND, DBROWN)):  # 256..288: bridge
        s.rect(0, 256 + i * 16 + 4, 16, 8, c)
    s.rect(0, 304, 16, 16, DGREY)               # 304: gate
    s.rect(0, 328, 16, 8, DGREY)                # 328: gate top strip
    s.rect(0, 336, 16, 16, DGREY)               # 336: gate, other way
    s.rect(0, 352, 16, 8, SAND)                 # 352: obstacle top strip
    for i, c in enumerate((BROWN, SAND, DBROWN)):  # 368..400: bridge, other way
        s.rect(4, 368 + i * 16, 8, 16, c)
    s.rect(0, 416, 16, 16, DARK)                # 416: bottom strip ends (8 wide each)
    s.rect(0, 416, 2, 16, BLACK)
    s.rect(14, 416, 2, 16, BLACK)
    s.rect(0, 434, 16, 16, DARK)                # 434: bottom strip tile
    s.rect(0, 434, 16, 1, GREEN)
    return s


# ---------------------------------------------------------------------------------------------
# Image sets (/a/s<k>, slot 27 + k) and the tile table of /a/l0.
# Set 0: loading bar, menu panel, cursor. Set 1: the loading sign of /a/sp__<code> (unloaded after
# loading). Set 2: level pieces, mark, dust and effect (unloaded when a board closes).

TILES = []  # (srcX, srcY, w, h, set)


def tile(x, y, w, h, image_set):
    TILES.append((x, y, w, h, image_set))
    return len(TILES) - 1


T_BAR = [tile(0, 0, 4 * (k + 1), 6, 0) for k in range(20)]
T_PANEL = tile(0, 8, 82, 120, 0)
T_WIDE = tile(0, 8, 75, 120, 0)
T_CURSOR = [tile(88 + 16 * k, 8, 16, 16, 0) for k in range(4)]
T_SIGN = tile(0, 0, 120, 40, 1)
# per piece kind: up, right, down, left, won, stopped
T_WALKER = [tile(16 * k, 0, 16, 16, 2) for k in range(6)]
T_CRATE = [tile(16 * k, 16, 16, 16, 2) for k in range(6)]
T_TARGET = tile(0, 32, 16, 16, 2)
T_EFFECT = tile(16, 32, 8, 8, 2)
T_DUST = tile(24, 32, 8, 8, 2)
T_MARK = tile(32, 32, 16, 16, 2)


def set0():
    img = Img(152, 128)
    img.rect(0, 0, 80, 6, YELLOW)
    img.rect(0, 8, 82, 120, DARK)
    cursor = [(WHITE, None), (YELLOW, None), (RED, "x"), (GREEN, "a")]
    for k, (c, extra) in enumerate(cursor):
        x = 88 + 16 * k
        img.frame(x, 8, 16, 16, c, 2)
        if extra == "x":
            for i in range(4, 12):
                img.set(x + i, 8 + i, c)
                img.set(x + 15 - i, 8 + i, c)
        if extra == "a":
            img.pattern(turn(ARROW9, 0)[:5], x + 4, 8 + 5, c)
    return img


def sign(word):
    img = Img(120, 40, NAVY)
    img.frame(0, 0, 120, 40, WHITE, 2)
    img.text(word, (120 - 6 * len(word)) // 2, 16, WHITE, BLACK)
    return img


def set2():
    img = Img(96, 48)
    for row, (body, edge) in enumerate(((BLUE, NAVY), (ORANGE, DBROWN))):
        y = row * 16
        faces = [(7, 2, 2, 4), (10, 7, 4, 2), (7, 10, 2, 4), (2, 7, 4, 2)]  # marks up/right/down/left
        for k in range(6):
            x = k * 16
            color = body if k < 4 else (YELLOW if k == 4 else GREY)
            img.rect(x + 2, y + 2, 12, 12, color)
            img.frame(x + 2, y + 2, 12, 12, edge)
            if k < 4:
                fx, fy, fw, fh = faces[k]
                img.rect(x + fx, y + fy, fw, fh, WHITE)
            else:
                img.rect(x + 5, y + 6, 2, 2, BLACK)
                img.rect(x + 9, y + 6, 2, 2, BLACK)
    img.frame(0, 32, 16, 16, RED, 2)     # target
    img.frame(3, 35, 10, 10, WHITE, 2)
    img.rect(6, 38, 4, 4, RED)
    img.frame(16, 32, 8, 8, YELLOW)      # effect
    img.rect(26, 34, 4, 4, SAND)         # dust
    img.rect(36, 36, 8, 8, YELLOW)       # mark (a key to pick up)
    img.frame(36, 36, 8, 8, ORANGE)
    return img


def tile_table():
    # short tiles, short runs; per run: short n, byte set (counted from the first set), then n x
    # (srcX, srcY, w, h) bytes. Runs group tiles of the same set in table order.
    runs, i = [], 0
    while i < len(TILES):
        j = i
        while j < len(TILES) and TILES[j][4] == TILES[i][4]:
            j += 1
        runs.append((i, j))
        i = j
    data = struct.pack(">hh", len(TILES), len(runs))
    for a, b in runs:
        data += struct.pack(">hb", b - a, TILES[a][4])
        for x, y, w, h, _ in TILES[a:b]:
            assert x < 256 and y < 256 and w < 128 and h < 128
            data += bytes([x, y, w, h])
    return data


# ---------------------------------------------------------------------------------------------
# Sprites. FRAMES: short frames; each: short parts, 5 header bytes (type, 0, layout offset, 0,
# last-frame-index + 1), parts x (x, y, short tile). Then short anims; each: short steps, byte
# type (4: steps are short ticks, short frame), byte loop limit (0 = forever), byte end flags.

def frame(parts, kind=0, offset=0, last=0):
    data = struct.pack(">h", len(parts)) + struct.pack(">bbbbb", kind, 0, offset, 0, last)
    for x, y, t in parts:
        data += struct.pack(">bbh", x, y, t)
    return data


def anim(steps, loops=0, end=0):
    data = struct.pack(">hbbb", len(steps), 4, loops, end)
    for ticks, f in steps:
        assert ticks >= 1  # a looping animation of zero-tick steps would never return
        data += struct.pack(">hh", ticks, f)
    return data


def sprite(frames, anims):
    return struct.pack(">h", len(frames)) + b"".join(frames) + struct.pack(">h", len(anims)) + b"".join(anims)


def loading_sprite():
    # drawn at (screen centre, screen height - 24); frame k is a bar of 4(k+1) pixels
    frames = [frame([(-40, 0, T_BAR[k])], last=25) for k in range(20)]
    return sprite(frames, [anim([(1, k) for k in range(20)])])


def hud_sprite():
    # frame 0: the panel behind menus of up to six items (152 wide, centred on the menu's x);
    # frame 1: the wide panel (150, so text pages placed at its left edge less 7 start at x 6).
    # Layout offset -114 puts the menu rows 118 pixels above the sprite, which GameScreen sets 30
    # pixels above the bottom.
    f0 = frame([(-12, -124, T_PANEL), (58, -124, T_PANEL)], offset=-114)
    f1 = frame([(0, -124, T_WIDE), (75, -124, T_WIDE)], offset=-114)
    # frame 2: the text-page panel (animation 7), which GameScreen paints 10 right and 18 up:
    # 170 x 120 from (3, 54), around the page text from (6, 74).
    f2 = frame([(-20, -106, T_PANEL), (62, -106, T_PANEL), (68, -106, T_PANEL)], offset=-114)
    return sprite([f0, f1, f2], [anim([(5, 0 if a < 6 else a - 5)]) for a in range(8)])


def cursor_sprite():
    # animation 0 free cell, 1 over an arrow, 2 blocked, 3 carrying an arrow
    return sprite([frame([(0, 0, t)]) for t in T_CURSOR], [anim([(5, k)]) for k in range(4)])


PIECE_ANIMS = [0, 1, 2, 3, 2, 2, 0, 0, 4, 2, 0, 4, 5, 5, 6, 6, 4, 4, 4, 4]


def piece_sprite(tiles):
    # frames 0-3 face up/right/down/left, 4 walks sideways (type 2: mirrored facing left),
    # 5 won, 6 stopped. Animations: 0-3 stand, 4/6/8 walk down/up/sideways, 9-11 push,
    # 12/13 won, 14/15 stopped, 16-19 climb.
    frames = [frame([(-8, -14, tiles[k])]) for k in range(4)]
    frames += [frame([(-8, -14, tiles[1])], kind=2), frame([(-8, -14, tiles[4])]), frame([(-8, -14, tiles[5])])]
    return sprite(frames, [anim([(3, f)]) for f in PIECE_ANIMS])


def sprites():
    protos = [hud_sprite(), cursor_sprite(), piece_sprite(T_WALKER), piece_sprite(T_CRATE),
              sprite([frame([(-8, -14, T_TARGET)])], [anim([(5, 0)])]),
              sprite([frame([(-4, -10, T_EFFECT)]), frame([])], [anim([(3, 0), (1, 1)], loops=1)]),
              sprite([frame([(-4, -10, T_DUST)]), frame([])], [anim([(3, 0), (1, 1)], loops=1)]),
              sprite([frame([(0, 0, T_MARK)])], [anim([(1, 0)] * 16)])]
    return struct.pack(">h", len(protos)) + b"".join(protos)


HUD, CURSOR, WALKER, CRATE, TARGET, EFFECT, DUST, MARK = range(8)

# ---------------------------------------------------------------------------------------------
# Levels. Cell ids: 1 floor, 3 wall (an extra id on tileset index 2, touch value 1).
# Pieces stand at cell * 16 + (8, 14) and all start facing up. Arrow directions: 0 up, 1 down,
# 2 left, 3 right; hints are (direction, x, y) of the arrows that solve the level.

LEVELS = [
    dict(name="walk", w=5, h=6, walker=(2, 4), target=(2, 1), stock=(0, 0, 0, 0), hint=[]),
    dict(name="turn", w=5, h=6, walker=(1, 4), target=(3, 1), stock=(0, 0, 0, 1), hint=[(3, 1, 1)]),
    dict(name="crate", w=5, h=6, walker=(1, 3), target=(2, 3), walls=[(1, 2)], crates=[(0, 5)],
         stock=(0, 0, 0, 1), hint=[(3, 0, 3)]),
    dict(name="level arrow", w=6, h=7, walker=(1, 5), target=(4, 5), arrows=[(3, 1, 2)],
         stock=(0, 1, 0, 0), hint=[(1, 4, 2)]),
    dict(name="camera", w=14, h=6, walker=(4, 4), target=(12, 1), walls=[(4, 0), (13, 0)],
         stock=(0, 0, 0, 1), hint=[(3, 4, 1)], script=0),
]
STAGES, GROUP_BOUNDARY = 27, 26  # groups: stages 0-12, 13-25, 26


def stage_level(stage):
    return LEVELS[stage % len(LEVELS)]


def piece(kind, cell):
    return struct.pack(">bh", kind, 2) + struct.pack(">bh", 1, cell[0] * 16 + 8) + struct.pack(">bh", 2, cell[1] * 16 + 14)


def level_bytes(lv):
    w, h = lv["w"], lv["h"]
    cells = bytearray([1] * (w * h))
    for x, y in lv.get("walls", []):
        cells[y * w + x] = 3
    assert lv["walker"][1] > 0  # the cursor starts one cell above the first walker
    # Tiles: short w, h; ids; byte extra count, byte extra size - 1; (short idx, byte id) with
    # tileset index idx - 1; byte default touch; short k (id, touch); short k (id, collide);
    # short k (id, script + 1); short m + 3m bytes.
    data = struct.pack(">hh", w, h) + bytes(cells)
    data += bytes([1, 0]) + struct.pack(">hb", 3, 3) + b"\0"
    data += struct.pack(">h", 1) + bytes([3, 1]) + struct.pack(">hhh", 0, 0, 0)
    data += bytes(lv["stock"])
    opts = [(0, lv["script"])] if "script" in lv else []
    data += struct.pack(">h", len(opts)) + b"".join(bytes(o) for o in opts)
    data += struct.pack(">h", 0)  # blocks
    data += struct.pack(">h", 1) + piece(WALKER, lv["walker"])
    crates = lv.get("crates", [])
    data += struct.pack(">h", len(crates)) + b"".join(piece(CRATE, c) for c in crates)
    data += struct.pack(">h", 1) + piece(TARGET, lv["target"])
    data += struct.pack(">h", 0) * 6  # obstacles, markers, gates, keys, lifts, bridges
    arrows = lv.get("arrows", [])
    data += struct.pack(">h", len(arrows)) + b"".join(bytes([d, x, y]) + b"\0\0" for d, x, y in arrows)
    return data


def level_pack():
    levels = [level_bytes(stage_level(s)) for s in range(STAGES)]
    return struct.pack(">h", STAGES) + b"".join(struct.pack(">i", len(l)) for l in levels) + b"".join(levels)


def scripts():
    # short n; each: short byte length, then shorts [pass limit, (command, delay, args)...].
    # Scripts run once, when a stage starts: 0 is the start script of the wide stage (camera to
    # the goal, then message 1); 4 runs on the first stage of a session (message 2).
    def script(*words):
        return struct.pack(">h", 2 * len(words)) + struct.pack(">%dh" % len(words), *words)
    goal = LEVELS[4]["target"]
    s0 = script(1, 0, 0, goal[0] * 16 + 8, goal[1] * 16 + 14, 8, 6, 0, 1, 0, -1)
    idle = script(1)
    s4 = script(1, 6, 0, 2, 0, -1)
    return struct.pack(">h", 5) + s0 + idle + idle + idle + s4


def sounds():
    # type 5 tones: byte note, short ms, byte volume; then short n slots, n bytes, short unused.
    tones = [(2, 84, 300), (3, 55, 200), (7, 72, 80), (8, 67, 60), (9, 60, 60), (10, 64, 60),
             (11, 79, 60), (12, 76, 60), (13, 48, 120)]
    data = struct.pack(">h", len(tones))
    for slot, note, ms in tones:
        data += struct.pack(">bbhb", 5, note, ms, 80) + struct.pack(">hbh", 1, slot, 0)
    return data


# ---------------------------------------------------------------------------------------------
# Files

def l0_file():
    keys = [-6, -7, 0, -5, -5, 0, 0, -1, -2, -3, -4, 0, 0, 0, 0]  # soft keys, fire, up/down/left/right
    data = struct.pack(">h", 0) + struct.pack(">15b", *keys)
    data += bytes([27, 3]) + tile_table() + loading_sprite()
    return data


def l_file():
    data = b"".join(img_entry(i) for i in fixed_images())
    data += bytes([STAGES, GROUP_BOUNDARY, CURSOR, MARK, DUST, EFFECT])
    data += struct.pack(">h", 0)  # default save bytes
    data += struct.pack(">h", STAGES) + bytes([0] * STAGES)  # theme of each stage
    data += bytes([STAGES])  # hints and the session script on stages below this
    data += struct.pack(">h", 11) + bytes([7] * 11)  # HUD digit widths
    data += bytes([WALKER, WALKER, HUD, 16])
    data += struct.pack(">h", 1) + struct.pack(">h", 4) + bytes(4)  # theme 0: no upper strips
    data += struct.pack(">h", STAGES)
    for s in range(STAGES):
        hint = stage_level(s)["hint"]
        data += struct.pack(">h", len(hint)) + b"".join(struct.pack(">bbb", d, x - 1, y - 3) for d, x, y in hint)
    return data + sounds()


def tileset():
    img = Img(48, 16, BEIGE)
    img.frame(0, 0, 16, 16, SAND)
    img.rect(16, 0, 16, 16, SAND)
    img.rect(32, 0, 16, 16, DGREY)
    for y in (0, 8):
        img.rect(32, y + 7, 16, 1, BLACK)
        img.rect(32 + (4 if y else 12), y, 1, 8, BLACK)
    return img


def splash_logo():
    # /a/br: the logo, centred on white for a second
    img = Img(96, 48, NAVY)
    img.frame(0, 0, 96, 48, BLACK, 2)
    img.rect(8, 8, 80, 32, BLUE)
    return img


def splash_picture():
    # /a/lm, first image: the picture centred on white
    img = Img(128, 128, GREEN)
    img.frame(0, 0, 128, 128, DARK, 2)
    img.rect(16, 16, 96, 96, YELLOW)
    return img


def splash_strip():
    # /a/lm, second image: the tile repeated along the top and bottom edges
    img = Img(16, 16, RED)
    img.rect(0, 14, 16, 2, BLACK)
    return img


def flag(word, colors):
    img = Img(30, 20)
    for i, c in enumerate(colors):
        img.rect(0, i * 20 // len(colors), 30, 20 // len(colors) + 1, c)
    img.frame(0, 0, 30, 20, BLACK)
    img.text(word, 15 - 6 * len(word) // 2 + 1, 6, WHITE, BLACK)
    return img


FLAG_COLORS = {"en": (BLUE, WHITE, RED), "de": (BLACK, RED, YELLOW)}


def short_png(img):
    p = img.png()
    return struct.pack(">h", len(p)) + p


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def text_file(t):
    for table in t["pages"] + [t["texts"], t["script"], t["retry"], t["labels"], t["success"]]:
        for s in table:
            check_text(s)
    assert len(t["texts"]) == 47 and len(t["labels"]) == 15
    return b"".join(strings(p) for p in t["pages"]) + b"".join(
        strings(t[k]) for k in ("texts", "script", "retry", "labels", "success"))


def main():
    from game0_texts import TEXTS
    write("l0", l0_file())
    write("l", l_file())
    write("ib0", img_entry(Img(16, 16, DARK)))
    write("s0", img_entry(set0()))
    write("s2", img_entry(set2()))
    write("t0", img_entry(tileset()))
    write("spr", sprites())
    write("s", scripts())
    write("lb", level_pack())
    write("font", font_file())
    write("br", img_entry(splash_logo()))
    write("lm", img_entry(splash_picture()) + img_entry(splash_strip()))
    sign_sprite = sprite([frame([(0, 0, T_SIGN)])], [anim([(5, 0)])])
    for code, t in TEXTS.items():
        write("sp__" + code, sign_sprite + img_entry(sign(t["sign"])))
        write("lp__" + code, short_png(flag(code.upper(), FLAG_COLORS[code])))
        write("text__%s.txt" % code, text_file(t))
    ok = Img(16, 11)
    ok.text("OK", 2, 2, WHITE, BLACK)
    write("lpok", short_png(ok))


if __name__ == "__main__":
    import sys
    sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
    main()
