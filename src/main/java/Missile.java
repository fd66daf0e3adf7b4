/**
 * A projectile that moves in 16.16 fixed point each update. Sheets 30 to 36 hit GameUtil.screen.cursor,
 * and sheets 27 to 29 hit enemy groups and the stageBoss.
 */
public class Missile extends Animation implements Updatable {
    /**
     * Sheet and animation as given to the constructor; setup and configure receive the same pair.
     */
    int sheet;
    int anim;
    // position in 16.16 fixed point
    int subX;
    int subY;
    /**
     * Pixels per update along the heading; launchAt scales it into the 16.16 velocity.
     */
    int speed;
    /**
     * Amount handed to the cursor's adjustEnergy, or to the boss's takeDamage, when this missile
     * hits.
     */
    int damage;
    /**
     * Shared by every missile. Each sheet 27 missile with flag 0 to 2 advances it by one modulo
     * frameTotal, so consecutive shots start on successive frames; with frameTotal 4 they start on
     * frames 1, 2, 3, 0, 1 and so on.
     */
    static int cycleIndex;

    public Missile(int sheet, int anim) {
        this.sheet = sheet;
        this.anim = anim;
        // configure reads frameTotal and seeks frames, so it runs after setup has called
        // init(sheet, anim).
        setup(sheet, anim);
        configure(sheet, anim);
        // init sets layer 1 so update runs the moving case.
        init();
    }

    public Missile(int sheet, int anim, int x, int y, int angle) {
        // this(sheet, anim) has already run configure, so the speed passed on here is the one its
        // table set for this sheet and animation.
        this(sheet, anim);
        launch(x, y, angle, speed);
    }

    /**
     * Aims from (x, y) toward (endX, endY) at the configured speed.
     */
    public Missile(int sheet, int anim, int x, int y, int endX, int endY) {
        this(sheet, anim);
        launchAt(x, y, endX, endY, speed);
    }

    public Missile(int sheet, int anim, int x, int y, int angle, int speed, int damage) {
        this(sheet, anim);
        // setDamage and the speed argument replace the values configure chose for this sheet and
        // flag.
        setDamage(damage);
        launch(x, y, angle, speed);
    }

    public Missile(int sheet, int anim, int x, int y, int endX, int endY, int speed, int damage) {
        this(sheet, anim);
        setDamage(damage);
        launchAt(x, y, endX, endY, speed);
    }

    public void launch(int baseX, int baseY, int angle, int speed) {
        super.baseX = baseX;
        super.baseY = baseY;
        subX = super.baseX << 16;
        subY = super.baseY << 16;
        // heading is kept as given. The step size depends on the scale GameUtil.cos and sin
        // return, multiplied by speed.
        heading = angle;
        this.speed = speed;
        velocityX = GameUtil.cos(heading) * this.speed;
        velocityY = GameUtil.sin(heading) * this.speed;
    }

    public void launchAt(int baseX, int baseY, int endX, int endY, int speed) {
        super.baseX = baseX;
        super.baseY = baseY;
        subX = super.baseX << 16;
        subY = super.baseY << 16;
        this.speed = speed;
        // Velocity is cleared first, so a start equal to the end leaves the missile standing
        // still.
        velocityY = 0;
        velocityX = 0;
        int len;
        int dy;
        int dx = endX - super.baseX;
        if ((len = GameUtil.distance(dx, dy = endY - super.baseY)) != 0) {
            // Scales the offset to a 16.16 step of length speed. With dx 3, len 5 and speed 16,
            // velocityX = (3 << 16) * 16 / 5 = 629145, about 9.6 pixels per update. |dx| * speed
            // must stay below 32768 or the int product overflows.
            velocityX = (dx << 16) * this.speed / len;
            velocityY = (dy << 16) * this.speed / len;
        }
    }

    public void setDamage(int value) {
        damage = value;
    }

