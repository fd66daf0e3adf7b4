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
        assertTrue(screen.currentState == GameScreen.STATE_MAIN_MENU);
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

    /** Holds the arrow keys, one at a time, until the ship stands within 4 px of (x, y). */
    static void steerTo(int x, int y, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            Boss ship = GameScreen.cursor;
            int key = ship.baseY < y - 4 ? -2 : ship.baseY > y + 4 ? -1 : ship.baseX < x - 4 ? -4
                : ship.baseX > x + 4 ? -3 : 0;
            steer(key);
            if (key == 0) {
                return;
            }
            ticks(1);
        }
        steer(0);
    }

    static int held;

    /**
     * Plays one frame as a simple pilot: it pages dialogs, lines up with the boss or the next
     * enemy (staying on the side the ship faces) and keeps to the left. It does not dodge, so its
     * energy is kept full; the enemies and bosses still have to be shot down.
     */
    static void autopilot() throws Exception {
        Boss ship = GameScreen.cursor;
        ship.energy = 120;
        if (GameUtil.dialogMode != 0) {
            steer(0);
            press('5');
            return;
        }
        int x = 40;
        int y = 88;
        StageBoss boss = screen.stageBoss;
        if (boss != null) {
            y = boss.baseY;
            x = ship.mirrored ? Math.min(165, boss.baseX + 90) : Math.max(5, Math.min(40, boss.baseX - 90));
        } else {
            try {
                for (int i = 0; i < screen.groupList.size(); i++) {
                    SpriteGroup group = (SpriteGroup) screen.groupList.elementAt(i);
                    for (int k = 0; k < group.count; k++) {
                        if (group.sprites[k].layer != 99 && group.sprites[k].baseX > ship.baseX) {
                            y = group.sprites[k].baseY;
                        }
                    }
                }
            } catch (RuntimeException e) {
                // The game thread changed the lists meanwhile.
            }
        }
        steer(screen.subState != 0 ? 0 : ship.baseY < y - 4 ? -2 : ship.baseY > y + 4 ? -1
            : ship.baseX < x - 6 ? -4 : ship.baseX > x + 6 ? -3 : 0);
        ticks(1);
    }

    /** Lets the autopilot play until the condition holds. */
    static void playUntil(String what, long timeoutMs, final Condition done) throws Exception {
        waitFor(what, timeoutMs, new Condition() {
            public boolean holds() {
                try {
                    autopilot();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return done.holds();
            }
        });
        steer(0);
    }

    static void steer(int key) {
        if (key != held) {
            if (held != 0) {
                screen.keyReleased(held);
            }
            if (key != 0) {
                screen.keyPressed(key);
            }
            held = key;
        }
    }

    /** Pages through every open dialog. */
    static void closeDialogs() throws Exception {
        while (GameUtil.dialogMode != 0) {
            press('5');
        }
    }

    static void hold(int keyCode, int frames) throws Exception {
        screen.keyPressed(keyCode);
        ticks(frames);
        screen.keyReleased(keyCode);
        ticks(1);
    }

    static void press(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }
}
