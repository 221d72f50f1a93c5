package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.BattleController;

/**
 * The stand-in server's answers about items, the bag, shops, storage and payment: drops
 * on the map and picking them up, the bag and its pages, using and equipping, tooltips, the
 * shops' pages and purchases, the storage, and a paid catalogue whose payment is never made.
 */
class Items {
    /** Item kinds: id (also the icon), type code, equipment part (-1 none), HP it gives, price, attack and defence it adds worn. */
    static final int[][] KINDS = {{201, 1, -1, 30, 5, 0, 0}, {202, 2, 4, 0, 50, 8, 0}, {203, 3, 0, 0, 40, 0, 3}};
    /** Drops lying on map 1 at the start: kind, amount, x, y (one within reach of the start tile, one out of it). */
    static final int[][] START_DROPS = {{201, 3, 5, 3}, {202, 1, 0, 0}};
    /** Capacities (0x1D19): the bag, shop 36, shop 37 and shop 39. */
    static final int[] CAPACITY = {24, 8, 8, 8};
    static final int PAGE_SIZE = 8;
    /** The shops (menus 36..39): their page opcodes and the kinds each sells. */
    static final int[] SHOP_PAGES = {0x1D03, 0x1D06, 0x1D05, 0x1D14};
    static final int[][] SHOP_KINDS = {{201, 202, 203}, {201}, {203}, {202}};
    /** The paid catalogue: kind, price in cents. */
    static final int[][] CATALOGUE = {{202, 200}, {203, 100}};
    /** Bag types as PacketProcessor.readTable reads them: full entries for the bag and storage, compact for shops. */
    static final int BAG_TYPE = 3;
    static final int SHOP_TYPE = 4;
    /** Menu and dialog numbers of the client. */
    static final int BAG = 10;
    static final int STORAGE = -6;
    static final int CATALOGUE_MENU = -16;
    static final int CATALOGUE_LIST = -11;
    static final int CONFIRM_PURCHASE = 101;
    /** How far (in tiles, squared) from a drop the player may pick it up: the client's range 4, and one more. */
    static final int PICK_RANGE_SQUARED = 25;

    /** What the items part keeps for one world. */
    static class State {
        final Vector drops = new Vector();
        final Hashtable roles = new Hashtable();
        int orders;
    }

    /** A drop on a map, or a stack of one kind in a bag, storage or equipment slot. */
    static class Thing {
        int id;
        int kind;
        int amount;
        int map;
        int x;
        int y;
    }

    /** A role's items. */
    static class Stock {
        final Vector bag = new Vector();
        final Vector storage = new Vector();
        final Hashtable equipped = new Hashtable();
        final Hashtable known = new Hashtable();
        int page;
        /** the consumable kinds the quick bar was last sent with */
        String bar = "";
        /** shop menu and row asked about last, waiting for the confirm dialog's answer */
        int shop;
        int shopRow = -1;
    }

    private static final Hashtable STATES = new Hashtable();

    static State state(World world) {
        State s = (State) STATES.get(world);
        if (s == null) {
            s = new State();
            for (int k = 0; k < START_DROPS.length; k++) {
                Thing d = new Thing();
                d.id = world.server.newId();
                d.kind = START_DROPS[k][0];
                d.amount = START_DROPS[k][1];
                d.map = 1;
                d.x = START_DROPS[k][2];
                d.y = START_DROPS[k][3];
                s.drops.addElement(d);
            }
            STATES.put(world, s);
        }
        return s;
    }

    /** The role's items; a new role has an empty bag and one potion in its storage. */
    static Stock stock(World world, Client c) {
        State s = state(world);
        Integer key = new Integer(c.role.id);
        Stock st = (Stock) s.roles.get(key);
        if (st == null) {
            st = new Stock();
            Thing t = new Thing();
            t.id = world.server.newId();
            t.kind = 201;
            t.amount = 1;
            st.storage.addElement(t);
            s.roles.put(key, st);
        }
        return st;
    }

    static int[] kind(int id) {
        for (int k = 0; k < KINDS.length; k++) {
            if (KINDS[k][0] == id) {
                return KINDS[k];
            }
        }
        return null;
    }

