/*
 * Runs the application lifecycle. The constructor records the single instance. The first startApp
 * builds the canvas, the menu at state 0 and the packet processor; later calls only re-show the
 * canvas and resume the music. Either way the canvas is started. pauseApp and destroyApp stop the
 * canvas and the music, and destroyApp also saves the settings and disposes the packet processor.
 * exitGame runs destroyApp before notifyDestroyed.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Fonts;
import unnamed.GameContext;
import unnamed.LoginHelper;
import unnamed.MenuController;
import unnamed.MusicPlayer;
import unnamed.PacketProcessor;

/**
 * The MIDlet the phone (or MicroEmulator) starts.
 */
public class CMidlet extends MIDlet {
    private static CMidlet instance;
    private GameContext canvas;

    public CMidlet() {
        instance = this;
    }

    public static CMidlet getInstance() {
        return instance;
    }

    /** First start: the canvas, the front end at its logo and the packet processor; then the frame loop. */
    protected void startApp() {
        // A null canvas marks the first start, so setup is not repeated when startApp is called
        // again after a pause.
        if (canvas == null) {
            Fonts.configure(this);
            canvas = new GameContext();
            Display.getDisplay(this).setCurrent(canvas);
            MenuController menu = new MenuController();
            menu.init();
            menu.setRunning(true);
            menu.setState((byte) 0);
            new PacketProcessor();
            // connection: started by BattleController on the first request
        } else {
            Display.getDisplay(this).setCurrent(canvas);
            MusicPlayer.getInstance().resume();
        }
        canvas.start();
    }

    protected void pauseApp() {
        // The canvas is still null if startApp never ran.
        if (canvas != null) {
            canvas.stop();
        }
        MusicPlayer.getInstance().pause();
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stop();
        }
        MusicPlayer.getInstance().stop();
        LoginHelper.saveSettings();
        // The guard skips dispose when getInstance returns null.
        if (PacketProcessor.getInstance() != null) {
            PacketProcessor.getInstance().dispose();
        }
    }

    public void exitGame() {
        destroyApp(true);
        notifyDestroyed();
    }
}
