package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The text window of layer 9: a title and a scrolling text that the server sends for
 * the menu it belongs to (mode = that menu's number: item details 42, map notice -90, notices,
 * exchange offers). The newest one constructed is the instance.
 */
public class ChatDialog {
    private static ChatDialog instance;
    public int mode;
    private final String title;
    private String[] lines = new String[0];
    private int top;
    /**
     * By default, only the right soft key has a label (id 2).
     */
    private int[] buttons = {-1, -1, 2};

    /** type is the item type of an item's details (a number, not shown). */
    public ChatDialog(String title, int type, byte mode) {
        this.title = title;
        this.mode = mode;
        // Every construction replaces the instance, including the one getInstance makes.
        instance = this;
    }

    public static ChatDialog getInstance() {
        if (instance == null) {
            // Never returns null; when no window has been constructed yet, it makes an empty one
            // with mode 0.
            new ChatDialog("", 0, (byte) 0);
        }
        return instance;
    }

    /** Opens the window; item details (mode 42) without a text show GameHud's detail lines. */
    public void show() {
        Vector[] rows = GameHud.getInstance().entries;
        // Detail lines are built only when no text has been set. The pieces of a row are joined
        // without separators.
        if (lines.length == 0 && mode == 42 && rows != null) {
            lines = new String[rows.length];
            for (int i = 0; i < rows.length; i++) {
                StringBuffer b = new StringBuffer();
                // A null row gives an empty line.
                for (int j = 0; rows[i] != null && j < rows[i].size(); j++) {
                    b.append(((TextLine) rows[i].elementAt(j)).text);
                }
                lines[i] = b.toString();
            }
        }
        ScreenManager.getInstance().open(ScreenManager.TEXT);
    }

    public void setText(String text) {
        // Wrapping at 20 less than the screen width leaves 10 px each side, matching paint's text
        // x of 10. On a 240 px screen, lines wrap at 220.
        lines = Hud.wrap(text, Fonts.screenWidth - 20);
        // New text always shows from its first line.
        top = 0;
    }

    public void showText(String text) {
        setText(text);
        show();
    }

    /** Soft-key labels (GameUIDict ids, negative = none). */
    public void setButtons(int left, int middle, int right) {
        buttons = new int[] {left, middle, right};
    }

    void handleKeys() {
        if (ScreenManager.pressed(ScreenManager.KEY_UP) && top > 0) {
            // Up and down stop at the first and last line; there is no wrap-around.
            top--;
        } else if (ScreenManager.pressed(ScreenManager.KEY_DOWN) && top < lines.length - 1) {
            top++;
        } else if (ScreenManager.pressed(ScreenManager.KEY_BACK) || ScreenManager.pressed(ScreenManager.KEY_FIRE)
                || ScreenManager.pressed(ScreenManager.KEY_SOFT)) {
            ScreenManager.getInstance().close(ScreenManager.TEXT);
        }
    }

    public void paint(Graphics g) {
        int lh = Hud.lineHeight();
        int x = 6;
        int y = lh * 2;
        int w = Fonts.screenWidth - 12;
        // The box runs from two line heights below the top to two line heights above the bottom.
        int h = Fonts.screenHeight - lh * 4;
        Hud.box(g, x, y, w, h, 0x2A1E12);
        g.setFont(Hud.font());
        g.setColor(0xFFD200);
        g.drawString(title == null ? "" : title, x + w / 2, y + 4, Graphics.TOP | Graphics.HCENTER);
        int ty = y + 4 + lh;
        // top is clamped again in case the text got shorter. With no lines, drawing starts at 0.
        Hud.drawLines(g, lines, Math.min(top, Math.max(0, lines.length - 1)), x + 4, ty, y + h - 4 - ty, 0xF0E0C0);
        Hud.getInstance().drawSoftKeys(g, buttons[0], buttons[1], buttons[2]);
    }
}
