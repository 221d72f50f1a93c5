package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import game.CMidlet;

/**
 * The in-game menu of layer 3: one numbered menu at a time (bag 10, tasks 63 and task detail
 * -127, status -7, party 35, friends -31/-32/-33, shops 36-39 and -81, storage -6, chat 42, NPC
 * frames 1/-39/-43/-44, locations -91, maps -92, the game menu 40, the settings 41 ...). It shows a text and the
 * rows of the list the packets put in GameState, moves the selection with the keys, pages, sends
 * the request of a chosen row and closes back to the game. Opening a menu whose content comes
 * from the server sends BattleController.requestPage(menu); choosing a row sends
 * requestUpdate(menu, row, id of the row) unless the menu has its own request.
 */
public class MenuScreen implements CommandListener {
    public static MenuScreen instance;
    /** Tab of the catalogue shop -81 (1 and 4 are the server's pages). */
    public static int shopTab = 1;

    /** Menus filled by the server after the request sent on opening. */
    private static final int[] REQUESTED = {63, -7, 35, -31, -32, -33, 36, 37, 38, 39, -6, -16, -81, -91};

    private int screenId;
    private int returnId;
    public String title;
    private String text;
    private String[] textLines = new String[0];
    private int textTop;
    private Object source;
    private final Vector rows = new Vector();
    private final Vector entries = new Vector();
    private int selected;
    private int state;
    /**
     * Soft-key labels left, middle, right, as setButtons() takes them. open() resets them to this
     * default.
     */
    private int[] buttons = {1, -1, 2};
    private Displayable canvas;

    public boolean blocking;
    /** Layers the callers close by number: the text window, this menu, and the loading layer
     *  closed once awaited data is in. */
    public int textLayer = ScreenManager.TEXT;
    public int menuLayer = ScreenManager.MENU;
    public int loadingLayer = ScreenManager.LOADING;
    public int lastOpenedId;
    public int listTop;
    public int listCount;
    public short count;
    public short visibleRows;
    public int scrollIndex;
    public int scrollOffset;
    public Object selectedIndex = new Integer(0);
    public int tab;
    public int panelId;
    public int panelMode;
    public int pendingCount;
    public Object pageArg;
    public Object statusPanel;
    public String questTitle;
    public byte savedTop;
    public byte savedCount;
    public Vector taskEntries;
    /** The list parts of the menu; here the menu is its own grid, panel and list. */
    public MenuScreen grid = this;
    public MenuScreen panel = this;
    public MenuScreen menuList = this;

    public static MenuScreen getInstance() {
        if (instance == null) {
            instance = new MenuScreen();
        }
        // The handlers reach the menu's selection and page through GameState too.
        GameState.getInstance().selector = instance;
        GameState.getInstance().pager = instance;
        return instance;
    }

    /** Opens menu id with a title; the menu layer is opened if it is not. */
    public void open(byte id, String title) {
        screenId = id;
        // A freshly opened menu has nowhere to return to, so back() closes the layer instead of
        // going back to a list.
        returnId = 0;
        lastOpenedId = id;
        panelId = id;
        this.title = title;
        text = null;
        source = null;
        textTop = 0;
        selected = 0;
        listTop = 0;
        tab = 0;
        state = 0;
        blocking = false;
        buttons = new int[] {1, -1, 2};
        ScreenManager.getInstance().open(ScreenManager.MENU);
        // NPC frames take their text from the last message rather than from a row source.
        if (id == 1 || id == -39 || id == -43 || id == -44) {
            text = GameState.getInstance().messageText;
        }
        // fill() runs before the request, so blocking is only set when no rows are already known
        // for this menu.
        fill();
        for (int i = 0; i < REQUESTED.length; i++) {
            if (REQUESTED[i] == id) {
                // Waits (no row keys) while nothing is there to show yet.
                blocking = rows.isEmpty();
                BattleController.getInstance().requestPage(id);
            }
        }
        // The bag waits for the page its opener asks for (BattleController.requestBag); the
        // catalogue (-16) is shown when its answer finds waitingKey set.
        blocking = blocking || id == 10;
        GameState.getInstance().waitingKey = id == -16;
    }

