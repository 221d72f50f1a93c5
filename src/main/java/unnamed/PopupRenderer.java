package unnamed;

import javax.microedition.lcdui.Graphics;

/** The HUD's blinking new-message sign (drawn while GameHud has something new); frame is its animation step. */
public class PopupRenderer {
    private static PopupRenderer instance;
    public byte frame;

    public static PopupRenderer getInstance() {
        if (instance == null) {
            instance = new PopupRenderer();
        }
        return instance;
    }

    /** Draws the sign at the top right, lit on every other half of its four frames. */
    public void draw(Graphics g) {
        // The frame advances once per draw and wraps at 8, so frames 0-3 are lit and 4-7 dark.
        frame = (byte) ((frame + 1) % 8);
        int x = Fonts.screenWidth - 18;
        int y = 4;
        g.setColor(frame < 4 ? 0xFFD200 : 0x6B4A2A);
        g.fillRect(x, y, 14, 10);
        g.setColor(0x2A1E12);
        // drawRect spans width + 1 pixels, so 13 by 9 outlines the 14 by 10 fill exactly.
        g.drawRect(x, y, 13, 9);
        // Two diagonals from the top corners meet in the middle of the box.
        g.drawLine(x, y, x + 7, y + 5);
        g.drawLine(x + 13, y, x + 7, y + 5);
    }
}
