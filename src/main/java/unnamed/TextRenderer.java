package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Static text helpers in the game font (Fonts.font): line wrapping, outlined and shadowed text,
 * labels, and line blocks that scroll up when they do not fit their height.
 */
public class TextRenderer {
    /** Pixels the drawLines block has scrolled, and the frames left before the next pixel. */
    private static int scroll;
    /**
     * Static, so every drawLines block shares one scroll position.
     */
    private static int pause;

    /** Breaks text at '\n' and wherever the next character would pass width (at a space if one is on the line). */
    public static String[] wrap(String text, int width) {
        Vector lines = new Vector();
        if (text != null) {
            Font font = Fonts.font;
            int start = 0;
            // Index of the last space on the current line, -1 when there is none.
            int space = -1;
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '\n') {
                    // Consecutive '\n' characters give empty lines.
                    lines.addElement(text.substring(start, i));
                    start = i + 1;
                    space = -1;
                    continue;
                }
                if (c == ' ') {
                    space = i;
                }
                // i > start keeps at least one character per line, so a character wider than width
                // still advances.
                if (i > start && font.substringWidth(text, start, i + 1 - start) > width) {
                    // Breaks at the last space and drops it, otherwise before character i.
                    // Example: "ab cde" with room for 4 characters gives "ab", then continues at
                    // "cde".
                    int end = space > start ? space : i;
                    lines.addElement(text.substring(start, end));
                    start = end == space ? end + 1 : end;
                    space = -1;
                }
            }
            // A text ending in '\n' adds no empty last line; null text gives an empty array.
            if (start < text.length()) {
                lines.addElement(text.substring(start));
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Width a tooltip line may take: the screen less 24 px. */
    public static int availableWidth() {
        return Fonts.screenWidth - 24;
    }

    /** Width tooltip texts are wrapped to: availableWidth less two paddings. */
    public static int getWrapWidth() {
        // Example: a 240 px screen with padding 4 gives 240 - 24 - 8 = 208.
        return availableWidth() - 2 * Fonts.padding;
    }

    /** Text with a one-pixel outline all round. */
    public static void drawOutlined(Graphics g, String text, int x, int y, int color, int outline, int anchor) {
        if (g == null || text == null) {
            return;
        }
        g.setFont(Fonts.font);
        // Four offset copies in the outline colour first, then the text on top; the colour is left
        // set to color.
        g.setColor(outline);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public static void drawOutlined(Graphics g, int color, int outline, String text, int x, int y, int anchor) {
        drawOutlined(g, text, x, y, color, outline, anchor);
    }

    /** Text with a shadow one pixel down and right. */
    public static void drawText(Graphics g, String text, int x, int y, int color, int shadow, int anchor) {
        if (g == null || text == null) {
            return;
        }
        g.setFont(Fonts.font);
        g.setColor(shadow);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public static void drawText(Graphics g, int color, int shadow, String text, int x, int y, int anchor) {
        drawText(g, text, x, y, color, shadow, anchor);
    }

    /** A label in a cell of the given width: align 0 left, 1 centre, 2 right; clip keeps it inside the cell. */
    public static void drawLabel(String text, int x, int y, int width, int color, int align, boolean clip) {
        Graphics g = GameContext.graphics;
        if (g == null || text == null) {
            return;
        }
        // The clip is saved and restored so the cell clip does not reach later drawing.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        if (clip) {
            // clipRect intersects with the current clip, so it can only shrink it.
            g.clipRect(x, y, width, Fonts.font.getHeight());
        }
        g.setFont(Fonts.font);
        g.setColor(color);
        if (align == 1) {
            g.drawString(text, x + width / 2, y, Graphics.TOP | Graphics.HCENTER);
        } else if (align == 2) {
            g.drawString(text, x + width, y, Graphics.TOP | Graphics.RIGHT);
        } else {
            g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Lines one Fonts.lineHeight apart from (x, y), clipped to height. A block taller than height
     * scrolls up a pixel every few calls, pausing at the top, and starts over after its end.
     */
    public static void drawLines(Graphics g, String[] lines, int x, int y, int height, int color, int anchor) {
        if (g == null || lines == null) {
            return;
        }
        // Example: a 100 px block in 40 px, after resetScroll, waits 30 calls, then moves one
        // pixel every 3 calls; past 100 it jumps to -40 and rises in from below.
        int total = lines.length * Fonts.lineHeight;
        if (total <= height) {
            // A block that fits stays still and resets the shared scroll.
            scroll = 0;
        } else if (pause > 0) {
            pause--;
        } else if (++scroll > total) {
            scroll = -height;
        } else if (scroll == 0) {
            pause = 30;
        } else {
            pause = 2;
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        // Clips vertically only; the caller's horizontal clip is kept.
        g.clipRect(cx, y, cw, height);
        g.setFont(Fonts.font);
        g.setColor(color);
        for (int i = 0; i < lines.length; i++) {
            int ly = y + i * Fonts.lineHeight - scroll;
            // Null lines are skipped but still take up their row.
            if (lines[i] != null && ly + Fonts.lineHeight > y && ly < y + height) {
                g.drawString(lines[i], x, ly, anchor);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** Puts the drawLines block back at its top, paused. */
    public static void resetScroll() {
        scroll = 0;
        // 30 calls at the top before scrolling starts.
        pause = 30;
    }
}
