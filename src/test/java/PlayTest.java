import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A new game on stage 0: start menu, tutorial, flying, fighting, pickups, pause menu and game over.
 */
public class PlayTest {
    GameScreen screen;

    Enemy firstEnemy(int sheet) {
        try {
            return findEnemy(sheet);
        } catch (RuntimeException e) {
            // The game thread changed the lists meanwhile.
            return null;
        }
    }

    Enemy findEnemy(int sheet) {
        for (int i = 0; i < screen.groupList.size(); i++) {
            SpriteGroup group = (SpriteGroup) screen.groupList.elementAt(i);
            for (int k = 0; k < group.count; k++) {
                if (group.sprites[k].layer != 99 && (sheet < 0 || group.sprites[k].sheetIndex == sheet)) {
                    return group.sprites[k];
                }
            }
        }
        return null;
    }

    boolean hasShot(int sheet) {
        for (int i = 0; i < screen.layerList.size(); i++) {
            if (((Missile) screen.layerList.elementAt(i)).sheetIndex == sheet) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void newGameIsPlayedPausedAndLost() throws Exception {
        screen = GameDriver.startToMenu();
        GameDriver.press(-5);
        assertEquals(10, screen.subState);
        assertTrue(screen.tutorialOn);

        // Start menu: left/right toggle the tutorial only while start is chosen.
        GameDriver.press(-3);
        assertFalse(screen.tutorialOn);
        assertEquals(35, screen.okButton.animId);
        GameDriver.press('6');
        assertTrue(screen.tutorialOn);
        assertEquals(25, screen.okButton.animId);
        GameDriver.press(-2);
        assertTrue(screen.continueGame);
        assertEquals(23, screen.exitButton.animId);
        GameDriver.press(-4);
        assertTrue(screen.tutorialOn);
        GameDriver.press(-1);
        assertFalse(screen.continueGame);
        GameDriver.press(-7);
        assertEquals(GameScreen.STATE_MAIN_MENU, screen.currentState);
        GameDriver.press(-5);
        screen.frameDelayMs = 25;
        GameDriver.press(-6);

        // The intro's dialogs, then play; the first hints come at play tick 20.
        GameDriver.waitFor("the intro dialog", 20000, () -> GameUtil.dialogMode == 1);
        GameDriver.closeDialogs();
        GameDriver.waitFor("play", 20000, () -> screen.subState == 0);
        GameDriver.waitFor("hint 30", 20000, () -> GameUtil.dialogMode == 2);
        assertEquals(30, screen.selectedOption);
        while (screen.selectedOption < 33) {
            GameDriver.press('5');
        }
        assertEquals(2, GameUtil.dialogMode);
        assertEquals(53, screen.markerX);
        assertEquals(155, screen.markerY);
        GameDriver.closeDialogs();
        assertTrue(screen.tutorialOn);

        // The gold enemy cannot be hurt until hint 36 has been read.
        GameDriver.waitFor("hint 36", 30000, () -> GameUtil.dialogMode == 2);
        assertEquals(36, screen.selectedOption);
        Enemy gold = (Enemy) screen.tutorialTarget;
        gold.takeDamage(500);
        assertEquals(120, gold.hitPoints);
        GameDriver.closeDialogs();
        assertFalse(screen.tutorialOn);

        // Fly: the ship fires by itself and stays on screen.
        GameDriver.hold(-1, 40);
        assertEquals(5, GameScreen.cursor.baseY);
        assertTrue(hasShot(27));

        // Shoot the gold enemy down; it drops a power-up, which raises the ship's level.
        int score = GameScreen.cursor.score;
        GameDriver.steerTo(30, gold.baseY, 10000);
        GameDriver.waitFor("the gold enemy to fall", 20000, () -> gold.layer == 99);
        assertEquals(score + 100, GameScreen.cursor.score);
        assertNotNull(GameScreen.pickup);
        assertEquals(0, GameScreen.pickup.animId);
        GameDriver.steerTo(GameScreen.pickup.baseX - 4, GameScreen.pickup.baseY, 10000);
        GameDriver.waitFor("the pickup", 5000, () -> GameScreen.pickup == null);
        assertEquals(2, Boss.level);

        // Charge: an early press wastes the charge; a full gauge releases the special attack.
        GameDriver.press(-5);
        assertTrue(GameScreen.cursor.charging);
        GameDriver.press('5');
        assertFalse(GameScreen.cursor.charging);
        assertEquals(0, GameScreen.cursor.timer);
        GameDriver.steerTo(5, 5, 10000);
        GameDriver.press(-5);
        GameDriver.waitFor("a full gauge", 5000, () -> GameScreen.cursor.timer == 600);
        GameDriver.press(-5);
        assertEquals(21, GameScreen.cursor.layer);
        GameDriver.waitFor("the special attack to end", 10000, () -> GameScreen.cursor.layer < 21);

        // The bomb: '#' spends an icon.
        assertEquals(1, GameScreen.cursor.attackCharges);
        GameDriver.press('#');
        assertEquals(22, GameScreen.cursor.layer);
        assertEquals(0, GameScreen.cursor.attackCharges);
        GameDriver.waitFor("the bomb to end", 10000, () -> GameScreen.cursor.layer < 21);

        // Mirrored, holding left moves the ship forward: both side parts trail on the same frame.
        GameScreen.cursor.setFlipped(true);
        GameDriver.hold(-3, 12);
        assertEquals(21, GameScreen.cursor.offsetX[0]);
        assertEquals(21, GameScreen.cursor.offsetX[1]);
        GameScreen.cursor.setFlipped(false);

        // Pause menu: five rows; sound opens the sound screen, which returns here; F2 resumes.
        GameDriver.press(-6);
        assertEquals(GameScreen.STATE_PAUSE, screen.currentState);
        GameDriver.press(-1);
        assertEquals(4, screen.menuIndex);
        GameDriver.press('8', 3);
        assertEquals(2, screen.menuIndex);
        GameDriver.press(-6);
        assertEquals(GameScreen.STATE_SOUND, screen.currentState);
        GameDriver.press(-5);
        assertEquals(GameScreen.STATE_PAUSE, screen.currentState);
        GameDriver.press(-7);
        assertEquals(GameScreen.STATE_PLAY, screen.currentState);

        // The shield pickup gives 120 ticks without damage, the ship blinking; the bomb pickup an
        // icon.
        Animation pickup = new Animation(39, 1);
        pickup.setPosition(GameScreen.cursor.baseX, GameScreen.cursor.baseY);
        GameScreen.pickup = pickup;
        GameDriver.waitFor("the shield", 5000, () -> GameScreen.pickup == null);
        assertTrue(GameScreen.cursor.stunned && GameScreen.cursor.stunTimer > 100);
        int shielded = GameScreen.cursor.energy;
        assertFalse(GameScreen.cursor.adjustEnergy(30, false));
        assertEquals(shielded, GameScreen.cursor.energy);
        Animation bomb = new Animation(39, 2);
        bomb.setPosition(GameScreen.cursor.baseX, GameScreen.cursor.baseY);
        GameScreen.pickup = bomb;
        GameDriver.waitFor("the bomb icon", 5000, () -> GameScreen.pickup == null);
        assertEquals(1, GameScreen.cursor.attackCharges);
        GameDriver.waitFor("the shield to end", 20000, () -> !GameScreen.cursor.stunned);

        // Enemies fire at the ship; a hit costs energy and makes the ship blink.
        GameDriver.waitFor("an enemy shot", 30000, () -> hasShot(30));
        Enemy enemy = firstEnemy(-1);
        int energy = GameScreen.cursor.energy;
        GameScreen.cursor.setPosition(enemy.baseX, enemy.baseY);
        GameDriver.waitFor("a hit", 5000, () -> GameScreen.cursor.stunned);
        assertTrue(GameScreen.cursor.energy < energy);

        // At zero energy the ship falls, the game-over text shows and the score is recorded.
        GameDriver.waitFor("the blink to end", 5000, () -> !GameScreen.cursor.stunned);
        GameScreen.cursor.energy = 1;
        GameDriver.waitFor("the fall", 30000, () -> {
            Enemy next = firstEnemy(-1);
            if (next != null && GameScreen.cursor.layer != 3) {
                GameScreen.cursor.setPosition(next.baseX, next.baseY);
            }
            return GameScreen.cursor.layer == 3;
        });
        GameDriver.waitFor("game over", 10000, () -> screen.subState == 1);
        assertEquals(GameUtil.getDialogString(39), GameUtil.text.toString());
        int finalScore = GameScreen.cursor.score;
        GameDriver.waitFor("the main menu", 10000, () -> screen.currentState == GameScreen.STATE_MAIN_MENU);
        assertEquals(finalScore, screen.recordTable[0]);
        assertNull(screen.resultSprite);
    }
}
