/**
 * Plays one sequence of frames from a shared AnimationData sheet and tracks collision boxes for
 * the current frame. init picks the sheet from GameUtil.animationData and startAnimation picks a
 * sequence. After that, each draw call renders the current frame and, unless manual is set, calls
 * advance, which steps frames by a tick counter and reloads the boxes through loadFrame. Boxes
 * come in three kinds (hitboxes, hurtboxes, bodies), each a flat short array of four values per
 * box, and the first box of each kind is cached as an absolute rectangle from baseX and baseY.
 * checkCollision compares boxes or base points of two instances and overwrites the cached
 * rectangles of both as it goes.
 */
public class Animation {
    /**
     * Index into GameUtil.animationData of the sheet held in data; set only when init gets a
     * non-negative sheet and anim.
     */
    int dataIndex;
    int unusedChar;
    /**
     * Sheet shared through GameUtil.animationData; startAnimation with a non-negative anim,
     * seekFrame and restart read it without a null check.
     */
    AnimationData data = null;
    /**
     * Frame index within the sheet for the current sequence position, or -1 when nothing is
     * loaded; draw does nothing while it is negative.
     */
    int frameId;
    int animId;
    int frameNo;
    int frameTotal;
    /**
     * frameDelay is how many advance calls a frame lasts and tick counts from 1 up to it; delays
     * from delayAt are narrowed to byte.
     */
    byte frameDelay;
    byte tick;
    int baseX;
    int baseY;
    int moveSpeed;
    int velocityX;
    int velocityY;
    int heading;
    int tag;
    /**
     * Set when advance or seekFrame runs past the last frame; restartIfFinished clears it only
     * while autoReset holds.
     */
    boolean finished = false;
    boolean manual = false;
    boolean autoReset = true;
    boolean mirrored = false;
    /**
     * When false, draw skips rendering but still advances, so the sequence keeps its timing while
     * hidden.
     */
    boolean playing = true;
    boolean collidable = true;
    /**
     * Box counts are the array lengths divided by four.
     */
    short hitboxCount;
    short hurtboxCount;
    short bodyCount;
    /**
     * Four shorts per box: x offset, y offset, width, height; box i starts at index i*4.
     */
    short[] hitboxes;
    /**
     * Absolute rectangle of one hitbox: the first after loadFrame, the chosen one after
     * loadHitbox, or the last one visited by checkCollision.
     */
    int hitX;
    int hitY;
    int hitW;
    int hitH;
    short[] hurtboxes;
    int hurtX;
    int hurtY;
    int hurtW;
    int hurtH;
    short[] bodies;
    int bodyX;
    int bodyY;
    int bodyW;
    int bodyH;
    /**
     * Recorded even when init returns early, unlike dataIndex.
     */
    int sheetIndex;
    int layer;

    public Animation() {
    }

    public Animation(int sheet, int anim) {
        this();
        init(sheet, anim);
    }

    void releaseData() {
        this.data = null;
    }

    void init(int sheet, int anim) {
        this.sheetIndex = sheet;
        // A negative sheet or anim leaves data and all frame state untouched.
        if (sheet < 0 || anim < 0) {
            return;
        }
        this.dataIndex = sheet;
        this.data = GameUtil.animationData[this.dataIndex];
        startAnimation(anim);
    }

    void startAnimation(int anim) {
        this.finished = false;
        // A negative anim empties the animation: frameId -1 makes draw a no-op, and timing goes
        // back to delay 1, tick 1.
        if (anim < 0) {
            this.animId = -1;
            this.frameTotal = 0;
            this.frameNo = -1;
            this.frameId = -1;
            clearFrame();
            resetTiming();
        } else {
            // tick is not reset here, so a new sequence continues counting from the tick the
            // previous one reached.
            this.animId = anim;
            this.frameTotal = this.data.sequences[this.animId].length;
            this.frameNo = 0;
            this.frameId = this.data.frameAt(this.animId, this.frameNo);
            this.frameDelay = (byte)this.data.delayAt(this.animId, this.frameNo);
            loadFrame(this.frameId);
        }
    }

    void setPosition(int x, int y) {
        this.baseX = x;
        this.baseY = y;
    }

    void setLayer(int layer) {
        this.layer = layer;
    }

    void setPlaying(int value) {
        this.playing = value != 0;
    }

    void setCollidable(int value) {
        this.collidable = value != 0;
    }

    void setAutoReset(int value) {
        this.autoReset = value != 0;
    }

    void setManual(int value) {
        this.manual = value != 0;
    }

