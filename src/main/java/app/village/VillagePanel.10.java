package app.village;

import graphics.Effect;
import kairo.android.event.Event;
import kairo.android.event.EventTarget;
import kairo.android.ui.Widget;
import kairo.android.util.Packer;
import screen.Game;

public final class VillagePanel extends BasePanel {
    public int cursor;
    private int lastFrame;
    private int scrollOffset;
    private int groupIndex;
    private int[][][] dataRows;
    private Widget[] widgets;
    public int count2;
    public int depth;
    public int cursor2;
    public int mode;
    private int lastRow;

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
            int lastFitgroup = this.groupIndex;
            // cycle through the three groups
            this.groupIndex = (this.groupIndex + 3 + i) % 3;
            // Rounds half the row count up, minus one: 5 rows give 2, an empty group gives -1.
            this.lastFrame = ((this.dataRows[this.groupIndex].length + 1) / 2) - 1;
            this.scrollOffset = 0;
            this.lastRow = 0;
            if (lastFitgroup != this.groupIndex) {
                // lastRow was just reset, so this tests the first row of the new group.
                if (this.lastRow >= this.dataRows[this.groupIndex].length || this.dataRows[this.groupIndex][this.lastRow][0] == -1 || !Catalog.entries[this.dataRows[this.groupIndex][this.lastRow][1]].hasFlag(64)) {
                    setContent(Game.strings[TERRAIN_TABLE[this.mode][0]], Game.strings[TERRAIN_TABLE[this.mode][1]]);
                } else {
                    setContent(Game.strings[7], Game.strings[TERRAIN_TABLE[this.mode][1]]);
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
    public final void setProperty(int b2, int v) {
        // the high 16 bits select the property
        switch (b2 & -65536) {
            case 131072:
                this.lastRow = v;
                return;
            case 262144:
                this.scrollOffset = v;
                return;
            case 327680:
                this.groupIndex = v;
                return;
            case 851968:
                this.count2 = v;
                return;
            case 1048576:
                this.cursor = v;
                return;
            case 1441792:
                // Only the low 16 bits of v are used, split into lastRow and count2.
                this.lastRow = Packer.split((short) v)[0];
                this.count2 = Packer.split((short) v)[1];
                return;
            case 1507328:
                this.cursor2 = v;
                return;
            default:
                // The low 16 bits of the key are dropped before passing it on.
                super.setProperty(b2 & -65536, v);
                return;
        }
    }
}
