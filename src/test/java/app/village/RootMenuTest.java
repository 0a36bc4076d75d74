/*
 * Checks the root menu that M opens from the map: Down, OK opens page 5, and which page the third
 * row opens depends on the unlock value in values[12].
 */
package app.village;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import screen.Game;

class RootMenuTest {
    @Test
    void theChosenRowOpensItsPage() throws Exception {
        Game game = Play.start();
        game.newGame("测试村", "山田", "", -1);
        ScreenRouter.show(game.map);
        Play.frame();
        Play.press(KeyEvent.VK_M);
        assertEquals(2, Play.topMode());
        Play.press(KeyEvent.VK_DOWN);
        Play.press(KeyEvent.VK_ENTER);
        assertEquals(5, Play.topMode());
    }

    /** The third row is research (32), merchant (29) or troops (33) once unlocked, else info (3). */
    @ParameterizedTest
    @CsvSource({ "0, 3", "64, 3", "1, 29", "65, 32", "16, 33" })
    void lockedRowsAreLeftOut(int unlocks, int page) throws Exception {
        // Each case pairs values[12] with the expected mode: 0 and 64 leave info (3), while 1, 65
        // and 16 give 29, 32 and 33. So 65 = 64 + 1 gives research, not merchant.
        Game game = Play.start();
        game.newGame("测试村", "山田", "", -1);
        game.current.values[12] = unlocks;
        Play.show(game.map);
        Play.keys(KeyEvent.VK_M, KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_ENTER);
        assertEquals(page, Play.modeAt(2)); // map, root menu, page (a first-visit talk may cover it)
    }
}
