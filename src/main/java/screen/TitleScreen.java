/*
 * Runs the start of play from the title. OK pushes a save-menu panel, and the update after that
 * panel leaves the screen stack reads its result to load, start or delete a save. The menu and
 * newGamePage fields track the open panels. Each update checks whether the tracked panel is still
 * on the ScreenStack, and only once it has gone takes its result as final and clears the field.
 * Messages from those actions, including IO failures, are drawn under the title.
 */
package screen;

import app.village.ScreenRouter;
import app.village.ScreenStack;
import app.village.VillagePanel;
import java.io.IOException;
import kairo.android.app.Input;
import kairo.android.app.Screen;
import kairo.android.ui.Font;
import kairo.android.ui.Graphics;

/**
 * The title screen. OK opens the save menu (mode 16): Continue loads the save, New game opens
 * the new-game page (mode 35) and starts a village, Delete removes the save. Then the map.
 */
public class TitleScreen extends Screen {
    private final Game game;
    private VillagePanel menu, newGamePage;
    private String message = "";

    public TitleScreen(Game game) {
        this.game = game;
    }

    /** 1: the title (panels centre themselves over it). */
    @Override
    public int getType() {
        return 1;
    }

    /** Runs while the title is the top screen, that is also when a panel opened here has closed. */
    @Override
    public boolean update() {
        ScreenStack stack = ScreenStack.getInstance();
        // indexOf below zero means the panel has been popped; until then the title only waits.
        if (newGamePage != null && stack.indexOf(newGamePage) < 0) {
            VillagePanel p = newGamePage;
            newGamePage = null;
            if (p.result != -1) { // Start (the page closes with choose(1); back leaves -1)
                // The page's three text entries and the id at the chosen index count2 feed
                // newGame; with no copyable ids, -1 is passed.
                game.newGame(p.entries2[0], p.entries2[1], p.entries2[2], p.ids.length > 0 ? p.ids[p.count2] : -1);
                return ScreenRouter.show(game.map);
            }
        } else if (menu != null && stack.indexOf(menu) < 0) {
            int result = menu.result;
            menu = null;
            return choose(result, stack);
        } else if (Input.getInstance().isTriggered(1048576)) {
            menu = new VillagePanel(16);
            stack.push(menu);
            return Game.finishFrame();
        }
        return true;
    }

    private boolean choose(int result, ScreenStack stack) {
        try {
            if (result == 0) {
                if (!game.hasSave()) {
                    // Continue without a save keeps the title up and only shows a message.
                    message = "没有存档";
                    return true;
                }
                game.loadGame();
                return ScreenRouter.show(game.map);
            } else if (result == 1) {
                newGamePage = new VillagePanel(35);
                newGamePage.ids = game.copyableIds();
                newGamePage.count2 = 0;
                // The page is prefilled with the first two default names and the name of the first
                // copyable character, or an empty string when there is none.
                newGamePage.entries2 = new String[] { game.defaults.names[0], game.defaults.names[1],
                        newGamePage.ids.length > 0 ? game.characters[newGamePage.ids[0]].name : "" };
                stack.push(newGamePage);
            } else if (result == 2) {
                game.deleteSave();
                message = "存档已删除";
            }
        } catch (IOException e) {
            // An IO failure from loading or deleting is shown as text instead of propagating, and
            // the frame still finishes.
            message = e.toString();
        }
        return Game.finishFrame();
    }

    @Override
    public void paint(Graphics g) {
        g.setColor(Graphics.rgb(40, 70, 40));
        g.fillRect(0, 0, 240, 320);
        g.setColor(Graphics.rgb(255, 240, 200));
        g.drawString(Font.get("20,,+1"), "村落经营", 120, 110, 2);
        g.setColor(Graphics.rgb(220, 220, 220));
        if (menu == null && newGamePage == null) {
            g.drawString("按确定键开始", 120, 200, 2);
        }
        g.drawString(message, 120, 230, 2);
    }
}
