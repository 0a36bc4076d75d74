/*
 * Holds one preview figure's drawing state and its own tick clock. update is called once per frame
 * to advance the clock and, for a mount, to copy its rider's position. animate turns the clock
 * into one of four walk frames, and release drops the partner link and hides the figure.
 */
package widget;

/**
 * A preview figure of a formation member (kind 0 a unit, 2 its mount) kept in game.previewList:
 * position, draw layer and order, flags, the partner figure it rides with, and a walk frame.
 */
public final class Label {
    private static final int FRAMES = 4, TICKS_PER_FRAME = 6;

    public final int kind, id;
    public Label partner;
    public int layer;
    public boolean visible;
    public int order;
    public int flags;
    public float posX, posY;
    /** The current walk frame (animate). */
    public int frame;
    private int tick;

    public Label(int kind, int id) {
        this.kind = kind;
        this.id = id;
    }

    /** Advances the clock one frame; a mount follows its rider's position. */
    public void update() {
        tick++;
        // Only a kind 2 figure that has a partner follows it; any other figure keeps the position
        // set from outside.
        if (kind == 2 && partner != null) {
            // The mount sits 8 left of and 3 above its rider, so a rider at (100, 50) puts it at
            // (92, 47).
            posX = partner.posX - 8;
            posY = partner.posY - 3;
        }
    }

    /** Picks the walk frame from the clock. */
    public void animate() {
        // Six ticks per frame, cycling 0 to 3: tick 25 gives 25 / 6 = 4, and 4 % 4 = 0.
        frame = tick / TICKS_PER_FRAME % FRAMES;
    }

    /** Lets go of the partner and hides the figure. */
    public void release() {
        partner = null;
        visible = false;
    }
}
