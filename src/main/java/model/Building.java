/*
 * Builds a character from one tab-separated row and works out its derived numbers: stats with
 * equipment, costs, fees and level checks. Several methods read Game.getInstance() for the
 * entries, icons, characters and animators, so they work only after Game has loaded its tables.
 * The static column helpers text, num, ints and table are shared by the other model constructors,
 * which all read '-' or a missing column as empty. A row whose preset column is 0 or more also
 * registers the object as the one template in PRESETS.
 */
package model;

import screen.Game;

/**
 * A character of the village: a villager, a recruitable worker, a soldier, an animal or a
 * traveller (one row of data/buildings.tsv, index = id). Stat ids: 0 HP, 1 strength, 2 shooting,
 * 3 labour, 4 attack, 5 defence. Equipment holds four Entry ids (-1 = empty slot).
 */
public class Building {
    public static final String[] STAT_NAMES = {"体力", "腕力", "射击", "劳动", "攻击", "防御"};
    public static final String[] STAT_SHORT = {"体", "腕", "射", "劳", "攻", "防"};

    public static final String[] HEADER_NAMES = {"体力 ", "腕力", "射击", "劳动", "攻", "防"};
    public static final String[] SLOT_NAMES = {"武", "头", "体", "特"};
    public static final String[] EQUIP_TYPE_NAMES = {"武器", "头部装备", "身体装备", "特殊装备"};
    public static final int[] BASIC_STATS = {0, 4, 5};
    public static final int[] ABILITY_STATS = {1, 2, 3};
    public static final int[] STAT_MAX = {300, 100, 100, 100, 200, 200};
    public static final int[] TRAINED_STATS = {0, 1, 2, 3};
    public static final String[] POSITION_NAMES = {"前", "中", "后"};
    public static final int[] PRIMARY_STATS = {0, 3};
    public static final int[] SECONDARY_STATS = {1, 2};
    /** Template soldier per troop type (Group.types / Group.slots); filled by rows with a preset. */
    public static final Building[][] PRESETS = new Building[4][];

    private static final int MAX_LEVEL = 30;

    public int id;
    public String name;
    public String label;
    public String title;
    /** 0 villager, 1 recruitable worker, 2 soldier, 3 animal, traveller or template. */
    public int category;
    /** 0 at home, 2 ready for the battle group, 3 away. */
    public int state;
    public int level;
    /** 0 male, 1 female, 2 other. */
    public int kind;
    public int position;
    public int imageId;
    public int variant;
    public int specialId;
    public int portrait;
    public int animatorId;
    public int skillId;
    public int visitInterval;
    public int[] motions;
    public int[] baseStats;
    public int[] stats;
    public int[] equipment;
    public boolean member;
    public boolean notice;
    public boolean pinned;
    public boolean selected;
    private int flags;
    private int force;
    private int baseFee;
    private int learnSkill;
    private int learnLevel;

    /**
     * Columns: id, name, category, state, level, kind, flags, force, position, fee, skill,
     * learnSkill, learnLevel, specialId, visitInterval, member, preset, stats, motions, equipment.
     */
    public Building(String[] row) {
        id = num(row, 0);
        name = text(row, 1);
        label = name;
        title = name;
        category = num(row, 2);
        state = num(row, 3);
        level = num(row, 4);
        kind = num(row, 5);
        flags = num(row, 6);
        force = num(row, 7);
        position = num(row, 8);
        baseFee = num(row, 9);
        skillId = num(row, 10);
        learnSkill = num(row, 11);
        learnLevel = num(row, 12);
        specialId = num(row, 13);
        visitInterval = num(row, 14);
        member = num(row, 15) == 1;
        int preset = num(row, 16);
        baseStats = ints(row, 17);
        // stats starts as a separate copy, so training that changes stats leaves baseStats as
        // loaded.
        stats = baseStats.clone();
        motions = ints(row, 18);
        equipment = ints(row, 19);
        imageId = id;
        variant = id;
        animatorId = id;
        // Only -1 means "use the own id"; an empty specialId column reads as 0 through num, which
        // gives portrait 0.
        portrait = specialId != -1 ? specialId : id;
        // Each preset index holds a single template, and a later row with the same preset replaces
        // it; the index has to be below 4, the size of PRESETS.
        if (preset >= 0)
            PRESETS[preset] = new Building[] {this};
    }

    // Stat with the bonuses of everything equipped.
    public int getStat(int stat) {
        // Adds the bonus of every equipped entry for this stat and skips -1 slots; e.g. stats[4]
        // 20 with a weapon giving +15 returns 35.
        int value = stats[stat];
        Entry[] entries = Game.getInstance().entries;
        for (int e : equipment)
            if (e != -1)
                value += entries[e].stats[stat];
        return value;
    }

    // Stat raised by training, without equipment.
    public int getTrainedStat(int stat) {
        return stats[stat];
    }

    public int getBonus() {
        // Defence counts double and HP half, both with equipment and integer division; e.g.
        // defence 10 and HP 25 give 20 + 12 = 32.
        return getStat(5) * 2 + getStat(0) / 2;
    }

