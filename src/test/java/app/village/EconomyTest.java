package app.village;

import static java.awt.event.KeyEvent.VK_DOWN;
import static java.awt.event.KeyEvent.VK_ENTER;
import static java.awt.event.KeyEvent.VK_LEFT;
import static java.awt.event.KeyEvent.VK_M;
import static java.awt.event.KeyEvent.VK_RIGHT;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import screen.Game;

class EconomyTest {
    /** 马鞍 (stock 1) is all the 动物 page holds: buying it leaves the page empty, and the shop goes on. */
    @Test
    void buyingTheLastItemOfAPageLeavesItEmptyAndWorking() throws Exception {
        Game game = Play.start();
        game.newGame("商人村", "山田", "", -1);
        game.flags[114] = 1;
        Play.show(game.map);
        Play.keys(VK_M, VK_DOWN, VK_DOWN, VK_DOWN, VK_ENTER, VK_LEFT, VK_ENTER);
        assertEquals(1, game.entries[19].owned);
        Play.keys(VK_ENTER, VK_ENTER);
        assertEquals(29, Play.topMode());
        Play.keys(VK_RIGHT, VK_ENTER);
        assertEquals(2, game.entries[8].owned);
    }
}
