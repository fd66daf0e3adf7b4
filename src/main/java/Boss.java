/**
 * An entity of one of three types (its sheet index minus 5) that the player steers with keys,
 * which fires shots through GameUtil.screen.addShot and can launch two timed special attacks. The
 * layer value doubles as its mode: 0, 1 and 20 are normal movement and firing, 21 and 22 are the
 * two attacks, and 3 is the fall that follows when energy reaches zero. update runs once per tick:
 * it counts down timers, handles the current mode and then moves the side parts, while render
 * draws the body, parts, shield and attack effects. The static level chooses how many side parts
 * follow the body and how they are placed. Offsets and shot angles come from attackTable through
 * loadPartFrame, and the static fields level, frame, spriteIndex, shotCooldown and volleyDelay are
 * shared by every instance.
 */
public class Boss extends Animation implements Updatable
{
    /**
     * Caps of energy, the charge timer, score, weapon level and side-part pattern. STRIDE is the
     * number of values per frame in an attackTable row (see loadPartFrame).
     */
    static final int MAX_ENERGY = 120, MAX_TIMER = 600, MAX_SCORE = 999999, MAX_STAGE = 5, MAX_PATTERN_INDEX = 4, STRIDE = 6;
    /**
     * setLevel sets these reload values. A main shot copies shotCooldown into cooldown, and a side
     * volley copies volleyDelay into volleyTimer. Because they are static, the last instance to
     * call setLevel decides them for all instances.
     */
    static int shotCooldown, volleyDelay;
    /**
     * Timer gain per charging update, indexed by type. At 25 per update, the charge goes from 0 to
     * MAX_TIMER (600) in 24 updates.
     */
    static final int[] timerStep = {25, 25, 25};
    /**
     * Indexed by animPhase, which cycles 0 to 2, and doubled before use. Successive main shots
     * therefore start at y offsets of -2, 0 and +2 from the hurt point.
     */
    static final int[] SWAY_OFFSETS = {-1, 0, 1};
    /**
     * In attackTable each row belongs to one type, and each frame holds an x offset, y offset and
     * shot angle for each part. The type 0 row holds five frames of two parts. The type 2 row
     * holds nine values, so its third part in frame 0 reads indices 6 to 8. bombTargets holds two
     * rows of three x,y pairs that type 2's second attack picks from at random.
     */
    static final int[][] spawnTable =
    {
        {150, 100, 500, 300},
        {250, 40, 500, 100},
        {150, 50, 600, 90}
    }, attackTable = {{21, -15, 30, 21, 15, 330, 13, -24, 35, 13, 24, 325, 0, -28, 40, 0, 28, 320, -13, -24, 45, -13, 24, 315, -21, -15, 50, -21, 15, 310}, {16, -20, 0, 16, -3, 0}, {-18, -20, 0, -26, 0, 0, -18, 20, 0}}, bombTargets = {{80, 0, 176, 20, 176, 136}, {0, 40, 0, 156, 60, 176}};
    /**
     * energy stays in 0..120, timer (the charge) in 0..600 and score in 0..999999, each clamped by
     * its add method. attack 22 needs attackCharges above zero.
     */
    int state, energy, timer, attackCharges, score;
    /**
     * Static, so all instances share them. frame and spriteIndex are scratch values that
     * fireAttacks rewrites to pick shot sprites.
     */
    static int level, frame, spriteIndex;
    /**
     * stunTimer, cooldown, volleyTimer and attackTimer count down by one at the start of each
     * update and stop at zero. pressCount counts consecutive horizontal presses for selectPattern.
     */
    int stunTimer, cooldown, animPhase, volleyTimer, pressCount;
    boolean stunned;
    int type;
    Animation[] parts;
    Animation shield;
    int partCount;
    /**
     * Each part's position relative to the body, and its shot angle, as loaded by loadPartFrame.
     */
    int[] offsetX = new int[3], offsetY = new int[3], angle = new int[3];
    /**
     * pattern is the attackTable frame currently applied to the parts. attackTimer and attackPhase
     * pace the shots inside updateAttack.
     */
    int pattern, projectileCount, burstCount, attackTimer, attackPhase;
    boolean charging;
    Animation[] projectiles;
    /**
     * Centre and radius of the expanding ring that drawAttacks draws for type 0's attack 22.
     */
    int originX, originY, radius;
    /**
     * drawAttacks draws nothing while this is false. startAttack sets it and clearAttacks clears
     * it.
     */
    boolean active;

