package unnamed;

/**
 * Stand-in for the phone's SMS sender (the wireless messaging API that this host lacks): nothing
 * is sent, every message is logged and answered as not sent, so no payment by SMS ever goes
 * through.
 */
public class MessageSender {
    private static MessageSender instance;

    public static MessageSender getInstance() {
        if (instance == null) {
            instance = new MessageSender();
        }
        return instance;
    }

    /** Returns false: the message was not sent. */
    public boolean send(int port, String number, String text) {
        Logger.getInstance().log("SMS not sent (stand-in): " + number + " " + text);
        return false;
    }
}
