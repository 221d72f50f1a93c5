package unnamed;

/** Skill and buff/effect record: the skill list, quick-bar entries and the timed effects on roles. */
public class BuffRecord {
    public int id;
    public String name;
    public String desc;
    public String key;
    public String extra;
    public String owner;
    /** A skill's kind (1 aimed at a target, else cast on oneself) and target kind (category: 1 a foe, 2 a friend, 3 a dead friend). */
    public byte kind;
    public byte category;
    public byte group;
    public short groupId;
    public byte flags;
    public boolean active;
    public boolean running;
    public boolean follow;
    public boolean fromWorld;
    public boolean permanent;
    public int level;
    public byte tier;
    public byte skill;
    public short icon;
    public short iconId;
    public int animId;
    public byte layer;
    /**
     * A skill's cast time (ms, 0 instant), cost and cost type (which of the three costs
     * readSkill reads), the HP it needs, its range (tiles, 0 anywhere) and lock type (1: a lock
     * on skills stops it), as PlayerCharacter.castSkill checks them.
     */
    public short castTime;
    public short cost;
    public int costType;
    public byte hpRequired;
    public byte range;
    public byte lockType;
    /** The professions that may cast the skill (a single 0: every one). */
    public short[] professionIds;
    public int duration;
    public int durationMs;
    public int maxDuration;
    public int remaining;
    public int remainingMs;
    public int expire;
    public int phase;
    public int repeat;
    public int repeats;
    public short tickRate;
    public int ticks;
    public int count;
    public short total;
    public short value;
    public int valueType;
    public short power;
    public short stepValue;
    public short reqId;
    public int reqValue;
    public short extraValue;
    public byte stackA;
    public byte stackB;
    public byte slot;
    /** The quick-bar row holding this skill, -1 for none (GameHud.refreshSlotLinks). */
    public byte slotIndex = -1;
    public short slotA;
    public byte slotB;
    public short slotC;
    public byte slotD;
    public byte source;
    public byte ownerIndex;
    public byte ownerKind;
    public short posX;
    public short posY;
    public int scaleX;
    public int scaleY;

    public BuffRecord() {
    }

    /** An effect to show on a role: effect id, animation level, kind (0 counted, 1 timed). */
    public BuffRecord(short id, short level, byte kind) {
        this.id = id;
        this.level = level;
        this.kind = kind;
        // A record built here is active from the start.
        this.active = true;
    }

    /**
     * Publishes a record's timer after a reader filled it: new skill records carry the
     * millisecond pair (durationMs/remainingMs), updates carry duration/remaining. The cooldown
     * runs in remaining (of duration): the cast check, the timers and the slot cover read it.
     */
    public static void apply(BuffRecord b) {
        // a record not published before (maxDuration 0) takes the new-record pair; an update to
        // zero clears the timer
        if (b.duration == 0 && b.remaining == 0 && b.maxDuration == 0) {
            // Example of a new skill record: durationMs 5000 and remainingMs 3000 become duration
            // 5000, remaining 3000 and maxDuration 5000.
            b.duration = b.durationMs;
            b.remaining = b.remainingMs;
        } else {
            // Once published (maxDuration above 0), an update of 0/0 takes this branch: it zeroes
            // the millisecond pair, and maxDuration becomes 0.
            b.durationMs = b.duration;
            b.remainingMs = b.remaining;
        }
        // The slot cover divides by maxDuration, so it never falls below what remains.
        b.maxDuration = Math.max(b.duration, b.remaining);
    }
}
