package app.village;

import model.Icon;
import java.util.Vector;

import kairo.android.ui.Widget;

public final class VillagePanel extends Panel {
  public int subMode;
  public int food;
  public int[] counts;
  public long timestamp;
  public Vector entries;
  protected static final int[] OPTION_FLAGS = new int[] {0x60000, 0x80000, 0x70000, 0x90000, 0xA0000, 0xC0000};
  protected static final boolean[] OPTION_DEFAULTS = new boolean[] {true, false, true, false, false, false};
  protected static final int[] OPTION_KINDS = new int[] {2, 3, 2, 6, 6, 2};
  private int animFrame2;
  private int animTicks;
  private int[][][] dataRows;
  private String[] labels;
  public data.Icon background;
  public int kind;
  private String title;
  public String[] entries2;
  public int[] ids;
  public int[][] columnIds;
  public Icon effectList;
  private int lastFrame;
  public model.Card building;
  public model.Building ownerUnit;
  private int selectedRow;
  public int count2;
  public int cursor2;
  public int depth;
  public model.Entry character;
  public boolean[] markers;
  public int defaultIndex;
  public int mode;
  public int cachedIndex = -1;
  private Widget[] widgets;
  private int counter;
  private int scrollOffset;
  public boolean busy;
  public data.Animator animator;
  public String caption;

