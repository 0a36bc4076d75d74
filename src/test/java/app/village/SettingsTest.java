/*
 * Checks system settings: game speed measured in frames per week, paging through how-to-play, and
 * the quality value that decides whether the build menu's tab flash is drawn. weekFrames counts
 * frames until values[7] changes.
 */
package app.village;

import static java.awt.event.KeyEvent.VK_DOWN;
import static java.awt.event.KeyEvent.VK_ENTER;
import static java.awt.event.KeyEvent.VK_ESCAPE;
import static java.awt.event.KeyEvent.VK_LEFT;
import static java.awt.event.KeyEvent.VK_RIGHT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import screen.Game;

class SettingsTest {
    /** Frames the map runs until the week changes. */
    private static int weekFrames(Game game) {
        // The cap makes weekFrames return 1000 when the week never turns, so a stuck week shows up
        // as a large count instead of a hang.
        int week = game.current.values[7], frames = 0;
        while (game.current.values[7] == week && frames < 1000) {
            Play.frame();
            frames++;
        }
        return frames;
    }

    @Test
    void fastSpeedShortensTheWeekOnTheMap() throws Exception {
        Game game = Play.start();
        game.newGame("设定村", "山田", "", -1);
        game.global.values[11] = 1;
        Play.show(game.map);
        // The first call only runs to the next week boundary, which may come partway through a
        // week; the second call measures a whole week.
        weekFrames(game);
        int normal = weekFrames(game);
        Play.systemMenu();
        // These keys open the settings page (mode 8) and press Left on its third row to change the
        // speed.
        Play.keys(VK_DOWN, VK_ENTER, VK_DOWN, VK_DOWN, VK_LEFT);
        assertEquals(8, Play.topMode());
        Play.keys(VK_ESCAPE, VK_ESCAPE, VK_ESCAPE);
        Play.show(game.map);
        weekFrames(game);
        assertTrue(weekFrames(game) < normal);
        game.global.values[7] = 0;
    }

    @Test
    void howToPlayShowsAllFivePagesBeforeTheAboutPage() throws Exception {
        Game game = Play.start();
        game.newGame("设定村", "山田", "", -1);
        Play.show(game.map);
        Play.systemMenu();
        Play.keys(VK_DOWN, VK_DOWN, VK_ENTER);
        VillagePanel help = (VillagePanel) Play.top();
        assertEquals(9, help.mode);
        Play.keys(VK_RIGHT, VK_RIGHT, VK_RIGHT, VK_RIGHT);
        // Four Rights from page 0 reach page 4, the fifth page, which must still come before the
        // last of helpPages.
        assertTrue(help.page < game.helpPages.length - 1);
    }

    @Test
    void speedFirstLeavesOutTheTabFlash() throws Exception {
        int[] flash = new int[2];
        // buildMenu starts a new game on each pass, so only global.values[6] differs between the
        // two samples at 120,80.
        for (int quality = 0; quality < 2; quality++) {
            InputTest.buildMenu();
            Game.getInstance().global.values[6] = quality;
            ScreenStack.getInstance().touch(120, 80); // the second tab, where its flash is drawn
            Play.frame();
            flash[quality] = Play.pixel(120, 80);
        }
        // The pixel must be white when values[6] is 1 and any other colour when it is 0.
        assertEquals(0xFFFFFF, flash[1]);
        assertNotEquals(0xFFFFFF, flash[0]);
    }
}
