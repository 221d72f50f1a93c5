package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Key handling, the timer panel, movement requests, the image cache and touch input.
public class GameHud implements Tickable, Actions {
	
	StringTable uiDict = new StringTable("GameUIDict.bin");
	StringTable roleDict = new StringTable("ORoleDict.bin");
	
	private final String titleText2 = uiDict.lookup(1);
	
	private final String subtitleText = uiDict.lookup(2);

	public final String actionLabel = uiDict.lookup(6);

	public final String titleText = uiDict.lookup(10);
	private final String offlineText = uiDict.lookup(13);

	public byte state;
	
	public byte[] pendingArgs;
	
	public byte selectedIndex = 0;
	public String itemName = null;
	public short cooldownTimer = 0;
	public boolean flipped = false;
	private boolean dirty = false;
	public byte phase;
	private String title;
	private short[][] coords;
	public byte[][] cellMap;
	public short[] ids;
	public Vector items;
	
	public byte index;
	public byte lastIndex;
	public short[] position;
	public short currentId;
	public boolean actionPending;
	
	private byte lastX;
	private byte lastY;
	
    private byte idleCounter;
    
    private static long lastTime;
    public byte activeBar;
    
    public static AnimationHandle animation;

	/**
	 * The sprite frame is one past frameIndex, so frameIndex 0 draws frame 1.
	 */
	public void renderTile(Graphics g, int frameIndex, int x, int y) {
		levelSprite.draw(g, frameIndex + 1, 0, x, y);
	}
	/**
	 * Each character of the decimal string becomes its digit value by subtracting 48, the code of
	 * '0'. For example, 305 gives {3, 0, 5}.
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
	 * Only one- or two-digit arrays are drawn; any other length draws nothing. Each digit value is
	 * used directly as the sprite frame, 9 px below y.
	 */
	public void drawDigits(Graphics g, int x, int y, byte[] digits) {
		if (digits.length == 1) {
			levelSprite.draw(g, digits[0], 0, x - 2, y + 9);

		} else if (digits.length == 2) {
			levelSprite.draw(g, digits[0], 0, x - 4, y + 9);
			levelSprite.draw(g, digits[1], 0, x + 1, y+ 9);
		}
	}
	
	// Returns 1 or 2 when the vertical offset dominates, else 3 or 4.
	public byte chooseDirection(byte x1, byte y1, byte size1, byte x2, byte y2, byte size2) {
		int expansionScore = 0;
		int growthScore = 0;
		byte oddSize = Role.makeOdd(size1);
        byte oddActual = Role.makeOdd(size2);
        for(byte j = 0, offset1 = (byte)(-oddSize / 2); j < oddSize; j++, offset1++) {
            for(byte offset2 = (byte)(-oddActual / 2); j < oddActual; j++, offset2++) {
                if(x1 + offset1 < x2 + offset2) {
                	growthScore += (x2 + offset2) - (x1 + offset1);
                } else if(x1 + offset1 > x2 + j) {
                	growthScore += (x2 + offset2) - (x1 + offset1);
                }
            }
            if(y1 < y2) {
                expansionScore = oddActual * (y1 - y2);
            } else if(y1 > y2) {
                expansionScore = oddActual * (y1 - y2);
            }
        }
        if(Math.abs(expansionScore) > Math.abs(growthScore)) {
            if(expansionScore > 0)
                return 1;
            else
                return 2;
        }
        if(growthScore >= 0)
            return 4;
        else
            return 3;
	}
	
