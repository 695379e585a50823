/*
 * Plays weeks up to the report and its news, stages rival offers by writing canvas fields, and
 * checks ranking order, the game's end and the score table. statValues[3] holds the game's length
 * in weeks and statValues[0] its target; tests set them before newGame, which starts from the
 * set-up as it stands. The score table lives in the record store and must survive a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/* News, week report, rankings, objectives, the game's end and the score table */
public class NewsEndTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.toMainMenu();
    }

    static String line(int i) throws Exception {
        return ((String[]) Phone.get("wrappedLines"))[i];
    }

    static String text() throws Exception {
        String all = line(0);
        // Joins the wrapped lines with spaces, up to wrappedLineCount.
        for (int i = 1; i < Phone.num("wrappedLineCount"); i++) {
            all += " " + line(i);
        }
        return all;
    }

    @Test
    public void weekReportThenNewsPanel() throws Exception {
        ((int[]) Phone.get("statValues"))[3] = 50;
        // The game length of 50 set just above keeps this 20-week search from ending the game.
        Phone.newGame(3);
        Phone.call(Phone.game("GameEngine"), "setSeed", Long.valueOf(11));
        int news = -1;
        // A report is closed only when it has no news, so the loop ends with the news report still
        // open.
        for (int w = 0; w < 20 && news == -1; w++) {
            Phone.weekPasses();
            assertEquals(26, Phone.screen());
            assertEquals("Week " + (w + 1), Phone.menuValue("currentLabel"));
            // The player owns nothing, so every report shows 0 sales.
            assertEquals("Sales: 0", line(0));
            news = Phone.num("pendingNews");
            if (news == -1) {
                Phone.closeReport();
            }
        }
        assertTrue("news came within 20 weeks", news != -1);
        Phone.key(Phone.SOFT_L);
        assertEquals(19, Phone.screen());
        for (int i = 0; i < 100 && Phone.num("overlayMode") != 4; i++) {
            Phone.waitTicks(1);
        }
        assertEquals(news, Phone.num("promptRow"));
        // News below 8 is an event: eventKind becomes news + 1, and the text comes from entry 154
        // + news; only 8 characters are compared, so wrapping cannot split them.
        if (news < 8) {
            assertEquals("the event holds", news + 1, Phone.num("eventKind"));
            assertEquals(((String) Phone.call("getText", Integer.valueOf(154 + news))).substring(0, 8), line(0).substring(0, 8));
        }
        // Closing the news sets overlayMode 5; the street (15) then returns with the overlay
        // cleared.
        Phone.key(Phone.SOFT_L);
        assertEquals(5, Phone.num("overlayMode"));
        for (int i = 0; i < 100 && Phone.screen() != 15; i++) {
            Phone.waitTicks(1);
        }
        assertEquals(0, Phone.num("overlayMode"));
    }

    @Test
    public void rivalsOfferIsAQuestion() throws Exception {
        Phone.newGame(1);
        Object block = Phone.item(0);
        // Stages a rival's offer by hand: the player owns the block, rival 1 offers 2,400, and
        // news 8 waits on the report screen.
        Phone.call(block, "setOwner", Integer.valueOf(0));
        Phone.set("offerItem", block);
        Phone.set("offerFrom", Integer.valueOf(1));
        Phone.put(block, "offer", Integer.valueOf(2400));
        Phone.set("pendingNews", Integer.valueOf(8));
        Phone.set("screen", Integer.valueOf(26));
        Phone.key(Phone.SOFT_L);
        for (int i = 0; i < 100 && Phone.num("overlayMode") != 4; i++) {
            Phone.waitTicks(1);
        }
        assertEquals("Penny Price offers to buy Mill Lane: 2,400. Do you accept?", text());
        // The right soft key refuses: the block stays with the player and its offer resets to 0.
        Phone.key(Phone.SOFT_R);
        assertEquals("refused: kept", 0, Phone.at(block, "owner"));
        assertEquals(0, Phone.at(block, "offer"));
    }

    @Test
    public void onlyARivalThatCanPayMakesAnOffer() throws Exception {
        Phone.newGame(3);
        Object block = Phone.item(0);
        Phone.call(block, "setOwner", Integer.valueOf(0));
        Phone.call(Phone.game("GameEngine"), "setSeed", Long.valueOf(5));
        // For 150 weeks every rival's cash is zeroed before weekEnds, so an offer (news 8) must
        // never appear.
        for (int w = 0; w < 150; w++) {
            for (int t = 1; t < 4; t++) {
                Phone.put(Phone.tycoon(t), "cash", Integer.valueOf(0));
            }
            Phone.call("weekEnds");
            assertTrue("no rival can pay: no offer", Phone.num("pendingNews") != 8);
            assertEquals(0, Phone.at(block, "offer"));
        }
        // Now only rival 2 gets 1,000,000 each week, for up to 100 weeks, until an offer comes.
        for (int w = 0; w < 100 && Phone.num("pendingNews") != 8; w++) {
            Phone.put(Phone.tycoon(2), "cash", Integer.valueOf(1000000));
            Phone.call("weekEnds");
        }
        assertEquals("an offer came", 8, Phone.num("pendingNews"));
        assertEquals("from the one that can pay", 2, Phone.num("offerFrom"));
        Phone.set("outcome", Integer.valueOf(0));
        Phone.key(Phone.SOFT_L);
        for (int i = 0; i < 100 && Phone.num("overlayMode") != 4; i++) {
            Phone.waitTicks(1);
        }
        // The left soft key accepts, so the block passes to rival 2.
        Phone.key(Phone.SOFT_L);
        assertEquals("accepted: sold", 2, Phone.at(block, "owner"));
    }

    @Test
    public void rankingsOrderedByTheStatShown() throws Exception {
        Phone.newGame(3);
        // 20,000 cash puts rival 2 ahead of the others' 15,000; a stat1 of 90,000 puts rival 1
        // first once statKind is 1.
        Phone.put(Phone.tycoon(2), "cash", Integer.valueOf(20000));
        Phone.put(Phone.tycoon(1), "stat1", Integer.valueOf(90000));
        Phone.key(Phone.SOFT_L);
        Phone.choose("Rankings");
        assertEquals(37, Phone.screen());
        int[] order = (int[]) Phone.get("selectedList");
        assertEquals(3, Phone.num("selectedCount"));
        assertEquals("most cash first", 2, order[0]);
        Phone.key(Phone.RIGHT);
        assertEquals(1, Phone.num("statKind"));
        assertEquals("highest net worth first", 1, ((int[]) Phone.get("selectedList"))[0]);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        // LEFT goes from 1 to 0 and then wraps to 4, so there are five stats, 0 to 4.
        assertEquals("wraps to the last stat", 4, Phone.num("statKind"));
    }

    @Test
    public void winEntersTheScoreTableAndMissionRunsOut() throws Exception {
        Phone.call("openMainMenu");
        Phone.choose("New game");
        Phone.key(Phone.DOWN);
        // Forty LEFT presses on the second set-up row bring the target down to 5,000.
        Phone.keys(Phone.LEFT, 40);
        assertEquals(5000, ((int[]) Phone.get("statValues"))[0]);
        Phone.keys(Phone.SOFT_L, 3);
        Phone.weekPasses();
        Phone.key(Phone.SOFT_L);
        // The starting net worth of 15,000 already meets 5,000, so the first week's end wins
        // (screen 44).
        assertEquals("net worth 15,000 meets 5,000", 44, Phone.screen());
        Phone.key(Phone.SOFT_L);
        assertEquals("15,000 beats the fifth best", 76, Phone.screen());
        // These keys spell the name "A.", which takes index 4, the fifth place.
        Phone.key(Phone.UP);
        Phone.key(Phone.RIGHT);
        Phone.keys(Phone.DOWN, 3);
        Phone.key(Phone.SOFT_L);
        assertEquals(75, Phone.screen());
        assertEquals("A.", ((String[]) Phone.get("playerNames"))[4]);
        assertEquals(15000, ((int[]) Phone.get("scoreTable"))[4]);
        Phone.key(Phone.SOFT_L);
        assertEquals(7, Phone.screen());

        Phone.choose("Missions");
        Phone.choose("1. Collector");
        Phone.key(Phone.SOFT_L);
        // The Collector mission lasts 12 weeks; after the twelfth report it ends on screen 45.
        for (int w = 0; w < 12; w++) {
            Phone.weekPasses();
            Phone.closeReport();
        }
        assertEquals("the mission's 12 weeks ran out", 45, Phone.screen());
        assertEquals("3 left to buy", Phone.call("buildStatusText"));

        // After the restart, the name and score must be read back from the record store.
        Phone.restart();
        Phone.toMainMenu();
        assertEquals("A.", ((String[]) Phone.get("playerNames"))[4]);
        assertEquals(15000, ((int[]) Phone.get("scoreTable"))[4]);
    }

    @Test
    public void theScoreTableKeepsTheBestFirst() throws Exception {
        // enterScore is called directly; an entry equal to an existing score goes below it, and
        // each new entry pushes the rows beneath it down.
        Phone.call(Phone.canvas, "enterScore", "NEW", Integer.valueOf(35000));
        Phone.call(Phone.canvas, "enterScore", "TIE", Integer.valueOf(40000));
        int[] table = (int[]) Phone.get("scoreTable");
        String[] names = (String[]) Phone.get("playerNames");
        assertEquals(50000, table[0]);
        assertEquals("BERT", names[1]);
        assertEquals("a tie goes below the one who was there", "TIE", names[2]);
        assertEquals(35000, table[3]);
        assertEquals("the fifth best fell out", 30000, table[4]);
    }
}
