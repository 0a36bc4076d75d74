package app.village;

import java.util.Vector;

import kairo.android.ui.Graphics;
import kairo.android.ui.TextBox;
import kairo.android.ui.Widget;
import kairo.android.util.LocaleUtil;
import kairo.android.util.StringUtil;
import model.Building;
import model.Camera;
import model.Card;
import model.Entry;
import model.Group;
import model.Icon;
import model.Profile;
import model.Sprites;
import data.Animator;
import data.Overlay;
import data.Rules;
import graphics.Bar;
import screen.Game;

public final class VillagePanel extends BasePanel
{
    private static final int MODE_MENU = 2;
    private static final int MODE_CLOTH = 16;

    private static final int[][] TERRAIN_TABLE = {
        {0, 0, 13, 0}, {0, 2, 13, 0}, {3, 2, 3, 1}, {0, 2, 3, 1}, {5, 2, 3, 1}, {0, 2, 3, 1}, {0, 2, 0, 1}, {0, 0, 13, 0}, {0, 2, 13, 0}, {0, 2, 13, 0}, {0, 0, 13, 0}, {0, 2, 13, 0}, {0, 0, 13, 0},
        {0, 0, 13, 0}, {0, 0, 13, 0}, {0, 0, 13, 0}, {0, 2, 0, 1}, {0, 2, 0, 0}, {0, 2, 13, 0}, {0, 2, 13, 0}, {0, 2, 13, 0}, {6, 2, 13, 0}, {16, 2, 13, 0}, {0, 0, 13, 0}, {0, 0, 13, 0}, {0, 0, 13, 0},
        {0, 0, 13, 0}, {0, 2, 13, 0}, {0, 2, 13, 0}, {11, 2, 13, 0}, {0, 2, 13, 0}, {16, 2, 13, 0}, {0, 2, 13, 0}, {0, 2, 13, 0}, {0, 0, 13, 0}, {0, 2, 13, 0}, {0, 2, 13, 0}, {0, 2, 13, 0}, {0, 2, 13, 0},
        {0, 2, 13, 0}, {0, 2, 13, 0}, {0, 2, 13, 0}, {0, 2, 13, 0}, {16, 2, 13, 0}, {0, 0, 13, 0}, {0, 2, 13, 0}, {2, 2, 13, 1}, {0, 2, 13, 0}, {0, 2, 13, 0}
    };

    private static final String[] TEXT_LABELS = {
        "系统", "保存", "更改设定", "游戏方法", "最高得分", "游戏结束", "继续游戏", "从头开始",
        "删除存档", "标题画面", "情报", "建筑", "村民 ", "进行修习", "装备", "强度", "地图", "人材启用", "商人", "研究 ",
        "材料情报 ", "村落情报 ", "撤退", "建筑一览 ", "收支报告 ", "兵力", "等级", "攻击 ", "防御 ", "体力 ", "腕力 ", "射击 ", "劳动 ", "配属 ", "技能 ", "动物图鉴"
    };

    /**
     * COST_TABLE, VALUE_TABLE and LEVEL_COUNTS have 11 entries, the same as SUMMARY_TEXTS.
     */
    private static final int[] COST_TABLE = {400, 400, 400, 400, 400, 1000000, 400, 400, 400, 400, 1000000};
    private static final int[] VALUE_TABLE = {16, 2800, 220000, 10000, 60000, 100, 60000, 40000, 1000, 100, 100};

    private static final String[] SUMMARY_TEXTS = {
        "最终资金  <0>", "幕府兵力  <0>  ", "攻略势力  <0>个", "村民Lv    <0>  ", "演练场Lv  <0>  ", "小计 <0>P", "村民      <0>人", "研究      <0>个",
        "来访      <0>人", "天下统一  <0>  ", "合计 <0>P !!"
    };

    private static final int[] FIELD_INDEXES = {6, 11};

    private static final int[] LEVEL_COUNTS = {2, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1};

    // Menu item names
    protected static final String[] MENU_NAMES = {"画面", "窗体更换", "速度", "BGM", "音效", "画面旋转"};

    // Menu choice labels for each menu item (index matches MENU_NAMES)
    protected static final String[][] OPTION_NAMES = {{"画面优先", "速度优先"}, {"无效", "有效", "自动"}, {"高速", "普通"}, new String[0], new String[0], {"自动", "固定"}};

