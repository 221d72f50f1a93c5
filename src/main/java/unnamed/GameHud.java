package unnamed;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// In-game HUD: registers and removes map entities, queues chat lines and paints the world.
public class GameHud
		implements Tickable, Drawable {

	StringTable uiDict;

	StringTable roleDict;

	private final String hpLabel;

	private final String titleText2;

	private final String subtitleText;

	public final String unknownMark;

	private final String mpLabel;

	public final String goldLabel;

	public final String expLabel;

	public final String levelLabel;

	public final String timeLabel;

	public final String scoreLabel;

	public final String rankLabel;

	public final String titleText;

	public final String extraLabel;

	public final String roleLabel;

	private final String offlineText;

	private final String yellowFloatPrefix;

	private final String footerText;

	private final String suffixText;

	private final String resetMessage;

	private final String closeLabel;

	public final String plusSign = "+";

	public final String spaceText;

	public int x;

	public byte state;

	public byte[] pendingArgs;

	public byte selectedIndex = 0;

	public String itemName = null;

	public short cooldownTimer = 0;

	public boolean visible;

	public String hintText;

	public byte alertLevel;

	public byte actionCode;

	public int scrollX;

	public int scrollY;

	public boolean busy;

	public int lastSetting;

	public int countdown;

	public int countdownRemaining;

	public int countdownInterval;

	private static GameHud instance;

	public boolean flipped = false;

	private short barWidth;

	private Vector chatLines;

	public boolean flashing;

	private int flashTimer;

	private boolean dirty = false;

	public byte mode = 0;

	public byte maxVisibleLines = 3;

	public byte fadeLines = 5;

	private short shadowX;

	public byte phase;

	private String pendingText;

	private short[][] cellCoords;

	public byte[][] flagTable;

	public short[] valueList;

	public Vector items;

	public byte listIndex;

	public byte listCount;

	public short[] idList;

	public short originX;

	public short originY;

	private int[][] activeEffects;

	public boolean effectsEnabled;

	private short[] timerValues;

	public Hashtable itemTable;

	private byte lastX;

	private byte lastY;

	private byte idleCounter;

	private static long lastTime;

	private byte lastHeight = 0;

	public byte[] nameBytes;

	public byte[] titleBytes;

	public byte activeBar;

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

	private Image backImage;

	public Image hudImage;

	private int rightInset = 0;

	private int topInset = 0;

	private int bottomInset = 0;

	public byte slotIndex;

	public short labelX;

	public byte offsetY;

	public byte columns;

	public byte rows;

	public byte slotHeight;

	public byte innerPad;

	public short barHeight;

	public short iconWidth;

	AnimatedSprite owner;

	AnimatedSprite itemRenderer;

	AnimatedSprite frameSprite;

	AnimatedSprite mouseSprite = null;

	private int pendingSelection = -1;

	private int direction;

	public AnimatedSprite touchSprite;

	private String touchKey = "touch";

	private int touchX;

	private int touchY;

	public int mapOffsetX;

	public int mapOffsetY;

	private int statusX;

	private int sideButtonX;

	private int closeButtonX;

	private int closeButtonY;

	private int helpButtonX;

	private int bottomRowY;

	AnimatedSprite[] radarIcons;

	public AnimatedSprite[] cursorFrames;

	private int drawerOffset;

	private boolean drawerOpen;

	public AnimatedSprite levelSprite;

	private String levelKey = "playerlevelnum";

	public byte mode2 = 0;

	private byte hudAlpha = 38;

	private byte rowHeight = 33;

	private byte barY = 34;

	int gapY = 0;

	private int panelWidth;

	private int panelHeight;

	private int panelX;

	private int panelY;

	private String[] labels;

	private Vector notices;

	private int noticeIndex = 0;

	private int noticeX = -20;

	private boolean hasNotice;

	private byte alignLeft = 1;

	private byte alignRight = 2;

	private byte blockedFlag;

	private int[] palette = {
			6494722, 16777215,
			16763066, 16753705,};

	public Vector[] entries;

	private byte cursorState = 0;

	private byte cursorPhase = 0;

	private byte cursorDir = 0;

	private short millis = 0;

	private static Vector firstList = new Vector(1);

	private static Vector musicQueue = new Vector(1);

	public static int lastSelectedId = -1;

	public GameHud() {
		this.uiDict = new StringTable("GameUIDict.bin");
		this.roleDict = new StringTable("ORoleDict.bin");
		this.hpLabel = this.uiDict.get(0);
		this.titleText2 = this.uiDict.get(1);
		this.subtitleText = this.uiDict.get(2);
		this.unknownMark = "\uff1f";
		this.mpLabel = this.uiDict.get(3);
		this.goldLabel = this.uiDict.get(4);
		this.expLabel = this.uiDict.get(5);
		this.levelLabel = this.uiDict.get(6);
		this.timeLabel = this.uiDict.get(7);
		this.scoreLabel = this.uiDict.get(8);
		this.rankLabel = this.uiDict.get(9);
		this.titleText = this.uiDict.get(10);
		this.extraLabel = this.uiDict.get(11);
		this.roleLabel = this.roleDict.get(16);
		this.offlineText = this.uiDict.get(13);
		this.yellowFloatPrefix = this.uiDict.get(14);
		this.footerText = this.uiDict.get(15);
		this.suffixText = this.uiDict.get(16);
		this.resetMessage = this.uiDict.get(17);
		this.closeLabel = this.uiDict.get(18);

		this.spaceText = " ";
		// The newest constructed instance replaces the shared one, even when it was not built
		// through getInstance().
		instance = this;
	}

	public static GameHud getInstance() {
		if (instance == null) {
			instance = new GameHud();
		}
		return instance;
	}

	public void setRgb(int red, int green, int blue) {
		// Each channel is cast to byte, so values above 127 are stored negative, for example 200
		// becomes -56.
		pendingArgs[0] = (byte) red;
		pendingArgs[1] = (byte) green;

		pendingArgs[2] = (byte) blue;
	}

	public void init() {
		GameState.getInstance().hudMode = 2;
		// The bar is a third of the screen width, for example 80 on a 240-pixel-wide screen.
		this.barWidth = (short) (Fonts.screenWidth / 3);

		// Only 2 to 6 visible chat lines are taken from the settings; any other value falls back
		// to 4.
		if ((Settings.chatLineCount >= 2) && (Settings.chatLineCount <= 6)) {
			this.maxVisibleLines = Settings.chatLineCount;
		} else {
			this.maxVisibleLines = 4;
		}
		new MessageQueue();
		// pendingArgs exists only after init(), so setRgb throws if it is called earlier.
		this.pendingArgs = new byte[3];
		GameContext.getInstance().pressedKey = 0;
		GameContext.getInstance().heldKey = 0;
		// -1 marks "no cursor cell"; drawWorld skips the cursor while lastY is -1.
		this.lastX = -1;
		this.lastY = -1;

		if (GameContext.getInstance().touchEnabled) {
			this.mouseSprite = ResourceLoader.loadSprite(3,
					ResourceLoader.loadImage("mousepoint", "mousepoint"),
					"mousepoint", "mousepoint", "ingame");
		}

		this.readCurrentTime();

		this.state = 0;

		this.lastSetting = -1;

		this.initLayout();

		this.notices = new Vector();
	}

	public void markRefresh() {
		this.flashTimer = 10000;
		this.dirty = true;
	}

	public void addMonster(MapActor creature) {
		// An existing monster with the same id is fully removed first, which disposes it and
		// clears any target on it, before the new one takes its key.
		if (GameState.getInstance().monsters.containsKey(new Integer(creature.id))) {
			MapActor creature2 = (MapActor) GameState.getInstance().monsters
					.get(new Integer(creature.id));
			if (creature2 != null) {
				this.removeMonster(creature2);

			}
		}
		GameState.getInstance().monsters.put(new Integer(creature.id), creature);

		this.clearNpcCell(creature);
	}

	public void addNpc(Structure npc) {
		GameState.getInstance().npcs.put(new Integer(npc.id), npc);

		// Only blocking, non-special NPCs that are not yet initialized are set up, counted in
		// npcCount and have their cell cleared. Re-adding one that is already initialized only
		// replaces its table entry.
		if ((!npc.initialized) && (npc.blocking) && (!npc.special)) {
			npc.initialize();

			GameMap.getInstance().npcCount++;

			this.clearNpcCell(npc);
		}
	}

	public void addTrap(Projectile trap) {
		// The trap table and the occupancy grid are created together, so either both exist or
		// neither does. The grid is indexed [row][col] and sized rows by cols.
		if (GameState.getInstance().traps == null) {
			GameState.getInstance().traps = new Hashtable();

			GameMap.getInstance().occupancy = new byte[GameMap
					.getInstance().rows][GameMap.getInstance().cols];

			GameState.getInstance();
			GameState.trapState = 0;
		}

		GameState.getInstance().traps.put(new Integer(trap.id), trap);

		// Cell value 1 marks a friendly trap and 2 any other trap; removeTrap writes 0 back.
		GameMap.getInstance().occupancy[trap.row][trap.col] = (byte) (trap.friendly ? 1
				: 2);
	}

	public void addEffect(Effect effect) {
		if (GameState.getInstance().effects == null) {
			GameMap.getInstance().reservedTiles = new byte[GameMap
					.getInstance().rows][GameMap.getInstance().cols];
			GameState.getInstance().effects = new Hashtable();
		}

		// Any stored effect with the same kind and id is dropped before the new one is put, so a
		// repeated id replaces the old entry rather than adding a second one.
		if (GameState.getInstance().effects != null && !GameState.getInstance().effects.isEmpty()) {
			Enumeration e = GameState.getInstance().effects.elements();
			while (e.hasMoreElements()) {
				Effect obj = (Effect) e.nextElement();
				if ((effect.kind == obj.kind) && (effect.id == obj.id)) {
					if (effect.blocking) {
						GameMap.getInstance().reservedTiles[effect.row][effect.col]--;
					}
					GameState.getInstance().effects
							.remove(new Integer(obj.id));
					break;
				}
			}
		}
		// A blocking effect only reserves its tile when it has no owner (ownerId 0) or its owner
		// is not in the item table. reservedTiles is a per-cell counter, so several effects can
		// stack on one cell.
		if ((effect.ownerId == 0)
				|| ((GameState.getInstance().items != null) && (!GameState.getInstance().items
						.containsKey(new Integer(effect.ownerId))))) {
			if (effect.blocking) {
				GameMap.getInstance().reservedTiles[effect.row][effect.col]++;
			}
		}

		GameState.getInstance().effects.put(
				new Integer(effect.id), effect);
	}

	public void addItem(Creature item) {
		if (item == null) {
			return;
		}
		GameState.getInstance().items.put(new Integer(item.id), item);
	}

	public void removeEffect(int uid, int row, byte utype) {
		if (GameState.getInstance().effects == null) {
			return;
		}
		if (GameState.getInstance().effects.isEmpty()) {
			return;
		}
		Enumeration e;
		Effect obj;
		for (e = GameState.getInstance().effects.elements(); e.hasMoreElements(); ) {

			obj = (Effect) e.nextElement();
			// A match needs row, kind and id all equal. Only the first match is handled, and the
			// loop ends after it.
			if ((obj.row != row)
					|| (utype != obj.kind)
					|| (uid != obj.id)) {
				continue;
			}
			if ((GameState.getInstance().targetType == 4)
					&& (GameState.getInstance().targetId == uid)) {
				PlayerCharacter.instance.reset();
			}
			if (obj.blocking) {
				GameMap.getInstance().reservedTiles[obj.row][obj.col]--;
			}

			// The effect is not taken out of the table here; it is only switched off with
			// setActive(false). A blocking effect gives back its reserved tile before that, so
			// reservedTiles drops by one per matching call.
			obj.setActive(false);
			break;
		}

	}

	public void removeMonster(MapActor creature) {

		if (creature == null) {
			return;
		}

		if ((GameState.getInstance().targetActor != null)
				&& (GameState.getInstance().targetActor == creature)
				&& (GameContext.getInstance().currentDialog != null)) {
			switch (GameController.getInstance().lastKey) {
				case -6:
					Fonts2.getInstance().openScreen(3);

					break;
				default:
					break;
			}

		}

		GameState.getInstance().monsters.remove(new Integer(creature.id));

		this.onMonsterRemoved(creature);

		if ((GameState.getInstance().targetType == 2)
				&& (GameState.getInstance().targetId == creature.id)) {
			PlayerCharacter.instance.reset();
		}

		// dispose() runs last, after the monster has left the table, the removal hook has run and
		// any target on it has been reset, so those steps still see a live object.
		creature.dispose();
	}

	public void removeItem(Creature item) {
		if (item == null) {
			return;
		}

		// Here dispose() runs before item.id is read for the target check and for the table key,
		// so the id must still be readable after dispose().
		item.dispose();
		if ((GameState.getInstance().targetType == 3)
				&& (GameState.getInstance().targetId == item.id)) {
			PlayerCharacter.instance.reset();
		}

		GameState.getInstance().items.remove(new Integer(item.id));
	}

	public void removeNpc(Structure npc) {
		if (npc == null) {
			return;
		}
		if ((GameState.getInstance().targetType == 1)
				&& (GameState.getInstance().targetId == npc.id)) {
			PlayerCharacter.instance.reset();
		}

		// Only special NPCs lower npcCount, and it is never taken below zero. pendingNpcs becomes
		// null once its last entry is removed, so later readers must check for null.
		if ((npc.special) && (GameMap.getInstance().npcCount > 0)) {
			GameMap.getInstance().npcCount--;
			if (GameState.getInstance().pendingNpcs.containsKey(
					new Integer(npc.id))) {
				GameState.getInstance().pendingNpcs.remove(new Integer(
						npc.id));

				if (GameState.getInstance().pendingNpcs.isEmpty()) {
					GameState.getInstance().pendingNpcs = null;
				}
			}

		}

		GameState.getInstance().npcs.remove(new Integer(npc.id));

		// Special NPCs never take a cell out of npcCells here.
		if (GameMap.getInstance().npcCells == null || npc.special)
			return;
		// When one cell is left it is dropped without comparing coordinates.
		if (GameMap.getInstance().npcCells.length == 1) {
			GameMap.getInstance().npcCells = (byte[][]) null;
			return;
		}

		int index = -1;
		for (int i = 0; i < GameMap.getInstance().npcCells.length; ++i) {
			if ((GameMap.getInstance().npcCells[i][0] != npc.row)
					|| (GameMap.getInstance().npcCells[i][1] != npc.col))
				continue;
			index = i;
			break;
		}

		// The first entry matching row and col is removed by copying the parts around it. For
		// example, with 4 entries and index 1, entry 0 is kept and entries 2 and 3 move to slots 1
		// and 2. With no match the array is left as it is.
		if (index != -1) {
			byte[][] bArray = GameMap.getInstance().npcCells;
			GameMap.getInstance().npcCells = new byte[bArray.length - 1][2];
			if (index != 0) {
				System.arraycopy(bArray, 0, GameMap.getInstance().npcCells,
						0, index);
			}
			if (index != bArray.length - 1) {
				System.arraycopy(bArray, index + 1,
						GameMap.getInstance().npcCells,
						index, bArray.length - index - 1);
			}
		}
	}

	public void removeTrap(int id, byte rowIndex) {
		if (GameState.getInstance().traps == null) {
			return;
		}

		if (!GameState.getInstance().traps.isEmpty()) {
			Enumeration e;
			Projectile obj;
			for (e = GameState.getInstance().traps.elements(); e.hasMoreElements(); ) {

				obj = (Projectile) e.nextElement();
				if ((obj.row != rowIndex)
						|| (id != obj.id)) {
					continue;
				}
				if ((GameState.getInstance().targetType == 5)
						&& (GameState.getInstance().targetId == id)) {
					if (GameController.getInstance().getScreen() == 1) {
						Fonts2.getInstance().openScreen(
								(int) GameController.getInstance().previousScreen);
					}
					PlayerCharacter.instance.reset();
				}
				GameMap.getInstance().occupancy[obj.row][obj.col] = 0;
				obj.release();
				GameState.getInstance().traps.remove(new Integer(obj.id));
				break;
			}
		}

		// An empty trap table is set back to null, so readers must check for null. The next
		// addTrap then builds a fresh, all-zero occupancy grid.
		if (GameState.getInstance().traps.isEmpty()) {
			GameState.getInstance().traps = null;
		}
	}

	public void clearNpcCell(Structure npc) {
		if ((GameState.getInstance().targetType == 1)
				&& (GameState.getInstance().targetId == npc.id)) {
			PlayerCharacter.instance.reset();
		}
		if (GameMap.getInstance().npcCells == null)
			return;
		// When one cell is left it is dropped without comparing coordinates, as in removeNpc.
		if (GameMap.getInstance().npcCells.length == 1) {
			GameMap.getInstance().npcCells = (byte[][]) null;
			return;
		}

		int index = -1;
		for (int i = 0; i < GameMap.getInstance().npcCells.length; ++i) {
			if ((GameMap.getInstance().npcCells[i][0] != npc.row)
					|| (GameMap.getInstance().npcCells[i][1] != npc.col))
				continue;
			index = i;
			break;
		}

		if (index != -1) {
			byte[][] bArray = GameMap.getInstance().npcCells;
			GameMap.getInstance().npcCells = new byte[bArray.length - 1][2];
			if (index != 0) {
				System.arraycopy(bArray, 0, GameMap.getInstance().npcCells,
						0, index);
			}
			if (index != bArray.length - 1) {
				System.arraycopy(bArray, index + 1,
						GameMap.getInstance().npcCells,
						index, bArray.length - index - 1);
			}
		}
	}

	public void showMessage(String text, int width, byte colorIndex,
	                        String detail, String extra, int panelWidth) {
		MessageQueue.getInstance().add(text, width, colorIndex, detail, extra,
				panelWidth);
		// The chat channel is refreshed only while a dialog is open on screen 42.
		if ((GameContext.getInstance().currentDialog != null)
				&& (GameController.getInstance().getScreen() == 42)) {
			GameController.getInstance().refreshChannel(colorIndex);
		}
	}

	private void drawMessages(Graphics graphics) {
		// The line count is cast to byte, so more than 127 queued lines would wrap.
		byte count = (byte) this.chatLines.size();
		// lastHeight still holds last frame's line count, capped at maxVisibleLines. The clip
		// covers that many lines plus one from the bottom. For example, with screenHeight 320,
		// lineHeight 16 and 3 lines, the clip starts at y 272 and is 64 high.
		this.lastHeight = (byte) (
				this.lastHeight <= this.maxVisibleLines ? this.lastHeight
						: this.maxVisibleLines);
		graphics.setClip(0, Fonts.screenHeight
						- this.lastHeight * Fonts.lineHeight, Fonts.screenWidth,
				this.lastHeight * Fonts.lineHeight + Fonts.lineHeight);

		// The shaded backing is skipped while flashing is set.
		if (!this.flashing) {
			for (int i = 0; i < this.lastHeight + 1; i++) {
				ImageDrawer.fillShade(0, Fonts.screenHeight
						- (i + 1) * Fonts.lineHeight, Fonts.screenWidth,
						Fonts.lineHeight, 3);
			}
		}

		this.lastHeight = 0;
		graphics.setColor(0);

		// newest line at the bottom, older ones above it
		for (int i = count - 1; i >= 0; i--) {
			this.lastHeight = (byte) (this.lastHeight + 1);

			MenuLine ml = (MenuLine) this.chatLines.elementAt(i);

			graphics.setColor(ml.color);

			graphics.drawString(ml.text, 0,
					Fonts.screenHeight
							- this.lastHeight * Fonts.lineHeight, 0);
			// The break comes only after lastHeight goes past maxVisibleLines, so up to
			// maxVisibleLines + 1 lines are drawn. The count left behind sizes the next frame's
			// clip.
			if (this.lastHeight > this.maxVisibleLines) {
				break;
			}

		}

		GameContext.getInstance().flushClip();

		if (this.lastHeight > this.maxVisibleLines) {
			return;
		}
	}

	public void paint(Graphics g) {
		switch (this.state) {
			// State -55 draws the world and the timer while the player's bubble is shown. After
			// that it drops back to state 0. With no player instance nothing is painted.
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

	private void drawWorld(Graphics g) {
		GameMap.getInstance().paintMap(g);

		if (GameState.getInstance().targetId > 0) {
			// Types 2 and 3 both mark targetActor.
			if (GameState.getInstance().targetType == 2) {
				if (GameState.getInstance().targetActor != null) {
					drawTarget(g,
							GameState.getInstance().targetActor.posX,
							GameState.getInstance().targetActor.posY,
							GameState.getInstance().targetActor.direction,
							GameState.getInstance().targetActor.large);
				}
			} else if (GameState.getInstance().targetType == 3) {
				if (GameState.getInstance().targetActor != null) {
					drawTarget(g,
							GameState.getInstance().targetActor.posX,
							GameState.getInstance().targetActor.posY,
							GameState.getInstance().targetActor.direction,
							GameState.getInstance().targetActor.large);
				}
			} else if (GameState.getInstance().targetType == 1) {
				if (GameState.getInstance().targetNpc != null) {
					drawTarget(g,
							GameState.getInstance().targetNpc.posX,
							GameState.getInstance().targetNpc.posY,
							GameState.getInstance().targetNpc.direction, false);
				}
			} else if (GameState.getInstance().targetType == 5) {
				if (GameState.getInstance().targetTrap != null) {
					drawTarget(g,
							GameState.getInstance().targetTrap.posX,
							GameState.getInstance().targetTrap.posY,
							GameState.getInstance().targetTrap.direction, false);
				}
			} else if ((GameState.getInstance().targetType == 4)
					&& (GameState.getInstance().targetEffect != null)) {
				// Effect targets always pass direction 1 and are never drawn as large.
				drawTarget(g,
						GameState.getInstance().targetEffect.posX,
						GameState.getInstance().targetEffect.posY, (byte) 1, false);
			}
		}

		// Tile cells are 16 pixels. x is the tile's horizontal centre and y its bottom edge, in
		// screen space. For example, lastX 5 with cameraX 40 gives 5*16 - 40 + 8 = 48.
		if (this.lastY != -1) {
			GameContext.getInstance().drawSprite(g,
					this.mouseSprite, this.pendingSelection,
					this.direction, this.lastX * 16 - GameState.getInstance().cameraX
							+ 8, (this.lastY + 1) * 16
							- GameState.getInstance().cameraY);
		}

		// The last row painted is viewRow + editMode, capped at the map's row count so row indexes
		// stay inside the map.
		byte limit = (byte) (GameMap.getInstance().viewRow + GameMap
				.getInstance().editMode);
		if (limit > GameMap.getInstance().rows) {
			limit = GameMap.getInstance().rows;
		}

		// entities are painted row by row so lower rows overlap upper ones
		for (byte row = GameMap.getInstance().startRow; row < limit; row++) {
			// Each entity group has its own try/catch, so an exception in one group is printed and
			// the other groups and rows still paint.
			try {
				if ((GameState.getInstance().actors != null)
						&& (!GameState.getInstance().actors
						.isEmpty())) {
					MapActor creature;
					if (Settings.showAllPlayers) {
						Vector creatures = GameState.getInstance().actors;
						for (int i = 0; i < creatures.size(); i++) {
							creature = (MapActor) creatures
									.elementAt(i);

							if (!GameMap.getInstance().isActorVisible(creature)
									|| !(Settings.showAllPlayers
									|| !Settings.showAllPlayers
									&& (PlayerCharacter.instance.id == creature.id))) {
								continue;
							}
							if ((creature.row != row)
									|| (!creature.visible)
									|| (!GameMap.getInstance().isAreaVisible(
									creature.posX,
									creature.width,
									creature.posY,
									creature.height))) {
								continue;
							}
							if ((creature.showAura)
									&& (creature.auraSprite != null)) {
								int screenX = creature.posX - GameState.getInstance().cameraX;
								int screenY = creature.posY - GameState.getInstance().cameraY;
								creature.auraSprite.drawFrame(g, 0, 0, screenX + 0, screenY + 0);
							}

							if ((creature.showBubble)
									&& (creature.bubble != null)) {
								int screenX = creature.posX - GameState.getInstance().cameraX;
								int screenY = creature.posY - GameState.getInstance().cameraY;
								creature.bubble.draw(g, screenX, screenY - creature.height);
							}

						}

					} else if ((PlayerCharacter.instance.row == row)
							&& (PlayerCharacter.instance.visible)
							&& (GameMap.getInstance().isAreaVisible(
							PlayerCharacter.instance.posX,
							PlayerCharacter.instance.width,
							PlayerCharacter.instance.posY,
							PlayerCharacter.instance.height))
							&& (PlayerCharacter.instance.showAura)
							&& (PlayerCharacter.instance.auraSprite != null)) {
						int screenX = PlayerCharacter.instance.posX - GameState.getInstance().cameraX;
						int screenY = PlayerCharacter.instance.posY - GameState.getInstance().cameraY;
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
						if ((effect.row != row)
								|| (!effect.shown)
								|| (!GameMap.getInstance().isEffectVisible(effect))) {
							continue;
						}
						effect.draw(g);
					}

				}

			} catch (Exception ex) {

				ex.printStackTrace();
			}
			try {
				if ((GameState.getInstance().traps != null)
						&& (!GameState.getInstance().traps
						.isEmpty())) {
					Projectile trap;
					for (Enumeration e = GameState.getInstance().traps
							.elements(); e.hasMoreElements(); ) {

						trap = (Projectile) e.nextElement();
						if ((trap.row != row)
								|| (!trap.shown)
								|| (!GameMap.getInstance().isTrapVisible(trap))) {
							continue;
						}
						trap.draw(g);
					}

				}

			} catch (Exception ex) {

				ex.printStackTrace();
			}
			try {
				if ((GameState.getInstance().npcs != null)
						&& (!GameState.getInstance().npcs
						.isEmpty())) {
					Structure npc;
					for (Enumeration e = GameState.getInstance().npcs
							.elements(); e.hasMoreElements(); ) {

						npc = (Structure) e.nextElement();
						if ((npc.row != row)
								|| (!GameMap.getInstance().isAreaVisible(
								npc.posX,
								npc.layer == 0 ? (int) npc.width
										: npc.width + 34, npc.posY,
								npc.height))) {
							continue;
						}
						npc.drawAnimation(g, Settings.animTick);
						npc.draw(g);
					}

				}

			} catch (Exception ex) {

				ex.printStackTrace();
			}
			// The order inside a row sets the overlap: auras and bubbles, effects, traps, NPCs,
			// selection markers, items, buildings, labels, then actors on top.
			drawSelectionMarkers();
			try {
				if ((GameState.getInstance().items != null)
						&& (!GameState.getInstance().items
						.isEmpty())) {
					Creature item;
					for (Enumeration e = GameState.getInstance().items
							.elements(); e.hasMoreElements(); ) {

						item = (Creature) e.nextElement();
						if ((item.row != row)
								|| (item == null)) {
							continue;
						}
						if (!GameMap.getInstance().isItemVisible(
								item)) {
							continue;
						}
						item.drawAnimation(g, Settings.animTick);
						item.draw(g);

						if (item.headIcon != null) {
							item.drawHeadIcon(g);
						}

						if (item.statusIcon != null) {
							item.drawStatusIcon(g);
						}
						if (item.effectIcon != null) {
							item.drawEffectIcon(g);
						}
					}

				}

			} catch (Exception ex) {

				ex.printStackTrace();
			}
			GameMap.getInstance().paintBuildings(g, row);
			try {
				if (GameMap.getInstance().labelsShown) {
					GameMap.getInstance().paintLabels(g, row);
				}
				try {
					if ((GameState.getInstance().actors != null)
							&& (!GameState.getInstance().actors
							.isEmpty())) {
						MapActor creature;
						if (Settings.showAllPlayers) {
							Vector creatures = GameState.getInstance().actors;
							for (int i = 0; i < creatures.size(); i++) {
								creature = (MapActor) creatures
										.elementAt(i);
								if (!(Settings.showAllPlayers
										|| !Settings.showAllPlayers
										&& (PlayerCharacter.instance.id == creature.id))) {
									continue;
								}
								if ((creature.row != row)
										|| (!creature.visible)
										|| (!GameMap
										.getInstance().isActorVisible(
												creature))) {
									continue;
								}
								creature.drawAnimation(
										g,
										Settings.animTick);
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
								&& (GameMap.getInstance().isActorVisible(
								PlayerCharacter.instance))) {
							PlayerCharacter.instance.drawAnimation(g,
									Settings.animTick);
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

		// The touch buttons show only when flipped is set, and also either something is targeted,
		// the player's aura is on, or state is 1.
		if ((GameContext.getInstance().touchEnabled)
				&& ((((GameState.getInstance().targetId > 0) || (PlayerCharacter.instance.showAura))
				&& (this.flipped))
				|| ((this.state == 1) && (this.flipped)))) {
			this.touchSprite.drawFrame(g, 0, 0, this.touchX, this.touchY);

			this.touchSprite.drawFrame(g, 1, 0, this.closeButtonX, this.closeButtonY);
		}

		drawBottomBar(g);

		drawStatusPanel(g);

		if (GameState.getInstance().buffList != null) {
			drawBuffs(g);
		}

		// The time bar is drawn only for status 4 when that status is timed.
		if ((PlayerCharacter.instance.status == 4) && (PlayerCharacter.instance.statusTimed)) {
			drawTimeBar(g);
		}

		if (this.activeEffects != null) {
			drawFloatTexts(g);
		}

		if (this.hasNotice) {
			drawNotices(g);
		}

		drawDialog(g);

		// The map layers are anchored 2 pixels inside the right inset and 2 pixels from the top.
		drawMapLayers(g, Fonts.screenWidth - this.rightInset - 2, 2);
	}

}
