package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import unnamed.BattleController;

/** The stand-in server's answers about combat, death and revival, skills and buffs. */
class Combat {
    /**
     * The skills of a role: id, kind (1 aimed at a target, 0 cast on oneself), target kind (1 a
     * foe, 2 oneself or a friend), MP cost, cooldown (s), power, quick-bar slot of a new role (key =
     * slot + 1, -1 none), buff length (s), cast time (ms), range (tiles), HP needed, lock type (1:
     * stopped by a lock on skills), the level that learns it.
     */
    static final int[][] SKILLS = {{501, 1, 1, 10, 6, 15, 3, 0, 0, 3, 0, 1, 1}, {502, 0, 2, 5, 12, 3, 4, 3, 0, 0, 0, 0, 1},
            {503, 1, 1, 8, 4, 20, -1, 0, 1500, 2, 10, 1, 2}};
    /** The passive skill of the second list. */
    static final int PASSIVE = 601;
    /** Exp a level needs per level reached, and the exp a monster gives per point of its maximum HP. */
    static final int EXP_PER_LEVEL = 100;
    static final int EXP_PER_HP = 3;

    /** "player id/skill id" -> time (ms) the skill is ready again. */
    private static final Hashtable READY = new Hashtable();
    /** player -> {skill id, defence added, end time (ms)} of the buff running on it. */
    private static final Hashtable BUFFS = new Hashtable();
    /** role id -> the skill id on each of the 26 quick-bar slots (0 none). */
    private static final Hashtable BARS = new Hashtable();
    /** player -> its Death, until the revive. */
    private static final Hashtable DEATHS = new Hashtable();
    /** How long (s) the death title (0x0E11) runs; the revive waits for its end. */
    static final int TITLE_SECONDS = 5;

    /** A player's death: who killed it, when its title ends (0 until sent), whether the revive was asked. */
    private static class Death {
        World.Actor killer;
        long titleEnd;
        boolean reviveAsked;
    }

    /** Answers a request of this part; false when the code is not one of them. */
    static boolean handle(World world, Client c, short code, DataInputStream req) throws IOException {
        switch (code) {
            case BattleController.ATTACK: {
                byte type = req.readByte();
                int id = req.readInt();
                world.record(c, code, new Object[] {new Byte(type), new Integer(id)});
                attack(world, c, world.find(id));
                return true;
            }
            case BattleController.SKILL: {
                int skill = req.readInt();
                byte type = req.readByte();
                int id = req.readInt();
                byte facing = req.readByte();
                world.record(c, code, new Object[] {new Integer(skill), new Byte(type), new Integer(id), new Byte(facing)});
                cast(world, c, skill, world.find(id));
                return true;
            }
            case BattleController.STATE_CHANGE: {
                // kind 2 (GameHud.assignSkillSlot): a skill of the list put on a quick-bar slot
                req.mark(8);
                byte kind = req.readByte();
                int id = req.readInt();
                byte slot = req.readByte();
                if (kind != 2) {
                    req.reset();
                    return false;
                }
                world.record(c, code, new Object[] {new Byte(kind), new Integer(id), new Byte(slot)});
                World.Actor p = c.player;
                int[] s = skill(id);
                if (p == null || s == null || s[12] > p.level || slot < 0 || slot >= 26) {
                    c.ack();
                    return true;
                }
                int[] bar = bar(p);
                for (int k = 0; k < 26; k++) {
                    bar[k] = bar[k] == id ? 0 : bar[k];
                }
                bar[slot] = id;
                c.add(Items.quickBar(Items.stock(world, c), p));
                return true;
            }
            case BattleController.PAGE: {
                // the skill screen (61) asked for from the game menu: 0x0420 opens it
                req.mark(1);
                byte menu = req.readByte();
                if (menu != 61 || c.player == null) {
                    req.reset();
                    return false;
                }
                world.record(c, code, new Object[] {new Byte(menu)});
                c.add(new Out(0x0420).i(menu));
                return true;
            }
            case BattleController.REVIVE: {
                World.Actor p = c.player;
                byte mode = req.readByte();
                world.record(c, code, new Object[] {new Byte(mode)});
                if (p != null && p.dead) {
                    // the revive comes once the death title has run (tick)
                    ((Death) DEATHS.get(p)).reviveAsked = true;
                } else {
                    c.ack();
                }
                return true;
            }
            default:
                return false;
        }
    }

    static int[] skill(int id) {
        for (int k = 0; k < SKILLS.length; k++) {
            if (SKILLS[k][0] == id) {
                return SKILLS[k];
            }
        }
        return null;
    }

    /** The player's quick-bar skills, first those of SKILLS it knows. */
    static int[] bar(World.Actor p) {
        int[] bar = (int[]) BARS.get(new Integer(p.id));
        if (bar == null) {
            bar = new int[26];
            for (int k = 0; k < SKILLS.length; k++) {
                if (SKILLS[k][6] >= 0 && SKILLS[k][12] <= p.level) {
                    bar[SKILLS[k][6]] = SKILLS[k][0];
                }
            }
            BARS.put(new Integer(p.id), bar);
        }
        return bar;
    }

