// Stand-in for the maker's kairo framework, written from the project's calls (not the original).
package kairo.android.util;

/** Locale services. The game's text is already in its one language (Chinese). */
public final class LocaleUtil {
    private LocaleUtil() {
    }

    /** The translation of a text; there is no table, so the text itself. */
    public static String translate(String text) {
        return text;
    }

    /** True: the build is the localized (Chinese) one. */
    public static boolean isLocalized() {
        return true;
    }

    /** False: the wider (non-compact) layouts are used. */
    public static boolean isCompact() {
        return false;
    }
}