    public Icon getSkill() {
        // skillId indexes Game's icons table, and -1 means no skill.
        return skillId == -1 ? null : Game.getInstance().icons[skillId];
    }

    // Skill learned on reaching the level, or -1.
    public int skillForLevel(int lv) {
        // Only the exact learnLevel yields the skill, so a level that is skipped over learns
        // nothing.
        return lv == learnLevel ? learnSkill : -1;
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public void setState(int s) {
        state = s;
    }

    // A member has joined the village: from the start, or by getting a house or work place.
    public boolean isMember() {
        // Also true while an animator for this id is at work on the map, as found by
        // Game.findAnimator.
        return member || Game.getInstance().findAnimator(id) != null;
    }

    public boolean isVillager() {
        // Only categories 0 and 1 count, so a soldier or animal is never a villager even as a
        // member.
        return isMember() && category <= 1;
    }

    public boolean isMaxLevel() {
        return level >= MAX_LEVEL;
    }

    public int trainingCost() {
        // Integer arithmetic: level 3 gives 300 + 450 / 10 = 345, and level 0 costs nothing.
        return 100 * level + 50 * level * level / 10;
    }

    // Recruitment (negotiation) fee.
    public int fee() {
        // Level 0 is charged as level 1; e.g. a fee of 200 gives 200 at level 0 or 1 and 600 at
        // level 3.
        return baseFee * Math.max(level, 1);
    }

    // Monthly cost of the villager.
    public int getCost() {
        // A tenth of fee(), rounded down.
        return fee() / 10;
    }

    // Fee for joining a battle against the group.
    public int feeFor(Group group) {
        // Fifty per level plus a tenth of the group's march cost; e.g. level 4 against marchCost
        // 300 gives 200 + 30 = 230.
        return level * 50 + (group == null ? 0 : group.baseCost() / 10);
    }

    public int troopType() {
        return force;
    }

    public int getTransferCost(Group group) {
        // The group's level in this character's troop type (force) adds 50 each; e.g. level 5 with
        // group level 2 gives 150 + 100 = 250.
        return level * 30 + (group == null ? 0 : group.level(force) * 50);
    }

    // Keeps the formation position inside the three columns.
    public void clampPosition() {
        // Clamps to 0..2, the indexes of POSITION_NAMES.
        position = Math.max(0, Math.min(position, POSITION_NAMES.length - 1));
    }

    // Puts an owned entry into a slot (-1 empties it); the old item goes back to the store.
    public void equip(int slot, int entryId) {
        Entry[] entries = Game.getInstance().entries;
        // Rows past the equipment slots (the panel's skill row) hold no item.
        if (slot >= equipment.length || equipment[slot] == entryId)
            return;
        // The owned counts follow the item: the entry taken off gets one back and the entry put on
        // loses one, so equipping the same id again changes nothing.
        if (equipment[slot] != -1)
            entries[equipment[slot]].owned++;
        if (entryId != -1)
            entries[entryId].owned--;
        equipment[slot] = entryId;
    }

    // The animal ridden through an equipped mount item (kind 4, params {1, animal id}), or null.
    public Building partner() {
        Game game = Game.getInstance();
        for (int e : equipment) {
            if (e == -1)
                continue;
            Entry entry = game.entries[e];
            // Slots are searched in order and the first mount wins; params[1] indexes Game's
            // characters.
            if (entry.kind == 4 && entry.params[0] == 1)
                return game.characters[entry.params[1]];
        }
        return null;
    }

    // Column helpers shared by the model tables; "-" or a missing column is empty.
    static String text(String[] row, int i) {
        // The value is trimmed before the '-' test, so " - " is empty too.
        String s = i < row.length ? row[i].trim() : "";
        return s.equals("-") ? "" : s;
    }

    static int num(String[] row, int i) {
        String s = text(row, i);
        // An empty column gives 0, not -1; any other text has to be a decimal int, or parseInt
        // throws NumberFormatException.
        return s.isEmpty() ? 0 : Integer.parseInt(s);
    }

    static int[] ints(String[] row, int i) {
        return parse(text(row, i));
    }

    // "a,b;c,d" -> {{a,b},{c,d}}
    static int[][] table(String[] row, int i) {
        String s = text(row, i);
        if (s.isEmpty())
            return new int[0][];
        // Rows split on ';' and values on ','; an empty part gives an empty array, e.g. "1,2;;3"
        // gives {{1,2},{},{3}}.
        String[] parts = s.split(";");
        int[][] out = new int[parts.length][];
        for (int k = 0; k < parts.length; k++)
            out[k] = parse(parts[k]);
        return out;
    }

    private static int[] parse(String s) {
        s = s.trim();
        // The '-' test is repeated here because the parts from table() do not pass through text().
        if (s.isEmpty() || s.equals("-"))
            return new int[0];
        // split drops trailing empty parts, so "1,2," gives {1,2}; an inner empty part such as
        // "1,,2" makes parseInt throw.
        String[] parts = s.split(",");
        int[] out = new int[parts.length];
        for (int k = 0; k < parts.length; k++)
            out[k] = Integer.parseInt(parts[k].trim());
        return out;
    }
}