    /** The menu layer was closed. */
    void closed() {
        if (screenId == -92 || screenId == -91) {
            // The map screens end: the game takes the keys again (GameHud.openWorldMap set state 1).
            GameHud.getInstance().state = 0;
            GameHud.getInstance().phase = 0;
        }
        screenId = 0;
        source = null;
        blocking = false;
        statusPanel = null;
        // rows and entries are always emptied and filled together, so index i of one matches index
        // i of the other.
        rows.removeAllElements();
        entries.removeAllElements();
    }

    public int getScreenId() {
        return screenId;
    }

    public int getScreen() {
        return screenId;
    }

    /** Empties the list shown (the menu stays open). */
    public void clear() {
        source = null;
        text = null;
        selected = 0;
        listTop = 0;
        fill();
    }

    public void setState(byte state) {
        this.state = state;
        // State 20 of the chat menu follows the newest line.
        if (state == 20) {
            fill();
            // With no rows this asks for row -1, which select() clamps to 0.
            select(rows.size() - 1);
        }
    }

    // ---- filling the list -------------------------------------------------------------------

    public void showBag() {
        show(GameState.getInstance().shopItems);
    }

    public void showShop(Hashtable items, int mode) {
        show(items);
    }

    public int getShopMode() {
        // For the catalogue shop the server's tab is the mode; any other menu reports its own id.
        return screenId == -81 ? shopTab : screenId;
    }

    public void showStorage(Hashtable items) {
        show(items);
    }

    public void showItems(Hashtable items, int selectedRow) {
        show(items);
        select(selectedRow);
    }

    public void setItems(Object items) {
        show(items);
    }

    public void showList(byte id, Object list) {
        if (screenId != id) {
            // Switching to another menu resets selection and scroll; the current title is carried
            // over.
            open(id, title);
        }
        show(list);
    }

    public void showContacts(Vector contacts, boolean reset) {
        GameState.getInstance().detailList = contacts;
        if (reset) {
            selected = 0;
            listTop = 0;
        }
        show(contacts);
    }

    public void showTaskList() {
        // Rows kept in taskEntries win over GameState.taskList, so back() from a detail shows the
        // same rows.
        show(taskEntries != null ? taskEntries : GameState.getInstance().taskList);
    }

    /** Picks the task detail at index of GameState.detailList; reset scrolls its text to the top. */
    public void openTaskDetail(short index, boolean reset) {
        Vector details = GameState.getInstance().detailList;
        // A null list or an index past its end keeps the task picked before.
        if (details != null && index < details.size()) {
            source = details.elementAt(index);
        }
        if (reset) {
            textTop = 0;
        }
    }

    /** Shows the picked task detail as menu -127; back returns to the list it came from. */
    public void showTaskDetail() {
        ScreenManager.getInstance().open(ScreenManager.MENU);
        savedTop = (byte) listTop;
        savedCount = (byte) listCount;
        // Calling this again while a detail is shown keeps the first returnId, so back still leads
        // to the list and not to a detail.
        if (screenId != -127) {
            returnId = screenId;
            screenId = -127;
        }
        fill();
        blocking = false;
    }

    public void refreshTaskDetail(short index) {
        if (screenId == -127) {
            openTaskDetail(index, false);
            fill();
        }
    }

    public void showDialog(String title, Object detail) {
        open((byte) 1, title);
        // A detail that is not a String shows no text. The empty row list then lets the text
        // scroll.
        text = detail instanceof String ? (String) detail : null;
        show(new Vector());
    }

    public void setOptions(String[] options, String title, byte selectedRow) {
        // A null or empty title keeps the current one.
        if (title != null && title.length() > 0) {
            this.title = title;
        }
        show(options);
        select(selectedRow);
    }

