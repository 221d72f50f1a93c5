/*
 * Runs the player's own map actor: it turns HUD action codes, key presses and taps into target
 * selection, attacks, skill casts, item use and automatic walking, and sends the results to the
 * server through BattleController. Selecting something fills one target slot in GameState (role,
 * building, NPC or drop) and clears the others. processPending then acts on that target, either at
 * once when in range or by filling pathTarget/pathCode so GameHud.trySendMove starts a walk. The
 * per-frame hooks updateMove, updateSkill and updateTimers advance steps, casts, cooldowns and the
 * swing timer. castSkill must queue a skill before startSkill and updateSkill can play it out.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Most per-player state lives in public fields that the HUD, map and battle code read and write
 * directly. Several methods reach this object through the static instance rather than this.
 */
public class PlayerCharacter extends MapActor {
    /**
     * Assigned by the constructor, so the most recently built player is the one every instance.xxx
     * call in this class acts on.
     */
    public static PlayerCharacter instance;
    BinDict strings;
    private BinDict faceDict;
    /**
     * Shared item cooldown in milliseconds, counted down by updateTimers. useItem refuses while it
     * is positive and shows cooldownMs/1000+1 seconds, so 2300 shows 3.
     */
    public int cooldownMs;
    /**
     * Global lock after a cast: startSkill sets it to 1500. castSkill refuses any skill while it
     * is positive. updateTimers only counts it down while the inventory exists.
     */
    public int skillDelay;
    public short skillCost;
    /**
     * Milliseconds left of a channelled cast. Copied from the skill record in startSkill and
     * reduced by wall time in updateSkill. castSkill treats a positive value as busy.
     */
    public short castTime;
    /**
     * Inventory index that castSkill hands to startSkill through an action of kind 4. -1 means
     * nothing is waiting.
     */
    public int pendingSkill;
    /**
     * Inventory index of the skill now being played. updateSkill ends the skill state at once when
     * this is negative.
     */
    private int activeSkill;
    /**
     * Counters passed as picks to the selectXxxAt helpers and raised after each hit in selectAt.
     * Both startMove and reset set them back to 0.
     */
    private byte actorPicks;
    private byte creaturePicks;
    private byte npcPicks;
    /**
     * True when the last selectNearby call selected something around the player's tile.
     */
    private boolean pickedNearby;
    /**
     * Tile pair {x, y} waiting to be sent as a walk request. The code that handles
     * Fonts.pathRequested consumes it and sets it back to null, so each request is sent once.
     */
    public byte[] pathTarget;
    /**
     * Distance at which an automatic walk counts as arrived, checked in updateMove. It is 4 for
     * buildings, NPCs and drops, attackRange for attacks and the skill's range for casts.
     */
    public byte pathCode;
    /**
     * Skill index deferred until an automatic walk reaches its target. updateMove casts it on
     * arrival. -1 means none.
     */
    public int queuedSkill;
    /**
     * Tile command taken from the map by applyTile: codes 201 to 9999 are stored minus 201 before
     * GameHud.handleCommand(1) runs.
     */
    public short actionCode;
    public byte attackRange;
    /**
     * Milliseconds the swing timer restarts at after each attack starts.
     */
    public short attackInterval;
    public String name;
    /**
     * Milliseconds until the next swing may start. tryAttack only attacks once this is 0 or less.
     */
    public short attackTimer;
    /**
     * Window in milliseconds before attackTimer ends in which updateTimers sends the next attack
     * early. It is 500 after a normal attack and 1000 when a skill starts auto-attack.
     */
    public short comboDelay;
    /**
     * While true, updateTimers keeps swinging at the current target each time attackTimer runs
     * out.
     */
    public boolean autoAttacking;
    /**
     * Set when a swing was due but could not start. updateTimers retries it once attackTimer is no
     * longer positive.
     */
    private boolean pendingAttack;
    /**
     * Direction codes written by buildPath through setPathDir: 0 is up and the codes go clockwise
     * in 45 degree steps up to 7, which is up-left.
     */
    private byte[] pathDirs;
    /**
     * Facing values (Integer) of the steps taken since the last flushMoves call, in walking order.
     */
    private Vector moveQueue;
    /**
     * Milliseconds since the last flushMoves call. updateTimers flushes once it passes 1500.
     */
    private short idleTimer;
    /**
     * Tile reached by the most recent completed step, sent with the batched directions.
     */
    private byte lastStepX;
    private byte lastStepY;
    /**
     * Permission flags. Without canAct, attacks are refused with cannotActNotice. Without
     * canUseSkill, skills whose lockType is 1 are refused. die sets all three back to true.
     */
    public boolean canAct;
    public boolean canMove;
    public boolean canUseSkill;
    /**
     * Wall-clock start of the current cast, truncated to int, as is every millisecond stamp this
     * class compares.
     */
    private int castStartTime;
    public int exp;
    /** the gold: 0x0405 and 0x0401 set it, 0x0403 changes it */
    public int gold;
    public int attackPower;
    public int defense;
    public int kills;
    public short mp;
    public short maxMp;
    public short maxHp;
    public short strength;
    public short rank;
    public short agility;
    public int maxExp;
    public int gainedExp;
    public int wave;
    public int comboCount;
    public int hitCount;
    public int critCount;
    public int targetX;
    public int targetY;
    /**
     * Formatted percentage texts, started at "0.00%" by the constructor.
     */
    public String atkPercent;
    public String defPercent;
    public String critPercent;
    public String dodgePercent;
    public int hpPercentText;
    public int spawnTick;
    public int lootCount;
    public int stamina;
    public int luck;
    public int wisdom;
    public String hitPercent;
    public int rage;
    public int focus;
    public int bonusAtk;
    public int bonusDef;
    public byte kind;
    public byte spare;
    /**
     * True while the player walks toward goalX/goalY on its own. updateMove re-plans the route
     * when a step fails, and stand clears the flag once no walk actions remain.
     */
    public boolean autoMove;
    /**
     * Destination tile for automatic walking, checked by updateMove against pathCode or a distance
     * of 4.
     */
    public byte goalX;
    public byte goalY;
    /**
     * Set whenever a selection helper selects or confirms a target.
     */
    public boolean targetSet;
    /**
     * Set elsewhere for a pending walk. processPending and arrival in updateMove clear it and stop
     * the walk.
     */
    public boolean pendingMove;
    public int pendingMode;
    public long tickMs;
    /**
     * Menu texts and notices come from the shared dictionary at indices 10 to 31, except
     * skillLabel, which comes from faceDict at 140. Being final, they are read once in the
     * constructor.
     */
    private final String playerOptionFirst;
    private final String playerOptionSecond;
    private final String playerOptionFourth;
    private final String playerOptionFifth;
    private final String playerOptionSixth;
    private final String playerOptionThird;
    private final String playerOptionExtra;
    public final String skillLabel;
    private final String outOfRangeNotice;
    private final String cannotActNotice;
    private final String skillLockedNotice;
    private final String skillBusyNotice;
    private final String cooldownNotice;
    private final String costType1Notice;
    private final String costType0Notice;
    private final String costType2Notice;
    private final String wrongProfessionNotice;
    private final String lowHpNotice;
    private final String secondsLeftSuffix;
    private final String pathBlockedNotice;
    private final String noTargetNotice;
    private final String attackStatus3Notice;
    private final String attackStatus4Notice;
    /**
     * setDirection stores values above 7 in facingSet and all others in facingHint. Both hold -1
     * while unset.
     */
    public byte facingHint;
    public byte facingSet;

    /**
     * The strings and faceDict must be in place before the final text fields can be looked up,
     * which is why they are assigned first.
     */
    public PlayerCharacter() {
        strings = sharedStrings;
        faceDict = new BinDict("TempFaceDictTwo.bin");
        atkPercent = "0.00%";
        defPercent = "0.00%";
        critPercent = "0.00%";
        dodgePercent = "0.00%";
        hitPercent = "0.00%";
        tickMs = 1000L;
        playerOptionFirst = strings.lookup(10);
        playerOptionSecond = strings.lookup(11);
        playerOptionFourth = strings.lookup(12);
        playerOptionFifth = strings.lookup(13);
        playerOptionSixth = strings.lookup(14);
        playerOptionThird = strings.lookup(15);
        playerOptionExtra = strings.lookup(16);
        skillLabel = faceDict.lookup(140);
        outOfRangeNotice = strings.lookup(17);
        cannotActNotice = strings.lookup(18);
        skillLockedNotice = strings.lookup(19);
        skillBusyNotice = strings.lookup(20);
        cooldownNotice = strings.lookup(21);
        costType1Notice = strings.lookup(22);
        costType0Notice = strings.lookup(23);
        costType2Notice = strings.lookup(24);
        wrongProfessionNotice = strings.lookup(25);
        lowHpNotice = strings.lookup(26);
        secondsLeftSuffix = strings.lookup(27);
        pathBlockedNotice = strings.lookup(28);
        noTargetNotice = strings.lookup(29);
        attackStatus3Notice = strings.lookup(30);
        attackStatus4Notice = strings.lookup(31);
        // -1 marks "no skill" for pendingSkill and queuedSkill, as both castSkill and updateMove
        // test them with >= 0.
        pendingSkill = -1;
        queuedSkill = -1;
        facingHint = -1;
        facingSet = -1;
        // instance is assigned before reset runs. reset clears any target left in GameState and
        // the HUD portrait, so a new player starts with no selection.
        instance = this;
        reset();
        visible = true;
        activeSkill = -1;
        castTime = 0;
        // Starts with room for five steps and grows one element at a time.
        moveQueue = new Vector(5, 1);
        canUseSkill = true;
        canMove = true;
        canAct = true;
        enabled = true;
        facingHint = -1;
        facingSet = -1;
    }

