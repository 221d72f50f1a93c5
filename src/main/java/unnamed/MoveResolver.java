package unnamed;

/** Tile path search over GameMap's walkable tiles; gives the steps as Role direction codes (1 up, 2 down, 3 left, 4 right). */
public class MoveResolver {

    /**
     * The arrays are indexed by d in the order up, down, left, right, so the direction code is d +
     * 1.
     */
    private static final byte[] DX = { 0, 0, -1, 1 };
    private static final byte[] DY = { -1, 1, 0, 0 };

    private int fromX, fromY, toX, toY;
    // a tile within this many steps (straight distance) of the goal also ends the search; 0 needs the goal itself
    private int range;
    // longest path accepted, in steps; 0 means no limit
    private int limit;

    public MoveResolver(int fromX, int fromY, int toX, int toY, byte range, byte limit) {
        this.fromX = fromX;
        this.fromY = fromY;
        this.toX = toX;
        this.toY = toY;
        this.range = range;
        this.limit = limit;
    }

    /**
     * Breadth-first search, so the path is a shortest one. The start tile itself need not be
     * walkable. Returns an empty array when already there, null when no path exists.
     */
    public byte[] resolve() {
        GameMap map = GameMap.getInstance();
        if (map == null || map.mapWidth <= 0 || map.mapHeight <= 0) {
            return null;
        }
        int w = map.mapWidth;
        int h = map.mapHeight;
        if (fromX < 0 || fromX >= w || fromY < 0 || fromY >= h) {
            return null;
        }
        if (isGoal(fromX, fromY)) {
            return new byte[0];
        }
        // dirs[cell] = direction code that reached the cell, 0 = not reached
        byte[] dirs = new byte[w * h];
        // Each cell is queued at most once, so w * h slots are always enough.
        int[] queue = new int[w * h];
        int head = 0;
        int tail = 0;
        int start = fromY * w + fromX;
        // -1 marks the start as reached without a direction, so the search never re-enters it.
        dirs[start] = -1;
        queue[tail++] = start;
        int found = -1;
        while (head < tail && found < 0) {
            int cell = queue[head++];
            int cx = cell % w;
            int cy = cell / w;
            for (int d = 0; d < 4; d++) {
                int nx = cx + DX[d];
                int ny = cy + DY[d];
                if (nx < 0 || nx >= w || ny < 0 || ny >= h) {
                    continue;
                }
                int next = ny * w + nx;
                // A tile must be walkable to be reached, even when it is the goal.
                if (dirs[next] != 0 || !map.isWalkable(nx, ny)) {
                    continue;
                }
                dirs[next] = (byte) (d + 1);
                // The goal is checked when it is discovered, which in breadth-first order still
                // gives a shortest path.
                if (isGoal(nx, ny)) {
                    found = next;
                    break;
                }
                queue[tail++] = next;
            }
        }
        if (found < 0) {
            return null;
        }
        // walk back from the goal to count the steps, then fill them in forward order
        int steps = 0;
        int cell = found;
        while (cell != start) {
            int d = dirs[cell] - 1;
            // This undoes one step: on a 10-wide map code 2 (down) moved +10, so 10 is subtracted.
            cell -= DY[d] * w + DX[d];
            steps++;
        }
        // The limit is checked only after a path is found, so a path that is too long returns null
        // just like no path.
        if (limit > 0 && steps > limit) {
            return null;
        }
        byte[] path = new byte[steps];
        cell = found;
        for (int i = steps - 1; i >= 0; i--) {
            int d = dirs[cell] - 1;
            path[i] = (byte) (d + 1);
            cell -= DY[d] * w + DX[d];
        }
        return path;
    }

    private boolean isGoal(int x, int y) {
        if (range <= 0) {
            return x == toX && y == toY;
        }
        int dx = x - toX;
        int dy = y - toY;
        // Squared distances avoid a root: range 2 accepts (2,0) at 4 but not (1,2) at 5.
        return dx * dx + dy * dy <= range * range;
    }
}
