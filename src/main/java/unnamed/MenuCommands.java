package unnamed;

import java.util.Vector;

/**
 * Commands of the quick bar that open menus: command 40 is the game menu, a list of the menus
 * the quick bar also opens (bag, tasks, status, party, friends) under the GameUIDict titles it uses.
 */
public class MenuCommands {
    private static MenuCommands instance;
    private static final byte[] MENU_IDS = {10, 63, -7, 35, -31};
    private static final int[] TITLE_IDS = {24, 25, 26, 27, 28};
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
        for (int i = 0; i < TITLE_IDS.length; i++) {
            v.addElement(uiDict.lookup(TITLE_IDS[i]));
        }
        return v;
    }

    int idAt(int row) {
        return MENU_IDS[row];
    }
}
