/*
 * Places a house with beginPlacement and two OKs, then presses OK on it to open its info panel
 * (mode 18). The panel's cell must refer to the same Rules as the map's first entry, and Right
 * must turn to page 1 of that same panel rather than open a new screen.
 */
package app.village;

import static java.awt.event.KeyEvent.VK_ENTER;
import static java.awt.event.KeyEvent.VK_RIGHT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import screen.Game;

class MapTest {
    @Test
    void okOnABuildingShowsItsTwoInfoPages() throws Exception {
        Game game = Play.start();
        game.newGame("地图村", "山田", "", -1);
        Play.show(game.map);
        assertTrue(game.map.beginPlacement(0));
        Play.keys(VK_ENTER, VK_ENTER);
        Play.press(VK_ENTER);
        assertEquals(18, Play.topMode());
        VillagePanel info = (VillagePanel) Play.top();
        assertSame(game.map.all.get(0), info.cell.rules);
        Play.press(VK_RIGHT);
        assertEquals(1, info.page);
        assertSame(info, Play.top());
    }
}
