package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A character on the map (entity kind 2: other players and monsters); the base class of PlayerCharacter. */
public class MapActor extends Role {

    // Body sprite sequences: sequence = action * 4 + facing index (0 up, 1 down, 2 left, 3 right).
    static final byte ACT_STAND = 0, ACT_WALK = 1, ACT_ATTACK = 2, ACT_CAST = 3, ACT_DEAD = 4, ACT_HURT = 5;
    /** Ticks an action animation started by queueAction(int, byte, int) lasts. */
    static final byte ACTION_TICKS = 8;
    /**
     * Length of every per-slot array below; PART_FOLDERS and PART_GROUPS must keep exactly this
     * many entries, one per slot.
     */
    static final int PART_COUNT = 13;
    /** Part slots drawn back to front; -1 is the body. 2 head, 3/8 armour, 5/9/10 weapon, 6 mount, 11/12 skill effects. */
    private static final byte[] DRAW_ORDER = { 6, 8, -1, 3, 2, 5, 9, 10, 11, 12 };
    /**
     * Indexed by part slot. An empty folder marks a slot with no equipment art, so slots 0, 1, 4
     * and 7 are never drawn from here.
     */
    private static final String[] PART_FOLDERS = { "", "", "head", "equip", "", "weapon", "mount", "", "equip", "weapon", "weapon", "skill", "skill" };
    private static final byte[] PART_GROUPS = { 0, 0, 5, 5, 0, 6, 5, 0, 5, 6, 6, 7, 7 };
    /** Default armour {frame, image} per job 1..4, used when a role's own parts cannot be loaded. */
    private static final short[][] DEFAULT_EQUIP = { { 101, 101 }, { 201, 201 }, { 301, 301 }, { 401, 401 } };
    /** Default weapon {frame, image} per weapon type 1..4. */
    private static final short[][] DEFAULT_WEAPON = { { 501, 501 }, { 502, 502 }, { 503, 503 }, { 504, 504 } };

    /** Role reference of the last item read with an actor (PacketProcessor.readCharacter). */
    public static int dropId;
    /** Message table shared by the actor classes (PlayerCharacter reads its notices from it). */
    public static BinDict sharedStrings = roleDict;

    // appearance
    public byte jobIndex, styleIndex, variantIndex;
    public short weaponId = -1;
    public String equipKey, equipName, weaponKey, weaponName;
    private AnimatedSprite[] parts = new AnimatedSprite[PART_COUNT];
    private short[][] partIds = new short[PART_COUNT][];
    private String[] partKeys = new String[PART_COUNT];
    private boolean[] hiddenParts = new boolean[PART_COUNT];
    /**
     * Look codes are at least 111 once a job is known, so -1 makes the first buildLook always load
     * the body.
     */
    private int builtLook = -1;
    /** Prefix of this role's sprite cache keys (a snapshot must not share the original's sprites). */
    private String keyTag = "";
    /** Set once the map drives the role through refresh(); animate() then leaves the work to it. */
    private boolean mapDriven;
    /** Action animation shown instead of the state's own (-1 none). */
    private byte bodyAction = -1;
    /**
     * Counted down once per tick in onTickStep; the action ends when it reaches 0.
     */
    private int bodyTicks;
    /** One-shot effect played over the body by playAnimation. */
    private AnimatedSprite castEffect;
    /**
     * Milliseconds, not ticks; onTickStep subtracts the elapsed ms and it may go below 0.
     */
    private int hitTimer;

    // map view
    public byte row;
    public int width = 24;
    public int screenX;
    public byte direction;
    public byte fromX, fromY;
    public boolean movedFlag;

    // overhead sprites
    public AnimatedSprite auraSprite, bubble;
    public boolean showAura, showBubble;

    // labels
    public byte nameStyle = -1;
    public String titleText;
    public boolean locked;