    public
    Boss(int sheet, int animation)
    {
        super(sheet, animation);
        // Three parts always exist; partCount alone decides how many are moved, drawn and fire.
        parts = new Animation[3];
        parts[0] = new Animation();
        parts[1] = new Animation();
        parts[2] = new Animation();
        shield = new Animation(38, 0);
        // initialize derives type from the sheet index set by super, so it must run after the
        // super call.
        initialize();
        return;
    }

    public
    Boss(int sheet, int animation, int x, int y)
    {
        this(sheet, animation);
        // Parts are placed relative to the body, so they are repositioned after the body moves.
        setPosition(x, y);
        updatePartPositions();
        return;
    }

    public
    void reset(int boss, int level, int animation, int state)
    {
        // Uses sheet 5 + boss, so a later sheet-based type lookup agrees with the type assigned on
        // the next line.
        init(5 + boss, 0);
        type = boss;
        setPosition(animation, state);
        // The position is set first because setLevel's setupPart calls place parts relative to
        // baseX and baseY.
        setLevel(level);
        updatePartPositions();
        return;
    }

    public
    int getElapsedTime()
    {
        // Ticks since the screen's last recorded key press, narrowed to int.
        return (int)(GameUtil.ticks - GameUtil.screen.lastPressTick);
    }

    public
    void setState(int state)
    {
        // Requesting the current state changes nothing, so no animation restarts.
        if (this.state == state)
        return;
        // A move between the {0,1} group and the {2,3} group plays transition mode 20, which
        // update replaces with mode 1 once finished. A move within a group goes straight to mode
        // 1. A current state outside 0 to 3 is ignored.
        switch (this.state)
        {
            case 0:
            case 1:
                if (state == 3 || state == 2)
                switchState(state, 20);
                else
                switchState(state, 1);
                break;
            
            case 2:
            case 3:
                if (state == 1 || state == 0)
                switchState(state, 20);
                else
                switchState(state, 1);
                break;
            
        }
        return;
    }

    public
    void initialize()
    {
        type = sheetIndex - 5;
        mirrored = false;
        setLevel(1);
        energy = MAX_ENERGY;
        timer = 0;
        charging = false;
        // clearAttacks ends with setAnimation(1), so the mode is 1 before setAnimation(0) below
        // sets it to 0.
        clearAttacks();
        // These are per-type step sizes. Moving down or right adds velocityY and moving up or left
        // subtracts velocityX. In layer 3 the body also falls by velocityY each update.
        switch (type)
        {
            case 0:
                velocityY = 5;
                velocityX = 5;
                break;
            
            case 1:
                velocityY = 4;
                velocityX = 4;
                break;
            
            case 2:
                velocityY = 6;
                velocityX = 6;
                break;
            
        }
        setPosition(30, 88);
        setAnimation(0);
        // One charge is available for attack 22 until the status panel's icon count replaces it.
        attackCharges = 1;
        return;
    }

    public
    void refill()
    {
        // Restores energy and drops any charge, but keeps level, score and position.
        mirrored = false;
        energy = MAX_ENERGY;
        timer = 0;
        charging = false;
        updatePartPositions();
        return;
    }

    public
    void switchState(int state, int animation)
    {
        // The state must be stored before setAnimation, because mode 1 picks animation 0 or 2 from
        // the state.
        this.state = state;
        setAnimation(animation);
        return;
    }

    public
    void setAnimation(int animation)
    {
        // Defaults to the current animation id, so an unlisted mode such as 99 keeps the current
        // id.
        int request = animId;
        // If the mode already has this value, nothing restarts. For example, switchState(2, 1)
        // while in mode 1 updates the state but leaves animation 0 playing.
        if (animation == layer)
        return;
        switch (animation)
        {
            case 0:
            case 21:
                request = 0;
                break;
            
            case 1:
                if (state == 1 || state == 0)
                request = 0;
                else
                request = 2;
                break;
            
            case 3:
                request = 4;
                break;
            
            case 20:
                request = 1;
                break;
            
            case 22:
                request = 3;
                break;
            
        }
        // layer is the mode that update and drawAttacks switch on. Mode 99 is stored without
        // starting an animation.
        setLayer(animation);
        if (animation != 99)
        startAnimation(request);
        return;
    }

