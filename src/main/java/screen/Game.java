/*
 * Loads every data table from the classpath under /data, holds the running village as one shared
 * instance, and advances it week by week. getInstance creates the Game on the first call. Changes
 * that need a panel go into two queues, now and later, and runQueue opens one of them per frame
 * before the screens paint. Saving writes through a temporary file and stores the model tables by
 * reflection over their public fields. Any public, non-final field of a listed type that is added
 * to a model class is therefore saved and loaded by name without extra code.
 */
package screen;

import app.village.ScreenRouter;
import app.village.ScreenStack;
import app.village.VillagePanel;
import data.Animator;
import data.Overlay;
import data.Slot;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.function.Function;
import java.util.function.IntFunction;
import kairo.android.anim.Tween;
import kairo.android.app.Display;
import kairo.android.app.Input;
import kairo.android.app.Screen;
import kairo.android.ui.Font;
import kairo.android.ui.Graphics;
import kairo.android.ui.Sprite;
import kairo.android.ui.SpriteSheet;
import kairo.android.util.ByteChunkList;
import model.Building;
import model.Card;
import model.Entry;
import model.Group;
import model.Icon;
import model.Profile;
import model.Sprites;

/**
 * The game: data tables, the state of the running village (money, date, research, party),
 * events, saving, drawing helpers shared by the panels, and the program's start (main).
 */
public class Game {
    // ---- colours ----
    public static final int COLOR_CURSOR_BG = Graphics.rgb(159, 189, 255);
    public static final int COLOR_CURSOR_TEXT = Graphics.rgb(20, 40, 120);
    public static final int COLOR_TEXT = Graphics.rgb(30, 30, 30);
    public static final int COLOR_LINE = Graphics.rgb(206, 187, 153);

    // ---- text tables (data/*.txt) ----
    /** Event records: "speaker, category, next script or -1, page, page ..." (tab-separated). */
    public static final String[] records = indexed("records");
    /** Continuations of records: "speaker, next script or -1, page, page ...". */
    public static final String[] scripts = indexed("scripts");
    /** Soft-key captions, indexed by command number ("" = no key). */
    public static final String[] helpTexts = indexed("helpTexts");
    /**
     * Tech ids in the order of tech.txt.
     */
    public static final int[] TECH_ORDER;
    /**
     * Indexed by tech id and sized one past the largest id; ids missing from the file leave null.
     */
    public static final String[] TECH_NAMES;
    public static final String[] LEDGER_LABELS;
    /** Per ledger row: bit 1 shows income, bit 2 shows expense. */
    public static final int[] LEDGER_FLAGS;

    static {
        // tech.txt rows are id TAB name.
        String[][] tech = rows("tech", "txt");
        TECH_ORDER = new int[tech.length];
        int techCount = 0;
        for (int k = 0; k < tech.length; k++) {
            TECH_ORDER[k] = Integer.parseInt(tech[k][0]);
            // techCount ends one past the largest id, e.g. ids 0, 2 and 5 give 6 names.
            techCount = Math.max(techCount, TECH_ORDER[k] + 1);
        }
        TECH_NAMES = new String[techCount];
        for (String[] row : tech) {
            TECH_NAMES[Integer.parseInt(row[0])] = row[1];
        }
        // ledger.txt rows are label TAB flags, one per ledger row.
        String[][] ledger = rows("ledger", "txt");
        LEDGER_LABELS = new String[ledger.length];
        LEDGER_FLAGS = new int[ledger.length];
        for (int i = 0; i < ledger.length; i++) {
            LEDGER_LABELS[i] = ledger[i][0];
            LEDGER_FLAGS[i] = Integer.parseInt(ledger[i][1]);
        }
    }

    /** Index of the unlock bits in current.values (see isUnlocked). */
    private static final int UNLOCKS = 12;
    /** current.values: [5] year, [6] month, [7] week of the date. */
    private static final int YEAR = 5, MONTH = 6, WEEK = 7;
    /**
     * The ledger rows for troop income and for the monthly upkeep.
     */
    private static final int LEDGER_TROOPS = 1, LEDGER_UPKEEP = 4;
    /** Preparation of the training ground after a mock battle (current.values[53]), a quarter a week. */
    private static final int TRAINING_TIME = 172800;
    /**
     * Weeks from startMarch to arrive; nextWeek counts marchProgress up to it.
     */
    private static final int MARCH_WEEKS = 2;
    /**
     * Record ids of the won and lost messages that arrive queues.
     */
    private static final int EVENT_WON = 157, EVENT_LOST = 158;
    /** current.values[33] counts the land deeds; a reward entry with icon 33 (land info's deed icon) is one. */
    private static final int DEEDS = 33;
    /**
     * Shared by growth().
     */
    private static final Random RANDOM = new Random();

    /**
     * Assigned in the constructor before the tables load, so code run during construction already
     * finds it.
     */
    private static Game instance;

    // ---- tables (data/*.tsv) ----
    public Building[] characters;
    public Card[] cards;
    public Entry[] entries;
    public Group[] groups;
    public Icon[] icons;
    public Profile[] profiles;
    public Sprites[] scenes;
    /** How-to-play pages (mode 9). */
    public String[] helpPages = lines("helpPages");
    /** Newspaper articles (mode 11). */
    public String[] texts = lines("texts");

    // ---- state of the running village ----
    /** Start values of a new game (data/start.txt): values, names, totals[0] = money. */
    public final SaveState defaults = startState();
    /**
     * current is a copy, so defaults stays as loaded for newGame and loadGame.
     */
    public SaveState current = defaults.copy();
    /**
     * global outlives a game and is kept in records.sav; record gets money in totals[0] through
     * setMoney.
     */
    public SaveState global = new SaveState();
    public SaveState record = new SaveState();
    /**
     * Changed through setMoney, except in loadGame, which reads it straight from the file.
     */
    public long money;
    /** [0 month, 1 year][0 income, 1 expense][row of LEDGER_LABELS]. */
    public long[][][] ledger = new long[2][2][8];
    /** Per event id: 1 once the tutorial or one-time event has been shown. */
    public int[] flags = new int[256];
    /**
     * Unlocks from cleared games, filled from records.sav; created once and kept through every
     * loadTables.
     */
    public boolean[] cardUnlocked, unitUnlocked;
    /**
     * Per tech id: researched entries, all research entries, and the icon of the first one;
     * rebuilt by updateTech.
     */
    public int[] techLevels, techMax, techIcons;
    /** Building ids of the party sent out (also kept in current.names[4]). */
    public int[] partyIds = new int[0];
    public Group playerGroup;
    /** Group index being marched on (-1 none); weeks marched of marchTotal (-1: shown as 100 %). */
    public int marchTarget = -1, marchProgress, marchTotal = -1;
    public Integer pendingTarget;
    /**
     * Set by the constructor when records cannot be read and by write() when a save fails; nothing
     * in this class clears it.
     */
    public String lastError = "";

