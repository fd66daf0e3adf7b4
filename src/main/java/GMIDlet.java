import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the one GameScreen, which makes itself current and runs the game thread.
 */
public class GMIDlet extends MIDlet {
    static GMIDlet instance;

    protected void startApp() {
        if (instance != this) {
            instance = this;
            new GameScreen();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Called by the game thread once it has stopped and released the sound.
     */
    static void quitApp() {
        instance.notifyDestroyed();
    }
}
