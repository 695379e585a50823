/* One business slot of a street block */
public class Cell {
    private int kind = -1;
    byte rows;
    byte shape;
    byte tone;
    byte frame;
    byte marks;
    int total;
    int extra;
    int mask;
    boolean locked;
    int level;
    int score;
    int lastScore;
    int valueNow;
    int valueBefore;
    /* the last 4 weeks, [week % 4]: price change %, customers, sales, costs */
    int[][] stats = new int[4][4];

    /* The business kind 0..8, or -1 for an empty plot */
    public final int kind() {
        return kind;
    }

    public final void setKind(int kind) {
        this.kind = kind;
    }

    /* Open for trade: built and finished */
    public final boolean ready() {
        return kind != -1 && extra == 0;
    }
}