    // ---- screens, lists and stand-in services ----
    public VillageMap map;
    public TitleScreen titleScreen;
    public final Battle battle = new Battle();
    public final Scenario scenario = new Scenario();
    public final Audio audio = new Audio();
    public Inventory inventory;
    /** [0] the animators at work on the map. */
    public final Pool[] animatorLists = { new Pool() };
    public final ByteChunkList fighters = new ByteChunkList();
    public ByteChunkList previewList;

    // ---- art (missing: kairo placeholders) ----
    public final SpriteSheet uiSprites = new SpriteSheet("ui.inf", "ui.seb");
    public final SpriteSheet windowSprites = new SpriteSheet("window.inf", "window.seb");
    public final SpriteSheet specialSprites = new SpriteSheet("special.inf", "special.seb");
    public final SpriteSheet[] spriteSheets = { new SpriteSheet("face.inf", "face.seb") };

    /**
     * Queued sprite records: {layer, kind, id, depth, flag, image, x, y, alpha}.
     */
    private final List<int[]> sprites = new ArrayList<>();
    /**
     * The records taken by prepareLayer, sorted by depth; drawLayer empties it.
     */
    private final List<int[]> layer = new ArrayList<>();
    /**
     * now opens at the next runQueue whatever screen is on top; later waits until the map is on
     * top.
     */
    private final List<Pending> now = new ArrayList<>(), later = new ArrayList<>();
    /**
     * The panel runQueue pushed last; nothing else opens while it stays on the stack.
     */
    private Screen shown;

    /** An event panel waiting to be opened. */
    private record Pending(int id, Screen screen) {
    }

    private Game() {
        instance = this; // the map and screens created below may ask for the game
        loadTables();
        map = new VillageMap();
        titleScreen = new TitleScreen(this);
        try {
            // Runs after loadTables, so cardUnlocked and unitUnlocked already exist to be filled.
            loadRecords();
        } catch (IOException e) {
            lastError = e.toString(); // unreadable records: play without them
        }
    }

    public static Game getInstance() {
        // The constructor stores itself in instance, so the new object need not be kept here.
        if (instance == null) {
            new Game();
        }
        return instance;
    }

    public static void main(String[] args) {
        Display display = new Display(240, 320, 2);
        Game game = getInstance();
        ScreenRouter.show(game.titleScreen);
        // Each frame first opens any due event panel, then lets the screen stack paint; touches go
        // straight to the stack.
        display.run(() -> {
            game.runQueue();
            ScreenStack.getInstance().frame(display.graphics());
        }, ScreenStack.getInstance()::touch);
    }

    // ==== data files ====

    /** The rows of data/NAME.tsv: tab-separated, '#' lines are comments. */
    public static String[][] rows(String name) {
        return rows(name, "tsv");
    }

    private static String[][] rows(String name, String ext) {
        List<String[]> out = new ArrayList<>();
        for (String line : read(name + "." + ext)) {
            // Limit -1 keeps trailing empty columns, so a row has one cell more than it has tabs
            // and text() reads the empty ones as "".
            out.add(line.split("\t", -1));
        }
        return out.toArray(new String[0][]);
    }

    /** data/NAME.txt, one entry per line. */
    private static String[] lines(String name) {
        return read(name + ".txt").toArray(new String[0]);
    }

    /** data/NAME.txt of "index TAB text" lines; indexes not listed are "". */
    private static String[] indexed(String name) {
        List<String> lines = read(name + ".txt");
        int size = 0;
        for (String line : lines) {
            // The first pass finds the largest index to size the array; a line without a tab
            // throws, because indexOf returns -1.
            size = Math.max(size, Integer.parseInt(line.substring(0, line.indexOf('\t'))) + 1);
        }
        String[] out = new String[size];
        // Indexes that are not listed read as "" rather than null, which resolveEvent's isEmpty
        // test relies on.
        Arrays.fill(out, "");
        for (String line : lines) {
            int tab = line.indexOf('\t');
            out[Integer.parseInt(line.substring(0, tab))] = line.substring(tab + 1);
        }
        return out;
    }

    private static List<String> read(String file) {
        // Files come from the classpath under /data, not from the working directory.
        InputStream in = Game.class.getResourceAsStream("/data/" + file);
        if (in == null) {
            throw new IllegalStateException("missing data file data/" + file);
        }
        List<String> out = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                // Empty lines and '#' lines are dropped in every data file, so no table can
                // contain an empty row.
                if (!line.isEmpty() && !line.startsWith("#")) {
                    out.add(line);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read data/" + file, e);
        }
        return out;
    }

    private static <T> T[] table(String name, Function<String[], T> make, IntFunction<T[]> array) {
        String[][] rows = rows(name);
        // The index is the row's position in the file, not its id column.
        T[] out = array.apply(rows.length);
        for (int i = 0; i < rows.length; i++) {
            out[i] = make.apply(rows[i]);
        }
        return out;
    }

    /** start.txt: "values|names TAB index TAB value" and "money TAB amount". */
    private static SaveState startState() {
        SaveState s = new SaveState();
        // Lines with any other first column are ignored; an index past SaveState's arrays throws.
        for (String[] row : rows("start", "txt")) {
            if (row[0].equals("values")) {
                s.values[Integer.parseInt(row[1])] = Integer.parseInt(row[2]);
            } else if (row[0].equals("names")) {
                s.names[Integer.parseInt(row[1])] = row[2];
            } else if (row[0].equals("money")) {
                s.totals[0] = Long.parseLong(row[1]);
            }
        }
        return s;
    }

    /** Fresh model objects from the data tables (the state of a new game). */
    private void loadTables() {
        characters = table("buildings", Building::new, Building[]::new);
        // A card stands at its id (the panel names cards 108 and 110 to 112); the other slots are empty.
        Card[] list = table("cards", Card::new, Card[]::new);
        // Sized one past the largest id, e.g. ids 0 to 5 plus 108 give 109 slots, 102 of them
        // null; an empty file gives length 0.
        cards = new Card[Arrays.stream(list).mapToInt(c -> c.id + 1).max().orElse(0)];
        for (Card c : list) {
            cards[c.id] = c;
        }
        entries = table("entries", Entry::new, Entry[]::new);
        groups = table("groups", Group::new, Group[]::new);
        icons = table("icons", Icon::new, Icon[]::new);
        profiles = table("profiles", Profile::new, Profile[]::new);
        scenes = table("scenes", Sprites::new, Sprites[]::new);
        // Row 0 of groups.tsv is the player's army.
        playerGroup = groups[0];
        // Only the first load creates the unlock arrays; later loads keep the values read from
        // records.sav.
        if (cardUnlocked == null) {
            cardUnlocked = new boolean[cards.length];
            unitUnlocked = new boolean[characters.length];
        }
        // A fresh Inventory on every load, with one empty list per card slot.
        inventory = new Inventory(cards.length);
        techLevels = new int[TECH_NAMES.length];
        techMax = new int[TECH_NAMES.length];
        techIcons = new int[TECH_NAMES.length];
    }

    // ==== new game, time ====

