// Stand-in for the maker's kairo framework, written from the project's calls (not the original).
package kairo.android.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.util.List;

/**
 * Drawing context over a java.awt.Graphics2D. Layouts are made for a 240-pixel-wide area.
 * Colours are packed 0xRRGGBB and drawn opaque. x/y are relative to the origin set by
 * translate (absolute, not cumulative). Text y is the top of the text. Anchors: bits
 * 1 LEFT, 2 HCENTER, 4 RIGHT, 16 TOP, 32 VCENTER, 64 BOTTOM; 0 = left-top.
 */
public final class Graphics {
    private static final int LAYOUT_WIDTH = 240;

    private final Graphics2D g2;
    private int color;
    private int tx, ty;
    private Font font = Font.get("10");

    public Graphics(Graphics2D g2) {
        this.g2 = g2;
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setColor(Color.BLACK);
    }

    public static int rgb(int r, int g, int b) {
        return ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }

    public void setColor(int rgb) {
        color = rgb & 0xFFFFFF;
        g2.setColor(new Color(color));
    }

    public void setRgb(int r, int g, int b) {
        setColor(rgb(r, g, b));
    }

    public int getColor() {
        return color;
    }

    public Font getFont() {
        return font;
    }

    // ---- text ----

    public void drawString(String s, float x, float y) {
        drawString(font, s, x, y, 0);
    }

    public void drawString(String s, float x, float y, int anchor) {
        drawString(font, s, x, y, anchor);
    }

    public void drawString(Font f, String s, float x, float y) {
        drawString(f, s, x, y, 0);
    }

    public void drawString(Font f, String s, float x, float y, int anchor) {
        if (s == null) {
            return;
        }
        text(f, s, alignX(x, f.stringWidth(s), anchor), alignY(y, f.pixels(), anchor), color, 1f);
    }

    /** A number, right-aligned at x. */
    public void drawNumber(long value, float x, float y) {
        drawString(font, String.valueOf(value), x, y, 4);
    }

    public void drawNumber(Font f, long value, float x, float y, int anchor) {
        drawString(f, String.valueOf(value), x, y, anchor);
    }

    /** A footer line of rich text (markup as TextBox), each line centred at x=120. */
    public void drawText(String text, float y) {
        if (text == null) {
            return;
        }
        List<List<TextBox.Run>> lines = TextBox.layoutRich(font, TextBox.parse(text), Float.MAX_VALUE);
        float top = y;
        for (List<TextBox.Run> line : lines) {
            drawRuns(font, line, LAYOUT_WIDTH / 2 - TextBox.width(font, line) / 2f, top, color, Integer.MAX_VALUE);
            top += font.pixels() + 4;
        }
    }

    /** One line of text, squeezed horizontally when it would not fit the 240-wide layout. */
    public void drawFitLabel(Font f, String s, float x, float y, int anchor) {
        if (s == null) {
            return;
        }
        float avail;
        if ((anchor & 2) != 0) {
            avail = 2 * Math.min(x - 8, LAYOUT_WIDTH - 8 - x);
        } else if ((anchor & 4) != 0) {
            avail = x - 8;
        } else {
            avail = LAYOUT_WIDTH - 8 - x;
        }
        int w = f.stringWidth(s);
        float sx = (avail > 0 && w > avail) ? avail / w : 1f;
        text(f, s, alignX(x, w * sx, anchor), alignY(y, f.pixels(), anchor), color, sx);
    }

