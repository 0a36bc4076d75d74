// Stand-in for the maker's kairo framework, written from the project's calls (not the original).
package kairo.android.ui;

/**
 * One animation of a sheet. The art is missing, so every frame draws as a blank placeholder:
 * a grey outline of the sprite's size (16x16) with its top-left at (x,y). Four frames each.
 */
public final class Sprite {
    private static final int FRAMES = 4;
    private static final int PLACEHOLDER = 0x808080;

    private final int width, height;
    private int tick;

    Sprite(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Draws the current frame; image is the sheet's image (unused by the placeholder). */
    public void draw(Graphics g, float x, float y, Object image) {
        drawFrame(g, x, y, image, tick);
    }

    public void drawFrame(Graphics g, float x, float y, Object image, int frame) {
        int old = g.getColor();
        g.setColor(PLACEHOLDER);
        g.drawRect(x, y, width, height);
        g.setColor(old);
    }

    public int getFrameCount() {
        return FRAMES;
    }

    public void rewind() {
        tick = 0;
    }

    /** Advances the animation one frame. */
    public void update() {
        tick = (tick + 1) % FRAMES;
    }

    /** {left, top, right, bottom, width, height} of a frame. */
    public int[] frameBounds(int frame, int unused) {
        return new int[] { 0, 0, width, height, width, height };
    }

    int width() {
        return width;
    }

    int height() {
        return height;
    }
}
