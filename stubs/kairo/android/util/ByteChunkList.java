// Stand-in for the maker's kairo framework, written from the project's calls (not the original).
package kairo.android.util;

import java.util.Arrays;

/** A growable list of objects (null allowed) with open fields items and size. */
public final class ByteChunkList {
    public Object[] items = new Object[8];
    public int size;

    public void add(Object o) {
        if (size == items.length) {
            items = Arrays.copyOf(items, size * 2);
        }
        items[size++] = o;
    }

    public void clear() {
        Arrays.fill(items, 0, size, null);
        size = 0;
    }
}
