/*
 * Renders text from bitmap font strips, where each font slot is one image holding capital letters,
 * then lowercase letters, then extra characters, then accent marks, with glyph widths either fixed
 * or listed per glyph. updateFontFile picks a font resource and the capital and lowercase
 * code-point ranges from the current language, and loadFont then streams that resource through
 * readFont, which fills parallel static arrays indexed by font slot. drawChrs, drawString and the
 * width methods all read that shared static state, so the ranges set by updateFontFile must match
 * the loaded data, and g must be set before any drawing. Font 3 is drawn with font 1's data and a
 * height three pixels smaller.
 */
package app.font;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import wrapper.WrapperMIDlet;

/**
 * Every member is static, so only one font set is active at a time, and loading a new one replaces
 * the arrays every other method reads.
 */
public final class BitmapFont {

      /**
       * Target that drawChrs draws into; callers must assign it before drawing.
       */
      public static Graphics g;

      public static int FNT_COUNT;

      /**
       * One strip image per font slot, indexed by the font number passed to the draw and width
       * methods.
       */
      public static Image[] fntImg;

      /**
       * Run length per slot: a metadata record read for slot i is copied to the next fntRep[i] - 1
       * slots.
       */
      public static byte[] fntRep;

      /**
       * These four bounds are reassigned by updateFontFile for the chosen language before a font
       * is read.
       */
      private static int CAP_START = 0x0041;

      private static int CAP_END = 0x005a;

      private static int SMALL_START = 0x0061;

      private static int SMALL_END = 0x007a;

      /**
       * END minus START, so one less than the letter count; for Latin this is 25, which puts the
       * first lowercase glyph at index 26.
       */
      private static int capChrLen = CAP_END - CAP_START;

      private static int smaChrLen = SMALL_END - SMALL_START;

      private static int UCase_LCase_bothUtf8_upToTwoBytes_Len = capChrLen + smaChrLen;

      /**
       * Specials, their base letters and their accent styles are parallel: the character at index
       * k is drawn as base letter k with accent style k.
       */
      private static String fontSpecials;

      private static String fontSpecialsBase;

      private static byte[] fontSpecialsStyle;

      /**
       * Extra characters per slot, in the order their glyphs follow the letters in the strip.
       */
      private static String[] fntUtf8ChrStr;

      /**
       * Fixed glyph width per slot, or -1 when fntSizeX2 holds a width per glyph.
       */
      private static byte[] fntSizeX;

      private static byte[] fntSizeY;

      /**
       * Line height used for anchoring and by getHeight2, defaulting to the image height plus a
       * quarter.
       */
      private static byte[] fntSizeHs;

      private static byte[] fntOffsetX;

      private static byte[] fntOffsetY;

      private static byte[] fntOffsetSub;

      private static byte[][] fntSizeX2;

      private static boolean[] fntIsUpperCase;

      private static boolean[] fntHasShadowLine;

      /**
       * Width of a space in variable-width fonts, also used as the initial glyph width when
       * drawing them.
       */
      private static byte[] fntMoreSpace;

      /**
       * Gap added after every glyph and space.
       */
      public static byte[] fntSpace;

      /**
       * Resource name chosen by the last updateFontFile call, compared on the next call to detect
       * a language change.
       */
      public static String fontFile;

      public static final void loadFont(Class owner) {
            // Reads only when the language's font file changed or nothing is loaded yet.
            if (updateFontFile()) {
                  // All three chosen names start with "/", so for the Russian font the path
                  // becomes "/a/font__ru".
                  String path = new StringBuffer().append(fontFile.startsWith("/") ? "/a" : "/a/").append(fontFile).toString();
                  InputStream inputstream = WrapperMIDlet.getInstance().handleGetResourceAsStream(owner, path);
                  try {
                        DataInputStream datainputstream = new DataInputStream(inputstream);
                        // Exceptions here are discarded, so a failed read leaves whichever arrays
                        // readFont had already replaced.
                        readFont(datainputstream);
                  } catch (Exception exception) {

                  } finally {
                        try {
                              inputstream.close();
                        } catch (Exception ignored) {

                        }
                  }
            }
      }

