/*
 * Decodes one binary server packet and applies it to the client's shared state. A DataInputStream
 * over the byte array yields a big-endian two-byte command id, and a switch on that id picks a
 * case that reads the payload fields in wire order. Each case writes the values into singletons
 * such as GameState, PlayerCharacter, MenuController, GameHud, GameMap and LoginHelper, or opens
 * screens and dialogs through ScreenManager and DialogManager. Several cases hand the stream to
 * PacketProcessor to read nested records, so the read order in each case has to match the server's
 * layout exactly. Any exception ends the dispatch, and whatever state was written before the
 * failure stays in place.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Keeps no per-packet state of its own, only two string tables looked up by index when building
 * messages; every handled command works through the returned id and the shared singletons. Each
 * instance builds its own second table when it is created.
 */
public class PacketHandler2 {

    /** Shared string table from the global data holder. */
    private BinDict strings = Resources.strings;
    /** Additional text table. */
    private BinDict faceDict = new BinDict("TempFaceDictTwo.bin");

    /**
     * Dispatch a raw packet by command id. The packet starts with
     * a two-byte command id followed by a command-specific payload.
     * Returns the command id, or -1 if it could not be read.
     */
    public short handlePacket(byte[] packetData) {
        // Declared before the try so the catch block can return it. It stays -1 only when the
        // first readShort fails, for example on a packet shorter than two bytes; a failure later
        // in a payload returns the id that was already read.
        short commandId = -1;
        try {
            // The stream covers the whole array and is discarded when the method returns, so a
            // case that returns early leaves trailing bytes unread without harm. A null array
            // makes the ByteArrayInputStream constructor throw NullPointerException, and the outer
            // catch then returns -1.
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(packetData));

            // First two bytes: command identifier
            commandId = dis.readShort();

            // Every case ends in a return, so cases never fall into one another; the only
            // fall-through is the deliberate stacking of case labels that share one body.
            switch (commandId) {

                // Login accepted: server list
                case 0x02DF: {
                    // Marks the client ready and logged in before the payload is parsed, so these
                    // flags are already set if a later read fails.
                    Resources.getInstance().ready = true;
                    // The session id held by PacketProcessor becomes the current one; several
                    // other login-phase cases copy it the same way.
                    Session.currentId = PacketProcessor.getInstance().sessionId;
                    MenuController.getInstance().loggedIn = true;
                    Fonts.serverTime = dis.readInt();
                    String roleTag = dis.readUTF();
                    // The log line is written only while the screen manager is active and a player
                    // name is already known from an earlier 0x030C packet.
                    if (ScreenManager.getInstance().active && GameState.playerName != null) {
                        Resources.log(new StringBuffer().append(GameState.playerName)
                                .append(Fonts.serverTime).append(roleTag).toString());
                    }
                    // A signed byte: counts above 127 arrive negative, and the array allocations
                    // below then throw NegativeArraySizeException, which the outer catch turns
                    // into a plain return of the command id.
                    byte numSlots = dis.readByte();
                    // The list as read, indexed by slot number
                    String[] slotNames = new String[numSlots];
                    // These local arrays hold the list in wire slot order; the Fonts arrays of the
                    // same length receive the reordered copy that the server list screen reads.
                    short[] slotIds = new short[numSlots];
                    boolean[] slotOnline = new boolean[numSlots];
                    byte[] slotStatus = new byte[numSlots];
                    Fonts.serverNames = new String[numSlots];
                    Fonts.serverIds = new short[numSlots];
                    Fonts.serverOnline = new boolean[numSlots];
                    Fonts.serverStatus = new byte[numSlots];
                    LoginHelper.reset();
                    // Starts at 0 and is incremented before each write, so servers other than the
                    // last-used one fill indexes 1 to n-1 and index 0 stays reserved for the
                    // last-used server.
                    byte insertCursor = 0;
                    // Slots arrive 1-indexed on the wire
                    for (byte i = 0; i < numSlots; i++) {
                        // Wire slots are 1-based, so slot 2 of 3 lands at index 1. A slot of 0 or
                        // one above the count throws ArrayIndexOutOfBoundsException and ends the
                        // packet through the outer catch.
                        byte slot = dis.readByte();
                        slotIds[slot - 1] = dis.readShort();
                        slotNames[slot - 1] = dis.readUTF();
                        slotOnline[slot - 1] = dis.readByte() == 1;
                        slotStatus[slot - 1] = dis.readByte();
                    }
                    // If a last server id exists, move its server to the front
                    for (byte i = 0; i < numSlots; i++) {
                        // A negative lastServerId means no server has been used before, and the
                        // else branch then copies the list unchanged, index for index.
                        if (LoginHelper.lastServerId >= 0) {
                            // The matching server goes to index 0. If two entries carry the same
                            // id, the later one overwrites index 0 and the final index keeps its
                            // default value.
                            if (slotIds[i] == LoginHelper.lastServerId) {
                                Fonts.serverIds[0] = LoginHelper.lastServerId;
                                Fonts.serverNames[0] = slotNames[i];
                                Fonts.serverOnline[0] = slotOnline[i];
                                Fonts.serverStatus[0] = slotStatus[i];
                            } else {
                                // Worked example with ids [7, 9, 4] and last id 9: id 7 moves the
                                // cursor to 1, id 9 goes to index 0, id 4 moves the cursor to 2,
                                // giving [9, 7, 4]. The cursor reaches numSlots only after n
                                // non-matches, which means on the last iteration when no entry
                                // matched.
                                insertCursor++;
                                if (insertCursor < numSlots) {
                                    Fonts.serverIds[insertCursor] = slotIds[i];
                                    Fonts.serverNames[insertCursor] = slotNames[i];
                                    Fonts.serverOnline[insertCursor] = slotOnline[i];
                                    Fonts.serverStatus[insertCursor] = slotStatus[i];
                                } else {
                                    // Last server not present: use the arrays as read
                                    Fonts.serverIds = slotIds;
                                    // With no match, for example last id 5 against [7, 9, 4], the
                                    // Fonts arrays are replaced by the arrays as read, so the list
                                    // keeps wire order and index 0 is not left empty.
                                    Fonts.serverNames = slotNames;
                                    Fonts.serverOnline = slotOnline;
                                    Fonts.serverStatus = slotStatus;
                                }
                            }
                        } else {
                            Fonts.serverIds[i] = slotIds[i];
                            Fonts.serverNames[i] = slotNames[i];
                            Fonts.serverOnline[i] = slotOnline[i];
                            Fonts.serverStatus[i] = slotStatus[i];
                        }
                    }
                    // Set only after the arrays are complete, so the server list screen finds all
                    // four parallel arrays filled and of equal length.
                    MenuController.getInstance().showServerList = true;
                    // Typed account input is saved together with the address that was just
                    // entered. When nothing was typed, the stored defaults are written back along
                    // with the last saved address; the two branches call the save and set steps in
                    // opposite order.
                    if (!MenuController.getInstance().accountInput.equals("")) {
                        LoginHelper.saveServerAddress(MenuController.getInstance().serverAddr);
                        LoginHelper.setCredentials(
                                MenuController.getInstance().accountInput,
                                MenuController.getInstance().passwordInput,
                                MenuController.getInstance().loggedIn);
                    } else {
                        LoginHelper.setCredentials(
                                LoginHelper.defaultUser,
                                LoginHelper.defaultPassword,
                                LoginHelper.defaultSave);
                        LoginHelper.saveServerAddress(LoginHelper.lastServerAddress);
                    }
                    // Request the text table if not loaded yet
                    if (Texts.lines == null) {
                        BattleController.getInstance().requestTexts();
                    }
                    return commandId;
                }

                // Server message: opens a menu or shows an alert
                case 0x02E0: {
                    // A message containing string-table entry 27 goes to the message menu with
                    // buttons 0 and -1; any other message becomes a plain alert.
                    String msg = dis.readUTF();
                    if (msg.indexOf(strings.lookup(27)) != -1) {
                        MenuController.getInstance().enterMessage(msg, (byte) 0, (byte) -1);
                        return commandId;
                    }
                    // The pending message box is cleared before the alert is shown, so the two are
                    // not displayed together.
                    MenuController.getInstance().messageBox = null;
                    GameContext.getInstance().showMessage(msg);
                    MenuController.getInstance().setButtons((byte) 0, (byte) -1, (byte) 1);
                    return commandId;
                }

                // Role list resent
                case 0x02E2:
                    // Each reset precedes its matching read, and the role list must be read before
                    // the role details because both come from the same stream in that order.
                    GameContext.getInstance().resetRoleList();
                    GameContext.getInstance().readRoleList(dis);
                    GameContext.getInstance().resetRoleDetails();
                    GameContext.getInstance().readRoleDetails(dis);
                    MenuController.getInstance().showRoleSelect = true;
                    MenuController.getInstance().selectDefaultRole();
                    // LoadingScreen.getInstance() can return null here, for example when the list
                    // is resent outside a loading phase, so progress is reported only when a
                    // loading screen exists.
                    if (LoadingScreen.getInstance() != null) {
                        LoadingScreen.getInstance().setProgress(100);
                    }
                    return commandId;

                // Role list of the chosen server, with equipment
                case 0x02EE: {
                    Session.currentId = PacketProcessor.getInstance().sessionId;
                    // A short that this client does not use is consumed to keep the stream aligned
                    // with the next field.
                    dis.readShort();
                    // A count of zero or less skips both loops, leaving an empty actor table and
                    // still opening role selection.
                    byte roleCount = dis.readByte();
                    // Called before any role is put into actorTable, because the loop below stores
                    // every role into that table.
                    MenuController.getInstance().initActorTable();
                    if (roleCount > 0) {
                        // All slot numbers arrive as one block before the role records, and
                        // slots[i] pairs with the i-th record that follows.
                        byte[] slots = new byte[roleCount];
                        for (byte i = 0; i < roleCount; i++) {
                            slots[i] = dis.readByte();
                        }
                        for (byte i = 0; i < roleCount; i++) {
                            // Each record's fields are read in this fixed order; configureActor
                            // receives them in a different argument order, with slot and variant
                            // last.
                            int roleId = dis.readInt();
                            String roleName = dis.readUTF();
                            byte job = dis.readByte();
                            byte variant = dis.readByte();
                            byte style = dis.readByte();
                            short level = dis.readShort();
                            MapActor roleActor = new MapActor();
                            MenuController.getInstance().configureActor(
                                    roleActor, roleId, roleName,
                                    job, level, style,
                                    slots[i], variant);
                            // Consumes the rest of this role's record; it has to finish before the
                            // next iteration reads the following role id, or every later field
                            // would shift.
                            roleActor.readState(dis);
                            // Fall back to a default equipment part if the images are missing
                            if (Sprite.loadImage(5, new StringBuffer()
                                    .append("/equip/").append(roleActor.equipName).append(".png")
                                    .toString()) == null
                                    || Sprite.loadAnimation(5, new StringBuffer()
                                    .append("/equip/").append(roleActor.equipKey).append("")
                                    .toString()) == null) {
                                short[] uv = MapActor.equipPos(roleActor.stage);
                                roleActor.setPart(3, uv[0], uv[1]);
                            }
                            // Same for the weapon
                            if (Sprite.loadImage(6, new StringBuffer()
                                    .append("/weapon/").append(roleActor.weaponName).append(".png")
                                    .toString()) == null
                                    || Sprite.loadAnimation(6, new StringBuffer()
                                    .append("/weapon/").append(roleActor.weaponKey).append("")
                                    .toString()) == null) {
                                short[] uv = MapActor.weaponPos(roleActor.weaponId);
                                roleActor.setPart(5, uv[0], uv[1]);
                            }
                            // Queues action 0 with arguments 2 and 1, then runs processActions
                            // once with 0 before the actor is stored, so the stored actor already
                            // has that action applied.
                            roleActor.queueAction((byte) 0, (byte) 2, (byte) 1);
                            roleActor.processActions(0);
                            // Keys are Integer objects built from the slot byte; the delete
                            // handler 0x02F0 looks roles up with keys 0 to 2 built the same way.
                            MenuController.getInstance().actorTable.put(
                                    new Integer(slots[i]), roleActor);
                        }
                    }
                    GameContext.getInstance().showRoleSelect(true);
                    // Re-enters the message text already held by MenuController, with -1 for both
                    // button arguments, once role selection is shown.
                    MenuController.getInstance().enterMessage(
                            MenuController.getInstance().messageText,
                            (byte) -1,
                            (byte) -1);
                    // Game start is requested only after every role has been parsed and stored.
                    BattleController.getInstance().requestGameStart();
                    return commandId;
                }

                // Notice prompt
                case 0x02EF: {
                    // Unlike the login cases, the current session id here comes from the packet
                    // itself rather than from PacketProcessor.
                    Session.currentId = dis.readInt();
                    String prefix = dis.readUTF();
                    String suffix = dis.readUTF();
                    String alternative = dis.readUTF();
                    // All three strings are stored whichever form is shown, so the other form can
                    // be displayed later without the packet.
                    GameState.promptPrefix = prefix;
                    GameState.promptSuffix = suffix;
                    GameState.promptAlternative = alternative;
                    // In web mode, notice type 1 shows prefix and suffix joined; otherwise notice
                    // type 2 shows the alternative text. Each branch sets its own shown flag.
                    if (LoginHelper.webMode) {
                        GameState.promptShown = true;
                        Resources.getInstance().showNotice((byte) 1,
                                new StringBuffer().append(prefix).append(suffix).toString());
                    } else {
                        GameState.altPromptShown = true;
                        Resources.getInstance().showNotice((byte) 2, alternative);
                    }
                    // Acknowledged after either form of notice has been displayed.
                    BattleController.getInstance().acknowledgeNotice();
                    return commandId;
                }

                // Role deleted
                case 0x02F0: {
                    int roleId = dis.readInt();
                    // Only keys 0, 1 and 2 are checked, and the first role whose id matches is
                    // removed; a role stored under any other slot is not found.
                    for (byte i = 0; i < 3; i++) {
                        if (MenuController.getInstance().actorTable.containsKey(new Integer(i))
                                && ((MapActor) MenuController.getInstance().actorTable.get(new Integer(i))).roleId == roleId) {
                            MenuController.getInstance().actorTable.remove(new Integer(i));
                            break;
                        }
                    }
                    MenuController.getInstance().messageBox = null;
                    // After the deletion, the first entry of slotChoices is selected and the
                    // message box is cleared.
                    MenuController.getInstance().selectItem(MenuController.getInstance().slotChoices[0]);
                    return commandId;
                }

                // Role created
                case 0x02F1: {
                    // Same field order as one role record of 0x02EE, except that the slot comes
                    // first instead of in a separate block; no fallback part check runs here.
                    byte slot = dis.readByte();
                    int roleId = dis.readInt();
                    String roleName = dis.readUTF();
                    byte job = dis.readByte();
                    byte variant = dis.readByte();
                    byte style = dis.readByte();
                    short level = dis.readShort();
                    MapActor actor = new MapActor();
                    MenuController.getInstance().configureActor(actor, roleId, roleName,
                            job, level, style, slot, variant);
                    actor.readState(dis);
                    MenuController.getInstance().showRoleSelect = true;
                    MenuController.getInstance().selectItem(MenuController.getInstance().slotChoices[0]);
                    MenuController.getInstance().messageBox = null;
                    actor.queueAction((byte) 0, (byte) 2, (byte) 1);
                    actor.processActions(0);
                    // Hashtable.put replaces any role already stored under this slot.
                    MenuController.getInstance().actorTable.put(new Integer(slot), actor);
                    return commandId;
                }

                // Player name and server list
                case 0x030C: {
                    GameState.playerName = dis.readUTF();
                    if (ScreenManager.getInstance().active) {
                        // Casting currentTimeMillis to int keeps only the low 32 bits, so the
                        // stamp can be negative; it only labels the log line.
                        String stamp = new StringBuffer().append("").append((int) System.currentTimeMillis())
                                .toString();
                        Resources.log(new StringBuffer().append(GameState.playerName).append(stamp).toString());
                        if (Resources.extraInfo != null && !Resources.extraInfo.equals("")
                                && Resources.extraInfo.indexOf("") != -1) {
                            Resources.log(new StringBuffer().append(GameState.playerName).append(stamp).toString());
                        }
                    }
                    // The server list is reset before the new names are read.
                    LoginHelper.resetServers();
                    byte count = dis.readByte();
                    // A count of zero or less leaves the previous server names in place and skips
                    // the serverListReceived callback.
                    if (count > 0) {
                        String[] names = new String[count];
                        for (int i = 0; i < count; i++) {
                            names[i] = dis.readUTF();
                        }
                        GameState.getInstance().serverNames = names;
                        BattleController.getInstance().serverListReceived();
                    }
                    return commandId;
                }

                // Account credentials issued by the server
                case 0x030F: {
                    // The issued user name and password are kept both in GameState and, via
                    // setCredentials with the save flag true, in LoginHelper, and the account is
                    // marked as issued.
                    String userName = dis.readUTF();
                    String password = dis.readUTF();
                    GameState.getInstance().userName = userName;
                    GameState.getInstance().userPassword = password;
                    String text = dis.readUTF();
                    LoginHelper.setAccountIssued(true);
                    LoginHelper.setCredentials(userName, password, true);
                    MenuController.getInstance().messageBox = null;
                    // The dialog layer is opened before dialog 22 is shown with the text sent
                    // alongside the credentials.
                    ScreenManager.getInstance().open(ScreenManager.DIALOG);
                    DialogManager.getInstance().show((byte) 22, text, (byte) 2);
                    return commandId;
                }

                // Text table
                case 0x0310: {
                    byte lang = dis.readByte();
                    short textCount = dis.readShort();
                    // An empty table returns before anything is assigned, so an earlier table and
                    // its language stay in use, and a null table stays null.
                    if (textCount == 0) {
                        return commandId;
                    }
                    // Language and count are assigned before the array is allocated; a negative
                    // count leaves them set and then throws NegativeArraySizeException into the
                    // outer catch.
                    Texts.lang = lang;
                    Texts.count = textCount;
                    Texts.lines = new String[textCount];
                    for (int i = 0; i < textCount; i++) {
                        Texts.lines[i] = dis.readUTF();
                    }
                    return commandId;
                }

                // Full player attributes
                case 0x0401:
                    // Without a player character the payload is not read at all; this is harmless
                    // only because the stream is discarded afterwards.
                    if (PlayerCharacter.instance != null) {
                        // These reads follow the server's field order exactly; moving or removing
                        // any of them shifts every following field.
                        PlayerCharacter.instance.exp = dis.readInt();
                        PlayerCharacter.instance.gold = dis.readInt();
                        PlayerCharacter.instance.expMax = dis.readInt();
                        PlayerCharacter.instance.honor = dis.readInt();
                        ((Role) PlayerCharacter.instance).hitPoints = dis.readInt();
                        ((Role) PlayerCharacter.instance).maxHitPoints = dis.readInt();
                        // Current HP is clamped to the maximum just read, for example 120 of 100
                        // becomes 100; mana is not clamped here.
                        if (((Role) PlayerCharacter.instance).hitPoints > ((Role) PlayerCharacter.instance).maxHitPoints) {
                            ((Role) PlayerCharacter.instance).hitPoints = ((Role) PlayerCharacter.instance).maxHitPoints;
                        }
                        PlayerCharacter.instance.manaPoints = dis.readInt();
                        PlayerCharacter.instance.maxManaPoints = dis.readInt();
                        PlayerCharacter.instance.strength = dis.readShort();
                        PlayerCharacter.instance.agility = dis.readShort();
                        PlayerCharacter.instance.vitality = dis.readShort();
                        PlayerCharacter.instance.intelligence = dis.readShort();
                        PlayerCharacter.instance.spirit = dis.readShort();
                        PlayerCharacter.instance.luck = dis.readShort();
                        PlayerCharacter.instance.attackMin = dis.readInt();
                        PlayerCharacter.instance.attackMax = dis.readInt();
                        PlayerCharacter.instance.defense = dis.readInt();
                        PlayerCharacter.instance.magicAttackMin = dis.readInt();
                        PlayerCharacter.instance.magicAttackMax = dis.readInt();
                        PlayerCharacter.instance.magicDefense = dis.readInt();
                        PlayerCharacter.instance.hitRate = dis.readInt();
                        PlayerCharacter.instance.dodgeRate = dis.readInt();
                        PlayerCharacter.instance.critRate = dis.readInt();
                        PlayerCharacter.instance.blockRate = dis.readInt();
                        PlayerCharacter.instance.speedRate = dis.readInt();
                        PlayerCharacter.instance.resistance = dis.readInt();
                        PlayerCharacter.instance.guildName = dis.readUTF();
                        PlayerCharacter.instance.titleName = dis.readUTF();
                        PlayerCharacter.instance.spouseName = dis.readUTF();
                        PlayerCharacter.instance.mapName = dis.readUTF();
                        PlayerCharacter.instance.fireResist = dis.readInt();
                        PlayerCharacter.instance.iceResist = dis.readInt();
                        PlayerCharacter.instance.poisonResist = dis.readInt();
                        PlayerCharacter.instance.thunderResist = dis.readInt();
                        PlayerCharacter.instance.fireAttack = dis.readInt();
                        PlayerCharacter.instance.iceAttack = dis.readInt();
                        PlayerCharacter.instance.className = dis.readUTF();
                        PlayerCharacter.instance.vipLevel = dis.readShort();
                        PlayerCharacter.instance.note = dis.readUTF();
                        PlayerCharacter.instance.attackRange = dis.readByte();
                        // Two strings not used here
                        dis.readUTF();
                        dis.readUTF();
                        PlayerCharacter.instance.teamName = dis.readUTF();
                        PlayerCharacter.instance.nickname = dis.readUTF();
                        PlayerCharacter.instance.skillPoints = dis.readShort();
                        // Screen id -7 is the screen refreshed whenever player numbers change; the
                        // same check follows the gold, experience, HP and MP updates.
                        if (GameContext.getInstance().screen != null && MenuScreen.getInstance().getScreenId() == -7) {
                            MenuScreen.getInstance().refreshLayout();
                        }
                        if (MenuScreen.getInstance().statusPanel != null) {
                            // Copies the six base attributes in a fixed order (strength, agility,
                            // vitality, intelligence, spirit, luck) for the status panel, but only
                            // while that panel exists.
                            Mode.stats = new int[]{PlayerCharacter.instance.strength, PlayerCharacter.instance.agility,
                                    PlayerCharacter.instance.vitality, PlayerCharacter.instance.intelligence,
                                    PlayerCharacter.instance.spirit, PlayerCharacter.instance.luck};
                            return commandId;
                        }
                    }
                    return commandId;

                // Level up of an actor
                case 0x0402: {
                    // All five fields are read before the actor is looked up; an unknown actor or
                    // missing table ignores the packet.
                    int actorId = dis.readInt();
                    short newLevel = dis.readShort();
                    int newHp = dis.readInt();
                    int newMp = dis.readInt();
                    short points = dis.readShort();
                    if (GameState.getInstance().actors != null) {
                        MapActor target = (MapActor) GameState.getInstance().actors.get(new Integer(actorId));
                        if (target != null) {
                            // Action kind 3 with argument 1 is queued before the new values are
                            // written, and both HP and MP are reset to the new maxima.
                            target.addAction((byte) 3, (byte) 1);
                            target.level = newLevel;
                            target.maxHitPoints = newHp;
                            target.hitPoints = newHp;
                            // Set to -1 together with the refilled HP.
                            target.hpBarTimer = -1;
                            target.maxManaPoints = newMp;
                            target.manaPoints = newMp;
                            // For the player's own actor, skill points are updated and the level
                            // is announced as entry 46, the level number and entry 13, both as a
                            // tip and as a chat line of kind 4.
                            if (target.roleId == PlayerCharacter.instance.roleId) {
                                PlayerCharacter.instance.skillPoints = points;
                                GameHud.getInstance().levelDigits = GameHud.getInstance().toDigits(target.level);
                                GameContext.getInstance().showColoredTip(new StringBuffer().append(strings.lookup(46))
                                        .append(newLevel).append(strings.lookup(13)).toString(), 0xFDF0BA);
                                GameHud.getInstance().addChatMessage(new StringBuffer().append(strings.lookup(46))
                                        .append(newLevel).append(strings.lookup(13)).toString(), (byte) 4);
                                if (GameContext.getInstance().screen != null && MenuScreen.getInstance().getScreenId() == -7) {
                                    MenuScreen.getInstance().refreshLayout();
                                }
                                return commandId;
                            }
                            // For any other actor only the target-level digits of the HUD are
                            // refreshed.
                            GameHud.getInstance().targetLevelDigits = GameHud.getInstance().toDigits(target.level);
                            return commandId;
                        }
                    }
                    return commandId;
                }

                // Gold change
                case 0x0403: {
                    byte mode = dis.readByte();
                    int amount = dis.readInt();
                    // Mode 1 shows floating text of kind 1 and mode 2 a tip; other modes show
                    // nothing but still change the gold.
                    if (mode == 1) {
                        GameHud.getInstance().addFloatText(amount, 1);
                    } else if (mode == 2) {
                        if (amount > 0) {
                            // Positive amounts use entry 44 followed by the amount; other amounts
                            // use entry 45 followed by the negated amount, so -50 is shown as 50.
                            GameContext.getInstance().showColoredTip(new StringBuffer().append(
                                    strings.lookup(44)).append(amount).toString(), 0xFDF0BA);
                        } else {
                            GameContext.getInstance().showColoredTip(new StringBuffer().append(
                                    strings.lookup(45)).append(-amount).toString(), 0xFDF0BA);
                        }
                    }
                    // Gold is a running total clamped at zero: 30 plus -50 gives -20, which is
                    // stored as 0.
                    PlayerCharacter.instance.gold += amount;
                    if (PlayerCharacter.instance.gold < 0) {
                        PlayerCharacter.instance.gold = 0;
                    }
                    if (GameContext.getInstance().screen != null && MenuScreen.getInstance().getScreenId() == -7) {
                        MenuScreen.getInstance().refreshLayout();
                    }
                    return commandId;
                }

                // Experience gain
                case 0x0404: {
                    byte mode = dis.readByte();
                    int gained = dis.readInt();
                    int newExp = dis.readInt();
                    // Mode 1 shows floating text of kind 0 and mode 2 a tip, while the chat line
                    // below is added in every mode.
                    if (mode == 1) {
                        GameHud.getInstance().addFloatText(gained, 0);
                    } else if (mode == 2) {
                        GameContext.getInstance().showColoredTip(new StringBuffer().append(
                                strings.lookup(43)).append(gained).toString(), 0xFDF0BA);
                    }
                    GameHud.getInstance().addChatMessage(new StringBuffer().append(
                            strings.lookup(43)).append(gained).toString(), (byte) 0);
                    // Experience is set to the absolute value from the packet rather than adding
                    // the gain; the new maximum is the last field read, after the display calls.
                    PlayerCharacter.instance.exp = newExp;
                    PlayerCharacter.instance.expMax = dis.readInt();
                    if (GameContext.getInstance().screen != null && MenuScreen.getInstance().getScreenId() == -7) {
                        MenuScreen.getInstance().refreshLayout();
                    }
                    return commandId;
                }

                // Map entered
                case 0x0405:
                    // Map entry is a fixed sequence: entity data, progress 90, centering on the
                    // player's tile, progress 100, then switching Fonts.mode to 1.
                    PacketProcessor.getInstance().readEntityData(dis);
                    LoadingScreen.getInstance().setProgress(90);
                    GameMap.getInstance().centerOn(
                            PlayerCharacter.instance.tileX,
                            PlayerCharacter.instance.tileY);
                    LoadingScreen.getInstance().setProgress(100);
                    // Mode 1 marks the client as in the game world; the disconnect handler and the
                    // map data handler test it.
                    Fonts.mode = 1;
                    Resources.getInstance().timeoutMs = 5000;
                    BattleController.getInstance().requestActors();
                    // Actors and page 0 are requested only after the map is centered and loading
                    // has finished.
                    BattleController.getInstance().requestPage((byte) 0);
                    // Offline play additionally shows dialog 20 with entry 130 of the second
                    // string table.
                    if (LoginHelper.isOffline) {
                        ScreenManager.getInstance().open(ScreenManager.DIALOG);
                        DialogManager.getInstance().show((byte) 20, this.faceDict.lookup(130), (byte) 2);
                    }
                    return commandId;

                // Disconnected
                case 0x0406:
                    // In the game world (mode 1) music is stopped and entry 63 is shown; before
                    // that, entry 64 is shown instead.
                    if (Fonts.mode == 1) {
                        if (MusicPlayer.getInstance() != null) {
                            MusicPlayer.getInstance().stop();
                        }
                        ScreenManager.getInstance().open(ScreenManager.DIALOG);
                        DialogManager.getInstance().show((byte) 7, strings.lookup(63), (byte) 2);
                    } else {
                        ScreenManager.getInstance().open(ScreenManager.DIALOG);
                        DialogManager.getInstance().show((byte) 7, strings.lookup(64), (byte) 2);
                    }
                    // The connection is closed only after the dialog is open, and then control
                    // returns to the menu.
                    Resources.getInstance().closeConnection(Resources.getInstance().connection);
                    PacketProcessor.getInstance().returnToMenu();
                    return commandId;

                // Actor action list
                case 0x0408: {
                    int actorId = dis.readInt();
                    // One byte is skipped, then a length byte and that many action bytes are read;
                    // a negative length throws NegativeArraySizeException into the outer catch.
                    dis.readByte();
                    byte[] actions = new byte[dis.readByte()];
                    dis.readFully(actions);
                    // Both tile bytes are read before the actor lookup, so the whole payload is
                    // consumed even for unknown actors.
                    byte tileX = dis.readByte();
                    byte tileY = dis.readByte();
                    if (GameState.getInstance().actors != null) {
                        MapActor target = (MapActor) GameState.getInstance().actors.get(new Integer(actorId));
                        if (target != null) {
                            for (int i = 0; i < actions.length; i++) {
                                // Each action is queued with kind 1, then a kind 7 action carrying
                                // the target tile ends the sequence.
                                target.addAction((byte) 1, actions[i]);
                            }
                            target.queueAction((byte) 7, tileX, tileY);
                            return commandId;
                        }
                    }
                    return commandId;
                }

                // Text for the chat dialog
                case 0x0413: {
                    String text = dis.readUTF();
                    // No null check is made on ChatDialog here, unlike the screen-text case
                    // 0x0C09.
                    ChatDialog.getInstance().showText(text);
                    return commandId;
                }

                // Item counts of the quick bar (column 5 of slotData; 0 draws the lock)
                case 0x0422: {
                    byte entryCount = dis.readByte();
                    // Each entry names a bar page and slot; the row is barSlot + (barPage - 1) *
                    // 8, so pages are 1-based with eight slots each, and page 2 slot 3 is row 11.
                    for (int i = 0; i < entryCount; i++) {
                        byte barPage = dis.readByte();
                        byte barSlot = dis.readByte();
                        int itemId = dis.readInt();
                        short newCount = dis.readShort();
                        // The count changes only when column 0 still holds the same item id, so
                        // counts for an item that has since been replaced on that slot are
                        // ignored.
                        if (GameState.getInstance().slotData != null
                                && GameState.getInstance().slotData[barSlot + (barPage - 1) * 8][0] == itemId) {
                            GameState.getInstance().slotData[barSlot + (barPage - 1) * 8][5] = newCount;
                        }
                    }
                    return commandId;
                }

                // Blocking alert
                case 0x0785: {
                    String reason = dis.readUTF();
                    // Dialog 102 is shown with the reason as its text, in the same way as the
                    // prompt cases of 0x5D01.
                    ScreenManager.getInstance().open(ScreenManager.DIALOG);
                    DialogManager.getInstance().show((byte) 102, reason, (byte) 2);
                    return commandId;
                }

                // Revive point set
                case 0x0C02: {
                    String label = dis.readUTF();
                    // The revive label is stored before choosing how to revive.
                    GameState.getInstance().revivePoint = label;
                    // With revive prompts turned off, revive option 0 is requested at once; the
                    // returned literal equals the command id.
                    if (!LoginHelper.askRevive) {
                        BattleController.getInstance().requestRevive((byte) 0);
                        return 0x0C02;
                    }
                    // Otherwise dialog 11 shows the label and entry 72, but only when the HUD
                    // agrees to open that dialog.
                    if (GameHud.getInstance().requestDialog((byte) 11, (byte) 2)) {
                        DialogManager.getInstance().show((byte) 11,
                                new StringBuffer().append(label).append(strings.lookup(72)).toString(),
                                (byte) 2);
                    }
                    return commandId;
                }

                // Party list
                case 0x0C03: {
                    byte count = dis.readByte();
                    // The Vector starts with room for every member; a negative count makes its
                    // constructor throw IllegalArgumentException into the outer catch.
                    Vector partyVec = new Vector(count, 1);
                    for (byte i = 0; i < count; i++) {
                        Packet member = new Packet();
                        // Member fields arrive in this order: position, id, name, icon, gender,
                        // level, rank, online.
                        member.position = dis.readByte();
                        member.id = dis.readInt();
                        member.name = dis.readUTF();
                        member.setIcon(dis.readByte());
                        member.male = dis.readByte() == 1;
                        member.level = dis.readShort();
                        member.rank = dis.readByte();
                        member.online = dis.readByte() == 1;
                        partyVec.addElement(member);
                        // When a member's name matches the player's label, the player's own wear
                        // mode and wear level take that member's position and rank.
                        if (member.name.equals(PlayerCharacter.instance.label)) {
                            PlayerCharacter.instance.wearMode = member.position;
                            PlayerCharacter.instance.wearLevel = member.rank;
                        }
                        GameHud.getInstance().setFlagByName(member.name, true);
                        // Relation depends on own and member gender
                        if (PlayerCharacter.instance.gender == 1) {
                            if (member.male) {
                                member.relation = 0;
                            } else {
                                member.relation = 1;
                            }
                        } else if (member.male) {
                            member.relation = 2;
                        } else {
                            member.relation = 3;
                        }
                    }
                    // The whole roster is replaced; the roster list, team indices and panels are
                    // refreshed only after it is in place.
                    GameState.getInstance().roster = partyVec;
                    PacketProcessor.getInstance().refreshRosterList();
                    GameHud.getInstance().refreshTeamIndices();
                    GameContext.getInstance().showMessage(strings.lookup(53));
                    PacketProcessor.getInstance().refreshPanels();
                    return commandId;
                }

                // Party member joined
                case 0x0C04: {
                    // Same record as a party-list member, but without the online byte; a new
                    // member is treated as online.
                    Packet newMember = new Packet();
                    newMember.position = dis.readByte();
                    newMember.id = dis.readInt();
                    newMember.name = dis.readUTF();
                    newMember.setIcon(dis.readByte());
                    newMember.male = dis.readByte() == 1;
                    newMember.level = dis.readShort();
                    newMember.rank = dis.readByte();
                    newMember.online = true;
                    // Relation uses the same gender table as the party list.
                    if (PlayerCharacter.instance.gender == 1) {
                        if (newMember.male) {
                            newMember.relation = 0;
                        } else {
                            newMember.relation = 1;
                        }
                    } else if (newMember.male) {
                        newMember.relation = 2;
                    } else {
                        newMember.relation = 3;
                    }
                    // Screens are restored before the tip showing the member name and entry 53
                    // appears.
                    PacketProcessor.getInstance().restoreScreens();
                    GameContext.getInstance().showColoredTip(
                            new StringBuffer().append(newMember.name).append(strings.lookup(53)).toString(),
                            0xFFFFFF);
                    // The member goes to the HUD through insertTeamMember; this case does not add
                    // it to GameState.roster itself.
                    GameHud.getInstance().insertTeamMember(newMember);
                    GameHud.getInstance().setFlagByName(newMember.name, true);
                    PacketProcessor.getInstance().refreshRosterList();
                    GameHud.getInstance().refreshTeamIndices();
                    PacketProcessor.getInstance().refreshPanels();
                    return commandId;
                }

                // Party member left
                case 0x0C05: {
                    int leaveId = dis.readInt();
                    // The roster null check runs on every iteration; only the first member with
                    // the leaving id is removed.
                    for (byte i = 0; GameState.getInstance().roster != null && i < GameState.getInstance().roster.size(); i++) {
                        if (((Packet) GameState.getInstance().roster.elementAt(i)).id == leaveId) {
                            GameHud.getInstance().setFlagByName(
                                    ((Packet) GameState.getInstance().roster.elementAt(i)).name, false);
                            // The member's flag is cleared before removal, while the name is still
                            // reachable through the roster.
                            GameState.getInstance().roster.removeElementAt(i);
                            GameHud.getInstance().refreshTeamIndices();
                            PacketProcessor.getInstance().refreshRosterList();
                            PacketProcessor.getInstance().refreshPanels();
                            return commandId;
                        }
                    }
                    return commandId;
                }

                // Party member update
                case 0x0C06: {
                    // All three fields are always read; updateType picks the meaning of updateVal:
                    // 1 position, 2 rank, 3 online, 4 level, 5 icon.
                    byte updateType = dis.readByte();
                    int updateId = dis.readInt();
                    short updateVal = dis.readShort();
                    if (GameState.getInstance().roster != null) {
                        Packet member = null;
                        for (byte i = 0; i < GameState.getInstance().roster.size(); i++) {
                            if (((Packet) GameState.getInstance().roster.elementAt(i)).id == updateId) {
                                member = (Packet) GameState.getInstance().roster.elementAt(i);
                                break;
                            }
                        }
                        // Runs once per update, before the type switch, even when no member was
                        // found.
                        PacketProcessor.getInstance().countRosterKinds();
                        switch (updateType) {
                            case 1:
                                if (member != null) {
                                    member.position = (byte) updateVal;
                                    if (member.name.equals(PlayerCharacter.instance.label)) {
                                        PlayerCharacter.instance.wearMode = member.position;
                                        GameContext.getInstance().showColoredTip(new StringBuffer().append(strings.lookup(54))
                                                .append(member.position).append(strings.lookup(55)).toString(), 0xFDF0BA);
                                    }
                                    PacketProcessor.getInstance().refreshRosterList();
                                }
                                // Team indices are refreshed for a position update even when the
                                // member is unknown.
                                GameHud.getInstance().refreshTeamIndices();
                                break;
                            case 2:
                                if (member == null) {
                                    break;
                                }
                                if (member.name.equals(PlayerCharacter.instance.label)) {
                                    String msg = "";
                                    // For the player's own rank, a rise to 2 uses entry 56 and a
                                    // rise to 3 entry 57; a drop from 2 to 1 uses 58, and any
                                    // other non-rise uses 59. For example rank 1 to 3 shows 57,
                                    // and rank 3 to 1 shows 59.
                                    if (member.rank < updateVal) {
                                        if (updateVal == 2) {
                                            msg = strings.lookup(56);
                                        } else if (updateVal == 3) {
                                            msg = strings.lookup(57);
                                        }
                                    } else if (updateVal == 1 && member.rank == 2) {
                                        msg = strings.lookup(58);
                                    } else {
                                        msg = strings.lookup(59);
                                    }
                                    PlayerCharacter.instance.wearLevel = (byte) updateVal;
                                    GameContext.getInstance().showMessage(msg);
                                } else if (updateVal == 1 && member.rank == 2) {
                                    GameContext.getInstance().showColoredTip(new StringBuffer().append(member.name)
                                            .append(strings.lookup(60)).toString(), 0xFFFFFF);
                                } else if (updateVal == 2) {
                                    GameContext.getInstance().showColoredTip(new StringBuffer().append(member.name)
                                            .append(strings.lookup(56)).toString(), 0xFFFFFF);
                                } else if (updateVal == 3) {
                                    GameContext.getInstance().showColoredTip(new StringBuffer().append(member.name)
                                            .append(strings.lookup(57)).toString(), 0xFFFFFF);
                                }
                                // The rank is stored only after the message is chosen, because the
                                // comparisons above need the old rank.
                                member.rank = (byte) updateVal;
                                break;
                            case 3:
                                if (member == null) {
                                    break;
                                }
                                // An updateVal of 1 means online; any other value means offline,
                                // announced with entry 61 or 62 after the name.
                                member.online = updateVal == 1;
                                GameContext.getInstance().showMessage(new StringBuffer().append(member.name)
                                        .append(member.online ? strings.lookup(61) : strings.lookup(62)).toString());
                                break;
                            case 4:
                                if (member != null) {
                                    member.level = updateVal;
                                }
                                break;
                            case 5:
                                if (member != null) {
                                    member.setIcon((byte) updateVal);
                                }
                                break;
                            default:
                                break;
                        }
                        // Panels are refreshed after any update type, but only while a roster
                        // exists.
                        PacketProcessor.getInstance().refreshPanels();
                        return commandId;
                    }
                    return commandId;
                }

                // Party disbanded
                case 0x0C07: {
                    String cancelMsg = dis.readUTF();
                    GameContext.getInstance().showMessage(cancelMsg);
                    // The player's wear level and mode go back to 0 before the roster is cleared.
                    PlayerCharacter.instance.wearLevel = 0;
                    PlayerCharacter.instance.wearMode = 0;
                    if (GameState.getInstance().roster != null) {
                        // Every member's flag is cleared by name while the roster still exists,
                        // and the list view is refreshed before the roster is set to null.
                        for (byte i = 0; i < GameState.getInstance().roster.size(); i++) {
                            GameHud.getInstance().setFlagByName(
                                    ((Packet) GameState.getInstance().roster.elementAt(i)).name, false);
                        }
                        PacketProcessor.getInstance().refreshRosterList();
                    }
                    // Roster and team indices both become null, which the party handlers treat as
                    // having no party.
                    GameState.getInstance().roster = null;
                    GameState.getInstance().teamIndices = null;
                    PacketProcessor.getInstance().refreshPanels();
                    return commandId;
                }

                // Text for an open screen
                case 0x0C09: {
                    byte screenId = dis.readByte();
                    String text = dis.readUTF();
                    // The text is shown only when the open screen's id equals the id in the packet
                    // and a chat dialog exists; otherwise it is dropped.
                    if (GameContext.getInstance().screen != null
                            && MenuScreen.getInstance().getScreenId() == screenId
                            && ChatDialog.getInstance() != null) {
                        ChatDialog.getInstance().showText(text);
                    }
                    return commandId;
                }

                // Mount / appearance change (variant 1)
                case 0x0D01: {
                    byte targetType = dis.readByte();
                    int targetId = dis.readInt();
                    Role target = null;
                    // Type 2 looks in the actors table and type 3 in the pets table; any other
                    // type, or an unknown id, leaves target null.
                    if (targetType == 2 && GameState.getInstance().actors != null) {
                        target = (Role) GameState.getInstance().actors.get(new Integer(targetId));
                    } else if (targetType == 3 && GameState.getInstance().pets != null) {
                        target = (Role) GameState.getInstance().pets.get(new Integer(targetId));
                    }
                    if (target != null) {
                        // With a target, two ints, two bytes, two shorts and two strings are
                        // skipped to reach the flag and the part frame and image.
                        dis.readInt();
                        dis.readInt();
                        dis.readByte();
                        dis.readByte();
                        dis.readShort();
                        dis.readShort();
                        dis.readUTF();
                        dis.readUTF();
                        byte equipFlag = dis.readByte();
                        short partFrame = dis.readShort();
                        short partImage = dis.readShort();
                        // Other players are shown with the default part
                        if (targetId != PlayerCharacter.instance.roleId && partFrame != -1 && partFrame != 0
                                && partImage != -1 && partImage != 0) {
                            partFrame = GameState.defaultPartFrame;
                            partImage = GameState.defaultPartImage;
                        }
                        // Only actors (type 2) with flag 1 get part 6; pets and other flags change
                        // nothing further.
                        if (equipFlag == 1 && targetType == 2) {
                            // A non-null result from setPart sets attacking, and a null result
                            // clears it; inSkill is cleared either way.
                            if (((MapActor) target).setPart(6, partFrame, partImage) != null) {
                                ((MapActor) target).attacking = true;
                                ((MapActor) target).inSkill = false;
                                // The first two action labels become "--" and the third shows the
                                // player's attack power as text.
                                Actions.labels[0] = "--";
                                Actions.labels[1] = "--";
                                Actions.labels[2] = new StringBuffer().append(
                                        PlayerCharacter.instance.attackPower).append("").toString();
                            } else {
                                ((MapActor) target).attacking = false;
                                ((MapActor) target).inSkill = false;
                            }
                            // While one of menus 10 or 36 to 39 is open and the current target is
                            // the player (same label), the target is replaced by a fresh snapshot
                            // of the player facing Mode.direction.
                            if ((GameHud.getInstance().isMenuOpen(10)
                                    || GameHud.getInstance().isMenuOpen(36)
                                    || GameHud.getInstance().isMenuOpen(37)
                                    || GameHud.getInstance().isMenuOpen(38)
                                    || GameHud.getInstance().isMenuOpen(39))
                                    && GameState.getInstance().currentTarget != null
                                    && GameState.getInstance().currentTarget.label.equals(PlayerCharacter.instance.label)) {
                                GameState.getInstance().currentTarget = PlayerCharacter.instance.snapshot();
                                GameState.getInstance().currentTarget.queueAction((byte) 0, (byte) Mode.direction, (byte) 1);
                            }
                            ((MapActor) target).queueAction(((MapActor) target).state, ((MapActor) target).facing, (byte) 1);
                            return commandId;
                        }
                    }
                    return commandId;
                }

                // Mount / appearance change (variant 2)
                case 0x0D02: {
                    // Variant 2 differs from variant 1 in the skipped fields (two ints, a byte and
                    // a short) and in how attacking and the target are handled.
                    byte targetType = dis.readByte();
                    int targetId = dis.readInt();
                    Role target = null;
                    if (targetType == 2 && GameState.getInstance().actors != null) {
                        target = (Role) GameState.getInstance().actors.get(new Integer(targetId));
                    } else if (targetType == 3 && GameState.getInstance().pets != null) {
                        target = (Role) GameState.getInstance().pets.get(new Integer(targetId));
                    }
                    if (target != null) {
                        dis.readInt();
                        dis.readInt();
                        dis.readByte();
                        dis.readShort();
                        byte equipFlag = dis.readByte();
                        short partFrame = dis.readShort();
                        short partImage = dis.readShort();
                        // Here the default part replaces any real part, including on the player's
                        // own actor, because no role id is compared.
                        if (partFrame != -1 && partFrame != 0 && partImage != -1 && partImage != 0) {
                            partFrame = GameState.defaultPartFrame;
                            partImage = GameState.defaultPartImage;
                        }
                        if (equipFlag == 1 && targetType == 2) {
                            // The actor is requeued right after the part is set; attacking is
                            // cleared only when setPart returns null and is otherwise left as it
                            // was.
                            Sprite part = ((MapActor) target).setPart(6, partFrame, partImage);
                            ((MapActor) target).queueAction(((MapActor) target).state, ((MapActor) target).facing, (byte) 1);
                            if (part == null) {
                                ((MapActor) target).attacking = false;
                                ((MapActor) target).inSkill = false;
                                Actions.labels[0] = "--";
                                Actions.labels[1] = "--";
                                Actions.labels[2] = new StringBuffer().append(
                                        PlayerCharacter.instance.attackPower).append("").toString();
                            }
                            // With menu -6 open, an existing target is replaced by a snapshot of
                            // the selected actor, or of the player when none is selected.
                            // Otherwise, with no selected actor, the target becomes a snapshot of
                            // the player even if there was none before.
                            if (GameHud.getInstance().isMenuOpen(-6)) {
                                if (GameState.getInstance().currentTarget != null) {
                                    if (GameState.getInstance().selectedActor != null) {
                                        GameState.getInstance().currentTarget = GameState.getInstance().selectedActor.snapshot();
                                    } else {
                                        GameState.getInstance().currentTarget = PlayerCharacter.instance.snapshot();
                                    }
                                    GameState.getInstance().currentTarget.queueAction((byte) 0, (byte) Mode.direction, (byte) 1);
                                }
                            } else if (GameState.getInstance().selectedActor == null) {
                                GameState.getInstance().currentTarget = PlayerCharacter.instance.snapshot();
                                GameState.getInstance().currentTarget.queueAction((byte) 0, (byte) Mode.direction, (byte) 1);
                            }
                            ((MapActor) target).queueAction(((MapActor) target).state, ((MapActor) target).facing, (byte) 1);
                            return commandId;
                        }
                    }
                    return commandId;
                }

                // Mount / appearance change (variant 3)
                case 0x0D03: {
                    // Variant 3 skips three ints, a byte, a short, a byte, two shorts and a string
                    // before the flag.
                    byte targetType = dis.readByte();
                    int targetId = dis.readInt();
                    Role target = null;
                    if (targetType == 2 && GameState.getInstance().actors != null) {
                        target = (Role) GameState.getInstance().actors.get(new Integer(targetId));
                    } else if (targetType == 3 && GameState.getInstance().pets != null) {
                        target = (Role) GameState.getInstance().pets.get(new Integer(targetId));
                    }
                    if (target != null) {
                        dis.readInt();
                        dis.readInt();
                        dis.readInt();
                        dis.readByte();
                        dis.readShort();
                        dis.readByte();
                        dis.readShort();
                        dis.readShort();
                        dis.readUTF();
                        byte equipFlag = dis.readByte();
                        short partFrame = dis.readShort();
                        short partImage = dis.readShort();
                        // As in variant 2, every real part is replaced by the default, whatever
                        // the target.
                        if (partFrame != -1 && partFrame != 0 && partImage != -1 && partImage != 0) {
                            partFrame = GameState.defaultPartFrame;
                            partImage = GameState.defaultPartImage;
                        }
                        if (equipFlag == 1 && targetType == 2) {
                            if (((MapActor) target).setPart(6, partFrame, partImage) != null) {
                                ((MapActor) target).attacking = true;
                                ((MapActor) target).inSkill = false;
                                Actions.labels[0] = "--";
                                Actions.labels[1] = "--";
                                Actions.labels[2] = new StringBuffer().append(
                                        PlayerCharacter.instance.attackPower).append("").toString();
                            } else {
                                ((MapActor) target).attacking = false;
                                ((MapActor) target).inSkill = false;
                            }
                            // An existing current target is replaced by a player snapshot, posed
                            // with that snapshot's own facing rather than Mode.direction.
                            if (GameState.getInstance().currentTarget != null) {
                                GameState.getInstance().currentTarget = PlayerCharacter.instance.snapshot();
                                GameState.getInstance().currentTarget.queueAction((byte) 0,
                                        GameState.getInstance().currentTarget.facing, (byte) 1);
                            }
                            ((MapActor) target).queueAction(((MapActor) target).state, ((MapActor) target).facing, (byte) 1);
                        }
                    }
                    return commandId;
                }

                case 0x0E05: {
                    // A single int identifies what resetCooldown resets.
                    GameHud.getInstance().resetCooldown(dis.readInt());
                    return commandId;
                }

                // Skill id / duration pairs
                case 0x0E07: {
                    // Ids and durations arrive interleaved as pairs; a zero count passes two empty
                    // arrays on, and a negative count throws NegativeArraySizeException into the
                    // outer catch.
                    int count = dis.readInt();
                    int[] skillIds = new int[count];
                    int[] durations = new int[count];
                    for (int i = 0; i < count; i++) {
                        skillIds[i] = dis.readInt();
                        durations[i] = dis.readInt();
                    }
                    PacketProcessor.getInstance().updateDurations(skillIds, durations);
                    return commandId;
                }

                case 0x0E10:
                    // The whole payload is left to PacketProcessor.readUpdate.
                    PacketProcessor.getInstance().readUpdate(dis);
                    return commandId;

                // Task list with descriptions
                case 0x0F03: {
                    byte taskCount = dis.readByte();
                    Vector taskVec = null;
                    // A count of zero or less leaves the list null rather than empty.
                    if (taskCount > 0) {
                        taskVec = new Vector(1, 1);
                        for (byte i = 0; i < taskCount; i++) {
                            Task task = new Task();
                            task.id = dis.readInt();
                            task.name = dis.readUTF();
                            task.description = dis.readUTF();
                            taskVec.addElement(task);
                        }
                    }
                    // The list reaches the menu only while menu 63 is open; otherwise the parsed
                    // tasks are discarded.
                    if (GameHud.getInstance().isMenuOpen(63)) {
                        MenuScreen.getInstance().taskEntries = taskVec;
                        PacketProcessor.getInstance().restoreScreens();
                        MenuScreen.getInstance().showTaskList();
                    }
                    return commandId;
                }

                // Building stage
                case 0x0F06: {
                    int buildingId = dis.readInt();
                    byte stage = dis.readByte();
                    Structure building = GameHud.getInstance().findBuilding(buildingId);
                    if (building != null) {
                        // Both the drawn stage and the status field take the new value; the batch
                        // form 0x0F09 sets only the stage.
                        building.setStage(stage);
                        building.status = stage;
                    }
                    return commandId;
                }

                // Task overview
                case 0x0F07: {
                    byte taskCount = dis.readByte();
                    Vector taskVec = null;
                    if (taskCount > 0) {
                        // The overview list is replaced on every packet and becomes null when the
                        // count is zero or less, which later handlers check for.
                        taskVec = new Vector(taskCount);
                        for (byte i = 0; i < taskCount; i++) {
                            Task task = new Task();
                            task.id = dis.readInt();
                            task.npcId = dis.readShort();
                            task.name = dis.readUTF();
                            task.completed = dis.readByte() == 1;
                            task.state = dis.readByte();
                            taskVec.addElement(task);
                        }
                    }
                    GameState.getInstance().taskList = taskVec;
                    return commandId;
                }

                // Task progress
                case 0x0F08: {
                    int taskId = dis.readInt();
                    int itemId = dis.readInt();
                    byte itemState = dis.readByte();
                    String itemText = dis.readUTF();
                    // The progress text is shown before any list is updated.
                    GameContext.getInstance().showMessage(itemText);
                    // The open detail (menu -127) is updated in place: the first task with this id
                    // and its first item with this id get the new text and state, then page 0 is
                    // redrawn, and the labeled break leaves both loops.
                    if (GameHud.getInstance().isMenuOpen(-127)
                            && GameState.getInstance().detailList != null) {
                        outer:
                        for (int i = 0; i < GameState.getInstance().detailList.size(); i++) {
                            Task task = (Task) GameState.getInstance().detailList.elementAt(i);
                            if (task.id == taskId) {
                                for (int j = 0; j < task.itemTexts.length; j++) {
                                    if (task.itemIds[j] == itemId) {
                                        task.itemTexts[j] = itemText;
                                        task.itemStates[j] = itemState;
                                        MenuScreen.getInstance().refreshTaskDetail((short) 0);
                                        break outer;
                                    }
                                }
                            }
                        }
                    }
                    // Task finished: mark it in the overview
                    if (dis.readByte() == 1 && GameState.getInstance().taskList != null) {
                        for (byte i = 0; i < GameState.getInstance().taskList.size(); i++) {
                            if (((Task) GameState.getInstance().taskList.elementAt(i)).id == taskId) {
                                GameContext.getInstance().showMessage(new StringBuffer().append(strings.lookup(51))
                                        .append(((Task) GameState.getInstance().taskList.elementAt(i)).name)
                                        .append(strings.lookup(52)).toString());
                                ((Task) GameState.getInstance().taskList.elementAt(i)).completed = true;
                                return commandId;
                            }
                        }
                        return commandId;
                    }
                    return commandId;
                }

                // Building stages (batch)
                case 0x0F09: {
                    byte count = dis.readByte();
                    // Each record is an int id and a byte stage; unknown buildings are skipped,
                    // and the whole batch is still read.
                    for (byte i = 0; i < count; i++) {
                        int buildingId = dis.readInt();
                        byte stage = dis.readByte();
                        Structure building = GameHud.getInstance().findBuilding(buildingId);
                        if (building != null) {
                            building.setStage(stage);
                        }
                    }
                    return commandId;
                }

                // Task details
                case 0x0F10: {
                    // Details come in two packets: type 1 carries description, rewards and items
                    // and starts a new one-element detail list; any other type adds the reward
                    // tables to that stored task and opens the detail screen.
                    byte detailType = dis.readByte();
                    int taskId = dis.readInt();
                    Task task = new Task();
                    // Name and NPC id are copied from the overview task with the same id, when
                    // there is one.
                    if (GameState.getInstance().taskList != null) {
                        for (byte i = 0; i < GameState.getInstance().taskList.size(); i++) {
                            Task known = (Task) GameState.getInstance().taskList.elementAt(i);
                            if (known.id == taskId) {
                                task.name = known.name;
                                task.npcId = known.npcId;
                                break;
                            }
                        }
                    }
                    task.id = taskId;
                    if (task != null) {
                        if (detailType == 1) {
                            task.description = dis.readUTF();
                            task.rewardGold = dis.readInt();
                            task.rewardExp = dis.readInt();
                            byte itemCount = dis.readByte();
                            if (itemCount > 0) {
                                // Four parallel arrays of the item count are filled per entry in
                                // the order id, state, text, flag.
                                task.itemIds = new int[itemCount];
                                task.itemTexts = new String[itemCount];
                                task.itemStates = new byte[itemCount];
                                task.itemFlags = new byte[itemCount];
                                for (byte i = 0; i < itemCount; i++) {
                                    task.itemIds[i] = dis.readInt();
                                    task.itemStates[i] = dis.readByte();
                                    task.itemTexts[i] = dis.readUTF();
                                    task.itemFlags[i] = dis.readByte();
                                }
                            }
                            task.page = 0;
                            GameState.getInstance().detailList = new Vector(1, 1);
                            GameState.getInstance().detailList.addElement(task);
                            return commandId;
                        }
                        // Element 0 of the detail list is used without comparing task ids; only
                        // when no list exists does the fresh task take the rewards.
                        Task current = task;
                        if (GameState.getInstance().detailList != null) {
                            current = (Task) GameState.getInstance().detailList.elementAt(0);
                        }
                        byte rewardCount = dis.readByte();
                        if (rewardCount > 0) {
                            // Reward items are keyed by Integer index from 0; a quality outside
                            // qualityColors throws ArrayIndexOutOfBoundsException into the outer
                            // catch.
                            current.rewardItems = new Hashtable(rewardCount);
                            for (byte i = 0; i < rewardCount; i++) {
                                Item item = new Item();
                                item.id = dis.readInt();
                                item.name = dis.readUTF();
                                item.quality = dis.readByte();
                                item.qualityColor = Fonts.qualityColors[item.quality];
                                item.itemId = dis.readShort();
                                item.desc = dis.readUTF();
                                item.amount = dis.readByte();
                                current.rewardItems.put(new Integer(i), item);
                            }
                        }
                        byte optionalCount = dis.readByte();
                        if (optionalCount > 0) {
                            // Optional items have the same layout as reward items, without the
                            // leading int id.
                            current.optionalItems = new Hashtable(optionalCount);
                            for (byte i = 0; i < optionalCount; i++) {
                                Item item = new Item();
                                item.name = dis.readUTF();
                                item.quality = dis.readByte();
                                item.qualityColor = Fonts.qualityColors[item.quality];
                                item.itemId = dis.readShort();
                                item.desc = dis.readUTF();
                                item.amount = dis.readByte();
                                current.optionalItems.put(new Integer(i), item);
                            }
                        }
                        // Any positive int reads exactly one bonus item, keyed 1, so a value of 3
                        // still reads one item.
                        if (dis.readInt() > 0) {
                            current.bonusItems = new Hashtable(1);
                            Item item = new Item();
                            item.name = dis.readUTF();
                            item.itemId = dis.readShort();
                            item.desc = dis.readUTF();
                            current.bonusItems.put(new Integer(1), item);
                        }
                        // The detail list is rebuilt around the updated task before the detail
                        // screen opens on page 0.
                        GameState.getInstance().detailList = new Vector(1, 1);
                        GameState.getInstance().detailList.addElement(current);
                        MenuScreen.getInstance().openTaskDetail((short) 0, true);
                        MenuScreen.getInstance().showTaskDetail();
                    }
                    return commandId;
                }

                // Task accepted, finished or abandoned
                case 0x0F11: {
                    byte eventType = dis.readByte();
                    int taskId = dis.readInt();
                    String taskName = dis.readUTF();
                    // Type 1 (accepted) announces the task as entry 48, name and entry 51, then
                    // reads NPC id, completed flag and state, which other types do not send.
                    if (eventType == 1) {
                        GameContext.getInstance().showMessage(new StringBuffer().append(strings.lookup(48))
                                .append(taskName).append(strings.lookup(51)).toString());
                        short npcId = dis.readShort();
                        boolean completed = dis.readByte() == 1;
                        byte state = dis.readByte();
                        Task newTask = new Task();
                        newTask.id = taskId;
                        newTask.name = taskName;
                        newTask.npcId = npcId;
                        newTask.completed = completed;
                        newTask.state = state;
                        // The overview list is created on demand, since it is null when there were
                        // no tasks.
                        if (GameState.getInstance().taskList == null) {
                            GameState.getInstance().taskList = new Vector(1, 1);
                        }
                        GameState.getInstance().taskList.addElement(newTask);
                        if (GameHud.getInstance().isMenuOpen(63)) {
                            PacketProcessor.getInstance().restoreScreens();
                            MenuScreen.getInstance().showTaskList();
                        }
                        return commandId;
                    }
                    // Type 3 is announced with entry 49 and every other type with entry 50; both
                    // then remove the task.
                    if (eventType == 3) {
                        GameContext.getInstance().showMessage(new StringBuffer().append(strings.lookup(49))
                                .append(taskName).append(strings.lookup(51)).toString());
                    } else {
                        GameContext.getInstance().showMessage(new StringBuffer().append(strings.lookup(50))
                                .append(taskName).append(strings.lookup(51)).toString());
                    }
                    if (GameState.getInstance().taskList != null) {
                        for (int i = 0; i < GameState.getInstance().taskList.size(); i++) {
                            if (((Task) GameState.getInstance().taskList.elementAt(i)).id == taskId) {
                                // Only the first matching task is removed, and a list that becomes
                                // empty is set to null so later checks treat it as absent.
                                GameState.getInstance().taskList.removeElementAt(i);
                                if (GameState.getInstance().taskList.isEmpty()) {
                                    GameState.getInstance().taskList = null;
                                }
                                if (GameHud.getInstance().isMenuOpen(63)) {
                                    PacketProcessor.getInstance().restoreScreens();
                                    MenuScreen.getInstance().showTaskList();
                                }
                                return commandId;
                            }
                        }
                        return commandId;
                    }
                    return commandId;
                }

                case 0x0F13: {
                    // Both ints are stored without further action.
                    GameState.getInstance().workType = dis.readInt();
                    GameState.getInstance().workParam = dis.readInt();
                    return commandId;
                }

                // Titled string list
                case 0x0F14: {
                    int count = dis.readInt();
                    String header = dis.readUTF();
                    // The header is read before the array is allocated; a negative count throws
                    // NegativeArraySizeException only after that read.
                    String[] lines = new String[count];
                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            lines[i] = dis.readUTF();
                        }
                    }
                    // The count passed on equals the length of lines.
                    Resources.getInstance().showList(header, lines, count);
                    return commandId;
                }

