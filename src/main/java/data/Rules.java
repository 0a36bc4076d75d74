/*
 * Holds the running state of one placed building: shelf stock, takings, visitor history and the
 * effect of its neighbours. VillageMap runs each week through work(), and for shops through
 * sell(); each month closes with endMonth(). Producers and workshops draw materials from the
 * shared game.entries stock through make(). That only happens while the sales permit of each
 * material is set. save() and load() must keep the same field order.
 */
package data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;
import model.Card;
import model.Entry;
import screen.Game;

/**
 * The running state of one placed building: its card and cell, the name the player gave it, the
 * goods it sells, who lives in it, its stock, what it made this month, its visitors and its profit.
 * VillageMap places and removes buildings and runs their week (work, restock, sales).
 */
public class Rules {
    /** getSpec().mode: the building waits for something it needs, or it works. */
    public static final int WAITING = 1, WORKING = 2;
    /** Goods a shop, or products a producer, can hold. */
    public static final int CAPACITY = 10;
    /** Materials are the first three entries (game.entries[0..2]). */
    public static final int MATERIALS = 3;
    /** current.values[PERMITS + m]: 1 when material m may be sold for goods (mode 36). */
    private static final int PERMITS = 35;
    /** A rice field's (card 112) output grows with the 农业 tech (id 2). */
    private static final int FIELD = 112, FARMING = 2;

    public final Card card;
    public final Slot position;
    public String label;
    /** The player renamed the building. */
    public boolean changed;
    /** The goods a shop sells (index into game.entries), -1 for none. */
    public int goodsId = -1;
    /** The villager who lives here (houses, card type 1). */
    public Animator resident;
    /** Last month's takings minus the upkeep. */
    public int profit;
    /** Materials made this month, by material; null for a building that makes none. */
    public int[] yields;

    /**
     * Every building starts in WAITING mode, so work() does nothing until the mode is set to
     * WORKING.
     */
    private final Spec spec = new Spec();
    /**
     * Goods on a shop's shelf; only card type 3 reads it through getStock().
     */
    private int stock;
    private int income;
    private final int[] visitors = new int[13]; // [0..11] the last twelve months, [12] this month
    /**
     * Holds int[]{x, y, effect} entries; setNeighbours replaces it and recomputes effect.
     */
    private Vector neighbours = new Vector();
    /**
     * Cached sum of the neighbours' effects, added to the weekly count in work().
     */
    private int effect;

    /** The working state of a building: mode is WAITING or WORKING. */
    public static class Spec {
        public int mode = WAITING;
    }

    public Rules(Card card, int x, int y) {
        this.card = card;
        this.position = new Slot(x, y);
        this.label = card.name;
        // Only producers (types 5 and 6) count material yields; other buildings keep null.
        if (card.type == 5 || card.type == 6) {
            yields = new int[MATERIALS];
        }
    }

    public Spec getSpec() {
        return spec;
    }

    /** What the building makes: a producer's product (types 5, 6) or a shop's goods (type 3); -1 for none. */
    public int getOutputId() {
        if (card.type == 3) {
            return goodsId;
        }
        // A producer's product is the first entry id of its card; a card with no entry ids makes
        // nothing.
        if ((card.type == 5 || card.type == 6) && card.entryIds != null && card.entryIds.length > 0) {
            return card.entryIds[0];
        }
        return -1;
    }

    /** A shop's goods on the shelf; for a producer, the village's stock of its product. */
    public int getStock() {
        if (card.type == 3) {
            return stock;
        }
        int out = getOutputId();
        // A producer has no shelf of its own; it reports the shared stock of its product.
        return out < 0 ? 0 : Game.getInstance().entries[out].stock;
    }

    public int getCapacity() {
        return card.type == 3 || card.type == 5 || card.type == 6 ? CAPACITY : 0;
    }

    /** 1: the effect the neighbours have on this building (the sum of getNeighbours' values); 0: how many neighbours count. */
    public int getValue(int i) {
        return i == 1 ? effect : neighbours.size();
    }

    /** The neighbours that affect this building: int[]{x, y, effect}. */
    public Vector getNeighbours() {
        return neighbours;
    }

    public void setNeighbours(Vector neighbours) {
        this.neighbours = neighbours;
        // Recomputed on every set; for example, neighbours with effects 2 and -1 give effect 1.
        effect = 0;
        for (int i = 0; i < neighbours.size(); i++) {
            effect += ((int[]) neighbours.elementAt(i))[2];
        }
    }

