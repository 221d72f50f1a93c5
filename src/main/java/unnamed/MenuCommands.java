package unnamed;

import java.util.Vector;

/**
 * Commands of the quick bar that open menus: command 40 is the game menu, a list of the menus
 * the quick bar also opens (bag, tasks, status, party, friends) under the GameUIDict titles it uses,
 * the settings (41, title id 29 chosen: no caller names it), then the menus that only the server
 * fills and nothing else opens (shops 36-39, storage -6, catalogue -16, the skill screen 61),
 * untitled.
 */
public class MenuCommands {
    private static MenuCommands instance;
    /**
     * Indexed by the game menu's row: labels() and idAt() read the same position, so this order is
     * the order the menu shows.
     */
    private static final byte[] MENU_IDS = {10, 63, -7, 35, -31, 41, 36, 37, 38, 39, -6, -16, 61};
    private static final int[] TITLE_IDS = {24, 25, 26, 27, 28, 29};
    private final BinDict uiDict = new BinDict("GameUIDict.bin");

    public static MenuCommands getInstance() {
        if (instance == null) {
            instance = new MenuCommands();
        }
        return instance;
    }

    /** Opens menu command (40: the game menu) in the menu layer. */
    public void execute(byte command) {
        ScreenManager.getInstance().open(ScreenManager.MENU);
        MenuScreen.getInstance().open(command, "");
    }

    /** Titles of the game menu's entries. */
    Vector labels() {
        Vector v = new Vector();
        for (int i = 0; i < MENU_IDS.length; i++) {
            v.addElement(i < TITLE_IDS.length ? uiDict.lookup(TITLE_IDS[i]) : "");
        }
        return v;
    }

    int idAt(int row) {
        // row must be below MENU_IDS.length. choose() calls this only after hasSelection(), and
        // the game menu has one row per id.
        return MENU_IDS[row];
    }

    /**
     * Rows of the settings menu, each an option's value: world chat, tips, sound, vibration,
     * players shown, markers, chat lines (the minimap has its own quick-bar command).
     */
    Vector options() {
        // This order is the row number changeOption() switches on, so the two must stay in step.
        Vector v = new Vector();
        v.addElement(String.valueOf(LoginHelper.worldChatOn));
        v.addElement(String.valueOf(LoginHelper.tipsOn));
        v.addElement(String.valueOf(LoginHelper.soundOn));
        v.addElement(String.valueOf(LoginHelper.vibrateOn));
        v.addElement(String.valueOf(Settings.showAllPlayers));
        v.addElement(String.valueOf(Settings.showMarkers));
        v.addElement(String.valueOf(Settings.chatLineCount));
        return v;
    }

    /** Changes the option of a settings row and stores the options; the server is told the four it keeps. */
    void changeOption(int row) {
        // Row 6 and any higher row fall to the chat-line case.
        switch (row) {
            case 0:
                LoginHelper.worldChatOn = !LoginHelper.worldChatOn;
                break;
            case 1:
                LoginHelper.tipsOn = !LoginHelper.tipsOn;
                break;
            case 2:
                // Music stops at once; with sound on again the track of where the player is plays.
                LoginHelper.soundOn = !LoginHelper.soundOn;
                if (LoginHelper.soundOn) {
                    MusicPlayer.getInstance().resume();
                } else {
                    MusicPlayer.getInstance().pause();
                }
                break;
            case 3:
                LoginHelper.vibrateOn = !LoginHelper.vibrateOn;
                break;
            case 4:
                Settings.showAllPlayers = !Settings.showAllPlayers;
                break;
            case 5:
                Settings.showMarkers = !Settings.showMarkers;
                break;
            default:
                // The chat line count cycles 2, 3, 4, 5, 6, then back to 2. Any value of 6 or more
                // restarts at 2.
                Settings.chatLineCount = (byte) (Settings.chatLineCount >= 6 ? 2 : Settings.chatLineCount + 1);
                // The HUD's count of visible lines follows at once.
                GameHud.getInstance().maxVisibleLines = Settings.chatLineCount;
                break;
        }
        LoginHelper.saveSettings();
        // Only rows 0-3 change a value the server keeps, and all four values are sent together
        // each time.
        if (row < 4) {
            BattleController.getInstance().sendSettings(LoginHelper.worldChatOn ? 1 : 0, LoginHelper.tipsOn ? 1 : 0,
                    LoginHelper.soundOn ? 1 : 0, LoginHelper.vibrateOn ? 1 : 0);
        }
    }
}