    /** Starts a new village; copyIndex is the unlocked villager to copy as villagerName, or -1. */
    public void newGame(String villageName, String surname, String villagerName, int copyIndex) {
        // Order: fresh tables, cleared state, then a copy of defaults with the player's names.
        // Unlocked cards become buildable before updateTech runs and the new map is made.
        loadTables();
        resetState();
        current = defaults.copy();
        current.names[0] = villageName;
        current.names[1] = surname;
        current.names[2] = villagerName;
        // Goes through setMoney so that record.totals[0] matches.
        setMoney(defaults.totals[0]);
        for (int i = 0; i < cards.length; i++) {
            // cards has null gaps between ids, hence the null check.
            if (cardUnlocked[i] && cards[i] != null) {
                cards[i].state = 1; // buildable from the start
            }
        }
        if (copyIndex >= 0) {
            // Renames and enrols the copied villager in the freshly loaded table only.
            characters[copyIndex].name = villagerName;
            characters[copyIndex].member = true; // joins the village from the start
        }
        updateTech();
        map.newVillage();
    }

    /**
     * Clears the party, march, queues and lists; current, money and the tables are left to the
     * caller.
     */
    private void resetState() {
        ledger = new long[2][2][8];
        flags = new int[256];
        partyIds = new int[0];
        marchTarget = -1;
        marchProgress = 0;
        marchTotal = -1;
        pendingTarget = null;
        battle.target = null;
        animatorLists[0].clear();
        fighters.clear();
        previewList = null;
        now.clear();
        later.clear();
    }

    /**
     * One week passes: research, the training ground's preparation, the march, and at a new
     * month the ledger page, the upkeep and the newspaper (shown when the map is free). Called
     * by the map's clock.
     */
    public void nextWeek() {
        int[] v = current.values;
        // values[25] is the entry being researched (-1: none) and values[26] its weeks so far;
        // e.g. a target of 3 finishes in the third week.
        if (v[25] != -1) {
            Entry e = entries[v[25]];
            if (++v[26] >= e.target) {
                v[25] = -1;
                v[26] = 0;
                e.setState(3);
                // setState marks the entry new only on a change to 3; isNew is set again so a
                // finished research is new even if the entry was already available.
                e.isNew = true;
                updateTech();
                announce(e);
            }
        }
        // Preparation falls by a quarter of TRAINING_TIME a week and stops at 0, so a full
        // preparation clears in four weeks.
        v[53] = Math.max(0, v[53] - TRAINING_TIME / 4);
        // marchTotal -1 means no timed march, so no progress is counted; otherwise arrive runs in
        // the week progress reaches marchTotal, e.g. the second week with MARCH_WEEKS 2.
        if (marchTarget != -1 && marchTotal != -1 && ++marchProgress >= marchTotal) {
            arrive();
        }
        // Weeks run 0..3, and the fourth increment rolls over into a new month.
        if (++v[WEEK] < 4) {
            return;
        }
        v[WEEK] = 0;
        // The month page is replaced, and the year page too when the month wraps to 0.
        ledger[0] = new long[2][8];
        if (++v[MONTH] == 12) {
            v[MONTH] = 0;
            v[YEAR]++;
            ledger[1] = new long[2][8];
        }
        // Booked on the fresh month page, so the upkeep is the new month's first expense.
        spend(monthlyUpkeep(), LEDGER_UPKEEP);
        if (texts.length > 0) {
            // The article is month modulo the number of articles, with the village name and the
            // 1-based month as args; it waits until the map is free.
            later.add(new Pending(-1, VillagePanel.create(v[MONTH] % texts.length, current.names[0] + "\t" + (v[MONTH] + 1))));
        }
    }

    /**
     * The party reaches the group it marched on and wins when its attack, with the shogunate's
     * troops (not on the narrow roads to types 2 and 4), is at least the group's power. A won
     * mock battle (type 3) pays reward() and raises the training ground, which then needs four
     * weeks of preparation (current.values[53]); any other won group is conquered and gives its
     * rewards (win). When no group is left to attack, the unknown ones (status 0) come into view;
     * when the final groups (type 5) have fallen the realm is unified and the tally (mode 13) opens.
     */
    private void arrive() {
        Group target = groups[marchTarget];
        int attack = 0;
        for (int id : partyIds) {
            // Stat 4 with equipment, summed over the party.
            attack += characters[id].getStat(4);
        }
        if (target.type != 2 && target.type != 4) {
            attack += playerGroup.totalPower();
        }
        // A tie wins: attack 120 against power 120 is a victory.
        boolean won = attack >= target.totalPower();
        // The speaker is taken before retreat clears partyIds.
        current.values[13] = currentLeader();
        queueEvent(won ? EVENT_WON : EVENT_LOST, target.name, null);
        // retreat ends the march and shows the map, so the message queued above can open.
        battle.retreat();
        if (!won) {
            return;
        }
        if (target.type == 3) {
            earn(reward(), LEDGER_TROOPS);
            current.values[40]++;
            // Resets preparation to full; nextWeek counts it down.
            current.values[53] = TRAINING_TIME;
            return;
        }
        target.status = 2;
        // The money of every row is paid; row[0] -1 means the row gives money only.
        for (int[] row : target.rewards) {
            earn(row[1], LEDGER_TROOPS);
            if (row[0] != -1) {
                claimReward(entries[row[0]]);
            }
        }
        boolean open = false, finals = false, unified = true;
        // open: another non-training group can still be attacked; finals: a type 5 group exists;
        // unified: every type 5 group is conquered.
        for (Group g : groups) {
            open |= g != playerGroup && g.type != 3 && g.status == 1;
            finals |= g.type == 5;
            unified &= g.type != 5 || g.status == 2;
        }
        for (Group g : groups) {
            // Unknown groups come into view only when nothing else is left to attack.
            if (!open && g.status == 0) {
                g.status = 1;
            }
        }
        if (finals && unified && current.values[56] == 0) {
            // Stored once, as weeks since the start plus one: year 2, month 3, week 1 gives 96 +
            // 12 + 1 + 1 = 110. global.values[11] goes into records.sav.
            current.values[56] = current.values[YEAR] * 48 + current.values[MONTH] * 4 + current.values[WEEK] + 1;
            global.values[11] = 1;
            later.add(new Pending(-1, new VillagePanel(13)));
        }
    }

    /**
     * A conquered group's reward becomes the village's: a land deed (icon DEEDS, as land info
     * draws it) adds to the deeds held; a building (params {2, card id}) becomes buildable, or a
     * limited one (flag 128) adds to its stock, announced by mode 23; goods and treasure are
     * owned and announced as research results are.
     */
    private void claimReward(Entry e) {
        if (e.icon == DEEDS) {
            current.values[DEEDS]++;
        } else if (e.params[0] == 2) {
            VillagePanel p = new VillagePanel(23);
            p.shownCard = cards[e.params[1]];
            // A limited card gains one stock and the panel gets subMode 1; any other card becomes
            // buildable.
            if (p.shownCard.hasFlag(128)) {
                p.shownCard.stock++;
                p.subMode = 1;
            } else {
                p.shownCard.state = 1;
            }
            queue(p);
        } else {
            e.setState(3);
            e.owned++;
            updateTech();
            announce(e);
        }
    }

