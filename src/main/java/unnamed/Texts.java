package unnamed;

/**
 * Static texts of the menus and the server text table (0x0310). The game's text tables are not
 * known here, so the fixed texts are empty.
 */
public class Texts {
    public static String helpText = "";
    public static String aboutText = "";
    public static String featureNotice = "";
    public static String styleOneText = "";
    public static String styleTwoText = "";
    /**
     * One empty entry, so index 0 reads as an empty text instead of failing.
     */
    public static String[] messages = {""};

    /** The text table sent by the server: its language, size and lines (null until received). */
    public static byte lang;
    public static short count;
    /**
     * Null until the server's table arrives, so readers must check it before indexing.
     */
    public static String[] lines;
}