    public
    void update()
    {
        // Countdowns run before any mode handling, so a reload value of N allows one action every
        // N updates.
        if (stunTimer != 0)
        stunTimer = Math.max(0, stunTimer - 1);
        if (cooldown != 0)
        cooldown = Math.max(0, cooldown - 1);
        if (volleyTimer != 0)
        volleyTimer = Math.max(0, volleyTimer - 1);
        if (attackTimer != 0)
        attackTimer = Math.max(0, attackTimer - 1);
        // Charging adds timerStep[type] per update, and addTimer caps the total at MAX_TIMER.
        if (timer < MAX_TIMER && charging)
        addTimer(timerStep[type], true);
        // The stun from adjustEnergy set the status panel to mode 2. When the stun expires, mode 0
        // is restored.
        if (stunned && stunTimer == 0)
        {
            stunned = false;
            GameScreen.statusPanel.setMode(type, 0);
        }
        switch (layer)
        {
            case 20:
            case 0:
            case 1:
                // handleInput can switch the mode to 20 through setState, which the check below
                // then watches.
                handleInput();
                if (layer == 20 && finished)
                setAnimation(1);
                {
                    // The braced block is not governed by the if above, so these key checks run on
                    // every update in these modes. The first two masks both start attack 21 (the
                    // charge toggle), and the third starts attack 22.
                    if (GameScreen.isKeyHeld(262144))
                    {
                        startAttack(21);
                    }
                    else
                    {
                        if (GameScreen.isKeyHeld(32))
                        {
                            startAttack(21);
                        }
                        else
                        {
                            if (GameScreen.isKeyHeld(2048))
                            startAttack(22);
                        }
                    }
                }
                // While charging, the shield tracks the hurt point and no shots fire. Otherwise
                // shots fire only if startAttack did not just move the mode to 21 or 22.
                if (charging)
                {
                    shield.setPosition(hurtX, hurtY);
                    shield.restartIfFinished();
                }
                else
                if (layer < 21)
                fireAttacks(true, true);
                break;
            
            case 3:
                // In falling mode the body drops by velocityY per update. Once baseY passes 186,
                // the screen moves to sub-state 1.
                baseY += velocityY;
                if (baseY > 186)
                {
                    GameUtil.screen.setupSubState(1);
                }
                break;
            
            case 21:
            case 22:
                // During an attack the body still moves, but state, pattern and animation stay as
                // they are.
                moveWithKeys();
                updateAttack(layer);
                break;
            
        }
        // Runs after all mode handling, so the parts follow this update's body position.
        updatePartPositions();
        // Type 0's attack 21 animation is left to end instead of looping.
        if (type != 0 || layer != 21)
        restartIfFinished();
        return;
    }

    public
    void handleInput()
    {
        // When params[0] is zero, movement is off: the press streak is cleared and the state
        // returns to 1.
        if (GameUtil.params[0] != 0)
        {
            // The else-if chain acts on at most one new key per update. Vertical moves are clamped
            // to 5..170, and horizontal moves to 5..170 as well.
            if (GameUtil.screen.isKeyNew(4100))
            {
                setState(0);
                baseY = Math.max(5, baseY - velocityX);
            }
            else
            if (GameUtil.screen.isKeyNew(16640))
            {
                setState(2);
                baseY = Math.min(170, baseY + velocityY);
            }
            else
            if (GameUtil.screen.isKeyNew(32784))
            {
                setState(3);
                baseX = Math.max(5, baseX - velocityX);
                ++pressCount;
                // selectPattern runs once per part. With two parts, a first call that shifts the
                // pattern also zeroes pressCount, so the second call returns the same frame. With
                // no parts, pressCount keeps rising.
                for (int i = 0; i < partCount; ++i)
                loadPartFrame(i, selectPattern(3));
            }
            else
            if (GameUtil.screen.isKeyNew(8256))
            {
                setState(1);
                baseX = Math.min(170, baseX + velocityY);
                ++pressCount;
                for (int i = 0; i < partCount; ++i)
                loadPartFrame(i, selectPattern(1));
            }
        }
        else
        {
            pressCount = 0;
            setState(1);
        }
        return;
    }

    public
    void moveWithKeys()
    {
        // Same clamped movement as handleInput, but without state changes or pattern updates, for
        // use during attacks.
        if (GameUtil.params[0] != 0)
        {
            if (GameUtil.screen.isKeyNew(4100))
            baseY = Math.max(5, baseY - velocityX);
            else
            if (GameUtil.screen.isKeyNew(16640))
            baseY = Math.min(170, baseY + velocityY);
            else
            if (GameUtil.screen.isKeyNew(32784))
            baseX = Math.max(5, baseX - velocityX);
            else
            if (GameUtil.screen.isKeyNew(8256))
            baseX = Math.min(170, baseX + velocityY);
        }
        return;
    }

    public
    void render()
    {
        // Any exception thrown while drawing is caught and ignored, and the rest of this render is
        // skipped.
        try
        {
            // While stunned, the body and parts are drawn only on even stunTimer values, so they
            // blink. The shield is hidden.
            if (stunned)
            {
                if ((stunTimer & 1) == 0)
                {
                    drawSafe();
                    drawParts();
                }
            }
            else
            {
                drawSafe();
                drawParts();
                if (charging)
                shield.drawSafe();
            }
            // Attack effects are drawn whether or not the body is stunned.
            drawAttacks();
        }
        catch (Exception _ex)
        {

        }
        return;
    }

