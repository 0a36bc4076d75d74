package app.village;

import model.Building;
import model.Camera;
import model.Card;
import model.Entry;
import model.Group;
import model.Icon;
import data.Animator;
import data.Overlay;
import data.Rules;
import graphics.Bar;
import screen.Game;

import java.util.Vector;

import kairo.android.app.Screen;
import kairo.android.touch.TouchOption;
import kairo.android.ui.Font;
import kairo.android.ui.Graphics;
import kairo.android.ui.Sprite;
import kairo.android.ui.TextBox;
import kairo.android.ui.SpriteSheet;
import kairo.android.util.StringUtil;

public final class VillagePanel extends BasePanel {
    /**
     * Field index where each scoring page ends. Page 0 covers fields below 6 and page 1 covers 6
     * to 10. The last field of each page is its summary line.
     */
    private static final int[] FIELD_INDEXES = { 6, 11 };
    /**
     * One entry per scoring field. A value of 2 makes that field take two lines.
     */
    private static final int[] LEVEL_COUNTS = { 2, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1 };
    /**
     * MENU_NAMES, OPTION_FLAGS and OPTION_DEFAULTS are indexed by settings row and must stay the
     * same length.
     */
    protected static final String[] MENU_NAMES = { "画面", "窗体更换", "速度", "BGM", "音效", "画面旋转" };
    protected static final int[] OPTION_FLAGS = { 393216, 524288, 458752, 589824, 655360, 786432 };
    /**
     * true marks rows whose stored value is the inverse of the option shown.
     */
    protected static final boolean[] OPTION_DEFAULTS = { true, false, true, false, false, false };
    public Vector entries;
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
    private TextBox panel;
    private int[][] filterTable;
    private String[] labels;
    private int itemCount;
    private String caption;
    private int category;
    private int[] costs;
    private int[] values;
    private String[] names;
    private SpriteSheet[] widgets;
    private int phase2;
    private String[] texts;
    private long[] amounts;
    public int depth;
    public int kind;
    public String title;
    public int cursor2;
    public int defaultIndex;
    public Animator animator;
    public Overlay cell;
    public Rules profile;
    public Card building;
    public Entry character;
    public Camera camera;
    public Group drawable;
    public Icon effectList;
    public int[] ids;
    public int[] counts;
    public int[][] columnIds;
    public int[] choices;
    public int cachedIndex = -1;
    public int lastPage = 0;
    public int discount = 0;
    public int actionCode = -1;
    /**
     * Mode 2 rows are spaced one pixel less than this.
     */
    private int lineHeight = 26;
    public boolean busy;
    public int mode;
    private int selectedRow;

