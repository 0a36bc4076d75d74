package app.village;

import model.Building;
import model.Camera;
import model.Card;
import model.Entry;
import model.Group;
import model.Icon;
import model.Scene;
import screen.Game;
import data.Animator;
import graphics.Bar;
import battle.Fighter;
import java.util.Vector;

import kairo.android.anim.Tween;
import kairo.android.touch.Margin;
import kairo.android.ui.Font;
import kairo.android.ui.Graphics;
import kairo.android.ui.RichText;
import kairo.android.ui.SpriteSheet;
import kairo.android.util.ObjectList;

/**
 * Village screen panel whose mode field chooses the page drawPage renders. Pages not handled there
 * go to drawMorePages.
 */
public final class VillagePanel extends BasePanel {

    private static final int[] COST_TABLE = {400, 400, 400, 400, 400, 1000000, 400, 400, 400, 400, 1000000};
    public int mode;
    public int kind;
    public int subMode;
    public int[] counts;
    public Vector[] groupedItems;
    public int cursor;
    public int cursor2;
    public int depth;
    private int offsetX;
    private int selectedRow;
    private int animFrame;
    private int scrollOffset;
    public Animator animator;
    public Group drawable;
    public Entry character;
    public Card building;
    public Building ownerUnit;
    private int[] costs;
    private int animFrame2;
    private SpriteSheet[] widgets;
    public int[] ids;
    public int[] choices;
    public int[][] columnIds;
    public boolean[] markers;
    public Camera camera;

