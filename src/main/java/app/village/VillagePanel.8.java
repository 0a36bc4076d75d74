package app.village;

import data.Animator;
import data.Effect;
import data.Overlay;
import graphics.Bar;
import kairo.android.base.Layer;
import kairo.android.ui.Graphics;
import kairo.android.ui.Host;
import kairo.android.ui.TextBox;
import kairo.android.ui.Widget;
import kairo.android.util.Bytes;
import kairo.android.util.StringUtil;
import kairo.app.core.Actions;
import model.Camera;
import model.Entry;
import model.Group;
import model.Icon;
import screen.Game;

public final class VillagePanel extends BasePanel {
   public int cursor;
   public Animator animator;
   public long timestamp;
   private int scrollOffset;
   private int lastPage;
   private int groupIndex;
   private int[][][] dataRows;
   private VillagePanel parent;
   private int parentRow;
   private TextBox panel;
   private int[][] filterTable;
   private String[] labels;
   private int lineIndex;
   private String section;
   private int defaultIndex;
   private int[] itemValues;
   private int[] itemSlots;
   private String[] itemLabels;
   private Widget[] widgets;
   public int count2;
   public int depth;
   public int variant;
   public float ratio;
   public String title;
   public String[] messageLines;
   public int cursor2;
   public int page;
   public Effect effect;
   public Overlay cell;
   public Entry entry;
   public Camera camera;
   public Group group;
   public Icon icon;
   public int[] ids;
   public int[][] columnIds;
   public int[] choices;
   public int result = -1;
   public int state = 0;
   private int rowHeight = 26;
   public int panelType;
   private int selectedRow;
   private int nextX;
   private int nextY;

   public static VillagePanel fromScript(String text, String section) {
      Game game = Game.getInstance();
      // Text is translated only when a section is given.
      if (section != null) {
         text = game.translate(text, section);
      }

      VillagePanel panel = new VillagePanel();
      panel.section = section;
      panel.panelType = 0;
      panel.nextX = 0;
      panel.nextY = 0;
      panel.selectedRow = 0;
      panel.page = 0;
      // -1 marks that no default entry is set.
      panel.defaultIndex = -1;
      panel.messageLines = StringUtil.split(text, "\t", true, false);
      panel.lineIndex = 0;
      panel.panel = createTitle(Graphics.color(7, 7, 7), text);
      return panel;
   }

   private void advance(int frames, int row) {
      this.adjustScroll(frames, row, this.selectedRow);
   }

   private int[] pollInput() {
      // Accumulates 20 steps per second whatever the frame rate. Only the whole part is passed on
      // and the fraction is kept. At 30 fps each call adds 0.667, so the second call passes 1 and
      // keeps 0.333.
      this.ratio += 20.0F / (float)this.router.getFps();
      this.lastPage += Game.tick((int)this.ratio, 1);
      this.ratio -= (float)((int)this.ratio);
      // Capped so the counter never exceeds 3.
      if (this.lastPage > 3) {
         this.lastPage = 3;
      }

      this.router.sync();
      // Adding length before subtracting keeps the modulo non-negative, so moving up from row 0
      // wraps to the last row. filterTable must be non-null and non-empty, or these lines fail.
      if (input.wasPressed(131072)) {
         this.selectedRow = (this.selectedRow + this.filterTable.length - 1) % this.filterTable.length;
      }

      if (input.wasPressed(524288)) {
         this.selectedRow = (this.selectedRow + 1) % this.filterTable.length;
      }

      // Hold mode applies to a type 2 panel and to a panel stacked directly on top of one.
      boolean holdMode = false;
      if (this.panelType == 2) {
         holdMode = true;
      } else {
         int pos = this.router.indexOf(this);
         if (pos > 0) {
            Layer prev = this.router.get(pos - 1);
            if (prev.kind() == 5 && ((VillagePanel)prev).panelType == 2) {
               holdMode = true;
            }
         }
      }

      // Confirming returns the chosen row's {x, y} pair. A null return means nothing was chosen
      // this frame.
      if (input.isDown(1048576) || holdMode && input.isDown(262144)) {
         this.lastPage = 3;
         this.router.sync();
         return this.filterTable[this.selectedRow];
      } else {
         if (Game.keyDown(2) || holdMode && input.isDown(65536)) {
            // Cancelling records -1 as the result before closing.
            this.pendingResult = -1;
            this.close();
         } else if (Game.keyDown(5)) {
            Host.handle(Actions.MENU);
         }

         return null;
      }
   }

   public static VillagePanel fromTable(String text, String name) {
      String[] columns = StringUtil.split(Game.getInstance().translate(text, name), "\t", true, false);
      VillagePanel panel = new VillagePanel();
      panel.itemValues = new int[columns.length];
      panel.itemLabels = new String[columns.length];

      for(int i = 0; i < columns.length; ++i) {
         // Each tab-separated column must be "number&label". A non-numeric first part throws
         // NumberFormatException.
         String[] values = StringUtil.split(columns[i], "&", false, false);
         panel.itemValues[i] = Integer.parseInt(values[0]);
         panel.itemLabels[i] = values[1];
      }

      panel.panelType = 7;
      panel.nextX = 0;
      panel.nextY = 0;
      panel.selectedRow = 0;
      panel.itemSlots = new int[4];
      return panel;
   }

