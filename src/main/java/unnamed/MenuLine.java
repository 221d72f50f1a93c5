package unnamed;

/** A chat/message line: text and its colour. */
public class MenuLine {
    public String text;
    /**
     * An RGB colour for Graphics.setColor, such as 0xFFFFFF for white.
     */
    public int color;
}
