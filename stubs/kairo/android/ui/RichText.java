// Stand-in for the maker's kairo framework, written from the project's calls (not the original).
package kairo.android.ui;

/** Rich text (markup as in TextBox) drawn in a given font. */
public final class RichText {
    private RichText() {
    }

    /** Wrapped to width w from (x,y), lines 4 px apart; h is the box height the caller planned. */
    public static void drawWithFont(Font f, Graphics g, String text, float x, float y, float w, float h, int rgb) {
        TextBox.wrapped(f, g, text, x, y, w, rgb, 4);
    }
}
