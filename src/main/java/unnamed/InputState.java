package unnamed;

/**
 * Which overlay menu takes the input: selectedId is the id of the open overlay, previousId the id of
 * the one before it.
 */
public class InputState {
    /** Overlay id of the action menu, opened in input mode 0. */
    private static final byte ACTION_MENU = -30;
    private static InputState instance;
    public int previousId;
    public int selectedId;

    public static InputState getInstance() {
        if (instance == null) {
            instance = new InputState();
        }
        return instance;
    }

    /** Moves the input to overlay id. */
    public void select(byte id) {
        // Only one step back is kept. Selecting the same id twice makes previousId equal
        // selectedId.
        previousId = selectedId;
        selectedId = id;
    }

    /** Sets the input mode: mode 0 gives the input to the action menu, any other to overlay mode. */
    public void setMode(byte mode) {
        // Any mode other than 0 is used directly as the overlay id.
        select(mode == 0 ? ACTION_MENU : mode);
    }
}
