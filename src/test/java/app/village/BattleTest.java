/*
 * Drives a village's battle flow through simulated key presses on a newly started game. Each test
 * opens forces info from the map, then sends a force out or tries to choose participants. The
 * assertions read the top screen's mode number, the party's id list and character membership. They
 * check that retreating brings the party home and restores members, that an empty choice shows an
 * alert, and that the force previews are filled.
 */
package app.village;

import static java.awt.event.KeyEvent.VK_ENTER;
import static java.awt.event.KeyEvent.VK_ESCAPE;
import static java.awt.event.KeyEvent.VK_I;
import static java.awt.event.KeyEvent.VK_LEFT;
import static java.awt.event.KeyEvent.VK_M;
import static java.awt.event.KeyEvent.VK_RIGHT;
import static java.awt.event.KeyEvent.VK_UP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;
import screen.Game;

class BattleTest {
    /** A new village with its map shown; I on the empty cell opens forces info (27). */
    private static Game village() throws Exception {
        Game game = Play.start();
        game.newGame("合战村", "山田", "", -1);
        Play.show(game.map);
        return game;
    }

    /** From the map: a force's participants (30), with 五郎 alone chosen in 31 if asked, then 出阵. */
    private static void march(Game game, boolean goro) {
        // I, LEFT and ENTER reach the participants screen (30); the shared ENTER below then sends
        // the force out.
        Play.keys(VK_I, VK_LEFT, VK_ENTER);
        if (goro) {
            // The two RIGHTs bring the cursor back from the chooser to 出阵 before the final ENTER.
            Play.keys(VK_LEFT, VK_LEFT, VK_ENTER, VK_ENTER, VK_ESCAPE, VK_RIGHT, VK_RIGHT);
        }
        Play.press(VK_ENTER);
        Play.frame(); // the send-off's talk opens; then the map alone
        Play.show(game.map);
    }

    @Test
    void retreatFromTheBattleMenuBringsThePartyHome() throws Exception {
        Game game = village();
        march(game, false);
        Play.keys(VK_M, VK_UP, VK_ENTER, VK_ENTER); // 撤退, then no
        // Answering no keeps the march going, with mode 6 on top.
        assertEquals(6, Play.topMode());
        Play.keys(VK_ENTER);
        // Asking again and answering yes ends the march and returns to the map alone.
        Play.yes();
        assertSame(game.map, Play.top());
        // After the retreat the party list is empty, and M on the map gives mode 2.
        assertEquals(0, game.partyIds.length);
        Play.press(VK_M);
        assertEquals(2, Play.topMode());
    }

    @Test
    void participantsWithNobodyEligibleShowTheAlertAndGoOn() throws Exception {
        Game game = village();
        // With 五郎 at state 0 the chooser has nobody to offer, so mode 1 appears. ENTER goes back
        // to 30, and ESCAPE goes back to 27.
        game.characters[3].setState(0); // 五郎 is not ready
        Play.keys(VK_I, VK_LEFT, VK_ENTER, VK_LEFT, VK_LEFT, VK_ENTER);
        assertEquals(1, Play.topMode());
        Play.press(VK_ENTER);
        assertEquals(30, Play.topMode());
        Play.press(VK_ESCAPE);
        assertEquals(27, Play.topMode());
    }

    @Test
    void afterAMarchEachMemberIsBackAsBefore() throws Exception {
        Game game = village();
        march(game, false);
        // retreat is called directly instead of through the menu keys, and characters[8] must no
        // longer be a member.
        game.battle.retreat();
        assertFalse(game.characters[8].isMember());
        march(game, true);
        // With 五郎 chosen, the party's first id is 3, the same index the second test uses for him.
        assertEquals(3, game.partyIds[0]);
        game.battle.retreat();
        // After the second retreat, the chooser opens at 31 instead of the alert, so 五郎 is
        // eligible again.
        Play.keys(VK_I, VK_LEFT, VK_ENTER, VK_LEFT, VK_LEFT, VK_ENTER);
        assertEquals(31, Play.topMode());
    }

    @Test
    void thePreviewsHaveTheirFigures() throws Exception {
        Game game = village();
        Play.press(VK_I);
        for (int force = 0; force < 4; force++) {
            assertNotNull(game.fighters.items[force]);
        }
        Play.keys(VK_LEFT, VK_ENTER);
        // Once a force is entered, the number of fighter previews equals the panel's id count.
        assertEquals(((VillagePanel) Play.top()).ids.length, game.fighters.size);
    }
}
