package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Off-screen buffer of the map's ground tiles around the view: GameMap.groundTiles holds one
 * tile index per cell (row-major), drawn from the 16 px cells of GameMap.mapBackgroundImage.
 * The buffer covers the view plus a margin of tiles and is redrawn when the view leaves it.
 */
public class ImageBucket {
    public static Image buffer;
    /** Set when the view jumps (GameMap.centerOn): the next paint redraws the buffer. */
    public static boolean isRefreshRequired = true;
    /** The view may scroll while its left/top stays below the map size less these. */
    public static int scrollMarginX;
    public static int scrollMarginY;
    /** Map pixel of the buffer's top-left corner and its size in tiles. */
    private static int originX, originY, cols, rows;

    /** Sizes the buffer for the current view; it is drawn anew on the next paint. */
    public static void rebuild() {
        GameMap map = GameMap.getInstance();
        if (map == null) {
            return;
        }
        // Four tiles of margin: a 176 px view gives 11 + 4 = 15 columns, a 240 px buffer.
        cols = map.viewWidth / 16 + 4;
        rows = map.viewHeight / 16 + 4;
        scrollMarginX = map.viewWidth - 1;
        scrollMarginY = map.viewHeight - 1;
        // Dropping the buffer makes paint create one of the new size.
        buffer = null;
        isRefreshRequired = true;
    }

    /** Draws the ground with the map pixel (x, y) at the top-left of the screen. */
    public static void paint(Graphics g, int x, int y) {
        GameMap map = GameMap.getInstance();
        if (g == null || map == null) {
            return;
        }
        if (buffer == null) {
            // cols is 0 only before the first rebuild, so the buffer is sized first.
            if (cols == 0) {
                rebuild();
            }
            buffer = Image.createImage(cols * 16, rows * 16);
            isRefreshRequired = true;
        }
        if (isRefreshRequired || x < originX || y < originY || x + map.viewWidth > originX + cols * 16
                || y + map.viewHeight > originY + rows * 16) {
            // The origin snaps to the tile one before the view, so scrolling back by up to a tile
            // stays inside the buffer. x = 100 gives (6 - 1) * 16 = 80.
            originX = x < 16 ? 0 : (x / 16 - 1) * 16;
            originY = y < 16 ? 0 : (y / 16 - 1) * 16;
            redraw(map);
            isRefreshRequired = false;
        }
        // The offset is negative or zero, placing map pixel (x, y) at the screen's top-left.
        g.drawImage(buffer, originX - x, originY - y, Graphics.TOP | Graphics.LEFT);
    }

    private static void redraw(GameMap map) {
        Graphics bg = buffer.getGraphics();
        bg.setColor(0);
        // Cells outside the map stay black.
        bg.fillRect(0, 0, cols * 16, rows * 16);
        Image sheet = map.mapBackgroundImage;
        byte[] tiles = map.groundTiles;
        if (sheet == null || tiles == null) {
            return;
        }
        int sheetCols = sheet.getWidth() / 16;
        int count = sheetCols * (sheet.getHeight() / 16);
        for (int r = 0; r < rows; r++) {
            int row = originY / 16 + r;
            for (int c = 0; c < cols; c++) {
                int col = originX / 16 + c;
                int cell = row * map.mapWidth + col;
                // Without the column test, a column past the right edge would wrap into the next
                // row's tiles.
                if (row >= map.mapHeight || col >= map.mapWidth || cell >= tiles.length) {
                    continue;
                }
                // The tile byte is read as 0..255.
                int tile = tiles[cell] & 0xFF;
                // Indexes past the last tile of the sheet stay black.
                if (tile < count) {
                    bg.drawRegion(sheet, tile % sheetCols * 16, tile / sheetCols * 16, 16, 16, 0, c * 16, r * 16,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
}
