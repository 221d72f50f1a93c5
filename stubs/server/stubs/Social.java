package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.BattleController;

/**
 * The stand-in server's answers about chat, party, friends, trade and exchange.
 * Chat lines go back on their channel; parties and contacts are kept while the server runs; the
 * server's own walker plays the other player: it joins a party, is made a friend, trades and
 * offers an exchange, and whispers back to a private line.
 */
class Social {
    /** Chat channels: private (has a receiver), world (only to those who take it). */
    static final int PRIVATE = 0;
    static final int WORLD = 1;
    /** The menu the client shows on another player (PlayerCharacter, answered as UPDATE -1). Its
     *  row texts are absent, so the stand-in gives its first rows these meanings. */
    static final int PLAYER_MENU = -1;
    static final int INVITE = 0;
    static final int BEFRIEND = 1;
    static final int TRADE_WITH = 2;
    static final int EXCHANGE_WITH = 3;
    /** Client menus and dialogs: the party list, the contact lists (types 1..3), the exchange and its prompt. */
    static final int PARTY_MENU = 35;
    static final int[] CONTACT_MENUS = {-31, -32, -33};
    static final int EXCHANGE_MENU = -55;
    static final int EXCHANGE_PROMPT = 21;
    /** Party ranks: a member and the leader. */
    static final int MEMBER = 1;
    static final int LEADER = 2;
    /** What the walker owns at first: gold, and item kinds with their amounts (it offers its gold and first stack). */
    static final int TRADE_GOLD = 50;
    static final int[][] WALKER_ITEMS = {{201, 2}, {203, 1}};
    /** The walker's exchange: each offer gives its item kind for one of the room's item kind. */
    static final int ROOM_KIND = 201;
    static final int[] OFFER_KINDS = {202, 203};

    /** What this part keeps for one world. */
    static class State {
        /** actor id -> Party */
        final Hashtable parties = new Hashtable();
        /** role id -> Vector[3] of contact ids (the client's contact lists 1..3) */
        final Hashtable contacts = new Hashtable();
        /** actor id -> Trade */
        final Hashtable trades = new Hashtable();
        /** walker id -> Vector of the things it owns */
        final Hashtable walkerBags = new Hashtable();
        /** client role id -> the walker whose exchange it was offered */
        final Hashtable exchanges = new Hashtable();
        /** the exchange's offers: id, item kind, state (0 open, 1 taken) */
        int[][] offers;
    }

    static class Party {
        final Vector members = new Vector();
        World.Actor leader;
    }

    /** Two players' trade: each side (0 a, 1 b) offers gold and things of its bag; the walker's side is always ready. */
    static class Trade {
        World.Actor a;
        World.Actor b;
        final boolean[] ready = new boolean[2];
        final int[] gold = new int[2];
        final Vector[] things = {new Vector(), new Vector()};

        World.Actor other(World.Actor p) {
            return p == a ? b : a;
        }

        int side(World.Actor p) {
            return p == a ? 0 : 1;
        }
    }

    private static final Hashtable STATES = new Hashtable();

    static State state(World world) {
        State s = (State) STATES.get(world);
        if (s == null) {
            s = new State();
            s.offers = new int[OFFER_KINDS.length][];
            for (int k = 0; k < OFFER_KINDS.length; k++) {
                s.offers[k] = new int[] {world.server.newId(), OFFER_KINDS[k], 0};
            }
            STATES.put(world, s);
        }
        return s;
    }

