package unnamed;

/**
 * Debug log: writes each line to the console the MIDlet runs in.
 */
public class Logger {
    private static Logger instance;

    public static Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }

    public void log(String text) {
        // One console line per call.
        System.out.println(text);
    }
}
