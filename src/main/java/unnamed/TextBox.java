/*
 * Wraps the text once when built and shows a window of its lines starting at top. scrollUp,
 * scrollDown and handleTouch move that window, and paint draws the lines in view plus a triangle
 * at each end where more text lies beyond it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** A scrolling text panel of the front end: wrapped text in a box with up/down arrows when it scrolls. */
public class TextBox {
    public static final byte arrowWidth = 7;
    public static final byte arrowHeight = 4;
    private final String[] lines;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final int color;
    private final byte align;
    private int top;

    /** align 0 draws the lines from the left edge, any other value centres them. */
    public TextBox(String text, int x, int y, int width, int height, int color, byte align) {
        // The wrap width leaves room for the 4 px text inset and the arrow column, so a width of
        // 100 wraps to 100 - 8 - 7 = 85 px.
        this.lines = Hud.wrap(text, width - 8 - arrowWidth);
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.color = color;
        this.align = align;
    }

    private int visible() {
        // Rows that fit inside the 4 px top and bottom inset, never fewer than one; height 60 with
        // 13 px lines gives 52 / 13 = 4.
        return Math.max(1, (height - 8) / Hud.lineHeight());
    }

    public void scrollUp() {
        if (top > 0) {
            top--;
        }
    }

    public void scrollDown() {
        // Stops once the last line is in view; with 10 lines and 4 visible, top goes no higher
        // than 6.
        if (top + visible() < lines.length) {
            top++;
        }
    }

    /** A tap on the upper half scrolls up, on the lower half down. */
    public void handleTouch() {
        if (GameContext.getInstance().tappedIn(x, y, width, height / 2)) {
            scrollUp();
        } else if (GameContext.getInstance().tappedIn(x, y + height / 2, width, height - height / 2)) {
            scrollDown();
        }
    }

    public void paint(Graphics g) {
        g.setColor(color);
        g.drawRect(x, y, width - 1, height - 1);
        g.setFont(Hud.font());
        g.setColor(0xF0E0C0);
        int lh = Hud.lineHeight();
        for (int i = 0; i < visible() && top + i < lines.length; i++) {
            if (align == 0) {
                g.drawString(lines[top + i], x + 4, y + 4 + i * lh, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(lines[top + i], x + width / 2, y + 4 + i * lh, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // Both arrows sit in a column ending 3 px inside the right edge, in the space the wrap
        // width left free.
        int ax = x + width - arrowWidth - 3;
        g.setColor(color);
        if (top > 0) {
            // The upward triangle has its tip at y + 3 and is drawn only while lines are hidden
            // above.
            g.fillTriangle(ax, y + 3 + arrowHeight, ax + arrowWidth, y + 3 + arrowHeight, ax + arrowWidth / 2, y + 3);
        }
        if (top + visible() < lines.length) {
            int by = y + height - 3;
            g.fillTriangle(ax, by - arrowHeight, ax + arrowWidth, by - arrowHeight, ax + arrowWidth / 2, by);
        }
    }
}
