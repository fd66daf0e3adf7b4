/*
 * Runs a scrolling shooter on a Nokia full-screen canvas. A thread started in the constructor
 * calls tickFrame to read keys and advance the current screen, then repaints synchronously and
 * waits out the rest of frameDelayMs. Screens are chosen by currentState, with a byte back stack,
 * and play is split further by subState. changeState, enterSubState and beginStage either switch
 * at once or start a GameUtil fade, and updateFlow completes the fade when it ends. Progress, a
 * six-entry score table and three slot saves share one record of the "csj" record store, which
 * saveOrLoad writes and reads in a fixed field order. Sound clips are read once into byte arrays
 * and played through a single Sound object.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that owns the game thread. Each frame the thread runs tickFrame and then
 * repaints synchronously, so logic and painting alternate and never overlap. The screen is the
 * STATE_* value in currentState. STATE_PLAY is further split by subState, which updateSubState
 * runs and paintState draws.
 */
public class GameScreen extends FullCanvas implements Runnable {
    /**
     * Values of currentState. They are pushed on stateStack as bytes, so each must stay below 128.
     * tickFrame tests currentState >= STATE_MAIN_MENU and hideNotify tests currentState >=
     * STATE_TITLE, so the numeric order of these values matters as well as their identity.
     */
    public static final int STATE_BOOT = 1;
    public static final int STATE_TITLE = 2;
    public static final int STATE_LOADING = 3;
    public static final int STATE_HIGH_SCORES = 4;
    public static final int STATE_MAIN_MENU = 5;
    public static final int STATE_PLAY = 6;
    public static final int STATE_SOUND = 7;
    public static final int STATE_HELP = 8;
    public static final int STATE_ABOUT = 9;
    public static final int STATE_PAUSE = 20;
    public static final int STATE_RESULT = 25;
    public static final int STATE_EXIT = 100;
    public static final int SELECT_NONE = 0;
    public static final int SELECT_FIRST = 1;
    public static final int SELECT_SECOND = 2;
    public static final int SELECT_THIRD = 3;
    public static final int SELECT_FIFTH = 5;
    public static final int SELECT_SIXTH = 6;
    public static final int SELECT_SEVENTH = 7;
    public static final int SELECT_EIGHTH = 8;
    public static final int SELECT_NINTH = 9;
    public static final int SELECT_TENTH = 10;
    public static final int SELECT_ELEVENTH = 11;
    /**
     * KEY_NONE is compared with keyStates[0], the raw mask of keys currently down, to skip menu
     * input on ticks when no key is held at all.
     */
    public static final int KEY_NONE = 0;
    public static final int KEY_LEFT = 1;
    public static final int KEY_RIGHT = 2;
    public static final int DIR_UP = 0;
    public static final int DIR_DOWN = 1;
    public static final int MAX_DIR = 7;
    /**
     * Entry indexes for the main menu (0 to 6) and the pause menu (0 to 4), matched by the confirm
     * switches in tickFrame.
     */
    public static final int ITEM_NONE = 0;
    public static final int ITEM_ONE = 1;
    public static final int ITEM_TWO = 2;
    public static final int ITEM_THREE = 3;
    public static final int ITEM_FOUR = 4;
    public static final int ITEM_FIVE = 5;
    public static final int ITEM_SIX = 6;
    /**
     * recordTable holds ROW_COUNT + 1 = 6 scores and lowestRecord reads its last index, ROW_COUNT.
     * The pause menu builds ROW_COUNT = 5 entries.
     */
    public static final int ROW_COUNT = 5;
    public static final int LEVEL_ZERO = 0;
    public static final int LEVEL_ONE = 1;
    public static final int LEVEL_TWO = 2;
    public static final int LEVEL_THREE = 3;
    public static final int LEVEL_FOUR = 4;
    public static final int LEVEL_EIGHT = 8;
    int loadingStep;
    /**
     * Bit mask from the latest applyKey call. It is a field, so it keeps its value from one call
     * to the next.
     */
    int keyMask;
    /**
     * Tick counts of the latest press and release. keyPressed stores their difference in
     * keyStates[3] (ticks spent released) and keyReleased in keyStates[2] (ticks spent held).
     */
    long lastPressTick;
    long lastReleaseTick;
    // 与 GameUtil.params 共用同一数组，前四项保存按键状态
    private int[] keyStates;
    boolean needsRepaint;
    boolean isVisible; // 记录当前游戏界面是否可见
    boolean isPaused;
    /**
     * Minimum frame length, in ms, for the wait loop in run. 83 ms gives about 12 frames per
     * second.
     */
    long frameDelayMs = 83L;
    /**
     * Pause menu entries sit ROW_HEIGHT + 8 = 20 px apart from y 30, at 30, 50, 70, 90 and 110.
     */
    static final int ROW_HEIGHT = 12;
    /**
     * Set only while paint runs, so the painting helpers it calls can draw without a Graphics
     * parameter. It is null at any other time.
     */
    static Graphics currentGraphics;
    /**
     * The state stack used by pushState and popState. It holds 8 entries.
     */
    byte[] stateStack;
    /**
     * -1 means the stack is empty. Otherwise it is the index of the top entry in stateStack.
     */
    int stackTop = -1;
    /**
     * Player object holding score, attackCharges, type and position. initGame creates it once, and
     * it is reused across levels, scripted scenes and the slot preview.
     */
    public static Boss cursor;
    /**
     * At most one pickup exists at a time. updatePickup moves it, applies its effect on contact
     * and sets it back to null.
     */
    public static Animation pickup;
    /**
     * null when no stage boss is present. updateSpawns holds back new spawns while it is set, and
     * updateTransition watches it for the finished marker.
     */
    StageBoss stageBoss;
    /**
     * 0 when idle. It is set to 1 when a stage boss finishes, and updateTransition counts it up
     * and acts once it passes 10.
     */
    int levelEndTimer;
    public static Animation mainSprite;
    public static Animation bonusSprite;
    public static Animation cloudSprite;
    public static Animation coinSprite;
    public static Animation fishSprite;
    /**
     * Parallax strips. initLayers creates the ones the current level uses, scrollScenery moves
     * them and paintScenery draws each as repeated copies.
     */
    public static Animation farLayer;
    public static Animation midLayer;
    public static Animation nearLayer;
    public static Animation frontLayer;
    public static Animation topLayer;
    int bgOffset;
    /**
     * Level 0 ground tiles, each an Animation from sheet 40. scrollScenery moves them and replaces
     * the ones that leave the screen.
     */
    Vector sprites;
    int spriteCount;
    int spareIndex;
    static ScorePanel statusPanel;
    /**
     * scrollX and skyOffset move the title-style background in paintBackground, by 1 px and 3 px
     * per paint.
     */
    int scrollX;
    int skyOffset;
    Animation skySprite;
    Animation titleLogo;
    Animation playerSprite;
    Animation cursorSprite;
    Animation paddleSprite;
    /**
     * Main menu bobbing: bounceCounter swings between -4 and 4, and bounceDir true means it is
     * counting down.
     */
    int bounceCounter;
    boolean bounceDir;
    boolean optionToggle;
    boolean freshGame;
    boolean continueGame;
    boolean tutorialOn;
    Animation exitButton;
    Animation okButton;
    Animation cancelButton;
    Animation startButton;
    Animation helpButton;
    boolean inSubMenu;
    Animation arrowSprite;
    Animation buttonSprite;
    Animation slotSprite;
    Animation trailSprite;
    Animation lineSprite;
    /**
     * Slot chosen in the slot menu, 0 to 2. It indexes every slot* array and also sets the ship
     * type for a new slot game.
     */
    int selectedSlot;
    int bgScroll;
    /**
     * Step counter shared by sub-states 1 and 2 and by the stage scripts in runStage. beginStage
     * and setupSubState reset it to 0.
     */
    int subStep;
    /**
     * Stage whose script runStage plays in sub-state 7. Values 0 to 5 are levels and 7 is the
     * ending.
     */
    int pendingLevel;
    /**
     * true for a stage's intro script (boss entry and conversation) and false for its outro after
     * the boss is beaten.
     */
    boolean stageActive;
    Animation itemSprite;
    Animation secondSprite;
    Animation tutorialTarget;
    Animation resultSprite;
    /**
     * Marks a finished game. A save while it is set unlocks extraModeOpen and writes the stored
     * progress back unchanged, and a load skips the stored score table.
     */
    boolean gameFinished;
    /**
     * Set on a fresh game when a stage boss is beaten. While it is set, updateGame only animates
     * the ship and updateTransition flies it to the centre.
     */
    boolean levelPending;
    /**
     * Score table in descending order. The last entry is mirrored in lowestRecord.
     */
    int[] recordTable;
    int lowestRecord;
    Animation tableSprite;
    public static int soundRateLow;
    public static int soundRateHigh;
    /**
     * Cleared by setupSubState for sub-states 2, 8 and 9. Sub-state 2 leaves the credits once it
     * is true.
     */
    public static boolean scrollDone;
    Animation menuSprite;
    Animation titleCursor;
    /**
     * Progress of the single-run (fresh) game: level, Boss.level, charges and score, saved and
     * restored by saveOrLoad.
     */
    int savedLevel;
    int savedWeaponLevel;
    byte savedCharges;
    int savedScore;
    /**
     * Per-slot progress, three entries each, indexed by selectedSlot. slotShipTypes[i] is set to i
     * when a slot is reset.
     */
    int[] slotLevels;
    int[] slotWeaponLevels;
    byte[] slotCharges;
    int[] slotScores;
    int[] slotShipTypes;
    Animation dialogSprite;
    /**
     * Active screen, one of the STATE_* values. It is set through enterState or restored by
     * popState.
     */
    int currentState;
    int subState = 0;
    int spareCounter = 0;
    int startState = 2;
    int spareState = 0;
    /**
     * Highlighted main menu entry, 0 to 6, stepped with wrap by the left and right keys.
     */
    int selectedIndex;
    /**
     * Highlighted pause menu entry, 0 to 4.
     */
    int menuIndex;
    Animation infoSprite;
    Animation[] menuSprites;
    /**
     * Unlocks main menu entry 1, the slot mode. It is saved as the first boolean of the record.
     */
    boolean extraModeOpen;
    /**
     * When set, the next save writes the stored progress back unchanged and then clears it. The
     * result screen sets it.
     */
    boolean keepProgress;
    /**
     * layerList holds Missile shots and groupList holds SpriteGroup enemy waves. Both are emptied
     * by resetGame.
     */
    Vector layerList;
    Vector groupList;
    int groupCount;
    int updateCount;
    int layerCount;
    /**
     * Ticks since resetTimers. updateSpawns compares it with GameUtil.nextSpawn to decide when the
     * next spawn record is due.
     */
    long idleTicks;
    /**
     * Keys newly pressed this tick, worked out by updateKeyState and tested by isKeyHeld.
     */
    static int pressedKeys;
    /**
     * Set by startLevel with fromMenu true. updateFlow then starts that level once the fade ends.
     */
    boolean pendingReturn;
    int chosenLevel;
    boolean spareFlag;
    RecordStore recordStore;
    boolean saveDone = false;
    /**
     * Target state while changeState waits on a fade. It is -1 after an immediate switch.
     */
    int sceneIndex;
    boolean stateChanging;
    /**
     * Target sub-state while enterSubState waits on a fade. It is -1 after an immediate switch.
     */
    int posOffset;
    boolean subStateChangePending;
    /**
     * Ticks counted during a tutorial run of level 0. checkTutorialHints opens hint 30 when it
     * reaches 20.
     */
    int flowCounter;
    public static int lastSoundId = -1;
    public static int currentSound = 0;
    /**
     * Id of the dialog being shown. handleDialogInput advances it for chained dialogs, and
     * paintDialog picks the marker box from it.
     */
    int selectedOption;
    /**
     * Pulse step of the tutorial marker, counting 6 down to 0 once per paint and then wrapping.
     */
    int selectedLevel;
    int markerX;
    int markerY;
    public static StringBuffer sharedBuffer = new StringBuffer();
    /**
     * Text drawn by paintLoading while resources load.
     */
    public String loadingText = "\u6570\u636e\u8f7d\u5165\u4e2d";
    public int loadingFrame = 0;
    int nextEventTick = 0;
    Image backgroundImage;
    /**
     * Set by beginStage with flag true. updateFlow then rebuilds the level for pendingLevel and
     * runs its script once the fade ends.
     */
    boolean pendingLevelChange;
    /**
     * currentSoundId and playingSoundId hold the last requested clip, or -1 before any clip.
     * soundLoops holds the loops still owed to it, with -1 for endless.
     */
    int currentSoundId = -1;
    int playingSoundId = -1;
    int soundLoops = 0;
    /**
     * Raw clip bytes from sound.dat, one array per clip. soundCount is the number of clips.
     */
    byte[][] soundData;
    int soundCount;
    static Sound soundPlayer;
    /**
     * Set when starting a clip fails. playSound does nothing while it is set, and tickFrame clears
     * it to retry.
     */
    boolean soundError;

    /**
     * Registers itself in GameUtil.screen, sets up key state, shows itself on the MIDlet's display
     * and starts the game thread. currentState starts at STATE_BOOT, which the first tick turns
     * into STATE_TITLE.
     */
    public GameScreen() {
        GameUtil.screen = this;
        initInput();
        currentState = STATE_BOOT;

        GameUtil.playTicks = 0L;
        GameUtil.ticks = 0L;

        this.idleTicks = 0L;
        // Once the canvas is shown, showNotify sets isVisible. Until then run skips every frame.
        Display.getDisplay(GMIDlet.instance).setCurrent(this);

        new Thread(this).start(); // 开始游戏主进程
    }

    protected void initInput() {
        // keyStates is GameUtil.params itself, so the indexes 4, 5, 8 and 11 read by paintLoading,
        // paintFade and setupSubState hold the same values other code reads as GameUtil.params[4],
        // [5], [8] and [11].
        this.keyStates = GameUtil.params;
        this.stateStack = new byte[8];
        this.needsRepaint = true;
    }

    protected void hideNotify() {
        // Only from STATE_TITLE on: sound stops, run stops ticking because isVisible is false, and
        // isPaused makes paint show the paused prompt. showNotify resumes ticking but leaves
        // isPaused set, so play resumes only when tickFrame sees code 7 (mask 131072).
        if (currentState >= STATE_TITLE) {
            stopSound();
            isVisible = false;
            isPaused = true;
        }
    }

    protected void showNotify() {
        needsRepaint = true;
        isVisible = true;
    }

    // ///////////////////////////////////////////////////
    // 各类按键输入处理
    // //////////////////////////////////////////////////
    // 处理键盘按下
    protected void keyPressed(int keyCode) {
        // keyReady is true after a release, and enterState also sets it. So only the first press
        // after a release adds its bit, and a second key pressed while one is held is ignored.
        if (GameUtil.keyReady) {
            // Clearing first drops a mask that updateKeyState has already copied, so a previous
            // key's bit does not stay set alongside the new one.
            clearReleasedKeys();
            keyStates[0] |= applyKey(keyCode);
            GameUtil.keyDown = true;
            GameUtil.keyReady = false;
        }
        lastPressTick = GameUtil.ticks;
        // keyStates[3] is updated on every press, including presses the keyReady check ignored.
        keyStates[3] = (int) (lastPressTick - lastReleaseTick);
    }

