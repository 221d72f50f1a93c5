package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A frame animation over one image, with its player. The .anu data (big-endian) is:
 * short frameCount, per frame short x, y, width, height (the rectangle in the image) and
 * offsetX, offsetY (its top-left relative to the draw point); short actionCount, per action
 * short stepCount, per step short frame, short ticks (how many updates the step is shown).
 */
public class Animation {
    protected Image image;
    /** Per frame: x, y, width, height, offsetX, offsetY. */
    protected short[][] frames;
    /** Per action: frame, ticks, frame, ticks... */
    protected short[][] actions;

    protected int action;
    protected int step;
    protected int tick;
    /** Passes to play before stopping on the last step; 0 or less loops. */
    protected int loops;
    protected int passes;
    /** Set once the action has played through at least once (or does not exist). */
    protected boolean finished;
    protected boolean playing = true;
    protected int offsetX;
    protected int offsetY;

    /** Reads the .anu data; the image is set by the loader. */
    public static Animation read(DataInputStream in) throws IOException {
        Animation a = new Animation();
        // Each frame is 6 shorts (12 bytes). A negative count throws NegativeArraySizeException.
        a.frames = new short[in.readShort()][6];
        for (int i = 0; i < a.frames.length; i++) {
            for (int j = 0; j < 6; j++) {
                a.frames[i][j] = in.readShort();
            }
        }
        a.actions = new short[in.readShort()][];
        for (int i = 0; i < a.actions.length; i++) {
            // Two shorts per step (frame, ticks). For example, 3 steps read 6 shorts.
            a.actions[i] = new short[in.readShort() * 2];
            for (int j = 0; j < a.actions[i].length; j++) {
                a.actions[i][j] = in.readShort();
            }
        }
        return a;
    }

    /** Animation data over an image; without .anu data, one frame showing the whole image. */
    public static Animation over(Image image, Animation data) {
        Animation a = new Animation();
        a.image = image;
        if (data != null) {
            a.frames = data.frames;
            a.actions = data.actions;
        } else {
            a.frames = new short[][] {{0, 0, (short) image.getWidth(), (short) image.getHeight(), 0, 0}};
            // One action with a single step: frame 0, shown for 1 tick.
            a.actions = new short[][] {{0, 1}};
        }
        return a;
    }

    /** Takes the image and frames of another animation (shared, not copied). */
    public void share(Animation data) {
        image = data.image;
        frames = data.frames;
        actions = data.actions;
        // The restart recomputes finished against the new actions.
        restart();
    }

    /** Starts an action from its first step and plays it on every update. */
    public void play(int action) {
        this.action = action;
        restart();
        playing = true;
    }

    public void restart() {
        step = 0;
        tick = 0;
        passes = 0;
        // A missing or empty action counts as finished at once.
        finished = !valid();
    }

    /** One tick: moves to the next step once the current one has been shown its ticks. */
    public void update() {
        // With loops above 0, updates stop after that many passes. With 0 or less, the action
        // repeats without end.
        if (!playing || !valid() || (loops > 0 && passes >= loops)) {
            return;
        }
        short[] steps = actions[action];
        // tick reaches 1 on the first update, so a step of 0 or 1 ticks advances on every update.
        if (++tick < steps[step * 2 + 1]) {
            return;
        }
        tick = 0;
        if (++step * 2 < steps.length) {
            return;
        }
        passes++;
        finished = true;
        // Example with 3 steps: at loops 2, the second pass stops on step 2 (the last); at loops
        // 0, it goes back to step 0.
        step = loops > 0 && passes >= loops ? steps.length / 2 - 1 : 0;
    }

    private boolean valid() {
        return actions != null && action >= 0 && action < actions.length && actions[action].length > 0;
    }

    /** Draws the current step of the current action. */
    public void draw(Graphics g, int x, int y) {
        drawStep(g, action, step, x, y);
    }

    /** Draws a step of an action; a missing action or step draws nothing. */
    protected void drawStep(Graphics g, int action, int step, int x, int y) {
        if (g == null || image == null || actions == null || action < 0 || action >= actions.length) {
            return;
        }
        short[] steps = actions[action];
        if (step < 0 || step * 2 >= steps.length) {
            return;
        }
        int frame = steps[step * 2];
        if (frame < 0 || frame >= frames.length) {
            return;
        }
        short[] rect = frames[frame];
        // The frame's offset and the sprite's offset both shift the draw point. A frame offset of
        // (-16, -32) at point (100, 200) puts the top-left at (84, 168).
        ImageDrawer.drawRegion(g, image, x + rect[4] + offsetX, y + rect[5] + offsetY,
                rect[0], rect[1], rect[2], rect[3], 0, Graphics.TOP | Graphics.LEFT);
    }
}