    static String name(int kind) {
        return "i" + kind;
    }

    /** The drops of the client's map (0x2D17 each), sent with the actors. */
    static void sendDrops(World world, Client c) {
        Vector drops = state(world).drops;
        for (int k = 0; k < drops.size(); k++) {
            Thing d = (Thing) drops.elementAt(k);
            if (c.player != null && d.map == c.player.map) {
                c.add(drop(d));
            }
        }
    }

    /** 0x2D17: a drop as PacketHandler2 reads it: id, label, tile, image, shown. */
    static Out drop(Thing d) {
        return new Out(0x2D17).i(d.id).u(name(d.kind)).b(d.x).b(d.y).s(d.kind).b(1);
    }

    /** Answers a request of this part; false when the code is not one of them. */
    static boolean handle(World world, Client c, short code, DataInputStream req) throws IOException {
        switch (code) {
            case BattleController.PICK_UP: {
                int id = req.readInt();
                world.record(c, code, new Object[] {new Integer(id)});
                pickUp(world, c, id);
                return true;
            }
            case BattleController.USE_ITEM: {
                int id = req.readInt();
                byte type = req.readByte();
                int target = req.readInt();
                world.record(c, code, new Object[] {new Integer(id), new Byte(type), new Integer(target)});
                use(world, c, id);
                return true;
            }
            case BattleController.BAG: {
                byte type = req.readByte();
                byte page = req.readByte();
                int arg = req.readInt();
                world.record(c, code, new Object[] {new Byte(type), new Byte(page), new Integer(arg)});
                if (c.player == null) {
                    c.ack();
                    return true;
                }
                stock(world, c).page = page;
                c.add(capacities());
                c.add(bagPage(stock(world, c)));
                return true;
            }
            case BattleController.PAGE: {
                req.mark(8);
                byte menu = req.readByte();
                if (!(menu == BAG || menu == STORAGE || menu == CATALOGUE_MENU || menu >= 36 && menu <= 39)) {
                    req.reset();
                    return false;
                }
                world.record(c, code, new Object[] {new Byte(menu)});
                if (c.player == null) {
                    c.ack();
                } else {
                    page(world, c, menu);
                }
                return true;
            }
            case BattleController.UPDATE: {
                req.mark(16);
                short menu = req.readShort();
                short row = req.readShort();
                int value = req.readInt();
                if (!(menu == BAG || menu == STORAGE || menu == CONFIRM_PURCHASE || menu == CATALOGUE_LIST
                        || menu >= 36 && menu <= 39)) {
                    req.reset();
                    return false;
                }
                world.record(c, code, new Object[] {new Short(menu), new Short(row), new Integer(value)});
                if (c.player == null) {
                    c.ack();
                } else {
                    choose(world, c, menu, row, value);
                }
                return true;
            }
            default:
                return false;
        }
    }

    /** The player picks up a drop lying within reach: it leaves the map and goes into the bag. */
    static void pickUp(World world, Client c, int id) {
        World.Actor p = c.player;
        State s = state(world);
        Thing d = null;
        for (int k = 0; k < s.drops.size(); k++) {
            if (((Thing) s.drops.elementAt(k)).id == id) {
                d = (Thing) s.drops.elementAt(k);
            }
        }
        int dx = d == null || p == null ? 0 : d.x - p.x;
        int dy = d == null || p == null ? 0 : d.y - p.y;
        Stock st = p == null ? null : stock(world, c);
        if (d == null || p == null || d.map != p.map || dx * dx + dy * dy > PICK_RANGE_SQUARED
                || !fits(st, d.kind)) {
            c.ack();
            return;
        }
        s.drops.removeElement(d);
        world.tellMap(d.map, new Out(0x2D12).i(d.id).b(d.y).b(0));
        add(st.bag, d.kind, d.amount, world);
        c.add(new Out(0x1E01).b(5).u("").u(name(d.kind) + " x" + d.amount));
        // The bag first: its arrival closes open dialogs, the notice's too.
        sendBag(c, st);
        notice(c, st, d.kind);
    }

    /** Whether the bag has room for one more of kind (a stack of it, or a free place). */
    static boolean fits(Stock st, int kind) {
        return find(st.bag, kind) != null && kind(kind)[2] < 0 || st.bag.size() < CAPACITY[0];
    }

