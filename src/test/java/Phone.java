import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/* Runs the MIDlet in MicroEmulator's headless host; presses keys and reads the canvas' state */
public final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;

    static Object canvas;

    static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] { "MonoTyc2007" });
        MIDlet m = null;
        for (int i = 0; i < 100 && (canvas == null || get("yellowFont") == null); i++) {
            Thread.sleep(50);
            m = MIDletBridge.getCurrentMIDlet();
            canvas = m == null ? null : Display.getDisplay(m).getCurrent();
        }
    }

    /* Presses through the splashes, the language list and the title to the main menu */
    static void toMainMenu() throws Exception {
        while (screen() != 7) {
            key(screen() == 64 ? SOFT_L : FIRE);
            waitTicks(3);
        }
    }

    static void key(int code) throws Exception {
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().keyPressed(code);
        waitTicks(1);
    }

    static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    static void waitTicks(int n) throws Exception {
        int start = (Integer) get("tickCounter");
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

    static Object call(String name) throws Exception {
        for (Class c = canvas.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == 0) {
                    m.setAccessible(true);
                    synchronized (canvas) {
                        return m.invoke(canvas);
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /* A static field of a game class, or a field of an object of one */
    static Object of(Object target, String name) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        return field(c, name).get(target instanceof Class ? null : target);
    }

    static Class game(String name) throws Exception {
        return Class.forName(name, true, canvas.getClass().getClassLoader());
    }

    static Object menuValue(String name) throws Exception {
        return of(game("Menu"), name);
    }

    private static Field field(Class c, String name) throws Exception {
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
