package app.village;

import model.Icon;
import screen.Game;

import java.io.IOException;
import kairo.android.ui.Font;
import kairo.android.ui.TextBox;
import kairo.android.ui.ImageSet;

public final class VillagePanel extends BasePanel {

    public String title;
    public int idx;
    public int mode;
    private int offsetY;
    private int offsetX;
    /** selected slot column in column type 8 */
    public int count2;
    public int cursor2;

    private TextBox panel;

    private int scrollOffset;
    public Icon icon;

    public int[] ids;
    private int[] costs;
    private int[] values;
    private ImageSet[] widgets;
    private int animFrame;
    private int animTicks;
    public model.Group group;

    private int animFrame2;
    private int itemCount;
    public data.Animator animator;
    private int selectedRow;
    private int count;

    /**
     * The parameter named values hides the field of the same name. Index 6 is used as the top, 7
     * as the right, 8 as the bottom and 9 as the left of the panel.
     */
    private static void drawFrame(kairo.android.ui.Painter sp, int[] values, int first, int second, int color) {
        graphics.Bar.addArea(sp, 12, values[7] + 2, values[6] + 1, 3, values[8] - values[6] - 2 + 0, 0x40000, kairo.android.param.Params.of(new int[] { first, second, color }));
    }

    /**
     * The parameter i is the y of the separator line. Text starts 4 px below it. A null entry
     * draws only the two lines.
     */
    private void drawItemDetail(kairo.android.ui.Painter sp, int[] values, int i, model.Entry entry) {
        sp.setColor(Game.BORDER_FRAME);
        sp.drawLine(values[9] + 2, i, values[7] - 3, i);

        sp.drawLine(values[9] + 10 + 24 + 6, i, values[9] + 10 + 24 + 6, values[8] - 3);

        int textY = i + 4;
        if (null != entry) {
            String strName = "";
            if (1 == entry.category) {
                strName = model.Entry.SUB_TYPE_NAMES[entry.subType];
            } else if (3 == entry.category) {
                strName = "\u4f53";
            } else if (2 == entry.category) {
                strName = "\u5934";
            } else if (4 == entry.category)
                strName = "\u7279\u6b8a";
            int nX = values[9] + 10;
            sp.setColor(0x3c, 100, 200);
            sp.drawText(Font.get("10,,+1"), strName, nX + 12, textY, 2);
            int statX = nX + 24 + 20;
            int[] statIds = null;
            int column = 0;
            if (3 == entry.category || 2 == entry.category)
                statIds = model.Entry.ARMOR_STAT_ORDER;
            else
                statIds = model.Entry.STAT_ORDER;
            for (int k = 0; k < statIds.length; k++) {
                int statId = statIds[k];
                // Zero stats are skipped and do not use up a column. Negative values are red,
                // positive ones get a leading "+".
                if (0 != entry.stats[statId]) {
                    int[] bounds = UiUtil.columnBounds(statX, values[7] - 15, 20, column, 2);
                    sp.setColor(0x3c, 100, 200);
                    // Stats 4 and 5 take their label from M; all others use L.
                    if (statId != 4 && statId != 5)
                        sp.drawText(Font.get("10,,+1"), model.Building.L[statId], bounds[0], textY);
                    else
                        sp.drawText(Font.get("10,,+1"), model.Building.M[statId], bounds[0], textY);
                    if (0 > entry.stats[statId])
                        sp.setColor(0xc8, 0, 0);
                    else
                        sp.setColor(30, 30, 30);
                    sp.drawText(Font.get("10,,+1"), ((0 < entry.stats[statId] ? "+" : "") + entry.stats[statId]), bounds[1], textY, 4);
                    column++;
                }
            }
            if (0 != entry.power) {
                // Power is always placed in column 0, wherever the stats before it ended.
                int[] powerBounds = UiUtil.columnBounds(statX, values[7] - 15, 20, 0, 2);
                sp.setColor(0x3c, 100, 200);
                sp.drawText(Font.get("10,,+1"), "\u5a01\u529b", powerBounds[0], textY);
                sp.setColor(30, 30, 30);
                sp.drawText(Font.get("10,,+1"), entry.power, powerBounds[1], textY, 4);
            }
        }
    }

    /**
     * This shows seven rows and has no active flags, so only building.state decides the
     * highlighted sprite.
     */
    private void drawItemList(kairo.android.ui.Painter sp, int[] values, int columnType, int[] ids2) {
        this.drawItemListPage(sp, values, columnType, ids2, 7, null);
    }

