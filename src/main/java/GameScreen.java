/*
 * Runs a tennis match screen: it loads its sprites and players step by step, then updates and
 * draws one frame per update call, based on gameState (2 before a serve, 5 point in play, 7 stats,
 * 8 result, 11 tutorial dialog, 12 line challenge). A serve goes through updateTurn, every hit
 * through onSwingContact then onPlayerHit, and each bounce through onBounce. These set eventFlags,
 * and resolvePoint and awardPoint turn the flags into points, games and sets in gamePoints,
 * gamesWon and setsWon. Between points, updatePlay steps through phases that end in prepareServe.
 * Court positions in x, y, z units become screen pixels through project, toScreenCoords and
 * toViewport, against a camera over a pre-rendered court image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and most methods are static, so only one match exists at a time. The constructors
 * set up that shared state again instead of keeping any state per instance.
 */
public class GameScreen {
    /**
     * Frame counter. Timers such as lastActionTick, lastEventTick, dialogStart and
     * tutorialEventTick store a tick value and are compared against it later.
     */
    static int tick;
    /**
     * Indexed [column][row] by computeZoneStatus to pick which lines the replay inset draws when
     * the landing is near both a column and a row line.
     */
    public static byte[][] zoneStatusTable;
    public static final int[] rowThresholds;
    public static final int[] colThresholds;
    /**
     * Tennis score words, indexed by points won in the current game.
     */
    public static final String[] scoreLabels;
    /**
     * Three bytes per theme. renderCourt reads themeBase, themeAccent and themeShade from index
     * theme * 3.
     */
    static byte[] themeParams;
    /**
     * When true the dialog timeout is measured in tick, otherwise in GameUtil.tickCount.
     */
    static boolean dialogUsesTick;
    static boolean dialogWide;
    static boolean dialogCentered;
    /**
     * Text id of the last game, set or match message (15, 16 or 17). drawScoreCall reads it to
     * choose the sounds for the banner.
     */
    private static int lastMessageId;
    /**
     * Three sound ids that playPendingSounds plays when messageTimer reaches 30, 12 and 0. -1 in a
     * slot means silence.
     */
    private static int[] pendingSounds;
    private static int pendingSlot;
    public static int gameMode;
    /**
     * Pool of 12 slots holding the players and the ball while it is in flight. updateActors or
     * idleActors runs every non-null slot each frame.
     */
    protected static MovingActor[] actors;
    /**
     * Offscreen court image of 246 by 230 pixels. drawCourt blits it at minus the camera offset,
     * and the score label and clock are painted into it.
     */
    static Image screenBuffer;
    static MovingActor ball;
    static Driver playerOne;
    /**
     * Non-null only while a saved match is being resumed. beginMatchPlay then makes it the server
     * and clears it.
     */
    static Driver nextPlayer;
    protected static boolean isDoubles;
    public static SpriteFont[] nearSprites;
    public static SpriteFont gaugeSprite;
    public static SpriteFont markerSprite;
    static int themeId;
    public static int themeAccent;
    public static int themeShade;
    public static int themeBase;
    static Driver playerTwo;
    static Driver[] players;
    static int playerCount;
    /**
     * Holds the facingRight value of the side that must play the next ball. onSwingContact sets it
     * to the opposite of the hitter's facing, and switchServeHalf sets it to the server's facing
     * before a serve.
     */
    static boolean isRightSide;
    private static Driver teammateOne;
    private static Driver teammateTwo;
    private static Driver lastHitterOne;
    private static Driver lastHitterTwo;
    /**
     * 0 or 1. In doubles, 1 makes getOpponent return the opponent's teammate, so the receiver
     * alternates each point.
     */
    static int partnerToggle;
    /**
     * The player serving the current point.
     */
    static Driver activePlayer;
    /**
     * Screen state: 2 before the serve, 5 point in play, 7 stats table, 8 match result, 11
     * tutorial dialog, 12 line challenge.
     */
    static int gameState;
    static SpriteFont netSprite;
    private static SpriteFont[] farSprites;
    private static SpriteFont courtDecor;
    private static SpriteFont scenerySprite;
    static Animation targetLayer;
    static Animation netLayer;
    /**
     * nearestCol, nearestRow, colDelta and rowDelta are filled by getZoneCode: the index of the
     * zone line nearest the landing and the signed distance to it, for each axis.
     */
    static int nearestCol;
    static int nearestRow;
    /**
     * Last getZoneCode result: 0 inside the zone, 1 wide of it, -1 anywhere else.
     */
    static int zoneCode;
    static int rowDelta;
    static int colDelta;
    /**
     * Line layout for the replay inset, set by computeZoneStatus. 0 means no inset.
     */
    static int zoneStatus;
    static int hitVelX;
    static int hitVelZ;
    /**
     * Shots played in the current point. The serve makes it 1, so rallyLength 1 at a hit means the
     * serve is being returned.
     */
    static int rallyLength;
    /**
     * Incremented once per shot. drawClock counts each step as 10 seconds.
     */
    static int matchClock;
    /**
     * Outcome bits of the current point: 1 net, 2 out, 4 bounce on the hitter's own side, 8
     * infringement, 0x10 double bounce. 0 means the point is still live.
     */
    static int eventFlags;
    /**
     * Tick at which the point ended. 0 hides the replay inset and resets the between-point waits.
     */
    static int lastActionTick;
    static int zoneLeft;
    static int zoneFar;
    static int zoneRight;
    static int zoneNear;
    /**
     * Landing spot of an out ball. drawScoreCall anchors the out popup there.
     */
    static int landingX;
    static int landingZ;
    /**
     * Shared 8-int buffer for projections and drawing. Any call that projects through it
     * overwrites the previous contents.
     */
    private static final int[] scratch;
    static int gamesPerSet;
    static int setsToPlay;
    static int gameIndex;
    static int setIndex;
    /**
     * 0 on the first serve, 1 on the second. resetPoint clears it for every new point.
     */
    public static int serveFaults;
    public static boolean matchOver;
    /**
     * Signed run of consecutive points: negative for side 0 (left) wins, positive for side 1. A
     * win for the other side restarts it at -1 or 1.
     */
    private static int pointStreak;
    /**
     * 1 or -1 after a point by side, 2 for a highlight. endCrowdReaction plays the crowd sound and
     * clears it.
     */
    private static int crowdReaction;
    static String hintText;
    static int callTextId;
    /**
     * -1 means no banner. -2 shows the current point score. 1 shows statusText after a game, set
     * or match.
     */
    static int scoreCall;
    static String statusText;
    /**
     * Frame countdown shared by the fault or out call, the score banner, the hint bubble and the
     * pending sounds.
     */
    static int messageTimer;
    static boolean needsRedraw;
    static int hudSubIcon;
    /**
     * hudMainIcon and hudSubIcon are the soft key icons passed to drawSoftKeys. hudMainIcon 8
     * turns on the skip handling in update, and 27 marks the tutorial.
     */
    static int hudMainIcon;
    static boolean skipRequested;
    /**
     * Serve-intro label counter. Positive values show drawPlayerLabel, and -118850 turns it off.
     */
    static int introTimer;
    private static int lastEventTick;
    /**
     * leftAction and rightAction are the reaction actions queued for side 0 and side 1 after a
     * point. 2 and 3 are the big celebrations.
     */
    private static int leftAction;
    private static int rightAction;
    /**
     * Step between points: 0 wait, 1 start a walk or cutscene, 2 wait for it, 3 serve, 4 serve
     * intro, 5 end change.
     */
    static int phase;
    private static int serveIntroCountdown;
    /**
     * Action index for a walk cutscene before the next serve. -1 means none, and onSwingContact
     * clears both at each hit.
     */
    private static int leftMoveIndex;
    private static int rightMoveIndex;
    /**
     * Ten statistic rows by two sides; the column comes from activeSideIndex. Rows: 0 and 4 serve
     * attempts, 1 and 5 points counted, 3 and 7 points won by the server, 2 and 6 aces, 8 double
     * faults, 9 shots of actionCategory 1.
     */
    static int[][] statCounts;
    /**
     * 1 or 2. Selects the court frames and the walk positions for each end of the court.
     */
    static int courtSide;
    public static boolean swapRequested;
    /**
     * True while the ball still has to be drawn this frame, so drawBallBefore draws it exactly
     * once at the right depth.
     */
    private static boolean ballPending;
    static int cutsceneStage;
    /**
     * targetX and targetY hold court x and z until applyTarget turns them into screen coordinates.
     * targetX 0 means no target marker.
     */
    private static int targetX;
    private static int targetY;
    static String messageText;
    private static int dialogMode;
    private static int dialogState;
    private static int dialogHeight;
    /**
     * Line breaks of the current dialog, kept so updateDialog can restore SpriteFont's shared wrap
     * state before drawing.
     */
    private static int[] dialogLineBreaks;
    static int dialogLines;
    static int dialogStart;
    static int dialogTimeout;
    private static boolean pendingFollowUp;
    /**
     * -1 outside the tutorial, otherwise the id of the tutorial text shown (43 to 49).
     */
    static int tutorialStep;
    private static int tutorialEventTick;
    private static int tutorialServeTick;
    private static int tutorialHintCount;
    private static int tutorialServes;
    private static int tutorialHits;
    /**
     * Ball used by tutorial step 46. Each of its first bounces adds one to tutorialHits.
     */
    private static MovingActor practiceBall;
    static int[] scoreSounds;
    static int projDistance;
    static int projScale;
    static long projCos;
    static long projSin;
    /**
     * When true, updateCamera also runs updateFollowCamera. setCamera turns it off and resetCamera
     * turns it back on.
     */
    static boolean cameraFollow;
    static int cameraHomeX;
    static int cameraHomeY;
    /**
     * The camera offset into screenBuffer. cameraX stays within 0..70 (246 - 176) and cameraY
     * within 0..22 (230 - 208).
     */
    static int cameraX;
    static int cameraY;
    static int cameraVelY;
    static int cameraVelX;
    static int cameraTargetX;
    static int cameraFollowX;
    /**
     * Court point of the tracked player, used as the camera's focus; trackPlayer fills it and
     * derives cameraFollowX from it.
     */
    static int[] focusPoint;
    /**
     * Projected far-baseline corners, used by toScreenCoords as the reference scale.
     */
    static int courtLeftX;
    static int courtLeftY;
    static int courtRightX;
    /**
     * Line challenges left. It is reset to 3 at every set and at the start of a match, and only a
     * lost challenge spends one.
     */
    static int challengesLeft;
    static int challengeTimer;
    static int challengeX;
    static int challengeZ;
    static boolean challengeActive;
    static boolean challengeResolved;
    static boolean challengeWon;
    static Animation hudLayer;
    static SpriteFont replaySprite;
    // points per game, laid out as [set][game][side]
    static byte[] gamePoints;
    static byte[][] gamesWon;
    static byte[] setsWon;

    static {
        tick = 0;
        // Court depth lines, in the same z units as the ball. 18300 is the net: onBounce and
        // classifyNetCrossing treat z crossing 18300 as crossing sides. getZoneCode indexes this
        // array with zoneNear and zoneFar, so they must stay within 0..4.
        rowThresholds = new int[]{6355, 11900, 18300, 24700, 30185};
        // Court width lines in x units, indexed by zoneLeft and zoneRight. The middle entry 9085
        // is also the x where players stand for the match-end pose.
        colThresholds = new int[]{3660, 4970, 9085, 13200, 14510};
        // Indexed by points in the game. A side with 4 points and an opponent below 3 has already
        // won the game, so these lookups stay within 0..3.
        scoreLabels = new String[]{"0", "15", "30", "40"};
        dialogCentered = false;
        // Shared buffer: see the field note above.
        scratch = new int[8];
        // One sound id per score label. -1 means no sound, and playPendingSounds skips -1 entries.
        scoreSounds = new int[]{-1, -1, -1, -1};
        focusPoint = new int[2];
    }

    /**
     * Mode 15 is the only mode that runs the net-clip check in checkNetClip, draws the net frame
     * and resets the field in resetPlayField.
     */
    public GameScreen(int gameMode) {
        // Three line challenges per set; awardSet and resetScores restore this count.
        challengesLeft = 3;
        GameScreen.gameMode = gameMode;
        playerCount = 0;
        // initGame sets the projection before anything projects, and resetTarget clears any marker
        // left from an earlier screen.
        initGame();
        resetTarget();
        pendingFollowUp = false;
        tutorialStep = -1;
        tutorialEventTick = 0;
        tutorialServeTick = 0;
        tutorialHintCount = 0;
        tutorialServes = 0;
        tutorialHits = 0;
        GameUtil.bubblePaused = false;
    }

    public GameScreen() {
        this(15);
    }

    /**
     * Derives the match length from the rules table. For example, gameOptions[2] = 4 gives 6 games
     * per set, and gameOptions[3] = 1 gives 3 sets, so 2 sets win the match. Only gamesPerSet == 6
     * enables the tie-break and the win-by-two rule.
     */
    private static void initMatchRules() {
        partnerToggle = 0;
        isDoubles = GameUtil.isSecondaryMode();
        // gameOptions[2] of 0 gives 2-game sets.
        gamesPerSet = GameUtil.gameOptions[2] + 2;
        setsToPlay = 2 * GameUtil.gameOptions[3] + 1;
        // A non-null nextPlayer means beginMatchPlay will load a saved match, so the courtSide it
        // holds is left as it is.
        if (nextPlayer == null) {
            courtSide = 1;
        }
        swapRequested = false;
    }

    protected static void resetMatch() {
        // Creates actors, nearSprites and targetLayer first. loadStep fills them in its later
        // steps.
        resetMatchObjects();
        players = new Driver[4];
        pendingSounds = new int[]{-1, -1, -1};
        pendingSlot = 0;
        statCounts = new int[10][2];
        GameUtil.gameCounter++;
        // The game counter is raised and saved at every match start. loadStep later reads it to
        // decide between match and tutorial.
        GameUtil.saveLoad(true, 2);
        // 78 = 3 sets x 13 games x 2 sides, enough for 6-6 plus a tie-break game in each set.
        // Every access uses set * 26 + game * 2 + side.
        gamePoints = new byte[78];
        gamesWon = new byte[3][2];
        setsWon = new byte[2];
        farSprites = new SpriteFont[3];
        initMatchRules();
    }

    /**
     * Drops the match's sprites, strings and objects and shrinks the shared sprite buffer to
     * 16384. Afterwards playerOne, ball and the pool are null, so loadStep has to build the match
     * again before update can draw anything.
     */
    public static void releaseResources() {
        GameUtil.releaseStrings(2);
        GameScreen2.bonusFont = null;
        if (GameScreen2.bonusSprite != null) {
            // The sheet is cleared before the reference itself, so the sprite object no longer
            // holds its image even if something else still refers to it.
            GameScreen2.bonusSprite.sheet = null;
        }
        GameScreen2.bonusSprite = null;
        if (MovingActor.sharedSprite != null) {
            MovingActor.sharedSprite.sheet = null;
        }
        MovingActor.sharedSprite = null;
        GameUtil.battleState = null;
        GameScreen2.messageFont = null;
        clearAllRefs();
        SpriteFont.resetSharedBuffer(16384);
    }

    /**
     * Column for statCounts: 0 when the server is on playerOne's side, 1 otherwise.
     */
    private static int activeSideIndex() {
        if (playerOne.facingRight == activePlayer.facingRight) {
            return 0;
        }
        return 1;
    }

