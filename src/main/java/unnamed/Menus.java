package unnamed;

/** Menu definitions passed to MenuScreen.openList: the soft-key label ids (left, middle, right). */
public class Menus {
    /** The item list of a panel: confirm and back, no middle key. */
    public static final short[] itemMenu = {1, -1, 2};
}
