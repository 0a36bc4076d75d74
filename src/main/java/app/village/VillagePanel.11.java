package app.village;

import data.Animator;
import data.Overlay;
import data.Rules;
import kairo.android.ui.MessageBox;
import kairo.android.ui.Widget;
import kairo.android.util.ByteChunkList;
import kairo.android.util.StringUtil;
import model.Building;
import model.Camera;
import model.Card;
import model.Entry;
import model.Group;
import model.Icon;
import screen.Game;
import text.TextField;
import widget.Label;

import java.io.IOException;
import java.util.Vector;

public final class VillagePanel extends BasePanel {

    private static final int[]              COST_TABLE      = new int[]{};
    private static final int[]              FIELD_INDEXES   = new int[]{ 6, 11, };
    protected static final String[]         MENU_NAMES      = new String[]{ "", "", "", "",
        "", "", };
    protected static final int[]            OPTION_FLAGS    = new int[]{ };
    protected static final boolean[]        OPTION_DEFAULTS = new boolean[]{
        true, false, true, false, false, false, };
    protected static final int[]            OPTION_KINDS    = new int[]{ };

    public int                              pageIndex;
    public Vector                           entries;
    public Vector[]                         groupedItems;
    public boolean[]                        selected;
    public data.Icon                        icon;
    public int                              variant;
    public int                              subPage;
    /** 剩余的等待帧数。 */
    public int                              buildingId;
    public long                             stamp;
    private int                             scrollOffset;
    private int                             animFrame;
    private int                             animFrame2;
    private int                             animTicks;
    private int                             groupIndex;
    private int[][][]                       dataRows;
    private MessageBox                      panel;
    private String[]                        names;
    private int                             lineIndex;
    private int                             itemCount;
    private String                          caption;
    private int                             category;
    private int                             cost;
    private int[]                           costs;
    private String[]                        labels;
    private int                             count;
    private Widget[]                        widgets;
    private int                             phase2;
    private String[]                        texts;
    /** 最大值。 */
    private long[]                          maxValues;
    private long[]                          amounts;
    public int                              count2;
    public int                              phase;
    public int                              kind;
    public String                           title;
    public String[]                         entries2;
    public int                              cursor2;
    public int                              defaultIndex;
    public Animator                         animator;
    public Overlay                          cell;
    public Rules                            profile;
    public Building                         ownerUnit;
    public Card                             building;
    public Entry                            character;
    public Camera                           camera;
    public Group                            drawable;
    public Icon                             effectList;
    public int[]                            ids;
    public int[]                            counts;
    public int[]                            choices;
    public int                              cachedIndex = -1;
    public int                              lastPage    = 0;
    public int                              resultCode  = -1;
    public boolean                          busy;
    /** 对话框的模式。 */
    public int                              mode;
    private int                             selectedRow;
    private int                             offsetX, offsetY;

