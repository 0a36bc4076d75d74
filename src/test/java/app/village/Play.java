package app.village;

import java.awt.Canvas;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import kairo.android.app.Display;
import kairo.android.app.Input;
import kairo.android.app.Screen;
import screen.Game;

/** Plays the game as the program runs it: keys go to the input, then one frame of the loop. */
final class Play {
    private static final Canvas SOURCE = new Canvas();
    private static Display display;

    private Play() {
    }

    /** A fresh save folder and the window's back buffer; the game itself is created once. */
    static Game start() throws Exception {
        Path home = Files.createTempDirectory("village");
        System.setProperty("village.home", home.toString());
        System.setProperty("village.test", "true");
        if (display == null) {
            display = new Display(240, 320, 2);
        }
        return Game.getInstance();
    }

    /** One frame of the program's loop (Game.main): input, the event queue, update and paint. */
    static void frame() {
        Input.getInstance().poll();
        Game.getInstance().runQueue();
        ScreenStack.getInstance().frame(display.graphics());
    }

    /** Presses and releases a key (java.awt.event.KeyEvent code) within one frame. */
    static void press(int key) {
        Input input = Input.getInstance();
        input.keyPressed(new KeyEvent(SOURCE, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
        input.keyReleased(new KeyEvent(SOURCE, KeyEvent.KEY_RELEASED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
        frame();
        frame();
    }

    static Screen top() {
        return ScreenStack.getInstance().top();
    }

    static int topMode() {
        Screen top = top();
        return top instanceof VillagePanel ? ((VillagePanel) top).mode : -1;
    }
}
