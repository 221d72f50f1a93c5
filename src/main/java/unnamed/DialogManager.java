package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import game.CMidlet;

/**
 * The modal dialog of layer 7: a text (or list) of a numbered type with confirm and back soft
 * keys. The type stays readable in type/currentType/dialogType while it is open, and priority
 * is kept by GameHud.requestDialog. The answer goes back where the type came from: front-end
 * dialogs act on MenuController and the MIDlet, the trade window (9) and revive (11) send their
 * requests, the portal prompt (1) and the server's prompts (13, 21, 101 purchase, 102 and the lists) answer with
 * BattleController.requestUpdate(type, answer, portal index, option or entry id); other types only close.
 * In the trade window the fire key offers the chosen row of the player's own side (GameState.tradeRow:
 * -1 the gold, typed in the phone's text entry, else a tradable item of 0x5D05) and the left soft
 * key confirms the trade.
 */
public class DialogManager implements CommandListener {
    private static DialogManager instance;

    public int type;
    public int currentType;
    public byte dialogType;
    public byte priority;
    public boolean tradeConfirmed;
    public String title;
    private byte option = -1;
    private String[] lines = new String[0];
    private int top;
    private Vector list;
    private int selected;
    private Displayable canvas;

    /**
     * Created on first use; every caller shares the one instance.
     */
    public static DialogManager getInstance() {
        if (instance == null) {
            instance = new DialogManager();
        }
        return instance;
    }

    /** Shows a dialog of the given type; buttons is the caller's button set (confirm and back here). */
    public void show(byte type, String text, byte buttons) {
        // The type is copied into all three fields so readers of any of them see the open dialog;
        // closed() zeroes all three.
        this.type = type;
        currentType = type;
        dialogType = type;
        title = null;
        option = -1;
        list = null;
        selected = 0;
        top = 0;
        // Text is wrapped to the box's inner width: the box is width() wide and text sits 6 pixels
        // in from each side.
        lines = Hud.wrap(text, width() - 12);
        // Only a new trade window starts unconfirmed; other types leave tradeConfirmed as it was.
        if (type == 9) {
            tradeConfirmed = false;
        }
        ScreenManager.getInstance().open(ScreenManager.DIALOG);
    }

    public void showWithOption(byte type, byte option, String text, byte buttons) {
        show(type, text, buttons);
        // Set after show(), which resets option to -1.
        this.option = option;
    }

    /** A titled list (notices, server lists) whose chosen entry is the answer. */
    public void showList(byte type, String title, Vector entries, byte buttons, boolean reset) {
        show(type, null, buttons);
        // Set after show(), which clears the title and the list.
        this.title = title;
        list = entries;
    }

    /** The new-item notice (GameHud command 8 after 0x1D16): the newest item's name over its description. */
    public void showNewItem() {
        // noticeList must not be empty: lastElement() throws NoSuchElementException on an empty
        // Vector.
        Item item = (Item) GameState.getInstance().noticeList.lastElement();
        show((byte) 8, item.desc, (byte) 2);
        // Set after show(), which clears the title.
        title = item.name;
    }

    /** Puts an item the partner offers into the first free of the trade window's slots. */
    public void addOfferItem(Hashtable offer, Item item, int count) {
        // The partner's count replaces the item's own amount.
        item.amount = count;
        int slot = 0;
        // Slots are filled from 0 up, so a gap is reused first: with slots 0, 1 and 3 taken the
        // item goes to 2.
        while (offer.containsKey(new Integer(slot))) {
            slot++;
        }
        offer.put(new Integer(slot), item);
    }

    /** The dialog layer was closed; a trade window's offers go with it. */
    void closed() {
        // Tested before type is reset below; the partner's offer and gold belong only to the trade
        // window.
        if (type == 9) {
            GameState.getInstance().tradeOffer = null;
            GameState.getInstance().tradeGold = 0;
        }
        priority = 0;
        type = 0;
        currentType = 0;
        dialogType = 0;
        list = null;
    }

