/*
 * Runs one of six stage bosses, chosen by sheetIndex 21 to 26. initStats sets each boss's speed,
 * health, start position and contact damage, and each call to update is one tick. A tick runs a
 * per-stage state machine keyed first by layer, which setAnimation copies from its argument, then
 * by actionState, with actionTimer, counter, phase and moveDir as shared scratch values. Shots go
 * to the screen through addShot and addAimedShot, or into helpers this object owns (effects,
 * bullets, shield, partner, minions), which update advances and render draws. Stages 24 to 26
 * switch pattern through endBattle at an hp threshold, and zero hp starts the layer 3 death
 * sequence.
 */
import java.util.Vector;

public class StageBoss extends Animation implements Updatable {
    static final int animStand = 0;
    static final int animStep = 1;
    static final int animStrike = 2;
    static final int animGuard = 3;
    static final int animFire = 4;
    static final int animJump = 5;
    static final int animHurt = 6;
    static final int animDie = 7;
    static final int animBurst = 8;
    static final int animCharge = 9;
    static final int animSpin = 10;
    static final int animSummon = 11;
    static final int animRoar = 12;
    /**
     * Current health. takeDamage floors it at 0 and then switches to layer 3. Stages 24 and 25
     * call endBattle once it is below 5000, and stage 26 once it is below 5500; each does so only
     * once, because retreating then stays set.
     */
    int hp;
    /**
     * Step within the current layer. setAction writes it only when its updateState flag is true.
     * setAnimation reads it for stages 21 to 24, so it must hold the new step before the animation
     * is chosen.
     */
    int actionState;
    /**
     * Stage scratch value. In layer 1 of stages 21 and 26, 1 follows the cursor's y and 2 bobs.
     * Stage 26 treats 0 as "move finished", and stage 22's state 6 uses it to mark that y 88 was
     * crossed.
     */
    int phase;
    /**
     * Set per stage below its starting hp and read only when the death sequence hands it to
     * addScore; it never limits hp.
     */
    int maxHp;
    /**
     * Ticks spent in the current state, zeroed by setAction when resetFrame is true. Several
     * states read it as a step number (0, 1, 2 ...) instead of a count, and in layer 3 it paces
     * the death sequence from 0 to 50.
     */
    int actionTimer;
    /**
     * Direction for bobVertical, 1 up and 2 down; any other value leaves y alone there. patrol
     * reuses it as its waypoint index 0 to 3.
     */
    int moveDir;
    /**
     * Starting hp, kept so that stages 22 and 23 can compare hp with 60 percent of it. For stage
     * 22's 3000 the switch point is 1800.
     */
    int fullHp;
    /**
     * Set only by endBattle and never cleared, so the second pattern lasts to the end. It changes
     * which attacks stages 24 to 26 pick and which animations setAnimation chooses for them.
     */
    boolean retreating;
    /**
     * Damage handed to the cursor's adjustEnergy by interactPlayer on body contact. The partner is
     * tested with this boss's value, not its own.
     */
    int attackRange;
    /**
     * Byte count shared by several patterns: stage 23's dives, stage 25's after-charge flag and
     * ring steps, stage 26's volley and strike counts, and spawnMinions(4)'s pose toggle.
     * endBattle and most pattern ends put it back to 0, so one pattern's count does not leak into
     * the next.
     */
    byte counter;
    /**
     * 0 is idle. 1 is set when a hit or body contact lands outside layer 2. Stages 24 and 26 raise
     * 1 to 2 once the current animation finishes, and the next layer 4 tick then spends one tick
     * in layer 2. Stage 25 reuses the field as the leg of its charge.
     */
    byte hurtState;
    /**
     * Second StageBoss drawn under this one. Stage 22 makes it for the split sweep of states 8 to
     * 10, and stage 25 makes it on entry and pins it below each tick. Its own update is never
     * called; only interactPlayer and restartIfFinished run on it.
     */
    StageBoss partner;
    /**
     * Stage 26 only. Holds the animId saved when a flinch starts; setAnimation(2) maps it to a
     * hurt animation, and leaving layer 2 restarts it.
     */
    int savedAction;
    /**
     * Stage 23's row table for pickSlot. It is rebuilt at each row attack, with y values 30, 60,
     * 90, 120 and 150 in rows 0 to 4 and every use count at 0.
     */
    int[][] slotTable;
    /**
     * Shots this boss positions itself. update tests each non-null entry against the cursor every
     * tick. Stage 24 uses slot 0, stage 25 slots 0 and 1, and stage 26 slots 0 to 2.
     */
    Missile[] effects;
    /**
     * Missiles this boss moves itself. Stages 24 and 25 get the Vector in initStats and stage 26
     * in its state 5. The stage loops remove entries whose layer is 99, and endBattle empties the
     * Vector without dropping it.
     */
    Vector bullets;
    /**
     * Sprites scattered around the boss by spawnMinions. Every slot is filled whenever the array
     * exists, which update and render rely on when they walk it without null checks. Nothing here
     * tests them for collisions.
     */
    Animation[] minions;
    /**
     * Stage 25 after the retreat: played at the boss before each attack. Its finished flag
     * releases the shot, and it is then set to null.
     */
    Missile shield;
    /**
     * Set by a radius hit from a cursor in layer 22. It is cleared only in interactPlayer's last
     * branch, when the cursor is in neither layer 21 nor 22 and is not touching the boss.
     */
    boolean hitCooldown = false;

    /**
     * A sheet outside 21 to 26 leaves every stat at its default, and update then runs nothing
     * stage-specific. Building a partner with this constructor runs initStats for it too.
     */
    public StageBoss(int sheet, int layer) {
        super(sheet, layer);
        this.partner = null;
        this.initStats();
    }

    /**
     * Only stages 24 and 25 get a bullets Vector here; stage 26 builds its own on first use. Each
     * stage ends in setAnimation(10), the entry layer, where update slides the boss left until a
     * per-stage x and then drops it to layer 0.
     */
    public void initStats() {
        switch (this.sheetIndex) {
            case 21:
                this.moveSpeed = 3;
                this.maxHp = 500;
                this.hp = 2000;
                this.baseX = 192;
                this.baseY = 88;
                this.attackRange = 20;
                break;
            case 22:
                this.moveSpeed = 6;
                this.maxHp = 1000;
                this.hp = 3000;
                this.baseX = 210;
                this.baseY = 88;
                this.attackRange = 25;
                break;
            case 23:
                this.moveSpeed = 8;
                this.maxHp = 2000;
                this.hp = 4500;
                this.baseX = 208;
                this.baseY = 88;
                this.attackRange = 20;
                break;
            case 24:
                this.moveSpeed = 5;
                this.maxHp = 3000;
                this.hp = 9500;
                this.baseX = 210;
                this.baseY = 88;
                this.attackRange = 25;
                this.bullets = new Vector();
                break;
            case 25:
                this.moveSpeed = 4;
                this.maxHp = 4000;
                this.hp = 10500;
                this.bullets = new Vector();
                this.baseX = 256;
                this.baseY = 60;
                this.attackRange = 30;
                break;
            case 26:
                this.moveSpeed = 5;
                this.maxHp = 5000;
                this.hp = 12500;
                this.baseX = 220;
                this.baseY = 88;
                this.attackRange = 30;
                break;
        }
        // fullHp copies the starting hp here, so changing a stage's hp above also moves its 60
        // percent threshold.
        this.fullHp = this.hp;
        this.setAnimation(10);
    }

    /**
     * Chooses the animation index next, then sets layer to anim and starts next; anim 99 only sets
     * the layer. Stages 21 to 23 vary next only in layer 4, by actionState. Stages 24 to 26 switch
     * sets by retreating, and any other case plays 0. Example: stage 22 in layer 4 with
     * actionState 8 starts animation 4.
     */
    public void setAnimation(int anim) {
        int next = 0;
        switch (this.sheetIndex) {
            case 21:
                switch (anim) {
                    case 4:
                        switch (this.actionState) {
                            case 0:
                                next = 0;
                                break;
                            case 1:
                            case 2:
                            case 4:
                                next = 2;
                                break;
                            case 3:
                            case 5:
                                next = 1;
                                break;
                        }
                        break;
                }
                break;
            case 22:
                switch (anim) {
                    case 4:
                        switch (this.actionState) {
                            case 1:
                                next = 3;
                                break;
                            case 2:
                            case 7:
                            case 9:
                                next = 1;
                                break;
                            case 3:
                            case 4:
                            case 5:
                                next = 2;
                                break;
                            case 8:
                                next = 4;
                                break;
                            case 10:
                                next = 5;
                                break;
                            case 11:
                                next = 6;
                                break;
                        }
                        break;
                }
                break;
            case 23:
                switch (anim) {
                    case 4:
                        switch (this.actionState) {
                            case 1:
                            case 2:
                            case 3:
                            case 5:
                                next = 1;
                                break;
                            case 6:
                                next = 3;
                                break;
                            case 7:
                                next = 2;
                                break;
                        }
                        break;
                }
                break;
            case 24:
                // Stage 24 ignores anim. State 5 asks for 4, retreating replaces that with 2 (3
                // while hurtState is 2), and before the retreat hurtState 2 replaces it with 1.
                // Example: not retreating, state 5 and hurtState 2 give 1.
                if (this.actionState == 5) {
                    next = 4;
                }
                if (this.retreating) {
                    next = 2;
                    if (this.hurtState == 2) {
                        next = 3;
                    }
                } else if (this.hurtState == 2) {
                    next = 1;
                }
                break;
            case 25:
                if (this.retreating) {
                    next = 1;
                }
                break;
            case 26:
                // Stage 26 picks its hurt animation from the one saved just before the flinch. For
                // example, savedAction 5 gives 11, and 6 or 7 give 10. Values not listed, such as
                // 0, fall back to 0.
                if (anim == 2) {
                    switch (this.savedAction) {
                        case 1:
                        case 8:
                            next = 12;
                            break;
                        case 2:
                        case 3:
                        case 4:
                            next = 9;
                            break;
                        case 5:
                            next = 11;
                            break;
                        case 6:
                        case 7:
                            next = 10;
                            break;
                    }
                } else if (this.retreating) {
                    next = 1;
                }
                break;
        }
        // The layer always follows anim, even for 99, which leaves the animation as it is.
        // spawnMinions(1) relies on this to end the death sequence.
        this.setLayer(anim);
        if (anim != 99) {
            this.startAnimation(next);
        }
    }

    public void update() {
        // The stage step runs before the checks below, so a layer change made this tick already
        // decides whether the death branch or the contact branch runs.
        switch (this.sheetIndex) {
            case 21:
                this.updateStage21();
                break;
            case 22:
                this.updateStage22();
                break;
            case 23:
                this.updateStage23();
                break;
            case 24:
                this.updateStage24();
                break;
            case 25:
                this.updateStage25();
                break;
            case 26:
                this.updateStage26();
        }
        // takeDamage enters layer 3 with actionTimer 0. spawnMinions(1) raises the timer to 1 on
        // that same tick, so this cleanup of helpers and of the screen's layerList runs only on
        // the first death tick.
        if (this.layer == 3) {
            if (this.actionTimer == 0) {
                if (this.effects != null) {
                    this.effects = null;
                }
                if (this.bullets != null && this.bullets.size() > 0) {
                    this.bullets.removeAllElements();
                    this.bullets = null;
                }
                if (this.shield != null) {
                    this.shield = null;
                }
                if (this.partner != null) {
                    this.partner = null;
                }
                if (GameUtil.screen.layerList != null && GameUtil.screen.layerList.size() > 0) {
                    GameUtil.screen.layerList.removeAllElements();
                }
            }
            // Runs on every layer 3 tick. It scatters death sprites at tick 0, stops the boss's
            // own animation at 40, and at 50 frees the sprites, moves to layer 99 and awards maxHp
            // as score.
            this.spawnMinions(1);
            // For sheet 23 in a fresh game, death tick 10 also clears the screen's layer list,
            // unstuns the cursor and calls openDialog(11, 1), once.
            if (GameUtil.screen.freshGame && this.sheetIndex == 23 && this.actionTimer == 10) {
                GameUtil.screen.layerList.removeAllElements();
                GameUtil.screen.cursor.stunned = false;
                GameUtil.screen.openDialog(11, 1);
            }
        } else {
            // Outside layer 3, both the boss and its partner test contact with the player on every
            // tick.
            this.interactPlayer(this.attackRange);
            if (this.partner != null) {
                this.partner.interactPlayer(this.attackRange);
            }
        }
        // The partner, shield and effects are only restarted here, never updated, so their
        // movement comes from the stage code that owns them.
        this.restartIfFinished();
        if (this.partner != null) {
            this.partner.restartIfFinished();
        }
        if (this.shield != null) {
            this.shield.restartIfFinished();
        }
        if (this.effects != null) {
            for (int k = 0; k < this.effects.length; ++k) {
                if (this.effects[k] != null) {
                    this.effects[k].restartIfFinished();
                    Animation item = this.effects[k];
                    // A hit does not remove the effect, so an effect that stays on the cursor
                    // charges its damage on every tick of contact.
                    if (item.checkCollision(GameScreen.cursor, 0)) {
                        GameScreen.cursor.adjustEnergy(this.effects[k].damage, false);
                    }
                }
            }
        }
        // Minion slots are never null while the array exists, so no check is made.
        if (this.minions != null) {
            for (int k = 0; k < this.minions.length; ++k) {
                this.minions[k].restartIfFinished();
            }
        }
    }