    /**
     * Sets the animation's velocity toward (x, y) at speed moveSpeed, with the x step in velocityX and
     * the y step in velocityY. With speed 10, offset (30, 40) and distance 50, the steps are 6 and
     * 8. A zero distance leaves both at 0. Returns the distance.
     */
    public
    int aimAt(Animation animation, int x, int y)
    {
        animation.velocityY = 0;
        animation.velocityX = 0;
        int wdx, wdy, dist;
        if ((dist = GameUtil.distance((wdx = x - animation.baseX), (wdy = y - animation.baseY))) != 0)
        {
            animation.velocityX = (wdx * animation.moveSpeed) / dist;
            animation.velocityY = (wdy * animation.moveSpeed) / dist;
        }
        return dist;
    }

    public
    void setupPart(int index, int sprite, int animation, int frame)
    {
        // setupPart also resets pattern, so every setLevel call leaves the parts on frame 0.
        parts[index].init(sprite, animation);
        pattern = frame;
        loadPartFrame(index, frame);
        parts[index].setPosition(baseX + offsetX[index], this.baseY + offsetY[index]);
        return;
    }

    public
    void loadPartFrame(int index, int frame)
    {
        // Index = frame * STRIDE + index * 3. For example, type 0 with frame 1 and part 1 reads
        // positions 9 to 11, giving x 13, y 24 and angle 325. When mirrored, only x is negated, to
        // -13.
        offsetX[index] = mirrored ? -attackTable[type][frame * STRIDE + index * 3] : attackTable[type][frame * STRIDE + index * 3];
        offsetY[index] = attackTable[type][frame * STRIDE + index * 3 + 1];
        angle[index] = attackTable[type][frame * STRIDE + index * 3 + 2];
        return;
    }

    public
    void updatePartPositions()
    {
        // For type 2 in mode 21, parts stay where startAttack placed them, so its volleys come
        // from fixed points while the body moves.
        if (type != 2 || layer != 21)
        {
            for (int i = 0; i < partCount; ++i)
            {
                Animation part;
                (part = parts[i]).mirrored = mirrored;
                part.setPosition(baseX + offsetX[i], this.baseY + offsetY[i]);
                part.restartIfFinished();
            }
        }
        return;
    }

    public
    void drawParts() throws Exception
    {
        for (int i = 0; i < partCount; ++i)
        parts[i].drawSafe();
        return;
    }

    /**
     * Only type 0 has more than one frame (0 to 4). pressCount is raised before this call, so
     * every second horizontal press in a row shifts the pattern by one; mirrored, the two directions
     * swap. Types 1 and 2 always get frame 0.
     */
    public
    int selectPattern(int direction)
    {
        switch (type)
        {
            case 0:
                if (mirrored)
                direction = 4 - direction;
                if (direction == 1)
                {
                    if (pressCount > 1)
                    {
                        pattern = Math.min(MAX_PATTERN_INDEX, pattern + 1);
                        pressCount = 0;
                    }
                }
                else
                if (direction == 3)
                if (pressCount > 1)
                {
                    pattern = Math.max(0, pattern - 1);
                    pressCount = 0;
                }
                break;
            
            case 1:
            case 2:
                pattern = 0;
                break;
            
        }
        return pattern;
    }

    public
    void setFlipped(boolean mirrored)
    {
        this.mirrored = mirrored;
        // Offsets are reloaded so the mirrored x sign takes effect at once. Angles are mirrored
        // later, in fireAttacks.
        for (int i = 0; i < partCount; ++i)
        loadPartFrame(i, pattern);
        return;
    }

    public
    void addScore(int amount, boolean increase)
    {
        score = increase ? Math.min(MAX_SCORE, score + amount) : Math.max(0, score - amount);
        return;
    }

    public
    void addTimer(int amount, boolean increase)
    {
        // Subtracting MAX_TIMER always clamps the charge to zero, which is how resetTimer and
        // startAttack clear it.
        timer = increase ? Math.min(MAX_TIMER, timer + amount) : Math.max(0, timer - amount);
        return;
    }