    /** The skill on the player's quick-bar slot, or 0. */
    static int skillAt(World.Actor p, int slot) {
        return bar(p)[slot];
    }

    /**
     * 0x0E02, sent on entering before the quick bar that refers to it: the active skills the
     * player's level has learned, the passive one as readPassiveSkill reads it, and no third list.
     */
    static Out skillLists(World.Actor p) {
        int n = 0;
        for (int k = 0; k < SKILLS.length; k++) {
            n += SKILLS[k][12] <= p.level ? 1 : 0;
        }
        Out o = new Out(0x0E02).s(n);
        for (int k = 0; k < SKILLS.length; k++) {
            if (SKILLS[k][12] <= p.level) {
                skillEntry(o, SKILLS[k]);
            }
        }
        o.s(1).i(PASSIVE).u("s" + PASSIVE).b(0).b(0).s(PASSIVE).u("").b(0).s(0).i(0).b(0);
        return o.b(0);
    }

    /**
     * A skill as PacketProcessor.readSkill reads it: no cooldown running, every profession, the
     * cast time, cooldown group (its id), HP needed, range, lock type and the MP cost (the first
     * of the three costs).
     */
    static Out skillEntry(Out o, int[] s) {
        return o.i(s[0]).u("s" + s[0]).b(s[1]).b(s[2]).s(s[0]).u("").b(0).s(0).i(0).b(0).b(0).s(s[8])
                .i(s[4]).i(0).s(s[0]).b(1).s(0).b(s[10]).b(s[9]).b(s[11]).s(0).s(s[3]).b(0).b(0).s(0).s(0)
                .b(0).b(0).b(0).b(0);
    }

    /**
     * The player hits a monster: every fourth blow misses; the damage is the attack less the
     * defence, one more or less.
     */
    static void attack(World world, Client c, World.Actor target) {
        World.Actor p = c.player;
        if (!canHit(p, target)) {
            c.ack();
            return;
        }
        Out swing = new Out(0x1C16).b(2).i(p.id).b(3).i(target.id).s(0).s(0);
        c.add(swing);
        world.tellOthers(p, swing);
        if (++world.tick % 4 == 0) {
            c.add(new Out(0x1C13).b(3).i(target.id));
            hitBack(world, target, p);
            return;
        }
        strike(world, c, target, Math.max(1, p.attack - target.defense + world.random.nextInt(3) - 1));
    }

    static boolean canHit(World.Actor p, World.Actor target) {
        return p != null && !p.dead && target != null && target.kind == 3 && !target.dead && target.map == p.map;
    }

    /**
     * A cast: refused (a harmless answer) when the skill is unknown or not learned yet, still
     * cooling down, costs more MP or needs more HP than the player has. It costs its MP (0x1C15)
     * and starts its cooldown (0x0E09); one aimed at a foe hits it for its power on top of the
     * attack, one cast on oneself adds its power to the defence for the buff's length (0x0E04 marks
     * the skill active, again inactive at the end).
     */
    static void cast(World world, Client c, int id, World.Actor target) {
        World.Actor p = c.player;
        int[] s = skill(id);
        long now = System.currentTimeMillis();
        if (p == null || p.dead || s == null || s[12] > p.level || p.mp < s[3] || p.hp < s[10]
                || now < readyAt(p, id) || s[1] == 1 && !canHit(p, target)) {
            c.ack();
            return;
        }
        p.mp -= s[3];
        READY.put(p.id + "/" + id, new Long(now + s[4] * 1000L));
        c.add(new Out(0x1C15).b(2).i(p.id).i(p.mp).b(1));
        c.add(new Out(0x0E09).i(id).i(s[4]).i(s[4]).s(id).b(0).s(0).s(0).b(0).b(0));
        if (s[1] == 1) {
            Out swing = new Out(0x1C16).b(2).i(p.id).b(3).i(target.id).s(id).s(0);
            c.add(swing);
            world.tellOthers(p, swing);
            strike(world, c, target, Math.max(1, s[5] + p.attack - target.defense));
        } else {
            endBuff(c, p);
            p.defense += s[5];
            BUFFS.put(p, new long[] {id, s[5], now + s[7] * 1000L});
            c.add(skillUpdate(s, p, true));
        }
    }

    static long readyAt(World.Actor p, int id) {
        Long t = (Long) READY.get(p.id + "/" + id);
        return t == null ? 0 : t.longValue();
    }

    /** 0x0E04: the skill's record again (found by its name), active or not, as PacketHandler reads it. */
    static Out skillUpdate(int[] s, World.Actor p, boolean active) {
        return new Out(0x0E04).b(1).u("s" + s[0]).i(s[0]).b(s[1]).b(s[2]).u("").b(0).s(0).i(0).b(0).s(p.level)
                .i(s[4]).s(s[0]).b(0).b(0).s(0).s(0).b(0).b(0).s(0).s(0).b(0).b(0).b(0).b(active ? 1 : 0);
    }

