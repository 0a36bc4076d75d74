/*
 * Checks that in forces info (mode 27) Left, OK opens the battle participants page, mode 30, and
 * that it is still on top one frame later rather than closing by itself.
 */
package app.village;

import static java.awt.event.KeyEvent.VK_ENTER;
import static java.awt.event.KeyEvent.VK_I;
import static java.awt.event.KeyEvent.VK_LEFT;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import screen.Game;

class ForcesTest {
    @Test
    void aForceWithEmptySlotsOpensItsBattleParticipants() throws Exception {
        Game game = Play.start();
        game.newGame("合战村", "山田", "", -1);
        Play.show(game.map);
        Play.press(VK_I);
        assertEquals(27, Play.topMode());
        Play.keys(VK_LEFT, VK_ENTER);
        assertEquals(30, Play.topMode());
        Play.frame();
        assertEquals(30, Play.topMode());
    }
}
