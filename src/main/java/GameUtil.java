import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The static helper every class shares: key and screen metrics, resources (images, sprite sheets,
 * texts, level scripts), text layout and scrolling, dialogs, fades, the spawn script and the
 * arithmetic (random numbers, fixed-point sine and cosine, distances and rectangles).
 */
public class GameUtil {
    static GameScreen screen;
    /**
     * Slots 0-3 are key state (see GameScreen.keyStates). 4 and 5 are the screen size, 6 the
     * loading text's offset unit, 8 and 11 the screen centre, 9 and 10 the x of the left and right
     * start-menu buttons, 12 the y of the pause header and 13 the y of the outro picture.
     */
    static final int[] params = {0, 0, 0, 0, 208, 176, 15, 0, 104, 52, 156, 88, 10, 88};
    static long ticks;
    static long playTicks;
    static boolean running = true;
    static boolean quit;
    static boolean keyReady = true;
    static boolean keyDown;
    static boolean soundOn;
    /** 0 none, 1 conversation, 2 tutorial hint, 3 a message that leaves the keys to the screen. */
    static int dialogMode;
    static boolean textEnd;
    static boolean fading;
    static int level;
    static int levelCount = 6;
    static boolean spawning;
    static int spawnCount;
    static int nextSpawn;
    static short[][] groupPaths;
    static GameState[] groupStates;
    static StringBuffer text = new StringBuffer();
    static StringBuffer helpText = new StringBuffer();
    static StringBuffer aboutText = new StringBuffer();
    static Image[] images = new Image[56];
    static AnimationData[] animationData;
    static ByteArrayOutputStream byteOut;
    static DataOutputStream dataOut;
    static ByteArrayInputStream byteIn;
    static DataInputStream dataIn;

    static String[] labels;
    static String[] dialogs;
    /** Per level: delay, kind, formation or boss, path; four shorts an entry. */
    static short[][] scripts;
    static final Random random = new Random();
    /** sines[d] is the sine of d degrees in 16.16 fixed point. */
    static int[] sines;

    /** Laid-out lines, first visible line and lines per page of the three text slots. */
    static Vector[] slotLines = new Vector[3];
    static int[] slotTop = new int[3];
    static int[] slotRows = new int[3];
    static String scrollSource;
    static Vector scrollLines;

    static int fadeStep;
    static int fadeSpeed;
    static boolean fadeIn;
    static int fadeStyle;
    static boolean fadeComplete;

    static String message;

    // ////////////////////////////////////////////
    // Resources
    // ////////////////////////////////////////////

    static DataInputStream openResource(String name) throws Exception {
        return new DataInputStream(new ByteArrayInputStream(readAll(name)));
    }

