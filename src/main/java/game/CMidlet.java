package game;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone (or MicroEmulator) starts.
 */
public class CMidlet extends MIDlet {
    private static CMidlet instance;

    public CMidlet() {
        instance = this;
    }

    public static CMidlet getInstance() {
        return instance;
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void exitGame() {
        destroyApp(true);
        notifyDestroyed();
    }
}