                case 0x1A01:
                    PacketProcessor.getInstance().applyCommand(dis);
                    return commandId;

                case 0x1A02:
                    PacketProcessor.getInstance().readSlotAmount(dis);
                    return commandId;

                case 0x1A04:
                    // The current scene is dropped; the menu layer is closed only when a screen is
                    // open.
                    GameState.getInstance().currentScene = null;
                    if (GameContext.getInstance().screen != null) {
                        ScreenManager.getInstance().close(MenuScreen.getInstance().menuLayer);
                    }
                    return commandId;

                // Actor or pet status change
                case 0x1C11: {
                    byte objectType = dis.readByte();
                    int objectId = dis.readInt();
                    byte statusCode = dis.readByte();
                    // Type 2 looks in actors and type 3 in pets; an unknown id or status code
                    // changes nothing.
                    if (objectType == 2 && GameState.getInstance().actors != null) {
                        MapActor actor = (MapActor) GameState.getInstance().actors.get(new Integer(objectId));
                        if (actor != null) {
                            // Status 3 ends the actor's group membership and marks it removed; for
                            // the player's own actor the HUD's drag target is dropped too.
                            if (statusCode == 3) {
                                actor.groupId = -1;
                                actor.removed = true;
                                if (actor.roleId == PlayerCharacter.instance.roleId) {
                                    GameHud.getInstance().dragTarget = null;
                                }
                                return commandId;
                            }
                            // Status 4 queues action 5 only if the actor is not already in state 5
                            // and has no action 5 pending, so repeated packets do not stack it.
                            if (statusCode == 4 && actor.state != 5 && !actor.hasAction((byte) 5)) {
                                actor.addAction((byte) 5, actor.facing);
                                // HP and MP are shown as 0 of their maxima, and the player's own
                                // actor also gets chat entry 33.
                                GameHud.getInstance().updateMemberHp(actor, 0, actor.maxHitPoints);
                                GameHud.getInstance().updateMemberMp(actor, 0, actor.maxManaPoints);
                                if (objectId == PlayerCharacter.instance.roleId) {
                                    GameHud.getInstance().addChatMessage(strings.lookup(33), (byte) 1);
                                }
                                return commandId;
                            }
                        }
                        return commandId;
                    }
                    if (objectType == 3 && GameState.getInstance().pets != null) {
                        Creature pet = (Creature) GameState.getInstance().pets.get(new Integer(objectId));
                        if (pet != null) {
                            // For pets, status 2 queues action 3 with argument 4, and status 4
                            // queues action 5 without the duplicate check used for actors.
                            if (statusCode == 2) {
                                pet.addAction((byte) 3, (byte) 4);
                                return commandId;
                            }
                            if (statusCode == 4) {
                                pet.addAction((byte) 5, pet.facing);
                            }
                            return commandId;
                        }
                    }
                    return commandId;
                }

