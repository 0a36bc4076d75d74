/*
 * Provides the common base for the village panels kept on ScreenStack. A panel is refreshed when
 * pushed and then gets update() once a frame while it is on top. It is drawn each frame, and
 * back() removes and disposes it. Options live in game.global.values, indexed by the high 16 bits
 * of a property key. optionFlag packs a key and a value into a touch id, which ScreenStack.touch
 * hands back to setProperty when the panel leaves a touch unhandled. drawPagedFrame lays out every
 * window in a 240x240 area and returns its edges as an int array, so callers place their contents
 * from those numbers.
 */
package app.village;

import graphics.Bar;
import java.io.File;
import java.io.IOException;
import kairo.android.app.Device;
import kairo.android.app.Display;
import kairo.android.app.Input;
import kairo.android.app.Screen;
import kairo.android.event.Event;
import kairo.android.ui.Font;
import kairo.android.ui.Graphics;
import kairo.android.util.LocaleUtil;
import screen.Game;

/**
 * Base of the village panels: the shared services (game, screen stack, display, device, input),
 * opening and closing panels on the stack, message and yes/no boxes, text formatting, the
 * settings (options), and the window frame every page is drawn in. Layouts are for a 240x240
 * area (the panel centres itself on larger displays).
 */
public abstract class BasePanel extends Screen {
    /** Property key of the page number (VillagePanel.page); paged windows send it on touch. */
    private static final int PAGE_KEY = 1507328;
    /**
     * Colours of the window body, the content box, the outlines, the title tab and the tab text,
     * shared by every panel's frame and by the key guide.
     */
    private static final int WINDOW = Graphics.rgb(236, 228, 206), PAPER = Graphics.rgb(250, 247, 238),
            BORDER = Graphics.rgb(37, 35, 54), TAB = Graphics.rgb(60, 100, 200), WHITE = Graphics.rgb(255, 255, 255);

    /** The key guide shown at the bottom of the display (setHelp). */
    private static String helpTop = "", helpBottom = "";

    /**
     * The shared services are captured once, when the panel is constructed, so every subclass uses
     * the same singletons without looking them up again.
     */
    protected Game game = Game.getInstance();
    protected ScreenStack stack = ScreenStack.getInstance();
    protected Display display = Display.getInstance();
    protected Device device = Device.getInstance();
    protected Input input = Input.getInstance();

    /**
     * Fixed for the panel's life and reported by getType().
     */
    private final int type;
    /**
     * Stays false until the first update() runs, so a panel can tell whether its state has been
     * set up by a frame of logic.
     */
    private boolean ready;

    protected BasePanel(int type) {
        this.type = type;
    }

    /** The kind of screen given to the constructor (5 = VillagePanel). */
    @Override
    public int getType() {
        return type;
    }

    // ---- overridable steps ----

    /** One frame of logic; after the first one the panel is ready to be drawn. */
    @Override
    public boolean update() throws IOException, InterruptedException {
        // Subclasses that override update() must call super.update(), as SidePanel does, or
        // isReady() never turns true.
        ready = true;
        return true;
    }

    /** Rebuilds the panel's contents; called when the panel is put on the stack. */
    public boolean refresh() throws IOException {
        return true;
    }

    /** Frees what the panel holds; called by back(). */
    public boolean dispose() {
        return true;
    }

    /** A value by property key (high 16 bits): the base knows the settings (see getOption). */
    public int getValue(int key, int dflt) {
        return getOption(key, dflt);
    }

    /** Sets a value by property key (high 16 bits): the base stores settings (see setOption). */
    public void setProperty(int key, int value) {
        setOption(key, value);
    }

    /** A touch event; true = not handled here. */
    public boolean handleInput(Event e) {
        return true;
    }

    /** Whether the panel can be closed with back (the base: yes). */
    public boolean canCancel() {
        return true;
    }

    /** True once the panel has run its first update(). */
    protected boolean isReady() {
        return ready;
    }

    // ---- the screen stack ----

    /** Puts s on top of the stack (a BasePanel is refreshed by the stack). */
    protected boolean openPanel(Screen s) {
        stack.push(s);
        return true;
    }

    /** Closes this panel: takes it off the stack and disposes it. */
    protected boolean back() {
        stack.remove(this);
        dispose();
        return true;
    }

    /** Closes this panel with a result for its opener (VillagePanel.result). */
    protected boolean choose(int r) {
        // Only a VillagePanel has a result field; any other panel just closes.
        if (this instanceof VillagePanel p) {
            p.result = r;
        }
        return back();
    }

