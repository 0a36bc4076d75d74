/*
 * Checks the village economy by building on the map and letting whole weeks pass: rice from
 * fields, wood from yards and their neighbours, carvings a workshop makes and a shop sells,
 * purchases from the merchant, and traveller counts. build places a card at the cursor with
 * beginPlacement and two OKs, then returns the newest map entry. playUntil runs frames while the
 * map is on top and presses OK otherwise. week calls playUntil until values[7] changes. village
 * and shop give each test a new game and a shop that is ready to sell.
 */
package app.village;

import static java.awt.event.KeyEvent.VK_DOWN;
import static java.awt.event.KeyEvent.VK_ENTER;
import static java.awt.event.KeyEvent.VK_ESCAPE;
import static java.awt.event.KeyEvent.VK_LEFT;
import static java.awt.event.KeyEvent.VK_M;
import static java.awt.event.KeyEvent.VK_RIGHT;
import static java.awt.event.KeyEvent.VK_UP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import data.Rules;
import data.Traveler;
import java.util.function.BooleanSupplier;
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
        // After the page is empty the shop must still be mode 29, and Right, OK must buy entry 8,
        // which brings its owned count to 2.
        Play.keys(VK_ENTER, VK_ENTER);
        assertEquals(29, Play.topMode());
        Play.keys(VK_RIGHT, VK_ENTER);
        assertEquals(2, game.entries[8].owned);
    }

    /** Places the building of card id at the free site nearest the cursor. */
    private static Rules build(Game game, int id) {
        // A false result from beginPlacement fails the test at once, so the two OKs are never sent
        // to some other screen.
        assertTrue(game.map.beginPlacement(id));
        Play.keys(VK_ENTER, VK_ENTER);
        // The placed building is taken as the last element of map.all, so this relies on placement
        // appending to it.
        return (Rules) game.map.all.lastElement();
    }

    /** Plays on the map until done (at most 2000 frames); pages that open on the way are closed with OK. */
    private static void playUntil(Game game, BooleanSupplier done) {
        // The cap of 2000 steps stops a condition that never comes true from hanging the test;
        // playUntil then returns without failing, so callers assert afterwards.
        for (int n = 0; n < 2000 && !done.getAsBoolean(); n++) {
            // Frames run only while the map is on top; any other screen is answered with OK
            // instead.
            if (Play.top() == game.map) {
                Play.frame();
            } else {
                Play.press(VK_ENTER);
            }
        }
    }

    private static void week(Game game) {
        // The week is captured before the lambda, so the condition compares against the value at
        // the start.
        int week = game.current.values[7];
        playUntil(game, () -> game.current.values[7] != week);
    }

    private static Game village() throws Exception {
        Game game = Play.start();
        game.newGame("经济村", "山田", "", -1);
        Play.show(game.map);
        return game;
    }

    /** A workshop and, near it, a 杂货店 that sells 木雕 (chosen on its info page, 18, then 19). */
    private static Rules shop(Game game) {
        build(game, 110);
        Rules shop = build(game, 10);
        // Three OKs and Escape choose the goods on info pages 18 and 19; goodsId must then be 3.
        Play.keys(VK_ENTER, VK_ENTER, VK_ENTER, VK_ESCAPE);
        assertEquals(3, shop.goodsId);
        return shop;
    }

    @Test
    void theFieldsGrowMoreRiceWithFarming() throws Exception {
        Game game = village();
        build(game, 0); // a house: its villager works the field too, one a week
        build(game, 112);
        int rice = game.entries[2].stock;
        week(game);
        // With one house and the field, a week adds exactly 2 to entries[2].stock.
        assertEquals(rice + 2, game.entries[2].stock);
        // The research state is set by hand: entry 22 in state 2, values[25] pointing at it and
        // values[26] one short of its target. The first week completes it, and only the second
        // week is measured for the gain of 3.
        game.entries[22].setState(2); // 农具改良 under research, a week from done
        game.current.values[25] = 22;
        game.current.values[26] = game.entries[22].target - 1;
        week(game);
        rice = game.entries[2].stock;
        week(game);
        assertEquals(rice + 3, game.entries[2].stock);
    }

    @Test
    void theWorkshopTurnsWoodIntoCarvingsThatTheShopSells() throws Exception {
        Game game = village();
        Rules shop = shop(game);
        week(game);
        // Wood falls from 30, the amount the permit test finds untouched, to 28, and the shop
        // holds one carving; the first sale then puts exactly 120 into ledger[0][0][0].
        assertEquals(28, game.entries[0].stock);
        assertEquals(1, shop.getStock());
        playUntil(game, () -> game.ledger[0][0][0] > 0);
        assertEquals(120, game.ledger[0][0][0]);
    }

    @Test
    void productionGrowsWithItsNeighbours() throws Exception {
        Game game = village();
        build(game, 0);
        Rules yard = build(game, 108);
        int wood = game.entries[0].stock;
        week(game);
        // The yard alone adds 2 wood a week; once 111 is built beside it, yard.getValue(1) is 2
        // and the weekly gain becomes 4.
        assertEquals(wood + 2, game.entries[0].stock);
        build(game, 111);
        wood = game.entries[0].stock;
        week(game);
        assertEquals(2, yard.getValue(1)); // 生产 from the quarry beside it
        assertEquals(wood + 4, game.entries[0].stock);
    }

    @Test
    void woodWithoutASalesPermitIsNotUsedForGoods() throws Exception {
        Game game = village();
        Rules shop = shop(game);
        // This path through the M menu leaves values[35] at 0, so after a week the wood stays at
        // 30 and the shop has nothing to sell.
        Play.keys(VK_M, VK_UP, VK_UP, VK_ENTER, VK_ENTER, VK_LEFT);
        assertEquals(0, game.current.values[35]);
        Play.keys(VK_ESCAPE, VK_ESCAPE, VK_ESCAPE);
        week(game);
        assertEquals(30, game.entries[0].stock);
        assertEquals(0, shop.getStock());
    }

    @Test
    void eachTravellerWhoComesIsCounted() throws Exception {
        Game game = village();
        shop(game);
        week(game);
        // Watches the first traveller that appears after a week until it is visiting; values[55]
        // must then read 1.
        Traveler traveller = (Traveler) game.map.travelers.get(0);
        playUntil(game, () -> traveller.visiting);
        assertEquals(1, game.current.values[55]);
    }
}