    @Override
    public final boolean update() throws IOException, InterruptedException {
        boolean handled = true;
        // shared by several branches below as a value or loop index
        int pos = 0;
        super.update();
        ScreenStack stack = ScreenStack.getInstance();
        busy = false;
        if (buildingId > 0) {
            ScreenRouter.resetTouch();
            buildingId--;
            if (buildingId > 0) {
                return handled;
            }
        }

        // more than one direction held at once
        if ((input.isDown(131072) ? 1 : 0) + (input.isDown(524288) ? 1 : 0) + (input
            .isDown(65536) ? 1 : 0) + (input.isDown(262144) ? 1 : 0) > 1) {
            input.cancel();
        }
        animFrame = (animFrame + 1) % Integer.MAX_VALUE;
        if (count != -1) {
            game.trigger(count);
        }
        count = -1;
        game.effects.slots[10].update();
        game.effects.slots[11].update();
        if ((mode == 1) || (mode == 15) || (mode == 44)) {
            if (input.isRepeated(262144)) {
                selectedRow = (selectedRow + 1) % names.length;
            } else if (input.isRepeated(65536)) {
                selectedRow = (selectedRow - 1 + names.length) % names.length;
            } else if (input.isTriggered(1048576)) {
                confirmMode = selectedRow;
                stack.close();
                if ((mode == 15) && (confirmMode == 0)) {
                    if (canSave()) {
                        kairo.android.ui.Platform.open("");
                    } else {
                        kairo.android.ui.Platform.open("");
                    }
                }
            } else if (Game.pressed(2)) {
                stack.close();
            }
        } else if (mode == 2) {
            final int x = offsetX + 81;
            final int y = offsetY;
            int[] sample = pollInput();
            if (sample != null) {
                final int result = sample[0];
                if (result == 11) {
                    openPanel(new VillagePanel(17));
                } else if (result == 16) {
                    game.map.setMode(7);
                    return back();
                } else if (result == 10) {
                    return openPanel(createChild(3, x, y, selectedRow));
                } else if (result == 18) {
                    openPanel(new VillagePanel(29));
                } else if (result == 19) {
                    if (game.current.values[25] == -1) {
                        openPanel(new VillagePanel(32));
                    } else {
                        final Entry entry = game.recruits[game.current.values[25]];
                        game.showMessage(154, entry.name + "\t" + game.current.values[26] * 100 / entry.duration);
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
                        final VillagePanel rewardDialog = new VillagePanel(22);
                        rewardDialog.variant = 15;
                        openPanel(rewardDialog);
                    } else if (result == 14) {
                        final VillagePanel rewardDialog = new VillagePanel(22);
                        rewardDialog.variant = 14;
                        openPanel(rewardDialog);
                    } else if (result == 17) {
                        openPanel(new VillagePanel(28));
                    } else if (result == 13) {
                        final VillagePanel rewardDialog = new VillagePanel(22);
                        rewardDialog.variant = 13;
                        openPanel(rewardDialog);
                    }
                    return Game.finishFrame();
                }
            }
        } else if (mode == 4) {
            if (this.dialog != null) {
                if (this.dialog.confirmMode == 0) {
                    if (this.dialog.resultCode == 99) {
                        this.dialog = null;
                        kairo.android.ui.Platform.open(kairo.app.config.AppInfo.LINK);
                    } else if (this.dialog.resultCode == 100) {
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
                        hasUnsavedChanges() ? "Return to the title screen without saving?"
                            : "\u4e0d\u4fdd\u5b58\u6e38\u620f\n\u76f4\u63a5\u8fd4\u56de\u6807\u9898\u753b\u9762\u5417\uff1f", "");
                    this.dialog.resultCode = 100;
                    return openPanel(this.dialog);
                }
                return Game.finishFrame();
            }
            if (Game.pressed(5)) {
                kairo.android.ui.Platform.open(kairo.app.config.AppInfo.LINK);
                return handled;
            }
        } else if (mode == 16) {
            if (this.dialog != null) {
                if (this.dialog.confirmMode == 0) {
                    return back();
                }
                this.dialog = null;
            }
            final int result[] = pollInput();
            if (result != null) {
                final int sel = result[0];
                if (sel == 8) {
                    confirmMode = 2;
                    this.dialog = createSelectable("\u5f53\u524d\u6e38\u620f\u5b58\u6863\n\u5c06\u4f1a\u88ab\u6d88\u9664", "");
                    return openPanel(dialog);
                }
                if (sel == 6) {
                    confirmMode = 0;
                    return back();
                }
                if (sel == 7) {
                    confirmMode = 1;
                    this.dialog = createSelectable("\u5f53\u524d\u6e38\u620f\u5b58\u6863\n\u5c06\u4f1a\u88ab\u8986\u76d6", "");
                    return openPanel(dialog);
                }
            }
        } else if (mode == 6) {
            if ((dialog != null)) {
                if (dialog.confirmMode == 0) {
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
                        game.cue(17);
                    }
                }
                if ((category == 4) && (animFrame2 / 2 >= game.effects.slots[5].frameCount() + 2)) {
                    return back();
                }
                return true;
            }
            boolean b = true;
            if (category == 1) {
                if (animFrame2 == 1) {
                    game.cue(17);
                }
                if ((category == 1) && (animFrame < 2)) {
                    b = false;
                }
            }
            if (b) {
                panel.update();
            }
            game.effects.slots[48].update();
            if (input.isTriggered(1048576)) {
                if (panel.isComplete()) {
                    lineIndex++;
                    if (lineIndex < entries2.length) {
                        panel.setText(entries2[lineIndex]);
                    } else {
                        if (cost == -1) {
                            if (category == 4) {
                                kind = 1;
                                animFrame2 = 0;
                            } else {
                                return back();
                            }
                        } else {
                            String lineToPush = Game.scripts[cost];
                            if (caption != null) {
                                lineToPush = game.fillIn(lineToPush, caption);
                            }
                            String[] lineSplit = StringUtil.split(lineToPush, "\t");
                            defaultIndex = Integer.parseInt(lineSplit[0]);
                            if (defaultIndex == -1) {
                                defaultIndex = game.current.values[13];
                            }
                            defaultIndex = (defaultIndex == -1) ? 0 : defaultIndex;
                            cost = Integer.parseInt(lineSplit[1]);

                            entries2 = new String[lineSplit.length - 2];
                            System.arraycopy(lineSplit, 2, entries2, 0, lineSplit.length - 2);
                            lineIndex = 0;
                            panel.setText(entries2[lineIndex]);
                        }
                    }
                } else {
                    panel.showAll();
                }
            }
        } else if (mode == 7) {
            if (animFrame2 >= 17) {
                game.effects.slots[48].update();
                if (input.isTriggered(1048576)) {
                    cursor2++;
                    if (cursor2 >= costs.length) {
                        return back();
                    }
                    try {
                        loadImageSet(cursor2);
                    } catch (final Exception e) {
                        return back();
                    }
                }
            }
        } else if (mode == 8) {
            animFrame2 = (animFrame2 + 1) % 20;
            if (input.isRepeated(131072)) {
                selectedRow = (selectedRow - 1 + MENU_NAMES.length) % MENU_NAMES.length;
            }
            if (input.isRepeated(524288)) {
                selectedRow = (selectedRow + 1) % MENU_NAMES.length;
            }
            int index = getOption(OPTION_FLAGS[selectedRow], 0);
            if (OPTION_DEFAULTS[selectedRow]) {
                index++;
                index %= 2;
            }
            if (selectedRow == 5) {
                index = (index == -1) ? 0 : 1;
            }
            int oldIndex = index;
            if (!((selectedRow == 2) && (game.global.values[11] == 0))) {
                if (input.isRepeated(65536)) {
                    index = (index - 1 + OPTION_KINDS[selectedRow]) % OPTION_KINDS[selectedRow];
                }
                if (input.isRepeated(262144)) {
                    index++;
                    index %= OPTION_KINDS[selectedRow];
                }
            }
            if (oldIndex != index) {
                if (OPTION_DEFAULTS[selectedRow]) {
                    index++;
                    index %= 2;
                }
                if (selectedRow == 5) {
                    index = (index == 0) ? -1 : NameSource.next();
                }
                setOption(OPTION_FLAGS[selectedRow], index);
            }
            if (Game.pressed(2)) {
                try {
                    game.saveSettings();
                } catch (final Exception e) {
                }
                return back();
            }
        } else if (mode == 9) {
            animFrame2 = (animFrame2 + 1) % 20;
            animTicks = (animTicks + 1) % Integer.MAX_VALUE;
            int oldCursor = cursor2;
            if (input.isTriggered(1048576) || input.isRepeated(262144)) {
                cursor2 = (cursor2 + 1) % game.helpPages.length;
            }
            if (input.isRepeated(65536)) {
                cursor2 = (cursor2 - 1 + game.helpPages.length) % game.helpPages.length;
            }
            if (oldCursor != cursor2) {
                panel.setText(game.helpPages[cursor2]);
                panel.showAll();
            }
            if (Game.pressedAny(2, 1048576)) {
                return back();
            }
        } else if (mode == 10) {
            if (phase2 == 0) {
                phase2 = 1;
            } else if (phase2 == 1) {
                try {
                    game.saveGame();
                    title = "";
                } catch (final Exception e) {
                    title = "\u4fdd\u5b58\u5931\u8d25\u4e86\u3010" + game.lastError + "" + e;
                }
                phase2 = 2;
            } else if (phase2 == 2) {
                if (Game.pressedAny(2, 1048576)) {
                    return back();
                }
            }
        } else if (mode == 11) {
            animFrame2 = (animFrame2 + 1) % 20;
            if (input.isRepeated(65536)) {
                cursor2 = (cursor2 - 1 + itemCount) % itemCount;
            }
            if (input.isRepeated(262144)) {
                cursor2 = (cursor2 + 1 + itemCount) % itemCount;
            }
            if (input.isTriggered(1048576)) {
                cursor2++;
                if (cursor2 >= itemCount) {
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
            if (selectedRow < FIELD_INDEXES[cursor2]) {
                amounts[selectedRow] = Game.minLong(amounts[selectedRow] + COST_TABLE[selectedRow],
                    maxValues[selectedRow]);
                if ((amounts[selectedRow] >= maxValues[selectedRow]) || input.isTriggered(1048576)) {
                    amounts[selectedRow] = maxValues[selectedRow];
                    selectedRow++;
                }
            } else {
                if (input.isTriggered(1048576)) {
                    cursor2++;
                    if (cursor2 >= 2) {
                        int aid = 103;
                        if (game.global.scores[0] < maxValues[10]) {
                            aid = 102;
                            game.global.scores[0] = maxValues[10];
                            game.global.names[0] = game.current.names[0];
                        }
                        game.queueEvent(aid, game.current.names[0] + "\t" + Game.formatNumber(maxValues[10]), null);
                        for (int i = 0; i < game.cards.length; i++) {
                            final Card tower = game.cards[i];
                            if ((tower == null) || (tower.category != 7) || (tower.grade != 1)) {
                                continue;
                            }
                            game.cardUnlocked[i] = true;
                        }
                        for (int i = 0; i < game.units.length; i++) {
                            final Building unit = game.units[i];
                            if (!unit.isActive()) {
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
            ScreenRouter.resetTouch();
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
                        int temp = selectedRow % 2;
                        selectedRow = maxIndex;
                        if (selectedRow % 2 != temp) {
                            selectedRow = Game.max(selectedRow - 1, 0);
                        }
                    }
                }
                if (input.isRepeated(524288)) {
                    if (selectedRow + 2 <= maxIndex) {
                        selectedRow += 2;
                    } else {
                        // wrap to the first row, keeping the column
                        int temp = selectedRow % 2;
                        selectedRow = 0;
                        if (selectedRow % 2 != temp) {
                            selectedRow = Game.min(selectedRow + 1, maxIndex);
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
                        setHelp(Game.helpTexts[TERRAIN_TABLE[mode][0]], Game.helpTexts[TERRAIN_TABLE[mode][1]]);
                    } else {
                        setHelp(Game.helpTexts[7], Game.helpTexts[TERRAIN_TABLE[mode][1]]);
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
                            game.map.reset();
                            return ScreenRouter.show(game.map);
                        }
                        if (dataRows[groupIndex][selectedRow][0] == -2) {
                            game.map.selectOverlay(null);
                            return ScreenRouter.show(game.map);
                        }
                        final int id = dataRows[groupIndex][selectedRow][1];
                        final Card tower = game.cards[id];
                        int price = tower.price;
                        if (tower.hasFlag(128) && (tower.stock <= 0)) {
                            if (game.inventory.lists[tower.id].size() == 0) {
                                return openPanel(create("\u672a\u6301\u6709\u8be5\u5efa\u7b51"));
                            }
                            return openPanel(create(""));
                        }
                        if (!game.canAfford(price)) {
                            return openPanel(create(""));
                        }
                        if (game.map.beginPlacement(dataRows[groupIndex][selectedRow][1])) {
                            game.map.step = 0;
                            ScreenRouter.show(game.map);
                            if ((game.map.state == 1)
                                && !kairo.android.util.Bits.isSet(game.current.values[11], 512)) {
                                openPanel(fromScript("\u8bf7\u62d6\u62fd\u753b\u9762\u9009\u62e9\u5efa\u7b51\u573a\u6240\u3002\u70b9\u51fb\u5efa\u7b51\u7269\u5219\u53ef\u4ee5\u8fdb\u884c\u5fae\u8c03\u3002", ""));
                                game.current.values[11] |= 0x200;
                                return handled;
                            }
                            if ((game.map.state == 2)
                                && !kairo.android.util.Bits.isSet(game.current.values[11], 1024)) {
                                openPanel(fromScript(format("",
                                    tower.name), ""));
                                game.current.values[11] |= 0x400;
                            }
                            return handled;
                        }
                    }
                } else if (Game.pressed(7)) {
                    VillagePanel dialog = new VillagePanel(18);
                    dialog.building = game.cards[dataRows[groupIndex][selectedRow][1]];
                    return openPanel(dialog);
                }
            }
            if (Game.pressed(2)) {
                return back();
            }
        } else if (mode == 18) {
            if (this.dialog != null) {
                if (this.dialog.mode == 19) {
                    if (this.dialog.confirmMode != -99) {
                        profile.style = this.dialog.confirmMode;
                    }
                } else if (this.dialog.mode == 21) {
                    if (this.dialog.confirmMode == 0) {
                        return back();
                    }
                }
                this.dialog = null;
            }
            if (profile != null && profile.animator != null) {
                final Animator animation = profile.animator;
            }

            int oldCursor = cursor2;
            if (input.isRepeated(65536)) {
                cursor2 = (cursor2 - 1 + choices.length) % choices.length;
            }
            if (input.isRepeated(262144)) {
                cursor2 = (cursor2 + 1) % choices.length;
            }
            if (oldCursor != cursor2) {
                scrollOffset = 0;
                selectedRow = 0;
            }
            final int choice = choices[cursor2];
            if (Game.pressed(9)) {
                final TextField textField = new TextField(
                    label(""), profile.name, 10);
                final String text = textField.edit(input);
                if (text != null && !profile.name.equals(text)) {
                    profile.name = text;
                    this.profile.changed = true;
                }
                ScreenRouter.resetTouch();
            }
            if ((choice == 0)) {
                if ((profile != null) && (building.category == 3)) {
                    if (input.isTriggered(1048576)) {
                        dialog = new VillagePanel(19);
                        dialog.building = building;
                        dialog.cell = cell;
                        return openPanel(dialog);
                    }
                } else if ((profile != null) && (building.category == 1)
                    && (profile.animator != null)) {
                    if (input.isTriggered(1048576)) {
                        dialog = new VillagePanel(21);
                        dialog.animator = profile.animator;
                        return openPanel(dialog);
                    }
                } else if ((profile != null) && (building.category == 5)) {
                    if (input.isTriggered(1048576)) {
                        final VillagePanel child = new VillagePanel(36);
                        if (building.id == 111) {
                            child.selectedRow = 1;
                        }
                        if (building.id == 112) {
                            child.selectedRow = 2;
                        }
                        return openPanel(child);
                    }
                }
            } else if (choice == 1) {
                if (input.isRepeated(131072)) {
                    scrollOffset = Game.max(scrollOffset - 1, 0);
                } else if (input.isRepeated(524288)) {
                    scrollOffset = Game.min(scrollOffset + 1,
                        Game.max(entries.size() - 7, 0));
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
                if ((this.dialog.mode == 30) && (this.dialog.confirmMode == 0)
                    && (this.dialog.ids.length > 0)) {
                    final Group group = game.groups[camera.groupIndex];
                    drawLayers(group, this.dialog.ids);
                    game.current.values[13] = game.currentLeader();
                    game.queueEvent(134, camera.name, null);
                    game.pendingTarget = -1;
                    game.battle.target = group;
                    game.map.refresh();
                    game.map.redraw();
                    return back();
                }
                if ((this.dialog.mode == 1) && (this.dialog.confirmMode == 0)) {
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
                } else if (camera.open) {
                    dialog = new VillagePanel(30);
                    dialog.drawable = game.groups[camera.groupIndex];
                    return openPanel(dialog);
                }
            } else if (Game.pressed(2)) {
                return choose(-99);
            }
        } else if ((mode == 21) || (mode == 28)) {
            if ((dialog != null) && (mode == 28) && (dialog.confirmMode == 0)) {
                final Building unit = game.units[ids[cursor2]];
                game.spend(unit.upkeep(), 5);
                game.current.values[39]++;
                game.map.showUnit(unit);
                return back();
            }
            if (input.isRepeated(65536)) {
                cursor2 = (cursor2 - 1 + ids.length) % ids.length;
            } else if (input.isRepeated(262144)) {
                cursor2 = (cursor2 + 1 + ids.length) % ids.length;
            }
            final Building unit = game.units[ids[cursor2]];
            final int tag = choices[pageIndex];
            if (tag == 1) {
                if (input.isTriggered(1048576)) {
                    return !game.canAfford(unit.upkeep())
                        ? showAlert("")
                        : showConfirm(format(
                            "", formatAmount((long) unit.upkeep())), "");
                }
                if (Game.pressed(2)) {
                    return back();
                }
            } else if (tag == 2) {
                if (input.isTriggered(1048576)) {
                    if (!unit.isMaxed()) {
                        final int num = unit.upgradeCost();
                        if (!game.canAfford(num)) {
                            return showAlert("");
                        }
                        game.spend(num, 5);
                        final VillagePanel child = new VillagePanel(34);
                        child.ownerUnit = unit;
                        return openPanel(child);
                    }
                } else if (Game.pressed(2)) {
                    return back();
                }
            } else {
                int size = unit.skills.length + 1;
                if (input.isRepeated(131072)) {
                    selectedRow = (selectedRow - 1 + size) % size;
                } else if (input.isRepeated(524288)) {
                    selectedRow = (selectedRow + 1 + size) % size;
                }
                if (input.isTriggered(1048576)) {
                    if (selectedRow < unit.skills.length) {
                        final VillagePanel child = new VillagePanel(38);
                        child.ownerUnit = unit;
                        child.cursor2 = selectedRow;
                        return openPanel(child);
                    }
                    game.startEvent(190);
                } else if (Game.pressed(2)) {
                    return back();
                } else if (Game.pressed(8)) {
                    unit.setSkill(selectedRow, -1);
                }
            }
            if (Game.pressed(6)) {
                final Animator anim = game.findAnimator(unit.id);
                if (anim != null) {
                    game.map.setMode(0);
                    game.map.playAnimation(anim);
                    return choose(0);
                }
                game.resetView();
                game.showText(format("", unit.name));
                game.map.setMode(0);
                return choose(0);
            }
        } else if ((mode == 22) || (mode == 43)) {
            if (this.dialog != null) {
                if (this.dialog.mode == 38) {
                    count2 = this.dialog.cursor2;
                } else {
                    if (this.dialog.mode == 21 && this.dialog.confirmMode == 0) {
                        return back();
                    }
                    selectedRow = this.dialog.cursor2;
                    advance(ids.length, 7);
                }
                this.dialog = null;
            }
            moveSelection(ids.length, 7);
            if (choices[cursor2] == 8) {
                if (input.isRepeated(65536)) {
                    count2--;
                } else if (input.isRepeated(262144)) {
                    count2++;
                }
                if (count2 < 0) {
                    count2 = 0;
                    cursor2 = (cursor2 - 1 + choices.length) % choices.length;
                } else if (count2 >= 4) {
                    count2 = 3;
                    cursor2 = (cursor2 + 1 + choices.length) % choices.length;
                }
            } else if (input.isRepeated(65536)) {
                cursor2 = (cursor2 - 1 + choices.length) % choices.length;
                if (choices[cursor2] == 8) {
                    count2 = 3;
                }
            } else if (input.isRepeated(262144)) {
                cursor2 = (cursor2 + 1 + choices.length) % choices.length;
                if (choices[cursor2] == 8) {
                    count2 = 0;
                }
            }
            if (input.isTriggered(1048576)) {
                if (mode == 43) {
                    return choose(selectedRow);
                }
                if (choices[cursor2] == 8) {
                    this.dialog = new VillagePanel(38);
                    this.dialog.ownerUnit = game.units[ids[selectedRow]];
                    this.dialog.cursor2 = count2;
                    return openPanel(this.dialog);
                }
                this.dialog = new VillagePanel(21);
                this.dialog.ids = ids;
                this.dialog.cursor2 = selectedRow;
                this.dialog.variant = variant;
                this.dialog.subPage = -1;
                if (choices[cursor2] == 2) {
                    this.dialog.subPage = 0;
                }
                return openPanel(this.dialog);
            }
            if (Game.pressed(2)) {
                return back();
            }
            if (Game.pressed(16)) {
                final VillagePanel child = new VillagePanel(46);
                child.ids = ids;
                child.selected = selected;
                return openPanel(child);
            }
        } else if (mode == 23 || mode == 24 || mode == 25 || mode == 26) {
            if (animFrame2 >= 27) {
                game.effects.slots[48].update();
                if (input.isTriggered(1048576)) {
                    return back();
                }
            }
        } else if (mode == 27) {
            if (dialog != null) {
                if (dialog.confirmMode == 0) {
                    final Group group = game.groups[ids[cursor2]];
                    final int[] picks = dialog.ids;
                    if (group.kind == 3) {
                        game.current.values[51] = 0;
                    }
                    drawLayers(group, picks);
                    if (group.kind == 1) {
                        if (picks.length == 0) {
                            game.startEvent(123);
                        } else {
                            game.current.values[13] = game.currentLeader();
                            game.startEvent(122);
                        }
                    } else if (group.kind == 5) {
                        if (picks.length == 0) {
                            game.startEvent(123);
                        } else {
                            game.current.values[13] = game.currentLeader();
                            game.startEvent(192);
                        }
                    } else {
                        game.current.values[13] = game.currentLeader();
                        if (group.kind == 2) {
                            game.queueEvent(155, group.name, null);
                        } else if (group.kind == 4) {
                            game.queueEvent(155, group.name, null);
                        } else {
                            game.queueEvent(156, group.name, null);
                        }
                        game.pendingTarget = -1;
                        game.battle.target = group;
                        game.map.refresh();
                        game.map.redraw();
                    }
                    return back();
                }
                dialog = null;
            }
            int oldCursor = cursor2;
            if (input.isRepeated(65536)) {
                cursor2 = (cursor2 - 1 + ids.length) % ids.length;
            } else if (input.isRepeated(262144)) {
                cursor2 = (cursor2 + 1 + ids.length) % ids.length;
            }
            if ((game.previewList == null) || (cursor2 != oldCursor)) {
                game.previewList = new ByteChunkList();
                final Group group = game.groups[ids[cursor2]];
                // rebuild the preview for the four slots
                for (int i = 0; i < 4; i++) {
                    Building unit = null;
                    if (group.slots[i] == -1) {
                        for (int j = 0; j < group.members.length; j++) {
                            if (group.members[j][0] == -1) {
                                continue;
                            }
                            if (game.units[group.members[j][0]].position() != i) {
                                continue;
                            }
                            unit = game.units[group.members[j][0]];
                            break;
                        }
                    } else {
                        unit = Building.PRESETS[group.slots[i]][0];
                    }
                    if (unit == null) {
                        game.previewList.add(null);
                    } else {
                        final Label label = new Label(0, unit.id);
                        game.previewList.add(label);
                        final Building bld = unit.mount();
                        if (bld != null && bld.hasFlag(0x8)) {
                            final Label label_2 = new Label(2, bld.id);
                            label_2.partner = label;
                            label.partner = label_2;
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
                final Group group = game.groups[ids[cursor2]];
                if (group.id == 0) {
                    return openPanel(new VillagePanel(33));
                }
                if ((game.activeGroup == -1) && (group.kind == 3) && (game.current.values[53] > 0)) {
                    game.startEvent(185);
                } else if ((game.activeGroup == -1) && (group.partyMode == 1)) {
                    dialog = new VillagePanel(30);
                    dialog.drawable = group;
                    return openPanel(dialog);
                }
            } else if (Game.pressed(2)) {
                return back();
            }
        } else if (mode == 29) {
            if (dialog != null) {
                if (dialog.confirmMode == 0) {
                    return handled;
                }
                dialog = null;
            }
            animFrame2 = (animFrame2 + 1) % 20;
            int oldCursor = cursor2;
            if (input.isRepeated(65536)) {
                cursor2 = (cursor2 - 1 + choices.length) % choices.length;
            }
            if (input.isRepeated(262144)) {
                cursor2 = (cursor2 + 1 + choices.length) % choices.length;
            }
            if (oldCursor != cursor2) {
                selectedRow = Game.min(selectedRow - scrollOffset,
                    groupedItems[cursor2].size() - 1);
                scrollOffset = 0;
            }
            final Vector list = groupedItems[cursor2];
            if (list.size() > 0) {
                moveSelection(list.size(), 6);
            }
            if (input.isTriggered(1048576)) {
                if (list.size() > 0) {
                    final Entry entry = game.recruits[((Integer) list.elementAt(selectedRow)).intValue()];
                    if (!game.canAfford(entry.price)) {
                        return openPanel(create(""));
                    }
                    game.spend(entry.price, 3);
                    entry.hired++;
                    entry.totalHired++;
                    entry.update();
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
                    game.runEvent(entry.hireEvent, null, null, 0);
                    if (groupedItems[0].size() == 0) {
                        game.startEvent(115);
                        for (int i = 0; i < counts.length; i++) {
                            if (counts[i] <= 0) {
                                continue;
                            }
                            game.recruits[i].isNew = false;
                        }
                        return back();
                    }
                    selectedRow = Game.min(selectedRow, list.size() - 1);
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
                    game.recruits[i].isNew = false;
                }
                return back();
            } else if (Game.pressed(11)) {
                kind = (kind + 1) % 2;
            }
        } else if (mode == 30) {
            int l = 0;
            if (this.dialog != null) {
                final Vector v = new Vector();
                for (int i = 0; i < dialog.selected.length; i++) {
                    if (dialog.selected[i]) {
                        v.addElement(new Integer(dialog.ids[i]));
                    }
                }
                ids = Game.toIntArray(v);
                for (int i = 0; i < game.units.length; i++) {
                    game.units[i].selected = false;
                }
                for (int i = 0; i < ids.length; i++) {
                    game.units[ids[i]].selected = true;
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
                for (int i = 0; i < ids.length; i++) {
                    final Building unit = game.units[ids[i]];
                    final Label label = new Label(0, unit.id);
                    label.visible = true;
                    label.order = unit.position();
                    label.flags |= 0x2;
                    game.previewList.add(label);
                    final Building bld = unit.mount();
                    if (bld != null && bld.hasFlag(0x8)) {
                        final Label label_2 = new Label(2, bld.id);
                        label_2.posX = label.posX - 8.0F;
                        label_2.posY = label.posY - 3.0F;
                        label_2.partner = label;
                        label.partner = label_2;
                        label.layer = 2;
                    }
                }
                // sort the preview by slot order
                for (int i = 0; i < game.previewList.size - 1; i++) {
                    for (int j = game.previewList.size - 1; j > i; j--) {
                        Label label = (Label) game.previewList.items[j - 1];
                        final Label label_2 = (Label) game.previewList.items[j];
                        if (label.order > label_2.order) {
                            Game.swapItems(game.previewList, j - 1, j);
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
                    dialog.drawable = drawable;
                    final boolean[] eligible = new boolean[game.units.length];
                    for (int i = 0; i < game.units.length; i++) {
                        final Building unit = game.units[i];
                        if ((unit.category != 0) || (unit.status != 2)) {
                            continue;
                        }
                        eligible[i] = true;
                    }
                    final Vector id_3 = new Vector();
                    for (int i = 0; i < eligible.length; i++) {
                        if (!eligible[i]) {
                            continue;
                        }
                        id_3.addElement(new Integer(i));
                    }
                    if (id_3.size() == 0) {
                        return showAlert("\u6ca1\u6709\u53ef\u4ee5\u53c2\u52a0\u7684\u89d2\u8272");
                    }
                    dialog.ids = Game.toIntArray(id_3);
                    dialog.selected = new boolean[id_3.size()];
                    // mark the current members as selected
                    for (int i = 0; i < ids.length; i++) {
                        final int id_2 = ids[i];
                        int index = Game.indexOf(dialog.ids, id_2);
                        if (index == -1) {
                            continue;
                        }
                        dialog.selected[index] = true;
                    }
                    // move selected entries to the front
                    for (; pos < dialog.selected.length; pos++) {
                        for (int j = dialog.selected.length - 1; j > pos; j--) {
                            if (!dialog.selected[j - 1] && dialog.selected[j]) {
                                Game.swapFlags(dialog.selected, j - 1, j);
                                Game.swapIds(dialog.ids, j - 1, j);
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
                    final int id = drawable.cost(ids);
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
            int l = 0;
            moveSelection(ids.length, 6);
            if (input.isRepeated(65536)) {
                cursor2 = (cursor2 - 1 + choices.length) % choices.length;
            } else if (input.isRepeated(262144)) {
                cursor2 = (cursor2 + 1 + choices.length) % choices.length;
            }
            if (input.isTriggered(1048576)) {
                selected[selectedRow] = !selected[selectedRow];
                if (l != 0) {
                    selected[selectedRow] = true;
                }
            } else if (Game.pressed(2)) {
                int count = 0;
                for (int i = 0; i < selected.length; i++) {
                    if (!selected[i]) {
                        continue;
                    }
                    game.units[ids[i]].upkeep();
                    count++;
                }
                final int max = game.capacity(drawable);
                return ((max != -1 && count > max)) ? showAlert("")
                    : back();
            } else if (Game.pressed(14)) {
                if (ids[selectedRow] != -1) {
                    final VillagePanel child = new VillagePanel(21);
                    child.ids = ids;
                    child.cursor2 = selectedRow;
                    return openPanel(child);
                }
            } else if (Game.pressed(16)) {
                final VillagePanel child = new VillagePanel(46);
                child.ids = ids;
                child.selected = selected;
                child.variant = 1;
                return openPanel(child);
            }
        } else if (mode == 32) {
            if (dialog != null) {
                if (dialog.confirmMode == 0) {
                    final Entry entry = game.recruits[ids[selectedRow]];
                    game.runEvent(entry.startEvent, null, null, 0);
                    entry.setState(2);
                    game.spend(entry.fee, 6);
                    game.current.values[25] = entry.id;
                    game.current.values[26] = 0;
                    for (int i = 0; i < counts.length; i++) {
                        if (counts[i] <= 0) {
                            continue;
                        }
                        game.recruits[i].isNew = false;
                    }
                    game.postMessage(0, format("",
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
                        game.recruits[i].isNew = false;
                    }
                    return back();
                }
                final Entry entry = game.recruits[ids[selectedRow]];
                if (!game.canAfford(entry.fee)) {
                    return openPanel(create(""));
                }
                return showConfirm(format(
                    "",
                    formatAmount((long) entry.fee) + "\t" + entry.name), "");
            }
            if (Game.pressed(2)) {
                for (int i = 0; i < counts.length; i++) {
                    if (counts[i] <= 0) {
                        continue;
                    }
                    game.recruits[i].isNew = false;
                }
                return back();
            }
        } else {
            return updateOther();
        }
        updateCursorIcon();
        return handled;
    }

    @Override
    public final boolean dispose() {
        super.dispose();
        if (widgets != null) {
            for (int i = widgets.length - 1; i >= 0; i--) {
                if (widgets[i] != null) {
                    widgets[i].release();
                }
                widgets[i] = null;
            }
            widgets = null;
        }
        if (icon != null) {
            game.current.values[13] = icon.leader;
            game.runEvent(game.resolveEvent(icon.eventId), icon.param, icon.target, icon.option);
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
        return (TERRAIN_TABLE[mode][3] == 1);
    }

    @Override
    public final String toString() {
        return "SubForm:" + mode + "," + cachedIndex;
    }
}
