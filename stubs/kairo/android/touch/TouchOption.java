// Stand-in for the maker's kairo framework, written from the project's calls (not the original).
package kairo.android.touch;

/**
 * Options of a touch area (read by the project's graphics.Bar). Built as e.g.
 * TouchOption.create().margin(50, 5, 20, 20) or TouchOption.of(16).
 */
public final class TouchOption {
    /** Kind flags (2 button, 16 list row, 18 slot, 256 text field). */
    public int flags;
    /** Scroll-bar spec {total, visible, base tag}, or null. */
    public int[] values;
    /** Hit-box enlargement in pixels. */
    public int marginLeft, marginRight, marginTop, marginBottom;
    /** Secondary id sent with the area (row tag or key code); 0 = none. */
    public int groupId;
    /** Slider in screen coordinates (sliderWidth 0 = not a slider) and its number of steps. */
    public int sliderX, sliderY, sliderWidth, stepCount;
    /** Auto-repeat while held (0 = none). */
    public int repeatRate;

    private TouchOption() {
    }

    public static TouchOption create() {
        return new TouchOption();
    }

    public static TouchOption of(int flags) {
        TouchOption o = new TouchOption();
        o.flags = flags;
        return o;
    }

    public static TouchOption withValues(int[] values) {
        TouchOption o = new TouchOption();
        o.values = values;
        return o;
    }

    public static TouchOption slider(int x, int y, int width) {
        TouchOption o = new TouchOption();
        o.sliderX = x;
        o.sliderY = y;
        o.sliderWidth = width;
        return o;
    }

    public TouchOption margin(int left, int right, int top, int bottom) {
        marginLeft = left;
        marginRight = right;
        marginTop = top;
        marginBottom = bottom;
        return this;
    }

    public TouchOption group(int id) {
        groupId = id;
        return this;
    }

    public TouchOption steps(int n) {
        stepCount = n;
        return this;
    }

    public TouchOption repeat(int n) {
        repeatRate = n;
        return this;
    }
}