    /**
     * Carries out the HUD's pending action code in pendingArgs[1] against the current target. Each
     * branch either acts in place or fills pathTarget and raises Fonts.pathRequested, and the tail
     * of the method sends that request.
     */
    public void processPending() {
        // For action codes 1, 5, 7, 14 and 17, an ongoing walk is stopped first when it is
        // automatic but not a path walk, or when pendingMove is set. Walk actions (kind 1) are
        // dropped, a stand (kind 0) is queued in the current facing, and pendingMode becomes -1.
        if ((GameHud.getInstance().pendingArgs[1] == 7
                || GameHud.getInstance().pendingArgs[1] == 17
                || GameHud.getInstance().pendingArgs[1] == 14
                || GameHud.getInstance().pendingArgs[1] == 5
                || GameHud.getInstance().pendingArgs[1] == 1)
                && (instance.autoMove && !Fonts.autoPathing || instance.pendingMove)) {
            instance.removeActions((byte) 1);
            instance.addAction((byte) 0, instance.facing);
            instance.pendingMove = false;
            instance.pendingMode = -1;
        }

        switch (GameHud.getInstance().pendingArgs[1]) {
            case 4:
                // Code 4 on a player target (type 2) opens a dialog of player options. The list
                // has six entries, plus playerOptionExtra unless kind is 1.
                if (GameState.getInstance().targetType == 2) {
                    String[] options = {playerOptionFirst, playerOptionSecond, playerOptionThird, playerOptionFourth, playerOptionFifth, playerOptionSixth};
                    String[] menu;
                    if (kind != 1) {
                        menu = new String[options.length + 1];
                        System.arraycopy(options, 0, menu, 0, options.length);
                        menu[options.length] = playerOptionExtra;
                    } else {
                        menu = options;
                    }
                    // skillLabel is put in front when this player's flagByte is 1 and the target
                    // shares the faction but has a different flagByte. For kind 0 that gives 7 + 1
                    // = 8 entries, with skillLabel at index 0.
                    if (instance.flagByte == 1 && ((MapActor) GameState.getInstance().targetRole).faction == instance.faction && GameState.getInstance().targetRole.flagByte != instance.flagByte) {
                        String[] previous = menu;
                        menu = new String[previous.length + 1];
                        System.arraycopy(previous, 0, menu, 1, previous.length);
                        menu[0] = skillLabel;
                    }
                    GameHud.getInstance().openDialog((byte) -1, menu, (byte) 5);
                    break;
                }
                // On a drop (type 5) within distance 4, its label, category and description are
                // shown on the menu screen and dialogOpen is set. A drop farther away gets a walk
                // request that stops at distance 4.
                if (GameState.getInstance().targetType == 5) {
                    if (isInRange(GameState.getInstance().targetDrop, (byte) 4)) {
                        ScreenManager.getInstance().open(ScreenManager.MENU);
                        MenuScreen.getInstance().showDialog(GameState.getInstance().targetDrop.label, GameState.getInstance().targetDrop.category);
                        MenuScreen.getInstance().setOptions(new String[]{GameState.getInstance().targetDrop.description}, "", (byte) 0);
                        GameState.getInstance().dialogOpen = true;
                        break;
                    }
                    Fonts.pathRequested = true;
                    instance.pathTarget = new byte[]{GameState.getInstance().targetDrop.tileX, GameState.getInstance().targetDrop.tileY};
                    instance.pathCode = 4;
                }
                break;
            case 5:
                // Code 5 starts auto-attack. When tryAttack succeeds, the queued steps are flushed
                // first, so they are sent before the attack message. The swing then restarts with
                // a comboDelay of 500.
                if (canAct) {
                    autoAttacking = true;
                    if (tryAttack()) {
                        flushMoves();
                        BattleController.getInstance().sendAttack(GameState.getInstance().targetRole.mode, GameState.getInstance().targetRole.roleId);
                        comboDelay = 500;
                        attackTimer = attackInterval;
                        GameHud.getInstance().setActionArgs(0, 100, 2);
                    }
                    break;
                }
                GameHud.getInstance().addNotice(cannotActNotice);
                break;
            case 7:
            case 17:
                // Codes 7 and 17 on a building within 4 tiles stop the walk and show the
                // building's dialog text. An activated building also marks the context busy, opens
                // its scene and sends the building action. Otherwise a walk toward it is
                // requested.
                if (GameState.getInstance().targetType == 1) {
                    if (GameState.getInstance().targetBuilding != null && isInRange(GameState.getInstance().targetBuilding, (byte) 4)) {
                        instance.removeActions((byte) 1);
                        instance.addAction((byte) 0, instance.facing);
                        ScreenManager.getInstance().open(ScreenManager.MENU);
                        String s = GameState.getInstance().targetBuilding.getDialogText();
                        MenuScreen.getInstance().showDialog(s, GameState.getInstance().targetBuilding.description);
                        if (GameState.getInstance().targetBuilding.activated) {
                            GameHud.getInstance().scrollIndex = 0;
                            GameContext.getInstance().setBusy(true);
                            GameHud.getInstance().openScene(GameState.getInstance().targetBuilding);
                            BattleController.getInstance().sendBuildingAction(GameState.getInstance().targetBuilding.roleId);
                        }
                        break;
                    }
                    Fonts.pathRequested = true;
                    instance.pathTarget = new byte[]{GameState.getInstance().targetBuilding.tileX, GameState.getInstance().targetBuilding.tileY};
                    instance.pathCode = 4;
                }
                break;
            case 14:
                // Code 14 on an NPC within range sends a talk for category 1 and a service request
                // with its scene for other categories. Both mark it activated and then clear the
                // target through reset.
                if (GameState.getInstance().targetType == 4) {
                    if (isInRange(GameState.getInstance().targetNpc, (byte) 4)) {
                        if (GameState.getInstance().targetNpc.category == 1) {
                            GameState.getInstance().targetNpc.activated = true;
                            BattleController.getInstance().sendNpcTalk(GameState.getInstance().targetNpc.roleId);
                        } else {
                            GameState.getInstance().targetNpc.activated = true;
                            GameHud.getInstance().openScene(GameState.getInstance().targetNpc);
                            BattleController.getInstance().sendNpcService(GameState.getInstance().targetNpc.roleId);
                        }
                        reset();
                        break;
                    }
                    Fonts.pathRequested = true;
                    instance.pathTarget = new byte[]{GameState.getInstance().targetNpc.tileX, GameState.getInstance().targetNpc.tileY};
                    instance.pathCode = 4;
                    break;
                }
                // Code 14 on a drop within range sends a pick-up. A drop out of range gets a walk
                // request.
                if (GameState.getInstance().targetType == 5) {
                    if (isInRange(GameState.getInstance().targetDrop, (byte) 4)) {
                        BattleController.getInstance().sendPickUp(GameState.getInstance().targetDrop.roleId);
                        break;
                    }
                    Fonts.pathRequested = true;
                    instance.pathTarget = new byte[]{GameState.getInstance().targetDrop.tileX, GameState.getInstance().targetDrop.tileY};
                    instance.pathCode = 4;
                }
                break;
            default:
                break;
        }
        // Shared tail for every branch above that asked for a walk. It switches auto-pathing on
        // and sends the tile once through trySendMove.
        if (Fonts.pathRequested) {
            Fonts.pathRequested = false;
            if (instance.pathTarget != null) {
                Fonts.autoPathing = true;
                GameHud.getInstance().trySendMove(instance.pathTarget[0], instance.pathTarget[1]);
                instance.pathTarget = null;
            }
        }
    }

