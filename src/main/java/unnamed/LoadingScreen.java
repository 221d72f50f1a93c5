package unnamed;

import javax.microedition.lcdui.Graphics;

/** The loading layer (6) shown while a map loads: a progress bar; at 100 the layer closes. */
public class LoadingScreen {
    private static LoadingScreen instance;
    /** Percent done, 0 when the layer opens. */
    int progress;

    public static LoadingScreen getInstance() {
        if (instance == null) {
            instance = new LoadingScreen();
        }
        return instance;
    }

    public void setProgress(int percent) {
        progress = percent;
        if (percent >= 100) {
            // Values of 100 and above close the layer here, so callers need no close call of their
            // own.
            ScreenManager.getInstance().close(ScreenManager.LOADING);
        }
    }

    public void paint(Graphics g) {
        int w = Fonts.screenWidth;
        int h = Fonts.screenHeight;
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        int barW = w * 2 / 3;
        int x = (w - barW) / 2;
        int y = h * 3 / 4;
        g.setColor(0x6B4A2A);
        g.drawRect(x, y, barW, 6);
        g.setColor(0xFFD200);
        // The fill sits inside the 7 px tall frame and is capped at 100%. barW 120 at 50% gives
        // 119 * 50 / 100 = 59 px.
        g.fillRect(x + 1, y + 1, (barW - 1) * Math.min(progress, 100) / 100, 5);
    }
}
