/*
 * Draws and measures text with a bitmap font cut from a PNG atlas, with a branch that draws
 * through the platform Font instead. The constructor picks one of three atlas images, then reads
 * the shared metrics, places each glyph in atlas rows and builds the composed-character table.
 * encodeText turns a String into a cached byte array with four leading bytes: low bytes keep ASCII
 * and line breaks, and higher bytes index extra glyphs or composed pairs. Every measure and draw
 * method reads that form from index 4. drawEncodedInternal aligns the block by its anchor, clips
 * to a box inside the clip that saveClip recorded, skips scrolled lines, and packs height, widest
 * line and two overflow flags into its result.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BitmapFont {

    // ── Font data & text style fields ────────────────────────────────────────
    private Image atlas; // font texture atlas image
    /**
     * glyphX holds each glyph's left edge in the atlas as one byte, read back masked with 255;
     * rowEnds holds the last glyph index of each atlas row, and rowHeights holds each row's
     * height.
     */
    private byte[] glyphX, rowHeights, rowEnds;
    /**
     * Glyphs 0 to charOffset-1 are ASCII from space upward, and the next extraGlyphCount are extra
     * glyphs, so glyphCount is their sum.
     */
    private int charOffset, extraGlyphCount, glyphCount;
    /**
     * The first glyphCount entries are raw glyph widths, and pairCount composed-pair widths follow
     * them; charAdvance adds baseAdvance on top.
     */
    private byte[] advances;
    /**
     * Caches charAdvance for each encoded byte value, so measuring a line is a table lookup per
     * byte.
     */
    private byte[] charWidths;
    /**
     * Even entries hold a character's two-byte UTF-8 form, and the next entry holds the encoded
     * bytes of its two parts, with the first part in the high byte.
     */
    private char[] codeMap = null;
    private int lineHeight, lineGap, baseAdvance, pairCount, letterSpacing;
    private Font font = Font.getDefaultFont(); // platform font for the system-font renderer
    private int color = 0xFFFFFF; // current text colour (RGB)
    private Hashtable encodedCache = new Hashtable(); // String -> encoded bytes

    // ── Saved clip state ── captured by saveClip before drawing
    private int clipX, clipY, clipWidth, clipHeight, clipRight, clipBottom;

    /**
     * 0 and 1 each pick their own image, and any other value picks the third; all three read the
     * same metrics file.
     */
    public BitmapFont(int n) {
        if (n == 0) {
            loadImage("/fl");
        } else if (n == 1) {
            loadImage("/flb");
        } else {
            loadImage("/flg");
        }
    }

    private void loadImage(String str) {
        try {
            // A missing image is swallowed and atlas stays null, so the getWidth call in
            // loadFontData throws into its catch.
            atlas = Image.createImage(str + ".png");
        } catch (IOException e) {
        }
        loadFontData();
    }

    private void loadFontData() {
        InputStream inputStream = null;
        try {
            // Read in order: four header bytes, row heights, glyph advances, then four-byte pair
            // records.
            inputStream = "".getClass().getResourceAsStream("/fl.bin");
            this.charOffset = inputStream.read();
            extraGlyphCount = inputStream.read();
            this.glyphCount = this.charOffset + extraGlyphCount;
            this.pairCount = inputStream.read();
            // Sized for glyph widths plus the composed-pair widths filled in further down.
            this.advances = new byte[this.glyphCount + this.pairCount];
            this.glyphX = new byte[this.glyphCount];
            int rowCount = inputStream.read();
            this.rowEnds = new byte[rowCount];
            this.rowHeights = new byte[rowCount];
            this.lineHeight = 0;
            for (int i = 0; i < rowCount; i++) {
                this.rowHeights[i] = (byte) (inputStream.read() & 0xFF);
                if (this.lineHeight < this.rowHeights[i]) {
                    this.lineHeight = this.rowHeights[i];
                }
            }
            this.lineHeight += this.lineGap;
            // charAdvance adds this one unit to every advance, and pair advances are stored with
            // it subtracted.
            this.baseAdvance = 1;
            // Only glyph widths are read here; the pair slots after them are computed from the
            // pair records.
            inputStream.read(this.advances, 0, this.glyphCount);
            int x = 0;
            int row = 0;
            int width = this.atlas.getWidth();
            // Lay the glyphs out in rows across the atlas width
            for (int glyph = 0; glyph < this.glyphCount; glyph++) {
                // A glyph's atlas x is the sum of the advances before it in its row; glyph 0, the
                // space, adds nothing, so glyph 1 also starts at 0.
                this.glyphX[glyph] = (byte) (x & 0xFF);
                if (glyph != 0) {
                    x += this.advances[glyph];
                }
                // If a glyph runs past the atlas edge, the row closes at the previous glyph and
                // the loop reruns this glyph at x 0. Example: width 100 and advances 40, 40, 30
                // for glyphs 1 to 3 put glyph 3 at 80, x reaches 110, so rowEnds[0] becomes 2 and
                // glyph 3 starts the next row.
                if (x > width) {
                    int prev = glyph - 1;
                    this.rowEnds[row] = (byte) (prev & 0xFF);
                    glyph = prev;
                    x = 0;
                    row++;
                }
            }
            // The last row ends at 255, so the row search in drawGlyph stops there.
            this.rowEnds[this.rowEnds.length - 1] = (byte) 0xFF;
            this.codeMap = new char[this.pairCount << 1];
            int mapIndex = 0;
            int advanceIndex = this.glyphCount;
            byte[] pairData = new byte[this.pairCount << 2];
            inputStream.read(pairData);
            int pos = 0;
            // Each record gives a 16-bit character key, high byte first, then the encoded bytes of
            // its two parts.
            while (mapIndex < this.pairCount << 1) {
                int code = ((pairData[pos++] & 0xFF) << 8) | (pairData[pos++] & 0xFF);
                byte first = pairData[pos++];
                byte second = pairData[pos++];
                // A pair is as wide as its wider part; baseAdvance is dropped because charAdvance
                // adds it back.
                this.advances[advanceIndex++] = (byte) (Math.max(charAdvance(first), charAdvance(second)) - this.baseAdvance & 0xFF);
                char[] map = this.codeMap;
                int keyIndex = mapIndex;
                int valueIndex = mapIndex + 1;
                map[keyIndex] = (char) (code & 0xFFFF);
                mapIndex = valueIndex + 1;
                map[valueIndex] = (char) ((((first & 0xFF) << 8) | (second & 0xFF)) & 0xFFFF);
            }
            // Filled from space up to the last pair code; lower entries stay 0, so control bytes
            // and line breaks measure as zero width.
            this.charWidths = new byte[255];
            for (int ch = 32; ch < 128 + extraGlyphCount + this.pairCount; ch++) {
                // The byte cast lets charAdvance tell ASCII (non-negative) from extended codes
                // (negative). Example: 130 becomes -126, which maps to glyph charOffset+2.
                this.charWidths[ch] = (byte) (charAdvance((byte) ch) & 0xff);
            }
        } catch (Exception e) {
            // Any failure stops loading part way, and the exception is only printed.
            System.out.println("!" + e);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e2) {
            }
        }
    }

    private int getFontHeight() {
        return this.font.getHeight();
    }

    /**
     * Results are cached per string, so repeated draws skip re-encoding; the cache grows until
     * clearCache replaces it.
     */
    private byte[] encodeText(String str) {
        byte[] cached;
        if ((cached = (byte[]) this.encodedCache.get(str)) != null) {
            return cached;
        }
        int length;
        char[] chars = new char[length = str.length()];
        // The first four bytes stay zero; every reader starts at index 4 and treats length 4 or
        // less as empty.
        byte[] encoded = new byte[length + 4];
        if (str == null) {
            return null;
        }
        str.getChars(0, length, chars, 0);

        for (int i = 0; i < length; i++) {
            if (chars[i] >= 128) {
                // Packs the character into its two-byte UTF-8 form so it can be compared with the
                // codeMap keys. Example: 0xE9 becomes 0xC3A9.
                chars[i] = (char) (((chars[i] << 2) & 7936) | (chars[i] & 63) | 49280);
                for (int pair = 0; pair < this.pairCount << 1; pair += 2) {
                    if (chars[i] == this.codeMap[pair]) {
                        // A match becomes byte 128 + extraGlyphCount + pair index, past the
                        // extra-glyph codes; with no match the byte stays 0 and draws nothing.
                        encoded[i + 4] = (byte) (-128 + (pair >> 1) + extraGlyphCount);
                        break;
                    }
                }
            } else if (chars[i] < 32 + this.charOffset) {
                // ASCII the atlas covers and control characters such as line breaks are kept;
                // other ASCII stays 0.
                encoded[i + 4] = (byte) (chars[i] & 127);
            }
        }
        this.encodedCache.put(str, encoded);
        return encoded;
    }

    final void clearCache() {
        this.encodedCache = new Hashtable();
    }

    /**
     * Pen advance including baseAdvance: 0 for control bytes, advances[b-32] for ASCII, and for
     * bytes with the top bit set, entry charOffset plus the low seven bits, which for pair codes
     * lands in the pair slots past glyphCount.
     */
    private int charAdvance(byte b) {
        if (0 <= b && b < 32) {
            return 0;
        }
        if ((b & ~0x7f) == 0) {
            return this.advances[b - 32] + this.baseAdvance;
        }
        return this.advances[this.charOffset + (b ^ 0xffffff80)] + this.baseAdvance;
    }

    /**
     * Measures the first line only, then drops the spacing after its last glyph. Example: widths 6
     * and 7 with no letter spacing give 13 - 1 = 12.
     */
    private int measureWidth(byte[] text) {
        int pos = 4;
        int width = 0;
        int length = text.length;
        if (4 >= length) {
            return 0;
        }
        while (pos < length && text[pos] != 10 && text[pos] != 13) {
            width += this.charWidths[text[pos] & 255] + this.letterSpacing;
            pos++;
        }
        return width - (this.baseAdvance + this.letterSpacing);
    }

    public final int stringWidth(String str) {
        return measureWidth(encodeText(str));
    }

    public final int getHeight() {
        return this.lineHeight + this.lineGap;
    }

    /**
     * Counts one line per line break plus one, so a CR LF pair counts as two. Example: lineHeight
     * 10, gap 2 and text a, newline, b give 12 + 12 - 2 = 22.
     */
    private int measureBlockHeight(byte[] text) {
        int pos = 4;
        int height = this.lineHeight + this.lineGap;
        int length = text.length;
        if (4 >= length) {
            return 0;
        }
        while (pos < length) {
            if (text[pos] == 10 || text[pos] == 13) {
                height += this.lineHeight + this.lineGap;
            }
            pos++;
        }
        return height - this.lineGap;
    }

    // ── Measure pass for the Font renderer ───────────────────────────────────
    private int measureFontBlockHeight(byte[] text) {
        // Same count as measureBlockHeight, but each line is the platform font height plus
        // lineGap.
        int pos = 4;
        int fontHeight;
        int height = fontHeight = getFontHeight() + this.lineGap;
        int length = text.length;
        if (4 >= length) {
            return 0;
        }
        while (pos < length) {
            if (text[pos] == 10 || text[pos] == 13) {
                height += fontHeight;
            }
            pos++;
        }
        return height - this.lineGap;
    }

    // ── Public entry point ────────────────────────────────────────────────────

    public final int drawString(Graphics graphics, String str, int x, int y, int anchor) {
        // With no box and no scroll, only the width field, bits 10 to 20 of the packed result, is
        // returned.
        return drawEncoded(graphics, encodeText(str), x, y - 1, -1, -1, 0, anchor) >> 10 & 2047;
    }

    // ── Bitmap font renderer ─────────────────────────────────────────────────
    private int drawEncoded(Graphics graphics, byte[] text, int x, int y, int boxWidth, int boxHeight, int scroll,
            int anchor) {
        // Always takes the bitmap branch.
        return drawEncodedInternal(graphics, text, x, y, boxWidth, boxHeight, scroll, anchor, false);
    }

    // ── Draws with the bitmap font, or with the platform font when useSystemFont is set
    private final int drawEncodedInternal(Graphics dc, byte[] text, int x, int y, int boxWidth,
            int boxHeight, int scroll, int anchor, boolean useSystemFont) {
        // The result packs block height in the low bits, the widest line from bit 10, bit 21 when
        // lines lie above the box and bit 22 when text runs past its bottom.
        int pos = 4;
        int length = text.length;
        int flags = 0;
        int blockY = y;
        int lineStep = this.lineHeight + this.lineGap;
        int maxWidth = 0;
        if (4 >= length) {
            return 0;
        }
        // An anchor of 0 means top-left, as in the MIDP Graphics drawing methods.
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        if (useSystemFont) {
            // Bottom and baseline move the block up by its full height, and vcenter by half, so
            // lines are always laid out from the top.
            if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
                blockY -= measureFontBlockHeight(text);
            } else if ((anchor & Graphics.VCENTER) != 0) {
                blockY -= measureFontBlockHeight(text) >> 1;
            }
            lineStep = getFontHeight() + this.lineGap;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            blockY -= measureBlockHeight(text);
        } else if ((anchor & Graphics.VCENTER) != 0) {
            blockY -= measureBlockHeight(text) >> 1;
        }

        int top = blockY;
        int drawY = blockY - scroll;
        // Records the caller's clip so clipTo can intersect the box with it.
        saveClip(dc);
        int drawX;
        // A box narrows the clip, with its left edge set by the horizontal anchor; with no box
        // height, the box keeps the full clip height.
        if (boxWidth > 0) {
            if ((anchor & Graphics.RIGHT) != 0) {
                drawX = x - boxWidth;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                drawX = x - (boxWidth >> 1);
            } else {
                drawX = x;
            }
            if (boxHeight > 0) {
                clipTo(dc, drawX, top, boxWidth, boxHeight);
            } else {
                clipTo(dc, drawX, top, boxWidth, clipHeight);
            }
        } else {
            // Without a box width, the saved clip width serves as the box for alignment.
            if ((anchor & Graphics.RIGHT) != 0) {
                drawX = x - clipWidth;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                drawX = x - (clipWidth >> 1);
            } else {
                drawX = x;
            }
            if (boxHeight > 0) {
                clipTo(dc, drawX, top, clipWidth, boxHeight);
            }
        }
        saveClip(dc);
        if (boxHeight > 0) {
            // If the first line starts within one line height of the box bottom, no full line
            // fits, and only the above-box flag is returned.
            if (drawY >= top + boxHeight - (lineStep - this.lineGap)) {
                return 2097152;
            }

            // Skip the lines scrolled above the box
            while (drawY <= top - lineStep) {
                // Each pass skips one line lying wholly above the box. Example: lineStep 12, top 0
                // and scroll 30 start drawY at -30, then -18, then -6, where skipping stops; -6 is
                // less than top, so bit 21 stays set and the clip cuts 6 rows off the first line.
                flags |= 2097152;
                int ch;
                do {
                    ch = text[pos++] & 255;
                } while (pos < length && ch != 13 && ch != 10);
                if (pos >= length) {
                    return 2097152;
                }
                drawY += lineStep;
            }
            if (drawY < top) {
                flags |= 2097152;
            }
        }
        // Maps encoded bytes back to chars and draws each line at x, leaving horizontal alignment
        // to drawChars.
        if (useSystemFont) {
            dc.setFont(this.font);
            dc.setColor(this.color);
            char[] chars = new char[40];
            int count = 0;
            int horizontal = anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT);
            int drawAnchor = horizontal | Graphics.TOP;

            while (pos < length) {
                int ch = text[pos] & 255;
                if (ch < 32) {
                    if (ch == 10 || ch == 13) {
                        dc.drawChars(chars, 0, count, x, drawY, drawAnchor);
                        drawY += lineStep;
                        // The widest line, by the platform font's own measure, becomes the width
                        // field.
                        int charsWidth = this.font.charsWidth(chars, 0, count);
                        if (charsWidth > maxWidth) {
                            maxWidth = charsWidth;
                        }
                        count = 0;
                        pos++;
                        continue;
                    }
                } else if (ch < 128) {
                    chars[count] = (char) ch;
                } else {
                    // Undoes the UTF-8 packing to recover the character. Example: 0xC3A9 gives
                    // 0xC0 | 0x29 = 0xE9.
                    int mapIndex = (ch - (128 + extraGlyphCount)) << 1;
                    chars[count] = (char) (((this.codeMap[mapIndex] & 7936) >> 2) | (this.codeMap[mapIndex] & 63));
                }
                pos++;
                count++;
            }

            // The last line has no trailing break, so it is drawn and measured here.
            if (count > 0) {
                dc.drawChars(chars, 0, count, x, drawY, drawAnchor);
                drawY += lineStep;
                int charsWidth2 = this.font.charsWidth(chars, 0, count);
                if (charsWidth2 > maxWidth) {
                    maxWidth = charsWidth2;
                }
            }

            flags |= maxWidth << 10;
        } else {

            // For centre and right anchors, the first pass runs the line-start branch before any
            // glyph, so the first line is measured and placed.
            boolean pendingLine = (anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0;
            while (pos < length) {
                int ch = text[pos] & 255;

                if (!pendingLine && ch >= 32) {
                    if (ch == 32) {
                        // A space draws nothing; it only moves the pen by glyph 0's advance.
                        drawX += this.advances[0] + (this.baseAdvance + this.letterSpacing);
                    } else if (ch < 128) {
                        // drawGlyph returns the raw width, so baseAdvance and letterSpacing are
                        // added here.
                        drawX += drawGlyph(dc, ch - 32, drawX, drawY)
                                + (this.baseAdvance + this.letterSpacing);
                    } else {
                        ch -= 128;
                        if (ch < extraGlyphCount) {
                            drawX += drawGlyph(dc, ch + this.charOffset, drawX, drawY)
                                    + (this.baseAdvance + this.letterSpacing);
                        } else {
                            // Composed character: draw both parts centred in the pair's advance
                            int pair = ch - extraGlyphCount;
                            // Shift 8 takes the first part and shift 0 the second, each centred in
                            // the pair's advance. Example: pair advance 6 and a part 4 wide draw
                            // the part 1 unit right.
                            for (int shift = 8; shift >= 0; shift -= 8) {
                                int part;
                                // Parts below 32 are skipped; ASCII parts map to glyph part-32,
                                // and extended parts to charOffset plus their low seven bits.
                                if ((part = this.codeMap[(pair << 1) + 1] >> shift & 0xff) >= 32) {
                                    if (part < 128) {
                                        part -= 32;
                                    } else {
                                        part -= 128 - this.charOffset;
                                    }
                                    if (part < this.glyphCount) {
                                        drawGlyph(dc, part,
                                                drawX + ((this.advances[this.glyphCount + pair] - this.advances[part]) >> 1),
                                                drawY);
                                    }
                                }
                            }
                            drawX += this.advances[this.glyphCount + pair] + (this.baseAdvance + this.letterSpacing);
                        }
                    }
                } else if (pendingLine || ch == 10 || ch == 13) {
                    // Non-left lines are measured ahead, up to the next break, and drawX is set so
                    // the line ends at x or centres on it; left lines are measured afterwards by
                    // how far drawX moved.
                    if ((anchor & Graphics.LEFT) == 0) {
                        int scan = pos;
                        int lineWidth = this.charWidths[text[scan] & 0xff] + this.letterSpacing;
                        while (++scan < length && text[scan] != 10 && text[scan] != 13) {
                            lineWidth += this.charWidths[text[scan] & 0xff] + this.letterSpacing;
                        }
                        int trimmedWidth;
                        if ((trimmedWidth = lineWidth - (this.baseAdvance + this.letterSpacing)) > maxWidth) {
                            maxWidth = trimmedWidth;
                        }
                        if ((anchor & Graphics.RIGHT) != 0) {
                            drawX = x - trimmedWidth;
                        } else if ((anchor & Graphics.HCENTER) != 0) {
                            drawX = x - (trimmedWidth >> 1);
                        } else {
                            drawX = x;
                        }
                    } else {
                        int lineWidth;
                        if ((lineWidth = drawX - x) > maxWidth) {
                            maxWidth = lineWidth;
                        }
                        drawX = x;
                    }
                    // continue skips pos++, so the pending line's first byte is drawn on the next
                    // pass.
                    if (pendingLine) {
                        pendingLine = false;
                        continue;
                    }
                    drawY += lineStep;
                    // Once the next line would start at or past the box bottom, drawing stops with
                    // the overflow flag, the box height and the box width.
                    if (boxHeight > 0 && drawY >= top + boxHeight) {
                        return flags | 4194304 | boxHeight | (boxWidth << 10);
                    }
                }
                pos++;
            }

        }

        if (boxHeight > 0 && drawY + lineStep > top + boxHeight) {
            return flags | 4194304 | boxHeight | (maxWidth << 10);
        }
        // Height runs from top to one lineStep below drawY.
        return ((drawY + lineStep) - top) | flags | (maxWidth << 10);
    }

    /**
     * Walks rowEnds, summing row heights into srcY. Example: rowEnds 9 and 255 with heights 10 and
     * 12 put glyph 12 in the second row at srcY 10, 12 tall.
     */
    private int drawGlyph(Graphics graphics, int glyph, int x, int y) {
        int row = 0;
        int srcY = 0;
        byte width = this.advances[glyph];
        byte height = this.rowHeights[0];
        while ((this.rowEnds[row++] & 255) < glyph) {
            srcY += height;
            height = this.rowHeights[row];
        }
        graphics.drawRegion(this.atlas, this.glyphX[glyph] & 255, srcY, width, height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        return width;
    }

    /**
     * The right and bottom edges are stored for clipTo's comparisons.
     */
    private void saveClip(Graphics graphics) {
        this.clipX = graphics.getClipX();
        this.clipY = graphics.getClipY();
        this.clipWidth = graphics.getClipWidth();
        this.clipHeight = graphics.getClipHeight();
        this.clipRight = this.clipX + this.clipWidth;
        this.clipBottom = this.clipY + this.clipHeight;
    }

    /**
     * Intersects the rectangle with the saved clip; if the result is empty on either axis, it
     * returns false and leaves the clip as it was.
     */
    private boolean clipTo(Graphics graphics, int x, int y, int width, int height) {
        int left = x;
        int right = x + width;
        if (left < this.clipX) {
            left = this.clipX;
        }
        if (right > this.clipRight) {
            right = this.clipRight;
        }
        if (right <= left) {
            return false;
        }
        int top = y;
        int bottom = y + height;
        if (top < this.clipY) {
            top = this.clipY;
        }
        if (bottom > this.clipBottom) {
            bottom = this.clipBottom;
        }
        if (bottom <= top) {
            return false;
        }
        graphics.setClip(left, top, right - left, bottom - top);
        return true;
    }

}
