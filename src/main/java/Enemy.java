/**
 * An enemy driven by the commands of a GameState path. It fires shots and trades damage with
 * GameUtil.screen.cursor, with position kept in 16.16 fixed point.
 */
public class Enemy
extends Animation
implements Updatable {
    // position in 16.16 fixed point
    int subX;
    int subY;
    /**
     * Command list being followed. runCommand, advanceWaypoint and the targetXAt pair all read it,
     * so it must be set before setOffset runs any of them.
     */
    GameState path;
    /**
     * Step whose target is being approached; when act reaches that target, the command stored at
     * this same index runs.
     */
    int waypointIndex = 0;
    /**
     * Point the enemy steers toward, in whole pixels. atTarget compares it for exact equality,
     * which is why moveAlongPath snaps onto it.
     */
    int targetX;
    int targetY;
    /**
     * Added to every path coordinate so one path can start from different origins; command 9
     * passes the enemy's current position here.
     */
    int offsetX;
    int offsetY;
    /**
     * Command code as act sees it: 0 travels the path, 1 pauses, 6 flies on after moveTo and 8
     * exits sideways after fireAt. Any other code gives act nothing to do.
     */
    int command;
    /**
     * Up to four arguments of the current command, reset to -1 by each runCommand before the
     * path's values are copied in.
     */
    int[] args = new int[4];
    int hitPoints;
    int attackPower;
    int scoreValue;
    int speed;
    int cooldown;
    /**
     * Counted down by update and read by act under command 1, so a pause of n ends about n updates
     * after it was set.
     */
    int pauseTimer;
    /**
     * 0 spawns nothing on death; 1 to 3 spawn a sheet 39 pickup with variant tier - 1.
     */
    int tier;
    /**
     * Attack pattern read when the layer 4 attack animation finishes.
     */
    int mode;
    /**
     * Cleared after the single aimed shot fired during command 6.
     */
    boolean canRetreat = true;
    /**
     * Set when the layer 22, type 0 cursor hits so its 300 damage lands once. It is cleared only
     * when the cursor is in neither layer 21 nor 22 and is not touching.
     */
    boolean alerted = false;
    /**
     * Rows are indexed by sheetIndex - 11, so only sheets 11 to 20 are valid. Columns are
     * hitPoints, attackPower, speed and scoreValue, the score added on death.
     */
    static short[][] STATS = new short[][]{{30, 10, 4, 10}, {40, 13, 5, 10}, {140, 15, 4, 25}, {30, 10, 4, 10}, {40, 13, 5, 10}, {120, 30, 4, 100}, {140, 15, 4, 25}, {300, 20, 5, 25}, {90, 10, 6, 15}, {400, 30, 3, 15}};

    public Enemy(int type, int variant, int x, int y) {
        // Only the low five bits of type choose the sprite.
        super(type & 31, variant);
        setPosition(x, y);
        // the bits above the sprite type select what is spawned on death
        this.tier = type < 32 ? 0 : ((type & 32) != 0 ? 1 : ((type & 64) != 0 ? 2 : ((type & 128) != 0 ? 3 : 0)));
        // init runs after setPosition because it seeds subX and subY from baseX and baseY.
        this.init();
    }

    /**
     * Only drops the path; command and waypointIndex keep their values.
     */
    public void clearPath() {
        this.path = null;
    }

    /**
     * Reloads the STATS row for the current sheet, which also undoes any speed set by commands 10
     * and 11. Sheet 13 reads row 2, giving 140 hit points, attack 15, speed 4 and 25 points.
     */
    public void init() {
        this.subX = this.baseX << 16;
        this.subY = this.baseY << 16;
        this.hitPoints = Enemy.STATS[this.sheetIndex - 11][0];
        this.attackPower = Enemy.STATS[this.sheetIndex - 11][1];
        this.speed = Enemy.STATS[this.sheetIndex - 11][2];
        this.scoreValue = Enemy.STATS[this.sheetIndex - 11][3];
    }

    /**
     * Sets the layer to state and picks which animation starts. States without a case use
     * animation 0, and 99 sets the layer without starting one.
     */
    public void changeState(int state) {
        int anim = 0;
        switch (state) {
            case 1: {
                switch (this.sheetIndex) {
                    case 14: 
                    case 20: {
                        anim = 1;
                    }
                }
                break;
            }
            case 3: {
                // Death switches the sprite through the inherited init(37, 0) and starts animation
                // 1; update's layer 3 case then waits for it to finish.
                this.init(37, 0);
                anim = 1;
                break;
            }
            case 4: {
                switch (this.sheetIndex) {
                    case 14: 
                    case 17: 
                    case 20: {
                        anim = 1;
                    }
                }
                break;
            }
            case 8: {
                anim = 2;
            }
        }
        this.setLayer(state);
        if (state != 99) {
            this.startAnimation(anim);
        }
    }

    public void update() {
        // Both counters floor at 0 and drop before the layer logic runs, so act sees the already
        // reduced pauseTimer.
        this.cooldown = Math.max(0, this.cooldown - 1);
        if (this.pauseTimer > 0) {
            --this.pauseTimer;
        }
        // Layer chooses the behaviour: 3 waits out the death animation, 4 fires when the attack
        // animation ends, 99 does nothing, and every other layer runs the current command.
        switch (this.layer) {
            case 3: {
                // Runs once, since setting layer 99 below leaves this case, so the pickup and
                // score are granted a single time.
                if (this.finished) {
                    if (this.tier > 0) {
                        // The pickup replaces whatever GameUtil.screen.pickup held and is placed
                        // where the enemy died.
                        GameUtil.screen.pickup = new Animation(39, this.tier - 1);
                        GameUtil.screen.pickup.setPosition(this.baseX, this.baseY);
                        GameUtil.screen.pickup.moveSpeed = 1;
                    }
                    this.layer = 99;
                    GameUtil.screen.cursor.addScore(this.scoreValue, true);
                }
                break;
            }
            case 4: {
                int i;
                if (this.finished) {
                    // When the attack animation ends, mode picks the pattern. Mode 0 fires one
                    // shot at 180, and mode 1 fires one aimed at the cursor. Mode 2 fires four at
                    // 135 to 225 in steps of 30, and mode 3 fires five at 135 + i * 23 (135 to
                    // 227). The second argument is the shot's animation.
                    int type = 30;
                    switch (this.mode) {
                        case 0: {
                            // Sheet 12 fires shot animation 0; every other sheet uses animation 1.
                            i = this.sheetIndex == 12 ? 0 : 1;
                            GameUtil.screen.addShot(type, i, this.baseX, this.baseY, 180);
                            break;
                        }
                        case 1: {
                            i = this.sheetIndex == 12 ? 0 : 1;
                            GameUtil.screen.addAimedShot(type, i, this.baseX, this.baseY, GameUtil.screen.cursor.baseX, GameUtil.screen.cursor.baseY);
                            break;
                        }
                        case 2: {
                            // Mode 2 fires only for sheets 18, 13 and 17; any other sheet ends the
                            // attack with no shot.
                            if (this.sheetIndex == 18) {
                                GameUtil.screen.addShot(type, 0, this.baseX, this.baseY, 135);
                                GameUtil.screen.addShot(type, 0, this.baseX, this.baseY, 165);
                                GameUtil.screen.addShot(type, 0, this.baseX, this.baseY, 195);
                                GameUtil.screen.addShot(type, 0, this.baseX, this.baseY, 225);
                                break;
                            }
                            if (this.sheetIndex == 13) {
                                GameUtil.screen.addShot(type, 2, this.baseX, this.baseY, 135);
                                GameUtil.screen.addShot(type, 3, this.baseX, this.baseY, 165);
                                GameUtil.screen.addShot(type, 5, this.baseX, this.baseY, 195);
                                GameUtil.screen.addShot(type, 6, this.baseX, this.baseY, 225);
                                break;
                            }
                            if (this.sheetIndex != 17) break;
                            i = 0;
                            while (i < 4) {
                                GameUtil.screen.addShot(type, 7 + i, this.baseX, this.baseY, 135 + i * 30);
                                ++i;
                            }
                            break;
                        }
                        case 3: {
                            // Mode 3 fires only for sheets 18 and 13.
                            if (this.sheetIndex == 18) {
                                i = 0;
                                while (i < 5) {
                                    GameUtil.screen.addShot(type, 0, this.baseX, this.baseY, 135 + i * 23);
                                    ++i;
                                }
                                break;
                            }
                            if (this.sheetIndex != 13) break;
                            i = 0;
                            while (i < 5) {
                                GameUtil.screen.addShot(type, 2 + i, this.baseX, this.baseY, 135 + i * 23);
                                ++i;
                            }
                        }
                    }
                    // Back to layer 1 so the next update resumes command processing in the default
                    // case.
                    this.changeState(1);
                }
                // Collision checks continue during the attack, but act does not run, so the enemy
                // holds still until the animation ends.
                this.checkSurroundings();
                break;
            }
            case 8: {
                // Case 8 has no break: after switching back to layer 1 it also runs the default
                // movement and checks in the same update.
                if (this.finished) {
                    this.changeState(1);
                }
            }
            default: {
                this.act();
                this.checkSurroundings();
                // Looping animations restart when they reach their end.
                if (this.finished) {
                    this.restart();
                    break;
                }
                break;
            }
            case 99: {
                break;
            }
        }
    }

    public void render() {
        this.drawSafe();
    }

    public void followPath(GameState path, int offsetX, int offsetY) {
        // The path is set first because setOffset at once runs step 0 of it.
        this.setPath(path);
        this.setOffset(offsetX, offsetY);
    }

    public void setPath(GameState path) {
        this.path = path;
    }

    public void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        // Restarts at step 0 and runs its command immediately. The stored value is this.command
        // after that command ran, so a step that advanced reads back as 0.
        this.waypointIndex = 0;
        this.command = this.runCommand(this.waypointIndex);
    }

    public boolean advanceWaypoint() {
        // At the last step the enemy moves to layer 99 and stops. Otherwise the next waypoint
        // becomes the target under command 0, and when act reaches it that waypoint's own command
        // runs.
        if (this.path.isLastStep(this.waypointIndex)) {
            this.layer = 99;
            return false;
        }
        ++this.waypointIndex;
        this.setTarget(this.targetXAt(this.waypointIndex), this.targetYAt(this.waypointIndex));
        this.command = 0;
        return true;
    }

    public void setTarget(int x, int y) {
        this.velocityY = 0;
        this.velocityX = 0;
        this.targetX = x;
        this.targetY = y;
        int dx = this.targetX - this.baseX;
        int dy = this.targetY - this.baseY;
        int len = GameUtil.distance(dx, dy);
        if (len != 0) {
            // Velocity is the unit direction times speed in 16.16. With dx 30, len 50 and speed 4,
            // velocityX = (30 << 16) * 4 / 50 = 157286, about 2.4 pixels per update. A zero length
            // leaves both velocities at 0.
            this.velocityX = (dx << 16) * this.speed / len;
            this.velocityY = (dy << 16) * this.speed / len;
        }
    }

    public int runCommand(int index) {
        this.command = this.path.commandAt(index);
        // Slots the path does not supply read as -1 rather than a stale value; argCount must not
        // exceed the four slots of args.
        this.args[0] = this.args[1] = this.args[2] = this.args[3] = -1;
        int argCount = this.path.argCountAt(index);
        for (int i = 0; i < argCount; ++i) {
            this.args[i] = this.path.argAt(index, i);
        }
        // Commands that only change a setting (0, 2, 3, 4, 5, 10, 11) advance to the next waypoint
        // at once. 1 waits, 6 and 12 fly toward a point, 8 exits sideways and 9 switches to a
        // group path.
        switch (this.command) {
            case 0: {
                this.advanceWaypoint();
                break;
            }
            case 1: {
                this.pauseTimer = this.args[0];
                break;
            }
            case 2: {
                this.advanceWaypoint();
                break;
            }
            case 3: {
                // A missing argument reads -1, which also counts as mirrored.
                this.mirrored = this.args[0] != 0;
                this.advanceWaypoint();
                break;
            }
            case 4: {
                this.mode = this.args[0];
                this.changeState(4);
                this.advanceWaypoint();
                break;
            }
            case 5: {
                this.changeState(this.args[0]);
                this.advanceWaypoint();
                break;
            }
            case 6: {
                this.moveTo(this.args[0], this.args[1]);
                break;
            }
            case 8: {
                this.fireAt(this.args[0]);
                break;
            }
            case 9: {
                // Branches on whether the cursor is above y 88; either group path is offset by the
                // enemy's current position.
                if (GameUtil.screen.cursor.baseY < 88) {
                    this.followPath(GameUtil.groupStates[this.args[0]], this.baseX, this.baseY);
                    break;
                }
                this.followPath(GameUtil.groupStates[this.args[1]], this.baseX, this.baseY);
                break;
            }
            case 10: {
                // Speed changes before advanceWaypoint so setTarget already uses it for the next
                // leg.
                this.speed = this.args[0];
                this.advanceWaypoint();
                break;
            }
            case 11: {
                this.speed = this.args[0];
                this.advanceWaypoint();
                break;
            }
            case 12: {
                this.moveTo(GameUtil.screen.cursor.baseX, GameUtil.screen.cursor.baseY);
            }
        }
        return this.command;
    }

    public void act() {
        switch (this.command) {
            case 0: {
                // Moves, then, once exactly on the target, runs the command at the current
                // waypoint index, which may advance again in the same update.
                this.moveAlongPath();
                if (this.atTarget(this.baseX, this.baseY)) {
                    this.command = this.runCommand(this.waypointIndex);
                }
                break;
            }
            case 1: {
                // Waits until update has counted pauseTimer down to 0.
                if (this.pauseTimer > 0) break;
                this.advanceWaypoint();
                break;
            }
            case 8: {
                this.step();
                if (!GameUtil.inRect(this.baseX, this.baseY, 0, 0, 218, 186)) {
                    this.layer = 99;
                }
                break;
            }
            case 6: {
                // Command 6 never checks the target, so the enemy flies past it until it leaves
                // the area.
                this.step();
                // The first time the enemy comes within 128 of the cursor it fires an aimed shot
                // (mode 1). canRetreat is only ever cleared, so this happens once per enemy.
                if (GameUtil.distance(this.baseX - GameUtil.screen.cursor.baseX, this.baseY - GameUtil.screen.cursor.baseY) < 128 && this.canRetreat) {
                    this.mode = 1;
                    this.changeState(4);
                    this.canRetreat = false;
                }
                if (GameUtil.inRect(this.baseX, this.baseY, 0, 0, 218, 186)) break;
                this.layer = 99;
            }
        }
    }

    public void moveTo(int x, int y) {
        // setTarget runs with the current speed before command 6 is stored.
        this.setTarget(x, y);
        this.command = 6;
        this.changeState(1);
    }

    public void fireAt(int type) {
        // Type 0 flies left to x -10; any other type flies right to GameUtil.params[5] + 10. act
        // ends command 8 once outside the (0, 0, 218, 186) area.
        this.targetX = type == 0 ? -10 : GameUtil.params[5] + 10;
        this.targetY = this.baseY;
        // Speed is shifted straight into 16.16 because the direction is purely horizontal.
        this.velocityX = type == 0 ? -(this.speed << 16) : this.speed << 16;
        this.velocityY = 0;
        this.command = 8;
        this.changeState(1);
    }

    public boolean atTarget(int x, int y) {
        // Exact pixel equality; the snap in moveAlongPath is what makes it reachable.
        return x == this.targetX && y == this.targetY;
    }

    public void moveAlongPath() {
        if (this.command == 99) {
            this.subX += this.velocityX;
            this.subY += this.velocityY;
            this.baseX = this.subX >> 16;
            this.baseY = this.subY >> 16;
        } else if (this.distanceTo(this.targetX, this.targetY) < this.speed) {
            this.subX = this.targetX << 16;
            this.subY = this.targetY << 16;
            this.baseX = this.targetX;
            this.baseY = this.targetY;
        } else {
            this.subX += this.velocityX;
            this.subY += this.velocityY;
            this.baseX = this.subX >> 16;
            this.baseY = this.subY >> 16;
        }
    }

    public void step() {
        // Same advance as moveAlongPath but never snaps, so straight flights end only by leaving
        // the area.
        this.subX += this.velocityX;
        this.subY += this.velocityY;
        this.baseX = this.subX >> 16;
        this.baseY = this.subY >> 16;
    }

    public void checkSurroundings() {
        // In cursor layer 21 the cursor's first projectile can damage the enemy and contact still
        // reaches the cursor. In layer 22 only the cursor deals damage. In other layers contact
        // reaches the cursor and otherwise clears alerted.
        if (GameUtil.screen.cursor.layer == 21) {
            switch (GameUtil.screen.cursor.type) {
                case 1: {
                    if (this.checkCollision(GameUtil.screen.cursor.projectiles[0], 0)) {
                        // The sheet 37 missile is launched with speed 0 in state 3, so it plays in
                        // place at a randomly offset point. The spawn and the 20 damage repeat
                        // every update the projectile overlaps.
                        int startX = this.baseX + GameUtil.randomInt(6);
                        Missile spike = new Missile(37, 0, startX, GameUtil.screen.cursor.projectiles[0].baseY + GameUtil.randomInt(6), 0, 0, 0);
                        spike.changeState(3);
                        GameUtil.screen.layerList.addElement(spike);
                        this.takeDamage(20);
                    }
                    break;
                }
            }
            if (this.checkCollision(GameUtil.screen.cursor, 0)) {
                // Contact passes attackPower to the cursor's adjustEnergy on every update it
                // lasts.
                GameUtil.screen.cursor.adjustEnergy(this.attackPower, false);
            }
        } else if (GameUtil.screen.cursor.layer == 22) {
            switch (GameUtil.screen.cursor.type) {
                case 0: {
                    if (this.alerted) break;
                    int px = GameUtil.screen.cursor.baseX - this.baseX;
                    int py = GameUtil.screen.cursor.baseY - this.baseY;
                    // The hit lands only when the cursor is closer than its radius.
                    if (GameUtil.distance(px, py) >= GameUtil.screen.cursor.radius) break;
                    this.takeDamage(300);
                    this.alerted = true;
                    break;
                }
                case 2: {
                    // There is no position test here: while attackTimer is above 5 this enemy
                    // loses 20 each update.
                    if (GameUtil.screen.cursor.attackTimer <= 5) break;
                    this.takeDamage(20);
                }
            }
        } else {
            if (this.checkCollision(GameUtil.screen.cursor, 0)) {
                GameUtil.screen.cursor.adjustEnergy(this.attackPower, false);
            } else {
                this.alerted = false;
            }
        }
    }

    public int targetXAt(int index) {
        // Path points are relative; the offset shifts them to the enemy's origin.
        return this.path.xAt(index) + this.offsetX;
    }

    public int targetYAt(int index) {
        return this.path.yAt(index) + this.offsetY;
    }

    public int distanceTo(int x, int y) {
        return GameUtil.distance(x - this.baseX, y - this.baseY);
    }

    public void takeDamage(int amount) {
        // Sheet 16 takes no damage while tutorialOn is set.
        if (this.sheetIndex == 16 && GameUtil.screen.tutorialOn) {
            return;
        }
        // Damage clamps at 0 and starts the death state on reaching 0; a hit while already at 0
        // calls changeState(3) again.
        this.hitPoints = Math.max(0, this.hitPoints - amount);
        if (this.hitPoints == 0) {
            this.changeState(3);
        }
    }
}
