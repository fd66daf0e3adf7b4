/*
 * Starts the MIDlet and checks the loading text, the sound prompt's labels and the title logo. It
 * then answers the prompt and walks the main menu's wrapping cursor. Finally it quits through the
 * last entry and checks that the game loop stops.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Start, title, main menu and exit, played through the real MIDlet.
 */
public class StartAndMenuTest {
    @Test
    public void startShowsTheTitleThenTheLeftSoftKeyTurnsSoundOnAndOpensTheMenu() throws Exception {
        GameScreen screen = GameDriver.start();
        assertEquals("\u6570\u636e\u8f7d\u5165\u4e2d", screen.loadingText);
        assertEquals("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", GameUtil.getLabel(12));
        assertEquals("\u662f", GameUtil.getLabel(13));
        assertEquals("\u5426", GameUtil.getLabel(14));
        assertTrue(screen.titleLogo != null);

        // The left soft key answers the sound prompt with yes: sound goes on and track 0 plays,
        // state 0 meaning playing.
        GameDriver.press(-6);
        assertEquals(GameScreen.STATE_MAIN_MENU, screen.currentState);
        assertTrue(GameUtil.soundOn);
        assertEquals(0, screen.playingSoundId);
        assertEquals(0, GameScreen.soundPlayer.getState());

        // The menu cycles through seven entries both ways; entry 1 stays locked.
        GameDriver.press(-4);
        assertEquals(1, screen.selectedIndex);
        // Four ticks let the cursor sprite take the entry's animation: 40 for locked entry 1, 11
        // for entry 2.
        GameDriver.ticks(4);
        assertEquals(40, screen.cursorSprite.animId);
        GameDriver.press('6');
        assertEquals(2, screen.selectedIndex);
        GameDriver.ticks(4);
        assertEquals(11, screen.cursorSprite.animId);
        // Three presses back from 2 go to 1, then 0, then wrap to 6; the two forward presses below
        // wrap 5, 6 to 0.
        GameDriver.press(-3, 3);
        assertEquals(6, screen.selectedIndex);
        GameDriver.press('4');
        assertEquals(5, screen.selectedIndex);
        GameDriver.press(-4, 2);
        assertEquals(0, screen.selectedIndex);

        // Entry 1 does nothing while locked.
        GameDriver.press(-4);
        GameDriver.press(-6);
        assertEquals(GameScreen.STATE_MAIN_MENU, screen.currentState);

        // The last entry ends the MIDlet.
        GameDriver.press(-3, 2);
        assertEquals(6, screen.selectedIndex);
        // The key goes straight to the canvas rather than through the driver's press.
        GameDriver.screen.keyPressed(-5);
        GameDriver.waitFor("the game to quit", 5000, new GameDriver.Condition() {
            public boolean holds() {
                return GameUtil.quit && GameScreen.soundPlayer == null;
            }
        });
        // An unchanged tick count 300 ms later shows the game thread has ended.
        long ticks = GameUtil.ticks;
        Thread.sleep(300);
        assertEquals("the game thread has stopped", ticks, GameUtil.ticks);
    }
}
