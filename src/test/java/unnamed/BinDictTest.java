package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class BinDictTest {

    private static void writeTable(String name, String[] entries) throws Exception {
        // The table goes into a bin folder under the root of the test class path, so it can be
        // found there at run time.
        File dir = new File(BinDictTest.class.getResource("/").toURI().getPath(), "bin");
        dir.mkdirs();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, name)));
        // File layout: an int count, then that many strings as written by writeUTF.
        out.writeInt(entries.length);
        for (int i = 0; i < entries.length; i++) {
            out.writeUTF(entries[i]);
        }
        out.close();
    }

    @Test
    public void readsTableAndAnswersEmptyPastCountOrWithoutTable() throws Exception {
        writeTable("TestDict.bin", new String[] {"first", "second"});
        BinDict dict = new BinDict("TestDict.bin");
        assertEquals("first", dict.lookup(0));
        assertEquals("second", dict.lookup(1));
        // Index 2 is past the count of two, so the answer is the empty string.
        assertEquals("", dict.lookup(2));
        assertEquals("", new BinDict("NoSuchDict.bin").lookup(0));
    }
}
