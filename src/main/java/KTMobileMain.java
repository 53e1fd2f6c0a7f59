/*
 * Builds the canvas on the first startApp only, so a resume shows the same game again and calls
 * start on it each time.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the one GameCanvas and starts its loop.
 */
public class KTMobileMain extends MIDlet {

    /**
     * Lets other code reach the running MIDlet.
     */
    static KTMobileMain instance;
    GameCanvas canvas;

    public KTMobileMain() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Tells the platform the MIDlet has ended.
        notifyDestroyed();
    }
}