    public void showMessage(byte id, String message) {
        if (screenId != id) {
            open(id, title);
        }
        text = message;
        fill();
        blocking = false;
    }

    public void setListItems(Object list) {
        show(list);
    }

    /** Shows at most max entries of list, from entry first on. */
    public void setListItems(Object list, int first, int max) {
        Vector all = toVector(list);
        Vector part = new Vector();
        // A first past the end or a max of 0 or less shows an empty list.
        for (int i = first; i < all.size() && part.size() < max; i++) {
            part.addElement(all.elementAt(i));
        }
        show(part);
    }

    public Object getListItems() {
        return source;
    }

    /** Soft-key labels (GameUIDict ids, negative = none). */
    public void setButtons(int left, int middle, int right) {
        buttons = new int[] {left, middle, right};
    }

    public void openList(short[] keys, short selectedRow, int top) {
        // With fewer than three keys the soft keys stay as they were.
        if (keys != null && keys.length >= 3) {
            setButtons(keys[0], keys[1], keys[2]);
        }
        listTop = top;
        select(selectedRow);
    }

    /** Asks for the page again (after an item of it changed). */
    public void openPage(int page, Object arg) {
        pageArg = arg;
        GameState.getInstance().pageIndex = (byte) page;
        // Row keys wait until the answer arrives through show() or another call that clears
        // blocking.
        blocking = true;
        // The bag asks for the numbered page; other menus ask for the whole menu again, and the
        // page is kept only in GameState.pageIndex.
        if (screenId == 10) {
            BattleController.getInstance().requestBag((byte) 1, (byte) page, 0);
        } else {
            BattleController.getInstance().requestPage((byte) screenId);
        }
    }

    public void setPage(byte page) {
        GameState.getInstance().pageIndex = page;
    }

    /** After a row was removed: count rows, the selection and the first row shown. */
    public void setPage(int count, int selectedRow, short top) {
        this.count = (short) count;
        listTop = top;
        fill();
        select(selectedRow);
    }

    /** Back to the first rows and no selection of an old list. */
    public void resetPage(int page, int limit, int mode) {
        selected = 0;
        listTop = 0;
        GameState.getInstance().pageIndex = (byte) (page - 1);
        fill();
    }

    public void setScroll(short top) {
        textTop = top;
    }

    public void loadDetails(Hashtable items, int id) {
        show(items);
        // If several items share the id, the last one found stays selected.
        for (int i = 0; i < entries.size(); i++) {
            if (entries.elementAt(i) instanceof Item && ((Item) entries.elementAt(i)).id == id) {
                select(i);
            }
        }
    }

    public void refresh(Object list, Object selection) {
        show(list);
        if (selection instanceof Integer) {
            select(((Integer) selection).intValue());
        }
    }

    public Object currentSelection() {
        return new Integer(selected);
    }

    public void refresh() {
        fill();
    }

    /** A new NPC frame: its options replace the list. */
    public void rebuild() {
        source = null;
        fill();
    }

    /** The status values changed. */
    public void refreshLayout() {
        fill();
        blocking = false;
    }

    /** An NPC frame arrived: its text replaces the shown one. */
    public void update() {
        if (screenId == 1 || screenId == -39 || screenId == -43 || screenId == -44) {
            text = GameState.getInstance().messageText;
        }
        fill();
    }

    public void refreshChannel(byte channel) {
        if (screenId == 42) {
            fill();
            select(rows.size() - 1);
        }
    }

    public String describe(Packet row) {
        return String.valueOf(row.level);
    }

    // ---- selection ----------------------------------------------------------------------------

    public boolean hasSelection() {
        // This is false for an empty list, where selected is 0 but there is no entry 0.
        return selected >= 0 && selected < entries.size();
    }

    public int getSelected() {
        return selected;
    }

    public int getSelectedIndex() {
        return selected;
    }

    public byte getSelectedRow() {
        return (byte) selected;
    }

