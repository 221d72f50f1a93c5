package unnamed;

/** Attribute/reward bundle: one entry (id, name, icon, value) plus parallel arrays of sub-entries. */
public class Slot {
    public int id;
    public String name;
    public String desc;
    public short iconId;
    public int typeId;
    public short value;
    /**
     * The sub-entry arrays are parallel: index i of each describes the same sub-entry.
     */
    public short[] iconIds;
    public String[] names;
    public short[] amounts;
    public int[] typeIds;
    public short[] values;
}
