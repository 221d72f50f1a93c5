package unnamed;

/**
 * The current session: the id the server put in the batch header of the last login, role list
 * or enter-game answer.
 */
public class Session {
    /**
     * 0 until set; each answer carrying a batch header overwrites it.
     */
    public static int currentId;
}
