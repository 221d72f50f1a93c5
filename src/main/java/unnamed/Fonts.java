package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * Static configuration: screen and font metrics, layout numbers, colour tables, the server list
 * of the login, the game mode and the server address (property game.server, "host:port").
 */
public class Fonts {
    public static final int DEFAULT_PORT = 17000;
    /** Host and port of the game server; set from the game.server property. */
    public static String serverAddress = "127.0.0.1:" + DEFAULT_PORT;
    public static String version = "1.0.0";
    /** Distribution channel; 1042 and 6029 are the special channels. */
    public static int channelId = 0;
    /** Home page opened on exit (property game.home); empty opens nothing. */
    public static String homeUrl = "";

    /** 0 before the world, 1 in the world. */
    public static int mode = 0;
    public static int debugMode = 0;

    public static short screenWidth = 240;
    public static short screenHeight = 320;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Read once from the font; labelGap copies it at class load and does not follow later changes.
     */
    public static byte lineHeight = (byte) font.getHeight();
    public static int titleHeight = 24;
    public static int labelGap = lineHeight;
    public static int padding = 4;
    public static int margin = 2;
    public static int textGap = 4;
    public static short iconSize = 16;
    /** Height of the HUD's bottom bar. */
    public static byte barHeight = 20;
    /** Touch height of the quick bar. */
    public static int barTouchHeight = 22;
    /** Touches at or above this y are on the map. */
    public static int hudTopLimit = screenHeight - 48;
    /**
     * 240 - 8 = 232 at start; setScreenSize recomputes it.
     */
    public static int chatWidth = screenWidth - 8;
    public static int maxChatHistory = 30;

    public static int[] textColors = {16777215, 12632256, 65280, 16776960};
    public static int[] titleColors = {16776960, 0};
    /** Name colour of each item quality. */
    public static int[] qualityColors = {16777215, 65280, 3381759, 13382604, 16750848, 16711680};
    /** Colour and name of each chat channel. */
    public static int[] chatColors = {16777215, 16776960, 65280, 3381759, 16750848, 16711935, 16777215, 16777215,
            16777215, 16777215, 13421772, 16711680, 16776960};
    public static String[] channelNames = {"", "", "", "", "", "", "", "", "", "", "", "", ""};
    /** Item type id of each type code. */
    public static int[] typeIds = new int[128];

    // Server list of the login (0x02DF); the first entry is the last server used.
    public static short[] serverIds = new short[0];
    public static String[] serverNames = new String[0];
    public static boolean[] serverOnline = new boolean[0];
    public static byte[] serverStatus = new byte[0];
    public static String[] statusLabels = {"", "", ""};
    public static byte[] serverSelection;
    public static short serverId = -1;
    public static int serverTime;

    public static String splashImage = "splash";
    public static String splashFolder = "logo";
    public static String confirmText = "";
    public static String choiceOneText = "";
    public static String choiceTwoText = "";
    public static String defaultLabel = "";
    public static String npcSuffix = "";
    public static String statusPrefix = "";
    public static String noticeText = "";
    public static String updateUrl = "";

    // Values the server sends.
    public static int tickRate;
    public static short buildingTotal;
    public static short decorTotal;
    public static short overlayTotal;

    // Map interaction flags.
    public static boolean autoPathing;
    public static boolean pathRequested;
    public static boolean pathVisible;
    public static boolean labelVisible = true;
    public static boolean dragActive;
    public static boolean dragEnded;

    static {
        for (int i = 0; i < typeIds.length; i++) {
            // Each type code maps to the same id until the table is overwritten: typeIds[5] is 5.
            typeIds[i] = i;
        }
    }

    /** Reads the settings the MIDlet is started with: system property first, then the JAD. */
    public static void configure(MIDlet midlet) {
        String server = property(midlet, "game.server");
        if (server != null) {
            // A value without ':' gets the default port: "host" becomes "host:17000".
            serverAddress = server.indexOf(':') < 0 ? server + ":" + DEFAULT_PORT : server;
        }
        String value = property(midlet, "MIDlet-Version");
        if (value != null) {
            version = value;
        }
        value = property(midlet, "game.channel");
        if (value != null) {
            try {
                channelId = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                // An unparsable channel is logged and channelId keeps its earlier value.
                Logger.getInstance().log("bad game.channel " + value);
            }
        }
        value = property(midlet, "game.home");
        if (value != null) {
            homeUrl = value;
        }
    }

    private static String property(MIDlet midlet, String name) {
        // A system property wins; an empty one counts as unset and falls back to the application
        // property.
        String value = System.getProperty(name);
        if (value == null || value.length() == 0) {
            value = midlet.getAppProperty(name);
        }
        // Empty means unset here too; a returned value is trimmed.
        return value == null || value.length() == 0 ? null : value.trim();
    }

    /** The canvas size and what depends on it. */
    public static void setScreenSize(int width, int height) {
        screenWidth = (short) width;
        screenHeight = (short) height;
        // Only hudTopLimit and chatWidth follow the new size; other layout fields keep their
        // load-time values.
        hudTopLimit = height - 48;
        chatWidth = width - 8;
    }
}
