/*
 * Drives the village game with simulated keys to check that marching from the forces info page
 * conquers groups, pays rewards and gives land invasion. settle closes every event panel stacked
 * on top and records each panel's mode. march pages forces info to a named group, sends the
 * default party, then keeps calling settle and frame until the march is over. The marches share
 * one Game, so each relies on the state the march before it left.
 */
package app.village;

import static java.awt.event.KeyEvent.VK_BACK_SPACE;
import static java.awt.event.KeyEvent.VK_DOWN;
import static java.awt.event.KeyEvent.VK_ENTER;
import static java.awt.event.KeyEvent.VK_I;
import static java.awt.event.KeyEvent.VK_RIGHT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import screen.Game;

class ConquestTest {
    /** Closes the event panels (talk, newspaper, tally, announcements) on top; returns their modes. */
    private static List<Integer> settle() {
        List<Integer> seen = new ArrayList<>();
        Play.frame();
        // The loop ends only when the top mode is outside this list; topMode gives -1 for a screen
        // that is not a panel, such as the map, so reaching the map stops it.
        while (List.of(0, 1, 11, 13, 23, 24, 25, 26).contains(Play.topMode())) {
            seen.add(Play.topMode());
            // Thirty frames run before each OK so the panel has time to show before it is
            // answered.
            for (int i = 0; i < 30; i++) {
                Play.frame();
            }
            Play.press(VK_ENTER);
        }
        return seen;
    }

    /** Sends the default party from forces info (27) on the named group; plays until it is back. */
    private static List<Integer> march(Game game, String name) {
        Play.press(VK_I);
        VillagePanel forces = (VillagePanel) Play.top();
        // Pages right until the shown group's name matches; a name that is in no group never
        // matches, and the loop then never ends.
        while (!game.groups[forces.ids[forces.page]].name.equals(name)) {
            Play.press(VK_RIGHT);
        }
        Play.keys(VK_ENTER, VK_ENTER);
        List<Integer> seen = new ArrayList<>();
        // idle counts frames in a row with the map on top and no march target (-1), and goes back
        // to 0 on any other frame. The loop therefore ends after five quiet frames in a row; a
        // panel that opens on the fourth quiet frame starts the count again.
        for (int idle = 0; idle < 5; idle = Play.topMode() == -1 && game.marchTarget == -1 ? idle + 1 : 0) {
            seen.addAll(settle());
            Play.frame();
        }
        return seen;
    }

    @Test
    void theRealmIsUnifiedByPlay() throws Exception {
        Game game = Play.start();
        game.newGame("统一村", "山田", "", -1);
        Play.show(game.map);
        march(game, "武田家"); // the party alone is weaker than 武田家: the shogunate's troops win
        assertEquals(2, game.groups[1].status);
        march(game, "山贼团");
        march(game, "一揆众");
        Play.keys(VK_I, VK_ENTER);
        settle();
        // The loop's update presses Down once per row, four rows in all; each row is chosen three
        // times, with 150 frames between its two OKs.
        for (int type = 0; type < 4; type++, Play.press(VK_DOWN)) {
            for (int n = 0; n < 3; n++) {
                Play.press(VK_ENTER);
                for (int i = 0; i < 150; i++) {
                    Play.frame();
                }
                Play.press(VK_ENTER);
            }
        }
        Play.keys(VK_BACK_SPACE, VK_BACK_SPACE);
        // settle records every panel it closes, so mode 13 must be among the modes closed during
        // this march.
        assertTrue(march(game, "德川家").contains(13));
        assertTrue(game.global.scores[0] > 0);
    }

    @Test
    void conquestPaysGivesABuildingAndADeedForAParcel() throws Exception {
        Game game = Play.start();
        game.newGame("奖赏村", "山田", "", -1);
        Play.show(game.map);
        List<Integer> seen = march(game, "山贼团");
        seen.addAll(march(game, "武田家"));
        // After both marches the ledger cell must hold exactly 800 + 3000 = 3800.
        assertEquals(800 + 3000, game.ledger[1][0][1]);
        assertTrue(seen.contains(23));
        assertEquals(1, game.current.values[33]);
        // Six Downs and OK must open mode 20; confirming there drops values[33] from 1 to 0 and
        // empties the map cell under the cursor.
        Play.keys(VK_DOWN, VK_DOWN, VK_DOWN, VK_DOWN, VK_DOWN, VK_DOWN, VK_ENTER);
        assertEquals(20, Play.topMode());
        Play.press(VK_ENTER);
        Play.yes();
        assertEquals(0, game.current.values[33]);
        assertNull(game.map.cells[game.map.cursorY][game.map.cursorX]);
    }

    @Test
    void landInfoInvadesWhenForcesInfoDoesButNotDuringAMarch() throws Exception {
        Game game = Play.start();
        game.newGame("一揆村", "山田", "", -1);
        Play.show(game.map);
        // Fourteen Downs, two Rights and two OKs must reach mode 30, the same mode ForcesTest
        // reaches from forces info.
        for (int i = 0; i < 14; i++) {
            Play.press(VK_DOWN);
        }
        Play.keys(VK_RIGHT, VK_RIGHT, VK_ENTER, VK_ENTER);
        assertEquals(30, Play.topMode());
        Play.press(VK_ENTER);
        settle();
        // marchTarget is 4 while the march runs, so the same two OKs must now stop at mode 20
        // instead of 30.
        assertEquals(4, game.marchTarget);
        Play.keys(VK_ENTER, VK_ENTER);
        assertEquals(20, Play.topMode());
    }
}
