/*
 * Checks saving from the system menu, the message shown when saving fails, and the village coming
 * back after a restart. Play.start points village.home at a new temp folder, so the game.sav under
 * home() belongs only to the running test. The failure test moves village.home below a plain file,
 * and the restart test saves, overwrites the game with newGame, then loads through the title
 * screen's Continue.
 */
package app.village;

import static java.awt.event.KeyEvent.VK_ENTER;
import static java.awt.event.KeyEvent.VK_S;
import static java.awt.event.KeyEvent.VK_M;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import data.Rules;
import screen.Game;

class SaveTest {
    private static Path home() {
        return Paths.get(System.getProperty("village.home"));
    }

    @Test
    void saveInTheSystemMenuWritesTheGame() throws Exception {
        Game game = Play.start();
        game.newGame("测试村", "山田", "", -1);
        Play.show(game.map);
        Play.systemMenu();
        assertEquals(4, Play.topMode());
        Play.press(VK_ENTER); // row 0: save
        // One more frame runs after OK before the file is checked.
        Play.frame();
        assertTrue(Files.isRegularFile(home().resolve("game.sav")));
    }

    @Test
    void aFailedSaveSaysSoAndWhere() throws Exception {
        Game game = Play.start();
        game.newGame("测试村", "山田", "", -1);
        Path file = Files.createFile(home().resolve("plain"));
        // home/plain is a regular file, so no folder can be created below it; saving there must
        // fail and set lastError.
        System.setProperty("village.home", file.resolve("home").toString());
        Play.show(game.map);
        // M, S saves straight from the root menu; one frame later mode 10 must be on top, with a
        // title holding 保存失败了 and lastError, which names game.sav.
        Play.keys(VK_M, VK_S);
        Play.frame();
        assertEquals(10, Play.topMode());
        String text = ((VillagePanel) Play.top()).title;
        assertTrue(text.contains("保存失败了"), text);
        assertTrue(game.lastError.contains("game.sav") && text.contains(game.lastError), text);
    }

    @Test
    void continueAfterARestartBringsBackTheVillage() throws Exception {
        Game game = Play.start();
        game.newGame("存档村", "佐藤", "", -1);
        Play.show(game.map);
        assertTrue(game.map.beginPlacement(0));
        Play.keys(VK_ENTER, VK_ENTER);
        assertEquals(1, game.map.all.size());
        Rules house = (Rules) game.map.all.get(0);
        // Position and resident id are kept as plain ints to compare with the building that is
        // loaded back.
        int x = house.position.x, y = house.position.y, resident = house.resident.getResident().id;
        // Level and calendar values change after placing, so they are restored only if the save
        // carries them and not newGame's values.
        game.characters[1].level = 9;
        game.current.values[5] = 2; // year, month, week
        game.current.values[6] = 7;
        game.current.values[7] = 3;
        long money = game.money;
        Play.keys(VK_M, VK_S);
        Play.frame();
        Play.press(VK_ENTER);

        // newGame with other names replaces the state in memory, so every match after Continue
        // must come from game.sav.
        game.newGame("别的村", "铃木", "", -1); // the restart
        assertFalse(game.current.names[0].equals("存档村"));
        Play.show(game.titleScreen);
        Play.keys(VK_ENTER, VK_ENTER); // the save menu, Continue
        assertSame(game.map, Play.top());
        assertEquals("存档村", game.current.names[0]);
        assertEquals("佐藤", game.current.names[1]);
        assertEquals(money, game.money);
        assertEquals(9, game.characters[1].level);
        assertEquals(2, game.current.values[5]);
        assertEquals(7, game.current.values[6]);
        assertEquals(3, game.current.values[7]);
        assertEquals(1, game.map.all.size());
        Rules back = (Rules) game.map.all.get(0);
        assertEquals(0, back.card.id);
        assertEquals(x, back.position.x);
        assertEquals(y, back.position.y);
        assertEquals(resident, back.resident.getResident().id);
    }
}
