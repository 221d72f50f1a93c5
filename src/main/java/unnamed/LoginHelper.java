package unnamed;

/**
 * The account, the device id, the last server and role and the player's options, kept in MIDP
 * record stores (through SavedData) across starts.
 */
public class LoginHelper {
    private static final String ACCOUNT = "account";
    private static final String DEVICE = "device";
    private static final String OPTIONS = "settings";

    public static String accountName;
    public static String password = "";
    public static boolean savePassword = true;
    public static boolean autoLogin;
    /** The stored account, password and save flag, used when the login form was left empty. */
    public static String defaultUser;
    public static String defaultPassword = "";
    public static boolean defaultSave = true;
    /** Address of the last server connected to. */
    public static String lastServerAddress = "";
    /** Id of the last server chosen (first in the server list), -1 for none. */
    public static short lastServerId = -1;
    /** Role slot last entered on the current server. */
    public static int lastRoleIndex;
    /** Id of this device, made on the first start. */
    public static String deviceId;

    public static boolean soundOn = true;
    public static boolean vibrateOn = true;
    public static boolean tipsOn = true;
    public static boolean worldChatOn = true;
    public static boolean allowPlayerTarget = true;
    /** Trade requests are answered (false: declined at once). */
    public static boolean acceptTrades = true;
    /** Death asks before reviving (false: revives at once). */
    public static boolean askRevive;
    /** Label mode in which map labels are hidden, -1 for none. */
    public static byte hiddenLabelMode = -1;

    public static boolean isOffline;
    public static boolean suspended;
    public static boolean webMode;
    /**
     * Set through setAccountIssued and cleared by the next setCredentials.
     */
    private static boolean accountIssued;

    public static void loadAccount() {
        accountName = SavedData.read("name", ACCOUNT);
        // A missing password reads as "". accountName stays null when none is stored.
        password = text(SavedData.read("password", ACCOUNT));
        savePassword = flag(ACCOUNT, "savePassword", true);
        autoLogin = flag(ACCOUNT, "autoLogin", false);
        // The defaults copy the stored values so an empty login form can fall back on them.
        defaultUser = accountName;
        defaultPassword = password;
        defaultSave = savePassword;
    }

    /**
     * Takes the account of a successful login (or one the server issued) and stores it when store
     * is set; the password is kept only with savePassword.
     */
    public static void setCredentials(String account, String pw, boolean store) {
        if (account == null) {
            return;
        }
        MenuController menu = MenuController.getInstance();
        // The issued flag overrides the form's choices and is cleared, so it applies to one call
        // only.
        if (accountIssued) {
            // An account the server issued keeps its password, so the login form shows both.
            savePassword = true;
            accountIssued = false;
        } else if (menu != null && menu.currentState == 4) {
            savePassword = menu.savePassword;
            autoLogin = menu.autoLogin;
        }
        accountName = account;
        // A null password is kept as "".
        password = text(pw);
        defaultUser = accountName;
        defaultPassword = password;
        // defaultSave follows store, not savePassword.
        defaultSave = store;
        if (store) {
            SavedData.write("name", accountName, ACCOUNT);
            // An unsaved password is written as "", overwriting any older one, so the next
            // loadAccount reads it empty.
            SavedData.write("password", savePassword ? password : "", ACCOUNT);
            SavedData.write("savePassword", bit(savePassword), ACCOUNT);
            SavedData.write("autoLogin", bit(autoLogin), ACCOUNT);
        }
    }

    /** The next setCredentials takes an account the server issued. */
    public static void setAccountIssued(boolean on) {
        accountIssued = on;
    }

    /** Remembers the address of the server connected to. */
    public static void saveServerAddress(String address) {
        // A null or empty address is ignored and the previous one kept.
        if (address != null && address.length() > 0) {
            lastServerAddress = address;
            SavedData.write("server", address, ACCOUNT);
        }
    }

    public static void loadDeviceId() {
        deviceId = SavedData.read("id", DEVICE);
    }

    public static void saveDeviceId(String id) {
        deviceId = id;
        SavedData.write("id", id, DEVICE);
    }

    public static void loadRecords() {
        // -1 when no server id is stored or it does not parse.
        lastServerId = (short) number(ACCOUNT, "serverId", -1);
        lastServerAddress = text(SavedData.read("server", ACCOUNT));
    }

    public static void saveServer(short id) {
        lastServerId = id;
        SavedData.write("serverId", String.valueOf(id), ACCOUNT);
    }

    /** Entering role select: the slot last used on the chosen server. */
    public static void prepareRoles() {
        // The key is per server: server 3 reads "role3", the same key saveRoleIndex writes. The
        // default is slot 0.
        lastRoleIndex = number(ACCOUNT, "role" + Fonts.serverId, 0);
    }

