// Stand-in for the maker's kairo framework, written from the project's calls (not the original).
package kairo.android.util;

/** Two bytes in the low 16 bits of an int. */
public final class Bytes {
    private Bytes() {
    }

    /** (hi << 8) | lo, each as an unsigned byte. */
    public static int pack(byte hi, byte lo) {
        return ((hi & 0xFF) << 8) | (lo & 0xFF);
    }

    /** The inverse of pack: {hi, lo}, unsigned. */
    public static int[] split(short v) {
        return new int[] { (v >> 8) & 0xFF, v & 0xFF };
    }
}
