/*
 * Reads server data into the game: a worker thread takes queued byte batches in arrival order,
 * splits each into length-prefixed packets, and passes every packet to two decoders in turn, after
 * which the game's busy flag is cleared unless the last decoder returned one of a fixed set of
 * codes. The rest of the class reads record layouts from a DataInputStream in strict field order.
 * These readers cover levels, players, other characters, structures, creatures, items, skills,
 * menu replies and effects, and write the results into shared singletons such as GameMap,
 * GameState, GameHud and MenuScreen. Each reader must consume exactly the bytes its record holds,
 * or every later field of the same packet is read from the wrong offset. readLevelHeader sets the
 * map's start cell, which readEntityData and finishLoading then use, so it has to run before them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The worker thread started in the constructor runs run(); other threads hand it data only through
 * enqueue, and the Vector's own locking guards the queue between them.
 */
public class PacketProcessor implements Runnable {
    /**
     * Set by the constructor and cleared by dispose, so getInstance returns null before the first
     * construction and after disposal.
     */
    private static PacketProcessor instance;
    /**
     * Static and replaced on every construction; dispatchPacket gives each packet to this decoder
     * first.
     */
    private static PacketHandler primaryDecoder;
    /**
     * Receives each packet after primaryDecoder; its return value is the code that decides whether
     * the busy flag is cleared.
     */
    private static PacketHandler2 secondaryDecoder;
    /**
     * Source of the notice texts that applyCommand shows when a list reply is empty (lookup
     * indices 5 and 7).
     */
    private BinDict strings = Resources.strings;
    /**
     * Holds byte[] batches. enqueue appends on the caller's thread and processNextBatch removes
     * from the front on the worker thread; reset swaps in a fresh Vector instead of clearing this
     * one.
     */
    private Vector pendingBatches;
    /**
     * True while processNextBatch is handling a batch; run starts a new batch only while this is
     * false, and reset and stop force it back to false.
     */
    private boolean processing;
    /**
     * Loop condition of run; once stop sets it to false the worker ends after its current sleep.
     */
    private boolean running;
    /**
     * Overwritten by the int in the header of every batch, so it holds the value from the most
     * recent batch read.
     */
    public int sessionId;
    int filterMask = 511;

    /**
     * Each construction repoints the static instance and both decoders at new objects and starts
     * its own worker thread, so state must be set before the thread starts.
     */
    public PacketProcessor() {
        instance = this;
        primaryDecoder = new PacketHandler();
        secondaryDecoder = new PacketHandler2();
        // Initial capacity 2, growing by one element at a time.
        this.pendingBatches = new Vector(2, 1);
        this.processing = false;
        this.running = true;
        // Started last, after the queue and flags exist, so run never sees a null queue or a stale
        // running flag.
        new Thread(this).start();
    }

    public static PacketProcessor getInstance() {
        return instance;
    }

    /**
     * Vector.addElement is synchronized, so this may be called from any thread; the worker sees
     * the batch on its next wake-up, within about 100 ms.
     */
    public void enqueue(byte[] data) {
        this.pendingBatches.addElement(data);
    }

    /**
     * stop runs first so the loop ends and the queue is emptied before the static references are
     * dropped.
     */
    public void dispose() {
        stop();
        instance = null;
        primaryDecoder = null;
        secondaryDecoder = null;
    }

    /**
     * Unlike stop, the worker keeps running; a batch already taken off the old queue still
     * finishes, because processNextBatch holds its own reference to the data.
     */
    public void reset() {
        // A new Vector rather than removeAllElements, so batches enqueued into the old queue after
        // this point are never seen.
        this.pendingBatches = new Vector(2, 1);
        this.processing = false;
    }

