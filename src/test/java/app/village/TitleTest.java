/*
 * Checks the title screen and what lies behind it: the painted background and OK opening the save
 * menu (mode 16), starting a named new village, deleting the save, and quitting back to the title.
 * Each confirmation opens mode 1 and is answered with Play.yes.
 */
package app.village;

import static java.awt.event.KeyEvent.VK_DOWN;
import static java.awt.event.KeyEvent.VK_ENTER;
import static java.awt.event.KeyEvent.VK_UP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import kairo.android.ui.Graphics;
import screen.Game;

class TitleTest {
    @Test
    void theTitleIsPaintedAndOkOpensTheSaveMenu() throws Exception {
        Game game = Play.start();
        Play.show(game.titleScreen);
        assertSame(game.titleScreen, Play.top());
        // Pixel 5,5 must equal Graphics.rgb(40, 70, 40), which shows the title was painted by
        // show's frames.
        assertEquals(Graphics.rgb(40, 70, 40), Play.pixel(5, 5));
        Play.press(VK_ENTER);
        assertEquals(16, Play.topMode());
    }

    @Test
    void newGameAsksThenStartsTheNamedVillage() throws Exception {
        Game game = Play.start();
        // money is set to 7 first, so after the new game it must have been reset to
        // defaults.totals[0].
        game.money = 7;
        Play.show(game.titleScreen);
        Play.keys(VK_ENTER, VK_DOWN, VK_ENTER);
        assertEquals(1, Play.topMode());
        Play.yes();
        assertEquals(35, Play.topMode());
        VillagePanel setup = (VillagePanel) Play.top();
        setup.entries2[0] = "新村"; // what the text field returns
        setup.entries2[1] = "田中";
        Play.keys(VK_UP, VK_ENTER);
        assertSame(game.map, Play.top());
        assertEquals("新村", game.current.names[0]);
        assertEquals("田中", game.current.names[1]);
        assertEquals(game.defaults.totals[0], game.money);
    }

    @Test
    void deleteAsksThenRemovesTheSave() throws Exception {
        Game game = Play.start();
        game.newGame("测试村", "山田", "", -1);
        // saveGame writes the save directly, so hasSave is true before the delete is confirmed.
        game.saveGame();
        Play.show(game.titleScreen);
        Play.keys(VK_ENTER, VK_DOWN, VK_DOWN, VK_ENTER);
        assertEquals(1, Play.topMode());
        assertTrue(game.hasSave());
        Play.yes();
        assertFalse(game.hasSave());
    }

    @Test
    void quitToTitleAsksThenShowsTheTitle() throws Exception {
        Game game = Play.start();
        game.newGame("测试村", "山田", "", -1);
        Play.show(game.map);
        Play.systemMenu();
        // Up from the system menu's first row moves to its last row.
        Play.keys(VK_UP, VK_ENTER); // the last row: 标题画面
        assertEquals(1, Play.topMode());
        Play.yes();
        assertSame(game.titleScreen, Play.top());
    }
}
