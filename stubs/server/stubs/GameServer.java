package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for the game's server, which can't be had: a small server on 127.0.0.1 that answers each
 * request of the client with the packets the client's own decoders read, computed from what the
 * request carried. Accounts, roles and the players in the world are kept while it runs.
 * Run: java stubs.GameServer [port] (default 17000).
 */
public class GameServer implements Runnable {
    public static final int DEFAULT_PORT = 17000;

    private final ServerSocket socket;
    /** account name -> password */
    public final Hashtable accounts = new Hashtable();
    /** account name -> Role[3], the role slots */
    final Hashtable roles = new Hashtable();
    /** the clients in the world */
    final Vector clients = new Vector();
    /** every request that arrived: Object[] {Short code, fields...} */
    public final Vector received = new Vector();
    // set before the world, whose monsters take the first ids (the client takes id 0 for none)
    int nextId = 1000;
    final World world = new World(this);
    /** a newer client version to announce at the start (0x02F3), or null */
    public String latestVersion;
    public String updateText = "";
    /** a login announcement (0x0F12), or null for none */
    public String announcement;
    private boolean running = true;

    public GameServer(int port) throws IOException {
        socket = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("stand-in game server on 127.0.0.1:" + server.getPort());
        // the same server as start(), its accepting loop on this (non-daemon) thread
        server.world.start();
        server.run();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public GameServer start() {
        Thread t = new Thread(this, "stand-in server");
        t.setDaemon(true);
        t.start();
        world.start();
        return this;
    }

    public void run() {
        while (running) {
            try {
                Socket s = socket.accept();
                Thread t = new Thread(new Client(this, s), "stand-in client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    public void stop() throws IOException {
        running = false;
        world.running = false;
        socket.close();
    }

    synchronized int newId() {
        return nextId++;
    }

    /** The last request that arrived with this code, or null. */
    public Object[] lastRequest(int code) {
        synchronized (received) {
            for (int i = received.size() - 1; i >= 0; i--) {
                Object[] r = (Object[]) received.elementAt(i);
                if (((Short) r[0]).shortValue() == code) {
                    return r;
                }
            }
        }
        return null;
    }

    Role findRole(String name) {
        for (java.util.Enumeration e = roles.elements(); e.hasMoreElements();) {
            Role[] slots = (Role[]) e.nextElement();
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] != null && slots[i].name.equals(name)) {
                    return slots[i];
                }
            }
        }
        return null;
    }

    /** A role kept in an account's slot. */
    static class Role {
        int id;
        String name;
        byte job;
        byte variant;
        byte style;
        short level = 1;
        byte slot;
    }
}