    // 处理键盘按键释放
    protected void keyReleased(int keyCode) {
        // A release does not clear keyStates[0] directly. clearReleasedKeys empties it only if
        // updateKeyState has already copied it, otherwise the bit survives until the next tick has
        // seen it.
        GameUtil.keyReady = true;
        clearReleasedKeys();
        GameUtil.keyDown = false;
        lastReleaseTick = GameUtil.ticks;
        keyStates[2] = (int) (lastReleaseTick - lastPressTick);

    }

    // 应用按键
    private int applyKey(int keyCode) {
        // Negative codes are made positive, so a code and its negative map to the same bit.
        // Example: '5' is code 53 and gives 1 << 5 = 32, and code 6 gives 65536.
        keyCode = Math.abs(keyCode); // 按键绝对值转换
        if (keyCode < 35) {
            switch (keyCode) {
            case 1:
                keyMask = 4096;
                break;
            case 2:
                keyMask = 16384;
                break;
            case 3:
                keyMask = 32768;
                break;
            case 4:
                keyMask = 8192;
                break;
            case 5:
                keyMask = 262144;
                break;
            case 6:
                keyMask = 65536;
                break;
            case 7:
                keyMask = 131072;
                break;
            case 11:
                keyMask = 524288;
                break;
            default:
            }
        } else if (keyCode < 48) {
            switch (keyCode) {
            case 35:
                keyMask = 2048;
                break;
            case 42:
                keyMask = 1024;
                break;
            default:
            }
        } else if (keyCode <= 57) {
            // Digits '0' to '9' (48 to 57) take bits 0 to 9, so '4' is 16 and '6' is 64. Codes 1
            // to 7 and 11 take bits 12 to 19, and '#' and '*' take bits 11 and 10, so no two
            // mapped keys share a bit.
            keyMask = 1 << keyCode - 48;
        }
        return keyMask;
    }

    // Released bits are cleared once updateKeyState has seen them, so a tap between two ticks
    // still counts once.
    private void clearReleasedKeys() {
        if (GameUtil.keyReady && keyStates[1] == keyStates[0]) {
            keyStates[0] = 0;
        }
    }

    private void updateKeyState() {
        clearReleasedKeys();
        // pressedKeys keeps the bits set now that were clear last tick, so a held key counts as
        // new on one tick only. Example: last mask 0, now 65536 gives 65536. On the next tick
        // 65536 and 65536 give 0.
        pressedKeys = (keyStates[1] ^ keyStates[0]) & keyStates[0];
        keyStates[1] = keyStates[0];
    }

    /**
     * Tests pressedKeys, so despite its name it is true only on the tick a key goes down, not for
     * as long as it is held.
     */
    public static final boolean isKeyHeld(int keyMask) {
        return (pressedKeys & keyMask) != 0;
    }

    /**
     * Tests keyStates[1], the mask copied this tick, so it stays true as long as the key is down.
     */
    public final boolean isKeyNew(int keyMask) {
        return (keyStates[1] & keyMask) != 0;
    }

    public final void clearKeys() {
        keyStates[1] = keyStates[0] = pressedKeys = 0;
    }

    // 状态压入
    void pushState(int state) {
        // stateStack holds 8 entries; a ninth push without a pop throws
        // ArrayIndexOutOfBoundsException. States are stored as bytes, and every STATE_* value
        // fits.
        stateStack[++stackTop] = (byte) state;

    }

    // 状态弹出
    int popState() {
        // With an empty stack the current state comes back, so a back action stays on the same
        // screen.
        if (isStackEmpty()) {
            return currentState;
        }
        // Bytes come back sign-extended. Every STATE_* value is below 128, so each returns
        // unchanged.
        return stateStack[stackTop--];
    }

    // 状态栈是否为空
    boolean isStackEmpty() {
        return stackTop == -1;
    }

    // 清空状态栈
    void clearStack() {
        // Only the index is reset. Old bytes stay in the array until later pushes overwrite them.
        stackTop = -1;
    }

    // ////////////////////////////////////////////
    // 界面绘制处理
    // ///////////////////////////////////////////

    /**
     * 绘制游戏画面方法
     * 
     * @param g
     */
    protected void paint(Graphics g) {
        currentGraphics = g;
        try {
            // While paused only the prompt is drawn. Dialog, overlay and fade are skipped too.
            if (isPaused) {
                paintPausedPrompt();

            } else {
                switch (currentState) {
                case STATE_TITLE:
                    paintTitle();
                    break;
                case STATE_LOADING:
                    // STATE_LOADING is the loading screen shown while initGame runs.
                    paintLoading();
                    break;
                case STATE_HIGH_SCORES:
                    paintRecordTable();
                    break;
                case STATE_MAIN_MENU:
                    paintMainMenu();
                    break;
                case STATE_PLAY:
                    paintState(subState);
                    break;
                case STATE_SOUND:
                    paintSoundSetting();
                    break;
                case STATE_HELP:
                    paintHelp();
                    break;
                case STATE_ABOUT:
                    paintAbout();
                    break;
                case STATE_PAUSE:
                    paintPauseMenu();
                    break;
                default:
                    break;
                }
                // Dialog, overlay and fade are drawn after the screen so they appear on top.
                // States with no case here, such as STATE_BOOT and STATE_EXIT, get only these
                // layers.
                paintDialog();
                GameUtil.drawOverlay();
                GameUtil.drawFade();
            }
        } catch (Exception e) {
            System.out.println(e);
            currentGraphics = null;
            return;
        }
        currentGraphics = null;
    }

