package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * The request sender and the connection: every request is one frame (unsigned-short length, then
 * the request code and its fields); every frame from the server is one batch for PacketProcessor.
 */
public class BattleController implements Runnable {
    /**
     * The code is the first short of each request frame. Server packets use codes of their own.
     */
    public static final short HELLO = 0x0301;
    public static final short REGISTER = 0x0302;
    public static final short TEXTS = 0x0303;
    public static final short SERVER_LIST = 0x0304;
    public static final short LOGIN = 0x0201;
    public static final short SELECT = 0x0202;
    public static final short CREATE_ROLE = 0x0203;
    public static final short DELETE_ROLE = 0x0204;
    public static final short ENTER_ROLE = 0x0205;
    public static final short GAME_START = 0x0206;
    public static final short ACK_NOTICE = 0x0207;
    public static final short SETTINGS = 0x0431;
    public static final short MOVES = 0x0432;
    public static final short COMMAND = 0x0433;
    public static final short REVIVE = 0x0C31;
    public static final short ATTACK = 0x1C31;
    public static final short SKILL = 0x1C32;
    public static final short STATE_CHANGE = 0x1A32;
    public static final short NPC_SERVICE = 0x1A31;
    public static final short UPDATE = 0x1A33;
    public static final short PAGE = 0x1D31;
    public static final short USE_ITEM = 0x1D32;
    public static final short ACTORS = 0x2A31;
    public static final short WORLD_MAP = 0x2A32;
    public static final short BAG = 0x1D3A;
    public static final short BUILDING_ACTION = 0x2D31;
    public static final short PICK_UP = 0x2D32;
    public static final short TRADE = 0x5D31;
    public static final short TRADE_MODE = 0x5D32;
    public static final short NOTICES = 0x5D33;
    public static final short NPC_TALK = 0x6131;
    public static final short CHAT = 0x1E31;

    private static BattleController instance;
    private SocketConnection connection;
    private DataOutputStream out;
    private final Vector pending = new Vector();
    /**
     * True from the start of the connect thread until the socket opens or close runs. It keeps
     * send from starting a second thread.
     */
    private boolean connecting;
    /** a lost connection was reported (0x0406) and none has opened since */
    private boolean lost;
    public byte state;

    public static BattleController getInstance() {
        if (instance == null) {
            instance = new BattleController();
        }
        return instance;
    }

    /**
     * Screen phase of the login flow (1 start, 3 login sent, 4 server list, 5 role select, 6 role
     * created, 7 role entered). The start opens the connection and says hello.
     */
    public void setState(byte state) {
        this.state = state;
        if (state == 1) {
            // A null device id goes as an empty string, because writeUTF throws
            // NullPointerException on null.
            send(HELLO, new Object[] {LoginHelper.deviceId == null ? "" : LoginHelper.deviceId,
                    new Byte((byte) (GameState.newDevice ? 1 : 0)), Fonts.version, new Integer(Fonts.channelId)});
        }
    }

    public void login(String account, String password, byte type) {
        send(LOGIN, new Object[] {account, password, new Byte(type)});
    }

    public void register(String account, String password) {
        send(REGISTER, new Object[] {account, password});
    }

    public void sendSelection(int id) {
        send(SELECT, new Object[] {new Integer(id)});
    }

    public void createRole(String name, byte variant, byte job, byte style, byte slot) {
        send(CREATE_ROLE, new Object[] {name, new Byte(variant), new Byte(job), new Byte(style), new Byte(slot)});
    }

    public void deleteRole(int roleId) {
        send(DELETE_ROLE, new Object[] {new Integer(roleId)});
    }

    public void enterRole(int roleId) {
        send(ENTER_ROLE, new Object[] {new Integer(roleId)});
    }

    public void requestTexts() {
        send(TEXTS, new Object[0]);
    }

    public void requestGameStart() {
        send(GAME_START, new Object[0]);
    }

    public void acknowledgeNotice() {
        send(ACK_NOTICE, new Object[] {new Integer(Session.currentId)});
    }

    /** The start-up answer arrived: the login is let through once the announcement is in too. */
    public void serverListReceived() {
        // Advances only if noticeReceived is already set. Otherwise loginReady stays set, and both
        // flags are reset only after an advance.
        GameState.loginReady = true;
        if (GameState.noticeReceived) {
            SessionFlow.getInstance().advance();
            GameState.loginReady = false;
            GameState.noticeReceived = false;
        }
    }

