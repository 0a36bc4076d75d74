/*
 * Keeps the village grid as a cells array of Overlay references, where every cell under one
 * building or one unreleased parcel points at the same Overlay, next to the all, byCard and byType
 * lists of placed Rules. refresh rebuilds the lists, housing, neighbour effects and working state
 * from all and the parcels, so changes to cells or all are followed by it. update runs each frame
 * while the map is on top: travellers step, a week is processed when the frame counter reaches the
 * interval, then keys drive browsing, placing or changing according to mode and step. save and
 * load write and rebuild the same data in matching order, load starting from a fresh newVillage.
 */
package screen;

import app.village.ScreenRouter;
import app.village.ScreenStack;
import app.village.VillagePanel;
import data.Animator;
import data.Overlay;
import data.Rules;
import data.Slot;
import data.Traveler;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import kairo.android.app.Display;
import kairo.android.app.Input;
import kairo.android.app.Screen;
import kairo.android.ui.Graphics;
import model.Building;
import model.Camera;
import model.Card;

/**
 * The village map (game.map): a grid of cells with the placed buildings, the
 * land parcels that still belong to others, the travellers walking about, and a cursor.
 * <pre>
 * arrows  move the cursor
 * OK      building: its page (18); parcel: land page (20); traveller: his page (48)
 * I (7)   the same; on an empty cell: forces information (27)
 * M (5)   the root menu (2), or the battle menu (6) while a battle runs
 * back    leaves placing, removing, moving or the overview
 * </pre>
 * The build menu (17) starts placing (beginPlacement), removing (setMode(REMOVE)) and moving
 * (selectOverlay(null)); there OK chooses, OK again confirms, back steps back. Time passes while
 * the map is on top: every WEEK_FRAMES frames (half as many with the setting 速度 高速, global.values[7] 1)
 * the buildings and villagers work, then game.nextWeek().
 */
public class VillageMap extends Screen {
    /** mode: browsing, placing a building, removing, moving, the whole map at a glance. */
    public static final int BROWSE = 0, PLACE = 1, REMOVE = 2, MOVE = 3, OVERVIEW = 7;
    /** The map is COLUMNS wide: the village's own HOME_ROWS rows, then the parcels row by row. */
    public static final int COLUMNS = 16, HOME_ROWS = 12;
    /**
     * Tiles are TILE pixels square; the status bar on top and the hint bar at the bottom are left
     * out of the rows that fit.
     */
    private static final int TILE = 15, STATUS_HEIGHT = 13, HINT_HEIGHT = 13;
    /**
     * STEP_FRAMES is the wait between a visiting traveller's steps; SHOPS_PER_VISIT caps how many
     * shops one visit buys from.
     */
    private static final int WEEK_FRAMES = 90, STEP_FRAMES = 6, SHOPS_PER_VISIT = 3;
    /**
     * Neighbours within EFFECT_RANGE cells affect a building; a goods shop works within
     * WORKSHOP_RANGE of a workshop, and a building that needs workers within WORKER_RANGE of a house.
     */
    public static final int EFFECT_RANGE = 3, WORKSHOP_RANGE = 21, WORKER_RANGE = 10;
    /** The card whose nearness lets a goods shop work (VillagePanel mode 18): it makes their goods. */
    public static final int WORKSHOP = 110;
    /** The price of moving a building (改变位置 in the build menu). */
    private static final int MOVE_PRICE = 20;
    /**
     * Ledger slots for game.earn and game.spend: sales for travellers' purchases, building for
     * construction and moves.
     */
    private static final int LEDGER_SALES = 0, LEDGER_BUILD = 2;
    /**
     * Indexes into game.current.values for month and week, both counted from zero (drawn with +1).
     */
    private static final int MONTH = 6, WEEK = 7;
    /** current.values[VISITORS]: the travellers who came, shown by the tally (13). */
    private static final int VISITORS = 55;

    /**
     * cells[row][column]: null is free land, an Overlay with a camera is a parcel still owned by
     * others, any other Overlay is a building whose top-left is (o.x, o.y).
     */
    public Overlay[][] cells;
    /** Placed buildings (Rules) per card id, per card type, and all of them. */
    public Vector[] byCard;
    public Vector[] byType;
    public Vector all = new Vector();
    /** The land parcels (data/cameras.tsv). */
    public Camera[] parcels;
    public Vector travelers = new Vector();
    public int mode;
    /** Placing, removing or moving: 0 choosing the cell, 1 waiting for the confirming OK. */
    public int step;
    /** Placing: 1 a new building, 2 one of a limited (flag 128) card's stock. */
    public int placeKind;
    public int cursorX, cursorY;
    /**
     * released[k] is true once parcel k has become village land; its cells then stay null, also
     * when layParcels runs again.
     */
    private boolean[] released;
    /**
     * placing is the card being placed in PLACE; moving is the building picked in REMOVE or MOVE
     * once step is 1.
     */
    private Card placing;
    private Overlay moving;
    /**
     * frames counts on from the start or load of the village and sets when weeks fall; scroll is
     * the first row shown outside OVERVIEW.
     */
    private int frames, scroll;
    private String notice = "";

    @Override
    public int getType() {
        return 2;
    }

    // ==== the village ====

