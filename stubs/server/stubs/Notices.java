package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.BattleController;

/**
 * The stand-in server's answers about notices, and what its operator does to the players in
 * the world: post a notice (the client then asks for the list), send the whole board with its texts,
 * tips and system messages, close the server, disconnect, kick or lose a player.
 */
public class Notices {
    /** The client's dialog of the 0x5D25 list, whose chosen entry asks for the notice's text. */
    static final int NOTICE_LIST = -53;
    /** Colour of system messages. */
    static final int MESSAGE_COLOR = 0xFFFF00;

    /** The notices posted on each server: String[] {title, text}, id = place + 1. */
    private static final Hashtable BOARDS = new Hashtable();

    static Vector board(GameServer server) {
        Vector b = (Vector) BOARDS.get(server);
        if (b == null) {
            b = new Vector();
            BOARDS.put(server, b);
        }
        return b;
    }

    /** Answers a request of this part; false when the code is not one of them. */
    static boolean handle(World world, Client c, short code, DataInputStream req) throws IOException {
        switch (code) {
            case BattleController.NOTICES: {
                world.record(c, code, new Object[0]);
                Vector board = board(world.server);
                if (board.isEmpty()) {
                    // An empty 0x5D25 would make the client ask again.
                    c.ack();
                    return true;
                }
                Out list = new Out(0x5D25).i(board.size());
                for (int k = 0; k < board.size(); k++) {
                    String[] n = (String[]) board.elementAt(k);
                    list.i(k + 1).u(n[0]).i(n[1].length());
                }
                c.add(list);
                return true;
            }
            case BattleController.UPDATE: {
                req.mark(8);
                short type = req.readShort();
                if (type != NOTICE_LIST) {
                    req.reset();
                    return false;
                }
                short row = req.readShort();
                int id = req.readInt();
                world.record(c, code, new Object[] {new Short(type), new Short(row), new Integer(id)});
                Vector board = board(world.server);
                if (id < 1 || id > board.size()) {
                    c.ack();
                } else {
                    c.add(new Out(0x5D26).u(((String[]) board.elementAt(id - 1))[1]));
                }
                return true;
            }
            default:
                return false;
        }
    }

    /** Posts a notice: the players in the world hear that the list changed (0x5D25 with none) and ask for it. */
    public static void post(GameServer server, String title, String text) {
        synchronized (server.world) {
            board(server).addElement(new String[] {title, text});
            tellAll(server, new Out(0x5D25).i(0), false);
        }
    }

    /** Sends the whole board with its texts under a title (0x1D38). */
    public static void bulletin(GameServer server, String title) {
        synchronized (server.world) {
            Vector board = board(server);
            Out o = new Out(0x1D38).u(title).i(board.size());
            for (int k = 0; k < board.size(); k++) {
                String[] n = (String[]) board.elementAt(k);
                o.i(k + 1).u(n[0]).u(n[1]);
            }
            tellAll(server, o, false);
        }
    }

    /** A system message (0x1E02) to every player in the world; a tip only to those who take tips. */
    public static void say(GameServer server, String text, boolean tip) {
        synchronized (server.world) {
            tellAll(server, new Out(0x1E02).u("").u(text).i(MESSAGE_COLOR).b(1), tip);
        }
    }

    /** The server closes (0x1401 with the reason); the clients end their connections. */
    public static void close(GameServer server, String text) {
        synchronized (server.world) {
            tellAll(server, new Out(0x1401).u(text), false);
        }
    }

    /** Ends a player's session (0x0406). */
    public static void disconnect(GameServer server, String name) {
        tell(server, name, new Out(0x0406));
    }

    /** Kicks a player back to the start (0x0411). */
    public static void kick(GameServer server, String name) {
        tell(server, name, new Out(0x0411));
    }

    /** Breaks a player's connection off without a word. */
    public static void drop(GameServer server, String name) throws IOException {
        Client c;
        synchronized (server.world) {
            c = client(server, name);
        }
        if (c != null) {
            c.drop();
        }
    }

    /** Whether the player of this name is in the world (connected). */
    public static boolean inWorld(GameServer server, String name) {
        synchronized (server.world) {
            return client(server, name) != null;
        }
    }

    private static void tell(GameServer server, String name, Out packet) {
        synchronized (server.world) {
            Client c = client(server, name);
            if (c != null) {
                c.add(packet);
            }
        }
    }

    /** The client of the player of this name in the world, or null. */
    private static Client client(GameServer server, String name) {
        Vector actors = server.world.actors;
        for (int k = 0; k < actors.size(); k++) {
            World.Actor a = (World.Actor) actors.elementAt(k);
            if (a.owner != null && a.name.equals(name)) {
                return a.owner;
            }
        }
        return null;
    }

    private static void tellAll(GameServer server, Out packet, boolean tip) {
        Vector actors = server.world.actors;
        for (int k = 0; k < actors.size(); k++) {
            World.Actor a = (World.Actor) actors.elementAt(k);
            if (a.owner != null && (!tip || a.owner.tips)) {
                a.owner.add(packet);
            }
        }
    }
}