    void setMirrored(int value) {
        this.mirrored = value != 0;
    }

    void clearFrame() {
        this.hitboxes = null;
        this.hurtboxes = null;
        this.bodies = null;
        this.bodyCount = 0;
        this.hurtboxCount = 0;
        this.hitboxCount = 0;
    }

    void reloadFrame() {
        loadFrame(this.frameId);
    }

    /**
     * Box positions use the current baseX and baseY, so setPosition must come first or be followed
     * by reloadFrame.
     */
    void loadFrame(int frame) {
        if (frame < 0) {
            clearFrame();
            return;
        }
        this.hitboxes = this.data.hitboxes[frame];
        this.hitboxCount = (short)(this.hitboxes.length / 4);
        this.hurtboxes = this.data.hurtboxes[frame];
        this.hurtboxCount = (short)(this.hurtboxes.length / 4);
        this.bodies = this.data.bodies[frame];
        this.bodyCount = (short)(this.bodies.length / 4);
        if (this.hitboxCount > 0) {
            short offsetX = this.hitboxes[0];
            this.hitY = this.baseY + this.hitboxes[1];
            this.hitW = this.hitboxes[2];
            this.hitH = this.hitboxes[3];
            // Mirroring reflects the box about baseX: with baseX 100, offset 10 and width 20, the
            // box spans 110 to 130 normally and 70 to 90 mirrored.
            this.hitX = this.mirrored ? this.baseX - (offsetX + this.hitW) : this.baseX + offsetX;
        }
        if (this.hurtboxCount > 0) {
            short offsetX = this.hurtboxes[0];
            this.hurtY = this.baseY + this.hurtboxes[1];
            this.hurtW = this.hurtboxes[2];
            this.hurtH = this.hurtboxes[3];
            this.hurtX = this.mirrored ? this.baseX - (offsetX + this.hurtW) : this.baseX + offsetX;
        }
        if (this.bodyCount > 0) {
            short offsetX = this.bodies[0];
            this.bodyY = this.baseY + this.bodies[1];
            this.bodyW = this.bodies[2];
            this.bodyH = this.bodies[3];
            this.bodyX = this.mirrored ? this.baseX - (offsetX + this.bodyW) : this.baseX + offsetX;
        }
    }

    /**
     * Reloads the frame first, which also refreshes the hurtbox and body caches; an index past
     * hitboxCount leaves the hit rectangle on the first hitbox.
     */
    void loadHitbox(int index) {
        if (index < 0) {
            return;
        }
        reloadFrame();
        if (this.hitboxCount <= 0 || index >= this.hitboxCount) {
            return;
        }
        // index << 2 equals index * 4, the start of that box's four values.
        short offsetX = this.hitboxes[index << 2];
        this.hitY = this.baseY + this.hitboxes[(index << 2) + 1];
        this.hitW = this.hitboxes[(index << 2) + 2];
        this.hitH = this.hitboxes[(index << 2) + 3];
        this.hitX = this.mirrored ? this.baseX - (offsetX + this.hitW) : this.baseX + offsetX;
    }

    void resetTiming() {
        this.frameDelay = 1;
        this.tick = 1;
    }

    public void drawSafe() {
        // Any exception from drawFrame, advance or box loading is swallowed, so a broken frame
        // simply does not appear.
        try {
            draw(this.baseX, this.baseY);
        } catch (Exception e) {
            // Drawing errors are ignored.
        }
    }

    public void draw(int x, int y) throws Exception {
        // With no frame loaded, nothing is drawn and the animation does not advance.
        if (this.frameId < 0) {
            return;
        }
        if (this.playing) {
            this.data.drawFrame(x, y, this.frameId, this.mirrored);
        }
        // Advancing happens after drawing, so the frame shown is the one current at call time;
        // manual animations move only when something calls advance or seekFrame.
        if (!this.manual) {
            advance();
        }
    }