    void handleKeys() {
        // The number of rows that scroll: list entries, or wrapped text lines.
        int count = list != null ? list.size() : lines.length;
        GameState s = GameState.getInstance();
        // Checked before the general fire case so that in the trade window fire offers a row
        // instead of answering; only the soft key confirms there.
        if (isTradeWindow() && ScreenManager.pressed(ScreenManager.KEY_FIRE)) {
            offer();
        } else if (ScreenManager.pressed(ScreenManager.KEY_FIRE) || ScreenManager.pressed(ScreenManager.KEY_SOFT)) {
            answer(true);
        } else if (ScreenManager.pressed(ScreenManager.KEY_BACK)) {
            answer(false);
        } else if (isTradeWindow() && (ScreenManager.pressed(ScreenManager.KEY_UP) || ScreenManager.pressed(ScreenManager.KEY_DOWN))) {
            // The gold row (-1) plus one row per tradable item.
            int rows = tradable().size() + 1;
            // Shifting by one maps rows -1..n-1 to 0..n, so the remainder stays non-negative;
            // adding rows-1 steps back. With 3 items (rows 4), down from 2 gives (3+1)%4-1 = -1
            // and up from -1 gives (0+3)%4-1 = 2.
            s.tradeRow = (s.tradeRow + 1 + (ScreenManager.pressed(ScreenManager.KEY_UP) ? rows - 1 : 1)) % rows - 1;
        } else if (ScreenManager.pressed(ScreenManager.KEY_UP)) {
            if (list != null) {
                // Lists wrap around at both ends; plain text only scrolls between its first and
                // last line.
                selected = selected > 0 ? selected - 1 : count - 1;
            } else if (top > 0) {
                top--;
            }
        } else if (ScreenManager.pressed(ScreenManager.KEY_DOWN)) {
            if (list != null) {
                selected = selected < count - 1 ? selected + 1 : 0;
            } else if (top < count - 1) {
                top++;
            }
        }
    }

    /** Closes the dialog and hands the answer to the code its type belongs to. */
    private void answer(boolean yes) {
        // Type and entry are taken before the layer closes, as closed() sets type to 0 and list to
        // null.
        int t = type;
        Object entry = list != null && selected < list.size() ? list.elementAt(selected) : null;
        ScreenManager.getInstance().close(ScreenManager.DIALOG);
        MenuController front = MenuController.getInstance();
        switch (t) {
            // 6 is the own player's death notice (PlayerCharacter.die, 0x0E11 while dead): it
            // only closes
            case 15:
            case 104:
                if (yes) {
                    CMidlet.getInstance().exitGame();
                } else if (t == 15 && front != null) {
                    front.setState((byte) 2);
                }
                break;
            case 100:
                if (yes && front != null && front.actorTable != null) {
                    MapActor role = (MapActor) front.actorTable.get(new Integer(front.selectedIndex));
                    if (role != null) {
                        // The busy flag is set before the delete request for the selected role
                        // goes out.
                        GameContext.getInstance().setBusy(true);
                        BattleController.getInstance().deleteRole(role.roleId);
                    }
                }
                break;
            case 7:
                ScreenManager.getInstance().showFrontEnd();
                break;
            case 110:
                // The server has a newer version (0x02F3): confirm opens its address and ends the game.
                if (yes) {
                    Platform.openUrl(CMidlet.getInstance(), Fonts.updateUrl);
                    CMidlet.getInstance().exitGame();
                }
                break;
            case 9:
                // 9 accepts the trade and 6 cancels it, both sent with the partner's id.
                BattleController.getInstance().requestTrade((byte) (yes ? 9 : 6), GameState.getInstance().tradePartnerId);
                break;
            case 11:
                if (yes) {
                    BattleController.getInstance().requestRevive((byte) 0);
                }
                break;
            case 1:
                // A portal tile's prompt (PlayerCharacter.applyTile): the steps onto it go first.
                if (PlayerCharacter.instance != null) {
                    PlayerCharacter.instance.flushMoves();
                }
                BattleController.getInstance().requestUpdate((short) t, (short) (yes ? 1 : 0),
                        PlayerCharacter.instance != null ? PlayerCharacter.instance.actionCode : 0);
                break;
            case 13:
            case 21:
            case 101:
            case 102:
                // Dialog 21 offers an exchange (0x5D01 type 5): taken up, its rooms (0x3D10) open it.
                if (t == 21) {
                    GameState.getInstance().exchangeRequested = yes;
                }
                BattleController.getInstance().requestUpdate((short) t, (short) (yes ? 1 : 0),
                        t == 13 ? GameState.getInstance().selectedNpc : option);
                break;
            default:
                if (yes && entry instanceof Notice) {
                    // A chosen notice shows its text, or asks for it (it arrives in the text window).
                    Notice notice = (Notice) entry;
                    ChatDialog window = new ChatDialog(notice.title, 0, (byte) t);
                    if (notice.text != null) {
                        window.showText(notice.text);
                    } else {
                        window.show();
                        // Asks by the entry's index and the notice id; the text comes back into
                        // the window already shown.
                        BattleController.getInstance().requestUpdate((short) t, (short) selected, notice.id);
                    }
                } else if (yes && entry != null) {
                    // Entries that are not notices send their index as both the row and the id.
                    BattleController.getInstance().requestUpdate((short) t, (short) selected, selected);
                }
                break;
        }
    }

