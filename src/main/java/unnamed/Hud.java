package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Plain drawing helpers of the menu screens: background, title bar, highlight, boxes, wrapped text
 * and soft-key labels (label ids are GameUIDict entries).
 */
public class Hud {
    private static Hud instance;
    private final BinDict labels = new BinDict("GameUIDict.bin");

    public static Hud getInstance() {
        if (instance == null) {
            instance = new Hud();
        }
        return instance;
    }

    private static Graphics graphics() {
        return GameContext.graphics;
    }

    public static Font font() {
        // Falls back to the default font while Fonts.font is unset.
        return Fonts.font != null ? Fonts.font : Font.getDefaultFont();
    }

    public static int lineHeight() {
        // Each line gets 2 px of spacing below the font height.
        return font().getHeight() + 2;
    }

    /** Fills the whole screen with one colour. */
    public void fillBackground(int color) {
        Graphics g = graphics();
        if (g != null) {
            g.setColor(color);
            g.fillRect(0, 0, Fonts.screenWidth, Fonts.screenHeight);
        }
    }

    /** A bar of the given size at (x, 0) with the title centred on it, its baseline at textY. */
    public void drawTitleBar(Graphics g, String title, int color, int width, int x, int height, int textY) {
        g.setColor(color);
        g.fillRect(x, 0, width, height);
        if (title != null) {
            g.setFont(font());
            g.setColor(0xFFFFFF);
            g.drawString(title, x + width / 2, textY, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /** Frames the focused row or button. */
    public void drawHighlight(short x, int y, short width, short height) {
        Graphics g = graphics();
        if (g != null) {
            highlight(g, x, y, width, height);
        }
    }

    public static void highlight(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xFFD200);
        // Two nested frames give a 2 px border. drawRect covers w + 1 pixels, hence the w - 1.
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /** A filled box with a light border. */
    public static void box(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
        g.setColor(0xC8B482);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** Soft-key labels (GameUIDict ids, negative = none) at the bottom left, centre and right. */
    public void drawSoftKeys(Graphics g, int left, int middle, int right) {
        // The baselines of the labels sit 2 px above the bottom edge.
        int y = Fonts.screenHeight - 2;
        g.setFont(font());
        g.setColor(0xFFFFFF);
        if (left >= 0) {
            g.drawString(label(left), 3, y, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (middle >= 0) {
            g.drawString(label(middle), Fonts.screenWidth / 2, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (right >= 0) {
            g.drawString(label(right), Fonts.screenWidth - 3, y, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public String label(int id) {
        return labels.lookup(id);
    }

    /** Splits text into lines no wider than width pixels; '\n' breaks a line. */
    public static String[] wrap(String text, int width) {
        Vector lines = new Vector();
        if (text != null) {
            Font f = font();
            int start = 0;
            int end = 0;
            while (end < text.length()) {
                char c = text.charAt(end);
                if (c == '\n') {
                    // The '\n' itself is dropped, so two in a row give an empty line.
                    lines.addElement(text.substring(start, end));
                    start = end + 1;
                } else if (end > start && f.substringWidth(text, start, end - start + 1) > width) {
                    lines.addElement(text.substring(start, end));
                    start = end;
                }
                end++;
            }
            // A trailing '\n' adds no empty last line. Null or empty text gives no lines at all.
            if (start < text.length()) {
                lines.addElement(text.substring(start));
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Draws lines from index first, as many as fit in height; returns how many were drawn. */
    public static int drawLines(Graphics g, String[] lines, int first, int x, int y, int height, int color) {
        g.setFont(font());
        g.setColor(color);
        int n = 0;
        // Only whole lines are drawn. A height below one line draws none and returns 0.
        for (int i = first; i < lines.length && (n + 1) * lineHeight() <= height; i++, n++) {
            g.drawString(lines[i], x, y + n * lineHeight(), Graphics.TOP | Graphics.LEFT);
        }
        return n;
    }
}
