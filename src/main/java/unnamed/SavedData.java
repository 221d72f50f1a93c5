package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Record-store writer: named values kept in MIDP record stores across starts, one record per name.
 * Writing stops after a storage failure until setEnabled(true).
 */
public class SavedData {
    /** Store of the values the server asks the client to keep (0x02F4). */
    public static String storeName = "saved";
    /**
     * Cleared by a store failure in write; read does not check it.
     */
    private static boolean enabled = true;

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    /** Stores value under name in store, replacing an earlier value of that name. */
    public static void write(String name, String value, String store) {
        // Writes are dropped silently while disabled or without a name; a null value is stored as
        // an empty string.
        if (!enabled || name == null) {
            return;
        }
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Record layout is name then value, both modified UTF-8; find and read rely on the
            // name coming first.
            out.writeUTF(name);
            out.writeUTF(value == null ? "" : value);
            byte[] data = bytes.toByteArray();
            // true creates the store on first use.
            rs = RecordStore.openRecordStore(store, true);
            // Record ids start at 1, so 0 means no record holds the name.
            int id = find(rs, name);
            if (id > 0) {
                rs.setRecord(id, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
        } catch (IOException e) {
            Logger.getInstance().log("record " + name + ": " + e);
        } catch (RecordStoreException e) {
            // Any record-store failure turns off all later writes until setEnabled(true).
            enabled = false;
            Logger.getInstance().log("record store " + store + ": " + e);
        } finally {
            // Closed on every path so each open is paired with a close.
            close(rs);
        }
    }

    /** The value stored under name in store, or null when there is none. */
    public static String read(String name, String store) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, true);
            int id = find(rs, name);
            if (id > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
                // Skips the name, which find has already matched.
                in.readUTF();
                return in.readUTF();
            }
        } catch (IOException e) {
            Logger.getInstance().log("record " + name + ": " + e);
        } catch (RecordStoreException e) {
            Logger.getInstance().log("record store " + store + ": " + e);
        } finally {
            close(rs);
        }
        // Also null after any failure, so a caller cannot tell a missing value from an unreadable
        // one.
        return null;
    }

    /** Id of the record holding name, or 0. */
    private static int find(RecordStore rs, String name) throws RecordStoreException, IOException {
        // A full linear scan with no filter or order; if a name were stored twice, whichever
        // record comes first wins.
        RecordEnumeration e = rs.enumerateRecords(null, null, false);
        try {
            while (e.hasNextElement()) {
                int id = e.nextRecordId();
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
                if (name.equals(in.readUTF())) {
                    return id;
                }
            }
        } finally {
            // Releases the enumeration even when the scan returns early or throws.
            e.destroy();
        }
        return 0;
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreException e) {
                Logger.getInstance().log("record store close: " + e);
            }
        }
    }
}
