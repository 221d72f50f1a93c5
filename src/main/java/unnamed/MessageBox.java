package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A message box. MenuController keeps one as messageBox (show, then paint until it drops it).
 * The shared instance opens a menu of the menu layer by number and title for GameHud
 * (show(byte, String) is MenuScreen.open) and keeps the label table GameHud reads back.
 */
public class MessageBox {
    /**
     * Created lazily by getInstance and shared by every caller afterwards.
     */
    private static MessageBox instance;
    public String[] labels;
    private String[] lines = new String[0];
    private int color = 0xF0E0C0;
    private int y;
    private long hideAt;

    public static MessageBox getInstance() {
        if (instance == null) {
            instance = new MessageBox();
        }
        return instance;
    }

    /** Empties the menu before another one is shown. */
    public void clear() {
        MenuScreen.getInstance().clear();
    }

    /** Opens menu id with its title in the menu layer. */
    public void show(byte id, String title) {
        MenuScreen.getInstance().open(id, title);
    }

    /**
     * Shows text (colour -1 = default, y 0 = centred) for durationMs, or until the owner drops the
     * box when durationMs is negative. owner and style are the caller's state and box style.
     */
    public void show(String text, int color, short y, byte owner, byte style, int durationMs) {
        // Wrapped 40 px narrower than the screen, because the box has 12 px margins and the text
        // starts at x 20.
        lines = Hud.wrap(text, Fonts.screenWidth - 40);
        this.color = color < 0 ? 0xF0E0C0 : color;
        this.y = y;
        // 0 means no timeout, so a zero or negative duration keeps the box until its owner drops
        // it.
        hideAt = durationMs > 0 ? System.currentTimeMillis() + durationMs : 0;
    }

    public void paint(Graphics g) {
        // Once the time has passed, the box draws nothing, but its lines are kept.
        if (hideAt != 0 && System.currentTimeMillis() > hideAt) {
            return;
        }
        int lh = Hud.lineHeight();
        int w = Fonts.screenWidth - 24;
        // The box is at least one line high, so empty text still gets a box; 3 lines of 14 px give
        // 54.
        int h = Math.max(1, lines.length) * lh + 12;
        // A y of 0 centres the box vertically.
        int top = y != 0 ? y : (Fonts.screenHeight - h) / 2;
        Hud.box(g, 12, top, w, h, 0x2A1E12);
        Hud.drawLines(g, lines, 0, 20, top + 6, h - 6, color);
    }
}