      public static final boolean updateFontFile() {
            String fileName;
            // The language code is lower-cased, so "EL" and "el" both select the Greek font.
            String locale = GameScreen.languageCodes[GameScreen.languageIndex].toLowerCase();
            if (locale.equals("el")) {
                  fileName = "/font__el";
                  CAP_START = 0x0391;
                  CAP_END = 0x03a9;
                  SMALL_START = 0x03b1;
                  SMALL_END = 0x03c9;
            } else if (locale.equals("ru")) {
                  fileName = "/font__ru";
                  CAP_START = 0x0410;
                  CAP_END = 0x042f;
                  SMALL_START = 0x0430;
                  SMALL_END = 0x044f;
            } else {
                  fileName = "/font";
                  CAP_START = 0x0041;
                  CAP_END = 0x005a;
                  SMALL_START = 0x0061;
                  SMALL_END = 0x007a;
            }
            // Lengths are recomputed here, after the ranges change, because glyph indexing in
            // readFont and drawChrs depends on them.
            capChrLen = CAP_END - CAP_START;
            smaChrLen = SMALL_END - SMALL_START;
            UCase_LCase_bothUtf8_upToTwoBytes_Len = capChrLen + smaChrLen;
            boolean isFileDifferent = !fileName.equals(fontFile);
            // Images from the previous font are dropped when the file changes so they are not kept
            // alongside the new ones.
            if (isFileDifferent && fntImg != null && fntImg.length > 0) {
                  int i = fntImg.length - 1;
                  for (; i > -1; i--) {
                        fntImg[i] = null;
                  }
            }
            fontFile = fileName;
            // Returns false only when the same file is already loaded, letting loadFont skip
            // reading it again.
            if (isFileDifferent || fntImg == null) {
                  return true;
            }
            return false;
      }