    public void drawDebug(int x, int y) {
        for (int index = 0; index < this.hitboxCount; index++) {
            short offsetX = this.hitboxes[index * 4];
            int drawY = y + this.hitboxes[index * 4 + 1];
            short width = this.hitboxes[index * 4 + 2];
            short height = this.hitboxes[index * 4 + 3];
            int drawX = this.mirrored ? x - (offsetX + width) : x + offsetX;
            GameScreen.currentGraphics.setColor(65280);
            GameScreen.currentGraphics.drawRect(drawX, drawY, width, height);
        }
        for (int index = 0; index < this.hurtboxCount; index++) {
            short offsetX = this.hurtboxes[index * 4];
            int drawY = y + this.hurtboxes[index * 4 + 1];
            short width = this.hurtboxes[index * 4 + 2];
            short height = this.hurtboxes[index * 4 + 3];
            int drawX = this.mirrored ? x - (offsetX + width) : x + offsetX;
            GameScreen.currentGraphics.setColor(16711680);
            GameScreen.currentGraphics.drawRect(drawX, drawY, width, height);
        }
        for (int index = 0; index < this.bodyCount; index++) {
            short offsetX = this.bodies[index * 4];
            int drawY = y + this.bodies[index * 4 + 1];
            short width = this.bodies[index * 4 + 2];
            short height = this.bodies[index * 4 + 3];
            int drawX = this.mirrored ? x - (offsetX + width) : x + offsetX;
            GameScreen.currentGraphics.setColor(16711680);
            GameScreen.currentGraphics.drawRect(drawX, drawY, width, height);
        }
    }

    int advance() {
        // A cleared animation stays cleared, reports finished and returns -1.
        if (this.frameNo < 0 || this.frameId < 0) {
            this.frameTotal = 0;
            this.frameNo = -1;
            this.frameId = -1;
            this.finished = true;
            return this.frameId;
        }
        // With frameDelay 3 and tick 1, two calls raise tick to 2 and then 3, and the third moves
        // to the next frame and sets tick back to 1, so each frame lasts three calls.
        if (this.tick >= this.frameDelay) {
            this.frameNo++;
            this.tick = 1;
        } else {
            this.tick++;
        }
        // Stepping past the end holds the last frame and flags finished.
        if (this.frameNo >= this.frameTotal) {
            this.frameNo--;
            this.finished = true;
        }
        // Frame data and boxes are re-read on every call, even without a frame change, so the box
        // caches follow baseX and baseY each tick.
        this.frameId = this.data.frameAt(this.animId, this.frameNo);
        this.frameDelay = (byte)this.data.delayAt(this.animId, this.frameNo);
        loadFrame(this.frameId);
        return this.frameId;
    }

    /**
     * A negative frame picks one through GameUtil.randomInt(frameTotal). A frame past the end is clamped
     * to the last one and marks the animation finished. tick is left unchanged.
     */
    int seekFrame(int frame) {
        if (frame < 0) {
            frame = GameUtil.randomInt(this.frameTotal);
        }
        this.frameNo = frame;
        if (this.frameNo >= this.frameTotal) {
            this.frameNo = this.frameTotal - 1;
            this.finished = true;
        }
        this.frameId = this.data.frameAt(this.animId, this.frameNo);
        this.frameDelay = (byte)this.data.delayAt(this.animId, this.frameNo);
        loadFrame(this.frameId);
        return this.frameId;
    }

    public void restartIfFinished() {
        // A finished animation loops only when autoReset is set; otherwise it keeps holding its
        // last frame.
        if (this.finished && this.autoReset) {
            restart();
        }
    }

    /**
     * Only frameNo, frameId and finished change; frameDelay and the box caches keep the previous
     * frame's values until advance re-reads them.
     */
    void restart() {
        this.frameNo = 0;
        this.frameId = this.data.frameAt(this.animId, this.frameNo);
        this.finished = false;
    }

