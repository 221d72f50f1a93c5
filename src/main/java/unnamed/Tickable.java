package unnamed;

/**
 * Something the frame loop advances once per frame (the game screen, GameHud).
 */
public interface Tickable {
    /**
     * Called once per frame with the elapsed milliseconds.
     */
    void updateFrame(int deltaMs);
}
