/*
 * Checks GameUtil's angle and rectangle arithmetic, random ranges, the end of the spawn script,
 * fade counting and dialog paging, and then the shipped sheets, texts and level scripts as loaded.
 * All tests work on the static state of one game that GameDriver starts before the first test. The
 * paused game thread shares that state, so the spawn test sets spawnCount back to 0 when it is
 * done.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GameUtil's rules and the shipped data, checked on the loaded game (the title screen is up).
 */
public class GameUtilTest {
    /**
     * Runs once for the whole class: GameDriver.start launches the headless emulator and waits
     * until the title screen is current.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        GameDriver.start();
        // Paused, the game thread leaves the fades and dialogs to these tests.
        GameDriver.screen.isPaused = true;
        // Waits two more frames of GameUtil.ticks so that the game thread has run with the pause
        // set before any test touches the statics.
        GameDriver.ticks(2);
    }

    @Test
    public void anglesAreDegreesWithNinetyUpOnTheScreen() {
        // cos(0) reads sines[90], so it is exactly 65536. sin negates the table because the
        // screen's y grows downward: sin(90) is -65536, which points up, and sin(270) is +65536.
        assertEquals(65536, GameUtil.cos(0));
        assertEquals(0, GameUtil.sin(0));
        assertEquals(-65536, GameUtil.sin(90));
        assertEquals(65536, GameUtil.sin(270));
        assertEquals(-65536, GameUtil.cos(180));
        // normalise folds angles into 0..359: 390 becomes 30, and -45 becomes (-45 + 360) % 360 =
        // 315.
        assertEquals(GameUtil.sin(30), GameUtil.sin(390));
        assertEquals(GameUtil.cos(-45), GameUtil.cos(315));
        assertEquals(5, GameUtil.distance(3, -4));
        // distance truncates the square root: sqrt(2) is about 1.41 and gives 1.
        assertEquals(1, GameUtil.distance(1, 1));
    }

    @Test
    public void rectanglesIncludeTheirTopLeftEdgeOnly() {
        assertTrue(GameUtil.inRect(-30, -30, -30, -30, 268, 236));
        // The right edge is -30 + 268 = 238, and it lies outside the rectangle.
        assertFalse(GameUtil.inRect(238, 0, -30, -30, 268, 236));
        assertTrue(GameUtil.rectsOverlap(0, 0, 10, 10, 9, 9, 5, 5));
        // x2 = 10 equals x1 + w1, so the rectangles only touch, which is not counted as an
        // overlap.
        assertFalse(GameUtil.rectsOverlap(0, 0, 10, 10, 10, 0, 5, 5));
    }

    @Test
    public void randomValuesStayInTheirRanges() {
        // A bound of zero returns 0 without calling Random.nextInt, which would throw on 0.
        assertEquals(0, GameUtil.randomInt(0));
        for (int i = 0; i < 200; i++) {
            int spread = GameUtil.randomSpread(6);
            int speed = GameUtil.randomSpeed(4);
            int range = GameUtil.randomRange(-3, 3);
            assertTrue(spread >= -6 && spread <= 6);
            // randomSpeed picks a magnitude of 1..4 and then a sign, so it never returns 0.
            assertTrue(speed != 0 && Math.abs(speed) <= 4);
            assertTrue(range >= -3 && range <= 3);
        }
    }

    @Test
    public void theSpawnScriptEndsAfterItsLastEntry() {
        GameUtil.level = 0;
        int entries = GameUtil.scripts[0].length / 4;
        GameUtil.spawnCount = entries - 1;
        assertFalse(GameUtil.spawnDone());
        // The last entry's kind field is -1, the same boss entry that the stage test below
        // requires.
        assertEquals(-1, GameUtil.readSpawn(1));
        GameUtil.spawnCount = entries;
        assertTrue(GameUtil.spawnDone());
        assertEquals(Integer.MAX_VALUE, GameUtil.readSpawn(0));
        GameUtil.spawnCount = 0;
    }

    @Test
    public void aFadeCoversTheScreenWhenDoneAndStaysDoneUntilEnded() {
        GameUtil.startFade(2, false, 2, 0);
        // At speed 2 the steps are 2, 4, ..., 14 after seven calls, and the eighth call reaches
        // 16. After that fadeStep stays at 16 and the fade stays complete.
        for (int i = 0; i < 7; i++) {
            assertFalse(GameUtil.fadeDone());
        }
        assertTrue(GameUtil.fadeDone());
        assertTrue(GameUtil.fadeDone());
        assertEquals(16, GameUtil.fadeStep);
        // startFade clears both the step and the completed flag. endFade only clears fading.
        GameUtil.startFade(3, true, 2, 0);
        assertFalse(GameUtil.fadeComplete);
        assertEquals(0, GameUtil.fadeStep);
        GameUtil.endFade();
        assertFalse(GameUtil.fading);
    }

    @Test
    public void dialogTextIsPagedUntilItsEndAndClosing() {
        // The five '\n'-separated lines give five lines, and a height of two rows gives two rows a
        // page. Paging: top 0 to 2 (2 + 2 < 5, so not at the end), then top 2 to 4 (4 + 2 >= 5, so
        // at the end). A third scrollDown returns false.
        GameUtil.layoutText("\u4e00\u4e8c\u4e09\n\u56db\n\u4e94\n\u516d\n\u4e03", 0, 0, 150,
            Font.getDefaultFont().getHeight() * 2, 2, false);
        assertEquals(5, GameUtil.slotLines[2].size());
        assertFalse(GameUtil.textEnd);
        assertTrue(GameUtil.scrollDown(2));
        assertFalse(GameUtil.textEnd);
        assertTrue(GameUtil.scrollDown(2));
        assertTrue(GameUtil.textEnd);
        assertFalse(GameUtil.scrollDown(2));
        GameUtil.closeDialog();
        assertEquals(0, GameUtil.slotTop[2]);
        assertFalse(GameUtil.textEnd);
        // At width 0 wrap still keeps one character a line, because it never breaks while i ==
        // start. Three characters therefore give three lines.
        GameUtil.layoutText("\u4e00\u4e8c\u4e09", 0, 0, 0, 0, 2, false);
        assertEquals(3, GameUtil.slotLines[2].size());
    }

    @Test
    public void textsFollowTheDialogRules() {
        for (int id = 0; id <= 36; id++) {
            char digit = GameUtil.getDialogString(id).charAt(0);
            // Every dialog from 0 to 36 must begin with a digit, and from 30 on the digit must be
            // at least '3'.
            assertTrue("dialog " + id, digit >= (id >= 30 ? '3' : '0') && digit <= '9');
        }
        for (int id = 38; id <= 41; id++) {
            assertFalse("dialog " + id, Character.isDigit(GameUtil.getDialogString(id).charAt(0)));
        }
        // initText turns the written backslash-n into a real line break, so dialog 38 must contain
        // one after its first character.
        assertTrue(GameUtil.getDialogString(38).indexOf('\n') > 0);
        assertTrue(Font.getDefaultFont().stringWidth(GameUtil.getLabel(9)) < 44);
        assertTrue(Font.getDefaultFont().stringWidth(GameUtil.getLabel(10)) < 44);
    }

    @Test
    public void everySheetHasValidSequencesFramesAndBoxes() {
        assertEquals(47, GameUtil.animationData.length);
        for (int s = 0; s < 47; s++) {
            AnimationData sheet = GameUtil.animationData[s];
            for (int a = 0; a < sheet.sequences.length; a++) {
                assertTrue("sheet " + s + " anim " + a, sheet.sequences[a].length > 0);
                for (int n = 0; n < sheet.sequences[a].length; n++) {
                    int frame = sheet.frameAt(a, n);
                    // There is one hitboxes entry per frame, so its length is the sheet's frame
                    // count.
                    assertTrue(frame >= 0 && frame < sheet.hitboxes.length);
                    assertTrue(sheet.delayAt(a, n) >= 1);
                    // Parts are seven shorts each. A part must be no wider than its source image.
                    for (int p = 0; p < sheet.parts[frame].length; p += 7) {
                        assertTrue("sheet " + s + " frame " + frame,
                            GameUtil.images[sheet.parts[frame][p]].getWidth() >= sheet.parts[frame][p + 3]);
                    }
                }
            }
        }
        // Scenery repeats at the first box's width, and the dialog text sits in anim 25's box.
        for (int s = 40; s <= 45; s++) {
            for (int f = 0; f < GameUtil.animationData[s].hitboxes.length; f++) {
                // Reading index 2 also requires that each frame has at least one box.
                assertTrue(GameUtil.animationData[s].hitboxes[f][2] > 0);
            }
        }
        short[] box = GameUtil.animationData[3].hitboxes[GameUtil.animationData[3].frameAt(25, 0)];
        assertTrue(box[0] >= -10 && box[0] + box[2] <= 157 && box[1] >= -60 && box[1] + box[3] <= 0);
        short[] panel = GameUtil.animationData[2].sequences[0];
        assertTrue(panel[panel.length - 1] >= 12);
        assertTrue(GameUtil.animationData[46].sequences[0].length >= 4);
        assertTrue(GameUtil.animationData[22].sequences[1].length >= 2);
        assertTrue(GameUtil.animationData[28].sequences[3].length >= 5);
        assertTrue(GameUtil.animationData[25].hitboxes[GameUtil.animationData[25].frameAt(3, 0)].length > 0);
    }

    @Test
    public void everyStageSpawnsKnownEnemiesAndEndsWithItsBoss() {
        assertEquals(6, GameUtil.scripts.length);
        boolean tutorialEnemy = false;
        for (int level = 0; level < 6; level++) {
            short[] script = GameUtil.scripts[level];
            int last = script.length - 4;
            // The final entry's kind is -1, and its formation field holds the level's own number.
            assertEquals(-1, script[last + 1]);
            assertEquals(level, script[last + 2]);
            for (int e = 0; e < last; e += 4) {
                int kind = script[e + 1];
                // Entry delays never decrease. e + 4 is at most last, so the read stays in range.
                assertTrue(script[e] <= script[e + 4]);
                // Only the low five bits of kind must be in 0..9.
                assertTrue("level " + level + " kind " + kind, kind >= 0 && (kind & 31) <= 9);
                assertTrue(GameUtil.groupPaths[script[e + 2]].length >= 2);
                assertTrue(script[e + 3] < GameUtil.groupStates.length);
                // Level 0 must spawn a kind-5 group whose formation is a single x, y pair.
                tutorialEnemy |= level == 0 && (kind & 31) == 5 && GameUtil.groupPaths[script[e + 2]].length == 2;
            }
        }
        assertTrue(tutorialEnemy);
        for (int p = 0; p < GameUtil.groupStates.length; p++) {
            GameState path = GameUtil.groupStates[p];
            assertTrue(path.commandAt(0) != 9);
            for (int step = 0; step < path.xs.length; step++) {
                int command = path.commandAt(step);
                // No path step uses command 7 or a command above 12, none has more than four
                // arguments, and the first step is never command 9.
                assertTrue("path " + p, command != 7 && command <= 12 && path.argCountAt(step) <= 4);
            }
        }
    }
}