                // HP change
                case 0x1C12: {
                    // All six fields are read before the lookup, so unknown targets still consume
                    // the whole payload.
                    byte objectType = dis.readByte();
                    int objectId = dis.readInt();
                    int newHp = dis.readInt();
                    int delta = dis.readInt();
                    byte showFlag = dis.readByte();
                    byte critFlag = dis.readByte();
                    Role target = null;
                    if (objectType == 2 && GameState.getInstance().actors != null) {
                        // The member HP bar is updated with max -1 from the lookup result, before
                        // target is checked for null.
                        GameHud.getInstance().updateMemberHp(
                                (MapActor) GameState.getInstance().actors.get(new Integer(objectId)), newHp, -1);
                        target = (Role) GameState.getInstance().actors.get(new Integer(objectId));
                    } else if (objectType == 3 && GameState.getInstance().pets != null) {
                        target = (Role) GameState.getInstance().pets.get(new Integer(objectId));
                    }
                    if (target != null) {
                        // HP is stored and clamped to the maximum, for example 130 of 100 becomes
                        // 100.
                        target.hitPoints = newHp;
                        if (target.hitPoints > target.maxHitPoints) {
                            target.hitPoints = target.maxHitPoints;
                        }
                        // Numbers and chat lines appear only when the show flag is 1; the HP value
                        // changes either way.
                        if (showFlag == 1) {
                            // A positive delta is healing; zero or negative is damage, so a zero
                            // delta takes a damage branch with a hit of 0.
                            if (delta > 0) {
                                // Healing
                                target.addHeal(delta);
                                if (objectId == PlayerCharacter.instance.roleId) {
                                    GameHud.getInstance().addChatMessage(new StringBuffer().append(strings.lookup(36))
                                            .append(Math.abs(delta)).append(strings.lookup(37)).toString(), (byte) 3);
                                } else {
                                    GameHud.getInstance().addChatMessage(new StringBuffer().append(strings.lookup(36))
                                            .append(target.label).append(" ").append(Math.abs(delta))
                                            .append(strings.lookup(37)).toString(), (byte) 4);
                                }
                            } else if (critFlag == 1) {
                                // Critical damage
                                target.addHit(-delta, (byte) 2);
                                // Player lines use entry 38 with 39 (critical) or 42 (normal);
                                // lines about others use entries 40 and 41 around the label.
                                if (objectId == PlayerCharacter.instance.roleId) {
                                    GameHud.getInstance().addChatMessage(new StringBuffer().append(strings.lookup(38))
                                            .append(Math.abs(delta)).append(strings.lookup(39)).toString(), (byte) 2);
                                } else {
                                    GameHud.getInstance().addChatMessage(new StringBuffer().append(strings.lookup(40))
                                            .append(target.label).append(strings.lookup(41)).append(Math.abs(delta))
                                            .append(strings.lookup(39)).toString(), (byte) 1);
                                }
                            } else {
                                // Normal damage
                                target.addHit(-delta, (byte) 1);
                                if (objectId == PlayerCharacter.instance.roleId) {
                                    GameHud.getInstance().addChatMessage(new StringBuffer().append(strings.lookup(38))
                                            .append(Math.abs(delta)).append(strings.lookup(42)).toString(), (byte) 2);
                                } else {
                                    GameHud.getInstance().addChatMessage(new StringBuffer().append(strings.lookup(40))
                                            .append(target.label).append(strings.lookup(41)).append(Math.abs(delta))
                                            .append(strings.lookup(42)).toString(), (byte) 1);
                                }
                            }
                        }
                    }
                    // Screen -7 is refreshed whether or not a target was found.
                    if (GameContext.getInstance().screen != null && MenuScreen.getInstance().getScreenId() == -7) {
                        MenuScreen.getInstance().refreshLayout();
                    }
                    return commandId;
                }

