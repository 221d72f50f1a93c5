package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Application-wide resources: the handlers' string table, item name tables, the tooltip font,
 * the statistics log and downloads; its instance keeps the connection flags and the connection.
 */
public class Resources {
    private static Resources instance;

    /** String table of the packet handlers. */
    public static BinDict strings = new BinDict("GameUIDict.bin");
    /** Item name tables of the tooltips; the texts are not known, so they are empty. */
    public static String[] qualityNames = NameTable.blank(16);
    /**
     * These tables are indexed directly, so an index outside 0..length-1 throws.
     */
    public static String[] typeNames = NameTable.blank(128);
    public static String[] classNames = NameTable.blank(3);
    public static String[] jobNames = NameTable.blank(10);
    /** Font and line height of the item tooltips (the game font). */
    public static Font tooltipFont = Fonts.font;
    /**
     * Read once when the class loads; assigning tooltipFont later does not change lineHeight.
     */
    public static int lineHeight = tooltipFont.getHeight();
    /** Extra text logged with the login statistics, when set. */
    public static String extraInfo = "";
    /** The last image fetched by download(url). */
    public static Image downloaded;

    /** Login accepted / world entered, and a reconnect in progress. */
    public boolean ready;
    public boolean reconnecting;
    /** Time a request may wait for its answer (5000 once in the world). */
    public int timeoutMs = 15000;
    /** The connection of the session, closed when the server ends the session (0x0406, 0x1401). */
    public BattleController connection = BattleController.getInstance();

    public static Resources getInstance() {
        if (instance == null) {
            instance = new Resources();
        }
        return instance;
    }

    public static void log(String text) {
        Logger.getInstance().log(text);
    }

    /** Fetches an image over HTTP in the background into downloaded. */
    public static void download(final String url) {
        // Runs on its own thread so the caller does not wait on the network.
        new Thread() {
            public void run() {
                HttpConnection c = null;
                InputStream in = null;
                try {
                    c = (HttpConnection) Connector.open(url);
                    in = c.openInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    // read returns -1 at end of stream; a 0 return also ends the loop.
                    for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                        out.write(buf, 0, n);
                    }
                    byte[] data = out.toByteArray();
                    // downloaded is replaced only when the whole image decodes; a failed decode
                    // throws and keeps the previous image.
                    downloaded = Image.createImage(data, 0, data.length);
                } catch (Exception ex) {
                    // Any failure, from opening the URL to decoding, is only logged.
                    log("download failed " + url);
                } finally {
                    // The stream is closed before its connection; a failure while closing is
                    // ignored.
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (c != null) {
                            c.close();
                        }
                    } catch (Exception ex) {
                        // closed
                    }
                }
            }
        }.start();
    }

    /**
     * Closes the connection of a session the server ended; the next request opens a new one, and
     * the closed connection's reader reports no second loss.
     */
    public void closeConnection(BattleController connection) {
        // Closes the connection passed in, which need not be the connection field.
        connection.close();
    }

    public void release(int group) {
        ResourcePool.getInstance().release(group);
    }

    /** A server notice (kind 1 the web prompt, 2 its alternative). */
    public void showNotice(byte kind, String text) {
        // kind is not used; both kinds show the same notice.
        GameContext.getInstance().showNotice(text);
    }

    /** A titled list of count lines sent by the server, shown in a dialog that only closes (type 0). */
    public void showList(String title, String[] lines, int count) {
        StringBuffer sb = new StringBuffer(title == null ? "" : title);
        // Stops at count or the end of lines, whichever comes first; count 0 shows the title
        // alone.
        for (int i = 0; i < count && i < lines.length; i++) {
            sb.append('\n').append(lines[i]);
        }
        DialogManager.getInstance().show((byte) 0, sb.toString(), (byte) 2);
    }
}