    public void render() {
        int savedLayer = this.sheetIndex;
        // The draw order sets the overlap: partner first under the boss, then shield, effects,
        // bullets and minions on top.
        if (this.partner != null) {
            this.partner.drawSafe();
        }
        this.drawSafe();
        if (this.shield != null) {
            this.shield.drawSafe();
        }
        if (this.effects != null) {
            for (int k = 0; k < this.effects.length; ++k) {
                if (this.effects[k] != null) {
                    this.effects[k].drawSafe();
                }
            }
        }
        if (this.bullets != null && this.bullets.size() > 0) {
            for (int k = 0; k < this.bullets.size(); ++k) {
                ((Animation) this.bullets.elementAt(k)).drawSafe();
            }
        }
        if (this.minions != null) {
            for (int k = 0; k < this.minions.length; ++k) {
                this.minions[k].drawSafe();
            }
        }
    }

    /**
     * Stage 21 loops a 20-tick move in layer 1 with an attack in layer 4. State 0 chooses the
     * attack by cursor position. Each attack fires when its animation finishes and drops back to
     * layer 0, where a wait flag can chain states 3 and 5 before the next move.
     */
    void updateStage21() {
        switch (this.layer) {
            case 0:
                // Wait after state 3. On finishing, state 3 sets actionTimer to 1, and three ticks
                // later state 5's wider fan starts. resetFrame false keeps the timer at 4.
                if (this.actionState == 3 && this.actionTimer > 0) {
                    ++this.actionTimer;
                    if (this.actionTimer >= 4) {
                        this.setAction(4, true, 5, false);
                    }
                    break;
                } else if (this.actionState != 2 && this.actionState != 4 || this.actionTimer <= 0) {
                    this.setAction(1, false, 0, true);
                    if (GameUtil.randomInt(2) < 1) {
                        this.phase = 1;
                    } else {
                        this.phase = 2;
                        if (GameUtil.randomInt(2) < 1) {
                            this.moveDir = 1;
                        } else {
                            this.moveDir = 2;
                        }
                    }
                    break;
                } else {
                    ++this.actionTimer;
                    if (this.actionTimer >= 10) {
                        this.setAction(4, true, 3, true);
                    }
                    break;
                }
            case 1:
                switch (this.phase) {
                    case 1:
                        this.moveTowardPlayerX(32, 152);
                        break;
                    case 2:
                        this.bobVertical(30, 146);
                }
                // Layer 1 lasts 20 ticks whichever move runs, then enters layer 4 state 0 to
                // choose an attack.
                ++this.actionTimer;
                if (this.actionTimer >= 20) {
                    this.setAction(4, true, 0, true);
                    this.phase = 0;
                    break;
                }
                break;
            case 4:
                switch (this.actionState) {
                    case 0:
                        // A cursor level with or right of the boss gets state 1. Otherwise the y
                        // gap decides: state 2 within 8 pixels, state 3 within 32. Example: boss y
                        // 88 and cursor y 110 give a gap of 22, so state 3.
                        if (GameUtil.screen.cursor.baseX >= this.baseX) {
                            this.setAction(4, true, 1, false);
                            break;
                        } else if (Math.abs(GameUtil.screen.cursor.baseY - this.baseY) <= 8) {
                            this.setAction(4, true, 2, true);
                            break;
                        } else if (Math.abs(GameUtil.screen.cursor.baseY - this.baseY) <= 32) {
                            this.setAction(4, true, 3, true);
                            break;
                        } else if (GameUtil.screen.cursor.baseY < 0 || GameUtil.screen.cursor.baseY > 32) {
                            if (GameUtil.screen.cursor.baseY >= 144 && GameUtil.screen.cursor.baseY <= 176) {
                                this.setAction(4, true, 4, true);
                                break;
                            } else {
                                // No band matches. setAnimation(0) returns to layer 0 with
                                // actionState still 0 and the timer at 0, so the next tick starts
                                // a move without attacking.
                                this.setAnimation(0);
                                break;
                            }
                        } else {
                            this.setAction(4, true, 4, true);
                            break;
                        }
                    case 1:
                    case 2:
                    case 4:
                        // States 1, 2 and 4 all end in the same twelve-shot ring, with directions
                        // 0 to 330 in steps of 30. First the timer is set to 1 as a wait flag:
                        // always after state 4, on a 50 percent roll after state 2, and never
                        // after state 1.
                        if (this.finished) {
                            if (this.actionState != 2 || GameUtil.randomInt(2) >= 1) {
                                if (this.actionState == 4) {
                                    this.actionTimer = 1;
                                }
                            } else {
                                this.actionTimer = 1;
                            }
                            this.setAnimation(0);
                            for (int k = 0; k < 12; ++k) {
                                GameUtil.screen.addShot(31, k, this.baseX, this.baseY, k * 30, 6, 25);
                            }
                        }
                        break;
                    // State 3 fires four shots from left of and above the boss, at 150, 170, 190
                    // and 210. It also sets the wait flag that leads to state 5.
                    case 3:
                        if (this.finished) {
                            this.actionTimer = 1;
                            this.setAnimation(0);
                            for (int k = 0; k < 4; ++k) {
                                GameUtil.screen.addShot(31, 12, this.baseX - 24, this.baseY - 18, 150 + k * 20, 6, 20);
                            }
                        }
                        break;
                    // State 5 fires six shots from 130 to 230 and returns to layer 0 with the
                    // timer cleared, so the next tick starts a move.
                    case 5:
                        if (this.finished) {
                            this.setAction(0, false, 0, true);
                            for (int k = 0; k < 6; ++k) {
                                GameUtil.screen.addShot(31, 12, this.baseX - 24, this.baseY - 18, 130 + k * 20, 6, 20);
                            }
                        }
                        break;
                }
                break;
            // Entry slide: stage 21 starts at x 192 and moves 3 per tick, reaching 144 after 16
            // moves, then idles in layer 0.
            case 10:
                if (this.baseX <= 144) {
                    this.setAnimation(0);
                    break;
                } else {
                    this.baseX -= this.moveSpeed;
                    break;
                }
        }
    }

    /**
     * Stage 22 always moves in layer 0, bobbing between y 45 and 141 for 20 ticks, and then picks
     * one attack in layer 4 state 0. States 8 to 11 form a split sweep: a partner appears above
     * the boss, both slide off the left edge, wrap to x 210 and come back. takeDamage ignores the
     * boss from state 9 on.
     */
    void updateStage22() {
        switch (this.layer) {
            case 0:
                this.setAction(1, false, 0, true);
                if (GameUtil.randomInt(2) < 1) {
                    this.moveDir = 1;
                    break;
                } else {
                    this.moveDir = 2;
                    break;
                }
            case 1:
                this.bobVertical(45, 141);
                ++this.actionTimer;
                if (this.actionTimer >= 20) {
                    this.setAction(4, true, 0, true);
                    this.phase = 0;
                    break;
                }
                break;
            case 4:
                switch (this.actionState) {
                    // A cursor at or right of the boss gets the state 1 spiral. At 60 percent hp
                    // or more, a cursor within 32 pixels of the boss's y gets state 2 or 3, and a
                    // farther one gets state 4 or 3. Below 60 percent, state 4 has a 40 percent
                    // chance and state 6 a 60 percent chance. setAnimation(4) then shows the
                    // chosen state.
                    case 0:
                        if (GameUtil.screen.cursor.baseX >= this.baseX) {
                            this.actionState = 1;
                        } else if (this.hp >= this.fullHp * 6 / 10) {
                            if (Math.abs(GameUtil.screen.cursor.baseY - this.baseY) <= 32) {
                                if (GameUtil.randomInt(2) < 1) {
                                    this.actionState = 2;
                                } else {
                                    this.actionState = 3;
                                }
                            } else if (GameUtil.randomInt(2) < 1) {
                                this.actionState = 4;
                            } else {
                                this.actionState = 3;
                            }
                        } else if (GameUtil.randomInt(10) < 4) {
                            this.actionState = 4;
                        } else {
                            this.actionState = 6;
                        }
                        this.actionTimer = 0;
                        this.setAnimation(4);
                        break;
                    case 1:
                        // Spiral: on even ticks 0 to 34, two shots go out half a turn apart,
                        // turning by 20 each pair. Tick 2 fires at 20 and 200, and tick 34 at 340
                        // and 160. The state ends once the animation has finished and all 18 pairs
                        // are out.
                        if (this.actionTimer < 36) {
                            if (this.actionTimer % 2 == 0) {
                                GameUtil.screen.addShot(32, 1, this.baseX - 2, this.baseY - 46, this.actionTimer / 2 * 20 % 360, 6, 25);
                                GameUtil.screen.addShot(32, 1, this.baseX - 2, this.baseY - 36, (180 + this.actionTimer / 2 * 20) % 360, 6, 25);
                            }
                            ++this.actionTimer;
                        }
                        if (this.finished && this.actionTimer >= 36) {
                            this.setAction(0, false, 0, true);
                            break;
                        }
                        break;
                    case 2:
                        // One straight shot at 180 on finishing. setAction(0, false, 0, false)
                        // leaves state and timer alone, and layer 0 clears the timer when it
                        // starts the next move.
                        if (this.finished) {
                            this.setAction(0, false, 0, false);
                            GameUtil.screen.addShot(32, 0, this.baseX - 46, this.baseY - 20, 180, 6, 25);
                            break;
                        }
                        break;
                    case 3:
                        // Three volleys at ticks 3, 6 and 9, each with shots at 120, 180 and 240,
                        // then back to layer 0.
                        if (this.actionTimer < 9) {
                            ++this.actionTimer;
                            if (this.actionTimer % 3 == 0) {
                                for (int k = 0; k < 3; ++k) {
                                    GameUtil.screen.addShot(32, 1, this.baseX - 2, this.baseY - 46, 120 + k * 60, 7, 20);
                                }
                            }
                        }
                        if (this.actionTimer >= 9) {
                            this.setAction(0, false, 0, true);
                            break;
                        }
                        break;
                    case 4:
                        // Aimed salvo. Tick 0 sends four shots at the cursor, 10 pixels apart in y
                        // starting 15 above it. Tick 3 sends three more, 15 apart, and moves to
                        // state 5 to wait for the animation.
                        if (this.actionTimer == 0) {
                            for (int k = 0; k < 4; ++k) {
                                GameUtil.screen.addAimedShot(32, 1, this.baseX - 2, this.baseY - 46, GameUtil.screen.cursor.baseX, GameUtil.screen.cursor.baseY - 15 + 10 * k, 6, 20);
                            }
                        }
                        if (this.actionTimer == 3) {
                            this.actionState = 5;
                            for (int k = 0; k < 3; ++k) {
                                GameUtil.screen.addAimedShot(32, 1, this.baseX - 2, this.baseY - 46, GameUtil.screen.cursor.baseX, GameUtil.screen.cursor.baseY - 15 + 15 * k, 6, 20);
                            }
                        }
                        ++this.actionTimer;
                        break;
                    case 5:
                        if (this.finished) {
                            this.setAction(0, false, 0, true);
                            break;
                        }
                        break;
                    case 6:
                        // Returns to y 88 in moveSpeed steps. phase records a crossing, so
                        // overshooting 88 still ends the state.
                        if (this.baseY > 88) {
                            this.baseY -= this.moveSpeed;
                            if (this.baseY <= 88) {
                                this.phase = 1;
                            }
                        } else if (this.baseY < 88) {
                            this.baseY += this.moveSpeed;
                            if (this.baseY >= 88) {
                                this.phase = 2;
                            }
                        }
                        if (this.phase != 0 || this.baseY == 88) {
                            this.setAction(4, true, 7, false);
                            this.phase = 0;
                            break;
                        }
                        break;
                    case 7:
                        // Each time the animation is found finished while actionTimer is below 2,
                        // one shot goes out and the count rises. The third finish fires once more
                        // and moves to state 8, so three shots in all.
                        if (this.finished) {
                            if (this.actionTimer < 2) {
                                ++this.actionTimer;
                                GameUtil.screen.addShot(32, 0, this.baseX - 46, this.baseY - 20, 180, 6, 25);
                                break;
                            } else {
                                GameUtil.screen.addShot(32, 0, this.baseX - 46, this.baseY - 20, 180, 6, 25);
                                this.setAction(4, true, 8, true);
                                break;
                            }
                        }
                        break;
                    case 8:
                        // Split: the partner is a second stage 22 boss placed 49 pixels above this
                        // one, put in state 9 one frame ahead. This boss drops 69 pixels, which
                        // state 10 takes back.
                        if (this.finished) {
                            this.setAction(4, true, 9, false);
                            this.partner = new StageBoss(22, 4);
                            this.partner.setPosition(this.baseX, this.baseY - 49);
                            this.partner.setAction(4, true, 9, false);
                            ++this.partner.frameNo;
                            this.baseY += 69;
                            break;
                        }
                        break;
                    case 9:
                        // Both bosses enter the sweep together, and the partner's state keeps
                        // takeDamage from hurting it as well.
                        if (this.finished) {
                            this.setAction(4, true, 10, false);
                            if (this.partner != null) {
                                this.partner.setAction(4, true, 10, false);
                                break;
                            }
                        }
                        break;
                    case 10:
                        // Sweep trace at speed 6. Both move 8 left per tick until x is below -50,
                        // then wrap to 210 and wait 9 ticks while the timer counts from 1 to 10.
                        // Moving again, 210 falls to 146 in eight steps, and x at most 150 with
                        // timer 10 ends the sweep.
                        if (this.baseX < -50 && this.actionTimer == 0) {
                            this.baseX = 210;
                            this.partner.baseX = 210;
                            this.actionTimer = 1;
                            break;
                        } else if (this.actionTimer > 0 && this.actionTimer < 10) {
                            ++this.actionTimer;
                            break;
                        } else if (this.baseX <= 150 && this.actionTimer == 10) {
                            this.setAction(4, true, 11, true);
                            this.baseY -= 69;
                            this.partner = null;
                            break;
                        } else {
                            // Moves moveSpeed + 2 per tick, which is 8 for stage 22's 6.
                            this.baseX -= this.moveSpeed + 2;
                            this.partner.baseX -= this.moveSpeed + 2;
                            break;
                        }
                    case 11:
                        // State 11 runs straight into the state 1 spiral once its animation ends.
                        if (this.finished) {
                            this.setAction(4, true, 1, false);
                            break;
                        }
                        break;
                }
                break;
            case 10:
                // The entry slide from x 210 at 6 per tick takes 10 moves to reach 150.
                if (this.baseX <= 150) {
                    this.setAnimation(0);
                    break;
                } else {
                    this.baseX -= this.moveSpeed;
                    break;
                }
        }
    }