    public int count() {
        return rows.size();
    }

    private void select(int row) {
        // The second clamp to 0 is needed because an empty list makes rows.size() - 1 equal -1.
        selected = row < 0 ? 0 : row;
        if (selected >= rows.size()) {
            selected = rows.size() - 1;
        }
        if (selected < 0) {
            selected = 0;
        }
        int fit = fit();
        // The first row shown moves only as far as needed to keep the selection visible. With fit
        // 5, listTop 0 and selected 7, listTop becomes 3.
        if (selected < listTop) {
            listTop = selected;
        } else if (selected >= listTop + fit) {
            listTop = selected - fit + 1;
        }
        // A new Integer each time, so GameState readers see the current row.
        selectedIndex = new Integer(selected);
        scrollIndex = selected;
    }

    private void show(Object list) {
        // Any list that arrives ends the wait for it.
        source = list;
        fill();
        blocking = false;
    }

    /** Rebuilds the text and rows of the open menu from its source in GameState. */
    private void fill() {
        rows.removeAllElements();
        entries.removeAllElements();
        statusPanel = screenId == -7 ? this : null;
        panelMode = tab;
        Object list = source;
        // Chat, status, game menu, settings and skills rebuild their list on every fill and ignore
        // source. The task detail (-127) shows only text and no rows.
        if (screenId == 42) {
            list = MessageQueue.getInstance().lines();
        } else if (screenId == -7) {
            list = statusLines();
        } else if (screenId == 40) {
            list = MenuCommands.getInstance().labels();
        } else if (screenId == 41) {
            list = MenuCommands.getInstance().options();
        } else if (screenId == 61) {
            list = skills();
        } else if (screenId == -127) {
            text = taskText(source instanceof Task ? (Task) source : null);
            list = null;
        } else if (screenId == -26) {
            text = GameState.getInstance().sceneName;
        } else if (screenId == 35 && list == null) {
            list = GameState.getInstance().roster;
        } else if (screenId == -55 && list == null) {
            // The exchange (0x3D10): its offers, which 0x3D02 finds by the selected row.
            list = GameState.getInstance().offers;
        } else if (screenId == -92 && list == null) {
            // The world map's maps or the area map's entries, as GameHud.openMapList picked them.
            list = GameHud.getInstance().mapNames;
        } else if (list == null && (screenId == 1 || screenId == -39 || screenId == -43 || screenId == -44)) {
            list = npcOptions();
        }
        Vector all = toVector(list);
        for (int i = 0; i < all.size(); i++) {
            Object entry = all.elementAt(i);
            entries.addElement(entry);
            rows.addElement(label(entry));
        }
        // The width leaves the 6-pixel margin that paint() draws the text at, on both sides.
        textLines = Hud.wrap(text, Fonts.screenWidth - 12);
        listCount = rows.size();
        count = (short) rows.size();
        visibleRows = (short) Math.min(fit(), rows.size());
        // Re-clamps the old selection to the new row count.
        select(selected);
    }

    /** Labels of the last NPC frame with options (kinds 10 and 11). */
    private Object npcOptions() {
        Vector history = GameState.getInstance().messageHistory;
        if (history == null || history.isEmpty()) {
            return null;
        }
        // Every entry of messageHistory must be an ItemData. A different type throws
        // ClassCastException here.
        ItemData frame = (ItemData) history.elementAt(history.size() - 1);
        // The frame's label becomes the text only when no text is set yet.
        if (frame.label != null && (text == null || text.length() == 0)) {
            text = frame.label;
        }
        return frame.descriptions;
    }

    /** The skill screen's rows: the skills (0x0E02/0x0E03), then the other list's (GameState.bag). */
    private Vector skills() {
        // Skills come first, so a row index below inventory.size() is always a skill from that
        // list. handleKeys() relies on this.
        Vector v = toVector(GameState.getInstance().inventory);
        Vector other = toVector(GameState.getInstance().bag);
        for (int i = 0; i < other.size(); i++) {
            v.addElement(other.elementAt(i));
        }
        return v;
    }

