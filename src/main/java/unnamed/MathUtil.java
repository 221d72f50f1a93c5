package unnamed;

import java.util.Random;

/**
 * Static number helpers: random ranges, powers, padding, maxima and rectangle tests.
 */
public class MathUtil {
    private static final Random random = new Random();

    /** A random value from the lower of a and b up to the higher, left out: random(0, 4) is 0 to 3. */
    public static int random(int a, int b) {
        int low = a < b ? a : b;
        int high = a < b ? b : a;
        // a and b must differ: with a == b the bound is 0, and nextInt(0) throws
        // IllegalArgumentException.
        return low + random.nextInt(high - low);
    }

    /**
     * pow(3, 4) is 81. An exponent of 0 or less gives 1, and a result past the int range wraps.
     */
    public static int pow(int base, int exponent) {
        int result = 1;
        for (int i = 0; i < exponent; i++) {
            result *= base;
        }
        return result;
    }

    /** The value in decimal, zero-padded to digits: padNumber(5, 2) is "05". */
    public static String padNumber(int value, int digits) {
        StringBuffer sb = new StringBuffer(Integer.toString(value));
        // A value that already has at least digits characters comes back unpadded: padNumber(123,
        // 2) is "123".
        while (sb.length() < digits) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    public static int maxOf(int[] values) {
        // An empty array gives Integer.MIN_VALUE.
        int max = Integer.MIN_VALUE;
        for (int i = 0; i < values.length; i++) {
            if (values[i] > max) {
                max = values[i];
            }
        }
        return max;
    }

    /** Whether the w x h box at (x, y) lies in bounds {left, top, width, height} widened by margin. */
    public static boolean inside(int[] bounds, int x, int w, int y, int h, int margin) {
        return x >= bounds[0] - margin && x + w <= bounds[0] + bounds[2] + margin
                && y >= bounds[1] - margin && y + h <= bounds[1] + bounds[3] + margin;
    }
}
