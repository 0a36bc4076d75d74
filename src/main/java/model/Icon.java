/*
 * Builds one skill from a row through Building's column helpers and tests its private flags
 * through hasFlag, e.g. hasFlag(2) for a skill that acts on the whole troop.
 */
package model;

/**
 * A skill a character can learn (one row of data/icons.tsv, index = id). Flag 2 makes it act on
 * the whole troop instead of one person.
 */
public class Icon {
    public int id;
    public String name;
    public int icon;
    public String description;
    private int flags;

    /** Columns: id, name, icon, flags, description. */
    public Icon(String[] row) {
        id = Building.num(row, 0);
        name = Building.text(row, 1);
        icon = Building.num(row, 2);
        flags = Building.num(row, 3);
        description = Building.text(row, 4);
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }
}
