/*
 * Turns one entries row into an item with its counters, stat bonuses, materials and selling shops,
 * and keeps the new mark used by the lists. stats and params are always arrays of 6 and 2, padded
 * with zeros or cut from the row, so code can index them without a length check; materials and
 * shops keep the row's length. Game and Building change owned, state and isNew as items are
 * researched, won and equipped.
 */
package model;

/**
 * An item of the village (one row of data/entries.tsv, index = id): material, goods, equipment,
 * shop item or research. state: 0 locked, 1 researchable, 2 being researched, 3 available.
 * category: equipment slot + 1 (1 weapon, 2 head, 3 body, 4 special), 0 = not equipment.
 * kind: shop group (0 item, 1 weapon, 2 armour, 3 charm, 4 animal gear). type 7 = goods made
 * from materials. Flag 8: sold in the shop. stats are bonuses by stat id (see Building).
 */
public class Entry {
    public static final String[] SUB_TYPE_NAMES = {"刀", "手里剑", "枪", "弓", "铳"};
    public static final int[] STAT_ORDER = {4, 1, 2, 3, 0, 5};
    public static final int[] ARMOR_STAT_ORDER = {5, 0, 1, 2, 3, 4};
    public static final String[] CATEGORY_NAMES = {"道具", "武器", "防具", "护符", "动物"};

    public int id;
    public String name;
    public int kind;
    public int type;
    public int category;
    public int subType;
    public int state;
    public int price;
    public int researchCost;
    /** Research points needed. */
    public int target;
    /** Research slot, -1 if this is not a research. */
    public int slot;
    public int stock;
    public boolean unlimited;
    public int owned;
    public int bought;
    public int power;
    public int icon;
    public int hireEvent;
    public int startEvent;
    public int[] stats;
    /** kind 4: {1, id of the animal ridden}; a building won as a reward: {2, card id}. */
    public int[] params;
    /** {entry id, count} per material. */
    public int[][] materials;
    /** Cards of the shops that sell these goods. */
    public int[] shops;
    public boolean isNew;
    public String description;
    private int flags;
    private int equipMask;

    /**
     * Columns: id, name, kind, type, category, subType, state, flags, equipMask, price,
     * researchCost, target, slot, stock (-1 unlimited), owned, power, icon, hireEvent, startEvent,
     * stats, params, materials, shops, description.
     */
    public Entry(String[] row) {
        id = Building.num(row, 0);
        name = Building.text(row, 1);
        kind = Building.num(row, 2);
        type = Building.num(row, 3);
        category = Building.num(row, 4);
        subType = Building.num(row, 5);
        state = Building.num(row, 6);
        flags = Building.num(row, 7);
        equipMask = Building.num(row, 8);
        price = Building.num(row, 9);
        researchCost = Building.num(row, 10);
        target = Building.num(row, 11);
        slot = Building.num(row, 12);
        stock = Building.num(row, 13);
        // A negative stock in the row means unlimited, and stock is then stored as 0, so unlimited
        // has to be checked before stock is read.
        unlimited = stock < 0;
        if (unlimited)
            stock = 0;
        owned = Building.num(row, 14);
        power = Building.num(row, 15);
        icon = Building.num(row, 16);
        hireEvent = Building.num(row, 17);
        startEvent = Building.num(row, 18);
        // One value per stat id, so getStat can index any stat: extra values are dropped and
        // missing ones stay 0, e.g. "3,0,5" gives {3,0,5,0,0,0}.
        stats = new int[6];
        int[] s = Building.ints(row, 19);
        System.arraycopy(s, 0, stats, 0, Math.min(s.length, stats.length));
        // Always two slots; a one-value column such as "2" gives {2,0}.
        params = new int[2];
        int[] p = Building.ints(row, 20);
        System.arraycopy(p, 0, params, 0, Math.min(p.length, params.length));
        materials = Building.table(row, 21);
        shops = Building.ints(row, 22);
        description = Building.text(row, 23);
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public boolean isEquipment() {
        // category is the slot plus one, so any positive category is equipment, and equipType maps
        // 1..4 to 0..3 and gives -1 for 0.
        return category > 0;
    }

    // Equipment slot 0..3, or -1.
    public int equipType() {
        return category - 1;
    }

    // 4: men may wear it, 8: women may wear it.
    public boolean canEquip(int who) {
        // who is a bit mask, so 4 | 8 accepts an entry that either men or women may wear.
        return (equipMask & who) != 0;
    }

    // An entry that becomes available (3) is marked new.
    public void setState(int s) {
        // isNew is raised only on the change to 3; setting 3 again leaves the mark as it is.
        if (s == 3 && state != 3)
            isNew = true;
        state = s;
    }

    // After a purchase: the item is no longer new.
    public void clearNew() {
        isNew = false;
    }
}
