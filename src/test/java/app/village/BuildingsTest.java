/*
 * Tests the village's building screens on a new village using key presses and one touch. The tests
 * cover the stock count beside a limited building in the build menu, the jump from the building
 * list to the map, the neighbour page's drawn rows, and tap selection in a scrolled list. The talk
 * helper answers first-visit talks by pressing ENTER while mode 0 is on top. The highlighted
 * helper reads the build menu's private dataRows and selectedRow fields through reflection.
 */
package app.village;

import static java.awt.event.KeyEvent.VK_DOWN;
import static java.awt.event.KeyEvent.VK_ENTER;
import static java.awt.event.KeyEvent.VK_LEFT;
import static java.awt.event.KeyEvent.VK_M;
import static java.awt.event.KeyEvent.VK_RIGHT;
import static java.awt.event.KeyEvent.VK_UP;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Field;

import data.Rules;
import org.junit.jupiter.api.Test;
import screen.Game;

class BuildingsTest {
    /** Build menu, 石灯笼 (third row, right), placed where the map puts it; first-visit talks answered. */
    @Test
    void theCountOfALimitedBuildingIsItsStockLeft() throws Exception {
        Game game = Play.start();
        game.newGame("建筑村", "山田", "", -1);
        Play.show(game.map);
        // The count beside card 3 reads 2, then 1, then 0 on the three passes; after the third
        // pass the panel's title is 未持有该建筑.
        for (int left = 2; left >= 0; left--) {
            Play.keys(VK_M, VK_ENTER);
            talk();
            Play.keys(VK_DOWN, VK_DOWN, VK_RIGHT);
            assertArrayEquals(new int[] { left, 3 }, highlighted()); // ":" + rowData[0] beside card 3
            Play.press(VK_ENTER);
            talk();
            Play.keys(VK_ENTER, VK_ENTER);
        }
        assertEquals("未持有该建筑", ((VillagePanel) Play.top()).title);
    }

    /** Root menu → 情报 → 建筑一览 → 全部 → the building: the map alone, its cursor on the building. */
    @Test
    void aRowOfTheBuildingListShowsTheMapAloneAtThatBuilding() throws Exception {
        Game game = Play.start();
        game.newGame("建筑村", "山田", "", -1);
        Play.show(game.map);
        // beginPlacement(0) starts placing building id 0 without the menu. Two ENTERs confirm it,
        // and the two LEFTs move the cursor off the building, so the later jump must move the
        // cursor back.
        game.map.beginPlacement(0);
        Play.keys(VK_ENTER, VK_ENTER, VK_LEFT, VK_LEFT);
        Play.keys(VK_M, VK_UP, VK_UP, VK_ENTER, VK_DOWN, VK_ENTER, VK_ENTER, VK_ENTER);
        // After the row is picked, only the map remains on the ScreenStack.
        assertEquals(1, ScreenStack.getInstance().size());
        assertSame(game.map, Play.top());
        Rules house = (Rules) game.map.all.get(0);
        assertArrayEquals(new int[] { house.position.x, house.position.y }, new int[] { game.map.cursorX, game.map.cursorY });
    }

    /** Twelve houses in the map's corner: the last has ten neighbours; its page 2 draws seven rows, none below them. */
    @Test
    void theNeighbourPageDrawsSevenRows() throws Exception {
        Game game = Play.start();
        game.newGame("建筑村", "山田", "", -1);
        Play.show(game.map);
        for (int n = 0; n < 12; n++) {
            // Each pass moves the cursor two up and two left before placing id 0, which packs
            // twelve houses toward the corner.
            Play.keys(VK_UP, VK_UP, VK_LEFT, VK_LEFT);
            game.map.beginPlacement(0);
            Play.keys(VK_ENTER, VK_ENTER);
        }
        // ENTER opens the last house placed, and RIGHT turns to its page 2.
        Play.keys(VK_ENTER, VK_RIGHT);
        assertEquals(10, ((Rules) game.map.all.lastElement()).getNeighbours().size());
        assertEquals(0xFAF7EE, Play.pixel(215, 236)); // the eighth row's rule line is not drawn
    }

    /** Seven kinds of building make eight rows; scrolled by one, a tap on the top row selects row 1. */
    @Test
    void aTapOnAScrolledBuildingListSelectsTheRowTapped() throws Exception {
        Game game = Play.start();
        game.newGame("建筑村", "山田", "", -1);
        Play.show(game.map);
        for (int id : new int[] { 0, 1, 4, 108, 111, 112, 110 }) {
            game.map.beginPlacement(id);
            Play.keys(VK_ENTER, VK_ENTER);
        }
        // The final UP scrolls the list by one, which getValue(0x40000, 0) reports as 1.
        Play.keys(VK_M, VK_UP, VK_UP, VK_ENTER, VK_DOWN, VK_ENTER, VK_UP);
        VillagePanel list = (VillagePanel) Play.top();
        assertEquals(1, list.getValue(0x40000, 0));
        ScreenStack.getInstance().touch(120, 115); // the top row drawn
        // One frame lets the touch take effect. getValue(0x20000, 0) is then 1, the row under the
        // tap, not row 0.
        Play.frame();
        assertEquals(1, list.getValue(0x20000, 0));
    }

    /** Answers the first-visit talks; then frames until the build menu's cards have opened. */
    private static void talk() {
        // While a mode 0 talk is on top, ENTER keeps stepping until it closes.
        while (Play.topMode() == 0) {
            Play.press(VK_ENTER);
        }
        Play.frame();
        Play.frame();
    }

    /** The build menu's highlighted row: { count drawn beside it, card id }. */
    private static int[] highlighted() throws Exception {
        VillagePanel menu = (VillagePanel) Play.top();
        Field rows = VillagePanel.class.getDeclaredField("dataRows");
        Field row = VillagePanel.class.getDeclaredField("selectedRow");
        rows.setAccessible(true);
        row.setAccessible(true);
        // Table 0's row at the selected index is returned, for example {2, 3} on the first pass of
        // the stock test.
        return ((int[][][]) rows.get(menu))[0][(int) row.get(menu)];
    }
}
