package app.village;

import battle.Fighter;
import data.Animator;
import data.Overlay;
import data.Rules;
import data.Slot;
import data.Traveler;
import graphics.Bar;
import graphics.Effect;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;
import kairo.android.anim.Tween;
import kairo.android.app.Screen;
import kairo.android.event.Event;
import kairo.android.event.EventTarget;
import kairo.android.touch.TouchOption;
import kairo.android.ui.Font;
import kairo.android.ui.Graphics;
import kairo.android.ui.Host;
import kairo.android.ui.RichText;
import kairo.android.ui.Sprite;
import kairo.android.ui.SpriteSheet;
import kairo.android.ui.TextBox;
import kairo.android.util.Bits;
import kairo.android.util.ByteChunkList;
import kairo.android.util.Bytes;
import kairo.android.util.LocaleUtil;
import kairo.android.util.StringUtil;
import kairo.app.core.Actions;
import model.Building;
import model.Camera;
import model.Card;
import model.Entry;
import model.Group;
import model.Icon;
import model.Profile;
import model.Sprites;
import screen.Game;
import screen.VillageMap;
import text.TextField;
import widget.Label;


/**
 * Village screen panel whose mode field chooses the page: drawContent draws the message boxes and
 * modes up to 19; paintPanel, drawMorePages and drawPanel the others.
 */
public final class VillagePanel extends BasePanel
{
    private static final int MODE_MENU = 2;
    private static final int MODE_SAVE_MENU = 16;