    /**
     * Stage 23 tracks the cursor's y in layer 1 for 15 ticks. At 60 percent hp or more (2700 of
     * 4500) it then picks a fan (state 1, then state 2 six ticks later) or a row attack (state 3);
     * below that it picks the dive run of states 4 to 8. The dive run ends at the left edge in
     * state 9, which mirrors the boss to face right. From then on, state 10 alternates between the
     * fan and the row attack.
     */
    void updateStage23() {
        switch (this.layer) {
            case 0:
                // After the state 1 fan, layer 0 keeps state 1 and counts six ticks before the
                // follow-up fan of state 2.
                if (this.actionState == 1) {
                    ++this.actionTimer;
                    if (this.actionTimer >= 6) {
                        this.setAction(4, true, 2, true);
                        break;
                    }
                    break;
                } else if (this.actionState == 3) {
                    if (this.actionTimer < 55) {
                        ++this.actionTimer;
                        if (this.actionTimer % 10 == 0) {
                            this.drawEffect(14);
                        }
                    }
                    if (this.actionTimer >= 55) {
                        if (this.mirrored) {
                            ++this.actionTimer;
                            if (this.actionTimer >= 65) {
                                this.setAction(4, true, 10, true);
                            }
                            break;
                        } else {
                            this.setAction(4, true, 0, true);
                            break;
                        }
                    } else {
                        break;
                    }
                } else if (this.actionState == 7) {
                    if (this.baseY >= 48) {
                        this.baseY -= Math.abs(this.moveSpeed);
                        break;
                    } else {
                        this.setAnimation(4);
                        break;
                    }
                } else {
                    this.setAction(1, false, 0, true);
                    break;
                }
            case 1:
                this.moveTowardPlayerX(42, 152);
                ++this.actionTimer;
                if (this.actionTimer >= 15) {
                    // Once mirrored, the move always leads to the state 1 fan instead of state 0,
                    // so the hp check there is no longer reached.
                    if (this.mirrored) {
                        this.setAction(4, true, 1, true);
                    } else {
                        this.setAction(4, true, 0, true);
                    }
                    this.phase = 0;
                }
                break;
            case 4:
                switch (this.actionState) {
                    case 0:
                        if (this.hp >= this.fullHp * 6 / 10) {
                            if (GameUtil.randomInt(2) < 1) {
                                this.actionState = 1;
                            } else {
                                this.actionState = 3;
                            }
                        } else {
                            this.actionState = 4;
                        }
                        this.actionTimer = 0;
                        this.setAnimation(4);
                        break;
                    case 1:
                        if (this.finished) {
                            // The mirrored branch fires from the right of the body, with each
                            // direction reflected across the vertical (200 becomes 340, 110
                            // becomes 70) and the extra true argument. Otherwise six shots go
                            // left: three from y-24 fanning from 200 to 260, and three from y-40
                            // fanning from 110 to 170.
                            if (this.mirrored) {
                                for (int k = 0; k < 3; ++k) {
                                    GameUtil.screen.addShot(33, k + 4, this.baseX + 27, this.baseY - 24 + k * 4, 340 - k * 30, 6, 15, true);
                                    GameUtil.screen.addShot(33, k + 1, this.baseX + 27, this.baseY - 24 - 16 + k * 4, 70 - k * 30, 6, 15, true);
                                }
                            } else {
                                for (int k = 0; k < 3; ++k) {
                                    GameUtil.screen.addShot(33, k + 4, this.baseX - 27, this.baseY - 24 + k * 4, 200 + k * 30, 6, 15);
                                    GameUtil.screen.addShot(33, k + 1, this.baseX - 27, this.baseY - 24 - 16 + k * 4, 110 + k * 30, 6, 15);
                                }
                            }
                            this.setAnimation(0);
                            break;
                        }
                        break;
                    case 2:
                        if (this.finished) {
                            // Unmirrored, the fan returns to layer 0 with state 2 still set, which
                            // starts a move. Mirrored, it goes straight to state 10 for the next
                            // pick.
                            if (this.mirrored) {
                                this.setAction(4, true, 10, false);
                                GameUtil.screen.addShot(33, 0, this.baseX + 27, this.baseY - 24, 0, 6, 15, true);
                                GameUtil.screen.addShot(33, 2, this.baseX + 27, this.baseY - 24 - 4, 30, 6, 15, true);
                                GameUtil.screen.addShot(33, 5, this.baseX + 27, this.baseY - 24 + 4, 330, 6, 15, true);
                            } else {
                                this.setAnimation(0);
                                GameUtil.screen.addShot(33, 0, this.baseX - 27, this.baseY - 24, 180, 6, 15);
                                GameUtil.screen.addShot(33, 2, this.baseX - 27, this.baseY - 24 - 4, 150, 6, 15);
                                GameUtil.screen.addShot(33, 5, this.baseX - 27, this.baseY - 24 + 4, 210, 6, 15);
                            }
                            break;
                        }
                        break;
                    case 3:
                        // setAction(0, false, 0, true) keeps state 3, so layer 0 carries on the
                        // row attack from tick 0. The new table gives rows 0 to 4 the y values 30
                        // to 150, with no uses and row 5's remembered pick at 0.
                        if (this.finished) {
                            this.setAction(0, false, 0, true);
                            this.slotTable = new int[6][2];
                            for (int k = 0; k < 5; ++k) {
                                this.slotTable[k][1] = 30 + 30 * k;
                            }
                            if (this.mirrored) {
                                GameUtil.screen.addShot(33, 0, this.baseX - 27, this.baseY - 24, 0, 6, 25, true);
                            } else {
                                GameUtil.screen.addShot(33, 0, this.baseX - 27, this.baseY - 24, 180, 6, 25);
                            }
                            this.drawEffect(14);
                            break;
                        }
                        break;
                    case 4:
                        // Dive start: the boss moves by the speed's size toward y 48 and enters
                        // state 5 when it gets there. From 88 at 8 per tick it lands exactly on 48
                        // after five moves.
                        if (this.baseY < 48) {
                            this.baseY += Math.abs(this.moveSpeed);
                            if (this.baseY >= 48) {
                                this.setAction(4, true, 5, false);
                            }
                        } else if (this.baseY > 48) {
                            this.baseY -= Math.abs(this.moveSpeed);
                            if (this.baseY <= 48) {
                                this.setAction(4, true, 5, false);
                            }
                        }
                        if (this.baseY == 48) {
                            this.setAction(4, true, 5, false);
                        }
                        break;
                    case 5:
                        // counter rises once per dive, and state 6 stops repeating after the
                        // third.
                        if (this.finished) {
                            ++this.counter;
                            this.setAction(4, true, 6, false);
                            this.drawEffect(12);
                            break;
                        }
                        break;
                    case 6:
                        // Dive: 12 ticks at 8 per tick take y from 48 to 144, with a pair of shots
                        // every 6 ticks. The dive repeats from state 4 unless the cursor is below
                        // y 144 or three dives are done.
                        this.baseY += Math.abs(this.moveSpeed);
                        ++this.actionTimer;
                        if (this.actionTimer % 6 == 0) {
                            this.drawEffect(12);
                        }
                        if (this.actionTimer >= 12) {
                            if (GameUtil.screen.cursor.baseY > 144 || this.counter >= 3) {
                                this.setAction(0, true, 7, true);
                                break;
                            } else {
                                this.setAction(4, true, 4, true);
                                break;
                            }
                        } else {
                            break;
                        }
                    case 7:
                        if (this.finished) {
                            this.setAction(4, true, 8, false);
                            break;
                        }
                        break;
                    case 8:
                        // Drops fall on ticks 0, 4, …, 32 while the boss slides left by half of
                        // moveSpeed (4 for stage 23's 8). The state ends only when x is at most 32
                        // and the timer has reached 36.
                        if (this.actionTimer < 36 && this.actionTimer % 4 == 0) {
                            this.drawEffect(13);
                        }
                        ++this.actionTimer;
                        if (this.baseX >= 32) {
                            this.baseX -= this.moveSpeed / 2;
                        }
                        if (this.baseX <= 32 && this.actionTimer >= 36) {
                            this.setAction(4, true, 9, true);
                            break;
                        }
                        break;
                    case 9:
                        // The flip waits until the cursor leaves layer 21. The cursor then has its
                        // keys cleared and is flipped on the same tick that the boss turns.
                        if (GameUtil.screen.cursor.layer != 21) {
                            GameUtil.screen.clearKeys();
                            GameUtil.screen.cursor.setFlipped(true);
                            this.mirrored = true;
                            // Negating moveSpeed turns every `baseX -= moveSpeed` into a rightward
                            // move. Vertical moves in this stage use Math.abs(moveSpeed), so they
                            // keep their direction after the flip.
                            this.moveSpeed *= -1;
                            this.actionState = 10;
                            break;
                        }
                        break;
                    case 10:
                        // Mirrored loop: half the time a layer 1 move leading to the fan,
                        // otherwise the row attack at once, keeping the timer.
                        if (GameUtil.randomInt(2) < 1) {
                            this.setAction(1, true, 1, false);
                            break;
                        } else {
                            this.setAction(4, true, 3, false);
                            break;
                        }
                }
                break;
            case 10:
                // The entry slide from x 208 at 8 per tick takes 8 moves to reach 144.
                if (this.baseX <= 144) {
                    this.setAnimation(0);
                    break;
                } else {
                    this.baseX -= this.moveSpeed;
                    break;
                }
        }
    }

