/*
 * Checks two resource paths on a started emulator. The first test builds a PNG in memory and wraps
 * it in a server packet batch. It then waits until FileCache has written the file to its store and
 * released the in-memory copy, clears the static state a restart would lose, and expects
 * ResourceLoader to return the pushed image. The second test checks that TextRenderer.wrap keeps
 * every line within the given width without dropping or reordering words.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Loading what the jar lacks: files the server pushes, placeholders, and text wrapped to a width. */
public class ResourcesTest {

    /**
     * Encodes a blank RGB image of the given size as PNG bytes through ImageIO, so the loaded
     * image's width and height can be compared with what was pushed.
     */
    private static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB),
                "png", bytes);
        return bytes.toByteArray();
    }

    /**
     * Writes a static field of FileCache by reflection; the null target works only because the
     * fields set here are static.
     */
    private static void set(String field, Object value) throws Exception {
        Field f = FileCache.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Test
    public void aPushedFileIsFoundByTheNextLoadAfterARestart() throws Exception {
        Emulator.start();
        // Before the push the loader answers with a 16-wide image, so the later 5x3 result can
        // only come from the pushed file.
        assertEquals(16, ResourceLoader.loadImage("7", "prop").getWidth());
        byte[] file = png(5, 3);
        ByteArrayOutputStream batch = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(batch);
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(packet);
        // Packet body: the 0x5D17 code, the path as modified UTF-8, the byte count as a short,
        // then the PNG bytes.
        p.writeShort(0x5D17);
        p.writeUTF("/prop/7.png");
        p.writeShort(file.length);
        p.write(file);
        // Batch framing: a byte and an int, both zero, a count of one packet, then that packet's
        // size as a short and its bytes.
        out.writeByte(0);
        out.writeInt(0);
        out.writeByte(1);
        out.writeShort(packet.size());
        out.write(packet.toByteArray());
        PacketProcessor.getInstance().enqueue(batch.toByteArray());
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // In the store: 0x5D17 keeps the file in memory first and lets go of it only once it
                // is written to the store (FileCache.finish).
                try {
                    Field f = FileCache.class.getDeclaredField("files");
                    f.setAccessible(true);
                    // Both halves are needed: the store must hold the file and the in-memory table
                    // must no longer have it, or the later load could be served from memory.
                    return FileCache.read("/prop/7.png") != null && !((Hashtable) f.get(null)).containsKey("/prop/7.png");
                } catch (Exception e) {
                    throw new IllegalStateException(e.toString());
                }
            }
        }, 5000));
        // What a restart forgets: the files in memory and the store's index.
        set("files", new Hashtable());
        set("index", null);
        // With files emptied and the index null, the image can come only from the record store.
        Image image = ResourceLoader.loadImage("7", "prop");
        assertEquals(5, image.getWidth());
        assertEquals(3, image.getHeight());
    }

    @Test
    public void wrappedTextBreaksAtTheWidthItIsGiven() throws Exception {
        Emulator.start();
        String text = "aaa bbb ccc ddd eee fff ggg hhh iii jjj";
        // The width of "aaa bbb c" is narrower than "aaa bbb ccc", so the ten words cannot fit on
        // one line and wrap must break.
        int width = Fonts.font.stringWidth("aaa bbb c");
        String[] lines = TextRenderer.wrap(text, width);
        assertTrue(lines.length > 1);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], Fonts.font.stringWidth(lines[i]) <= width);
            joined.append(lines[i]).append(' ');
        }
        // Lines are joined with a space and double spaces collapsed, so spaces a break leaves at
        // line ends don't matter; equality then proves no word was lost or moved.
        assertEquals(text, joined.toString().replace("  ", " ").trim());
    }
}
