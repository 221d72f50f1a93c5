/*
 * Drives one emulated game through start-up, registration, login, server choice, role creation and
 * deletion, and entry into the world, checking client fields and the requests recorded by the game
 * server. The tests run in name order and share one session: j1 starts the emulator and keeps the
 * server in a static field, and each later test begins on the screen the previous one left. None
 * of them can run alone or be reordered without failing on the first expected state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.GameServer;

/** Jobs J1-J8 as a player runs them, one after the other in one game, the stand-in answering. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
    /**
     * Set only in j1; a later test run without j1 first fails with a null pointer.
     */
    private static GameServer server;

    private static MenuController menu() {
        return MenuController.getInstance();
    }

    @Test
    public void j1StartStoresDeviceIdAndKeysMoveTheMenuFocus() throws Exception {
        // Start-up sends HELLO carrying the device id, which must already be stored once state 2
        // (the main menu) is reached.
        server = Emulator.start();
        assertTrue(Emulator.waitState(2));
        assertNotNull(LoginHelper.deviceId);
        assertEquals(LoginHelper.deviceId, server.lastRequest(BattleController.HELLO)[1]);
        // gridFocus gives {row, column}, so RIGHT is expected to switch between columns 0 and 1: a
        // focus on column 0 moves to 1, one on 1 moves to 0.
        int column = Emulator.gridFocus()[1];
        Emulator.press(Emulator.RIGHT);
        assertEquals(1 - column, Emulator.gridFocus()[1]);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, Emulator.gridFocus()[0]);
    }

    @Test
    public void j2RegisterStoresTheAccountAndTheLoginFormShowsIt() {
        Emulator.openMainItem(0, 1);
        assertTrue(Emulator.waitState(9));
        // FIRE opens the form; the two strings fill account then password, and dialog 22 confirms
        // the registration.
        Emulator.press(Emulator.FIRE);
        Emulator.type(new String[] {"ann", "secret"});
        assertTrue(Emulator.dialogShown(22, 5000));
        assertEquals("secret", server.accounts.get("ann"));
        assertEquals("ann", LoginHelper.accountName);
        // Closes the dialog, then two backs return to the main menu so that the login item opens
        // state 4 filled from the stored account.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.openMainItem(0, 0);
        assertTrue(Emulator.waitState(4));
        assertEquals("ann", menu().accountInput);
        assertEquals("secret", menu().passwordInput);
    }

    @Test
    public void j3WrongPasswordIsRefusedThenTheServerListComes() {
        Emulator.logIn("ann", "wrong");
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return menu().messageBox != null;
            }
        }, 5000));
        // A refused login leaves the client on the login form (state 4) rather than moving on.
        assertEquals(4, menu().currentState);
        Emulator.press(Emulator.FIRE);
        // Right on the last of the four buttons (focus 6) keeps the focus there.
        while (menu().focusIndex != 6) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertEquals(6, menu().focusIndex);
        Emulator.logIn("ann", "secret");
        assertTrue(Emulator.waitState(3));
        assertEquals("ann", server.lastRequest(BattleController.LOGIN)[1]);
        assertEquals(2, Fonts.serverIds.length);
    }

    @Test
    public void j4ChoosingAServerShowsItsRoles() {
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitState(11));
        // Boxed as Integer so equals matches the object recorded for the SELECT request.
        assertEquals(new Integer(Fonts.serverIds[0]), server.lastRequest(BattleController.SELECT)[1]);
        assertTrue(menu().actorTable.isEmpty());
    }

    @Test
    public void j5AnEmptyNameIsRefusedAndANamedRoleTakesTheSlot() {
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitState(12));
        Emulator.press(Emulator.FIRE);
        assertFalse(Emulator.current() instanceof GameContext);
        // An empty name is confirmed twice, yet no CREATE_ROLE may be recorded; this holds only
        // because no role has been created earlier in this session.
        Emulator.type(new String[] {""});
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertNull(server.lastRequest(BattleController.CREATE_ROLE));
        Emulator.type(new String[] {"hero"});
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitState(11));
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return menu().actorTable.size() == 1;
            }
        }, 5000));
        assertEquals("hero", ((MapActor) menu().actorTable.get(new Integer(0))).name);
        // The creation screen starts on choices that exist: 2 variants, 4 jobs, 2 styles (sent from 0).
        Object[] sent = server.lastRequest(BattleController.CREATE_ROLE);
        // Fields 2 to 4 of the request are recorded as Byte, hence the casts.
        int variant = ((Byte) sent[2]).intValue(), job = ((Byte) sent[3]).intValue(), style = ((Byte) sent[4]).intValue();
        assertTrue(variant + " " + job + " " + style,
                variant >= 0 && variant < 2 && job >= 0 && job < 4 && style >= 0 && style < 2);
    }

    @Test
    public void j6DeletingARoleAsksThenEmptiesTheSlot() {
        // '#' on the selected role asks for deletion (dialog 100); FIRE confirms it.
        Emulator.press('#');
        assertTrue(Emulator.dialogShown(100, 5000));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return menu().actorTable.isEmpty();
            }
        }, 5000));
        assertNotNull(server.lastRequest(BattleController.DELETE_ROLE));
    }

    @Test
    public void j7EnteringTheWorldShowsTheMapThePlayerAndTheOthers() throws Exception {
        // A new name, because j6 emptied the only slot.
        Emulator.enterWorldFromRoleSelect("hero2");
        assertEquals(1, Fonts.mode);
        assertEquals("hero2", PlayerCharacter.instance.label);
        assertEquals(20, GameMap.getInstance().mapWidth);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !GameState.getInstance().actors.isEmpty() && !GameState.getInstance().pets.isEmpty();
            }
        }, 5000));
        assertTrue(ScreenManager.getInstance().isOpen(2));
    }
}
