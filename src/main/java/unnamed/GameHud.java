/*
 * Runs the in-game screen layer. Each call to updateFrame, given the milliseconds since the last
 * one, reads keys and touches, ticks every entity table held in GameState (decorations, effects,
 * actors, pets, structures), rebuilds the target candidate lists and counts down the HUD timers;
 * paint then draws the map row by row with the HUD on top. The add and remove methods keep those
 * tables in step with per-tile arrays in GameMap (blockedTiles, tileAttributes, effectCounts), and
 * they drop the player's target when its object leaves. The instance is a lazily created
 * singleton, and init must run before any key handling or setActionArgs, because init allocates
 * pendingArgs and loads the HUD sprites. Other parts decide between dialogs by priority, manage
 * the 26-row quick-slot table in GameState.slotData, and build the rows of the item tooltip.
 */
package unnamed;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// In-game HUD: registers and removes map entities, queues chat lines and paints the world.
public class GameHud
		implements Tickable, Drawable {

	/**
	 * Most texts in this class come from uiDict.lookup by index, in the constructor and in the
	 * field initializers further down, so reordering the dictionary file changes which text
	 * appears where.
	 */
	BinDict uiDict = new BinDict("GameUIDict.bin");

	/**
	 * Only roleLabel is read from this table, from entry 16.
	 */
	BinDict roleDict = new BinDict("ORoleDict.bin");

	/**
	 * The labels from here to cooldownLabel are filled by the constructor with uiDict entries 0 to
	 * 18 in order. Index 12 is skipped, and roleLabel takes roleDict entry 16 instead.
	 */
	private final String countdownPrefixLabel;

	private final String countdownSuffixLabel;

	private final String confirmPrefixLabel;

	/**
	 * Set directly in the constructor to a full-width question mark rather than read from the
	 * dictionary.
	 */
	public final String unknownMark;

	private final String mapLoadingLabel;

	public final String exitLabel;

	public final String expLabel;

	public final String actionMenuTitle;

	public final String timeLabel;

	public final String scoreLabel;

	public final String rankLabel;

	public final String titleText;

	public final String extraLabel;

	public final String roleLabel;

	private final String offlineText;

	private final String yellowFloatPrefix;

	private final String orangeFloatPrefix;

	private final String secondsSuffix;

	private final String cancelLabel;

	private final String cooldownLabel;

	public final String plusSign = "+";

	public final String spaceText;

	public int x;

	/**
	 * HUD mode read by paint, updateState and handleTouchInput. It is 0 in normal play, 1 after a
	 * map-loading prompt or a world map request, and -55 while the elapsed-time panel waits for a
	 * key. handleCommand resets it to 0 on every call.
	 */
	public byte state;

	/**
	 * Three bytes passed to GameContext.drawProgressBar by drawTimer. updateAutoAction stores the
	 * action key's offer in pendingArgs[1], and handleTouchInput runs onActionKey for the close
	 * button only when pendingArgs[2] is 2.
	 */
	public byte[] pendingArgs;

	/**
	 * Set by executeAction to the keySlots position of the slot that was just used.
	 */
	public byte selectedIndex = 0;

	/**
	 * Name of the last used quick slot. It stays set until slotNameTimer, in milliseconds, counts
	 * down to zero in updateFrame, and nextPage clears both fields.
	 */
	public String shownSlotName = null;

	public short slotNameTimer = 0;

	/**
	 * While set, updateState does not turn on autoSelect.
	 */
	public boolean visible;

	public String hintText;

	public byte alertLevel;

	public byte actionCode;

	public int scrollX;

	public int scrollY;

	public boolean busy;

	/**
	 * -1 while no countdown runs. startTimer sets it to the timed actor's roleId and stopTimer
	 * resets it.
	 */
	public int timerActorId;

	/**
	 * countdown, countdownRemaining and countdownInterval are in milliseconds, since startTimer
	 * multiplies its second values by 1000. updateFrame takes a fixed 100 off them per call,
	 * whatever deltaMs is.
	 */
	public int countdown;

	public int countdownRemaining;

	public int countdownInterval;

	/**
	 * Set by the constructor and by getInstance, and cleared by reset.
	 */
	private static GameHud instance;

	/**
	 * While cleared, updateFrame skips input and drops every selection request. It also gates the
	 * two touch buttons that drawWorld draws over the map.
	 */
	public boolean running = false;

	/**
	 * Width of the cast progress bar, one third of the screen width, set by init.
	 */
	private short barWidth;

	/**
	 * Wrapped chat lines, oldest first, capped at 10 by addChatMessage. It is created lazily, so
	 * drawDialog checks it for null before drawing.
	 */
	private Vector chatLines;

	/**
	 * While set, drawChatLines draws no shaded background behind the lines. updateFrame clears it
	 * once flashTimer has fallen to 5000 or below.
	 */
	public boolean flashing;

	/**
	 * markRefresh sets this to 10000. updateFrame counts it down only while alertTimer is spent,
	 * and dirty is cleared once both are spent.
	 */
	private int flashTimer;

	/**
	 * While set, drawDialog draws either the popup or the chat lines, depending on
	 * Settings.menuIndex.
	 */
	private boolean dirty = false;

	public byte mode = 0;

	/**
	 * init replaces this with Settings.chatLineCount when that value is 2 to 6, and with 4
	 * otherwise.
	 */
	public byte maxVisibleLines = 3;

	public byte fadeLines = 5;

	private short shadowX;

	public byte phase;

	private String pendingText;

	private short[][] cellCoords;

	public byte[][] flagTable;

	public short[] valueList;

	public Vector mapNames;

	public byte listIndex;

	public byte listCount;

	public short[] idList;

	public short originX;

	public short originY;

	private int[][] floatTexts;

	public boolean effectsEnabled;

	private short[] timerValues;

	public Hashtable stateImages;

	private byte touchTileX;

	private byte touchTileY;

	/**
	 * Counts animated frames since the last successful touch move, up to 4. Reaching 4 hides the
	 * touch cursor by resetting touchTileY.
	 */
	private byte idleCounter;

	/**
	 * Static, so it keeps counting across HUD instances and reset calls.
	 */
	private static long touchMoveCount;

	/**
	 * Number of lines drawChatLines drew in the previous frame. It sizes the clip and the shading
	 * of the next frame.
	 */
	private byte drawnLines = 0;

	/**
	 * Digits of the player's level drawn by drawStatusPanel. drawLevelDigits draws only arrays of
	 * one or two digits.
	 */
	public byte[] levelDigits;

	public byte[] titleBytes;

	/**
	 * Quick-bar page, 0 or 1, since nextPage wraps back to 0. A slot's row in slotData is
	 * activeBar * 13 plus its position.
	 */
	public byte activeBar;

	/**
	 * Static animation handle. clearMapState stops it and sets it to null.
	 */
	public static AnimationHandle animation;

	private int frameCounter;

	private boolean hasMessages = false;

	private boolean hasAlert = false;

	private boolean hasTask = false;

	private boolean hasMail = false;

	private boolean hasInvite = false;

	public static boolean showTips = false;

	public static boolean showGrid = false;

	public static byte[] sharedBytes;

	/**
	 * Filled by buildMinimap, which also returns it.
	 */
	private Image minimapImage;

	public Image hudImage;

	private int rightInset = 0;

	private int topInset = 0;

	private int bottomInset = 0;

	public byte slotIndex;

	public short labelX;

	public byte offsetY;

	public byte slotGap;

	public byte slotWidth;

	public byte slotHeight;

	public byte innerPad;

	public short barHeight;

	public short iconWidth;

	AnimatedSprite roleSprite;

	AnimatedSprite teamSprite;

	AnimatedSprite targetFrameSprite;

	AnimatedSprite mouseSprite = null;

	private int touchCursorFrame = -1;

	/**
	 * Cursor animation direction, 0 to 7, set by computeDirection after each touch move and passed
	 * to drawSprite with the touch cursor.
	 */
	private int direction;

	public AnimatedSprite touchSprite;

	private String touchKey = "touch";

	private int touchX;

	private int touchY;

	public int mapOffsetX;

	public int mapOffsetY;

	private int statusX;

	/**
	 * Touch button centres laid out by loadHudSprites. handleTouchInput tests a 32x32 box around
	 * each one, and drawBottomBar and drawWorld draw the button frames at the same points.
	 */
	private int selectButtonX;

	private int closeButtonX;

	private int closeButtonY;

	private int menuButtonX;

	private int bottomRowY;

	AnimatedSprite[] radarIcons;

	public AnimatedSprite[] cursorFrames;

	/**
	 * Pixels the skill bar is pushed down, moving 8 per frame in animateDrawer toward slotWidth +
	 * barHeight + 5 while drawerOpen is set and back toward 0 otherwise.
	 */
	private int drawerOffset;

	private boolean drawerOpen;

	public AnimatedSprite levelSprite;

	private String levelKey = "playerlevelnum";

	public byte mode2 = 0;

	/**
	 * Layout constants for roster rows and the level digits: nameOffsetX shifts the name,
	 * rowHeight is one row, and barY places the level digits in drawStatusPanel.
	 */
	private byte nameOffsetX = 38;

	private byte rowHeight = 33;

	private byte barY = 34;

	int gapY = 0;

	private int panelWidth;

	private int panelHeight;

	private int panelX;

	private int panelY;

	/**
	 * Wrapped lines of the elapsed-time panel, filled by layoutTimerPanel.
	 */
	private String[] labels;

	/**
	 * Holds at most one notice, since addNotice adds only to an empty vector.
	 */
	private Vector notices;

	private int noticeIndex = 0;

	private boolean hasNotice;

	/**
	 * Values returned by noticeAlign and compared in drawNotices.
	 */
	private byte alignLeft = 1;

	private byte alignRight = 2;

	private byte blockedFlag;

	private int[] palette = {
			6494722, 16777215,
			16763066, 16753705,};

	/**
	 * Tooltip rows built by buildDetailLines, one array element per row. Each element is a Vector
	 * of TextLine pieces, so wrapped text can make a row several lines tall.
	 */
	public Vector[] entries;

	private byte cursorState = 0;

	private byte cursorPhase = 0;

	private byte cursorDir = 0;

	private short millis = 0;

	/**
	 * Candidate lists rebuilt in updateFrame through addToLists. insertSorted keeps each one
	 * ordered by descending priority, then by ascending squared distance.
	 */
	private static Vector nearTargets = new Vector(1);

	private static Vector viewTargets = new Vector(1);

	/**
	 * Index into viewTargets, not a role id, of the last entry picked by cycling. The next cycle
	 * starts one past it.
	 */
	public static int lastSelectedId = -1;

	/**
	 * Reads every label from the dictionaries and registers the new object as the singleton, so
	 * constructing a second GameHud replaces the one getInstance returns.
	 */
	public GameHud() {
		this.countdownPrefixLabel = this.uiDict.lookup(0);
		this.countdownSuffixLabel = this.uiDict.lookup(1);
		this.confirmPrefixLabel = this.uiDict.lookup(2);
		this.unknownMark = "\uff1f";
		this.mapLoadingLabel = this.uiDict.lookup(3);
		this.exitLabel = this.uiDict.lookup(4);
		this.expLabel = this.uiDict.lookup(5);
		this.actionMenuTitle = this.uiDict.lookup(6);
		this.timeLabel = this.uiDict.lookup(7);
		this.scoreLabel = this.uiDict.lookup(8);
		this.rankLabel = this.uiDict.lookup(9);
		this.titleText = this.uiDict.lookup(10);
		this.extraLabel = this.uiDict.lookup(11);
		this.roleLabel = this.roleDict.lookup(16);
		this.offlineText = this.uiDict.lookup(13);
		this.yellowFloatPrefix = this.uiDict.lookup(14);
		this.orangeFloatPrefix = this.uiDict.lookup(15);
		this.secondsSuffix = this.uiDict.lookup(16);
		this.cancelLabel = this.uiDict.lookup(17);
		this.cooldownLabel = this.uiDict.lookup(18);

		this.spaceText = " ";
		instance = this;
	}

	/**
	 * Creates the HUD on first use. init is not called here, so pendingArgs, the sprites and the
	 * notice vector stay null until someone calls it.
	 */
	public static GameHud getInstance() {
		if (instance == null) {
			instance = new GameHud();
		}
		return instance;
	}

	/**
	 * Overwrites all three bytes at once. Callers that want to keep a byte pass it back in, as
	 * updateAutoAction does with pendingArgs[0].
	 */
	public void setActionArgs(int value, int action, int kind) {
		// Each argument is cast to byte, so values above 127 are stored negative, for example 200
		// becomes -56.
		pendingArgs[0] = (byte) value;
		pendingArgs[1] = (byte) action;

		pendingArgs[2] = (byte) kind;
	}

	/**
	 * Prepares the HUD for play. It sets the HUD mode, sizes the cast bar, picks the chat line
	 * count, creates the message queue, clears the key state and the touch cursor, loads the
	 * sprites and seeds the local clock from the device time.
	 */
	public void init() {
		GameState.getInstance().hudMode = 2;
		this.barWidth = (short) (Fonts.screenWidth / 3);

		if ((Settings.chatLineCount >= 2) && (Settings.chatLineCount <= 6)) {
			this.maxVisibleLines = Settings.chatLineCount;
		} else {
			this.maxVisibleLines = 4;
		}
		// The new object is not stored here. showMessage later reaches a queue through
		// MessageQueue.getInstance().
		new MessageQueue();
		// pendingArgs exists only after init(), so setActionArgs throws if it is called earlier.
		this.pendingArgs = new byte[3];
		GameContext.getInstance().pressedKey = 0;
		GameContext.getInstance().heldKey = 0;
		// -1 marks "no cursor cell"; drawWorld skips the cursor while touchTileY is -1.
		this.touchTileX = -1;
		this.touchTileY = -1;

		// The mouse cursor sprite is loaded only on touch devices. drawWorld draws it only while
		// touchTileY is not -1, and only handleTouch sets that field.
		if (GameContext.getInstance().touchEnabled) {
			this.mouseSprite = ResourceLoader.loadSprite(3,
					ResourceLoader.loadImage("mousepoint", "mousepoint"),
					"mousepoint", "mousepoint", "ingame");
		}

		// Seeds hours, minutes and seconds from the device clock. advanceTime then moves them
		// forward using frame deltas.
		this.readCurrentTime();

		this.state = 0;

		// No actor is timed until startTimer sets one.
		this.timerActorId = -1;

		this.loadHudSprites();

		// Notices exist only after init, so addNotice and the notice drawing need init to have
		// run.
		this.notices = new Vector();
	}

	/**
	 * Opens a 10-second display window: dirty makes drawDialog paint, and updateFrame winds
	 * flashTimer down toward the point where dirty is cleared.
	 */
	public void markRefresh() {
		this.flashTimer = 10000;
		this.dirty = true;
	}

	/**
	 * Registers an actor under its roleId. An actor already stored under that id first goes
	 * through removeMonster, so it is disposed, taken off the visible list and dropped as a target
	 * before the new one takes its key.
	 */
	public void addMonster(MapActor creature) {
		if (GameState.getInstance().actors.containsKey(new Integer(creature.roleId))) {
			MapActor existing = (MapActor) GameState.getInstance().actors
					.get(new Integer(creature.roleId));
			if (existing != null) {
				this.removeMonster(existing);

			}
		}
		GameState.getInstance().actors.put(new Integer(creature.roleId), creature);
		// The players shown (and selectable) are the visible list, kept in step with the table.
		syncVisibleMonsters();
	}

	/**
	 * Stores a structure under its roleId. Only a structure that is not yet initialized, is
	 * blocking and is not special gets initialized, counted in npcCount and has its cell taken out
	 * of blockedTiles by clearNpcCell. Storing one that is already initialized skips all three
	 * steps.
	 */
	public void addNpc(Structure npc) {
		GameState.getInstance().structures.put(new Integer(npc.roleId), npc);

		if ((!npc.initialized) && (npc.blocking) && (!npc.special)) {
			npc.initialize();

			GameMap.getInstance().npcCount++;

			this.clearNpcCell(npc);
		}
	}

	public void addTrap(Projectile trap) {
		// The first decoration after the table was emptied (removeTrap sets it to null then)
		// allocates a fresh tile array sized to the map. This wipes all earlier marks and resets
		// trapState.
		if (GameState.getInstance().decorations == null) {
			GameState.getInstance().decorations = new Hashtable();

			GameMap.getInstance().tileAttributes = new byte[GameMap
					.getInstance().mapHeight][GameMap.getInstance().mapWidth];

			GameState.getInstance();
			GameState.trapState = 0;
		}

		// The tile mark is 1 for a friendly decoration and 2 otherwise. removeTrap sets it back to
		// 0.
		GameState.getInstance().decorations.put(new Integer(trap.roleId), trap);

		GameMap.getInstance().tileAttributes[trap.row][trap.col] = (byte) (trap.friendly ? 1
				: 2);
	}

	/**
	 * Adds or replaces an effect while keeping effectCounts consistent. An older effect with the
	 * same kind and roleId gives back its blocking count and is removed before the new one may
	 * claim its own cell.
	 */
	public void addEffect(Effect effect) {
		// The layer goes with each map (GameMap.clearAll), so a new map's first object starts the
		// table afresh.
		if (GameState.getInstance().effects == null || GameMap.getInstance().effectCounts == null) {
			GameMap.getInstance().effectCounts = new byte[GameMap
					.getInstance().mapHeight][GameMap.getInstance().mapWidth];
			GameState.getInstance().effects = new Hashtable();
		}

		if (GameState.getInstance().effects != null && !GameState.getInstance().effects.isEmpty()) {
			Enumeration e = GameState.getInstance().effects.elements();
			while (e.hasMoreElements()) {
				Effect stored = (Effect) e.nextElement();
				// Only the first effect matching both kind and roleId is removed.
				if ((effect.kind == stored.kind) && (effect.roleId == stored.roleId)) {
					if (stored.blocking) {
						GameMap.getInstance().effectCounts[stored.row][stored.col]--;
					}
					GameState.getInstance().effects
							.remove(new Integer(stored.roleId));
					break;
				}
			}
		}
		// A blocking effect only reserves its tile when it has no owner (ownerId 0) or its owner
		// is not in the creature table (pets). effectCounts is a per-cell counter, so several effects can
		// stack on one cell.
		if ((effect.ownerId == 0)
				|| ((GameState.getInstance().pets != null) && (!GameState.getInstance().pets
						.containsKey(new Integer(effect.ownerId))))) {
			if (effect.blocking) {
				GameMap.getInstance().effectCounts[effect.row][effect.col]++;
			}
		}

		GameState.getInstance().effects.put(
				new Integer(effect.roleId), effect);
	}

	/**
	 * Null is ignored. The pet table must already exist, since this method does not create it.
	 */
	public void addCreature(Creature creature) {
		if (creature == null) {
			return;
		}
		GameState.getInstance().pets.put(new Integer(creature.roleId), creature);
	}

	/**
	 * Switches off the effect that matches row, kind and id. If that effect is the current kind-4
	 * target, the player's target is cleared first.
	 */
	public void removeEffect(int effectId, int row, byte kind) {
		if (GameState.getInstance().effects == null) {
			return;
		}
		if (GameState.getInstance().effects.isEmpty()) {
			return;
		}
		Enumeration e;
		Effect effect;
		for (e = GameState.getInstance().effects.elements(); e.hasMoreElements(); ) {

			effect = (Effect) e.nextElement();
			// All three of row, kind and id must match. An effect whose row has changed since it
			// was stored is therefore not found.
			if ((effect.row != row)
					|| (kind != effect.kind)
					|| (effectId != effect.roleId)) {
				continue;
			}
			if ((GameState.getInstance().targetType == 4)
					&& (GameState.getInstance().targetId == effectId)) {
				PlayerCharacter.instance.reset();
			}
			if (effect.blocking) {
				GameMap.getInstance().effectCounts[effect.row][effect.col]--;
			}

			// The effect is not taken out of the table here; it is only switched off with
			// setActive(false). A blocking effect gives back its reserved tile before that, so
			// effectCounts drops by one per matching call.
			effect.setActive(false);
			break;
		}

	}

	/**
	 * Takes an actor off the map. An open menu of type -6 on it is closed, it leaves the actor
	 * table and the visible list, a kind-2 target on it is cleared, and it is disposed last.
	 */
	public void removeMonster(MapActor creature) {

		if (creature == null) {
			return;
		}

		// The menu screen is checked only when this actor is the target and a dialog is open.
		if ((GameState.getInstance().targetRole != null)
				&& (GameState.getInstance().targetRole == creature)
				&& (GameContext.getInstance().currentDialog != null)) {
			switch (MenuScreen.getInstance().lastOpenedId) {
				case -6:
					ScreenManager.getInstance().close(ScreenManager.MENU);

					break;
				default:
					break;
			}

		}

		GameState.getInstance().actors.remove(new Integer(creature.roleId));

		// The visible list is matched by roleId, so it is cleaned up even when another object now
		// holds that id.
		this.onMonsterRemoved(creature);

		if ((GameState.getInstance().targetType == 2)
				&& (GameState.getInstance().targetId == creature.roleId)) {
			PlayerCharacter.instance.reset();
		}

		// dispose runs after every step that reads roleId or compares the actor.
		creature.dispose();
	}

	/**
	 * Removes a pet. A kind-3 target on it is cleared.
	 */
	public void removeCreature(Creature creature) {
		if (creature == null) {
			return;
		}

		// Here dispose() runs before creature.roleId is read for the target check and for the table key,
		// so the id must still be readable after dispose().
		creature.dispose();
		if ((GameState.getInstance().targetType == 3)
				&& (GameState.getInstance().targetId == creature.roleId)) {
			PlayerCharacter.instance.reset();
		}

		GameState.getInstance().pets.remove(new Integer(creature.roleId));
	}

	/**
	 * Removes a structure. It clears a kind-1 target on it, updates the special-NPC count and the
	 * pending list, and takes the structure's cell out of blockedTiles.
	 */
	public void removeNpc(Structure npc) {
		if (npc == null) {
			return;
		}
		if ((GameState.getInstance().targetType == 1)
				&& (GameState.getInstance().targetId == npc.roleId)) {
			PlayerCharacter.instance.reset();
		}

		// npcCount is lowered only while it is above zero, and pendingNpcs is set to null once its
		// last entry has gone.
		if ((npc.special) && (GameMap.getInstance().npcCount > 0)) {
			GameMap.getInstance().npcCount--;
			if (GameState.getInstance().pendingNpcs.containsKey(
					new Integer(npc.roleId))) {
				GameState.getInstance().pendingNpcs.remove(new Integer(
						npc.roleId));

				if (GameState.getInstance().pendingNpcs.isEmpty()) {
					GameState.getInstance().pendingNpcs = null;
				}
			}

		}

		GameState.getInstance().structures.remove(new Integer(npc.roleId));

		// Special NPCs never take a cell out of blockedTiles here.
		if (GameMap.getInstance().blockedTiles == null || npc.special)
			return;
		if (GameMap.getInstance().blockedTiles.length == 1) {
			GameMap.getInstance().blockedTiles = (byte[][]) null;
			return;
		}

		// Looks for the first entry equal to the structure's (row, col). If none matches, the
		// array is left as it is.
		int index = -1;
		for (int i = 0; i < GameMap.getInstance().blockedTiles.length; ++i) {
			if ((GameMap.getInstance().blockedTiles[i][0] != npc.row)
					|| (GameMap.getInstance().blockedTiles[i][1] != npc.col))
				continue;
			index = i;
			break;
		}

		if (index != -1) {
			// Rebuilds the array one entry shorter, copying the parts before and after the found
			// entry. For example, removing index 1 of 4 copies entry 0, then entries 2 and 3 into
			// positions 1 and 2.
			byte[][] oldTiles = GameMap.getInstance().blockedTiles;
			GameMap.getInstance().blockedTiles = new byte[oldTiles.length - 1][2];
			if (index != 0) {
				System.arraycopy(oldTiles, 0, GameMap.getInstance().blockedTiles,
						0, index);
			}
			if (index != oldTiles.length - 1) {
				System.arraycopy(oldTiles, index + 1,
						GameMap.getInstance().blockedTiles,
						index, oldTiles.length - index - 1);
			}
		}
	}

	/**
	 * Removes the decoration with this id and row. A kind-5 target on it is cleared, closing the
	 * menu layer when screen 1 is shown; its tile mark goes back to 0, and it is released and
	 * dropped. Once the table is empty it is set to null, so the next addTrap rebuilds
	 * tileAttributes.
	 */
	public void removeTrap(int id, byte rowIndex) {
		if (GameState.getInstance().decorations == null) {
			return;
		}

		if (!GameState.getInstance().decorations.isEmpty()) {
			Enumeration e;
			Projectile trap;
			for (e = GameState.getInstance().decorations.elements(); e.hasMoreElements(); ) {

				trap = (Projectile) e.nextElement();
				if ((trap.row != rowIndex)
						|| (id != trap.roleId)) {
					continue;
				}
				if ((GameState.getInstance().targetType == 5)
						&& (GameState.getInstance().targetId == id)) {
					if (MenuScreen.getInstance().getScreen() == 1) {
						ScreenManager.getInstance().close(
								MenuScreen.getInstance().menuLayer);
					}
					PlayerCharacter.instance.reset();
				}
				// The mark is cleared before the decoration is released and dropped, while its row
				// and col can still be read.
				GameMap.getInstance().tileAttributes[trap.row][trap.col] = 0;
				trap.release();
				GameState.getInstance().decorations.remove(new Integer(trap.roleId));
				break;
			}
		}

		if (GameState.getInstance().decorations.isEmpty()) {
			GameState.getInstance().decorations = null;
		}
	}

	/**
	 * Does the same blockedTiles removal as removeNpc. addNpc calls it for each newly initialized
	 * blocking structure, after clearing any kind-1 target on it.
	 */
	public void clearNpcCell(Structure npc) {
		if ((GameState.getInstance().targetType == 1)
				&& (GameState.getInstance().targetId == npc.roleId)) {
			PlayerCharacter.instance.reset();
		}
		if (GameMap.getInstance().blockedTiles == null)
			return;
		if (GameMap.getInstance().blockedTiles.length == 1) {
			GameMap.getInstance().blockedTiles = (byte[][]) null;
			return;
		}

		// Finds the first blocked entry at the structure's cell; the array is copied without that
		// entry in the same way as in removeNpc.
		int index = -1;
		for (int i = 0; i < GameMap.getInstance().blockedTiles.length; ++i) {
			if ((GameMap.getInstance().blockedTiles[i][0] != npc.row)
					|| (GameMap.getInstance().blockedTiles[i][1] != npc.col))
				continue;
			index = i;
			break;
		}

		if (index != -1) {
			byte[][] oldTiles = GameMap.getInstance().blockedTiles;
			GameMap.getInstance().blockedTiles = new byte[oldTiles.length - 1][2];
			if (index != 0) {
				System.arraycopy(oldTiles, 0, GameMap.getInstance().blockedTiles,
						0, index);
			}
			if (index != oldTiles.length - 1) {
				System.arraycopy(oldTiles, index + 1,
						GameMap.getInstance().blockedTiles,
						index, oldTiles.length - index - 1);
			}
		}
	}

	/**
	 * Queues a message in MessageQueue. If a dialog is open on menu screen 42, the channel is
	 * refreshed at once so the new line shows.
	 */
	public void showMessage(String text, int color, byte channel,
	                        String sender, String receiver, int flag) {
		MessageQueue.getInstance().add(text, color, channel, sender, receiver,
				flag);
		if ((GameContext.getInstance().currentDialog != null)
				&& (MenuScreen.getInstance().getScreen() == 42)) {
			MenuScreen.getInstance().refreshChannel(channel);
		}
	}

	/**
	 * Draws chatLines from the bottom of the screen upward, inside a clip over the bottom rows,
	 * shading each row first unless flashing is set.
	 */
	private void drawChatLines(Graphics graphics) {
		byte count = (byte) this.chatLines.size();
		// drawnLines still holds last frame's line count, capped at maxVisibleLines. The clip
		// covers that many lines plus one from the bottom. For example, with screenHeight 320,
		// lineHeight 16 and 3 lines, the clip starts at y 272 and is 64 high.
		this.drawnLines = (
				this.drawnLines <= this.maxVisibleLines ? this.drawnLines
						: this.maxVisibleLines);
		graphics.setClip(0, Fonts.screenHeight
						- this.drawnLines * Fonts.lineHeight, Fonts.screenWidth,
				this.drawnLines * Fonts.lineHeight + Fonts.lineHeight);

		// Shades one row more than drawnLines, which matches the clip height.
		if (!this.flashing) {
			for (int i = 0; i < this.drawnLines + 1; i++) {
				ImageDrawer.fillShade(0, Fonts.screenHeight
						- (i + 1) * Fonts.lineHeight, Fonts.screenWidth,
						Fonts.lineHeight, 3);
			}
		}

		// Reset to count the lines drawn in this frame.
		this.drawnLines = 0;
		graphics.setColor(0);

		// newest line at the bottom, older ones above it
		for (int i = count - 1; i >= 0; i--) {
			this.drawnLines = (byte) (this.drawnLines + 1);

			MenuLine line = (MenuLine) this.chatLines.elementAt(i);

			graphics.setColor(line.color);

			graphics.drawString(line.text, 0,
					Fonts.screenHeight
							- this.drawnLines * Fonts.lineHeight, 0);
			// The break comes only after drawnLines goes past maxVisibleLines, so up to
			// maxVisibleLines + 1 lines are drawn. The count left behind sizes the next frame's
			// clip.
			if (this.drawnLines > this.maxVisibleLines) {
				break;
			}

		}

		// The clip is reset before returning, so later HUD drawing is not confined to the chat
		// rows.
		GameContext.getInstance().resetClip();

		if (this.drawnLines > this.maxVisibleLines) {
			return;
		}
	}

	/**
	 * Draws according to state. States 0 and 1 draw the world. State -55 draws the world and the
	 * timer panel while the player's bubble is shown; without the bubble it returns to state 0 and
	 * draws nothing in that frame. Any other state draws nothing.
	 */
	public void paint(Graphics g) {
		switch (this.state) {
			case -55:

				if (PlayerCharacter.instance != null) {

					if (PlayerCharacter.instance.showBubble) {

						drawWorld(g);
						drawTimer(g);
						break;
					}
					this.state = 0;
				}
				break;
			case 0:

				drawWorld(g);
				break;
			case 1:

				drawWorld(g);
				break;
			default:
				break;
		}

		if (!GameState.getInstance().overlayShown) {
		}
	}

	/**
	 * Paints the map, the target marker, the touch cursor and every entity, row by row from
	 * minRow. After that come the HUD layers: touch buttons, title, bottom bar, status panel, team
	 * list, cast bar, float texts, notices, popup and radar.
	 */
	private void drawWorld(Graphics g) {
		GameMap.getInstance().paintMap(g);

		// Each target type reads its own GameState field. A null object for the chosen type draws
		// no marker.
		if (GameState.getInstance().targetId > 0) {
			// Types 2 and 3 both mark targetRole.
			if (GameState.getInstance().targetType == 2) {
				if (GameState.getInstance().targetRole != null) {
					drawTarget(g,
							GameState.getInstance().targetRole.posX,
							GameState.getInstance().targetRole.posY,
							GameState.getInstance().targetRole.facing,
							GameState.getInstance().targetRole.large);
				}
			} else if (GameState.getInstance().targetType == 3) {
				if (GameState.getInstance().targetRole != null) {
					drawTarget(g,
							GameState.getInstance().targetRole.posX,
							GameState.getInstance().targetRole.posY,
							GameState.getInstance().targetRole.facing,
							GameState.getInstance().targetRole.large);
				}
			} else if (GameState.getInstance().targetType == 1) {
				// A building's marker always uses the small animation.
				if (GameState.getInstance().targetBuilding != null) {
					drawTarget(g,
							GameState.getInstance().targetBuilding.posX,
							GameState.getInstance().targetBuilding.posY,
							GameState.getInstance().targetBuilding.facing, false);
				}
			} else if (GameState.getInstance().targetType == 5) {
				if (GameState.getInstance().targetDrop != null) {
					drawTarget(g,
							GameState.getInstance().targetDrop.posX,
							GameState.getInstance().targetDrop.posY,
							GameState.getInstance().targetDrop.facing, false);
				}
			} else if ((GameState.getInstance().targetType == 4)
					&& (GameState.getInstance().targetNpc != null)) {
				// An NPC's marker always uses facing 1 and the small animation.
				drawTarget(g,
						GameState.getInstance().targetNpc.posX,
						GameState.getInstance().targetNpc.posY, (byte) 1, false);
			}
		}

		// Tile cells are 16 pixels. x is the tile's horizontal centre and y its bottom edge, in
		// screen space. For example, touchTileX 5 with bitmapX 40 gives 5*16 - 40 + 8 = 48.
		if (this.touchTileY != -1) {
			GameContext.getInstance().drawSprite(g,
					this.mouseSprite, this.touchCursorFrame,
					this.direction, this.touchTileX * 16 - GameState.getInstance().bitmapX
							+ 8, (this.touchTileY + 1) * 16
							- GameState.getInstance().bitmapY);
		}

		// The last row painted is maxRow + buildingOverhangRows, capped at the map's row count so row
		// indexes stay inside the map.
		byte limit = (byte) (GameMap.getInstance().maxRow + GameMap
				.getInstance().buildingOverhangRows);
		if (limit > GameMap.getInstance().mapHeight) {
			limit = GameMap.getInstance().mapHeight;
		}

		// entities are painted row by row so lower rows overlap upper ones
		for (byte row = GameMap.getInstance().minRow; row < limit; row++) {
			// Each entity group in a row has its own try/catch, so an exception in one group is
			// printed and the rest of the row still draws.
			try {
				if ((GameState.getInstance().visibleMonsters != null)
						&& (!GameState.getInstance().visibleMonsters
						.isEmpty())) {
					MapActor creature;
					// Without showAllPlayers, only the player's own aura is drawn in this pass.
					if (Settings.showAllPlayers) {
						Vector creatures = GameState.getInstance().visibleMonsters;
						for (int i = 0; i < creatures.size(); i++) {
							creature = (MapActor) creatures
									.elementAt(i);

							if (!GameMap.getInstance().isEntityVisible(creature)
									|| !(Settings.showAllPlayers
									|| !Settings.showAllPlayers
									&& (PlayerCharacter.instance.roleId == creature.roleId))) {
								continue;
							}
							if ((creature.row != row)
									|| (!creature.visible)
									|| (!GameMap.getInstance().isRectVisible(
									creature.posX,
									creature.width,
									creature.posY,
									creature.height))) {
								continue;
							}
							if ((creature.showAura)
									&& (creature.auraSprite != null)) {
								int screenX = creature.posX - GameState.getInstance().bitmapX;
								int screenY = creature.posY - GameState.getInstance().bitmapY;
								// The aura is drawn at the role's screen position before the row's
								// effects and NPCs, so those draw over it.
								creature.auraSprite.drawFrame(g, 0, 0, screenX + 0, screenY + 0);
							}

							if ((creature.showBubble)
									&& (creature.bubble != null)) {
								int screenX = creature.posX - GameState.getInstance().bitmapX;
								int screenY = creature.posY - GameState.getInstance().bitmapY;
								// The bubble is drawn above the role's head, raised by its height.
								creature.bubble.draw(g, screenX, screenY - creature.height);
							}

						}

					} else if ((PlayerCharacter.instance.row == row)
							&& (PlayerCharacter.instance.visible)
							&& (GameMap.getInstance().isRectVisible(
							PlayerCharacter.instance.posX,
							PlayerCharacter.instance.width,
							PlayerCharacter.instance.posY,
							PlayerCharacter.instance.height))
							&& (PlayerCharacter.instance.showAura)
							&& (PlayerCharacter.instance.auraSprite != null)) {
						int screenX = PlayerCharacter.instance.posX - GameState.getInstance().bitmapX;
						int screenY = PlayerCharacter.instance.posY - GameState.getInstance().bitmapY;
						PlayerCharacter.instance.auraSprite.drawFrame(g, 0, 0, screenX + 0, screenY + 0);
					}
				}

			} catch (Exception ex) {

				ex.printStackTrace();
			}
			try {
				if ((GameState.getInstance().effects != null)
						&& (!GameState.getInstance().effects
						.isEmpty())) {
					Effect effect;
					for (Enumeration e = GameState.getInstance().effects
							.elements(); e.hasMoreElements(); ) {

						effect = (Effect) e.nextElement();
						// Only effects that are shown, lie in this row and are visible on screen
						// are drawn.
						if ((effect.row != row)
								|| (!effect.shown)
								|| (!GameMap.getInstance().isEntityVisible(effect))) {
							continue;
						}
						effect.draw(g);
					}

				}

			} catch (Exception ex) {

				ex.printStackTrace();
			}
			try {
				if ((GameState.getInstance().decorations != null)
						&& (!GameState.getInstance().decorations
						.isEmpty())) {
					Projectile trap;
					for (Enumeration e = GameState.getInstance().decorations
							.elements(); e.hasMoreElements(); ) {

						trap = (Projectile) e.nextElement();
						if ((trap.row != row)
								|| (!trap.shown)
								|| (!GameMap.getInstance().isEntityVisible(trap))) {
							continue;
						}
						trap.draw(g);
					}

				}

			} catch (Exception ex) {

				ex.printStackTrace();
			}
			try {
				if ((GameState.getInstance().structures != null)
						&& (!GameState.getInstance().structures
						.isEmpty())) {
					Structure npc;
					for (Enumeration e = GameState.getInstance().structures
							.elements(); e.hasMoreElements(); ) {

						npc = (Structure) e.nextElement();
						// A structure on a non-zero layer is tested with 34 extra pixels of width,
						// so it still draws when only that extra strip is on screen.
						if ((npc.row != row)
								|| (!GameMap.getInstance().isRectVisible(
								npc.posX,
								npc.layer == 0 ? npc.width
										: npc.width + 34, npc.posY,
								npc.height))) {
							continue;
						}
						npc.drawAnimation(g, Settings.labelMode);
						npc.draw(g);
					}

				}

			} catch (Exception ex) {

				ex.printStackTrace();
			}
			// The order inside a row sets the overlap: auras and bubbles, effects, traps, NPCs,
			// selection markers, creatures, buildings, labels, then actors on top.
			drawSelectionMarkers();
			try {
				if ((GameState.getInstance().pets != null)
						&& (!GameState.getInstance().pets
						.isEmpty())) {
					Creature creature;
					for (Enumeration e = GameState.getInstance().pets
							.elements(); e.hasMoreElements(); ) {

						creature = (Creature) e.nextElement();
						// Pets are drawn before this row's buildings, labels and actors, so those
						// cover them.
						if ((creature.row != row)
								|| (creature == null)) {
							continue;
						}
						if (!GameMap.getInstance().isEntityVisible(
								creature)) {
							continue;
						}
						creature.drawAnimation(g, Settings.labelMode);
						creature.draw(g);

						if (creature.headIcon != null) {
							creature.drawHeadIcon(g);
						}

						if (creature.statusIcon != null) {
							creature.drawStatusIcon(g);
						}
						if (creature.effectIcon != null) {
							creature.drawEffectIcon(g);
						}
					}

				}

			} catch (Exception ex) {

				ex.printStackTrace();
			}
			// The row's buildings are painted after pets and before labels and actors.
			GameMap.getInstance().paintBuildings(g, row);
			try {
				if (GameMap.getInstance().hasLabels) {
					GameMap.getInstance().paintLabels(g, row);
				}
				try {
					if ((GameState.getInstance().visibleMonsters != null)
							&& (!GameState.getInstance().visibleMonsters
							.isEmpty())) {
						MapActor creature;
						if (Settings.showAllPlayers) {
							Vector creatures = GameState.getInstance().visibleMonsters;
							for (int i = 0; i < creatures.size(); i++) {
								creature = (MapActor) creatures
										.elementAt(i);
								if (!(Settings.showAllPlayers
										|| !Settings.showAllPlayers
										&& (PlayerCharacter.instance.roleId == creature.roleId))) {
									continue;
								}
								if ((creature.row != row)
										|| (!creature.visible)
										|| (!GameMap
										.getInstance().isEntityVisible(
												creature))) {
									continue;
								}
								creature.drawAnimation(
										g,
										Settings.labelMode);
								creature.draw(g);
								if (creature.headIcon != null) {
									creature.drawHeadIcon(g);
								}

								if (creature.statusIcon != null) {
									creature.drawStatusIcon(g);
								}
								if (creature.effectIcon != null) {
									creature.drawEffectIcon(g);
								}

							}

						} else if ((PlayerCharacter.instance.row == row)
								&& (PlayerCharacter.instance.visible)
								&& (GameMap.getInstance().isEntityVisible(
								PlayerCharacter.instance))) {
							PlayerCharacter.instance.drawAnimation(g,
									Settings.labelMode);
							PlayerCharacter.instance.draw(g);
						}
					}

				} catch (Exception ex) {

					ex.printStackTrace();
				}
			} catch (Exception ex) {

				ex.printStackTrace();
			}
		}

		// The touch buttons show only when running is set, and also either something is targeted,
		// the player's aura is on, or state is 1.
		if ((GameContext.getInstance().touchEnabled)
				&& ((((GameState.getInstance().targetId > 0) || (PlayerCharacter.instance.showAura))
				&& (this.running))
				|| ((this.state == 1) && (this.running)))) {
			// Frame 0 is the secondary button and frame 1 the close button. handleTouchInput tests
			// taps around the same points.
			this.touchSprite.drawFrame(g, 0, 0, this.secondaryButtonX, this.secondaryButtonY);

			this.touchSprite.drawFrame(g, 1, 0, this.closeButtonX, this.closeButtonY);
		}

		// The death title is drawn while activeTitle is set; drawTitle itself checks the time
		// left.
		if (this.activeTitle != null) {
			drawTitle(g);
		}

		drawBottomBar(g);

		drawStatusPanel(g);

		// The team list draws only after refreshTeamIndices has built teamIndices.
		if (GameState.getInstance().teamIndices != null) {
			drawSlotList(g);
		}

		// The cast bar shows while the player's status is 4 and that status is timed.
		if ((PlayerCharacter.instance.status == 4) && (PlayerCharacter.instance.statusTimed)) {
			drawTimeBar(g);
		}

		if (this.floatTexts != null) {
			drawFloatTexts(g);
		}

		if (this.hasNotice) {
			drawNotices(g);
		}

		drawDialog(g);

		// The radar map sits 2 pixels inside the right edge, so its frame is flush with it, and 2 from the top.
		drawRadar(g, Fonts.screenWidth - this.cellCols - 2, 2);
	}

	// ---- radar, HUD layout, bottom bar, skill bar, gauges ----
  private short[] activeEffects;
  /**
   * Radar background image, drawn by drawRadarFrame only when it is not null.
   */
  public Image backBuffer;
  /**
   * Map size in 16-pixel tiles, recomputed by each radar draw from GameState's bitmap size. The
   * radar uses one pixel per tile.
   */
  private int cellCols = 0;
  private int cellRows = 0;
  /**
   * Counts radar draws and drives the blinking of the route dots.
   */
  private int frameTick = 0;
  public byte textLineHeight;
  public short barX;
  /**
   * Secondary button centre, and with actionButtonX, bottomY and drawerButtonX the left-hand touch
   * buttons, all set by loadHudSprites.
   */
  private int secondaryButtonX;
  private int secondaryButtonY;
  public int actionButtonX;
  public int bottomY;
  private int drawerButtonX;

  // Draws the whole radar: frame, route points, structures, creatures, actors and the clock.
  private void drawRadar(Graphics graphics, int x, int y){
        // The tick advances before the path dots are drawn, so their blinking follows paint calls
        // rather than elapsed time.
        ++this.frameTick;
        this.drawRadarFrame(graphics, x, y);
        this.drawRadarPoints(graphics, x, y);
        this.drawRadarStructures(graphics, x, y);
        this.drawRadarCreatures(graphics, x, y);
        this.drawRadarActors(graphics, x, y);
        this.drawRadarTimer(graphics, x, y);
    }

    /**
     * Renders the blocked tiles into a new image two pixels wider than the tile grid, which leaves
     * room for the one-pixel right shift used by renderMapTiles, and returns it. For example, a
     * 640x480 map gives cellCols 40, cellRows 30 and a 42x30 image.
     */
    public Image buildMinimap(){
        this.cellCols = GameState.getInstance().bitmapWidth / 16;
        this.cellRows = GameState.getInstance().bitmapHeight / 16;
        this.minimapImage = Image.createImage(this.cellCols + 2, this.cellRows);
        this.renderMapTiles(this.minimapImage.getGraphics(), 0, 0);
        return this.minimapImage;
    }

    /**
     * Advances the five radar icon animations. Needs radarIcons from loadHudSprites.
     */
    public void updateRadarIcons(){
        if (this.radarIcons == null) {
            return;
        }
        for (int i = 0; i < 5; ++i) {
            this.radarIcons[i].update();
        }
    }

    /**
     * Draws the carry path as 2x2 dots, then one icon per label anchor chosen by its transport
     * type, 0 to 3. Other types draw nothing.
     */
    private void drawRadarPoints(Graphics graphics, int x, int y){
        // blinking colour for the path dots
        if (this.frameTick % 8 > 4) {
            graphics.setColor(15982228);
        } else {
            graphics.setColor(15584346);
        }
        // carryPath entries are [x, y] offsets from the radar's origin.
        if (GameMap.getInstance().carryPath != null) {
            for (byte b = 0; b < GameMap.getInstance().carryPath.length; ++b) {
                graphics.fillRect(x + GameMap.getInstance().carryPath[b][0], y + GameMap.getInstance().carryPath[b][1], 2, 2);
            }
        }
        if (GameMap.getInstance().labelAnchors != null) {
            Enumeration enumeration = GameMap.getInstance().labelAnchors.keys();
            while (enumeration.hasMoreElements()) {
                // Keys are Short. Element [2] of each short[] value indexes transportPoints and
                // transportTypes.
                short key = ((Short) enumeration.nextElement()).shortValue();
                short index = ((short[]) GameMap.getInstance().labelAnchors.get(new Short(key)))[2];
                short pointX = GameMap.getInstance().transportPoints[index][0];
                short pointY = GameMap.getInstance().transportPoints[index][1];
                byte type = GameMap.getInstance().transportTypes[index];
                if (type == 0) {
                    this.radarIcons[0].draw(graphics, x + pointX, y + pointY);
                    continue;
                }
                if (type == 1) {
                    this.radarIcons[1].draw(graphics, x + pointX, y + pointY);
                    continue;
                }
                if (type == 2) {
                    this.radarIcons[2].draw(graphics, x + pointX, y + pointY);
                    continue;
                }
                if (type != 3) continue;
                // The type-3 icon is drawn 2 pixels further left than the others.
                this.radarIcons[3].draw(graphics, x + pointX - 2, y + pointY);
            }
        }
    }

    /**
     * Fills the pattern background, then marks each tile with a negative code with one pixel,
     * shifted one column right.
     */
    private void renderMapTiles(Graphics graphics, int x, int y){
        this.cellCols = GameState.getInstance().bitmapWidth / 16;
        this.cellRows = GameState.getInstance().bitmapHeight / 16;
        ImageDrawer.drawPattern(graphics, (byte) 1, x, y, this.cellCols, this.cellRows);
        // blocked tiles are marked with one pixel each
        for (int i = 0; i < GameMap.getInstance().tileCodes.length; ++i) {
            // Row 0's length is used for every row, so tileCodes must be rectangular.
            for (int j = 0; j < GameMap.getInstance().tileCodes[0].length; ++j) {
                if (GameMap.getInstance().tileCodes[i][j] >= 0) continue;
                graphics.setColor(7175012);
                graphics.fillRect(x + j + 1, y + i, 1, 1);
            }
        }
    }

    /**
     * The frame extends 2 pixels past the tile grid on every side. The map caption is
     * right-aligned at the screen width minus 2, just below the frame.
     */
    private void drawRadarFrame(Graphics graphics, int x, int y){
        this.cellCols = GameState.getInstance().bitmapWidth / 16;
        this.cellRows = GameState.getInstance().bitmapHeight / 16;
        ImageDrawer.drawGradientRect(x - 2, y - 2, this.cellCols + 2 + 2, this.cellRows + 2 + 2, new int[]{5845015, 15463901, 14976785}, false);
        if (this.backBuffer != null) {
            graphics.drawImage(this.backBuffer, x, y, 0);
        }
        TextRenderer.drawText(graphics, GameMap.getInstance().caption, Fonts.screenWidth - 2, this.cellRows + 2 + 2, 16777214, 6693397, 24);
    }

    /**
     * Every structure gets a 2x2 dot. Those that are visible with a stage from 1 to 3 also get
     * frame iconIndex of the fifth radar icon. The graphics colour is saved and restored around
     * the drawing.
     */
    private void drawRadarStructures(Graphics graphics, int x, int y){
        int color = graphics.getColor();
        graphics.setColor(16701448);
        if (GameState.getInstance().structures != null && !GameState.getInstance().structures.isEmpty()) {
            Enumeration enumeration = GameState.getInstance().structures.elements();
            while (enumeration.hasMoreElements()) {
                Structure structure = (Structure) enumeration.nextElement();
                graphics.fillRect(x + structure.tileX, y + structure.tileY, 2, 2);
                if (!structure.visible || structure.stage <= 0 || structure.stage >= 4) continue;
                this.radarIcons[4].drawFrame(graphics, structure.iconIndex, 0, x + structure.tileX, y + structure.tileY);
            }
        }
        graphics.setColor(color);
    }

    /**
     * Draws each pet as a 2x2 dot at its tile position. Null entries are skipped.
     */
    private void drawRadarCreatures(Graphics graphics, int x, int y){
        graphics.setColor(15807279);
        if (GameState.getInstance().pets == null || GameState.getInstance().pets.isEmpty()) {
            return;
        }
        Enumeration enumeration = GameState.getInstance().pets.elements();
        while (enumeration.hasMoreElements()) {
            Creature creature = (Creature) enumeration.nextElement();
            if (creature == null) continue;
            graphics.fillRect(x + creature.tileX, y + creature.tileY, 2, 2);
        }
    }

    /**
     * Draws the listed actors only when showMarkers is on and both mapActors and visibleMonsters
     * are non-empty. An actor of another side gets a dot coloured by whether it is found in the
     * roster. Each actor on the player's side instead draws the player's own dot, coordinate text
     * and icon.
     */
    private void drawRadarActors(Graphics graphics, int x, int y){
        if (GameState.getInstance().mapActors == null || GameState.getInstance().mapActors == null || GameState.getInstance().mapActors.isEmpty() || GameState.getInstance().mapActors == null || !Settings.showMarkers || GameState.getInstance().visibleMonsters == null || GameState.getInstance().visibleMonsters.isEmpty()) {
            return;
        }
        Vector monsters = GameState.getInstance().visibleMonsters;
        for (int i = 0; i < monsters.size(); ++i) {
            MapActor actor = (MapActor)monsters.elementAt(i);
            if (actor == null) continue;
            if (actor.side != PlayerCharacter.instance.side && Settings.showMarkers) {
                // actors that appear in the slot list get a different colour
                boolean inSlots = false;
                if (GameState.getInstance().roster != null) {
                    Enumeration enumeration = GameState.getInstance().roster.elements();
                    while (enumeration.hasMoreElements()) {
                        if (!((Packet)enumeration.nextElement()).name.equals(new Integer(actor.roleId))) continue;
                        inSlots = true;
                        break;
                    }
                }
                if (inSlots) {
                    graphics.setColor(1631485);
                    graphics.fillRect(x + actor.tileX, y + actor.tileY, 2, 2);
                } else {
                    graphics.setColor(65280);
                    graphics.fillRect(x + actor.tileX, y + actor.tileY, 2, 2);
                }
                continue;
            }
            graphics.setColor(9556779);
            graphics.fillRect(x + PlayerCharacter.instance.tileX, y + PlayerCharacter.instance.tileY, 2, 2);
            byte playerX = PlayerCharacter.instance.tileX;
            byte playerY = PlayerCharacter.instance.tileY;
            // Tile coordinates are printed one labelGap below the caption.
            TextRenderer.drawText(graphics, new StringBuffer().append("(").append(playerX).append(",").append(playerY).append(")").toString(), Fonts.screenWidth - 2, this.cellRows + 2 + 2 + Fonts.labelGap, 16777214, 6693397, 24);
            this.radarIcons[4].draw(graphics, x + PlayerCharacter.instance.tileX, y + PlayerCharacter.instance.tileY);
        }
    }

    /**
     * Shows the elapsed time as mm:ss, with the clock image to its left, two labelGaps below the
     * caption. Nothing is drawn before the first full second or without a clock image. For
     * example, elapsedMs 125000 gives 125 seconds, so minutes 2 and secondsOfMinute 5, each passed
     * to MathUtil.padNumber at width 2.
     */
    private void drawRadarTimer(Graphics graphics, int x, int y){
        if (GameState.elapsedMs / 1000L <= 0L) {
            return;
        }
        int seconds = (int)GameState.elapsedMs / 1000;
        short minutes = (short)(seconds / 60);
        byte secondsOfMinute = (byte)(seconds % 60);
        // Negative values, as a wrapped cast could give, draw nothing.
        if (minutes < 0 || secondsOfMinute < 0 || GameState.clockImage == null) {
            return;
        }
        String text = new StringBuffer().append(MathUtil.padNumber(minutes, 2)).append(":").append(MathUtil.padNumber(secondsOfMinute, 2)).toString();
        int textWidth = Fonts.font.stringWidth(text);
        int right = Fonts.screenWidth - 2;
        int textY = this.cellRows + 2 + 2 + 2 * Fonts.labelGap;
        // The clock image is placed right-aligned at the left edge of the text, 2 pixels before
        // it.
        graphics.drawImage(GameState.clockImage, Fonts.screenWidth - 2 - textWidth - 2, textY, 24);
        TextRenderer.drawText(graphics, text, Fonts.screenWidth - 2, textY, 15326509, 7290894, 24);
    }

    // Loads the HUD sprites and lays out the HUD positions.
    private void loadHudSprites(){
        // Runs before any sprite below is loaded.
        ResourceLoader.initialize();
        this.cursorFrames = new AnimatedSprite[2];
        this.touchSprite = ResourceLoader.loadSprite(3, ResourceLoader.buildKey(this.touchKey, this.touchKey), this.touchKey, this.touchKey, ScreenManager.defaultGroup());
        this.levelSprite = ResourceLoader.loadSprite(3, ResourceLoader.buildKey(this.levelKey, this.levelKey), this.levelKey, this.levelKey, "ingame");
        for (int i = 0; i < this.cursorFrames.length; ++i) {
            this.cursorFrames[i] = ResourceLoader.loadSprite(3, ResourceLoader.buildKey("skillbar", new StringBuffer().append(i).append("skillbar").toString()), "skillbar", "skillbar", ScreenManager.skillGroup());
        }
        // Skill bar sprite 0 plays action 1, used for the slot frames and bar 0's page cursor.
        // Sprite 1 plays action 2, used for the page cursor of the other bar.
        this.cursorFrames[0].setAction(1);
        this.cursorFrames[1].setAction(2);
        this.roleSprite = ResourceLoader.loadSprite(3, ResourceLoader.buildKey("role", "role"), "role", "role", "ui");
        this.teamSprite = ResourceLoader.loadSprite(3, ResourceLoader.buildKey("team", "team"), "team", "team", "ui");
        this.targetFrameSprite = ResourceLoader.loadSprite(3, ResourceLoader.buildKey("monsterhead", "monsterhead"), "monsterhead", "monsterhead", "ui");
        // Radar icons are loaded once per instance, and icons 0 to 4 get actions 6 to 10.
        if (this.radarIcons == null) {
            this.radarIcons = new AnimatedSprite[5];
            for (int i = 0; i < this.radarIcons.length; ++i)
                this.radarIcons[i] = ResourceLoader.loadSprite(3, ResourceLoader.buildKey("radaricon", new StringBuffer().append(i).append("").toString()), "radaricon", "radaricon", "ingame");
            for (int i = 0; i < 5; ++i) {
                this.radarIcons[i].setAction(6 + i);
            }
        }
        // Slot cells are 18x18, with a 1-pixel inner pad and no gap between them.
        this.slotWidth = 18;
        this.slotHeight = 18;
        this.innerPad = 1;
        this.textLineHeight = Fonts.lineHeight;
        this.slotGap = 0;
        this.labelX = 19;
        this.iconWidth = 170;
        // Centres nine slots of width 18 + slotGap, minus one trailing gap, then adds 9. With
        // slotGap 0 on a 240-wide screen: (240 - 162) >> 1 = 39, plus 9 = 48.
        this.barX = (short)((Fonts.screenWidth - ((18 + this.slotGap) * 9 - this.slotGap) >> 1) + 9);
        this.secondaryButtonX = 26;
        this.actionButtonX = this.secondaryButtonX + 10;
        // bottomY stacks up from the screen bottom: the bar line, 18 for the slot row, then 16, 5
        // and 7 more. With screenHeight 320 and lineHeight 16 it is 258, and secondaryButtonY is
        // 258 - 37 = 221.
        this.bottomY = Fonts.screenHeight - Fonts.lineHeight - 18 - 16 - 5 - 7;
        this.secondaryButtonY = this.bottomY - 32 - 5;
        // The right-hand buttons mirror the left: close sits 26 from the right edge, menu 10 left
        // of it, and select a 32-pixel button plus 5 further left. The drawer button sits 37 right
        // of the action button.
        this.closeButtonX = Fonts.screenWidth - 10 - 16;
        this.closeButtonY = this.secondaryButtonY;
        this.menuButtonX = this.closeButtonX - 10;
        this.bottomRowY = this.bottomY;
        this.drawerButtonX = this.actionButtonX + 32 + 5;
        this.selectButtonX = this.menuButtonX - 32 - 5;
        this.offsetY = -16;
    }

    /**
     * Advances both skill bar sprites once per frame.
     */
    private void updateSkillBarFrames(){
        if (this.cursorFrames == null) {
            return;
        }
        this.cursorFrames[0].update();
        this.cursorFrames[1].update();
    }

    // Draws the skill bar, the segmented progress bar at the bottom and the touch buttons.
    private void drawBottomBar(Graphics graphics){
        // The skill bar sits one text line above the screen bottom and moves down by drawerOffset
        // as the drawer opens.
        int barTop = Fonts.screenHeight - Fonts.lineHeight;
        this.drawSkillBarCursor(graphics, this.barX, barTop + 2 + 18 + this.drawerOffset - Fonts.margin);
        this.drawSkillBar(graphics, this.barX, barTop + this.drawerOffset, this.activeBar);
        int marginTop = barTop - Fonts.margin;
        ImageDrawer.drawGradientRect(0, Fonts.screenHeight - Fonts.lineHeight, Fonts.screenWidth - 0, Fonts.lineHeight, new int[]{7292680, 7292680}, true);
        int segments = 10;
        // filled is the number of whole segments, 10 * gold / attackPower in 64-bit arithmetic,
        // capped at 10. For example, gold 450 of 1000 gives 4.
        byte filled = (byte)(int)((long)segments * PlayerCharacter.instance.gold / PlayerCharacter.instance.attackPower);
        if (filled >= segments) {
            filled = (byte) segments;
        }
        // The screen is shared among 10 segments separated by 3-pixel gaps. On a 240-wide screen
        // each segment is (240 - 27) / 10 = 21, the row spans 237 pixels and starts at x 1.
        byte segmentWidth = (byte)((Fonts.screenWidth - 3 * (segments - 1) - 0) / segments);
        short segmentHeight = (short)(Fonts.lineHeight - 2);
        short startX = (short)((Fonts.screenWidth - ((segmentWidth + 3) * segments - 3)) / 2 + 0);
        graphics.setColor(3547651);
        short segX = startX;
        for (int i = 0; i < segments; ++i) {
            graphics.fillRect(segX, Fonts.screenHeight - segmentHeight - 1, segmentWidth, segmentHeight);
            segX += 3 + segmentWidth;
        }
        // The fill covers the gaps already passed, 3 pixels per whole segment, plus the gap-free
        // width scaled by gold / attackPower. On a 240-wide screen with gold 450 of 1000 that is 4
        // * 3 + 210 * 450 / 1000 = 12 + 94 = 106.
        int fillWidth = (int)(filled * 3 + (long)(Fonts.screenWidth - segments * 3) * PlayerCharacter.instance.gold / PlayerCharacter.instance.attackPower);
        // When gold reaches attackPower, no fill is drawn at all.
        if (PlayerCharacter.instance.gold >= PlayerCharacter.instance.attackPower) {
            fillWidth = 0;
        }
        if (fillWidth > 0) {
            graphics.setColor(16770198);
            graphics.fillRect(startX, Fonts.screenHeight - Fonts.lineHeight + 1, fillWidth, segmentHeight);
            graphics.setColor(12156208);
            graphics.drawLine(startX, Fonts.screenHeight - Fonts.lineHeight + 1, startX + fillWidth, Fonts.screenHeight - Fonts.lineHeight + 1);
            graphics.setColor(16500270);
            graphics.drawLine(startX, Fonts.screenHeight - Fonts.lineHeight + 2, startX + fillWidth, Fonts.screenHeight - Fonts.lineHeight + 2);
        }
        // gaps between the segments
        graphics.setColor(7292680);
        short gapX = startX;
        for (int i = 0; i < segments; ++i) {
            graphics.fillRect(gapX + segmentWidth, Fonts.screenHeight - segmentHeight - 1, 3, segmentHeight);
            gapX += 3 + segmentWidth;
        }
        // The side buttons use frames 2 to 5 of the touch sprite, at the same centres that
        // handleTouchInput tests.
        if (GameContext.getInstance().showSideButtons) {
            this.touchSprite.drawFrame(graphics, 2, 0, this.actionButtonX, this.bottomY);
            this.touchSprite.drawFrame(graphics, 5, 0, this.drawerButtonX, this.bottomY);
            this.touchSprite.drawFrame(graphics, 3, 0, this.selectButtonX, this.bottomRowY);
            this.touchSprite.drawFrame(graphics, 4, 0, this.menuButtonX, this.bottomRowY);
        }
    }

    /**
     * Draws the page cursor for the active bar.
     */
    public void drawSkillBarCursor(Graphics graphics, int x, int y){
        this.drawSkillBarCursor(graphics, x, y, (byte) -1);
    }

    // A negative bar index means the currently active bar.
    public void drawSkillBarCursor(Graphics graphics, int x, int y, byte bar){
        // Bar 0 puts the cursor after its eighth slot; any other bar uses cursor sprite 1.
        if (bar < 0) {
            bar = this.activeBar;
        }
        if (bar == 0) {
            // Only bar 0 uses the x argument. Other bars always use barX. The offset (18 +
            // slotGap) * 8 puts the cursor past the eighth slot.
            this.cursorFrames[0].draw(graphics, x + (18 + this.slotGap) * 8, y);
        } else {
            this.cursorFrames[1].draw(graphics, this.barX + (18 + this.slotGap) * 8, y);
        }
    }

    /**
     * Reveals the left gauge frame of the role sprite from the bottom up, with the clip starting
     * lower as the value falls. With value 40 of 100 the clip top is 3 + (25 - 10) = 18, counted
     * without y. A value of 0 draws an empty gauge.
     */
    private void drawRoleGaugeLeft(Graphics graphics, int value, int max, int x, int y){
        if (value >= 0) {
            int width = 12;
            int height = 25;
            ImageDrawer.clipBox(2 + x, 3 + (height - value * height / max), width, height);
            this.roleSprite.drawFrame(graphics, 1, 0, x, y);
            graphics.setClip(0, 0, Fonts.screenWidth, Fonts.screenHeight);
        }
    }

    /**
     * Works like the left gauge with frame 2, clipped 28 pixels further right, but a value of 0
     * draws nothing.
     */
    private void drawRoleGaugeRight(Graphics graphics, int value, int max, int x, int y){
        if (value > 0) {
            int width = 12;
            int height = 25;
            ImageDrawer.clipBox(28 + x, 3 + (height - value * height / max), width, height);
            this.roleSprite.drawFrame(graphics, 2, 0, x, y);
            graphics.setClip(0, 0, Fonts.screenWidth, Fonts.screenHeight);
        }
    }

    /**
     * Team-row gauge, 11x24. The clip is offset by y, so each roster row reveals its own gauge.
     */
    private void drawTeamGaugeLeft(Graphics graphics, int value, int max, int x, int y){
        if (value >= 0) {
            int width = 11;
            int height = 24;
            ImageDrawer.clipBox(x, y + (height - value * height / max), width, height);
            this.teamSprite.drawFrame(graphics, 1, 0, x, y);
            graphics.setClip(0, 0, Fonts.screenWidth, Fonts.screenHeight);
        }
    }

    /**
     * Right team gauge, 24 pixels right of the left one. A value of 0 draws nothing.
     */
    private void drawTeamGaugeRight(Graphics graphics, int value, int max, int x, int y){
        if (value > 0) {
            int width = 11;
            int height = 24;
            ImageDrawer.clipBox(24 + x, y + (height - value * height / max), width, height);
            this.teamSprite.drawFrame(graphics, 2, 0, x, y);
            graphics.setClip(0, 0, Fonts.screenWidth, Fonts.screenHeight);
        }
    }

    // Draws the slot frames, the slot icons with their cooldown covers and the slot tiles.
    public void drawSkillBar(Graphics graphics, int x, int y, byte bar){
        // Draws eight slot frames, then each slot's icon and cover, then nine level tiles.
        int slotX = x;
        // Eight slot frames spaced slotWidth + slotGap apart, which is 18 with the values set in
        // loadHudSprites.
        for (byte i = 0; i < 8; ++i) {
            this.cursorFrames[0].drawFrame(graphics, 0, 0, slotX, y + 2);
            slotX += this.slotWidth + this.slotGap;
        }
        // Icons sit half a slot left of the frames, less one pixel. With slotWidth 18, iconLeft is
        // x - 8.
        int iconLeft = x - (this.slotWidth / 2 - 1);
        // From here on, y is the icon row, 18 pixels above the frames.
        y -= 18;
        int rowLeft = iconLeft;
        for (byte i = 0; i < 8; ++i) {
            int cover;
            // The slot index is the key position plus 13 per bar, so bar 1 reads rows 13 to 25 of
            // slotData.
            int slot = GameContext.getInstance().skillSlots[i] + bar * 13;
            try {
                // Kind 2 is a skill reference. Column 3 indexes the inventory entry whose
                // remaining time sets the cover.
                if (GameState.getInstance().slotData[slot][4] == 2) {
                    int iconX = iconLeft + i * (this.slotWidth + this.slotGap) + this.innerPad;
                    // The icon is loaded on first use and then reused. An id of 0 or less never
                    // loads, and drawImage gets whatever slotIcons holds.
                    if (GameState.getInstance().slotIcons[slot] == null && GameState.getInstance().slotIconIds[slot] > 0) {
                        GameState.getInstance().slotIcons[slot] = ResourceLoader.loadImage(new StringBuffer().append(GameState.getInstance().slotIconIds[slot]).append("").toString(), ScreenManager.itemGroup());
                    }
                    ImageDrawer.drawImage(GameState.getInstance().slotIcons[slot], iconX - 1, y + 1, 20);
                    BuffRecord skill = (BuffRecord) GameState.getInstance().inventory.elementAt(GameState.getInstance().slotData[slot][3]);
                    // The skill's own timer is shown only while it is at least the global
                    // skillDelay. Otherwise the global delay is drawn, scaled to 1500 ms.
                    if (skill.remaining > 0 && skill.remaining >= PlayerCharacter.instance.skillDelay) {
                        // The cover scales the remaining time to 16 pixels: remaining 3000 of 6000
                        // gives 8 pixels, covering the bottom half of the icon.
                        cover = skill.remaining * 16 / skill.maxDuration;
                        ImageDrawer.fillRect(iconX - 1, y + 16 - cover + 1, 16, cover, -1721473948);
                        continue;
                    }
                    if (PlayerCharacter.instance.skillDelay > 0) {
                        cover = PlayerCharacter.instance.skillDelay * 16 / 1500;
                        ImageDrawer.fillRect(iconX - 1, y + 16 - cover + 1, 16, cover, -1721473948);
                    }
                    continue;
                }
                // Kind 3 keeps its own cooldown, time left in column 1 and total in column 2. The
                // player's cooldownMs is shown instead when it is the larger, scaled to 1500 ms.
                if (GameState.getInstance().slotData[slot][4] == 3) {
                    int iconX = rowLeft + i * (this.slotWidth + this.slotGap) + this.innerPad;
                    if (GameState.getInstance().slotIcons[slot] == null && GameState.getInstance().slotIconIds[slot] > 0) {
                        GameState.getInstance().slotIcons[slot] = ResourceLoader.loadImage(new StringBuffer().append(GameState.getInstance().slotIconIds[slot]).append("").toString(), ScreenManager.itemGroup());
                    }
                    ImageDrawer.drawImage(GameState.getInstance().slotIcons[slot], iconX - 1, y + 1, 20);
                    if (GameState.getInstance().slotData[slot][1] > 0 && GameState.getInstance().slotData[slot][1] >= PlayerCharacter.instance.cooldownMs) {
                        cover = GameState.getInstance().slotData[slot][1] * 16 / GameState.getInstance().slotData[slot][2];
                        ImageDrawer.fillRect(iconX - 1, y + 16 - cover + 1, 16, cover, -1721473948);
                    } else if (PlayerCharacter.instance.cooldownMs > 0) {
                        cover = PlayerCharacter.instance.cooldownMs * 16 / 1500;
                        ImageDrawer.fillRect(iconX - 1, y + 16 - cover + 1, 16, cover, -1721473948);
                    }
                    // Column 5 equal to 0 adds a hatch pattern over the icon.
                    if (GameState.getInstance().slotData[slot][5] == 0) {
                        ImageDrawer.drawPattern(GameContext.hatchGraphics, (byte) 2, iconX - 1, y + 1 + 1, 16, 16);
                        continue;
                    }
                    continue;
                }
                // Kind 1 with a non-zero code draws a plain icon from the effect group. Empty
                // slots draw nothing.
                if (GameState.getInstance().slotData[slot][4] != 1 || GameState.getInstance().slotData[slot][0] == 0) continue;
                int iconX = rowLeft + i * (this.slotWidth + this.slotGap) + this.innerPad;
                if (GameState.getInstance().slotIcons[slot] == null && GameState.getInstance().slotIconIds[slot] > 0) {
                    GameState.getInstance().slotIcons[slot] = ResourceLoader.loadImage(new StringBuffer().append(GameState.getInstance().slotIconIds[slot]).append("").toString(), ScreenManager.effectGroup());
                }
                ImageDrawer.drawImage(GameState.getInstance().slotIcons[slot], iconX - 1, y + 1, 20);
            }
            catch (Exception exception) {
                exception.printStackTrace();
                continue;
            }
        }
        slotX = rowLeft;
        // Nine tiles from levelSprite follow skillSlots 0 to 8, one more than the eight icon
        // slots.
        for (byte i = 0; i < 9; ++i) {
            int tileX = slotX + i * (this.slotWidth + this.slotGap) + this.innerPad;
            this.renderTile(graphics, GameContext.getInstance().skillSlots[i], tileX - 1, y + 2);
        }
    }

    /**
     * Draws a 25x2 bar whose left edge is 12 pixels left of x, 5 pixels above y. fill is value *
     * 24 / max, so 10 of 40 gives 6 pixels. A value of 0 or less draws only the frame.
     */
    public void drawSmallBar(Graphics graphics, int x, int y, int value, int max, int topColor, int bottomColor){
        x -= 12;
        y -= 5;
        graphics.setColor(14540253);
        graphics.fillRect(x, y, 25, 2);
        graphics.setColor(7816243);
        graphics.drawRect(x - 1, y - 1, 26, 3);
        if (value > 0) {
            int fill = value * 24 / max;
            graphics.setColor(topColor);
            graphics.drawLine(x, y, x + fill, y);
            graphics.setColor(bottomColor);
            graphics.drawLine(x, y + 1, x + fill, y + 1);
        }
    }

    /**
     * Draws one roster row per teamIndices entry, 34 pixels apart starting at y 34. The amount is
     * printed unless kind is 1 or amount is -1.
     */
    private void drawSlotList(Graphics graphics){
        short y = 34;
        if (GameState.getInstance().teamIndices == null) {
            return;
        }
        for (byte b = 0; b < GameState.getInstance().teamIndices.length; ++b) {
            byte index = GameState.getInstance().teamIndices[b];
            Packet packet = (Packet) GameState.getInstance().roster.elementAt(index);
            this.drawItemRow(graphics, packet, (short) 1, y, (byte) 20);
            if (packet.kind != 1 && packet.amount != -1) {
                this.drawDigits(graphics, packet.amount, 1, y);
            }
            y += 34;
        }
    }

    /**
     * Draws the icon of each active effect 10 pixels apart. The position advances even when an
     * image is not loaded, so the other icons keep their places.
     */
    private void drawStateIcons(Graphics graphics, int x, int y){
        if (this.activeEffects == null) {
            return;
        }
        for (int i = 0; i < this.activeEffects.length; ++i) {
            Image image = this.getStateImage(this.activeEffects[i]);
            if (image != null) {
                ImageDrawer.drawImage(image, x, y, 20);
            }
            x += 10;
        }
    }

    // Bar growing leftwards from x.
    private void drawHpGauge(Graphics graphics, int value, int max, int x, int y){
        // A value of 0 draws nothing, not even the background.
        if (value == 0) {
            return;
        }
        int width = 39;
        // fill is value * 39 / max; 30 of 60 gives 19 pixels, drawn leftward from x on four lines.
        int fill = value * width / max;
        graphics.setColor(6693141);
        graphics.fillRect(x - width - 1, y - 1, width + 2, 6);
        graphics.setColor(16732931);
        graphics.drawLine(x, y, x - fill, y);
        graphics.setColor(16431000);
        graphics.drawLine(x, y + 1, x - fill, y + 1);
        graphics.setColor(16732931);
        graphics.drawLine(x, y + 2, x - fill, y + 2);
        graphics.setColor(16732931);
        graphics.drawLine(x, y + 3, x - fill, y + 3);
    }

    // Bar growing leftwards from x.
    private void drawMpGauge(Graphics graphics, int value, int max, int x, int y){
        // Same layout as drawHpGauge, drawn with its own line colours.
        if (value == 0) {
            return;
        }
        int width = 39;
        int fill = value * width / max;
        graphics.setColor(6693141);
        graphics.fillRect(x - width - 1, y - 1, width + 2, 6);
        graphics.setColor(1876985);
        graphics.drawLine(x, y, x - fill, y);
        graphics.setColor(10410495);
        graphics.drawLine(x, y + 1, x - fill, y + 1);
        graphics.setColor(1876985);
        graphics.drawLine(x, y + 2, x - fill, y + 2);
        graphics.setColor(1876985);
        graphics.drawLine(x, y + 3, x - fill, y + 3);
    }

	// ---- status panel, per-frame update, dialog arbitration, digits ----

	private final String countdownPrefix = uiDict.lookup(0);

	/**
	 * These copies read the same uiDict indexes as the constructor's labels. Field initializers
	 * run in declaration order before the constructor body, and uiDict is declared first, so the
	 * table is already loaded here.
	 */
	private final String countdownSuffix = uiDict.lookup(1);
	private final String confirmPrefix = uiDict.lookup(2);
	private final String mapLoadingText = uiDict.lookup(3);
	public final String exitText = uiDict.lookup(4);

	public final String promptText = uiDict.lookup(10);

	private final String cooldownText = uiDict.lookup(18);
    public int screenX;

	public byte displayMode = 0;

	/**
	 * Counts down in updateFrame. While it is above zero, flashTimer does not move.
	 */
	private short alertTimer;

	/**
	 * Digits of the target's level, set by refreshTarget.
	 */
	public byte[] targetLevelDigits;

	public byte selectedSlot;
	/**
	 * Milliseconds gathered toward the next one-second tick in updateFrame.
	 */
	private int elapsedMs;
	/**
	 * Selection requests, each good for one updateFrame. updateState clears them all, then sets
	 * those the input asks for, and updateFrame uses them after the candidate lists are rebuilt.
	 */
	private boolean autoSelect = false;
	private boolean selectAnyRequested = false;
	private boolean selectActorRequested = false;
	private boolean selectCreatureRequested = false;
	private boolean secondElapsed = false;

	/**
	 * Horizontal shift of the status panel: 20 for layout modes 0 and -1, otherwise 0.
	 */
	int leftOffset = 0;

	/**
	 * Draws the player's role frame with hp and mp gauges, head, level and state icons. When a
	 * target is selected, it also draws the target frame at the top right with its portrait,
	 * gauges and level. An exception is printed and the rest of the panel is skipped.
	 */
	private void drawStatusPanel(Graphics g)
	{
		try {
			int iconCol, iconRow;
            if (Settings.layoutMode != 0 && Settings.layoutMode != -1)
            {
                iconCol = 19;
                iconRow = 15;
                leftOffset = 0;
            }
            else
            {
                iconCol = 39;
                iconRow = 15;
                leftOffset = 20;
            }
            int iconX=iconCol, iconY=iconRow;
            roleSprite.drawFrame(g, 0, 0, leftOffset, 0);
            drawRoleGaugeLeft(g, ((Role) PlayerCharacter.instance).hitPoints, ((Role) PlayerCharacter.instance).maxHitPoints, leftOffset, 0);
            drawRoleGaugeRight(g, PlayerCharacter.instance.manaPoints, PlayerCharacter.instance.maxManaPoints, leftOffset, 0);
            GameState.getInstance().headSprites.drawFrame(g, PlayerCharacter.instance.headFrame, 0, iconX + 2, iconY);
            drawLevelDigits(g, (labelX + 2 + leftOffset), (barY - 8), levelDigits);
            drawStateIcons(g, 50 + leftOffset, 6);

            if (GameState.getInstance().selectedId >= 0) {
                // The target frame grows with panelSize: panelSize 160 gives 160 / 16 + 4 = 14,
                // and the frame is placed 3 pixels from the right edge.
                int frameSize = GameState.getInstance().panelSize / 16 + 4;
                int frameY = 3;
                int frameX = Fonts.screenWidth - 3 - frameSize;
                int portraitX = frameX - 12;
                int portraitY = frameY + 12;
                int gaugeX = frameX - 25 - 3;
                int hpGaugeY = frameY + 7;
                int mpGaugeY = frameY + 14;
                int levelDigitsY = frameY + 17;
                //目标在动时用框的第二帧
                if (GameState.getInstance().targetRole != null && GameState.getInstance().targetRole.mode == 3
                        && ((Creature) GameState.getInstance().targetRole).moving)
                {
                    targetFrameSprite.drawFrame(g, 0, 1, frameX, frameY);
                }
                else
                {
                    targetFrameSprite.drawFrame(g, 0, 0, frameX, frameY);
                }
                if (GameState.getInstance().targetRole != null) {
                    // A kind-3 target uses its own portrait sprite. Other roles use the shared
                    // head sheet, or in state 5 a 12x23 cell of boxImage picked by frameIndex.
                    if (GameState.getInstance().targetType == 3)
                    {
                    	//在框中显示目标的头像
                        GameState.getInstance().targetRole.portrait.drawFrame(g, 0, 0, portraitX, portraitY);
                        drawMpGauge(g, GameState.getInstance().targetRole.manaPoints, GameState.getInstance().targetRole.maxManaPoints, gaugeX, mpGaugeY);
                    }
                    else
                    {
                        if (GameState.getInstance().targetRole.state != 5) {
                        	//画头像
                            GameState.getInstance().headSprites.drawFrame(g, GameState.getInstance().targetRole.headFrame, 0, portraitX, portraitY);
                        } else {
                        	//按目标的帧号画状态图
                            ImageDrawer.drawRegion(GameState.getInstance().boxImage, portraitX, portraitY, GameState.getInstance().targetRole.frameIndex * 12, 0, 12, 23, 0, 3);
                        }
                        drawMpGauge(g, GameState.getInstance().targetRole.manaPoints, GameState.getInstance().targetRole.maxManaPoints, gaugeX, mpGaugeY);
                    }
                    // hp and the level digits are drawn for every role target, whatever its type.
                    drawHpGauge(g, GameState.getInstance().targetRole.hitPoints, GameState.getInstance().targetRole.maxHitPoints, gaugeX, hpGaugeY);
                    drawLevelDigits(g, gaugeX, levelDigitsY, targetLevelDigits);
                } else if (GameState.getInstance().targetBuilding != null && GameState.getInstance().targetBuilding.shown) {
                    GameState.getInstance().targetBuilding.portrait.drawFrame(g, 0, 0, portraitX, portraitY);
                    // Buildings and NPCs show full gauges by passing 1 of 1.
                    drawMpGauge(g, 1, 1, gaugeX, mpGaugeY);
                    drawHpGauge(g, 1, 1, gaugeX, hpGaugeY);
                } else if (GameState.getInstance().targetNpc != null) {
                    drawMpGauge(g, 1, 1, gaugeX, mpGaugeY);
					drawHpGauge(g, 1, 1, gaugeX, hpGaugeY);
                    GameState.getInstance().targetNpc.portrait.drawFrame(g, 0, 0, portraitX, portraitY);
                } else if (GameState.getInstance().targetDrop != null) {
                    // A drop shows only its portrait, with no gauges.
                    GameState.getInstance().targetDrop.portrait.drawFrame(g, 0, 0, portraitX, portraitY);
                }

            }

        }catch(Exception e){
            e.printStackTrace();
        }

	}

	/**
	 * Draws the cast bar centred at 9/14 of the screen height, with the cast time in seconds and
	 * tenths below it.
	 */
	private void drawTimeBar(Graphics g)
	{
		if (PlayerCharacter.instance.skillDelay <= 0)
			return;
		int barX = (Fonts.screenWidth - barWidth) / 2;
		int barY = Fonts.screenHeight * 9 / 14;
		// The filled part shrinks as castTime falls. With barWidth 100, skillDelay 2000 and castTime
		// 500, filled is 100 - 25 = 75. The skillDelay <= 0 return above keeps this division safe.
		drawProgressBar(g, barX, barY, barWidth - PlayerCharacter.instance.castTime * barWidth
						/ PlayerCharacter.instance.skillDelay, barWidth);

		// castTime 2350 prints 2 and 3, drawn as the whole part, a point and one fraction digit.
		drawNumber(g, PlayerCharacter.instance.castTime / 1000,
			PlayerCharacter.instance.castTime % 1000 / 100, barX, barY + 9, 4);
	}

	/**
	 * Draws a framed bar of the given width whose first filled pixels use the fill colours; filled
	 * is a pixel count from the left edge.
	 */
	public void drawProgressBar(Graphics g, int x, int y, int filled, int width)
	{
		g.setColor(0xffffff);
		g.fillRect(x - 1, y - 1, width + 2, 9);

		g.setColor(0xc5a36a);
		g.fillRect(x, y, width, 6);

		g.setColor(0xc77705);
		g.drawLine(x, y, x + width - 1, y);

		g.setColor(0x87472a);
		g.drawLine(x, y + 1, x + width - 1, y + 1);

		g.setColor(0xffa423);
		g.drawLine(x, y + 6, x + width - 1, y + 6);

		g.setColor(0x087ca2);
		g.drawLine(x, y + 1, x + filled - 1, y + 1);

		g.setColor(0x58f7fd);
		g.fillRect(x, y + 2, filled, 3);

		g.setColor(0x1bc2f9);
		g.drawLine(x, y + 5, x + filled - 1, y + 5);

	}
	/**
	 * Draws the target marker animation at the target's screen position: riseAnim for large
	 * targets and fallAnim for others, with the action picked from facing by facingFrame. A facing
	 * of 0 or less draws nothing.
	 */
	private void drawTarget(Graphics g, int mapX, int mapY, byte facing, boolean large)
	{
		int iconX = mapX - GameState.getInstance().bitmapX;
		int iconY = mapY - GameState.getInstance().bitmapY;
		byte barLevel = facingFrame(facing);

		if (barLevel > -1) {
			if (large) {
				if (GameState.getInstance().riseAnim.getAction() != barLevel)
					GameState.getInstance().riseAnim.setAction(barLevel);
				GameState.getInstance().riseAnim.draw(g, iconX, iconY);
			} else {
				if (GameState.getInstance().fallAnim.getAction() != barLevel)
					GameState.getInstance().fallAnim.setAction(barLevel);
				GameState.getInstance().fallAnim.draw(g, iconX, iconY);
			}
		}

	}

	/**
	 * In touch mode, after the player has moved, draws an outline box around the current target;
	 * kind-3 targets get 4 extra pixels of height. It is called from the row loop in drawWorld, so
	 * the same box is drawn once per painted row.
	 */
	private void drawSelectionMarkers()
	{
		if (PlayerCharacter.instance.movedFlag && GameContext.getInstance().touchMode)
		{
			int extraHeight = 0;

			if (GameState.getInstance().targetType == 1)
				extraHeight = 0;
			else if (GameState.getInstance().targetType == 3)
				extraHeight = 4;
			if (GameState.getInstance().targetType == 1)
			{
				if (GameState.getInstance().targetBuilding != null)
					drawTargetBox(GameState.getInstance().targetBuilding, GameState.getInstance().targetBuilding.posX,
					GameState.getInstance().targetBuilding.posY, GameState.getInstance().targetBuilding.width, GameState.getInstance().targetBuilding.height, extraHeight);
			}
			else if (GameState.getInstance().targetType == 3)
			{
				if (GameState.getInstance().targetRole != null)
					drawTargetBox(GameState.getInstance().targetRole, GameState.getInstance().targetRole.posX,
						GameState.getInstance().targetRole.posY, GameState.getInstance().targetRole.endX, GameState.getInstance().targetRole.height, extraHeight);
			}
			else if (GameState.getInstance().targetType == 2)
			{
				if (GameState.getInstance().targetRole != null)
					drawTargetBox(GameState.getInstance().targetRole, GameState.getInstance().targetRole.posX,
						GameState.getInstance().targetRole.posY, GameState.getInstance().targetRole.endX, GameState.getInstance().targetRole.height, extraHeight);
			}
			else if (GameState.getInstance().targetType == 5)
			{
				if (GameState.getInstance().targetDrop != null)
					drawTargetBox(GameState.getInstance().targetDrop, GameState.getInstance().targetDrop.posX,
						GameState.getInstance().targetDrop.posY, GameState.getInstance().targetDrop.width, GameState.getInstance().targetDrop.height, extraHeight);
			}
			else if (GameState.getInstance().targetType == 4)
			{
				if (GameState.getInstance().targetNpc != null)
					drawTargetBox(GameState.getInstance().targetNpc, GameState.getInstance().targetNpc.posX,
						GameState.getInstance().targetNpc.posY, GameState.getInstance().targetNpc.width, GameState.getInstance().targetNpc.height, extraHeight);
			}
		}
	}

	/**
	 * The box size comes from the entity's endX and height, not from the width and height passed
	 * in. The box is centred on x and rises from y by the height plus the offset.
	 */
	private void drawTargetBox(Role entity, int x, int y, int width, int height, int offset)
	{
		int screenX = x - GameState.getInstance().bitmapX;
		int screenY = y - GameState.getInstance().bitmapY;
		ImageDrawer.drawRect(screenX - (entity.endX >> 1), screenY - entity.height - offset, entity.endX, entity.height + offset, 0xff0000);
	}

	/**
	 * Maps a facing to a marker action: 1-2 give 0, 3-4 give 1, 5-6 give 2, 7 and above give 3,
	 * and 0 or below give -1, meaning no marker.
	 */
	public byte facingFrame(byte facing)
	{
		return (byte) (facing <= 0 ? -1 : facing <= 2 ? 0 : facing <= 4 ? 1 : facing <= 6 ? 2 : 3);
	}

	/**
	 * Opens the layer for category before filling the choice dialog, so the dialog has a layer to
	 * show on.
	 */
	public void openDialog(byte type, String[] options, byte category)
	{
		ScreenManager.getInstance().open(category);
		ChoiceDialog.getInstance().show(category, type, options);
	}

	/**
	 * Per-frame update, given the milliseconds since the previous call.
	 */
	public void updateFrame(int deltaMs) {
		try {
			GameMap.getInstance().updateLabels(deltaMs);
			// While the HUD is not running, input is skipped and pending selections are dropped.
			// While paused, the requests keep their values.
			if (!running) {
				autoSelect = false;
				selectAnyRequested = false;
				selectActorRequested = false;
				selectCreatureRequested = false;
			} else if (!GameState.getInstance().paused) {
				updateState();
				if (GameContext.getInstance().animationEnabled && GameContext.getInstance().touchMode)
					handleTouchInput();
			}

			// The target marker animations advance only while an action is set; -1 means none.
			if (GameState.getInstance().riseAnim.getAction() != -1)
				GameState.getInstance().riseAnim.update();
			if (GameState.getInstance().fallAnim.getAction() != -1)
				GameState.getInstance().fallAnim.update();
			// Outside touch mode the moved flag is cleared every frame, so selection boxes appear
			// only in touch mode.
			if (!GameContext.getInstance().touchMode)
				PlayerCharacter.instance.movedFlag = false;
			// secondElapsed is true for exactly one frame each time more than 1000 ms have gathered,
			// and that frame calls onSecondTick. The leftover beyond 1000 is dropped.
			elapsedMs += deltaMs;
			if (elapsedMs > 1000) {
				elapsedMs = 0;
				secondElapsed = true;
			} else {
				secondElapsed = false;
			}

			// Only the lists for the selections requested this frame are emptied; the entity loops
			// below then refill them.
			clearLists();

			try {
				if (GameState.getInstance().decorations != null && !GameState.getInstance().decorations.isEmpty()) {
					Enumeration e = GameState.getInstance().decorations.elements();
					while (e.hasMoreElements()) {
						Projectile proj = (Projectile) e.nextElement();
						// Inactive decorations are neither ticked nor listed. Active ones are
						// listed only while visible.
						if (proj.active) {
							proj.refresh();
							proj.tick(deltaMs);
							if (proj.visible)
								addToLists((Role) proj);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				if (GameState.getInstance().effects != null && !GameState.getInstance().effects.isEmpty()) {
					Enumeration e = GameState.getInstance().effects.elements();
					while (e.hasMoreElements()) {
						Effect eff = (Effect) e.nextElement();
						// Active effects are listed whatever their visibility.
						if (eff.active) {
							eff.refresh();
							eff.tick(deltaMs);
							addToLists((Role) eff);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (GameState.getInstance().actors != null) {
				Enumeration e = GameState.getInstance().actors.elements();
				while (e.hasMoreElements()) {
					MapActor mon = (MapActor) e.nextElement();
					// 0x1C11 status 3 marks a player gone from view; the own player stays.
					if (mon != null && mon.removed && mon.roleId != PlayerCharacter.instance.roleId) {
						removeMonster(mon);
						continue;
					}
					if (mon != null) {
						mon.tick(deltaMs);
						mon.refresh();
						// Monsters tick before refresh, unlike the other groups. Monsters of
						// another roleId are updated but only listed when showAllPlayers is set.
						if (Settings.showAllPlayers || PlayerCharacter.instance.roleId == mon.roleId) {
							addToLists((Role) mon);
						}
					}
				}
			}

			if (GameState.getInstance().pets != null) {
				Enumeration e = GameState.getInstance().pets.elements();
				while (e.hasMoreElements()) {
					Creature creature = (Creature) e.nextElement();
					if (creature != null) {
						creature.refresh();
						creature.tick(deltaMs);
						addToLists((Role) creature);
					}
				}
			}

			if (GameState.getInstance().structures != null && !GameState.getInstance().structures.isEmpty()) {
				Enumeration e = GameState.getInstance().structures.elements();
				while (e.hasMoreElements()) {
					Structure npc = (Structure) e.nextElement();
					if (npc != null) {
						npc.refresh();
						npc.tick(deltaMs);
						addToLists((Role) npc);
					}
				}
			}

			// Only one selection request is served per frame, in this order of precedence.
			if (selectAnyRequested) {
				selectAnyRequested = false;
				// Cycling starts one past the last chosen index, and selectIndex wraps to 0 past
				// the end.
				lastSelectedId = selectIndex(viewTargets, lastSelectedId + 1, -1, -1, true);
			} else if (selectActorRequested) {
				selectActorRequested = false;
				// Priority 1 only, which priorityOf gives to visible kind-2 actors.
				lastSelectedId = selectIndex(viewTargets, lastSelectedId + 1, 1, 1, true);
			} else if (selectCreatureRequested) {
				selectCreatureRequested = false;
				// Priority 3 only, which priorityOf gives to pets and hidden actors.
				lastSelectedId = selectIndex(viewTargets, lastSelectedId + 1, 3, 3, true);
			} else if (autoSelect) {
				// Auto-select takes the nearest entry of the near box, starting at 0, and leaves
				// lastSelectedId unchanged.
				selectIndex(nearTargets, 0, -1, -1, false);
			}

			if (secondElapsed) {
				PlayerCharacter.instance.onSecondTick();
			}

			// Moves the local clock by the same delta.
			advanceTime(deltaMs);

			// Only one of the two timers moves per frame, alertTimer first, then flashTimer. dirty
			// is cleared only once both are spent.
			if (alertTimer > 0) {
				alertTimer -= deltaMs;
				if (alertTimer <= 0)
					alertTimer = 0;
			} else if (flashTimer > 0) {
				flashTimer -= deltaMs;
				if (flashTimer <= 5000) {
					flashing = false;
				}
			} else {
				dirty = false;
			}

			updateSkillBarFrames();

			// 推进各项的显示计时，最后一项过期时清空整个表
			if (floatTexts != null) {
				int idx = 0;
				for (idx = 0; idx < floatTexts.length; idx++) {
					// Column 2 is each text's rise in pixels: 0 means not started yet and -1
					// finished. Each active text rises 6 per frame and finishes after five line
					// heights.
					if (floatTexts[idx][2] == 0)
						break;
					if (floatTexts[idx][2] > 0) {
						floatTexts[idx][2] += 6;
						if (floatTexts[idx][2] > 5 * Fonts.lineHeight) {
							// The table is discarded only when the last text finishes.
							if (idx == floatTexts.length - 1) {
								floatTexts = null;
								break;
							}
							floatTexts[idx][2] = -1;
						}
					}
				}
				// The next waiting text starts once the one before it has risen more than one line
				// height or has finished, so the texts follow each other upward.
				if (floatTexts != null && idx > 0 && idx < floatTexts.length && (floatTexts[idx - 1][2] > Fonts.lineHeight || floatTexts[idx - 1][2] == -1)) {
					floatTexts[idx][2] = 1;
				}
			}

			removeExpiredNotices();

			// Both phases step by 100 per call. When countdown reaches 0, this block stops
			// running.
			if (countdown > 0) {
				countdownRemaining -= 100;
				// Waiting phase. When countdownRemaining runs out, busy flips, the wait is
				// reloaded with countdown, and the monster with id timerActorId is switched alive.
				if (!busy) {
					if (countdownRemaining <= 0)
					{
						busy = true;
						countdownRemaining = countdown;
						GameContext.getInstance().showMessage(cooldownText);
						// The message shows the whole seconds of the new countdown plus one:
						// countdown 5000 shows 6.
						GameContext.getInstance().showMessage(countdownPrefix + (countdown / 1000+1) + countdownSuffix);
						if (GameState.getInstance().actors != null)
						{
							MapActor mon = (MapActor) GameState.getInstance().actors.get(new Integer(timerActorId));
							if (mon != null)
							{
								mon.alive = true;
								if (timerActorId == GameState.getInstance().selectedId)
								{
									PlayerCharacter.instance.setTarget(GameState.getInstance().targetRole);
								}
							}
						}
					}
					else if (countdownRemaining > 0 && countdownRemaining % 1000 == 0)
					{
						// Announces whole seconds of the remaining wait, for example 3000 shows 3
						// and secondsSuffix. This relies on the 100 ms steps landing on multiples
						// of 1000.
						GameContext.getInstance().showMessage((countdownRemaining / 1000) + secondsSuffix);
					}
				}
				else // 倒计时中：显示剩余时间
				{
					countdown -= 100;
					// countdownInterval must not be 0 here. An interval of 1000 announces every
					// second.
					if (countdown % countdownInterval == 0)
					{
						GameContext.getInstance().showMessage(countdownPrefix + (countdown / 1000) + countdownSuffix);
					}
				}
			}

			// shownSlotName is cleared when slotNameTimer reaches zero. slotNameTimer is a short, so
			// deltaMs is narrowed on subtraction.
			if (slotNameTimer > 0)
			{
				slotNameTimer -= deltaMs;
				if (slotNameTimer <= 0)
				{
					shownSlotName = null;
				}
			}

			// After 4 animated frames, touchTileY is reset to -1 once.
			if (GameContext.getInstance().animationEnabled) {
				if (idleCounter < 4)
					idleCounter++;
				else if (touchTileY != -1)
					touchTileY = -1;
			}
			animateDrawer();
			// The prop icon is loaded once while its timer has at least a second left, and
			// released once less than a second remains.
			if (GameState.propTimer / 1000 > 0)
			{
				GameState.propTimer -= deltaMs;
				if (GameState.propResource == null && GameState.propTimer / 1000 > 0)
				{
					// 第一次加载
					GameState.propResource = ResourceLoader.loadImage(GameState.propId + "", "prop");
				}
				if (GameState.propTimer / 1000 <= 0)
				{

					GameState.propResource = null;
				}
			}
			if (radarIcons != null)
			{
				updateRadarIcons();
			}
			// cooldownMs may stay below zero for one frame before it is reset to 0.
			if (GameState.getInstance().cooldownMs > 0)
			{
				GameState.getInstance().cooldownMs -= deltaMs;
			}
			else
			{
				GameState.getInstance().cooldownMs = 0;
			}
			// boostTimer is set to 0 once less than a second remains.
			if (GameState.boostTimer / 1000 > 0)
			{

				GameState.boostTimer -= deltaMs;
			}
			else
			{
				GameState.boostTimer = 0;
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Empties the state icon cache. The next getInstance builds a fresh HUD, which then needs init
	 * again.
	 */
	public void reset()
	{
		if (stateImages != null)
			stateImages.clear();
		// Drops the static instance in addition to emptying stateImages.
		instance = null;
	}

	/**
	 * Gates input handling in updateFrame and the touch buttons in drawWorld.
	 */
	public void setRunning(boolean value) {
		running = value;
	}

	/**
	 * Leaves the current map. The countdown stops without a message; unless an overlay is up, the
	 * dialog layers close and the loading layer opens. Then map list state and GameMap are
	 * cleared, resources are released when the player is in state 5, and the player is cleared.
	 * stopTimer runs first, while the actor table can still hold the timed actor.
	 */
	public void leaveBattle()
	{
		stopTimer(false);
		if (GameContext.getInstance().overlay == null)
		{
			ScreenManager.getInstance().close(ScreenManager.DIALOG);
			if (GameContext.getInstance().chatWindow != null)
			{
				ScreenManager.getInstance().close(MenuScreen.getInstance().textLayer);
			}

			ScreenManager.getInstance().close(ScreenManager.OVERLAY);
			ScreenManager.getInstance().open(ScreenManager.LOADING);
		}
		clearMapState();
		GameMap.getInstance().clearAll();
		ScreenManager.getInstance().refresh();
		if (PlayerCharacter.instance.state == 5)
		{
			ResourceLoader.getInstance().release();
		}
		// Roster links are reset after the player is cleared; teamIndices itself is kept.
		PlayerCharacter.instance.clearAll();
		// Frees every roster member listed in teamIndices by resetting both indices to -1.
		if (GameState.getInstance().teamIndices != null)
		{
			for (byte i = 0; i < GameState.getInstance().teamIndices.length; i++)
			{
				((Packet) GameState.getInstance().roster.elementAt(GameState.getInstance().teamIndices[i])).ownerIndex = -1;
				((Packet) GameState.getInstance().roster.elementAt(GameState.getInstance().teamIndices[i])).targetIndex = -1;
			}
		}
	}

	/**
	 * Shows the dialog for a command once requestDialog grants it. The priority given per command
	 * decides whether it can displace an open dialog. Every call resets state to 0 first, and
	 * command 4 then sets it to 1.
	 */
	public void handleCommand(byte command)
	{
		state = 0;

		switch (command) {
		case -21:
			if (requestDialog(command, (byte) 3))
			{
				DialogManager.getInstance().show(command, GameState.getInstance().blockedText,
						(byte) 2);

			}
			break;
		case 1:
			// The question names the transport chosen by the player's actionCode.
			if (requestDialog(command, (byte) 1))
			{
				DialogManager.getInstance().show(command,
						confirmPrefix + GameMap.getInstance().transportNames[PlayerCharacter.instance.actionCode] + "？"
						, (byte) 2);
			}
			break;

		case 4:
			if (requestDialog(command, (byte) 1))
			{
				state = 1;
				DialogManager.getInstance().show(command,
						mapLoadingText, (byte) 2);
			}
			break;
		case 6:
			if (requestDialog(command, (byte) 4))
			{
				if (GameContext.getInstance().chatWindow != null)
				{
					ScreenManager.getInstance().close(MenuScreen.getInstance().textLayer);
				}
				ScreenManager.getInstance().close(ScreenManager.CHOICE);
				ScreenManager.getInstance().close(8);
				// The exit text is also stored in GameState.exitPrompt.
				GameState.exitPrompt = exitText;
				DialogManager.getInstance().show(command,
						exitText,
						(byte) 2);
			}
			break;
		case (byte) 8:
			if (requestDialog(command, (byte) 5))
			{
				DialogManager.getInstance().showNewItem();
			}
			break;
		case 9:
			// 清空信息
			if (requestDialog(command, (byte) 3))
			{
				// Clearing also resets the stored info, so tradeRow -1 and offeredGold 0 mean none.
				DialogManager.getInstance().show((byte) 9, " ",
						(byte) 9);
				GameState.getInstance().infoId = -1;
				GameState.getInstance().tradeRow = -1;
				GameState.getInstance().offeredGold = 0;
				GameState.getInstance().infoTitle = null;
				GameState.getInstance().offeredItems = null;
			}
			break;
		case (byte) 14:
			if (requestDialog(command, (byte) 3))
				DialogManager.getInstance().show(command,
						uiDict.lookup(19),
						(byte) 2);
			break;
		}
	}

	/**
	 * Shows a plain message dialog at priority 1, which cannot displace a dialog of higher
	 * priority.
	 */
	public void showMessage(byte type, String text)
	{
		state = 0;
		if (requestDialog(type, (byte) 1))
		{
			DialogManager.getInstance().show(type, text,
					(byte) 2);
		}
	}

	/**
	 * Arbitrates between a new dialog request and the open one by priority. With no dialog open,
	 * screen 7 is shown and the request always wins. An open dialog of type 10 refuses everything
	 * except type 9. A higher priority preempts, and if the dialog it replaces had priority 2 or
	 * 3, that dialog is answered as dismissed (dispatchAction). Equal priority replaces. A refused request of
	 * priority 2 or 3 (or 5 under type 10) is answered as rejected.
	 */
	public boolean requestDialog(byte type, byte priority)
	{

		// Types 9, 8 and 6 close the text, choice and layer-8 screens first, whether or not the
		// request is then granted.
		if (type == 9 || type == 8 || type == 6)
		{
			if (GameContext.getInstance().chatWindow != null)
			{
				ScreenManager.getInstance().close(MenuScreen.getInstance().textLayer);
			}
			ScreenManager.getInstance().close(ScreenManager.CHOICE);
			ScreenManager.getInstance().close(8);
		}

		if (GameContext.getInstance().activeDialog != null)
		{
			byte openPriority = DialogManager.getInstance().priority;
			byte openType = DialogManager.getInstance().dialogType;
			if (DialogManager.getInstance().dialogType == 10 && type != 9)
			{
				if (priority == 2 || priority == 3 || priority == 5)
				{
					dispatchAction(type, false);
				}
				return false;
			}
			if (priority > openPriority)
			{
				if (openPriority == 2 || openPriority == 3)
				{
					dispatchAction(openType, true);
				}
				// The new request's priority is stored as the open dialog's priority before the
				// caller shows its dialog.
				DialogManager.getInstance().priority = priority;
				return true;
			}
			else if (priority == 2 || priority == 3)
			{
				dispatchAction(type, false);
				return false;
			}
			else if (priority == openPriority)
			{
				DialogManager.getInstance().priority = priority;
				return true;
			}
			// A lower priority other than 2 or 3 is refused without an answer.
			return false;
		}
		else
		{
			// With no dialog open, the dialog layer is opened here, so callers show their dialog
			// straight away.
			ScreenManager.getInstance().open(ScreenManager.DIALOG);
			DialogManager.getInstance().priority = priority;
			return true;
		}
	}

	/**
	 * Sends the server an answer for a dialog that will not be shown, or that was replaced. Types
	 * other than 9, 11 and 13 need no answer.
	 */
	private void dispatchAction(byte type, boolean dismissed)
	{

		switch (type)
		{
		case 9:
			// The trade partner is told: 6 the trade window was dismissed, 8 it could not be shown.
			if (dismissed)
			{
				BattleController.getInstance().requestTrade((byte) 6, GameState.getInstance().tradePartnerId);
			}
			else
			{
				BattleController.getInstance().requestTrade((byte) 8, GameState.getInstance().tradePartnerId);
			}

			break;
		case 11:
			// A revive offer (0x0C02) that cannot be shown is answered as 0x0C02 does without a dialog.
			BattleController.getInstance().requestRevive((byte) 0);
			break;
		case 13:
			// An NPC's talk (0x6102) that cannot be shown is answered as the talk dialog answers, with 4.
			BattleController.getInstance().requestUpdate((short) 13, (short) 4, GameState.getInstance().selectedNpc);
			break;
		}
	}

	public void drawNumber(Graphics g, int whole, int fraction, int x, int y, int align)
	{
		// whole must be non-negative, since each character is read as a digit. Glyphs are 3 px wide at
		// source x digit*3, spaced 4 px apart. The decimal point is the 1 px glyph at source x 30.
		// A negative fraction means no fraction.
		StringBuffer wholeDigits = new StringBuffer(Integer.toString(whole));
		StringBuffer fractionDigits = null;
		int charCodeOfZero = 48;//数字“0”码值
		int digit;// a digit of the whole part
		int fractionDigit = -1;// a digit of the fraction
		int offX = x;//显示开始X坐标
		// Alignment 1 shifts the start left by 4 pixels per digit, and 8 by 7 pixels per digit;
		// other values start at x.
		if (align == 1)//按对齐方式重新计算X坐标
		{
			offX -= wholeDigits.length() * 4;
		}
		else if (align == 8)
		{
			offX -= wholeDigits.length() * 7;
		}
		for (int i = 0; i < wholeDigits.length(); i++) //绘制整部分
		{
			digit = wholeDigits.charAt(i) - charCodeOfZero;
			ImageDrawer.drawRegion(GameState.getInstance().digitImage, offX, y, (int) (digit * 3.0F),
					0, 3, 5, 0, align | 0x10);
			offX += 4;
		}
		// Whole part 2 with fraction 3 draws "2", the point and "3", 9 pixels wide in all.
		if (fraction >= 0)//有小数部分
		{
			ImageDrawer.drawRegion(GameState.getInstance().digitImage, offX, y, (int) (10.0F * 3.0F),
					0, 1, 5, 0, align | 0x10);
			offX += 1;
			fractionDigits = new StringBuffer(Integer.toString(fraction));
			for (int i = 0; i < fractionDigits.length(); i++) //绘制小数部分
			{
				fractionDigit = fractionDigits.charAt(i) - charCodeOfZero;
				ImageDrawer.drawRegion(GameState.getInstance().digitImage, offX, y, (int) (fractionDigit * 3.0F),
						0, 3, 5, 0, align | 0x10);
				offX += 4;
			}
		}

	}

	public void drawSpriteNumber(Graphics g, int number, int x, int y, byte style, AnimatedSprite sprite)
	{
		StringBuffer digits = new StringBuffer(Integer.toString(number));
		int charCodeOfZero = 48;//数字“0”码值
		int digit;// a digit of the number
		// Starts 7 px left of x per digit. Only styles 1 to 4 advance between digits. Styles 3 and 4
		// also draw frame 10, 14 px before the first digit.
		int offX = x - digits.length() * 7;//显示开始X坐标
		if (3 == style || 4 == style) {
			sprite.drawFrame(g, 10, 0, offX - 14, y);
		}
		for (int i = 0; i < digits.length(); i++) //绘制整部分
		{
			digit = digits.charAt(i) - charCodeOfZero;
			sprite.drawFrame(g, digit, 0, offX, y);
			// Style 2 advances 16 pixels per digit, style 1 19, and styles 3 and 4 12. Style 0
			// draws every digit at the same spot.
			if (2 == style) {
				offX += 16;
			} else if (1 == style) {
				offX += 19;
			} else if (3 == style || 4 == style) {
				offX += 12;
			}
		}
	}

	public void drawSpriteAt(Graphics g, int index, int x, int y, AnimatedSprite sprite)
	{
		sprite.drawFrame(g, index, 0, x, y);
	}

	/**
	 * Draws a non-negative number with the 3x5 digit strip, 4 pixels per digit, anchored top-left
	 * at x.
	 */
	public void drawDigits(Graphics canvas, int num, int x, int y)
	{
		StringBuffer digits = new StringBuffer(Integer.toString(num));
		int charCodeOfZero = 48;//数字“0”码值
		int digit;// a digit of the number
		int offX = x;//显示开始X坐标
		for (int i = 0; i < digits.length(); i++) //绘制整部分
		{
			digit = digits.charAt(i) - charCodeOfZero;
			ImageDrawer.drawRegion(GameState.getInstance().digitImage, offX, y, (int) (digit * 3.0F),
					0, 3, 5, 0, 4 | 0x10);
			offX += 4;
		}
	}

	// ---- keys, timer panel, moves, image cache, touch-to-move ----

	public final String actionLabel = uiDict.lookup(6);

	/**
	 * Title and data of the map list open in MenuScreen, filled by openMapList and cleared by
	 * clearMapState.
	 */
	private String mapListTitle;
	private short[][] mapPoints;
	public byte[][] cellMap;
	public short[] mapIds;
	
	/**
	 * Row highlighted in the map list. currentMapRow is the row of the map the player is on, or -1
	 * when that map is not listed.
	 */
	public byte mapRow;
	public byte currentMapRow;
	public short[] mapPoint;
	/**
	 * Map id of the chosen row, used in the notice request and the area map title.
	 */
	public short chosenMapId;
	/**
	 * Set when the action menu (screen 42) is opened from the HUD, and cleared by slot command 5.
	 */
	public boolean actionPending;

	/**
	 * Level tiles start at frame 1, so frameIndex 0 draws frame 1.
	 */
	public void renderTile(Graphics g, int frameIndex, int x, int y) {
		levelSprite.drawFrame(g, frameIndex + 1, 0, x, y);
	}
	/**
	 * Splits a number into its decimal digits, most significant first; 37 gives {3, 7}. value must
	 * not be negative.
	 */
	public byte[] toDigits(int value) {
    	StringBuffer sb = new StringBuffer(Integer.toString(value));
    	byte[] result = new byte[sb.length()];
    	for (int i = 0; i < result.length; i++) {
    		byte digit = (byte)(sb.charAt(i) - 48);
    		result[i] = digit; 
    	}
    	return result;
    }
	
	/**
	 * Draws one or two digits from levelSprite near x; one digit is shifted 2 left, two digits
	 * straddle x. Longer arrays draw nothing.
	 */
	public void drawLevelDigits(Graphics g, int x, int y, byte[] digits) {
		if (digits.length == 1) {
			levelSprite.drawFrame(g, digits[0], 0, x - 2, y + 9);

		} else if (digits.length == 2) {
			levelSprite.drawFrame(g, digits[0], 0, x - 4, y + 9);
			levelSprite.drawFrame(g, digits[1], 0, x + 1, y+ 9);
		}
	}
	
	// Returns 1 or 2 when the vertical offset dominates, else 3 or 4.
	public byte chooseDirection(byte fromX, byte fromY, byte fromSize, byte toX, byte toY, byte toSize) {
		// Scores how far the target lies from the source in each axis, over every cell of both
		// footprints.
		int verticalScore = 0;
		int horizontalScore = 0;
		byte oddFromSize = Role.makeOdd(fromSize);
        byte oddToSize = Role.makeOdd(toSize);
        // For each source cell offset, the horizontal score sums signed column differences to
        // every target cell. The vertical score adds the row difference once per target cell.
        for(byte j = 0, fromOffset = (byte)(-oddFromSize / 2); j < oddFromSize; j++, fromOffset++) {
            for(byte k = 0, toOffset = (byte)(-oddToSize / 2); k < oddToSize; k++, toOffset++) {
                if(fromX + fromOffset < toX + toOffset) {
                	horizontalScore += (toX + toOffset) - (fromX + fromOffset);
                } else if(fromX + fromOffset > toX + toOffset) {
                	horizontalScore += (toX + toOffset) - (fromX + fromOffset);
                }
            }
            if(fromY < toY) {
                verticalScore += oddToSize * (fromY - toY);
            } else if(fromY > toY) {
                verticalScore += oddToSize * (fromY - toY);
            }
        }
        // Vertical wins only with a strictly larger magnitude. From (5, 5) to (5, 2), with sizes
        // that stay 1 after makeOdd, horizontal is 0 and vertical 3, so 1 is returned; a tie
        // returns 4 or 3.
        if(Math.abs(verticalScore) > Math.abs(horizontalScore)) {
            if(verticalScore > 0)
                return 1;
            else
                return 2;
        }
        if(horizontalScore >= 0)
            return 4;
        else
            return 3;
	}
	
	public boolean handleKey(int keyMask) {
		// Reduces the key bitmask to the first keyCodes entry it contains, in table order. If no
		// entry matches, keyMask becomes -1.
		for (int n = 0; n < GameContext.getInstance().keyCodes.length; n++) {
			if ((keyMask & GameContext.getInstance().keyCodes[n]) == 0) {
				if (n == GameContext.getInstance().keyCodes.length - 1) {
					keyMask = -1; 
				}
			} else {
				keyMask = GameContext.getInstance().keyCodes[n];
				break;
			}
		}
				
		// A frozen player ignores these keys and the method returns false.
		if (!PlayerCharacter.instance.frozen) {
			// With radial keys, a key in the player's key group starts a held direction in state
			// 1, the opposite key cancels it and any other key replaces it.
			if (Settings.radialKeys) {
				if (keyMask > -1) {
					if (PlayerCharacter.instance.targeting && PlayerCharacter.instance.targetCode != -1 && (keyMask & oppositeKey(PlayerCharacter.instance.targetCode)) != 0) {
						PlayerCharacter.instance.targeting = false;
						PlayerCharacter.instance.targetCode = -1;
						return true;
					} else if (PlayerCharacter.instance.targeting && PlayerCharacter.instance.targetCode != -1) {
						PlayerCharacter.instance.targetCode = keyMask;
					} else if (PlayerCharacter.instance.state == 1 && GameContext.getInstance().matchesGroup(keyMask, PlayerCharacter.instance.keyGroup)) {
						PlayerCharacter.instance.targeting = true;
						PlayerCharacter.instance.targetCode = keyMask;

					}

				}
			}
			
			// keyCodes 0 to 3 queue steps 1, 3, 4 and 2. While a direction is held, the held code
			// is used instead of the key just pressed.
			if (PlayerCharacter.instance.targeting && PlayerCharacter.instance.targetCode == GameContext.getInstance().keyCodes[0] || !PlayerCharacter.instance.targeting && keyMask == GameContext.getInstance().keyCodes[0]) {
				queueAction((byte) 1);
				return true;
			} else if (PlayerCharacter.instance.targeting && PlayerCharacter.instance.targetCode == GameContext.getInstance().keyCodes[1] || !PlayerCharacter.instance.targeting && keyMask == GameContext.getInstance().keyCodes[1])  {
				queueAction((byte) 3);
				return true;
			} else if (PlayerCharacter.instance.targeting && PlayerCharacter.instance.targetCode == GameContext.getInstance().keyCodes[2] || !PlayerCharacter.instance.targeting && keyMask == GameContext.getInstance().keyCodes[2]) {
				queueAction((byte) 4);
				return true;
			} else if (PlayerCharacter.instance.targeting && PlayerCharacter.instance.targetCode == GameContext.getInstance().keyCodes[3] || !PlayerCharacter.instance.targeting && keyMask == GameContext.getInstance().keyCodes[3]) {
				queueAction((byte) 2);
				return true;
			}
		}
		return false;
		
	}
	
	/**
	 * Pairs keyCodes 0 with 3 and 1 with 2. Any other key, or no key table, gives -1.
	 */
	private int oppositeKey(int key) {
		int result = -1;
		if (GameContext.getInstance().keyCodes == null) {
			return result;
		}
		if (key == GameContext.getInstance().keyCodes[0]) {
			result = GameContext.getInstance().keyCodes[3];
		} else if (key == GameContext.getInstance().keyCodes[1]) {
			result = GameContext.getInstance().keyCodes[2];
		} else if (key == GameContext.getInstance().keyCodes[2]) {
			result = GameContext.getInstance().keyCodes[1];
		} else if (key == GameContext.getInstance().keyCodes[3]) {
			result = GameContext.getInstance().keyCodes[0];
		} 
		return result;
	}
	
	/**
	 * For a held quick slot of kind 1 with code 1 to 4, replays the matching direction key through
	 * handleKey.
	 */
	public void handleKeyAction(int position) {
		if (position == -1) {
			return;
		}
		if (!PlayerCharacter.instance.frozen) {
			// There are 13 action slots per bar. For example, bar 1, slot 2 is row 15 of
			// slotData (the quick bar of 0x0412).
			byte slot = (byte)((activeBar * 13) + position);
			if (GameState.getInstance().slotData[slot][4] == 1) {
				switch(GameState.getInstance().slotData[slot][0]) {
				case 1:
					handleKey(GameContext.KEY_UP);
					break;
				case 2:
					handleKey(GameContext.KEY_LEFT);
					break;
				case 3:
					handleKey(GameContext.KEY_RIGHT);
					break;
				case 4:
					handleKey(GameContext.KEY_DOWN);
					break;
				}	
			}
		}
		
	}
		
	/**
	 * Runs the quick slot at this position on the active bar: kind 2 uses a skill, kind 3 an item,
	 * kind 1 a built-in command chosen by its code. Empty slots return without showing a name.
	 */
	public void executeAction(int position) {
		if (position == -1) {

			return;
		}
		byte slot = (byte)((activeBar * 13) + position);
		if (GameState.getInstance().slotData[slot][4] == 2) {
			PlayerCharacter.instance.useSlot(true, slot);			
		} else if (GameState.getInstance().slotData[slot][4] == 1) {
			switch(GameState.getInstance().slotData[slot][0]) {
			case 5:
				MenuCommands.getInstance().execute((byte) 40);
				actionPending = false;
				break;
			case 6:
				ScreenManager.getInstance().open(ScreenManager.MENU);
				actionPending = true;
				MenuScreen.getInstance().open((byte) 42, actionLabel);
				MenuScreen.getInstance().blocking = true;
    			MenuScreen.getInstance().refresh();
				break;
			case 8:
				openWorldMap();
				break;
			case 9:
				 // menuIndex cycles 0, 1, 2, 3 and back to 0, and is saved each time.
				 Settings.menuIndex = (++Settings.menuIndex >= 4) ? 0 : Settings.menuIndex;
				LoginHelper.saveSettings();
				break;
			case 14:
				showMessageBox((byte) 63, uiDict.lookup(25));
				break;
			case 15:
				GameState.getInstance().savedMapId = GameState.getInstance().nextMapId;
				showMessageBox((byte) 10, uiDict.lookup(24));
				GameContext.getInstance().setPaused(true);
				BattleController.getInstance().requestBag((byte) 1, (byte) 0, 0);
				break;
			case 16:
				showMessageBox((byte) -7, uiDict.lookup(26));

				break;
			case 17:
				showMessageBox((byte) 35, uiDict.lookup(27));
				break;
			case 18:
				GameState.getInstance().stage = 1;
				showMessageBox((byte) -31, uiDict.lookup(28));
				break;
			case 23:
				Settings.radialKeys = !Settings.radialKeys;
				LoginHelper.saveSettings();
				
				break;
			case 24:
				Settings.showMinimap = !Settings.showMinimap;
				LoginHelper.saveSettings();
				// Turning the minimap on removes state icon 3, and turning it off adds it. Turning
				// it off while a radar exists also clears the target.
				if (Settings.showMinimap) {
					removeActiveEffect((short) 3);

				} else {
					if (GameState.getInstance().radar != null) {
						PlayerCharacter.instance.reset();
					}
					addActiveEffect((short) 3);
				}
				break;
			case 25:	
				selectActorRequested = true;
				break;
			case 26:
				selectCreatureRequested = true;
				break;
			}
		} else if (GameState.getInstance().slotData[slot][4] == 3) {
			PlayerCharacter.instance.useSlot(false, slot);	

		} else {
			return;
		}
		// Shows the slot name for 2000. selectedIndex moves to the keySlots position of the slot
		// within its bar; if no code matches, it keeps its old value.
		if (Settings.showItemNotice) { 
			slotNameTimer = 2000;
			shownSlotName = GameState.getInstance().slotNames[slot];
			for (byte b = 0; b < GameContext.getInstance().keySlots.length; b++) {
				if (GameContext.getInstance().keySlots[b] == slot % 13) {
					selectedIndex = b;
					return;
				}
			}
		}
	}
	
	/**
	 * Opens the world map list from loaded data. Otherwise it pauses the game, asks the server for
	 * the map and shows the loading prompt of command 4, which sets state 1 again.
	 */
	public void openWorldMap() {
		// phase must be 1 before openMapList runs, because that method picks its data set by
		// phase.
		state = 1;
		phase = 1;
		if (isMapDataLoaded((byte) 1, GameMap.getInstance().areaId)) {
			openMapList();
		}
		else {
			GameContext.getInstance().setPaused(true);
			BattleController.getInstance().requestWorldMap((byte) 0, GameMap.getInstance().mapCode, GameMap.getInstance().areaId, 0);
			getInstance().handleCommand((byte) 4);
		}
	}

	/**
	 * A row of the map list (-92) chosen. On the world map (phase 1) the map the player is on opens
	 * its area map (phase 2, asked for like the world map in openWorldMap), another map shows its
	 * notice (0x2A18 for chosenMapId); a row of the area map opens the places of the map (-91, 0x2A19),
	 * which belong to the world map's phase.
	 */
	public void chooseMapRow(int row) {
		// A null list or a row outside it is ignored.
		if (mapIds == null || row < 0 || row >= mapIds.length) {
			return;
		}
		mapRow = (byte) row;
		// On the area map any row returns to the world map's phase and opens the places list for
		// the current map.
		if (phase == 2) {
			phase = 1;
			chosenMapId = GameMap.getInstance().mapCode;
			MenuScreen.getInstance().open((byte) -91, mapListTitle);
		} else if (mapIds[row] == GameMap.getInstance().mapCode) {
			chosenMapId = mapIds[row];
			phase = 2;
			if (isMapDataLoaded((byte) 2, GameMap.getInstance().areaId)) {
				openMapList();
			} else {
				GameContext.getInstance().setPaused(true);
				BattleController.getInstance().requestWorldMap((byte) 1, GameMap.getInstance().mapCode, GameMap.getInstance().areaId, 0);
				handleCommand((byte) 4);
			}
		} else {
			chosenMapId = mapIds[row];
			new ChatDialog((String) mapNames.elementAt(row), 0, (byte) -90).show();
			BattleController.getInstance().requestUpdate((short) -92, (short) row, chosenMapId);
		}
	}

	public void layoutTimerPanel() {
		GameState.getInstance().uiLocked = false;
		int halfScreenWidth = Fonts.screenWidth >> 1;
		int totalSeconds = (int) GameState.elapsedMs / 1000;
		byte hour = (byte) (totalSeconds/3600);
        // Whole hours are taken off first: 3725 seconds gives hour 1, minute (3725 - 3600) / 60 =
        // 2 and second 5.
        short minute = (short) ((totalSeconds - ((hour > 0) ? hour*3600 : 0)) / 60);
        byte second = (byte) (totalSeconds % 60);
        String text = uiDict.lookup(105) + "\n" + MathUtil.padNumber(hour, 2) + ":" + MathUtil.padNumber(minute, 2) + ":" + MathUtil.padNumber(second, 2);
		labels = TextRenderer.wrap(text, halfScreenWidth);

		int boxHeight = 0;
		
		// Height is one line height per wrapped line plus 19 pixels above and 19 below.
		boxHeight = labels.length * (Fonts.lineHeight) + 19  + 19;
		
		int boxWidth = 0;
		short maxWidth = 0;
		// A box taller than half the screen widens to the screen width less 24 pixels and twice
		// the padding.
		if (boxHeight <= (Fonts.screenHeight >> 1)) {
			boxWidth = halfScreenWidth;
		} else {
			boxWidth = (short) (Fonts.screenWidth - (16 + 8) - (Fonts.padding << 1));
		}
		int[] lineWidths = new int[text.length()];
		for (int i = 0; i < labels.length; i++) {
			lineWidths[i] = Fonts.font.stringWidth(labels[i]);
		}
		if (MathUtil.maxOf(lineWidths) <= boxWidth) {
			panelWidth = boxWidth;
		} else {
			panelWidth = boxWidth;
		}
		for (byte s = 0; s < labels.length; s++) {
			if (Fonts.font.stringWidth(labels[s]) > maxWidth) {
				maxWidth = (short) Fonts.font.stringWidth(labels[s]);
			}
		}
		panelHeight = (short) (labels.length * (Fonts.lineHeight) + 19 + 19);
		panelY = (short) ((((Fonts.screenHeight - panelHeight) / 2)) + 11 + 5);
		// panelX centres the widest line inside the panel, and the panel itself is centred with
		// padding + 4 extra width.
		panelX = (short) (((Fonts.screenWidth - (panelWidth + Fonts.padding + 4)) >> 1) + (((panelWidth + Fonts.padding + 4) - maxWidth) >> 1));
		// State -55 makes updateState wait for KEY_SOFT_RIGHT before returning to state 0.
		state = -55;
		setActionArgs(0, 100, 33);	
	}
	
	private void drawTimer(Graphics g) {
		if ((GameState.elapsedMs/1000L) > 0L) {
			int totalSeconds = (int) GameState.elapsedMs / 1000;
			byte hour = (byte) (totalSeconds/3600);
            short minute = (short) ((totalSeconds - ((hour > 0) ? hour*3600 : 0)) / 60);
            byte second = (byte) (totalSeconds % 60);
            String clockText = MathUtil.padNumber(hour, 2) + ":" + MathUtil.padNumber(minute, 2) + ":" + MathUtil.padNumber(second, 2);
			ImageDrawer.drawPanel((((Fonts.screenWidth - (panelWidth + Fonts.padding + 4)) >> 1)), (((Fonts.screenHeight - panelHeight) / 2)), panelWidth + Fonts.padding + 4, panelHeight, new int[]{6494722, 16777215, 16763066, 11370322},  true, (byte) 1);
            GameContext.getInstance().drawProgressBar(g, pendingArgs[0], pendingArgs[1], pendingArgs[2], running, (((Fonts.screenWidth - panelWidth) / 2)) - (Fonts.padding >> 1) - 2, (((Fonts.screenHeight - panelHeight) / 2)) + panelHeight - Fonts.lineHeight - 2 , panelWidth + Fonts.padding + 4);
			TextRenderer.drawText(g, 16711680, 16776960, uiDict.lookup(103), panelX, panelY, 20);
            TextRenderer.drawText(g, 16711680, 16776960, clockText, panelX, panelY + Fonts.lineHeight, 20);
		}
		
	}

	/**
	 * Turns the current keys into HUD actions for this frame. All selection requests are cleared
	 * first. autoSelect is then set while cursor mode is on, the player is in state 1, the HUD is
	 * not visible and no drag has ended.
	 */
	public void updateState() {
		autoSelect = false;
        selectAnyRequested = false;
        selectActorRequested = false;
        selectCreatureRequested = false;
		if (Settings.hasCursor && PlayerCharacter.instance.state == 1 && !getInstance().visible && !Fonts.dragEnded) {
			autoSelect = true;
		} 
		
		switch(state) {
		
		case -55:
			if (GameContext.getInstance().isHeld(GameContext.KEY_SOFT_RIGHT)) {
				state = 0;
				GameState.getInstance().uiLocked = true;
				ScreenManager.getInstance().open(ScreenManager.DIALOG);
				DialogManager.getInstance().show((byte) -23, uiDict.lookup(104), (byte) 2);
				updateAutoAction();
			}
			
			break;
			
		case 0:
			// A handled direction key ends processing for this frame.
			if (handleKey(GameContext.getInstance().currentKeys())) {
				return;
			}
			// Holding the right soft key opens the player's menu, while a tap only sets inputState
			// to 1.
			if (GameContext.getInstance().isHeld(GameContext.KEY_SOFT_RIGHT)) {
				GameContext.getInstance().inputState = 0;
				PlayerCharacter.instance.processMenuKey();
				break;
	        }
			if (GameContext.getInstance().wasTapped(GameContext.KEY_SOFT_RIGHT)) {	
	        	GameContext.getInstance().inputState = 1;
	        	break;
	        }
			// These commands run only while neither KEY_FIRE nor KEY_SOFT_LEFT is held. A tap of KEY_POUND
			// instead just sets selectAnyRequested.
			if (!GameContext.getInstance().isHeld(GameContext.KEY_FIRE) && !GameContext.getInstance().isHeld(GameContext.KEY_SOFT_LEFT)) {
				if (!GameContext.getInstance().wasTapped(GameContext.KEY_POUND) && (!GameContext.getInstance().isHeld(GameContext.KEY_SOFT_LEFT) || GameState.getInstance().turns > 0)) {
					// Key mask 512 pages the quick bar, the star key cycles actor targets and mask
					// 1 opens the action menu. Otherwise the pressed slot runs and the held slot
					// replays its direction.
					if (GameContext.getInstance().wasTapped(512)) {
						nextPage();
						break;
					}
					if (GameContext.getInstance().wasTapped(GameContext.KEY_STAR)) {
						selectActorRequested = true;
						break;
					}
					if (GameContext.getInstance().wasTapped(1)) {
						ScreenManager.getInstance().open(ScreenManager.MENU);
						actionPending = true;
						MenuScreen.getInstance().open((byte) 42, actionLabel);
						MenuScreen.getInstance().blocking = true;
		    			MenuScreen.getInstance().refresh();
						break;
					}
					executeAction(GameContext.getInstance().pressedSlot());
		        	handleKeyAction(GameContext.getInstance().heldSlot());
					break;
				}
				selectAnyRequested = true;
				break;
			}
			// With fire or the left soft key held, an open -30 action list takes the pending
			// action first.
			if (getInstance().isActiveAction(-30)) {
				PlayerCharacter.instance.processPending();
				break;
			}
			if (GameContext.getInstance().isHeld(GameContext.KEY_FIRE)) {
				// Fire in state 0 opens the -30 action list with a new, empty pending list.
				if (getInstance().state == 0 && !PlayerCharacter.instance.frozen) {
					GameState.getInstance().pendingList = new Vector(1, 1);
					getInstance().inputMode = 1;
					ScreenManager.getInstance().open(ScreenManager.OVERLAY);
					InputState.getInstance().select((byte) -30);
					break;
				}
				PlayerCharacter.instance.processPending();
				break;
			}
			// The left soft key picks any target while lockCount is 0; otherwise it runs the
			// pending action.
			if (GameContext.getInstance().isHeld(GameContext.KEY_SOFT_LEFT)) {
    			if (GameState.getInstance().lockCount == 0) {
    				selectAnyRequested = true;
    				break;
    			}
    			PlayerCharacter.instance.processPending();
			}
			break;
		}

	}
	
/**
 * Queues a path to tile (x, y). It refuses with notice 31 when the player is frozen, is
 * disconnected outside state 1, or cannot move. Otherwise the step queue is cleared, a path
 * resolved from the player's from-tile and each step queued. Returns true only when a path was
 * found; a failed resolve still leaves the queue cleared.
 */
public boolean trySendMove(byte x, byte y) {
		
	boolean result = false;
		if ((!PlayerCharacter.instance.connected && PlayerCharacter.instance.state != 1) || PlayerCharacter.instance.frozen) {
			getInstance().addNotice(uiDict.lookup(31));
		} else {
			if (PlayerCharacter.instance.canMove) {
				PlayerCharacter.instance.clearQueue((byte) 1);
				
				MoveResolver resolver = new MoveResolver(PlayerCharacter.instance.fromX, PlayerCharacter.instance.fromY, x, y, (byte) 0, (byte) 0); 
				byte[] path = resolver.resolve();
				if (path != null) {
					PlayerCharacter.instance.pendingMove = true;
					PlayerCharacter.instance.goalX = x;
					PlayerCharacter.instance.goalY = y;
	        		for (int i = 0; i < path.length; i++) {
	        			PlayerCharacter.instance.addAction((byte) 1, path[i]);
	        		}
	        		result = true;
				}
			} else {
				getInstance().addNotice(uiDict.lookup(31));
				
			}
		}
		return result;
	}
	
	/**
	 * Switches between bars 0 and 1, and hides the slot name when item notices are on.
	 */
	public void nextPage() {
		activeBar++;
		if (activeBar > 1) {
			activeBar = 0;
		}
		if (Settings.showItemNotice) {
			slotNameTimer = 0;
			shownSlotName = null;
		}

	}
	
	public void openMapList() {
		cellMap = null;
		// Phase 1 lists the world map's maps matched on mapCode; phase 2 the area map's entries matched on areaId.
		// mapIds must not be empty.
		if (phase == 1) {
			mapPoints = GameMap.getInstance().worldMapPoints;
			mapIds = GameMap.getInstance().worldMapIds;
			mapNames = GameMap.getInstance().worldMapNames;
			mapListTitle = GameMap.getInstance().mapName;
			mapRow = -1;
			for (int i = 0; i < mapIds.length; i++) {
				if (mapIds[i] == GameMap.getInstance().mapCode) {
					mapRow = (byte) i;
					currentMapRow = mapRow;
					chosenMapId = mapIds[i];
					// mapPoint is a new two-element copy of the row's point.
					mapPoint = new short[]{mapPoints[mapRow][0], mapPoints[mapRow][1]};
					break;
				}
			}
			// With no match, the first entry is used and currentMapRow is set to -1 to record that
			// none matched.
			if (mapRow == -1) {
				mapRow = 0;
				currentMapRow = -1;
				chosenMapId = mapIds[mapRow];
				mapPoint = new short[]{mapPoints[mapRow][0], mapPoints[mapRow][1]};
			}
			// The progress bar then shows action 4 for the world map, and action 27 for the area
			// map below.
			setActionArgs(0, 4, 2);

		} else if (phase == 2) {
			mapPoints = GameMap.getInstance().areaMapPoints;
			mapIds = GameMap.getInstance().areaMapNumbers;
			mapNames = GameMap.getInstance().areaMapNames;
			mapListTitle = GameMap.getInstance().areaMapTitle;
			mapRow = -1;
			for (int i = 0; i < mapIds.length; i++) {
				if (mapIds[i] == GameMap.getInstance().areaId) {
					mapRow = (byte) i;
					currentMapRow = mapRow;
					chosenMapId = mapIds[i];
					mapPoint = new short[]{mapPoints[mapRow][0], mapPoints[mapRow][1]};
					break;
				}
			}
			if (mapRow == -1) {
				mapRow = 0;
				currentMapRow = -1;
				chosenMapId = mapIds[mapRow];
				mapPoint = new short[]{mapPoints[mapRow][0], mapPoints[mapRow][1]};
			}
			setActionArgs(0, 27, 2);
			
		}
		// The menu layer is opened only when no pending target is set; the -92 list is opened
		// either way.
		if (GameContext.getInstance().pendingTarget == null) {
			ScreenManager.getInstance().open(ScreenManager.MENU);
		}
		MenuScreen.getInstance().open((byte) -92, mapListTitle);
	}
	
	/**
	 * A key step is added only when the queue is empty. If a touch path is queued (pendingMove),
	 * the step replaces that path; otherwise it is dropped.
	 */
	private void queueAction(byte step) {
		if (PlayerCharacter.instance.canMove) {
    		if (PlayerCharacter.instance.actions.size() < 1) {
        		PlayerCharacter.instance.addAction((byte) 1, step);
        	}  else if (PlayerCharacter.instance.pendingMove) {
        		PlayerCharacter.instance.pendingMove = false;
        		PlayerCharacter.instance.clearQueue((byte) 1);
        		PlayerCharacter.instance.addAction((byte) 1, step);
        	}
		} else {
			// A player who cannot move gets the offline notice, and nothing is queued.
			getInstance().addNotice(offlineText);
			
		}
	}
	
	/**
	 * Drops all world and area map list data, stops the map animation, returns to state 0 and
	 * recomputes the action key's offer.
	 */
	public void clearMapState() {

		if (GameContext.getInstance().pendingTarget != null) {

			ScreenManager.getInstance().close(ScreenManager.MENU);
		}
		if (animation != null) {
			animation.setPlaying(false);
			animation = null;
		}
		state = 0;
		phase = 0;
		mapPoints = null;
		mapNames = null;
		mapPoint = null;
		mapIds = null;
		cellMap = null;
		GameMap.getInstance().worldMapPoints = null;
		GameMap.getInstance().areaMapPoints = null;
		GameMap.getInstance().worldMapNames = null;
		GameMap.getInstance().areaMapNames = null;
		GameMap.getInstance().worldMapIds = null;
		GameMap.getInstance().worldMapLoaded = false;
		GameMap.getInstance().areaMapLoaded = false;
		updateAutoAction();
		
	}
	
	/**
	 * Phase 1 is true only when areaId equals both the map's areaId and a nonzero worldMapArea on a
	 * loaded world map. Phase 2 follows areaMapLoaded. Other phases return false.
	 */
	public boolean isMapDataLoaded(byte phase, byte areaId) {
		// Both phases start from false, so any phase other than 1 or 2 reports not loaded.
		boolean result = false;
		
		if (phase == 1) {
			if(areaId == GameMap.getInstance().areaId && GameMap.getInstance().worldMapLoaded && GameMap.getInstance().worldMapArea != 0) {
				if (areaId == GameMap.getInstance().worldMapArea) {
					result = true;
				}

			}

		} else if (phase == 2) {
			if (GameMap.getInstance().areaMapLoaded) {
				result = true;
			}
		}
		return result;
		
	}

	/**
	 * Loads the image for id once and keeps it in GameState.imageCache. A failed load is not
	 * stored, so it is tried again on the next call.
	 */
	public void cacheImage(short id, String fileExt) {
		if (GameState.getInstance().imageCache == null) {
			GameState.getInstance().imageCache = new Hashtable();
		}
		if (!GameState.getInstance().imageCache.containsKey(new Integer(id))) {
			Image image = ResourceLoader.loadImage(id + "", fileExt);

			if (image != null) {
				GameState.getInstance().imageCache.put(new Integer(id), image);
			}
		}
	}
	
	/**
	 * Ids never cached, or cached as null, fall back to GameState.fallbackImage.
	 */
	public Image getCachedImage(int id) {
		Image result = null;
		
		if (GameState.getInstance().imageCache != null && GameState.getInstance().imageCache.containsKey(new Integer(id))) {
			result = (Image) GameState.getInstance().imageCache.get(new Integer(id));
		}
		if (result == null) {
			result = GameState.getInstance().fallbackImage;
		}
		return result;
	}
	
	/**
	 * Handles a tap on the map. A tap inside the near box first tries to select whatever is at
	 * that tile; otherwise, or when the selection gives a path target, the player walks to the
	 * tile.
	 */
	public void handleTouch() {
		if ((!PlayerCharacter.instance.connected && PlayerCharacter.instance.state != 1) || PlayerCharacter.instance.frozen) {
			return;
		}
		
		byte[] tile = GameContext.getInstance().takeTouch(true);
        if (tile != null) {
        	boolean moved = false;
        	int roll = MathUtil.random(7, 2);
        	if (isInRange(tile[0],tile[1], false)) {
            	
            	moved = PlayerCharacter.instance.selectTargetAt(tile[0],tile[1], true, false, (byte) 0);
            	// When selectTargetAt succeeds with a path target, the move is re-sent as a resolved path
            	// to that target, and the gesture is marked as a drag.
            	if (PlayerCharacter.instance.pathTarget != null && moved) {
            		tile = PlayerCharacter.instance.pathTarget;
            		moved = false;
            		Fonts.dragActive = true;
            	}
            }
        	
            // Reached when nothing was selected, or when a path target replaced the tapped tile.
            // The touch cursor is placed on the destination and its animation direction set.
            if (!moved && PlayerCharacter.instance.canMove) {
            	if (tile != null) {
            		if (trySendMove(tile[0], tile[1])) {
                    	if (Settings.radialKeys) {
        					if (PlayerCharacter.instance.targeting)  {
        						PlayerCharacter.instance.targeting = false;
        						PlayerCharacter.instance.targetCode = -1;
        					}
        				}
                    	idleCounter = 0;
            			touchTileX = tile[0];
            			touchTileY = tile[1];
            			// touchMoveCount counts successful touch moves; its parity picks between the two
            			// direction values in computeDirection.
            			touchMoveCount++;
            			computeDirection();
            		
            			if (Fonts.dragActive) {
            				Fonts.dragEnded = true;
            			}
            			
            		}
            		// pathTarget is cleared after each walk attempt, whether or not a path was
            		// found.
            		PlayerCharacter.instance.pathTarget = null;
            	}
            	Fonts.dragActive = false;

            }
        }
	}	
	
	private void computeDirection() {
    	int mouseX = GameContext.getInstance().mouseX;
        int mouseY = GameContext.getInstance().mouseY;
    	int playerX = PlayerCharacter.instance.posX - GameState.getInstance().bitmapX;
    	// playerY is the player's screen y, one pixel above posY after the -16 and +15.
    	int playerY = (PlayerCharacter.instance.posY - GameState.getInstance().bitmapY - 16) + 15;
    	// A horizontal offset at least as large as the vertical one picks a horizontal direction:
    	// left 4/5, right 6/7, down 2/3, up 0/1. For example, dx 10 and dy 3 to the right gives 7
    	// when touchMoveCount is even, else 6.
    	if (Math.abs(mouseY-playerY) <= Math.abs(mouseX-playerX)) {
      		if(mouseX<playerX) {
      			if (touchMoveCount % 2 == 0) {
	      			direction=5;    				
      			} else {
	      			direction=4;
      			}
      		}
       		else if(mouseX>=playerX) {
       			if (touchMoveCount % 2 == 0) {
       	      		direction=7;
       			} else {
       	      		direction=6;
       			}
       		}
    	} else {
    		if(mouseY>playerY) {
    			if (touchMoveCount % 2 == 0) {
    	      		direction=3;
    			} else {
    	      		direction=2;
    			}

    		} else if (mouseY<=playerY){
    			if (touchMoveCount % 2 == 0) {
    	      		direction=1;
    			} else {
    	      		direction=0;
    			}

    		}
    	}
	}

	// ---- touch buttons, float texts, notices, chat, server messages, state icons, team hp/mp ----

   public int sceneLevel;

   public int counter;

   /**
    * Start offsets passed to each new notice.
    */
   private int noticeX = 0;
   private int noticeY = -20;
    /**
     * Frame copied from PopupRenderer while the popup is drawn, and 0 otherwise.
     */
    private byte animFrame = 0;

   public final String headerText = uiDict.lookup(6);
   
   /**
    * Maps taps to HUD actions in a fixed order: close button (in a scene or battle), secondary
    * button, action, select, menu, drawer toggle, page button, quick-bar icons, then the map area
    * above hudTopLimit. The first area that matches wins.
    */
   public void handleTouchInput() {

      switch (state) {
         case -55: {
            if (GameContext.getInstance().hasInput()) {
               state = 0;
               GameState.getInstance().waitDone = true;
               ScreenManager.getInstance().open(ScreenManager.DIALOG);
               DialogManager.getInstance().show((byte) -23, uiDict.lookup(104), (byte) 2);
               updateAutoAction();
            }
            break;
         }
         case 0: {
            // The close button runs the action key only when pendingArgs[2] is 2.
            if ((GameState.getInstance().sceneId > 0 || PlayerCharacter.instance.inBattle) && GameContext.getInstance().tappedIn(closeButtonX - 16, closeButtonY - 16, 32, 32)) {
               if (getInstance().pendingArgs[2] == 2) {
                  PlayerCharacter.instance.onActionKey();
               }
            }
            else if ((GameState.getInstance().sceneId <= 0 && !PlayerCharacter.instance.inBattle) || !GameContext.getInstance().tappedIn(secondaryButtonX - 16, secondaryButtonY - 16, 32, 32)) {
               if (GameContext.getInstance().tappedIn(actionButtonX - 16, bottomY - 16, 32, 32)) {
                  //模拟按下确认键
                  GameContext.getInstance().pressedKey=1;
                  GameContext.getInstance().pressedKey=0;
                  PlayerCharacter.instance.onActionKey();
               }
               else if (GameContext.getInstance().tappedIn(selectButtonX - 16, bottomRowY - 16, 32, 32)) {
                  selectAnyRequested = true;
               }
               else if (GameContext.getInstance().tappedIn(menuButtonX - 16, bottomRowY - 16, 32, 32)) {
                  ScreenManager.getInstance().open(ScreenManager.MENU);
                  this.actionPending = true;
                  MenuScreen.getInstance().open((byte) 42, headerText);
                  MenuScreen.getInstance().blocking = true;
                  MenuScreen.getInstance().refresh();
               }
               else if (GameContext.getInstance().tappedIn(drawerButtonX - 16, bottomY - 16, 32, 32)) {
                  drawerOpen = !drawerOpen;
              }else if (!this.drawerOpen && GameContext.getInstance().tappedIn(this.barX - 9 + 144, Fonts.screenHeight - Fonts.barHeight - 27, 26, 27)) {
                this.nextPage();
             }
               //快捷栏图标区
               else if (!drawerOpen && GameContext.getInstance().tappedIn(barX - 9, Fonts.screenHeight - Fonts.barHeight - 18, 8 * (slotWidth+slotGap)+18, Fonts.barTouchHeight)) {
                  int selectedX = GameContext.getInstance().touchX;
                  // Taps right of the page button are moved left by its 26-pixel width, so slot 8
                  // follows slot 7. With barX 48 and touchX 230, selectedX is 204 and offset is
                  // (204 - 48 + 9) / 18 = 9.
                  if (GameContext.getInstance().touchX > barX - 9 + 144 + 26) {
                     //跳过翻页按钮的宽度
                     selectedX = GameContext.getInstance().touchX - 26;
                  }
                  byte offset = (byte) ((selectedX - barX + 9) / 18);
                  // The tapped slot gets both its action and its direction replay, while the key
                  // path uses separate pressed and held slots.
                  executeAction(GameContext.getInstance().shortcutIds[offset]);
                  handleKeyAction(GameContext.getInstance().shortcutIds[offset]);
               }
               else if (GameContext.getInstance().touchY <= Fonts.hudTopLimit) {
    
                  this.handleTouch();
               }
            }
            else {
               PlayerCharacter.instance.onSecondaryKey();
            }

            break;
         }
      }
   }
   
   private void animateDrawer() {
      if (this.drawerOpen) {
         this.drawerOffset += 8;
         // The drawer moves 8 px per call, clamped between 0 and slotWidth + barHeight + 5.
         if (this.drawerOffset >= this.slotWidth + Fonts.barHeight + 5) {
            this.drawerOffset = this.slotWidth + Fonts.barHeight + 5;
         }
      }
      else {
         this.drawerOffset -= 8;
         if (this.drawerOffset <= 0) {
            this.drawerOffset = 0;
         }
      }
   }
   
    /**
     * While dirty, menuIndex 0 or 1 draws the popup and copies its frame to animFrame, and
     * menuIndex 2 draws the chat lines. Otherwise animFrame is reset.
     */
    private void drawDialog(Graphics g) {
        if (this.dirty && Settings.menuIndex < 2) {
            PopupRenderer.getInstance().draw(g);
            this.animFrame = PopupRenderer.getInstance().frame;
        }
        else if (this.dirty && Settings.menuIndex == 2) {
            if (chatLines != null) {
                this.drawChatLines(g);
            }
        }
        else {
            this.animFrame = 0;
        }  
    }
    
    /**
     * addFloatText
     * @param value 显示的数值
     * @param type type==0 or 1, syntax for color setting 
     */
   public void addFloatText(int value, int type) {
      // The first text starts rising at once (column 2 = 1). Later ones wait at 0 until
      // updateFrame starts them.
      if (this.floatTexts == null) {
         this.floatTexts = new int[1][3];
         this.floatTexts[0][2] = 1;
      }
      else {//array type:  add one element
         // The table grows by one row per call and is dropped only when its last text finishes.
         int[][] oldTable = this.floatTexts;
         this.floatTexts = new int[oldTable.length + 1][3];
         System.arraycopy(oldTable, 0, this.floatTexts, 0, oldTable.length);
      }
      this.floatTexts[this.floatTexts.length - 1][0] = value;
      this.floatTexts[this.floatTexts.length - 1][1] = type;
   }

   /**
    * The title of the player's death (0x0E11): its text in its colour code (Fonts.chatColors) at
    * its place on the map, while its time runs; the revive (0x0410) clears it.
    */
   private void drawTitle(Graphics g) {
      // The time left is recomputed from wall-clock time on every paint, independent of frame
      // deltas.
      GameState.titleTimeLeft = GameState.titleTime - (int) (System.currentTimeMillis() - GameState.titleStartTime);
      if (GameState.titleTimeLeft > 0) {
         TextRenderer.drawText(g, Fonts.chatColors[this.titleColor], 0, this.activeTitle,
               this.posX - GameState.getInstance().bitmapX, this.posY - GameState.getInstance().bitmapY, Graphics.BOTTOM | Graphics.HCENTER);
      }
   }

   private void drawFloatTexts(Graphics g) {
      // Each text rises above the player by its column-2 value. Type 0 uses the first prefix and
      // colours, any other type the second.
      int x = PlayerCharacter.instance.posX - GameState.getInstance().bitmapX + 30;
      int y = PlayerCharacter.instance.posY - GameState.getInstance().bitmapY;
      int anchor = 20;
      //角色靠近屏幕右侧时，文字画在左边
      if (PlayerCharacter.instance.screenX > ScreenInfo.getInstance().width * 3 / 4) {
         x = PlayerCharacter.instance.posX - GameState.getInstance().bitmapX - 10;
         anchor = 24;
      }
      // Requires floatTexts to be non-null, which means addFloatText has run at least once.
      for (int i = 0; i < floatTexts.length; i++) {
         if (floatTexts[i][2] > 0) {
            if (floatTexts[i][1] == 0) {
               TextRenderer.drawOutlined(g, new StringBuffer().append(yellowFloatPrefix).append(floatTexts[i][0]).toString(), x, y - floatTexts[i][2],
                     16773120, 15257595, anchor);
            } else {
               TextRenderer.drawOutlined(g, new StringBuffer().append(orangeFloatPrefix).append(floatTexts[i][0]).toString(), x, y - floatTexts[i][2],
                     16747008, 15592917, anchor);
            }
         }
      }
   }

    /**
     * A notice is added only when none is showing, so messages arriving during a notice are
     * dropped.
     */
    public void addNotice(String message) {
      if (this.notices.isEmpty()) {
         this.notices.addElement(new HitEffect((byte)5, (byte)13, message, noticeX, noticeY));
         this.hasNotice = true;
      }
   }

 /**
  * 公告显示
  * @param g
  */
   private void drawNotices(Graphics g) {
      int baseX = 0;
      int anchor = 0;
      int baseY = PlayerCharacter.instance.posY - GameState.getInstance().bitmapY + 12;
      // Direction 4 places notices left of the player, any other direction right.
      byte align = noticeAlign(PlayerCharacter.instance.direction);
      
      if (align == alignRight) {
         baseX = PlayerCharacter.instance.posX - GameState.getInstance().bitmapX + 20;
         // anchor is passed to draw: 20 (TOP|LEFT) when the notice is to the right of the
         // player, 24 (TOP|RIGHT) when it is to the left.
         anchor = 20;
      }
      else if (align == alignLeft) {
         baseX = PlayerCharacter.instance.posX - GameState.getInstance().bitmapX - 20;
         anchor = 24;
      }
      
      for (int i = 0; i < this.notices.size(); ++i) {
         HitEffect notice = (HitEffect)this.notices.elementAt(i);
         notice.draw(g, baseX - notice.shiftX, baseY, anchor);
      }
   }
   
    private byte noticeAlign(byte direction) {
      byte align = this.alignRight;
      if (direction == 3) {
         align = this.alignRight;
      }
      else if (direction == 4) {
         align = this.alignLeft;
      }
      return align;
   }
   
   /**removeExpiredNotices
    * 
    */
   private void removeExpiredNotices() {
      // A notice whose tick returns false is removed, and hasNotice is cleared with it.
      if (this.notices != null) {
         for (int i = 0; i < this.notices.size();) {
            if (((HitEffect)this.notices.elementAt(i)).tick()) {
               ++i;
            }
            else {
               this.notices.removeElementAt(i);
               this.hasNotice = false;
            }
         }
      }
   }
   /**addChatMessage
    * @param message 消息文本
    * @param colorCode 颜色编号 1-4
    */
   public void addChatMessage(String message, byte colorCode) {
      // Codes outside 1 to 4 leave the colour at 0.
      int color = 0;
      switch (colorCode) {
         case 1: {
            color = 16711680;
            break;
         }
         case 2: {
            color = 5642007;
            break;
         }
         case 3: {
            color = 91905;
            break;
         }
         case 4: {
            color = 255;
            break;
         }
      }
      addChatMessage(message, color);
   }

   /** A chat line in its colour (MessageQueue gives a received line its channel's, Fonts.chatColors). */
   public void addChatMessage(String message, int color) {
      // Wraps the text to chatWidth and keeps the last 10 wrapped lines for the overlay. The
      // unwrapped text goes into the chat history, which holds at most maxChatHistory entries. An
      // open dialog is then hidden, and if it is menu screen 42 that screen is unblocked and
      // refreshed.
      if (Settings.menuIndex == 2) {
         this.markRefresh();
      }
      String[] wrapped = TextRenderer.wrap(message, Fonts.chatWidth);
      if (this.chatLines == null) {
         this.chatLines = new Vector(1,1);
      }
      //每行带颜色存入 Vector
      for (byte i = 0; i < wrapped.length; i++) {
          MenuLine chatLine = new MenuLine();
          chatLine.color = color;
          chatLine.text = wrapped[i];
         this.chatLines.addElement(chatLine);
      }
      //只保留最后 10 行
      byte excess = (byte)(chatLines.size() - 10);
      // excess may be 0 or negative, in which case nothing is removed.
      for (byte j = 0; j < excess; j++) {
            chatLines.removeElementAt(0);
      }

      if (GameState.getInstance().chatHistory == null) {
         GameState.getInstance().chatHistory = new Vector(1,1);
      }

        MenuLine historyLine = new MenuLine();
        historyLine.color = color;
        historyLine.text = message;
        GameState.getInstance().chatHistory.addElement(historyLine);
      // One entry is dropped per call, which is enough because the history grows by one per call.
      if (GameState.getInstance().chatHistory.size() > Fonts.maxChatHistory) {
         GameState.getInstance().chatHistory.removeElementAt(0);
      }
      
      if (GameContext.getInstance().activeDialog != null) {
         GameContext.getInstance().setDialogVisible(false);
         if (MenuScreen.getInstance().getScreenId() == 42) {
            MenuScreen.getInstance().blocking = false;
            MenuScreen.getInstance().refresh();
            MenuScreen.getInstance().setState((byte)20);
         }
      }
   }

   /**
    * Stores a server menu message in the scene history and opens the screen its kind asks for.
    * messageReady is false while this runs and is set to true afterwards, even after an exception.
    */
   public void onServerMessage(ItemData message) {
          try {
              
           GameState.getInstance().messageReady = false;
         
           // Codes 200000 and 700000 keep sceneLevel, which isCurrentMenu compares against.
           if (message.level != 200000 && message.level != 700000 ) {
             this.sceneLevel = 0;
            }
           
           if (GameState.getInstance().messageHistory == null) {
              GameState.getInstance().messageHistory = new Vector(1,1);
           }
           else {
              // A message following one of kinds 13, 17, 15, 14 or 22 replaces it rather than
              // stacking on it.
              final byte lastKind = ((ItemData)GameState.getInstance().messageHistory.elementAt(GameState.getInstance().messageHistory.size() - 1)).kind;
              if (lastKind == 13 || lastKind == 17 || lastKind == 15 || lastKind == 14 || lastKind == 22) {
                 GameState.getInstance().messageHistory.removeElementAt(GameState.getInstance().messageHistory.size() - 1);
              }
           }
           GameState.getInstance().messageHistory.addElement(message);
           MenuScreen.getInstance().update();
             
           switch (message.kind) {
               case 0:
                  break;       
                  
             case 13: {
                // Kind 13 with rarity 10 or 21 to 25 opens screen -43; other rarities open -39.
                if (message.rarity == 10 
                     || message.rarity == 21
                     || message.rarity == 22 
                     || message.rarity == 23
                     || message.rarity == 24
                     || message.rarity == 25) {
                   MenuScreen.getInstance().open((byte)-43, GameState.getInstance().messageText);
                   break;
                }
                MenuScreen.getInstance().open((byte)-39, GameState.getInstance().messageText);   
                break;
             }
                case 10: {
                   MenuScreen.getInstance().rebuild();
                   break;
                }
             case 23: {
               GameState.getInstance().pendingMapId = message.mapId;
               GameState.getInstance().pendingMapParam = message.mapParam;
               GameState.getInstance().pendingMapCode = message.mapCode;
              MusicPlayer.getInstance().play((byte)21);
              break;
           }
                case 15: {
                   MenuScreen.getInstance().open((byte)-127, MenuScreen.getInstance().title);
                   MenuScreen.getInstance().setScroll((short)0);
                   MenuScreen.getInstance().scrollIndex = 0;
                   break;
                } 
                case 17: {
                   MenuScreen.getInstance().open((byte)-44, GameState.getInstance().messageText);
                  GameState.getInstance().menuMode = 3;
                   break;
                }
                
                case 11:
                case 14:
                case 22: {
                   MenuScreen.getInstance().open((byte)1, GameState.getInstance().messageText);
                   MenuScreen.getInstance().rebuild();
                   MenuScreen.getInstance().update();
                   break;
                }
                
             default: {
                // Unknown kinds answer with an update request of zeros.
                BattleController.getInstance().requestUpdate((short)0, (short)0, 0);
                break;
              }
          }
            }
            catch (Exception e) {
             e.printStackTrace();
          }

            GameState.getInstance().messageReady = true;
         }
   /**
    * Creates an empty actor table if none exists, so the table is never null after this call. The
    * lookup is done while holding the table's lock.
    */
   public MapActor findActorById(int id) {
      if (GameState.getInstance().actors == null) {
         GameState.getInstance().actors = new Hashtable();
      }
      MapActor actor;
      synchronized (GameState.getInstance().actors) {
         actor = (MapActor) GameState.getInstance().actors.get(new Integer(id));
      }
      return actor;
   }
   /**
    * 检查当前场景 id 与设置值
    * @param sceneId
    * @param level
    */
   public boolean isCurrentMenu(int sceneId, int level) {
      // A scene must be loaded, and both the scene id and sceneLevel must match.
      if (GameState.getInstance().currentScene == null) {
         return false;
      }
      else if (GameState.getInstance().sceneId != sceneId) {
         return false;
      }
      else if (this.sceneLevel != level) {
           return false;
      }
      return true;
   }

   // The player asks an NPC or a structure for its menu: the frames answering it start a new stack.
   public void openScene(Role target) {
      GameState.getInstance().currentScene = target;
      GameState.getInstance().sceneId = target.roleId;
      GameState.getInstance().messageHistory = null;
      this.sceneLevel = 0;
   }
   /**
    * True only when a MenuScreen exists and is showing screenId.
    */
   public boolean isMenuOpen(int screenId) {
      if (MenuScreen.instance == null) {
         return false;
      }  else if (MenuScreen.getInstance().getScreenId() != screenId) {
         return false;
      }
      return true;
   }
   /**
    * @param actionId
    * @return  bool
    */
   public boolean isActiveAction(int actionId) {
      // True when the overlay is up and InputState's selected id equals actionId.
      if (GameContext.getInstance().overlay == null) {
         return false;
      }
      else if (InputState.getInstance().selectedId != actionId) {
         return false;
      }
      return true;
   }

    public void assignSkillSlot(int index, byte slot) {
        BuffRecord skill = (BuffRecord)GameState.getInstance().inventory.elementAt(index);
        // linkSkillSlot runs before skill.slotIndex is overwritten, so it receives the old
        // slot (-1 for none) as its last argument.
        this.linkSkillSlot(slot, skill.id, skill.kind, skill.count, index, skill.slotIndex);
      skill.slotIndex = slot;
      // The server is told only after the local slot and the skill's slotIndex are updated.
      BattleController.getInstance().sendStateChange((byte)2, skill.id, slot);
    }
    
    /**
    * @param id
    * @param state
    */
    public void assignObjectSlot(Integer id, byte state) {
       
        // Assigns the map object to slot state. Nothing happens when the object already has that
        // slot; otherwise the slot is filled, its old slot emptied, and the server told.
        Effect object = (Effect)GameState.getInstance().effects.get(id);

      int previousState = object.state;
      if (previousState == state) {
         return;
      }
      this.fillObjectSlot(state, object.roleId, 0, 0, 0, object.posX, object.posY, object.state);
      object.state = state;
      BattleController.getInstance().sendStateChange((byte)3, object.roleId, state);
    }
    
    /**
    * @param slot
    * @param code
    */
    public void setSlotAndSend(byte slot, byte code) {
      // The local slot is set before the server is told.
      this.assignSlotValue(slot, code);
      BattleController.getInstance().sendStateChange((byte)1, code, slot);
    }

  /**
   * Loads a state icon once into stateImages. A failed load is not stored, so it is tried again
   * next time.
   */
  public void loadStateImage(short iconId) {
      Image image;
      if (stateImages == null) {
         stateImages = new Hashtable(1);
      }
      if (!getInstance().stateImages.containsKey(new Short(iconId))) {
          image = ResourceLoader.loadImage(iconId + "", "states");
          if (image != null) {
              getInstance().stateImages.put(new Short(iconId), image);
          }
      }
  }
    
  /**
   * Removes the icon from stateImages when it is there.
   */
  public void unloadStateImage(short iconId) {
      Image image;
      if (stateImages == null) {
         stateImages = new Hashtable(1);
      }
      if (stateImages == null || !getInstance().stateImages.containsKey(new Short(iconId))) {
         return;
      }
      image = ResourceLoader.loadImage(iconId + "", "states");
      image = null;
      getInstance().stateImages.remove(new Short(iconId));
      
  }

    /**
     * stateImages must exist. Returns null for icons not loaded.
     */
    public Image getStateImage(short iconId) {
      Image image = null;
      if (getInstance().stateImages.containsKey(new Short(iconId))) {
         image = (Image) getInstance().stateImages.get(new Short(iconId));
      }
      
      return image;
    }
     /**
      * Maps an effect index to its icon id through Drawable.stateIconIds. An icon already present
      * is not added again, so repeated calls do not grow the list.
      */
     public void addActiveEffect(short effectIndex) {
         short iconId = Drawable.stateIconIds[effectIndex];
         if (activeEffects == null) {
            activeEffects = new short[1];
            activeEffects[0] = iconId;
          loadStateImage(iconId);
         }
         else {
             
            for (int i = 0; i < activeEffects.length; i++) {
               if (activeEffects[i] == iconId) {
                  return;
               }
            }
            if (effectIndex == 5) {//5号特效排在最前
               final short[] oldEffects = activeEffects;
               activeEffects = new short[oldEffects.length + 1];
               System.arraycopy(oldEffects, 0, activeEffects, 1, oldEffects.length);
               activeEffects[0] = iconId;
              } else {
                final short[] oldEffects = activeEffects; 
                activeEffects = new short[oldEffects.length + 1];
                System.arraycopy(oldEffects, 0, activeEffects, 0, oldEffects.length);
                activeEffects[activeEffects.length - 1] = iconId;
            }
            loadStateImage(iconId);
         }
      }
      
      /**
       * Takes an effect index, translated the same way as in addActiveEffect, and removes its
       * icon. A list holding only that icon becomes null.
       */
      public void removeActiveEffect(short iconId) {
         iconId = Drawable.stateIconIds[iconId];
         if (activeEffects == null) {
            return;
         }
         if (activeEffects.length != 1 || activeEffects[0] != iconId) {
            for (int i = 0; i < activeEffects.length; i++) {
               if (activeEffects[i] == iconId) {
                  final short[] oldEffects = activeEffects;
                  activeEffects = new short[activeEffects.length - 1];
                  if (i != 0) {
                     System.arraycopy(oldEffects, 0, activeEffects, 0, i);
                  }
                  if (i != oldEffects.length - 1) {
                     System.arraycopy(oldEffects, i + 1, activeEffects, i, oldEffects.length - i - 1);
                  }
                  unloadStateImage(iconId);
                  return;
               }
            }
         }
         else {
            activeEffects = null;
         }
      }

   /**
    * Starts the cooldown of the first kind-3 slot holding this item by setting its time left to
    * its total. If that slot has a group (column 3 non-zero), every kind-3 slot of the same group
    * and id restarts as well. The global cooldown is set to 1500 either way.
    */
   public void startItemCooldown(int id) {
      for (byte i = 0; i < 26; ++i) {
         if (GameState.getInstance().slotData[i][4] == 3 && GameState.getInstance().slotData[i][0] == id) {
              GameState.getInstance().slotData[i][1] = GameState.getInstance().slotData[i][2];
            if (GameState.getInstance().slotData[i][3] != 0) {
               for (byte j = 0; j < 26; ++j) {
                  if (GameState.getInstance().slotData[j][4] == 3 && GameState.getInstance().slotData[j][3] == GameState.getInstance().slotData[i][3] && GameState.getInstance().slotData[j][0] == id) {
                      GameState.getInstance().slotData[j][1] = GameState.getInstance().slotData[j][2];   
                  }
               }
            }
            break;
         }
      }
      PlayerCharacter.instance.cooldownMs = 1500;
   }

   /**
    * Ends the cooldown of the first kind-3 slot holding this id.
    */
   public void resetCooldown(int id) {
      for (byte i = 0; i < 26; ++i) {
         if (GameState.getInstance().slotData[i][4] == 3 && GameState.getInstance().slotData[i][0] == id) {
             GameState.getInstance().slotData[i][1] = 0;
            if (GameState.getInstance().slotData[i][3] != 0) {
               for (byte j = 0; j < 26; ++j) {
                  // Unlike startItemCooldown, slots sharing the group are cleared regardless of
                  // their id.
                  if (GameState.getInstance().slotData[j][4] == 3 && GameState.getInstance().slotData[j][3] == GameState.getInstance().slotData[i][3]) {
                      GameState.getInstance().slotData[j][1] = 0; 
                  }
               }
            }
            break;
         }
      }
   }

   /**
    * Restarts the first inventory skill with this id, then every skill sharing its groupId. Group
    * 0 means the skill has no group.
    */
   public void startSkillCooldown(int skillId) {
      short groupId = 0;
      for (int i = 0; i < GameState.getInstance().inventory.size(); ++i) {
         final BuffRecord skill = (BuffRecord)GameState.getInstance().inventory.elementAt(i);
         if (skill.id == skillId) {
            groupId = skill.groupId;
            skill.remaining = skill.duration;
            break;
         }
      }
      if (groupId != 0) {
          BuffRecord skill;
          for (int j = 0; j < GameState.getInstance().inventory.size(); ++j) {
              skill = (BuffRecord) GameState.getInstance().inventory.elementAt(j);
              if (skill.groupId == groupId) {
                  skill.remaining = skill.duration;
              }
          }
      }
   }

   /**
    * Same lookup as startSkillCooldown, but sets the time left to 0.
    */
   public void resetSkillCooldown(int skillId) {
      short groupId = 0;
      for (int i = 0; i < GameState.getInstance().inventory.size(); ++i) {
         final BuffRecord skill = (BuffRecord)GameState.getInstance().inventory.elementAt(i);
         if (skill.id == skillId) {
            groupId = skill.groupId;
            skill.remaining = 0;
            break;
         }
      }
      if (groupId != 0) {
          BuffRecord skill;
          for (int j = 0; j < GameState.getInstance().inventory.size(); ++j) {
              skill = (BuffRecord) GameState.getInstance().inventory.elementAt(j);
              if (skill.groupId == groupId) {
                  skill.remaining = 0;
              }
          }
      }
   }

    /**
     * With no roster the member is dropped.
     */
    public void insertTeamMember(Packet member) {
        if (GameState.getInstance().roster == null) {
            return;
        }
        byte insertAt = 0;
        short teamId = 0;
        // roster is kept sorted by teamId in ascending order. A new entry goes after any
        // existing entries with an equal teamId.
        for (byte i = 0; i < GameState.getInstance().roster.size(); ++i) {
            teamId = ((Packet) GameState.getInstance().roster.elementAt(i)).teamId;
            if (teamId > member.teamId) {
                break;
            }
            ++insertAt;
        }
        GameState.getInstance().roster.insertElementAt(member, insertAt);
        
    }

   /**
    * Sets changed on the first actor whose label equals name.
    */
   public void setFlagByName(String name, boolean adding) {
      final Enumeration actors = GameState.getInstance().actors.elements();
      while (actors.hasMoreElements()) {
         final MapActor actor = (MapActor)actors.nextElement();
         if (name.equals(actor.label)) {
            actor.changed = adding;
            break;
         }
      }
   }

   /**
    * 刷新同队成员的状态
    * */
    public void refreshTeamIndices() {
        // Collects the roster members of the player's team other than the player, then copies
        // their hp and mp from the actors with the same label.
        byte count = 0;
        Packet member;
        String name;
        byte teamId = 0;

        // Room for four teammates besides the player.
        byte[] indices = new byte[4];
        
        if (GameState.getInstance().roster != null) {

            for (byte i = 0; i < GameState.getInstance().roster.size(); ++i) {
                name = ((Packet) GameState.getInstance().roster.elementAt(i)).name;
                teamId = ((Packet) GameState.getInstance().roster.elementAt(i)).teamId;

                if (!name.equals(PlayerCharacter.instance.label) && teamId == PlayerCharacter.instance.teamId) {
                    indices[count] = i;
                    count++;
                }
            }
        }

        if (count != -1) {
            GameState.getInstance().teamIndices = new byte[count];
            for (byte i = 0; i < count; i++) {
                GameState.getInstance().teamIndices[i] = indices[i];
            }

            for (byte i = 0; i < GameState.getInstance().teamIndices.length; i++) {
                member = (Packet) GameState.getInstance().roster.elementAt(GameState.getInstance().teamIndices[i]);

                // A member with no actor of that label keeps its old values.
                Enumeration actors = GameState.getInstance().actors.elements();

                while (actors.hasMoreElements()) {
                    MapActor actor = (MapActor) actors.nextElement();
                    if (actor.label.equals(member.name)) {
                        if (actor.hitPoints == 0) {
                            member.dead = true;
                        } else {
                            member.dead = false;
                        }
                        member.value = actor.hitPoints;
                        member.maxValue = actor.maxHitPoints;
                        member.subValue = actor.manaPoints;
                        member.subMax = actor.maxManaPoints;
                    }
                }
            }
        } else{
            GameState.getInstance().teamIndices = null;
        }
    }

   /**
     * 更新队员的生命值
     * */

    public void updateMemberHp(MapActor actor, int hp, int maxHp) {
        // Updates the hp of the teammate whose name matches the actor's label.
        Packet member;
        // teamIndices must have been built by refreshTeamIndices. Its entries index into
        // roster, so that vector must not be reordered in between, for example by
        // insertTeamMember.
        if (actor == null || GameState.getInstance().teamIndices == null) {
            return;
        }
        for (byte i = 0; i < GameState.getInstance().teamIndices.length; i++) {
            byte j = GameState.getInstance().teamIndices[i];
            member = (Packet) GameState.getInstance().roster.elementAt(j);
            if (member.name.equals(actor.label) && member.teamId == PlayerCharacter.instance.teamId) {
                if (hp == 0) {
                    member.dead = true;
                } else {
                    member.dead = false;
                }
               member.value = hp;
                // A maxHp of -1 keeps the current max hp. hp is then clamped to the max unless the
                // max is -1.
                if (maxHp != -1) {
                    member.maxValue = maxHp;
                }
                
                if (member.maxValue != -1 && member.value > member.maxValue) {
                    member.value = member.maxValue;
                }
                actor.changed = true;
                return;
            }
        }
    }

    /**
     * 更新队员的魔法值
     */
    public void updateMemberMp(MapActor actor, int mp, int maxMp) {
        // Updates the mp of the teammate whose name matches the actor's label.
        Packet member;
        if (actor == null || GameState.getInstance().teamIndices == null) {
            return;
        }
        for (byte i = 0; i < GameState.getInstance().teamIndices.length; ++i) {
            byte j = GameState.getInstance().teamIndices[i];
            member = (Packet) GameState.getInstance().roster.elementAt(j);
            if (member.name.equals(actor.label) && member.teamId == PlayerCharacter.instance.teamId) {
                member.subValue = mp;
                // A maxMp of -1 keeps the current max mp. mp is then clamped to the max unless the
                // max is -1.
                if (maxMp != -1) {
                    member.subMax = maxMp;
                }
                
                if (member.subMax != -1 && member.subValue > member.subMax) {
                   member.subValue = member.subMax;
                }
                actor.changed = true;
                return;
            }
        }
    }

	// ---- team rows, warnings, countdown timer, number/panel/row drawing, detail lines ----
    private final String cancelText = uiDict.lookup(17);
    /**
     * Counter cycled from 0 to 12 by advanceFrame.
     */
    private byte frame;

    /**
     * Updates only the first slotted member with this id; members outside teamIndices are
     * ignored. A value of 0 flags the member empty, and maxValue -1 keeps the stored max.
     */
    public void setMemberHp(int memberId, int value, int maxValue) {
        // teamIndices must have been built, since it is read without a null check.
        for (byte slot = 0; slot < GameState.getInstance().teamIndices.length; ++slot) {
            byte index = GameState.getInstance().teamIndices[slot];
            Packet member = (Packet) GameState.getInstance().roster.elementAt(index);
            if (member.id == memberId) {
                if (value == 0) {
                    member.dead = true;
                } else {
                    member.dead = false;
                }

                member.value = value;
                if (maxValue != -1) {
                    member.maxValue = maxValue;
                }

                if (member.maxValue != -1 && member.value > member.maxValue) {
                    member.value = member.maxValue;
                }
                break;
            }
        }

    }

    /**
     * Same lookup as setMemberHp but for the sub pair; the dead flag is left untouched.
     */
    public void setMemberMp(int memberId, int value, int maxValue) {
        for (byte slot = 0; slot < GameState.getInstance().teamIndices.length; ++slot) {
            byte index = GameState.getInstance().teamIndices[slot];
            Packet member = (Packet) GameState.getInstance().roster.elementAt(index);
            if (member.id == memberId) {
                member.subValue = value;
                if (maxValue != -1) {
                    member.subMax = maxValue;
                }

                if (member.subMax != -1 && member.subValue > member.subMax) {
                    member.subValue = member.subMax;
                }
                break;
            }
        }

    }

    // Warns while any party member is at or below 20% of their maximum.
    public void updateWarning() {
        // Warns while any party member is at or below 20% durability.
        Enumeration members = GameState.getInstance().partyMembers.elements();

        while (members.hasMoreElements()) {
            Item member = (Item) members.nextElement();
            // Integer percent: 19 of 100 gives 19 and warns, 21 does not. maxDurability must not
            // be 0.
            if (member.durability * 100 / member.maxDurability <= 20) {
                this.addActiveEffect((short) 0);
                return;
            }
        }

        this.removeActiveEffect((short) 0);
    }

    public void updateAutoAction() {
        // Sets the action key's offer (pendingArgs[1]) for the current target: 5 attack, 4 the
        // player menu or a drop's details, 7 a building, 14 talk or pick up, 100 nothing. Does
        // nothing unless state is 0.
        if (this.state == 0) {
            // With no target, pendingArgs[0] is kept and the offer is 100, or 1 in auto mode.
            if (GameState.getInstance().targetId < 0) {
                if (!PlayerCharacter.instance.autoMode) {
                    this.setActionArgs(this.pendingArgs[0], 100, 3);
                } else {
                    this.setActionArgs(this.pendingArgs[0], 1, 3);
                }
            } else if (GameState.getInstance().targetType == 1) {
                // A building not yet started offers 7, while a started one offers 7 only once it
                // is finished and won.
                if (GameState.getInstance().targetBuilding.started) {
                    if (GameState.getInstance().targetBuilding.finished && GameState.getInstance().targetBuilding.playerWon) {
                        this.setActionArgs(0, 7, 2);
                    } else {
                        this.setActionArgs(0, 100, 2);
                    }
                } else {
                    this.setActionArgs(0, 7, 2);
                }
            } else if (GameState.getInstance().targetType == 4) {
                if (GameState.getInstance().targetNpc.active) {
                    this.setActionArgs(0, 14, 2);
                } else {
                    this.setActionArgs(0, 100, 2);
                }
            } else if (GameState.getInstance().targetType == 5) {
                // When the drop is not shown, no setActionArgs call is made and the previous setting
                // stays; one with an owner (kindFlag 0) offers its details, one without the pick-up.
                if (GameState.getInstance().targetDrop.active) {
                    if (GameState.getInstance().targetDrop.kindFlag == 0) {
                        this.setActionArgs(0, 4, 2);
                    } else {
                        this.setActionArgs(0, 14, 2);
                    }
                }
            } else if (!GameState.getInstance().targetRole.alive) {
                if (GameState.getInstance().targetType == 3) {
                    this.setActionArgs(0, 100, 2);
                } else if (GameState.getInstance().targetRole.faction == PlayerCharacter.instance.faction) {
                    this.setActionArgs(0, 4, 2);
                } else {
                    this.setActionArgs(0, 100, 2);
                }
            } else if (PlayerCharacter.instance.attackTimer > 0 && PlayerCharacter.instance.autoAttacking) {
                this.setActionArgs(0, 100, 2);
            } else if (GameState.getInstance().targetRole.state == 5) {
                this.setActionArgs(0, 100, 2);
            } else {
                this.setActionArgs(0, 5, 2);
            }

        }
    }

    /**
     * Starts the countdown only when the actor is on the map. The arguments are in seconds and are
     * stored in ms, and the waiting phase begins with busy false.
     */
    public void startTimer(int actorId, byte interval, byte remaining, short duration) {
        if (GameState.getInstance().actors != null && (MapActor) GameState.getInstance().actors.get(new Integer(actorId)) != null) {
            this.timerActorId = actorId;
            this.busy = false;
            this.countdown = duration * 1000;
            this.countdownRemaining = remaining * 1000;
            this.countdownInterval = interval * 1000;
            // Shows whole seconds remaining followed by secondsSuffix, e.g. remaining 3 shows "3"
            // plus the suffix.
            GameContext.getInstance().showMessage(this.countdownRemaining / 1000 + this.secondsSuffix);
        }
    }

    /**
     * Clears the timer even when the actor is gone. timerActorId is read here and reset to -1 only
     * at the end, so the lookups below still see the old id.
     */
    public void stopTimer(boolean notify) {
        // Returns the countdown to its idle state and frees the timed actor.
        this.busy = false;
        this.countdown = 0;
        if (notify) {
            GameContext.getInstance().showMessage(this.cancelText);
        }

        if (GameState.getInstance().actors != null && (MapActor) GameState.getInstance().actors.get(new Integer(this.timerActorId)) != null) {
            MapActor actor = (MapActor) GameState.getInstance().actors.get(new Integer(this.timerActorId));
            actor.busy = false;
            if (this.timerActorId == GameState.getInstance().targetId) {
                PlayerCharacter.instance.setTarget(GameState.getInstance().targetRole);
            }
        }

        this.timerActorId = -1;
    }

    /**
     * Cycles frame through 0 to 12.
     */
    public void advanceFrame() {
        ++this.frame;
        if (this.frame > 12) {
            this.frame = 0;
        }

    }

    public void drawBackground(Graphics g, int width, int height) {
        GameState.getInstance().backgroundPainter.drawFrame(g, 0, 0, width, height);
    }

    /**
     * Draws a number with the 5x8 digit strip, 7 pixels per digit. A failed region draw skips that
     * digit.
     */
    public void drawNumber(Graphics g, int number, int x, int y) {
        StringBuffer digits = new StringBuffer(Integer.toString(number));

        for (int i = 0; i < digits.length(); ++i) {
            int digit = digits.charAt(i) - 48;

            try {
                ImageDrawer.drawRegion(GameState.getInstance().digitImage, x + i * 7, y, digit * 5, 0, 5, 8, 0, 20);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Draws a leading glyph picked by the sign, then the digits of the absolute value, one 7-pixel
     * cell further right. Nothing is drawn without signedDigitImage.
     */
    public void drawSignedNumber(Graphics g, int number, int x, int y) {
        boolean positive = true;
        if (number < 0) {
            number *= -1;
            positive = false;
        }

        StringBuffer digits = new StringBuffer(Integer.toString(number));

        int i;
        if (positive) {
            if (GameState.getInstance().signedDigitImage != null) {
                i = 60;
                ImageDrawer.drawRegion(GameState.getInstance().signedDigitImage, x, y, i, 0, 5, 8, 0, 20);
            }
        } else if (GameState.getInstance().signedDigitImage != null) {
            i = 55;
            ImageDrawer.drawRegion(GameState.getInstance().signedDigitImage, x, y, i, 0, 5, 8, 0, 20);
        }

        for (i = 0; i < digits.length(); ++i) {
            int digit = digits.charAt(i) - 48;

            try {
                if (positive) {
                    if (GameState.getInstance().signedDigitImage != null) {
                        ImageDrawer.drawRegion(GameState.getInstance().signedDigitImage, x + (i + 1) * 7, y, digit * 5, 0, 5, 8, 0, 20);
                    }
                } else if (GameState.getInstance().signedDigitImage != null) {
                    ImageDrawer.drawRegion(GameState.getInstance().signedDigitImage, x + (i + 1) * 7, y, digit * 5, 0, 5, 8, 0, 20);
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * Like drawNumber, using plainDigitImage and without catching draw errors.
     */
    public void drawPlainNumber(Graphics g, int number, int x, int y) {
        StringBuffer digits = new StringBuffer(Integer.toString(number));

        for (int i = 0; i < digits.length(); ++i) {
            int digit = digits.charAt(i) - 48;
            ImageDrawer.drawRegion(GameState.getInstance().plainDigitImage, x + i * 7, y, digit * 5, 0, 5, 8, 0, 20);
        }

    }

    /**
     * Centres the image vertically in one text line: a 10-pixel image in a 16-pixel line moves
     * down 3.
     */
    public void drawImageCentered(Graphics g, Image image, short x, short y, byte anchor) {
        if (image == null) {
            return;
        }

        ImageDrawer.drawImage(image, x, (short) (y + (Fonts.lineHeight - image.getHeight()) / 2), anchor);
    }

    /**
     * Draws a bevelled box. With a background, the box starts 19 pixels right and is that much
     * narrower, and the background sprite is drawn at (x, y + 7). A non-negative number is printed
     * 4 pixels inside.
     */
    public void drawPanel(Graphics g, int number, int x, int y, int width, int height, boolean withBackground) {
        byte backgroundWidth = 19;
        short left;
        if (withBackground) {
            left = (short) (x + backgroundWidth);
            width -= backgroundWidth;
        } else {
            left = (short) x;
        }

        g.setColor(11440201);
        g.fillRect(left, y, width, height);
        g.setColor(8740692);
        g.drawLine(left, y, left + width - 1, y);
        g.drawLine(left, y, left, y + height - 1);
        g.setColor(6298376);
        g.drawLine(left + 1, y + 1, left + 1 + width - 2, y + 1);
        g.drawLine(left + 1, y + 2, left + 1, y + height - 2);
        g.setColor(11967068);
        g.drawLine(left + width - 2, y + 1, left + width - 2, y + 1 + height - 2);
        g.drawLine(left + 1, y + height - 2, left + 1 + width - 2, y + height - 2);
        g.setColor(16777164);
        g.drawLine(left, y + height - 1, left + width - 1, y + height - 1);
        g.drawLine(left + width - 1, y, left + width - 1, y + height - 1);
        if (number >= 0) {
            this.drawNumber(g, number, (short) (left + 4), y + 4);
        }

        if (withBackground) {
            this.drawBackground(g, left - backgroundWidth, y + 7);
        }

    }

    /**
     * Two layouts. With a menu screen, it draws a name line coloured by grade and unlock state,
     * with a grade text aligned to the right edge and moved with the text scroller. Otherwise it
     * draws a HUD team row with name, gauges, icon and rank.
     */
    public void drawItemRow(Graphics g, Packet item, short x, short y, byte anchor) {
        int color;
        if (item.unlocked) {
            color = item.equipped ? 1268117 : 13898001;
        } else {
            color = Fonts.textColors[0];
        }

        if (GameContext.getInstance().screen != null) {
            MenuScreen.getInstance().scrollOffset = GameContext.getInstance().scrolling ? TextScroller.offset : 0;
            short gradeX;
            String description;
            description = MenuScreen.getInstance().describe(item);
            // gradeX right-aligns the description's width, leaving 21 pixels at the right edge.
            gradeX = (short) (Fonts.screenWidth - Fonts.font.stringWidth(description) - 18 - 3);
            if (item.grade == 3) {
                color = item.unlocked ? 12912648 : Fonts.textColors[0];
            } else if (item.grade == 2) {
                color = item.unlocked ? 15621517 : Fonts.textColors[0];
            } else {
                color = item.unlocked ? 0 : Fonts.textColors[0];
            }

            g.setColor(color);
            g.drawString(item.name, x, y, 20);
            if (item.grade == 1) {
                g.drawString(this.uiDict.lookup(32), gradeX - MenuScreen.getInstance().scrollOffset, y, 20);
            } else if (item.grade == 2) {
                g.drawString(this.uiDict.lookup(33), gradeX - MenuScreen.getInstance().scrollOffset, y, 20);
            } else if (item.grade == 3) {
                g.drawString(this.uiDict.lookup(34), gradeX - MenuScreen.getInstance().scrollOffset, y, 20);
            }
        } else {
            this.drawLabel(g, item.name, (short) (x + this.nameOffsetX), (short) (y + this.rowHeight / 2 + 4), item.value, item.maxValue, item.dead);
            this.teamSprite.drawFrame(g, 0, 0, 0, y);
            this.drawTeamGaugeLeft(g, item.value, item.maxValue, 0, y);
            this.drawTeamGaugeRight(g, item.subValue, item.subMax, 0, y);
            int iconY = y + (this.rowHeight >> 1) - 4;
            GameState.getInstance().iconSheet.drawFrame(g, item.iconIndex, 0, 19, iconY);
            if (item.unlocked) {
                // The rank is right-aligned 18 pixels in, 4 pixels per digit.
                int rankX = x + 18 - Integer.toString(item.rank).length() * 4;
                this.drawRank(g, item.rank, rankX + 4, y + this.rowHeight - 9);
            }
        }

    }

    /**
     * Draws the name 16 pixels above y, in a second colour when the member is dead.
     */
    private void drawLabel(Graphics g, String text, short x, short y, int value, int maxValue, boolean dead) {
        int color = 16777215;
        if (dead) {
            color = 16711680;
        }

        TextRenderer.drawOutlined(g, text, x, y - 16, color, 0, 20);
    }

    public void drawRank(Graphics g, byte rank, int x, int y) {
        int frameIndex = 0;
        if (rank == 3) {
            frameIndex = 0;
        } else if (rank == 2) {
            frameIndex = 1;
        } else {
            frameIndex = 2;
        }

    }

    /**
     * Draws each line one line height below the previous. A null array draws nothing.
     */
    public void drawLines(Graphics g, String[] lines, int x, int y, byte anchor) {
        if (lines != null) {
            g.setColor(0);

            for (byte i = 0; i < lines.length; ++i) {
                g.drawString(lines[i], x, y + i * Fonts.lineHeight, anchor);
            }

        }
    }

    /**
     * Draws the title centred at the top, the subtitle centred below it, and the suffix just right
     * of the subtitle's end.
     */
    public void drawTitleBar(Graphics g, String title, String subtitle, int subtitleColor, String suffix) {
        short contentHeight = (short) (Fonts.screenHeight - (Fonts.lineHeight * 2 + Fonts.titleHeight + 31));
        Hud.getInstance().fillBackground(13866046);
        if (title != null && !title.equals("")) {
            TextRenderer.drawOutlined(g, title, Fonts.screenWidth / 2, 7, Fonts.titleColors[1], Fonts.titleColors[0], 17);
        }

        g.setColor(subtitleColor);
        g.drawString(subtitle, Fonts.screenWidth / 2, Fonts.lineHeight + Fonts.titleHeight + 8, 17);
        if (suffix != null && !suffix.equals("")) {
            // suffixX is the subtitle's right edge plus half textGap: (screenWidth + width +
            // textGap) / 2.
            short suffixX = (short) ((Fonts.screenWidth + Fonts.font.stringWidth(subtitle) + Fonts.textGap) / 2);
            g.setColor(0);
            g.drawString(suffix, suffixX, Fonts.lineHeight + Fonts.titleHeight + 8, 20);
        }

    }

    /**
     * Rebuilds the tooltip for itemId. entries is cleared and the details marked dirty, then the
     * menu screen gets the details before the lines are built.
     */
    public void loadItems(Hashtable itemsById, int itemId) {
        this.entries = null;
        GameState.getInstance().detailDirty = true;
        if (MenuScreen.getInstance() != null) {
            MenuScreen.getInstance().loadDetails(itemsById, itemId);
        }

        this.buildDetailLines((Item) itemsById.get(new Integer(itemId)));
    }

    /**
     * Same as loadItems for a single item, without the menu screen.
     */
    public void loadTask(Item item) {
        this.entries = null;
        GameState.getInstance().detailDirty = true;
        this.buildDetailLines(item);
    }

    private void appendEntries(Vector entry) {
        this.entries = this.appendVector(this.entries, entry);
    }

    /**
     * Returns a new array one longer each time. A null array gives a one-element array.
     */
    public Vector[] appendVector(Vector[] vectors, Vector vector) {
        if (vectors == null) {
            return new Vector[]{vector};
        } else {
            Vector[] result = new Vector[vectors.length + 1];
            System.arraycopy(vectors, 0, result, 0, vectors.length);
            result[vectors.length] = vector;
            return result;
        }
    }

	// ---- item tooltip ----

    private void buildDetailLines(Item item) {
        // The id row appears only with the menu layer open and an open shop. Items with itemId -1
        // never get it. They get the limit row near the end instead.
        if (GameContext.getInstance().screen != null && GameState.getInstance().activeShop != null && item.itemId != -1) {
            Vector row = new Vector(1, 1);
            TextLine line = new TextLine();
            line.color = 0;
            line.text = new StringBuffer().append(uiDict.lookup(35)).append(item.itemId).toString();
            line.align = 1;
            row.addElement(line);
            addTooltipRow(row);
        }
        // specialFlag 1 adds a warning on one line, or on two lines (texts 37 and 38) when text 36
        // is wider than the available width.
        if (item.specialFlag == 1) {
            if (Resources.tooltipFont.stringWidth(uiDict.lookup(36)) > TextRenderer.availableWidth()) {
                Vector row = new Vector(1, 1);
                TextLine line = new TextLine();
                line.color = 16711680;
                line.text = uiDict.lookup(37);
                line.align = 1;
                row.addElement(line);
                addTooltipRow(row);
                Vector secondRow = new Vector(1, 1);
                TextLine secondLine = new TextLine();
                secondLine.color = 16711680;
                secondLine.text = uiDict.lookup(38);
                secondLine.align = 1;
                secondRow.addElement(secondLine);
                addTooltipRow(secondRow);
            } else {
                Vector row = new Vector(1, 1);
                TextLine line = new TextLine();
                line.color = 16711680;
                line.text = uiDict.lookup(39);
                line.align = 1;
                row.addElement(line);
                addTooltipRow(row);
            }
        }
        // From here the rows come in a fixed order: name with quality, type, class, job, kind,
        // requirements, icon space, stat bonuses, damage ranges, durability, level, more stats,
        // then description and party entry.
        Vector nameRow = new Vector(1, 1);
        TextLine nameLine = new TextLine();
        // quality indexes Resources.qualityNames.
        nameLine.text = new StringBuffer().append(item.name).append("(").append(Resources.qualityNames[item.quality]).append(")").toString();
        nameLine.color = item.nameColor;
        nameLine.align = 1;
        nameLine.align = 1;
        nameRow.addElement(nameLine);
        addTooltipRow(nameRow);
        if (item.typeCode != -1) {
            Vector row = new Vector(1, 1);
            TextLine line = new TextLine();
            line.color = 0;
            line.text = Resources.typeNames[item.typeCode];
            line.align = 1;
            row.addElement(line);
            addTooltipRow(row);
        }
        Vector classRow = new Vector(1, 1);
        TextLine classLine = new TextLine();
        classLine.color = 0;
        // A class requirement of 1 to 3 names a class; a job requirement of 10 or more names a job
        // by its last digit.
        if (item.classRequirement > 0 && item.classRequirement <= 3) {
            classLine.text = Resources.classNames[item.classRequirement - 1];
            classLine.align = 0;
            classRow.addElement(classLine);
            addTooltipRow(classRow);
        }
        Vector jobRow = new Vector(1, 1);
        TextLine jobLine = new TextLine();
        if (item.jobRequirement >= 10) {
            jobLine.text = Resources.jobNames[item.jobRequirement % 10];
            jobLine.align = 0;
            jobRow.addElement(jobLine);
            addTooltipRow(jobRow);
        }
        // Kind 1 adds no row. Kinds 2 and 3 join a base text with text 41 for variant 1 and text
        // 42 otherwise.
        if (item.kind != 1) {
            Vector kindRow = new Vector(1, 1);
            TextLine kindLine = new TextLine();
            kindLine.color = 0;
            if (item.kind == 2) {
                String kindText = uiDict.lookup(40);
                if (item.variant == 1) {
                    kindText = new StringBuffer().append(kindText).append(uiDict.lookup(41)).toString();
                }
                if (item.variant != 1) {
                    kindText = new StringBuffer().append(kindText).append(uiDict.lookup(42)).toString();
                }
                kindLine.text = kindText;
            } else if (item.kind == 3) {
                String kindText = uiDict.lookup(43);
                if (item.variant == 1) {
                    kindText = new StringBuffer().append(kindText).append(uiDict.lookup(41)).toString();
                }
                if (item.variant != 1) {
                    kindText = new StringBuffer().append(kindText).append(uiDict.lookup(42)).toString();
                }
                kindLine.text = kindText;
            }
            kindLine.align = 1;
            kindRow.addElement(kindLine);
            addTooltipRow(kindRow);
        }
        Vector requirementRow = new Vector(1, 1);
        TextLine requirementLine = new TextLine();
        // Requirement rows change colour when the player does not meet them.
        if (item.jobRequirement >= 10 && Requirements.describe(item.jobRequirement) != null) {
            if (Requirements.meetsJob(PlayerCharacter.instance.classId, item.jobRequirement)) {
                requirementLine.color = 0;
            } else {
                requirementLine.color = 16711680;
            }
            requirementLine.text = new StringBuffer().append(uiDict.lookup(44)).append(Requirements.describe(item.jobRequirement)).toString();
            requirementLine.align = 0;
            requirementRow.addElement(requirementLine);
            addTooltipRow(requirementRow);
        }
        if (item.classRequirement > 0 && Requirements.describe(item.classRequirement) != null) {
            requirementRow = new Vector(1, 1);
            requirementLine = new TextLine();
            if (Requirements.meetsClass(PlayerCharacter.instance.classId, item.classRequirement)) {
                requirementLine.color = 0;
            } else {
                requirementLine.color = 16711680;
            }
            requirementLine.text = new StringBuffer().append(uiDict.lookup(44)).append(Requirements.describe(item.classRequirement)).toString();
            requirementLine.align = 0;
            requirementRow.addElement(requirementLine);
            addTooltipRow(requirementRow);
        }
        if (!GameState.getInstance().hideIcon) {
            // blank lines reserve room for the item icon
            int remainder = IconCache.getInstance().iconHeight * 3 % Resources.lineHeight == 0 ? 0 : 1;
            String[] blankLines = new String[IconCache.getInstance().iconHeight * 3 / Resources.lineHeight + remainder + 1];
            for (int i = 0; i < blankLines.length; i++) {
                blankLines[i] = " ";
            }
            for (byte i = 0; i < blankLines.length; i++) {
                Vector row = new Vector(1, 1);
                TextLine line = new TextLine();
                line.color = 0;
                line.text = blankLines[i];
                line.align = 2;
                row.addElement(line);
                addTooltipRow(row);
            }
            GameState.getInstance().iconSpaceReserved = true;
        }
        byte upgradeLayout = 0;
        if (item.upgradeLevels != null) {
            // upgradeLayout is 1 for up to four levels and 2 for more; it selects which upgrade
            // level each bonus reads.
            upgradeLayout = (byte) (item.upgradeLevels.length <= 4 ? 1 : 2);
            Vector upgradeLines = buildPrimaryBonusTexts(item.upgradeLevels, item.attributeIds, item.attributeValues);
            if (upgradeLines != null && !upgradeLines.isEmpty()) {
                for (byte i = 0; i < upgradeLines.size(); i++) {
                    Vector row = new Vector(1, 1);
                    TextLine line = new TextLine();
                    line.color = 0;
                    line.text = (String) upgradeLines.elementAt(i);
                    line.align = 1;
                    row.addElement(line);
                    addTooltipRow(row);
                }
            }
        }
        // Pairs 25/26 and 42/41 are shown as ranges, as are 27 to 31 with 32 to 36 below. The
        // second attribute of a pair must be present whenever the first is.
        byte attr25Index = findAttribute((byte) 25, item.attributeIds);
        byte attr26Index = findAttribute((byte) 26, item.attributeIds);
        if (attr25Index != -1) {
            Vector rows = new Vector(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(45));
            text.append(item.attributeValues[attr25Index]);
            text.append("-");
            text.append(item.attributeValues[attr26Index]);
            String[] wrapped = TextRenderer.wrap(text.toString(), TextRenderer.getWrapWidth());
            for (byte i = 0; i < wrapped.length; i++) {
                TextLine line = new TextLine();
                line.color = 0;
                line.text = wrapped[i];
                line.align = 1;
                rows.addElement(line);
            }
            addTooltipRow(rows);
        }
        byte attr42Index = findAttribute((byte) 42, item.attributeIds);
        byte attr41Index = findAttribute((byte) 41, item.attributeIds);
        if (attr42Index != -1) {
            Vector rows = new Vector(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(46));
            text.append(item.attributeValues[attr42Index]);
            text.append("-");
            text.append(item.attributeValues[attr41Index]);
            String[] wrapped = TextRenderer.wrap(text.toString(), TextRenderer.getWrapWidth());
            for (byte i = 0; i < wrapped.length; i++) {
                TextLine line = new TextLine();
                line.color = 0;
                line.text = wrapped[i];
                line.align = 1;
                rows.addElement(line);
            }
            addTooltipRow(rows);
        }
        byte attr19Index = findAttribute((byte) 19, item.attributeIds);
        if (attr19Index != -1) {
            Vector rows = new Vector(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(47));
            text.append(item.attributeValues[attr19Index]);
            // Example: upgrade level 3 and value 45 gives (3 * 45 * 10 + 50) / 100 = 14.
            if (upgradeLayout != 0 && item.upgradeLevels[upgradeLayout == 1 ? 1 : 3] >= 1) {
                // upgrade bonus: level * value * 10%, rounded
                int bonus = (item.upgradeLevels[upgradeLayout == 1 ? 1 : 3] * item.attributeValues[attr19Index] * 10 + 50) / 100;
                text.append("(");
                text.append(bonus);
                text.append(")");
            }
            String[] wrapped = TextRenderer.wrap(text.toString(), TextRenderer.getWrapWidth());
            for (byte i = 0; i < wrapped.length; i++) {
                TextLine line = new TextLine();
                line.color = 0;
                line.text = wrapped[i];
                line.align = 1;
                rows.addElement(line);
            }
            addTooltipRow(rows);
        }
        byte attr13Index = findAttribute((byte) 13, item.attributeIds);
        if (attr13Index != -1) {
            Vector rows = new Vector(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(48));
            text.append(item.attributeValues[attr13Index]);
            TextLine line = new TextLine();
            line.color = 969327;
            line.text = text.toString();
            line.align = 1;
            rows.addElement(line);
            addTooltipRow(rows);
        }
        byte attr14Index = findAttribute((byte) 14, item.attributeIds);
        if (attr14Index != -1) {
            Vector rows = new Vector(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(49));
            text.append(item.attributeValues[attr14Index]);
            TextLine line = new TextLine();
            line.color = 969327;
            line.text = text.toString();
            line.align = 1;
            rows.addElement(line);
            addTooltipRow(rows);
        }
        byte attr39Index = findAttribute((byte) 39, item.attributeIds);
        if (attr39Index != -1) {
            Vector rows = new Vector(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(50));
            text.append(item.attributeValues[attr39Index]);
            TextLine line = new TextLine();
            line.color = 0;
            line.text = text.toString();
            line.align = 1;
            rows.addElement(line);
            addTooltipRow(rows);
        }
        byte attr40Index = findAttribute((byte) 40, item.attributeIds);
        if (attr40Index != -1) {
            Vector rows = new Vector(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(51));
            // Shown with one decimal from thousandths: 2500 gives 2.5.
            text.append(item.attributeValues[attr40Index] / 1000);
            text.append(".");
            text.append(item.attributeValues[attr40Index] % 1000 / 100);
            text.append(uiDict.lookup(52));
            TextLine line = new TextLine();
            line.color = 0;
            line.text = text.toString();
            line.align = 1;
            rows.addElement(line);
            addTooltipRow(rows);
        }
        new Vector(1, 1);
        StringBuffer durabilityText = new StringBuffer();
        if (item.maxDurability != 0) {
            Vector row = new Vector(1, 1);
            durabilityText.append(uiDict.lookup(53));
            durabilityText.append(item.durability);
            durabilityText.append("/");
            durabilityText.append(item.maxDurability);
            TextLine line = new TextLine();
            line.color = 0;
            line.text = durabilityText.toString();
            line.align = 1;
            row.addElement(line);
            addTooltipRow(row);
        }
        Vector levelRow = new Vector(1, 1);
        TextLine levelLine = new TextLine();
        StringBuffer levelText = new StringBuffer();
        levelText.append(uiDict.lookup(54));
        levelText.append(item.requiredLevel);
        levelText.append(uiDict.lookup(55));
        // The level row changes colour when the required level is above the player's.
        levelLine.color = item.requiredLevel > PlayerCharacter.instance.level ? 16711680 : 0;
        levelLine.text = levelText.toString();
        levelLine.align = 0;
        levelRow.addElement(levelLine);
        addTooltipRow(levelRow);
        byte attr9Index = findAttribute((byte) 9, item.attributeIds);
        if (attr9Index != -1) {
            Vector row = new Vector(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(56));
            text.append(item.attributeValues[attr9Index]);
            TextLine line = new TextLine();
            line.color = 969327;
            line.text = text.toString();
            line.align = 1;
            row.addElement(line);
            addTooltipRow(row);
        }
        byte attr11Index = findAttribute((byte) 11, item.attributeIds);
        if (attr11Index != -1) {
            Vector row = new Vector(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(57));
            text.append(item.attributeValues[attr11Index]);
            TextLine line = new TextLine();
            line.color = 969327;
            line.text = text.toString();
            line.align = 1;
            row.addElement(line);
            addTooltipRow(row);
        }
        byte attr7Index = findAttribute((byte) 7, item.attributeIds);
        if (attr7Index != -1) {
            Vector row = new Vector(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(58));
            text.append(item.attributeValues[attr7Index]);
            TextLine line = new TextLine();
            line.color = 969327;
            line.text = text.toString();
            line.align = 1;
            row.addElement(line);
            addTooltipRow(row);
        }
        byte attr8Index = findAttribute((byte) 8, item.attributeIds);
        if (attr8Index != -1) {
            Vector row = new Vector(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(59));
            text.append(item.attributeValues[attr8Index]);
            TextLine line = new TextLine();
            line.color = 969327;
            line.text = text.toString();
            line.align = 1;
            row.addElement(line);
            addTooltipRow(row);
        }
        byte attr10Index = findAttribute((byte) 10, item.attributeIds);
        if (attr10Index != -1) {
            Vector row = new Vector(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(60));
            text.append(item.attributeValues[attr10Index]);
            TextLine line = new TextLine();
            line.color = 969327;
            line.text = text.toString();
            line.align = 1;
            row.addElement(line);
            addTooltipRow(row);
        }
        byte attr12Index = findAttribute((byte) 12, item.attributeIds);
        if (attr12Index != -1) {
            Vector row = new Vector(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(61));
            text.append(item.attributeValues[attr12Index]);
            TextLine line = new TextLine();
            line.color = 969327;
            line.text = text.toString();
            line.align = 1;
            row.addElement(line);
            addTooltipRow(row);
        }
        byte attr15Index = findAttribute((byte) 15, item.attributeIds);
        if (attr15Index != -1) {
            Vector row = new Vector(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(new StringBuffer().append(uiDict.lookup(106)).append("  +  ").toString());
            text.append(item.attributeValues[attr15Index]);
            TextLine line = new TextLine();
            line.color = 969327;
            line.text = text.toString();
            line.align = 1;
            row.addElement(line);
            addTooltipRow(row);
        }
        byte attr16Index = findAttribute((byte) 16, item.attributeIds);
        if (attr16Index != -1) {
            Vector row = new Vector(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(63));
            text.append(item.attributeValues[attr16Index]);
            TextLine line = new TextLine();
            line.color = 969327;
            line.text = text.toString();
            line.align = 1;
            row.addElement(line);
            addTooltipRow(row);
        }
        byte attr18Index = findAttribute((byte) 18, item.attributeIds);
        if (attr18Index != -1) {
            Vector row = new Vector(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(64));
            text.append(item.attributeValues[attr18Index]);
            TextLine line = new TextLine();
            line.color = 969327;
            line.text = text.toString();
            line.align = 1;
            row.addElement(line);
            addTooltipRow(row);
        }
        byte attr17Index = findAttribute((byte) 17, item.attributeIds);
        if (attr17Index != -1) {
            Vector row = new Vector(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(new StringBuffer().append(uiDict.lookup(80)).append("  +  ").toString());
            text.append(item.attributeValues[attr17Index]);
            TextLine line = new TextLine();
            line.color = 969327;
            line.text = text.toString();
            line.align = 1;
            row.addElement(line);
            addTooltipRow(row);
        }
        byte attr27Index = findAttribute((byte) 27, item.attributeIds);
        byte attr32Index = findAttribute((byte) 32, item.attributeIds);
        if (attr27Index != -1) {
            Vector row = new Vector(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(65));
            text.append(item.attributeValues[attr27Index]);
            text.append("-");
            text.append(item.attributeValues[attr32Index]);
            if (upgradeLayout != 0 && item.upgradeLevels[upgradeLayout == 1 ? 2 : 4] >= 1) {
                // The bonus uses the rounded average of the range. 10 and 21 average 15, and
                // upgrade level 2 gives (2 * 15 * 10 + 50) / 100 = 3.
                int bonus = (item.upgradeLevels[upgradeLayout == 1 ? 2 : 4] * ((item.attributeValues[attr27Index] + item.attributeValues[attr32Index]) / 2) * 10 + 50) / 100;
                text.append("(");
                text.append(bonus);
                text.append(")");
            }
            String[] wrapped = TextRenderer.wrap(text.toString(), TextRenderer.getWrapWidth());
            for (byte i = 0; i < wrapped.length; i++) {
                TextLine line = new TextLine();
                line.color = 0;
                line.text = wrapped[i];
                line.align = 1;
                row.addElement(line);
            }
            addTooltipRow(row);
        }
        byte attr28Index = findAttribute((byte) 28, item.attributeIds);
        byte attr33Index = findAttribute((byte) 33, item.attributeIds);
        if (attr28Index != -1) {
            Vector row = new Vector(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(65));
            text.append(item.attributeValues[attr28Index]);
            text.append("-");
            text.append(item.attributeValues[attr33Index]);
            if (upgradeLayout != 0 && item.upgradeLevels[upgradeLayout == 1 ? 2 : 4] >= 1) {
                int bonus = (item.upgradeLevels[upgradeLayout == 1 ? 2 : 4] * ((item.attributeValues[attr28Index] + item.attributeValues[attr33Index]) / 2) * 10 + 50) / 100;
                text.append("(");
                text.append(bonus);
                text.append(")");
            }
            String[] wrapped = TextRenderer.wrap(text.toString(), TextRenderer.getWrapWidth());
            for (byte i = 0; i < wrapped.length; i++) {
                TextLine line = new TextLine();
                line.color = 0;
                line.text = wrapped[i];
                line.align = 1;
                row.addElement(line);
            }
            addTooltipRow(row);
        }
        byte attr29Index = findAttribute((byte) 29, item.attributeIds);
        byte attr34Index = findAttribute((byte) 34, item.attributeIds);
        if (attr29Index != -1) {
            Vector row = new Vector(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(65));
            text.append(item.attributeValues[attr29Index]);
            text.append("-");
            text.append(item.attributeValues[attr34Index]);
            if (upgradeLayout != 0 && item.upgradeLevels[upgradeLayout == 1 ? 2 : 4] >= 1) {
                int bonus = (item.upgradeLevels[upgradeLayout == 1 ? 2 : 4] * ((item.attributeValues[attr29Index] + item.attributeValues[attr34Index]) / 2) * 10 + 50) / 100;
                text.append("(");
                text.append(bonus);
                text.append(")");
            }
            String[] wrapped = TextRenderer.wrap(text.toString(), TextRenderer.getWrapWidth());
            for (byte i = 0; i < wrapped.length; i++) {
                TextLine line = new TextLine();
                line.color = 0;
                line.text = wrapped[i];
                line.align = 1;
                row.addElement(line);
            }
            addTooltipRow(row);
        }
        byte attr30Index = findAttribute((byte) 30, item.attributeIds);
        byte attr35Index = findAttribute((byte) 35, item.attributeIds);
        if (attr30Index != -1) {
            Vector row = new Vector(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(65));
            text.append(item.attributeValues[attr30Index]);
            text.append("-");
            text.append(item.attributeValues[attr35Index]);
            if (upgradeLayout != 0 && item.upgradeLevels[upgradeLayout == 1 ? 2 : 4] >= 1) {
                int bonus = (item.upgradeLevels[upgradeLayout == 1 ? 2 : 4] * ((item.attributeValues[attr30Index] + item.attributeValues[attr35Index]) / 2) * 10 + 50) / 100;
                text.append("(");
                text.append(bonus);
                text.append(")");
            }
            String[] wrapped = TextRenderer.wrap(text.toString(), TextRenderer.getWrapWidth());
            for (byte i = 0; i < wrapped.length; i++) {
                TextLine line = new TextLine();
                line.color = 0;
                line.text = wrapped[i];
                line.align = 1;
                row.addElement(line);
            }
            addTooltipRow(row);
        }
        byte attr31Index = findAttribute((byte) 31, item.attributeIds);
        byte attr36Index = findAttribute((byte) 36, item.attributeIds);
        if (attr31Index != -1) {
            Vector row = new Vector(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(65));
            text.append(item.attributeValues[attr31Index]);
            text.append("-");
            text.append(item.attributeValues[attr36Index]);
            if (upgradeLayout != 0 && item.upgradeLevels[upgradeLayout == 1 ? 2 : 4] >= 1) {
                int bonus = (item.upgradeLevels[upgradeLayout == 1 ? 2 : 4] * ((item.attributeValues[attr31Index] + item.attributeValues[attr36Index]) / 2) * 10 + 50) / 100;
                text.append("(");
                text.append(bonus);
                text.append(")");
            }
            String[] wrapped = TextRenderer.wrap(text.toString(), TextRenderer.getWrapWidth());
            for (byte i = 0; i < wrapped.length; i++) {
                TextLine line = new TextLine();
                line.color = 0;
                line.text = wrapped[i];
                line.align = 1;
                row.addElement(line);
            }
            addTooltipRow(row);
        }
        // Secondary bonus texts come after the damage ranges.
        Vector extraLines = buildSecondaryBonusTexts(item.upgradeLevels, item.attributeIds, item.attributeValues);
        if (extraLines != null && !extraLines.isEmpty()) {
            for (byte i = 0; i < extraLines.size(); i++) {
                Vector row = new Vector(1, 1);
                TextLine line = new TextLine();
                line.color = 0;
                line.text = (String) extraLines.elementAt(i);
                line.align = 1;
                row.addElement(line);
                addTooltipRow(row);
            }
        }
        byte attr81Index = findAttribute((byte) 81, item.attributeIds);
        if (attr81Index != -1) {
            Vector row = new Vector(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(66));
            text.append(item.attributeValues[attr81Index]);
            TextLine line = new TextLine();
            line.color = 969327;
            line.text = text.toString();
            line.align = 1;
            row.addElement(line);
            addTooltipRow(row);
        }
        byte attr82Index = findAttribute((byte) 82, item.attributeIds);
        if (attr82Index != -1) {
            Vector row = new Vector(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(67));
            text.append(item.attributeValues[attr82Index]);
            TextLine line = new TextLine();
            line.color = 969327;
            line.text = text.toString();
            line.align = 1;
            row.addElement(line);
            addTooltipRow(row);
        }
        if (item.itemId == -1) {
            Vector row = new Vector(1, 1);
            StringBuffer text = new StringBuffer();
            text.append(uiDict.lookup(68));
            text.append(item.limitValue);
            text.append(uiDict.lookup(69));
            TextLine line = new TextLine();
            line.color = 0;
            line.text = text.toString();
            line.align = 1;
            row.addElement(line);
            addTooltipRow(row);
        }
        // A blank row separates the description from the stats.
        if (item.desc != null && !item.desc.equals("")) {
            Vector row = new Vector(1, 1);
            TextLine line = new TextLine();
            line.color = 0;
            line.text = "";
            line.align = 1;
            row.addElement(line);
            addTooltipRow(row);
            Vector descriptionRows = new Vector(1, 1);
            String[] wrapped = TextRenderer.wrap(item.desc, TextRenderer.getWrapWidth());
            for (byte i = 0; i < wrapped.length; i++) {
                TextLine descriptionLine = new TextLine();
                descriptionLine.color = 4217288;
                descriptionLine.text = wrapped[i];
                descriptionLine.align = 1;
                descriptionRows.addElement(descriptionLine);
            }
            addTooltipRow(descriptionRows);
        }
        // Ends with the party entry for the item, without comparing it against other members.
        buildPartyEntry(GameState.getInstance().tooltipPanel, item, false);
    }

    // Row helpers of the tooltip builder: rows go to the detail-line list, attribute
    // lookups to indexOfValue.
    private void addTooltipRow(Vector row) {
        appendEntries(row);
    }

    /**
     * Index of the attribute type in attributeIds, or -1.
     */
    private byte findAttribute(byte value, byte[] values) {
        return indexOfValue(value, values);
    }

	// ---- bonus texts, quick-slot table, clock ----

   private byte hours = 0;
   private byte minutes = 0;
   private byte seconds = 0;

   /**
    * Builds a "+value(bonus)label" line for each stat type 7 to 18 that is present. tier is 0 for
    * 0 to 3 rates, 1 for exactly four and 2 for more. Types 7 to 14 read rate index 0 (tier 1) or
    * 2 (tier 2), types 15 to 18 index 3 or 5. A bonus is shown only when its rate is at least 1
    * and tier is non-zero.
    */
   private Vector buildPrimaryBonusTexts(byte[] bonusRates, byte[] statTypes, short[] statValues) {
      Vector texts = new Vector(1, 1);
      Object label = null;
      byte tier = (byte)(bonusRates != null?(bonusRates.length > 4?2:(bonusRates.length == 4?1:0)):0);
      byte rateIndex = (byte)(tier == 2?2:0);
      byte secondRateIndex = (byte)(tier == 2?5:(tier == 1?3:1));
      byte index = indexOfValue((byte)7, statTypes);
      StringBuffer buffer;
      if(index != -1) {
         buffer = new StringBuffer();
         buffer.append("+").append(statValues[index]);
         if(tier != 0 && bonusRates[rateIndex] >= 1) {
            // The bonus is rate * value * 10% rounded: rate 2 and value 35 gives (700 + 50) / 100
            // = 7.
            int bonus = ((int)bonusRates[rateIndex] * statValues[index] * 10 + 50) / 100;
            buffer.append("(").append(bonus).append(")");
         }

         buffer.append(uiDict.lookup(70));
         texts.addElement(buffer.toString());
      }

      index = indexOfValue((byte)8, statTypes);
      if(index != -1) {
         buffer = new StringBuffer();
         buffer.append("+").append(statValues[index]);
         if(tier != 0 && bonusRates[rateIndex] >= 1) {
            int bonus = ((int)bonusRates[rateIndex] * statValues[index] * 10 + 50) / 100;
            buffer.append("(").append(bonus).append(")");
         }

         buffer.append(uiDict.lookup(71));
         texts.addElement(buffer.toString());
      }

      index = indexOfValue((byte)9, statTypes);
      if(index != -1) {
         buffer = new StringBuffer();
         buffer.append("+").append(statValues[index]);
         if(tier != 0 && bonusRates[rateIndex] >= 1) {
            int bonus = ((int)bonusRates[rateIndex] * statValues[index] * 10 + 50) / 100;
            buffer.append("(").append(bonus).append(")");
         }

         buffer.append(uiDict.lookup(72));
         texts.addElement(buffer.toString());
      }

      index = indexOfValue((byte)10, statTypes);
      if(index != -1) {
         buffer = new StringBuffer();
         buffer.append("+").append(statValues[index]);
         if(tier != 0 && bonusRates[rateIndex] >= 1) {
            int bonus = ((int)bonusRates[rateIndex] * statValues[index] * 10 + 50) / 100;
            buffer.append("(").append(bonus).append(")");
         }

         buffer.append(uiDict.lookup(73));
         texts.addElement(buffer.toString());
      }

      index = indexOfValue((byte)11, statTypes);
      if(index != -1) {
         buffer = new StringBuffer();
         buffer.append("+").append(statValues[index]);
         if(tier != 0 && bonusRates[rateIndex] >= 1) {
            int bonus = ((int)bonusRates[rateIndex] * statValues[index] * 10 + 50) / 100;
            buffer.append("(").append(bonus).append(")");
         }

         buffer.append(uiDict.lookup(74));
         texts.addElement(buffer.toString());
      }

      index = indexOfValue((byte)12, statTypes);
      if(index != -1) {
         buffer = new StringBuffer();
         buffer.append("+").append(statValues[index]);
         if(tier != 0 && bonusRates[rateIndex] >= 1) {
            int bonus = ((int)bonusRates[rateIndex] * statValues[index] * 10 + 50) / 100;
            buffer.append("(").append(bonus).append(")");
         }

         buffer.append(uiDict.lookup(75));
         texts.addElement(buffer.toString());
      }

      index = indexOfValue((byte)13, statTypes);
      if(index != -1) {
         buffer = new StringBuffer();
         buffer.append("+").append(statValues[index]);
         if(tier != 0 && bonusRates[rateIndex] >= 1) {
            int bonus = ((int)bonusRates[rateIndex] * statValues[index] * 10 + 50) / 100;
            buffer.append("(").append(bonus).append(")");
         }

         buffer.append(uiDict.lookup(76));
         texts.addElement(buffer.toString());
      }

      index = indexOfValue((byte)14, statTypes);
      if(index != -1) {
         buffer = new StringBuffer();
         buffer.append("+").append(statValues[index]);
         if(tier != 0 && bonusRates[rateIndex] >= 1) {
            int bonus = ((int)bonusRates[rateIndex] * statValues[index] * 10 + 50) / 100;
            buffer.append("(").append(bonus).append(")");
         }

         buffer.append(uiDict.lookup(77));
         texts.addElement(buffer.toString());
      }

      index = indexOfValue((byte)15, statTypes);
      if(index != -1) {
         buffer = new StringBuffer();
         buffer.append("+").append(statValues[index]);
         if(tier != 0 && bonusRates[secondRateIndex] >= 1) {
            int bonus = ((int)bonusRates[secondRateIndex] * statValues[index] * 10 + 50) / 100;
            buffer.append("(").append(bonus).append(")");
         }

         buffer.append(uiDict.lookup(78));
         texts.addElement(buffer.toString());
      }

      index = indexOfValue((byte)16, statTypes);
      if(index != -1) {
         buffer = new StringBuffer();
         buffer.append("+").append(statValues[index]);
         if(tier != 0 && bonusRates[secondRateIndex] >= 1) {
            int bonus = ((int)bonusRates[secondRateIndex] * statValues[index] * 10 + 50) / 100;
            buffer.append("(").append(bonus).append(")");
         }

         buffer.append(uiDict.lookup(79));
         texts.addElement(buffer.toString());
      }

      index = indexOfValue((byte)17, statTypes);
      if(index != -1) {
         buffer = new StringBuffer();
         buffer.append("+").append(statValues[index]);
         if(tier != 0 && bonusRates[secondRateIndex] >= 1) {
            int bonus = ((int)bonusRates[secondRateIndex] * statValues[index] * 10 + 50) / 100;
            buffer.append("(").append(bonus).append(")");
         }

         buffer.append(uiDict.lookup(80));
         texts.addElement(buffer.toString());
      }

      index = indexOfValue((byte)18, statTypes);
      if(index != -1) {
         buffer = new StringBuffer();
         buffer.append("+").append(statValues[index]);
         if(tier != 0 && bonusRates[secondRateIndex] >= 1) {
            int bonus = ((int)bonusRates[secondRateIndex] * statValues[index] * 10 + 50) / 100;
            buffer.append("(").append(bonus).append(")");
         }

         buffer.append(uiDict.lookup(81));
         texts.addElement(buffer.toString());
      }

      return texts;
   }

   /**
    * Same format for stat types 20 to 24. It reads rate index 1 for four rates and 3 for more;
    * with fewer rates no bonus is shown.
    */
   private Vector buildSecondaryBonusTexts(byte[] bonusRates, byte[] statTypes, short[] statValues) {
      byte tier = 0;
      if(bonusRates != null) {
         tier = (byte)(bonusRates.length > 4?2:(bonusRates.length == 4?1:0));
      }

      byte rateIndex = (byte)(tier == 2?3:(tier == 1?1:2));
      Vector texts = new Vector(1, 1);
      Object label = null;
      byte index = indexOfValue((byte)20, statTypes);
      StringBuffer buffer;
      if(index != -1) {
         buffer = new StringBuffer();
         buffer.append("+").append(statValues[index]);
         if(tier != 0 && bonusRates[rateIndex] >= 1) {
            int bonus = ((int)bonusRates[rateIndex] * statValues[index] * 10 + 50) / 100;
            buffer.append("(").append(bonus).append(")");
         }

         buffer.append(uiDict.lookup(82));
         texts.addElement(buffer.toString());
      }

      index = indexOfValue((byte)21, statTypes);
      if(index != -1) {
         buffer = new StringBuffer();
         buffer.append("+").append(statValues[index]);
         if(tier != 0 && bonusRates[rateIndex] >= 1) {
            int bonus = ((int)bonusRates[rateIndex] * statValues[index] * 10 + 50) / 100;
            buffer.append("(").append(bonus).append(")");
         }

         buffer.append(uiDict.lookup(83));
         texts.addElement(buffer.toString());
      }

      index = indexOfValue((byte)22, statTypes);
      if(index != -1) {
         buffer = new StringBuffer();
         buffer.append("+").append(statValues[index]);
         if(tier != 0 && bonusRates[rateIndex] >= 1) {
            int bonus = ((int)bonusRates[rateIndex] * statValues[index] * 10 + 50) / 100;
            buffer.append("(").append(bonus).append(")");
         }

         buffer.append(uiDict.lookup(84));
         texts.addElement(buffer.toString());
      }

      index = indexOfValue((byte)23, statTypes);
      if(index != -1) {
         buffer = new StringBuffer();
         buffer.append("+").append(statValues[index]);
         if(tier != 0 && bonusRates[rateIndex] >= 1) {
            int bonus = ((int)bonusRates[rateIndex] * statValues[index] * 10 + 50) / 100;
            buffer.append("(").append(bonus).append(")");
         }

         buffer.append(uiDict.lookup(85));
         texts.addElement(buffer.toString());
      }

      index = indexOfValue((byte)24, statTypes);
      if(index != -1) {
         buffer = new StringBuffer();
         buffer.append("+").append(statValues[index]);
         if(tier != 0 && bonusRates[rateIndex] >= 1) {
            int bonus = ((int)bonusRates[rateIndex] * statValues[index] * 10 + 50) / 100;
            buffer.append("(").append(bonus).append(")");
         }

         buffer.append(uiDict.lookup(86));
         texts.addElement(buffer.toString());
      }

      return texts;
   }

   /**
    * Linear search that returns the first index, or -1. A null array gives -1. The index is a
    * byte, so values should hold at most 127 entries.
    */
   public byte indexOfValue(byte value, byte[] values) {
      if(values != null) {
         for(byte i = 0; i < values.length; ++i) {
            if(values[i] == value) {
               return i;
            }
         }
      }

      return -1;
   }

   /**
    * Returns 0 when the type is absent.
    */
   public short getValueFor(byte type, byte[] types, short[] values) {
      byte notFound = -1;
      short value = 0;
      byte index = getInstance().indexOfValue(type, types);
      if(index == notFound) {
         value = 0;
      } else {
         value = values[index];
      }

      return value;
   }

   /**
    * Positions 0 to 7 each have their own text. Any other position gets text 95.
    */
   private String getSlotName(byte position) {
      switch(position) {
      case 0:
         return uiDict.lookup(87);
      case 1:
         return uiDict.lookup(88);
      case 2:
         return uiDict.lookup(89);
      case 3:
         return uiDict.lookup(90);
      case 4:
         return uiDict.lookup(91);
      case 5:
         return uiDict.lookup(92);
      case 6:
         return uiDict.lookup(93);
      case 7:
         return uiDict.lookup(94);
      default:
         return uiDict.lookup(95);
      }
   }

   /**
    * HOUR_OF_DAY keeps the local clock in 24-hour form.
    */
   private void readCurrentTime() {
      Date now = new Date();
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(now);
      // HOUR_OF_DAY runs 0 to 23.
      hours = (byte)calendar.get(Calendar.HOUR_OF_DAY);
      minutes = (byte)calendar.get(Calendar.MINUTE);
      seconds = (byte)calendar.get(Calendar.SECOND);
      formatTime();
   }

   private void formatTime() {
      StringBuffer buffer = new StringBuffer();
      buffer.append(hours < 10?"0" + hours:"" + hours);
      buffer.append(" : ");
      buffer.append(minutes < 10?"0" + minutes:"" + minutes);
      buffer.append(" : ");
      buffer.append(seconds < 10?"0" + seconds:"" + seconds);
   }

   /**
    * Carries milliseconds into seconds, minutes and hours, wrapping at 24 hours. Only one carry
    * happens per call, so a delta over 2000 ms leaves millis at 1000 or more for the next call.
    */
   private void advanceTime(int delta) {
      millis += delta;
      if(millis >= 1000) {
         millis -= 1000;
         ++seconds;
         if(seconds >= 60) {
            seconds -= 60;
            ++minutes;
            if(minutes >= 60) {
               minutes -= 60;
               ++hours;
               if(hours >= 24) {
                  hours -= 24;
               }
            }
         }

         // The text is rebuilt only while the screen state is 2.
         if(Settings.screenState == 2) {
            formatTime();
         }
      }

   }

   /**
    * Adds a blank row, the item name row, a row of the four position names joined by slashes, and
    * the wrapped description. Without compare, the item's own position is in the normal colour.
    * With compare, each position whose member has the same name is, and the description uses its
    * highlight colour only when all four match.
    */
   private void buildPartyEntry(Hashtable members, Item member, boolean compare) {
      if(member.name != null) {
         Object firstLabel = null;
         Object secondLabel = null;
         Vector line = new Vector(1, 1);
         TextLine segment = new TextLine();
         segment.color = 0;
         segment.text = "";
         segment.align = 1;
         line.addElement(segment);
         appendEntries(line);
         line = new Vector(1, 1);
         segment = new TextLine();
         segment.color = member.nameColor;
         segment.text = member.name;
         segment.align = 1;
         line.addElement(segment);
         appendEntries(line);
         byte matches = 0;
         line = new Vector(1, 1);
         byte position;
         if(compare) {
            for(position = 0; position < 4; ++position) {
               if(members.containsKey(new Integer(position))) {
                  String otherName = ((Item)members.get(new Integer(position))).name;
                  if(otherName != null && otherName.equals(member.name)) {
                     segment = new TextLine();
                     segment.color = 0;
                     segment.text = this.getSlotName(position);
                     segment.align = (byte)(position == 3?1:0);
                     line.addElement(segment);
                     ++matches;
                  } else {
                     segment = new TextLine();
                     segment.color = 6579300;
                     segment.text = this.getSlotName(position);
                     segment.align = (byte)(position == 3?1:0);
                     line.addElement(segment);
                  }
               } else {
                  segment = new TextLine();
                  segment.color = 6579300;
                  segment.text = this.getSlotName(position);
                  segment.align = (byte)(position == 3?1:0);
                  line.addElement(segment);
               }

               if(position != 3) {
                  segment = new TextLine();
                  segment.color = 0;
                  segment.text = "/";
                  segment.align = 0;
                  line.addElement(segment);
               } else {
                  appendEntries(line);
               }
            }
         } else {
            for(position = 0; position < 4; ++position) {
               segment = new TextLine();
               segment.color = member.position == position?0:6579300;
               segment.text = this.getSlotName(position);
               segment.align = (byte)(position == 3?1:0);
               line.addElement(segment);
               if(position != 3) {
                  segment = new TextLine();
                  segment.color = 0;
                  segment.text = "/";
                  segment.align = 0;
                  line.addElement(segment);
               } else {
                  appendEntries(line);
               }
            }
         }

         String[] lines = TextRenderer.wrap(member.desc, TextRenderer.getWrapWidth());

         for(byte i = 0; i < lines.length; ++i) {
            line = new Vector(1, 1);
            segment = new TextLine();
            segment.color = matches == 4?4217288:6579300;
            segment.text = lines[i];
            segment.align = 1;
            line.addElement(segment);
            appendEntries(line);
         }

      }
   }

   /**
    * Replaces the whole quick-slot table with 26 rows of 6 columns from data. Skill references
    * (kind 2) are kept only when an inventory exists, and are then relinked by id. Item slots
    * (kind 3) take their icon and name from the arguments, and built-in commands (kind 1) get
    * theirs from refreshItemSlots.
    */
   public void loadSlots(int[][] data, short[] iconIds, String[] names) {
      GameState.getInstance().slotData = new int[26][6];
      GameState.getInstance().slotIcons = new Image[26];
      GameState.getInstance().slotNames = new String[26];
      GameState.getInstance().slotIconIds = new short[26];
      boolean needsRelink = false;

      for(byte slot = 0; slot < 26; ++slot) {
         if(data[slot][4] == 2) {
            if(GameState.getInstance().inventory != null) {
               needsRelink = true;
            } else {
               // Without an inventory, a skill slot is emptied by setting kind 0 in the caller's
               // array before it is copied.
               data[slot][4] = 0;
            }
         } else if(data[slot][4] == 3) {
            GameState.getInstance().slotIconIds[slot] = iconIds[slot];
            GameState.getInstance().slotIcons[slot] = ResourceLoader.loadImage(iconIds[slot] + "", ScreenManager.getItemIconSet());
            GameState.getInstance().slotNames[slot] = names[slot];
         }

         for(byte column = 0; column < data[slot].length; ++column) {
            GameState.getInstance().slotData[slot][column] = data[slot][column];
         }
      }

      if(needsRelink) {
         this.refreshSlotLinks();
      }

      this.refreshItemSlots();
   }

   /**
    * Relinks every kind-2 slot to the inventory after it changed, and empties slots whose skill is
    * gone.
    */
   public void refreshSlotLinks() {
      byte slot;
      if(GameState.getInstance().inventory != null) {
         // Every skill first loses its slot, so afterwards only skills still referenced by a slot
         // carry a slotIndex.
         for(int i = 0; i < GameState.getInstance().inventory.size(); ++i) {
            ((BuffRecord)GameState.getInstance().inventory.elementAt(i)).slotIndex = -1;
         }
      }

      for(slot = 0; slot < 26; ++slot) {
         // Reference slots are matched by skill id to the first inventory entry with that id, and
         // its current index is stored in column 3. This loop needs a non-null inventory whenever
         // a kind-2 slot exists.
         if(GameState.getInstance().slotData[slot][4] == 2) {
            int index;
            for(index = 0; index < GameState.getInstance().inventory.size(); ++index) {
               BuffRecord skill = (BuffRecord)GameState.getInstance().inventory.elementAt(index);
               if(skill.id == GameState.getInstance().slotData[slot][0]) {
                  GameState.getInstance().slotData[slot][3] = index;
                  GameState.getInstance().slotData[slot][4] = 2;
                  GameState.getInstance().slotData[slot][1] = 0;
                  GameState.getInstance().slotData[slot][2] = 0;
                  GameState.getInstance().slotIcons[slot] = ResourceLoader.loadImage(skill.iconId + "", ScreenManager.getItemIconSet());
                  GameState.getInstance().slotIconIds[slot] = skill.iconId;
                  GameState.getInstance().slotNames[slot] = skill.name;
                  skill.slotIndex = slot;
                  break;
               }
            }

            // the linked skill is no longer in the inventory
            if(index >= GameState.getInstance().inventory.size()) {
               this.clearSlot(slot);
            }
         }
      }

   }

   /**
    * Kind-1 slots get their icon from the decoded code and their name from the name table.
    */
   public void refreshItemSlots() {
      for(byte slot = 0; slot < 26; ++slot) {
         if(GameState.getInstance().slotData[slot][4] == 1) {
            GameState.getInstance().slotIconIds[slot] = (short)this.decodeCode((byte)GameState.getInstance().slotData[slot][0]);
            GameState.getInstance().slotIcons[slot] = ResourceLoader.loadImage(this.decodeCode((byte)GameState.getInstance().slotData[slot][0]) + "", ScreenManager.getCodeIconSet());
            GameState.getInstance().slotNames[slot] = this.getNameByCode((byte)GameState.getInstance().slotData[slot][0]);
         }
      }

   }

   /**
    * Empties a slot and unlinks what it pointed to. A skill loses its slotIndex only when column 3
    * still points at the same id. An item's party members lose the shortcut only while screen 36,
    * 38 or 39 is open.
    */
   public void clearSlot(byte slot) {
      int index;
      if(GameState.getInstance().slotData[slot][4] == 2) {
         index = GameState.getInstance().slotData[slot][3];
         if(index < GameState.getInstance().inventory.size() && GameState.getInstance().slotData[slot][0] == ((BuffRecord)GameState.getInstance().inventory.elementAt(index)).id) {
            ((BuffRecord)GameState.getInstance().inventory.elementAt(index)).slotIndex = -1;
         }
      } else if(GameState.getInstance().slotData[slot][4] == 3 && (this.isMenuOpen(36) || this.isMenuOpen(38) || this.isMenuOpen(39))) {
         Enumeration members = GameState.getInstance().partyMembers.elements();

         while(members.hasMoreElements()) {
            Item member = (Item)members.nextElement();
            if(member.shortcutSlot == slot) {
               member.shortcutSlot = -1;
            }
         }
      }

      GameState.getInstance().slotData[slot][4] = 0;
      GameState.getInstance().slotData[slot][0] = 0;
      GameState.getInstance().slotData[slot][1] = 0;
      GameState.getInstance().slotData[slot][2] = 0;
      GameState.getInstance().slotData[slot][3] = 0;
      GameState.getInstance().slotIcons[slot] = null;
      GameState.getInstance().slotIconIds[slot] = 0;
      GameState.getInstance().slotNames[slot] = null;
   }

   /**
    * Makes slot a kind-3 item slot. The item's previous slot is emptied first, and the target slot
    * is cleared when it held a skill (or an item while those screens are open) so its links are
    * undone. An iconId of -1 keeps whatever icon the slot still has.
    */
   public void setSlotItem(byte slot, int id, int cooldownLeft, int cooldownTotal, int cooldownGroup, short iconId, String name, byte previousSlot) {
      if(previousSlot != -1) {
         this.clearSlot(previousSlot);
      }

      if(GameState.getInstance().slotData[slot][4] == 2 || GameState.getInstance().slotData[slot][4] == 3 && (this.isMenuOpen(36) || this.isMenuOpen(38) || this.isMenuOpen(39))) {
         this.clearSlot(slot);
      }

      GameState.getInstance().slotData[slot][0] = id;
      GameState.getInstance().slotData[slot][1] = cooldownLeft;
      GameState.getInstance().slotData[slot][2] = cooldownTotal;
      GameState.getInstance().slotData[slot][3] = cooldownGroup;
      if(iconId != -1) {
         GameState.getInstance().slotIconIds[slot] = iconId;
         GameState.getInstance().slotIcons[slot] = ResourceLoader.loadImage(iconId + "", ScreenManager.getItemIconSet());
      }

      GameState.getInstance().slotNames[slot] = name;
      GameState.getInstance().slotData[slot][4] = 3;
   }

   /**
    * Only kind-3 slots take new cooldown values. Other kinds are left as they are.
    */
   public void updateSlotValues(byte slot, int cooldownLeft, int cooldownTotal, int cooldownGroup) {
      if(GameState.getInstance().slotData[slot][4] == 3) {
         GameState.getInstance().slotData[slot][1] = cooldownLeft;
         GameState.getInstance().slotData[slot][2] = cooldownTotal;
         GameState.getInstance().slotData[slot][3] = cooldownGroup;
      }

   }

   /**
    * Makes slot a kind-2 skill reference with no cooldown of its own. An inventoryIndex of -1
    * leaves column 3 at the 0 that clearSlot set.
    */
   public void setSlotReference(byte slot, int id, short iconId, String name, int inventoryIndex, byte previousSlot) {
      if(previousSlot != -1) {
         this.clearSlot(previousSlot);
      }

      this.clearSlot(slot);
      GameState.getInstance().slotData[slot][0] = id;
      GameState.getInstance().slotData[slot][1] = 0;
      GameState.getInstance().slotData[slot][2] = 0;
      if(inventoryIndex != -1) {
         GameState.getInstance().slotData[slot][3] = inventoryIndex;
      }

      GameState.getInstance().slotIconIds[slot] = iconId;
      GameState.getInstance().slotIcons[slot] = ResourceLoader.loadImage(iconId + "", ScreenManager.getItemIconSet());
      GameState.getInstance().slotNames[slot] = name;
      GameState.getInstance().slotData[slot][4] = 2;
   }

   /**
    * Puts built-in command code on slot, first emptying the first other slot that already holds
    * it.
    */
   public void assignSlotValue(byte slot, byte code) {
      byte other;
      for(other = 0; other < 26; ++other) {
         if(GameState.getInstance().slotData[other][4] == 1 && GameState.getInstance().slotData[other][0] == code) {
            this.clearSlot(other);
            break;
         }
      }

      this.clearSlot(slot);
      GameState.getInstance().slotData[slot][0] = code;
      GameState.getInstance().slotData[slot][1] = 0;
      GameState.getInstance().slotData[slot][2] = 0;
      GameState.getInstance().slotData[slot][3] = 0;
      GameState.getInstance().slotIconIds[slot] = (short)this.decodeCode((byte)GameState.getInstance().slotData[slot][0]);
      GameState.getInstance().slotIcons[slot] = ResourceLoader.loadImage(this.decodeCode((byte)GameState.getInstance().slotData[slot][0]) + "", ScreenManager.getCodeIconSet());
      GameState.getInstance().slotNames[slot] = this.getNameByCode(code);
      GameState.getInstance().slotData[slot][4] = 1;
   }

	// ---- target lists and selection, pending action, visible-monster list ----
    private short[][] shortTable;
    /**
     * Five bytes saved by savePendingAction and applied once by applyPendingAction.
     */
    public static byte[] pendingAction;
    public static boolean hasPendingAction = false;

    /**
     * Build the label for a value reduced modulo 13; the last four get dictionary texts.
     */
    public String rankLabel(byte value, boolean flag) {
        // value % 13 keeps the sign, so -1 (as from 12 below 13 steps of 0) returns an empty
        // label. Ranks 0 to 8 print as 1 to 9.
        String suffix = "";
        byte rank = (byte) (value % 13);
        String label;
        switch (rank) {
            case -1:
                return "";
            case 9:
                label = new StringBuffer().append(uiDict.lookup(96)).append(suffix).toString();
                break;
            case 10:
                label = new StringBuffer().append(uiDict.lookup(97)).append(suffix).toString();
                break;
            case 11:
                label = new StringBuffer().append(uiDict.lookup(98)).append(suffix).toString();
                break;
            case 12:
                label = new StringBuffer().append(uiDict.lookup(99)).append(suffix).toString();
                break;
            default:
                label = new StringBuffer().append(rank + 1).append(suffix).toString();
                break;
        }
        return label;
    }
    
    /**
     * Switch screens and show a message box.
     */
    public void showMessageBox(byte type, String text) {
        // The overlay is closed and the menu layer opened before the box is filled.
        ScreenManager.getInstance().close(ScreenManager.OVERLAY);
        ScreenManager.getInstance().open(ScreenManager.MENU);
        MessageBox.getInstance().clear();
        MessageBox.getInstance().show(type, text);
    }
    
    /**
     * Look up the name for an id, falling back to the message box labels.
     */
    public String getNameByCode(byte id) {
        // Also points MessageBox.labels at NameTable.names, so the fallback indexes that same
        // array by id.
        MessageBox.getInstance().labels = NameTable.names;
        for (int index = 0; index < NameTable.ids.length; index++) {
            if (NameTable.ids[index] == id) {
                return NameTable.names[index];
            }
        }
        return MessageBox.getInstance().labels[id];
    }
    
    /**
     * Look up the code for an id, or return the id itself.
     */
    private byte decodeCode(byte id) {
        // Returns the matching code, or the id itself when the id is not in NameTable.ids.
        for (int index = 0; index < NameTable.ids.length; index++) {
            if (NameTable.ids[index] == id) {
                return NameTable.codes[index];
            }
        }
        return id;
    }
    
    /**
     * Handle a queued action entry.
     */
    public void queueEntry(byte type, byte first, byte second, byte extra) {
        // Appends {type, first, second, extra} to the action queue, creating the queue on first
        // use.
        byte sum = (byte)(first + second);
        byte[] entry = new byte[]{type, first, second, extra};
        
        if (GameState.getInstance().actionQueue == null) {
            GameState.getInstance().actionQueue = new Vector(1, 1);
        }
        
        GameState.getInstance().actionQueue.addElement(entry);
    }
    
    /**
     * Save a pending game state action.
     */
    public void savePendingAction(byte action, byte first, byte second, byte third, byte fourth) {
        // Locks and pauses the game and switches the music mode while the action waits.
        GameState.getInstance().locked = true;
        GameContext.getInstance().setPaused(true);
        MusicPlayer.getInstance().setBattleMode(GameState.battleMode);
        pendingAction = new byte[5];
        pendingAction[0] = action;
        pendingAction[1] = first;
        pendingAction[2] = second;
        pendingAction[3] = third;
        pendingAction[4] = fourth;
        hasPendingAction = true;
    }
    
    /**
     * Apply a previously saved action.
     */
    public void applyPendingAction() {
        // Action 4 returns to overlay input and drops the queue, 7 replays a command through
        // handleCommand, and 2 only closes the menu. All of them then reset state and set the
        // offer to 1.
        if (pendingAction != null) {
            byte action = pendingAction[0];
            byte first = pendingAction[1];
            byte second = pendingAction[2];
            byte third = pendingAction[3];
            byte fourth = pendingAction[4];
            
            if (action == 4) {
                ScreenManager.getInstance().close(ScreenManager.MENU);
                ScreenManager.getInstance().open(ScreenManager.OVERLAY);
                InputState.getInstance().setMode((byte)0);
                GameState.getInstance().actionQueue = null;
            } else if (action == 7) {
                ScreenManager.getInstance().close(ScreenManager.MENU);
                GameHud.getInstance().handleCommand(first);
            } else if (action == 2) {
                ScreenManager.getInstance().close(ScreenManager.MENU);
            }
            
            this.state = 0;
            this.setActionArgs(this.pendingArgs[0], 1, 3);
        }
        pendingAction = null;
        hasPendingAction = false;
    }
    
    /**
     * Clear cached lists depending on active flags.
     */
    private void clearLists() {
        // Must run before the entity loops in updateFrame, so each list holds only this frame's
        // candidates.
        if (this.autoSelect) {
            this.clearVector(nearTargets);
        }
        
        if (this.selectAnyRequested || this.selectActorRequested || this.selectCreatureRequested) {
            this.clearVector(viewTargets);
        }
    }
    
    /**
     * Remove all items from a vector if it is not null.
     */
    private void clearVector(Vector vector) {
        if (vector != null) {
            vector.removeAllElements();
        }
    }
    
    /**
     * Add a new role entry into prioritized lists.
     */
    private void addToLists(Role role) {
        // nearTargets gets only the near box in front of the player, while viewTargets gets the whole
        // view.
        if (this.autoSelect) {
            this.insertSorted(nearTargets, role, true);
        }
        
        if (this.selectAnyRequested || this.selectActorRequested || this.selectCreatureRequested) {
            this.insertSorted(viewTargets, role, false);
        }
    }
    
    /**
     * Insert a role into a sorted vector.
     */
    private void insertSorted(Vector list, Role role, boolean nearOnly) {
        // Skips the player and kinds outside 1 to 5. A candidate is inserted before the first
        // entry it beats on priority, or ties on priority while being closer; otherwise it is
        // appended. Priorities [3, 1] with a new priority-2 entry give [3, 2, 1].
        byte kind = role.mode;
        
        if (role.roleId == PlayerCharacter.instance.roleId) {
            return;
        }
        
        if (kind == 1 || kind == 3 || kind == 2 || kind == 4 || kind == 5) {
            ListEntry entry = new ListEntry(this);
            entry.distance = this.distanceSquared(role);
            entry.id = role.roleId;
            entry.kind = role.mode;
            entry.label = role.label;
            entry.tileX = role.tileX;
            entry.tileY = role.tileY;
            entry.flag = false;
            entry.visible = role.visible;
            entry.alive = role.alive;
            entry.priority = this.priorityOf(entry);
            
            if (role.roleId == 3487) {
            }
            if (role.roleId == 1449) {
            }
            
            if (this.isCandidate(entry, nearOnly)) {
                int size = list.size();
                if (size != 0) {
                    for(int index = 0; index < size; ++index) {
                        ListEntry other = (ListEntry)list.elementAt(index);
                        if (entry.priority > other.priority || entry.priority == other.priority && entry.distance < other.distance) {
                            list.insertElementAt(entry, index);
                            return;
                        }
                        
                        if (index == size - 1) {
                            list.addElement(entry);
                            return;
                        }
                    }
                } else {
                    list.addElement(entry);
                }
            }
        }
    }
    
    /**
     * Select an index from a list based on flags and selection criteria.
     */
    public int selectIndex(Vector entries, int start, int minPriority, int maxPriority, boolean byPriority) {
        // Picks an entry and makes it the player's target, returning its index or -1. An empty
        // list clears any selection. With byPriority, the first entry from start whose priority
        // lies in [minPriority, maxPriority] wins, with maxPriority -1 meaning no upper bound;
        // without it, the nearest entry wins.
        int found = -1;
        int size = entries.size();
        if (size == 0) {
            if (GameState.getInstance().selectedId >= 0) {
                PlayerCharacter.instance.reset();
            }
            return -1;
        }
        
        int previous = -1;
        int bestPriority = -1;
        int selected = -1;
        // 49 is 7 squared, so without byPriority only entries closer than 7 tiles can win.
        int bestDistance = 49;
        
        if (start >= size) {
            start = 0;
        }
        
        // With no upper bound, a search that finds nothing at or after start restarts from 0,
        // which gives wrap-around when cycling.
        if (byPriority) {
            boolean anyMatch = false;
            for(int index = 0; index < size; ++index) {
                ListEntry entry = (ListEntry)entries.elementAt(index);
                if ((index < start || entry.priority < minPriority || maxPriority != -1) && (maxPriority <= -1 || entry.priority > maxPriority)) {
                    continue;
                }
                
                anyMatch = true;
            }
            
            if (!anyMatch) {
                start = 0;
            }
        }
        
        int result;
        for(result = 0; result < size; ++result) {
            ListEntry entry = (ListEntry)entries.elementAt(result);
            if (result >= start && entry.priority >= minPriority) {
                byte priority = entry.priority;
                int distance = entry.distance;
                if (byPriority) {
                    if (priority >= minPriority && maxPriority == -1 || maxPriority > -1 && priority <= maxPriority) {
                        selected = result;
                        bestPriority = priority;
                        bestDistance = distance;
                        break;
                    }
                } else if (distance < bestDistance) {
                    selected = result;
                    bestDistance = distance;
                }
            }
        }
        
        result = selected;
        if (result != -1) {
            ListEntry chosen = (ListEntry)entries.elementAt(selected);
            if (chosen != null) {
                byte kind = chosen.kind;
                int id = chosen.id;
                
                // Each kind is looked up by its id as an Integer key in its own map: 2 in
                // actors, 3 in pets, 1 in structures, 4 in effects and 5 in decorations. The
                // index is returned even when that map is null and no selection is made.
                if (kind == 2 && GameState.getInstance().actors != null) {
                    MapActor actor = (MapActor) GameState.getInstance().actors.get(new Integer(id));
                    PlayerCharacter.instance.onSelect((Role) actor);
                    return result;
                }
                
                if (kind == 3 && GameState.getInstance().pets != null) {
                    Creature creature = (Creature)GameState.getInstance().pets.get(new Integer(id));
                    PlayerCharacter.instance.onSelectCreature(creature);
                    return result;
                }
                
                if (kind == 1 && GameState.getInstance().structures != null) {
                    Structure structure = (Structure)GameState.getInstance().structures.get(new Integer(id));
                    PlayerCharacter.instance.onSelectBuilding(structure);
                    return result;
                }
                
                if (kind == 4 && GameState.getInstance().effects != null) {
                    Effect effect = (Effect)GameState.getInstance().effects.get(new Integer(id));
                    PlayerCharacter.instance.onSelectNpc(effect);
                    return result;
                }
                
                if (kind == 5 && GameState.getInstance().decorations != null) {
                    Projectile projectile = (Projectile)GameState.getInstance().decorations.get(new Integer(id));
                    PlayerCharacter.instance.onSelectItem(projectile);
                }
            }
        }
        
        return result;
    }
    
    /**
     * Compute squared distance between a role and the player.
     */
    private int distanceSquared(Role role) {
        // Squared tile distance: 3 across and 4 down gives 25.
        return (MathUtil.pow(role.tileX - PlayerCharacter.instance.tileX, 2) + MathUtil.pow(role.tileY - PlayerCharacter.instance.tileY, 2));
    }
    
    /**
     * Determine the priority for a list entry.
     */
    private byte priorityOf(ListEntry entry) {
        // Pets and hidden actors get 3, buildings 2, visible actors 1, and kinds 4 and 5 get 0.
        // insertSorted puts higher values first.
        byte priority = -1;
        byte kind = entry.kind;
        if (kind == 3) {
            priority = 3;
        }
        
        if (kind == 2) {
            if (entry.visible) {
                priority = 1;
            } else {
                priority = 3;
            }
        }
        
        if (kind == 1) {
            priority = 2;
        }
        
        if (kind == 4 || kind == 5) {
            priority = 0;
        }
        
        return priority;
    }
    
    /**
     * Check if the entry is a candidate for selection.
     */
    private boolean isCandidate(ListEntry entry, boolean nearOnly) {
        return this.isInRange(entry.tileX, entry.tileY, nearOnly);
    }
    
    /**
     * Determine whether the tile is within the selection bounds around the player.
     */
    public boolean isInRange(byte tileX, byte tileY, boolean nearOnly) {
        // The near box is 7x7 tiles and the view box 14x14, before clamping.
        int width = 7;
        int height = 7;
        if (!nearOnly) {
            width = 14;
            height = 14;
        }
        
        int[] bounds = this.computeBounds(width, height, nearOnly);
        return MathUtil.inside(bounds, tileX, 1, tileY, 1, 0);
    }
    
    /**
     * Compute bounding box coordinates for selection.
     */
    private int[] computeBounds(int width, int height, boolean nearOnly) {
        // Returns {left, top, width, height} in tiles. The near box lies in front of the player by
        // facing (1 up, 2 down, 3 left, 4 right), centred across it. Facing 4 at tile (10, 5)
        // gives left 10, top 2, right 17, bottom 9 before clamping.
        int[] bounds = new int[4];
        byte playerX = PlayerCharacter.instance.tileX;
        byte playerY = PlayerCharacter.instance.tileY;
        if (PlayerCharacter.instance.facing == 1) {
            if (nearOnly) {
                bounds[0] = playerX - width / 2;
                bounds[1] = playerY - height;
            } else {
                bounds[0] = playerX - width / 2;
                bounds[1] = playerY - height / 2;
            }
            
            bounds[2] = bounds[0] + width;
            bounds[3] = bounds[1] + height;
        } else if (PlayerCharacter.instance.facing == 2) {
            if (nearOnly) {
                bounds[0] = playerX - width / 2;
                bounds[1] = playerY;
            } else {
                bounds[0] = playerX - width / 2;
                bounds[1] = playerY - height / 2;
            }
            
            bounds[2] = bounds[0] + width;
            bounds[3] = bounds[1] + height;
        } else if (PlayerCharacter.instance.facing == 3) {
            if (nearOnly) {
                bounds[0] = playerX - height;
                bounds[1] = playerY - width / 2;
            } else {
                bounds[0] = playerX - height / 2;
                bounds[1] = playerY - width / 2;
            }
            
            bounds[2] = bounds[0] + height;
            bounds[3] = bounds[1] + width;
        } else if (PlayerCharacter.instance.facing == 4) {
            if (nearOnly) {
                bounds[0] = playerX;
                bounds[1] = playerY - height / 2;
            } else {
                bounds[0] = playerX - width / 2;
                bounds[1] = playerY - height / 2;
            }
            
            bounds[2] = bounds[0] + height;
            bounds[3] = bounds[1] + width;
        }
        
        // Clamp the facing box to the visible view, converting view offsets to tiles at 16 units
        // per tile. For example, bitmapX 320 gives a left limit of tile 20.
        bounds[0] = Math.max(bounds[0], GameState.getInstance().bitmapX / 16);
        bounds[1] = Math.max(bounds[1], GameState.getInstance().bitmapY / 16);
        bounds[2] = Math.min(bounds[2], (GameState.getInstance().bitmapX + GameMap.getInstance().viewWidth) / 16);
        bounds[3] = Math.min(bounds[3], (GameState.getInstance().bitmapY + GameMap.getInstance().viewHeight) / 16);
        // The view box is replaced by the whole visible view.
        if (!nearOnly) {
            bounds[0] = GameState.getInstance().bitmapX / 16;
            bounds[1] = GameState.getInstance().bitmapY / 16;
            bounds[2] = (GameState.getInstance().bitmapX + GameMap.getInstance().viewWidth) / 16;
            bounds[3] = (GameState.getInstance().bitmapY + GameMap.getInstance().viewHeight) / 16;
        }
        
        bounds[2] -= bounds[0];
        bounds[3] -= bounds[1];
        return bounds;
    }
    
    /**
     * Add a monster to the visible list respecting tier limits.
     */
    public void addToLists(MapActor actor) {
        // Tier limits: tier 0 keeps 10, tiers 1 and 2 keep 20 and 30, and tier 3 has no limit. The
        // player is always inserted in front, even past the limit.
        if (GameState.getInstance().visibleMonsters == null) {
            GameState.getInstance().visibleMonsters = new Vector();
        }
        
        if (actor instanceof PlayerCharacter) {
            GameState.getInstance().visibleMonsters.insertElementAt(actor, 0);
        } else if (Settings.tier != 3) {
            int limit = Settings.tier == 0 ? 10 : (Settings.tier + 1) * 10;
            if (GameState.getInstance().visibleMonsters.size() < limit) {
                GameState.getInstance().visibleMonsters.addElement(actor);
            }
        } else {
            GameState.getInstance().visibleMonsters.addElement(actor);
        }
    }
    
    /**
     * Synchronize the visible monster list with the map.
     */
    public void syncVisibleMonsters() {
        // Grows or trims visibleMonsters to the tier limit. Missing actors are appended in table
        // order until the limit is reached, and extra ones are removed from the end. Does nothing
        // while either collection is empty.
        if (GameState.getInstance().visibleMonsters != null && !GameState.getInstance().visibleMonsters.isEmpty() && GameState.getInstance().actors != null && !GameState.getInstance().actors.isEmpty()) {
            int limit = Settings.tier == 0 ? 10 : (Settings.tier + 1) * 10;
            int size = GameState.getInstance().visibleMonsters.size();
            int mapSize = GameState.getInstance().actors.size();
            if (limit == size) {
                return;
            }
            
            if (limit > size) {
                if (GameState.getInstance().actors != null && !GameState.getInstance().actors.isEmpty()) {
                    Enumeration actors = GameState.getInstance().actors.elements();
                    
                    while(actors.hasMoreElements()) {
                        MapActor actor = (MapActor)actors.nextElement();
                        if (!GameState.getInstance().visibleMonsters.contains(actor)) {
                            GameState.getInstance().visibleMonsters.addElement(actor);
                            if (GameState.getInstance().visibleMonsters.size() >= limit) {
                                return;
                            }
                        }
                    }
                    return;
                }
            } else if (limit < size) {
                for(int index = size - 1; index >= limit; --index) {
                    GameState.getInstance().visibleMonsters.removeElementAt(index);
                }
            }
        }
    }
    
    /**
     * Remove the monster with the same id from the visible list.
     */
    public void onMonsterRemoved(MapActor actor) {
        // Removes the first entry with the same roleId, matching by id rather than by object.
        if (GameState.getInstance().visibleMonsters == null || GameState.getInstance().visibleMonsters.isEmpty()) {
            return;
        }
        
        int size = GameState.getInstance().visibleMonsters.size();
        
        for(int index = 0; index < size; ++index) {
            if (((MapActor)GameState.getInstance().visibleMonsters.elementAt(index)).roleId == actor.roleId) {
                GameState.getInstance().visibleMonsters.removeElementAt(index);
                return;
            }
        }
    }

    // ---- quick-slot assignment helpers ----

    // Quick-slot assignment of inventory entry index (assignSkillSlot, request kind 2): a reference
    // slot named and drawn like the entry; the slot the entry held before is emptied.
    private void linkSkillSlot(byte slot, int id, byte kind, int count, int index, byte previousSlot) {
        // The icon and name come from the inventory entry at index.
        BuffRecord record = (BuffRecord) GameState.getInstance().inventory.elementAt(index);
        this.setSlotReference(slot, id, record.iconId, record.name, index, previousSlot);
    }

    // Quick-slot assignment of map object id (assignObjectSlot, request kind 3): a slot with its own
    // values, named after the object; the slot it held before is emptied.
    private void fillObjectSlot(byte slot, int id, int cooldownLeft, int cooldownTotal, int cooldownGroup,
                                       short iconId, short posY, byte previousSlot) {
        Effect object = (Effect) GameState.getInstance().effects.get(new Integer(id));
        this.setSlotItem(slot, id, cooldownLeft, cooldownTotal, cooldownGroup, iconId, object != null ? object.name : null, previousSlot);
    }

    // ---- Members other classes call on GameHud ----

    // The death title (0x0E11, PacketHandler): text, suffix, colours, map position (drawTitle).
    public String activeTitle;
    /**
     * Text placed after the title, empty by default.
     */
    public String suffix = "";
    public byte titleColor;
    public byte subtype;
    /**
     * Map position of the title; drawTitle subtracts the view offset.
     */
    public int posX;
    public int posY;
    // While set, login texts from the server are kept in GameState.pendingAccount/pendingPassword instead of saved.
    public boolean paused;
    // Cleared when the player leaves its group (PacketHandler2 member status 3).
    public MapActor dragTarget;
    // 1 while the action list opened from the HUD (-30) is up (updateState, PlayerCharacter.processMenuKey).
    public int inputMode;
    // Depth of the open target menu; processMenuKey closes one level before it drops the target.
    public int menuDepth;
    public int scrollIndex;
    // Whether other actors may be selected as targets (PlayerCharacter.onSelect).
    public boolean selectEnabled = true;
    public Image targetPortrait;

    /**
     * Returns null when the structure table is missing or has no entry for id.
     */
    public Structure findBuilding(int id) {
        if (GameState.getInstance().structures == null) {
            return null;
        }
        return (Structure) GameState.getInstance().structures.get(new Integer(id));
    }

    /**
     * Portraits are loaded each call, not cached.
     */
    public Image loadPortrait(int portraitId) {
        return ResourceLoader.loadImage(portraitId + "", "portrait");
    }

    // After a target change: the status panel shows the target with this id and its level digits,
    // and the action key offers what fits the target.
    public void refreshTarget() {
        // selectedId follows targetId, which makes drawStatusPanel show the target frame when it
        // is 0 or more.
        GameState.getInstance().selectedId = GameState.getInstance().targetId;
        Role target = GameState.getInstance().targetRole;
        this.targetLevelDigits = target != null ? this.toDigits(target.level) : null;
        this.updateAutoAction();
    }

    // hp/mp of an actor, pet or building changed: a targeted one refreshes the target panel.
    public void refreshActor(MapActor actor) {
        // Identity check: only the very object held as targetRole triggers a refresh.
        if (actor != null && actor == GameState.getInstance().targetRole) {
            this.refreshTarget();
        }
    }

    public void refreshPet(Creature pet) {
        if (pet != null && pet == GameState.getInstance().targetRole) {
            this.refreshTarget();
        }
    }

    public void refreshBuilding(Structure building) {
        if (building != null && building == GameState.getInstance().targetBuilding) {
            this.refreshTarget();
        }
    }

    // Bag contents or durability changed: item icons are cached and an open bag screen (10) redrawn.
    public void refreshBag() {
        // Every bag item's image is cached before an open bag screen is refreshed.
        if (GameState.getInstance().bagItems != null) {
            Enumeration e = GameState.getInstance().bagItems.elements();
            while (e.hasMoreElements()) {
                this.cacheImage(((Item) e.nextElement()).itemId, "prop");
            }
        }
        if (this.isMenuOpen(10)) {
            MenuScreen.getInstance().refresh();
        }
    }

    // The server removed a kind-4 map object: it gives back its tile, loses any target on it and
    // leaves the table.
    public void removeObject(int id) {
        // A missing table or id is ignored.
        if (GameState.getInstance().effects == null) {
            return;
        }
        Effect effect = (Effect) GameState.getInstance().effects.get(new Integer(id));
        if (effect != null) {
            // removeEffect gives back the tile count and clears a target on it, then the entry is
            // removed here.
            this.removeEffect(id, effect.row, (byte) effect.kind);
            GameState.getInstance().effects.remove(new Integer(id));
        }
    }

    // Building value from the server: kind 1 is its stage (as in the stage packet), other kinds
    // its status.
    public void updateBuilding(int id, byte value, byte kind) {
        // An unknown id is ignored.
        Structure building = this.findBuilding(id);
        if (building == null) {
            return;
        }
        if (kind == 1) {
            building.setStage(value);
        } else {
            building.status = value;
        }
    }

    public void setBuildingState(int id, byte state) {
        Structure building = this.findBuilding(id);
        if (building != null) {
            building.state = state;
        }
    }

    // Server timer in ms: type 1 runs the prop timer with icon iconId, other types the boost timer.
    // start is the part already run; updateFrame counts both down.
    public void setTimer(byte type, int start, int duration, short iconId) {
        // Example: start 2000 of duration 10000 leaves 8000 ms on the timer.
        int left = duration - start;
        if (type == 1) {
            GameState.propId = "" + iconId;
            GameState.propResource = null;
            GameState.propTimer = left;
        } else {
            GameState.boostTimer = left;
        }
    }

    // The player became protected and its menus were closed: the HUD returns to its normal state.
    public void onProtected() {
        // Returns to normal play, then recomputes the action key's offer for the current target.
        this.state = 0;
        this.updateAutoAction();
    }

    // A chat line is about to be queued: the chat view is refreshed while it is shown (mode 2).
    public void prepareChat() {
        // Only the chat view (menuIndex 2) needs the refresh window.
        if (Settings.menuIndex == 2) {
            this.markRefresh();
        }
    }
}
