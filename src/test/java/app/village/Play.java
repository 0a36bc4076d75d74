/*
 * Drives the game for tests by feeding keys and touches to the Input singleton and running the
 * frame loop by hand. Each frame is painted into an off-screen 240x320 image that pixel reads
 * back. start must run first in every test: it points village.home at a new temp folder and
 * creates the Display once per JVM, while Game and ScreenStack are singletons that all tests
 * share. press always runs two frames, so the helpers and the assertions after them see the screen
 * after the key has been handled.
 */
package app.village;

import java.awt.Canvas;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import kairo.android.app.Display;
import kairo.android.app.Input;
import kairo.android.app.Screen;
import kairo.android.ui.Graphics;
import screen.Game;

/** Plays the game as the program runs it: keys go to the input, then one frame of the loop. */
final class Play {
    /**
     * This Canvas serves only as the source of the synthetic KeyEvents and is never shown.
     */
    private static final Canvas SOURCE = new Canvas();
    /** The back buffer the frames are painted on (as the window's, but readable). */
    private static final BufferedImage SCREEN = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
    private static Display display;
    private static Graphics2D current;

    private Play() {
    }

    /** A fresh save folder and the window's back buffer; the game itself is created once. */
    static Game start() throws Exception {
        Path home = Files.createTempDirectory("village");
        System.setProperty("village.home", home.toString());
        System.setProperty("village.test", "true");
        // The Display is created only once; later calls reuse it because the static field lasts
        // from test to test.
        if (display == null) {
            display = new Display(240, 320, 2);
        }
        // The same Game instance comes back every time, which is why each test calls newGame to
        // reset its state.
        return Game.getInstance();
    }

    /** One frame of the program's loop (Game.main): input, the event queue, update and paint. */
    static void frame() {
        Input.getInstance().poll();
        Game.getInstance().runQueue();
        // The previous frame's Graphics2D is disposed before a new one is made on the same image,
        // so only one is alive at a time.
        if (current != null) {
            current.dispose();
        }
        current = SCREEN.createGraphics();
        ScreenStack.getInstance().frame(new Graphics(current));
    }

    /** Shows s alone (ScreenRouter.show) and runs two frames. */
    static void show(Screen s) {
        ScreenRouter.show(s);
        frame();
        frame();
    }

    /** Presses and releases a key (java.awt.event.KeyEvent code) within one frame. */
    static void press(int key) {
        Input input = Input.getInstance();
        // Both press and release go in before any frame runs, so the next poll sees the whole key
        // stroke.
        input.keyPressed(new KeyEvent(SOURCE, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
        input.keyReleased(new KeyEvent(SOURCE, KeyEvent.KEY_RELEASED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
        frame();
        frame();
    }

    /** Presses the keys one after the other. */
    static void keys(int... keys) {
        for (int key : keys) {
            press(key);
        }
    }

    /**
     * Answers yes in a box made by createSelectable(msg, ""): it has one button and row 1
     * preselected, so Right (to row 0), OK; then a frame more for the opener's opener (the title).
     */
    static void yes() {
        keys(KeyEvent.VK_RIGHT, KeyEvent.VK_ENTER);
        frame();
    }

    /** From the village map: M, then the root menu's last row (system) opens the system menu (4). */
    static void systemMenu() {
        keys(KeyEvent.VK_M, KeyEvent.VK_UP, KeyEvent.VK_ENTER);
    }

    /** The colour (0xRRGGBB) painted at x, y by the last frame. */
    static int pixel(int x, int y) {
        // getRGB on a TYPE_INT_RGB image sets the alpha byte, which the mask drops so results
        // compare with plain 0xRRGGBB values.
        return SCREEN.getRGB(x, y) & 0xFFFFFF;
    }

    static Screen top() {
        return ScreenStack.getInstance().top();
    }

    /** The mode of the i-th screen from the bottom, or -1 when it is not a VillagePanel. */
    static int modeAt(int i) {
        Screen s = ScreenStack.getInstance().get(i);
        // i counts from the bottom of the stack, so 0 is the first screen shown.
        return s instanceof VillagePanel ? ((VillagePanel) s).mode : -1;
    }

    static int topMode() {
        Screen top = top();
        return top instanceof VillagePanel ? ((VillagePanel) top).mode : -1;
    }
}