    /** Answers a request of this part; false when the code is not one of them. */
    static boolean handle(World world, Client c, short code, DataInputStream req) throws IOException {
        World.Actor p = c.player;
        switch (code) {
            case BattleController.CHAT: {
                byte channel = req.readByte();
                String text = req.readUTF();
                world.record(c, code, new Object[] {new Byte(channel), text});
                if (p != null && text.length() > 0) {
                    chat(world, c, channel, text);
                }
                c.ack();
                return true;
            }
            case BattleController.PAGE: {
                req.mark(1);
                byte menu = req.readByte();
                int list = contactList(menu);
                if (menu != PARTY_MENU && list == 0) {
                    req.reset();
                    return false;
                }
                world.record(c, code, new Object[] {new Byte(menu)});
                if (p == null) {
                    c.ack();
                } else if (menu == PARTY_MENU) {
                    Party party = (Party) state(world).parties.get(new Integer(p.id));
                    c.add(partyList(world, party));
                } else {
                    c.add(contacts(world, c, list));
                }
                return true;
            }
            case BattleController.UPDATE: {
                req.mark(8);
                short menu = req.readShort();
                short row = req.readShort();
                int value = req.readInt();
                boolean prompt = menu == EXCHANGE_PROMPT && p != null
                        && state(world).exchanges.containsKey(new Integer(p.id));
                if (menu != PLAYER_MENU && menu != PARTY_MENU && contactList(menu) == 0 && menu != EXCHANGE_MENU
                        && !prompt) {
                    req.reset();
                    return false;
                }
                world.record(c, code, new Object[] {new Short(menu), new Short(row), new Integer(value)});
                if (p == null) {
                    c.ack();
                } else if (menu == PLAYER_MENU) {
                    playerMenu(world, c, row, world.find(value));
                } else if (menu == PARTY_MENU) {
                    leave(world, (Party) state(world).parties.get(new Integer(p.id)), world.find(value), p);
                    c.ack();
                } else if (menu == EXCHANGE_PROMPT) {
                    World.Actor walker = (World.Actor) state(world).exchanges.remove(new Integer(p.id));
                    if (row == 1) {
                        c.add(exchange(world, c, walker));
                    } else {
                        c.ack();
                    }
                } else if (menu == EXCHANGE_MENU) {
                    takeOffer(world, c, value);
                } else {
                    // A contact chosen in its list leaves it; the list comes again (0x5F02).
                    contactLists(world, c)[contactList(menu) - 1].removeElement(new Integer(value));
                    c.add(contacts(world, c, contactList(menu)));
                }
                return true;
            }
            case BattleController.TRADE: {
                byte mode = req.readByte();
                int value = req.readInt();
                world.record(c, code, new Object[] {new Byte(mode), new Integer(value)});
                if (mode == 2 || mode == 4) {
                    offer(world, c, mode, value);
                } else {
                    trade(world, c, mode, world.find(value));
                }
                return true;
            }
            case BattleController.TRADE_MODE: {
                int partnerId = req.readInt();
                byte mode = req.readByte();
                world.record(c, code, new Object[] {new Integer(partnerId), new Byte(mode)});
                openTrade(world, c, world.find(partnerId));
                return true;
            }
            default:
                return false;
        }
    }

    /** The contact list (1..3) a friends menu shows, 0 for other menus. */
    static int contactList(int menu) {
        for (int k = 0; k < CONTACT_MENUS.length; k++) {
            if (CONTACT_MENUS[k] == menu) {
                return k + 1;
            }
        }
        return 0;
    }

    // ---- chat -----------------------------------------------------------------------------------

    /**
     * A line goes back on its channel: a world line to every player who takes world chat (and to
     * its writer), a private line to the nearest other player of the map (the request names no
     * receiver) and its writer, other channels to the players of the writer's map. The walker
     * whispers a private line back; a private line with nobody near gets a system line.
     */
    static void chat(World world, Client c, int channel, String text) {
        World.Actor p = c.player;
        if (channel == PRIVATE) {
            World.Actor to = nearest(world, p);
            if (to == null) {
                c.add(new Out(0x1E02).u("").u("nobody to hear").i(0xFFFF00).b(1));
                return;
            }
            Out line = new Out(0x1E01).b(PRIVATE).u(p.name).u(to.name).u(text);
            c.add(line);
            if (to.owner != null) {
                to.owner.add(line);
            } else {
                c.add(new Out(0x3C02).u(to.name).i(to.x).i(to.y).u(text));
            }
            return;
        }
        Out line = new Out(0x1E01).b(channel).u(p.name).u(text);
        for (int k = 0; k < world.actors.size(); k++) {
            World.Actor a = (World.Actor) world.actors.elementAt(k);
            if (a.owner != null && (a == p || (channel == WORLD ? a.owner.worldChat : a.map == p.map))) {
                a.owner.add(line);
            }
        }
    }