    // state and flags
    public byte status;
    public boolean statusTimed;
    public boolean busy, changed, removed, protectedFlag, enabled, frozen, inBattle, autoMode;
    public boolean connected = true;
    public boolean targeting;
    public int targetCode = -1;
    public int keyGroup;
    public int groupId, pendingAction, pendingTargets, hpBarTimer, levelUpState, selectedId = -1;
    public byte teamId, wearLevel;
    public int wearMode, gender;
    public byte side, campId;
    public int classId, profession;
    public short actionCode;

    // skill in progress
    public int skillTargetId, skillTargetType, releaseTime;
    public boolean isSkillReady, hasHitEffect;

    // attributes (0x0401)
    public int expMax, honor, attackMin, attackMax, magicAttackMin, magicAttackMax, magicDefense;
    public int hitRate, dodgeRate, critRate, blockRate, speedRate, resistance;
    public int fireResist, iceResist, poisonResist, thunderResist, fireAttack, iceAttack;
    public short vitality, intelligence, spirit, vipLevel, skillPoints;
    public String guildName, titleName, spouseName, mapName, className, note, teamName, nickname;

    public MapActor() {
        setUp(2, 24, 48);
        // ticks per one-tile step (Role.enterMove moves it into savedDelay)
        delay = 4;
        initialized = true;
        alive = true;
        caption = "";
        // one tile under its feet: the footprint the range and path checks of an attack read
        height = 1;
    }

    // ---- appearance -------------------------------------------------------------------------

    /** Default armour {frame, image} for a job (1-based). */
    public static short[] equipPos(byte job) {
        // A job outside 1..4 falls back to job 1's entry, so job 0 or 7 both give {101, 101}.
        int i = job < 1 || job > DEFAULT_EQUIP.length ? 0 : job - 1;
        // A fresh array each call, so a caller that changes it cannot alter the table.
        return new short[] { DEFAULT_EQUIP[i][0], DEFAULT_EQUIP[i][1] };
    }

    /** Default weapon {frame, image} for a weapon type (1-based). */
    public static short[] weaponPos(int weaponType) {
        int i = weaponType < 1 || weaponType > DEFAULT_WEAPON.length ? 0 : weaponType - 1;
        return new short[] { DEFAULT_WEAPON[i][0], DEFAULT_WEAPON[i][1] };
    }

    /**
     * Sets equipment part slot to the animation frame and image ids; -1 or 0 clears it. Returns the
     * part's animation data, or null when the slot is cleared or its data cannot be found.
     */
    public Sprite setPart(int part, short frame, short image) {
        if (part < 0 || part >= PART_COUNT) {
            return null;
        }
        // Either id at 0 or below clears the slot, and also drops the equip or weapon names when
        // the slot is 3 or 5.
        if (frame <= 0 || image <= 0) {
            parts[part] = null;
            partIds[part] = null;
            if (part == 3) {
                equipKey = equipName = null;
            } else if (part == 5) {
                weaponKey = weaponName = null;
            }
            return null;
        }
        String folder = PART_FOLDERS[part];
        partIds[part] = new short[] { frame, image };
        if (part == 3) {
            equipKey = frame + ".anu";
            equipName = "" + image;
        } else if (part == 5) {
            weaponKey = frame + ".anu";
            weaponName = "" + image;
        }
        // keyTag is part of the cache key, so a snapshot ("copy") gets its own sprite instead of
        // sharing and re-sequencing the original's.
        parts[part] = ResourceLoader.loadSprite(PART_GROUPS[part], buildKey(keyTag + "part" + part + "_" + frame + "_" + image),
                "" + frame, "" + image, folder);
        // Forced, so a newly loaded part starts on the body's current sequence instead of its
        // first.
        syncPart(parts[part], true);
        // The return value is a separate load of the same .anu data and does not affect what is
        // drawn.
        return Sprite.loadAnimation(PART_GROUPS[part], "/" + folder + "/" + frame + ".anu");
    }