                // Dodge
                case 0x1C13: {
                    byte objectType = dis.readByte();
                    int objectId = dis.readInt();
                    Role target = null;
                    if (objectType == 2 && GameState.getInstance().actors != null) {
                        target = (Role) GameState.getInstance().actors.get(new Integer(objectId));
                        // The player's own dodge shows entry 34 with kind 2; another actor or a
                        // pet shows entry 35 and the label with kind 1.
                        if (target != null && target.label.equals(PlayerCharacter.instance.label)) {
                            GameHud.getInstance().addChatMessage(strings.lookup(34), (byte) 2);
                        } else if (target != null) {
                            GameHud.getInstance().addChatMessage(
                                    new StringBuffer().append(strings.lookup(35)).append(target.label).toString(),
                                    (byte) 1);
                        }
                    } else if (objectType == 3 && GameState.getInstance().pets != null) {
                        target = (Role) GameState.getInstance().pets.get(new Integer(objectId));
                        if (target != null) {
                            GameHud.getInstance().addChatMessage(
                                    new StringBuffer().append(strings.lookup(35)).append(target.label).toString(),
                                    (byte) 1);
                        }
                    }
                    if (target != null) {
                        // A dodge is shown as a hit of 0 with kind 3.
                        target.addHit(0, (byte) 3);
                    }
                    return commandId;
                }

