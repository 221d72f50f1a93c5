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

    /** The walls: the column x = 10 of map 1 from y = 0 to 9. */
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
        c.add(new Out(0x0405).i(p.id).u(p.name).s(0).i(p.gold).b(0).b(0).u("").u("").b(0)
                .b(c.role.job).i(p.hp).i(p.maxHp).b(0).i(p.mp).i(p.maxMp)
                .i(p.gold).i(p.attack).i(p.defense).i(0).s(1000).b(1)
                .s(0).s(0).b(0).s(0).s(0).s(0).s(0).b(0).b(0).b(1).b(0).u("").s(p.level).i(p.exp));
        tellOthers(p, character(p));
    }

    void leave(Client c) {
        if (c.player != null) {
            actors.removeElement(c.player);
            tellOthers(c.player, new Out(0x1C11).b(2).i(c.player.id).b(3));
            c.player = null;
        }
    }

    /** 0x2A02: the map header, its tiles, its portal and its walls. */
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
        return o.s(m[0]).u("" + m[0]).b(0).b(0);
    }

    /** 0x2A03: another player as PacketProcessor.readCharacter(stream, false) reads it. */
    static Out character(Actor a) {
        return new Out(0x2A03).i(a.id).u(a.name).s(0).b(0).b(0).u("").u("").u("").b(0)
                .b(1).i(a.hp).i(a.maxHp).b(0).i(a.mp).i(a.maxMp).b(a.x).b(a.y).b(a.facing)
                .s(0).s(0).s(0).b(0).s(0).s(0).s(0).s(0).b(0).b(0).b(0).b(0).b(0);
    }

    /** 0x2D23: a monster as PacketProcessor.readBlock(stream, false) reads it. */
    static Out monster(Actor a) {
        return new Out(0x2D23).s(a.map).i(a.id).u(a.name).s(a.level).b(0).b(1).b(1).b(0).b(1).b(0)
                .i(a.hp).i(a.maxHp).i(0).i(0).b(a.x).b(a.y).b(a.facing).b(0).s(0).s(0);
    }

    /** 0x2D22: the map's building as PacketProcessor.readObject reads it. */
    static Out structure(int mapId, int id) {
        return new Out(0x2D22).s(mapId).i(id).u("b" + id).u("").b(0).u("").b(0).b(1).b(14).b(3).b(0).b(0)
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
                if (p == null) {
                    return true;
                }
                p.x = x;
                p.y = y;
                tellOthers(p, new Out(0x0408).i(p.id).b(0).b(dirs.length).raw(dirs).b(x).b(y));
                int[] m = map(p.map);
                if (x == m[5] && y == m[6]) {
                    changeMap(c, map(m[7]));
                }
                return true;
            }
            default:
                return Combat.handle(this, c, code, req) || Items.handle(this, c, code, req)
                        || Quests.handle(this, c, code, req) || Social.handle(this, c, code, req)
                        || Notices.handle(this, c, code, req);
        }
    }

    void record(Client c, short code, Object[] fields) {
        Object[] r = new Object[fields.length + 1];
        r[0] = new Short(code);
        System.arraycopy(fields, 0, r, 1, fields.length);
        server.received.addElement(r);
    }

    void sendActors(Client c) {
        Actor p = c.player;
        if (p == null) {
            c.ack();
            return;
        }
        c.add(structure(p.map, 900 + p.map));
        for (int k = 0; k < actors.size(); k++) {
            Actor a = (Actor) actors.elementAt(k);
            if (a != p && a.map == p.map && !a.dead) {
                c.add(a.kind == 3 ? monster(a) : character(a));
            }
        }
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
