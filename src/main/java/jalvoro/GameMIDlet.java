/*
 * Starts the game by showing one shared GameCanvas, created on first start, and provides a static
 * exit that ends the MIDlet through the instance saved by the constructor.
 */
package jalvoro;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

    public static GameMIDlet instance;
    private static GameCanvas gameCanvas;
    public GameMIDlet() {
        instance = this;
    }

    public void startApp() {
        // The canvas is static and reused, so a later startApp shows the same canvas.
        if(gameCanvas == null){
            gameCanvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void exit() {
        GameCanvas.tickCount = 0;
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
