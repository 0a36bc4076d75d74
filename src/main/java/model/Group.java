/*
 * Parses one groups row and works out strength and costs from its arrays, which are indexed by
 * troop type. counts, points and types come straight from the row, so a troop number past a row's
 * values throws. battleCost reads Game's characters and adds each one's feeFor, which itself uses
 * baseCost.
 */
package model;

import screen.Game;

/**
 * A force: the player's shogunate army (id 0) or another domain (one row of data/groups.tsv,
 * index = id). type: 1 domain, 2 bandits, 3 training ground, 4 revolt, 5 final battle. status:
 * 0 unknown, 1 can be attacked, 2 conquered. Troop types (NAMES) index levels and points.
 */
public class Group {
    public static final String[] NAMES = {"足轻", "弓兵", "骑兵", "忍者"};
    public static final String[] ROLE_NAMES = {"前卫", "中卫", "后卫", "大将"};

    public int id;
    public String name;
    public String shortName;
    public int type;
    public int status;
    public int emblem;
    public int sceneIndex;
    public int costume;
    public int partyMode;
    public int size;
    /** Troop type of each strengthening row. */
    public int[] types;
    /** Level per troop type. */
    public int[] counts;
    /** Strength per troop type. */
    public int[] points;
    /** Four formation slots: a troop type (Building.PRESETS) or -1 for a member. */
    public int[] slots;
    /** [j][0]: index into game.characters, or -1. */
    public int[][] members;
    /** {entry id or -1, money}. */
    public int[][] rewards;
    private int maxLevel;
    private int levelCost;
    private int marchCost;

    /**
     * Columns: id, name, shortName, type, status, emblem, sceneIndex, costume, partyMode, size,
     * maxLevel, levelCost, marchCost, types, levels, points, slots, members, rewards.
     */
    public Group(String[] row) {
        id = Building.num(row, 0);
        name = Building.text(row, 1);
        shortName = Building.text(row, 2);
        type = Building.num(row, 3);
        status = Building.num(row, 4);
        emblem = Building.num(row, 5);
        sceneIndex = Building.num(row, 6);
        costume = Building.num(row, 7);
        partyMode = Building.num(row, 8);
        size = Building.num(row, 9);
        maxLevel = Building.num(row, 10);
        levelCost = Building.num(row, 11);
        marchCost = Building.num(row, 12);
        types = Building.ints(row, 13);
        counts = Building.ints(row, 14);
        points = Building.ints(row, 15);
        slots = Building.ints(row, 16);
        members = Building.table(row, 17);
        rewards = Building.table(row, 18);
    }

    public int level(int troop) {
        // counts holds the row's levels column.
        return counts[troop];
    }

    public int maxLevel() {
        return maxLevel;
    }

    public int upgradeCost(int troop) {
        // The cost rises linearly with the level; e.g. levelCost 100 at level 2 costs 300 for the
        // next level.
        return levelCost * (level(troop) + 1);
    }

    public int power(int troop) {
        return points[troop];
    }

    /** The power of all its troop types. */
    public int totalPower() {
        int sum = 0;
        // Sums every value in the points column, e.g. {40, 25, 0, 10} gives 75.
        for (int troop = 0; troop < points.length; troop++) {
            sum += power(troop);
        }
        return sum;
    }

    public boolean isActive() {
        return status == 1;
    }

    // Cost of marching against this group, before the members' fees.
    public int baseCost() {
        return marchCost;
    }

    // Cost of a battle with the given characters (indexes into game.characters).
    public int battleCost(int[] ids) {
        Building[] all = Game.getInstance().characters;
        // The march cost once plus each listed character's fee; e.g. marchCost 300 and two level-2
        // characters give 300 + 2 * (100 + 30) = 560. An empty array costs only the base, and a
        // repeated id is charged twice.
        int cost = baseCost();
        for (int i : ids)
            cost += all[i].feeFor(this);
        return cost;
    }
}
