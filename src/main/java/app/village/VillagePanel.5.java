package app.village;

import data.Animator;
import graphics.Bar;
import model.Building;
import model.Card;
import model.Entry;
import model.Group;
import model.Icon;
import screen.Game;

import kairo.android.motion.Tween;
import kairo.android.touch.TouchSpec;
import kairo.android.ui.Graphics;
import kairo.android.util.Bits;

// Village panel: paints the detail page chosen by the current mode.
public final class VillagePanel extends BasePanel {

    private int scrollOffset;
    private int animFrame;
    private int animFrame2;
    public int count2;
    public int depth;
    public int kind;
    public String title;
    public String[] entries2;
    public int cursor2;
    public Animator animator;
    public Building ownerUnit;
    public Icon effectList;
    public int[] ids;
    public int[] counts;
    public int[][] columnIds;
    public int mode;
    private int selectedRow;

    /**
     * Paints one detail page picked by mode. Modes 32 to 39, 41 and 45 have their own branch, and
     * any other value falls through to drawPanel. In every branch, dims[9] and dims[7] serve as
     * the left and right inner edges, and dims[6] and dims[8] as the content top and bottom.
     */
    private void drawPage(Graphics c) {
        if (mode == 32) {
            // 研究
            int[] dims = drawWindow(c, 218, 186, "\u7814\u7a76", 8, 24, 21, 4);
            // Icons sit at itemX and the row text starts 20 px further right. The cursor fill, the
            // touch area and the text all share that text x.
            int itemX = dims[9] + 10;
            drawFrame(c, dims, ids.length, 6, 131072);
            int headerY = centerOffset(dims[6]);
            c.setColor(Graphics.rgb(60, 100, 200));
            c.drawString("\u8d39\u7528", dims[7] - 10, headerY, 4);
            int rowY = dims[6] + 10;
            // With an empty list the loop below draws no rows. selectedRow < ids.length is then
            // false for any non-negative row, so no detail is shown and the footer falls to the
            // default prompt.
            if (ids.length == 0) {
                c.setColorRgb(30, 30, 30);
                c.drawString(font("10,,+1"), "\u6ca1\u6709\u53ef\u4ee5\u7814\u7a76\u7684\u9879\u76ee", 120.0F, rowY, 2);
            }
            // At most 6 rows are drawn, starting at scrollOffset, and the list length also bounds
            // the loop. For example, scrollOffset 3 with 7 ids draws entries 3 to 6, 16 px apart.
            for (int i = scrollOffset; i < scrollOffset + 6 && i < ids.length; ++i) {
                Entry e = screen.items[ids[i]];
                if (selectedRow == i) {
                    c.setColor(Game.COLOR_CURSOR_BG);
                    c.fillRect(itemX + 20 - 1, rowY - 1, dims[7] - 10 - (itemX + 20) + 1, 14.0F);
                }
                int textX = itemX + 20;
                // The tag is 0x20000 | i, where i is the list index rather than the visible row. A
                // tap therefore names the entry directly whatever the scroll position.
                Bar.addArea(c, 11, textX - 1, rowY - 1, dims[7] - 10 - textX + 2, 14, 0x20000 | i, TouchSpec.of(16));
                screen.icons.drawSpriteFrame(c, itemX, rowY - 1, 20, e.currentIcon());
                c.setColorRgb(30, 30, 30);
                // The cursor text colour is chosen after the dark default, so it overrides it for
                // the selected row.
                if (selectedRow == i) {
                    c.setColor(Game.COLOR_CURSOR_TEXT);
                }
                c.drawString(font("10,,+1"), e.name, textX, rowY);
                // The red check comes after the name is drawn, so only the cost turns red when it
                // cannot be afforded.
                if (!screen.canAfford(e.researchCost)) {
                    c.setColorRgb(200, 0, 0);
                }
                c.drawString(font("10,,+1"), formatAmount((long) e.researchCost), dims[7] - 10, rowY, 4);
                if (e.marked) {
                    screen.icons.drawSprite(c, itemX - 6, rowY - 2, 28);
                    counts[e.id]++;
                }
                if (selectedRow == i) {
                    screen.icons.sprites[11].draw(c, itemX - 10, rowY + 6, screen.icons.tick);
                }
                rowY += 16;
            }
            int lineY = dims[8] - 21;
            Entry selectedEntry;
            // selectedRow may point past the list, for example on an empty list. The entry is left
            // null then, and every later use checks for null.
            if (selectedRow < ids.length) {
                selectedEntry = screen.items[ids[selectedRow]];
            } else {
                selectedEntry = null;
            }
            if (selectedEntry != null) {
                c.setColor(Game.COLOR_RULE);
                c.drawLine(dims[9] + 2, lineY, dims[7] - 3, lineY);
                // Type 7 entries list their materials in two columns, using k as the column index
                // for columnRange. pair[0] is an index into screen.items and pair[1] is the count
                // shown next to it.
                if (selectedEntry.type == 7) {
                    int ty = lineY + 4;
                    c.setColorRgb(60, 100, 200);
                    for (int k = 0; k < selectedEntry.materials.length; ++k) {
                        int[] pair = selectedEntry.materials[k];
                        int[] xs = screen.columnRange(dims[9] + 10, 140, 10, k, 2);
                        c.setColorRgb(60, 100, 200);
                        c.drawString(screen.items[pair[0]].name, (float) xs[0], (float) ty);
                        c.setColorRgb(30, 30, 30);
                        c.drawString(formatCount("<0>\u4e2a", pair[1]), xs[1], ty, 4);
                    }
                    c.setColorRgb(60, 100, 200);
                    c.drawString("\u552e\u4ef7", dims[7] - 50, ty, 4);
                    c.setColorRgb(30, 30, 30);
                    c.drawString(formatAmount((long) selectedEntry.price), dims[7] - 10, ty, 4);
                } else if (selectedEntry.isEquipment()) {
                    drawItemDetail(c, dims, lineY, selectedEntry);
                } else {
                    c.setColorRgb(60, 100, 200);
                    String s = selectedEntry.description;
                    int ty = lineY + 4;
                    c.drawText(s, ty);
                }
            }
            int descY = bottomY(dims[8]);
            // The type 7 footer names screen.buildings[shops[0]], so such an entry needs at least
            // one element in shops.
            if (selectedEntry != null && selectedEntry.type == 7) {
                c.setColorRgb(30, 30, 30);
                String name = screen.buildings[selectedEntry.shops[0]].name;
                c.drawText(format("<co=60,100,200><0></co>\u53ef\u4ee5\u8d29\u5356\u4e86", name), descY);
            } else if (selectedEntry != null && selectedEntry.isEquipment()) {
                c.setColorRgb(60, 100, 200);
                c.drawText(selectedEntry.description, descY);
            } else {
                c.setColorRgb(60, 100, 200);
                c.drawString("\u70b9\u51fb\u5f00\u59cb\u7814\u7a76", 120.0F, descY, 2);
            }
        } else if (mode == 33) {
            // 兵力的增强
            int[] dims = drawWindow(c, 218, 131, "\u5175\u529b\u7684\u589e\u5f3a", 8, 8, 21, 4);
            Group grp = screen.groups[0];
            // ids[selectedRow] is read with no range check, so this page needs a non-empty ids and
            // an in-range selectedRow.
            int selectedId = ids[selectedRow];
            int rowY = dims[6] + 10;
            screen.backdrop.draw(c, dims[9] + 5 + 2, dims[6] + 5 + 2, 24, 1);
            // The clip keeps the character inside the 50 x 72 backdrop box. It is reset right
            // after the character is drawn.
            c.setClip(dims[9] + 5 + 2, dims[6] + 5 + 2, 50.0F, 72.0F);
            int ux = dims[9] + 5 + 20;
            int uy = dims[6] + 5 + 72 - 5;
            Building u = Building.PRESETS[grp.types[selectedId]][0];
            // Kinds 0 and 2 play the idle motion. Kind 1 plays motion 21: a 12-frame loop for the
            // first 36 frames (three cycles), then frame 100 from then on. For example, animFrame2
            // 25 gives frame 1 and animFrame2 40 gives frame 100.
            if (kind == 0 || kind == 2) {
                screen.drawCharacter(c, ux, uy, Game.imageId(u, 26), screen.frameIndex(u, 3, animFrame2, false), u.id);
            } else if (kind == 1) {
                int loop = animFrame2 % 12;
                int frame = animFrame2 >= 36 ? 100 : loop;
                screen.drawCharacter(c, ux, uy, Game.imageId(u, 26), screen.frameIndex(u, 21, frame, false), u.id);
            }
            c.resetClip();
            int rx = dims[9] + 65;
            if (kind == 0 || kind == 2) {
                for (int i = 0; i < ids.length; ++i) {
                    int typeId = ids[i];
                    // A type is usable only when flags[typeId + 28] is 1. Unusable rows are greyed
                    // and show a text instead of a level and cost.
                    boolean soldier = screen.state.flags[typeId + 28] == 1;
                    int yy = rowY + i * 18;
                    // Only kind 0 gets the cursor, the touch areas and the upgrade cost. Kind 2
                    // shows the same rows read-only, with the gain.
                    if (kind == 0 && selectedRow == i) {
                        c.setColor(Game.COLOR_CURSOR_BG);
                        c.fillRect(rx - 1, yy - 1, dims[7] - 10 - rx + 2, 14.0F);
                    }
                    if (kind == 0) {
                        Bar.addArea(c, 2, rx - 1, yy - 1, dims[7] - 10 - rx + 2, 14, 0x20000 | i, TouchSpec.of(16));
                    }
                    if (kind == 0 && selectedRow == i) {
                        c.setColor(Game.COLOR_CURSOR_TEXT);
                    } else {
                        c.setColorRgb(30, 30, 30);
                    }
                    if (!soldier) {
                        c.setColorRgb(128, 128, 128);
                    }
                    c.drawString(font("10,,+1"), Group.NAMES[typeId], rx, yy);
                    if (soldier) {
                        // The level's right edge moves 15 px further right when not compact. The
                        // gain below uses the same offset plus 2 px, so it sits just past the
                        // level.
                        screen.drawNumber(c, (long) grp.level(typeId), rx + 55 + (isCompact() ? 0 : 15), yy, 4);
                        // The gain appears only on the selected row, only when count2 is positive,
                        // and only from animFrame2 4 on. Tween.offset is fed animFrame2 - 4, so
                        // its motion starts when the gain appears.
                        if (kind == 2 && count2 > 0 && selectedRow == i && animFrame2 >= 4) {
                            int numberX = (isCompact() ? 0 : 15) + (rx + 55) + 2;
                            screen.drawNumberText(c, ";", (long) count2, "", Tween.offset(0, 5, 3, animFrame2 - 4, 80) + numberX, yy + 1);
                        }
                        if (kind == 0 && grp.level(typeId) < grp.maxLevel()) {
                            c.setColorRgb(30, 30, 30);
                            int cost = grp.upgradeCost(typeId);
                            if (!screen.canAfford(cost)) {
                                c.setColorRgb(200, 0, 0);
                            }
                            c.drawString(font("10,,+1"), formatAmount((long) cost), dims[7] - 10, yy, 4);
                        }
                    } else {
                        c.setColorRgb(128, 128, 128);
                        c.drawString(font("10,,+1"), "\u65e0\u6cd5\u8fd0\u7528", dims[7] - 10, yy, 4);
                    }
                    if (kind == 0 && selectedRow == i) {
                        screen.icons.drawSprite(c, dims[7] - 10 + 10, yy + 5, 10);
                    }
                    if (screen.state.flags[i + 42] == 1) {
                        screen.icons.drawSprite(c, rx - 6, yy - 6, 28);
                    }
                }
                // Kind 2 with no gain left shows sprite 48 in the bottom right corner, rewound
                // before each draw.
                if (kind == 2 && count2 <= 0) {
                    screen.icons.sprites[48].rewind();
                    screen.icons.drawSprite(c, dims[7] - 10, dims[8] - 8, 48);
                }
            } else if (kind == 1) {
                int midX = rx + (dims[7] - 10 - rx) / 2;
                c.setColorRgb(60, 100, 100);
                c.drawString(font("11,,+1"), format("<0>\u306e\u589e\u5f3a\u4e2d", Group.NAMES[selectedId]), midX, rowY + 15, 2);
                // For the first 50 frames a progress bar is drawn from animFrame2 against 40.
                // After that the closing label slides up into a 12 px band. The clip hides it
                // until it enters that band.
                if (animFrame2 >= 50) {
                    c.setClip(0.0F, rowY + 40, 240.0F, 12.0F);
                    c.setColorRgb(30, 30, 30);
                    c.drawString(font("11,,+1"), "\u5b8c\u6bd5", midX, rowY + 40 + 12 - Game.slideOffset(animFrame2 - 50, 12), 2);
                    c.resetClip();
                } else {
                    screen.drawProgress(c, rx + 20, rowY + 40, dims[7] - 10 - 20 - (rx + 20), animFrame2, 40, 0);
                }
            }
            int descY = bottomY(dims[8]);
            if (kind == 0) {
                c.setColorRgb(60, 100, 200);
                // The max level check comes first, so a type at max level shows the max message
                // even when it is not usable.
                if (grp.level(ids[selectedRow]) < grp.maxLevel()) {
                    if (screen.state.flags[ids[selectedRow] + 28] == 0) {
                        c.drawString("\u8be5\u90e8\u961f\u8fd8\u65e0\u6cd5\u8fd0\u7528", 120.0F, descY, 2);
                    } else {
                        c.drawString("\u70b9\u51fb\u589e\u5f3a\u5175\u529b", 120.0F, descY, 2);
                    }
                } else {
                    c.drawString("\u4e0d\u80fd\u518d\u589e\u52a0\u4e86", 120.0F, descY, 2);
                }
            } else {
                Bar.reset();
            }
        } else if (mode == 34) {
            // 修行
            int[] dims = drawWindow(c, 218, 150, "\u4fee\u884c", 8, 24, 8, 4);
            // The stat rows start 85 px in, leaving a wider 70 px box for the character than the
            // 50 px box used on the previous page.
            int rx = dims[9] + 85;
            int middleY = centerOffset(dims[6]);
            c.setColorRgb(30, 30, 30);
            c.drawString(ownerUnit.name, dims[9] + 42, middleY, 2);
            screen.icons.drawSprite(c, rx + 30, middleY, 23);
            screen.drawStat(c, 32, (long) ownerUnit.level, rx + 75, middleY, 0, 4);
            int rowY = dims[6] + 10;
            screen.backdrop.draw(c, dims[9] + 5 + 2, dims[6] + 5 + 2, 24, 2);
            c.setClip(dims[9] + 5 + 2, dims[6] + 5 + 2, 70.0F, 72.0F);
            int ux = dims[9] + 5 + 20 + 5;
            int uy = dims[6] + 5 + 72 - 5;
            if (kind == 0 || kind == 2) {
                screen.drawCharacter(c, ux, uy, Game.imageId(ownerUnit, 26), screen.frameIndex(ownerUnit, 3, animFrame2, false), ownerUnit.id);
            } else if (kind == 1) {
                int loop = animFrame2 % 12;
                int frame = animFrame2 >= 36 ? 100 : loop;
                screen.drawCharacter(c, ux, uy, Game.imageId(ownerUnit, 26), screen.frameIndex(ownerUnit, 21, frame, false), ownerUnit.id);
            }
            c.resetClip();
            if (kind == 0 || kind == 2) {
                // Row i shows stat Building.STAT_ORDER[i]. columnIds[i][0] is the value and
                // columnIds[i][1] is the gain, so STAT_ORDER needs at least columnIds.length
                // elements.
                for (int i = 0; i < columnIds.length; ++i) {
                    int id = Building.STAT_ORDER[i];
                    int yy = rowY + i * 18;
                    if (kind == 0 && selectedRow == i) {
                        c.setColor(Game.COLOR_CURSOR_BG);
                        c.fillRect(rx - 1, yy - 1, dims[7] - 10 - rx + 2, 14.0F);
                    }
                    if (kind == 0 && selectedRow == i) {
                        c.setColor(Game.COLOR_CURSOR_TEXT);
                    } else {
                        c.setColorRgb(30, 30, 30);
                    }
                    c.drawString(Building.STAT_NAMES[id], (float) rx, (float) yy);
                    screen.drawNumber(c, (long) columnIds[i][0], rx + 75, yy, 4);
                    if (kind == 2 && columnIds[i][1] > 0 && animFrame2 >= 4) {
                        screen.drawNumberText(c, ";", columnIds[i][1], "", Tween.offset(0, 5, 3, animFrame2 - 4, 80) + (rx + 75 + 2),
                                yy + 1);
                    }
                }
                // In kind 2, count2 1 slides the message up from 12 px below reqY as animFrame2
                // advances. count2 2 shows it fixed and adds sprite 48. The 14 px clip keeps the
                // sliding text inside its line.
                if (kind == 2 && count2 > 0) {
                    int reqY = dims[8] - 18;
                    c.setClip(0.0F, reqY - 1, 240.0F, 14.0F);
                    if (count2 == 1) {
                        reqY += 12;
                        reqY -= Game.slideOffset(animFrame2, 12);
                    }
                    c.setColorRgb(60, 100, 200);
                    // A non-null effectList means a learned effect, which is named. Otherwise only
                    // the stat rise message is shown.
                    if (effectList != null) {
                        c.drawText(format("<0> <co=30,30,30>\u4e60\u5f97\u4e86!!</co>", effectList.name), reqY);
                    } else {
                        c.drawString("\u80fd\u529b\u503c\u4e0a\u5347\u4e86!!", 120.0F, reqY, 2);
                    }
                    c.resetClip();
                }
                if (kind == 2 && count2 == 2) {
                    screen.icons.sprites[48].rewind();
                    screen.icons.drawSprite(c, dims[7] - 10, dims[8] - 8, 48);
                }
            } else if (kind == 1) {
                int midX = (dims[7] - 10 - rx) / 2 + rx;
                c.setColorRgb(60, 100, 100);
                c.drawString("\u4fee\u884c\u4e2d", midX, rowY + 15, 2);
                if (animFrame2 >= 50) {
                    c.setClip(0.0F, rowY + 40, 240.0F, 12.0F);
                    c.setColorRgb(30, 30, 30);
                    c.drawString("\u5b8c\u6bd5", midX, rowY + 40 + 12 - Game.slideOffset(animFrame2 - 50, 12), 2);
                    c.resetClip();
                } else {
                    screen.drawProgress(c, rx + 20, rowY + 40, dims[7] - 10 - 20 - (rx + 20), animFrame2, 40, 0);
                }
            }
            Bar.reset();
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
            String guide = text("\u6309\u2191\u2193\u952e\u79fb\u52a8") + " ";
            // Row 1, the name row and the copy row share the same hint string. Rows 0 and start
            // have their own.
            if (selectedRow == 0) {
                guide += text("\u70b9\u51fb\u66f4\u6539");
            } else if (selectedRow == 1) {
                guide += text("\u70b9\u51fb\u6539\u53d8");
            } else if (selectedRow == selStart) {
                guide += text("\u70b9\u51fb\u5f00\u59cb");
            } else if (selectedRow == selName) {
                guide += text("\u70b9\u51fb\u6539\u53d8");
            } else if (selectedRow == selCopy) {
                guide += text("\u70b9\u51fb\u6539\u53d8");
            }
            c.setColor(Graphics.rgb(60, 100, 200));
            c.drawString(guide, 120.0F, y, 2);
            int rowY = dims[6] + 10;
            for (int i = 0; i < 2; ++i) {
                int printY = rowY + i * 20;
                if (i == 0) {
                    c.setColorRgb(60, 100, 200);
                    c.drawString(font("10,,+1"), "\u6751\u843d\u540d\u79f0", dims[9] + 10, printY);
                    c.setColorRgb(30, 30, 30);
                    int[] bounds = layoutTextDefault(font("10,,+1"), c, entries2[i], dims[7] - 10, printY, selectedRow == 0, selectedRow == 0);
                    // 131072 and 131073 are 0x20000 | 0 and 0x20000 | 1, the same row tag scheme
                    // the other areas use.
                    Bar.addArea(c, 2, bounds[0], bounds[1], bounds[2], bounds[3], 131072, TouchSpec.of(256));
                } else if (i == 1) {
                    c.setColorRgb(60, 100, 200);
                    c.drawString(font("10,,+1"), "\u5bb6\u65cf\u59d3\u6c0f", dims[9] + 10, printY);
                    c.setColorRgb(30, 30, 30);
                    c.drawString(font("10,,+1"), "\u5bb6", dims[7] - 10, printY, 4);
                    c.setColorRgb(30, 30, 30);
                    // This field ends 22 px (12 + 10) left of the right edge to leave room for the
                    // suffix drawn at dims[7] - 10. It uses its own font spec.
                    int[] bounds = layoutTextDefault(font("10,-5,+1"), c, entries2[i], dims[7] - 10 - 12 - 10, printY, selectedRow == 1, selectedRow == 1);
                    Bar.addArea(c, 2, bounds[0], bounds[1], bounds[2], bounds[3], 131073, TouchSpec.of(256));
                }
            }
            if (ids.length > 0) {
                int cpY = rowY + 40;
                c.setColor(Game.COLOR_RULE);
                // The rule is split at 84 and 156, 36 px either side of 120, which leaves a gap
                // for the heading centred at 120.
                c.drawLine(dims[9] + 2, cpY + 6, 84.0F, cpY + 6);
                c.drawLine(156.0F, cpY + 6, dims[7] - 3, cpY + 6);
                c.setColorRgb(60, 100, 200);
                c.drawString(font("10,,+1"), "\u751f\u6210\u6751\u6c11", 120.0F, cpY, 2);
                int lineY = cpY + 20;
                c.setColorRgb(60, 100, 200);
                c.drawString(font("10,,+1"), "\u540d\u79f0", 80.0F, lineY);
                c.setColorRgb(30, 30, 30);
                int[] nameBounds = layoutTextDefault(font("10,,+1"), c, entries2[2], dims[7] - 10, lineY, selectedRow == selName, selectedRow == selName);
                Bar.addArea(c, 2, nameBounds[0], nameBounds[1], nameBounds[2], nameBounds[3], selName | 0x20000, TouchSpec.of(256));
                lineY += 20;
                c.setColorRgb(60, 100, 200);
                c.drawString(font("10,,+1"), "\u590d\u5236\u4e8e", 80.0F, lineY);
                c.setColorRgb(30, 30, 30);
                // count2 picks which of ids is the copy source here, so it must stay below
                // ids.length.
                int[] copyBounds = layoutTextDefault(font("10,,+1"), c, screen.characters[ids[count2]].name, dims[7] - 10, lineY, selectedRow == selCopy, selectedRow == selCopy);
                Bar.addArea(c, 2, copyBounds[0], copyBounds[1], copyBounds[2], copyBounds[3], 0x20000 | selCopy, TouchSpec.of(256));
                Building selected = screen.characters[ids[count2]];
                int image = Game.imageId(selected, 26);
                int frame = screen.frameIndex(selected, 3, animFrame, false);
                // The preview character is centred between the left edge and the label column at x
                // 80.
                screen.drawCharacter(c, dims[9] + (80 - dims[9]) / 2, lineY + 10, image, frame, selected.id);
            }
            int[] bounds = layoutLines(c, "\u5f00\u59cb\u6e38\u620f", 120, bottomY(dims[8]), 2, selectedRow == selStart, 1, selectedRow == selStart);
            Bar.addArea(c, 2, bounds[0], bounds[1], bounds[2], bounds[3], 0x20000 | selStart, TouchSpec.of(2));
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
            c.setColorRgb(60, 100, 200);
            c.drawString(font(",-20"), "\u6750\u6599", xMaterial, y0);
            c.drawString("\u5728\u5e93", xStock, y0, 4);
            c.drawString("\u8d29\u5356\u8bb8\u53ef", right, y0, 2);
            int rowY = dims[6] + 12;
            int selected = ids[selectedRow];
            // Always three rows, for items 0 to 2, 24 px apart. Only items with availability 3
            // show details and arrows; the others show dashes.
            for (int k = 0; k < 3; ++k) {
                Entry e = screen.items[k];
                if (e.availability == 3) {
                    screen.icons.drawSpriteFrame(c, rx, rowY - 1, 20, e.icon);
                    c.setColorRgb(30, 30, 30);
                    c.drawString(e.name, (float) xMaterial, (float) rowY);
                    c.drawString(formatCount("<0>\u4e2a", counts[k]), xStock, rowY, 4);
                    if (selected == k) {
                        c.setColor(Game.COLOR_CURSOR_BG);
                        c.fillRect(right - 23, rowY - 1, 46.0F, 14.0F);
                        c.setColor(Game.COLOR_CURSOR_TEXT);
                    }
                    // flags[k + 35] set to 1 means selling is allowed for material k.
                    c.drawString(screen.state.flags[k + 35] == 1 ? "\u8fdb\u884c" : "\u4e0d\u8fdb\u884c", right, rowY, 2);
                    // The arrows bounce 2 to 5 px, stepping every 5 frames. For example, animFrame
                    // 27 gives 27 / 5 = 5, 5 % 4 = 1, so a bounce of 3.
                    int bounce = animFrame / 5 % 4 + 2;
                    // The row tag uses the material's position in ids, not k, so it matches
                    // selectedRow.
                    Bar.addArrow(c, 25, right - 28 - bounce, rowY + 6, screen.icons.sprites[1], 3, Game.indexOf(ids, k) | 0x20000,
                            TouchSpec.create().margins(40, 5, 20, 20)
                            .value(1114112 + (k << 16) | (screen.state.flags[k + 35] + 1) % 2));
                    Bar.addArrow(c, 26, right + 24 + bounce, rowY + 6, screen.icons.sprites[1], 1, Game.indexOf(ids, k) | 0x20000,
                            TouchSpec.create().margins(5, 40, 20, 20)
                            .value(1114112 + (k << 16) | (screen.state.flags[k + 35] + 1) % 2));
                } else {
                    c.setColorRgb(128, 128, 128);
                    c.drawString("----", (float) xMaterial, (float) rowY);
                    c.drawString("--", xStock, rowY, 4);
                }
                rowY += 24;
            }
            int bottomY = bottomY(dims[8]);
            c.setColorRgb(60, 100, 200);
            c.drawString("\u6309\u5de6\u53f3\u952e\u5207\u6362\u662f\u5426\u5141\u8bb8\u8d29\u5356", 120.0F, bottomY, 2);
        } else if (mode == 37) {
            // 部队配置
            int[] dims = drawWindow(c, 218, 210, "\u90e8\u961f\u914d\u7f6e", 8, 24, 21, 4);
            int x0 = dims[9] + 10;
            // The scroll strip sits just right of the window. Its list spec gives the length, the
            // 7 visible rows that match the loop below, and the base tag.
            Bar.addArea(c, 16, dims[7] + 2, dims[6] + 1, 3, dims[8] - dims[6] - 2, 262144,
                    TouchSpec.list(new int[]{ids.length, 7, 131072}));
            int y0 = centerOffset(dims[6]);
            screen.icons.drawSpriteAligned(c, x0 + 35, y0, 23, 4);
            c.setColorRgb(60, 100, 200);
            c.drawString("\u914d\u7f6e\u573a\u5730", dims[7] - 10 - 3, y0, 4);
            int rowY = dims[6] + 9;
            for (int i = scrollOffset; i < scrollOffset + 7 && i < ids.length; ++i) {
                // Values of 1000 and up are area header rows. id = ids[i] - 1000 picks the area
                // name and ribbon frame id * 2. Header rows get no touch area.
                if (ids[i] >= 1000) {
                    int id = ids[i] - 1000;
                    c.setColorRgb(200, 240, 255);
                    c.fillRect(dims[9] + 5, rowY - 1, dims[10] - 10, 14.0F);
                    screen.ribbon.draw(c, 85.0F, rowY + 12 + 2, 15, id * 2);
                    screen.ribbon.draw(c, 155.0F, rowY + 12 + 2, 15, id * 2);
                    c.setColorRgb(0, 0, 0);
                    c.drawString(Group.AREA_NAMES[id], 120.0F, rowY, 2);
                } else {
                    Building member = screen.characters[ids[i]];
                    if (selectedRow == i) {
                        c.setColor(Game.COLOR_CURSOR_BG);
                        c.fillRect(x0 - 1, rowY - 1, 66.0F, 14.0F);
                    }
                    // The clip top is rowY - 3, so the face may rise 3 px above the row but is cut
                    // there.
                    c.setClip(0.0F, rowY + 13 - 16, 240.0F, 240.0F);
                    screen.drawFace(c, x0 + 7, rowY + 13, 1, 1, member.id, -1);
                    c.resetClip();
                    Bar.addRow(c, 11, x0, rowY - 1, 64, 14, 0x20000 | i);
                    screen.drawStat(c, 62, (long) member.level, x0 + 35, rowY + 2, 0, 4);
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
                        int[] range = screen.columnRange(startXX, endXX, 0, k, 3);
                        int xa = range[0] + (range[1] - range[0]) / 2;
                        member.refresh();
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
                    Bar.addArrow(c, 25, startXX - bounce - 5 - 1, rowY + 6, screen.icons.sprites[1], 3, 0x20000 | i,
                            TouchSpec.create().margins(30, 10, 5, 5)
                            .value(0x150000 | Bits.pack((byte) member.id, (byte) ((member.position - 1 + 3) % 3))).repeat(2));
                    Bar.addArrow(c, 26, bounce + endXX + 1 + 1, rowY + 6, screen.icons.sprites[1], 1, 0x20000 | i,
                            TouchSpec.create().margins(10, 30, 5, 5)
                            .value(0x150000 | Bits.pack((byte) member.id, (byte) ((member.position + 1 + 3) % 3))).repeat(2));
                }
                rowY += 20;
            }
            int descY = bottomY(dims[8]);
            // The footer is shown only for a member row: in range, not -1 and below 1000, which
            // excludes header rows.
            if (selectedRow < ids.length && ids[selectedRow] != -1 && ids[selectedRow] < 1000) {
                Building member = screen.characters[ids[selectedRow]];
                Icon cp = member.skill();
                int xx = dims[9];
                c.setColorRgb(60, 100, 200);
                c.drawString("\u4f53\u529b", (float) xx, (float) descY);
                screen.drawStat(c, 37, (long) member.stat(0), xx + 50, descY + 1, 0, 4);
                int attackX = xx + 56;
                c.setColorRgb(60, 100, 200);
                c.drawString("\u653b\u51fb", (float) attackX, (float) descY);
                screen.drawStat(c, 37, (long) member.stat(4), attackX + 50, descY + 1, 0, 4);
                int skillX = attackX + 56 + 5;
                if (cp != null) {
                    c.setColorRgb(30, 30, 30);
                    screen.icons.drawSpriteFrame(c, skillX, descY - 1, 20, cp.icon);
                    c.drawString(cp.name, (float) (skillX + 20), (float) descY);
                }
            }
        } else if (mode == 38) {
            // 装备变更
            int[] dims = drawPagedWindow(c, 218, 190, "\u88c5\u5907\u53d8\u66f4", 8, 30, 21, 4, cursor2, columnIds.length);
            int x0 = dims[9] + 10;
            int y0 = centerOffset(dims[6]);
            int[] items = columnIds[cursor2];
            drawFrame(c, dims, items.length, 6, 131072);
            int ux = dims[9] + 15;
            int uy = dims[6] - 1;
            int image = Game.imageId(ownerUnit, 26);
            screen.drawCharacter(c, ux, uy, image, screen.frameIndex(ownerUnit, 3, animFrame, false), ownerUnit.id);
            Building eq = ownerUnit.partner();
            if (eq != null) {
                int eqImage = Game.imageId(eq, 26);
                ux += 10;
                uy += 3;
                // The partner is drawn 6 px left of the owner (10 - 16) and 3 px lower.
                screen.drawCharacter(c, ux - 8 - 8, uy, eqImage, screen.frameIndex(eq, 3, animFrame, false), eq.id);
            }
            String s = Building.SLOT_NAMES[cursor2];
            // Slot 0 uses the bare slot name. The other slots get a suffix appended.
            String heading = cursor2 != 0 ? s + "\u88c5\u5907" : s;
            c.setColorRgb(60, 100, 200);
            c.drawString(heading, (float) (x0 + 30), (float) y0);
            if (cursor2 == 0) {
                c.drawString("\u653b\u51fb\u529b", dims[7] - 60 + 6, y0, 4);
            } else if (cursor2 == 2) {
                c.drawString("\u9632\u5fa1\u529b", dims[7] - 60 + 6, y0, 4);
            }
            c.drawString("\u5269\u4f59", dims[7] - 10, y0, 4);
            int rowY = dims[6] + 7;
            for (int i = scrollOffset; i < scrollOffset + 6 && i < items.length; ++i) {
                Entry e = screen.items[items[i]];
                c.setColorRgb(0, 0, 255);
                if (e.id == ownerUnit.equipment[cursor2]) {
                    c.drawString(font("10,,+1"), "E", x0, rowY);
                }
                int color = selectedRow == i ? Game.COLOR_CURSOR_TEXT : Graphics.rgb(30, 30, 30);
                if (e.id == ownerUnit.equipment[cursor2]) {
                    c.setColorRgb(0, 0, 255);
                    int xc = x0 + 30;
                    // The equipped fill is drawn before the cursor fill, so the cursor colour wins
                    // when both apply to one row.
                    c.setColorRgb(180, 220, 255);
                    c.fillRect(xc - 1, rowY - 1, dims[7] - 10 - xc + 2, 14.0F);
                }
                if (selectedRow == i) {
                    int xc = x0 + 30;
                    c.setColor(Game.COLOR_CURSOR_BG);
                    c.fillRect(xc - 1, rowY - 1, dims[7] - 10 - xc + 2, 14.0F);
                }
                int xc = x0 + 30;
                TouchSpec spec = TouchSpec.of(16);
                Bar.addArea(c, 11, xc - 1, rowY - 1, dims[7] - 10 - xc + 2, 14, 0x20000 | i, spec);
                screen.drawItemIcon(c, x0 + 10, rowY - 1, e.icon);
                if (e.stock <= 0) {
                    color = Graphics.rgb(128, 128, 128);
                }
                // && binds tighter than ||. The item is greyed when owner kind 0 fails canEquip(4)
                // or owner kind 1 fails canEquip(8).
                if (ownerUnit.kind == 0 && !e.canEquip(4) || ownerUnit.kind == 1 && !e.canEquip(8)) {
                    color = Graphics.rgb(128, 128, 128);
                }
                c.setColor(color);
                c.drawString(font("10,,+1"), e.name, xc, rowY);
                c.drawString(font("10,,+1"), formatCount("<0>\u4e2a", e.stock), dims[7] - 10, rowY, 4);
                if (cursor2 == 0) {
                    c.drawNumber(font("10,,+1"), e.stats[4], dims[7] - 60, rowY, 4);
                } else if (cursor2 == 2) {
                    if (e.stats[5] != 0) {
                        c.drawNumber(font("10,,+1"), e.stats[5], dims[7] - 60, rowY, 4);
                    }
                } else if (cursor2 == 1) {
                    // Slot 1 shows only the first non-zero bonus because of the break.
                    for (int k = 0; k < e.stats.length; ++k) {
                        if (e.stats[k] != 0) {
                            c.setColorRgb(60, 100, 200);
                            c.drawString(font("10,,+1"), Building.BONUS_NAMES[k], dims[7] + 6 - 60 - 20, rowY, 4);
                            c.setColorRgb(30, 30, 30);
                            c.drawString(font("10,,+1"), "+" + e.stats[k], dims[7] + 6 - 60 + 6, rowY, 4);
                            break;
                        }
                    }
                }
                if (selectedRow == i) {
                    screen.icons.sprites[11].draw(c, x0 - 10, rowY + 6, screen.icons.tick);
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
                selectedItem = screen.items[items[selectedRow]];
            } else {
                selectedItem = null;
            }
            drawItemDetail(c, dims, yy, selectedItem);
            int descY = bottomY(dims[8]);
            // Footer priority: an out-of-stock item that is not the one equipped gets the buy or
            // unusable line. Otherwise title is shown if set, and otherwise the item description.
            if (selectedItem != null && selectedItem.stock <= 0 && selectedItem.id != ownerUnit.equipment[cursor2]) {
                screen.icons.drawSprite(c, dims[9] + 16, descY - 3, 53);
                screen.drawPortrait(c, dims[9] + 4, descY + 15, 1, 1, screen.characters[4].portrait);
                // A purchase is offered only with availability 3, flag 8, and either supply above
                // 0 or unlimited.
                if (selectedItem.availability == 3 && selectedItem.hasFlag(8)
                        && (selectedItem.supply > 0 || selectedItem.unlimited)) {
                    c.setColorRgb(60, 100, 200);
                    c.drawString("\u70b9\u51fb\u53ef\u4ee5\u8d2d\u5165\u3002", (float) (dims[9] + 25), (float) descY);
                    c.setColorRgb(30, 30, 30);
                    if (!screen.canAfford(selectedItem.price)) {
                        c.setColorRgb(200, 0, 0);
                    }
                    c.drawString(formatAmount((long) selectedItem.price), dims[7] - 10, descY, 4);
                } else {
                    c.setColorRgb(200, 0, 0);
                    c.drawString("\u65e0\u6cd5\u4f7f\u7528\u3002", (float) (dims[9] + 25), (float) descY);
                }
            } else if (title != null) {
                c.setColorRgb(200, 0, 0);
                c.drawString(title, 120.0F, descY, 2);
            } else if (selectedItem != null) {
                c.setColorRgb(60, 100, 200);
                c.drawText(selectedItem.description, descY);
            }
        } else if (mode == 39) {
            // 村落情报
            int[] dims = drawWindow(c, 218, 186, "\u6751\u843d\u60c5\u62a5", 8, 24, 21, 4);
            int rx = dims[9] + 10;
            int y0 = centerOffset(dims[6]);
            c.setColorRgb(60, 100, 200);
            c.drawString(screen.state.names[0], 120.0F, y0, 2);
            int rowY = dims[6] + 14;
            c.setColorRgb(60, 100, 200);
            c.drawString("\u7ef4\u4fee\u8d39", (float) rx, (float) rowY);
            c.setColorRgb(30, 30, 30);
            // The upkeep value's right edge is at dims[7] - 110, left of the land column. The
            // returned rect becomes a box on the Bar.
            int[] rect = layoutValue(c, format("<0>/\u6708", formatAmount((long) screen.monthlyUpkeep())), rowY, dims[7] - 10 - 100, selectedRow == 0, selectedRow == 0);
            Bar.addBox(c, rect[0], rect[1], rect[2], rect[3]);
            int landY = rowY + 18;
            c.setColorRgb(60, 100, 200);
            c.drawString("\u5e55\u5e9c\u9886\u571f", (float) rx, (float) landY);
            c.setColorRgb(30, 30, 30);
            c.drawString(formatCount("<0>\u56fd", Game.territoryCount()), 115.0F, landY, 4);
            c.setColorRgb(60, 100, 200);
            c.drawString("\u6751\u6c11", 125.0F, (float) landY);
            int villagers = 0;
            for (int k = 0; k < screen.characters.length; ++k) {
                if (screen.characters[k].isVillager()) {
                    ++villagers;
                }
            }
            c.setColorRgb(30, 30, 30);
            c.drawString(formatCount("<0>\u4eba", villagers), dims[7] - 10, landY, 4);
            int techY = landY + 16 + 5;
            c.setColorRgb(60, 100, 200);
            c.drawString("\u6280\u672f", 120.0F, techY, 2);
            c.setColor(Game.COLOR_RULE);
            c.drawLine(dims[9] + 2, techY + 5, 100.0F, techY + 5);
            c.drawLine(140.0F, techY + 5, dims[7] - 3, techY + 5);
            int listY = techY + 21;
            // Two columns: k % 2 picks the column and k / 2 the row, 16 px apart. The left column
            // is pulled in 12 px at its end and the right one starts 12 px earlier.
            for (int k = 0; k < screen.techLevels.length; ++k) {
                int startX = dims[9] + 10;
                int endX = dims[7] - 10;
                int[] xs = screen.columnRange(startX, (isCompact() ? 0 : 4) + endX, 4, k % 2, 2);
                int yy = listY + k / 2 * 16;
                if (k % 2 == 0) {
                    xs[1] -= 12;
                } else {
                    xs[0] -= 12;
                }
                int id = Game.TECH_ORDER[k];
                c.setColorRgb(60, 100, 200);
                c.drawString(font("10,,+1"), Game.TECH_NAMES[id], (!isCompact() && k % 2 == 0 ? -6 : 0) + xs[0], yy);
                int num = 4;
                if (k % 2 == 0) {
                    num = 3;
                }
                // Pips are 15 px apart, starting num * 15 left of the column end: 45 px on the
                // left, 60 px on the right. Filled pips count the level and empty pips fill up to
                // techMax.
                int xcp = xs[1] - num * 15;
                for (int i = 0; i < screen.techMax[id]; ++i) {
                    if (i < screen.techLevels[id]) {
                        screen.icons.drawSpriteFrameAligned(c, xcp, yy - 1, 20, screen.techIcons[id], 4);
                    } else {
                        screen.icons.drawSpriteFrameAligned(c, xcp, yy - 1, 76, 0, 4);
                    }
                    xcp += 15;
                }
            }
            c.drawString("\u6280\u672f\u63d0\u5347\u540e\u88c5\u5907\u5c06\u968f\u4e4b\u589e\u52a0", 120.0F, bottomY(dims[8]), 2);
        } else if (mode == 45) {
            // 收支报告
            String heading = format("\u6536\u652f\u62a5\u544a(<0>)", text((new String[]{"\u6708\u95f4", "\u5e74\u95f4"})[cursor2])) + " "
                    + (cursor2 + 1) + "/2";
            // cursor2 is 0 or 1 and picks the ledger page. The heading shows it as 1/2 or 2/2.
            int[] dims = drawWindow(c, 218, 202, heading, 8, 24, 21, 7);
            int rx = dims[9];
            int y0 = centerOffset(dims[6]);
            c.setColor(Graphics.rgb(60, 100, 200));
            c.drawString("\u6536\u5165", (float) (rx + 83), (float) y0);
            c.drawString("\u652f\u51fa", (float) (rx + 156), (float) y0);
            int rowY = dims[6];
            long inc = 0L;
            long[][] table = screen.ledger[cursor2];
            long dec = 0L;
            // Rows 0 to 7, eight in all, so the labels, flags and both table rows need at least 8
            // entries. Every row adds to the totals even when its flag hides the number.
            for (int i = 0; i <= 7; ++i) {
                int yy = rowY + 9 + i * 16;
                String name = Game.LEDGER_LABELS[i];
                long num = table[0][i];
                long num2 = table[1][i];
                inc += num;
                dec += num2;
                c.setColor(Graphics.rgb(60, 100, 200));
                c.drawString(font("10,,+1"), name, rx + 53, yy, 4);
                if (Bits.has(Game.LEDGER_FLAGS[i], 1)) {
                    c.setColor(Graphics.rgb(30, 30, 230));
                    c.drawString(font("10,,+1"), formatAmount(num), rx + 119, yy, 4);
                }
                if (Bits.has(Game.LEDGER_FLAGS[i], 2)) {
                    c.setColor(Graphics.rgb(230, 30, 30));
                    c.drawString(font("10,,+1"), formatAmount(num2), rx + 197, yy, 4);
                }
                c.setColor(Graphics.rgb(240, 240, 255));
                c.drawLine(rx + 24, yy + 12, dims[7] - 6, yy + 12);
            }
            int bottomLineY = bottomY(dims[8]);
            c.setColor(Graphics.rgb(30, 30, 30));
            c.drawString("\u5408\u8ba1", rx + 53, bottomLineY, 4);
            c.setColor(Graphics.rgb(30, 30, 230));
            c.drawString(formatAmount(inc), rx + 119, bottomLineY, 4);
            c.setColor(Graphics.rgb(230, 30, 30));
            c.drawString(formatAmount(dec), rx + 197, bottomLineY, 4);
        } else if (mode == 41) {
            // 建筑一览
            int[] dims = drawWindow(c, 218, 186, "\u5efa\u7b51\u4e00\u89c8", 8, 24, 21, 4);
            int rx = dims[9] + 10;
            int y0 = centerOffset(dims[6]);
            drawFrame(c, dims, ids.length, 7, 131072);
            c.setColor(Graphics.rgb(60, 100, 200));
            c.drawString("\u540d\u79f0", (float) (dims[9] + 10), (float) y0);
            c.drawString("\u5efa\u7b51", dims[7] - 90, y0, 4);
            c.drawString("\u5148\u6708\u5229\u76ca", dims[7] - 10, y0, 4);
            int rowY = dims[6] + 7;
            // Up to 7 rows from scrollOffset. j is the list index, and rows past the end draw
            // nothing.
            for (int i = 0; i < 7; ++i) {
                int j = scrollOffset + i;
                if (j < ids.length) {
                    Card c2;
                    // An id of -1 is the all row. Its count and profit are summed over every other
                    // entry.
                    if (ids[j] != -1) {
                        c2 = screen.buildings[ids[j]];
                    } else {
                        c2 = null;
                    }
                    if (selectedRow == j) {
                        c.setColor(Game.COLOR_CURSOR_BG);
                        c.fillRect(rx - 1, rowY - 1, dims[7] - 10 - rx + 1, 14.0F);
                    }
                    Bar.addRow(c, 11, rx - 1, rowY - 1, dims[7] - 10 - rx + 2, 14, 0x20000 | i);
                    String areaName = "\u5168\u90e8";
                    if (c2 != null) {
                        areaName = c2.name;
                    }
                    if (c2 != null) {
                        c.setColor(Graphics.rgb(30, 30, 30));
                    } else {
                        c.setColor(Graphics.rgb(60, 100, 200));
                    }
                    c.drawString(font("10,,+1"), areaName, rx, rowY);
                    int placed = 0;
                    int num = 0;
                    if (c2 == null) {
                        for (int k = 0; k < ids.length; ++k) {
                            int areaId = ids[k];
                            if (areaId != -1) {
                                placed += screen.map.placements[areaId].size();
                                num += screen.buildings[areaId].profit;
                            }
                        }
                    } else {
                        placed = screen.map.placements[c2.id].size();
                        num = c2.profit;
                    }
                    c.setColor(Graphics.rgb(30, 30, 30));
                    c.drawString(font("10,,+1"), formatCount("<0>\u4e2a", placed), dims[7] - 90, rowY, 4);
                    // A negative profit is drawn in red. Zero and above stay dark.
                    if (num < 0) {
                        c.setColor(Graphics.rgb(200, 0, 0));
                    } else {
                        c.setColor(Graphics.rgb(30, 30, 30));
                    }
                    c.drawString(font("10,,+1"), formatAmount((long) num), dims[7] - 10, rowY, 4);
                    if (selectedRow == j) {
                        screen.icons.sprites[11].draw(c, rx - 10, rowY + 6, screen.icons.tick);
                    }
                    rowY += 16;
                }
            }
            int descY = bottomY(dims[8]);
            c.setColor(Graphics.rgb(60, 100, 200));
            c.drawString("\u5408\u8ba1", (float) rx, (float) descY);
            int num = 0;
            for (int i = 0; i < ids.length; ++i) {
                if (ids[i] != -1) {
                    Card areaCard = screen.buildings[ids[i]];
                    // Entries whose profit is -1 are left out of the total.
                    if (areaCard.profit != -1) {
                        num += areaCard.profit;
                    }
                }
            }
            c.setColor(Graphics.rgb(30, 30, 30));
            // The type count is ids.length - 1, never below 0. For example, 5 ids show 4, and an
            // empty list shows 0.
            c.drawString(formatCount("<0>\u79cd\u7c7b", Game.maxOf(ids.length - 1, 0)), rx + 65, descY, 4);
            if (num < 0) {
                c.setColor(Graphics.rgb(200, 0, 0));
            } else {
                c.setColor(Graphics.rgb(30, 30, 30));
            }
            c.drawString(formatAmount((long) num), dims[7] - 10, descY, 4);
        } else {
            drawPanel(c);
        }
    }
}