    static byte[] readAll(String name) throws Exception {
        InputStream in = GameUtil.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Loads every image /res/img/N.png that exists, then all sprite sheets from /res/sheets.txt.
     */
    static void initImages() throws Exception {
        for (int i = 0; i < images.length; i++) {
            InputStream in = GameUtil.class.getResourceAsStream("/res/img/" + i + ".png");
            if (in != null) {
                images[i] = Image.createImage(in);
                in.close();
            }
        }
        NumberReader data = new NumberReader(readAll("/res/sheets.txt"));
        animationData = new AnimationData[data.next()];
        for (int s = 0; s < animationData.length; s++) {
            AnimationData sheet = new AnimationData();
            int frames = data.next();
            sheet.hitboxes = new short[frames][];
            sheet.hurtboxes = new short[frames][];
            sheet.bodies = new short[frames][];
            sheet.parts = new short[frames][];
            for (int f = 0; f < frames; f++) {
                sheet.hitboxes[f] = data.shorts(data.next() * 4);
                sheet.hurtboxes[f] = data.shorts(data.next() * 4);
                sheet.bodies[f] = new short[0];
                sheet.parts[f] = data.shorts(data.next() * 7);
            }
            int anims = data.next();
            sheet.sequences = new short[anims][];
            sheet.delays = new byte[anims][];
            for (int a = 0; a < anims; a++) {
                int n = data.next();
                sheet.sequences[a] = new short[n];
                sheet.delays[a] = new byte[n];
                for (int k = 0; k < n; k++) {
                    sheet.sequences[a][k] = (short) data.next();
                    sheet.delays[a][k] = (byte) data.next();
                }
            }
            animationData[s] = sheet;
        }
    }

    /**
     * /res/text.txt holds the sections [labels] and [dialogs], a string a line (a dialog's line
     * breaks written as \n), then [help] and [about], each the text up to the next section.
     */
    static void initText() throws Exception {
        String all = new String(readAll("/res/text.txt"), "UTF-8");
        labels = lines(section(all, "labels"));
        dialogs = lines(section(all, "dialogs"));
        for (int i = 0; i < dialogs.length; i++) {
            StringBuffer b = new StringBuffer(dialogs[i]);
            for (int k = b.length() - 2; k >= 0; k--) {
                if (b.charAt(k) == '\\' && b.charAt(k + 1) == 'n') {
                    b.deleteCharAt(k + 1);
                    b.setCharAt(k, '\n');
                }
            }
            dialogs[i] = b.toString();
        }
        setText(helpText, section(all, "help"));
        setText(aboutText, section(all, "about"));
    }

    static String section(String all, String name) {
        int start = all.indexOf("[" + name + "]\n") + name.length() + 3;
        int end = all.indexOf("\n[", start);
        return all.substring(start, end < 0 ? all.length() : end);
    }

    static String[] lines(String s) {
        Vector v = new Vector();
        int start = 0;
        while (start < s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            v.addElement(s.substring(start, end));
            start = end + 1;
        }
        String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }

    /**
     * /res/levels.txt: the formations (length, then x, y pairs), the paths (steps, then per step
     * x, y, command, argument count and arguments) and one spawn script per level (entries, then
     * delay, kind, formation, path for each). The level argument is -1: everything is loaded.
     */
    static void loadLevel(int which) throws Exception {
        NumberReader data = new NumberReader(readAll("/res/levels.txt"));
        groupPaths = new short[data.next()][];
        for (int i = 0; i < groupPaths.length; i++) {
            groupPaths[i] = data.shorts(data.next());
        }
        groupStates = new GameState[data.next()];
        for (int i = 0; i < groupStates.length; i++) {
            GameState path = new GameState(data.next());
            for (int k = 0; k < path.xs.length; k++) {
                path.xs[k] = (short) data.next();
                path.ys[k] = (short) data.next();
                path.commands[k] = (byte) data.next();
                path.args[k] = data.shorts(data.next());
            }
            groupStates[i] = path;
        }
        scripts = new short[levelCount][];
        for (int i = 0; i < levelCount; i++) {
            scripts[i] = data.shorts(data.next() * 4);
        }
    }

    /**
     * Builds the sine table that sin, cos and the bombs' rings read.
     */
    static void initData() {
        sines = new int[360];
        for (int d = 0; d < 360; d++) {
            sines[d] = (int) (Math.sin(Math.toRadians(d)) * 65536);
        }
    }

    static String getLabel(int id) {
        return labels[id];
    }

    static String getDialogString(int id) {
        return dialogs[id];
    }

    // ////////////////////////////////////////////
    // Spawn script
    // ////////////////////////////////////////////

    /**
     * Field f of the current entry of this level's script; past the last entry the delay is
     * never reached.
     */
    static int readSpawn(int field) {
        if (spawnDone()) {
            return Integer.MAX_VALUE;
        }
        return scripts[level][(spawnCount << 2) + field];
    }

    static boolean spawnDone() {
        return spawnCount >= scripts[level].length >> 2;
    }

    // ////////////////////////////////////////////
    // Arithmetic
    // ////////////////////////////////////////////

    static int randomInt(int n) {
        return n <= 0 ? 0 : random.nextInt(n);
    }

    static int randomSpread(int n) {
        return randomInt(2 * n + 1) - n;
    }

    static int randomSpeed(int n) {
        int speed = randomInt(n) + 1;
        return randomInt(2) == 0 ? speed : -speed;
    }

    static int randomRange(int low, int high) {
        return low + randomInt(high - low + 1);
    }

    /** 16.16 fixed point, degrees, 0 = right and 90 = up on the y-down screen. */
    static int cos(int degrees) {
        return sines[(normalise(degrees) + 90) % 360];
    }

    static int sin(int degrees) {
        return -sines[normalise(degrees)];
    }

    static int normalise(int degrees) {
        return (degrees % 360 + 360) % 360;
    }

    static int distance(int dx, int dy) {
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    static boolean inRect(int x, int y, int left, int top, int width, int height) {
        return x >= left && x < left + width && y >= top && y < top + height;
    }

    static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    // ////////////////////////////////////////////
    // Drawing
    // ////////////////////////////////////////////

    static void drawString(Graphics g, String s, int x, int y, int anchor, int color) {
        g.setClip(0, 0, params[4], params[5]);
        g.setFont(Font.getDefaultFont());
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    static void fillRect(int x, int y, int w, int h, int color) {
        Graphics g = GameScreen.currentGraphics;
        g.setClip(0, 0, params[4], params[5]);
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    static void setText(StringBuffer buffer, String s) {
        buffer.setLength(0);
        buffer.append(s);
    }

    // ////////////////////////////////////////////
    // Text layout: slot 0 help, 1 about, 2 dialogs and the game-over text
    // ////////////////////////////////////////////

    static int lineHeight() {
        return Font.getDefaultFont().getHeight();
    }

    /**
     * Breaks s into lines no wider than w, at any character and at each '\n'.
     */
    static Vector wrap(String s, int w) {
        Font font = Font.getDefaultFont();
        Vector lines = new Vector();
        int start = 0;
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                lines.addElement(s.substring(start, i));
                start = i + 1;
                width = 0;
                continue;
            }
            int cw = font.charWidth(c);
            if (width + cw > w && i > start) {
                lines.addElement(s.substring(start, i));
                start = i;
                width = 0;
            }
            width += cw;
        }
        if (start < s.length()) {
            lines.addElement(s.substring(start));
        }
        return lines;
    }

    static void layoutText(String s, int x, int y, int w, int h, int slot, boolean flag) {
        slotLines[slot] = wrap(s, w);
        slotRows[slot] = Math.max(1, h / lineHeight());
        slotTop[slot] = 0;
        if (slot == 2) {
            textEnd = slotLines[slot].size() <= slotRows[slot];
        }
    }

    static boolean scrollUp(int slot) {
        if (slotTop[slot] == 0) {
            return false;
        }
        slotTop[slot]--;
        return true;
    }

    /**
     * Slots 0 and 1 move one line, slot 2 one page; false once the last line is in view.
     */
    static boolean scrollDown(int slot) {
        int count = slotLines[slot] == null ? 0 : slotLines[slot].size();
        if (slotTop[slot] + slotRows[slot] >= count) {
            return false;
        }
        slotTop[slot] += slot == 2 ? slotRows[slot] : 1;
        if (slot == 2) {
            textEnd = slotTop[slot] + slotRows[slot] >= count;
        }
        return true;
    }

    static void resetScroll(int slot) {
        slotTop[slot] = 0;
    }

    static void drawLines(Graphics g, int slot, int x, int y, int w, int h, int color) {
        Vector lines = slotLines[slot];
        if (lines == null) {
            return;
        }
        int rowHeight = lineHeight();
        g.setColor(color);
        g.setFont(Font.getDefaultFont());
        for (int i = slotTop[slot]; i < lines.size() && (i - slotTop[slot] + 1) * rowHeight <= h; i++) {
            g.drawString((String) lines.elementAt(i), x, y + (i - slotTop[slot]) * rowHeight, 20);
        }
    }

    static void drawTextBox(Graphics g, StringBuffer b, int x, int y, int w, int h, int color, int k,
            int slot, boolean flag1, boolean flag2) {
        g.setClip(x, y, w, h);
        drawLines(g, slot, x, y, w, h, color);
        g.setClip(0, 0, params[4], params[5]);
    }

    static void drawTextPage(Graphics g, StringBuffer b, int x, int y, int w, int h, int color, int slot,
            boolean flag) {
        g.setClip(0, 0, params[4], params[5]);
        drawLines(g, slot, x, y, w, h, color);
    }

    /**
     * The credits: s wrapped at w and drawn from y upward as y falls; once the last line has
     * passed the top of the screen the credits screen is told to end.
     */
    static void drawScrollText(Graphics g, String s, int x, int y, int w) {
        if (!s.equals(scrollSource)) {
            scrollSource = s;
            scrollLines = wrap(s, w);
        }
        int rowHeight = lineHeight();
        g.setClip(0, 0, params[4], params[5]);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getDefaultFont());
        for (int i = 0; i < scrollLines.size(); i++) {
            int lineY = y + i * rowHeight;
            if (lineY + rowHeight > 0 && lineY < params[5]) {
                g.drawString((String) scrollLines.elementAt(i), x, lineY, 20);
            }
        }
        if (y + scrollLines.size() * rowHeight <= 0) {
            GameScreen.scrollDone = true;
        }
    }

    // ////////////////////////////////////////////
    // Dialogs and messages
    // ////////////////////////////////////////////

    static void closeDialog() {
        dialogMode = 0;
        resetScroll(2);
        textEnd = false;
    }

    static void showText(String s, boolean keepKeys) {
        message = s;
        if (keepKeys) {
            dialogMode = 3;
        }
    }

    static void drawOverlay() {
        if (message != null) {
            drawString(GameScreen.currentGraphics, message, params[8], params[11], 17, 0xFFFFFF);
        }
    }

    /**
     * Called about once a second of play: a message shown by showText goes away.
     */
    static boolean pulse(boolean keep) {
        if (message == null || keep) {
            return false;
        }
        message = null;
        if (dialogMode == 3) {
            dialogMode = 0;
        }
        return true;
    }

    // ////////////////////////////////////////////
    // Fades: the screen is covered in 16 steps, speed steps a tick
    // ////////////////////////////////////////////

    static void startFade(int speed, boolean in, int style, int color) {
        fading = true;
        fadeSpeed = speed;
        fadeIn = in;
        fadeStyle = style;
        fadeStep = 0;
        fadeComplete = false;
    }

    /**
     * Advances the fade one tick; true from the tick it completes until endFade or startFade.
     */
    static boolean fadeDone() {
        if (!fadeComplete) {
            fadeStep = Math.min(16, fadeStep + fadeSpeed);
            fadeComplete = fadeStep == 16;
        }
        return fadeComplete;
    }

    static void endFade() {
        fading = false;
    }

    /**
     * Style 2 closes black bands from the top and bottom edges, style 1 from the left and right.
     * paintFade fills one screen-sized rectangle, so each band is that rectangle moved until only
     * the covered part is on screen.
     */
    static void drawFade() {
        if (!fading) {
            return;
        }
        int cover = fadeIn ? 16 - fadeStep : fadeStep;
        if (fadeStyle == 1) {
            int w = (params[8] * cover + 15) / 16;
            paintBand(w - params[4], 0);
            paintBand(params[4] - w, 0);
        } else {
            int h = (params[11] * cover + 15) / 16;
            paintBand(0, h - params[5]);
            paintBand(0, params[5] - h);
        }
        GameScreen.currentGraphics.setClip(0, 0, params[4], params[5]);
    }

    static void paintBand(int dx, int dy) {
        GameScreen.currentGraphics.translate(dx, dy);
        screen.paintFade(0, 1);
        GameScreen.currentGraphics.translate(-dx, -dy);
    }

    /**
     * Reads the whitespace-separated integers of a data file; '#' starts a comment to the end of
     * the line.
     */
    static class NumberReader {
        byte[] data;
        int pos;

        NumberReader(byte[] data) {
            this.data = data;
        }

        int next() {
            while (data[pos] != '-' && (data[pos] < '0' || data[pos] > '9')) {
                if (data[pos] == '#') {
                    while (data[pos] != '\n') {
                        pos++;
                    }
                }
                pos++;
            }
            boolean negative = data[pos] == '-';
            if (negative) {
                pos++;
            }
            int value = 0;
            while (pos < data.length && data[pos] >= '0' && data[pos] <= '9') {
                value = value * 10 + data[pos++] - '0';
            }
            return negative ? -value : value;
        }

        short[] shorts(int n) {
            short[] result = new short[n];
            for (int i = 0; i < n; i++) {
                result[i] = (short) next();
            }
            return result;
        }
    }
}