    public void requestActors() {
        send(ACTORS, new Object[0]);
    }

    public void requestPage(byte page) {
        send(PAGE, new Object[] {new Byte(page)});
    }

    public void requestRevive(byte mode) {
        send(REVIVE, new Object[] {new Byte(mode)});
    }

    public void sendSettings(int worldChat, int tips, int sound, int vibrate) {
        // Each value is truncated to one byte.
        send(SETTINGS, new Object[] {new Byte((byte) worldChat), new Byte((byte) tips), new Byte((byte) sound),
                new Byte((byte) vibrate)});
    }

    /** A trade answer as 0x5D04 numbers it, with the partner's id (9 ready, 6 declined, 8 not now), or an offer: 2 the gold, 4 an item's id. */
    public void requestTrade(byte mode, int value) {
        send(TRADE, new Object[] {new Byte(mode), new Integer(value)});
    }

    public void sendTradeMode(int partnerId, int mode) {
        send(TRADE_MODE, new Object[] {new Integer(partnerId), new Byte((byte) mode)});
    }

    public void requestNotices() {
        send(NOTICES, new Object[0]);
    }

    public void sendAttack(byte targetType, int targetId) {
        send(ATTACK, new Object[] {new Byte(targetType), new Integer(targetId)});
    }

    public void sendBuildingAction(int buildingId) {
        send(BUILDING_ACTION, new Object[] {new Integer(buildingId)});
    }

    public void sendNpcTalk(int npcId) {
        send(NPC_TALK, new Object[] {new Integer(npcId)});
    }

    public void sendNpcService(int npcId) {
        send(NPC_SERVICE, new Object[] {new Integer(npcId)});
    }

    public void sendPickUp(int dropId) {
        send(PICK_UP, new Object[] {new Integer(dropId)});
    }

    public void sendSkill(int skillId, int targetType, int targetId, int facing) {
        send(SKILL, new Object[] {new Integer(skillId), new Byte((byte) targetType), new Integer(targetId),
                new Byte((byte) facing)});
    }

    public void sendMoves(byte[] directions, byte tileX, byte tileY) {
        send(MOVES, new Object[] {directions, new Byte(tileX), new Byte(tileY)});
    }

    public void sendUseItem(int itemId, byte targetType, int targetId) {
        send(USE_ITEM, new Object[] {new Integer(itemId), new Byte(targetType), new Integer(targetId)});
    }

    public void sendCommand(byte command, int value) {
        send(COMMAND, new Object[] {new Byte(command), new Integer(value)});
    }

    public void requestUpdate(short menu, short row, int value) {
        send(UPDATE, new Object[] {new Short(menu), new Short(row), new Integer(value)});
    }

    public void sendChat(byte channel, String text) {
        send(CHAT, new Object[] {new Byte(channel), text});
    }

    public void sendStateChange(byte kind, int id, byte value) {
        send(STATE_CHANGE, new Object[] {new Byte(kind), new Integer(id), new Byte(value)});
    }

    /** The world map (kind 0, answered by 0x2A17) or the area map (kind 1, 0x2A20) of a map and area. */
    public void requestWorldMap(byte kind, short mapId, byte area, int arg) {
        send(WORLD_MAP, new Object[] {new Byte(kind), new Short(mapId), new Byte(area), new Integer(arg)});
    }

    /** A page of the bag of a type (answered by 0x1D02). */
    public void requestBag(byte bagType, byte page, int arg) {
        send(BAG, new Object[] {new Byte(bagType), new Byte(page), new Integer(arg)});
    }