    /** Announces new equipment (mode 26) or new goods for the shops (mode 25). */
    private void announce(Entry e) {
        // Equipment wins over shop goods; an entry that is neither equipment nor sold by a shop is
        // not announced.
        VillagePanel p = e.isEquipment() ? new VillagePanel(26)
                : e.shops != null && e.shops.length > 0 ? new VillagePanel(25) : null;
        if (p != null) {
            p.item = e;
            queue(p);
        }
    }

    /** Tech levels from the research entries: Entry.slot is the tech id, state 3 = researched. */
    private void updateTech() {
        // Rebuilt from scratch each time, so it can follow any change to entry states.
        Arrays.fill(techLevels, 0);
        Arrays.fill(techMax, 0);
        Arrays.fill(techIcons, 0);
        for (Entry e : entries) {
            // slot -1 marks an entry that is not research and is skipped, as are slots past the
            // tech names.
            if (e != null && e.slot >= 0 && e.slot < techMax.length) {
                // The first entry seen for a tech gives its icon, and techMax counts every entry
                // of that slot.
                if (techMax[e.slot]++ == 0) {
                    techIcons[e.slot] = e.icon;
                }
                if (e.state == 3) {
                    techLevels[e.slot]++;
                }
            }
        }
    }

    // ==== money ====

    public boolean canAfford(int amount) {
        // Equal money is enough.
        return money >= amount;
    }

    /** Pays amount, booked as an expense in ledger row (LEDGER_LABELS). */
    public void spend(int amount, int row) {
        // Books the amount in both the month and the year page; money may go below zero, since
        // canAfford is not checked here.
        setMoney(money - amount);
        ledger[0][1][row] += amount;
        ledger[1][1][row] += amount;
    }

    /** Receives amount, booked as income in ledger row. */
    public void earn(long amount, int row) {
        setMoney(money + amount);
        ledger[0][0][row] += amount;
        ledger[1][0][row] += amount;
    }

    private void setMoney(long value) {
        money = value;
        // Keeps record.totals[0] equal to money for every change made here.
        record.totals[0] = value;
    }

    /** The upkeep of every placed building, per month. */
    public int monthlyUpkeep() {
        int sum = 0;
        for (int i = 0; i < cards.length; i++) {
            if (cards[i] != null && map.byCard[i] != null) {
                // map.byCard[i] lists the placed buildings of card i, and each one pays; e.g.
                // upkeep 20 with three placed gives 60.
                sum += cards[i].upkeep * map.byCard[i].size();
            }
        }
        return sum;
    }

    /** The money a mock battle (group type 3) pays; it grows with the training-ground level. */
    public int reward() {
        // values[40] is the training-ground level: level 0 pays 1000 and level 2 pays 3000.
        return 1000 * (current.values[40] + 1);
    }

    /** Provinces of the realm held: the home province and every conquered group. */
    public static int territoryCount() {
        Game game = getInstance();
        // Starts at 1 for the home province; the player's group is never counted.
        int n = 1;
        for (Group g : game.groups) {
            if (g != null && g != game.playerGroup && g.status == 2) {
                n++;
            }
        }
        return n;
    }

    public boolean isUnlocked(int bit) {
        // bit is a mask, and any of its bits being set counts.
        return (current.values[UNLOCKS] & bit) != 0;
    }

    // ==== events, messages, tutorials, sound ====

    /**
     * Opens the next waiting event panel: one at a time; queued ones (queueEvent) only when no
     * panel covers the map. Runs once a frame before the screens.
     */
    public void runQueue() {
        ScreenStack stack = ScreenStack.getInstance();
        // A panel still on the stack blocks the next one; once it is popped, shown is forgotten.
        if (shown != null && stack.indexOf(shown) >= 0) {
            return;
        }
        shown = null;
        Pending next = null;
        // now always goes first; later waits until the map is on top, so queued panels never cover
        // another screen.
        if (!now.isEmpty()) {
            next = now.remove(0);
        } else if (!later.isEmpty() && stack.size() > 0 && stack.top() == map) {
            next = later.remove(0);
        }
        if (next != null) {
            shown = next.screen();
            stack.push(shown);
        }
    }

    /** Opens screen s once the map is free. */
    public void queue(Screen s) {
        // The id is -1, so isQueued never finds this panel.
        later.add(new Pending(-1, s));
    }

    /** Opens event record id (a conversation, mode 0) as soon as the current frame ends. */
    public void startEvent(int id) {
        // Option 0 puts the panel in now.
        runEvent(id, null, null, 0);
    }

    /** Opens event record id, its <n> filled from the tab-separated args, once the map is free. */
    public void queueEvent(int id, String args, Object extra) {
        // An id without a record is dropped without notice.
        if (resolveEvent(id) != -1) {
            later.add(new Pending(id, VillagePanel.createFromRecord(id, args)));
        }
    }