    /** The player's tradable items (GameState.shopItems, 0x5D05, keyed by their ids) in the order of their ids. */
    private static Vector tradable() {
        return MenuScreen.toVector(GameState.getInstance().shopItems);
    }

    /**
     * Offers the chosen row of the trade window's own side: the gold row opens the phone's number
     * entry; an item (TRADE 4, its id) leaves the tradable list for the offered ones (offeredItems).
     */
    private void offer() {
        GameState s = GameState.getInstance();
        Vector own = tradable();
        // Row -1, or any row past the list, is the gold row.
        if (s.tradeRow < 0 || s.tradeRow >= own.size()) {
            Display display = Display.getDisplay(CMidlet.getInstance());
            // Kept so commandAction can put the game screen back after the text box.
            canvas = display.getCurrent();
            // At most 9 digits, so the largest entry, 999999999, still fits an int.
            TextBox box = new TextBox("", String.valueOf(s.offeredGold), 9, TextField.NUMERIC);
            box.addCommand(new Command(Hud.getInstance().label(1), Command.OK, 1));
            box.addCommand(new Command(Hud.getInstance().label(2), Command.BACK, 1));
            box.setCommandListener(this);
            display.setCurrent(box);
            return;
        }
        Item item = (Item) own.elementAt(s.tradeRow);
        BattleController.getInstance().requestTrade((byte) 4, item.uid);
        // tradable() is rebuilt from shopItems each time, so removing the item here drops it from
        // the list and its row.
        s.shopItems.remove(new Integer(item.id));
        s.offeredItems = (s.offeredItems == null ? "" : s.offeredItems) + item.name + "  ";
        // The list is one shorter now, so the row moves up when it was the last: of 3 items,
        // offering row 2 leaves row 1; offering the only item leaves row -1, the gold row.
        s.tradeRow = Math.min(s.tradeRow, own.size() - 2);
    }

    /** The gold typed for the trade (TRADE 2, the amount) while the trade window is open. */
    public void commandAction(Command c, Displayable d) {
        String text = ((TextBox) d).getString();
        // The game screen comes back whatever command was chosen.
        Display.getDisplay(CMidlet.getInstance()).setCurrent(canvas);
        // A number entry takes a minus too; no gold below 0 is offered.
        if (c.getCommandType() == Command.OK && text.length() > 0 && text.charAt(0) != '-' && isTradeWindow()) {
            GameState.getInstance().offeredGold = Integer.parseInt(text);
            BattleController.getInstance().requestTrade((byte) 2, GameState.getInstance().offeredGold);
        }
    }

    private static int width() {
        return Fonts.screenWidth - 16;
    }