    /** The other living player (a client's or the walker) nearest to p on its map, or null. */
    static World.Actor nearest(World world, World.Actor p) {
        World.Actor best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int k = 0; k < world.actors.size(); k++) {
            World.Actor a = (World.Actor) world.actors.elementAt(k);
            int dx = a.x - p.x;
            int dy = a.y - p.y;
            if (a != p && a.kind == 2 && !a.dead && a.map == p.map && dx * dx + dy * dy < bestDistance) {
                best = a;
                bestDistance = dx * dx + dy * dy;
            }
        }
        return best;
    }

    // ---- the menu on another player ---------------------------------------------------------------

    static void playerMenu(World world, Client c, int row, World.Actor target) {
        World.Actor p = c.player;
        if (target == null || target == p || target.kind != 2 || target.map != p.map) {
            c.ack();
        } else if (row == INVITE) {
            invite(world, c, target);
        } else if (row == BEFRIEND) {
            befriend(world, c, target);
        } else if (row == TRADE_WITH) {
            askTrade(world, c, target);
        } else if (row == EXCHANGE_WITH && target.owner == null) {
            // The walker offers its exchange: a prompt (0x5D01 type 5) with the exchange's number.
            state(world).exchanges.put(new Integer(p.id), target);
            c.add(new Out(0x5D01).b(5).u(target.name).b(0).b(0).s(target.id & 0x7FFF).u(""));
        } else {
            c.ack();
        }
    }

    // ---- party ------------------------------------------------------------------------------------

    /**
     * The target joins the inviter's party (a new one, led by the inviter, when it has none); a
     * player in another party cannot. The walker and the stand-in's players accept at once.
     */
    static void invite(World world, Client c, World.Actor target) {
        State s = state(world);
        World.Actor p = c.player;
        Party party = (Party) s.parties.get(new Integer(p.id));
        Party theirs = (Party) s.parties.get(new Integer(target.id));
        if (theirs != null) {
            c.add(new Out(0x1E02).u("").u(target.name + " is in a party").i(0xFFFF00).b(1));
            return;
        }
        if (party == null) {
            party = new Party();
            party.leader = p;
            party.members.addElement(p);
            s.parties.put(new Integer(p.id), party);
            c.add(partyList(world, party));
        }
        Out joined = member(new Out(0x0C04), target, party);
        for (int k = 0; k < party.members.size(); k++) {
            World.Actor m = (World.Actor) party.members.elementAt(k);
            if (m.owner != null) {
                m.owner.add(joined);
                m.owner.add(gauges(target));
            }
        }
        party.members.addElement(target);
        s.parties.put(new Integer(target.id), party);
        if (target.owner != null) {
            target.owner.add(partyList(world, party));
            for (int k = 0; k < party.members.size() - 1; k++) {
                target.owner.add(gauges((World.Actor) party.members.elementAt(k)));
            }
        }
    }

    /** 0x0C03: the party's members (none when there is no party). */
    static Out partyList(World world, Party party) {
        Out o = new Out(0x0C03);
        if (party == null) {
            return o.b(0);
        }
        o.b(party.members.size());
        for (int k = 0; k < party.members.size(); k++) {
            World.Actor m = (World.Actor) party.members.elementAt(k);
            member(o, m, party).b(world.actors.contains(m) ? 1 : 0);
        }
        return o;
    }

    /** A member as 0x0C03/0x0C04 read it: position, id, name, icon, male, level, rank. */
    static Out member(Out o, World.Actor m, Party party) {
        return o.b(0).i(m.id).u(m.name).b(job(m)).b(1).s(m.level).b(m == party.leader ? LEADER : MEMBER);
    }

    /** 0x0C08: a member's HP and MP for the party gauges. */
    static Out gauges(World.Actor m) {
        return new Out(0x0C08).i(m.id).i(m.hp).i(m.maxHp).i(m.mp).i(m.maxMp);
    }

    static int job(World.Actor a) {
        return a.owner != null && a.owner.role != null ? a.owner.role.job : 0;
    }

    /**
     * A chosen member leaves the party: the chooser itself, or (chosen by the leader) another
     * member. The others see it leave (0x0C05); the one who left, and the last one left alone,
     * see the party end (0x0C07). A leader who leaves passes the lead on (0x0C06 type 2).
     */
    static void leave(World world, Party party, World.Actor member, World.Actor chooser) {
        if (party == null || member == null || !party.members.contains(member)
                || (member != chooser && party.leader != chooser)) {
            return;
        }
        State s = state(world);
        party.members.removeElement(member);
        s.parties.remove(new Integer(member.id));
        if (member.owner != null) {
            member.owner.add(new Out(0x0C07).u(""));
        }
        if (party.members.size() == 1) {
            World.Actor last = (World.Actor) party.members.elementAt(0);
            s.parties.remove(new Integer(last.id));
            if (last.owner != null) {
                last.owner.add(new Out(0x0C07).u(""));
            }
            return;
        }
        if (party.leader == member) {
            party.leader = (World.Actor) party.members.elementAt(0);
        }
        for (int k = 0; k < party.members.size(); k++) {
            World.Actor m = (World.Actor) party.members.elementAt(k);
            if (m.owner != null) {
                m.owner.add(new Out(0x0C05).i(member.id));
                if (party.leader != member && m == party.leader) {
                    m.owner.add(new Out(0x0C06).b(2).i(m.id).s(LEADER));
                }
            }
        }
    }

    // ---- contacts ---------------------------------------------------------------------------------

    static Vector[] contactLists(World world, Client c) {
        Integer key = new Integer(c.role.id);
        Vector[] lists = (Vector[]) state(world).contacts.get(key);
        if (lists == null) {
            lists = new Vector[] {new Vector(), new Vector(), new Vector()};
            state(world).contacts.put(key, lists);
        }
        return lists;
    }

    /** The target becomes a friend (list 1): 0x5F03, or a system line when it is one already. */
    static void befriend(World world, Client c, World.Actor target) {
        Vector friends = contactLists(world, c)[0];
        Integer id = new Integer(target.id);
        if (friends.contains(id)) {
            c.add(new Out(0x1E02).u("").u(target.name + " is a friend already").i(0xFFFF00).b(1));
            return;
        }
        friends.addElement(id);
        c.add(new Out(0x5F03).b(1).i(target.id).u(target.name).b(job(target)).s(target.level).b(1));
    }

    /** 0x5F02: a contact list; a contact not in the world now is offline. */
    static Out contacts(World world, Client c, int list) {
        Vector ids = contactLists(world, c)[list - 1];
        Out o = new Out(0x5F02).b(list).s(ids.size());
        for (int k = 0; k < ids.size(); k++) {
            int id = ((Integer) ids.elementAt(k)).intValue();
            World.Actor a = world.find(id);
            if (a != null) {
                o.i(id).u(a.name).b(1).b(job(a)).s(a.level).b(1);
            } else {
                o.i(id).u("").b(0).b(0).s(0);
            }
        }
        return o;
    }

    // ---- trade ------------------------------------------------------------------------------------

    /**
     * A trade asked for with another player: that player gets the request (0x5D04 type 1); the
     * walker answers with its own request to the asker.
     */
    static void askTrade(World world, Client c, World.Actor target) {
        World.Actor p = c.player;
        if (state(world).trades.containsKey(new Integer(target.id))) {
            c.add(new Out(0x5D04).b(8));
            return;
        }
        if (target.owner != null) {
            target.owner.add(new Out(0x5D04).b(1).u(p.name).i(p.id));
            c.ack();
        } else {
            c.add(new Out(0x5D04).b(1).u(target.name).i(target.id));
        }
    }

    /**
     * The client took up the trade (TRADE_MODE): the trade opens, the client gets its tradable
     * items (0x5D05) for the window; a partner who has not answered yet is asked. The walker puts
     * in its gold and its first stack and is ready at once.
     */
    static void openTrade(World world, Client c, World.Actor partner) {
        State s = state(world);
        World.Actor p = c.player;
        if (p == null || partner == null || partner == p || partner.map != p.map) {
            c.ack();
            return;
        }
        Trade t = (Trade) s.trades.get(new Integer(p.id));
        if (t == null || t.other(p) != partner) {
            if (s.trades.containsKey(new Integer(partner.id))) {
                c.add(new Out(0x5D04).b(8));
                return;
            }
            t = new Trade();
            t.a = p;
            t.b = partner;
            s.trades.put(new Integer(p.id), t);
            s.trades.put(new Integer(partner.id), t);
            if (partner.owner != null) {
                partner.owner.add(new Out(0x5D04).b(1).u(p.name).i(p.id));
            }
        }
        c.add(tradable(world, c));
        if (partner.owner == null) {
            Vector bag = bag(world, partner);
            int side = t.side(partner);
            t.gold[side] = partner.gold;
            if (partner.gold > 0) {
                c.add(new Out(0x5D04).b(2).i(partner.gold));
            }
            if (!bag.isEmpty()) {
                t.things[side].addElement(bag.elementAt(0));
                c.add(offered((Items.Thing) bag.elementAt(0)));
            }
            t.ready[side] = true;
            c.add(new Out(0x5D04).b(9));
        }
    }

    /** The things a player owns: a client's bag, or the walker's own (given WALKER_ITEMS and TRADE_GOLD the first time). */
    static Vector bag(World world, World.Actor a) {
        if (a.owner != null) {
            return Items.stock(world, a.owner).bag;
        }
        Vector bag = (Vector) state(world).walkerBags.get(new Integer(a.id));
        if (bag == null) {
            bag = new Vector();
            for (int k = 0; k < WALKER_ITEMS.length; k++) {
                Items.add(bag, WALKER_ITEMS[k][0], WALKER_ITEMS[k][1], world);
            }
            a.gold = TRADE_GOLD;
            state(world).walkerBags.put(new Integer(a.id), bag);
        }
        return bag;
    }

    /** 0x5D04 type 4: an offered thing as the partner's window reads it (kind 0: name, kind, amount, quality, text). */
    static Out offered(Items.Thing t) {
        return new Out(0x5D04).b(4).b(0).u(Items.name(t.kind)).s(t.kind).s(t.amount).b(0).u("");
    }

    /**
     * An offer in the client's open trade (TRADE 2 the gold, up to what it owns; TRADE 4 a thing
     * of its bag, by id): the partner's window shows it (0x5D04 of that type).
     */
    static void offer(World world, Client c, int mode, int value) {
        World.Actor p = c.player;
        Trade t = p == null ? null : (Trade) state(world).trades.get(new Integer(p.id));
        if (t == null) {
            c.ack();
            return;
        }
        World.Actor partner = t.other(p);
        int side = t.side(p);
        Out shown = null;
        if (mode == 2) {
            t.gold[side] = Math.max(0, Math.min(value, p.gold));
            shown = new Out(0x5D04).b(2).i(t.gold[side]);
        } else {
            Vector bag = bag(world, p);
            for (int i = 0; i < bag.size(); i++) {
                Items.Thing thing = (Items.Thing) bag.elementAt(i);
                if (thing.id == value && !t.things[side].contains(thing)) {
                    t.things[side].addElement(thing);
                    shown = offered(thing);
                }
            }
        }
        if (shown != null && partner.owner != null) {
            partner.owner.add(shown);
        }
        c.ack();
    }

    /** 0x5D05: the client's bag as the trade window's item list (window type 0: entries read with details). */
    static Out tradable(World world, Client c) {
        Vector bag = Items.stock(world, c).bag;
        Out o = new Out(0x5D05).b(0).b(0).b(bag.size());
        for (int i = 0; i < bag.size(); i++) {
            Items.Thing t = (Items.Thing) bag.elementAt(i);
            o.b(i).i(t.id).s(t.kind).u(Items.name(t.kind)).b(0)
                    .b(-1).u("").b(0).b(0).s(0).i(Items.kind(t.kind)[4]).u("").s(0).s(0).b(0);
        }
        return o;
    }

    /**
     * The client's answer in a trade (TRADE mode): 9 it is ready; 6 it cancels or declines, 8 it
     * cannot take the trade now. The partner is told the same (0x5D04 of that type). When both
     * are ready the goods change hands and both are told it is done (type 7).
     */
    static void trade(World world, Client c, int mode, World.Actor partner) {
        State s = state(world);
        World.Actor p = c.player;
        Trade t = p == null ? null : (Trade) s.trades.get(new Integer(p.id));
        if (p == null || partner == null || (t != null && t.other(p) != partner)) {
            c.ack();
            return;
        }
        if (mode != 9) {
            if (t != null) {
                s.trades.remove(new Integer(t.a.id));
                s.trades.remove(new Integer(t.b.id));
            }
            if (partner.owner != null) {
                partner.owner.add(new Out(0x5D04).b(mode));
            }
            c.ack();
            return;
        }
        if (t == null) {
            c.ack();
            return;
        }
        t.ready[t.side(p)] = true;
        if (!(t.ready[0] && t.ready[1])) {
            if (partner.owner != null) {
                partner.owner.add(new Out(0x5D04).b(9));
            }
            c.ack();
            return;
        }
        s.trades.remove(new Integer(t.a.id));
        s.trades.remove(new Integer(t.b.id));
        for (int side = 0; side < 2; side++) {
            give(world, side == 0 ? t.a : t.b, side == 0 ? t.b : t.a, t.gold[side], t.things[side]);
        }
        for (int side = 0; side < 2; side++) {
            World.Actor a = side == 0 ? t.a : t.b;
            if (a.owner != null) {
                Items.sendBag(a.owner, Items.stock(world, a.owner));
            }
        }
        if (t.a.owner != null) {
            t.a.owner.add(new Out(0x5D04).b(7));
        }
        if (t.b.owner != null) {
            t.b.owner.add(new Out(0x5D04).b(7));
        }
    }

    /** One side's offer goes to the other: the gold it still has (0x0403 type 2 to each client) and the offered things still in its bag. */
    static void give(World world, World.Actor from, World.Actor to, int gold, Vector things) {
        gold = Math.min(gold, from.gold);
        if (gold > 0) {
            from.gold -= gold;
            to.gold += gold;
            if (from.owner != null) {
                from.owner.add(new Out(0x0403).b(2).i(-gold));
            }
            if (to.owner != null) {
                to.owner.add(new Out(0x0403).b(2).i(gold));
            }
        }
        for (int i = 0; i < things.size(); i++) {
            Items.Thing thing = (Items.Thing) things.elementAt(i);
            if (bag(world, from).removeElement(thing)) {
                Items.add(bag(world, to), thing.kind, thing.amount, world);
                if (to.owner != null) {
                    Items.notice(to.owner, Items.stock(world, to.owner), thing.kind);
                }
            }
        }
    }

    // ---- exchange ---------------------------------------------------------------------------------

    /**
     * 0x3D10: the walker's exchange: one room, the item kind it takes (and how many of it the
     * client owns), then its offers with their states.
     */
    static Out exchange(World world, Client c, World.Actor walker) {
        State s = state(world);
        Items.Thing owned = Items.find(Items.stock(world, c).bag, ROOM_KIND);
        Out o = new Out(0x3D10).u(walker == null ? "" : walker.name).u("").u("").u("")
                .s(1).u(Items.name(ROOM_KIND)).s(ROOM_KIND).s(1).s(owned == null ? 0 : owned.amount)
                .s(1).s(1).u("").s(s.offers.length);
        for (int k = 0; k < s.offers.length; k++) {
            o.i(s.offers[k][0]).s(s.offers[k][1]).u(Items.name(s.offers[k][1])).b(s.offers[k][2]);
        }
        return o;
    }

    /**
     * An offer chosen in the exchange: an open one is taken for one of the room's item (it goes
     * into the bag and the offer is taken for everyone, 0x3D06); the offer's text (0x3D02) says
     * what happened. No new-item notice: its dialog would close the text window the offer shows in.
     */
    static void takeOffer(World world, Client c, int offerId) {
        State s = state(world);
        int[] offer = null;
        for (int k = 0; k < s.offers.length; k++) {
            if (s.offers[k][0] == offerId) {
                offer = s.offers[k];
            }
        }
        if (offer == null) {
            c.ack();
            return;
        }
        Items.Stock st = Items.stock(world, c);
        Items.Thing pay = Items.find(st.bag, ROOM_KIND);
        if (offer[2] != 0 || pay == null) {
            c.add(new Out(0x3D02).u(Items.name(offer[1]) + (offer[2] != 0 ? " taken" : " needs " + Items.name(ROOM_KIND))));
            return;
        }
        offer[2] = 1;
        if (--pay.amount == 0) {
            st.bag.removeElement(pay);
        }
        Items.add(st.bag, offer[1], 1, world);
        for (int k = 0; k < world.actors.size(); k++) {
            World.Actor a = (World.Actor) world.actors.elementAt(k);
            if (a.owner != null) {
                a.owner.add(new Out(0x3D06).i(offer[0]).b(offer[2]));
            }
        }
        c.add(new Out(0x3D02).u(Items.name(offer[1])));
        Items.sendBag(c, st);
    }
}