    public boolean isQueued(int id) {
        // Searches both queues; a panel that has already opened is no longer found.
        for (List<Pending> list : List.of(now, later)) {
            for (Pending p : list) {
                if (p.id() == id) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens event record id (-1: none). param, when a String, fills the record's <n>; option 0
     * opens it now, any other value queues it. target is not used by these records.
     */
    public void runEvent(int id, Object param, Object target, int option) {
        if (resolveEvent(id) == -1) {
            return;
        }
        // A param that is not a String is ignored.
        String caption = param instanceof String ? (String) param : null;
        if (option == 0) {
            now.add(new Pending(id, VillagePanel.createFromRecord(id, caption)));
        } else {
            // The queued path goes through queueEvent, which checks the record again.
            queueEvent(id, caption, null);
        }
    }

    /** The record for an event id, or -1 when there is none. */
    public int resolveEvent(int id) {
        // An id out of range and an empty record both give -1.
        return id >= 0 && id < records.length && !records[id].isEmpty() ? id : -1;
    }

    /** Shows event record id with its <n> filled from the tab-separated args. */
    public void showMessage(int id, String args) {
        if (resolveEvent(id) != -1) {
            // Unlike queueEvent, this goes into now, so it opens even over other screens.
            now.add(new Pending(id, VillagePanel.createFromRecord(id, args)));
        }
    }

    /** Shows a ready-made text in the conversation window. */
    public void showText(String text) {
        // Null or empty text shows nothing.
        if (text != null && !text.isEmpty()) {
            now.add(new Pending(-1, VillagePanel.createItemPanel(-1, 0, new String[] { text }, null)));
        }
    }

    /** Shows tutorial (event) id and marks it done; callers check isTutorialDone to show it once. */
    public void showTutorial(int id) {
        // flags is indexed by event id, so id has to be below 256.
        flags[id] = 1;
        runEvent(id, null, null, 0);
    }

    public boolean isTutorialDone(int id) {
        return flags[id] != 0;
    }

    /** Plays sound effect n (e.g. 3, the fanfare of an announcement). */
    public void playSound(int n) {
        audio.play(n);
    }

    // ==== party, animators, lookups ====

    /** The party's first member speaks for it; without a party the village leader (0). */
    public int currentLeader() {
        return partyIds.length > 0 ? partyIds[0] : 0;
    }

    /** The party (partyIds) starts marching on group: the battle has begun. */
    public void startMarch(Group group) {
        // Group has no equals, so this finds the same object; a group not in the table gives -1,
        // which nextWeek treats as no march.
        marchTarget = Arrays.asList(groups).indexOf(group);
        marchProgress = 0;
        marchTotal = MARCH_WEEKS;
        battle.target = group;
        battle.type = group.type;
    }

    /** How many villagers may join a battle against group (its party size). */
    public int availableSlots(Group group) {
        return group.size;
    }

    /** The animator of the character with animatorId: the one at work, else a new one. */
    public Animator getAnimator(int animatorId) {
        for (Building b : characters) {
            // The first character with this animatorId decides; animatorId starts equal to the id.
            if (b.animatorId == animatorId) {
                Animator a = findAnimator(b.id);
                // A new animator is not put to work here; addAnimator does that.
                return a != null ? a : new Animator(b);
            }
        }
        return null;
    }

    /** Puts a villager's (category 0 or 1) animator to work (once); soldiers sent off get none. */
    public void addAnimator(Animator animator) {
        // Categories above 1 are refused, and a resident already at work is not added a second
        // time.
        if (animator.getResident().category <= 1 && findAnimator(animator.getResident().id) == null) {
            animatorLists[0].add(animator);
        }
    }

    /** The animator at work for building id, or null. */
    public Animator findAnimator(int buildingId) {
        Pool list = animatorLists[0];
        for (int i = 0; i < list.count; i++) {
            // Pool holds Objects, so items are cast; only the first count slots are live.
            Animator a = (Animator) list.items[i];
            if (a.getResident() != null && a.getResident().id == buildingId) {
                return a;
            }
        }
        return null;
    }

    /** Building ids of the animals the player can get (available or owned animal gear). */
    public int[] animalIds() {
        boolean[] seen = new boolean[characters.length];
        for (Entry e : entries) {
            // Mount gear (kind 4, params[0] 1) that is researched or owned marks its animal; seen
            // drops duplicates, and the result comes out in id order.
            if (e != null && e.kind == 4 && e.params[0] == 1 && (e.state == 3 || e.owned > 0)) {
                seen[e.params[1]] = true;
            }
        }
        Vector<Integer> ids = new Vector<>();
        for (int i = 0; i < seen.length; i++) {
            if (seen[i]) {
                ids.add(i);
            }
        }
        return toIntArray(ids);
    }

    /** The slot of area at map position (x, y), or null when the position is outside it. */
    public Object findIn(Slot[][] area, double x, double y, int layer) {
        for (Slot[] row : area) {
            for (Slot s : row) {
                // Coordinates are truncated toward zero before the compare, e.g. 3.9 matches
                // column 3.
                if (s != null && s.x == (int) x && s.y == (int) y) {
                    return s;
                }
            }
        }
        return null;
    }

    /** Villagers a new game may copy: those unlocked by clearing a game. */
    public int[] copyableIds() {
        Vector<Integer> ids = new Vector<>();
        for (int i = 0; i < unitUnlocked.length; i++) {
            if (unitUnlocked[i]) {
                ids.add(i);
            }
        }
        return toIntArray(ids);
    }

    // ==== animation ids ====

    /** Motion id of a character: 9 is its own motion (motions[0]) when it has one. */
    public static int motionOf(Building b, int motion) {
        // Only motion 9 is replaced, and only by a motions[0] other than -1; every other motion
        // passes through.
        return motion == 9 && b.motions != null && b.motions.length > 0 && b.motions[0] != -1 ? b.motions[0] : motion;
    }

    /** Frame of a character's animation at tick; once = stop on the last frame. */
    public int frameOf(Building b, int motion, int tick, boolean once) {
        int n = specialSprites.sprites[0].getFrameCount();
        // Four ticks a frame: with 6 frames, tick 30 gives frame 7, which loops to 1, or stops at
        // 5 when once is set.
        return once ? Math.min(tick / 4, n - 1) : tick / 4 % n;
    }

    public int loopFrame(int motion, int tick) {
        return tick / 4 % specialSprites.sprites[0].getFrameCount();
    }

    // ==== static helpers ====

    public static int clamp(int v, int lo, int hi) {
        // If lo is greater than hi, the result is lo.
        return Math.max(lo, Math.min(hi, v));
    }

    public static void swap(int[] a, int i, int j) {
        int t = a[i];
        a[i] = a[j];
        a[j] = t;
    }

    public static void swap(boolean[] a, int i, int j) {
        boolean t = a[i];
        a[i] = a[j];
        a[j] = t;
    }

    public static <T> void swap(Vector<T> v, int i, int j) {
        T t = v.elementAt(i);
        v.setElementAt(v.elementAt(j), i);
        v.setElementAt(t, j);
    }

    public static void swap(ByteChunkList list, int i, int j) {
        Object t = list.items[i];
        list.items[i] = list.items[j];
        list.items[j] = t;
    }

    /** Index of v in a, or -1. */
    public static int indexOf(int[] a, int v) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == v) {
                return i;
            }
        }
        return -1;
    }

    /** A Vector of Integer as an int[]. */
    public static int[] toIntArray(Vector<?> v) {
        int[] out = new int[v.size()];
        for (int i = 0; i < out.length; i++) {
            // Every element has to be an Integer, or the cast throws.
            out[i] = (Integer) v.elementAt(i);
        }
        return out;
    }

    /** Offset 0..dist, easing out over 6 frames from t = 0 (for text sliding in). */
    public static int slideOffset(int t, int dist) {
        return Tween.ease(0, dist, 6, t, 1);
    }

    /** A random stat gain of 0..n. */
    public static int growth(int n) {
        // A negative n counts as 0, so growth(-3) always gives 0; growth(2) gives 0, 1 or 2.
        return RANDOM.nextInt(Math.max(n, 0) + 1);
    }

    /** A number with thousands separators, e.g. 1,234,567. */
    public static String formatNumber(long n) {
        // %,d groups digits by the default locale.
        return String.format("%,d", n);
    }

    /** Whether soft command n (2 = back) was pressed this frame. */
    public static boolean pressed(int n) {
        return Input.getInstance().command(n);
    }

    /** Soft command n or key keyMask pressed this frame. */
    public static boolean pressedAny(int n, int keyMask) {
        return pressed(n) || Input.getInstance().isTriggered(keyMask);
    }

    /** Ends a frame's input after a choice: keys still held are ignored until released. */
    public static boolean finishFrame() {
        Input.getInstance().cancel();
        // Always returns true.
        return true;
    }

    public static boolean isTopScreen(Screen screen) {
        return ScreenStack.getInstance().top() == screen;
    }

    /** Fills <0>, <1> ... of text with the tab-separated args (null args: text unchanged). */
    public String format(String text, String args) {
        if (text == null || args == null) {
            return text;
        }
        // Limit -1 keeps empty trailing args, so "<1>" becomes empty for "a\t"; markers past the
        // last arg stay as written.
        String[] a = args.split("\t", -1);
        for (int i = 0; i < a.length; i++) {
            text = text.replace("<" + i + ">", a[i]);
        }
        return text;
    }