    /**
     * Draws this panel according to mode. It may first draw the screen beneath, and it skips
     * drawing when it is hidden by screens above. Several modes advance animation counters as they
     * draw, so those animations run at the draw rate.
     */
    private void drawContent(final Graphics canvas) {
        // Optionally draw the screen underneath this one first
        try {
            // A panel with a buildingId only ever shows the screen beneath it, because it returns
            // at the buildingId check before drawing anything of its own. If the screen beneath is
            // also a VillagePanel, its phase is forced to 1 so that it can draw its own underlying
            // screen in turn. Its phase is then set to 0 afterwards, whatever value it held
            // before.
            if (this.buildingId > 0 && this.phase == 1) {
                final int index = this.router.indexOf(this);
                if (index > 0) {
                    final Screen below = this.router.get(index - 1);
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
        // A busy panel, or one with a buildingId, stops here after the optional underlying draw.
        if (this.busy) {
            return;
        }
        if (this.buildingId > 0) {
            return;
        }
        // Cancelable panels other than mode 2 draw nothing until they are ready.
        if (this.canCancel()) {
            if (this.mode != 2) {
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
                final Screen top = this.router.top();
                if (top.getType() != 5) {
                    return;
                }
                final VillagePanel villagePanel = (VillagePanel) top;
                if (!villagePanel.canCancel() && villagePanel.mode != this.mode) {
                    return;
                }
                // The walk starts at size - 2 because the top screen was already checked above. If
                // this panel is not found in the router, every lower screen gets checked.
                for (int i = this.router.size() - 2; i >= 0; --i) {
                    final Screen other = this.router.get(i);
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
            if (this.mode == 2) {
                if (Game.isTopScreen(this)) {
                    int row = -1;
                    // The last row whose filter code is 19 wins. The bar is drawn only when such a
                    // row exists and progress value 25 is not -1.
                    for (int i = 0; i < this.filterTable.length; ++i) {
                        row = (this.filterTable[i][0] == 19) ? i : row;
                    }
                    // The bar starts at x 85, or at 90 on viewports wider than 240, and is at most
                    // 161 wide. For example, a width of 240 gives min(161, 240 - 85 - 8) = 147.
                    int barX = 85;
                    if (this.viewport.getWidth() > 240) {
                        barX = 90;
                    }
                    final int barWidth = Game.min(161, this.viewport.getWidth() - barX - 8);
                    // The canvas font object itself is resized, so its old size must be restored
                    // before the rows are drawn.
                    final int oldSize = currentFont.getSize();
                    currentFont.setSize(10);
                    final int rowHeight = this.lineHeight - 1;
                    if (this.game.progress.values[25] != -1 && row != -1) {
                        final int barY = rowHeight * row + 8;
                        final Entry entry = this.game.items[this.game.progress.values[25]];
                        Game.drawFrame(canvas, barX, barY - 4, this.game.windowSprites.sprites[19], 0, barWidth, -1);
                        canvas.setColor(Graphics.rgb(255, 255, 255));
                        // The percentage uses integer division, so it rounds down. The entry's
                        // target must not be zero.
                        TextBox.drawLine(font("10"), canvas, entry.name + " " + this.game.progress.values[26] * 100 / entry.target + "%", barX + 4, barY, barWidth - 8, 12.0f, canvas.getColor(), 0, 34);
                    }
                    currentFont.setSize(oldSize);
                }
                this.drawPanelRows(canvas, 0, this.kind == 0);
                Bar.setDefaultOption(TouchOption.of(2));
            }
            else if (this.mode == 3) {
                this.drawPanel(canvas, 1);
                Bar.setDefaultOption(TouchOption.of(2));
            }
            else if (this.mode == 5) {
                this.drawPanel(canvas, 1);
                Bar.setDefaultOption(TouchOption.of(2));
            }
            else if (this.mode == 4) {
                this.drawPanel(canvas, 1);
                Bar.setDefaultOption(TouchOption.of(2));
            }
            else if (this.mode == 16) {
                this.drawPanel(canvas, 1);
                Bar.setDefaultOption(TouchOption.of(2));
            }
            else if (this.mode == 6) {
                this.drawPanel(canvas, 1);
                Bar.setDefaultOption(TouchOption.of(2));
            }
            else if (this.mode == 0) {
                // Only the low 16 bits of defaultIndex pick the building shown here.
                final Building building2 = this.game.buildings[this.defaultIndex & 0xFFFF];
                this.game.drawDialog(canvas, 204, 132, 0, "\u4f1a\u8a71\u7a97\u53e3");
                this.game.drawInnerFrame(canvas, 26, 81, 213, 158);
                this.game.uiSprites.sprites[15].draw(canvas, 166.0f, 154.0f, this.game.uiSprites.image);
                this.panel.draw(canvas, 36.0f, 90.0f);
                // The continue marker appears only once the text has finished and only for kind 0.
                if (this.panel.isFinished() && this.kind == 0) {
                    this.game.uiSprites.sprites[48].draw(canvas, 201.0f, 151.0f, this.game.uiSprites.image);
                }
                canvas.setColor(Graphics.rgb(7, 7, 7));
                canvas.drawStringAligned(building2.name, 104.0f, 166.0f, 2);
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
                    if (building2.specialId == -1) {
                        int motion;
                        int motionFrame;
                        if (this.category == 2) {
                            motion = Game.motionOf(building2, 27);
                            motionFrame = this.game.frameOf(building2, 0, this.animFrame, false);
                        }
                        else if (this.category == 3) {
                            motion = Game.motionOf(building2, 27);
                            motionFrame = this.game.frameOf(building2, 2, this.animFrame, false);
                        }
                        else if (building2.motions[0] == -1) {
                            motion = Game.motionOf(building2, 27);
                            motionFrame = this.game.frameOf(building2, 0, this.animFrame, false);
                        }
                        else {
                            motion = Game.motionOf(building2, 9);
                            motionFrame = this.game.loopFrame(motion, this.animFrame);
                        }
                        this.game.drawCharacter(canvas, 186, 179, motion, motionFrame, building2.variant);
                    }
                    else {
                        this.game.drawSpecial(canvas, 186, 179, 0, this.animFrame % this.game.specialSprites.sprites[0].getFrameCount(), building2.specialId);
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
                    final int scene = this.costs[this.cursor2];
                    // The scene index comes from costs[cursor2] and picks the widget sheet.
                    // animTicks cycles through the frames of that sheet's first sprite.
                    this.widgets[scene].sprites[0].drawFrame(canvas, 29.0f, 58.0f, this.widgets[scene].image, this.animTicks);
                    this.animTicks = (this.animTicks + 1) % this.widgets[scene].sprites[0].getFrameCount();
                    ++this.animFrame2;
                    // The text is revealed three pixels a frame and the clip stops growing at 49.
                    // It is fully shown once animFrame2 reaches 17 (17 * 3 = 51), the same frame
                    // at which the continue marker below first appears.
                    final int textHeight = this.animFrame2 * 3;
                    canvas.clipRect(28.0f, 146.0f, 182.0f, (textHeight >= 49) ? 49 : textHeight);
                    TextBox.drawWrapped(canvas, this.names[this.cursor2], 28.0f, 146.0f, 182.0f, 44.0f, Graphics.rgb(37, 35, 54), 4);
                    canvas.clipRect(30.0f, 59.0f, 178.0f, 78.0f);
                    if (scene == 0 || scene == 1) {
                        int[] offsets;
                        if (scene == 0) {
                            offsets = new int[] { 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 4, 3, 2, 1, 0 };
                        }
                        else {
                            offsets = new int[] { 0, 0, 1, 1, 2, 2, 3, 4, 4, 5, 5, 6, 6, 7, 7, 6, 5, 4, 3, 2, 1, 1, 1, 2, 3 };
                        }
                        // Each values[i] is a per-sprite tick that advances once per frame. Its
                        // offset comes from the table at index tick / 2 and is clamped to the last
                        // entry. A negative tick holds the sprite at offsets[0], so a negative
                        // start value delays that sprite. For example, tick 7 reads offsets[3].
                        // Any tick from 48 on reads the last entry.
                        for (int i = 0; i < this.values.length; ++i) {
                            int offset = offsets[0];
                            if (this.values[i] >= 0) {
                                if (offsets.length > this.values[i] / 2) {
                                    offset = offsets[this.values[i] / 2];
                                }
                                else {
                                    offset = offsets[offsets.length - 1];
                                }
                            }
                            final Sprite sprite = this.widgets[scene].sprites[1];
                            // The sprites sit on a baseline at y 138, spaced 46 pixels apart from
                            // x 74, and the table offset moves them down from it.
                            offset += 138;
                            sprite.drawFrame(canvas, i * 46 + 74, offset, this.widgets[scene].image, i);
                            this.values[i]++;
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
                for (int row = 0; row < VillagePanel.MENU_NAMES.length; ++row) {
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
                        canvas.setRgb(159, 189, 255);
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
                    canvas.drawString(VillagePanel.MENU_NAMES[row], (float)rowX, (float)rowY);
                    int value = this.getOption(VillagePanel.OPTION_FLAGS[row], 0);
                    // Rows whose default is true store the opposite of the option index, so stored
                    // 0 shows as option 1 and stored 1 shows as option 0.
                    if (VillagePanel.OPTION_DEFAULTS[row]) {
                        value++;
                        value %= 2;
                    }
                    if (row != 3 && row != 4) {
                        for (int option = 0; option < VillagePanel.OPTION_NAMES[row].length; ++option) {
                            final int[] cols = this.game.columnRange(leftX, rightX, 2, option, Game.max(VillagePanel.OPTION_NAMES[row].length, 2));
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
                                canvas.setRgb(159, 189, 255);
                                final float boxX = cols[0] + (cols[1] - cols[0]) / 2 - (boxWidth + 4) / 2 - 1;
                                boxWidth += 4;
                                canvas.fillRoundRect(boxX, rowY - 1, boxWidth + 2, 14.0f);
                            }
                            canvas.setRgb(30, 30, 30);
                            // Option 0 of row 2 is greyed and gets no touch area while settings
                            // value 11 is 0.
                            if (row == 2 && option == 0 && this.game.settings.values[11] == 0) {
                                canvas.setRgb(128, 128, 128);
                            }
                            canvas.drawStringAligned(VillagePanel.OPTION_NAMES[row][option], cols[0] + (cols[1] - cols[0]) / 2, rowY, 2);
                            if (row != 2 || option != 0 || this.game.settings.values[11] != 0) {
                                int optionValue;
                                if (row == 5) {
                                    if (option == 0) {
                                        optionValue = -1;
                                    }
                                    else {
                                        optionValue = device.getOrientation();
                                    }
                                }
                                else if (VillagePanel.OPTION_DEFAULTS[row]) {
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
                                    Bar.addAreaWith(canvas, 6, areaX, rowY - 6, cols[1] + 2 - areaX, 24, optionFlag(VillagePanel.OPTION_FLAGS[row], optionValue), TouchOption.create().group(0x20000 | row));
                                }
                                else if (option == VillagePanel.OPTION_NAMES[row].length - 1) {
                                    Bar.addAreaWith(canvas, 6, cols[0] - 2, rowY - 6, 240, 24, optionFlag(VillagePanel.OPTION_FLAGS[row], optionValue), TouchOption.create().group(0x20000 | row));
                                }
                                else {
                                    Bar.addAreaWith(canvas, 6, cols[0] - 2, rowY - 6, cols[1] - cols[0] + 4, 24, optionFlag(VillagePanel.OPTION_FLAGS[row], optionValue), TouchOption.create().group(0x20000 | row));
                                }
                            }
                        }
                        // The side arrows bob between 0 and 3 pixels on a 20-frame cycle.
                        this.game.uiSprites.drawFrame(canvas, leftX - 7 - this.animFrame % 20 / 5, rowY + 4, 1, 3);
                        this.game.uiSprites.drawFrame(canvas, rightX + 0 + this.animFrame % 20 / 5, rowY + 4, 1, 1);
                    }
                    else {
                        canvas.setColor(Graphics.rgb(30, 30, 30));
                        canvas.drawNumber((long)value, (float)(leftX - 12), (float)rowY);
                        Bar.addAreaWith(canvas, 22, areaX, rowY - 6, leftX + 20 - areaX, 24, 0x20000 | row, TouchOption.create().group(65552));
                        Bar.addAreaWith(canvas, 21, rightX - 20, rowY - 6, 240, 24, 0x20000 | row, TouchOption.create().group(65554));
                        Bar.addAreaWith(canvas, 20, leftX + 25, rowY - 6, rightX - leftX - 50, 24, VillagePanel.OPTION_FLAGS[row], TouchOption.slider(canvas.getOriginX() + leftX + 25, canvas.getOriginY(), rightX - leftX - 50).steps(4).group(0x20000 | row));
                    }
                    // Each settings row is 24 pixels tall.
                    rowY += 24;
                }
                final int bottomY = this.bottomY(layout[8]);
                if (this.selectedRow == 0) {
                    canvas.setColor(Graphics.rgb(30, 30, 30));
                    canvas.drawStringAligned("\u5220\u9664\u4e00\u90e8\u5206\u7279\u6548\u4ee5\u786e\u4fdd", layout[9] + 15, bottomY, 17);
                    canvas.drawStringAligned("\u6e38\u620f\u6d41\u7545\u8fd0\u884c", (float)(layout[9] + 15), (float)(bottomY + 18), 17);
                }
                else if (this.selectedRow == 1) {
                    canvas.setColor(Graphics.rgb(30, 30, 30));
                    canvas.drawStringAligned("\u5f53\u6e38\u620f\u6709\u62d6\u6162\u7684\u65f6\u5019", layout[9] + 15, bottomY, 17);
                    canvas.setColor(Graphics.rgb(200, 0, 0));
                    canvas.drawString("\u8bf7\u6d3b\u7528\u8be5\u9009\u9879", (float)(layout[9] + 15), (float)(bottomY + 18));
                }
                else if (this.selectedRow == 2) {
                    canvas.setColor(Graphics.rgb(30, 30, 30));
                    canvas.drawStringAligned("\u4fee\u6539\u6e38\u620f\u7684\u8fd0\u884c\u901f\u5ea6", layout[9] + 15, bottomY, 17);
                    canvas.setColor(Graphics.rgb(200, 0, 0));
                    canvas.drawString("\u6e38\u620f\u901a\u5173\u4e4b\u540e\u53ef\u4ee5\u66f4\u6539", (float)(layout[9] + 15), (float)(bottomY + 18));
                }
                else if (this.selectedRow == 3 || this.selectedRow == 4) {
                    canvas.setColor(Graphics.rgb(30, 30, 30));
                    canvas.drawStringAligned("\u4fee\u6539\u6e38\u620f\u4e2d", layout[9] + 15, bottomY, 17);
                    canvas.drawStringAligned("\u7684\u97f3\u91cf", (float)(layout[9] + 15), (float)(bottomY + 18), 17);
                }
                else if (this.selectedRow == 5) {
                    canvas.setColor(Graphics.rgb(30, 30, 30));
                    canvas.drawStringAligned("\u8bbe\u5b9a\u6e38\u620f\u753b\u9762\u662f\u5426\u968f\u7740", layout[9] + 15, bottomY, 17);
                    canvas.drawStringAligned("\u624b\u673a\u7684\u6446\u653e\u65b9\u5411\u65cb\u8f6c", (float)(layout[9] + 15), (float)(bottomY + 18), 17);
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
                this.game.drawDialog(canvas, extraWidth + 180, 180, 0, "游戏方法 " + (this.cursor2 + 1) + "/" + this.game.helpPages.length);
                Bar.addArrow(canvas, 44 - this.animFrame2 % 20 / 5 - extraWidth / 2, 37, this.game.uiSprites.sprites[1], 3, 16);
                final int arrowX = this.animFrame2 % 20 / 5 + 193;
                Bar.addArrow(canvas, extraWidth / 2 + arrowX, 37, this.game.uiSprites.sprites[1], 1, 18);
                this.game.drawInnerFrame(canvas, 37 - extraWidth / 2, 55, extraWidth / 2 + 203, 202);
                // The last help page is drawn by hand instead of from the text box, and uses
                // building 8 and the last two buildings.
                if (this.cursor2 == this.game.helpPages.length - 1) {
                    canvas.setColor(Graphics.rgb(30, 30, 30));
                    canvas.drawStringAligned("\u5173\u4e8e\u672c\u6e38\u620f", 120.0f, 70.0f, 2);
                    final Building building3 = this.game.buildings[8];
                    this.game.drawCharacter(canvas, 150, 145, Game.motionOf(building3, 26), this.game.frameOf(building3, 2, this.animFrame, false), building3.variant);
                    final Building building4 = this.game.buildings[this.game.buildings.length - 2];
                    this.game.drawCharacter(canvas, 90, 140, Game.motionOf(building4, 26), this.game.frameOf(building4, 2, this.animFrame, false), building4.variant);
                    final Building building5 = this.game.buildings[this.game.buildings.length - 1];
                    this.game.drawCharacter(canvas, 76, 147, Game.motionOf(building5, 26), this.game.frameOf(building5, 2, this.animFrame, false), building5.variant);
                    canvas.drawStringAligned(localize("\u5fcd\u8005\u6751"), 120.0f, 162.0f, 2);
                    canvas.drawStringAligned("(C)示例团队", 120.0f, 178.0f, 2);
                }
                else {
                    this.panel.draw(canvas, (float)(48 - extraWidth / 2), 70.0f);
                }
                Bar.setOption(TouchOption.of(2));
            }
            else if (this.mode == 11) {
                final int[] layout = this.drawPagedWindow(canvas, 180, 183, "\u4f0a\u5415\u6ce2\u65e5\u62a5", 8, 40, 8, 4, this.cursor2, this.itemCount);
                final int titleY = centerOffset(layout[6]);
                this.game.uiSprites.draw(canvas, layout[9], layout[6], 29);
                canvas.setColor(Graphics.rgb(30, 30, 30));
                // Placeholders <0>, <1> and so on are filled from the tab-separated second
                // argument. Both values are shown one-based.
                final String date = localize("<0>\u6708 <1>\u5468", this.game.progress.values[6] + 1 + "\t" + (this.game.progress.values[7] + 1));
                canvas.drawStyledStringAligned(font("10,+3,+5"), date, 174.0f, (float)(titleY - 13), 4);
                // Each page scrolls by six lines of 18 pixels. For example, page 2 scrolls by 216.
                this.panel.drawScrolled(canvas, 47.0f, layout[6] + 9, this.cursor2 * 18 * 6);
                Bar.setOption(TouchOption.of(2));
            }
            else if (this.mode != 12) {
                if (this.mode == 13) {
                    final int[] layout = this.drawWindow(canvas, 228, 170, "\u901a\u5173\u70b9\u6570", 8, 24, 21, 4);
                    final int textX = layout[9] + 10;
                    final int valueX = layout[7] - 10;
                    final int titleY = centerOffset(layout[6]);
                    canvas.setColor(Graphics.rgb(30, 30, 30));
                    // The page letter is 'A' for page 0 and 'B' for page 1, so cursor2 must be 0
                    // or 1 to stay within FIELD_INDEXES.
                    canvas.drawStringAligned(localize("\u901a\u5173\u70b9\u6570\u8ba1\u7b97") + " " + (char)(this.cursor2 + 65), 120.0f, (float)titleY, 2);
                    final int topY = layout[6] + 10;
                    int line = 0;
                    int index = 0;
                    if (this.cursor2 > 0) {
                        index = VillagePanel.FIELD_INDEXES[this.cursor2 - 1];
                    }
                    // Fields are revealed one by one up to selectedRow, and only within this page.
                    // Page 0 covers indexes 0 to 5 and page 1 covers 6 to 10, according to
                    // FIELD_INDEXES. The last index of a page is a summary line drawn at the
                    // bottom and ends the loop.
                    for (; index <= this.selectedRow && index < VillagePanel.FIELD_INDEXES[this.cursor2]; ++index) {
                        if (index == VillagePanel.FIELD_INDEXES[this.cursor2] - 1) {
                            canvas.setColor(Graphics.rgb(30, 30, 30));
                            canvas.drawStringAligned(this.texts[index], 120.0f, (float)this.bottomY(layout[8]), 2);
                            break;
                        }
                        canvas.setColor(Graphics.rgb(60, 100, 200));
                        canvas.drawString(this.texts[index], (float)textX, (float)(line * 16 + topY));
                        // A field with a level count of 2 keeps its label on one line and puts its
                        // amount, plus the date for index 9, on the next line.
                        if (VillagePanel.LEVEL_COUNTS[index] == 2) {
                            ++line;
                        }
                        if (index == 9) {
                            canvas.setRgb(0, 0, 60);
                            if (this.game.progress.values[56] != 0) {
                                // Progress value 56 counts weeks, at 4 weeks a month and 48 a
                                // year. For example, 53 gives year 53 / 48 + 1 = 2, month 53 / 4 %
                                // 12 + 1 = 2 and week 53 % 4 + 1 = 2. A value of 0 prints no date.
                                canvas.drawString(localize("<0>\u5e74 <1>\u6708 <2>\u5468", this.game.progress.values[56] / 48 + 1 + "\t" + (this.game.progress.values[56] / 4 % 12 + 1) + "\t" + (this.game.progress.values[56] % 4 + 1)), 38.0f, (float)(line * 16 + topY));
                            }
                        }
                        canvas.setColor(Graphics.rgb(0, 0, 60));
                        canvas.drawStringAligned(localize("= + <0>P", Game.formatNumber(this.amounts[index])), valueX, line * 16 + topY, 4);
                        ++line;
                    }
                    final int bottomY = this.bottomY(layout[8]);
                    // The continue button appears only once every field on the page has been
                    // revealed.
                    if (this.selectedRow == VillagePanel.FIELD_INDEXES[this.cursor2]) {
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
                                canvas.drawStringAligned(tabs[tab], (float)(tabX + 26), 33.0f, 2);
                            }
                            else {
                                canvas.setRgb(233, 233, 233);
                                canvas.drawStringAligned(tabs[tab], (float)(tabX + 26), 33.0f, 2);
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
                            Bar.addAreaWith(canvas, 11, col * 78 + 40, row * 54 + 50, (this.animFrame2 + 0) * 79 / 3, (this.animFrame2 + 0) * 56 / 3, this.scrollOffset * 2 + slot | 0x20000, TouchOption.of(16).margin((col == 0) ? 10 : 0, 0, 0, 0));
                            // The grid scrolls by whole rows of two, so an entry's index is
                            // scrollOffset * 2 + slot. For example, scrollOffset 1 and slot 3 give
                            // entry 5.
                            final int index = this.scrollOffset * 2 + slot;
                            if (index < this.dataRows[this.groupIndex].length) {
                                canvas.clipRect((float)(col * 78 + 43), (float)(slot / 2 * 54 + 53 - 1), (float)((this.animFrame2 + 0) * 73 / 3), (float)((this.animFrame2 + 0) * 51 / 3));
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
                                    this.game.drawCard(canvas, card, cardX, card.offsetY + cardY, card.direction, true);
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
                            Bar.addAreaWith(canvas, 3, tab * 53 + 40, 30, 54, 20, 0x50000 | tab, TouchOption.create().margin(0, 0, 30, 0));
                        }
                        // The scroll bar counts rows of two, rounded up, with 3 visible. For
                        // example, 7 entries give 4 rows.
                        Bar.addAreaWith(canvas, 14, 197, 51, 3, 163, 262144, TouchOption.withValues(new int[] { (this.dataRows[this.groupIndex].length + 1) / 2, 3, 131072 }));
                        Bar.addArrowWith(canvas, 19, 48 - this.animFrame % 20 / 5 - 5, 39, this.game.uiSprites.sprites[1], 3, 16, TouchOption.create().margin(50, 5, 20, 20));
                        Bar.addArrowWith(canvas, 19, this.animFrame % 20 / 5 + 192, 39, this.game.uiSprites.sprites[1], 1, 18, TouchOption.create().margin(5, 50, 20, 20));
                        final int left = this.viewport.getOffsetX();
                        // This works out to viewport width minus offsetX, so the bar is inset by
                        // offsetX on both sides. For example, a 320-wide viewport with offsetX 40
                        // gives a bar 240 wide at scale 1.0.
                        final int right = this.viewport.getWidth() + left - this.viewport.getOffsetX() * 2;
                        final int barWidth = right - left;
                        final float barScale = barWidth / 240.0f;
                        final int originX = canvas.getOriginX();
                        final int originY = canvas.getOriginY();
                        // The price bar is drawn in screen space at the bottom of the viewport.
                        // The origin is zeroed for the overlay and restored on the returned
                        // graphics, so the cursor drawn after it uses panel coordinates again.
                        canvas.setOrigin(0, 0);
                        final Graphics overlay = this.game.beginOverlay(canvas);
                        int barY = this.viewport.getHeight() - 22;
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
                                final Card card2 = this.game.cards[rowData[1]];
                                label = card2.name;
                                price = card2.price;
                                final int upkeep = card2.upkeep;
                            }
                            overlay.setRgb(255, 255, 255);
                            overlay.drawString(label, left + 8.0f * barScale, (float)(barY + 6));
                            if (price != -1) {
                                overlay.setRgb(255, 255, 255);
                                // The price turns red when the game cannot afford it.
                                if (!this.game.canAfford(price)) {
                                    overlay.setColor(Graphics.rgb(200, 0, 0));
                                }
                                final String priceText = formatMoney((long)price);
                                barY += 6;
                                overlay.drawStringAligned(priceText, right - 8.0f * barScale, barY, 4);
                            }
                        }
                        final Graphics restored = this.game.endOverlay(overlay, 22);
                        restored.setOrigin(originX, originY);
                        // The cursor is placed relative to the first visible row. It lands in the
                        // grid only while selectedRow is within the six visible slots.
                        final int cursorCol = (this.selectedRow - this.scrollOffset * 2) % 2;
                        final int cursorRow = (this.selectedRow - this.scrollOffset * 2) / 2;
                        this.game.uiSprites.sprites[10].draw(restored, cursorCol * 78 + 109, cursorRow * 54 + 80 - 2, this.game.uiSprites.image);
                    }
                    else if (this.mode == 18) {
                        // Building information
                        final int[] layout = this.drawPagedWindow(canvas, 218, 186, "\u5efa\u7b51\u60c5\u62a5", 8, 24, 21, 4, this.cursor2, this.choices.length);
                        final int type = this.building.type;
                        final int textX = layout[9] + 10;
                        Entry product = null;
                        if (this.profile != null) {
                            // Types 5 and 6 take their product from the output id and type 3 from
                            // the goods id. Without a profile there is no product, so a non-null
                            // product implies a profile.
                            if (type == 5 && this.profile.getOutputId() != -1) {
                                product = this.game.items[this.profile.getOutputId()];
                            }
                            if (type == 3 && this.profile.goodsId != -1) {
                                product = this.game.items[this.profile.goodsId];
                            }
                            if (type == 6 && this.profile.getOutputId() != -1) {
                                product = this.game.items[this.profile.getOutputId()];
                            }
                        }
                        else {
                            product = null;
                        }
                        final int titleY = centerOffset(layout[6]);
                        final int page = this.choices[this.cursor2];
                        if (page == 0) {
                            String name = this.building.name;
                            if (this.cell != null && this.cell.getCustom() != null) {
                                name = this.cell.getCustomName();
                            }
                            if (this.building.upkeep != 0) {
                                canvas.setRgb(30, 30, 30);
                                canvas.drawStringAligned(name, (float)(layout[9] + (150 - layout[9]) / 2), (float)titleY, 2);
                                canvas.setColor(Graphics.rgb(60, 100, 200));
                                canvas.drawStyledString(font("10,,+1"), "维修费", 155.0f, (float)titleY);
                                canvas.setColor(Graphics.rgb(30, 30, 30));
                                canvas.drawStyledStringAligned(font("10,,+1"), (this.building.upkeep == 0) ? "--" : formatMoney((long)this.building.upkeep), (float)layout[7], (float)titleY, 4);
                            }
                            else {
                                canvas.setRgb(30, 30, 30);
                                canvas.drawStringAligned(name, 120.0f, (float)titleY, 2);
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
                            final int width = this.building.getWidth(this.lastPage) - 1;
                            final int height = this.building.getHeight(this.lastPage) - 1;
                            // The building is centred in the box, with a shift of 15 pixels per
                            // unit of width minus height, for the direction stored in lastPage.
                            final int drawX = boxWidth / 2 + boxX - 30 + (width - height) * 30 / 2;
                            final int drawY = boxY + 70 - 29 + this.building.offsetY;
                            this.game.drawBuilding(canvas, this.building, drawX, drawY, this.lastPage, true, null);
                            canvas.resetClip();
                            if (type == 1 && this.profile != null && this.profile.resident != null) {
                                final int residentX = boxWidth / 2 + boxX + 18;
                                final Building resident = this.profile.resident.getResident();
                                final int motion = Game.motionOf(resident, 26);
                                this.game.drawCharacter(canvas, residentX, boxY + 70, motion, this.game.frameOf(resident, 0, this.animFrame, false), resident.variant);
                            }
                            int rowY = layout[6] + 16;
                            if (type == 5 || type == 3 || type == 6) {
                                canvas.setRgb(60, 100, 200);
                                canvas.drawStyledString(font("10,,+1"), "在库", 100.0f, (float)rowY);
                                // Type 6 shows its stock count but no gauge.
                                if (type != 6) {
                                    final int gaugeWidth = layout[7] - 10 - 29 - 129;
                                    this.game.drawGauge(canvas, 129, rowY, gaugeWidth, (this.profile != null) ? this.profile.getStock() : 0, (this.profile != null) ? this.profile.getCapacity() : 0, 0);
                                }
                                canvas.setRgb(30, 30, 30);
                                if (product != null) {
                                    canvas.drawStyledStringAligned(font("10,,+1"), localize("<0>\u4e2a", String.valueOf(this.profile.getStock())), (float)(layout[7] - 10), (float)rowY, 4);
                                }
                                rowY += 20;
                                final int dividerX = layout[7] - 10 - 40;
                                final int rightX = layout[7] - 10;
                                for (int line = 0; line < 2; ++line) {
                                    canvas.setRgb(206, 187, 153);
                                    canvas.drawTableRow((float)rowY, (float)rightX, (float)(rowY + 17 + 1));
                                    canvas.setRgb(206, 187, 153);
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
                                        if (this.building.type == 3) {
                                            canvas.drawStyledStringAligned(font("10,,+1"), "商品", (float)headerX, (float)textY, 2);
                                        }
                                        else {
                                            canvas.drawStyledStringAligned(font("10,,+1"), "生产", (float)headerX, (float)textY, 2);
                                        }
                                        canvas.drawStyledStringAligned(font("10,,+1"), "价格", (float)((rightX - dividerX) / 2 + dividerX), (float)textY, 2);
                                        if (product != null) {
                                            this.game.drawItemIcon(canvas, 103, textY - 1, product.icon);
                                        }
                                    }
                                    else if (product == null) {
                                        canvas.setRgb(30, 30, 30);
                                        canvas.drawStyledStringAligned(font("10,,+1"), "------", (dividerX - 100) / 2 + 100, textY, 2);
                                    }
                                    else {
                                        canvas.setRgb(30, 30, 30);
                                        canvas.drawStyledStringAligned(font("10,,+1"), product.name, (dividerX - 100) / 2 + 100, textY, 2);
                                        canvas.drawStyledStringAligned(font("10,,+1"), formatMoney((long)product.price), (rightX - dividerX) / 2 + dividerX, textY, 2);
                                    }
                                    rowY += 17;
                                }
                            }
                            if (type == 1) {
                                final Animator resident = (this.profile != null) ? this.profile.resident : null;
                                Building building6 = null;
                                if (resident != null) {
                                    building6 = resident.getResident();
                                }
                                canvas.setRgb(60, 100, 200);
                                canvas.drawStyledString(font("10,,+1"), "居民", 100.0f, (float)rowY);
                                canvas.setRgb(30, 30, 30);
                                canvas.drawStyledStringAligned(font("10,,+1"), (resident == null) ? "------" : building6.name, layout[7] - 10 - 36, (float)rowY, 2);
                                int statY = rowY + 25;
                                for (int i = 0; i < Building.PRIMARY_STATS.length; ++i) {
                                    final int stat = Building.PRIMARY_STATS[i];
                                    // Stats alternate between two columns by index.
                                    final int[] cols = this.game.columnRange(100, layout[7] - 10, 10, i % 2, 2);
                                    canvas.setRgb(60, 100, 200);
                                    canvas.drawStyledString(font("10,,+1"), Building.PRIMARY_STAT_NAMES[stat], (float)cols[0], (float)statY);
                                    canvas.setRgb(30, 30, 30);
                                    canvas.drawStyledStringAligned(font("10,,+1"), (building6 == null) ? "--" : String.valueOf(building6.getStat(stat)), cols[1], statY, 4);
                                }
                                statY += 17;
                                for (int i = 0; i < Building.SECONDARY_STATS.length; ++i) {
                                    final int stat = Building.SECONDARY_STATS[i];
                                    final int[] cols = this.game.columnRange(100, layout[7] - 10, 10, i % 2, 2);
                                    canvas.setRgb(60, 100, 200);
                                    canvas.drawStyledString(font("10,,+1"), Building.SECONDARY_STAT_NAMES[stat], (float)cols[0], (float)statY);
                                    canvas.setRgb(30, 30, 30);
                                    canvas.drawStyledStringAligned(font("10,,+1"), (building6 == null) ? "--" : String.valueOf(building6.getStat(stat)), cols[1], statY, 4);
                                }
                            }
                            final int effectY = layout[8] - 5 - 35;
                            final int effect = this.building.getEffectType(0);
                            if (effect != -1) {
                                final int dividerX = layout[7] - 10 - 40;
                                final int rightX = layout[7] - 10;
                                canvas.setRgb(206, 187, 153);
                                canvas.drawTableRow((float)(effectY - 4), (float)rightX, (float)(effectY + 13 + 1));
                                canvas.drawLine(dividerX, effectY - 4, dividerX, effectY + 13);
                                canvas.setRgb(60, 100, 200);
                                canvas.drawStyledStringAligned(font("10,,+1"), Card.EFFECT_NAMES[effect], (dividerX - 100) / 2 + 100, effectY, 2);
                                if (this.profile == null) {
                                    canvas.setRgb(30, 30, 30);
                                    canvas.drawStyledStringAligned(font("10,,+1"), "--", rightX - 10, effectY, 4);
                                }
                                else {
                                    this.game.drawNumber(canvas, 41, (long)this.profile.getValue(1), rightX - 10, effectY, 0, 4);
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
                                    if (this.game.items[material[0]].stock == 0) {
                                        missingMaterial = true;
                                    }
                                }
                            }
                            // Only one note is shown. A missing material comes first, then the
                            // reasons an unselectable building gives, and otherwise the building's
                            // description.
                            if (missingMaterial) {
                                canvas.setRgb(200, 0, 0);
                                canvas.drawStyledStringAligned(font("10,,+1"), "无法获得商品的生产材料", 120.0f, (float)noteY, 2);
                            }
                            else if (!this.canSelect) {
                                if (this.building.hasFlag(32768)) {
                                    canvas.setRgb(200, 0, 0);
                                    canvas.drawStyledStringAligned(font("10,,+1"), "附近没有劳动者居住", 120.0f, (float)noteY, 2);
                                }
                                else if (this.building.type == 3) {
                                    canvas.setRgb(200, 0, 0);
                                    canvas.drawStyledStringAligned(font("10,,+1"), "附近没有工房", 120.0f, (float)noteY, 2);
                                }
                            }
                            else {
                                final String description = this.building.description;
                                if (description != null) {
                                    TextBox.drawWrapped(canvas, description, layout[9] + 8, noteY, layout[7] - layout[9] - 16, noteHeight, Graphics.rgb(30, 30, 30), 4);
                                }
                            }
                            final int bottomY4 = this.bottomY(layout[8]);
                            if (this.profile != null && type == 3) {
                                final int[] button = this.layoutLines(canvas, "更改商品", 120, bottomY4, 2, true, 10, true);
                                Bar.addButton(canvas, button[0], button[1], button[2], button[3]);
                            }
                            if (type == 5) {
                                final int[] button = this.layoutLines(canvas, "查看材料情报", 120, bottomY4, 2, true, 10, true);
                                Bar.addButton(canvas, button[0], button[1], button[2], button[3]);
                            }
                            if (type == 1 && this.profile != null) {
                                int[] button = null;
                                canvas.setRgb(60, 100, 200);
                                if (this.profile.resident == null) {
                                    canvas.drawStringAligned("这所房子是栋空房子", 120.0f, (float)bottomY4, 2);
                                }
                                else {
                                    button = this.layoutLines(canvas, "查看居民的情报", 120, bottomY4, 2, true, 10, true);
                                }
                                if (button != null) {
                                    Bar.addButton(canvas, button[0], button[1], button[2], button[3]);
                                }
                            }
                        }
                        else if (page == 1) {
                            this.drawScrollBar(canvas, layout, this.entries.size(), 7, -1);
                            canvas.setColor(Graphics.rgb(60, 100, 200));
                            canvas.drawString("周围的建筑", (float)textX, (float)titleY);
                            canvas.drawStringAligned(Card.EFFECT_NAMES[this.building.getEffectType(0)], layout[7] - 10, titleY, 4);
                            int lineY = layout[6] + 7;
                            for (int i = 0; i < this.entries.size(); ++i) {
                                // Each entry is {x, y, effect value}, and the map is indexed by
                                // row first. Positive values get a leading "+".
                                final int[] neighbour = (int[])this.entries.elementAt(i);
                                final int cellX = neighbour[0];
                                final int cellY = neighbour[1];
                                final int effectValue = neighbour[2];
                                final Overlay overlay = this.game.map.cells[cellY][cellX];
                                canvas.setRgb(60, 100, 200);
                                canvas.drawStyledString(font("10,,+1"), "(" + StringUtil.convert(String.valueOf(cellX)) + "," + StringUtil.convert(String.valueOf(cellY)) + ")", textX, lineY);
                                canvas.setRgb(60, 100, 200);
                                canvas.drawStyledString(font("10,,+1"), overlay.getCard().name, textX + 50, lineY);
                                canvas.setColor(Graphics.rgb(30, 30, 30));
                                canvas.drawStyledStringAligned(font("10,,+1"), ((effectValue > 0) ? "+" : "") + effectValue, layout[7] - 10 - 12, lineY, 4);
                                lineY += 16;
                                canvas.setColor(Graphics.rgb(206, 187, 153));
                                canvas.drawLine(layout[9] + 2, lineY - 3, layout[7] - 3, lineY - 3);
                            }
                            final int bottomY = this.bottomY(layout[8]);
                            canvas.setRgb(60, 100, 200);
                            canvas.drawStringAligned("从周围收到的影响", 120.0f, (float)bottomY, 2);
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
                        canvas.drawStringAligned("材料", (float)materialX, (float)titleY, 4);
                        canvas.drawStringAligned("价格", (float)(layout[7] - 6), (float)titleY, 4);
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
                                goods = this.game.items[this.ids[index]];
                            }
                            if (this.selectedRow == index) {
                                canvas.setColor(Game.colorSelection);
                                canvas.fillRectBetween(textX + 20 - 1, lineY - 1, layout[7] - 10 + 1, lineY + 12 + 1);
                            }
                            final int nameX = textX + 20;
                            Bar.addAreaWith(canvas, 11, nameX - 1, lineY - 1, layout[7] - 10 - nameX + 2, 14, 0x20000 | index, TouchOption.of(16));
                            canvas.setColor((this.selectedRow == index) ? Game.colorSelectedText : Game.colorText);
                            if (goods == null) {
                                canvas.drawStyledStringAligned(font("10,,+1"), "[ 停止贩卖 ]", layout[9] + layout[10] / 2, (float)lineY, 2);
                            }
                            else {
                                this.game.drawItemIcon(canvas, textX - 1, lineY - 1, goods.icon);
                                canvas.drawStyledString(font("10,,+1"), goods.name, (float)nameX, (float)lineY);
                                int material = goods.materials.length - 1;
                                int slot = 0;
                                // Materials are drawn right to left, 15 pixels apart, so the last
                                // material sits at materialX.
                                while (material >= 0) {
                                    final int[] materialData = goods.materials[material];
                                    final int iconX = materialX - slot * 15;
                                    this.game.uiSprites.drawFrameAligned(canvas, iconX, lineY - 1, 20, this.game.items[materialData[0]].icon, 4);
                                    this.game.drawNumber(canvas, 62, (long)materialData[1], iconX + 0, lineY + 12 + 0, 0, 68);
                                    material--;
                                    slot++;
                                }
                                canvas.drawStyledStringAligned(font("10,,+1"), formatMoney((long)goods.price), (float)(layout[7] - 10), (float)lineY, 4);
                            }
                            if (this.selectedRow == index) {
                                this.game.uiSprites.sprites[11].draw(canvas, textX - 10, lineY + 6, this.game.uiSprites.image);
                            }
                            index++;
                            lineY += 18;
                        }
                        final int separatorY = layout[8] - 20;
                        canvas.setColor(Game.colorLine);
                        canvas.drawLine(layout[9] + 2, separatorY, layout[7] - 3, separatorY);
                        canvas.drawLine(layout[9] + 10 + 24 + 5, separatorY, layout[9] + 10 + 24 + 5, layout[8] - 3);
                        final int materialY = separatorY + 4;
                        canvas.setRgb(60, 100, 200);
                        canvas.drawStyledString(font("10,,+1"), "材料", (float)(layout[9] + 10), (float)materialY);
                        // selectedRow must index ids, because it is read here without a bounds
                        // check.
                        if (this.ids[this.selectedRow] != -1) {
                            final Entry goods = this.game.items[this.ids[this.selectedRow]];
                            for (int i = 0; i < goods.materials.length; ++i) {
                                final int[] materialData = goods.materials[i];
                                final Entry material = this.game.items[materialData[0]];
                                final int[] cols = this.game.columnRange(layout[9] + 10 + 24 + 5 + 5, layout[7] - 10, 10, i, goods.materials.length);
                                final String text = localize("<0> <1>\u4e2a", material.name + "\t" + materialData[1]);
                                final int colLeft = cols[0];
                                final int iconX = (cols[1] - cols[0]) / 2 + colLeft - 34;
                                this.game.uiSprites.drawFrame(canvas, iconX, materialY - 1, 20, material.icon);
                                canvas.setRgb(30, 30, 30);
                                canvas.drawStyledString(font("10,,+1"), text, (float)(iconX + 20), (float)materialY);
                            }
                        }
                        final int bottomY6 = this.bottomY(layout[8]);
                        boolean missingMaterial = false;
                        if (this.ids[this.selectedRow] != -1) {
                            final Entry goods = this.game.items[this.ids[this.selectedRow]];
                            for (int i = 0; i < goods.materials.length; ++i) {
                                final int[] materialData = goods.materials[i];
                                if (this.game.items[materialData[0]].stock == 0) {
                                    missingMaterial = true;
                                }
                            }
                        }
                        if (missingMaterial) {
                            canvas.setRgb(200, 0, 0);
                            canvas.drawStringAligned("材料无法获取", 120.0f, (float)bottomY6, 2);
                        }
                        else {
                            canvas.setRgb(60, 100, 200);
                            canvas.drawStringAligned("点击更改商品", 120.0f, (float)bottomY6, 2);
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
            // Mode 10 shows its buttons only once phase2 is 2.
            if (this.mode != 10 || this.phase2 == 2) {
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
                    canvas.drawStringAligned(this.labels[i], buttonX, 155.0f, 2);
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
     * Builds a message-box panel (mode 1) with the given title and content.
     */
    public static VillagePanel create(final String title, final String content) {
        final VillagePanel villagePanel = new VillagePanel();
        villagePanel.mode = 1;
        villagePanel.setContent(title, content);
        return villagePanel;
    }

    private static TextBox createTitle(final int n, final String s) {
        return createTextBox(172, 60, 3000, n, 4, s, true);
    }
}
