/*
 * Holds the drawing data of one scenery part, parsed from a row with Building's helpers. The flags
 * stay private and are read only through hasFlag.
 */
package model;

/**
 * How one scenery part of a battle scene is drawn (one row of data/profiles.tsv): its images,
 * depth layer and vertical offsets. Flag 4: repeat it every spacing pixels.
 */
public class Profile {
    public int spacing;
    /** [0] base y, [1] default part y. */
    public int[] offsets;
    public int layer;
    /** 0 = fixed depth inside the layer. */
    public int kind;
    public int[] imageIds;
    private int flags;

    /** Columns: flags, spacing, offsets, layer, kind, imageIds. */
    public Profile(String[] row) {
        flags = Building.num(row, 0);
        spacing = Building.num(row, 1);
        // The length follows the row, and an empty column gives an empty array, so [0] and [1]
        // exist only when the row supplies them.
        offsets = Building.ints(row, 2);
        layer = Building.num(row, 3);
        kind = Building.num(row, 4);
        imageIds = Building.ints(row, 5);
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }
}