    public
    boolean adjustEnergy(int amount, boolean increase)
    {
        if (increase)
        energy = Math.min(MAX_ENERGY, energy + amount);
        else
        {
            // No damage is taken while stunned, falling (mode 3) or in attack 22. The caller gets
            // false.
            if (stunned || layer == 3 || layer == 22)
            return false;
            energy = Math.max(0, energy - amount);
            // For example, energy 30 minus 50 clamps to 0, and mode 3 starts the fall.
            if (energy == 0)
            {
                setAnimation(3);
            }
            else
            {
                // Any other hit stuns for 10 updates and clears the charge timer. The stun makes
                // render blink and is ended by update.
                GameScreen.statusPanel.setMode(type, 2);
                stunTimer = 10;
                stunned = true;
                timer = 0;
            }
            charging = false;
        }
        return true;
    }

    public
    void nextLevel()
    {
        // level is static, so raising it affects every instance. It stops at MAX_STAGE (5).
        setLevel(level = Math.min(MAX_STAGE, level + 1));
        return;
    }

    public
    void setLevel(int level)
    {
        // Writes the shared static field, not the parameter of the same name.
        Boss.level = level;
        switch (type)
        {
            case 0:
                shotCooldown = 2;
                // Both parts are built even at level 1, where partCount 0 keeps them hidden and
                // silent.
                setupPart(0, 8, 0, 0);
                setupPart(1, 8, 1, 0);
                // A level outside 1 to 5 leaves partCount and volleyDelay at their previous
                // values.
                switch (level)
                {
                    case 1:
                        partCount = 0;
                        break;
                    
                    case 2:
                    case 3:
                        partCount = 2;
                        volleyDelay = 4;
                        break;
                    
                    case 4:
                    case 5:
                        partCount = 2;
                        volleyDelay = 2;
                        break;
                    
                }
                break;
            
            case 1:
                shotCooldown = 2;
                setupPart(0, 9, 0, 0);
                setupPart(1, 9, 0, 0);
                switch (level)
                {
                    case 1:
                        partCount = 0;
                        break;
                    
                    case 2:
                    case 3:
                        partCount = 1;
                        volleyDelay = 3;
                        break;
                    
                    case 4:
                    case 5:
                        partCount = 2;
                        volleyDelay = 3;
                        break;
                    
                }
                break;
            
            case 2:
                shotCooldown = 4;
                // At levels 4 and 5, type 2's parts use animations 3 to 5 instead of 0 to 2.
                switch (level)
                {
                    case 1:
                        partCount = 0;
                        setupPart(0, 10, 0, 0);
                        setupPart(1, 10, 1, 0);
                        setupPart(2, 10, 2, 0);
                        break;
                    
                    case 2:
                    case 3:
                        partCount = 3;
                        setupPart(0, 10, 0, 0);
                        setupPart(1, 10, 1, 0);
                        setupPart(2, 10, 2, 0);
                        volleyDelay = 6;
                        break;
                    
                    case 4:
                    case 5:
                        partCount = 3;
                        setupPart(0, 10, 3, 0);
                        setupPart(1, 10, 4, 0);
                        setupPart(2, 10, 5, 0);
                        volleyDelay = 6;
                        break;
                    
                }
                break;
            
        }
        return;
    }

