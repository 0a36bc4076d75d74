/*
 * Checks soft keys and touches in the build menu (mode 17): a key works only where the key guide
 * shows it, a touch on a tab switches the group, and info on the remove row opens nothing.
 * buildMenu, which SettingsTest also uses, starts a new game, opens the menu with M, OK and
 * presses OK through any first-visit talk (mode 0) before it returns the panel.
 */
package app.village;

import static java.awt.event.KeyEvent.VK_DOWN;
import static java.awt.event.KeyEvent.VK_ENTER;
import static java.awt.event.KeyEvent.VK_I;
import static java.awt.event.KeyEvent.VK_M;
import static java.awt.event.KeyEvent.VK_R;
import static java.awt.event.KeyEvent.VK_RIGHT;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import screen.Game;

class InputTest {
    /** The build menu (17), past its first-visit talk. */
    static VillagePanel buildMenu() throws Exception {
        Game game = Play.start();
        game.newGame("按键村", "山田", "", -1);
        Play.show(game.map);
        Play.keys(VK_M, VK_ENTER);
        while (Play.topMode() == 0) {
            Play.press(VK_ENTER);
        }
        Play.frame(); // it opens in three frames
        Play.frame();
        return (VillagePanel) Play.top();
    }

    @Test
    void aSoftKeyWorksOnlyWhereTheKeyGuideShowsIt() throws Exception {
        buildMenu();
        Play.keys(VK_RIGHT, VK_I); // the remove row shows no 详细
        assertEquals(17, Play.topMode());
        Play.keys(VK_DOWN, VK_DOWN, VK_I); // a building that shows 详细
        assertEquals(18, Play.topMode());
        Play.press(VK_R); // its info from the catalogue shows no 改名
        assertEquals(18, Play.topMode());
    }

    @Test
    void aClickOnATabOfTheBuildMenuSwitchesItsGroup() throws Exception {
        VillagePanel menu = buildMenu();
        // The tap takes effect on the next frame, after which getValue(0x50000, 0) must read 1 for
        // the second tab.
        ScreenStack.getInstance().touch(120, 80); // the second tab
        Play.frame();
        assertEquals(1, menu.getValue(0x50000, 0));
    }

    @Test
    void infoOnAClickedRowWithoutABuildingOpensNothing() throws Exception {
        buildMenu();
        Play.keys(VK_DOWN, VK_DOWN, VK_RIGHT); // 石灯笼 shows 详细
        ScreenStack.getInstance().touch(150, 170); // the remove row (-2)
        Play.press(VK_I);
        assertEquals(17, Play.topMode());
    }
}
