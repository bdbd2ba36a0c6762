/*
 * MIDlet lifecycle that builds one full-screen FlightCanvas on first start, starts its thread and
 * shows it. A pause saves the game, and destroy stops the thread, saves, releases screen resources
 * and clears a table before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SharkM3D extends MIDlet {

    public static FlightCanvas gameScreen;
    public static SharkM3D midlet;
    public static Display display;

    public SharkM3D() {
        midlet = this;
        display = Display.getDisplay(this);
    }

    public final void startApp() {

        // startApp can run again after a pause, so this check keeps a single canvas and thread.
        if (gameScreen == null) {
            try {

                gameScreen = new FlightCanvas();
                gameScreen.setFullScreenMode(true);
                gameScreen.startThread();

                display.setCurrent(gameScreen);

            } catch (Exception ex) {
                // Reported, and a later startApp builds the screen again.
                ex.printStackTrace();
                gameScreen = null;
                return;
            }
        }
    }

    public final void pauseApp() {

        if (gameScreen != null) 
            FlightCanvas.saveGame();
        
    }

    public final void quit() {
        // Passes true, so teardown always runs.
        destroyApp(true);
    }

    public final void destroyApp(boolean unconditional) {
        if (gameScreen != null) {
            // The thread stops before state is saved and released; nulling gameScreen afterwards
            // makes a repeat call skip this block.
            FlightCanvas.stopThread();
            FlightCanvas.saveGame();
            FlightCanvas.releaseScreen( FlightCanvas.screen, FlightCanvas.command );
            FlightCanvas.clearInvTable();
            gameScreen = null;
        }
        System.gc();
        notifyDestroyed();
    }

}
