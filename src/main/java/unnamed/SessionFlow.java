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

    public void advance() {
        open = true;
    }

    public void restart() {
        open = false;
        BattleController.getInstance().close();
        Fonts.mode = 0;
        MenuController.getInstance().setState((byte) 1);
    }
}
