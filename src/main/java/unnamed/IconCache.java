package unnamed;

/**
 * Item icon metrics: tooltips reserve blank lines for an icon of iconHeight pixels.
 */
public class IconCache {
    private static IconCache instance;
    /**
     * Taken from Fonts.iconSize once, when the instance is first made.
     */
    public int iconHeight = Fonts.iconSize;

    public static IconCache getInstance() {
        if (instance == null) {
            instance = new IconCache();
        }
        return instance;
    }
}