    private void drawItemListPage(kairo.android.ui.Painter sp, int[] values, int columnType,
            int[] itemIds, int maxRows, boolean[] activeFlags) {
        int xStart = values[9] + 10;

        if (8 != columnType) {
            drawFrame(sp, values, itemIds.length, maxRows, 131072);
        } else {
            graphics.Bar.addArea(sp, 16, values[7] + 2, values[6] + 1, 3, values[8] - values[6] - 2, 262144, kairo.android.param.Params.of(new int[] { itemIds.length, maxRows, 131072 }));
        }

        int iColumn = values[6] - 16;
        this.game.sprites.drawPart(sp, xStart + 35, iColumn, 23, 4);
        sp.setColor(60, 100, 200);
        if (0 == columnType) {
        } else if (1 == columnType) {
            // Columns are right-aligned from values[7] - 5, each 30 px further left. With three
            // entries, col 0 lands at values[7] - 65.
            for (int col = 0; col < model.Building.Q.length; col++) {
                int statId = model.Building.Q[col];
                sp.drawText(model.Building.L[statId], (values[7] - 5
                                + (col - model.Building.Q.length + 1) * 30), iColumn, 4);
            }
        } else if (2 == columnType) {
            sp.drawText(Font.get("10,,+1"), model.Building.N[4], xStart + 90, iColumn, 4);
            sp.drawText(Font.get("10,,+1"), model.Building.N[5], xStart + 90
                            + 25, iColumn, 4);
            for (int col = 0; col < 4; col++) {
                if (kairo.android.util.LocaleUtil.isChinese())
                    sp.drawText(model.Building.ae[col], (values[7] - 5
                                + (col - 4 + 1) * 15 - 7), iColumn, 2);
                else
                    sp.drawText(Font.get("10,,+1"), model.Building.ae[col], values[7]
                                + 5 + (col - 4 + 1) * 20 - 7, iColumn, 2);
            }
        } else if (8 == columnType) {
            sp.drawText(Font.get("10,,+1"), (kairo.android.util.LocaleUtil.localize(model.Building.N[0])).trim(), xStart + 60, iColumn, 4);
            sp.drawText(Font.get("10,,+1"), model.Building.N[4], xStart + 60
                            + 24, iColumn, 4);
            sp.drawText(Font.get("10,,+1"), model.Building.N[5], xStart + 60
                            + 48, iColumn, 4);
            for (int col = 0; col < 4; col++) {
                sp.setColor(0x3c, 100, 200);
                // The header label for slot col lines up with that slot's icon column below (18 px
                // steps). The non-Chinese layout widens to 21 px and shifts 10 px right.
                int labelX = (values[7] - 5 + (col - 4 + 1) * 18);
                if (!kairo.android.util.LocaleUtil.isChinese())
                    labelX = (values[7] + 5 + (col - 4 + 1) * 21);
                // The header of the column picked by count2 is highlighted on every page,
                // whichever row is selected.
                if (this.count2 == col) {

                    sp.setColor(Game.selectFrame);
                    sp.fillRect((labelX - 15 - 1), (iColumn - 1), 14.0F, 14.0F);

                    sp.setColor(Game.cursorFrame);
                }
                sp.drawText(Font.get("10,,+1"), model.Building.ae[col], (labelX - 8),
                        iColumn, 2);

            }
        } else if (3 == columnType) {
            sp.drawText("\u4e60\u5f97\u6280\u80fd", values[7] - 10, iColumn, 4);
        } else if (4 == columnType) {
            sp.drawText("\u8d39\u7528", values[7] - 10, iColumn, 4);
        } else if (5 == columnType) {
            sp.drawText("\u4f53\u529b", (float) (xStart + 73), (float) iColumn);
            sp.drawText("\u653b", values[7] - 70, iColumn, 4);
            sp.drawText("\u9632", values[7] - 45, iColumn, 4);
            sp.drawText("\u914d\u5c5e", values[7] - 10, iColumn, 4);
        } else if (6 == columnType) {
            sp.drawText("\u914d\u5c5e\u4e8e", (float) (xStart + 90), (float) iColumn);
            sp.drawText("\u8d39\u7528", values[7] - 10, iColumn, 4);
        } else if (7 == columnType) {
            sp.drawText("\u8d39\u7528", values[7] - 10, iColumn, 4);
        }
        // area of the selected slot, added after all rows
        int[] pendingBar = null;
        int iPos = values[6] + 9;
        byte iconBaseline = 13;
        // Only the window from scrollOffset is drawn, at most maxRows rows and never past the end
        // of itemIds. An empty list draws headers only. Each row is 16 px below the previous one.
        for (int row = this.scrollOffset; (row < this.scrollOffset
                + maxRows && row < itemIds.length); row++) {
            model.Building building = this.game.buildings[itemIds[row]];
            if (this.selectedRow == row) {
                sp.setColor(Game.selectFrame);
                // The right edge of the selection fill depends on the column type: 2 and 8 stop
                // before the slot icons, and type 5 gets 5 px more outside Chinese.
                int nX = (values[7] - 10 + 1);
                if (2 == columnType) {
                    nX = (values[7] - 60 - 10);
                }
                if (8 == columnType)
                    nX = (values[7] - 72 - 10);
                if (5 == columnType && !kairo.android.util.LocaleUtil.isChinese())
                    nX += 5;
                sp.fillRegion((xStart + 2 * 10 - 1), iPos - 1, nX, iPos + 12 + 1);
            }
            // The row area id is 0x20000 combined with the row index. Column type 8 adds per-slot
            // areas instead.
            if (8 != columnType)
                graphics.Bar.addArea(sp, 11, xStart - 1, iPos - 1, values[7] - 10
                                - xStart + 1, 14, 131072 | row);
            // The clip starts 3 px above the row (iPos + 13 - 16), so the character sprite cannot
            // paint into the row above. It is reset right after the sprite.
            sp.clipRect(0.0F, iPos + iconBaseline - 16, 240.0F, 240.0F);
            // With activeFlags null, only building.state 3 selects this branch. That branch draws
            // the character 5 px further right and adds sprite 21 at the left edge.
            if ((activeFlags != null && activeFlags[row])
                    || 3 == building.state) {

                this.game.drawCharacter(sp, xStart + 12, iPos + iconBaseline, 1, 1, building.imageId, -1);
                this.game.sprites.drawSprite(sp, (xStart - 3 - 3), iPos, 21, 0);
            } else
                this.game.drawCharacter(sp, xStart + 7, iPos + iconBaseline, 1, 1, building.imageId, -1);

            sp.resetClip();

            this.game.drawNumber(sp, 62, (long) building.level, xStart + 35, iPos + 2, 0, 4);
            sp.setColor(this.selectedRow == row ? Game.cursorFrame
                    : Game.idleFrame);
            sp.setColor(this.selectedRow == row ? Game.cursorFrame
                    : Game.idleFrame);

            if (0 == columnType) {
                sp.drawText(Font.get("10,,+1"), building.name, xStart + 40,
                        iPos);
            } else if (1 == columnType) {
                sp
                        .drawText(Font.get("10,,+1"), building.label, xStart + 40, iPos);
                for (int col = 0; col < model.Building.Q.length; col++) {
                    int statId = model.Building.Q[col];
                    sp.drawText(Font.get("10,,+1"), building.getStat(statId), (values[7] - 10)
                                    + (col - model.Building.Q.length + 1)
                                            * 30, iPos, 4);
                }
            } else if (2 == columnType) {
                sp.drawText(Font.get("10,,+1"), building.label, xStart + 40, iPos);
                sp.drawText(Font.get("10,,+1"), building.getStat(4), xStart + 90,
                        iPos, 4);
                sp.drawText(Font.get("10,,+1"), building.getStat(5), xStart + 90
                                + 25, iPos, 4);
                for (int slot = 0; slot < 4; slot++) {
                    // Four icons 15 px apart end at values[7] - 21. For example, slot 0 sits at
                    // values[7] - 66.
                    int nX = (values[7] - 5 + (slot - 4 + 1) * 15 - 2 - 14);
                    int nY = iPos - 2;
                    // An equipment value of -1 marks an empty slot and shows sprite 71. Any other
                    // value indexes game.images.
                    if (building.equipment[slot] == -1)
                        this.game.sprites.drawSprite(sp, nX, nY, 71);
                    else {

                        this.game.drawIcon(sp, nX, nY, this.game.images[building.equipment[slot]].iconId);
                    }
                }
            } else if (8 == columnType) {
                sp.drawText(Font.get("10,,+1"), building.getStat(0), xStart + 60, iPos, 4);

                sp.drawText(Font.get("10,,+1"), building.getStat(4), xStart+ 60 + 24, iPos, 4);

                sp.drawText(Font.get("10,,+1"), building.getStat(5), xStart+ 60 + 48, iPos, 4);

                int cursorX = 0;
                for (int slot = 0; slot < 4; slot++) {
                    // With 18 px steps, slot 0 ends up at values[7] - 75 and slot 3 at values[7] -
                    // 21.
                    int slotX = (values[7] - 5 + (slot - 4 + 1) * 18);

                    slotX = slotX - 2 - 14;

                    int slotY = iPos - 2;
                    if (this.count2 == slot
                            && this.selectedRow == row) {
                        sp.setColor(Game.selectFrame);
                        sp.strokeRect((slotX - 1), (slotY - 1), 16.0F, 16.0F);
                        cursorX = slotX;
                    }
                    int barX = slotX - 2;
                    int iTop = 0;
                    int iBottom = 0;
                    int iRight = 0;
                    int iLeft = 0;
                    // Only the selected slot of the selected row gets 3 px insets on all sides.
                    if (this.count2 == slot
                            && this.selectedRow == row) {
                        iLeft = iRight = iTop = iBottom = 3;
                    }
                    // Slot 0 stretches its left inset back to the row highlight's left edge
                    // (xStart + 19), so the whole row left of the first slot belongs to slot 0's
                    // area.
                    if (slot == 0)
                        iLeft = barX - (xStart + 2 * 10 - 1);
                    if (3 == slot)
                        iRight = 5;
                    // The selected slot's area is only recorded here and added after the loop.
                    // Every other slot is added at once.
                    if (this.count2 == slot
                            && this.selectedRow == row)
                        pendingBar = (new int[] { barX, (slotY - 1), 18, 16, (0x160000 | kairo.android.util.Bytes.pack(
                                        (byte) row, (byte) slot)), iLeft, iRight, iBottom, iTop });

                    else
                        graphics.Bar.addArea(sp, 27, barX, (slotY - 1), 18, 16, kairo.android.util.Bytes.pack((byte) row, (byte) slot) | 0x160000, kairo.android.param.Params.create(18).insets(
                                        iLeft, iRight, iBottom, iTop));
                    if (building.equipment[slot] == -1)
                        this.game.sprites.drawSprite(sp, slotX, slotY, 71);
                    else

                        this.game.drawIcon(sp, slotX, slotY, this.game.images[building.equipment[slot]].iconId);
                }

                // cursorX is only set when this row is selected, so the pointer sits 20 px right
                // of the selected slot.
                if (this.selectedRow == row) {
                    if (Game.isFocused(this))
                        this.game.sprites.animations[10].draw(sp, cursorX + 20, (iPos - 2 + 6), this.game.sprites.frame);
                }
            } else if (3 == columnType) {
                sp.drawText(Font.get("10,,+1"), building.name, xStart + 40,
                        iPos);
                int skillX = values[7] - 10 - 48;
                // A skillId of -1 shows a grey dash placeholder instead of the skill icon and
                // name.
                if (building.skillId == -1) {
                    sp.setColor(128, 128, 128);
                    sp.drawText(Font.get("10,,+1"), "--------", skillX, iPos);
                } else {
                    Icon skill = building.getSkill();
                    this.game.sprites.drawSprite(sp, (skillX - 20), iPos - 2, 20, skill.iconId);
                    sp.setColor(30, 30, 30);
                    sp.drawText(Font.get("10,,+1"), skill.name, skillX, iPos);
                }
            } else if (4 == columnType) {
                sp.drawText(Font.get("10,,+1"), building.name, xStart + 40,
                        iPos);
                sp.drawText(Font.get("10,,+1"), formatNumber((long) building.getCost()), (values[7] - 10), iPos, 4);
            } else if (5 == columnType) {
                sp
                        .drawText(Font.get("10,,+1"), building.label, xStart + 40, iPos);
                sp.drawText(Font.get("10,,+1"), building.getStat(0), (xStart + 73 + 24 - 5), iPos, 4);
                sp.drawText(Font.get("10,,+1"), building.getStat(4), values[7] - 70, iPos, 4);
                sp.drawText(Font.get("10,,+1"), building.getStat(5), values[7] - 45, iPos, 4);
                sp.drawText(Font.get("10,+5,+1"), model.Group.NAMES[building.getGroupIndex()], (values[7] - 10), iPos, 4);
            } else if (6 == columnType) {
                sp
                        .drawText(Font.get("10,,+1"), building.label, xStart + 40, iPos);
                int groupIndex = building.getGroupIndex();
                this.game.gauges.draw(sp, (xStart + 90), iPos + 12, 15, groupIndex * 2);
                sp.drawText(Font.get("10,,+1"), model.Group.NAMES[groupIndex], (xStart + 90 + 10), iPos);
                sp.drawText(Font.get("10,,+1"), formatNumber((long) building.getTransferCost(this.group)), (values[7] - 10), iPos, 4);
            } else if (7 == columnType) {
                sp.drawText(Font.get("10,,+1"), building.name, xStart + 40,
                        iPos);
                // Buildings with no move cost leave the cost column blank. An unaffordable cost is
                // drawn in red.
                if (!building.hasNoMoveCost()) {
                    int moveCost = building.getMoveCost();
                    if (!this.game.canAfford(moveCost))
                        sp.setColor(200, 0, 0);
                    sp.drawText(Font.get("10,,+1"), formatNumber((long) moveCost), values[7] - 10, iPos, 4);
                }
            }
            // This reads this.ids, not itemIds. The length check keeps ids[selectedRow] from being
            // read on an empty list. Column type 8 is excluded because it draws its own pointer
            // beside the slot cursor.
            if (Game.isFocused(this) && this.selectedRow == row
                    && this.ids.length > 0 && this.ids[this.selectedRow] > -10 && columnType != 8)
                this.game.sprites.animations[11].draw(sp, xStart - 12, (int) (iPos + 6), this.game.sprites.frame);
            iPos += 16;
        }

        if (null != pendingBar) {
            graphics.Bar.addArea(sp, 27, (int) pendingBar[0], (int) pendingBar[1], (int) pendingBar[2], (int) pendingBar[3], (int) pendingBar[4], kairo.android.param.Params.create(18).insets(
                            (int) pendingBar[5], (int) pendingBar[6], (int) pendingBar[7],
                            (int) pendingBar[8]));

        }
    }

