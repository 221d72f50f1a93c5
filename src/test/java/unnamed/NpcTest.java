package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import stubs.GameServer;

/**
 * Jobs J13 (NPCs and buildings), J15 (tasks) and J19 (pets and buildings on the map) as a player
 * runs them. The stand-in puts on map 1 an NPC to talk to (911), an NPC with tasks (912), the
 * structure 901 at (14,3) and a pet (921); task t1 asks to talk to 911, t2 to use 901.
 */
public class NpcTest {
    private GameServer server;

    /**
     * Every test starts the emulator and enters the world. NPC 912 being among the effects shows
     * that the map content has arrived, which can take up to 10 seconds.
     */
    @Before
    public void enter() throws IOException {
        server = Emulator.start();
        Emulator.enterWorld();
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameState.getInstance().effects.containsKey(new Integer(912));
            }
        }, 10000));
        closeAll();
        PlayerCharacter p = PlayerCharacter.instance;
        // A player past x 10 is on the structure's side of the wall. The route goes back along y
        // 10 to (3,3), where the other tests start.
        if (p.tileX > 10) {
            // back from the structure to the start
            walkTo(13, 10);
            walkTo(8, 10);
            walkTo(8, 4);
            walkTo(3, 4);
            walkTo(3, 3);
        }
    }

    @Test
    public void talkToAnNpcFromAFewTilesAway() throws IOException {
        walkTo(3, 4);
        walkTo(9, 4);
        walkTo(9, 8);
        // The player walks up to 911 and talks before the stand-in has the steps (they follow it).
        target(911);
        act(BattleController.NPC_TALK);
        assertTrue(Emulator.dialogOpen(13));
        // The player moved toward 911 before talking.
        assertTrue(PlayerCharacter.instance.tileY < 8);
        assertEquals(911, GameState.getInstance().selectedNpc);
        // A second talk while this one is shown is refused: answered 4, the dialog stays.
        inject(new byte[] {0x61, 0x02, 1, 0, 0, 3, (byte) 0x8F, 0, 0});
        // The update request (type 13) answers 4 for NPC 911.
        waitUpdate(13, 4, 911);
        assertEquals(13, DialogManager.getInstance().type);
        Emulator.press(Emulator.FIRE);
        // FIRE answers 1 and closes the dialog.
        waitUpdate(13, 1, 911);
        assertFalse(ScreenManager.getInstance().isOpen(ScreenManager.DIALOG));
        // The path back reverses the way there, so the player ends on (3,3) again.
        walkTo(PlayerCharacter.instance.tileX, 4);
        walkTo(3, 4);
        walkTo(3, 3);
    }

    @Test
    public void serviceMenuShowsOnlyTheFramesOfTheMenuOpened() throws IOException {
        openTaskMenu();
        // The frames already shown, counted before the injected ones.
        final int frames = GameState.getInstance().messageHistory.size();
        // Frames for another NPC, or for a later level than the one opened, are not shown.
        inject(frame(911, 0));
        inject(frame(912, 5));
        inject(frame(912, 0));
        // Of the three frames, only the one for 912 at level 0 adds to the history.
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameState.getInstance().messageHistory.size() == frames + 1;
            }
        }, 5000));
        assertEquals(912, GameState.getInstance().sceneId);
        // The server closes the menu (0x1A04): what comes after it is not shown either.
        inject(new byte[] {0x1A, 0x04});
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return MenuScreen.getInstance().getScreenId() == 0 && GameState.getInstance().currentScene == null;
            }
        }, 5000));
        inject(frame(912, 0));
        // A structure's status (0x2D14) after it shows when the frame has been dealt with.
        inject(new byte[] {0x2D, 0x14, 0, 0, 3, (byte) 0x85, 77});
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameHud.getInstance().findBuilding(901).status == 77;
            }
        }, 5000));
        assertEquals(frames + 1, GameState.getInstance().messageHistory.size());
    }

    @Test
    public void stateFrameKeepsItsKeysWhenOneOfThemHasNoEntries() throws IOException {
        openTaskMenu();
        // A state frame (0x1A01, category 2, subtype 6) of simple entries: key "a" has none, key "b" one.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(0x1A01);
        d.writeInt(912);
        d.writeInt(0);
        d.writeByte(2);
        d.writeByte(6);
        d.writeByte(2);
        d.writeByte(1);
        d.writeByte(2);
        d.writeUTF("a");
        d.writeByte(0);
        d.writeUTF("b");
        d.writeByte(1);
        // id, uid, item id, name, no properties, an empty remark, durability, its max, repair, amount, tier, price
        d.writeByte(7);
        d.writeInt(70);
        d.writeShort(201);
        d.writeUTF("x");
        d.writeByte(-1);
        d.writeUTF("");
        d.write(new byte[] {0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 5});
        // no options
        d.writeByte(0);
        inject(bytes.toByteArray());
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameState.getInstance().stateMap != null;
            }
        }, 5000));
        // Key "b" keeps index 1 even though key "a" has no entries.
        assertEquals("b", GameState.getInstance().stateKeys[1]);
        // Entries for key 1 are keyed by their id, here 7.
        Item entry = (Item) ((Hashtable) GameState.getInstance().stateMap.get(new Integer(1))).get(new Integer(7));
        assertEquals(70, entry.uid);
        closeAll();
    }

    @Test
    public void taskTakenLookedAtDoneAndHandedBack() throws IOException {
        openTaskMenu();
        chooseTask("t1");
        // Taking it closes the menu and adds it to the player's tasks (0x0F11).
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return task(1) != null && MenuScreen.getInstance().getScreenId() == 0;
            }
        }, 5000));
        // The task list (game menu, row 1) and the task's details (0x0F03, 0x0F10).
        Emulator.press('3');
        waitMenu(40);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        waitMenu(63);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return MenuScreen.getInstance().count() > 0;
            }
        }, 5000));
        // The row of task 1 in the list gives the number of DOWN presses.
        int row = MenuScreen.getInstance().taskEntries.indexOf(listed(1));
        for (int i = 0; i < row; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        waitMenu(-127);
        Task detail = (Task) GameState.getInstance().detailList.elementAt(0);
        assertEquals(1, detail.id);
        // The progress text: 0 of the 1 talk with 911.
        assertEquals("n911 0/1", detail.itemTexts[0]);
        // Back shows the task list again.
        Emulator.press(Emulator.SOFT_RIGHT);
        waitMenu(63);
        // After going back, the menu shows every task in the list again.
        assertEquals(MenuScreen.getInstance().taskEntries.size(), MenuScreen.getInstance().count());
        closeAll();

        // Handing it back before it is done only shows what is left (0x0F08, not finished).
        openTaskMenu();
        chooseTask("t1");
        // An unfinished task handed back only puts its progress on the HUD's message line.
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return "n911 0/1".equals(message());
            }
        }, 5000));
        assertFalse(task(1).completed);
        closeAll();

        // Talking to 911 and saying no does nothing; yes does what the task asked (0x0F08).
        target(911);
        act(BattleController.NPC_TALK);
        assertTrue(Emulator.dialogOpen(13));
        Emulator.press(Emulator.SOFT_RIGHT);
        // SOFT_RIGHT answers 0 to dialog 13 for 911.
        waitUpdate(13, 0, 911);
        assertFalse(task(1).completed);
        target(911);
        act(BattleController.NPC_TALK);
        assertTrue(Emulator.dialogOpen(13));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return task(1).completed;
            }
        }, 5000));

        // Handed back: the task leaves the list, the gold and the item come (0x0F11, 0x0403, 0x1A03).
        final int gold = PlayerCharacter.instance.gold;
        openTaskMenu();
        chooseTask("t1");
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return task(1) == null && PlayerCharacter.instance.gold == gold + 50 && hasItem(201)
                        && MenuScreen.getInstance().getScreenId() == 0;
            }
        }, 5000));
        // The item's count reaches its quick-bar slot (0x0412, then 0x0422), so the slot is not drawn locked.
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // All 26 slots are checked, not only the 8 of the quick bar. Column 5 must be the
                // count, 1.
                for (int s = 0; s < 26; s++) {
                    int[] slot = GameState.getInstance().slotData[s];
                    if (slot[4] == 3 && slot[0] == 201 && slot[5] == 1) {
                        return true;
                    }
                }
                return false;
            }
        }, 5000));
    }

    @Test
    public void petsAndTheStructureOnTheMap() throws IOException {
        // The pet's mood (0x2D25) comes after the pet itself (0x2D23), maybe a frame later.
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                Creature c = (Creature) GameState.getInstance().pets.get(new Integer(921));
                return c != null && c.happiness > 0;
            }
        }, 5000));
        final Creature pet = (Creature) GameState.getInstance().pets.get(new Integer(921));
        final int happiness = pet.happiness;
        final Structure building = GameHud.getInstance().findBuilding(901);
        assertTrue(building.activated);
        final int stage = building.stage;
        // The structure stands behind the wall (x 10, y < 10): the way round is along y 10.
        walkTo(3, 4);
        walkTo(8, 4);
        walkTo(8, 10);
        walkTo(13, 10);
        walkTo(13, 6);

        useBuilding(0);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                Structure b = GameHud.getInstance().findBuilding(901);
                // The stage goes round 1, 2, 3. For example, from 3 it becomes 3 % 3 + 1 = 1, and
                // from 1 it becomes 2.
                return b.stage == stage % 3 + 1 && b.status == b.stage && b.activated;
            }
        }, 5000));
        useBuilding(2);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // Happiness grows by 10 up to a cap of 100, and mood is happiness / 25. For
                // example, 60 becomes 70, with mood 2.
                return pet.happiness == Math.min(100, happiness + 10) && pet.status == 1 && pet.mood == pet.happiness / 25;
            }
        }, 5000));
        // Service 1 switches the lock, so the test compares against the value before.
        final boolean locked = GameHud.getInstance().findBuilding(901).locked;
        useBuilding(1);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameHud.getInstance().findBuilding(901).locked != locked;
            }
        }, 5000));
        // The lock of the structure in hand changed (0x2D03): the action key offers nothing now.
        assertEquals(100, GameHud.getInstance().pendingArgs[1]);
    }

    @Test
    public void anObjectPlacedAgainOnAnotherTileGivesBackItsFirstTile() throws IOException {
        // Object 931 (0x1D0B, kind 1: it reserves its tile) on (1,13), then under the same id on (2,13).
        final int first = GameMap.getInstance().effectCounts[13][1];
        final int second = GameMap.getInstance().effectCounts[13][2];
        inject(new byte[] {0x1D, 0x0B, 0, 0, 3, (byte) 0xA3, 0, 0, 0, 0, 1, 1, 13});
        inject(new byte[] {0x1D, 0x0B, 0, 0, 3, (byte) 0xA3, 0, 0, 0, 0, 1, 2, 13});
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                Effect e = (Effect) GameState.getInstance().effects.get(new Integer(931));
                return e != null && e.col == 2;
            }
        }, 5000));
        // Moving the object gives the first tile back its earlier count and adds one to the second
        // tile.
        assertEquals(first, GameMap.getInstance().effectCounts[13][1]);
        assertEquals(second + 1, GameMap.getInstance().effectCounts[13][2]);
        // Taken off the map again (0x1D0D).
        inject(new byte[] {0x1D, 0x0D, 0, 0, 3, (byte) 0xA3});
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !GameState.getInstance().effects.containsKey(new Integer(931));
            }
        }, 5000));
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** Closes menus and dialogs the way the player does (back key). */
    private static void closeAll() {
        // At most 4 back presses, so a screen that will not close does not keep the loop going.
        for (int i = 0; i < 4 && (ScreenManager.getInstance().isOpen(ScreenManager.MENU)
                || ScreenManager.getInstance().isOpen(ScreenManager.DIALOG)); i++) {
            Emulator.press(Emulator.SOFT_RIGHT);
        }
    }

    /** Picks targets in view with the '#' key until the one with this id is chosen. */
    private static void target(final int id) {
        // At most 40 presses, then the assertion fails with the target that was reached.
        for (int i = 0; i < 40 && GameState.getInstance().targetId != id; i++) {
            Emulator.press('#');
        }
        assertEquals(id, GameState.getInstance().targetId);
    }

    /** The fire key on the target until the request with this code goes out. */
    private void act(final short code) {
        // Up to three FIRE presses, each waited on for 1.5 s, until a new request with this code
        // appears.
        final int before = count(code);
        for (int i = 0; i < 3 && count(code) == before; i++) {
            Emulator.press(Emulator.FIRE);
            Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    return count(code) > before;
                }
            }, 1500);
        }
        assertTrue(count(code) > before);
    }

    private int count(int code) {
        int n = 0;
        // Read under the list's lock, because requests may be added while counting.
        synchronized (server.received) {
            for (int i = 0; i < server.received.size(); i++) {
                // Element 0 of each received request is its code, as a Short.
                n += ((Short) ((Object[]) server.received.elementAt(i))[0]).shortValue() == code ? 1 : 0;
            }
        }
        return n;
    }

    /** The message line the HUD shows now. */
    private static String message() {
        try {
            // message is private, so it is read by reflection.
            java.lang.reflect.Field f = GameContext.class.getDeclaredField("message");
            f.setAccessible(true);
            return (String) f.get(GameContext.getInstance());
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

    private void waitUpdate(final int type, final int answer, final int value) {
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                Object[] r = server.lastRequest(BattleController.UPDATE);
                // Fields 1 and 2 are Shorts and field 3 is an Integer; any other type fails the
                // cast.
                return r != null && ((Short) r[1]).shortValue() == type && ((Short) r[2]).shortValue() == answer
                        && ((Integer) r[3]).intValue() == value;
            }
        }, 5000));
    }

    private static void waitMenu(final int id) {
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // A menu still waiting for its answer does not count as open.
                return MenuScreen.getInstance().getScreenId() == id && !MenuScreen.getInstance().blocking;
            }
        }, 5000));
    }

    /** Targets the task NPC 912 and opens its menu (0x1A01): menu 1 with the tasks it gives. */
    private void openTaskMenu() {
        target(912);
        act(BattleController.NPC_SERVICE);
        waitMenu(1);
        assertEquals(912, GameState.getInstance().sceneId);
    }

    /** Chooses the row of the open NPC menu with this label. */
    private void chooseTask(String label) {
        Vector history = GameState.getInstance().messageHistory;
        // Labels come from the latest frame. A label that is not there ends in an
        // ArrayIndexOutOfBoundsException.
        String[] rows = ((ItemData) history.elementAt(history.size() - 1)).descriptions;
        int row = 0;
        while (!rows[row].equals(label)) {
            row++;
        }
        for (int i = 0; i < row; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
    }

    /** The player's task with this id (GameState.taskList), or null. */
    private static Task task(int id) {
        Vector tasks = GameState.getInstance().taskList;
        for (int i = 0; tasks != null && i < tasks.size(); i++) {
            if (((Task) tasks.elementAt(i)).id == id) {
                return (Task) tasks.elementAt(i);
            }
        }
        return null;
    }

    /** The task with this id of the task list shown (0x0F03). */
    private static Object listed(int id) {
        // taskEntries must not be null here.
        Vector tasks = MenuScreen.getInstance().taskEntries;
        for (int i = 0; i < tasks.size(); i++) {
            if (((Task) tasks.elementAt(i)).id == id) {
                return tasks.elementAt(i);
            }
        }
        return null;
    }

    private static boolean hasItem(int itemId) {
        java.util.Enumeration e = GameState.getInstance().bagItems.elements();
        while (e.hasMoreElements()) {
            if (((Item) e.nextElement()).itemId == itemId) {
                return true;
            }
        }
        return false;
    }

    /** Walks with the arrow keys in a straight line to (x, y). */
    private static void walkTo(int x, int y) {
        PlayerCharacter p = PlayerCharacter.instance;
        // Moves along x first and then y, so each call should go in a straight line. Each press is
        // waited on for up to 1 s to change the tile, with at most 40 presses in all.
        for (int i = 0; i < 40 && (p.tileX != x || p.tileY != y); i++) {
            final int fromX = p.tileX;
            final int fromY = p.tileY;
            Emulator.press(p.tileX < x ? Emulator.RIGHT : p.tileX > x ? Emulator.LEFT : p.tileY < y ? Emulator.DOWN : Emulator.UP);
            Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    return PlayerCharacter.instance.tileX != fromX || PlayerCharacter.instance.tileY != fromY;
                }
            }, 1000);
        }
        assertEquals(x, p.tileX);
        assertEquals(y, p.tileY);
    }

    /** Targets the structure, asks for its services (0x1A01) and chooses one of them. */
    private void useBuilding(int service) {
        target(901);
        act(BattleController.BUILDING_ACTION);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                Vector h = GameState.getInstance().messageHistory;
                // Exactly one frame, the structure's, must be in the history.
                return MenuScreen.getInstance().getScreenId() == 1 && h != null && h.size() == 1;
            }
        }, 5000));
        for (int i = 0; i < service; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        // The service index comes back as the answer, with the structure id 901.
        waitUpdate(1, service, 901);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return MenuScreen.getInstance().getScreenId() == 0;
            }
        }, 5000));
    }

    /** An options frame (0x1A01, kind 11) for a scene and level, with one option. */
    private static byte[] frame(int scene, int level) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(0x1A01);
        d.writeInt(scene);
        d.writeInt(level);
        d.writeByte(1);
        d.writeByte(2);
        d.writeUTF("");
        d.writeByte(1);
        d.writeUTF("x");
        d.writeByte(0);
        return bytes.toByteArray();
    }

    /** Hands the client one packet the way the connection does (a batch of one). */
    private static void inject(byte[] packet) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // Batch header: a byte 0, a session id of 0, one packet, then its length and its bytes.
        d.writeByte(0);
        d.writeInt(0);
        d.writeByte(1);
        d.writeShort(packet.length);
        d.write(packet);
        PacketProcessor.getInstance().enqueue(bytes.toByteArray());
    }
}
