/*
 * Draws text from a bitmap font made of one PNG sheet of 95 equal-width cells for character codes
 * 32 to 126, plus a resource of two-digit hex numbers giving the cell width and each glyph's
 * advance width. The constructor loads both resources from one base name. Each glyph is drawn by
 * clipping to its box and blitting the whole sheet shifted left. The draw and measure methods all
 * map characters outside the range to the same fallback glyph.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    private int reserved = 0;
    /**
     * Distance between cell starts in the sheet; glyph c begins c * cellWidth pixels in.
     */
    private int cellWidth = 0;
    /**
     * Sheet height, used as every glyph's clip height and returned as the line height.
     */
    private int imageHeight = 0;
    private Image sheet = null;

    private Canvas canvas;
    private int canvasWidth = 0;
    private int canvasHeight = 0;

    private int glyphWidths[];

    public BitmapFont(Canvas canvas, String source) {
        this(canvas, source, 0);
    }

    private BitmapFont(Canvas canvas, String source, int style) {
        this.canvas = canvas;
        glyphWidths = new int[95];
        // A missing or unreadable resource makes loadImage or loadMetrics return false, which is
        // ignored here, leaving the sheet null or the widths zero or partly filled.
        loadImage(new String("/" + source + ".png"));
        loadMetrics(new String("/" + source + ".txt"));
        canvasWidth = canvas.getWidth();
        canvasHeight = canvas.getHeight();
    }

    private boolean loadImage(String name) {
        try {
            sheet = null;
            sheet = Image.createImage(name);
            imageHeight = sheet.getHeight();
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    private boolean loadMetrics(String name) {
        char cbuf[] = new char[2];
        int i;

        InputStream is;
        is = getClass().getResourceAsStream(name);
        DataInputStream ds = new DataInputStream(is);
        try {
            cbuf[0] = (char)ds.readByte();
            cbuf[1] = (char)ds.readByte();

            // The first two bytes give the cell width in hex, so "0c" gives 12; each following
            // pair is one glyph's width, from the space upward.
            cellWidth = Integer.parseInt(String.valueOf(cbuf), 16);

            for (i = 0; i < 95; ++i) {
                cbuf[0] = (char)ds.readByte();
                cbuf[1] = (char)ds.readByte();
                glyphWidths[i] = Integer.parseInt(String.valueOf(cbuf), 16);
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private int drawGlyph(Graphics g, int chr, int x, int y, int w, int h) {
        // Example: with cellWidth 8, glyph 33 starts 264 px into the sheet, so the sheet is drawn
        // at x - 264 and only the clip box at x shows it.
        int offset = chr * cellWidth;

        // Resetting to the full canvas first keeps the previous glyph's clip from shrinking this
        // one, since clipRect only intersects.
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.clipRect(x, y, w, h);
        g.drawImage(sheet, x - offset, y, Graphics.TOP | Graphics.LEFT);

        // Returns the glyph's own width, not the cell width, so spacing follows the metrics.
        return glyphWidths[chr];
    }

    public final void drawRightAligned(Graphics g, String text, int x, int y) {
        x -= stringWidth(text);
        drawText(g, text, x, y);
    }

    public final void drawText(Graphics g, String text, int x, int y) {
        int i;
        int sp;
        int c;
        int len;

        // Read again on each call because the canvas size can change after construction.
        canvasWidth = canvas.getWidth();
        canvasHeight = canvas.getHeight();

        len = text.length();
        if (len == 0) return;
        for (i = 0; i < len; ++i) {
           c = text.charAt(i) - 32;
           if (c < 0 || c > 94) {
               c = 31; // substitute '?' for characters outside the font
           }
           sp = drawGlyph(g, c, x, y, glyphWidths[c], imageHeight);
           x += sp;
        }
        g.setClip(0, 0, canvasWidth, canvasHeight); 
    }

    public final void drawTextClipped(Graphics g, String text, int x, int y, int overflow) {
        int i;
        int sp;
        int c;
        int len;
        int sw;

        canvasWidth = canvas.getWidth();
        canvasHeight = canvas.getHeight();

        len = text.length();
        sw = 0;
        if (len == 0) return;
        for (i = 0; i < len; ++i) {
           c = text.charAt(i) - 32;
           if (c < 0 || c > 94) {
               c = 31; // substitute '?' for characters outside the font
           }
           // When the next glyph would reach the overflow width, it is drawn cut to overflow - sw
           // pixels and drawing stops. Example: overflow 20, sw 16 and width 6 give a 4-pixel
           // slice; a glyph ending exactly at 20 is drawn whole but is still the last.
           if (sw + glyphWidths[c] >= overflow) {
               drawGlyph(g, c, sw + x, y, glyphWidths[c] - (sw + glyphWidths[c] - overflow), imageHeight);
               break;
           }
           sp = drawGlyph(g, c, sw + x, y, glyphWidths[c], imageHeight);
           sw += sp;
        }
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    public final int stringWidth(String text) {
        int len;
        int c;
        int sw;

        len = text.length();
        sw = 0;
        if (len == 0) return 0;

        for (int i = 0; i < len; ++i) {
            c = text.charAt(i) - 32;
            if (c < 0 || c > 94) {
                c = 31; // substitute '?' for characters outside the font
            }

            // Uses the same substitution as the draw methods, so the measure matches what drawText
            // draws.
            sw += glyphWidths[c];
        }

        return sw;
    }

    public final int getLineHeight() {
        return imageHeight;
    }

}
