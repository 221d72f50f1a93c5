package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A top-level screen driven by the canvas's frame loop (the front end, MenuController).
 */
public interface Screen {
    /** Advances the screen by one frame of deltaMs milliseconds and handles this frame's input. */
    void update(int deltaMs);

    /**
     * Draws only; input and state changes belong in update.
     */
    void paint(Graphics g);
}