    public
    void fireAttacks(boolean firstGroup, boolean secondGroup)
    {
        // Advances the sway index once per call, wrapping after 2.
        animPhase = (animPhase + 1) % 3;
        // For each type, level picks the main shot's frame, and for types 1 and 2 also the side
        // shots' sprite index.
        switch (type)
        {
            case 0:
                switch (level)
                {
                    case 1:
                    case 2:
                        frame = 0;
                        break;
                    
                    case 3:
                    case 4:
                        frame = 1;
                        break;
                    
                    case 5:
                        frame = 2;
                        break;
                    
                }
                if (cooldown == 0 && firstGroup)
                {
                    GameUtil.screen.addShot(27, frame, hurtX, hurtY + (SWAY_OFFSETS[animPhase] << 1), mirrored ? 180 : 0);
                    // With shotCooldown 2, the countdown in update gives a shot on every second
                    // update. Type 2's value of 4 gives one on every fourth update.
                    cooldown = shotCooldown;
                }
                if (volleyTimer == 0 && secondGroup)
                {
                    for (int i = 0; i < partCount; ++i)
                    {
                        spriteIndex = 3 + i;
                        // When mirrored, angles are reflected across the vertical and kept within
                        // 0..359. For example, 30 becomes 150 and 330 becomes 540 - 330 = 210.
                        GameUtil.screen.addShot(27, spriteIndex, parts[i].baseX, parts[i].baseY, mirrored ? ((angle[i]) < 180 ? 180 - (angle[i]) : 540 - (angle[i])) : angle[i]);
                    }
                    volleyTimer = volleyDelay;
                }
                break;
            
            case 1:
                switch (level)
                {
                    case 1:
                        frame = 0;
                        break;
                    
                    case 2:
                        frame = 0;
                        spriteIndex = 0;
                        break;
                    
                    case 3:
                        frame = 1;
                        spriteIndex = 0;
                        break;
                    
                    case 4:
                        frame = 1;
                        spriteIndex = 1;
                        break;
                    
                    case 5:
                        frame = 2;
                        spriteIndex = 1;
                        break;
                    
                }
                if (cooldown == 0 && firstGroup)
                {
                    GameUtil.screen.addShot(28, frame, hurtX, hurtY + (SWAY_OFFSETS[animPhase] << 1), mirrored ? 180 : 0);
                    cooldown = shotCooldown;
                }
                if (volleyTimer == 0 && secondGroup)
                {
                    for (int i = 0; i < partCount; ++i)
                    GameUtil.screen.addShot(28, spriteIndex, parts[i].baseX, parts[i].baseY, mirrored ? 180 - (angle[i]) : angle[i]);
                    volleyTimer = volleyDelay;
                }
                break;
            
            case 2:
                switch (level)
                {
                    case 1:
                        frame = 0;
                        break;
                    
                    case 2:
                        frame = 0;
                        spriteIndex = 3;
                        break;
                    
                    case 3:
                        frame = 1;
                        spriteIndex = 3;
                        break;
                    
                    case 4:
                        frame = 1;
                        spriteIndex = 4;
                        break;
                    
                    case 5:
                        frame = 2;
                        spriteIndex = 4;
                        break;
                    
                }
                if (cooldown == 0 && firstGroup)
                {
                    GameUtil.screen.addShot(29, frame, hurtX, hurtY + (SWAY_OFFSETS[animPhase] << 1), mirrored ? 180 : 0);
                    cooldown = shotCooldown;
                }
                if (volleyTimer == 0 && secondGroup)
                {
                    for (int i = 0; i < partCount; ++i)
                    GameUtil.screen.addShot(29, spriteIndex, parts[i].baseX, parts[i].baseY, mirrored ? 180 - (angle[i]) : angle[i]);
                    volleyTimer = volleyDelay;
                }
                break;
            
        }
        return;
    }

    public
    void resetTimer()
    {
        charging = false;
        // Subtracting the full MAX_TIMER always lands on zero.
        addTimer(MAX_TIMER, false);
        return;
    }