	public boolean handleKey(int i) {
		// Reduces the key bitmask to the first keyCodes entry it contains, in table order. If no
		// entry matches, i becomes -1.
		for (int n = 0; n < GameContext.instance().keyCodes.length; n++) {
			if ((i & GameContext.instance().keyCodes[n]) == 0) {
				if (n == GameContext.instance().keyCodes.length - 1) {
					i = -1; 
				}
			} else {
				i = GameContext.instance().keyCodes[n];
				break;
			}
		}
				
		if (!PlayerCharacter.instance.frozen) {
			if (Settings.radialKeys) {
				if (i > -1) {
					// Pressing the key opposite the current target cancels targeting and consumes
					// the press. Any other key while targeting moves the target. In player state
					// 1, a key from the player's key group starts targeting.
					if (PlayerCharacter.instance.targeting && PlayerCharacter.instance.targetCode != -1 && (i & oppositeKey(PlayerCharacter.instance.targetCode)) != 0) {
						PlayerCharacter.instance.targeting = false;
						PlayerCharacter.instance.targetCode = -1;
						return true;
					} else if (PlayerCharacter.instance.targeting && PlayerCharacter.instance.targetCode != -1) {
						PlayerCharacter.instance.targetCode = i;
					} else if (PlayerCharacter.instance.state == 1 && GameContext.instance().matchesGroup(i, PlayerCharacter.instance.keyGroup)) {
						PlayerCharacter.instance.targeting = true;
						PlayerCharacter.instance.targetCode = i;

					}

				}
			}
			
			// While targeting, the stored targetCode chooses the step instead of the key just
			// pressed. keyCodes[0..3] map to steps 1, 3, 4 and 2.
			if (PlayerCharacter.instance.targeting && PlayerCharacter.instance.targetCode == GameContext.instance().keyCodes[0] || !PlayerCharacter.instance.targeting && i == GameContext.instance().keyCodes[0]) {
				queueAction((byte) 1);
				return true;
			} else if (PlayerCharacter.instance.targeting && PlayerCharacter.instance.targetCode == GameContext.instance().keyCodes[1] || !PlayerCharacter.instance.targeting && i == GameContext.instance().keyCodes[1])  {
				queueAction((byte) 3);
				return true;
			} else if (PlayerCharacter.instance.targeting && PlayerCharacter.instance.targetCode == GameContext.instance().keyCodes[2] || !PlayerCharacter.instance.targeting && i == GameContext.instance().keyCodes[2]) {
				queueAction((byte) 4);
				return true;
			} else if (PlayerCharacter.instance.targeting && PlayerCharacter.instance.targetCode == GameContext.instance().keyCodes[3] || !PlayerCharacter.instance.targeting && i == GameContext.instance().keyCodes[3]) {
				queueAction((byte) 2);
				return true;
			}
		}
		return false;
		
	}
	
	/**
	 * Pairs keyCodes[0] with [3] and [1] with [2]. Returns -1 for an unknown key or a null table.
	 */
	private int oppositeKey(int i) {
		int result = -1;
		if (GameContext.instance().keyCodes == null) {
			return result;
		}
		if (i == GameContext.instance().keyCodes[0]) {
			result = GameContext.instance().keyCodes[3];
		} else if (i == GameContext.instance().keyCodes[1]) {
			result = GameContext.instance().keyCodes[2];
		} else if (i == GameContext.instance().keyCodes[2]) {
			result = GameContext.instance().keyCodes[1];
		} else if (i == GameContext.instance().keyCodes[3]) {
			result = GameContext.instance().keyCodes[0];
		} 
		return result;
	}
	
	public void handleKeyAction(int i) {
		if (i == -1) {
			return;
		}
		if (!PlayerCharacter.instance.frozen) {
			// There are 13 action slots per bar. For example, bar 1, slot 2 is row 15 of
			// actionTable.
			byte n = (byte)((activeBar * 13) + i);
			if (GameState.instance().actionTable[n][4] == 1) {
				// Column 4 == 1 marks a command. Codes 1 to 4 are replayed as key masks through
				// handleKey, so they only act if those masks appear in keyCodes.
				switch(GameState.instance().actionTable[n][0]) {
				case 1:
					handleKey(4096);
					break;
				case 2:
					handleKey(16384);
					break;
				case 3:
					handleKey(32768);
					break;
				case 4:
					handleKey(8192);
					break;
				}	
			}
		}
		
	}
	private boolean autoMove = false;
	private boolean pendingWait = false;
	private boolean nextRequested = false;
	private boolean draggingFlag = false;
	// Facing direction computed from the last tap.
	private int direction;
	public AnimatedSprite levelSprite;
		
