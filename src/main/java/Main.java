import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: it makes the one RaceCanvas current, and quitApp ends it.
 */
public class Main extends MIDlet {
    static Main instance;

    protected void startApp() {
        if (instance == null) {
            instance = this;
            Display.getDisplay(this).setCurrent(new RaceCanvas());
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static void quitApp() {
        instance.notifyDestroyed();
    }
}