    private Vector statusLines() {
        PlayerCharacter p = PlayerCharacter.instance;
        Vector v = new Vector();
        // With no player character the status menu has no rows.
        if (p != null) {
            Role r = p;
            v.addElement(p.label);
            v.addElement(String.valueOf(r.level));
            v.addElement(r.hitPoints + "/" + r.maxHitPoints);
            v.addElement(r.manaPoints + "/" + r.maxManaPoints);
            v.addElement(String.valueOf(p.exp));
            v.addElement(String.valueOf(p.gold));
            v.addElement(p.attackMin + "-" + p.attackMax + " " + p.defense);
            v.addElement(p.strength + " " + p.agility + " " + p.luck);
        }
        return v;
    }

    private String taskText(Task t) {
        if (t == null) {
            return null;
        }
        StringBuffer b = new StringBuffer();
        // Falls back to questTitle, then to an empty line, so the name line is never "null".
        b.append(t.name != null ? t.name : (questTitle != null ? questTitle : "")).append('\n');
        if (t.description != null) {
            b.append(t.description).append('\n');
        }
        for (int i = 0; t.itemTexts != null && i < t.itemTexts.length; i++) {
            if (t.itemTexts[i] != null) {
                b.append(t.itemTexts[i]).append('\n');
            }
        }
        return b.toString();
    }

    /** The entries of a Vector, of a Hashtable (ordered by Integer key) or of an array. */
    static Vector toVector(Object list) {
        // Always a new Vector, so changes made to it never reach the source list. null and any
        // other type give an empty Vector.
        Vector v = new Vector();
        if (list instanceof Vector) {
            Vector src = (Vector) list;
            for (int i = 0; i < src.size(); i++) {
                v.addElement(src.elementAt(i));
            }
        } else if (list instanceof Hashtable) {
            Vector keys = new Vector();
            for (Enumeration e = ((Hashtable) list).keys(); e.hasMoreElements(); ) {
                Object k = e.nextElement();
                int at = keys.size();
                // Insertion sort by Integer key: keys enumerated 3, 1, 2 end up 1, 2, 3. A
                // non-Integer key is appended where it came, and an Integer key does not move past
                // it.
                while (k instanceof Integer && at > 0 && keys.elementAt(at - 1) instanceof Integer
                        && ((Integer) keys.elementAt(at - 1)).intValue() > ((Integer) k).intValue()) {
                    at--;
                }
                keys.insertElementAt(k, at);
            }
            for (int i = 0; i < keys.size(); i++) {
                // Values in key order, because Hashtable enumeration order is unspecified.
                v.addElement(((Hashtable) list).get(keys.elementAt(i)));
            }
        } else if (list instanceof Object[]) {
            Object[] a = (Object[]) list;
            for (int i = 0; i < a.length; i++) {
                v.addElement(a[i]);
            }
        }
        return v;
    }

