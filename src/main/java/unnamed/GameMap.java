/*
 * Holds the state of one tile map and draws it. The state covers a grid of tile codes, buildings
 * grouped by row, transport labels and a carry path stamped into that grid, and a window of
 * visible tiles over a bitmap of 16-pixel tiles whose origin lives in GameState bitmapX and
 * bitmapY. The object registers itself as a shared instance, and several methods read fields
 * through getInstance rather than this. init must run first, since it sizes the grid and the view
 * that setLabels, setCarryPath, setTile and the scroll code index. centerOn then fixes the tile
 * window, scrollBy shifts it, and the per-row paint methods cull buildings and labels against it.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMap {
   /**
    * The most recently constructed map; dispose sets it back to null.
    */
   private static GameMap instance;
   public byte status = 0;
   public short mapId;
   public short backgroundX;
   public boolean backgroundEnabled;
   public short offsetX;
   public short offsetY;
   public boolean offsetEnabled;
   public short[][] worldMapPoints;
   public short[] worldMapIds;
   public Vector worldMapNames;
   public String mapName;
   public short[][] areaMapPoints;
   public short[] areaMapNumbers;
   public Vector areaMapNames;
   public String areaMapTitle;
   public short mapCode;
   public byte areaId;
   public byte objectiveType;
   public int numberOfBubbles;
   public String caption;
   public byte zoneType;
   public byte primaryFlag;
   public byte secondaryFlag;
   public Image mapBackgroundImage;
   public short[] buildingIds;
   public Image[] buildingImages;
   public Image overlayImage;
   public short cX = 0;
   public short cY = 0;
   public short layoutHeight = 176;
   private boolean buildingsLoaded;
   public short[][] buildingSizes;
   private Animation labelAnimation;
   public String[] transportSubNames;
   private int labelTextOffset = 72;
   public Image carryImage;
   public Image mapTempImage;
   public Graphics mapGraphics;
   public short viewWidth;
   public short viewHeight;
   public byte[] ruleBytes;
   /**
    * One transform byte per tile, indexed [row][column] and filled row by row in setTileGrid;
    * paintBuildings passes it to drawRegion, or 0 when the grid was never set.
    */
   private byte[][] tileTransforms;
   public byte[] groundTiles;
   /**
    * One entry per building, in the order of setBuildings input: [0] is its column and [1] is its
    * index into buildingIds, buildingImages and buildingSizes.
    */
   private short[][] buildingEntries;
   private short[][] buildingRows;
   /**
    * Indexed [row][column]. Negative values block movement, carry path tiles hold 101 upward, and
    * label tiles hold 201 upward, with 10000 added while a label is inactive.
    */
   public short[][] tileCodes;
   public byte[][] blockedTiles;
   public byte[][] effectCounts;
   public byte[][] tileAttributes;
   public boolean hasLabels;
   public boolean hasCarryPath;
   public byte[][] carryPath;
   public short[][] transportPoints;
   public byte[] transportTypes;
   public String[] transportNames;
   public byte mapWidth;
   public byte mapHeight;
   public short bitmapscale;
   public short xt;
   public short yt;
   public short wt;
   public byte visibleRows;
   public byte visibleColumns;
   /**
    * Pixel left and top of each 16x16 tile in the background image, numbered row by row across the
    * image, as filled by setMapImage.
    */
   private short[] tileLefts;
   private short[] tileTops;
   /**
    * Tile window currently in view. centerOn sets it, and the scroll methods shift both ends by
    * the same amount.
    */
   private byte firstColumn;
   private byte lastColumn;
   private byte firstRow;
   private byte lastRow;
   /**
    * The visible window widened by one tile on each side and clamped to 0 and mapHeight or
    * mapWidth; paintLabels and updateLabels cull against it.
    */
   public byte minRow;
   public byte maxRow;
   public byte minColumn;
   public byte maxColumn;
   public byte zoomLevel;
   public byte useBucket;
   public short auxValue;
   /**
    * Maps a label group (as a Short) to its anchor point {column, row, label index}.
    * rebuildLabelAnchors only adds or overwrites keys; clearAll empties the table.
    */
   public Hashtable labelAnchors = new Hashtable(1);
   // Level header (PacketProcessor.readLevelHeader): bonus, tile image id, player start tile, phase.
   public short bonus;
   public short tileImageId;
   public byte startColumn;
   public byte startRow;
   public byte phase;
   // World-map state read by GameHud.isMapDataLoaded; worldMapArea is the area of the world map in
   // hand (0x2A17).
   public byte worldMapArea;
   public boolean worldMapLoaded;
   public boolean areaMapLoaded;
   // Building sheet (PacketHandler): image, its id, its size, and the extra rows buildings overhang.
   public Image buildingSheet;
   public short buildingSheetId;
   public short buildingSheetHeight;
   public short buildingSheetWidth;
   public byte buildingOverhangRows;
   // Counters of structures set up by GameHud.addNpc and of buildings shown by PacketHandler2.
   public int npcCount;
   public int shownBuildingCount;
   // World and area map headers (PacketHandler2).
   public short originX;
   public short originY;
   public short areaWidth;
   public short areaHeight;
   public short worldWidth;
   public short worldHeight;

   /**
    * Registers this object as the shared instance, replacing any earlier one.
    */
   public GameMap() {
      instance = this;
   }

   /**
    * Also drops the shared ImageBucket buffer so its memory can be reclaimed.
    */
   public void dispose() {
      instance = null;
      if(ImageBucket.buffer != null) {
         ImageBucket.buffer = null;
      }
   }

   public static GameMap getInstance() {
      return instance;
   }

   public void reset() {
      this.clearAll();
      this.caption = "";
   }

   /**
    * Must run before any setter that indexes tileCodes, since it allocates tileCodes as mapHeight rows
    * by mapWidth columns; it also replaces the shared entity table.
    */
   public void init(byte width, byte height) {
      this.mapWidth = width;
      this.mapHeight = height;
      // Must follow the two assignments above, because the bitmap size and the visible tile counts
      // are derived from mapWidth and mapHeight.
      this.updateBitmapSize(false);
      this.setTileCodes(new short[this.mapHeight][this.mapWidth]);
      // A new map starts with an empty entity table in the shared game state.
      GameState.getInstance().entities = new Hashtable(1);
      this.useBucket = 0;
      this.hasLabels = false;
      this.hasCarryPath = false;
      this.zoomLevel = 2;
   }

   /**
    * The bitmap measures 16 pixels per tile, and visibleColumns is the screen width in tiles
    * rounded up. For example, a width of 176 gives 11 columns and 180 gives 12. On a map smaller
    * than the screen, the count and the view size shrink to the map. The image bucket is rebuilt
    * afterwards, and recentering happens only when a player exists.
    */
   public void updateBitmapSize(boolean recenter) {
      this.viewWidth = Fonts.screenWidth;
      this.viewHeight = Fonts.screenHeight;
      GameState.getInstance().bitmapWidth = (short)(this.mapWidth * 16);
      GameState.getInstance().bitmapHeight = (short)(this.mapHeight * 16);
      // partialTile adds one column when the width does not end on a tile edge.
      this.visibleColumns = (byte)(this.viewWidth / 16 + this.partialTile(this.viewWidth));
      this.visibleRows = (byte)(this.viewHeight / 16 + this.partialTile(this.viewHeight));
      if(this.visibleRows > this.mapHeight) {
         this.visibleRows = this.mapHeight;
         this.viewHeight = (short)(this.mapHeight * 16);
      }

      if(this.visibleColumns > this.mapWidth) {
         this.visibleColumns = this.mapWidth;
         this.viewWidth = (short)(this.mapWidth * 16);
      }

      ImageBucket.rebuild();
      if(recenter && PlayerCharacter.instance != null) {
         this.centerOn(PlayerCharacter.instance.tileX, PlayerCharacter.instance.tileY);
      }

   }

   /**
    * Replacing the ground tile data makes the cached background bitmap stale, so it is rebuilt at
    * once.
    */
   public void setGroundTiles(byte[] bytes) {
      this.groundTiles = bytes;
      ImageBucket.rebuild();
   }

   public void setRuleBytes(byte[] bytes) {
      this.ruleBytes = bytes;
   }

   /**
    * The bytes are read row by row: with mapWidth 10, byte 13 goes to row 1, column 3. data may
    * hold at most mapWidth * mapHeight bytes, or the row index runs past the array.
    */
   public void setTileGrid(byte[] data) {
      this.tileTransforms = new byte[this.mapHeight][this.mapWidth];

      for(int index = 0; index < data.length; ++index) {
         this.tileTransforms[index / this.mapWidth][index % this.mapWidth] = data[index];
      }

   }

   /**
    * Triples must arrive grouped by row, because a row's start index is recorded only when the row
    * value changes. Any trailing values beyond a multiple of three are ignored, and empty input
    * leaves the previous buildings in place. Row values must be below mapHeight.
    */
   public void setBuildings(short[] data, byte imageCount, short[] buildingIds) {
      if(data.length == 0) {
         return;
      }

      // each entry is a (column, row, building id) triple
      short[][] entries = new short[data.length / 3][3];

      int index;
      for(index = 0; index < entries.length; ++index) {
         entries[index][0] = data[index * 3];
         entries[index][1] = data[index * 3 + 1];
         entries[index][2] = data[index * 3 + 2];
      }

      // For each row, [0] is the number of buildings and [1] is the index of that row's first
      // entry in buildingEntries.
      this.buildingRows = new short[this.mapHeight][2];
      this.buildingEntries = new short[entries.length][2];
      // Starting from the first entry's row means the first row keeps start index 0, which is
      // correct since its entries begin at 0.
      short previousRow = entries[0][1];

      for(index = 0; index < entries.length; ++index) {
         this.buildingRows[entries[index][1]][0] = (short)(this.buildingRows[entries[index][1]][0] + 1);
         if(previousRow != entries[index][1]) {
            this.buildingRows[entries[index][1]][1] = (short)index;
         }

         previousRow = entries[index][1];
         this.buildingEntries[index][0] = entries[index][0];

         // The building id is turned into its position in buildingIds. With duplicate ids the last
         // match wins, and an id with no match keeps index 0.
         for(byte id = 0; id < buildingIds.length; ++id) {
            if(entries[index][2] == buildingIds[id]) {
               this.buildingEntries[index][1] = id;
            }
         }
      }

      this.buildingsLoaded = true;
   }

   /**
    * Label tiles are written into tileCodes as 201 + label index. For example, label 3 becomes 204,
    * or 10204 while inactive. The same 10000 offset is added to the label's group in column 2.
    */
   public void setLabels(short[][] points, String[] names, byte[] types, byte[] active) {
      this.hasLabels = true;
      this.transportPoints = points;
      this.transportNames = names;
      this.transportTypes = types;

      // Each point is {column, row, group}, and index i in points, names, types and active
      // describe the same label.
      for(byte index = 0; index < names.length; ++index) {
         this.tileCodes[points[index][1]][points[index][0]] = (short)(index + 201);
         if(active[index] == 0) {
            // inactive labels are marked by an offset of 10000
            short[] row = this.tileCodes[points[index][1]];
            row[points[index][0]] = (short)(row[points[index][0]] + 10000);
            this.transportPoints[index][2] = (short)(this.transportPoints[index][2] + 10000);
         }
      }

      // The shared label animation starts playing here. The anchors are built last, because they
      // depend on the inactive offsets applied in the loop.
      this.labelAnimation = ResourceLoader.loadAnimation(3, "OutJumptransport2", "transport2", "transport2", "ingame");
      this.labelAnimation.play(0);
      this.rebuildLabelAnchors();
   }

   /**
    * Finds points whose stored group is group + 10000 and removes the offset from both the tile
    * code and the group. For example, with group 5, a stored 10005 becomes 5 and tile code 10204
    * becomes 204. Anchors are then rebuilt so the newly active group gets one. When no labels were
    * set, nothing happens.
    */
   public void activateLabels(short group) {
      if(this.transportPoints != null) {
         for(int index = 0; index < this.transportPoints.length; ++index) {
            if(this.transportPoints[index][2] == group + 10000) {
               short[] row = this.tileCodes[this.transportPoints[index][1]];
               row[this.transportPoints[index][0]] = (short)(row[this.transportPoints[index][0]] - 10000);
               row = this.transportPoints[index];
               row[2] = (short)(row[2] - 10000);
            }
         }

         this.rebuildLabelAnchors();
      }
   }

   /**
    * Each path entry is {column, row}; step i is written into tileCodes as 101 + i, so the first
    * step is 101 and the second 102.
    */
   public void setCarryPath(byte[][] path) {
      this.hasCarryPath = true;
      this.carryPath = path;

      for(byte index = 0; index < this.carryPath.length; ++index) {
         this.tileCodes[path[index][1]][path[index][0]] = (short)((byte)(index + 101));
      }

      this.carryImage = ResourceLoader.loadImage("carry", "ingame");
   }

   private void setTileCodes(short[][] map) {
      this.tileCodes = map;
   }

   /**
    * x is the column and y the row, matching the [row][column] layout of tileCodes.
    */
   public void setTile(short x, short y, short value) {
      this.tileCodes[y][x] = value;
   }

   /**
    * A null image keeps the current background, which must then already exist. The lookup tables
    * number tiles row by row. For example, a 64x32 image yields 8 tiles, and tile 5 has left 16
    * and top 16.
    */
   public void setMapImage(Image image) {
      if(image != null) {
         this.mapBackgroundImage = image;
      }

      int width = this.mapBackgroundImage.getWidth();
      int height = this.mapBackgroundImage.getHeight();
      int count = width * height / 16 / 16;
      this.tileLefts = new short[count];
      this.tileTops = new short[count];
      int index = 0;

      for(short top = 0; top < height; top = (short)(top + 16)) {
         for(short left = 0; left < width; left = (short)(left + 16)) {
            this.tileLefts[index] = left;
            this.tileTops[index] = top;
            ++index;
         }
      }

   }

   /**
    * Called when the tile image has arrived: the background bitmap is rebuilt from it.
    */
   public void setTileReady(boolean ready) {
      if(ready) {
         ImageBucket.rebuild();
      }
   }

   public void paintMap(Graphics graphics) {
      // The bucket draws the cached bitmap at the current scroll origin.
      ImageBucket.paint(graphics, GameState.getInstance().bitmapX, GameState.getInstance().bitmapY);
   }

   /**
    * Draws the buildings of one tile row, so the caller can interleave rows with other content.
    * Each building's y is the bottom edge of its row, (row + 1) * 16. Images are fetched lazily
    * the first time a building comes near the view.
    */
   public void paintBuildings(Graphics graphics, int row) {
      if(this.buildingsLoaded && this.buildingEntries != null) {
         for(int index = 0; index < this.buildingRows[row][0]; ++index) {
            short column = this.buildingEntries[this.buildingRows[row][1] + index][0];
            short building = this.buildingEntries[this.buildingRows[row][1] + index][1];
            short buildingId = getInstance().buildingIds[building];
            byte transform = this.tileTransforms != null?this.tileTransforms[row][column]:0;
            int x = column * 16;
            short width = this.buildingSizes[building][0];
            int y = (row + 1) * 16;
            short height = this.buildingSizes[building][1];
            // While a building's size is still unknown (width 0), a wide 200-pixel margin lets it
            // be loaded before it scrolls in; after that, its own width serves as the margin.
            short margin = width == 0?200:width;
            if(this.isRectOverlapping(x, width, y, height, margin, 0)) {
               Image image = ResourceLoader.loadImage(3, "/building/" + buildingId + ".png");
               // Sizes are refreshed only when a different image object arrives, so later frames
               // reuse the stored width and height.
               if(image != null && image != this.buildingImages[building]) {
                  this.buildingImages[building] = image;
                  this.buildingSizes[building][0] = (short)this.buildingImages[building].getWidth();
                  this.buildingSizes[building][1] = (short)this.buildingImages[building].getHeight();
                  width = this.buildingSizes[building][0];
                  height = this.buildingSizes[building][1];
               }

               // Drawn only when an image is present and the rectangle overlaps the view with no
               // extra margin.
               if(this.buildingImages[building] != null && this.isRectOverlapping(x, width, y, height, 0, 0)) {
                  ImageDrawer.drawRegion(this.buildingImages[building], column * 16 - GameState.getInstance().bitmapX, (row + 1) * 16 - GameState.getInstance().bitmapY, 0, 0, width, height, transform, 36);
               }
            }
         }
      }

   }

   /**
    * Groups the active points (group below 10000), keeps each group sorted by column + row, and
    * picks the middle element at size / 2 as the group's anchor. For example, a group of 3 uses
    * element 1 and a group of 4 uses element 2. transportPoints must be set before this runs.
    */
   public void rebuildLabelAnchors() {
      Hashtable groups = new Hashtable(1);

      nextPoint:
      for(byte index = 0; index < this.transportPoints.length; ++index) {
         if(this.transportPoints[index][2] < 10000) {
            short group = this.transportPoints[index][2];
            short column = this.transportPoints[index][0];
            short row = this.transportPoints[index][1];
            if(groups.containsKey(new Short(group))) {
               Vector points = (Vector)groups.get(new Short(group));

               // keep the points of a group ordered by column + row
               for(int position = 0; position < points.size(); ++position) {
                  short[] point = (short[])points.elementAt(position);
                  // On equal sums, the new point goes before the existing one.
                  if(column + row <= point[0] + point[1]) {
                     points.insertElementAt(new short[]{column, row, index}, position);
                     continue nextPoint;
                  }

                  // Reaching the last element without inserting means the point has the largest
                  // sum, so it is appended.
                  if(position == points.size() - 1) {
                     points.addElement(new short[]{column, row, index});
                     continue nextPoint;
                  }
               }
            } else {
               Vector points = new Vector(1);
               points.addElement(new short[]{column, row, index});
               groups.put(new Short(group), points);
            }
         }
      }

      Enumeration keys = groups.keys();

      while(keys.hasMoreElements()) {
         Short key = (Short)keys.nextElement();
         key.shortValue();
         Vector points = (Vector)groups.get(key);
         if(points.size() > 0) {
            short[] middle = (short[])points.elementAt(points.size() / 2);
            this.labelAnchors.put(key, middle);
         }
      }

      groups.clear();
   }

   /**
    * Draws only anchors that lie on the row being painted and inside the widened window. x and y
    * are the tile centre on screen (+8). Each name is centred by subtracting half its string
    * width. transportSubNames needs an entry for every label index.
    */
   public void paintLabels(Graphics graphics, int row) {
      if(getInstance().labelAnchors != null) {
         Enumeration keys = getInstance().labelAnchors.keys();

         while(keys.hasMoreElements()) {
            short group = ((Short)keys.nextElement()).shortValue();
            short[] point = (short[])getInstance().labelAnchors.get(new Short(group));
            int x = point[0] * 16 - GameState.getInstance().bitmapX + 8;
            int y = point[1] * 16 - GameState.getInstance().bitmapY + 8;
            if(group < 10000 && point[1] >= this.minRow && point[1] <= this.maxRow && point[0] >= this.minColumn && point[0] <= this.maxColumn && row == point[1]) {
               this.labelAnimation.draw(graphics, x, y);
               String name = this.transportNames[point[2]];
               // For type 0 the name goes just below the icon centre; for other types it sits
               // labelTextOffset (72) pixels above. The sub-name follows one line lower.
               int textY = this.transportTypes[point[2]] == 0?y + 4:y - this.labelTextOffset;
               TextRenderer.drawOutlined(graphics, 16711680, 16776960, name, x - (Fonts.font.stringWidth(name) >> 1), textY, 20);
               String subName = this.transportSubNames[point[2]];
               TextRenderer.drawOutlined(graphics, 16711680, 16776960, subName, x - (Fonts.font.stringWidth(subName) >> 1), textY + Fonts.lineHeight, 20);
            }
         }
      }

   }

   /**
    * dx is negative here. The new first column is bitmapX / 16, and the last column moves by the
    * same shift. For example, bitmapX 40 with dx -10 gives 30 and first column 1; if firstColumn
    * was 2, the shift is 1.
    */
   private void scrollLeft(int dx) {
      GameState.getInstance().bitmapX += dx;
      byte startColumn = (byte)(GameState.getInstance().bitmapX / 16);
      byte previousColumn = (byte)((GameState.getInstance().bitmapX - dx) / 16 + this.partialTile(GameState.getInstance().bitmapX - dx));
      byte topRow = (byte)(GameState.getInstance().bitmapY / 16);
      byte bottomRow = (byte)((GameState.getInstance().bitmapY + this.viewHeight) / 16 + this.partialTile(GameState.getInstance().bitmapY + this.viewHeight));
      int shift = this.firstColumn - startColumn;
      this.firstColumn = (byte)(this.firstColumn - shift);
      this.lastColumn = (byte)(this.lastColumn - shift);
      this.minColumn = (byte)(this.firstColumn - 1);
      this.minColumn = this.minColumn < 0?0:this.minColumn;
      this.maxColumn = (byte)(this.lastColumn + 1);
      this.maxColumn = this.maxColumn > this.mapWidth?this.mapWidth:this.maxColumn;
   }

   /**
    * Vertical counterpart of scrollLeft: the first row is set from bitmapY / 16, and lastRow moves
    * by the same shift.
    */
   private void scrollUp(int dy) {
      GameState.getInstance().bitmapY += dy;
      byte startRow = (byte)(GameState.getInstance().bitmapY / 16);
      byte previousRow = (byte)((GameState.getInstance().bitmapY - dy) / 16 + this.partialTile(GameState.getInstance().bitmapY - dy));
      byte leftColumn = (byte)(GameState.getInstance().bitmapX / 16);
      byte rightColumn = (byte)((GameState.getInstance().bitmapX + this.viewWidth) / 16 + this.partialTile(GameState.getInstance().bitmapX + this.viewWidth));
      int shift = this.firstRow - startRow;
      this.firstRow = (byte)(this.firstRow - shift);
      this.lastRow = (byte)(this.lastRow - shift);
      this.minRow = (byte)(this.firstRow - 1);
      this.minRow = this.minRow < 0?0:this.minRow;
      this.maxRow = (byte)(this.lastRow + 1);
      this.maxRow = this.maxRow > this.mapHeight?this.mapHeight:this.maxRow;
   }

   /**
    * bitmapX advances only while it stays below mapWidth * 16 - ImageBucket.scrollMarginX. The
    * window then follows its right edge, rounded up. For example, bitmapX 20 with viewWidth 176
    * gives 196, which is end column 13; if lastColumn was 12, both ends move right by 1.
    */
   private void scrollRight(int dx) {
      if(dx % 2 == 0) {
      }

      if(GameState.getInstance().bitmapX + dx < getInstance().mapWidth * 16 - ImageBucket.scrollMarginX) {
         GameState.getInstance().bitmapX += dx;
      }

      byte startColumn = (byte)((GameState.getInstance().bitmapX + this.viewWidth - dx - 1) / 16);
      byte endColumn = (byte)((GameState.getInstance().bitmapX + this.viewWidth) / 16 + this.partialTile(GameState.getInstance().bitmapX + this.viewWidth));
      byte topRow = (byte)(GameState.getInstance().bitmapY / 16);
      byte bottomRow = (byte)((GameState.getInstance().bitmapY + this.viewHeight) / 16 + this.partialTile(GameState.getInstance().bitmapY + this.viewHeight));
      int shift = endColumn - this.lastColumn;
      this.firstColumn = (byte)(this.firstColumn + shift);
      this.lastColumn = (byte)(this.lastColumn + shift);
      this.minColumn = (byte)(this.firstColumn - 1);
      this.minColumn = this.minColumn < 0?0:this.minColumn;
      this.maxColumn = (byte)(this.lastColumn + 1);
      this.maxColumn = this.maxColumn > this.mapWidth?this.mapWidth:this.maxColumn;
   }

   /**
    * bitmapY advances only while it stays below mapHeight * 16 - ImageBucket.scrollMarginY. The
    * window follows its bottom edge, rounded up to a whole row.
    */
   private void scrollDown(int dy) {
      if(GameState.getInstance().bitmapY + dy < getInstance().mapHeight * 16 - ImageBucket.scrollMarginY) {
         GameState.getInstance().bitmapY += dy;
      }

      byte startRow = (byte)((GameState.getInstance().bitmapY + this.viewHeight - dy) / 16);
      byte endRow = (byte)((GameState.getInstance().bitmapY + this.viewHeight) / 16 + this.partialTile(GameState.getInstance().bitmapY + this.viewHeight));
      byte leftColumn = (byte)(GameState.getInstance().bitmapX / 16);
      byte rightColumn = (byte)((GameState.getInstance().bitmapX + this.viewWidth) / 16 + this.partialTile(GameState.getInstance().bitmapX + this.viewWidth));
      int shift = endRow - this.lastRow;
      this.firstRow = (byte)(this.firstRow + shift);
      this.lastRow = (byte)(this.lastRow + shift);
      this.minRow = (byte)(this.firstRow - 1);
      this.minRow = this.minRow < 0?0:this.minRow;
      this.maxRow = (byte)(this.lastRow + 1);
      this.maxRow = this.maxRow > this.mapHeight?this.mapHeight:this.maxRow;
   }

   // 1 when the value does not end on a tile boundary
   private byte partialTile(int value) {
      return (byte)(value % 16 == 0?0:1);
   }

   /**
    * Places the tile's centre (column * 16 + 8) in the middle of the view, then clamps to the
    * bitmap and again so at least one tile column or row stays beyond the screen. Example: column
    * 20, viewWidth 176 and mapWidth 30 give left 328 - 88 = 240, which is within the cap of 29 *
    * 16 - 176 = 288. That yields firstColumn 15 and lastColumn 26 (with 11 visible columns), so
    * minColumn is 14 and maxColumn 27.
    */
   public void centerOn(int column, int row) {
      // Flags the background bucket to redraw for the new origin.
      ImageBucket.isRefreshRequired = true;
      int left = column * 16 + 8 - this.viewWidth / 2;
      if(left < 0) {
         left = 0;
      } else if(left + this.viewWidth > GameState.getInstance().bitmapWidth) {
         left = GameState.getInstance().bitmapWidth - this.viewWidth;
      }

      int top = row * 16 + 8 - this.viewHeight / 2;
      if(top < 0) {
         top = 0;
      } else if(top + this.viewHeight > GameState.getInstance().bitmapHeight) {
         top = GameState.getInstance().bitmapHeight - this.viewHeight;
      }

      if(left > (getInstance().mapWidth - 1) * 16 - Fonts.screenWidth) {
         left = (getInstance().mapWidth - 1) * 16 - Fonts.screenWidth;
      }

      // The second cap can go negative on a map narrower than the screen, so it is clamped to 0
      // again.
      if(left < 0) {
         left = 0;
      }

      GameState.getInstance().bitmapX = (short)left;
      if(top > (getInstance().mapHeight - 1) * 16 - Fonts.screenHeight) {
         top = (getInstance().mapHeight - 1) * 16 - Fonts.screenHeight;
      }

      if(top < 0) {
         top = 0;
      }

      GameState.getInstance().bitmapY = (short)top;
      byte startColumn = (byte)(left / 16);
      byte endColumn = (byte)(startColumn + this.visibleColumns);
      byte startRow = (byte)(top / 16);
      byte endRow = (byte)(startRow + this.visibleRows);
      this.firstColumn = startColumn;
      this.lastColumn = endColumn;
      this.firstRow = startRow;
      this.lastRow = endRow;
      this.minRow = (byte)(this.firstRow - 1);
      this.minRow = this.minRow < 0?0:this.minRow;
      this.maxRow = (byte)(this.lastRow + 1);
      this.maxRow = this.maxRow > this.mapHeight?this.mapHeight:this.maxRow;
      this.minColumn = (byte)(this.firstColumn - 1);
      this.minColumn = this.minColumn < 0?0:this.minColumn;
      this.maxColumn = (byte)(this.lastColumn + 1);
      this.maxColumn = this.maxColumn > this.mapWidth?this.mapWidth:this.maxColumn;
   }

   /**
    * Clamps both deltas so the view stays inside the bitmap, then moves along one axis only. A
    * nonzero horizontal move wins and dy is dropped for that call. For example, at bitmapX 0 a dx
    * of -5 becomes 0, so dy is applied instead.
    */
   public void scrollBy(int dx, int dy) {
      if(GameState.getInstance().bitmapX + dx < 0) {
         dx = -GameState.getInstance().bitmapX;
      } else if(GameState.getInstance().bitmapX + this.viewWidth + dx > GameState.getInstance().bitmapWidth) {
         dx = GameState.getInstance().bitmapWidth - (GameState.getInstance().bitmapX + this.viewWidth);
      }

      if(GameState.getInstance().bitmapY + dy < 0) {
         dy = -GameState.getInstance().bitmapY;
      } else if(GameState.getInstance().bitmapY + this.viewHeight + dy > GameState.getInstance().bitmapHeight) {
         dy = GameState.getInstance().bitmapHeight - (GameState.getInstance().bitmapY + this.viewHeight);
      }

      if(dx < 0) {
         this.scrollLeft(dx);
      } else if(dx > 0) {
         this.scrollRight(dx);
      } else if(dy < 0) {
         this.scrollUp(dy);
      } else if(dy > 0) {
         this.scrollDown(dy);
      }

   }

   /**
    * Cached world-map data belongs to one map id and is dropped only when the id changes.
    */
   public void setMapName(short id, String name) {
      // The name is always replaced, but cached world-map points, ids and names survive unless the
      // id differs.
      this.mapName = name;
      if(this.mapId != id) {
         this.mapId = id;
         this.worldMapPoints = null;
         this.worldMapIds = null;
         this.worldMapNames = null;
      }

   }

   /**
    * Drops per-level data but keeps tileCodes, the map id, the world-map caches and the
    * labelAnchors table itself, which is only emptied.
    */
   public void clearAll() {
      this.buildingsLoaded = false;
      this.labelAnimation = null;
      this.mapGraphics = null;
      this.ruleBytes = null;
      this.tileTransforms = null;
      this.groundTiles = null;
      this.buildingEntries = null;
      this.carryPath = null;
      this.transportPoints = null;
      this.transportTypes = null;
      this.transportNames = null;
      this.buildingImages = null;
      this.buildingSizes = null;
      this.buildingRows = null;
      this.carryImage = null;
      this.blockedTiles = null;
      this.effectCounts = null;
      this.tileAttributes = null;
      // The trap table goes with its grid (GameHud.addTrap makes both anew).
      GameState.getInstance().decorations = null;
      this.labelAnchors.clear();
   }

   /**
    * Advances the label animation once per call, and only when at least one active anchor lies
    * inside the widened window; otherwise it returns without updating.
    */
   public void updateLabels(int tick) {
      if(this.labelAnimation != null && getInstance().labelAnchors != null) {
         Enumeration keys = getInstance().labelAnchors.keys();

         short group;
         short[] point;
         do {
            if(!keys.hasMoreElements()) {
               return;
            }

            group = ((Short)keys.nextElement()).shortValue();
            point = (short[])getInstance().labelAnchors.get(new Short(group));
         } while(group >= 10000 || point[1] < this.minRow || point[1] > this.maxRow || point[0] < this.minColumn || point[0] > this.maxColumn || this.labelAnimation == null);

         this.labelAnimation.update();
      }

   }

   public boolean isRectVisible(int x, int width, int y, int height) {
      return this.isRectNear(x, width, y, height, 0);
   }

   /**
    * The entity's endX and endY are passed as width and height, and the margin is a tenth of the
    * view width, e.g. 17 pixels for a 176-pixel view.
    */
   public boolean isEntityVisible(Role role) {
      return this.isRectNear(role.posX, role.endX, role.posY, role.endY, this.viewWidth / 10);
   }

   /**
    * Tests the point x, y against the view grown by half the width or height plus margin on each
    * side. The bounds are exclusive on the left and bottom and inclusive on the right and top.
    */
   public boolean isRectNear(int x, int width, int y, int height, int margin) {
      return x > GameState.getInstance().bitmapX - width / 2 - margin && x <= GameState.getInstance().bitmapX + this.viewWidth + width / 2 + margin && y >= GameState.getInstance().bitmapY - height / 2 - margin && y < GameState.getInstance().bitmapY + this.viewHeight + height / 2 + margin;
   }

   /**
    * Like isRectNear but grows the view by the full width and height, with all four bounds
    * inclusive.
    */
   public boolean isRectOverlapping(int x, int width, int y, int height, int margin, int reserved) {
      return x >= GameState.getInstance().bitmapX - width - margin && x <= GameState.getInstance().bitmapX + this.viewWidth + width + margin && y >= GameState.getInstance().bitmapY - height - margin && y <= GameState.getInstance().bitmapY + this.viewHeight + height + margin;
   }

   /**
    * Out-of-range tiles and negative tileCodes values are blocked. Entries in blockedTiles are
    * stored as (row, column), and tile attribute 2 also blocks.
    */
   public boolean isWalkable(int column, int row) {
      if(column >= 0 && column < this.mapWidth && row >= 0 && row < this.mapHeight) {
         if(this.tileCodes[row][column] >= 0) {
            if(this.blockedTiles != null) {
               // A linear scan, so the cost grows with the number of blocked entries.
               for(int index = 0; index < this.blockedTiles.length; ++index) {
                  if(this.blockedTiles[index][0] == row && this.blockedTiles[index][1] == column) {
                     return false;
                  }
               }
            }

            if(this.tileAttributes != null && this.tileAttributes[row][column] == 2) {
               return false;
            }

            return true;
         }

         return false;
      }

      return false;
   }

   /**
    * Checks only bounds and the sign of the tile code, ignoring blockedTiles and tileAttributes,
    * unlike isWalkable.
    */
   public boolean isPassable(int column, int row) {
      return column >= 0 && column < this.mapWidth && row >= 0 && row < this.mapHeight && this.tileCodes[row][column] >= 0;
   }

   /**
    * Returns true only when a player exists, the player's rank differs from rank, and zoneType is
    * 1 or 2.
    */
   public boolean isZoneActive(byte rank) {
      if(PlayerCharacter.instance == null) {
         return false;
      } else if(((Role) PlayerCharacter.instance).rank != rank) {
         switch(this.zoneType) {
         case 1:
         case 2:
            return true;
         case 3:
         case 4:
            return false;
         default:
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Scans the 5x5 square centred on the tile, column by column, and returns the first nonzero
    * label type found, or 0. For example, tile (10, 4) scans columns 8 to 12 and rows 2 to 6.
    * Out-of-map tiles are skipped.
    */
   public byte findNearbyType(byte column, byte row) {
      for(byte x = (byte)(column - 2); x < column + 3; ++x) {
         for(byte y = (byte)(row - 2); y < row + 3; ++y) {
            if(x >= 0 && x < this.mapWidth && y >= 0 && y < this.mapHeight) {
               byte type = this.typeAt(x, y);
               if(type != 0) {
                  return type;
               }
            }
         }
      }

      return 0;
   }

   /**
    * Only active label codes, 201 up to 9999, are looked up. The type comes from the first
    * transport point at the same column and row. transportPoints must be set whenever such codes
    * are present.
    */
   private byte typeAt(byte column, byte row) {
      short value = this.tileCodes[row][column];
      if(value > 0 && value >= 201 && value < 10000) {
         for(int index = 0; index < this.transportPoints.length; ++index) {
            if(column == this.transportPoints[index][0] && row == this.transportPoints[index][1]) {
               return this.transportTypes[index];
            }
         }
      }

      return 0;
   }
}
