/*
 * Shows a single read-only window with the recorded best score and village name, and closes on
 * either of two inputs.
 */
package app.village;

import kairo.android.ui.Graphics;

/**
 * The high-score page of the system menu (最高得分): the best final score and its village,
 * from game.global (scores[0], names[0]). OK or back closes it.
 */
public final class SidePanel extends BasePanel {
    /** Screen kind of this panel (5 is VillagePanel's). */
    public static final int TYPE = 6;

    public SidePanel() {
        super(TYPE);
    }

    @Override
    public boolean update() throws java.io.IOException, InterruptedException {
        super.update();
        // Either input closes the panel through back(), which also disposes it.
        if (input.isTriggered(1048576) || input.command(2)) {
            input.cancel();
            return back();
        }
        return true;
    }

    @Override
    public void paint(Graphics g) {
        // Centres the 240x240 layout on a larger display; for example, a width of 480 shifts x by
        // 120. A smaller display gets no shift instead of a negative one.
        g.translate(Math.max(0, (display.getWidth() - 240) / 2), Math.max(0, (display.getHeight() - 240) / 2));
        int[] r = drawWindow(g, 200, 110, "最高得分", 8, 12, 8, 4);
        long score = game.global.scores[0];
        String village = game.global.names[0];
        // With the 200x110 window this gives left 38, right 202 and a first row at y 89.
        int left = r[9] + 10, right = r[7] - 10, y = r[6] + 12;
        g.setRgb(60, 100, 200);
        g.drawString("村落名称", left, y);
        g.drawString("得分", left, y + 24);
        g.setRgb(30, 30, 30);
        // Anchor 4 right-aligns the values at the content's right edge. "---" stands in when there
        // is no positive score or no name.
        g.drawString(score > 0 && village != null && !village.isEmpty() ? village : "---", right, y, 4);
        // Locale.ROOT fixes the grouping comma whatever the device locale; for example, 12345
        // becomes "12,345P".
        g.drawString(String.format(java.util.Locale.ROOT, "%,dP", score), right, y + 24, 4);
    }
}
