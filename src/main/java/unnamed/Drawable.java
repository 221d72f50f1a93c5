package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Something the frame loop paints (the game screen, GameHud), with the state icon table.
 */
public interface Drawable {
    /** Icon id ("states" image) of each state effect index. */
    short[] stateIconIds = {0, 1, 2, 3, 4, 5};

    /**
     * Called by the frame loop every time the screen is redrawn.
     */
    void paint(Graphics g);
}