      public static final void readFont(DataInputStream datainputstream) throws IOException {
            int i;
            // Reads the slot count, then the images; i advances by each slot's repeat count, so
            // one image record can cover a run of slots.
            for (i = 0, FNT_COUNT = datainputstream.readShort(), fntImg = new Image[FNT_COUNT], fntRep = new byte[FNT_COUNT]; i < FNT_COUNT; i += fntRep[i]) {
                  GMIDlet.readImage(datainputstream, fntImg, fntRep, i, -1);
            }

            fontSpecials = datainputstream.readUTF();
            fontSpecialsBase = datainputstream.readUTF();
            // The style array's length comes from a short before its bytes.
            fontSpecialsStyle = new byte[datainputstream.readShort()];
            if (fontSpecialsStyle.length > 0) {
                  datainputstream.readFully(fontSpecialsStyle, 0, fontSpecialsStyle.length);
            }
            // Allocates every per-slot array, reading and discarding one short before the
            // allocations and another after them.
            for (datainputstream.readShort(), i = 0, fntUtf8ChrStr = new String[FNT_COUNT], fntSizeX = new byte[FNT_COUNT], fntSizeY = new byte[FNT_COUNT], fntSizeHs = new byte[FNT_COUNT], fntOffsetX = new byte[FNT_COUNT], fntOffsetY = new byte[FNT_COUNT], fntOffsetSub = new byte[FNT_COUNT], fntIsUpperCase = new boolean[FNT_COUNT], fntHasShadowLine = new boolean[FNT_COUNT], fntSizeX2 = new byte[FNT_COUNT][], fntSpace = new byte[FNT_COUNT], fntMoreSpace = new byte[FNT_COUNT], datainputstream.readShort(); i < FNT_COUNT; i++) {
                  int repeat = fntRep[i];
                  fntUtf8ChrStr[i] = datainputstream.readUTF();
                  int extraCount = fntUtf8ChrStr[i].length();
                  // Both heights start at the image height; the next step raises the line height
                  // by a quarter, so a 16-pixel strip gives 16 + 4 = 20.
                  fntSizeY[i] = fntSizeHs[i] = (byte) fntImg[i].getHeight();
                  fntSizeHs[i] += (byte) (fntSizeHs[i] >> 2);
                  fntIsUpperCase[i] = false;
                  fntSizeX2[i] = null;
                  fntSpace[i] = 0;
                  // Property records are a tag byte followed by a tag-specific value; a tag
                  // outside 0 to 8 consumes only its tag byte.
                  int propCount = datainputstream.readShort();
                  for (; --propCount >= 0; ) {
                        switch (datainputstream.readByte()) {
                        case 0:
                               fntIsUpperCase[i] = datainputstream.readBoolean();
                               break;

                        case 1:
                               // Per-glyph widths: a short count followed by that many width
                               // bytes.
                               fntSizeX2[i] = new byte[datainputstream.readShort()];
                               if (fntSizeX2[i].length > 0) {
                                     datainputstream.readFully(fntSizeX2[i]);
                               }
                               break;

                        case 2:
                               fntSpace[i] = datainputstream.readByte();
                               break;

                        case 3:
                               fntOffsetSub[i] = datainputstream.readByte();
                               break;

                        case 4:
                               fntSizeHs[i] = datainputstream.readByte();
                               break;

                        case 5:
                               fntOffsetX[i] = datainputstream.readByte();
                               break;

                        case 6:
                               fntOffsetY[i] = datainputstream.readByte();
                               break;

                        case 7:
                               fntHasShadowLine[i] = datainputstream.readByte() != 0;
                               break;

                        case 8:
                               fntMoreSpace[i] = datainputstream.readByte();
                               break;

                        default:
                               break;
                        }
                  }

                  // A width table marks the slot as variable width with -1 and, unless tag 8 gave
                  // a positive space width, uses the first glyph's width for spaces.
                  if (fntSizeX2[i] != null) {
                        fntSizeX[i] = -1;
                        if (fntMoreSpace[i] <= 0) {
                              fntMoreSpace[i] = fntSizeX2[i][0];
                        }
                  } else if (fntIsUpperCase[i]) {
                        // Fixed width is the image width divided by the glyph slot count in the
                        // strip. Latin upper-only uses 25 + extraCount, mixed case uses 50 +
                        // extraCount, where extraCount is the number of extra characters.
                        fntSizeX[i] = (byte) (fntImg[i].getWidth() / (UCase_LCase_bothUtf8_upToTwoBytes_Len - smaChrLen + extraCount));
                  } else {
                        // Mixed case divides by the full letter count plus extras; with Latin
                        // ranges and 4 extras a 432-pixel strip gives 432 / (50 + 4) = 8 pixels
                        // per glyph.
                        fntSizeX[i] = (byte) (fntImg[i].getWidth() / (UCase_LCase_bothUtf8_upToTwoBytes_Len + extraCount));
                  }
                  // Copies the record just built into the remaining slots of its run, advancing
                  // the outer index past them.
                  for (; repeat > 1; repeat--) {
                        i++;
                        fntUtf8ChrStr[i] = fntUtf8ChrStr[i - 1];
                        extraCount = fntUtf8ChrStr[i].length();
                        fntSizeHs[i] = fntSizeHs[i - 1];
                        fntSizeX[i] = fntSizeX[i - 1];
                        fntSizeY[i] = fntSizeY[i - 1];
                        fntIsUpperCase[i] = fntIsUpperCase[i - 1];
                        fntSizeX2[i] = fntSizeX2[i - 1];
                        fntSpace[i] = fntSpace[i - 1];
                        fntMoreSpace[i] = fntMoreSpace[i - 1];
                        fntOffsetX[i] = fntOffsetX[i - 1];
                        fntOffsetY[i] = fntOffsetY[i - 1];
                        fntOffsetSub[i] = fntOffsetSub[i - 1];
                        fntHasShadowLine[i] = fntHasShadowLine[i - 1];
                  }

            }

      }