    private int[] layoutText(Font font, kairo.android.ui.Painter s, String row, int x,
            int y, int width, boolean flag, int row2, boolean flag2) {
        return UiUtil.drawWrappedText(font, s, row, x, y, width, flag, row2, flag2, this, this.animFrame);
    }

    private int[] layoutTextDefault(Font font, kairo.android.ui.Painter s, String s2, int x,
            int y, boolean b, boolean b2) {
        // Defaults to a width argument of 4 and a row argument of 1.
        return this.layoutText(font, s, s2, x, y, 4, b, 1, b2);
    }

    private int[] layoutLines(kairo.android.ui.Painter s, String s2, int x, int y, int width,
            boolean b, int row, boolean b2) {
        return UiUtil.drawWrappedText(s, s2, x, y, width, b, row, b2, this, this.animFrame);
    }

    private int[] layoutLinesDefault(kairo.android.ui.Painter s, String s2, int x, int y,
            boolean b, boolean b2) {
        return UiUtil.drawWrappedText(s, s2, 100, x, y, 2, b, b2, this, this.animFrame);
    }

    public static VillagePanel create(int idx, String jobNames) {
        Game instance = Game.getInstance();
        String jobName = instance.formatText(instance.texts[idx], jobNames);
        VillagePanel result = new VillagePanel();
        result.mode = 11;
        result.offsetY = 0;
        result.offsetX = 0;
        result.selectedRow = 0;
        result.title = jobName;
        result.panel = VillagePanel.createTextBox(146, 106, 3000, kairo.android.ui.Painter.rgb(0x25, 0x23, 0x36), 6, result.title, false);
        result.panel.layout();
        result.cursor2 = 0;
        // Integer division rounds twice. For example, a height of 120 gives 126 / 18 = 7, then (7
        // + 5) / 6 = 2. A height of 102 gives 6, then 11 / 6 = 1.
        result.itemCount = ((result.panel.getHeight() + 6) / 18 + 5) / 6;
        return result;
    }