    public
    boolean startAttack(int attack)
    {
        if (attack == 21)
        {
            // Each call flips charging. Turning it on just starts the charge. Turning it off
            // before the timer reaches MAX_TIMER discards the charge. Only a release at a full 600
            // continues into the attack.
            charging = !charging;
            if (charging)
            return false;
            if (timer < MAX_TIMER)
            {
                addTimer(MAX_TIMER, false);
                return false;
            }
            addTimer(MAX_TIMER, false);
        }
        else
        if (attack == 22)
        {
            // The charge is dropped even if the attack is then refused for lack of charges.
            charging = false;
            addTimer(MAX_TIMER, false);
        }
        switch (type)
        {
            case 0:
                switch (attack)
                {
                    case 21:
                        attackTimer = 50;
                        attackPhase = 0;
                        break;
                    
                    case 22:
                        if (attackCharges <= 0)
                        return false;
                        // The status panel's removeIcon result becomes the new charge count.
                        attackCharges = GameScreen.statusPanel.removeIcon();
                        projectileCount = 8;
                        projectiles = new Animation[projectileCount];
                        originX = baseX;
                        originY = this.baseY;
                        radius = 15;
                        for (int i = 0; i < projectileCount; ++i)
                        {
                            projectiles[i] = new Animation(27, 5 + i);
                            projectiles[i].setPosition(baseX, this.baseY);
                            projectiles[i].moveSpeed = 10;
                            projectiles[i].heading = i * 45;
                            // Eight directions, 45 degrees apart. The >> 16 turns the fixed-point
                            // product from GameUtil.cos or GameUtil.sin back into whole pixels per
                            // update.
                            projectiles[i].velocityX = projectiles[i].moveSpeed * GameUtil.cos(projectiles[i].heading) >> 16;
                            projectiles[i].velocityY = projectiles[i].moveSpeed * GameUtil.sin(projectiles[i].heading) >> 16;
                        }
                        break;
                    
                }
                break;
            
            case 1:
                switch (attack)
                {
                    case 21:
                        projectileCount = 1;
                        projectiles = new Animation[projectileCount];
                        originX = hurtX;
                        originY = hurtY;
                        projectiles[0] = new Animation(28, 3);
                        projectiles[0].setPosition(originX, originY);
                        projectiles[0].velocityY = 0;
                        projectiles[0].velocityX = 0;
                        projectiles[0].moveSpeed = 0;
                        projectiles[0].heading = 0;
                        projectiles[0].mirrored = mirrored;
                        attackTimer = 50;
                        attackPhase = 0;
                        break;
                    
                    case 22:
                        if (attackCharges <= 0)
                        return false;
                        attackCharges = GameScreen.statusPanel.removeIcon();
                        projectileCount = 3;
                        projectiles = new Animation[projectileCount];
                        attackTimer = 10;
                        // Used here as a spacing of 69, giving x = (i+1)*69 - 34, which is 35, 104
                        // and 173.
                        attackPhase = 69;
                        for (int i = 0; i < projectileCount; ++i)
                        {
                            projectiles[i] = new Animation(28, 4);
                            // The random speed goes into velocityX, the only component updateAttack
                            // applies, so these projectiles move horizontally only.
                            projectiles[i].setPosition((i + 1) * attackPhase - (attackPhase >> 1), 104);
                            projectiles[i].moveSpeed = projectiles[i].velocityX = GameUtil.randomSpeed(4);
                            projectiles[i].velocityY = 0;
                            projectiles[i].heading = 0;
                            projectiles[i].seekFrame(-1);
                        }
                        break;
                    
                }
                break;
            
            case 2:
                switch (attack)
                {
                    case 21:
                        // At level 1 partCount is normally 0. The three parts are shown and placed
                        // only for this attack, and updateAttack hides them again.
                        if (level == 1)
                        {
                            partCount = 3;
                            loadPartFrame(0, 0);
                            loadPartFrame(1, 0);
                            loadPartFrame(2, 0);
                            parts[0].setPosition(baseX + offsetX[0], this.baseY + offsetY[0]);
                            parts[1].setPosition(baseX + offsetX[1], this.baseY + offsetY[1]);
                            parts[2].setPosition(baseX + offsetX[2], this.baseY + offsetY[2]);
                        }
                        attackTimer = 40;
                        // Side volleys fire when attackPhase reaches 0, and updateAttack sets it
                        // back to 2 after each one.
                        attackPhase = 2;
                        break;
                    
                    case 22:
                        if (attackCharges <= 0)
                        return false;
                        attackCharges = GameScreen.statusPanel.removeIcon();
                        // Starting at phase 0 and resetting to 3 gives a volley at timer values
                        // 29, 26, and so on down to 2, which makes 10 volleys.
                        attackTimer = 30;
                        attackPhase = 0;
                        break;
                    
                }
                break;
            
        }
        // active makes drawAttacks draw. The mode 21 or 22 makes update route to updateAttack.
        active = true;
        setAnimation(attack);
        return true;
    }

    public
    void clearAttacks()
    {
        // setAnimation(1) at the end returns to normal mode, but it restarts nothing if the mode
        // is already 1.
        for (int i = 0; i < projectileCount; ++i)
        projectiles[i] = null;
        projectiles = null;
        projectileCount = 0;
        radius = 0;
        originY = 0;
        originX = 0;
        active = false;
        attackTimer = 0;
        attackPhase = 0;
        setAnimation(1);
        return;
    }