	public void executeAction(int i) {
		if (i == -1) {

			return;
		}
		byte n = (byte)((activeBar * 13) + i);
		// Column 4 holds the kind: 2 toggles an item on, 3 toggles it off, and 1 runs the command
		// in column 0. Any other kind returns before the notice below.
		if (GameState.instance().actionTable[n][4] == 2) {
			PlayerCharacter.instance.toggleItem(true, n);			
		} else if (GameState.instance().actionTable[n][4] == 1) {
			switch(GameState.instance().actionTable[n][0]) {
			case 5:
				MenuCommands.instance().execute((byte) 40);
				actionPending = false;
				break;
			case 6:
				Fonts2.instance().goTo((byte) 3);
				actionPending = true;
				GameController.instance().send((byte) 42, actionLabel);
				GameController.instance().active = true;
    			GameController.instance().flush();
				break;
			case 8:
				beginEncounter();
				break;
			case 9:
				 // Cycles menuIndex through 0 to 3.
				 Settings.menuIndex = (++Settings.menuIndex >= 4) ? 0 : Settings.menuIndex;
				break;
			case 14:
				sendSelection((byte) 63, uiDict.lookup(25));
				break;
			case 15:
				// The current nextMapId is saved before the selection is sent.
				GameState.instance().savedMapId = GameState.instance().nextMapId;
				sendSelection((byte) 10, uiDict.lookup(24));
				GameContext.instance().setPaused(true);
				SoundPlayer.instance().play((byte) 1, (byte) 0, 0);
				break;
			case 16:
				sendSelection((byte) -7, uiDict.lookup(26));

				break;
			case 17:
				sendSelection((byte) 35, uiDict.lookup(27));
				break;
			case 18:
				GameState.instance().stage = 1;
				sendSelection((byte) -31, uiDict.lookup(28));
				break;
			case 23:
				Settings.radialKeys = !Settings.radialKeys;
				
				break;
			case 24:
				Settings.showMinimap = !Settings.showMinimap;
				// Turning the minimap on removes effect 3, and turning it off adds it back.
				if (Settings.showMinimap) {
					removeActiveEffect((short) 3);

				} else {
					if (GameState.instance().radar != null) {
						PlayerCharacter.instance.reset();
					}
					addActiveEffect((short) 3);
				}
				break;
			case 25:	
				nextRequested = true;
				break;
			case 26:
				draggingFlag = true;
				break;
			}
		} else if (GameState.instance().actionTable[n][4] == 3) {
			PlayerCharacter.instance.toggleItem(false, n);	

		} else {
			return;
		}
		// Shows the slot name for 2000. selectedIndex moves to the roleCodes position of the slot
		// within its bar; if no code matches, it keeps its old value.
		if (Settings.showItemNotice) { 
			cooldownTimer = 2000;
			itemName = GameState.instance().actionNames[n];
			for (byte b = 0; b < GameContext.instance().roleCodes.length; b++) {
				if (GameContext.instance().roleCodes[b] == n % 13) {
					selectedIndex = b;
					return;
				}
			}
		}
	}
	
	public void beginEncounter() {
		// phase must be 1 before loadRoomData runs, because that method picks its data set by
		// phase.
		state = 1;
		phase = 1;
		if (checkTurnState((byte) 1, GameMap.getInstance().difficulty)) {
			loadRoomData();
		}
		else {
			GameContext.instance().setPaused(true);
			SoundPlayer.instance().start((byte) 0, GameMap.getInstance().marker, GameMap.getInstance().difficulty, 0);
			getInstance().handleCommand((byte) 4);
		}
	}
	
	// Measured text block bounds for the timer panel.
	private int panelWidth;
	private int panelHeight;

	// Drawing origin for the timer panel content.
	private int panelX;
	private int panelY;

	// Wrapped timer labels shown inside the panel.
	private String[] labels;
	