    /** {start, end} of column index of count columns between left and right, gap apart. */
    public int[] columnRange(int left, int right, int gap, int index, int count) {
        // The width left after the gaps is shared evenly and rounded down: left 0, right 100, gap
        // 10 and 3 columns give width 26, and column 1 spans 36 to 62.
        int width = (right - left - gap * (count - 1)) / count;
        int start = left + index * (width + gap);
        return new int[] { start, start + width };
    }

    // ==== drawing (the art is missing: plain boxes stand in for it) ====

    /** A dialog of w x h centred in the 240x240 layout, with title in its top bar. */
    public void drawDialog(Graphics g, int w, int h, int style, String title) {
        // Centred on a 240 by 240 layout; e.g. w 200 gives x 20.
        int x = (240 - w) / 2, y = (240 - h) / 2;
        g.setColor(Graphics.rgb(87, 44, 23));
        g.fillRect(x, y, w, h);
        g.setColor(COLOR_LINE);
        g.drawRect(x, y, w, h);
        g.setColor(Graphics.rgb(255, 255, 255));
        g.drawString(Font.get("10,,+1"), title, 120, y + 5, 2);
    }

    /** The light text area of a dialog, from (x1, y1) to (x2, y2). */
    public void drawInnerFrame(Graphics g, int x1, int y1, int x2, int y2) {
        g.setColor(Graphics.rgb(248, 242, 226));
        g.fillRegion(x1, y1, x2, y2);
        g.setColor(COLOR_LINE);
        g.drawRect(x1, y1, x2 - x1, y2 - y1);
    }

    /** A character standing at (x, y): a box with a letter for its id; odd frames bob it. */
    public void drawCharacter(Graphics g, int x, int y, int motion, int frame, int id) {
        int old = g.getColor();
        // Odd frames lift the box one pixel.
        int top = y - 16 - (frame & 1);
        // The tint is derived from id, so a character always gets the same one, with each channel
        // from 80 to 229 for ids of 0 or more.
        g.setColor(Graphics.rgb(80 + id * 37 % 150, 80 + id * 71 % 150, 80 + id * 113 % 150));
        g.fillRect(x - 7, top, 14, 16);
        g.setColor(Graphics.rgb(255, 255, 255));
        // floorMod keeps the letter in A..Z even for a negative id.
        g.drawString(Font.get("8"), String.valueOf((char) ('A' + Math.floorMod(id, 26))), x, top + 3, 2);
        g.setColor(old);
    }

    public void drawCharacter(Graphics g, int x, int y, int motion, int frame, int id, int variant) {
        drawCharacter(g, x, y, motion, frame, id);
    }

    /** A building type seen in direction dir, standing about (x + 30, y + 29); see drawBuilding. */
    public void drawCard(Graphics g, Card card, int x, int y, int dir) {
        drawBuilding(g, card, x, y, dir, true, null);
    }

    /** A box sized by the footprint with the name's first letter. */
    public void drawBuilding(Graphics g, Card card, int x, int y, int dir, boolean full, Object owner) {
        // The footprint's width plus height sets the size, at least 1: a card 2 by 3 draws a box
        // 75 by 56 pixels.
        int size = Math.max(1, card.getWidth(dir) + card.getHeight(dir));
        int w = 15 * size, h = 8 * size + 16;
        // Centred on x + 30, with the bottom edge at y + 29.
        int left = x + 30 - w / 2, top = y + 29 - h;
        int old = g.getColor();
        g.setColor(Graphics.rgb(120 + card.id * 53 % 120, 100 + card.id * 29 % 120, 80));
        g.fillRect(left, top, w, h);
        g.setColor(Graphics.rgb(60, 40, 20));
        g.drawRect(left, top, w, h);
        if (card.name != null && !card.name.isEmpty()) {
            g.drawString(card.name.substring(0, 1), left + w / 2f, top + h / 2f, 2 | 32);
        }
        g.setColor(old);
    }

    public void drawMark(Graphics g, int x, int y, int sprite, int frame) {
        uiSprites.drawFrame(g, x, y, sprite, frame);
    }

    /** Item icon frame icon of the icon strip (ui sprite 20). */
    public void drawItemIcon(Graphics g, int x, int y, int icon) {
        uiSprites.drawFrame(g, x, y, 20, icon);
    }

    /** A number in number font font (spacing: extra pixels between digits, unused by the text font). */
    public void drawNumber(Graphics g, int font, long value, int x, int y, int spacing, int anchor) {
        g.drawString(Font.get("10"), String.valueOf(value), x, y, anchor);
    }

    public void drawNumber(Graphics g, long value, int x, int y, int anchor) {
        g.drawString(Font.get("10"), String.valueOf(value), x, y, anchor);
    }

    public void drawNumberText(Graphics g, String prefix, long value, String suffix, int x, int y) {
        g.drawString(prefix + value + suffix, x, y);
    }

    public void drawIconCount(Graphics g, int font, String prefix, int value, String suffix, int x, int y, int spacing, int anchor) {
        g.drawString(Font.get("10"), prefix + value + suffix, x, y, anchor);
    }

    public void drawStyledText(Graphics g, int font, String text, int x, int y, int anchor) {
        g.drawString(Font.get("10"), text, x, y, anchor);
    }

    /** A bar w wide at (x, y) filled value/max; style 0 green, 1 red, 2 blue. */
    public void drawGauge(Graphics g, int x, int y, int w, int value, int max, int style) {
        int old = g.getColor();
        g.setColor(Graphics.rgb(60, 60, 60));
        g.fillRect(x, y, w, 6);
        // Long arithmetic keeps the product from overflowing; value is clamped to 0..max, and a
        // max of 0 or less draws nothing. E.g. w 50, value 30, max 60 fills 24 pixels.
        int fill = max <= 0 ? 0 : (int) ((long) clamp(value, 0, max) * (w - 2) / max);
        int[] colors = { Graphics.rgb(80, 200, 80), Graphics.rgb(220, 80, 60), Graphics.rgb(80, 130, 230) };
        // floorMod maps any style to 0..2.
        g.setColor(colors[Math.floorMod(style, 3)]);
        g.fillRect(x + 1, y + 1, fill, 4);
        g.setColor(old);
    }

    /** A sheet frame stretched to w x h (h -1: its own height); a dark box here. */
    public static void drawFrame(Graphics g, int x, int y, Sprite sprite, int frame, int w, int h) {
        int[] b = sprite.frameBounds(frame, 0);
        int old = g.getColor();
        g.setColor(Graphics.rgb(40, 40, 40));
        // A negative w or h takes the frame's own size from frameBounds.
        g.fillRect(x, y, w < 0 ? b[4] : w, h < 0 ? b[5] : h);
        g.setColor(Graphics.rgb(128, 128, 128));
        g.drawRect(x, y, w < 0 ? b[4] : w, h < 0 ? b[5] : h);
        g.setColor(old);
    }

