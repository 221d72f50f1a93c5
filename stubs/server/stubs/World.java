package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import unnamed.BattleController;

/**
 * The stand-in server's world: two small maps joined by portals, the players in them, a walking
 * player of the server's own and monsters that wander, fight back, die, drop and come back.
 */
class World implements Runnable {
    static final int TILE_IMAGE = 1;
    /** map id, width, height, start x, start y, portal x, portal y, portal target map */
    static final int[][] MAPS = {{1, 20, 15, 3, 3, 18, 7, 2}, {2, 16, 12, 2, 5, 1, 5, 1}};

    final GameServer server;
    final Vector actors = new Vector();
    final Random random = new Random(7);
    boolean running = true;
    int tick;

    /** A player, the server's own walker, a monster or a drop on a map. */
    static class Actor {
        int id;
        String name;
        int kind;
        int map;
        int x;
        int y;
        int facing = 2;
        int hp;
        int maxHp;
        int mp;
        int maxMp;
        int level = 1;
        int attack = 12;
        int defense = 2;
        int gold;
        int exp;
        int expMax = 100;
        boolean dead;
        /** a monster that keeps its place (it does not wander) */
        boolean guard;
        Client owner;
    }

    World(GameServer server) {
        this.server = server;
        for (int m = 0; m < MAPS.length; m++) {
            for (int k = 0; k < 3; k++) {
                Actor monster = newActor(3, MAPS[m][0], 6 + 3 * k, 9 - m);
                monster.name = "m" + monster.id;
                monster.maxHp = monster.hp = 40;
                monster.attack = 6;
            }
        }
        // one strong monster on map 1, that can kill a player
        Actor strong = newActor(3, 1, 7, 12);
        strong.name = "m" + strong.id;
        strong.maxHp = strong.hp = 400;
        strong.attack = 40;
        strong.guard = true;
        Actor walker = newActor(2, 1, 8, 4);
        walker.name = "w" + walker.id;
        walker.maxHp = walker.hp = 100;
    }

    private Actor newActor(int kind, int map, int x, int y) {
        Actor a = new Actor();
        a.id = server.newId();
        a.kind = kind;
        a.map = map;
        a.x = x;
        a.y = y;
        actors.addElement(a);
        return a;
    }

    void start() {
        Thread t = new Thread(this, "stand-in world");
        t.setDaemon(true);
        t.start();
    }

    static int[] map(int id) {
        for (int m = 0; m < MAPS.length; m++) {
            if (MAPS[m][0] == id) {
                return MAPS[m];
            }
        }
        return MAPS[0];
    }

    /** Static map objects (0x2A0D, 0x2A11): map id, building id, x, y. */
    static final int[][] BUILDINGS = {{1, 801, 3, 5}};
    /** Where each map's structure (0x2D22, id 900 + map) stands. */
    static final int STRUCTURE_X = 14;
    static final int STRUCTURE_Y = 3;

    /**
     * The walls: the map's edge and the column x = 10 of map 1 from y = 0 to 9. (Structures and
     * buildings do not block: the client gives their tiles back when it adds them, GameHud.addNpc.)
     */
    static boolean blocked(int mapId, int x, int y) {
        int[] m = map(mapId);
        return x < 0 || y < 0 || x >= m[1] || y >= m[2] || (mapId == 1 && x == 10 && y < 10);
    }

    /** The role's looks as MapActor.readState reads them: the job, no equipment parts, no weapon. */
    static Out looks(Out o, int job) {
        return o.b(job).s(0).s(0).s(0).s(0).s(0).s(0).b(0);
    }

