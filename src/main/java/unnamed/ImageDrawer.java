package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing helpers on the canvas Graphics (GameContext.graphics): boxes, framed panels,
 * translucent fills, patterns, images and image regions, strings.
 */
public class ImageDrawer {
    /** The shared UI sprite of the login screens, loaded once by MenuController. */
    public static AnimatedSprite uiSprite;
    /** Feet point and depth of the body being drawn (setOrigin). */
    public static int originX, originY, depth;
    /**
     * A scratch buffer shared by all blended fills. It only ever grows.
     */
    private static int[] rgb = new int[0];

    private static Graphics g() {
        return GameContext.graphics;
    }

    public static void setColor(int color) {
        Graphics g = g();
        if (g != null) {
            g.setColor(color);
        }
    }

    public static void setClip(int x, int y, int w, int h) {
        Graphics g = g();
        if (g != null) {
            g.setClip(x, y, w, h);
        }
    }

    /** Restricts drawing to the box (a gauge's filled part); callers reset the clip after. */
    public static void clipBox(int x, int y, int w, int h) {
        setClip(x, y, w, h);
    }

    public static void setOrigin(int depth, int x, int y) {
        ImageDrawer.depth = depth;
        originX = x;
        originY = y;
    }

    /** Fills with 0xRRGGBB, or blends when the colour carries an alpha byte (0xAARRGGBB). */
    public static void fillRect(int x, int y, int w, int h, int color) {
        Graphics g = g();
        if (g == null || w <= 0 || h <= 0) {
            return;
        }
        int alpha = color >>> 24;
        // Alpha 0 is taken as opaque, so plain 0xRRGGBB colours fill solid.
        if (alpha == 0 || alpha == 0xFF) {
            g.setColor(color & 0xFFFFFF);
            g.fillRect(x, y, w, h);
            return;
        }
        // Needs w * h ints, so a large box allocates a large array once.
        if (rgb.length < w * h) {
            rgb = new int[w * h];
        }
        for (int i = w * h - 1; i >= 0; i--) {
            rgb[i] = color;
        }
        // The scan length is w, and processAlpha true makes the alpha byte blend.
        g.drawRGB(rgb, 0, w, x, y, w, h, true);
    }

    /** A black band darkened by level (40 alpha per level). */
    public static void fillShade(int x, int y, int w, int h, int level) {
        // Level 1 gives alpha 40. From level 7 on, the value is capped at 255, which fills opaque
        // black.
        int alpha = level * 40 > 255 ? 255 : level * 40;
        fillRect(x, y, w, h, alpha << 24);
    }

    public static void drawRect(int x, int y, int w, int h, int color) {
        Graphics g = g();
        if (g != null) {
            g.setColor(color);
            // Graphics.drawRect covers w + 1 by h + 1 pixels, one more each way than Hud.box.
            g.drawRect(x, y, w, h);
        }
    }

    /** Nested one-pixel frames in colors[0] (outside) to colors[n-1]; fill paints the inside in the last. */
    public static void drawGradientRect(int x, int y, int w, int h, int[] colors, boolean fill) {
        drawFrames(x, y, w, h, colors, fill, false);
    }

    /** Like drawGradientRect; style 1 leaves the corner pixels out (rounded corners). */
    public static void drawPanel(int x, int y, int w, int h, int[] colors, boolean fill, byte style) {
        drawFrames(x, y, w, h, colors, fill, style == 1);
    }

    private static void drawFrames(int x, int y, int w, int h, int[] colors, boolean fill, boolean rounded) {
        Graphics g = g();
        if (g == null || colors == null || colors.length == 0) {
            return;
        }
        int n = colors.length;
        // Frames stop once a ring would collapse. Three colours on a 4 px wide box draw two rings.
        for (int i = 0; i < n && w - 2 * i > 0 && h - 2 * i > 0; i++) {
            int left = x + i, top = y + i, right = x + w - 1 - i, bottom = y + h - 1 - i;
            // Rounded leaves out the one corner pixel of each ring.
            int cut = rounded ? 1 : 0;
            g.setColor(colors[i]);
            g.drawLine(left + cut, top, right - cut, top);
            g.drawLine(left + cut, bottom, right - cut, bottom);
            g.drawLine(left, top + cut, left, bottom - cut);
            g.drawLine(right, top + cut, right, bottom - cut);
        }
        // The inside is filled only when room is left inside all n rings. It starts n px in on
        // each side.
        if (fill && w > 2 * n && h > 2 * n) {
            g.setColor(colors[n - 1]);
            g.fillRect(x + n, y + n, w - 2 * n, h - 2 * n);
        }
    }

    /** Pattern 1: dotted map background; pattern 2: hatch laid over a locked icon. */
    public static void drawPattern(Graphics g, byte pattern, int x, int y, int w, int h) {
        if (g == null) {
            return;
        }
        if (pattern == 1) {
            g.setColor(0x2A3A2A);
            g.fillRect(x, y, w, h);
            g.setColor(0x3E543E);
            for (int j = 0; j < h; j += 4) {
                // (j & 4) >> 1 shifts every other dotted row by 2 px, staggering the dots.
                for (int i = (j & 4) >> 1; i < w; i += 4) {
                    g.fillRect(x + i, y + j, 1, 1);
                }
            }
        } else {
            // The clip is saved and restored so the hatch leaves later drawing unclipped. clipRect
            // narrows the current clip.
            int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
            g.clipRect(x, y, w, h);
            g.setColor(0x404040);
            // Starting at -h lets the 3 px spaced diagonals reach the bottom-left corner.
            for (int i = -h; i < w; i += 3) {
                g.drawLine(x + i, y, x + i + h, y + h);
            }
            g.setClip(cx, cy, cw, ch);
        }
    }

    /** Draws an image; a null image draws nothing. */
    public static void drawImage(Image image, int x, int y, int anchor) {
        Graphics g = g();
        if (g != null && image != null) {
            g.drawImage(image, x, y, anchor);
        }
    }

    /** Draws the region (sx, sy, w, h) of an image at (x, y). */
    public static void drawRegion(Image image, int x, int y, int sx, int sy, int w, int h, int transform, int anchor) {
        drawRegion(g(), image, x, y, sx, sy, w, h, transform, anchor);
    }

    /** As above on a given Graphics; a region outside the image (a placeholder) draws nothing. */
    static void drawRegion(Graphics g, Image image, int x, int y, int sx, int sy, int w, int h, int transform,
            int anchor) {
        // Graphics.drawRegion throws IllegalArgumentException for a source outside the image. Such
        // regions are skipped here instead.
        if (g == null || image == null || w <= 0 || h <= 0 || sx < 0 || sy < 0
                || sx + w > image.getWidth() || sy + h > image.getHeight()) {
            return;
        }
        g.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
    }

    public static void drawString(String text, int x, int y, int color, int anchor) {
        Graphics g = g();
        if (g != null && text != null) {
            g.setFont(Fonts.font);
            g.setColor(color);
            g.drawString(text, x, y, anchor);
        }
    }

    /** Text in a box: style 0 centres it on (cx, cy), others start it at the left; clipped to the box. */
    public static void drawTextBox(String text, int x, int y, int cx, int cy, int w, int h, short style, int color) {
        Graphics g = g();
        if (g == null || text == null) {
            return;
        }
        // The caller's clip is saved and restored after the text.
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.setFont(Fonts.font);
        g.setColor(color);
        // The top is placed half a font height above cy, so the text is centred vertically on it.
        int top = cy - Fonts.font.getHeight() / 2;
        if (style == 0) {
            g.drawString(text, cx, top, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.drawString(text, x + 2, top, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
