import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/**
 * The main menu's own screens: sound setting, high scores, help, about and the paused prompt.
 */
public class MenuScreensTest {
    static void openEntry(GameScreen screen, int entry) throws Exception {
        while (screen.selectedIndex != entry) {
            GameDriver.press(-4);
        }
        GameDriver.press(-5);
    }

    @Test
    public void menuScreensOpenScrollAndClose() throws Exception {
        GameScreen screen = GameDriver.startToMenu();
        assertFalse(GameUtil.soundOn);

        // Sound setting: left/right toggle and apply at once; the left soft key goes back.
        openEntry(screen, 2);
        assertEquals(GameScreen.STATE_SOUND, screen.currentState);
        GameDriver.press(-4);
        assertTrue(GameUtil.soundOn);
        assertEquals(0, GameScreen.soundPlayer.getState());
        GameDriver.press('4');
        assertFalse(GameUtil.soundOn);
        assertEquals(1, GameScreen.soundPlayer.getState());
        GameDriver.press(-4);
        GameDriver.press(-6);
        assertEquals(GameScreen.STATE_MAIN_MENU, screen.currentState);

        // High scores: the panel opens with six empty rows and closes with its animation.
        openEntry(screen, 3);
        assertEquals(GameScreen.STATE_HIGH_SCORES, screen.currentState);
        GameDriver.ticks(8);
        assertTrue(screen.menuSprite.frameId >= 12);
        assertEquals(6, screen.recordTable.length);
        assertEquals(0, screen.recordTable[0]);
        GameDriver.press(-7);
        GameDriver.ticks(8);
        assertEquals(GameScreen.STATE_MAIN_MENU, screen.currentState);

        // Help: laid out 110 px wide, scrolled a line at a time between the top and the end.
        openEntry(screen, 4);
        assertEquals(GameScreen.STATE_HELP, screen.currentState);
        int lines = GameUtil.slotLines[0].size();
        for (int i = 0; i < lines; i++) {
            assertTrue(Font.getDefaultFont().stringWidth((String) GameUtil.slotLines[0].elementAt(i)) <= 110);
        }
        assertTrue(GameUtil.helpText.toString().indexOf("\u7279\u522b\u6a21\u5f0f") >= 0);
        GameDriver.press(-1);
        assertEquals(0, GameUtil.slotTop[0]);
        GameDriver.press(-2);
        GameDriver.press('8');
        assertEquals(2, GameUtil.slotTop[0]);
        GameDriver.press('2');
        assertEquals(1, GameUtil.slotTop[0]);
        GameDriver.press(-2, lines);
        assertEquals(lines - GameUtil.slotRows[0], GameUtil.slotTop[0]);
        GameDriver.press(-7);
        assertEquals(GameScreen.STATE_MAIN_MENU, screen.currentState);
        assertEquals(0, GameUtil.slotTop[0]);

        // About: the same with its own text in slot 1.
        openEntry(screen, 5);
        assertEquals(GameScreen.STATE_ABOUT, screen.currentState);
        assertTrue(GameUtil.slotLines[1].size() > GameUtil.slotRows[1]);
        GameDriver.press(-2);
        assertEquals(1, GameUtil.slotTop[1]);
        GameDriver.press(-7);
        assertEquals(GameScreen.STATE_MAIN_MENU, screen.currentState);

        // Hidden after the title: the paused prompt, which only the right soft key leaves.
        screen.hideNotify();
        screen.showNotify();
        assertTrue(screen.isPaused);
        assertEquals(1, GameScreen.soundPlayer.getState());
        GameDriver.press(-6);
        assertTrue(screen.isPaused);
        GameDriver.press(-7);
        assertFalse(screen.isPaused);
        assertEquals(0, GameScreen.soundPlayer.getState());
    }
}
