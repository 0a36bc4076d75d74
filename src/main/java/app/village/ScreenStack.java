/*
 * Holds the single stack of open screens and drives each frame. frame() updates only the top
 * screen and paints a snapshot of all screens bottom to top. Before the top screen paints, the
 * touch areas are cleared, so only its areas stay clickable. Touches go through touch(), which
 * offers the area under the point to the top BasePanel and applies the area's built-in action if
 * the panel leaves it. push() refreshes a BasePanel before adding it, so a panel is built before
 * its first update or draw.
 */
package app.village;

import graphics.Bar;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import kairo.android.app.Input;
import kairo.android.app.Screen;
import kairo.android.event.Event;
import kairo.android.event.EventTarget;
import kairo.android.ui.Graphics;

/**
 * The stack of open screens (bottom = index 0). Each frame the top screen is updated once, then
 * every screen is painted bottom to top, then the touch effects and the key guide.
 */
public final class ScreenStack {
    private static final ScreenStack INSTANCE = new ScreenStack();
    private static final int DEFAULT_FPS = 30;

    private final List<Screen> screens = new ArrayList<>();
    private long lastFrameNanos;
    /**
     * Starts at one thirtieth of a second, so getFps() reports 30 until real frames have been
     * measured.
     */
    private double frameNanos = 1e9 / DEFAULT_FPS;

    private ScreenStack() {
    }

    public static ScreenStack getInstance() {
        return INSTANCE;
    }

    /** Puts s on top. A BasePanel is refreshed first (it builds its rows and lists there). */
    public void push(Screen s) {
        // If refresh() throws, the exception is rethrown unchecked and the screen is never added.
        if (s instanceof BasePanel) {
            try {
                ((BasePanel) s).refresh();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        screens.add(s);
    }

    /** Takes the top screen off (without disposing it). */
    public boolean close() {
        if (!screens.isEmpty()) {
            // Only removes; unlike BasePanel.back(), this does not call dispose().
            screens.remove(screens.size() - 1);
        }
        return true;
    }

    /** Takes s off wherever it is; false when it was not on the stack. */
    public boolean remove(Screen s) {
        return screens.remove(s);
    }

    /** The i-th screen from the bottom, or null. */
    public Screen get(int i) {
        return i >= 0 && i < screens.size() ? screens.get(i) : null;
    }

    /** The top screen, or null when the stack is empty. */
    public Screen top() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1);
    }

    public int size() {
        return screens.size();
    }

    /** Position from the bottom, or -1. */
    public int indexOf(Object o) {
        return screens.indexOf(o);
    }

    public void clear() {
        screens.clear();
    }

    /** Frames per second, measured over the recent frames. */
    public int getFps() {
        // The result is clamped to 1..60; for example, an average of 25 ms per frame gives 40.
        return (int) Math.max(1, Math.min(60, Math.round(1e9 / frameNanos)));
    }

    /** Restarts the frame timer, so time spent in this frame's handling is not measured. */
    public void sync() {
        lastFrameNanos = System.nanoTime();
    }

    /**
     * A click at (x, y) of the display: the touch area there goes to the top panel as an event,
     * touched (action 1), then clicked (5); where the panel leaves both, the area sets its property
     * (key in the id's high 16 bits, value in the low), and a button area presses OK.
     */
    public void touch(int x, int y) {
        Bar.Area a = Bar.at(x, y);
        if (a != null && top() instanceof BasePanel p) {
            EventTarget t = new EventTarget(a.kind, a.id, a.x + a.w / 2, a.y + a.h / 2);
            // The non-short-circuit & delivers both the touch and the click event every time; the
            // fallback runs only when both return true, meaning neither was handled.
            if (p.handleInput(new Event(t, 1)) & p.handleInput(new Event(t, 5))) {
                if (a.id == Bar.BUTTON_ID) {
                    Input.getInstance().press(Bar.BUTTON_ID);
                } else {
                    // The area's id is the property key, and its low 16 bits are the value. An
                    // area made by optionFlag(key, 1) therefore sets that option to 1.
                    p.setProperty(a.id, a.id & 0xFFFF);
                }
            }
        }
    }

    /** One frame: update the top screen, then paint all screens bottom to top. */
    public void frame(Graphics g) {
        long now = System.nanoTime();
        // The first frame only records the time. After that the average moves a tenth of the way
        // toward each new interval; for example, 33.3 ms and a 50 ms frame give 35.0 ms.
        if (lastFrameNanos != 0) {
            frameNanos = frameNanos * 0.9 + (now - lastFrameNanos) * 0.1;
        }
        lastFrameNanos = now;
        Screen top = top();
        if (top != null) {
            try {
                top.update();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the frame still paints.
                Thread.currentThread().interrupt();
            }
        }
        // A copy is iterated, so a draw that pushes or removes screens does not disturb the loop.
        // top() is asked again each time because update() may have changed the stack.
        for (Screen s : screens.toArray(new Screen[0])) {
            if (s == top()) {
                Bar.clear(); // the areas are laid out again by this frame's paint, the top screen's only
            }
            s.draw(g);
        }
        // Puts the origin back after panels such as SidePanel shift it, so the effects and the
        // guide are drawn in display coordinates.
        g.translate(0, 0);
        EffectManager.paint(g);
        // The guide is drawn only when the top screen is a BasePanel.
        if (top() instanceof BasePanel) {
            BasePanel.paintHelp(g);
        }
    }
}
