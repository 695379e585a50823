/*
 * Holds the settings and the saved game state beside the rules that drive a running game. newWorld
 * fills GameData's 30 blocks and 4 tycoons, endDay moves building work on, and endWeek books every
 * open business through book, pays rent, refreshes each tycoon's figures with computeStats and
 * then lets the active rivals act. All chance in the rules goes through random, whose single
 * static seed can be read and set, so restoring it with the rest of the state repeats the same
 * draws. State is shared through GameData's static arrays, so newWorld must run before any day or
 * week ends.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/* The game's state and its rules: the world, the weeks, the rivals */
public class GameEngine extends Canvas {
    /**
     * Every tycoon starts a new world with this cash.
     */
    static final int START_CASH = 15000;

    // settings record
    int optionLevel;
    int flags = 1;
    int[] scoreTable = { 50000, 40000, 30000, 20000, 10000 };
    int[] bestScoreTurns = new int[5];
    String[] playerNames = { "ANNA", "BERT", "CARL", "DORA", "EMMA" };

    // game record
    int saveVersion = 1;
    int currentWeek;
    int cursorRow;
    int cursorCol = 1;
    int goalKind;
    int gamePhase;
    int nextPhase;
    int mission = -1;
    int gameTimer;
    int[] goals = new int[2];
    int[] statValues = { 50000, 25000, 20000, 10 };
    int winnerIndex;
    /**
     * 0 means no event; otherwise it is one more than the newsEvents row in force, as book reads
     * newsEvents[eventKind - 1].
     */
    int eventKind;
    /**
     * Weeks the event still runs; endWeek counts it down and clears eventKind when it reaches
     * zero.
     */
    short eventTimer;
    short dayCount;
    int jackpot;
    int priceIndex;
    int priceTrend;
    boolean saveEnabled;
    short messageId;

    /* The canvas below draws the screens */
    protected void paint(Graphics g) {
    }

    private static long seed = System.currentTimeMillis();

    static long getSeed() {
        return seed;
    }

    static void setSeed(long value) {
        seed = value;
    }

