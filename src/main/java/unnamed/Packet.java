package unnamed;

/** Party/contact roster row (not a network packet): member identity, state and HUD gauges. */
public class Packet {
    /**
     * A plain holder whose fields start as 0, false or null until they are filled.
     */
    public int id;
    public String name;
    public byte position;
    public short level;
    public byte rank;
    public int grade;
    public int relation;
    public boolean online;
    public boolean male;
    public byte iconIndex;
    public byte teamId;
    public int kind;
    public int priority;
    public boolean urgent;
    public int ownerIndex;
    public int targetIndex;
    public int amount;
    public boolean equipped;
    public boolean unlocked;
    public boolean dead;
    public int value;
    public int maxValue;
    public int subValue;
    public int subMax;

    /** Sets the profession/portrait icon frame drawn beside the row. */
    public void setIcon(byte icon) {
        // This only stores the frame index, which is read when the row is drawn.
        iconIndex = icon;
    }
}