    /**
     * Takes at most one batch and dispatches all of its packets; a failing packet is printed and
     * the loop moves on, while a failing header read abandons the rest of the batch.
     */
    private void processNextBatch() {
        this.processing = true;
        // Batches are taken from index 0 and enqueue appends at the end, so they are processed in
        // arrival order. reset() or stop() may have emptied the queue since run() saw a batch, so
        // it is checked again under its lock (the one Vector's own methods take).
        Vector queue = this.pendingBatches;
        byte[] data;
        synchronized (queue) {
            if (queue.isEmpty()) {
                this.processing = false;
                return;
            }
            data = (byte[]) queue.elementAt(0);
            queue.removeElementAt(0);
        }
        // The whole batch is already in memory, so the stream reads only from the array and its
        // EOFException marks a batch shorter than its header claims.
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream stream = new DataInputStream(byteStream);
        try {
            // Batch layout: a header byte, the session id, then length-prefixed packets.
            stream.readByte();
            // Four bytes following the single header byte that was read and discarded.
            this.sessionId = stream.readInt();
            // A signed byte, so a count above 127 reads as negative and the loop body never runs;
            // at most 127 packets per batch are handled.
            byte count = stream.readByte();
            // The byte counter cannot overflow because count is at most 127.
            for (byte i = 0; i < count; i = (byte) (i + 1)) {
                try {
                    int len = 0;
                    try {
                        // The mask reads the length as unsigned 16-bit: a raw short of -2 (0xFFFE)
                        // becomes 65534 rather than a negative array size.
                        len = stream.readShort() & 0xFFFF;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    byte[] payload = new byte[len];
                    // Throws EOFException when fewer than len bytes remain; the inner catch then
                    // skips dispatch for this packet and the loop tries the next one from wherever
                    // the stream stopped.
                    stream.readFully(payload);
                    // Runs synchronously on the worker thread, so packets of one batch are decoded
                    // strictly in order.
                    dispatchPacket(payload);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            if (Fonts.mode != 1) {
            }
            e.printStackTrace();
        }
        // Reached on both the normal and the failed path, so a bad batch does not stop later
        // batches.
        this.processing = false;
    }

    /**
     * Handles at most one batch per iteration and then sleeps 100 ms, so a burst of five batches
     * takes at least about half a second to drain.
     */
    public void run() {
        while (this.running) {
            try {
                // isEmpty is checked without the queue lock; processNextBatch checks again under
                // the lock before removing anything.
                if ((!this.processing) && (!this.pendingBatches.isEmpty())) {
                    processNextBatch();
                }
                // The sleep runs after every iteration, whether or not a batch was handled.
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears flags and empties the current queue; the thread itself leaves its loop only after it
     * next checks running.
     */
    public void stop() {
        this.running = false;
        this.processing = false;
        // Empties the queue in place, so batches still waiting are discarded, not processed.
        this.pendingBatches.removeAllElements();
    }

    /**
     * code starts at -1 and ends as whatever the last decoder that completed returned: if
     * parsePacket throws, handlePacket is skipped and code stays -1; if handlePacket throws, code
     * keeps parsePacket's value.
     */
    private void dispatchPacket(byte[] data) {
        short code = -1;
        try {
            // This result is overwritten on the next line, so only the secondary decoder's code
            // reaches the check below when both succeed.
            code = primaryDecoder.parsePacket(data);
            code = secondaryDecoder.handlePacket(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // These packet codes leave the busy state untouched.
            if ((code != 11545) && (code != 11544) && (code != 1032) && (code != 2048) && (code != 7681) && (code != 7186) && (code != 7189) && (code != 751)) {
                // Also runs after an exception, because it sits in finally; -1 is not in the list,
                // so a failing primary decoder still clears the busy flag.
                GameContext.getInstance().setBusy(false);
            }
        }
    }

    public void addOrdered(Vector list, Packet entry) {
        // Urgent entries go to the front, so the most recent urgent one is first. Non-urgent
        // entries keep arrival order.
        if (entry.urgent) {
            // For example, adding U1 then U2 as urgent to [A] gives [U2, U1, A].
            list.insertElementAt(entry, 0);
        } else {
            // Non-urgent entries append, so [A] plus B gives [A, B].
            list.addElement(entry);
        }
    }

    /**
     * Rebuilds the two roster counters from scratch: slot 0 counts entries of kind 1 and slot 1
     * counts kind 2; other kinds are not counted. The roster must be non-null, since elements() is
     * called on it.
     */
    public void countRosterKinds() {
        Enumeration enumeration = GameState.getInstance().roster.elements();
        GameState.rosterKindCounts = null;
        // A fresh array starts both counts at zero, so earlier totals never carry over.
        GameState.rosterKindCounts = new byte[2];
        while (enumeration.hasMoreElements()) {
            Packet element = (Packet) enumeration.nextElement();
            if (element.kind == 1) {
                // Counts are bytes: the 128th entry of one kind wraps the count to -128.
                GameState.rosterKindCounts[0] = (byte) (GameState.rosterKindCounts[0] + 1);
            }
            if (element.kind == 2) {
                GameState.rosterKindCounts[1] = (byte) (GameState.rosterKindCounts[1] + 1);
            }
        }
    }

    /**
     * Every priority-3 roster entry is moved to the front, and the index still advances by one. Removing
     * at i and inserting at 0 shifts the earlier elements up by one, so the next unchecked element
     * is at i+1. For example, [A, B3, C, D3] becomes [D, B, A, C], with moved entries in reverse
     * order.
     */
    public void reorderPriority() {
        for (int i = 0; i < GameState.getInstance().roster.size(); i++) {
            Packet element = (Packet) GameState.getInstance().roster.elementAt(i);
            if (element.priority == 3) {
                GameState.getInstance().roster.removeElementAt(i);
                GameState.getInstance().roster.insertElementAt(element, 0);
            }
        }
        // Called once after all moves, so HUD indices reflect the final order.
        GameHud.getInstance().refreshTeamIndices();
    }

    /**
     * Resets the map, then fills it from the stream in this exact order: identity and image,
     * dimensions and start cell, ground and rule bytes, labels, carry path, skipped records,
     * pairs, blocked tiles, map name, phase and sub-names.
     */
    public void readLevelHeader(DataInputStream stream) throws IOException {
        GameMap.getInstance().reset();
        GameMap.getInstance().mapCode = stream.readShort();
        GameMap.getInstance().areaId = stream.readByte();
        GameMap.getInstance().bonus = stream.readShort();
        // The stored bonus is the read value plus 1000, for example 250 becomes 1250; short
        // arithmetic wraps, so a read value of 32000 gives -32536.
        GameMap.getInstance().bonus = (short) (GameMap.getInstance().bonus + 1000);
        short tileImageId = GameMap.getInstance().tileImageId = stream.readShort();
        // Only a positive id loads an image, named by its decimal text from the "tile" folder;
        // zero or negative clears the map image.
        if (tileImageId > 0) {
            Image image = ResourceLoader.loadImage(tileImageId + "", "tile");
            // A failed load leaves the map image as it is after reset().
            if (image != null) {
                GameMap.getInstance().setMapImage(image);
            }
        } else {
            GameMap.getInstance().setMapImage(null);
        }
        // Two bytes with no use here, read only to reach the level name.
        stream.readByte();
        stream.readByte();
        String levelName = stream.readUTF();
        byte width = stream.readByte();
        byte height = stream.readByte();
        byte zone = stream.readByte();
        // One more skipped byte between the zone and the start cell.
        stream.readByte();
        byte startTileX = stream.readByte();
        byte startTileY = stream.readByte();
        // Sizes the map before the tile and rule arrays are handed over; width and height are
        // signed bytes, so values above 127 arrive negative.
        GameMap.getInstance().init(width, height);
        GameMap.getInstance().caption = levelName;
        GameMap.getInstance().zoneType = zone;
        GameMap.getInstance().startColumn = startTileX;
        GameMap.getInstance().startRow = startTileY;
        // The tile and rule byte arrays are interleaved on the stream, one byte of each per index.
        // A negative count throws NegativeArraySizeException.
        short n = stream.readShort();
        byte[] tileBytes = new byte[n];
        byte[] ruleBytes = new byte[n];
        for (int i = 0; i < n; i++) {
            tileBytes[i] = stream.readByte();
            ruleBytes[i] = stream.readByte();
        }
        GameMap.getInstance().setGroundTiles(tileBytes);
        GameMap.getInstance().setRuleBytes(ruleBytes);
        // A zero or negative count skips the label block and setLabels is not called.
        byte labelCount = stream.readByte();
        if (labelCount > 0) {
            // Slots 0 and 1 hold the x and y bytes widened to short; slot 2 holds a full short.
            short[][] labelPos = new short[labelCount][3];
            String[] labelText = new String[labelCount];
            byte[] labelTypes = new byte[labelCount];
            byte[] labelActive = new byte[labelCount];
            // Stream order per label is x, y, the type, the short stored in slot 2, the text, then
            // the active byte.
            for (byte idx = 0; idx < labelCount; idx = (byte) (idx + 1)) {
                labelPos[idx][0] = stream.readByte();
                labelPos[idx][1] = stream.readByte();
                labelTypes[idx] = stream.readByte();
                labelPos[idx][2] = stream.readShort();
                labelText[idx] = stream.readUTF();
                labelActive[idx] = stream.readByte();
            }
            GameMap.getInstance().setLabels(labelPos, labelText, labelTypes, labelActive);
        }
        // Each carry record is four raw bytes, passed on unchanged; no records means setCarryPath
        // is not called.
        byte carryCount = stream.readByte();
        if (carryCount > 0) {
            byte[][] carryPath = new byte[carryCount][4];
            for (byte idx = 0; idx < carryCount; idx = (byte) (idx + 1)) {
                carryPath[idx][0] = stream.readByte();
                carryPath[idx][1] = stream.readByte();
                carryPath[idx][2] = stream.readByte();
                carryPath[idx][3] = stream.readByte();
            }
            GameMap.getInstance().setCarryPath(carryPath);
        }
        // Each skipped record is two bytes and a string, read only to move past them; a zero or
        // negative count reads nothing.
        byte skipCount = stream.readByte();
        for (byte idx = 0; idx < skipCount; idx = (byte) (idx + 1)) {
            stream.readByte();
            stream.readByte();
            stream.readUTF();
        }
        byte extraCount = stream.readByte();
        byte[][] extraPath = null;
        if (extraCount > 0) {
            extraPath = new byte[extraCount][2];
            for (byte idx = 0; idx < extraCount; idx = (byte) (idx + 1)) {
                extraPath[idx][0] = stream.readByte();
                // The second byte of each pair is raised by one, so 4 becomes 5 and 127 wraps to
                // -128.
                extraPath[idx][1] = (byte) (stream.readByte() + 1);
            }
        }
        // Each blocked tile arrives row first, then column, and is passed to setTile as (column,
        // row) with value -1.
        short blockCount = stream.readShort();
        if (blockCount > 0) {
            for (short idx = 0; idx < blockCount; idx = (short) (idx + 1)) {
                byte blockY = stream.readByte();
                byte blockX = stream.readByte();
                GameMap.getInstance().setTile(blockX, blockY, (short) -1);
            }
            // The minimap is rebuilt once after all tiles are blocked, and only when at least one
            // was.
            GameHud.getInstance().backBuffer = GameHud.getInstance().buildMinimap();
        }
        short mapId = stream.readShort();
        String mapName = stream.readUTF();
        // Id and name are stored together through one call.
        GameMap.getInstance().setMapName(mapId, mapName);
        GameMap.getInstance().phase = stream.readByte();
        // A negative count throws NegativeArraySizeException before any name is read.
        byte subCount = stream.readByte();
        // transportSubNames is always replaced, with an empty array when the count is zero.
        GameMap.getInstance().transportSubNames = new String[subCount];
        for (int i = 0; i < subCount; i++) {
            GameMap.getInstance().transportSubNames[i] = stream.readUTF();
        }
    }

    /**
     * Mode 1 completes a map change: the old scene is dropped and the player is placed on the new
     * map's start cell. Other modes only show partial progress and start the loading music.
     */
    public void finishLoading() {
        if (Fonts.mode == 1) {
            LoadingScreen.getInstance().setProgress(90);
            // The entities of the map left behind go with it; the own player stays (listed again
            // below) and the new map's entities follow from the server.
            GameState.getInstance().actors.clear();
            GameHud.getInstance().addMonster(PlayerCharacter.instance);
            // A new empty table rather than clear(), so code still holding the old table keeps its
            // contents.
            GameState.getInstance().pets = new Hashtable();
            GameState.getInstance().structures.clear();
            GameState.getInstance().effects.clear();
            // visibleMonsters may be absent, so it is only emptied when present.
            if (GameState.getInstance().visibleMonsters != null) {
                GameState.getInstance().visibleMonsters.removeAllElements();
            }
            // Uses the start cell read by readLevelHeader, so the header must have been read
            // first.
            PlayerCharacter.instance.setPosition(GameMap.getInstance().startColumn, GameMap.getInstance().startRow);
            // Queued actions from the old map are dropped before the idle action is queued below.
            PlayerCharacter.instance.actions.removeAllElements();
            PlayerCharacter.instance.onSelect(PlayerCharacter.instance);
            GameHud.getInstance().addToLists(PlayerCharacter.instance);
            // Queues action 0 in the player's current facing.
            PlayerCharacter.instance.queueAction((byte) 0, PlayerCharacter.instance.facing, (byte) 1);
            // The camera is centred only after setPosition, so it uses the new tile coordinates.
            GameMap.getInstance().centerOn(PlayerCharacter.instance.tileX, PlayerCharacter.instance.tileY);
            LoadingScreen.getInstance().setProgress(100);
            // Battle music starts once progress reaches 100.
            MusicPlayer.getInstance().playBattle();
        } else {
            LoadingScreen.getInstance().setProgress(50);
            MusicPlayer.getInstance().playLoad();
        }
    }

    /**
     * Builds the local player from one record and registers it with the HUD; the player is spawned
     * on the start cell from readLevelHeader before any field is read.
     */
    public void readEntityData(DataInputStream stream) throws IOException {
        PlayerCharacter player = new PlayerCharacter();
        player.spawn(GameMap.getInstance().startColumn, GameMap.getInstance().startRow);
        player.roleId = stream.readInt();
        player.label = stream.readUTF();
        player.hitCount = stream.readShort();
        // The HUD's level digits are derived right away from the hitCount just read.
        GameHud.getInstance().levelDigits = GameHud.getInstance().toDigits(player.hitCount);
        // gold is read here and read again further down; the later value is the one kept.
        player.gold = stream.readInt();
        byte flagByte = player.flagByte = stream.readByte();
        byte rank = ((Role) player).rank = stream.readByte();
        player.visible = true;
        // Two strings read and not used.
        stream.readUTF();
        stream.readUTF();
        // An optional block (flag 1) of a string and a counted list of strings, all read and not
        // kept.
        if (stream.readByte() == 1) {
            stream.readUTF();
            byte skillCount = stream.readByte();
            for (byte idx = 0; idx < skillCount; idx = (byte) (idx + 1)) {
                stream.readUTF();
            }
        }
        player.stage = stream.readByte();
        ((Role) player).hitPoints = stream.readInt();
        ((Role) player).maxHitPoints = stream.readInt();
        // One byte between max hit points and mana, read and not used.
        stream.readByte();
        player.manaPoints = stream.readInt();
        player.maxManaPoints = stream.readInt();
        player.gold = stream.readInt();
        player.attackPower = stream.readInt();
        PlayerCharacter.instance.defense = stream.readInt();
        PlayerCharacter.instance.kills = stream.readInt();
        player.attackInterval = stream.readShort();
        player.attackRange = stream.readByte();
        // The role is registered before its faction is derived from rank and flag byte.
        GameContext.getInstance().registerRole(player);
        // Faction comes from factionOf applied to the rank and flag byte read above.
        player.setFaction(player.factionOf(rank, flagByte));
        short armourFrame = stream.readShort();
        short armourImage = stream.readShort();
        stream.readByte();
        short armourBackFrame = stream.readShort();
        short armourBackImage = stream.readShort();
        // Armour front goes to part 3 and armour back to part 8.
        player.setPart(3, armourFrame, armourImage);
        player.setPart(8, armourBackFrame, armourBackImage);
        short headFrame = stream.readShort();
        short headImage = stream.readShort();
        stream.readByte();
        // The head goes to part 2; the byte read just before it is not used.
        player.setPart(2, headFrame, headImage);
        // Stream order in this block is the weapon pair, the top weapon pair, the part-9 pair, then
        // the action code. Parts 5 and 10 are applied last from the saved values. Without the
        // block, part 5 is set to -1, -1.
        if (stream.readByte() > 0) {
            short weaponFrame = stream.readShort();
            short weaponImage = stream.readShort();
            short weaponTopFrame = stream.readShort();
            short weaponTopImage = stream.readShort();
            player.setPart(9, stream.readShort(), stream.readShort());
            player.actionCode = Role.toShort(stream.readShort());
            player.setPart(5, weaponFrame, weaponImage);
            player.setPart(10, weaponTopFrame, weaponTopImage);
        } else {
            // Without the weapon block, part 5 is cleared with -1, -1 and parts 9 and 10 are not
            // touched.
            player.setPart(5, (short) -1, (short) -1);
        }
        // The item block is present only when this byte is not 1.
        if (stream.readByte() != 1) {
            byte itemCount = stream.readByte();
            if (itemCount > 0) {
                for (int i = 0; i < itemCount; i++) {
                    Item item = new Item();
                    // Item ids start at 8 and follow read order: the first item gets 8, the third
                    // gets 10.
                    item.id = (8 + i);
                    item.slotIndex = stream.readByte();
                    int roleRef = item.roleRef = stream.readInt();
                    // dropId is overwritten on each pass, so it ends holding the roleRef of the
                    // last item read.
                    PlayerCharacter.dropId = roleRef;
                    stream.readShort();
                    stream.readShort();
                    item.extra = stream.readShort();
                    stream.readShort();
                    byte propCount = stream.readByte();
                    // Each property is two ints and each value one int, all read and dropped to
                    // move past the item.
                    for (int j = 0; j < propCount; j++) {
                        stream.readInt();
                        stream.readInt();
                    }
                    byte valueCount = stream.readByte();
                    for (int j = 0; j < valueCount; j++) {
                        stream.readInt();
                    }
                }
            }
        }
        // The player starts facing direction 2 with action 0 queued, and processActions(0) runs it
        // straight away.
        player.facing = 2;
        player.addAction((byte) 0, player.facing);
        player.processActions(0);
        // Added to the HUD lists before the optional title and trailing fields are read.
        GameHud.getInstance().addToLists(player);
        // The own player sits in the kind-2 table too: the frame ticks it there, and 0x1C11/0x1C12
        // find it there by its id.
        GameHud.getInstance().addMonster(player);
        if (stream.readByte() == 1) {
            player.showTitle(stream.readUTF());
        }
        // textA comes near the end of this record, while readCharacter reads it right after the
        // rank.
        player.textA = stream.readUTF();
        player.level = stream.readShort();
        try {
            // Wrapped so that a record ending before exp only prints the EOFException; the player
            // already registered stays and both exp fields keep their earlier values.
            player.exp = PlayerCharacter.instance.exp = stream.readInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one other character and adds it to the HUD unless its label matches the player's.
     * flag says whether the record carries a mode byte that chooses the starting action. The
     * character is returned for callers that need it.
     */
    public MapActor readCharacter(DataInputStream stream, boolean flag) throws IOException {
        MapActor character = new MapActor();
        character.roleId = stream.readInt();
        character.label = stream.readUTF();
        character.hitCount = stream.readShort();
        character.flagByte = stream.readByte();
        character.rank = stream.readByte();
        // Visible only when its rank matches the player's rank.
        character.visible = character.rank == ((Role) PlayerCharacter.instance).rank;
        character.textA = stream.readUTF();
        // Two strings read and not used, then the same optional string block as in readEntityData.
        stream.readUTF();
        stream.readUTF();
        if (stream.readByte() == 1) {
            stream.readUTF();
            byte skillCount = stream.readByte();
            for (byte idx = 0; idx < skillCount; idx = (byte) (idx + 1)) {
                stream.readUTF();
            }
        }
        character.stage = stream.readByte();
        character.hitPoints = stream.readInt();
        character.maxHitPoints = stream.readInt();
        // A byte between max hit points and mana, read and not used.
        stream.readByte();
        character.manaPoints = stream.readInt();
        character.maxManaPoints = stream.readInt();
        // Java evaluates arguments left to right, so the first byte read is setTile's first
        // argument.
        character.setTile(stream.readByte(), stream.readByte());
        // An existing actor with the same id, other than the player, is removed from the HUD
        // before the new one is added further down.
        if ((!character.label.equals(PlayerCharacter.instance.label)) && (GameState.getInstance().actors.containsKey(new Integer(character.roleId)))) {
            MapActor existing = (MapActor) GameState.getInstance().actors.get(new Integer(character.roleId));
            if (existing != null) {
                GameHud.getInstance().removeMonster(existing);
            }
        }
        // Facing is read here but applied only when the starting action is queued further down.
        byte facing = stream.readByte();
        GameContext.getInstance().registerRole(character);
        // Faction comes from factionOf applied to the rank and flag byte, as for the player.
        character.setFaction(character.factionOf(character.rank, character.flagByte));
        // A short before the armour pair, read and not used.
        stream.readShort();
        short armourFrame = stream.readShort();
        short armourImage = stream.readShort();
        stream.readByte();
        character.setPart(3, armourFrame, armourImage);
        // Both shorts are read in argument order, frame first, then image.
        character.setPart(8, stream.readShort(), stream.readShort());
        short headFrame = stream.readShort();
        short headImage = stream.readShort();
        // The byte following the head pair is read and not used.
        stream.readByte();
        character.setPart(2, headFrame, headImage);
        // Stream order: a skipped short, the weapon pair, the part-9 pair, the action code, then
        // the part-10 pair. Part 5 is applied last.
        if (stream.readByte() > 0) {
            stream.readShort();
            short weaponFrame = stream.readShort();
            short weaponImage = stream.readShort();
            character.setPart(9, stream.readShort(), stream.readShort());
            character.actionCode = Role.toShort(stream.readShort());
            character.setPart(10, stream.readShort(), stream.readShort());
            character.setPart(5, weaponFrame, weaponImage);
        } else {
            character.setPart(5, (short) -1, (short) -1);
        }
        // Whether the character counts as alive depends on whether the map reports its rank's zone
        // as active.
        character.alive = GameMap.getInstance().isZoneActive(character.rank);
        if (flag) {
            byte mode = stream.readByte();
            stream.readByte();
            // Mode 0 queues action 5; any other mode queues action -1. The second byte is read and
            // not used.
            if (mode == 0) {
                character.addAction((byte) 5, facing);
            } else {
                character.addAction((byte) -1, facing);
            }
        } else {
            // Without flag, the record still carries one byte, read and ignored, and action -1 is
            // queued.
            stream.readByte();
            character.addAction((byte) -1, facing);
        }
        // Items use the same layout as in readEntityData but are read and dropped; only
        // MapActor.dropId keeps the last roleRef. A zero or negative count reads nothing.
        byte itemCount = stream.readByte();
        for (int i = 0; i < itemCount; i++) {
            Item item = new Item();
            item.slotIndex = stream.readByte();
            int roleRef = item.roleRef = stream.readInt();
            MapActor.dropId = roleRef;
            stream.readShort();
            stream.readShort();
            item.extra = stream.readShort();
            stream.readShort();
            byte propCount = stream.readByte();
            for (int j = 0; j < propCount; j++) {
                stream.readInt();
                stream.readInt();
            }
            byte valueCount = stream.readByte();
            for (int j = 0; j < valueCount; j++) {
                stream.readInt();
            }
        }
        // A title string follows only when this byte is 1.
        if (stream.readByte() == 1) {
            character.showTitle(stream.readUTF());
        }
        // The player itself is not added as a monster. The party's HP and MP are updated only while
        // the roster exists.
        if (!character.label.equals(PlayerCharacter.instance.label)) {
            GameHud.getInstance().addMonster(character);
            if (GameState.getInstance().roster != null) {
                GameHud.getInstance().updateMemberHp(character, character.hitPoints, character.maxHitPoints);
                GameHud.getInstance().updateMemberMp(character, character.manaPoints, character.maxManaPoints);
            }
        }
        return character;
    }

    /**
     * Builds one structure, places its sprite at the origin that readScene set, and records its
     * cell in row index of blockedTiles. The caller must have made that row exist first, as
     * readScene does with ensureBlockedRows.
     */
    public Structure readStructure(DataInputStream stream, short index) throws IOException {
        Structure structure = new Structure();
        structure.roleId = stream.readInt();
        structure.name = stream.readUTF();
        structure.label = stream.readUTF();
        byte rank = stream.readByte();
        // A zero byte or the player's own rank makes the structure visible.
        if ((rank != 0) && (rank != ((Role) PlayerCharacter.instance).rank)) {
            structure.visible = false;
        } else {
            structure.visible = true;
        }
        structure.desc = stream.readUTF();
        if (stream.readByte() == 1) {
            stream.readUTF();
        }
        structure.hasFlag = stream.readByte() == 1;
        byte tileX = stream.readByte();
        byte tileY = stream.readByte();
        // The cell is keyed by the structure's role id.
        structure.setCell(structure.roleId, tileX, tileY);
        if (stream.readByte() == 1) {
            // Nine slots, of which only 0 to 5 are written; slot 2 is forced to 0 and slots 6 to 8
            // keep Java's default 0.
            short[] params = new short[9];
            params[0] = stream.readShort();
            params[1] = stream.readShort();
            params[2] = 0;
            params[3] = stream.readByte();
            params[4] = stream.readShort();
            params[5] = stream.readByte();
            ResourceLoader.getInstance().recordSheet(params);
        }
        byte placement = stream.readByte();
        // Two shorts read and not used.
        stream.readShort();
        stream.readShort();
        // A final byte of 3 is passed as setSprite's raised flag.
        structure.setSprite(structure.roleId, GameState.getInstance().originX, GameState.getInstance().originY, placement == 3);
        // Row 0 holds y and row 1 holds x, the same row-then-column order as blocked tiles in
        // readLevelHeader.
        GameMap.getInstance().blockedTiles[index][0] = tileY;
        GameMap.getInstance().blockedTiles[index][1] = tileX;
        GameHud.getInstance().addNpc(structure);
        return structure;
    }

    /**
     * Builds one creature and adds it to the HUD. When flag is set, a trailing byte of 0 queues an
     * extra action.
     */
    public void readCreature(DataInputStream stream, boolean flag) throws IOException {
        Creature creature = new Creature();
        creature.roleId = stream.readInt();
        creature.label = stream.readUTF();
        creature.hitCount = stream.readShort();
        creature.rank = stream.readByte();
        // visible is true exactly when the rank equals the player's, and alive (set below) is true
        // exactly when it differs, so the two are always opposite for a creature.
        creature.visible = creature.rank == ((Role) PlayerCharacter.instance).rank;
        // passive when the byte is 0, elite when its byte is 2, boss when its byte is 1.
        creature.passive = stream.readByte() == 0;
        creature.stage = stream.readByte();
        creature.elite = stream.readByte() == 2;
        creature.kindCode = stream.readByte();
        creature.boss = stream.readByte() == 1;
        creature.hitPoints = stream.readInt();
        creature.maxHitPoints = stream.readInt();
        creature.manaPoints = stream.readInt();
        creature.maxManaPoints = stream.readInt();
        creature.setTile(stream.readByte(), stream.readByte());
        byte facing = creature.facing = stream.readByte();
        if (stream.readByte() == 1) {
            // Eleven slots, of which only 0 to 5 are written; slot 2 is forced to 0.
            short[] params = new short[11];
            params[0] = stream.readShort();
            params[1] = stream.readShort();
            params[2] = 0;
            params[3] = stream.readByte();
            params[4] = stream.readShort();
            params[5] = stream.readByte();
            ResourceLoader.getInstance().recordOverlay(params);
            // Loads a sprite in group 3 from the "orge" folder keyed by the creature's role id,
            // with slot 0 as image and slot 1 as animation.
            createSprite(stream, 3, creature.roleId, params[0], params[1], "orge");
        }
        // Two shorts read and not used.
        stream.readShort();
        stream.readShort();
        // Placed at homeX and homeY, which readScene sets from the first block record before it
        // reads any creature.
        creature.setSprite(creature.roleId, GameState.getInstance().homeX, GameState.getInstance().homeY);
        GameHud.getInstance().addCreature(creature);
        creature.alive = creature.rank != ((Role) PlayerCharacter.instance).rank;
        creature.addAction((byte) 0, facing);
        // && stops evaluation when flag is false, so that byte is read only when flag is set;
        // callers passing false must supply records without it.
        if (flag && stream.readByte() == 0) {
            // Action 3 is queued with a second argument of 4.
            creature.addAction((byte) 3, (byte) 4);
        }
    }

    /**
     * Reads a scene in a fixed order: characters, unit sheets, structures, block sheets, then
     * creatures. Structures depend on the origin taken from the first unit sheet, and creatures
     * depend on the home point taken from the first block sheet, so that order must hold.
     */
    public void readScene(DataInputStream stream) throws IOException {
        short characterCount = stream.readShort();
        if (characterCount > 0) {
            for (short idx = 0; idx < characterCount; idx = (short) (idx + 1)) {
                // true means every character record here carries the mode byte.
                readCharacter(stream, true);
            }
        }
        byte unitCount = stream.readByte();
        if (unitCount > 0) {
            for (byte idx = 0; idx < unitCount; idx = (byte) (idx + 1)) {
                short[] params = new short[6];
                params[0] = stream.readShort();
                params[1] = stream.readShort();
                params[2] = 0;
                params[3] = stream.readByte();
                params[4] = stream.readShort();
                params[5] = stream.readByte();
                // Only the first record is used, and the values read for it are replaced by
                // constants before it is recorded; the rest are read only to move past them.
                if (idx == 0) {
                    params[0] = GameState.getInstance().spawnX;
                    // Slots 0 and 1 both take spawnX, so originX and originY are equal after this.
                    params[1] = GameState.getInstance().spawnX;
                    params[3] = 3;
                    params[4] = 69;
                    params[5] = 0;
                    GameState.getInstance().originX = params[0];
                    GameState.getInstance().originY = params[1];
                    ResourceLoader.getInstance().recordSheet(params);
                }
            }
        }
        short structureCount = stream.readShort();
        if (structureCount > 0) {
            // Makes sure blockedTiles has a row for each structure index before readStructure
            // writes rows 0 to structureCount-1.
            ScreenManager.getInstance().ensureBlockedRows(structureCount);
            for (short idx = 0; idx < structureCount; idx = (short) (idx + 1)) {
                readStructure(stream, idx);
            }
        }
        byte blockCount = stream.readByte();
        if (blockCount > 0) {
            for (byte idx = 0; idx < blockCount; idx = (byte) (idx + 1)) {
                short[] params = new short[6];
                params[0] = stream.readShort();
                params[1] = stream.readShort();
                params[2] = 0;
                params[3] = stream.readByte();
                params[4] = stream.readShort();
                params[5] = stream.readByte();
                // As with units, only the first block record is recorded, with its values replaced
                // by spawnY and constants; homeX and homeY are equal afterwards.
                if (idx == 0) {
                    params[0] = GameState.getInstance().spawnY;
                    params[1] = GameState.getInstance().spawnY;
                    params[3] = 2;
                    params[4] = 35;
                    params[5] = 0;
                    GameState.getInstance().homeX = params[0];
                    GameState.getInstance().homeY = params[1];
                    ResourceLoader.getInstance().recordOverlay(params);
                }
            }
        }
        short creatureCount = stream.readShort();
        if (creatureCount > 0) {
            // The creature table is replaced, sized to the count, only when at least one creature
            // follows; otherwise the existing table is kept.
            GameState.getInstance().pets = new Hashtable(creatureCount);
            for (short idx = 0; idx < creatureCount; idx = (short) (idx + 1)) {
                readCreature(stream, true);
            }
        }
    }

    /**
     * A uid of zero or less marks an empty entry: only the uid is read, yet the item is still
     * appended to items.
     */
    public Item readItem(DataInputStream stream) throws IOException {
        Item item = new Item();
        item.uid = stream.readInt();
        if (item.uid > 0) {
            item.itemId = stream.readShort();
            item.typeCode = stream.readByte();
            item.capacity = stream.readShort();
            item.name = stream.readUTF();
            item.desc = stream.readUTF();
            // Item icons are cached by itemId from the "prop" folder, as elsewhere in this class.
            GameHud.getInstance().cacheImage(item.itemId, "prop");
        }
        GameState.getInstance().items.addElement(item);
        return item;
    }

    /**
     * Reads one active skill, registers it through BuffRecord.apply part-way through, finishes
     * filling it, and appends it to the inventory.
     */
    public BuffRecord readSkill(DataInputStream stream) throws IOException {
        BuffRecord skill = new BuffRecord();
        skill.fromWorld = false;
        skill.id = stream.readInt();
        skill.name = stream.readUTF();
        skill.kind = stream.readByte();
        skill.category = stream.readByte();
        skill.iconId = stream.readShort();
        skill.desc = stream.readUTF();
        if (stream.readByte() == 1) {
            skill.extra = stream.readUTF();
        } else {
            skill.extra = "";
        }
        skill.reqId = stream.readShort();
        skill.reqValue = stream.readInt();
        skill.skill = stream.readByte();
        // The skill byte is also passed to the player's setDirection as soon as it is read.
        PlayerCharacter.instance.setDirection(skill.skill);
        skill.slot = stream.readByte();
        skill.castTime = stream.readShort();
        // Both times arrive in seconds and are kept in milliseconds: 30 becomes 30000. Values
        // above 2147483 overflow int.
        skill.durationMs = stream.readInt() * 1000;
        skill.remainingMs = stream.readInt() * 1000;
        skill.groupId = stream.readShort();
        // The skill is registered before its effect ids are read.
        BuffRecord.apply(skill);
        byte effectCount = stream.readByte();
        // A negative effect count throws NegativeArraySizeException; zero gives an empty array.
        skill.professionIds = new short[effectCount];
        for (int i = 0; i < effectCount; i++) {
            skill.professionIds[i] = Role.toShort(stream.readShort());
        }
        skill.hpRequired = stream.readByte();
        skill.range = stream.readByte();
        skill.lockType = stream.readByte();
        skill.extraValue = stream.readShort();
        // ticks starts at 0 for every skill read here.
        skill.ticks = 0;
        short firstCost = stream.readShort();
        byte secondCost = stream.readByte();
        byte thirdCost = stream.readByte();
        // The first nonzero of the three costs wins, and the cost type records which one: 0, 1 or
        // 2. If all are zero, the cost is left unchanged.
        if (firstCost != 0) {
            skill.cost = firstCost;
            skill.costType = 0;
        } else if (secondCost != 0) {
            skill.cost = secondCost;
            skill.costType = 1;
        } else if (thirdCost != 0) {
            skill.cost = thirdCost;
            skill.costType = 2;
        }
        skill.tickRate = stream.readShort();
        skill.stepValue = stream.readShort();
        skill.layer = stream.readByte();
        skill.ownerKind = stream.readByte();
        skill.ownerIndex = stream.readByte();
        // Only a byte of exactly 1 makes the skill permanent.
        skill.permanent = stream.readByte() == 1;
        GameState.getInstance().inventory.addElement(skill);
        return skill;
    }

    public void readPassiveSkill(DataInputStream stream) throws IOException {
        BuffRecord skill = new BuffRecord();
        // Passive skills share readSkill's leading layout but stop after the skill byte.
        skill.fromWorld = true;
        skill.id = stream.readInt();
        skill.name = stream.readUTF();
        skill.kind = stream.readByte();
        skill.category = stream.readByte();
        skill.iconId = stream.readShort();
        skill.desc = stream.readUTF();
        if (stream.readByte() == 1) {
            skill.extra = stream.readUTF();
        } else {
            skill.extra = "";
        }
        skill.reqId = stream.readShort();
        skill.reqValue = stream.readInt();
        skill.skill = stream.readByte();
        PlayerCharacter.instance.setDirection(skill.skill);
        // Passive skills go to the bag, not to the inventory.
        GameState.getInstance().bag.addElement(skill);
    }

    /**
     * Fills action, or a new one when it is null, so the result is never null. type picks the
     * layout: 3 a label, 4 a task with byte counts, 5 a label with optional int counts; any other
     * type reads nothing. With flag false, a type-4 read also copies the task name and counts into
     * GameState.
     */
    public ItemData readAction(DataInputStream stream, byte type, ItemData action, boolean flag) throws IOException {
        // Every call resets pendingCount, whatever the type.
        GameState.getInstance().pendingCount = 0;
        if (action == null) {
            action = new ItemData();
        }
        if (type == 3) {
            action.kind = 1;
            action.label = stream.readUTF();
        } else if (type == 4) {
            action.kind = 5;
            String label = action.label = stream.readUTF();
            if (!flag) {
                GameState.getInstance().lastTaskName = label;
            }
            action.count = stream.readByte();
            if (!flag) {
                // The task progress is stored as a byte.
                GameState.getInstance().taskProgress = (byte) action.count;
            }
            action.maxCount = stream.readByte();
            if (!flag) {
                GameState.getInstance().taskGoal = (byte) action.maxCount;
            }
        } else if (type == 5) {
            action.kind = 4;
            // The flag byte comes before the label; counts follow only when it is 1, otherwise
            // both are -1.
            byte hasCounts = stream.readByte();
            action.label = stream.readUTF();
            if (hasCounts == 1) {
                action.count = stream.readInt();
                action.maxCount = stream.readInt();
            } else {
                action.count = -1;
                action.maxCount = -1;
            }
        }
        return action;
    }

    /**
     * Reads a counted list of entries with the reader chosen by type (1 to 7) and keys each entry
     * by its own id byte. A count of 0 returns null rather than an empty table, and a negative
     * count is rejected by the Hashtable constructor. Entries with equal ids overwrite each other,
     * so the table can hold fewer entries than count.
     */
    public Hashtable readTable(DataInputStream stream, byte type, boolean flag) throws IOException {
        byte count = stream.readByte();
        if (count == 0) {
            return null;
        }
        Hashtable container = new Hashtable(count);
        if (type == 1) {
            for (byte idx = 0; idx < count; idx = (byte) (idx + 1)) {
                Item item = readBasicEntry(stream);
                container.put(new Integer(item.id), item);
            }
        } else if (type == 2) {
            for (byte idx = 0; idx < count; idx = (byte) (idx + 1)) {
                Item item = readSimpleEntry(stream);
                container.put(new Integer(item.id), item);
            }
        } else if (type == 3) {
            for (byte idx = 0; idx < count; idx = (byte) (idx + 1)) {
                Item item = readFullEntry(stream, true);
                container.put(new Integer(item.id), item);
            }
        } else if (type == 4) {
            for (byte idx = 0; idx < count; idx = (byte) (idx + 1)) {
                Item item = readCompactEntry(stream);
                container.put(new Integer(item.id), item);
            }
        } else if (type == 5) {
            for (byte idx = 0; idx < count; idx = (byte) (idx + 1)) {
                Item item = readExtendedEntry(stream);
                container.put(new Integer(item.id), item);
            }
        } else if (type == 6) {
            for (byte idx = 0; idx < count; idx = (byte) (idx + 1)) {
                Item item = readEntry(stream, true);
                container.put(new Integer(item.id), item);
            }
        } else if (type == 7) {
            for (byte idx = 0; idx < count; idx = (byte) (idx + 1)) {
                Item item = readEntry(stream, false);
                container.put(new Integer(item.id), item);
            }
        }
        // Any type outside 1 to 7 returns an empty table after reading only the count.
        return container;
    }

    /**
     * Layout: id, uid, item id, name, enabled flag, then a type byte passed on to
     * readDetailedEntry for the rest.
     */
    public Item readBasicEntry(DataInputStream stream) throws IOException {
        Item item = new Item();
        item.id = stream.readByte();
        item.uid = stream.readInt();
        item.itemId = stream.readShort();
        item.name = stream.readUTF();
        // The boolean is stored as a byte: true gives 1, false gives 0.
        item.enabled = stream.readBoolean() ? (byte) 1 : (byte) 0;
        readDetailedEntry(stream, item, stream.readByte());
        return item;
    }

    /**
     * Any failure, including an EOF or a type code outside Fonts.typeIds, is printed and yields
     * null instead of an exception.
     */
    public Item readFullEntry(DataInputStream stream, boolean hasUsable) {
        try {
            Item item = new Item();
            item.id = stream.readByte();
            item.uid = stream.readInt();
            // equipSlot is set to -1 because this layout carries no slot.
            item.equipSlot = -1;
            item.itemId = stream.readShort();
            item.name = stream.readUTF();
            item.enabled = stream.readBoolean() ? (byte) 1 : (byte) 0;
            item.typeCode = stream.readByte();
            // The type code indexes Fonts.typeIds directly, so it must be non-negative and within
            // that array.
            item.typeId = Fonts.typeIds[item.typeCode];
            item.amount = stream.readShort();
            item.tier = stream.readByte();
            item.price = stream.readInt();
            item.bonus = stream.readShort();
            item.desc = stream.readUTF();
            item.flags = stream.readByte();
            // Two more bytes, usable and usableCount, are present only when the caller says so.
            if (hasUsable) {
                item.usable = stream.readByte() == 1;
                item.usableCount = stream.readByte();
            }
            return item;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Properties come right after the name, then durability, repair cost, amount, tier and price.
     */
    public Item readSimpleEntry(DataInputStream stream) throws IOException {
        Item item = new Item();
        item.id = stream.readByte();
        item.uid = stream.readInt();
        item.itemId = stream.readShort();
        item.name = stream.readUTF();
        readProperties(stream, item);
        item.durability = stream.readByte();
        item.maxDurability = stream.readByte();
        item.repair = stream.readShort();
        item.amount = stream.readShort();
        item.tier = stream.readByte();
        item.price = stream.readInt();
        // priceAlt starts as a copy of the price.
        item.priceAlt = item.price;
        return item;
    }

    /**
     * Fills five parallel arrays, one slot per entry, and caches each icon as it is read.
     */
    public Slot readAttributes(DataInputStream stream) throws IOException {
        Slot info = new Slot();
        // The count is a byte widened to short, so it is at most 127; a negative value throws when
        // the first array is made.
        short itemCount = stream.readByte();
        info.iconIds = new short[itemCount];
        info.names = new String[itemCount];
        info.amounts = new short[itemCount];
        info.typeIds = new int[itemCount];
        info.values = new short[itemCount];
        for (int i = 0; i < itemCount; i++) {
            info.iconIds[i] = stream.readShort();
            GameHud.getInstance().cacheImage(info.iconIds[i], "prop");
            info.names[i] = stream.readUTF();
            info.amounts[i] = stream.readShort();
            byte typeCode = stream.readByte();
            // The raw type code is not kept, only its mapped type id.
            info.typeIds[i] = Fonts.typeIds[typeCode];
            info.values[i] = stream.readShort();
        }
        return info;
    }

    public Item readCompactEntry(DataInputStream stream) throws IOException {
        Item item = new Item();
        item.id = stream.readByte();
        item.uid = stream.readInt();
        item.itemId = stream.readShort();
        item.name = stream.readUTF();
        item.typeCode = stream.readByte();
        item.typeId = Fonts.typeIds[item.typeCode];
        item.amount = stream.readShort();
        item.price = stream.readInt();
        item.bonus = stream.readShort();
        item.tier = stream.readByte();
        // baseTier keeps the tier as read.
        item.baseTier = item.tier;
        item.desc = stream.readUTF();
        return item;
    }

    public Item readExtendedEntry(DataInputStream stream) throws IOException {
        Item item = new Item();
        item.id = stream.readByte();
        item.uid = stream.readInt();
        item.itemId = stream.readShort();
        item.bonus = stream.readShort();
        item.name = stream.readUTF();
        // A layout byte of 2 selects properties plus durability; any other value selects a type
        // code and description.
        if (stream.readByte() == 2) {
            readProperties(stream, item);
            item.durability = stream.readByte();
            item.maxDurability = stream.readByte();
            item.repair = stream.readShort();
        } else {
            item.typeCode = stream.readByte();
            item.typeId = Fonts.typeIds[item.typeCode];
            item.desc = stream.readUTF();
        }
        item.amount = stream.readShort();
        // flags is set to 1 for every extended entry.
        item.flags = 1;
        return item;
    }

    public Item readEntry(DataInputStream stream, boolean detailed) throws IOException {
        Item item = new Item();
        item.id = stream.readByte();
        item.uid = stream.readInt();
        item.itemId = stream.readShort();
        item.name = stream.readUTF();
        // With detailed set, that layout follows a type byte. Without it, the compact layout
        // follows and equipSlot is -1.
        if (detailed) {
            readDetailedEntry(stream, item, stream.readByte());
        } else {
            item.typeCode = stream.readByte();
            item.typeId = Fonts.typeIds[item.typeCode];
            item.amount = stream.readShort();
            item.desc = stream.readUTF();
            item.flags = stream.readByte();
            item.equipSlot = -1;
        }
        return item;
    }

    /**
     * Reads parallel descriptions and child-action rows into action. A row whose child count is
     * zero or negative is left null, so callers must allow null rows.
     */
    public void readSubActions(DataInputStream stream, ItemData action) throws IOException {
        byte count = stream.readByte();
        String[] descriptions = new String[count];
        ItemData[][] children = new ItemData[count][];
        for (byte idx = 0; idx < count; idx = (byte) (idx + 1)) {
            descriptions[idx] = stream.readUTF();
            byte childCount = stream.readByte();
            if (childCount > 0) {
                children[idx] = new ItemData[childCount];
                for (byte sub = 0; sub < childCount; sub = (byte) (sub + 1)) {
                    byte childType = stream.readByte();
                    // Each child starts with its own type byte, and flag false means any type-4
                    // child also updates the task fields in GameState.
                    ItemData child = readAction(stream, childType, null, false);
                    if (child != null) {
                        children[idx][sub] = child;
                    }
                }
            }
        }
        // Both arrays are attached only after every entry has been read.
        action.descriptions = descriptions;
        action.children = children;
    }

    /**
     * Builds one projectile and adds it to the HUD as a trap; hasOwner says whether two owner
     * strings follow the label.
     */
    public void readDrop(DataInputStream stream, boolean hasOwner) throws IOException {
        Projectile drop = new Projectile();
        drop.roleId = stream.readInt();
        drop.label = stream.readUTF();
        if (hasOwner) {
            drop.ownerName = stream.readUTF();
            // kindFlag 0 marks a drop with an owner, and 1 one without.
            drop.kindFlag = 0;
            drop.ownerText = stream.readUTF();
        } else {
            drop.ownerName = null;
            drop.kindFlag = 1;
        }
        // Arguments are evaluated left to right, so the first byte read is the first tile
        // coordinate.
        drop.setTiles(stream.readByte(), stream.readByte());
        drop.setDuration(stream.readShort());
        GameHud.getInstance().addTrap(drop);
    }

    /**
     * Places a kind-1 effect on a tile and, when the target id names a creature in pets, marks
     * that creature as targeted.
     */
    public void readTalkObject(DataInputStream stream) throws IOException {
        int roleId = stream.readInt();
        int targetId = stream.readInt();
        byte loopFlag = stream.readByte();
        byte tileX = stream.readByte();
        byte tileY = stream.readByte();
        Effect mapObject = new Effect();
        mapObject.init(roleId, tileX, tileY, (byte) 1);
        mapObject.targetId = targetId;
        // A target id of 0, a missing pets table or an unknown id skips the marking.
        if ((targetId != 0) && (GameState.getInstance().pets != null) && (GameState.getInstance().pets.containsKey(new Integer(targetId)))) {
            ((Creature) GameState.getInstance().pets.get(new Integer(targetId))).targeted = true;
        }
        // The effect loops only when the flag byte is exactly 1.
        mapObject.setLoop(loopFlag == 1);
        GameHud.getInstance().addEffect(mapObject);
    }

    public void readServiceObject(DataInputStream stream) throws IOException {
        Effect mapObject = new Effect();
        // Arguments are read in order: an int id, then the two tile bytes; the effect is kind 2
        // and always loops.
        mapObject.init(stream.readInt(), stream.readByte(), stream.readByte(), (byte) 2);
        mapObject.setLoop(true);
        mapObject.kindCode = 2;
        GameHud.getInstance().addEffect(mapObject);
    }

    public AnimatedSprite createSprite(DataInputStream stream, int group, int id, short image, short anim, String folder) {
        // Keys are built from decimal text: id 12 with image 340 becomes partKey("12", "340").
        return ResourceLoader.loadSprite(group, ResourceLoader.partKey(id + "", image + ""), anim + "", image + "", folder);
    }

    /**
     * Updates one slot's amount for menus 36 to 39; other menu ids only consume the four bytes.
     * Menu 39 also applies the update while its menu is closed, as long as slot items exist.
     */
    public void readSlotAmount(DataInputStream stream) throws IOException {
        byte menuId = stream.readByte();
        byte slotId = stream.readByte();
        short newValue = stream.readShort();
        boolean menuOpen = false;
        boolean hasSlots = false;
        if (menuId == 36) {
            menuOpen = GameHud.getInstance().isMenuOpen(36);
        } else if (menuId == 37) {
            menuOpen = GameHud.getInstance().isMenuOpen(37);
        } else if (menuId == 38) {
            menuOpen = GameHud.getInstance().isMenuOpen(38);
        } else if (menuId == 39) {
            menuOpen = GameHud.getInstance().isMenuOpen(39);
            hasSlots = GameState.getInstance().slotItems != null;
        }
        if ((menuOpen || hasSlots) && (GameState.getInstance().slotItems != null)) {
            // An amount of 0 removes the slot, and the table itself is set to null once it is
            // empty.
            if (newValue == 0) {
                refreshPanels();
                GameState.getInstance().slotItems.remove(new Integer(slotId));
                if (GameState.getInstance().slotItems.isEmpty()) {
                    GameState.getInstance().slotItems = null;
                }
            } else {
                // A nonzero amount updates only a slot that already exists; unknown slots are not
                // added.
                if (GameState.getInstance().slotItems.containsKey(new Integer(slotId))) {
                    ((Item) GameState.getInstance().slotItems.get(new Integer(slotId))).amount = newValue;
                }
            }
            // The menu is redrawn only when it is open, which can pass it a table just set to
            // null.
            if (menuOpen) {
                MenuScreen.getInstance().refresh(GameState.getInstance().slotItems, MenuScreen.getInstance().currentSelection());
            }
        }
    }

    /**
     * Handles one server menu reply: the header gives a request id, target id, category and
     * sub-type, and the sub-type selects the layout. Each branch reads its whole record before
     * calling isCurrentMenu, so the stream stays aligned even when the reply no longer matches the
     * open menu and is dropped. Any exception is printed, and state changed before it stays
     * changed.
     */
    public void applyCommand(DataInputStream stream) {
        try {
            int requestId = stream.readInt();
            int targetId = stream.readInt();
            byte category = stream.readByte();
            byte subType = stream.readByte();
            ItemData action = new ItemData();
            // The target id and category ride on the action as level and rarity; isCurrentMenu
            // compares requestId and level with the open menu.
            action.level = targetId;
            action.rarity = category;
            // Branches that only update state set ok to false so no message is delivered; branches
            // that do not touch ok leave it true.
            boolean ok = true;
            if (subType == 1) {
                byte nameCount = stream.readByte();
                // A name count of 0 reads nothing more and leaves the action with its default
                // kind.
                if (nameCount != 0) {
                    String[] names = new String[nameCount];
                    int[] costs = new int[nameCount];
                    short[] iconIds = new short[nameCount];
                    ItemData[][] children = new ItemData[nameCount][];
                    for (byte idx = 0; idx < nameCount; idx = (byte) (idx + 1)) {
                        // Per entry: cost int, icon short, name, then its child actions.
                        costs[idx] = stream.readInt();
                        iconIds[idx] = stream.readShort();
                        names[idx] = stream.readUTF();
                        byte childCount = stream.readByte();
                        if (childCount > 0) {
                            children[idx] = new ItemData[childCount];
                            for (byte sub = 0; sub < childCount; sub = (byte) (sub + 1)) {
                                byte childType = stream.readByte();
                                ItemData child = readAction(stream, childType, null, false);
                                if (child != null) {
                                    children[idx][sub] = child;
                                }
                            }
                        }
                    }
                    // Without a current scene, nothing is attached here and the final check below
                    // also fails, so the reply is dropped.
                    if (GameState.getInstance().currentScene != null) {
                        ok = GameHud.getInstance().isCurrentMenu(requestId, action.level);
                        if (ok) {
                            action.kind = 10;
                            action.descriptions = names;
                            action.costs = costs;
                            action.iconIds = iconIds;
                            action.children = children;
                        }
                    }
                }
            } else if (subType == 2) {
                // The label precedes the names; each name carries its own child actions, as in
                // readSubActions.
                action.label = stream.readUTF();
                byte nameCount = stream.readByte();
                String[] names = new String[nameCount];
                ItemData[][] children = new ItemData[nameCount][];
                for (byte idx = 0; idx < nameCount; idx = (byte) (idx + 1)) {
                    names[idx] = stream.readUTF();
                    byte childCount = stream.readByte();
                    if (childCount > 0) {
                        children[idx] = new ItemData[childCount];
                        for (byte sub = 0; sub < childCount; sub = (byte) (sub + 1)) {
                            byte childType = stream.readByte();
                            ItemData child = readAction(stream, childType, null, false);
                            if (child != null) {
                                children[idx][sub] = child;
                            }
                        }
                    }
                }
                ok = GameHud.getInstance().isCurrentMenu(requestId, action.level);
                if (ok) {
                    action.kind = 11;
                    action.descriptions = names;
                    action.children = children;
                }
            } else if (subType == 3) {
                // Sub-types 3, 4 and 5 reuse readAction with the same code as layout, and ok stays
                // true so the filled action can be delivered.
                readAction(stream, subType, action, false);
            } else if (subType == 4) {
                readAction(stream, subType, action, false);
            } else if (subType == 5) {
                readAction(stream, subType, action, false);
            } else if (subType == 6) {
                // Category 10 keeps one current table, category 2 a set of tables keyed by index,
                // and categories 3 and 21 to 25 tables keyed by state name. Any other category
                // reads nothing more.
                if (action.rarity == 10) {
                    // The state arrays are created only when missing, each with one empty slot, so
                    // earlier named tables survive.
                    if (GameState.getInstance().stateTables == null) {
                        GameState.getInstance().stateTables = new Hashtable();
                        GameState.getInstance().stateNames = new String[1];
                        GameState.getInstance().stateValues = new byte[1];
                    }
                    byte tableType = stream.readByte();
                    byte stateCode = stream.readByte();
                    Hashtable container = readTable(stream, tableType, true);
                    readSubActions(stream, action);
                    ok = GameHud.getInstance().isCurrentMenu(requestId, action.level);
                    if (ok) {
                        // lastState, icons and stateTable change only when the reply still matches
                        // the open menu.
                        GameState.getInstance().lastState = stateCode;
                        if (container != null) {
                            Enumeration enumeration = container.elements();
                            while (enumeration.hasMoreElements()) {
                                GameHud.getInstance().cacheImage(((Item) enumeration.nextElement()).itemId, "prop");
                            }
                        }
                        refreshPanels();
                        GameState.getInstance().stateTable = container;
                        action.kind = 13;
                    }
                } else if (action.rarity == 2) {
                    // Category 2 always starts from new state arrays, dropping earlier named
                    // tables.
                    GameState.getInstance().stateTables = new Hashtable();
                    GameState.getInstance().stateNames = new String[1];
                    GameState.getInstance().stateValues = new byte[1];
                    byte tableType = stream.readByte();
                    byte stateCode = stream.readByte();
                    Hashtable container = null;
                    byte keyCount = stream.readByte();
                    if (keyCount > 0) {
                        container = new Hashtable(keyCount);
                        String[] keys = new String[keyCount];
                        for (int i = 0; i < keyCount; i++) {
                            keys[i] = stream.readUTF();
                            Hashtable subTable = readTable(stream, tableType, true);
                            if (subTable != null) {
                                container.put(new Integer(i), subTable);
                            }
                        }
                        // The keys are stored even when the reply turns out not to match the open
                        // menu.
                        GameState.getInstance().stateKeys = keys;
                    }
                    readSubActions(stream, action);
                    ok = GameHud.getInstance().isCurrentMenu(requestId, action.level);
                    if (ok) {
                        GameState.getInstance().stateCode = stateCode;
                        if (container != null) {
                            // Keys were stored as 0 to keyCount-1, except those whose sub-table
                            // readTable gave as null (an empty one), which are skipped.
                            for (int i = 0; i < keyCount; i++) {
                                Hashtable subTable = (Hashtable) container.get(new Integer(i));
                                if (subTable != null) {
                                    Enumeration enumeration = subTable.elements();
                                    while (enumeration.hasMoreElements()) {
                                        GameHud.getInstance().cacheImage(((Item) enumeration.nextElement()).itemId, "prop");
                                    }
                                }
                            }
                            refreshPanels();
                            GameState.getInstance().stateMap = container;
                        }
                    }
                } else if ((action.rarity == 3) || (action.rarity == 21) || (action.rarity == 22) || (action.rarity == 23) || (action.rarity == 24) || (action.rarity == 25)) {
                    byte tableType = stream.readByte();
                    String stateName = stream.readUTF();
                    byte stateValue = stream.readByte();
                    // nameIndex stays 0 when stateNames is null or the first slot is empty, and
                    // becomes -1 only for a name not seen before.
                    int nameIndex = 0;
                    if (GameState.getInstance().stateNames != null) {
                        // The first name fills slot 0 and leaves nameIndex at 0. A later new name
                        // grows the array by one. For example, ["a"] plus "b" becomes ["a","b"], and
                        // nameIndex stays -1 so stateValues grows as well.
                        if (GameState.getInstance().stateNames[0] == null) {
                            GameState.getInstance().stateNames[0] = stateName;
                        } else {
                            String[] names = GameState.getInstance().stateNames;
                            nameIndex = indexOf(names, stateName);
                            if (nameIndex == -1) {
                                String[] grown = new String[names.length + 1];
                                System.arraycopy(names, 0, grown, 0, names.length);
                                grown[names.length] = stateName;
                                GameState.getInstance().stateNames = grown;
                            } else {
                                GameState.getInstance().stateIndex = nameIndex;
                            }
                        }
                    }
                    if (GameState.getInstance().stateValues != null) {
                        if (GameState.getInstance().stateValues[0] == 0) {
                            GameState.getInstance().stateValues[0] = stateValue;
                        } else {
                            byte[] values = GameState.getInstance().stateValues;
                            // stateValues grows only when the name was new in this call (nameIndex ==
                            // -1). If stateNames is null, nameIndex stays 0 and nothing is appended.
                            if (nameIndex == -1) {
                                GameState.getInstance().stateValues = new byte[values.length + 1];
                                System.arraycopy(values, 0, GameState.getInstance().stateValues, 0, values.length);
                                GameState.getInstance().stateValues[values.length] = stateValue;
                            }
                        }
                    }
                    // An empty table rather than null is stored under the name, because
                    // Hashtable.put rejects null values.
                    Hashtable container = new Hashtable(1);
                    Hashtable parsed = readTable(stream, tableType, true);
                    if (parsed != null) {
                        container = parsed;
                    }
                    readSubActions(stream, action);
                    ok = GameHud.getInstance().isCurrentMenu(requestId, action.level);
                    if (ok) {
                        GameState.getInstance().stateCode = stateValue;
                        if (container != null) {
                            Enumeration enumeration = container.elements();
                            while (enumeration.hasMoreElements()) {
                                GameHud.getInstance().cacheImage(((Item) enumeration.nextElement()).itemId, "prop");
                            }
                        }
                        refreshPanels();
                        // The table is keyed by state name, so a later reply with the same name
                        // replaces it.
                        GameState.getInstance().stateTables.put(stateName, container);
                        action.kind = 13;
                    }
                }
            } else if (subType == 9) {
                // Updates one slot item by slot id, only when its uid matches: a value of 0
                // removes it, any other value becomes its amount.
                byte slotId = stream.readByte();
                int uid = stream.readInt();
                byte value = stream.readByte();
                if (GameState.getInstance().slotItems != null) {
                    Item slotItem = (Item) GameState.getInstance().slotItems.get(new Integer(slotId));
                    if ((slotItem != null) && (uid == slotItem.uid)) {
                        if (value == 0) {
                            refreshPanels();
                            GameState.getInstance().slotItems.remove(new Integer(slotId));
                        } else {
                            ((Item) GameState.getInstance().slotItems.get(new Integer(slotId))).amount = value;
                        }
                    }
                    // The menu is redrawn whenever slot items exist and a screen is open, even if
                    // no slot matched.
                    if (GameContext.getInstance().screen != null) {
                        MenuScreen.getInstance().refresh(GameState.getInstance().slotItems, MenuScreen.getInstance().currentSelection());
                    }
                }
                // A state update only, so no message is delivered for it.
                ok = false;
            } else if (subType == 10) {
                short counter = stream.readShort();
                // The counter is stored before the list is read, whatever comes after.
                GameState.getInstance().counter = counter;
                byte entryCount = stream.readByte();
                Vector list = null;
                if (entryCount > 0) {
                    list = new Vector(entryCount);
                    for (byte idx = 0; idx < entryCount; idx = (byte) (idx + 1)) {
                        Item entry = new Item();
                        entry.uid = stream.readInt();
                        entry.itemId = stream.readShort();
                        entry.name = stream.readUTF();
                        entry.amount = stream.readShort();
                        entry.priceAlt = stream.readInt();
                        // Type 3 uses a short layout of description, type code and bonus; any
                        // other type is read through readDetailedEntry with that type.
                        byte entryType = stream.readByte();
                        if (entryType == 3) {
                            entry.desc = stream.readUTF();
                            entry.typeCode = stream.readByte();
                            entry.typeId = Fonts.typeIds[entry.typeCode];
                            entry.bonus = stream.readShort();
                        } else {
                            readDetailedEntry(stream, entry, entryType);
                        }
                        list.addElement(entry);
                    }
                } else {
                    // An empty list shows notice text 5 and leaves list null, which then becomes
                    // listItems.
                    GameContext.getInstance().showNotice(strings.lookup(5));
                }
                readSubActions(stream, action);
                ok = GameHud.getInstance().isCurrentMenu(requestId, action.level);
                if (ok) {
                    if (list != null) {
                        for (byte idx = 0; idx < list.size(); idx = (byte) (idx + 1)) {
                            GameHud.getInstance().cacheImage(((Item) list.elementAt(idx)).itemId, "prop");
                        }
                    }
                    refreshPanels();
                    GameState.getInstance().listItems = list;
                }
            } else if (subType == 12) {
                // The list's scroll position is saved before the quest is read.
                MenuScreen.getInstance().savedTop = (byte) MenuScreen.getInstance().listTop;
                MenuScreen.getInstance().savedCount = (byte) MenuScreen.getInstance().listCount;
                Task quest = new Task();
                quest.type = stream.readByte();
                quest.id = stream.readShort();
                quest.name = stream.readUTF();
                quest.description = stream.readUTF();
                quest.rewardA = stream.readInt();
                quest.rewardB = stream.readInt();
                byte reqCount = stream.readByte();
                if (reqCount > 0) {
                    quest.requiredItems = new Hashtable(reqCount);
                    for (byte idx = 0; idx < reqCount; idx = (byte) (idx + 1)) {
                        Item entry = new Item();
                        byte reqType = stream.readByte();
                        // Type 0 is an equipment layout with properties and two skipped bytes,
                        // type 1 a plain layout; any other type stores an entry with no fields
                        // read.
                        if (reqType == 0) {
                            entry.uid = stream.readInt();
                            entry.itemId = stream.readShort();
                            entry.name = stream.readUTF();
                            readProperties(stream, entry);
                            stream.readByte();
                            stream.readByte();
                            entry.upgradeLevel = stream.readShort();
                            entry.amount = stream.readByte();
                            entry.price = stream.readInt();
                            entry.bonus = stream.readShort();
                        } else if (reqType == 1) {
                            entry.uid = stream.readInt();
                            entry.name = stream.readUTF();
                            entry.typeCode = stream.readByte();
                            entry.itemId = stream.readShort();
                            entry.desc = stream.readUTF();
                            entry.amount = stream.readByte();
                            entry.price = stream.readInt();
                            entry.bonus = stream.readShort();
                        }
                        // Entries are keyed by their position, 0 to reqCount-1.
                        quest.requiredItems.put(new Integer(idx), entry);
                    }
                }
                byte altCount = stream.readByte();
                if (altCount > 0) {
                    quest.requiredAlt = new Hashtable(altCount);
                    for (byte idx = 0; idx < altCount; idx = (byte) (idx + 1)) {
                        Item entry = new Item();
                        byte altType = stream.readByte();
                        // Same two layouts as the required items, but with no uid.
                        if (altType == 0) {
                            entry.itemId = stream.readShort();
                            entry.name = stream.readUTF();
                            readProperties(stream, entry);
                            stream.readByte();
                            stream.readByte();
                            entry.upgradeLevel = stream.readShort();
                            entry.amount = stream.readByte();
                            entry.price = stream.readInt();
                            entry.bonus = stream.readShort();
                        } else if (altType == 1) {
                            entry.name = stream.readUTF();
                            entry.typeCode = stream.readByte();
                            entry.itemId = stream.readShort();
                            entry.desc = stream.readUTF();
                            entry.amount = stream.readByte();
                            entry.price = stream.readInt();
                            entry.bonus = stream.readShort();
                        }
                        quest.requiredAlt.put(new Integer(idx), entry);
                    }
                }
                // An int greater than 0 announces one reward item, stored under key 1.
                if (stream.readInt() > 0) {
                    quest.rewardItems = new Hashtable(1);
                    Item item = new Item();
                    item.name = stream.readUTF();
                    item.itemId = stream.readShort();
                    item.desc = stream.readUTF();
                    quest.rewardItems.put(new Integer(1), item);
                }
                int stateArg = 0;
                // The trailing ints are optional: if the record ends early, the message is logged
                // and the quest keeps stateArg 0 and its default state.
                try {
                    stateArg = stream.readInt();
                    stream.readInt();
                    stream.readInt();
                    quest.state = stream.readInt();
                    GameState.getInstance().timerValue = stream.readInt();
                } catch (Exception e) {
                    Logger.getInstance().log(e.getMessage());
                }
                quest.stateArg = stateArg;
                ok = GameHud.getInstance().isCurrentMenu(requestId, action.level);
                if (ok) {
                    refreshPanels();
                    GameState.getInstance().listItems = new Vector(1);
                    GameState.getInstance().listItems.addElement(quest);
                    // On success the quest becomes the only list item and the saved top is reset
                    // to 0.
                    MenuScreen.getInstance().savedTop = 0;
                    MenuScreen.getInstance().questTitle = ((Task) GameState.getInstance().listItems.elementAt(0)).name;
                    action.kind = 15;
                }
            } else if (subType == 14) {
                byte entryCount = stream.readByte();
                // Each slot is an id, icon, name, type, value and description; an empty list shows
                // notice text 7 and leaves slots null.
                Vector slots = null;
                if (entryCount > 0) {
                    slots = new Vector(entryCount);
                    for (int i = 0; i < entryCount; i++) {
                        Slot info = new Slot();
                        info.id = stream.readInt();
                        info.iconId = stream.readShort();
                        info.name = stream.readUTF();
                        byte typeCode = stream.readByte();
                        info.typeId = Fonts.typeIds[typeCode];
                        info.value = stream.readShort();
                        info.desc = stream.readUTF();
                        slots.addElement(info);
                    }
                } else {
                    GameContext.getInstance().showNotice(strings.lookup(7));
                }
                readSubActions(stream, action);
                ok = GameHud.getInstance().isCurrentMenu(requestId, action.level);
                if (ok) {
                    refreshPanels();
                    if (slots != null) {
                        for (byte idx = 0; idx < slots.size(); idx = (byte) (idx + 1)) {
                            GameHud.getInstance().cacheImage(((Slot) slots.elementAt(idx)).iconId, "prop");
                        }
                    }
                    GameState.getInstance().listItems = slots;
                    // Kind 17 marks the slot list, which sub-type 15 checks for before applying
                    // attributes.
                    action.kind = 17;
                }
            } else if (subType == 15) {
                // Adds attribute details to the slot with this id in the shown list. They apply
                // only while that list (kind 17) is the last message in history, and an empty
                // history makes elementAt throw into the outer catch.
                int slotKey = stream.readInt();
                Slot attributes = readAttributes(stream);
                if (GameHud.getInstance().isCurrentMenu(requestId, action.level) && (((ItemData) GameState.getInstance().messageHistory.elementAt(GameState.getInstance().messageHistory.size() - 1)).kind == 17)) {
                    refreshPanels();
                    Slot target = null;
                    for (byte idx = 0; idx < GameState.getInstance().listItems.size(); idx = (byte) (idx + 1)) {
                        if (slotKey == ((Slot) GameState.getInstance().listItems.elementAt(idx)).id) {
                            target = (Slot) GameState.getInstance().listItems.elementAt(idx);
                            break;
                        }
                    }
                    if (target != null) {
                        target.iconIds = attributes.iconIds;
                        target.names = attributes.names;
                        target.amounts = attributes.amounts;
                        target.typeIds = attributes.typeIds;
                        target.values = attributes.values;
                    }
                    // The menu is handed its own list again so it redraws with the new attributes.
                    MenuScreen.getInstance().setListItems(MenuScreen.getInstance().getListItems());
                }
                // Only the existing list changes, so no new message is delivered.
                ok = false;
            } else if (subType == 19) {
                action.label = stream.readUTF();
                byte nameCount = stream.readByte();
                String[] descriptions = new String[nameCount];
                String[] names = new String[nameCount];
                ItemData[][] children = new ItemData[nameCount][];
                for (byte idx = 0; idx < nameCount; idx = (byte) (idx + 1)) {
                    // Unlike sub-type 2, each entry carries a description and a name before its
                    // child actions.
                    descriptions[idx] = stream.readUTF();
                    names[idx] = stream.readUTF();
                    byte childCount = stream.readByte();
                    if (childCount > 0) {
                        children[idx] = new ItemData[childCount];
                        for (byte sub = 0; sub < childCount; sub = (byte) (sub + 1)) {
                            byte childType = stream.readByte();
                            ItemData child = readAction(stream, childType, null, false);
                            if (child != null) {
                                children[idx][sub] = child;
                            }
                        }
                    }
                }
                ok = GameHud.getInstance().isCurrentMenu(requestId, action.level);
                if (ok) {
                    action.kind = 11;
                    action.descriptions = descriptions;
                    action.names = names;
                    action.children = children;
                }
            } else if (subType == 20) {
                // Only category 2 reads this layout; other categories read nothing more and
                // deliver the action with its default kind.
                if (action.rarity == 2) {
                    action.description = stream.readUTF();
                    action.label = stream.readUTF();
                    byte nameCount = stream.readByte();
                    String[] descriptions = new String[nameCount];
                    ItemData[][] children = new ItemData[nameCount][];
                    for (byte idx = 0; idx < nameCount; idx = (byte) (idx + 1)) {
                        // Each entry is one description string, and its row in children stays
                        // null.
                        descriptions[idx] = stream.readUTF();
                        int childCount = 0;
                        if (childCount > 0) {
                            children[idx] = new ItemData[childCount];
                            for (byte sub = 0; sub < childCount; sub = (byte) (sub + 1)) {
                                byte childType = stream.readByte();
                                ItemData child = readAction(stream, childType, null, false);
                                if (child != null) {
                                    children[idx][sub] = child;
                                }
                            }
                        }
                    }
                    ok = GameHud.getInstance().isCurrentMenu(requestId, action.level);
                    if (ok) {
                        action.kind = 14;
                        action.descriptions = descriptions;
                        action.children = children;
                    }
                }
            } else if (subType == 22) {
                // Only category 3 reads this layout, which always holds exactly one description.
                if (action.rarity == 3) {
                    action.description = stream.readUTF();
                    action.label = stream.readUTF();
                    int count = 1;
                    String[] descriptions = new String[count];
                    ItemData[][] children = new ItemData[count][];
                    for (byte idx = 0; idx < count; idx = (byte) (idx + 1)) {
                        descriptions[idx] = stream.readUTF();
                        int childCount = 0;
                        if (childCount > 0) {
                            children[idx] = new ItemData[childCount];
                            for (byte sub = 0; sub < childCount; sub = (byte) (sub + 1)) {
                                byte childType = stream.readByte();
                                ItemData child = readAction(stream, childType, null, false);
                                if (child != null) {
                                    children[idx][sub] = child;
                                }
                            }
                        }
                    }
                    ok = GameHud.getInstance().isCurrentMenu(requestId, action.level);
                    if (ok) {
                        action.kind = 22;
                        // When that single description equals the empty string, descriptions is
                        // set to null instead of a one-element array.
                        action.descriptions = descriptions[0].equals("") ? null : descriptions;
                        action.children = children;
                    }
                }
            } else if (subType == 21) {
                action.label = stream.readUTF();
                // Parallel arrays of one code byte and one hint string per entry; the codes are
                // stored as the action's flags.
                byte codeCount = stream.readByte();
                byte[] codes = new byte[codeCount];
                String[] hints = new String[codeCount];
                for (int i = 0; i < codeCount; i++) {
                    codes[i] = stream.readByte();
                    hints[i] = stream.readUTF();
                }
                ok = GameHud.getInstance().isCurrentMenu(requestId, action.level);
                if (ok) {
                    action.kind = 23;
                    action.hints = hints;
                    action.flags = codes;
                }
            }
            // The menu is checked once more before delivery, so a reply is dropped if the menu
            // changed while it was being read.
            if ((GameState.getInstance().currentScene != null) && (ok) && (GameHud.getInstance().isCurrentMenu(requestId, action.level))) {
                refreshPanels();
                GameHud.getInstance().onServerMessage(action);
            }
            // Marked as updated after every reply that is read without an exception, even when
            // nothing was delivered.
            GameState.getInstance().updated = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies one bag change (type 10) or slot change (type 56): a flag of 0 removes by slot id,
     * and any other flag reads a full entry and stores it under its id. Other types read their
     * bytes and change nothing but the animator.
     */
    public void readUpdate(DataInputStream stream) throws IOException {
        byte updateType = stream.readByte();
        byte flag = stream.readByte();
        if (flag == 0) {
            byte slotId = stream.readByte();
            if (updateType == 10) {
                refreshPanels();
                GameState.getInstance().bagItems.remove(new Integer(slotId));
                GameHud.getInstance().updateWarning();
                // The bag menu (10) is redrawn only while it is open.
                if (GameHud.getInstance().isMenuOpen(10)) {
                    MenuScreen.getInstance().refresh(GameState.getInstance().bagItems, MenuScreen.getInstance().selectedIndex);
                }
            } else if (updateType == 56) {
                refreshPanels();
                // Slot removals apply only while menu 10 is open.
                if (GameHud.getInstance().isMenuOpen(10)) {
                    if (GameState.getInstance().slotItems != null) {
                        GameState.getInstance().slotItems.remove(new Integer(slotId));
                    }
                    MenuScreen.getInstance().refresh(GameState.getInstance().slotItems, MenuScreen.getInstance().currentSelection());
                }
            }
        } else if (updateType == 10) {
            Item item = readBasicEntry(stream);
            refreshPanels();
            // Remove and then put replaces any earlier entry with the same id.
            GameState.getInstance().bagItems.remove(new Integer(item.id));
            if (GameHud.getInstance().isMenuOpen(10)) {
                GameHud.getInstance().cacheImage(item.itemId, "prop");
            }
            GameState.getInstance().bagItems.put(new Integer(item.id), item);
            GameHud.getInstance().updateWarning();
            // The menu is redrawn only when it has nothing pending.
            if ((GameHud.getInstance().isMenuOpen(10)) && (MenuScreen.getInstance().pendingCount == 0)) {
                MenuScreen.getInstance().refresh(GameState.getInstance().bagItems, MenuScreen.getInstance().selectedIndex);
            }
        } else if (updateType == 56) {
            Item item = readBasicEntry(stream);
            // Slot entries are stored only while menu 10 is open and the menu list is empty.
            // Otherwise the entry is read and dropped.
            if ((GameHud.getInstance().isMenuOpen(10)) && (MenuScreen.getInstance().menuList.count() == 0)) {
                if (GameState.getInstance().slotItems == null) {
                    GameState.getInstance().slotItems = new Hashtable();
                }
                refreshPanels();
                GameState.getInstance().slotItems.remove(new Integer(item.id));
                GameHud.getInstance().cacheImage(item.itemId, "prop");
                GameState.getInstance().slotItems.put(new Integer(item.id), item);
                MenuScreen.getInstance().refresh(GameState.getInstance().slotItems, MenuScreen.getInstance().currentSelection());
            }
        }
        // The animator is updated after every update, whatever its type.
        GameState.getInstance().animator.update();
    }

    /**
     * Reads one effect cast: a header naming the target, then an optional list of regions each
     * naming a hit role. The target gets a buff in phase 0 and each hit role gets an effect in
     * phase 1.
     */
    public void readRoleEffects(DataInputStream stream) throws IOException {
        short effectId = stream.readShort();
        short effectLevel = stream.readShort();
        byte layer = stream.readByte();
        byte ownerKind = stream.readByte();
        byte ownerIndex = stream.readByte();
        byte targetType = stream.readByte();
        int targetId = stream.readInt();
        byte facing = stream.readByte();
        boolean permanent = stream.readByte() == 1;
        // The effect id, level and owner index are read once and shared by every region entry, and
        // the owner kind (slot 4) is always 1.
        byte regionCount = stream.readByte();
        int playerHit = 0;
        int[][] regions = null;
        if (regionCount > 0) {
            short regionEffectId = stream.readShort();
            short regionEffectLevel = stream.readShort();
            // Fixed at 1; no owner kind is read for regions.
            int regionOwnerKind = 1;
            byte regionOwnerIndex = stream.readByte();
            // Per region: slot 0 table type, 1 role id, 2 effect id, 3 level, 4 owner kind, 5
            // owner index.
            regions = new int[regionCount][6];
            for (byte idx = 0; idx < regionCount; idx = (byte) (idx + 1)) {
                regions[idx][0] = stream.readByte();
                regions[idx][1] = stream.readInt();
                // playerHit becomes 1 when the player's role id appears among the regions while trackedId
                // is set.
                if ((GameState.getInstance().trackedId != -1) && (regions[idx][1] == PlayerCharacter.instance.roleId)) {
                    playerHit = 1;
                }
                regions[idx][2] = regionEffectId;
                regions[idx][3] = regionEffectLevel;
                regions[idx][4] = regionOwnerKind;
                regions[idx][5] = regionOwnerIndex;
            }
        }
        Role role = null;
        // targetType selects the lookup table: 2 for monsters, 3 for creatures. Other values leave
        // role null.
        if ((targetType == 2) && (GameState.getInstance().actors != null)) {
            role = (Role) GameState.getInstance().actors.get(new Integer(targetId));
        } else if ((targetType == 3) && (GameState.getInstance().pets != null)) {
            role = (Role) GameState.getInstance().pets.get(new Integer(targetId));
        }
        if (role != null) {
            if ((GameState.getInstance().trackedId == -1) && (playerHit != 0)) {
                PlayerCharacter.instance.onSelect(role);
            }
            if (targetType == 2) {
                // The third argument is 0 for the target's buff and 1 for region hits below.
                BuffRecord buff = new BuffRecord(effectId, effectLevel, (byte) 0);
                buff.ticks = 0;
                buff.phase = 0;
                buff.ownerKind = ownerKind;
                buff.ownerIndex = ownerIndex;
                buff.layer = layer;
                buff.permanent = permanent;
                // The buff applies to an actor only when it is not the player's own role, already has a
                // cast buff, and createBuffEffect accepts it.
                if ((targetId != PlayerCharacter.instance.roleId) && (((MapActor) role).castBuff != null) && (((MapActor) role).createBuffEffect(buff) != null)) {
                    ((MapActor) role).castBuff = buff;
                    ((MapActor) role).addAction((byte) 4, facing == 0 ? ((MapActor) role).facing : facing);
                }
            } else if (targetType == 3) {
                BuffRecord buff = new BuffRecord(effectId, effectLevel, (byte) 0);
                buff.ticks = 0;
                buff.phase = 0;
                buff.ownerKind = ownerKind;
                buff.ownerIndex = ownerIndex;
                buff.layer = layer;
                buff.permanent = permanent;
                // Creatures take the buff whenever createBuffEffect accepts it, with no own-player
                // or existing-buff checks.
                if (((Creature) role).createBuffEffect(buff) != null) {
                    ((Creature) role).castBuff = buff;
                    ((Creature) role).addAction((byte) 4, facing == 0 ? ((Creature) role).facing : facing);
                }
            }
        }
        if (regions != null) {
            for (int r = 0; r < regions.length; r++) {
                Role hitRole = null;
                if ((regions[r][0] == 2) && (GameState.getInstance().actors != null)) {
                    hitRole = (Role) GameState.getInstance().actors.get(new Integer(regions[r][1]));
                    if (hitRole != null) {
                        // Hit effects start at tick 1 and phase 1 and are never permanent.
                        BuffRecord hitEffect = new BuffRecord((short) regions[r][2], (short) regions[r][3], (byte) 1);
                        hitEffect.ownerKind = (byte) regions[r][4];
                        hitEffect.ownerIndex = (byte) regions[r][5];
                        hitEffect.ticks = 1;
                        hitEffect.phase = 1;
                        hitEffect.permanent = false;
                        if (((MapActor) hitRole).createBuffEffect(hitEffect) != null) {
                            // The count starts only when the role accepted the effect.
                            hitRole.startCount(hitEffect, 1);
                        }
                    }
                } else if ((regions[r][0] == 3) && (GameState.getInstance().pets != null)) {
                    hitRole = (Role) GameState.getInstance().pets.get(new Integer(regions[r][1]));
                    if (hitRole != null) {
                        BuffRecord hitEffect = new BuffRecord((short) regions[r][2], (short) regions[r][3], (byte) 1);
                        hitEffect.ownerKind = (byte) regions[r][4];
                        hitEffect.ownerIndex = (byte) regions[r][5];
                        hitEffect.ticks = 1;
                        hitEffect.phase = 1;
                        hitEffect.permanent = false;
                        if (((Creature) hitRole).createBuffEffect(hitEffect) != null) {
                            hitRole.startCount(hitEffect, 1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the index of the first element equal to name, or -1 when none matches.
     */
    private int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public void refreshRosterList() {
        // The list is shown only while the menu layer is open and menu 35 is current.
        if ((GameContext.getInstance().screen != null) && (MenuScreen.getInstance().getScreenId() == 35)) {
            if (GameContext.getInstance().screen != null) {
                ScreenManager.getInstance().close(ScreenManager.CHOICE);
            }
            MenuScreen.getInstance().showList((byte) 35, GameState.getInstance().roster);
        }
    }

    public void refreshPanels() {
        // It refreshes nothing: the choice layer and layers 8 and 10 are closed, only while a menu is open.
        if (GameContext.getInstance().screen != null) {
            ScreenManager.getInstance().close(ScreenManager.CHOICE);
            ScreenManager.getInstance().close(8);
            ScreenManager.getInstance().close(10);
        }
    }

    public void returnToMenu() {
        // Task state is cleared only in the world (mode 1) with the menu layer open.
        if ((GameContext.getInstance().screen != null) && (Fonts.mode == 1)) {
            refreshPanels();
            ScreenManager.getInstance().close(MenuScreen.getInstance().loadingLayer);
            GameState.getInstance().messageHistory = null;
            GameState.getInstance().tasks = null;
        }
    }

    /**
     * Drops the stored account and password, the task list and slot items, and sets reloadFlag.
     */
    public void clearPending() {
        GameState.getInstance().pendingAccount = null;
        GameState.getInstance().pendingPassword = null;
        GameState.getInstance().reloadFlag = true;
        GameState.getInstance().tasks = null;
        GameState.getInstance().slotItems = null;
    }

    /**
     * skillIds and durations are parallel, so durations must be at least as long as skillIds; an
     * id with no matching skill is ignored.
     */
    public void updateDurations(int[] skillIds, int[] durations) {
        for (int i = 0; i < skillIds.length; i++) {
            for (int j = 0; j < GameState.getInstance().inventory.size(); j++) {
                BuffRecord entry = (BuffRecord) GameState.getInstance().inventory.elementAt(j);
                if (skillIds[i] == entry.id) {
                    entry.duration = durations[i];
                    // Values are stored as given, without the seconds-to-ms scaling in readSkill.
                    // Remaining time is clamped to the new duration. For example, remaining 45000
                    // with a new duration of 30000 becomes 30000.
                    if (entry.remaining > entry.duration) {
                        entry.remaining = entry.duration;
                    }
                    // Only the first skill with the id is updated.
                    break;
                }
            }
        }
    }

    /**
     * The list is created on first use; the icon is cached before the item is appended, and
     * command 8 is sent after.
     */
    public void addNotice(Item item) {
        if (GameState.getInstance().noticeList == null) {
            GameState.getInstance().noticeList = new Vector(1, 1);
        }
        GameHud.getInstance().cacheImage(item.itemId, "prop");
        GameState.getInstance().noticeList.addElement(item);
        GameHud.getInstance().handleCommand((byte) 8);
    }

    /**
     * Reads the tail shared by detailed entries: properties, durability, repair cost, price, tag,
     * two skipped shorts and a colour mode.
     */
    public void readDetailedEntry(DataInputStream stream, Item item, byte type) throws IOException {
        readProperties(stream, item);
        item.durability = stream.readByte();
        item.maxDurability = stream.readByte();
        item.repair = stream.readShort();
        item.price = stream.readInt();
        item.tag = stream.readUTF();
        stream.readShort();
        stream.readShort();
        byte colorMode = item.colorMode = stream.readByte();
        // A positive colour mode is followed by exactly 12 colour bytes; zero or negative reads
        // none and leaves colors as it was.
        if (colorMode > 0) {
            item.colors = new byte[12];
            for (int i = 0; i < 12; i++) {
                item.colors[i] = stream.readByte();
            }
        }
    }

    public void readProperties(DataInputStream stream, Item item) throws IOException {
        // Key/value pairs until -1: keys below 80 carry a short, the others a string.
        byte propKey = stream.readByte();
        // The two 40-slot buffers are created only when at least one property follows, so more
        // than 40 unknown keys would overflow them.
        byte[] effectKinds = null;
        short[] effectValues = null;
        if (propKey != -1) {
            effectKinds = new byte[40];
            effectValues = new short[40];
        }
        byte n = 0;
        // Keys are signed bytes, so negative keys other than -1 fall into the short branch.
        for (; propKey != -1; propKey = stream.readByte()) {
            if (propKey < 80) {
                short value = stream.readShort();
                switch (propKey) {
                    case 1:
                        // The short is mapped to a slot index by subtracting 601 and adding 10,
                        // for example 603 becomes 12.
                        item.equipSlot = (byte) (value - 601 + 10);
                        break;
                    case 2:
                        item.quality = (byte) value;
                        break;
                    case 3:
                        item.grade = (byte) value;
                        break;
                    case 4:
                        item.bonus = value;
                        break;
                    case 5:
                        item.typeCode = (byte) value;
                        // A type code outside Fonts.typeIds throws here.
                        item.typeId = Fonts.typeIds[item.typeCode];
                        break;
                    case 6:
                        item.flags = (byte) value;
                        break;
                    case 38:
                        item.upgradeLevel = value;
                        break;
                    default:
                        // Keys without their own field collect in read order: keys 7 then 9 give
                        // effectKinds [7, 9].
                        effectValues[n] = value;
                        effectKinds[n] = propKey;
                        n = (byte) (n + 1);
                }
            } else {
                // The string is always consumed; only keys 81 and 82 keep it.
                String text = stream.readUTF();
                switch (propKey) {
                    case 81:
                        item.caption = text;
                        break;
                    case 82:
                        item.note = text;
                }
            }
        }
        // The collected pairs are copied into arrays of the exact length; with none, the item's
        // arrays are not touched.
        if (n != 0) {
            item.effectKinds = new byte[n];
            item.effectValues = new short[n];
            for (byte idx = 0; idx < n; idx = (byte) (idx + 1)) {
                item.effectKinds[idx] = effectKinds[idx];
                item.effectValues[idx] = effectValues[idx];
            }
        }
        // A remark string follows the -1 terminator in every record.
        item.remark = stream.readUTF();
    }

    public void handleEvent(String s, String s1) {
    }

    /**
     * Both modes open the same loading layer and then show 80%; finishLoading later moves progress
     * to 90 and 100 in mode 1.
     */
    public void showLoadingScreen() {
        if (Fonts.mode == 1) {
            ScreenManager.getInstance().open(ScreenManager.LOADING);
        } else {
            ScreenManager.getInstance().open(ScreenManager.LOADING);
        }
        LoadingScreen.getInstance().setProgress(80);
    }

    public void restoreScreens() {
        // In mode 1 the loading layer is closed only while the menu layer is open.
        if (Fonts.mode == 1) {
            ScreenManager.getInstance().close(ScreenManager.DIALOG);
            if (GameContext.getInstance().screen != null) {
                ScreenManager.getInstance().close(MenuScreen.getInstance().loadingLayer);
            }
            ScreenManager.getInstance().close(ScreenManager.OVERLAY);
        } else {
            // Outside mode 1 only the front layer is closed.
            ScreenManager.getInstance().close(ScreenManager.FRONT);
        }
    }
}
