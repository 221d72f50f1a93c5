/*
 * Runs chat, party, friend, trade and exchange flows against one other player (the walker) in a
 * single session entered once before all tests. Tests run in name order and build on each other's
 * state: the world-chat flag, the walker's gold spent in the first trade, and the bag items the
 * exchange adds are all relied on later. Each step drives keys through Emulator, then polls client
 * state with Emulator.waitFor. It also counts what the client sent in server.received, keyed by
 * the request code in slot 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.GameServer;

/**
 * Jobs J16-J18 as a player runs them in the world, one after the other in one game: chat, party
 * and friends, trade and exchange; the stand-in's walker (a player of map 1) is the other side.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SocialTest {
    /** The walker's exchange: the first offer's item kind, and the kind each offer takes. */
    private static final int OFFERED = 202;
    private static final int PAID = 201;
    /**
     * The server started with the emulator; lastRequest gives the newest request with a code, its
     * fields from index 1 on.
     */
    private static GameServer server;
    /**
     * Read once after entering; playerMenu and the trade, party and friend checks compare against
     * it.
     */
    private static int walkerId;

    @BeforeClass
    public static void enter() throws Exception {
        server = Emulator.start();
        Emulator.enterWorld();
        // Actors arrive after the world is entered, so the walker is polled for rather than read
        // at once.
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return walker() != null;
            }
        }, 5000));
        walkerId = walker().roleId;
    }

    private static MapActor walker() {
        // The walker is the first actor in mode 2 whose role is not the player's; the actors
        // table's order decides which one if several match.
        for (Enumeration e = GameState.getInstance().actors.elements(); e.hasMoreElements();) {
            MapActor a = (MapActor) e.nextElement();
            if (a.mode == 2 && a.roleId != PlayerCharacter.instance.roleId) {
                return a;
            }
        }
        return null;
    }

    /**
     * Counts every request with this code across the whole session, which is why tests take a
     * count first and compare against it.
     */
    private static int count(short code) {
        int n = 0;
        for (int i = 0; i < server.received.size(); i++) {
            n += ((Short) ((Object[]) server.received.elementAt(i))[0]).shortValue() == code ? 1 : 0;
        }
        return n;
    }

    /**
     * Waits up to 5 s for the session total to reach times, not for times new requests.
     */
    private static boolean requested(final short code, final int times) {
        return Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return count(code) >= times;
            }
        }, 5000);
    }

    private static Vector chatLines() {
        return MessageQueue.getInstance().lines();
    }

    /**
     * True once the chat queue grows past the size taken before the action.
     */
    private static boolean lineArrives(final int before) {
        return Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return chatLines().size() > before;
            }
        }, 5000);
    }

    /**
     * Reads GameContext's private message field, where the game puts its short on-screen tips.
     */
    private static String tip() throws Exception {
        java.lang.reflect.Field f = GameContext.class.getDeclaredField("message");
        f.setAccessible(true);
        return (String) f.get(GameContext.getInstance());
    }

    /** Writes a line in the chat menu (key 0) on channel tab (moved to with the right key). */
    private static void writeChat(int channel, String text) {
        // Key 0 opens the chat menu, screen 42; the tab loop only starts once it is showing.
        Emulator.press('0');
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return MenuScreen.getInstance().getScreenId() == 42;
            }
        }, 5000));
        while (MenuScreen.getInstance().tab != channel) {
            Emulator.press(Emulator.RIGHT);
        }
        // Fire on the tab opens text entry, and typing sends the line.
        Emulator.press(Emulator.FIRE);
        Emulator.type(new String[] {text});
    }

    /**
     * Soft right closes one menu level per press, so nested menus close until none is open.
     */
    private static void closeMenu() {
        while (ScreenManager.getInstance().isOpen(ScreenManager.MENU)) {
            Emulator.press(Emulator.SOFT_RIGHT);
        }
    }

    /** Selects the walker with the select key, opens the menu on it and chooses row. */
    private static void playerMenu(int row) {
        final GameState gs = GameState.getInstance();
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // Each poll presses '#' once more while the target is someone else, cycling
                // targets for up to 20 s.
                if (gs.targetId != walkerId) {
                    Emulator.press('#');
                }
                return gs.targetId == walkerId;
            }
        }, 20000));
        // The fire key opens the target's action overlay (when it is not open yet), then its menu.
        for (int i = 0; i < 2 && !ScreenManager.getInstance().isOpen(ScreenManager.CHOICE); i++) {
            Emulator.press(Emulator.FIRE);
        }
        assertTrue(ScreenManager.getInstance().isOpen(ScreenManager.CHOICE));
        // In these tests row 0 invites to the party, 1 adds a friend, 2 starts a trade and 3 opens
        // the walker's exchange.
        for (int i = 0; i < row; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
    }

    /** Opens a menu from the game menu (35 party, -31 friends) and waits for its content. */
    private static void gameMenu(final int menu) {
        Emulator.gameMenu(menu);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // The screen id appears before its content; waiting until blocking clears keeps
                // count() and the selection from reading an empty list.
                return MenuScreen.getInstance().getScreenId() == menu && !MenuScreen.getInstance().blocking;
            }
        }, 5000));
    }

    @Test
    public void j16aALineComesBackOnItsChannelAndAnEmptyOneIsNotSent() {
        int before = chatLines().size();
        writeChat(2, "hello all");
        assertTrue(requested(BattleController.CHAT, 1));
        // Field 1 is the channel byte and field 2 the text.
        Object[] r = server.lastRequest(BattleController.CHAT);
        assertEquals(new Byte((byte) 2), r[1]);
        assertEquals("hello all", r[2]);
        assertTrue(lineArrives(before));
        MenuLine line = (MenuLine) chatLines().lastElement();
        assertTrue(line.text.endsWith("hello all"));
        // The queued line takes the colour of channel 2.
        assertEquals(Fonts.chatColors[2], line.color);
        // The HUD's chat view takes it too (after the line is queued, GameHud.showMessage).
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                Vector history = GameState.getInstance().chatHistory;
                return history != null && !history.isEmpty() && ((MenuLine) history.lastElement()).text.endsWith("hello all");
            }
        }, 5000));
        // in its channel's colour, not black on the view's black band
        assertEquals(Fonts.chatColors[2], ((MenuLine) GameState.getInstance().chatHistory.lastElement()).color);
        // The chat menu shows the line, selected as the newest (refreshed last).
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // The chat menu lists the queue in order, so the newest line is the last index.
                return MenuScreen.getInstance().getSelected() == chatLines().size() - 1;
            }
        }, 5000));
        // Fire reopens entry and only spaces are typed; the count stays 1 because this is the
        // first chat line of the session and the blank one is not sent.
        Emulator.press(Emulator.FIRE);
        Emulator.type(new String[] {"   "});
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(1, count(BattleController.CHAT));
    }

    @Test
    public void j16bWorldLinesFollowTheSettingAndThePrivateLineIsWhisperedBack() {
        // With world chat off its line (echoed by the server) is not shown; the next line on
        // channel 2 comes after it.
        int before = chatLines().size();
        // With world chat off, the channel 1 line comes back from the server but is dropped;
        // marker on channel 2 shows the echo has been handled.
        LoginHelper.worldChatOn = false;
        writeChat(1, "quiet");
        writeChat(2, "marker");
        assertTrue(lineArrives(before));
        // Exactly one new line, the marker, proves the quiet line was not queued.
        assertEquals(before + 1, chatLines().size());
        assertTrue(((MenuLine) chatLines().lastElement()).text.endsWith("marker"));
        LoginHelper.worldChatOn = true;
        writeChat(1, "loud");
        // Marker took index before, so loud must push the size past before + 1.
        assertTrue(lineArrives(before + 1));
        assertTrue(((MenuLine) chatLines().lastElement()).text.endsWith("loud"));
        // A private line goes to the walker, nearest on the map, and comes back as sent to it;
        // the walker whispers it back (0x3C02).
        writeChat(0, "psst");
        // Marker is at before, loud at before+1, the sent psst at before+2 and the whisper at
        // before+3, so the size must exceed before+3.
        assertTrue(lineArrives(before + 3));
        assertTrue(((MenuLine) chatLines().elementAt(before + 2)).text.endsWith("psst"));
        MenuLine whisper = (MenuLine) chatLines().lastElement();
        // Whispers use colour slot 11 and show the sender's label, a colon, and the text.
        assertEquals(Fonts.chatColors[11], whisper.color);
        assertEquals(walker().label + ":psst", whisper.text);
        closeMenu();
    }

    @Test
    public void j17aTheWalkerJoinsThePartyShowsItsGaugesAndLeavesIt() {
        playerMenu(0);
        final GameState gs = GameState.getInstance();
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // Roster of two, one team index pointing at the walker, and maxValue above zero
                // means the gauge data for the member has arrived, not just the roster.
                return gs.roster != null && gs.roster.size() == 2 && gs.teamIndices != null
                        && gs.teamIndices.length == 1 && ((Packet) gs.roster.elementAt(gs.teamIndices[0])).maxValue > 0;
            }
        }, 5000));
        Packet member = (Packet) gs.roster.elementAt(gs.teamIndices[0]);
        assertEquals(walkerId, member.id);
        assertEquals(100, member.value);
        // wearLevel is 2 while the party has two members and drops to 0 once the party ends.
        assertEquals(2, PlayerCharacter.instance.wearLevel);
        // The party menu lists both; the walker chosen there leaves, and a party of one ends.
        gameMenu(35);
        assertEquals(2, MenuScreen.getInstance().count());
        // The menu's selected index is used as a roster index, so the list rows follow roster
        // order.
        while (((Packet) gs.roster.elementAt(MenuScreen.getInstance().getSelected())).id != walkerId) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // A null roster means the party ended when the walker left, leaving a party of
                // one.
                return gs.roster == null;
            }
        }, 5000));
        assertEquals(0, PlayerCharacter.instance.wearLevel);
        closeMenu();
    }

    @Test
    public void j17bTheWalkerBecomesAFriendOnlyOnce() throws Exception {
        playerMenu(1);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // Waits for an UPDATE request whose field 2 is the short 1, sent after the friend
                // row is chosen.
                return count(BattleController.UPDATE) > 0 && server.lastRequest(BattleController.UPDATE)[2].equals(new Short((short) 1));
            }
        }, 5000));
        gameMenu(-31);
        assertEquals(1, MenuScreen.getInstance().count());
        // The friend list comes from detailList, one entry for the walker, marked online.
        Packet friend = (Packet) GameState.getInstance().detailList.elementAt(0);
        assertEquals(walkerId, friend.id);
        assertTrue(friend.online);
        closeMenu();
        playerMenu(1);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    // A second add brings a tip beginning with the walker's label and a space
                    // instead of a second entry, as the next count shows.
                    return tip().startsWith(walker().label + " ");
                } catch (Exception e) {
                    return false;
                }
            }
        }, 5000));
        gameMenu(-31);
        assertEquals(1, MenuScreen.getInstance().count());
        // The friend chosen in the list leaves it: the list comes again without it.
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return MenuScreen.getInstance().count() == 0;
            }
        }, 5000));
        closeMenu();
    }

    private static boolean tradeWindow(final boolean open) {
        return Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // Dialog type 9 is the trade window; the wait holds once its open state matches
                // the argument.
                return (DialogManager.getInstance().type == 9) == open;
            }
        }, 5000);
    }

    @Test
    public void j18aATradeWithTheWalkerBringsItsGoldAndItems() {
        final int gold = PlayerCharacter.instance.gold;
        playerMenu(2);
        assertTrue(tradeWindow(true));
        // The client asks for the trade with a TRADE_MODE request carrying the walker's id.
        assertEquals(walkerId, ((Integer) server.lastRequest(BattleController.TRADE_MODE)[1]).intValue());
        final GameState gs = GameState.getInstance();
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // The walker offers one stack and confirms; only then is accepting checked.
                return gs.tradeOffer != null && gs.tradeOffer.size() == 1 && DialogManager.getInstance().tradeConfirmed;
            }
        }, 5000));
        assertEquals(50, gs.tradeGold);
        assertEquals(2, ((Item) gs.tradeOffer.elements().nextElement()).amount);
        // Soft left accepts; the client sends TRADE with 9 and the player's gold grows by the
        // walker's 50.
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(tradeWindow(false));
        assertEquals(new Byte((byte) 9), server.lastRequest(BattleController.TRADE)[1]);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return PlayerCharacter.instance.gold == gold + 50;
            }
        }, 5000));
    }

    @Test
    public void j18bATradeIsDeclinedBySettingOrByTheBackKey() {
        // With trades refused by setting, the client answers with TRADE 6 and never sends
        // TRADE_MODE, so no window opens.
        LoginHelper.acceptTrades = false;
        int trades = count(BattleController.TRADE);
        int modes = count(BattleController.TRADE_MODE);
        playerMenu(2);
        assertTrue(requested(BattleController.TRADE, trades + 1));
        assertEquals(new Byte((byte) 6), server.lastRequest(BattleController.TRADE)[1]);
        assertEquals(modes, count(BattleController.TRADE_MODE));
        LoginHelper.acceptTrades = true;
        final int gold = PlayerCharacter.instance.gold;
        playerMenu(2);
        assertTrue(tradeWindow(true));
        // Soft right in an open trade window declines with the same TRADE 6.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(tradeWindow(false));
        assertTrue(requested(BattleController.TRADE, trades + 2));
        assertEquals(new Byte((byte) 6), server.lastRequest(BattleController.TRADE)[1]);
        // A new trade opens afresh after the declined one, and nothing changed hands; the walker
        // has no gold left to offer, and no old gold shows.
        playerMenu(2);
        assertTrue(tradeWindow(true));
        assertTrue(walkerReady());
        // The walker gave its 50 gold in the first trade, and a fresh window must not keep the
        // earlier tradeGold.
        assertEquals(0, GameState.getInstance().tradeGold);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(tradeWindow(false));
        // Nothing was accepted in these three trades, so gold is unchanged.
        assertEquals(gold, PlayerCharacter.instance.gold);
    }

    @Test
    public void j18cTheWalkersExchangeTakesAnOfferOnce() {
        final GameState gs = GameState.getInstance();
        playerMenu(3);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // Row 3 brings dialog 21; fire on it opens the exchange list, screen -55, with the
                // walker's two offers.
                return DialogManager.getInstance().type == 21;
            }
        }, 5000));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return MenuScreen.getInstance().getScreenId() == -55;
            }
        }, 5000));
        assertEquals(2, MenuScreen.getInstance().count());
        final Offer offer = (Offer) gs.offers.elementAt(0);
        // State 0 is an offer not yet taken; fire takes the selected first offer and its state
        // becomes 1.
        assertEquals(0, offer.state);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return offer.state == 1;
            }
        }, 5000));
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // Taking it leaves one item of the offered kind and one of the paid kind in the
                // bag.
                return bagCount(OFFERED) == 1 && bagCount(PAID) == 1;
            }
        }, 5000));
        assertTrue(ScreenManager.getInstance().isOpen(ScreenManager.TEXT));
        Emulator.press(Emulator.FIRE);
        assertFalse(ScreenManager.getInstance().isOpen(ScreenManager.TEXT));
        // A taken offer is not taken again: its text comes, the bag stays as it is.
        int exchanges = count(BattleController.UPDATE);
        // Fire on the taken offer sends one more UPDATE and shows its text, but changes nothing.
        Emulator.press(Emulator.FIRE);
        assertTrue(requested(BattleController.UPDATE, exchanges + 1));
        assertTrue(ScreenManager.getInstance().isOpen(ScreenManager.TEXT));
        Emulator.press(Emulator.FIRE);
        closeMenu();
        // Whatever the server answered has come once a chat line written after it is back.
        int lines = chatLines().size();
        // A chat line round trip comes after the server's answer, so checking the bag afterwards
        // waits out any late change.
        writeChat(2, "after");
        assertTrue(lineArrives(lines));
        closeMenu();
        assertEquals(1, bagCount(OFFERED));
        assertEquals(1, bagCount(PAID));
    }

    private static boolean walkerReady() {
        return Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // Set when the walker has confirmed its side of the trade.
                return DialogManager.getInstance().tradeConfirmed;
            }
        }, 5000);
    }

    @Test
    public void j18dThePlayerOffersAnItemAndGoldAndTheGoodsGoBothWays() {
        final GameState gs = GameState.getInstance();
        final int gold = PlayerCharacter.instance.gold;
        playerMenu(2);
        assertTrue(tradeWindow(true));
        assertTrue(walkerReady());
        // The player's own items are listed (0x5D05): the exchanged one is chosen and offered,
        // then the gold row (-1) takes a typed amount.
        Item mine = null;
        // Picks the player's item of the offered kind from shopItems; with several such items the
        // last one wins.
        for (Enumeration e = gs.shopItems.elements(); e.hasMoreElements();) {
            Item item = (Item) e.nextElement();
            mine = item.itemId == OFFERED ? item : mine;
        }
        // tradeRow holds the highlighted item's id; the gold row is -1 and is reached by moving
        // up.
        while (gs.tradeRow != mine.id) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        while (gs.tradeRow != -1) {
            Emulator.press(Emulator.UP);
        }
        Emulator.press(Emulator.FIRE);
        // Typing 20 on the gold row sets the gold offered; soft left then accepts the trade.
        Emulator.type(new String[] {"20"});
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(tradeWindow(false));
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // After the trade the player has one item of kind 203 from the walker, none of the
                // offered kind, and 20 less gold.
                return bagCount(203) == 1 && bagCount(OFFERED) == 0 && PlayerCharacter.instance.gold == gold - 20;
            }
        }, 5000));
        // The walker has the player's goods: its next offer is that gold and item.
        playerMenu(2);
        assertTrue(tradeWindow(true));
        assertTrue(walkerReady());
        // The walker now offers back the 20 gold and the item it received; soft right declines so
        // nothing moves.
        assertEquals(20, gs.tradeGold);
        assertEquals(OFFERED, ((Item) gs.tradeOffer.elements().nextElement()).itemId);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(tradeWindow(false));
    }

    /**
     * Sums amounts over every bag stack of the kind, so two stacks of one count as two.
     */
    private static int bagCount(int kind) {
        int n = 0;
        Hashtable bag = GameState.getInstance().bagItems;
        for (Enumeration e = bag.elements(); e.hasMoreElements();) {
            Item item = (Item) e.nextElement();
            n += item.itemId == kind ? item.amount : 0;
        }
        return n;
    }
}
