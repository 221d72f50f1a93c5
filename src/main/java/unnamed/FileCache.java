package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Files pushed by the server (0x5D17), kept in the record store "filecache" so that loads find
 * them before the jar, also after a restart. A record holds writeUTF(path) then the file bytes.
 */
public class FileCache {
    private static final String STORE = "filecache";
    /** Save mode of getSaveTarget: the record store. */
    private static final int TO_RECORD = 2;

    /** path -> byte[] of files received and not yet written to the store. */
    private static Hashtable files = new Hashtable();
    /** path -> Integer record id in the store; null until the store has been read. */
    private static Hashtable index;
    /** key -> Hashtable of cached tables (load/evict). */
    private static Hashtable tables = new Hashtable();

    /** Reads the record index once (path of each record). */
    public static synchronized void open() {
        // A non-null index means the store was read; it is not read again, even after a failed
        // read.
        if (index != null) {
            return;
        }
        index = new Hashtable();
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE, true);
            // Every record, in no order, not tracking later changes.
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            while (e.hasNextElement()) {
                int id = e.nextRecordId();
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
                // If two records share a path, the last one enumerated wins.
                index.put(in.readUTF(), new Integer(id));
            }
            e.destroy();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            close(rs);
        }
    }

    /** The folder of a path: "/prop/12.png" gives "prop", "/12.png" gives "". */
    public static String getCategory(String path) {
        // A leading slash is optional: "prop/12.png" also gives "prop".
        String p = path.startsWith("/") ? path.substring(1) : path;
        int slash = p.indexOf('/');
        return slash < 0 ? "" : p.substring(0, slash);
    }

    /** Keeps a received file in memory until it is saved. */
    public static void store(String path, byte[] data) {
        files.put(path, data);
    }

    /** Drops every decoded copy of the path, so the next load reads the new file. */
    public static void remove(String path) {
        // Only decoded copies go; bytes in memory or in the store stay.
        ResourcePool.getInstance().remove(path);
    }

    /**
     * Where a received file goes: {record id (0 = new record), 2 = record store}, or null when it
     * is not in memory or the store has no room for it.
     */
    public static int[] getSaveTarget(String path) {
        byte[] data = (byte[]) files.get(path);
        if (data == null) {
            return null;
        }
        open();
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE, true);
            // writeUTF takes at most 3 bytes per character plus a 2-byte length, and 16 leaves
            // slack: a 1000-byte file at "/prop/12.png" needs 1000 + 36 + 16 = 1052 bytes free.
            if (rs.getSizeAvailable() < data.length + path.length() * 3 + 16) {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            close(rs);
        }
        // A path already stored reuses its record, so a file pushed again overwrites it.
        Integer id = (Integer) index.get(path);
        return new int[] {id == null ? 0 : id.intValue(), TO_RECORD};
    }

    /** Writes the file into record id (0 adds a record). */
    public static void saveToRecord(int id, String path) {
        byte[] data = (byte[]) files.get(path);
        if (data == null) {
            return;
        }
        open();
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(path);
            out.write(data);
            out.close();
            byte[] record = bytes.toByteArray();
            rs = RecordStore.openRecordStore(STORE, true);
            // Record ids start at 1, so 0 can mean a new record.
            if (id > 0) {
                rs.setRecord(id, record, 0, record.length);
            } else {
                id = rs.addRecord(record, 0, record.length);
            }
            // Only reached when the write succeeded.
            index.put(path, new Integer(id));
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            close(rs);
        }
    }

    /** MIDP 2.0 has no file system API: files go to the record store as well. */
    public static void saveToFile(int id, String path) {
        saveToRecord(id, path);
    }

    /** Ends a download: a file now in the store is no longer kept in memory. */
    public static void finish(String path, int[] target) {
        // The memory copy is kept unless the path has a record, so read() still finds it.
        if (target != null && index != null && index.containsKey(path)) {
            files.remove(path);
        }
    }

    /** Bytes of a pushed file, from memory or the record store; null when not cached. */
    public static byte[] read(String path) {
        // Memory comes first, so a file not yet saved wins over an older stored copy.
        byte[] data = (byte[]) files.get(path);
        if (data != null) {
            return data;
        }
        open();
        Integer id = (Integer) index.get(path);
        if (id == null) {
            return null;
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE, true);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id.intValue())));
            // Skips the path header; what remains is the file.
            in.readUTF();
            data = new byte[in.available()];
            in.readFully(data);
            return data;
        } catch (Exception ex) {
            ex.printStackTrace();
            // An unreadable record is forgotten, so later reads return null without touching the
            // store.
            index.remove(path);
            return null;
        } finally {
            close(rs);
        }
    }

    /** The cached image "/category/name.png" ("/name.png" for no category), or null. */
    public static Image loadImage(String name, String category) {
        return decode(read(imagePath(name, category)));
    }

    static String imagePath(String name, String category) {
        StringBuffer sb = new StringBuffer("/");
        // A null or empty category gives "/name.png".
        if (category != null && category.length() > 0) {
            sb.append(category).append('/');
        }
        return sb.append(name).append(".png").toString();
    }

    static Image decode(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            return Image.createImage(data, 0, data.length);
        } catch (Exception ex) {
            return null;
        }
    }

    /** The table cached under key (an empty one when none is). */
    public static Hashtable load(String key) {
        Hashtable table = (Hashtable) tables.get(key);
        if (table == null) {
            table = new Hashtable();
            // The new table is kept, so what a caller puts in it is there on the next load.
            tables.put(key, table);
        }
        return table;
    }

    public static void evict(String key) {
        tables.remove(key);
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {
                // already closed
            }
        }
    }
}