    /**
     * OPTION_FLAGS, OPTION_DEFAULTS and OPTION_KINDS each hold six entries, one per MENU_NAMES
     * item.
     */
    protected static final int[] OPTION_FLAGS = {393216, 524288, 458752, 589824, 655360, 786432};

    protected static final boolean[] OPTION_DEFAULTS = {true, false, true, false, false, false};

    protected static final int[] OPTION_KINDS = {2, 3, 2, 6, 6, 2};

    private static final int[] PANEL_WIDTHS = {82, 75, 42};

    private static Object[] POOL = new Object[3];

    public int slotCount;

    public Vector entries;

    public Vector[] groupedItems;

    public boolean[] markers;

    public data.Icon background;

    public int subMode;

    public int food;

    public int buildingId;

    public int phase;

    public long timestamp;

    private int lastFrame;

    private int scrollOffset;

    private int animFrame;

    private int animFrame2;

    private int animTicks;

    private int groupIndex;

    private int[][][] dataRows;

    private boolean canSelect;

    private VillagePanel parent;

    private int lineCount;

    private TextBox panel;

    private int[][] filterTable;

    private String[] labels;

    private int lineIndex;

    private int itemCount;

    private String caption;

    private int category;

    private int cost;

    private int[] costs;

    private int[] values;

    private String[] names;

    private int count;

    private Widget[] widgets;

    private int phase2;

    private String[] texts;

    private long[] maxValues;

    private long[] amounts;

    public int depth;

    public int kind;

    public int counter;

    public float ratio;

    public String title;

    public String[] entries2;

    public int target;

    public int defaultIndex;

    public Animator animator;

    public Overlay cell;

    public Rules profile;

    public Building building;

    public Camera camera;

    public Entry character;

    public Icon effectList;

    public Group drawable;

    public Card card;

    public int[] ids;

    public int[] counts;

    public int[][] columnIds;

    public int[] choices;

    public int cachedIndex;

    public int lastPage;

    public int discount;

    public int actionCode;

    private int lineHeight;

    public boolean busy;

    public int mode;

    private int selectedRow;

    private int offsetX;

    private int offsetY;

    public VillagePanel()
    {
        super(5);
        cachedIndex = -1;
        lastPage = 0;
        discount = 0;
        actionCode = -1;
        lineHeight = 26;
        busy = true;
    }

    public VillagePanel(int mode)
    {
        super(5);
        cachedIndex = -1;
        lastPage = 0;
        discount = 0;
        actionCode = -1;
        lineHeight = 26;
        this.mode = mode;
        selectedRow = 0;
        busy = true;
    }

    public VillagePanel(int mode, int offsetX, int offsetY)
    {
        super(5);
        cachedIndex = -1;
        lastPage = 0;
        discount = 0;
        actionCode = -1;
        lineHeight = 26;
        this.mode = mode;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        selectedRow = 0;
        busy = true;
    }

    public static VillagePanel createPanel(int id)
    {
        VillagePanel panel = new VillagePanel(12);
        panel.buildingId = id;
        return panel;
    }

    /**
     * The child keeps a reference to this panel as its parent.
     */
    private VillagePanel createChild(int mode, int offsetX, int offsetY, int lineCount)
    {
        VillagePanel panel = new VillagePanel(mode, offsetX, offsetY);
        panel.parent = this;
        panel.lineCount = lineCount;
        return panel;
    }

    /**
     * Builds a selection panel from names, stopping at the first empty name. When caption is
     * non-null, each name is formatted with it and written back into the caller's array.
     */
    public static VillagePanel createItemPanel(int defaultValue, int category, String[] names, String caption)
    {
        Game game = Game.getInstance();
        Vector items = new Vector();
        for (int j = 0; j < names.length && names[j].length() != 0; j++)
        {
            if (caption != null)
                names[j] = game.format(names[j], caption);
            items.addElement(names[j]);
        }

        // Guarantees entries2 has at least one element, so entries2[0] below is always valid even
        // when names is empty or starts with "".
        if (items.size() == 0)
            items.addElement("");

        // A default of -1 falls back to saveData.ints[13]; if that is also -1, the index becomes
        // 0.
        if (defaultValue == -1)
            defaultValue = game.saveData.ints[13];

        int index = defaultValue == -1 ? 0 : defaultValue;
        VillagePanel panel = new VillagePanel();
        panel.caption = caption;
        panel.mode = 0;
        panel.offsetX = 0;
        panel.offsetY = 0;
        panel.selectedRow = 0;
        panel.defaultIndex = index;
        panel.category = category;
        panel.cost = -1;
        panel.entries2 = new String[items.size()];
        for (int k = 0; k < items.size(); k++)
            panel.entries2[k] = (String)items.elementAt(k);

        panel.lineIndex = 0;
        panel.panel = createTitle(Graphics.rgb(7, 7, 7), panel.entries2[panel.lineIndex]);
        return panel;
    }