    /**
     * A frame scaled by sx, sy per mille and stretched to w x h (-1: its own size): an outline,
     * filled light for the odd (selected) tones of the menu rows.
     */
    public void drawFrame(Graphics g, int x, int y, Sprite sprite, Object image, int frame, int sx, int sy, int w, int h) {
        int[] b = sprite.frameBounds(frame, 0);
        // Scaling in per mille is applied after the size is chosen: w 80 at sx 500 gives 40.
        int fw = (w < 0 ? b[4] : w) * sx / 1000, fh = (h < 0 ? b[5] : h) * sy / 1000;
        int old = g.getColor();
        // Only odd frames are filled.
        if (frame % 2 == 1) {
            g.setColor(Graphics.rgb(236, 226, 200));
            g.fillRect(x, y, fw, fh);
        }
        g.setColor(Graphics.rgb(128, 128, 128));
        g.drawRect(x, y, fw, fh);
        g.setColor(old);
    }

    /** Draws a frame scaled about its centre (g null: measure only); returns {x, y, w, h}. */
    public int[] drawSpriteScaled(Graphics g, int x, int y, Sprite sprite, Object image, int frame, int sx, int sy) {
        int[] b = sprite.frameBounds(frame, 0);
        int w = b[4] * sx / 1000, h = b[5] * sy / 1000;
        // The rectangle stays centred on the unscaled frame: a 40-wide frame at sx 500 is 20 wide
        // and shifted 10 to the right.
        int[] rect = { x + (b[4] - w) / 2, y + (b[5] - h) / 2, w, h };
        if (g != null) {
            int old = g.getColor();
            g.setColor(Graphics.rgb(128, 128, 128));
            g.drawRect(rect[0], rect[1], w, h);
            g.setColor(old);
        }
        return rect;
    }

    /** Starts drawing on the screen-wide bottom bar: no clip. */
    public Graphics beginOverlay(Graphics g) {
        g.resetClip();
        return g;
    }

    /** Ends the bottom bar of height h. */
    public Graphics endOverlay(Graphics g, int height) {
        g.resetClip();
        return g;
    }

    // ==== sprite layer: queued sprites drawn in depth order ====

    public void resetSprites() {
        sprites.clear();
    }

    public void addSprite(int kind, int id, int depth, int flag, int image, int x, int y) {
        // Layer 0 and alpha 255.
        sprites.add(new int[] { 0, kind, id, depth, flag, image, x, y, 255 });
    }

    public void queueSprite(int layer, int kind, int id, int depth, int flag, int image, int x, int y, int alpha) {
        sprites.add(new int[] { layer, kind, id, depth, flag, image, x, y, alpha });
    }

    /** Takes the queued sprites of layer, farthest (lowest depth) first. */
    public void prepareLayer(int layerId) {
        layer.clear();
        for (int[] s : sprites) {
            if (s[0] == layerId) {
                layer.add(s);
            }
        }
        // The taken records leave the queue; removeAll compares int[] by identity, so only these
        // records go.
        sprites.removeAll(layer);
        // The sort is stable, so sprites of equal depth keep their queue order.
        layer.sort((a, b) -> Integer.compare(a[3], b[3]));
    }

    /** Draws the prepared layer: each sprite a placeholder standing at its x, y. */
    public void drawLayer(Graphics g) {
        int old = g.getColor();
        g.setColor(Graphics.rgb(128, 128, 128));
        for (int[] s : layer) {
            // Each record draws a 16 by 16 box whose bottom centre is at x, y.
            g.drawRect(s[6] - 8, s[7] - 16, 16, 16);
        }
        g.setColor(old);
        // Emptied after drawing, so each prepareLayer draws once.
        layer.clear();
    }

    // ==== saving ====

    /** A file of the save folder (property village.home, by default ~/.village). */
    public static Path file(String name) {
        // The property village.home overrides the folder.
        return Paths.get(System.getProperty("village.home", System.getProperty("user.home") + "/.village"), name);
    }

    public boolean hasSave() {
        return Files.exists(file("game.sav"));
    }

    /** Saves the village; on failure lastError names the file and the exception is thrown. */
    public void saveGame() throws IOException {
        // The order has to match loadGame field for field: current, record, money, ledger, flags,
        // march, the four tables, then the map.
        write("game.sav", out -> {
            current.write(out);
            record.write(out);
            out.writeLong(money);
            for (long[][] page : ledger) {
                for (long[] side : page) {
                    for (long v : side) {
                        out.writeLong(v);
                    }
                }
            }
            for (int f : flags) {
                out.writeInt(f);
            }
            out.writeInt(marchTarget);
            out.writeInt(marchProgress);
            out.writeInt(marchTotal);
            // The tables go in this fixed order; readTable matches them by position and then by
            // field name.
            for (Object[] table : new Object[][] { characters, cards, entries, groups }) {
                writeTable(out, table);
            }
            map.save(out);
        });
    }