    /** Visitors over the last twelve months and this one. */
    public int getYearlyVisitors() {
        int sum = 0;
        for (int v : visitors) {
            sum += v;
        }
        return sum;
    }

    /**
     * One week of work. A working producer makes its product, 1 + its 生产 a week (a rice field
     * also + the 农业 level); a workshop makes the goods of the shops near it (VillageMap names
     * them) the same way; a working shop stocks its goods from the village's stock until its shelf
     * is full.
     */
    public void work(Entry[] entries, Vector shops) {
        if (spec.mode != WORKING) {
            return;
        }
        int out = getOutputId();
        if (out < 0) {
            return;
        }
        // For example, effect 2 on a rice field with 农业 level 1 gives 1 + 2 + 1 = 4 a week.
        int count = 1 + effect + (card.id == FIELD ? Game.getInstance().techLevels[FARMING] : 0);
        // When shops are given, this building's own product is not made; each shop's goods get the
        // same count instead.
        if (shops != null) {
            for (int i = 0; i < shops.size(); i++) {
                make(entries, ((Rules) shops.elementAt(i)).goodsId, count);
            }
        } else if (card.type == 5 || card.type == 6) {
            int made = make(entries, out, count);
            // Only material products have a slot in yields.
            if (out < MATERIALS) {
                yields[out] += made;
            }
        } else if (card.type == 3) {
            Entry goods = entries[out];
            // Moves one unit at a time until the shelf holds 10 or the village runs out; for
            // example, shelf 7 and village stock 2 end as 9 and 0.
            while (stock < CAPACITY && goods.stock > 0) {
                goods.stock--;
                stock++;
            }
        }
    }

    /** Makes up to count of entries[id] from its materials, those whose sales permit is 进行; returns how many. */
    public int make(Entry[] entries, int id, int count) {
        int made = 0;
        // All materials are checked before each unit, so only whole units are made, and a unit's
        // materials are taken only when the whole unit can be made.
        while (made < count && hasMaterials(entries, entries[id])) {
            for (int[] m : entries[id].materials) {
                entries[m[0]].stock -= m[1];
            }
            entries[id].stock++;
            made++;
        }
        return made;
    }

    public static boolean hasMaterials(Entry[] entries, Entry goods) {
        // Goods without materials can always be made, so only count limits them.
        if (goods.materials == null) {
            return true;
        }
        for (int[] m : goods.materials) {
            // Each material needs at least the required amount in stock and a permit value of
            // exactly 1.
            if (entries[m[0]].stock < m[1] || Game.getInstance().current.values[PERMITS + m[0]] != 1) {
                return false;
            }
        }
        return true;
    }

    /** A visitor buys one of the shop's goods; returns the price paid, 0 when nothing is for sale. */
    public int sell(Entry[] entries) {
        // Only a shop with goods chosen and at least one on the shelf can sell.
        if (card.type != 3 || goodsId < 0 || stock == 0) {
            return 0;
        }
        stock--;
        int price = entries[goodsId].price;
        // Takings and this month's visitor count both grow by one sale.
        income += price;
        visitors[12]++;
        return price;
    }

    /** The month is over: its takings minus the upkeep become the profit, a new month of visitors and making begins. */
    public void endMonth() {
        // Profit can be negative when the takings are below the upkeep.
        profit = income - card.upkeep;
        income = 0;
        // Shifts the twelve older months down by one, dropping the oldest; arraycopy handles the
        // overlapping ranges.
        System.arraycopy(visitors, 1, visitors, 0, 12);
        visitors[12] = 0;
        if (yields != null) {
            Arrays.fill(yields, 0);
        }
    }

    /** Writes what a save keeps (VillageMap writes the card and position). */
    public void save(DataOutputStream out) throws IOException {
        // Written in the exact order load() reads. Spec mode, yields, neighbours and the resident
        // are not part of this record.
        out.writeUTF(label);
        out.writeBoolean(changed);
        out.writeInt(goodsId);
        out.writeInt(stock);
        out.writeInt(income);
        out.writeInt(profit);
        for (int v : visitors) {
            out.writeInt(v);
        }
    }

    public void load(DataInputStream in) throws IOException {
        label = in.readUTF();
        changed = in.readBoolean();
        goodsId = in.readInt();
        stock = in.readInt();
        income = in.readInt();
        profit = in.readInt();
        for (int i = 0; i < visitors.length; i++) {
            visitors[i] = in.readInt();
        }
    }
}
