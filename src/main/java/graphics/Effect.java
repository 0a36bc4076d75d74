/*
 * A short-lived flash. update() moves it by velocity and cuts the speed by 30 percent each frame,
 * and paint() draws a white rounded square that grows with age. The caller drops the effect once
 * update returns false, after LIFE frames.
 */
package graphics;

import kairo.android.event.EventTarget;
import kairo.android.ui.Graphics;

/**
 * A short touch effect: a flash at a touched area that slides by velocity pixels a frame
 * (slowing down) and fades out. Kind 0 is an arrow flash, kind 1 a tab flash.
 */
public final class Effect {
    private static final int LIFE = 8;

    public final int kind, dir;
    public final EventTarget target;
    public float x, y;
    /** Horizontal speed in pixels a frame (callers set it to +-10). */
    public float velocity;
    private int age;

    public Effect(int kind, int x, int y, int dir, EventTarget target) {
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.dir = dir;
        this.target = target;
    }

    /** Advances one frame; false when the effect is over. */
    public boolean update() {
        x += velocity;
        velocity *= 0.7f;
        // Returns true for the first seven calls and false on the eighth, when age reaches LIFE.
        return ++age < LIFE;
    }

    /** Draws it in display coordinates. */
    public void paint(Graphics g) {
        // Arrow flashes grow 2 pixels a frame from 8 and tab flashes 3 pixels from 12; e.g. age 4
        // gives 16 and 24.
        int size = kind == 0 ? 8 + age * 2 : 12 + age * 3;
        int old = g.getColor();
        // The third blend value rises with age, from 0 at age 0 to 255 * 7 / 8 at age 7.
        g.setBlend(1, 255, 255 * age / LIFE);
        g.setColor(Graphics.rgb(255, 255, 255));
        g.fillRoundRect(x - size / 2f, y - size / 2f, size, size);
        g.resetBlend();
        g.setColor(old);
    }
}
