package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import stubs.GameServer;
import stubs.Notices;

/**
 * J22 settings and J23 notices as a player meets them, one after the other in one game: the version
 * notice and the announcement at the start, the settings menu, the notice lists and server messages
 * in the world, and the ways the server ends a session.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    /** A one-note MIDI tune, put where the game looks for its loading and world music (/music/1.mid, 3.mid). */
    private static final byte[] TUNE = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 12,
        0, (byte) 0x90, 60, 100, 96, (byte) 0x80, 60, 0, 0, (byte) 0xFF, 0x2F, 0};
    /**
     * The tests share one game and run in name order (t1 to t4), each starting from where the last
     * one left it.
     */
    private static File tune;
    private static File worldTune;
    private static GameServer server;

    @BeforeClass
    public static void start() throws Exception {
        // The test classes directory is on the classpath, so files written under it are found as
        // /music/1.mid and /music/3.mid.
        File classes = new File(SettingsTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        tune = new File(classes, "music/1.mid");
        tune.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(tune);
        out.write(TUNE);
        out.close();
        worldTune = new File(tune.getParentFile(), "3.mid");
        out = new FileOutputStream(worldTune);
        out.write(TUNE);
        out.close();
        // Emulator.start returns the server the game talks to; the fields below change its
        // answers.
        server = Emulator.start();
        // Set while the logo shows, before the start-up request.
        server.latestVersion = "9.9";
        server.updateText = "get 9.9";
        server.announcement = "welcome";
    }

    @AfterClass
    public static void removeTune() {
        tune.delete();
        worldTune.delete();
        // The directory goes last: it is deleted only once both tunes are gone from it.
        tune.getParentFile().delete();
    }

    private static MenuController menu() {
        return MenuController.getInstance();
    }

    private static boolean textWindowShown(final int mode) {
        return Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameContext.getInstance().chatWindow != null && ChatDialog.getInstance().mode == mode;
            }
        }, 5000);
    }

    /** The media players the phone has open. */
    private static int mediaPlayers() throws Exception {
        // MIDletBridge keeps its open players in a private static list; its size is what the phone
        // is playing.
        java.lang.reflect.Field f = MIDletBridge.class.getDeclaredField("players");
        f.setAccessible(true);
        return ((List) f.get(null)).size();
    }

    private static boolean messageShown(final String text) {
        return Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    java.lang.reflect.Field f = GameContext.class.getDeclaredField("message");
                    f.setAccessible(true);
                    return text.equals(f.get(GameContext.getInstance()));
                } catch (Exception e) {
                    throw new IllegalStateException(e.toString());
                }
            }
        }, 3000);
    }

    /**
     * Element 0 of a recorded request is its code; the four settings flags follow it.
     */
    private static Object[] settingsSent() {
        Object[] r = server.lastRequest(BattleController.SETTINGS);
        return new Object[] {r[1], r[2], r[3], r[4]};
    }

    /**
     * Bytes, so they compare equal to the Byte values recorded from the settings request.
     */
    private static Object[] flags(int worldChat, int tips, int sound, int vibrate) {
        return new Object[] {new Byte((byte) worldChat), new Byte((byte) tips), new Byte((byte) sound), new Byte((byte) vibrate)};
    }

    /**
     * Keeps pressing down until the row is selected; a row the screen lacks never ends the loop.
     */
    private static void chooseRow(int row) {
        while (MenuScreen.getInstance().getSelected() != row) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
    }

    /** In the world again (a new account and role, as Emulator.enterWorld makes them); the role's name. */
    private static String enterAgain() throws Exception {
        Emulator.enterWorld();
        // The role just entered; the wait below holds only once the player is that role in the
        // world.
        final int id = ((Integer) server.lastRequest(BattleController.ENTER_ROLE)[1]).intValue();
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Fonts.mode == 1 && PlayerCharacter.instance.roleId == id;
            }
        }, 10000));
        return (String) server.lastRequest(BattleController.CREATE_ROLE)[1];
    }

    /** The session ended: its dialog (7) confirmed leads back to the main menu, which starts anew. */
    private static void backToMenu() {
        // The main menu's fresh start sends exactly one more HELLO; the second press closes the
        // announcement window.
        int hellos = count(BattleController.HELLO);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitState(2));
        assertEquals(0, Fonts.mode);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameContext.getInstance().chatWindow != null;
            }
        }, 5000));
        assertEquals(hellos + 1, count(BattleController.HELLO));
        Emulator.press(Emulator.FIRE);
    }

    /**
     * Counts every recorded request with this code since the game started, not only those of the
     * current test.
     */
    private static int count(int code) {
        int n = 0;
        for (int i = 0; i < server.received.size(); i++) {
            if (((Short) ((Object[]) server.received.elementAt(i))[0]).shortValue() == code) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void t1TheStartWaitsForTheVersionNoticeAndTheAnnouncement() {
        // latestVersion 9.9 is newer than the client, so dialog 110 shows first, then the
        // announcement.
        assertTrue(Emulator.dialogShown(110, 8000));
        assertTrue(textWindowShown(0));
        assertEquals("welcome", GameState.noticeMessage);
        assertTrue(SessionFlow.getInstance().open);
        // Held on the loading screen while they are shown.
        assertFalse(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return menu().currentState != 1;
            }
        }, 1000));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(1, menu().currentState);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitState(2));
    }

    @Test
    public void t2SettingsAreSentChangedStoredAndSoundStopsAndResumesTheMusic() throws Exception {
        Emulator.enterWorld();
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return server.lastRequest(BattleController.SETTINGS) != null;
            }
        }, 5000));
        // Entering the world sends all four flags on: world chat, tips, sound and vibration.
        assertEquals(java.util.Arrays.asList(flags(1, 1, 1, 1)), java.util.Arrays.asList(settingsSent()));
        // The loading music plays through the phone's media API.
        assertTrue(mediaPlayers() > 0);

        // Key 3 (the quick bar's game menu), its last entry: the settings.
        Emulator.press('3');
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return MenuScreen.getInstance().getScreenId() == 40;
            }
        }, 5000));
        chooseRow(5);
        assertEquals(41, MenuScreen.getInstance().getScreenId());
        // Row 2 switches sound; each press flips it, so the presses below alternate off, on and
        // off.
        chooseRow(2);
        assertFalse(LoginHelper.soundOn);
        assertEquals(0, mediaPlayers());
        // Sound on again plays the world's tune; so does a resume after the phone paused the game.
        chooseRow(2);
        assertEquals(1, mediaPlayers());
        MIDletBridge.getMIDletAccess(game.CMidlet.getInstance()).pauseApp();
        assertEquals(0, mediaPlayers());
        MIDletBridge.getMIDletAccess(game.CMidlet.getInstance()).startApp();
        assertEquals(1, mediaPlayers());
        chooseRow(2);
        assertEquals(0, mediaPlayers());
        chooseRow(1);
        // Row 6 sets the chat line count; the HUD must follow the setting at once.
        chooseRow(6);
        assertEquals(5, Settings.chatLineCount);
        assertEquals(5, GameHud.getInstance().maxVisibleLines);
        // Changed settings reach the server asynchronously: wait until the tips flag arrives as 0.
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return ((Byte) settingsSent()[1]).byteValue() == 0;
            }
        }, 5000));
        assertEquals(java.util.Arrays.asList(flags(1, 0, 0, 1)), java.util.Arrays.asList(settingsSent()));
        Emulator.press(Emulator.SOFT_RIGHT);
        // Key 8: the quick bar's minimap command.
        assertTrue(Settings.showMinimap);
        Emulator.press('8');
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !Settings.showMinimap;
            }
        }, 3000));

        // Kept in the record store: read back as on the next start.
        LoginHelper.soundOn = true;
        LoginHelper.tipsOn = true;
        Settings.chatLineCount = 4;
        Settings.showMinimap = true;
        LoginHelper.loadSettings();
        assertFalse(LoginHelper.soundOn);
        assertFalse(LoginHelper.tipsOn);
        assertTrue(LoginHelper.worldChatOn);
        assertEquals(5, Settings.chatLineCount);
        assertFalse(Settings.showMinimap);

        // With sound off, music the game starts stays silent.
        MusicPlayer.getInstance().playLoad();
        assertEquals(0, mediaPlayers());
    }

    @Test
    public void t3NoticeListsAndServerMessagesInTheWorld() {
        // A posted notice: the client asks for the list, a chosen entry asks for its text.
        Notices.post(server, "n1", "first notice");
        assertTrue(Emulator.dialogShown(-53, 8000));
        assertNotNull(server.lastRequest(BattleController.NOTICES));
        Emulator.press(Emulator.FIRE);
        // The list entry chosen asks for its text with -53 and entry 1.
        assertTrue(textWindowShown(-53));
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                Object[] r = server.lastRequest(BattleController.UPDATE);
                return r != null && ((Short) r[1]).shortValue() == -53 && ((Integer) r[3]).intValue() == 1;
            }
        }, 5000));
        Emulator.press(Emulator.FIRE);

        // The board with its texts: a chosen entry shows its text without asking.
        int updates = count(BattleController.UPDATE);
        Notices.bulletin(server, "board");
        assertTrue(Emulator.dialogShown(-56, 8000));
        Emulator.press(Emulator.FIRE);
        assertTrue(textWindowShown(-56));
        assertEquals(updates, count(BattleController.UPDATE));
        Emulator.press(Emulator.FIRE);

        // A server message reaches the player; a tip does not, since tips were turned off.
        Notices.say(server, "hello", false);
        assertTrue(messageShown("hello"));
        Notices.say(server, "a tip", true);
        // assertFalse holds only once the full 3 seconds passed without the tip.
        assertFalse(messageShown("a tip"));
    }

    @Test
    public void t4TheServerEndsSessionsAndTheMenusComeBack() throws Exception {
        // The server closes: its message in the world; the client ends the connection itself.
        server.latestVersion = null;
        final String first = (String) server.lastRequest(BattleController.CREATE_ROLE)[1];
        assertTrue(Notices.inWorld(server, first));
        Notices.close(server, "maintenance");
        assertTrue(Emulator.dialogShown(7, 8000));
        // Gone from the server's world: the client closed the connection on its own.
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !Notices.inWorld(server, first);
            }
        }, 5000));
        backToMenu();

        // A connection lost goes the way of the server's disconnect (0x0406), once.
        String name = enterAgain();
        Notices.drop(server, name);
        assertTrue(Emulator.dialogShown(7, 8000));
        backToMenu();

        // A kick restarts from the loading screen, where the start-up answers come again: now the
        // client's version is the newer one (dialog 120).
        server.latestVersion = "0.9";
        name = enterAgain();
        // Counted before the kick, so exactly one new HELLO comes from the loading screen's
        // restart.
        int hellos = count(BattleController.HELLO);
        Notices.kick(server, name);
        assertTrue(Emulator.dialogShown(120, 8000));
        assertEquals(1, menu().currentState);
        assertEquals(hellos + 1, count(BattleController.HELLO));
        Emulator.press(Emulator.FIRE);
        // Both presses are needed before the game reaches state 2 again.
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitState(2));
    }
}
