// Stand-in for the maker's kairo framework, written from the project's calls (not the original).
package kairo.app.core;

/** Host actions. */
public final class Actions {
    private Actions() {
    }

    /** Open the host's menu. */
    public static final int MENU = 1;
}
