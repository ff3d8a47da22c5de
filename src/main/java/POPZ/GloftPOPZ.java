package POPZ;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: creates the game canvas once, shows it and runs its loop on a thread of its own. */
public final class GloftPOPZ extends MIDlet {
    static GloftPOPZ instance;
    private GameCanvas canvas;

    public GloftPOPZ() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {}

    public void destroyApp(boolean unconditional) {
        instance = null;
        notifyDestroyed();
    }
}