    /* The game's own random, 0..n-1, saved with the game */
    static int random(int n) {
        // A 48-bit linear congruential step; the mask keeps seed non-negative, so the shifted
        // value is too and the result lies in 0..n-1, while n of 0 throws ArithmeticException.
        seed = (seed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
        return (int) ((seed >>> 17) % n);
    }

    /* Demand events: bad (1) or good (0), business kind (-1 all), effect %, type (3 asks a question) */
    static final int[][] newsEvents = {
        { 0, 1, 30, 0 }, { 1, 3, -30, 0 }, { 0, -1, 20, 0 }, { 1, -1, -20, 0 },
        { 0, 4, 40, 0 }, { 1, 5, -40, 0 }, { 0, 7, 30, 0 }, { 1, 0, -25, 0 }, { 0, -1, 0, 3 } };

    /* A new city: no owners, no businesses; tycoons 1..rivals play against the player */
    final void newWorld(int rivals) {
        currentWeek = 0;
        for (int i = 0; i < 30; i++) {
            Item item = new Item();
            // Group 9 is only a fallback: every id 0..29 is listed exactly once in colorTable rows
            // 0..9.
            int group = 9;
            for (int g = 0; g < 10; g++) {
                for (int m = 0; m < GameData.colorTable[g][3]; m++) {
                    if (GameData.colorTable[g][4 + m] == i) {
                        group = g;
                    }
                }
            }
            item.nameId = 17 + i;
            item.colorIndex = group;
            item.hasSlots = group < 8;
            // Street groups cost 20 plus 8 per group (group 3 gives 44); stations cost 30 and
            // landmarks 50.
            item.price = (short) (group < 8 ? 20 + 8 * group : 30 + 20 * (group - 8));
            item.rating = group < 8 ? group / 2 : 4;
            item.level = group / 3;
            for (int k = 0; k < 9; k++) {
                // Demand per business kind, 20..80 by the remainder mod 61; block 1, kind 0 gets
                // 20 + 217 % 61 = 54.
                item.counts[k] = 20 + (i * 31 + k * 17) * 7 % 61;
            }
            item.maskA = (i * 37) & 255;
            item.maskB = (i * 91 + 5) & 255;
            item.maskC = (i * 53 + 3) & 170;
            item.maskD = (i * 29) & 170;
            item.maskE = (i * 71 + 1) & 85;
            GameData.items[i] = item;
        }
        for (int i = 0; i < 4; i++) {
            Monster m = new Monster();
            // Slot 0 is active for any rivals value of 0 or more; tycoons above the rivals count
            // stay idle.
            m.active = i <= rivals ? 1 : 0;
            m.cash = START_CASH;
            m.lastCash = START_CASH;
            // A colour already chosen for this slot survives the new world.
            m.colorIndex = GameData.monsters[i] == null ? i : GameData.monsters[i].colorIndex;
            GameData.monsters[i] = m;
        }
        // Runs after both loops because computeStats reads every block and tycoon; the rollStats
        // that follows copies the fresh figures into the previous ones, so both start equal.
        for (int i = 0; i < 4; i++) {
            computeStats(i);
            rollStats(GameData.monsters[i]);
        }
        dayCount = 0;
        gameTimer = 0;
        eventKind = 0;
        eventTimer = 0;
        GameData.viewDirection = 0;
    }

    /* What a block fetches: its price and half of what was built on it */
    static int worth(Item item) {
        // Businesses still under construction count too: price 44 with a kind 3 business gives
        // 4400 + 9000 / 2 = 8900.
        int w = item.price * 100;
        for (int j = 0; j < 4; j++) {
            if (item.slots[j].kind() != -1) {
                w += GameData.kinds[item.slots[j].kind()].cost / 2;
            }
        }
        return w;
    }

    /* Puts a business of kind k on the plot; the owner pays for it */
    final void build(Cell cell, int k, Monster owner) {
        Kind kind = GameData.kinds[k];
        owner.cash -= kind.cost;
        cell.setKind(k);
        cell.rows = (byte) kind.rows;
        cell.shape = 2;
        cell.tone = (byte) (k & 3);
        cell.frame = (byte) (k & 1);
        cell.total = 0;
        // extra of 1 marks work in progress, so ready() stays false until endDay brings extra back
        // to 0.
        cell.extra = 1;
        cell.level = 0;
        cell.marks = 0;
        cell.locked = false;
        cell.score = cell.lastScore = cell.valueNow = cell.valueBefore = 0;
        // A fresh ring, so weeks of an earlier business on this plot cannot count toward marks or
        // sales.
        cell.stats = new int[4][4];
    }

    /* A day passes: building work goes on */
    final void endDay() {
        // Only blocks 0..21, the street groups, are stepped. extra rises by 8 a day and is cleared
        // once it passes rows * 8, so a business opens after rows days: with 2, extra goes 1, 9,
        // 17 and 17 > 16 clears it.
        for (int i = 0; i < 22; i++) {
            for (int j = 0; j < 4; j++) {
                Cell cell = GameData.items[i].slots[j];
                if (cell.extra > 0) {
                    cell.extra += 8;
                    if (cell.extra > cell.rows * 8) {
                        cell.extra = 0;
                    }
                }
            }
        }
    }

    /* The week's trade of one open business, booked into ring entry currentWeek % 4 */
    final void book(Item item, Cell cell) {
        int k = cell.kind();
        Kind kind = GameData.kinds[k];
        // endWeek calls this only for ready cells, so same counts this cell too and is at least 1,
        // and the division below never divides by zero.
        int same = 0;
        for (int j = 0; j < 4; j++) {
            if (item.slots[j].ready() && item.slots[j].kind() == k) {
                same++;
            }
        }
        // Each level point cuts 2%, each mark adds 15%, a matching event scales by its effect,
        // then the count is split among same-kind slots and given up to 10% noise either way. Kind
        // 0 on demand 54, level 0, no marks, no event, zero noise: 54 * 17 / 10 = 91.
        int customers = item.counts[k] * kind.traffic / 10;
        customers = customers * (100 - 2 * cell.level) / 100;
        customers = customers * (100 + 15 * cell.marks) / 100;
        if (eventKind > 0 && (newsEvents[eventKind - 1][1] == -1 || newsEvents[eventKind - 1][1] == k)) {
            customers = customers * (100 + newsEvents[eventKind - 1][2]) / 100;
        }
        customers = customers / same;
        customers += customers * (random(21) - 10) / 100;
        if (customers < 0) {
            customers = 0;
        }
        // Level also raises the unit price by level percent; costs are upkeep plus 30% of
        // base-price revenue. Continuing: sales 91 * 100 * 5 / 100 = 455, costs 100 + 136 = 236,
        // score 219.
        int sales = customers * (100 + cell.level) * kind.price / 100;
        int costs = kind.upkeep + customers * kind.price * 30 / 100;
        int w = currentWeek % 4;
        cell.stats[w][0] = cell.level;
        cell.stats[w][1] = customers;
        cell.stats[w][2] = sales;
        cell.stats[w][3] = costs;
        cell.valueBefore = cell.valueNow;
        cell.valueNow = customers;
        cell.lastScore = cell.score;
        cell.score = sales - costs;
        cell.locked = cell.score < 0;
        // Counts profitable weeks among this one and the two before, limited by currentWeek so
        // week 0 looks at one entry; the result feeds next week's 15% boosts.
        int good = 0;
        for (int back = 0; back < 3 && back <= currentWeek; back++) {
            int[] week = cell.stats[(w + 4 - back) % 4];
            if (week[2] - week[3] > 0) {
                good++;
            }
        }
        cell.marks = (byte) good;
    }

    /* A week ends: businesses trade, rent comes in, cash and rankings roll, rivals act */
    final void endWeek() {
        // Taken before any profit, so lastCash holds the week's opening cash.
        for (int i = 0; i < 4; i++) {
            GameData.monsters[i].lastCash = GameData.monsters[i].cash;
        }
        for (int i = 0; i < 30; i++) {
            Item item = GameData.items[i];
            int profit = 0;
            if (item.owned) {
                if (item.hasSlots) {
                    for (int j = 0; j < 4; j++) {
                        if (item.slots[j].ready()) {
                            book(item, item.slots[j]);
                            profit += item.slots[j].score;
                        }
                    }
                } else {
                    // Stations pay 250 for each station the owner holds, so 3 stations pay 750
                    // apiece; landmarks pay a flat 600.
                    profit = item.colorIndex == 8 ? 250 * countOwned(item.owner, 8) : 600;
                }
                item.value = (short) profit;
                GameData.monsters[item.owner].cash += profit;
            }
        }
        // Decremented only while positive; reaching 0 ends the event.
        if (eventTimer > 0 && --eventTimer == 0) {
            eventKind = 0;
        }
        // Runs before currentWeek++, so computeStats reads the ring entry book just filled; rivals
        // then act in the new week and their spending is not in these figures.
        for (int i = 0; i < 4; i++) {
            computeStats(i);
        }
        currentWeek++;
        for (int i = 1; i < 4; i++) {
            if (GameData.monsters[i].active != 0) {
                rivalActs(i);
            }
        }
    }

    static int countOwned(int player, int group) {
        int n = 0;
        for (int i = 0; i < 30; i++) {
            if (GameData.items[i].owner == player && GameData.items[i].colorIndex == group) {
                n++;
            }
        }
        return n;
    }

    /* Last week's values become the previous ones */
    static void rollStats(Monster m) {
        m.stat1Prev = m.stat1;
        m.stat2Prev = m.stat2;
        m.stat3Prev = m.stat3;
        m.stat4Prev = (short) m.stat4;
    }

    /* Net worth, the week's sales, blocks and businesses of a tycoon */
    final void computeStats(int player) {
        Monster m = GameData.monsters[player];
        // Rolled first, so the previous figures are those from before this call.
        rollStats(m);
        int worth = m.cash;
        int sales = 0;
        int blocks = 0;
        int businesses = 0;
        int w = currentWeek % 4;
        for (int i = 0; i < 30; i++) {
            Item item = GameData.items[i];
            if (item.owner == player) {
                blocks++;
                worth += worth(item);
                for (int j = 0; j < 4; j++) {
                    // Slots under construction count as businesses and add their zeroed ring entry
                    // to sales.
                    if (item.slots[j].kind() != -1) {
                        businesses++;
                        sales += item.slots[j].stats[w][2];
                    }
                }
            }
        }
        m.stat1 = worth;
        m.stat2 = sales;
        m.stat3 = blocks;
        m.stat4 = businesses;
    }

    /* A rival sets its prices, builds and buys, by its cash and the seeded random */
    final void rivalActs(int player) {
        Monster m = GameData.monsters[player];
        for (int i = 0; i < 30; i++) {
            Item item = GameData.items[i];
            if (item.owner != player || !item.hasSlots) {
                continue;
            }
            for (int j = 0; j < 4; j++) {
                Cell cell = item.slots[j];
                if (cell.ready()) {
                    // A losing business cuts level by 5; others move it by -5, 0 or +5, clamped to
                    // -30..30. Cells under construction match neither branch.
                    cell.level += cell.score < 0 ? -5 : (random(3) - 1) * 5;
                    cell.level = Math.max(-30, Math.min(30, cell.level));
                } else if (cell.kind() == -1) {
                    int k = random(9);
                    // Needs demand above 40 and 2000 left after paying; random(2) is drawn only
                    // when the earlier tests pass, so these tests shape every later draw.
                    if (item.counts[k] > 40 && m.cash >= GameData.kinds[k].cost + 2000 && random(2) == 0) {
                        build(cell, k, m);
                    }
                }
            }
        }
        // One try in three: a block priced 44 needs 7400 in cash and costs 4400.
        if (random(3) == 0) {
            Item item = GameData.items[random(30)];
            if (item.owner == -1 && m.cash >= item.price * 100 + 3000) {
                m.cash -= item.price * 100;
                item.setOwner(player);
            }
        }
    }
}