                // MP change
                case 0x1C15: {
                    byte objectType = dis.readByte();
                    int objectId = dis.readInt();
                    int newMp = dis.readInt();
                    byte showFlag = dis.readByte();
                    Role target = null;
                    if (objectType == 2 && GameState.getInstance().actors != null) {
                        // The member MP bar is updated with max -1 before target is checked for
                        // null, as in the HP case.
                        GameHud.getInstance().updateMemberMp(
                                (MapActor) GameState.getInstance().actors.get(new Integer(objectId)), newMp, -1);
                        target = (Role) GameState.getInstance().actors.get(new Integer(objectId));
                    } else if (objectType == 3 && GameState.getInstance().pets != null) {
                        target = (Role) GameState.getInstance().pets.get(new Integer(objectId));
                    }
                    if (target != null) {
                        // Only increases can be shown: 40 to 55 shows a gain of 15 when the flag
                        // is 1, and decreases show nothing.
                        if (newMp > target.manaPoints) {
                            int gain = newMp - target.manaPoints;
                            if (gain > 0 && showFlag == 1) {
                                target.addManaGain(gain);
                            }
                        }
                        // MP is stored and then clamped to the maximum, so a shown gain is
                        // computed before the clamp.
                        target.manaPoints = newMp;
                        if (target.manaPoints > target.maxManaPoints) {
                            target.manaPoints = target.maxManaPoints;
                        }
                    }
                    if (GameContext.getInstance().screen != null && MenuScreen.getInstance().getScreenId() == -7) {
                        MenuScreen.getInstance().refreshLayout();
                    }
                    return commandId;
                }

                // Attack with effect
                case 0x1C16: {
                    byte attackerType = dis.readByte();
                    int attackerId = dis.readInt();
                    byte targetType = dis.readByte();
                    int targetId = dis.readInt();
                    short effectId = dis.readShort();
                    short effectFrame = dis.readShort();
                    // Nothing happens unless the attacker is found; type 2 looks in actors and
                    // type 3 in pets.
                    Role attacker = null;
                    if (attackerType == 2 && GameState.getInstance().actors != null) {
                        attacker = (MapActor) GameState.getInstance().actors.get(new Integer(attackerId));
                    } else if (attackerType == 3 && GameState.getInstance().pets != null) {
                        attacker = (Creature) GameState.getInstance().pets.get(new Integer(attackerId));
                    }
                    if (attacker != null) {
                        Role target = null;
                        if (targetType == 2 && GameState.getInstance().actors != null) {
                            target = (MapActor) GameState.getInstance().actors.get(new Integer(targetId));
                            // When the player is hit while GameState.targetId is -1, the attacker
                            // is passed to onSelect.
                            if (targetId == PlayerCharacter.instance.roleId && GameState.getInstance().targetId == -1) {
                                PlayerCharacter.instance.onSelect(attacker);
                            }
                        } else if (targetType == 3 && GameState.getInstance().pets != null) {
                            target = (Creature) GameState.getInstance().pets.get(new Integer(targetId));
                        }
                        // The effect plays only for actor attackers on a found target, once, on
                        // layer 2, at scale 1, without following.
                        if (target != null && attackerType == 2 && (targetType == 3 || targetType == 2)) {
                            BuffRecord effect = new BuffRecord(effectId, effectFrame, (byte) 1);
                            effect.repeat = 1;
                            effect.layer = 2;
                            effect.scaleX = 1;
                            effect.scaleY = 1;
                            effect.follow = false;
                            if (targetType == 3) {
                                ((Creature) target).createBuffEffect(effect);
                            } else if (targetType == 2) {
                                ((MapActor) target).createBuffEffect(effect);
                            }
                        }
                        // Turn other attackers towards their target
                        if (attackerId != PlayerCharacter.instance.roleId) {
                            if (target != null) {
                                attacker.addAction((byte) 2, GameHud.getInstance().chooseDirection(
                                        attacker.tileX, attacker.tileY, attacker.height,
                                        target.tileX, target.tileY, target.height));
                                return commandId;
                            }
                            attacker.addAction((byte) 2, attacker.facing);
                            return commandId;
                        }
                    }
                    return commandId;
                }

                case 0x1C20: {
                    byte state = dis.readByte();
                    // Effect 5 is shown while the busy state is 1 and removed otherwise.
                    GameHud.getInstance().busy = state == 1;
                    if (GameHud.getInstance().busy) {
                        GameHud.getInstance().addActiveEffect((short) 5);
                    } else {
                        GameHud.getInstance().removeActiveEffect((short) 5);
                    }
                    // Apply the skill durations held back while busy
                    if (!GameHud.getInstance().busy && GameState.getInstance().pendingItemIds != null) {
                        PacketProcessor.getInstance().updateDurations(GameState.getInstance().pendingItemIds,
                                GameState.getInstance().pendingItemCounts);
                        GameState.getInstance().pendingItemIds = null;
                        GameState.getInstance().pendingItemCounts = null;
                    }
                    return commandId;
                }

                // Bag contents
                case 0x1D01: {
                    byte bagType = dis.readByte();
                    // A string and, after storing the bag type, a byte are skipped; the table is
                    // read with false as its third argument.
                    dis.readUTF();
                    GameState.getInstance().bagType = bagType;
                    dis.readByte();
                    Hashtable items = PacketProcessor.getInstance().readTable(dis, bagType, false);
                    // A null table leaves the previous bag contents and view unchanged.
                    if (items != null) {
                        PacketProcessor.getInstance().restoreScreens();
                        GameState.getInstance().bagItems = items;
                        GameHud.getInstance().refreshBag();
                    }
                    return commandId;
                }

                case 0x1D02: {
                    byte bagType = dis.readByte();
                    dis.readUTF();
                    byte pageIndex = dis.readByte();
                    // The page index is stored before the open check, so it changes even when the
                    // items are discarded.
                    GameState.getInstance().pageIndex = pageIndex;
                    Hashtable items = PacketProcessor.getInstance().readTable(dis, bagType, true);
                    if (GameHud.getInstance().isMenuOpen(10)) {
                        GameState.getInstance().pageIndex = pageIndex;
                        if (items != null) {
                            // Each item's icon is requested under category "prop" before the bag
                            // is shown.
                            Enumeration en = items.elements();
                            while (en.hasMoreElements()) {
                                Item item = (Item) en.nextElement();
                                GameHud.getInstance().cacheImage(item.itemId, "prop");
                            }
                        }
                        // Menu 10 is checked again after the icon requests; if it is no longer
                        // open, the image cache is dropped.
                        if (GameHud.getInstance().isMenuOpen(10)) {
                            PacketProcessor.getInstance().restoreScreens();
                            GameState.getInstance().shopItems = items;
                            MenuScreen.getInstance().showBag();
                            return commandId;
                        }
                        GameState.getInstance().imageCache = null;
                    }
                    return commandId;
                }

                // Shop pages
                case 0x1D03:
                case 0x1D05:
                case 0x1D06:
                case 0x1D14: {
                    byte bagType = dis.readByte();
                    dis.readUTF();
                    GameState.getInstance().bagType = bagType;
                    byte pageIndex = dis.readByte();
                    boolean open = false;
                    // Which menu counts as open depends on the command: 0x1D03 uses menu 36,
                    // 0x1D06 37, 0x1D05 38, 0x1D14 39, and screen -81 also counts on shop tab 1
                    // for 0x1D03 or tab 4 for 0x1D14.
                    if (commandId == 0x1D03) {
                        open = GameHud.getInstance().isMenuOpen(36);
                        if (MenuScreen.getInstance().getScreenId() == -81 && MenuScreen.shopTab == 1) {
                            open = true;
                        }
                    } else if (commandId == 0x1D06) {
                        open = GameHud.getInstance().isMenuOpen(37);
                    } else if (commandId == 0x1D05) {
                        open = GameHud.getInstance().isMenuOpen(38);
                    } else if (commandId == 0x1D14) {
                        open = GameHud.getInstance().isMenuOpen(39);
                        if (MenuScreen.getInstance().getScreenId() == -81 && MenuScreen.shopTab == 4) {
                            open = true;
                        }
                    }
                    // The items are read only while the shop is open; otherwise the payload after
                    // the page index is left unread.
                    if (open) {
                        PacketProcessor.getInstance().restoreScreens();
                        Hashtable items = PacketProcessor.getInstance().readTable(dis, bagType, true);
                        GameState.getInstance().pageIndex = pageIndex;
                        // On screen -81 the pager keeps its own page; elsewhere it moves to the
                        // page sent.
                        if (MenuScreen.getInstance().getScreenId() != -81) {
                            GameState.getInstance().pager.setPage(pageIndex);
                        }
                        if (items != null) {
                            Enumeration en = items.elements();
                            while (en.hasMoreElements()) {
                                Item item = (Item) en.nextElement();
                                GameHud.getInstance().cacheImage(item.itemId, "prop");
                            }
                        }
                        // Check again, the screen may have changed meanwhile
                        if (commandId == 0x1D03) {
                            open = GameHud.getInstance().isMenuOpen(36);
                            if (MenuScreen.getInstance().getScreenId() == -81 && MenuScreen.shopTab == 1) {
                                open = true;
                            }
                        } else if (commandId == 0x1D06) {
                            open = GameHud.getInstance().isMenuOpen(37);
                        } else if (commandId == 0x1D05) {
                            open = GameHud.getInstance().isMenuOpen(38);
                        } else if (commandId == 0x1D14) {
                            open = GameHud.getInstance().isMenuOpen(39);
                            if (MenuScreen.getInstance().getScreenId() == -81 && MenuScreen.shopTab == 4) {
                                open = true;
                            }
                        }
                        if (open) {
                            // Shop items are stored and shown in the shop's current mode.
                            GameState.getInstance().shopItems = items;
                            MenuScreen.getInstance().showShop(GameState.getInstance().shopItems,
                                    MenuScreen.getInstance().getShopMode());
                            return commandId;
                        }
                        // With the shop closed in the meantime, the image cache is dropped so no
                        // icons are kept for it.
                        GameState.getInstance().imageCache = null;
                    }
                    return commandId;
                }

                // Item durability updates
                case 0x1D07: {
                    byte count = dis.readByte();
                    for (byte i = 0; i < count; i++) {
                        byte slot = dis.readByte();
                        short durability = dis.readShort();
                        // Bag items are keyed by Integer slot; with no bag loaded, bagItems is
                        // null and the lookup throws into the outer catch.
                        Item item = (Item) GameState.getInstance().bagItems.get(new Integer(slot));
                        if (item != null) {
                            item.durability = durability;
                            // Durability 0 takes color 0; any other value restores the item's
                            // quality color.
                            if (item.durability == 0) {
                                item.qualityColor = Fonts.qualityColors[0];
                            } else {
                                item.qualityColor = Fonts.qualityColors[item.quality];
                            }
                        }
                    }
                    // The bag view is refreshed once, after all records.
                    GameHud.getInstance().refreshBag();
                    return commandId;
                }

                case 0x1D0B:
                    PacketProcessor.getInstance().readTalkObject(dis);
                    return commandId;

                case 0x1D0C: {
                    int buildingId = dis.readInt();
                    byte value = dis.readByte();
                    // Sends kind 1 to updateBuilding; 0x2D14 sends kind 2 with the same fields.
                    GameHud.getInstance().updateBuilding(buildingId, value, (byte) 1);
                    return commandId;
                }

                case 0x1D0D: {
                    int objectId = dis.readInt();
                    GameHud.getInstance().removeObject(objectId);
                    return commandId;
                }

                // Equipment change of an actor
                case 0x1D10: {
                    int actorId = dis.readInt();
                    // A following byte of 0 means an item is worn and frame data follows; any
                    // other value means the part was removed.
                    byte part = dis.readByte();
                    if (dis.readByte() == 0) {
                        if (GameState.getInstance().actors != null) {
                            MapActor actor = (MapActor) GameState.getInstance().actors.get(new Integer(actorId));
                            if (actor != null) {
                                if (part == 4) {
                                    // Java evaluates arguments left to right, so the first short
                                    // is the frame and the second the image of part 9; the weapon
                                    // id follows.
                                    actor.setPart(9, dis.readShort(), dis.readShort());
                                    actor.weaponId = Role.toShort(dis.readShort());
                                } else {
                                    // Parts other than 4 carry a single byte here instead of the
                                    // part 9 data.
                                    dis.readByte();
                                }
                                // One short is skipped, then two frame and image pairs: A goes to
                                // the main part and B to the second part.
                                dis.readShort();
                                short frameA = dis.readShort();
                                short imageA = dis.readShort();
                                short frameB = dis.readShort();
                                short imageB = dis.readShort();
                                // Part 0 sets part 2 from A; part 1 sets 3 from A and 8 from B;
                                // part 4 sets 5 from A and 10 from B. Other parts read the pairs
                                // but apply nothing.
                                if (part == 0) {
                                    actor.setPart(2, frameA, imageA);
                                } else if (part == 1) {
                                    actor.setPart(3, frameA, imageA);
                                    actor.setPart(8, frameB, imageB);
                                } else if (part == 4) {
                                    actor.setPart(5, frameA, imageA);
                                    actor.setPart(10, frameB, imageB);
                                }
                                actor.queueAction((byte) 0, actor.facing, (byte) 1);
                            }
                        }
                    } else if (GameState.getInstance().actors != null) {
                        MapActor actor = (MapActor) GameState.getInstance().actors.get(new Integer(actorId));
                        if (actor != null) {
                            // On removal, part 0 clears part 2, and part 4 clears 5, 9 and 10 and
                            // sets the weapon id to -1.
                            if (part == 0) {
                                actor.setPart(2, (short) -1, (short) -1);
                            } else if (part == 1) {
                                // For part 1, a short is skipped and part 3 takes the frame and
                                // image sent, while part 8 is cleared.
                                dis.readShort();
                                actor.setPart(3, dis.readShort(), dis.readShort());
                                actor.setPart(8, (short) -1, (short) -1);
                            } else if (part == 4) {
                                actor.setPart(5, (short) -1, (short) -1);
                                actor.setPart(9, (short) -1, (short) -1);
                                actor.setPart(10, (short) -1, (short) -1);
                                actor.weaponId = -1;
                            }
                            actor.queueAction((byte) 0, actor.facing, (byte) 1);
                        }
                    }
                    // With none of the bag or shop menus open, an existing current target is
                    // rebuilt from the selected actor or the player, whichever actor changed.
                    if (!GameHud.getInstance().isMenuOpen(10) && !GameHud.getInstance().isMenuOpen(36)
                            && !GameHud.getInstance().isMenuOpen(37) && !GameHud.getInstance().isMenuOpen(38)
                            && !GameHud.getInstance().isMenuOpen(39) && !GameHud.getInstance().isMenuOpen(10)) {
                        if (GameHud.getInstance().isMenuOpen(-7)) {
                            if (GameState.getInstance().currentTarget != null) {
                                if (GameState.getInstance().selectedActor != null) {
                                    GameState.getInstance().currentTarget = GameState.getInstance().selectedActor.snapshot();
                                } else {
                                    GameState.getInstance().currentTarget = PlayerCharacter.instance.snapshot();
                                }
                                GameState.getInstance().currentTarget.queueAction((byte) 0, (byte) Mode.direction, (byte) 1);
                            }
                            return commandId;
                        }
                        if (GameState.getInstance().currentTarget != null) {
                            if (GameState.getInstance().selectedActor != null) {
                                GameState.getInstance().currentTarget = GameState.getInstance().selectedActor.snapshot();
                            } else {
                                GameState.getInstance().currentTarget = PlayerCharacter.instance.snapshot();
                            }
                            GameState.getInstance().currentTarget.queueAction((byte) 0, (byte) Mode.direction, (byte) 1);
                        }
                        return commandId;
                    }
                    // With one of those menus open, the target is rebuilt only when the change
                    // belongs to the player.
                    if (actorId == PlayerCharacter.instance.roleId && GameState.getInstance().currentTarget != null) {
                        if (GameState.getInstance().selectedActor != null) {
                            GameState.getInstance().currentTarget = GameState.getInstance().selectedActor.snapshot();
                        } else {
                            GameState.getInstance().currentTarget = PlayerCharacter.instance.snapshot();
                        }
                        GameState.getInstance().currentTarget.queueAction((byte) 0, (byte) Mode.direction, (byte) 1);
                    }
                    return commandId;
                }

