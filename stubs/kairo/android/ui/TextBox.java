// Stand-in for the maker's kairo framework, written from the project's calls (not the original).
package kairo.android.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Text laid out in lines within a width. Reads the markup {@code <co=r,g,b>} (or {@code <co=3c64c8>}),
 * {@code </co>}, {@code <br>} and newlines. An animated box (new TextBox(true)) reveals one
 * character per update() until showAll() or the end; a plain box shows everything at once.
 * Line pitch: font height (12 px) + gap (setHeight, default 4), or box height / setLines(n).
 */
public final class TextBox {
    /** A piece of a line in one colour; colour -1 is the base colour. */
    static final class Run {
        final String text;
        final int color;

        Run(String text, int color) {
            this.text = text;
            this.color = color;
        }
    }

    /** Text without markup: chars ('\n' = line break) and a colour per char (-1 = base). */
    static final class Parsed {
        final String chars;
        final int[] colors;

        Parsed(String chars, int[] colors) {
            this.chars = chars;
            this.colors = colors;
        }
    }

    private final boolean animated;
    private final Font font = Font.get("10");
    private float boxW = 200, boxH;
    private int limit = Integer.MAX_VALUE;
    private int color = 0x1E1E1E;
    private int gap = 4, lines, padding;
    private String text = "";
    private List<List<Run>> laid;
    private int total, shown;

    public TextBox() {
        this(false);
    }

    public TextBox(boolean animated) {
        this.animated = animated;
    }

    public void setSize(float w, float h) {
        boxW = w;
        boxH = h;
        laid = null;
    }

    /** Most characters of text kept by setText. */
    public void setLimit(int n) {
        limit = n;
    }

    /** Gap between lines in pixels. */
    public void setLineGap(int gap) {
        this.gap = gap;
    }

    /** Number of lines the box height is divided into. */
    public void setLines(int n) {
        lines = n;
    }

    /** Inset on the left and right of the text. */
    public void setPadding(int p) {
        padding = p;
        laid = null;
    }

    public void setColor(int rgb) {
        color = rgb & 0xFFFFFF;
    }

    /** There is no shared style state in this stand-in; kept for the callers' call order. */
    public static void prepare() {
    }

    public void setText(String s) {
        text = s == null ? "" : (s.length() > limit ? s.substring(0, limit) : s);
        laid = null;
        shown = 0;
    }

    public void layout() {
        laid = layoutRich(font, parse(text), Math.max(1f, boxW - 2 * padding));
        total = 0;
        for (List<Run> line : laid) {
            for (Run r : line) {
                total += r.text.length();
            }
        }
    }

    /** Height of the laid-out text in pixels. */
    public int getHeight() {
        ensure();
        return laid.isEmpty() ? 0 : Math.round((laid.size() - 1) * pitch() + font.pixels());
    }

    /** Reveals one more character (animated box). */
    public void update() {
        ensure();
        if (shown < total) {
            shown++;
        }
    }

    public void showAll() {
        ensure();
        shown = total;
    }

    public boolean isFinished() {
        ensure();
        return !animated || shown >= total;
    }

    public void draw(Graphics g, float x, float y) {
        drawScrolled(g, x, y, 0, false);
    }

    /** Draws the lines that fit the box height after scrolling up by scrollY pixels. */
    public void drawScrolled(Graphics g, float x, float y, int scrollY) {
        drawScrolled(g, x, y, scrollY, true);
    }

    private void drawScrolled(Graphics g, float x, float y, int scrollY, boolean clipToBox) {
        ensure();
        int left = animated ? shown : Integer.MAX_VALUE;
        float pitch = pitch();
        float viewH = boxH > 0 ? boxH : 6 * pitch;
        for (int i = 0; i < laid.size() && left > 0; i++) {
            List<Run> line = laid.get(i);
            float top = i * pitch - scrollY;
            boolean visible = !clipToBox || (top > -0.5f && top + font.pixels() <= viewH + 0.5f);
            if (visible) {
                left -= g.drawRuns(font, line, x + padding, y + top, color, left);
            } else {
                for (Run r : line) {
                    left -= r.text.length();
                }
            }
        }
    }

    private void ensure() {
        if (laid == null) {
            layout();
        }
    }

    private float pitch() {
        if (lines > 0 && boxH > 0) {
            return Math.max(font.pixels(), boxH / lines);
        }
        return font.pixels() + gap;
    }