    /** Ends the buff running on the player, if any: the defence goes back and the skill is inactive. */
    static void endBuff(Client c, World.Actor p) {
        long[] b = (long[]) BUFFS.remove(p);
        if (b != null) {
            p.defense -= (int) b[1];
            c.add(skillUpdate(skill((int) b[0]), p, false));
        }
    }

    /** Every second (World.run): buffs whose time is up end. */
    static void tick(World world) {
        long now = System.currentTimeMillis();
        for (int k = 0; k < world.actors.size(); k++) {
            World.Actor a = (World.Actor) world.actors.elementAt(k);
            long[] b = (long[]) BUFFS.get(a);
            if (b != null && a.owner != null && now >= b[2]) {
                endBuff(a.owner, a);
            }
            Death d = (Death) DEATHS.get(a);
            if (d != null && d.titleEnd == 0) {
                // after the death, which the client's own player lies in (state 5) by now: the
                // title (0x0E11), the killer's name over its head on the map
                d.titleEnd = now + TITLE_SECONDS * 1000;
                a.owner.add(new Out(0x0E11).u(d.killer.name).b(1).b(2).i(d.killer.x * 16 + 8).i(d.killer.y * 16 - 32)
                        .s(TITLE_SECONDS));
            } else if (d != null && d.reviveAsked && now >= d.titleEnd) {
                DEATHS.remove(a);
                revive(world, a);
            }
        }
    }

    /** The player back at its map's start, HP and MP full (0x0410), for it and those who see it. */
    private static void revive(World world, World.Actor p) {
        int[] m = World.map(p.map);
        p.dead = false;
        p.hp = p.maxHp;
        p.mp = p.maxMp;
        p.x = m[3];
        p.y = m[4];
        Out revive = new Out(0x0410).i(p.id).i(p.hp).i(p.maxHp).i(p.mp).i(p.maxMp).b(p.x).b(p.y);
        p.owner.add(revive);
        world.tellOthers(p, revive);
    }

    /**
     * Damage to a monster (0x1C12). One that dies (0x1C11) gives exp (0x0404) and gold (0x0403),
     * maybe a level (0x0402), and leaves a drop (0x2D17) for the items part; it comes back later.
     * One that lives hits back.
     */
    static void strike(World world, Client c, World.Actor target, int damage) {
        World.Actor p = c.player;
        target.hp = Math.max(0, target.hp - damage);
        Out hit = new Out(0x1C12).b(3).i(target.id).i(target.hp).i(-damage).b(1).b(0);
        c.add(hit);
        world.tellOthers(p, hit);
        if (target.hp > 0) {
            hitBack(world, target, p);
            return;
        }
        target.dead = true;
        Out death = new Out(0x1C11).b(3).i(target.id).b(4);
        c.add(death);
        world.tellOthers(p, death);
        int exp = target.maxHp * EXP_PER_HP;
        int gold = target.maxHp / 4;
        p.exp += exp;
        p.gold += gold;
        Out up = null;
        if (p.exp >= p.expMax) {
            p.level++;
            p.exp -= p.expMax;
            p.expMax = EXP_PER_LEVEL * p.level;
            p.maxHp += 20;
            p.maxMp += 10;
            p.hp = p.maxHp;
            p.mp = p.maxMp;
            up = new Out(0x0402).i(p.id).s(p.level).i(p.maxHp).i(p.maxMp).s(1);
        }
        c.add(new Out(0x0404).b(1).i(exp).i(p.exp).i(p.expMax));
        c.add(new Out(0x0403).b(1).i(gold));
        if (up != null) {
            c.add(up);
            world.tellOthers(p, up);
            // the skills this level learns (0x0E03, kind 1: readSkill)
            for (int k = 0; k < SKILLS.length; k++) {
                if (SKILLS[k][12] == p.level) {
                    c.add(skillEntry(new Out(0x0E03).b(1), SKILLS[k]));
                }
            }
        }
        Items.Thing d = new Items.Thing();
        d.id = world.server.newId();
        d.kind = Items.KINDS[0][0];
        d.amount = 1;
        d.map = target.map;
        d.x = target.x;
        d.y = target.y;
        Items.state(world).drops.addElement(d);
        world.tellMap(target.map, Items.drop(d));
    }

    /** A monster hits back; a player at no HP dies and is offered the revive point (0x0C02). */
    static void hitBack(World world, World.Actor monster, World.Actor p) {
        int damage = Math.max(1, monster.attack - p.defense);
        p.hp = Math.max(0, p.hp - damage);
        Out hit = new Out(0x1C12).b(2).i(p.id).i(p.hp).i(-damage).b(1).b(0);
        p.owner.add(new Out(0x1C16).b(3).i(monster.id).b(2).i(p.id).s(0).s(0));
        p.owner.add(hit);
        world.tellOthers(p, hit);
        if (p.hp == 0) {
            p.dead = true;
            Death d = new Death();
            d.killer = monster;
            DEATHS.put(p, d);
            endBuff(p.owner, p);
            Out death = new Out(0x1C11).b(2).i(p.id).b(4);
            p.owner.add(death);
            world.tellOthers(p, death);
            p.owner.add(new Out(0x0C02).u("" + p.map));
        }
    }
}