    /**
     * Sets speed and damage per sheet and flag, and any pair without a case keeps the values
     * already held. Both fields start at 0, so sheets 31 to 37 get speed 0 unless a constructor
     * passes one. Sheet 28 with flag 3 reads the cursor level: levels 2 and 3 give 10, 4 and 5
     * give 15, and other levels leave damage unchanged.
     */
    public void configure(int type, int flag) {
        switch (type) {
            case 27: {
                speed = 16;
                switch (flag) {
                    case 0: {
                        damage = 10;
                        cycleIndex = (cycleIndex + 1) % frameTotal;
                        seekFrame(cycleIndex);
                        break;
                    }
                    case 1: {
                        damage = 15;
                        cycleIndex = (cycleIndex + 1) % frameTotal;
                        seekFrame(cycleIndex);
                        break;
                    }
                    case 2: {
                        damage = 20;
                        cycleIndex = (cycleIndex + 1) % frameTotal;
                        seekFrame(cycleIndex);
                        break;
                    }
                    // Flags 3 and 4 keep the current frame and do not advance cycleIndex.
                    case 3: 
                    case 4: {
                        damage = 15;
                        break;
                    }
                    default: {
                        damage = 30;
                        break;
                    }
                }
                break;
            }
            case 28: {
                speed = 16;
                switch (flag) {
                    case 0: {
                        damage = 15;
                        break;
                    }
                    case 1: {
                        damage = 20;
                        break;
                    }
                    case 2: {
                        damage = 25;
                        break;
                    }
                    case 3: {
                        switch (GameUtil.screen.cursor.level) {
                            case 2: 
                            case 3: {
                                damage = 10;
                                break;
                            }
                            case 4: 
                            case 5: {
                                damage = 15;
                            }
                        }
                    }
                }
                break;
            }
            case 29: {
                speed = 12;
                switch (flag) {
                    case 0: {
                        damage = 15;
                        break;
                    }
                    case 1: {
                        damage = 20;
                        break;
                    }
                    case 2: {
                        damage = 25;
                        break;
                    }
                    case 3: {
                        damage = 10;
                        break;
                    }
                    case 4: {
                        damage = 15;
                    }
                }
                break;
            }
            case 30: {
                switch (flag) {
                    case 0: {
                        speed = 6;
                        damage = 5;
                        break;
                    }
                    case 1: {
                        speed = 8;
                        damage = 10;
                        break;
                    }
                    case 2: 
                    case 3: 
                    case 4: 
                    case 5: 
                    case 6: {
                        speed = 6;
                        damage = 10;
                        break;
                    }
                    case 7: 
                    case 8: 
                    case 9: 
                    case 10: {
                        speed = 8;
                        damage = 10;
                    }
                }
            }
        }
    }

    public void setup(int type, int flag) {
        // init(type, flag) is the inherited sheet setup; the switch adds nothing for any type.
        init(type, flag);
        switch (type) {
            default: {
                return;
            }
        }
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void update() {
        // Layer 3 only waits for the impact animation to end; every other layer, 99 included, runs
        // the movement below.
        switch (layer) {
            case 3: {
                if (finished) {
                    layer = 99;
                    break;
                }
                break;
            }
            default: {
                subX += velocityX;
                subY += velocityY;
                baseX = subX >> 16;
                baseY = subY >> 16;
                // On a hit the missile switches to state 3, so from the next update it stops
                // moving.
                if (checkHit()) {
                    changeState(3);
                }
                // Leaving the GameUtil.inRect area (-30, -30, 268, 236) also ends the missile.
                if (layer != 99 && !GameUtil.inRect(baseX, baseY, -30, -30, 268, 236)) {
                    layer = 99;
                }
                // Sheet 34 is left out; every other sheet calls restartIfFinished.
                if (sheetIndex != 34) {
                    restartIfFinished();
                }
                break;
            }
        }
    }

    public boolean checkHit() {
        switch (sheetIndex) {
            case 30: 
            case 31: 
            case 32: 
            case 33: 
            case 34: 
            case 35: 
            case 36: {
                // A cursor in layer 22 stops every cursor-targeted missile without a position
                // test. Otherwise the hit counts only if the shapes overlap and adjustEnergy
                // returns true, and the && means adjustEnergy is called only on contact.
                if (GameUtil.screen.cursor.layer == 22 || checkCollision(GameUtil.screen.cursor, 0) && GameUtil.screen.cursor.adjustEnergy(damage, false)) {
                    return true;
                }
                break;
            }
            case 27: 
            case 28: 
            case 29: {
                int i;
                int pc = GameUtil.screen.groupList.size();
                // The first group whose hitBy accepts this missile ends the search, so a missile
                // that hits a group never reaches the boss check.
                for (i = 0; i < pc; ++i) {
                    if (!((SpriteGroup)GameUtil.screen.groupList.elementAt(i)).hitBy(this)) continue;
                    return true;
                }
                // A stage boss in layer 3 is skipped. takeDamage gets true for the boss itself and
                // false for its partner.
                if (GameUtil.screen.stageBoss != null && GameUtil.screen.stageBoss.layer != 3) {
                    if (checkCollision(GameUtil.screen.stageBoss, 0)) {
                        GameUtil.screen.stageBoss.takeDamage(damage, true);
                        return true;
                    }
                    if (GameUtil.screen.stageBoss.partner != null && checkCollision(GameUtil.screen.stageBoss.partner, 0)) {
                        GameUtil.screen.stageBoss.takeDamage(damage, false);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void render() {
        drawSafe();
    }

    public void changeState(int state) {
        int anim = 0;
        switch (state) {
            case 3: {
                // The hit switches the sprite through init(37, 0) and plays animation 0 in layer
                // 3.
                init(37, 0);
                anim = 0;
            }
        }
        setLayer(state);
        if (state != 99) {
            startAnimation(anim);
        }
    }

    public void init() {
        layer = 1;
        switch (sheetIndex) {
            case 27: 
            case 28: 
            case 29: {
                // Sheets 27 to 29, the ones that hit groups and the boss, copy the cursor's
                // mirrored flag.
                mirrored = GameUtil.screen.cursor.mirrored;
            }
        }
    }
}