    private MenuLine label(Object entry) {
        MenuLine line = new MenuLine();
        line.color = 0xFFFFFF;
        if (entry instanceof MenuLine) {
            // A MenuLine is shown as it is, with its own colour.
            return (MenuLine) entry;
        } else if (entry instanceof Item) {
            Item item = (Item) entry;
            // The amount is shown only above 1 and the price only above 0: "Potion 3 20".
            line.text = item.amount > 1 ? item.name + " " + item.amount : item.name;
            if (item.price > 0) {
                line.text = line.text + " " + item.price;
            }
        } else if (entry instanceof Packet) {
            Packet p = (Packet) entry;
            line.text = p.name + " " + p.level;
            // Offline entries are greyed only in the friends menus -33 to -31. Elsewhere a Packet
            // row is always white.
            line.color = p.online || screenId < -33 || screenId > -31 ? 0xFFFFFF : 0x909090;
        } else if (entry instanceof Task) {
            line.text = ((Task) entry).name;
            line.color = ((Task) entry).completed ? 0x80FF80 : 0xFFFFFF;
        } else if (entry instanceof Notice) {
            line.text = ((Notice) entry).title;
        } else if (entry instanceof Offer) {
            // Rooms have a name, offers only a description.
            line.text = ((Offer) entry).name != null ? ((Offer) entry).name : ((Offer) entry).description;
        } else if (entry instanceof ItemData) {
            line.text = ((ItemData) entry).label;
        } else if (entry instanceof BuffRecord) {
            // A skill and the quick-bar key holding it; those of the other list are greyed.
            BuffRecord skill = (BuffRecord) entry;
            // slotIndex counts from 0, but the key is shown from 1: slotIndex 0 shows "name 1". A
            // negative slotIndex shows the name alone.
            line.text = skill.slotIndex >= 0 ? skill.name + " " + (skill.slotIndex + 1) : skill.name;
            line.color = skill.fromWorld ? 0x909090 : 0xFFFFFF;
        } else if (entry instanceof String[]) {
            line.text = ((String[]) entry).length > 0 ? ((String[]) entry)[0] : "";
        } else {
            line.text = String.valueOf(entry);
        }
        // Graphics.drawString throws on a null string, so every row needs a text.
        if (line.text == null) {
            line.text = "";
        }
        return line;
    }

    private static int idOf(Object entry, int row) {
        if (entry instanceof Item) {
            return ((Item) entry).id;
        } else if (entry instanceof Packet) {
            return ((Packet) entry).id;
        } else if (entry instanceof Task) {
            return ((Task) entry).id;
        } else if (entry instanceof Notice) {
            return ((Notice) entry).id;
        } else if (entry instanceof Offer) {
            return ((Offer) entry).id;
        } else if (entry instanceof Integer) {
            return ((Integer) entry).intValue();
        }
        // An entry type without an id falls back to its row index.
        return row;
    }

    // ---- keys ---------------------------------------------------------------------------------

    void handleKeys() {
        // Rebuilding on every key pass shows GameState changes without a separate refresh call.
        fill();
        int fit = fit();
        boolean left = ScreenManager.pressed(ScreenManager.KEY_LEFT);
        // Back and fire are checked before blocking, so a waiting menu can still be left. The chat
        // and bag keys below also come before the blocking return.
        if (ScreenManager.pressed(ScreenManager.KEY_BACK)) {
            back();
        } else if (ScreenManager.pressed(ScreenManager.KEY_FIRE) || ScreenManager.pressed(ScreenManager.KEY_SOFT)) {
            choose();
        } else if (screenId == 42 && Fonts.channelNames != null && Fonts.channelNames.length > 0
                && (left || ScreenManager.pressed(ScreenManager.KEY_RIGHT))) {
            // The chat menu's left and right keys pick the channel a written line goes to.
            tab = (tab + (left ? Fonts.channelNames.length - 1 : 1)) % Fonts.channelNames.length;
        } else if (screenId == 10 && !blocking && hasSelection() && ScreenManager.pressed(1)) {
            // The bag's 0 key asks for the chosen item's details (0x1D26).
            BattleController.getInstance().requestUpdate((short) 10, (short) selected, idOf(entries.elementAt(selected), selected));
        } else if (screenId == 10 && !blocking && (left || ScreenManager.pressed(ScreenManager.KEY_RIGHT))) {
            // The bag's left and right keys ask for the page before or after (0x1D02; the server keeps it in range).
            openPage(Math.max(0, GameState.getInstance().pageIndex + (left ? -1 : 1)), pageArg);
        } else if (blocking) {
            return;
        } else if (screenId == 61 && selected < GameState.getInstance().inventory.size()
                && GameContext.getInstance().pressedSlot() >= 0) {
            // The skill screen: a quick-bar key (1-8) pressed on a skill puts it on that key.
            GameHud.getInstance().assignSkillSlot(selected,
                    (byte) (GameHud.getInstance().activeBar * 13 + GameContext.getInstance().pressedSlot()));
        } else if (rows.isEmpty()) {
            // A text without rows scrolls.
            if (ScreenManager.pressed(ScreenManager.KEY_UP) && textTop > 0) {
                textTop--;
            } else if (ScreenManager.pressed(ScreenManager.KEY_DOWN) && textTop < textLines.length - 1) {
                textTop++;
            }
        } else if (ScreenManager.pressed(ScreenManager.KEY_UP)) {
            // Up from the first row wraps to the last one; down from the last wraps to the first.
            select(selected > 0 ? selected - 1 : rows.size() - 1);
        } else if (ScreenManager.pressed(ScreenManager.KEY_DOWN)) {
            select(selected < rows.size() - 1 ? selected + 1 : 0);
        } else if (left) {
            // Left and right move by one screen of rows. Right stops listTop where the last page
            // is full: 12 rows with fit 5 stop at 7.
            listTop = Math.max(0, listTop - fit);
            select(Math.max(0, selected - fit));
        } else if (ScreenManager.pressed(ScreenManager.KEY_RIGHT)) {
            listTop = Math.min(Math.max(0, rows.size() - fit), listTop + fit);
            select(Math.min(rows.size() - 1, selected + fit));
        }
    }

