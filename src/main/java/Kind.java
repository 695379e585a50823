/* A business kind: unit price, building cost, floors, weekly upkeep, customers per 10 points of demand */
public final class Kind {
    final int factor, cost, rows, upkeep, traffic;

    Kind(int factor, int cost, int rows, int upkeep, int traffic) {
        this.factor = factor;
        this.cost = cost;
        this.rows = rows;
        this.upkeep = upkeep;
        this.traffic = traffic;
    }
}
