/*
 * MIDlet entry point: the first startApp builds the GameCanvas, and destroyApp sets that canvas's
 * stopped field.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MonoTyc2007 extends MIDlet {
    boolean started = false;
    GameCanvas display;

    public final void startApp() throws MIDletStateChangeException {
        // MIDP calls startApp again after a pause, so started keeps a second canvas from being
        // built.
        if (!started) {
            started = true;
            display = new GameCanvas(this);
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean isUnload) {
        System.out.println("MonoTyc2 destroyApp");
        display.stopped = true;
    }
}
