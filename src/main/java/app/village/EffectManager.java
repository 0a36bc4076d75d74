/*
 * Keeps the touch effects that are running and turns a touch area laid out this frame into an
 * event target. play() adds effects to one static list. ScreenStack.frame calls paint() once per
 * frame after all screens are drawn. paint() draws each effect, advances it and drops the finished
 * ones.
 */
package app.village;

import graphics.Bar;
import graphics.Effect;
import java.util.ArrayList;
import java.util.List;
import kairo.android.event.EventTarget;
import kairo.android.ui.Graphics;
import screen.Game;

/** The running touch effects (graphics.Effect), and the lookup of a touch area as a target. */
public final class EffectManager {
    /**
     * The one list for the whole program, shared by all panels.
     */
    private static final List<Effect> EFFECTS = new ArrayList<>();

    private EffectManager() {
    }

    /** Starts an effect of kind at (x, y) in direction dir (-1 none) on target. */
    public static Effect play(int kind, int x, int y, int dir, EventTarget target) {
        Effect e = new Effect(kind, x, y, dir, target);
        // 画面 速度优先 (setting 6 stored 0) leaves out the tab flashes.
        if (kind == 0 || Game.getInstance().global.values[6] != 0) {
            EFFECTS.add(e);
        }
        return e;
    }

    /** The touch area of this frame with that kind and id, as an event target; null if none. */
    public static EventTarget find(int kind, int id) {
        // Only the areas laid out by this frame's paint are searched, and the first match wins.
        // The target sits at the area's centre, the same way ScreenStack.touch builds it.
        for (Bar.Area a : Bar.areas()) {
            if (a.kind == kind && a.id == id) {
                return new EventTarget(kind, id, a.x + a.w / 2, a.y + a.h / 2);
            }
        }
        return null;
    }

    /** Draws the effects and advances them (called once a frame by ScreenStack). */
    static void paint(Graphics g) {
        // Each effect is painted before it is advanced, so it is drawn at least once. It is
        // removed on the frame its update() returns false.
        EFFECTS.removeIf(e -> {
            e.paint(g);
            return !e.update();
        });
    }
}
