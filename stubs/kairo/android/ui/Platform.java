// Stand-in for the maker's kairo framework, written from the project's calls (not the original).
package kairo.android.ui;

/** Opens external links. Plain stand-in: it prints the address instead of opening it. */
public final class Platform {
    private Platform() {
    }

    public static void open(String url) {
        System.out.println("[platform] open " + (url == null || url.isEmpty() ? "(no link)" : url));
    }
}
