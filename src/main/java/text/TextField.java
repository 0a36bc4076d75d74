/*
 * Asks the player for one line of text in a Swing input dialog that starts with the current value,
 * then trims the answer and cuts it to a length limit. With no display, the current value comes
 * back untouched.
 */
package text;

import java.awt.GraphicsEnvironment;
import javax.swing.JOptionPane;
import kairo.android.app.Input;

/**
 * A one-line text prompt (village, family or villager name): a modal input dialog over the
 * window. Without a display (headless) the value is returned unchanged.
 */
public final class TextField {
    private final String title, value;
    private final int maxLength;

    /** maxLength: most characters kept. */
    public TextField(String title, String value, int maxLength) {
        this.title = title;
        // A null value becomes empty, so headless edit returns "" rather than null.
        this.value = value == null ? "" : value;
        this.maxLength = maxLength;
    }

    /** The edited text (cut to maxLength), or null when cancelled or left blank. */
    public String edit(Input input) {
        if (GraphicsEnvironment.isHeadless()) {
            return value;
        }
        Object typed = JOptionPane.showInputDialog(null, title, title, JOptionPane.PLAIN_MESSAGE, null, null, value);
        input.cancel(); // the keys of the dialog are not the game's
        // An answer of only spaces counts as cancelled, so "   " gives null.
        if (typed == null || typed.toString().trim().isEmpty()) {
            return null;
        }
        String s = typed.toString().trim();
        // The answer is trimmed before it is cut, so " abcdef " with maxLength 3 gives "abc".
        return s.length() > maxLength ? s.substring(0, maxLength) : s;
    }
}