    public
    void updateAttack(int attack)
    {
        switch (type)
        {
            case 0:
                switch (attack)
                {
                    case 21:
                        // attackTimer starts at 50 and is decremented before this runs. Odd values
                        // from 49 down to 1 each fire a shot, giving 25 shots, and at 0 the attack
                        // ends.
                        if (attackTimer == 0)
                        {
                            clearAttacks();
                            break;
                        }
                        if ((attackTimer & 1) != 0)
                        {
                            // & 7 wraps the phase through 0..7, so the shot frames run 13 to 20
                            // and repeat.
                            attackPhase = (attackPhase + 1) & 7;
                            GameUtil.screen.addShot(27, 13 + attackPhase, hurtX, hurtY, mirrored ? 180 : 0);
                        }
                        break;
                    
                    case 22:
                        // allDone is decided before a projectile is marked 99 in this pass. The
                        // attack therefore clears on the update after the last projectile fails
                        // GameUtil.inRect.
                        int allDone = 1;
                        for (int i = 0; i < projectileCount; ++i)
                        {
                            if (projectiles[i].layer != 99)
                            {
                                projectiles[i].setPosition(projectiles[i].baseX + projectiles[i].velocityX, projectiles[i].baseY + projectiles[i].velocityY);
                                allDone = 0;
                                if (!GameUtil.inRect(projectiles[i].baseX, projectiles[i].baseY, -20, -20, 248, 216))
                                projectiles[i].layer = 99;
                            }
                        }
                        // The ring in drawAttacks grows by 11 pixels per update from its start
                        // radius of 15.
                        radius += 11;
                        if (allDone != 0)
                        clearAttacks();
                        break;
                    
                }
                break;
            
            case 1:
                switch (attack)
                {
                    case 21:
                        if (attackTimer > 0)
                        {
                            projectiles[0].setPosition(hurtX, hurtY);
                            // While the timer runs, frame 4 or later jumps back to 2, so frames 2
                            // and 3 repeat. Afterwards the animation plays on, and the attack
                            // clears when it finishes.
                            if (projectiles[0].frameNo >= 4)
                            projectiles[0].seekFrame(2);
                        }
                        else
                        {
                            projectiles[0].setPosition(hurtX, hurtY);
                            if (projectiles[0].finished)
                            clearAttacks();
                        }
                        break;
                    
                    case 22:
                        if (attackTimer > 0)
                        {
                            for (int i = 0; i < projectileCount; ++i)
                            {
                                projectiles[i].setPosition(projectiles[i].baseX + projectiles[i].velocityX, projectiles[i].baseY);
                                projectiles[i].restartIfFinished();
                            }
                        }
                        else
                        clearAttacks();
                        break;
                    
                }
                break;
            
            case 2:
                // Both type 2 attacks share this per-update countdown, which clamps at zero.
                attackPhase = Math.max(0, attackPhase - 1);
                switch (attack)
                {
                    case 21:
                        // The main gun keeps its normal rate during the attack, but the regular
                        // side volley is suppressed.
                        fireAttacks(true, false);
                        if (attackTimer > 0)
                        {
                            if (attackPhase == 0)
                            {
                                GameUtil.screen.addShot(29, 5, parts[0].baseX, parts[0].baseY, mirrored ? 180 : 0, 16, 30);
                                GameUtil.screen.addShot(29, 6, parts[1].baseX, parts[1].baseY, mirrored ? 180 : 0, 16, 30);
                                GameUtil.screen.addShot(29, 7, parts[2].baseX, parts[2].baseY, mirrored ? 180 : 0, 16, 30);
                                attackPhase = 2;
                            }
                        }
                        else
                        {
                            // At the end, parts snap back to their body offsets, and level 1 hides
                            // them again.
                            parts[0].setPosition(baseX + offsetX[0], this.baseY + offsetY[0]);
                            parts[1].setPosition(baseX + offsetX[1], this.baseY + offsetY[1]);
                            parts[2].setPosition(baseX + offsetX[2], this.baseY + offsetY[2]);
                            if (level == 1)
                            partCount = 0;
                            clearAttacks();
                        }
                        break;
                    
                    case 22:
                        if (attackTimer > 0)
                        {
                            if (attackPhase == 0)
                            {
                                // left*2 and left*2+1 pick the x and y of one bombTargets pair.
                                int left = GameUtil.randomInt(3);
                                // The left-row shots head at 225 and the right-row shots at 45,
                                // both with the same two extra addShot arguments as the attack 21
                                // volley.
                                GameUtil.screen.addShot(29, 10 + GameUtil.randomInt(2), bombTargets[0][left * 2], bombTargets[0][left * 2 + 1], 225, 16, 30);
                                int right = GameUtil.randomInt(3);
                                GameUtil.screen.addShot(29, 8 + GameUtil.randomInt(2), bombTargets[1][right * 2], bombTargets[1][right * 2 + 1], 45, 16, 30);
                                attackPhase = 3;
                            }
                        }
                        else
                        clearAttacks();
                        break;
                    
                }
                break;
            
        }
        return;
    }

    public
    void drawAttacks() throws Exception
    {
        // Nothing is drawn outside an attack, because clearAttacks leaves no projectiles.
        if (!active)
        return;
        for (int i = 0; i < projectileCount; ++i)
        projectiles[i].drawSafe();
        switch (type)
        {
            case 0:
                switch (layer)
                {
                    case 22:
                        // drawArc takes a bounding box, so the circle is drawn from the centre
                        // minus the radius with a width of twice the radius. For example, radius
                        // 15 gives an inner circle of radius 13 in a 26-pixel box.
                        int innerR = radius - 2;
                        GameScreen.currentGraphics.setColor(10747895);
                        GameScreen.currentGraphics.drawArc(originX - innerR, originY - innerR, innerR << 1, innerR << 1, 0, 360);
                        int outerR = radius;
                        GameScreen.currentGraphics.setColor(173065215);
                        GameScreen.currentGraphics.drawArc(originX - outerR, originY - outerR, outerR << 1, outerR << 1, 0, 360);
                        break;
                    
                }
                break;
            
            case 1:
                switch (layer)
                {
                }
                break;
            
            case 2:
                switch (layer)
                {
                }
                break;
            
        }
        return;
    }
}
