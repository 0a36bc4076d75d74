/*
 * Collects the touch areas painted in one frame in a static list and answers hit tests against it.
 * Panels call the add methods while they paint; each call shifts the given position by the
 * Graphics translation, so every area is stored in display coordinates. at() scans the list from
 * the newest area backwards. clear() has to run before a frame's painting, or areas from earlier
 * frames keep answering touches. setDefaultOption applies to every later addArea without an
 * explicit option until the next clear.
 */
package graphics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import kairo.android.touch.TouchOption;
import kairo.android.ui.Graphics;
import kairo.android.ui.Sprite;

/**
 * The touch areas of the current frame: panels add them while they paint (in their own
 * coordinates; stored in display coordinates). An area has a kind (e.g. 2 button, 6 setting,
 * 12/16 scroll bar, 19 arrow), an id (high 16 bits key, low 16 bits value) and options.
 */
public final class Bar {
    /** One touch area, in display coordinates, with its touch options (may be null). */
    public static final class Area {
        public final int kind, x, y, w, h, id;
        public final TouchOption option;

        Area(int kind, int x, int y, int w, int h, int id, TouchOption option) {
            this.kind = kind;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.id = id;
            this.option = option;
        }
    }

    /** Id of a button area (addButton): the OK key. */
    public static final int BUTTON_ID = 1048576;
    /** Kind of an arrow area (id 16 = back, 18 = forward). */
    public static final int ARROW = 19;

    private static final List<Area> AREAS = new ArrayList<>();
    private static TouchOption defaultOption;

    private Bar() {
    }

    public static void addArea(Graphics g, int kind, int x, int y, int w, int h, int id) {
        addArea(g, kind, x, y, w, h, id, defaultOption);
    }

    public static void addArea(Graphics g, int kind, int x, int y, int w, int h, int id, TouchOption option) {
        // Only x and y are translated and w and h are kept as given; e.g. an area at (5, 5)
        // painted with translation (100, 40) is stored at (105, 45).
        AREAS.add(new Area(kind, x + g.getTranslateX(), y + g.getTranslateY(), w, h, id, option));
    }

    /** Draws frame of an arrow sprite at (x, y) and adds its area (kind ARROW). */
    public static void addArrow(Graphics g, int x, int y, Sprite sprite, int frame, int id) {
        addArrow(g, ARROW, x, y, sprite, frame, id, null);
    }

    /** The same with a kind (e.g. 25/26 left/right value arrows) and options. */
    public static void addArrow(Graphics g, int kind, int x, int y, Sprite sprite, int frame, int id, TouchOption option) {
        sprite.drawFrame(g, x, y, null, frame);
        // The frame's box, used here as an offset from the draw point (b[0], b[1]) and a size
        // (b[4], b[5]), so the touch area covers what was just drawn.
        int[] b = sprite.frameBounds(frame, 0);
        addArea(g, kind, x + b[0], y + b[1], b[4], b[5], id, option);
    }

    /** A button that acts as the OK key. */
    public static void addButton(Graphics g, int x, int y, int w, int h) {
        addArea(g, 2, x, y, w, h, BUTTON_ID);
    }

    /** Forgets all areas and the default option. */
    public static void clear() {
        AREAS.clear();
        defaultOption = null;
    }

    /** The option of areas added without one. */
    public static void setDefaultOption(TouchOption option) {
        defaultOption = option;
    }

    /** The area at (x, y) of the display, its option's margins included (the last added wins), or null. */
    public static Area at(int x, int y) {
        for (int i = AREAS.size() - 1; i >= 0; i--) {
            Area a = AREAS.get(i);
            // An area without options is tested with the margins of a fresh TouchOption.create().
            TouchOption o = a.option == null ? TouchOption.create() : a.option;
            // Left and top edges are inclusive, right and bottom exclusive, and the margins widen
            // each side; e.g. x 10, w 20, marginLeft 4, marginRight 0 accepts x from 6 to 29.
            if (x >= a.x - o.marginLeft && x < a.x + a.w + o.marginRight
                    && y >= a.y - o.marginTop && y < a.y + a.h + o.marginBottom) {
                return a;
            }
        }
        return null;
    }

    /** The areas of this frame, in the order they were added. */
    public static List<Area> areas() {
        // A read-only view of the live list, so later adds and clear() show through it.
        return Collections.unmodifiableList(AREAS);
    }
}
