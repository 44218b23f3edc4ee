/*
 * MIDlet lifecycle for one GameUtil screen: the constructor builds it, startApp shows it, and
 * destroyApp clears the threadRunning flag, the display and both static references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftWI08 extends MIDlet {
    public static GloftWI08 instance;

    private static GameUtil screen;

    public GloftWI08() {
        instance = this;
        screen = new GameUtil();
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(screen);
    }

    public void pauseApp() {
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
        GameUtil.threadRunning = false;
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
        instance = null;
        screen = null;
    }

    /**
     * Needs a live instance; after destroyApp has run, instance is null.
     */
    public static void exit() {
        GameUtil.threadRunning = false;
        instance.destroyApp(true);
    }
}
