/*
 * Runs a MIDlet that makes one f object and shows it on start; destroyApp and quit both clear
 * f.running and drop the static references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftTO2008 extends MIDlet {

    public static GloftTO2008 instance;
    public static f screen;

    public GloftTO2008() {
        instance = this;
        screen = new f();
    }

    @Override
    public void startApp() {
        Display.getDisplay(this).setCurrent(screen);
    }

    @Override
    public void pauseApp() {
        notifyPaused();
    }

    @Override
    public void destroyApp(boolean unconditional) {
        f.running = false;
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
        instance = null;
        screen = null;
    }

    public static void quit() {
        f.running = false;
        instance.notifyDestroyed();
        // destroyApp sets instance to null, so nothing may use instance after this call.
        instance.destroyApp(true);
    }
}