    /** Sets the look indexes' body and queues state/facing (force 1 replays it even when idle). */
    public void setLook(byte state, byte facing, byte force) {
        // The body is rebuilt first so the queued state is applied to the current body sprite.
        buildLook();
        queueAction(state, facing, force);
    }

    /** Reads the appearance block that follows a role entry (role list): job, armour, weapon parts. */
    public void readState(DataInputStream in) throws IOException {
        // The read order is fixed by the stream: stage, then frame/image pairs for slots 3, 8 and
        // 2. Java evaluates the arguments left to right, so each first short is the frame.
        stage = in.readByte();
        setPart(3, in.readShort(), in.readShort());
        setPart(8, in.readShort(), in.readShort());
        setPart(2, in.readShort(), in.readShort());
        // A positive flag byte means a weapon block follows: the weapon id, then pairs for slots
        // 9, 5 and 10. Zero or less leaves the weapon slots as they were.
        if (in.readByte() > 0) {
            weaponId = in.readShort();
            setPart(9, in.readShort(), in.readShort());
            setPart(5, in.readShort(), in.readShort());
            setPart(10, in.readShort(), in.readShort());
        }
        syncView();
    }

    /** A detached copy with the same look and labels, standing; used for previews in menus. */
    public MapActor snapshot() {
        MapActor copy = new MapActor();
        // Set before any sprite is loaded so that every cache key of the copy differs from the
        // original's.
        copy.keyTag = "copy";
        copy.roleId = roleId;
        copy.label = label;
        copy.name = name;
        copy.level = level;
        copy.stage = stage;
        copy.jobIndex = jobIndex;
        copy.styleIndex = styleIndex;
        copy.variantIndex = variantIndex;
        copy.weaponId = weaponId;
        copy.facing = facing;
        copy.buildLook();
        for (int i = 0; i < PART_COUNT; i++) {
            // Slots with a partKeys entry hold buff effects, not equipment, and are not carried
            // into the copy.
            if (partIds[i] != null && partKeys[i] == null) {
                copy.setPart(i, partIds[i][0], partIds[i][1]);
            }
        }
        copy.syncView();
        return copy;
    }

    private void buildLook() {
        // Without a job index the stage stands in for the job. A job still at 0 or below loads
        // nothing and keeps the current body.
        int job = jobIndex > 0 ? jobIndex : stage;
        // Style and variant at 0 count as 1. For example, job 2, style 0, variant 3 gives 213.
        // Codes stay distinct only while style and variant are 1..9.
        int look = job * 100 + (styleIndex > 0 ? styleIndex : 1) * 10 + (variantIndex > 0 ? variantIndex : 1);
        if (look == builtLook || job <= 0) {
            return;
        }
        builtLook = look;
        sprite = ResourceLoader.loadSprite(3, buildKey(keyTag + "body" + look), "" + job, "" + look, "body");
        syncPart(sprite, true);
    }

    /** Faction of a role: its camp (rank); roles without a camp take their flag instead. */
    public byte factionOf(byte rank, byte flag) {
        // A non-zero rank always wins. The flag is used only when the rank is 0.
        return rank != 0 ? rank : flag;
    }

    public void setFaction(byte value) {
        // The three fields are always written together and hold the same value.
        faction = value;
        side = value;
        campId = value;
    }

    public boolean hasMount() {
        return parts[6] != null;
    }

    public void setPartHidden(int part, boolean hidden) {
        if (part >= 0 && part < PART_COUNT) {
            hiddenParts[part] = hidden;
        }
    }

    /** Ends an action animation and shows every part again; force re-applies the state frame. */
    public void resetAnimation(boolean force) {
        bodyAction = -1;
        bodyTicks = 0;
        for (int i = 0; i < PART_COUNT; i++) {
            hiddenParts[i] = false;
        }
        refresh(force);
    }

