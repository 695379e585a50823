/* Small helpers: minimum, bit test, a random for looks only, and the round steps of bids */
public final class Util {
    private static long auxSeed = System.currentTimeMillis();

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static boolean hasFlag(int mask, int bit) {
        return (mask & bit) != 0;
    }

    /* A second random, for animations only: it is not saved with the game */
    public static int nextRandomAux(int n) {
        auxSeed = (auxSeed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
        return (int) ((auxSeed >>> 17) % n);
    }

    /* The step that amounts of this size move in */
    public static int roundStep(int value) {
        if (value < 2000) {
            return 100;
        }
        if (value < 20000) {
            return 500;
        }
        if (value < 200000) {
            return 5000;
        }
        return 50000;
    }

    public static int roundDown(int value) {
        return value - value % roundStep(value);
    }
}
