/**
 * Bottom HUD made of a score label, mode labels, six score digits, up to three icons and two bars.
 * All y positions are offsets from GameUtil.params[5].
 */
public class ScorePanel {
    private Animation scoreLabel;
    private Animation pointsLabel;
    private Animation[] digits;
    private Animation bonusLabel;
    private Animation[] icons;
    /**
     * Number of icons shown, kept within 0 to 3 by addIcon and removeIcon; drawIcons draws only
     * icons below this index.
     */
    private byte iconCount;
    /**
     * Last value passed to setMode; only 0, 1 and 2 change the labels.
     */
    private byte mode;
    /**
     * scoreX and scoreY are the origin of the first bar's clip strip; iconY is the top of the
     * second strip.
     */
    public int scoreX;
    public int scoreY;
    public int iconY;

    public ScorePanel() {
        layout();
    }

    public void layout() {
        // Every element comes from sheet 3; the digit sequences start at 3, so digit d uses
        // sequence 3 + d.
        this.scoreLabel = new Animation(3, 0);
        this.scoreLabel.setPosition(0, GameUtil.params[5] - 1);
        this.pointsLabel = new Animation(3, 16);
        this.pointsLabel.setPosition(25, GameUtil.params[5] - 7);
        this.bonusLabel = new Animation(3, 13);
        this.bonusLabel.setPosition(122, GameUtil.params[5] - 11);
        this.digits = new Animation[6];
        this.icons = new Animation[3];
        this.iconCount = 1;
        // Digits sit 6 pixels apart from x 55 (55 to 85). The three icons sit 7 apart from x 153,
        // and only the first starts playing, matching iconCount 1.
        for (byte b = 0; b < 6; b++) {
            this.digits[b] = new Animation(3, 3);
            this.digits[b].setPosition(55 + 6 * b, GameUtil.params[5] - 14);
            if (b < 3) {
                this.icons[b] = new Animation(3, 2);
                this.icons[b].setPosition(153 + 7 * b, GameUtil.params[5] - 5);
                if (b > 0) {
                    this.icons[b].playing = false;
                }
            }
        }
        this.scoreX = 53;
        this.scoreY = GameUtil.params[5] - 28;
        this.iconY = GameUtil.params[5] - 21;
    }

    public void reset() {
        resetScore();
        // setIconCount returns 1 here, so attackCharges starts at 1.
        GameScreen.cursor.attackCharges = setIconCount((byte)1);
        this.icons[1].playing = false;
        this.icons[2].playing = false;
    }

    public void draw() {
        // The label is drawn even without a cursor; everything after reads cursor fields and is
        // skipped when it is null.
        drawLabel();
        if (GameScreen.cursor == null) {
            return;
        }
        drawPoints();
        drawDigits();
        drawBonus();
        drawIcons();
        drawBars();
        // drawBars leaves a narrow clip, so the clip is widened again at the end.
        GameScreen.currentGraphics.setClip(0, 0, GameUtil.params[4], GameUtil.params[5]);
    }

    public void drawLabel() {
        this.scoreLabel.drawSafe();
    }

    public void resetScore() {
        GameScreen.cursor.score = 0;
    }

    //Displays the score on screen, by breaking it into digits and animating each tile
    public void drawDigits() {
        // For score 1234, length is 4 and the loop fills slots 5 down to 2, giving 0,0,1,2,3,4, so
        // unused leading slots show zero. The score's decimal string must fit in six characters
        // for the loop to stay inside the array.
        int length = String.valueOf(GameScreen.cursor.score).length();
        int value = GameScreen.cursor.score;
        int[] digitValues = new int[6];
        for (int digitIndex = 5; digitIndex >= 6 - length; digitIndex--) {
            digitValues[digitIndex] = value % 10;
            value /= 10;
        }
        for (int digitIndex = 0; digitIndex < digitValues.length; digitIndex++) {
            // Each call restarts every digit's sequence before drawing it.
            this.digits[digitIndex].startAnimation(3 + digitValues[digitIndex]);
            this.digits[digitIndex].restartIfFinished();
            this.digits[digitIndex].drawSafe();
        }
    }

