package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.GameServer;

/** Jobs J10 (combat) and J11 (skills) as a player runs them in one game, the stand-in answering. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
    /** The stand-in's monsters: the weak ones (40 HP) and the strong one (400 HP, hits for 38). */
    private static final int WEAK = 40;
    private static final int STRONG = 400;

    /**
     * Set only by j10a. The methods share one game and run in name order, so each one starts from
     * the state the earlier ones left (level 2, the skills, no target).
     */
    private static GameServer server;

    private static GameState state() {
        return GameState.getInstance();
    }

    private static PlayerCharacter player() {
        return PlayerCharacter.instance;
    }

    /** The HP of a role (Role keeps HP, max HP, MP and max MP as hitPoints, maxHitPoints, manaPoints, maxManaPoints). */
    private static int hp(Role r) {
        return r.hitPoints;
    }

    /**
     * Counts the requests the server has received with this code. Each entry is an Object[] whose
     * element 0 is the Short code.
     */
    private static int count(int code) {
        int n = 0;
        // The server thread adds to received while the test reads it, so the scan holds its lock.
        synchronized (server.received) {
            for (int i = 0; i < server.received.size(); i++) {
                n += ((Short) ((Object[]) server.received.elementAt(i))[0]).shortValue() == code ? 1 : 0;
            }
        }
        return n;
    }

    private static boolean waitFor(Emulator.Condition c) {
        // One 30 s limit for every wait in these tests.
        return Emulator.waitFor(c, 30000);
    }

    /**
     * Presses the target key (#) until a live monster with this max HP is the target (monsters
     * wander in and out of the small view, so this may take a few rounds of the list).
     */
    private static Creature target(final int maxHp) {
        // The deadline is 40 s, because monsters may need several rounds of the target list before
        // a matching one is in view.
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            Role t = state().targetRole;
            // State 5 is the dead state (see die), so a dying monster is never chosen.
            if (state().targetType == 3 && t.maxHitPoints == maxHp && t.state != 5) {
                return (Creature) t;
            }
            Emulator.press('#');
        }
        throw new AssertionError("no monster with " + maxHp + " HP could be chosen");
    }

    /** The monster's HP when castOn pressed the key that cast. */
    private static int castHp;

    /**
     * Chooses a live monster with this max HP (one out of the skill's range when far) and presses
     * the skill's key until the cast goes out: monsters wander, and one that leaves the view while
     * the player walks up is dropped, so the player chooses again and presses again.
     */
    private static Creature castOn(int maxHp, BuffRecord skill, char key, boolean far) {
        // The count is taken before any key press, so only a cast sent by this call ends the wait.
        final int casts = count(BattleController.SKILL);
        for (int round = 0; round < 5; round++) {
            Creature monster = target(maxHp);
            // Only when far: keeps choosing again, up to 30 presses, while the monster is still
            // within the skill's range. After 30 it goes ahead in range.
            for (int i = 0; i < 30 && far && player().isWithinRange(monster.tileX, monster.tileY, skill.range, monster.height); i++) {
                Emulator.press('#');
                monster = target(maxHp);
            }
            // The HP is taken just before the key, so the caller can tell the damage from this
            // cast alone.
            castHp = hp(monster);
            Emulator.press(key);
            // Each round gets 10 s. After five rounds with no cast the test fails.
            if (Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    return count(BattleController.SKILL) > casts;
                }
            }, 10000)) {
                return monster;
            }
        }
        throw new AssertionError("skill " + skill.id + " was not cast");
    }

    /** The action key: the first press opens the action overlay (-30), a press while it is up acts. */
    private static void act() {
        // Read before pressing: with the overlay already up, one press acts, and otherwise a
        // second press is needed.
        boolean open = GameHud.getInstance().isActiveAction(-30);
        Emulator.press(Emulator.FIRE);
        if (!open) {
            Emulator.press(Emulator.FIRE);
        }
    }

    /** The back key drops the target (PlayerCharacter.processMenuKey). */
    private static void dropTarget() {
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(waitFor(new Emulator.Condition() {
            public boolean holds() {
                return state().targetId == -1;
            }
        }));
    }

    @Test
    public void j10aAttackKillsAMonsterForExpGoldALevelAndADrop() throws Exception {
        server = Emulator.start();
        Emulator.enterWorld();
        final Creature monster = target(WEAK);
        assertEquals(5, GameHud.getInstance().pendingArgs[1]);
        final int gold = PlayerCharacter.instance.gold;
        act();
        // the player walks up and hits; the monster's HP falls with floating numbers and it hits back
        assertTrue(waitFor(new Emulator.Condition() {
            public boolean holds() {
                return hp(monster) < WEAK && !monster.hitEffects.isEmpty() && hp(player()) < ((Role) player()).maxHitPoints;
            }
        }));
        // Element 2 of the attack request carries the target's role id.
        assertEquals(new Integer(monster.roleId), server.lastRequest(BattleController.ATTACK)[2]);
        assertTrue(waitFor(new Emulator.Condition() {
            public boolean holds() {
                return monster.state == 5;
            }
        }));
        // one key press, several blows: the auto-attack timer repeated the attack
        assertTrue(count(BattleController.ATTACK) >= 3);
        assertTrue(waitFor(new Emulator.Condition() {
            public boolean holds() {
                return ((Role) player()).level == 2;
            }
        }));
        assertTrue(PlayerCharacter.instance.gold > gold);
        // 120 exp for a 40 HP monster: level 2 (100) reached, 20 over, 200 needed for the next
        assertEquals(20, player().exp);
        assertEquals(200, player().expMax);
        // the new level brought full HP
        assertEquals(hp(player()), ((Role) player()).maxHitPoints);
        assertTrue(waitFor(new Emulator.Condition() {
            public boolean holds() {
                return dropAt(monster.tileX, monster.tileY) != null;
            }
        }));
        // Leaves no target, which j10b asserts on entry.
        dropTarget();
    }

    private static Projectile dropAt(int x, int y) {
        // Decorations can still be null when no drop has happened yet.
        if (state().decorations == null) {
            return null;
        }
        for (Enumeration e = state().decorations.elements(); e.hasMoreElements();) {
            Projectile d = (Projectile) e.nextElement();
            // Only an active drop on the monster's own tile counts.
            if (d.tileX == x && d.tileY == y && d.active) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void j10bNoAttackWithNoTargetOrOnAFriendlyPlayer() {
        // no target: the action key offers nothing and sends nothing
        assertEquals(-1, state().targetId);
        assertEquals(100, GameHud.getInstance().pendingArgs[1]);
        int attacks = count(BattleController.ATTACK);
        act();
        act();
        // This condition never holds, so this is a fixed 1 s pause that gives any stray attack
        // request time to reach the server.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return false;
            }
        }, 1000);
        assertEquals(attacks, count(BattleController.ATTACK));
        // another player of the same side, off a PvP map, is offered the player menu (4), not an attack
        for (int i = 0; i < 30 && state().targetType != 2; i++) {
            Emulator.press('#');
        }
        assertEquals(2, state().targetType);
        assertFalse(state().targetRole.alive);
        assertEquals(4, GameHud.getInstance().pendingArgs[1]);
        dropTarget();
    }

    @Test
    public void j10cThePlayerDiesAndIsRevivedAtTheStart() {
        // The baseline lets revived check an exact count: one more after the first death, two more
        // after the second.
        int revives = count(BattleController.REVIVE);
        die();
        // while the player lies dead its death title (0x0E11) is drawn, its time counting down
        assertTrue(waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameHud.getInstance().activeTitle != null && player().state == 5
                        && GameState.titleTimeLeft > 0 && GameState.titleTimeLeft < GameState.titleTime;
            }
        }));
        assertEquals(5000, GameState.titleTime);
        assertEquals(2, GameHud.getInstance().subtype);
        // no question wanted: 0x0C02 sent the revive request at once; 0x0410 puts the player back
        // once the title has run, and ends the title
        revived(revives + 1);
        assertTrue(waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameHud.getInstance().activeTitle == null;
            }
        }));
        assertEquals(3, player().tileX);
        assertEquals(3, player().tileY);
        assertEquals(((Role) player()).maxHitPoints, hp(player()));
        // the death notice only closes: the game goes on
        Emulator.press(Emulator.FIRE);
        assertTrue(waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameContext.getInstance().activeDialog == null;
            }
        }));
        // Mode 1 is what enterWorld takes as being in the world.
        assertEquals(1, Fonts.mode);
        // with the question wanted, the revive point's dialog (11) gives way to the death notice,
        // which answers it as dismissed: the revive is asked for all the same
        LoginHelper.askRevive = true;
        // The finally block resets the flag, so later tests never get the question, even if this
        // part fails.
        try {
            die();
            revived(revives + 2);
        } finally {
            LoginHelper.askRevive = false;
        }
        // Closes the second death notice.
        Emulator.press(Emulator.FIRE);
    }

    /** The death notice (dialog 6) is up, the revive request was sent and 0x0410 brought the player back. */
    private static void revived(final int revives) {
        assertTrue(waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameContext.getInstance().activeDialog != null && DialogManager.getInstance().dialogType == 6
                        && count(BattleController.REVIVE) == revives && player().state != 5;
            }
        }));
    }

    /**
     * Attacks the strong monster until it kills the player (again when, walking up, the player
     * took another monster that came near as the target).
     */
    private static void die() {
        final Emulator.Condition dead = new Emulator.Condition() {
            public boolean holds() {
                return player().state == 5;
            }
        };
        // At most three rounds. A round ends early when another monster became the target while
        // walking up.
        for (int i = 0; i < 3 && !dead.holds(); i++) {
            target(STRONG);
            act();
            Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    // Stops waiting as soon as the strong monster is no longer the target, so the
                    // loop can choose it again.
                    return player().state == 5 || state().targetRole == null || state().targetRole.maxHitPoints != STRONG;
                }
            }, 30000);
        }
        // the target is dropped just after the death state is set
        assertTrue(waitFor(new Emulator.Condition() {
            public boolean holds() {
                return dead.holds() && hp(player()) == 0 && state().targetId == -1;
            }
        }));
    }

    /**
     * A role turns to its target by all the tile pairs of their sizes (three here): down to one
     * three rows below and two columns to the right, left to one a column to its left.
     */
    @Test
    public void j10dARoleOfThreeTilesTurnsToItsTarget() {
        assertEquals(2, GameHud.getInstance().chooseDirection((byte) 3, (byte) 5, (byte) 3, (byte) 5, (byte) 8, (byte) 3));
        assertEquals(3, GameHud.getInstance().chooseDirection((byte) 4, (byte) 5, (byte) 3, (byte) 3, (byte) 5, (byte) 3));
    }

    @Test
    public void j11aSkillListsAndQuickBarArriveOnEntering() {
        // the third skill came with level 2 (0x0E03), on no key
        assertEquals(3, state().inventory.size());
        assertEquals(-1, ((BuffRecord) state().inventory.elementAt(2)).slotIndex);
        assertEquals(1, state().bag.size());
        // keys 4 and 5 (quick-bar rows 3 and 4) hold the two skills, linked to their places in the list
        for (int row = 3; row <= 4; row++) {
            // Quick-bar columns used here: [0] the skill id and [3] its index in inventory.
            assertEquals(2, state().slotData[row][4]);
            BuffRecord skill = (BuffRecord) state().inventory.elementAt(state().slotData[row][3]);
            assertEquals(state().slotData[row][0], skill.id);
            assertEquals(row, skill.slotIndex);
        }
    }

    @Test
    public void j11bASkillOnATargetCostsMpAndCoolsDownAndIsRefusedMeanwhile() {
        // Key 4 is quick-bar row 3.
        final BuffRecord skill = (BuffRecord) state().inventory.elementAt(state().slotData[3][3]);
        final int mp = ((Role) player()).manaPoints;
        final Creature monster = castOn(WEAK, skill, '4', false);
        assertTrue(waitFor(new Emulator.Condition() {
            public boolean holds() {
                return ((Role) player()).manaPoints < mp && hp(monster) < castHp;
            }
        }));
        Object[] cast = server.lastRequest(BattleController.SKILL);
        assertEquals(new Integer(skill.id), cast[1]);
        // The byte differs by target kind: 3 for this monster, 2 for a cast on the player in j11c.
        assertEquals(new Byte((byte) 3), cast[2]);
        assertEquals(new Integer(monster.roleId), cast[3]);
        // Exactly the skill's cost is taken, no more.
        assertEquals(mp - skill.cost, ((Role) player()).manaPoints);
        assertTrue(skill.remaining > 0);
        // the cast is over and the global delay too, but the skill still cools down: the key is
        // refused and nothing is sent
        assertTrue(waitFor(new Emulator.Condition() {
            public boolean holds() {
                return player().skillDelay <= 0 && player().state == 0;
            }
        }));
        assertTrue(skill.remaining > 0);
        int casts = count(BattleController.SKILL);
        // Pressed during the cooldown. Neither the request count nor the remaining time may
        // change.
        Emulator.press('4');
        assertTrue(skill.remaining > 0);
        assertEquals(casts, count(BattleController.SKILL));
        // once the cooldown has run out the skill goes again
        assertTrue(waitFor(new Emulator.Condition() {
            public boolean holds() {
                return skill.remaining <= 0 && player().skillDelay <= 0;
            }
        }));
        castOn(WEAK, skill, '4', false);
        // castOn returns only once the count has risen, so exactly one more cast means none went
        // out while the skill was refused.
        assertEquals(casts + 1, count(BattleController.SKILL));
    }

    @Test
    public void j11cABuffOnOneselfRunsItsTimeAndEnds() {
        // Key 5 is quick-bar row 4.
        final BuffRecord buff = (BuffRecord) state().inventory.elementAt(state().slotData[4][3]);
        assertFalse(buff.active);
        // after the last cast the player waits out the global skill delay
        assertTrue(waitFor(new Emulator.Condition() {
            public boolean holds() {
                return player().skillDelay <= 0 && player().state == 0;
            }
        }));
        Emulator.press('5');
        assertTrue(waitFor(new Emulator.Condition() {
            public boolean holds() {
                return buff.active;
            }
        }));
        Object[] cast = server.lastRequest(BattleController.SKILL);
        assertEquals(new Integer(buff.id), cast[1]);
        assertEquals(new Byte((byte) 2), cast[2]);
        assertEquals(new Integer(player().roleId), cast[3]);
        assertTrue(buff.remaining > 0);
        assertTrue(waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !buff.active;
            }
        }));
    }

    @Test
    public void j11dTheSkillScreenPutsASkillOnAFreeKeyThatWalksUpAndCastsIt() {
        // Element 2 is the third skill, which j11a showed is on no key.
        final BuffRecord skill = (BuffRecord) state().inventory.elementAt(2);
        Emulator.gameMenu(61);
        assertTrue(waitFor(new Emulator.Condition() {
            public boolean holds() {
                return MenuScreen.getInstance().getScreenId() == 61 && !MenuScreen.getInstance().blocking;
            }
        }));
        // the skills, then the passive one
        assertEquals(4, MenuScreen.getInstance().count());
        // Two steps down reach the third row, the skill at index 2.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        // The new quick bar replaces the array, so checking identity against this reference shows
        // that it arrived.
        final int[][] bar = state().slotData;
        // Key 6 is quick-bar row 5.
        Emulator.press('6');
        // the stand-in's new quick bar (0x0412) holds it on key 6
        assertTrue(waitFor(new Emulator.Condition() {
            public boolean holds() {
                return state().slotData != bar && skill.slotIndex == 5;
            }
        }));
        assertEquals(skill.id, state().slotData[5][0]);
        assertEquals(2, state().slotData[5][4]);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !ScreenManager.getInstance().isOpen(ScreenManager.MENU);
            }
        }));
        // a monster out of the skill's range: the key makes the player walk up, then cast
        final int x = player().tileX;
        final int y = player().tileY;
        castOn(WEAK, skill, '6', true);
        assertEquals(new Integer(skill.id), server.lastRequest(BattleController.SKILL)[1]);
        assertTrue(player().tileX != x || player().tileY != y);
    }

    @Test
    public void j11eSkillListsSentEmptyEmptyTheSkillsAndTheirKeys() {
        // once the last cast is over: 0x0E02 with no skills, no passive ones and no effects, in a batch of one
        assertTrue(waitFor(new Emulator.Condition() {
            public boolean holds() {
                return player().skillDelay <= 0 && player().state == 0;
            }
        }));
        PacketProcessor.getInstance().enqueue(new byte[] {0, 0, 0, 0, 0, 1, 0, 7, 0x0E, 0x02, 0, 0, 0, 0, 0});
        assertTrue(waitFor(new Emulator.Condition() {
            public boolean holds() {
                return state().bag == null;
            }
        }));
        assertEquals(0, state().inventory.size());
        // Rows 3 and 4 held the two skills, and the empty list clears both.
        assertEquals(0, state().slotData[3][4]);
        assertEquals(0, state().slotData[4][4]);
    }
}