    /**
     * Starts play on a serve. It logs the attempt, lets the server strike, fixes the target zone
     * and the ball path, and puts the ball into the pool. Only then does it switch to state 5. The
     * order matters: onSwingContact picks the service box only while gameState is not yet 5. Any
     * exception leaves the state as far as it got.
     */
    public void updateTurn() {
        try {
            if (isDoubles) {
                lastHitterOne = playerOne;
                lastHitterTwo = playerTwo;
            }
            if (serveFaults == 0) {
                // Row 0 counts first-serve attempts and row 4 second-serve attempts.
                statCounts[0][activeSideIndex()]++;
            } else {
                statCounts[4][activeSideIndex()]++;
            }
            lastActionTick = 0;
            eventFlags = 0;
            // strikeServe has to set the ball moving before onPlayerHit predicts its path.
            activePlayer.strikeServe();
            GameUtil.setPhase(0, 10);
            onSwingContact(activePlayer);
            onPlayerHit(activePlayer);
            ball.update();
            // The ball joins the actor pool here. Between points, updatePlay removes it once the
            // players settle.
            GameUtil.addToPool(actors, ball);
            landingX = 0;
            landingZ = 0;
            callTextId = -1;
            scoreCall = -1;
            messageTimer = 0;
            // From here on, onBounce judges landings and net crossings for this point.
            gameState = 5;
            // In the tutorial, every serve is counted, and the first serve by the controller-1
            // player is timed.
            if (tutorialStep != -1) {
                tutorialServes++;
                if (tutorialServeTick == 0 && activePlayer.controller == 1) {
                    tutorialServeTick = tick;
                }
            }
            // Clears the previous challenge, so callOut plays its sound again and resolveRally
            // updates hitVelX.
            challengeResolved = false;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Only in mode 15. A net clip (shot 2) stops the ball at the net line, which drops it into the
     * net and ends the point through callNetFault. Shot 1 only plays the net overlay.
     */
    public static void checkNetClip() {
        int shot;
        // classifyNetCrossing runs once, and its result is kept in shot for both tests.
        if (gameMode == 15 && ((shot = classifyNetCrossing()) == 2 || shot == 1)) {
            netLayer.play(netSprite, 0, -1);
            if (shot == 2) {
                // The ball is parked 200 units before the net on the side it came from: velZ > 0
                // means it travels toward higher z, so 18100.
                if (ball.velZ > 0) {
                    ball.setZ(18100);
                } else {
                    ball.setZ(18500);
                }
                // Keeps a fifth of the sideways speed and stops the ball's rise and depth travel,
                // so it drops into the net.
                ball.velX = ball.velX / 5;
                ball.velY = 0;
                ball.velZ = 0;
                callNetFault();
            }
        }
    }

    /**
     * Judges each bounce of the ball while the point is live (state 5, no outcome yet). The order
     * matters: a bounce on the hitter's own side loses the point for the hitter first, then a
     * double bounce ends it, and only then is the landing spot judged.
     */
    public void onBounce(MovingActor ballSprite, int x, int y, int z) {
        if (GameScreen.gameState == 5 && eventFlags == 0) {
            // The ball comes down on the hitter's own side: it never crossed the net (its velZ
            // keeps its sign between hits), so the point goes to the receiver.
            if (!isRightSide && z > 18300 || isRightSide && z < 18300) {
                callOwnSideBounce();
                return;
            }
            // bounceCount counts bounces of the current flight, so a value of 2 means the receiver
            // let it bounce twice.
            if (ballSprite.bounceCount > 1) {
                callDoubleBounce();
                return;
            }
            // A ball with no horizontal speed is rolling rather than landing, and the tutorial
            // never judges lines.
            if ((ballSprite.velX != 0 || ballSprite.velZ != 0) && GameScreen.gameState == 5 && tutorialStep == -1) {
                boolean ballOut = isOutOfZone(x, z);
                // A close call (isCloseCall) may open a line challenge, but only outside the
                // tutorial, with challenges left, when the ball lands on playerOne's side, and
                // only when the action mask reads 40. Otherwise the landing is judged at once.
                if (isCloseCall() && tutorialStep == -1 && challengesLeft > 0 && isRightSide != playerOne.facingRight
                        && ballOut && GameUtil.currentScreen() == 40) {
                    beginChallenge(x, z);
                    return;
                }
                resolveRally(ballOut, x, z);
            }
            return;
        }
        // Outside a live point, only the tutorial practice ball is tracked: its first bounce
        // counts as a hit landed.
        if (ballSprite == practiceBall && ballSprite.bounceCount == 1) {
            tutorialHits++;
        }
    }

    /**
     * ballOut here means outside the target zone (isOutOfZone returns code != 0), which makes the
     * ball out. A ball inside the zone goes through callIn and the point continues.
     */
    static void resolveRally(boolean ballOut, int landX, int landZ) {
        if (ballOut) {
            // callOut runs resolvePoint at once, so the landing spot is stored after the point is
            // already awarded. The popup reads it later in drawScoreCall.
            callOut();
            GameScreen.landingX = landX;
            landingZ = landZ;
        } else {
            callIn();
        }
        // After a resolved challenge, hitVelX keeps the value beginChallenge stored, so the replay
        // inset keeps the challenged angle.
        if (!challengeResolved) {
            hitVelX = ball.velX;
        }
        hitVelZ = ball.velZ;
        // Uses the colDelta and rowDelta that isOutOfZone just filled. With a resolved challenge,
        // the values from setChallengeDeltas are used instead.
        computeZoneStatus(landX, landZ);
    }

    /**
     * In doubles, decides which partner on the receiving side takes the ball by setting autoPlay on
     * exactly one of them (second always gets the opposite). "first" is the partner nearer the
     * net, given the side's facing.
     */
    private static void pickReceiver(Driver player) {
        Driver other = getTeammate(player);
        Driver first = player;
        Driver second = other;
        // For the side facing right, the smaller z is nearer the net, so the partner with the
        // larger z is the back player. The other side is mirrored.
        if (player.facingRight && player.posZ > other.posZ
                || !player.facingRight && player.posZ < other.posZ) {
            first = other;
            second = player;
        }
        // On the serve return (rallyLength is already 1 here) the front player never takes it, so
        // the back partner receives.
        if (rallyLength > 1) {
            int firstZ = first.posZ;
            int secondZ = second.posZ;
            int ballZ = ball.posZ;
            int endZ = ball.path[ball.path.length - 1][1];
            // The ball is already behind the front player's depth, so the front player cannot
            // reach it.
            if (player.facingRight && firstZ < ballZ || !player.facingRight && firstZ > ballZ) {
                first.autoPlay = false;
            } else if (player.facingRight && endZ < secondZ || !player.facingRight && endZ > secondZ) {
                int endX = ball.path[ball.path.length - 1][0];
                int firstDx = first.posX - ball.xAtDepth(firstZ);
                int firstDz = 0;
                if (first.facingRight && endZ < firstZ || !first.facingRight && endZ > firstZ) {
                    firstDx = first.posX - endX;
                    firstDz = firstZ - endZ;
                }
                int secondDx = second.posX - endX;
                int secondDz = secondZ - endZ;
                if (firstDx * firstDx + firstDz * firstDz <= secondDx * secondDx + secondDz * secondDz) {
                    first.autoPlay = true;
                } else {
                    first.autoPlay = false;
                }
            } else {
                // The ball will carry past the back player. Each partner's sideways target is
                // where the ball crosses that partner's depth.
                first.targetPos = ball.xAtDepth(firstZ);
                second.targetPos = ball.xAtDepth(secondZ);
                int spread;
                // Lateral distance the front player must cover, minus a 1200 reach allowance and
                // clamped at 0. travel converts it to frames using the first runSpeedsAcross entry.
                if ((spread = Math.abs(first.targetPos - first.posX) - 1200) < 0) {
                    spread = 0;
                }
                // Divides by the first runSpeedsAcross entry, giving frames of running. For
                // example, 3600 units of spread at a speed of 60 give 60 frames.
                int travel = spread / Driver.runSpeedsAcross[0];
                // Frames until the ball reaches the front player's depth, minus the running time.
                // The check * 10 / 1000 >= 1 is true when at least 100 frames are left over, which
                // makes the shot easy for the front player.
                if (((ballZ - firstZ) / ball.velZ - travel) * 10 / 1000 >= 1) {
                    first.autoPlay = true;
                } else if (Math.abs(firstZ - ballZ) * Math.abs(second.targetPos - second.posX) > Math.abs(secondZ - ballZ)
                        * Math.abs(first.targetPos - first.posX)) {
                    first.autoPlay = true;
                } else {
                    first.autoPlay = false;
                }
            }
        } else {
            first.autoPlay = false;
        }
        // Exactly one partner has autoPlay set. updatePlay falls back to it when neither partner
        // has a swing available.
        second.autoPlay = !first.autoPlay;
    }

    /**
     * Outside the tutorial, a hint is only recorded; drawHint or drawHintBubble shows it later.
     */
    private static void setHint(String text) {
        if (tutorialStep == -1) {
            GameScreen.hintText = text;
        }
    }

    /**
     * Called right after any hit. It recomputes the ball path and landing first, because
     * prepareTarget and pickReceiver read ball.path.
     */
    public void onPlayerHit(Driver hitter) {
        planBallFlight();
        // isRightSide is now the receiving side, so the single receiver on that side gets ready.
        if (isRightSide == playerOne.facingRight) {
            playerOne.prepareToReturn();
        } else {
            playerTwo.prepareToReturn();
        }
        // The target marker is left out of the tutorial, which places its own marker in
        // drawTutorialOverlay.
        if (tutorialStep == -1) {
            prepareTarget();
        }
        // Remembers the last hitter on each team for the doubles celebration choice in
        // resolvePoint.
        if (isDoubles) {
            if (hitter.facingRight == playerOne.facingRight) {
                lastHitterOne = hitter;
            } else {
                lastHitterTwo = hitter;
            }
            // The receiving side's second player: teammateOne on playerOne's side, otherwise
            // teammateTwo. pickReceiver then splits the work between the two partners.
            Driver other = teammateOne;
            if (isRightSide != playerOne.facingRight) {
                other = teammateTwo;
            }
            other.prepareToReturn();
            pickReceiver(other);
        }
    }

    /**
     * Called when a player hits. It fixes the legal landing zone for the shot before isRightSide
     * flips to the receiving side. Zone arguments index colThresholds and rowThresholds (left,
     * near, right, far). A serve uses a single service box picked by court side and mirrored;
     * rally shots use the whole half, which is wider in doubles.
     */
    public void onSwingContact(Driver player) {
        if (player.actionCategory == 1) {
            // Row 9 counts shots of action category 1 for the hitter's side.
            statCounts[9][player.facingRight == playerOne.facingRight ? 0 : 1]++;
        }
        // Runs before updateTurn sets state 5, so gameState != 5 marks the serve. In the tutorial,
        // only serves by a player other than controller 1 use a service box.
        if (gameState != 5 && (tutorialStep == -1 || player.controller != 1)) {
            // Service box by server facing and half. For example, a right-facing server that is
            // not mirrored gets columns 2..3 (x 9085..13200) and rows 1..2 (z 11900..18300).
            if (activePlayer.facingRight) {
                if (activePlayer.mirrored) {
                    setZone(1, 1, 2, 2);
                } else {
                    setZone(2, 1, 3, 2);
                }
            } else if (activePlayer.mirrored) {
                setZone(2, 2, 3, 3);
            } else {
                setZone(1, 2, 2, 3);
            }
        } else if (isDoubles) {
            if (isRightSide) {
                setZone(0, 0, 4, 2);
            } else {
                setZone(0, 2, 4, 4);
            }
        } else if (isRightSide) {
            setZone(1, 0, 3, 2);
        } else {
            setZone(1, 2, 3, 4);
        }
        // Flips after the zone is chosen, because the zone above was picked from the side the ball
        // is heading to before this hit.
        isRightSide = !player.facingRight;
        // -118850 marks "no landing yet", so the replay does not reuse the last shot's distances.
        colDelta = -118850;
        rowDelta = -118850;
        zoneStatus = 0;
        leftMoveIndex = -1;
        rightMoveIndex = -1;
        // rallyLength is still 1 on the serve return. Returning on the volley, or in doubles a
        // return by anyone other than the designated receiver (getOpponent of the server), ends
        // the point as an infringement.
        if (rallyLength == 1 && (player.volleyed || isDoubles && player != getOpponent(activePlayer))) {
            callInfringement();
        }
        if (isDoubles) {
            getTeammate(player).prepareToReturn();
        }
        // The increment comes after the infringement check, so that check sees the count before
        // this shot.
        rallyLength++;
        matchClock++;
        resetTarget();
    }

    /**
     * nearSide selects playerOne's near-court sheets; otherwise the far-court sheets are used.
     */
    public static SpriteFont getSpriteSet(boolean nearSide, int index) {
        if (nearSide) {
            return nearSprites[index];
        }
        return farSprites[index];
    }

    /**
     * Pairs playerOne with playerTwo and teammateOne with teammateTwo. In doubles, partnerToggle 1
     * swaps to the opponent's partner, which is how the receiver alternates each point. In
     * singles, a player outside the pair gives null.
     */
    static Driver getOpponent(Driver player) {
        Driver result = null;
        if (player == playerOne) {
            result = playerTwo;
        } else if (player == playerTwo) {
            result = playerOne;
        } else if (isDoubles) {
            if (player == teammateOne) {
                result = teammateTwo;
            } else {
                result = teammateOne;
            }
        }
        if (isDoubles && partnerToggle == 1) {
            result = getTeammate(result);
        }
        return result;
    }

    /**
     * Decides by side, using facing: on playerOne's side the teammate of playerOne is teammateOne
     * and the reverse. In singles the teammate fields are null.
     */
    public static Driver getTeammate(Driver player) {
        if (player.facingRight == playerOne.facingRight) {
            if (player == playerOne) {
                return teammateOne;
            }
            return playerOne;
        }
        if (player == playerTwo) {
            return teammateTwo;
        }
        return playerTwo;
    }

    /**
     * Runs between points. The serve changes half after every point of a game that already has a
     * score, but not after a first-serve fault, because the second serve comes from the same half.
     * At a new game both points are 0, and nextGame has already set mirrored to true.
     */
    private static void switchServeHalf() {
        isRightSide = activePlayer.facingRight;
        if (tutorialStep == -1 && serveFaults == 0
                && (gamePoints[setIndex * 2 * 13 + gameIndex * 2 + 0] != 0 || gamePoints[setIndex * 2 * 13 + gameIndex * 2 + 1] != 0)) {
            activePlayer.mirrored = !activePlayer.mirrored;
            if (isDoubles) {
                partnerToggle = 1 - partnerToggle;
            }
            // In the tie-break, the server may also change after this point; see switchServer.
            if (isTieBreak()) {
                switchServer();
            }
        }
    }

    /**
     * Does nothing unless an end change is pending. Then it redraws the court image for the other
     * end, shrinks the shared sprite buffer and saves the match, so a resumed match starts on the
     * right end.
     */
    private static void toggleCourtSide() {
        if (swapRequested) {
            if (courtSide == 1) {
                courtSide = 2;
            } else {
                courtSide = 1;
            }
            // Memory is collected before renderCourt loads the court sheets again.
            GameUtil.collectGarbage();
            renderCourt(themeId, courtSide);
            SpriteFont.resetSharedBuffer(4096);
            swapRequested = false;
            saveLoadMatch(true);
        }
    }

    /**
     * Only mode 15. Resets every player and the camera, and paints the score label and clock into
     * the court image, except for theme 3 and the career event courts that have no such panel.
     */
    public static void resetPlayField() {
        if (gameMode == 15) {
            playerOne.resetAll();
            playerTwo.resetAll();
            if (isDoubles) {
                teammateOne.resetAll();
                teammateTwo.resetAll();
            }
            resetCamera();
            if (themeId != 3 && (GameUtil.currentEvent != 2 && GameUtil.currentEvent != 4
                    || !GameUtil.careerMode && GameUtil.gameType != 6)) {
                drawScoreLabel(0);
            }
            if (themeId != 3) {
                drawClock(matchClock);
            }
        }
    }

    /**
     * "Set point" means this side wins the set by winning one more game. In a tie-break that is
     * always true. With 6-game sets it also needs a lead, for example 5-4 counts but 5-5 does not
     * (which leads to 6-5 or a tie-break).
     */
    static boolean isSetPoint(int player) {
        if (isTieBreak()) {
            return true;
        }
        boolean result = gamesWon[setIndex][player] >= gamesPerSet - 1;
        if (gamesPerSet == 6) {
            result = result && gamesWon[setIndex][player] - gamesWon[setIndex][1 - player] >= 1;
        }
        return result;
    }

    /**
     * Picks the hint shown before a serve. The tie-break opening point gets text 62. Otherwise,
     * once getScoreDiff reports a lead, the hint is 21 if this game would win the match, 20 if it
     * would win the set, and 19 if the receiver leads. For example, with best of 3 sets and
     * setsWon[0] = 1, (3 + 1) / 2 - 1 = 1, so a set point for side 0 is also match point.
     */
    private static void chooseHint() {
        if (isTieBreak() && serveFaults == 0
                && gamePoints[setIndex * 2 * 13 + gameIndex * 2 + 0] == 0
                && gamePoints[setIndex * 2 * 13 + gameIndex * 2 + 1] == 0) {
            hintText = GameUtil.findString(2, 62);
            return;
        }
        int diff;
        if ((diff = getScoreDiff()) != 0) {
            int hint = -1;
            if (diff > 0 && isSetPoint(0) || diff < 0 && isSetPoint(1)) {
                if (diff > 0 && (setsToPlay + 1) / 2 - setsWon[0] == 1
                        || diff < 0 && (setsToPlay + 1) / 2 - setsWon[1] == 1) {
                    hint = 21;
                } else {
                    hint = 20;
                }
            } else {
                int server;
                if ((server = serverSide()) == 0 && diff < 0 || server == 1 && diff > 0) {
                    hint = 19;
                }
            }
            if (hint != -1) {
                hintText = GameUtil.findString(2, hint);
            }
        }
    }

    /**
     * Clears the last point's state, places every player for the serve and enters state 2. In the
     * tutorial, the controller-1 server starts its feed instead of taking the normal serving
     * places.
     */
    private static void prepareServe() {
        GameUtil.stopCurrentSound();
        GameUtil.resetKeys();
        cutsceneStage = 0;
        crowdReaction = 0;
        // Counts down 2, 1, 0 and wraps back to 2. startServeIntro plays the serve intro only when
        // it reads 0, which is every third serve.
        if (serveIntroCountdown == 0) {
            serveIntroCountdown = 2;
        } else {
            serveIntroCountdown--;
        }
        phase = 0;
        rallyLength = 0;
        introTimer = 0;
        // Players are reset before takeServingPlace and takeReceivingPlace place them.
        resetPlayField();
        if (tutorialStep != -1 && activePlayer.controller == 1) {
            activePlayer.startTutorialFeed();
            getOpponent(activePlayer).resetToStart();
        } else {
            chooseHint();
            activePlayer.takeServingPlace(activePlayer.mirrored, 0);
            getOpponent(activePlayer).takeReceivingPlace(activePlayer.mirrored, 0);
            GameUtil.setPhase(1, 10);
            if (isDoubles) {
                Driver partner;
                (partner = getTeammate(activePlayer)).takeServingPlace(activePlayer.mirrored, 1);
                getOpponent(partner).takeReceivingPlace(activePlayer.mirrored, 1);
            }
            // Restarts the intro-label timeout that updateIntroTimer reads.
            lastEventTick = tick;
        }
        gameState = 2;
        setHudIdle();
    }

    /**
     * Checks whether the ball crossed the net plane (z 18300) this frame between x 4315 and 13855.
     * It returns 2 for a ball clipping the net, 1 for a near miss, and 0 otherwise.
     */
    private static int classifyNetCrossing() {
        if (ball.prevPosZ == ball.posZ) {
            return 0;
        }
        int velZ = ball.velZ;
        int lastZ = ball.prevPosZ;
        int posZ = ball.posZ;
        int posX;
        if ((posX = ball.posX) >= 4315 && posX <= 13855
                && (velZ > 0 && lastZ < 18300 && posZ > 18300 || velZ < 0 && lastZ > 18300 && posZ < 18300)) {
            int height;
            // height of the ball where it crosses the net
            if ((height = Math.abs((18300 - posZ) * (ball.prevPosY - ball.posY) / (lastZ - posZ) + ball.posY)) < 950) {
                return 2;
            }
            if (height < 1000) {
                return 1;
            }
            return 0;
        }
        return 0;
    }

    private static void setZone(int left, int near, int right, int far) {
        GameScreen.zoneLeft = left;
        GameScreen.zoneNear = near;
        GameScreen.zoneRight = right;
        GameScreen.zoneFar = far;
    }

    /**
     * Finds, for each axis, which zone line is nearest to the point and the signed distance to it,
     * then classifies the point. Code 0 means inside, both edges included. Code 1 means wide of
     * the columns but within 1000 of the row span. Code -1 means anything else. For example, with
     * a rally zone of columns 1..3, x 13300 is 100 past 13200, so colDelta is 100, and if z is in
     * range the code is 1.
     */
    public static int getZoneCode(int x, int z) {
        int dxLeft = x - colThresholds[zoneLeft];
        int dxRight = x - colThresholds[zoneRight];
        if (Math.abs(dxLeft) < Math.abs(dxRight)) {
            nearestCol = zoneLeft;
            colDelta = dxLeft;
        } else {
            nearestCol = zoneRight;
            colDelta = dxRight;
        }
        int dzNear = z - rowThresholds[zoneNear];
        int dzFar = z - rowThresholds[zoneFar];
        if (Math.abs(dzNear) < Math.abs(dzFar)) {
            nearestRow = zoneNear;
            rowDelta = dzNear;
        } else {
            nearestRow = zoneFar;
            rowDelta = dzFar;
        }
        int code = -1;
        if (x >= colThresholds[zoneLeft] && x <= colThresholds[zoneRight]
                && z >= rowThresholds[zoneNear] && z <= rowThresholds[zoneFar]) {
            code = 0;
        } else if ((x < colThresholds[zoneLeft] || x > colThresholds[zoneRight])
                && z >= rowThresholds[zoneNear] - 1000 && z <= rowThresholds[zoneFar] + 1000) {
            code = 1;
        }
        return code;
    }

    /**
     * Out means any code other than 0, including the wide code 1. The code is kept in zoneCode for
     * the replay mark.
     */
    private static boolean isOutOfZone(int x, int z) {
        int code;
        boolean result = (code = getZoneCode(x, z)) != 0;
        zoneCode = code;
        return result;
    }

    static boolean isTieBreak() {
        // Only 6-game sets have a tie-break, and it starts at 6-6 in the current set.
        if (gamesPerSet == 6 && gamesWon[setIndex][0] == 6 && gamesWon[setIndex][1] == 6) {
            return true;
        }
        return false;
    }

    /**
     * Called after a point in the tie-break. The server changes when the total points played is
     * odd, which is after the first point and then after every second point. In doubles the total
     * is raised by one and total % 8 > 3 picks the teammate; for example a total of 3 becomes 4,
     * and 4 % 8 = 4, so the new server's teammate serves. The new server keeps the half the last
     * server used.
     */
    private static boolean switchServer() {
        int total;
        if (((total = gamePoints[setIndex * 2 * 13 + gameIndex * 2 + 0]
                + gamePoints[setIndex * 2 * 13 + gameIndex * 2 + 1]) & 1) == 1) {
            Driver previous = activePlayer;
            chooseActivePlayer();
            if (isDoubles) {
                total++;
                if (total % 8 > 3) {
                    activePlayer = getTeammate(activePlayer);
                }
            }
            activePlayer.mirrored = previous.mirrored;
            isRightSide = activePlayer.facingRight;
            return true;
        }
        return false;
    }

    /**
     * Score cheat: raises the side's points until it has at least 4 and leads by at least 2. For
     * example, from 1-2 it stops at 4-2.
     */
    private static void raisePoints(boolean left) {
        int side = left ? 0 : 1;
        while (gamePoints[setIndex * 2 * 13 + gameIndex * 2 + side]
                - gamePoints[setIndex * 2 * 13 + gameIndex * 2 + (1 - side)] <= 1
                || gamePoints[setIndex * 2 * 13 + gameIndex * 2 + side] <= 3) {
            gamePoints[setIndex * 2 * 13 + gameIndex * 2 + side]++;
        }
    }

    /**
     * Match cheat: gives the side one set more than the other and ends the match.
     */
    private static void raiseSetWins(boolean left) {
        int side = left ? 0 : 1;
        while (setsWon[side] <= setsWon[1 - side]) {
            setsWon[side]++;
        }
        matchOver = true;
        hintText = null;
    }

    /**
     * Scores one point for side 0 (left, playerOne's side) or side 1. It updates streaks,
     * statistics and hints, then decides whether the game, set or match ends, and sets the text,
     * reactions and sounds that follow.
     */
    private static void awardPoint(boolean left) {
        // The tutorial keeps no score.
        if (tutorialStep != -1) {
            return;
        }
        // Active score cheats decide the winner and are cleared after one use.
        if (GameUtil.isCheatActive(3)) {
            left = true;
            raisePoints(true);
            GameUtil.clearCheat(3);
        }
        if (GameUtil.isCheatActive(4)) {
            left = false;
            raisePoints(false);
            GameUtil.clearCheat(4);
        }
        if (GameUtil.isCheatActive(1)) {
            raiseSetWins(true);
            left = true;
            GameUtil.clearCheat(1);
        }
        if (GameUtil.isCheatActive(2)) {
            raiseSetWins(false);
            left = false;
            GameUtil.clearCheat(2);
        }
        // Side 0 wins drive pointStreak negative. For example, a streak of 2 for side 1 followed
        // by a side 0 win gives -1.
        if (left) {
            crowdReaction = 1;
            if (pointStreak > 0) {
                pointStreak = -1;
            } else {
                pointStreak--;
            }
        } else {
            crowdReaction = -1;
            if (pointStreak < 0) {
                pointStreak = 1;
            } else {
                pointStreak++;
            }
        }
        GameUtil.playSound(-1, false);
        scoreCall = -2;
        // True when the winning side is the server's side.
        boolean serverWon = left && playerOne.facingRight == activePlayer.facingRight
                || !left && playerOne.facingRight != activePlayer.facingRight;
        // Points ending on a returned ball or won by the server count toward the serve statistics:
        // rows 1 and 3 for a first serve, rows 5 and 7 for a second.
        if (rallyLength > 1 || serverWon) {
            if (serveFaults == 0) {
                statCounts[1][activeSideIndex()]++;
                if (serverWon) {
                    statCounts[3][activeSideIndex()]++;
                }
            } else {
                statCounts[5][activeSideIndex()]++;
                if (serverWon) {
                    statCounts[7][activeSideIndex()]++;
                }
            }
        }
        // A side 0 win by the double-bounce flag, hit by playerOne in doubles, earns a hint. The
        // hint depends on playerOne's last shot category, whether the opponent stood deep (past z
        // 24700 or short of 11900 by facing), and whether the ball peaked at 20000 or higher.
        if (left && (eventFlags & 0x10) != 0 && (isDoubles && lastHitterOne == playerOne || !isDoubles)) {
            if (playerOne.lastCategory == 1) {
                setHint(GameUtil.findString(2, 30));
                crowdReaction = 2;
            } else {
                Driver target = playerTwo;
                // In doubles the teammate is checked when playerTwo was the partner left to play
                // the ball.
                if (isDoubles && playerTwo.autoPlay) {
                    target = teammateTwo;
                }
                int actionCode = -1;
                if (target.facingRight && target.posZ > 24700
                        || !target.facingRight && target.posZ < 11900) {
                    if (ball.peakHeight >= 20000) {
                        actionCode = 28;
                        crowdReaction = 2;
                    } else {
                        actionCode = 29;
                    }
                } else if (ball.peakHeight >= 20000) {
                    actionCode = 27;
                }
                if (actionCode >= 0) {
                    setHint(GameUtil.findString(2, actionCode));
                }
            }
        }
        int side = 0;
        if (!left) {
            side = 1;
        }
        int winnerReaction = 1;
        int loserReaction = 0;
        int pointIndex = setIndex * 2 * 13 + gameIndex * 2 + side;
        byte newPoints = (byte) (gamePoints[pointIndex] + 1);
        gamePoints[pointIndex] = newPoints;
        int diffPoints = newPoints - gamePoints[setIndex * 2 * 13 + gameIndex * 2 + (1 - side)];
        boolean tieBreak;
        // A game needs at least 4 points (7 in a tie-break) and a lead of 2. For example, 4-2 ends
        // it, 4-3 does not, and 7-5 ends a tie-break.
        if ((!(tieBreak = isTieBreak()) && newPoints >= 4 || tieBreak && newPoints >= 7) && diffPoints >= 2) {
            int winnerTextId = 11;
            // Text 12 when side 0 has more points in the game, 11 otherwise.
            if (gamePoints[setIndex * 2 * 13 + gameIndex * 2 + 0] > gamePoints[setIndex * 2 * 13 + gameIndex * 2 + 1]) {
                winnerTextId = 12;
            }
            int resultTextId = 15;
            // isSetPoint is checked before the game is added, so true means this game ends the
            // set. The match ends when the side needed only one more set: with setsToPlay 3, (3 +
            // 1) / 2 - 1 = 1 after one set won.
            if (isSetPoint(side)) {
                gamesWon[setIndex][side]++;
                if ((setsToPlay + 1) / 2 - setsWon[side] == 1) {
                    setsWon[side]++;
                    winnerReaction = 2;
                    matchOver = true;
                    hintText = null;
                    resultTextId = 17;
                } else {
                    setsWon[side]++;
                    // awardSet moves on to game 0 of the next set.
                    awardSet();
                    resultTextId = 16;
                }
            } else {
                gamesWon[setIndex][side]++;
                // (gameIndex + 1 & 1) != 0 holds for game indexes 0, 2, 4, so ends change after
                // the 1st, 3rd and 5th game of a set.
                if (((gameIndex + 1 & 1) != 0 || tieBreak) && tutorialStep == -1) {
                    swapRequested = true;
                }
                nextGame();
            }
            scoreCall = 1;
            // The result word followed by the winner word. scoreCall 1 makes drawScoreCall show
            // this line.
            statusText = new StringBuffer().append(GameUtil.findString(0, resultTextId)).append(" ")
                    .append(GameUtil.findString(0, winnerTextId)).toString();
            lastMessageId = resultTextId;
        } else {
            resetPoint();
        }
        // A rally longer than five shots gets the big winner reaction. Such a rally, or a run of
        // three or more points, makes the loser's reaction 3.
        if (rallyLength > 5) {
            winnerReaction = 2;
        }
        if (rallyLength > 5 || Math.abs(pointStreak) > 2) {
            loserReaction = 3;
        }
        if (left) {
            leftAction = winnerReaction;
            rightAction = loserReaction;
        } else {
            leftAction = loserReaction;
            rightAction = winnerReaction;
        }
        // Score cheats entered during the point act again after it, on the new game state.
        if (GameUtil.isCheatActive(3)) {
            raisePoints(true);
            GameUtil.clearCheat(3);
        }
        if (GameUtil.isCheatActive(4)) {
            raisePoints(false);
            GameUtil.clearCheat(4);
        }
        // Makes the screen draw again after the score change.
        needsRedraw = true;
    }

    /**
     * Maps reactions 1 and 2 to 1 and everything else to 0, giving the milder action for the
     * partner.
     */
    private static int partnerReaction(int action) {
        if (action != 2 && action != 1) {
            return 0;
        }
        return 1;
    }

    /**
     * Runs once per point when an outcome flag is set. It awards the point by flag priority (8
     * infringement, 0x10 double bounce, 4 short of the net, 0x20, then a serve fault, then an out
     * ball via the low flags) and then starts the player reactions.
     */
    private static void resolvePoint() {
        // Hides the target marker and resets the ball's power so the next shot starts from level
        // 0.
        resetTarget();
        ball.powerLevel = 0;
        // lastActionTick starts the between-point wait in updatePlay and the replay timing in
        // drawReplay.
        lastActionTick = tick;
        GameScreen.leftAction = 0;
        GameScreen.rightAction = 0;
        // An infringement on the serve return gives the point to the server's side.
        if ((eventFlags & 8) != 0) {
            callTextId = 17;
            awardPoint(GameScreen.playerOne.facingRight == activePlayer.facingRight);
        } else if ((eventFlags & 0x10) != 0) {
            // rallyLength 1 means the serve was never returned, so it counts as an ace in row 2 or
            // row 6, and playerOne as server gets the ace hint.
            int playerOneAce = 0;
            if (rallyLength == 1) {
                playerOneAce = activePlayer == GameScreen.playerOne ? 1 : 0;
                statCounts[serveFaults == 0 ? 2 : 6][activeSideIndex()]++;
            }
            // Double bounce: isRightSide is the side that missed the ball, so the other side wins.
            awardPoint(isRightSide != GameScreen.playerOne.facingRight);
            if (playerOneAce != 0) {
                setHint(GameUtil.findString(2, 26));
                crowdReaction = 2;
            }
        } else if ((eventFlags & 4) != 0) {
            // Own-side bounce: the receiving side wins.
            awardPoint(isRightSide == GameScreen.playerOne.facingRight);
        } else if ((eventFlags & 0x20) != 0) {
            awardPoint(isRightSide != GameScreen.playerOne.facingRight);
        } else if (rallyLength <= 1) {
            if (serveFaults++ == 0) {
                callTextId = 17;
            } else {
                statCounts[8][activeSideIndex()]++;
                callTextId = 18;
                awardPoint(GameScreen.playerOne.facingRight != activePlayer.facingRight);
                crowdReaction = 0;
            }
        } else if ((eventFlags & 7) != 0) {
            awardPoint(isRightSide == GameScreen.playerOne.facingRight);
            if ((eventFlags & 2) != 0) {
                callTextId = 16;
            }
        }
        Driver playerOneSel = GameScreen.playerOne;
        // In doubles, the last hitter on the left team performs a big celebration. Otherwise a
        // random partner reacts, with about even chances.
        if (isDoubles) {
            if (lastHitterOne != null && GameScreen.leftAction == 2) {
                playerOneSel = lastHitterOne;
            } else if (GameUtil.randomInRange(0, 100) < 50) {
                playerOneSel = teammateOne;
            }
        }
        // A singles match won by side 0 gets the finishing celebration: action 19 when
        // GameUtil.gameRunning() is true, otherwise 2.
        if (matchOver && setsWon[0] > setsWon[1] && !isDoubles) {
            if (GameUtil.gameRunning()) {
                GameScreen.leftAction = 19;
            } else {
                GameScreen.leftAction = 2;
            }
        }
        Driver playerTwoSel = GameScreen.playerTwo;
        if (isDoubles) {
            if (playerTwoSel != null && GameScreen.rightAction == 2) {
                playerTwoSel = lastHitterTwo;
            } else if (GameUtil.randomInRange(0, 100) < 50) {
                playerTwoSel = teammateTwo;
            }
        }
        // Tutorial points show no reactions. In step 49, a return to the same step is timed after
        // every fourth serve by playerTwo.
        if (tutorialStep != -1) {
            tutorialHintCount = 0;
            switch (tutorialStep) {
                case 49:
                    if (activePlayer == GameScreen.playerTwo && tutorialServes % 4 == 0) {
                        tutorialEventTick = tick;
                        tutorialStep = 49;
                    }
                    break;
                default:
                    break;
            }
            GameScreen.leftAction = -1;
            GameScreen.rightAction = -1;
        }
        playerOneSel.queueAction(GameScreen.leftAction, 0);
        playerTwoSel.queueAction(GameScreen.rightAction, 0);
        if (isDoubles) {
            int leftSel = GameScreen.leftAction;
            // In doubles the partner usually gets the milder mapped reaction. A big celebration (2
            // or 3) is copied to the partner about one time in three.
            if (GameScreen.leftAction != 2 && GameScreen.leftAction != 3 || GameUtil.randomInRange(0, 99) >= 33) {
                leftSel = partnerReaction(GameScreen.leftAction);
            }
            // The partner is queued with slot 4 rather than 0.
            getTeammate(playerOneSel).queueAction(leftSel, 4);
            int rightSel = GameScreen.rightAction;
            if (GameScreen.rightAction != 2 && GameScreen.rightAction != 3 || GameUtil.randomInRange(0, 99) >= 33) {
                rightSel = partnerReaction(GameScreen.rightAction);
            }
            getTeammate(playerTwoSel).queueAction(rightSel, 4);
        }
        setHudPlay();
    }

    /**
     * Only in a live point. The first outcome resolves it; if another flag came first, the net bit
     * is added without awarding the point twice.
     */
    private static void callNetFault() {
        if (gameState == 5) {
            if (eventFlags == 0) {
                eventFlags |= 1;
                resolvePoint();
                return;
            }
            eventFlags |= 1;
        }
    }

    static void callOut() {
        // A resolved challenge already played a sound when it began, so no second sound plays
        // here.
        if (!challengeResolved) {
            GameUtil.playSound(-1, false);
        }
        eventFlags |= 2;
        resolvePoint();
    }

    private static void callOwnSideBounce() {
        eventFlags |= 4;
        resolvePoint();
    }

    private static void callDoubleBounce() {
        eventFlags |= 0x10;
        resolvePoint();
    }

    static void callInfringement() {
        GameUtil.playSound(-1, false);
        eventFlags |= 8;
        resolvePoint();
    }

    static void callIn() {
        if (tutorialStep != -1 && tutorialEventTick == 0) {
            switch (tutorialStep) {
                case 47:
                    if (isRightSide == playerTwo.facingRight) {
                        tutorialHits++;
                        tutorialEventTick = tick;
                        tutorialStep = 48;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Projects a fixed point of the court image into the viewport and draws the net there. A
     * playing net animation is drawn until drawAt returns -1, which stops it; otherwise the still
     * frame 1 is drawn.
     */
    static void drawNetOverlay() {
        scratch[0] = 124;
        scratch[1] = 105;
        toViewport(scratch);
        if (netLayer != null && netLayer.sheet != null) {
            if (netLayer.drawAt(scratch[0], scratch[1]) == -1) {
                netLayer.play(null, 0, 0);
                return;
            }
        } else {
            netSprite.drawFrame(GameUtil.screenGraphics, 1, scratch[0], scratch[1], 0);
        }
    }

    // draws the ball once the drawing order has passed its depth
    private static void drawBallBefore(int ballZ, int limitZ) {
        if (ballPending && ballZ < limitZ) {
            ballPending = false;
            ball.draw();
        }
    }

    /**
     * During the serve intro (state 2 with introTimer > 0), draws each player's icon beside them.
     * It goes to the left by default, to the right when the player is in the left half (x < 88),
     * and lower and to the right for players not facing right.
     */
    private static void drawPlayerLabel(Driver player) {
        if (tutorialStep == -1 && GameScreen.gameState == 2 && introTimer > 0) {
            int x = player.screenPos[0];
            int y = player.screenPos[1];
            int frame = player.iconFrame();
            int offsetX = -GameUtil.backdrop.getFrameWidth(frame) - 10;
            int offsetY = -35;
            if (x < 88) {
                offsetX = 20;
            }
            if (!player.facingRight) {
                offsetY += 10;
                offsetX = 10;
            }
            GameUtil.backdrop.drawFrame(GameUtil.screenGraphics, frame, x + offsetX, y + offsetY, 0);
        }
    }

    /**
     * Draws and animates one player, and first draws the ball if the ball lies at a smaller depth.
     * During an end change (phase 5, or phase 2 with a swap pending), players are drawn at their
     * spareBuf screen positions instead of their court positions. Returns true when the branch for
     * animations 4 to 7, or a forced draw, ran.
     */
    private static boolean drawPlayer(Driver player, boolean force) {
        // Nothing is drawn while the app is hidden unless skipping is allowed.
        if (!GameUtil.allowSkip && GameUtil.appHidden) {
            return false;
        }
        int ballZ = ball.posZ;
        int animation = player.anim.anim;
        boolean drawn = false;
        if (animation >= 4 && animation <= 7 || force) {
            if (player.facingRight) {
                drawBallBefore(ballZ, player.posZ);
                if (phase != 5 && (phase != 2 || !swapRequested)) {
                    player.tickState();
                } else {
                    player.tickStateAt(player.spareBuf[0] - cameraX, player.spareBuf[1] - cameraY);
                }
            } else {
                for (int pass = 0; pass < 2; pass++) {
                    scratch[0] = (pass == 0 ? 103 : 258) - cameraX;
                    scratch[1] = 40 - cameraY;
                    if (pass == 1) {
                        drawBallBefore(ballZ, player.posZ);
                        if (phase != 5 && (phase != 2 || !swapRequested)) {
                            player.tickState();
                        } else {
                            player.tickStateAt(player.spareBuf[0] - cameraX, player.spareBuf[1] - cameraY);
                        }
                    }
                }
            }
            drawn = true;
        } else {
            drawBallBefore(ballZ, player.posZ);
            if (phase != 5 && (phase != 2 || !swapRequested)) {
                player.tickState();
            } else {
                player.tickStateAt(player.spareBuf[0] - cameraX, player.spareBuf[1] - cameraY);
            }
        }
        // While the server waits in mode 1, marks each player with a dialog frame: frame 1 above
        // playerOne, frame 0 above the others, raised 37 or 49 pixels.
        if (GameScreen.gameState == 2 && activePlayer.mode == 1) {
            int lift = 37 + (player == playerOne ? 0 : 12);
            if (player != playerOne && !player.facingRight) {
                lift = 37;
            }
            GameUtil.dialogSprite.drawFrame(GameUtil.screenGraphics, 0 + (player != playerOne ? 0 : 1), player.screenPos[0],
                    player.screenPos[1] - lift, 0);
        }
        drawPlayerLabel(player);
        return drawn;
    }

    /**
     * Draws the players on one side in depth order, the one with the lower z first, so the nearer
     * player covers the farther one. Nothing is drawn while the ends are changing before the
     * serve, during tutorial step 43, or in the stats and result states.
     */
    private static void drawPlayers(boolean side) {
        try {
            if (gameState == 2 && swapRequested || gameState == 11 && tutorialStep == 43 || gameState == 7 || gameState == 8) {
                return;
            }
            Driver front;
            if ((front = GameScreen.playerOne).facingRight != side) {
                front = playerTwo;
            }
            if (isDoubles) {
                Driver partner = getTeammate(front);
                if (front.posZ < partner.posZ) {
                    drawPlayer(partner, !drawPlayer(front, false));
                    return;
                }
                drawPlayer(front, !drawPlayer(partner, false));
                return;
            }
            drawPlayer(front, true);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void drawScene() {
        // Turn marks and sprite effects are drawn under the players.
        Driver.drawTurnMarks();
        MovingActor.updateSprites();
        if (GameScreen.gameState == 5) {
            drawTargetMarker();
        }
        // The ball is shown in live, challenge and tutorial-rally states. Once an outcome is set,
        // it is shown only while it is still in the actor pool.
        ballPending = (GameScreen.gameState == 5 || GameScreen.gameState == 12 || GameScreen.gameState == 11 && rallyLength > 0)
                && (eventFlags == 0 || eventFlags != 0 && GameUtil.indexOfIdentity(actors, ball, 0) >= 0);
        int ballZ = 0;
        if (ballPending) {
            ballZ = ball.posZ;
            ball.move();
            // Physics stops once the point has an outcome, so the ball stops where it was when the
            // call was made.
            if (eventFlags == 0) {
                ball.applyPhysics();
            }
        }
        // Painter's order: far players, the ball if it is before the net (z < 18300), the net and
        // tutorial overlay, then near players, then the ball anywhere up to z 36600.
        drawPlayers(false);
        drawBallBefore(ballZ, 18300);
        drawNetOverlay();
        drawTutorialOverlay();
        drawPlayers(true);
        drawBallBefore(ballZ, 36600);
        if (tutorialStep != -1) {
            ball.drawGuide();
        }
        if (tutorialStep == 46 && practiceBall != null) {
            practiceBall.drawGuide();
        }
    }

    /**
     * Draws the 3x3 aim grid numbered 1 to 9 on the far court, matching the number keys. Columns
     * sit at x 6345, 9087 and 11829 and rows at z 7635, 11901 and 16167, so for example row 1,
     * column 2 is number 6. The active number is filled with color; when blink is set it shows
     * only while tick % 4 <= 1.
     */
    private static void drawNumberedMarkers(int active, boolean blink, int color) {
        int courtX = 6345;
        for (int col = 0; col < 3; col++) {
            int courtZ = 7635;
            for (int row = 0; row < 3; row++) {
                int number = row * 3 + col + 1;
                int fill = 16755989;
                if (blink && active == number && tick % 4 <= 1) {
                    fill = color;
                } else if (!blink && active == number) {
                    fill = color;
                }
                projectToScreen(GameUtil.scratchA, courtX, 0, courtZ);
                GameUtil.screenGraphics.setColor(fill);
                GameUtil.screenGraphics.fillArc(GameUtil.scratchA[0] - 12, GameUtil.scratchA[1] - 12, 24, 24, 0, 360);
                GameUtil.titleSprite.drawText(GameUtil.screenGraphics, String.valueOf(row * 3 + col + 1), GameUtil.scratchA[0],
                        GameUtil.scratchA[1], 3);
                courtZ += 4266;
            }
            courtX += 2742;
        }
    }

    private static void drawActionIcon(int code) {
        GameUtil.drawGrid(playerOne.screenPos[0], playerOne.screenPos[1], 0, actionIconFrame(code), -25, -20, -15, false);
    }

    /**
     * Maps action codes 1 to 8 to marker frames. Any other code gives -1.
     */
    private static int actionIconFrame(int code) {
        switch (code) {
            case 1:
                return 23;
            case 2:
                return 28;
            case 3:
                return 26;
            case 4:
                return 25;
            case 5:
                return 24;
            case 6:
                return 27;
            case 7:
                return 22;
            case 8:
                return 29;
            default:
                return -1;
        }
    }

    /**
     * level -1 means no aim key is held, so the last aim is used instead.
     */
    static int currentAim() {
        if (playerOne.level == -1) {
            return playerOne.prevLevel;
        }
        return playerOne.level;
    }

    /**
     * Tutorial-only aids. In step 44, once a rally starts and playerOne is in aim mode, a target
     * is placed at court (13200, 29185) and then kept drawn. The action icon is shown while aiming
     * starts, and the numbered grid while playerTwo serves or the ball is coming to playerTwo.
     */
    private static void drawTutorialOverlay() {
        if (tutorialStep == -1) {
            return;
        }
        if (rallyLength > 0 && tutorialStep == 44 && playerOne.mode == 6 && playerOne.phase == 0) {
            // targetY stays non-zero after applyTarget, so the target is projected only once per
            // step.
            if (targetY == 0) {
                targetY = 29185;
                targetX = 13200;
                applyTarget();
            } else {
                drawTargetMarker();
            }
        } else {
            resetTarget();
        }
        if (playerOne.mode == 6 && playerOne.phase == 0) {
            drawActionIcon(playerOne.actionType);
            return;
        }
        if (eventFlags == 0 && (playerOne.mode == 6 && playerOne.phase != 0
                || playerTwo.facingRight == isRightSide && rallyLength > 0 && gameState == 5) && activePlayer == playerTwo) {
            // The grid blinks on the second shot once the ball has bounced.
            drawNumberedMarkers(currentAim(), rallyLength == 2 && ball.bounceCount >= 1, 16711680);
        }
    }

    /**
     * Paints a 3-digit number into the court image rather than the screen, so it stays until it is
     * painted again.
     */
    public static void drawScoreLabel(int value) {
        Graphics graphics;
        (graphics = screenBuffer.getGraphics()).setColor(3226681);
        String text = GameUtil.padNumber(value, 3);
        graphics.fillRect(48, 16, 18, 8);
        GameUtil.buttonText.drawText(graphics, text, 56, 20, 3);
    }

    public static void drawClock(int time) {
        Graphics graphics = screenBuffer.getGraphics();
        int seconds;
        // Each matchClock step is 10 seconds. For example, 45 steps give 450 seconds, so minutes
        // 450 / 60 % 60 = 7 and hours 0.
        int minutes = (seconds = time * 10) / 60 % 60;
        int hours = seconds / 3600;
        String minuteText = GameUtil.padNumber(minutes, 2);
        String hourText = GameUtil.padNumber(hours, 2);
        int x;
        int y;
        if (themeId != 3 && themeId != 2 || GameUtil.currentEvent != 2 && GameUtil.currentEvent != 4
                || !GameUtil.careerMode && GameUtil.gameType != 6) {
            x = 188;
            y = 22;
        } else {
            x = 189;
            y = 33;
        }
        graphics.fillRect(x + 0 - 1, y + 1, 20, 7);
        // The drawText calls go into the off-screen court image while this flag is set.
        SpriteFont.drawingOffscreen = true;
        GameUtil.buttonText.drawText(graphics, hourText, x + 6 + 1 + 0, y + 5 - 1, 10);
        GameUtil.buttonText.drawText(graphics, minuteText, x + 6 + 4 + 0, y + 5 - 1, 6);
        SpriteFont.drawingOffscreen = false;
        graphics.setColor(16221720);
        // Two 1-pixel dots between the hour and minute digits.
        graphics.drawRect(x + 6 + 2 + 0, y + 5 - 2, 0, 0);
        graphics.drawRect(x + 6 + 2 + 0, y + 5 + 0, 0, 0);
    }

    private static void drawTargetMarker() {
        if (targetX != 0) {
            // The marker is dropped once the ball is drawn lower on screen than the target, except
            // in the tutorial.
            if (ball.screenPos[1] + cameraY > targetY && tutorialStep == -1) {
                resetTarget();
                return;
            }
            targetLayer.drawAt(targetX - cameraX, targetY - cameraY);
        }
    }

    private static void resetTarget() {
        targetX = 0;
        targetY = 0;
    }

    /**
     * Turns targetX, targetY from court x and z into screen coordinates in place and starts the
     * marker animation. It must run only once per target, because a second call would project
     * screen values.
     */
    private static void applyTarget() {
        if (targetX != 0) {
            project(scratch, targetX, 0, targetY);
            toScreenCoords(scratch);
            targetX = scratch[0];
            targetY = scratch[1];
            targetLayer.play(markerSprite, 47, 0);
        }
    }

    /**
     * Only for balls going to the side with isRightSide true. A low arc (peak at most 4000) with a
     * known second path point puts the target 700 units before that point's depth. The target is
     * drawn only when playerOne is within 1700 of it and it lies past z 19300.
     */
    private static void prepareTarget() {
        if (isRightSide) {
            // peak height of the ball's arc
            if ((int) ((long) ball.velY * ball.velY / (-(ball.gravity + ball.drag - 10000) << 1) + ball.posY) <= 4000
                    && ball.path[1][1] != -118850) {
                targetY = ball.path[1][1] - 700;
                if (playerOne.posZ - targetY <= 1700) {
                    if (targetY > 19300) {
                        targetX = ball.xAtDepth(targetY);
                    } else {
                        targetY = 0;
                    }
                }
            }
            applyTarget();
        }
    }

    static void drawCourt() {
        GameUtil.screenGraphics.drawImage(screenBuffer, -cameraX, -cameraY, 0);
    }

    /**
     * True as soon as any player's animation has finished, or when no player is animating at all.
     * Otherwise a pending skip cuts every animation short, stops the sound and counts as settled;
     * it also clears lastActionTick, which hides the replay.
     */
    private static boolean allPlayersSettled() {
        boolean result = false;
        int moving = 0;
        for (int i = 0; i < playerCount; i++) {
            if (players[i].anim.finished) {
                result = true;
                break;
            }
            if (players[i].anim.anim != 0) {
                moving = 1;
            }
        }
        if (!result && !(result = moving == 0) && skipRequested) {
            for (int i = 0; i < playerCount; i++) {
                players[i].anim.setStep(-1, false);
            }
            GameUtil.stopCurrentSound();
            result = true;
            lastActionTick = 0;
            skipRequested = false;
        }
        return result;
    }

    /**
     * Queues action 0 for every player.
     */
    private static void resetPlayerModes() {
        for (int i = 0; i < playerCount; i++) {
            players[i].queueAction(0, 0);
        }
    }

    /**
     * True when the celebrations were mild, the game has started, and no challenge was just
     * resolved. Then the quick serve-intro path is used instead of a full prepareServe.
     */
    private static boolean canStartServeIntro() {
        boolean result = leftAction != 2 && leftAction != 3 && rightAction != 2 && rightAction != 3;
        // At 0-0 a new game is starting, so the full serve setup is used.
        byte left = gamePoints[setIndex * 2 * 13 + gameIndex * 2 + 0];
        byte right = gamePoints[setIndex * 2 * 13 + gameIndex * 2 + 1];
        if (left == 0 && right == 0) {
            result = false;
        }
        if (challengeResolved) {
            result = false;
        }
        return result;
    }

    /**
     * Before a serve: no main icon outside the tutorial, and sub icon 31.
     */
    private static void setHudIdle() {
        hudMainIcon = tutorialStep == -1 ? -1 : 27;
        hudSubIcon = 31;
    }

    /**
     * During a point: main icon 8, which lets update accept a skip.
     */
    private static void setHudPlay() {
        hudMainIcon = tutorialStep == -1 ? 8 : 27;
        hudSubIcon = -1;
    }

    private static void resetPlayerStates() {
        for (int i = 0; i < playerCount; i++) {
            players[i].clearState();
        }
    }

    /**
     * True when every player shows sheet index 2 of its near or far set and has looped it at least
     * once. With no players, minimum stays 100 and the result is true.
     */
    static boolean allPlayersInPlace() {
        int minimum = 100;
        for (int i = 0; i < playerCount; i++) {
            SpriteFont sprite;
            if ((sprite = players[i].anim.sheet) != nearSprites[2] && sprite != farSprites[2]) {
                return false;
            }
            int frames = players[i].anim.loopCount;
            if (minimum > frames) {
                minimum = frames;
            }
        }
        if (minimum >= 1) {
            return true;
        }
        return false;
    }

    /**
     * The crowd sound for the point plays once players are back in place, and only once.
     */
    private static void endCrowdReaction() {
        if (crowdReaction != 0 && allPlayersInPlace()) {
            GameUtil.playSound(-1, false);
            crowdReaction = 0;
        }
    }

    /**
     * Runs every frame in state 5. While the point is live it drives player input and AI: in
     * doubles it picks which partner chases the ball (see pickReceiver), and the other one only
     * moves if it is already moving. After the point ends it runs the between-points sequence as a
     * phase machine: 0 wait, 1 start a walk or cutscene, 2 wait for it, 3 serve, 4 serve intro, 5
     * end change.
     */
    static void updatePlay() {
        if (eventFlags == 0) {
            // playerOne's input: the aim key while aiming in mode 6, locking in mode 4, otherwise
            // movement.
            if (GameScreen.playerOne.mode == 6
                    && (GameScreen.playerOne.phase == 1 || GameScreen.playerOne.phase == 2)) {
                GameScreen.playerOne.setLevel(getAimKey());
            } else if (GameScreen.playerOne.mode == 4) {
                GameScreen.playerOne.tryLock();
            } else {
                GameScreen.playerOne.setAction(getMoveDirection(), false);
            }
            if (isDoubles) {
                Driver first;
                Driver second;
                // Works out the front (nearer the net) and back player on the side about to play
                // the ball.
                if (isRightSide == GameScreen.playerOne.facingRight) {
                    if (GameScreen.playerOne.posZ < GameScreen.teammateOne.posZ) {
                        first = GameScreen.playerOne;
                        second = GameScreen.teammateOne;
                    } else {
                        first = GameScreen.teammateOne;
                        second = GameScreen.playerOne;
                    }
                } else if (playerTwo.posZ > teammateTwo.posZ) {
                    first = playerTwo;
                    second = teammateTwo;
                } else {
                    first = teammateTwo;
                    second = playerTwo;
                }
                int ballZ = ball.posZ;
                int firstZ = first.posZ;
                boolean takeBall;
                // The ball is more than 800 units behind the front player's depth, so the back
                // player plays it.
                if (first.facingRight && firstZ + 800 < ballZ || !first.facingRight && firstZ - 800 > ballZ) {
                    takeBall = false;
                } else if (first.fillSwingInfo(scratch)) {
                    if (second.fillSwingInfo(GameUtil.scratchB)) {
                        if (scratch[0] > 2 && scratch[0] > GameUtil.scratchB[0]) {
                            takeBall = false;
                        } else {
                            takeBall = true;
                        }
                    } else if (second.phase != 0) {
                        takeBall = false;
                    } else {
                        takeBall = true;
                    }
                } else if (first.phase != 0) {
                    takeBall = true;
                } else {
                    takeBall = first.autoPlay;
                }
                // The serve return always goes to the back player.
                if (takeBall && rallyLength <= 1) {
                    takeBall = false;
                }
                // The chosen player acts. The other keeps acting only while already in the middle
                // of an action (phase != 0).
                if (takeBall) {
                    first.tickAction();
                    if (second.phase != 0) {
                        second.tickAction();
                        return;
                    }
                } else {
                    second.tickAction();
                    if (first.phase != 0) {
                        first.tickAction();
                        return;
                    }
                }
            } else {
                if (isRightSide == GameScreen.playerOne.facingRight) {
                    GameScreen.playerOne.tickAction();
                    return;
                }
                // In the tutorial, playerTwo stops acting once the rally has begun.
                if (tutorialStep == -1 || rallyLength < 1) {
                    playerTwo.tickAction();
                    return;
                }
            }
        } else {
            if (phase == 0) {
                endCrowdReaction();
                // The wait is 30 ticks after the point ends, 10 in the tutorial, and 48 when a
                // hint shows or the ball is still in play.
                int wait = 30;
                if (tutorialStep != -1) {
                    wait = 10;
                } else if (hintText != null || GameUtil.indexOfIdentity(actors, ball, 0) >= 0) {
                    wait = 48;
                }
                if ((!matchOver && tick - lastActionTick >= wait || matchOver && statusText == null || skipRequested)
                        && allPlayersSettled()) {
                    hintText = null;
                    if (GameUtil.indexOfIdentity(actors, ball, 0) >= 0) {
                        GameUtil.removeFromPool(actors, ball);
                    }
                    if (matchOver) {
                        GameUtil.startTransition(12, false);
                        phase = 1;
                        resetPlayField();
                    } else {
                        // Picks the next serve half and server before deciding between an end
                        // change, a walk cutscene or a serve intro.
                        switchServeHalf();
                        if (swapRequested) {
                            GameUtil.startTransition(12, false);
                            phase = 1;
                            setCamera(courtSide == 1 ? 0 : -1, 16);
                        } else if (tutorialStep == -1) {
                            startMoveCutscene();
                            if (phase == 0) {
                                if (canStartServeIntro()) {
                                    startServeIntro();
                                } else {
                                    prepareServe();
                                }
                            }
                        } else {
                            prepareServe();
                        }
                    }
                }
            }
            // Once the walk to the new ends is done, the serve follows through phase 3.
            if (phase == 5) {
                if (allPlayersSettled()) {
                    phase = 3;
                    GameUtil.startTransition(12, false);
                }
                if (GameScreen.playerOne.anim.loopCount == 1) {
                    cutsceneStage = 2;
                    lastEventTick = tick;
                }
            }
            // The end-of-match poses put both teams at mid-court (x 9085), one on each side of z
            // 18300. Actions are 20, 24, 22 or 21 by result and whether the game is running.
            if (phase == 1) {
                if (matchOver) {
                    int winnerMode = setsWon[0] > setsWon[1] ? GameUtil.gameRunning() ? 20 : 24 : 21;
                    int loserMode = setsWon[0] < setsWon[1] ? GameUtil.gameRunning() ? 20 : 22 : 21;
                    resetPlayerStates();
                    GameScreen.playerOne.setX(9085);
                    GameScreen.playerOne.setZ(21300);
                    GameScreen.playerOne.queueAction(winnerMode, 0);
                    GameScreen.playerOne.anim.setStep(3, true);
                    playerTwo.setX(9085);
                    playerTwo.setZ(18300);
                    playerTwo.queueAction(loserMode, 0);
                    playerTwo.anim.setStep(3, true);
                    if (isDoubles) {
                        GameScreen.teammateOne.setX(10585);
                        GameScreen.teammateOne.setZ(21300);
                        GameScreen.teammateOne.queueAction(winnerMode, 0);
                        teammateTwo.setX(10585);
                        teammateTwo.setZ(18300);
                        teammateTwo.queueAction(loserMode, 0);
                    }
                } else if (swapRequested) {
                    // End-change walks start from fixed screen positions in spareBuf, with action
                    // 14 or 16 by courtSide. startSwapCourt finishes the walk from the other end.
                    resetPlayerStates();
                    if (courtSide == 1) {
                        GameScreen.playerOne.spareBuf[0] = 30;
                        GameScreen.playerOne.spareBuf[1] = 163;
                        GameScreen.playerOne.queueAction(14, 0);
                        playerTwo.spareBuf[0] = 40;
                        playerTwo.spareBuf[1] = 86;
                        playerTwo.queueAction(14, 0);
                    } else {
                        GameScreen.playerOne.spareBuf[0] = 220;
                        GameScreen.playerOne.spareBuf[1] = 156;
                        GameScreen.playerOne.queueAction(16, 0);
                        playerTwo.spareBuf[0] = 210;
                        playerTwo.spareBuf[1] = 76;
                        playerTwo.queueAction(16, 0);
                    }
                    GameScreen.playerOne.anim.setStep(3, true);
                    playerTwo.anim.setStep(3, true);
                    if (isDoubles) {
                        if (courtSide == 1) {
                            GameScreen.teammateOne.spareBuf[0] = 24;
                            GameScreen.teammateOne.spareBuf[1] = 173;
                            GameScreen.teammateOne.queueAction(14, 0);
                            teammateTwo.spareBuf[0] = 44;
                            teammateTwo.spareBuf[1] = 76;
                            teammateTwo.queueAction(14, 0);
                        } else {
                            GameScreen.teammateOne.spareBuf[0] = 225;
                            GameScreen.teammateOne.spareBuf[1] = 168;
                            GameScreen.teammateOne.queueAction(16, 0);
                            teammateTwo.spareBuf[0] = 206;
                            teammateTwo.spareBuf[1] = 66;
                            teammateTwo.queueAction(16, 0);
                        }
                        // One unit of z offset keeps the partners in a fixed drawing order during
                        // the walk.
                        GameScreen.teammateOne.posZ = GameScreen.playerOne.posZ + 1;
                        teammateTwo.posZ = playerTwo.posZ - 1;
                    }
                    GameUtil.playSound(-1, false);
                    cutsceneStage = 1;
                    lastEventTick = tick;
                    showDialogCompact(GameUtil.findString(2, 22), 0, 30, true, false, false);
                } else if (leftMoveIndex >= 0) {
                    if (courtSide == 1) {
                        GameScreen.playerOne.setX(4970);
                    } else {
                        GameScreen.playerOne.setX(13200);
                    }
                    GameScreen.playerOne.setZ(19300);
                    GameScreen.playerOne.queueAction(leftMoveIndex, 0);
                } else if (rightMoveIndex >= 0) {
                    if (courtSide == 1) {
                        playerTwo.setX(4970);
                    } else {
                        playerTwo.setX(13200);
                    }
                    playerTwo.setZ(17300);
                    playerTwo.queueAction(rightMoveIndex, 0);
                }
                phase = 2;
            }
            if (phase == 2 && allPlayersSettled()) {
                // At the match end, the players first play action 13. Once playerOne's animation
                // is 13 and has settled, finishMatch runs.
                if (matchOver) {
                    if (GameScreen.playerOne.anim.anim == 13) {
                        finishMatch();
                    } else {
                        GameUtil.playSound(-1, false);
                        GameScreen.playerOne.queueAction(13, 0);
                        GameScreen.playerOne.anim.setStep(3, true);
                        playerTwo.queueAction(13, 0);
                        playerTwo.anim.setStep(3, true);
                        if (isDoubles) {
                            GameScreen.teammateOne.queueAction(13, 0);
                            teammateTwo.queueAction(13, 0);
                        }
                    }
                } else if (swapRequested) {
                    GameUtil.collectGarbage();
                    startSwapCourt();
                } else {
                    phase = 3;
                    GameUtil.startTransition(12, false);
                }
            }
            if (phase == 3) {
                if (!swapRequested && canStartServeIntro()) {
                    startServeIntro();
                } else {
                    prepareServe();
                }
                cutsceneStage = 0;
            }
            // The serve-intro animations are done, so the serve itself is set up.
            if (phase == 4 && allPlayersSettled()) {
                GameUtil.startTransition(12, false);
                prepareServe();
            }
        }
    }

    /**
     * Only when a walk cutscene is queued: starts it and fixes the camera for the court end.
     */
    private static void startMoveCutscene() {
        if (leftMoveIndex >= 0 || rightMoveIndex >= 0) {
            GameUtil.startTransition(12, false);
            phase = 1;
            resetPlayerModes();
            setCamera(courtSide == 1 ? 0 : -1, 16);
        }
    }

    /**
     * Plays a short animation before the serve instead of going straight to prepareServe. Every
     * third serve (countdown 0) the server does action 6 or 7 by facing and half. Otherwise only
     * theme 0 uses action 8, and all other cases fall back to prepareServe. phase 4 waits for the
     * animation, then prepareServe runs.
     */
    private static void startServeIntro() {
        int serverAction = -1;
        int receiverAction = -1;
        Driver receiver = getOpponent(activePlayer);
        if (serveIntroCountdown == 0) {
            serverAction = 6;
            if (activePlayer.facingRight && activePlayer.mirrored
                    || !activePlayer.facingRight && !activePlayer.mirrored) {
                serverAction = 7;
            }
            serveIntroCountdown = 2;
        } else if (themeId == 0) {
            serverAction = 8;
        }
        if (serverAction == -1) {
            GameUtil.startTransition(12, false);
            prepareServe();
            return;
        }
        activePlayer.placeToServe(activePlayer.mirrored, 0);
        receiver.placeToReceive(activePlayer.mirrored, 0);
        if (isDoubles) {
            getTeammate(activePlayer).takeServingPlace(activePlayer.mirrored, 1);
            getTeammate(receiver).takeReceivingPlace(activePlayer.mirrored, 1);
        }
        resetCamera();
        // serverAction is never -1 here because of the return above, so the receiver always gets a
        // random idle (9 or 10).
        if (serverAction == -1) {
            serverAction = 0;
        } else {
            receiverAction = GameUtil.randomInRange(0, 1) == 0 ? 9 : 10;
        }
        activePlayer.queueAction(serverAction, 0);
        receiver.queueAction(receiverAction, 0);
        phase = 4;
        // If a bubble can spawn, bubbles are paused; otherwise bubbles are reset if one could
        // fire.
        if (GameUtil.canSpawnBubble()) {
            GameUtil.bubblePaused = true;
            return;
        }
        if (GameUtil.canFireBubble()) {
            GameUtil.resetBubbles();
        }
    }

    /**
     * Before the serve, while no end change is pending and no hint shows: when playerOne serves,
     * the serve controls apply; otherwise playerOne may only move.
     */
    protected static void handlePreServeInput() {
        if (!swapRequested && hintText == null) {
            if (playerTwo.facingRight != isRightSide && activePlayer == playerOne) {
                updateServeInput();
                return;
            }
            playerOne.setAction(getMoveDirection(), false);
        }
    }

    /**
     * Builds a player, registers it in the actor pool and in players, and loads its stats.
     * Character 10 becomes the bonus player when the bonus is unlocked.
     */
    private static Driver createPlayer(GameScreen game, boolean facing, boolean mirror, int slot, int character,
                                       int level, int style) {
        Driver player;
        (player = new Driver(game, facing, mirror, slot)).altCombo = Driver.slotFlags[character];
        player.characterId = character;
        player.namePrefix = level;
        player.nameSuffix = style;
        player.scale = 90;
        GameUtil.addToPool(actors, player);
        players[playerCount++] = player;
        setPlayerSprites(player, -1);
        if (GameUtil.hasBonus && character == 10) {
            player.bonusPlayer = true;
        }
        return player;
    }

    /**
     * Loads stats, not images. index -1 means the player's own character with offset
     * gameOptions[1]. A controller-1 player other than teammateOne gets clamped codes from
     * buildPaceCodes; every other player gets the base row as is.
     */
    private static void setPlayerSprites(Driver player, int index) {
        int offset = 0;
        if (index == -1) {
            index = player.characterId;
            offset = GameUtil.gameOptions[1];
        }
        if (player.controller == 1 && player != teammateOne) {
            player.loadConfig(buildPaceCodes(index, offset, true));
            player.loadPaces(buildPaceCodes(index, offset, false));
            return;
        }
        player.loadConfig(GameUtil.baseStats[index]);
    }

    /**
     * Recolors all three sheets of a side with the side's player palette. In doubles each sheet
     * gets a second frame set with the partner's palette.
     */
    private static void applyFrameSet(SpriteFont[] sprites) {
        int firstIndex = GameUtil.playerOneId;
        int secondIndex = GameUtil.teammateOneId;
        if (sprites == farSprites) {
            firstIndex = GameUtil.playerTwoId;
            secondIndex = GameUtil.teammateTwoId;
        }
        for (int i = 0; i < 3; i++) {
            sprites[i].setPaletteColors(GameUtil.buildIconRow(firstIndex), 0, null);
            if (isDoubles) {
                sprites[i].resizeFrameSets(2);
                sprites[i].setPaletteColors(GameUtil.buildIconRow(secondIndex), 1, null);
            }
        }
    }

    /**
     * Loads the match one step per call, so the caller can show progress: it returns loadStep *
     * 100 / 18 percent (for example 55 after step 9), or -1 when loading is done or waiting. Steps
     * depend on order: court sheets come before renderCourt, all player sheets before
     * applyFrameSet, and players before the ball. Steps without a case only collect garbage.
     */
    public static int loadStep() {
        switch (GameUtil.loadStep) {
            case 1:
                if (screenBuffer == null) {
                    screenBuffer = Image.createImage(246, 230);
                }
                resetMatch();
                GameUtil.loadPack("/st", false);
                GameUtil.loadStrings(2, GameUtil.readPackEntry(6, false, null), GameUtil.readPackEntry(7, false, null));
                GameUtil.markPoolUsed();
                // The labels table is built once and kept across matches.
                if (GameUtil.labelsTable == null) {
                    GameUtil.labelsTable = new String[5][2];
                    GameUtil.labelsTable[0][0] = GameUtil.findString(2, 87);
                    GameUtil.labelsTable[0][1] = GameUtil.findString(2, 87);
                    GameUtil.labelsTable[1][0] = GameUtil.findString(2, 88);
                    GameUtil.labelsTable[1][1] = GameUtil.findString(2, 88);
                    GameUtil.labelsTable[2][0] = GameUtil.findString(2, 89);
                    GameUtil.labelsTable[2][1] = GameUtil.findString(2, 89);
                    GameUtil.labelsTable[3][0] = GameUtil.findString(2, 90);
                    GameUtil.labelsTable[3][1] = GameUtil.findString(2, 90);
                    GameUtil.labelsTable[4][0] = GameUtil.findString(2, 91);
                    GameUtil.labelsTable[4][1] = GameUtil.findString(2, 91);
                }
                break;
            case 2:
                GameUtil.markPoolUsed();
                break;
            case 3:
                {
                    scenerySprite = GameUtil.loadFont("/s0", false, 2, false, 4);
                    scenerySprite.setFrameSet(0);
                    break;
                }
            case 4:
                {
                    courtDecor = GameUtil.loadFont(null, false, 3, true);
                    courtDecor.setFrameSet(0);
                    break;
                }
            case 5:
                renderCourt(themeId, nextPlayer == null ? 1 : courtSide);
                SpriteFont.resetSharedBuffer(4096);
                break;
            case 6:
                nearSprites[1] = GameUtil.loadFont("/s2", false, 0, true);
                break;
            case 7:
                nearSprites[0] = GameUtil.loadFont("/s10", false, 0, true);
                break;
            case 8:
                farSprites[1] = GameUtil.loadFont("/s4", false, 0, true);
                break;
            case 9:
                farSprites[0] = GameUtil.loadFont("/s3", false, 0, true);
                break;
            case 10:
                nearSprites[2] = GameUtil.loadFont("/s5", false, 0, true);
                break;
            case 11:
                farSprites[2] = GameUtil.loadFont("/s7", false, 0, true);
                // All three near and far sheets are loaded by now, which applyFrameSet needs.
                applyFrameSet(nearSprites);
                applyFrameSet(farSprites);
                GameUtil.iconRenderers = null;
                GameUtil.iconRenderer = null;
                break;
            case 13:
                gaugeSprite = GameUtil.loadFont("/s8", false, 0, false, false);
                playerOne = createPlayer(GameUtil.gameState, true, true, 0, GameUtil.playerOneId, -1, -1);
                if (GameUtil.careerMode) {
                    playerOne.loadConfig(GameUtil.buildStatLevels());
                }
                playerTwo = createPlayer(GameUtil.gameState, false, false, 0, GameUtil.playerTwoId, GameUtil.playerTwoPrefix,
                        GameUtil.playerTwoSuffix);
                setPlayerSprites(playerTwo, 0);
                // A saved career or record match is loaded as soon as both players exist.
                if (GameUtil.gameType == 7 && GameUtil.checkRecord(5) || GameUtil.gameType == 6 && GameUtil.checkRecord(7)) {
                    saveLoadMatch(false);
                }
                break;
            case 14:
                markerSprite = GameUtil.loadFont(null, false, 1, false, false);
                break;
            case 15:
                netSprite = GameUtil.loadFont(null, false, 2, false, 4);
                netSprite.setFrameSet(themeId);
                netLayer = new Animation(null, 0, 0);
                if (GameUtil.menuTitleSprite == null) {
                    GameUtil.menuTitleSprite = GameUtil.loadFont(null, false, 3, false, 0, false);
                }
                if (GameUtil.dialogSprite == null) {
                    GameUtil.dialogSprite = GameUtil.loadFont(null, false, 4, true, 0, false);
                }
                GameUtil.loadPack("/s0", false);
                break;
            case 16:
                replaySprite = GameUtil.loadFont(null, false, 1, true);
                if (hudLayer == null) {
                    hudLayer = new Animation(GameUtil.dialogSprite, 0, 0);
                }
                break;
            case 17:
                switch (themeId == 3 ? 2 : themeId) {
                    case 0:
                        Driver.fxCenter = new Animation(markerSprite, 42, 0);
                        Driver.fxFlipped = new Animation(markerSprite, 43, 0);
                        Driver.fxDown = new Animation(markerSprite, 43, 0);
                        Driver.fxUp = new Animation(markerSprite, 42, 0);
                        break;
                    default:
                        break;
                }
                break;
            case 18:
                ball = new MovingActor(GameUtil.gameState, 6);
                break;
            default:
                GameUtil.collectGarbage();
                break;
        }
        if (GameUtil.loadStep < 34) {
            try {
                Thread.sleep(150L);
            } catch (Exception e) {
            }
        }
        GameUtil.loadStep++;
        // After the last step, nothing starts until GameUtil.pageReady is set.
        if (GameUtil.loadStep >= 18 && !GameUtil.pageReady) {
            return -1;
        }
        if (GameUtil.loadStep >= 18 && GameUtil.pageReady) {
            GameUtil.clearStrings(2, 69, 80);
            GameUtil.clearStrings(2, 32, 36);
            // The tutorial runs for gameType 8. It also runs on the first game of types 4 and 5,
            // or of types 7 and 6 when their save records are missing. Otherwise the match begins.
            if (GameUtil.gameType != 8 && (GameUtil.gameCounter > 1 || GameUtil.gameType != 4 && GameUtil.gameType != 5
                    && (GameUtil.gameType != 7 || GameUtil.checkRecord(5)) && (GameUtil.gameType != 6 || GameUtil.checkRecord(7)))) {
                beginMatchPlay();
            } else {
                startTutorial();
            }
            GameUtil.backgroundSprite = null;
            GameUtil.currentMenu = null;
            return -1;
        }
        return GameUtil.loadStep * 100 / 18;
    }

    /**
     * Builds five stat codes as the base plus the modifier row, clamped to 1..5. For example, base
     * 4 with modifier 2 gives 5, and base 1 with modifier -1 gives 1.
     */
    private static byte[] buildPaceCodes(int index, int offset, boolean config) {
        byte[] codes = new byte[5];
        byte[][] baseTable;
        byte[][] modifierTable;
        if (config) {
            baseTable = GameUtil.baseStats;
            modifierTable = GameUtil.baseStatMods;
        } else {
            baseTable = GameUtil.bonusStats;
            modifierTable = GameUtil.bonusStatMods;
        }
        int row = offset;
        for (int i = 0; i < 5; i++) {
            codes[i] = (byte) (baseTable[index][i] + modifierTable[row][i]);
            codes[i] = (byte) Math.max(1, codes[i]);
            codes[i] = (byte) Math.min(5, codes[i]);
        }
        return codes;
    }

    /**
     * Locked animations make update call idleActors instead of updateActors, so nothing moves
     * behind a dialog.
     */
    private static void lockSprites() {
        for (int i = 0; i < playerCount; i++) {
            players[i].anim.locked = true;
        }
        targetLayer.locked = true;
        netLayer.locked = true;
    }

    private static void unlockSprites() {
        for (int i = 0; i < playerCount; i++) {
            players[i].anim.locked = false;
        }
        targetLayer.locked = false;
        netLayer.locked = false;
    }

    /**
     * Only gameTypes 6 and 7 save, in slots 7 and 5.
     */
    private static void saveLoadMatch(boolean save) {
        if (GameUtil.gameType == 6) {
            GameUtil.saveLoad(save, 7);
            return;
        }
        if (GameUtil.gameType == 7) {
            GameUtil.saveLoad(save, 5);
        }
    }

    /**
     * Text 12 when side 0 won more sets, 13 otherwise, above text 14.
     */
    private static void drawMatchResult() {
        GameUtil.screenGraphics.setColor(6052956);
        GameUtil.fillColoredRect(3350455, 20, 72, 136, 60);
        GameUtil.fillColoredRect(3350455, 19, 73, 1, 58);
        GameUtil.fillColoredRect(3350455, 156, 73, 1, 58);
        String label;
        if (setsWon[0] > setsWon[1]) {
            label = GameUtil.findString(2, 12);
        } else {
            label = GameUtil.findString(2, 13);
        }
        GameUtil.smallFont.drawText(GameUtil.screenGraphics, label, 88, 77, 1);
        GameUtil.textFont.drawText(GameUtil.screenGraphics, GameUtil.findString(2, 14), 88, 111, 1);
    }

    /**
     * Clears the score with the given server and sets up the first serve. Outside the tutorial it
     * shows the intro dialog and locks animations until endMatchIntro. introTimer -118850 keeps
     * the intro labels hidden meanwhile.
     */
    private static void beginFirstServe(Driver player) {
        GameUtil.resetKeys();
        setHudIdle();
        resetScores(player);
        prepareServe();
        if (tutorialStep == -1) {
            showDialogQuick(GameUtil.findString(2, 52), 0, 40, true);
            lockSprites();
            introTimer = -118850;
            hudSubIcon = 1;
            hudMainIcon = -1;
        }
        resetTarget();
    }

    /**
     * Enters the stats state and plays sound 1 when side 0 won more sets, 2 otherwise.
     */
    static void finishMatch() {
        hudSubIcon = 3;
        hudMainIcon = -1;
        resetPlayField();
        gameState = 7;
        GameUtil.collectMatchStats();
        if (setsWon[0] > setsWon[1]) {
            GameUtil.playSound(1, false);
            return;
        }
        GameUtil.playSound(2, false);
    }

    /**
     * The tutorial is always singles. gameType 8 goes straight to step 44 around a fresh serve
     * setup; other types start at step 43.
     */
    private static void startTutorial() {
        isDoubles = false;
        beginFirstServe(playerTwo);
        if (GameUtil.gameType == 8) {
            showTutorialStep(44);
            prepareServe();
            showTutorialStep(44);
        } else {
            showTutorialStep(43);
        }
        lockSprites();
        gameState = 11;
    }

    /**
     * Stops every animation and, outside the tutorial, resets the players and their strings, then
     * begins the first serve again with the same server.
     */
    private static void restartMatch() {
        playerOne.anim.play(null, 0, -1);
        playerTwo.anim.play(null, 0, -1);
        if (isDoubles) {
            teammateOne.anim.play(null, 0, -1);
            teammateTwo.anim.play(null, 0, -1);
        }
        if (tutorialStep == -1) {
            GameUtil.clearStrings(2, 38, 41);
            for (int i = 0; i < playerCount; i++) {
                players[i].reset();
            }
        }
        resetTarget();
        beginFirstServe(activePlayer);
    }

    private static void drawHint() {
        // Shows from 5 ticks after the point ends, 6 ticks out of every 9. For example, after
        // lastActionTick 100 it shows on ticks 105 to 110 and hides on 111 to 113.
        if (hintText != null && tick - lastActionTick >= 5 && (tick - (lastActionTick + 5)) % 9 < 6) {
            // Theme 2 draws the hint with frame set 3, and the font goes back to set 0 afterwards.
            if (themeId == 2) {
                GameUtil.smallFont.setFrameSet(3);
            } else {
                GameUtil.smallFont.setFrameSet(0);
            }
            GameUtil.smallFont.drawWrappedText(GameUtil.screenGraphics, hintText, 88, 70, 171, 3);
            GameUtil.smallFont.setFrameSet(0);
        }
    }

    /**
     * Leaves the tutorial for the real match. gameType 8 returns 4 instead of starting one.
     * Doubles partners are created here rather than in loadStep. A resumed match (nextPlayer set)
     * takes its saved server and score and skips the intro dialog.
     */
    private static int beginMatchPlay() {
        if (GameUtil.gameType == 8) {
            return 4;
        }
        setPlayerSprites(playerTwo, -1);
        initMatchRules();
        if (isDoubles) {
            teammateOne = createPlayer(GameUtil.gameState, false, true, 1, GameUtil.teammateOneId, GameUtil.teammateOnePrefix,
                    GameUtil.teammateOneSuffix);
            teammateTwo = createPlayer(GameUtil.gameState, false, false, 1, GameUtil.teammateTwoId, GameUtil.teammateTwoPrefix,
                    GameUtil.teammateTwoSuffix);
        }
        targetLayer.play(null, 0, 0);
        resetTarget();
        tutorialStep = -1;
        practiceBall = null;
        GameUtil.clearStrings(2, 43, 49);
        if (nextPlayer != null) {
            activePlayer = nextPlayer;
        } else {
            activePlayer = playerOne;
        }
        restartMatch();
        if (nextPlayer != null) {
            saveLoadMatch(false);
            endMatchIntro();
        }
        nextPlayer = null;
        return -1;
    }

    /**
     * Keys that close a tutorial dialog. Steps 43 and 49 and step 46 each use their own mask.
     * Every other step takes any key bit except 0x20000, which updateDialog already handles as the
     * first soft key.
     */
    private static int getTutorialKeyMask() {
        if (tutorialStep != 43 && tutorialStep != 49) {
            if (tutorialStep == 46) {
                return 262144;
            }
            return -131073;
        }
        return 327712;
    }

    /**
     * Unlocks animations and returns to a play state after a tutorial dialog.
     */
    private static void resumePlay(int state) {
        unlockSprites();
        setHudIdle();
        GameScreen.gameState = state;
    }

    /**
     * Advances the tutorial by the dialog result (1 from the first soft key, 2 from confirm or
     * timeout). It returns the value from beginMatchPlay when the tutorial is left, -1 otherwise.
     */
    private static int runTutorialDialog() {
        int action = updateDialog();
        int result = -1;
        switch (tutorialStep) {
            case 43:
                if (action == 1) {
                    beginMatchPlay();
                    break;
                }
                if (action == 2) {
                    pendingFollowUp = true;
                    restartMatch();
                    beginTutorialStep(44);
                }
                break;
            case 44:
                if (action == 2) {
                    if (GameUtil.gameType == 8) {
                        restartMatch();
                    }
                    resumePlay(2);
                }
                break;
            case 45:
                if (action == 2) {
                    showTutorialStep(46);
                    tutorialHits = 0;
                }
                break;
            case 46:
                // Step 46 practice: until three practice hits land (or while practice is still
                // open), each number key sets the aim and plays a shot at a fresh practice ball
                // from playerOne's spot.
                if (action != 2 && (tutorialHits < 3 || MovingActor.practiceOpen)) {
                    int pressed;
                    if ((pressed = getPressedKey()) != -1 && tutorialHits < 3) {
                        playerOne.setLevel(pressed);
                        if (practiceBall == null) {
                            practiceBall = new MovingActor(GameUtil.gameState, 6);
                        }
                        practiceBall.posX = playerOne.posX;
                        practiceBall.posY = 1000;
                        practiceBall.posZ = playerOne.posZ;
                        practiceBall.bounceCount = 0;
                        // Centers the swing frames and sets a fixed energy and shot kind so every
                        // practice shot is the same.
                        playerOne.frameMax = Driver.turnSteps.length - 1;
                        playerOne.frameIndex = playerOne.frameMax / 2;
                        playerOne.frameTarget = playerOne.frameIndex;
                        playerOne.energyFrame = 4;
                        playerOne.actionKind = 1;
                        playerOne.playShot(practiceBall);
                        MovingActor.beginPractice();
                    }
                    break;
                }
                showTutorialStep(47);
                practiceBall = null;
                tutorialHits = 0;
                break;
            case 47:
                if (action == 2) {
                    resumePlay(5);
                }
                break;
            case 48:
                if (action == 2) {
                    showTutorialStep(49);
                }
                break;
            case 49:
                if (action == 2) {
                    resumePlay(5);
                    break;
                }
                if (action == 1) {
                    result = beginMatchPlay();
                }
                break;
            default:
                break;
        }
        // While the tutorial HUD is shown, the first soft key in any step ends the tutorial.
        if (action == 1 && hudMainIcon == 27) {
            result = beginMatchPlay();
        }
        return result;
    }

    /**
     * Shows a step as a blocking dialog: animations locked, state 11, and no pending step timer.
     */
    private static void beginTutorialStep(int step) {
        showTutorialStep(step);
        lockSprites();
        tutorialEventTick = 0;
        GameScreen.gameState = 11;
    }

    /**
     * Steps 43 and 49 have no timeout and get the choice icons. Other steps close after 40 ticks,
     * except 46, which waits for the practice. The dialog mode is -1 for step 49, 1 for steps 45,
     * 46 and 48, and 0 otherwise.
     */
    private static void showTutorialStep(int code) {
        int timeout = 0;
        switch (code) {
            case 43:
            case 49:
                hudMainIcon = 6;
                hudSubIcon = 5;
                break;
            default:
                hudMainIcon = 27;
                hudSubIcon = 3;
                if (code != 46) {
                    timeout = 40;
                }
                break;
        }
        int side = 0;
        if (code == 49) {
            side = -1;
        } else if (code == 45 || code == 46 || code == 48) {
            side = 1;
        }
        showDialog(GameUtil.findString(2, code), side, timeout, false, false, true, true);
        dialogState = 0;
        tutorialStep = code;
    }

    static void clearMessage() {
        messageText = null;
        dialogTimeout = 0;
    }

    /**
     * Wraps the text to a width of 166, or 135 when compact, or 179 when wide (wide wins), and
     * stores the wrap so updateDialog can draw it later. For example, 2 lines with a line height
     * of 10 give a height of 2 * 11 + 6 = 28.
     */
    static void showDialog(String text, int mode, int timeout, boolean compact, boolean wide, boolean useTick,
                           boolean centered) {
        GameScreen.dialogUsesTick = useTick;
        GameScreen.messageText = text;
        GameScreen.dialogCentered = centered;
        GameScreen.dialogMode = mode;
        GameScreen.dialogWide = wide;
        int width = 166;
        if (compact) {
            width = 135;
        }
        if (GameScreen.dialogWide) {
            width = 179;
        }
        GameUtil.textFont.wrapText(text, width);
        dialogLines = SpriteFont.lineCount;
        // SpriteFont's line state is shared, so its count is reset once the values are copied.
        SpriteFont.lineCount = 0;
        dialogLineBreaks = SpriteFont.lineBreaks;
        dialogHeight = dialogLines * (GameUtil.textFont.getLineHeight() + 1) + 6;
        if (dialogHeight < 18) {
            dialogHeight = 18;
        }
        dialogTimeout = timeout;
        if (GameScreen.dialogUsesTick) {
            dialogStart = tick;
        } else {
            dialogStart = GameUtil.tickCount;
        }
        dialogState = 0;
    }

    static void showDialogCompact(String text, int mode, int timeout, boolean compact, boolean wide, boolean useTick) {
        showDialog(text, mode, timeout, compact, wide, useTick, false);
    }

    static void showDialogQuick(String text, int mode, int timeout, boolean compact) {
        showDialog(text, mode, timeout, compact, false, true, false);
    }

    /**
     * Draws the open dialog and returns 0 while it stays open, or 1 or 2 once it closes. The first
     * soft key closes it with 1, returned at once only for mode -1. Tutorial keys or the timeout
     * close it with 2, returned at once only for mode 1 with a sub icon. Otherwise the value is
     * returned when the closing slide finishes.
     */
    static int updateDialog() {
        if (GameUtil.appHidden) {
            return 0;
        }
        // Centers the box in the 208-pixel view, 20 pixels down. For example, a height of 28 gives
        // a top of 90 + 20 = 110.
        int top = (208 - dialogHeight >> 1) + 20;
        int choice = 0;
        if (dialogState == 0) {
            // Step 46 hides the box while the practice ball is in play.
            if ((tutorialStep != 46 || practiceBall == null)
                    && GameUtil.drawSlideFrame(top, dialogHeight, 16777215, 3350455, false)) {
                int x = 5;
                int width = 166;
                GameUtil.advanceMessage(2);
                if (dialogWide) {
                    x = 49;
                    width = 115;
                }
                // Restores this dialog's wrap into the shared SpriteFont state before drawing.
                SpriteFont.lineBreaks = dialogLineBreaks;
                SpriteFont.lineCount = dialogLines;
                GameUtil.textFont.drawWrappedText(GameUtil.screenGraphics, messageText, dialogCentered ? x + width / 2 : x,
                        top + 2 + (dialogHeight - dialogLines * GameUtil.textFont.getLineHeight()) / 2,
                        width, dialogCentered ? 1 : 0);
                GameUtil.advanceMessage(1);
            }
            if (hudMainIcon != -1 && (GameUtil.keyState & 0x20000) != 0) {
                if (dialogMode == -1) {
                    choice = 1;
                }
                dialogState = 1;
            } else if ((GameUtil.keyState & getTutorialKeyMask()) != 0
                    || dialogTimeout != 0 && (dialogUsesTick ? tick : GameUtil.tickCount) - dialogStart > dialogTimeout) {
                if (dialogMode == 1 && hudSubIcon != -1) {
                    choice = 2;
                }
                dialogState = 2;
            }
        } else {
            GameUtil.drawSlideFrame(top, dialogHeight, 16777215, 3350455, true);
            if (GameUtil.slideClosed) {
                choice = dialogState;
            }
        }
        if (choice != 0) {
            clearMessage();
        }
        return choice;
    }

    /**
     * Ends the intro dialog. introTimer 0 restarts the label countdown in updateIntroTimer.
     */
    static void endMatchIntro() {
        GameUtil.clearStrings(2, 50, 50);
        unlockSprites();
        setHudIdle();
        introTimer = 0;
        lastEventTick = tick;
        clearMessage();
    }

    /**
     * One frame of the screen. It updates camera and actors, handles the state's input, draws the
     * court, scene and overlays, then runs HUD, tutorial timers, skip and cheat keys. It returns
     * -1 to stay on this screen, another code to leave it, and 0 when an exception is caught.
     */
    public int update() {
        try {
            int result = -1;
            if (GameScreen.gameState == 5 || GameScreen.gameState == 2 || GameScreen.gameState == 7
                    || GameScreen.gameState == 12) {
                updateCamera();
            }
            if (!playerOne.anim.locked) {
                // While animations are locked, actors only idle, so a dialog freezes play.
                if (GameScreen.gameState == 2 || GameScreen.gameState == 5 || GameScreen.gameState == 12) {
                    updateActors();
                }
            } else {
                idleActors();
            }
            switch (GameScreen.gameState) {
                case 2:
                    try {
                        if (messageText == null) {
                            handlePreServeInput();
                        }
                        break;
                    } catch (Exception e) {
                        break;
                    }
                case 5:
                    updatePlay();
                    break;
                case 7:
                    // On the stats table, the 0x40000 key moves types 4, 5 and 8 to the result
                    // screen. Type 6 and career games record the result and return 55. Other games
                    // stay here.
                    if ((GameUtil.keyState & 0x40000) != 0) {
                        if (GameUtil.gameType != 5 && GameUtil.gameType != 4 && GameUtil.gameType != 8) {
                            if (GameUtil.gameType != 6 && !GameUtil.careerMode) {
                                break;
                            }
                            GameUtil.recordMatchResult(setsWon[0], setsWon[1]);
                            result = 55;
                            break;
                        }
                        hudMainIcon = 6;
                        hudSubIcon = 5;
                        GameScreen.gameState = 8;
                    }
                    break;
                case 8:
                    // On the result screen, the first soft key returns 4. The 0x40000 key replays
                    // with playerOne serving, after moving back to court side 1 when needed.
                    if ((GameUtil.keyState & 0x20000) != 0) {
                        result = 4;
                        break;
                    }
                    if ((GameUtil.keyState & 0x40000) != 0) {
                        if (courtSide == 2) {
                            swapRequested = true;
                            toggleCourtSide();
                        }
                        playerOne.mirrored = true;
                        beginFirstServe(playerOne);
                    }
                    break;
                case 11:
                    // The practice ball runs until its second bounce, then aiming resets.
                    if (tutorialStep == 46 && practiceBall != null && playerOne.level != -1) {
                        if (practiceBall.bounceCount < 2) {
                            practiceBall.tick();
                            break;
                        }
                        MovingActor.endPractice();
                        playerOne.level = -1;
                    }
                    break;
                case 12:
                    updateChallenge();
                    break;
                default:
                    break;
            }
            drawCourt();
            drawScene();
            if (GameScreen.gameState != 2 && GameScreen.gameState != 5) {
                if (GameScreen.gameState == 8) {
                    drawMatchResult();
                } else if (GameScreen.gameState == 7) {
                    GameUtil.drawStatsTable();
                } else if (GameScreen.gameState == 11) {
                    result = runTutorialDialog();
                }
            } else if (cutsceneStage == 0) {
                drawScoreCall();
                playPendingSounds();
                if (tutorialStep == -1) {
                    drawReplay();
                    if (GameScreen.gameState == 2 && hintText != null) {
                        drawHintBubble();
                    } else {
                        drawHint();
                    }
                    int choice;
                    // Closing the intro dialog shows the queued follow-up text once, or ends the
                    // intro.
                    if (GameScreen.gameState == 2 && messageText != null && ((choice = updateDialog()) == 1 || choice == 2)) {
                        if (pendingFollowUp) {
                            showDialogQuick(GameUtil.findString(2, 50), 0, 40, false);
                            pendingFollowUp = false;
                        } else {
                            endMatchIntro();
                        }
                    }
                }
            }
            updateIntroTimer();
            GameUtil.drawHud();
            GameUtil.updateHud();
            if (GameUtil.countdownActive && GameScreen.themeId != 3 && (GameUtil.currentEvent != 2 && GameUtil.currentEvent != 4
                    || !GameUtil.careerMode && GameUtil.gameType != 6)) {
                drawScoreLabel(GameUtil.displayedCount);
            }
            GameUtil.drawSoftKeys(hudMainIcon, hudSubIcon, GameScreen.gameState == 8 || tutorialStep != -1);
            GameUtil.updateTransition();
            if (tutorialStep != -1) {
                // A step marked by tutorialEventTick shows again after 6 ticks. A ball event of 3
                // before step 48 shows step 45 once.
                if (tutorialEventTick != 0) {
                    if (tick - tutorialEventTick >= 6) {
                        beginTutorialStep(tutorialStep);
                    }
                } else if (ball.eventState == 3 && tutorialHintCount == 0 && tutorialStep < 48) {
                    beginTutorialStep(45);
                    tutorialServeTick = -1;
                    tutorialHintCount++;
                }
                if (GameScreen.gameState != 11 && hudMainIcon == 27 && (GameUtil.keyState & 0x20000) != 0) {
                    result = beginMatchPlay();
                }
            }
            skipRequested = false;
            // With skip enabled (main icon 8), the first soft key skips when a sub icon shows, and
            // any key skips when none does. Skipping during a point silences the queued score
            // sounds.
            if (hudMainIcon == 8 && (hudSubIcon != -1 && (GameUtil.keyState & 0x20000) != 0
                    || hudSubIcon == -1 && GameUtil.keyState != 0)) {
                if (GameScreen.gameState == 5) {
                    setPendingSounds(-1, -1);
                    setLastPendingSound(-1);
                }
                skipRequested = true;
            }
            GameUtil.checkCheatCode(3);
            GameUtil.checkCheatCode(4);
            GameUtil.checkCheatCode(1);
            GameUtil.checkCheatCode(2);
            GameUtil.checkCheatCode(7);
            GameUtil.checkCheatCode(8);
            if (GameUtil.checkCheatCode(9)) {
                GameUtil.handleMenuCommand(1);
            }
            if (GameScreen.gameState == 12) {
                drawChallenge();
            }
            // The 0x40000 key opens the menu, except on screen 42.
            if ((GameUtil.keyState & 0x40000) != 0 && GameUtil.currentScreen() != 42) {
                GameUtil.handleMenuCommand(0);
            }
            return result;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Service passes to the other side. In doubles, game indexes 2 and 3 of every four go to the
     * partner, so all four players serve in turn: playerTwo, teammateOne, teammateTwo, then
     * playerOne again when playerOne served game 0.
     */
    private static void chooseActivePlayer() {
        if (activePlayer.facingRight == playerOne.facingRight) {
            activePlayer = playerTwo;
        } else {
            activePlayer = playerOne;
        }
        if (isDoubles) {
            partnerToggle = 0;
            int game;
            if ((game = gameIndex % 4) == 2 || game == 3) {
                activePlayer = getTeammate(activePlayer);
            }
        }
    }

    /**
     * Starts the next game. nextGame must be called before gameIndex is reset (see awardSet),
     * because chooseActivePlayer reads gameIndex. The new server starts from the mirrored half
     * with a first serve.
     */
    private static void nextGame() {
        pointStreak = 0;
        serveIntroCountdown = 2;
        gameIndex++;
        chooseActivePlayer();
        activePlayer.mirrored = true;
        resetPoint();
        if (GameUtil.inputFlag) {
            GameUtil.inputFlag = false;
        }
    }

    /**
     * nextGame runs on the old gameIndex, so the doubles server rotation continues across sets.
     * Then the set advances and the match is saved.
     */
    private static void awardSet() {
        challengesLeft = 3;
        nextGame();
        setIndex++;
        gameIndex = 0;
        saveLoadMatch(true);
    }

    /**
     * Clears statistics, scores and counters for a new match served by server. The score label and
     * clock are painted back to 0 where the court shows them.
     */
    private static void resetScores(Driver server) {
        for (int i = 0; i < 10; i++) {
            statCounts[i][0] = 0;
            statCounts[i][1] = 0;
        }
        serveIntroCountdown = 2;
        needsRedraw = true;
        matchClock = 0;
        zoneStatus = 0;
        setIndex = 0;
        gameIndex = 0;
        matchOver = false;
        pointStreak = 0;
        for (int set = 0; set < 3; set++) {
            for (int game = 0; game < 13; game++) {
                gamePoints[set * 2 * 13 + game * 2 + 0] = 0;
                gamePoints[set * 2 * 13 + game * 2 + 1] = 0;
            }
            gamesWon[set][0] = 0;
            gamesWon[set][1] = 0;
        }
        setsWon[0] = 0;
        setsWon[1] = 0;
        GameScreen.activePlayer = server;
        isRightSide = GameScreen.activePlayer.facingRight;
        resetPoint();
        if (themeId != 3 && (GameUtil.currentEvent != 2 && GameUtil.currentEvent != 4
                || !GameUtil.careerMode && GameUtil.gameType != 6)) {
            drawScoreLabel(0);
        }
        if (themeId != 3) {
            drawClock(0);
        }
        challengesLeft = 3;
    }

    /**
     * Every new point starts on a first serve with cleared sprite state and turn marks.
     */
    static void resetPoint() {
        serveFaults = 0;
        MovingActor.resetSpriteState();
        Driver.clearTurnMarks();
    }

    /**
     * Shows the pre-serve hint bubble for 18 frames, with one blinking marker per point of lead.
     * The marker is frame 49 for a side 0 lead or a tie and frame 50 for a side 1 lead. For
     * example, a lead of 2 starts at x (176 - 10) / 2 = 83, so the markers sit at 83 and 93.
     */
    private static void drawHintBubble() {
        if (messageTimer == 0) {
            messageTimer = 18;
        }
        if (GameUtil.drawSlideFrame(84, 40, 16777215, 3350455, false)) {
            int lead = gamePoints[setIndex * 2 * 13 + gameIndex * 2 + 0] - gamePoints[setIndex * 2 * 13 + gameIndex * 2 + 1];
            int icon = 49;
            if (lead < 0) {
                icon = 50;
                lead = -lead;
            }
            int offsetY = 6;
            if (lead == 0) {
                offsetY = 15;
            }
            GameUtil.smallFont.drawText(GameUtil.screenGraphics, hintText, 88, 84 + offsetY, 17);
            int startX = (176 - 10 * (lead - 1)) / 2;
            if (tick % 8 <= 4) {
                for (int i = 0; i < lead; i++) {
                    markerSprite.drawAnimFrame(GameUtil.screenGraphics, icon, 0, startX + i * 10, 116);
                }
            }
        }
        if (--messageTimer == 0) {
            hintText = null;
            GameUtil.stopCurrentSound();
        }
        // Keeps the intro-label timeout in updateIntroTimer from running out while the bubble
        // shows.
        lastEventTick = tick;
    }

    /**
     * After a point, first shows the call (fault or out) for 28 frames if no score follows, or 8
     * if one does, then the score banner. An out call pops up at the landing spot instead of the
     * centre.
     */
    private static void drawScoreCall() {
        if ((GameScreen.gameState == 5 || GameScreen.gameState == 12) && eventFlags != 0 && phase == 0) {
            if (callTextId != -1) {
                if (messageTimer == 0) {
                    if (scoreCall == -1) {
                        messageTimer = 28;
                    } else {
                        messageTimer = 8;
                    }
                    if (callTextId == 16) {
                        project(scratch, landingX, 0, landingZ);
                        toScreenCoords(scratch);
                        GameUtil.addPopup(GameUtil.findString(2, 16), GameUtil.smallFont, 4, scratch[0], scratch[1],
                                messageTimer - 1, 0);
                    }
                }
                if (callTextId == 16) {
                    GameUtil.updatePopups();
                } else {
                    GameUtil.smallFont.drawText(GameUtil.screenGraphics, GameUtil.findString(2, callTextId), 88, 104, 3);
                }
                if (--messageTimer == 0) {
                    callTextId = -1;
                    if (matchOver) {
                        messageTimer = 40;
                        return;
                    }
                    messageTimer = 18;
                    return;
                }
            } else if (scoreCall != -1) {
                // With a net flag or a hint, the banner waits 29 ticks after the point ends and
                // then drops the hint.
                if (!matchOver && ((eventFlags & 1) != 0 || hintText != null)) {
                    if (tick - lastActionTick < 29) {
                        return;
                    }
                    hintText = null;
                    if (messageTimer == 0) {
                        messageTimer = 18;
                    }
                }
                if (messageTimer == 0) {
                    if (matchOver) {
                        messageTimer = 40;
                    } else {
                        messageTimer = 28;
                    }
                }
                String other = null;
                String text;
                // The score reads from the server's side. The tie-break shows plain numbers. From
                // 3-3 on, equal scores show text 23, with points - 2 added after 3-3 (4-4 gives
                // "23 2"), and a lead shows text 15 for the leader against scoreLabels[3].
                // Otherwise labels are used, for example 2-1 gives "30 : 15".
                if (scoreCall == -2) {
                    int server = serverSide();
                    byte serverPoints = gamePoints[setIndex * 2 * 13 + gameIndex * 2 + server];
                    byte receiverPoints = gamePoints[setIndex * 2 * 13 + gameIndex * 2 + (1 - server)];
                    if (isTieBreak()) {
                        text = Integer.toString(serverPoints);
                        other = Integer.toString(receiverPoints);
                    } else if (serverPoints >= 3 && receiverPoints >= 3) {
                        if (serverPoints == receiverPoints) {
                            if (serverPoints - 3 == 0) {
                                text = GameUtil.findString(2, 23);
                            } else {
                                text = new StringBuffer().append(GameUtil.findString(2, 23)).append(" ")
                                        .append(serverPoints - 2).toString();
                            }
                            setPendingSounds(-1, -1);
                        } else if (serverPoints > receiverPoints) {
                            text = GameUtil.findString(2, 15);
                            other = scoreLabels[3];
                            setPendingSounds(-1, -1);
                        } else {
                            text = scoreLabels[3];
                            other = GameUtil.findString(2, 15);
                            setPendingSounds(-1, -1);
                        }
                    } else {
                        text = scoreLabels[serverPoints];
                        other = scoreLabels[receiverPoints];
                        if (serverPoints != receiverPoints) {
                            setPendingSounds(scoreSounds[serverPoints], scoreSounds[receiverPoints]);
                        } else {
                            setPendingSounds(scoreSounds[serverPoints], -1);
                        }
                    }
                } else {
                    // At match end the text changes as the 40-frame timer runs down: text 15 from
                    // 20 up, 16 from 10 to 19, then 24.
                    if (matchOver) {
                        if (messageTimer < 10) {
                            text = GameUtil.findString(2, 24);
                        } else if (messageTimer < 20) {
                            text = GameUtil.findString(0, 16);
                        } else {
                            text = GameUtil.findString(0, 15);
                        }
                    } else {
                        text = statusText;
                    }
                    if (lastMessageId == 15) {
                        setPendingSounds(-1, -1);
                    } else if (lastMessageId == 16) {
                        setPendingSounds(-1, -1);
                    }
                }
                if (other != null) {
                    text = new StringBuffer().append(text).append(" : ").append(other).toString();
                }
                GameUtil.barRenderer.drawFrame(GameUtil.screenGraphics, 0, 51, 118, 0);
                GameUtil.screenGraphics.setColor(3350455);
                GameUtil.screenGraphics.drawLine(51, 133, 129, 133);
                int centerX = 51 + GameUtil.barRenderer.getFrameWidth(0) / 2;
                GameUtil.titleSprite.drawText(GameUtil.screenGraphics, text, centerX, 125, 3);
                if (--messageTimer == 0) {
                    statusText = null;
                    scoreCall = -1;
                    GameUtil.stopCurrentSound();
                }
            }
        }
    }

    /**
     * Writing the two first slots also rewinds the slot index, so a new pair starts from the first
     * slot.
     */
    private static void setPendingSounds(int first, int second) {
        pendingSlot = 0;
        pendingSounds[0] = first;
        pendingSounds[1] = second;
    }

    private static void setLastPendingSound(int value) {
        pendingSounds[2] = value;
    }

    /**
     * Plays the sounds at fixed points of the banner countdown, and once the countdown reaches 0
     * it clears all three slots.
     */
    private static void playPendingSounds() {
        if (messageTimer == 30) {
            pendingSlot = 0;
            if (pendingSounds[pendingSlot] != -1) {
                GameUtil.playSound(pendingSounds[pendingSlot], false);
            }
        } else if (messageTimer == 12) {
            pendingSlot = 1;
            if (pendingSounds[pendingSlot] != -1) {
                GameUtil.playSound(pendingSounds[pendingSlot], false);
            }
        } else if (messageTimer == 0) {
            pendingSlot = 2;
            if (pendingSounds[pendingSlot] != -1) {
                GameUtil.playSound(pendingSounds[pendingSlot], false);
            }
        }
        if (messageTimer == 0) {
            setLastPendingSound(-1);
            setPendingSounds(-1, -1);
        }
    }

    /**
     * 0 when the server is on playerOne's team, 1 otherwise.
     */
    private static int serverSide() {
        if (activePlayer != playerOne && activePlayer != teammateOne) {
            return 1;
        }
        return 0;
    }

    /**
     * Second half of an end change. The court is redrawn for the new side, then the players walk
     * in from the new ends (action 17 or 15 from spareBuf positions). phase 5 waits for the walk.
     */
    static void startSwapCourt() {
        toggleCourtSide();
        GameUtil.resetKeys();
        if (courtSide == 1) {
            playerOne.spareBuf[0] = 40;
            playerOne.spareBuf[1] = 86;
            playerOne.queueAction(17, 0);
            playerTwo.spareBuf[0] = 30;
            playerTwo.spareBuf[1] = 163;
            playerTwo.queueAction(17, 0);
        } else {
            playerOne.spareBuf[0] = 210;
            playerOne.spareBuf[1] = 76;
            playerOne.queueAction(15, 0);
            playerTwo.spareBuf[0] = 220;
            playerTwo.spareBuf[1] = 156;
            playerTwo.queueAction(15, 0);
        }
        playerOne.anim.setStep(3, true);
        playerTwo.anim.setStep(3, true);
        if (isDoubles) {
            if (courtSide == 1) {
                teammateOne.spareBuf[0] = 44;
                teammateOne.spareBuf[1] = 76;
                teammateOne.queueAction(17, 0);
                teammateTwo.spareBuf[0] = 24;
                teammateTwo.spareBuf[1] = 173;
                teammateTwo.queueAction(17, 0);
            } else {
                teammateOne.spareBuf[0] = 206;
                teammateOne.spareBuf[1] = 66;
                teammateOne.queueAction(15, 0);
                teammateTwo.spareBuf[0] = 225;
                teammateTwo.spareBuf[1] = 168;
                teammateTwo.queueAction(15, 0);
            }
            teammateOne.posZ = playerOne.posZ - 1;
            teammateTwo.posZ = playerTwo.posZ + 1;
        }
        setCamera(courtSide == 1 ? 0 : -1, 16);
        cutsceneStage = 0;
        leftAction = -1;
        phase = 5;
    }

    /**
     * Counts introTimer up to 5 while labels show. It flips it negative after 24 ticks, when the
     * server leaves mode 1, or on a key press once unlocked. The count then climbs back to 0 and
     * stops at -118850. For example, 1 turns into -1, then 0, then the stop value.
     */
    private static void updateIntroTimer() {
        if (introTimer == -118850) {
            return;
        }
        if (introTimer < 5) {
            introTimer++;
        }
        if (introTimer > 0 && (tick - lastEventTick >= 24 || activePlayer.mode != 1
                || GameUtil.keyState != 0 && !playerOne.anim.locked)) {
            introTimer = -introTimer;
        }
        if (introTimer == 0) {
            introTimer = -118850;
            needsRedraw = true;
            return;
        }
    }

    /**
     * Lead in the current game, counted only once a side has 3 points (6 in a tie-break). For
     * example, 3-1 gives 2, and 2-2 gives 0.
     */
    private static int getScoreDiff() {
        byte first = gamePoints[setIndex * 2 * 13 + gameIndex * 2 + 0];
        byte second = gamePoints[setIndex * 2 * 13 + gameIndex * 2 + 1];
        int minimum = 3;
        if (isTieBreak()) {
            minimum = 6;
        }
        if (first < minimum && second < minimum) {
            return 0;
        }
        return first - second;
    }

    /**
     * The projection must be set before initCourtProjection projects the baseline, and the camera
     * home must be known before resetCamera.
     */
    public static void initGame() {
        themeAccent = 0;
        themeShade = 0;
        themeBase = 0;
        cameraFollow = true;
        setProjection(166, 81600, 600);
        initCourtProjection();
        resetCamera();
    }

    /**
     * New pool of 12 actor slots, near sheet array and target layer for a match.
     */
    protected static void resetMatchObjects() {
        nearSprites = new SpriteFont[3];
        actors = new MovingActor[12];
        targetLayer = new Animation(null, 0, 0);
    }

    public static void clearActors() {
        for (int i = 0; i < 12; i++) {
            actors[i] = null;
        }
    }

    public static void updateActors() {
        for (int i = 0; i < 12; i++) {
            if (actors[i] != null) {
                actors[i].tick();
            }
        }
    }

    public static void idleActors() {
        for (int i = 0; i < 12; i++) {
            if (actors[i] != null) {
                actors[i].tickPaused();
            }
        }
    }

    /**
     * Predicts the flight and marks its landing. A ball going toward higher z lands at path[4],
     * with mark type 2 for a rising ball whose peak reaches 3000 and type 1 otherwise. A ball
     * going the other way gets no mark. Speed then sets powerLevel: 20000 or more gives 2, 12000
     * or more gives 1.
     */
    public static void planBallFlight() {
        ball.predictPath();
        if (ball.velZ > 0) {
            int velY;
            if ((velY = ball.velY) > 0
                    && (int) ((long) velY * velY / (-(ball.gravity + ball.drag - 10000) << 1) + ball.posY) >= 3000) {
                ball.setLanding(ball.path[4][0], ball.path[4][1], 2);
            } else {
                ball.setLanding(ball.path[4][0], ball.path[4][1], 1);
            }
        } else {
            ball.setLanding(-118850, -118850, 1);
        }
        int speed;
        if ((speed = MovingActor.speedOf(ball.velX, ball.velY, ball.velZ, 12)) >= 20000) {
            ball.powerLevel = 2;
            return;
        }
        if (speed >= 12000) {
            ball.powerLevel = 1;
            return;
        }
        ball.powerLevel = 0;
    }

    /**
     * Composes the court image for a theme and court side: ground, court and, in mode 15, the net,
     * then decorations, stands and overlays. Finally it loads the theme colors from themeParams.
     */
    static void renderCourt(int theme, int side) {
        if (screenBuffer == null) {
            GameUtil.collectGarbage();
            screenBuffer = Image.createImage(246, 230);
        }
        int overlayFrame = -1;
        int overlayFrameB = -1;
        // Theme 1 uses ground frame 1, themes 2 and 3 frame 0, and any other theme frame 2.
        int groundFrame = themeId != 3 && themeId != 2 ? themeId == 1 ? 1 : 2 : 0;
        SpriteFont court;
        SpriteFont ground;
        if (themeId != 3 && themeId != 2) {
            court = GameUtil.loadFont("/s111", false, 0, false, -1);
            ground = GameUtil.loadFont(null, false, 1, true, -1);
        } else {
            int shared = 0;
            if ((GameUtil.currentEvent != 2 && GameUtil.currentEvent != 4 || !GameUtil.careerMode && GameUtil.gameType != 6)
                    && themeId != 3) {
                court = GameUtil.loadFont("/s111", false, 0, true, -1);
            } else {
                court = GameUtil.loadFont("/s110", false, 0, false, -1);
                shared = 1;
            }
            // Without the shared flag, the ground comes from "/s110"; otherwise a null path is
            // passed.
            ground = GameUtil.loadFont(shared != 0 ? null : "/s110", false, 1, true, -1);
        }
        SpriteFont.resetSharedBuffer(4096);
        if (screenBuffer == null) {
            screenBuffer = Image.createImage(246, 230);
        }
        Graphics graphics = screenBuffer.getGraphics();
        SpriteFont.drawingOffscreen = true;
        int courtFrame;
        int netFrame;
        int standFrame;
        // Side 1 and side 2 use different court, net and stand frames. The overlay frames also
        // depend on savedOptions[4].
        if (themeId != 3 && themeId != 2 || GameUtil.currentEvent != 2 && GameUtil.currentEvent != 4
                || !GameUtil.careerMode && GameUtil.gameType != 6) {
            if (side == 1) {
                courtFrame = 2;
                netFrame = 0;
                standFrame = 4;
                overlayFrame = 29;
                if (GameUtil.savedOptions[4] == 1) {
                    overlayFrameB = 32;
                } else {
                    overlayFrameB = 31;
                }
            } else {
                courtFrame = 3;
                netFrame = 1;
                overlayFrame = 30;
                standFrame = 35;
                if (GameUtil.savedOptions[4] == 1) {
                    overlayFrameB = 34;
                } else {
                    overlayFrameB = 33;
                }
            }
        } else if (side == 1) {
            courtFrame = 2;
            netFrame = 0;
            standFrame = 4;
            if (themeId != 3 && (GameUtil.currentEvent != 2 && GameUtil.currentEvent != 4
                    || !GameUtil.careerMode && GameUtil.gameType != 6)) {
                overlayFrame = 23;
                if (GameUtil.savedOptions[4] == 1) {
                    overlayFrameB = 26;
                } else {
                    overlayFrameB = 25;
                }
            }
        } else {
            courtFrame = 3;
            netFrame = 1;
            standFrame = 35;
            if (themeId != 3 && (GameUtil.currentEvent != 2 && GameUtil.currentEvent != 4
                    || !GameUtil.careerMode && GameUtil.gameType != 6)) {
                overlayFrame = 24;
                if (GameUtil.savedOptions[4] == 1) {
                    overlayFrameB = 28;
                } else {
                    overlayFrameB = 27;
                }
            }
        }
        ground.drawFrame(graphics, groundFrame, 0, 0, 0);
        GameUtil.collectGarbage();
        court.drawFrame(graphics, courtFrame, 0, 0, 0);
        if (gameMode == 15) {
            court.drawFrame(graphics, netFrame, 0, 0, 0);
        }
        GameUtil.collectGarbage();
        if (themeId != 3) {
            courtDecor.drawFrame(graphics, 1, 0, 0, 0);
            courtDecor.drawFrame(graphics, standFrame, 0, 0, 0);
            scenerySprite.drawFrame(graphics, 0, 0, 0, 0);
            GameUtil.collectGarbage();
        }
        // The theme argument, not themeId, decides whether stands and overlays are drawn.
        if (theme != 3) {
            if (standFrame != -1) {
                courtDecor.drawFrame(graphics, standFrame, 0, 0, 0);
            }
            if (overlayFrame != -1) {
                courtDecor.drawFrame(graphics, overlayFrame, 0, 0, 0);
                courtDecor.drawFrame(graphics, overlayFrameB, 0, 0, 0);
            }
            GameUtil.collectGarbage();
        }
        SpriteFont.drawingOffscreen = false;
        int index = theme * 3;
        themeBase = themeParams[index];
        themeAccent = themeParams[index + 1];
        themeShade = themeParams[index + 2];
    }

    /**
     * Drops every match object so memory can be reclaimed. playerCount returns to 0 so a new match
     * refills players from slot 0.
     */
    protected static void clearAllRefs() {
        ball = null;
        playerOne = null;
        playerTwo = null;
        playerOne = null;
        Driver.fxCenter = null;
        Driver.fxFlipped = null;
        Driver.fxDown = null;
        Driver.fxUp = null;
        nearSprites = null;
        markerSprite = null;
        gaugeSprite = null;
        actors = null;
        screenBuffer = null;
        players = null;
        teammateOne = null;
        teammateTwo = null;
        lastHitterOne = null;
        lastHitterTwo = null;
        activePlayer = null;
        nextPlayer = null;
        netSprite = null;
        farSprites = null;
        courtDecor = null;
        replaySprite = null;
        hudLayer = null;
        scenerySprite = null;
        targetLayer = null;
        netLayer = null;
        hintText = null;
        statusText = null;
        messageText = null;
        practiceBall = null;
        playerCount = 0;
    }

    /**
     * Aim from held or newly pressed keys. Number keys 0 to 9 win, lowest first. Then the
     * direction bits map onto the keypad layout: 2, 8, 4, 6, and 5 for the centre. For example,
     * holding keys 3 and 7 gives 3. -1 means no aim.
     */
    protected static int getAimKey() {
        for (int i = 0; i <= 9; i++) {
            if (((GameUtil.keyHeldBits | GameUtil.keyState) & 1 << i) != 0) {
                return i;
            }
        }
        if (((GameUtil.keyHeldBits | GameUtil.keyState) & 0x4000) != 0) {
            return 2;
        }
        if (((GameUtil.keyHeldBits | GameUtil.keyState) & 0x8000) != 0) {
            return 8;
        }
        if (((GameUtil.keyHeldBits | GameUtil.keyState) & 0x1000) != 0) {
            return 4;
        }
        if (((GameUtil.keyHeldBits | GameUtil.keyState) & 0x2000) != 0) {
            return 6;
        }
        if (((GameUtil.keyHeldBits | GameUtil.keyState) & 0x10000) != 0) {
            return 5;
        }
        return -1;
    }

    /**
     * Only newly pressed number keys, with the highest number winning, unlike getAimKey.
     */
    protected static int getPressedKey() {
        int key = -1;
        for (int i = 0; i <= 9; i++) {
            if ((GameUtil.keyState & 1 << i) != 0) {
                key = i;
            }
        }
        return key;
    }

    /**
     * Movement direction from held keys. The first matching group in this order wins, and 0 means
     * none of the 0xf3fe bits is held.
     */
    static int getMoveDirection() {
        int direction = 0;
        if ((GameUtil.keyHeldBits & 0xf3fe) != 0) {
            if ((GameUtil.keyHeldBits & 0x80) != 0) {
                direction = 6;
            } else if ((GameUtil.keyHeldBits & 0x8100) != 0) {
                direction = 2;
            } else if ((GameUtil.keyHeldBits & 0x200) != 0) {
                direction = 8;
            } else if ((GameUtil.keyHeldBits & 2) != 0) {
                direction = 7;
            } else if ((GameUtil.keyHeldBits & 0x4004) != 0) {
                direction = 1;
            } else if ((GameUtil.keyHeldBits & 8) != 0) {
                direction = 5;
            } else if ((GameUtil.keyHeldBits & 0x1010) != 0) {
                direction = 4;
            } else if ((GameUtil.keyHeldBits & 0x2040) != 0) {
                direction = 3;
            }
        } else {
            direction = 0;
        }
        return direction;
    }

    static boolean isSwingKey() {
        if ((GameUtil.keyHeldBits & 0x10020) != 0) {
            return true;
        }
        return false;
    }

    static boolean noDirectionHeld() {
        if ((GameUtil.keyHeldBits & 0x1f3fe) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Accepts the release of the given key, or of the default key at powersOfTwo index 5 (when
     * gameOptions[1] is 0 outside the tutorial) or index 0.
     */
    static boolean isKeyReleased(int key) {
        if ((GameUtil.keyReleasedMask & Driver.powersOfTwo[key]) == 0
                && (GameUtil.keyReleasedMask & Driver.powersOfTwo[0 == GameUtil.gameOptions[1] && tutorialStep == -1 ? 5 : 0]) == 0) {
            return false;
        }
        return true;
    }

    /**
     * playerOne's serve: move and toss in mode 1. In mode 2 the toss ends when targetLayer
     * finishes, or an aim key above 0 sets the level and stops the gauge (key 0 is ignored). In
     * mode 3, releasing every direction marks the end time.
     */
    protected static void updateServeInput() {
        switch (playerOne.mode) {
            case 1:
                playerOne.setAction(getMoveDirection(), false);
                if (isSwingKey()) {
                    GameUtil.resetKeys();
                    playerOne.startServeToss();
                    return;
                }
                break;
            case 2:
                {
                    if (targetLayer.finished) {
                        playerOne.setMode(1);
                        playerOne.setAction(0, true);
                        return;
                    }
                    int key;
                    if ((key = getAimKey()) > 0) {
                        playerOne.setLevel(key);
                        playerOne.stopServeGauge();
                        return;
                    }
                    break;
                }
            case 3:
                if (noDirectionHeld()) {
                    playerOne.markEndTime();
                }
                break;
            default:
                break;
        }
    }

    /**
     * In doubles the camera follows the partner when playerOne is not the one playing the ball,
     * except on screen 44.
     */
    public static Driver getControlledPlayer() {
        Driver player = playerOne;
        if (44 != GameUtil.currentScreen() && isDoubles && !player.autoPlay) {
            player = getTeammate(player);
        }
        return player;
    }

    /**
     * Angle is passed to GameUtil.cos and GameUtil.sin. The results are used as values scaled by
     * 128 (see the >> 7 in project).
     */
    static void setProjection(int angle, int distance, int scale) {
        projDistance = distance;
        projScale = scale;
        projCos = GameUtil.cos(angle);
        projSin = GameUtil.sin(angle);
    }

    static void project(int[] out, int x, int y, int z) {
        // Depth grows with distance, shrinks as y or z grow, and is rounded by the + 64 >> 7 step.
        int depth = projDistance + (int) (-y * projCos - z * projSin + 64L >> 7);
        // x is measured from 9145, so that x projects onto 0.
        out[0] = (int) ((x - 9145L) * projScale / depth);
        out[1] = (int) (projSin * -y * projScale + projCos * z * projScale + 64L >> 7) / depth;
    }

    static void projectToScreen(int[] out, int x, int y, int z) {
        project(out, x, y, z);
        toScreenCoords(out);
        toViewport(out);
    }

    /**
     * Puts the camera at home with no motion and turns following back on.
     */
    static void resetCamera() {
        cameraX = cameraHomeX;
        cameraY = cameraHomeY;
        cameraTargetX = cameraHomeX;
        cameraFollowX = cameraHomeX;
        cameraVelX = 0;
        cameraVelY = 0;
        cameraFollow = true;
    }

    /**
     * Pans cameraX toward its goal at 5 pixels per frame, then clamps it to 0..70. If tracking
     * left the target unchanged and it lies strictly inside (0, 70), the player-follow position
     * cameraFollowX is used as the goal. For example, from 20 toward 36 it moves 25, 30, 35, then
     * snaps to 36.
     */
    private static void updateFollowCamera() {
        if (cameraVelY != 0) {
            cameraVelY = 0;
        }
        cameraVelX = 0;
        Driver player;
        if ((player = getControlledPlayer()).velX != 0 || player.velY != 0 || player.velZ != 0) {
            trackIfPlaying(player);
        }
        int before = GameScreen.cameraTargetX;
        if (ball != null && (ball.velX != 0 || ball.velY != 0 || ball.velZ != 0)) {
            trackControlled();
        }
        int goal = GameScreen.cameraTargetX;
        if (GameScreen.cameraTargetX == before && GameScreen.cameraTargetX < 70 && GameScreen.cameraTargetX > 0) {
            goal = cameraFollowX;
        }
        if (Math.abs(goal - cameraX) >= 5) {
            cameraX += (goal - cameraX > 0 ? 1 : goal - cameraX == 0 ? 0 : -1) * 5;
        } else {
            cameraX = goal;
        }
        if (cameraX + 176 >= 246) {
            cameraX = Math.min(70, goal);
        }
        if (cameraX < 0) {
            cameraX = Math.max(0, goal);
        }
    }

    /**
     * Applies any velocity pan, clamped to 0..70 horizontally and 0..22 vertically, then runs
     * follow mode if it is on.
     */
    protected static void updateCamera() {
        if (tick % 1 == 0) {
            if (cameraVelX != 0) {
                cameraX += cameraVelX;
                if (cameraX + 176 >= 246) {
                    cameraX = 70;
                }
                if (cameraX < 0) {
                    cameraX = 0;
                }
            }
            if (cameraVelY != 0) {
                cameraY += cameraVelY;
                if (cameraY + 208 >= 230) {
                    cameraY = 22;
                }
                if (cameraY < 0 && cameraVelY <= 0) {
                    cameraY = 0;
                }
            }
        }
        if (cameraFollow) {
            updateFollowCamera();
        }
    }

    /**
     * A negative value counts back from the far edge: x -1 gives 69 and y -1 gives 21. This fixes
     * the camera and turns following off until resetCamera.
     */
    protected static void setCamera(int x, int y) {
        if (x < 0) {
            cameraX = 70 + x;
        } else {
            cameraX = x;
        }
        if (y < 0) {
            cameraY = 22 + y;
        } else {
            cameraY = y;
        }
        cameraVelX = 0;
        cameraVelY = 0;
        cameraFollow = false;
    }

    /**
     * Camera home is (36, 4). The far baseline corners are projected once so toScreenCoords has
     * its reference scale.
     */
    protected static void initCourtProjection() {
        cameraHomeX = 36;
        if (cameraHomeX < 0) {
            cameraHomeX = 0;
        }
        cameraHomeY = 4;
        if (cameraHomeY < 0) {
            cameraHomeY = 0;
        }
        cameraTargetX = cameraHomeX;
        cameraFollowX = cameraHomeX;
        project(scratch, 3660, 0, 30185);
        courtLeftX = scratch[0];
        courtLeftY = scratch[1];
        project(scratch, 14510, 0, 30185);
        courtRightX = scratch[0];
    }

    /**
     * Scales projected values so the far baseline spans screen x 29 to 215 at y 198 of the court
     * image. Both axes use the same factor, 186 divided by the baseline's projected width.
     */
    public static void toScreenCoords(int[] point) {
        int width = courtRightX - courtLeftX;
        point[0] = 29 + (point[0] - courtLeftX) * 186 / width;
        point[1] = 198 + (point[1] - courtLeftY) * 186 / width;
    }

    /**
     * Court image coordinates become view coordinates by subtracting the camera offset.
     */
    public static void toViewport(int[] point) {
        point[0] -= cameraX;
        point[1] -= cameraY;
    }

    /**
     * Shifts the follow position when the player's screen x leaves 49..195, by the overflow. For
     * example, x 210 gives 36 + 15 = 51. A moving playerOne also sets a vertical pan of 1 in the
     * direction of its z speed.
     */
    protected static void trackPlayer(Driver player) {
        project(focusPoint, player.posX, player.posY, player.posZ);
        toScreenCoords(focusPoint);
        if (focusPoint[0] <= 49) {
            cameraFollowX = cameraHomeX + focusPoint[0] - 49;
        } else if (focusPoint[0] >= 195) {
            cameraFollowX = cameraHomeX + focusPoint[0] - 195;
        } else {
            cameraFollowX = cameraHomeX;
        }
        if (player == playerOne && cameraVelY == 0) {
            cameraVelY = (player.velZ > 0 ? 1 : player.velZ == 0 ? 0 : -1) * 1;
        }
    }

    protected static void trackControlled() {
        if (gameMode == 15) {
            trackIfPlaying(getControlledPlayer());
        }
    }

    /**
     * No player tracking in state 2, so the camera stays put before the serve.
     */
    protected static void trackIfPlaying(Driver player) {
        if (gameState != 2) {
            trackPlayer(player);
        }
    }

    /**
     * A close call needs the landing within 200 of a column or row line, and a random roll of 5 or
     * less.
     */
    static boolean isCloseCall() {
        if (Math.abs(colDelta) > 200 && Math.abs(rowDelta) > 200 || GameUtil.randomInRange(0, 10) > 5) {
            return false;
        }
        return true;
    }

    /**
     * Freezes the point in state 12 and gives the player 20 ticks to ask for the challenge. The
     * inset's ball path always runs with negative z speed.
     */
    static void beginChallenge(int x, int z) {
        challengeResolved = false;
        GameScreen.challengeX = x;
        GameScreen.challengeZ = z;
        challengeTimer = 20;
        gameState = 12;
        challengeActive = false;
        challengeWon = false;
        resetPlayerStates();
        resetPlayerModes();
        GameUtil.playSound(-1, false);
        hitVelX = ball.velX;
        hitVelZ = -Math.abs(ball.velZ);
        setHudPlay();
    }

    /**
     * Runs the challenge. With no request before the timer ends (once any fade is over), the out
     * call stands. Key 1 starts the challenge: the roll sets challengeWon (below 6), adjusts the
     * replay distances, plays playerOne's walk and costs a challenge when lost. When that
     * animation ends, the point resolves: a won challenge turns the ball in.
     */
    static void updateChallenge() {
        challengeTimer--;
        if (!challengeActive && GameUtil.fadeSteps == 0) {
            if (challengeTimer <= 0) {
                gameState = 5;
                challengeResolved = true;
                resolveRally(true, challengeX, challengeZ);
            }
        } else if (challengeActive && GameScreen.playerOne.anim.finished) {
            challengeResolved = true;
            GameUtil.startTransition(12, false);
            gameState = 5;
            resetPlayField();
            resolveRally(!challengeWon, challengeX, challengeZ);
            GameScreen.playerOne.setZ(22300);
            challengeActive = false;
        }
        // The first soft key skips the challenge: it ends the animation and the timer.
        if ((GameUtil.keyState & 0x20000) != 0) {
            GameScreen.playerOne.anim.finished = true;
            lastActionTick = 0;
            challengeTimer = 0;
            return;
        }
        if (!challengeActive && (GameUtil.keyState & 1) != 0) {
            challengeActive = true;
            GameUtil.resetKeys();
            GameUtil.startTransition(12, false);
            resetPlayerModes();
            setCamera(courtSide == 1 ? 0 : -1, 16);
            challengeWon = GameUtil.randomInRange(0, 10) < 6;
            setChallengeDeltas(!challengeWon);
            computeZoneStatus(challengeX, challengeZ);
            int animation;
            if ((animation = challengeAnimation(true)) >= 0) {
                if (courtSide == 1) {
                    GameScreen.playerOne.setX(4970);
                } else {
                    GameScreen.playerOne.setX(13200);
                }
                GameScreen.playerOne.setZ(19300);
                GameScreen.playerOne.queueAction(animation, 0);
                lastActionTick = tick;
                if (!challengeWon) {
                    challengesLeft--;
                }
            }
        }
    }

    /**
     * Shows the blinking prompt while the request window is open, the replay once fades end, and
     * 24 ticks after the walk starts the verdict frame with the challenges left.
     */
    static void drawChallenge() {
        if (!challengeActive && challengeTimer > 0) {
            String text = GameUtil.findString(2, 83);
            GameUtil.bannerSprite.wrapText(text, 170);
            int height = SpriteFont.lineCount * 15;
            GameUtil.fillColoredRect(0, 3, (208 - height) / 2, 170, height);
            GameUtil.bannerSprite.setFrameSet(0);
            if (tick % 4 == 0 || tick % 4 == 1) {
                GameUtil.bannerSprite.drawText(GameUtil.screenGraphics, text, 88, 104, 3);
            }
        }
        if (GameUtil.fadeSteps == 0) {
            drawReplay();
        }
        if (lastActionTick != 0 && tick - lastActionTick >= 24) {
            int frame;
            if (courtSide == 1) {
                if (challengeWon) {
                    frame = 20;
                } else {
                    frame = 19;
                }
            } else if (challengeWon) {
                frame = 22;
            } else {
                frame = 21;
            }
            int palette = courtDecor.getCurrentFrameSet();
            courtDecor.setFrameSet(0);
            courtDecor.drawFrame(GameUtil.screenGraphics, frame, 0, 0, 0);
            courtDecor.setFrameSet(palette);
            GameUtil.fillColoredRect(0, 3, 111, 170, 15);
            GameUtil.bannerSprite.drawText(GameUtil.screenGraphics, new StringBuffer().append(GameUtil.findString(2, 84))
                    .append(challengesLeft).append("^0").toString(), 88, 118, 3);
        }
    }

    /**
     * Sets the replay distances to the sign times 360 when close is true, or to the sign times 33
     * otherwise, so the inset shows a clear verdict.
     */
    static void setChallengeDeltas(boolean close) {
        if (close) {
            colDelta = (colDelta >= 0 ? 1 : -1) * 400 * 9 / 10;
            rowDelta = (rowDelta >= 0 ? 1 : -1) * 400 * 9 / 10;
            return;
        }
        colDelta = (colDelta >= 0 ? 1 : -1) * 400 * 1 / 12;
        rowDelta = (rowDelta >= 0 ? 1 : -1) * 400 * 1 / 12;
    }

    /**
     * Only when the last shot came from playerOne's side (isRightSide differs from playerOne's
     * facing): action 11 on court side 1, 12 on side 2.
     */
    static int challengeAnimation(boolean active) {
        if (active && isRightSide != playerOne.facingRight) {
            if (courtSide == 1) {
                return 11;
            }
            return 12;
        }
        return -1;
    }

    // inset view of where the ball landed relative to the line
    static void drawReplay() {
        if (lastActionTick != 0 && !challengeResolved) {
            // An active challenge shows as an out ball in the inset.
            int flags = challengeActive ? 2 : eventFlags;
            int elapsed;
            // The inset lasts 30 ticks after the point ends, and only for out or double-bounce
            // points.
            if ((elapsed = tick - lastActionTick) >= 30 || (flags & 0x12) == 0) {
                zoneStatus = 0;
            }
            if (zoneStatus != 0) {
                int dx;
                // Distances beyond 400 count as 0. The rest scale by 34/800, so 300 becomes 12
                // pixels. An out ball is moved at least 6 pixels off the line.
                if (Math.abs(dx = GameScreen.colDelta) > 400) {
                    dx = 0;
                }
                int dz;
                if (Math.abs(dz = GameScreen.rowDelta) > 400) {
                    dz = 0;
                }
                int offsetX = dx * 34 / 800;
                int offsetY = dz * 34 / 800;
                if ((eventFlags & 2) != 0) {
                    if (Math.abs(offsetX) < 6) {
                        offsetX = 6 * (dx > 0 ? 1 : -1);
                    }
                    if (Math.abs(offsetY) < 6) {
                        offsetY = 6 * (dz > 0 ? 1 : -1);
                    }
                }
                replaySprite.drawFrame(GameUtil.screenGraphics, themeId, 131, 40, 0);
                GameUtil.screenGraphics.setColor(16777215);
                GameUtil.screenGraphics.drawRect(131, 40, 40, 40);
                if (zoneStatus != 1 && zoneStatus != 3 && zoneStatus != 5 && zoneStatus != 7) {
                    if (zoneStatus == 4) {
                        GameUtil.fillColoredRect(16777215, 151 - offsetX, 58 - offsetY, 20 + offsetX, 5);
                    } else if (zoneStatus == 6) {
                        GameUtil.fillColoredRect(16777215, 131, 58 - offsetY, 20 - offsetX, 5);
                    }
                } else {
                    GameUtil.fillColoredRect(16777215, 131, 58 - offsetY, 40, 5);
                }
                if (zoneStatus != 2 && zoneStatus != 3 && zoneStatus != 4 && zoneStatus != 6) {
                    if (zoneStatus == 5) {
                        GameUtil.fillColoredRect(16777215, 149 - offsetX, 60 - offsetY, 5, 20 + offsetY);
                    } else if (zoneStatus == 7) {
                        GameUtil.fillColoredRect(16777215, 149 - offsetX, 40, 5, 20 - offsetY);
                    }
                } else {
                    GameUtil.fillColoredRect(16777215, 149 - offsetX, 40, 5, 40);
                }
                int markX = 151 + (offsetX >= 0 ? 1 : -1) * 3;
                int markY = 45 + (offsetY >= 0 ? 1 : -1) * 3;
                int progress;
                // The ball moves fast, slows near the line and speeds up again: progress is 14 at
                // 6 ticks and 25 at 24 ticks. It runs backward when the shot went toward lower z.
                if (elapsed <= 6) {
                    progress = 3 + elapsed * 34 * 5 / 90;
                } else if (elapsed <= 24) {
                    progress = 14 + (elapsed - 6) * 34 * 5 / 270;
                } else {
                    progress = 25 + (elapsed - 24) * 34 * 5 / 90;
                }
                if (hitVelZ < 0) {
                    progress = 40 - progress;
                }
                int ballY = progress + 25;
                // Moves the ball sideways along the shot's slope hitVelX / hitVelZ, so it meets
                // the mark at markY.
                int ballX = markX - (markY - ballY) * hitVelX / hitVelZ;
                // The landing mark appears once the ball has passed it: frame 50 for an out code,
                // the in frame otherwise.
                if (hitVelZ > 0 && ballY > markY || hitVelZ < 0 && ballY < markY) {
                    if (zoneCode != 0) {
                        markerSprite.drawAnimFrame(GameUtil.screenGraphics, 50, 0, markX, markY + 15);
                    } else {
                        replaySprite.drawFrame(GameUtil.screenGraphics, 3, markX, markY + 15, 0);
                    }
                }
                markerSprite.drawAnimFrame(GameUtil.screenGraphics, 49, 0, ballX, ballY + 15);
                int icon = 12;
                if (themeId != 0) {
                    icon = 13;
                }
                GameUtil.dialogSprite.drawFrame(GameUtil.screenGraphics, icon, 131, 33, 0);
                String label = GameUtil.findString(2, 85);
                GameUtil.textFont.drawText(GameUtil.screenGraphics, label, 133, 35, 0);
                hudLayer.paint(GameUtil.screenGraphics, 164, 35);
            }
            return;
        }
    }

    static void computeZoneStatus(int x, int z) {
        if (x >= colThresholds[zoneLeft] - 400 && x <= colThresholds[zoneRight] + 400 && Math.abs(rowDelta) <= 400
                || z >= rowThresholds[zoneNear] - 400 && z <= rowThresholds[zoneFar] + 400 && Math.abs(colDelta) <= 400) {
            int row = -1;
            int col = -1;
            if (Math.abs(rowDelta) <= 400) {
                row = nearestRow;
            }
            if (row != -1) {
                if (Math.abs(colDelta) <= 400) {
                    col = nearestCol;
                }
                if (col != -1) {
                    zoneStatus = zoneStatusTable[col][row];
                    return;
                }
                zoneStatus = 1;
                return;
            }
            zoneStatus = 2;
        }
    }

    /**
     * Sums a side's points over the sets so far. Finished sets add all 13 game slots, and unplayed
     * ones are still 0 from resetScores.
     */
    static int totalPoints(boolean second) {
        int side = second ? 1 : 0;
        int total = 0;
        for (int set = 0; set < setIndex + 1; set++) {
            int games = set == setIndex ? gameIndex + 1 : 13;
            for (int game = 0; game < games; game++) {
                total += gamePoints[set * 2 * 13 + game * 2 + side];
            }
        }
        return total;
    }

    /**
     * Sums a side's games over the sets so far.
     */
    static int totalGames(boolean second) {
        int side = second ? 1 : 0;
        int total = 0;
        for (int set = 0; set < setIndex + 1; set++) {
            total += gamesWon[set][side];
        }
        return total;
    }
}
