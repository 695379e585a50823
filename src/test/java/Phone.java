import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/* Runs the MIDlet in MicroEmulator's headless host; presses keys and reads the canvas' state */
public final class Phone {
    /**
     * The negative key codes the canvas receives for arrows, fire and soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;

    static Object canvas;

    /* Starts the MIDlet; its record store lives in a folder of this test run, kept across restarts */
    static void start() throws Exception {
        // Only the first start makes a folder. Restarts reuse it, so the record store outlives
        // them.
        if (System.getProperty("phone.home") == null) {
            java.io.File home = java.nio.file.Files.createTempDirectory("phone").toFile();
            System.setProperty("phone.home", home.getPath());
            System.setProperty("user.home", home.getPath());
        }
        // Cleared so the loop below waits for the new MIDlet's canvas, not the old one.
        canvas = null;
        org.microemu.app.Headless.main(new String[] { "--rms", "file", "MonoTyc2007" });
        MIDlet m = null;
        // Waits at most 5 s (100 x 50 ms) until the canvas is shown and its fonts are loaded.
        for (int i = 0; i < 100 && (canvas == null || get("yellowFont") == null); i++) {
            Thread.sleep(50);
            m = MIDletBridge.getCurrentMIDlet();
            canvas = m == null ? null : Display.getDisplay(m).getCurrent();
        }
    }

    /* Presses through the splashes, the language list and the title to the main menu */
    static void toMainMenu() throws Exception {
        while (screen() != 7) {
            // The language list needs the left soft key; every other screen moves on with FIRE.
            key(screen() == 64 ? SOFT_L : FIRE);
            waitTicks(3);
        }
    }

    /* The phone ends the MIDlet (as Exit does, without leaving this test's JVM) and starts it again */
    static void restart() throws Exception {
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).destroyApp(true);
        // Gives the ended MIDlet 200 ms before the next start.
        Thread.sleep(200);
        start();
    }

    static void key(int code) throws Exception {
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().keyPressed(code);
        // One tick lets the game act on the key before the next read.
        waitTicks(1);
    }

    static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    static void waitTicks(int n) throws Exception {
        int start = (Integer) get("tickCounter");
        // Gives up after 4 s (400 x 10 ms) without failing, so a stalled game can't hang the run.
        for (int i = 0; i < 400 && (Integer) get("tickCounter") < start + n; i++) {
            Thread.sleep(10);
        }
    }

    static int screen() throws Exception {
        return ((Integer) get("screen")).intValue();
    }

    static Object get(String name) throws Exception {
        return field(canvas.getClass(), name).get(canvas);
    }

    static void set(String name, Object value) throws Exception {
        field(canvas.getClass(), name).set(canvas, value);
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    /* Calls a method of the canvas (or a static one of a game class) under the loop's lock */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class c0 = target instanceof Class ? (Class) target : target.getClass();
        for (Class c = c0; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Takes the first method with that name and argument count. Overloads with the
                // same count are not told apart.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    synchronized (canvas) {
                        // A static method is invoked with no receiver.
                        return m.invoke(target instanceof Class ? null : target, args);
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object call(String name, Object... args) throws Exception {
        return call(canvas, name, args);
    }

    /* Moves the list cursor down to the entry and selects it with the left soft key */
    static void choose(String label) throws Exception {
        // The labels are read once; the list must not change while the cursor moves.
        String[] labels = (String[]) menuValue("labels");
        for (int i = 0; i < 20; i++) {
            // The list scrolls, so the row shown is cursor plus offset.
            int at = (Integer) menuValue("cursor") + (Integer) menuValue("offset");
            if (label.equals(labels[at])) {
                key(SOFT_L);
                return;
            }
            key(DOWN);
        }
        throw new AssertionError("no entry " + label);
    }

    /* From anywhere: main menu, New game, the set-up as it stands, the first tycoon, that many rivals */
    static void newGame(int rivals) throws Exception {
        set("promptMode", Integer.valueOf(0));
        set("overlayMode", Integer.valueOf(0));
        // Prompts or overlays left by an earlier test are cleared first, so they can't swallow the
        // keys.
        call("openMainMenu");
        choose("New game");
        key(SOFT_L);
        key(SOFT_L);
        // The rival list starts at one rival; each DOWN adds one.
        keys(DOWN, rivals - 1);
        key(SOFT_L);
    }

    /* Lets the days of the street view run to the week's end; the week report opens */
    static void weekPasses() throws Exception {
        // The day count becomes the week's last day, 7 x week + 6: week 2 gives day 20.
        int week = num("currentWeek");
        set("dayCount", Short.valueOf((short) (7 * week + 6)));
        set("gameTimer", Integer.valueOf(39));
        // Waits at most 3 s for the report.
        for (int i = 0; i < 300 && screen() != 26; i++) {
            Thread.sleep(10);
        }
    }

    /* Closes the week report and, when news came, reads it to its end (a rival's offer for a block is refused): back in the street */
    static void closeReport() throws Exception {
        key(SOFT_L);
        for (int i = 0; i < 300 && screen() != 15; i++) {
            if (num("overlayMode") == 4) {
                // The right key refuses a question. If the overlay is still up, it was plain news,
                // and the left key closes it.
                key(SOFT_R);
                if (num("overlayMode") == 4) {
                    key(SOFT_L);
                }
            }
            Thread.sleep(10);
        }
    }

    static Object item(int i) throws Exception {
        return ((Object[]) of(game("GameData"), "items"))[i];
    }

    static Object tycoon(int i) throws Exception {
        // Tycoon 0 is the player; 1 to 3 are the rivals.
        return ((Object[]) of(game("GameData"), "monsters"))[i];
    }

    static int at(Object target, String name) throws Exception {
        return ((Number) of(target, name)).intValue();
    }

    static void put(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    /* A static field of a game class, or a field of an object of one */
    static Object of(Object target, String name) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        return field(c, name).get(target instanceof Class ? null : target);
    }

    static Class game(String name) throws Exception {
        // Loaded through the MIDlet's class loader, so the static fields read are the running
        // game's own.
        return Class.forName(name, true, canvas.getClass().getClassLoader());
    }

    static Object menuValue(String name) throws Exception {
        return of(game("Menu"), name);
    }

    private static Field field(Class c, String name) throws Exception {
        // getDeclaredField sees only one class's own fields, so the search walks up the
        // superclasses.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
