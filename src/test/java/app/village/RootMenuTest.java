package app.village;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;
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
}
