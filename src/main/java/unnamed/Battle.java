package unnamed;

/**
 * The world a role enters: what is left of the last one is cleared, and the map is made ready
 * before the entry request goes out.
 */
public class Battle {
    private static Battle instance;

    public static Battle getInstance() {
        if (instance == null) {
            instance = new Battle();
        }
        return instance;
    }

    public void clear() {
        // There is no map yet before the first world is entered.
        if (GameMap.getInstance() != null) {
            GameMap.getInstance().dispose();
        }
        // The next world starts with no player character and mode 0.
        PlayerCharacter.instance = null;
        Fonts.mode = 0;
    }

    public void prepare() {
        new GameMap();
    }
}
