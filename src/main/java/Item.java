/* A block of the board: a street with 4 business slots, a station or a landmark */
public class Item {
    int nameId;
    String label;
    int colorIndex;
    boolean hasSlots;
    /**
     * Every block has 4 cells, even stations and landmarks.
     */
    Cell[] slots = new Cell[4];
    int owner = -1;
    boolean owned;
    short value;
    int offer;
    int level;
    int rating;
    int money;
    byte flags;
    int[] counts = new int[9];
    short price;
    int[][] statRanges = new int[9][2];
    int maskA, maskB, maskC, maskD, maskE;

    Item() {
        for (int i = 0; i < 4; i++) {
            slots[i] = new Cell();
        }
    }

    /* The owner's player index, -1 for none */
    final void setOwner(int owner) {
        this.owner = owner;
        owned = owner != -1;
    }
}
