/*
 * Holds four fixed-size arrays of ints, strings and longs that callers index directly, and writes
 * them to a data stream as length-prefixed blocks in a fixed order: values, names, scores, totals.
 * read must be given a stream written by write in that same order. It fills the existing arrays in
 * place, so a SaveState keeps its own array sizes whatever the save held.
 */
package screen;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A block of saved state read and written by index: game.current (per save), game.global (high
 * score, its village, the cleared flag and the settings, kept across saves) and game.record (totals[0] = money).
 */
public class SaveState {
    public int[] values = new int[64];
    public String[] names = new String[8];
    public long[] scores = new long[8];
    public long[] totals = new long[8];

    public SaveState() {
        // Names start as empty strings rather than null; write also turns a null set later into an
        // empty string.
        Arrays.fill(names, "");
    }

    /** A deep copy (new games start from a copy of the defaults). */
    public SaveState copy() {
        SaveState s = new SaveState();
        s.values = values.clone();
        s.names = names.clone();
        s.scores = scores.clone();
        s.totals = totals.clone();
        return s;
    }

    void write(DataOutputStream out) throws IOException {
        out.writeInt(values.length);
        for (int v : values) {
            out.writeInt(v);
        }
        out.writeInt(names.length);
        for (String s : names) {
            out.writeUTF(s == null ? "" : s);
        }
        // scores and then totals share one loop, each block with its own length, so read must walk
        // them in the same order.
        for (long[] a : new long[][] { scores, totals }) {
            out.writeInt(a.length);
            for (long v : a) {
                out.writeLong(v);
            }
        }
    }

    /** Reads what write wrote; arrays keep their size, extra saved items are skipped. */
    void read(DataInputStream in) throws IOException {
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            int v = in.readInt();
            // Items past the array's end are still read so the stream stays aligned. Items missing
            // from a shorter save leave the old contents: a save with 60 values leaves
            // values[60..63] as they were.
            if (i < values.length) {
                values[i] = v;
            }
        }
        n = in.readInt();
        for (int i = 0; i < n; i++) {
            String s = in.readUTF();
            if (i < names.length) {
                names[i] = s;
            }
        }
        for (long[] a : new long[][] { scores, totals }) {
            n = in.readInt();
            for (int i = 0; i < n; i++) {
                long v = in.readLong();
                if (i < a.length) {
                    a[i] = v;
                }
            }
        }
    }
}
