package unnamed;

/**
 * A layout grid of MenuController: a rectangle split into rows and columns by percentages
 * (Grid(x, y, w, h, rows, cols, rowPercents, colPercents)); cell(row, col), 1-based, is the
 * rectangle of one cell as a Grid of its own, read with x(), y(), width(), height() and centres.
 */
public class Grid {
    private final short x;
    private final short y;
    private final short width;
    private final short height;
    private final short[] rowPercents;
    private final short[] colPercents;

    public Grid(short x, short y, short width, short height, short rows, short cols, short[] rowPercents,
            short[] colPercents) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.rowPercents = fill(rowPercents, rows);
        this.colPercents = fill(colPercents, cols);
    }

    /** The given percentages, or equal parts when they are missing or too few. */
    private static short[] fill(short[] percents, short count) {
        // Only too few percentages fall back to equal parts. More than count are kept as given.
        if (percents != null && percents.length >= count) {
            return percents;
        }
        // A count of 0 or less still gets one part. The parts are 100 / n each, so three parts are
        // 33% apiece and together cover 99%, leaving the last cell 1% short.
        short[] equal = new short[Math.max(1, count)];
        for (int i = 0; i < equal.length; i++) {
            equal[i] = (short) (100 / equal.length);
        }
        return equal;
    }

    /**
     * Pixel start of part index within size: the first index percentages summed, then scaled. With
     * {25, 75}, size 200 and index 1, this gives 200 * 25 / 100 = 50.
     */
    private static int offset(short[] percents, int index, int size) {
        int sum = 0;
        for (int i = 0; i < index; i++) {
            sum += percents[i];
        }
        return size * sum / 100;
    }

    /** The cell in row row and column col, both counted from 1. */
    public Grid cell(int row, int col) {
        short cy = (short) (y + offset(rowPercents, row - 1, height));
        short cx = (short) (x + offset(colPercents, col - 1, width));
        // Each size is the next offset minus this one, so rounding never leaves a gap or an
        // overlap between neighbouring cells.
        short ch = (short) (y + offset(rowPercents, row, height) - cy);
        short cw = (short) (x + offset(colPercents, col, width) - cx);
        return new Grid(cx, cy, cw, ch, (short) 1, (short) 1, null, null);
    }

    public short x() {
        return x;
    }

    public short y() {
        return y;
    }

    public short width() {
        return width;
    }

    public short height() {
        return height;
    }

    public short centerX() {
        return (short) (x + width / 2);
    }

    public short centerY() {
        return (short) (y + height / 2);
    }
}