                // Storage contents
                case 0x1D12: {
                    byte bagType = dis.readByte();
                    dis.readUTF();
                    GameState.getInstance().bagType = bagType;
                    dis.readByte();
                    // Storage is read only while menu -6 is open; otherwise the table stays
                    // unread.
                    if (GameHud.getInstance().isMenuOpen(-6)) {
                        Hashtable items = PacketProcessor.getInstance().readTable(dis, bagType, true);
                        // The storage screen is shown before the table is stored.
                        if (items != null) {
                            MenuScreen.getInstance().showStorage(items);
                            GameState.getInstance().storageItems = items;
                            return commandId;
                        }
                    }
                    return commandId;
                }

                // Timer (seconds converted to milliseconds)
                case 0x1D15: {
                    byte timerType = dis.readByte();
                    // Seconds become milliseconds in int arithmetic, so 90 gives 90000, and values
                    // above 2147483 seconds wrap around.
                    int start = dis.readInt() * 1000;
                    int duration = dis.readInt() * 1000;
                    short iconId = dis.readShort();
                    GameHud.getInstance().setTimer(timerType, start, duration, iconId);
                    return commandId;
                }

                // Map object removed
                case 0x1D17: {
                    int objectId = dis.readInt();
                    // The row byte acts as a second key: an object matches only with the same row,
                    // kind 1 and id.
                    byte tileY = dis.readByte();
                    if (GameState.getInstance().effects != null && !GameState.getInstance().effects.isEmpty()) {
                        Enumeration en = GameState.getInstance().effects.elements();
                        Effect mapObject;
                        do {
                            if (!en.hasMoreElements()) {
                                return commandId;
                            }
                            mapObject = (Effect) en.nextElement();
                        } while (mapObject.tileY != tileY || 1 != mapObject.kind || objectId != mapObject.roleId);
                        mapObject.setActive(false);
                        // A blocking object also lowers the count of its tile cell, stored row
                        // first and then column.
                        if (mapObject.blocking) {
                            GameMap.getInstance().effectCounts[mapObject.tileY][mapObject.tileX]--;
                        }
                        // If the player is interacting with this object (target type 4), the
                        // interaction is cancelled.
                        if (GameState.getInstance().targetType == 4 && GameState.getInstance().targetId == objectId) {
                            PlayerCharacter.instance.cancelInteraction();
                            return commandId;
                        }
                    }
                    return commandId;
                }

                case 0x1D18: {
                    byte count = dis.readByte();
                    // Each record is read by readTalkObject, which has to consume exactly one
                    // object for the next to start in place.
                    for (byte i = 0; i < count; i++) {
                        PacketProcessor.getInstance().readTalkObject(dis);
                    }
                    return commandId;
                }

                // Protection state of actors
                case 0x1D36: {
                    byte count = dis.readByte();
                    for (int i = 0; i < count; i++) {
                        int actorId = dis.readInt();
                        byte flag = dis.readByte();
                        if (GameState.getInstance().actors != null && !GameState.getInstance().actors.isEmpty()) {
                            // Every actor is scanned and compared by roleId rather than looked up
                            // by key; flag 1 shows the shield, any other value hides it.
                            Enumeration en = GameState.getInstance().actors.elements();
                            while (en.hasMoreElements()) {
                                MapActor actor = (MapActor) en.nextElement();
                                if (actor.roleId == actorId) {
                                    actor.protectedFlag = flag == 1;
                                    if (actor.protectedFlag) {
                                        actor.showShield();
                                        continue;
                                    }
                                    actor.hideShield();
                                }
                            }
                        }
                    }
                    // The end time arrives in seconds and is multiplied as a long, so it does not
                    // wrap as an int would.
                    GameState.protectionEnd = dis.readLong() * 1000L;
                    // When the player ends up protected, the menu and overlay layers close and the
                    // HUD is notified.
                    if (PlayerCharacter.instance != null && PlayerCharacter.instance.protectedFlag) {
                        ScreenManager.getInstance().close(ScreenManager.MENU);
                        ScreenManager.getInstance().close(ScreenManager.OVERLAY);
                        GameHud.getInstance().onProtected();
                    }
                    return commandId;
                }

                // Notice list with text
                case 0x1D38: {
                    GameState.getInstance().listTitle = dis.readUTF();
                    int count = dis.readInt();
                    // A count of zero or less leaves the previous notices and shows nothing.
                    if (count > 0) {
                        GameState.getInstance().notices = new Vector();
                        for (int i = 0; i < count; i++) {
                            Notice notice = new Notice();
                            notice.id = dis.readInt();
                            notice.title = dis.readUTF();
                            notice.text = dis.readUTF();
                            GameState.getInstance().notices.addElement(notice);
                        }
                        if (GameState.getInstance().notices != null) {
                            ScreenManager.getInstance().open(ScreenManager.DIALOG);
                            // Dialog -56 shows the notices under the title read at the start of
                            // the packet.
                            DialogManager.getInstance().showList((byte) -56, GameState.getInstance().listTitle,
                                    GameState.getInstance().notices, (byte) 3, true);
                            return commandId;
                        }
                    }
                    return commandId;
                }

                // Chat message
                case 0x1E01: {
                    byte channel = dis.readByte();
                    // The channel byte indexes the color table before anything else; an
                    // out-of-range channel throws into the outer catch.
                    int color = Fonts.chatColors[channel];
                    String sender = dis.readUTF();
                    String displayName = sender;
                    if (sender.indexOf("") != -1 || sender.indexOf("") != -1) {
                        displayName = new StringBuffer().append("").append(sender).toString();
                    }
                    String receiver = "";
                    // Only channel 0 carries a receiver name, read before the text.
                    if (channel == 0) {
                        receiver = dis.readUTF();
                        if (receiver.indexOf("") != -1 || receiver.indexOf("") != -1) {
                            receiver = new StringBuffer().append("").append(receiver).toString();
                        }
                    }
                    String text = dis.readUTF();
                    StringBuffer buffer = new StringBuffer();
                    switch (channel) {
                        case 0: {
                            buffer.append(strings.lookup(28));
                            buffer.append(Fonts.channelNames[channel]);
                            buffer.append(strings.lookup(29));
                            // For channel 0 the line differs by direction: a message the player
                            // sent shows entries 30 and 31 around the receiver, a received one
                            // shows the sender and entry 32.
                            if (sender.equals(PlayerCharacter.instance.label)) {
                                buffer.append(strings.lookup(30));
                                buffer.append(receiver);
                                buffer.append(strings.lookup(31));
                                buffer.append(text);
                            } else {
                                buffer.append(displayName);
                                buffer.append(strings.lookup(32));
                                buffer.append(text);
                            }
                            GameHud.getInstance().prepareChat();
                            break;
                        }
                        case 1:
                            // With world chat off, channel 1 returns after the whole packet has
                            // been read, so nothing is displayed.
                            if (!LoginHelper.worldChatOn) {
                                return 0x1E01;
                            }
                            // falls through
                        case 2:
                        case 3:
                        case 10: {
                            // Channels 1 (when on), 2, 3 and 10 show the channel name between
                            // entries 28 and 29, then the sender and the text.
                            buffer.append(strings.lookup(28));
                            buffer.append(Fonts.channelNames[channel]);
                            buffer.append(strings.lookup(29));
                            buffer.append(displayName);
                            buffer.append("");
                            buffer.append(text);
                            GameHud.getInstance().prepareChat();
                            break;
                        }
                        case 5: {
                            // Channels 5 and 12 add the bare text as a system line and a chat
                            // line, then return without calling showMessage.
                            buffer.append(text);
                            GameContext.getInstance().addSystemLine(buffer.toString(), color);
                            GameContext.getInstance().addChatLine(text);
                            return 0x1E01;
                        }
                        case 12: {
                            buffer.append(text);
                            GameContext.getInstance().addSystemLine(buffer.toString(), color);
                            GameContext.getInstance().addChatLine(text);
                            return 0x1E01;
                        }
                        default: {
                            buffer.append(strings.lookup(28));
                            buffer.append(Fonts.channelNames[channel]);
                            buffer.append(strings.lookup(29));
                            buffer.append(displayName);
                            buffer.append("");
                            buffer.append(text);
                            GameHud.getInstance().prepareChat();
                            // Other channels use the bracketed form and, unlike channels 1 to 3
                            // and 10, also add the line to the chat list.
                            GameContext.getInstance().addChatLine(buffer.toString());
                            break;
                        }
                    }
                    // The finished line goes to the HUD with the sender and the receiver (only
                    // filled for channel 0).
                    GameHud.getInstance().showMessage(buffer.toString(), color, channel, sender, receiver, 0);
                    return commandId;
                }

                // Enter game
                case 0x2A01:
                    Session.currentId = PacketProcessor.getInstance().sessionId;
                    // The front layer is swapped for the loading layer only when no loading screen
                    // is active yet.
                    if (GameContext.getInstance().currentLoading == null) {
                        ScreenManager.getInstance().close(ScreenManager.FRONT);
                        ScreenManager.getInstance().open(ScreenManager.LOADING);
                    }
                    ScreenManager.getInstance().open(ScreenManager.GAME);
                    ScreenManager.getInstance().startGame();
                    // Reconnecting is cleared and readiness set only after the game screen has
                    // started.
                    Resources.getInstance().reconnecting = false;
                    Resources.getInstance().ready = true;
                    // Each of the four settings is sent as 1 when on and 0 when off.
                    BattleController.getInstance().sendSettings(LoginHelper.worldChatOn ? 1 : 0,
                            LoginHelper.tipsOn ? 1 : 0, LoginHelper.soundOn ? 1 : 0, LoginHelper.vibrateOn ? 1 : 0);
                    return commandId;

                // Map data
                case 0x2A02:
                    // Mode 1 means a map is already loaded, so pools 3, 4, 7, 5 and 6 are released
                    // and map state is cleared; on the first map these steps are skipped.
                    if (Fonts.mode == 1) {
                        ResourcePool.getInstance().release(3);
                        ResourcePool.getInstance().release(4);
                        ResourcePool.getInstance().release(7);
                        ResourcePool.getInstance().release(5);
                        ResourcePool.getInstance().release(6);
                    }
                    GameState.getInstance().mapCache = null;
                    if (Fonts.mode == 1) {
                        GameHud.getInstance().clearMapState();
                    }
                    // Progress 80 here is followed by 90 and 100 in the map-entered case 0x0405.
                    LoadingScreen.getInstance().setProgress(80);
                    PacketProcessor.getInstance().readLevelHeader(dis);
                    PacketProcessor.getInstance().finishLoading();
                    GameHud.getInstance().setActionArgs(0, 100, 3);
                    // Effect 3 is added unless playing offline.
                    if (!LoginHelper.isOffline) {
                        GameHud.getInstance().addActiveEffect((short) 3);
                    }
                    return commandId;

                case 0x2A03: {
                    PacketProcessor.getInstance().readCharacter(dis, false);
                    return commandId;
                }

                // HP/MP refresh of an object
                case 0x2A06: {
                    // All six values are read before the type is examined.
                    byte objectType = dis.readByte();
                    int objectId = dis.readInt();
                    int hp = dis.readInt();
                    int maxHp = dis.readInt();
                    int mp = dis.readInt();
                    int maxMp = dis.readInt();
                    if (objectType == 2) {
                        if (GameState.getInstance().actors != null) {
                            // Actors get HP and MP with their maxima, then a refresh; each call
                            // does its own lookup and can receive null.
                            GameHud.getInstance().updateMemberHp(
                                    (MapActor) GameState.getInstance().actors.get(new Integer(objectId)), hp, maxHp);
                            GameHud.getInstance().updateMemberMp(
                                    (MapActor) GameState.getInstance().actors.get(new Integer(objectId)), mp, maxMp);
                            GameHud.getInstance().refreshActor(
                                    (MapActor) GameState.getInstance().actors.get(new Integer(objectId)));
                        }
                        return commandId;
                    }
                    if (objectType == 3) {
                        if (GameState.getInstance().pets != null) {
                            // Pets are only refreshed; the HP and MP values read above are not
                            // used for them.
                            GameHud.getInstance().refreshPet(
                                    (Creature) GameState.getInstance().pets.get(new Integer(objectId)));
                        }
                        return commandId;
                    }
                    // Type 1 refreshes a structure found in the structures table.
                    if (objectType == 1 && GameState.getInstance().structures != null) {
                        Structure building = (Structure) GameState.getInstance().structures.get(new Integer(objectId));
                        if (building != null) {
                            GameHud.getInstance().refreshBuilding(building);
                            return commandId;
                        }
                    }
                    return commandId;
                }

                case 0x2A0B:
                    PacketProcessor.getInstance().readRoleEffects(dis);
                    return commandId;

                case 0x2A0E: {
                    byte count = dis.readByte();
                    for (byte i = 0; i < count; i++) {
                        PacketProcessor.getInstance().readServiceObject(dis);
                    }
                    return commandId;
                }

                // World map with portals
                case 0x2A17: {
                    byte resultType = dis.readByte();
                    // Result 0 only shows the message; result 1 carries the world map with its
                    // portals.
                    if (resultType == 0) {
                        String msg = dis.readUTF();
                        GameContext.getInstance().showMessage(msg);
                    } else if (resultType == 1) {
                        String title = dis.readUTF();
                        byte mapType = dis.readByte();
                        short originX = dis.readShort();
                        short originY = dis.readShort();
                        short mapWidth = dis.readShort();
                        short mapHeight = dis.readShort();
                        GameMap.getInstance().worldWidth = mapWidth;
                        GameMap.getInstance().worldHeight = mapHeight;
                        GameMap.getInstance().originX = originX;
                        GameMap.getInstance().originY = originY;
                        GameMap.getInstance().worldMapArea = mapType;
                        byte portalCount = dis.readByte();
                        // The arrays are sized by the portal count; each portal's two trailing
                        // shorts are skipped.
                        GameMap.getInstance().worldMapPoints = new short[portalCount][2];
                        GameMap.getInstance().worldMapIds = new short[portalCount];
                        GameMap.getInstance().worldMapNames = new Vector(portalCount);
                        GameMap.getInstance().mapName = title;
                        for (byte i = 0; i < portalCount; i++) {
                            short portalX = dis.readShort();
                            short portalY = dis.readShort();
                            short portalId = dis.readShort();
                            String portalName = dis.readUTF();
                            dis.readShort();
                            dis.readShort();
                            GameMap.getInstance().worldMapPoints[i][0] = portalX;
                            GameMap.getInstance().worldMapPoints[i][1] = portalY;
                            GameMap.getInstance().worldMapIds[i] = portalId;
                            GameMap.getInstance().worldMapNames.addElement(portalName);
                        }
                        GameMap.getInstance().worldMapLoaded = true;
                    }
                    // In phase 1 with dialog type 4 open, the dialog closes and, on success, the
                    // map list opens.
                    if (GameHud.getInstance().phase == 1 && DialogManager.getInstance() != null
                            && DialogManager.getInstance().type == 4) {
                        ScreenManager.getInstance().close(ScreenManager.DIALOG);
                        if (resultType == 1) {
                            GameHud.getInstance().openMapList();
                        }
                    }
                    // Every result other than 1 clears the map state.
                    if (resultType != 1) {
                        GameHud.getInstance().clearMapState();
                    }
                    return commandId;
                }