    void enter(Client c) {
        int[] m = MAPS[0];
        Actor p = new Actor();
        p.id = c.role.id;
        p.name = c.role.name;
        p.kind = 2;
        p.map = m[0];
        p.x = m[3];
        p.y = m[4];
        p.maxHp = p.hp = 100;
        p.maxMp = p.mp = 50;
        p.level = c.role.level;
        p.owner = c;
        c.player = p;
        actors.addElement(p);
        c.add(mapHeader(m));
        c.add(new Out(0x0405).i(p.id).u(p.name).s(p.level).i(p.gold).b(0).b(0).u("").u("").b(0)
                .b(c.role.job).i(p.hp).i(p.maxHp).b(0).i(p.mp).i(p.maxMp)
                .i(p.gold).i(p.attack).i(p.defense).i(0).s(1000).b(1)
                .s(0).s(0).b(0).s(0).s(0).s(0).s(0).b(0).b(0).b(1).b(0).u("").s(p.level).i(p.exp));
        c.add(Combat.skillLists(p));
        c.add(quickBar(p));
        tellOthers(p, character(p));
    }

    /** Quick-bar commands of a new role (slot, GameHud.executeAction command): key 1 the world map, key 2 the status, key 3 the game menu, key 7 the HUD page (its third shows the chat lines), key 8 the minimap. */
    static final int[][] QUICK_BAR = {{0, 8}, {1, 16}, {2, 5}, {6, 9}, {7, 24}};

    /**
     * 0x0412: the 26 quick-bar slots, the commands of QUICK_BAR (entry type 1), the player's skills
     * (Combat.bar, type 2) and empty ones (type 0).
     */
    static Out quickBar(Actor p) {
        Out o = new Out(0x0412);
        for (int slot = 0; slot < 26; slot++) {
            int command = -1;
            for (int k = 0; k < QUICK_BAR.length; k++) {
                if (QUICK_BAR[k][0] == slot) {
                    command = QUICK_BAR[k][1];
                }
            }
            if (Combat.skillAt(p, slot) != 0) {
                o.b(2).i(Combat.skillAt(p, slot));
            } else if (command < 0) {
                o.b(0);
            } else {
                o.b(1).i(command);
            }
        }
        return o;
    }

    void leave(Client c) {
        if (c.player != null) {
            actors.removeElement(c.player);
            tellOthers(c.player, new Out(0x1C11).b(2).i(c.player.id).b(3));
            c.player = null;
        }
    }

    /** 0x2A02: the map header, its tiles, its portal and its walls, and the portal's sub-name. */
    static Out mapHeader(int[] m) {
        Out o = new Out(0x2A02).s(m[0]).b(m[0]).s(0).s(TILE_IMAGE).b(0).b(0).u("" + m[0])
                .b(m[1]).b(m[2]).b(0).b(0).b(m[3]).b(m[4]);
        o.s(m[1] * m[2]);
        for (int k = 0; k < m[1] * m[2]; k++) {
            o.b(0).b(0);
        }
        o.b(1).b(m[5]).b(m[6]).b(1).s(m[7]).u("" + m[7]).b(1);
        o.b(0).b(0).b(0);
        int walls = 0;
        for (int y = 0; y < m[2]; y++) {
            for (int x = 0; x < m[1]; x++) {
                walls += blocked(m[0], x, y) ? 1 : 0;
            }
        }
        o.s(walls);
        for (int y = 0; y < m[2]; y++) {
            for (int x = 0; x < m[1]; x++) {
                if (blocked(m[0], x, y)) {
                    o.b(y).b(x);
                }
            }
        }
        return o.s(m[0]).u("" + m[0]).b(0).b(1).u("");
    }

    /** 0x2A03: another player as PacketProcessor.readCharacter(stream, false) reads it. */
    static Out character(Actor a) {
        return new Out(0x2A03).i(a.id).u(a.name).s(0).b(0).b(0).u("").u("").u("").b(0)
                .b(1).i(a.hp).i(a.maxHp).b(0).i(a.mp).i(a.maxMp).b(a.x).b(a.y).b(a.facing)
                .s(0).s(0).s(0).b(0).s(0).s(0).s(0).s(0).b(0).b(0).b(0).b(0).b(0);
    }

