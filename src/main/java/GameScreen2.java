/**
 * Runs the single-player training drills: it loads a level's tables from packed resource data,
 * builds the target actors for the chosen course mode, and drives a state machine of swing, pause,
 * results and loading phases from update. loadStep walks runStep through numbered loading steps
 * until it returns -1, then loadLevel reads the mode's level block and spawns the player, ball and
 * targets. Each frame, update dispatches on state and mode, while onContact and onBounce change
 * totalScore, the combo and lap progress; once resultKind leaves -1 the round moves to RESULTS.
 * Nearly all state is static and shared by every method, and pauseGame and resumeGame save and
 * restore the phase and shift running timers so that paused ticks are not counted.
 */
public final class GameScreen2
    extends GameScreen
{
    private static int[] playerPalette;
    /**
     * Amount scoreBank() subtracts on each call; update sets it to 200 when the results phase
     * starts.
     */
    private static int scoreStep;
    /**
     * Part of roundScore not yet counted up on the results panels. It starts equal to roundScore
     * and falls by scoreStep on each scoreBank() call. While it is above 0, the results show
     * bestBefore and the new-best blink is held back.
     */
    private static int scoreBank;
    /**
     * Pause record: {tick when paused, state to return to, delay in ticks, pause type}. A negative
     * delay never times out, so only a key branch of update can end that pause. Type 0 shows the
     * ring view and type 1 a message box.
     */
    private static int[] pauseState;
    /**
     * Text drawn by a type 1 pause. pauseGame sets it to null, so showMessage must assign it after
     * calling pauseGame, which it does.
     */
    private static String message;
    public static SpriteFont messageFont;
    /**
     * Message layout: {text anchor, y, font style, message type}. The type decides how the pause
     * branch of update reacts to keys.
     */
    private static int[] messageLayout;
    /**
     * Passed on to GameUtil.drawSlideFrame. showMessage sets it to false after its pauseGame call
     * has set it to true, and resumeGame sets it back to true.
     */
    private static boolean messageVisible;
    /**
     * Message box: {height, first colour, second colour}, passed on to GameUtil.drawSlideFrame.
     */
    private static int[] messageSize;
    // Screen position of the hit effect sprite.
    private static int touchX;
    private static int touchY;
    /**
     * Index into tipIds of the tutorial text shown; update sets it to -1 just before the first
     * showNextTip call.
     */
    private static int tipIndex;
    // Set when the player accepted the tutorial prompt.
    private static boolean confirmed;
    // Set for the first level load to show the tutorial prompt.
    private static boolean firstLevelPending;
    /**
     * String ids of the tutorial texts, filled by loadLevel for level 0 only and null on every
     * other level.
     */
    private static short[] tipIds;
    /**
     * Soft key values passed on to GameUtil.drawSoftKeys. A leftSoftKey of 31 is the in-game
     * default, and update draws the soft keys during a pause or message only while leftSoftKey
     * differs from 31.
     */
    private static boolean softKeyBar;
    private static int leftSoftKey;
    private static int rightSoftKey;
    /**
     * Main drill sprite bank, loaded in runStep step 17; target, gauge, marker and panel frames
     * are all drawn from it, so it must be loaded before loadStep finishes.
     */
    private static SpriteFont spriteBank;
    static SpriteFont auxBank;
    /**
     * Hit effect animation, taken from GameUtil.obtainPanel and locked at the end of loading;
     * showHitEffect restarts it and update draws it until it finishes.
     */
    private static Animation hitEffect;

    /**
     * Course mode values held in mode. setMode maps every value above INVASION to LEVEL, which
     * update's mode switch sends to its default branch.
     */
    private interface CourseMode
    {

        public static final byte EXTRA = 0;
        public static final byte SCORE = 1;
        public static final byte CAMP = 2;
        public static final byte ATTACK = 3;
        public static final byte INVASION = 4;
        public static final byte LEVEL = 5;
    }


    /**
     * Values of state. update switches on it each frame; any other value, such as the initial -1,
     * matches no case there.
     */
    private interface GamePhase
    {

        public static final int SWING = 0;
        public static final int RACE = 1;
        public static final int PAUSE = 2;
        public static final int RESULTS = 3;
        public static final int LOADING = 4;
    }


    /**
     * Current level index. setLevel clamps it to the highest unlocked level and to levelCount - 1;
     * it also indexes bestScores and the level offset tables.
     */
    private static byte level;
    public static byte mode;
    // Highest unlocked level of the current mode.
    public static byte unlockedLevel;
    /**
     * Number of levels in the current mode; setMode sets it to 5 for each of the five drill modes.
     */
    private static byte levelCount;
    /**
     * EXTRA attempt cycle: 0 prepares an attempt, 1 runs updateServeInput, 2 follows the ball
     * until it settles.
     */
    private static int playStep;
    static int state;
    /**
     * Round outcome: -1 while playing, 0 for a win, 1 for a loss. Any value other than -1 makes
     * the next SWING frame freeze the player and enter RESULTS.
     */
    private static int resultKind;
    /**
     * Ball speed at the last contact, from MovingActor.speedOf; SCORE target hits compare it with
     * 18500 and scale the push-back with it.
     */
    private static int currentSpeed;
    /**
     * resumeGame moves this forward by each pause's length, so paused time never counts towards
     * elapsed time in SCORE mode.
     */
    private static int startTick;
    /**
     * Tick at which the round ended; SCORE uses finishTick - startTick for the time bonus and the
     * shown time.
     */
    private static int finishTick;
    private static int comboCount;
    /**
     * Attempts not yet used. EXTRA takes one at the start of each attempt, CAMP and INVASION take
     * one on every launch frame, and a negative value in those two modes ends the round. The score
     * panel shows maxAttempts minus this value, counting negatives as 0.
     */
    private static int attemptsLeft;
    /**
     * Wrong-marker touches in ATTACK; each one adds 3 seconds on the results screen.
     */
    private static int penaltyCount;
    private static int totalScore;
    /**
     * Final score of the round, compared with bestScores[level] and stored there when it is
     * higher.
     */
    private static int roundScore;
    /**
     * Best score of the level as it was before this round, read as the results phase starts, so a
     * new best can be spotted.
     */
    private static int bestBefore;
    /**
     * Next step index for runStep; loadStep turns it into a percentage out of 22.
     */
    public static int loadProgress;
    // Scratch buffers to avoid per-frame allocations.
    private static final int[] tmpPoint = new int[2];
    private static final int[] tmpPosition = new int[3];
    private static final int[] tmpRect = new int[4];
    // Per-mode unlock progress across all courses.
    public static byte[] unlockedLevels;
    // Best scores per level of the current mode.
    public static int[] bestScores;
    static byte[] drillNameIds;
    /**
     * Score needed to win in EXTRA, CAMP and INVASION; below it when attempts run out, resultKind
     * becomes 1.
     */
    private static short targetScore;
    /**
     * Ticks allowed for the current ATTACK lap, copied from lapRows by setupLap.
     */
    private static short timeLimit;
    private static short maxAttempts;
    /**
     * Points per hit: added to the ring points in EXTRA and given for each moving-target hit in
     * SCORE.
     */
    private static short basePoints;
    /**
     * Points added per combo step in CAMP and INVASION. ATTACK also reads a value into it, but
     * scoring only uses it in those two modes.
     */
    private static short comboBonus;
    // Enables the in-game score panel.
    private static boolean introShown;
    /**
     * Machine parameters: {launch cooldown in ticks after loadMachine scales it, minimum and maximum
     * launch speed, launch x, y, z}.
     */
    private static short[] machineParams;
    /**
     * Weighted landing rows {percent weight, x1, z1, x2, z2}; tryLaunch passes them to
     * pickWeightedBox to choose where a launched ball lands.
     */
    private static short[][] landingBoxes;
    /**
     * Tick of the last launch, or -1 before the first one; resumeGame shifts it past pauses.
     */
    private static int cooldownStart;
    /**
     * Launch gauge animation (spriteBank entry 30), created at the end of loading only when
     * machineParams was loaded; tryLaunch advances it and launches on frame 5.
     */
    private static Animation gauge;
    /**
     * Points per average speed unit in the EXTRA bonus.
     */
    private static short pointsPerUnit;
    /**
     * Ring target radius. It is also the world Y of the ring centre, since onContact measures the
     * hit point from Y = ringRadius.
     */
    private static short ringRadius;
    private static short rivalWidth;
    private static short rivalHeight;
    /**
     * Number of scoring rings; ringPoints has this many entries, index 0 being the centre.
     */
    private static short ringCount;
    private static short[] ringPoints;
    /**
     * Number of patrol rows in ringPatrols and rivalPatrols; each ring hit moves targetRow one row
     * on.
     */
    private static short targetRowCount;
    /**
     * Per-row patrols of six values, passed to MovingActor.setBounds, the sixth turned into a flag
     * by comparing it with 1.
     */
    private static short[][] ringPatrols;
    private static short[][] rivalPatrols;
    /**
     * Set when the ball hits the rival in the current attempt; the EXTRA attempt reset clears it.
     */
    private static boolean rivalHit;
    /**
     * Row of ringPatrols and rivalPatrols used by the current ring target and rival.
     */
    private static int targetRow;
    // Target objects of mode 0.
    private static MovingActor ringTarget;
    /**
     * Rival actor of the current row, or null when that row's fifth rival value is negative.
     */
    private static MovingActor rival;
    /**
     * Sum of per-hit speeds in the unit chosen by savedOptions[4]; divided by hitCounter for the
     * EXTRA bonus.
     */
    private static int totalSpeed;
    /**
     * Counts ring hits. It divides totalSpeed for the average, and a zero count yields an
     * average of 0.
     */
    private static int hitCounter;
    // Hit point of the last successful ring hit, {x, y, z}.
    private static int[] lastHitPoint;
    /**
     * Ring index of the last hit, 0 for the centre; drawRingView picks its rating text from it.
     */
    private static int lastRingIndex;
    /**
     * Number of moving targets that must be stopped to win SCORE; targetsLeft starts from it.
     */
    private static short targetGoal;
    /**
     * Per-mille rate at which ball speed pushes a moving target back along Z.
     */
    private static short pushBackRate;
    private static short fastHitBonus;
    /**
     * SCORE time bonus is timeBase - timeFactor * elapsed seconds, never below 0.
     */
    private static short timeBase;
    private static short timeFactor;
    /**
     * X position for each of the three movingTargets slots.
     */
    private static short[] laneX;
    private static short movingTargetW;
    private static short movingTargetH;
    /**
     * SCORE spawn rows {start z, z speed}; a random row is chosen for each new target.
     */
    private static short[][] spawnRows;
    // Active moving targets for the SCORE mode; null entries are free slots.
    private static MovingActor[] movingTargets;
    /**
     * Hits taken by the target in each movingTargets slot; reset whenever a slot is filled or
     * cleared.
     */
    private static int[] targetHits;
    /**
     * Targets still to be stopped in SCORE; the panel shows it against targetGoal, and reaching 0
     * wins.
     */
    private static int targetsLeft;
    private static int fastHits;
    // Bonus table rows.  Each: {x, z, width, height, frame, animation,
    // points}.
    private static short[][] bonusTable;
    /**
     * Value read from CAMP and INVASION level data after the machine block.
     */
    private static int bonusKind;
    /**
     * Row of bonusTable used by the current bonus target. tryLaunch moves it on before each spawn,
     * so the first spawn uses row 1 and row 0 comes back only after the table wraps.
     */
    private static int bonusIndex;
    // Active bonus target in modes 2 and 4.
    private static MovingActor bonusTarget;
    static SpriteFont bonusFont;
    /**
     * Bonus animation, started with the row's animation on each spawn; update advances it and
     * drawDrill paints it only once the bonus target is done, and its end allows the next launch.
     */
    static Animation bonusSprite;
    /**
     * Finish bar colour once every marker of the lap is cleared; pendingColor is used before that.
     */
    private static int clearedColor;
    private static int pendingColor;
    /**
     * Marker size values; setupLap passes entries 3, 2 and 4 to setSize.
     */
    private static short[] markerBox;
    /**
     * Finish line {x, y, z, size values}; setupLap passes entries 4, 3 and 5 to setSize.
     */
    private static short[] finishBox;
    /**
     * Per lap: {time limit in ticks, marker count}.
     */
    private static short[][] lapRows;
    private static short[][][] lapBoxes;
    /**
     * True while the player is in contact with a wrongly touched marker; it blocks further penalty
     * counts until update sees the player leave it.
     */
    private static boolean penaltyActive;
    // Markers of mode 3, to be reached in order.
    private static MovingActor[] markers;
    /**
     * Finish line actor (kind 14), replaced by a new one on every setupLap call.
     */
    private static MovingActor finishLine;
    /**
     * True once every marker of the lap is removed; only then does touching the finish line count.
     */
    private static boolean lapCleared;
    private static int lapIndex;
    /**
     * Laps that ran out of time. The first three timeouts show a message and restart the lap; the
     * fourth loses the round.
     */
    private static int timeoutCount;
    /**
     * Ticks spent on all laps so far; setupLap adds each lap's time and the finish adds the last
     * one.
     */
    private static int lapTimeTotal;
    /**
     * Tick at which the current lap timer started, or -1 while it is stopped; update restarts it
     * on the next ATTACK frame.
     */
    private static int lapStart;
    /**
     * Tick when the last lap finished; drawDrill freezes the countdown at it once resultKind is
     * set.
     */
    private static int lapEnd;
    /**
     * Index in markers of the wrongly touched marker, or -1 after the player has left it.
     */
    private static int wrongMarker;
    /**
     * Last filled index of the used-row list in setupLap; -1 means empty.
     */
    private static int lastUsedRow;
    // First remaining lap marker.
    private static int nextMarker;

    static 
    {
        // -1 for state, level and mode means none chosen yet; setMode and setLevel give real
        // values before a level loads.
        state = -1;
        level = -1;
        mode = -1;
        drillNameIds = (new byte[] {
            31, 32, 33, 34, 35
        });
        playerPalette = null;
        scoreStep = 0;
        scoreBank = 0;
        pauseState = new int[4];
        messageLayout = new int[4];
        messageSize = new int[3];
        touchX = -1;
        touchY = -1;
        playStep = -1;
        resultKind = -1;
        currentSpeed = 0;
        penaltyCount = 0;
        totalScore = 0;
        roundScore = 0;
        bestBefore = 0;
        loadProgress = 0;
        unlockedLevels = new byte[5];
        bestScores = new int[5];
        cooldownStart = -1;
        lastHitPoint = new int[3];
        lastRingIndex = 0;
        lastUsedRow = -1;
        nextMarker = -1;
    }

    /**
     * Reads count shorts starting at short index offset. Shifting the index left by 1 turns it
     * into a byte offset, so index 3 reads bytes 6 and 7. Returns the short index after the last
     * one read, letting callers chain blocks.
     */
    private static int readShorts(short dst[], int count, byte buf[], int offset)
    {
        for (int i = 0; i < count; i++)
            dst[i] = GameUtil.readShort(buf, (offset++) << 1);

        return offset;
    }

    /**
     * Machine block layout: six parameters, a row count, then that many rows of five shorts. Returns
     * the offset after the block.
     */
    private static int loadMachine(byte buf[], int offset)
    {
        machineParams = new short[6];
        offset = readShorts(machineParams, 6, buf, offset);
        // Scales the first parameter by 18/1000, the same factor the tick-to-second conversions
        // divide by. For example, 2500 becomes 45, which tryLaunch then compares against elapsed
        // ticks.
        machineParams[0] = (short)(machineParams[0] * 18 / 1000);
        // The row count is read inline, and loadBoxRows then reads five shorts per row.
        int count = GameUtil.readShort(buf, (offset++) << 1);
        landingBoxes = new short[count][5];
        offset = loadBoxRows(buf, offset, landingBoxes);
        return offset;
    }

    /**
     * Fills every row of a table the caller has already sized with five shorts each, and returns
     * the short index after the last row.
     */
    private static int loadBoxRows(byte buf[], int offset, short[][] table)
    {
        for (int i = 0; i < table.length; i++)
        {
            offset = readShorts(table[i], 5, buf, offset);
        }

        return offset;
    }

    /**
     * Drops every per-level table. loadLevel calls this before reading the new level, and
     * resetRound calls it on exit.
     */
    private static void clearLevelTables()
    {
        machineParams = null;
        landingBoxes = null;
        ringPoints = null;
        ringPatrols = null;
        rivalPatrols = null;
        laneX = null;
        spawnRows = null;
        bonusTable = null;
        markerBox = null;
        finishBox = null;
        lapRows = null;
        lapBoxes = null;
    }

    /**
     * themeId 3 sets the court theme used in runStep; step 13 maps it to net frame set 2.
     */
    public GameScreen2()
    {
        super(16);
        themeId = 3;
    }

    /**
     * Releases everything the drill loaded so that the next load starts from nothing: fonts,
     * sprites, actors, string table 3 and the level tables. The sheets of bonusSprite and
     * MovingActor.sharedSprite are cleared before the references are dropped. runStep steps 17 and
     * 19 test for null, so after this they load again.
     */
    static void resetRound()
    {
        loadProgress = 0;
        bonusFont = null;
        if (bonusSprite != null)
            bonusSprite.sheet = null;
        bonusSprite = null;
        if (MovingActor.sharedSprite != null)
            MovingActor.sharedSprite.sheet = null;
        MovingActor.sharedSprite = null;
        GameUtil.battleState = null;
        messageFont = null;
        clearAllRefs();
        spriteBank = null;
        auxBank = null;
        gauge = null;
        GameUtil.releaseStrings(3);
        playerOne = null;
        ball = null;
        hitEffect = null;
        ringTarget = null;
        rival = null;
        bonusTarget = null;
        movingTargets = null;
        targetHits = null;
        clearLevelTables();
        GameUtil.clearPool();
        GameUtil.resetSlide();
        GameUtil.collectGarbage();
    }

    /**
     * Speed is measured from the ball velocity at contact. Speed-dependent scoring in
     * onContact reads currentSpeed.
     */
    public final void onSwingContact(Driver player)
    {
        player.clearState();
        currentSpeed = MovingActor.speedOf(ball.velX, ball.velY, ball.velZ, 12);
    }

    /**
     * Bounce texts appear only in SWING. In EXTRA the text goes over the ring target on the second
     * bounce of an actor whose attempt has not hit the ring; in CAMP and INVASION it goes over the
     * bonus target and breaks the combo.
     */
    public final void onBounce(MovingActor actor, int x, int y, int z)
    {
        if (state != GamePhase.SWING)
            return;

        switch (mode)
        {
        case CourseMode.EXTRA:
            // A rival hit sets rivalHit, which suppresses this text for the rest of the attempt.
            if (actor.bounceCount == 2 && !actor.done && !rivalHit)
            {
                aimAt(tmpPoint, ringTarget);
                GameUtil.addPopup(GameUtil.findString(3, 13), GameUtil.smallFont, 1, tmpPoint[0], tmpPoint[1], 12, 0);
            }
            break;

        case CourseMode.CAMP:
        case CourseMode.INVASION:
            // This branch reads bonusTarget, so that field must be set in CAMP and INVASION. A bounce
            // of the ball breaks the combo.
            if (!bonusTarget.done && actor.bounceCount == 2 && actor == ball)
            {
                aimAt(tmpPoint, bonusTarget);
                GameUtil.addPopup(GameUtil.findString(3, 13), GameUtil.smallFont, 4, tmpPoint[0], tmpPoint[1], 12, 0);
                comboCount = 0;
            }
            break;
        }
    }

    /**
     * Runs one loading step per call and returns a percentage while loading continues. Example:
     * loadProgress 12 returns 11 * 100 / 22 = 50. When runStep returns -1, it switches to SWING,
     * shows the opening message, loads the level and prepares the hit effect and gauge, then
     * returns -1.
     */
    public static int loadStep()
    {
        // runStep returns -1 only after step 22 and once 3000 ms have passed since startTime,
        // which is set at step 3.
        int step = runStep(loadProgress);

        if (step == -1)
        {
            state = GamePhase.SWING;

            // The first visit to level 0 shows the tutorial prompt as a type 1 message with no
            // timeout and loads level 0. The else branch shows the level banner and loads only
            // levels other than 0.
            if (level == 0 && firstLevelPending)
            {
                firstLevelPending = false;
                leftSoftKey = 5;
                rightSoftKey = 6;
                softKeyBar = true;

                // Type 1 makes the PAUSE branch of update wait for a key: mask 0x50020 sets
                // confirmed, and mask 0x20000 returns to LOADING.
                showMessage(GameUtil.findString(3, 37), -1, GameUtil.bannerSprite, 0, 3, 175, 1);
                // Overrides the box colour that showMessage has just set.
                messageSize[1] = 0x7f7f7f;
                loadLevel(mode, level);
            } else
            {
                leftSoftKey = 31;
                rightSoftKey = -1;
                softKeyBar = false;

                // Level banner as a type 4 message for 40 ticks; type 4 swaps the text to string
                // 72 halfway through, at tick offset 20.
                showMessage((new StringBuffer()).append(GameUtil.findString(3, 15)).append("  ").append(level + 1).toString(), 40, GameUtil.textFont, 0, 3, 175, 4);
                if (level != 0)
                {
                    loadLevel(mode, level);
                }

                introShown = true;
            }

            // Locking the panel keeps the pool from handing it out again while the drill uses it.
            GameUtil.lockObject(hitEffect = GameUtil.obtainPanel());
            // Only SCORE, CAMP and INVASION load a machine block, so only they get a gauge;
            // tryLaunch and drawDrill need it there.
            if (machineParams != null)
            {
                gauge = new Animation(spriteBank, 30, -1);
                gauge.setStep(-1, false);
            }
            // Step 17 may not have run yet, and the drill cannot draw without spriteBank, so it is
            // forced here.
            if (spriteBank == null)
            {
                runStep(17);
            }

            return -1;
        } else
        {
            loadProgress++;

            // Loading messages and the drill read string table 3, so step 19 is forced early when
            // it is missing.
            if (GameUtil.stringTables[3] == null)
            {
                runStep(19);
            }

            // Setting startTime here starts the 3000 ms minimum that runStep checks for steps
            // above 22.
            if (loadProgress == 3)
            {
                GameUtil.startTime = System.currentTimeMillis();
            }

            return (loadProgress - 1) * 100 / 22;
        }
    }

    /**
     * Clamps the requested level to min(unlockedLevel, levelCount - 1). Example: unlockedLevel 5
     * with 5 levels allows up to 4, so asking for 4 gives 4. Level 0 arms the tutorial prompt, and
     * confirmed is cleared so an old answer is not reused.
     */
    public static void setLevel(byte requested)
    {
        byte effectiveLevel = (byte)Math.min(unlockedLevel, levelCount - 1);
        if (requested > effectiveLevel)
            level = effectiveLevel;
        else
            level = requested;

        confirmed = false;
        if (level == 0)
            firstLevelPending = true;
    }

    /**
     * Unlocks one more level only when the finished level is the highest unlocked one. Example:
     * unlockedLevel 2 and level 2 gives 3, while replaying level 1 leaves 2. The value is then
     * stored per mode.
     */
    private static void recordUnlock()
    {
        if (unlockedLevel < levelCount && unlockedLevel == level)
            unlockedLevel++;
        unlockedLevels[mode] = unlockedLevel;
    }

    /**
     * Selects the mode, sets its level count, loads or clears best scores, and reads the mode's
     * unlock progress from unlockedLevels.
     */
    public static void setMode(byte newMode)
    {
        if (newMode > CourseMode.INVASION)
            mode = CourseMode.LEVEL;
        else
            mode = newMode;

        switch (newMode)
        {
        default:
            break;

        case CourseMode.EXTRA:
            levelCount = 5;
            break;

        case CourseMode.SCORE:
            levelCount = 5;
            break;

        case CourseMode.CAMP:
            levelCount = 5;
            break;

        case CourseMode.ATTACK:
            levelCount = 5;
            break;

        case CourseMode.INVASION:
            levelCount = 5;
            break;
        }
        // Outside a career, best scores come from save slot 8 + mode, or start from zero when that
        // slot is empty.
        if (!GameUtil.careerMode)
            if (GameUtil.checkRecord(8 + mode))
                GameUtil.saveLoad(false, 8 + mode);
            else
                bestScores = new int[5];
        unlockedLevel = unlockedLevels[mode];
        // Marks the slide as closed so that update runs gameplay on the next SWING frame.
        GameUtil.slideClosed = true;
    }

    /**
     * Contact handler. A kind 6 actor (createBall makes kind 6) is checked against bonus targets
     * (2), moving targets (3), the ring target (4) and the rival (5); then lap markers (11) and the
     * finish line (14) are checked against kind 0.
     */
    public static void onContact(MovingActor actor, MovingActor other, int[] point)
    {
        if (actor.kind == 6)
        {
            switch (other.kind)
            {
            default:
                break;

            case 2:
                // The ball never becomes ready again after touching a bonus target; points count
                // only for the first touch, before phase 1 and bounceCount 0 are passed.
                actor.ready = false;
                if (!other.done && actor.phase <= 1 && actor.bounceCount <= 0)
                {
                    // Points are the row's column 6 plus the combo bonus. Example: 100 points,
                    // combo 2, comboBonus 50 gives 200. The combo grows after scoring and resets
                    // on a bounce or a new ring target.
                    int scoreDelta = bonusTable[bonusIndex][6] + comboCount * comboBonus;
                    totalScore += scoreDelta;
                    aimAt(tmpPoint, other);
                    if (comboCount > 0)
                    {
                        GameUtil.addPopup((new StringBuffer()).append(GameUtil.findString(3, 11)).append(" ").append(comboCount).toString(), GameUtil.smallFont, 4, tmpPoint[0], tmpPoint[1], 11, 0);
                        GameUtil.addPopup(String.valueOf(scoreDelta), GameUtil.smallFont, 4, tmpPoint[0], tmpPoint[1], 10, 8);
                    } else
                    {
                        GameUtil.addPopup(String.valueOf(scoreDelta), GameUtil.smallFont, 4, tmpPoint[0], tmpPoint[1], 12, 0);
                    }
                    comboCount++;
                    other.done = true;
                    return;
                }
                return;

            case 3:
            {
                int anim = other.sprite.anim;
                // No score for a ball past phase 1, for one moving with positive Z speed, or for a
                // target already stopped (anim 7) or past the line (anim 27). A phase 1 ball is
                // rewound to phase 0.
                if (actor.phase > 1 || actor.velZ > 0 || anim == 7 || anim == 27)
                {
                    actor.ready = false;
                    if (actor.phase == 1)
                    {
                        actor.phase = 0;
                    }
                    return;
                }

                // hits stays 0 when the target is not in movingTargets, and then no text is drawn for a
                // fast hit.
                int hits = 0;
                for (int i = 0; i < movingTargets.length; i++)
                {
                    if (movingTargets[i] == other)
                    {
                        targetHits[i]++;
                        hits = targetHits[i];
                        break;
                    }
                }
                Animation sprite = other.sprite;
                // Starts from basePoints; a fast hit adds fastHitBonus below.
                int pts = basePoints;
                aimAt(tmpPoint, other);

                // A hit at speed 18500 or more adds fastHitBonus, counts a fast hit and stops the target at
                // once.
                if (currentSpeed >= 18500)
                {
                    pts += fastHitBonus;
                    fastHits++;
                    // Popups for a fast hit: the first and second hits show text 14 above the
                    // points, the third shows just the points, and other counts show none.
                    switch (hits)
                    {
                    default:
                        break;

                    case 3:
                        GameUtil.addPopup(String.valueOf(pts), GameUtil.smallFont, 1, tmpPoint[0], tmpPoint[1], 12, 0);
                        break;

                    case 1:
                    case 2:
                        GameUtil.addPopup(GameUtil.findString(3, 14), GameUtil.smallFont, 0, tmpPoint[0], tmpPoint[1], 10, 0);
                        GameUtil.addPopup(String.valueOf(pts), GameUtil.smallFont, 1, tmpPoint[0], tmpPoint[1], 12, 8);
                        break;
                    }
                    // Animation 7 is the stopped state; update's SCORE branch counts the target as
                    // taken when it ends before Z 18300.
                    sprite.play(spriteBank, 7, -1);
                    other.velZ = 0;
                } else
                {
                    GameUtil.addPopup(String.valueOf(pts), GameUtil.smallFont, 1, tmpPoint[0], tmpPoint[1], 12, 0);
                }

                totalScore += pts;
                // Pushes the target back along Z in proportion to ball speed. Example: speed 20000
                // with pushBackRate 50 moves it by 1000.
                int pushBack = currentSpeed * pushBackRate / 1000;
                other.setZ(other.posZ - pushBack);
                // The third hit stops the target regardless of speed.
                if (hits >= 3)
                {
                    sprite.play(spriteBank, 7, -1);
                    other.velZ = 0;
                }
                // Each hit moves the target's damage animation one stage on: 5 to 22, then 22 to 23.
                switch (sprite.anim)
                {
                case 5:
                    sprite.play(spriteBank, 22, 0);
                    break;

                case 22:
                    sprite.play(spriteBank, 23, 0);
                    break;
                }
                showHitEffect(actor.screenPos[0], actor.screenPos[1]);
                return;
            }

            case 4:
            {
                // Marks the ball as having hit the ring. The EXTRA attempt cycle then moves to the
                // next row, and the rival case and onBounce skip this ball.
                actor.done = true;
                // Offsets of the contact point from the ring centre at (posX, ringRadius), in long
                // so the squares cannot overflow int.
                long dx = point[0] - other.posX;
                long dy = (long)point[1] - ringRadius;
                int dist;
                // Clamp the hit point to the outer ring.
                if ((dist = GameUtil.fixedSqrt(dx * dx + dy * dy, 13)) > ringRadius)
                {
                    // Scales the offset back onto the circle. Example: radius 500, dx 600, dy 800
                    // gives dist 1000, so the point becomes dx 300 and dy 400 from the centre.
                    point[0] = (int)(ringRadius * dx / dist) + other.posX;
                    point[1] = (int)(ringRadius * dy / dist) + ringRadius;
                }
                // Ring width is ringRadius / ringCount, counted from the centre, so
                // ringRadius must be at least ringCount. Example: radius 500 with 5 rings
                // gives width 100; distance 230 is ring 2, and a clamped distance of 500 gives 5,
                // limited to 4.
                if ((lastRingIndex = dist / (ringRadius / ringCount)) > ringCount - 1)
                {
                    lastRingIndex = ringCount - 1;
                }
                short ringPts = ringPoints[lastRingIndex];
                int hitPts = basePoints + ringPts;
                // Animation 1 is the hit animation; drawDrill opens the ring view when it ends.
                other.sprite.play(spriteBank, 1, -1);
                // Kept for drawRingView, which shows where the ball landed.
                lastHitPoint[0] = point[0];
                lastHitPoint[1] = point[1];
                lastHitPoint[2] = point[2];
                totalScore += hitPts;
                aimAt(tmpPoint, other);
                // The centre ring shows text 14; any other ring shows text 12 with its number
                // counted from the outside, so index 2 of 5 rings shows 3.
                if (lastRingIndex == 0)
                {
                    GameUtil.addPopup(GameUtil.findString(3, 14), GameUtil.smallFont, 0, tmpPoint[0], tmpPoint[1], 13, 0);
                } else
                {
                    GameUtil.addPopup((new StringBuffer()).append(GameUtil.findString(3, 12)).append(" ").append(ringCount - lastRingIndex).toString(), GameUtil.smallFont, 0, tmpPoint[0], tmpPoint[1], 13, 0);
                }
                GameUtil.addPopup(String.valueOf(hitPts), GameUtil.smallFont, 1, tmpPoint[0], tmpPoint[1], 12, 8);
                // Bounds collapsed to the current point stop the target's patrol.
                int stopX = other.posX;
                int stopZ = other.posZ;
                other.setBounds(stopX, stopZ, stopX, stopZ, 0, false);
                showHitEffect(actor.screenPos[0], actor.screenPos[1]);
                // Counts ring hits for the speed average.
                hitCounter++;
                return;
            }

            // A rival hit counts only if the ball has not already hit the ring target. It sets
            // rivalHit, which hides the bounce text.
            case 5:
                if (!actor.done)
                {
                    showHitEffect(actor.screenPos[0], actor.screenPos[1]);
                    aimAt(tmpPoint, other);
                    GameUtil.addPopup(GameUtil.findString(3, 13), GameUtil.smallFont, 1, tmpPoint[0], tmpPoint[1], 12, 0);
                    rivalHit = true;
                }
                break;
            }
            return;
        }
        // Lap marker contact: only the player actor (kind 0) counts.
        if (actor.kind == 11)
        {
            if (other.kind == 0)
            {
                // Markers are ignored before the first ATTACK frame starts the lap timer.
                if (lapStart == -1)
                {
                    return;
                }
                int markerIdx = GameUtil.indexOfIdentity(markers, actor, 0);
                aimAt(GameUtil.scratchA, actor);
                // Touching any target but the first remaining one starts a penalty. penaltyActive
                // blocks further counts until the player leaves that target, as checked in
                // update. Each count adds 3 to the results penalty.
                if (markerIdx != nextMarker)
                {
                    if (penaltyActive)
                    {
                        return;
                    }
                    penaltyActive = true;
                    playerOne.resetAll();
                    GameUtil.resetKeys();
                    wrongMarker = markerIdx;
                    penaltyCount++;
                    return;
                }
                // Targets can only be removed in order, which keeps nextMarker pointing at
                // the first live one.
                removeMarker(markerIdx);
                // Once no marker is left, the finish line accepts contact.
                if (GameUtil.countNonNull(markers) == 0)
                {
                    lapCleared = true;
                    return;
                }
            }
        } else if (actor.kind == 14 && other.kind == 0 && lapCleared)
        {
            // setupLap adds the finished lap's time to lapTimeTotal and stops the timer; after the
            // last lap the round is won and the finish tick is kept.
            if (lapIndex < lapRows.length - 1)
            {
                setupLap(++lapIndex, false);
            } else
            {
                resultKind = 0;
                lapEnd = tick;
                lapTimeTotal += tick - lapStart;
            }
        }
    }

    /**
     * One loading step. Only the numbered cases load anything, and every other step just clears
     * the cache. Step 5 builds playerPalette, steps 7 and 9 recolour with it, and step 9 then drops it,
     * so this order must hold.
     */
    private static int runStep(int step)
    {
        if (!GameUtil.careerMode)
        {
            // Outside a career the player palette is always 0.
            GameUtil.playerOneId = 0;
        }
        switch (step)
        {
        case 3:
            break;

        case 5:
            SpriteFont.clearCache();
            SpriteFont.beginBatch();
            GameUtil.collectGarbage();
            playerPalette = GameUtil.buildIconRow(GameUtil.playerOneId);
            GameUtil.releaseMenuIcons();
            GameUtil.collectGarbage();
            GameScreen.renderCourt(themeId, 3);
            GameScreen.resetMatchObjects();
            break;

        case 7:
            // gameOptions[0] of 2 or more selects sprite variant 1.
            nearSprites[0] = GameUtil.loadFont("/s10", false, GameUtil.gameOptions[0] >= 2 ? 1 : 0, true);
            nearSprites[0].setPaletteColors(playerPalette, -1, null);
            break;

        case 9:
            // ATTACK has no ball, so it skips this sprite set and, in step 15, markerSprite.
            if (mode != CourseMode.ATTACK)
            {
                nearSprites[1] = GameUtil.loadFont("/s2", false, GameUtil.gameOptions[0] >= 2 ? 1 : 0, true);
                nearSprites[1].setPaletteColors(playerPalette, -1, null);
            }
            playerPalette = null;
            break;

        case 11:
            if (mode == CourseMode.EXTRA)
            {
                gaugeSprite = GameUtil.loadFont("/s8", false, 0, true, false);
            }
            break;

        case 13:
            netSprite = GameUtil.loadFont("/s8", false, 2, true);
            netSprite.setFrameSet(themeId == 3 ? 2 : themeId);
            if (GameUtil.menuTitleSprite == null)
            {
                GameUtil.menuTitleSprite = GameUtil.loadFont("/s8", false, 3, false, 0, false);
            }
            if (GameUtil.dialogSprite == null)
            {
                GameUtil.dialogSprite = GameUtil.loadFont("/s8", false, 4, true, 0, false);
            }
            break;

        case 15:
            if (mode != CourseMode.ATTACK)
            {
                markerSprite = GameUtil.loadFont("/s8", false, 1, false);
            }
            break;

        case 17:
            if (spriteBank == null)
            {
                spriteBank = GameUtil.loadFont("/s6", false, 0, true, true);
            }
            if (bonusFont == null)
            {
                bonusFont = GameUtil.loadFont("/s6", false, 1, true);
                bonusSprite = new Animation(bonusFont, 0, -1);
            }
            break;

        case 19:
            GameUtil.loadPack("/st", false);
            if (GameUtil.stringTables[3] == null)
            {
                GameUtil.loadStrings(3, GameUtil.readPackEntry(4, false, null), GameUtil.readPackEntry(5, false, null));
            }
            if (GameUtil.stringTables[2] == null)
            {
                GameUtil.loadStrings(2, GameUtil.readPackEntry(6, false, null), GameUtil.readPackEntry(7, false, null));
            }
            GameUtil.unloadPack();
            break;

        case 21:
            SpriteFont.endBatch();
            break;

        default:
            GameUtil.collectGarbage();
            break;
        }
        // Steps above 22 only end loading once 3000 ms have passed since startTime. Example: step
        // 23 at 2500 ms returns 24, and loading goes on.
        if (step > 22 && System.currentTimeMillis() - GameUtil.startTime > 3000L)
        {
            return -1;
        } else
        {
            step++;
            return step;
        }
    }

    /**
     * Serve step of an EXTRA attempt: strikes the serve, puts the ball into play, moves playStep
     * to 2 so the ball is followed, and adds the contact speed to totalSpeed. Any exception is
     * swallowed, leaving the state reached so far.
     */
    public final void updateTurn()
    {
        try
        {
            playerOne.strikeServe();
            ball.update();
            GameUtil.addToPool(actors, ball);
            playStep = 2;
            currentSpeed = MovingActor.speedOf(ball.velX, ball.velY, ball.velZ, 12);
            // Speed is summed per hit in km/h or mph, with savedOptions[4] choosing the unit.
            // Example: speed 25000 gives 25000 * 36 / 10000 = 90, or 90 * 1000 / 1609 = 55 in the
            // other branch. Both are truncated per hit.
            totalSpeed += GameUtil.savedOptions[4] != 0 ? currentSpeed * 36 / 10000 : currentSpeed * 36 / 10000 * 1000 / 1609;
            GameUtil.startSpeedReading(0);
            onSwingContact(playerOne);
            onPlayerHit(playerOne);
        }
        catch(Exception e) { }
    }

    /**
     * After a hit, plans the ball's flight, readies the player to return and resets the point.
     */
    public final void onPlayerHit(Driver hitter)
    {
        planBallFlight();
        playerOne.prepareToReturn();
        resetPoint();
    }

    /**
     * Draws one frame of the drill: the court buffer, the mode's targets, the ball or the ATTACK
     * markers and timer, the player, and the score panel while introShown is set.
     */
    private static void drawDrill()
    {
        if (screenBuffer != null)
            GameUtil.screenGraphics.drawImage(screenBuffer, -cameraX, -cameraY, 0);
        // The launch gauge sits at the launch point from machineParams, which only these modes load.
        if (mode == CourseMode.CAMP || mode == CourseMode.SCORE || mode == CourseMode.INVASION)
        {
            projectToScreen(tmpPoint, machineParams[3], 0, machineParams[5]);
            gauge.paint(GameUtil.screenGraphics, tmpPoint[0], tmpPoint[1]);
        }
        if (mode == CourseMode.EXTRA)
        {
            ringTarget.draw();
            // When the target's hit animation (anim 1) ends, it returns to anim 0, and a type 0
            // pause shows the ring view from drawRingView for 24 ticks.
            if(ringTarget.sprite.finished && ringTarget.sprite.anim == 1)
            {
              ringTarget.sprite.play(spriteBank, 0, 0);
              if(state == GamePhase.SWING)
                pauseGame(0, 24);
            }
            if (rival != null)
                rival.draw();
        }
        if (mode == CourseMode.SCORE)
        {
            for (int i = 0; i < movingTargets.length; i++)
                if (movingTargets[i] != null)
                    movingTargets[i].draw();

        }
        // While the bonus animation runs after a hit it is drawn; otherwise the row's static frame
        // from column 4 is.
        if ((mode == CourseMode.INVASION || mode == CourseMode.CAMP) && bonusTarget != null)
        {
            projectToScreen(tmpPoint, bonusTarget.posX, bonusTarget.posY, bonusTarget.posZ);
            if (bonusTarget.done && !bonusSprite.finished)
                bonusSprite.paint(GameUtil.screenGraphics, tmpPoint[0], tmpPoint[1]);
            else
                bonusFont.drawFrame(GameUtil.screenGraphics, bonusTable[bonusIndex][4], tmpPoint[0], tmpPoint[1], 0);
            bonusTarget.draw();
        }
        // The ball and the net overlay swap draw order at Z 18300, so whichever is drawn second is
        // painted on top.
        if (mode != CourseMode.ATTACK)
        {
            if (ball.posZ <= 18300)
            {
                updateBalls();
                drawNetOverlay();
            } else
            {
                drawNetOverlay();
                updateBalls();
            }
            ball.drawShadow();
        } else
        {
            drawNetOverlay();
            // The finish bar spans twice the projected half-size of the finish line, centred on
            // it, at alpha 60.
            int finishColor = lapCleared ? clearedColor : pendingColor;
            int lx = finishLine.posX;
            int ly = finishLine.posY;
            int lz = finishLine.posZ;
            int[] center = GameUtil.scratchA;
            int[] rear = GameUtil.scratchB;
            projectToScreen(center, lx, ly, lz);
            projectToScreen(rear, lx - (finishLine.sizeW >> 1), ly, lz + (finishLine.sizeH >> 1));
            int barWidth = center[0] - rear[0] << 1;
            int barHeight = rear[1] - center[1] << 1;
            GameUtil.fillAlphaRect(GameUtil.screenGraphics, finishColor, rear[0], rear[1] - barHeight, barWidth, barHeight, 60);
            int seconds;
            // Ticks become seconds by dividing by 18, plus 1. Example: limit 540, 100 ticks used
            // gives 440 / 18 + 1 = 25. After the finish the count freezes at lapEnd.
            if (lapStart == -1)
                seconds = timeLimit * 1000 / 18 / 1000 + 1;
            else
                seconds = (timeLimit - ((resultKind == -1 ? tick : lapEnd) - lapStart)) * 1000 / 18 / 1000 + 1;
            if (seconds < 0)
                seconds = 0;
            GameUtil.smallFont.drawText(GameUtil.screenGraphics, String.valueOf(seconds), center[0], center[1], 3);
            // Each remaining marker gets a base frame, its sprite, and a number drawn 9 px above
            // in frame set 5; the font's frame set is restored afterwards.
            int count = markers.length;
            // Entries below nextMarker are already removed; the rest are numbered from 1 by
            // their array position.
            for (int i = nextMarker; i < count; i++)
            {
                MovingActor marker = markers[i];
                projectToScreen(marker.screenPos, marker.posX, marker.posY, marker.posZ);
                spriteBank.drawAnimFrame(GameUtil.screenGraphics, 28, 0, marker.screenPos[0], marker.screenPos[1]);
                SpriteFont font = GameUtil.textFont;
                marker.draw();
                int saved = font.getCurrentFrameSet();
                font.setFrameSet(5);
                font.drawText(GameUtil.screenGraphics, String.valueOf(i + 1), marker.screenPos[0], marker.screenPos[1] - 9, 33);
                font.setFrameSet(saved);
            }

            // A wrongly touched marker gets an extra overlay frame (entry 29) until the player
            // leaves it.
            if (penaltyActive)
            {
                MovingActor marker = markers[wrongMarker];
                spriteBank.drawAnimFrame(GameUtil.screenGraphics, 29, 0, marker.screenPos[0], marker.screenPos[1]);
            }
        }
        playerOne.tickAction();
        playerOne.tickState();
        // Speed countdown overlay, shown in EXTRA only while GameUtil.readingShown is set.
        if (mode == CourseMode.EXTRA && GameUtil.readingShown)
        {
            GameUtil.updateCountdown();
            GameUtil.drawCountdown();
        }
        if (introShown && state == GamePhase.SWING)
        {
            String title = GameUtil.findString(3, 69);
            String scoreLabel = GameUtil.findString(3, 6);
            switch (mode)
            {
            default:
                break;

            case CourseMode.EXTRA:
            case CourseMode.CAMP:
            case CourseMode.INVASION:
            {
                // Two rows: score against target, then attempts used against maxAttempts.
                String scoreText = (new StringBuffer()).append(String.valueOf(totalScore)).append(" / ").append(targetScore).toString();
                spriteBank.drawFrame(GameUtil.screenGraphics, 64, 6, 0, 0);
                int panelH = spriteBank.getFrameHeight(64);
                int rowY = 0 + (panelH >> 1);
                GameUtil.smallFont.setFrameSet(0);
                GameUtil.smallFont.drawText(GameUtil.screenGraphics, title, 34, rowY, 3);
                GameUtil.smallFont.setFrameSet(4);
                GameUtil.smallFont.drawText(GameUtil.screenGraphics, scoreText, 102, rowY, 3);
                rowY += panelH + 1;
                String attemptText = (new StringBuffer()).append(String.valueOf(maxAttempts - (attemptsLeft >= 0 ? attemptsLeft : 0))).append(" / ").append(maxAttempts).toString();
                spriteBank.drawFrame(GameUtil.screenGraphics, 64, 6, panelH + 0 + 1, 0);
                GameUtil.smallFont.setFrameSet(0);
                GameUtil.smallFont.drawText(GameUtil.screenGraphics, scoreLabel, 34, rowY, 3);
                GameUtil.smallFont.setFrameSet(4);
                GameUtil.smallFont.drawText(GameUtil.screenGraphics, attemptText, 102, rowY, 3);
                break;
            }

            case CourseMode.SCORE:
            {
                // SCORE shows targets left against targetGoal, with positions derived from the
                // panel frame's width.
                String scoreText = (new StringBuffer()).append(String.valueOf(targetsLeft)).append(" / ").append(targetGoal).toString();
                spriteBank.drawFrame(GameUtil.screenGraphics, 74, 6, 0, 0);
                int panelH = spriteBank.getFrameHeight(74);
                int infoAreaW = spriteBank.getFrameWidth(74) - 79 - 3;
                int panelX = 6 + (infoAreaW >> 1);
                int rightX = infoAreaW + 9 + 39;
                int rowY = 0 + (panelH >> 1);
                GameUtil.smallFont.setFrameSet(0);
                GameUtil.smallFont.drawText(GameUtil.screenGraphics, GameUtil.findString(3, 9), panelX, rowY, 3);
                GameUtil.smallFont.setFrameSet(4);
                GameUtil.smallFont.drawText(GameUtil.screenGraphics, scoreText, rightX, rowY, 3);
                break;
            }
            }
            GameUtil.smallFont.setFrameSet(0);
        }
    }

    /**
     * Advances to the next tutorial text, and the last one gets style 4. Past the end, type 3
     * makes update close the message and reload.
     */
    private static void showNextTip()
    {
      tipIndex++;
      if (tipIds.length > tipIndex)
      {
          message = GameUtil.findString(3, tipIds[tipIndex]);
          messageSize[0] = 40;
          softKeyBar = true;
          rightSoftKey = -1;
          leftSoftKey = 3;

          // The last tutorial text gets left soft key 4 instead of 3.
          if (tipIds.length - 1 == tipIndex)
              leftSoftKey = 4;
      } else
      {
          messageLayout[3] = 3;
      }
    }

    /**
     * Moves and draws the ball and every other kind 6 or 10 actor among the first 12 actor slots,
     * only in SWING and only while the ball is off the origin. Actors older than 72 are removed
     * from the pool.
     */
    private static void updateBalls()
    {

        if (state != GamePhase.SWING || ball.posX == 0 && ball.posY == 0)
        {
            return;
        }

        // The ball is moved only while it is in the actor pool; the EXTRA attempt reset removes it
        // between attempts.
        if (GameUtil.indexOfIdentity(actors, ball, 0) >= 0)
        {
            ball.draw();
            ball.move();
        }

        for (int i = 0; i < 12; i++)
        {
            MovingActor actor;
            if ((actor = actors[i]) == null || actor.kind != 6 && actor.kind != 10 || actor == ball)
            {
                continue;
            }
            if (actor.posX != 0 || actor.posY != 0)
            {
                actor.draw();
                actor.move();
            }

            if (actor.age > 72)
            {
                GameUtil.removeFromPool(actors, actor);
            }
        }
    }

    /**
     * Runs one frame of the drill and returns the next screen step: 44 by default, 11 or 43 from
     * the results keys outside a career, 26 in a career, and 4 for a mode with no branch here.
     */
    public final int update()
    {
        int nextStep = 44;

        // GameUtil.checkCheatCode(3) forces a win and (4) forces a loss; both redraw the screen
        // first.
        if (GameUtil.checkCheatCode(3))
        {
            GameUtil.renderScreen(false);
            resultKind = 0;
        }

        if (GameUtil.checkCheatCode(4))
        {
            GameUtil.renderScreen(false);
            resultKind = 1;
        }
        switch (state)
        {
        default:
            break;

        case GamePhase.SWING:
            // Gameplay runs only while the slide frame is closed.
            if (GameUtil.slideClosed)
            {
                // After the tutorial prompt is confirmed, shows the level's tutorial texts.
                // showNextTip moves tipIndex from -1 to 0, and type 2 then steps through the
                // texts on each confirm key.
                if (confirmed)
                {
                    leftSoftKey = 3;
                    rightSoftKey = -1;
                    softKeyBar = true;
                    showMessage(GameUtil.findString(3, tipIds[0]), 1000, GameUtil.bannerSprite, 0, 3, 175, 2);
                    messageSize[1] = 0;
                    tipIndex = -1;
                    showNextTip();
                    break;
                }
                // The round has ended: the player is frozen, the final score is worked out for the
                // mode, and the screen moves to RESULTS.
                if (resultKind != -1)
                {
                    playerOne.queueAction(-1, 0);
                    playerOne.resetAll();
                    GameUtil.resetKeys();
                    finishTick = tick;
                    state = GamePhase.RESULTS;
                    int score;
                    switch (mode)
                    {
                    default:
                        score = 0;
                        break;

                    case CourseMode.EXTRA:
                    {
                        int bonus;
                        if (hitCounter == 0)
                        {
                            bonus = 0;
                        } else
                        {
                            // Bonus is the average speed times pointsPerUnit. Example: 450 over
                            // 5 hits gives 90 * 10 = 900.
                            bonus = totalSpeed / hitCounter * pointsPerUnit;
                        }
                        score = totalScore + bonus;
                        break;
                    }

                    case CourseMode.SCORE:
                    {
                        int elapsed = (finishTick - startTick) * 1000 / 18 / 1000;
                        int left;
                        if ((left = timeBase - timeFactor * elapsed) < 0)
                        {
                            left = 0;
                        }
                        score = totalScore + left;
                        break;
                    }
                    }
                    // scoreBank starts at the full score and counts down by 200 per results frame,
                    // so the shown total counts up.
                    roundScore = score;
                    scoreBank = score;
                    scoreStep = 200;
                    // Read before RESULTS stores a new best, so the earlier best stays available
                    // for comparison.
                    bestBefore = bestScores[level];
                    return 44;
                }
                updateCamera();
                updateActors();
                switch (mode)
                {
                case CourseMode.EXTRA:
                  {
                    switch (playStep)
                    {
                    case 1:
                        updateServeInput();
                        break;

                    case 0:
                      {
                        // Prepares an attempt: takes the ball out of the pool, places the player
                        // at the serving spot, clears the ball's path and hit flags, and uses one
                        // attempt.
                        GameUtil.removeFromPool(actors, ball);
                        ball.bounceCount = 0;
                        playerOne.takeServingPlace(playerOne.mirrored, 0);
                        resetCamera();
                        ball.setTargetPath(null, null, null);
                        ball.done = false;
                        rivalHit = false;
                        attemptsLeft--;
                        playStep = 1;
                        break;
                      }

                    case 2:
                        // The attempt ends once the ball has bounced four times.
                        if (ball.bounceCount >= 4)
                        {
                            // A hit target moves to the next table row and the batting side flips.
                            // targetRow must stay below targetRowCount.
                            if (ball.done)
                            {
                                targetRow++;
                                playerOne.mirrored = !playerOne.mirrored;
                                releaseRingTarget();
                                setRingTarget(createRingTarget(targetRow));
                                releaseRival();
                                setRival(createRival(targetRow));
                            }
                            // After the last attempt the round is decided against targetScore;
                            // otherwise the cycle restarts at step 0.
                            if (attemptsLeft <= 0)
                            {
                                if (totalScore < targetScore)
                                    resultKind = 1;
                                else
                                    resultKind = 0;
                            } else
                            {
                                playStep = 0;
                            }
                        } else
                        {
                            controlPlayer(false);
                        }
                        break;
                    }
                  }
                  break;

                // Each finished target animation moves a SCORE target on: 6 to 5, 26 to 7, and 27
                // loses the round.
                case CourseMode.SCORE:
                    for (int i = 0; i < movingTargets.length; i++)
                    {
                        if (movingTargets[i] != null)
                        {
                            Animation sp;
                            if ((sp = movingTargets[i].sprite).finished)
                            {
                                switch (sp.anim)
                                {
                                default:
                                    break;

                                case 7:
                                    // A target stopped before Z 18300 counts as taken. Replacements
                                    // spawn while more targets remain to take than are on the court.
                                    if (resultKind == -1 && movingTargets[i].posZ < 18300)
                                    {
                                        removeMovingTarget(movingTargets[i]);
                                        if (--targetsLeft <= 0)
                                        {
                                            resultKind = 0;
                                        } else
                                        if (targetsLeft > GameUtil.countNonNull(movingTargets))
                                        {
                                            int idx;
                                            placeMovingTarget(createMovingTarget(idx = GameUtil.randomInRange(0, spawnRows.length - 1)), idx, -1);
                                        }
                                    } else
                                    if (movingTargets[i].posZ >= 18300)
                                    {
                                        movingTargets[i].setX(9085);
                                        sp.play(spriteBank, 27, -1);
                                    } else
                                    {
                                        removeMovingTarget(movingTargets[i]);
                                    }
                                    break;

                                case 6:
                                    sp.play(spriteBank, 5, 0);
                                    break;

                                case 26:
                                    sp.play(spriteBank, 7, -1);
                                    movingTargets[i].velZ = 0;
                                    break;

                                case 27:
                                    removeMovingTarget(movingTargets[i]);
                                    resultKind = 1;
                                    break;
                                }
                            } else
                            if (movingTargets[i].posZ >= 18300 && movingTargets[i].velZ != 0)
                            {
                                sp.play(spriteBank, 26, -1);
                                movingTargets[i].velZ = 0;
                            } else
                            if (movingTargets[i].posZ >= 15100 && movingTargets[i].prevPosZ <= 15100)
                            {
                                movingTargets[i].velZ = movingTargets[i].velZ >> 1;
                                if (Math.abs(movingTargets[i].velZ) <= 250)
                                {
                                    movingTargets[i].velZ = (movingTargets[i].velZ >= 0 ? 1 : -1) * 250;
                                }
                            }
                        }
                    }

                    // The player is only steered on frames without a launch.
                    if (!tryLaunch(true))
                    {
                        controlPlayer(true);
                    }
                    break;

                case CourseMode.INVASION:
                case CourseMode.CAMP:
                  {
                    // Launching waits for the bonus animation to end after a hit; without a hit
                    // bonus target it may go ahead.
                    int bonusAnimDone = 0;
                    if (bonusTarget != null && bonusTarget.done)
                    {
                        bonusAnimDone = bonusSprite.update(null, 0, 0) == -1 ? 1 : 0;
                    }
                    // Once attempts are used up, a launch frame spawns nothing but still takes an
                    // attempt. Example: maxAttempts 3 spawns at 3, 2 and 1, and the frame at 0
                    // takes it to -1 and decides the round.
                    if (!tryLaunch(bonusAnimDone != 0 || bonusTarget == null || !bonusTarget.done))
                    {
                        controlPlayer(true);
                    } else
                    if (attemptsLeft < 0)
                    {
                        if (totalScore < targetScore)
                            resultKind = 1;
                        else
                            resultKind = 0;
                    }
                  }
                  break;

                case CourseMode.ATTACK:
                  {
                    // The first ATTACK frame starts the lap timer, which onContact needs before it
                    // counts markers.
                    if (lapStart == -1)
                    {
                        lapStart = tick;
                        controlPlayer(false);
                        break;
                    }
  
                    int remaining;
                    // Timeout: the remaining markers are removed and the same lap is rebuilt with
                    // the player placed at the finish line.
                    if ((remaining = timeLimit - (tick - lapStart)) <= 0)
                    {
                        for (int i = nextMarker; i < markers.length; i++)
                        {
                            removeMarker(i);
                        }
  
                        setupLap(lapIndex, true);
                        String text = GameUtil.findString(3, 28);
                        if (timeoutCount <= 2)
                        {
                            showMessage(text, 36, GameUtil.textFont, 0, 3, 175, 0);
                        }
  
                        if (++timeoutCount > 3)
                        {
                            resultKind = 1;
                        }
                    } else
                    {
                        controlPlayer(false);
                    }

                    // The penalty ends once the player no longer overlaps the wrongly touched
                    // marker, which also resets comboCount.
                    if (penaltyActive && wrongMarker >= 0 && !playerOne.checkOverlap(null, 1, markers[wrongMarker].posX, markers[wrongMarker].posY, markers[wrongMarker].posZ, markers[wrongMarker].sizeH, markers[wrongMarker].sizeW))
                    {
                        penaltyActive = false;
                        comboCount = 0;
                        wrongMarker = -1;
                    }
                  }
                    break;

                default:
                    nextStep = 4;
                    break;
                }
                // The end message is a 36 tick pause with no key handling; on resume, the SWING
                // branch sees resultKind and opens the results.
                if (resultKind == 0)
                {
                    showMessage(GameUtil.findString(3, 16), 36, GameUtil.textFont, 0, 3, 175, 0);
                    playerOne.resetAll();
                    GameUtil.resetKeys();
                    GameUtil.renderScreen(false);
                } else
                if (resultKind == 1)
                {
                    showMessage(GameUtil.findString(3, 26), 36, GameUtil.textFont, 0, 3, 175, 0);
                    playerOne.resetAll();
                    GameUtil.resetKeys();
                    GameUtil.renderScreen(false);
                }
                // Key mask 0x40000 is passed to GameUtil.handleMenuCommand(0).
                if ((GameUtil.keyState & 0x40000) != 0)
                {
                    GameUtil.handleMenuCommand(0);
                }
            }
            break;

        case GamePhase.PAUSE:
            drawDrill();
            // A timed pause ends once its delay in ticks has passed; a negative delay waits for a
            // key branch.
            if (pauseState[2] >= 0 && tick - pauseState[0] >= pauseState[2])
            {
                resumeGame();
            } else
            {
                switch (pauseState[3])
                {
                case 0:
                    drawRingView();
                    break;

                case 1:
                    // The box is 6 px wider than the height stored in messageSize[0].
                    int w = messageSize[0] + 6;
                    // The text is drawn only once drawSlideFrame reports the box as shown.
                    boolean fits = GameUtil.drawSlideFrame(messageLayout[1] - (w >> 1), w, messageSize[2], messageSize[1], messageVisible);
                    if ((pauseState[2] < 0 || tick - pauseState[0] <= pauseState[2]) && message != null && fits)
                    {
                        int textX = 120;
                        // Layout bit 4 left-aligns the text at x 5 instead of centring it at 120.
                        if ((messageLayout[0] & 4) != 0)
                        {
                            textX = 5;
                        }
                        // The banner sprite is advanced with advanceMessage(2) before the text and
                        // advanceMessage(1) after it.
                        if (messageFont == GameUtil.bannerSprite)
                        {
                            GameUtil.advanceMessage(2);
                        }
                        messageFont.setFrameSet(messageLayout[2]);
                        messageFont.drawWrappedText(GameUtil.screenGraphics, message, textX, messageLayout[1], 230, messageLayout[0]);
                        if (messageFont == GameUtil.bannerSprite)
                        {
                            GameUtil.advanceMessage(1);
                        }
                    }
                    switch (messageLayout[3])
                    {
                    // Type 1 tutorial prompt: mask 0x50020 accepts and resumes play, and mask
                    // 0x20000 declines and sends the screen to LOADING.
                    case 1:
                        if ((GameUtil.keyState & 0x50020) != 0)
                        {
                            confirmed = true;
                            resumeGame();
                        } else
                        if ((GameUtil.keyState & 0x20000) != 0)
                        {
                            confirmed = false;
                            resumeGame();
                            state = GamePhase.LOADING;
                        }
                        break;

                    // Type 3 follows the last tip: it restores the default soft keys, resumes, and
                    // reloads the level when the prompt had been accepted.
                    case 3:
                        leftSoftKey = 31;
                        rightSoftKey = -1;
                        softKeyBar = false;
                        resumeGame();
                        if (confirmed)
                        {
                            confirmed = false;
                            state = GamePhase.LOADING;
                        }
                        break;

                    case 2:
                        if ((GameUtil.keyState & 0x50020) != 0)
                        {
                            showNextTip();
                        }
                        break;

                    // Type 4 swaps the text to string 72 exactly halfway through. Example: a 40
                    // tick delay swaps at tick offset 20.
                    case 4:
                        if (tick - pauseState[0] == pauseState[2] / 2)
                            message = GameUtil.findString(3, 72);
                        break;
                    }
                    break;
                }
            }
            nextStep = 44;
            break;

        case GamePhase.RESULTS:
            if (resultKind == 1)
            {
                String title = GameUtil.findString(3, 26);
                String sub = GameUtil.findString(3, 68);
                // The results page is drawn over a dimmed 240 by 350 area.
                GameUtil.fillAlphaRect(GameUtil.screenGraphics, 0, 0, 0, 240, 350, 100);
                GameUtil.drawScreen(title, -1, 3, sub);
            } else
            if (resultKind == 0)
            {
                int infoBoxH = 0;
                int infoBoxY = 0;
                GameUtil.fillAlphaRect(GameUtil.screenGraphics, 0, 0, 0, 240, 350, 100);
                GameUtil.drawScreen(GameUtil.findString(3, 16), GameUtil.careerMode ? -1 : 2, 1, null);
                String label = GameUtil.findString(3, 22);
                switch (mode)
                {
                case CourseMode.EXTRA:
                {
                    int top = drawPanel(55, GameUtil.findString(3, 20), 0, new String[] {
                        GameUtil.formatWithCommas(totalScore)
                    }, new int[] {
                        1
                    }, new String[] {
                        label
                    }, new int[] {
                        0
                    });
                    int avg;
                    if (hitCounter == 0)
                    {
                        avg = 0;
                    } else
                    {
                        avg = totalSpeed / hitCounter;
                    }
                    int bonus = avg * pointsPerUnit;
                    // drawPanel returns the y below its body, so nested calls stack the speed
                    // panel and the total panel with 7 px gaps. The total shows roundScore minus
                    // the remaining scoreBank, which rises each frame.
                    infoBoxY = drawPanel(drawPanel(top + 7, GameUtil.findString(3, 24), 0, new String[] {
                        (new StringBuffer()).append(avg).append("").toString(), (new StringBuffer()).append("+").append(GameUtil.formatWithCommas(bonus)).toString()
                    }, new int[] {
                        1, 1
                    }, new String[] {
                        GameUtil.findString(3, GameUtil.savedOptions[4] != 0 ? 21 : 78), label
                    }, new int[] {
                        0, 0
                    }) + 7, GameUtil.findString(3, 19), 0, new String[] {
                        GameUtil.formatWithCommas(roundScore - scoreBank())
                    }, new int[] {
                        1
                    }, new String[] {
                        label
                    }, new int[] {
                        0
                    }) + 7;
                    infoBoxH = 30;
                    break;
                }

                case CourseMode.SCORE:
                {
                    int top = drawPanel(55, GameUtil.findString(3, 20), 0, new String[] {
                        (new StringBuffer()).append(GameUtil.formatWithCommas(totalScore)).append("").toString()
                    }, new int[] {
                        1
                    }, new String[] {
                        label
                    }, new int[] {
                        0
                    });
                    // Time is shown as minutes and seconds, followed by the time bonus, which is
                    // worked out as at the end of the round.
                    int elapsed = (finishTick - startTick) * 1000 / 18 / 1000;
                    int left;
                    if ((left = timeBase - timeFactor * elapsed) < 0)
                    {
                        left = 0;
                    }
                    String mins = GameUtil.padNumber(elapsed / 60, 2);
                    String secs = GameUtil.padNumber(elapsed % 60, 2);
                    infoBoxY = drawPanel(drawPanel(top + 7, GameUtil.findString(3, 23), 0, new String[] {
                        (new StringBuffer()).append(mins).append(" :").toString(), (new StringBuffer()).append("+").append(GameUtil.formatWithCommas(left)).toString()
                    }, new int[] {
                        1, 1
                    }, new String[] {
                        secs, label
                    }, new int[] {
                        1, 0
                    }) + 7, GameUtil.findString(3, 19), 0, new String[] {
                        GameUtil.formatWithCommas(roundScore - scoreBank())
                    }, new int[] {
                        1
                    }, new String[] {
                        label
                    }, new int[] {
                        1
                    }) + 7;
                    infoBoxH = 30;
                    break;
                }

                case CourseMode.CAMP:
                case CourseMode.INVASION:
                {
                    // CAMP and INVASION show a single heading; roundScore is totalScore, never
                    // below 0.
                    String label2 = GameUtil.findString(3, 18);
                    int w = GameUtil.textFont.getStringWidth(label2);
                    int h = GameUtil.textFont.getLineHeight();
                    GameUtil.fillAlphaRect(GameUtil.screenGraphics, 0x5c5c5c, (240 - w - 14) >> 1, 74, w + 14, h + 6, 70);
                    GameUtil.textFont.drawText(GameUtil.screenGraphics, label2, 120, 77 + (h >> 1), 3);
                    if ((roundScore = totalScore) < 0)
                    {
                        roundScore = 0;
                    }
                    infoBoxY = 77 + ((h + 3) << 1);
                    infoBoxH = 63;
                    break;
                }

                case CourseMode.ATTACK:
                {
                    // Each wrong touch costs 3 seconds. penalty * 18 turns those seconds into
                    // ticks for the total: 2 touches give 6 s, or 108 ticks.
                    int penalty = penaltyCount * 3;
                    String timeTitle = GameUtil.findString(3, 64);
                    String countTitle = GameUtil.findString(3, 67);
                    String totalTitle = GameUtil.findString(3, 65);
                    String penaltyNote = GameUtil.findString(3, 62);
                    if (penalty == 1)
                    {
                        penaltyNote = GameUtil.findString(3, 63);
                    } else
                    if (penalty == 0)
                    {
                        penaltyNote = GameUtil.findString(3, 61);
                    }
                    int bottom = drawPanel(drawPanel(drawPanel(55, timeTitle, 0, new String[] {
                        formatTime(lapTimeTotal)
                    }, new int[] {
                        1
                    }, new String[] {
                        ""
                    }, new int[] {
                        0
                    }) + 7, countTitle, 0, new String[] {
                        GameUtil.formatWithCommas(penaltyCount), (new StringBuffer()).append("+").append(penalty).toString()
                    }, new int[] {
                        1, 1
                    }, new String[] {
                        "", penaltyNote
                    }, new int[] {
                        0, 0
                    }) + 7, totalTitle, 0, new String[] {
                        formatTime(lapTimeTotal + penalty * 1000 * 18 / 1000)
                    }, new int[] {
                        1
                    }, new String[] {
                        ""
                    }, new int[] {
                        1
                    });
                    roundScore = 0x1d4c0 - (lapTimeTotal + penalty * 1000 * 18 / 1000);
                    infoBoxY = bottom + 7;
                    infoBoxH = 30;
                    break;
                }
                }
                bestScores[level] = Math.max(bestScores[level], roundScore);
                String nextLabel;
                String nextInfo;
                // Just after finishing the highest unlocked level below 4, the box announces the
                // next level. Example: unlockedLevel 1 shows level 3, since the next index is 2
                // and labels start at 1.
                if (unlockedLevel < 4 && level == unlockedLevel)
                {
                    nextLabel = (new StringBuffer()).append(GameUtil.findString(3, 15)).append(" ").append(unlockedLevel + 2).toString();
                    nextInfo = GameUtil.findString(3, 17);
                } else
                if (mode == CourseMode.ATTACK)
                {
                    nextLabel = GameUtil.findString(3, 66);
                    nextInfo = formatTime(0x1d4c0 - bestScores[level]);
                } else
                {
                    nextLabel = GameUtil.findString(3, 60);
                    nextInfo = String.valueOf(scoreBank > 0 ? bestBefore : bestScores[level]);
                }
                String totalLabel = null;
                String totalInfo = null;
                if (mode == CourseMode.CAMP || mode == CourseMode.INVASION)
                {
                    totalLabel = GameUtil.findString(3, 19);
                    totalInfo = GameUtil.formatWithCommas(roundScore);
                }
                int color = 0x98a5a5;
                // Blink the frame while a new best score is shown.
                if (scoreBank <= 0 && tick % 2 == 0 && bestBefore < roundScore)
                {
                    color = 0xfff000;
                }
                GameUtil.screenGraphics.setColor(color);
                GameUtil.screenGraphics.drawRect(44, infoBoxY - 1, 151, infoBoxH + 1);
                GameUtil.fillAlphaRect(GameUtil.screenGraphics, 0x331fb7, 45, infoBoxY, 150, infoBoxH, 85);
                // One centred label and value, or, for CAMP and INVASION, two rows split by a
                // line.
                if (totalLabel == null)
                {
                    GameUtil.smallFont.setFrameSet(1);
                    GameUtil.smallFont.drawText(GameUtil.screenGraphics, nextInfo, 120, infoBoxY + infoBoxH / 2 + 3, 17);
                    GameUtil.smallFont.setFrameSet(0);
                    GameUtil.smallFont.drawText(GameUtil.screenGraphics, nextLabel, 120, infoBoxY + infoBoxH / 2 - 3, 33);
                } else
                {
                    GameUtil.smallFont.setFrameSet(1);
                    GameUtil.smallFont.drawText(GameUtil.screenGraphics, nextInfo, 120, infoBoxY + infoBoxH * 3 / 4 + 3 + 1, 17);
                    GameUtil.smallFont.drawText(GameUtil.screenGraphics, totalInfo, 120, infoBoxY + infoBoxH / 4 + 3, 17);
                    GameUtil.smallFont.setFrameSet(0);
                    GameUtil.smallFont.drawText(GameUtil.screenGraphics, nextLabel, 120, infoBoxY + infoBoxH * 3 / 4 - 3 + 1, 33);
                    GameUtil.smallFont.drawText(GameUtil.screenGraphics, totalLabel, 120, infoBoxY + infoBoxH / 4 - 3, 33);
                    GameUtil.screenGraphics.setColor(0x98a5a5);
                    GameUtil.screenGraphics.drawLine(57, infoBoxY + infoBoxH / 2, 183, infoBoxY + infoBoxH / 2);
                }
            }
            if (!GameUtil.careerMode)
            {
                // Mask 0x20000 leaves for step 11, recording a win and saving first; mask 0x50020
                // goes to step 43 with the next or the same level set.
                if ((GameUtil.keyState & 0x20000) != 0)
                {
                    nextStep = 11;
                    GameUtil.startLoading(6);
                    if (resultKind == 0)
                        recordUnlock();
                    GameUtil.saveLoad(true, 8 + mode);
                    resetRound();
                } else
                if ((GameUtil.keyState & 0x50020) != 0)
                {
                    nextStep = 43;
                    if (resultKind == 0)
                    {
                        // Winning the last level leaves for step 11 instead of step 43.
                        if (level == levelCount - 1)
                        {
                            nextStep = 11;
                            GameUtil.startLoading(6);
                            resetRound();
                        } else
                        {
                            recordUnlock();
                            setLevel((byte)(level + 1));
                        }
                    } else
                    if (resultKind == 1)
                    {
                        setLevel(level);
                    }
                    GameUtil.saveLoad(true, 8 + mode);
                }
            } else
            if ((GameUtil.keyState & 0x50020) != 0)
            {
                // In a career only confirm is read; a win stores its course before leaving with
                // 26.
                if (resultKind == 0)
                {
                    recordUnlock();
                    GameUtil.applyStatBonus(mode, level);
                }
                GameUtil.enterLevel(true);
                GameUtil.cancelSound(200);
                resetRound();
                return 26;
            }
            break;

        // Loading runs one step per frame while the slide frame is closed.
        case GamePhase.LOADING:
            if (GameUtil.slideClosed)
            {
                loadStep();
            }
            break;
        }
        if (state == GamePhase.SWING || state == GamePhase.LOADING)
        {
            drawDrill();
            if (hitEffect != null && hitEffect.sheet != null && !hitEffect.finished)
            {
                hitEffect.drawAt(touchX, touchY);
            }
            GameUtil.updatePopups();
        }
        // While a slide frame is open outside a pause, it keeps being drawn with the last message
        // size.
        if (!GameUtil.slideClosed && state != GamePhase.PAUSE)
        {
            GameUtil.drawSlideFrame(messageLayout[1] - (messageSize[0] >> 1), messageSize[0], messageSize[2], messageSize[1], messageVisible);
        }
        if (state != GamePhase.RESULTS && (state != GamePhase.PAUSE && GameUtil.slideClosed && resultKind == -1 && introShown || leftSoftKey != 31))
        {
            GameUtil.drawSoftKeys(rightSoftKey, leftSoftKey, softKeyBar);
        }
        return nextStep;
    }

    /**
     * Picks a row by percent weight from column 0 and writes a point from its box {x1, z1, x2, z2}
     * into out as {x, 0, z}. Example: weights 30, 50, 20 with roll 65 sum to 30, then 80, so row 1
     * is chosen. alt picks a random point in the box, otherwise its centre. Returns the row index.
     */
    private static int pickWeightedBox(int out[], short entries[][], boolean alt)
    {
        int roll;
        roll = GameUtil.randomInRange(1, 100);
        int total = 0;
        int i = 0;
        do
        {
            if (i >= entries.length)
                break;
            total += entries[i][0];
            if (roll <= total)
                break;
            i++;
        } while (true);
        if (alt)
        {
            out[0] = GameUtil.randomInRange(entries[i][1], entries[i][3]);
            out[1] = 0;
            out[2] = GameUtil.randomInRange(entries[i][2], entries[i][4]);
        } else
        {
            out[0] = (entries[i][1] + entries[i][3]) >> 1;
            out[1] = 0;
            out[2] = (entries[i][2] + entries[i][4]) >> 1;
        }
        return i;
    }

    /**
     * Draws a titled panel at y: a 15 px header, then one row per value with its sub label, the
     * two centred together with a 5 px gap. A value whose label is empty is centred alone. Returns
     * the y 7 px below the body, where the next panel can start.
     */
    private static int drawPanel(int y, String title, int style, String values[], int colors1[], String subs[], int colors2[])
    {
        int titleY = y + 7;
        int lineH = GameUtil.smallFont.getFrameHeight(0) - 1;
        int rowH = 15;
        int boxW = 200;
        GameUtil.screenGraphics.setColor(0x98a5a5);
        GameUtil.screenGraphics.drawLine(20, y, 219, y);
        GameUtil.screenGraphics.drawLine(20, (y + rowH) - 1, 219, (y + rowH) - 1);
        GameUtil.fillColoredRect(0xe75200, 20, y + 1, 200, 13);
        GameUtil.smallFont.setFrameSet(0);
        GameUtil.smallFont.drawText(GameUtil.screenGraphics, title, 120, titleY, 3);
        y += rowH;
        // Body height is (lineH + 7) per row plus 7; with lineH 9 and two rows that is 39.
        GameUtil.fillAlphaRect(GameUtil.screenGraphics, 0x331fb7, 20, y, boxW, (lineH + 7) * values.length + 7, 85);
        GameUtil.screenGraphics.setColor(0x98a5a5);
        GameUtil.screenGraphics.drawRect(20, y - 1, boxW - 1, (lineH + 7) * values.length + 7);
        for (int i = 0; i < values.length; i++)
        {
            int valueW = GameUtil.smallFont.getStringWidth(values[i]);
            int labelW = GameUtil.smallFont.getStringWidth(subs[i]);
            int rowY = y + (7 + (lineH >> 1));
            if (labelW == 0)
            {
                GameUtil.smallFont.setFrameSet(colors1[i]);
                GameUtil.smallFont.drawText(GameUtil.screenGraphics, values[i], 120, rowY, 3);
            } else
            {
                int gap = 5;
                int x;
                int labelX = (x = (240 - (valueW + labelW + gap)) >> 1) + valueW + gap;
                GameUtil.smallFont.setFrameSet(colors1[i]);
                GameUtil.smallFont.drawText(GameUtil.screenGraphics, values[i], x, rowY, 6);
                GameUtil.smallFont.setFrameSet(colors2[i]);
                GameUtil.smallFont.drawText(GameUtil.screenGraphics, subs[i], labelX, rowY, 6);
            }
            y = rowY + (lineH >> 1);
        }

        y += 7;
        return y;
    }

    /**
     * Takes scoreStep off the bank, never going below 0, and returns what is left. Example: 450
     * with step 200 gives 250, 50, then 0.
     */
    private static int scoreBank()
    {
        if (scoreBank < scoreStep)
            scoreBank = 0;
        else
            scoreBank -= scoreStep;
        return scoreBank;
    }

    /**
     * Converts ticks to mm : ss at 18 ticks per second. Example: 1500 ticks is 83 s, shown as 01 :
     * 23.
     */
    private static String formatTime(int ticks)
    {
        int seconds = ticks * 1000 / 18 / 1000;
        return (new StringBuffer()).append(GameUtil.padNumber(seconds / 60, 2)).append(" : ").append(GameUtil.padNumber(seconds % 60, 2)).toString();
    }

    /**
     * Steers the player. With canSwing and fewer than two bounces, aiming, locking or movement
     * depends on the player's mode; otherwise the player only moves.
     */
    private static void controlPlayer(boolean canSwing)
    {
        if (canSwing && ball.bounceCount < 2)
        {
            if (playerOne.mode == 6 && (playerOne.phase == 1 || playerOne.phase == 2))
                playerOne.setLevel(GameScreen.getAimKey());
            else
            if (playerOne.mode == 4)
            {
                playerOne.level = playerOne.prevLevel;
                playerOne.tryLock();
            } else
            {
                playerOne.setAction(GameScreen.getMoveDirection(), false);
                // In INVASION the player cannot pass Z 21500, the same Z as the player's start in
                // that mode.
                if (mode == CourseMode.INVASION && playerOne.posZ >= 21500)
                    playerOne.setZ(21500);
            }
            if (ball.velZ != 0)
                playerOne.clampToCourt();
        } else
        {
            playerOne.setAction(GameScreen.getMoveDirection(), false);
        }
    }

    /**
     * Projects a target to screen coordinates in out. Shapes 1 and 2 use the position itself, and
     * shapes 4 to 32 half the height above it; any other shape reuses tmpPosition from the
     * previous call.
     */
    private static void aimAt(int out[], MovingActor target)
    {
        switch (target.shape)
        {
        default:
            break;
        case 1:
        case 2:
            tmpPosition[0] = target.posX;
            tmpPosition[1] = target.posY;
            tmpPosition[2] = target.posZ;
            break;
        case 4:
        case 8:
        case 16:
        case 32: // ' '
            tmpPosition[0] = target.posX;
            tmpPosition[1] = target.posY + (target.sizeH >> 1);
            tmpPosition[2] = target.posZ;
            break;
        }
        GameScreen.project(out, tmpPosition[0], tmpPosition[1], tmpPosition[2]);
        GameScreen.toScreenCoords(out);
    }

    /**
     * Starts the hit effect; update keeps it at this point until its animation ends.
     */
    private static void showHitEffect(int x, int y)
    {
        hitEffect.play(spriteBank, 8, -1);
        touchX = x;
        touchY = y;
    }

    /**
     * Reads the level block of a mode from the /s6 pack. A short at index level of the offset
     * entry gives the block's start in shorts. Then rebuilds the player, ball and targets and
     * resets the round counters.
     */
    private static void loadLevel(int type, int level)
    {
        clearLevelTables();
        GameUtil.loadPack("/s6", true);
        int tipCountEntry = -1;
        int tipOffsetEntry = -1;
        int firstTipId = -1;

        switch (type)
        {
        default:
            break;

        case CourseMode.EXTRA:
        {
            tipCountEntry = 12;
            tipOffsetEntry = 13;
            firstTipId = 39;
            byte[] levelData = GameUtil.readPackEntry(2, false, null);
            byte[] levelOffsets = GameUtil.readPackEntry(3, false, null);
            int offset = GameUtil.readShort(levelOffsets, level << 1);

            // EXTRA layout: target score, attempts, base points, one skipped value, points per
            // unit, ring radius, ring count, ring points, two size values, then targetRowCount rows of
            // 12. The first 6 of each row give the ring target's patrol, the last 6 the rival's.
            targetScore = GameUtil.readShort(levelData, offset++ << 1);
            maxAttempts = GameUtil.readShort(levelData, offset++ << 1);
            basePoints = GameUtil.readShort(levelData, offset++ << 1);
            offset++;
            pointsPerUnit = GameUtil.readShort(levelData, offset++ << 1);
            ringRadius = GameUtil.readShort(levelData, offset++ << 1);
            // The ring count is read first and sizes ringPoints, whose values follow it directly.
            int pos = readShorts(ringPoints = new short[ringCount = GameUtil.readShort(levelData, offset++ << 1)], ringCount, levelData, offset);
            rivalHeight = GameUtil.readShort(levelData, pos++ << 1);
            rivalWidth = GameUtil.readShort(levelData, pos++ << 1);
            ringPatrols = new short[targetRowCount = GameUtil.readShort(levelData, pos++ << 1)][6];
            rivalPatrols = new short[targetRowCount][6];
            for (int row = 0; row < targetRowCount; row++)
            {
                for (int j = 0; j < 12; j++)
                {
                    if (j < 6)
                        ringPatrols[row][j] = GameUtil.readShort(levelData, pos++ << 1);
                    else
                        rivalPatrols[row][j - 6] = GameUtil.readShort(levelData, pos++ << 1);
                }
            }

            break;
        }

        case CourseMode.SCORE:
        {
            tipCountEntry = 14;
            tipOffsetEntry = 15;
            firstTipId = 44;
            byte levelData[] = GameUtil.readPackEntry(4, false, null);
            byte levelOffsets[] = GameUtil.readPackEntry(5, false, null);
            int offset = GameUtil.readShort(levelOffsets, level << 1);
            // SCORE layout: goal, push-back rate, base points, fast-hit bonus, time base, time
            // factor, one skipped value, three lane x values, a machine block, two size values, then
            // spawn rows of {z, speed}.
            targetGoal = GameUtil.readShort(levelData, offset++ << 1);
            pushBackRate = GameUtil.readShort(levelData, offset++ << 1);
            basePoints = GameUtil.readShort(levelData, offset++ << 1);
            fastHitBonus = GameUtil.readShort(levelData, offset++ << 1);
            timeBase = GameUtil.readShort(levelData, offset++ << 1);
            timeFactor = GameUtil.readShort(levelData, offset++ << 1);
            offset++;
            // The lane values come first, and the machine block is read straight after them.
            int pos = loadMachine(levelData, readShorts(laneX = new short[3], 3, levelData, offset));
            movingTargetH = GameUtil.readShort(levelData, pos++ << 1);
            movingTargetW = GameUtil.readShort(levelData, pos++ << 1);
            short rows;
            spawnRows = new short[rows = GameUtil.readShort(levelData, pos++ << 1)][2];
            for (int row = 0; row < rows; row++)
                pos = readShorts(spawnRows[row], 2, levelData, pos);

            break;
        }

        case CourseMode.CAMP:
        case CourseMode.INVASION:
        {
            byte[] levelData;
            byte[] levelOffsets;
            if (type == CourseMode.CAMP)
            {
                tipCountEntry = 16;
                tipOffsetEntry = 17;
                firstTipId = 48;
                levelData = GameUtil.readPackEntry(6, false, null);
                levelOffsets = GameUtil.readPackEntry(7, false, null);
            } else
            {
                tipCountEntry = 20;
                tipOffsetEntry = 21;
                firstTipId = 57;
                levelData = GameUtil.readPackEntry(10, false, null);
                levelOffsets = GameUtil.readPackEntry(11, false, null);
            }
            int offset = GameUtil.readShort(levelOffsets, level << 1);
            // CAMP and INVASION layout: target score, attempts, combo bonus, a machine block, one
            // value, then rows of 7 as described at bonusTable.
            targetScore = GameUtil.readShort(levelData, offset++ << 1);
            maxAttempts = GameUtil.readShort(levelData, offset++ << 1);
            comboBonus = GameUtil.readShort(levelData, offset++ << 1);
            int pos = loadMachine(levelData, offset);
            bonusKind = GameUtil.readShort(levelData, pos++ << 1);
            short rows;
            bonusTable = new short[rows = GameUtil.readShort(levelData, pos++ << 1)][7];
            for (int row = 0; row < rows; row++)
                pos = readShorts(bonusTable[row], 7, levelData, pos);

            break;
        }

        case CourseMode.ATTACK:
        {
            tipCountEntry = 18;
            tipOffsetEntry = 19;
            firstTipId = 52;
            byte levelData[] = GameUtil.readPackEntry(8, false, null);
            byte levelOffsets[] = GameUtil.readPackEntry(9, false, null);
            int offset = GameUtil.readShort(levelOffsets, level << 1);
            // ATTACK skips one value before the stored combo value and one after it.
            offset++;
            comboBonus = GameUtil.readShort(levelData, offset++ << 1);
            offset++;
            int pos = readShorts(markerBox = new short[5], 5, levelData, offset);
            // Colours are stored as three values, one per RGB component.
            clearedColor = ((byte)GameUtil.readShort(levelData, pos++ << 1) & 0xff) << 16 | ((byte)GameUtil.readShort(levelData, pos++ << 1) & 0xff) << 8 | (byte)GameUtil.readShort(levelData, pos++ << 1) & 0xff;
            pendingColor = ((byte)GameUtil.readShort(levelData, pos++ << 1) & 0xff) << 16 | ((byte)GameUtil.readShort(levelData, pos++ << 1) & 0xff) << 8 | (byte)GameUtil.readShort(levelData, pos++ << 1) & 0xff;
            pos = readShorts(finishBox = new short[6], 6, levelData, pos);
            short laps;
            lapRows = new short[laps = GameUtil.readShort(levelData, pos++ << 1)][2];
            lapBoxes = new short[laps][][];
            for (int lap = 0; lap < laps; lap++)
            {
                lapRows[lap][0] = GameUtil.readShort(levelData, pos++ << 1);
                // Lap time is scaled by 18/1000 like the machine cooldown. Each lap holds a time, a
                // target count and its own weighted spawn rows.
                lapRows[lap][0] = (short)(lapRows[lap][0] * 18 / 1000);
                lapRows[lap][1] = GameUtil.readShort(levelData, pos++ << 1);
                short count = GameUtil.readShort(levelData, pos++ << 1);
                lapBoxes[lap] = new short[count][5];
                pos = loadBoxRows(levelData, pos, lapBoxes[lap]);
            }

            break;
        }
        }
        // Only level 0 has tutorial texts, with consecutive string ids from firstTipId.
        // Example: base 39 and count 4 gives 39 to 42.
        if (level == 0)
        {
            byte[] countData = GameUtil.readPackEntry(tipCountEntry, false, null);
            byte[] offsetData = GameUtil.readPackEntry(tipOffsetEntry, false, null);
            // The tip count comes from the count entry at the short index held in the offset
            // entry's first short.
            short count = GameUtil.readShort(countData, GameUtil.readShort(offsetData, 0) << 1);
            tipIds = new short[count];
            for (int i = 0; i < count; i++)
            {
                tipIds[i] = (short)(firstTipId + i);
            }
        } else
        {
            tipIds = null;
        }
        GameUtil.unloadPack();
        GameUtil.collectGarbage();
        // The actor list is cleared and a new single player is made, with fixed stats outside a
        // career and career stats inside one.
        GameScreen.clearActors();
        GameUtil.initMarkers();
        isDoubles = false;
        playerOne = new Driver(GameUtil.battleState, true, true, 0);
        if (!GameUtil.careerMode)
            playerOne.loadConfig(new byte[] {3, 3, 3, 4, 3});
        else
            playerOne.loadConfig(GameUtil.buildStatLevels());
        playerOne.scale = 90;
        GameUtil.addToPool(actors, playerOne);
        switch (type)
        {
        case CourseMode.EXTRA:
            ball = createBall();
            GameUtil.addToPool(actors, ball);
            // EXTRA starts on patrol row 0 with the full attempt count and begins at attempt step
            // 0.
            targetRow = 0;
            releaseRingTarget();
            setRingTarget(createRingTarget(targetRow));
            releaseRival();
            setRival(createRival(targetRow));
            hitCounter = 0;
            totalSpeed = 0;
            attemptsLeft = maxAttempts;
            playStep = 0;
            playerOne.takeServingPlace(playerOne.mirrored, 0);
            break;
        case CourseMode.SCORE:
            ball = createBall();
            GameUtil.addToPool(actors, ball);
            movingTargets = new MovingActor[3];
            targetHits = new int[3];
            // One target per spawn row. placeMovingTarget needs a free slot among the 3, so at most 3 rows may
            // be given; the remaining count is set after the loop.
            for (int i = 0; i < spawnRows.length; i++)
            {
                int idx;
                placeMovingTarget(createMovingTarget(idx = GameUtil.randomInRange(0, spawnRows.length - 1)), idx, -1);
                targetsLeft--;
            }
            // targetsLeft is set here, after spawning; the decrements inside the loop do not carry
            // over.
            targetsLeft = targetGoal;
            fastHits = 0;
            playerOne.setTargetPath(new int[] {
                9085, 0, 30185
            }, null, null);
            break;
        case CourseMode.CAMP:
        case CourseMode.INVASION:
            bonusIndex = 0;
            if (type == CourseMode.INVASION)
            {
                playerOne.setTargetPath(new int[] {
                    9085, 0, 21500
                }, null, null);
            } else
            {
                playerOne.setTargetPath(new int[] {
                    9085, 0, 30185
                }, null, null);
            }
            ball = createBall();
            GameUtil.addToPool(actors, ball);
            clearBonus();
            attemptsLeft = maxAttempts;
            break;
        case CourseMode.ATTACK:
            lapIndex = 0;
            timeoutCount = 0;
            lapTimeTotal = 0;
            finishLine = null;
            lapStart = -1;
            setupLap(lapIndex, true);
            break;
        }
        // Counters shared by every mode are reset last, and startTick marks the start of the
        // round.
        resetCamera();
        resultKind = -1;
        totalScore = 0;
        comboCount = 0;
        cooldownStart = -1;
        penaltyCount = 0;
        introShown = false;
        startTick = tick;
    }

    private static MovingActor createBall()
    {
        // The current ball is reused only once it has aged past 72, the same age at which
        // updateBalls removes it.
        if (ball != null && ball.kind == 6 && ball.age > 72)
        {
            ball.reset();
            ball.sprite = null;
            return ball;
        } else
        {
            return new MovingActor(GameUtil.battleState, 6);
        }
    }

    /**
     * Shows a text message as a type 1 pause lasting delay ticks, with type deciding how the pause
     * reacts to keys. messageLayout is always filled with anchor 3, y 175 and style 0.
     */
    private static void showMessage(String text, int delay, SpriteFont font, int layout, int align, int x, int type)
    {
        pauseGame(1, delay);
        message = text;
        messageLayout[0] = 3;
        messageLayout[1] = 175;
        messageLayout[2] = 0;
        messageLayout[3] = type;
        messageFont = font;
        messageVisible = false;

        // Types 2 and 3 use a fixed height of 40. Other types measure the wrapped text at 230 px
        // and read the row count from SpriteFont.lineCount, which is then cleared.
        if (type == 2 || type == 3)
        {
            messageSize[0] = 40;
        } else
        {
            font.wrapText(text, 230);
            messageSize[0] = SpriteFont.lineCount * font.getLineHeight() + 5;
        }
        // Default box colours; callers that want another first colour write messageSize[1] after
        // this call.
        messageSize[1] = 0xff9e00;
        messageSize[2] = 0xffffff;
        SpriteFont.lineCount = 0;
    }

    /**
     * Enters PAUSE, recording the tick, the state to return to, the delay and the type. Other
     * types stop the player and reset the keys; type 2 hides the target sprites and the player.
     */
    private static void pauseGame(int type, int delay)
    {
        pauseState[0] = tick;
        pauseState[1] = state;
        pauseState[2] = delay;
        pauseState[3] = type;
        message = null;
        messageVisible = true;

        if (playerOne != null)
        {
            if (2 != type)
            {
                playerOne.setMode(7);
                playerOne.clearMotion();
                playerOne.setAction(0, true);
                GameUtil.resetKeys();
            } else
            {
                switch (mode)
                {
                default:
                    break;

                case CourseMode.EXTRA:
                    if (ringTarget != null)
                        ringTarget.sprite.hidden = true;
                    if (rival != null)
                        rival.sprite.hidden = true;
                    targetLayer.hidden = true;
                    break;

                case CourseMode.SCORE:
                    for (int i = 0; i < 3 && movingTargets != null; i++)
                        if (movingTargets[i] != null)
                            movingTargets[i].sprite.hidden = true;

                    break;
                }
                if (playerOne != null)
                    playerOne.anim.hidden = true;
            }
        }
        // Type 0 also hides the soft keys while the ring view is shown.
        if (type == 0)
        {
            leftSoftKey = -1;
            rightSoftKey = -1;
            softKeyBar = false;
        }
        state = GamePhase.PAUSE;
    }

    private static void resumeGame()
    {
        int elapsed = tick - pauseState[0];
        state = pauseState[1];

        // Shift running timers by the time spent paused.
        if (cooldownStart != -1)
        {
            cooldownStart += elapsed;
        }
        // Paused ticks are taken out of the SCORE round time.
        startTick += elapsed;

        if (lapStart != -1 && lapEnd == -1)
        {
            lapStart += elapsed;
        }
        messageVisible = true;
        softKeyBar = false;
        rightSoftKey = -1;
        // Default in-game soft keys; pause-specific soft key settings end with the pause.
        leftSoftKey = 31;

        switch (mode)
        {
        default:
            break;

        case CourseMode.EXTRA:
            if (ringTarget != null)
                ringTarget.sprite.hidden = false;
            if (rival != null)
                rival.sprite.hidden = false;
            targetLayer.hidden = false;
            break;

        case CourseMode.SCORE:
            for (int i = 0; i < 3 && movingTargets != null; i++)
                if (movingTargets[i] != null)
                    movingTargets[i].sprite.hidden = false;

            break;
        }
        if (playerOne != null)
            playerOne.anim.hidden = false;
        GameUtil.resetKeys();
    }

    /**
     * Takes an actor from pool 2 or makes and registers a new one, then resets it, so callers
     * always get a clean actor.
     */
    private static MovingActor obtainActor()
    {
        MovingActor actor;
        if ((actor = (MovingActor)GameUtil.findPoolObject(2)) == null)
        {
            GameUtil.registerObject(actor = new MovingActor(GameUtil.battleState, -1));
        }
        actor.reset();
        return actor;
    }

    // action 0 removes the actor from the scene, action 1 adds it.
    private static void setActorActive(MovingActor actor, int action)
    {
        // The ball's target list is edited too, so ball must exist.
        if (action == 0)
        {
            GameUtil.removeFromPool(actors, actor);
            GameUtil.removeFromPool(ball.targets, actor);
            actor.detach();
            GameUtil.releaseObject(actor);
            GameUtil.releaseObject(actor.sprite);
            return;
        }
        if (action == 1)
        {
            GameUtil.addToPool(actors, actor);
            GameUtil.addToPool(ball.targets, actor);
            GameUtil.lockObject(actor);
            GameUtil.lockObject(actor.sprite);
        }
    }

    /**
     * Launches when the gauge shows frame 5, once machineParams[0] ticks have passed since the last
     * launch. The gauge restarts when its animation ends (-1). Returns whether a launch happened.
     */
    private static boolean tryLaunch(boolean canLaunch)
    {
        boolean launched = false;
        int frame = gauge.update(null, 0, 0);
        // The gauge advances every frame, but a launch needs canLaunch and an expired cooldown.
        if (canLaunch && (cooldownStart == -1 || tick - cooldownStart >= machineParams[0]))
        {
            if (frame == 5)
            {
                launched = true;
                switch (mode)
                {
                default:
                    break;

                case CourseMode.SCORE:
                    ball = createBall();
                    // A fresh ball gets every moving target in its list.
                    for (int i = 0; i < movingTargets.length; i++)
                    {
                        if (movingTargets[i] != null)
                        {
                            GameUtil.addToPool(ball.targets, movingTargets[i]);
                        }
                    }
                    pickWeightedBox(tmpPosition, landingBoxes, true);
                    launchBall(tmpPosition, true);
                    break;

                case CourseMode.CAMP:
                case CourseMode.INVASION:
                    // Moves to the next bonus row, wrapping round: with 3 rows the index goes 0,
                    // 1, 2, 0. The target is centred in the row's box and added to a fresh ball's
                    // targets.
                    if (attemptsLeft > 0)
                    {
                        clearBonus();
                        if (bonusIndex < bonusTable.length - 1)
                        {
                            bonusIndex++;
                        } else
                        {
                            bonusIndex = 0;
                        }
                        short w = bonusTable[bonusIndex][2];
                        short h = bonusTable[bonusIndex][3];
                        int x = bonusTable[bonusIndex][0] + w / 2;
                        int z = bonusTable[bonusIndex][1] + h / 2;
                        MovingActor target;
                        (target = obtainActor()).kind = 2;
                        target.setX(x);
                        target.setZ(z);
                        target.setSize(w, h, 2);
                        target.scale = 40;
                        bonusSprite.play(bonusFont, bonusTable[bonusIndex][5], -1);
                        target.done = false;
                        setActorActive(target, 1);
                        bonusTarget = target;
                        GameUtil.addToPool((ball = createBall()).targets, bonusTarget);
                        pickWeightedBox(tmpPosition, landingBoxes, true);
                        launchBall(tmpPosition, true);
                    }
                    attemptsLeft--;
                    break;
                }
            } else if (frame == -1)
            {
                // The gauge restarts when its animation ends, so the next cycle can reach frame 5
                // again.
                gauge.setStep(0, false);
            }
        }
        return launched;
    }

    /**
     * Starts the ball at the launch point with a random speed between machineParams[1] and [2], and
     * restarts the launch cooldown.
     */
    private static void launchBall(int target[], boolean randomize)
    {
        ball.setX(machineParams[3]);
        ball.setY(machineParams[4]);
        ball.setZ(machineParams[5]);
        int speed = GameUtil.randomInRange(machineParams[1], machineParams[2]);
        ball.computeLaunch(tmpRect, target, speed);
        ball.velX = tmpRect[0];
        ball.velY = tmpRect[1];
        ball.velZ = tmpRect[2];
        playerOne.queueAction(-1, 0);
        GameUtil.battleState.onPlayerHit(playerOne);
        resetCamera();
        ball.update();
        ball.bounceCount = 0;
        ball.phase = 0;
        GameUtil.addToPool(actors, ball);
        // Starts the cooldown that tryLaunch compares with machineParams[0].
        cooldownStart = tick;
        resetPoint();
    }

    /**
     * Creates the ring target for a patrol row: kind 4, width 4 * ringRadius and height 2 *
     * ringRadius.
     */
    private static MovingActor createRingTarget(int index)
    {
        Animation sprite;
        (sprite = GameUtil.obtainPanel()).play(spriteBank, 0, 0);
        MovingActor target;
        (target = obtainActor()).kind = 4;
        target.sprite = sprite;
        target.scale = 90;
        target.setSize(ringRadius << 2, ringRadius << 1, 32);
        target.setBounds(ringPatrols[index][0], ringPatrols[index][1], ringPatrols[index][2], ringPatrols[index][3], ringPatrols[index][4], ringPatrols[index][5] == 1);
        return target;
    }

    /**
     * Activates the target and resets the combo, since a new ring target starts a new combo.
     */
    private static void setRingTarget(MovingActor target)
    {
        setActorActive(target, 1);
        ringTarget = target;
        comboCount = 0;
    }

    private static void releaseRingTarget()
    {
        if (ringTarget == null)
            return;
        setActorActive(ringTarget, 0);
        ringTarget = null;
    }

    /**
     * In EXTRA, returns null when the row's fifth rival value is negative; setRival accepts null
     * and leaves rival empty.
     */
    private static MovingActor createRival(int index)
    {
        if (mode == CourseMode.EXTRA && rivalPatrols[index][4] < 0)
            return null;
        Animation sprite;
        (sprite = GameUtil.obtainPanel()).play(spriteBank, 3, 0);
        MovingActor target;
        (target = obtainActor()).setSize(rivalWidth, rivalHeight, 16);
        target.kind = 5;
        target.sprite = sprite;
        target.scale = 90;
        target.setBounds(rivalPatrols[index][0], rivalPatrols[index][1], rivalPatrols[index][2], rivalPatrols[index][3], rivalPatrols[index][4], rivalPatrols[index][5] == 1);
        return target;
    }

    private static void setRival(MovingActor target)
    {
        rival = target;
        if (target == null)
            return;
        setActorActive(target, 1);
    }

    private static void releaseRival()
    {
        if (rival == null)
            return;
        setActorActive(rival, 0);
        rival = null;
    }

    // Draws the ring target with the last hit point and its rating.
    private static void drawRingView()
    {
        // Each ring is 58 / ringCount px wide, so 5 rings give 11 px.
        int ringW = 58 / ringCount;
        int dx = lastHitPoint[0] - ringTarget.posX;
        int dy = -(lastHitPoint[1] - ringRadius);
        // Maps the world hit offset from radius ringRadius to 58 px; y is flipped for the screen.
        int hitX = dx * 58 / ringRadius + 120;
        int hitY = dy * 58 / ringRadius + 175;
        for (int i = 0; i < ringCount; i++)
        {
            if (i % 2 == 0)
                GameUtil.screenGraphics.setColor(0xff0000);
            else
                GameUtil.screenGraphics.setColor(0xffffff);
            // Rings are filled from the outside in, alternating red and white, each drawn over the
            // one before.
            GameUtil.screenGraphics.fillArc(120 + i * ringW - 58, 175 + i * ringW - 58, 2 * (58 - i * ringW), 2 * (58 - i * ringW), 0, 360);
        }

        GameUtil.screenGraphics.setColor(0);
        GameUtil.screenGraphics.fillArc(hitX - 4, hitY - 4, 8, 8, 0, 360);
        String text = "";
        // Texts exist for rings 1 to 5 counted from the outside; the outermost one uses smallFont.
        switch (ringCount - lastRingIndex)
        {
        case 1:
            text = GameUtil.findString(3, 73);
            break;

        case 2:
            text = GameUtil.findString(3, 74);
            break;

        case 3:
            text = GameUtil.findString(3, 75);
            break;

        case 4:
            text = GameUtil.findString(3, 76);
            break;

        case 5:
            text = GameUtil.findString(3, 77);
            break;
        }
        if (ringCount - lastRingIndex != 1)
        {
            GameUtil.activeSprite.drawText(GameUtil.screenGraphics, text, 120, 238, 17);
            return;
        }
        GameUtil.smallFont.drawText(GameUtil.screenGraphics, text, 120, 238, 17);
    }

    /**
     * Deactivates the target and frees its slot and hit count; the target must be in
     * movingTargets.
     */
    private static void removeMovingTarget(MovingActor target)
    {
        if (target == null)
            return;
        setActorActive(target, 0);
        int slot = GameUtil.indexOfIdentity(movingTargets, target, 0);
        movingTargets[slot] = null;
        targetHits[slot] = 0;
    }

    /**
     * Lists the free slot indexes in tmpPosition and puts the target into a random one of them. It
     * then places the target at that slot's lane X and the spawn row's Z.
     */
    private static void placeMovingTarget(MovingActor target, int row, int unused)
    {
        int free = 0;
        for (int i = 0; i < movingTargets.length; i++)
        {
            if (movingTargets[i] == null)
                tmpPosition[free++] = i;
        }

        int slot;
        if (free == 0)
            slot = -1;
        else
            slot = tmpPosition[GameUtil.randomInRange(0, free - 1)];
        setActorActive(target, 1);
        movingTargets[slot] = target;
        movingTargets[slot].setX(laneX[slot]);
        movingTargets[slot].setY(0);
        movingTargets[slot].setZ(spawnRows[row][0]);
        targetHits[slot] = 0;
    }

    /**
     * Creates a SCORE target with the row's Z speed and animation 6, which update turns into
     * animation 5 once it ends.
     */
    private static MovingActor createMovingTarget(int row)
    {
        MovingActor target;
        (target = obtainActor()).setSize(movingTargetW, movingTargetH, 32);
        target.kind = 3;
        target.velZ = spawnRows[row][1];
        Animation sprite;
        (sprite = GameUtil.obtainPanel()).play(spriteBank, 6, -1);
        target.sprite = sprite;
        target.scale = 90;
        return target;
    }

    private static void clearBonus()
    {
        if (bonusTarget == null)
            return;
        setActorActive(bonusTarget, 0);
        bonusTarget = null;
    }

    /**
     * Builds a lap: count markers on distinct weighted rows of lapBoxes[lapIndex], then a new
     * finish line. The marker count must not exceed the lap's row count, or the search for an
     * unused row never ends. It also adds any running lap time to lapTimeTotal and stops the
     * timer.
     */
    private static void setupLap(int index, boolean reposition)
    {
        nextMarker = 0;
        timeLimit = lapRows[index][0];
        short count;
        markers = new MovingActor[count = lapRows[index][1]];
        int[] used = GameUtil.scratchC;
        for (int i = 0; i < used.length; i++)
            used[i] = -1;

        lastUsedRow = -1;
        for (int i = 0; i < count; i++)
        {
            MovingActor marker;
            (marker = obtainActor()).setSize(markerBox[3], markerBox[2], markerBox[4]);
            int[] position = tmpPosition;
            boolean unique = false;
            int row = -1;
            // Pick a spawn row that no other target uses yet.
            while (!unique)
            {
                unique = true;
                row = pickWeightedBox(position, lapBoxes[lapIndex], false);
                for (int j = 0; j <= lastUsedRow; j++)
                {
                    if (used[j] == row)
                    {
                        unique = false;
                        break;
                    }
                }
            }
            used[++lastUsedRow] = row;
            marker.posX = position[0];
            marker.posY = position[1];
            marker.posZ = position[2];
            marker.kind = 11;
            marker.scale = 10;
            GameUtil.addToPool(actors, marker);
            GameUtil.addToPool(playerOne.targets, marker);
            markers[i] = marker;
            GameUtil.lockObject(marker);
        }

        // GameUtil.insertionSort gets the markers together with their row numbers in used; the
        // numbers drawDrill shows follow the array order it leaves.
        GameUtil.insertionSort(markers, used, 0, lastUsedRow);
        if (finishLine != null)
        {
            GameUtil.releaseObject(finishLine);
            GameUtil.removeFromPool(actors, finishLine);
            GameUtil.removeFromPool(playerOne.targets, finishLine);
            finishLine.detach();
            finishLine = null;
        }
        (finishLine = obtainActor()).kind = 14;
        finishLine.posX = finishBox[0];
        finishLine.posY = finishBox[1];
        finishLine.posZ = finishBox[2];
        finishLine.setSize(finishBox[4], finishBox[3], finishBox[5]);
        GameUtil.addToPool(actors, finishLine);
        GameUtil.addToPool(playerOne.targets, finishLine);
        finishLine.scale = 0;
        GameUtil.lockObject(finishLine);
        resetCamera();
        // When reposition is set, the player is moved to the finish line and the input is reset.
        if (reposition)
        {
            playerOne.setTargetPath(new int[] {
                finishLine.posX, finishLine.posY, finishLine.posZ
            }, null, null);
            playerOne.resetAll();
            GameUtil.resetKeys();
        }
        lapCleared = false;
        penaltyActive = false;
        if (lapStart != -1)
        {
            lapTimeTotal += tick - lapStart;
            lapStart = -1;
        }
    }

    /**
     * Removes a marker from the scene and the player's targets, and moves nextMarker past it; a
     * marker already removed is skipped.
     */
    private static void removeMarker(int index)
    {
        if (markers[index] == null)
            return;
        MovingActor marker = markers[index];
        GameUtil.removeFromPool(actors, marker);
        GameUtil.removeFromPool(playerOne.targets, marker);
        marker.detach();
        GameUtil.releaseObject(marker);
        markers[index] = null;
        nextMarker = index + 1;
    }
}
