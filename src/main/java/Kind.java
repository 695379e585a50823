/* A business kind: unit price, building cost, floors, weekly upkeep, customers per 10 points of demand */
public final class Kind {
    /**
     * Cost is paid at build time, and half of it counts toward worth.
     */
    final int price, cost, rows, upkeep, traffic;

    Kind(int price, int cost, int rows, int upkeep, int traffic) {
        this.price = price;
        this.cost = cost;
        this.rows = rows;
        this.upkeep = upkeep;
        this.traffic = traffic;
    }
}