    /** Body action for a skill animation id; ids below 2 give the plain attack. */
    public byte mapAnimation(int animId) {
        // Ids 2..127 are passed through as the body action, so the byte cast cannot wrap. Anything
        // else gives the plain attack.
        if (animId < 2 || animId > 127) {
            return ACT_ATTACK;
        }
        return (byte) animId;
    }

    /**
     * Type 3 plays the action animation in place (the state machine keeps its state) and returns its
     * length in ticks; other types are queued as usual and give 0.
     */
    public byte queueAction(int type, byte anim, int flag) {
        if (type != 3) {
            // Delegates to Role's byte overload. type and flag are narrowed to bytes there.
            queueAction((byte) type, anim, (byte) flag);
            return 0;
        }
        // Set before refresh so that getFrameIndex picks the action instead of the state's
        // sequence.
        bodyAction = anim;
        bodyTicks = ACTION_TICKS;
        refresh(true);
        if (sprite != null) {
            sprite.setLoops(1);
            sprite.restart();
        }
        return ACTION_TICKS;
    }

    public boolean isAnimEnd() {
        // While an in-place action runs, its end is decided by the tick count and not by the
        // sprite.
        if (bodyAction >= 0) {
            return bodyTicks <= 0;
        }
        return sprite == null || sprite.isFinished();
    }

    /** Plays the one-shot effect animation over the body. */
    public void playAnimation(byte anim) {
        castEffect = ResourceLoader.loadSprite(7, buildKey(keyTag + "anim" + anim), "" + anim, "" + anim, "skill");
        if (castEffect != null) {
            castEffect.setLoops(1);
            castEffect.setAction(0);
        }
    }

    /** Puts a buff effect on part slot 11 or 12 (Role.skillEffectId); -1 gives none. */
    public AnimatedSprite spawnEffect(int slot, int id, int level) {
        if (slot < 0 || slot >= PART_COUNT) {
            return null;
        }
        AnimatedSprite effect = ResourceLoader.loadSprite(7, keyOf(id), "" + level, "" + id, "skill");
        // A null effect still replaces the slot and records its key, so an earlier effect in the
        // slot is dropped.
        parts[slot] = effect;
        // The key marks the slot as an effect: refresh leaves its sequence alone, drawBody shows
        // it after death, snapshot skips it, and removeBuff clears it.
        partKeys[slot] = keyOf(id);
        if (effect != null) {
            effect.setLoops(1);
            effect.setAction(getBonus());
        }
        return effect;
    }

    public void removeBuff(String key) {
        super.removeBuff(key);
        for (int i = 0; i < PART_COUNT; i++) {
            // key must not be null. Empty slots compare false.
            if (key.equals(partKeys[i])) {
                parts[i] = null;
                partKeys[i] = null;
            }
        }
    }

    /** Icon over the head: layer 1 head icon, 2 effect icon, 3 status icon (cleared while status is 0). */
    public void setAnimation(byte layer, byte seq) {
        // The status icon (layer 3) is cleared while status is 0. The other layers always show.
        setIcon(layer, seq, keyTag, layer != 3 || status != 0);
        if (layer == 3) {
            statusTimed = status == 4 && manaPoints > hitPoints;
        }
    }

    public void showShield() {
        auraSprite = ResourceLoader.loadSprite(3, buildKey(keyTag + "shield"), "shield", "shield", "ingame");
        showAura = auraSprite != null;
    }

    public void hideShield() {
        showAura = false;
        auraSprite = null;
    }

    // ---- labels -----------------------------------------------------------------------------

    public void applyNameStyle(byte style) {
        nameStyle = style;
        // odd styles add the level to the name
        caption = style % 2 == 1 ? label + " " + level : label;
    }

    /** A stall (or similar) title shown over the role; while it is up the role is locked. */
    public void showTitle(String title) {
        titleText = title;
        locked = true;
    }

    public void setTitle(String title) {
        showTitle(title);
    }

    /** Takes the title down again. */
    public void clearTitle() {
        titleText = null;
        locked = false;
    }