    /**
     * The record is tab-separated: field 0 is the default index (-1 means use saveData.ints[13]),
     * field 1 the category, field 2 the cost, and every later field one entry. Fewer than four
     * fields leaves entries2 empty, and entries2[0] below then throws; a non-numeric field in 0..2
     * throws NumberFormatException.
     */
    public static VillagePanel createFromRecord(int recordIndex, String caption)
    {
        String record = Game.records[recordIndex];
        Game game = Game.getInstance();
        if (caption != null)
            record = game.format(record, caption);
        String[] fields = StringUtil.split(record, "\t", true, false);
        int parseInt = Integer.parseInt(fields[0]);
        if (parseInt == -1)
            parseInt = game.saveData.ints[13];

        int index = parseInt == -1 ? 0 : parseInt;
        VillagePanel panel = new VillagePanel();
        panel.caption = caption;
        panel.mode = 0;
        panel.offsetX = 0;
        panel.offsetY = 0;
        panel.selectedRow = 0;
        panel.defaultIndex = index;
        panel.category = Integer.parseInt(fields[1]);
        panel.cost = Integer.parseInt(fields[2]);
        panel.entries2 = new String[fields.length - 3];
        System.arraycopy(fields, 3, panel.entries2, 0, fields.length - 3);
        panel.lineIndex = 0;
        panel.panel = createTitle(Graphics.rgb(7, 7, 7), panel.entries2[panel.lineIndex]);
        return panel;
    }

    private static TextBox createTextBox(int x, int y, int pad, int w, int h, String text, boolean wrap)
    {
        TextBox textBox = new TextBox(wrap);
        textBox.setPosition(x, y);
        textBox.setLimit(3000);
        textBox.setWidth(w);
        textBox.setHeight(h);
        TextBox.prepare();
        // A null text leaves the box empty; the text is capped at 3000 by setLimit.
        if (text != null)
            textBox.setText(text);
        return textBox;
    }

    // Keeps the given row inside the visible range of rows.
    private void adjustScroll(int total, int visible, int row)
    {
        if (total > 0)
        {
            if (row >= scrollOffset + visible)
                scrollOffset = row - (visible - 1);
            if (row < scrollOffset)
                scrollOffset = row;
            while (scrollOffset > 0 && total < scrollOffset + visible)
                scrollOffset--;
        }
    }

    private void drawLayers(Group group, int[] layers)
    {
        game.layerIds = layers;
        // Stores the layer ids as a comma-joined string, e.g. {3, 7} gives "3,7". It is rebuilt
        // from scratch on every call.
        game.saveData.texts[4] = "";
        for (int i = 0; i < game.layerIds.length; i++)
        {
            if (i != 0)
                game.saveData.texts[4] += ",";
            game.saveData.texts[4] += game.layerIds[i];
        }

        // Every id must be a valid index into game.buildings. Each building's animator is reset
        // and restarted before the building moves to state 3.
        for (int k = 0; k < layers.length; k++)
        {
            Building building = game.buildings[layers[k]];
            Animator animator = game.getAnimator(building.animatorId);
            animator.reset();
            animator.start();
            game.addAnimator(animator);
            building.setState(3);
        }

        game.setGroup(group);
    }

