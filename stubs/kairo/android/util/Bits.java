// Stand-in for the maker's kairo framework, written from the project's calls (not the original).
package kairo.android.util;

/** Bit tests. */
public final class Bits {
    private Bits() {
    }

    /** Whether any bit of mask is set in value. */
    public static boolean has(int value, int mask) {
        return (value & mask) != 0;
    }
}