      public static final void drawChrs(int font, char[] chars, int offset, int length, int x, int y, int anchor) {
            boolean reduced;
            // Font 3 borrows slot 1's data and later has its height reduced by 3.
            if (reduced = font == 3) {
                  font = 1;
            }
            Image image = fntImg[font];
            byte offsetX = fntOffsetX[font];
            byte offsetY = fntOffsetY[font];
            byte offsetSub = fntOffsetSub[font];
            boolean upperOnly = fntIsUpperCase[font];
            if ((anchor & Graphics.RIGHT) != 0) {
                  // charsWidth counts from index 0, so the width of the drawn range is the width
                  // up to its end minus the width up to its start; the trailing gap is removed as
                  // well.
                  x -= charsWidth(font, chars, offset + length) - charsWidth(font, chars, offset) - fntSpace[font];
            } else if ((anchor & Graphics.HCENTER) != 0) {
                  // Same range width, halved, so the text is centred on x.
                  x -= charsWidth(font, chars, offset + length) - charsWidth(font, chars, offset) - fntSpace[font] >> 1;
            }
            byte height = fntSizeHs[font];
            if (reduced) {
                  height -= 3;
            }
            // Vertical anchoring uses the line height; with a height of 20 a VCENTER anchor moves
            // y up by 10.
            if ((anchor & Graphics.BOTTOM) != 0) {
                  y -= height;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                  y -= height >> 1;
            }
            int accentY = 0;
            byte spaceWidth;
            // In variable-width fonts both values start at the space width; glyphWidth is replaced
            // per glyph below.
            byte glyphWidth = spaceWidth = fntSizeX[font] != -1 ? fntSizeX[font] : fntMoreSpace[font];
            byte glyphHeight = fntSizeY[font];
            // keeps the previous glyph when a character is not found in the font
            int glyph = 0;
            byte spacing = fntSpace[font];
            // Only variable-width fonts have a glyph count, taken from the width table length.
            int glyphCount = fntSizeX[font] == -1 ? fntSizeX2[font].length : 0;
            // Extras follow capitals and lowercase, so for Latin the first extra is glyph 52;
            // fonts with capitals only start extras at 26.
            int extraBase = UCase_LCase_bothUtf8_upToTwoBytes_Len + 2;
            if (upperOnly) {
                  extraBase = smaChrLen + 1;
            }
            int end = offset + length;
            for (int pos = offset; pos < end; pos++) {
                  char ch = chars[pos];
                  // Fonts with capitals only fold lowercase of the current script, and Latin
                  // lowercase when the script is not Latin, onto capitals.
                  if (upperOnly && (ch >= CAP_START && ch <= CAP_END || ch >= SMALL_START && ch <= SMALL_END || (SMALL_START != 0x0061 && ch >= 97 && ch <= 122))) {
                        ch = mapChrRange(ch);
                  }
                  boolean useOffsetY = false;
                  byte accent = 0;
                  // Mixed-case fonts test lowercase only when the character is not a capital;
                  // fonts with capitals only never treat it as lowercase.
                  boolean isCap = ch >= CAP_START && ch <= CAP_END;
                  boolean isSmall = false;
                  if (!isCap && !upperOnly) {
                        isSmall = ch >= SMALL_START && ch <= SMALL_END;
                  }
                  if (!isCap && !isSmall) {
                        // special characters map to a base letter plus an accent style
                        int specialCount = fontSpecials.length();
                        for (int special = 0; special < specialCount; special++) {
                              if (fontSpecials.charAt(special) != ch) {
                                    continue;
                              }
                              ch = fontSpecialsBase.charAt(special);
                              accent = fontSpecialsStyle[special];
                              if (upperOnly) {
                                    ch = mapChrRange(ch);
                              }
                              break;
                        }

                        // Classification is repeated because the special may have been replaced by
                        // its base letter.
                        isCap = ch >= CAP_START && ch <= CAP_END;
                        isSmall = false;
                        if (!isCap && !upperOnly) {
                              isSmall = ch >= SMALL_START && ch <= SMALL_END;
                        }
                  }
                  if (isCap) {
                        glyph = ch - CAP_START;
                        if (upperOnly) {
                              useOffsetY = true;
                        }
                  } else if (!isSmall) {
                        // Spaces advance the pen without drawing.
                        if (ch == ' ') {
                              x += spaceWidth + spacing;
                              continue;
                        }
                        int extraCount = fntUtf8ChrStr[font].length();
                        char alt = ch;
                        // In fonts with capitals only a lowercase c-cedilla also matches a capital
                        // C-cedilla entry among the extras.
                        if (upperOnly && ch == '\347') {
                              alt = '\307';
                        }
                        for (int extra = 0; extra < extraCount; extra++) {
                              char cur = fntUtf8ChrStr[font].charAt(extra);
                              if (cur != ch && (!upperOnly || cur != alt)) {
                                    continue;
                              }
                              glyph = extra + extraBase;
                              break;
                        }

                  } else {
                        useOffsetY = true;
                        // Lowercase glyphs follow the capitals; Latin 'b' becomes 1 + 25 + 1 = 27.
                        glyph = ch - SMALL_START + capChrLen + 1;
                  }
                  int srcX = 0;
                  if (fntSizeX[font] == -1) {
                        int widthIndex = 0;
                        do {
                              // Sums the widths of all glyphs before this one; with widths 5, 6,
                              // 7, 8 glyph 3 starts at 18 and is 8 wide, while a glyph past the
                              // table stops at index 0.
                              if (glyph <= widthIndex || glyph >= glyphCount) {
                                    break;
                              }
                              srcX += fntSizeX2[font][widthIndex];
                        } while (++widthIndex >= 0);
                        glyphWidth = fntSizeX2[font][widthIndex];
                  } else {
                        // Fixed-width glyphs sit at equal steps, so glyph 27 at width 8 starts at
                        // 216.
                        srcX = glyph * glyphWidth;
                  }
                  // Glyphs are copied from row 0 of the strip at the pen position.
                  g.drawRegion(image, srcX, 0, glyphWidth, glyphHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
                  if (accent > 0) {
                        int accentOffX = glyphWidth >> 1;
                        // accent glyphs sit at the end of the strip, counted from the right
                        int accentSlot = 4;
                        // Styles 1 to 3 use slot 4, styles 4 and 5 slot 3, 6 and 7 slot 2, and
                        // above 7 slot 1.
                        if (accent != 4 && accent != 5) {
                              if (accent != 6 && accent != 7) {
                                    if (accent > 7) {
                                          accentSlot = 1;
                                    }
                              } else {
                                    accentSlot = 2;
                              }
                        } else {
                              accentSlot = 3;
                        }
                        int accentX;
                        byte accentWidth;
                        if (fntSizeX[font] == -1) {
                              // Variable width: the accent starts at the image width minus the
                              // widths of the last accentSlot glyphs and has the width of the
                              // first of them.
                              accentWidth = fntSizeX2[font][glyphCount - accentSlot];
                              accentX = image.getWidth();
                              for (; accentSlot > 0; accentSlot--) {
                                    accentX -= fntSizeX2[font][glyphCount - accentSlot];
                              }

                        } else {
                              accentWidth = glyphWidth;
                              // Fixed width: a 400-pixel strip with 8-pixel glyphs puts slot 3 at
                              // 400 - 24 = 376.
                              accentX = image.getWidth() - (accentWidth * accentSlot);
                        }
                        // Odd styles take the lower half of the accent slot, the others the upper
                        // half.
                        if (accent == 3 || accent == 5 || accent == 7 || accent == 9) {
                              accentY = glyphHeight >> 1;
                        } else {
                              accentY = 0;
                        }
                        // Style 2 is shifted right by half the accent width.
                        if (accent == 2) {
                              accentOffX += accentWidth >> 1;
                        }
                        int dx = accentOffX + offsetX;
                        int dy = offsetSub;
                        // Lowercase letters and every glyph of a capitals-only font use the Y
                        // offset; capitals and extras of mixed-case fonts use the other offset.
                        if (useOffsetY || upperOnly) {
                              dy = offsetY;
                        }
                        dy--;
                        dx += 0;
                        // The accent is centred above the base glyph's middle and raised by one
                        // pixel.
                        g.drawRegion(image, accentX, accentY, accentWidth, glyphHeight >> 1, 0, x + dx, y + dy, Graphics.BOTTOM | Graphics.HCENTER);
                  }
                  // Advances by this glyph's width plus the gap; in variable-width fonts the width
                  // was set for this glyph above.
                  x += glyphWidth + spacing;
            }

      }

      /**
       * Reuses one shared buffer, growing it only when a string is longer, so its contents are
       * valid only until the next call.
       */
      private static int copyToCharBuffer(String s) {
            int length = s.length();
            if (stringArray.length < length) {
                  stringArray = new char[length];
            }
            s.getChars(0, length, stringArray, 0);
            return length;
      }

      public static final void drawString(int font, String s, int x, int y, int anchor) {
            int count = copyToCharBuffer(s);
            drawChrs(font, stringArray, 0, count, x, y, anchor);
      }

      /**
       * Sums each character's width and removes the gap counted after the last one.
       */
      public static final int stringWidth(int font, String s) {
            boolean reduced;
            if (reduced = font == 3) {
                  font = 1;
            }
            int width = 0;
            int length = s.length();
            for (int pos = 0; pos < length; pos++) {
                  width += charWidth(font, s.charAt(pos));
            }

            return width - fntSpace[font];
      }

      /**
       * Measures the first length characters from index 0, which drawChrs relies on when it
       * subtracts two prefix widths.
       */
      public static final int charsWidth(int font, char[] chars, int length) {
            boolean reduced;
            if (reduced = font == 3) {
                  font = 1;
            }
            int width = 0;
            for (int pos = 0; pos < length; pos++) {
                  width += charWidth(font, chars[pos]);
            }

            return width - fntSpace[font];
      }

      public static final int charWidth(int font, char c) {
            boolean reduced;
            if (reduced = font == 3) {
                  font = 1;
            }
            int width = -1;
            // Returns -1 when no font is loaded or the slot number is beyond the loaded slots.
            if (fntSizeX2 == null || font >= fntSizeX2.length) {
                  return width;
            }
            boolean upperOnly = fntIsUpperCase[font];
            width = fntSizeX[font];
            int glyph = 0;
            // Only variable-width fonts look up a glyph; fixed-width fonts return fntSizeX as it
            // is.
            if (width == -1) {
                  // Only characters above the lowercase range are searched among the specials and
                  // replaced by their base letter.
                  if (c > SMALL_END) {
                        int specialCount = fontSpecials.length();
                        for (int index = 0; index < specialCount; index++) {
                              if (fontSpecials.charAt(index) != c) {
                                    continue;
                              }
                              c = fontSpecialsBase.charAt(index);
                              break;
                        }

                  }
                  if (upperOnly && (c >= CAP_START && c <= CAP_END || c >= SMALL_START && c <= SMALL_END || (SMALL_START != 0x0061 && c >= 97 && c <= 122))) {
                        c = mapChrRange(c);
                  }
                  if (c >= CAP_START && c <= CAP_END) {
                        glyph = (char) (c - CAP_START);
                  } else if (c < SMALL_START || c > SMALL_END) {
                        if (c == ' ') {
                              // Space returns the space width without the glyph gap.
                              return fntMoreSpace[font];
                        }
                        int extraCount = fntUtf8ChrStr[font].length();
                        for (int index = 0; index < extraCount; index++) {
                              if (fntUtf8ChrStr[font].charAt(index) != c) {
                                    continue;
                              }
                              if (upperOnly) {
                                    // Extras start after the capitals in a capitals-only font and
                                    // after both cases otherwise; a character not found keeps
                                    // glyph 0.
                                    glyph = (char) (index + UCase_LCase_bothUtf8_upToTwoBytes_Len - smaChrLen + 1);
                              } else {
                                    glyph = (char) (index + UCase_LCase_bothUtf8_upToTwoBytes_Len + 2);
                              }
                              break;
                        }

                  } else {
                        glyph = (char) (c - SMALL_START + capChrLen + 1);
                        if (upperOnly) {
                              // Removes the capital block so the index lands on the matching
                              // capital, turning 27 for 'b' into 1.
                              glyph -= capChrLen + 1;
                        }
                  }
                  width = fntSizeX2[font][glyph] + fntSpace[font];
            }
            return width;
      }

      /**
       * Shifts a lowercase letter by START differences; 'a' becomes 0x61 + 0x41 - 0x61 = 0x41,
       * 'A', and Greek final sigma becomes capital sigma.
       */
      public static final char mapChrRange(char c) {
            if (c >= CAP_START && c <= CAP_END) {
                  return c;
            }
            if (c == '\u03C2') {
                  return '\u03A3';
            }
            return (char) (((c + CAP_START) - SMALL_START));
      }

      /**
       * Returns the line height, three less for font 3, or -1 when no font is loaded or the slot
       * is beyond the loaded slots.
       */
      public static final int getHeight2(int font) {
            boolean reduced;
            if (reduced = font == 3) {
                  font = 1;
            }
            if (fntSizeHs == null || font >= fntSizeHs.length) {
                  return -1;
            }
            byte height = fntSizeHs[font];
            if (reduced) {
                  height -= 3;
            }
            return height;
      }

      /**
       * Shared buffer for drawString, grown by copyToCharBuffer as needed.
       */
      private static char[] stringArray = new char[64];

}
