package unnamed;

/** Screen size as the HUD reads it. */
public class ScreenInfo {
    private static ScreenInfo instance;
    /**
     * Overwritten from Fonts.screenWidth on every getInstance call, so writes here do not last.
     */
    public int width;

    public static ScreenInfo getInstance() {
        if (instance == null) {
            instance = new ScreenInfo();
        }
        // The canvas may set the size after the first use.
        instance.width = Fonts.screenWidth;
        return instance;
    }
}
