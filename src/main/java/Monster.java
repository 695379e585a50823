/* A tycoon: the player (0) or a rival */
public class Monster {
    int active;
    int colorIndex;
    int cash;
    /**
     * Cash before this week's profits; endWeek sets it.
     */
    int lastCash;
    /**
     * Filled by computeStats.
     */
    int stat1, stat2, stat3, stat4;
    int stat1Prev, stat2Prev, stat3Prev;
    short stat4Prev;
    int bid;
    int offerTarget;
    int offer;
    int position;
    int team;
}
