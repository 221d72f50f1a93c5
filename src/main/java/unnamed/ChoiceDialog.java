/*
 * Shows one option list in a panel layer that the caller has already opened. show stores the
 * layer, the request type and the options, and resets the selection to the first option.
 * handleKeys moves the selection, wrapping at both ends. Back closes the layer, and fire or the
 * soft key close it and send requestUpdate with the type, the chosen index and GameState's target
 * id. closed drops the options, so paint draws nothing afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The option list shown for a target in a panel layer (GameHud.openDialog): the chosen option is
 * answered with BattleController.requestUpdate(type, option, target id).
 */
public class ChoiceDialog {
    private static ChoiceDialog instance;
    private byte layer;
    private byte type;
    private String[] options;
    private int selected;

    public static ChoiceDialog getInstance() {
        if (instance == null) {
            instance = new ChoiceDialog();
        }
        return instance;
    }

    /** Shows options of the given type in layer (already opened by the caller). */
    public void show(byte layer, byte type, String[] options) {
        this.layer = layer;
        this.type = type;
        this.options = options;
        selected = 0;
    }

    boolean hasOptions() {
        return options != null && options.length > 0;
    }

    /** The panel layer was closed. */
    void closed() {
        options = null;
    }

    void handleKeys() {
        if (ScreenManager.pressed(ScreenManager.KEY_UP)) {
            // The selection wraps around: with three options, up from index 0 moves to index 2.
            selected = selected > 0 ? selected - 1 : options.length - 1;
        } else if (ScreenManager.pressed(ScreenManager.KEY_DOWN)) {
            selected = selected < options.length - 1 ? selected + 1 : 0;
        } else if (ScreenManager.pressed(ScreenManager.KEY_BACK)) {
            ScreenManager.getInstance().close(layer);
        } else if (ScreenManager.pressed(ScreenManager.KEY_FIRE) || ScreenManager.pressed(ScreenManager.KEY_SOFT)) {
            // The index is taken before the layer closes, so the request carries the option that
            // was highlighted.
            int chosen = selected;
            ScreenManager.getInstance().close(layer);
            BattleController.getInstance().requestUpdate((short) type, (short) chosen, GameState.getInstance().targetId);
        }
    }

    public void paint(Graphics g) {
        if (!hasOptions()) {
            return;
        }
        int lh = Hud.lineHeight();
        int w = 8;
        for (int i = 0; i < options.length; i++) {
            w = Math.max(w, Hud.font().stringWidth(options[i] == null ? "" : options[i]));
        }
        // The box is the widest option plus 16 pixels. With a 40-pixel widest option it is 56
        // wide, and it sits 4 pixels from the right edge.
        w += 16;
        int h = options.length * lh + 8;
        int x = Fonts.screenWidth - w - 4;
        // The box is centred vertically, with a height of one line per option plus 8 pixels.
        int y = (Fonts.screenHeight - h) / 2;
        Hud.box(g, x, y, w, h, 0x2A1E12);
        g.setFont(Hud.font());
        for (int i = 0; i < options.length; i++) {
            g.setColor(0xF0E0C0);
            g.drawString(options[i] == null ? "" : options[i], x + 8, y + 4 + i * lh, Graphics.TOP | Graphics.LEFT);
            if (i == selected) {
                Hud.highlight(g, x + 2, y + 3 + i * lh, w - 4, lh);
            }
        }
    }
}
