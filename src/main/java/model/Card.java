/*
 * Turns one cards row into a building type and answers its footprint by direction, its effects on
 * the surroundings and its flags. Game stores cards at their id, so the table can have null gaps.
 * baseCost starts as a copy of price.
 */
package model;

/**
 * A building type that can be placed on the village map (one row of data/cards.tsv; Game keeps it at index id).
 * type: 0 decoration, 1 house, 3 goods shop, 5/6 producer, 7-9 large buildings. category: build
 * menu tab (0 environment, 1 labour, 2 shop). Flags: 64 special help, 128 limited count (stock),
 * 2048 in the build menu, 32768 needs workers nearby, 1048576 in the building list.
 */
public class Card {
    public static final String[] EFFECT_NAMES = {"景观", "集客", "治安", "生产"};

    public int id;
    public String name;
    public int type;
    public int category;
    /** 0 locked, 1 buildable. */
    public int state;
    public int grade;
    public int price;
    public int baseCost;
    public int upkeep;
    /** Last month's profit; -1 for buildings that earn nothing. */
    public int profit;
    /** Buildings of a limited (flag 128) type still available. */
    public int stock;
    public int sortOrder;
    public int baseId;
    public int direction;
    public int sheetIndex;
    public int offsetY;
    public String description;
    /** Goods a shop can sell (indexes into game.entries). */
    public int[] entryIds;
    public boolean isNew;
    private int flags;
    private int width;
    private int depth;
    private int[] effects;

    /**
     * Columns: id, name, type, category, state, grade, flags, price, upkeep, stock, sortOrder,
     * baseId, direction, sheetIndex, width, depth, offsetY, effects, entryIds, description.
     */
    public Card(String[] row) {
        id = Building.num(row, 0);
        name = Building.text(row, 1);
        type = Building.num(row, 2);
        category = Building.num(row, 3);
        state = Building.num(row, 4);
        grade = Building.num(row, 5);
        flags = Building.num(row, 6);
        price = Building.num(row, 7);
        baseCost = price;
        upkeep = Building.num(row, 8);
        stock = Building.num(row, 9);
        sortOrder = Building.num(row, 10);
        baseId = Building.num(row, 11);
        direction = Building.num(row, 12);
        sheetIndex = Building.num(row, 13);
        width = Building.num(row, 14);
        depth = Building.num(row, 15);
        offsetY = Building.num(row, 16);
        effects = Building.ints(row, 17);
        entryIds = Building.ints(row, 18);
        description = Building.text(row, 19);
        // Only shops and producers (types 3, 5 and 6) start with a profit of 0; every other type
        // gets -1.
        profit = (type == 3 || type == 5 || type == 6) ? 0 : -1;
    }

    // Footprint in cells; odd directions turn the building a quarter.
    public int getWidth(int dir) {
        // Bit 0 of dir picks the side; e.g. a card 2 wide and 3 deep gives width 2 for directions
        // 0 and 2 and width 3 for 1 and 3, and getHeight returns the other side.
        return (dir & 1) == 0 ? width : depth;
    }

    public int getHeight(int dir) {
        return (dir & 1) == 0 ? depth : width;
    }

    // The i-th effect on the surroundings (index into EFFECT_NAMES), or -1.
    public int getEffectType(int i) {
        // Indexes past the effects column return -1 instead of throwing, and an empty column gives
        // -1 for every i.
        return i < effects.length ? effects[i] : -1;
    }

    public boolean hasFlag(int flag) {
        // True when any bit of flag is set, so a mask of several bits matches on one of them.
        return (flags & flag) != 0;
    }
}