    // ---- state machine hooks ----------------------------------------------------------------

    protected void enterStand(byte dir) {
        stand(dir);
    }

    /** Stands facing dir (Role's stand). */
    protected void stand(byte dir) {
        super.enterStand(dir);
    }

    protected void enterMove(byte dir) {
        movedFlag = true;
        startMove(dir);
    }

    protected void startMove(byte dir) {
        super.enterMove(dir);
    }

    protected void moveTick() {
        updateMove();
    }

    protected void updateMove() {
        super.moveTick();
    }

    protected void enterCast(byte dir) {
        startSkill(dir);
    }

    protected void startSkill(byte dir) {
        super.enterCast(dir);
    }

    protected void buffTick() {
        updateSkill();
    }

    protected void updateSkill() {
        super.buffTick();
    }

    protected void onIdleTick() {
        updateIdle();
    }

    protected void updateIdle() {
        // Idle only counts ticks. updateWait relies on the same counter.
        tick++;
    }

    /** State 6 waits for the level-up effect, then stands. */
    protected void waitTick() {
        updateWait();
    }

    protected void updateWait() {
        tick++;
        // a level-up effect that never reports its end is given up after about three seconds
        if (levelUpState == 1 && (levelUpEffect == null || levelUpEffect.isFinished() || tick > 60)) {
            levelUpState = 0;
            actionReady = true;
            stand(facing);
            hideLevelUp();
        }
    }

    /** Action 3: arg 1 is a level-up, any other value plays that body action once. */
    protected void onAction(byte arg) {
        if (arg == 1) {
            showLevelUp();
            levelUpState = 1;
            setState((byte) 6);
            actionReady = false;
        } else {
            bodyAction = arg;
            bodyTicks = ACTION_TICKS;
            setState((byte) 3);
            actionReady = false;
            refresh(true);
        }
    }

    /** State 3 ends when the action animation has run. */
    protected void onAttackEnd() {
        // bodyTicks is counted down by onTickStep. Until it reaches 0 the role stays in state 3.
        if (bodyTicks <= 0) {
            bodyAction = -1;
            actionReady = true;
            stand(facing);
        }
    }

    protected void onHit(byte dir) {
        // The hurt animation is queued with the timer cleared, so isHit is false until addHit sets
        // it again.
        hitTimer = 0;
        stand(dir);
        queueAction(3, ACT_HURT, 1);
    }

    public boolean isHit() {
        return hitTimer > 0;
    }

    public void addHit(int value, byte kind) {
        super.addHit(value, kind);
        // Kind 3 hits do not start the 300 ms hit timer.
        if (kind != 3) {
            hitTimer = 300;
        }
    }

    protected void onDie(byte dir) {
        die(dir);
    }

    /** Death: the role lies down (state 5) and drops its skill and queued moves. */
    protected void die(byte dir) {
        resetSkill();
        lieDown(dir);
    }

    /** State 5: counts the ticks since death (Role draws the body for the first five). */
    protected void onFinish() {
        // Capped at 100 so the counter stops growing. drawBody only needs to know whether it has
        // passed 5.
        if (elapsed < 100) {
            elapsed++;
        }
    }

    /** Revives a dead role on tile (x, y), standing. */
    public void revive(byte x, byte y) {
        // Queued actions from before death are dropped before the role is placed, so none of them
        // run after revival.
        clearActions();
        setTile(x, y);
        elapsed = 0;
        actionReady = true;
        stand(facing);
    }

    public void resetSkill() {
        castBuff = null;
        skillTargetId = 0;
        skillTargetType = 0;
        releaseTime = 0;
        isSkillReady = false;
        hasHitEffect = false;
        inSkill = false;
        bodyAction = -1;
        bodyTicks = 0;
    }