	public void layoutTimerPanel() {
		GameState.instance().uiLocked = false;
		int maxSquareSide = (int) (Fonts.screenWidth >> 1);
		// Splits elapsed milliseconds into hours, minutes and seconds. For example, 3725000 ms
		// gives 1 h, 2 min, 5 s. The hour is a byte, so it wraps past 127 hours.
		int totaltime = (int) GameState.elapsedMs / 1000;
		byte hour = (byte) (totaltime/3600);
        short minute = (short) ((totaltime - ((hour > 0) ? hour*3600 : 0)) / 60);
        byte second = (byte) (totaltime % 60);
        String str = uiDict.lookup(105) + "\n" + MathUtil.padNumber(hour, 2) + ":" + MathUtil.padNumber(minute, 2) + ":" + MathUtil.padNumber(second, 2);
		labels = TextRenderer.wrap(str, maxSquareSide);

		int selectScreenHeight = 0;
		
		// Height is the wrapped lines plus two 19 px margins. If that fits in half the screen, the
		// panel is half the screen wide; otherwise it is the full width less 24 px and two
		// paddings.
		selectScreenHeight = labels.length * (Fonts.lineHeight) + 19  + 19;
		
		int selectScreenWidth = 0;
		short maxWidth = 0;
		if (selectScreenHeight <= (Fonts.screenHeight >> 1)) {
			selectScreenWidth = maxSquareSide;
		} else {
			selectScreenWidth = (short) (Fonts.screenWidth - (16 + 8) - (Fonts.padding << 1));
		}
		int[] lineWidths = new int[str.length()];
		for (int i = 0; i < labels.length; i++) {
			lineWidths[i] = Fonts.font.stringWidth(labels[i]);
		}
		if (MathUtil.maxOf(lineWidths) <= selectScreenWidth) {
			panelWidth = selectScreenWidth;
		} else {
			panelWidth = selectScreenWidth;
		}
		for (byte s = 0; s < labels.length; s++) {
			if (Fonts.font.stringWidth(labels[s]) > maxWidth) {
				maxWidth = (short) Fonts.font.stringWidth(labels[s]);
			}
		}
		panelHeight = (short) (labels.length * (Fonts.lineHeight) + 19 + 19);
		// Centres the box vertically, then moves the text 16 px down into it.
		panelY = (short) ((((Fonts.screenHeight - panelHeight) / 2)) + 11 + 5);
		// Centres the box of width panelWidth + padding + 4 on screen, then centres the widest
		// line inside that box.
		panelX = (short) (((Fonts.screenWidth - (panelWidth + Fonts.padding + 4)) >> 1) + (((panelWidth + Fonts.padding + 4) - maxWidth) >> 1));
		// State -55 makes updateState wait for key 131072 before returning to state 0.
		state = -55;
		setRgb(0, 100, 33);	
	}
	
	private void drawTimer(Graphics g) {
		// Nothing is drawn before one full second has elapsed. pendingArgs must hold at least
		// three entries.
		if ((GameState.elapsedMs/1000L) > 0L) {
			int totaltime = (int) GameState.elapsedMs / 1000;
			byte hour = (byte) (totaltime/3600);
            short minute = (short) ((totaltime - ((hour > 0) ? hour*3600 : 0)) / 60);
            byte second = (byte) (totaltime % 60);
            String str = MathUtil.padNumber(hour, 2) + ":" + MathUtil.padNumber(minute, 2) + ":" + MathUtil.padNumber(second, 2);
			ImageDrawer.drawPanel((((Fonts.screenWidth - (panelWidth + Fonts.padding + 4)) >> 1)), (((Fonts.screenHeight - panelHeight) / 2)), panelWidth + Fonts.padding + 4, panelHeight, new int[]{6494722, 16777215, 16763066, 11370322},  true, (byte) 1);
            GameContext.instance().drawBattleFrame(g, pendingArgs[0], pendingArgs[1], pendingArgs[2], flipped, (((Fonts.screenWidth - panelWidth) / 2)) - (Fonts.padding >> 1) - 2, (((Fonts.screenHeight - panelHeight) / 2)) + panelHeight - Fonts.lineHeight - 2 , panelWidth + Fonts.padding + 4);
			TextRenderer.drawText(g, 16711680, 16776960, uiDict.lookup(103), panelX, panelY, 20);
            TextRenderer.drawText(g, 16711680, 16776960, str, panelX, panelY + Fonts.lineHeight, 20);
		}
		
	}
	

