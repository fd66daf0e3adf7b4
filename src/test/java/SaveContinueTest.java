/*
 * Plays a fresh run to stage 1 and checks that a save now exists. It then quits to the main menu,
 * zeroes the run's values in memory and continues. The restored score, ship level, bombs, tutorial
 * flag and boss can then only come from the saved data.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Reaching stage 1 saves the run; after leaving the game, continue resumes it from the record
 * store.
 */
public class SaveContinueTest {
    @Test
    public void continueResumesTheSavedStage() throws Exception {
        final GameScreen screen = GameDriver.startToMenu();
        assertFalse(screen.hasSaveData());
        GameDriver.press(-5);
        // Left turns the tutorial off while start is chosen, so the run skips the hints.
        GameDriver.press(-3);
        // A 3 ms frame delay keeps the long play to stage 1 within its timeout.
        screen.frameDelayMs = 3;
        GameDriver.press(-6);
        GameDriver.playUntil("stage 1", 120000,
            () -> GameUtil.level == 1 && screen.subState == 0 && !GameUtil.fading);
        assertTrue(screen.hasSaveData());
        int score = GameScreen.cursor.score;
        int shipLevel = Boss.level;
        int bombs = GameScreen.cursor.attackCharges;
        assertTrue(score > 0);

        // Leave through the pause menu's second row, forget the run, then continue.
        GameDriver.press(-6);
        // Down picks the pause menu's second row, which leaves to the main menu and resets the
        // level to 0.
        GameDriver.press(-2);
        GameDriver.press(-5);
        assertEquals(GameScreen.STATE_MAIN_MENU, screen.currentState);
        assertEquals(0, GameUtil.level);
        // Because these fields are cleared, the asserts below pass only if continue reads the
        // record store.
        screen.savedLevel = 0;
        screen.savedScore = 0;
        screen.tutorialOn = true;
        Boss.level = 1;
        GameScreen.cursor.score = 0;
        GameScreen.cursor.attackCharges = 0;
        GameDriver.press(-5);
        GameDriver.press(-2);
        GameDriver.press(-6);
        GameDriver.waitFor("the stage 1 intro", 20000, () -> screen.subState == 7 && !GameUtil.fading);
        assertEquals(1, GameUtil.level);
        assertEquals(score, GameScreen.cursor.score);
        assertEquals(shipLevel, Boss.level);
        assertEquals(bombs, GameScreen.cursor.attackCharges);
        assertFalse(screen.tutorialOn);
        assertEquals(22, screen.stageBoss.sheetIndex);
    }
}
