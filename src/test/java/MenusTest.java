/*
 * Checks that the option toggles change their labels and come back after a restart, and that the
 * help, about and score screens open and lead back. Screen 7 is the main menu, 8 the options and
 * 64 the language list. Both tests share one MIDlet and its record folder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/* Options, language, help and about, the score table; settings kept across a restart */
public class MenusTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.toMainMenu();
    }

    static String label(int row) throws Exception {
        // Reads one row's text from the current list.
        return ((String[]) Phone.menuValue("labels"))[row];
    }

    @Test
    public void optionsToggleAndSurviveARestart() throws Exception {
        // Opening the main menu first makes the test independent of the screen the previous test
        // left.
        Phone.call("openMainMenu");
        Phone.choose("Options");
        assertEquals(8, Phone.screen());
        assertEquals("Vibrate: off", label(0));
        // The left soft key toggles the row under the cursor in place.
        Phone.key(Phone.SOFT_L);
        assertEquals("Vibrate: on", label(0));
        assertTrue("the popup announces it", Phone.num("popupTimer") > 0);
        Phone.choose("Badges: on");
        assertEquals("Badges: off", label(1));
        // The flags value after both toggles; the same value must be read back after the restart.
        assertEquals(2, Phone.num("flags"));
        Phone.choose("Language");
        assertEquals(64, Phone.screen());
        Phone.key(Phone.SOFT_L);
        assertEquals("the language list returns to the options", 8, Phone.screen());
        Phone.key(Phone.SOFT_R);
        assertEquals(7, Phone.screen());

        // restart destroys and relaunches the MIDlet on the same record folder, so only stored
        // settings can survive.
        Phone.restart();
        Phone.toMainMenu();
        assertEquals("kept in the settings record", 2, Phone.num("flags"));
        Phone.choose("Options");
        assertEquals("Vibrate: on", label(0));
        assertEquals("Badges: off", label(1));
    }

    @Test
    public void helpAboutAndScoresOpenAndReturn() throws Exception {
        Phone.call("openMainMenu");
        Phone.choose("Help");
        assertEquals(9, Phone.screen());
        Phone.choose("Keys");
        assertEquals(74, Phone.screen());
        assertEquals("Arrows: walk the city.", ((String[]) Phone.get("wrappedLines"))[0]);
        Phone.key(Phone.SOFT_R);
        assertEquals("back to the topics", 9, Phone.screen());
        Phone.key(Phone.SOFT_R);
        Phone.choose("About");
        String page = "";
        // The about lines are joined so that a line break cannot split the searched text.
        for (int i = 0; i < Phone.num("wrappedLineCount"); i++) {
            page += ((String[]) Phone.get("wrappedLines"))[i] + " ";
        }
        assertTrue(page, page.indexOf("\u00a9 2006 Sample Studio Ltd.") >= 0);
        Phone.key(Phone.SOFT_R);
        Phone.choose("High scores");
        assertEquals(75, Phone.screen());
        assertEquals(7, Phone.num("menuMode"));
        // The left soft key does nothing here; the right one returns to the main menu.
        Phone.key(Phone.SOFT_L);
        assertEquals("only the right key goes back from the menu's table", 75, Phone.screen());
        Phone.key(Phone.SOFT_R);
        assertEquals(7, Phone.screen());
    }
}