    public void loadGame() throws IOException {
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file("game.sav")))) {
            // Fresh tables and cleared state come first, so fields missing from the file keep
            // their loaded values.
            loadTables();
            resetState();
            // Reads into a fresh copy, leaving defaults untouched.
            current = defaults.copy();
            current.read(in);
            record.read(in);
            // Set directly, so record.totals[0] comes from the file rather than from setMoney.
            money = in.readLong();
            for (long[][] page : ledger) {
                for (long[] side : page) {
                    for (int i = 0; i < side.length; i++) {
                        side[i] = in.readLong();
                    }
                }
            }
            for (int i = 0; i < flags.length; i++) {
                flags[i] = in.readInt();
            }
            marchTarget = in.readInt();
            marchProgress = in.readInt();
            marchTotal = in.readInt();
            for (Object[] table : new Object[][] { characters, cards, entries, groups }) {
                readTable(in, table);
            }
            map.load(in);
            String party = current.names[4];
            // The party is kept as comma-separated ids in names[4]; an empty string means no
            // party.
            partyIds = party.isEmpty() ? new int[0] : Arrays.stream(party.split(",")).mapToInt(Integer::parseInt).toArray();
            // Tech counts are rebuilt from the loaded entry states.
            updateTech();
        }
    }

    public void deleteSave() throws IOException {
        Files.deleteIfExists(file("game.sav"));
    }

    /** High score, its village, the cleared flag, the settings (mode 8) and the unlocks of cleared games. */
    public void saveRecords() throws IOException {
        write("records.sav", out -> {
            global.write(out);
            for (boolean[] a : new boolean[][] { cardUnlocked, unitUnlocked }) {
                // Each array is written with its length, so a file made with a different card
                // count still reads.
                out.writeInt(a.length);
                for (boolean b : a) {
                    out.writeBoolean(b);
                }
            }
        });
    }

    private void loadRecords() throws IOException {
        if (!Files.exists(file("records.sav"))) {
            // Without the file, every unlock stays false.
            return;
        }
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file("records.sav")))) {
            global.read(in);
            for (boolean[] a : new boolean[][] { cardUnlocked, unitUnlocked }) {
                int n = in.readInt();
                for (int i = 0; i < n; i++) {
                    boolean b = in.readBoolean();
                    // Saved values past the current arrays are read and dropped; missing ones stay
                    // false.
                    if (i < a.length) {
                        a[i] = b;
                    }
                }
            }
        }
    }

    private interface Writer {
        void write(DataOutputStream out) throws IOException;
    }

    /** Writes a file of the save folder through a temporary file, so a failed save keeps the old one. */
    private void write(String name, Writer writer) throws IOException {
        Path tmp = file(name + ".tmp");
        try {
            Files.createDirectories(tmp.getParent());
            try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(tmp))) {
                writer.write(out);
            }
            // REPLACE_EXISTING puts the new file in place only after it has been fully written.
            Files.move(tmp, file(name), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // lastError gets the target path, not the exception message.
            lastError = file(name).toString();
            throw e;
        }
    }

    /** The changeable state of model objects: their public non-final int, long, boolean, String and array fields. */
    private static List<Field> stateFields(Object o) {
        List<Field> out = new ArrayList<>();
        // getFields returns public fields, inherited ones included, in no set order, which is why
        // each value is saved with its name. E.g. Building.stats and Card.stock are saved; private
        // fields such as flags are not.
        for (Field f : o.getClass().getFields()) {
            int m = f.getModifiers();
            Class<?> t = f.getType();
            if (!Modifier.isStatic(m) && !Modifier.isFinal(m) && (t == int.class || t == long.class || t == boolean.class
                    || t == String.class || t == int[].class || t == int[][].class || t == boolean[].class)) {
                out.add(f);
            }
        }
        return out;
    }

    private static void writeTable(DataOutputStream out, Object[] table) throws IOException {
        out.writeInt(table.length);
        for (Object o : table) {
            // A null slot, such as a gap between card ids, writes a count of 0.
            List<Field> fields = o == null ? List.of() : stateFields(o);
            out.writeInt(fields.size());
            for (Field f : fields) {
                out.writeUTF(f.getName());
                try {
                    writeValue(out, f.get(o));
                } catch (IllegalAccessException e) {
                    throw new IOException(e);
                }
            }
        }
    }

    private static void readTable(DataInputStream in, Object[] table) throws IOException {
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            int count = in.readInt();
            for (int k = 0; k < count; k++) {
                String name = in.readUTF();
                // The value is read before its field is looked up, so a name that cannot be
                // applied is skipped without losing the place in the stream.
                Object value = readValue(in);
                // Rows past the current table and null slots are read but not applied; a value of
                // the wrong type raises IllegalArgumentException and is skipped the same way.
                if (i < table.length && table[i] != null) {
                    try {
                        table[i].getClass().getField(name).set(table[i], value);
                    } catch (ReflectiveOperationException | IllegalArgumentException e) {
                        // a field this version no longer has: skipped
                    }
                }
            }
        }
    }

    private static void writeValue(DataOutputStream out, Object v) throws IOException {
        if (v == null) {
            // One tag byte, then the value.
            out.writeByte('N');
        } else if (v instanceof Integer i) {
            out.writeByte('I');
            out.writeInt(i);
        } else if (v instanceof Long l) {
            out.writeByte('J');
            out.writeLong(l);
        } else if (v instanceof Boolean b) {
            out.writeByte('Z');
            out.writeBoolean(b);
        } else if (v instanceof String s) {
            out.writeByte('S');
            out.writeUTF(s);
        } else if (v instanceof boolean[] a) {
            out.writeByte('C');
            out.writeInt(a.length);
            for (boolean b : a) {
                out.writeBoolean(b);
            }
        } else if (v instanceof int[] a) {
            out.writeByte('A');
            out.writeInt(a.length);
            for (int x : a) {
                out.writeInt(x);
            }
        } else {
            // Anything else has to be int[][], the only remaining type stateFields passes; each
            // row is written as a tagged int[], so a null row becomes 'N'.
            int[][] a = (int[][]) v;
            out.writeByte('B');
            out.writeInt(a.length);
            for (int[] row : a) {
                writeValue(out, row);
            }
        }
    }

    private static Object readValue(DataInputStream in) throws IOException {
        switch (in.readByte()) {
            case 'N':
                return null;
            case 'I':
                return in.readInt();
            case 'J':
                return in.readLong();
            case 'Z':
                return in.readBoolean();
            case 'S':
                return in.readUTF();
            case 'C': {
                boolean[] a = new boolean[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readBoolean();
                }
                return a;
            }
            case 'A': {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readInt();
                }
                return a;
            }
            case 'B': {
                int[][] a = new int[in.readInt()][];
                for (int i = 0; i < a.length; i++) {
                    a[i] = (int[]) readValue(in);
                }
                return a;
            }
            default:
                // An unknown tag ends the load with IOException.
                throw new IOException("bad save file");
        }
    }

    // ==== small state holders ====

    /** A list of animators with open fields items and count. */
    public static final class Pool {
        public Object[] items = new Object[16];
        public int count;

        public void add(Object o) {
            if (count == items.length) {
                // The array doubles when full: the 17th add makes room for 32.
                items = Arrays.copyOf(items, count * 2);
            }
            items[count++] = o;
        }

        void clear() {
            // Nulls the slots, so removed animators are no longer referenced.
            Arrays.fill(items, null);
            count = 0;
        }
    }

    /** The party's battle: its target group, its type (3 = mock battle) and the retreat. */
    public final class Battle {
        public Group target;
        public int type;

        /**
         * The party comes home and the map shows: its members are back as before the march
         * (villagers ready for the battle group, state 2; soldiers at home, 0) and the march ends.
         */
        public void retreat() {
            for (int id : partyIds) {
                characters[id].setState(characters[id].category == 0 ? 2 : 0);
            }
            // Cleared after the loop; arrive takes currentLeader before calling retreat.
            partyIds = new int[0];
            current.names[4] = "";
            marchTarget = -1;
            marchTotal = -1;
            target = null;
            // With the map on top, runQueue can open the panels waiting in later.
            ScreenRouter.show(map);
        }
    }

    /** A scripted sequence on the map; start shows the given cell. Nothing waits in this game's data. */
    public final class Scenario {
        private boolean waiting;

        public boolean isWaiting() {
            return waiting;
        }

        public void resume() {
            waiting = false;
        }

        public void start(Overlay cell) {
            // Selects the cell before the map is shown.
            map.selectOverlay(cell);
            ScreenRouter.show(map);
        }
    }

    /** Buildings owned but not placed, a list per card id. */
    public static final class Inventory {
        public final Vector<?>[] lists;

        Inventory(int cards) {
            // One empty list per card slot, gaps included.
            lists = new Vector<?>[cards];
            for (int i = 0; i < cards; i++) {
                lists[i] = new Vector<Object>();
            }
        }
    }

    /** A sound effect. The stand-in has no sound output, so playing one does nothing. */
    public static final class Sound {
        public void play() {
        }
    }

    /** The sound effects by cue number. */
    public static final class Audio {
        public final Sound[] effects = new Sound[64];

        Audio() {
            // Fills every cue, so play never meets null.
            Arrays.setAll(effects, i -> new Sound());
        }

        void play(int n) {
            // Cue numbers out of range do nothing.
            if (n >= 0 && n < effects.length) {
                effects[n].play();
            }
        }
    }
}