    /** Text in the current colour with a one-pixel outline in outlineRgb. */
    public void drawOutlinedLabel(Font f, String s, float x, float y, int outlineRgb, int anchor) {
        if (s == null) {
            return;
        }
        float lx = alignX(x, f.stringWidth(s), anchor);
        float ly = alignY(y, f.pixels(), anchor);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                if (dx != 0 || dy != 0) {
                    text(f, s, lx + dx, ly + dy, outlineRgb, 1f);
                }
            }
        }
        text(f, s, lx, ly, color, 1f);
    }

    // ---- shapes ----

    public void fillRect(float x, float y, float w, float h) {
        g2.fillRect(px(x) + tx, px(y) + ty, px(w), px(h));
    }

    /** Fills from (x1,y1) to (x2,y2), the far corner exclusive. */
    public void fillRegion(float x1, float y1, float x2, float y2) {
        fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    public void fillRoundRect(float x, float y, float w, float h) {
        g2.fillRoundRect(px(x) + tx, px(y) + ty, px(w), px(h), 6, 6);
    }

    /** Outline inside the w*h box. */
    public void drawRect(float x, float y, float w, float h) {
        g2.drawRect(px(x) + tx, px(y) + ty, Math.max(0, px(w) - 1), Math.max(0, px(h) - 1));
    }

    public void drawLine(float x1, float y1, float x2, float y2) {
        g2.drawLine(px(x1) + tx, px(y1) + ty, px(x2) + tx, px(y2) + ty);
    }

    /** Outlines a table row from the label column (x=100) to xRight, between y1 and y2 (exclusive). */
    public void drawTableRow(float y1, float xRight, float y2) {
        drawRect(100, y1, xRight - 100, y2 - y1);
    }

    // ---- clip, origin, blend ----

    /** Replaces the clip (it does not intersect with the previous one). */
    public void clipRect(float x, float y, float w, float h) {
        g2.setClip(px(x) + tx, px(y) + ty, Math.max(0, px(w)), Math.max(0, px(h)));
    }

    public void resetClip() {
        g2.setClip(null);
    }

    /** Sets the origin absolutely; translate(0,0) restores the plain origin. */
    public void translate(int x, int y) {
        tx = x;
        ty = y;
    }

    public int getTranslateX() {
        return tx;
    }

    public int getTranslateY() {
        return ty;
    }

    /**
     * Mode 1 is a weighted blend out = src*a/255 + dst*b/255, approximated by drawing with
     * opacity 1 - b/255 (for example setBlend(1,100,155) draws at about 39 %).
     */
    public void setBlend(int mode, int a, int b) {
        float alpha = 1f - Math.max(0, Math.min(255, b)) / 255f;
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
    }

    public void resetBlend() {
        g2.setComposite(AlphaComposite.SrcOver);
    }

    // ---- helpers shared with TextBox ----

    /** Draws s with its left/top at (x,y), in rgb, squeezed horizontally by sx. */
    void text(Font f, String s, float x, float y, int rgb, float sx) {
        if (s.isEmpty()) {
            return;
        }
        g2.setColor(new Color(rgb & 0xFFFFFF));
        g2.setFont(f.awt());
        float baseline = y + baselineOffset(f) + ty;
        if (sx == 1f) {
            g2.drawString(s, px(x) + tx, Math.round(baseline));
        } else {
            AffineTransform saved = g2.getTransform();
            g2.translate(px(x) + tx, Math.round(baseline));
            g2.scale(sx, 1);
            g2.drawString(s, 0, 0);
            g2.setTransform(saved);
        }
        g2.setColor(new Color(color));
    }

    /** Draws a line of runs from (x,y); only the first maxChars characters. Returns chars drawn. */
    int drawRuns(Font f, List<TextBox.Run> line, float x, float y, int base, int maxChars) {
        int drawn = 0;
        for (TextBox.Run r : line) {
            if (drawn >= maxChars) {
                break;
            }
            String s = r.text.length() > maxChars - drawn ? r.text.substring(0, maxChars - drawn) : r.text;
            text(f, s, x, y, r.color < 0 ? base : r.color, 1f);
            x += f.stringWidth(s);
            drawn += s.length();
        }
        return drawn;
    }

    private static float baselineOffset(Font f) {
        return f.pixels() * 0.88f;
    }

    static float alignX(float x, float w, int anchor) {
        if ((anchor & 2) != 0) {
            return x - w / 2f;
        }
        if ((anchor & 4) != 0) {
            return x - w;
        }
        return x;
    }

    static float alignY(float y, float h, int anchor) {
        if ((anchor & 32) != 0) {
            return y - h / 2f;
        }
        if ((anchor & 64) != 0) {
            return y - h;
        }
        return y;
    }

    private static int px(float v) {
        return Math.round(v);
    }
}
