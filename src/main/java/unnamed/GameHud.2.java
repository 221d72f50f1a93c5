package unnamed;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * HUD for the game screen: radar, bottom progress bar, skill bar, touch buttons, gauges and status
 * bars. Layout fields are set in loadHudSprites and read by the draw methods.
 */
public class GameHud implements Tickable, Drawable {
  StringTable uiDict = new StringTable("GameUIDict.bin");
  StringTable roleDict = new StringTable("ORoleDict.bin");
  /**
   * Instance initialisers run in textual order, so uiDict must stay declared above these two
   * fields or getString would run on null.
   */
  private final String titleText2 = uiDict.getString(1);
  public final String titleText = uiDict.getString(10);
  private static GameHud instance;
  private boolean dirty = false;
  public byte mode = 0;
  private short[] activeEffects;
  private byte lastHeight = 0;
  public byte activeBar;
  private Image cacheImage;
  public Image backBuffer;
  private int cellCols = 0;
  private int cellRows = 0;
  private int frameTick = 0;
  public byte panelHeight2;
  public short labelX;
  public byte offsetY;
  public byte columns;
  public byte rows;
  public byte slotHeight;
  public byte innerPad;
  public short barX;
  public short iconWidth;
  AnimatedSprite owner;
  AnimatedSprite itemRenderer;
  AnimatedSprite frameSprite;
  public AnimatedSprite touchSprite;
  private String touchKey = "touch";
  private int topBase;
  private int roleY;
  public int buttonX;
  public int bottomY;
  private int secondButtonX;
  private int sideButtonX;
  private int closeButtonX;
  private int closeButtonY;
  private int helpButtonX;
  private int bottomRowY;
  AnimatedSprite[] radarIcons;
  public AnimatedSprite[] cursorFrames;
  private int drawerOffset;
  public AnimatedSprite levelSprite;
  private String levelKey = "playerlevelnum";
  private byte hudAlpha = 38;

  // Draws the whole radar: frame, route points, structures, creatures, actors and the clock.
  private void drawRadar(Graphics graphics, int x, int y){
        // Advances once per radar draw. drawRadarPoints uses it as the blink clock.
        ++this.frameTick;
        this.drawRadarFrame(graphics, x, y);
        this.drawRadarPoints(graphics, x, y);
        this.drawRadarStructures(graphics, x, y);
        this.drawRadarCreatures(graphics, x, y);
        this.drawRadarActors(graphics, x, y);
        this.drawRadarTimer(graphics, x, y);
    }

    public Image buildMapImage(){
        // One radar pixel per 16 map pixels. For example, a map 480 pixels wide gives 30 columns.
        this.cellCols = GameState.getInstance().pixelWidth / 16;
        this.cellRows = GameState.getInstance().pixelHeight / 16;
        // Two extra columns of width, because renderMapTiles shifts every tile pixel one column
        // right (x + j + 1).
        this.cacheImage = Image.createImage(this.cellCols + 2, this.cellRows);
        this.renderMapTiles(this.cacheImage.getGraphics(), 0, 0);
        return this.cacheImage;
    }

    public void updateRadarIcons(){
        if (this.radarIcons == null) {
            return;
        }
        // Fixed at 5 to match the array size created in loadHudSprites.
        for (int i = 0; i < 5; ++i) {
            this.radarIcons[i].advance();
        }
    }

    private void drawRadarPoints(Graphics graphics, int x, int y){
        // blinking colour for the path dots
        if (this.frameTick % 8 > 4) {
            graphics.setColor(15982228);
        } else {
            graphics.setColor(15584346);
        }
        if (GameMap.getInstance().carryPath != null) {
            for (byte b = 0; b < GameMap.getInstance().carryPath.length; ++b) {
                graphics.fillRect(x + GameMap.getInstance().carryPath[b][0], y + GameMap.getInstance().carryPath[b][1], 2, 2);
            }
        }
        if (GameMap.getInstance().labelTable != null) {
            Enumeration enumeration = GameMap.getInstance().labelTable.keys();
            while (enumeration.hasMoreElements()) {
                // Keys are Short. Element [2] of each short[] value indexes jumpPoints and
                // jumpPointTypes.
                short key = (Short) enumeration.nextElement();
                short index = ((short[]) GameMap.getInstance().labelTable.get(new Short(key)))[2];
                short pointX = GameMap.getInstance().jumpPoints[index][0];
                short pointY = GameMap.getInstance().jumpPoints[index][1];
                byte type = GameMap.getInstance().jumpPointTypes[index];
                if (type == 0) {
                    this.radarIcons[0].drawAt(graphics, x + pointX, y + pointY);
                    continue;
                }
                if (type == 1) {
                    this.radarIcons[1].drawAt(graphics, x + pointX, y + pointY);
                    continue;
                }
                if (type == 2) {
                    this.radarIcons[2].drawAt(graphics, x + pointX, y + pointY);
                    continue;
                }
                // Only types 0..3 get an icon. Type 3 is drawn 2 pixels further left than the
                // others.
                if (type != 3) continue;
                this.radarIcons[3].drawAt(graphics, x + pointX - 2, y + pointY);
            }
        }
    }