    /**
     * Handles menu key codes from pendingArgs[2]. The branches depend on menuDepth, where 0 means
     * the top menu level.
     */
    public void processMenuKey() {
        switch (GameHud.getInstance().pendingArgs[2]) {
            case 2:
                // Code 2 at the top level drops the current target. Deeper in a menu it only
                // returns to the top level and redraws the target.
                if (GameHud.getInstance().menuDepth == 0) {
                    if (GameState.getInstance().targetId >= 0) {
                        reset();
                    }
                } else {
                    GameHud.getInstance().menuDepth = 0;
                    GameHud.getInstance().refreshTarget();
                }
                break;
            case 3:
                // Code 3 at the top level opens the input overlay with an empty pendingList and
                // inputMode 1, unless the player is locked.
                if (GameHud.getInstance().menuDepth == 0) {
                    if (!instance.locked) {
                        GameState.getInstance().pendingList = new Vector(1, 1);
                        GameHud.getInstance().inputMode = 1;
                        ScreenManager.getInstance().open(ScreenManager.OVERLAY);
                        InputState.getInstance().setMode((byte) 0);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Slot column 3 holds a skill's inventory index and column 0 an item id. A negative value
     * means the slot is empty, and a negative slot index does nothing.
     */
    public void useQuickSlot(boolean useSkill, byte index) {
        if (index >= 0) {
            if (useSkill) {
                if (GameState.getInstance().slotData[index][3] >= 0) {
                    castSkill(GameState.getInstance().slotData[index][3]);
                }
            } else if (GameState.getInstance().slotData[index][0] >= 0) {
                useItem(index);
            }
        }
    }

    /**
     * Looks around the player's own tile, using the footprint test grown by one tile, with no
     * pointer, no exact match and filter 0. It tries actors, NPCs, drops, buildings, then
     * creatures, and stops at the first hit. pickedNearby records whether anything was selected.
     */
    private void selectNearby() {
        byte y = this.tileY;
        byte x = this.tileX;
        if (selectActorAt(x, y, false, false, (byte) 0, (byte) 0)) {
            pickedNearby = true;
            return;
        }
        if (selectNpcAt(x, y, false, false, (byte) 0, (byte) 0)) {
            pickedNearby = true;
            return;
        }
        if (selectItemAt(x, y, false, false, (byte) 0, (byte) 0)) {
            pickedNearby = true;
            return;
        }
        if (selectBuildingAt(y, x, false, false, (byte) 0)) {
            pickedNearby = true;
            return;
        }
        if (selectCreatureAt(x, y, false, false, (byte) 0, (byte) 0)) {
            pickedNearby = true;
            return;
        }
        pickedNearby = false;
    }

    /**
     * Drops the current target once GameHud reports its tile out of range. The role is checked
     * first, then the building, then the NPC. A target that is only a drop is left alone.
     */
    public void validateTarget() {
        if (GameState.getInstance().targetId >= 0) {
            if (GameState.getInstance().targetRole != null) {
                if (!GameHud.getInstance().isInRange(GameState.getInstance().targetRole.tileX, GameState.getInstance().targetRole.tileY, false)) {
                    reset();
                }
                return;
            } else if (GameState.getInstance().targetBuilding != null) {
                if (GameHud.getInstance().isInRange(GameState.getInstance().targetBuilding.tileX, GameState.getInstance().targetBuilding.tileY, false)) {
                    return;
                }
                reset();
                return;
            } else {
                if (GameState.getInstance().targetNpc != null && !GameHud.getInstance().isInRange(GameState.getInstance().targetNpc.tileX, GameState.getInstance().targetNpc.tileY, false)) {
                    reset();
                    return;
                }
                return;
            }
        }
    }

    /**
     * tileCodes is indexed by row (tileY) then column (tileX). Codes 201 to 9999 become actionCode
     * 0 to 9798 (205 gives 4) and run HUD command 1. Walk steps of an automatic walk are then
     * dropped, so the player stops on that tile.
     */
    protected void applyTile() {
        GameMap map = GameMap.getInstance();
        short tileCode = map.tileCodes[tileY][tileX];
        if (tileCode > 0) {
            actionCode = tileCode;
            if (actionCode > 0 && actionCode >= 201 && actionCode < 10000) {
                actionCode -= 201;
                GameHud.getInstance().handleCommand((byte) 1);
                if (autoMove) {
                    instance.removeActions((byte) 1);
                }
            }
        }
    }

    /**
     * After the base stand, automatic walking is switched off only when no walk actions are left
     * queued.
     */
    protected void stand(byte dir) {
        super.stand(dir);
        if (!hasAction((byte) 1)) {
            autoMove = false;
        }
        refreshState();
    }

    /**
     * Starts one tile step in direction 1 up, 2 down, 3 left or 4 right. stepSize is the 16 pixels
     * of a tile, eased out over savedDelay frames by updateMove.
     */
    protected void startMove(byte dir) {
        // Moving resets the selection counters, so repeated taps start again from the first match
        // under the point.
        actorPicks = 0;
        creaturePicks = 0;
        npcPicks = 0;
        facing = dir;
        moved = false;
        setState((byte) 1);
        tick = 0;
        stepSize = 16;
        // A zero delay keeps the previous savedDelay, so the step length never becomes zero.
        if (delay != 0) {
            savedDelay = delay;
        }
        pickedNearby = false;
        GameMap map = GameMap.getInstance();
        // When the next tile is not walkable, moved stays false. The player still enters state 1
        // for one step, but neither the tile nor the pixel position changes.
        if (facing == 1) {
            if (map.isWalkable(tileX, tileY - 1)) {
                move(0, -1);
                moved = true;
            }
        } else if (facing == 2) {
            if (map.isWalkable(tileX, tileY + 1)) {
                move(0, 1);
                moved = true;
            }
        } else if (facing == 3) {
            if (map.isWalkable(tileX - 1, tileY)) {
                move(-1, 0);
                moved = true;
            }
        } else if (facing == 4) {
            if (map.isWalkable(tileX + 1, tileY)) {
                move(1, 0);
                moved = true;
            }
        }
        refreshState();
    }

    /**
     * Called once per frame during a step. When tick reaches savedDelay, the finished step is
     * recorded and the follow-up work runs. One frame later the player stands or takes the pending
     * hit.
     */
    protected void updateMove() {
        tick++;
        if (tick == savedDelay) {
            if (moved) {
                lastStepX = tileX;
                lastStepY = tileY;
                // Moves are batched and sent together by flushMoves, with lastStepX/lastStepY as the tile
                // reached by the final step.
                moveQueue.addElement(new Integer(facing));
                if (Fonts.autoPathing) {
                    // An automatic path ends once the player is within pathCode of goalX/goalY.
                    // The walk is cancelled, and then either the skill deferred by castSkill is
                    // cast or the pending HUD action is replayed through processPending.
                    if (isWithinRange(goalX, goalY, instance.pathCode, (byte) 1)) {
                        Fonts.autoPathing = false;
                        instance.pendingMove = false;
                        autoMove = false;
                        instance.removeActions((byte) 1);
                        instance.addAction((byte) 0, instance.facing);
                        if (instance.queuedSkill >= 0) {
                            // Cleared before the cast, which queues the skill again when the
                            // target has moved out of range meanwhile.
                            int queued = instance.queuedSkill;
                            instance.queuedSkill = -1;
                            instance.castSkill(queued);
                        } else {
                            instance.processPending();
                        }
                    }
                }
            } else if (autoMove && !isWithinRange(goalX, goalY, (byte) 4, (byte) 1)) {
                instance.removeActions((byte) 1);
                byte dirs[] = (new MoveResolver(instance.tileX, instance.tileY, goalX, goalY, (byte) 0, (byte) 0)).resolve();
                if (dirs != null) {
                    for (int i = 0; i < dirs.length; i++) {
                        instance.addAction((byte) 1, dirs[i]);
                    }
                } else {
                    autoMove = false;
                }
            }
            actionReady = true;
            if (!LoginHelper.suspended) {
                // Nearby auto-selection runs after each step when the HUD is idle and no path walk
                // is active, or whenever there is no target. It is skipped entirely while
                // LoginHelper.suspended is set.
                if (!GameHud.getInstance().busy && !Fonts.autoPathing || GameState.getInstance().targetId == -1) {
                    selectNearby();
                }
            }
            // Tile commands are read even when the step was blocked, since tileX/tileY still name
            // the current tile.
            applyTile();
        } else if (tick > savedDelay) {
            if (isHit()) {
                onHit(facing);
            } else {
                stand(facing);
            }
            return;
        }
        if (moved) {
            // ease the remaining pixels over the frames left in this step
            int step = stepSize / (savedDelay - tick + 1);
            stepSize -= step;
            if (facing == 1) {
                posY -= step;
                // The map scrolls by the same step only after the sprite's middle has passed the
                // middle of the view, so the camera follows without moving ahead of the player.
                if (posY - endY / 2 < GameState.getInstance().bitmapY + GameMap.getInstance().viewHeight / 2) {
                    GameMap.getInstance().scrollBy(0, -step);
                }
            } else if (facing == 2) {
                posY += step;
                if (posY - endY / 2 > GameState.getInstance().bitmapY + GameMap.getInstance().viewHeight / 2) {
                    GameMap.getInstance().scrollBy(0, step);
                }
            } else if (facing == 4) {
                posX += step;
                if (posX + endX / 2 > GameState.getInstance().bitmapX + GameMap.getInstance().viewWidth / 2) {
                    GameMap.getInstance().scrollBy(step, 0);
                }
            } else if (facing == 3) {
                posX -= step;
                if (posX + endX / 2 < GameState.getInstance().bitmapX + GameMap.getInstance().viewWidth / 2) {
                    GameMap.getInstance().scrollBy(-step, 0);
                }
            }
        }
    }

    /**
     * Besides the base death handling, death clears the target and any pending attack, frees the
     * HUD, removes active effect 5, restores all three permission flags, stamps lastActionTime and
     * runs HUD command 6.
     */
    protected void die(byte dir) {
        super.die(dir);
        reset();
        pendingAttack = false;
        pendingAttack = false;
        GameHud.getInstance().busy = false;
        GameHud.getInstance().removeActiveEffect((short) 5);
        canMove = true;
        canUseSkill = true;
        canAct = true;
        GameState.lastActionTime = System.currentTimeMillis();
        GameHud.getInstance().handleCommand((byte) 6);
        refreshState();
    }

    /**
     * Entered through the action of kind 4 that castSkill queues. It moves pendingSkill into
     * activeSkill and reads the skill record. Instant skills are sent here, while skills with a
     * cast time are sent later by updateSkill.
     */
    protected void startSkill(byte dir) {
        setState((byte) 4);
        facing = dir;
        actionReady = true;
        tick = 0;
        moved = false;
        elapsed = 0;
        castBuff = null;
        BuffRecord buff = null;
        if (pendingSkill >= 0) {
            buff = (BuffRecord) GameState.getInstance().inventory.elementAt(pendingSkill);
            if (buff != null) {
                castStartTime = (int) System.currentTimeMillis();
                activeSkill = pendingSkill;
                pendingSkill = -1;
                // releaseTime 500 means a channelled skill is sent when 500 ms or less of its cast
                // remains.
                releaseTime = 500;
                castTime = buff.castTime;
                skillCost = castTime;
                lastTick = (int) System.currentTimeMillis();
                skillDelay = 1500;
                createBuffEffect(buff);
                // With no cast time, the skill is sent at once and its cooldown starts. For stage
                // tiers 1 and 2, an enemy-targeted skill (kind 1, category 1) also starts
                // auto-attack with a 1000 ms timer when the swing timer is idle.
                if (castTime <= 0) {
                    Logger.getInstance().log(new StringBuffer().append("玩家自身发送技能skill id / png id").append(buff.id).append("/").append(buff.animId).toString());
                    BattleController.getInstance().sendSkill(buff.id, skillTargetType, skillTargetId, facing);
                    GameHud.getInstance().startSkillCooldown(buff.id);
                    skillDelay = 1500;
                    if ((tierOf(stage) == 1) || (tierOf(stage) == 2)) {
                        if ((attackTimer <= 0) && (buff.kind == 1) && (buff.category == 1) && (canAct)) {
                            autoAttacking = true;
                            comboDelay = 1000;
                            attackTimer = 1000;
                        }
                    }
                    castBuff = buff;
                    refresh(true);
                    if (hitOffset >= 0) {
                        isSkillReady = true;
                    }
                    if (isSkillReady) {
                        duration = queueAction(3, mapAnimation(lastSkillLevel), 1);
                    }
                    startCount(castBuff, 1);
                } else {
                    // Channelled skills only set up the animation here. updateSkill sends them,
                    // and hitOffset 9 marks the skill ready from the start.
                    castBuff = buff;
                    refresh(true);
                    hasHitEffect = true;
                    if (hitOffset == 9) {
                        isSkillReady = true;
                    }
                    duration = queueAction(3, mapAnimation(lastSkillLevel), 1);
                }
            } else {
                // When the record is null, every cast field is cleared so updateSkill does not
                // play a skill for it.
                pendingSkill = -1;
                castBuff = null;
                hasHitEffect = false;
                isSkillReady = false;
            }
        }
    }

    /**
     * Called every frame in state 4. It advances the cast by wall time since lastTick, sends a
     * channelled skill near its end, shows the hidden body parts again when the animation ends,
     * and leaves the skill state once the cast or count is done.
     */
    protected void updateSkill() {
        int now = (int) System.currentTimeMillis();
        // attackTimer is counted down by wall time between frames, but only while the result stays
        // positive, so this path never drives it to zero or below; updateTimers does that.
        if (attackTimer - (now - lastTick) > 0) {
            attackTimer -= now - lastTick;
        }
        elapsed++;
        // No active skill: the state ends at once with a stand in the current facing.
        if (activeSkill < 0) {
            resetSkill();
            actionReady = true;
            addAction((byte) 0, facing);
            return;
        }
        BuffRecord r = (BuffRecord) GameState.getInstance().inventory.elementAt(activeSkill);
        if (r != null) {
            // For a channelled skill, castTime drops by the milliseconds between frames. Reaching
            // 0 or less plays the skill's animation and returns to standing.
            if (castTime > 0) {
                castTime -= now - lastTick;
                if (castTime <= 0) {
                    tick = 0;
                    playAnimation(mapAnimation(r.animId));
                    resetSkill();
                    actionReady = true;
                    addAction((byte) 0, facing);
                } else if ((releaseTime > 0) && (castTime <= releaseTime)) {
                    int skillId = r.id;
                    short totalCast = r.castTime;
                    if ((int) System.currentTimeMillis() - castStartTime >= totalCast - 100 - releaseTime) {
                        BattleController.getInstance().sendSkill(skillId, skillTargetType, skillTargetId, facing);
                    }
                    releaseTime = 0;
                    GameHud.getInstance().startSkillCooldown(skillId);
                    if ((tierOf(stage) == 1) || (tierOf(stage) == 2)) {
                        if (attackTimer <= 0) {
                            r = (BuffRecord) GameState.getInstance().inventory.elementAt(activeSkill);
                            if ((r.kind == 1) && (r.category == 1) && (canAct)) {
                                autoAttacking = true;
                                comboDelay = 1000;
                                attackTimer = 1000;
                            }
                        }
                    }
                }
                if (isAnimEnd()) {
                    setPartHidden(0, false);
                    setPartHidden(1, false);
                    setPartHidden(4, false);
                    setPartHidden(5, false);
                    setPartHidden(3, false);
                }
            } else {
                // For instant skills, the body parts come back when the animation ends.
                // isCountDone then decides when the state returns to standing.
                if (isSkillReady && isAnimEnd()) {
                    setPartHidden(0, false);
                    setPartHidden(1, false);
                    setPartHidden(4, false);
                    setPartHidden(5, false);
                    setPartHidden(3, false);
                    isSkillReady = false;
                }
                if (!isSkillReady && isCountDone(r)) {
                    playAnimation(mapAnimation(r.animId));
                    resetSkill();
                    actionReady = true;
                    addAction((byte) 0, facing);
                }
            }
        }
        // lastTick must be updated last; both the attackTimer and castTime deltas above use the
        // previous frame's time.
        lastTick = now;
    }

    /**
     * In the waiting state, the player stands again only after an active level-up effect has
     * finished.
     */
    protected void updateWait() {
        tick++;
        if (levelUpState == 1) {
            if (levelUpEffect.isFinished()) {
                levelUpState = 0;
                actionReady = true;
                stand(facing);
                hideLevelUp();
            }
        }
    }

    /**
     * tick does not advance while the HUD is busy.
     */
    protected void updateIdle() {
        if (GameHud.getInstance().busy) {
            return;
        }
        tick++;
    }

    protected void onAction(byte action) {
        super.onAction(action);
    }

    /**
     * Per-frame countdown, where ms is the time since the last frame. It covers skill cooldowns,
     * the item cooldowns in 26 slots, the swing timer with its early and pending attacks, and the
     * step flush. Any exception is printed and the rest of that frame's countdown is skipped.
     */
    protected void updateTimers(int ms) {
        try {
            if (GameState.getInstance().inventory != null) {
                for (byte i = 0; i < GameState.getInstance().inventory.size(); i++) {
                    BuffRecord r = (BuffRecord) GameState.getInstance().inventory.elementAt(i);
                    // Cooldowns can go below zero by the last frame's ms; every check uses "> 0",
                    // so a negative value still counts as ready.
                    if (r.remaining > 0) {
                        r.remaining -= ms;
                    }
                }
                if (skillDelay > 0) {
                    skillDelay -= ms;
                }
            }
            if (cooldownMs > 0) {
                cooldownMs -= ms;
            }
            for (byte i = 0; i < 26; i++) {
                if (GameState.getInstance().slotData[i][1] > 0) {
                    GameState.getInstance().slotData[i][1] -= ms;
                }
            }
            if (attackTimer > 0) {
                // The swing timer stands still while a skill is playing (state 4) or acting is
                // forbidden, so a cast delays the next swing by its length.
                if (state != 4 && canAct) {
                    attackTimer -= ms;
                    if (autoAttacking) {
                        // When attackTimer falls within comboDelay of its end, the next attack is
                        // sent early to cover network lag, only against target modes 2 and 3;
                        // comboDelay is cleared so this happens once per swing.
                        if (comboDelay > 0 && attackTimer <= comboDelay) {
                            if (GameState.getInstance().targetRole != null && (GameState.getInstance().targetRole.mode == 2 || GameState.getInstance().targetRole.mode == 3)) {
                                comboDelay = 0;
                                if (checkAttack() == 0) {
                                    if (GameHud.getInstance().pendingArgs[1] == 5) {
                                        GameHud.getInstance().setActionArgs(0, 100, 2);
                                    }
                                    BattleController.getInstance().sendAttack(GameState.getInstance().targetRole.mode, GameState.getInstance().targetRole.roleId);
                                } else {
                                    if (GameState.getInstance().targetRole.alive) {
                                        pendingAttack = true;
                                    }
                                }
                            }
                        }
                        // If the swing timer ran out and no attack could start, the attack stays
                        // pending and is retried on a later tick once attackTimer is zero.
                        if (attackTimer <= 0 && !pendingAttack && !tryAttack()) {
                            pendingAttack = true;
                        }
                    }
                }
            } else if (pendingAttack) {
                if (canAct) {
                    if (checkAttack() == 0) {
                        pendingAttack = false;
                        tryAttack();
                        comboDelay = 500;
                        attackTimer = attackInterval;
                        if (GameHud.getInstance().pendingArgs[1] == 5) {
                            GameHud.getInstance().setActionArgs(0, 100, 2);
                        }
                        BattleController.getInstance().sendAttack(GameState.getInstance().targetRole.mode, GameState.getInstance().targetRole.roleId);
                    }
                } else {
                    GameHud.getInstance().addNotice(cannotActNotice);
                }
            }
            // Steps are sent at least every 1500 ms even while the player keeps walking.
            idleTimer += ms;
            if (idleTimer > 1500) {
                flushMoves();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Sends all queued step directions in one message together with the last reached tile, then
     * empties the queue. idleTimer restarts even when there was nothing to send.
     */
    public void flushMoves() {
        if (!moveQueue.isEmpty()) {
            byte[] arr = new byte[moveQueue.size()];
            for (int i = 0; i < moveQueue.size(); i++) {
                arr[i] = ((Integer) moveQueue.elementAt(i)).byteValue();
            }
            moveQueue.removeAllElements();
            BattleController.getInstance().sendMoves(arr, lastStepX, lastStepY);
        }
        idleTimer = 0;
    }

    /**
     * Checks the slot's own cooldown before the shared one, and shows remaining whole seconds plus
     * one, so 1500 ms shows 2. The current target is passed only for types 1, 2 and 3. Anything
     * else is sent as type 0 with id 0. A used item starts its cooldown through the HUD.
     */
    private boolean useItem(int index) {
        if (GameState.getInstance().slotData[index][1] > 0) {
            GameHud.getInstance().addNotice(new StringBuffer().append(GameState.getInstance().slotData[index][1] / 1000 + 1).append(secondsLeftSuffix).toString());
            return false;
        } else if (cooldownMs > 0) {
            GameHud.getInstance().addNotice(new StringBuffer().append(cooldownMs / 1000 + 1).append(secondsLeftSuffix).toString());
            return false;
        } else {
            if (GameState.getInstance().targetType == 2
                    || GameState.getInstance().targetType == 3
                    || GameState.getInstance().targetType == 1) {
                BattleController.getInstance().sendUseItem(GameState.getInstance().slotData[index][0], GameState.getInstance().targetType, GameState.getInstance().targetId);
            } else {
                BattleController.getInstance().sendUseItem(GameState.getInstance().slotData[index][0], (byte) 0, 0);
            }
            GameHud.getInstance().startItemCooldown(GameState.getInstance().slotData[index][0]);
            return true;
        }
    }

    /**
     * Validates and queues a skill from the inventory. The order is the lock, a busy check,
     * cooldowns, cost, profession and HP, then the target. On success it sets pendingSkill and
     * queues an action of kind 4, which startSkill picks up. On any refusal a notice is shown and
     * false returned.
     */
    public boolean castSkill(int index) {
        BuffRecord r = (BuffRecord) GameState.getInstance().inventory.elementAt(index);
        if (r == null) {
            return false;
        }
        if (!canUseSkill && r.lockType == 1) {
            GameHud.getInstance().addNotice(skillLockedNotice);
            return false;
        }
        // The player counts as busy when a skill is active, a cast is running or a skill is
        // already pending. That case reaches skillBusyNotice at the end.
        if (activeSkill == -1 && castTime <= 0 && pendingSkill < 0) {
            if (r.remaining > 0) {
                GameHud.getInstance().addNotice(cooldownNotice);
                return false;
            }
            if (skillDelay > 0) {
                GameHud.getInstance().addNotice(cooldownNotice);
                return false;
            }
            // Cost type 0 and 1 both draw from the MP but give different messages; type 2 needs
            // r.cost of room under 100, so with MP 80 a cost of 30 is refused.
            if (r.costType == 0 && super.manaPoints < r.cost) {
                GameHud.getInstance().addNotice(costType0Notice);
                return false;
            }
            if (r.costType == 1 && super.manaPoints < r.cost) {
                GameHud.getInstance().addNotice(costType1Notice);
                return false;
            }
            if (r.costType == 2 && 100 - super.manaPoints < r.cost) {
                GameHud.getInstance().addNotice(costType2Notice);
                return false;
            }
            boolean professionAllowed = false;
            // A list holding only 0 allows every profession. A longer list must contain this
            // player's profession, so {0, 3} passes only for professions 0 and 3.
            for (int i = 0; i < r.professionIds.length; i++) {
                if ((r.professionIds.length == 1 && r.professionIds[i] == 0) || (r.professionIds[i] == profession)) {
                    professionAllowed = true;
                    break;
                }
            }
            if (!professionAllowed) {
                GameHud.getInstance().addNotice(wrongProfessionNotice);
                return false;
            }
            if (super.hitPoints < r.hpRequired) {
                GameHud.getInstance().addNotice(lowHpNotice);
                return false;
            }
            // Clearing first leaves skillTargetId at 0. Later code reads 0 as "no target chosen
            // yet".
            resetSkill();
            targetCheck:
            {
                // Kind 1 skills need a target that depends on category. Category 1 needs a living
                // enemy (type 2 or 3, not state 5). Category 2 needs a non-living player of the
                // same faction, or else casts on oneself. Category 3 needs a same-faction player
                // in state 5. Other categories pass with no target check.
                if (r.kind == 1) {
                    if (r.category == 1) {
                        if (GameState.getInstance().targetId > 0 && (GameState.getInstance().targetType == 2 || GameState.getInstance().targetType == 3) && GameState.getInstance().targetRole.alive && GameState.getInstance().targetRole.state != 5) {
                            // An enemy out of range defers the skill: the walk stops at the
                            // skill's range and queuedSkill makes updateMove cast it on arrival.
                            // In range, buildPath must also find a free straight walk to one of
                            // the target's columns.
                            if (!canReachTarget(r.range)) {
                                Fonts.pathRequested = true;
                                instance.pathTarget = new byte[]{GameState.getInstance().targetRole.tileX, GameState.getInstance().targetRole.tileY};
                                instance.pathCode = r.range;
                                instance.queuedSkill = index;
                            } else {
                                if (buildPath(GameState.getInstance().targetRole.tileX, GameState.getInstance().targetRole.tileY, GameState.getInstance().targetRole.height)) {
                                    break targetCheck;
                                }
                                GameHud.getInstance().addNotice(pathBlockedNotice);
                            }
                        } else {
                            GameHud.getInstance().addNotice(noTargetNotice);
                        }
                    } else if (r.category == 2) {
                        // falls back to casting on oneself
                        if (GameState.getInstance().targetId <= 0 || GameState.getInstance().targetType != 2 || GameState.getInstance().targetRole.alive || GameState.getInstance().targetRole.faction != faction) {
                            skillTargetId = roleId;
                            skillTargetType = 2;
                            break targetCheck;
                        }
                        if (!canReachTarget(r.range)) {
                            GameHud.getInstance().addNotice(outOfRangeNotice);
                            Fonts.pathRequested = true;
                            instance.pathTarget = new byte[]{GameState.getInstance().targetRole.tileX, GameState.getInstance().targetRole.tileY};
                            instance.pathCode = r.range;
                            instance.queuedSkill = index;
                        } else {
                            if (buildPath(GameState.getInstance().targetRole.tileX, GameState.getInstance().targetRole.tileY, GameState.getInstance().targetRole.height)) {
                                break targetCheck;
                            }
                            GameHud.getInstance().addNotice(pathBlockedNotice);
                        }
                    } else {
                        if (r.category != 3) {
                            break targetCheck;
                        }
                        if (GameState.getInstance().targetId > 0 && GameState.getInstance().targetType == 2 && GameState.getInstance().targetRole.faction == faction && GameState.getInstance().targetRole.state == 5) {
                            if (!canReachTarget(r.range)) {
                                Fonts.pathRequested = true;
                                instance.pathTarget = new byte[]{GameState.getInstance().targetRole.tileX, GameState.getInstance().targetRole.tileY};
                                instance.pathCode = r.range;
                                instance.queuedSkill = index;
                            } else {
                                if (buildPath(GameState.getInstance().targetRole.tileX, GameState.getInstance().targetRole.tileY, GameState.getInstance().targetRole.height)) {
                                    break targetCheck;
                                }
                                GameHud.getInstance().addNotice(pathBlockedNotice);
                            }
                        } else {
                            GameHud.getInstance().addNotice(noTargetNotice);
                        }
                    }
                    // Every failed or deferred target check ends here; a requested path is started
                    // now because nothing else would call trySendMove.
                    resetSkill();
                    if (Fonts.pathRequested) {
                        Fonts.pathRequested = false;
                        if (instance.pathTarget != null) {
                            Fonts.autoPathing = true;
                            GameHud.getInstance().trySendMove(instance.pathTarget[0], instance.pathTarget[1]);
                            instance.pathTarget = null;
                        }
                    }
                    return false;
                }
                // Skills that are not kind 1 send the queued steps and target the player itself.
                flushMoves();
                skillTargetId = roleId;
                skillTargetType = 2;
            }
            byte facingDir = this.facing;
            // A skill that passed without choosing a target takes the current role target, and
            // kind 1 skills turn to face it.
            if (skillTargetId == 0 && GameState.getInstance().targetRole != null) {
                skillTargetId = GameState.getInstance().targetRole.roleId;
                skillTargetType = GameState.getInstance().targetRole.mode;
                if (r.kind == 1) {
                    facingDir = GameHud.getInstance().chooseDirection(tileX, tileY, height, GameState.getInstance().targetRole.tileX, GameState.getInstance().targetRole.tileY, GameState.getInstance().targetRole.height);
                }
            }
            pendingSkill = index;
            addAction((byte) 4, facingDir);
            return true;
        }
        GameHud.getInstance().addNotice(skillBusyNotice);
        return false;
    }

    /**
     * Clears every cast field and resets the animation, then the base class's skill state.
     * castSkill, updateSkill and the failure paths all rely on it to end a cast.
     */
    public void resetSkill() {
        activeSkill = -1;
        pendingSkill = -1;
        skillTargetId = 0;
        skillTargetType = 0;
        castTime = 0;
        releaseTime = 0;
        castBuff = null;
        elapsed = 0;
        duration = 0;
        resetAnimation(true);
        isSkillReady = false;
        hasHitEffect = false;
        castBuff = null;
        super.resetSkill();
    }

    /**
     * With no role target this returns true, so a cast without a target never starts a walk.
     */
    private boolean canReachTarget(byte range) {
        if (GameState.getInstance().targetRole != null) {
            if (isWithinRange(GameState.getInstance().targetRole.tileX, GameState.getInstance().targetRole.tileY, range, GameState.getInstance().targetRole.height))
                return true;
            else
                return false;
        } else
            return true;
    }

    /**
     * Role selection: a MapActor is accepted only when it is in visibleMonsters. Player roles
     * (mode 2) are refused unless LoginHelper.allowPlayerTarget is set. A new target stops
     * auto-attack, loads its portrait and takes its mode as the target type.
     */
    public void onSelect(Role role) {
        if (role instanceof MapActor) {
            MapActor actor = (MapActor) role;
            if (GameState.getInstance().visibleMonsters == null || (GameState.getInstance().visibleMonsters).isEmpty() || !(GameState.getInstance().visibleMonsters).contains(actor))
                return;
            if (locked || role == null || !(GameHud.getInstance().selectEnabled))
                return;

            if (!LoginHelper.allowPlayerTarget) {
                if (role.mode == 2)
                    return;
            }
            pendingAttack = false;
            autoAttacking = false;
            GameHud.getInstance().targetPortrait = GameHud.getInstance().loadPortrait(role.portraitId);
            GameState.getInstance().targetId = role.roleId;
            GameState.getInstance().targetRole = role;
            GameState.getInstance().targetBuilding = null;
            GameState.getInstance().targetNpc = null;
            GameState.getInstance().targetDrop = null;
            GameState.getInstance().targetType = role.mode;
            GameHud.getInstance().refreshTarget();
        } else {
            if (!locked && role != null && GameHud.getInstance().selectEnabled) {
                if (!LoginHelper.allowPlayerTarget && role.mode == 2) {
                    return;
                }
                pendingAttack = false;
                autoAttacking = false;
                GameHud.getInstance().targetPortrait = GameHud.getInstance().loadPortrait(role.portraitId);
                GameState.getInstance().targetId = role.roleId;
                GameState.getInstance().targetRole = role;
                GameState.getInstance().targetBuilding = null;
                GameState.getInstance().targetNpc = null;
                GameState.getInstance().targetDrop = null;
                GameState.getInstance().targetType = role.mode;
                GameHud.getInstance().refreshTarget();
            }
        }
    }

    /**
     * Target types used throughout: 0 none, 1 building, 2 and 3 roles by mode, 4 NPC, 5 drop. Each
     * onSelect method clears the other three slots.
     */
    public void onSelectNpc(Effect npc) {
        if (!locked && npc != null) {
            GameState.getInstance().targetId = npc.roleId;
            GameState.getInstance().targetNpc = npc;
            GameState.getInstance().targetRole = null;
            GameState.getInstance().targetBuilding = null;
            GameState.getInstance().targetDrop = null;
            GameState.getInstance().targetType = 4;
            GameHud.getInstance().refreshTarget();
        }
    }

    public void onSelectItem(Projectile drop) {
        if (!locked && drop != null) {
            GameState.getInstance().targetId = drop.roleId;
            GameState.getInstance().targetDrop = drop;
            GameState.getInstance().targetNpc = null;
            GameState.getInstance().targetRole = null;
            GameState.getInstance().targetBuilding = null;
            GameState.getInstance().targetType = 5;
            GameHud.getInstance().refreshTarget();
        }
    }

    public void onSelectBuilding(Structure building) {
        if (!locked && building != null) {
            GameState.getInstance().targetId = building.roleId;
            GameState.getInstance().targetBuilding = building;
            GameState.getInstance().targetNpc = null;
            GameState.getInstance().targetRole = null;
            GameState.getInstance().targetDrop = null;
            GameState.getInstance().targetType = 1;
            GameHud.getInstance().refreshTarget();
        }
    }

    /**
     * Clears the selection. A panel tied to the target closes first: CHOICE and screen 8 for a
     * player target when panelState is -1, or for an NPC target when it is -2. targetId -1 then
     * means no target, which the >= 0 and > 0 checks elsewhere rely on.
     */
    public void reset() {
        if (GameContext.getInstance().activePanel != null) {
            if (GameState.getInstance().targetType == 2 && AdManager.getInstance().panelState == -1) {
                ScreenManager.getInstance().close(ScreenManager.CHOICE);
                ScreenManager.getInstance().close(8);
            } else {
                if (GameState.getInstance().targetType == 4 && AdManager.getInstance().panelState == -2) {
                    ScreenManager.getInstance().close(ScreenManager.CHOICE);
                    ScreenManager.getInstance().close(8);
                }
            }
        }
        GameState.getInstance().targetId = -1;
        GameState.getInstance().targetType = 0;
        GameState.getInstance().targetNpc = null;
        GameState.getInstance().targetBuilding = null;
        GameState.getInstance().targetRole = null;
        GameState.getInstance().targetDrop = null;
        GameHud.getInstance().targetPortrait = null;
        autoAttacking = false;
        pendingAttack = false;
        actorPicks = 0;
        creaturePicks = 0;
        npcPicks = 0;
        GameHud.getInstance();
        // lastSelectedId is static; the getInstance call before it has no other effect.
        GameHud.lastSelectedId = -1;
        GameHud.getInstance().refreshTarget();
    }

    /**
     * Tap or key selection at a tile. The order is actors, buildings, creatures, NPCs, then drops,
     * and the first helper that reports a hit wins. pathTarget is cleared first, so a tile pair
     * left after the call comes only from this selection.
     */
    public boolean selectAt(byte x, byte y, boolean byPointer, boolean exactTile, byte filter) {
        pathTarget = null;
        pathCode = 0;
        if (selectActorAt(x, y, byPointer, exactTile, actorPicks, filter)) {
            actorPicks++;
            return true;
        }
        if (selectBuildingAt(y, x, byPointer, exactTile, filter)) {
            return true;
        }
        if (selectCreatureAt(x, y, byPointer, exactTile, creaturePicks, filter)) {
            creaturePicks++;
            return true;
        }
        if (selectNpcAt(x, y, byPointer, exactTile, npcPicks, filter)) {
            npcPicks++;
            return true;
        }
        if (selectItemAt(x, y, byPointer, exactTile, npcPicks, filter)) {
            npcPicks++;
            return true;
        }
        return false;
    }

    /**
     * Skips the player itself and filters on visibility: 0 any, 1 visible, 2 hidden. Player
     * selection is switched off entirely without LoginHelper.allowPlayerTarget.
     */
    private boolean selectActorAt(int x, int y, boolean byPointer, boolean exactTile, byte picks, byte filter) {
        if (!LoginHelper.allowPlayerTarget) {
            return false;
        }
        if (GameState.getInstance().actors == null || GameState.getInstance().actors.isEmpty() || GameState.getInstance().actors == null) {
            return false;
        }

        Enumeration e = GameState.getInstance().actors.elements();
        while (e.hasMoreElements()) {
            MapActor role = (MapActor) e.nextElement();
            int roleId = role.roleId;
            if (roleId != this.roleId && isTargetHit(x, y, role.tileX, role.tileY, role.height, role.endX, role.endY, byPointer, exactTile) &&
                    (filter == 0 || filter == 1 && role.visible || filter == 2 && !role.visible)) {
                // Clicking the current target again (byPointer) confirms it and replays the menu
                // action; without byPointer a hit on the current target is skipped so the next
                // actor under the point can be chosen.
                if (GameState.getInstance().targetType == 2 && roleId == GameState.getInstance().targetId) {
                    if (byPointer && GameState.getInstance().targetType == 2 && roleId == GameState.getInstance().targetId) {
                        targetSet = true;
                        instance.processPending();
                        return true;
                    }
                } else {
                    onSelect(role);
                    targetSet = true;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Creatures in state 5 are never selected. Pressing again on the current creature target
     * replays the pending action, and when no attack can start it leaves a walk to attackRange in
     * pathTarget.
     */
    private boolean selectCreatureAt(int x, int y, boolean byPointer, boolean exactTile, byte picks, byte filter) {
        if (GameState.getInstance().pets == null || GameState.getInstance().pets.isEmpty()) {
            return false;
        }
        Enumeration e = GameState.getInstance().pets.elements();
        while (e.hasMoreElements()) {
            Creature pet = (Creature) e.nextElement();
            int roleId = pet.roleId;
            if (pet.state != 5 && isTargetHit(x, y + 4,
                    pet.tileX, (byte) (pet.tileY + 4),
                    pet.height, pet.endX, pet.endY, byPointer, exactTile)
                    && (filter == 0 || filter == 2 && !pet.visible || filter == 1 && pet.visible)) {
                if (GameState.getInstance().targetType == 3 && roleId == GameState.getInstance().targetId) {
                    if (byPointer && GameState.getInstance().targetType == 3 && roleId == GameState.getInstance().targetId) {
                        targetSet = true;
                        instance.processPending();
                        if (!tryAttack()) {
                            pathTarget = new byte[]{GameState.getInstance().targetRole.tileX, GameState.getInstance().targetRole.tileY};
                            instance.pathCode = attackRange;
                            return true;
                        }
                    }
                } else {
                    onSelect(pet);
                    targetSet = true;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Takes y before x, and both callers pass them in that order. Pressing again on the current
     * building opens it when within 4 tiles, or else leaves a walk to distance 4 in pathTarget.
     */
    private boolean selectBuildingAt(int y, int x, boolean byPointer, boolean exactTile, byte filter) {
        if (GameState.getInstance().structures == null || GameState.getInstance().structures.isEmpty()) {
            return false;
        }
        Enumeration e = GameState.getInstance().structures.elements();
        while (e.hasMoreElements()) {
            Structure building = (Structure) e.nextElement();
            int roleId = building.roleId;
            // Filter 3 matches buildings only; other kinds accept filter 0, 1 or 2 by visibility.
            if (isTargetHit(x, y,
                    building.tileX, building.tileY,
                    building.height, building.endX,
                    building.endY, byPointer, exactTile) &&
                    (filter == 0 || filter == 2 && !building.visible || filter == 3)) {
                if (GameState.getInstance().targetType == 1 && roleId == GameState.getInstance().targetId) {
                    if (byPointer && GameState.getInstance().targetType == 1 && roleId == GameState.getInstance().targetId) {
                        targetSet = true;
                        if (isInRange(building, (byte) 4)) {
                            instance.processPending();
                            return true;
                        }
                        pathTarget = new byte[]{GameState.getInstance().targetBuilding.tileX, GameState.getInstance().targetBuilding.tileY};
                        instance.pathCode = 4;
                        return true;
                    }
                    // A second selection of the current building without byPointer stops the
                    // search here instead of trying later buildings.
                    return false;
                }
                onSelectBuilding(building);
                targetSet = true;
                return true;
            }
        }
        return false;
    }

    /**
     * NPCs must be selectable and are never matched by filter 2. Pressing again on the current NPC
     * acts on it within 4 tiles, or else leaves a walk to it in pathTarget.
     */
    private boolean selectNpcAt(int x, int y, boolean byPointer, boolean exactTile, byte picks, byte filter) {
        if (GameState.getInstance().effects == null || GameState.getInstance().effects.isEmpty()) {
            return false;
        }
        Enumeration e = GameState.getInstance().effects.elements();
        while (e.hasMoreElements()) {
            Effect npc = (Effect) e.nextElement();
            int roleId = npc.roleId;
            if (isTargetHit(x, y,
                    npc.tileX, npc.tileY,
                    npc.height, npc.endX, npc.endY,
                    byPointer, exactTile) && npc.selectable && filter != 2) {
                if (GameState.getInstance().targetType == 4 && roleId == GameState.getInstance().targetId) {
                    if (byPointer && GameState.getInstance().targetType == 4 && roleId == GameState.getInstance().targetId) {
                        targetSet = true;
                        if (isInRange(npc, (byte) 4)) {
                            instance.processPending();
                            return true;
                        }
                        pathTarget = new byte[]{GameState.getInstance().targetNpc.tileX, GameState.getInstance().targetNpc.tileY};
                        instance.pathCode = 4;
                        return true;
                    }
                } else {
                    onSelectNpc(npc);
                    targetSet = true;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Drops must be pickable and are never matched by filter 2. Pressing again on the current drop
     * works as for NPCs, acting within 4 tiles or else leaving a walk.
     */
    private boolean selectItemAt(int x, int y, boolean byPointer, boolean exactTile, byte picks, byte filter) {
        if (GameState.getInstance().decorations == null || GameState.getInstance().decorations.isEmpty()) {
            return false;
        }
        Enumeration e = GameState.getInstance().decorations.elements();
        while (e.hasMoreElements()) {
            Projectile drop = (Projectile) e.nextElement();
            int roleId = drop.roleId;
            if (isTargetHit(x, y,
                    drop.tileX, drop.tileY,
                    drop.height, drop.endX,
                    drop.endY, byPointer, exactTile) && drop.pickable && filter != 2) {
                if (GameState.getInstance().targetType == 5 && roleId == GameState.getInstance().targetId) {
                    if (byPointer && GameState.getInstance().targetType == 5 && roleId == GameState.getInstance().targetId) {
                        targetSet = true;
                        if (isInRange(drop, (byte) 4)) {
                            instance.processPending();
                            return true;
                        }
                        pathTarget = new byte[]{GameState.getInstance().targetDrop.tileX, GameState.getInstance().targetDrop.tileY};
                        instance.pathCode = 4;
                        return true;
                    }
                } else {
                    onSelectItem(drop);
                    targetSet = true;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Three tests: byPointer compares pixels against the sprite box standing on the tile,
     * exactTile needs an exact tile match, otherwise the footprint grown by one tile on each
     * side. A footprint of 3 covers tileX-2..tileX+2.
     */
    private boolean isTargetHit(int x, int y, byte tileX, byte tileY, byte footprint, short boxWidth, short boxHeight, boolean byPointer, boolean exactTile) {
        if (byPointer) {
            // Both coordinates are multiplied by the 16-pixel tile. For a box 32 wide on tile 10,
            // x*16 must lie in 144..176, so x may be 9, 10 or 11. Rows from tileY up to boxHeight
            // pixels above it match.
            if (x * 16 >= tileX * 16 - boxWidth / 2 && x * 16 <= tileX * 16 + boxWidth / 2) {
                if (y <= tileY && y * 16 >= tileY * 16 - boxHeight) {
                    return true;
                }
                return false;
            }
            return false;
        }
        if (exactTile) {
            if (x == tileX && y == tileY) {
                return true;
            }
            return false;
        }
        if (x >= tileX - makeOdd(footprint) / 2 - 1
                && x <= tileX + makeOdd(footprint) / 2 + 1
                && y >= tileY - makeOdd(footprint) / 2 - 1
                && y <= tileY + makeOdd(footprint) / 2 + 1) {
            return true;
        }
        return false;
    }

    // Tries each column of the target's footprint and checks that a diagonal-then-straight walk from here is free.
    private boolean buildPath(byte x, byte y, byte footprint) {
        boolean found = true;
        for (byte column = 0; column < footprint; column++) {
            found = true;
            byte srcX = this.tileX;
            byte srcY = this.tileY;
            byte columnX = (byte) (x + column);
            byte midX = 0, midY = 0;
            // Java division rounds toward zero, so an offset of -5 gives a half of -2 and a
            // remainder of -1.
            byte halfDx = (byte) ((columnX - srcX) / 2);
            byte restDx = (byte) ((columnX - srcX) % 2);
            byte halfDy = (byte) ((y - srcY) / 2);
            byte restDy = (byte) ((y - srcY) % 2);
            // The longer half decides the number of steps. From (0,0) to (4,2), the halves are 2
            // and 1, the midpoint is (2,1) and there are 2 steps.
            byte steps = (byte) Math.abs(Math.abs(halfDx) >= Math.abs(halfDy) ? (int) halfDx : (int) halfDy);
            midX = (byte) (halfDx + srcX);
            midY = (byte) (halfDy + srcY);
            pathDirs = new byte[steps];
            int i = 0;
            for (i = 0; i < steps; i++) {
                byte stepDx = 0, stepDy = 0;
                if (srcX > midX) {
                    stepDx = -1;
                } else if (srcX < midX) {
                    stepDx = 1;
                }
                if (srcY > midY) {
                    stepDy = -1;
                } else if (srcY < midY) {
                    stepDy = 1;
                }
                if (!isStepFree(srcX, srcY, stepDx, stepDy)) {
                    found = false;
                    break;
                } else {
                    srcX += stepDx;
                    srcY += stepDy;
                    // In that example the steps are down-right to (1,1) and then right to (2,1).
                    // They are stored as pathDirs[1] = 3 and pathDirs[0] = 2, so the replay goes
                    // right to (3,1) and down-right to (4,2).
                    setPathDir((byte) (steps - i - 1), stepDx, stepDy);
                }
            }
            if (found) {
                if (restDx != 0 || restDy != 0) {
                    if (!isStepFree(srcX, srcY, restDx, restDy)) {
                        // A blocked remainder step skips straight to the next column.
                        continue;
                    }
                    srcX = (byte) (srcX + restDx);
                    srcY = (byte) (srcY + restDy);
                }
                for (i = 0; i < steps; i++) {
                    byte dirX = 0, dirY = 0;
                    if (pathDirs[i] == 0) {
                        dirY = -1;
                    } else if (pathDirs[i] == 1) {
                        dirX = 1;
                        dirY = -1;
                    } else if (pathDirs[i] == 2) {
                        dirX = 1;
                    } else if (pathDirs[i] == 3) {
                        dirX = 1;
                        dirY = 1;
                    } else if (pathDirs[i] == 4) {
                        dirY = 1;
                    } else if (pathDirs[i] == 5) {
                        dirX = -1;
                        dirY = 1;
                    } else if (pathDirs[i] == 6) {
                        dirX = -1;
                    } else if (pathDirs[i] == 7) {
                        dirX = -1;
                        dirY = -1;
                    }
                    // After the first blocked step, the replay keeps looping without moving, and
                    // found stays false.
                    if (!isStepFree(srcX, srcY, dirX, dirY)) {
                        found = false;
                    }
                    if (found) {
                        srcX = (byte) (srcX + dirX);
                        srcY = (byte) (srcY + dirY);
                    }
                }
                // A blocked step in the second half moves on to the next footprint column too.
                if (found) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Turns a step of -1, 0 or 1 on each axis into the clockwise code 0..7 used by the replay in
     * buildPath.
     */
    private void setPathDir(byte index, byte x, byte y) {
        if (x == 0) {
            if (y == 1) {
                pathDirs[index] = 4;
            } else if (y == -1) {
                pathDirs[index] = 0;
            }
        } else if (x == 1) {
            if (y == 1) {
                pathDirs[index] = 3;
            } else if (y == -1) {
                pathDirs[index] = 1;
            } else if (y == 0) {
                pathDirs[index] = 2;
            }
        } else if (x == -1) {
            if (y == 1) {
                pathDirs[index] = 5;
            } else if (y == -1) {
                pathDirs[index] = 7;
            } else if (y == 0) {
                pathDirs[index] = 6;
            }
        }
    }

    /**
     * A straight step needs its target cell passable. A diagonal step needs the diagonal cell plus
     * at least one of the two orthogonal cells beside it. A step of (0,0) is never free.
     */
    private boolean isStepFree(byte x, byte y, byte dx, byte dy) {
        boolean horizontalFree = true;
        boolean verticalFree = true;
        if (dx != 0) {
            if (!(GameMap.getInstance().isPassable(x + dx, y))) {
                horizontalFree = false;
            }
        } else {
            horizontalFree = false;
        }
        if (dy != 0) {
            if (!(GameMap.getInstance().isPassable(x, y + dy))) {
                verticalFree = false;
            }
        } else {
            verticalFree = false;
        }
        if (horizontalFree == false && verticalFree == false) {
            return false;
        }
        if (dx != 0 && dy != 0) {
            if (!(GameMap.getInstance().isPassable(x + dx, y + dy))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The target's height is first made odd by Role.makeOdd and then used as its size.
     */
    public boolean isInRange(Role r, byte range) {
        return isWithinRange(r.tileX, r.tileY, range, Role.makeOdd(r.height));
    }

    /**
     * Compares squared distances, so range is a circle: within range + size/2 tiles, with size/2
     * rounded down. For range 4 and size 1, an offset of (2,3) gives 13 <= 16 and passes, while
     * (3,3) gives 18 and fails. A range of 0 always passes.
     */
    public boolean isWithinRange(byte x, byte y, byte range, byte size) {
        if (range == 0) {
            return true;
        }
        byte srcX = tileX, srcY = tileY;
        if (MathUtil.pow(srcX - x, 2) + MathUtil.pow(srcY - y, 2) <= MathUtil.pow(range + size / 2, 2)) {
            return true;
        }
        return false;
    }

    /**
     * Status 0 means the attack may start, 1 out of range, 2 no free line from buildPath, and 5 no
     * attackable role target or a dead one. A target needs targetId > 0 and type 2 or 3.
     */
    private byte checkAttack() {
        int status = 0;
        if (GameState.getInstance().targetId > 0 && (GameState.getInstance().targetType == 2 || GameState.getInstance().targetType == 3)) {
            if (!GameState.getInstance().targetRole.alive) {
                status = 5;
                return (byte) status;
            } else {
                if (!isWithinRange(GameState.getInstance().targetRole.tileX, GameState.getInstance().targetRole.tileY, attackRange, GameState.getInstance().targetRole.height)) {
                    status = 1;
                    return (byte) status;
                }

                if (!buildPath(GameState.getInstance().targetRole.tileX, GameState.getInstance().targetRole.tileY, GameState.getInstance().targetRole.height)) {
                    status = 2;
                    return (byte) status;
                } else {
                    pathDirs = null;
                    return (byte) status;
                }
            }
        } else {
            status = 5;
        }
        return (byte) status;
    }

    /**
     * Starts a swing only when a role target exists, attackTimer has run out and the target is not
     * in state 5. Status 1 only sets a walk request to attackRange, which the caller's
     * pathRequested handling sends. The other statuses show their notice. Every refusal returns
     * false.
     */
    public boolean tryAttack() {
        if (GameState.getInstance().targetRole != null) {
            if (attackTimer <= 0) {
                if (GameState.getInstance().targetRole.state != 5) {
                    byte status = checkAttack();
                    if (status == 0) {
                        comboDelay = 500;
                        // The attack becomes an action of kind 2 facing the target, and the swing
                        // timer restarts at attackInterval.
                        addAction((byte) 2, GameHud.getInstance().chooseDirection(tileX, tileY, height, GameState.getInstance().targetRole.tileX, GameState.getInstance().targetRole.tileY, GameState.getInstance().targetRole.height));
                        attackTimer = attackInterval;
                        return true;
                    } else if (status == 1) {
                        Fonts.pathRequested = true;
                        instance.pathTarget = new byte[]{GameState.getInstance().targetRole.tileX, GameState.getInstance().targetRole.tileY};
                        instance.pathCode = attackRange;
                        return false;
                    } else if (status == 2) {
                        GameHud.getInstance().addNotice(pathBlockedNotice);
                        return false;
                    } else if (status == 3) {
                        GameHud.getInstance().addNotice(attackStatus3Notice);
                        return false;
                    } else if (status == 4) {
                        GameHud.getInstance().addNotice(attackStatus4Notice);
                        return false;
                    } else if (status == 5) {
                        GameHud.getInstance().addNotice(noTargetNotice);
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Queued steps are discarded without being sent. The actions, buffs, hit, heal and mana popup
     * data and the last skill are cleared, and finally the target.
     */
    public void clearAll() {
        idleTimer = 0;
        moveQueue.removeAllElements();
        clearActions();
        // This condition is always true, so stand always runs here.
        if (state != 0 || state != 5) {
            stand(facing);
        }
        buffs.clear();
        hitValues = null;
        hitKinds = null;
        healValues = null;
        lastSkill = -1;
        reset();
    }

    /**
     * Screen position is the world pixel position plus the sprite offset, minus the camera origin
     * held in GameState bitmapX/bitmapY.
     */
    public void paintBody(Graphics g) {
        drawBody(g,
                posX + offsetX - GameState.getInstance().bitmapX,
                posY + offsetY - GameState.getInstance().bitmapY);
    }

    /**
     * Heal numbers are drawn 14 pixels right and 10 pixels above the body origin. showManaGains
     * uses the same place.
     */
    public void showHeals(Graphics g) {
        paintHeals(g,
                posX + offsetX - GameState.getInstance().bitmapX + 13 + 1,
                posY + offsetY - GameState.getInstance().bitmapY - 10);
    }

    public void showManaGains(Graphics g) {
        paintManaGains(g,
                posX + offsetX - GameState.getInstance().bitmapX + 13 + 1,
                posY + offsetY - GameState.getInstance().bitmapY - 10);
    }

    /**
     * Places the player directly on a tile and recomputes the pixel position. When the map reports
     * a direction near the tile, the player turns that way. A standing player (state 0) stands
     * again so the sprite shows the new facing.
     */
    public void setPosition(byte tileX, byte tileY) {
        this.tileX = tileX;
        this.tileY = tileY;
        posX = pixelX();
        posY = pixelY();
        byte dir = GameMap.getInstance().findNearbyType(this.tileX, this.tileY);
        if (dir != 0) {
            facing = dir;
        }
        if (state == 0) {
            stand(facing);
        }
    }

    /**
     * Unlocked players show their caption, or an HP bar when the style is 4. The caption is lifted
     * by 8 pixels, or by 33 with a mount, and is hidden when the style equals
     * LoginHelper.hiddenLabelMode. Locked players draw titleText for even styles and label for odd
     * ones.
     */
    public void paintLabel(Graphics g, byte style) {
        if (nameStyle != style) {
            applyNameStyle(style);
        }
        int labelOffset = 8;
        if (hasMount()) {
            labelOffset = 33;
        }
        if (!locked) {
            if (style != 4) {
                if (style != LoginHelper.hiddenLabelMode) {
                    TextRenderer.drawOutlined(
                            g, caption,
                            posX + offsetX - GameState.getInstance().bitmapX,
                            posY + offsetY - GameState.getInstance().bitmapY - labelOffset,
                            15326509, 7290894, 33);
                }
            } else {
                GameHud.getInstance().
                        drawSmallBar(g, posX + offsetX - GameState.getInstance().bitmapX,
                                posY + offsetY - GameState.getInstance().bitmapY - labelOffset,
                                super.hitPoints, super.maxHitPoints, 516456, 429586);
            }
        } else if (style % 2 == 0) {
            super.drawLabel(g, titleText, 15326509);
        } else {
            super.drawLabel(g, label, 16777215);
        }
    }

    /**
     * The target is cleared before the title is shown, and the HUD's target display is redrawn
     * afterward.
     */
    public void showTitle(String title) {
        reset();
        super.showTitle(title);
        GameHud.getInstance().refreshTarget();
    }

    public void setDirection(byte newFacing) {
        if (newFacing > 7)
            this.facingSet = newFacing;
        else
            facingHint = newFacing;
    }
}
