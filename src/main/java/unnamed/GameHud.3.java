package unnamed;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameHud implements Tickable, Drawable
{


	StringTable uiDict = new StringTable("GameUIDict.bin");
	StringTable roleDict = new StringTable("ORoleDict.bin");

	private final String countdownPrefix = uiDict.lookup(0);

	private final String countdownSuffix = uiDict.lookup(1);
	private final String confirmPrefix = uiDict.lookup(2);
	private final String noticeText = uiDict.lookup(3);
	public final String exitText = uiDict.lookup(4);

	public final String promptText = uiDict.lookup(10);


	private final String suffixText = uiDict.lookup(16);
	private final String cooldownText = uiDict.lookup(18);
    public int screenX;

	public byte state;



	private short barWidth;

	public String itemName = null;
	public short cooldownTimer = 0;
	
	public boolean busy;
	public int monsterId;					// 倒计时结束后激活的怪物id
	public int countdown;					// 倒计时
	public int countdownRemaining;	// 开始倒计时前的等待时间
	public int countdownInterval;	// 倒计时的提示间隔
	private static GameHud instance;





	
	private boolean dirty = false;

	public byte displayMode = 0;

	private int flashTimer;


	public boolean flashing;

	private short alertTimer;
	private int[][] comboTable;
	public Hashtable itemTable;

	private byte lastY;
	private byte idleCounter;


	public byte[] nameBytes;
	public byte[] targetNameBytes;

	public byte selectedSlot;
	private int elapsedMs;
	private boolean autoMove = false;
	private boolean pendingWait = false;
	private boolean nextRequested = false;
	private boolean draggingFlag = false;
	private boolean dragging = false;

	public short labelX;

	ImageSprite owner;
	ImageSprite frameSprite;
	ImageSprite[] radarIcons;
	private byte hudAlpha = 38;
	private byte barY = 34;
	int leftOffset = 0;
	private static Vector firstList = new Vector(1);
	private static Vector musicQueue = new Vector(1);

	public static int lastSelectedId = -1;

	private void drawStatusPanel(Graphics g)
	{
		try {
			int iconCol, iconRow;
            // Layout modes 0 and -1 shift the whole panel 20 px right and move the head icon from
            // column 19 to 39.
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
            owner.drawFrame(g, 0, 0, leftOffset, 0);
            drawLeftBar(g, PlayerCharacter.instance.lastX, PlayerCharacter.instance.lastY, leftOffset, 0);
            drawRightBar(g, PlayerCharacter.instance.moveX, PlayerCharacter.instance.moveY, leftOffset, 0);
            GameState.getInstance().headSprites.drawFrame(g, PlayerCharacter.instance.headFrame, 0, iconX + 2, iconY);
            drawNameBytes(g, (labelX + 2 + leftOffset), (barY - 8), nameBytes);
            drawStatusIcons(g, 50 + leftOffset, 6);

			

            if (GameState.getInstance().selectedId >= 0) {
                // Panel size scales with panelSize. For example, 320 gives 24, placing the frame
                // 27 px from the right edge.
                int panelH = GameState.getInstance().panelSize / 16 + 4;
                int panelY = 3;
                int slotX = Fonts.screenWidth - 3 - panelH;
                int textX = slotX - 12;
                int textY = panelY + 12;
                int barX = slotX - 25 - 3;
                int barY1 = panelY + 7;
                int barY2 = panelY + 14;
                int barY3 = panelY + 17;
                //目标在动时用框的第二帧
                if (GameState.getInstance().target != null && GameState.getInstance().target.kind == 3
                        && ((Creature) GameState.getInstance().target).moving)
                {
                    frameSprite.drawFrame(g, 0, 1, slotX, panelY);
                }
                else
                {
                    frameSprite.drawFrame(g, 0, 0, slotX, panelY);
                }
                if (GameState.getInstance().target != null) {
                    if (GameState.getInstance().targetType == 3)
                    {
                    	//在框中显示目标的头像
                        GameState.getInstance().target.portrait.drawFrame(g, 0, 0, textX, textY);
                        drawRedGauge(g, GameState.getInstance().target.moveX, GameState.getInstance().target.moveY, barX, barY2);
                    }
                    else
                    {
                        // A target in state 5 shows a 12x23 slice of boxImage picked by frameIndex
                        // instead of its head.
                        if (GameState.getInstance().target.state != 5) {
                        	//画头像
                            GameState.getInstance().headSprites.drawFrame(g, GameState.getInstance().target.headFrame, 0, textX, textY);
                        } else {
                        	//按目标的帧号画状态图
                            ImageDrawer.drawRegion(GameState.getInstance().boxImage, textX, textY, GameState.getInstance().target.frameIndex * 12, 0, 12, 23, 0, 3);
                        }
                        drawRedGauge(g, GameState.getInstance().target.moveX, GameState.getInstance().target.moveY, barX, barY2);
                    }
                    drawGreenGauge(g, GameState.getInstance().target.lastX, GameState.getInstance().target.lastY, barX, barY1);
                    drawNameBytes(g, barX, barY3, targetNameBytes);
                } else if (GameState.getInstance().npcTarget != null && GameState.getInstance().npcTarget.shown) {
                    GameState.getInstance().npcTarget.portrait.drawFrame(g, 0, 0, textX, textY);
                    // NPC and item targets always show full gauges (1 of 1).
                    drawRedGauge(g, 1, 1, barX, barY2);
                    drawGreenGauge(g, 1, 1, barX, barY1);
                } else if (GameState.getInstance().itemTarget != null) {
                    drawRedGauge(g, 1, 1, barX, barY2);
					drawGreenGauge(g, 1, 1, barX, barY1);
                    GameState.getInstance().itemTarget.portrait.drawFrame(g, 0, 0, textX, textY);
                } else if (GameState.getInstance().objectTarget != null) {
                    GameState.getInstance().objectTarget.portrait.drawFrame(g, 0, 0, textX, textY);
                }


            }

        }catch(Exception e){
            e.printStackTrace();
        }

	}





	private void drawTimeBar(Graphics g)
	{
		if (PlayerCharacter.instance.busy <= 0)
			return;
		int barX = (Fonts.screenWidth - barWidth) / 2;
		int barY = Fonts.screenHeight * 9 / 14;
		// The filled part shrinks as castTime falls. With barWidth 100, busy 2000 and castTime
		// 500, filled is 100 - 25 = 75. The busy <= 0 return above keeps this division safe.
		drawProgressBar(g, barX, barY, barWidth - PlayerCharacter.instance.castTime * barWidth
						/ PlayerCharacter.instance.busy, barWidth);

		// Shows castTime as seconds with one tenth. 1500 gives whole 1 and tenth 5, drawn as 1.5.
		drawNumber(g, PlayerCharacter.instance.castTime / 1000,
			PlayerCharacter.instance.castTime % 1000 / 100, barX, barY + 9, 4);
	}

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
	private void drawHeadIcon(Graphics g, int screenX, int screenY, byte index, boolean ascending)
	{
		int iconX = screenX - GameState.getInstance().cameraX;
		int iconY = screenY - GameState.getInstance().cameraY;
		byte barLevel = toBarLevel(index);

		if (barLevel > -1) {
			if (ascending) {
				// The frame is set only when it differs, so a redraw does not restart the
				// animation.
				if (GameState.getInstance().riseAnim.getFrame() != barLevel)
					GameState.getInstance().riseAnim.setFrame(barLevel);
				GameState.getInstance().riseAnim.draw(g, iconX, iconY);
			} else {
				if (GameState.getInstance().fallAnim.getFrame() != barLevel)
					GameState.getInstance().fallAnim.setFrame(barLevel);
				GameState.getInstance().fallAnim.draw(g, iconX, iconY);
			}
		}

	}

	private void drawSelectionMarkers()
	{
		// Markers only show in touch mode. movedFlag is cleared every frame outside touch mode.
		if (PlayerCharacter.instance.movedFlag && GameContext.getInstance().touchMode)
		{
			int height = 0;

			if (GameState.getInstance().targetType == 1)
				height = 0;
			else if (GameState.getInstance().targetType == 3)
				height = 4;
			if (GameState.getInstance().targetType == 1)
			{
				if (GameState.getInstance().npcTarget != null)
					drawHealthTag(GameState.getInstance().npcTarget, GameState.getInstance().npcTarget.posX,
					GameState.getInstance().npcTarget.posY, GameState.getInstance().npcTarget.width, GameState.getInstance().npcTarget.height, height);
			}
			else if (GameState.getInstance().targetType == 3)
			{
				if (GameState.getInstance().target != null)
					drawHealthTag(GameState.getInstance().target, GameState.getInstance().target.posX,
						GameState.getInstance().target.posY, GameState.getInstance().target.width, GameState.getInstance().target.height, height);
			}
			else if (GameState.getInstance().targetType == 2)
			{
				if (GameState.getInstance().target != null)
					drawHealthTag(GameState.getInstance().target, GameState.getInstance().target.posX,
						GameState.getInstance().target.posY, GameState.getInstance().target.width, GameState.getInstance().target.height, height);
			}
			else if (GameState.getInstance().targetType == 5)
			{
				if (GameState.getInstance().objectTarget != null)
					drawHealthTag(GameState.getInstance().objectTarget, GameState.getInstance().objectTarget.posX,
						GameState.getInstance().objectTarget.posY, GameState.getInstance().objectTarget.width, GameState.getInstance().objectTarget.height, height);
			}
			else if (GameState.getInstance().targetType == 4)
			{
				if (GameState.getInstance().itemTarget != null)
					drawHealthTag(GameState.getInstance().itemTarget, GameState.getInstance().itemTarget.posX,
						GameState.getInstance().itemTarget.posY, GameState.getInstance().itemTarget.width, GameState.getInstance().itemTarget.height, height);
			}
		}
	}

	private void drawHealthTag(Role entity, int x, int y, int width, int height, int offset)
	{
		int screenX = x - GameState.getInstance().cameraX;
		int screenY = y - GameState.getInstance().cameraY;
		// The box is centred on x using the entity's own size. Its bottom is at y, and offset
		// enlarges it, 4 px for targetType 3.
		ImageDrawer.drawRect(screenX - (entity.width >> 1), screenY - entity.height + offset, entity.width, entity.height + offset, 0xff0000);
	}

	public byte toBarLevel(byte index)
	{
		// Maps 1-2 to 0, 3-4 to 1, 5-6 to 2 and 7 and above to 3. Zero and negatives give -1,
		// which draws nothing.
		return (byte) (index <= 0 ? -1 : index <= 2 ? 0 : index <= 4 ? 1 : index <= 6 ? 2 : 3);
	}

	public void openDialog(byte type, String[] options, byte category)
	{
		ScreenManager.getInstance().showScreen(category);
		ChoiceDialog.getInstance().show(category, type, options);
	}

	

	public void updateFrame(int deltaMs) {
		try {
			GameMap.getInstance().update(deltaMs);
			// While not running, queued selection requests are discarded so they do not fire when
			// running resumes.
			if (!flipped) {
				autoMove = false;
				pendingWait = false;
				nextRequested = false;
				draggingFlag = false;
			} else if (!GameState.getInstance().paused) {
				updateState();
				if (GameContext.getInstance().animationEnabled && GameContext.getInstance().touchMode)
					handleTouch2();
			}

			if (GameState.getInstance().riseAnim.getFrame() != -1)
				GameState.getInstance().riseAnim.nextFrame();
			if (GameState.getInstance().fallAnim.getFrame() != -1)
				GameState.getInstance().fallAnim.nextFrame();
			if (!GameContext.getInstance().touchMode)
				PlayerCharacter.instance.movedFlag = false;
			// dragging is true for exactly one frame each time more than 1000 ms have gathered,
			// and that frame calls onSecondTick. The leftover beyond 1000 is dropped.
			elapsedMs += deltaMs;
			if (elapsedMs > 1000) {
				elapsedMs = 0;
				dragging = true;
			} else {
				dragging = false;
			}

			// The lists are emptied before every role is re-added this frame. Selection below
			// reads them only after they are filled.
			clearLists();

			try {
				if (GameState.getInstance().projectiles != null && !GameState.getInstance().projectiles.isEmpty()) {
					Enumeration i = GameState.getInstance().projectiles.elements();
					while (i.hasMoreElements()) {
						Projectile proj = (Projectile) i.nextElement();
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
					Enumeration i = GameState.getInstance().effects.elements();
					while (i.hasMoreElements()) {
						Effect eff = (Effect) i.nextElement();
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

			if (GameState.getInstance().monsters != null) {
				Enumeration i = GameState.getInstance().monsters.elements();
				while (i.hasMoreElements()) {
					MapActor mon = (MapActor) i.nextElement();
					if (mon != null) {
						mon.tick(deltaMs);
						mon.refresh();
						// Monsters tick before refresh, unlike the other groups. Monsters of
						// another roleId are updated but only listed when showAllRoles is set.
						if (Settings.showAllRoles || PlayerCharacter.instance.roleId == mon.roleId) {
							addToLists((Role) mon);
						}
					}
				}
			}

			if (GameState.getInstance().creatures != null) {
				Enumeration i = GameState.getInstance().creatures.elements();
				while (i.hasMoreElements()) {
					Creature it = (Creature) i.nextElement();
					if (it != null) {
						it.refresh();
						it.tick(deltaMs);
						addToLists((Role) it);
					}
				}
			}

			if (GameState.getInstance().structures != null && !GameState.getInstance().structures.isEmpty()) {
				Enumeration i = GameState.getInstance().structures.elements();
				while (i.hasMoreElements()) {
					Structure npc = (Structure) i.nextElement();
					if (npc != null) {
						npc.refresh();
						npc.tick(deltaMs);
						addToLists((Role) npc);
					}
				}
			}

			// At most one queued selection request is served per frame, in this order. The others
			// stay set for later frames. With lastSelectedId at -1, the search starts from index
			// 0.
			if (pendingWait) {
				pendingWait = false;
				lastSelectedId = selectIndex(musicQueue, lastSelectedId + 1, -1, -1, true);
			} else if (nextRequested) {
				nextRequested = false;
				lastSelectedId = selectIndex(musicQueue, lastSelectedId + 1, 1, 1, true);
			} else if (draggingFlag) {
				draggingFlag = false;
				lastSelectedId = selectIndex(musicQueue, lastSelectedId + 1, 3, 3, true);
			} else if (autoMove) {
				selectIndex(firstList, 0, -1, -1, false);
			}

			if (dragging) {
				PlayerCharacter.instance.onSecondTick();
			}

			advanceTime(deltaMs);

			// flashTimer only counts down once alertTimer is zero. flashing clears as soon as 5000
			// ms or less remain. dirty clears only when both timers are done.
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

			updateSkillBars();

			// 推进各项的显示计时，最后一项过期时清空整个表
			if (comboTable != null) {
				int idx = 0;
				for (idx = 0; idx < comboTable.length; idx++) {
					if (comboTable[idx][2] == 0)
						break;
					if (comboTable[idx][2] > 0) {
						comboTable[idx][2] += 6;
						if (comboTable[idx][2] > 5 * Fonts.lineHeight) {
							// When the last row expires, the whole table is dropped. No row can
							// start after it.
							if (idx == comboTable.length - 1) {
								comboTable = null;
								break;
							}
							comboTable[idx][2] = -1;
						}
					}
				}
				// Starts the first unstarted row once the row before it has climbed more than one
				// line or has expired, so entries stagger.
				if (comboTable != null && idx > 0 && idx < comboTable.length && (comboTable[idx - 1][2] > Fonts.lineHeight || comboTable[idx - 1][2] == -1)) {
					comboTable[idx][2] = 1;
				}
			}

			removeExpiredNotices();

			// Both countdown phases step 100 per frame, whatever deltaMs is. The whole-second
			// notices only match if the starting values are multiples of 100.
			if (countdown > 0) {
				countdownRemaining -= 100;
				// Waiting phase. When countdownRemaining runs out, busy flips, the wait is
				// reloaded with countdown, and monster monsterId is switched alive.
				if (!busy) {
					if (countdownRemaining <= 0)
					{
						busy = true;
						countdownRemaining = countdown;
						GameContext.getInstance().showMessage(cooldownText);
						// Shows countdown/1000 + 1 seconds. For example, 5000 shows 6.
						GameContext.getInstance().showMessage(countdownPrefix + (countdown / 1000+1) + countdownSuffix);
						if (GameState.getInstance().monsters != null)
						{
							MapActor mon = (MapActor) GameState.getInstance().monsters.get(new Integer(monsterId));
							if (mon != null)
							{
								mon.alive = true;
								if (monsterId == GameState.getInstance().selectedId)
								{
									PlayerCharacter.instance.setTarget(GameState.getInstance().target);
								}
							}
						}
					}
					else if (countdownRemaining > 0 && countdownRemaining % 1000 == 0)
					{
						GameContext.getInstance().showMessage((countdownRemaining / 1000) + suffixText);
					}
				}
				else // 倒计时中：显示剩余时间
				{
					countdown -= 100;
					if (countdown % countdownInterval == 0)
					{
						GameContext.getInstance().showMessage(countdownPrefix + (countdown / 1000) + countdownSuffix);
					}
				}
			}

			// itemName is cleared when the cooldown reaches zero. cooldownTimer is a short, so
			// deltaMs is narrowed on subtraction.
			if (cooldownTimer > 0)
			{
				cooldownTimer -= deltaMs;
				if (cooldownTimer <= 0)
				{
					itemName = null;
				}
			}


			// After 4 animated frames, lastY is reset to -1 once.
			if (GameContext.getInstance().animationEnabled) {
				if (idleCounter < 4)
					idleCounter++;
				else if (lastY != -1)
					lastY = -1;
			}
			animateDrawer();
			// The prop resource is loaded once while at least one whole second remains. It is
			// dropped when under 1000 ms remain, so the last partial second runs without it.
			if (GameState.propTimer / 1000 > 0)
			{
				GameState.propTimer -= deltaMs;
				if (GameState.propResource == null && GameState.propTimer / 1000 > 0)
				{
					// 第一次加载
					GameState.propResource = ResourceLoader.load(GameState.propId + "", "prop");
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
			if (GameState.getInstance().cooldownMs > 0)
			{
				GameState.getInstance().cooldownMs -= deltaMs;
			}
			else
			{
				GameState.getInstance().cooldownMs = 0;
			}
			// Under one whole second, boostTimer is zeroed rather than counted down.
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


	public void reset()
	{
		if (itemTable != null)
			itemTable.clear();
		// Drops the static instance in addition to emptying itemTable.
		instance = null;
	}

	public boolean flipped = false;
	public void setRunning(boolean value) {
		flipped = value;
	}

	public void leaveBattle()
	{
		setControlEnabled(false);
		if (GameContext.getInstance().overlay == null)
		{
			ScreenManager.getInstance().removeScreen(7);
			if (GameContext.getInstance().chatWindow != null)
			{
				ScreenManager.getInstance().removeScreen((int)GameController.getInstance().caption);
			}

			ScreenManager.getInstance().removeScreen(4);
			ScreenManager.getInstance().showScreen((byte) 6);
		}
		reset2();
		GameMap.getInstance().clear();
		ScreenManager.getInstance().refresh();
		if (PlayerCharacter.instance.state == 5)
		{
			ResourceLoader.getInstance().release();
		}
		PlayerCharacter.instance.clearAll();
		// Frees every packet listed in packetSlots by resetting both indices to -1.
		if (GameState.getInstance().packetSlots != null)
		{
			for (byte i = 0; i < GameState.getInstance().packetSlots.length; i++)
			{
				((Packet) GameState.getInstance().packets.elementAt(GameState.getInstance().packetSlots[i])).ownerIndex = -1;
				((Packet) GameState.getInstance().packets.elementAt(GameState.getInstance().packetSlots[i])).targetIndex = -1;
			}
		}
	}

	public void handleCommand(byte index)
	{
		// state returns to 0 on every command. Case 4 sets it to 1 only when its dialog is
		// granted.
		state = 0;

		switch (index) {
		case -21:
			if (requestState(index, (byte) 3))
			{
				String blocked = GameState.getInstance().blockedText;
				DialogManager.getInstance().show((byte) index, blocked,
						(byte) 2);

			}
			break;
		case 1:
			if (requestState(index, (byte) 1))
			{
				String str = confirmPrefix + GameMap.getInstance().actionNames[PlayerCharacter.instance.actionCode] + "？";
				DialogManager.getInstance().show((byte) index,
						str
						, (byte) 2);
			}
			break;

		case 4:
			if (requestState(index, (byte) 1))
			{
				state = 1;
				String strNotice = noticeText;
				DialogManager.getInstance().show((byte) index,
						strNotice, (byte) 2);
			}
			break;
		case 6:
			if (requestState(index, (byte) 4))
			{
				if (GameContext.getInstance().chatWindow != null)
				{
					ScreenManager.getInstance().removeScreen((int)GameController.getInstance().caption);
				}
				ScreenManager.getInstance().removeScreen(5);
				ScreenManager.getInstance().removeScreen(8);
				// The exit text is kept in GameState.exitPrompt as well as being shown.
				GameState.exitPrompt = exitText;
				DialogManager.getInstance().show((byte) index,
						exitText,
						(byte) 2);
			}
			break;
		case (byte) 8:
			if (requestState(index, (byte) 5))
			{
				DialogManager.getInstance().showNpcTalk();
			}
			break;
		case 9:
			// 清空信息
			if (requestState(index, (byte) 3))
			{
				// Clearing also resets the stored info, so infoIndex -1 and infoCount 0 mean none.
				DialogManager.getInstance().show((byte) 9, " ",
						(byte) 9);
				GameState.getInstance().infoId = -1;
				GameState.getInstance().infoIndex = -1;
				GameState.getInstance().infoCount = 0;
				GameState.getInstance().infoTitle = null;
				GameState.getInstance().infoText = null;
			}
			break;
		case (byte) 14:
			if (requestState(index, (byte) 3))
				DialogManager.getInstance().show((byte) index,
						uiDict.lookup(19),
						(byte) 2);
			break;
		}
	}

	public void showMessage(byte index, String msg)
	{
		state = 0;
		if (requestState(index, (byte) 1))
		{
			DialogManager.getInstance().show((byte) index, msg,
					(byte) 2);
		}
	}

	/**
	 * Arbitrates between a new dialog request and the open one by priority. With no dialog open,
	 * screen 7 is shown and the request always wins. An open dialog of type 10 refuses everything
	 * except type 9. A higher priority preempts, and if the dialog it replaces had priority 2 or
	 * 3, that dialog's sound plays as dismissed. Equal priority replaces. A refused request of
	 * priority 2 or 3 (or 5 under type 10) plays its sound as rejected. The parameter named state
	 * hides the field of the same name.
	 */
	public boolean requestState(byte type, byte state)
	{
		int a = 0;
		int b = 0;

		if (type == 9 || type == 8 || type == 6)
		{
			if (GameContext.getInstance().chatWindow != null)
			{
				ScreenManager.getInstance().removeScreen((int)GameController.getInstance().caption);
			}
			ScreenManager.getInstance().removeScreen(5);
			ScreenManager.getInstance().removeScreen(8);
		}

		if (GameContext.getInstance().activeDialog != null)
		{
			byte tempNum = DialogManager.getInstance().priority;
			byte t = DialogManager.getInstance().dialogType;
			if (DialogManager.getInstance().dialogType == 10 && type != 9)
			{
				if (state == 2 || state == 3 || state == 5)
				{
					dispatchAction(type, false);
				}
				return false;
			}
			if (state > tempNum)
			{
				if (tempNum == 2 || tempNum == 3)
				{
					dispatchAction(t, true);
				}
				DialogManager.getInstance().priority = state;
				return true;
			}
			else if (state == 2 || state == 3)
			{
				dispatchAction(type, false);
				return false;
			}
			else if (state == tempNum)
			{
				DialogManager.getInstance().priority = state;
				return true;
			}
			return false;
		}
		else
		{
			ScreenManager.getInstance().showScreen((byte) 7);
			DialogManager.getInstance().priority = state;
			return true;
		}
	}

	private void dispatchAction(byte type, boolean state)
	{

		switch (type)
		{
		case 9:
			if (state)
			{
				SoundPlayer.getInstance().playSound((byte) 6, GameState.getInstance().noticeSound);
			}
			else
			{
				SoundPlayer.getInstance().playSound((byte) 8, GameState.getInstance().noticeSound);
			}

			break;
		case 11:
			SoundPlayer.getInstance().playEffect((byte) 0);
			break;
		case 13:
			SoundPlayer.getInstance().playSound(GameState.getInstance().alertSound, (byte) 4);
			break;
		}
	}

	public void drawNumber(Graphics g, int a, int b, int x, int y, int align)
	{
		// a must be non-negative, since each character is read as a digit. Glyphs are 3 px wide at
		// source x digit*3, spaced 4 px apart. The decimal point is the 1 px glyph at source x 30.
		// A negative b means no fraction.
		StringBuffer buf1 = new StringBuffer(Integer.toString(a));
		StringBuffer buf2 = null;
		int codeOfZero = -1;
		int charCodeOfZero = 48;//数字“0”码值
		int num1;//数值1
		int num2 = -1;//数值2
		int offX = x;//显示开始X坐标
		// Anchor 1 is HCENTER and 8 is RIGHT in Graphics. The start is moved left by 4 or 7 px per
		// digit, and 0x10 adds TOP.
		if (align == 1)//按对齐方式重新计算X坐标
		{
			offX -= buf1.length() * 4;
		}
		else if (align == 8)
		{
			offX -= buf1.length() * 7;
		}
		for (int i = 0; i < buf1.length(); i++) //绘制整部分
		{
			num1 = buf1.charAt(i) - charCodeOfZero;
			ImageDrawer.drawRegion(GameState.getInstance().digitImage, offX, y, (int) (num1 * 3.0F),
					0, 3, 5, 0, align | 0x10);
			offX += 4;
		}
		if (b >= 0)//有小数部分
		{
			ImageDrawer.drawRegion(GameState.getInstance().digitImage, offX, y, (int) (10.0F * 3.0F),
					0, 1, 5, 0, align | 0x10);
			offX += 1;
			buf2 = new StringBuffer(Integer.toString(b));
			int noth = -1;
			for (int i = 0; i < buf2.length(); i++) //绘制小数部分
			{
				num2 = buf2.charAt(i) - charCodeOfZero;
				ImageDrawer.drawRegion(GameState.getInstance().digitImage, offX, y, (int) (num2 * 3.0F),
						0, 3, 5, 0, align | 0x10);
				offX += 4;
			}
		}

	}

	public void drawSpriteNumber(Graphics g, int a, int x, int y, byte flag, ImageSprite sprite)
	{
		StringBuffer buf1 = new StringBuffer(Integer.toString(a));
		StringBuffer buf2 = null;
		int codeOfZero = -1;
		int charCodeOfZero = 48;//数字“0”码值
		int num1;//数值1
		int num2 = -1;//数值2
		// Starts 7 px left of x per digit. Only flags 1 to 4 advance between digits. Flags 3 and 4
		// also draw frame 10, 14 px before the first digit.
		int offX = x - buf1.length() * 7;//显示开始X坐标
		if (3 == flag || 4 == flag) {
			sprite.drawFrame(g, 10, 0, offX - 14, y);
		}
		for (int i = 0; i < buf1.length(); i++) //绘制整部分
		{
			num1 = buf1.charAt(i) - charCodeOfZero;
			sprite.drawFrame(g, num1, 0, offX, y);
			if (2 == flag) {
				offX += 16;
			} else if (1 == flag) {
				offX += 19;
			} else if (3 == flag || 4 == flag) {
				offX += 12;
			}
		}
	}

	public void drawSpriteAt(Graphics g, int index, int x, int y, ImageSprite sprite)
	{
		sprite.drawFrame(g, index, 0, x, y);
	}

	public void drawDigits(Graphics canvas, int num, int x, int y)
	{
		StringBuffer buf1 = new StringBuffer(Integer.toString(num));
		StringBuffer buf2 = null;
		int codeOfZero = -1;
		int charCodeOfZero = 48;//数字“0”码值
		int num1;//数值1
		int num2 = -1;//数值2
		int offX = x;//显示开始X坐标
		for (int i = 0; i < buf1.length(); i++) //绘制整部分
		{
			num1 = buf1.charAt(i) - charCodeOfZero;
			// 4 | 0x10 is LEFT | TOP, so the digits grow rightward from x.
			ImageDrawer.drawRegion(GameState.getInstance().digitImage, offX, y, (int) (num1 * 3.0F),
					0, 3, 5, 0, 4 | 0x10);
			offX += 4;
		}
	}
}