    /** A new village: no buildings, the parcels all still owned by others, the travellers away. */
    public void newVillage() {
        Game game = Game.getInstance();
        // The parcels are read from the table once and kept across new villages; only released is
        // reset.
        if (parcels == null) {
            String[][] rows = Game.rows("cameras");
            parcels = new Camera[rows.length];
            for (int i = 0; i < rows.length; i++) {
                parcels[i] = new Camera(rows[i]);
            }
        }
        released = new boolean[parcels.length];
        // Only positive areas count, and layParcels gives a parcel with an area of zero or less no
        // cells.
        int area = 0;
        for (Camera c : parcels) {
            area += Math.max(c.area, 0);
        }
        // Rows round up: parcels totalling 40 cells need (40 + 15) / 16 = 3 rows after the 12 home
        // rows, 15 rows in all.
        cells = new Overlay[HOME_ROWS + (area + COLUMNS - 1) / COLUMNS][COLUMNS];
        layParcels();
        // One list per card type up to the highest type in game.cards, never fewer than two, so
        // byType[1], the houses read by refresh, always exists.
        int kinds = 2;
        for (Card c : game.cards) {
            if (c != null) {
                kinds = Math.max(kinds, c.type + 1);
            }
        }
        byCard = new Vector[game.cards.length];
        byType = new Vector[kinds];
        all = new Vector();
        travelers = new Vector();
        // Only characters with a visit interval who are not members walk in as travellers.
        for (Building b : game.characters) {
            if (b.visitInterval > 0 && !b.isMember()) {
                travelers.addElement(new Traveler(b));
            }
        }
        mode = BROWSE;
        step = placeKind = 0;
        placing = null;
        moving = null;
        cursorX = COLUMNS / 2;
        cursorY = HOME_ROWS / 2;
        frames = scroll = 0;
        notice = "";
        // cells is already set here, so refresh does not turn back into newVillage.
        refresh();
        sumProfits(game);
    }

    /** Parcel k takes its area's cells, row by row after the village's own rows. */
    private void layParcels() {
        // Parcel cells start just after the home rows and run on without gaps, so a parcel may
        // wrap onto the next row. A released parcel still advances the counter, so later parcels
        // keep their places.
        int cell = HOME_ROWS * COLUMNS;
        for (int k = 0; k < parcels.length; k++) {
            // All cells of one parcel share this Overlay, anchored at the parcel's first cell;
            // paint uses that anchor to draw the name once.
            Overlay land = new Overlay(parcels[k], cell % COLUMNS, cell / COLUMNS);
            for (int n = 0; n < parcels[k].area; n++, cell++) {
                if (!released[k]) {
                    cells[cell / COLUMNS][cell % COLUMNS] = land;
                }
            }
        }
    }

    /**
     * The card types whose profit sumProfits adds up: shops (3) and producers (5, 6).
     */
    private static boolean earns(Card c) {
        return c.type == 3 || c.type == 5 || c.type == 6;
    }

    /**
     * Brings the map up to date with the game: battle parcels (flag 32) of conquered lords become
     * village land; the lists, the neighbours' effects and the working state of every building;
     * villagers at home (state 0) without a house move into an empty one and work at a producer near it.
     */
    public void refresh() {
        Game game = Game.getInstance();
        if (cells == null) {
            newVillage();
            return;
        }
        // ownerIndex is range-checked first, so a parcel without a valid owning group is never
        // released here.
        for (int k = 0; k < parcels.length; k++) {
            Camera c = parcels[k];
            if (!released[k] && c.hasFlag(32) && c.ownerIndex >= 0 && c.ownerIndex < game.groups.length
                    && game.groups[c.ownerIndex].status == 2) {
                releaseParcel(k);
            }
        }
        // The per-card and per-type lists are rebuilt from scratch out of all, so all alone
        // carries the buildings between refreshes.
        for (int i = 0; i < byCard.length; i++) {
            byCard[i] = new Vector();
        }
        for (int i = 0; i < byType.length; i++) {
            byType[i] = new Vector();
        }
        for (int i = 0; i < all.size(); i++) {
            Rules r = (Rules) all.elementAt(i);
            byCard[r.card.id].addElement(r);
            byType[r.card.type].addElement(r);
        }
        // Every member of category 0 or 1 gets an Animator if he has none, so new members become
        // villagers at the next refresh.
        for (Building b : game.characters) {
            if (b.member && b.category <= 1 && game.findAnimator(b.id) == null) {
                game.addAnimator(new Animator(b));
            }
        }
        Game.Pool villagers = game.animatorLists[0];
        for (int i = 0; i < villagers.count; i++) {
            Animator a = (Animator) villagers.items[i];
            // A home is dropped when the building is gone or now names someone else, so home and
            // resident always point at each other.
            if (a.home != null && (!all.contains(a.home) || a.home.resident != a)) {
                a.home = null;
            }
        }
        // Houses are filled in list order, each taking the first homeless villager in state 0;
        // with 2 empty houses and 3 such villagers, the third stays homeless.
        for (int i = 0; i < byType[1].size(); i++) {
            Rules house = (Rules) byType[1].elementAt(i);
            if (house.resident != null && house.resident.home != house) {
                house.resident = null;
            }
            for (int k = 0; house.resident == null && k < villagers.count; k++) {
                Animator a = (Animator) villagers.items[k];
                if (a.home == null && a.getResident().state == 0) {
                    a.home = house;
                    house.resident = a;
                }
            }
        }
        // Effects and working state are set only after housing is settled, since canWork reads the
        // residents of houses.
        for (int i = 0; i < all.size(); i++) {
            Rules r = (Rules) all.elementAt(i);
            r.setNeighbours(neighbours(r));
            r.getSpec().mode = canWork(r) ? Rules.WORKING : Rules.WAITING;
        }
        // Workplaces come last because nearestProducer accepts only producers already marked
        // WORKING.
        for (int i = 0; i < villagers.count; i++) {
            Animator a = (Animator) villagers.items[i];
            // state 3: away with the army (VillagePanel.sendParty)
            a.workplace = a.home == null || a.getResident().state == 3 ? null : nearestProducer(a.home);
            a.start();
        }
    }

