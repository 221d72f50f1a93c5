package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

import unnamed.BattleController;

/** One connected client of the stand-in server: reads its requests and answers each with a batch. */
class Client implements Runnable {
    final GameServer server;
    private final Socket socket;
    private DataOutputStream out;
    int sessionId;
    String account;
    GameServer.Role role;
    /** the own player once in the world */
    World.Actor player;
    boolean worldChat = true;
    /** the player takes tips (the settings sent on entering the world) */
    boolean tips = true;
    private Vector reply = new Vector();

    Client(GameServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    public void run() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                byte[] frame = new byte[in.readUnsignedShort()];
                in.readFully(frame);
                DataInputStream req = new DataInputStream(new ByteArrayInputStream(frame));
                short code = req.readShort();
                synchronized (server.world) {
                    handle(code, req);
                }
                flush();
            }
        } catch (IOException e) {
            synchronized (server.world) {
                server.world.leave(this);
            }
        }
    }

    /** Keeps what the request carried for a look from the tests. */
    void record(short code, Object[] fields) {
        Object[] r = new Object[fields.length + 1];
        r[0] = new Short(code);
        System.arraycopy(fields, 0, r, 1, fields.length);
        server.received.addElement(r);
    }

    /** The connection breaks off without a word (the client finds it lost). */
    void drop() throws IOException {
        socket.close();
    }

    void add(Out packet) {
        reply.addElement(packet.bytes());
    }

    /** A packet that clears the client's busy state and changes nothing else (read and ignored). */
    void ack() {
        add(new Out(0x0419).i(0).b(0).b(0).b(0));
    }

    private void handle(short code, DataInputStream req) throws IOException {
        switch (code) {
            case BattleController.HELLO: {
                String device = req.readUTF();
                byte newDevice = req.readByte();
                String version = req.readUTF();
                int channel = req.readInt();
                record(code, new Object[] {device, new Byte(newDevice), version, new Integer(channel)});
                if (server.latestVersion != null) {
                    add(new Out(0x02F3).u(server.updateText).u(server.latestVersion).u(""));
                }
                add(new Out(0x030C).u("").b(2).u("1").u("2"));
                Out notice = new Out(0x0F12);
                if (server.announcement == null) {
                    notice.b(0);
                } else {
                    notice.b(2).u(server.announcement).b(0).u("");
                }
                add(notice);
                break;
            }
            case BattleController.LOGIN: {
                String name = req.readUTF();
                String password = req.readUTF();
                byte type = req.readByte();
                record(code, new Object[] {name, password, new Byte(type)});
                String known = (String) server.accounts.get(name);
                if (known == null || !known.equals(password)) {
                    add(new Out(0x02E0).u(known == null ? "no such account" : "wrong password"));
                    break;
                }
                account = name;
                sessionId = server.newId();
                add(new Out(0x02DF).i((int) (System.currentTimeMillis() / 1000)).u("").b(2)
                        .b(1).s(1).u("1").b(1).b(1)
                        .b(2).s(2).u("2").b(1).b(2));
                break;
            }
            case BattleController.REGISTER: {
                String name = req.readUTF();
                String password = req.readUTF();
                record(code, new Object[] {name, password});
                if (name.length() == 0) {
                    name = "u" + server.newId();
                    password = Integer.toString(100000 + (int) (System.currentTimeMillis() % 900000));
                }
                if (server.accounts.containsKey(name)) {
                    add(new Out(0x02E0).u("account taken"));
                    break;
                }
                server.accounts.put(name, password);
                add(new Out(0x030F).u(name).u(password).u(name));
                break;
            }
            case BattleController.TEXTS:
                record(code, new Object[0]);
                add(new Out(0x0310).b(0).s(0));
                break;
            case BattleController.SELECT: {
                int id = req.readInt();
                record(code, new Object[] {new Integer(id)});
                GameServer.Role[] slots = slots();
                Out list = new Out(0x02EE).s(0);
                int n = 0;
                for (int i = 0; i < 3; i++) {
                    n += slots[i] == null ? 0 : 1;
                }
                list.b(n);
                for (int i = 0; i < 3; i++) {
                    if (slots[i] != null) {
                        list.b(i);
                    }
                }
                for (int i = 0; i < 3; i++) {
                    if (slots[i] != null) {
                        roleEntry(list, slots[i]);
                    }
                }
                add(list);
                break;
            }
            case BattleController.CREATE_ROLE: {
                String name = req.readUTF();
                byte variant = req.readByte();
                byte job = req.readByte();
                byte style = req.readByte();
                byte slot = req.readByte();
                record(code, new Object[] {name, new Byte(variant), new Byte(job), new Byte(style), new Byte(slot)});
                if (server.findRole(name) != null || slot < 0 || slot > 2 || slots()[slot] != null) {
                    add(new Out(0x02E0).u("name taken"));
                    break;
                }
                GameServer.Role r = new GameServer.Role();
                r.id = server.newId();
                r.name = name;
                // the request's choices count from 0; the role list, 0x02F1 and 0x0405 from 1
                r.job = (byte) (job + 1);
                r.variant = (byte) (variant + 1);
                r.style = (byte) (style + 1);
                r.slot = slot;
                slots()[slot] = r;
                add(roleEntry(new Out(0x02F1).b(slot), r));
                break;
            }
            case BattleController.DELETE_ROLE: {
                int id = req.readInt();
                record(code, new Object[] {new Integer(id)});
                GameServer.Role[] slots = slots();
                for (int i = 0; i < 3; i++) {
                    if (slots[i] != null && slots[i].id == id) {
                        slots[i] = null;
                    }
                }
                add(new Out(0x02F0).i(id));
                break;
            }
            case BattleController.ENTER_ROLE: {
                int id = req.readInt();
                record(code, new Object[] {new Integer(id)});
                GameServer.Role[] slots = slots();
                for (int i = 0; i < 3; i++) {
                    if (slots[i] != null && slots[i].id == id) {
                        role = slots[i];
                    }
                }
                if (role == null) {
                    add(new Out(0x02E0).u("no such role"));
                    break;
                }
                add(new Out(0x2A01));
                server.world.enter(this);
                break;
            }
            default:
                if (!server.world.handle(this, code, req)) {
                    record(code, new Object[0]);
                    ack();
                }
                break;
        }
    }

    GameServer.Role[] slots() {
        GameServer.Role[] slots = (GameServer.Role[]) server.roles.get(account == null ? "" : account);
        if (slots == null) {
            slots = new GameServer.Role[3];
            server.roles.put(account == null ? "" : account, slots);
        }
        return slots;
    }

    /** A role of the role list (0x02EE) or a created role (0x02F1): id, name, job, variant, style, level, looks. */
    private Out roleEntry(Out o, GameServer.Role r) {
        o.i(r.id).u(r.name).b(r.job).b(r.variant).b(r.style).s(r.level);
        return World.looks(o, r.job);
    }

    /** Sends the packets gathered for this client as batches of at most 127 packets. */
    synchronized void flush() throws IOException {
        Vector packets;
        synchronized (server.world) {
            packets = reply;
            reply = new Vector();
        }
        for (int start = 0; start < packets.size(); start += 127) {
            int count = Math.min(127, packets.size() - start);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream batch = new DataOutputStream(bytes);
            batch.writeByte(0);
            batch.writeInt(sessionId);
            batch.writeByte(count);
            for (int k = start; k < start + count; k++) {
                byte[] p = (byte[]) packets.elementAt(k);
                batch.writeShort(p.length);
                batch.write(p);
            }
            byte[] frame = bytes.toByteArray();
            out.writeShort(frame.length);
            out.write(frame);
        }
        out.flush();
    }

}
