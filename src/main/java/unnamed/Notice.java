package unnamed;

/** Announcement record kept in the notice lists. */
public class Notice {
    public int id;
    /**
     * The title and text stay null until they are set.
     */
    public String title;
    public String text;
    public int value;
}