    /** The buildings that affect r, as int[]{x, y, effect}: those giving r's effect, less the same card (competitors). */
    private Vector neighbours(Rules r) {
        Vector out = new Vector();
        // Only the building's first effect type counts; a card with none (-1) gets no neighbours.
        int type = r.card.getEffectType(0);
        if (type == -1) {
            return out;
        }
        for (int i = 0; i < all.size(); i++) {
            Rules o = (Rules) all.elementAt(i);
            int d = distance(r, o);
            if (o == r || d > EFFECT_RANGE) {
                continue;
            }
            // Strength falls with distance: 3 at distance 1, 2 at 2, 1 at 3.
            int strength = EFFECT_RANGE + 1 - d;
            // The same card is tested before gives, so a building of the same card always counts
            // against r, even if it gives the effect.
            if (o.card.id == r.card.id) {
                out.addElement(new int[] { o.position.x, o.position.y, -strength });
            } else if (gives(o.card, type)) {
                out.addElement(new int[] { o.position.x, o.position.y, strength });
            }
        }
        return out;
    }

    private static boolean gives(Card c, int effect) {
        // Effect slots are read up to the first -1.
        for (int i = 0; c.getEffectType(i) != -1; i++) {
            if (c.getEffectType(i) == effect) {
                return true;
            }
        }
        return false;
    }

    private static int distance(Rules a, Rules b) {
        // Chebyshev distance between top-left positions: diagonal steps count as one, and the
        // building sizes are ignored.
        return Math.max(Math.abs(a.position.x - b.position.x), Math.abs(a.position.y - b.position.y));
    }

    /** Shops need goods and a workshop nearby, flag-32768 cards a household nearby, producers a product, houses a resident. */
    private boolean canWork(Rules r) {
        // A house works only while it has a resident; none of the checks below apply to it.
        if (r.card.type == 1) {
            return r.resident != null;
        }
        // A shop needs a goods id and at least one WORKSHOP building within WORKSHOP_RANGE.
        if (r.card.type == 3 && (r.goodsId == -1 || !near(r, byCard[WORKSHOP], WORKSHOP_RANGE, false))) {
            return false;
        }
        if (r.card.hasFlag(32768) && !near(r, byType[1], WORKER_RANGE, true)) {
            return false;
        }
        // Producers also need an output id; any other type works once the checks above pass.
        return !(r.card.type == 5 || r.card.type == 6) || r.getOutputId() != -1;
    }

    private static boolean near(Rules r, Vector list, int range, boolean inhabited) {
        for (int i = 0; i < list.size(); i++) {
            Rules o = (Rules) list.elementAt(i);
            // With inhabited set, only buildings that have a resident count.
            if (distance(r, o) <= range && (!inhabited || o.resident != null)) {
                return true;
            }
        }
        return false;
    }

    private Rules nearestProducer(Rules home) {
        Rules best = null;
        for (int i = 0; i < all.size(); i++) {
            Rules r = (Rules) all.elementAt(i);
            // Only a strictly shorter distance replaces best, so on a tie the building earlier in
            // all wins; null when no working producer is within WORKER_RANGE.
            if ((r.card.type == 5 || r.card.type == 6) && r.getSpec().mode == Rules.WORKING
                    && distance(home, r) <= WORKER_RANGE && (best == null || distance(home, r) < distance(home, best))) {
                best = r;
            }
        }
        return best;
    }

    /** The cells within r of (x, y): [dy + r][dx + r], null outside the map. */
    public Slot[][] getArea(int x, int y, int r) {
        // For r = 1 the array is 3 by 3 with (x, y) at [1][1]; cells past the map's edge stay
        // null.
        Slot[][] area = new Slot[2 * r + 1][2 * r + 1];
        for (int dy = -r; dy <= r; dy++) {
            for (int dx = -r; dx <= r; dx++) {
                if (inside(x + dx, y + dy)) {
                    area[dy + r][dx + r] = new Slot(x + dx, y + dy);
                }
            }
        }
        return area;
    }

    private boolean inside(int x, int y) {
        // Rows run to cells.length, which includes the parcel rows, so the cursor can go onto
        // parcels.
        return y >= 0 && y < cells.length && x >= 0 && x < COLUMNS;
    }

    /** The parcel of land camera cameraId becomes village land (a deed was handed in). */
    public void release(int cameraId) {
        // Every parcel with that id is released, then refresh rebuilds the lists and working
        // state.
        for (int k = 0; k < parcels.length; k++) {
            if (parcels[k].id == cameraId) {
                releaseParcel(k);
            }
        }
        refresh();
    }

    private void releaseParcel(int k) {
        released[k] = true;
        // Cells are cleared only where they hold an Overlay of this parcel's Camera, so buildings
        // keep their cells.
        for (Overlay[] row : cells) {
            for (int x = 0; x < row.length; x++) {
                if (row[x] != null && row[x].camera == parcels[k]) {
                    row[x] = null;
                }
            }
        }
    }

    // ==== what the panels start ====

    /** BROWSE (0), REMOVE (2: pick buildings to pull down) or OVERVIEW (7); ends placing or moving. */
    public void setMode(int mode) {
        this.mode = mode;
        // Resetting step and both picks drops any half-made choice whenever the mode changes.
        step = 0;
        placing = null;
        moving = null;
    }

    /** A building: the cursor goes to it. null: the player picks a building to move (MOVE). */
    public void selectOverlay(Overlay overlay) {
        setMode(overlay == null ? MOVE : BROWSE);
        if (overlay != null) {
            cursorX = overlay.x;
            cursorY = overlay.y;
        }
        scrollToCursor();
    }