    static Thing find(Vector things, int kind) {
        for (int k = 0; k < things.size(); k++) {
            if (((Thing) things.elementAt(k)).kind == kind) {
                return (Thing) things.elementAt(k);
            }
        }
        return null;
    }

    /** Adds amount of kind: consumables stack, equipment takes a place each. */
    static void add(Vector things, int kind, int amount, World world) {
        Thing t = kind(kind)[2] < 0 ? find(things, kind) : null;
        if (t == null) {
            t = new Thing();
            t.id = world.server.newId();
            t.kind = kind;
            things.addElement(t);
        }
        t.amount += amount;
    }

    /** 0x1D16 the first time the role gets an item of this kind. */
    static void notice(Client c, Stock st, int kind) {
        if (st.known.put(new Integer(kind), Boolean.TRUE) != null) {
            return;
        }
        int[] k = kind(kind);
        c.add(new Out(0x1D16).s(kind).u(name(kind)).b(k[1]).b(1).s(kind).u("").b(k[2] < 0 ? 1 : 0).i(k[4]).s(0));
    }

    /**
     * Uses an item: id is a bag place (from the bag) or an item kind (from the quick bar, the first
     * of that kind). A consumable heals and is used up; equipment is put on, the piece it replaces
     * goes back into the bag, and the attributes (0x0401) change by the one's bonus for the other's.
     */
    static void use(World world, Client c, int id) {
        World.Actor p = c.player;
        if (p == null) {
            c.ack();
            return;
        }
        Stock st = stock(world, c);
        Thing t = id >= 0 && id < st.bag.size() ? (Thing) st.bag.elementAt(id) : find(st.bag, id);
        if (t == null || p.dead) {
            // refused: the quick-bar item's cooldown, started on the press, is reset (0x0E05)
            c.add(new Out(0x0E05).i(id));
            return;
        }
        int[] k = kind(t.kind);
        if (k[2] < 0) {
            int gain = Math.min(k[3], p.maxHp - p.hp);
            p.hp += gain;
            Out hp = new Out(0x1C12).b(2).i(p.id).i(p.hp).i(gain).b(1).b(0);
            c.add(hp);
            world.tellOthers(p, hp);
            if (--t.amount == 0) {
                st.bag.removeElement(t);
            }
        } else {
            st.bag.removeElement(t);
            Thing old = (Thing) st.equipped.put(new Integer(k[2]), t);
            if (old != null) {
                st.bag.addElement(old);
                p.attack -= kind(old.kind)[5];
                p.defense -= kind(old.kind)[6];
            }
            p.attack += k[5];
            p.defense += k[6];
            Out look = equipment(p.id, k[2], t.kind);
            c.add(look);
            world.tellOthers(p, look);
            c.add(World.status(c, p));
        }
        sendBag(c, st);
    }

    /** 0x1D10: a part put on: actor, part, 0 (not removed), the part's frames and images (the kind's id). */
    static Out equipment(int actorId, int part, int kind) {
        Out o = new Out(0x1D10).i(actorId).b(part).b(0);
        if (part == 4) {
            o.s(kind).s(kind).s(kind);
        } else {
            o.b(0);
        }
        return o.s(0).s(kind).s(kind).s(kind).s(kind);
    }

    /**
     * The bag changed: its contents (0x1D01), the page the client shows (0x1D02) and, when the
     * kinds of consumables in it changed, the quick bar that offers them.
     */
    static void sendBag(Client c, Stock st) {
        c.add(table(new Out(0x1D01).b(BAG_TYPE).u("").b(0), st.bag, 0, st.bag.size()));
        c.add(bagPage(st));
        StringBuffer kinds = new StringBuffer();
        for (int i = 0; i < st.bag.size(); i++) {
            int kind = ((Thing) st.bag.elementAt(i)).kind;
            if (kind(kind)[2] < 0 && kinds.toString().indexOf(" " + kind) < 0) {
                kinds.append(' ').append(kind);
            }
        }
        if (!kinds.toString().equals(st.bar)) {
            st.bar = kinds.toString();
            c.add(quickBar(st, c.player));
        }
    }

