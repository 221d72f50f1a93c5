/*
 * Base for the game's roles, on the map and on screens off it. It holds a tile position and a
 * pixel position, a small state machine, buffs with effect sprites, and floating hit, heal and
 * mana numbers. Actions are byte triples {type, arg, flag} in a FIFO queue. While actionReady is
 * set, processActions pops one action and dispatches it to a handler that sets state. It then runs
 * the handler for the current state and the visibility check. Painting subtracts the GameState
 * bitmap scroll from posX/posY, most hooks here are empty, and mode 2 roles are cast to MapActor.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Role {

	/**
	 * Shared by all roles; dictKeyOf reads entries from it by index.
	 */
	static BinDict roleDict = new BinDict("ORoleDict.bin");

	public String label = "";

	public String name = "";

	public int level;

	public boolean visible;

	/**
	 * mode is the kind given to setUp; mode 2 takes the MapActor paths. pixelY lowers the tile row
	 * by height tiles.
	 */
	public byte speed = 3, mode, tileX, tileY, height;

	/**
	 * endX/endY are the role's width and height; the visibility checks and offsetFor use them.
	 */
	public short posX, posY, endX, endY;

	/**
	 * 1 moves up (posY falls), 2 down, 3 left and 4 right; toIndex turns these into 0 to 3.
	 */
	public byte facing;

	/**
	 * popAction copies these from the head of the queue; for action 7, arg and flag are the target
	 * tile x and y.
	 */
	public byte queuedArg, queuedType, queuedFlag;

	/**
	 * -1 is set by enterIdle and is never painted; 0 stand, 1 move, 2 turn, 4 cast; 5 is set by
	 * lieDown.
	 */
	public byte state = 0;

	public byte prevState;

	public byte pending;

	/**
	 * popAction clears this, and a handler must set it again before the next action is popped.
	 */
	public boolean actionReady;

	/**
	 * Counts ticks within the current stand or move.
	 */
	protected byte tick;

	public boolean attacking = false;

	public boolean inSkill = false;

	protected boolean moved;

	public Vector actions;

	public byte rank;

	/**
	 * enterMove moves a nonzero delay into savedDelay, which moveTick uses as the number of ticks
	 * per step.
	 */
	public byte elapsed, duration, delay;

	/**
	 * Pixels of the current 16-pixel step not yet applied to posX/posY.
	 */
	protected byte stepSize;

	public short score;

	/**
	 * Both tables use keyOf(buff id) as the key; removeBuff drops the key from both.
	 */
	public Hashtable buffs = new Hashtable(1);

	public Hashtable effects = new Hashtable();

	public BuffRecord castBuff;

	public byte castTime;

	public short offsetX, offsetY;

	public byte stage;

	public boolean alive;

	public byte savedDelay;

	public int hitPoints, maxHitPoints;

	public int manaPoints, maxManaPoints;

	public byte attackRange;

	public short hitCount;

	public String textA, textB, textC;

	public byte flagByte;

	/**
	 * Five slots each, allocated on first use; a kind of 0 marks a free slot.
	 */
	public int[] hitValues;

	public byte[] hitKinds;

	public int[] healValues;

	public int[] manaGainValues;

	public byte lastSkill = -1, lastSkillLevel = -1;

	public boolean initialized, loaded = false, loadPending = false, dead;

	protected String caption;

	public byte levelIndex;

	/**
	 * -1 means the state has no frame, and drawing and updating then skip the sprite.
	 */
	public int spriteFrame = -1, spriteStep = -1;

	public AnimatedSprite sprite;

	public int drawDepth, roleId, lastTick;

	public AnimatedSprite levelUpEffect;

	/**
	 * Shared by all roles: how many currently hold a level-up effect.
	 */
	public static byte levelUpCount = 0;

	public int imageFlags;

	public short sizeX, sizeY;

	/**
	 * Passed to each new HitEffect.
	 */
	public int hitBase = 0, hitOffset = -40;

	public Vector hitEffects, healEffects, manaGainEffects;

	public short imageId, animId;

	public String folder;

	// Target panel (GameHud): faction, portrait sprite and id, head frame, dead-state frame, large marker.
	public byte faction;

	public AnimatedSprite portrait;

	public short portraitId;

	public int headFrame, frameIndex;

	public boolean large;

	// State of a building as target (GameState.targetBuilding, read by GameHud.updateAutoAction).
	public boolean started, finished, playerWon;

	/**
	 * Places the role on a tile with its pixel position at the tile's centre. The initialized flag
	 * lets paintAt draw the role.
	 */
	public void spawn(byte x, byte y) {
		tileX = x;
		tileY = y;
		this.posX = this.pixelX();
		this.posY = this.pixelY();
		initialized = true;
		hitEffects = new Vector();
		healEffects = new Vector();
		manaGainEffects = new Vector();
	}

	/** Set-up shared by the map entities: kind (mode), size, empty action queue and hit numbers; the first queued action runs on the next tick. */
	protected void setUp(int kind, int w, int h) {
		mode = (byte) kind;
		actionReady = true;
		actions = new Vector();
		hitEffects = new Vector();
		healEffects = new Vector();
		manaGainEffects = new Vector();
		visible = true;
		// Width and height, used by the visibility rectangle and by offsetFor.
		endX = (short) w;
		endY = (short) h;
	}

	/** Draws the sprite and its effects where the role stands, unless hidden (show false) or gone; true when drawn. */
	protected boolean drawPlain(Graphics g, boolean show) {
		if (!show || state == -1) {
			return false;
		}
		GameState gs = GameState.getInstance();
		// Unlike paint, this adds the role's offset to the scrolled position.
		int x = posX + offsetX - gs.bitmapX;
		int y = posY + offsetY - gs.bitmapY;
		if (sprite != null) {
			sprite.draw(g, x, y);
		}
		paintEffects(g, x, y);
		return true;
	}

	/** Death: the role drops its queued moves and lies down (state 5) facing dir. */
	protected void lieDown(byte dir) {
		removeActions((byte) 1);
		facing = dir;
		elapsed = 0;
		setState((byte) 5);
		// Frees the queue, so any action queued after death runs on the next tick.
		actionReady = true;
		refreshState();
	}

	/**
	 * Strictly greater: with duration 4 this is first true at elapsed 5.
	 */
	public boolean isFinished() {
		if (elapsed > duration) {
			return true;
		}
		return false;
	}

	public void countTick(BuffRecord b) {
		if (b != null) {
			b.count++;
		}
	}

	/**
	 * Resets the counter and reads a new total; the result is always false.
	 */
	public boolean startCount(BuffRecord b, int level) {
		if (b != null) {
			b.count = 0;
			// total comes from the effect sprite's loop count times level; -1 when level is -1, meaning
			// isCountDone never finishes it.
			b.total = (short) getEffectValue(keyOf(b.id), level);
		}
		return false;
	}

	/**
	 * True once count reaches total (total 3 finishes when count is 3). A null record or a total
	 * of -1 never finishes.
	 */
	public boolean isCountDone(BuffRecord b) {
		if (b != null) {
			if (b.total == -1) {
				return false;
			} else {
				if (b.count >= b.total) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Unforced with flag 0, so it is dropped while the role is idle unless it is a die or relocate
	 * action.
	 */
	public void addAction(byte type, byte arg) {
		this.queueActionIf(type, arg, (byte) 0, false);
	}

	/**
	 * Forced, so it is queued even while idle. A flag of 1 makes refreshState restart the sprite's
	 * action.
	 */
	public void queueAction(byte type, byte arg, byte flag) {
		this.queueActionIf(type, arg, flag, true);
	}

	public void queueActionIf(byte type, byte arg, byte flag, boolean force) {
		boolean add = true;
		// while idle only forced actions and die / relocate actions are queued
		if (state == -1) {
			add = false;
			if (force) {
				add = true;
			} else if (type == 5) {
				add = true;
			} else if (type == 7) {
				add = true;
			}
		}
		if (add) {
			// Appended at the tail, and popAction takes from the head.
			actions.addElement(new byte[] { type, arg, flag });
		}
	}

	public void removeActions(byte type) {
		Vector actions = this.actions;
		// Locks on the queue object. The index does not advance after a removal, so the element
		// that shifts into that slot is still checked.
		synchronized (actions) {
			if (!this.actions.isEmpty()) {
				int i = 0;
				while (i < this.actions.size()) {
					byte action[] = (byte[]) this.actions.elementAt(i);
					if (action[0] == type) {
						this.actions.removeElementAt(i);
						continue;
					}
					i++;
				}
			}
		}
	}

	public boolean popAction() {
		// Defaults for an empty queue: type 0, the current facing and flag 0. No stale flag
		// survives.
		queuedType = 0;
		queuedArg = this.facing;
		queuedFlag = 0;
		if (!actions.isEmpty()) {
			actionReady = false;
			byte[] arr = (byte[]) actions.firstElement();
			queuedType = arr[0];
			queuedArg = arr[1];
			queuedFlag = arr[2];
			actions.removeElementAt(0);
			return true;
		}
		return false;
	}

	public boolean hasAction(byte type) {
		int i = 0;
		while (i < actions.size()) {
			if (type == ((byte[]) actions.elementAt(i))[0]) {
				return true;
			}
			i++;
		}
		return false;
	}

	public boolean isQueuedSet() {
		return queuedFlag == 1;
	}

	public void clearActions() {
		if (!actions.isEmpty()) {
			actions.removeAllElements();
		}
	}

	/**
	 * Moves only the tile; posX/posY catch up separately.
	 */
	protected void move(int dx, int dy) {
		tileX += dx;
		tileY += dy;
	}

	/**
	 * Actions and state handlers run first, then the per-tick hook.
	 */
	public void tick(int ticks) {
		processActions(ticks);
		onTickStep(ticks);
	}

	/**
	 * Animates the role off the map (role-select screen): the sprite frame follows state and
	 * facing, and a positive delta steps the animation once.
	 */
	public void advance(int delta) {
		refresh(false);
		if (delta > 0) {
			updateAll();
		}
	}

	/**
	 * Order matters: a popped action may change state before the per-state handler runs in the
	 * same tick, and visibility checks run last against the resulting state.
	 */
	public void processActions(int ticks) {
		if (actionReady) {
			if (popAction()) {
				// Types are -1 idle, 0 stand, 1 move, 2 turn, 3 onAction, 6 onHit, 5 onDie, 7
				// relocate and 4 cast. Any other type is dropped and leaves actionReady false.
				switch (queuedType) {
				case -1:
					enterIdle();
					break;
				case 0:
					enterStand(queuedArg);
					break;
				case 1:
					enterMove(queuedArg);
					break;
				case 2:
					enterTurn(queuedArg);
					break;
				case 3:
					onAction(queuedArg);
					break;
				case 6:
					onHit(queuedArg);
					break;
				case 5:
					onDie(queuedArg);
					break;
				case 7:
					relocate();
					break;
				case 4:
					enterCast(queuedArg);
					break;
				}
				// Cleared after the handler, so a forced refresh applies only to the action that
				// carried flag 1.
				queuedFlag = 0;
			}
		}
		switch (state) {
		case -1:
			onIdleTick();
			break;
		case 0:
			standTick();
			break;
		case 1:
			moveTick();
			break;
		case 2:
			waitEffect();
			break;
		case 3:
			onAttackEnd();
			break;
		case 4:
			buffTick();
			break;
		case 5:
			onFinish();
			break;
		case 6:
			waitTick();
			break;
		}
		checkVisibility(ticks);
	}

	/**
	 * Runs the onStep hook first. With Fonts.debugMode 1, an idle role that comes into view gets a
	 * forced stand. An active role that leaves view has its queue swapped for idle, and is queued
	 * to die again if it is dead.
	 */
	private void checkVisibility(int ticks) {
		onStep(ticks);
		if ((Fonts.debugMode == 1) && state == -1) {
			GameMap map = GameMap.getInstance();
			if (map.isEntityVisible(this) && state != 5) {
				queueAction((byte) 0, facing, (byte) 1);
			}
		}
		if ((Fonts.debugMode == 1) && state != -1) {
			GameMap map = GameMap.getInstance();
			if (!map.isEntityVisible(this)) {
				clearActions();
				addAction((byte) -1, facing);
				if (state == 5) {
					addAction((byte) 5, facing);
				}
			}
		}
	}

	public void paint(Graphics g) {
		// Screen position without offsetX/offsetY.
		int x = posX - GameState.getInstance().bitmapX;
		int y = posY - GameState.getInstance().bitmapY;
		paintAt(g, x, y);
	}

	public void paintAt(Graphics g, int x, int y) {
		if (state != -1 && initialized) {
			ImageDrawer.setOrigin(drawDepth, x, y);
			// A dead role's body is drawn only while elapsed is at most 5, but its buff effects
			// are still drawn.
			if (state == 5) {
				if (elapsed <= 5) {
					if (sprite != null && spriteFrame != -1) {
						sprite.draw(g, x, y);
					}
				}
			} else {
				if (sprite != null && spriteFrame != -1) {
					sprite.draw(g, x, y);
				}
			}
			paintEffects(g, x, y);
		}
	}

	public void paintEffects(Graphics g, int ox, int oy) {
		// Draws one effect sprite per buff at the same origin; buffs without a sprite in effects
		// are skipped.
		if (buffs != null && !buffs.isEmpty()) {
			Enumeration buffEnum = buffs.elements();
			while (buffEnum.hasMoreElements()) {
				BuffRecord b = (BuffRecord) buffEnum.nextElement();
				String key = keyOf(b.id);
				AnimatedSprite effectSprite = (AnimatedSprite) effects.get(key);
				if (effectSprite != null) {
					effectSprite.draw(g, ox, oy);
				}
			}
		}
	}

	/**
	 * Keys combine roleId with the id through ResourceLoader.buildKey.
	 */
	public String keyOf(int id) {
		return buildKey("" + id);
	}

	public String buildKey(String rest) {
		return ResourceLoader.buildKey("" + roleId, rest);
	}

	/**
	 * Every buff's count ticks. Timed (kind 1) buffs outside mode 2 also lose the frame's deltaMs,
	 * clamped at 0, and advance their effect sprite. When that sprite has finished it is restarted
	 * and the buff is removed.
	 */
	public void updateBuffs() {
		if (buffs != null && !buffs.isEmpty()) {
			Enumeration buffEnum = buffs.elements();
			while (buffEnum.hasMoreElements()) {
				BuffRecord b = (BuffRecord) buffEnum.nextElement();
				if (b != null) {
					countTick(b);
					if (isTimed(b) && mode != 2) {
						String key = keyOf(b.id);
						b.remaining -= GameContext.getInstance().deltaMs;
						if (b.remaining < 0)
							b.remaining = 0;
						key = keyOf(b.id);
						AnimatedSprite effectSprite = (AnimatedSprite) effects.get(key);
						if (effectSprite == null)
							continue;
						effectSprite.update();
						if (hasEffect(key)) {
							restartEffect(key);
							removeBuff(keyOf(b.id));
						}
					}
				}
			}
		}
	}

	public void clearBuffs() {
		removeBuffsOfType((byte) 0);
	}

	/**
	 * Type 2 matches every buff, so the call to clearBuffs that follows finds nothing left.
	 */
	public void reset() {
		removeBuffsOfType((byte) 2);
		clearBuffs();
	}

	public void removeBuffsOfType(byte type) {
		if (buffs != null) {
			Enumeration buffEnum = buffs.elements();
			while (buffEnum.hasMoreElements()) {
				BuffRecord b = (BuffRecord) buffEnum.nextElement();
				String key = keyOf(b.id);
				// Type 2 matches any kind; other types must equal b.kind.
				if (type == 2 || b.kind == type) {
					removeBuff(key);
				}
			}
		}
	}

	/**
	 * createBuffEffect uses this as the effect sprite's starting action.
	 */
	public int getBonus() {
		return 0;
	}

	public void restartEffect(String key) {
		AnimatedSprite effectSprite = (AnimatedSprite) effects.get(key);
		if (effectSprite != null) {
			effectSprite.restart();
		}
	}

	public void removeBuff(String key) {
		if (buffs != null && buffs.containsKey(key)) {
			buffs.remove(key);
		}
		if (effects != null && effects.containsKey(key)) {
			effects.remove(key);
		}
	}

	public boolean isTimed(BuffRecord b) {
		if (b != null && b.kind == 1) {
			return true;
		}
		return false;
	}

	protected void enterIdle() {
		setState((byte) -1);
		actionReady = true;
	}

	protected void onIdleTick() {
	}

	protected void enterStand(byte dir) {
		setState((byte) 0);
		this.facing = dir;
		actionReady = true;
		// Resets the per-state counter and the moved flag.
		tick = 0;
		moved = false;
		refreshState();
	}

	protected void standTick() {
		tick++;
	}

	protected void enterMove(byte dir) {
		this.facing = dir;
		// A step is 16 pixels, one tile.
		stepSize = 16;
		// A zero delay keeps the previous savedDelay as the ticks for this step.
		if (delay != 0) {
			savedDelay = delay;
			delay = 0;
		}
		moved = false;
		setState((byte) 1);
		tick = 0;
		// The tile changes at once when the neighbour is passable, and the pixels follow in
		// moveTick. When blocked, moved stays false and the role animates in place.
		if (this.facing == 1) {
			GameMap map = GameMap.getInstance();
			if (map.isPassable(tileX, tileY - 1)) {
				move(0, -1);
				moved = true;
			}
		} else {
			if (this.facing == 2) {
				GameMap map = GameMap.getInstance();
				if (map.isPassable(tileX, tileY + 1)) {
					move(0, 1);
					moved = true;
				}
			} else {
				if (this.facing == 3) {
					GameMap map = GameMap.getInstance();
					if (map.isPassable(tileX - 1, tileY)) {
						move(-1, 0);
						moved = true;
					}
				} else {
					if (this.facing == 4) {
						GameMap map = GameMap.getInstance();
						if (map.isPassable(tileX + 1, tileY)) {
							move(1, 0);
							moved = true;
						}
					}
				}
			}
		}
		GameMap map = GameMap.getInstance();
		// When the role's rectangle is off screen the whole 16-pixel step of a changed tile is
		// applied at once and the role stands again, skipping the per-tick animation.
		if (!map.isRectVisible(posX, endX, posY, endY)) {
			actionReady = true;
			if (moved) {
				if (this.facing == 1) {
					posY -= stepSize;
				} else {
					if (this.facing == 2) {
						posY += stepSize;
					} else {
						if (this.facing == 4) {
							posX += stepSize;
						} else {
							if (this.facing == 3) {
								posX -= stepSize;
							}
						}
					}
				}
			}
			// The onMove hook runs, retryMove stands the role, and enterStand runs again with the
			// same facing.
			onMove();
			retryMove();
			moved = false;
			enterStand(this.facing);
		}
		refreshState();
	}

	protected void retryMove() {
		enterStand(this.facing);
	}

	/**
	 * At tick == savedDelay the queue is freed and onMove runs; one tick later retryMove stands
	 * the role. A savedDelay of 0 stands it on the first tick.
	 */
	protected void moveTick() {
		tick++;
		if ((tick) == savedDelay) {
			actionReady = true;
			onMove();
		} else {
			if (tick > savedDelay) {
				retryMove();
				return;
			}
		}
		animate();
		if (moved) {
			// spread the remaining pixels over the remaining ticks
			byte i = (byte) (stepSize / ((savedDelay - tick) + 1));
			stepSize -= i;
			if (this.facing == 1) {
				posY -= i;
			} else {
				if (this.facing == 2) {
					posY += i;
				} else if (this.facing == 4) {
					posX += i;
				} else {
					if (this.facing == 3) {
						posX -= i;
					}
				}
			}
		}
	}

	protected void relocate() {
		byte x = queuedArg;
		byte y = queuedFlag;
		// Compares the tile computed from the pixels with the target and re-places the role only
		// when they differ.
		if ((posX / 16) != x || (posY / 16) != y) {
			setTile(x, y);
		}
		actionReady = true;
	}

	public void setTile(byte x, byte y) {
		tileX = x;
		tileY = y;
		posX = this.pixelX();
		posY = this.pixelY();
	}

	/**
	 * Returns null for an id or level of 0 or -1, for an inactive buff, for remaining below -1,
	 * and for a key already present. Mode 2 asks MapActor for the sprite and records only the
	 * buff. Other modes load the sprite, play it once and record it in both tables.
	 */
	public AnimatedSprite createBuffEffect(BuffRecord b) {
		if (b.id == -1 || b.id == 0) {
			return null;
		}
		if (b.level == -1 || b.level == 0) {
			return null;
		}
		if (!b.active || b.remaining < -1) {
			return null;
		}
		String key = keyOf(b.id);
		byte affectRate = b.group;
		if (buffs.containsKey(key)) {
			return null;
		}
		AnimatedSprite effectSprite;
		if (mode == 2) {
			effectSprite = ((MapActor) this).spawnEffect(skillEffectId(b.skill), b.id, b.level);
			if (effectSprite == null) {
				return null;
			}
			// Stacks the effect upward according to the buff's slot.
			effectSprite.setOffset(0, offsetFor(b.slot));
			buffs.put(key, b);
			((MapActor) this).refresh(true);
			return effectSprite;
		} else {
			effectSprite = ResourceLoader.loadSprite(7, key, "" + b.level, "" + b.id, "skill");
		}
		if (effectSprite == null) {
			return null;
		}
		effectSprite.setOffset(0, offsetFor(b.slot));
		effectSprite.setLoops(1);
		effectSprite.setAction(getBonus());
		buffs.put(key, b);
		effects.put(key, effectSprite);
		return effectSprite;
	}

	/**
	 * 0 when there is no sprite or its action is -1, and -1 when level is -1; otherwise loops
	 * times level.
	 */
	protected byte getEffectValue(String key, int level) {
		AnimatedSprite effectSprite = (AnimatedSprite) effects.get(key);
		return calcValue(effectSprite, level);
	}

	protected byte calcValue(AnimatedSprite effectSprite, int level) {
		byte value = 0;
		if (effectSprite != null) {
			if (effectSprite.getAction() != -1) {
				if (level == -1) {
					value = -1;
				} else {
					// The product is cast to byte and can wrap; for example 3 loops and level 50
					// gives 150, stored as -106.
					value = (byte) (effectSprite.getLoops() * level);
				}
			} else {
				value = 0;
			}
		}
		return value;
	}

	public void clearAll() {
		reset();
		buffs.clear();
		effects.clear();
		score = 0;
		sprite = null;
	}

	/**
	 * Advances the sprite under the same rule paintAt uses to draw it. It then recomputes depth,
	 * updates buffs and drops finished number effects. When one number expires its whole value
	 * array is released, so the next add allocates fresh slots.
	 */
	public void updateAll() {
		if (state != -1) {
			if (state == 5) {
				if (elapsed <= 5) {
					if (sprite != null && spriteFrame != -1) {
						sprite.update();
					}
				}
			} else {
				if (sprite != null && spriteFrame != -1) {
					sprite.update();
				}
			}
			drawDepth = (byte) levelOf(levelIndex);
			updateBuffs();
			if (hitEffects != null) {
				int i = 0;
				while (i < hitEffects.size()) {
					HitEffect b = (HitEffect) hitEffects.elementAt(i);
					if (b.isAlive()) {
						i++;
					} else {
						hitEffects.removeElementAt(i);
						hitValues = null;
						hitKinds = null;
					}
				}
			}
			if (healEffects != null) {
				int i = 0;
				while (i < healEffects.size()) {
					HitEffect b = (HitEffect) healEffects.elementAt(i);
					if (b.isAlive()) {
						i++;
					} else {
						healEffects.removeElementAt(i);
						healValues = null;
					}
				}
			}
			if (manaGainEffects != null) {
				int i = 0;
				while (i < manaGainEffects.size()) {
					HitEffect b = (HitEffect) manaGainEffects.elementAt(i);
					if (b.isAlive()) {
						i++;
					} else {
						manaGainEffects.removeElementAt(i);
						manaGainValues = null;
					}
				}
			}
		}
	}

	public void refreshState() {
		refresh(isQueuedSet());
	}

	public void refresh(boolean force) {
		// Frame and step come from the hooks, both 0 here.
		spriteFrame = getFrameIndex(state, toIndex(facing));
		spriteStep = getFrameStep(state, toIndex(facing));
		if (state != -1) {
			if (sprite != null && spriteFrame != -1) {
				// Turn and cast animations play once; every other state loops.
				if (state == 2 || state == 4) {
					sprite.setLoops(1);
				} else {
					sprite.setLoops(-1);
				}
				// The action is reset only when the frame changes or a refresh is forced, so a
				// running loop is not restarted.
				if (spriteFrame != sprite.getAction() || force) {
					sprite.setAction(spriteFrame);
				}
			}
		}
		drawDepth = (byte) levelOf(levelIndex);
	}

	public int getFrameIndex(int stateIdx, int facingIdx) {
		return 0;
	}

	public int getFrameStep(int stateIdx, int facingIdx) {
		return 0;
	}

	public void paintLayer(Graphics g, byte layer) {
	}

	protected void onAttackEnd() {
	}

	protected void onTickStep(int ticks) {
	}

	protected void onAction(byte arg) {
	}

	/**
	 * Turns only when visible; off screen the role just stands with its old facing.
	 */
	protected void enterTurn(byte dir) {
		GameMap map = GameMap.getInstance();
		if (map.isRectVisible(posX, endX, posY, endY)) {
			setState((byte) 2);
			this.facing = dir;
			actionReady = true;
			refreshState();
		} else {
			enterStand(this.facing);
		}
	}

	protected void enterCast(byte dir) {
		GameMap map = GameMap.getInstance();
		if (map.isRectVisible(posX, endX, posY, endY)) {
			setState((byte) 4);
			this.facing = dir;
			elapsed = 0;
			// buffTick measures wall-clock time from here.
			lastTick = (int) System.currentTimeMillis();
			actionReady = true;
			refreshState();
			// Starts counting the cast buff, with its total derived at level 1.
			startCount(castBuff, 1);
		} else {
			enterStand(this.facing);
		}
	}

	protected void onHit(byte arg) {
	}

	protected void onDie(byte arg) {
	}

	/**
	 * A turn ends when its one-loop sprite finishes.
	 */
	protected void waitEffect() {
		if (sprite != null && sprite.isFinished()) {
			actionReady = true;
			enterStand(this.facing);
		}
	}

	/**
	 * Counts elapsed ticks. For each kind 0 buff with no repeats, removal waits for the count to
	 * finish. With repeats, removal waits for remainingMs to drain by the milliseconds since the
	 * last call. Each removal queues a stand.
	 */
	protected void buffTick() {
		int now = (int) System.currentTimeMillis();
		elapsed++;
		boolean finished = true;
		Enumeration buffEnum = buffs.elements();
		while (buffEnum.hasMoreElements()) {
			BuffRecord b = (BuffRecord) buffEnum.nextElement();
			String key = keyOf(b.id);
			if (b.kind == 0) {
				if (b.repeats <= 0) {
					if (isCountDone(b)) {
						removeBuff(keyOf(b.id));
						actionReady = true;
						addAction((byte) 0, facing);
					}
				} else {
					if (b.remainingMs > 0) {
						b.remainingMs -= (now - lastTick);
						finished = false;
					} else {
						removeBuff(keyOf(b.id));
						actionReady = true;
						addAction((byte) 0, facing);
					}
				}
			}
		}
		lastTick = now;
	}

	protected void waitTick() {
	}

	protected void onFinish() {
	}

	protected void animate() {
	}

	protected void onMove() {
	}

	protected void onStep(int ticks) {
	}

	public void setMode(byte m) {
	}

	public void setState(byte newState) {
		// prevState is recorded before anything else so the mode 2 check can spot leaving state 4,
		// which drops the cast buff and the kind 0 buffs.
		prevState = state;
		state = newState;
		if (mode == 2) {
			if (prevState == 4) {
				if (state != 4) {
					if (castBuff != null) {
						removeBuff(keyOf(castBuff.id));
					}
					clearBuffs();
				}
			}
		}
		// For the player's own role, any state other than moving cancels auto movement, the
		// selection and path display.
		if (state != -1) {
			if (PlayerCharacter.instance != null) {
				if (roleId == PlayerCharacter.instance.roleId) {
					if (state != 1) {
						PlayerCharacter.instance.autoMove = false;
						PlayerCharacter.instance.selectedId = -1;
						Fonts.pathVisible = false;
						Fonts.labelVisible = false;
						PlayerCharacter.instance.pathTarget = null;
					}
				}
			}
			// Selectable mode 2 roles in states 2, 4 or 5 are marked inSkill. For the player's own
			// role, command 3 with argument 0 is also sent.
			if (mode == 2 && ((MapActor) this).isSelectable() && (state == 2 || state == 4 || state == 5)) {
				inSkill = true;
				this.attacking = false;
				if (PlayerCharacter.instance != null && (roleId) == PlayerCharacter.instance.roleId) {
					BattleController.getInstance().sendCommand((byte) 3, 0);
				}
			} else {
				inSkill = false;
			}
		}
	}

	/**
	 * Fills the first free slot of five. When all five are taken the hit is ignored.
	 */
	public void addHit(int val, byte kind) {
		if (hitValues == null) {
			hitValues = new int[5];
			hitKinds = new byte[5];
		}
		try {
			for (int i = 0; i < hitValues.length; i++) {
				if (hitKinds[i] == 0) {
					hitValues[i] = val;
					hitKinds[i] = kind;
					hitEffects.addElement(new HitEffect(mode, facing, kind, val, hitBase, hitOffset));
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void paintHits(Graphics g) {
		try {
			int ox = posX + offsetX - GameState.getInstance().bitmapX;
			int oy = posY + offsetY - GameState.getInstance().bitmapY;
			drawHits(g, ox, oy);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each number is shifted left by its own baseX.
	 */
	public void drawHits(Graphics g, int ox, int oy) {
		int i = 0;
		while (i < hitEffects.size()) {
			HitEffect b = (HitEffect) hitEffects.elementAt(i);
			b.draw(g, ox - b.baseX, oy, 0);
			i++;
		}
	}

	public void drawHeals(Graphics g, int ox, int oy) {
		int i = 0;
		while (i < healEffects.size()) {
			HitEffect b = (HitEffect) healEffects.elementAt(i);
			b.draw(g, ox - b.baseX, oy, 0);
			i++;
		}
	}

	public void drawManaGains(Graphics g, int ox, int oy) {
		int i = 0;
		while (i < manaGainEffects.size()) {
			HitEffect b = (HitEffect) manaGainEffects.elementAt(i);
			b.draw(g, ox - b.baseX, oy, 0);
			i++;
		}
	}

	/**
	 * Always writes slot 0, and every call adds a new effect.
	 */
	public void addHeal(int val) {
		if (healValues == null) {
			healValues = new int[5];
		}
		int i = 0;
		if (i < healValues.length) {
			healValues[i] = val;
			healEffects.addElement(new HitEffect((byte) 11, (byte) 13, (byte) 0, val, hitBase, hitOffset));
		}
	}

	public void addManaGain(int val) {
		if (manaGainValues == null) {
			manaGainValues = new int[5];
		}
		int i = 0;
		if (i < manaGainValues.length) {
			manaGainValues[i] = val;
			manaGainEffects.addElement(new HitEffect((byte) 21, (byte) 13, (byte) 0, val, hitBase, hitOffset));
		}
	}

	public void paintHeals(Graphics g) {
		int ox = posX + offsetX - GameState.getInstance().bitmapX;
		int oy = posY + offsetY - GameState.getInstance().bitmapY;
		// Heal numbers sit 10 pixels right and 10 up; mana numbers sit 14 right.
		drawHeals(g, ox + 10, oy - 10);
	}

	public void paintManaGains(Graphics g) {
		int ox = posX + offsetX - GameState.getInstance().bitmapX;
		int oy = posY + offsetY - GameState.getInstance().bitmapY;
		drawManaGains(g, ox + 14, oy - 10);
	}

	/**
	 * Maps a level to a band: 0 or below gives -1, 1-2 gives 0, 3-4 gives 1, 5-6 gives 2 and above
	 * that 3; for example, 5 gives 2.
	 */
	public int levelOf(int lvl) {
		int result;
		if (lvl <= 0) {
			result = -1;
		} else {
			if (lvl <= 2) {
				result = 0;
			} else {
				if (lvl <= 4) {
					result = 1;
				} else if (lvl <= 6) {
					result = 2;
				} else {
					result = 3;
				}
			}
		}
		return result;
	}

	/**
	 * True only when the key has a sprite that has finished.
	 */
	protected boolean hasEffect(String key) {
		AnimatedSprite effectSprite = (AnimatedSprite) effects.get(key);
		if (effectSprite != null) {
			if (effectSprite.isFinished()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Facing 1 to 4 becomes 0 to 3.
	 */
	public static int toIndex(int direction) {
		return direction - 1;
	}

	public static short toShort(short value) {
		return value;
	}

	public static int toInt(int value) {
		return value;
	}

	/**
	 * Skill 1 maps to 11 and skill 2 to 12; any other skill gives -1.
	 */
	public int skillEffectId(int skill) {
		if (skill == 1) {
			return 11;
		}
		if (skill == 2) {
			return 12;
		}
		return -1;
	}

	/**
	 * 1-based index into RoleTable.names; out of range gives "".
	 */
	public static String nameOf(byte value) {
		if (value > 0 && value <= RoleTable.names.length) {
			return RoleTable.names[value - 1];
		}
		return "";
	}

	/**
	 * Ids 1 to 4 return themselves. Id 0 and ids above 4, up to the names count, give (id-1)/4, so
	 * 9 gives 2 and 0 gives 0. Others give -1.
	 */
	public static byte tierOf(byte id) {
		if (id >= 0 && id <= RoleTable.names.length) {
			if (id > 0 && id <= 4) {
				return id;
			}
			return (byte) ((id + -1) / 4);
		}
		return -1;
	}

	public static boolean isSkillAllowed(byte skillId, byte tier) {
		boolean ok;
		byte maxTier;
		ok = false;
		maxTier = 0;
		// Tier 1 and tiers above 3 are always allowed. Other tiers need the skill's maximum tier
		// to be at least the tier: skill 2 has maximum 2, so tier 3 fails. Unlisted skills have
		// maximum 0.
		if (tier == 1) {
			ok = true;
		} else if (tier > 3) {
			ok = true;
		} else {
			switch (skillId) {
			case 1:
			case 5:
			case 6:
			case 7:
			case 8:
				maxTier = 3;
				break;
			case 2:
			case 9:
			case 10:
			case 11:
			case 12:
				maxTier = 2;
				break;
			case 3:
			case 4:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
				maxTier = 1;
				break;
			}
			if (maxTier >= tier) {
				ok = true;
			}
		}
		return ok;
	}

	public static boolean isSkillCompatible(byte skillType, byte nationId) {
		boolean compatible;
		compatible = false;
		// Nations 10 and 13 accept the same set. Nation 15 and unlisted nations accept none.
		switch (nationId) {
		case 10:
			if (skillType == 2 || skillType == 9 || skillType == 10 || skillType == 11 || skillType == 12) {
				compatible = true;
			}
			break;
		case 11:
			if (skillType == 1 || skillType == 5 || skillType == 6
				 || skillType == 4 || skillType == 17 || skillType == 18
				 || skillType == 7 || skillType == 8 || skillType == 19
				 || skillType == 20) {
				compatible = true;
			}
			break;
		case 12:
			if (skillType == 3 || skillType == 13
				 || skillType == 18 || skillType == 4 || skillType == 17
				 || skillType == 14 || skillType == 15 || skillType == 16
				 || skillType == 19 || skillType == 20) {
				compatible = true;
			}
			break;
		case 13:
			if (skillType == 2
				 || skillType == 9 || skillType == 10
				 || skillType == 11 || skillType == 12) {
				compatible = true;
			}
			break;
		case 14:
			if (skillType == 1 || skillType == 5 || skillType == 6
				 || skillType == 3 || skillType == 13
				 || skillType == 14 || skillType == 7 || skillType == 8
				 || skillType == 15 || skillType == 16) {
				compatible = true;
			}
			break;
		case 15:
			compatible = false;
			break;
		}
		return compatible;
	}

	public static String dictKeyOf(byte id) {
		String key = null;
		// Ids 10, 13 and 15 share entry 1; unlisted ids give null.
		switch (id) {
		case 1:
			key = roleDict.lookup(5);
			break;
		case 2:
			key = roleDict.lookup(6);
			break;
		case 3:
			key = roleDict.lookup(7);
			break;
		case 10:
			key = roleDict.lookup(1);
			break;
		case 11:
			key = roleDict.lookup(2);
			break;
		case 12:
			key = roleDict.lookup(3);
			break;
		case 13:
			key = roleDict.lookup(1);
			break;
		case 14:
			key = roleDict.lookup(4);
			break;
		case 15:
			key = roleDict.lookup(1);
			break;
		}
		return key;
	}

	public short pixelX() {
		// Tile centre: tile 3 gives 56.
		return (short) ((tileX * 16) + 8);
	}

	public short pixelY() {
		// Tile 3 with height 0 gives 56; with height 1 it gives 40, one tile higher.
		return (short) (((tileY + 1 - height) * 16) - 8);
	}

	/**
	 * Values of 0 or below become 1, and even values drop by one, so 6 gives 5.
	 */
	public static byte makeOdd(byte n) {
		if (n <= 0) {
			n = 1;
		}
		if (n % 2 == 0) {
			n--;
		}
		return n;
	}

	public int offsetFor(byte slot) {
		// Slots 1 to 3 stack upward by half the height. With endY 40, slot 3 gives -40; other
		// slots give 0.
		short step = (short) (endY / 2);
		short result = 0;
		if (slot > 0 && slot < 4) {
			result -= step * (slot - 1);
		}
		return result;
	}

	public void showLevelUp() {
		// Each role loads the effect only once, and the shared count rises only then.
		if (levelUpEffect == null) {
			levelUpCount++;
			levelUpEffect = ResourceLoader.loadSprite(3, buildKey("levelup"), "levelup", "levelup", "ingame");
			levelUpEffect.setLoops(1);
			levelUpEffect.setAction(0);
		}
	}

	public void hideLevelUp() {
		levelUpEffect = null;
		// Clamped so the count never stays below 0.
		levelUpCount--;
		if (levelUpCount <= 0) {
			levelUpCount = 0;
		}
	}

	public void loadSprite() {
		// Runs only when both flags are set. On a successful load both flags clear and a forced
		// refresh applies the current frame.
		if (loadPending && loaded) {
			if (sprite != null) {
				String imgPath = "/" + folder + "/" + imageId + ".png";
				String aniPath = "/" + folder + "/" + animId + ".anu";
				if (sprite.load(aniPath, imgPath, folder, imageFlags)) {
					loadPending = false;
					loaded = false;
					refresh(true);
				}
			}
		}
	}

	public AnimatedSprite headIcon, statusIcon, effectIcon;

	/** Icon over the head: layer 1 head icon, 2 effect icon, 3 status icon; seq picks it; none when shown is false. */
	protected void setIcon(byte layer, byte seq, String tag, boolean shown) {
		AnimatedSprite icon = null;
		if (shown) {
			icon = ResourceLoader.loadSprite(3, buildKey(tag + "icon" + layer), "icon" + layer, "icon" + layer, "states");
			if (icon != null) {
				icon.setAction(seq);
			}
		}
		if (layer == 1) {
			headIcon = icon;
		} else if (layer == 2) {
			effectIcon = icon;
		} else if (layer == 3) {
			statusIcon = icon;
		}
	}

	public void drawHeadIcon(Graphics g) {
		drawOverhead(g, headIcon, 12);
	}

	public void drawStatusIcon(Graphics g) {
		drawOverhead(g, statusIcon, 24);
	}

	public void drawEffectIcon(Graphics g) {
		drawOverhead(g, effectIcon, 0);
	}

	/**
	 * Draws above the role's top edge, posY minus endY, raised a further `above` pixels: 12 for
	 * the head icon, 24 for the status icon, 0 for the effect icon.
	 */
	private void drawOverhead(Graphics g, AnimatedSprite icon, int above) {
		if (icon != null) {
			GameState gs = GameState.getInstance();
			icon.draw(g, posX + offsetX - gs.bitmapX, posY + offsetY - gs.bitmapY - endY - above);
		}
	}
}
