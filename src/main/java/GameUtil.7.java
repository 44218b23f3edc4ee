/*
 * Holds the game's shared static state on a Canvas and runs several screens and effects from it.
 * There is a field of 16 wrapping diagonal streaks drawn each frame, and a radial burst of 30
 * sparks in 8.8 fixed point steered by a degree-based sine table. It also does stat and level
 * bookkeeping for a round, a multi-tap letter grid for entering a name, and a customisation menu
 * with a confirmation overlay. Draw methods paint what the input handlers last wrote into these
 * statics, which the handlers change by reading keyState and the pointer fields. A spark burst
 * draws nothing until startSparks has built it.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameUtil extends Canvas implements Runnable {
    private static int[] presetValues = {50, 30, 30, 90, 50};
    private static int[] firstIdPair = {264, 272};
    private static int[] secondIdPair = {266, 276};
    private static int[] thirdIdPair = {269, 281};
    private static int[] fourthIdPair = {270, 284};
    private static String[] cardNames;
    private static String[] activeDialogItems = null;
    static String[] descriptionStrings = null;
    static byte[][] byteTables;
    static byte[] byteData;
    private static String[] textLines;
    private static byte[][] dialogData;
    private static int stepValue = 0;
    private static int stepLimit;
    static Graphics screenGraphics;
    static int[] optionValues;
    static int[] pixelBuffer;
    /**
     * Sprite whose pixels are rebuilt from optionValues and chunkData each time a colour row of
     * the customisation menu changes.
     */
    private static Sprite currentMenu;
    private static Sprite cancelWidget;
    private static Sprite previewSprite;
    public static boolean soundEnabled;
    static Font smallFont;
    private static Font activeSprite;
    static Font hintFont;
    static Font textFont;
    static Font titleFont;
    private static Font boldFont;
    private static Font cursorSprite;
    private static Font barRenderer;
    static Font arrowSet;
    public static long startTime;
    static int[] playerLevels;
    public static int credits;
    public static int playerCount;
    public static int frameCounter2;
    private static int fadeStep;
    static int fadeSteps;
    private static boolean fadeIn;
    private static final Random random;
    static int tickCount;
    private static int storedIndex;
    private static int storedOffset;
    private static InputStream resourceStream;
    private static int nextScreen;
    private static int stateIndex;
    private static int hitCount;
    private static int missCount;
    private static int bonusCount;
    private static int[] itemMap;
    /**
     * Bitmask of pressed keys tested by the handlers; touch checks also write 8256 into it so a
     * tap acts like that key press.
     */
    static int keyState;
    private static int cursorColumn;
    private static int pointerX;
    private static int pointerY;
    private static int cursorRow;
    static int offsetX;
    /**
     * One colour list per palette row; chunkData holds the chosen index into each list.
     */
    private static int[][] inputGrid;
    private static byte[] chunkData;
    /**
     * Maps menu rows 2..8 to inputGrid rows, so each entry must be a valid index into both
     * inputGrid and chunkData.
     */
    private static int[] defaultPalette;
    static boolean hasBonus;
    private static int dialogTimer;
    /**
     * Holds the x coordinate (0..239) of each of the 16 streaks, while bubbleY holds the y
     * coordinate (0..349).
     */
    private static int[] angleTable;
    private static int[] bubbleY;
    private static int[] bubbleEndY;
    private static int[] bubbleEndX;
    private static byte[] bubbleKind;
    private static boolean spawning;
    private static int blinkTimer;
    static boolean bubblesReady;
    static boolean bubblePaused;
    private static boolean sparksActive;
    private static int menuFocus;
    private static int menuIndex;
    /**
     * Thirty spark records of 16 ints each, laid out as described at spawnSparks; null whenever no
     * burst is running.
     */
    private static int[][] sparks;
    private static int menuCount;
    private static int[] sparkOrigin;
    /**
     * Needs at least 16 entries, one per 6 degrees from 0 to 90, because quarterSine reads index
     * 15.
     */
    private static int[] sineTable;
    private static byte[][] itemLayouts;
    private static short[] itemData;
    private static int animStep;
    private static int animFrame;
    private static int animDelay;
    private static String playerName;
    static byte characterIndex;
    private static byte optionOffset;
    private static byte difficultyFlag;
    private static int comboBonus;
    private static int idleCounter;
    static boolean isNewRecord;
    private static int elapsedTicks;
    private static int[] currentStats;
    private static int[] displayedStats;
    private static short[] hpTable;
    private static short[] menuShortsB;
    private static byte[] counters;
    private static byte[] extraBytes;
    private static String currentEntry;
    private static int cursorX;
    private static int cursorY;
    /**
     * Counts handler calls left before the pending letter is committed; 0 means nothing is
     * pending.
     */
    private static int cursorLimit;
    /**
     * For each letter cell, the characters that repeated presses of that cell cycle through.
     */
    private static char[][] charGlyphs;
    private static boolean entryMode;
    /**
     * Pairs of [current choice, number of choices]; menu row 0 shows entry 1 and row 1 shows entry
     * 0.
     */
    private static byte[][] glyphBytes;
    private static int axisY;
    private static int axisZ;
    static int currentDepth;
    /**
     * Eleven bytes per depth record; offsets 0 to 3 are read by updateMenuStats and advanceStep.
     */
    private static byte[] levelTable;
    private static Sprite arrowLeft;
    private static Sprite arrowRight;
    private static int selectedItem;
    private static int[] currentItems;
    private static int screenId;
    private static boolean needsRedraw;

    private static void start2() {
        // The flag makes the record call happen only on the first call; later calls change
        // nothing.
        if (!hasBonus) {
            hasBonus = true;
            saveOrLoadRecord(true, 14);
        }
    }

    static boolean canSpawnBubble() {
        // Gives a chance only while GameScreen.setIndex is at least 1 and bubblePaused is clear;
        // the odds come from randomInRange.
        if (GameScreen.setIndex >= 1 && !bubblePaused && randomInRange(0, 6) < 1) {
            return true;
        }
        return false;
    }

    static boolean canFireBubble() {
        if (GameScreen.setIndex >= 1 && !bubblesReady && randomInRange(0, 10) < 1) {
            return true;
        }
        return false;
    }

    static void resetBubbles() {
        for (int i = 0; i < 16; i++) {
            // Scales a 0..100 random value to the 240x350 drawing area. For example, 50 gives x
            // 120 and y 175.
            angleTable[i] = (randomInRange(0, 100) * 240) / 100;
            bubbleY[i] = (randomInRange(0, 100) * 350) / 100;
            bubbleEndX[i] = (randomInRange(0, 100) * 240) / 100;
            bubbleEndY[i] = (randomInRange(0, 100) * 350) / 100;
            // Kind 0 streaks are moved but never drawn, because drawBubbles only draws nonzero
            // kinds.
            bubbleKind[i] = (byte) randomInRange(0, 6);
        }
        bubblesReady = true;
    }

    private static void drawBubbles(Graphics graphics) {
        // Each frame re-randomises the end point of one slot, cycling through all 16 slots as
        // tickCount advances.
        int slot = tickCount % 16;
        bubbleEndX[slot] = (randomInRange(0, 100) * 240) / 100;
        bubbleEndY[slot] = (randomInRange(0, 100) * 350) / 100;
        graphics.setColor(16777215);
        if (spawning && blinkTimer <= 1) {
            blinkTimer = 20 + randomInRange(0, 80);
        }
        for (int i = 0; i < 16; i++) {
            if (spawning) {
                if (bubbleKind[i] == 0) {
                    bubbleY[i] = bubbleY[i] + 45;
                    angleTable[i] = angleTable[i] - 18;
                } else {
                    bubbleY[i] = bubbleY[i] + 47;
                    angleTable[i] = angleTable[i] - 18;
                }
                // Adding the span before the modulo keeps values non-negative, since Java's %
                // keeps the sign. For example, x 10 minus 18 is -8, and (-8 + 240) % 240 is 232,
                // wrapping to the right edge.
                bubbleY[i] = (bubbleY[i] + 350) % 350;
                bubbleEndY[i] = (bubbleEndY[i] + 350) % 350;
                angleTable[i] = (angleTable[i] + 240) % 240;
                bubbleEndX[i] = (bubbleEndX[i] + 240) % 240;
            }
            if (bubbleKind[i] != 0) {
                if (fadeSteps != 0) {
                    // Narrows the clip to a band centred on the screen for the fade. With
                    // fadeSteps 5 and fadeStep 2, clipY is 35 * 2 = 70, leaving 350 - 140 = 210
                    // rows visible. When fading out it becomes 105, leaving 140 rows.
                    int clipY = (175 / fadeSteps) * fadeStep;
                    if (!fadeIn) {
                        clipY = 175 - clipY;
                    }
                    graphics.setClip(0, clipY, 240, 350 - (clipY * 2));
                } else {
                    graphics.setClip(0, 0, 240, 350);
                }
                // Picks a random shape each frame. With bubblesReady set the range is 1 to 2, so
                // only the short line or the single point can appear. Otherwise the longer line
                // and the translucent dot clusters of cases 3 and 4 are possible too.
                switch (randomInRange(bubblesReady ? 1 : 0, bubblesReady ? 2 : 5)) {
                    case 0:
                    case 1:
                        if (bubblesReady) {
                            graphics.drawLine(angleTable[i], bubbleY[i], angleTable[i] - 3, bubbleY[i] + 6);
                            break;
                        } else {
                            graphics.drawLine(angleTable[i], bubbleY[i], angleTable[i] - 7, bubbleY[i] + 13);
                            break;
                        }
                    case 2:
                        graphics.drawLine(angleTable[i] - 7, bubbleY[i] + 13, angleTable[i] - 7, bubbleY[i] + 13);
                        break;
                    case 3:
                        fillAlphaRect(graphics, 16777215, angleTable[i] - 8, bubbleY[i] + 12, 2, 2, randomInRange(60, 100));
                        fillAlphaRect(graphics, 16777215, angleTable[i] - 6, bubbleY[i] + 11, 1, 1, randomInRange(60, 100));
                        break;
                    case 4:
                        fillAlphaRect(graphics, 16777215, angleTable[i] - 10, bubbleY[i] + 12, 1, 1, randomInRange(60, 100));
                        fillAlphaRect(graphics, 16777215, angleTable[i] - 7, bubbleY[i] + 11, 1, 1, randomInRange(60, 100));
                        fillAlphaRect(graphics, 16777215, angleTable[i] - 4, bubbleY[i] + 14, 1, 1, randomInRange(60, 100));
                        fillAlphaRect(graphics, 16777215, angleTable[i] - 7, bubbleY[i] + 15, 1, 1, randomInRange(60, 100));
                        break;
                }
                // Resets the full-screen clip so the fade band does not limit later drawing.
                graphics.setClip(0, 0, 240, 350);
            }
        }
    }

    private static void scalePoint(int factor, int[] source, int[] target) {
        // Multiplies two 8.8 fixed-point values and widens to long first to avoid overflow. For
        // example, factor 512 (2.0) times 256 (1.0) gives 512 (2.0).
        target[0] = (int) (((long) factor * source[0]) >> 8);
        target[1] = (int) (((long) factor * source[1]) >> 8);
    }

    // Unit direction (8.8 fixed point) for the given angle in degrees; the radius argument is ignored.
    private static void computeDirection(int radius, int degrees, int[] target) {
        int copy = degrees;
        // Gets the cosine as the sine of 90 - degrees; shifting by 8 and then scaling by 256 >> 8
        // leaves sine >> 8.
        target[0] = (int) (((long) 256 * (sine(90 - degrees) >> 8)) >> 8);
        int copy2 = degrees;
        target[1] = (int) (((long) 256 * (sine(degrees) >> 8)) >> 8);
    }

    private static int randomRange(int min, int max) {
        // Returns a value between min and max inclusive. For example, randomRange(-30, 30) takes a
        // modulo of 61 and then subtracts 30.
        return (Math.abs(random.nextInt()) % ((max - min) + 1)) + min;
    }

    public static void startSparks(int x, int y) {
        // menuFocus counts frames since the start, and the burst stops once it exceeds menuIndex
        // (20 frames).
        sparksActive = true;
        menuFocus = 0;
        menuIndex = 20;
        // Starts from the screen centre (120, 175) unless setSparkOrigin has already supplied a
        // point.
        if (sparkOrigin == null) {
            int defaultY = 175;
            int defaultX = 120;
            int[] origin = new int[2];
            origin[0] = 120;
            origin[1] = 175;
            sparkOrigin = origin;
        }
        sparks = new int[30][];
        for (int s = 0; s < 30; s++) {
            sparks[s] = new int[16];
        }
        // menuCount tracks how many sparks are alive; spawnSparks adds one per spark it launches.
        menuCount = 0;
        spawnSparks();
    }

    public static void stopSparks() {
        sparksActive = false;
        sparks = null;
    }

    // Each spark: [0] alive, [1..4] line offsets, [5,6] position, [7,8] velocity,
    // [9,10] acceleration, [11] age, [12] lifetime, [13] color, [14,15] start point.
    private static void spawnSparks() {
        for (int s = 0; s < 30; s++) {
            // Spaces the 30 sparks 12 degrees apart around the circle, then jitters each by up to
            // 30 degrees.
            int base = s * 360 / 30;
            int angle = base + randomRange(-30, 30);
            // Moves exactly vertical angles 4 degrees off 90 or 270.
            if (angle == 90 || angle == 270) {
                angle += 4;
            }
            // 15360 is 60.0 in 8.8 fixed point, and the jitter is ±10.0.
            int speed = 15360 + randomRange(-2560, 2560);
            int[] spark = sparks[s];
            int speedCopy = speed;
            int angleCopy = angle;
            int[] spark1 = spark;
            int[] spark2 = spark;
            int len = spark2.length;
            for (int j = 0; j < len; j++) {
                // Zeroing the record also sets the acceleration slots 9 and 10 to 0, so sparks
                // move at a constant velocity.
                spark2[j] = 0;
            }
            int[] dirA = new int[2];
            computeDirection(256, angleCopy, dirA);
            int[] dirB = new int[2];
            scalePoint(speedCopy >> 2, dirA, dirB);
            // The start point lies speed / 4 (about 15 pixels) out from the origin along the
            // spark's direction.
            spark1[14] = (sparkOrigin[0] << 8) + dirB[0];
            spark1[15] = (sparkOrigin[1] << 8) + dirB[1];
            int[] dirC = new int[2];
            computeDirection(256, angleCopy, dirC);
            int[] dirD = new int[2];
            scalePoint(speedCopy << 1, dirC, dirD);
            // The spark appears speed * 2 (about 120 pixels) out, farther than its start point.
            spark1[5] = (sparkOrigin[0] << 8) + dirD[0];
            spark1[6] = (sparkOrigin[1] << 8) + dirD[1];
            int[] dirE = new int[2];
            int spread = 10240 + randomRange(-512, 512);
            // The negated magnitude (about 40.0 pixels per frame) points the velocity back toward
            // the origin.
            scalePoint(-spread, dirC, dirE);
            // The velocity must be copied into slots 7 and 8 before dirE is overwritten below,
            // because dirF aliases dirE.
            spark1[7] = dirE[0];
            spark1[8] = dirE[1];
            int lifeStep = 40 + randomRange(-20, 20);
            int[] dirF = dirE;
            int[] dirG = dirC;
            int stepCopy = lifeStep;
            int step2 = stepCopy;
            // Reuses dirE to hold the direction scaled by a 20..60 length, which becomes the far
            // end of the drawn line segment.
            dirF[0] = step2 * dirG[0];
            dirF[1] = step2 * dirG[1];
            spark1[1] = 0;
            spark1[2] = 0;
            spark1[3] = dirE[0] >> 8;
            spark1[4] = dirE[1] >> 8;
            spark1[11] = 0;
            // Lifetime is 10 to 70 frames; colour 16777215 is white.
            spark1[12] = 40 + randomRange(-30, 30);
            spark1[13] = 16777215;
            spark1[0] = 1;
            menuCount++;
        }
    }

    public static void drawSparks(Graphics graphics) {
        if (!sparksActive) {
            return;
        }
        for (int s = 0; s < 30; s++) {
            if (sparks[s][0] == 1) {
                int[] spark = sparks[s];
                int[] sparkAlias = spark;
                // Ages each live spark and retires it once its age exceeds its lifetime, keeping
                // menuCount equal to the live count.
                spark[11] = spark[11] + 1;
                if (sparkAlias[11] > sparkAlias[12]) {
                    sparkAlias[0] = 0;
                    menuCount--;
                } else if (sparkAlias[5] >= sparkAlias[14] && sparkAlias[5] <= sparkAlias[14] && sparkAlias[6] <= sparkAlias[15] && sparkAlias[6] <= sparkAlias[15]) {
                    // Advances position by velocity and velocity by acceleration, all in 8.8 fixed
                    // point.
                    sparkAlias[5] = sparkAlias[5] + sparkAlias[7];
                    sparkAlias[6] = sparkAlias[6] + sparkAlias[8];
                    sparkAlias[7] = sparkAlias[7] + sparkAlias[9];
                    sparkAlias[8] = sparkAlias[8] + sparkAlias[10];
                } else {
                    sparkAlias[0] = 0;
                    menuCount--;
                }
            }
        }
        // Launches a fresh wave once every spark has died, as long as the burst is still within
        // its frame budget.
        if (menuCount <= 0) {
            spawnSparks();
        }
        menuFocus++;
        if (menuFocus > menuIndex) {
            stopSparks();
        }
        // stopSparks has just nulled sparks, so returning here avoids reading the array below.
        if (!sparksActive) {
            return;
        }
        screenGraphics.setClip(0, 0, 240, 350);
        for (int s = 0; s < 30; s++) {
            if (sparks[s][0] == 1) {
                int[] spark = sparks[s];
                Graphics sparkGraphics = graphics;
                graphics.setColor(spark[13]);
                // Converts the 8.8 position to whole pixels before drawing the line at the stored
                // offsets.
                int x = spark[5] >> 8;
                int y = spark[6] >> 8;
                sparkGraphics.drawLine(x + spark[1], y + spark[2], x + spark[3], y + spark[4]);
            }
        }
    }

    public static void setSparkOrigin(int[] origin) {
        // Stores a fresh two-element array, so later changes to the caller's array do not move the
        // burst.
        int[] copy = new int[2];
        sparkOrigin = copy;
        int[] src = origin;
        int[] dst = copy;
        copy[0] = src[0];
        dst[1] = src[1];
    }

    // Table-based sine for any angle in degrees.
    private static int sine(int degrees) {
        // Folds any angle into 0..359 and then into the first quadrant by symmetry. For example,
        // -30 becomes 330, which returns -quarterSine(30).
        int angle = degrees % 360;
        if (angle < 0) {
            angle += 360;
        }
        if (angle <= 90) {
            return quarterSine(angle);
        }
        if (angle <= 180) {
            return quarterSine(180 - angle);
        }
        if (angle <= 270) {
            return -quarterSine(angle - 180);
        }
        return -quarterSine(360 - angle);
    }

    // Linear interpolation in the sine table, which holds one entry every 6 degrees from 0 to 90.
    private static int quarterSine(int degrees) {
        if (degrees == 90) {
            // Ninety degrees is handled apart because index 15 has no following entry to
            // interpolate toward.
            return sineTable[15];
        }
        int index = degrees / 6;
        int remainder = degrees % 6;
        int delta = sineTable[index + 1] - sineTable[index];
        // For example, 45 degrees uses index 7 and remainder 3, which gives the midpoint between
        // table entries 7 and 8.
        return sineTable[index] + remainder * delta / 6;
    }

    private static void advanceRow() {
        // Steps through the rows of itemLayouts; on wrapping to row 0 it counts another pass and
        // clears the hit flags.
        animFrame++;
        if (animFrame > itemLayouts.length - 1) {
            animFrame = 0;
            animStep++;
            clearHitFlags();
        }
        animDelay = findFirstFreeItem();
    }

    private static void clearHitFlags() {
        for (int i = 0; i < extraBytes.length; i++) {
            extraBytes[i] = 0;
        }
    }

    private static boolean isHit(int index) {
        // Index 0 and out-of-range indices always count as not hit.
        if (index <= 0 || index >= extraBytes.length) {
            return false;
        }
        if (extraBytes[index] == 1) {
            return true;
        }
        return false;
    }

    static int identity(int value) {
        return value;
    }

    static void clampEnergy(int value) {
        // Only the stored difficultyFlag is bounded to 0..100; the argument is not read.
        if (difficultyFlag < 0) {
            difficultyFlag = 0;
        } else if (difficultyFlag > 100) {
            difficultyFlag = 100;
        }
    }

    private static int intervalFor(int elapsed) {
        // Shrinks by 1 for every 10 ticks past 20. For example, 20 gives 200 and 1000 gives 102,
        // and it bottoms out at 1 from 2010 ticks on.
        int interval = 200 - ((elapsed - 20) / 10);
        if (interval < 1) {
            interval = 1;
        }
        return interval;
    }

    private static int delayFor(int level) {
        if (level <= 0) {
            level = 1;
        }
        // Maps a level back to ticks, undoing intervalFor on multiples of 10. For example, level 1
        // gives 2010, level 200 gives 20, and 0 or less is treated as level 1.
        return 20 + ((200 - level) * 10);
    }

    static void applyStatBonus(int stat, int slot) {
        // Snapshots the stats before the change, so displayedStats keeps the previous values while
        // currentStats receives the bonus.
        for (int k = 0; k < 5; k++) {
            displayedStats[k] = currentStats[k];
        }
        // Adds the slot's hpTable amount to one or two stats depending on the choice; any other
        // stat value changes nothing.
        short delta = hpTable[slot];
        switch (stat) {
            case 0:
                currentStats[2] = currentStats[2] + delta;
                currentStats[4] = currentStats[4] + delta;
                return;
            case 1:
                currentStats[3] = currentStats[3] + delta;
                currentStats[1] = currentStats[1] + delta;
                return;
            case 2:
                currentStats[0] = currentStats[0] + delta;
                return;
            case 3:
                currentStats[3] = currentStats[3] + delta;
                return;
            case 4:
                currentStats[0] = currentStats[0] + delta;
                currentStats[4] = currentStats[4] + delta;
                return;
            default:
                return;
        }
    }

    private static void advanceStep(boolean confirmed) {
        if (confirmed) {
            // On confirm, reads the chosen depth from the current layout row before the stats and
            // round setup that index levelTable by it.
            currentDepth = itemLayouts[animFrame][animDelay];
            updateMenuStats();
            startRound2(levelTable[(currentDepth * 11) + 3]);
            assignSlots(groupCount(playerOffset()), credits, -1);
        }
        // Runs whether or not the step was confirmed.
        onConfirm(confirmed);
    }

    private static void updateMenuStats() {
        int level = intervalFor(elapsedTicks);
        int bonusValue = comboBonus;
        // Faster play earns a larger bonus: an interval under 10 adds 2 and one under 50 adds 1.
        // For example, comboBonus 1 at 1900 ticks gives interval 12, so the bonus becomes 2.
        if (level < 10) {
            bonusValue += 2;
        } else if (level < 50) {
            bonusValue++;
        }
        // Checked before the clamp below, so a bonus above 2 still counts even though only 2 is
        // stored.
        isNewRecord = bonusValue > 2 && axisY == axisZ - 1;
        if (bonusValue > 2) {
            bonusValue = 2;
        }
        playerLevels[1] = bonusValue;
        playerLevels[2] = levelTable[(currentDepth * 11) + 1];
        playerLevels[3] = levelTable[(currentDepth * 11) + 2];
        playerLevels[4] = levelTable[currentDepth * 11];
        // Adds 2 again when playerLevels[0] was already at least 2, so the >= 2 mode that other
        // screens test survives this update.
        playerLevels[0] = itemData[(currentDepth * 10) + 9] + (playerLevels[0] >= 2 ? 2 : 0);
    }

    private static void resetState() {
        characterIndex = (byte) 0;
        animFrame = 0;
        animStep = 0;
        animDelay = 0;
        // Starting at 20 ticks makes intervalFor return its maximum of 200.
        elapsedTicks = 20;
        for (int i = 0; i < 5; i++) {
            currentStats[i] = 0;
            displayedStats[i] = 0;
        }
        difficultyFlag = (byte) 100;
        for (int i2 = 0; i2 < 5; i2++) {
            counters[i2] = 0;
            GameScreen2.bestScores[i2] = 0;
            GameScreen2.unlockedLevels[i2] = 0;
        }
        playerName = "";
        // Seven colour choices, one per menu row 2..8, all reset to index 0.
        chunkData = new byte[7];
        // glyphBytes must be rebuilt before drawMenuScreen or handleInput run, since both read it
        // directly.
        glyphBytes = null;
        clearHitFlags();
    }

    private static void drawEntryScreen() {
        // The hint position depends on entry progress: 2/-1 with no text, column 21 once text
        // exists, and row 1 once at least 3 non-blank characters are typed or entry mode is off.
        int hintCol = 2;
        int hintRow = -1;
        if (entryMode) {
            if (currentEntry.length() != 0) {
                hintCol = 21;
                if (currentEntry.trim().length() >= 3) {
                    hintRow = 1;
                }
            }
        } else {
            hintRow = 1;
        }
        if (needsRedraw) {
            drawMessageBackground(findString(1, 308), hintCol, hintRow);
            needsRedraw = false;
        }
        barRenderer.drawFrame(screenGraphics, 22, 0, 140, 0);
        smallFont.drawString(screenGraphics, findString(1, 217), 27, 126, 20);
        barRenderer.drawFrame(screenGraphics, 19, 15, 189, 0);
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 7; col++) {
                // Labels 28 cells in a 7x4 grid starting at 'A', 29 pixels apart; the last two
                // cells of the bottom row go past 'Z' and are ignored by handleLetterPress.
                smallFont.drawString(screenGraphics, "" + ((char) ((col + 65) + (row * 7))), 20 + (col * 29), 199 + (row * 29), 20);
            }
        }
        int nameLength;
        // Draws the blinking caret after the last typed character, only while fewer than 8
        // characters are entered.
        if (entryMode && (nameLength = playerName.length()) < 8) {
            barRenderer.drawFrame(screenGraphics, 44, 20 + (nameLength * 18) + 14 + 8, 147, 0);
            barRenderer.drawFrame(screenGraphics, tickCount % 2 == 0 ? 21 : 20, (20 + (nameLength * 18) + 14 + 8) - 2, 145, 0);
        }
        String[] options = new String[2];
        options[0] = findString(1, 122);
        options[1] = findString(1, 123);
        // A pointer over the button strip sets keyState to 8256, the same value the menu handler
        // treats as a press.
        if (hitPointer(8, 68, 229, 18)) {
            keyState = 8256;
        }
        drawMenuItem(116, options, -1, 72, 221, -1, playerLevels[0] >= 2 ? 1 : 0, !entryMode, false);
        if (currentEntry != null) {
            for (int index = 0; index < currentEntry.length(); index++) {
                smallFont.drawString(screenGraphics, "" + currentEntry.charAt(index), 20 + (index * 18) + 14 + 18, 150, 17);
            }
        }
        // Restricts drawing to the 14-pixel ticker strip so the background and scrolling text
        // repaint only that band.
        screenGraphics.setClip(0, 311, 240, 14);
        drawMessageBackground(findString(1, 308), hintCol, hintRow);
        fillAlphaRect(screenGraphics, 3350455, 0, 311, 240, 14, 70);
        scrollText(textFont, entryMode ? findString(1, 217) : findString(1, 302), 240, 316, 0, 4);
    }

    private static void handleLetterPress() {
        int letter = -1;
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 7; col++) {
                int cellW = 29;
                int cellH = 29;
                int top = 189 + (row * 29);
                int left = 15 + (col * 29);
                // Bounds are strict, so a pointer exactly on a cell edge hits nothing. For
                // example, pointer (50, 200) falls in column 1, row 0, which is letter 1.
                if (pointerX > left && pointerX < left + 29 && pointerY > top && pointerY < top + 29) {
                    // The last two cells of the bottom row are rejected here without any entry
                    // change.
                    if (row == 3 && (col == 5 || col == 6)) {
                        System.out.println("HYPHEN & COLON");
                        return;
                    }
                    letter = col + (row * 7);
                    if (playerName.length() >= 2) {
                        needsRedraw = true;
                    }
                }
            }
        }
        if (letter < 0) {
            // With no cell pressed, counts down the pending letter and commits it when the
            // countdown runs out or key bit 8192 is set.
            if (cursorLimit > 0) {
                cursorLimit--;
                if (cursorLimit == 0 || (keyState & 8192) != 0) {
                    commitEntry();
                    return;
                }
                return;
            }
            return;
        }
        // Pressing the same cell again cycles to its next character; pressing a different cell
        // first commits the pending one.
        if (letter == cursorX) {
            cursorY = (cursorY + 1) % charGlyphs[cursorX].length;
        } else {
            commitEntry();
            cursorY = 0;
        }
        cursorX = letter;
        char picked = charGlyphs[cursorX][cursorY];
        // Once the name holds 8 characters, the preview is not extended and the countdown is not
        // restarted.
        if (playerName.length() < 8) {
            cursorLimit = 8;
            currentEntry = playerName + picked;
        }
        // A cell with only one character commits on the next call, since there is nothing to cycle
        // to.
        if (charGlyphs[cursorX].length <= 1) {
            cursorLimit = 1;
        }
    }

    private static void commitEntry() {
        playerName = currentEntry;
        restoreEntry();
    }

    private static void restoreEntry() {
        cursorLimit = 0;
        // -1 matches no cell, so the next press is always treated as a new letter.
        cursorX = -1;
        cursorY = 0;
        currentEntry = playerName;
    }

    private static void drawMenuScreen() {
        // Screen 31 is the confirmation overlay: it shows only the title for currentItems[0] over
        // a dimmed background.
        if (screenId == 31) {
            String title = findString(1, currentItems[0]);
            drawMessageBackground((String) null, 6, 5);
            showTitle(title, 153, -1, -1, -1);
            return;
        }
        String header = findString(1, 218);
        drawMessageBackground(header, 2, 1);
        cursorSprite.drawFrame(screenGraphics, 3, 18, 62, 0);
        drawSpriteClipped(currentMenu, 24, 66);
        fillAlphaRect(screenGraphics, 3350455, 15, 129, 74, 16, 70);
        textFont.drawString(screenGraphics, playerName.toUpperCase(), 52, 137, 3);
        drawButtons(101, 51);
        drawPreviewPair(101, 51, dialogData[glyphBytes[1][0]], null);
        for (int row = 0; row < 9; row++) {
            // Hovering a row selects it, and touching it acts as the 8256 key press.
            if (hitPointer(40, 150 + (row * 17), 160, 16)) {
                selectedItem = row;
            }
            if (hitTouch(40, 150 + (row * 17), 160, 16)) {
                keyState = 8256;
            }
            if (selectedItem == row && screenId != 31) {
                fillAlphaRect(screenGraphics, 201391872, 40, 150 + (row * 17), 160, 16, 70);
                arrowLeft.drawAt(116, 155 + (row * 17));
                arrowRight.drawAt(195, 155 + (row * 17));
            } else {
                fillAlphaRect(screenGraphics, 3350455, 40, 150 + (row * 17), 160, 16, 70);
                arrowSet.drawFrame(screenGraphics, 45, 116, 155 + (row * 17), 0);
                arrowSet.drawFrame(screenGraphics, 47, 195, 155 + (row * 17), 0);
            }
            if (row == 0) {
                textFont.drawString(screenGraphics, findString(1, 304).toUpperCase(), 45, (150 + (row * 17)) + 8, 6);
                textFont.drawString(screenGraphics, findString(1, 147 + glyphBytes[1][0]).toUpperCase(), 157, 158, 3);
            } else if (row == 1) {
                textFont.drawString(screenGraphics, findString(1, 305).toUpperCase(), 45, (150 + (row * 17)) + 8, 6);
                textFont.drawString(screenGraphics, cardNames[itemMap[glyphBytes[0][0]]].toUpperCase(), 144, (150 + (row * 17)) + 8, 6);
                arrowSet.drawFrame(screenGraphics, 22 + itemMap[glyphBytes[0][0]], 165, 169, 0);
            } else {
                // Rows 2..8 show a swatch of the colour currently chosen for their palette row.
                int index = defaultPalette[row - 2];
                int color = inputGrid[index][chunkData[index]];
                fillAlphaRect(screenGraphics, color, 133, 153 + (row * 17), 49, 6, 100);
                int textId = 151 + (row - 2);
                // Row 4 switches to text 310 in the >= 2 mode of playerLevels[0].
                if (playerLevels[0] >= 2 && textId == 153) {
                    textId = 310;
                }
                textFont.drawString(screenGraphics, findString(1, textId).toUpperCase(), 45, (150 + (row * 17)) + 8, 6);
            }
        }
        fillAlphaRect(screenGraphics, 3350455, 0, 311, 240, 14, 70);
        scrollText(textFont, findString(1, 293 + selectedItem), 240, 316, 0, 4);
    }

    private static void handleInput() {
        if (screenId == 31) {
            if ((keyState & 131072) != 0) {
                drawIcon();
                popScreen();
                return;
            }
            if ((keyState & 327712) != 0) {
                // On confirm, copies the chosen option's five levels and sets each base stat from
                // menuShortsB, using those levels as 1-based indices.
                System.arraycopy(dialogData[glyphBytes[1][0]], 0, buildStatLevels(), 0, 5);
                optionOffset = (byte) glyphBytes[1][0];
                for (int i = 0; i < 5; i++) {
                    currentStats[i] = menuShortsB[dialogData[optionOffset][i] - 1];
                    displayedStats[i] = currentStats[i];
                }
                // The player's entry goes to slot 11, or to slot 21 in the >= 2 mode.
                activeDialogItems[(playerLevels[0] >= 2 ? 20 : 10) + 1] = playerName;
                descriptionStrings[(playerLevels[0] >= 2 ? 20 : 10) + 1] = findString(1, 147 + glyphBytes[1][0]);
                characterIndex = (byte) itemMap[glyphBytes[0][0]];
                clearHitFlags();
                drawIcon();
                replaceTop(23);
                return;
            }
            return;
        }
        // Swaps rows 0 and 1 so each edits the glyphBytes entry it displays; other rows use their
        // own index.
        int sibling = selectedItem;
        if (selectedItem == 0) {
            sibling = 1;
        } else if (selectedItem == 1) {
            sibling = 0;
        }
        // Up moves the selection toward row 0 and down toward row 8, clamping at both ends and
        // restarting the ticker text.
        if ((keyState & 16388) != 0) {
            selectedItem--;
            if (selectedItem < 0) {
                selectedItem = 0;
            }
            resetTextX();
            return;
        }
        if ((keyState & 33024) != 0) {
            selectedItem++;
            if (selectedItem >= 8) {
                selectedItem = 8;
            }
            resetTextX();
            return;
        }
        if ((keyState & 4112) != 0) {
            // Steps the option back, wrapping from 0 to count - 1.
            if (glyphBytes[sibling][0] > 0) {
                byte[] bArr = glyphBytes[sibling];
                bArr[0] = (byte) (bArr[0] - 1);
            } else {
                glyphBytes[sibling][0] = (byte) (glyphBytes[sibling][1] - 1);
            }
            if (selectedItem >= 2 && selectedItem <= 8) {
                int row = defaultPalette[selectedItem - 2];
                int length = inputGrid[row].length;
                // On colour rows the colour index steps forward and wraps to 0, and the sprite
                // pixels are then recomposed so the preview shows the change.
                if (chunkData[row] < length - 1) {
                    byte[] bArr2 = chunkData;
                    bArr2[row] = (byte) (bArr2[row] + 1);
                } else {
                    chunkData[row] = 0;
                }
                int[] is = composeColors(optionValues, chunkData);
                currentMenu.spriteData.setPixels(is, 0, null);
                return;
            }
            return;
        }
        if ((keyState & 8256) == 0) {
            // Back pops the screen, while confirm greys the preview and pushes the confirmation
            // overlay, screen 31.
            if ((keyState & 131072) != 0) {
                pop();
                return;
            } else {
                if ((keyState & 327712) != 0) {
                    toGrayscale();
                    pushScreen(31);
                    return;
                }
                return;
            }
        }
        // The 8256 press is the reverse of the 4112 branch: the option steps forward with wrap and
        // the colour index steps back, wrapping to the last colour.
        if (glyphBytes[sibling][0] < glyphBytes[sibling][1] - 1) {
            byte[] bArr3 = glyphBytes[sibling];
            bArr3[0] = (byte) (bArr3[0] + 1);
        } else {
            glyphBytes[sibling][0] = 0;
        }
        if (selectedItem >= 2 && selectedItem <= 8) {
            int row = defaultPalette[selectedItem - 2];
            int length = inputGrid[row].length;
            if (chunkData[row] > 0) {
                byte[] bArr4 = chunkData;
                bArr4[row] = (byte) (bArr4[row] - 1);
            } else {
                chunkData[row] = (byte) (length - 1);
            }
            int[] is = composeColors(optionValues, chunkData);
            currentMenu.spriteData.setPixels(is, 0, null);
        }
    }
}
