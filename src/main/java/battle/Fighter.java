/*
 * Represents one unit in battle or formation previews as rows of sprite numbers that the game's
 * sprite queue reads. moveTo writes the position, depth and costume into every used row, so
 * changes to costume or the offsets show only after the next moveTo.
 */
package battle;

import model.Building;

/**
 * A unit shown in battle and formation previews (elements of game.fighters). It has sprite
 * rows for game.queueSprite, each {0 character id, 1 sprite id (-1 unset), 2 depth, 3 layer,
 * 4 frame, 5 x, 6 y, 7 unused, 8 costume}; moveTo places them at (x + offsetX, y - offsetY).
 */
public final class Fighter {
    private final Building owner;
    public int costume;
    public int offsetX, offsetY;
    /**
     * moveTo touches only this many rows of sprites.
     */
    public int spriteCount;
    public int[][] sprites;

    public Fighter(Building owner) {
        this.owner = owner;
        // Starts with one row; its character id is -1 when there is no owner.
        sprites = new int[][] { { owner == null ? -1 : owner.id, -1, 0, 0, 0, 0, 0, 0, 0 } };
        spriteCount = sprites.length;
    }

    /** The unit this fighter stands for. */
    public Building owner() {
        return owner;
    }

    /** Places the sprites with their feet at (x + offsetX, y - offsetY), drawn in front by y. */
    public void moveTo(int x, int y) {
        int px = x + offsetX, py = y - offsetY;
        for (int i = 0; i < spriteCount; i++) {
            // Depth is -100 times the foot y; for example, a foot at y 50 gets depth -5000, so a
            // unit lower on screen gets a smaller depth.
            sprites[i][2] = -py * 100;
            sprites[i][5] = px;
            sprites[i][6] = py;
            sprites[i][8] = costume;
        }
    }
}
