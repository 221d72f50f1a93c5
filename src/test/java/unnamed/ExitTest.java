package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

import stubs.GameServer;
import stubs.Notices;

/**
 * J23 and J8: with the server gone, the way from the world to the main menu; the help and about pages,
 * then the exit that opens the home page and ends the MIDlet.
 */
public class ExitTest {

    @Test
    public void withTheServerGoneTheMenuStaysThenHelpAboutAndExitOpensTheHomePage() throws Exception {
        // The home page is set before the emulator starts, because the exit press is expected to
        // print this address to System.out.
        System.setProperty("game.home", "http://127.0.0.1/home");
        GameServer server = Emulator.start();
        Emulator.enterWorld();
        // The server stops: its loss is shown once, and the main menu, unable to say hello, stays.
        server.stop();
        Notices.drop(server, (String) server.lastRequest(BattleController.CREATE_ROLE)[1]);
        assertTrue(Emulator.dialogShown(7, 8000));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitState(2));
        // For two seconds after the notice is dismissed, dialog 7 must not come back while the
        // main menu stays in state 2.
        assertFalse(Emulator.dialogShown(7, 2000));
        Emulator.openMainItem(2, 1);
        assertTrue(Emulator.waitState(6));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.openMainItem(1, 0);
        assertTrue(Emulator.waitState(14));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.openMainItem(2, 0);
        assertTrue(Emulator.waitState(8));
        // System.out is swapped only around the exit, and the finally restores it, so a failing
        // wait cannot leave later output going into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true));
        try {
            Emulator.press(Emulator.FIRE);
            assertTrue(Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    return MIDletBridge.getMIDletContext(game.CMidlet.getInstance()) == null;
                }
            }, 5000));
            // This wait's result is ignored; the assertion below runs after System.out is restored
            // and shows what was printed if the address is missing.
            Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    return seen.toString().indexOf("http://127.0.0.1/home") >= 0;
                }
            }, 2000);
        } finally {
            System.setOut(out);
        }
        assertTrue(seen.toString(), seen.toString().indexOf("http://127.0.0.1/home") >= 0);
    }
}
