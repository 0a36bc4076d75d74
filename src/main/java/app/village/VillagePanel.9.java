package app.village;

import data.Animator;
import data.Overlay;
import data.Rules;
import data.Slot;

import model.Building;
import model.Card;
import model.Entry;
import model.Group;
import model.Icon;

import screen.Game;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;

import kairo.android.ui.Colors;
import kairo.android.ui.Image;
import kairo.android.ui.TextBox;
import kairo.android.util.BitUtil;
import kairo.android.util.LocaleUtil;
import kairo.android.util.StringUtil;

public final class VillagePanel extends BasePanel {

    // === FIELDS ===
    private static final int[]    VALUE_TABLE   = {};
    private static final int[]    FIELD_INDEXES = {6, 11};

    public int               selectedIndex;
    public Vector            entries;
    public Vector[]          groupedItems;
    public int               subMode;
    public int               food;
    private int              lastPage;
    private int              groupIndex;
    private int[][][]        items;
    private boolean          canSelect;
    private TextBox          panel;
    private int[][]          filterTable;
    private int[]            costs;
    private int              cachedIndex;
    private Image[]          widgets;
    private String[]         texts;
    private long[]           maxValues;
    private long[]           amounts;
    public int               count2;
    public int               depth;
    public int               kind;
    public float             ratio;
    public int               cursor2;
    public Animator          sprite;
    public Overlay           overlay;
    public Rules             rule;
    public Building          unit;
    public Card              building;
    public Group             group;
    public Icon              type;
    public int[]             ids;
    public int[]             counts;
    public int[][]           columnIds;
    public int[]             choices;
    public int               selection = -1;
    public int               price = 0;
    public int               discount = 0;
    public int               mode;
    private int              selectedRow;
    private int              offsetX;
    private int              offsetY;