                case 0x2A18: {
                    short mapId = dis.readShort();
                    String text = dis.readUTF();
                    // The text is stored only for the chosen map, yet shown whenever the dialog is
                    // in mode -90, so an older text may be shown.
                    if (mapId == GameHud.getInstance().chosenMapId) {
                        Fonts.noticeText = text;
                    }
                    if (GameHud.getInstance().phase == 1 && ChatDialog.getInstance() != null
                            && ChatDialog.getInstance().mode == -90) {
                        ChatDialog.getInstance().showText(Fonts.noticeText);
                    }
                    return commandId;
                }

                // Locations on the current map
                case 0x2A19: {
                    short mapId = dis.readShort();
                    // Both vectors are reset on every packet, so a map id that does not match
                    // leaves them empty.
                    GameState.getInstance().locationNames = new Vector(1);
                    GameState.getInstance().locationIds = new Vector(1);
                    // The count is read only for the chosen map; for any other map the rest of the
                    // payload stays unread.
                    if (mapId == GameHud.getInstance().chosenMapId) {
                        short count = dis.readShort();
                        if (count > 0) {
                            for (short i = 0; i < count; i++) {
                                int locationId = dis.readInt();
                                String name = dis.readUTF();
                                String prefix = dis.readUTF();
                                dis.readByte();
                                short x = dis.readShort();
                                short y = dis.readShort();
                                // Each entry reads prefix, entry 28, name, entry 29, then the
                                // coordinates, so x 3 and y 4 end in "(3,4)"; ids are kept in a
                                // parallel vector.
                                String entry = new StringBuffer().append(prefix).append(strings.lookup(28)).append(name)
                                        .append(strings.lookup(29)).append("(").append(x).append(",")
                                        .append(y).append(")").toString();
                                GameState.getInstance().locationNames.addElement(entry);
                                GameState.getInstance().locationIds.addElement(new Integer(locationId));
                            }
                        }
                    }
                    // Screen -91 gets the list, and its buttons are set only when the list is not
                    // empty.
                    if (GameHud.getInstance().phase == 1 && GameContext.getInstance().screen != null
                            && MenuScreen.getInstance().getScreenId() == -91) {
                        MenuScreen.getInstance().setListItems(GameState.getInstance().locationNames, 0, 32);
                        if (GameState.getInstance().locationNames.size() > 0) {
                            MenuScreen.getInstance().setButtons(1, 26, 2);
                            return commandId;
                        }
                    }
                    return commandId;
                }

                // Area map with NPCs
                case 0x2A20: {
                    // A byte, and after the title two shorts, are skipped before the area size.
                    dis.readByte();
                    String title = dis.readUTF();
                    dis.readShort();
                    dis.readShort();
                    short areaWidth = dis.readShort();
                    short areaHeight = dis.readShort();
                    GameMap.getInstance().areaWidth = areaWidth;
                    GameMap.getInstance().areaHeight = areaHeight;
                    byte npcCount = dis.readByte();
                    GameMap.getInstance().areaMapPoints = new short[npcCount][2];
                    GameMap.getInstance().areaMapNumbers = new short[npcCount];
                    GameMap.getInstance().areaMapNames = new Vector(npcCount);
                    GameMap.getInstance().areaMapTitle = title;
                    for (byte i = 0; i < npcCount; i++) {
                        // NPC numbers come from the loop position, 1-based: the third NPC gets 3,
                        // and the byte sent for each NPC is skipped.
                        byte npcNumber = (byte) (i + 1);
                        dis.readByte();
                        String npcName = dis.readUTF();
                        short npcX = dis.readShort();
                        short npcY = dis.readShort();
                        GameMap.getInstance().areaMapPoints[i][0] = npcX;
                        GameMap.getInstance().areaMapPoints[i][1] = npcY;
                        GameMap.getInstance().areaMapNumbers[i] = npcNumber;
                        GameMap.getInstance().areaMapNames.addElement(npcName);
                    }
                    GameMap.getInstance().areaMapLoaded = true;
                    // In phase 2 with dialog type 4 open, the dialog closes and the map list
                    // opens.
                    if (GameHud.getInstance().phase == 2 && DialogManager.getInstance() != null
                            && DialogManager.getInstance().type == 4) {
                        ScreenManager.getInstance().close(ScreenManager.DIALOG);
                        GameHud.getInstance().openMapList();
                    }
                    return commandId;
                }

                case 0x2D02:
                    PacketProcessor.getInstance().readScene(dis);
                    return commandId;

                case 0x2D03: {
                    int buildingId = dis.readInt();
                    byte lockFlag = dis.readByte();
                    Structure building = GameHud.getInstance().findBuilding(buildingId);
                    if (building != null) {
                        // If the building is the player's current target, the action arguments are
                        // set before the lock flag is stored.
                        if (GameState.getInstance().targetBuilding != null
                                && buildingId == GameState.getInstance().targetBuilding.roleId) {
                            GameHud.getInstance().setActionArgs(0, 100, 2);
                        }
                        building.locked = lockFlag == 1;
                    }
                    return commandId;
                }

                // Decoration shown or hidden
                case 0x2D12:
                case 0x2D15: {
                    int decorationId = dis.readInt();
                    // Both commands are handled alike; the row byte and the id together identify
                    // the decoration.
                    byte row = dis.readByte();
                    boolean active = dis.readByte() == 1;
                    if (GameState.getInstance().decorations != null && !GameState.getInstance().decorations.isEmpty()) {
                        Enumeration en = GameState.getInstance().decorations.elements();
                        Projectile decoration;
                        do {
                            if (!en.hasMoreElements()) {
                                return commandId;
                            }
                            decoration = (Projectile) en.nextElement();
                        } while (decoration.tileY != row || decoration.roleId != decorationId);
                        decoration.setActive(active);
                        // Hiding the decoration the player targets (type 5) closes the menu layer
                        // when screen 1 is open and cancels the interaction.
                        if (!active && GameState.getInstance().targetType == 5
                                && GameState.getInstance().targetId == decorationId) {
                            if (GameContext.getInstance().screen != null && MenuScreen.getInstance().getScreenId() == 1) {
                                ScreenManager.getInstance().close(MenuScreen.getInstance().menuLayer);
                            }
                            PlayerCharacter.instance.cancelInteraction();
                            return commandId;
                        }
                    }
                    return commandId;
                }

                case 0x2D13:
                    PacketProcessor.getInstance().readServiceObject(dis);
                    return commandId;

                case 0x2D14: {
                    int buildingId = dis.readInt();
                    byte value = dis.readByte();
                    GameHud.getInstance().updateBuilding(buildingId, value, (byte) 2);
                    return commandId;
                }

                case 0x2D16: {
                    int buildingId = dis.readInt();
                    byte state = dis.readByte();
                    GameHud.getInstance().setBuildingState(buildingId, state);
                    return commandId;
                }

                // New decoration
                case 0x2D17: {
                    // The first decoration creates the table and the tile attribute grid, sized
                    // map height by map width.
                    if (GameState.getInstance().decorations == null) {
                        GameState.getInstance().decorations = new Hashtable();
                        GameMap.getInstance().tileAttributes =
                                new byte[GameMap.getInstance().mapHeight][GameMap.getInstance().mapWidth];
                    }
                    Projectile decoration = new Projectile();
                    decoration.roleId = dis.readInt();
                    decoration.label = dis.readUTF();
                    decoration.status = 1;
                    // Arguments are evaluated left to right, so the first byte is the first
                    // coordinate of the drop tile.
                    decoration.setDropTile(dis.readByte(), dis.readByte());
                    decoration.setImage(dis.readShort());
                    byte activeFlag = dis.readByte();
                    // The decoration is added before its active state is applied.
                    GameHud.getInstance().addTrap(decoration);
                    decoration.setActive(activeFlag == 1);
                    return commandId;
                }

                // Building actions
                case 0x2D18: {
                    int buildingId = dis.readInt();
                    byte actionCount = dis.readByte();
                    // A negative count throws NegativeArraySizeException into the outer catch.
                    byte[] actions = new byte[actionCount];
                    dis.readFully(actions);
                    Structure building = GameHud.getInstance().findBuilding(buildingId);
                    if (building != null) {
                        // A building not yet visible is shown, counted in the map's shown total
                        // and added as an NPC before its actions run.
                        if (!building.visible) {
                            building.show();
                            GameMap.getInstance().shownBuildingCount++;
                            GameHud.getInstance().addNpc(building);
                        }
                        for (int i = 0; i < actionCount; i++) {
                            // Zero bytes in the action list are skipped.
                            if (actions[i] != 0) {
                                building.addAction((byte) 1, actions[i]);
                            }
                        }
                    }
                    // The trailing tile bytes are read inside their own try, so a packet that ends
                    // early is caught here and still returns the command id.
                    try {
                        if (building != null) {
                            building.queueAction((byte) 7, dis.readByte(), dis.readByte());
                        }
                        return commandId;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return commandId;
                    }
                }

                // Pet actions
                case 0x2D19: {
                    int petId = dis.readInt();
                    byte petMode = dis.readByte();
                    byte actionCount = dis.readByte();
                    byte[] actions = new byte[actionCount];
                    dis.readFully(actions);
                    Creature pet = null;
                    if (GameState.getInstance().pets != null) {
                        pet = (Creature) GameState.getInstance().pets.get(new Integer(petId));
                        if (pet != null) {
                            // The mode is set before the actions are queued; zero actions are
                            // skipped as for buildings.
                            pet.setMode(petMode);
                            for (int i = 0; i < actionCount; i++) {
                                if (actions[i] != 0) {
                                    pet.addAction((byte) 1, actions[i]);
                                }
                            }
                        }
                    }
                    try {
                        if (pet != null) {
                            // Both tile bytes are read only for a known pet.
                            byte tileX = dis.readByte();
                            byte tileY = dis.readByte();
                            pet.queueAction((byte) 7, tileX, tileY);
                            new StringBuffer().append("").append(petId)
                                    .append("").append(tileX).append("/").append(tileY).toString();
                        }
                        return commandId;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return commandId;
                    }
                }

                case 0x2D21: {
                    int buildingId = dis.readInt();
                    byte owner = dis.readByte();
                    byte ownerState = dis.readByte();
                    Structure building = GameHud.getInstance().findBuilding(buildingId);
                    if (building != null) {
                        // The owner and owner state bytes are applied together.
                        building.setOwnerState(owner, ownerState);
                    }
                    return commandId;
                }

                // A building, for the current map only
                case 0x2D22:
                    // Packets for any other map are ignored after the map code is read.
                    if (dis.readShort() == GameMap.getInstance().mapCode) {
                        // One blocked row is reserved and its index passed to readStructure.
                        short blockedRow = ScreenManager.getInstance().reserveBlockedRows((short) 1);
                        PacketProcessor.getInstance().readStructure(dis, blockedRow);
                    }
                    return commandId;

                // A monster or pet, for the current map only
                case 0x2D23:
                    if (dis.readShort() == GameMap.getInstance().mapCode) {
                        // The pets table is created on demand before readCreature adds to it.
                        if (GameState.getInstance().pets == null) {
                            GameState.getInstance().pets = new Hashtable(1);
                        }
                        PacketProcessor.getInstance().readCreature(dis, false);
                    }
                    return commandId;

                case 0x2D24: {
                    int petId = dis.readInt();
                    byte status = dis.readByte();
                    byte subStatus = dis.readByte();
                    if (GameState.getInstance().pets != null) {
                        Creature pet = (Creature) GameState.getInstance().pets.get(new Integer(petId));
                        if (pet != null) {
                            // Both status values are stored, then action 3 with argument 1 is
                            // queued.
                            pet.status = status;
                            pet.subStatus = subStatus;
                            pet.addAction((byte) 3, (byte) 1);
                            return commandId;
                        }
                    }
                    return commandId;
                }

                case 0x3C01:
                    // A 0 byte clears the bind time and effect 4; any other value stores the low
                    // 32 bits of the current time and shows effect 4.
                    if (dis.readByte() == 0) {
                        GameState.getInstance().bindTime = 0;
                        GameHud.getInstance().removeActiveEffect((short) 4);
                        return commandId;
                    }
                    GameState.getInstance().bindTime = (int) System.currentTimeMillis();
                    GameHud.getInstance().addActiveEffect((short) 4);
                    return commandId;

                // Whisper
                case 0x3C02: {
                    String senderName = dis.readUTF();
                    String displayName = senderName;
                    if (senderName.indexOf("") != -1 || senderName.indexOf("") != -1) {
                        displayName = new StringBuffer().append("").append(senderName).toString();
                    }
                    // Two ints are stored as the whisper position before the message body.
                    GameState.getInstance().whisperX = dis.readInt();
                    GameState.getInstance().whisperY = dis.readInt();
                    String msgBody = dis.readUTF();
                    GameHud.getInstance().prepareChat();
                    // Shown on channel 11 with its color; the raw sender name is passed on and the
                    // receiver is empty.
                    GameHud.getInstance().showMessage(
                            new StringBuffer().append(displayName).append(":").append(msgBody).toString(),
                            Fonts.chatColors[11],
                            (byte) 11,
                            senderName,
                            "",
                            0);
                    return commandId;
                }

                case 0x3C03:
                    GameState.getInstance().whisperX = dis.readInt();
                    if (GameContext.getInstance().screen != null) {
                        // With a screen open, the menu and text layers close first, so the text
                        // layer opens afresh.
                        ScreenManager.getInstance().close(ScreenManager.MENU);
                        ScreenManager.getInstance().close(ScreenManager.TEXT);
                    }
                    ScreenManager.getInstance().open(ScreenManager.TEXT);
                    return commandId;

                case 0x3D02: {
                    String msg = dis.readUTF();
                    ChatDialog.getInstance().setText(msg);
                    // The buttons depend on the selected offer: state 0 gets buttons 1, 32, 2, any
                    // other state 1, 100, 2.
                    if (((Offer) GameState.getInstance().offers.elementAt(
                            MenuScreen.getInstance().getSelectedIndex())).state == 0) {
                        ChatDialog.getInstance().setButtons(1, 32, 2);
                        return commandId;
                    }
                    ChatDialog.getInstance().setButtons(1, 100, 2);
                    return commandId;
                }

                case 0x3D06: {
                    int offerId = dis.readInt();
                    byte newState = dis.readByte();
                    Enumeration en = GameState.getInstance().offers.elements();
                    // Every offer with this id is updated, since the loop does not stop at the
                    // first match.
                    while (en.hasMoreElements()) {
                        Offer offer = (Offer) en.nextElement();
                        if (offer.id == offerId) {
                            offer.state = newState;
                        }
                    }
                    return commandId;
                }

                // Exchange rooms and offers
                case 0x3D10: {
                    String title = dis.readUTF();
                    GameState.getInstance().exchangeTitle = title;
                    GameState.getInstance().exchangeIntro = dis.readUTF();
                    GameState.getInstance().exchangeRules = dis.readUTF();
                    GameState.getInstance().exchangeFooter = dis.readUTF();
                    short roomCount = dis.readShort();
                    GameState.getInstance().roomCount = roomCount;
                    // Rooms and offers are rebuilt from scratch; each offer's icon is requested
                    // under "prop".
                    GameState.getInstance().rooms = new Vector(1, 1);
                    for (int i = 0; i < roomCount; i++) {
                        Offer room = new Offer();
                        room.name = dis.readUTF();
                        room.iconId = dis.readShort();
                        room.required = dis.readShort();
                        room.owned = dis.readShort();
                        GameState.getInstance().rooms.addElement(room);
                    }
                    GameState.getInstance().exchangeMinimum = dis.readShort();
                    GameState.getInstance().exchangeMaximum = dis.readShort();
                    GameState.getInstance().offerTitle = dis.readUTF();
                    short offerCount = dis.readShort();
                    GameState.getInstance().offerCount = offerCount;
                    GameState.getInstance().offers = new Vector(1, 1);
                    for (int i = 0; i < offerCount; i++) {
                        Offer offer = new Offer();
                        offer.id = dis.readInt();
                        offer.itemId = dis.readShort();
                        offer.description = dis.readUTF();
                        offer.state = dis.readByte();
                        GameState.getInstance().offers.addElement(offer);
                        GameHud.getInstance().cacheImage(offer.itemId, "prop");
                    }
                    if (GameState.getInstance().exchangeRequested) {
                        // The && operators bind first, so the box opens when either list is
                        // non-empty; the flag is cleared only then.
                        if (GameState.getInstance().rooms != null && !GameState.getInstance().rooms.isEmpty()
                                || GameState.getInstance().offers != null && !GameState.getInstance().offers.isEmpty()) {
                            GameHud.getInstance().showMessageBox((byte) -55, title);
                            GameState.getInstance().exchangeRequested = false;
                            return commandId;
                        }
                        // With both lists empty, entry 121 of the second table is shown and the
                        // request flag stays set.
                        GameContext.getInstance().showMessage(this.faceDict.lookup(121));
                    }
                    return commandId;
                }

