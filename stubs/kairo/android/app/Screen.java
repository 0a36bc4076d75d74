// Stand-in for the maker's kairo framework, written from the project's calls (not the original).
package kairo.android.app;

import java.io.IOException;
import kairo.android.ui.Graphics;

/** Base of everything on the screen stack: each frame update(), then paint(Graphics). */
public abstract class Screen {
    /** The kind of screen (callers compare it, e.g. 5 for a village panel). */
    public abstract int getType();

    /** One frame of logic. The result is the subclass's own (the stand-in gives true). */
    public boolean update() throws IOException, InterruptedException {
        return true;
    }

    /** Draws the screen. */
    public void paint(Graphics g) {
    }

    /** Draws the screen from inside another one's paint: the origin is kept as it was. */
    public void draw(Graphics g) {
        int x = g.getTranslateX();
        int y = g.getTranslateY();
        try {
            paint(g);
        } finally {
            g.translate(x, y);
        }
    }
}
