/*
 * MIDlet entry point: a single MainCanvas is created with the class and shown on startApp, and
 * quitGame uses the instance kept by the constructor to destroy the app, notify the system and
 * drop the reference.
 */
package wellarel;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class StartGame extends MIDlet {

    static MainCanvas canvas = new MainCanvas();
    static StartGame instance = null;

    public StartGame() {
        instance = this;
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {}

    public static void quitGame() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

}