    protected void onTickStep(int ms) {
        // an in-place action animation ends by itself; in state 3 onAttackEnd ends it
        if (bodyTicks > 0 && --bodyTicks == 0 && state != 3) {
            bodyAction = -1;
            refresh(true);
        }
        if (hitTimer > 0) {
            hitTimer -= ms;
        }
        updateTimers(ms);
        syncView();
    }

    /** Per-tick timers of the role (ms since the last tick); the player counts its cooldowns here. */
    protected void updateTimers(int ms) {
        if (hpBarTimer > 0) {
            hpBarTimer -= ms;
        }
    }

    /** Ticks the role for the menus (role select), where no map drives it. */
    public void advance(int ms) {
        tick(ms);
    }

    public void clearQueue(byte type) {
        removeActions(type);
    }

    public boolean isSelectable() {
        return visible && !locked && state != -1;
    }

    // ---- player-only input; these act only on the player ------------------------------------

    public boolean selectTargetAt(byte x, byte y, boolean byPointer, boolean exactTile, byte filter) {
        // Roles other than the player never select and return false.
        return this instanceof PlayerCharacter && ((PlayerCharacter) this).selectAt(x, y, byPointer, exactTile, filter);
    }

    public void useSlot(boolean skill, byte slot) {
        if (this instanceof PlayerCharacter) {
            ((PlayerCharacter) this).useQuickSlot(skill, slot);
        }
    }

    public void setTarget(Role role) {
        if (this instanceof PlayerCharacter && role != null) {
            ((PlayerCharacter) this).onSelect(role);
        }
    }

    public void onSelectCreature(Creature creature) {
        setTarget(creature);
    }

    /** Once a second: drops a target that has left the view. */
    public void onSecondTick() {
        if (this instanceof PlayerCharacter) {
            ((PlayerCharacter) this).validateTarget();
        }
    }

    /** The confirm/close key of the target menu. */
    public void onActionKey() {
        if (this instanceof PlayerCharacter) {
            ((PlayerCharacter) this).processMenuKey();
        }
    }

    /** Runs the chosen action on the current target (attack, talk, pick up ...). */
    public void onSecondaryKey() {
        if (this instanceof PlayerCharacter) {
            ((PlayerCharacter) this).processPending();
        }
    }

    /** Stops an interaction whose object went away: stands and, for the player, drops the target. */
    public void cancelInteraction() {
        // Queued type 1 actions are removed before a type 0 action with the current facing is
        // queued.
        removeActions((byte) 1);
        addAction((byte) 0, facing);
        if (this instanceof PlayerCharacter) {
            ((PlayerCharacter) this).reset();
        }
    }

    public void dispose() {
        clearActions();
        clearAll();
        for (int i = 0; i < PART_COUNT; i++) {
            parts[i] = null;
        }
        // Clears every overhead and effect sprite. The level-up effect is released through
        // hideLevelUp instead.
        auraSprite = bubble = headIcon = statusIcon = effectIcon = castEffect = null;
        if (levelUpEffect != null) {
            hideLevelUp();
        }
    }

    // ---- per-frame update -------------------------------------------------------------------

    /** Per-frame update after tick: sprites, buffs and floating numbers. */
    public void refresh() {
        // Set for good: from here on animate() does nothing, so parts are not advanced twice per
        // frame.
        mapDriven = true;
        updateAll();
        advanceParts();
        syncView();
    }

    /** Advances the body and part animations where no map refreshes the role (the menus' previews). */
    protected void animate() {
        if (!mapDriven && state != -1) {
            if (sprite != null) {
                sprite.update();
            }
            advanceParts();
        }
    }

    /** Advances everything drawn with the body except the body sprite itself (Role.updateAll does that). */
    private void advanceParts() {
        // A role in state -1 is not shown and none of its animations advance.
        if (state == -1) {
            return;
        }
        for (int i = 0; i < PART_COUNT; i++) {
            if (parts[i] != null) {
                parts[i].update();
            }
        }
        if (castEffect != null) {
            castEffect.update();
            // Dropped once it has played, so drawBody stops drawing it.
            if (castEffect.isFinished()) {
                castEffect = null;
            }
        }
        if (levelUpEffect != null) {
            levelUpEffect.update();
        }
        if (auraSprite != null) {
            auraSprite.update();
        }
        if (statusIcon != null) {
            statusIcon.update();
        }
    }

