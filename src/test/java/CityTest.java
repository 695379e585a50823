/*
 * Drives the running game through the Phone helper, sending keys and calls and reading fields,
 * screen ids, tycoons and blocks by name. The start in start() is shared by all tests, so each
 * test first returns to a known point, by openMainMenu or by newGame, before checking what
 * GameEngine's rules set up. The cursor begins on itemGrid row 0, column 1, which is block 0, and
 * the street and walking tests rely on that.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/* Free play and mission set-up, walking the city, the board map, the pause */
public class CityTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.toMainMenu();
    }

    @Test
    public void freePlaySetUp() throws Exception {
        Phone.call("openMainMenu");
        Phone.choose("New game");
        assertEquals(41, Phone.screen());
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.SOFT_L);
        assertEquals(31, Phone.screen());
        Phone.key(Phone.SOFT_R);
        assertEquals("back restores the set-up's header", "NEW GAME", Phone.menuValue("currentLabel"));
        Phone.key(Phone.SOFT_L);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SOFT_L);
        assertEquals(30, Phone.screen());
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SOFT_L);
        assertEquals(15, Phone.screen());
        assertEquals("growth goal", 1, Phone.num("goalKind"));
        assertEquals(30000, ((int[]) Phone.get("goals"))[0]);
        assertEquals("weeks never below 5", 5, ((int[]) Phone.get("statValues"))[3]);
        assertEquals(1, Phone.at(Phone.tycoon(0), "colorIndex"));
        // Tycoons 0..2 active and 3 idle is what newWorld does with 2 rivals, and every one begins
        // with START_CASH.
        for (int i = 0; i < 4; i++) {
            assertEquals(i < 3 ? 1 : 0, Phone.at(Phone.tycoon(i), "active"));
            assertEquals(15000, Phone.at(Phone.tycoon(i), "cash"));
        }
        // A fresh world leaves all 30 blocks unowned.
        for (int i = 0; i < 30; i++) {
            assertEquals(-1, Phone.at(Phone.item(i), "owner"));
        }
    }

    @Test
    public void missionShowsItsObjective() throws Exception {
        Phone.call("openMainMenu");
        Phone.choose("Missions");
        // The third mission in the list has index 2.
        Phone.choose("3. Saver");
        assertEquals(37, Phone.screen());
        assertEquals(2, Phone.num("mission"));
        assertEquals(30000, Phone.num("targetValue"));
        assertEquals(15, ((int[]) Phone.get("statValues"))[3]);
        // Two ticks let the objective text be wrapped before its first line is read; 15,000 is the
        // starting cash.
        Phone.waitTicks(2);
        assertEquals("the status line under the target", "Balance 15,000", ((String[]) Phone.get("wrappedLines"))[0]);
        Phone.key(Phone.SOFT_L);
        assertEquals(15, Phone.screen());
    }

    @Test
    public void theStreetMovesAndItsBadgeFollowsTheBlockInFront() throws Exception {
        Phone.newGame(1);
        // Hands the starting block to the player directly instead of buying it.
        Phone.call(Phone.item(0), "setOwner", Integer.valueOf(0));
        short[][] walkers = (short[][]) Phone.of(Phone.game("GameData"), "walkers");
        // walkers is the live static array, so a string snapshot is needed to see it change.
        String before = Arrays.deepToString(walkers);
        Phone.waitTicks(2);
        assertNotEquals("walkers move on", before, Arrays.deepToString(walkers));
        assertTrue("own block in front", ((Boolean) Phone.get("canAct")).booleanValue());
        // One step right faces block 1, which nobody owns.
        Phone.key(Phone.RIGHT);
        Phone.waitTicks(1);
        assertFalse("unowned block in front", ((Boolean) Phone.get("canAct")).booleanValue());
    }

    @Test
    public void walkTurnMapAndPause() throws Exception {
        Phone.newGame(1);
        assertEquals(0, Phone.num("cursorRow"));
        assertEquals(1, Phone.num("cursorCol"));
        // Up from row 0 wraps to row 4; two lefts from column 1 go to 0 then 5; right wraps back
        // to 0 and down from 4 to 0, landing on itemGrid[0][0], block 22.
        Phone.key(Phone.UP);
        assertEquals("wraps to the bottom row", 4, Phone.num("cursorRow"));
        Phone.keys(Phone.LEFT, 2);
        assertEquals("wraps to the last column", 5, Phone.num("cursorCol"));
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.DOWN);
        assertEquals(0, Phone.num("cursorCol"));
        assertEquals(0, Phone.num("cursorRow"));
        assertEquals("the station in the corner", Phone.item(22), Phone.get("selected"));
        // Three turns from direction 0 give 3, and the slot in front is then slots[3].
        Phone.keys(Phone.FIRE, 3);
        assertEquals(3, Phone.of(Phone.game("GameData"), "viewDirection"));
        assertEquals(((Object[]) Phone.of(Phone.item(22), "slots"))[3], Phone.get("slot"));

        Phone.key(Phone.SOFT_L);
        Phone.choose("Map");
        assertEquals(14, Phone.screen());
        // The map cursor moves one column; SOFT_R leaves without jumping, SOFT_L moves the player
        // there.
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SOFT_R);
        assertEquals("right goes back where the player was", 0, Phone.num("cursorCol"));
        Phone.key(Phone.SOFT_L);
        Phone.choose("Map");
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SOFT_L);
        assertEquals(15, Phone.screen());
        assertEquals("left jumps there", 1, Phone.num("cursorCol"));

        // hideNotify pauses the game: gameTimer must not move while the wait screen shows, and
        // SOFT_L resumes it.
        Phone.call("hideNotify");
        assertTrue(((Boolean) Phone.get("showWait")).booleanValue());
        int day = Phone.num("gameTimer");
        Phone.waitTicks(5);
        assertEquals("time stands still", day, Phone.num("gameTimer"));
        Phone.key(Phone.SOFT_L);
        assertFalse(((Boolean) Phone.get("showWait")).booleanValue());
        Phone.waitTicks(5);
        assertTrue(Phone.num("gameTimer") != day);
    }
}
