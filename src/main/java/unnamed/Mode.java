package unnamed;

/**
 * Values used when role snapshots are built: the facing given to new roles and the player's stats.
 */
public class Mode {
    /** Facing 1 up, 2 down, 3 left, 4 right. */
    public static int direction = 2;
    /**
     * This stays null until something assigns the player's stats.
     */
    public static int[] stats;
}