    /**
     * 0x0412: the world's quick-bar commands (World.QUICK_BAR, entry type 1) and the player's
     * skills (Combat.bar, type 2), then the consumables of the bag (type 3: kind, name, icon, no
     * cooldown) in the next free slots.
     */
    static Out quickBar(Stock st, World.Actor p) {
        int[] slots = new int[26];
        for (int k = 0; k < World.QUICK_BAR.length; k++) {
            slots[World.QUICK_BAR[k][0]] = -World.QUICK_BAR[k][1];
        }
        int free = 0;
        for (int i = 0; i < st.bag.size(); i++) {
            int kind = ((Thing) st.bag.elementAt(i)).kind;
            boolean listed = kind(kind)[2] >= 0;
            for (int s = 0; s < 26; s++) {
                listed = listed || slots[s] == kind;
            }
            while (!listed && free < 26 && (slots[free] != 0 || Combat.skillAt(p, free) != 0)) {
                free++;
            }
            if (!listed && free < 26) {
                slots[free] = kind;
            }
        }
        Out o = new Out(0x0412);
        for (int s = 0; s < 26; s++) {
            if (Combat.skillAt(p, s) != 0) {
                // the player's skill slots (Combat.bar, entry type 2)
                o.b(2).i(Combat.skillAt(p, s));
            } else if (slots[s] < 0) {
                o.b(1).i(-slots[s]);
            } else if (slots[s] > 0) {
                o.b(3).i(slots[s]).u(name(slots[s])).s(slots[s]).i(0);
            } else {
                o.b(0);
            }
        }
        return o;
    }

