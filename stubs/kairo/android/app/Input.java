// Stand-in for the maker's kairo framework, written from the project's calls (not the original).
package kairo.android.app;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashSet;
import java.util.Set;

/**
 * Keyboard state, read once a frame (poll(), called by the Display's loop).
 * Key codes: 65536 LEFT, 131072 UP, 262144 RIGHT, 524288 DOWN, 1048576 OK.
 * Soft commands: command(n) tells which command key was pressed this frame.
 * <pre>
 * Arrow keys             LEFT / UP / RIGHT / DOWN
 * Enter, Space, Z        OK (1048576)
 * Escape, Backspace, X   command 2 (back)
 * S 3 (save)   M 5 (menu)    V 6 (show on map)   I 7 (info)    C 8 (take off)
 * R 9 (rename) T 11 (switch) D 14 (details)      H 15 (help)   F 16 (sort)
 * </pre>
 * isDown: held now; isTriggered: pressed this frame; isRepeated: pressed this frame or, while
 * held, again after 8 frames and then every 3 frames.
 * As on the device, a soft command that has a caption comes only while the key guide shows it
 * (setGuide); one without a caption is a plain key.
 */
public final class Input implements KeyListener {
    private static final Input INSTANCE = new Input();
    private static final int REPEAT_DELAY = 8, REPEAT_EVERY = 3;

    private final Set<Integer> held = new HashSet<>();
    private final Set<Integer> suppressed = new HashSet<>();
    private final int[] heldFrames = new int[32];
    private int pendingPress, pendingCommand;
    private int down, triggered, repeated, command;
    private String[] captions = {};
    private String guide = "";

    private Input() {
    }

    public static Input getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isDown(int code) {
        return (down & code) != 0;
    }

    public synchronized boolean isTriggered(int code) {
        return (triggered & code) != 0;
    }

    public synchronized boolean isRepeated(int code) {
        return (repeated & code) != 0;
    }

    /** Forgets this frame's presses and the held keys until they are released and pressed again. */
    public synchronized void cancel() {
        suppressed.addAll(held);
        held.clear();
        pendingPress = pendingCommand = 0;
        down = triggered = repeated = command = 0;
    }

    /** Whether soft command n was pressed this frame. */
    public synchronized boolean command(int n) {
        return n != 0 && command == n;
    }

    /** The captions of the soft commands (by number, "" = none) and the key guide now shown. */
    public synchronized void setGuide(String[] captions, String guide) {
        this.captions = captions;
        this.guide = guide;
    }

    /** A touch that acts as keys (e.g. a button as OK): they count as pressed in the next frame. */
    public synchronized void press(int codes) {
        pendingPress |= codes;
    }

    /** Takes the key events since the last frame as this frame's state. */
    public synchronized void poll() {
        triggered = pendingPress;
        pendingPress = 0;
        command = pendingCommand >= captions.length || guide.contains(captions[pendingCommand]) ? pendingCommand : 0;
        pendingCommand = 0;
        down = triggered; // a key tapped between two frames counts as held for one frame
        for (int key : held) {
            down |= bit(key);
        }
        repeated = triggered;
        for (int b = 0; b < 32; b++) {
            int mask = 1 << b;
            if ((down & mask) == 0 || (triggered & mask) != 0) {
                heldFrames[b] = 0;
                continue;
            }
            int n = ++heldFrames[b];
            if (n >= REPEAT_DELAY && (n - REPEAT_DELAY) % REPEAT_EVERY == 0) {
                repeated |= mask;
            }
        }
    }

    @Override
    public synchronized void keyPressed(KeyEvent e) {
        int key = e.getKeyCode();
        if (suppressed.contains(key) || !held.add(key)) {
            return; // cancelled, or the system's own auto-repeat
        }
        pendingPress |= bit(key);
        int c = commandOf(key);
        if (c != 0) {
            pendingCommand = c;
        }
    }

    @Override
    public synchronized void keyReleased(KeyEvent e) {
        held.remove(e.getKeyCode());
        suppressed.remove(e.getKeyCode());
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    private static int bit(int key) {
        switch (key) {
            case KeyEvent.VK_LEFT: case KeyEvent.VK_KP_LEFT: return 65536;
            case KeyEvent.VK_UP: case KeyEvent.VK_KP_UP: return 131072;
            case KeyEvent.VK_RIGHT: case KeyEvent.VK_KP_RIGHT: return 262144;
            case KeyEvent.VK_DOWN: case KeyEvent.VK_KP_DOWN: return 524288;
            case KeyEvent.VK_ENTER: case KeyEvent.VK_SPACE: case KeyEvent.VK_Z: return 1048576;
            default: return 0;
        }
    }

    private static int commandOf(int key) {
        switch (key) {
            case KeyEvent.VK_ESCAPE: case KeyEvent.VK_BACK_SPACE: case KeyEvent.VK_X: return 2;
            case KeyEvent.VK_S: return 3;
            case KeyEvent.VK_M: return 5;
            case KeyEvent.VK_V: return 6;
            case KeyEvent.VK_I: return 7;
            case KeyEvent.VK_C: return 8;
            case KeyEvent.VK_R: return 9;
            case KeyEvent.VK_T: return 11;
            case KeyEvent.VK_D: return 14;
            case KeyEvent.VK_H: return 15;
            case KeyEvent.VK_F: return 16;
            default: return 0;
        }
    }
}
