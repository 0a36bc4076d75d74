/*
 * Reads one land parcel row through Building's column helpers and answers whether the parcel can
 * be attacked now. attackable() looks up the owner in Game.getInstance().groups and reads Game's
 * marchTarget, so ownerIndex has to index that table.
 */
package model;

import screen.Game;

/**
 * A land parcel next to the village (one row of data/cameras.tsv, index = id). Flag 32: it is won
 * by battle against its lord; otherwise it is traded for a land deed.
 */
public class Camera {
    public int id;
    public String name;
    public int area;
    /** Index into game.groups. */
    public int ownerIndex;
    /** Index into game.characters: the character shown guarding the land. */
    public int guardianIndex;
    /** The owner group's march cost (groups.tsv marchCost), shown as 攻略费用 in land info (20). */
    public int attackCost;
    private int flags;

    /** Columns: id, name, area, owner, guardian, attackCost, flags. */
    public Camera(String[] row) {
        id = Building.num(row, 0);
        name = Building.text(row, 1);
        area = Building.num(row, 2);
        ownerIndex = Building.num(row, 3);
        guardianIndex = Building.num(row, 4);
        attackCost = Building.num(row, 5);
        flags = Building.num(row, 6);
    }

    /** Its lord can be attacked (status 1), as forces information offers, and no party is marching. */
    public boolean attackable() {
        Game game = Game.getInstance();
        // Both have to hold: the owner's status is exactly 1 and marchTarget is -1. Any march
        // under way therefore blocks every parcel.
        return game.groups[ownerIndex].status == 1 && game.marchTarget == -1;
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }
}