    public void refresh(boolean force) {
        buildLook();
        super.refresh(force);
        for (int i = 0; i < PART_COUNT; i++) {
            // Effect slots keep the sequence spawnEffect gave them and are not forced onto the
            // body's.
            if (partKeys[i] == null) {
                syncPart(parts[i], force);
            }
        }
    }

    private void syncPart(AnimatedSprite part, boolean force) {
        if (part == null || state == -1) {
            return;
        }
        int frame = getFrameIndex(state, toIndex(facing));
        if (frame < 0) {
            return;
        }
        // Attack (2), state 4 and in-place actions play once. Every other state loops.
        part.setLoops(state == 2 || state == 4 || bodyAction >= 0 ? 1 : -1);
        // Unless forced, the sequence is set only when it differs, so a looping animation is not
        // restarted every frame.
        if (force || part.getAction() != frame) {
            part.setAction(frame);
        }
    }

    /** Body sequence: action (the in-place action, else the state's) times 4 plus the facing index. */
    public int getFrameIndex(int stateIdx, int facingIdx) {
        if (stateIdx == -1) {
            return -1;
        }
        int action = bodyAction >= 0 ? bodyAction : stateIdx == 1 ? ACT_WALK : stateIdx == 2 ? ACT_ATTACK
                : stateIdx == 4 ? ACT_CAST : stateIdx == 5 ? ACT_DEAD : ACT_STAND;
        // A facing outside 0..3 falls back to 1 (down). For example, ACT_HURT facing left gives 5
        // * 4 + 2 = 22.
        return action * 4 + (facingIdx < 0 || facingIdx > 3 ? 1 : facingIdx);
    }

    /** Fields derived from the position and look, kept for the HUD. */
    private void syncView() {
        row = tileY;
        fromX = tileX;
        fromY = tileY;
        direction = facing;
        width = endX;
        int job = jobIndex > 0 ? jobIndex : stage;
        classId = job;
        profession = job;
        // Two head frames per job, and a variant above 1 takes the second. For example, job 3 with
        // variant 2 gives 5.
        headFrame = job > 0 ? (job - 1) * 2 + (variantIndex > 1 ? 1 : 0) : 0;
        frameIndex = job > 0 ? job - 1 : 0;
        GameState gs = GameState.getInstance();
        // Outside a map there may be no game state. screenX then keeps its last value.
        if (gs != null) {
            screenX = posX - gs.bitmapX;
        }
    }

    // ---- drawing ----------------------------------------------------------------------------

    /** Draws the role on the map: body, numbers rising from it. */
    public void draw(Graphics g) {
        paintBody(g);
        showHeals(g);
        showManaGains(g);
        paintHits(g);
    }

    /** The label layer (name, stall title or hp bar) in display mode labelMode. */
    public void drawAnimation(Graphics g, int labelMode) {
        paintLabel(g, (byte) labelMode);
    }

    public void paintBody(Graphics g) {
        GameState gs = GameState.getInstance();
        // Needs a GameState instance. Roles drawn without one go through drawAt.
        drawBody(g, posX + offsetX - gs.bitmapX, posY + offsetY - gs.bitmapY);
    }

    public void showHeals(Graphics g) {
        GameState gs = GameState.getInstance();
        // Numbers start 14 px right of and 10 px above the feet.
        paintHeals(g, posX + offsetX - gs.bitmapX + 14, posY + offsetY - gs.bitmapY - 10);
    }

    public void showManaGains(Graphics g) {
        GameState gs = GameState.getInstance();
        paintManaGains(g, posX + offsetX - gs.bitmapX + 14, posY + offsetY - gs.bitmapY - 10);
    }