    /**
     * Shows a message box with one button. It does not become this panel's dialog: callers read
     * dialog.result for their own confirmations, which an alert must not answer.
     */
    protected boolean showAlert(String msg) {
        return openPanel(VillagePanel.create(msg, ""));
    }

    /**
     * Shows a yes/no box (mode 1, "no" preselected) and keeps it as this panel's dialog; its
     * result next tick is 0 for the first button, 1 for the second, -1 when cancelled. Blank
     * buttons mean 好的/不要.
     */
    protected boolean showConfirm(String msg, String buttons) {
        // A null or empty buttons string falls back to the two default labels, joined by a tab as
        // the box expects.
        VillagePanel box = VillagePanel.createSelectable(msg, buttons == null || buttons.isEmpty() ? "好的\t不要" : buttons);
        if (this instanceof VillagePanel p) {
            p.dialog = box;
        }
        return openPanel(box);
    }

    /** Sets the two lines of the key guide at the bottom of the display; its soft keys work. */
    protected void setHelp(String top, String bottom) {
        // Nulls become empty strings so the static fields never hold null, and paintHelp can test
        // them with isEmpty().
        helpTop = top == null ? "" : top;
        helpBottom = bottom == null ? "" : bottom;
        // The guide text is sent to the input as the two lines joined by a tab.
        input.setGuide(Game.helpTexts, helpTop + "\t" + helpBottom);
    }

    /** Draws the key guide in a strip at the bottom of the display (called by ScreenStack). */
    static void paintHelp(Graphics g) {
        Display d = Display.getInstance();
        // Nothing is drawn when there is no display or when both lines are empty; the && binds
        // before ||, so a single non-empty line is enough to draw the strip.
        if (d == null || helpTop.isEmpty() && helpBottom.isEmpty()) {
            return;
        }
        int w = d.getWidth(), h = d.getHeight();
        // The caller's colour is saved here and restored at the end, so drawing the guide leaves
        // the context's colour as it was.
        int old = g.getColor();
        g.setColor(Graphics.rgb(32, 32, 32));
        // The strip is the bottom 30 pixels, full width; the two lines sit at h - 29 and h - 15,
        // both drawn at w / 2 with anchor 2.
        g.fillRect(0, h - 30, w, 30);
        g.setColor(WHITE);
        g.drawString(helpTop, w / 2f, h - 29, 2);
        g.drawString(helpBottom, w / 2f, h - 15, 2);
        g.setColor(old);
    }

    // ---- text ----

    protected Font font(String spec) {
        return Font.get(spec);
    }

    /** Fills <0>, <1> ... of text with the tab-separated values. */
    protected String format(String text, String values) {
        return game.format(text, values);
    }

    protected String format(String text, int value) {
        return format(text, Integer.toString(value));
    }

    /** An amount of money, e.g. 1234 -> "1,234文". */
    protected String formatMoney(long amount) {
        return Game.formatNumber(amount) + "文";
    }

    protected String localize(String text) {
        return LocaleUtil.translate(text);
    }

    protected boolean isCompact() {
        return LocaleUtil.isCompact();
    }

    /** Whether the English texts are shown (the text is not localized). */
    protected boolean isEnglish() {
        return !LocaleUtil.isLocalized();
    }