    /**
     * The argument is first mapped through costs, so widgets is indexed by the mapped value. Only
     * one ImageSet is kept loaded: a miss releases and clears every slot before loading the new
     * one, and it also resets animTicks and zeroes the values field. A hit does nothing.
     */
    private void loadImageSet(int imageIndex) throws IOException {
        imageIndex = this.costs[imageIndex];
        if (null == this.widgets[imageIndex]) {
            for (int k = 0; k < this.widgets.length; k++) {
                if (null != this.widgets[k])
                    this.widgets[k].release();
                this.widgets[k] = null;
            }
            this.widgets[imageIndex] = new ImageSet("img" + imageIndex + ".inf", "seb" + imageIndex + ".inf");
            this.widgets[imageIndex].load(kairo.android.content.ResourceLoader.create(1, 3));
            this.animTicks = 0;
            if (null != this.values) {
                for (int k = 0; k < this.values.length; k++)
                    this.values[k] = 0;
            }
            // In mode 7 the count depends on the loaded image set. Indices other than 0 to 2 leave
            // count unchanged.
            if (7 == this.mode) {
                if (0 == imageIndex)
                    this.count = 3;
                if (1 == imageIndex)
                    this.count = 4;
                if (2 == imageIndex)
                    this.count = 4;
            }

        }
    }
}
