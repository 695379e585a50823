/*
 * Drives the game through the Phone helper to check the money rules end to end: auctions, building
 * a business and pricing it, the weekly bookings, demand, improvements, selling, offers and rival
 * turns. Every test starts a fresh game with newGame, then presses keys or writes fields by
 * reflection and reads the results back. All tests share the one MIDlet started in start(). Tycoon
 * 0 is the player and rivals follow; each starts with 15,000, which the cash checks subtract from.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/* Auctions, building, prices and weeks, demand, improvements, selling, offers, rivals */
public class EconomyTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.toMainMenu();
    }

    static Object cash(int tycoon) throws Exception {
        // The int is boxed back into an Integer so that assertEquals against an int literal
        // compares two Integers by equals.
        return Integer.valueOf(Phone.at(Phone.tycoon(tycoon), "cash"));
    }

    /* Street view on Mill Lane (item 0), bought at auction against one rival */
    static void buyMillLane() throws Exception {
        Phone.newGame(1);
        Phone.key(Phone.SOFT_R);
        Phone.choose("Buy");
        Phone.key(Phone.SOFT_L);
        Phone.key(Phone.SOFT_L);
        // The rival's bidding runs on ticks, so this waits up to 100 ticks for promptMode to turn
        // non-zero before the last press; the later tests expect the player to own item 0 with
        // 12,500 left.
        for (int i = 0; i < 100 && Phone.num("promptMode") == 0; i++) {
            Phone.waitTicks(1);
        }
        Phone.key(Phone.SOFT_L);
    }

    static Object slot() throws Exception {
        // The first of item 0's slots, the one the cafe is built in.
        return ((Object[]) Phone.of(Phone.item(0), "slots"))[0];
    }

    @Test
    public void auctionWonAndAuctionLost() throws Exception {
        Phone.newGame(1);
        Phone.key(Phone.SOFT_R);
        Phone.choose("Buy");
        assertEquals(34, Phone.screen());
        assertEquals("the asking price", 2000, Phone.num("highBid"));
        Phone.key(Phone.SOFT_L);
        assertEquals(35, Phone.screen());
        // Cash below the 2,000 asking price makes the next bid fail: promptMode turns 1 and the
        // high bid stays put.
        Phone.put(Phone.tycoon(0), "cash", Integer.valueOf(1000));
        Phone.key(Phone.SOFT_L);
        assertEquals("a bid beyond the cash is refused", 1, Phone.num("promptMode"));
        assertEquals(2000, Phone.num("highBid"));
        Phone.key(Phone.SOFT_L);
        // With the cash restored, one raise lifts the high bid from 2,000 to 2,500.
        Phone.put(Phone.tycoon(0), "cash", Integer.valueOf(15000));
        Phone.key(Phone.SOFT_L);
        assertEquals(2500, Phone.num("highBid"));
        for (int i = 0; i < 100 && Phone.screen() != 16; i++) {
            Phone.waitTicks(1);
        }
        assertEquals("the rival passed: the player owns it", 0, Phone.at(Phone.item(0), "owner"));
        // 15,000 minus the winning 2,500.
        assertEquals(12500, cash(0));

        Phone.key(Phone.SOFT_L);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.LEFT);
        assertEquals(Phone.item(4), Phone.get("selected"));
        Phone.key(Phone.SOFT_R);
        Phone.choose("Buy");
        Phone.key(Phone.SOFT_L);
        // The right soft key passes, which leaves the block to the rival.
        Phone.key(Phone.SOFT_R);
        for (int i = 0; i < 200 && Phone.screen() != 16; i++) {
            Phone.waitTicks(1);
        }
        assertEquals("the player passed: the rival that values it more wins", 1, Phone.at(Phone.item(4), "owner"));
        // The rival paid the final high bid out of its own 15,000.
        assertEquals(Integer.valueOf(15000 - Phone.num("highBid")), cash(1));
    }

    @Test
    public void buildSetPricesAndReadTheWeeks() throws Exception {
        buyMillLane();
        // A fixed seed makes the random part of each week repeatable.
        Phone.call(Phone.game("GameEngine"), "setSeed", Long.valueOf(7));
        Phone.put(Phone.tycoon(0), "cash", Integer.valueOf(1000));
        Phone.key(Phone.SOFT_R);
        Phone.choose("Build");
        Phone.choose("Cafe 1,500");
        // 1,000 is below the 1,500 price, so the slot stays empty (kind -1).
        assertEquals("not enough cash", -1, Phone.call(slot(), "kind"));
        Phone.key(Phone.SOFT_L);
        Phone.put(Phone.tycoon(0), "cash", Integer.valueOf(12500));
        Phone.choose("Cafe 1,500");
        assertEquals(1, Phone.call(slot(), "kind"));
        // 12,500 - 1,500 = 11,000.
        assertEquals(11000, cash(0));
        Phone.key(Phone.SOFT_L);

        Phone.key(Phone.SOFT_R);
        Phone.choose("Business");
        assertEquals(24, Phone.screen());
        // RIGHT raises the price 5%, DOWN moves to the next row and LEFT lowers it 1%, so the
        // level ends at 5 - 1 = 4.
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.LEFT);
        assertEquals("+5% then -1%", 4, Phone.at(slot(), "level"));
        Phone.key(Phone.SOFT_R);
        Phone.weekPasses();
        Phone.closeReport();
        Phone.weekPasses();
        Phone.closeReport();
        // Row 0 holds the latest booked week and row 1 the one before; column 0 is the level, 1
        // the customers, 2 the sales, 3 the costs.
        int[][] stats = (int[][]) Phone.of(slot(), "stats");
        assertEquals(4, stats[0][0]);
        assertTrue(stats[0][1] > 0 && stats[1][1] > 0);
        // Base price 3 at +4%: for example, 100 customers give 100 x 104 x 3 / 100 = 312.
        assertEquals("sales = customers x price", stats[1][1] * 104 * 3 / 100, stats[1][2]);
        assertNotEquals(stats[0][2] - stats[0][3], stats[1][2] - stats[1][3]);
        // Cash is 11,000 plus each week's sales minus its costs.
        assertEquals(11000 + stats[0][2] - stats[0][3] + stats[1][2] - stats[1][3], cash(0));
        Phone.key(Phone.SOFT_R);
        Phone.choose("Business");
        // Only two weeks have been played, so paging back stops at 2.
        Phone.keys(Phone.DOWN, 2);
        Phone.key(Phone.LEFT);
        assertEquals("a week back", 1, Phone.num("pageCandidate"));
        Phone.keys(Phone.LEFT, 2);
        assertEquals("no further than the game goes", 2, Phone.num("pageCandidate"));
    }

    @Test
    public void demandImprovementsAndSale() throws Exception {
        buyMillLane();
        Phone.key(Phone.SOFT_R);
        Phone.choose("Demand");
        assertEquals(18, Phone.screen());
        // The multiplier grows over ticks; this waits up to 100 ticks for it to reach 25.
        for (int i = 0; i < 100 && Phone.num("multiplier") < 25; i++) {
            Phone.waitTicks(1);
        }
        assertEquals("the bars have grown", 25, Phone.num("multiplier"));
        Phone.key(Phone.SOFT_R);

        // Cloned so that the +10 from the improvement can be checked against the old count.
        int[] before = ((int[]) Phone.of(Phone.item(0), "counts")).clone();
        Phone.key(Phone.SOFT_R);
        Phone.choose("Improvements");
        assertEquals("the first row is included, not for sale", 1, ((Integer) Phone.menuValue("cursor")).intValue());
        Phone.key(Phone.SOFT_L);
        // The improvement costs 500, sets flags to 1 and adds 10 to counts[1].
        assertEquals(1, ((Number) Phone.of(Phone.item(0), "flags")).intValue());
        assertEquals(12500 - 500, cash(0));
        assertEquals(before[1] + 10, ((int[]) Phone.of(Phone.item(0), "counts"))[1]);
        // A second press charges nothing more.
        Phone.key(Phone.SOFT_L);
        assertEquals("bought once only", 12000, cash(0));
        Phone.key(Phone.SOFT_R);

        Phone.key(Phone.SOFT_R);
        Phone.choose("Sell");
        Phone.key(Phone.SOFT_L);
        assertEquals(54, Phone.screen());
        // The sale pays back 2,200 and leaves the block with no owner (-1).
        assertEquals(12000 + 2200, cash(0));
        assertEquals(2200, Phone.at(Phone.item(0), "value"));
        assertEquals(-1, Phone.at(Phone.item(0), "owner"));
    }

    @Test
    public void offerForARivalsBlock() throws Exception {
        Phone.newGame(1);
        Phone.call(Phone.item(0), "setOwner", Integer.valueOf(1));
        Phone.key(Phone.SOFT_R);
        Phone.choose("Make an offer");
        assertEquals(25, Phone.screen());
        // The offer starts at 2,000, and two RIGHT presses make 3,000, so each step adds 500.
        assertEquals(2000, Phone.at(Phone.tycoon(0), "offer"));
        Phone.key(Phone.SOFT_L);
        assertEquals("refused", 1, Phone.at(Phone.item(0), "owner"));
        Phone.key(Phone.SOFT_L);
        Phone.key(Phone.SOFT_R);
        Phone.choose("Make an offer");
        Phone.keys(Phone.RIGHT, 2);
        assertEquals(3000, Phone.at(Phone.tycoon(0), "offer"));
        Phone.key(Phone.SOFT_L);
        assertEquals("accepted at 130% of its worth", 0, Phone.at(Phone.item(0), "owner"));
        // The 3,000 moves from the player to rival 1.
        assertEquals(15000 - 3000, cash(0));
        assertEquals(15000 + 3000, cash(1));
    }

    @Test
    public void weeksPassAndRivalsAct() throws Exception {
        Phone.newGame(3);
        Phone.call(Phone.game("GameEngine"), "setSeed", Long.valueOf(7));
        for (int w = 0; w < 8; w++) {
            Phone.weekPasses();
            Phone.closeReport();
        }
        assertEquals(8, Phone.num("currentWeek"));
        int owned = 0;
        for (int i = 0; i < 30; i++) {
            // Only owners above 0 count, because 0 is the player and -1 means unowned.
            owned += Phone.at(Phone.item(i), "owner") > 0 ? 1 : 0;
        }
        assertTrue("rivals bought blocks", owned > 0);
        int spent = 0;
        for (int t = 1; t < 4; t++) {
            spent += 15000 - Phone.at(Phone.tycoon(t), "cash");
            // For each rival, stat3 has to equal the number of blocks it holds.
            assertEquals("blocks ranked", Phone.at(Phone.tycoon(t), "stat3"), countOwned(t));
        }
        assertTrue(spent != 0);
    }

    /**
     * Scans all 30 blocks for the given owner.
     */
    static int countOwned(int tycoon) throws Exception {
        int n = 0;
        for (int i = 0; i < 30; i++) {
            n += Phone.at(Phone.item(i), "owner") == tycoon ? 1 : 0;
        }
        return n;
    }

    /* customers = demand x traffic / 10, less 2% per 1% price rise, more 15% per mark, the news event,
       shared among businesses of the kind, +-10%; sales = customers x price; costs = upkeep + 30% */
    @Test
    public void theWeeksBookingRule() throws Exception {
        Phone.newGame(1);
        Object item = Phone.item(0);
        Object[] slots = (Object[]) Phone.of(item, "slots");
        ((int[]) Phone.of(item, "counts"))[1] = 50;
        // build and book are called on the canvas directly, without the menus.
        Phone.call("build", slots[0], Integer.valueOf(1), Phone.tycoon(0));
        Phone.put(slots[0], "extra", Integer.valueOf(0));
        Phone.call("book", item, slots[0]);
        int[] week = ((int[][]) Phone.of(slots[0], "stats"))[0];
        // 50 x 21 / 10 = 105 customers, and ±10% keeps them between 94 and 116.
        assertTrue(week[1] >= 94 && week[1] <= 116);
        assertEquals(week[1] * 3, week[2]);
        // Costs are upkeep 75 plus 30% of sales; 30% of customers x 3 is customers x 9/10.
        assertEquals(75 + week[1] * 9 / 10, week[3]);

        // Level 20, two marks, eventKind 1 and a second cafe in slot 1 each change the customer
        // count.
        Phone.put(slots[0], "level", Integer.valueOf(20));
        Phone.put(slots[0], "marks", Byte.valueOf((byte) 2));
        Phone.set("eventKind", Integer.valueOf(1));
        Phone.call("build", slots[1], Integer.valueOf(1), Phone.tycoon(0));
        Phone.put(slots[1], "extra", Integer.valueOf(0));
        Phone.call("book", item, slots[0]);
        week = ((int[][]) Phone.of(slots[0], "stats"))[0];
        // 105 x 60/100 = 63, x 130/100 = 81, x 130/100 = 105, then halved = 52, with 5 either way
        // allowed.
        int expected = 50 * 21 / 10 * 60 / 100 * 130 / 100 * 130 / 100 / 2;
        assertTrue(week[1] + " near " + expected, Math.abs(week[1] - expected) <= expected / 10);
        // Price 3 at +20% gives customers x 120 x 3 / 100.
        assertEquals(week[1] * 120 * 3 / 100, week[2]);
    }
}
