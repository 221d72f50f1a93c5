package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** Numbered menus from the game screen: opened by the quick bar, keys, closing, and who fills them. */
public class MenusTest {

    /**
     * Waits up to 5 seconds for the numbered menu to be the current screen.
     */
    private static boolean menu(final int id) {
        return Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return MenuScreen.getInstance().getScreenId() == id;
            }
        }, 5000);
    }

    /** A batch of one packet, as the server sends it: 0x0F03 with one task. */
    private static byte[] taskList() throws Exception {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(packet);
        p.writeShort(0x0F03);
        // One task: id 77, name "t77", and an empty second string.
        p.writeByte(1);
        p.writeInt(77);
        p.writeUTF("t77");
        p.writeUTF("");
        ByteArrayOutputStream batch = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(batch);
        // The batch header is the same as the one PacketProcessor gets from the connection, with
        // one packet.
        b.writeByte(0);
        b.writeInt(0);
        b.writeByte(1);
        b.writeShort(packet.size());
        b.write(packet.toByteArray());
        return batch.toByteArray();
    }

    @Test
    public void aMenuTakesItsKeysClosesAndOnlyTheOpenMenuIsFilled() throws Exception {
        Emulator.enterWorld();
        Emulator.press('3');
        // Key '3' opens the game menu (40), and its first row opens the bag (10).
        assertTrue(menu(40));
        Emulator.press(Emulator.DOWN);
        assertEquals(1, MenuScreen.getInstance().getSelected());
        Emulator.press(Emulator.UP);
        assertEquals(0, MenuScreen.getInstance().getSelected());
        Emulator.press(Emulator.FIRE);
        assertTrue(menu(10));
        // A task list arriving while the bag is open fills nothing.
        PacketProcessor.getInstance().enqueue(taskList());
        // Nothing is expected to change, so a fixed sleep is used.
        Thread.sleep(500);
        // taskEntries stays null because the bag, not the task menu, is open.
        assertNull(MenuScreen.getInstance().taskEntries);
        assertEquals(10, MenuScreen.getInstance().getScreenId());
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !ScreenManager.getInstance().isOpen(ScreenManager.MENU);
            }
        }, 3000));
        // The task menu, open, is filled by it.
        Emulator.press('3');
        assertTrue(menu(40));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertTrue(menu(63));
        // The server's own answer first (the menu stops waiting), then the list under test.
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !MenuScreen.getInstance().blocking;
            }
        }, 3000));
        PacketProcessor.getInstance().enqueue(taskList());
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return MenuScreen.getInstance().taskEntries != null
                        && ((Task) MenuScreen.getInstance().taskEntries.elementAt(0)).id == 77;
            }
        }, 3000));
    }
}