    // ////////////////////////////////////////////////
    // 主游戏运行方法
    // //////////////////////////////////////////////////
    public void run() {
        long startTime;
        long elapsedTime;
        // Loops until GameUtil.quit is set, which a tick in STATE_EXIT does. It then stops and
        // releases the sound player and asks the MIDlet to quit.
        while (!GameUtil.quit) {
            Thread.yield();
            // While hidden the loop only yields, so no tick runs and no counter advances.
            if (isVisible) {
                startTime = System.currentTimeMillis();
                try {
                    tickFrame();
                    repaintNow();
                    // ticks feeds the press and release timing in keyPressed and keyReleased.
                    // playTicks counts only play time with no dialog.
                    if (GameUtil.running) {
                        GameUtil.ticks++;
                        // playTicks only advance during STATE_PLAY with no dialog open.
                        if (currentState == STATE_PLAY) {
                            if (GameUtil.dialogMode == 0) {
                                GameUtil.playTicks++;
                            }
                        }
                        // Every 13 play ticks, about 1.1 s at 83 ms per frame,
                        // GameUtil.pulse(false) is called and the count restarts from 0.
                        if (GameUtil.playTicks > 12L) {
                            GameUtil.pulse(false);
                            GameUtil.playTicks = 0L;
                        }
                    }
                    // Busy-waits with yields until frameDelayMs has passed since the tick began. A
                    // negative elapsed time, from a clock moving backwards, also ends the wait.
                    // Example: a 30 ms tick waits about 53 ms more.
                    do {
                        Thread.yield();
                        elapsedTime = System.currentTimeMillis() - startTime;
                    } while (elapsedTime < frameDelayMs && elapsedTime >= 0L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        releaseSound();
        GMIDlet.quitApp();
    }

    /**
     * Repaints and waits until painting has finished.
     */
    public void repaintNow() {
        repaint();
        serviceRepaints();
    }

    public void repaintAndWait() {
        repaint();
        serviceRepaints();
        // Same as repaintNow followed by a 60 ms sleep.
        sleepMs(60);
    }

    // 线程休眠
    public void sleepMs(int ms) {
        try {
            // An interrupt or other exception is printed, and the method returns early.
            Thread.sleep(ms);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void tickFrame() throws Exception {
        // Key edges must be worked out before any screen below calls isKeyHeld this tick.
        updateKeyState();

        if (isPaused) {
            // While paused only code 7 (mask 131072) resumes: the last clip is replayed and play
            // continues. Everything else, updateFlow included, waits.
            if (isKeyHeld(131072)) {

                replaySound();
                needsRepaint = true;
                isPaused = false;
            }
        } else {
            // A failed sound is retried every tick once currentState is STATE_MAIN_MENU or higher;
            // playSound sets soundError again if it still fails.
            if (soundError && currentState >= STATE_MAIN_MENU) {
                soundError = false;
                replaySound();
            }

            // While a GameUtil fade runs, neither screens nor dialogs take input. updateFlow below
            // still runs, because it is what finishes the fade.
            if (!GameUtil.fading) {
                // With dialog mode 0 or 3 the current screen handles keys; any other mode sends
                // them to handleDialogInput.
                if (GameUtil.dialogMode == 0 || GameUtil.dialogMode == 3) {
                    switch (currentState) {
                    // STATE_BOOT lasts one tick. changeState with delay -1 calls
                    // enterState(STATE_TITLE), which runs initGame and loads every resource before
                    // returning.
                    case STATE_BOOT:
                        changeState(STATE_TITLE, -1);
                        break;
                    case STATE_TITLE:
                        // Both title keys lead to STATE_MAIN_MENU; the key only decides whether sound
                        // starts on. titleLogo is released because paintTitle is its only draw.
                        if (isKeyHeld(65536)) {
                            GameUtil.soundOn = true;
                            changeState(STATE_MAIN_MENU, -1);
                            titleLogo = null;
                            break;
                        } else if (isKeyHeld(131072)) {
                            GameUtil.soundOn = false;
                            changeState(STATE_MAIN_MENU, -1);
                            titleLogo = null;
                        }
                        break;
                    case STATE_HIGH_SCORES:
                        // The first code 7 press starts menuSprite's closing animation 1 and
                        // optionToggle marks that phase. The screen is left only after that
                        // animation has finished, and the sprites are then dropped.
                        if (!optionToggle) {
                            if (isKeyHeld(131072)) {
                                optionToggle = true;
                                menuSprite.startAnimation(1);
                            }

                        } else if (menuSprite.finished) {
                            currentState = popState();
                            needsRepaint = true;
                            tableSprite = null;
                            menuSprite = null;
                        }
                        break;
                    case STATE_MAIN_MENU: {
                        boolean isMoving = false;
                        // 32784 is 32768|16 (code 3 or '4') and 8256 is 8192|64 (code 4 or '6'),
                        // per applyKey.
                        if (keyStates[0] != KEY_NONE) {
                            if (isKeyHeld(32784)) {
                                // Adding 6 and taking % 7 steps back with wrap, so entry 0 goes to
                                // entry 6.
                                selectedIndex = (byte) ((selectedIndex + 6) % 7);
                                isMoving = true;
                            } else if (isKeyHeld(8256)) {
                                selectedIndex = (byte) ((selectedIndex + 1) % 7);
                                isMoving = true;
                            } else if (isKeyHeld(65536) || isKeyHeld(262144)) {
                                switch (selectedIndex) {
                                case ITEM_NONE:
                                    // enterState has no STATE_PLAY case, so it pushes
                                    // STATE_MAIN_MENU, clears the keys and sets currentState.
                                    // setupSubState then picks the screen inside play.
                                    changeState(STATE_PLAY, -1);
                                    setupSubState(10);
                                    break;
                                case ITEM_ONE:
                                    // Entry 1 does nothing until extraModeOpen is set. The save keeps
                                    // that flag, and finishing level 5 of a fresh game sets it.
                                    if (!extraModeOpen) {
                                        break;
                                    }

                                    setupSubState(11);
                                    changeState(STATE_PLAY, -1);
                                    break;
                                case ITEM_TWO:
                                    changeState(STATE_SOUND, -1);
                                    break;
                                case ITEM_THREE:
                                    changeState(STATE_HIGH_SCORES, -1);
                                    break;
                                case ITEM_FOUR:
                                    changeState(STATE_HELP, -1);
                                    break;
                                case ITEM_FIVE:
                                    changeState(STATE_ABOUT, -1);
                                    break;
                                case ITEM_SIX:
                                    // STATE_EXIT sets GameUtil.quit on the following tick, which
                                    // ends run.
                                    changeState(STATE_EXIT, -1);
                                    break;
                                default:
                                }
                            }
                        }
                        // A confirm above may already have left STATE_MAIN_MENU, and
                        // setupSubState(10/11) nulls these sprites, so this block is skipped then.
                        if (currentState == STATE_MAIN_MENU) {
                            // A move restarts the ring's transition animation 8 and shows the
                            // chosen entry's animation on playerSprite.
                            if (isMoving) {
                                cursorSprite.startAnimation(8);
                                playerSprite.startAnimation(selectedIndex);
                            }
                            // After transition 8 ends, the label for the entry shows: animation 9
                            // + selectedIndex, or 40 for entry 1 while extraModeOpen is false.
                            if (cursorSprite.animId == 8 && cursorSprite.finished) {
                                if (selectedIndex == 1 && !extraModeOpen) {
                                    cursorSprite.startAnimation(40);
                                } else {
                                    cursorSprite.startAnimation(9 + selectedIndex);
                                }
                            }
                            // baseY rises 1 px per tick until the counter reaches 4, then falls to
                            // -4 and climbs back: a 16-tick cycle after the first 4 ticks.
                            if (bounceDir) {
                                bounceCounter--;
                                playerSprite.baseY--;
                                if (bounceCounter == -4) {
                                    bounceDir = false;
                                }
                            } else {
                                bounceCounter++;
                                playerSprite.baseY++;
                                if (bounceCounter == 4) {
                                    bounceDir = true;
                                }
                            }
                            cursorSprite.baseY = playerSprite.baseY;
                            // One (x, y) pair per entry, read at selectedIndex × 2 and
                            // selectedIndex × 2 + 1. Example: entry 1 reads 39 and -35, which puts
                            // paddleSprite 39 px right of and 35 px above playerSprite.
                            int[] menuOffsets = {0, -54, 39, -35, 57, 0, 39, 36, -37, 36, -54, 0, -36, -35};
                            paddleSprite.setPosition(
                                playerSprite.baseX + menuOffsets[selectedIndex << 1],
                                playerSprite.baseY + menuOffsets[(selectedIndex << 1) + 1]);
                        }
                        break;
                    }
                    case STATE_PLAY:
                        updateSubState(subState);
                        break;
                    case STATE_SOUND:
                        if (keyStates[0] != KEY_NONE) {
                            if (isKeyHeld(32784) || isKeyHeld(8256)) {
                                // Left or right flips GameUtil.soundOn. replaySound then plays the
                                // last clip, or stops it when sound is now off.
                                GameUtil.soundOn = !GameUtil.soundOn;
                                replaySound();
                            } else if (isKeyHeld(65536) || isKeyHeld(262144)) {
                                // popState returns to the saved screen without calling enterState,
                                // so that screen's sprites and state must still be in place.
                                currentState = popState();
                                needsRepaint = true;
                            }
                        }
                        break;
                    case STATE_HELP:
                        // 4100 is 4096|4 (code 1 or '2') and 16640 is 16384|256 (code 2 or '8').
                        // Scroll slot 0 matches the slot helpText was laid out in by enterState;
                        // STATE_ABOUT uses slot 1 for aboutText.
                        if (isKeyHeld(4100)) {
                            if (GameUtil.scrollUp(0)) {
                                needsRepaint = true;
                            }
                        } else if (isKeyHeld(16640)) {
                            if (GameUtil.scrollDown(0)) {
                                needsRepaint = true;
                            }
                        } else if (isKeyHeld(131072)) {
                            // The help screen's sprite is dropped, and the screen below it keeps
                            // its own sprites because popState rebuilds nothing.
                            currentState = popState();
                            GameUtil.resetScroll(0);
                            needsRepaint = true;
                            menuSprite = null;
                        }
                        break;
                    case STATE_ABOUT:
                        if (isKeyHeld(4100)) {
                            if (GameUtil.scrollUp(1)) {
                                needsRepaint = true;
                            }
                        } else if (isKeyHeld(16640)) {
                            if (GameUtil.scrollDown(1)) {
                                needsRepaint = true;
                            }
                        } else if (isKeyHeld(131072)) {
                            currentState = popState();
                            GameUtil.resetScroll(1);
                            needsRepaint = true;
                            menuSprite = null;
                        }
                        break;
                    case STATE_PAUSE:
                        if (keyStates[0] != KEY_NONE) {
                            if (isKeyHeld(4100)) {
                                // (menuIndex + 4) % 5 steps back with wrap, so entry 0 goes to
                                // entry 4.
                                menuIndex = (byte) ((menuIndex + 4) % 5);
                            } else if (isKeyHeld(16640)) {
                                menuIndex = (byte) ((menuIndex + 1) % 5);
                            } else if (isKeyHeld(65536) || isKeyHeld(262144)) {
                                needsRepaint = true;
                                switch (menuIndex) {
                                case ITEM_NONE:
                                    // Entry 0 resumes: popState returns to STATE_PLAY, whose stage
                                    // objects were kept during the pause.
                                    infoSprite = null;
                                    menuSprites = null;
                                    currentState = popState();
                                    break;
                                case ITEM_ONE:
                                    // Entry 1 drops the stage objects and returns to STATE_MAIN_MENU
                                    // with the level reset to 0.
                                    resetGame();
                                    infoSprite = null;
                                    menuSprites = null;
                                    changeState(STATE_MAIN_MENU, -1);
                                    GameUtil.level = 0;
                                    break;
                                case ITEM_TWO:
                                    // changeState pushes STATE_PAUSE, so leaving the sound or help
                                    // screen pops back to this menu with its sprites intact.
                                    changeState(STATE_SOUND, -1);
                                    break;
                                case ITEM_THREE:
                                    changeState(STATE_HELP, -1);
                                    break;
                                case ITEM_FOUR:
                                    infoSprite = null;
                                    menuSprites = null;
                                    changeState(STATE_EXIT, -1);
                                    break;
                                default:
                                }
                            } else if (isKeyHeld(131072)) {
                                infoSprite = null;
                                menuSprites = null;
                                currentState = popState();
                            }
                        }
                        break;
                    case STATE_EXIT:
                        GameUtil.quit = true;
                        break;
                    default:
                        break;
                    }

                } else {
                    handleDialogInput(); // 处理统一对话框操作
                }
            }

            // updateFlow runs on every unpaused tick, fades included, because it is what completes
            // them.
            updateFlow();
        }
    }

    // /////////////////////////////////////////////////////
    // 游戏启动初始化进程
    void initGame() throws Exception {
        // Loads every resource while STATE_LOADING shows the loading text. The current state is
        // pushed, the loading screen is painted synchronously, and the state is popped at the end;
        // enterState then sets STATE_TITLE.
        needsRepaint = true;
        pushState(currentState);
        currentState = STATE_LOADING;

        repaintNow();
        layerList = new Vector(); // 初始化各分层
        groupList = new Vector();
        sprites = new Vector();
        loadSounds(); // 加载音效
        GameUtil.initImages();
        GameUtil.initText();
        GameUtil.loadLevel(-1);
        statusPanel = new ScorePanel();
        skySprite = new Animation(0, 0);
        skySprite.setPosition(0, 180);
        titleLogo = new Animation(0, 1);
        // 这地方是设置游戏启动界面标题
        titleLogo.setPosition(GameUtil.params[8], GameUtil.params[11]); // 标题位置
        // recordTable starts at all zeros, so lowestRecord 0 accepts any positive score unless
        // loadGame reads a stored table.
        recordTable = new int[ROW_COUNT + 1];
        // The player object is created once here, at x 30, and later levels reuse it.
        cursor = new Boss(5, 0, 30, GameUtil.params[11]);
        GameUtil.initData();
        slotLevels = new int[3];
        slotWeaponLevels = new int[3];
        slotCharges = new byte[3];
        slotScores = new int[3];
        slotShipTypes = new int[3];
        titleCursor = new Animation(1, 16);
        titleCursor.setPosition(GameUtil.params[8], GameUtil.params[11]);
        // Without a record the defaults apply: each slot's slotWeaponLevels and slotCharges start at 1,
        // the single-run fields start at level 0, and tutorialOn and freshGame are on.
        if (hasSaveData()) {
            loadGame();
        } else {
            for (int i = 0; i < 3; i++) {
                slotWeaponLevels[i] = 1;
                slotCharges[i] = 1;
            }
            savedLevel = 0;
            savedWeaponLevel = 1;
            savedScore = 0;
            savedCharges = 1;
            tutorialOn = true;
            freshGame = true;
        }
        // The 100 ms pause keeps the loading screen up briefly before the pushed state is
        // restored.
        sleepMs(100);
        currentState = popState();
    }

    // /////////////////////////////////////////////////////
    // // 重置游戏方法
    void resetGame() {
        // Drops every in-level object: background image, level 0 ground tiles, stage boss, enemy
        // groups, shots and, through clearStage, the scripted sprites. cursor, pickup and the
        // scenery strips are left as they are.
        backgroundImage = null;
        sprites.removeAllElements();
        spriteCount = 0;
        stageBoss = null;
        // Each group is unloaded before the list is emptied.
        int groupSize = groupList.size(); // 回收分组分层资源
        for (int i = 0; i < groupSize; i++) {
            ((SpriteGroup) groupList.elementAt(i)).unload();
        }
        groupList.removeAllElements();
        layerList.removeAllElements();
        layerCount = 0;
        clearStage(); // 清理动画
    }

    // /////////////////////////////////////////////////////
    // 启动关卡进程
    void startLevel(int level, boolean fromMenu) {
        // With fromMenu the change waits for a fade, and pendingReturn makes updateFlow call back
        // with fromMenu false. Without it, the level is set, progress is saved for levels above 0,
        // the ship is placed at (30, 88) and refilled, and the level is rebuilt with spawning
        // restarted.
        chosenLevel = level;
        if (fromMenu) {
            GameUtil.startFade(2, false, 2, 0);
            pendingReturn = true;
        } else {
            GameUtil.level = chosenLevel;
            if (GameUtil.level != 0) {
                leaveStage(false);
            }
            cursor.setPosition(30, 88);
            cursor.refill();

            resetGame();
            initLayers();
            resetTimers();

        }
    }

    void loadGame() {
        saveOrLoad(false);
    }

    // /////////////////////////////////////////////////////
    // 保存进度，可先读入已有记录
    void leaveStage(boolean before) {
        // Called with true where gameFinished is set. The load refreshes the stored progress
        // fields, and the save then writes them back unchanged along with the score table kept in
        // memory.
        if (before) {
            loadGame();
        }
        saveOrLoad(true);
    }

    // /////////////////////////////////////////////////////
    // 检查相应记录
    boolean hasSaveData() {
        // Opens the "csj" store, creating it if absent, and reports whether it holds any record.
        // Any RecordStore error gives false.
        boolean result = false;
        try {
            RecordStore store = RecordStore.openRecordStore("csj", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null,
                    false);
            if (enumeration.hasNextElement()) {
                result = true;
            } else {
                result = false;
            }
            enumeration.destroy();
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {

        }
        return result;
    }

    // /////////////////////////////////////////////////////
    //存/读分数
    void saveOrLoad(boolean save) {
        // Record layout, written and read in the same order: extraModeOpen, tutorialOn, 6 record ints,
        // savedLevel, savedWeaponLevel, savedCharges and savedScore. Then come five fields per slot:
        // slotLevels, slotWeaponLevels, slotCharges, slotScores and slotShipTypes. Total 2 + 24 + 13
        // + 3 × 17 = 90 bytes.
        RecordStore store = null;
        try {
            // Opening with true creates the store on first use. The load branch then finds no
            // record and leaves every field as it was.
            store = RecordStore.openRecordStore("csj", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null,
                    false);

            if (save) {
                GameUtil.byteOut = new ByteArrayOutputStream();
                GameUtil.dataOut = new DataOutputStream(GameUtil.byteOut);

                // gameFinished marks a finished game, so this save unlocks extraModeOpen.
                if (gameFinished) {
                    extraModeOpen = true;
                }
                GameUtil.dataOut.writeBoolean(extraModeOpen);
                GameUtil.dataOut.writeBoolean(tutorialOn);
                for (int i = 0; i < ROW_COUNT + 1; i++) {
                    GameUtil.dataOut.writeInt(recordTable[i]);
                }
                // With gameFinished or keepProgress set, the stored progress is written back unchanged
                // and both flags are cleared. Otherwise the current progress is copied in first.
                if (gameFinished || keepProgress) {
                    gameFinished = false;
                    keepProgress = false;
                } else {
                    if (freshGame) {
                        // A fresh-game run stores its progress in the single-run fields and a slot
                        // run in selectedSlot's entries. Boss.level is the static rank that Boss
                        // keeps.
                        savedLevel = GameUtil.level;
                        savedWeaponLevel = Boss.level;
                        savedCharges = (byte) cursor.attackCharges;
                        savedScore = cursor.score;
                    } else {
                        slotLevels[selectedSlot] = GameUtil.level;
                        slotWeaponLevels[selectedSlot] = Boss.level;
                        slotCharges[selectedSlot] = (byte) cursor.attackCharges;
                        slotScores[selectedSlot] = cursor.score;
                        slotShipTypes[selectedSlot] = cursor.type;
                    }
                }
                GameUtil.dataOut.writeInt(savedLevel);
                GameUtil.dataOut.writeInt(savedWeaponLevel);
                GameUtil.dataOut.writeByte(savedCharges);
                GameUtil.dataOut.writeInt(savedScore);
                for (int i = 0; i < 3; i++) {
                    GameUtil.dataOut.writeInt(slotLevels[i]);
                    GameUtil.dataOut.writeInt(slotWeaponLevels[i]);
                    GameUtil.dataOut.writeByte(slotCharges[i]);
                    GameUtil.dataOut.writeInt(slotScores[i]);
                    GameUtil.dataOut.writeInt(slotShipTypes[i]);
                }

                GameUtil.dataOut.flush();
                byte[] data = GameUtil.byteOut.toByteArray();
                // A store with records has record id 1 overwritten. An empty store gets a new
                // record.
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
                saveDone = true;

                GameUtil.byteOut.close();
                GameUtil.dataOut.close();
                GameUtil.byteOut = null;
                GameUtil.dataOut = null;

            } else if (enumeration.hasNextElement()) {
                // The load reads the first record the enumeration returns, in the same field order
                // the save branch writes.
                byte[] data = store.getRecord(enumeration.nextRecordId());
                GameUtil.byteIn = new ByteArrayInputStream(data);
                GameUtil.dataIn = new DataInputStream(GameUtil.byteIn);
                extraModeOpen = GameUtil.dataIn.readBoolean();
                tutorialOn = GameUtil.dataIn.readBoolean();
                // With gameFinished the stored table (6 ints, 24 bytes) is skipped, so a score
                // recordScore just added survives until the following save.
                if (!gameFinished) {
                    for (int i = 0; i < ROW_COUNT + 1; i++) {
                        recordTable[i] = GameUtil.dataIn.readInt();
                    }
                    lowestRecord = recordTable[ROW_COUNT];
                } else {
                    GameUtil.dataIn.skip(24L);
                }
                savedLevel = GameUtil.dataIn.readInt();
                savedWeaponLevel = GameUtil.dataIn.readInt();
                savedCharges = GameUtil.dataIn.readByte();
                savedScore = GameUtil.dataIn.readInt();
                for (int i = 0; i < 3; i++) {
                    slotLevels[i] = GameUtil.dataIn.readInt();
                    slotWeaponLevels[i] = GameUtil.dataIn.readInt();
                    slotCharges[i] = GameUtil.dataIn.readByte();
                    slotScores[i] = GameUtil.dataIn.readInt();
                    slotShipTypes[i] = GameUtil.dataIn.readInt();
                }

                saveDone = true;
                GameUtil.dataIn.close();
                GameUtil.byteIn.close();
                GameUtil.dataIn = null;
                GameUtil.byteIn = null;
            }
            enumeration.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The store is closed in a separate try, so a failed save or load still closes it.
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ////////////////////////////////////
    // 统计最高分
    boolean recordScore(int score) {
        // The table is in descending order, so a score not above its last entry, lowestRecord,
        // cannot enter it.
        if (score <= lowestRecord) {
            return false;
        }
        int[] temp = recordTable;
        int place = 0;
        // Walks down to the first entry below score, shifts that entry and the ones after it down
        // by one (the last falls off) and writes score there. Example: {500,400,300,200,100,50}
        // with 250 stops at 3 and becomes {500,400,300,250,200,100}.
        while (place < recordTable.length) {
            if (score != recordTable[place]) {
                if (score <= recordTable[place]) {
                    place++;
                    continue;
                }
                if (place != recordTable.length - 1) {
                    // temp is the same array. System.arraycopy copies overlapping ranges as if
                    // through a temporary copy, so every shifted value lands intact.
                    System.arraycopy(temp, place, recordTable, place + 1,
                            recordTable.length - 1 - place);
                }
                recordTable[place] = score;
                break;
            }
            // A score equal to a stored entry leaves the table unchanged, and the method still
            // returns true.
            break;
        }
        lowestRecord = recordTable[ROW_COUNT];
        return true;
    }

    // ///////////////////////////////////////////////////////
    // 改变游戏状态
    void changeState(int state, int delay) {
        // With a negative delay the state switches at once and both markers are reset. Otherwise a
        // fade of that length starts, with sceneIndex holding the target and stateChanging true.
        stateChanging = true;

        sceneIndex = state;
        if (delay < 0) {
            enterState(state);
            sceneIndex = -1;
            stateChanging = false;
        } else {
            GameUtil.startFade(delay, false, 2, 0);
        }
    }

    // ///////////////////////////////////////////////////////
    // 进入特定状态
    void enterState(int state) {
        try {
            // Re-entering the current state pushes nothing. Any other entry pushes the state being
            // left, which back actions later pop.
            if (currentState != state) {
                pushState(currentState);
            }
            needsRepaint = true;

            switch (state) {
            case STATE_TITLE:
                initGame();
                break;
            case STATE_LOADING:
                loadingStep = 0;
                break;
            case STATE_HIGH_SCORES:
                optionToggle = false;
                menuSprite = new Animation(2, 0);
                menuSprite.setPosition(GameUtil.params[8], 16);
                tableSprite = new Animation(3, 3);
                break;
            case STATE_MAIN_MENU:
                // STATE_MAIN_MENU is the root screen, so the back stack is emptied on entry.
                clearStack();
                if (skySprite == null) {
                    skySprite = new Animation(0, 0);
                    skySprite.setPosition(0, 180);
                    skyOffset = 0;
                }
                playerSprite = new Animation(1, 0);
                playerSprite.setPosition(GameUtil.params[8], GameUtil.params[11]);
                cursorSprite = new Animation(1, 9);
                cursorSprite.setPosition(GameUtil.params[8], GameUtil.params[11]);
                paddleSprite = new Animation(1, 7);
                // The y is (params[5] − 136) / 2 + 15, using the same params[5] other painters use
                // as the screen height. The main menu tick repositions the paddle every frame.
                paddleSprite.setPosition(GameUtil.params[8], (GameUtil.params[5] - 136 >> 1) + 15);
                selectedIndex = ITEM_NONE;
                bounceCounter = 0;
                bounceDir = false;
                cursor.initialize();
                // Sound 0 plays with loops -1, which playSound passes to Sound.play as 0.
                playSound(0, -1);
                break;
            case STATE_HELP:
                optionToggle = false;
                menuSprite = new Animation(2, 0);
                menuSprite.setPosition(GameUtil.params[8], 16);
                // Laid out in the same box paintHelp later pages through: x 48, y 20, width 110.
                // Dialog text uses scroll slot 2.
                GameUtil.layoutText(GameUtil.helpText.toString(), 48, 20, 110, 160, 0, false);
                break;
            case STATE_ABOUT:
                optionToggle = false;
                menuSprite = new Animation(2, 0);
                menuSprite.setPosition(GameUtil.params[8], 16);
                GameUtil.layoutText(GameUtil.aboutText.toString(), 48, 20, 110, 160, 1, false);
                break;
            case STATE_PAUSE:
                menuIndex = 0;
                infoSprite = new Animation(1, 37);
                infoSprite.setPosition(GameUtil.params[8], GameUtil.params[12]);
                // paintPauseMenu swaps each entry between animation 17 + i, when highlighted, and
                // 27 + i.
                menuSprites = new Animation[ROW_COUNT];
                for (int i = 0; i < ROW_COUNT; i++) {
                    menuSprites[i] = new Animation(1, 17 + i);
                    menuSprites[i]
                            .setPosition(GameUtil.params[8], 30 + i * (ROW_HEIGHT + 8));
                }
                break;
            default:
                break;
            }
            // Every entry wipes the key state, so the key that caused the switch is not seen again
            // by the new screen, and keyReady lets the next press register.
            keyStates[3] = keyStates[2] = keyStates[1] = keyStates[0] = pressedKeys = 0;

            GameUtil.keyReady = true;
            GameUtil.keyDown = false;
            // The byte cast matches the byte storage of stateStack.
            currentState = (byte) state;
            stateChanging = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // /////////////////////////////////////////////////
    // 更新子状态
    void enterSubState(int state, int delay) {
        // Same pattern as changeState, for sub-states: posOffset holds the target while a fade
        // runs.
        subStateChangePending = true;
        posOffset = state;
        if (delay < 0) {
            setupSubState(state);
            posOffset = -1;
            subStateChangePending = false;
        } else {
            GameUtil.startFade(delay, false, 2, 0);
        }
    }

    // ///////////////////////////////////////////////
    // 设置子状态
    void setupSubState(int state) {
        // Builds the sprites for the chosen play sub-state and then stores it in subState.
        // Sub-states 0 and 7 need no setup here.
        switch (state) {
        // Result screen after an ending: sheetIndex 5, 6 or 7 choose the animation and text. The
        // score enters the table and is saved with keepProgress set, so stored progress is written
        // back unchanged.
        case 1: {
            subStep = 0;
            int textId = 0;
            switch (cursor.sheetIndex) {
            case 5:
                resultSprite = new Animation(3, 18);
                textId = 39;
                break;
            case 6:
                resultSprite = new Animation(3, 21);
                textId = 40;
                break;
            case 7:
                resultSprite = new Animation(3, 24);
                textId = 41;
                break;
            default:
            }
            // The score is recorded before the save, so the saved table already holds it.
            recordScore(cursor.score);
            keepProgress = true;
            leaveStage(false);
            resultSprite.setPosition(26, 46);
            setDialogText(textId, 20, 60, 168, 120);
            break;
        }
        case 2:
            // Credits text laid out from y 160. paintState scrolls it up 1 px per subStep.
            setDialogText(38, 20, 160, 130, 120);
            scrollDone = false;
            break;
        case 8:
        case 9:
            soundRateLow = 3;
            // Because keyStates is GameUtil.params, this is params[5] minus 25.
            soundRateHigh = keyStates[5] - 25;
            scrollDone = false;
            break;
        case 10:
            // Single-run start menu. The STATE_MAIN_MENU sprites are dropped here, which is why
            // tickFrame re-checks currentState before using them.
            playerSprite = null;
            cursorSprite = null;
            paddleSprite = null;
            continueGame = false;
            freshGame = true;
            startButton = new Animation(1, 22);
            startButton.setPosition(GameUtil.params[8], 40);
            exitButton = new Animation(1, 33);
            exitButton.setPosition(GameUtil.params[8], 70);
            helpButton = new Animation(1, 24);
            helpButton.setPosition(GameUtil.params[8], 100);
            // The ok/cancel pair shows which value of tutorialOn is chosen.
            if (tutorialOn) {
                okButton = new Animation(1, 25);
                cancelButton = new Animation(1, 36);
            } else {
                okButton = new Animation(1, 35);
                cancelButton = new Animation(1, 26);
            }
            okButton.setPosition(GameUtil.params[9], 120);
            cancelButton.setPosition(GameUtil.params[10], 120);
            break;
        case 11:
            // Slot menu. The cursor is reset as a preview of slot 0 at x 0; updateSlotPreview
            // slides it in.
            continueGame = false;
            inSubMenu = false;
            freshGame = false;
            playerSprite = null;
            cursorSprite = null;
            paddleSprite = null;
            // Slot runs never show tutorial hints. The next save also stores tutorialOn as off.
            tutorialOn = false;
            startButton = new Animation(1, 22);
            startButton.setPosition(GameUtil.params[8], GameUtil.params[11] - 20);
            exitButton = new Animation(1, 33);
            exitButton.setPosition(GameUtil.params[8], GameUtil.params[11] + 20);
            selectedSlot = 0;
            cursor.type = 0;
            bgScroll = 0;
            // Rank 5 is used for the preview. reset places the slot's ship type at x 0, y 98.
            cursor.setLevel(5);
            cursor.reset(0 + selectedSlot, 5, 0, 98);
            arrowSprite = new Animation(4, 2);
            // The arrow starts 4 px past params[4], and updateSlotPreview slides it left 30 px per
            // tick.
            arrowSprite.setPosition(GameUtil.params[4] + 4, GameUtil.params[11]);
            buttonSprite = new Animation(4, 5);
            buttonSprite.setPosition(GameUtil.params[8], GameUtil.params[11]);
            lineSprite = new Animation(4, 1);
            lineSprite.setPosition(GameUtil.params[8], GameUtil.params[11]);
            slotSprite = new Animation(4, 0);
            slotSprite.setPosition(0, GameUtil.params[11]);
            trailSprite = new Animation(4, 8);
            trailSprite.setPosition(GameUtil.params[8], GameUtil.params[11]);
            break;
        default:
        }
        subState = state;
    }

    // //////////////////////////////////////////////
    // 更新子状态
    void updateSubState(int state) throws Exception {
        switch (state) {
        case 0:
            // Code 6 opens the pause menu and code 7 pauses with the prompt. Otherwise one game
            // tick runs.
            if (isKeyHeld(65536)) {
                changeState(STATE_PAUSE, -1);
            } else if (isKeyHeld(131072)) {
                stopSound();
                isPaused = true;
            } else {
                updateGame();
                // Tutorial hints run only on a fresh game's level 0 with tutorialOn set. flowCounter
                // counts ticks toward the hint at 20 in checkTutorialHints.
                if (freshGame && GameUtil.level == 0 && tutorialOn) {
                    // While the hint dialog is open, tickFrame sends input to handleDialogInput
                    // instead, so flowCounter stops and hint 30 opens only once.
                    flowCounter++;
                    checkTutorialHints();
                }
            }
            break;
        case 1:
            // The result screen stays for about 51 ticks, roughly 4.2 s, then goes straight to
            // STATE_MAIN_MENU with no fade.
            if (subStep < 50) {
                subStep++;
            } else {
                resultSprite = null;
                secondSprite = null;
                itemSprite = null;
                enterState(STATE_MAIN_MENU);
                GameUtil.closeDialog();
            }
            break;
        case 2:
            // The credits end once scrollDone turns true; until then subStep advances the
            // scroll.
            if (scrollDone) {
                scrollDone = false;
                enterState(STATE_MAIN_MENU);
                GameUtil.closeDialog();
            } else {
                subStep++;
            }
            break;
        case 7:
            // Stage script: the same pause keys as sub-state 0, otherwise one step of runStage for
            // pendingLevel.
            if (isKeyHeld(65536)) {
                changeState(STATE_PAUSE, -1);
            } else if (isKeyHeld(131072)) {
                stopSound();
                isPaused = true;
            } else {
                runStage(pendingLevel);
            }
            if (cursor != null) {
                cursor.restartIfFinished();
                cursor.updatePartPositions();
            }
            break;
        case 10:
            if (isKeyHeld(65536)) {
                // confirmSelection loads or resets the single-run progress. beginStage then starts
                // savedLevel's intro behind a fade.
                confirmSelection();
                beginStage(savedLevel, true);
            } else if (isKeyHeld(131072)) {
                // Back drops the start menu buttons and returns to the main menu. okButton and
                // cancelButton are cleared later by updateFlow.
                startButton = null;
                exitButton = null;
                helpButton = null;
                changeState(STATE_MAIN_MENU, -1);
            } else if (isKeyHeld(32784) || isKeyHeld(8256)) {
                // tutorialOn can be toggled only while the start entry is highlighted, not continue.
                if (!continueGame) {
                    tutorialOn = !tutorialOn;
                    if (tutorialOn) {
                        okButton.startAnimation(25);
                        cancelButton.startAnimation(36);
                    } else {
                        okButton.startAnimation(35);
                        cancelButton.startAnimation(26);
                    }
                }
            } else if (isKeyHeld(4100) || isKeyHeld(16640)) {
                // Up or down flips between start and continue. Each choice has its own animation
                // set, and returning to start restores the pair that matches tutorialOn.
                continueGame = !continueGame;
                if (continueGame) {
                    startButton.startAnimation(32);
                    exitButton.startAnimation(23);
                    helpButton.startAnimation(34);
                    okButton.startAnimation(35);
                    cancelButton.startAnimation(36);
                } else {
                    startButton.startAnimation(22);
                    exitButton.startAnimation(33);
                    helpButton.startAnimation(24);
                    if (tutorialOn) {
                        okButton.startAnimation(25);
                        cancelButton.startAnimation(36);
                    } else {
                        okButton.startAnimation(35);
                        cancelButton.startAnimation(26);
                    }
                }
            }
            break;
        case 11:
            // Back drops every slot-menu sprite and the level objects, including the preview's
            // shots, and returns to the main menu.
            if (isKeyHeld(131072)) {
                startButton = null;
                exitButton = null;
                bgScroll = 0;
                arrowSprite = null;
                buttonSprite = null;
                lineSprite = null;
                slotSprite = null;
                trailSprite = null;
                resetGame();
                changeState(STATE_MAIN_MENU, -1);
            } else if (inSubMenu) {
                // Inside the slot's start or continue choice: confirm either loads the slot
                // (continue) or resets it, then fades into the slot's level.
                if (isKeyHeld(65536)) {
                    if (continueGame) {
                        confirmSelection();
                    } else {
                        // New game on this slot: ship type equals the slot index, level 0, rank 1,
                        // one charge, score 0.
                        Boss.level = 1;
                        slotWeaponLevels[selectedSlot] = 1;
                        slotShipTypes[selectedSlot] = cursor.type = selectedSlot;
                        cursor.score = 0;
                        slotScores[selectedSlot] = 0;
                        GameUtil.level = 0;
                        slotLevels[selectedSlot] = 0;
                        slotCharges[selectedSlot] = 1;
                        cursor.attackCharges = 1;
                        statusPanel.reset();
                    }
                    // slotLevels[selectedSlot] holds the slot's level, so a new game starts at
                    // level 0.
                    startLevel(slotLevels[selectedSlot], true);
                } else if (isKeyHeld(4100) || isKeyHeld(16640)) {
                    continueGame = !continueGame;
                    if (continueGame) {
                        startButton.startAnimation(32);
                        exitButton.startAnimation(23);
                    } else {
                        startButton.startAnimation(22);
                        exitButton.startAnimation(33);
                    }
                }
            } else {
                boolean moving = false;
                if (isKeyHeld(65536)) {
                    // Confirm only sets inSubMenu. The rest of this tick still handles movement
                    // and updateSlotPreview.
                    inSubMenu = true;
                }
                if (isKeyHeld(32784)) {
                    // (selectedSlot + 2) % 3 steps left with wrap, so slot 0 goes to slot 2.
                    selectedSlot = (selectedSlot + 2) % 3;
                    moving = true;
                    trailSprite.startAnimation(9);
                } else if (isKeyHeld(8256)) {
                    selectedSlot = (selectedSlot + 1) % 3;
                    moving = true;
                    trailSprite.startAnimation(10);
                }
                updateSlotPreview(moving);
            }
            break;
        default:
            break;
        }
    }

    // /////////////////////////////////////////////////////////
    // 确认子状态中选项
    void confirmSelection() {
        // Fresh game: continue loads the save and picks the ship type from savedLevel in pairs,
        // and a new game resets the single-run fields. Slot run: continue loads and applies the
        // slot unless its level is 0. Any other case resets the slot with ship type equal to its
        // index.
        if (freshGame) {
            if (continueGame) {
                loadGame();
                // Levels 0–1 use type 0, 2–3 type 1 and 4–5 type 2, the same pairs beginStage
                // uses.
                switch (savedLevel) {
                case 0:
                case 1:
                    cursor.type = 0;
                    break;
                case 2:
                case 3:
                    cursor.type = 1;
                    break;
                case 4:
                case 5:
                    cursor.type = 2;
                    break;
                default:
                }
                applySave(savedScore, cursor.type, savedWeaponLevel, savedCharges);
            } else {
                savedLevel = GameUtil.level = 0;
                savedWeaponLevel = Boss.level = 1;
                cursor.type = 0;
                savedScore = cursor.score = 0;
                savedCharges = 1;
                cursor.attackCharges = 1;
                if (tutorialOn) {
                    flowCounter = 0;
                }
            }
        } else {

            if (continueGame) {
                loadGame();
                // A slot at level 0 counts as empty even when continuing, and falls through to the
                // reset below.
                if (slotLevels[selectedSlot] != 0) {
                    applySave(slotScores[selectedSlot], cursor.type,
                            slotWeaponLevels[selectedSlot],
                            slotCharges[selectedSlot]);
                    return;
                }
            }
            slotWeaponLevels[selectedSlot] = Boss.level = 1;
            slotShipTypes[selectedSlot] = cursor.type = selectedSlot;
            slotScores[selectedSlot] = cursor.score = 0;
            slotLevels[selectedSlot] = GameUtil.level = 0;
            slotCharges[selectedSlot] = 1;
            cursor.attackCharges = 1;
            statusPanel.reset();
        }
    }

    // 同步游戏设定到各子项目
    void syncCursor() {
        // Copies the active run's stored score, rank and charges into the player object, keeping
        // its type. updateFlow calls it right after startLevel has saved progress.
        if (freshGame) {
            applySave(savedScore, cursor.type, savedWeaponLevel,
                    savedCharges);
        } else {
            applySave(slotScores[selectedSlot], cursor.type,
                    slotWeaponLevels[selectedSlot], slotCharges[selectedSlot]);
        }
    }

    // 将存档的数据读入cursor
    void applySave(int score, int level, int rank, byte icons) {
        // Parameter level becomes cursor.type and rank goes to cursor.reset. attackCharges takes
        // whatever statusPanel.setIconCount returns, and the position is kept.
        cursor.score = score;
        cursor.type = level;
        cursor.attackCharges = statusPanel.setIconCount(icons);
        statusPanel.setMode(cursor.type, 0);
        cursor.reset(cursor.type, rank, cursor.baseX, cursor.baseY);
    }

    // /////////////////////////////////////////////////////
    // 检查并弹出提示
    void checkTutorialHints() {
        // With 83 ms ticks, flowCounter reaches 20 about 1.7 s into level 0.
        if (flowCounter == 20) {
            openDialog(30, 2);
        }
        // Dismissing dialog 36 clears tutorialTarget, which stops this check from firing again.
        if (tutorialTarget != null && tutorialTarget.baseX < GameUtil.params[4] - 20) {
            // Fires once tutorialTarget is more than 20 px left of params[4].
            openDialog(36, 2);
        }
    }

    // 选择存档位时移动各元素
    void updateSlotPreview(boolean moved) {
        if (moved) {
            // Changing slot clears the preview's shots, restarts the arrow and button animations
            // for the new slot, moves the arrow back to the right, and resets the ship at x 0 so
            // it slides in again.
            layerList.removeAllElements();
            arrowSprite.startAnimation(2 + selectedSlot);
            arrowSprite.baseX = GameUtil.params[4] + 4;
            buttonSprite.startAnimation(5 + selectedSlot);
            cursor.reset(0 + selectedSlot, 5, 0, 98);
        }
        // After direction animation 9 or 10 ends, the trail returns to idle animation 8.
        if (trailSprite.animId != 8 && trailSprite.finished) {
            trailSprite.startAnimation(8);
        }
        // Example: from 64 the arrow goes to 34, 4 and -26, then is set to 0 on the next tick.
        if (arrowSprite.baseX > 0) {
            arrowSprite.baseX -= 30;
        } else {
            arrowSprite.baseX = 0;
        }
        // The preview ship slides right 12 px per tick to x 96, then stands and fires;
        // updateShots moves the shots it adds to layerList.
        if (cursor.baseX < 96) {
            cursor.baseX += 12;
        } else {
            // This method counts the ship's cooldown and volleyTimer down itself, stopping at 0,
            // before letting it fire.
            if (cursor.cooldown != 0) {
                cursor.cooldown = Math.max(0, cursor.cooldown - 1);
            }
            if (cursor.volleyTimer != 0) {
                cursor.volleyTimer = Math.max(0, cursor.volleyTimer - 1);
            }
            cursor.fireAttacks(true, true);
            updateShots();
        }
        cursor.updatePartPositions();
        cursor.restartIfFinished();
        // bgScroll runs from 0 to -96 in 2 px steps and then wraps. paintSlotMenu draws slot tiles
        // every 96 px, so the wrap does not show.
        if (bgScroll > -96) {
            bgScroll -= 2;
        } else {
            bgScroll = 0;
        }
    }

    // /////////////////////////////////////////////////////////
    // 移动cursor到目标位置
    boolean flyToCentre() {
        // Steps toward (104, 88) by velocityX horizontally and velocityY vertically, clamped so it
        // never overshoots. Returns true once both coordinates match.
        int slotX = 104;
        int slotY = 88;
        if (cursor.baseX < slotX) {
            cursor.setPosition(Math.min(slotX, cursor.baseX + cursor.velocityX), cursor.baseY);
        } else {
            cursor.setPosition(Math.max(slotX, cursor.baseX - cursor.velocityX), cursor.baseY);
        }
        if (cursor.baseY < slotY) {
            cursor.setPosition(cursor.baseX, Math.min(slotY, cursor.baseY + cursor.velocityY));
        } else {
            cursor.setPosition(cursor.baseX, Math.max(slotY, cursor.baseY - cursor.velocityY));
        }
        cursor.updatePartPositions();
        // Example: from (80, 100) with velocityX 6 and velocityY 4 the ship goes to (86, 96), (92,
        // 92), (98, 88) and (104, 88), returning true on the fourth call.
        return cursor.baseX == slotX && cursor.baseY == slotY;
    }

    public void updateFlow() {
        // Acts once per finished fade. Whichever of pendingLevelChange, pendingReturn or gameFinished
        // started the fade decides the branch.
        if (!GameUtil.fading) {
            return;
        }
        // Checked on each tick while fading. The branches run once fadeDone reports the fade
        // finished.
        if (GameUtil.fadeDone()) {
            // End of the ending script, where runStage(7) set gameFinished. The score is recorded and
            // saved with slot data untouched, then the credits sub-state starts.
            if (pendingLevel == 7 && !pendingLevelChange && gameFinished) {
                recordScore(cursor.score);
                leaveStage(true);
                setupSubState(2);
                gameFinished = false;
            } else {
                // Set by beginStage with flag true: drop start menu buttons, rebuild the level for
                // pendingLevel, create its stage boss for an intro, fade back in and run the
                // script in sub-state 7.
                if (pendingLevelChange) {
                    startButton = null;
                    exitButton = null;
                    helpButton = null;
                    okButton = null;
                    cancelButton = null;
                    resetGame();
                    // For pendingLevel 7, the ending, GameUtil.level stays on the last level, so
                    // its scenery is drawn behind the ending.
                    if (pendingLevel <= 5) {
                        GameUtil.level = pendingLevel;
                    }
                    // Stage boss ids are 21 + level, the same base updateSpawns uses for a boss
                    // spawn record.
                    if (stageBoss == null && pendingLevel >= 0 && pendingLevel <= 5
                            && stageActive) {
                        startStageBoss(21 + pendingLevel);
                    }
                    initLayers();
                    GameUtil.startFade(3, true, 2, 0);
                    setupSubState(7);
                    pendingLevelChange = false;
                    if (GameUtil.level != 0 && pendingLevel <= 5) {
                        leaveStage(false);
                    }
                } else if (pendingReturn) {
                    // Rebuilds the chosen level through startLevel, copies the stored progress
                    // into the ship and goes straight into normal play, sub-state 0.
                    GameUtil.level = chosenLevel;
                    startLevel(GameUtil.level, false);
                    syncCursor();
                    subState = 0;
                    GameUtil.startFade(3, true, 2, 0);
                    pendingReturn = false;
                } else {
                    // Fades started by changeState or enterSubState with a delay only end here.
                    GameUtil.endFade();
                }
                // Levels 2 and 3 play sound 2 and the others sound 1. The clip starts after each
                // finished fade except the ending branch.
                if (GameUtil.level != 2 && GameUtil.level != 3) {
                    playSound(1, -1);
                } else {
                    playSound(2, -1);
                }
            }
        }
    }

    void paintState(int state) throws Exception {
        switch (state) {
        case 0:
            paintPlay();
            break;
        case 1:
            // Result screen: black fill, the ending sprite, then the text in white (0xFFFFFF).
            GameUtil.fillRect(0, 0, GameUtil.params[4], GameUtil.params[5], 0);
            if (resultSprite != null) {
                resultSprite.drawSafe();
            }
            GameUtil.drawTextBox(currentGraphics, GameUtil.text, 20, 60, 168, 120, 16777215, -1, 2,
                    false, false);
            break;
        case 2:
            GameUtil.fillRect(0, 0, GameUtil.params[4], GameUtil.params[5], 0);
            // The text starts at y 160 and rises 1 px per subStep.
            GameUtil.drawScrollText(currentGraphics, GameUtil.text.toString(), 10, 160 - subStep * 1, 150);
            break;
        case 7:
            // The tutorial view shows only for stages 0 and 1 while itemSprite is set. From stage
            // 2 on, itemSprite is a scripted actor drawn over the scenery.
            if (itemSprite == null || state != 7 || pendingLevel >= 2) {
                paintScenery(GameUtil.level);
                cursor.render();
                if (stageBoss != null) {
                    stageBoss.render();
                }
                if (itemSprite != null) {
                    itemSprite.drawSafe();
                }
                if (secondSprite != null) {
                    secondSprite.drawSafe();
                }
                paintStatusPanel();
            } else {
                paintTutorial();
            }
            break;
        case 10:
            paintStartMenu();
            break;
        case 11:
            paintSlotMenu();
            break;
        default:
            break;
        }

    }

    public void setDialogText(int id, int x1, int y1, int x2, int y2) {
        // Lays the text out in scroll slot 2, the slot handleDialogInput scrolls, and copies it
        // into GameUtil.text for drawing.
        GameUtil.layoutText(GameUtil.getDialogString(id), x1, y1, x2, y2, 2, false);
        GameUtil.setText(GameUtil.text, GameUtil.getDialogString(id));
    }

    public void showMessage(int id, String msg, boolean flag) {
        GameUtil.showText(msg, flag);
    }

    public void openDialog(int id, int mode) {
        // Opens dialog id. Mode 1 chains through the ids listed in handleDialogInput, and mode 2
        // adds the pulsing marker drawn in paintDialog.
        selectedOption = id;
        // A new dialog frame sprite is built for each dialog opened.
        dialogSprite = new Animation(3, 25);
        showDialog(id);
        GameUtil.dialogMode = mode;
    }

    // 以下是对话框有关的方法
    public void handleDialogInput() {
        // Advance keys per applyKey: '5' (32), code 6 (65536), code 2 or '8' (16640), code 5 or
        // '9' (262656) and code 5 alone (262144).
        if (isKeyHeld(32) || isKeyHeld(65536) || isKeyHeld(16640)
                || isKeyHeld(262656) || isKeyHeld(262144)) {
            // Until the text has been scrolled to its end, each press scrolls slot 2 one step.
            // Only at the end does a press close the dialog or chain to the next one.
            if (GameUtil.textEnd) {
                GameUtil.resetScroll(2);
                if (GameUtil.dialogMode == 1) {
                    // In mode 1 the listed ids lead on to the next id, forming conversations.
                    // Example: 0 shows 1 and then closes, and 26 runs 27, 28 and 29 before
                    // closing.
                    switch (selectedOption) {
                    case 0:
                    case 3:
                    case 5:
                    case 6:
                    case 8:
                    case 11:
                    case 13:
                    case 14:
                    case 16:
                    case 18:
                    case 19:
                    case 22:
                    case 23:
                    case 26:
                    case 27:
                    case 28:
                        selectedOption++;
                        showDialog(selectedOption);
                        break;
                    default:
                        GameUtil.closeDialog();
                        // Closing during a stage script sets the status panel back to the ship's
                        // mode, replacing the mode showDialog set for the speaker.
                        if (subState == 7) {
                            statusPanel.setMode(cursor.type, 0);
                        }
                    }
                } else {
                    // Other modes chain to the next id until 35 or 36 closes. Example: hint 30
                    // runs 31, 32, 33, 34 and 35 in turn.
                    switch (selectedOption) {
                    case 35:
                        GameUtil.closeDialog();
                        break;
                    case 36:
                        // Dismissing hint 36 turns tutorialOn off and drops tutorialTarget.
                        tutorialOn = false;
                        tutorialTarget = null;
                        GameUtil.closeDialog();
                        break;
                    default:
                        selectedOption++;
                        showDialog(selectedOption);
                        break;
                    }
                }
            } else {
                GameUtil.scrollDown(2);
            }
        }
    }

    void showDialog(int id) {
        // The first character of each dialog string is a digit and the rest is the text. Below 3
        // puts the box at (51, params[5]) and, in sub-state 7, sets the panel mode to that digit.
        // 3 or more puts it at (10, 60).
        int v = Integer.parseInt(GameUtil.getDialogString(id).substring(0, 1));
        if (v < 3) {
            dialogSprite.setPosition(51, GameUtil.params[5]);
            if (subState == 7) {
                statusPanel.setMode(v, 1);
            }
        } else {
            dialogSprite.setPosition(10, 60);
        }
        dialogSprite.reloadFrame();
        GameUtil.layoutText(GameUtil.getDialogString(id).substring(1), dialogSprite.hitX, dialogSprite.hitY,
                dialogSprite.hitW, dialogSprite.hitH, 2, GameUtil.dialogMode == 1);
        GameUtil.setText(GameUtil.text, GameUtil.getDialogString(id).substring(1));
    }

    public void paintDialog() {

        // dialogMode 0 means no dialog is open.
        if (GameUtil.dialogMode != 0) {
            GameUtil.fillRect(dialogSprite.hitX, dialogSprite.hitY, dialogSprite.hitW, dialogSprite.hitH, 0);
            dialogSprite.drawSafe();
            GameUtil.drawTextBox(currentGraphics, GameUtil.text, dialogSprite.hitX, dialogSprite.hitY,
                    dialogSprite.hitW, dialogSprite.hitH, 16777215, -1, 2, false, false);
            // The pulse runs 6, 5, … 0 and wraps, a 7-frame cycle tied to paint rather than ticks.
            if (GameUtil.dialogMode == 2) {
                if (selectedLevel > 0) {
                    selectedLevel--;
                } else {
                    selectedLevel = 6;
                }

                int w = 0;
                int h = 0;

                // Marker box per hint: the score and icon rows of the panel, two fixed boxes near
                // the bottom edge, and for 36 a 20 px box around tutorialTarget.
                switch (selectedOption) {
                case 32:
                    markerX = statusPanel.scoreX;
                    markerY = statusPanel.scoreY;
                    w = 120;
                    h = 4;
                    break;
                case 33:
                    markerX = statusPanel.scoreX;
                    markerY = statusPanel.iconY;
                    w = 120;
                    h = 4;
                    break;
                case 34:

                    markerX = 151;
                    markerY = GameUtil.params[5] - 17;
                    w = 22;
                    h = 14;
                    break;
                case 35:

                    markerX = 53;
                    markerY = GameUtil.params[5] - 15;
                    w = 40;
                    h = 12;
                    break;
                case 36:

                    markerX = tutorialTarget.baseX - 8;
                    markerY = tutorialTarget.baseY - 10;
                    w = 20;
                    h = 20;
                    break;
                default:
                    break;
                }

                // Three nested outlines in green shades, widest first. Example: selectedLevel 2 on
                // a 120×4 box gives 132×16, 128×12 and 124×8.
                if (w > 0) {
                    currentGraphics.setColor(0x009600);
                    currentGraphics.drawRect(markerX - selectedLevel * 3, markerY - selectedLevel * 3,
                        w + selectedLevel * 6, h + selectedLevel * 6);
                    currentGraphics.setColor(0x00c800);
                    currentGraphics.drawRect(markerX - selectedLevel * 2, markerY - selectedLevel * 2,
                        w + selectedLevel * 4, h + selectedLevel * 4);
                    currentGraphics.setColor(0x00ff00);
                    currentGraphics.drawRect(markerX - selectedLevel, markerY - selectedLevel,
                        w + selectedLevel * 2, h + selectedLevel * 2);

                }
            }
        }
    }

    void paintLoading() {
        currentGraphics.setColor(0);
        // Through the params alias, [4] and [5] are the full width and height other painters read
        // as GameUtil.params[4] and [5]. The text is drawn in 0x00FF00.
        currentGraphics.fillRect(0, 0, keyStates[4], keyStates[5]);
        GameUtil.setText(sharedBuffer, loadingText);
        GameUtil.drawString(currentGraphics, sharedBuffer.toString(), keyStates[8] - keyStates[6] * 2,
                keyStates[5] - 20, 20, 65280);
    }

    // 绘制滚动背景
    void paintBackground() {
        // Tiles images[33] in seven 32 px columns, then draws images[35] twice as clipped halves
        // split at splitX + scrollX so the picture wraps. The sky strip wraps at 381 px.
        int splitX = 169;
        if (scrollX <= -GameUtil.params[4]) {
            scrollX = 0;
        }
        // These offsets move in paint, once per frame: skyOffset by 3 px and scrollX by 1 px. They
        // wrap at -381 and at minus params[4].
        if (skyOffset <= -381) {
            skyOffset = 0;
        }
        for (int i = 0; i < 7; i++) {
            currentGraphics.drawImage(GameUtil.images[33], i << 5, 0, 20);
        }
        currentGraphics.setClip(0, 0, splitX + scrollX, GameUtil.params[5]);
        currentGraphics.drawImage(GameUtil.images[35], scrollX, 5, 20);
        currentGraphics.setClip(GameUtil.params[4] + scrollX, 0, GameUtil.params[4] - scrollX - splitX,
                GameUtil.params[5]);
        currentGraphics.drawImage(GameUtil.images[35], GameUtil.params[4] + scrollX, 5, 20);
        skySprite.setPosition(skyOffset, skySprite.baseY);
        skySprite.drawSafe();
        // Example: with skyOffset -300 the first copy starts at -300, and a second is drawn at 81
        // whenever 81 is less than params[4].
        if (381 + skyOffset < GameUtil.params[4]) {
            skySprite.setPosition(381 + skyOffset, skySprite.baseY);
            skySprite.drawSafe();
        }
        skyOffset -= 3;
        scrollX--;
    }

    void paintTitle() {
        GameUtil.fillRect(0, 0, GameUtil.params[4], GameUtil.params[5], 0);
        paintBackground();
        titleLogo.drawSafe();

        // Anchors from MIDP Graphics: 17 is TOP|HCENTER, 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT.
        // The three labels sit at the top centre and the two bottom corners.
        GameUtil.drawString(currentGraphics, GameUtil.getLabel(12), GameUtil.params[8],
                GameUtil.params[5] - 24, 17, 16777215);
        GameUtil.drawString(currentGraphics, GameUtil.getLabel(13), 0, GameUtil.params[5], 36,
                16777215);
        GameUtil.drawString(currentGraphics, GameUtil.getLabel(14), GameUtil.params[4],
                GameUtil.params[5], 40, 16777215);
    }

    void paintMainMenu() {
        GameUtil.fillRect(0, 0, GameUtil.params[4], GameUtil.params[5], 0);
        paintBackground();
        playerSprite.drawSafe();
        cursorSprite.drawSafe();
        paddleSprite.drawSafe();
        // Restarting a finished animation here loops the paddle, once per paint.
        paddleSprite.restartIfFinished();
    }

    void paintPausedPrompt() {
        GameUtil.fillRect(0, 0, GameUtil.params[4], GameUtil.params[5], 0);
        GameUtil.drawString(currentGraphics, GameUtil.getLabel(11),
                GameUtil.params[8], GameUtil.params[11], 17, 16777215);
        GameUtil.drawString(currentGraphics, GameUtil.getLabel(7),
                GameUtil.params[4], GameUtil.params[5], 40, 16777215);
    }

    void paintSoundSetting() throws Exception {
        paintBackground();
        titleCursor.drawSafe();
        // Label 9 or 10 shows the sound setting in yellow (0xFFFF00), between red arrows 25 px to
        // each side.
        GameUtil.drawString(currentGraphics, GameUtil.getLabel(GameUtil.soundOn ? 9 : 10),
                GameUtil.params[8], GameUtil.params[11] - 8, 17, 16776960);
        GameUtil.drawString(currentGraphics, "<", GameUtil.params[8] - 25,
                GameUtil.params[11] - 8, 17, 16711680);
        GameUtil.drawString(currentGraphics, ">", GameUtil.params[8] + 25,
                GameUtil.params[11] - 8, 17, 16711680);
        GameUtil.drawString(currentGraphics, GameUtil.getLabel(6), 0,
                GameUtil.params[5], 36, 16777215);
    }

    void paintAbout() {
        // h = frameId − 7 grows as menuSprite's opening animation plays. The clip is h × 32 px
        // high, so frame 9 shows 64 px of text.
        int h = menuSprite.frameId - 7;
        paintPanel(h);
        if (h > 0) {
            GameUtil.drawTextPage(currentGraphics, GameUtil.aboutText, 48, 20, 110, h << 5,
                    16777215, 1, false);
        }
        GameUtil.drawString(currentGraphics, GameUtil.getLabel(7),
                GameUtil.params[4], GameUtil.params[5], 40, 16777215);
    }

    void paintHelp() {
        int h = menuSprite.frameId - 7;
        paintPanel(h);
        if (h > 0) {
            GameUtil.drawTextPage(currentGraphics, GameUtil.helpText, 48, 20, 110, h << 5,
                    16777215, 0, false);
        }
        GameUtil.drawString(currentGraphics, GameUtil.getLabel(7),
                GameUtil.params[4], GameUtil.params[5], 40, 16777215);
    }

    void paintPanel(int h) {
        paintBackground();
        if (h > 0) {
            currentGraphics.setColor(8618833);
            // The clip limits the 160 px fill to h × 32 px, which makes the panel open downward.
            currentGraphics.setClip(46, 19, 115, h << 5);
            currentGraphics.fillRect(46, 19, 115, 160);
        }
        menuSprite.drawSafe();
    }

    void paintRecordTable() {
        int h = 0;
        h = menuSprite.frameId - 7;
        paintPanel(h);
        // Each score is split into six decimal digits, right-aligned with leading zeros, for
        // scores up to six digits. Example: 2350 gives {0,0,2,3,5,0}.
        int[] table = new int[(ROW_COUNT + 1) * 6];
        for (int i = 0; i < ROW_COUNT + 1; i++) {
            int len = String.valueOf(recordTable[i]).length();
            int score = recordTable[i];
            for (int j = 5; j >= 6 - len; j--) {
                table[i * 6 + j] = score % 10;
                score /= 10;
            }
        }
        for (int i = 0; i < ROW_COUNT + 1; i++) {
            int y = 50 + i * 20;
            // Rows are 20 px apart from y 50 and appear as the panel opens. Example: h 3 clips at
            // 96, so rows at 50, 70 and 90 show.
            if (y > h << 5) {
                break;
            }
            for (int j = 0; j < 6; j++) {
                // Digit d uses animation 3 + d. The rank label beside each row uses animation 4 +
                // i.
                tableSprite.startAnimation(3 + table[i * 6 + j]);
                tableSprite.setPosition(96 + j * 8, y);
                tableSprite.drawSafe();
            }
            tableSprite.startAnimation(3 + i + 1);
            tableSprite.setPosition(61, 50 + i * 20);
            tableSprite.drawSafe();
        }
        GameUtil.drawString(currentGraphics, GameUtil.getLabel(7),
                GameUtil.params[4], GameUtil.params[5], 40, 16777215);
    }

    void paintPauseMenu() throws Exception {
        // The frozen level and panel are drawn under the pause menu.
        paintScenery(GameUtil.level);
        paintStatusPanel();

        infoSprite.drawSafe();
        for (int i = 0; i < ROW_COUNT; i++) {
            if (i == menuIndex) {
                menuSprites[i].startAnimation(17 + i);
            } else {
                menuSprites[i].startAnimation(27 + i);
            }
            menuSprites[i].drawSafe();
        }
    }

    void paintSlotMenu() {
        paintBackground();
        if (!inSubMenu) {
            lineSprite.drawSafe();
            // Four tiles 96 px apart starting at bgScroll. A tile whose x is at or past params[4]
            // is skipped.
            for (byte i = 0; i < 4; i++) {
                slotSprite.baseX = bgScroll + i * 96;
                if (slotSprite.baseX < GameUtil.params[4]) {
                    slotSprite.drawSafe();
                }
            }
            trailSprite.drawSafe();
            buttonSprite.drawSafe();
            cursor.render();
            layerCount = layerList.size();
            int i = 0;
            while (i < layerCount) {
                Missile layer = (Missile) layerList.elementAt(i);

                // An exception from a shot ends this paint early, so the arrow and the bottom
                // labels are not drawn that frame.
                try {

                    layer.render();
                    i++;
                } catch (Exception e) {
                    return;
                }
            }
            arrowSprite.drawSafe();
        } else {
            startButton.drawSafe();
            exitButton.drawSafe();
        }
        GameUtil.drawString(currentGraphics, GameUtil.getLabel(6), 0,
                GameUtil.params[5], 36, 16777215);
        GameUtil.drawString(currentGraphics, GameUtil.getLabel(7),
                GameUtil.params[4], GameUtil.params[5], 40, 16777215);
    }

    void paintStartMenu() {
        paintBackground();
        startButton.drawSafe();
        exitButton.drawSafe();
        helpButton.drawSafe();
        okButton.drawSafe();
        cancelButton.drawSafe();
        GameUtil.drawString(currentGraphics, GameUtil.getLabel(6), 0,
                GameUtil.params[5], 36, 16777215);
        GameUtil.drawString(currentGraphics, GameUtil.getLabel(7),
                GameUtil.params[4], GameUtil.params[5], 40, 16777215);
    }

    void onIdle() {

    }

    // 全屏填充或渐变填充
    void paintFade(int color, int mode) {
        // Mode 1 fills the screen with color. Modes 2 and 3 draw lines outward from row params[11]
        // or column params[8], brightest at the centre.
        switch (mode) {
        case 1:
            currentGraphics.setColor(color);
            currentGraphics.setClip(0, 0, keyStates[4], keyStates[5]);
            currentGraphics.fillRect(0, 0, keyStates[4], keyStates[5]);
            break;
        case 2: {
            // 255 picks the low byte, 65280 the next and anything else the third. Example: with
            // params[11] 80, the centre line gets 160 in that byte, falling by 2 per line to 2 at
            // the edge.
            int shift = color == 255 ? 0 : color == 65280 ? 1 : 2;
            for (int i = 0; i < keyStates[11]; i++) {
                currentGraphics.setColor(keyStates[11] - i << 1 << (shift << 3));
                currentGraphics.drawLine(0, keyStates[11] - i, keyStates[4], keyStates[11] - i);
                currentGraphics.drawLine(0, keyStates[11] + i, keyStates[4], keyStates[11] + i);
            }
            break;
        }
        case 3: {
            int shift = color == 255 ? 0 : color == 65280 ? 1 : 2;
            for (int i = 0; i < keyStates[8]; i++) {
                currentGraphics.setColor(keyStates[8] - i << 1 << (shift << 3));
                currentGraphics.drawLine(keyStates[8] - i, 0, keyStates[8] - i, keyStates[5]);
                currentGraphics.drawLine(keyStates[8] + i, 0, keyStates[8] + i, keyStates[5]);
            }
            break;
        }
        default:
            break;
        }
    }

    // ////////////////////////////////////////////////////////////
    // 游戏运行更新方法
    // ////////////////////////////////////////////////////////////
    void updateGame() throws Exception {
        // Order per tick: spawns, scenery, ship, boss and level end, groups, shots, pickup.
        updateSpawns();
        scrollScenery(GameUtil.level);
        // While levelPending is set the ship only animates, and flyToCentre moves it.
        if (!levelPending) {
            cursor.update();
        } else {
            cursor.restartIfFinished();
        }
        updateTransition();
        updateCount = 0;
        updateGroups();
        updateShots();
        updatePickup();
    }

    public void updateSpawns() {
        // Spawning runs only while GameUtil.spawning is set, and pauses while a stage boss is present.
        if (!GameUtil.spawning) {
            return;
        } else if (GameUtil.spawnDone()) {
            GameUtil.spawning = false;
        } else if (stageBoss == null) {
            // idleTicks is reset only by resetTimers, so nextSpawn acts as a tick count from the
            // level start. A negative kind spawns stage boss 21 + pathIndex instead of group 11 +
            // kind, and nextSpawn is not reread then.
            if (++idleTicks >= GameUtil.nextSpawn) {
                int kind = GameUtil.readSpawn(1);
                int pathIndex = GameUtil.readSpawn(2);
                int stateIndex = GameUtil.readSpawn(3);
                if (kind < 0) {
                    startStageBoss(21 + pathIndex);
                } else {
                    addGroup(11 + kind, GameUtil.groupPaths[pathIndex], GameUtil.groupStates[stateIndex]);
                    GameUtil.spawnCount++;
                    GameUtil.nextSpawn = GameUtil.readSpawn(0);
                }

            }

        }
    }

    public void scrollScenery(int p) {

        switch (p) {
        // Ground tiles move 1 px per tick. A tile at x -32 is removed, and on the last tile a new
        // one is added 32 px after it with the next of eight animation ids.
        case 0:
            spriteCount = sprites.size();
            boolean needHead = false;
            for (int i = 0; i < spriteCount; i++) {
                Animation sp = (Animation) sprites.elementAt(i);
                sp.baseX--;
                if (sp.baseX <= -32) {
                    sprites.removeElementAt(i);
                    needHead = true;
                    i--;
                    spriteCount = sprites.size();
                }
                if (i == spriteCount - 1 && needHead) {
                    addSprite(40, (sp.animId + 1) % 8, sp.baseX
                            + 32, 128);
                }
            }
            // Each strip wraps by its own width hitW, and paintScenery draws it tiled, so the wrap
            // does not show. Level 0 speeds are 2, 4 and 8 px per tick.
            farLayer.baseX -= 2;
            if (farLayer.baseX < -farLayer.hitW) {
                farLayer.baseX += farLayer.hitW;
            }
            midLayer.baseX -= 4;
            if (midLayer.baseX < -midLayer.hitW) {
                midLayer.baseX += midLayer.hitW;
            }
            nearLayer.baseX -= 8;
            if (nearLayer.baseX < -nearLayer.hitW) {
                nearLayer.baseX += nearLayer.hitW;
            }
            break;
        case 1:
            farLayer.baseX -= 2;
            if (farLayer.baseX < -farLayer.hitW) {
                farLayer.baseX += farLayer.hitW;
            }
            midLayer.baseX -= 4;
            if (midLayer.baseX < -midLayer.hitW) {
                midLayer.baseX += midLayer.hitW;
            }
            break;
        case 2:
            farLayer.baseX -= 1;
            if (farLayer.baseX < -farLayer.hitW) {
                farLayer.baseX += farLayer.hitW;
            }
            midLayer.baseX -= 2;
            if (midLayer.baseX < -midLayer.hitW) {
                midLayer.baseX += midLayer.hitW;
            }
            break;
        case 3:
            farLayer.baseX -= 1;
            if (farLayer.baseX < -farLayer.hitW) {
                farLayer.baseX += farLayer.hitW;
            }
            midLayer.baseX -= 8;
            if (midLayer.baseX < -midLayer.hitW) {
                midLayer.baseX += midLayer.hitW;
            }
            break;
        case 4:
            bgOffset--;
            // bgOffset wraps every 208 px, matching the two copies drawn 208 px apart in
            // paintScenery.
            if (bgOffset < -208) {
                bgOffset += 208;
            }
            farLayer.baseX -= 2;
            if (farLayer.baseX < -farLayer.hitW) {
                farLayer.baseX += farLayer.hitW;
            }
            midLayer.baseX -= 4;
            if (midLayer.baseX < -midLayer.hitW) {
                midLayer.baseX += midLayer.hitW;
            }
            nearLayer.baseX -= 8;
            if (nearLayer.baseX < -nearLayer.hitW) {
                nearLayer.baseX += nearLayer.hitW;
            }
            break;
        case 5:
            // Level 5 has five strips moving at 1 to 5 px per tick, farthest slowest.
            farLayer.baseX -= 1;
            if (farLayer.baseX < -farLayer.hitW) {
                farLayer.baseX += farLayer.hitW;
            }
            midLayer.baseX -= 2;
            if (midLayer.baseX < -midLayer.hitW) {
                midLayer.baseX += midLayer.hitW;
            }
            nearLayer.baseX -= 3;
            if (nearLayer.baseX < -nearLayer.hitW) {
                nearLayer.baseX += nearLayer.hitW;
            }
            frontLayer.baseX -= 4;
            if (frontLayer.baseX < -frontLayer.hitW) {
                frontLayer.baseX += frontLayer.hitW;
            }
            topLayer.baseX -= 5;
            if (topLayer.baseX < -topLayer.hitW) {
                topLayer.baseX += topLayer.hitW;
            }
            break;
        default:
            break;
        }

    }

    // 关卡结束后的过渡处理
    public void updateTransition() {
        // levelEndTimer runs from 1 and acts once it passes 10. On a fresh game, the ship first
        // flies to (104, 88), then the current stage's outro script starts without a fade and
        // later calls beginStage for the next stage.
        if (levelEndTimer >= 1 && ++levelEndTimer > 10) {
            if (freshGame) {
                if (levelPending && flyToCentre()) {
                    levelEndTimer = 0;
                    beginStage(pendingLevel, false);
                    setupSubState(7);
                    levelPending = false;
                }
            } else {
                levelEndTimer = 0;
                // Slot run: after level 5 the game ends. The score is recorded, the save keeps
                // slot data as stored (gameFinished), and play returns to STATE_MAIN_MENU. Otherwise the
                // next level starts, wrapping at levelCount.
                if (GameUtil.level == 5) {
                    gameFinished = true;

                    recordScore(cursor.score);
                    leaveStage(true);
                    enterState(STATE_MAIN_MENU);
                } else {
                    startLevel((GameUtil.level + 1) % GameUtil.levelCount, true);
                }
            }
            return;
        }
        if (stageBoss == null) {
            return;
        }
        // 99 marks a finished stage boss; groups (state) and shots (layer) use the same 99 to ask for
        // removal.
        if (stageBoss.layer == 99) {
            clearStageBoss();
            if (freshGame && GameUtil.level == 5) {
                extraModeOpen = true;
            }
            levelEndTimer = 1;
            GameUtil.spawning = false;
            // Only fresh games set levelPending, so slot runs skip the fly-in and the outro
            // script.
            if (freshGame) {
                levelPending = true;
            }
            cursor.resetTimer();
            cursor.clearAttacks();
        } else {
            stageBoss.update();
        }
    }

    public void updateGroups() {
        groupCount = groupList.size();
        for (int i = 0; i < groupCount; i++) {
            SpriteGroup pl = (SpriteGroup) groupList.elementAt(i);
            // Group state 99 asks for removal. i-- keeps the next group from being skipped after
            // removeElementAt.
            if (pl.state != 99) {
                pl.tickAll();
            } else {
                groupList.removeElementAt(i);
                i--;
                groupCount = groupList.size();
                System.out.println("Remove Gp");
            }
        }
    }

    public void updateShots() {
        layerCount = layerList.size();
        for (int i = 0; i < layerCount; i++) {
            Missile layer = (Missile) layerList.elementAt(i);
            // Shot layer 99 asks for removal, with the same index adjustment as updateGroups.
            if (layer.layer != 99) {
                layer.update();
            } else {
                layerList.removeElementAt(i);
                i--;
                layerCount = layerList.size();
            }
        }
    }

    public void updatePickup() {
        if (pickup == null) {
            return;
        }
        // The pickup drifts left by moveSpeed per tick.
        pickup.setPosition(
            pickup.baseX - pickup.moveSpeed,
            pickup.baseY);
        pickup.restartIfFinished();
        if (pickup.checkCollision(cursor, 0)) {
            // animId 0 raises the ship's level, 1 stuns it for 120 ticks (about 10 s) and 2 adds a
            // charge through statusPanel.
            switch (pickup.animId + 1) {
            case 1:
                cursor.nextLevel();
                break;
            case 2:
                cursor.stunned = true;
                cursor.stunTimer = 120;
                break;
            case 3:
                cursor.attackCharges = statusPanel.addIcon();
                break;
            default:
                break;
            }
            pickup = null;
        } else if (!GameUtil.inRect(pickup.baseX, pickup.baseY, -20, -20,
            248, 216)) {
            pickup = null;
        }
    }

    // 绘制关卡中的各元素
    void paintPlay() throws Exception {
        // Draw order: scenery, ship, boss, enemy groups, shots, pickup and panel, each on top of
        // the last.
        paintScenery(GameUtil.level);
        cursor.render();
        if (stageBoss != null) {
            stageBoss.render();
        }
        groupCount = groupList.size();
        int i = 0;
        while (i < groupCount) {
            SpriteGroup group = (SpriteGroup) groupList.elementAt(i);
            // An exception from a group ends this paint early, leaving shots, pickup and panel
            // undrawn that frame.
            try {
                group.render();
                i++;
            } catch (Exception e) {
                return;
            }
        }
        layerCount = layerList.size();
        int j = 0;
        while (j < layerCount) {
            Missile layer = (Missile) layerList.elementAt(j);
            try {
                layer.render();
                j++;
            } catch (Exception e) {
                return;
            }
        }
        if (pickup != null) {
            pickup.drawSafe();
        }
        paintStatusPanel();
    }

    public void paintScenery(int p) throws Exception {
        // Anchor 17, TOP|HCENTER, centres the background at x params[8].
        currentGraphics.drawImage(backgroundImage, GameUtil.params[8], 0, 17);
        int count;
        switch (p) {
        case 0:
            spriteCount = sprites.size();
            for (int i = 0; i < spriteCount; i++) {
                Animation sp = (Animation) sprites.elementAt(i);
                sp.drawSafe();
                if (sp.finished) {
                    sp.restart();
                }
            }
            // Each strip is drawn 208 / hitW + 2 times side by side, so the 208 px view stays
            // covered while baseX lies between -hitW and 0. Example: hitW 64 gives 5 copies.
            count = 208 / farLayer.hitW + 2;
            for (int i = 0; i < count; i++) {
                farLayer.draw(farLayer.baseX + i * farLayer.hitW, farLayer.baseY);
            }
            count = 208 / midLayer.hitW + 2;
            for (int i = 0; i < count; i++) {
                midLayer.draw(midLayer.baseX + i * midLayer.hitW, midLayer.baseY);
            }
            count = 208 / nearLayer.hitW + 2;
            for (int i = 0; i < count; i++) {
                nearLayer.draw(nearLayer.baseX + i * nearLayer.hitW, nearLayer.baseY);
            }
            break;
        case 1:
            GameUtil.fillRect(0, 104, 208, 72, 336953);
            count = 208 / farLayer.hitW + 2;
            for (int i = 0; i < count; i++) {
                farLayer.draw(farLayer.baseX + i * farLayer.hitW, farLayer.baseY);
            }
            count = 208 / midLayer.hitW + 2;
            for (int i = 0; i < count; i++) {
                midLayer.draw(midLayer.baseX + i * midLayer.hitW, midLayer.baseY);
            }
            break;
        case 2:
            GameUtil.fillRect(0, 112, 208, 64, 1775916);
        // Level 2 has no break: after its ground fill it draws level 3's two strips.
        case 3:
            count = 208 / farLayer.hitW + 2;
            for (int i = 0; i < count; i++) {
                farLayer.draw(farLayer.baseX + i * farLayer.hitW, farLayer.baseY);
            }
            count = 208 / midLayer.hitW + 2;
            for (int i = 0; i < count; i++) {
                midLayer.draw(midLayer.baseX + i * midLayer.hitW, midLayer.baseY);
            }
            break;
        case 4:
            // Two copies 208 px apart with anchor 36, BOTTOM|LEFT, at y 95. bgOffset slides them.
            currentGraphics.drawImage(GameUtil.images[51], bgOffset, 95, 36);
            currentGraphics.drawImage(GameUtil.images[51], bgOffset + 208, 95, 36);
            GameUtil.fillRect(0, 95, 208, 81, 6123611);
            count = 208 / farLayer.hitW + 2;
            for (int i = 0; i < count; i++) {
                farLayer.draw(farLayer.baseX + i * farLayer.hitW, farLayer.baseY);
            }
            count = 208 / midLayer.hitW + 2;
            for (int i = 0; i < count; i++) {
                midLayer.draw(midLayer.baseX + i * midLayer.hitW, midLayer.baseY);
            }
            count = 208 / nearLayer.hitW + 2;
            for (int i = 0; i < count; i++) {
                nearLayer.draw(nearLayer.baseX + i * nearLayer.hitW, nearLayer.baseY);
            }
            break;
        case 5:
            count = 208 / farLayer.hitW + 2;
            for (int i = 0; i < count; i++) {
                farLayer.draw(farLayer.baseX + i * farLayer.hitW, farLayer.baseY);
            }
            count = 208 / midLayer.hitW + 2;
            for (int i = 0; i < count; i++) {
                midLayer.draw(midLayer.baseX + i * midLayer.hitW, midLayer.baseY);
            }
            count = 208 / nearLayer.hitW + 2;
            for (int i = 0; i < count; i++) {
                nearLayer.draw(nearLayer.baseX + i * nearLayer.hitW, nearLayer.baseY);
            }
            count = 208 / frontLayer.hitW + 2;
            for (int i = 0; i < count; i++) {
                frontLayer.draw(frontLayer.baseX + i * frontLayer.hitW, frontLayer.baseY);
            }
            count = 208 / topLayer.hitW + 2;
            for (int i = 0; i < count; i++) {
                topLayer.draw(topLayer.baseX + i * topLayer.hitW, topLayer.baseY);
            }
            break;
        default:
            break;
        }

    }

    // 显示统计信息
    void paintStatusPanel() throws Exception {
        statusPanel.draw();
    }

    // /////////////////////////////////////////////////////////////////
    // 教学层绘制
    // ////////////////////////////////////////////////////////////////
    void paintTutorial() {
        // The side fills, drawn after the sprite, cover 16 px at each edge, so itemSprite shows
        // only in the middle 176 px.
        GameUtil.fillRect(16, 0, 176, GameUtil.params[5], 0);
        itemSprite.drawSafe();
        GameUtil.fillRect(0, 0, 16, GameUtil.params[5], 0);
        GameUtil.fillRect(192, 0, 16, GameUtil.params[5], 0);
    }

    private void initLayers() {
        switch (GameUtil.level) {
        case 0:
            backgroundImage = GameUtil.images[42];
            // Level 0 also lays eight ground tiles 32 px apart from x 0, with animations 0 to 7.
            for (int i = 0; i < 8; i++) {
                addSprite(40, i, i * 32, 128);

            }
            spriteCount = sprites.size();
            farLayer = new Animation(40, 8);
            farLayer.setPosition(0, 144);
            midLayer = new Animation(40, 9);
            midLayer.setPosition(0, 160);
            nearLayer = new Animation(40, 10);
            nearLayer.setPosition(0, 176);
            break;
        case 1:
            backgroundImage = GameUtil.images[46];
            farLayer = new Animation(41, 0);
            farLayer.setPosition(0, 176);
            midLayer = new Animation(41, 1);
            midLayer.setPosition(0, 176);
            break;
        case 2:
            backgroundImage = GameUtil.images[47];
            farLayer = new Animation(42, 0);
            farLayer.setPosition(0, 176);
            midLayer = new Animation(42, 1);
            midLayer.setPosition(0, 176);
            break;
        case 3:
            backgroundImage = GameUtil.images[47];
            farLayer = new Animation(43, 0);
            farLayer.setPosition(0, 176);
            midLayer = new Animation(43, 1);
            midLayer.setPosition(0, 176);
            break;
        case 4:

            backgroundImage = GameUtil.images[50];
            farLayer = new Animation(44, 0);
            farLayer.setPosition(0, 176);
            midLayer = new Animation(44, 1);
            midLayer.setPosition(0, 176);
            nearLayer = new Animation(44, 2);
            nearLayer.setPosition(0, 176);
            break;
        case 5:

            backgroundImage = GameUtil.images[55];
            // Strips stack upward from y 176. Each next strip's y is the previous one's minus that
            // strip's hitH. Example: with heights of 16 they sit at 176, 160, 144, 128 and 112.
            int ny = 176;

            topLayer = new Animation(45, 4);
            topLayer.setPosition(0, ny);
            ny -= topLayer.hitH;

            frontLayer = new Animation(45, 3);
            frontLayer.setPosition(0, ny);
            ny -= frontLayer.hitH;

            nearLayer = new Animation(45, 2);
            nearLayer.setPosition(0, ny);
            ny -= nearLayer.hitH;

            midLayer = new Animation(45, 1);
            midLayer.setPosition(0, ny);
            ny -= midLayer.hitH;

            farLayer = new Animation(45, 0);
            farLayer.setPosition(0, ny);
            ny -= farLayer.hitH;

            break;
        default:
            break;
        }
    }

    /**
     * 添加前景动画精灵
     * 
     * @param type 精灵类型
     * @param id 动画分组id
     * @param x 精灵x坐标
     * @param y 精灵y坐标
     */
    void addSprite(int type, int id, int x, int y) {
        // Only type 40, the ground tile sheet, is handled here.
        Animation sp = null;
        switch (type) {
        case 40:
            sp = new Animation(type, id);
            sp.setPosition(x, y);
            break;
        default:
            break;
        }
        sprites.addElement(sp);
    }

    private void resetTimers() {
        // Restarts spawning. The first spawn tick comes from GameUtil.readSpawn(0), and
        // updateSpawns reads each later one after spawning a group.
        idleTicks = 0L;
        GameUtil.spawnCount = 0;
        GameUtil.nextSpawn = GameUtil.readSpawn(0);
        GameUtil.spawning = true;
    }

    void addShot(int sheet, int anim, int x, int y, int angle) {
        // Shots go into layerList, where updateShots moves them and paintPlay draws them.
        Missile shot = new Missile(sheet, anim, x, y, angle);
        layerList.addElement(shot);
    }

    void addShot(int sheet, int anim, int x, int y, int angle, int speed, int damage) {
        Missile shot = new Missile(sheet, anim, x, y, angle, speed, damage);
        layerList.addElement(shot);
    }

    void addShot(int sheet, int anim, int x, int y, int angle, int speed, int damage,
        boolean mirrored) {
        Missile shot = new Missile(sheet, anim, x, y, angle, speed, damage);
        shot.mirrored = mirrored;
        layerList.addElement(shot);
    }

    void addAimedShot(int sheet, int anim, int x, int y, int targetX, int targetY) {
        // Built from a target point instead of an angle, and kept in the same list as the other
        // shots.
        Missile shot = new Missile(sheet, anim, x, y, targetX, targetY);
        layerList.addElement(shot);
    }

    void addAimedShot(int sheet, int anim, int x, int y, int targetX, int targetY, int speed,
        int damage) {
        Missile shot = new Missile(sheet, anim, x, y, targetX, targetY, speed, damage);
        layerList.addElement(shot);
    }

    void addGroup(int type, short[] group, GameState end) {
        // Enemy waves go into groupList, where updateGroups ticks them and paintPlay draws them.
        SpriteGroup pl = new SpriteGroup(type, group, end);
        groupList.addElement(pl);
    }

    int angleStep(int sectionX, int sectionY, int sectionWidth, int sectionHeight, int gap,
        boolean flag) {
        // Splits gap along the line from (sectionX, sectionY) to (sectionWidth, sectionHeight) and
        // returns the x part when flag is true, the y part otherwise. Example: if d is 50 for dx
        // 30 and dy 40, gap 10 gives 6 or 8. A zero distance gives 0.
        int stx = 0;
        int sty = 0;
        int dx = sectionWidth - sectionX;
        int dy = sectionHeight - sectionY;
        int d = GameUtil.distance(dx, dy);
        if (d != 0) {
            stx = dx * gap / d;
            sty = dy * gap / d;
        }
        return flag ? stx : sty;
    }

    void startStageBoss(int id) {
        stageBoss = new StageBoss(id, 0);
    }

    void clearStageBoss() {
        stageBoss = null;
    }

    void beginStage(int stage, boolean flag) {
        // With flag true the stage intro starts behind a fade, and updateFlow's pendingLevelChange
        // branch finishes it. For stages up to 5 the ship is refilled, gets its type from the
        // stage on a fresh game, and is reset at (-40, 68). With flag false the script starts at
        // once.
        subStep = 0;
        pendingLevel = stage;
        stageActive = flag;
        if (flag && stage <= 5) {
            cursor.refill();
            if (freshGame) {
                switch (stage) {
                case 0:
                case 1:
                    cursor.type = 0;
                    break;
                case 2:
                case 3:
                    cursor.type = 1;
                    break;
                case 4:
                case 5:
                    cursor.type = 2;
                    break;
                default:
                }
            }
            statusPanel.setMode(cursor.type, 0);
            cursor.reset(cursor.type, Boss.level, -40, 68);
        }
        if (flag) {
            pendingLevelChange = true;
            GameUtil.startFade(2, false, 2, 0);
        } else {
            setupSubState(7);
        }
    }

    void runStage(int stage) {
        // Scripts per stage, stepped by subStep. An intro (stageActive) brings in the boss and the
        // ship, runs a conversation and starts play with fresh spawn timers. An outro ends with
        // beginStage for the next stage. Stage 7 is the ending.
        switch (stage) {
        case 0:
        case 1:
        case 4:
        case 5:
            if (stageActive) {
                switch (subStep) {
                case 0:
                    if (stage == 4) {
                        // Stage 4's boss enters at y 88.
                        stageBoss.baseY = 88;
                    }
                    // The boss slides in from the right to x 144 at its own speed moveSpeed.
                    if (moveSprite(stageBoss, 1, stageBoss.moveSpeed, 144)) {
                        subStep = 1;
                    }
                    break;
                case 1:
                    if (moveSprite(cursor, 2, cursor.velocityX, 30)) {
                        if (stage == 0) {
                            // While the dialog is open, tickFrame routes input to
                            // handleDialogInput instead of updateSubState, so the script waits
                            // here until the conversation closes.
                            openDialog(0, 1);
                        } else if (stage == 1) {
                            openDialog(3, 1);
                        } else if (stage == 4) {
                            openDialog(18, 1);
                        } else if (stage == 5) {
                            openDialog(22, 1);
                        }
                        subStep = 2;
                    }
                    break;
                case 2:
                    stageBoss.mirrored = true;
                    // The boss turns round and leaves to the right, to x 206, and then normal play
                    // starts.
                    if (moveSprite(stageBoss, 2, stageBoss.moveSpeed, 206)) {
                        stageBoss = null;
                        resetTimers();
                        subState = 0;
                    }
                    break;
                default:
                    break;
                }
                break;
            }
            switch (subStep) {
            case 0:
                // Stages 4 and 5 open a closing dialog and jump to step 2. Stages 0 and 1 show
                // item animation 46/stage first.
                if (stage != 0 && stage != 1) {
                    if (stage == 4) {
                        openDialog(21, 1);
                    } else if (stage == 5) {
                        openDialog(25, 1);
                    }
                    subStep = 2;
                    break;
                }
                itemSprite = new Animation(46, stage);
                itemSprite.setPosition(GameUtil.params[8], GameUtil.params[13]);
                if (stage == 0) {
                    // Stage 0 goes through steps 5 to 7, restarting the animation each time it
                    // reaches frame 3, then the default branch shakes it until it ends.
                    subStep = 5;
                    break;
                }
                subStep = 1;
                break;
            case 1:
                if (itemSprite.finished) {
                    openDialog(5, 1);
                    itemSprite = null;
                    subStep = 2;
                }
                break;
            case 2:
                if (stage == 0) {
                    // Stage 0 sinks the ship to y 206 and steps its animation up to id 2 on the
                    // way.
                    if (moveSprite(cursor, 4, cursor.velocityY, 206)) {
                        beginStage(stage + 1, true);
                    }
                    if (cursor.finished && cursor.animId < 2) {
                        cursor.startAnimation(++cursor.animId);
                    }
                    break;
                }
                // Stage 4 leaves upward to y -30. Stages 1 and 5 leave to the right, to x 238, and
                // stage 5 leads to the ending, stage 7.
                if (stage != 1 && stage != 5) {
                    if (stage == 4 && moveSprite(cursor, 3, cursor.velocityY, -30)) {
                        beginStage(stage + 1, true);
                    }
                    break;
                }
                if (moveSprite(cursor, 2, cursor.velocityX, 238)) {
                    if (stage == 5) {
                        beginStage(7, true);
                    } else {
                        beginStage(stage + 1, true);
                    }
                }
                break;
            case 5:
            case 6:
            case 7:
                if (itemSprite.frameNo == 3) {
                    itemSprite.startAnimation(0);
                    subStep++;
                }
                break;
            default:
                // Alternating on subStep parity shakes the sprite by 1 px left and right.
                if (subStep % 2 == 0) {
                    itemSprite.baseX--;
                } else {
                    itemSprite.baseX++;
                }
                subStep++;
                if (itemSprite.finished) {
                    openDialog(2, 1);
                    itemSprite = null;
                    subStep = 2;
                }
                break;
            }
            break;
        case 2:
            if (stageActive) {
                switch (subStep) {
                case 0:
                    if (moveSprite(stageBoss, 1, stageBoss.moveSpeed, 144)) {
                        subStep = 1;
                    }
                    break;
                case 1:
                    if (moveSprite(cursor, 2, cursor.velocityX, 30)) {
                        openDialog(8, 1);
                        subStep = 2;
                    }
                    break;
                case 2:
                    stageBoss.startAnimation(1);
                    subStep = 3;
                    break;
                case 3:
                    if (stageBoss.finished) {
                        stageBoss.startAnimation(0);
                        // A Missile stands in as itemSprite, launched 27 px left of and 26 px
                        // above the boss at angle 180.
                        itemSprite = new Missile(33, 0,
                            stageBoss.baseX - 27,
                            stageBoss.baseY - 26, 180);
                        stageBoss.mirrored = true;
                        subStep = 4;
                    }
                    break;
                case 4:
                    if (stageBoss != null
                            && moveSprite(stageBoss, 2,
                                stageBoss.moveSpeed,
                                206)) {
                        stageBoss = null;
                    }
                    // Once the missile passes x 104 the ship climbs toward y 40. When the missile
                    // reaches x -30, dialog 10 opens.
                    if (itemSprite != null && itemSprite.baseX <= 104) {
                        moveSprite(cursor, 3, cursor.velocityY, 40);
                    }
                    if (moveSprite(itemSprite, 1, 6, -30)) {
                        openDialog(10, 1);
                        itemSprite = null;
                        subStep = 5;
                    }
                    break;
                case 5:
                    // Spawn timers restart and normal play begins.
                    resetTimers();
                    subState = 0;
                    break;
                default:
                    break;
                }
                break;
            }
            switch (subStep) {
            case 0:
                subStep = 1;
                break;
            case 1:
                if (moveSprite(cursor, 3, cursor.velocityY, -30)) {
                    beginStage(stage + 1, true);
                }
                break;
            default:
                break;
            }
            break;
        case 3:
            if (stageActive) {
                switch (subStep) {
                case 0:
                    // The boss enters at y 98. A mirrored actor then crosses from x -30 to 258 at
                    // 4 px per tick, and the boss plays animations 5 and 6 in reaction.
                    stageBoss.baseY = 98;
                    if (moveSprite(stageBoss, 1, stageBoss.moveSpeed, 144)) {
                        subStep = 1;
                        itemSprite = new Animation(20, 0);
                        itemSprite.setPosition(-30, 48);
                        itemSprite.mirrored = true;
                    }
                    break;
                case 1:
                    if (itemSprite.baseX >= 50 && itemSprite.animId == 0) {
                        itemSprite.startAnimation(2);
                    } else if (itemSprite.animId == 2
                            && itemSprite.finished) {
                        itemSprite.startAnimation(1);
                        stageBoss.startAnimation(5);
                    }
                    if (stageBoss.animId == 5 && stageBoss.finished) {
                        stageBoss.startAnimation(6);
                    }
                    if (moveSprite(itemSprite, 2, 4, 258)) {
                        itemSprite = null;
                        subStep = 2;
                    }
                    break;
                case 2:
                    stageBoss.startAnimation(7);
                    subStep = 3;
                    break;
                case 3:
                    if (stageBoss.finished) {
                        stageBoss.startAnimation(0);
                        subStep = 4;
                    }
                    break;
                case 4:
                    if (moveSprite(cursor, 2, cursor.velocityX, 30)) {
                        openDialog(13, 1);
                        subStep = 5;
                    }
                    break;
                case 5:
                    stageBoss.mirrored = true;
                    if (moveSprite(stageBoss, 2, stageBoss.moveSpeed, 238)) {
                        stageBoss = null;
                        resetTimers();
                        subState = 0;
                    }
                    break;
                default:
                    break;
                }
                break;
            }
            switch (subStep) {
            case 0:
                // Stage 3's outro opens dialog 16, then the ship leaves right and the next stage
                // begins.
                openDialog(16, 1);
                subStep = 1;
                break;
            case 1:
                if (moveSprite(cursor, 2, cursor.velocityX, 238)) {
                    beginStage(stage + 1, true);
                }
                break;
            default:
                break;
            }
            break;
        case 7:
            switch (subStep) {
            case 0:
                // Two Boss actors enter from x 238 to 128 at rows 48 and 128. The ship follows
                // from x -20 to 48, dialog 26 runs its chain, and everyone leaves to the right.
                itemSprite = new Boss(5, 0, 238, 48);
                itemSprite.mirrored = true;
                secondSprite = new Boss(6, 0, 238, 128);
                secondSprite.mirrored = true;
                subStep = 1;
                break;
            case 1:
                // Only itemSprite's arrival moves the scene on to step 2.
                moveSprite(secondSprite, 1, secondSprite.velocityX, 128);
                if (moveSprite(itemSprite, 1, itemSprite.velocityX, 128)) {
                    subStep = 2;
                    cursor.setPosition(-20, 88);
                }
                break;
            case 2:
                if (moveSprite(cursor, 2, cursor.velocityX, 48)) {
                    openDialog(26, 1);
                    subStep = 3;
                }
                break;
            case 3:
                itemSprite.mirrored = false;
                secondSprite.mirrored = false;
                moveSprite(itemSprite, 2, itemSprite.velocityX, 238);
                moveSprite(secondSprite, 2, secondSprite.velocityX, 238);
                if (moveSprite(cursor, 2, cursor.velocityX, 238)) {
                    itemSprite = null;
                    secondSprite = null;
                    // gameFinished plus this fade hand the end to updateFlow, which records the
                    // score, saves and starts the credits.
                    gameFinished = true;
                    subStep = 0;
                    GameUtil.startFade(2, false, 1, 0);
                }
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
        // Each scripted actor loops its animation once it finishes.
        if (stageBoss != null) {
            stageBoss.restartIfFinished();
        }
        if (cursor != null) {
            cursor.restartIfFinished();
        }
        if (itemSprite != null) {
            itemSprite.restartIfFinished();
        }
        if (secondSprite != null) {
            secondSprite.restartIfFinished();
        }
    }

    void clearStage() {
        stageBoss = null;
        itemSprite = null;
        secondSprite = null;
        resultSprite = null;
    }

    boolean moveSprite(Animation sp, int type, int a, int b) {
        // Steps sp by a toward b and returns true once it is at or past b, without moving on that
        // call. Types: 1 left, 2 right, 3 up, 4 down. Example: at x 150 moving left by 8 toward
        // 144 gives 142, then true.
        switch (type) {
        case 1:
            if (sp.baseX <= b) {
                return true;
            }
            sp.baseX -= a;
            break;
        case 2:
            if (sp.baseX >= b) {
                return true;
            }
            sp.baseX += a;
            break;
        case 3:
            if (sp.baseY <= b) {
                return true;
            }
            sp.baseY -= a;
            break;
        case 4:
            if (sp.baseY >= b) {
                return true;
            }
            sp.baseY += a;
            break;
        default:
            break;
        }
        return false;
    }

    // /////////////////////////////////////////////////////////////////
    // 音效相关内容
    // /////////////////////////////////////////////////////////////////

    void loadSounds() throws Exception {

        // Layout of sound.dat: a short count, then each clip as a short length followed by that
        // many bytes.
        GameUtil.dataIn = GameUtil.openResource("/res/date/sound.dat");
        soundCount = GameUtil.dataIn.readShort();
        soundData = new byte[soundCount][];
        soundPlayer = null;
        for (int i = 0; i < soundCount; i++) {
            int len = GameUtil.dataIn.readShort();
            soundData[i] = new byte[len];
            GameUtil.dataIn.read(soundData[i]);
        }
        GameUtil.dataIn.close();
        GameUtil.dataIn = null;
    }

    void playSound(int index, int a) {
        // While soundError is set every call returns at once. tickFrame clears it to retry.
        if (soundError) {
            return;
        }
        try {
            if (index < 0 || index >= soundCount) {
                return;
            }
            // Switching to another clip stops and drops the player, so a new Sound is built from
            // that clip's bytes. The same clip reuses the existing player.
            if (index != playingSoundId && playingSoundId >= 0) {
                stopSound();
                soundPlayer = null;
            }
            if (soundPlayer == null) {
                soundPlayer = new Sound(soundData[index], 1);
            }
            // A negative a is stored as -1 and passed to play as 0. A positive a plays and the
            // stored count drops by one, so replaySound asks for one loop fewer. A count of 0
            // plays nothing.
            soundLoops = (a < 0 ? -1 : a);

            if (GameUtil.soundOn && soundLoops != 0) {
                soundPlayer.play(soundLoops < 0 ? 0 : soundLoops);
                if (soundLoops > 0) {
                    soundLoops--;
                }
                // Any player state other than 0 after play counts as a failure.
                soundError = (soundPlayer.getState() != 0);
            } else {
                // With sound off the clip is stopped but still recorded below, so turning sound on
                // later can replay it.
                stopSound();
            }
        } catch (Exception e) {
            soundError = true;
        }
        // Both ids are updated even after a failure, so the retry in tickFrame replays the same
        // clip.
        currentSoundId = index;
        playingSoundId = index;
    }

    void stopSound() {
        try {
            if (soundPlayer != null) {
                // currentSoundId stays -1 until a clip has been requested. Errors from stop are
                // ignored.
                if (currentSoundId >= 0) {
                    soundPlayer.stop();
                }
            }
        } catch (Exception e) {
        }
    }

    void replaySound() throws Exception {
        // Replays the last clip with its remaining loop count. Before any clip, the id -1 makes
        // playSound return without doing anything.
        playSound(playingSoundId, soundLoops);
    }

    void releaseSound() {
        try {
            // Called once when run ends. Errors are ignored.
            if (soundPlayer != null) {
                soundPlayer.stop();
                soundPlayer = null;
            }
        } catch (Exception e) {
        }
    }

    boolean isSoundOn() {
        if (!GameUtil.soundOn || soundLoops == 0) {
            return false;
        }
        return false;
    }
}