    private void drawSprites(Sprites sprites, int x, int y, int limit, int dx, int dy)
    {
        game.resetSprites();
        int baseY = y + dx + dy;
        for (int row = 0; row < sprites.cells.length; row++)
        {
            int[] spec = sprites.cells[row][0];
            // Row spec layout: [0] profile index (-1 or an empty spec skips the row), [1] first
            // column, [2] y override (0 means use profile.offsets[1]), [3] column step, then pairs
            // from index 4 where only the second value of each pair is read. An odd count of
            // trailing values reads past the end of the array.
            if (spec.length != 0 && spec[0] != -1)
            {
                Profile profile = game.profiles[spec[0]];
                int step = spec[3];
                if (step == 0 && profile.hasFlag(4))
                    step = profile.spacing;
                // The column test is col < limit + step, so one column at or past limit is still
                // drawn.
                for (int col = spec[1]; col < limit + step; col += step)
                {
                    for (int k = 4; k < spec.length; k += 2)
                    {
                        int partY;
                        int offset = spec[k + 1];
                        if (spec[2] == 0)
                            partY = offset + profile.offsets[1];
                        else
                            partY = offset + spec[2];
                        // Each profile layer spans 100000 depth units, counting down. With layer
                        // 2, offsets[0] 40 and partY 10, depth is -100000 + 30 * 100 = -97000.
                        // Kind 0 profiles sit at a fixed -50000 inside their layer.
                        int depthBase = (profile.layer - 1) * -100000;
                        int layer;
                        if (profile.kind == 0)
                            layer = depthBase - 50000;
                        else
                            layer = depthBase + (-partY + profile.offsets[0]) * 100;
                        int localY = profile.offsets[0] - partY;
                        if (profile.imageIds[0] != -1)
                        {
                            game.addSprite(17, -1, layer, 0, profile.imageIds[0], x + col, baseY + localY);
                        } else
                        {
                            game.addSpriteWithAlpha(0, 17, -1, layer, 0, profile.imageIds[0], x + col, baseY + localY, 0, -1, 255);
                        }
                    }

                    // A step of 0 would leave col unchanged and loop forever, so a zero step draws
                    // exactly one column.
                    if (step == 0)
                        break;
                }

            }
        }
    }

    private void drawPanel(Graphics canvas, int panelIndex)
    {
        drawPanelRows(canvas, panelIndex, true);
    }