    private void back() {
        // Back from a task detail restores the list's saved first row and selects that row.
        if (screenId == -127 && returnId != 0) {
            screenId = returnId;
            returnId = 0;
            source = null;
            text = null;
            listTop = savedTop;
            if (screenId == 63) {
                // The task list's rows (0x0F03) are kept in taskEntries, not found by fill().
                showTaskList();
            } else {
                fill();
            }
            select(savedTop);
            return;
        }
        ScreenManager.getInstance().close(ScreenManager.MENU);
    }

    /** The row chosen with the fire or left soft key. */
    private void choose() {
        // The chat menu's fire opens text entry even with no rows.
        if (screenId == 42) {
            enterChat();
            return;
        }
        if (!hasSelection()) {
            return;
        }
        Object entry = entries.elementAt(selected);
        int id = idOf(entry, selected);
        // The skill entry must be checked before the generic open below, because it waits for the
        // server instead of opening.
        if (screenId == 40 && MenuCommands.getInstance().idAt(selected) == 61) {
            // The skill screen is asked for; the server's answer (0x0420) opens it.
            blocking = true;
            BattleController.getInstance().requestPage((byte) 61);
        } else if (screenId == 40) {
            // The chosen row's label becomes the new menu's title. The bag also asks for its first
            // page.
            open((byte) MenuCommands.getInstance().idAt(selected), ((MenuLine) rows.elementAt(selected)).text);
            if (screenId == 10) {
                BattleController.getInstance().requestBag((byte) 1, (byte) 0, 0);
            }
        } else if (screenId == 41) {
            MenuCommands.getInstance().changeOption(selected);
        } else if (screenId == 10 && entry instanceof Item) {
            BattleController.getInstance().sendUseItem(id, (byte) 0, 0);
        } else if (screenId == 1 && GameState.getInstance().targetType == 5 && GameState.getInstance().targetDrop != null
                && source instanceof String[]) {
            BattleController.getInstance().sendPickUp(GameState.getInstance().targetDrop.roleId);
            ScreenManager.getInstance().close(ScreenManager.MENU);
        } else if (screenId == -92) {
            GameHud.getInstance().chooseMapRow(selected);
        } else if (screenId == -55) {
            // An exchange offer: its text (0x3D02) comes into the text window.
            new ChatDialog(((MenuLine) rows.elementAt(selected)).text, 0, (byte) -55).show();
            BattleController.getInstance().requestUpdate((short) screenId, (short) selected, id);
        } else {
            // Menu 1 and menus -39 to -44 send the scene id in place of the row's id.
            int target = screenId == 1 || screenId < -38 && screenId > -45 ? GameState.getInstance().sceneId : id;
            // The task list waits for its detail.
            blocking = screenId == 63;
            BattleController.getInstance().requestUpdate((short) screenId, (short) selected, target);
        }
    }