    /** One line (or its <br> lines) of rich text placed in the box by anchor (34 = centred). */
    public static void drawLine(Font f, Graphics g, String text, float x, float y, float w, float h, int rgb,
            int spacing, int anchor) {
        if (text == null) {
            return;
        }
        List<List<Run>> ls = layoutRich(f, parse(text), Float.MAX_VALUE);
        float blockH = ls.size() * f.pixels() + Math.max(0, ls.size() - 1) * spacing;
        float top = y;
        if ((anchor & 32) != 0) {
            top = y + (h - blockH) / 2f;
        } else if ((anchor & 64) != 0) {
            top = y + h - blockH;
        }
        for (List<Run> line : ls) {
            float lw = width(f, line);
            float left = x;
            if ((anchor & 2) != 0) {
                left = x + (w - lw) / 2f;
            } else if ((anchor & 4) != 0) {
                left = x + w - lw;
            }
            g.drawRuns(f, line, left, top, rgb, Integer.MAX_VALUE);
            top += f.pixels() + spacing;
        }
    }

    /** Rich text wrapped to width w from (x,y) in the context's font; spacing is the line gap. */
    public static void drawWrapped(Graphics g, String text, float x, float y, float w, float h, int rgb, int spacing) {
        wrapped(g.getFont(), g, text, x, y, w, rgb, spacing);
    }

    static void wrapped(Font f, Graphics g, String text, float x, float y, float w, int rgb, int spacing) {
        if (text == null) {
            return;
        }
        float top = y;
        for (List<Run> line : layoutRich(f, parse(text), w)) {
            g.drawRuns(f, line, x, top, rgb, Integer.MAX_VALUE);
            top += f.pixels() + spacing;
        }
    }

    // ---- markup ----

    static Parsed parse(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        int[] colors = new int[s.length()];
        int cur = -1;
        int i = 0;
        while (i < s.length()) {
            if (s.startsWith("<br>", i)) {
                colors[sb.length()] = cur;
                sb.append('\n');
                i += 4;
                continue;
            }
            if (s.startsWith("</co>", i)) {
                cur = -1;
                i += 5;
                continue;
            }
            if (s.startsWith("<co=", i)) {
                int close = s.indexOf('>', i);
                int c = close < 0 ? -1 : parseColor(s.substring(i + 4, close));
                if (c >= 0) {
                    cur = c;
                    i = close + 1;
                    continue;
                }
            }
            char ch = s.charAt(i++);
            if (ch == '\r') {
                continue;
            }
            colors[sb.length()] = cur;
            sb.append(ch);
        }
        return new Parsed(sb.toString(), colors);
    }

    private static int parseColor(String spec) {
        try {
            String t = spec.trim();
            if (t.indexOf(',') >= 0) {
                String[] p = t.split(",");
                return Graphics.rgb(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()),
                        Integer.parseInt(p[2].trim()));
            }
            if (t.startsWith("#")) {
                t = t.substring(1);
            } else if (t.startsWith("0x") || t.startsWith("0X")) {
                t = t.substring(2);
            }
            return Integer.parseInt(t, 16) & 0xFFFFFF;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** Breaks parsed text into lines no wider than width (character by character). */
    static List<List<Run>> layoutRich(Font f, Parsed p, float width) {
        List<List<Run>> out = new ArrayList<>();
        List<Run> line = new ArrayList<>();
        StringBuilder run = new StringBuilder();
        int runColor = -1;
        float lineW = 0;
        for (int i = 0; i < p.chars.length(); i++) {
            char ch = p.chars.charAt(i);
            boolean wrap = false;
            float cw = 0;
            if (ch != '\n') {
                cw = f.stringWidth(String.valueOf(ch));
                wrap = lineW > 0 && lineW + cw > width;
            }
            if (ch == '\n' || wrap) {
                if (run.length() > 0) {
                    line.add(new Run(run.toString(), runColor));
                    run.setLength(0);
                }
                out.add(line);
                line = new ArrayList<>();
                lineW = 0;
                if (ch == '\n' || ch == ' ') {
                    continue;
                }
            }
            if (run.length() > 0 && p.colors[i] != runColor) {
                line.add(new Run(run.toString(), runColor));
                run.setLength(0);
            }
            runColor = p.colors[i];
            run.append(ch);
            lineW += cw;
        }
        if (run.length() > 0) {
            line.add(new Run(run.toString(), runColor));
        }
        if (!line.isEmpty() || !out.isEmpty()) {
            out.add(line);
        }
        return out;
    }

    static float width(Font f, List<Run> line) {
        float w = 0;
        for (Run r : line) {
            w += f.stringWidth(r.text);
        }
        return w;
    }
}