    /**
     * With n filter rows the panel is n * (lineHeight - 1) + 3 pixels high; 5 rows at lineHeight
     * 26 give 128. Rows overlap by one pixel because each advances by lineHeight - 1.
     */
    private void drawPanelRows(Graphics canvas, int panelIndex, boolean showCursor)
    {
        int rowStep = lineHeight - 1;
        int height = filterTable.length * rowStep + 3;
        int width = PANEL_WIDTHS[panelIndex];
        int originX;
        // Shifts the panel left or up so that, after the canvas translation, it stays inside the
        // display.
        if (canvas.getTranslateX() + width > display.getWidth())
            originX = display.getWidth() - width - canvas.getTranslateX();
        else
            originX = 0;
        int originY;
        if (canvas.getTranslateY() + height > display.getHeight())
            originY = display.getHeight() - height - canvas.getTranslateY();
        else
            originY = 0;
        canvas.setColor(Graphics.rgb(32, 32, 32));
        // animFrame2 runs 0..3 as an open animation, so the panel is drawn at animFrame2 thirds of
        // its full size and reaches full size at 3.
        canvas.fillRect(originX, originY, animFrame2 * width / 3, animFrame2 * height / 3);
        canvas.setColor(Graphics.rgb(149, 76, 11));
        float innerWidth = (width - 1) * animFrame2 / 3;
        // Shrinking height first leaves a one-pixel strip of the dark backing below the brown
        // fill.
        height--;
        canvas.fillRect(originX, originY, innerWidth, height * animFrame2 / 3);
        canvas.setColor(Graphics.rgb(87, 44, 23));
        canvas.fillRect(originX, originY, (width - 1) * animFrame2 / 3, 0.0F);
        for (int row = 0; row < filterTable.length; row++)
        {
            // Filter row: [0] indexes TEXT_LABELS and selects the icon and notice checks, [1] of 0
            // greys the label out.
            int[] filter = filterTable[row];
            int size = (animFrame2 * 1000) / 3;
            // Each panel index uses two frame tones, the odd one for the selected row.
            int tone = panelIndex * 2;
            if (row == selectedRow)
                tone++;
            game.drawFrame(canvas, originX + 1, rowStep * row + (originY + 1), game.images.frames[26], game.images.sheet, tone, size, size, -1, lineHeight);
            int textX = originX + 10;
            if (panelIndex == 0)
                textX += 10;
            int rowY = originY + 5 + rowStep * row;
            if (lineHeight == 24)
                rowY--;
            int lineY = rowY + 3;
            // The label is trimmed after translation, so trailing spaces in TEXT_LABELS do not
            // shift the layout.
            String text = LocaleUtil.translate(TEXT_LABELS[filter[0]]).trim();
            int drawX;
            if (mode == MODE_MENU)
            {
                int iconIndex = 0;
                int type = filter[0];
                if (type == 10)
                    iconIndex = 1;
                if (type == 0)
                    iconIndex = 5;
                if (type == 11)
                    iconIndex = 0;
                if (type == 12)
                    iconIndex = 2;
                if (type == 18)
                    iconIndex = 4;
                if (type == 19)
                    iconIndex = 3;
                if (type == 25)
                    iconIndex = 6;
                if (lineHeight == 26)
                    Game.drawTile(canvas, textX - 16, rowY - 1, game.images.frames[20], iconIndex, 19, 19);
                else
                    Game.drawTile(canvas, textX - 16, rowY + 0, game.images.frames[20], iconIndex, 17, 17);
                drawX = width / 2 + originX + 9;
                // The touch id carries the row in its low bits, ORed with 0x20000.
                Bar.addTouchArea(canvas, 8, originX, originY + rowStep * row, width, rowStep, 0x20000 | row);
            } else
            {
                if (mode == MODE_CLOTH)
                    drawX = textX - 4;
                else
                    drawX = textX;
                if (!LocaleUtil.isLocalized())
                    drawX -= 3;
                if (!LocaleUtil.isLocalized() && mode == MODE_CLOTH)
                    drawX += 3;
                Bar.addTouchArea(canvas, 9, originX, originY + rowStep * row, width, rowStep, 0x20000 | row);
            }
            if (row == selectedRow)
                lineY--;
            if (filter[1] == 0)
                canvas.setColor(Graphics.rgb(128, 128, 128));
            else
            if (row != selectedRow)
                canvas.setColor(Graphics.rgb(182, 196, 170));
            else
                canvas.setColor(Graphics.rgb(6, 11, 22));
            if (mode == MODE_MENU)
                canvas.drawString(text, drawX, lineY, 2);
            else
                canvas.drawText(text, (float)drawX, (float)lineY);
            // A mark is shown when any matching unit or entry has its notice flag set; the loops
            // stop at the first hit.
            int kind = filter[0];
            boolean marked = false;
            if (kind == 11)
            {
                for (int j = 0; j < game.units.length && !marked; j++)
                    if (game.units[j] != null)
                        marked = game.units[j].notice;

            }
            if (kind == 19)
            {
                for (int j = 0; j < game.entries.length && !marked; j++)
                {
                    Entry entry = game.entries[j];
                    if (entry != null && entry.category == 1 && entry.linkedId != -1)
                        marked = game.entries[j].notice;
                }

            }
            if (kind == 18)
            {
                for (int j = 0; j < game.entries.length && !marked; j++)
                {
                    Entry entry = game.entries[j];
                    if (entry != null && entry.category == 3 && entry.hasFlag(8) && (entry.amount > 0 || entry.available))
                        marked = game.entries[j].notice;
                }

            }
            // Kind 25 is marked when any of saveData.ints[42] to ints[45] equals 1.
            if (kind == 25)
            {
                for (int j = 0; j < 4 && !marked; j++)
                    if (game.saveData.ints[j + 42] == 1)
                        marked = true;

            }
            if (marked)
                game.images.drawMark(canvas, textX - 18, rowY - 1, 28);
            if (row == selectedRow && showCursor)
            {
                if (Game.isFocused(this))
                {
                    int offset = 0;
                    if (panelIndex == 2)
                        offset = 3;
                    // The cursor goes to the right of the panel when it starts left of x 120, and
                    // to the left of it otherwise.
                    if (originX < 120)
                        game.images.frames[10].draw(canvas, offset + (originX + 1 + width + 1), originY + 5 + rowStep * row + 8, game.images.sheet);
                    else
                        game.images.frames[11].draw(canvas, originX - 2, originY + 5 + rowStep * row + 8, game.images.sheet);
                }
            }
        }

    }

}
