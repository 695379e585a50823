/* The game's world: blocks, tycoons and the tables that describe them */
public final class GameData {
    /**
     * One block per item id 0..29 of Constants.itemGrid; newWorld fills every entry.
     */
    static Item[] items = new Item[30];
    static Monster[] monsters = new Monster[4];
    /* Which of the 4 slots of the block is in front: the view direction 0..3 */
    static int viewDirection;

    /* Each row: colour, -, 0 when it is building land, member count, member item ids.
       Rows 0..7 street groups, 8 stations, 9 landmarks, 10 the default header colour */
    static final int[][] colorTable = {
        { 0x8B4513, 0, 0, 3, 0, 1, 2 },
        { 0x4FA8E0, 0, 0, 3, 3, 4, 5 },
        { 0xC71585, 0, 0, 3, 6, 7, 8 },
        { 0xE07000, 0, 0, 3, 9, 10, 11 },
        { 0xD00000, 0, 0, 3, 12, 13, 14 },
        { 0xF0E000, 0, 0, 3, 15, 16, 17 },
        { 0x008F00, 0, 0, 2, 18, 19 },
        { 0x0000B0, 0, 0, 2, 20, 21 },
        { 0x606060, 0, 1, 4, 22, 23, 24, 25 },
        { 0x8050B0, 0, 1, 4, 26, 27, 28, 29 },
        { 0x204080, 0, 0, 0 } };

    /* Drawing order of the 4 slots for each view direction */
    static final short[][] slotOrder = {
        { 0, 1, 2, 3 }, { 1, 2, 3, 0 }, { 2, 3, 0, 1 }, { 3, 0, 1, 2 } };

    /* Walkers: x, y, from side, to side, step, steps, -, colour */
    static final short[][] walkers = new short[20][8];

    /* Business kinds 0..8 (texts 47..55) */
    static final Kind[] kinds = {
        new Kind(5, 2000, 2, 100, 17),
        new Kind(3, 1500, 1, 75, 21),
        new Kind(12, 4000, 2, 200, 14),
        new Kind(60, 9000, 5, 450, 6),
        new Kind(8, 5000, 3, 250, 26),
        new Kind(25, 8000, 4, 400, 13),
        new Kind(40, 7000, 6, 350, 7),
        new Kind(10, 3000, 2, 150, 12),
        new Kind(15, 4500, 2, 225, 12) };

    static {
        for (int i = 0; i < 20; i++) {
            short[] r = walkers[i];
            r[2] = (short) (i % 4);
            // Target side moves on by 1 + i / 4, so walker 5 goes from side 1 to side 3.
            r[3] = (short) ((i + 1 + i / 4) % 4);
            // Steps must be set before the next line, which takes the start step modulo it.
            r[5] = (short) (40 + i);
            // Staggers the walkers along their walk, always within 0..steps-1; walker 10 has 50
            // steps and starts at 70 % 50 = 20.
            r[4] = (short) (i * 7 % r[5]);
            r[7] = (short) (i % 4);
        }
    }
}
