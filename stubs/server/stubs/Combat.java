package stubs;

import java.io.DataInputStream;
import java.io.IOException;

import unnamed.BattleController;

/** The stand-in server's answers about combat, death and revival, skills and buffs (J10, J11). */
class Combat {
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
            case BattleController.REVIVE: {
                World.Actor p = c.player;
                byte mode = req.readByte();
                world.record(c, code, new Object[] {new Byte(mode)});
                if (p != null && p.dead) {
                    int[] m = World.map(p.map);
                    p.dead = false;
                    p.hp = p.maxHp;
                    p.mp = p.maxMp;
                    p.x = m[3];
                    p.y = m[4];
                    Out revive = new Out(0x0410).i(p.id).i(p.hp).i(p.maxHp).i(p.mp).i(p.maxMp).b(p.x).b(p.y);
                    c.add(revive);
                    world.tellOthers(p, revive);
                } else {
                    c.ack();
                }
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * The player hits a monster: every fourth blow misses; the damage is the attack less the
     * defence, a tenth of it more or less. A monster that dies gives exp and gold, drops a thing
     * and comes back later.
     */
    static void attack(World world, Client c, World.Actor target) {
        World.Actor p = c.player;
        if (p == null || target == null || target.kind != 3 || target.dead || target.map != p.map) {
            c.ack();
            return;
        }
        Out swing = new Out(0x1C16).b(2).i(p.id).b(3).i(target.id).s(0).s(0);
        c.add(swing);
        world.tellOthers(p, swing);
        if (++world.tick % 4 == 0) {
            c.add(new Out(0x1C13).b(3).i(target.id));
            return;
        }
        int damage = Math.max(1, p.attack - target.defense + world.random.nextInt(3) - 1);
        target.hp = Math.max(0, target.hp - damage);
        Out hit = new Out(0x1C12).b(3).i(target.id).i(target.hp).i(-damage).b(1).b(0);
        c.add(hit);
        world.tellOthers(p, hit);
        if (target.hp == 0) {
            target.dead = true;
            Out death = new Out(0x1C11).b(3).i(target.id).b(4);
            c.add(death);
            world.tellOthers(p, death);
            p.exp += 30;
            p.gold += 10;
            c.add(new Out(0x0404).b(1).i(30).i(p.exp).i(p.expMax));
            c.add(new Out(0x0403).b(1).i(10));
            if (p.exp >= p.expMax) {
                p.level++;
                p.exp -= p.expMax;
                p.maxHp += 20;
                p.hp = p.maxHp;
                p.mp = p.maxMp;
                c.add(new Out(0x0402).i(p.id).s(p.level).i(p.maxHp).i(p.maxMp).s(1));
            }
            c.add(new Out(0x2D17).i(world.server.newId()).u("").b(target.x).b(target.y).s(1).b(1));
        } else {
            counter(world, target, p);
        }
    }

    /** A monster hits back; a player at no HP dies and is offered the revive point (0x0C02). */
    static void counter(World world, World.Actor monster, World.Actor p) {
        int damage = Math.max(1, monster.attack - p.defense);
        p.hp = Math.max(0, p.hp - damage);
        Out hit = new Out(0x1C12).b(2).i(p.id).i(p.hp).i(-damage).b(1).b(0);
        p.owner.add(new Out(0x1C16).b(3).i(monster.id).b(2).i(p.id).s(0).s(0));
        p.owner.add(hit);
        world.tellOthers(p, hit);
        if (p.hp == 0) {
            p.dead = true;
            Out death = new Out(0x1C11).b(2).i(p.id).b(4);
            p.owner.add(death);
            world.tellOthers(p, death);
            p.owner.add(new Out(0x0C02).u(""));
        }
    }

}