    public void paint(Graphics g) {
        int lh = Hud.lineHeight();
        int w = width();
        int rows = list != null ? list.size() : lines.length;
        if (isTradeWindow()) {
            // Three more rows for the partner, the partner's offers and the own offer, then one
            // per tradable item.
            rows += 3 + tradable().size();
        }
        // The box grows with its rows (one more for a title, plus 12 pixels of padding) but stays
        // two lines and 8 pixels short of the screen height; with a 14-pixel line, 5 rows give
        // 5*14+12 = 82.
        int h = Math.min(Fonts.screenHeight - lh * 2 - 8, (Math.max(rows, 1) + (title != null ? 1 : 0)) * lh + 12);
        int x = 8;
        int y = (Fonts.screenHeight - h) / 2;
        Hud.box(g, x, y, w, h, 0x2A1E12);
        int ty = y + 6;
        g.setFont(Hud.font());
        if (title != null) {
            g.setColor(0xFFD200);
            g.drawString(title, x + w / 2, ty, Graphics.TOP | Graphics.HCENTER);
            ty += lh;
        }
        // Height left for rows below the title, keeping 6 pixels of bottom padding.
        int room = y + h - 6 - ty;
        if (list != null) {
            // Scrolls so the selected entry is the last visible row: with room for 5 rows and
            // entry 7 selected, rows 3 to 7 are drawn.
            int first = Math.max(0, selected - room / lh + 1);
            for (int i = first; i < list.size() && (i - first + 1) * lh <= room; i++) {
                Object e = list.elementAt(i);
                String s = e instanceof Notice ? ((Notice) e).title : String.valueOf(e);
                g.setColor(0xF0E0C0);
                g.drawString(s == null ? "" : s, x + 6, ty + (i - first) * lh, Graphics.TOP | Graphics.LEFT);
                if (i == selected) {
                    Hud.highlight(g, x + 2, ty + (i - first) * lh - 1, w - 4, lh + 1);
                }
            }
        } else {
            // top is held on the last line, and at 0 when there are no lines.
            int n = Hud.drawLines(g, lines, Math.min(top, Math.max(0, lines.length - 1)), x + 6, ty, room, 0xF0E0C0);
            if (isTradeWindow()) {
                // The trade part starts below the n lines drawLines reports.
                drawTrade(g, x + 6, ty + n * lh);
            }
        }
        Hud.getInstance().drawSoftKeys(g, 1, -1, 2);
    }

    private boolean isTradeWindow() {
        return type == 9;
    }

    /**
     * The trade window: partner, gold and the offered items; then the player's side: the gold and
     * items offered, and the tradable items, one row each, the chosen row (tradeRow) highlighted.
     */
    private void drawTrade(Graphics g, int x, int y) {
        GameState s = GameState.getInstance();
        int lh = Hud.lineHeight();
        // The partner's line turns green once tradeConfirmed is set.
        g.setColor(tradeConfirmed ? 0x80FF80 : 0xF0E0C0);
        g.drawString((s.tradePartner == null ? "" : s.tradePartner) + " " + s.tradeGold, x, y, Graphics.TOP | Graphics.LEFT);
        StringBuffer b = new StringBuffer();
        if (s.tradeOffer != null) {
            for (Enumeration e = s.tradeOffer.elements(); e.hasMoreElements(); ) {
                Item item = (Item) e.nextElement();
                b.append(item.name).append(' ').append(item.amount).append("  ");
            }
        }
        g.drawString(b.toString(), x, y + lh, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFD200);
        g.drawString(s.offeredGold + "  " + (s.offeredItems == null ? "" : s.offeredItems), x, y + 2 * lh, Graphics.TOP | Graphics.LEFT);
        Vector own = tradable();
        g.setColor(0xF0E0C0);
        for (int i = 0; i < own.size(); i++) {
            g.drawString(((Item) own.elementAt(i)).name, x, y + (3 + i) * lh, Graphics.TOP | Graphics.LEFT);
        }
        // Rows start 3 lines down, so tradeRow -1, the gold row, highlights the own offer line
        // just above the items.
        Hud.highlight(g, x - 4, y + (3 + s.tradeRow) * lh - 1, width() - 4, lh + 1);
    }
}