    /** 0x2D23: a monster as PacketProcessor.readCreature(stream, false) reads it (rank 1: hostile to the players' 0). */
    static Out monster(Actor a) {
        return new Out(0x2D23).s(a.map).i(a.id).u(a.name).s(a.level).b(1).b(1).b(1).b(0).b(1).b(0)
                .i(a.hp).i(a.maxHp).i(0).i(0).b(a.x).b(a.y).b(a.facing).b(0).s(0).s(0);
    }

    /** 0x2D22: the map's building as PacketProcessor.readStructure reads it. */
    static Out structure(int mapId, int id) {
        return new Out(0x2D22).s(mapId).i(id).u("b" + id).u("").b(0).u("").b(0).b(1).b(STRUCTURE_X).b(STRUCTURE_Y).b(0).b(0)
                .s(0).s(0);
    }

    void tellOthers(Actor about, Out packet) {
        for (int k = 0; k < actors.size(); k++) {
            Actor a = (Actor) actors.elementAt(k);
            if (a.owner != null && a != about && a.map == about.map) {
                a.owner.add(packet);
            }
        }
    }

    Actor find(int id) {
        for (int k = 0; k < actors.size(); k++) {
            Actor a = (Actor) actors.elementAt(k);
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    /** Answers a request made in the world; false when the code is not one of them. */
    boolean handle(Client c, short code, DataInputStream req) throws IOException {
        Actor p = c.player;
        switch (code) {
            case BattleController.SETTINGS: {
                byte worldChat = req.readByte();
                byte tips = req.readByte();
                byte sound = req.readByte();
                byte vibrate = req.readByte();
                record(c, code, new Object[] {new Byte(worldChat), new Byte(tips), new Byte(sound), new Byte(vibrate)});
                c.worldChat = worldChat == 1;
                c.tips = tips == 1;
                c.ack();
                return true;
            }
            case BattleController.ACTORS: {
                record(c, code, new Object[0]);
                sendActors(c);
                return true;
            }
            case BattleController.MOVES: {
                byte[] dirs = new byte[req.readByte()];
                req.readFully(dirs);
                byte x = req.readByte();
                byte y = req.readByte();
                record(c, code, new Object[] {dirs, new Byte(x), new Byte(y)});
                if (p != null) {
                    walk(p, dirs);
                    Quests.follow(this, p);
                }
                c.ack();
                return true;
            }
            case BattleController.UPDATE: {
                // Answers here: the portal prompt (1) and a map chosen on the world map (-92).
                req.mark(8);
                short type = req.readShort();
                if (type != 1 && type != -92 || type == 1 && Quests.isMenuChoice(req)) {
                    req.reset();
                    return parts(c, code, req);
                }
                short answer = req.readShort();
                int value = req.readInt();
                record(c, code, new Object[] {new Short(type), new Short(answer), new Integer(value)});
                if (type == 1) {
                    usePortal(c, answer, value);
                } else {
                    int[] m = map(value);
                    c.add(new Out(0x2A18).s(value).u(m[0] == value ? m[1] + "x" + m[2] : ""));
                }
                return true;
            }
            case BattleController.WORLD_MAP: {
                byte kind = req.readByte();
                short mapId = req.readShort();
                byte area = req.readByte();
                int arg = req.readInt();
                record(c, code, new Object[] {new Byte(kind), new Short(mapId), new Byte(area), new Integer(arg)});
                c.add(kind == 0 ? worldMap(area) : areaMap(map(mapId)));
                return true;
            }
            case BattleController.PAGE: {
                // Answers here: the location list (-91) and the status (-7).
                req.mark(1);
                byte page = req.readByte();
                if (p == null || (page != -91 && page != -7)) {
                    req.reset();
                    return parts(c, code, req);
                }
                record(c, code, new Object[] {new Byte(page)});
                c.add(page == -91 ? locations(p.map) : status(c, p));
                return true;
            }
            default:
                return parts(c, code, req);
        }
    }

    /** The requests of the part files. */
    private boolean parts(Client c, short code, DataInputStream req) throws IOException {
        return Combat.handle(this, c, code, req) || Items.handle(this, c, code, req)
                || Quests.handle(this, c, code, req) || Social.handle(this, c, code, req)
                || Notices.handle(this, c, code, req);
    }

    /**
     * A batch of steps (1 up, 2 down, 3 left, 4 right) walked from where the player stands; a step
     * onto a blocked tile ends the walk there. The others on the map see the steps taken (0x0408).
     */
    void walk(Actor p, byte[] dirs) {
        int n = 0;
        while (n < dirs.length) {
            int x = p.x + (dirs[n] == 3 ? -1 : dirs[n] == 4 ? 1 : 0);
            int y = p.y + (dirs[n] == 1 ? -1 : dirs[n] == 2 ? 1 : 0);
            if (dirs[n] < 1 || dirs[n] > 4 || blocked(p.map, x, y)) {
                break;
            }
            p.x = x;
            p.y = y;
            p.facing = dirs[n];
            n++;
        }
        if (n > 0) {
            byte[] taken = new byte[n];
            System.arraycopy(dirs, 0, taken, 0, n);
            tellOthers(p, new Out(0x0408).i(p.id).b(0).b(n).raw(taken).b(p.x).b(p.y));
        }
    }

    /** The portal prompt answered: yes on the map's portal (index 0), standing on it, goes to its map. */
    void usePortal(Client c, short answer, int index) {
        Actor p = c.player;
        int[] m = p == null ? null : map(p.map);
        if (answer == 1 && index == 0 && p.x == m[5] && p.y == m[6]) {
            changeMap(c, map(m[7]));
        } else {
            c.ack();
        }
    }

    /** 0x2A17: the world map, every map at its place with its id and name; mapType is the area asked for. */
    static Out worldMap(byte area) {
        Out o = new Out(0x2A17).b(1).u("").b(area).s(0).s(0).s(MAPS.length * 40).s(40).b(MAPS.length);
        for (int k = 0; k < MAPS.length; k++) {
            o.s(20 + 40 * k).s(20).s(MAPS[k][0]).u("" + MAPS[k][0]).s(0).s(0);
        }
        return o;
    }

    /** 0x2A20: the area map of a map: its size in pixels and its structure. */
    static Out areaMap(int[] m) {
        return new Out(0x2A20).b(0).u("" + m[0]).s(0).s(0).s(m[1] * 16).s(m[2] * 16).b(1)
                .b(1).u("b" + (900 + m[0])).s(STRUCTURE_X).s(STRUCTURE_Y);
    }

    /** 0x2A19: the places of a map: its portal (id = the map it leads to) and its structure. */
    static Out locations(int mapId) {
        int[] m = map(mapId);
        return new Out(0x2A19).s(m[0]).s(2)
                .i(m[7]).u("" + m[7]).u("").b(0).s(m[5]).s(m[6])
                .i(900 + m[0]).u("b" + (900 + m[0])).u("").b(0).s(STRUCTURE_X).s(STRUCTURE_Y);
    }

    /** 0x0401: the player's attributes, as the status screen (-7) reads them. */
    static Out status(Client c, Actor p) {
        int base = 4 + p.level;
        return new Out(0x0401).i(p.exp).i(p.gold).i(p.expMax).i(0).i(p.hp).i(p.maxHp).i(p.mp).i(p.maxMp)
                .s(base).s(base).s(base).s(base).s(base).s(base)
                .i(p.attack - 2).i(p.attack + 2).i(p.defense).i(0).i(0).i(0).i(90).i(5).i(5).i(0).i(0).i(0)
                .u("").u("").u("").u("" + p.map).i(0).i(0).i(0).i(0).i(0).i(0)
                .u("").s(0).u("").b(1).u("").u("").u("").u(c.role.name).s(0);
    }

    void record(Client c, short code, Object[] fields) {
        c.record(code, fields);
    }

    void sendActors(Client c) {
        Actor p = c.player;
        if (p == null) {
            c.ack();
            return;
        }
        staticObjects(c, p.map);
        c.add(structure(p.map, 900 + p.map));
        Items.sendDrops(this, c);
        Quests.sendActors(this, c);
        for (int k = 0; k < actors.size(); k++) {
            Actor a = (Actor) actors.elementAt(k);
            if (a != p && a.map == p.map && !a.dead) {
                c.add(a.kind == 3 ? monster(a) : character(a));
            }
        }
    }

    /**
     * The map's buildings: 0x2A0D places them (one sprite sheet each, no decorations, no overlays)
     * and their tiles block walking; 0x2A11 gives their images and where they stand.
     */
    void staticObjects(Client c, int mapId) {
        Vector here = new Vector();
        for (int k = 0; k < BUILDINGS.length; k++) {
            if (BUILDINGS[k][0] == mapId) {
                here.addElement(BUILDINGS[k]);
            }
        }
        Out place = new Out(0x2A0D).b(here.size());
        Out images = new Out(0x2A11).b(here.size());
        for (int k = 0; k < here.size(); k++) {
            place.s(0).s(0).b(0).s(0).b(0);
            images.s(((int[]) here.elementAt(k))[1]);
        }
        if (here.size() > 0) {
            place.b(here.size());
        }
        images.s(here.size());
        for (int k = 0; k < here.size(); k++) {
            int[] b = (int[]) here.elementAt(k);
            place.i(b[1]).b(b[2]).b(b[3]).u("h" + b[1]);
            images.s(b[2]).s(b[3]).s(b[1]);
        }
        c.add(place.b(0).b(0).b(0));
        c.add(images.s(0));
    }

    void changeMap(Client c, int[] m) {
        Actor p = c.player;
        tellOthers(p, new Out(0x1C11).b(2).i(p.id).b(3));
        p.map = m[0];
        p.x = m[3];
        p.y = m[4];
        c.add(mapHeader(m));
        sendActors(c);
        tellOthers(p, character(p));
    }

    /** Every second: the walker and the monsters take a step; every client gets what is due. */
    public void run() {
        int seconds = 0;
        while (running) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            Vector clients = new Vector();
            synchronized (this) {
                if (++seconds % 10 == 0) {
                    wander();
                    Combat.tick(this);
                }
                for (int k = 0; k < actors.size(); k++) {
                    Actor a = (Actor) actors.elementAt(k);
                    if (a.owner != null) {
                        clients.addElement(a.owner);
                    }
                }
            }
            for (int k = 0; k < clients.size(); k++) {
                try {
                    ((Client) clients.elementAt(k)).flush();
                } catch (IOException e) {
                }
            }
        }
    }

    private void wander() {
        for (int k = 0; k < actors.size(); k++) {
            Actor a = (Actor) actors.elementAt(k);
            if (a.owner != null) {
                continue;
            }
            if (a.dead) {
                if (random.nextInt(10) == 0) {
                    a.dead = false;
                    a.hp = a.maxHp;
                    tellMap(a.map, monster(a));
                }
                continue;
            }
            if (a.guard || a.hp < a.maxHp) {
                // a guard keeps its place; a monster in a fight stands and fights
                continue;
            }
            int dir = 1 + random.nextInt(4);
            int x = a.x + (dir == 3 ? -1 : dir == 4 ? 1 : 0);
            int y = a.y + (dir == 1 ? -1 : dir == 2 ? 1 : 0);
            if (blocked(a.map, x, y)) {
                continue;
            }
            a.x = x;
            a.y = y;
            a.facing = dir;
            byte[] step = {(byte) dir};
            tellMap(a.map, a.kind == 3 ? new Out(0x2D19).i(a.id).b(0).b(1).raw(step).b(x).b(y)
                    : new Out(0x0408).i(a.id).b(0).b(1).raw(step).b(x).b(y));
        }
    }

    void tellMap(int mapId, Out packet) {
        for (int k = 0; k < actors.size(); k++) {
            Actor a = (Actor) actors.elementAt(k);
            if (a.owner != null && a.map == mapId) {
                a.owner.add(packet);
            }
        }
    }
}
