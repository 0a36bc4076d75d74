// Stand-in for the maker's kairo framework, written from the project's calls (not the original).
package kairo.android.util;

import java.util.ArrayList;
import java.util.List;

/** String helpers. */
public final class StringUtil {
    private StringUtil() {
    }

    /** Splits on a literal separator, keeping empty fields. */
    public static String[] split(String s, String sep) {
        return split(s, sep, true, false);
    }

    /**
     * Splits on a literal separator. keepEmpty false drops empty fields; trim trims each field
     * first. A null string gives an empty array.
     */
    public static String[] split(String s, String sep, boolean keepEmpty, boolean trim) {
        List<String> out = new ArrayList<>();
        if (s == null) {
            return new String[0];
        }
        int start = 0;
        while (true) {
            int at = sep.isEmpty() ? -1 : s.indexOf(sep, start);
            String part = at < 0 ? s.substring(start) : s.substring(start, at);
            if (trim) {
                part = part.trim();
            }
            if (keepEmpty || !part.isEmpty()) {
                out.add(part);
            }
            if (at < 0) {
                break;
            }
            start = at + sep.length();
        }
        return out.toArray(new String[0]);
    }

    /** Replaces every occurrence of from by to. */
    public static String replace(String s, String from, String to) {
        if (s == null || from == null || from.isEmpty()) {
            return s;
        }
        return s.replace(from, to == null ? "" : to);
    }

    /** Text for display; ASCII digits show in every font, so it stays as it is. */
    public static String convert(String s) {
        return s;
    }
}