    /**
     * type selects what is compared: 0 this hitboxes against other hitboxes, 1 this hurtboxes
     * against other hitboxes, 3 this base point inside an other hitbox, 4 other base point inside
     * a this hitbox, 5 other base point inside a this hurtbox, 6 this base point inside an other
     * hurtbox. 2 and any other value give false. Only this instance's collidable flag is
     * consulted.
     */
    boolean checkCollision(Animation other, int type) {
        if (!this.collidable) {
            return false;
        }
        switch (type) {
            case 0:
                // Every pair is tested, and the first overlap returns true with both cached hit
                // rectangles left on that pair; otherwise they end on the last boxes visited.
                for (int index = 0; index < this.hitboxCount; index++) {
                    short offsetX = this.hitboxes[index * 4];
                    this.hitY = this.baseY + this.hitboxes[index * 4 + 1];
                    this.hitW = this.hitboxes[index * 4 + 2];
                    this.hitH = this.hitboxes[index * 4 + 3];
                    this.hitX = this.mirrored ? this.baseX - (offsetX + this.hitW) : this.baseX + offsetX;
                    for (int otherIndex = 0; otherIndex < other.hitboxCount; otherIndex++) {
                        short otherOffsetX = other.hitboxes[otherIndex * 4];
                        other.hitY = other.baseY + other.hitboxes[otherIndex * 4 + 1];
                        other.hitW = other.hitboxes[otherIndex * 4 + 2];
                        other.hitH = other.hitboxes[otherIndex * 4 + 3];
                        other.hitX = other.mirrored ? other.baseX - (otherOffsetX + other.hitW) : other.baseX + otherOffsetX;
                        if (GameUtil.rectsOverlap(this.hitX, this.hitY, this.hitW, this.hitH, other.hitX, other.hitY, other.hitW, other.hitH)) {
                            return true;
                        }
                    }
                }
                return false;
            case 1:
                for (int index = 0; index < this.hurtboxCount; index++) {
                    short offsetX = this.hurtboxes[index * 4];
                    this.hurtY = this.baseY + this.hurtboxes[index * 4 + 1];
                    this.hurtW = this.hurtboxes[index * 4 + 2];
                    this.hurtH = this.hurtboxes[index * 4 + 3];
                    this.hurtX = this.mirrored ? this.baseX - (offsetX + this.hurtW) : this.baseX + offsetX;
                    for (int otherIndex = 0; otherIndex < other.hitboxCount; otherIndex++) {
                        short otherOffsetX = other.hitboxes[otherIndex * 4];
                        other.hitY = other.baseY + other.hitboxes[otherIndex * 4 + 1];
                        other.hitW = other.hitboxes[otherIndex * 4 + 2];
                        other.hitH = other.hitboxes[otherIndex * 4 + 3];
                        other.hitX = other.mirrored ? other.baseX - (otherOffsetX + other.hitW) : other.baseX + otherOffsetX;
                        if (GameUtil.rectsOverlap(this.hurtX, this.hurtY, this.hurtW, this.hurtH, other.hitX, other.hitY, other.hitW, other.hitH)) {
                            return true;
                        }
                    }
                }
                return false;
            case 2:
            default:
                return false;
            case 3:
                for (int index = 0; index < other.hitboxCount; index++) {
                    short offsetX = other.hitboxes[index * 4];
                    other.hitY = other.baseY + other.hitboxes[index * 4 + 1];
                    other.hitW = other.hitboxes[index * 4 + 2];
                    other.hitH = other.hitboxes[index * 4 + 3];
                    other.hitX = other.mirrored ? other.baseX - (offsetX + other.hitW) : other.baseX + offsetX;
                    if (GameUtil.inRect(this.baseX, this.baseY, other.hitX, other.hitY, other.hitW, other.hitH)) {
                        return true;
                    }
                }
                return false;
            case 4:
                for (int index = 0; index < this.hitboxCount; index++) {
                    short offsetX = this.hitboxes[index * 4];
                    this.hitY = this.baseY + this.hitboxes[index * 4 + 1];
                    this.hitW = this.hitboxes[index * 4 + 2];
                    this.hitH = this.hitboxes[index * 4 + 3];
                    this.hitX = this.mirrored ? this.baseX - (offsetX + this.hitW) : this.baseX + offsetX;
                    if (GameUtil.inRect(other.baseX, other.baseY, this.hitX, this.hitY, this.hitW, this.hitH)) {
                        return true;
                    }
                }
                return false;
            case 5:
                for (int index = 0; index < this.hurtboxCount; index++) {
                    short offsetX = this.hurtboxes[index * 4];
                    this.hurtY = this.baseY + this.hurtboxes[index * 4 + 1];
                    this.hurtW = this.hurtboxes[index * 4 + 2];
                    this.hurtH = this.hurtboxes[index * 4 + 3];
                    this.hurtX = this.mirrored ? this.baseX - (offsetX + this.hurtW) : this.baseX + offsetX;
                    if (GameUtil.inRect(other.baseX, other.baseY, this.hurtX, this.hurtY, this.hurtW, this.hurtH)) {
                        return true;
                    }
                }
                return false;
            case 6:
                for (int index = 0; index < other.hurtboxCount; index++) {
                    short offsetX = other.hurtboxes[index * 4];
                    other.hurtY = other.baseY + other.hurtboxes[index * 4 + 1];
                    other.hurtW = other.hurtboxes[index * 4 + 2];
                    other.hurtH = other.hurtboxes[index * 4 + 3];
                    other.hurtX = other.mirrored ? other.baseX - (offsetX + other.hurtW) : other.baseX + offsetX;
                    if (GameUtil.inRect(this.baseX, this.baseY, other.hurtX, other.hurtY, other.hurtW, other.hurtH)) {
                        return true;
                    }
                }
                return false;
        }
    }
}
