package unnamed;

/**
 * The player's HUD choices, kept in the record store by LoginHelper (loadSettings/saveSettings).
 */
public class Settings {
    /**
     * These are defaults until LoginHelper.loadSettings replaces them from the record store.
     */
    public static boolean showAllPlayers = true;
    public static boolean showMarkers = true;
    public static boolean showMinimap = true;
    public static boolean showItemNotice = true;
    /** Keys steer a target cursor around the player instead of walking at once. */
    public static boolean radialKeys = false;
    /** A touch cursor may steer the player. */
    public static boolean hasCursor = false;
    /** Visible chat lines, 2..6. */
    public static byte chatLineCount = 4;
    /** Target list limit: 0 = 10, 1 = 20, 2 = 30, 3 = no limit. */
    public static int tier = 3;
    /** Quick-bar menu page, 0..3. */
    public static int menuIndex = 0;
    /** HUD panel layout; 0 and -1 shift the status panel right. */
    public static int layoutMode = 0;
    /** Label shown over map entities: name styles, 4 = hp bar. */
    public static int labelMode = 0;
    /** 2 = the clock text is shown. */
    public static int screenState = 2;
}
