package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import game.CMidlet;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import stubs.GameServer;

/** Jobs J9, J20 and J21 as a player runs them in one game: walking and portals, maps, status. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
    /**
     * Set once for the whole class. The tests share one world and one connection, so each test
     * starts where the previous one left the player.
     */
    private static GameServer server;

    @BeforeClass
    public static void enter() throws Exception {
        server = Emulator.start();
        Emulator.enterWorld();
    }

    private static PlayerCharacter player() {
        return PlayerCharacter.instance;
    }

    /** One step with an arrow key: held until the walk starts (or is refused), then let go and waited out. */
    private static void step(int key) {
        final PlayerCharacter p = player();
        DisplayAccess display = MIDletBridge.getMIDletAccess(CMidlet.getInstance()).getDisplayAccess();
        // Both waits ignore their result. A refused step just lets the 500 ms run out, and the
        // position asserts catch a walk that never happened.
        display.keyPressed(key);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return p.state == 1;
            }
        }, 500);
        display.keyReleased(key);
        // Waiting until the queued actions are empty as well keeps one step from overlapping the
        // next.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return p.state != 1 && p.actions.isEmpty();
            }
        }, 2000);
    }

    private static void steps(int key, int n) {
        for (int i = 0; i < n; i++) {
            step(key);
        }
    }

    /** Row i of the open menu as shown, or null. */
    private static String row(int i) {
        try {
            // rows is read by reflection. Any failure gives null, including an index past the last
            // row, and the polling callers treat null as not shown yet.
            java.lang.reflect.Field f = MenuScreen.class.getDeclaredField("rows");
            f.setAccessible(true);
            return ((MenuLine) ((java.util.Vector) f.get(MenuScreen.getInstance())).elementAt(i)).text;
        } catch (Exception e) {
            return null;
        }
    }

    private static void assertAt(int x, int y) {
        // Compared as "x,y" strings so that a failure shows both coordinates at once.
        assertEquals(x + "," + y, player().tileX + "," + player().tileY);
    }

    private static boolean menuShown(final int id) {
        return Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // Being open is not enough: the menu must also no longer be blocking.
                return ScreenManager.getInstance().isOpen(ScreenManager.MENU) && MenuScreen.getInstance().getScreenId() == id
                        && !MenuScreen.getInstance().blocking;
            }
        }, 5000);
    }

    /** The server's place of the player after its moves arrived: {x, y}. */
    private static boolean serverHasPlayerAt(final int x, final int y) {
        return Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // record() puts the code at index 0, so the request's fields start at 1. Here
                // fields 2 and 3 are read as x and y.
                Object[] r = server.lastRequest(BattleController.MOVES);
                return r != null && ((Byte) r[2]).intValue() == x && ((Byte) r[3]).intValue() == y;
            }
        }, 5000);
    }

    @Test
    public void j09aKeysWalkBlockedTilesAreRefusedAndTheMovesGoOutInABatch() {
        // The start tile after entering. Six steps right take x from 3 to 9, next to the wall.
        assertAt(3, 3);
        // The wall is the column x = 10: the seventh step right is refused.
        steps(Emulator.RIGHT, 6);
        assertAt(9, 3);
        step(Emulator.RIGHT);
        assertAt(9, 3);
        assertTrue(serverHasPlayerAt(9, 3));
        // The six steps right went out in batches of steps (PlayerCharacter.flushMoves every 1.5 s).
        int steps = 0;
        for (int i = 0; i < server.received.size(); i++) {
            Object[] r = (Object[]) server.received.elementAt(i);
            // All MOVES requests so far are summed. Exactly six direction bytes, all 4, show that
            // the refused seventh step was never sent.
            if (((Short) r[0]).shortValue() == BattleController.MOVES) {
                byte[] dirs = (byte[]) r[1];
                for (int k = 0; k < dirs.length; k++) {
                    assertEquals(4, dirs[k]);
                    steps++;
                }
            }
        }
        assertEquals(6, steps);
    }

    @Test
    public void j09bOthersWalkByTheirMovePackets() throws Exception {
        // The stand-in's walker (a player, 0x0408) and its monsters (0x2D19) take a step a second.
        final MapActor walker = otherPlayer();
        assertNotNull(walker);
        final String walkerAt = walker.tileX + "," + walker.tileY;
        final String monstersAt = tiles(GameState.getInstance().pets);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !walkerAt.equals(walker.tileX + "," + walker.tileY) && !monstersAt.equals(tiles(GameState.getInstance().pets));
            }
        }, 15000));
        // The walker leaves (0x1C11 kind 2 status 3, as the stand-in sends on a map change or logout):
        // the frame drops it from the table and from the drawn list.
        assertTrue(GameState.getInstance().visibleMonsters.contains(walker));
        // Built in the shape Client.flush writes: 0, the session id, a packet count of 1, then
        // each packet's length and bytes. The length 8 is code (2) + kind (1) + role id (4) +
        // status (1).
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream d = new java.io.DataOutputStream(bytes);
        d.writeByte(0);
        d.writeInt(PacketProcessor.getInstance().sessionId);
        d.writeByte(1);
        d.writeShort(8);
        d.writeShort(0x1C11);
        d.writeByte(2);
        d.writeInt(walker.roleId);
        d.writeByte(3);
        // Fed straight into the client's queue, as if it had come over the connection.
        PacketProcessor.getInstance().enqueue(bytes.toByteArray());
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !GameState.getInstance().actors.contains(walker) && !GameState.getInstance().visibleMonsters.contains(walker);
            }
        }, 5000));
        // The own player must stay in the table.
        assertNotNull(GameState.getInstance().actors.get(new Integer(player().roleId)));
    }

    private static String tiles(java.util.Hashtable roles) {
        StringBuffer b = new StringBuffer();
        for (java.util.Enumeration e = roles.elements(); e.hasMoreElements();) {
            Role r = (Role) e.nextElement();
            b.append(r.tileX).append(',').append(r.tileY).append(' ');
        }
        return b.toString();
    }

    private static MapActor otherPlayer() {
        java.util.Enumeration e = GameState.getInstance().actors.elements();
        while (e.hasMoreElements()) {
            MapActor a = (MapActor) e.nextElement();
            // Gives the first actor other than the own player, or null once only the player is
            // left.
            if (a != player()) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void j09cAPortalAsksThenBringsTheNextMap() {
        // Below the wall, then right and up onto the portal (18,7) of map 1.
        steps(Emulator.DOWN, 7);
        steps(Emulator.RIGHT, 9);
        steps(Emulator.UP, 3);
        assertAt(18, 7);
        // The view (GameState.bitmapX/Y) scrolled along and still holds the player.
        int screenX = player().posX - GameState.getInstance().bitmapX;
        assertTrue(GameState.getInstance().bitmapX > 0);
        assertTrue(screenX > 0 && screenX < GameMap.getInstance().viewWidth);
        assertTrue(Emulator.dialogShown(1, 5000));
        // Declined: the server keeps the player where it is.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                Object[] r = server.lastRequest(BattleController.UPDATE);
                return r != null && ((Short) r[2]).intValue() == 0;
            }
        }, 5000));
        assertEquals(1, GameMap.getInstance().mapCode);
        // Off and on again, confirmed: map 2, the player on its start tile, map 1's others gone.
        final java.util.Hashtable map1 = GameState.getInstance().pets;
        // Stepping off and back on raises the portal dialog a second time.
        step(Emulator.DOWN);
        step(Emulator.UP);
        assertTrue(Emulator.dialogShown(1, 5000));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // 0x2A02 sets the map code first and places the player (finishLoading) last.
                return GameMap.getInstance().mapCode == 2 && player().tileX == 2 && player().tileY == 5;
            }
        }, 5000));
        Object[] r = server.lastRequest(BattleController.UPDATE);
        assertEquals(new Short((short) 1), r[1]);
        assertEquals(new Integer(0), r[3]);
        assertAt(2, 5);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !GameState.getInstance().pets.isEmpty();
            }
        }, 5000));
        // No key of map 1's table may turn up among map 2's.
        for (java.util.Enumeration e = map1.keys(); e.hasMoreElements();) {
            assertFalse(GameState.getInstance().pets.containsKey(e.nextElement()));
        }
        assertEquals(null, otherPlayer());
        // At index 0 and at no later index: the own player is listed exactly once, and first.
        assertEquals(0, GameState.getInstance().visibleMonsters.indexOf(player()));
        assertEquals(-1, GameState.getInstance().visibleMonsters.indexOf(player(), 1));
        // x goes from 2 to 3, so walking works on the new map.
        step(Emulator.RIGHT);
        assertAt(3, 5);
    }

    @Test
    public void j20aTheWorldMapFromTheQuickBarItsNoticesAreaMapAndPlaces() {
        // Key 1 holds the quick bar's world map command (0x0412): asked for, it comes as 0x2A17.
        Emulator.press('1');
        // r[1] and r[2] are the request's first two fields, after the code at index 0.
        assertTrue(menuShown(-92));
        Object[] r = server.lastRequest(BattleController.WORLD_MAP);
        assertEquals(new Byte((byte) 0), r[1]);
        assertEquals(new Short((short) 2), r[2]);
        assertEquals(2, MenuScreen.getInstance().count());
        // Another map (row 0, map 1): its notice (0x2A18) in the text window.
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return ScreenManager.getInstance().isOpen(ScreenManager.TEXT) && "20x15".equals(Fonts.noticeText);
            }
        }, 5000));
        Emulator.press(Emulator.FIRE);
        // The map the player is on (row 1): its area map (0x2A20) with the map's structure.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // menuShown waits on its own, so one poll of this condition can take up to 5 s.
                return "2".equals(GameMap.getInstance().areaMapTitle) && menuShown(-92)
                        && MenuScreen.getInstance().count() == 1;
            }
        }, 5000));
        assertEquals(new Byte((byte) 1), server.lastRequest(BattleController.WORLD_MAP)[1]);
        // A row of the area map: the places of the map (0x2A19), its portal and its structure.
        Emulator.press(Emulator.FIRE);
        assertTrue(menuShown(-91));
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return MenuScreen.getInstance().count() == 2;
            }
        }, 5000));
        assertEquals(new Integer(1), GameState.getInstance().locationIds.elementAt(0));
        // Back to the game, which walks again.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertFalse(ScreenManager.getInstance().isOpen(ScreenManager.MENU));
        // This ends at (2,5), beside map 2's portal at (1,5), which j20b steps onto.
        step(Emulator.LEFT);
        assertAt(2, 5);
    }

    @Test
    public void j20bTheWorldMapInHandIsNotAskedForAgainUntilTheMapChanges() {
        // The requests recorded so far. Opening the world map again on the same map must add none.
        final int asked = count(BattleController.WORLD_MAP);
        Emulator.press('1');
        assertTrue(menuShown(-92));
        assertEquals(asked, count(BattleController.WORLD_MAP));
        Emulator.press(Emulator.SOFT_RIGHT);
        // Through map 2's portal (1,5) back to map 1: its static objects (0x2A0D, 0x2A11) come along.
        step(Emulator.LEFT);
        assertTrue(Emulator.dialogShown(1, 5000));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameMap.getInstance().mapCode == 1 && GameState.getInstance().structures.containsKey(new Integer(801));
            }
        }, 5000));
        // Map 1 puts the player on its start tile, the same (3,3) that j09a began on.
        assertAt(3, 3);
        Structure building = (Structure) GameState.getInstance().structures.get(new Integer(801));
        assertEquals(3, building.tileX);
        assertEquals(5, building.tileY);
        // The images of the objects (0x2A11) come in the packet after them (0x2A0D).
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                short[] names = GameMap.getInstance().buildingIds;
                return names != null && names.length > 0 && names[0] == 801;
            }
        }, 5000));
        Emulator.press('1');
        assertTrue(menuShown(-92));
        // The map changed, so exactly one new request was sent.
        assertEquals(asked + 1, count(BattleController.WORLD_MAP));
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    private static int count(short code) {
        int n = 0;
        for (int i = 0; i < server.received.size(); i++) {
            // Counts every recorded request with this code since the server started, across all
            // tests.
            n += ((Short) ((Object[]) server.received.elementAt(i))[0]).shortValue() == code ? 1 : 0;
        }
        return n;
    }

    @Test
    public void j21TheStatusScreenShowsTheAttributesTheServerSends() {
        // Key 2 holds the quick bar's status command: menu -7 asks for the attributes (0x0401).
        Emulator.press('2');
        assertTrue(menuShown(-7));
        assertEquals(new Byte((byte) -7), server.lastRequest(BattleController.PAGE)[1]);
        // Waiting for attackMax and for the nickname, the last field, makes sure the whole 0x0401
        // has been applied before the rows are read.
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // the nickname is the last field of 0x0401
                return player().attackMax == 14 && player().label.equals(player().nickname);
            }
        }, 5000));
        assertEquals(10, player().attackMin);
        assertEquals(player().label, player().nickname);
        assertEquals("1", player().mapName);
        // The rows shown: the role's name, its level, its gold, and the attack and defence of 0x0401.
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return player().label.equals(row(0)) && "1".equals(row(1)) && String.valueOf(player().gold).equals(row(5));
            }
        }, 5000));
        // Attack is shown as "min-max" followed by the defence: with min 10 and max 14 the row
        // starts "10-14 ".
        assertEquals("10-14 " + player().defense, row(6));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertFalse(ScreenManager.getInstance().isOpen(ScreenManager.MENU));
    }
}