    /**
     * Before the retreat, stage 24 alternates a cursor-tracking move (y 54 to 135) with two
     * attacks, states 1 and 2, that each play effect 0 and then fire a fan. A 39-tick pause
     * follows, then state 3's three homing bullets. After the retreat it bobs, sweeps a crossing
     * fan (state 4), returns to y 88, carries effect 0 up or down toward the cursor (state 5), and
     * fires state 3 from lower down.
     */
    void updateStage24() {
        // The flinch waits for the running animation: hurtState becomes 2 only once that animation
        // reports finished.
        if (this.finished && this.hurtState == 1) {
            this.hurtState = 2;
        }
        int k = 0;
        switch (this.layer) {
            case 0:
                // After the state 1 fan, layer 0 counts the timer on from 1 to 6 and starts state
                // 2. After state 2 it counts to 40, a 39-tick pause, before state 3. After state 5
                // it continues from wherever the timer stands.
                if (this.actionState == 1) {
                    ++this.actionTimer;
                    if (this.actionTimer >= 6) {
                        this.setAction(4, true, 2, true);
                        break;
                    }
                    break;
                } else if (this.actionState != 2 && this.actionState != 5) {
                    // Retreating return to y 88 after state 4. moveDir was aimed at 88, and the
                    // move ends on 88 or on the first tick past it; there effects[0] is placed
                    // just left of the boss and state 5 begins.
                    if (this.actionState == 4) {
                        this.bobVertical(30, 154);
                        if (this.baseY == 88 || this.moveDir == 1 && this.baseY <= 88 || this.moveDir == 2 && this.baseY >= 88) {
                            this.effects = new Missile[1];
                            this.effects[0] = new Missile(34, 3, this.baseX - 10, this.baseY - 14, 0, 0, 30);
                            this.setAction(4, true, 5, false);
                        }
                    } else {
                        // Only the retreat picks a random bob direction. Before it, layer 1 tracks
                        // the cursor and never reads moveDir.
                        if (this.retreating) {
                            this.moveDir = 1 + GameUtil.randomInt(2);
                        }
                        this.setAction(1, false, 0, true);
                    }
                    break;
                } else {
                    ++this.actionTimer;
                    if (this.actionTimer >= 40) {
                        this.setAction(4, true, 3, true);
                        break;
                    }
                    break;
                }
            case 1:
                if (!this.retreating) {
                    this.moveTowardPlayerX(54, 135);
                } else {
                    this.bobVertical(30, 154);
                }
                ++this.actionTimer;
                // After 20 ticks of movement, the pre-retreat pattern picks again in state 0,
                // while the retreat goes straight to the crossing fan of state 4.
                if (this.actionTimer >= 20) {
                    if (!this.retreating) {
                        this.setAction(4, true, 0, true);
                    } else {
                        this.setAction(4, true, 4, true);
                    }
                    this.phase = 0;
                    break;
                }
                break;
            // Layer 2 is the one-tick flinch. The same state step runs in it so that no attack
            // tick is lost, and the end of this block returns to layer 4.
            case 2:
            case 4:
                switch (this.actionState) {
                    case 0:
                        if (!this.retreating) {
                            this.setAction(4, true, 1, false);
                            break;
                        }
                        break;
                    case 1:
                        // On the tick the boss's animation finishes, slot 0 gets a fresh effect
                        // left of the boss and the timer becomes 1. shootBurst then waits for that
                        // effect's own animation to finish before firing.
                        if (this.finished && this.actionTimer == 0) {
                            this.actionTimer = 1;
                            this.effects = new Missile[1];
                            this.addEffect(0, 34, 0, this.baseX - 27, this.baseY - 26);
                        }
                        this.shootBurst(5, 140);
                        break;
                    case 2:
                        if (this.finished && this.actionTimer == 0) {
                            this.actionTimer = 1;
                            this.effects = new Missile[1];
                            this.addEffect(0, 34, 0, this.baseX - 27, this.baseY - 26);
                        }
                        this.shootBurst(4, 150);
                        break;
                    // Three bullets at ticks 6, 25 and 40, from y-26 before the retreat and from
                    // y-1 after it. Before the retreat, tick 40 ends the state; once retreating,
                    // it runs to 50 and loops to state 4.
                    case 3:
                        int bx2;
                        if (!this.retreating) {
                            bx2 = this.baseY - 26;
                        } else {
                            bx2 = this.baseY - 1;
                        }
                        ++this.actionTimer;
                        if (this.actionTimer == 6 || this.actionTimer == 25 || this.actionTimer == 40) {
                            this.bullets.addElement(new Missile(34, 6, this.baseX - 24, bx2, 180, 4, 20));
                            if (this.actionTimer == 40 && !this.retreating) {
                                this.setAction(0, true, 0, true);
                            }
                        }
                        if (this.actionTimer >= 50 && this.retreating) {
                            this.setAction(4, true, 4, true);
                        }
                        break;
                    case 4:
                        // Crossing fan: on even ticks 0 to 12, pairs start at 120 and 240 and move
                        // 20 toward each other. They meet at 180 on tick 6 and end swapped at 240
                        // and 120 on tick 12, seven pairs in all. At tick 33, moveDir is pointed
                        // back toward y 88.
                        if (this.actionTimer % 2 == 0 && this.actionTimer <= 12) {
                            GameUtil.screen.addShot(34, 1, this.baseX - 22, this.baseY, 120 + this.actionTimer / 2 * 20, 6, 25);
                            GameUtil.screen.addShot(34, 1, this.baseX - 22, this.baseY, 240 - this.actionTimer / 2 * 20, 6, 25);
                        }
                        ++this.actionTimer;
                        if (this.actionTimer >= 33) {
                            this.setAction(0, false, 0, true);
                            if (this.baseY < 88) {
                                this.moveDir = 2;
                                break;
                            } else if (this.baseY > 88) {
                                this.moveDir = 1;
                                break;
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    case 5:
                        // When the placed effect's first animation finishes, it switches to
                        // animation 8 and moveDir points toward the cursor's y. From timer 11 the
                        // boss bobs between 30 and 146, carrying the effect 14 above its y.
                        // Leaving the band 50 to 136 drops the effect and returns to layer 0.
                        if (this.actionTimer == 0 && this.effects != null && this.effects[0].finished) {
                            this.effects[0].startAnimation(8);
                            this.actionTimer = 1;
                            if (this.baseY <= GameUtil.screen.cursor.baseY) {
                                this.moveDir = 2;
                            } else {
                                this.moveDir = 1;
                            }
                        }
                        if (this.actionTimer > 10) {
                            this.bobVertical(30, 146);
                            if (this.effects != null) {
                                this.effects[0].baseY = this.baseY - 14;
                            }
                        }
                        if (this.actionTimer >= 1) {
                            ++this.actionTimer;
                        }
                        if (this.baseY < 50 || this.baseY > 136) {
                            this.effects = null;
                            this.setAnimation(0);
                            break;
                        }
                        break;
                }
                // Leaving layer 2 returns to layer 4 with the state kept. A pending hurtState 2 in
                // layer 4 starts the one-tick flinch instead.
                if (this.layer == 2) {
                    this.setAnimation(4);
                    break;
                } else if (this.hurtState == 2) {
                    this.setAnimation(2);
                    this.hurtState = 0;
                    break;
                } else {
                    break;
                }
            case 10:
                // The entry slide from x 210 at 5 per tick takes 14 moves to reach 140.
                if (this.baseX <= 140) {
                    this.setAnimation(0);
                    break;
                } else {
                    this.baseX -= this.moveSpeed;
                    break;
                }
            case 11:
                // Retreat transition: four sprites hang within hitW on either side and up to 40
                // below for 30 ticks. The boss then rises 18 and starts over from layer 0 state 0
                // with retreating set.
                this.spawnMinions(2);
                if (this.actionTimer >= 30) {
                    if (this.minions != null) {
                        for (k = 0; k < this.minions.length; ++k) {
                            this.minions[k] = null;
                        }
                        this.minions = null;
                    }
                    this.baseY -= 18;
                    this.setAction(0, true, 0, true);
                    break;
                } else {
                    break;
                }
        }
        // Checked after the state step on every tick until hp first drops below 5000. endBattle
        // sets retreating, so it runs once.
        if (this.hp < 5000 && !this.retreating) {
            this.endBattle();
        }
        if (this.bullets != null && this.bullets.size() > 0) {
            int size = this.bullets.size();
            for (k = 0; k < size; ++k) {
                Missile missile = (Missile) this.bullets.elementAt(k);
                if (missile != null && missile.layer != 99) {
                    // tag counts this bullet's ticks. On tick 10 it is re-aimed at the
                    // cursor at speed 5, and update is skipped that tick.
                    ++missile.tag;
                    if (missile.tag == 10) {
                        // after a short straight flight, home in on the player
                        missile.launchAt(missile.baseX, missile.baseY, GameUtil.screen.cursor.baseX, GameUtil.screen.cursor.baseY, 5);
                        // A bullet above the cursor gets animation 7 and one below gets 5; a
                        // bullet level with the cursor keeps its current animation.
                        if (missile.baseY < GameUtil.screen.cursor.baseY) {
                            missile.startAnimation(7);
                        } else if (missile.baseY > GameUtil.screen.cursor.baseY) {
                            missile.startAnimation(5);
                        }
                    } else {
                        missile.update();
                    }
                } else {
                    // Removing an entry shifts the later ones down, so k steps back and size is
                    // read again, and every remaining bullet is visited exactly once.
                    this.bullets.removeElementAt(k);
                    missile = null;
                    --k;
                    size = this.bullets.size();
                }
            }
        }
    }

    /**
     * Stage 25 keeps a partner pinned below it. Before the retreat it sends two effects left from
     * below its body (states 1 and 2), then either charges across the screen (state 4) or slides
     * in a bullet wall (state 5, then 6, 7, 12 and 8). After the retreat each attack first plays
     * the shield at the boss. That pattern ends with a wall that gathers into a ring and bursts
     * (states 9, 6, 7, 12 and 10).
     */
    void updateStage25() {
        int k = 0;
        switch (this.layer) {
            case 0:
                if (this.actionState == 1) {
                    ++this.actionTimer;
                    // Seven ticks after the first effect, state 2 releases the second. Once
                    // retreating, a fresh shield is made here for that release.
                    if (this.actionTimer >= 7) {
                        this.setAction(4, true, 2, true);
                        if (this.retreating) {
                            this.shield = new Missile(35, 6, this.baseX - 21, this.baseY - 24, 0, 0, 0);
                        }
                    }
                    break;
                } else if (this.actionState == 2) {
                    ++this.actionTimer;
                    // Between the second effect and the next choice, the boss patrols for 25 ticks
                    // before the retreat and waits 35 after it.
                    if (!this.retreating && this.partner != null) {
                        this.patrol();
                    }
                    if (!this.retreating && this.actionTimer >= 25) {
                        this.setAction(4, true, 3, true);
                        if (this.partner != null) {
                            this.partner.startAnimation(2);
                        }
                    } else if (this.retreating && this.actionTimer >= 35) {
                        this.setAction(4, true, 3, true);
                    }
                    break;
                } else if (this.actionState == 5 || this.actionState == 9) {
                    ++this.actionTimer;
                    if (this.actionTimer >= 15) {
                        this.setAction(4, true, 6, true);
                        if (this.retreating) {
                            this.shield = new Missile(35, 6, this.baseX - 21, this.baseY - 24, 0, 0, 0);
                        }
                        if (this.partner != null) {
                            this.partner.startAnimation(3);
                        }
                    }
                    break;
                } else if (this.actionState == 6) {
                    ++this.actionTimer;
                    if (this.actionTimer < 15) {
                        break;
                    }
                    this.setAction(4, true, 7, true);
                    if (this.retreating) {
                        this.shield = new Missile(35, 6, this.baseX - 21, this.baseY - 24, 0, 0, 0);
                    }
                    break;
                } else {
                    this.setAction(1, false, 0, true);
                    break;
                }
            case 1:
                if (!this.retreating) {
                    this.patrol();
                } else {
                    this.moveTowardPlayerX(40, 156);
                }
                ++this.actionTimer;
                if (this.actionTimer >= 20) {
                    this.setAction(4, true, 0, true);
                    this.phase = 0;
                    break;
                }
                break;
            case 4:
                switch (this.actionState) {
                    case 0:
                        if (!this.retreating) {
                            // Before attacking, the boss walks right at moveSpeed until x 170.
                            if (this.baseX < 170) {
                                this.baseX += this.moveSpeed;
                            } else {
                                this.setAction(4, true, 1, true);
                                if (this.partner != null) {
                                    this.partner.startAnimation(3);
                                }
                            }
                        } else {
                            this.setAction(4, true, 1, true);
                            this.shield = new Missile(35, 6, this.baseX - 21, this.baseY - 24, 0, 0, 0);
                        }
                        break;
                    case 1:
                        // Two effect slots, filled in turn by states 1 and 2. The loop below moves
                        // each left 6 per tick and bursts it into 12 shots at x 104 or less, with
                        // the second ring turned 15 from the first.
                        if (this.effects == null) {
                            this.effects = new Missile[2];
                        }
                        if (!this.retreating) {
                            // Before the retreat, the release waits for the partner's animation;
                            // after it, for the shield's, and the shield is then dropped.
                            if (this.partner.finished) {
                                this.addEffect(0, 35, 0, this.baseX - 27, this.baseY + 50);
                                this.setAnimation(0);
                            }
                        } else if (this.shield.finished) {
                            this.addEffect(0, 35, 0, this.baseX - 21, this.baseY - 25);
                            this.setAnimation(0);
                            this.shield = null;
                        }
                        break;
                    case 2:
                        if (!this.retreating) {
                            if (this.partner.finished) {
                                this.addEffect(1, 35, 0, this.baseX - 27, this.baseY + 50);
                                this.setAnimation(0);
                            }
                        } else if (this.shield.finished) {
                            this.addEffect(1, 35, 0, this.baseX - 21, this.baseY - 25);
                            this.setAnimation(0);
                            this.shield = null;
                        }
                        break;
                    case 3:
                        if (!this.retreating) {
                            // 70 percent charge, 30 percent wall. hurtState is zeroed so that the
                            // charge starts with its leftward leg.
                            if (GameUtil.randomInt(10) < 7) {
                                this.setAction(4, true, 4, true);
                                this.hurtState = 0;
                            } else {
                                this.setAction(4, true, 5, true);
                            }
                        } else {
                            this.setAction(4, true, 9, true);
                        }
                        break;
                    case 4:
                        // Charge: for 20 ticks the boss shifts y by the speed's size toward the
                        // cursor, judged from the partner's y, which must stay within 20 to 141.
                        // It then crosses left to x 50 and back right to 150. A counter of 1, left
                        // by the wall branch, sends it to state 12 afterwards.
                        if (this.actionTimer < 20) {
                            if (GameUtil.screen.cursor.baseY > this.partner.baseY + Math.abs(this.moveSpeed) && this.partner.baseY + Math.abs(this.moveSpeed) <= 141) {
                                this.baseY += Math.abs(this.moveSpeed);
                            } else if (GameUtil.screen.cursor.baseY < this.partner.baseY - Math.abs(this.moveSpeed) && this.partner.baseY - Math.abs(this.moveSpeed) >= 20) {
                                this.baseY -= Math.abs(this.moveSpeed);
                            }
                            ++this.actionTimer;
                            this.partner.startAnimation(3);
                        } else {
                            // hurtState is the leg here: 0 left, 1 right. interactPlayer's contact
                            // check also raises it from 0 to 1, so touching the player during the
                            // leftward leg turns the charge back at once.
                            switch (this.hurtState) {
                                case 0:
                                    if (this.baseX <= 50) {
                                        this.hurtState = 1;
                                    } else {
                                        this.baseX -= this.moveSpeed;
                                    }
                                    break;
                                case 1:
                                    if (this.baseX >= 150) {
                                        if (this.counter == 1) {
                                            this.setAction(4, true, 12, true);
                                        } else {
                                            this.setAction(0, true, 0, true);
                                        }
                                        this.hurtState = 0;
                                        this.partner.startAnimation(2);
                                        this.counter = 0;
                                    } else {
                                        this.baseX += this.moveSpeed;
                                    }
                                    break;
                            }
                        }
                        break;
                    case 5:
                        // The wall slides in, then every wall bullet gets animation 4. Half the
                        // time the boss charges through the wall with counter 1; otherwise it
                        // waits in layer 0.
                        if (this.runPhase(1)) {
                            this.setBulletsAction(4);
                            if (GameUtil.randomInt(2) < 1) {
                                this.setAction(0, false, 0, true);
                            } else {
                                this.setAction(4, true, 4, true);
                                this.counter = 1;
                            }
                        }
                        break;
                    case 6:
                        // Three shots aimed at the cursor, 15 pixels apart in y, from below the
                        // boss before the retreat and from the shield after it.
                        if (!this.retreating && this.finished) {
                            for (k = 0; k < 3; ++k) {
                                GameUtil.screen.addAimedShot(35, 1, this.baseX - 27, this.baseY + 50, GameUtil.screen.cursor.baseX, GameUtil.screen.cursor.baseY - 15 + 15 * k, 5, 15);
                            }
                            this.setAnimation(0);
                            break;
                        } else if (this.retreating && this.shield != null && this.shield.finished) {
                            for (k = 0; k < 3; ++k) {
                                GameUtil.screen.addAimedShot(35, 1, this.baseX - 21, this.baseY - 25, GameUtil.screen.cursor.baseX, GameUtil.screen.cursor.baseY - 15 + 15 * k, 5, 15);
                            }
                            this.setAnimation(0);
                            this.shield = null;
                        }
                        break;
                    case 7:
                        if (!this.retreating && this.finished) {
                            this.setAction(4, true, 12, true);
                        } else if (this.retreating && this.shield != null && this.shield.finished) {
                            this.setAction(4, true, 12, true);
                            this.shield = null;
                        }
                        break;
                    case 8:
                        // Scatter: runPhase(2) drives the rows off the screen, where the
                        // retirement check below removes them. Once none are left, the partner
                        // shows animation 2 and the boss waits 20 ticks in state 11.
                        if (this.runPhase(2)) {
                            if (this.partner != null) {
                                this.partner.startAnimation(2);
                            }
                            this.setAction(4, true, 11, true);
                        }
                        break;
                    case 9:
                        if (this.runPhase(1)) {
                            this.setBulletsAction(4);
                            this.setAction(0, false, 0, true);
                        }
                        break;
                    case 10:
                        if (this.runPhase(3)) {
                            this.setAction(4, true, 11, true);
                        }
                        break;
                    case 11:
                        ++this.actionTimer;
                        if (this.actionTimer >= 20) {
                            this.setAction(0, true, 0, true);
                        }
                        break;
                    case 12:
                        // Two-tick hand-off. The first tick gives every wall bullet animation 3.
                        // The next tick picks the scatter before the retreat or the ring after it,
                        // with counter cleared for runPhase.
                        if (this.actionTimer == 0) {
                            this.setBulletsAction(3);
                            this.actionTimer = 1;
                        } else {
                            if (!this.retreating) {
                                this.setAction(4, true, 8, true);
                            } else {
                                this.setAction(4, true, 10, true);
                            }
                            this.counter = 0;
                        }
                        break;
                }
                break;
            case 10:
                // The partner is made on the first entry tick as a second stage 25 object. Its own
                // stats and position are overwritten by the pinning below every tick. The slide
                // from x 256 at 4 per tick takes 27 moves to pass 150.
                if (this.partner == null) {
                    this.partner = new StageBoss(25, 2);
                    this.partner.startAnimation(2);
                }
                if (this.baseX <= 150) {
                    this.setAnimation(0);
                    break;
                } else {
                    this.baseX -= this.moveSpeed;
                    break;
                }
            case 11:
                // Retreat transition: six sprites below the boss for 40 ticks. The partner is
                // dropped at 30, so every later attack takes the shield path.
                this.spawnMinions(3);
                if (this.actionTimer >= 30 && this.partner != null) {
                    this.partner = null;
                }
                if (this.actionTimer >= 40) {
                    if (this.minions != null) {
                        for (k = 0; k < this.minions.length; ++k) {
                            this.minions[k] = null;
                        }
                        this.minions = null;
                    }
                    this.setAction(1, true, 0, true);
                    break;
                }
                break;
        }
        // The partner follows 20 right of and 32 below the boss, set after the state step so that
        // it matches this tick's position.
        if (this.partner != null) {
            this.partner.baseX = this.baseX + 20;
            this.partner.baseY = this.baseY + 32;
        }
        if (this.hp < 5000 && !this.retreating) {
            this.endBattle();
        }
        if (this.effects != null) {
            for (k = 0; k < this.effects.length; ++k) {
                if (this.effects[k] != null) {
                    // Example: with the boss at x 170 an effect is placed at 143. It moves seven
                    // times to 101, and on the next tick, being at 104 or less, it bursts and is
                    // removed.
                    if (this.effects[k].baseX > 104) {
                        this.effects[k].baseX -= 6;
                    } else {
                        for (int l = 0; l < 12; ++l) {
                            switch (k) {
                                case 0:
                                    GameUtil.screen.addShot(35, 1, this.effects[k].baseX, this.effects[k].baseY, 30 * l, 4, 15);
                                    break;
                                case 1:
                                    GameUtil.screen.addShot(35, 1, this.effects[k].baseX, this.effects[k].baseY, 15 + 30 * l, 4, 15);
                                    break;
                            }
                        }
                        this.effects[k] = null;
                    }
                }
            }
        }
        if (this.bullets != null && this.bullets.size() > 0) {
            int size = this.bullets.size();
            for (k = 0; k < size; ++k) {
                Missile missile = (Missile) this.bullets.elementAt(k);
                if (missile != null && missile.layer != 99) {
                    // Unlike stages 24 and 26, this stage tests its own bullets against the cursor
                    // here.
                    if (missile.checkCollision(GameScreen.cursor, 0)) {
                        GameScreen.cursor.adjustEnergy(missile.damage, false);
                    }
                    // outside the wall phases, bullets leaving the screen are retired
                    if (missile.layer != 99 && this.actionState != 5 && this.actionState != 9 && !GameUtil.inRect(missile.baseX, missile.baseY, 0, 0, 218, 196)) {
                        missile.layer = 99;
                    }
                    missile.restartIfFinished();
                } else {
                    this.bullets.removeElementAt(k);
                    missile = null;
                    --k;
                    size = this.bullets.size();
                }
            }
        }
    }

    /**
     * Stage 26 bobs or tracks the cursor in layer 1. Before the retreat it dashes left and right
     * (state 1), then picks a star burst (state 3), a spread (state 4) or five rounds of homing
     * bullets (state 5). After the retreat it chains a rotating spray (state 6), three falling
     * strikes (states 7 and 8) and the same attacks. takeDamage ignores it while animation 0
     * plays.
     */
    void updateStage26() {
        int k = 0;
        if (this.finished && this.hurtState == 1) {
            this.hurtState = 2;
        }
        switch (this.layer) {
            case 0:
                // Each layer 0 visit sets phase 2, so a move from here always bobs. The tracking
                // phase 1 is chosen only by state 9.
                this.phase = 2;
                this.moveDir = 1 + GameUtil.randomInt(2);
                this.setAction(1, false, 0, true);
                break;
            case 1:
                switch (this.phase) {
                    case 1:
                        this.moveTowardPlayerX(42, 140);
                        if (this.actionTimer >= 10) {
                            this.phase = 0;
                        }
                        break;
                    case 2:
                        this.bobVertical(42, 140);
                        // The move ends at actionTimer 10, or at 20 when bobbing during the
                        // retreat. The timer is checked before it is raised below.
                        if (!this.retreating && this.actionTimer >= 10 || this.retreating && this.actionTimer >= 20) {
                            this.phase = 0;
                        }
                        break;
                }
                ++this.actionTimer;
                if ((this.actionTimer >= 10 && this.phase == 0)) {
                    if (!this.retreating) {
                        this.setAction(4, true, 0, true);
                        break;
                    } else if (Math.abs(GameUtil.screen.cursor.baseY - this.baseY) <= 16) {
                        this.setAction(4, true, 4, true);
                        break;
                    } else {
                        this.setAction(4, true, 6, true);
                        break;
                    }
                }
                break;
            case 2:
            case 4:
                switch (this.actionState) {
                    case 0:
                        this.setAction(4, true, 1, false);
                        break;
                    case 1:
                        // Dashes left to x 40 or less, then right to x 140 or more, at moveSpeed + 1
                        // per tick (6 for stage 26's 5).
                        switch (this.actionTimer) {
                            case 0:
                                if (this.baseX <= 40) {
                                    this.actionTimer = 1;
                                } else {
                                    this.baseX -= this.moveSpeed + 1;
                                }
                                break;
                            case 1:
                                if (this.baseX >= 140) {
                                    this.setAction(4, true, 2, true);
                                } else {
                                    this.baseX += this.moveSpeed + 1;
                                }
                                break;
                        }
                        break;
                    case 2:
                        // One roll of 0 to 99: below 50 gives state 3, 50 to 84 state 4, and 85 or
                        // more state 5.
                        int k2 = GameUtil.randomInt(100);
                        if (k2 < 50) {
                            this.setAction(4, true, 3, true);
                            break;
                        } else if (k2 < 85) {
                            this.setAction(4, true, 4, true);
                            break;
                        } else {
                            this.setAction(4, true, 5, true);
                            break;
                        }
                    case 3:
                        // Star burst, advanced one step per finished animation and only in layer
                        // 4. Steps 1 to 3 play animations 4, 5 and 6. Step 4 fires eight shots at
                        // 0, 45, 90, 135, 180, 225, 270 and 315 from points around the body. Steps
                        // 5 and 6 only count, step 7 plays animation 7, and step 8 returns to
                        // layer 0.
                        if (this.finished && this.layer == 4) {
                            ++this.actionTimer;
                            switch (this.actionTimer) {
                                case 1:
                                case 2:
                                case 3:
                                    this.startAnimation(4 + this.actionTimer - 1);
                                    break;
                                case 4:
                                    for (k = 0; k < 2; ++k) {
                                        GameUtil.screen.addShot(36, 4, this.baseX, this.baseY - 47 + k * 85, 90 + 180 * k, 6, 25);
                                        GameUtil.screen.addShot(36, 5, this.baseX + 41 - 85 * k, this.baseY - 4, 0 + 180 * k, 6, 25);
                                        GameUtil.screen.addShot(36, 6 + k, this.baseX + 31 - k * 62, this.baseY - 38, 45 + 90 * k, 6, 25);
                                        GameUtil.screen.addShot(36, 7 - k, this.baseX + 33 - k * 66, this.baseY + 26, 315 - 90 * k, 6, 25);
                                    }
                                    break;
                                case 8:
                                    this.setAction(0, true, 0, true);
                                    break;
                                default:
                                    if (this.actionTimer == 7) {
                                        this.startAnimation(7);
                                        break;
                                    }
                                    break;
                            }
                        }
                        break;
                    case 4:
                        // Spread on fixed ticks: straight at 6 and 14, 30 either side at 8 and 12,
                        // 60 either side at 10. The state ends at 20, going to layer 0 before the
                        // retreat or to the spray after it.
                        switch (this.actionTimer) {
                            case 0:
                                if (!this.retreating) {
                                    this.startAnimation(2);
                                } else {
                                    this.startAnimation(1);
                                }
                                break;
                            case 6:
                            case 14:
                                GameUtil.screen.addShot(36, 0, this.baseX, this.baseY - 21, 180, 5, 20);
                                break;
                            case 8:
                            case 12:
                                GameUtil.screen.addShot(36, 0, this.baseX, this.baseY - 21, 150, 5, 20);
                                GameUtil.screen.addShot(36, 0, this.baseX, this.baseY - 21, 210, 5, 20);
                                break;
                            case 10:
                                GameUtil.screen.addShot(36, 0, this.baseX, this.baseY - 21, 120, 5, 20);
                                GameUtil.screen.addShot(36, 0, this.baseX, this.baseY - 21, 240, 5, 20);
                                break;
                        }
                        // From tick 5 on, each time the animation finishes, animation 3 takes over
                        // (8 once retreating).
                        if (this.actionTimer >= 5 && this.finished) {
                            if (!this.retreating) {
                                this.startAnimation(3);
                            } else {
                                this.startAnimation(8);
                            }
                        }
                        ++this.actionTimer;
                        if (this.actionTimer >= 20) {
                            if (!this.retreating) {
                                this.setAction(0, true, 0, true);
                                break;
                            } else {
                                this.setAction(4, true, 6, true);
                                break;
                            }
                        } else {
                            break;
                        }
                    case 5:
                        if (this.bullets == null) {
                            this.bullets = new Vector();
                        }
                        if (this.actionTimer == 0) {
                            if (!this.retreating) {
                                this.startAnimation(2);
                            } else {
                                this.startAnimation(1);
                            }
                        }
                        if (this.actionTimer >= 5 && this.finished) {
                            if (!this.retreating) {
                                this.startAnimation(3);
                            } else {
                                this.startAnimation(8);
                            }
                        }
                        // Homing rounds: ticks 6 to 11 each add one bullet at 120 + 30 × counter,
                        // so the five rounds go out at 120, 150, 180, 210 and 240, thirty bullets
                        // in all. Reaching tick 21 jumps back to 5, so every round after the first
                        // lasts 16 ticks.
                        if (this.actionTimer >= 6 && this.actionTimer <= 11) {
                            this.bullets.addElement(new Missile(36, 0, this.baseX, this.baseY - 21, 120 + 30 * this.counter, 7, 30));
                        }
                        ++this.actionTimer;
                        if (this.actionTimer >= 21) {
                            this.actionTimer = 5;
                            ++this.counter;
                        }
                        if (this.counter >= 5) {
                            if (!this.retreating) {
                                this.setAction(0, true, 0, true);
                            } else {
                                this.setAction(4, true, 9, true);
                            }
                            this.counter = 0;
                            break;
                        } else {
                            break;
                        }
                    case 6:
                        if (this.actionTimer == 5) {
                            this.startAnimation(8);
                        }
                        // Rotating spray: on even ticks 6 to 38, three shots 120 apart around a
                        // base of 10 × actionTimer, since 20 × actionTimer / 2 is worked left to
                        // right. Tick 6 gives 60, 180 and 300, and tick 38 gives 20, 140 and 260.
                        // After 17 volleys comes a 40 percent chance of homing rounds, otherwise
                        // the strikes.
                        if (this.actionTimer >= 5 && this.actionTimer % 2 == 0) {
                            GameUtil.screen.addShot(36, 0, this.baseX, this.baseY - 21, 20 * this.actionTimer / 2 % 360, 6, 15);
                            GameUtil.screen.addShot(36, 0, this.baseX, this.baseY - 21, (120 + 20 * this.actionTimer / 2) % 360, 6, 15);
                            GameUtil.screen.addShot(36, 0, this.baseX, this.baseY - 21, (240 + 20 * this.actionTimer / 2) % 360, 6, 15);
                        }
                        ++this.actionTimer;
                        if (this.actionTimer > 39) {
                            if (GameUtil.randomInt(10) < 4) {
                                this.setAction(4, true, 5, true);
                                break;
                            } else {
                                this.setAction(4, true, 7, true);
                                break;
                            }
                        } else {
                            break;
                        }
                    case 7:
                        // Each strike cycle holds animation 8 and bobs for 16 ticks before placing
                        // a strike.
                        if (this.actionTimer == 0) {
                            this.startAnimation(8);
                        }
                        ++this.actionTimer;
                        if (this.actionTimer > 15) {
                            this.setAction(4, true, 8, true);
                            ++this.counter;
                            // A slot still holding a strike from an earlier round is kept, and
                            // state 8 then leaves that slot alone.
                            if (this.effects == null) {
                                this.effects = new Missile[3];
                            }
                        }
                        this.bobVertical(42, 140);
                        break;
                    case 8:
                        if (this.finished && this.layer == 4) {
                            // counter is 1 to 3 here, raised by state 7, and picks effect slot 0
                            // to 2. The strike appears at the cursor's current x with y 6 and then
                            // runs the tag life kept below.
                            if (this.effects[this.counter - 1] == null) {
                                this.effects[this.counter - 1] = new Missile(36, 1, GameUtil.screen.cursor.baseX, 6, 90, 0, 10);
                            }
                            if (this.counter == 3) {
                                this.setAction(4, true, 9, true);
                                this.counter = 0;
                                break;
                            } else {
                                this.setAction(4, true, 7, true);
                                break;
                            }
                        }
                        break;
                    case 9:
                        // 60 percent of the time the move after the strikes tracks the cursor. The
                        // state 6 preset here is replaced when layer 1 picks the next attack.
                        if (GameUtil.randomInt(10) < 6) {
                            this.phase = 1;
                        } else {
                            this.phase = 2;
                        }
                        this.setAction(1, true, 6, true);
                        break;
                }
                // Layer 2 lasts one tick: the boss returns to layer 4 and resumes the animation it
                // had when hit. A pending hurtState 2 saves the current animId first, so that
                // setAnimation(2) can pick the matching hurt animation.
                if (this.layer == 2) {
                    this.setAnimation(4);
                    this.startAnimation(this.savedAction);
                    break;
                } else if (this.hurtState == 2) {
                    this.savedAction = this.animId;
                    this.setAnimation(2);
                    this.hurtState = 0;
                    break;
                }
                break;
            case 10:
                // The entry slide from x 220 at 5 per tick takes 16 moves to reach 140.
                if (this.baseX <= 140) {
                    this.setAnimation(0);
                    break;
                } else {
                    this.baseX -= this.moveSpeed;
                    break;
                }
            case 11:
                // spawnMinions(4) uses counter as its pose toggle, so counter is cleared on
                // leaving. Animation 1 starts at tick 25 and state 6 at 30.
                this.spawnMinions(4);
                if (this.actionTimer >= 25) {
                    this.startAnimation(1);
                }
                if (this.actionTimer >= 30) {
                    if (this.minions != null) {
                        for (k = 0; k < this.minions.length; ++k) {
                            this.minions[k] = null;
                        }
                        this.minions = null;
                    }
                    this.setAction(4, true, 6, true);
                    this.counter = 0;
                    break;
                }
                break;
        }
        // setAnimation(11) inside endBattle still sees retreating as false and picks 0, so
        // animation 2 is started over it.
        if (this.hp < 5500 && !this.retreating) {
            this.endBattle();
            this.startAnimation(2);
        }
        if (this.effects != null) {
            for (k = 0; k < this.effects.length; ++k) {
                if (this.effects[k] != null) {
                    // A strike's life is kept in tag: it stays 0 until the first animation
                    // finishes, then animation 2 starts and the count runs 1 to 10. Once that
                    // animation finishes, animation 3 starts and the mark becomes 100, and the
                    // strike is removed when that finishes.
                    if (this.effects[k].tag == 0 && this.effects[k].finished) {
                        this.effects[k].startAnimation(2);
                        this.effects[k].tag = 1;
                    } else if (this.effects[k].tag >= 10 && this.effects[k].tag < 100 && this.effects[k].finished) {
                        this.effects[k].startAnimation(3);
                        this.effects[k].tag = 100;
                    } else if (this.effects[k].tag >= 100 && this.effects[k].finished) {
                        this.effects[k] = null;
                    } else if (this.effects[k].tag >= 1 && this.effects[k].tag < 10) {
                        ++this.effects[k].tag;
                    }
                }
            }
        }
        if (this.bullets != null && this.bullets.size() > 0) {
            int size = this.bullets.size();
            for (k = 0; k < size; ++k) {
                Missile missile = (Missile) this.bullets.elementAt(k);
                // Same tick count as stage 24's bullets, but the bullet is re-aimed at speed 7 and
                // its animation is left unchanged.
                if (missile != null && missile.layer != 99) {
                    ++missile.tag;
                    if (missile.tag == 10) {
                        missile.launchAt(missile.baseX, missile.baseY, GameUtil.screen.cursor.baseX, GameUtil.screen.cursor.baseY, 7);
                    } else {
                        missile.update();
                    }
                } else {
                    this.bullets.removeElementAt(k);
                    missile = null;
                    --k;
                    size = this.bullets.size();
                }
            }
        }
    }

    /**
     * Moves vertically only, by one |moveSpeed| step toward the cursor's y. It moves only when the
     * cursor is more than a step away and the step stays within minY to maxY, so it never
     * oscillates around the cursor or leaves the band.
     */
    void moveTowardPlayerX(int minY, int maxY) {
        if (GameUtil.screen.cursor.baseY > this.baseY + Math.abs(this.moveSpeed) && this.baseY + Math.abs(this.moveSpeed) <= maxY) {
            this.baseY += Math.abs(this.moveSpeed);
        } else if (GameUtil.screen.cursor.baseY < this.baseY - Math.abs(this.moveSpeed) && this.baseY - Math.abs(this.moveSpeed) >= minY) {
            this.baseY -= Math.abs(this.moveSpeed);
        }
    }

    /**
     * Moves y by moveSpeed in moveDir and reverses only after reaching or passing a bound, so y
     * can pass a bound by up to moveSpeed minus 1. Example: stage 22 at speed 6 between 45 and 141
     * goes 88, 82 ... 46, 40 and turns at 40.
     */
    void bobVertical(int minY, int maxY) {
        switch (this.moveDir) {
            case 1:
                this.baseY -= this.moveSpeed;
                if (this.baseY <= minY) {
                    this.moveDir = 2;
                    break;
                }
                break;
            case 2:
                this.baseY += this.moveSpeed;
                if (this.baseY >= maxY) {
                    this.moveDir = 1;
                    break;
                }
                break;
        }
    }

    /**
     * Rows 0 to 4 of slotTable hold a use count in column 0 and a y position in column 1; row 5
     * column 0 remembers the first pick. Each row can be picked twice. Mode 0 records its pick,
     * and mode 1 leaves that row out, so the two shots of one drawEffect(14) use different rows.
     * Once no row is left to pick it returns 0 without counting.
     */
    int pickSlot(int mode) {
        int count = 0;
        int total = 0;
        for (int k = 0; k < 5; ++k) {
            if (this.slotTable[k][0] < 2 && (mode == 0 || mode == 1 && this.slotTable[5][0] != k)) {
                ++total;
            }
        }
        if (total == 0) {
            return 0;
        }
        // The same filter runs twice, once to size the array and once to fill it, so the two
        // conditions must stay identical.
        int[] available = new int[total];
        for (int k = 0; k < 5; ++k) {
            if (this.slotTable[k][0] < 2 && (mode == 0 || mode == 1 && this.slotTable[5][0] != k)) {
                available[count++] = k;
            }
        }
        int idx = GameUtil.randomInt(available.length);
        if (mode == 0) {
            // remember the first pick so the second one differs
            this.slotTable[5][0] = available[idx];
        }
        ++this.slotTable[available[idx]][0];
        return available[idx];
    }

    /**
     * Stage 23's shots. Type 12 fires two leftward shots at y-40 and y-24 in front of the boss.
     * Type 13 drops one shot from y 0 at x 10 + 4 × actionTimer, so state 8's ticks 0 to 32 cover
     * x 10 to 138. Type 14 fires two shots along rows chosen by pickSlot, from x 176, or from x 0
     * once mirrored.
     */
    void drawEffect(int type) {
        switch (type) {
            case 12:
                for (int k = 0; k < 2; ++k) {
                    GameUtil.screen.addShot(33, 0, this.baseX - 27, this.baseY - 24 - 16 + k * 16, 180, 6, 20);
                }
                break;
            case 13:
                GameUtil.screen.addShot(33, 7, 10 + 16 * this.actionTimer / 4, 0, 270, 6, 25);
                break;
            case 14:
                if (this.mirrored) {
                    for (int k = 0; k < 2; ++k) {
                        // k is passed as pickSlot's mode, so the first shot records its row and
                        // the second avoids that row.
                        GameUtil.screen.addShot(33, 0, 0, this.slotTable[this.pickSlot(k)][1], 0, 6, 25, true);
                    }
                } else {
                    for (int k = 0; k < 2; ++k) {
                        GameUtil.screen.addShot(33, 0, 176, this.slotTable[this.pickSlot(k)][1], 180, 6, 25);
                    }
                }
                break;
        }
    }

    /**
     * Replaces whatever the slot holds. effects must already be allocated with room for the slot.
     */
    void addEffect(int slot, int sheet, int layer, int baseX, int baseY) {
        this.effects[slot] = new Missile(sheet, layer);
        this.effects[slot].setPosition(baseX, baseY);
    }

    /**
     * Fires only on the tick when actionTimer is 1 and effects[0] has finished: count shots 20
     * apart from baseAngle, so 5 and 140 give 140 to 220. Dropping effects afterwards limits it to
     * one burst per attack.
     */
    void shootBurst(int count, int baseAngle) {
        if (this.actionTimer == 1 && this.effects != null && this.effects[0].finished) {
            for (int k = 0; k < count; ++k) {
                GameUtil.screen.addShot(34, 1, this.baseX - 30, this.baseY - 26, baseAngle + 20 * k, 5, 15);
            }
            this.setAnimation(0);
            this.effects = null;
        }
    }

    /**
     * Steps stage 25's bullet-wall patterns and returns true on the tick a pattern completes.
     * Phase 1 builds the wall and slides it in, 2 scatters it, and 3 gathers it into a ring and
     * bursts it. actionTimer and counter hold the step, so callers must not reset them while a
     * pattern runs.
     */
    private boolean runPhase(int phase) {
        int[][] table = (int[][]) null;
        int k = 0;
        switch (phase) {
            case 1:
                switch (this.actionTimer) {
                    case 0:
                        // Each row holds x, y and the bullet's tag. x gets 208
                        // added, so {5, 6, 0} spawns at (213, 6) at the right edge and the wall
                        // slides in. State 5's tags 0 to 3 give phase 2 its directions; the other
                        // table's tags 0 to 8 give phase 3 its ring points.
                        if (this.actionState == 5) {
                            table = new int[][]{{5, 6, 0}, {71, 6, 0}, {137, 6, 0}, {5, 88, 1}, {71, 88, 1}, {137, 88, 1}, {5, 170, 2}, {71, 170, 2}, {137, 170, 2}, {38, 47, 3}, {104, 47, 3}, {170, 47, 3}, {38, 129, 3}, {104, 129, 3}, {170, 129, 3}};
                        } else {
                            table = new int[][]{{5, 6, 3}, {88, 6, 2}, {170, 6, 1}, {5, 88, 4}, {88, 88, 8}, {170, 88, 0}, {5, 170, 5}, {88, 170, 6}, {170, 170, 7}, {41, 47, 8}, {139, 47, 8}, {41, 129, 8}, {139, 129, 8}};
                        }
                        int length = table.length;
                        for (k = 0; k < length; ++k) {
                            table[k][0] += 208;
                            Animation item = new Missile(35, 3, table[k][0], table[k][1], 180, 8, 10);
                            item.tag = table[k][2];
                            this.bullets.addElement(item);
                        }
                        this.actionTimer = 1;
                        break;
                    case 1:
                        if (this.bullets != null && this.bullets.size() > 0) {
                            for (k = 0; k < this.bullets.size(); ++k) {
                                Animation item = (Missile) this.bullets.elementAt(k);
                                // Moves each bullet by the integer part of velocityX, taken as 16.16
                                // fixed point like moveTowards. Index 0 is the row that decides
                                // when the wall has crossed.
                                item.baseX += item.velocityX >> 16;
                            }
                            // Every row moves by the same step. So when row 0, listed at x 5, is
                            // back at 5 or less, the whole wall sits at its table positions.
                            if (((Missile) this.bullets.elementAt(0)).baseX <= 5) {
                                return true;
                            }
                            break;
                        } else {
                            break;
                        }
                }
                break;
            case 2:
                if (this.bullets != null && this.bullets.size() > 0) {
                    for (k = 0; k < this.bullets.size(); ++k) {
                        Animation item = (Missile) this.bullets.elementAt(k);
                        // State 5's tags send the top row down, the middle row right, the bottom
                        // row up, and the six offset rows left.
                        switch (item.tag) {
                            case 0:
                                item.baseY += 6;
                                break;
                            case 1:
                                item.baseX += 6;
                                break;
                            case 2:
                                item.baseY -= 6;
                                break;
                            case 3:
                                item.baseX -= 6;
                                break;
                        }
                    }
                }
                // Returns true only after updateStage25's retirement loop has removed every bullet
                // that left the screen.
                if (this.bullets.size() == 0) {
                    return true;
                }
                break;
            case 3:
                switch (this.actionTimer) {
                    case 0:
                        if (this.bullets != null && this.bullets.size() > 0) {
                            for (k = 0; k < this.bullets.size(); ++k) {
                                Missile missile = (Missile) this.bullets.elementAt(k);
                                // Each tag steers toward one point around (104, 88): tag 0 at
                                // (116, 88), tag 2 at (104, 76), tag 4 at (92, 88), tag 6 at (104,
                                // 100), the odd tags between them, and tag 8 at the centre. Five
                                // rows carry tag 8, and all of them gather at the centre.
                                switch (missile.tag) {
                                    case 0:
                                        missile.launchAt(missile.baseX, missile.baseY, 116, 88, 6);
                                        break;
                                    case 1:
                                        missile.launchAt(missile.baseX, missile.baseY, 113, 80, 6);
                                        break;
                                    case 2:
                                        missile.launchAt(missile.baseX, missile.baseY, 104, 76, 6);
                                        break;
                                    case 3:
                                        missile.launchAt(missile.baseX, missile.baseY, 95, 80, 6);
                                        break;
                                    case 4:
                                        missile.launchAt(missile.baseX, missile.baseY, 92, 88, 6);
                                        break;
                                    case 5:
                                        missile.launchAt(missile.baseX, missile.baseY, 95, 96, 6);
                                        break;
                                    case 6:
                                        missile.launchAt(missile.baseX, missile.baseY, 104, 100, 6);
                                        break;
                                    case 7:
                                        missile.launchAt(missile.baseX, missile.baseY, 113, 96, 6);
                                        break;
                                    case 8:
                                        missile.launchAt(missile.baseX, missile.baseY, 104, 88, 6);
                                        break;
                                }
                                missile.baseX += missile.velocityX >> 16;
                                missile.baseY += missile.velocityY >> 16;
                            }
                            // Row 0 (tag 3, listed at x 5) reaching x 95 marks the gathering as
                            // done. Entry 4 is the table's centre row {88, 88, 8}.
                            if (((Missile) this.bullets.elementAt(0)).baseX >= 95) {
                                ((Missile) this.bullets.elementAt(4)).startAnimation(5);
                                this.actionTimer = 1;
                            }
                        }
                        break;
                    case 1:
                        // All bullets except entry 4 stay frozen until counter reaches at least 10
                        // and entry 4's animation finishes; then they resume and entry 4 starts
                        // animation 3.
                        ++this.counter;
                        if (this.bullets != null && this.bullets.size() > 0) {
                            for (k = 0; k < this.bullets.size(); ++k) {
                                if (k != 4) {
                                    ((Missile) this.bullets.elementAt(k)).playing = false;
                                }
                            }
                            if (this.counter >= 10 && ((Missile) this.bullets.elementAt(4)).finished) {
                                for (k = 0; k < this.bullets.size(); ++k) {
                                    if (k != 4) {
                                        ((Missile) this.bullets.elementAt(k)).playing = true;
                                    } else {
                                        ((Missile) this.bullets.elementAt(k)).startAnimation(3);
                                    }
                                }
                                this.actionTimer = 2;
                                this.counter = 0;
                            }
                        }
                        break;
                    case 2:
                        if (this.bullets != null && this.bullets.size() > 0) {
                            for (k = 0; k < this.bullets.size(); ++k) {
                                Missile missile = (Missile) this.bullets.elementAt(k);
                                // Ring bullets fly out at tag × 45, matching the side of the
                                // centre each was gathered to, while the tag 8 rows are snapped
                                // onto (104, 88).
                                if (missile.tag != 8) {
                                    missile.launch(missile.baseX, missile.baseY, missile.tag * 45, 6);
                                } else {
                                    missile.baseX = 104;
                                    missile.baseY = 88;
                                }
                            }
                        }
                        this.actionTimer = 3;
                        break;
                    case 3:
                        // The ring flies for 11 ticks, counter 1 to 11, while the centre rows stay
                        // put.
                        ++this.counter;
                        if (this.counter > 10) {
                            this.actionTimer = 4;
                            this.counter = 0;
                        }
                        if (this.bullets != null && this.bullets.size() > 0) {
                            for (k = 0; k < this.bullets.size(); ++k) {
                                Animation item = (Missile) this.bullets.elementAt(k);
                                if (item.tag != 8) {
                                    item.baseX += item.velocityX >> 16;
                                    item.baseY += item.velocityY >> 16;
                                }
                            }
                            break;
                        } else {
                            break;
                        }
                    case 4:
                        if (this.bullets != null && this.bullets.size() > 0) {
                            for (k = 0; k < this.bullets.size(); ++k) {
                                Missile missile = (Missile) this.bullets.elementAt(k);
                                // The five centre rows leave as a fan at 120, 150, 180, 210 and
                                // 240, with counter numbering them from 0, while the ring keeps
                                // moving.
                                if (missile.tag == 8) {
                                    missile.launch(missile.baseX, missile.baseY, 120 + this.counter * 30, 6);
                                    ++this.counter;
                                } else {
                                    missile.baseX += missile.velocityX >> 16;
                                    missile.baseY += missile.velocityY >> 16;
                                }
                            }
                        }
                        this.actionTimer = 5;
                        break;
                    default:
                        // From step 5 on, everything moves until the retirement loop has removed
                        // all bullets, and counter is cleared for its next user.
                        if (this.bullets != null && this.bullets.size() > 0) {
                            for (k = 0; k < this.bullets.size(); ++k) {
                                Animation item = (Missile) this.bullets.elementAt(k);
                                item.baseX += item.velocityX >> 16;
                                item.baseY += item.velocityY >> 16;
                            }
                        }
                        if (this.bullets.size() == 0) {
                            this.counter = 0;
                            return true;
                        }
                        break;
                }
                break;
        }
        return false;
    }

    /**
     * Ignored outright for stage 25 before its retreat when shooting is true (every interactPlayer
     * hit passes true), for stage 26 while animation 0 plays, and for stage 22 in states 9 to 11.
     * Layers 10, 11, 3 and 99 take no damage, and in layer 2 damage lands without starting a new
     * flinch. Example: hp 120 and a 300 hit give 0, layer 3 and a zeroed timer.
     */
    public void takeDamage(int damage, boolean shooting) {
        if (this.sheetIndex == 25 && !this.retreating && shooting || this.sheetIndex == 26 && this.animId == 0 || this.sheetIndex == 22 && this.actionState >= 9) {
            return;
        }
        if (this.layer != 10 && this.layer != 11 && this.layer != 3 && this.layer != 99) {
            if (this.layer != 2 && this.hurtState == 0) {
                this.hurtState = 1;
            }
            this.hp = Math.max(0, this.hp - damage);
            if (this.hp == 0) {
                this.setAnimation(3);
                this.actionTimer = 0;
            }
        }
    }

    void interactPlayer(int range) {
        // loadHitbox(1) runs before every collision test in this method.
        this.loadHitbox(1);
        if (GameScreen.cursor.layer == 21) {
            switch (GameScreen.cursor.type) {
                case 1:
                    // A cursor in layer 21 with type 1: a hit from its first projectile costs the
                    // boss 20 and adds a spark near the contact point to the screen's layerList.
                    // Body contact in that layer still hands range to the cursor's adjustEnergy.
                    if (this.checkCollision(GameScreen.cursor.projectiles[0], 0)) {
                        int sparkX = this.baseX + GameUtil.randomSpread(6);
                        Missile spark = new Missile(37, 0, sparkX, GameScreen.cursor.projectiles[0].baseY + GameUtil.randomSpread(6), 0, 0, 0);
                        spark.changeState(3);
                        GameUtil.screen.layerList.addElement(spark);
                        this.takeDamage(20, true);
                    }
                    break;
            }
            if (this.checkCollision(GameScreen.cursor, 0)) {
                GameScreen.cursor.adjustEnergy(range, false);
                if (this.layer != 2 && this.hurtState == 0) {
                    this.hurtState = 1;
                }
            }
        } else if (GameScreen.cursor.layer == 22) {
            // While the cursor is in layer 22 there is no body-contact check, so only its attack
            // types deal damage.
            switch (GameScreen.cursor.type) {
                case 0:
                    // One 300-point hit per approach within radius; the next waits for
                    // hitCooldown to clear.
                    if (!this.hitCooldown) {
                        int dx = GameScreen.cursor.baseX - this.baseX;
                        int dist = GameUtil.distance(dx, GameScreen.cursor.baseY - this.baseY);
                        if (dist < GameScreen.cursor.radius) {
                            this.takeDamage(300, true);
                            this.hitCooldown = true;
                            Missile spark = new Missile(37, 1, this.baseX + GameUtil.randomSpread(6), this.baseY + GameUtil.randomSpread(6), 0, 0, 0);
                            spark.changeState(3);
                            GameUtil.screen.layerList.addElement(spark);
                        }
                    }
                    break;
                case 2:
                    // Deals 20 per tick while attackTimer is above 5, with no distance check.
                    if (GameScreen.cursor.attackTimer > 5) {
                        this.takeDamage(20, true);
                        Missile spark = new Missile(37, 0, this.baseX + GameUtil.randomSpread(6), this.baseY + GameUtil.randomSpread(15), 0, 0, 0);
                        spark.changeState(3);
                        GameUtil.screen.layerList.addElement(spark);
                    }
                    break;
            }
        } else {
            // In any other cursor layer only body contact counts, and being clear of the boss is
            // what re-arms the radius hit.
            if (this.checkCollision(GameScreen.cursor, 0)) {
                GameScreen.cursor.adjustEnergy(range, false);
                if (this.layer != 2 && this.hurtState == 0) {
                    this.hurtState = 1;
                }
            } else {
                this.hitCooldown = false;
            }
        }
    }

    /**
     * Type 1 is the death sequence, types 2 and 3 are the retreat transitions of stages 24 and 25,
     * and type 4 is stage 26's. Types 1 to 3 create their sprites at actionTimer 0 and re-place
     * each one at random around the boss whenever its animation finishes. Type 4 moves all four
     * between two fixed sets of offsets, switching on counter.
     */
    void spawnMinions(int type) {
        int[][] offsets = null;
        int k = 0;
        switch (type) {
            case 1:
                switch (this.actionTimer) {
                    case 0:
                        this.minions = new Animation[4];
                        for (k = 0; k < 3; ++k) {
                            this.minions[k] = new Animation(37, 2);
                            // Three sprites go anywhere within the hitbox width and height around
                            // the boss, and one goes within 5 pixels of it.
                            this.placeMinion(k, this.hitW, this.hitW, this.hitH, this.hitH);
                        }
                        this.minions[3] = new Animation(37, 3);
                        this.placeMinion(3, 5, 5, 5, 5);
                        this.actionTimer = 1;
                        break;
                    default:
                        for (k = 0; k < 4; ++k) {
                            if (this.minions[k].finished) {
                                if (k < 3) {
                                    this.placeMinion(k, this.hitW, this.hitW, this.hitH, this.hitH);
                                } else {
                                    this.placeMinion(3, 5, 5, 5, 5);
                                }
                            }
                        }
                        // At tick 40 the boss's own animation stops. At 50 the sprites are freed,
                        // layer 99 ends the death branch in update, and maxHp is added as score.
                        ++this.actionTimer;
                        if (this.actionTimer >= 40) {
                            this.playing = false;
                        }
                        if (this.actionTimer >= 50) {
                            for (k = 0; k < 4; ++k) {
                                this.minions[k] = null;
                            }
                            this.minions = null;
                            this.setAnimation(99);
                            GameUtil.screen.cursor.addScore(this.maxHp, true);
                        }
                        break;
                }
                break;
            case 2:
                switch (this.actionTimer) {
                    case 0:
                        this.minions = new Animation[4];
                        for (k = 0; k < 4; ++k) {
                            this.minions[k] = new Animation(37, 2);
                            this.placeMinion(k, this.hitW, this.hitW, 0, 40);
                        }
                        this.actionTimer = 1;
                        break;
                    default:
                        for (k = 0; k < 4; ++k) {
                            if (this.minions[k].finished) {
                                this.placeMinion(k, this.hitW, this.hitW, 0, 40);
                            }
                        }
                        ++this.actionTimer;
                        break;
                }
                break;
            case 3:
                switch (this.actionTimer) {
                    case 0:
                        this.minions = new Animation[6];
                        for (k = 0; k < 6; ++k) {
                            if (k < 4) {
                                this.minions[k] = new Animation(37, 2);
                                // An up of -30 puts the first four between 30 and 100 below the
                                // boss, within 30 pixels sideways, and the last two between 50 and
                                // 70 below, within 10 sideways.
                                this.placeMinion(k, 30, 30, -30, 100);
                            } else {
                                this.minions[k] = new Animation(37, 3);
                                this.placeMinion(k, 10, 10, -50, 70);
                            }
                        }
                        this.actionTimer = 1;
                        break;
                    default:
                        for (k = 0; k < this.minions.length; ++k) {
                            if (this.minions[k].finished) {
                                if (k < 4) {
                                    this.placeMinion(k, 30, 30, -30, 100);
                                } else {
                                    this.placeMinion(k, 10, 10, -50, 70);
                                }
                            }
                        }
                        ++this.actionTimer;
                        break;
                }
                break;
            case 4:
                // Offset k goes to minion k / 2. Creation uses the odd entries, for example minion
                // 0 at (+15, -20), and sets counter to 1. Each time minion 0's animation finishes,
                // the four jump to the other set, such as minion 0 at (+23, -5), and counter
                // toggles between 1 and 2.
                offsets = new int[][]{{23, -5}, {15, -20}, {0, -26}, {-17, -18}, {-24, -4}, {-16, 12}, {0, 18}, {16, 10}};
                switch (this.counter) {
                    case 0:
                        this.minions = new Animation[4];
                        for (k = 0; k < this.minions.length; ++k) {
                            this.minions[k] = new Animation(37, 2);
                        }
                        this.counter = 1;
                        for (k = 0; k < offsets.length; ++k) {
                            if (k % 2 != 0) {
                                this.minions[k / 2].baseX = this.baseX + offsets[k][0];
                                this.minions[k / 2].baseY = this.baseY + offsets[k][1];
                            }
                        }
                        break;
                    case 1:
                        if (this.minions[0].finished) {
                            this.counter = 2;
                            for (k = 0; k < offsets.length; ++k) {
                                if (k % 2 == 0) {
                                    this.minions[k / 2].baseX = this.baseX + offsets[k][0];
                                    this.minions[k / 2].baseY = this.baseY + offsets[k][1];
                                }
                            }
                        }
                        break;
                    case 2:
                        if (this.minions[0].finished) {
                            this.counter = 1;
                            for (k = 0; k < offsets.length; ++k) {
                                if (k % 2 != 0) {
                                    this.minions[k / 2].baseX = this.baseX + offsets[k][0];
                                    this.minions[k / 2].baseY = this.baseY + offsets[k][1];
                                }
                            }
                        }
                        break;
                }
                ++this.actionTimer;
                break;
        }
    }

    /**
     * left and right widen x around the boss, and up and down widen y. A negative up, as type 3
     * uses, moves the whole y range below the boss.
     */
    void placeMinion(int idx, int left, int right, int up, int down) {
        this.minions[idx].baseX = GameUtil.randomRange(this.baseX - left, this.baseX + right);
        this.minions[idx].baseY = GameUtil.randomRange(this.baseY - up, this.baseY + down);
    }

    /**
     * Order matters. actionState is written before setAnimation, so stages 21 to 24 choose the
     * animation for the new state, and the timer is cleared afterwards.
     */
    private void setAction(int anim, boolean updateState, int newState, boolean resetFrame) {
        if (updateState) {
            this.actionState = newState;
        }
        this.setAnimation(anim);
        if (resetFrame) {
            this.actionTimer = 0;
        }
    }

    /**
     * Circles four waypoints, (150, 40), (130, 60), (150, 80) and (170, 60), at moveSpeed per tick.
     * Each leg ends once one coordinate reaches its target.
     */
    void patrol() {
        // moveDir must be 0 to 3 for the boss to move. Its default of 0 makes stage 25's first leg
        // head for (150, 40).
        switch (this.moveDir) {
            case 0:
                this.moveTowards(this.baseX, this.baseY, 150, 40, this.moveSpeed);
                if (this.baseY <= 40) {
                    this.moveDir = 1;
                    break;
                }
                break;
            case 1:
                this.moveTowards(this.baseX, this.baseY, 130, 60, this.moveSpeed);
                if (this.baseX <= 130) {
                    this.moveDir = 2;
                    break;
                }
                break;
            case 2:
                this.moveTowards(this.baseX, this.baseY, 150, 80, this.moveSpeed);
                if (this.baseY >= 80) {
                    this.moveDir = 3;
                    break;
                }
                break;
            case 3:
                this.moveTowards(this.baseX, this.baseY, 170, 60, this.moveSpeed);
                if (this.baseX >= 170) {
                    this.moveDir = 0;
                    break;
                }
                break;
        }
    }

    /**
     * dx × speed must stay below 32768 in size, or the shifted product overflows an int. Example
     * at speed 4 with a distance of 28: (-20, -20) gives -187245 on each axis, and >> 16 floors
     * that to -3, while (20, 20) gives 187245 and a step of 2. Steps up and left therefore come
     * out one larger than steps down and right.
     */
    public void moveTowards(int fromX, int fromY, int toX, int toY, int speed) {
        int dx = toX - fromX;
        int dy = toY - fromY;
        int cosA = 0;
        int sinA = 0;
        int dist;
        // step of length speed along (dx, dy), computed in 16.16 fixed point
        if ((dist = GameUtil.distance(dx, dy)) != 0) {
            cosA = (dx << 16) * speed / dist;
            sinA = (dy << 16) * speed / dist;
        }
        this.baseX += cosA >> 16;
        this.baseY += sinA >> 16;
    }

    /**
     * Starts the same animation on every bullet and leaves their positions alone.
     */
    void setBulletsAction(int action) {
        if (this.bullets != null && this.bullets.size() > 0) {
            for (int k = 0; k < this.bullets.size(); ++k) {
                ((Missile) this.bullets.elementAt(k)).startAnimation(action);
            }
        }
    }

    /**
     * Starts the retreat. Layer 11 with a zeroed timer runs each stage's spawnMinions transition,
     * and clearing hurtState and counter keeps a pending flinch or count out of it. bullets is
     * emptied but kept, because the later patterns add to the same Vector.
     */
    void endBattle() {
        this.setAnimation(11);
        this.hurtState = 0;
        this.retreating = true;
        this.actionTimer = 0;
        this.counter = 0;
        if (this.effects != null) {
            this.effects = null;
        }
        if (this.bullets != null && this.bullets.size() > 0) {
            this.bullets.removeAllElements();
        }
    }
}
