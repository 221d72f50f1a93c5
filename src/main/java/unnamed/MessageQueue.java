package unnamed;

import java.util.Vector;

/** The chat lines received (text and colour), newest last, shown by chat menu 42 and the HUD's chat view. */
public class MessageQueue {
    private static MessageQueue instance;
    private final Vector lines = new Vector();

    public MessageQueue() {
        // The most recently constructed queue becomes the shared one.
        instance = this;
    }

    public static MessageQueue getInstance() {
        if (instance == null) {
            new MessageQueue();
        }
        return instance;
    }

    /**
     * Queues a chat line (its channel, sender and receiver are in the text already); the oldest
     * lines go beyond Fonts.maxChatHistory (30 when unset). The HUD's chat view takes the line in
     * its colour too (the colour codes 1-4 of the other HUD lines are dark on the view's black band).
     */
    public void add(String text, int color, byte channel, String sender, String receiver, int flag) {
        MenuLine line = new MenuLine();
        line.text = text;
        line.color = color;
        lines.addElement(line);
        // A setting of zero or less falls back to 30.
        int max = Fonts.maxChatHistory > 0 ? Fonts.maxChatHistory : 30;
        // Lines are trimmed from the front, so the newest survive; with 30 kept, the 31st add
        // drops the oldest.
        while (lines.size() > max) {
            lines.removeElementAt(0);
        }
        if (Fonts.mode == 1) {
            GameHud.getInstance().addChatMessage(text, color);
        }
    }

    /** The queued lines, oldest first. */
    Vector lines() {
        return lines;
    }
}
