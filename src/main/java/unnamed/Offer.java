package unnamed;

/** One line of an exchange offer: the item asked for, how many are owned and required. */
public class Offer {
    public int id;
    public short itemId;
    public short iconId;
    public String name;
    public String description;
    /**
     * These are shorts, so counts above 32767 cannot be held.
     */
    public short owned;
    public short required;
    public byte state;
}
