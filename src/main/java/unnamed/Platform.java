package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

/**
 * Platform services of the phone.
 */
public class Platform {
    /** Opens url in the phone's browser; an empty address opens nothing. */
    public static void openUrl(MIDlet midlet, String url) {
        if (midlet == null || url == null || url.length() == 0) {
            return;
        }
        try {
            midlet.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            Logger.getInstance().log("cannot open " + url);
        }
    }
}