    /** Whether the save folder exists (or can be made) and is writable. */
    protected boolean canSave() {
        // The save folder is created if it is missing. If isDirectory() is false and mkdirs() also
        // fails, the write check is skipped and the result is false.
        File dir = Game.file("").toFile();
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    // ---- settings: game.global.values[key >>> 16], saved by game.saveRecords() ----

    private int optionIndex(int key) {
        // The unsigned shift always yields 0..65535, even for negative keys; for example, key
        // 0x00060001 gives index 6.
        int i = key >>> 16;
        // An index beyond the values array, or a missing game, yields -1, which the getter turns
        // into dflt and the setter ignores.
        return game != null && i < game.global.values.length ? i : -1;
    }

    /** The setting stored under a property key (high 16 bits); dflt when there is no slot. */
    protected int getOption(int key, int dflt) {
        int i = optionIndex(key);
        return i < 0 ? dflt : game.global.values[i];
    }

    protected void setOption(int key, int value) {
        int i = optionIndex(key);
        // A key with no slot is dropped silently rather than throwing.
        if (i >= 0) {
            game.global.values[i] = value;
        }
    }

    /** A touch id that sets the setting key to value: key in the high 16 bits, value in the low. */
    protected int optionFlag(int key, int value) {
        // The value keeps only its low 16 bits; for example, optionFlag(0x00060000, 1) gives
        // 0x00060001, and a value of -1 becomes 0xFFFF.
        return (key & 0xFFFF0000) | (value & 0xFFFF);
    }

    // ---- window frame ----

    /** A window of w x h centred in the 240x240 area; see drawPagedFrame for the result. */
    protected int[] drawWindow(Graphics g, int w, int h, String title, int side, int top, int bottom, int tabChars) {
        // A single page with no page arrows; the page key is passed only because the shared method
        // needs one.
        return drawPagedFrame(g, w, h, title, side, top, bottom, tabChars, 0, 1, PAGE_KEY);
    }

    /** A window with "page+1/pages" in its title tab and arrows that turn the page. */
    protected int[] drawPagedWindow(Graphics g, int w, int h, String title, int side, int top, int bottom, int tabChars,
            int page, int pages) {
        return drawPagedFrame(g, w, h, title, side, top, bottom, tabChars, page, pages, PAGE_KEY);
    }

    /**
     * Draws a window of w x h centred in the 240x240 area, a content box inset by side (left and
     * right), top and bottom, and a title tab on the top edge at least tabChars characters wide.
     * With more than one page the tab shows the page and arrow areas send key|page (kind 6).
     * Returns {0 top, 1 right, 2 bottom, 3 left, 4 width, 5 height} of the window and
     * {6 top, 7 right, 8 bottom, 9 left, 10 width} of the content box.
     */
    protected int[] drawPagedFrame(Graphics g, int w, int h, String title, int side, int top, int bottom,
            int tabChars, int page, int pages, int key) {
        // The window is centred in the 240x240 area; for example, w 200 and h 110 give x 20 and y
        // 65.
        int x = (240 - w) / 2, y = (240 - h) / 2;
        // With side 8, top 12 and bottom 8, that 200x110 window gets a content box from x 28 to
        // 212 and from y 77 to 167.
        int left = x + side, right = x + w - side, inTop = y + top, inBottom = y + h - bottom;
        int old = g.getColor();
        g.setColor(WINDOW);
        g.fillRoundRect(x, y, w, h);
        g.setColor(BORDER);
        g.drawRect(x, y, w, h);
        g.setColor(PAPER);
        g.fillRect(left, inTop, right - left, inBottom - inTop);
        g.setColor(BORDER);
        g.drawRect(left, inTop, right - left, inBottom - inTop);

        String text = title == null ? "" : title;
        if (pages > 1) {
            // The page number is shown one-based; for example, page 0 of 3 reads "1/3".
            text += "  " + (page + 1) + "/" + pages;
        }
        Font f = g.getFont();
        // The tab is as wide as the text or as tabChars characters at font size + 2 each,
        // whichever is more, plus 16 pixels of padding.
        int tabW = Math.max(f.stringWidth(text), tabChars * (f.getSize() + 2)) + 16;
        // The 16-pixel tab is centred on x 120 and starts 8 pixels above the window, so it
        // straddles the top edge.
        int tabX = 120 - tabW / 2, tabY = y - 8;
        g.setColor(TAB);
        g.fillRoundRect(tabX, tabY, tabW, 16);
        g.setColor(WHITE);
        g.drawString(text, 120, tabY + 2, 2);
        if (pages > 1) {
            g.setColor(BORDER);
            drawArrow(g, tabX - 8, tabY + 8, -1);
            drawArrow(g, tabX + tabW + 8, tabY + 8, 1);
            // The left arrow's area sends the previous page and wraps around, so page 0 of 3 sends
            // page 2. The page goes into the low bits of the id, and the touch handler turns that
            // into a setProperty of the page.
            Bar.addArea(g, 6, tabX - 18, tabY - 4, 16, 24, key | ((page - 1 + pages) % pages));
            // The right arrow wraps forward; for example, page 2 of 3 sends page 0.
            Bar.addArea(g, 6, tabX + tabW + 2, tabY - 4, 16, 24, key | ((page + 1) % pages));
        }
        g.setColor(old);
        // Indices 0 to 5 describe the window and 6 to 10 the content box. For the 200x110 example
        // the array is {65, 220, 175, 20, 200, 110, 77, 212, 167, 28, 184}.
        return new int[] { y, x + w, y + h, x, w, h, inTop, right, inBottom, left, right - left };
    }

    /** A small filled triangle centred at (cx, cy) pointing left (dir -1) or right (dir 1). */
    private static void drawArrow(Graphics g, int cx, int cy, int dir) {
        // Five vertical lines whose half-height shrinks from 4 to 0 form the triangle. With dir 1
        // the tallest line is at cx - 2 and the tip at cx + 2, so it points right; dir -1 mirrors
        // it.
        for (int i = 0; i < 5; i++) {
            int ax = cx + dir * (i - 2);
            g.drawLine(ax, cy - (4 - i), ax, cy + (4 - i));
        }
    }
}
