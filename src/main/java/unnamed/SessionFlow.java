package unnamed;

/**
 * The login flow's gate: the start-up answer and the login announcement let the login through
 * (advance); a kick from the server starts the flow again from the loading screen (restart).
 */
public class SessionFlow {
    private static SessionFlow instance;
    /** true once the server has let the login through */
    public boolean open;

    public static SessionFlow getInstance() {
        if (instance == null) {
            instance = new SessionFlow();
        }
        return instance;
    }

    /** Lets the login through; the login announcement (0x0F12), if any, is shown in the text window. */
    public void advance() {
        // The gate opens before the notice is shown; a noticeType other than 1 or 2 shows nothing.
        open = true;
        if (GameState.noticeType == 1) {
            new ChatDialog(GameState.noticeTitle, 0, (byte) 0).showText(GameState.noticeText);
        } else if (GameState.noticeType == 2) {
            new ChatDialog("", 0, (byte) 0).showText(GameState.noticeMessage);
        }
    }

    public void restart() {
        open = false;
        // The connection is closed before the front end returns to state 1, so the flow starts
        // again without a session.
        BattleController.getInstance().close();
        Fonts.mode = 0;
        MenuController.getInstance().setState((byte) 1);
    }
}