    private static final int[][] MODE_TABLE = {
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
     * COUNT_STEPS, POINT_RATES and FIELD_LINES have 11 entries, the same as SUMMARY_TEXTS.
     */
    private static final int[] COUNT_STEPS = {400, 400, 400, 400, 400, 1000000, 400, 400, 400, 400, 1000000};
    private static final int[] POINT_RATES = {16, 2800, 220000, 10000, 60000, 100, 60000, 40000, 1000, 100, 100};

    private static final String[] SUMMARY_TEXTS = {
        "最终资金  <0>", "幕府兵力  <0>  ", "攻略势力  <0>个", "村民Lv    <0>  ", "演练场Lv  <0>  ", "小计 <0>P", "村民      <0>人", "研究      <0>个",
        "来访      <0>人", "天下统一  <0>  ", "合计 <0>P !!"
    };

    /**
     * Field index where each scoring page ends. Page 0 covers fields below 6 and page 1 covers 6
     * to 10. The last field of each page is its summary line.
     */
    private static final int[] PAGE_ENDS = {6, 11};

    /**
     * One entry per scoring field. A value of 2 makes that field take two lines.
     */
    private static final int[] FIELD_LINES = {2, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1};

    /**
     * SETTING_NAMES, OPTION_KEYS and OPTION_INVERTED are indexed by settings row and must stay the
     * same length.
     */
    protected static final String[] SETTING_NAMES = {"画面", "窗体更换", "速度", "BGM", "音效", "画面旋转"};

    // Menu choice labels for each menu item (index matches SETTING_NAMES)
    protected static final String[][] OPTION_NAMES = {{"画面优先", "速度优先"}, {"无效", "有效", "自动"}, {"高速", "普通"}, new String[0], new String[0], {"自动", "固定"}};

    /**
     * OPTION_KEYS, OPTION_INVERTED and OPTION_COUNTS each hold six entries, one per SETTING_NAMES
     * item.
     */
    protected static final int[] OPTION_KEYS = {393216, 524288, 458752, 589824, 655360, 786432};

    /**
     * true marks rows whose stored value is the inverse of the option shown.
     */
    protected static final boolean[] OPTION_INVERTED = {true, false, true, false, false, false};

    protected static final int[] OPTION_COUNTS = {2, 3, 2, 6, 6, 2};

    private static final int[] PANEL_WIDTHS = {82, 75, 42};

    private static Object[] POOL = new Object[3];

    public int cursor;

    public Vector entries;

    public Vector[] groupedItems;

    public boolean[] markers;

    public data.Icon closeEvent;

    public int subMode;

    public int preselectId;

    /** 剩余的等待帧数。 */
    public int waitFrames;

    public int phase;

    public long timestamp;

    private int lastFrame;

    // scroll state shared by list panels
    private int scrollOffset;

    private int animFrame;

    private int animFrame2;

    private int animTicks;

    private int groupIndex;

    private int[][][] dataRows;

    private boolean canSelect;

    private VillagePanel parent;

    private int parentRow;

    private TextBox textBox;

    private int[][] menuRows;

    private String[] labels;

    private int lineIndex;

    private int pageCount;

    private String formatArgs;

    private int category;

    private int nextScript;

    private int[] sceneIds;

    private int[] spriteTicks;

    private String[] names;

    private int pendingCue;

    private SpriteSheet[] sceneSheets;

    private int saveStep;

    private String[] texts;

    /** 最大值。 */
    private long[] maxValues;

    private long[] amounts;

    public int upkeepTotal;

    public int kind;

    /** Selected slot column in column type 8; other modes keep a step, a count or a countdown here. */
    public int count2;

    public float ratio;

    public String title;

    public String[] entries2;

    public int page;

    public int speaker;

    public Animator animator;

    public Overlay cell;

    public Rules placedBuilding;

    public Building ownerUnit;

    public Camera camera;

    public Entry item;

    public Icon learnedSkill;

    public Group targetGroup;

    public Card shownCard;

    public int[] ids;

    public int[] counts;

    public int[][] columnIds;

    public int[] choices;

    public int cachedIndex;

    public int lastPage;

    public int discount;

    public int actionCode;

    /**
     * Mode 2 rows are spaced one pixel less than this.
     */
    private int lineHeight;

    public boolean busy;

    /** 对话框的模式。 */
    public int mode;

    private int selectedRow;

    private int offsetX;

    private int offsetY;

    public Traveler traveler;

    public VillagePanel dialog;

    public int result = -1;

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

    public static VillagePanel createPanel(int frames)
    {
        VillagePanel panel = new VillagePanel(12);
        panel.waitFrames = frames;
        return panel;
    }

    /**
     * The child keeps a reference to this panel as its parent.
     */
    private VillagePanel createChild(int mode, int offsetX, int offsetY, int parentRow)
    {
        VillagePanel panel = new VillagePanel(mode, offsetX, offsetY);
        panel.parent = this;
        panel.parentRow = parentRow;
        return panel;
    }

    /**
     * Builds a selection panel from names, stopping at the first empty name. When args is
     * non-null, each name is formatted with it and written back into the caller's array.
     */
    public static VillagePanel createItemPanel(int speakerId, int category, String[] names, String args)
    {
        Game game = Game.getInstance();
        Vector items = new Vector();
        for (int j = 0; j < names.length && names[j].length() != 0; j++)
        {
            if (args != null)
                names[j] = game.format(names[j], args);
            items.addElement(names[j]);
        }

        // Guarantees entries2 has at least one element, so entries2[0] below is always valid even
        // when names is empty or starts with "".
        if (items.size() == 0)
            items.addElement("");

        // A speaker of -1 falls back to game.current.values[13]; if that is also -1, the index
        // becomes 0.
        if (speakerId == -1)
            speakerId = game.current.values[13];

        int index = speakerId == -1 ? 0 : speakerId;
        VillagePanel panel = new VillagePanel();
        panel.formatArgs = args;
        panel.mode = 0;
        panel.offsetX = 0;
        panel.offsetY = 0;
        panel.selectedRow = 0;
        panel.speaker = index;
        panel.category = category;
        panel.nextScript = -1;
        panel.entries2 = new String[items.size()];
        for (int k = 0; k < items.size(); k++)
            panel.entries2[k] = (String)items.elementAt(k);

        panel.lineIndex = 0;
        panel.textBox = createTalkBox(Graphics.rgb(7, 7, 7), panel.entries2[panel.lineIndex]);
        return panel;
    }

    /**
     * The record is tab-separated: field 0 is the speaker (-1 means use game.current.values[13]),
     * field 1 the category, field 2 the next script, and every later field one entry. Fewer than four
     * fields leaves entries2 empty, and entries2[0] below then throws; a non-numeric field in 0..2
     * throws NumberFormatException.
     */
    public static VillagePanel createFromRecord(int recordIndex, String args)
    {
        String record = Game.records[recordIndex];
        Game game = Game.getInstance();
        if (args != null)
            record = game.format(record, args);
        String[] fields = StringUtil.split(record, "\t", true, false);
        int speakerId = Integer.parseInt(fields[0]);
        if (speakerId == -1)
            speakerId = game.current.values[13];

        int index = speakerId == -1 ? 0 : speakerId;
        VillagePanel panel = new VillagePanel();
        panel.formatArgs = args;
        panel.mode = 0;
        panel.offsetX = 0;
        panel.offsetY = 0;
        panel.selectedRow = 0;
        panel.speaker = index;
        panel.category = Integer.parseInt(fields[1]);
        panel.nextScript = Integer.parseInt(fields[2]);
        panel.entries2 = new String[fields.length - 3];
        System.arraycopy(fields, 3, panel.entries2, 0, fields.length - 3);
        panel.lineIndex = 0;
        panel.textBox = createTalkBox(Graphics.rgb(7, 7, 7), panel.entries2[panel.lineIndex]);
        return panel;
    }

    private static TextBox createTextBox(int width, int height, int limit, int color, int lineGap, String text, boolean animated)
    {
        TextBox textBox = new TextBox(animated);
        textBox.setSize(width, height);
        textBox.setLimit(limit);
        textBox.setColor(color);
        textBox.setLineGap(lineGap);
        TextBox.prepare();
        // A null text leaves the box empty; the text is capped at limit characters.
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

    private void sendParty(Group group, int[] partyIds)
    {
        game.partyIds = partyIds;
        // Stores the layer ids as a comma-joined string, e.g. {3, 7} gives "3,7". It is rebuilt
        // from scratch on every call.
        game.current.names[4] = "";
        for (int i = 0; i < game.partyIds.length; i++)
        {
            if (i != 0)
                game.current.names[4] += ",";
            game.current.names[4] += game.partyIds[i];
        }

        // Every id must be a valid index into game.characters. Each building's animator is reset
        // and restarted before the building moves to state 3.
        for (int k = 0; k < partyIds.length; k++)
        {
            Building building = game.characters[partyIds[k]];
            Animator animator = game.getAnimator(building.animatorId);
            animator.reset();
            animator.start();
            game.addAnimator(animator);
            building.setState(3);
        }

        game.startMarch(group);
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
                            game.queueSprite(0, 17, -1, layer, 0, profile.imageIds[0], x + col, baseY + localY, 255);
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

    private void drawMenuPanel(Graphics canvas, int panelIndex)
    {
        drawPanelRows(canvas, panelIndex, true);
    }

    /**
     * With n menu rows the panel is n * (lineHeight - 1) + 3 pixels high; 5 rows at lineHeight
     * 26 give 128. Rows overlap by one pixel because each advances by lineHeight - 1.
     */
    private void drawPanelRows(Graphics canvas, int panelIndex, boolean showCursor)
    {
        int rowStep = lineHeight - 1;
        int height = menuRows.length * rowStep + 3;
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
        for (int row = 0; row < menuRows.length; row++)
        {
            // Menu row: [0] indexes TEXT_LABELS and selects the icon and notice checks, [1] of 0
            // greys the label out.
            int[] filter = menuRows[row];
            int size = (animFrame2 * 1000) / 3;
            // Each panel index uses two frame tones, the odd one for the selected row.
            int tone = panelIndex * 2;
            if (row == selectedRow)
                tone++;
            game.drawFrame(canvas, originX + 1, rowStep * row + (originY + 1), game.uiSprites.sprites[26], game.uiSprites.image, tone, size, size, -1, lineHeight);
            int textX = originX + 10;
            if (panelIndex == 0)
                textX += 10;
            int rowY = originY + 5 + rowStep * row;
            if (lineHeight == 24)
                rowY--;
            int lineY = rowY + 3;
            // The label is trimmed after translation, so trailing spaces in TEXT_LABELS do not
            // shift the layout.
            String text = localize(TEXT_LABELS[filter[0]]).trim();
            int drawX;
            if (mode == MODE_MENU)
            {
                int iconIndex = 0;
                int labelId = filter[0];
                if (labelId == 10)
                    iconIndex = 1;
                if (labelId == 0)
                    iconIndex = 5;
                if (labelId == 11)
                    iconIndex = 0;
                if (labelId == 12)
                    iconIndex = 2;
                if (labelId == 18)
                    iconIndex = 4;
                if (labelId == 19)
                    iconIndex = 3;
                if (labelId == 25)
                    iconIndex = 6;
                if (lineHeight == 26)
                    Game.drawFrame(canvas, textX - 16, rowY - 1, game.uiSprites.sprites[20], iconIndex, 19, 19);
                else
                    Game.drawFrame(canvas, textX - 16, rowY, game.uiSprites.sprites[20], iconIndex, 17, 17);
                drawX = width / 2 + originX + 9;
                // The touch id carries the row in its low bits, ORed with 0x20000.
                Bar.addArea(canvas, 8, originX, originY + rowStep * row, width, rowStep, 0x20000 | row);
            } else
            {
                if (mode == MODE_SAVE_MENU)
                    drawX = textX - 4;
                else
                    drawX = textX;
                if (!LocaleUtil.isLocalized())
                    drawX -= 3;
                if (!LocaleUtil.isLocalized() && mode == MODE_SAVE_MENU)
                    drawX += 3;
                Bar.addArea(canvas, 9, originX, originY + rowStep * row, width, rowStep, 0x20000 | row);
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
                canvas.drawString(text, drawX, lineY);
            // A mark is shown when any matching unit or entry has its notice flag set; the loops
            // stop at the first hit.
            int labelId = filter[0];
            boolean marked = false;
            if (labelId == 11)
            {
                for (int j = 0; j < game.characters.length && !marked; j++)
                    if (game.characters[j] != null)
                        marked = game.characters[j].notice;

            }
            if (labelId == 19)
            {
                for (int j = 0; j < game.entries.length && !marked; j++)
                {
                    Entry entry = game.entries[j];
                    if (entry != null && entry.state == 1 && entry.slot != -1)
                        marked = game.entries[j].isNew;
                }

            }
            if (labelId == 18)
            {
                for (int j = 0; j < game.entries.length && !marked; j++)
                {
                    Entry entry = game.entries[j];
                    if (entry != null && entry.state == 3 && entry.hasFlag(8) && (entry.stock > 0 || entry.unlimited))
                        marked = game.entries[j].isNew;
                }

            }
            // Label 25 is marked when any of game.current.values[42] to [45] equals 1.
            if (labelId == 25)
            {
                for (int j = 0; j < 4 && !marked; j++)
                    if (game.current.values[j + 42] == 1)
                        marked = true;

            }
            if (marked)
                game.uiSprites.draw(canvas, textX - 18, rowY - 1, 28);
            if (row == selectedRow && showCursor)
            {
                if (Game.isTopScreen(this))
                {
                    int offset = 0;
                    if (panelIndex == 2)
                        offset = 3;
                    // The cursor goes to the right of the panel when it starts left of x 120, and
                    // to the left of it otherwise.
                    if (originX < 120)
                        game.uiSprites.sprites[10].draw(canvas, offset + (originX + 1 + width + 1), originY + 5 + rowStep * row + 8, game.uiSprites.image);
                    else
                        game.uiSprites.sprites[11].draw(canvas, originX - 2, originY + 5 + rowStep * row + 8, game.uiSprites.image);
                }
            }
        }

    }


    /**
     * frame is a window's layout: index 6 is used as the top, 7 as the right, 8 as the bottom and
     * 9 as the left of the panel.
     */
    private static void drawScrollBar(Graphics g, int[] frame, int total, int visible, int key) {
        Bar.addArea(g, 12, frame[7] + 2, frame[6] + 1, 3, frame[8] - frame[6] - 2, 0x40000, TouchOption.withValues(new int[] { total, visible, key }));
    }

    /**
     * lineY is the y of the separator line. Text starts 4 px below it. A null entry
     * draws only the two lines.
     */
    private void drawItemDetail(Graphics g, int[] frame, int lineY, Entry entry) {
        g.setColor(Game.COLOR_LINE);
        g.drawLine(frame[9] + 2, lineY, frame[7] - 3, lineY);

        g.drawLine(frame[9] + 10 + 24 + 6, lineY, frame[9] + 10 + 24 + 6, frame[8] - 3);

        int textY = lineY + 4;
        if (null != entry) {
            String typeName = "";
            if (1 == entry.category) {
                typeName = Entry.SUB_TYPE_NAMES[entry.subType];
            } else if (3 == entry.category) {
                typeName = "\u4f53";
            } else if (2 == entry.category) {
                typeName = "\u5934";
            } else if (4 == entry.category)
                typeName = "\u7279\u6b8a";
            int textX = frame[9] + 10;
            g.setRgb(0x3c, 100, 200);
            g.drawString(font("10,,+1"), typeName, textX + 12, textY, 2);
            int statX = textX + 24 + 20;
            int[] statIds = null;
            int column = 0;
            if (3 == entry.category || 2 == entry.category)
                statIds = Entry.ARMOR_STAT_ORDER;
            else
                statIds = Entry.STAT_ORDER;
            for (int k = 0; k < statIds.length; k++) {
                int statId = statIds[k];
                // Zero stats are skipped and do not use up a column. Negative values are red,
                // positive ones get a leading "+".
                if (0 != entry.stats[statId]) {
                    int[] bounds = game.columnRange(statX, frame[7] - 15, 20, column, 2);
                    g.setRgb(0x3c, 100, 200);
                    // Stats 4 and 5 take their label from STAT_SHORT; all others use STAT_NAMES.
                    if (statId != 4 && statId != 5)
                        g.drawString(font("10,,+1"), Building.STAT_NAMES[statId], bounds[0], textY);
                    else
                        g.drawString(font("10,,+1"), Building.STAT_SHORT[statId], bounds[0], textY);
                    if (0 > entry.stats[statId])
                        g.setRgb(0xc8, 0, 0);
                    else
                        g.setRgb(30, 30, 30);
                    g.drawString(font("10,,+1"), ((0 < entry.stats[statId] ? "+" : "") + entry.stats[statId]), bounds[1], textY, 4);
                    column++;
                }
            }
            if (0 != entry.power) {
                // Power takes the column after the stats drawn before it.
                int[] powerBounds = game.columnRange(statX, frame[7] - 15, 20, column, 2);
                g.setRgb(0x3c, 100, 200);
                g.drawString(font("10,,+1"), "\u5a01\u529b", powerBounds[0], textY);
                g.setRgb(30, 30, 30);
                g.drawNumber(font("10,,+1"), entry.power, powerBounds[1], textY, 4);
            }
        }
    }

    /**
     * This shows seven rows and has no active flags, so only building.state decides the
     * highlighted sprite.
     */
    private void drawItemList(Graphics g, int[] frame, int columnType, int[] itemIds) {
        this.drawItemListPage(g, frame, columnType, itemIds, 7, null);
    }

    private void drawItemListPage(Graphics g, int[] frame, int columnType,
            int[] itemIds, int maxRows, boolean[] activeFlags) {
        int xStart = frame[9] + 10;

        if (8 != columnType) {
            drawScrollBar(g, frame, itemIds.length, maxRows, 131072);
        } else {
            Bar.addArea(g, 16, frame[7] + 2, frame[6] + 1, 3, frame[8] - frame[6] - 2, 262144, TouchOption.withValues(new int[] { itemIds.length, maxRows, 131072 }));
        }

        int headerY = frame[6] - 16;
        this.game.uiSprites.drawSpriteAligned(g, xStart + 35, headerY, 23, 4);
        g.setRgb(60, 100, 200);
        if (0 == columnType) {
        } else if (1 == columnType) {
            // Columns are right-aligned from frame[7] - 5, each 30 px further left. With three
            // entries, col 0 lands at frame[7] - 65.
            for (int col = 0; col < Building.ABILITY_STATS.length; col++) {
                int statId = Building.ABILITY_STATS[col];
                g.drawString(Building.STAT_NAMES[statId], (frame[7] - 5
                                + (col - Building.ABILITY_STATS.length + 1) * 30), headerY, 4);
            }
        } else if (2 == columnType) {
            g.drawString(font("10,,+1"), Building.HEADER_NAMES[4], xStart + 90, headerY, 4);
            g.drawString(font("10,,+1"), Building.HEADER_NAMES[5], xStart + 90
                            + 25, headerY, 4);
            for (int col = 0; col < 4; col++) {
                if (LocaleUtil.isLocalized())
                    g.drawString(Building.SLOT_NAMES[col], (frame[7] - 5
                                + (col - 4 + 1) * 15 - 7), headerY, 2);
                else
                    g.drawString(font("10,,+1"), Building.SLOT_NAMES[col], frame[7]
                                + 5 + (col - 4 + 1) * 20 - 7, headerY, 2);
            }
        } else if (8 == columnType) {
            g.drawString(font("10,,+1"), (localize(Building.HEADER_NAMES[0])).trim(), xStart + 60, headerY, 4);
            g.drawString(font("10,,+1"), Building.HEADER_NAMES[4], xStart + 60
                            + 24, headerY, 4);
            g.drawString(font("10,,+1"), Building.HEADER_NAMES[5], xStart + 60
                            + 48, headerY, 4);
            for (int col = 0; col < 4; col++) {
                g.setRgb(0x3c, 100, 200);
                // The header label for slot col lines up with that slot's icon column below (18 px
                // steps). The non-Chinese layout widens to 21 px and shifts 10 px right.
                int labelX = (frame[7] - 5 + (col - 4 + 1) * 18);
                if (!LocaleUtil.isLocalized())
                    labelX = (frame[7] + 5 + (col - 4 + 1) * 21);
                // The header of the column picked by count2 is highlighted on every page,
                // whichever row is selected.
                if (this.count2 == col) {

                    g.setColor(Game.COLOR_CURSOR_BG);
                    g.fillRect((labelX - 15 - 1), (headerY - 1), 14.0F, 14.0F);

                    g.setColor(Game.COLOR_CURSOR_TEXT);
                }
                g.drawString(font("10,,+1"), Building.SLOT_NAMES[col], (labelX - 8),
                        headerY, 2);

            }
        } else if (3 == columnType) {
            g.drawString("\u4e60\u5f97\u6280\u80fd", frame[7] - 10, headerY, 4);
        } else if (4 == columnType) {
            g.drawString("\u8d39\u7528", frame[7] - 10, headerY, 4);
        } else if (5 == columnType) {
            g.drawString("\u4f53\u529b", xStart + 73, headerY);
            g.drawString("\u653b", frame[7] - 70, headerY, 4);
            g.drawString("\u9632", frame[7] - 45, headerY, 4);
            g.drawString("\u914d\u5c5e", frame[7] - 10, headerY, 4);
        } else if (6 == columnType) {
            g.drawString("\u914d\u5c5e\u4e8e", xStart + 90, headerY);
            g.drawString("\u8d39\u7528", frame[7] - 10, headerY, 4);
        } else if (7 == columnType) {
            g.drawString("\u8d39\u7528", frame[7] - 10, headerY, 4);
        }
        // area of the selected slot, added after all rows
        int[] pendingBar = null;
        int rowY = frame[6] + 9;
        byte iconBaseline = 13;
        // Only the window from scrollOffset is drawn, at most maxRows rows and never past the end
        // of itemIds. An empty list draws headers only. Each row is 16 px below the previous one.
        for (int row = this.scrollOffset; (row < this.scrollOffset
                + maxRows && row < itemIds.length); row++) {
            Building building = this.game.characters[itemIds[row]];
            if (this.selectedRow == row) {
                g.setColor(Game.COLOR_CURSOR_BG);
                // The right edge of the selection fill depends on the column type: 2 and 8 stop
                // before the slot icons, and type 5 gets 5 px more outside Chinese.
                int fillRight = (frame[7] - 10 + 1);
                if (2 == columnType) {
                    fillRight = (frame[7] - 60 - 10);
                }
                if (8 == columnType)
                    fillRight = (frame[7] - 72 - 10);
                if (5 == columnType && !LocaleUtil.isLocalized())
                    fillRight += 5;
                g.fillRegion((xStart + 2 * 10 - 1), rowY - 1, fillRight, rowY + 12 + 1);
            }
            // The row area id is 0x20000 combined with the row index. Column type 8 adds per-slot
            // areas instead.
            if (8 != columnType)
                Bar.addArea(g, 11, xStart - 1, rowY - 1, frame[7] - 10
                                - xStart + 1, 14, 131072 | row);
            // The clip starts 3 px above the row (rowY + 13 - 16), so the character sprite cannot
            // paint into the row above. It is reset right after the sprite.
            g.clipRect(0.0F, rowY + iconBaseline - 16, 240.0F, 240.0F);
            // With activeFlags null, only building.state 3 selects this branch. That branch draws
            // the character 5 px further right and adds sprite 21 at the left edge.
            if ((activeFlags != null && activeFlags[row])
                    || 3 == building.state) {

                this.game.drawCharacter(g, xStart + 12, rowY + iconBaseline, 1, 1, building.imageId, -1);
                this.game.uiSprites.drawFrame(g, (xStart - 3 - 3), rowY, 21, 0);
            } else
                this.game.drawCharacter(g, xStart + 7, rowY + iconBaseline, 1, 1, building.imageId, -1);

            g.resetClip();

            this.game.drawNumber(g, 62, building.level, xStart + 35, rowY + 2, 0, 4);
            g.setColor(this.selectedRow == row ? Game.COLOR_CURSOR_TEXT
                    : Game.COLOR_TEXT);

            if (0 == columnType) {
                g.drawString(font("10,,+1"), building.name, xStart + 40,
                        rowY);
            } else if (1 == columnType) {
                g
                        .drawString(font("10,,+1"), building.label, xStart + 40, rowY);
                for (int col = 0; col < Building.ABILITY_STATS.length; col++) {
                    int statId = Building.ABILITY_STATS[col];
                    g.drawNumber(font("10,,+1"), building.getStat(statId), (frame[7] - 10)
                                    + (col - Building.ABILITY_STATS.length + 1)
                                            * 30, rowY, 4);
                }
            } else if (2 == columnType) {
                g.drawString(font("10,,+1"), building.label, xStart + 40, rowY);
                g.drawNumber(font("10,,+1"), building.getStat(4), xStart + 90,
                        rowY, 4);
                g.drawNumber(font("10,,+1"), building.getStat(5), xStart + 90
                                + 25, rowY, 4);
                for (int slot = 0; slot < 4; slot++) {
                    // Four icons 15 px apart end at frame[7] - 21. For example, slot 0 sits at
                    // frame[7] - 66.
                    int iconX = (frame[7] - 5 + (slot - 4 + 1) * 15 - 2 - 14);
                    int iconY = rowY - 2;
                    // An equipment value of -1 marks an empty slot and shows sprite 71. Any other
                    // value indexes game.entries.
                    if (building.equipment[slot] == -1)
                        this.game.uiSprites.draw(g, iconX, iconY, 71);
                    else {

                        this.game.drawItemIcon(g, iconX, iconY, this.game.entries[building.equipment[slot]].icon);
                    }
                }
            } else if (8 == columnType) {
                g.drawNumber(font("10,,+1"), building.getStat(0), xStart + 60, rowY, 4);

                g.drawNumber(font("10,,+1"), building.getStat(4), xStart+ 60 + 24, rowY, 4);

                g.drawNumber(font("10,,+1"), building.getStat(5), xStart+ 60 + 48, rowY, 4);

                int cursorX = 0;
                for (int slot = 0; slot < 4; slot++) {
                    // With 18 px steps, slot 0 ends up at frame[7] - 75 and slot 3 at frame[7] -
                    // 21.
                    int slotX = (frame[7] - 5 + (slot - 4 + 1) * 18);

                    slotX = slotX - 2 - 14;

                    int slotY = rowY - 2;
                    if (this.count2 == slot
                            && this.selectedRow == row) {
                        g.setColor(Game.COLOR_CURSOR_BG);
                        g.drawRect((slotX - 1), (slotY - 1), 16.0F, 16.0F);
                        cursorX = slotX;
                    }
                    int barX = slotX - 2;
                    int insetTop = 0;
                    int insetBottom = 0;
                    int insetRight = 0;
                    int insetLeft = 0;
                    // Only the selected slot of the selected row gets 3 px insets on all sides.
                    if (this.count2 == slot
                            && this.selectedRow == row) {
                        insetLeft = insetRight = insetTop = insetBottom = 3;
                    }
                    // Slot 0 stretches its left inset back to the row highlight's left edge
                    // (xStart + 19), so the whole row left of the first slot belongs to slot 0's
                    // area.
                    if (slot == 0)
                        insetLeft = barX - (xStart + 2 * 10 - 1);
                    if (3 == slot)
                        insetRight = 5;
                    // The selected slot's area is only recorded here and added after the loop.
                    // Every other slot is added at once.
                    if (this.count2 == slot
                            && this.selectedRow == row)
                        pendingBar = (new int[] { barX, (slotY - 1), 18, 16, (0x160000 | Bytes.pack(
                                        (byte) row, (byte) slot)), insetLeft, insetRight, insetBottom, insetTop });

                    else
                        Bar.addArea(g, 27, barX, (slotY - 1), 18, 16, Bytes.pack((byte) row, (byte) slot) | 0x160000, TouchOption.of(18).margin(
                                        insetLeft, insetRight, insetBottom, insetTop));
                    if (building.equipment[slot] == -1)
                        this.game.uiSprites.draw(g, slotX, slotY, 71);
                    else

                        this.game.drawItemIcon(g, slotX, slotY, this.game.entries[building.equipment[slot]].icon);
                }

                // cursorX is only set when this row is selected, so the pointer sits 20 px right
                // of the selected slot.
                if (this.selectedRow == row) {
                    if (Game.isTopScreen(this))
                        this.game.uiSprites.sprites[10].draw(g, cursorX + 20, (rowY - 2 + 6), this.game.uiSprites.image);
                }
            } else if (3 == columnType) {
                g.drawString(font("10,,+1"), building.name, xStart + 40,
                        rowY);
                int skillX = frame[7] - 10 - 48;
                // A skillId of -1 shows a grey dash placeholder instead of the skill icon and
                // name.
                if (building.skillId == -1) {
                    g.setRgb(128, 128, 128);
                    g.drawString(font("10,,+1"), "--------", skillX, rowY);
                } else {
                    Icon skill = building.getSkill();
                    this.game.uiSprites.drawFrame(g, (skillX - 20), rowY - 2, 20, skill.icon);
                    g.setRgb(30, 30, 30);
                    g.drawString(font("10,,+1"), skill.name, skillX, rowY);
                }
            } else if (4 == columnType) {
                g.drawString(font("10,,+1"), building.name, xStart + 40,
                        rowY);
                g.drawString(font("10,,+1"), formatMoney(building.getCost()), (frame[7] - 10), rowY, 4);
            } else if (5 == columnType) {
                g
                        .drawString(font("10,,+1"), building.label, xStart + 40, rowY);
                g.drawNumber(font("10,,+1"), building.getStat(0), (xStart + 73 + 24 - 5), rowY, 4);
                g.drawNumber(font("10,,+1"), building.getStat(4), frame[7] - 70, rowY, 4);
                g.drawNumber(font("10,,+1"), building.getStat(5), frame[7] - 45, rowY, 4);
                g.drawString(font("10,+5,+1"), Group.NAMES[building.troopType()], (frame[7] - 10), rowY, 4);
            } else if (6 == columnType) {
                g
                        .drawString(font("10,,+1"), building.label, xStart + 40, rowY);
                int groupIndex = building.troopType();
                this.game.uiSprites.drawFrame(g, (xStart + 90), rowY + 12, 15, groupIndex * 2);
                g.drawString(font("10,,+1"), Group.NAMES[groupIndex], (xStart + 90 + 10), rowY);
                g.drawString(font("10,,+1"), formatMoney(building.getTransferCost(this.targetGroup)), (frame[7] - 10), rowY, 4);
            } else if (7 == columnType) {
                g.drawString(font("10,,+1"), building.name, xStart + 40,
                        rowY);
                // Villagers at the top level leave the cost column blank. An unaffordable cost is
                // drawn in red.
                if (!building.isMaxLevel()) {
                    int trainingCost = building.trainingCost();
                    if (!this.game.canAfford(trainingCost))
                        g.setRgb(200, 0, 0);
                    g.drawString(font("10,,+1"), formatMoney(trainingCost), frame[7] - 10, rowY, 4);
                }
            }
            // This reads this.ids, not itemIds. The length check keeps ids[selectedRow] from being
            // read on an empty list. Column type 8 is excluded because it draws its own pointer
            // beside the slot cursor.
            if (Game.isTopScreen(this) && this.selectedRow == row
                    && this.ids.length > 0 && this.ids[this.selectedRow] > -10 && columnType != 8)
                this.game.uiSprites.sprites[11].draw(g, xStart - 12, rowY + 6, this.game.uiSprites.image);
            rowY += 16;
        }

        if (null != pendingBar) {
            Bar.addArea(g, 27, pendingBar[0], pendingBar[1], pendingBar[2], pendingBar[3], pendingBar[4], TouchOption.of(18).margin(
                            pendingBar[5], pendingBar[6], pendingBar[7],
                            (int) pendingBar[8]));

        }
    }

    private int[] layoutText(Font font, Graphics g, String text, int x,
            int y, int anchor, boolean framed, int padding, boolean highlighted) {
        return UiUtil.drawWrappedText(font, g, text, x, y, anchor, framed, padding, highlighted, this, this.animFrame);
    }

    private int[] layoutTextDefault(Font font, Graphics g, String text, int x,
            int y, boolean framed, boolean highlighted) {
        // Defaults to anchor 4 and padding 1.
        return this.layoutText(font, g, text, x, y, 4, framed, 1, highlighted);
    }

    private int[] layoutLines(Graphics g, String text, int x, int y, int anchor,
            boolean framed, int padding, boolean highlighted) {
        return UiUtil.drawWrappedText(g, text, x, y, anchor, framed, padding, highlighted, this, this.animFrame);
    }

    private int[] layoutLinesDefault(Graphics g, String text, int y, int right,
            boolean framed, boolean highlighted) {
        return UiUtil.drawWrappedText(g, text, 100, y, right, 2, framed, highlighted, this, this.animFrame);
    }

    public static VillagePanel create(int textIndex, String args) {
        Game instance = Game.getInstance();
        String text = instance.format(instance.texts[textIndex], args);
        VillagePanel result = new VillagePanel();
        result.mode = 11;
        result.offsetY = 0;
        result.offsetX = 0;
        result.selectedRow = 0;
        result.title = text;
        result.textBox = VillagePanel.createTextBox(146, 106, 3000, Graphics.rgb(0x25, 0x23, 0x36), 6, result.title, false);
        result.textBox.layout();
        result.page = 0;
        // Integer division rounds twice. For example, a height of 120 gives 126 / 18 = 7, then (7
        // + 5) / 6 = 2. A height of 102 gives 6, then 11 / 6 = 1.
        result.pageCount = ((result.textBox.getHeight() + 6) / 18 + 5) / 6;
        return result;
    }

    /**
     * The argument is first mapped through sceneIds, so sceneSheets is indexed by the mapped value. Only
     * one SpriteSheet is kept loaded: a miss releases and clears every slot before loading the new
     * one, and it also resets animTicks and zeroes spriteTicks. A hit does nothing.
     */
    private void loadImageSet(int imageIndex) throws IOException {
        imageIndex = this.sceneIds[imageIndex];
        if (null == this.sceneSheets[imageIndex]) {
            for (int k = 0; k < this.sceneSheets.length; k++) {
                if (null != this.sceneSheets[k])
                    this.sceneSheets[k].release();
                this.sceneSheets[k] = null;
            }
            this.sceneSheets[imageIndex] = new SpriteSheet("img" + imageIndex + ".inf", "seb" + imageIndex + ".inf");
            this.sceneSheets[imageIndex].load(kairo.android.content.ResourceLoader.create(1, 3));
            this.animTicks = 0;
            if (null != this.spriteTicks) {
                for (int k = 0; k < this.spriteTicks.length; k++)
                    this.spriteTicks[k] = 0;
            }
            // In mode 7 the cue depends on the loaded image set. Indices other than 0 to 2 leave
            // pendingCue unchanged.
            if (7 == this.mode) {
                if (0 == imageIndex)
                    this.pendingCue = 3;
                if (1 == imageIndex)
                    this.pendingCue = 4;
                if (2 == imageIndex)
                    this.pendingCue = 4;
            }

        }
    }


    /**
     * Draws this panel according to mode. It may first draw the screen beneath, and it skips
     * drawing when it is hidden by screens above. Several modes advance animation counters as they
     * draw, so those animations run at the draw rate.
     */
    private void drawContent(final Graphics canvas) {
        // Optionally draw the screen underneath this one first
        try {
            // A panel with waitFrames left only ever shows the screen beneath it, because it returns
            // at the waitFrames check before drawing anything of its own. If the screen beneath is
            // also a VillagePanel, its phase is forced to 1 so that it can draw its own underlying
            // screen in turn. Its phase is then set to 0 afterwards, whatever value it held
            // before.
            if (this.waitFrames > 0 && this.phase == 1) {
                final int index = this.stack.indexOf(this);
                if (index > 0) {
                    final Screen below = this.stack.get(index - 1);
                    VillagePanel building = null;
                    if (below.getType() == 5) {
                        building = (VillagePanel) below;
                    }
                    if (building != null) {
                        building.phase = 1;
                    }
                    below.draw(canvas);
                    if (building != null) {
                        building.phase = 0;
                    }
                }
            }
        }
        catch (Exception ex) {}
        // A busy panel, or one with waitFrames left, stops here after the optional underlying draw.
        if (this.busy) {
            return;
        }
        if (this.waitFrames > 0) {
            return;
        }
        // Cancelable panels other than mode 2 draw nothing until they are ready.
        if (this.canCancel()) {
            if (this.mode != MODE_MENU) {
                if (!this.isReady()) {
                    return;
                }
            }
        }
        // A non-cancelable panel in phase 0 that is not on top still draws, but only when the top
        // screen is a VillagePanel that is cancelable or has the same mode. Every screen between
        // the top and this one must also be a cancelable VillagePanel. Any other screen in between
        // hides it.
        if (this.phase == 0 && !this.canCancel()) {
            if (!Game.isTopScreen(this)) {
                final Screen top = this.stack.top();
                if (top.getType() != 5) {
                    return;
                }
                final VillagePanel villagePanel = (VillagePanel) top;
                if (!villagePanel.canCancel() && villagePanel.mode != this.mode) {
                    return;
                }
                // The walk starts at size - 2 because the top screen was already checked above. If
                // this panel is not found in the stack, every lower screen gets checked.
                for (int i = this.stack.size() - 2; i >= 0; --i) {
                    final Screen other = this.stack.get(i);
                    if (other == this) {
                        break;
                    }
                    if (other.getType() != 5 || !((VillagePanel) other).canCancel()) {
                        return;
                    }
                }
            }
        }
        final Font currentFont = canvas.getFont();
        // Modes 1, 10, 15 and 44 share the message box in the final branch. Modes 12 and 14 draw
        // nothing past the checks above. Modes not listed here fall through to paintPanel.
        if (this.mode != 1 && this.mode != 10 && this.mode != 15 && this.mode != 44) {
            if (this.mode == MODE_MENU) {
                if (Game.isTopScreen(this)) {
                    int row = -1;
                    // The last row whose label id is 19 wins. The bar is drawn only when such a
                    // row exists and progress value 25 is not -1.
                    for (int i = 0; i < this.menuRows.length; ++i) {
                        row = (this.menuRows[i][0] == 19) ? i : row;
                    }
                    // The bar starts at x 85, or at 90 on viewports wider than 240, and is at most
                    // 161 wide. For example, a width of 240 gives min(161, 240 - 85 - 8) = 147.
                    int barX = 85;
                    if (this.display.getWidth() > 240) {
                        barX = 90;
                    }
                    final int barWidth = Math.min(161, this.display.getWidth() - barX - 8);
                    // The canvas font object itself is resized, so its old size must be restored
                    // before the rows are drawn.
                    final int oldSize = currentFont.getSize();
                    currentFont.setSize(10);
                    final int rowHeight = this.lineHeight - 1;
                    if (this.game.current.values[25] != -1 && row != -1) {
                        final int barY = rowHeight * row + 8;
                        final Entry entry = this.game.entries[this.game.current.values[25]];
                        Game.drawFrame(canvas, barX, barY - 4, this.game.windowSprites.sprites[19], 0, barWidth, -1);
                        canvas.setColor(Graphics.rgb(255, 255, 255));
                        // The percentage uses integer division, so it rounds down. The entry's
                        // target must not be zero.
                        TextBox.drawLine(font("10"), canvas, entry.name + " " + this.game.current.values[26] * 100 / entry.target + "%", barX + 4, barY, barWidth - 8, 12.0f, canvas.getColor(), 0, 34);
                    }
                    currentFont.setSize(oldSize);
                }
                this.drawPanelRows(canvas, 0, this.kind == 0);
                Bar.setDefaultOption(TouchOption.of(2));
            }
            else if (this.mode == 3) {
                this.drawMenuPanel(canvas, 1);
                Bar.setDefaultOption(TouchOption.of(2));
            }
            else if (this.mode == 5) {
                this.drawMenuPanel(canvas, 1);
                Bar.setDefaultOption(TouchOption.of(2));
            }
            else if (this.mode == 4) {
                this.drawMenuPanel(canvas, 1);
                Bar.setDefaultOption(TouchOption.of(2));
            }
            else if (this.mode == MODE_SAVE_MENU) {
                this.drawMenuPanel(canvas, 1);
                Bar.setDefaultOption(TouchOption.of(2));
            }
            else if (this.mode == 6) {
                this.drawMenuPanel(canvas, 1);
                Bar.setDefaultOption(TouchOption.of(2));
            }
            else if (this.mode == 0) {
                // Only the low 16 bits of speaker pick the character shown here.
                final Building talker = this.game.characters[this.speaker & 0xFFFF];
                this.game.drawDialog(canvas, 204, 132, 0, "\u4f1a\u8a71\u7a97\u53e3");
                this.game.drawInnerFrame(canvas, 26, 81, 213, 158);
                this.game.uiSprites.sprites[15].draw(canvas, 166.0f, 154.0f, this.game.uiSprites.image);
                this.textBox.draw(canvas, 36.0f, 90.0f);
                // The continue marker appears only once the text has finished and only for kind 0.
                if (this.textBox.isFinished() && this.kind == 0) {
                    this.game.uiSprites.sprites[48].draw(canvas, 201.0f, 151.0f, this.game.uiSprites.image);
                }
                canvas.setColor(Graphics.rgb(7, 7, 7));
                canvas.drawString(talker.name, 104.0f, 166.0f, 2);
                int marker = 9;
                int step = this.animFrame2;
                // For category 1 the step runs at half speed and starts at -1. The character stays
                // hidden while the step is 0 or below. For example, animFrame2 values 0 to 3 give
                // steps -1, -1, 0 and 0, and 4 gives step 1.
                if (this.category == 1) {
                    step = step / 2 - 1;
                }
                if (this.category == 1 && step <= 0) {
                    marker = -1;
                }
                // For category 4 with kind 1 the step is halved, and the character is drawn only
                // while the step is still 0, that is, for animFrame2 0 and 1.
                if (this.category == 4 && this.kind == 1) {
                    step /= 2;
                }
                if ((this.category == 4 && this.kind == 1 && step > 0 ? -1 : marker) != -1) {
                    // A building with a specialId is drawn from the special sheet, looping its
                    // frames with animFrame. Otherwise its motion is picked by category, and
                    // motion 9 is used only when the building has a first motion.
                    if (talker.specialId == -1) {
                        int motion;
                        int motionFrame;
                        if (this.category == 2) {
                            motion = Game.motionOf(talker, 27);
                            motionFrame = this.game.frameOf(talker, 0, this.animFrame, false);
                        }
                        else if (this.category == 3) {
                            motion = Game.motionOf(talker, 27);
                            motionFrame = this.game.frameOf(talker, 2, this.animFrame, false);
                        }
                        else if (talker.motions[0] == -1) {
                            motion = Game.motionOf(talker, 27);
                            motionFrame = this.game.frameOf(talker, 0, this.animFrame, false);
                        }
                        else {
                            motion = Game.motionOf(talker, 9);
                            motionFrame = this.game.loopFrame(motion, this.animFrame);
                        }
                        this.game.drawCharacter(canvas, 186, 179, motion, motionFrame, talker.variant);
                    }
                    else {
                        this.game.drawCharacter(canvas, 186, 179, 0, this.animFrame % this.game.specialSprites.sprites[0].getFrameCount(), talker.specialId);
                    }
                }
                // The overlay frame is drawn only while the step is a valid frame of sprite 5.
                // Once the step passes the frame count, nothing more is overlaid.
                if (this.category == 1 && step >= 0 && step < this.game.uiSprites.sprites[5].getFrameCount()) {
                    this.game.uiSprites.drawFrame(canvas, 186.0f, 179.0f, 5, step);
                }
                if (this.category == 4 && this.kind == 1 && step >= 0 && step < this.game.uiSprites.sprites[5].getFrameCount()) {
                    this.game.uiSprites.drawFrame(canvas, 186.0f, 179.0f, 5, step);
                }
                Bar.clear();
            }
            else if (this.mode == 7) {
                if (Game.isTopScreen(this)) {
                    this.game.drawDialog(canvas, 200, 170, 0, "\u4e8b\u4ef6");
                    this.game.drawInnerFrame(canvas, 26, 54, 212, 199);
                    final int scene = this.sceneIds[this.page];
                    // The scene index comes from sceneIds[page] and picks the scene sheet.
                    // animTicks cycles through the frames of that sheet's first sprite.
                    this.sceneSheets[scene].sprites[0].drawFrame(canvas, 29.0f, 58.0f, this.sceneSheets[scene].image, this.animTicks);
                    this.animTicks = (this.animTicks + 1) % this.sceneSheets[scene].sprites[0].getFrameCount();
                    ++this.animFrame2;
                    // The text is revealed three pixels a frame and the clip stops growing at 49.
                    // It is fully shown once animFrame2 reaches 17 (17 * 3 = 51), the same frame
                    // at which the continue marker below first appears.
                    final int textHeight = this.animFrame2 * 3;
                    canvas.clipRect(28.0f, 146.0f, 182.0f, (textHeight >= 49) ? 49 : textHeight);
                    TextBox.drawWrapped(canvas, this.names[this.page], 28.0f, 146.0f, 182.0f, 44.0f, Graphics.rgb(37, 35, 54), 4);
                    canvas.clipRect(30.0f, 59.0f, 178.0f, 78.0f);
                    if (scene == 0 || scene == 1) {
                        int[] offsets;
                        if (scene == 0) {
                            offsets = new int[] { 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 4, 3, 2, 1, 0 };
                        }
                        else {
                            offsets = new int[] { 0, 0, 1, 1, 2, 2, 3, 4, 4, 5, 5, 6, 6, 7, 7, 6, 5, 4, 3, 2, 1, 1, 1, 2, 3 };
                        }
                        // Each spriteTicks[i] is a per-sprite tick that advances once per frame. Its
                        // offset comes from the table at index tick / 2 and is clamped to the last
                        // entry. A negative tick holds the sprite at offsets[0], so a negative
                        // start value delays that sprite. For example, tick 7 reads offsets[3].
                        // Any tick from 48 on reads the last entry.
                        for (int i = 0; i < this.spriteTicks.length; ++i) {
                            int offset = offsets[0];
                            if (this.spriteTicks[i] >= 0) {
                                if (offsets.length > this.spriteTicks[i] / 2) {
                                    offset = offsets[this.spriteTicks[i] / 2];
                                }
                                else {
                                    offset = offsets[offsets.length - 1];
                                }
                            }
                            final Sprite sprite = this.sceneSheets[scene].sprites[1];
                            // The sprites sit on a baseline at y 138, spaced 46 pixels apart from
                            // x 74, and the table offset moves them down from it.
                            offset += 138;
                            sprite.drawFrame(canvas, i * 46 + 74, offset, this.sceneSheets[scene].image, i);
                            this.spriteTicks[i]++;
                        }
                    }
                    canvas.resetClip();
                    if (this.animFrame2 >= 17) {
                        this.game.uiSprites.sprites[48].draw(canvas, 203.0f, 201.0f, this.game.uiSprites.image);
                    }
                    Bar.clear();
                }
            }
            else if (this.mode == 8) {
                // Settings window
                final int[] layout = this.drawWindow(canvas, 210, 210, "\u8bbe\u5b9a", 4, 4, 39, 4);
                final int rowX = layout[9] + 10;
                int rowY = layout[6] + 10;
                final int leftX = rowX + 65;
                final int rightX = layout[7] - 15;
                for (int row = 0; row < VillagePanel.SETTING_NAMES.length; ++row) {
                    int highlightWidth = 36;
                    // Highlight width is 54 for rows 1, 3 and 4, 48 for row 5 and 36 otherwise. It
                    // is used only in compact layout. Otherwise a fixed width of 56 is used.
                    if (row != 3 && row != 4) {
                        if (row == 5) {
                            highlightWidth = 48;
                        }
                        else if (row == 1) {
                            highlightWidth = 54;
                        }
                    }
                    else {
                        highlightWidth = 54;
                    }
                    if (this.selectedRow == row) {
                        canvas.setColor(Game.COLOR_CURSOR_BG);
                        if (this.isCompact()) {
                            highlightWidth += 2;
                            canvas.fillRoundRect(rowX - 1, rowY - 1, highlightWidth, 14.0f);
                        }
                        else {
                            canvas.fillRoundRect(rowX - 1, rowY - 1, 56.0f, 14.0f);
                        }
                    }
                    final int areaX = rowX + 30;
                    Bar.addArea(canvas, 6, -120, rowY - 6, areaX + 120, 24, 0x20000 | row);
                    canvas.setRgb(30, 30, 30);
                    canvas.drawString(VillagePanel.SETTING_NAMES[row], rowX, rowY);
                    int value = this.getOption(VillagePanel.OPTION_KEYS[row], 0);
                    // Rows whose default is true store the opposite of the option index, so stored
                    // 0 shows as option 1 and stored 1 shows as option 0.
                    if (VillagePanel.OPTION_INVERTED[row]) {
                        value++;
                        value %= 2;
                    }
                    if (row != 3 && row != 4) {
                        for (int option = 0; option < VillagePanel.OPTION_NAMES[row].length; ++option) {
                            final int[] cols = this.game.columnRange(leftX, rightX, 2, option, Math.max(VillagePanel.OPTION_NAMES[row].length, 2));
                            boolean selected = false;
                            // Row 5 is not a 0/1 value. Option 0 is selected only when the stored
                            // value is -1, and option 1 for any other value. Its default must stay
                            // false, because the inversion above would otherwise change the -1.
                            if (row == 5) {
                                if (option == 0 && value == -1) {
                                    selected = true;
                                }
                                if (option == 1 && value != -1) {
                                    selected = true;
                                }
                            }
                            else if (value == option) {
                                selected = true;
                            }
                            if (selected) {
                                int boxWidth = 48;
                                // Rows with three options get a narrower selection box. The box is
                                // centred on its column after 4 pixels of padding are added.
                                if (VillagePanel.OPTION_NAMES[row].length == 3) {
                                    boxWidth = 24;
                                }
                                canvas.setColor(Game.COLOR_CURSOR_BG);
                                final float boxX = cols[0] + (cols[1] - cols[0]) / 2 - (boxWidth + 4) / 2 - 1;
                                boxWidth += 4;
                                canvas.fillRoundRect(boxX, rowY - 1, boxWidth + 2, 14.0f);
                            }
                            canvas.setRgb(30, 30, 30);
                            // Option 0 of row 2 is greyed and gets no touch area while settings
                            // value 11 is 0.
                            if (row == 2 && option == 0 && this.game.global.values[11] == 0) {
                                canvas.setRgb(128, 128, 128);
                            }
                            canvas.drawString(VillagePanel.OPTION_NAMES[row][option], cols[0] + (cols[1] - cols[0]) / 2, rowY, 2);
                            if (row != 2 || option != 0 || this.game.global.values[11] != 0) {
                                int optionValue;
                                if (row == 5) {
                                    if (option == 0) {
                                        optionValue = -1;
                                    }
                                    else {
                                        optionValue = device.getOrientation();
                                    }
                                }
                                else if (VillagePanel.OPTION_INVERTED[row]) {
                                    optionValue = (option + 1) % 2;
                                }
                                else {
                                    optionValue = option;
                                }
                                // The first option's area stretches left from areaX so it also
                                // covers the row label. The last option's area runs 240 wide to
                                // the right edge. Middle options cover only their own column, with
                                // a 2-pixel margin on each side.
                                if (option == 0) {
                                    Bar.addArea(canvas, 6, areaX, rowY - 6, cols[1] + 2 - areaX, 24, optionFlag(VillagePanel.OPTION_KEYS[row], optionValue), TouchOption.create().group(0x20000 | row));
                                }
                                else if (option == VillagePanel.OPTION_NAMES[row].length - 1) {
                                    Bar.addArea(canvas, 6, cols[0] - 2, rowY - 6, 240, 24, optionFlag(VillagePanel.OPTION_KEYS[row], optionValue), TouchOption.create().group(0x20000 | row));
                                }
                                else {
                                    Bar.addArea(canvas, 6, cols[0] - 2, rowY - 6, cols[1] - cols[0] + 4, 24, optionFlag(VillagePanel.OPTION_KEYS[row], optionValue), TouchOption.create().group(0x20000 | row));
                                }
                            }
                        }
                        // The side arrows bob between 0 and 3 pixels on a 20-frame cycle.
                        this.game.uiSprites.drawFrame(canvas, leftX - 7 - this.animFrame % 20 / 5, rowY + 4, 1, 3);
                        this.game.uiSprites.drawFrame(canvas, rightX + this.animFrame % 20 / 5, rowY + 4, 1, 1);
                    }
                    else {
                        canvas.setColor(Game.COLOR_TEXT);
                        canvas.drawNumber(value, leftX - 12, rowY);
                        Bar.addArea(canvas, 22, areaX, rowY - 6, leftX + 20 - areaX, 24, 0x20000 | row, TouchOption.create().group(65552));
                        Bar.addArea(canvas, 21, rightX - 20, rowY - 6, 240, 24, 0x20000 | row, TouchOption.create().group(65554));
                        Bar.addArea(canvas, 20, leftX + 25, rowY - 6, rightX - leftX - 50, 24, VillagePanel.OPTION_KEYS[row], TouchOption.slider(canvas.getTranslateX() + leftX + 25, canvas.getTranslateY(), rightX - leftX - 50).steps(4).group(0x20000 | row));
                    }
                    // Each settings row is 24 pixels tall.
                    rowY += 24;
                }
                final int bottomY = this.bottomY(layout[8]);
                if (this.selectedRow == 0) {
                    canvas.setColor(Game.COLOR_TEXT);
                    canvas.drawString("\u5220\u9664\u4e00\u90e8\u5206\u7279\u6548\u4ee5\u786e\u4fdd", layout[9] + 15, bottomY, 17);
                    canvas.drawString("\u6e38\u620f\u6d41\u7545\u8fd0\u884c", layout[9] + 15, bottomY + 18, 17);
                }
                else if (this.selectedRow == 1) {
                    canvas.setColor(Game.COLOR_TEXT);
                    canvas.drawString("\u5f53\u6e38\u620f\u6709\u62d6\u6162\u7684\u65f6\u5019", layout[9] + 15, bottomY, 17);
                    canvas.setColor(Graphics.rgb(200, 0, 0));
                    canvas.drawString("\u8bf7\u6d3b\u7528\u8be5\u9009\u9879", layout[9] + 15, bottomY + 18);
                }
                else if (this.selectedRow == 2) {
                    canvas.setColor(Game.COLOR_TEXT);
                    canvas.drawString("\u4fee\u6539\u6e38\u620f\u7684\u8fd0\u884c\u901f\u5ea6", layout[9] + 15, bottomY, 17);
                    canvas.setColor(Graphics.rgb(200, 0, 0));
                    canvas.drawString("\u6e38\u620f\u901a\u5173\u4e4b\u540e\u53ef\u4ee5\u66f4\u6539", layout[9] + 15, bottomY + 18);
                }
                else if (this.selectedRow == 3 || this.selectedRow == 4) {
                    canvas.setColor(Game.COLOR_TEXT);
                    canvas.drawString("\u4fee\u6539\u6e38\u620f\u4e2d", layout[9] + 15, bottomY, 17);
                    canvas.drawString("\u7684\u97f3\u91cf", layout[9] + 15, bottomY + 18, 17);
                }
                else if (this.selectedRow == 5) {
                    canvas.setColor(Game.COLOR_TEXT);
                    canvas.drawString("\u8bbe\u5b9a\u6e38\u620f\u753b\u9762\u662f\u5426\u968f\u7740", layout[9] + 15, bottomY, 17);
                    canvas.drawString("\u624b\u673a\u7684\u6446\u653e\u65b9\u5411\u65cb\u8f6c", layout[9] + 15, bottomY + 18, 17);
                }
            }
            else if (this.mode == 9) {
                int extraWidth;
                // In non-compact layout the window is 40 wider, and all positions shift by half of
                // that.
                if (!this.isCompact()) {
                    extraWidth = 40;
                }
                else {
                    extraWidth = 0;
                }
                this.game.drawDialog(canvas, extraWidth + 180, 180, 0, "游戏方法 " + (this.page + 1) + "/" + this.game.helpPages.length);
                Bar.addArrow(canvas, 44 - this.animFrame2 % 20 / 5 - extraWidth / 2, 37, this.game.uiSprites.sprites[1], 3, 16);
                final int arrowX = this.animFrame2 % 20 / 5 + 193;
                Bar.addArrow(canvas, extraWidth / 2 + arrowX, 37, this.game.uiSprites.sprites[1], 1, 18);
                this.game.drawInnerFrame(canvas, 37 - extraWidth / 2, 55, extraWidth / 2 + 203, 202);
                // The last help page is drawn by hand instead of from the text box, and uses
                // character 8 and the last two characters.
                if (this.page == this.game.helpPages.length - 1) {
                    canvas.setColor(Game.COLOR_TEXT);
                    canvas.drawString("\u5173\u4e8e\u672c\u6e38\u620f", 120.0f, 70.0f, 2);
                    final Building middle = this.game.characters[8];
                    this.game.drawCharacter(canvas, 150, 145, Game.motionOf(middle, 26), this.game.frameOf(middle, 2, this.animFrame, false), middle.variant);
                    final Building left = this.game.characters[this.game.characters.length - 2];
                    this.game.drawCharacter(canvas, 90, 140, Game.motionOf(left, 26), this.game.frameOf(left, 2, this.animFrame, false), left.variant);
                    final Building farLeft = this.game.characters[this.game.characters.length - 1];
                    this.game.drawCharacter(canvas, 76, 147, Game.motionOf(farLeft, 26), this.game.frameOf(farLeft, 2, this.animFrame, false), farLeft.variant);
                    canvas.drawString(localize("\u5fcd\u8005\u6751"), 120.0f, 162.0f, 2);
                    canvas.drawString("(C)示例团队", 120.0f, 178.0f, 2);
                }
                else {
                    this.textBox.draw(canvas, 48 - extraWidth / 2, 70.0f);
                }
                Bar.setDefaultOption(TouchOption.of(2));
            }
            else if (this.mode == 11) {
                final int[] layout = this.drawPagedWindow(canvas, 180, 183, "\u4f0a\u5415\u6ce2\u65e5\u62a5", 8, 40, 8, 4, this.page, this.pageCount);
                final int titleY = centerOffset(layout[6]);
                this.game.uiSprites.draw(canvas, layout[9], layout[6], 29);
                canvas.setColor(Game.COLOR_TEXT);
                // Placeholders <0>, <1> and so on are filled from the tab-separated second
                // argument. Both values are shown one-based.
                final String date = format("<0>\u6708 <1>\u5468", this.game.current.values[6] + 1 + "\t" + (this.game.current.values[7] + 1));
                canvas.drawString(font("10,+3,+5"), date, 174.0f, titleY - 13, 4);
                // Each page scrolls by six lines of 18 pixels. For example, page 2 scrolls by 216.
                this.textBox.drawScrolled(canvas, 47.0f, layout[6] + 9, this.page * 18 * 6);
                Bar.setDefaultOption(TouchOption.of(2));
            }
            else if (this.mode != 12) {
                if (this.mode == 13) {
                    final int[] layout = this.drawWindow(canvas, 228, 170, "\u901a\u5173\u70b9\u6570", 8, 24, 21, 4);
                    final int textX = layout[9] + 10;
                    final int valueX = layout[7] - 10;
                    final int titleY = centerOffset(layout[6]);
                    canvas.setColor(Game.COLOR_TEXT);
                    // The page letter is 'A' for page 0 and 'B' for page 1, so page must be 0
                    // or 1 to stay within PAGE_ENDS.
                    canvas.drawString(localize("\u901a\u5173\u70b9\u6570\u8ba1\u7b97") + " " + (char)(this.page + 65), 120.0f, titleY, 2);
                    final int topY = layout[6] + 10;
                    int line = 0;
                    int index = 0;
                    if (this.page > 0) {
                        index = VillagePanel.PAGE_ENDS[this.page - 1];
                    }
                    // Fields are revealed one by one up to selectedRow, and only within this page.
                    // Page 0 covers indexes 0 to 5 and page 1 covers 6 to 10, according to
                    // PAGE_ENDS. The last index of a page is a summary line drawn at the
                    // bottom and ends the loop.
                    for (; index <= this.selectedRow && index < VillagePanel.PAGE_ENDS[this.page]; ++index) {
                        if (index == VillagePanel.PAGE_ENDS[this.page] - 1) {
                            canvas.setColor(Game.COLOR_TEXT);
                            canvas.drawString(this.texts[index], 120.0f, this.bottomY(layout[8]), 2);
                            break;
                        }
                        canvas.setColor(Graphics.rgb(60, 100, 200));
                        canvas.drawString(this.texts[index], textX, line * 16 + topY);
                        // A field with a level count of 2 keeps its label on one line and puts its
                        // amount, plus the date for index 9, on the next line.
                        if (VillagePanel.FIELD_LINES[index] == 2) {
                            ++line;
                        }
                        if (index == 9) {
                            canvas.setRgb(0, 0, 60);
                            if (this.game.current.values[56] != 0) {
                                // Progress value 56 counts weeks, at 4 weeks a month and 48 a
                                // year. For example, 53 gives year 53 / 48 + 1 = 2, month 53 / 4 %
                                // 12 + 1 = 2 and week 53 % 4 + 1 = 2. A value of 0 prints no date.
                                canvas.drawString(format("<0>\u5e74 <1>\u6708 <2>\u5468", this.game.current.values[56] / 48 + 1 + "\t" + (this.game.current.values[56] / 4 % 12 + 1) + "\t" + (this.game.current.values[56] % 4 + 1)), 38.0f, line * 16 + topY);
                            }
                        }
                        canvas.setColor(Graphics.rgb(0, 0, 60));
                        canvas.drawString(format("= + <0>P", Game.formatNumber(this.amounts[index])), valueX, line * 16 + topY, 4);
                        ++line;
                    }
                    final int bottomY = this.bottomY(layout[8]);
                    // The continue button appears only once every field on the page has been
                    // revealed.
                    if (this.selectedRow == VillagePanel.PAGE_ENDS[this.page]) {
                        this.layoutLines(canvas, "\u7ee7\u7eed", layout[7] - 1, bottomY, 4, true, 1, false);
                    }
                    Bar.clear();
                    return;
                }
                if (this.mode != 14) {
                    if (this.mode == 17) {
                        // Build menu: category tabs and a grid of entries
                        ++this.animFrame2;
                        if (this.animFrame2 > 3) {
                            this.animFrame2 = 3;
                        }
                        final int grow = this.animFrame2;
                        canvas.setRgb(61, 60, 56);
                        canvas.fillRect(37.0f, 27.0f, grow * 168 / 3, grow * 188 / 3);
                        canvas.setRgb(117, 118, 66);
                        canvas.fillRect(38.0f, 28.0f, grow * 166 / 3, grow * 186 / 3);
                        canvas.setRgb(150, 157, 74);
                        canvas.fillRect(38.0f, 28.0f, grow * 166 / 3 - 1, grow * 186 / 3 - 1);
                        final String[] tabs = { "环境 ", "劳动  ", "店铺 " };
                        final int[] tabGroups = { 0, 1, 2 };
                        for (int tab = 0; tab < tabs.length; ++tab) {
                            // The scale is in thousandths and grows over three frames: 333, 666
                            // and then 1000.
                            final int scale = this.animFrame2 * 1000 / 3;
                            final int tabX = tab * 53 + 40;
                            tabs[tab] = localize(tabs[tab]).trim();
                            // The first call's returned rectangle sizes the backing box. The
                            // second call draws the tab on top of that box.
                            final int[] rect = this.game.drawSpriteScaled(null, tabX, 30, this.game.uiSprites.sprites[3], this.game.uiSprites.image, (tab == this.groupIndex) ? 1 : 0, scale, scale);
                            if (tab == 2) {
                                rect[2] += 5;
                            }
                            canvas.setRgb(201, 220, 104);
                            canvas.fillRoundRect(rect[0] - 1, rect[1] - 1, rect[2] + 2, rect[3] + 2);
                            this.game.drawSpriteScaled(canvas, tabX, 30, this.game.uiSprites.sprites[3], this.game.uiSprites.image, (tab == this.groupIndex) ? 1 : 0, scale, scale);
                            if (tab == this.groupIndex) {
                                canvas.setRgb(0, 0, 0);
                                canvas.drawString(tabs[tab], tabX + 26, 33.0f, 2);
                            }
                            else {
                                canvas.setRgb(233, 233, 233);
                                canvas.drawString(tabs[tab], tabX + 26, 33.0f, 2);
                            }
                            boolean hasNew = false;
                            for (int i = 0; i < this.game.cards.length; ++i) {
                                if (this.game.cards[i] != null && this.game.cards[i].isNew && this.game.cards[i].category == tabGroups[tab]) {
                                    hasNew = true;
                                    break;
                                }
                            }
                            if (hasNew) {
                                this.game.uiSprites.draw(canvas, tabX + 3, 33.0f, 28);
                            }
                        }
                        for (int slot = 0; slot < 6; ++slot) {
                            final int col = slot % 2;
                            final int row = slot / 2;
                            final int scale = this.animFrame2 * 1000 / 3;
                            int frameBase;
                            // Bottom-row slots use frames 4 and 5. The other slots use frames 2
                            // and 3. Selection adds 1.
                            if (row == 2) {
                                frameBase = 4;
                            }
                            else {
                                frameBase = 2;
                            }
                            final int[] rect = this.game.drawSpriteScaled(null, col * 78 + 43 - 2, row * 54 + 53 - 3, this.game.uiSprites.sprites[3], this.game.uiSprites.image, ((this.selectedRow == this.scrollOffset * 2 + slot) ? 1 : 0) + frameBase, scale, scale);
                            // The rectangle tweaks give each column and the bottom row a slightly
                            // different backing box around the same sprite.
                            if (col == 0) {
                                rect[0]--;
                                rect[2]++;
                            }
                            if (col == 1) {
                                rect[2] += 7;
                            }
                            if (row == 2) {
                                rect[3]++;
                            }
                            canvas.setRgb(201, 220, 104);
                            canvas.fillRoundRect(rect[0] - 1, rect[1] - 1, rect[2] + 2, rect[3] + 2);
                            this.game.drawSpriteScaled(canvas, col * 78 + 43 - 2, row * 54 + 53 - 3, this.game.uiSprites.sprites[3], this.game.uiSprites.image, frameBase + ((this.selectedRow == this.scrollOffset * 2 + slot) ? 1 : 0), scale, scale);
                            Bar.addArea(canvas, 11, col * 78 + 40, row * 54 + 50, (this.animFrame2 + 0) * 79 / 3, (this.animFrame2 + 0) * 56 / 3, this.scrollOffset * 2 + slot | 0x20000, TouchOption.of(16).margin((col == 0) ? 10 : 0, 0, 0, 0));
                            // The grid scrolls by whole rows of two, so an entry's index is
                            // scrollOffset * 2 + slot. For example, scrollOffset 1 and slot 3 give
                            // entry 5.
                            final int index = this.scrollOffset * 2 + slot;
                            if (index < this.dataRows[this.groupIndex].length) {
                                canvas.clipRect(col * 78 + 43, slot / 2 * 54 + 53 - 1, (this.animFrame2 + 0) * 73 / 3, (this.animFrame2 + 0) * 51 / 3);
                                int iconX = col * 78 + 43 + 9 - 2;
                                final int iconY = row * 54 + 53 + 44 - 2 - 25;
                                final int[] rowData = this.dataRows[this.groupIndex][index];
                                // A first value of -1 or -2 marks one of the two fixed entries
                                // drawn with a window sprite. For any other entry, rowData[1] is a
                                // card index and rowData[0] is a count, which is shown as ":n"
                                // only for cards with flag 128.
                                if (rowData[0] == -1) {
                                    this.game.windowSprites.sprites[11].draw(canvas, iconX, iconY, this.game.windowSprites.image);
                                }
                                else if (rowData[0] == -2) {
                                    final Sprite sprite = this.game.windowSprites.sprites[2];
                                    iconX -= 6;
                                    sprite.draw(canvas, iconX, iconY + 10, this.game.windowSprites.image);
                                }
                                else {
                                    final Card card = this.game.cards[rowData[1]];
                                    final int width = card.getWidth(card.direction) - 1;
                                    final int height = card.getHeight(card.direction) - 1;
                                    // The card is shifted along the isometric axes by its
                                    // footprint: 15 pixels across per unit of height minus width,
                                    // and a quarter of 15 down per unit of width plus height. A 2
                                    // by 1 card (width 1, height 0) lands 15 pixels right and 3
                                    // pixels lower.
                                    final int cardX = iconX - (-width + height) * 30 / 2;
                                    final int cardY = iconY - (-width - height) * 15 / 4;
                                    this.game.drawCard(canvas, card, cardX, card.offsetY + cardY, card.direction);
                                    // The new badge follows the flag of the base card, not of this
                                    // variant.
                                    if (this.game.cards[card.baseId].isNew) {
                                        this.game.uiSprites.draw(canvas, col * 78 + 43 + 2, slot / 2 * 54 + 53 + 3, 28);
                                    }
                                    if (card.hasFlag(128)) {
                                        final int labelY = slot / 2 * 54 + 49 + 4;
                                        this.game.drawStyledText(canvas, 34, ":" + rowData[0], col * 78 + 43 + 73 - 2, labelY + 3, 2);
                                    }
                                }
                                canvas.resetClip();
                            }
                        }
                        for (int tab = 0; tab < 3; ++tab) {
                            Bar.addArea(canvas, 3, tab * 53 + 40, 30, 54, 20, 0x50000 | tab, TouchOption.create().margin(0, 0, 30, 0));
                        }
                        // The scroll bar counts rows of two, rounded up, with 3 visible. For
                        // example, 7 entries give 4 rows.
                        Bar.addArea(canvas, 14, 197, 51, 3, 163, 262144, TouchOption.withValues(new int[] { (this.dataRows[this.groupIndex].length + 1) / 2, 3, 131072 }));
                        Bar.addArrow(canvas, Bar.ARROW, 48 - this.animFrame % 20 / 5 - 5, 39, this.game.uiSprites.sprites[1], 3, 16, TouchOption.create().margin(50, 5, 20, 20));
                        Bar.addArrow(canvas, Bar.ARROW, this.animFrame % 20 / 5 + 192, 39, this.game.uiSprites.sprites[1], 1, 18, TouchOption.create().margin(5, 50, 20, 20));
                        final int left = this.display.getOffsetX();
                        // This works out to viewport width minus offsetX, so the bar is inset by
                        // offsetX on both sides. For example, a 320-wide viewport with offsetX 40
                        // gives a bar 240 wide at scale 1.0.
                        final int right = this.display.getWidth() + left - this.display.getOffsetX() * 2;
                        final int barWidth = right - left;
                        final float barScale = barWidth / 240.0f;
                        final int originX = canvas.getTranslateX();
                        final int originY = canvas.getTranslateY();
                        // The price bar is drawn in screen space at the bottom of the viewport.
                        // The origin is zeroed for the overlay and restored on the returned
                        // graphics, so the cursor drawn after it uses panel coordinates again.
                        canvas.translate(0, 0);
                        final Graphics overlay = this.game.beginOverlay(canvas);
                        int barY = this.display.getHeight() - 22;
                        Game.drawFrame(overlay, left, barY, this.game.windowSprites.sprites[0], 0, barWidth, -1);
                        if (this.selectedRow < this.dataRows[this.groupIndex].length) {
                            final int[] rowData = this.dataRows[this.groupIndex][this.selectedRow];
                            // A price of -1 means no price is shown. The entry with first value -2
                            // has a fixed price of 20.
                            int price = -1;
                            String label;
                            if (rowData[0] == -1) {
                                label = "\u64a4\u9664";
                            }
                            else if (rowData[0] == -2) {
                                label = "\u6539\u53d8\u4f4d\u7f6e";
                                price = 20;
                            }
                            else {
                                final Card rowCard = this.game.cards[rowData[1]];
                                label = rowCard.name;
                                price = rowCard.price;
                            }
                            overlay.setRgb(255, 255, 255);
                            overlay.drawString(label, left + 8.0f * barScale, barY + 6);
                            if (price != -1) {
                                overlay.setRgb(255, 255, 255);
                                // The price turns red when the game cannot afford it.
                                if (!this.game.canAfford(price)) {
                                    overlay.setColor(Graphics.rgb(200, 0, 0));
                                }
                                final String priceText = formatMoney(price);
                                barY += 6;
                                overlay.drawString(priceText, right - 8.0f * barScale, barY, 4);
                            }
                        }
                        final Graphics restored = this.game.endOverlay(overlay, 22);
                        restored.translate(originX, originY);
                        // The cursor is placed relative to the first visible row. It lands in the
                        // grid only while selectedRow is within the six visible slots.
                        final int cursorCol = (this.selectedRow - this.scrollOffset * 2) % 2;
                        final int cursorRow = (this.selectedRow - this.scrollOffset * 2) / 2;
                        this.game.uiSprites.sprites[10].draw(restored, cursorCol * 78 + 109, cursorRow * 54 + 80 - 2, this.game.uiSprites.image);
                    }
                    else if (this.mode == 18) {
                        // Building information
                        final int[] layout = this.drawPagedWindow(canvas, 218, 186, "\u5efa\u7b51\u60c5\u62a5", 8, 24, 21, 4, this.page, this.choices.length);
                        final int type = this.shownCard.type;
                        final int textX = layout[9] + 10;
                        Entry product = null;
                        if (this.placedBuilding != null) {
                            // Types 5 and 6 take their product from the output id and type 3 from
                            // the goods id. Without a placedBuilding there is no product, so a non-null
                            // product implies a placedBuilding.
                            if (type == 5 && this.placedBuilding.getOutputId() != -1) {
                                product = this.game.entries[this.placedBuilding.getOutputId()];
                            }
                            if (type == 3 && this.placedBuilding.goodsId != -1) {
                                product = this.game.entries[this.placedBuilding.goodsId];
                            }
                            if (type == 6 && this.placedBuilding.getOutputId() != -1) {
                                product = this.game.entries[this.placedBuilding.getOutputId()];
                            }
                        }
                        else {
                            product = null;
                        }
                        final int titleY = centerOffset(layout[6]);
                        final int shownPage = this.choices[this.page];
                        if (shownPage == 0) {
                            String name = this.shownCard.name;
                            if (this.cell != null && this.cell.getCustom() != null) {
                                name = this.cell.getCustomName();
                            }
                            if (this.shownCard.upkeep != 0) {
                                canvas.setRgb(30, 30, 30);
                                canvas.drawString(name, layout[9] + (150 - layout[9]) / 2, titleY, 2);
                                canvas.setColor(Graphics.rgb(60, 100, 200));
                                canvas.drawString(font("10,,+1"), "维修费", 155.0f, titleY);
                                canvas.setColor(Game.COLOR_TEXT);
                                canvas.drawString(font("10,,+1"), (this.shownCard.upkeep == 0) ? "--" : formatMoney(this.shownCard.upkeep), layout[7], titleY, 4);
                            }
                            else {
                                canvas.setRgb(30, 30, 30);
                                canvas.drawString(name, 120.0f, titleY, 2);
                            }
                            // These types keep the preview box left of x 95, leaving room for the
                            // stock and stat columns from x 100.
                            final boolean narrow = type == 5 || type == 3 || type == 6 || type == 1;
                            final int boxX = layout[9] + 2;
                            final int boxY = layout[6] + 2;
                            int boxWidth = layout[7] - 5 - 2 - boxX;
                            if (narrow) {
                                boxWidth = 95 - boxX;
                            }
                            canvas.clipRect(boxX, boxY, boxWidth, 80.0f);
                            final int width = this.shownCard.getWidth(this.lastPage) - 1;
                            final int height = this.shownCard.getHeight(this.lastPage) - 1;
                            // The building is centred in the box, with a shift of 15 pixels per
                            // unit of width minus height, for the direction stored in lastPage.
                            final int drawX = boxWidth / 2 + boxX - 30 + (width - height) * 30 / 2;
                            final int drawY = boxY + 70 - 29 + this.shownCard.offsetY;
                            this.game.drawBuilding(canvas, this.shownCard, drawX, drawY, this.lastPage, true, null);
                            canvas.resetClip();
                            if (type == 1 && this.placedBuilding != null && this.placedBuilding.resident != null) {
                                final int residentX = boxWidth / 2 + boxX + 18;
                                final Building resident = this.placedBuilding.resident.getResident();
                                final int motion = Game.motionOf(resident, 26);
                                this.game.drawCharacter(canvas, residentX, boxY + 70, motion, this.game.frameOf(resident, 0, this.animFrame, false), resident.variant);
                            }
                            int rowY = layout[6] + 16;
                            if (type == 5 || type == 3 || type == 6) {
                                canvas.setRgb(60, 100, 200);
                                canvas.drawString(font("10,,+1"), "在库", 100.0f, rowY);
                                // Type 6 shows its stock count but no gauge.
                                if (type != 6) {
                                    final int gaugeWidth = layout[7] - 10 - 29 - 129;
                                    this.game.drawGauge(canvas, 129, rowY, gaugeWidth, (this.placedBuilding != null) ? this.placedBuilding.getStock() : 0, (this.placedBuilding != null) ? this.placedBuilding.getCapacity() : 0, 0);
                                }
                                canvas.setRgb(30, 30, 30);
                                if (product != null) {
                                    canvas.drawString(font("10,,+1"), format("<0>\u4e2a", String.valueOf(this.placedBuilding.getStock())), layout[7] - 10, rowY, 4);
                                }
                                rowY += 20;
                                final int dividerX = layout[7] - 10 - 40;
                                final int rightX = layout[7] - 10;
                                for (int line = 0; line < 2; ++line) {
                                    canvas.setColor(Game.COLOR_LINE);
                                    canvas.drawTableRow(rowY, rightX, rowY + 17 + 1);
                                    canvas.setColor(Game.COLOR_LINE);
                                    canvas.drawLine(dividerX, rowY, dividerX, rowY + 17);
                                    final int textY = rowY + 3;
                                    if (line == 0) {
                                        // Without compact layout, the header moves 8 pixels right
                                        // when there is a product, to clear the item icon at x
                                        // 103.
                                        int headerX = (dividerX - 100) / 2 + 100;
                                        if (!this.isCompact() && product != null) {
                                            headerX += 8;
                                        }
                                        canvas.setRgb(60, 100, 200);
                                        if (this.shownCard.type == 3) {
                                            canvas.drawString(font("10,,+1"), "商品", headerX, textY, 2);
                                        }
                                        else {
                                            canvas.drawString(font("10,,+1"), "生产", headerX, textY, 2);
                                        }
                                        canvas.drawString(font("10,,+1"), "价格", (rightX - dividerX) / 2 + dividerX, textY, 2);
                                        if (product != null) {
                                            this.game.drawItemIcon(canvas, 103, textY - 1, product.icon);
                                        }
                                    }
                                    else if (product == null) {
                                        canvas.setRgb(30, 30, 30);
                                        canvas.drawString(font("10,,+1"), "------", (dividerX - 100) / 2 + 100, textY, 2);
                                    }
                                    else {
                                        canvas.setRgb(30, 30, 30);
                                        canvas.drawString(font("10,,+1"), product.name, (dividerX - 100) / 2 + 100, textY, 2);
                                        canvas.drawString(font("10,,+1"), formatMoney(product.price), (rightX - dividerX) / 2 + dividerX, textY, 2);
                                    }
                                    rowY += 17;
                                }
                            }
                            if (type == 1) {
                                final Animator resident = (this.placedBuilding != null) ? this.placedBuilding.resident : null;
                                Building residentCharacter = null;
                                if (resident != null) {
                                    residentCharacter = resident.getResident();
                                }
                                canvas.setRgb(60, 100, 200);
                                canvas.drawString(font("10,,+1"), "居民", 100.0f, rowY);
                                canvas.setRgb(30, 30, 30);
                                canvas.drawString(font("10,,+1"), (resident == null) ? "------" : residentCharacter.name, layout[7] - 10 - 36, rowY, 2);
                                int statY = rowY + 25;
                                for (int i = 0; i < Building.PRIMARY_STATS.length; ++i) {
                                    final int stat = Building.PRIMARY_STATS[i];
                                    // Stats alternate between two columns by index.
                                    final int[] cols = this.game.columnRange(100, layout[7] - 10, 10, i % 2, 2);
                                    canvas.setRgb(60, 100, 200);
                                    canvas.drawString(font("10,,+1"), Building.STAT_NAMES[stat], cols[0], statY);
                                    canvas.setRgb(30, 30, 30);
                                    canvas.drawString(font("10,,+1"), (residentCharacter == null) ? "--" : String.valueOf(residentCharacter.getStat(stat)), cols[1], statY, 4);
                                }
                                statY += 17;
                                for (int i = 0; i < Building.SECONDARY_STATS.length; ++i) {
                                    final int stat = Building.SECONDARY_STATS[i];
                                    final int[] cols = this.game.columnRange(100, layout[7] - 10, 10, i % 2, 2);
                                    canvas.setRgb(60, 100, 200);
                                    canvas.drawString(font("10,,+1"), Building.STAT_NAMES[stat], cols[0], statY);
                                    canvas.setRgb(30, 30, 30);
                                    canvas.drawString(font("10,,+1"), (residentCharacter == null) ? "--" : String.valueOf(residentCharacter.getStat(stat)), cols[1], statY, 4);
                                }
                            }
                            final int effectY = layout[8] - 5 - 35;
                            final int effect = this.shownCard.getEffectType(0);
                            if (effect != -1) {
                                final int dividerX = layout[7] - 10 - 40;
                                final int rightX = layout[7] - 10;
                                canvas.setColor(Game.COLOR_LINE);
                                canvas.drawTableRow(effectY - 4, rightX, effectY + 13 + 1);
                                canvas.drawLine(dividerX, effectY - 4, dividerX, effectY + 13);
                                canvas.setRgb(60, 100, 200);
                                canvas.drawString(font("10,,+1"), Card.EFFECT_NAMES[effect], (dividerX - 100) / 2 + 100, effectY, 2);
                                if (this.placedBuilding == null) {
                                    canvas.setRgb(30, 30, 30);
                                    canvas.drawString(font("10,,+1"), "--", rightX - 10, effectY, 4);
                                }
                                else {
                                    this.game.drawNumber(canvas, 41, this.placedBuilding.getValue(1), rightX - 10, effectY, 0, 4);
                                }
                            }
                            int noteY = layout[8] - 5 - 12 - 2;
                            int noteHeight;
                            // Types 7, 8 and 9 get a taller two-line note area, moved up by 16.
                            if (type != 7 && type != 9 && type != 8) {
                                noteHeight = 12;
                            }
                            else {
                                noteY -= 16;
                                noteHeight = 28;
                            }
                            // A goods item counts as blocked if any one of its materials has zero
                            // stock.
                            boolean missingMaterial = false;
                            if (type == 3 && product != null) {
                                missingMaterial = false;
                                for (int i = 0; i < product.materials.length; ++i) {
                                    final int[] material = product.materials[i];
                                    if (this.game.entries[material[0]].stock == 0) {
                                        missingMaterial = true;
                                    }
                                }
                            }
                            // Only one note is shown. A missing material comes first, then the
                            // reasons an unselectable building gives, and otherwise the building's
                            // description.
                            if (missingMaterial) {
                                canvas.setRgb(200, 0, 0);
                                canvas.drawString(font("10,,+1"), "无法获得商品的生产材料", 120.0f, noteY, 2);
                            }
                            else if (!this.canSelect) {
                                if (this.shownCard.hasFlag(32768)) {
                                    canvas.setRgb(200, 0, 0);
                                    canvas.drawString(font("10,,+1"), "附近没有劳动者居住", 120.0f, noteY, 2);
                                }
                                else if (this.shownCard.type == 3) {
                                    canvas.setRgb(200, 0, 0);
                                    canvas.drawString(font("10,,+1"), "附近没有工房", 120.0f, noteY, 2);
                                }
                            }
                            else {
                                final String description = this.shownCard.description;
                                if (description != null) {
                                    TextBox.drawWrapped(canvas, description, layout[9] + 8, noteY, layout[7] - layout[9] - 16, noteHeight, Game.COLOR_TEXT, 4);
                                }
                            }
                            final int bottomY = this.bottomY(layout[8]);
                            if (this.placedBuilding != null && type == 3) {
                                final int[] button = this.layoutLines(canvas, "更改商品", 120, bottomY, 2, true, 10, true);
                                Bar.addButton(canvas, button[0], button[1], button[2], button[3]);
                            }
                            if (type == 5) {
                                final int[] button = this.layoutLines(canvas, "查看材料情报", 120, bottomY, 2, true, 10, true);
                                Bar.addButton(canvas, button[0], button[1], button[2], button[3]);
                            }
                            if (type == 1 && this.placedBuilding != null) {
                                int[] button = null;
                                canvas.setRgb(60, 100, 200);
                                if (this.placedBuilding.resident == null) {
                                    canvas.drawString("这所房子是栋空房子", 120.0f, bottomY, 2);
                                }
                                else {
                                    button = this.layoutLines(canvas, "查看居民的情报", 120, bottomY, 2, true, 10, true);
                                }
                                if (button != null) {
                                    Bar.addButton(canvas, button[0], button[1], button[2], button[3]);
                                }
                            }
                        }
                        else if (shownPage == 1) {
                            this.drawScrollBar(canvas, layout, this.entries.size(), 7, -1);
                            canvas.setColor(Graphics.rgb(60, 100, 200));
                            canvas.drawString("周围的建筑", textX, titleY);
                            canvas.drawString(Card.EFFECT_NAMES[this.shownCard.getEffectType(0)], layout[7] - 10, titleY, 4);
                            int lineY = layout[6] + 7;
                            for (int i = this.scrollOffset; i < this.scrollOffset + 7 && i < this.entries.size(); ++i) {
                                // Each entry is {x, y, effect value}, and the map is indexed by
                                // row first. Positive values get a leading "+".
                                final int[] neighbour = (int[])this.entries.elementAt(i);
                                final int cellX = neighbour[0];
                                final int cellY = neighbour[1];
                                final int effectValue = neighbour[2];
                                final Overlay overlay = this.game.map.cells[cellY][cellX];
                                canvas.setRgb(60, 100, 200);
                                canvas.drawString(font("10,,+1"), "(" + StringUtil.convert(String.valueOf(cellX)) + "," + StringUtil.convert(String.valueOf(cellY)) + ")", textX, lineY);
                                canvas.setRgb(60, 100, 200);
                                canvas.drawString(font("10,,+1"), overlay.getCard().name, textX + 50, lineY);
                                canvas.setColor(Game.COLOR_TEXT);
                                canvas.drawString(font("10,,+1"), ((effectValue > 0) ? "+" : "") + effectValue, layout[7] - 10 - 12, lineY, 4);
                                lineY += 16;
                                canvas.setColor(Game.COLOR_LINE);
                                canvas.drawLine(layout[9] + 2, lineY - 3, layout[7] - 3, lineY - 3);
                            }
                            final int bottomY = this.bottomY(layout[8]);
                            canvas.setRgb(60, 100, 200);
                            canvas.drawString("从周围收到的影响", 120.0f, bottomY, 2);
                        }
                    }
                    else if (this.mode == 19) {
                        // Goods list
                        final int[] layout = this.drawWindow(canvas, 218, 186, "\u5546\u54c1\u4e00\u89c8", 8, 24, 21, 4);
                        final int textX = layout[9] + 10;
                        this.drawScrollBar(canvas, layout, this.ids.length, 6, 131072);
                        final int titleY = centerOffset(layout[6]);
                        final int materialX = layout[7] - 70;
                        canvas.setRgb(60, 100, 200);
                        canvas.drawString("材料", materialX, titleY, 4);
                        canvas.drawString("价格", layout[7] - 6, titleY, 4);
                        int lineY = layout[6] + 9;
                        int index = this.scrollOffset;
                        // Six goods rows of 18 pixels are shown from scrollOffset. An id of -1 is
                        // drawn as a text line with no icon, materials or price.
                        while (index < this.scrollOffset + 6 && index < this.ids.length) {
                            Entry goods;
                            if (this.ids[index] == -1) {
                                goods = null;
                            }
                            else {
                                goods = this.game.entries[this.ids[index]];
                            }
                            if (this.selectedRow == index) {
                                canvas.setColor(Game.COLOR_CURSOR_BG);
                                canvas.fillRegion(textX + 20 - 1, lineY - 1, layout[7] - 10 + 1, lineY + 12 + 1);
                            }
                            final int nameX = textX + 20;
                            Bar.addArea(canvas, 11, nameX - 1, lineY - 1, layout[7] - 10 - nameX + 2, 14, 0x20000 | index, TouchOption.of(16));
                            canvas.setColor((this.selectedRow == index) ? Game.COLOR_CURSOR_TEXT : Game.COLOR_TEXT);
                            if (goods == null) {
                                canvas.drawString(font("10,,+1"), "[ 停止贩卖 ]", layout[9] + layout[10] / 2, lineY, 2);
                            }
                            else {
                                this.game.drawItemIcon(canvas, textX - 1, lineY - 1, goods.icon);
                                canvas.drawString(font("10,,+1"), goods.name, nameX, lineY);
                                int material = goods.materials.length - 1;
                                int slot = 0;
                                // Materials are drawn right to left, 15 pixels apart, so the last
                                // material sits at materialX.
                                while (material >= 0) {
                                    final int[] materialData = goods.materials[material];
                                    final int iconX = materialX - slot * 15;
                                    this.game.uiSprites.drawFrameAligned(canvas, iconX, lineY - 1, 20, this.game.entries[materialData[0]].icon, 4);
                                    this.game.drawNumber(canvas, 62, materialData[1], iconX, lineY + 12, 0, 68);
                                    material--;
                                    slot++;
                                }
                                canvas.drawString(font("10,,+1"), formatMoney(goods.price), layout[7] - 10, lineY, 4);
                            }
                            if (this.selectedRow == index) {
                                this.game.uiSprites.sprites[11].draw(canvas, textX - 10, lineY + 6, this.game.uiSprites.image);
                            }
                            index++;
                            lineY += 18;
                        }
                        final int separatorY = layout[8] - 20;
                        canvas.setColor(Game.COLOR_LINE);
                        canvas.drawLine(layout[9] + 2, separatorY, layout[7] - 3, separatorY);
                        canvas.drawLine(layout[9] + 10 + 24 + 5, separatorY, layout[9] + 10 + 24 + 5, layout[8] - 3);
                        final int materialY = separatorY + 4;
                        canvas.setRgb(60, 100, 200);
                        canvas.drawString(font("10,,+1"), "材料", layout[9] + 10, materialY);
                        // selectedRow must index ids, because it is read here without a bounds
                        // check.
                        if (this.ids[this.selectedRow] != -1) {
                            final Entry goods = this.game.entries[this.ids[this.selectedRow]];
                            for (int i = 0; i < goods.materials.length; ++i) {
                                final int[] materialData = goods.materials[i];
                                final Entry material = this.game.entries[materialData[0]];
                                final int[] cols = this.game.columnRange(layout[9] + 10 + 24 + 5 + 5, layout[7] - 10, 10, i, goods.materials.length);
                                final String text = format("<0> <1>\u4e2a", material.name + "\t" + materialData[1]);
                                final int colLeft = cols[0];
                                final int iconX = (cols[1] - cols[0]) / 2 + colLeft - 34;
                                this.game.uiSprites.drawFrame(canvas, iconX, materialY - 1, 20, material.icon);
                                canvas.setRgb(30, 30, 30);
                                canvas.drawString(font("10,,+1"), text, iconX + 20, materialY);
                            }
                        }
                        final int bottomY = this.bottomY(layout[8]);
                        boolean missingMaterial = false;
                        if (this.ids[this.selectedRow] != -1) {
                            final Entry goods = this.game.entries[this.ids[this.selectedRow]];
                            for (int i = 0; i < goods.materials.length; ++i) {
                                final int[] materialData = goods.materials[i];
                                if (this.game.entries[materialData[0]].stock == 0) {
                                    missingMaterial = true;
                                }
                            }
                        }
                        if (missingMaterial) {
                            canvas.setRgb(200, 0, 0);
                            canvas.drawString("材料无法获取", 120.0f, bottomY, 2);
                        }
                        else {
                            canvas.setRgb(60, 100, 200);
                            canvas.drawString("点击更改商品", 120.0f, bottomY, 2);
                        }
                    }
                    else {
                        this.paintPanel(canvas);
                    }
                }
            }
        }
        else {
            // Message box with its choice buttons
            this.game.drawDialog(canvas, 210, 110, 0, "\u4fe1\u606f");
            this.game.drawInnerFrame(canvas, 26, 90, 213, 148);
            TextBox.drawWrapped(canvas, this.title, 26.0f, 105.0f, 187.0f, 32.0f, Graphics.rgb(37, 35, 54), 6);
            // Mode 10 shows its buttons only once saveStep is 2.
            if (this.mode != 10 || this.saveStep == 2) {
                float maxWidth = 0.0f;
                for (int i = 0; i < this.labels.length; ++i) {
                    final float labelWidth = currentFont.stringWidth(this.labels[i]);
                    if (maxWidth < labelWidth) {
                        maxWidth = labelWidth;
                    }
                }
                // All buttons share the width of the widest label.
                final float buttonWidth = maxWidth + 2.0f;
                for (int i = 0; i < this.labels.length; ++i) {
                    // Buttons are 65 pixels apart and centred on x 120. For example, two buttons
                    // sit at 88 and 153.
                    final int buttonX = 120 - (this.labels.length - 1) * 65 / 2 + i * 65;
                    if (i == this.selectedRow) {
                        canvas.setColor(Graphics.rgb(255, 157, 187));
                        canvas.fillRoundRect(buttonX - buttonWidth / 2.0f - 5.0f - 4.0f, 153.0f, 10.0f + buttonWidth + 8.0f, 16.0f);
                    }
                    canvas.setColor(Graphics.rgb(37, 35, 54));
                    canvas.drawString(this.labels[i], buttonX, 155.0f, 2);
                    // A single button gets no touch area and clears the bar. An empty label list
                    // draws no buttons.
                    if (this.labels.length == 1) {
                        Bar.clear();
                    }
                    else {
                        Bar.addArea(canvas, 2, (int)(buttonX - buttonWidth / 2.0f - 5.0f), 154, (int)(10.0f + buttonWidth), 14, 0x20000 | i);
                    }
                }
            }
        }
    }

    /**
     * Places a title 16 pixels above the given content top.
     */
    private static int centerOffset(final int n) {
        return n - 16;
    }

    /**
     * Builds a message-box panel (mode 1) with the given title and tab-separated button labels.
     */
    public static VillagePanel create(final String title, final String buttons) {
        final VillagePanel villagePanel = new VillagePanel();
        villagePanel.mode = 1;
        villagePanel.setContent(title, buttons);
        return villagePanel;
    }

    private static TextBox createTalkBox(final int color, final String text) {
        return createTextBox(172, 60, 3000, color, 4, text, true);
    }


    // Draws the page that belongs to the current mode; modes not handled here fall through to drawMorePages.
    private void paintPanel(Graphics graphics) {
        if (mode == 20) {
            int[] frame = drawWindow(graphics, 218, 156, "土地的情报", 8, 24, 21, 4);
            int left = frame[9] + 10;
            Building bld = this.game.characters[this.camera.guardianIndex];
            int titleY = centerOffset(frame[6]);
            graphics.setRgb(60, 100, 200);
            if (!this.camera.hasFlag(32)) {
                graphics.drawString("可以与土地产权证交换", 120.0f, titleY, 2);
            } else {
                graphics.drawString("战斗胜利后可以获得领土", 120.0f, titleY, 2);
            }
            int infoHeight = frame[6] + 11;
            int labelX = left + 60;
            int infoY = infoHeight + 2;
            // The value column is centered between labelX + 24 and the frame's right edge. With
            // labelX 100 and right edge 220, that is 124 + (220 - 124) / 2 = 172.
            int valueX = labelX + 24 + ((frame[7] - (labelX + 24)) / 2);
            graphics.setRgb(60, 100, 200);
            graphics.drawString(font("10,,+1"), "地名", labelX, infoY);
            graphics.setRgb(30, 30, 30);
            graphics.drawString(font("10,,+1"), this.camera.name, valueX, infoY, 2);
            int areaY = infoY + 18;
            graphics.setRgb(60, 100, 200);
            graphics.drawString(font("10,,+1"), "面积", labelX, areaY);
            graphics.setRgb(30, 30, 30);
            graphics.drawString(font("10,,+1"), format("<0> 格", this.camera.area), valueX, areaY, 2);
            int ownerY = areaY + 18;
            graphics.setRgb(60, 100, 200);
            graphics.drawString(font("10,,+1"), "领主", labelX, ownerY);
            graphics.setRgb(30, 30, 30);
            graphics.drawString(font("10,,+1"), this.game.groups[this.camera.ownerIndex].name, valueX, ownerY, 2);
            int iconX = left + 20;
            int iconY = ownerY + 10;
            // A building with a special sprite is drawn as a character, its frame wrapped by the
            // length of animation 2. Otherwise it uses the villager sprite.
            if (bld.specialId != -1) {
                this.game.drawCharacter(graphics, iconX, iconY, 2, this.animFrame % this.game.specialSprites.sprites[2].getFrameCount(), bld.specialId);
            } else {
                int motion;
                motion = Game.motionOf(bld, 26);
                this.game.drawCharacter(graphics, iconX, iconY, motion, this.game.frameOf(bld, 3, this.animFrame, true), bld.id);
            }
            int costY = frame[8] - 21;
            // Flag 32 switches the page from trading a deed (count in values[33]) to taking the
            // land by battle.
            if (!this.camera.hasFlag(32)) {
                this.game.uiSprites.drawFrame(graphics, frame[9] + 55, costY - 1, 20, 33);
                graphics.setRgb(30, 30, 30);
                graphics.drawString(font("10,,+1"), "剩余", frame[9] + 55 + 25, costY);
                this.game.drawNumber(graphics, 33, (this.game.current.values[33]), frame[7] - 55 - 20, costY, 0, 4);
                graphics.setRgb(30, 30, 30);
                graphics.drawString(font("10,,+1"), "枚", frame[7] - 55, costY, 4);
            } else {
                graphics.setRgb(60, 100, 200);
                graphics.drawString(font("10,,+1"), "攻略费用", 110.0f, costY, 4);
                graphics.setRgb(30, 30, 30);
                if (!this.game.canAfford(this.camera.attackCost)) {
                    graphics.setRgb(200, 0, 0);
                }
                graphics.drawString(font("10,,+1"), formatMoney(this.camera.attackCost), 130.0f, costY);
            }
            int buttonY = bottomY(frame[8]);
            if (!this.camera.hasFlag(32)) {
                // The exchange button appears only while at least one deed is held.
                if (this.game.current.values[33] > 0) {
                    int[] barBox = layoutLines(graphics, "进行交换", 120, buttonY, 2, true, 10, true);
                    Bar.addButton(graphics, barBox[0], barBox[1], barBox[2], barBox[3]);
                } else {
                    graphics.setRgb(200, 0, 0);
                    graphics.drawString("没有土地产权证", 120.0f, buttonY, 2);
                }
            } else if (!this.camera.attackable()) {
                graphics.setRgb(200, 0, 0);
                graphics.drawString("还无法进攻", 120.0f, buttonY, 2);
            } else {
                graphics.setRgb(30, 30, 30);
                int[] barBox = layoutLines(graphics, "攻入领地", 120, buttonY, 2, true, 10, true);
                Bar.addButton(graphics, barBox[0], barBox[1], barBox[2], barBox[3]);
            }
        } else if (mode == 21 || mode == 28) {
            int panelHeight;
            int[] frame;
            // Recruitment (mode 28) uses a 186-pixel frame. The info page is 16 pixels taller at
            // 202.
            if (mode == 28) {
                panelHeight = 186;
            } else {
                panelHeight = 202;
            }
            if (mode == 28) {
                frame = drawPagedWindow(graphics, 218, panelHeight, "人材起用", 8, 24, 21, 4, this.page, this.ids.length);
            } else {
                frame = drawPagedWindow(graphics, 218, panelHeight, "村民的情报", 8, 24, 21, 4, this.page, this.ids.length);
            }
            int left = frame[9] + 10;
            Building bld = this.game.characters[this.ids[this.page]];
            int choice = this.choices[this.cursor];
            drawScrollBar(graphics, frame, this.choices.length, 1, 1048576);
            int titleY = centerOffset(frame[6]);
            graphics.setRgb(0, 0, 0);
            graphics.drawString(bld.name, 100.0f, titleY, 2);
            this.game.uiSprites.draw(graphics, frame[7] - 40, titleY, 23);
            this.game.drawNumber(graphics, 32, (bld.level), frame[7], titleY, 0, 4);
            int rowY = frame[6] + 9 + 4;
            if (choice == 0 || choice == 2 || choice == 1) {
                if (choice == 0 || choice == 2) {
                    int portraitX = left + 60;
                    int portraitY = rowY + 35;
                    Animator animator = this.game.findAnimator(bld.id);
                    if (animator != null && animator.profile != null) {
                        // The face is clipped to end at x=100, so it cannot spill into the stats
                        // column that starts at x=125.
                        graphics.clipRect(frame[9] + 3, frame[6] - 2, 100 - (frame[9] + 3), 240.0f);
                        this.game.spriteSheets[0].drawFrame(graphics, (portraitX - 55) - 2, (portraitY - 28) - 5, animator.profile.face.frame, 0);
                        graphics.resetClip();
                    }
                    int villagerY = portraitY - 5;
                    int motion;
                    motion = Game.motionOf(bld, 26);
                    this.game.drawCharacter(graphics, (portraitX + 10) - 8, villagerY, motion, this.game.frameOf(bld, 3, this.animFrame, false), bld.id);
                    Building partner = bld.partner();
                    // The partner, if any, is drawn after the villager, 8 pixels left and 3 lower,
                    // so it appears in front of it.
                    if (partner != null) {
                        int partnerMotion;
                        partnerMotion = Game.motionOf(partner, 26);
                        villagerY += 3;
                        this.game.drawCharacter(graphics, ((portraitX + 10) - 8) - 8, villagerY, partnerMotion, this.game.frameOf(partner, 3, this.animFrame, false), partner.id);
                    }
                    int x1 = frame[9] + 10;
                    int rightEdge = 125 - x1 - 10;
                    // MAX_VALUE marks "no active row". Then the cursor animation drawn at the end
                    // is placed far outside the visible area.
                    int selectY = Integer.MAX_VALUE;
                    int selectX = Integer.MAX_VALUE;
                    int y = rowY + 24 + 13;
                    // One row per equipment slot plus a final row for the skill.
                    for (int slot = 0; slot < bld.equipment.length + 1; slot++) {
                        int iconX = x1 + 17;
                        graphics.setColor(Game.COLOR_LINE);
                        graphics.drawRect(x1 - 1, y - 3, rightEdge + 2, 18.0f);
                        graphics.drawLine(iconX, y - 3, iconX, (y - 2) + 12 + 6 - 2);
                        graphics.setRgb(255, 255, 255);
                        graphics.fillRect(x1, y - 2, iconX - x1, 16.0f);
                        String label = "技";
                        if (slot < Building.SLOT_NAMES.length) {
                            label = Building.SLOT_NAMES[slot];
                        }
                        graphics.setRgb(60, 100, 200);
                        graphics.drawString(font("10,,+1"), label, (iconX - x1) / 2 + x1 + 1, y, 2);
                        // Only in choice 0 can a row be highlighted. In the other choices the
                        // stats are view only.
                        boolean active = this.selectedRow == slot && choice == 0;
                        if (active) {
                            graphics.setColor(Game.COLOR_CURSOR_BG);
                            graphics.fillRect(iconX + 1 + 1, (y - 2) + 1, ((x1 + rightEdge) - (iconX + 1)) - 2, 14.0f);
                            selectX = x1 - 10;
                            selectY = y + 6;
                        }
                        if (choice == 0) {
                            // Touch ids carry the row in the low bits, with 0x20000 set. Rows are
                            // touchable only while equipment is being edited (choice 0).
                            Bar.addArea(graphics, 3, iconX + 1 + 1, (y - 2) + 1, ((x1 + rightEdge) - (iconX + 1)) - 2, 14, 131072 | slot, TouchOption.create().margin(16, 26, 8, 8));
                        }
                        if (active) {
                            graphics.setColor(Game.COLOR_CURSOR_TEXT);
                        } else {
                            graphics.setRgb(30, 30, 30);
                        }
                        if (slot < Building.SLOT_NAMES.length) {
                            String equipName = bld.equipment[slot] == -1 ? "-" : this.game.entries[bld.equipment[slot]].name;
                            graphics.drawString(font("10,,+1"), equipName, ((x1 + rightEdge) - iconX) / 2 + iconX + 1, y, 2);
                        } else if (bld.skillId == -1) {
                            graphics.drawString(font("10,,+1"), "-", ((x1 + rightEdge) - iconX) / 2 + iconX + 1, y, 2);
                        } else {
                            Icon icon = bld.getSkill();
                            this.game.uiSprites.drawFrame(graphics, iconX + 2, y - 1, 20, icon.icon);
                            graphics.drawString(font("10,,+1"), icon.name, iconX + 18, y);
                        }
                        y += 17;
                    }
                    int lineWidth = (frame[7] - 10) - 125;
                    for (int i = 0; i < Building.BASIC_STATS.length; i++) {
                        int attr = Building.BASIC_STATS[i];
                        graphics.setRgb(60, 100, 200);
                        graphics.drawString(font("10,,+1"), Building.STAT_NAMES[attr], 125.0f, rowY);
                        int barEndX = (frame[7] - 10) - 18 - 4;
                        this.game.drawGauge(graphics, 151, rowY, barEndX - 151, bld.getStat(attr), Building.STAT_MAX[attr], 1);
                        graphics.setRgb(30, 30, 30);
                        graphics.drawNumber(font("10,,+1"), bld.getStat(attr), frame[7] - 10, rowY, 4);
                        rowY += 17;
                    }
                    graphics.setColor(Game.COLOR_LINE);
                    graphics.drawLine(125.0f, rowY, lineWidth + 125, rowY);
                    int abilityY = rowY + 7;
                    int lineHeight;
                    // Choice 0 spaces ability rows 20 pixels apart, with 2 extra on top. The other
                    // choices use 16, which leaves room below for the cost row in choice 2.
                    if (choice == 0) {
                        abilityY += 2;
                        lineHeight = 20;
                    } else {
                        lineHeight = 16;
                    }
                    for (int i = 0; i < Building.ABILITY_STATS.length; i++) {
                        int attr = Building.ABILITY_STATS[i];
                        graphics.setRgb(60, 100, 200);
                        graphics.drawString(font("10,,+1"), Building.STAT_NAMES[attr], 125.0f, abilityY);
                        int barEndX = (frame[7] - 10) - 18 - 4;
                        this.game.drawGauge(graphics, 151, abilityY, barEndX - 151, bld.getStat(attr), Building.STAT_MAX[attr], 2);
                        graphics.setRgb(30, 30, 30);
                        graphics.drawNumber(font("10,,+1"), bld.getStat(attr), frame[7] - 10, abilityY, 4);
                        abilityY += lineHeight;
                    }
                    if (choice == 2) {
                        int sepY = abilityY - 1;
                        graphics.setColor(Game.COLOR_LINE);
                        graphics.drawLine(125.0f, sepY, lineWidth + 125, sepY);
                        int costY = sepY + 5;
                        graphics.setRgb(60, 100, 200);
                        graphics.drawString(font("10,,+1"), "费用", 125.0f, costY);
                        // A villager at max level shows dashes instead of a training cost, and no
                        // training button.
                        if (bld.isMaxLevel()) {
                            graphics.setRgb(30, 30, 30);
                            graphics.drawString(font("10,,+1"), "------", frame[7] - 10, costY, 4);
                        } else {
                            int cost = bld.trainingCost();
                            graphics.setRgb(30, 30, 30);
                            if (!this.game.canAfford(cost)) {
                                graphics.setRgb(200, 0, 0);
                            }
                            graphics.drawString(font("10,,+1"), formatMoney(cost), frame[7] - 10, costY, 4);
                        }
                    }
                    this.game.uiSprites.draw(graphics, selectX, selectY, 11);
                    int buttonY = bottomY(frame[8]);
                    if (choice == 2) {
                        if (bld.isMaxLevel()) {
                            graphics.setRgb(60, 100, 200);
                            graphics.drawString("已经达到最大等级", 120.0f, buttonY, 2);
                        } else {
                            graphics.setRgb(30, 30, 30);
                            int[] barBox = layoutLines(graphics, "进行修行", 120, buttonY, 2, true, 5, true);
                            Bar.addButton(graphics, barBox[0], barBox[1], barBox[2], barBox[3]);
                        }
                    } else if (this.selectedRow < bld.equipment.length) {
                        graphics.setRgb(60, 100, 200);
                        graphics.drawString("点击更换装备", 120.0f, buttonY, 2);
                    } else {
                        Icon icon = bld.getSkill();
                        if (icon == null) {
                            graphics.setRgb(60, 100, 200);
                            graphics.drawString("还没有习得技能", 120.0f, buttonY, 2);
                        } else {
                            graphics.setRgb(60, 100, 200);
                            graphics.drawString(font("10,,+1"), icon.hasFlag(2) ? "部队" : "个人", frame[9], buttonY);
                            graphics.setRgb(30, 30, 30);
                            graphics.drawFitLabel(font("10,,+1"), icon.description, 144.0f, buttonY, 2);
                        }
                    }
                } else if (choice == 1) {
                    int centerX = left + (105 - left) / 2;
                    int portraitY = rowY + 15;
                    int[] bounds = this.game.uiSprites.sprites[24].frameBounds(0, 0);
                    this.game.uiSprites.drawFrame(graphics, centerX - (bounds[4] / 2), portraitY, 24, 0);
                    int motion;
                    motion = Game.motionOf(bld, 26);
                    this.game.drawCharacter(graphics, centerX, portraitY + 55, motion, this.game.frameOf(bld, 0, this.animFrame, false), bld.id);
                    int infoY = rowY + 15;
                    for (int i = 0; i < Building.ABILITY_STATS.length; i++) {
                        int attr = Building.ABILITY_STATS[i];
                        graphics.setRgb(60, 100, 200);
                        graphics.drawString(font("10,,+1"), Building.STAT_NAMES[attr], 115.0f, infoY);
                        int barEndX = (frame[7] - 10) - 18 - 4;
                        this.game.drawGauge(graphics, 141, infoY, barEndX - 141, bld.getStat(attr), Building.STAT_MAX[attr], 2);
                        graphics.setRgb(30, 30, 30);
                        graphics.drawNumber(font("10,,+1"), bld.getStat(attr), frame[7] - 10, infoY, 4);
                        infoY += 17;
                    }
                    int costY = frame[8] - 24;
                    graphics.setRgb(60, 100, 200);
                    graphics.drawString(font("10,,+1"), "交涉费用", 110.0f, costY, 4);
                    graphics.setRgb(30, 30, 30);
                    if (!this.game.canAfford(bld.fee())) {
                        graphics.setRgb(200, 0, 0);
                    }
                    graphics.drawString(font("10,,+1"), formatMoney(bld.fee()), 166.0f, costY, 4);
                    int buttonY = bottomY(frame[8]);
                    graphics.setRgb(30, 30, 30);
                    int[] barBox = layoutLines(graphics, "进行起用", 120, buttonY, 2, true, 10, true);
                    Bar.addButton(graphics, barBox[0], barBox[1], barBox[2], barBox[3]);
                }
            }
        } else if (mode == 22 || mode == 43) {
            String title;
            int panelWidth;
            int panelHeight;
            int[] frame;
            if (mode == 22) {
                title = "村民一览";
            } else {
                title = "选择用于复制的村民";
            }
            panelWidth = 222;
            panelHeight = 186;
            frame = drawPagedWindow(graphics, panelWidth, panelHeight, title, 10, 24, 21, 4, this.page, this.choices.length);
            drawItemList(graphics, frame, this.choices[this.page], this.ids);
            int buttonY = bottomY(frame[8]);
            Building bld = null;
            // With an empty id list bld stays null, which turns off both detail lines below.
            // Otherwise selectedRow must be below ids.length.
            if (this.ids.length > 0) {
                bld = this.game.characters[this.ids[this.selectedRow]];
            }
            if (this.choices[this.page] == 3 && bld != null && bld.skillId != -1) {
                Icon icon = bld.getSkill();
                graphics.setRgb(60, 100, 200);
                graphics.drawString(font("10,,+1"), icon.hasFlag(2) ? "部队" : "个人", frame[9], buttonY);
                graphics.setRgb(30, 30, 30);
                graphics.drawFitLabel(font("10,,+1"), icon.description, 144.0f, buttonY, 2);
            } else if (this.choices[this.page] == 8 && bld != null) {
                graphics.setRgb(30, 30, 30);
                graphics.drawString(font("10,,+1"), bld.name, (frame[9] + 5) + (((105 - (frame[9] + 5)) / 2)), buttonY, 2);
                for (int i = 0; i < 2; i++) {
                    int[] columns = this.game.columnRange(110, frame[7] - 5, 10, i, 2);
                    int attrIdx = 1;
                    if (i == 1) {
                        attrIdx = 2;
                    }
                    graphics.setRgb(60, 100, 200);
                    graphics.drawString(font("10,,+1"), Building.STAT_NAMES[attrIdx], columns[0], buttonY);
                    int fontIcon = 37;
                    // Icon 34 marks the larger of stats 1 and 2. A tie marks both columns.
                    if ((i == 0 && bld.getStat(1) >= bld.getStat(2)) || (i == 1 && bld.getStat(1) <= bld.getStat(2))) {
                        fontIcon = 34;
                    }
                    this.game.drawNumber(graphics, fontIcon, (bld.getStat(attrIdx)), columns[1], buttonY + 1, 0, 4);
                }
            } else {
                graphics.setRgb(60, 100, 200);
                if (mode == 22) {
                    graphics.drawString("点击查看详情", 120.0f, buttonY, 2);
                } else if (mode == 43) {
                    graphics.drawString("点击进行复制", 120.0f, buttonY, 2);
                }
            }
        } else if (mode == 23 || mode == 24 || mode == 25 || mode == 26) {
            // The page draws only while this panel is the front one.
            if (Game.isTopScreen(this)) {
                String title = "";
                if (mode == 23) {
                    title = "新的建筑";
                    if (this.subMode == 1) {
                        title = "取得建筑";
                    }
                } else if (mode == 24) {
                    title = "新的村民";
                } else if (mode == 25) {
                    title = "新的商品";
                } else if (mode == 26) {
                    title = "新的装备";
                }
                this.game.drawDialog(graphics, 200, 170, 0, title);
                this.game.drawInnerFrame(graphics, 26, 54, 212, 199);
                // sceneIds holds a scene sheet index per page, so every entry in sceneIds must be a
                // valid index into sceneSheets.
                int bgIndex = this.sceneIds[this.page];
                // The background frames start 5 frames late and are clamped at 0 until then. The
                // modulo keeps each index inside its animation.
                int bgFrame = Math.max(this.animFrame - 5, 0);
                this.sceneSheets[bgIndex].sprites[0].drawFrame(graphics, 29.0f, 58.0f, this.sceneSheets[bgIndex].image, 0);
                this.sceneSheets[bgIndex].drawFrame(graphics, 40.0f, 136.0f, 1, bgFrame % this.sceneSheets[bgIndex].sprites[1].getFrameCount());
                this.sceneSheets[bgIndex].drawFrame(graphics, 195.0f, 136.0f, 2, bgFrame % this.sceneSheets[bgIndex].sprites[2].getFrameCount());
                int offset = 0;
                // Offset stays 0 for the first 12 frames, which keeps the content clips closed.
                // From frame 12 the eased value drives both the clip edge and the curtain width.
                if (this.animFrame2 >= 12) {
                    offset = 8 + Tween.ease(-20, 80, 8, this.animFrame2 - 12, 0);
                }
                // Before frame 12, frame 0 of animation 3 is drawn, eased vertically from frame 2
                // onward. From frame 12 on, the opened curtain replaces it.
                if (this.animFrame2 < 12) {
                    if (this.animFrame2 >= 2) {
                        this.sceneSheets[bgIndex].drawFrame(graphics, 158.0f, Tween.ease(92, 96, 2, this.animFrame2 - 2, 0), 3, 0);
                    }
                } else {
                    // The curtain only has width once offset exceeds 8. Until then, only the two
                    // edge frames are drawn.
                    int curtainWidth = offset - 8;
                    if (curtainWidth > 0) {
                        // The clip starts one pixel left of the curtain and is two pixels wider,
                        // matching the tile loop's range of -1 to curtainWidth + 1.
                        graphics.clipRect((158 - curtainWidth) - 1, 0.0f, curtainWidth + 2, 240.0f);
                        // Frame 3 is tiled every 8 pixels across the open width. The clip trims
                        // the last tile.
                        for (int x = -1; x < curtainWidth + 1; x += 8) {
                            this.sceneSheets[bgIndex].drawFrame(graphics, (158 - curtainWidth) + x, 96.0f, 3, 3);
                        }
                        graphics.resetClip();
                    }
                    this.sceneSheets[bgIndex].drawFrame(graphics, 158.0f, 96.0f, 3, 2);
                    this.sceneSheets[bgIndex].drawFrame(graphics, 158 - curtainWidth, 96.0f, 3, 1);
                }
                // The counter advances once per draw, so the reveal timing follows the draw rate.
                // The increment sits after the curtain drawing and before the clip height and the
                // mode 26 character frame, so those two already use the new value.
                this.animFrame2++;
                // The curtain height grows 3 pixels per frame once animFrame2 passes 10, and is
                // capped at 49. At animFrame2 20 it is 30. At 26 it is 48, and at 27 the uncapped
                // 51 is clamped to 49. So the text area is fully open at frame 27, the same frame
                // the >= 27 overlays start.
                int curtainH = Math.max(this.animFrame2 - 10, 0) * 3;
                if (curtainH >= 49) {
                    curtainH = 49;
                }
                if (mode == 23) {
                    // The clip's left edge moves left as offset grows. Anything drawn left of
                    // x=158 stays hidden until the curtain opens. This branch starts the clip one
                    // pixel further right than the other modes.
                    graphics.clipRect((158 - offset) + 1, 66.0f, 240.0f, 64.0f);
                    int direction = Math.max(this.shownCard.direction, 0);
                    int xAnchor = 85;
                    int yAnchor = 97;
                    int w = this.shownCard.getWidth(direction);
                    int h = this.shownCard.getHeight(direction);
                    // The anchor follows the footprint. A 3x3 footprint (area 9) uses y 126, any
                    // other area of 6 or more uses 112, and smaller ones keep 97. A 2x3 footprint
                    // gives area 6, so y is 112 and, being taller than wide, x is 70.
                    if (w * h == 9) {
                        yAnchor = 126;
                    } else if (w * h >= 6) {
                        yAnchor = 112;
                    }
                    // A square footprint keeps x 85. Taller shapes shift left to 70 and wider ones
                    // right to 100.
                    if (w != h) {
                        if (w < h) {
                            xAnchor = 70;
                        } else {
                            xAnchor = 100;
                        }
                    }
                    this.game.drawCard(graphics, this.shownCard, xAnchor, yAnchor, direction);
                    graphics.resetClip();
                } else if (mode == 24) {
                    graphics.clipRect(158 - offset, 66.0f, 240.0f, 64.0f);
                    this.game.drawCharacter(graphics, 115, 126, 4, this.game.loopFrame(4, this.animFrame), this.ownerUnit.id);
                    this.game.drawMark(graphics, 115, 91, 6, 0);
                    graphics.resetClip();
                } else if (mode == 26) {
                    graphics.clipRect(158 - offset, 66.0f, 240.0f, 64.0f);
                    this.game.drawCharacter(graphics, 95, 126, 2, this.animFrame2, this.game.characters[4].specialId);
                    int iconY = Tween.ease(111, 81, 8, this.animFrame2 - 20, 80);
                    this.game.uiSprites.drawFrameAligned(graphics, 115.0f, iconY, 20, this.item.icon, 2);
                    graphics.resetClip();
                    // The overlay plays once from frame 27 and stops drawing when its frames run
                    // out.
                    if (this.animFrame2 >= 27) {
                        int animStep = this.animFrame2 - 27;
                        if (animStep < this.game.uiSprites.sprites[69].getFrameCount()) {
                            this.game.uiSprites.drawFrame(graphics, 115.0f, iconY + 7, 69, animStep);
                        }
                    }
                } else if (mode == 25) {
                    graphics.clipRect(158 - offset, 66.0f, 240.0f, 64.0f);
                    Card card = this.game.cards[this.item.shops[0]];
                    graphics.setBlend(1, 100, 155);
                    this.game.drawCard(graphics, card, 70, 106, Math.max(card.direction, 0));
                    graphics.resetBlend();
                    int iconY = Tween.ease(111, 81, 8, this.animFrame2 - 20, 80);
                    this.game.uiSprites.drawFrameAligned(graphics, 115.0f, iconY, 20, this.item.icon, 2);
                    graphics.resetClip();
                    if (this.animFrame2 >= 27) {
                        int animStep = this.animFrame2 - 27;
                        if (animStep < this.game.uiSprites.sprites[69].getFrameCount()) {
                            this.game.uiSprites.drawFrame(graphics, 115.0f, iconY + 7, 69, animStep);
                        }
                    }
                }
                graphics.clipRect(28.0f, 146.0f, 182.0f, curtainH);
                String message = null;
                if (mode == 23) {
                    if (this.subMode == 1) {
                        message = format("<co=3c64c8><0></co>が<br>增加了!!", this.shownCard.name);
                    } else {
                        String msgPrefix = "新的";
                        // Entries with flag 128 drop the prefix word from the message.
                        if (this.shownCard.hasFlag(128)) {
                            msgPrefix = "";
                        }
                        message = format(msgPrefix + "<co=3c64c8><0></co>已经<br>可以建筑了!!", this.shownCard.name);
                    }
                } else if (mode == 24) {
                    message = format("<co=3c64c8><0></co>已经成为了<br>村落的一员!!", this.ownerUnit.name);
                } else if (mode == 25) {
                    message = format("<co=3c64c8><0></co>已经<br>可以贩卖了!!", this.item.name);
                } else if (mode == 26) {
                    // The tab splits the argument string, so the type name fills <0> and the item
                    // name fills <1>.
                    String typeName = Building.EQUIP_TYPE_NAMES[this.item.equipType()];
                    message = format("<0> <co=3c64c8><1></co> 已经<br>可以购入了!!", typeName + "\t" + this.item.name);
                }
                int textColor = Graphics.rgb(37, 35, 54);
                TextBox.drawWrapped(graphics, message, 28.0f, 146.0f, 182.0f, 44.0f, textColor, 4);
                graphics.resetClip();
                if (this.animFrame2 >= 27) {
                    this.game.uiSprites.sprites[48].draw(graphics, 203.0f, 201.0f, this.game.uiSprites.image);
                }
                Bar.clear();
            }
        } else if (mode == 31) {
            int[] frame = drawPagedWindow(graphics, 222, 186, "合战部队的编成", 10, 24, 21, 4, this.page, this.choices.length);
            drawItemListPage(graphics, frame, this.choices[this.page], this.ids, 6, this.markers);
            int slots = this.game.availableSlots(this.targetGroup);
            int left = frame[9] + 5;
            int sumY = frame[8] - 19;
            int memberCount = 0;
            int totalFee = 0;
            for (int i = 0; i < this.markers.length; i++) {
                if (this.markers[i]) {
                    totalFee = mode == 31 ? this.game.characters[this.ids[i]].feeFor(this.targetGroup) + totalFee : this.game.characters[this.ids[i]].fee() + totalFee;
                    memberCount++;
                }
            }
            graphics.setColor(Game.COLOR_LINE);
            graphics.drawLine(frame[9] + 2, sumY, frame[7] - 3, sumY);
            int textY = sumY + 3;
            graphics.setRgb(60, 100, 200);
            graphics.drawString(font("10,,+1"), "计", left + 1, textY, 17);
            graphics.setColor(Game.COLOR_LINE);
            graphics.drawLine((isCompact() ? 0 : 18) + (left + 14), textY - 3, (isCompact() ? 0 : 18) + (left + 14), textY - 4 + 18);
            graphics.drawLine(left + 90, textY - 3, left + 90, textY - 4 + 18);
            graphics.setRgb(30, 30, 30);
            // The count turns red once more members are marked than there are slots.
            if (memberCount > slots) {
                graphics.setRgb(200, 0, 0);
            }
            graphics.drawNumber(font("10,,+1"), memberCount, (isCompact() ? 0 : 20) + (left + 85 - 3 - 42), textY, 4);
            graphics.setRgb(30, 30, 30);
            graphics.drawString(font("10,,+1"), format(" / <0> 人", slots), left + 85 - 3, textY, 4);
            // The total is the group's base cost plus the fee of every marked member.
            int totalCost = this.targetGroup.baseCost() + totalFee;
            graphics.setRgb(30, 30, 30);
            if (!this.game.canAfford(totalCost)) {
                graphics.setRgb(200, 0, 0);
            }
            graphics.drawString(font("10,,+1"), formatMoney(totalCost), frame[7] - 10, textY, 4);
            int buttonY = bottomY(frame[8]);
            graphics.setColor(Graphics.rgb(60, 100, 200));
            graphics.drawString("请选择要参加的人", 120.0f, buttonY, 2);
        } else if (mode == 27) {
            int[] frame = drawPagedWindow(graphics, 218, 186, "势力情报", 8, 24, 21, 4, this.page, this.ids.length);
            Group group = this.game.groups[this.ids[this.page]];
            // A conquered group shows neither fighters nor labels in its boxes. The player's own
            // group never counts as conquered.
            boolean conquered = group != this.game.playerGroup && group.status == 2;
            int titleY = centerOffset(frame[6]);
            if (group.emblem != -1) {
                this.game.uiSprites.drawFrame(graphics, frame[9], titleY - 5, 22, group.emblem);
            }
            graphics.setRgb(30, 30, 30);
            graphics.drawString(group.name, 120.0f, titleY, 2);
            int boxY = frame[6] + 7;
            // One box per force type with its army and strength.
            for (int force = 0; force < 4; force++) {
                int[] bounds = this.game.columnRange(frame[9] + 5, frame[7] - 5, 1, force, 4);
                int power = group.power(force);
                int boxX = bounds[0];
                int boxW = bounds[1] - bounds[0];
                int tone = 60;
                // Inactive groups draw their scene with tone 40 instead of 60.
                if (!group.isActive()) {
                    tone = 40;
                }
                drawSprites(this.game.scenes[group.sceneIndex], boxX, boxY, boxW, 55, tone);
                // A force is drawn only when it has power, the group is not conquered and a
                // fighter exists at that index.
                if (power > 0 && !conquered && this.game.fighters.items[force] != null) {
                    Fighter fighter = (Fighter) this.game.fighters.items[force];
                    // Only types 1 and 5 give the fighter the group's costume. Other types keep
                    // whatever costume the fighter already has.
                    if (group.type == 1 || group.type == 5) {
                        fighter.costume = group.costume;
                    }
                    fighter.moveTo(boxW / 3 + boxX, boxY + 55 - 2);
                    for (int n = 0; n < fighter.spriteCount; n++) {
                        int[] sprite = fighter.sprites[n];
                        // An unset sprite id (-1) is replaced with force + 2000 in the fighter's
                        // own array. It therefore stays set on later draws, and each box gets a
                        // distinct id.
                        if (sprite[1] == -1) {
                            sprite[1] = force + 2000;
                        }
                        this.game.queueSprite(0, sprite[0], sprite[1], sprite[2], sprite[3], sprite[4], sprite[5], sprite[6], sprite[8]);
                    }
                }
                // The layer is prepared and drawn once per box, clipped to that box. Only that
                // box's queued fighter sprites appear there.
                this.game.prepareLayer(0);
                graphics.clipRect(boxX, boxY, boxW, 55.0f);
                this.game.drawLayer(graphics);
                graphics.resetClip();
                graphics.setRgb(30, 30, 30);
                graphics.drawRect(boxX, boxY, boxW, 55.0f);
                if (!conquered) {
                    // A force with zero power gets a dark translucent overlay instead of its name
                    // and value.
                    if (power == 0) {
                        graphics.setRgb(0, 0, 0);
                        graphics.setBlend(1, 28, 128);
                        graphics.fillRect(boxX + 1, boxY + 1, boxW - 2, 53.0f);
                        graphics.resetBlend();
                    } else {
                        graphics.setRgb(255, 255, 255);
                        graphics.drawOutlinedLabel(font("10,,+1"), Group.NAMES[force], boxW / 2 + boxX, boxY + 3, Game.COLOR_TEXT, 2);
                        this.game.drawNumber(graphics, group.power(force), boxX + boxW - 2, boxY + 55 - 2, 68);
                    }
                }
            }
            int infoY = boxY + 55 + 8;
            if (group == this.game.playerGroup) {
                graphics.setRgb(60, 100, 200);
                graphics.drawString("领土", frame[9] + 10, infoY);
                graphics.setRgb(30, 30, 30);
                Font smallFont = font(",+5");
                graphics.drawString(smallFont, format("<0>个国", Game.territoryCount()), 95.0f, infoY, 4);
                graphics.setRgb(60, 100, 200);
                graphics.drawString("状态", 105.0f, infoY);
                graphics.setRgb(30, 30, 30);
                // A marchTarget of -1 means no march. Any other value indexes groups.
                if (this.game.marchTarget == -1) {
                    graphics.drawString("待机中", frame[7] - 10, infoY, 4);
                } else {
                    graphics.drawString(format("<0>征讨", this.game.groups[this.game.marchTarget].shortName), frame[7] - 10, infoY, 4);
                }
                infoY = frame[8] - 35;
                Building leader = this.game.characters[0];
                this.game.drawCharacter(graphics, frame[9] + 15, infoY + 16 + 12, 2, this.animFrame, leader.id);
                RichText.drawWithFont(font("10,,+1"), graphics,
                        format("幕府军的部队阵容<br>还可有 <co=30,30,30><0>名</co> 成员参战",
                        this.game.availableSlots(group)), frame[9] + 35, infoY, frame[7] - 5 - (frame[9] + 35), 28.0f,
                        Graphics.rgb(60, 100, 200));
            } else if (group.type == 2) {
                infoY = frame[8] - 35;
                Building leader = this.game.characters[0];
                this.game.drawCharacter(graphics, frame[9] + 15, infoY + 16 + 12, 2, this.animFrame, leader.id);
                RichText.drawWithFont(font("10,,+1"), graphics,
                        format("由于道路狭窄幕府不参战<br>还可有 <co=30,30,30><0>名</co> 成员参战",
                        this.game.availableSlots(group)), frame[9] + 35, infoY, frame[7] - 5 - (frame[9] + 35), 28.0f,
                        Graphics.rgb(60, 100, 200));
            } else if (group.type == 4) {
                int textY = frame[8] - 35;
                Building leader = this.game.characters[0];
                this.game.drawCharacter(graphics, frame[9] + 15, textY + 16 + 12 + 3, 1, 1, leader.id);
                RichText.drawWithFont(font("10,,+1"), graphics, "由于道路狭窄幕府不参战",
                        frame[9] + 35, textY + 16, frame[7] - 5 - (frame[9] + 35), 12.0f,
                        Graphics.rgb(60, 100, 200));
            } else if (group.type == 3) {
                this.game.uiSprites.drawFrame(graphics, frame[9] + 10 + 7, infoY - 1, 23, 0);
                this.game.drawNumber(graphics, 32, this.game.current.values[40], frame[9] + 70, infoY - 1, 0, 4);
                graphics.setRgb(60, 100, 200);
                graphics.drawString("报酬", 125.0f, infoY);
                graphics.setRgb(30, 30, 30);
                graphics.drawString(formatMoney(this.game.reward()), frame[7] - 10, infoY, 4);
                infoY = frame[8] - 35;
                Building leader = this.game.characters[0];
                this.game.drawCharacter(graphics, frame[9] + 15, infoY + 16 + 12, 2, this.animFrame, leader.id);
                RichText.drawWithFont(font("10,,+1"), graphics,
                        format("即将与国王进行模拟战<br>还可有 <co=30,30,30><0>名</co> 成员参战",
                        this.game.availableSlots(group)), frame[9] + 35, infoY, frame[7] - 5 - (frame[9] + 35), 28.0f,
                        Graphics.rgb(60, 100, 200));
            } else if (group.type == 5) {
                Building leader = this.game.characters[0];
                this.game.drawCharacter(graphics, frame[9] + 15, infoY + 16 + 16 + 12, 2, this.animFrame, leader.id);
                RichText.drawWithFont(font("10,,+1"), graphics,
                        "这将是天下瞩目的最终决战!!<br>打碎得穿的野心，<br>实现连上帝都嫌难的世界和平吧!!",
                        frame[9] + 35, infoY, frame[7] - 5 - (frame[9] + 35), 44.0f, Graphics.rgb(60, 100, 200));
            }
            // Rows listing the rewards (shops or treasure) of the group.
            if (group != this.game.playerGroup && group.type == 1 || group.type == 4) {
                int valueX = frame[9] + 10 + 24 + 9 + (isCompact() ? 0 : 14);
                // Type 4 lists two rows and other types three. Rows past the end of rewards draw
                // only their empty boxes.
                int rows = group.type == 4 ? 2 : 3;
                int row = 0;
                int rowTop = infoY - 4;
                while (row < rows) {
                    int rowEnd = frame[7] - 10 - 1;
                    Entry entry;
                    // A first value of -1, or a row past the end, leaves entry null. Such a row
                    // shows the amount in rewards[row][1] with icon 300.
                    if (row < group.rewards.length && group.rewards[row][0] != -1) {
                        entry = this.game.entries[group.rewards[row][0]];
                    } else {
                        entry = null;
                    }
                    graphics.setColor(Game.COLOR_LINE);
                    float labelLeft = frame[9] + 10;
                    float labelTop = rowTop;
                    int labelWidth;
                    if (isCompact()) {
                        labelWidth = 0;
                    } else {
                        labelWidth = 14;
                    }
                    labelWidth += 33;
                    graphics.drawRect(labelLeft, labelTop, labelWidth, 17.0f);
                    graphics.setColor(Game.COLOR_LINE);
                    graphics.drawRect(valueX, rowTop, rowEnd - valueX, 17.0f);
                    if (row < group.rewards.length) {
                        // Entries with flag 8 are labeled as a shop. Everything else, including
                        // money rows, is labeled as treasure.
                        String rewardLabel = entry != null && entry.hasFlag(8) ? "店铺" : "财宝";
                        graphics.setRgb(60, 100, 200);
                        Font labelFont = font("10,,+1");
                        int labelX = frame[9] + 10 + 5 + 12;
                        graphics.drawString(labelFont, rewardLabel, (isCompact() ? 0 : 14) / 2 + labelX, rowTop + 3, 2);
                        if (entry != null) {
                            this.game.uiSprites.drawFrame(graphics, valueX + 2, rowTop + 3 - 1, 20, entry.icon);
                            graphics.setRgb(30, 30, 30);
                            graphics.drawString(font("10,,+1"), entry.name, valueX + 2 + 20, rowTop + 3);
                        } else {
                            this.game.uiSprites.drawFrame(graphics, valueX + 2, rowTop + 3 - 1, 20, 300);
                            graphics.setRgb(30, 30, 30);
                            graphics.drawString(font("10,,+1"), formatMoney(group.rewards[row][1]), valueX + 2 + 20, rowTop + 3);
                        }
                    }
                    row++;
                    rowTop += 17;
                }
            }
            int buttonY = bottomY(frame[8]);
            // The id 0 check comes first, so group 0 always gets this button whatever its type.
            if (group.id == 0) {
                graphics.setRgb(30, 30, 30);
                int[] barBox = layoutLines(graphics, "增强兵力", 120, buttonY, 2, true, 10, true);
                Bar.addButton(graphics, barBox[0], barBox[1], barBox[2], barBox[3]);
            } else if (group.type == 2) {
                graphics.setRgb(30, 30, 30);
                int[] barBox = layoutLines(graphics, "进行退治", 120, buttonY, 2, true, 10, true);
                Bar.addButton(graphics, barBox[0], barBox[1], barBox[2], barBox[3]);
            } else if (group.type == 4) {
                graphics.setRgb(30, 30, 30);
                int[] barBox = layoutLines(graphics, "进行镇压", 120, buttonY, 2, true, 10, true);
                Bar.addButton(graphics, barBox[0], barBox[1], barBox[2], barBox[3]);
            } else if (group.type == 3) {
                if (this.game.current.values[53] <= 0) {
                    graphics.setRgb(30, 30, 30);
                    int[] barBox = layoutLines(graphics, "进行锻炼", 120, buttonY, 2, true, 10, true);
                    Bar.addButton(graphics, barBox[0], barBox[1], barBox[2], barBox[3]);
                } else {
                    graphics.setRgb(30, 30, 30);
                    // The percentage counts up as values[53] counts down from 172800. With 43200
                    // left, (172800 - 43200) * 100 / 172800 = 75. Integer division truncates. The
                    // largest product, 172800 * 100 = 17,280,000, fits in an int. The branch runs
                    // only while values[53] is above zero; at zero or below, the button is drawn
                    // instead.
                    TextBox.drawWrapped(graphics, format("演练场的准备 <co=60,100,200><0>%</co> 完毕了",
                            (172800 - this.game.current.values[53]) * 100 / 172800), frame[3] + 5, buttonY, frame[4] - 10, 12.0f,
                            graphics.getColor(), 0);
                }
            } else if (this.game.marchTarget == -1) {
                // With no march under way, status 1 offers the attack button and status 2 shows
                // the conquered note. Other statuses leave the line empty.
                if (group.status == 1) {
                    graphics.setRgb(30, 30, 30);
                    if (group.type == 5) {
                        int[] barBox = layoutLines(graphics, "与德川家进行决战", 120, buttonY, 2,
                                true, 10, true);
                        Bar.addButton(graphics, barBox[0], barBox[1], barBox[2], barBox[3]);
                    } else {
                        int[] barBox = layoutLines(graphics, "攻略建议", 120, buttonY, 2, true, 10, true);
                        Bar.addButton(graphics, barBox[0], barBox[1], barBox[2], barBox[3]);
                    }
                } else if (group.status == 2) {
                    graphics.setRgb(60, 100, 200);
                    TextBox.drawWrapped(graphics, "该势力已被攻下", frame[3] + 5, buttonY, frame[4] - 10, 12.0f,
                            graphics.getColor(), 0);
                }
            } else {
                graphics.setRgb(30, 30, 30);
                // A marchTotal of -1 skips the division and reads as 100%. Otherwise progress 3 of
                // total 12 gives 3 * 100 / 12 = 25, truncated toward zero.
                int percent = this.game.marchTotal != -1 ? this.game.marchProgress * 100 / this.game.marchTotal : 100;
                // The tab splits the arguments into <0>, the short name, and <1>, the percentage.
                TextBox.drawWrapped(graphics, format("向<0>领地 <co=60,100,200><1>%</co> 进军中",
                        this.game.groups[this.game.marchTarget].shortName + "\t" + percent), frame[3] + 5, buttonY, frame[4] - 10, 12.0f, graphics.getColor(), 0);
            }
        } else if (mode == 29) {
            int[] frame = drawPagedWindow(graphics, 218, 186, "南瓜家", 8, 24, 21, 4, this.page, this.choices.length);
            int left = frame[9] + 10;
            int titleY = centerOffset(frame[6]);
            Vector items = this.groupedItems[this.page];
            drawScrollBar(graphics, frame, items.size(), 6, 131072);
            graphics.setColor(Graphics.rgb(60, 100, 200));
            graphics.drawString("价格", frame[7] - 10, titleY, 4);
            int attackX = frame[7] - 95;
            int defenseX = frame[7] - 65;
            if (this.kind == 0) {
                graphics.drawString("所持", defenseX - 10, titleY, 2);
            } else {
                graphics.drawString("攻击", attackX, titleY, 2);
                graphics.drawString("防御", defenseX, titleY, 2);
            }
            int attackValueX = attackX + 2;
            int defenseValueX = defenseX - 2;
            this.game.drawCharacter(graphics, left, titleY + 15, 1, 1, this.game.characters[4].specialId);
            // A choice of -1 means all categories and -2 means other. Any other value indexes
            // CATEGORY_NAMES.
            if (this.choices[this.page] == -1) {
                graphics.drawString("全部", left + 20, titleY);
            } else if (this.choices[this.page] == -2) {
                graphics.drawString("其他", left + 20, titleY);
            } else {
                graphics.drawString(Entry.CATEGORY_NAMES[this.choices[this.page]], left + 20, titleY);
            }
            int rowY = frame[6] + 7;
            // At most 6 rows are shown from scrollOffset, the same count passed to drawScrollBar.
            for (int index = this.scrollOffset; index < this.scrollOffset + 6 && index < items.size(); index++) {
                int entryId = (Integer) items.elementAt(index);
                Entry entry = this.game.entries[entryId];
                int textColor;
                if (this.selectedRow == index) {
                    textColor = Game.COLOR_CURSOR_TEXT;
                } else {
                    textColor = Game.COLOR_TEXT;
                }
                if (this.selectedRow == index) {
                    int nameX = left + 20;
                    graphics.setColor(Game.COLOR_CURSOR_BG);
                    graphics.fillRect(nameX - 1, rowY - 1, frame[7] - 10 - nameX + 2, 14.0f);
                }
                int nameX = left + 20;
                // The touch id carries the absolute item index, not the visible row, with 0x20000
                // set.
                Bar.addArea(graphics, 11, nameX - 1, rowY - 1, frame[7] - 10 - nameX + 2, 14, 0x20000 | index,
                        TouchOption.of(16));
                graphics.setColor(textColor);
                graphics.drawString(font("10,,+1"), entry.name, nameX, rowY, 17);
                // The price turns red only after the name is drawn, so an unaffordable item keeps
                // its name color.
                if (!this.game.canAfford(entry.price)) {
                    textColor = Graphics.rgb(200, 0, 0);
                }
                graphics.setColor(textColor);
                graphics.drawString(font("10,,+1"), formatMoney(entry.price), frame[7] - 10, rowY, 4);
                this.game.drawItemIcon(graphics, left, rowY - 3, entry.icon);
                if (entry.isNew) {
                    this.game.uiSprites.draw(graphics, left - 6, rowY - 2, 28);
                }
                // Columns 4 and 5 of bonuses fill the two stat columns. Zero is left blank and
                // negatives are shown in red.
                if (this.kind == 1 && entry.isEquipment()) {
                    if (entry.stats[4] != 0) {
                        if (entry.stats[4] < 0) {
                            graphics.setRgb(200, 0, 0);
                        } else {
                            graphics.setRgb(30, 30, 30);
                        }
                        graphics.drawNumber(font("10,,+1"), entry.stats[4], attackValueX, rowY, 2);
                    }
                    if (entry.stats[5] != 0) {
                        if (entry.stats[5] < 0) {
                            graphics.setRgb(200, 0, 0);
                        } else {
                            graphics.setRgb(30, 30, 30);
                        }
                        graphics.drawNumber(font("10,,+1"), entry.stats[5], defenseValueX, rowY, 2);
                    }
                } else if (this.kind == 0) {
                    // Owned count includes copies currently equipped by villagers.
                    int owned = entry.owned;
                    if (entry.isEquipment()) {
                        int equipType = entry.equipType();
                        for (int v = 0; v < this.game.characters.length; v++) {
                            Building villager = this.game.characters[v];
                            // Only members count, and only in the slot matching the entry's
                            // equipment type.
                            if (villager != null && villager.isMember() && villager.equipment[equipType] == entry.id) {
                                owned++;
                            }
                        }
                    }
                    graphics.setRgb(30, 30, 30);
                    graphics.drawNumber(font("10,,+1"), owned, defenseValueX - 10, rowY, 2);
                }
                if (this.selectedRow == index) {
                    this.game.uiSprites.sprites[11].draw(graphics, left - 10, rowY + 6, this.game.uiSprites.image);
                }
                rowY += 16;
                // Each new entry's counter rises once per draw while its row is visible, so counts
                // must cover every entry id.
                if (entry.isNew) {
                    this.counts[entry.id]++;
                }
            }
            // With an empty list the note takes the first row's position.
            if (items.size() == 0) {
                graphics.setColor(Game.COLOR_TEXT);
                graphics.drawString(font("10,,+1"), "库存不足", 120.0f, rowY, 2);
            }
            int detailY = frame[8] - 21;
            Entry selected;
            // A selectedRow past the end of the list leaves nothing selected, so no detail and
            // only the purchase hint are shown.
            if (this.selectedRow < items.size()) {
                selected = this.game.entries[((Integer) items.elementAt(this.selectedRow)).intValue()];
            } else {
                selected = null;
            }
            if (selected != null && selected.isEquipment()) {
                drawItemDetail(graphics, frame, detailY, selected);
            } else {
                graphics.setColor(Game.COLOR_LINE);
                graphics.drawLine(frame[9] + 2, detailY, frame[7] - 3, detailY);
                graphics.setRgb(60, 100, 200);
                if (selected != null) {
                    graphics.drawFitLabel(font("10,,+1"), selected.description, 120.0f, detailY + 4, 2);
                }
            }
            int buttonY = bottomY(frame[8]);
            if (selected != null && selected.isEquipment()) {
                graphics.setRgb(60, 100, 200);
                graphics.drawText(selected.description, buttonY);
            } else {
                graphics.setColor(Graphics.rgb(60, 100, 200));
                graphics.drawString("点击购入", 120.0f, buttonY, 2);
            }
        } else if (mode == 30) {
            int[] frame = drawWindow(graphics, 218, 186, "合战参加者", 8, 24, 21, 4);
            Group group = this.targetGroup;
            Sprites scene = this.game.scenes[group.sceneIndex];
            int left = frame[9] + 10;
            int titleY = centerOffset(frame[6]);
            graphics.setRgb(60, 100, 200);
            graphics.drawString("请选择要合战的角色", 120.0f, titleY, 2);
            int stageY = frame[6] + 7;
            int stageW = frame[10] - 20;
            graphics.setRgb(0, 0, 0);
            graphics.drawRect(left - 1, stageY - 1, stageW + 2, 62.0f);
            // Scene themes up to 3 are drawn with tone 15, later themes with 40.
            drawSprites(scene, left, stageY, stageW, 60, scene.theme <= 3 ? 15 : 40);
            int baseY = stageY + 60 + 20;
            // Every position gets a marker, but only the first fighters.size positions get a
            // fighter. Extra positions show just the marker.
            for (int i = 0; i < this.columnIds.length; i++) {
                // Positions are offsets from x=120 and y=35 on the stage.
                int unitX = this.columnIds[i][0] + 120;
                int unitY = this.columnIds[i][1] + 35;
                this.game.addSprite(13, -1, -(unitY + 100) * 100, 1, 0, unitX, baseY - unitY);
                if (i < this.game.fighters.size) {
                    Fighter fighter = (Fighter) this.game.fighters.items[i];
                    fighter.offsetX = unitX;
                    fighter.offsetY = unitY;
                    fighter.moveTo(0, baseY);
                    for (int n = 0; n < fighter.spriteCount; n++) {
                        int[] sprite = fighter.sprites[n];
                        // An unset sprite id (-1) is replaced with i + 2000 in the fighter's own
                        // array, so it stays set on later draws.
                        if (sprite[1] == -1) {
                            sprite[1] = i + 2000;
                        }
                        this.game.queueSprite(0, sprite[0], sprite[1], sprite[2], sprite[3], sprite[4], sprite[5], sprite[6], sprite[8]);
                    }
                }
            }
            this.game.prepareLayer(0);
            graphics.clipRect(left, stageY, stageW, 60.0f);
            this.game.drawLayer(graphics);
            graphics.resetClip();
            int roleY = stageY + 65;
            for (int role = 0; role < 4; role++) {
                int[] bounds = this.game.columnRange(frame[9] + 10, frame[7] - 10, 0, role, 4);
                int centerX = bounds[0] + (bounds[1] - bounds[0]) / 2;
                int roleCount = 0;
                // The loop counts fighters by their owner's role. A role with none shows no count.
                for (int n = 0; n < this.game.fighters.size; n++) {
                    if (((Fighter) this.game.fighters.items[n]).owner().position == role) {
                        roleCount++;
                    }
                }
                graphics.setRgb(60, 100, 200);
                graphics.drawString(Group.ROLE_NAMES[role], centerX, roleY, 2);
                if (roleCount > 0) {
                    this.game.drawIconCount(graphics, 41, ";", roleCount, "", centerX, roleY + 16, 2, 2);
                }
            }
            int sepY = frame[8] - 22;
            graphics.setColor(Game.COLOR_LINE);
            graphics.drawLine(frame[9] + 2, sepY, frame[7] - 3, sepY);
            int costY = sepY + 5;
            graphics.setRgb(60, 100, 200);
            graphics.drawString("进度费用", frame[9] + 40, costY);
            int cost = this.targetGroup.battleCost(this.ids);
            if (this.game.canAfford(cost)) {
                graphics.setRgb(30, 30, 30);
            } else {
                graphics.setRgb(200, 0, 0);
            }
            graphics.drawString(formatMoney(cost), frame[7] - 40, costY, 4);
            int buttonY = bottomY(frame[8]);
            // The buttons are drawn and registered from right to left. Outside compact layout the
            // three columns extend 5 pixels beyond the frame on each side.
            for (int button = 2; button >= 0; button--) {
                int frameLeft = frame[9];
                int areaLeft = (isCompact() ? 0 : -5) + frameLeft;
                int frameRight = frame[7];
                int[] bounds = game.columnRange(areaLeft, (isCompact() ? 0 : 5) + frameRight, 0, button, 3);
                String label = "";
                if (button == 0) {
                    label = "参加者";
                } else if (button == 1) {
                    label = "配置改变";
                } else if (button == 2) {
                    label = "出阵";
                }
                graphics.setRgb(30, 30, 30);
                int[] barBox = layoutText(font("9,,+2"), graphics, label, bounds[0] + (bounds[1] - bounds[0]) / 2, buttonY, 2,
                        this.selectedRow == button, 5, this.selectedRow == button);
                // Touch ids carry the button index with 0x20000 set. selectedRow chooses the
                // highlighted button.
                Bar.addArea(graphics, 2, barBox[0], barBox[1], barBox[2], barBox[3], 0x20000 | button);
            }
        } else {
            drawMorePages(graphics);
        }
    }

    /**
     * Gives the button row's y, 4 pixels below the frame's bottom value. A base of 200 gives 204.
     */
    private static int bottomY(int base) {
        return base + 4;
    }

    /**
     * A message panel (mode 44) with a title and tab-separated button labels; drawContent draws it
     * with the message boxes.
     */
    public static VillagePanel createWithTitle(String title, String buttons) {
        VillagePanel panel = new VillagePanel();
        panel.mode = 44;
        panel.setContent(title, buttons);
        return panel;
    }


    /**
     * Paints one detail page picked by mode. Modes 32 to 39, 41 and 45 have their own branch, and
     * any other value falls through to drawPanel. In every branch, dims[9] and dims[7] serve as
     * the left and right inner edges, and dims[6] and dims[8] as the content top and bottom.
     */
    private void drawMorePages(Graphics c) {
        if (mode == 32) {
            // 研究
            int[] dims = drawWindow(c, 218, 186, "\u7814\u7a76", 8, 24, 21, 4);
            // Icons sit at itemX and the row text starts 20 px further right. The cursor fill, the
            // touch area and the text all share that text x.
            int itemX = dims[9] + 10;
            drawScrollBar(c, dims, ids.length, 6, 131072);
            int headerY = centerOffset(dims[6]);
            c.setColor(Graphics.rgb(60, 100, 200));
            c.drawString("\u8d39\u7528", dims[7] - 10, headerY, 4);
            int rowY = dims[6] + 10;
            // With an empty list the loop below draws no rows. selectedRow < ids.length is then
            // false for any non-negative row, so no detail is shown and the footer falls to the
            // default prompt.
            if (ids.length == 0) {
                c.setRgb(30, 30, 30);
                c.drawString(font("10,,+1"), "\u6ca1\u6709\u53ef\u4ee5\u7814\u7a76\u7684\u9879\u76ee", 120.0F, rowY, 2);
            }
            // At most 6 rows are drawn, starting at scrollOffset, and the list length also bounds
            // the loop. For example, scrollOffset 3 with 7 ids draws entries 3 to 6, 16 px apart.
            for (int i = scrollOffset; i < scrollOffset + 6 && i < ids.length; ++i) {
                Entry e = game.entries[ids[i]];
                if (selectedRow == i) {
                    c.setColor(Game.COLOR_CURSOR_BG);
                    c.fillRect(itemX + 20 - 1, rowY - 1, dims[7] - 10 - (itemX + 20) + 1, 14.0F);
                }
                int textX = itemX + 20;
                // The tag is 0x20000 | i, where i is the list index rather than the visible row. A
                // tap therefore names the entry directly whatever the scroll position.
                Bar.addArea(c, 11, textX - 1, rowY - 1, dims[7] - 10 - textX + 2, 14, 0x20000 | i, TouchOption.of(16));
                game.uiSprites.drawFrame(c, itemX, rowY - 1, 20, e.icon);
                c.setRgb(30, 30, 30);
                // The cursor text colour is chosen after the dark default, so it overrides it for
                // the selected row.
                if (selectedRow == i) {
                    c.setColor(Game.COLOR_CURSOR_TEXT);
                }
                c.drawString(font("10,,+1"), e.name, textX, rowY);
                // The red check comes after the name is drawn, so only the cost turns red when it
                // cannot be afforded.
                if (!game.canAfford(e.researchCost)) {
                    c.setRgb(200, 0, 0);
                }
                c.drawString(font("10,,+1"), formatMoney(e.researchCost), dims[7] - 10, rowY, 4);
                if (e.isNew) {
                    game.uiSprites.draw(c, itemX - 6, rowY - 2, 28);
                    counts[e.id]++;
                }
                if (selectedRow == i) {
                    game.uiSprites.sprites[11].draw(c, itemX - 10, rowY + 6, game.uiSprites.image);
                }
                rowY += 16;
            }
            int lineY = dims[8] - 21;
            Entry selectedEntry;
            // selectedRow may point past the list, for example on an empty list. The entry is left
            // null then, and every later use checks for null.
            if (selectedRow < ids.length) {
                selectedEntry = game.entries[ids[selectedRow]];
            } else {
                selectedEntry = null;
            }
            if (selectedEntry != null) {
                c.setColor(Game.COLOR_LINE);
                c.drawLine(dims[9] + 2, lineY, dims[7] - 3, lineY);
                // Type 7 entries list their materials in two columns, using k as the column index
                // for columnRange. pair[0] is an index into game.entries and pair[1] is the count
                // shown next to it.
                if (selectedEntry.type == 7) {
                    int ty = lineY + 4;
                    c.setRgb(60, 100, 200);
                    for (int k = 0; k < selectedEntry.materials.length; ++k) {
                        int[] pair = selectedEntry.materials[k];
                        int[] xs = game.columnRange(dims[9] + 10, 140, 10, k, 2);
                        c.setRgb(60, 100, 200);
                        c.drawString(game.entries[pair[0]].name, xs[0], ty);
                        c.setRgb(30, 30, 30);
                        c.drawString(format("<0>\u4e2a", pair[1]), xs[1], ty, 4);
                    }
                    c.setRgb(60, 100, 200);
                    c.drawString("\u552e\u4ef7", dims[7] - 50, ty, 4);
                    c.setRgb(30, 30, 30);
                    c.drawString(formatMoney(selectedEntry.price), dims[7] - 10, ty, 4);
                } else if (selectedEntry.isEquipment()) {
                    drawItemDetail(c, dims, lineY, selectedEntry);
                } else {
                    c.setRgb(60, 100, 200);
                    String s = selectedEntry.description;
                    int ty = lineY + 4;
                    c.drawText(s, ty);
                }
            }
            int descY = bottomY(dims[8]);
            // The type 7 footer names game.cards[shops[0]], so such an entry needs at least
            // one element in shops.
            if (selectedEntry != null && selectedEntry.type == 7) {
                c.setRgb(30, 30, 30);
                String name = game.cards[selectedEntry.shops[0]].name;
                c.drawText(format("<co=60,100,200><0></co>\u53ef\u4ee5\u8d29\u5356\u4e86", name), descY);
            } else if (selectedEntry != null && selectedEntry.isEquipment()) {
                c.setRgb(60, 100, 200);
                c.drawText(selectedEntry.description, descY);
            } else {
                c.setRgb(60, 100, 200);
                c.drawString("\u70b9\u51fb\u5f00\u59cb\u7814\u7a76", 120.0F, descY, 2);
            }
        } else if (mode == 33) {
            // 兵力的增强
            int[] dims = drawWindow(c, 218, 131, "\u5175\u529b\u7684\u589e\u5f3a", 8, 8, 21, 4);
            Group grp = game.groups[0];
            // ids[selectedRow] is read with no range check, so this page needs a non-empty ids and
            // an in-range selectedRow.
            int selectedId = ids[selectedRow];
            int rowY = dims[6] + 10;
            game.uiSprites.drawFrame(c, dims[9] + 5 + 2, dims[6] + 5 + 2, 24, 1);
            // The clip keeps the character inside the 50 x 72 backdrop box. It is reset right
            // after the character is drawn.
            c.clipRect(dims[9] + 5 + 2, dims[6] + 5 + 2, 50.0F, 72.0F);
            int ux = dims[9] + 5 + 20;
            int uy = dims[6] + 5 + 72 - 5;
            Building u = Building.PRESETS[grp.types[selectedId]][0];
            // Kinds 0 and 2 play the idle motion. Kind 1 plays motion 21: a 12-frame loop for the
            // first 36 frames (three cycles), then frame 100 from then on. For example, animFrame2
            // 25 gives frame 1 and animFrame2 40 gives frame 100.
            if (kind == 0 || kind == 2) {
                game.drawCharacter(c, ux, uy, Game.motionOf(u, 26), game.frameOf(u, 3, animFrame2, false), u.id);
            } else if (kind == 1) {
                int loop = animFrame2 % 12;
                int frame = animFrame2 >= 36 ? 100 : loop;
                game.drawCharacter(c, ux, uy, Game.motionOf(u, 26), game.frameOf(u, 21, frame, false), u.id);
            }
            c.resetClip();
            int rx = dims[9] + 65;
            if (kind == 0 || kind == 2) {
                for (int i = 0; i < ids.length; ++i) {
                    int typeId = ids[i];
                    // A type is usable only when game.current.values[typeId + 28] is 1. Unusable rows are greyed
                    // and show a text instead of a level and cost.
                    boolean soldier = game.current.values[typeId + 28] == 1;
                    int yy = rowY + i * 18;
                    // Only kind 0 gets the cursor, the touch areas and the upgrade cost. Kind 2
                    // shows the same rows read-only, with the gain.
                    if (kind == 0 && selectedRow == i) {
                        c.setColor(Game.COLOR_CURSOR_BG);
                        c.fillRect(rx - 1, yy - 1, dims[7] - 10 - rx + 2, 14.0F);
                    }
                    if (kind == 0) {
                        Bar.addArea(c, 2, rx - 1, yy - 1, dims[7] - 10 - rx + 2, 14, 0x20000 | i, TouchOption.of(16));
                    }
                    if (kind == 0 && selectedRow == i) {
                        c.setColor(Game.COLOR_CURSOR_TEXT);
                    } else {
                        c.setRgb(30, 30, 30);
                    }
                    if (!soldier) {
                        c.setRgb(128, 128, 128);
                    }
                    c.drawString(font("10,,+1"), Group.NAMES[typeId], rx, yy);
                    if (soldier) {
                        // The level's right edge moves 15 px further right when not compact. The
                        // gain below uses the same offset plus 2 px, so it sits just past the
                        // level.
                        game.drawNumber(c, grp.level(typeId), rx + 55 + (isCompact() ? 0 : 15), yy, 4);
                        // The gain appears only on the selected row, only when count2 is positive,
                        // and only from animFrame2 4 on. Tween.ease is fed animFrame2 - 4, so
                        // its motion starts when the gain appears.
                        if (kind == 2 && count2 > 0 && selectedRow == i && animFrame2 >= 4) {
                            int numberX = (isCompact() ? 0 : 15) + (rx + 55) + 2;
                            game.drawNumberText(c, ";", count2, "", Tween.ease(0, 5, 3, animFrame2 - 4, 80) + numberX, yy + 1);
                        }
                        if (kind == 0 && grp.level(typeId) < grp.maxLevel()) {
                            c.setRgb(30, 30, 30);
                            int cost = grp.upgradeCost(typeId);
                            if (!game.canAfford(cost)) {
                                c.setRgb(200, 0, 0);
                            }
                            c.drawString(font("10,,+1"), formatMoney(cost), dims[7] - 10, yy, 4);
                        }
                    } else {
                        c.setRgb(128, 128, 128);
                        c.drawString(font("10,,+1"), "\u65e0\u6cd5\u8fd0\u7528", dims[7] - 10, yy, 4);
                    }
                    if (kind == 0 && selectedRow == i) {
                        game.uiSprites.draw(c, dims[7] - 10 + 10, yy + 5, 10);
                    }
                    if (game.current.values[i + 42] == 1) {
                        game.uiSprites.draw(c, rx - 6, yy - 6, 28);
                    }
                }
                // Kind 2 with no gain left shows sprite 48 in the bottom right corner, rewound
                // before each draw.
                if (kind == 2 && count2 <= 0) {
                    game.uiSprites.sprites[48].rewind();
                    game.uiSprites.draw(c, dims[7] - 10, dims[8] - 8, 48);
                }
            } else if (kind == 1) {
                int midX = rx + (dims[7] - 10 - rx) / 2;
                c.setRgb(60, 100, 100);
                c.drawString(font("11,,+1"), format("<0>\u306e\u589e\u5f3a\u4e2d", Group.NAMES[selectedId]), midX, rowY + 15, 2);
                // For the first 50 frames a progress bar is drawn from animFrame2 against 40.
                // After that the closing label slides up into a 12 px band. The clip hides it
                // until it enters that band.
                if (animFrame2 >= 50) {
                    c.clipRect(0.0F, rowY + 40, 240.0F, 12.0F);
                    c.setRgb(30, 30, 30);
                    c.drawString(font("11,,+1"), "\u5b8c\u6bd5", midX, rowY + 40 + 12 - Game.slideOffset(animFrame2 - 50, 12), 2);
                    c.resetClip();
                } else {
                    game.drawGauge(c, rx + 20, rowY + 40, dims[7] - 10 - 20 - (rx + 20), animFrame2, 40, 0);
                }
            }
            int descY = bottomY(dims[8]);
            if (kind == 0) {
                c.setRgb(60, 100, 200);
                // The max level check comes first, so a type at max level shows the max message
                // even when it is not usable.
                if (grp.level(ids[selectedRow]) < grp.maxLevel()) {
                    if (game.current.values[ids[selectedRow] + 28] == 0) {
                        c.drawString("\u8be5\u90e8\u961f\u8fd8\u65e0\u6cd5\u8fd0\u7528", 120.0F, descY, 2);
                    } else {
                        c.drawString("\u70b9\u51fb\u589e\u5f3a\u5175\u529b", 120.0F, descY, 2);
                    }
                } else {
                    c.drawString("\u4e0d\u80fd\u518d\u589e\u52a0\u4e86", 120.0F, descY, 2);
                }
            } else {
                Bar.clear();
            }
        } else if (mode == 34) {
            // 修行
            int[] dims = drawWindow(c, 218, 150, "\u4fee\u884c", 8, 24, 8, 4);
            // The stat rows start 85 px in, leaving a wider 70 px box for the character than the
            // 50 px box used on the previous page.
            int rx = dims[9] + 85;
            int middleY = centerOffset(dims[6]);
            c.setRgb(30, 30, 30);
            c.drawString(ownerUnit.name, dims[9] + 42, middleY, 2);
            game.uiSprites.draw(c, rx + 30, middleY, 23);
            game.drawNumber(c, 32, ownerUnit.level, rx + 75, middleY, 0, 4);
            int rowY = dims[6] + 10;
            game.uiSprites.drawFrame(c, dims[9] + 5 + 2, dims[6] + 5 + 2, 24, 2);
            c.clipRect(dims[9] + 5 + 2, dims[6] + 5 + 2, 70.0F, 72.0F);
            int ux = dims[9] + 5 + 20 + 5;
            int uy = dims[6] + 5 + 72 - 5;
            if (kind == 0 || kind == 2) {
                game.drawCharacter(c, ux, uy, Game.motionOf(ownerUnit, 26), game.frameOf(ownerUnit, 3, animFrame2, false), ownerUnit.id);
            } else if (kind == 1) {
                int loop = animFrame2 % 12;
                int frame = animFrame2 >= 36 ? 100 : loop;
                game.drawCharacter(c, ux, uy, Game.motionOf(ownerUnit, 26), game.frameOf(ownerUnit, 21, frame, false), ownerUnit.id);
            }
            c.resetClip();
            if (kind == 0 || kind == 2) {
                // Row i shows stat Building.TRAINED_STATS[i]. columnIds[i][0] is the value and
                // columnIds[i][1] is the gain, so TRAINED_STATS needs at least columnIds.length
                // elements.
                for (int i = 0; i < columnIds.length; ++i) {
                    int id = Building.TRAINED_STATS[i];
                    int yy = rowY + i * 18;
                    if (kind == 0 && selectedRow == i) {
                        c.setColor(Game.COLOR_CURSOR_BG);
                        c.fillRect(rx - 1, yy - 1, dims[7] - 10 - rx + 2, 14.0F);
                    }
                    if (kind == 0 && selectedRow == i) {
                        c.setColor(Game.COLOR_CURSOR_TEXT);
                    } else {
                        c.setRgb(30, 30, 30);
                    }
                    c.drawString(Building.STAT_NAMES[id], rx, yy);
                    game.drawNumber(c, columnIds[i][0], rx + 75, yy, 4);
                    if (kind == 2 && columnIds[i][1] > 0 && animFrame2 >= 4) {
                        game.drawNumberText(c, ";", columnIds[i][1], "", Tween.ease(0, 5, 3, animFrame2 - 4, 80) + (rx + 75 + 2),
                                yy + 1);
                    }
                }
                // In kind 2, count2 1 slides the message up from 12 px below reqY as animFrame2
                // advances. count2 2 shows it fixed and adds sprite 48. The 14 px clip keeps the
                // sliding text inside its line.
                if (kind == 2 && count2 > 0) {
                    int reqY = dims[8] - 18;
                    c.clipRect(0.0F, reqY - 1, 240.0F, 14.0F);
                    if (count2 == 1) {
                        reqY += 12;
                        reqY -= Game.slideOffset(animFrame2, 12);
                    }
                    c.setRgb(60, 100, 200);
                    // A non-null learnedSkill means a learned effect, which is named. Otherwise only
                    // the stat rise message is shown.
                    if (learnedSkill != null) {
                        c.drawText(format("<0> <co=30,30,30>\u4e60\u5f97\u4e86!!</co>", learnedSkill.name), reqY);
                    } else {
                        c.drawString("\u80fd\u529b\u503c\u4e0a\u5347\u4e86!!", 120.0F, reqY, 2);
                    }
                    c.resetClip();
                }
                if (kind == 2 && count2 == 2) {
                    game.uiSprites.sprites[48].rewind();
                    game.uiSprites.draw(c, dims[7] - 10, dims[8] - 8, 48);
                }
            } else if (kind == 1) {
                int midX = (dims[7] - 10 - rx) / 2 + rx;
                c.setRgb(60, 100, 100);
                c.drawString("\u4fee\u884c\u4e2d", midX, rowY + 15, 2);
                if (animFrame2 >= 50) {
                    c.clipRect(0.0F, rowY + 40, 240.0F, 12.0F);
                    c.setRgb(30, 30, 30);
                    c.drawString("\u5b8c\u6bd5", midX, rowY + 40 + 12 - Game.slideOffset(animFrame2 - 50, 12), 2);
                    c.resetClip();
                } else {
                    game.drawGauge(c, rx + 20, rowY + 40, dims[7] - 10 - 20 - (rx + 20), animFrame2, 40, 0);
                }
            }
            Bar.clear();
        } else if (mode == 35) {
            // 新的游戏
            int[] dims = drawWindow(c, 198, ids.length > 0 ? 176 : 116, "\u65b0\u7684\u6e38\u620f", 8, 24, 21, 4);
            // Rows 0 and 1 always exist. When ids is non-empty, name is row 2, copy is row 3 and
            // start is row 4. Without them, start moves to row 2 and the other two become -1,
            // which no non-negative selectedRow can match.
            int selCopy;
            int selName;
            int selStart;
            if (ids.length > 0) {
                selCopy = 3;
                selName = 2;
                selStart = 4;
            } else {
                selCopy = -1;
                selName = -1;
                selStart = 2;
            }
            int y = centerOffset(dims[6]);
            String guide = localize("\u6309\u2191\u2193\u952e\u79fb\u52a8") + " ";
            // Row 1, the name row and the copy row share the same hint string. Rows 0 and start
            // have their own.
            if (selectedRow == 0) {
                guide += localize("\u70b9\u51fb\u66f4\u6539");
            } else if (selectedRow == 1) {
                guide += localize("\u70b9\u51fb\u6539\u53d8");
            } else if (selectedRow == selStart) {
                guide += localize("\u70b9\u51fb\u5f00\u59cb");
            } else if (selectedRow == selName) {
                guide += localize("\u70b9\u51fb\u6539\u53d8");
            } else if (selectedRow == selCopy) {
                guide += localize("\u70b9\u51fb\u6539\u53d8");
            }
            c.setColor(Graphics.rgb(60, 100, 200));
            c.drawString(guide, 120.0F, y, 2);
            int rowY = dims[6] + 10;
            for (int i = 0; i < 2; ++i) {
                int printY = rowY + i * 20;
                if (i == 0) {
                    c.setRgb(60, 100, 200);
                    c.drawString(font("10,,+1"), "\u6751\u843d\u540d\u79f0", dims[9] + 10, printY);
                    c.setRgb(30, 30, 30);
                    int[] bounds = layoutTextDefault(font("10,,+1"), c, entries2[i], dims[7] - 10, printY, selectedRow == 0, selectedRow == 0);
                    // 131072 and 131073 are 0x20000 | 0 and 0x20000 | 1, the same row tag scheme
                    // the other areas use.
                    Bar.addArea(c, 2, bounds[0], bounds[1], bounds[2], bounds[3], 131072, TouchOption.of(256));
                } else if (i == 1) {
                    c.setRgb(60, 100, 200);
                    c.drawString(font("10,,+1"), "\u5bb6\u65cf\u59d3\u6c0f", dims[9] + 10, printY);
                    c.setRgb(30, 30, 30);
                    c.drawString(font("10,,+1"), "\u5bb6", dims[7] - 10, printY, 4);
                    c.setRgb(30, 30, 30);
                    // This field ends 22 px (12 + 10) left of the right edge to leave room for the
                    // suffix drawn at dims[7] - 10. It uses its own font spec.
                    int[] bounds = layoutTextDefault(font("10,-5,+1"), c, entries2[i], dims[7] - 10 - 12 - 10, printY, selectedRow == 1, selectedRow == 1);
                    Bar.addArea(c, 2, bounds[0], bounds[1], bounds[2], bounds[3], 131073, TouchOption.of(256));
                }
            }
            if (ids.length > 0) {
                int cpY = rowY + 40;
                c.setColor(Game.COLOR_LINE);
                // The rule is split at 84 and 156, 36 px either side of 120, which leaves a gap
                // for the heading centred at 120.
                c.drawLine(dims[9] + 2, cpY + 6, 84.0F, cpY + 6);
                c.drawLine(156.0F, cpY + 6, dims[7] - 3, cpY + 6);
                c.setRgb(60, 100, 200);
                c.drawString(font("10,,+1"), "\u751f\u6210\u6751\u6c11", 120.0F, cpY, 2);
                int lineY = cpY + 20;
                c.setRgb(60, 100, 200);
                c.drawString(font("10,,+1"), "\u540d\u79f0", 80.0F, lineY);
                c.setRgb(30, 30, 30);
                int[] nameBounds = layoutTextDefault(font("10,,+1"), c, entries2[2], dims[7] - 10, lineY, selectedRow == selName, selectedRow == selName);
                Bar.addArea(c, 2, nameBounds[0], nameBounds[1], nameBounds[2], nameBounds[3], selName | 0x20000, TouchOption.of(256));
                lineY += 20;
                c.setRgb(60, 100, 200);
                c.drawString(font("10,,+1"), "\u590d\u5236\u4e8e", 80.0F, lineY);
                c.setRgb(30, 30, 30);
                // count2 picks which of ids is the copy source here, so it must stay below
                // ids.length.
                int[] copyBounds = layoutTextDefault(font("10,,+1"), c, game.characters[ids[count2]].name, dims[7] - 10, lineY, selectedRow == selCopy, selectedRow == selCopy);
                Bar.addArea(c, 2, copyBounds[0], copyBounds[1], copyBounds[2], copyBounds[3], 0x20000 | selCopy, TouchOption.of(256));
                Building selected = game.characters[ids[count2]];
                int motion = Game.motionOf(selected, 26);
                int frame = game.frameOf(selected, 3, animFrame, false);
                // The preview character is centred between the left edge and the label column at x
                // 80.
                game.drawCharacter(c, dims[9] + (80 - dims[9]) / 2, lineY + 10, motion, frame, selected.id);
            }
            int[] bounds = layoutLines(c, "\u5f00\u59cb\u6e38\u620f", 120, bottomY(dims[8]), 2, selectedRow == selStart, 1, selectedRow == selStart);
            Bar.addArea(c, 2, bounds[0], bounds[1], bounds[2], bounds[3], 0x20000 | selStart, TouchOption.of(2));
        } else if (mode == 36) {
            // 材料情报
            int[] dims = drawWindow(c, 208, 147, "\u6750\u6599\u60c5\u62a5", 8, 24, 21, 4);
            // Material, stock and permit columns sit at rx + 20, rx + 90 and dims[7] - 42. The
            // permit text is centred on the last one.
            int rx = dims[9] + 10;
            int y0 = centerOffset(dims[6]);
            int xMaterial = rx + 20;
            int xStock = rx + 90;
            int right = dims[7] - 42;
            c.setRgb(60, 100, 200);
            c.drawString(font(",-20"), "\u6750\u6599", xMaterial, y0);
            c.drawString("\u5728\u5e93", xStock, y0, 4);
            c.drawString("\u8d29\u5356\u8bb8\u53ef", right, y0, 2);
            int rowY = dims[6] + 12;
            int selected = ids[selectedRow];
            // Always three rows, for items 0 to 2, 24 px apart. Only items with availability 3
            // show details and arrows; the others show dashes.
            for (int k = 0; k < 3; ++k) {
                Entry e = game.entries[k];
                if (e.state == 3) {
                    game.uiSprites.drawFrame(c, rx, rowY - 1, 20, e.icon);
                    c.setRgb(30, 30, 30);
                    c.drawString(e.name, xMaterial, rowY);
                    c.drawString(format("<0>\u4e2a", counts[k]), xStock, rowY, 4);
                    if (selected == k) {
                        c.setColor(Game.COLOR_CURSOR_BG);
                        c.fillRect(right - 23, rowY - 1, 46.0F, 14.0F);
                        c.setColor(Game.COLOR_CURSOR_TEXT);
                    }
                    // game.current.values[k + 35] set to 1 means selling is allowed for material k.
                    c.drawString(game.current.values[k + 35] == 1 ? "\u8fdb\u884c" : "\u4e0d\u8fdb\u884c", right, rowY, 2);
                    // The arrows bounce 2 to 5 px, stepping every 5 frames. For example, animFrame
                    // 27 gives 27 / 5 = 5, 5 % 4 = 1, so a bounce of 3.
                    int bounce = animFrame / 5 % 4 + 2;
                    // The row tag uses the material's position in ids, not k, so it matches
                    // selectedRow.
                    Bar.addArrow(c, 25, right - 28 - bounce, rowY + 6, game.uiSprites.sprites[1], 3, Game.indexOf(ids, k) | 0x20000,
                            TouchOption.create().margin(40, 5, 20, 20)
                            .group(1114112 + (k << 16) | (game.current.values[k + 35] + 1) % 2));
                    Bar.addArrow(c, 26, right + 24 + bounce, rowY + 6, game.uiSprites.sprites[1], 1, Game.indexOf(ids, k) | 0x20000,
                            TouchOption.create().margin(5, 40, 20, 20)
                            .group(1114112 + (k << 16) | (game.current.values[k + 35] + 1) % 2));
                } else {
                    c.setRgb(128, 128, 128);
                    c.drawString("----", xMaterial, rowY);
                    c.drawString("--", xStock, rowY, 4);
                }
                rowY += 24;
            }
            int bottomY = bottomY(dims[8]);
            c.setRgb(60, 100, 200);
            c.drawString("\u6309\u5de6\u53f3\u952e\u5207\u6362\u662f\u5426\u5141\u8bb8\u8d29\u5356", 120.0F, bottomY, 2);
        } else if (mode == 37) {
            // 部队配置
            int[] dims = drawWindow(c, 218, 210, "\u90e8\u961f\u914d\u7f6e", 8, 24, 21, 4);
            int x0 = dims[9] + 10;
            // The scroll strip sits just right of the window. Its list spec gives the length, the
            // 7 visible rows that match the loop below, and the base tag.
            Bar.addArea(c, 16, dims[7] + 2, dims[6] + 1, 3, dims[8] - dims[6] - 2, 262144,
                    TouchOption.withValues(new int[]{ids.length, 7, 131072}));
            int y0 = centerOffset(dims[6]);
            game.uiSprites.drawSpriteAligned(c, x0 + 35, y0, 23, 4);
            c.setRgb(60, 100, 200);
            c.drawString("\u914d\u7f6e\u573a\u5730", dims[7] - 10 - 3, y0, 4);
            int rowY = dims[6] + 9;
            for (int i = scrollOffset; i < scrollOffset + 7 && i < ids.length; ++i) {
                // Values of 1000 and up are troop-type header rows. id = ids[i] - 1000 picks the
                // type's name and ribbon frame id * 2. Header rows get no touch area.
                if (ids[i] >= 1000) {
                    int id = ids[i] - 1000;
                    c.setRgb(200, 240, 255);
                    c.fillRect(dims[9] + 5, rowY - 1, dims[10] - 10, 14.0F);
                    game.uiSprites.drawFrame(c, 85.0F, rowY + 12 + 2, 15, id * 2);
                    game.uiSprites.drawFrame(c, 155.0F, rowY + 12 + 2, 15, id * 2);
                    c.setRgb(0, 0, 0);
                    c.drawString(Group.NAMES[id], 120.0F, rowY, 2);
                } else {
                    Building member = game.characters[ids[i]];
                    if (selectedRow == i) {
                        c.setColor(Game.COLOR_CURSOR_BG);
                        c.fillRect(x0 - 1, rowY - 1, 66.0F, 14.0F);
                    }
                    // The clip top is rowY - 3, so the face may rise 3 px above the row but is cut
                    // there.
                    c.clipRect(0.0F, rowY + 13 - 16, 240.0F, 240.0F);
                    game.drawCharacter(c, x0 + 7, rowY + 13, 1, 1, member.id, -1);
                    c.resetClip();
                    Bar.addArea(c, 11, x0, rowY - 1, 64, 14, 0x20000 | i);
                    game.drawNumber(c, 62, member.level, x0 + 35, rowY + 2, 0, 4);
                    c.setColor(selectedRow == i ? Game.COLOR_CURSOR_TEXT : Game.COLOR_TEXT);
                    c.drawString(font("10,,+1"), member.title, x0 + 40, rowY);
                    int startXX = dims[7] - 65 - 35;
                    int endXX = dims[7] - 10 - 35;
                    if (!isCompact()) {
                        endXX += 25;
                    }
                    // There are three position columns. The cell width is 12 px when compact and
                    // 24 otherwise. The current position gets a highlight 2 px wider than the
                    // cell.
                    for (int k = 0; k < 3; ++k) {
                        int[] range = game.columnRange(startXX, endXX, 0, k, 3);
                        int xa = range[0] + (range[1] - range[0]) / 2;
                        member.clampPosition();
                        int width = 12;
                        if (!isCompact()) {
                            width = 24;
                        }
                        if (member.position == k) {
                            c.setColor(Game.COLOR_CURSOR_BG);
                            // width / 2 is integer division. For example, xa 150 with width 24
                            // gives left 137 and width 26, which spans 137 to 163 evenly.
                            float left = xa - width / 2 - 1;
                            width += 2;
                            c.fillRect(left, rowY - 1, width, 14.0F);
                            c.setColor(Game.COLOR_CURSOR_TEXT);
                        }
                        c.drawString(font("8,,+2"), Building.POSITION_NAMES[k], xa, rowY, 2);
                    }
                    // This bounce runs 0 to 3 px, stepping every 5 frames.
                    int bounce = animFrame / 5 % 4 + 0;
                    // The target position wraps within 0 to 2: (position - 1 + 3) % 3 turns 0 into
                    // 2, and the right arrow's (2 + 1 + 3) % 3 turns 2 into 0. The (byte) casts
                    // keep only the low 8 bits of the id and the position.
                    Bar.addArrow(c, 25, startXX - bounce - 5 - 1, rowY + 6, game.uiSprites.sprites[1], 3, 0x20000 | i,
                            TouchOption.create().margin(30, 10, 5, 5)
                            .group(0x150000 | Bytes.pack((byte) member.id, (byte) ((member.position - 1 + 3) % 3))).repeat(2));
                    Bar.addArrow(c, 26, bounce + endXX + 1 + 1, rowY + 6, game.uiSprites.sprites[1], 1, 0x20000 | i,
                            TouchOption.create().margin(10, 30, 5, 5)
                            .group(0x150000 | Bytes.pack((byte) member.id, (byte) ((member.position + 1 + 3) % 3))).repeat(2));
                }
                rowY += 20;
            }
            int descY = bottomY(dims[8]);
            // The footer is shown only for a member row: in range, not -1 and below 1000, which
            // excludes header rows.
            if (selectedRow < ids.length && ids[selectedRow] != -1 && ids[selectedRow] < 1000) {
                Building member = game.characters[ids[selectedRow]];
                Icon skill = member.getSkill();
                int xx = dims[9];
                c.setRgb(60, 100, 200);
                c.drawString("\u4f53\u529b", xx, descY);
                game.drawNumber(c, 37, member.getStat(0), xx + 50, descY + 1, 0, 4);
                int attackX = xx + 56;
                c.setRgb(60, 100, 200);
                c.drawString("\u653b\u51fb", attackX, descY);
                game.drawNumber(c, 37, member.getStat(4), attackX + 50, descY + 1, 0, 4);
                int skillX = attackX + 56 + 5;
                if (skill != null) {
                    c.setRgb(30, 30, 30);
                    game.uiSprites.drawFrame(c, skillX, descY - 1, 20, skill.icon);
                    c.drawString(skill.name, skillX + 20, descY);
                }
            }
        } else if (mode == 38) {
            // 装备变更
            int[] dims = drawPagedWindow(c, 218, 190, "\u88c5\u5907\u53d8\u66f4", 8, 30, 21, 4, page, columnIds.length);
            int x0 = dims[9] + 10;
            int y0 = centerOffset(dims[6]);
            int[] items = columnIds[page];
            drawScrollBar(c, dims, items.length, 6, 131072);
            int ux = dims[9] + 15;
            int uy = dims[6] - 1;
            int motion = Game.motionOf(ownerUnit, 26);
            game.drawCharacter(c, ux, uy, motion, game.frameOf(ownerUnit, 3, animFrame, false), ownerUnit.id);
            Building partner = ownerUnit.partner();
            if (partner != null) {
                int partnerMotion = Game.motionOf(partner, 26);
                ux += 10;
                uy += 3;
                // The partner is drawn 6 px left of the owner (10 - 16) and 3 px lower.
                game.drawCharacter(c, ux - 8 - 8, uy, partnerMotion, game.frameOf(partner, 3, animFrame, false), partner.id);
            }
            String slotName = Building.SLOT_NAMES[page];
            // Slot 0 uses the bare slot name. The other slots get a suffix appended.
            String heading = page != 0 ? slotName + "\u88c5\u5907" : slotName;
            c.setRgb(60, 100, 200);
            c.drawString(heading, x0 + 30, y0);
            if (page == 0) {
                c.drawString("\u653b\u51fb\u529b", dims[7] - 60 + 6, y0, 4);
            } else if (page == 2) {
                c.drawString("\u9632\u5fa1\u529b", dims[7] - 60 + 6, y0, 4);
            }
            c.drawString("\u5269\u4f59", dims[7] - 10, y0, 4);
            int rowY = dims[6] + 7;
            for (int i = scrollOffset; i < scrollOffset + 6 && i < items.length; ++i) {
                Entry e = game.entries[items[i]];
                c.setRgb(0, 0, 255);
                if (e.id == ownerUnit.equipment[page]) {
                    c.drawString(font("10,,+1"), "E", x0, rowY);
                }
                int color = selectedRow == i ? Game.COLOR_CURSOR_TEXT : Game.COLOR_TEXT;
                if (e.id == ownerUnit.equipment[page]) {
                    c.setRgb(0, 0, 255);
                    int xc = x0 + 30;
                    // The equipped fill is drawn before the cursor fill, so the cursor colour wins
                    // when both apply to one row.
                    c.setRgb(180, 220, 255);
                    c.fillRect(xc - 1, rowY - 1, dims[7] - 10 - xc + 2, 14.0F);
                }
                if (selectedRow == i) {
                    int xc = x0 + 30;
                    c.setColor(Game.COLOR_CURSOR_BG);
                    c.fillRect(xc - 1, rowY - 1, dims[7] - 10 - xc + 2, 14.0F);
                }
                int xc = x0 + 30;
                TouchOption spec = TouchOption.of(16);
                Bar.addArea(c, 11, xc - 1, rowY - 1, dims[7] - 10 - xc + 2, 14, 0x20000 | i, spec);
                game.drawItemIcon(c, x0 + 10, rowY - 1, e.icon);
                if (e.owned <= 0) {
                    color = Graphics.rgb(128, 128, 128);
                }
                // && binds tighter than ||. The item is greyed when owner kind 0 fails canEquip(4)
                // or owner kind 1 fails canEquip(8).
                if (ownerUnit.kind == 0 && !e.canEquip(4) || ownerUnit.kind == 1 && !e.canEquip(8)) {
                    color = Graphics.rgb(128, 128, 128);
                }
                c.setColor(color);
                c.drawString(font("10,,+1"), e.name, xc, rowY);
                c.drawString(font("10,,+1"), format("<0>\u4e2a", e.owned), dims[7] - 10, rowY, 4);
                if (page == 0) {
                    c.drawNumber(font("10,,+1"), e.stats[4], dims[7] - 60, rowY, 4);
                } else if (page == 2) {
                    if (e.stats[5] != 0) {
                        c.drawNumber(font("10,,+1"), e.stats[5], dims[7] - 60, rowY, 4);
                    }
                } else if (page == 1) {
                    // Slot 1 shows only the first non-zero bonus because of the break.
                    for (int k = 0; k < e.stats.length; ++k) {
                        if (e.stats[k] != 0) {
                            c.setRgb(60, 100, 200);
                            c.drawString(font("10,,+1"), Building.STAT_SHORT[k], dims[7] + 6 - 60 - 20, rowY, 4);
                            c.setRgb(30, 30, 30);
                            c.drawString(font("10,,+1"), "+" + e.stats[k], dims[7] + 6 - 60 + 6, rowY, 4);
                            break;
                        }
                    }
                }
                if (selectedRow == i) {
                    game.uiSprites.sprites[11].draw(c, x0 - 10, rowY + 6, game.uiSprites.image);
                }
                rowY += 16;
            }
            // When the list is empty the loop draws nothing, so rowY is still dims[6] + 7 and the
            // message takes the first row.
            if (items.length == 0) {
                c.setColor(Graphics.rgb(128, 128, 128));
                c.drawString(font("10,,+1"), "\u6ca1\u6709\u88c5\u5907\u54c1", 120.0F, rowY, 2);
            }
            int yy = dims[8] - 21;
            Entry selectedItem;
            if (selectedRow < items.length) {
                selectedItem = game.entries[items[selectedRow]];
            } else {
                selectedItem = null;
            }
            drawItemDetail(c, dims, yy, selectedItem);
            int descY = bottomY(dims[8]);
            // Footer priority: an out-of-stock item that is not the one equipped gets the buy or
            // unusable line. Otherwise title is shown if set, and otherwise the item description.
            if (selectedItem != null && selectedItem.owned <= 0 && selectedItem.id != ownerUnit.equipment[page]) {
                game.uiSprites.draw(c, dims[9] + 16, descY - 3, 53);
                game.drawCharacter(c, dims[9] + 4, descY + 15, 1, 1, game.characters[4].portrait);
                // A purchase is offered only with state 3, flag 8, and either stock above
                // 0 or unlimited.
                if (selectedItem.state == 3 && selectedItem.hasFlag(8)
                        && (selectedItem.stock > 0 || selectedItem.unlimited)) {
                    c.setRgb(60, 100, 200);
                    c.drawString("\u70b9\u51fb\u53ef\u4ee5\u8d2d\u5165\u3002", dims[9] + 25, descY);
                    c.setRgb(30, 30, 30);
                    if (!game.canAfford(selectedItem.price)) {
                        c.setRgb(200, 0, 0);
                    }
                    c.drawString(formatMoney(selectedItem.price), dims[7] - 10, descY, 4);
                } else {
                    c.setRgb(200, 0, 0);
                    c.drawString("\u65e0\u6cd5\u4f7f\u7528\u3002", dims[9] + 25, descY);
                }
            } else if (title != null) {
                c.setRgb(200, 0, 0);
                c.drawString(title, 120.0F, descY, 2);
            } else if (selectedItem != null) {
                c.setRgb(60, 100, 200);
                c.drawText(selectedItem.description, descY);
            }
        } else if (mode == 39) {
            // 村落情报
            int[] dims = drawWindow(c, 218, 186, "\u6751\u843d\u60c5\u62a5", 8, 24, 21, 4);
            int rx = dims[9] + 10;
            int y0 = centerOffset(dims[6]);
            c.setRgb(60, 100, 200);
            c.drawString(game.current.names[0], 120.0F, y0, 2);
            int rowY = dims[6] + 14;
            c.setRgb(60, 100, 200);
            c.drawString("\u7ef4\u4fee\u8d39", rx, rowY);
            c.setRgb(30, 30, 30);
            // The upkeep value's right edge is at dims[7] - 110, left of the land column. The
            // returned rect becomes a box on the Bar.
            int[] rect = layoutLinesDefault(c, format("<0>/\u6708", formatMoney(game.monthlyUpkeep())), rowY, dims[7] - 10 - 100, selectedRow == 0, selectedRow == 0);
            Bar.addButton(c, rect[0], rect[1], rect[2], rect[3]);
            int landY = rowY + 18;
            c.setRgb(60, 100, 200);
            c.drawString("\u5e55\u5e9c\u9886\u571f", rx, landY);
            c.setRgb(30, 30, 30);
            c.drawString(format("<0>\u56fd", Game.territoryCount()), 115.0F, landY, 4);
            c.setRgb(60, 100, 200);
            c.drawString("\u6751\u6c11", 125.0F, landY);
            int villagers = 0;
            for (int k = 0; k < game.characters.length; ++k) {
                if (game.characters[k].isVillager()) {
                    ++villagers;
                }
            }
            c.setRgb(30, 30, 30);
            c.drawString(format("<0>\u4eba", villagers), dims[7] - 10, landY, 4);
            int techY = landY + 16 + 5;
            c.setRgb(60, 100, 200);
            c.drawString("\u6280\u672f", 120.0F, techY, 2);
            c.setColor(Game.COLOR_LINE);
            c.drawLine(dims[9] + 2, techY + 5, 100.0F, techY + 5);
            c.drawLine(140.0F, techY + 5, dims[7] - 3, techY + 5);
            int listY = techY + 21;
            // Two columns: k % 2 picks the column and k / 2 the row, 16 px apart. The left column
            // is pulled in 12 px at its end and the right one starts 12 px earlier.
            for (int k = 0; k < game.techLevels.length; ++k) {
                int startX = dims[9] + 10;
                int endX = dims[7] - 10;
                int[] xs = game.columnRange(startX, (isCompact() ? 0 : 4) + endX, 4, k % 2, 2);
                int yy = listY + k / 2 * 16;
                if (k % 2 == 0) {
                    xs[1] -= 12;
                } else {
                    xs[0] -= 12;
                }
                int id = Game.TECH_ORDER[k];
                c.setRgb(60, 100, 200);
                c.drawString(font("10,,+1"), Game.TECH_NAMES[id], (!isCompact() && k % 2 == 0 ? -6 : 0) + xs[0], yy);
                int num = 4;
                if (k % 2 == 0) {
                    num = 3;
                }
                // Pips are 15 px apart, starting num * 15 left of the column end: 45 px on the
                // left, 60 px on the right. Filled pips count the level and empty pips fill up to
                // techMax.
                int xcp = xs[1] - num * 15;
                for (int i = 0; i < game.techMax[id]; ++i) {
                    if (i < game.techLevels[id]) {
                        game.uiSprites.drawFrameAligned(c, xcp, yy - 1, 20, game.techIcons[id], 4);
                    } else {
                        game.uiSprites.drawFrameAligned(c, xcp, yy - 1, 76, 0, 4);
                    }
                    xcp += 15;
                }
            }
            c.drawString("\u6280\u672f\u63d0\u5347\u540e\u88c5\u5907\u5c06\u968f\u4e4b\u589e\u52a0", 120.0F, bottomY(dims[8]), 2);
        } else if (mode == 45) {
            // 收支报告
            String heading = format("\u6536\u652f\u62a5\u544a(<0>)", localize((new String[]{"\u6708\u95f4", "\u5e74\u95f4"})[page])) + " "
                    + (page + 1) + "/2";
            // page is 0 or 1 and picks the ledger page. The heading shows it as 1/2 or 2/2.
            int[] dims = drawWindow(c, 218, 202, heading, 8, 24, 21, 7);
            int rx = dims[9];
            int y0 = centerOffset(dims[6]);
            c.setColor(Graphics.rgb(60, 100, 200));
            c.drawString("\u6536\u5165", rx + 83, y0);
            c.drawString("\u652f\u51fa", rx + 156, y0);
            int rowY = dims[6];
            long totalIncome = 0L;
            long[][] table = game.ledger[page];
            long totalExpense = 0L;
            // Rows 0 to 7, eight in all, so the labels, flags and both table rows need at least 8
            // entries. Every row adds to the totals even when its flag hides the number.
            for (int i = 0; i <= 7; ++i) {
                int yy = rowY + 9 + i * 16;
                String name = Game.LEDGER_LABELS[i];
                long income = table[0][i];
                long expense = table[1][i];
                totalIncome += income;
                totalExpense += expense;
                c.setColor(Graphics.rgb(60, 100, 200));
                c.drawString(font("10,,+1"), name, rx + 53, yy, 4);
                if (Bits.has(Game.LEDGER_FLAGS[i], 1)) {
                    c.setColor(Graphics.rgb(30, 30, 230));
                    c.drawString(font("10,,+1"), formatMoney(income), rx + 119, yy, 4);
                }
                if (Bits.has(Game.LEDGER_FLAGS[i], 2)) {
                    c.setColor(Graphics.rgb(230, 30, 30));
                    c.drawString(font("10,,+1"), formatMoney(expense), rx + 197, yy, 4);
                }
                c.setColor(Graphics.rgb(240, 240, 255));
                c.drawLine(rx + 24, yy + 12, dims[7] - 6, yy + 12);
            }
            int bottomLineY = bottomY(dims[8]);
            c.setColor(Game.COLOR_TEXT);
            c.drawString("\u5408\u8ba1", rx + 53, bottomLineY, 4);
            c.setColor(Graphics.rgb(30, 30, 230));
            c.drawString(formatMoney(totalIncome), rx + 119, bottomLineY, 4);
            c.setColor(Graphics.rgb(230, 30, 30));
            c.drawString(formatMoney(totalExpense), rx + 197, bottomLineY, 4);
        } else if (mode == 41) {
            // 建筑一览
            int[] dims = drawWindow(c, 218, 186, "\u5efa\u7b51\u4e00\u89c8", 8, 24, 21, 4);
            int rx = dims[9] + 10;
            int y0 = centerOffset(dims[6]);
            drawScrollBar(c, dims, ids.length, 7, 131072);
            c.setColor(Graphics.rgb(60, 100, 200));
            c.drawString("\u540d\u79f0", dims[9] + 10, y0);
            c.drawString("\u5efa\u7b51", dims[7] - 90, y0, 4);
            c.drawString("\u5148\u6708\u5229\u76ca", dims[7] - 10, y0, 4);
            int rowY = dims[6] + 7;
            // Up to 7 rows from scrollOffset. j is the list index, and rows past the end draw
            // nothing.
            for (int i = 0; i < 7; ++i) {
                int j = scrollOffset + i;
                if (j < ids.length) {
                    Card rowCard;
                    // An id of -1 is the all row. Its count and profit are summed over every other
                    // entry.
                    if (ids[j] != -1) {
                        rowCard = game.cards[ids[j]];
                    } else {
                        rowCard = null;
                    }
                    if (selectedRow == j) {
                        c.setColor(Game.COLOR_CURSOR_BG);
                        c.fillRect(rx - 1, rowY - 1, dims[7] - 10 - rx + 1, 14.0F);
                    }
                    Bar.addArea(c, 11, rx - 1, rowY - 1, dims[7] - 10 - rx + 2, 14, 0x20000 | j);
                    String name = "\u5168\u90e8";
                    if (rowCard != null) {
                        name = rowCard.name;
                    }
                    if (rowCard != null) {
                        c.setColor(Game.COLOR_TEXT);
                    } else {
                        c.setColor(Graphics.rgb(60, 100, 200));
                    }
                    c.drawString(font("10,,+1"), name, rx, rowY);
                    int placed = 0;
                    int profit = 0;
                    if (rowCard == null) {
                        for (int k = 0; k < ids.length; ++k) {
                            int cardId = ids[k];
                            if (cardId != -1) {
                                placed += game.map.byCard[cardId].size();
                                profit += game.cards[cardId].profit;
                            }
                        }
                    } else {
                        placed = game.map.byCard[rowCard.id].size();
                        profit = rowCard.profit;
                    }
                    c.setColor(Game.COLOR_TEXT);
                    c.drawString(font("10,,+1"), format("<0>\u4e2a", placed), dims[7] - 90, rowY, 4);
                    // A negative profit is drawn in red. Zero and above stay dark.
                    if (profit < 0) {
                        c.setColor(Graphics.rgb(200, 0, 0));
                    } else {
                        c.setColor(Game.COLOR_TEXT);
                    }
                    c.drawString(font("10,,+1"), formatMoney(profit), dims[7] - 10, rowY, 4);
                    if (selectedRow == j) {
                        game.uiSprites.sprites[11].draw(c, rx - 10, rowY + 6, game.uiSprites.image);
                    }
                    rowY += 16;
                }
            }
            int descY = bottomY(dims[8]);
            c.setColor(Graphics.rgb(60, 100, 200));
            c.drawString("\u5408\u8ba1", rx, descY);
            int totalProfit = 0;
            for (int i = 0; i < ids.length; ++i) {
                if (ids[i] != -1) {
                    Card card = game.cards[ids[i]];
                    // Entries whose profit is -1 are left out of the total.
                    if (card.profit != -1) {
                        totalProfit += card.profit;
                    }
                }
            }
            c.setColor(Game.COLOR_TEXT);
            // The type count is ids.length - 1, never below 0. For example, 5 ids show 4, and an
            // empty list shows 0.
            c.drawString(format("<0>\u79cd\u7c7b", Math.max(ids.length - 1, 0)), rx + 65, descY, 4);
            if (totalProfit < 0) {
                c.setColor(Graphics.rgb(200, 0, 0));
            } else {
                c.setColor(Game.COLOR_TEXT);
            }
            c.drawString(formatMoney(totalProfit), dims[7] - 10, descY, 4);
        } else {
            drawPanel(c);
        }
    }

	public static VillagePanel createConfirm(String title)
	{
		VillagePanel panel = create(title, "好的\t不要");
		panel.mode = 15;
		return panel;
	}

	public static VillagePanel createSelectable(String title, String content)
	{
		VillagePanel panel = create(title, content);
		// Selectable panels start with row 1 highlighted, where other panels start at 0.
		panel.selectedRow = 1;
		return panel;
	}

	// moves the cursor up or down, wrapping around the list
	private void moveSelection(int totalCount, int visibleCount)
	{
		int sel = selectedRow;
		// An empty list pins the selection to 0 and skips the scroll adjustment.
		if (totalCount <= 0) {
			sel = 0;
		} else {
			if (input.isRepeated(131072)) {
				sel--;
				// Adding totalCount before the modulo keeps the result non-negative, because
				// Java's % keeps the sign of the dividend: with sel 0 and 5 rows, (-1 + 5) % 5 = 4
				// wraps to the last row.
				sel = (sel + totalCount) % totalCount;
			} else if (input.isRepeated(524288)) {
				sel++;
				// Stepping past the last row wraps to the first: with sel 4 and 5 rows, 5 % 5 = 0.
				sel = sel % totalCount;
			}
			adjustScroll(totalCount, visibleCount, sel);
		}
		selectedRow = sel;
	}

	private void drawPanel(Graphics g)
	{
		if (mode == 42) {
			String heading = shownCard != null ? shownCard.name : localize("全部建筑");
			heading = format("<0>一览", heading);
			// Two pages: page 0 shows name, product and value columns, and page 1 shows
			// yearly visitors and last month's profit.
			int[] r = drawPagedWindow(g, 218, 186, heading, 8, 24, 21, 7, page, 2);

			int rx = r[9] + 10;
			int ry = r[6] - 16;
			drawScrollBar(g, r, entries.size(), 7, 0x020000);

			// 标题
			g.setColor(Graphics.rgb(0x3c, 0x64, 0xc8));
			if (page == 0) {
				g.drawString("名前", r[9] + 10, ry);
				if (shownCard == null || shownCard.type == 3) {
					g.drawString("商品", r[7] - 124, ry);
				}
				if (shownCard != null) {
					int effectType = shownCard.getEffectType(0);
					if (effectType != -1) {
						g.drawString(Card.EFFECT_NAMES[effectType], r[7] - 10, ry, 4);
					}
				}
			} else {
				g.drawString("名称", r[9] + 10, ry);
				g.drawString("年间利用", r[7] - 90, ry, 4);
				g.drawString("先月利益", r[7] - 10, ry, 4);
			}
			ry = r[6] + 7;
			for (int i = 0; i < 7; i++) {
				// scrollOffset is the first visible row, and at most 7 rows are drawn. Slots past
				// the end of entries are left blank.
				int idx = scrollOffset + i;
				if (idx < entries.size()) {
					Rules b = (Rules)entries.elementAt(idx);
					String raw = b.label;
					if (selectedRow == idx) {
						g.setColor(Game.COLOR_CURSOR_BG);
						g.fillRect(rx - 1, ry - 1, r[7] - 10 - rx + 1, 14f);
					}
					// The hit id ORs the row index into 0x20000 so a tap can be mapped back to its
					// row. The area is one pixel wider than the highlight.
					Bar.addArea(g, 11, rx - 1, ry - 1, r[7] - 10 - rx + 2, 14, 0x20000 | idx);

					g.setColor(Game.COLOR_TEXT);
					// building name
					g.drawString(font("10,,+1"), raw, rx, ry);
					if (page == 0) {
						String pname = "";
						g.setRgb(0x1e, 0x1e, 0x1e);
						if (b.card.type == 3) {
							if (b.goodsId == -1) {
								g.drawString(font("10,,+1"), "------", r[7] - 124 + 20, ry);
							} else {
								Entry prod = game.entries[b.goodsId];
								game.uiSprites.drawFrame(g, r[7] - 124, ry - 1, 20, prod.icon);
								pname = prod.name;
								g.drawString(font("10,,+1"), pname, r[7] - 124 + 20, ry);
							}
						}
						game.drawNumber(g, 0x29, b.getValue(1), r[7] - 10, ry, 0, 0 | 4);
					} else {

						g.setColor(Game.COLOR_TEXT);
						g.drawString(font("10,,+1"), format("<0>人", b.getYearlyVisitors()), r[7] - 90, ry, 4);
						// Only negative profit turns red. The colour is reset for each row at the
						// top of this branch.
						if (b.profit < 0) g.setColor(Graphics.rgb(0xc8, 0, 0));
						g.drawString(font("10,,+1"), formatMoney(b.profit), r[7] - 10, ry, 4);
					}

					if (selectedRow == idx && Game.isTopScreen(this)) {
						game.uiSprites.sprites[11].draw(g, rx - 10, ry + 6, game.uiSprites.image);
					}
					// Rows are 16 px apart, and the y position only advances for rows that exist.
					ry += 16;
				}

			}
			ry = r[8] + 4;
			g.setColor(Graphics.rgb(0x3c, 0x64, 0xc8));
			if (shownCard != null) {
				g.drawString("点击移动至该建筑", 120f, ry, 2);
			} else {
				// Without a building filter, the footer shows the selected row's card and its
				// position.
				Rules b = (Rules)entries.elementAt(selectedRow);
				g.drawString(b.card.name, rx, ry);
				g.setColor(Game.COLOR_TEXT);
				g.drawString(format("住所(<0>,<1>)", (int) b.position.x + "\t" + (int) b.position.y), r[7] - 10, ry, 4);
			}
		}
		// ===== 修理费 mode 40: 显示 entries 列表 + 合计 =====
		else if (mode == 40) {
			int[] r = drawWindow(g, 218, 186, "维修费详情", 8, 24, 21, 4);

			int rx = r[9] + 10;
			int ry = r[6] - 16;
			drawScrollBar(g, r, entries.size(), 7, -1);

			g.setColor(Graphics.rgb(0x3c, 0x64, 0xc8));
			g.drawString("名称", r[9] + 10, ry, 17);
			g.drawString("建筑", r[7] - 80, ry, 4);
			g.drawString("维修费", r[7] - 10, ry, 4);
			ry = r[6] + 7;
			for (int i = 0; i < 7; i++) {
				int idx = scrollOffset + i;
				if (idx < entries.size()) {
					// e[0] == 0 marks a card row (card index, count, cost). Any other value marks
					// a character row, where e[1] indexes game.characters and e[3] is the cost.
					int[] e = (int[])entries.elementAt(idx);
					if (e[0] == 0) {
						g.setColor(Game.COLOR_TEXT);
						g.drawString(font("10,,+1"), game.cards[e[1]].name, rx, ry, 17);
						g.setColor(Game.COLOR_TEXT);
						g.drawString(font("10,,+1"), String.valueOf(e[2]), r[7] - 86, ry, 4);
						g.setColor(Game.COLOR_TEXT);
						g.drawString(font("10,,+1"), formatMoney(e[3]), r[7] - 10, ry, 4);
					} else {
						Building unit = game.characters[e[1]];
						game.drawCharacter(g, rx + 8, ry + 12, 1, 1, unit.id);
						g.setColor(Game.COLOR_TEXT);
						g.drawString(font("10,,+1"), unit.name, rx + 20, ry, 17);
						g.setColor(Game.COLOR_TEXT);
						g.drawString(font("10,,+1"), formatMoney(e[3]), r[7] - 10, ry, 4);
					}
					ry += 16;
				}
			}
			ry = r[8] + 4;
			g.setColor(Graphics.rgb(0x3c, 0x64, 0xc8));
			g.drawString("合计", r[9] + 10, ry, 17);
			g.setColor(Graphics.rgb(0x00, 0x00, 0x00));
			// The totals come from count2 and upkeepTotal, not from summing the visible rows.
			g.drawString(String.valueOf(count2), r[7] - 86, ry, 4);

			g.drawString(formatMoney(upkeepTotal), r[7] - 10, ry, 4);
		}
		else if (mode == 46) {
			// delegate to generic panel
			drawMenuPanel(g, 2);
		} else if (mode == 47) {
			int[] r = drawPagedWindow(g, 218, 154, "动物情报", 8, 24, 21, 4, page, ids.length);
			int rx = r[9] + 10;

			// page is the page index and must stay within ids.
			Building b = game.characters[ids[page]];
			int ry = r[6] - 16;
			g.setRgb(0, 0, 0);
			g.drawString(b.name, 120f, ry, 2);
			ry = r[6] + 9 + 4;
			int expression = Game.motionOf(b, 0x1a);
			game.drawCharacter(g, rx + 22, ry + 28, expression, game.frameOf(b, 0x03, animFrame, false),
					b.id);

			if (b.hasFlag(8)) {
				// find the kind-4 entry that targets this character
				Entry weapon = null;
				// The first kind-4 entry whose targets are (1, this character's id) is used.
				for (int i = 0; i < game.entries.length; i++) {
					Entry candidate = game.entries[i];
					if (candidate.kind == 4
							&& candidate.params[0] == 1
							&& candidate.params[1] == b.id) {
						weapon = candidate;
						break;
					}
				}
				int y = ry;
				for (int i = 0; i < weapon.stats.length; i++) {
					// Zero effects are skipped so the remaining lines pack together 17 px apart.
					if (weapon.stats[i] != 0) {
						g.setRgb(0x3c, 0x64, 0xc8);
						g.drawString(Building.STAT_NAMES[i], 80f, y);
						g.setRgb(0x1e, 0x1e, 0x1e);
						if (weapon.stats[i] < 0) g.setRgb(200, 0, 0);
						g.drawString((weapon.stats[i] > 0 ? "+" : "") + weapon.stats[i], 120f, y);
						y += 17;
					}
				}
			} else {
				int y = ry;
				for (int i = 0; i < Building.BASIC_STATS.length; i++) {
					int efx = Building.BASIC_STATS[i];
					g.setRgb(0x3c, 0x64, 0xc8);
					g.drawString(Building.STAT_NAMES[efx], 80f, y);

					// This leaves 22 px left of the right margin for the numeric value.
					int tx = r[7] - 10 - 18 - 4;
					int val = b.getStat(efx);
					int type = 1;
					// Stat 0 uses gauge type 2, and every other stat uses type 1.
					if (efx == 0) type = 2;
					game.drawGauge(g, 106, y, tx - 106, val, Building.STAT_MAX[efx], type);
					g.setRgb(0x1e, 0x1e, 0x1e);
					g.drawNumber(b.getStat(efx), r[7] - 10, y);
					y += 17;
				}
			}

			int bx = r[9] + 10;
			int bw = r[7] - 10 - bx;

			// 技能 box
			ry += 40;
			int labelX = bx + 17;
			g.setColor(Game.COLOR_LINE);
			// The box is two 17 px rows. The vertical divider runs from ry-3 to ry+31, and the
			// horizontal one sits at ry+14.
			g.drawRect(bx - 1, ry - 3, bw + 2, 35f);
			// 分割线, 竖向
			g.drawLine(labelX, ry - 3, labelX, ry - 2 + 12 + 6
					- 2 + 17);
			g.setRgb(255, 255, 255);
			// The white fill covers only the label column, inside the border.
			g.fillRect(bx, ry - 2, labelX - bx, 33f);

			// 分割线, 横向
			g.setColor(Game.COLOR_LINE);
			g.drawLine(labelX, ry - 3 + 17, bx + bw - 1, ry - 3 + 17);

			g.setRgb(0x3c, 0x64, 0xc8);
			// trim drops the trailing space that is kept in the localization key.
			g.drawString(localize("技 ").trim(), (labelX - bx) / 2 + bx + 1, ry + 1, 2);
			g.drawString(localize("能 ").trim(), (labelX - bx) / 2 + bx + 1, ry + 17 - 1,
					2);

			g.setRgb(0x1e, 0x1e, 0x1e);
			if (b.skillId == -1) {
				g.drawString("-", (bx + bw - labelX) / 2 + labelX + 1, ry, 2);
			} else {
				Icon icon = b.getSkill();
				game.uiSprites.drawFrame(g, labelX + 2, ry - 1, 20, icon.icon);
				g.drawString(icon.name, labelX + 2 + 16, ry);
				g.setRgb(0x1e, 0x1e, 0x1e);
				g.drawFitLabel(font("10,,+1"), icon.description, labelX
						+ 2
						+ (bx + bw - (labelX + 2)) / 2, ry + 17, 2);
			}

			// Bottom
			ry = r[8] + 4;
			g.setRgb(0x3c, 0x64, 0xc8);
			if (b.hasFlag(8)) {
				g.drawString("装备的人可以骑乘", 120f, ry, 2);
			} else {
				g.drawString("装备的人可以将参加战斗", 120f, ry, 2);
			}
		}
		// ===== 旅行者情报 mode 48: 来访频率等 =====
		else if (mode == 48) {
			int[] r = drawWindow(g, 208, 122, "旅行者情报", 8, 24, 21, 4);

			int rx = r[9] + 10;
			int ry = r[6] - 16;
			// 旅行者NPC
			Building b = traveler.getVisitor();
			g.setRgb(0, 0, 0);
			g.drawString(b.name, 120f, ry, 2);
			ry = r[6] + 9 + 7;
			game.drawCharacter(g, rx + 22, ry + 28, 5, game.loopFrame(5, animFrame),
					b.id);
			// 来访频率
			g.setRgb(0x3c, 0x64, 0xc8);
			{
				g.drawString("来访频率", 80f, ry);
				// An interval of 120 or less reads 高, 121 to 600 reads 普通, and above 600 reads 低.
				// For example, 300 gives 普通.
				String txt = (b.visitInterval <= 120 ? "高" : (b.visitInterval <= 600
						? "普通" : "低"));
				g.setRgb(0x1e, 0x1e, 0x1e);
				g.drawString(txt, r[7] - 10, ry, 4);
			}
			// 使用的金额
			{
				int sum = 0;
				for (int i = 0; i < traveler.purchases.size(); i++) {
					// Element 2 of each purchase record is the amount spent.
					sum += ((int[])traveler.purchases.elementAt(i))[2];
				}
				g.setRgb(0x3c, 0x64, 0xc8);
				ry += 17;
				g.drawString("使用的金额", 80f, ry);
				g.setRgb(0x1e, 0x1e, 0x1e);
				g.drawString(formatMoney(sum), r[7] - 10, ry, 4);
			}
			// Bottom
			ry = r[8] + 4;
			g.setRgb(0x3c, 0x64, 0xc8);
			g.drawString("旅行者会在各店铺购物", 120f, ry, 2);
			Bar.clear();
		}
	}

  // Handles key input for the village sub-screens (modes 33 to 48 that update() leaves to it).
  private boolean updateOther() throws IOException {
    if (mode == 33) {
      Group group = game.groups[0];

      // kind 0 picks a row, kind 1 waits 80 frames, and kind 2 counts points. Confirm in kind 2
      // returns to kind 0.
      if (kind == 0) {
        animFrame2++;
        if (input.isRepeated(131072)) {
          // Adds the length before the modulo because Java's % keeps the sign of the dividend. For
          // example, row 0 of 5 moving back gives (0 - 1 + 5) % 5 = 4.
          selectedRow = (selectedRow - 1 + ids.length) % ids.length;
        }
        else if (input.isRepeated(524288)) {
          selectedRow = (selectedRow + 1 + ids.length) % ids.length;
        }

        if (input.isTriggered(1048576)) {
          // Upgrades only when settings slot id + 28 is 1 and the group level is below its
          // maximum.
          if (game.current.values[ids[selectedRow] + 28] == 1 && group.level(ids[selectedRow]) < group.maxLevel()) {
            int upgradeCost = group.upgradeCost(ids[selectedRow]);
            if (!game.canAfford(upgradeCost)) {
              return showAlert("金钱不足");
            }
            else {
              game.spend(upgradeCost, 1);
              animFrame2 = 0;
              kind = 1;
              // Slots 42 to 45 are cleared both on purchase and on leaving.
              for (int i = 0; i < 4; i++) {
                game.current.values[i + 42] = 0;
              }
              if (game.flags[171] == 0) {
                game.flags[171] = 1;
              }
            }
          }
        }
        else if (Game.pressed(2)) {
          for (int i = 0; i < 4; i++) {
            game.current.values[i + 42] = 0;
          }
          return back();
        }
        else if (Game.pressed(15)) {
          game.showTutorial(ids[selectedRow] + 141);
        }
      }
      else if (kind == 1) {
        animFrame2++;
        if (animFrame2 >= 80) {
          kind = 2;
          animFrame2 = 0;
          count2 = 20;
          game.playSound(7);
        }
      }
      else if (kind == 2) {
        int id = ids[selectedRow];
        animFrame2++;
        // After 30 frames, adds one point per frame until 20 have been added.
        if (animFrame2 >= 30) {
          if (count2 > 0) {
            count2--;
            group.points[id]++;
          }
        }
        // Confirm is accepted only after all 20 points are counted. It then raises the count for
        // that id.
        if (count2 <= 0 && input.isTriggered(1048576)) {
          kind = 0;
          animFrame2 = 0;
          group.counts[id]++;
          // A waiting scenario is resumed once the upgrade is acknowledged.
          if (game.scenario.isWaiting()) {
            game.scenario.resume();
            refresh();
          }
        }
      }
    }
    else if (mode == 34) {
      if (kind != 0) {
        if (kind == 1) {
          animFrame2++;
          if (animFrame2 >= 80) {
            kind = 2;
            animFrame2 = 0;
            game.playSound(7);
          }
        }
        else if (kind == 2) {
          animFrame2++;

          if (count2 == 0 && animFrame2 >= 30) {
            boolean finished = true;
            for (int i = 0; i < columnIds.length; i++) {
              if (columnIds[i][1] > 0) {
                // Moves a fifth of what remains in slot 1 into slot 0 each tick, but at least 1.
                // For example, 23 moves 4 and leaves 19, and the last few ticks move 1 each. The
                // pass ends only when no column had anything left to move.
                int v = columnIds[i][1] / 5;
                v = Math.max(v, 1);
                columnIds[i][1] -= v;
                columnIds[i][0] += v;
                finished = false;
              }
            }

            // Level rises once, when every column is empty. count2 then moves to a 12-frame pause,
            // then the sound, then waiting for confirm.
            if (finished) {
              count2 = 1;
              animFrame2 = 0;
              ownerUnit.level++;
            }
          }

          if (count2 == 1) {
            animFrame2++;
            if (animFrame2 >= 12) {
              count2 = 2;
              animFrame2 = 0;
              game.audio.effects[48].play();
            }
          }

          if (count2 == 2 && input.isTriggered(1048576)) {
            // Adds each column's slot 3 to the stat that TRAINED_STATS names for that column index.
            for (int i = 0; i < columnIds.length; i++) {
              ownerUnit.stats[Building.TRAINED_STATS[i]] += columnIds[i][3];
            }
            if (learnedSkill != null) {
              ownerUnit.skillId = learnedSkill.id;
            }
            return back();
          }
        }
      }
    }
    else if (mode == 35) {
      if (dialog != null) {
        if (dialog.result != -1) {
          // count2 holds the index in ids of the chosen building.
          Building building = game.characters[ids[count2]];
          count2 = Game.indexOf(ids, dialog.ids[dialog.result]);
          Building other = game.characters[ids[count2]];
          if (building != other) {
            // Replaces the villager name only if it still equals the old building's name, so a
            // custom name is kept.
            if (entries2[2].equals(building.name)) {
              entries2[2] = other.name;
            }
          }
          dialog = null;
        }
        dialog = null;
      }

      // Without ids the rows are name, surname and back (3 rows). With ids they are name, surname,
      // villager name, change and back (5 rows). A value of -1 never matches a row.
      int split = -1, modify = -1, total = 3;
      int back = 2;
      if (ids.length > 0) {
        modify = 3;
        split = 2;
        back = 4;
        total = 5;
      }

      if (input.isRepeated(131072)) {
        selectedRow = (selectedRow - 1 + total) % total;
      }
      else if (input.isRepeated(524288)) {
        selectedRow = (selectedRow + 1 + total) % total;
      }

      if (input.isTriggered(1048576)) {
        if (selectedRow == 0 || selectedRow == 1 || selectedRow == split) {
          setHelp("", "");
          input.cancel();

          int textType = 14;
          String title = "村落名称";
          int index = 0;
          if (selectedRow == 1) {
            index = 1;
            title = "家族姓氏";
          }
          if (selectedRow == split) {
            index = 2;
            title = "村民名称";
            textType = 12;
          }

          // The cursor icon is restored even if the text dialog throws.
          try {
            TextField textInput = new TextField(localize(title), entries2[index], textType);

            String newValue = textInput.edit(input);
            // A null result leaves the old value in place.
            if (newValue != null) {
              entries2[index] = newValue;
            }
          }
          finally {
            updateHelp();
          }
          refresh();
        }
        else if (selectedRow == modify) {
          dialog = new VillagePanel(43);
          dialog.ids = ids.clone();
          dialog.selectedRow = count2;
          return openPanel(dialog);
        }
        else if (selectedRow == back) {
          return choose(1);
        }
      }
      if (Game.pressed(2)) {
        return back();
      }
    }
    else if (mode == 36) {
      if (input.isRepeated(131072)) {
        selectedRow = (selectedRow - 1 + ids.length) % ids.length;
      }
      else if (input.isRepeated(524288)) {
        selectedRow = (selectedRow + 1 + ids.length) % ids.length;
      }

      int type = ids[selectedRow];
      if (input.isRepeated(65536) || input.isRepeated(262144) || input.isTriggered(1048576)) {
        // Toggles the setting between 0 and 1.
        game.current.values[type + 35] = (game.current.values[type + 35] + 1) % 2;
      }

      if (Game.pressed(2)) {
        return back();
      }
    }

    else if (mode == 37) {
      int shift = 0;
      if (input.isRepeated(131072)) {
        shift = -1;
      }
      else if (input.isRepeated(524288)) {
        shift = 1;
      }

      if (shift != 0) {

        // Skips entries whose id is 0x3E8 or more. At least one id below that must exist, or this
        // loop never ends.
        do {
          selectedRow = (selectedRow + shift + ids.length) % ids.length;
        } while (ids[selectedRow] >= 0x3E8);

        advance(ids.length, 7);
        if (shift == 1 && selectedRow == 1) {
          scrollOffset = 0;
        }
      }

      if (selectedRow < ids.length) {
        if (ids[selectedRow] < 0x3E8) {
          Building building = game.characters[ids[selectedRow]];
          if (input.isRepeated(65536)) {
            // The position (front, middle, back) cycles through 0, 1 and 2 in either direction.
            building.position = (building.position - 1 + 3) % 3;
          }
          else if (input.isRepeated(262144)) {
            building.position = (building.position + 1 + 3) % 3;
          }
        }
      }
      else if (input.isTriggered(1048576)) {
        return back();
      }
      if (Game.pressed(2)) {
        return back();
      }
    }

    else if (mode == 38) {
      if (dialog != null) {
        if (dialog.mode == 47) {
          // Back from the item viewer, selects the row whose item has kind 4, params[0] of 1 and
          // params[1] equal to the picked id.
          int target = dialog.ids[dialog.page];
          for (int i = 0; i < columnIds[page].length; i++) {
            Entry equip = game.entries[columnIds[page][i]];
            if (equip.kind == 4 && equip.params[0] == 1 && equip.params[1] == target) {
              selectedRow = i;
              advance(columnIds[page].length, 6);
              break;
            }
          }
        }
        else if (dialog.result == 0) {
          int equip = columnIds[page][selectedRow];

          Entry eq = game.entries[equip];
          eq.bought += 1;
          eq.owned += 1;
          eq.clearNew();

          game.spend(eq.price, 3);
          ownerUnit.equip(page, eq.id);
          return back();
        }
        dialog = null;
      }
      int oldRow = selectedRow;
      moveSelection(columnIds[page].length, 6);
      // Any move of the selection drops the warning (title). Otherwise the warning stays for 20 ticks
      // after being set.
      if (oldRow != selectedRow) {
        title = null;
      }
      if (title != null) {
        count2++;
        if (count2 >= 20) {
          title = null;
        }
      }

      int oldPage = page;
      if (input.isRepeated(65536)) {
        page = (page - 1 + columnIds.length) % columnIds.length;
      }
      else if (input.isRepeated(262144)) {
        page = (page + 1 + columnIds.length) % columnIds.length;
      }
      // Switching column resets the scroll and selects the item already equipped there, or row 0
      // if none is.
      if (oldPage != page) {
        scrollOffset = 0;
        selectedRow = 0;
        for (int i = 0; i < columnIds[page].length; i++) {
          if (ownerUnit.equipment[page] == columnIds[page][i]) {
            selectedRow = i;
            advance(columnIds[page].length, 6);
            break;
          }
        }
        title = null;
      }

      if (input.isTriggered(1048576)) {
        title = null;
        count2 = 0;
        // A column with no items closes the panel.
        if (columnIds[page].length == 0) {
          return back();
        }
        if (columnIds[page].length > 0) {
          int select = columnIds[page][selectedRow];
          if (select != -1) {
            Entry ins = game.entries[select];
            if (ownerUnit.kind == 0 && !ins.canEquip(0x04)) {
              title = "该装备是女性专用";
            }
            if (ownerUnit.kind == 1 && !ins.canEquip(0x08)) {
              title = "该装备是男性专用";
            }
            // Returns while the warning (title) is set, so nothing is equipped.
            if (title != null) {
              return true;
            }
          }

          // Pressing on the equipped item unequips it.
          if (ownerUnit.equipment[page] == select) {
            ownerUnit.equip(page, -1);
          }
          else {
            if (game.entries[select].owned > 0) {
              ownerUnit.equip(page, select);
              return back();
            }
            else if (select != -1 && game.entries[select].owned == 0) {
              Entry real = game.entries[select];

              // Only category 3 items with flag 8 that are in stock or unlimited can be bought
              // here.
              if (real.state == 3 && real.hasFlag(8) && (real.stock > 0 || real.unlimited)) {
                if (!game.canAfford(real.price)) {
                  return showAlert("金钱不足");
                }
                else {
                  // The answer is handled on a later tick, in the branch checking dialog.result.
                  return showConfirm(format("将<0>购入<br>并进行装备", real.name), "好的\t不要");
                }
              }
            }
          }
        }
      }
      else if (Game.pressed(2)) {
        return back();
      }
      else if (Game.pressed(7)) {
        int select = columnIds[page][selectedRow];
        if (select != -1) {
          Entry equip = game.entries[select];
          if (equip.kind == 4 && equip.params[0] == 1) {
            // Opens the viewer in mode 47 with params[1] passed in as preselectId.
            dialog = new VillagePanel(47);
            dialog.subMode = 1;
            dialog.preselectId = equip.params[1];
            return openPanel(dialog);
          }
        }
      }
    }

    else if (mode == 39) {
      if (input.isRepeated(65536)) {
        page = (page - 1 + 1) % 1;
      }
      else if (input.isRepeated(262144)) {
        page = (page + 1 + 1) % 1;
      }

      if (input.isTriggered(1048576)) {
        return openPanel(new VillagePanel(40));
      }
      else if (Game.pressed(2)) {
        return back();
      }
    }

    else if (mode == 45) {

      // Keeps the frame counter in the range 0 to 19.
      animFrame2 = (animFrame2 + 1) % 20;
      if (input.isRepeated(65536)) {
        page = (page - 1 + 2) % 2;
      }
      if (input.isRepeated(262144)) {
        page = (page + 1) % 2;
      }

      if (Game.pressed(2)) {
        return back();
      }
    }

    else if (mode == 41) {
      if (dialog != null) {
        // Result 1 from the mode 42 panel means a scenario was started, so this panel closes too.
        if (dialog.result == 1) {
          return back();
        }
        dialog = null;
      }
      animFrame2 = (animFrame2 + 1) % 20;

      moveSelection(ids.length, 7);

      if (input.isTriggered(1048576)) {
        if (ids.length > 0) {
          dialog = new VillagePanel(42);
          dialog.shownCard = null;
          // An id of -1 leaves the card null.
          if (ids[selectedRow] != -1) {
            dialog.shownCard = game.cards[ids[selectedRow]];
          }
          return openPanel(dialog);
        }
      }
      else if (Game.pressed(2)) {
        return back();
      }

    }

    else if (mode == 42) {
      animFrame2 = (animFrame2 + 1) % 20;

      moveSelection(entries.size(), 7);

      if (input.isRepeated(65536)) {
        page = (page - 1 + 2) % 2;
      }
      if (input.isRepeated(262144)) {
        page = (page + 1 + 2) % 2;
      }

      if (input.isTriggered(1048576)) {
        // Entries must hold Rules. Setting result to 1 makes the parent panel close as well.
        Rules rules = (Rules) entries.elementAt(selectedRow);
        game.scenario.start(game.map.cells[rules.position.y][rules.position.x]);
        result = 1;
        return back();
      }
      else if (Game.pressed(2)) {
        return back();
      }
    }

    else if (mode == 40) {
      animFrame2 = (animFrame2 + 1) % 20;
      if (input.isRepeated(131072)) {
        // Keeps the first shown row between 0 and size - 7, so the last page shows 7 entries.
        scrollOffset = Game.clamp(scrollOffset - 1, 0, entries.size() - 7);
      }
      else if (input.isRepeated(524288)) {
        scrollOffset = Game.clamp(scrollOffset + 1, 0, entries.size() - 7);
      }
      else if (Game.pressed(2)) {
        return back();
      }
    }

    else if (mode == 46) {
      int[] action = pollInput();
      if (action != null) {
        int group;
        int id = action[0];
        // Action ids 26 to 34 pick sort keys 0 to 8. Any other id falls back to key 0, which is
        // level.
        if (id == 26)
          group = 0;
        else if (id == 27)
          group = 1;
        else if (id == 28)
          group = 2;
        else if (id == 29)
          group = 3;
        else if (id == 30)
          group = 4;
        else if (id == 31)
          group = 5;
        else if (id == 32)
          group = 6;
        else if (id == 33)
          group = 7;
        else if (id == 34)
          group = 8;
        else
          group = 0;

        for (int i = 0; i < ids.length - 1; i++) {
          for (int j = ids.length - 1; j > i; j--) {
            Building u1 = game.characters[ids[j - 1]];
            Building u2 = game.characters[ids[j]];

            int s1 = 0, s2 = 0;
            if (group == 0) {
              s1 = u1.level;
              s2 = u2.level;
            }
            else if (group == 1) {
              s1 = u1.getStat(4);
              s2 = u2.getStat(4);
            }
            else if (group == 2) {
              s1 = u1.getStat(5);
              s2 = u2.getStat(5);
            }
            else if (group == 3) {
              s1 = u1.getStat(0);
              s2 = u2.getStat(0);
            }
            else if (group == 4) {
              s1 = u1.getStat(1);
              s2 = u2.getStat(1);
            }
            else if (group == 5) {
              s1 = u1.getStat(2);
              s2 = u2.getStat(2);
            }
            else if (group == 6) {
              s1 = u1.getStat(3);
              s2 = u2.getStat(3);
            }
            else if (group == 7) {
              s1 = u1.troopType();
              s2 = u2.troopType();
            }
            else if (group == 8) {
              Icon skill1 = u1.getSkill();
              Icon skill2 = u2.getSkill();
              // A building with no icon sorts with key 1000.
              s1 = skill1 == null ? 1000 : skill1.id;
              s2 = skill2 == null ? 1000 : skill2.id;
            }

            // Bubble sort over ids. Sort flag 0 for the key orders it descending, and 1 orders it
            // ascending.
            if ((counts[group] == 0 && s1 < s2) || (counts[group] == 1 && s1 > s2)) {
              Game.swap(ids, j - 1, j);
              if (markers != null) {
                // Swaps markers in the same step so each flag stays with its id.
                Game.swap(markers, j - 1, j);
              }
            }
          }
        }

        // Each press flips the direction for the pressed key and resets every other key to 0. So
        // the first press on a new key sorts descending, and the next press on it sorts ascending.
        for (int i = 0; i < counts.length; i++) {
          if (i == group) {
            counts[i] = (counts[group] + 1) % 2;
          }
          else {
            counts[i] = 0;
          }
        }

      }
      else {
        // With no action pending, either horizontal key closes the panel.
        if (input.isTriggered(65536) || input.isTriggered(262144)) {
          return back();
        }
      }
    }

    else if (mode == 47) {
      if (input.isRepeated(65536)) {
        page = (page - 1 + ids.length) % ids.length;
      }
      else if (input.isRepeated(262144)) {
        page = (page + 1 + ids.length) % ids.length;
      }

      if (input.isTriggered(1048576)) {
        return back();
      }
      if (Game.pressed(2)) {
        return back();
      }
    }

    else if (mode == 48) {
      if (input.isTriggered(1048576)) {
        return back();
      }
      if (Game.pressed(2)) {
        return back();
      }
    }

    // Every path that does not return early refreshes the cursor icon.
    updateHelp();
    return true;
  }

   public static VillagePanel fromScript(String text, String args) {
      Game game = Game.getInstance();
      // The text's <n> are filled only when args are given.
      if (args != null) {
         text = game.format(text, args);
      }

      VillagePanel panel = new VillagePanel();
      panel.formatArgs = args;
      panel.mode = 0;
      panel.offsetX = 0;
      panel.offsetY = 0;
      panel.selectedRow = 0;
      panel.speaker = 0;
      // -1: no script follows.
      panel.nextScript = -1;
      panel.entries2 = StringUtil.split(text, "\t", true, false);
      panel.lineIndex = 0;
      panel.textBox = createTalkBox(Graphics.rgb(7, 7, 7), text);
      return panel;
   }

   private void advance(int total, int visible) {
      this.adjustScroll(total, visible, this.selectedRow);
   }

   private int[] pollInput() {
      // Accumulates 20 steps per second whatever the frame rate. Only the whole part is passed on
      // and the fraction is kept. At 30 fps each call adds 0.667, so the second call passes 1 and
      // keeps 0.333.
      this.ratio += 20.0F / this.stack.getFps();
      this.animFrame2 += (int) this.ratio;
      this.ratio -= (int) this.ratio;
      // Capped so the counter never exceeds 3.
      if (this.animFrame2 > 3) {
         this.animFrame2 = 3;
      }

      this.stack.sync();
      // Adding length before subtracting keeps the modulo non-negative, so moving up from row 0
      // wraps to the last row. menuRows must be non-null and non-empty, or these lines fail.
      if (input.isTriggered(131072)) {
         this.selectedRow = (this.selectedRow + this.menuRows.length - 1) % this.menuRows.length;
      }

      if (input.isTriggered(524288)) {
         this.selectedRow = (this.selectedRow + 1) % this.menuRows.length;
      }

      // Hold mode applies to the root menu (mode 2) and to a panel stacked directly on top of it.
      boolean holdMode = false;
      if (this.mode == MODE_MENU) {
         holdMode = true;
      } else {
         int pos = this.stack.indexOf(this);
         if (pos > 0) {
            Screen prev = this.stack.get(pos - 1);
            if (prev.getType() == 5 && ((VillagePanel)prev).mode == MODE_MENU) {
               holdMode = true;
            }
         }
      }

      // Confirming returns the chosen row's {labelId, enabled} row. A null return means nothing was chosen
      // this frame.
      if (input.isDown(1048576) || holdMode && input.isDown(262144)) {
         this.animFrame2 = 3;
         this.stack.sync();
         return this.menuRows[this.selectedRow];
      } else {
         if (Game.pressed(2) || holdMode && input.isDown(65536)) {
            // Cancelling records -1 as the result before closing.
            this.result = -1;
            this.back();
         } else if (Game.pressed(5)) {
            Host.handle(Actions.MENU);
         }

         return null;
      }
   }

   public static VillagePanel fromTable(String text, String args) {
      String[] columns = StringUtil.split(Game.getInstance().format(text, args), "\t", true, false);
      VillagePanel panel = new VillagePanel();
      panel.sceneIds = new int[columns.length];
      panel.names = new String[columns.length];

      for(int i = 0; i < columns.length; ++i) {
         // Each tab-separated column must be "number&label". A non-numeric first part throws
         // NumberFormatException.
         String[] values = StringUtil.split(columns[i], "&", false, false);
         panel.sceneIds[i] = Integer.parseInt(values[0]);
         panel.names[i] = values[1];
      }

      panel.mode = 7;
      panel.offsetX = 0;
      panel.offsetY = 0;
      panel.selectedRow = 0;
      panel.spriteTicks = new int[4];
      return panel;
   }

   private void updateHelp() {
      int specialHelp = 7;
      int fallback = 0;
      // The default help texts (top and bottom line) come from this mode's table row. The
      // branches below override them.
      int topHelp = MODE_TABLE[this.mode][0];
      int bottomHelp = MODE_TABLE[this.mode][1];
      if (this.mode == 17) {
         int[][] lines = this.dataRows[this.groupIndex];
         if (this.selectedRow < lines.length && lines[this.selectedRow][0] >= 0 && this.game.cards[lines[this.selectedRow][1]].hasFlag(64)) {
            topHelp = specialHelp;
         }
      } else if (this.mode == 21) {
         if (this.choices[this.cursor] == 0 && (this.kind == 1 || this.kind == 2) && this.selectedRow < 4 && this.game.groups[this.ids[this.page]].slots[this.selectedRow] != -1) {
            topHelp = 8;
         }
      } else if (this.mode == 33) {
         // When kind is non-zero, fallback stays 0, so the top help text also becomes 0.
         if (this.kind != 0) {
            bottomHelp = 0;
         } else {
            fallback = topHelp;
         }

         if (this.kind == 0 && this.game.current.values[this.ids[this.selectedRow] + 28] == 1) {
            topHelp = 15;
         } else {
            topHelp = fallback;
         }
      } else if (this.mode == 18) {
         if (this.cell != null && this.cell.hasAction(1048576)) {
            topHelp = 9;
         }
      } else if (this.mode == 38 && this.selectedRow < this.columnIds[this.page].length) {
         Entry entry = this.game.entries[this.columnIds[this.page][this.selectedRow]];
         if (entry.kind == 4 && entry.params[0] == 1) {
            topHelp = specialHelp;
         }
      }

      this.setHelp(Game.helpTexts[topHelp], Game.helpTexts[bottomHelp]);
   }

   private void addMenuRow(int labelId, int enabled) {
      // Created lazily. Each call copies the whole array to append one {labelId, enabled} row.
      if (this.menuRows == null) {
         this.menuRows = new int[0][];
      }

      int[][] next = new int[this.menuRows.length + 1][];
      if (this.menuRows.length > 0) {
         System.arraycopy(this.menuRows, 0, next, 0, this.menuRows.length);
      }

      next[next.length - 1] = new int[]{labelId, enabled};
      this.menuRows = next;
   }

   private void setContent(String title, String buttons) {
      this.offsetX = 0;
      this.offsetY = 0;
      this.selectedRow = 0;
      this.title = title;
      // Blank buttons get a fixed default label, so labels always has at least one entry.
      if (buttons.length() == 0) {
         buttons = "了解";
      }

      this.labels = StringUtil.split(buttons, "\t", true, false);
   }

   @Override
   public final int getValue(int key, int dflt) {
      // the high bits of the key select the queried value
      switch (key & ~65535) {
         case 131072:
            return this.selectedRow;
         case 262144:
            return this.scrollOffset;
         case 327680:
            return this.groupIndex;
         case 851968:
            return this.count2;
         case 1048576:
            return this.cursor;
         case 1441792:
            // Both values are cast to byte, so values beyond a byte's range are truncated.
            return Bytes.pack((byte)this.selectedRow, (byte)this.count2);
         case 1507328:
            return this.page;
         default:
            // Only the masked type is passed up, so the low 16 bits are dropped here too.
            return super.getValue(key & ~65535, dflt);
      }
   }

   @Override
   public final void paint(Graphics graphics) {
      super.paint(graphics);
      if (this.mode == MODE_MENU || this.parent != null) {
         int height = display.getHeight();
         if (device.getPlatformId() == 2) {
            height -= device.getScale() * 44 / display.getScale() + 10;
         }

         int totalLines = this.offsetY + this.menuRows.length * 26;
         int screenLines = this.parent != null ? this.parent.offsetY + this.parent.menuRows.length * 25 : totalLines;
         // Rows shrink from 26 to 24 when the stack would not fit the screen height.
         this.lineHeight = screenLines > height ? 24 : 26;
         if (this.parent != null) {
            // A child panel lines up with its parent's row. For a parent at y 10, row 3 and height
            // 26, this gives 10 + 3 * 25 = 85.
            this.offsetY = this.parent.offsetY + this.parentRow * (this.lineHeight - 1);
         }
      }

      int offsetX = this.offsetX;
      int offsetY = this.offsetY;
      if (this.stack.get(0) == this.game.map) {
         offsetY += MODE_TABLE[this.mode][2];
      }

      int extra = 0;
      if (this.mode == 22 || this.mode == 43 || this.mode == 31) {
         Screen top = this.stack.top();
         if (top.getType() == 5) {
            VillagePanel panel = (VillagePanel)top;
            if (panel.mode == 46) {
               extra = 20;
            }
         }
      }

      // Layouts are built for a 240-pixel area and centred on larger displays. At width 480 this
      // shifts x by 120.
      if (display.getWidth() > 240 || display.getHeight() > 240) {
         int prev = this.stack.get(0).getType();
         if (prev != 2 && prev != 3 || !this.canCancel() || this.mode == 46) {
            if (prev == 1 && this.mode == MODE_SAVE_MENU) {
               offsetX = (display.getWidth() - 240) / 2 + offsetX;
               if (display.getHeight() > 240) {
                  // The top margin shrinks on short screens. At height 290 it is 40 - 20 = 20.
                  offsetY = 40 + offsetY - Game.clamp(310 - display.getHeight(), 0, 40);
               }
            } else if (this.mode == 8) {
               offsetX += (display.getWidth() - 240) / 2;
               offsetY += (display.getHeight() - 240) / 2;
               // If the centred panel would reach the bottom edge, its own y offset is dropped and
               // only centring is kept.
               if (offsetY + 237 >= display.getHeight()) {
                  offsetY = (display.getHeight() - 240) / 2;
               }
            } else {
               offsetX = (display.getWidth() - 240) / 2 + offsetX;
               offsetY += (display.getHeight() - 240) / 2;
            }
         }
      }

      Screen top = this.stack.top();
      if (this.mode == 42 && top.getType() == 5 && ((VillagePanel)top).mode == 46) {
         offsetX += 25;
      }

      graphics.translate(offsetX + extra, offsetY);

      try {
         this.drawContent(graphics);
      } finally {
         graphics.translate(0, 0);
         // A timestamp of 0 disables the flush. Otherwise the bar is flushed only within 500 ms of
         // it.
         if (this.timestamp != 0L && System.currentTimeMillis() - this.timestamp < 500L) {
            Bar.clear();
         }
      }
   }


    // ====================================================================
    // refresh() — rebuilds the panel contents for the current mode
    // ====================================================================
    @Override
    public final boolean refresh() throws IOException {
        super.refresh();

        pendingCue = -1;
        animFrame2    = 0;
        ratio       = 0f;

        if (cell != null && placedBuilding == null) {
            placedBuilding = cell.rules;
        }
        if (cell != null && shownCard == null) {
            shownCard = cell.getCard();
        }

        if (mode == MODE_MENU) {
            menuRows = null;
            addMenuRow(11, 1);
            addMenuRow(12, 1);
            if (game.isUnlocked(64) && game.isUnlocked(1)) {
                addMenuRow(19, 1);
            }
            if (game.isUnlocked(1)) {
                addMenuRow(18, 1);
            }
            if (game.isUnlocked(16)) {
                addMenuRow(25, 1);
            }
            addMenuRow(10, 1);
            addMenuRow(0, 1);

        } else if (mode == 3) {
            addMenuRow(20, 1);
            addMenuRow(23, 1);
            addMenuRow(21, 1);
            addMenuRow(24, 1);
            addMenuRow(35, (game.animalIds().length > 0) ? 1 : 0);

        } else if (mode == 5) {
            addMenuRow(15, 1);
            addMenuRow(14, 1);
            addMenuRow(13, 1);
            // counts idle characters of category 1 that have no animator yet
            int idle = 0;
            for (int i = 0; i < game.characters.length; i++) {
                Building bld = game.characters[i];
                if (bld.category == 1 && bld.state == 0 &&
                        game.findAnimator(bld.id) == null) {
                    idle++;
                }
            }
            addMenuRow(17, (idle > 0) ? 1 : 0);

        } else if (mode == 4) {
            addMenuRow(1, 1);
            addMenuRow(2, 1);
            addMenuRow(3, 1);
            addMenuRow(4, 1);
            addMenuRow(9, 1);

        } else if (mode == 6) {
            addMenuRow(2, 1);
            addMenuRow(3, 1);
            addMenuRow(22, (game.battle.type != 3) ? 1 : 0);

        } else if (mode == 9) {
            textBox = new TextBox();
            if (isCompact()) {
                textBox.setSize(146f, 124f);
                textBox.setLines(6);
            } else {
                textBox.setSize(186f, 124f);
                textBox.setLines(8);
                textBox.setPadding(10);
            }
            TextBox.prepare();
            textBox.setColor(Game.COLOR_TEXT);
            textBox.setText(game.helpPages[page]);
            textBox.layout();

        } else if (mode == 10) {
            setContent("", "");

        } else if (mode == 13) {
            long[] array = new long[11];
            texts     = new String[11];
            maxValues = new long[11];
            amounts   = new long[11];
            array[0] = game.record.totals[0];
            for (int i = 0; i < game.characters.length; i++) {
                Building bld = game.characters[i];
                if (bld != null && bld.state == 0 && bld.isMember()) {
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
                if (g != game.playerGroup && g.status == 2) {
                    array[2]++;
                }
            }
            for (int i = 0; i < 4; i++) {
                array[1] += game.playerGroup.power(i);
            }
            array[8] = game.current.values[55];
            array[4] = game.current.values[40];
            int avgScore = game.current.values[56];
            if (avgScore != 0) {
                array[9] = Math.max((728 - avgScore) * 100000 / 728 + 20000, 20000);
            }

            for (int i = 0; i < array.length; i++) {
                maxValues[i] = array[i] * POINT_RATES[i] / 100L;
            }

            // Total 1 = sum of [0..PAGE_ENDS[0]-2] except 5 and 10
            for (int j = 0; j < PAGE_ENDS[0] - 1; j++) {
                if (j != 5 && j != 10) {
                    array[5] += maxValues[j];
                }
            }
            maxValues[5] = array[5];

            // Total 2 = sum of [0..PAGE_ENDS[1]-2] except 5 and 10
            for (int j = 0; j < PAGE_ENDS[1] - 1; j++) {
                if (j != 5 && j != 10) {
                    array[10] += maxValues[j];
                }
            }
            maxValues[10] = array[10];
            // format text with <0> placeholder for each stat row
            for (int i = 0; i < maxValues.length; i++) {
                if (i == 9) {
                    if (game.current.values[56] == 0) {
                        texts[i] = StringUtil.replace(SUMMARY_TEXTS[i], "<0>",
                                localize(""));
                    } else {
                        texts[i] = StringUtil.replace(SUMMARY_TEXTS[i], "<0>",
                                localize(""));
                    }
                } else if (i == 0) {
                    texts[i] = StringUtil.replace(
                            localize(SUMMARY_TEXTS[i]),
                            "<0>", formatMoney(array[i]));
                } else {
                    texts[i] = StringUtil.replace(SUMMARY_TEXTS[i],
                            "<0>", Game.formatNumber(array[i]));
                }
            }

        } else if (mode == 7) {
            sceneSheets = new SpriteSheet[5];
            loadImageSet(0);

        } else if (mode == MODE_SAVE_MENU) {
            addMenuRow(6, 1);
            addMenuRow(7, 1);
            addMenuRow(8, 1);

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
                        int n = Math.max(card.category, 0);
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
            dataRows = new int[3][][];
            for (int i = 0; i < tiers.length; i++) {
                int offset = (i == 0) ? (addBlank ? 2 : 1) : 0;
                dataRows[i] = new int[tiers[i].size() + offset][];
                for (int j = 0; j < tiers[i].size(); j++) {
                    int cardIndex = ((Integer) tiers[i].elementAt(j)).intValue();
                    dataRows[i][j + offset] = new int[]{ game.cards[cardIndex].stock, cardIndex };
                }
            }
            if (addBlank) {
                dataRows[0][0] = dataRows[0][2];
                dataRows[0][1] = new int[]{-1};
                dataRows[0][2] = dataRows[0][3];
                dataRows[0][3] = new int[]{-2};
            } else {
                dataRows[0][0] = dataRows[0][1];
                dataRows[0][1] = new int[]{-1};
            }
            groupIndex = 0;
            if (!game.isTutorialDone(109)) game.showTutorial(109);

        } else if (mode == 18) {
            lastPage    = shownCard.baseCost * 100;
            discount = 0;
            choices  = new int[]{0};
            if (cell != null) {
                shownCard = cell.getCard();
                lastPage = cell.getValue();
            } else {
                lastPage = Math.max(shownCard.baseCost, 0);
            }
            if (shownCard.id == 108 && !game.isTutorialDone(136)) game.showTutorial(136);
            if (shownCard.id == 110 && !game.isTutorialDone(137)) game.showTutorial(137);

            boolean isShop = false;
            if (cell != null) {
                int cardType = shownCard.type;
                isShop = (cardType == 5 || cardType == 3 || cardType == 6 || cardType == 1);
            }
            if (isShop) {
                entries = cell.rules.getNeighbours();
            }

            if (entries != null) {
                choices = new int[]{0, 1};
            }

            canSelect = true;
            if (cell != null) {
                Card card = cell.getCard();
                if (card.type == 3) {
                    canSelect = false;
                    Slot[][] slots = game.map.getArea(cell.x, cell.y, VillageMap.WORKSHOP_RANGE);
                    for (int i = 0; i < game.map.byCard[VillageMap.WORKSHOP].size(); i++) {
                        Rules rules = (Rules) game.map.byCard[VillageMap.WORKSHOP].elementAt(i);
                        if (game.findIn(slots, rules.position.x, rules.position.y, 0) != null) {
                            canSelect = true;
                            break;
                        }
                    }
                } else if (card.hasFlag(32768)) {
                    canSelect = false;
                    Slot[][] slots = game.map.getArea(cell.x, cell.y, VillageMap.WORKER_RANGE);
                    for (int i = 0; i < game.map.byType[1].size(); i++) {
                        Rules rules = (Rules) game.map.byType[1].elementAt(i);
                        if (rules.resident != null &&
                                game.findIn(slots, rules.position.x, rules.position.y, 0) != null) {
                            canSelect = true;
                            break;
                        }
                    }
                }
            }

        } else if (mode == 19) {
            Vector list = new Vector();
            for (int i = 0; i < shownCard.entryIds.length; i++) {
                Entry entry = game.entries[shownCard.entryIds[i]];
                if (entry.state == 3) {
                    list.addElement(new Integer(entry.id));
                }
            }
            if (placedBuilding.goodsId != -1) {
                list.insertElementAt(new Integer(-1), 0);
            }
            ids = Game.toIntArray(list);
            selectedRow = Math.max(Game.indexOf(ids, placedBuilding.goodsId), 0);
            advance(ids.length, 6);

        } else if (mode == 21) {
            if (ids == null) {
                if (ownerUnit == null) ownerUnit = animator.getResident();
                Vector list = new Vector();
                if (ownerUnit.state == 0) {
                    for (int i = 0; i < game.characters.length; i++) {
                        Building bld = game.characters[i];
                        if (bld.state == 3) continue;
                        if (bld == ownerUnit || bld.isMember()) {
                            list.addElement(new Integer(i));
                        }
                        if (bld == ownerUnit) {
                            page = list.size() - 1;
                        }
                    }
                }
                ids = Game.toIntArray(list);
            }
            if (ids.length > 0) {
                ownerUnit = game.characters[ids[page]];
                animator = game.findAnimator(ownerUnit.id);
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
            if (preselectId != -1) {
                int n = Game.indexOf(choices, preselectId);
                if (n != -1) cursor = n;
            }

        } else if (mode == 22 || mode == 43) {
            if (ids == null) {
                Vector list = new Vector();
                for (int i = 0; i < game.characters.length; i++) {
                    Building bld = game.characters[i];
                    if (bld.isMember() && bld.state != 3) {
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
                    page = 0;
                } else if (subMode == 14) {
                    page = 1;
                }
            }
            if (mode == 43) {
                advance(ids.length, 7);
            }

        } else if (mode == 31) {
            choices = new int[]{1, 2, 3};

        } else if (mode == 23 || mode == 25 || mode == 26 || mode == 24) {
            sceneSheets     = new SpriteSheet[5];
            sceneIds       = new int[]{ 2 };
            loadImageSet(0);
            pendingCue = 3;

        } else if (mode == 27) {
            if (ids == null) {
                Vector list = new Vector();
                for (int i = 0; i < game.groups.length; i++) {
                    Group gr = game.groups[i];
                    if (gr != null && gr.status != 0) {
                        if (gr.size == 0) continue;
                        if (gr.status != 2 || gr == game.playerGroup) {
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
                    int prevRank = (k-1) + (prev.isNew ? 10000 : 0);
                    int curRank  = k + (cur.isNew ? 10000 : 0);
                    if (prevRank > curRank) {
                        Game.swap(ranked, k, k-1);
                    }
                }
            }
            int[] sorted = Game.toIntArray(ranked);
            int[][] catTable = {{-1, 31}, {0, 1}, {1, 2}, {2, 4}, {3, 8}, {4, 16}};
            Vector categoryIds = new Vector();
            Vector categoryLists = new Vector();
            for (int i = 0; i < catTable.length; i++) {
                int filterBits = catTable[i][1];
                Vector members = new Vector();
                for (int k = 0; k < sorted.length; k++) {
                    Entry e = game.entries[sorted[k]];
                    if (Bits.has(filterBits, 1 << e.kind)) {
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
            if (!game.isTutorialDone(114)) game.showTutorial(114);

        } else if (mode == 28) {
            Vector ranked = new Vector();
            for (int i = 0; i < game.characters.length; i++) {
                Building bld = game.characters[i];
                if (bld.category == 1 && bld.state == 0 &&
                        game.findAnimator(bld.id) == null) {
                    ranked.addElement(new Integer(i));
                }
            }
            ids = Game.toIntArray(ranked);
            if (ids.length > 0) {
                ownerUnit = game.characters[ids[page]];
            }
            Vector list = new Vector();
            list.addElement(new Integer(1));
            choices = Game.toIntArray(list);
            counts  = new int[game.characters.length];
            if (ids.length > 0) game.flags[145] = 1;

        } else if (mode == 30) {
            game.pendingTarget = null;
            // The forces page's preview (with empty slots) is not this page's: update() builds its own.
            game.previewList = null;
            entries = new Vector();
            for (int i = 0; i < game.characters.length; i++) {
                if (game.characters[i].category == 2 && game.characters[i].state == 0) {
                    entries.addElement(new Integer(i));
                }
            }
            ids = Game.toIntArray(entries);
            int[] ranks = new int[ids.length];
            for (int i = 0; i < ids.length; i++) {
                Building bld = game.characters[ids[i]];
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
            int capacity = game.availableSlots(targetGroup);
            int[] padded = new int[Math.min(capacity, ids.length)];
            System.arraycopy(ids, 0, padded, 0, padded.length);
            ids = padded;
            columnIds = new int[capacity][2];
            // lay out slots in rows of six
            for (int i = 0; i < columnIds.length; i++) {
                int perRow = Math.min(capacity, 6);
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
            int[] dims = {Building.TRAINED_STATS.length, 4};
            columnIds = (int[][]) Array.newInstance(int.class, dims);
            for (int i = 0; i < columnIds.length; i++) {
                int n = Building.TRAINED_STATS[i];
                columnIds[i][0] = ownerUnit.getStat(n);
                int cap = 4;
                int floor;
                if (n == 0) {
                    cap = 20;
                    floor = 5;
                } else {
                    floor = 0;
                }
                int steps = Math.min((ownerUnit.getTrainedStat(n) - ownerUnit.baseStats[n]) / 5, cap);
                int half = Math.max((steps+1)/2, 1);
                if (steps > 0) { steps--; half++; }
                columnIds[i][1] = columnIds[i][3] =
                        Math.max(Game.growth(half) + steps, floor);
                columnIds[i][2] = columnIds[i][0] + columnIds[i][1];
            }
            int next = ownerUnit.skillForLevel(ownerUnit.level + 1);
            if (next != -1) learnedSkill = game.icons[next];
            kind = 1;

        } else if (mode == 36) {
            Vector list = new Vector();
            for (int i = 0; i < Rules.MATERIALS; i++) {
                if (game.entries[i].state == 3) list.addElement(new Integer(i));
            }
            ids = Game.toIntArray(list);
            counts = new int[Rules.MATERIALS];
            for (int i = 0; i < game.map.all.size(); i++) {
                Rules rules = (Rules) game.map.all.elementAt(i);
                if (rules.getSpec().mode == Rules.WORKING && rules.card.type != 1 &&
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
                    if (e.equipType() != cat) continue;
                    boolean shown = false;
                    if ((e.state == 3 && game.isUnlocked(1)) || e.owned > 0) {
                        shown = true;
                    }
                    if (!shown) {
                        // also list items equipped by an active building
                        for (int k = 0; k < game.characters.length; k++) {
                            Building bld = game.characters[k];
                            if (bld.isMember() && bld.equipment[cat] == e.id) {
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
            int equipped = ownerUnit.equipment[page];
            for (int i = 0; i < columnIds[page].length; i++) {
                if (equipped == columnIds[page][i]) {
                    selectedRow = i;
                    advance(columnIds[page].length, 6);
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
            if (shownCard == null) {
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
                for (int i = 0; i < game.map.byCard[shownCard.id].size(); i++) {
                    entries.addElement(game.map.byCard[shownCard.id].elementAt(i));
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
                upkeepTotal += game.cards[j].upkeep * cnt[j];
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
            addMenuRow(26, 1);
            addMenuRow(27, 1);
            addMenuRow(28, 1);
            if (subMode == 1) {
                addMenuRow(33, 1);
            }
            addMenuRow(29, 1);
            addMenuRow(30, 1);
            addMenuRow(31, 1);
            addMenuRow(32, 1);
            addMenuRow(34, 1);
            offsetX = 0;
            offsetY = display.getScroll();
            counts  = new int[20];

        } else if (mode == 37) {
            ids = ids.clone();
            for (int i = 0; i < ids.length - 1; i++) {
                for (int k = ids.length-1; k > i; k--) {
                    Building prev = game.characters[ids[k-1]];
                    Building cur  = game.characters[ids[k]];
                    if (prev.troopType() > cur.troopType()) {
                        Game.swap(ids, k-1, k);
                    }
                }
            }
            // section headers are stored as section + 1000 before their members
            Vector rows = new Vector();
            int lastSection = -1;
            for (int i = 0; i < ids.length; i++) {
                Building bld = game.characters[ids[i]];
                int section = bld.troopType();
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
                ids = game.animalIds();
            }
            if (subMode == 1) {
                int n = Game.indexOf(ids, preselectId);
                if (n != -1) page = n;
            }
        }

        updateHelp();
        return true;
    }


    @Override
    public final boolean handleInput(Event e) {
        int i;
        boolean keep = true;
        // Outside mode 17 every event is left to other handlers untouched.
        if (this.mode != 17) {
            return keep;
        }
        int eid = e.target.type;
        switch (eid) {
            case 3:
                // The high 16 bits 0x50000 mark a group tab, the same key setProperty uses for
                // groupIndex; the low 16 bits carry the tab's group.
                if ((e.target.id & -65536) != 327680) {
                    i = 0;
                    keep = true;
                    break;
                } else {
                    EventTarget t = e.target;
                    if (e.action == 1 || e.action == 2) {
                        // Tapping the current group's tab gives a step of 0, so nothing changes.
                        i = (t.id & 0xffff) - this.groupIndex;
                    } else {
                        i = 0;
                    }
                    keep = false;
                    break;
                }
            case 19:
                if (e.action == 5) {
                    EventTarget t2 = e.target;
                    keep = false;
                    // Target id 16 steps back one group, any other id steps forward.
                    Effect effect = EffectManager.play(0, t2.x, t2.y, t2.id != 16 ? 3 : 2, t2);
                    if (t2.id == 16) {
                        effect.velocity = -10.0f;
                        i = -1;
                        break;
                    } else {
                        effect.velocity = 10.0f;
                        i = 1;
                        break;
                    }
                }
                i = 0;
                keep = true;
                break;
            default:
                i = 0;
                keep = true;
                break;
        }
        if (i != 0) {
            // Adding 3 keeps the sum non-negative before the modulo, e.g. group 0 stepping by -1
            // gives (0+3-1)%3 = 2.
            int oldGroup = this.groupIndex;
            // cycle through the three groups
            this.groupIndex = (this.groupIndex + 3 + i) % 3;
            // Rounds half the row count up, minus one: 5 rows give 2, an empty group gives -1.
            this.lastFrame = ((this.dataRows[this.groupIndex].length + 1) / 2) - 1;
            this.scrollOffset = 0;
            this.selectedRow = 0;
            if (oldGroup != this.groupIndex) {
                // selectedRow was just reset, so this tests the first row of the new group.
                if (this.selectedRow >= this.dataRows[this.groupIndex].length || this.dataRows[this.groupIndex][this.selectedRow][0] == -1 || !game.cards[this.dataRows[this.groupIndex][this.selectedRow][1]].hasFlag(64)) {
                    setHelp(Game.helpTexts[MODE_TABLE[this.mode][0]], Game.helpTexts[MODE_TABLE[this.mode][1]]);
                } else {
                    setHelp(Game.helpTexts[7], Game.helpTexts[MODE_TABLE[this.mode][1]]);
                }
            }
            EventTarget t3 = EffectManager.find(3, 327680 | this.groupIndex);
            if (t3 != null) {
                EffectManager.play(1, t3.x, t3.y, -1, t3);
            }
            return false;
        }
        return keep;
    }

    @Override
    public final void setProperty(int key, int value) {
        // the high 16 bits select the property
        switch (key & -65536) {
            case 131072:
                this.selectedRow = value;
                return;
            case 262144:
                this.scrollOffset = value;
                return;
            case 327680:
                this.groupIndex = value;
                return;
            case 851968:
                this.count2 = value;
                return;
            case 1048576:
                this.cursor = value;
                return;
            case 1441792:
                // Only the low 16 bits of v are used, split into selectedRow and count2.
                this.selectedRow = Bytes.split((short) value)[0];
                this.count2 = Bytes.split((short) value)[1];
                return;
            case 1507328:
                this.page = value;
                return;
            default:
                // The low 16 bits of the key are dropped before passing it on.
                super.setProperty(key & -65536, value);
                return;
        }
    }


    @Override
    public final boolean update() throws IOException, InterruptedException {
        boolean handled = true;
        // the loop index of mode 30 below, where it builds the squad pick (mode 31)
        int pos = 0;
        super.update();
        busy = false;
        if (waitFrames > 0) {
            Bar.clear();
            waitFrames--;
            if (waitFrames > 0) {
                return handled;
            }
        }

        // more than one direction held at once
        if ((input.isDown(131072) ? 1 : 0) + (input.isDown(524288) ? 1 : 0) + (input
            .isDown(65536) ? 1 : 0) + (input.isDown(262144) ? 1 : 0) > 1) {
            input.cancel();
        }
        animFrame = (animFrame + 1) % Integer.MAX_VALUE;
        if (pendingCue != -1) {
            game.playSound(pendingCue);
        }
        pendingCue = -1;
        game.uiSprites.sprites[10].update();
        game.uiSprites.sprites[11].update();
        if ((mode == 1) || (mode == 15) || (mode == 44)) {
            if (input.isRepeated(262144)) {
                selectedRow = (selectedRow + 1) % labels.length;
            } else if (input.isRepeated(65536)) {
                selectedRow = (selectedRow - 1 + labels.length) % labels.length;
            } else if (input.isTriggered(1048576)) {
                result = selectedRow;
                stack.close();
                if ((mode == 15) && (result == 0)) {
                    if (canSave()) {
                        kairo.android.ui.Platform.open("");
                    } else {
                        kairo.android.ui.Platform.open("");
                    }
                }
            } else if (Game.pressed(2)) {
                stack.close();
            }
        } else if (mode == MODE_MENU) {
            final int x = offsetX + 81;
            final int y = offsetY;
            int[] sample = pollInput();
            if (sample != null) {
                final int result = sample[0];
                if (result == 11) {
                    openPanel(new VillagePanel(17));
                } else if (result == 16) {
                    game.map.setMode(VillageMap.OVERVIEW);
                    return back();
                } else if (result == 10) {
                    return openPanel(createChild(3, x, y, selectedRow));
                } else if (result == 18) {
                    openPanel(new VillagePanel(29));
                } else if (result == 19) {
                    if (game.current.values[25] == -1) {
                        openPanel(new VillagePanel(32));
                    } else {
                        final Entry entry = game.entries[game.current.values[25]];
                        game.showMessage(154, entry.name + "\t" + game.current.values[26] * 100 / entry.target);
                    }
                } else if (result == 25) {
                    openPanel(new VillagePanel(33));
                } else if (result == 0) {
                    return openPanel(createChild(4, x, y, selectedRow));
                } else if (result == 12) {
                    return openPanel(createChild(5, x, y, selectedRow));
                }
                return Game.finishFrame();
            }
            if (Game.pressed(3)) {
                openPanel(new VillagePanel(10));
                return Game.finishFrame();
            }
        } else if (mode == 3) {
            final int[] sample = pollInput();
            if (sample != null) {
                final int result = sample[0];
                int num = sample[1];
                if (result == 20) {
                    openPanel(new VillagePanel(36));
                } else if (result == 23) {
                    openPanel(new VillagePanel(41));
                } else if (result == 21) {
                    openPanel(new VillagePanel(39));
                } else if (result == 24) {
                    openPanel(new VillagePanel(45));
                } else if (result == 35 && num == 1) {
                    openPanel(new VillagePanel(47));
                }
                return Game.finishFrame();
            }
        } else if (mode == 5) {
            final int[] sample = pollInput();
            if (sample != null) {
                final int result = sample[0];
                final int num = sample[1];
                if (num == 1) {
                    if (result == 15) {
                        final VillagePanel list = new VillagePanel(22);
                        list.subMode = 15;
                        openPanel(list);
                    } else if (result == 14) {
                        final VillagePanel list = new VillagePanel(22);
                        list.subMode = 14;
                        openPanel(list);
                    } else if (result == 17) {
                        openPanel(new VillagePanel(28));
                    } else if (result == 13) {
                        final VillagePanel list = new VillagePanel(22);
                        list.subMode = 13;
                        openPanel(list);
                    }
                    return Game.finishFrame();
                }
            }
        } else if (mode == 4) {
            if (this.dialog != null) {
                if (this.dialog.result == 0) {
                    if (this.dialog.actionCode == 99) {
                        this.dialog = null;
                        kairo.android.ui.Platform.open(kairo.app.config.AppInfo.LINK);
                    } else if (this.dialog.actionCode == 100) {
                        this.dialog = null;
                        return ScreenRouter.show(game.titleScreen);
                    } else {
                        return ScreenRouter.closeAll();
                    }
                }
                this.dialog = null;
            }
            final int result[] = pollInput();
            if (result != null) {
                final int buttonValue = result[0];
                if (buttonValue == 1) {
                    openPanel(new VillagePanel(10));
                } else if (buttonValue == 2) {
                    openPanel(new VillagePanel(8));
                } else if (buttonValue == 3) {
                    openPanel(new VillagePanel(9));
                } else if (buttonValue == 4) {
                    openPanel(new SidePanel());
                } else if (buttonValue == 5) {
                    this.dialog = createSelectable("", "");
                    return openPanel(this.dialog);
                } else if (buttonValue == 9) {
                    this.dialog = createSelectable(
                        isEnglish() ? "Return to the title screen without saving?"
                            : "\u4e0d\u4fdd\u5b58\u6e38\u620f\n\u76f4\u63a5\u8fd4\u56de\u6807\u9898\u753b\u9762\u5417\uff1f", "");
                    this.dialog.actionCode = 100;
                    return openPanel(this.dialog);
                }
                return Game.finishFrame();
            }
            if (Game.pressed(5)) {
                kairo.android.ui.Platform.open(kairo.app.config.AppInfo.LINK);
                return handled;
            }
        } else if (mode == MODE_SAVE_MENU) {
            if (this.dialog != null) {
                if (this.dialog.result == 0) {
                    return back();
                }
                this.dialog = null;
            }
            final int result[] = pollInput();
            if (result != null) {
                final int sel = result[0];
                if (sel == 8) {
                    this.result = 2;
                    this.dialog = createSelectable("\u5f53\u524d\u6e38\u620f\u5b58\u6863\n\u5c06\u4f1a\u88ab\u6d88\u9664", "");
                    return openPanel(dialog);
                }
                if (sel == 6) {
                    this.result = 0;
                    return back();
                }
                if (sel == 7) {
                    this.result = 1;
                    this.dialog = createSelectable("\u5f53\u524d\u6e38\u620f\u5b58\u6863\n\u5c06\u4f1a\u88ab\u8986\u76d6", "");
                    return openPanel(dialog);
                }
            }
        } else if (mode == 6) {
            if ((dialog != null)) {
                if (dialog.result == 0) {
                    game.battle.retreat();
                    return Game.finishFrame();
                }
            }
            final int[] sample = pollInput();
            if (sample != null) {
                final int result = sample[0];
                final int num = sample[1];
                if (result == 2) {
                    openPanel(new VillagePanel(8));
                } else if (result == 3) {
                    openPanel(new VillagePanel(9));
                } else if (result == 22) {
                    if (num == 1) {
                        return showConfirm("\u4ece\u6218\u573a\u4e0a\u64a4\u9000", "");
                    }
                }
                return Game.finishFrame();
            }
        } else if (mode == 0) {
            animFrame2++;
            if (kind == 1) {
                if (category == 4) {
                    if (animFrame2 == 1) {
                        game.playSound(17);
                    }
                }
                if ((category == 4) && (animFrame2 / 2 >= game.uiSprites.sprites[5].getFrameCount() + 2)) {
                    return back();
                }
                return true;
            }
            boolean b = true;
            if (category == 1) {
                if (animFrame2 == 1) {
                    game.playSound(17);
                }
                if ((category == 1) && (animFrame < 2)) {
                    b = false;
                }
            }
            if (b) {
                textBox.update();
            }
            game.uiSprites.sprites[48].update();
            if (input.isTriggered(1048576)) {
                if (textBox.isFinished()) {
                    lineIndex++;
                    if (lineIndex < entries2.length) {
                        textBox.setText(entries2[lineIndex]);
                    } else {
                        if (nextScript == -1) {
                            if (category == 4) {
                                kind = 1;
                                animFrame2 = 0;
                            } else {
                                return back();
                            }
                        } else {
                            String lineToPush = Game.scripts[nextScript];
                            if (formatArgs != null) {
                                lineToPush = game.format(lineToPush, formatArgs);
                            }
                            String[] lineSplit = StringUtil.split(lineToPush, "\t");
                            speaker = Integer.parseInt(lineSplit[0]);
                            if (speaker == -1) {
                                speaker = game.current.values[13];
                            }
                            speaker = (speaker == -1) ? 0 : speaker;
                            nextScript = Integer.parseInt(lineSplit[1]);

                            entries2 = new String[lineSplit.length - 2];
                            System.arraycopy(lineSplit, 2, entries2, 0, lineSplit.length - 2);
                            lineIndex = 0;
                            textBox.setText(entries2[lineIndex]);
                        }
                    }
                } else {
                    textBox.showAll();
                }
            }
        } else if (mode == 7) {
            if (animFrame2 >= 17) {
                game.uiSprites.sprites[48].update();
                if (input.isTriggered(1048576)) {
                    page++;
                    if (page >= sceneIds.length) {
                        return back();
                    }
                    try {
                        loadImageSet(page);
                    } catch (final Exception e) {
                        return back();
                    }
                }
            }
        } else if (mode == 8) {
            animFrame2 = (animFrame2 + 1) % 20;
            if (input.isRepeated(131072)) {
                selectedRow = (selectedRow - 1 + SETTING_NAMES.length) % SETTING_NAMES.length;
            }
            if (input.isRepeated(524288)) {
                selectedRow = (selectedRow + 1) % SETTING_NAMES.length;
            }
            int index = getOption(OPTION_KEYS[selectedRow], 0);
            if (OPTION_INVERTED[selectedRow]) {
                index++;
                index %= 2;
            }
            if (selectedRow == 5) {
                index = (index == -1) ? 0 : 1;
            }
            int oldIndex = index;
            if (!((selectedRow == 2) && (game.global.values[11] == 0))) {
                if (input.isRepeated(65536)) {
                    index = (index - 1 + OPTION_COUNTS[selectedRow]) % OPTION_COUNTS[selectedRow];
                }
                if (input.isRepeated(262144)) {
                    index++;
                    index %= OPTION_COUNTS[selectedRow];
                }
            }
            if (oldIndex != index) {
                if (OPTION_INVERTED[selectedRow]) {
                    index++;
                    index %= 2;
                }
                if (selectedRow == 5) {
                    index = (index == 0) ? -1 : device.getOrientation();
                }
                setOption(OPTION_KEYS[selectedRow], index);
            }
            if (Game.pressed(2)) {
                try {
                    game.saveRecords();
                } catch (final Exception e) {
                    back();
                    return showAlert("\u4fdd\u5b58\u5931\u8d25\u4e86\u3010" + game.lastError + "" + e);
                }
                return back();
            }
        } else if (mode == 9) {
            animFrame2 = (animFrame2 + 1) % 20;
            animTicks = (animTicks + 1) % Integer.MAX_VALUE;
            int oldCursor = page;
            if (input.isTriggered(1048576) || input.isRepeated(262144)) {
                page = (page + 1) % game.helpPages.length;
            }
            if (input.isRepeated(65536)) {
                page = (page - 1 + game.helpPages.length) % game.helpPages.length;
            }
            if (oldCursor != page) {
                textBox.setText(game.helpPages[page]);
                textBox.showAll();
            }
            if (Game.pressedAny(2, 1048576)) {
                return back();
            }
        } else if (mode == 10) {
            if (saveStep == 0) {
                saveStep = 1;
            } else if (saveStep == 1) {
                try {
                    game.saveGame();
                    title = "";
                } catch (final Exception e) {
                    title = "\u4fdd\u5b58\u5931\u8d25\u4e86\u3010" + game.lastError + "" + e;
                }
                saveStep = 2;
            } else if (saveStep == 2) {
                if (Game.pressedAny(2, 1048576)) {
                    return back();
                }
            }
        } else if (mode == 11) {
            animFrame2 = (animFrame2 + 1) % 20;
            if (input.isRepeated(65536)) {
                page = (page - 1 + pageCount) % pageCount;
            }
            if (input.isRepeated(262144)) {
                page = (page + 1 + pageCount) % pageCount;
            }
            if (input.isTriggered(1048576)) {
                page++;
                if (page >= pageCount) {
                    return back();
                }
            }
            if (Game.pressed(2)) {
                return back();
            }
        } else if (mode == 12) {
            count2--;
            if (count2 <= 0) {
                return back();
            }
        } else if (mode == 13) {
            if (selectedRow < PAGE_ENDS[page]) {
                amounts[selectedRow] = Math.min(amounts[selectedRow] + COUNT_STEPS[selectedRow],
                    maxValues[selectedRow]);
                if ((amounts[selectedRow] >= maxValues[selectedRow]) || input.isTriggered(1048576)) {
                    amounts[selectedRow] = maxValues[selectedRow];
                    selectedRow++;
                }
            } else {
                if (input.isTriggered(1048576)) {
                    page++;
                    if (page >= 2) {
                        int aid = 103;
                        if (game.global.scores[0] < maxValues[10]) {
                            aid = 102;
                            game.global.scores[0] = maxValues[10];
                            game.global.names[0] = game.current.names[0];
                        }
                        game.queueEvent(aid, game.current.names[0] + "\t" + Game.formatNumber(maxValues[10]), null);
                        for (int i = 0; i < game.cards.length; i++) {
                            final Card card = game.cards[i];
                            if ((card == null) || (card.type != 7) || (card.grade != 1)) {
                                continue;
                            }
                            game.cardUnlocked[i] = true;
                        }
                        for (int i = 0; i < game.characters.length; i++) {
                            final Building unit = game.characters[i];
                            if (!unit.isMember()) {
                                continue;
                            }
                            if (unit.category == 3) {
                                continue;
                            }
                            game.unitUnlocked[i] = true;
                        }
                        game.saveRecords();
                        game.queueEvent(104, null, null);
                        return back();
                    }
                }
            }
        } else if (mode == 17) {
            Bar.clear();
            if (animFrame2 >= 3) {
                int maxIndex = 5;
                if (dataRows[groupIndex].length - 1 > maxIndex) {
                    maxIndex = dataRows[groupIndex].length - 1;
                }
                if (maxIndex % 2 == 0) {
                    maxIndex++;
                }
                int oldGroupIndex = groupIndex;
                int oldIndex = selectedRow;
                if (input.isRepeated(131072)) {
                    if (selectedRow - 2 >= 0) {
                        selectedRow -= 2;
                    } else {
                        // wrap to the last row, keeping the column
                        int column = selectedRow % 2;
                        selectedRow = maxIndex;
                        if (selectedRow % 2 != column) {
                            selectedRow = Math.max(selectedRow - 1, 0);
                        }
                    }
                }
                if (input.isRepeated(524288)) {
                    if (selectedRow + 2 <= maxIndex) {
                        selectedRow += 2;
                    } else {
                        // wrap to the first row, keeping the column
                        int column = selectedRow % 2;
                        selectedRow = 0;
                        if (selectedRow % 2 != column) {
                            selectedRow = Math.min(selectedRow + 1, maxIndex);
                        }
                    }
                }
                int dir = 0;
                if (input.isRepeated(65536)) {
                    if (selectedRow % 2 == 1) {
                        selectedRow--;
                        dir = 0;
                    } else {
                        dir = -1;
                    }
                }
                if (input.isRepeated(262144)) {
                    if (selectedRow % 2 == 0) {
                        selectedRow++;
                    } else {
                        dir = 1;
                    }
                }
                // moving past the left or right edge switches the group
                if (dir != 0) {
                    groupIndex = (groupIndex + dir + 3) % 3;
                    scrollOffset = 0;
                    selectedRow = 0;
                    if (dir == -1) {
                        selectedRow++;
                    }
                }
                if ((oldGroupIndex != groupIndex) || (oldIndex != selectedRow)) {
                    if ((selectedRow >= dataRows[groupIndex].length)
                        || (dataRows[groupIndex][selectedRow][0] < 0)
                        || !game.cards[dataRows[groupIndex][selectedRow][1]].hasFlag(0x40)) {
                        setHelp(Game.helpTexts[MODE_TABLE[mode][0]], Game.helpTexts[MODE_TABLE[mode][1]]);
                    } else {
                        setHelp(Game.helpTexts[7], Game.helpTexts[MODE_TABLE[mode][1]]);
                    }
                }
                // keep the selected row inside the visible three rows
                int y = selectedRow / 2;
                if (y >= scrollOffset + 3) {
                    scrollOffset = y - 2;
                }
                if (y < scrollOffset) {
                    scrollOffset = y;
                }
                if (input.isTriggered(1048576)) {
                    if (selectedRow < dataRows[groupIndex].length) {
                        if (dataRows[groupIndex][selectedRow][0] == -1) {
                            game.map.setMode(VillageMap.REMOVE);
                            return ScreenRouter.show(game.map);
                        }
                        if (dataRows[groupIndex][selectedRow][0] == -2) {
                            game.map.selectOverlay(null);
                            return ScreenRouter.show(game.map);
                        }
                        final int id = dataRows[groupIndex][selectedRow][1];
                        final Card card = game.cards[id];
                        int price = card.price;
                        if (card.hasFlag(128) && (card.stock <= 0)) {
                            if (game.inventory.lists[card.id].size() == 0) {
                                return showAlert("\u672a\u6301\u6709\u8be5\u5efa\u7b51");
                            }
                            return showAlert("");
                        }
                        if (!game.canAfford(price)) {
                            return showAlert("");
                        }
                        if (game.map.beginPlacement(dataRows[groupIndex][selectedRow][1])) {
                            game.map.step = 0;
                            ScreenRouter.show(game.map);
                            if ((game.map.placeKind == 1)
                                && !Bits.has(game.current.values[11], 512)) {
                                openPanel(fromScript("\u8bf7\u62d6\u62fd\u753b\u9762\u9009\u62e9\u5efa\u7b51\u573a\u6240\u3002\u70b9\u51fb\u5efa\u7b51\u7269\u5219\u53ef\u4ee5\u8fdb\u884c\u5fae\u8c03\u3002", ""));
                                game.current.values[11] |= 0x200;
                                return handled;
                            }
                            if ((game.map.placeKind == 2)
                                && !Bits.has(game.current.values[11], 1024)) {
                                openPanel(fromScript(format("",
                                    card.name), ""));
                                game.current.values[11] |= 0x400;
                            }
                            return handled;
                        }
                    }
                } else if (Game.pressed(7) && (selectedRow < dataRows[groupIndex].length)
                    && (dataRows[groupIndex][selectedRow][0] >= 0)) {
                    VillagePanel child = new VillagePanel(18);
                    child.shownCard = game.cards[dataRows[groupIndex][selectedRow][1]];
                    return openPanel(child);
                }
            }
            if (Game.pressed(2)) {
                return back();
            }
        } else if (mode == 18) {
            if (this.dialog != null) {
                if (this.dialog.mode == 19) {
                    if (this.dialog.result != -99) {
                        placedBuilding.goodsId = this.dialog.result;
                    }
                } else if (this.dialog.mode == 21) {
                    if (this.dialog.result == 0) {
                        return back();
                    }
                }
                this.dialog = null;
            }

            int oldCursor = page;
            if (input.isRepeated(65536)) {
                page = (page - 1 + choices.length) % choices.length;
            }
            if (input.isRepeated(262144)) {
                page = (page + 1) % choices.length;
            }
            if (oldCursor != page) {
                scrollOffset = 0;
                selectedRow = 0;
            }
            final int choice = choices[page];
            if (Game.pressed(9)) {
                final TextField textField = new TextField(
                    localize(""), placedBuilding.label, 10);
                final String text = textField.edit(input);
                if (text != null && !placedBuilding.label.equals(text)) {
                    placedBuilding.label = text;
                    this.placedBuilding.changed = true;
                }
                Bar.clear();
            }
            if ((choice == 0)) {
                if ((placedBuilding != null) && (shownCard.type == 3)) {
                    if (input.isTriggered(1048576)) {
                        dialog = new VillagePanel(19);
                        dialog.shownCard = shownCard;
                        dialog.cell = cell;
                        return openPanel(dialog);
                    }
                } else if ((placedBuilding != null) && (shownCard.type == 1)
                    && (placedBuilding.resident != null)) {
                    if (input.isTriggered(1048576)) {
                        dialog = new VillagePanel(21);
                        dialog.animator = placedBuilding.resident;
                        return openPanel(dialog);
                    }
                } else if ((placedBuilding != null) && (shownCard.type == 5)) {
                    if (input.isTriggered(1048576)) {
                        final VillagePanel child = new VillagePanel(36);
                        if (shownCard.id == 111) {
                            child.selectedRow = 1;
                        }
                        if (shownCard.id == 112) {
                            child.selectedRow = 2;
                        }
                        return openPanel(child);
                    }
                }
            } else if (choice == 1) {
                if (input.isRepeated(131072)) {
                    scrollOffset = Math.max(scrollOffset - 1, 0);
                } else if (input.isRepeated(524288)) {
                    scrollOffset = Math.min(scrollOffset + 1,
                        Math.max(entries.size() - 7, 0));
                }
            }
            if (Game.pressed(2)) {
                return back();
            }
        } else if (mode == 19) {
            moveSelection(ids.length, 6);
            if (input.isTriggered(1048576)) {
                return choose(ids[selectedRow]);
            }
            if (Game.pressed(2)) {
                return choose(-99);
            }
        } else if (mode == 20) {
            if (this.dialog != null) {
                if ((this.dialog.mode == 30) && (this.dialog.result == 0)
                    && (this.dialog.ids.length > 0)) {
                    final Group group = game.groups[camera.ownerIndex];
                    sendParty(group, this.dialog.ids);
                    game.current.values[13] = game.currentLeader();
                    game.queueEvent(134, camera.name, null);
                    game.pendingTarget = -1;
                    game.battle.target = group;
                    game.map.refresh();
                    game.map.scrollToCursor();
                    return back();
                }
                if ((this.dialog.mode == 1) && (this.dialog.result == 0)) {
                    game.current.values[33]--;
                    game.map.release(camera.id);
                    return back();
                }
            }
            if (input.isTriggered(1048576)) {
                if (!camera.hasFlag(32)) {
                    if (game.current.values[33] > 0) {
                        return showConfirm("\u4ea4\u8fd8\u571f\u5730\u4ea7\u6743\u8bc1", "");
                    }
                } else if (camera.attackable()) {
                    dialog = new VillagePanel(30);
                    dialog.targetGroup = game.groups[camera.ownerIndex];
                    return openPanel(dialog);
                }
            } else if (Game.pressed(2)) {
                return choose(-99);
            }
        } else if ((mode == 21) || (mode == 28)) {
            if ((dialog != null) && (mode == 28) && (dialog.result == 0)) {
                final Building unit = game.characters[ids[page]];
                game.spend(unit.fee(), 5);
                game.current.values[39]++;
                game.map.showUnit(unit);
                return back();
            }
            if (input.isRepeated(65536)) {
                page = (page - 1 + ids.length) % ids.length;
            } else if (input.isRepeated(262144)) {
                page = (page + 1 + ids.length) % ids.length;
            }
            final Building unit = game.characters[ids[page]];
            final int tag = choices[cursor];
            if (tag == 1) {
                if (input.isTriggered(1048576)) {
                    return !game.canAfford(unit.fee())
                        ? showAlert("")
                        : showConfirm(format(
                            "", formatMoney(unit.fee())), "");
                }
                if (Game.pressed(2)) {
                    return back();
                }
            } else if (tag == 2) {
                if (input.isTriggered(1048576)) {
                    if (!unit.isMaxLevel()) {
                        final int trainingCost = unit.trainingCost();
                        if (!game.canAfford(trainingCost)) {
                            return showAlert("");
                        }
                        game.spend(trainingCost, 5);
                        final VillagePanel child = new VillagePanel(34);
                        child.ownerUnit = unit;
                        return openPanel(child);
                    }
                } else if (Game.pressed(2)) {
                    return back();
                }
            } else {
                int size = unit.equipment.length + 1;
                if (input.isRepeated(131072)) {
                    selectedRow = (selectedRow - 1 + size) % size;
                } else if (input.isRepeated(524288)) {
                    selectedRow = (selectedRow + 1 + size) % size;
                }
                if (input.isTriggered(1048576)) {
                    if (selectedRow < unit.equipment.length) {
                        final VillagePanel child = new VillagePanel(38);
                        child.ownerUnit = unit;
                        child.page = selectedRow;
                        return openPanel(child);
                    }
                    game.startEvent(190);
                } else if (Game.pressed(2)) {
                    return back();
                } else if (Game.pressed(8)) {
                    unit.equip(selectedRow, -1);
                }
            }
            if (Game.pressed(6)) {
                final Animator anim = game.findAnimator(unit.id);
                if (anim != null) {
                    game.map.setMode(VillageMap.BROWSE);
                    game.map.showVillager(anim);
                    return choose(0);
                }
                game.map.setMode(VillageMap.BROWSE);
                game.showText(format("", unit.name));
                game.map.setMode(VillageMap.BROWSE);
                return choose(0);
            }
        } else if ((mode == 22) || (mode == 43)) {
            if (this.dialog != null) {
                if (this.dialog.mode == 38) {
                    count2 = this.dialog.page;
                } else {
                    if (this.dialog.mode == 21 && this.dialog.result == 0) {
                        return back();
                    }
                    selectedRow = this.dialog.page;
                    advance(ids.length, 7);
                }
                this.dialog = null;
            }
            moveSelection(ids.length, 7);
            if (choices[page] == 8) {
                if (input.isRepeated(65536)) {
                    count2--;
                } else if (input.isRepeated(262144)) {
                    count2++;
                }
                if (count2 < 0) {
                    count2 = 0;
                    page = (page - 1 + choices.length) % choices.length;
                } else if (count2 >= 4) {
                    count2 = 3;
                    page = (page + 1 + choices.length) % choices.length;
                }
            } else if (input.isRepeated(65536)) {
                page = (page - 1 + choices.length) % choices.length;
                if (choices[page] == 8) {
                    count2 = 3;
                }
            } else if (input.isRepeated(262144)) {
                page = (page + 1 + choices.length) % choices.length;
                if (choices[page] == 8) {
                    count2 = 0;
                }
            }
            if (input.isTriggered(1048576)) {
                if (mode == 43) {
                    return choose(selectedRow);
                }
                if (choices[page] == 8) {
                    this.dialog = new VillagePanel(38);
                    this.dialog.ownerUnit = game.characters[ids[selectedRow]];
                    this.dialog.page = count2;
                    return openPanel(this.dialog);
                }
                this.dialog = new VillagePanel(21);
                this.dialog.ids = ids;
                this.dialog.page = selectedRow;
                this.dialog.subMode = subMode;
                this.dialog.preselectId = -1;
                if (choices[page] == 2) {
                    this.dialog.preselectId = 0;
                }
                return openPanel(this.dialog);
            }
            if (Game.pressed(2)) {
                return back();
            }
            if (Game.pressed(16)) {
                final VillagePanel child = new VillagePanel(46);
                child.ids = ids;
                child.markers = markers;
                return openPanel(child);
            }
        } else if (mode == 23 || mode == 24 || mode == 25 || mode == 26) {
            if (animFrame2 >= 27) {
                game.uiSprites.sprites[48].update();
                if (input.isTriggered(1048576)) {
                    return back();
                }
            }
        } else if (mode == 27) {
            if (dialog != null) {
                if (dialog.result == 0) {
                    final Group group = game.groups[ids[page]];
                    final int[] picks = dialog.ids;
                    if (group.type == 3) {
                        game.current.values[51] = 0;
                    }
                    sendParty(group, picks);
                    if (group.type == 1) {
                        if (picks.length == 0) {
                            game.startEvent(123);
                        } else {
                            game.current.values[13] = game.currentLeader();
                            game.startEvent(122);
                        }
                    } else if (group.type == 5) {
                        if (picks.length == 0) {
                            game.startEvent(123);
                        } else {
                            game.current.values[13] = game.currentLeader();
                            game.startEvent(192);
                        }
                    } else {
                        game.current.values[13] = game.currentLeader();
                        if (group.type == 2) {
                            game.queueEvent(155, group.name, null);
                        } else if (group.type == 4) {
                            game.queueEvent(155, group.name, null);
                        } else {
                            game.queueEvent(156, group.name, null);
                        }
                        game.pendingTarget = -1;
                        game.battle.target = group;
                        game.map.refresh();
                        game.map.scrollToCursor();
                    }
                    return back();
                }
                dialog = null;
            }
            int oldCursor = page;
            if (input.isRepeated(65536)) {
                page = (page - 1 + ids.length) % ids.length;
            } else if (input.isRepeated(262144)) {
                page = (page + 1 + ids.length) % ids.length;
            }
            if ((game.previewList == null) || (page != oldCursor)) {
                game.previewList = new ByteChunkList();
                game.fighters.clear();
                final Group group = game.groups[ids[page]];
                // rebuild the preview for the four slots
                for (int i = 0; i < 4; i++) {
                    Building unit = null;
                    if (group.slots[i] == -1) {
                        for (int j = 0; j < group.members.length; j++) {
                            if (group.members[j][0] == -1) {
                                continue;
                            }
                            if (game.characters[group.members[j][0]].position != i) {
                                continue;
                            }
                            unit = game.characters[group.members[j][0]];
                            break;
                        }
                    } else {
                        unit = Building.PRESETS[group.slots[i]][0];
                    }
                    game.fighters.add(unit == null ? null : new Fighter(unit));
                    if (unit == null) {
                        game.previewList.add(null);
                    } else {
                        final Label label = new Label(0, unit.id);
                        game.previewList.add(label);
                        final Building partner = unit.partner();
                        if (partner != null && partner.hasFlag(0x8)) {
                            final Label partnerLabel = new Label(2, partner.id);
                            partnerLabel.partner = label;
                            label.partner = partnerLabel;
                            label.layer = 2;
                        }
                    }
                }
            }
            for (int i = 0; i < game.previewList.size; i++) {
                if (game.previewList.items[i] != null) {
                    final Label label = (Label) game.previewList.items[i];
                    label.update();
                    label.animate();
                }
            }
            if (input.isTriggered(1048576)) {
                final Group group = game.groups[ids[page]];
                if (group.id == 0) {
                    return openPanel(new VillagePanel(33));
                }
                if ((game.marchTarget == -1) && (group.type == 3) && (game.current.values[53] > 0)) {
                    game.startEvent(185);
                } else if ((game.marchTarget == -1) && (group.partyMode == 1)) {
                    dialog = new VillagePanel(30);
                    dialog.targetGroup = group;
                    return openPanel(dialog);
                }
            } else if (Game.pressed(2)) {
                return back();
            }
        } else if (mode == 29) {
            if (dialog != null) {
                if (dialog.result == 0) {
                    return handled;
                }
                dialog = null;
            }
            animFrame2 = (animFrame2 + 1) % 20;
            int oldCursor = page;
            if (input.isRepeated(65536)) {
                page = (page - 1 + choices.length) % choices.length;
            }
            if (input.isRepeated(262144)) {
                page = (page + 1 + choices.length) % choices.length;
            }
            if (oldCursor != page) {
                selectedRow = Math.max(0, Math.min(selectedRow - scrollOffset,
                    groupedItems[page].size() - 1));
                scrollOffset = 0;
            }
            final Vector list = groupedItems[page];
            if (list.size() > 0) {
                moveSelection(list.size(), 6);
            }
            if (input.isTriggered(1048576)) {
                if (list.size() > 0) {
                    final Entry entry = game.entries[((Integer) list.elementAt(selectedRow)).intValue()];
                    if (!game.canAfford(entry.price)) {
                        return showAlert("");
                    }
                    game.spend(entry.price, 3);
                    entry.bought++;
                    entry.owned++;
                    entry.clearNew();
                    // limited stock: drop the entry from every list once used up
                    if (entry.stock > 0 && !entry.unlimited) {
                        entry.stock--;
                        if (entry.stock <= 0) {
                            for (int i = 0; i < groupedItems.length; i++) {
                                for (int j = groupedItems[i].size() - 1; j >= 0; j--) {
                                    if (((Integer) groupedItems[i].elementAt(j)).intValue() == entry.id) {
                                        groupedItems[i].removeElementAt(j);
                                    }
                                }
                            }
                        }
                    }
                    game.startEvent(entry.hireEvent);
                    if (groupedItems[0].size() == 0) {
                        game.startEvent(115);
                        for (int i = 0; i < counts.length; i++) {
                            if (counts[i] <= 0) {
                                continue;
                            }
                            game.entries[i].isNew = false;
                        }
                        return back();
                    }
                    selectedRow = Math.max(0, Math.min(selectedRow, list.size() - 1));
                    advance(list.size(), 6);
                    game.startEvent(116);
                }
            } else if (Game.pressed(2)) {
                if (!game.isQueued(115)) {
                    game.queueEvent(115, null, null);
                }
                for (int i = 0; i < counts.length; i++) {
                    if (counts[i] <= 0) {
                        continue;
                    }
                    game.entries[i].isNew = false;
                }
                return back();
            } else if (Game.pressed(11)) {
                kind = (kind + 1) % 2;
            }
        } else if (mode == 30) {
            int l = 0;
            if (this.dialog != null) {
                final Vector v = new Vector();
                for (int i = 0; i < dialog.markers.length; i++) {
                    if (dialog.markers[i]) {
                        v.addElement(new Integer(dialog.ids[i]));
                    }
                }
                ids = Game.toIntArray(v);
                for (int i = 0; i < game.characters.length; i++) {
                    game.characters[i].selected = false;
                }
                for (int i = 0; i < ids.length; i++) {
                    game.characters[ids[i]].selected = true;
                }
                dialog = null;
                l = 1;
            }
            if (input.isRepeated(65536)) {
                selectedRow = (selectedRow - 1 + 3) % 3;
            }
            if (input.isRepeated(262144)) {
                selectedRow = (selectedRow + 1 + 3) % 3;
            }
            if ((game.previewList == null) || (l != 0)) {
                game.previewList = new ByteChunkList();
                game.fighters.clear();
                for (int i = 0; i < ids.length; i++) {
                    final Building unit = game.characters[ids[i]];
                    game.fighters.add(new Fighter(unit));
                    final Label label = new Label(0, unit.id);
                    label.visible = true;
                    label.order = unit.position;
                    label.flags |= 0x2;
                    game.previewList.add(label);
                    final Building partner = unit.partner();
                    if (partner != null && partner.hasFlag(0x8)) {
                        final Label partnerLabel = new Label(2, partner.id);
                        partnerLabel.posX = label.posX - 8.0F;
                        partnerLabel.posY = label.posY - 3.0F;
                        partnerLabel.partner = label;
                        label.partner = partnerLabel;
                        label.layer = 2;
                    }
                }
                // sort the preview by slot order
                for (int i = 0; i < game.previewList.size - 1; i++) {
                    for (int j = game.previewList.size - 1; j > i; j--) {
                        Label label = (Label) game.previewList.items[j - 1];
                        final Label label_2 = (Label) game.previewList.items[j];
                        if (label.order > label_2.order) {
                            Game.swap(game.previewList, j - 1, j);
                            Game.swap(game.fighters, j - 1, j);
                        }
                    }
                }
            }
            for (int i = 0; i < game.previewList.size; i++) {
                final Label label = (Label) game.previewList.items[i];
                label.update();
                label.animate();
            }
            if (input.isTriggered(1048576)) {
                if (selectedRow == 0) {
                    dialog = new VillagePanel(31);
                    dialog.targetGroup = targetGroup;
                    final boolean[] eligible = new boolean[game.characters.length];
                    for (int i = 0; i < game.characters.length; i++) {
                        final Building unit = game.characters[i];
                        if ((unit.category != 0) || (unit.state != 2)) {
                            continue;
                        }
                        eligible[i] = true;
                    }
                    final Vector eligibleIds = new Vector();
                    for (int i = 0; i < eligible.length; i++) {
                        if (!eligible[i]) {
                            continue;
                        }
                        eligibleIds.addElement(new Integer(i));
                    }
                    if (eligibleIds.size() == 0) {
                        dialog = null;
                        return showAlert("\u6ca1\u6709\u53ef\u4ee5\u53c2\u52a0\u7684\u89d2\u8272");
                    }
                    dialog.ids = Game.toIntArray(eligibleIds);
                    dialog.markers = new boolean[eligibleIds.size()];
                    // mark the current members as selected
                    for (int i = 0; i < ids.length; i++) {
                        final int memberId = ids[i];
                        int index = Game.indexOf(dialog.ids, memberId);
                        if (index == -1) {
                            continue;
                        }
                        dialog.markers[index] = true;
                    }
                    // move selected entries to the front
                    for (; pos < dialog.markers.length; pos++) {
                        for (int j = dialog.markers.length - 1; j > pos; j--) {
                            if (!dialog.markers[j - 1] && dialog.markers[j]) {
                                Game.swap(dialog.markers, j - 1, j);
                                Game.swap(dialog.ids, j - 1, j);
                            }
                        }
                    }
                    return openPanel(dialog);
                }
                if (selectedRow == 1) {
                    if (ids.length == 0) {
                        return showAlert("");
                    }
                    final VillagePanel child = new VillagePanel(37);
                    child.ids = ids;
                    return openPanel(child);
                }
                if (selectedRow == 2) {
                    if (ids.length == 0) {
                        return showAlert("");
                    }
                    final int id = targetGroup.battleCost(ids);
                    if (!game.canAfford(id)) {
                        return showAlert("");
                    }
                    game.spend(id, 1);
                    return choose(0);
                }
            } else if (Game.pressed(2)) {
                return back();
            }
        } else if (mode == 31) {
            moveSelection(ids.length, 6);
            if (input.isRepeated(65536)) {
                page = (page - 1 + choices.length) % choices.length;
            } else if (input.isRepeated(262144)) {
                page = (page + 1 + choices.length) % choices.length;
            }
            if (input.isTriggered(1048576)) {
                markers[selectedRow] = !markers[selectedRow];
            } else if (Game.pressed(2)) {
                int count = 0;
                for (int i = 0; i < markers.length; i++) {
                    if (!markers[i]) {
                        continue;
                    }
                    game.characters[ids[i]].fee();
                    count++;
                }
                final int max = game.availableSlots(targetGroup);
                return ((max != -1 && count > max)) ? showAlert("")
                    : back();
            } else if (Game.pressed(14)) {
                if (ids[selectedRow] != -1) {
                    final VillagePanel child = new VillagePanel(21);
                    child.ids = ids;
                    child.page = selectedRow;
                    return openPanel(child);
                }
            } else if (Game.pressed(16)) {
                final VillagePanel child = new VillagePanel(46);
                child.ids = ids;
                child.markers = markers;
                child.subMode = 1;
                return openPanel(child);
            }
        } else if (mode == 32) {
            if (dialog != null) {
                if (dialog.result == 0) {
                    final Entry entry = game.entries[ids[selectedRow]];
                    game.startEvent(entry.startEvent);
                    entry.setState(2);
                    game.spend(entry.researchCost, 6);
                    game.current.values[25] = entry.id;
                    game.current.values[26] = 0;
                    for (int i = 0; i < counts.length; i++) {
                        if (counts[i] <= 0) {
                            continue;
                        }
                        game.entries[i].isNew = false;
                    }
                    game.showText(format("",
                        entry.name));
                    return back();
                }
                dialog = null;
            }
            moveSelection(ids.length, 6);
            if (input.isTriggered(1048576)) {
                if (ids.length == 0) {
                    for (int i = 0; i < counts.length; i++) {
                        if (counts[i] <= 0) {
                            continue;
                        }
                        game.entries[i].isNew = false;
                    }
                    return back();
                }
                final Entry entry = game.entries[ids[selectedRow]];
                if (!game.canAfford(entry.researchCost)) {
                    return showAlert("");
                }
                return showConfirm(format(
                    "",
                    formatMoney(entry.researchCost) + "\t" + entry.name), "");
            }
            if (Game.pressed(2)) {
                for (int i = 0; i < counts.length; i++) {
                    if (counts[i] <= 0) {
                        continue;
                    }
                    game.entries[i].isNew = false;
                }
                return back();
            }
        } else {
            return updateOther();
        }
        updateHelp();
        return handled;
    }

    @Override
    public final boolean dispose() {
        super.dispose();
        if (sceneSheets != null) {
            for (int i = sceneSheets.length - 1; i >= 0; i--) {
                if (sceneSheets[i] != null) {
                    sceneSheets[i].release();
                }
                sceneSheets[i] = null;
            }
            sceneSheets = null;
        }
        if (closeEvent != null) {
            game.current.values[13] = closeEvent.leader;
            game.runEvent(game.resolveEvent(closeEvent.eventId), closeEvent.param, closeEvent.target, closeEvent.option);
        }
        if (game.previewList != null) {
            for (int index = 0; index < game.previewList.size; index++) {
                final Label label = (Label) game.previewList.items[index];
                if (label == null) {
                    continue;
                }
                label.release();
            }
            game.previewList.clear();
        }
        game.previewList = null;
        return true;
    }

    public final boolean canCancel() {
        return (MODE_TABLE[mode][3] == 1);
    }

    @Override
    public final String toString() {
        return "SubForm:" + mode + "," + cachedIndex;
    }
}
