package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

import stubs.GameServer;

/** Jobs J12 (items) and J14 (shops, storage, catalogue) as a player runs them, the stand-in answering. */
public class ItemsTest {
    /**
     * Holds while the game menu is open.
     */
    private static final Emulator.Condition MENU_OPEN = new Emulator.Condition() {
        public boolean holds() {
            return ScreenManager.getInstance().isOpen(ScreenManager.MENU);
        }
    };

    /**
     * Cycles the target list with '#' until the drop lying on (x, y) is the target; a press may wrap
     * past it while a wandering monster leaves the list, so the cycle may take more than one round.
     */
    private static Projectile targetDrop(int x, int y) {
        // At most 40 presses, then the test fails with the tile it was looking for.
        for (int i = 0; i < 40; i++) {
            Projectile d = GameState.getInstance().targetDrop;
            // Target type 5 is a drop, the same value openDropDialog checks.
            if (GameState.getInstance().targetType == 5 && d != null && d.tileX == x && d.tileY == y) {
                return d;
            }
            Emulator.press('#');
        }
        throw new AssertionError("no drop on " + x + "," + y + " in the target list");
    }

    /** The action key on a targeted drop (the target menu, then its action) until its pick-up dialog (menu 1) opens. */
    private static void openDropDialog(long ms) {
        // The first press opens the target menu and the second chooses its action.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return MenuScreen.getInstance().getScreenId() == 1;
            }
        }, ms);
        // The result of the wait above is ignored; these asserts fail with the actual menu id and
        // target type.
        assertEquals(1, MenuScreen.getInstance().getScreenId());
        assertEquals(5, GameState.getInstance().targetType);
    }

    /** The entry named name of a table of items, or null. */
    private static Item named(Hashtable items, String name) {
        // A null table yields null instead of throwing.
        for (Enumeration e = items == null ? null : items.elements(); e != null && e.hasMoreElements();) {
            Item item = (Item) e.nextElement();
            // The name must not be null. Items with a null name never match.
            if (name.equals(item.name)) {
                return item;
            }
        }
        return null;
    }

    /**
     * value must have the same boxed type as the field in the request, because an Integer 201
     * never equals a Short 201.
     */
    private static boolean waitRequest(final GameServer server, final short code, final int field, final Object value) {
        return Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                Object[] r = server.lastRequest(code);
                return r != null && value.equals(r[field]);
            }
        }, 5000);
    }

    /** J12: a drop beside the player is targeted and picked up; its potion goes on the quick bar and is used from there. */
    @Test
    public void pickUpADropAndUseItFromTheQuickBar() throws Exception {
        final GameServer server = Emulator.start();
        Emulator.enterWorld();
        // (5,3) is beside the player, so no walk comes before the dialog.
        final Projectile drop = targetDrop(5, 3);
        openDropDialog(3000);
        Emulator.press(Emulator.FIRE);
        // Field 1 of the pick-up request is the drop's roleId.
        assertTrue(waitRequest(server, BattleController.PICK_UP, 1, new Integer(drop.roleId)));
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                Item potion = named(GameState.getInstance().bagItems, "i201");
                // The pick-up gives 3 potions, and dialog type 8 is the new-item notice.
                return !drop.active && potion != null && potion.amount == 3
                        && ScreenManager.getInstance().isOpen(ScreenManager.DIALOG) && DialogManager.getInstance().type == 8;
            }
        }, 5000));
        // The new-item notice names the item; the chat has the system line of the pick-up.
        assertEquals("i201", DialogManager.getInstance().title);
        // chatLines is private, so it is read by reflection.
        java.lang.reflect.Field chat = GameHud.class.getDeclaredField("chatLines");
        chat.setAccessible(true);
        MenuLine line = (MenuLine) ((java.util.Vector) chat.get(GameHud.getInstance())).lastElement();
        assertTrue(line.text, line.text.indexOf("i201") >= 0);
        Emulator.press(Emulator.FIRE);
        // A free slot of the quick bar (keys 1..8 are slots 0..7) now holds the potion.
        final int[] slot = {-1};
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                for (int i = 0; i < 8; i++) {
                    // A slot with column 4 equal to 3 and column 0 equal to 201; the last match
                    // found wins.
                    if (GameState.getInstance().slotData[i][4] == 3 && GameState.getInstance().slotData[i][0] == 201) {
                        slot[0] = i;
                    }
                }
                return slot[0] >= 0;
            }
        }, 3000));
        // Slots 0 to 7 map to keys '1' to '8'. For example, slot 2 is '1' + 2, which is '3'.
        Emulator.press('1' + slot[0]);
        // Field 1 of the use request is the item id, 201.
        assertTrue(waitRequest(server, BattleController.USE_ITEM, 1, new Integer(201)));
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // One use takes the potions from 3 to 2.
                return named(GameState.getInstance().bagItems, "i201").amount == 2;
            }
        }, 3000));
    }

    /**
     * J12: a drop out of reach makes the player walk to it before the pick-up is offered; then the
     * bag (from the game menu), the sword's tooltip, and the sword put on, seen on the player.
     */
    @Test
    public void walkToAFarDropThenEquipItFromTheBag() throws Exception {
        final GameServer server = Emulator.start();
        Emulator.enterWorld();
        final Projectile sword = targetDrop(0, 0);
        final PlayerCharacter p = PlayerCharacter.instance;
        // At the start, (0,0) is more than 4 tiles away, so the walk must happen before the
        // dialog. That is why the wait below is 10 seconds.
        assertTrue(!p.isInRange(sword, (byte) 4));
        openDropDialog(10000);
        assertTrue(p.isInRange(sword, (byte) 4));
        Object[] early = server.lastRequest(BattleController.PICK_UP);
        // The pick-up is not sent before it is confirmed. There may be no request at all, or only
        // one for another drop.
        assertTrue(early == null || ((Integer) early[1]).intValue() != sword.roleId);
        // The steps reach the server (in their batch) before the pick-up is confirmed.
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                Object[] moves = server.lastRequest(BattleController.MOVES);
                // The last batch of steps has the player's current column in field 2.
                return moves != null && ((Byte) moves[2]).byteValue() == p.tileX;
            }
        }, 5000));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !sword.active && named(GameState.getInstance().bagItems, "i202") != null;
            }
        }, 5000));
        // The pick-up can leave more than one dialog open, so FIRE is pressed until none remain.
        while (ScreenManager.getInstance().isOpen(ScreenManager.DIALOG)) {
            Emulator.press(Emulator.FIRE);
        }
        // The game menu (key 3), its first row: the bag, a page of it from the server.
        Emulator.press('3');
        assertTrue(Emulator.waitFor(MENU_OPEN, 3000));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // Menu 10 lists the bag in shopItems.
                return MenuScreen.getInstance().getScreenId() == 10 && named(GameState.getInstance().shopItems, "i202") != null;
            }
        }, 3000));
        // Field 2 of the bag request is the page; the first request is for page 0.
        assertEquals(0, ((Byte) server.lastRequest(BattleController.BAG)[2]).byteValue());
        // The next page is asked for; with one page of items the server answers page 0 again.
        Emulator.press(Emulator.RIGHT);
        assertTrue(waitRequest(server, BattleController.BAG, 2, new Byte((byte) 1)));
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // blocking goes false when the answer has arrived. Only then does pageIndex show
                // what the server sent.
                return !MenuScreen.getInstance().blocking && GameState.getInstance().pageIndex == 0
                        && named(GameState.getInstance().shopItems, "i202") != null;
            }
        }, 3000));
        // Menu rows are matched by the item's id.
        int row = named(GameState.getInstance().shopItems, "i202").id;
        while (MenuScreen.getInstance().getSelected() != row) {
            Emulator.press(Emulator.DOWN);
        }
        // '0' opens the tooltip (text screen, mode 42). SOFT_RIGHT closes it, and FIRE on the row
        // equips the sword.
        Emulator.press('0');
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return ScreenManager.getInstance().isOpen(ScreenManager.TEXT) && ChatDialog.getInstance().mode == 42;
            }
        }, 3000));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // An equipped sword is no longer in the bag.
                return p.weaponId == 202 && named(GameState.getInstance().bagItems, "i202") == null;
            }
        }, 3000));
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    /** J12: the tooltip of an item with both a job and a class requirement gives each its own row. */
    @Test
    public void tooltipOfAnItemWithAJobAndAClassRequirement() throws Exception {
        Emulator.start();
        Emulator.enterWorld();
        // This item is built locally. No server packet is involved.
        Item item = new Item();
        item.name = "i203";
        item.jobRequirement = 12;
        item.classRequirement = 2;
        GameHud.getInstance().loadTask(item);
        Vector[] rows = GameHud.getInstance().entries;
        Vector lines = new Vector();
        // Across all rows, no line may appear twice, so the job and the class requirement each get
        // a line of their own.
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < rows[i].size(); j++) {
                assertTrue(!lines.contains(rows[i].elementAt(j)));
                lines.addElement(rows[i].elementAt(j));
            }
        }
    }

    /**
     * J14: a shop's page with its capacities and prices; choosing a row asks to confirm the
     * purchase (0x1D33, dialog 101); confirmed without the gold for it, the purchase is refused
     * (0x1D34, dialog 113) and the bag stays as it was.
     */
    @Test
    public void buyInAShopWithoutTheGold() throws Exception {
        final GameServer server = Emulator.start();
        Emulator.enterWorld();
        Emulator.gameMenu(36);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return MenuScreen.getInstance().getScreenId() == 36 && named(GameState.getInstance().shopItems, "i201") != null
                        && MenuScreen.getInstance().count() == 3;
            }
        }, 3000));
        // Capacities (0x1D19) of the open shop; the price table (0x1D99) of its rows.
        assertEquals(8, GameState.getInstance().capacity);
        assertEquals(5, GameState.getInstance().prices[0]);
        Item before = named(GameState.getInstance().bagItems, "i201");
        // A potion missing from the bag counts as 0.
        final int potions = before == null ? 0 : before.amount;
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.dialogOpen(101));
        Emulator.press(Emulator.FIRE);
        // Field 1 of the update request is the dialog answered, here 101.
        assertTrue(waitRequest(server, BattleController.UPDATE, 1, new Short((short) 101)));
        assertTrue(Emulator.dialogOpen(113));
        // With 0 gold the purchase is refused.
        assertEquals(0, PlayerCharacter.instance.gold);
        Item after = named(GameState.getInstance().bagItems, "i201");
        assertEquals(potions, after == null ? 0 : after.amount);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    /**
     * J14: the storage's content; a shop's page shown only while that shop is open; the paid
     * catalogue, whose order stays unpaid (the text message that would pay it is never sent).
     */
    @Test
    public void storageShopPagesAndTheUnpaidCatalogue() throws Exception {
        final GameServer server = Emulator.start();
        Emulator.enterWorld();
        Emulator.gameMenu(-6);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return MenuScreen.getInstance().getScreenId() == -6 && named(GameState.getInstance().storageItems, "i201") != null
                        && MenuScreen.getInstance().count() == 1;
            }
        }, 3000));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.gameMenu(37);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return MenuScreen.getInstance().getScreenId() == 37 && named(GameState.getInstance().shopItems, "i201") != null;
            }
        }, 3000));
        // A page of shop 36 (0x1D03) arriving while shop 37 is open is not shown.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream page = new DataOutputStream(bytes);
        page.writeShort(0x1D03);
        page.writeByte(4);
        page.writeUTF("");
        page.writeByte(0);
        page.writeByte(1);
        page.writeByte(0);
        page.writeInt(1);
        page.writeShort(203);
        page.writeUTF("other");
        page.writeByte(1);
        page.writeShort(1);
        page.writeInt(1);
        page.writeShort(0);
        page.writeByte(0);
        page.writeUTF("");
        ByteArrayOutputStream batch = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(batch);
        // Batch header: a byte 0, the session id, the number of packets (1), then each packet's
        // length and its bytes.
        out.writeByte(0);
        out.writeInt(PacketProcessor.getInstance().sessionId);
        out.writeByte(1);
        out.writeShort(bytes.size());
        out.write(bytes.toByteArray());
        PacketProcessor.getInstance().enqueue(batch.toByteArray());
        // Nothing is expected to change here, so the test waits a fixed second instead of a
        // condition.
        Thread.sleep(1000);
        assertTrue(named(GameState.getInstance().shopItems, "other") == null);
        // The open shop's page is still shown.
        assertTrue(named(GameState.getInstance().shopItems, "i201") != null);
        Emulator.press(Emulator.SOFT_RIGHT);
        // The catalogue (-16) comes as list -11; a chosen entry makes an order that stays unpaid.
        Emulator.gameMenu(-16);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return MenuScreen.getInstance().getScreenId() == -11 && MenuScreen.getInstance().count() == 2;
            }
        }, 3000));
        Emulator.press(Emulator.FIRE);
        assertTrue(waitRequest(server, BattleController.UPDATE, 1, new Short((short) -11)));
        assertTrue(Emulator.dialogOpen(113));
        // The order (0x3B06) took the text-message channel of the row chosen.
        assertEquals("1", GameState.getInstance().selection[5]);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.SOFT_RIGHT);
    }
}
