/*
 * Drives a started game through Phone: checks the screen value after startup, moves to the main
 * menu, reads its fields by name, presses keys to check that the cursor wraps at both ends, then
 * measures and draws text with the white font.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    /**
     * Runs once for the whole class, so any later test would start from the state this one leaves.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void startsAndReachesTheMainMenuWhoseCursorWraps() throws Exception {
        assertEquals(56, Phone.screen());
        Phone.toMainMenu();
        String[] labels = (String[]) Phone.menuValue("labels");
        assertEquals(7, ((Integer) Phone.menuValue("count")).intValue());
        assertEquals("New game", labels[0]);
        assertEquals("Exit", labels[6]);
        assertEquals(0, ((Integer) Phone.menuValue("cursor")).intValue());
        Phone.key(Phone.DOWN);
        assertEquals(1, ((Integer) Phone.menuValue("cursor")).intValue());
        // From 1, the first UP reaches 0 and the second wraps to 6, the last of seven entries.
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        assertEquals("wraps to the last entry", 6, ((Integer) Phone.menuValue("cursor")).intValue());
        Phone.key(Phone.DOWN);
        assertEquals("and back to the first", 0, ((Integer) Phone.menuValue("cursor")).intValue());
        assertTrue(Phone.get("images") != null);
        Object font = Phone.get("whiteFont");
        // An off-screen 176-by-20 image supplies a Graphics to draw into.
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(176, 20).getGraphics();
        int width = ((Integer) Phone.call(font, "stringWidth", "New game")).intValue();
        assertTrue(width > 0);
        assertEquals("drawString returns the width it drew", width,
                Phone.call(font, "drawString", g, "New game", 88, 0, Integer.valueOf(17)));
    }
}
