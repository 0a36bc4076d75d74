/*
 * Replaces the whole screen stack at once: it either shows one screen alone or closes everything
 * and exits.
 */
package app.village;

import graphics.Bar;
import kairo.android.app.Screen;

/** Switches the whole screen stack: show one screen alone, close everything, reset touch. */
public final class ScreenRouter {
    private ScreenRouter() {
    }

    /** Clears the stack and shows s alone. */
    public static boolean show(Screen s) {
        ScreenStack stack = ScreenStack.getInstance();
        // The stack is emptied and the touch areas are cleared, so areas left by the old screens
        // cannot be hit before the new screen's first paint lays out its own.
        stack.clear();
        Bar.clear();
        stack.push(s);
        return true;
    }

    /** Clears the stack and ends the program (not when the property village.test is set). */
    public static boolean closeAll() {
        ScreenStack.getInstance().clear();
        Bar.clear();
        // When that system property is set, the process keeps running after the stack is cleared,
        // so tests can call this.
        if (System.getProperty("village.test") == null) {
            System.exit(0);
        }
        return true;
    }
}