    private void renderMapTiles(Graphics graphics, int x, int y){
        this.cellCols = GameState.getInstance().pixelWidth / 16;
        this.cellRows = GameState.getInstance().pixelHeight / 16;
        ImageDrawer.drawPattern(graphics, (byte) 1, x, y, this.cellCols, this.cellRows);
        // blocked tiles are marked with one pixel each
        for (int i = 0; i < GameMap.getInstance().tileMap.length; ++i) {
            // Row 0's length is used for every row, so tileMap must be rectangular.
            for (int j = 0; j < GameMap.getInstance().tileMap[0].length; ++j) {
                // Only negative tile values get a pixel. Zero and positive values keep the
                // background pattern.
                if (GameMap.getInstance().tileMap[i][j] >= 0) continue;
                graphics.setColor(7175012);
                graphics.fillRect(x + j + 1, y + i, 1, 1);
            }
        }
    }

    private void drawRadarFrame(Graphics graphics, int x, int y){
        this.cellCols = GameState.getInstance().pixelWidth / 16;
        this.cellRows = GameState.getInstance().pixelHeight / 16;
        // The frame extends 2 pixels past the map on every side, hence the +2 +2 on both sizes.
        ImageDrawer.drawGradientRect(x - 2, y - 2, this.cellCols + 2 + 2, this.cellRows + 2 + 2, new int[]{5845015, 15463901, 14976785}, false);
        if (this.backBuffer != null) {
            graphics.drawImage(this.backBuffer, x, y, 0);
        }
        // Anchor 24 is TOP|RIGHT, so the level name is right-aligned 2 pixels from the screen
        // edge, just below the radar frame.
        TextRenderer.drawText(graphics, GameMap.getInstance().levelName, Fonts.screenWidth - 2, this.cellRows + 2 + 2, 16777214, 6693397, 24);
    }

    private void drawRadarStructures(Graphics graphics, int x, int y){
        // The caller's colour is restored at the end so the structure colour does not leak into
        // later drawing.
        int color = graphics.getColor();
        graphics.setColor(16701448);
        if (GameState.getInstance().structures != null && !GameState.getInstance().structures.isEmpty()) {
            Enumeration enumeration = GameState.getInstance().structures.elements();
            while (enumeration.hasMoreElements()) {
                Structure st = (Structure) enumeration.nextElement();
                graphics.fillRect(x + st.tileX, y + st.tileY, 2, 2);
                // Every structure gets a dot. The icon is added only when it is visible and its
                // stage is 1, 2 or 3.
                if (!st.visible || st.stage <= 0 || st.stage >= 4) continue;
                this.radarIcons[4].drawSequence(graphics, st.iconIndex, 0, x + st.tileX, y + st.tileY);
            }
        }
        graphics.setColor(color);
    }

    private void drawRadarCreatures(Graphics graphics, int x, int y){
        graphics.setColor(15807279);
        if (GameState.getInstance().creatures == null || GameState.getInstance().creatures.isEmpty()) {
            return;
        }
        Enumeration enumeration = GameState.getInstance().creatures.elements();
        while (enumeration.hasMoreElements()) {
            Creature creature = (Creature) enumeration.nextElement();
            if (creature == null) continue;
            graphics.fillRect(x + creature.tileX, y + creature.tileY, 2, 2);
        }
    }

