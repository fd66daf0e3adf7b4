import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * A fresh game from stage 0 through the ending and the credits, flown by the autopilot.
 */
public class StagesTest {
    @Test
    public void freshGameRunsThroughSixStagesTheEndingAndTheCredits() throws Exception {
        GameScreen screen = GameDriver.startToMenu();

        // Stage 23's row shots: the second pick of a pair leaves out the first; with no other row
        // left it falls back to row 0 without counting it.
        StageBoss rows = new StageBoss(23, 0);
        rows.slotTable = new int[][] {{2, 30}, {2, 60}, {0, 90}, {2, 120}, {2, 150}, {0, 0}};
        assertEquals(2, rows.pickSlot(0));
        assertEquals(0, rows.pickSlot(1));
        assertEquals(2, rows.slotTable[0][0]);
        GameDriver.press(-5);
        GameDriver.press(-3);
        screen.frameDelayMs = 3;
        GameDriver.press(-6);

        // While the first dialog is open the intro script and the ship stand still.
        GameDriver.waitFor("the first dialog", 20000, () -> GameUtil.dialogMode == 1);
        assertEquals(0, screen.selectedOption);
        assertEquals(176, screen.dialogSprite.baseY);
        int step = screen.subStep;
        int x = GameScreen.cursor.baseX;
        GameDriver.hold(-4, 5);
        assertEquals(step, screen.subStep);
        assertEquals(x, GameScreen.cursor.baseX);
        GameDriver.press('5');
        GameDriver.press('5');
        assertEquals(1, screen.selectedOption);
        assertEquals(60, screen.dialogSprite.baseY);

        Vector dialogs = new Vector();
        dialogs.addElement(new Integer(0));
        dialogs.addElement(new Integer(1));
        Vector bosses = new Vector();
        int fadeIns = 0;
        boolean sawCredits = false;
        boolean wasFading = false;
        boolean wasBrightening = false;
        long end = System.currentTimeMillis() + 600000;
        while (screen.currentState != GameScreen.STATE_MAIN_MENU) {
            assertTrue("the game did not reach the credits", System.currentTimeMillis() < end);
            if (GameUtil.dialogMode == 1 && !dialogs.contains(new Integer(screen.selectedOption))) {
                dialogs.addElement(new Integer(screen.selectedOption));
            }
            StageBoss boss = screen.stageBoss;
            if (boss != null && boss.layer == 3 && !bosses.contains(new Integer(boss.sheetIndex))) {
                bosses.addElement(new Integer(boss.sheetIndex));
            }
            // A fade-in starts once the fade-out has covered the screen and the stage is switched.
            boolean brightening = GameUtil.fading && GameUtil.fadeIn;
            if (brightening && !wasBrightening) {
                fadeIns++;
            }
            wasBrightening = brightening;
            if (wasFading && !GameUtil.fading && screen.subState != 2) {
                int level = GameUtil.level;
                assertEquals(level == 2 || level == 3 ? 2 : 1, screen.playingSoundId);
            }
            wasFading = GameUtil.fading;
            if (screen.subState == 2) {
                sawCredits = true;
                GameDriver.ticks(1);
            } else {
                GameDriver.autopilot();
            }
        }
        GameDriver.steer(0);
        assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, "
            + "25, 26, 27, 28, 29]", dialogs.toString());
        assertEquals("[21, 22, 23, 24, 25, 26]", bosses.toString());
        assertEquals(6, fadeIns);
        assertTrue(sawCredits);
        assertTrue(screen.extraModeOpen);
        assertEquals(GameScreen.cursor.score, screen.recordTable[0]);
        assertEquals(0, screen.playingSoundId);

        // The unlock is in the record store, and the extra mode's entry is open.
        screen.extraModeOpen = false;
        screen.loadGame();
        assertTrue(screen.extraModeOpen);
        screen.frameDelayMs = 83;
        GameDriver.press(-4);
        GameDriver.ticks(4);
        assertEquals(10, screen.cursorSprite.animId);
    }
}
