package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Layer navigator: which numbered screen layers are open. Layer 1 is the front end
 * (MenuController), 2 the game screen (GameHud), 3 the menu (MenuScreen), 4 the target overlay,
 * 5 the choice panel (ChoiceDialog), 6 loading (LoadingScreen), 7 the dialog (DialogManager),
 * 8 and 10 further panels, 9 the text window (ChatDialog). The state is mirrored into
 * GameContext's layer fields, and paint/update draw and drive the layers owned here (the canvas
 * draws layers 1 and 2 itself).
 */
public class ScreenManager {
    public static final int FRONT = 1;
    public static final int GAME = 2;
    public static final int MENU = 3;
    public static final int OVERLAY = 4;
    public static final int CHOICE = 5;
    public static final int LOADING = 6;
    public static final int DIALOG = 7;
    public static final int TEXT = 9;

    /**
     * Each key is a distinct bit (1<<12 up to 1<<18), so several can be tested in one mask.
     */
    public static final int KEY_UP = 4096;
    public static final int KEY_DOWN = 8192;
    public static final int KEY_LEFT = 16384;
    public static final int KEY_RIGHT = 32768;
    public static final int KEY_FIRE = 65536;
    public static final int KEY_BACK = 131072;
    public static final int KEY_SOFT = 262144;

    /** Drawing order of the layers painted here, bottom first. */
    private static final int[] Z_ORDER = {LOADING, MENU, TEXT, CHOICE, DIALOG};

    private static ScreenManager instance;
    /**
     * Indexed by layer id; 0 is unused and ids 1..15 are valid.
     */
    private final boolean[] open = new boolean[16];
    /** Set for the statistics log (callers only read it). */
    public boolean active;

    private ScreenManager() {
        // The front end is open from the start.
        open[FRONT] = true;
    }

    public static ScreenManager getInstance() {
        if (instance == null) {
            instance = new ScreenManager();
        }
        return instance;
    }

    public boolean isOpen(int id) {
        // Ids out of range read as closed instead of throwing.
        return id > 0 && id < open.length && open[id];
    }

    /** Opens layer id (already open layers stay as they are). */
    public void open(int id) {
        // Opening an open layer is a no-op, so a repeated open does not reset loading progress.
        if (id <= 0 || id >= open.length || open[id]) {
            return;
        }
        open[id] = true;
        if (id == LOADING) {
            // A freshly opened loading layer starts from 0.
            LoadingScreen.getInstance().progress = 0;
        }
        sync();
    }

    /** Closes layer id and lets its owner forget what it showed. */
    public void close(int id) {
        if (!isOpen(id)) {
            return;
        }
        // sync runs last, so GameContext's references are cleared only after the owner has reset.
        open[id] = false;
        if (id == MENU) {
            MenuScreen.getInstance().closed();
        } else if (id == DIALOG) {
            DialogManager.getInstance().closed();
        } else if (id == CHOICE) {
            ChoiceDialog.getInstance().closed();
        }
        sync();
    }

    /** Closes every layer and the game screen: the front end alone (mode 0), running again. */
    public void closeAll() {
        // Starts at GAME so FRONT is skipped here; it is opened just below.
        for (int i = GAME; i < open.length; i++) {
            close(i);
        }
        open(FRONT);
        Fonts.mode = 0;
        // Before MenuController exists only the layer state changes.
        if (MenuController.getInstance() != null) {
            MenuController.getInstance().setRunning(true);
        }
    }

    /** Back to the main menu of the front end (after a disconnect). */
    public void showFrontEnd() {
        closeAll();
        if (MenuController.getInstance() != null) {
            MenuController.getInstance().showMainMenu = true;
        }
    }

    /** The world is entered: the front end stops and the game screen with its HUD starts. */
    public void startGame() {
        // Closing FRONT first leaves the game screen as the only base layer.
        close(FRONT);
        open(GAME);
        if (MenuController.getInstance() != null) {
            MenuController.getInstance().setRunning(false);
        }
        // The HUD is set up after the game layer is open.
        GameHud.getInstance().init();
    }

    public void refresh() {
        sync();
    }

    /** The server's confirm prompt: a dialog with a title and an option code. */
    public void showConfirm(String title, String text, byte type, byte option, byte[] args) {
        // args is not used; the title is set on the dialog after it is shown.
        DialogManager.getInstance().showWithOption(type, option, text, (byte) 2);
        DialogManager.getInstance().title = title;
    }

