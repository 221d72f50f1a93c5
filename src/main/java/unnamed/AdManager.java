package unnamed;

/**
 * State of the target detail panel (-1 player panel, -2 object panel, 0 none).
 */
public class AdManager {
    private static AdManager instance;
    public int panelState;

    /**
     * Created on the first call; every caller shares the one panel state.
     */
    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }
}
