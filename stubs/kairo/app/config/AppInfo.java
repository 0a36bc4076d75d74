// Stand-in for the maker's kairo framework, written from the project's calls (not the original).
package kairo.app.config;

/** Application information. */
public final class AppInfo {
    private AppInfo() {
    }

    /** The game's web link: blank, there is none. */
    public static final String LINK = "";
}
