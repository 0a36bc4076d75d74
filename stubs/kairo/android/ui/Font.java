// Stand-in for the maker's kairo framework, written from the project's calls (not the original).
package kairo.android.ui;

import java.awt.GraphicsEnvironment;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A font given by a spec "size,width,extra", e.g. "10,,+1": size in kairo units (empty = 10,
 * drawn size+2 pixels high), width a signed percent change of the glyph width ("-20" = 80 %),
 * extra has no visible effect here. Get returns one shared object per spec, so setSize on it
 * is seen by every user of that spec (callers restore the old size).
 */
public final class Font {
    private static final Map<String, Font> CACHE = new HashMap<>();
    private static final FontRenderContext FRC = new FontRenderContext(null, true, false);
    private static String family;

    private int size;
    private final int width;
    private java.awt.Font awt;

    private Font(int size, int width) {
        this.size = size;
        this.width = width;
    }

    public static synchronized Font get(String spec) {
        String key = spec == null ? "" : spec;
        Font f = CACHE.get(key);
        if (f == null) {
            String[] p = key.split(",", -1);
            f = new Font(parse(p, 0, 10), parse(p, 1, 0));
            CACHE.put(key, f);
        }
        return f;
    }

    private static int parse(String[] p, int i, int dflt) {
        if (i >= p.length || p[i].trim().isEmpty()) {
            return dflt;
        }
        try {
            return Integer.parseInt(p[i].trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        if (size != this.size) {
            this.size = size;
            awt = null;
        }
    }

    public int stringWidth(String s) {
        if (s == null || s.isEmpty()) {
            return 0;
        }
        return (int) Math.ceil(base().getStringBounds(s, FRC).getWidth() * scaleX());
    }

    /** Text height in pixels. */
    int pixels() {
        return Math.max(1, size + 2);
    }

    float scaleX() {
        return Math.max(0.1f, (100 + width) / 100f);
    }

    private java.awt.Font base() {
        return new java.awt.Font(family(), java.awt.Font.PLAIN, pixels());
    }

    java.awt.Font awt() {
        if (awt == null) {
            java.awt.Font f = base();
            if (width != 0) {
                f = f.deriveFont(AffineTransform.getScaleInstance(scaleX(), 1));
            }
            awt = f;
        }
        return awt;
    }

    /** A family that can show Chinese when one is installed, else the logical sans-serif font. */
    private static synchronized String family() {
        if (family == null) {
            family = java.awt.Font.SANS_SERIF;
            try {
                List<String> have = Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
                for (String want : new String[] { "Noto Sans CJK SC", "Noto Sans SC", "WenQuanYi Zen Hei",
                        "WenQuanYi Micro Hei", "Microsoft YaHei", "PingFang SC", "SimSun" }) {
                    if (have.contains(want)) {
                        family = want;
                        break;
                    }
                }
            } catch (Throwable e) {
                // keep the logical font
            }
        }
        return family;
    }
}
