/* Constant tables that the canvas and the engine read */
public interface Constants {
    /* The board: item ids, 5 rows of 6 blocks */
    public static final int[][] itemGrid = {
        { 22, 0, 1, 2, 3, 23 },
        { 4, 5, 26, 6, 7, 8 },
        { 9, 10, 27, 28, 11, 12 },
        { 13, 14, 29, 15, 16, 17 },
        { 24, 18, 19, 20, 21, 25 } };

    /* How far the map cursor corners move out, frame by frame */
    public static final short[] pulseTable = { 0, 1, 2, 1 };

    /* Walker sheet column for a walk from one side of the crossing to another */
    public static final short[][] routeBase = {
        { 0, 1, 2, 3 },
        { 1, 0, 3, 2 },
        { 2, 3, 0, 1 },
        { 3, 2, 1, 0 } };

    /* Walker step frames */
    public static final short[] stepFrames = { 0, 1, 2, 3, 4, 3, 2, 1 };

    /* Car frames */
    public static final short[][] carFrames = { { 0, 1, 2, 3 } };

    /* Text ids of the goal kinds (net worth, growth, sales) and of the week count */
    public static final int[] statNames = { 143, 148, 208, 153 };

    /* Rows of languageStrings in the order of the language list */
    public static final int[] localeKeys = { 0 };

    /* Each language: its name and its word for "select" */
    public static final String[][] languageStrings = { { "English", "Select" } };
}
