// Stand-in for the maker's kairo framework, written from the project's calls (not the original).
package kairo.android.ui;

import java.awt.image.BufferedImage;
import kairo.android.content.ResourceLoader;

/**
 * A sheet of sprites loaded from an image definition and a sequence definition. The art is
 * missing, so the sheet holds 128 placeholder sprites (16x16) and no image; any index works.
 */
public final class SpriteSheet {
    private static final int COUNT = 128;

    public Sprite[] sprites;
    /** The sheet's bitmap; null (no art) in this stand-in. */
    public BufferedImage image;

    public SpriteSheet(String infName, String sebName) {
        sprites = new Sprite[COUNT];
        for (int i = 0; i < COUNT; i++) {
            sprites[i] = new Sprite(16, 16);
        }
    }

    /** Loads the two definitions; with no art available the placeholders stay. */
    public void load(ResourceLoader loader) {
    }

    public void release() {
        image = null;
    }

    public void draw(Graphics g, float x, float y, int idx) {
        sprite(idx).draw(g, x, y, image);
    }

    public void drawFrame(Graphics g, float x, float y, int idx, int frame) {
        sprite(idx).drawFrame(g, x, y, image, frame);
    }

    public void drawFrameAligned(Graphics g, float x, float y, int idx, int frame, int anchor) {
        Sprite s = sprite(idx);
        s.drawFrame(g, Graphics.alignX(x, s.width(), anchor), Graphics.alignY(y, s.height(), anchor), image, frame);
    }

    public void drawSpriteAligned(Graphics g, float x, float y, int idx, int anchor) {
        Sprite s = sprite(idx);
        s.draw(g, Graphics.alignX(x, s.width(), anchor), Graphics.alignY(y, s.height(), anchor), image);
    }

    private Sprite sprite(int idx) {
        return sprites[Math.floorMod(idx, sprites.length)];
    }
}
