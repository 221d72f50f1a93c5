package unnamed;

/**
 * Static name table of GameHud: names by id, with ids that have their own entry and their codes.
 * No table is known, so every id has an empty name and is its own code.
 */
public class NameTable {
    /**
     * The table is empty, so no id has its own entry.
     */
    public static byte[] ids = new byte[0];
    public static byte[] codes = new byte[0];
    /** One entry per byte id, so any id 0..127 is a valid index. */
    public static String[] names = blank(128);

    /**
     * Entries are "" rather than null.
     */
    static String[] blank(int n) {
        String[] a = new String[n];
        for (int i = 0; i < n; i++) {
            a[i] = "";
        }
        return a;
    }
}
