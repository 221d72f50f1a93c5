package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds a string table read once at construction; lookup answers by index, with an empty string
 * when the table is unavailable.
 */
public class BinDict {
  private String[] entries;
  private int count;

  public BinDict (String name) {
    loadResource(name);
  }

  private void loadResource (String name) {
    Logger.getInstance().log(new StringBuffer().append("Name:").append(name).toString());
    // Resolves the name under the absolute classpath folder /bin/; a missing resource leaves the
    // table unloaded.
    InputStream stream = this.getClass().getResourceAsStream(new StringBuffer().append("/bin/").append(name).toString());
    if (stream != null) {
      DataInputStream dstream = new DataInputStream(stream);
      readEntries(dstream);
      try {
        dstream.close();
      } catch(IOException ex) {
        ex.printStackTrace();
      }
    }
  }

  // Format: an int count followed by that many UTF strings.
  private void readEntries (DataInputStream stream) {
    if (stream != null) {
      try {
        count = stream.readInt();
        // A zero or negative count leaves entries null, so every lookup returns "".
        if (count > 0) {
          entries = new String[count];

          // If a read fails partway, later slots stay null and lookup returns null for them.
          for (int i = 0; i < count; i++) {
            entries[i] = stream.readUTF();
          }
        }
      } catch(IOException ex) {
        ex.printStackTrace();
      }
    }
  }

  public String lookup (int id) {
    if (entries != null && id < count) {
      return entries[id];
    }
    // Reached when nothing was loaded or id is at or past count.
    return "";
  }
}
