package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite: an Animation whose actions are chosen by index (setAction), played
 * a number of passes (setLoops; 0 or less loops) and drawn at a point or as a fixed frame.
 */
public class AnimatedSprite extends Animation {

    /** Loads "/folder/id.anu" and "/folder/id.png" into cache group; false when nothing loads. */
    public boolean load(String aniPath, String imgPath, String folder, int group) {
        // When nothing loads, the sprite keeps its current image, frames and action.
        Animation data = ResourceLoader.loadData(group, aniPath, imgPath, folder);
        if (data == null) {
            return false;
        }
        // share restarts at step 0 but keeps the action chosen before the load.
        share(data);
        return true;
    }

    /** Selects an action and plays it from its first step. */
    public void setAction(int action) {
        // Unlike Animation.play, this leaves playing alone, so a paused sprite stays paused.
        this.action = action;
        restart();
    }

    /** The current action. */
    public int getAction() {
        return action;
    }

    public void setLoops(int loops) {
        this.loops = loops;
    }

    public int getLoops() {
        return loops;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    /** Draws the given step of an action, whatever is playing. */
    public void drawFrame(Graphics g, int action, int step, int x, int y) {
        // Changes neither the playing action nor its step or tick.
        drawStep(g, action, step, x, y);
    }
}
