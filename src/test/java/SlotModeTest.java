import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The extra mode: three ships in three save slots, stages without intros, saved per slot.
 */
public class SlotModeTest {
    GameScreen screen;

    boolean hasShot(int sheet, int anim) {
        try {
            for (int i = 0; i < screen.layerList.size(); i++) {
                Missile shot = (Missile) screen.layerList.elementAt(i);
                if (shot.sheetIndex == sheet && shot.anim == anim) {
                    return true;
                }
            }
        } catch (RuntimeException e) {
            // The game thread changed the list meanwhile.
        }
        return false;
    }

    /** Slot runs have no story dialogs. */
    static boolean noDialog() {
        assertEquals(0, GameUtil.dialogMode);
        return true;
    }

    @Test
    public void slotsAreChosenPlayedSavedAndContinued() throws Exception {
        screen = GameDriver.startToMenu();
        GameDriver.press(-4);
        GameDriver.press(-5);
        assertEquals(GameScreen.STATE_MAIN_MENU, screen.currentState);
        screen.extraModeOpen = true;
        GameDriver.press(-5);
        assertEquals(11, screen.subState);

        // Choosing a slot changes its sprites; its ship slides in and fires level-5 shots.
        GameDriver.press(-4);
        assertEquals(1, screen.selectedSlot);
        assertEquals(3, screen.arrowSprite.animId);
        assertEquals(6, screen.buttonSprite.animId);
        assertEquals(1, GameScreen.cursor.type);
        GameDriver.waitFor("slot 1's shots", 5000, () -> hasShot(28, 2));
        assertEquals(96, GameScreen.cursor.baseX);
        GameDriver.press('4', 2);
        assertEquals(2, screen.selectedSlot);
        GameDriver.waitFor("slot 2's shots", 5000, () -> hasShot(29, 2));
        GameDriver.press(-7);
        assertEquals(GameScreen.STATE_MAIN_MENU, screen.currentState);

        // Start slot 1: stage 0, score 0, one bomb, ship level 1.
        GameDriver.press(-4);
        GameDriver.press(-5);
        GameDriver.press(-4);
        GameDriver.press(-6);
        assertTrue(screen.inSubMenu);
        GameDriver.press(-2);
        assertTrue(screen.continueGame);
        GameDriver.press('2');
        assertFalse(screen.continueGame);
        screen.frameDelayMs = 3;
        GameDriver.press(-6);
        GameDriver.waitFor("stage 0", 10000, () -> screen.subState == 0 && !GameUtil.fading);
        assertEquals(0, GameUtil.level);
        assertEquals(1, GameScreen.cursor.type);
        assertEquals(0, GameScreen.cursor.score);
        assertEquals(1, GameScreen.cursor.attackCharges);
        assertEquals(1, Boss.level);

        // Stages follow without dialogs; each one reached is saved into the slot.
        GameDriver.playUntil("stage 2", 300000,
            () -> noDialog() && GameUtil.level == 2 && !GameUtil.fading);
        assertEquals(2, screen.slotLevels[1]);
        int score = screen.slotScores[1];
        assertTrue(score > 0);

        // Leave, then continue the slot from its record.
        GameDriver.press(-6);
        GameDriver.press(-2);
        GameDriver.press(-5);
        assertEquals(GameScreen.STATE_MAIN_MENU, screen.currentState);
        screen.slotLevels[1] = 0;
        GameDriver.press(-4);
        GameDriver.press(-5);
        GameDriver.press(-4);
        GameDriver.press(-6);
        GameDriver.press(-2);
        GameDriver.press(-6);
        GameDriver.waitFor("stage 2", 10000, () -> screen.subState == 0 && !GameUtil.fading);
        assertEquals(2, GameUtil.level);
        assertEquals(score, GameScreen.cursor.score);
        assertEquals(1, GameScreen.cursor.type);

        // After stage 5's boss the score is recorded and the main menu returns.
        GameDriver.playUntil("the main menu", 300000,
            () -> noDialog() && screen.currentState == GameScreen.STATE_MAIN_MENU);
        assertEquals(5, screen.slotLevels[1]);
        assertEquals(GameScreen.cursor.score, screen.recordTable[0]);
    }
}
