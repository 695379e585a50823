/**
 * Keeps one scrolling list of up to twelve entries in shared static arrays: reset clears it, push
 * fills it, and advance and retreat move a cursor that counts from a scroll offset, so the
 * selected entry is cursor + offset. visibleCount is the number of rows on screen, and saveCursor
 * and restoreCursor keep one position to return to.
 */
public class Menu extends GameSaver implements Constants {
    public static final int MAX_ENTRIES = 12;
    public static final String[] labels = new String[MAX_ENTRIES];
    public static final int[] values = new int[MAX_ENTRIES];
    public static final boolean[] valid = new boolean[MAX_ENTRIES];
    public static int count;
    public static int cursor;
    public static int offset;
    public static int savedCursor;
    public static int savedOffset;
    public static String currentLabel;
    int visibleCount;

    public static void reset(String label) {
        currentLabel = label;
        count = 0;
        cursor = 0;
        offset = 0;
    }

    public static void saveCursor() {
        savedCursor = cursor;
        savedOffset = offset;
    }

    public static void restoreCursor() {
        cursor = savedCursor;
        offset = savedOffset;
    }

    public static void push(String label, int value, boolean clickable) {
        // A first entry that is not clickable, such as a heading, makes the cursor start just past
        // it.
        if (count == 0 && !clickable) {
            cursor++;
        }
        // Entries beyond MAX_ENTRIES are dropped, though the cursor step above still applies.
        if (count < MAX_ENTRIES) {
            labels[count] = label;
            valid[count] = clickable;
            values[count++] = value;
        }
    }

    public final void pushEntry(String label, int value) {
        push(label, value, true);
    }

    public final void retreat() {
        if (cursor > 0) {
            cursor--;
        } else if (offset > 0) {
            offset--;
        } else {
            // At the top, wrap to the last entry: with count 10 and visibleCount 4, offset becomes
            // 6 and cursor 3, which selects index 9.
            offset = count - visibleCount;
            if (offset < 0) {
                offset = 0;
            }
            cursor = visibleCount - 1;
            if (cursor > count - 1) {
                cursor = count - 1;
            }
        }
        // Steps again until it lands on a clickable entry.
        if (!valid[cursor + offset]) {
            retreat();
        }
    }

    public final void advance() {
        if (cursor < visibleCount && cursor + offset < count) {
            if (cursor < visibleCount - 1 && cursor < count - 1) {
                cursor++;
            } else if (cursor + offset < count - 1) {
                offset++;
            } else {
                // Past the last entry, wrap back to the first.
                cursor = 0;
                offset = 0;
            }
        }
        if (!valid[cursor + offset]) {
            advance();
        }
    }
}