    /**
     * Encodes one request (Byte, Short, Integer, String and byte[] fields, a byte[] with its byte
     * length first) and sends it, or keeps it until the connection is open.
     */
    private void send(short code, Object[] fields) {
        // The frame is encoded before taking the lock, so the lock covers only the queue and the
        // stream.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        try {
            data.writeShort(code);
            for (int i = 0; i < fields.length; i++) {
                Object f = fields[i];
                if (f instanceof Byte) {
                    data.writeByte(((Byte) f).byteValue());
                } else if (f instanceof Short) {
                    data.writeShort(((Short) f).shortValue());
                } else if (f instanceof Integer) {
                    data.writeInt(((Integer) f).intValue());
                } else if (f instanceof String) {
                    // writeUTF writes a 2-byte length, then modified UTF-8. A string over 65535
                    // encoded bytes throws, and the whole request is dropped.
                    data.writeUTF((String) f);
                } else {
                    // Fields must be non-null and one of the five types. Anything else throws
                    // here.
                    byte[] b = (byte[]) f;
                    // Only the low 8 bits of the length are written, so arrays must stay under 256
                    // bytes. 300 bytes, for example, would be announced as 44.
                    data.writeByte(b.length);
                    data.write(b);
                }
            }
        } catch (IOException e) {
            return;
        }
        synchronized (this) {
            // A request is queued before the connection check, so requests made while connecting
            // go out later in the order they were made.
            pending.addElement(bytes.toByteArray());
            // out is null both before the first connect and after close. Either way, only one
            // connect thread is started.
            if (out == null) {
                if (!connecting) {
                    connecting = true;
                    new Thread(this).start();
                }
                return;
            }
            // Called under the lock that run also holds when flushing, so frames from two threads
            // never interleave.
            flush();
        }
    }

    private void flush() {
        try {
            while (pending.size() > 0) {
                byte[] frame = (byte[]) pending.elementAt(0);
                // A frame is removed before it is written. A failed write loses it, and close
                // drops the rest of the queue.
                pending.removeElementAt(0);
                // The length goes out as the low 16 bits, so a frame must stay under 65536 bytes.
                out.writeShort(frame.length);
                out.write(frame);
            }
            out.flush();
        } catch (IOException e) {
            // The read loop in run reports the loss when its read fails.
            close();
        }
    }

    /** Connects, sends what waited, then hands each batch the server sends to PacketProcessor. */
    public void run() {
        SocketConnection own = null;
        try {
            // Connector.open blocks, which is why the connection is made on this thread and not in
            // send.
            own = (SocketConnection) Connector.open("socket://" + Fonts.serverAddress);
            DataInputStream in = own.openDataInputStream();
            synchronized (this) {
                connection = own;
                // The connection is published only once both streams are open. Until then, send
                // only queues.
                out = own.openDataOutputStream();
                connecting = false;
                lost = false;
                flush();
            }
            while (true) {
                // readFully blocks until the whole batch has arrived. End of stream throws
                // EOFException and ends the loop.
                byte[] batch = new byte[in.readUnsignedShort()];
                in.readFully(batch);
                // Batches are passed on unparsed, in the order received.
                PacketProcessor.getInstance().enqueue(batch);
            }
        } catch (IOException e) {
            Logger.getInstance().log("connection: " + e.getMessage());
        }
        synchronized (this) {
            // Only the connection in use reports its loss: one closed on purpose (a kick, a session
            // the server ended) or already replaced by a new one goes quietly. So does the main
            // menu's hello while the server, its loss shown, still can't be reached: it waits to go
            // with the player's next request, so the player stays in the menu and can leave.
            if (own == null && connecting && lost && onlyHello()) {
                connecting = false;
            } else if (own == null ? connecting : connection == own) {
                close();
                // Set after close, because close leaves lost unchanged. The next failed hello
                // reads it.
                lost = true;
                // A lost connection goes the way of the server's own disconnect packet (0x0406).
                PacketProcessor.getInstance().enqueue(new byte[] {0, 0, 0, 0, 0, 1, 0, 2, 0x04, 0x06});
            }
        }
    }

    /** Whether the hello is the one request waiting. */
    private boolean onlyHello() {
        byte[] frame = pending.size() == 1 ? (byte[]) pending.elementAt(0) : null;
        // The code is read big-endian, as writeShort wrote it. For example, bytes 0x03 0x01 give
        // 0x0301.
        return frame != null && ((frame[0] << 8) | (frame[1] & 0xFF)) == HELLO;
    }

    /** Closes the connection; the next request opens a new one. */
    public synchronized void close() {
        // Clearing connecting makes a connect still in progress fail quietly.
        connecting = false;
        out = null;
        // Requests queued before the close are never sent.
        pending.removeAllElements();
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
            }
            connection = null;
        }
    }
}