    /** Reserves count more rows in GameMap.blockedTiles and returns the first one. */
    public short reserveBlockedRows(short count) {
        // Existing rows are kept and new rows are {0, 0}. Example: 5 rows and count 3 give 8 rows
        // and return 5.
        byte[][] old = GameMap.getInstance().blockedTiles;
        int start = old == null ? 0 : old.length;
        byte[][] tiles = new byte[start + count][2];
        if (old != null) {
            System.arraycopy(old, 0, tiles, 0, start);
        }
        GameMap.getInstance().blockedTiles = tiles;
        return (short) start;
    }

    /** Makes GameMap.blockedTiles hold at least count rows (a scene fills rows 0..count-1). */
    public void ensureBlockedRows(short count) {
        byte[][] old = GameMap.getInstance().blockedTiles;
        // Never shrinks. Example: 3 rows and count 5 reserve 2 more.
        if (old == null || old.length < count) {
            reserveBlockedRows((short) (count - (old == null ? 0 : old.length)));
        }
    }

    /**
     * Group names: the item group and item icons share "prop", the skill group and code icons
     * share "skill".
     */
    public static String defaultGroup() {
        return "ingame";
    }

    public static String itemGroup() {
        return "prop";
    }

    public static String skillGroup() {
        return "skill";
    }

    public static String effectGroup() {
        return "states";
    }

    public static String getItemIconSet() {
        return "prop";
    }

    public static String getCodeIconSet() {
        return "skill";
    }

    /** Mirrors the open layers into the reference fields GameContext's readers null-check. */
    private void sync() {
        // Nothing is mirrored before GameContext exists; the next open, close or refresh brings it
        // up to date.
        GameContext c = GameContext.getInstance();
        if (c == null) {
            return;
        }
        Object menu = open[MENU] ? MenuScreen.getInstance() : null;
        c.screen = menu;
        c.activeDialog = open[DIALOG] ? DialogManager.getInstance() : null;
        // An open dialog outranks the menu; with neither open the field is null.
        c.currentDialog = open[DIALOG] ? (Object) DialogManager.getInstance() : menu;
        c.overlay = open[OVERLAY] ? this : null;
        // Layers 5 and 8 share one panel reference.
        c.activePanel = open[CHOICE] || open[8] ? this : null;
        c.currentLoading = open[LOADING] ? LoadingScreen.getInstance() : null;
        c.chatWindow = open[TEXT] ? ChatDialog.getInstance() : null;
    }

    /** Draws the open layers owned here, over whatever the canvas drew for layers 1 and 2. */
    public void paint(Graphics g) {
        // Later entries draw over earlier ones, so loading is at the bottom and the dialog on top.
        for (int i = 0; i < Z_ORDER.length; i++) {
            int id = Z_ORDER[i];
            if (!open[id]) {
                continue;
            }
            if (id == LOADING) {
                LoadingScreen.getInstance().paint(g);
            } else if (id == MENU) {
                MenuScreen.getInstance().paint(g);
            } else if (id == TEXT) {
                ChatDialog.getInstance().paint(g);
            } else if (id == CHOICE) {
                ChoiceDialog.getInstance().paint(g);
            } else {
                DialogManager.getInstance().paint(g);
            }
        }
    }

    /**
     * Gives this frame's keys to the topmost open layer owned here. Returns true when such a layer
     * is open, so the canvas leaves the keys of that frame to it and not to the game or front end.
     */
    public boolean update() {
        // Priority is dialog, choice with options, text window, menu; only the first open one gets
        // the keys.
        boolean taken = true;
        if (open[DIALOG]) {
            DialogManager.getInstance().handleKeys();
        } else if (open[CHOICE] && ChoiceDialog.getInstance().hasOptions()) {
            ChoiceDialog.getInstance().handleKeys();
        } else if (open[TEXT]) {
            ChatDialog.getInstance().handleKeys();
        } else if (open[MENU]) {
            MenuScreen.getInstance().handleKeys();
        } else {
            // Loading takes the keys without handling them, so input is swallowed while it is
            // open.
            taken = open[LOADING];
        }
        if (taken) {
            // Consumed so the same key press is not acted on again this frame.
            GameContext.getInstance().consumeKey();
        }
        return taken;
    }

    static boolean pressed(int mask) {
        return GameContext.getInstance().isPressed(mask);
    }
}