                // Server prompt with several display forms
                case 0x5D01: {
                    byte eventType = dis.readByte();
                    String text = dis.readUTF();
                    byte confirm = dis.readByte();
                    // The event type decides which extra fields follow; confirm 1 shows a confirm
                    // box titled entry 47, otherwise a message or dialog 102.
                    if (eventType == 0) {
                        if (confirm == 1) {
                            ScreenManager.getInstance().showConfirm(strings.lookup(47), text, (byte) 102, (byte) -1, new byte[]{});
                        } else {
                            GameContext.getInstance().showMessage(text);
                        }
                    } else if (eventType == 1) {
                        if (confirm == 1) {
                            ScreenManager.getInstance().showConfirm(strings.lookup(47), text, (byte) 102, (byte) -1, new byte[]{});
                        } else {
                            ScreenManager.getInstance().open(ScreenManager.DIALOG);
                            DialogManager.getInstance().show((byte) 102, text, (byte) 2);
                        }
                    } else if (eventType == 2) {
                        // Types 2 to 4 carry an option byte that is passed to the dialog.
                        byte option = dis.readByte();
                        if (confirm == 1) {
                            ScreenManager.getInstance().showConfirm(strings.lookup(47), text, (byte) 102, option, new byte[]{});
                        } else {
                            ScreenManager.getInstance().open(ScreenManager.DIALOG);
                            DialogManager.getInstance().showWithOption((byte) 102, option, text, (byte) 2);
                        }
                    } else if (eventType == 3) {
                        byte option = dis.readByte();
                        GameState.confirmItemId = dis.readInt();
                        short seconds = dis.readShort();
                        // Start a countdown
                        if (seconds > 0) {
                            GameState.countdownStart = System.currentTimeMillis();
                            GameState.countdownTotal = seconds * 1000;
                            GameState.countdownLeft = GameState.countdownTotal;
                            GameState.countdownText = text;
                        }
                        if (confirm == 1) {
                            ScreenManager.getInstance().showConfirm(strings.lookup(47), text, (byte) 102, option, new byte[]{});
                        } else {
                            ScreenManager.getInstance().open(ScreenManager.DIALOG);
                            DialogManager.getInstance().showWithOption((byte) 102, option, text, (byte) 2);
                        }
                    } else if (eventType == 4) {
                        byte option = dis.readByte();
                        GameState.exchangeTableId = dis.readShort();
                        if (confirm == 1) {
                            ScreenManager.getInstance().showConfirm(strings.lookup(47), text, (byte) 102, option, new byte[]{});
                        } else {
                            ScreenManager.getInstance().open(ScreenManager.DIALOG);
                            DialogManager.getInstance().showWithOption((byte) 102, option, text, (byte) 2);
                        }
                    } else if (eventType == 5) {
                        dis.readByte();
                        GameState.exchangeTableId = dis.readShort();
                        dis.readUTF();
                        ScreenManager.getInstance().open(ScreenManager.DIALOG);
                        DialogManager.getInstance().show((byte) 21, text, (byte) 2);
                    }
                    // The quest log is unlocked once a screen exists.
                    if (GameContext.getInstance().screen != null && !GameState.getInstance().questLogUnlocked) {
                        GameState.getInstance().questLogUnlocked = true;
                    }
                    return commandId;
                }

                // Trade events
                case 0x5D04:
                    switch (dis.readByte()) {
                        case 1: {
                            String partner = dis.readUTF();
                            int partnerId = dis.readInt();
                            // With trades turned off, the request is answered with code 6 and the
                            // handler returns before the loading layer is closed.
                            if (!LoginHelper.acceptTrades) {
                                BattleController.getInstance().requestTrade((byte) 6, partnerId);
                                return 0x5D04;
                            }
                            GameState.getInstance().tradePartner = partner;
                            GameState.getInstance().tradePartnerId = partnerId;
                            // The partner is selected only if present in the actors table.
                            if (GameState.getInstance().actors.containsKey(new Integer(GameState.getInstance().tradePartnerId))) {
                                PlayerCharacter.instance.onSelect((Role) GameState.getInstance().actors.get(
                                        new Integer(GameState.getInstance().tradePartnerId)));
                            }
                            GameState.getInstance().tradeMode = 0;
                            // The answer (0x5D05) opens the trade window.
                            GameState.getInstance().tradeWindowPending = true;
                            BattleController.getInstance().sendTradeMode(
                                    GameState.getInstance().tradePartnerId,
                                    GameState.getInstance().tradeMode);
                            break;
                        }
                        case 2: {
                            GameState.getInstance().tradeGold = dis.readInt();
                            break;
                        }
                        case 4: {
                            // Kind 0 sends name, icon, amount, quality and description; other
                            // kinds send icon, name and amount, then a detail type read by
                            // readDetailedEntry.
                            byte itemKind = dis.readByte();
                            Item tradeItem = new Item();
                            tradeItem.slot = -1;
                            if (itemKind == 0) {
                                tradeItem.name = dis.readUTF();
                                tradeItem.itemId = dis.readShort();
                                tradeItem.amount = dis.readShort();
                                tradeItem.quality = dis.readByte();
                                tradeItem.qualityColor = Fonts.qualityColors[tradeItem.quality];
                                tradeItem.desc = dis.readUTF();
                            } else {
                                tradeItem.itemId = dis.readShort();
                                tradeItem.name = dis.readUTF();
                                tradeItem.amount = dis.readShort();
                                byte detailType = dis.readByte();
                                PacketProcessor.getInstance().readDetailedEntry(dis, tradeItem, detailType);
                            }
                            // The item is added only while the trade dialog (type 9) is open.
                            if (GameContext.getInstance().currentDialog != null && DialogManager.getInstance().type == 9) {
                                if (GameState.getInstance().tradeOffer == null) {
                                    GameState.getInstance().tradeOffer = new Hashtable();
                                }
                                // At most six offered items
                                if (GameState.getInstance().tradeOffer.size() < 6) {
                                    DialogManager.getInstance().addOfferItem(GameState.getInstance().tradeOffer,
                                            tradeItem, tradeItem.amount);
                                }
                            }
                            break;
                        }
                        case 5:
                            GameContext.getInstance().showColoredTip(new StringBuffer().append(
                                    GameState.getInstance().tradePartner).append(strings.lookup(65)).toString(), 0xFFFFFF);
                            break;
                        // Cases 6 to 8 show entries 66 to 68 and close an open trade dialog,
                        // clearing pending data; case 6 also closes the menu layer.
                        case 6:
                            GameContext.getInstance().showMessage(strings.lookup(66));
                            if (GameContext.getInstance().currentDialog != null && DialogManager.getInstance().type == 9) {
                                ScreenManager.getInstance().close(ScreenManager.DIALOG);
                                if (GameContext.getInstance().screen != null) {
                                    ScreenManager.getInstance().close(MenuScreen.getInstance().menuLayer);
                                }
                                PacketProcessor.getInstance().clearPending();
                            }
                            break;
                        case 7:
                            GameContext.getInstance().showMessage(strings.lookup(67));
                            if (GameContext.getInstance().currentDialog != null && DialogManager.getInstance().type == 9) {
                                ScreenManager.getInstance().close(ScreenManager.DIALOG);
                                PacketProcessor.getInstance().clearPending();
                            }
                            break;
                        case 8:
                            GameContext.getInstance().showMessage(strings.lookup(68));
                            if (GameContext.getInstance().currentDialog != null && DialogManager.getInstance().type == 9) {
                                ScreenManager.getInstance().close(ScreenManager.DIALOG);
                                PacketProcessor.getInstance().clearPending();
                            }
                            break;
                        case 9:
                            DialogManager.getInstance().tradeConfirmed = true;
                            break;
                        case 11: {
                            // The short slot is used as an Integer key into the offer table.
                            short slot = dis.readShort();
                            if (GameState.getInstance().tradeOffer != null
                                    && GameState.getInstance().tradeOffer.containsKey(new Integer(slot))) {
                                GameState.getInstance().tradeOffer.remove(new Integer(slot));
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Only the loading layer goes: the trade window (dialog 9) stays open for the offers.
                    ScreenManager.getInstance().close(ScreenManager.LOADING);
                    return commandId;

                // Items available for trade
                case 0x5D05: {
                    byte menuType = dis.readByte();
                    byte pageIndex = dis.readByte();
                    // Trade menu 0 reads the table as bag type 6 and any other menu as type 7.
                    Hashtable items = PacketProcessor.getInstance().readTable(dis, (byte) (menuType == 0 ? 6 : 7), true);
                    GameState.getInstance().tradeMode = menuType;
                    GameState.getInstance().pageIndex = pageIndex;
                    if (items != null) {
                        Enumeration en = items.elements();
                        while (en.hasMoreElements()) {
                            GameHud.getInstance().cacheImage(((Item) en.nextElement()).itemId, "prop");
                        }
                    }
                    GameState.getInstance().shopItems = items;
                    // The flag set by a trade request opens the trade window once, through HUD
                    // command 9, and is then cleared.
                    if (GameState.getInstance().tradeWindowPending) {
                        ScreenManager.getInstance().open(ScreenManager.DIALOG);
                        GameHud.getInstance().handleCommand((byte) 9);
                        GameState.getInstance().tradeWindowPending = false;
                    }
                    return commandId;
                }

                // Downloaded resource file
                case 0x5D17: {
                    String filePath = dis.readUTF();
                    String category = FileCache.getCategory(filePath);
                    // The length is a signed short, so files larger than 32767 bytes give a
                    // negative size and throw into the outer catch.
                    byte[] fileData = new byte[dis.readShort()];
                    dis.readFully(fileData);
                    // The data is stored and the path removed from the cache's list before the
                    // save target is looked up.
                    FileCache.store(filePath, fileData);
                    FileCache.remove(filePath);
                    int[] saveTarget = FileCache.getSaveTarget(filePath);
                    // Element 0 is the target index and element 1 the kind: 2 saves to a record, 1
                    // to a file; negative values save nothing.
                    if (saveTarget != null && saveTarget[0] >= 0 && saveTarget[1] >= 0) {
                        if (saveTarget[1] == 2) {
                            FileCache.saveToRecord(saveTarget[0], filePath);
                        } else if (saveTarget[1] == 1) {
                            FileCache.saveToFile(saveTarget[0], filePath);
                        }
                    }
                    // Item icons: the file name is the icon id
                    if (category.equals("prop") || category.equals("")) {
                        // The name between the last '/' and the first '.' is parsed as the icon
                        // id, so a path ending in "/123.png" gives 123; a parse failure is caught
                        // here and the remaining steps still run.
                        String idStr = filePath.substring(filePath.lastIndexOf('/') + 1, filePath.indexOf('.'));
                        try {
                            short propId = (short) Integer.parseInt(idStr);
                            Image image = FileCache.loadImage(new StringBuffer().append(propId).append("").toString(), category);
                            // The icon is cached only while an image cache exists; shop handlers
                            // drop it when their screen closes.
                            if (image != null && GameState.getInstance().imageCache != null) {
                                GameState.getInstance().imageCache.put(new Integer(propId), image);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (category.equals("states")) {
                        String idStr = filePath.substring(filePath.lastIndexOf('/') + 1, filePath.indexOf('.'));
                        try {
                            short stateId = (short) Integer.parseInt(idStr);
                            if (GameHud.getInstance() != null) {
                                GameHud.getInstance().loadStateImage(stateId);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (category.equals("tile")) {
                        // Tile files load the map image only when a tile image id is set;
                        // otherwise the map image is cleared.
                        if (GameMap.getInstance().tileImageId > 0) {
                            Image tile = FileCache.loadImage(
                                    new StringBuffer().append(GameMap.getInstance().tileImageId).append("").toString(), category);
                            GameMap.getInstance().setMapImage(tile);
                            GameMap.getInstance().setTileReady(true);
                        } else {
                            GameMap.getInstance().setMapImage(null);
                        }
                    }
                    // Runs last, after every category-specific step.
                    FileCache.finish(filePath, saveTarget);
                    return commandId;
                }

                // Notice list with values
                case 0x5D25: {
                    int count = dis.readInt();
                    // With notices, the overlay closes and dialog -53 lists them under entry 89;
                    // with none, notices are requested again.
                    if (count > 0) {
                        GameState.getInstance().notices = new Vector();
                        for (int i = 0; i < count; i++) {
                            Notice notice = new Notice();
                            notice.id = dis.readInt();
                            notice.title = dis.readUTF();
                            notice.value = dis.readInt();
                            GameState.getInstance().notices.addElement(notice);
                        }
                        if (GameState.getInstance().notices != null) {
                            ScreenManager.getInstance().close(ScreenManager.OVERLAY);
                            ScreenManager.getInstance().open(ScreenManager.DIALOG);
                            DialogManager.getInstance().showList((byte) -53, strings.lookup(89),
                                    GameState.getInstance().notices, (byte) 3, true);
                        }
                        return commandId;
                    }
                    BattleController.getInstance().requestNotices();
                    return commandId;
                }

                case 0x5D26: {
                    String text = dis.readUTF();
                    ChatDialog.getInstance().setText(text);
                    // Uses the same fixed buttons 1, 100, 2 as the non-zero offer state.
                    ChatDialog.getInstance().setButtons(1, 100, 2);
                    return commandId;
                }

                // Contact list
                case 0x5F02: {
                    byte listType = dis.readByte();
                    short count = dis.readShort();
                    Vector contacts = null;
                    if (count > 0) {
                        contacts = new Vector(1, 1);
                        for (short i = 0; i < count; i++) {
                            Packet entry = new Packet();
                            entry.id = dis.readInt();
                            entry.name = dis.readUTF();
                            entry.online = dis.readByte() == 1;
                            // Online entries carry icon, level and gender; offline entries skip a
                            // byte and a short, keeping the same length.
                            if (entry.online) {
                                entry.setIcon(dis.readByte());
                                entry.level = dis.readShort();
                                entry.male = dis.readByte() == 1;
                            } else {
                                dis.readByte();
                                dis.readShort();
                            }
                            // Entries are inserted through addOrdered rather than appended in wire
                            // order.
                            PacketProcessor.getInstance().addOrdered(contacts, entry);
                        }
                    }
                    int screenId = 0;
                    // List 1 shows on menu -31 and returns early when empty; list 2 uses menu -32
                    // and list 3 menu -33.
                    if (listType == 1) {
                        if (GameHud.getInstance().isMenuOpen(-31)) {
                            MenuScreen.getInstance().showContacts(contacts, true);
                        }
                        if (count == 0) {
                            return commandId;
                        }
                    } else if (listType == 2) {
                        screenId = -32;
                    } else if (listType == 3) {
                        screenId = -33;
                    }
                    if (GameHud.getInstance().isMenuOpen(screenId)) {
                        MenuScreen.getInstance().showContacts(contacts, true);
                    }
                    return commandId;
                }

                // Contact added
                case 0x5F03: {
                    byte listType = dis.readByte();
                    Packet entry = new Packet();
                    entry.id = dis.readInt();
                    entry.name = dis.readUTF();
                    entry.online = true;
                    entry.setIcon(dis.readByte());
                    entry.level = dis.readShort();
                    entry.male = dis.readByte() == 1;
                    int screenId = 0;
                    // Each list type uses the same tip (entries 85 and 86 around the name) and
                    // picks its menu id.
                    if (listType == 1) {
                        screenId = -31;
                        GameContext.getInstance().showColoredTip(new StringBuffer().append(strings.lookup(85))
                                .append(entry.name).append(strings.lookup(86)).toString(), 0xFDF0BA);
                    } else if (listType == 2) {
                        screenId = -32;
                        GameContext.getInstance().showColoredTip(new StringBuffer().append(strings.lookup(85))
                                .append(entry.name).append(strings.lookup(86)).toString(), 0xFDF0BA);
                    } else if (listType == 3) {
                        screenId = -33;
                        GameContext.getInstance().showColoredTip(new StringBuffer().append(strings.lookup(85))
                                .append(entry.name).append(strings.lookup(86)).toString(), 0xFDF0BA);
                    }
                    if (GameHud.getInstance().isMenuOpen(screenId)) {
                        if (GameState.getInstance().detailList == null) {
                            GameState.getInstance().detailList = new Vector(1, 1);
                        }
                        // Pages hold 20 rows: 21 entries give (21 - 1) / 20 + 1 = 2 pages; the
                        // total is computed again after the insert.
                        GameState.getInstance().pageTotal = (short) ((GameState.getInstance().detailList.size() - 1) / 20 + 1);
                        GameState.getInstance().detailList.addElement(entry);
                        // Online contacts go to the top
                        if (entry.online) {
                            Packet last = (Packet) GameState.getInstance().detailList.elementAt(
                                    GameState.getInstance().detailList.size() - 1);
                            GameState.getInstance().detailList.removeElementAt(GameState.getInstance().detailList.size() - 1);
                            GameState.getInstance().detailList.insertElementAt(last, 0);
                        }
                        GameState.getInstance().pageTotal = (short) ((GameState.getInstance().detailList.size() - 1) / 20 + 1);
                        // Visible rows are the list size capped at 20.
                        MenuScreen.getInstance().visibleRows = (short) (GameState.getInstance().detailList.size() > 20
                                ? 20 : GameState.getInstance().detailList.size());
                    }
                    return commandId;
                }

                default:
                    // Unknown command ids are returned without reading any payload.
                    return commandId;
            }
        } catch (Exception e) {
            // Any failure, such as a payload ending early or a missing singleton, is printed and
            // ends the dispatch; state written before the failure remains.
            e.printStackTrace();
            return commandId;
        }
    }
}
