/*
 * Checks the villager pages reached from the root menu: hiring candidates until recruiting closes,
 * the hire announcement, training costs, sort order and the residents of houses. hire runs the
 * whole key path from the map to the confirmation; afterwards the map is alone on the stack, and
 * the announcement (mode 24) opens on the next frame. redPixels scans the whole 240x320 frame for
 * the exact colour 0xC80000, the red of costs that cannot be paid.
 */
package app.village;

import static java.awt.event.KeyEvent.VK_DOWN;
import static java.awt.event.KeyEvent.VK_ENTER;
import static java.awt.event.KeyEvent.VK_ESCAPE;
import static java.awt.event.KeyEvent.VK_F;
import static java.awt.event.KeyEvent.VK_M;
import static java.awt.event.KeyEvent.VK_RIGHT;
import static java.awt.event.KeyEvent.VK_UP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import data.Rules;
import model.Building;
import org.junit.jupiter.api.Test;
import screen.Game;

class VillagersTest {
    /** From the map: M, villagers (5), its last row 人材启用 (28), 进行起用, yes. */
    private static void hire() {
        Play.keys(VK_M, VK_DOWN, VK_ENTER, VK_UP, VK_ENTER, VK_ENTER, VK_RIGHT, VK_ENTER);
    }

    @Test
    void hiringEveryCandidateShowsTheMapAndThenRecruitingIsOff() throws Exception {
        Game game = Play.start();
        game.newGame("测试村", "山田", "", -1);
        Play.show(game.map);
        // Two passes hire both candidates; each pass presses OK up to 30 times to close the panels
        // that follow before it hires again.
        for (int candidate = 0; candidate < 2; candidate++) {
            hire();
            assertSame(game.map, Play.top());
            assertEquals(1, ScreenStack.getInstance().size());
            Play.frame(); // the announcement opens; it closes on OK once shown
            for (int i = 0; i < 30 && Play.top() != game.map; i++) {
                Play.press(VK_ENTER);
            }
        }
        // With no candidates left, OK on 人材启用 must leave mode 5 on top.
        Play.keys(VK_M, VK_DOWN, VK_ENTER, VK_UP, VK_ENTER);
        assertEquals(5, Play.topMode()); // 人材启用 is disabled: no empty recruit page
    }

    @Test
    void aHiredVillagerIsAnnouncedOnceTheMapIsBack() throws Exception {
        Game game = Play.start();
        game.newGame("测试村", "山田", "", -1);
        Play.show(game.map);
        hire();
        Play.frame();
        assertEquals(24, Play.topMode());
        assertEquals("太助", ((VillagePanel) Play.top()).ownerUnit.name);
    }

    @Test
    void theTrainingListShowsTheTrainingCost() throws Exception {
        Game game = Play.start();
        game.newGame("测试村", "山田", "", -1);
        Play.show(game.map);
        Play.keys(VK_M, VK_DOWN, VK_ENTER, VK_DOWN, VK_DOWN, VK_ENTER);
        assertEquals(22, Play.topMode());
        game.money = 200; // less than any training, more than level × 30
        Play.frame();
        assertTrue(redPixels() > 0); // unaffordable costs are red
        // With every character at level 30, no cost may be drawn at all; at 0 money any cost shown
        // would be red, so zero red pixels shows none is there.
        for (Building b : game.characters) {
            b.level = 30;
        }
        game.money = 0;
        Play.frame();
        assertEquals(0, redPixels()); // no cost at the top level
    }

    @Test
    void pickingTheSameSortKeyAgainFlipsTheOrder() throws Exception {
        Game game = Play.start();
        game.newGame("测试村", "山田", "", -1);
        Play.show(game.map);
        Play.keys(VK_M, VK_DOWN, VK_ENTER, VK_ENTER);
        VillagePanel list = (VillagePanel) Play.top();
        // F opens the sort keys, and Down, OK picks 攻击 (stat 4), which must order the list from
        // highest to lowest.
        Play.keys(VK_F, VK_DOWN, VK_ENTER); // 攻击
        int first = game.characters[list.ids[0]].getStat(4), last = game.characters[list.ids[list.ids.length - 1]].getStat(4);
        assertTrue(first > last);
        // Picking the same key again must leave mode 46 on top and reverse the list, so the old
        // first and last values trade places.
        Play.press(VK_ENTER);
        assertEquals(46, Play.topMode());
        assertEquals(last, game.characters[list.ids[0]].getStat(4));
        assertEquals(first, game.characters[list.ids[list.ids.length - 1]].getStat(4));
    }

    /** Five houses, each placed and then OK, 查看居民的情报: 五郎 (state 2) gets none, each resident's info opens at the resident. */
    @Test
    void aHouseGoesOnlyToAVillagerAtHomeAndOpensTheResidentsInfo() throws Exception {
        Game game = Play.start();
        game.newGame("测试村", "山田", "", -1);
        Play.show(game.map);
        for (int i = 0; i < 5; i++) {
            // The result of beginPlacement is not checked here; map.all.get(i) assumes that each
            // placement appends one entry.
            game.map.beginPlacement(0);
            Play.keys(VK_ENTER, VK_ENTER);
            Rules house = (Rules) game.map.all.get(i);
            Play.keys(VK_ENTER, VK_ENTER);
            // A house without a resident opens its own info page (18). A house with one opens
            // villager info (21) at that resident, who must be in state 0, and needs one extra
            // Escape to get back to the map.
            if (house.resident == null) {
                assertEquals(18, Play.topMode()); // 这所房子是栋空房子
            } else {
                assertEquals(0, house.resident.getResident().state);
                VillagePanel info = (VillagePanel) Play.top();
                assertEquals(21, info.mode);
                assertSame(house.resident.getResident(), game.characters[info.ids[info.page]]);
                Play.press(VK_ESCAPE);
            }
            Play.press(VK_ESCAPE);
            assertSame(game.map, Play.top());
        }
        // Exactly four of the five houses must have a resident, so only one stays empty.
        assertEquals(4, game.map.all.stream().filter(h -> ((Rules) h).resident != null).count());
    }

    private static int redPixels() {
        int n = 0;
        for (int y = 0; y < 320; y++) {
            for (int x = 0; x < 240; x++) {
                n += Play.pixel(x, y) == 0xC80000 ? 1 : 0;
            }
        }
        return n;
    }
}
