package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Cache groups of loaded resources (images, animation data, sprites), released a group at a time.
 */
public class ResourcePool {
    /**
     * Created on the first getInstance call and kept for the life of the program.
     */
    private static ResourcePool instance;
    /** Integer group -> Hashtable key -> resource. */
    private final Hashtable groups = new Hashtable();

    public static ResourcePool getInstance() {
        if (instance == null) {
            instance = new ResourcePool();
        }
        return instance;
    }

    public Object get(int group, String key) {
        // A group that was never filled has no table, so get returns null for it rather than
        // failing.
        Hashtable table = (Hashtable) groups.get(new Integer(group));
        return table == null ? null : table.get(key);
    }

    public void put(int group, String key, Object value) {
        Integer id = new Integer(group);
        Hashtable table = (Hashtable) groups.get(id);
        // A group's table is made on the first put into that group.
        if (table == null) {
            table = new Hashtable();
            groups.put(id, table);
        }
        // Hashtable rejects a null key or value with a NullPointerException.
        table.put(key, value);
    }

    /** Drops every resource kept under key, in all groups. */
    public void remove(String key) {
        // Every group is visited; a group without the key is left unchanged.
        Enumeration e = groups.elements();
        while (e.hasMoreElements()) {
            ((Hashtable) e.nextElement()).remove(key);
        }
    }

    /** Drops the whole group, so its resources are loaded again on next use. */
    public void release(int group) {
        // Releasing a group that holds nothing does nothing.
        groups.remove(new Integer(group));
    }
}