   private void updateCursorIcon() {
      int icon = 7;
      int fallback = 0;
      // Default cursor and background sprites come from this panel type's table row. The branches
      // below override them.
      int cursorIcon = TERRAIN_TABLE[this.panelType][0];
      int bgIcon = TERRAIN_TABLE[this.panelType][1];
      if (this.panelType == 17) {
         int[][] lines = this.dataRows[this.groupIndex];
         if (this.selectedRow < lines.length && lines[this.selectedRow][0] >= 0 && this.game.overlays[lines[this.selectedRow][1]].has(64)) {
            cursorIcon = icon;
         }
      } else if (this.panelType == 21) {
         if (this.choices[this.cursor] == 0 && (this.variant == 1 || this.variant == 2) && this.selectedRow < 4 && this.game.groups[this.ids[this.cursor2]].slots[this.selectedRow] != -1) {
            cursorIcon = 8;
         }
      } else if (this.panelType == 33) {
         // When variant is non-zero, fallback stays 0, so the cursor sprite also becomes 0.
         if (this.variant != 0) {
            bgIcon = 0;
         } else {
            fallback = cursorIcon;
         }

         if (this.variant == 0 && this.game.stats.flags[this.ids[this.selectedRow] + 28] == 1) {
            cursorIcon = 15;
         } else {
            cursorIcon = fallback;
         }
      } else if (this.panelType == 18) {
         if (this.cell != null && this.cell.isDown(1048576)) {
            cursorIcon = 9;
         }
      } else if (this.panelType == 38 && this.selectedRow < this.columnIds[this.cursor2].length) {
         Entry character = this.game.entries[this.columnIds[this.cursor2][this.selectedRow]];
         if (character.kind == 4 && character.flags[0] == 1) {
            cursorIcon = icon;
         }
      }

      this.setFrame(Game.SPRITE_TABLE[cursorIcon], Game.SPRITE_TABLE[bgIcon]);
   }

   private void addPoint(int x, int y) {
      // Created lazily. Each call copies the whole array to append one {x, y} pair.
      if (this.filterTable == null) {
         this.filterTable = new int[0][];
      }

      int[][] next = new int[this.filterTable.length + 1][];
      if (this.filterTable.length > 0) {
         System.arraycopy(this.filterTable, 0, next, 0, this.filterTable.length);
      }

      next[next.length - 1] = new int[]{x, y};
      this.filterTable = next;
   }

   private void setContent(String title, String body) {
      this.nextX = 0;
      this.nextY = 0;
      this.selectedRow = 0;
      this.title = title;
      // An empty body gets a fixed default label, so labels always has at least one entry.
      if (body.length() == 0) {
         body = "了解";
      }

      this.labels = StringUtil.split(body, "\t", true, false);
   }

   @Override
   public final int getValue(int type, int index) {
      // the high bits of the type select the queried value
      switch (type & ~65535) {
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
            return this.cursor2;
         default:
            // Only the masked type is passed up, so the low 16 bits are dropped here too.
            return super.getValue(type & ~65535, index);
      }
   }

   @Override
   public final void paint(Graphics graphics) {
      super.paint(graphics);
      if (this.panelType == 2 || this.parent != null) {
         int height = display.height();
         if (device.getPlatformId() == 2) {
            height -= device.getScale() * 44 / display.getScale() + 10;
         }

         int totalLines = this.nextY + this.filterTable.length * 26;
         int screenLines = this.parent != null ? this.parent.nextY + this.parent.filterTable.length * 25 : totalLines;
         // Rows shrink from 26 to 24 when the stack would not fit the screen height.
         this.rowHeight = screenLines > height ? 24 : 26;
         if (this.parent != null) {
            // A child panel lines up with its parent's row. For a parent at y 10, row 3 and height
            // 26, this gives 10 + 3 * 25 = 85.
            this.nextY = this.parent.nextY + this.parentRow * (this.rowHeight - 1);
         }
      }

      int offsetX = this.nextX;
      int offsetY = this.nextY;
      if (this.router.get(0) == this.game.rootScreen) {
         offsetY += TERRAIN_TABLE[this.panelType][2];
      }

      int extra = 0;
      if (this.panelType == 22 || this.panelType == 43 || this.panelType == 31) {
         Layer top = this.router.top();
         if (top.kind() == 5) {
            VillagePanel panel = (VillagePanel)top;
            if (panel.panelType == 46) {
               extra = 20;
            }
         }
      }

      // Layouts are built for a 240-pixel area and centred on larger displays. At width 480 this
      // shifts x by 120.
      if (display.width() > 240 || display.height() > 240) {
         int prev = this.router.get(0).kind();
         if (prev != 2 && prev != 3 || !this.canCancel() || this.panelType == 46) {
            if (prev == 1 && this.panelType == 16) {
               offsetX = (display.width() - 240) / 2 + offsetX;
               if (display.height() > 240) {
                  // The top margin shrinks on short screens. At height 290 it is 40 - 20 = 20.
                  offsetY = 40 + offsetY - Game.clamp(310 - display.height(), 0, 40);
               }
            } else if (this.panelType == 8) {
               offsetX += (display.width() - 240) / 2;
               offsetY += (display.height() - 240) / 2;
               // If the centred panel would reach the bottom edge, its own y offset is dropped and
               // only centring is kept.
               if (offsetY + 237 >= display.height()) {
                  offsetY = (display.height() - 240) / 2;
               }
            } else {
               offsetX = (display.width() - 240) / 2 + offsetX;
               offsetY += (display.height() - 240) / 2;
            }
         }
      }

      Layer top = this.router.top();
      if (this.panelType == 42 && top.kind() == 5 && ((VillagePanel)top).panelType == 46) {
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
            Bar.instance().flush();
         }
      }
   }
}