    /** Heal numbers at (x, y). */
    public void paintHeals(Graphics g, int x, int y) {
        if (healEffects != null) {
            drawHeals(g, x, y);
        }
    }

    /** Mana numbers at (x, y). */
    public void paintManaGains(Graphics g, int x, int y) {
        if (manaGainEffects != null) {
            drawManaGains(g, x, y);
        }
    }

    public void paintHits(Graphics g) {
        if (hitEffects != null) {
            super.paintHits(g);
        }
    }

    /** Name, stall title or hp bar over the head, by display mode (4 = hp bar). */
    public void paintLabel(Graphics g, byte style) {
        if (nameStyle != style) {
            applyNameStyle(style);
        }
        GameState gs = GameState.getInstance();
        int x = posX + offsetX - gs.bitmapX;
        // Labels sit 33 px above the feet on a mount and 8 px above otherwise.
        int y = posY + offsetY - gs.bitmapY - (hasMount() ? 33 : 8);
        if (locked) {
            // While locked, even display modes show the title and odd modes show the label, each
            // boxed in its own colour.
            drawLabel(g, style % 2 == 0 ? titleText : label, style % 2 == 0 ? 15326509 : 16777215);
        } else if (style == 4) {
            GameHud.getInstance().drawSmallBar(g, x, y, hitPoints, maxHitPoints, 516456, 429586);
        } else if (style != LoginHelper.hiddenLabelMode) {
            TextRenderer.drawOutlined(g, caption, x, y, 15326509, 7290894, 33);
        }
    }

    /** A boxed text over the head in the given colour. */
    public void drawLabel(Graphics g, String text, int color) {
        if (text == null || text.length() == 0) {
            return;
        }
        GameState gs = GameState.getInstance();
        int x = posX + offsetX - gs.bitmapX;
        int y = posY + offsetY - gs.bitmapY - (hasMount() ? 33 : 8);
        Font font = g.getFont();
        // 6 px of width and 2 px of height padding. For example, a 40 px text in a 12 px font
        // gives a 46 x 14 box from x - 23, with its bottom at y.
        int w = font.stringWidth(text) + 6;
        int h = font.getHeight() + 2;
        g.setColor(0x202020);
        g.fillRect(x - w / 2, y - h, w, h);
        g.setColor(color);
        // MIDP drawRect covers width + 1 by height + 1 pixels, hence the - 1 to match the filled
        // box.
        g.drawRect(x - w / 2, y - h, w - 1, h - 1);
        g.drawString(text, x, y - 1, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /** Draws the body with its parts and effects, (x, y) being the feet in screen pixels. */
    public void drawBody(Graphics g, int x, int y) {
        if (state == -1) {
            return;
        }
        ImageDrawer.setOrigin(drawDepth, x, y);
        // a dead role shows its body only for the first ticks after dying
        boolean bodyShown = state != 5 || elapsed <= 5;
        for (int i = 0; i < DRAW_ORDER.length; i++) {
            int p = DRAW_ORDER[i];
            if (p < 0) {
                // The body is drawn at its place in DRAW_ORDER, so the mount (6) and slot 8 end up
                // behind it and the rest in front.
                if (bodyShown && sprite != null && spriteFrame != -1) {
                    sprite.draw(g, x, y);
                }
            } else if (parts[p] != null && !hiddenParts[p] && (bodyShown || partKeys[p] != null)) {
                parts[p].draw(g, x, y);
            }
        }
        paintEffects(g, x, y);
        if (castEffect != null) {
            castEffect.draw(g, x, y);
        }
        if (levelUpEffect != null) {
            levelUpEffect.draw(g, x, y);
        }
    }

    /** Draws the role at screen position (x, y), e.g. in the role-select preview. */
    public void drawAt(Graphics g, int x, int y) {
        drawBody(g, x, y);
    }
}
