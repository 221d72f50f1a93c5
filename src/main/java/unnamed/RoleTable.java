package unnamed;

/**
 * Static role (job) names, indexed 1-based by Role.nameOf/tierOf: 4 jobs in 3 tiers. The names
 * are not known, so they are empty.
 */
public class RoleTable {
    /**
     * 12 entries: 4 jobs times 3 tiers.
     */
    public static String[] names = NameTable.blank(12);
}