    private void drawRadarActors(Graphics graphics, int x, int y){
        // Nothing is drawn unless mapActors and monsters are both non-empty and markers are
        // enabled, even though only monsters is iterated.
        if (GameState.getInstance().mapActors == null || GameState.getInstance().mapActors == null || GameState.getInstance().mapActors.isEmpty() || GameState.getInstance().mapActors == null || !Settings.showMarkers || GameState.getInstance().monsters == null || GameState.getInstance().monsters.isEmpty()) {
            return;
        }
        Vector vector = GameState.getInstance().monsters;
        for (int i = 0; i < vector.size(); ++i) {
            MapActor actor = (MapActor)vector.elementAt(i);
            if (actor == null) continue;
            // Actors on another side get a dot at their own tile. Every same-side entry instead
            // redraws the player's marker, coordinates and icon.
            if (actor.side != PlayerCharacter.instance.side && Settings.showMarkers) {
                // actors that appear in the slot list get a different colour
                boolean inSlots = false;
                if (GameState.getInstance().slots != null) {
                    Enumeration enumeration = GameState.getInstance().slots.elements();
                    while (enumeration.hasMoreElements()) {
                        // An actor counts as listed when a slot packet's name equals the actor's
                        // id.
                        if (!((Packet)enumeration.nextElement()).name.equals(actor.id)) continue;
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
            // Second text line under the radar: the level name is at offset 0 and this one is at
            // one labelGap.
            TextRenderer.drawText(graphics, new StringBuffer().append("(").append(playerX).append(",").append(playerY).append(")").toString(), Fonts.screenWidth - 2, this.cellRows + 2 + 2 + Fonts.labelGap, 16777214, 6693397, 24);
            this.radarIcons[4].drawAt(graphics, x + PlayerCharacter.instance.tileX, y + PlayerCharacter.instance.tileY);
        }
    }

    private void drawRadarTimer(Graphics graphics, int x, int y){
        // The clock stays hidden until one full second has elapsed.
        if (GameState.elapsedMs / 1000L <= 0L) {
            return;
        }
        // The long is narrowed to int before dividing. A value that wraps negative is caught by
        // the check below and hides the clock.
        int seconds = (int)GameState.elapsedMs / 1000;
        short minutes = (short)(seconds / 60);
        // For example, 125 s gives minutes 2 and seconds 5.
        byte secondsOfMinute = (byte)(seconds % 60);
        if (minutes < 0 || secondsOfMinute < 0 || GameState.clockImage == null) {
            return;
        }
        String text = new StringBuffer().append(MathUtil.pad(minutes, 2)).append(":").append(MathUtil.pad(secondsOfMinute, 2)).toString();
        int textWidth = Fonts.font.stringWidth(text);
        int right = Fonts.screenWidth - 2;
        // Third text line under the radar, two labelGaps below the level name.
        int textY = this.cellRows + 2 + 2 + 2 * Fonts.labelGap;
        // The clock image is anchored top-right, 2 pixels left of the text, so it sits just before
        // the time.
        graphics.drawImage(GameState.clockImage, Fonts.screenWidth - 2 - textWidth - 2, textY, 24);
        TextRenderer.drawText(graphics, text, Fonts.screenWidth - 2, textY, 15326509, 7290894, 24);
    }

    // Loads the HUD sprites and lays out the HUD positions.
    private void loadHudSprites(){
        ResourceLoader.initialize();
        this.cursorFrames = new AnimatedSprite[2];
        this.touchSprite = ResourceLoader.loadSprite(3, ResourceLoader.buildKey(this.touchKey, this.touchKey), this.touchKey, this.touchKey, Fonts2.defaultGroup());
        this.levelSprite = ResourceLoader.loadSprite(3, ResourceLoader.buildKey(this.levelKey, this.levelKey), this.levelKey, this.levelKey, "ingame");
        for (int i = 0; i < this.cursorFrames.length; ++i) {
            this.cursorFrames[i] = ResourceLoader.loadSprite(3, ResourceLoader.buildKey("skillbar", new StringBuffer().append(i).append("skillbar").toString()), "skillbar", "skillbar", Fonts2.skillGroup());
        }
        // The two cursor sprites share one resource and differ only in their state, 1 or 2.
        this.cursorFrames[0].setState(1);
        this.cursorFrames[1].setState(2);
        this.owner = ResourceLoader.loadSprite(3, ResourceLoader.buildKey("role", "role"), "role", "role", "ui");
        this.itemRenderer = ResourceLoader.loadSprite(3, ResourceLoader.buildKey("team", "team"), "team", "team", "ui");
        this.frameSprite = ResourceLoader.loadSprite(3, ResourceLoader.buildKey("monsterhead", "monsterhead"), "monsterhead", "monsterhead", "ui");
        // Radar icons are loaded once. Later calls keep the existing sprites and their animation
        // states 6..10.
        if (this.radarIcons == null) {
            this.radarIcons = new AnimatedSprite[5];
            for (int i = 0; i < this.radarIcons.length; ++i)
                this.radarIcons[i] = ResourceLoader.loadSprite(3, ResourceLoader.buildKey("radaricon", new StringBuffer().append(i).append("").toString()), "radaricon", "radaricon", "ingame");
            for (int i = 0; i < 5; ++i) {
                this.radarIcons[i].setState(6 + i);
            }
        }
        this.rows = 18;
        this.slotHeight = 18;
        this.innerPad = 1;
        this.panelHeight2 = Fonts.lineHeight;
        this.columns = 0;
        this.labelX = 19;
        this.iconWidth = 170;
        // Centres nine slots of width 18 + columns, minus one trailing gap, then adds 9. With
        // columns 0 on a 240-wide screen: (240 - 162) >> 1 = 39, plus 9 = 48.
        this.barX = (short)((Fonts.screenWidth - ((18 + this.columns) * 9 - this.columns) >> 1) + 9);
        this.topBase = 26;
        this.buttonX = this.topBase + 10;
        // Sits above the bottom text line, the skill bar and fixed margins. For example, height
        // 320 and lineHeight 12 give 262.
        this.bottomY = Fonts.screenHeight - Fonts.lineHeight - 18 - 16 - 5 - 7;
        this.roleY = this.bottomY - 32 - 5;
        this.closeButtonX = Fonts.screenWidth - 10 - 16;
        this.closeButtonY = this.roleY;
        this.helpButtonX = this.closeButtonX - 10;
        this.bottomRowY = this.bottomY;
        this.secondButtonX = this.buttonX + 32 + 5;
        this.sideButtonX = this.helpButtonX - 32 - 5;
        this.offsetY = -16;
    }

    private void updateSkillBarFrames(){
        if (this.cursorFrames == null) {
            return;
        }
        this.cursorFrames[0].advance();
        this.cursorFrames[1].advance();
    }

    // Draws the skill bar, the segmented progress bar at the bottom and the touch buttons.
    private void drawBottomBar(Graphics graphics){
        int barTop = Fonts.screenHeight - Fonts.lineHeight;
        // The cursor is painted before the skill bar, so the bar's frames lie over it.
        this.drawSkillBarCursor(graphics, this.barX, barTop + 2 + 18 + this.drawerOffset - Fonts.margin);
        this.drawSkillBar(graphics, this.barX, barTop + this.drawerOffset, this.activeBar);
        int marginTop = barTop - Fonts.margin;
        ImageDrawer.drawGradientRect(0, Fonts.screenHeight - Fonts.lineHeight, Fonts.screenWidth - 0, Fonts.lineHeight, new int[]{7292680, 7292680}, true);
        int segments = 10;
        // Widened to long so gold * 10 cannot overflow int. attackPower must not be zero. For
        // example, gold 30 and attackPower 120 give 2 filled segments.
        byte filled = (byte)(int)((long)segments * PlayerCharacter.instance.gold / PlayerCharacter.instance.attackPower);
        if (filled >= segments) {
            filled = (byte) segments;
        }
        // Ten segments with 3-pixel gaps. On a 240-wide screen: (240 - 27) / 10 = 21 pixels each,
        // and startX is then (240 - 237) / 2 = 1.
        byte segmentWidth = (byte)((Fonts.screenWidth - 3 * (segments - 1) - 0) / segments);
        short segmentHeight = (short)(Fonts.lineHeight - 2);
        short startX = (short)((Fonts.screenWidth - ((segmentWidth + 3) * segments - 3)) / 2 + 0);
        graphics.setColor(3547651);
        short segX = startX;
        for (int i = 0; i < segments; ++i) {
            graphics.fillRect(segX, Fonts.screenHeight - segmentHeight - 1, segmentWidth, segmentHeight);
            segX += 3 + segmentWidth;
        }
        // Adds one gap per filled segment to the proportional width. For example, 240 wide with
        // gold 30 of 120: 2 * 3 + 210 * 30 / 120 = 58.
        int fillWidth = (int)(filled * 3 + (long)(Fonts.screenWidth - segments * 3) * PlayerCharacter.instance.gold / PlayerCharacter.instance.attackPower);
        // At or above attackPower no fill is drawn, leaving the bar empty rather than full.
        if (PlayerCharacter.instance.gold >= PlayerCharacter.instance.attackPower) {
            fillWidth = 0;
        }
        if (fillWidth > 0) {
            graphics.setColor(16770198);
            graphics.fillRect(startX, Fonts.screenHeight - Fonts.lineHeight + 1, fillWidth, segmentHeight);
            graphics.setColor(12156208);
            graphics.drawLine(startX, Fonts.screenHeight - Fonts.lineHeight + 1, fillWidth - startX, Fonts.screenHeight - Fonts.lineHeight + 1);
            graphics.setColor(16500270);
            graphics.drawLine(startX, Fonts.screenHeight - Fonts.lineHeight + 2, fillWidth - startX, Fonts.screenHeight - Fonts.lineHeight + 2);
        }
        // gaps between the segments
        graphics.setColor(7292680);
        short gapX = startX;
        // Painted after the fill so the gap colour cuts the fill into segments. Moving this loop
        // earlier would give one continuous strip.
        for (int i = 0; i < segments; ++i) {
            graphics.fillRect(gapX + segmentWidth, Fonts.screenHeight - segmentHeight - 1, 3, segmentHeight);
            gapX += 3 + segmentWidth;
        }
        // Touch buttons appear only when the context enables side buttons.
        if (GameContext.getInstance().showSideButtons) {
            this.touchSprite.drawSequence(graphics, 2, 0, this.buttonX, this.bottomY);
            this.touchSprite.drawSequence(graphics, 5, 0, this.secondButtonX, this.bottomY);
            this.touchSprite.drawSequence(graphics, 3, 0, this.sideButtonX, this.bottomRowY);
            this.touchSprite.drawSequence(graphics, 4, 0, this.helpButtonX, this.bottomRowY);
        }
    }

    public void drawSkillBarCursor(Graphics graphics, int x, int y){
        this.drawSkillBarCursor(graphics, x, y, (byte) -1);
    }

    // A negative bar index means the currently active bar.
    public void drawSkillBarCursor(Graphics graphics, int x, int y, byte bar){
        if (bar < 0) {
            bar = this.activeBar;
        }
        if (bar == 0) {
            // Only bar 0 uses the x argument. Other bars always use barX. The offset (18 +
            // columns) * 8 puts the cursor past the eighth slot.
            this.cursorFrames[0].drawAt(graphics, x + (18 + this.columns) * 8, y);
        } else {
            this.cursorFrames[1].drawAt(graphics, this.barX + (18 + this.columns) * 8, y);
        }
    }

    private void drawRoleGaugeLeft(Graphics graphics, int value, int max, int x, int y){
        if (value >= 0) {
            int width = 12;
            int height = 25;
            // The fill's top drops as value shrinks. For example, value 50 of max 100 gives 3 +
            // (25 - 12) = 16. A max of 0 throws.
            ImageDrawer.drawBox(2 + x, 3 + (height - value * height / max), width, height);
            this.owner.drawSequence(graphics, 1, 0, x, y);
            // Resets the clip to the whole screen for whatever draws next.
            graphics.setClip(0, 0, Fonts.screenWidth, Fonts.screenHeight);
        }
    }

    private void drawRoleGaugeRight(Graphics graphics, int value, int max, int x, int y){
        // Unlike the left gauge, a value of 0 draws nothing here.
        if (value > 0) {
            int width = 12;
            int height = 25;
            ImageDrawer.drawBox(28 + x, 3 + (height - value * height / max), width, height);
            this.owner.drawSequence(graphics, 2, 0, x, y);
            graphics.setClip(0, 0, Fonts.screenWidth, Fonts.screenHeight);
        }
    }

    private void drawTeamGaugeLeft(Graphics graphics, int value, int max, int x, int y){
        if (value >= 0) {
            int width = 11;
            int height = 24;
            ImageDrawer.drawBox(x, y + (height - value * height / max), width, height);
            this.itemRenderer.drawSequence(graphics, 1, 0, x, y);
            graphics.setClip(0, 0, Fonts.screenWidth, Fonts.screenHeight);
        }
    }

    private void drawTeamGaugeRight(Graphics graphics, int value, int max, int x, int y){
        if (value > 0) {
            int width = 11;
            int height = 24;
            ImageDrawer.drawBox(24, y + (height - value * height / max), width, height);
            this.itemRenderer.drawSequence(graphics, 2, 0, x, y);
            graphics.setClip(0, 0, Fonts.screenWidth, Fonts.screenHeight);
        }
    }

    // Draws the slot frames, the slot icons with their cooldown covers and the slot tiles.
    public void drawSkillBar(Graphics graphics, int x, int y, byte bar){
        int slotX = x;
        // Eight slot frames spaced rows + columns apart, which is 18 with the values set in
        // loadHudSprites.
        for (byte i = 0; i < 8; ++i) {
            this.cursorFrames[0].drawSequence(graphics, 0, 0, slotX, y + 2);
            slotX += this.rows + this.columns;
        }
        // Icons start half a slot, less one pixel, left of the frames, and sit 18 pixels above
        // them.
        int iconLeft = x - (this.rows / 2 - 1);
        y -= 18;
        int rowLeft = iconLeft;
        for (byte i = 0; i < 8; ++i) {
            int cover;
            // Each bar owns 13 consecutive slotData entries. For example, bar 1 with skill slot 4
            // reads entry 17.
            int slot = GameContext.getInstance().skillSlots[i] + bar * 13;
            try {
                if (GameState.getInstance().slotData[slot][4] == 2) {
                    int iconX = iconLeft + i * (this.rows + this.columns) + this.innerPad;
                    // The icon is loaded on first use and then reused. An id of 0 or less never
                    // loads, and drawImage gets whatever iconCache holds.
                    if (GameState.getInstance().iconCache[slot] == null && GameState.getInstance().slotIds[slot] > 0) {
                        GameState.getInstance().iconCache[slot] = ResourceLoader.loadImage(new StringBuffer().append(GameState.getInstance().slotIds[slot]).append("").toString(), Fonts2.itemGroup());
                    }
                    ImageDrawer.drawImage(GameState.getInstance().iconCache[slot], iconX - 1, y + 1, 20);
                    InventoryItem item = (InventoryItem) GameState.getInstance().inventory.elementAt(GameState.getInstance().slotData[slot][3]);
                    // The item's own timer is shown only while it is at least the global
                    // skillDelay. Otherwise the global delay is drawn, scaled to 1500 ms.
                    if (item.remaining > 0 && item.remaining >= PlayerCharacter.instance.skillDelay) {
                        // The cover grows from the bottom of the 16-pixel icon. For example, 750
                        // ms left of 1500 gives 8 pixels.
                        cover = item.remaining * 16 / item.maxDuration;
                        ImageDrawer.fillRect(iconX - 1, y + 16 - cover + 1, 16, cover, -1721473948);
                        continue;
                    }
                    if (PlayerCharacter.instance.skillDelay > 0) {
                        cover = PlayerCharacter.instance.skillDelay * 16 / 1500;
                        ImageDrawer.fillRect(iconX - 1, y + 16 - cover + 1, 16, cover, -1721473948);
                    }
                    continue;
                }
                if (GameState.getInstance().slotData[slot][4] == 3) {
                    int iconX = rowLeft + i * (this.rows + this.columns) + this.innerPad;
                    if (GameState.getInstance().iconCache[slot] == null && GameState.getInstance().slotIds[slot] > 0) {
                        GameState.getInstance().iconCache[slot] = ResourceLoader.loadImage(new StringBuffer().append(GameState.getInstance().slotIds[slot]).append("").toString(), Fonts2.itemGroup());
                    }
                    ImageDrawer.drawImage(GameState.getInstance().iconCache[slot], iconX - 1, y + 1, 20);
                    if (GameState.getInstance().slotData[slot][1] > 0 && GameState.getInstance().slotData[slot][1] >= PlayerCharacter.instance.cooldownMs) {
                        cover = GameState.getInstance().slotData[slot][1] * 16 / GameState.getInstance().slotData[slot][2];
                        ImageDrawer.fillRect(iconX - 1, y + 16 - cover + 1, 16, cover, -1721473948);
                    } else if (PlayerCharacter.instance.cooldownMs > 0) {
                        cover = PlayerCharacter.instance.cooldownMs * 16 / 1500;
                        ImageDrawer.fillRect(iconX - 1, y + 16 - cover + 1, 16, cover, -1721473948);
                    }
                    // A fifth-field value of 0 overlays the lock pattern on the icon.
                    if (GameState.getInstance().slotData[slot][5] == 0) {
                        ImageDrawer.drawPattern(GameContext.lockIcon, (byte) 2, iconX - 1, y + 1 + 1, 16, 16);
                        continue;
                    }
                    continue;
                }
                // Type 1 slots are drawn only when field 0 is non-zero. Every other type is
                // skipped.
                if (GameState.getInstance().slotData[slot][4] != 1 || GameState.getInstance().slotData[slot][0] == 0) continue;
                int iconX = rowLeft + i * (this.rows + this.columns) + this.innerPad;
                if (GameState.getInstance().iconCache[slot] == null && GameState.getInstance().slotIds[slot] > 0) {
                    GameState.getInstance().iconCache[slot] = ResourceLoader.loadImage(new StringBuffer().append(GameState.getInstance().slotIds[slot]).append("").toString(), Fonts2.effectGroup());
                }
                ImageDrawer.drawImage(GameState.getInstance().iconCache[slot], iconX - 1, y + 1, 20);
            }
            catch (Exception exception) {
                exception.printStackTrace();
                continue;
            }
        }
        slotX = rowLeft;
        // Nine tiles against eight slots, so skillSlots needs at least 9 entries.
        for (byte i = 0; i < 9; ++i) {
            int tileX = slotX + i * (this.rows + this.columns) + this.innerPad;
            this.renderTile(graphics, GameContext.getInstance().skillSlots[i], tileX - 1, y + 2);
        }
    }

    public void drawSmallBar(Graphics graphics, int x, int y, int value, int max, int topColor, int bottomColor){
        // Centres the 25-pixel bar on x and places it 5 pixels above y.
        x -= 12;
        y -= 5;
        graphics.setColor(14540253);
        graphics.fillRect(x, y, 25, 2);
        graphics.setColor(7816243);
        graphics.drawRect(x - 1, y - 1, 26, 3);
        if (value > 0) {
            // For example, value 50 of max 100 fills 12 of 24 pixels.
            int fill = value * 24 / max;
            graphics.setColor(topColor);
            graphics.drawLine(x, y, x + fill, y);
            graphics.setColor(bottomColor);
            graphics.drawLine(x, y + 1, x + fill, y + 1);
        }
    }

    private void drawSlotList(Graphics graphics){
        short y = 34;
        if (GameState.getInstance().slotIndices == null) {
            return;
        }
        for (byte b = 0; b < GameState.getInstance().slotIndices.length; ++b) {
            byte index = GameState.getInstance().slotIndices[b];
            Packet packet = (Packet) GameState.getInstance().slots.elementAt(index);
            this.drawItemRow(graphics, packet, (short) 1, y, (byte) 20);
            // No amount digits for kind 1 or for an amount of -1.
            if (packet.kind != 1 && packet.amount != -1) {
                this.drawDigits(graphics, packet.amount, 1, y);
            }
            y += 34;
        }
    }

    private void drawStateIcons(Graphics graphics, int x, int y){
        Object object = null;
        Object object2 = null;
        if (this.activeEffects == null) {
            return;
        }
        for (int i = 0; i < this.activeEffects.length; ++i) {
            Image image = this.getStateImage(this.activeEffects[i]);
            if (image != null) {
                ImageDrawer.drawImage(image, x, y, 20);
            }
            // Advances even when there is no image, so each effect keeps a fixed 10-pixel
            // position.
            x += 10;
        }
    }

    // Bar growing leftwards from x.
    private void drawHpBar(Graphics graphics, int value, int max, int x, int y){
        // Zero draws nothing at all, not even the background box.
        if (value == 0) {
            return;
        }
        int width = 39;
        // For example, value 20 of max 40 fills 19 of 39 pixels, drawn leftwards from x.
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
    private void drawMpBar(Graphics graphics, int value, int max, int x, int y){
        // Zero draws nothing at all, not even the background box.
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
}
