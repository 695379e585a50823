/*
 * Saves a played game, restarts the MIDlet, continues the game and compares a text snapshot taken
 * before and after, as well as the random seed. It also checks that a game which has ended leaves
 * no record to continue. The snapshot reads canvas, tycoon, block and slot fields by reflection,
 * so any field that is not restored shows up as a difference between the two strings.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/* Save and continue a game; a finished game can't be continued */
public class SaveTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.toMainMenu();
    }

    /**
     * Fields read for each of the four tycoons.
     */
    static final String[] TYCOON = { "active", "colorIndex", "cash", "lastCash", "stat1", "stat2", "stat3", "stat4",
            "stat1Prev", "stat2Prev", "stat3Prev", "stat4Prev" };
    /**
     * Fields read for each slot of each block.
     */
    static final String[] CELL = { "rows", "shape", "tone", "frame", "marks", "extra", "level", "score", "lastScore",
            "valueNow", "valueBefore" };
    /**
     * Fields read from the canvas itself.
     */
    static final String[] GAME = { "currentWeek", "dayCount", "cursorRow", "cursorCol", "mission", "goalKind",
            "eventKind", "eventTimer" };

    /* What the screens show of the game, as one string */
    static String snapshot() throws Exception {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < GAME.length; i++) {
            s.append(GAME[i]).append('=').append(Phone.num(GAME[i])).append(' ');
        }
        s.append("goals=").append(java.util.Arrays.toString((int[]) Phone.get("goals")));
        s.append(" weeks=").append(((int[]) Phone.get("statValues"))[3]);
        s.append(" view=").append(Phone.of(Phone.game("GameData"), "viewDirection")).append('\n');
        for (int t = 0; t < 4; t++) {
            for (int f = 0; f < TYCOON.length; f++) {
                s.append(TYCOON[f]).append('=').append(Phone.at(Phone.tycoon(t), TYCOON[f])).append(' ');
            }
            s.append('\n');
        }
        for (int i = 0; i < 30; i++) {
            Object item = Phone.item(i);
            s.append(i).append(": owner=").append(Phone.at(item, "owner")).append(" value=").append(Phone.at(item, "value"));
            // Flags and counts are recorded only for blocks that have an owner (owner not -1).
            if (Phone.at(item, "owner") != -1) {
                s.append(" flags=").append(Phone.at(item, "flags"));
                s.append(" counts=").append(java.util.Arrays.toString((int[]) Phone.of(item, "counts")));
            }
            // Four slots per block, each with its kind, its fields and its stats table.
            for (int j = 0; j < 4; j++) {
                Object cell = ((Object[]) Phone.of(item, "slots"))[j];
                s.append(" [").append(Phone.call(cell, "kind"));
                for (int f = 0; f < CELL.length; f++) {
                    s.append(' ').append(Phone.at(cell, CELL[f]));
                }
                s.append(' ').append(java.util.Arrays.deepToString((int[][]) Phone.of(cell, "stats"))).append(']');
            }
            s.append('\n');
        }
        return s.toString();
    }

    @Test
    public void continueAfterARestart() throws Exception {
        ((int[]) Phone.get("statValues"))[3] = 50;
        // The game length of 50 set just above keeps the game running while the state builds up.
        Phone.newGame(2);
        Phone.key(Phone.SOFT_R);
        // Buying, building a cafe and an improvement, and then two weeks, give the save owned
        // blocks and a filled stats history.
        Phone.choose("Buy");
        Phone.keys(Phone.SOFT_L, 2);
        for (int i = 0; i < 100 && Phone.screen() != 16; i++) {
            Phone.waitTicks(1);
        }
        Phone.key(Phone.SOFT_L);
        Phone.key(Phone.SOFT_R);
        Phone.choose("Build");
        Phone.choose("Cafe 1,500");
        Phone.key(Phone.SOFT_L);
        Phone.key(Phone.SOFT_R);
        Phone.choose("Improvements");
        Phone.key(Phone.SOFT_L);
        Phone.key(Phone.SOFT_R);
        for (int w = 0; w < 2; w++) {
            Phone.weekPasses();
            Phone.closeReport();
        }
        Phone.key(Phone.SOFT_R);
        Phone.choose("Business");
        // A price change and further key presses alter more of the state before the save.
        Phone.key(Phone.LEFT);
        Phone.key(Phone.SOFT_R);
        Phone.keys(Phone.FIRE, 2);
        Phone.key(Phone.DOWN);
        Phone.waitTicks(3);
        Phone.key(Phone.SOFT_L);
        // The seed is recorded so that continuing can be shown to restore the random sequence.
        long seed = ((Long) Phone.call(Phone.game("GameEngine"), "getSeed")).longValue();
        String before = snapshot();
        Phone.choose("Save and quit");
        assertEquals(7, Phone.screen());

        Phone.restart();
        Phone.toMainMenu();
        // A stored record makes Continue the first entry of the main menu.
        assertEquals("Continue", ((String[]) Phone.menuValue("labels"))[0]);
        Phone.choose("Continue");
        assertEquals(15, Phone.screen());
        assertEquals(before, snapshot());
        assertEquals(seed, ((Long) Phone.call(Phone.game("GameEngine"), "getSeed")).longValue());
        assertTrue(((Boolean) Phone.get("saveEnabled")).booleanValue());
    }

    @Test
    public void aFinishedGameCannotBeContinued() throws Exception {
        ((int[]) Phone.get("statValues"))[3] = 5;
        ((int[]) Phone.get("statValues"))[0] = 1000000;
        // The length of 5 weeks and the target of 1,000,000 set just above make the game end by
        // running out of weeks.
        Phone.newGame(1);
        Phone.weekPasses();
        // The end of each week stores a record, so one exists after the first week.
        assertTrue("saved when the week ended", ((Boolean) Phone.call("hasRecord")).booleanValue());
        Phone.closeReport();
        for (int w = 1; w < 5; w++) {
            Phone.weekPasses();
            Phone.closeReport();
        }
        // After the fifth week the game ends on screen 45, and its record is removed.
        assertEquals(45, Phone.screen());
        assertFalse(((Boolean) Phone.call("hasRecord")).booleanValue());
        Phone.call("openMainMenu");
        assertEquals("New game", ((String[]) Phone.menuValue("labels"))[0]);
        // With no record, New game heads the menu and the first seven values run from 1 to 7.
        assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6, 7 }, java.util.Arrays.copyOf((int[]) Phone.menuValue("values"), 7));
    }
}
