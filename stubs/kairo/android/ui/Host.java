// Stand-in for the maker's kairo framework, written from the project's calls (not the original).
package kairo.android.ui;

/** The host platform's services. Plain stand-in: it only reports the action. */
public final class Host {
    private Host() {
    }

    /** Asks the host to perform an action such as kairo.app.core.Actions.MENU. */
    public static void handle(int action) {
        System.out.println("[host] action " + action);
    }
}
