// Stand-in for the maker's kairo framework, written from the project's calls (not the original).
package kairo.android.anim;

/** Tweened positions. */
public final class Tween {
    private Tween() {
    }

    /**
     * Position at frame t of a move from 'from' to 'to' over 'frames' frames; t is clamped to
     * [0, frames]. Type 0 is linear, any other type eases out (fast start, slow end).
     */
    public static int ease(int from, int to, int frames, int t, int type) {
        if (frames <= 0) {
            return to;
        }
        float p = Math.max(0, Math.min(frames, t)) / (float) frames;
        if (type != 0) {
            p = 1 - (1 - p) * (1 - p);
        }
        return Math.round(from + (to - from) * p);
    }
}