    /** Chat menu: the phone's text entry; an empty line is not sent. */
    private void enterChat() {
        Display display = Display.getDisplay(CMidlet.getInstance());
        // The game's current screen is kept so that commandAction can return to it.
        canvas = display.getCurrent();
        // A chat line holds at most 60 characters.
        javax.microedition.lcdui.TextBox box = new javax.microedition.lcdui.TextBox(title == null ? "" : title, "", 60,
                TextField.ANY);
        box.addCommand(new Command(Hud.getInstance().label(1), Command.OK, 1));
        box.addCommand(new Command(Hud.getInstance().label(2), Command.BACK, 1));
        box.setCommandListener(this);
        display.setCurrent(box);
    }

    public void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.OK) {
            // A line of only spaces trims to empty and is not sent.
            String line = ((javax.microedition.lcdui.TextBox) d).getString().trim();
            if (line.length() > 0) {
                // The tab picked with left and right is the channel.
                BattleController.getInstance().sendChat((byte) tab, line);
            }
        }
        // OK and back both return to the saved screen.
        Display.getDisplay(CMidlet.getInstance()).setCurrent(canvas);
    }

    // ---- drawing ------------------------------------------------------------------------------

    private int textHeight() {
        // Above rows the text takes at most 3 lines. Without rows it takes up to 99, which in
        // practice means all of it.
        return Math.min(textLines.length, rows.isEmpty() ? 99 : 3) * Hud.lineHeight();
    }

    /** Rows that fit under the title and the text. */
    private int fit() {
        int h = Fonts.screenHeight - Hud.lineHeight() * 3 - 8 - textHeight();
        return Math.max(1, h / (Hud.lineHeight() + 2));
    }

    public void paint(Graphics g) {
        int w = Fonts.screenWidth;
        int h = Fonts.screenHeight;
        int lh = Hud.lineHeight();
        g.setClip(0, 0, w, h);
        Hud.box(g, 0, 0, w, h, 0x3A2A1A);
        Hud.getInstance().drawTitleBar(g, title, 0x6B4A2A, w, 0, lh + 4, lh + 2);
        int y = lh + 8;
        if (textLines.length > 0) {
            // textTop is clamped to the last line so the text never draws empty.
            int shown = Hud.drawLines(g, textLines, Math.min(textTop, textLines.length - 1), 6, y,
                    rows.isEmpty() ? h - y - lh - 4 : textHeight(), 0xF0E0C0);
            y += shown * lh + 2;
        }
        int rowH = lh + 2;
        for (int i = listTop; i < rows.size() && i < listTop + fit(); i++) {
            MenuLine line = (MenuLine) rows.elementAt(i);
            g.setColor(line.color);
            g.drawString(line.text, 8, y + 1, Graphics.TOP | Graphics.LEFT);
            // No highlight is drawn while waiting, matching the keys being ignored.
            if (i == selected && !blocking) {
                Hud.highlight(g, 3, y - 1, w - 6, rowH);
            }
            y += rowH;
        }
        // A counter such as "3/12" appears only when the rows do not all fit.
        if (rows.size() > fit()) {
            g.setColor(0xF0E0C0);
            g.drawString((selected + 1) + "/" + rows.size(), w - 4, lh + 8, Graphics.TOP | Graphics.RIGHT);
        }
        if (blocking) {
            g.setColor(0xF0E0C0);
            // The waiting dot steps every 200 ms through 4 places, 6 pixels apart.
            g.fillRect(w / 2 - 12 + (int) (System.currentTimeMillis() / 200 % 4) * 6, h / 2, 4, 4);
        }
        Hud.getInstance().drawSoftKeys(g, buttons[0], buttons[1], buttons[2]);
    }
}
