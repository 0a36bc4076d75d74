/*
 * Draws short texts as buttons and fields. The three public overloads all end in one private
 * routine that splits the text into lines, measures them, places a box by the anchor, and
 * optionally fills and outlines that box. The text is drawn in the caller's colour, and the box is
 * returned as {x, y, w, h}. The panel argument is accepted but not used in drawing.
 */
package app.village;

import java.util.ArrayList;
import java.util.List;
import kairo.android.ui.Font;
import kairo.android.ui.Graphics;

/**
 * Drawing of a short text as a button or field: the text (lines split at "\n" or "<br>", and
 * wrapped to a width when one is given) in the caller's colour, optionally on a box, and the
 * box {x, y, w, h} returned for the touch area.
 */
public final class UiUtil {
    private static final int BOX = Graphics.rgb(159, 189, 255), BOX_BLINK = Graphics.rgb(199, 215, 255),
            FRAME = Graphics.rgb(37, 35, 54);

    private UiUtil() {
    }

    /**
     * Text anchored at (x, y) (anchor 1 left, 2 centre, 4 right; y is the top), padded by padding
     * pixels left and right. framed draws the box outline, highlighted fills it (blinking with
     * frame). panel is the calling panel (not needed for drawing).
     */
    public static int[] drawWrappedText(Font font, Graphics g, String text, int x, int y, int anchor, boolean framed,
            int padding, boolean highlighted, VillagePanel panel, int frame) {
        // Integer.MAX_VALUE as the width means only explicit breaks start a new line.
        return draw(font, g, text, x, y, anchor, framed, padding, highlighted, frame, Integer.MAX_VALUE);
    }

    /** The same in the context's font. */
    public static int[] drawWrappedText(Graphics g, String text, int x, int y, int anchor, boolean framed, int padding,
            boolean highlighted, VillagePanel panel, int frame) {
        return draw(g.getFont(), g, text, x, y, anchor, framed, padding, highlighted, frame, Integer.MAX_VALUE);
    }

    /**
     * A value field: the text wrapped to maxWidth, its right edge at right, its top at y, padded
     * by padding. (VillagePanel.layoutLinesDefault passes its row y first, then the right edge.)
     */
    public static int[] drawWrappedText(Graphics g, String text, int maxWidth, int y, int right, int padding,
            boolean framed, boolean highlighted, VillagePanel panel, int frame) {
        // Always right-aligned (anchor 4): right becomes the x the box ends at.
        return draw(g.getFont(), g, text, right, y, 4, framed, padding, highlighted, frame, maxWidth);
    }

    private static int[] draw(Font font, Graphics g, String text, int x, int y, int anchor, boolean framed,
            int padding, boolean highlighted, int frame, int maxWidth) {
        List<String> lines = lines(font, text == null ? "" : text, maxWidth);
        // Each line is font size + 2 tall, with another 2 pixels between lines.
        int lineH = font.getSize() + 2;
        int textW = 0;
        for (String line : lines) {
            textW = Math.max(textW, font.stringWidth(line));
        }
        int w = textW + 2 * padding;
        // For example, two lines at size 12 give 2*14 + 2 + 2 = 32. Empty text still counts as one
        // empty line, so it gets a box of 16.
        int h = lines.size() * lineH + (lines.size() - 1) * 2 + 2;
        // Anchor 2 centres the box on x, 4 ends it at x, and anything else starts it at x; for
        // example, anchor 4, x 200 and w 60 give bx 140.
        int bx = (anchor & 2) != 0 ? x - w / 2 : (anchor & 4) != 0 ? x - w : x;
        // The box starts one pixel above the text's top.
        int by = y - 1;
        int color = g.getColor();
        if (highlighted) {
            // Blinks with a period of 20 frames: frames 0 to 9 use BOX and frames 10 to 19 use
            // BOX_BLINK.
            g.setColor(frame % 20 < 10 ? BOX : BOX_BLINK);
            g.fillRoundRect(bx, by, w, h);
        }
        if (framed) {
            g.setColor(FRAME);
            g.drawRect(bx, by, w, h);
        }
        // The caller's colour is restored before the text is drawn, so the text keeps the colour
        // the caller set, not the box colours.
        g.setColor(color);
        int ty = y;
        for (String line : lines) {
            g.drawString(font, line, bx + padding, ty);
            ty += lineH + 2;
        }
        return new int[] { bx, by, w, h };
    }

    /** Splits at "\n" and "<br>", then breaks lines wider than maxWidth character by character. */
    private static List<String> lines(Font font, String text, int maxWidth) {
        List<String> out = new ArrayList<>();
        // The -1 limit keeps trailing empty parts, so "a\n" yields two lines, the second one
        // empty.
        for (String part : text.replace("<br>", "\n").split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < part.length(); i++) {
                char c = part.charAt(i);
                // Breaks only when the line already has a character, so a single character wider
                // than maxWidth still gets its own line and the loop always moves on.
                if (line.length() > 0 && font.stringWidth(line.toString() + c) > maxWidth) {
                    out.add(line.toString());
                    line.setLength(0);
                }
                line.append(c);
            }
            out.add(line.toString());
        }
        return out;
    }
}