	public void updateState() {
		// These flags are cleared at the start of every tick, so each stays set for one tick only.
		autoMove = false;
        pendingWait = false;
        nextRequested = false;
        draggingFlag = false;
		if (Settings.hasCursor && PlayerCharacter.instance.state == 1 && !getInstance().visible && !Fonts.dragEnded) {
			autoMove = true;
		} 
		
		switch(state) {
		
		case -55:
			if (GameContext.instance().isHeld(131072)) {
				state = 0;
				GameState.instance().uiLocked = true;
				Fonts2.instance().goTo((byte) 7);
				Notifier.instance().show((byte) -23, uiDict.lookup(104), (byte) 2);
				updateAutoAction();
			}
			
			break;
			
		case 0:
			// A handled movement key ends the tick before any other input is checked.
			if (handleKey(GameContext.instance().currentKeys())) {
				return;
			}
			if (GameContext.instance().isHeld(131072)) {
				GameContext.instance().inputState = 0;
				PlayerCharacter.instance.checkState();
				break;
	        }
			if (GameContext.instance().wasTapped(131072)) {	
	        	GameContext.instance().inputState = 1;
	        	break;
	        }
			// These commands run only while neither 65536 nor 262144 is held. A tap of 2048
			// instead just sets pendingWait.
			if (!GameContext.instance().isHeld(65536) && !GameContext.instance().isHeld(262144)) {
				if (!GameContext.instance().wasTapped(2048) && (!GameContext.instance().isHeld(262144) || GameState.instance().turns > 0)) {
					if (GameContext.instance().wasTapped(512)) {
						nextPage();
						break;
					}
					if (GameContext.instance().wasTapped(1024)) {
						nextRequested = true;
						break;
					}
					if (GameContext.instance().wasTapped(1)) {
						Fonts2.instance().goTo((byte) 3);
						actionPending = true;
						GameController.instance().send((byte) 42, actionLabel);
						GameController.instance().active = true;
		    			GameController.instance().flush();
						break;
					}
					// Both calls ignore -1, so a tick with no pending key or target does nothing
					// here.
					executeAction((int)GameContext.instance().nextKey());
		        	handleKeyAction((int)GameContext.instance().nextTarget());
					break;
				}
				pendingWait = true;
				break;
			}
			if (getInstance().isActiveAction(-30)) {
				PlayerCharacter.instance.processPending();
				break;
			}
			if (GameContext.instance().isHeld(65536)) {
				if (getInstance().state == 0 && !PlayerCharacter.instance.frozen) {
					GameState.instance().pendingList = new Vector(1, 1);
					getInstance().menuMode = 1;
					Fonts2.instance().goTo((byte) 4);
					MenuController.instance().open((byte) -30);
					break;
				}
				PlayerCharacter.instance.processPending();
				break;
			}
			if (GameContext.instance().isHeld(262144)) {
    			if (GameState.instance().lockCount == 0) {
    				pendingWait = true;
    				break;
    			}
    			PlayerCharacter.instance.processPending();
			}
			break;
		}

	}
	
public boolean trySendMove(byte x, byte y) {
		
	boolean result = false;
		// A move is refused when the player is frozen, or disconnected outside state 1.
		if ((!PlayerCharacter.instance.connected && PlayerCharacter.instance.state != 1) || PlayerCharacter.instance.frozen) {
			getInstance().addNotice(uiDict.lookup(31));
		} else {
			if (PlayerCharacter.instance.canMove) {
				// The queued steps are cleared before resolving, so an unreachable target still
				// drops the previous path and returns false.
				PlayerCharacter.instance.clearQueue((byte) 1);
				
				MoveResolver mr = new MoveResolver(PlayerCharacter.instance.fromX, PlayerCharacter.instance.fromY, x, y, (byte) 0, (byte) 0); 
				byte[] path = mr.resolve();
				if (path != null) {
					PlayerCharacter.instance.queuedFlag = true;
					PlayerCharacter.instance.targetX = x;
					PlayerCharacter.instance.targetY = y;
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
	
	public void nextPage() {
		// Toggles between bar 0 and bar 1.
		activeBar++;
		if (activeBar > 1) {
			activeBar = 0;
		}
		if (Settings.showItemNotice) {
			cooldownTimer = 0;
			itemName = null;
		}

	}
	
	public void loadRoomData() {
		cellMap = null;
		// Phase 1 uses spawn data matched on marker; phase 2 uses item data matched on difficulty.
		// ids must not be empty.
		if (phase == 1) {
			coords = GameMap.getInstance().spawnGrid;
			ids = GameMap.getInstance().spawnList;
			items = GameMap.getInstance().spawnEntries;
			title = GameMap.getInstance().mapName;
			index = -1;
			for (int i = 0; i < ids.length; i++) {
				if (ids[i] == GameMap.getInstance().marker) {
					index = (byte) i;
					lastIndex = index;
					currentId = ids[i];
					position = new short[]{coords[index][0], coords[index][1]};
					break;
				}
			}
			// With no match, the first entry is used and lastIndex is set to -1 to record that
			// none matched.
			if (index == -1) {
				index = 0;
				lastIndex = -1;
				currentId = ids[index];
				position = new short[]{coords[index][0], coords[index][1]};
			}
			setRgb(0, 4, 2);
			
			
		} else if (phase == 2) {
			coords = GameMap.getInstance().itemGrid;
			ids = GameMap.getInstance().itemList;
			items = GameMap.getInstance().itemEntries;
			title = GameMap.getInstance().itemName;
			index = -1;
			for (int i = 0; i < ids.length; i++) {
				if (ids[i] == GameMap.getInstance().difficulty) {
					index = (byte) i;
					lastIndex = index;
					currentId = ids[i];
					position = new short[]{coords[index][0], coords[index][1]};
					break;
				}
			}
			if (index == -1) {
				index = 0;
				lastIndex = -1;
				currentId = ids[index];
				position = new short[]{coords[index][0], coords[index][1]};
			}
			setRgb(0, 27, 2);
			
		}
		if (GameContext.instance().pendingTarget == null) {
			Fonts2.instance().goTo((byte) 3);
		}
		GameController.instance().send((byte) -92, title);
	}
	
	/**
	 * A key step is added only when the queue is empty. If a touch path is queued (queuedFlag),
	 * the step replaces that path; otherwise it is dropped.
	 */
	private void queueAction(byte step) {
		if (PlayerCharacter.instance.canMove) {
    		if (PlayerCharacter.instance.actionList.size() < 1) {
        		PlayerCharacter.instance.addAction((byte) 1, step);
        	}  else if (PlayerCharacter.instance.queuedFlag) {
        		PlayerCharacter.instance.queuedFlag = false;
        		PlayerCharacter.instance.clearQueue((byte) 1);
        		PlayerCharacter.instance.addAction((byte) 1, step);
        	}
		} else {
			getInstance().addNotice(offlineText);
			
		}
	}
	
	public void clearMapState() {

		if (GameContext.instance().pendingTarget != null) {

			Fonts2.instance().switchTo(3);
		}
		if (animation != null) {
			animation.setPlaying(false);
			animation = null;
		}
		state = 0;
		phase = 0;
		coords = null;
		items = null;
		position = null;
		ids = null;
		cellMap = null;
		GameMap.getInstance().spawnGrid = null;
		GameMap.getInstance().itemGrid = null;
		GameMap.getInstance().spawnEntries = null;
		GameMap.getInstance().itemEntries = null;
		GameMap.getInstance().spawnList = null;
		GameMap.getInstance().active = false;
		GameMap.getInstance().followPlayer = false;
		updateAutoAction();
		
	}
	
	/**
	 * Type 1 is true only when marker equals both difficulty and a nonzero goalType on an active
	 * map. Type 2 follows followPlayer. Other types return false.
	 */
	public boolean checkTurnState(byte type, byte marker) {
		boolean result = false;
		
		if (type == 1) {
			if(marker == GameMap.getInstance().difficulty && GameMap.getInstance().active && GameMap.getInstance().goalType != 0) {
				if (marker == GameMap.getInstance().goalType) {
					result = true;
				}

			}

			
		} else if (type == 2) {
			if (GameMap.getInstance().followPlayer) {
				result = true;
			}
		}
		return result;
		
	}

	public void cacheImage(short id, String fileExt) {
		if (GameState.instance().imageCache == null) {
			GameState.instance().imageCache = new Hashtable();
		}
		// Keys are Integer values of the id, so the short id here matches the int id in
		// getCachedImage. A failed load is not stored and is retried on the next call.
		if (!GameState.instance().imageCache.containsKey(new Integer(id))) {
			Image i = ResourceLoader.load(id + "", fileExt);

			if (i != null) {
				GameState.instance().imageCache.put(new Integer(id), i);
			}
		}
	}
	
	public Image getCachedImage(int id) {
		Image result = null;
		
		if (GameState.instance().imageCache != null && GameState.instance().imageCache.containsKey(new Integer(id))) {
			result = (Image) GameState.instance().imageCache.get(new Integer(id));
		}
		// A missing entry yields fallbackImage, which may itself be null.
		if (result == null) {
			result = GameState.instance().fallbackImage;
		}
		return result;
	}
	
	public void handleTouch() {
		if ((!PlayerCharacter.instance.connected && PlayerCharacter.instance.state != 1) || PlayerCharacter.instance.frozen) {
			return;
		}
		
		byte[] mouse = GameContext.instance().takeTouch(true);
        if (mouse != null) {
        	boolean move = false;
        	int roll = (int) MathUtil.random(7, 2);
        	if (isInRange(mouse[0],mouse[1], false)) {
            	
            	move = PlayerCharacter.instance.tryMove(mouse[0],mouse[1], true, false, (byte) 0);
            	// When tryMove succeeds with a path target, the move is re-sent as a resolved path
            	// to that target, and the gesture is marked as a drag.
            	if (PlayerCharacter.instance.pathTarget != null && move) {
            		mouse = PlayerCharacter.instance.pathTarget;
            		move = false;
            		Fonts.dragActive = true;
            	}
            }
        	
            if (!move && PlayerCharacter.instance.canMove) {
            	if (mouse != null) {
            		if (trySendMove(mouse[0], mouse[1])) {
                    	if (Settings.radialKeys) {
        					if (PlayerCharacter.instance.targeting)  {
        						PlayerCharacter.instance.targeting = false;
        						PlayerCharacter.instance.targetCode = -1;
        					}
        				}
                    	idleCounter = 0;
            			lastX = mouse[0];
            			lastY = mouse[1];
            			// lastTime counts successful touch moves; its parity picks between the two
            			// direction values in computeDirection.
            			lastTime++;
            			computeDirection();
            		
            			if (Fonts.dragActive) {
            				Fonts.dragEnded = true;
            			}
            			
            		}
            		// pathTarget is cleared after every attempt, whether or not it succeeded.
            		PlayerCharacter.instance.pathTarget = null;
            	}
            	Fonts.dragActive = false;
            	

            }
        }
	}	
	
	private void computeDirection() {
    	int mouseX = GameContext.instance().mouseX;
        int mouseY = GameContext.instance().mouseY;
    	int playerX = PlayerCharacter.instance.posX - GameState.instance().cameraX;
    	// The net vertical offset is -1 px.
    	int playerY = (PlayerCharacter.instance.posY - GameState.instance().cameraY - 16) + 15;
    	// A horizontal offset at least as large as the vertical one picks a horizontal direction:
    	// left 4/5, right 6/7, down 2/3, up 0/1. For example, dx 10 and dy 3 to the right gives 7
    	// when lastTime is even, else 6.
    	if (Math.abs(mouseY-playerY) <= Math.abs(mouseX-playerX)) {
      		if(mouseX<playerX) {
      			if (lastTime % 2 == 0) {
	      			direction=5;    				
      			} else {
	      			direction=4;
      			}
      		}
       		else if(mouseX>=playerX) {
       			if (lastTime % 2 == 0) {
       	      		direction=7;
       			} else {
       	      		direction=6;
       			}
       		}
    	} else {
    		if(mouseY>playerY) {
    			if (lastTime % 2 == 0) {
    	      		direction=3;
    			} else {
    	      		direction=2;
    			}

    		} else if (mouseY<=playerY){
    			if (lastTime % 2 == 0) {
    	      		direction=1;
    			} else {
    	      		direction=0;
    			}

    		}
    	}
	}

}