    // Draws the page that belongs to the current mode; modes not handled here fall through to drawMorePages.
    private void drawPage(Graphics graphics) {
        if (mode == 20) {
            int[] frame = drawFrame(graphics, 218, 156, "土地的情报", 8, 24, 21, 4);
            int left = frame[9] + 10;
            Building bld = this.game.villagers[this.camera.guardianIndex];
            int titleY = centerOffset(frame[6]);
            graphics.setRgb(60, 100, 200);
            if (!this.camera.hasFlag(32)) {
                graphics.drawText("可以与土地产权证交换", 120.0f, titleY, 2);
            } else {
                graphics.drawText("战斗胜利后可以获得领土", 120.0f, titleY, 2);
            }
            int infoHeight = frame[6] + 11;
            int labelX = left + 60;
            int infoY = infoHeight + 2;
            // The value column is centered between labelX + 24 and the frame's right edge. With
            // labelX 100 and right edge 220, that is 124 + (220 - 124) / 2 = 172.
            int valueX = labelX + 24 + (((0 + frame[7]) - (labelX + 24)) / 2);
            graphics.setRgb(60, 100, 200);
            graphics.drawLabel(font("10,,+1"), "地名", labelX, infoY);
            graphics.setRgb(30, 30, 30);
            graphics.drawLabelAligned(font("10,,+1"), this.camera.name, valueX, infoY, 2);
            int areaY = infoY + 18;
            graphics.setRgb(60, 100, 200);
            graphics.drawLabel(font("10,,+1"), "面积", labelX, areaY);
            graphics.setRgb(30, 30, 30);
            graphics.drawLabelAligned(font("10,,+1"), format("<0> 格", this.camera.area), valueX, areaY, 2);
            int ownerY = areaY + 18;
            graphics.setRgb(60, 100, 200);
            graphics.drawLabel(font("10,,+1"), "领主", labelX, ownerY);
            graphics.setRgb(30, 30, 30);
            graphics.drawLabelAligned(font("10,,+1"), this.game.groups[this.camera.ownerIndex].name, valueX, ownerY, 2);
            int iconX = left + 20;
            int iconY = ownerY + 10;
            // A building with a special sprite is drawn as a character, its frame wrapped by the
            // length of animation 2. Otherwise it uses the villager sprite.
            if (bld.specialSprite != -1) {
                this.game.drawCharacter(graphics, iconX, iconY, 2, this.animFrame % this.game.characterSheet.animations[2].frameCount(), bld.specialSprite);
            } else {
                int iconType;
                Game game = this.game;
                iconType = Game.spriteType(bld, 26);
                this.game.drawVillager(graphics, iconX, iconY, iconType, this.game.animationFrame(bld, 3, this.animFrame, true), bld.id);
            }
            int costY = frame[8] - 21;
            // Flag 32 switches the page from trading a deed (count in values[33]) to taking the
            // land by battle.
            if (!this.camera.hasFlag(32)) {
                this.game.icons.drawFrame(graphics, frame[9] + 55, costY - 1, 20, 33);
                graphics.setRgb(30, 30, 30);
                graphics.drawLabel(font("10,,+1"), "剩余", frame[9] + 55 + 25, costY);
                this.game.drawIconNumber(graphics, 33, ((long) this.game.status.values[33]), frame[7] - 55 - 20, costY, 0, 4);
                graphics.setRgb(30, 30, 30);
                graphics.drawLabelAligned(font("10,,+1"), "枚", frame[7] - 55, costY, 4);
            } else {
                graphics.setRgb(60, 100, 200);
                graphics.drawLabelAligned(font("10,,+1"), "攻略费用", 110.0f, costY, 4);
                graphics.setRgb(30, 30, 30);
                if (!this.game.canAfford(this.camera.attackCost)) {
                    graphics.setRgb(200, 0, 0);
                }
                graphics.drawLabel(font("10,,+1"), money((long) this.camera.attackCost), 130.0f, costY);
            }
            int buttonY = bottomY(frame[8]);
            if (!this.camera.hasFlag(32)) {
                // The exchange button appears only while at least one deed is held.
                if (this.game.status.values[33] > 0) {
                    int[] barBox = drawButton(graphics, "进行交换", 120, buttonY, 2, true, 10, true);
                    Bar.addButton(graphics, barBox[0], barBox[1], barBox[2], barBox[3]);
                } else {
                    graphics.setRgb(200, 0, 0);
                    graphics.drawText("没有土地产权证", 120.0f, buttonY, 2);
                }
            } else if (!this.camera.attackable) {
                graphics.setRgb(200, 0, 0);
                graphics.drawText("还无法进攻", 120.0f, buttonY, 2);
            } else {
                graphics.setRgb(30, 30, 30);
                int[] barBox = drawButton(graphics, "攻入领地", 120, buttonY, 2, true, 10, true);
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
                frame = drawPagedFrame(graphics, 218, panelHeight, "人材起用", 8, 24, 21, 4, this.cursor2, this.ids.length);
            } else {
                frame = drawPagedFrame(graphics, 218, panelHeight, "村民的情报", 8, 24, 21, 4, this.cursor2, this.ids.length);
            }
            int left = frame[9] + 10;
            Building bld = this.game.villagers[this.ids[this.cursor2]];
            int choice = this.choices[this.cursor];
            drawScroller(graphics, frame, this.choices.length, 1, 1048576);
            int titleY = centerOffset(frame[6]);
            graphics.setRgb(0, 0, 0);
            graphics.drawText(bld.name, 100.0f, titleY, 2);
            this.game.icons.drawAnimation(graphics, frame[7] - 40, titleY, 23);
            this.game.drawIconNumber(graphics, 32, ((long) bld.level), frame[7], titleY, 0, 4);
            int rowY = frame[6] + 9 + 4;
            if (choice == 0 || choice == 2 || choice == 1) {
                if (choice == 0 || choice == 2) {
                    int portraitX = left + 60;
                    int portraitY = rowY + 35;
                    Animator animator = this.game.animatorFor(bld.id);
                    if (animator != null && animator.profile != null) {
                        // The face is clipped to end at x=100, so it cannot spill into the stats
                        // column that starts at x=125.
                        graphics.clipRect(frame[9] + 3, frame[6] - 2, 100 - (frame[9] + 3), 240.0f);
                        this.game.spriteSheets[0].drawFrame(graphics, (portraitX - 55) - 2, (portraitY - 28) - 5, animator.profile.face.frame, 0);
                        graphics.resetClip();
                    }
                    int villagerY = portraitY - 5;
                    int iconType;
                    Game game = this.game;
                    iconType = Game.spriteType(bld, 26);
                    this.game.drawVillager(graphics, (portraitX + 10) - 8, villagerY, iconType, this.game.animationFrame(bld, 3, this.animFrame, false), bld.id);
                    Building replaced = bld.partner();
                    // The partner, if any, is drawn after the villager, 8 pixels left and 3 lower,
                    // so it appears in front of it.
                    if (replaced != null) {
                        int replaceIconType;
                        Game game2 = this.game;
                        replaceIconType = Game.spriteType(replaced, 26);
                        Game game22 = this.game;
                        villagerY += 3;
                        game22.drawVillager(graphics, ((portraitX + 10) - 8) - 8, villagerY, replaceIconType, this.game.animationFrame(replaced, 3, this.animFrame, false), replaced.id);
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
                        graphics.setColor(Game.lineColor);
                        graphics.drawRect(x1 - 1, y - 3, rightEdge + 2, 18.0f);
                        graphics.drawLine(iconX, y - 3, iconX, (y - 2) + 12 + 6 - 2);
                        graphics.setRgb(255, 255, 255);
                        graphics.fillRect(x1, y - 2, iconX - x1, 16.0f);
                        String label = "技";
                        if (slot < Building.SLOT_NAMES.length) {
                            label = Building.SLOT_NAMES[slot];
                        }
                        graphics.setRgb(60, 100, 200);
                        graphics.drawLabelAligned(font("10,,+1"), label, (iconX - x1) / 2 + x1 + 1, y, 2);
                        // Only in choice 0 can a row be highlighted. In the other choices the
                        // stats are view only.
                        boolean active = this.selectedRow == slot && choice == 0;
                        if (active) {
                            graphics.setColor(Game.highlightColor);
                            graphics.fillRect(iconX + 1 + 1, (y - 2) + 1, ((x1 + rightEdge) - (iconX + 1)) - 2, 14.0f);
                            selectX = x1 - 10;
                            selectY = y + 6;
                        }
                        if (choice == 0) {
                            // Touch ids carry the row in the low bits, with 0x20000 set. Rows are
                            // touchable only while equipment is being edited (choice 0).
                            Bar.addTouchArea(graphics, 3, iconX + 1 + 1, (y - 2) + 1, ((x1 + rightEdge) - (iconX + 1)) - 2, 14, 131072 | slot, Margin.getInstance().sides(16, 26, 8, 8));
                        }
                        if (active) {
                            graphics.setColor(Game.highlightTextColor);
                        } else {
                            graphics.setRgb(30, 30, 30);
                        }
                        if (slot < Building.SLOT_NAMES.length) {
                            String equipName = bld.equipment[slot] == -1 ? "-" : this.game.entries[bld.equipment[slot]].name;
                            graphics.drawLabelAligned(font("10,,+1"), equipName, ((x1 + rightEdge) - iconX) / 2 + iconX + 1, y, 2);
                        } else if (bld.skillId == -1) {
                            graphics.drawLabelAligned(font("10,,+1"), "-", ((x1 + rightEdge) - iconX) / 2 + iconX + 1, y, 2);
                        } else {
                            Icon icon = bld.skill();
                            this.game.icons.drawFrame(graphics, iconX + 2, y - 1, 20, icon.icon);
                            graphics.drawLabel(font("10,,+1"), icon.name, iconX + 18, y);
                        }
                        y += 17;
                    }
                    int lineWidth = (frame[7] - 10) - 125;
                    for (int i = 0; i < Building.BASIC_STATS.length; i++) {
                        int attr = Building.BASIC_STATS[i];
                        graphics.setRgb(60, 100, 200);
                        graphics.drawLabel(font("10,,+1"), Building.BASIC_NAMES[attr], 125.0f, rowY);
                        int barEndX = (frame[7] - 10) - 18 - 4;
                        this.game.drawGauge(graphics, 151, rowY, barEndX - 151, bld.stat(attr), Building.STAT_MAX[attr], 1);
                        graphics.setRgb(30, 30, 30);
                        graphics.drawNumber(font("10,,+1"), bld.stat(attr), frame[7] - 10, rowY, 4);
                        rowY += 17;
                    }
                    graphics.setColor(Game.lineColor);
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
                        graphics.drawLabel(font("10,,+1"), Building.ABILITY_NAMES[attr], 125.0f, abilityY);
                        int barEndX = (frame[7] - 10) - 18 - 4;
                        this.game.drawGauge(graphics, 151, abilityY, barEndX - 151, bld.stat(attr), Building.STAT_MAX[attr], 2);
                        graphics.setRgb(30, 30, 30);
                        graphics.drawNumber(font("10,,+1"), bld.stat(attr), frame[7] - 10, abilityY, 4);
                        abilityY += lineHeight;
                    }
                    if (choice == 2) {
                        int sepY = abilityY - 1;
                        graphics.setColor(Game.lineColor);
                        graphics.drawLine(125.0f, sepY, lineWidth + 125, sepY);
                        int costY = sepY + 5;
                        graphics.setRgb(60, 100, 200);
                        graphics.drawLabel(font("10,,+1"), "费用", 125.0f, costY);
                        // A villager at max level shows dashes instead of a training cost, and no
                        // training button.
                        if (bld.isMaxLevel()) {
                            graphics.setRgb(30, 30, 30);
                            graphics.drawLabelAligned(font("10,,+1"), "------", frame[7] - 10, costY, 4);
                        } else {
                            int cost = bld.trainingCost();
                            graphics.setRgb(30, 30, 30);
                            if (!this.game.canAfford(cost)) {
                                graphics.setRgb(200, 0, 0);
                            }
                            graphics.drawLabelAligned(font("10,,+1"), money((long) cost), frame[7] - 10, costY, 4);
                        }
                    }
                    this.game.icons.drawAnimation(graphics, selectX, selectY, 11);
                    int buttonY = bottomY(frame[8]);
                    if (choice == 2) {
                        if (bld.isMaxLevel()) {
                            graphics.setRgb(60, 100, 200);
                            graphics.drawText("已经达到最大等级", 120.0f, buttonY, 2);
                        } else {
                            graphics.setRgb(30, 30, 30);
                            int[] barBox = drawButton(graphics, "进行修行", 120, buttonY, 2, true, 5, true);
                            Bar.addButton(graphics, barBox[0], barBox[1], barBox[2], barBox[3]);
                        }
                    } else if (this.selectedRow < bld.equipment.length) {
                        graphics.setRgb(60, 100, 200);
                        graphics.drawText("点击更换装备", 120.0f, buttonY, 2);
                    } else {
                        Icon icon = bld.skill();
                        if (icon == null) {
                            graphics.setRgb(60, 100, 200);
                            graphics.drawText("还没有习得技能", 120.0f, buttonY, 2);
                        } else {
                            graphics.setRgb(60, 100, 200);
                            graphics.drawLabel(font("10,,+1"), icon.hasFlag(2) ? "部队" : "个人", frame[9], buttonY);
                            graphics.setRgb(30, 30, 30);
                            graphics.drawFitLabel(font("10,,+1"), icon.description, 144.0f, buttonY, 2);
                        }
                    }
                } else if (choice == 1) {
                    int centerX = left + (105 - left) / 2;
                    int portraitY = rowY + 15;
                    int[] anchor = this.game.effects.animations[24].frameBounds(0, 0);
                    this.game.effects.drawFrame(graphics, centerX - (anchor[4] / 2), portraitY, 24, 0);
                    int iconType;
                    Game game3 = this.game;
                    iconType = Game.spriteType(bld, 26);
                    this.game.drawVillager(graphics, centerX, portraitY + 55, iconType, this.game.animationFrame(bld, 0, this.animFrame, false), bld.id);
                    int infoY = rowY + 15;
                    for (int i = 0; i < Building.ABILITY_STATS.length; i++) {
                        int attr = Building.ABILITY_STATS[i];
                        graphics.setRgb(60, 100, 200);
                        graphics.drawLabel(font("10,,+1"), Building.ABILITY_NAMES[attr], 115.0f, infoY);
                        int barEndX = (frame[7] - 10) - 18 - 4;
                        this.game.drawGauge(graphics, 141, infoY, barEndX - 141, bld.stat(attr), Building.STAT_MAX[attr], 2);
                        graphics.setRgb(30, 30, 30);
                        graphics.drawNumber(font("10,,+1"), bld.stat(attr), frame[7] - 10, infoY, 4);
                        infoY += 17;
                    }
                    int costY = frame[8] - 24;
                    graphics.setRgb(60, 100, 200);
                    graphics.drawLabelAligned(font("10,,+1"), "交涉费用", 110.0f, costY, 4);
                    graphics.setRgb(30, 30, 30);
                    if (!this.game.canAfford(bld.fee())) {
                        graphics.setRgb(200, 0, 0);
                    }
                    graphics.drawLabelAligned(font("10,,+1"), money((long) bld.fee()), 166.0f, costY, 4);
                    int buttonY = bottomY(frame[8]);
                    graphics.setRgb(30, 30, 30);
                    int[] barBox = drawButton(graphics, "进行起用", 120, buttonY, 2, true, 10, true);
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
            frame = drawPagedFrameWithFlags(graphics, panelWidth, panelHeight, title, 10, 24, 21, 4, this.cursor2, this.choices.length, 1507328);
            drawVillagerList(graphics, frame, this.choices[this.cursor2], this.ids);
            int buttonY = bottomY(frame[8]);
            Building bld = null;
            // With an empty id list bld stays null, which turns off both detail lines below.
            // Otherwise selectedRow must be below ids.length.
            if (this.ids.length > 0) {
                bld = this.game.villagers[this.ids[this.selectedRow]];
            }
            if (this.choices[this.cursor2] == 3 && bld != null && bld.skillId != -1) {
                Icon icon = bld.skill();
                graphics.setRgb(60, 100, 200);
                graphics.drawLabel(font("10,,+1"), icon.hasFlag(2) ? "部队" : "个人", frame[9], buttonY);
                graphics.setRgb(30, 30, 30);
                graphics.drawFitLabel(font("10,,+1"), icon.description, 144.0f, buttonY, 2);
            } else if (this.choices[this.cursor2] == 8 && bld != null) {
                graphics.setRgb(30, 30, 30);
                graphics.drawLabelAligned(font("10,,+1"), bld.name, (frame[9] + 5) + (((105 - (frame[9] + 5)) / 2)), buttonY, 2);
                for (int i = 0; i < 2; i++) {
                    int[] anchor = this.game.columnBounds(110, frame[7] - 5, 10, i, 2);
                    int attrIdx = 1;
                    if (i == 1) {
                        attrIdx = 2;
                    }
                    graphics.setRgb(60, 100, 200);
                    graphics.drawLabel(font("10,,+1"), Building.ABILITY_NAMES[attrIdx], anchor[0], buttonY);
                    int fontIcon = 37;
                    // Icon 34 marks the larger of stats 1 and 2. A tie marks both columns.
                    if ((i == 0 && bld.stat(1) >= bld.stat(2)) || (i == 1 && bld.stat(1) <= bld.stat(2))) {
                        fontIcon = 34;
                    }
                    this.game.drawIconNumber(graphics, fontIcon, ((long) bld.stat(attrIdx)), anchor[1], buttonY + 1, 0, 4);
                }
            } else {
                graphics.setRgb(60, 100, 200);
                if (mode == 22) {
                    graphics.drawText("点击查看详情", 120.0f, buttonY, 2);
                } else if (mode == 43) {
                    graphics.drawText("点击进行复制", 120.0f, buttonY, 2);
                }
            }
        } else if (mode == 23 || mode == 24 || mode == 25 || mode == 26) {
            Game game = this.game;
            // The page draws only while this panel is the front one.
            if (Game.isFrontPanel(this)) {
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
                // costs holds a widget sheet index per page, so every entry in costs must be a
                // valid index into widgets.
                int bgIndex = this.costs[this.cursor2];
                // The background frames start 5 frames late and are clamped at 0 until then. The
                // modulo keeps each index inside its animation.
                int bgFrame = Game.atLeast(this.animFrame - 5, 0);
                this.widgets[bgIndex].animations[0].playFrame(graphics, 29.0f, 58.0f, this.widgets[bgIndex].tick, 0);
                this.widgets[bgIndex].drawFrame(graphics, 40.0f, 136.0f, 1, bgFrame % this.widgets[bgIndex].animations[1].frameCount());
                this.widgets[bgIndex].drawFrame(graphics, 195.0f, 136.0f, 2, bgFrame % this.widgets[bgIndex].animations[2].frameCount());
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
                        this.widgets[bgIndex].drawFrame(graphics, 158.0f, Tween.ease(92, 96, 2, this.animFrame2 - 2, 0), 3, 0);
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
                            this.widgets[bgIndex].drawFrame(graphics, (158 - curtainWidth) + x, 96.0f, 3, 3);
                        }
                        graphics.resetClip();
                    }
                    this.widgets[bgIndex].drawFrame(graphics, 158.0f, 96.0f, 3, 2);
                    this.widgets[bgIndex].drawFrame(graphics, 158 - curtainWidth, 96.0f, 3, 1);
                }
                // The counter advances once per draw, so the reveal timing follows the draw rate.
                // The increment sits after the curtain drawing and before the clip height and the
                // mode 26 character frame, so those two already use the new value.
                this.animFrame2++;
                // The curtain height grows 3 pixels per frame once animFrame2 passes 10, and is
                // capped at 49. At animFrame2 20 it is 30. At 26 it is 48, and at 27 the uncapped
                // 51 is clamped to 49. So the text area is fully open at frame 27, the same frame
                // the >= 27 overlays start.
                int curtainH = Game.atLeast(this.animFrame2 - 10, 0) * 3;
                if (curtainH >= 49) {
                    curtainH = 49;
                }
                if (mode == 23) {
                    SpriteSheet[] sheets = this.game.spriteSheets;
                    int sheetIndex = this.building.sheetIndex;
                    // The clip's left edge moves left as offset grows. Anything drawn left of
                    // x=158 stays hidden until the curtain opens. This branch starts the clip one
                    // pixel further right than the other modes.
                    graphics.clipRect((158 - offset) + 1, 66.0f, 240.0f, 64.0f);
                    int imgFrame = Game.atLeast(this.building.imageIndex, 0);
                    int xAnchor = 85;
                    int yAnchor = 97;
                    int w = this.building.width(imgFrame);
                    int h = this.building.height(imgFrame);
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
                    this.game.drawCard(graphics, this.building, xAnchor, yAnchor, imgFrame);
                    graphics.resetClip();
                } else if (mode == 24) {
                    graphics.clipRect(158 - offset, 66.0f, 240.0f, 64.0f);
                    this.game.drawVillager(graphics, 115, 126, 4, this.game.walkFrame(4, this.animFrame), this.ownerUnit.id);
                    this.game.drawMark(graphics, 115, 91, 6, 0);
                    graphics.resetClip();
                } else if (mode == 26) {
                    graphics.clipRect(158 - offset, 66.0f, 240.0f, 64.0f);
                    this.game.drawCharacter(graphics, 95, 126, 2, this.animFrame2, this.game.villagers[4].specialSprite);
                    int iconY = Tween.ease(111, 81, 8, this.animFrame2 - 20, 80);
                    this.game.icons.drawFrameAligned(graphics, 115.0f, iconY, 20, this.character.displayIcon(), 2);
                    graphics.resetClip();
                    // The overlay plays once from frame 27 and stops drawing when its frames run
                    // out.
                    if (this.animFrame2 >= 27) {
                        int animStep = this.animFrame2 - 27;
                        if (animStep < this.game.icons.animations[69].frameCount()) {
                            this.game.icons.drawFrame(graphics, 115.0f, iconY + 7, 69, animStep);
                        }
                    }
                } else if (mode == 25) {
                    graphics.clipRect(158 - offset, 66.0f, 240.0f, 64.0f);
                    Card card = this.game.cards[this.character.storeIds[0]];
                    graphics.setBlend(1, 100, 155);
                    this.game.drawCard(graphics, card, 70, 106, Game.atLeast(card.imageIndex, 0));
                    graphics.resetBlend();
                    int iconY = Tween.ease(111, 81, 8, this.animFrame2 - 20, 80);
                    this.game.icons.drawFrameAligned(graphics, 115.0f, iconY, 20, this.character.displayIcon(), 2);
                    graphics.resetClip();
                    if (this.animFrame2 >= 27) {
                        int animStep = this.animFrame2 - 27;
                        if (animStep < this.game.icons.animations[69].frameCount()) {
                            this.game.icons.drawFrame(graphics, 115.0f, iconY + 7, 69, animStep);
                        }
                    }
                }
                graphics.clipRect(28.0f, 146.0f, 182.0f, curtainH);
                String message = null;
                if (mode == 23) {
                    if (this.subMode == 1) {
                        message = formatWith("<co=3c64c8><0></co>が<br>增加了!!", this.building.name);
                    } else {
                        String msgPrefix = "新的";
                        // Entries with flag 128 drop the prefix word from the message.
                        if (this.building.hasFlag(128)) {
                            msgPrefix = "";
                        }
                        message = formatWith(msgPrefix + "<co=3c64c8><0></co>已经<br>可以建筑了!!", this.building.name);
                    }
                } else if (mode == 24) {
                    message = formatWith("<co=3c64c8><0></co>已经成为了<br>村落的一员!!", this.ownerUnit.name);
                } else if (mode == 25) {
                    message = formatWith("<co=3c64c8><0></co>已经<br>可以贩卖了!!", this.character.name);
                } else if (mode == 26) {
                    // The tab splits the argument string, so the type name fills <0> and the item
                    // name fills <1>.
                    String iconName = Building.EQUIP_TYPE_NAMES[this.character.equipType()];
                    message = formatWith("<0> <co=3c64c8><1></co> 已经<br>可以购入了!!", iconName + "\t" + this.character.name);
                }
                int textColor = Graphics.rgb(37, 35, 54);
                RichText.draw(graphics, message, 28.0f, 146.0f, 182.0f, 44.0f, textColor, 4);
                graphics.resetClip();
                if (this.animFrame2 >= 27) {
                    this.game.icons.animations[48].play(graphics, 203.0f, 201.0f, this.game.icons.tick);
                }
                Bar.commit();
            }
        } else if (mode == 31) {
            int[] frame = drawPagedFrame(graphics, 222, 186, "合战部队的编成", 10, 24, 21, 4, this.cursor2, this.choices.length);
            drawVillagerChecklist(graphics, frame, this.choices[this.cursor2], this.ids, 6, this.markers);
            int slots = this.game.availableSlots(this.drawable);
            int left = frame[9] + 5;
            int sumY = frame[8] - 19;
            int memberCount = 0;
            ObjectList selected = new ObjectList();
            int totalFee = 0;
            for (int i = 0; i < this.markers.length; i++) {
                if (this.markers[i]) {
                    selected.add(new Integer(this.ids[i]));
                    totalFee = mode == 31 ? this.game.villagers[this.ids[i]].feeFor(this.drawable) + totalFee : this.game.villagers[this.ids[i]].fee() + totalFee;
                    memberCount++;
                }
            }
            graphics.setColor(Game.lineColor);
            graphics.drawLine(frame[9] + 2, sumY, frame[7] - 3, sumY);
            int textY = sumY + 3;
            graphics.setRgb(60, 100, 200);
            graphics.drawLabelAligned(font("10,,+1"), "计", left + 1, textY, 17);
            graphics.setColor(Game.lineColor);
            graphics.drawLine((isCompact() ? 0 : 18) + (left + 14), textY - 3, (isCompact() ? 0 : 18) + (left + 14), textY - 4 + 18);
            graphics.drawLine(left + 90, textY - 3, left + 90, textY - 4 + 18);
            graphics.setRgb(30, 30, 30);
            // The count turns red once more members are marked than there are slots.
            if (memberCount > slots) {
                graphics.setRgb(200, 0, 0);
            }
            graphics.drawNumber(font("10,,+1"), memberCount, (isCompact() ? 0 : 20) + (left + 85 - 3 - 42), textY, 4);
            graphics.setRgb(30, 30, 30);
            graphics.drawLabelAligned(font("10,,+1"), format(" / <0> 人", slots), left + 85 - 3, textY, 4);
            // The total is the group's base cost plus the fee of every marked member.
            int totalCost = this.drawable.baseCost() + totalFee;
            graphics.setRgb(30, 30, 30);
            if (!this.game.canAfford(totalCost)) {
                graphics.setRgb(200, 0, 0);
            }
            graphics.drawLabelAligned(font("10,,+1"), money((long) totalCost), frame[7] - 10, textY, 4);
            int buttonY = bottomY(frame[8]);
            graphics.setColor(Graphics.rgb(60, 100, 200));
            graphics.drawText("请选择要参加的人", 120.0f, buttonY, 2);
        } else if (mode == 27) {
            int[] frame = drawPagedFrame(graphics, 218, 186, "势力情报", 8, 24, 21, 4, this.cursor2, this.ids.length);
            Group group = this.game.groups[this.ids[this.cursor2]];
            // A conquered group shows neither fighters nor labels in its boxes. The player's own
            // group never counts as conquered.
            boolean conquered = group != this.game.playerGroup && group.status == 2;
            int titleY = centerOffset(frame[6]);
            if (group.emblem != -1) {
                this.game.icons.drawFrame(graphics, frame[9], titleY - 5, 22, group.emblem);
            }
            graphics.setRgb(30, 30, 30);
            graphics.drawText(group.name, 120.0f, titleY, 2);
            int boxY = frame[6] + 7;
            // One box per force type with its army and strength.
            for (int force = 0; force < 4; force++) {
                int[] bounds = this.game.columnBounds(frame[9] + 5, frame[7] - 5, 1, force, 4);
                int power = group.power(force);
                int boxX = bounds[0];
                int boxW = bounds[1] - bounds[0];
                int tone = 60;
                // Inactive groups draw their scene with tone 40 instead of 60.
                if (!group.isActive()) {
                    tone = 40;
                }
                drawScene(this.game.scenes[group.sceneIndex], boxX, boxY, boxW, 55, tone);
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
                        graphics.drawOutlinedLabel(font("10,,+1"), Group.FORCE_NAMES[force], boxW / 2 + boxX, boxY + 3, Graphics.rgb(30, 30, 30), 2);
                        this.game.drawValue(graphics, (long) group.power(force), boxX + boxW - 2, boxY + 55 - 2, 68);
                    }
                }
            }
            int infoY = boxY + 55 + 8;
            if (group == this.game.playerGroup) {
                graphics.setRgb(60, 100, 200);
                graphics.drawTextAt("领土", (float) (frame[9] + 10), (float) infoY);
                graphics.setRgb(30, 30, 30);
                Font smallFont = font(",+5");
                Game game = this.game;
                graphics.drawLabelAligned(smallFont, format("<0>个国", Game.territoryCount()), 95.0f, infoY, 4);
                graphics.setRgb(60, 100, 200);
                graphics.drawTextAt("状态", 105.0f, (float) infoY);
                graphics.setRgb(30, 30, 30);
                // A marchTarget of -1 means no march. Any other value indexes groups.
                if (this.game.marchTarget == -1) {
                    graphics.drawText("待机中", frame[7] - 10, infoY, 4);
                } else {
                    graphics.drawText(formatWith("<0>征讨", this.game.groups[this.game.marchTarget].shortName), frame[7] - 10, infoY, 4);
                }
                infoY = frame[8] - 35;
                Building leader = this.game.villagers[0];
                this.game.drawCharacter(graphics, frame[9] + 15, infoY + 16 + 12, 2, this.animFrame, leader.id);
                RichText.drawWithFont(font("10,,+1"), graphics,
                        format("幕府军的部队阵容<br>还可有 <co=30,30,30><0>名</co> 成员参战",
                        this.game.availableSlots(group)), frame[9] + 35, infoY, frame[7] - 5 - (frame[9] + 35), 28.0f,
                        Graphics.rgb(60, 100, 200));
            } else if (group.type == 2) {
                infoY = frame[8] - 35;
                Building leader = this.game.villagers[0];
                this.game.drawCharacter(graphics, frame[9] + 15, infoY + 16 + 12, 2, this.animFrame, leader.id);
                RichText.drawWithFont(font("10,,+1"), graphics,
                        format("由于道路狭窄幕府不参战<br>还可有 <co=30,30,30><0>名</co> 成员参战",
                        this.game.availableSlots(group)), frame[9] + 35, infoY, frame[7] - 5 - (frame[9] + 35), 28.0f,
                        Graphics.rgb(60, 100, 200));
            } else if (group.type == 4) {
                int textY = frame[8] - 35;
                Building leader = this.game.villagers[0];
                this.game.drawCharacter(graphics, frame[9] + 15, textY + 16 + 12 + 3, 1, 1, leader.id);
                RichText.drawWithFont(font("10,,+1"), graphics, "由于道路狭窄幕府不参战",
                        frame[9] + 35, textY + 16, frame[7] - 5 - (frame[9] + 35), 12.0f,
                        Graphics.rgb(60, 100, 200));
            } else if (group.type == 3) {
                this.game.icons.drawFrame(graphics, frame[9] + 10 + 7, infoY - 1, 23, 0);
                this.game.drawIconNumber(graphics, 32, (long) this.game.status.values[40], frame[9] + 70, infoY - 1, 0, 4);
                graphics.setRgb(60, 100, 200);
                graphics.drawTextAt("报酬", 125.0f, (float) infoY);
                graphics.setRgb(30, 30, 30);
                graphics.drawText(money((long) this.game.reward()), frame[7] - 10, infoY, 4);
                infoY = frame[8] - 35;
                Building leader = this.game.villagers[0];
                this.game.drawCharacter(graphics, frame[9] + 15, infoY + 16 + 12, 2, this.animFrame, leader.id);
                RichText.drawWithFont(font("10,,+1"), graphics,
                        format("即将与国王进行模拟战<br>还可有 <co=30,30,30><0>名</co> 成员参战",
                        this.game.availableSlots(group)), frame[9] + 35, infoY, frame[7] - 5 - (frame[9] + 35), 28.0f,
                        Graphics.rgb(60, 100, 200));
            } else if (group.type == 5) {
                Building leader = this.game.villagers[0];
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
                    graphics.setColor(Game.lineColor);
                    float labelLeft = frame[9] + 10;
                    float labelTop = rowTop;
                    int labelWidth;
                    if (isCompact()) {
                        labelWidth = 0;
                    } else {
                        labelWidth = 14;
                    }
                    labelWidth += 33;
                    graphics.drawBox(labelLeft, labelTop, labelWidth, 17.0f);
                    graphics.setColor(Game.lineColor);
                    graphics.drawBox(valueX, rowTop, rowEnd - valueX, 17.0f);
                    if (row < group.rewards.length) {
                        // Entries with flag 8 are labeled as a shop. Everything else, including
                        // money rows, is labeled as treasure.
                        String rewardLabel = entry != null && entry.hasFlag(8) ? "店铺" : "财宝";
                        graphics.setRgb(60, 100, 200);
                        Font labelFont = font("10,,+1");
                        int labelX = frame[9] + 10 + 5 + 12;
                        graphics.drawLabelAligned(labelFont, rewardLabel, (isCompact() ? 0 : 14) / 2 + labelX, rowTop + 3, 2);
                        if (entry != null) {
                            this.game.icons.drawFrame(graphics, valueX + 2, rowTop + 3 - 1, 20, entry.icon);
                            graphics.setRgb(30, 30, 30);
                            graphics.drawLabel(font("10,,+1"), entry.name, valueX + 2 + 20, rowTop + 3);
                        } else {
                            this.game.icons.drawFrame(graphics, valueX + 2, rowTop + 3 - 1, 20, 300);
                            graphics.setRgb(30, 30, 30);
                            graphics.drawLabel(font("10,,+1"), money((long) group.rewards[row][1]), valueX + 2 + 20, rowTop + 3);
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
                int[] barBox = drawButton(graphics, "增强兵力", 120, buttonY, 2, true, 10, true);
                Bar.addButton(graphics, barBox[0], barBox[1], barBox[2], barBox[3]);
            } else if (group.type == 2) {
                graphics.setRgb(30, 30, 30);
                int[] barBox = drawButton(graphics, "进行退治", 120, buttonY, 2, true, 10, true);
                Bar.addButton(graphics, barBox[0], barBox[1], barBox[2], barBox[3]);
            } else if (group.type == 4) {
                graphics.setRgb(30, 30, 30);
                int[] barBox = drawButton(graphics, "进行镇压", 120, buttonY, 2, true, 10, true);
                Bar.addButton(graphics, barBox[0], barBox[1], barBox[2], barBox[3]);
            } else if (group.type == 3) {
                if (this.game.status.values[53] <= 0) {
                    graphics.setRgb(30, 30, 30);
                    int[] barBox = drawButton(graphics, "进行锻炼", 120, buttonY, 2, true, 10, true);
                    Bar.addButton(graphics, barBox[0], barBox[1], barBox[2], barBox[3]);
                } else {
                    graphics.setRgb(30, 30, 30);
                    // The percentage counts up as values[53] counts down from 172800. With 43200
                    // left, (172800 - 43200) * 100 / 172800 = 75. Integer division truncates. The
                    // largest product, 172800 * 100 = 17,280,000, fits in an int. The branch runs
                    // only while values[53] is above zero; at zero or below, the button is drawn
                    // instead.
                    RichText.draw(graphics, format("演练场的准备 <co=60,100,200><0>%</co> 完毕了",
                            (172800 - this.game.status.values[53]) * 100 / 172800), frame[3] + 5, buttonY, frame[4] - 10, 12.0f,
                            graphics.getColor(), 0);
                }
            } else if (this.game.marchTarget == -1) {
                // With no march under way, status 1 offers the attack button and status 2 shows
                // the conquered note. Other statuses leave the line empty.
                if (group.status == 1) {
                    graphics.setRgb(30, 30, 30);
                    if (group.type == 5) {
                        int[] barBox = drawButton(graphics, "与德川家进行决战", 120, buttonY, 2,
                                true, 10, true);
                        Bar.addButton(graphics, barBox[0], barBox[1], barBox[2], barBox[3]);
                    } else {
                        int[] barBox = drawButton(graphics, "攻略建议", 120, buttonY, 2, true, 10, true);
                        Bar.addButton(graphics, barBox[0], barBox[1], barBox[2], barBox[3]);
                    }
                } else if (group.status == 2) {
                    graphics.setRgb(60, 100, 200);
                    RichText.draw(graphics, "该势力已被攻下", frame[3] + 5, buttonY, frame[4] - 10, 12.0f,
                            graphics.getColor(), 0);
                }
            } else {
                graphics.setRgb(30, 30, 30);
                // A marchTotal of -1 skips the division and reads as 100%. Otherwise progress 3 of
                // total 12 gives 3 * 100 / 12 = 25, truncated toward zero.
                int percent = this.game.marchTotal != -1 ? this.game.marchProgress * 100 / this.game.marchTotal : 100;
                // The tab splits the arguments into <0>, the short name, and <1>, the percentage.
                RichText.draw(graphics, formatWith("向<0>领地 <co=60,100,200><1>%</co> 进军中",
                        this.game.groups[this.game.marchTarget].shortName + "\t" + percent), frame[3] + 5, buttonY, frame[4] - 10, 12.0f, graphics.getColor(), 0);
            }
        } else if (mode == 29) {
            int[] frame = drawPagedFrame(graphics, 218, 186, "南瓜家", 8, 24, 21, 4, this.cursor2, this.choices.length);
            int left = frame[9] + 10;
            int titleY = centerOffset(frame[6]);
            int[] choices = this.choices;
            int cursor2 = this.cursor2;
            Vector items = this.groupedItems[this.cursor2];
            drawScroller(graphics, frame, items.size(), 6, 131072);
            graphics.setColor(Graphics.rgb(60, 100, 200));
            graphics.drawText("价格", frame[7] - 10, titleY, 4);
            int attackX = frame[7] - 95;
            int defenseX = frame[7] - 65;
            if (this.kind == 0) {
                graphics.drawText("所持", defenseX - 10, titleY, 2);
            } else {
                graphics.drawText("攻击", attackX, titleY, 2);
                graphics.drawText("防御", defenseX, titleY, 2);
            }
            int attackValueX = attackX + 2;
            int defenseValueX = defenseX - 2;
            this.game.drawCharacter(graphics, left, titleY + 15, 1, 1, this.game.villagers[4].specialSprite);
            // A choice of -1 means all categories and -2 means other. Any other value indexes
            // CATEGORY_NAMES.
            if (this.choices[this.cursor2] == -1) {
                graphics.drawTextAt("全部", (float) (left + 20), (float) titleY);
            } else if (this.choices[this.cursor2] == -2) {
                graphics.drawTextAt("其他", (float) (left + 20), (float) titleY);
            } else {
                graphics.drawTextAt(Entry.CATEGORY_NAMES[this.choices[this.cursor2]], (float) (left + 20), (float) titleY);
            }
            int rowY = frame[6] + 7;
            // At most 6 rows are shown from scrollOffset, the same count passed to drawScroller.
            for (int index = this.scrollOffset; index < this.scrollOffset + 6 && index < items.size(); index++) {
                int entryId = (Integer) items.elementAt(index);
                Entry entry = this.game.entries[entryId];
                int textColor;
                if (this.selectedRow == index) {
                    textColor = Game.highlightTextColor;
                } else {
                    textColor = Graphics.rgb(30, 30, 30);
                }
                if (this.selectedRow == index) {
                    int nameX = left + 20;
                    graphics.setColor(Game.highlightColor);
                    graphics.fillRect(nameX - 1, rowY - 1, frame[7] - 10 - nameX + 2, 14.0f);
                }
                int nameX = left + 20;
                // The touch id carries the absolute item index, not the visible row, with 0x20000
                // set.
                Bar.addTouchArea(graphics, 11, nameX - 1, rowY - 1, frame[7] - 10 - nameX + 2, 14, 0x20000 | index,
                        Margin.uniform(16));
                graphics.setColor(textColor);
                graphics.drawLabelAligned(font("10,,+1"), entry.name, nameX, rowY, 17);
                // The price turns red only after the name is drawn, so an unaffordable item keeps
                // its name color.
                if (!this.game.canAfford(entry.price)) {
                    textColor = Graphics.rgb(200, 0, 0);
                }
                graphics.setColor(textColor);
                graphics.drawLabelAligned(font("10,,+1"), money((long) entry.price), frame[7] - 10, rowY, 4);
                this.game.drawEntryIcon(graphics, left, rowY - 3, entry.icon);
                if (entry.isNew) {
                    this.game.icons.drawAnimation(graphics, left - 6, rowY - 2, 28);
                }
                // Columns 4 and 5 of bonuses fill the two stat columns. Zero is left blank and
                // negatives are shown in red.
                if (this.kind == 1 && entry.isEquipment()) {
                    if (entry.bonuses[4] != 0) {
                        if (entry.bonuses[4] < 0) {
                            graphics.setRgb(200, 0, 0);
                        } else {
                            graphics.setRgb(30, 30, 30);
                        }
                        graphics.drawNumber(font("10,,+1"), entry.bonuses[4], attackValueX, rowY, 2);
                    }
                    if (entry.bonuses[5] != 0) {
                        if (entry.bonuses[5] < 0) {
                            graphics.setRgb(200, 0, 0);
                        } else {
                            graphics.setRgb(30, 30, 30);
                        }
                        graphics.drawNumber(font("10,,+1"), entry.bonuses[5], defenseValueX, rowY, 2);
                    }
                } else if (this.kind == 0) {
                    // Owned count includes copies currently equipped by villagers.
                    int owned = entry.stock;
                    if (entry.isEquipment()) {
                        int equipType = entry.equipType();
                        for (int v = 0; v < this.game.villagers.length; v++) {
                            Building villager = this.game.villagers[v];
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
                    this.game.icons.animations[11].play(graphics, left - 10, rowY + 6, this.game.icons.tick);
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
                graphics.setColor(Graphics.rgb(30, 30, 30));
                graphics.drawLabelAligned(font("10,,+1"), "库存不足", 120.0f, rowY, 2);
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
                drawItemStats(graphics, frame, detailY, selected);
            } else {
                graphics.setColor(Game.lineColor);
                graphics.drawLine(frame[9] + 2, detailY, frame[7] - 3, detailY);
                graphics.setRgb(60, 100, 200);
                if (selected != null) {
                    graphics.drawFitLabel(font("10,,+1"), selected.description, 120.0f, detailY + 4, 2);
                }
            }
            int buttonY = bottomY(frame[8]);
            if (selected != null && selected.isEquipment()) {
                graphics.setRgb(60, 100, 200);
                graphics.drawCaption(selected.description, buttonY);
            } else {
                graphics.setColor(Graphics.rgb(60, 100, 200));
                graphics.drawText("点击购入", 120.0f, buttonY, 2);
            }
        } else if (mode == 30) {
            int[] frame = drawFrame(graphics, 218, 186, "合战参加者", 8, 24, 21, 4);
            Group group = this.drawable;
            Scene scene = this.game.scenes[group.sceneIndex];
            int left = frame[9] + 10;
            int titleY = centerOffset(frame[6]);
            graphics.setRgb(60, 100, 200);
            graphics.drawText("请选择要合战的角色", 120.0f, titleY, 2);
            int stageY = frame[6] + 7;
            int stageW = frame[10] - 20;
            graphics.setRgb(0, 0, 0);
            graphics.drawRect(left - 1, stageY - 1, stageW + 2, 62.0f);
            // Scene themes up to 3 are drawn with tone 15, later themes with 40.
            drawScene(scene, left, stageY, stageW, 60, scene.theme <= 3 ? 15 : 40);
            int baseY = stageY + 60 + 20;
            // Every position gets a marker, but only the first fighters.size positions get a
            // fighter. Extra positions show just the marker.
            for (int i = 0; i < this.columnIds.length; i++) {
                // Positions are offsets from x=120 and y=35 on the stage.
                int unitX = this.columnIds[i][0] + 120;
                int unitY = this.columnIds[i][1] + 35;
                this.game.queueMarker(13, -1, -(unitY + 100) * 100, 1, 0, unitX, baseY - unitY);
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
            graphics.clipArea(left, stageY, stageW, 60.0f);
            this.game.drawLayer(graphics);
            graphics.resetClip();
            int roleY = stageY + 65;
            for (int role = 0; role < 4; role++) {
                int[] bounds = this.game.columnBounds(frame[9] + 10, frame[7] - 10, 0, role, 4);
                int centerX = bounds[0] + (bounds[1] - bounds[0]) / 2;
                int roleCount = 0;
                // The loop counts fighters by their owner's role. A role with none shows no count.
                for (int n = 0; n < this.game.fighters.size; n++) {
                    if (((Fighter) this.game.fighters.items[n]).owner().role() == role) {
                        roleCount++;
                    }
                }
                graphics.setRgb(60, 100, 200);
                graphics.drawText(Group.ROLE_NAMES[role], centerX, roleY, 2);
                if (roleCount > 0) {
                    this.game.drawIconCount(graphics, 41, ";", roleCount, "", centerX, roleY + 16, 2, 2);
                }
            }
            int sepY = frame[8] - 22;
            graphics.setColor(Game.lineColor);
            graphics.drawLine(frame[9] + 2, sepY, frame[7] - 3, sepY);
            int costY = sepY + 5;
            graphics.setRgb(60, 100, 200);
            graphics.drawTextAt("进度费用", (float) (frame[9] + 40), (float) costY);
            int cost = this.drawable.battleCost(this.ids);
            if (this.game.canAfford(cost)) {
                graphics.setRgb(30, 30, 30);
            } else {
                graphics.setRgb(200, 0, 0);
            }
            graphics.drawText(money((long) cost), frame[7] - 40, costY, 4);
            int buttonY = bottomY(frame[8]);
            // The buttons are drawn and registered from right to left. Outside compact layout the
            // three columns extend 5 pixels beyond the frame on each side.
            for (int button = 2; button >= 0; button--) {
                Game game = this.game;
                int frameLeft = frame[9];
                int areaLeft = (isCompact() ? 0 : -5) + frameLeft;
                int frameRight = frame[7];
                int[] bounds = game.columnBounds(areaLeft, (isCompact() ? 0 : 5) + frameRight, 0, button, 3);
                String label = "";
                if (button == 0) {
                    label = "参加者";
                } else if (button == 1) {
                    label = "配置改变";
                } else if (button == 2) {
                    label = "出阵";
                }
                graphics.setRgb(30, 30, 30);
                int[] barBox = drawFontButton(font("9,,+2"), graphics, label, bounds[0] + (bounds[1] - bounds[0]) / 2, buttonY, 2,
                        this.selectedRow == button, 5, this.selectedRow == button);
                // Touch ids carry the button index with 0x20000 set. selectedRow chooses the
                // highlighted button.
                Bar.addTouchRegion(graphics, 2, barBox[0], barBox[1], barBox[2], barBox[3], 0x20000 | button);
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
     * Creates a message panel with the given title and empty text.
     */
    public static VillagePanel create(String title) {
        return createMessage(title, "");
    }

    /**
     * Mode 44 has no branch in drawPage, so this panel is drawn by drawMorePages.
     */
    public static VillagePanel createWithTitle(String title, String text) {
        VillagePanel panel = new VillagePanel();
        panel.mode = 44;
        panel.setContent(title, text);
        return panel;
    }
}