  // Handles key input for the village sub-screens (modes 33 to 48).
  private boolean handleInput() {
    if (mode == 33) {
      model.Group group = game.groups[0];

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

        if (input.isPressed(1048576)) {
          // Upgrades only when settings slot id + 28 is 1 and the group level is below its
          // maximum.
          if (game.settings.values[ids[selectedRow] + 28] == 1 && group.getLevel(ids[selectedRow]) < group.getMaxLevel()) {
            int costItem = group.getCost(ids[selectedRow]);
            if (!game.hasMoney(costItem)) {
              return openPanel(createMessage("金钱不足", ""));
            }
            else {
              game.pay(costItem, 1);
              animFrame2 = 0;
              kind = 1;
              // Slots 42 to 45 are cleared both on purchase and on leaving.
              for (int i = 0; i < 4; i++) {
                game.settings.values[i + 42] = 0;
              }
              if (game.flags[171] == 0) {
                game.flags[171] = 1;
              }
            }
          }
        }
        else if (core.Game.isCommand(2)) {
          for (int i = 0; i < 4; i++) {
            game.settings.values[i + 42] = 0;
          }
          return close();
        }
        else if (core.Game.isCommand(15)) {
          game.showHelp(ids[selectedRow] + 141);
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
        if (count2 <= 0 && input.isPressed(1048576)) {
          kind = 0;
          animFrame2 = 0;
          group.counts[id]++;
          // A waiting scenario is resumed once the upgrade is acknowledged.
          if (game.scenario.isWaiting()) {
            game.scenario.resume();
            view.refresh();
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
                v = core.Game.max(v, 1);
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

          if (count2 == 2 && input.isPressed(1048576)) {
            // Adds each column's slot 3 to the stat that STAT_SLOTS names for that column index.
            for (int i = 0; i < columnIds.length; i++) {
              ownerUnit.stats[model.Building.STAT_SLOTS[i]] += columnIds[i][3];
            }
            if (effectList != null) {
              ownerUnit.iconId = effectList.id;
            }
            return close();
          }
        }
      }
    }
    else if (mode == 35) {
      if (choice != null) {
        if (choice.result != -1) {
          // count2 holds the index in ids of the chosen building.
          model.Building building = game.buildings[ids[count2]];
          count2 = choice.result;
          model.Building other = game.buildings[ids[count2]];
          if (building != other) {
            // Replaces the villager name only if it still equals the old building's name, so a
            // custom name is kept.
            if (entries2[2].equals(building.name)) {
              entries2[2] = other.name;
            }
          }
          choice = null;
        }
        choice = null;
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

      if (input.isPressed(1048576)) {
        if (selectedRow == 0 || selectedRow == 1 || selectedRow == split) {
          setMessage("", "");
          input.reset();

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
            dialog.TextField textInput = new dialog.TextField(kairo.android.util.LocaleUtil.convert(title), entries2[index], textType);

            String newValue = textInput.show(input);
            // A null result leaves the old value in place.
            if (newValue != null) {
              entries2[index] = newValue;
            }
          }
          finally {
            updateCursorIcon();
          }
          view.refresh();
        }
        else if (selectedRow == modify) {
          choice = new VillagePanel(43);
          choice.ids = ids;
          choice.selectedRow = count2;
          return openPanel(choice);
        }
        else if (selectedRow == back) {
          return closeWithResult(1);
        }
      }
      if (core.Game.isCommand(2)) {
        return close();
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
      if (input.isRepeated(65536) || input.isRepeated(262144) || input.isPressed(1048576)) {
        // Toggles the setting between 0 and 1.
        game.settings.values[type + 35] = (game.settings.values[type + 35] + 1) % 2;
      }

      if (core.Game.isCommand(2)) {
        return close();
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
          model.Building building = game.buildings[ids[selectedRow]];
          if (input.isRepeated(65536)) {
            // Policy cycles through 0, 1 and 2 in either direction.
            building.policy = (building.policy - 1 + 3) % 3;
          }
          else if (input.isRepeated(262144)) {
            building.policy = (building.policy + 1 + 3) % 3;
          }
        }
      }
      else if (input.isPressed(1048576)) {
        return close();
      }
      if (core.Game.isCommand(2)) {
        return close();
      }
    }

    else if (mode == 38) {
      if (choice != null) {
        if (choice.mode == 47) {
          // Back from the item viewer, selects the row whose item has kind 4, params[0] of 1 and
          // params[1] equal to the picked id.
          int target = choice.ids[choice.cursor2];
          for (int i = 0; i < columnIds[cursor2].length; i++) {
            model.Entry equip = game.items[columnIds[cursor2][i]];
            if (equip.kind == 4 && equip.params[0] == 1 && equip.params[1] == target) {
              selectedRow = i;
              advance(columnIds[cursor2].length, 6);
              break;
            }
          }
        }
        else if (choice.result == 0) {
          int equip = columnIds[cursor2][selectedRow];

          model.Entry eq = game.items[equip];
          eq.bought += 1;
          eq.owned += 1;
          eq.update();

          game.pay(eq.price, 3);
          ownerUnit.equip(cursor2, eq.id);
          return close();
        }
        choice = null;
      }
      int ori = selectedRow;
      moveSelection(columnIds[cursor2].length, 6);
      // Any move of the selection drops the caption. Otherwise the caption stays for 20 ticks
      // after being set.
      if (ori != selectedRow) {
        caption = null;
      }
      if (caption != null) {
        count2++;
        if (count2 >= 20) {
          caption = null;
        }
      }

      int last = cursor2;
      if (input.isRepeated(65536)) {
        cursor2 = (cursor2 - 1 + columnIds.length) % columnIds.length;
      }
      else if (input.isRepeated(262144)) {
        cursor2 = (cursor2 + 1 + columnIds.length) % columnIds.length;
      }
      // Switching column resets the scroll and selects the item already equipped there, or row 0
      // if none is.
      if (last != cursor2) {
        scrollOffset = 0;
        selectedRow = 0;
        for (int i = 0; i < columnIds[cursor2].length; i++) {
          if (ownerUnit.equipment[cursor2] == columnIds[cursor2][i]) {
            selectedRow = i;
            advance(columnIds[cursor2].length, 6);
            break;
          }
        }
        caption = null;
      }

      if (input.isPressed(1048576)) {
        caption = null;
        count2 = 0;
        // A column with no items closes the panel.
        if (columnIds[cursor2].length == 0) {
          return close();
        }
        if (columnIds[cursor2].length > 0) {
          int select = columnIds[cursor2][selectedRow];
          if (select != -1) {
            model.Entry ins = game.items[select];
            if (ownerUnit.gender == 0 && !ins.allows(0x04)) {
              caption = "该装备是女性专用";
            }
            if (ownerUnit.gender == 1 && !ins.allows(0x08)) {
              caption = "该装备是男性专用";
            }
            // Returns while the caption is set, so nothing is equipped.
            if (caption != null) {
              return true;
            }
          }

          // Pressing on the equipped item unequips it.
          if (ownerUnit.equipment[cursor2] == select) {
            ownerUnit.equip(cursor2, -1);
          }
          else {
            if (game.items[select].owned > 0) {
              ownerUnit.equip(cursor2, select);
              return close();
            }
            else if (select != -1 && game.items[select].owned == 0) {
              model.Entry real = game.items[select];

              // Only category 3 items with flag 8 that are in stock or unlimited can be bought
              // here.
              if (real.category == 3 && real.hasFlag(8) && (real.stock > 0 || real.unlimited)) {
                if (!game.hasMoney(real.price)) {
                  return showMessage("金钱不足");
                }
                else {
                  // The answer is handled on a later tick, in the branch checking choice.result.
                  return showChoice(createText("将<0>购入<br>并进行装备", real.name), "好的\t不要");
                }
              }
              else {
                for (int j = 0; j < game.buildings.length; j++) {
                  if (!game.buildings[j].isActive()) {
                    continue;
                  }
                  int[] equipments = game.buildings[j].equipment;
                  int s = cursor2;
                }
              }
            }
          }
        }
      }
      else if (core.Game.isCommand(2)) {
        return close();
      }
      else if (core.Game.isCommand(7)) {
        int select = columnIds[cursor2][selectedRow];
        if (select != -1) {
          model.Entry equip = game.items[select];
          if (equip.kind == 4 && equip.params[0] == 1) {
            // Opens the viewer in mode 47 with params[1] passed in as food.
            choice = new VillagePanel(47);
            choice.subMode = 1;
            choice.food = equip.params[1];
            return openPanel(choice);
          }
        }
      }
    }

    else if (mode == 39) {
      if (input.isRepeated(65536)) {
        cursor2 = (cursor2 - 1 + 1) % 1;
      }
      else if (input.isRepeated(262144)) {
        cursor2 = (cursor2 + 1 + 1) % 1;
      }

      if (input.isPressed(1048576)) {
        return openPanel(new VillagePanel(40));
      }
      else if (core.Game.isCommand(2)) {
        return close();
      }
    }

    else if (mode == 45) {

      // Keeps the frame counter in the range 0 to 19.
      animFrame2 = (animFrame2 + 1) % 20;
      if (input.isRepeated(65536)) {
        cursor2 = (cursor2 - 1 + 2) % 2;
      }
      if (input.isRepeated(262144)) {
        cursor2 = (cursor2 + 1) % 2;
      }

      if (core.Game.isCommand(2)) {
        return close();
      }
    }

    else if (mode == 41) {
      if (choice != null) {
        // Result 1 from the mode 42 panel means a scenario was started, so this panel closes too.
        if (choice.result == 1) {
          return close();
        }
        choice = null;
      }
      animFrame2 = (animFrame2 + 1) % 20;

      moveSelection(ids.length, 7);

      if (input.isPressed(1048576)) {
        if (ids.length > 0) {
          choice = new VillagePanel(42);
          choice.building = null;
          // An id of -1 leaves the card null.
          if (ids[selectedRow] != -1) {
            choice.building = game.cards[ids[selectedRow]];
          }
          return openPanel(choice);
        }
      }
      else if (core.Game.isCommand(2)) {
        return close();
      }

    }

    else if (mode == 42) {
      animFrame2 = (animFrame2 + 1) % 20;

      moveSelection(entries.size(), 7);

      if (input.isRepeated(65536)) {
        cursor2 = (cursor2 - 1 + 2) % 2;
      }
      if (input.isRepeated(262144)) {
        cursor2 = (cursor2 + 1 + 2) % 2;
      }

      if (input.isPressed(1048576)) {
        // Entries must hold data.Rules. Setting result to 1 makes the parent panel close as well.
        data.Rules rules = (data.Rules) entries.elementAt(selectedRow);
        game.scenario.start(game.map.cells[rules.cell.row][rules.cell.column]);
        result = 1;
        return close();
      }
      else if (core.Game.isCommand(2)) {
        return close();
      }
    }

    else if (mode == 40) {
      animFrame2 = (animFrame2 + 1) % 20;
      if (input.isRepeated(131072)) {
        // Keeps the first shown row between 0 and size - 7, so the last page shows 7 entries.
        scrollOffset = core.Game.clamp(scrollOffset - 1, 0, entries.size() - 7);
      }
      else if (input.isRepeated(524288)) {
        scrollOffset = core.Game.clamp(scrollOffset + 1, 0, entries.size() - 7);
      }
      else if (core.Game.isCommand(2)) {
        return close();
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
            model.Building u1 = game.buildings[ids[j - 1]];
            model.Building u2 = game.buildings[ids[j]];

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
              s1 = u1.getScore();
              s2 = u2.getScore();
            }
            else if (group == 8) {
              Icon t1 = u1.getIcon();
              Icon t2 = u2.getIcon();
              // A building with no icon sorts with key 1000.
              s1 = t1 == null ? 1000 : t1.id;
              s2 = t2 == null ? 1000 : t2.id;
            }

            // Bubble sort over ids. Sort flag 0 for the key orders it descending, and 1 orders it
            // ascending.
            if ((counts[group] == 0 && s1 < s2) || (counts[group] == 1 && s1 > s2)) {
              core.Game.swap(ids, j - 1, j);
              if (markers != null) {
                // Swaps markers in the same step so each flag stays with its id.
                core.Game.swapFlags(markers, j - 1, j);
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

        view.refresh();

      }
      else {
        // With no action pending, either horizontal key closes the panel.
        if (input.isPressed(65536) || input.isPressed(262144)) {
          return close();
        }
      }
    }

    else if (mode == 47) {
      if (input.isRepeated(65536)) {
        cursor2 = (cursor2 - 1 + ids.length) % ids.length;
      }
      else if (input.isRepeated(262144)) {
        cursor2 = (cursor2 + 1 + ids.length) % ids.length;
      }

      if (input.isPressed(1048576)) {
        return close();
      }
      if (core.Game.isCommand(2)) {
        return close();
      }
    }

    else if (mode == 48) {
      if (input.isPressed(1048576)) {
        return close();
      }
      if (core.Game.isCommand(2)) {
        return close();
      }
    }

    // Every path that does not return early refreshes the cursor icon.
    updateCursorIcon();
    return true;
  }
}
