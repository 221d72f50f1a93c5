package unnamed;

/**
 * Horizontal scroll offset (pixels) of the list line being scrolled; list rows shift by it.
 */
public class TextScroller {
    /**
     * One static value shared by every reader, so all list rows shift by the same amount.
     */
    public static int offset;
}