    // ====================================================================
    // refresh() — rebuilds the panel contents for the current mode
    // ====================================================================
    @Override
    public final boolean refresh() throws IOException {
        super.refresh();

        cachedIndex = -1;
        lastPage    = 0;
        ratio       = 0f;

        if (overlay != null && rule == null) {
            rule = overlay.getRules();
        }
        if (overlay != null && building == null) {
            building = overlay.getCard();
        }

        new Vector();

        if (mode == 2) {
            int[] ints = game.record.counters;
            filterTable = null;
            addPoint(11, 1);
            addPoint(12, 1);
            if (game.isUnlocked(64) && game.isUnlocked(1)) {
                addPoint(19, 1);
            }
            if (game.isUnlocked(1)) {
                addPoint(18, 1);
            }
            if (game.isUnlocked(16)) {
                addPoint(25, 1);
            }
            addPoint(10, 1);
            addPoint(0, 1);

        } else if (mode == 3) {
            addPoint(20, 1);
            addPoint(23, 1);
            addPoint(21, 1);
            addPoint(24, 1);
            addPoint(35, (game.availableIds().length > 0) ? 1 : 0);

        } else if (mode == 5) {
            addPoint(15, 1);
            addPoint(14, 1);
            addPoint(13, 1);
            // counts idle buildings of category 1 that have no animator yet
            int idle = 0;
            for (int i = 0; i < game.buildings.length; i++) {
                Building bld = game.buildings[i];
                if (bld.category == 1 && bld.status == 0 &&
                        game.findAnimator(bld.id) == null) {
                    idle++;
                }
            }
            addPoint(17, (idle > 0) ? 1 : 0);

        } else if (mode == 4) {
            addPoint(1, 1);
            addPoint(2, 1);
            addPoint(3, 1);
            addPoint(4, 1);
            addPoint(9, 1);

        } else if (mode == 6) {
            addPoint(2, 1);
            addPoint(3, 1);
            addPoint(22, (game.scene.type != 3) ? 1 : 0);

        } else if (mode == 9) {
            panel = new TextBox();
            if (LocaleUtil.isCompact()) {
                panel.setSize(146f, 124f);
                panel.setLines(6);
            } else {
                panel.setSize(186f, 124f);
                panel.setLines(8);
                panel.setPadding(10);
            }
            TextBox.resetStyle();
            panel.setColor(Colors.rgb(30, 30, 30));
            panel.setText(game.messages[cursor2]);
            panel.layout();

        } else if (mode == 10) {
            setContent("", "");

        } else if (mode == 13) {
            long[] array = new long[11];
            texts     = new String[11];
            maxValues = new long[11];
            amounts   = new long[11];
            array[0] = game.record.totals[0];
            for (int i = 0; i < game.buildings.length; i++) {
                Building bld = game.buildings[i];
                if (bld != null && bld.status == 0 && bld.isActive()) {
                    array[6]++;
                    array[3] = bld.level;
                }
            }
            for (int i = 0; i < game.entries.length; i++) {
                Entry entry = game.entries[i];
                if (entry.slot != -1 && entry.state == 3) {
                    array[7]++;
                }
            }
            for (int i = 0; i < game.groups.length; i++) {
                Group g = game.groups[i];
                if (g != game.playerGroup && g.state == 2) {
                    array[2]++;
                }
            }
            for (int i = 0; i < 4; i++) {
                array[1] += game.playerGroup.getScore(i);
            }
            array[8] = game.record.counters[55];
            array[4] = game.record.counters[40];
            int avgScore = game.record.counters[56];
            if (avgScore != 0) {
                array[9] = Game.max((728 - avgScore) * 100000 / 728 + 20000, 20000);
            }

            for (int i = 0; i < array.length; i++) {
                maxValues[i] = array[i] * VALUE_TABLE[i] / 100L;
            }

            // Total 1 = sum of [0..FIELD_INDEXES[0]-2] except 5 and 10
            for (int j = 0; j < FIELD_INDEXES[0] - 1; j++) {
                if (j != 5 && j != 10) {
                    array[5] += maxValues[j];
                }
            }
            maxValues[5] = array[5];

            // Total 2 = sum of [0..FIELD_INDEXES[1]-2] except 5 and 10
            for (int j = 0; j < FIELD_INDEXES[1] - 1; j++) {
                if (j != 5 && j != 10) {
                    array[10] += maxValues[j];
                }
            }
            maxValues[10] = array[10];
            // format text with <0> placeholder for each stat row
            for (int i = 0; i < maxValues.length; i++) {
                if (i == 9) {
                    if (game.record.counters[56] == 0) {
                        texts[i] = StringUtil.replace(SUMMARY_TEXTS[i], "<0>",
                                LocaleUtil.getText(""));
                    } else {
                        texts[i] = StringUtil.replace(SUMMARY_TEXTS[i], "<0>",
                                LocaleUtil.getText(""));
                    }
                } else if (i == 0) {
                    texts[i] = StringUtil.replace(
                            LocaleUtil.getText(SUMMARY_TEXTS[i]),
                            "<0>", formatMoney(array[i]));
                } else {
                    texts[i] = StringUtil.replace(SUMMARY_TEXTS[i],
                            "<0>", Game.formatNumber(array[i]));
                }
            }

        } else if (mode == 7) {
            widgets = new Image[5];
            loadImageSet(0);

        } else if (mode == 16) {
            addPoint(6, 1);
            addPoint(7, 1);
            addPoint(8, 1);

        } else if (mode == 17) {
            Vector[] tiers = new Vector[3];
            for (int i = 0; i < tiers.length; i++) {
                tiers[i] = new Vector();
            }
            for (int i = 0; i < game.cards.length; i++) {
                if (game.cards[i] == null) continue;
                if (game.cards[i].state == 1) {
                    Card card = game.cards[i];
                    if (card.hasFlag(2048)) {
                        int n = Game.max(card.tier, 0);
                        tiers[n].addElement(new Integer(i));
                    }
                }
            }
            // bubble sort by sort order (field sortOrder on Card)
            for (int i = 0; i < tiers.length; i++) {
                Vector ranked = tiers[i];
                for (int j = 0; j < ranked.size() - 1; j++) {
                    for (int k = ranked.size() - 1; k > j; k--) {
                        int prev = ((Integer) ranked.elementAt(k-1)).intValue();
                        int cur  = ((Integer) ranked.elementAt(k)).intValue();
                        if (game.cards[prev].sortOrder > game.cards[cur].sortOrder) {
                            // swap
                            Object tmp = ranked.elementAt(k);
                            ranked.setElementAt(ranked.elementAt(k-1), k);
                            ranked.setElementAt(tmp, k-1);
                        }
                    }
                }
            }

            // Build item rows
            boolean addBlank = game.isUnlocked(256);
            items = new int[3][][];
            for (int i = 0; i < tiers.length; i++) {
                int offset = (i == 0) ? (addBlank ? 2 : 1) : 0;
                items[i] = new int[tiers[i].size() + offset][];
                for (int j = 0; j < tiers[i].size(); j++) {
                    int cardIndex = ((Integer) tiers[i].elementAt(j)).intValue();
                    items[i][j + offset] = new int[]{ game.cards[cardIndex].iconId, cardIndex };
                }
            }
            if (addBlank) {
                items[0][0] = items[0][2];
                items[0][1] = new int[]{-1};
                items[0][2] = items[0][3];
                items[0][3] = new int[]{-2};
            } else {
                items[0][0] = items[0][1];
                items[0][1] = new int[]{-1};
            }
            groupIndex = 0;
            if (!game.isTutorialDone(109)) game.showTutorial(109);

        } else if (mode == 18) {
            price    = building.baseCost * 100;
            discount = 0;
            choices  = new int[0];
            if (overlay != null) {
                building = overlay.getCard();
                price = overlay.getValue();
            } else {
                price = Game.max(building.baseCost, 0);
            }
            if (building.id == 108 && !game.isTutorialDone(136)) game.showTutorial(136);
            if (building.id == 110 && !game.isTutorialDone(137)) game.showTutorial(137);

            boolean isShop = false;
            if (overlay != null) {
                int cardType = building.type;
                isShop = (cardType == 5 || cardType == 3 || cardType == 6 || cardType == 1);
            }
            if (isShop) {
                entries = overlay.getRules().getOptions();
            }

            if (entries != null) {
                choices = new int[0];
            }

            canSelect = true;
            if (overlay != null) {
                Card card = overlay.getCard();
                if (card.type == 3) {
                    canSelect = false;
                    Slot[][] slots = game.map.getArea(overlay.x, overlay.y, 21);
                    for (int i = 0; i < game.map.byCard[110].size(); i++) {
                        Rules rules = (Rules) game.map.byCard[110].elementAt(i);
                        if (game.findIn(slots, rules.position.x, rules.position.y, 0) != null) {
                            canSelect = true;
                            break;
                        }
                    }
                } else if (card.hasFlag(32768)) {
                    canSelect = false;
                    Slot[][] slots = game.map.getArea(overlay.x, overlay.y, 10);
                    for (int i = 0; i < game.map.byKind[1].size(); i++) {
                        Rules rules = (Rules) game.map.byKind[1].elementAt(i);
                        if (rules.target != null &&
                                game.findIn(slots, rules.position.x, rules.position.y, 0) != null) {
                            canSelect = true;
                            break;
                        }
                    }
                }
            }

        } else if (mode == 19) {
            Vector list = new Vector();
            for (int i = 0; i < building.entryIds.length; i++) {
                Entry entry = game.entries[building.entryIds[i]];
                if (entry.state == 3) {
                    list.addElement(new Integer(entry.id));
                }
            }
            if (rule.itemId != -1) {
                list.insertElementAt(new Integer(-1), 0);
            }
            ids = Game.toIntArray(list);
            selectedRow = Game.max(Game.indexOf(ids, rule.itemId), 0);
            advance(ids.length, 6);

        } else if (mode == 21) {
            if (ids == null) {
                if (unit == null) unit = sprite.getBuilding();
                Vector list = new Vector();
                if (unit.status == 0) {
                    for (int i = 0; i < game.buildings.length; i++) {
                        Building bld = game.buildings[i];
                        if (bld.status == 3) continue;
                        if (bld == unit || bld.isActive()) {
                            list.addElement(new Integer(i));
                        }
                        if (bld == unit) {
                            cursor2 = list.size() - 1;
                        }
                    }
                }
                ids = Game.toIntArray(list);
            }
            if (ids.length > 0) {
                unit = game.buildings[ids[cursor2]];
                sprite = game.findAnimator(unit.id);
            }
            if (choices == null) {
                Vector list = new Vector();
                if (subMode == 13) {
                    list.addElement(new Integer(2));
                } else {
                    list.addElement(new Integer(0));
                }
                choices = Game.toIntArray(list);
            }
            if (food != -1) {
                int n = Game.indexOf(choices, food);
                if (n != -1) selectedIndex = n;
            }

        } else if (mode == 22 || mode == 43) {
            if (ids == null) {
                Vector list = new Vector();
                for (int i = 0; i < game.buildings.length; i++) {
                    Building bld = game.buildings[i];
                    if (bld.isActive() && bld.status != 3) {
                        list.addElement(new Integer(i));
                    }
                }
                ids = Game.toIntArray(list);
            }
            if (choices == null) {
                Vector list = new Vector();
                if (subMode == 13) {
                    list.addElement(new Integer(7));
                    list.addElement(new Integer(1));
                    list.addElement(new Integer(2));
                    list.addElement(new Integer(3));
                } else if (subMode == 14) {
                    list.addElement(new Integer(1));
                    list.addElement(new Integer(8));
                    list.addElement(new Integer(3));
                } else {
                    list.addElement(new Integer(1));
                    list.addElement(new Integer(2));
                    list.addElement(new Integer(3));
                }
                choices = Game.toIntArray(list);
                if (subMode == 15) {
                    cursor2 = 0;
                } else if (subMode == 14) {
                    cursor2 = 1;
                }
            }
            if (mode == 43) {
                advance(ids.length, 7);
            }

        } else if (mode == 31) {
            choices = new int[0];

        } else if (mode == 23 || mode == 25 || mode == 26 || mode == 24) {
            widgets     = new Image[5];
            costs       = new int[]{ 2 };
            loadImageSet(0);
            cachedIndex = 3;

        } else if (mode == 27) {
            if (ids == null) {
                Vector list = new Vector();
                for (int i = 0; i < game.groups.length; i++) {
                    Group gr = game.groups[i];
                    if (gr != null && gr.state != 0) {
                        if (gr.size == 0) continue;
                        if (gr.state != 2 || gr == game.playerGroup) {
                            list.addElement(new Integer(i));
                        }
                    }
                }
                ids = Game.toIntArray(list);
            }

        } else if (mode == 29) {
            Vector ranked = new Vector();
            for (int i = 0; i < game.entries.length; i++) {
                Entry e = game.entries[i];
                if (e.state != 3) continue;
                if (!e.hasFlag(8)) continue;
                if (e.stock > 0 || e.unlimited) {
                    ranked.addElement(new Integer(i));
                }
            }
            // bubble sort: entries flagged by isNew() move to the back
            for (int i = 0; i < ranked.size() - 1; i++) {
                for (int k = ranked.size()-1; k > i; k--) {
                    Entry prev = game.entries[((Integer) ranked.elementAt(k-1)).intValue()];
                    Entry cur  = game.entries[((Integer) ranked.elementAt(k)).intValue()];
                    int prevRank = (k-1) + (prev.isNew() ? 10000 : 0);
                    int curRank  = k + (cur.isNew() ? 10000 : 0);
                    if (prevRank > curRank) {
                        Game.swapElements(ranked, k, k-1);
                    }
                }
            }
            int[] sorted = Game.toIntArray(ranked);
            int[][] catTable = {};
            Vector categoryIds = new Vector();
            Vector categoryLists = new Vector();
            for (int i = 0; i < catTable.length; i++) {
                int filterBits = catTable[i][1];
                Vector members = new Vector();
                for (int k = 0; k < sorted.length; k++) {
                    Entry e = game.entries[sorted[k]];
                    if (BitUtil.test(filterBits, 1 << e.kind)) {
                        members.addElement(new Integer(e.id));
                    }
                }
                if (members.size() > 0) {
                    categoryIds.addElement(new Integer(catTable[i][0]));
                    categoryLists.addElement(members);
                }
            }
            groupedItems = new Vector[categoryLists.size()];
            for (int i = 0; i < categoryLists.size(); i++) {
                groupedItems[i] = (Vector) categoryLists.elementAt(i);
            }
            choices = Game.toIntArray(categoryIds);
            counts  = new int[game.entries.length];
            if (!game.isTutorialDone(114)) game.showHelp(114, null, null);

        } else if (mode == 28) {
            Vector ranked = new Vector();
            for (int i = 0; i < game.buildings.length; i++) {
                Building bld = game.buildings[i];
                if (bld.category == 1 && bld.status == 0 &&
                        game.findAnimator(bld.id) == null) {
                    ranked.addElement(new Integer(i));
                }
            }
            ids = Game.toIntArray(ranked);
            if (ids.length > 0) {
                unit = game.buildings[ids[cursor2]];
            }
            Vector list = new Vector();
            list.addElement(new Integer(1));
            choices = Game.toIntArray(list);
            counts  = new int[game.buildings.length];
            if (ids.length > 0) game.flags[145] = 1;

        } else if (mode == 30) {
            game.pendingTarget = null;
            entries = new Vector();
            for (int i = 0; i < game.buildings.length; i++) {
                if (game.buildings[i].category == 2 && game.buildings[i].status == 0) {
                    entries.addElement(new Integer(i));
                }
            }
            ids = Game.toIntArray(entries);
            int[] ranks = new int[ids.length];
            for (int i = 0; i < ids.length; i++) {
                Building bld = game.buildings[ids[i]];
                ranks[i] = bld.getStat(4) * 3 + bld.getBonus();
                if (bld.pinned) ranks[i] += 100000;
            }
            // sort by rank, highest first
            for (int i = 0; i < ids.length - 1; i++) {
                for (int k = ids.length - 1; k > i; k--) {
                    if (ranks[k-1] < ranks[k]) {
                        Game.swap(ids, k-1, k);
                        Game.swap(ranks, k-1, k);
                    }
                }
            }
            int capacity = game.getCapacity(group);
            int[] padded = new int[Game.min(capacity, ids.length)];
            System.arraycopy(ids, 0, padded, 0, padded.length);
            ids = padded;
            columnIds = new int[capacity][2];
            // lay out slots in rows of six
            for (int i = 0; i < columnIds.length; i++) {
                int perRow = Game.min(capacity, 6);
                int col = i % 6;
                int rows = (capacity + 5 - col) / 6;
                int row = i / 6;
                columnIds[i][0] = (perRow-1) * 28 / 2 - col * 28 + (rows-1) * 8 / 2 - row * 8;
                columnIds[i][1] = -(rows-1) * 16 / 2 + row * 16;
            }
            selectedRow = 2;

        } else if (mode == 32) {
            Vector list = new Vector();
            for (int i = 0; i < game.entries.length; i++) {
                Entry e = game.entries[i];
                if (e.state == 1 && e.slot != -1) {
                    list.addElement(new Integer(i));
                }
            }
            ids = Game.toIntArray(list);
            for (int i = 0; i < ids.length - 1; i++) {
                for (int k = ids.length-1; k > i; k--) {
                    if (ids[k-1] > ids[k]) {
                        int tmp = ids[k];
                        ids[k] = ids[k-1];
                        ids[k-1] = tmp;
                    }
                }
            }
            counts = new int[game.entries.length];

        } else if (mode == 33) {
            Vector list = new Vector();
            for (int i = 0; i < 4; i++) list.addElement(new Integer(i));
            ids = Game.toIntArray(list);
            if (!game.isTutorialDone(162)) game.showTutorial(162);

        } else if (mode == 34) {
            int[] dims = {};
            columnIds = (int[][]) Array.newInstance(int.class, dims);
            for (int i = 0; i < columnIds.length; i++) {
                int n = Building.STAT_ORDER[i];
                columnIds[i][0] = unit.getStat(n);
                int cap = 4;
                int floor;
                if (n == 0) {
                    cap = 20;
                    floor = 5;
                } else {
                    floor = 0;
                }
                int steps = Game.min((unit.getTrainedStat(n) - unit.baseStats[n]) / 5, cap);
                int half = Game.max((steps+1)/2, 1);
                if (steps > 0) { steps--; half++; }
                columnIds[i][1] = columnIds[i][3] =
                        Game.max(Game.growth(half) + steps, floor);
                columnIds[i][2] = columnIds[i][0] + columnIds[i][1];
            }
            int next = unit.iconForLevel(unit.level + 1);
            if (next != -1) type = game.icons[next];
            kind = 1;

        } else if (mode == 36) {
            Vector list = new Vector();
            for (int i = 0; i < 3; i++) {
                if (game.entries[i].state == 3) list.addElement(new Integer(i));
            }
            ids = Game.toIntArray(list);
            counts = new int[3];
            for (int i = 0; i < game.map.all.size(); i++) {
                Rules rules = (Rules) game.map.all.elementAt(i);
                if (rules.getSpec().mode == 2 && rules.card.type != 1 &&
                        rules.yields != null && rules.yields.length != 0) {
                    for (int k = 0; k < counts.length; k++) {
                        counts[k] += rules.yields[k];
                    }
                }
            }
            for (int i = 0; i < game.animatorLists[0].count; i++) {
                Animator anim = (Animator) game.animatorLists[0].items[i];
                if (anim.workers <= 0) continue;
                for (int k = 0; k < counts.length; k++) {
                    counts[k] += anim.getOutput(k);
                }
            }

        } else if (mode == 38) {
            columnIds = new int[4][];
            for (int cat = 0; cat < 4; cat++) {
                Vector list = new Vector();
                for (int i = 0; i < game.entries.length; i++) {
                    Entry e = game.entries[i];
                    if (e.getCategory() != cat) continue;
                    boolean shown = false;
                    if ((e.state == 3 && game.isUnlocked(1)) || e.owned > 0) {
                        shown = true;
                    }
                    if (!shown) {
                        // also list items equipped by an active building
                        for (int k = 0; k < game.buildings.length; k++) {
                            Building bld = game.buildings[k];
                            if (bld.isActive() && bld.equipment[cat] == e.id) {
                                shown = true; break;
                            }
                        }
                    }
                    if (shown) {
                        list.addElement(new Integer(i));
                    }
                }
                columnIds[cat] = Game.toIntArray(list);
            }
            int equipped = unit.equipment[cursor2];
            for (int i = 0; i < columnIds[cursor2].length; i++) {
                if (equipped == columnIds[cursor2][i]) {
                    selectedRow = i;
                    advance(columnIds[cursor2].length, 6);
                    break;
                }
            }
        } else if (mode == 41) {
            Vector list = new Vector();
            for (int i = 0; i < game.cards.length; i++) {
                Card card = game.cards[i];
                if (card != null && card.hasFlag(1048576) &&
                        game.map.byCard[i].size() > 0) {
                    list.addElement(new Integer(i));
                }
            }
            if (list.size() > 0) {
                // Insert a sentinel at start
                list.insertElementAt(new Integer(-1), 0);
            }
            ids = Game.toIntArray(list);
            for (int i = 1; i < ids.length-1; i++) {
                for (int k = ids.length-1; k > i; k--) {
                    if (game.cards[ids[k-1]].sortOrder > game.cards[ids[k]].sortOrder) {
                        int tmp = ids[k];
                        ids[k] = ids[k-1];
                        ids[k-1] = tmp;
                    }
                }
            }

        } else if (mode == 42) {
            entries = new Vector();
            if (building == null) {
                for (int i = 0; i < game.cards.length; i++) {
                    if (game.cards[i] != null && game.map.byCard[i] != null &&
                            game.cards[i].hasFlag(1048576)) {
                        for (int k = 0; k < game.map.byCard[i].size(); k++) {
                            Rules rules = (Rules) game.map.byCard[i].elementAt(k);
                            entries.addElement(rules);
                        }
                    }
                }
            } else {
                for (int i = 0; i < game.map.byCard[building.id].size(); i++) {
                    entries.addElement(game.map.byCard[building.id].elementAt(i));
                }
            }

        } else if (mode == 40) {
            int[] cnt = new int[game.cards.length];
            for (int i = 0; i < game.cards.length; i++) {
                if (game.cards[i] != null && game.map.byCard[i].size() != 0 &&
                        game.cards[i].upkeep != 0) {
                    cnt[i] += game.map.byCard[i].size();
                }
            }
            entries = new Vector();
            for (int j = 0; j < cnt.length; j++) {
                if (cnt[j] == 0) continue;
                count2 += cnt[j];
                depth += game.cards[j].upkeep * cnt[j];
                entries.addElement(new int[]{ 0, j, cnt[j],
                        game.cards[j].upkeep * cnt[j] });
            }
            for (int i = 0; i < entries.size()-1; i++) {
                for (int k = entries.size()-1; k > i; k--) {
                    int[] prev = (int[]) entries.elementAt(k-1);
                    int[] cur  = (int[]) entries.elementAt(k);
                    if (game.cards[prev[1]].sortOrder > game.cards[cur[1]].sortOrder) {
                        entries.setElementAt(cur, k-1);
                        entries.setElementAt(prev, k);
                    }
                }
            }

        } else if (mode == 46) {
            addPoint(26, 1);
            addPoint(27, 1);
            addPoint(28, 1);
            if (subMode == 1) {
                addPoint(33, 1);
            }
            addPoint(29, 1);
            addPoint(30, 1);
            addPoint(31, 1);
            addPoint(32, 1);
            addPoint(34, 1);
            offsetX = 0;
            offsetY = display.getScroll();
            counts  = new int[20];

        } else if (mode == 37) {
            ids = Game.copyArray(ids);
            for (int i = 0; i < ids.length - 1; i++) {
                for (int k = ids.length-1; k > i; k--) {
                    Building prev = game.buildings[ids[k-1]];
                    Building cur  = game.buildings[ids[k]];
                    if (prev.getSection() > cur.getSection()) {
                        Game.swap(ids, k-1, k);
                    }
                }
            }
            // section headers are stored as section + 1000 before their members
            Vector rows = new Vector();
            int lastSection = -1;
            for (int i = 0; i < ids.length; i++) {
                Building bld = game.buildings[ids[i]];
                int section = bld.getSection();
                if (lastSection != section) {
                    rows.addElement(new Integer(section + 1000));
                    lastSection = section;
                }
                rows.addElement(new Integer(bld.id));
            }
            ids = Game.toIntArray(rows);
            if (ids.length > 0) selectedRow = 1;
            if (!game.isTutorialDone(187)) game.showTutorial(187);

        } else if (mode == 47) {
            if (ids == null) {
                ids = game.availableIds();
            }
            if (subMode == 1) {
                int n = Game.indexOf(ids, food);
                if (n != -1) cursor2 = n;
            }
        }

        updateCursorIcon();
        return true;
    }
}
