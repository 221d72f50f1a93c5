package unnamed;

/**
 * The option toggled on the server list screen.
 */
public class Options {
    private static Options instance;
    public boolean enabled;

    /**
     * Created on first use and shared by every caller.
     */
    public static Options getInstance() {
        if (instance == null) {
            instance = new Options();
        }
        return instance;
    }
}
