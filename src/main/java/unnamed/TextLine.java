package unnamed;

/** One coloured text element of a detail/tooltip row; align 1 marks the last element of a row. */
public class TextLine {
    public String text;
    public int color;
    /**
     * Any value other than 1 continues the row with the next element.
     */
    public byte align;
}