    /**
     * Starts placing the building of card cardId: the cursor goes to the nearest free site; placeKind
     * tells a new building (1) from one of a limited card's stock (2). False when no site is free.
     */
    public boolean beginPlacement(int cardId) {
        Card card = Game.getInstance().cards[cardId];
        // Searches square rings of growing radius d around the cursor, testing only cells exactly
        // d away, so the first fit is as near as any. Within a ring, rows are scanned top to
        // bottom, each left to right. d runs past the map's height plus its width, so every cell
        // gets tested.
        for (int d = 0; d < cells.length + COLUMNS; d++) {
            for (int y = cursorY - d; y <= cursorY + d; y++) {
                for (int x = cursorX - d; x <= cursorX + d; x++) {
                    if (Math.max(Math.abs(x - cursorX), Math.abs(y - cursorY)) == d && fits(card, x, y, null)) {
                        setMode(PLACE);
                        placing = card;
                        // Cards with flag 128 take one from their stock when built; other cards
                        // are built new.
                        placeKind = card.hasFlag(128) ? 2 : 1;
                        cursorX = x;
                        cursorY = y;
                        notice = card.name;
                        scrollToCursor();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A villager just hired moves into the village: the cursor shows where he works or lives, and his
     * announcement (24) opens once the map is free.
     */
    public void showUnit(Building unit) {
        Game game = Game.getInstance();
        // A hired unit without an Animator gets one, and refresh then houses him and gives him a
        // workplace before the cursor moves.
        Animator a = game.findAnimator(unit.id);
        if (a == null) {
            a = new Animator(unit);
            game.addAnimator(a);
        }
        refresh();
        setMode(BROWSE);
        showVillager(a);
        VillagePanel p = new VillagePanel(24);
        p.ownerUnit = unit;
        // The announcement goes to game.queue rather than straight onto the screen stack.
        game.queue(p);
    }

    /**
     * Shows the villager on the map, alone (the menus close): the cursor goes to where he works,
     * else to his house.
     */
    public void showVillager(Animator animator) {
        // With neither workplace nor home, the cursor stays where it is and only the name is
        // shown.
        ScreenRouter.show(this);
        Rules at = animator.workplace != null ? animator.workplace : animator.home;
        notice = animator.getResident().name;
        if (at != null) {
            cursorX = at.position.x;
            cursorY = at.position.y;
        }
        scrollToCursor();
    }

    /** Scrolls the view to the cursor. */
    public void scrollToCursor() {
        // Scrolls by the least amount needed: with 19 rows in view and the cursor on row 25,
        // scroll becomes 25 - 19 + 1 = 7. The clamp then holds scroll between 0 and cells.length -
        // rows, and at 0 when the map is shorter than the view.
        int rows = visibleRows(TILE);
        if (cursorY < scroll) {
            scroll = cursorY;
        } else if (cursorY >= scroll + rows) {
            scroll = cursorY - rows + 1;
        }
        scroll = Math.max(0, Math.min(scroll, cells.length - rows));
    }

    /**
     * With no display a height of 320 is used: (320 - 26) / 15 = 19 rows at full tile size. Never
     * less than one row.
     */
    private static int visibleRows(int tile) {
        Display d = Display.getInstance();
        int h = d == null ? 320 : d.getHeight();
        return Math.max(1, (h - STATUS_HEIGHT - HINT_HEIGHT) / tile);
    }

    // ==== buildings on cells ====

    private static int width(Card c) {
        // The size follows the card's current direction and is at least one cell.
        return Math.max(1, c.getWidth(c.direction));
    }

    private static int height(Card c) {
        return Math.max(1, c.getHeight(c.direction));
    }

    /** Whether card's building fits with its top-left at (x, y), on free cells or those of ignore. */
    private boolean fits(Card card, int x, int y, Overlay ignore) {
        // Every covered cell must be on the map and either empty or part of ignore, which lets a
        // moved building overlap its own old place.
        for (int dy = 0; dy < height(card); dy++) {
            for (int dx = 0; dx < width(card); dx++) {
                if (!inside(x + dx, y + dy) || (cells[y + dy][x + dx] != null && cells[y + dy][x + dx] != ignore)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Writes value into every cell of the footprint at o's position: mark(o, o) claims the cells,
     * mark(o, null) frees them. The footprint must lie inside the map, which fits checks
     * beforehand.
     */
    private void mark(Overlay o, Overlay value) {
        Card card = o.getCard();
        for (int dy = 0; dy < height(card); dy++) {
            for (int dx = 0; dx < width(card); dx++) {
                cells[o.y + dy][o.x + dx] = value;
            }
        }
    }

    /**
     * The stored value is the price paid, which save writes out. The byCard and byType lists only
     * pick the building up at the next refresh.
     */
    private void put(Rules r, int value) {
        Overlay o = new Overlay(r, value);
        mark(o, o);
        all.addElement(r);
    }

    private void remove(Overlay o) {
        mark(o, null);
        all.removeElement(o.rules);
        // The resident is turned out before refresh, which then looks for another empty house for
        // him.
        if (o.rules.resident != null) {
            o.rules.resident.home = null;
            o.rules.resident = null;
        }
        refresh();
    }

    // ==== each frame ====

    @Override
    public boolean update() throws IOException, InterruptedException {
        Game game = Game.getInstance();
        Input input = Input.getInstance();
        ScreenStack stack = ScreenStack.getInstance();
        // A map shown before any village exists starts a new one.
        if (cells == null) {
            newVillage();
        }
        // the map's key guide: info and menu while browsing, back while placing, changing or in the overview
        String[] keys = Game.helpTexts;
        String browse = keys[7] + "\t" + keys[5];
        // The guide shows help texts 7 and 5 while browsing, adds 2 in the overview and shows only
        // 2 in the other modes, matching the keys handled below.
        input.setGuide(keys, mode == BROWSE ? browse : mode == OVERVIEW ? browse + "\t" + keys[2] : keys[2]);
        // Travellers move every frame before the week check, whatever the mode.
        walk(game);
        // With global.values[7] at 1 a week passes every 45 frames instead of 90. If the week left
        // another screen on top, the map stops here so its keys do not act underneath.
        if (++frames % (game.global.values[7] == 1 ? WEEK_FRAMES / 2 : WEEK_FRAMES) == 0) {
            week(game);
            if (stack.top() != this) {
                return true;
            }
        }
        int oldX = cursorX, oldY = cursorY;
        // Only one direction is taken per frame, in this order of priority.
        if (input.isRepeated(65536)) {
            cursorX--;
        } else if (input.isRepeated(262144)) {
            cursorX++;
        } else if (input.isRepeated(131072)) {
            cursorY--;
        } else if (input.isRepeated(524288)) {
            cursorY++;
        }
        // A step off the map is undone, so the cursor always stays on a cell.
        if (!inside(cursorX, cursorY)) {
            cursorX = oldX;
            cursorY = oldY;
        }
        if (cursorX != oldX || cursorY != oldY) {
            notice = "";
            // In MOVE the picked building stays picked while the cursor looks for its new site.
            if (step == 1 && mode != MOVE) {
                step = 0; // placing or removing: moving the cursor takes back the choice
                moving = null;
            }
            scrollToCursor();
        }
        boolean ok = input.isTriggered(1048576);
        if (mode == PLACE) {
            updatePlacing(game, ok);
        } else if (mode == REMOVE || mode == MOVE) {
            updateChanging(game, ok);
        } else if (ok || Game.pressed(7)) {
            open(game, ok);
        } else if (Game.pressed(5)) {
            // The battle menu replaces the root menu while game.battle has a target.
            stack.push(new VillagePanel(game.battle.target != null ? 6 : 2));
        } else if (Game.pressed(2) && mode == OVERVIEW) {
            setMode(BROWSE);
        }
        return true;
    }

    /** OK or I on the cursor's cell opens its page; I on an empty cell opens forces information. */
    private void open(Game game, boolean ok) {
        VillagePanel panel = null;
        Traveler t = travelerAt(cursorX, cursorY);
        Overlay o = cells[cursorY][cursorX];
        // A traveller on the cell comes before the building or parcel under him.
        if (t != null) {
            panel = new VillagePanel(48);
            panel.traveler = t;
        } else if (o != null && o.camera != null) {
            panel = new VillagePanel(20);
            panel.camera = o.camera;
        } else if (o != null) {
            panel = new VillagePanel(18);
            panel.cell = o;
        } else if (!ok) {
            panel = new VillagePanel(27);
        }
        if (panel != null) {
            ScreenStack.getInstance().push(panel);
        }
    }

    private void updatePlacing(Game game, boolean ok) {
        // A first back only takes back the pending confirmation; a second back leaves placing.
        if (Game.pressed(2)) {
            if (step == 1) {
                step = 0;
            } else {
                setMode(BROWSE);
            }
        } else if (ok && !fits(placing, cursorX, cursorY, null)) {
            notice = "无法在此建造";
        } else if (ok && step == 0) {
            step = 1;
        } else if (ok && (!game.canAfford(placing.price) || (placeKind == 2 && placing.stock <= 0))) {
            notice = "无法建造";
            step = 0;
        } else if (ok) {
            if (placeKind == 2) {
                placing.stock--;
            }
            // The price is spent and also stored as the Overlay's value.
            game.spend(placing.price, LEDGER_BUILD);
            put(new Rules(placing, cursorX, cursorY), placing.price);
            // notice takes the name before setMode clears placing.
            notice = placing.name;
            setMode(BROWSE);
            refresh();
        }
    }

    /** REMOVE: OK picks a building, OK again pulls it down. MOVE: OK picks one, OK on its new site moves it. */
    private void updateChanging(Game game, boolean ok) {
        // The cell under the cursor; only the step-0 pick reads it.
        Overlay o = cells[cursorY][cursorX];
        if (Game.pressed(2)) {
            if (step == 1) {
                step = 0;
                moving = null;
            } else {
                setMode(BROWSE);
            }
        } else if (ok && step == 0) {
            // Empty cells and overlays without rules, such as parcels, cannot be picked.
            if (o != null && o.rules != null) {
                moving = o;
                step = 1;
            }
        } else if (ok && mode == REMOVE) {
            // The cursor cannot have moved since the pick, because in REMOVE moving it resets
            // step, so this pulls down the building under it.
            remove(moving);
            setMode(BROWSE);
        } else if (ok && !fits(moving.getCard(), cursorX, cursorY, moving)) {
            notice = "无法在此建造";
        } else if (ok && !game.canAfford(MOVE_PRICE)) {
            notice = "资金不足";
        } else if (ok) {
            game.spend(MOVE_PRICE, LEDGER_BUILD);
            // The old cells are freed before the new ones are claimed. Both the Overlay and its
            // Rules take the new position, so drawing, distances and saving agree.
            mark(moving, null);
            moving.rules.position.x = moving.x = cursorX;
            moving.rules.position.y = moving.y = cursorY;
            mark(moving, moving);
            setMode(BROWSE);
            refresh();
        }
    }

    // ==== time ====

    /** One week: the buildings and villagers work, the game's week passes; at a new month the accounts close. */
    private void week(Game game) {
        // The month is read first so that a change made by nextWeek can be seen.
        int month = game.current.values[MONTH];
        // refresh first, so the buildings work with current lists and working state.
        refresh();
        for (int i = 0; i < all.size(); i++) {
            Rules r = (Rules) all.elementAt(i);
            // Only the workshop is handed the shops it supplies; every other building works with
            // null.
            r.work(game.entries, r.card.id == WORKSHOP ? shopsNear(r) : null);
        }
        Game.Pool villagers = game.animatorLists[0];
        for (int i = 0; i < villagers.count; i++) {
            ((Animator) villagers.items[i]).work(game.entries);
        }
        game.nextWeek();
        // At a month change, buildings and villagers both close their month, and then card profits
        // are summed again.
        if (game.current.values[MONTH] != month) {
            for (int i = 0; i < all.size(); i++) {
                ((Rules) all.elementAt(i)).endMonth();
            }
            for (int i = 0; i < villagers.count; i++) {
                ((Animator) villagers.items[i]).endMonth();
            }
            sumProfits(game);
        }
    }

    /** The working shops within WORKSHOP_RANGE of the workshop w: it makes their goods. */
    private Vector shopsNear(Rules w) {
        Vector out = new Vector();
        // Reads byType[3] as filled by the refresh at the start of week.
        for (int i = 0; i < byType[3].size(); i++) {
            Rules shop = (Rules) byType[3].elementAt(i);
            if (shop.getSpec().mode == Rules.WORKING && distance(w, shop) <= WORKSHOP_RANGE) {
                out.addElement(shop);
            }
        }
        return out;
    }

    /** Each earning card's profit is the sum of its buildings' (-1 for cards that earn nothing). */
    private void sumProfits(Game game) {
        for (Card c : game.cards) {
            if (c != null) {
                // Resetting first makes each call rebuild the totals: two shops of one card with
                // profits 30 and 12 give that card 42.
                c.profit = earns(c) ? 0 : -1;
            }
        }
        for (int i = 0; i < all.size(); i++) {
            Rules r = (Rules) all.elementAt(i);
            if (earns(r.card)) {
                r.card.profit += r.profit;
            }
        }
    }

    /** Travellers come every visitInterval frames through the gate, buy at a few shops and leave. */
    private void walk(Game game) {
        // The gate is the left edge of the middle home row, where visits start and end.
        int gateX = 0, gateY = HOME_ROWS / 2;
        for (int i = 0; i < travelers.size(); i++) {
            Traveler t = (Traveler) travelers.elementAt(i);
            // wait counts frames down; a traveller acts only when it reaches zero, then waits
            // STEP_FRAMES before his next step.
            if (--t.wait > 0) {
                continue;
            }
            t.wait = STEP_FRAMES;
            if (!t.visiting) {
                // A traveller who has since become a member starts no new visit.
                if (!t.getVisitor().isMember()) {
                    // A visit starts only if some shop can sell now, and is then counted in
                    // current.values[VISITORS]; otherwise he waits his whole visitInterval and
                    // tries again.
                    t.target = shopFor(null);
                    t.visiting = t.target != null;
                    if (t.visiting) {
                        game.current.values[VISITORS]++;
                    }
                    t.x = gateX;
                    t.y = gateY;
                    t.shopsLeft = SHOPS_PER_VISIT;
                }
                if (!t.visiting) {
                    t.wait = t.getVisitor().visitInterval;
                }
                continue;
            }
            int goalX = t.target != null ? t.target.position.x : gateX;
            int goalY = t.target != null ? t.target.position.y : gateY;
            // One cell per step, first along x and then along y, with no test of what stands on
            // the cells.
            if (t.x != goalX) {
                t.x += Integer.signum(goalX - t.x);
            } else if (t.y != goalY) {
                t.y += Integer.signum(goalY - t.y);
            } else if (t.target == null) {
                t.visiting = false;
                t.wait = t.getVisitor().visitInterval;
            } else {
                Rules shop = t.target;
                // A shop pulled down after being chosen sells nothing. A sale is logged in
                // purchases as {card id, goods id, amount} and earned in the sales ledger.
                int paid = all.contains(shop) ? shop.sell(game.entries) : 0;
                if (paid > 0) {
                    t.purchases.addElement(new int[] { shop.card.id, shop.goodsId, paid });
                    game.earn(paid, LEDGER_SALES);
                }
                // After SHOPS_PER_VISIT stops, or when no other shop qualifies, the target is null
                // and he heads back to the gate.
                t.target = --t.shopsLeft > 0 ? shopFor(shop) : null;
            }
        }
    }

    /** The working shop with goods on the shelf that its neighbours make the most attractive, not last. */
    private Rules shopFor(Rules last) {
        Rules best = null;
        for (int i = 0; i < all.size(); i++) {
            Rules r = (Rules) all.elementAt(i);
            // getValue(1) ranks the shops, and a tie keeps the earlier one in all. Only the last
            // shop is excluded, so a visit can go A, B, A.
            if (r != last && r.card.type == 3 && r.getSpec().mode == Rules.WORKING && r.getStock() > 0
                    && (best == null || r.getValue(1) > best.getValue(1))) {
                best = r;
            }
        }
        return best;
    }

    private Traveler travelerAt(int x, int y) {
        for (int i = 0; i < travelers.size(); i++) {
            Traveler t = (Traveler) travelers.elementAt(i);
            // Only visiting travellers stand on the map.
            if (t.visiting && t.x == x && t.y == y) {
                return t;
            }
        }
        return null;
    }

    // ==== drawing ====

    @Override
    public void paint(Graphics g) {
        Game game = Game.getInstance();
        Display d = Display.getInstance();
        // Without a display, the map paints for a 240 by 320 screen.
        int w = d == null ? 240 : d.getWidth();
        int h = d == null ? 320 : d.getHeight();
        g.setRgb(40, 60, 30);
        g.fillRect(0, 0, w, h);
        if (cells == null) {
            return;
        }
        // In OVERVIEW the tile shrinks so every row fits, between 2 and TILE pixels: 20 rows in
        // 320 pixels give min(15, 294 / 20) = 14.
        int tile = mode == OVERVIEW ? Math.max(2, Math.min(TILE, (h - STATUS_HEIGHT - HINT_HEIGHT) / cells.length)) : TILE;
        int first = mode == OVERVIEW ? 0 : scroll;
        // The grid is centred horizontally; left goes negative on a screen narrower than COLUMNS
        // tiles.
        int left = (w - COLUMNS * tile) / 2;
        int rows = Math.min(cells.length - first, visibleRows(tile));
        g.clipRect(0, STATUS_HEIGHT, w, rows * tile);
        for (int row = 0; row < rows; row++) {
            for (int x = 0; x < COLUMNS; x++) {
                Overlay o = cells[first + row][x];
                int px = left + x * tile, py = STATUS_HEIGHT + row * tile;
                if (o == null) {
                    // The two greens alternate by map row and column, so the checkerboard stays
                    // fixed while scrolling.
                    g.setColor((x + first + row) % 2 == 0 ? Graphics.rgb(120, 170, 80) : Graphics.rgb(112, 162, 74));
                    g.fillRect(px, py, tile, tile);
                } else if (o.camera != null) {
                    // parcels alternate in shade; those won by battle (flag 32) are redder
                    int shade = o.camera.id % 2 == 0 ? 0 : 18;
                    g.setRgb(o.camera.hasFlag(32) ? 170 - shade : 150 - shade, 125 - shade, 95 - shade);
                    g.fillRect(px, py, tile, tile);
                } else if (o.x == x && (o.y == first + row || row == 0)) {
                    drawBuilding(g, o, px, STATUS_HEIGHT + (o.y - first) * tile, tile);
                }
            }
        }
        // Parcel names are drawn only at full tile size, at each parcel's anchor cell.
        for (int row = 0; row < rows && tile == TILE; row++) {
            for (int x = 0; x < COLUMNS; x++) {
                Overlay o = cells[first + row][x];
                if (o != null && o.camera != null && o.x == x && o.y == first + row) {
                    g.setRgb(60, 40, 20);
                    g.drawString(o.camera.name, left + x * tile + 2, STATUS_HEIGHT + row * tile + 1);
                }
            }
        }
        for (int i = 0; i < travelers.size(); i++) {
            Traveler t = (Traveler) travelers.elementAt(i);
            // Only visiting travellers in the shown rows are drawn, as a dot half a tile wide.
            if (t.visiting && t.y >= first && t.y < first + rows) {
                g.setRgb(230, 90, 60);
                g.fillRoundRect(left + t.x * tile + tile / 4, STATUS_HEIGHT + (t.y - first) * tile + tile / 4, tile / 2, tile / 2);
            }
        }
        drawCursor(g, left, first, tile);
        g.resetClip();
        drawStatus(game, g, w, h);
    }

    private void drawBuilding(Graphics g, Overlay o, int px, int py, int tile) {
        Card card = o.getCard();
        int bw = width(card) * tile, bh = height(card) * tile;
        // The fill colour follows the card type, wrapping past the end of the table, with negative
        // types taken as 0.
        int[] colours = { 0x7fb0a0, 0xd8b070, 0x909090, 0x70a0e0, 0xa0a0a0, 0xc08050, 0xb07040, 0xc070c0, 0xc070c0, 0xc070c0 };
        g.setColor(colours[Math.max(0, card.type) % colours.length]);
        g.fillRect(px + 1, py + 1, bw - 2, bh - 2);
        g.setRgb(50, 40, 30);
        g.drawRect(px, py, bw, bh);
        // Labels, cut to two characters, are drawn only at full tile size.
        if (tile == TILE) {
            String name = o.rules.label;
            g.drawString(name.length() > 2 ? name.substring(0, 2) : name, px + 2, py + 1);
        }
        // A small red mark shows a building that is not WORKING.
        if (o.rules.getSpec().mode != Rules.WORKING) {
            g.setRgb(200, 40, 40);
            g.fillRect(px + bw - 4, py + 2, 2, 2);
        }
    }

    private void drawCursor(Graphics g, int left, int first, int tile) {
        int cw = 1, ch = 1;
        int colour = Graphics.rgb(255, 240, 80);
        // While placing, the cursor takes the card's size, cyan where it fits and red where it
        // does not.
        if (mode == PLACE) {
            cw = width(placing);
            ch = height(placing);
            colour = fits(placing, cursorX, cursorY, null) ? Graphics.rgb(80, 240, 255) : Graphics.rgb(255, 60, 60);
        } else if (moving != null) {
            Card card = moving.getCard();
            g.setRgb(255, 60, 60);
            g.drawRect(left + moving.x * tile, STATUS_HEIGHT + (moving.y - first) * tile, width(card) * tile, height(card) * tile);
            if (mode == MOVE) {
                cw = width(card);
                ch = height(card);
                colour = fits(card, cursorX, cursorY, moving) ? Graphics.rgb(80, 240, 255) : Graphics.rgb(255, 60, 60);
            }
        }
        g.setColor(colour);
        int x = left + cursorX * tile, y = STATUS_HEIGHT + (cursorY - first) * tile;
        g.drawRect(x, y, cw * tile, ch * tile);
        // A double frame marks step 1, waiting for the confirming OK.
        if (step == 1) {
            g.drawRect(x + 1, y + 1, cw * tile - 2, ch * tile - 2);
        }
    }

    /** Top: village name, money, month and week. Bottom: what OK does now, or the last notice. */
    private void drawStatus(Game game, Graphics g, int w, int h) {
        g.setRgb(30, 30, 30);
        g.fillRect(0, 0, w, STATUS_HEIGHT);
        g.fillRect(0, h - HINT_HEIGHT, w, HINT_HEIGHT);
        g.setRgb(255, 255, 255);
        String name = game.current.names[0] == null ? "" : game.current.names[0];
        g.drawString(name, 3, 0);
        g.drawString(Game.formatNumber(game.money), w / 2, 0, 2);
        g.drawString((game.current.values[MONTH] + 1) + "月" + (game.current.values[WEEK] + 1) + "周", w - 3, 0, 4);
        String[] hints = { "确定:情报  M:菜单  I:势力", "确定:选择场所  再次确定:建造", "确定:选择建筑  再次确定:撤除",
            "确定:选择建筑  确定:新位置" };
        // A notice replaces the hint until the cursor moves; modes past the hint table, such as
        // OVERVIEW, show the browsing hint.
        String hint = notice.isEmpty() ? (mode < hints.length ? hints[mode] : hints[0]) : notice;
        g.drawString(hint, 3, h - HINT_HEIGHT);
    }

    // ==== saving ====

    private static Card card(Game game, int id) {
        // Cards are looked up by their id field, not by index; an unknown id in a save stops
        // loading with an exception.
        for (Card c : game.cards) {
            if (c != null && c.id == id) {
                return c;
            }
        }
        throw new IllegalStateException("no card " + id);
    }

    public void save(DataOutputStream out) throws IOException {
        // Order: released flags, villager ids, buildings (card, position, value, resident id, then
        // the building's own data), travellers with their purchases, then cursor and frame
        // counter; load reads them back in the same order.
        out.writeInt(released.length);
        for (boolean r : released) {
            out.writeBoolean(r);
        }
        Game.Pool villagers = Game.getInstance().animatorLists[0];
        out.writeInt(villagers.count);
        for (int i = 0; i < villagers.count; i++) {
            out.writeInt(((Animator) villagers.items[i]).getResident().id);
        }
        out.writeInt(all.size());
        for (int i = 0; i < all.size(); i++) {
            Rules r = (Rules) all.elementAt(i);
            // The building's Overlay is taken from its top-left cell, which mark gave to it.
            Overlay o = cells[r.position.y][r.position.x];
            out.writeInt(r.card.id);
            out.writeInt(r.position.x);
            out.writeInt(r.position.y);
            out.writeInt(o.getValue());
            out.writeInt(r.resident == null ? -1 : r.resident.getResident().id);
            r.save(out);
        }
        out.writeInt(travelers.size());
        for (int i = 0; i < travelers.size(); i++) {
            Traveler t = (Traveler) travelers.elementAt(i);
            out.writeInt(t.getVisitor().id);
            out.writeInt(t.purchases.size());
            for (int k = 0; k < t.purchases.size(); k++) {
                // Each purchase goes out as its three ints.
                for (int v : (int[]) t.purchases.elementAt(k)) {
                    out.writeInt(v);
                }
            }
        }
        out.writeInt(cursorX);
        out.writeInt(cursorY);
        out.writeInt(frames);
    }

    /** Reads what save wrote; Game has already read the cards, villagers and the rest. */
    public void load(DataInputStream in) throws IOException {
        Game game = Game.getInstance();
        // newVillage resets everything first, so the saved state is laid over an empty village.
        newVillage();
        boolean[] was = new boolean[in.readInt()];
        for (int k = 0; k < was.length; k++) {
            was[k] = in.readBoolean();
            // Flags past the current number of parcels are read and ignored.
            if (was[k] && k < released.length) {
                releaseParcel(k);
            }
        }
        for (int n = in.readInt(); n > 0; n--) {
            int id = in.readInt();
            // Villagers are rebuilt by character id; an Animator that already exists is kept.
            if (game.findAnimator(id) == null) {
                game.addAnimator(new Animator(game.characters[id]));
            }
        }
        for (int n = in.readInt(); n > 0; n--) {
            // Java evaluates arguments left to right, so the card id, x and y are read in the
            // order save wrote them.
            Rules r = new Rules(card(game, in.readInt()), in.readInt(), in.readInt());
            int value = in.readInt();
            int resident = in.readInt();
            r.load(in);
            // A resident with no Animator gets one here. Home and resident are linked before put,
            // and refresh at the end keeps the pair.
            if (resident >= 0) {
                Animator a = game.findAnimator(resident);
                if (a == null) {
                    a = new Animator(game.characters[resident]);
                    game.addAnimator(a);
                }
                a.home = r;
                r.resident = a;
            }
            put(r, value);
        }
        travelers = new Vector();
        for (int n = in.readInt(); n > 0; n--) {
            // Only the visitor and the purchases are read back; everything else in a Traveler
            // comes from its constructor.
            Traveler t = new Traveler(game.characters[in.readInt()]);
            for (int k = in.readInt(); k > 0; k--) {
                t.purchases.addElement(new int[] { in.readInt(), in.readInt(), in.readInt() });
            }
            travelers.addElement(t);
        }
        cursorX = in.readInt();
        cursorY = in.readInt();
        frames = in.readInt();
        // refresh rebuilds the lists and working state, sumProfits the card totals, and
        // scrollToCursor brings the restored cursor into view.
        refresh();
        sumProfits(game);
        scrollToCursor();
    }
}
