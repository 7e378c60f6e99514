/*
 * Wraps a single shared BitmapFont. init loads its image and metrics with the palette table.
 * Static helpers then select a style frame, draw plain or outlined text and measure widths.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class TextPainter {
    public static BitmapFont font;

    public static final byte[][] palette = {
        {0, 0, 0, -8, -8, -8, 113, -77, -118, 60},
        {0, 0, 0, 100, -66, -26, -39, -106, 30, 72},
        {0, 0, 0, -1, -1, 0, -120, -37, 112, 80},
        {0, 0, 0, -1, 0, 0, 27, -1, -115, 34}
    };

    public static final void init() {
        loadFont();
    }

    public static final void loadFont() {
        try {
            font = new BitmapFont(palette);
            font.load("/font.png", "/font.bin");
            font.letterSpacing = 1;
        } catch (Exception ex) {}
    }

    public static final void setFontStyle(int style) {
        // Styles 0 to 3 pass through unchanged; any other value falls back to 0.
        font.setFrame(style == 0 ? 0 : style == 1 ? 1 : style == 2 ? 2 : style == 3 ? 3 : 0);
    }

    public static final void drawText(Graphics g, int x, int y, String str) {
        // The y coordinate is moved up 6 pixels.
        font.drawText(g, str, x, y - 6, Graphics.TOP | Graphics.LEFT);
    }

    public static final void drawOutlinedText(Graphics g, int x, int y, String str, int fillStyle, int outlineStyle) {
        // The outline in outlineStyle is drawn at all eight one-pixel neighbours first, then the
        // fill in fillStyle on top, so the font is left in fillStyle.
        setFontStyle(outlineStyle);
        drawText(g, x, y + 1, str);
        drawText(g, x, y - 1, str);
        drawText(g, x - 1, y, str);
        drawText(g, x + 1, y, str);
        drawText(g, x + 1, y + 1, str);
        drawText(g, x + 1, y - 1, str);
        drawText(g, x - 1, y + 1, str);
        drawText(g, x - 1, y - 1, str);
        setFontStyle(fillStyle);
        drawText(g, x, y, str);
    }

    public static final int textWidth(String str) {
        // A null string measures 0 without touching the font.
        return str == null ? 0 : font.measureWidth(str);
    }

    public static final int measureText(String str) {
        return textWidth(str);
    }

    public static final int getLineHeight() {
        return font.lineHeight;
    }
}