    public void setMode(int newMode, int slot) {
        this.mode = (byte)newMode;
        // Only the upper end is clamped: mode 1 with slot 5 becomes slot 2 and picks points
        // sequence 21.
        if (slot > 2) {
            slot = 2;
        }
        switch (this.mode) {
            case 0: {
                this.bonusLabel.startAnimation(13);
                this.pointsLabel.startAnimation(16 + slot);
                break;
            }
            case 1: {
                this.bonusLabel.startAnimation(14);
                this.pointsLabel.startAnimation(19 + slot);
                break;
            }
            case 2: {
                this.bonusLabel.startAnimation(15);
                this.pointsLabel.startAnimation(22 + slot);
                break;
            }
        }
    }

    public void drawPoints() {
        this.pointsLabel.drawSafe();
    }

    public void drawBonus() {
        this.bonusLabel.drawSafe();
    }

    public int addIcon() {
        // Already at three: nothing changes and 3 is returned.
        if (this.iconCount == 3) {
            return this.iconCount;
        }
        ++this.iconCount;
        this.icons[this.iconCount - 1].playing = true;
        // The new icon starts on sequence 1; drawIcons switches it to sequence 2 once that
        // finishes.
        this.icons[this.iconCount - 1].startAnimation(1);
        return this.iconCount;
    }

    public int removeIcon() {
        // Hides the topmost shown icon and returns the new count.
        if (this.iconCount == 0) {
            return 0;
        }
        this.icons[this.iconCount - 1].playing = false;
        return --this.iconCount;
    }

    public int setIconCount(byte count) {
        // Clamps to 3 and shows only icons below count; a count of zero or less hides all three.
        if (count > 3) {
            count = 3;
        }
        this.iconCount = count;
        for (int i = 0; i < 3; ++i) {
            if (i < count) {
                this.icons[i].playing = true;
            } else {
                this.icons[i].playing = false;
            }
        }
        return this.iconCount;
    }

    public void drawIcons() {
        for (byte b = 0; b < this.iconCount; ++b) {
            this.icons[b].drawSafe();
            // Sequence 1 plays once, then sequence 2 takes over and loops through
            // restartIfFinished while autoReset holds.
            if (this.icons[b].animId == 1 && this.icons[b].finished) {
                this.icons[b].startAnimation(2);
            }
            this.icons[b].restartIfFinished();
        }
    }

    public void drawBars() {
        // Bar widths scale to 120 pixels: energy at half of Boss.MAX_ENERGY gives 60.
        int energyWidth = GameScreen.cursor.energy * 120 / Boss.MAX_ENERGY;
        int chargeWidth = GameScreen.cursor.timer * 120 / Boss.MAX_TIMER;
        // Each bar is a clipped slice of the same image: the clip width shows the fill, and the
        // different image offsets place a different part of the image under each strip.
        GameScreen.currentGraphics.setClip(this.scoreX, this.scoreY, energyWidth, 4);
        GameScreen.currentGraphics.drawImage(GameUtil.images[30], 53, this.scoreY - 41, 20);
        GameScreen.currentGraphics.setClip(this.scoreX, this.iconY, chargeWidth, 2);
        GameScreen.currentGraphics.drawImage(GameUtil.images[30], 53, this.iconY - 45, 20);
    }

    public void release() {
        this.scoreLabel = null;
        this.pointsLabel = null;
        this.bonusLabel = null;
        // The digits and icons arrays stay allocated with null entries, so layout must run again
        // before drawing.
        for (byte b = 0; b < this.digits.length; ++b) {
            this.digits[b] = null;
            if (b < 3) {
                this.icons[b] = null;
            }
        }
    }
}