    public static void saveRoleIndex(byte index) {
        lastRoleIndex = index;
        SavedData.write("role" + Fonts.serverId, String.valueOf(index), ACCOUNT);
    }

    /** A new login: the flags of the last session are cleared. */
    public static void reset() {
        isOffline = false;
        suspended = false;
        webMode = false;
    }

    /** The server list is about to be sent again. */
    public static void resetServers() {
        // Empty arrays rather than null, so code reading the lengths sees 0.
        Fonts.serverIds = new short[0];
        Fonts.serverNames = new String[0];
        Fonts.serverOnline = new boolean[0];
        Fonts.serverStatus = new byte[0];
        Fonts.serverSelection = null;
    }

    public static void loadSettings() {
        soundOn = flag(OPTIONS, "sound", true);
        vibrateOn = flag(OPTIONS, "vibrate", true);
        tipsOn = flag(OPTIONS, "tips", true);
        worldChatOn = flag(OPTIONS, "worldChat", true);
        // A missing record keeps the current Settings value.
        Settings.showAllPlayers = flag(OPTIONS, "allPlayers", Settings.showAllPlayers);
        Settings.showMarkers = flag(OPTIONS, "markers", Settings.showMarkers);
        Settings.showMinimap = flag(OPTIONS, "minimap", Settings.showMinimap);
        Settings.showItemNotice = flag(OPTIONS, "itemNotice", Settings.showItemNotice);
        Settings.radialKeys = flag(OPTIONS, "radialKeys", Settings.radialKeys);
        Settings.hasCursor = flag(OPTIONS, "cursor", Settings.hasCursor);
        // The stored number is cut to a byte.
        Settings.chatLineCount = (byte) number(OPTIONS, "chatLines", Settings.chatLineCount);
        Settings.tier = number(OPTIONS, "tier", Settings.tier);
        Settings.menuIndex = number(OPTIONS, "menuIndex", Settings.menuIndex);
        Settings.layoutMode = number(OPTIONS, "layout", Settings.layoutMode);
        Settings.labelMode = number(OPTIONS, "labels", Settings.labelMode);
    }

    public static void loadExtras() {
        allowPlayerTarget = flag(OPTIONS, "playerTarget", allowPlayerTarget);
        acceptTrades = flag(OPTIONS, "trade", acceptTrades);
        askRevive = flag(OPTIONS, "askRevive", askRevive);
        hiddenLabelMode = (byte) number(OPTIONS, "hiddenLabels", hiddenLabelMode);
    }

    /** Stores the options of loadSettings and loadExtras (after the options change, and on exit). */
    public static void saveSettings() {
        // These keys must match those read in loadSettings and loadExtras. Renaming one side loses
        // the stored value.
        SavedData.write("sound", bit(soundOn), OPTIONS);
        SavedData.write("vibrate", bit(vibrateOn), OPTIONS);
        SavedData.write("tips", bit(tipsOn), OPTIONS);
        SavedData.write("worldChat", bit(worldChatOn), OPTIONS);
        SavedData.write("allPlayers", bit(Settings.showAllPlayers), OPTIONS);
        SavedData.write("markers", bit(Settings.showMarkers), OPTIONS);
        SavedData.write("minimap", bit(Settings.showMinimap), OPTIONS);
        SavedData.write("itemNotice", bit(Settings.showItemNotice), OPTIONS);
        SavedData.write("radialKeys", bit(Settings.radialKeys), OPTIONS);
        SavedData.write("cursor", bit(Settings.hasCursor), OPTIONS);
        SavedData.write("chatLines", String.valueOf(Settings.chatLineCount), OPTIONS);
        SavedData.write("tier", String.valueOf(Settings.tier), OPTIONS);
        SavedData.write("menuIndex", String.valueOf(Settings.menuIndex), OPTIONS);
        SavedData.write("layout", String.valueOf(Settings.layoutMode), OPTIONS);
        SavedData.write("labels", String.valueOf(Settings.labelMode), OPTIONS);
        SavedData.write("playerTarget", bit(allowPlayerTarget), OPTIONS);
        SavedData.write("trade", bit(acceptTrades), OPTIONS);
        SavedData.write("askRevive", bit(askRevive), OPTIONS);
        SavedData.write("hiddenLabels", String.valueOf(hiddenLabelMode), OPTIONS);
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    private static String bit(boolean on) {
        return on ? "1" : "0";
    }

    private static boolean flag(String store, String name, boolean otherwise) {
        String value = SavedData.read(name, store);
        // Anything but "1" reads as false, "true" included. Only a missing record gives otherwise.
        return value == null ? otherwise : value.equals("1");
    }

    private static int number(String store, String name, int otherwise) {
        String value = SavedData.read(name, store);
        // A missing or unparsable record returns otherwise. An unparsable one is also logged.
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                Logger.getInstance().log("bad record " + name + ": " + value);
            }
        }
        return otherwise;
    }
}
