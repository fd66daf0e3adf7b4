import static org.junit.Assert.assertTrue;

/**
 * Starts the real GMIDlet in MicroEmulator's headless launcher inside the test JVM and plays it
 * the way a person does: a key is held for two frames, then released.
 */
public class GameDriver {
    public interface Condition {
        boolean holds();
    }

    static GameScreen screen;

    /** Starts the game and waits for the title screen. */
    static GameScreen start() throws Exception {
        Thread launcher = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "GMIDlet"});
            }
        });
        launcher.setDaemon(true);
        launcher.start();
        waitFor("the title screen", 20000, new Condition() {
            public boolean holds() {
                return GameUtil.screen != null && GameUtil.screen.currentState == GameScreen.STATE_TITLE;
            }
        });
        screen = GameUtil.screen;
        ticks(2);
        return screen;
    }

    /** Starts the game and answers the sound prompt with the right soft key: the main menu. */
    static GameScreen startToMenu() throws Exception {
        start();
        press(-7);
        assertTrue(screen.currentState == GameScreen.STATE_PLAY);
        return screen;
    }

    static void waitFor(String what, long timeoutMs, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Waits until n more frames have run. */
    static void ticks(int n) throws Exception {
        final long target = GameUtil.ticks + n;
        waitFor(n + " frames", 5000L + n * 200L, new Condition() {
            public boolean holds() {
                return GameUtil.ticks >= target;
            }
        });
    }

    static void press(int keyCode) throws Exception {
        screen.keyPressed(keyCode);
        ticks(2);
        screen.keyReleased(keyCode);
        ticks(2);
    }

    static void press(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }
}