    static Out bagPage(Stock st) {
        int pages = Math.max(1, (st.bag.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        st.page = Math.max(0, Math.min(st.page, pages - 1));
        return table(new Out(0x1D02).b(BAG_TYPE).u("").b(st.page), st.bag, st.page * PAGE_SIZE, PAGE_SIZE);
    }

    /** count entries of things from first on, as full entries (readFullEntry) keyed by their place. */
    static Out table(Out o, Vector things, int first, int count) {
        int n = Math.max(0, Math.min(count, things.size() - first));
        o.b(n);
        for (int i = first; i < first + n; i++) {
            Thing t = (Thing) things.elementAt(i);
            int[] k = kind(t.kind);
            o.b(i).i(t.id).s(t.kind).u(name(t.kind)).b(1).b(k[1]).s(t.amount).b(0).i(k[4]).s(0).u("").b(0)
                    .b(1).b(t.amount);
        }
        return o;
    }

    static Out capacities() {
        return new Out(0x1D19).b(CAPACITY[0]).b(CAPACITY[1]).b(CAPACITY[2]).b(CAPACITY[3]);
    }

    /** A menu that the server fills was opened. */
    static void page(World world, Client c, int menu) {
        Stock st = stock(world, c);
        if (menu == BAG) {
            c.add(capacities());
            c.add(bagPage(st));
        } else if (menu == STORAGE) {
            c.add(storage(st));
        } else if (menu == CATALOGUE_MENU) {
            c.add(channels());
            c.add(catalogue());
        } else {
            int[] kinds = SHOP_KINDS[menu - 36];
            Out prices = new Out(0x1D99).b(kinds.length);
            for (int i = 0; i < kinds.length; i++) {
                prices.i(kinds[i]);
            }
            prices.b(kinds.length);
            for (int i = 0; i < kinds.length; i++) {
                prices.i(kind(kinds[i])[4]);
            }
            c.add(prices.b(0).u(""));
            c.add(capacities());
            Out page = new Out(SHOP_PAGES[menu - 36]).b(SHOP_TYPE).u("").b(0).b(kinds.length);
            for (int i = 0; i < kinds.length; i++) {
                int[] k = kind(kinds[i]);
                page.b(i).i(k[0]).s(k[0]).u(name(k[0])).b(k[1]).s(1).i(k[4]).s(0).b(0).u("");
            }
            c.add(page);
        }
    }

    /** 0x1D12: the storage, every stack in it. */
    static Out storage(Stock st) {
        return table(new Out(0x1D12).b(BAG_TYPE).u("").b(0), st.storage, 0, st.storage.size());
    }

    /**
     * A row was chosen: a shop row asks to buy (0x1D33 opens the confirm dialog, 101), the
     * dialog's answer buys (0x1D34); a bag row with the details key shows its tooltip (0x1D26);
     * a storage row takes its stack out into the bag; a catalogue row starts a paid order (0x3B06).
     */
    static void choose(World world, Client c, int menu, int row, int value) {
        Stock st = stock(world, c);
        World.Actor p = c.player;
        if (menu >= 36 && menu <= 39) {
            boolean known = row >= 0 && row < SHOP_KINDS[menu - 36].length;
            st.shop = menu;
            st.shopRow = known ? row : -1;
            c.add(new Out(0x1D33).b(known ? 1 : 0));
        } else if (menu == CONFIRM_PURCHASE) {
            if (row != 1 || st.shopRow < 0) {
                st.shopRow = -1;
                c.ack();
                return;
            }
            int[] k = kind(SHOP_KINDS[st.shop - 36][st.shopRow]);
            st.shopRow = -1;
            if (p.gold < k[4]) {
                c.add(new Out(0x1D34).b(0).u(p.gold + " < " + k[4]));
            } else if (!fits(st, k[0])) {
                c.add(new Out(0x1D34).b(0).u(st.bag.size() + "/" + CAPACITY[0]));
            } else {
                p.gold -= k[4];
                add(st.bag, k[0], 1, world);
                c.add(new Out(0x0403).b(2).i(-k[4]));
                sendBag(c, st);
                notice(c, st, k[0]);
                c.add(new Out(0x1D34).b(1).u(name(k[0])));
            }
        } else if (menu == BAG) {
            Thing t = value >= 0 && value < st.bag.size() ? (Thing) st.bag.elementAt(value) : null;
            if (t == null) {
                c.ack();
                return;
            }
            int[] k = kind(t.kind);
            Out tip = new Out(0x1D26).u(name(t.kind));
            if (k[2] < 0) {
                tip.b(0).b(k[1]).u("").i(k[4]);
            } else {
                tip.b(1).b(1).s(601 + k[2]).b(2).s(1).b(-1).u("").b(1).b(1).s(1).i(k[4]);
            }
            c.add(tip);
        } else if (menu == STORAGE) {
            Thing t = value >= 0 && value < st.storage.size() ? (Thing) st.storage.elementAt(value) : null;
            if (t == null || !fits(st, t.kind)) {
                c.ack();
                return;
            }
            st.storage.removeElement(t);
            add(st.bag, t.kind, t.amount, world);
            c.add(storage(st));
            sendBag(c, st);
            notice(c, st, t.kind);
        } else {
            if (row < 0 || row >= CATALOGUE.length) {
                c.ack();
                return;
            }
            // An order is made; its payment (by text message) never arrives, so it stays unpaid.
            int order = ++state(world).orders;
            c.add(new Out(0x3B06).u(name(CATALOGUE[row][0])).i(CATALOGUE[row][1]).i(order).b(0).s(0));
            c.add(new Out(0x1D34).b(0).u("unpaid " + order));
        }
    }

    /**
     * 0x3B08: the payment channels: one card channel, and a text-message channel (codes 1, 2, no
     * address prefix) for each catalogue row, which 0x3B06 finds by the row chosen.
     */
    static Out channels() {
        return new Out(0x3B08).b(1).b(1).u("").u("").u("").u("").u("").u("").i(0).u("")
                .b(2).b(1).u("1").b(1).u("").i(0).u("").b(2).u("2").b(1).u("").i(0).u("");
    }

    /** 0x3B05: the catalogue: one key whose entries are the catalogue's kinds and prices. */
    static Out catalogue() {
        Out o = new Out(0x3B05).b(1).s(0).b(0).b(1).u("").u("0").s(CATALOGUE.length);
        for (int i = 0; i < CATALOGUE.length; i++) {
            int[] k = kind(CATALOGUE[i][0]);
            o.i(i).u(name(k[0])).b(k[1]).s(k[0]).u("").i(CATALOGUE[i][1]).s(0).b(0).s(0);
        }
        return o;
    }
}
