/*
 * Runs the game's canvas and, in the code here, draws and updates a board of tiles, an animated
 * progress screen and a knockout bracket. Tiles are records of ten shorts in itemStats, with x at
 * offset 4 and y at offset 5, and dataRows lists the tiles of each column, picked by mapCol. Match
 * results live in bracketScores, one row per round. recordRound writes a result, drawBars paints it,
 * and currentRound, phaseCount and slotIndex work out the player's place from roundIndex,
 * roundCount and roundsPerPhase. startGame must run before any of those, because roundsPerPhase is
 * used as a divisor. refreshWith turns a result into a pending change in markA, which animateScroll
 * plays out while drawStatusPanel draws it.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every drawing and update method reads and writes the same fields with no
 * instance in between.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private static final int EKS_FORCE_GAME = 99;

    private static int[] buttonWidths = {50, 30, 30, 63, 50};
    private static int[] actionKeysA = {265, 273};
    private static int[] actionKeysB = {266, 275};
    private static int[] actionKeysD = {268, 279};
    private static int[] actionKeysE = {269, 281};
    private static int[] actionKeysF = {270, 282};
    private static String[] labels;
    private static short[] shortValues;
    static byte[][] bossData;
    private static String[] labels3;
    private static int fadeLimit = 0;
    static Graphics screenGraphics;
    static int[] colorTable;
    static int[] intBufferC;
    private static Sprite activePanel;
    private static Sprite backgroundSprite;
    private static boolean flagJ;
    private static Thread gameThread;
    static TextRenderer fontHud;
    static TextRenderer textFont;
    static TextRenderer titleFont;
    static TextRenderer bgSprite;
    static TextRenderer barFont;
    static TextRenderer arrowSprite;
    private static TextRenderer cursorSprite2;
    static GameState gameState;
    static int[] intData;
    private static String[][] stringTable;
    static int[] auxValues;
    public static int bonus;
    static int auxCounter;
    static int auxLimit;
    private static int auxIndex;
    private static InputStream dataStream;
    private static int lastKey;
    private static Image logoImage;
    static int keyState;
    private static int frameTick;
    private static int bannerState;
    private static int bonusTimer;
    private static int markDiff;
    private static int bonusCurrent;
    private static int animPhase;
    private static int phase;
    private static int pageCount;
    /**
     * Colour table: paintPage reads gridData[id][nameBytes[id]] to colour the bar of each listed
     * level id.
     */
    private static int[][] gridData;
    private static byte[] nameBytes;
    private static int[] levelIds;
    static boolean extendedFlag;
    private static int[] pathC;
    /**
     * One byte row of tile ids per board column; mapCol picks the row and tileIndex indexes into
     * it.
     */
    private static byte[][] dataRows;
    /**
     * Ten shorts per tile id: entry 1 or 2 is a frame index, 4 is x and 5 is y, so tile t's x sits
     * at t * 10 + 4.
     */
    private static short[] itemStats;
    private static short[] shortB;
    private static int difficulty;
    private static int mapCol;
    private static int tileIndex;
    static boolean endFlag;
    private static String inputText;
    private static byte byteA;
    private static int cursorBlink;
    private static int rankingPoints;
    /**
     * Target values; shownLevels follow them a few units per frame and stop on equality.
     */
    private static int[] currentLevels;
    private static int[] shownLevels;
    /**
     * At least five ascending thresholds: bandOf reads indices 0..4, and index 4 also caps
     * currentLevels in clampScroll.
     */
    private static short[] itemCosts;
    private static byte[] byteD;
    private static TextRenderer barSprite;
    private static Sprite cursorAnim;
    /**
     * Pending change still to be added to rankingPoints; markB keeps its starting size so the
     * step length stays fixed.
     */
    private static int markA;
    private static int markB;
    private static int[] counts;
    private static boolean choiceActive;
    private static int pageIndex;
    /**
     * One row per bracket round, two entries per match; recordRound stores scores, or 2 for a
     * winner picked at random.
     */
    private static byte[][] bracketScores;
    private static int matchResult;
    private static int playerSlot;
    private static int[] bracketTeams;
    private static byte[] teamUsed;
    private static byte[][] bracketColors;
    private static int phasesDone;
    /**
     * Wins so far in the bracket; it drives currentRound and phaseCount.
     */
    private static int roundIndex;
    /**
     * Number of wins to reach, set by startGame.
     */
    private static int roundCount;
    /**
     * Rounds per phase, 2 or 3, fixed by startGame; currentRound and phaseCount divide by it.
     */
    private static int roundsPerPhase;
    static int currentStage;
    private static byte[] stageData;
    private static Sprite leftArrow;
    private static Sprite rightArrow;
    private static Sprite layerL;
    private static int selectedIndex;
    private static int[] menuItems;
    private static int menuPage;

    /**
     * Draws the board and its tiles at the given offset; the selected tile is drawn last.
     */
    private static void drawBoard(int offsetX, int offsetY) {
        // Frame 0 of barSprite is the board background, painted first so the tiles appear over it.
        barSprite.paintFrame(screenGraphics, 0, offsetX, offsetY, 0);

        for (int slot = 0; slot < pathC.length; slot++) {
            // A non-negative result of indexOfValue picks entry 2 of the record as the frame, a
            // negative one entry 1.
            int tile = indexOfValue(dataRows[mapCol], slot);

            if (isTileFlagged(slot)) {
                continue;
            }

            short spriteX = itemStats[slot * 10 + (tile >= 0 ? 2 : 1)];
            short cellX   = itemStats[slot * 10 + 4];
            short cellY   = itemStats[slot * 10 + 5];

            // Tiles 23..27 get a marker when they match the current column
            if (mapCol < 5 && slot >= 23 && slot <= 27 && slot - 23 == mapCol) {
                barFont.paintFrame(screenGraphics, 84, cellX + offsetX, cellY + offsetY, 0);
            }

            // The selected tile is drawn below
            if (tile != tileIndex) {
                barFont.paintFrame(screenGraphics, spriteX, cellX + offsetX, cellY + offsetY, 0);
            }
        }

        // The cursor goes on the selected tile after the loop, so nothing else on the board covers
        // it.
        short cellX = itemStats[dataRows[mapCol][tileIndex] * 10 + 4];
        short cellY = itemStats[dataRows[mapCol][tileIndex] * 10 + 5];

        cursorAnim.draw(screenGraphics, cellX + offsetX, cellY + offsetY);

        byte tile = dataRows[mapCol][tileIndex];
        // The marker is painted again over the cursor so the selected tile still shows it.
        if (mapCol < 5 && tile >= 23 && tile <= 27 && tile - 23 == mapCol) {
            barFont.paintFrame(screenGraphics, 84, cellX + offsetX, cellY + offsetY, 0);
        }
    }

    /**
     * Copies the position of the current type into the entry of tile 28.
     */
    private static void updateSpecialTiles() {
        // shortB holds one x,y pair per byteA value; with byteA 2 it copies shortB[4] and
        // shortB[5]. Indices 284 and 285 are 28 * 10 + 4 and + 5, the x and y of tile 28.
        itemStats[284] = shortB[byteA << 1];
        itemStats[285] = shortB[(byteA << 1) + 1];
    }

    /**
     * Sorts the tiles by their x position.
     */
    private static void sortTiles() {
        // Insertion sort on x; the strict > leaves tiles with equal x in their current order.
        for (int i = 0; i < pathC.length; i++) {
            for (int j = i; j > 0 && itemStats[pathC[j - 1] * 10 + 4] > itemStats[pathC[j] * 10 + 4]; j--) {
                swapInts(pathC, j, j - 1);
            }
        }

        // Each column row is then sorted the same way, so its tiles run left to right.
        for (int i = 0; i < dataRows.length; i++) {
            byte[] row = dataRows[i];

            for (int j = 0; j < row.length; j++) {
                for (int k = j; k > 0 && itemStats[row[k - 1] * 10 + 4] > itemStats[row[k] * 10 + 4]; k--) {
                    swapElements((Object) row, k, k - 1);
                }
            }
        }
    }

    /**
     * Returns the first unflagged tile below 23 in the current column,
     * else the position of tile 28, else 0.
     */
    private static int findPlayableIndex() {
        // The value returned is a position within the row, not a tile id, and can be used directly
        // as tileIndex.
        int found = -1;

        for (int i = 0; i < dataRows[mapCol].length; i++) {
            if (dataRows[mapCol][i] < 23 && !isTileFlagged(dataRows[mapCol][i])) {
                found = i;
                break;
            }
        }

        // Without a playable tile it falls back to the slot holding tile 28, and to slot 0 if the
        // row has none.
        if (found < 0) {
            for (int i = 0; i < dataRows[mapCol].length; i++) {
                if (dataRows[mapCol][i] == 28) {
                    found = i;
                    break;
                }
            }
            if (found < 0) {
                found = 0;
            }
        }

        return found;
    }

    private static void paintPage() {
        if (menuPage == 31) {
            screenGraphics.setColor(0xFFFFFF);
            screenGraphics.fillRect(0, 0, 128, 116);

            drawTitleMessage(getString(1, 307), 2, 1, null);

            fillRectColor(screenGraphics, 3350455, 2, 12, 126, 90);

            int cellWidth = barFont.frameWidth(7);
            int cellHeight = barFont.frameHeight(7);

            for (int i = 0; i < menuItems.length; i++) {
                // Only the row at selectedIndex is drawn highlighted.
                drawMenuRow(10, 76 + (cellHeight + 1) * i,
                        i == selectedIndex && menuPage == 31);
            }

            textFont.drawText(
                    getString(1, menuItems[0]),
                    10 + (cellWidth >> 1),
                    76 + (cellHeight >> 1),
                    3
            );

            textFont.drawText(
                    getString(1, menuItems[1]),
                    10 + (cellWidth >> 1),
                    76 + (cellHeight >> 1) + 1 + cellHeight,
                    3
            );

            for (int i = 0; i < 7; i++) {
                String text = "";

                switch (i) {
                    case 1:
                        text = String.valueOf(rankForPoints(rankingPoints))
                                + "/"
                                + 200;
                        break;

                    case 2:
                        text = String.valueOf(byteD[0]);
                        break;

                    case 3:
                        text = String.valueOf(byteD[1]);
                        break;

                    case 4:
                        // byteD[2] and byteD[3] are the totals recordRound adds up from scoreA and
                        // scoreB.
                        text = String.valueOf(byteD[2]) + " - " + String.valueOf(byteD[3]);
                        break;

                    case 5:
                        text = String.valueOf(byteD[4]);
                        break;

                    case 6:
                        text = String.valueOf(byteD[5]);
                        break;

                    default:
                        break;
                }

                if (i == 0) {
                    textFont.drawString(
                            screenGraphics,
                            inputText,
                            5,
                            15 + i * 9,
                            0x00
                    );
                } else {
                    textFont.drawString(
                            screenGraphics,
                            getString(1, i + 226 - 1)
                                    + " "
                                    + text,
                            5,
                            15 + i * 9,
                            0x00
                    );
                }
            }

            activePanel.setFrames(cursorSprite2, 0, 0);
            return;
        }

        // Page 34 lists levelIds under the header box, one 9-pixel row each; the selected row is
        // filled in another colour and gets the movable arrow sprites.
        if (menuPage == 34) {
            drawBackdropMessage(getString(1, 307), 2, -1);

            activePanel.setFrames(cursorSprite2, 0, 0);

            drawHeader(38, 23);

            for (int i = 0; i < levelIds.length; i++) {
                if (selectedIndex == i) {
                    drawFilledRect(
                            screenGraphics,
                            201391872,
                            0x08,
                            59 + i * 9,
                            117,
                            8
                    );

                    // The two arrow sprites are only moved here; they are drawn wherever they are
                    // finally placed.
                    leftArrow.setPosition(65, 62 + i * 9);
                    rightArrow.setPosition(121, 62 + i * 9);
                } else {
                    drawFilledRect(
                            screenGraphics,
                            3350455,
                            0x08,
                            59 + i * 9,
                            117,
                            8
                    );

                    arrowSprite.paintFrame(
                            screenGraphics,
                            42,
                            65,
                            62 + i * 9,
                            0x00
                    );

                    arrowSprite.paintFrame(
                            screenGraphics,
                            44,
                            121,
                            62 + i * 9,
                            0x00
                    );
                }

                int id = levelIds[i];
                // The level's colour is drawn as a 26x2 bar in the middle of its row.
                int color = gridData[id][nameBytes[id]];

                drawFilledRect(
                        screenGraphics,
                        color,
                        80,
                        61 + i * 9,
                        26,
                        2
                );

                int item = menuItems[i];

                textFont.drawString(
                        screenGraphics,
                        getString(1, item),
                        12,
                        59 + i * 9 + 4,
                        0x06
                );
            }
        } else {
            // Any other page shows only the backdrop and the first menu item's label.
            drawBackdropMessage(null, 6, 5);

            String label;
            drawCenteredLabel(
                    label = getString(1, menuItems[0]),
                    -1,
                    10,
                    -1,
                    -1
            );
        }
    }

    /**
     * Draws the header box with the name, the type and the number.
     */
    private static void drawHeader(int i1, int i2) {
        // The box is always drawn at 38,23; the two parameters do not move it.
        drawFrame(screenGraphics, 3350455, 38, 23, 82, 35);

        for (int i = 0; i < 3; i++) {
            drawFilledRect(screenGraphics, 3350455, 40, 26 + i * 10, 78, 9);
        }

        textFont.drawString(screenGraphics, inputText, 77, 30, 3);
        textFont.drawString(screenGraphics, labels[byteA], 41, 40, 6);

        arrowSprite.setPalette(0);

        arrowSprite.paintFrame(screenGraphics, 22 + byteA, 70, 39, 0);
        textFont.drawString(screenGraphics, getString(1, 308), 41, 50, 6);
        // The number shown is mapCol + 1 + 52 * difficulty; for example, column 2 at difficulty 1
        // shows 55.
        textFont.drawString(screenGraphics, String.valueOf((mapCol + 1 + 52 * difficulty)), 75, 50, 10);
    }

    /**
     * Returns the band (1..5) of a value within itemCosts, or -1 below the first threshold.
     */
    private static int bandOf(int value) {
        // Band i + 1 covers values from itemCosts[i] up to, but not including, itemCosts[i + 1].
        // With thresholds 10,20,30,40,50, a value of 25 gives 2, 50 or more gives 5 and 5 gives
        // -1.
        if (value < itemCosts[0]) {
            return -1;
        }
        for (int i = 0; i < 4; i++) {
            if (value >= itemCosts[i] && value < itemCosts[i + 1]) {
                return i + 1;
            }
        }
        return 5;
    }

    /**
     * Returns the band of each current level.
     */
    static byte[] buildLevelBytes() {
        // A band of -1 still fits in the signed byte.
        byte[] levels = new byte[5];

        for (int i = 0; i < 5; i++) {
            levels[i] = (byte) bandOf(currentLevels[i]);
        }

        return levels;
    }

    /**
     * Keeps rankingPoints plus the pending change within its range and caps the levels.
     */
    private static void clampScroll() {
        // rankingPoints + markA is kept between pointsForRank(200) and pointsForRank(1); markA is
        // cut back to whichever bound it would pass.
        if (rankingPoints + markA > pointsForRank(1)) {
            markA = pointsForRank(1) - rankingPoints;
        } else if (rankingPoints + markA < pointsForRank(200)) {
            markA = pointsForRank(200) - rankingPoints;
        }
        // markB keeps the clamped total; animateScroll divides it to get a fixed step size.
        markB = markA;
        // The loop runs over labels3.length, so labels3 must not be longer than currentLevels.
        for (int i = 0; i < labels3.length; i++) {
            if (currentLevels[i] > itemCosts[4]) {
                currentLevels[i] = itemCosts[4];
            }
        }
    }

    /**
     * Moves the shown values toward their targets; once all are reached a key press leaves.
     */
    private static void animateScroll() {
        boolean back = markB < 0;

        if (markA != 0) {
            // Steps of markB / 24 spread the change over about 24 calls. For example, markB 100
            // gives a step of 4, and a change below 24 moves by 1 per call in its own direction.
            int step = markB / 24;

            if (step == 0) {
                step = (back ? -1 : 1);
            }

            // A step that would reach or pass zero is replaced by the remainder. For example,
            // markA 6 with step 4 moves 4 and leaves 2, then moves 2 and ends at 0.
            if ((!back && markA - step > 0)
                    || (back && markA - step < 0)) {
                rankingPoints += step;
                markA -= step;
            } else {
                rankingPoints += markA;
                markA = 0;
            }
        } else {
            // The screen can be left only once the change is used up and every shown value has
            // reached its target.
            boolean ready = true;

            for (int i = 0; i < 5; i++) {
                if (shownLevels[i] != currentLevels[i]) {
                    ready = false;
                }
            }

            if (ready && (keyState & 0x50020) != 0) {
                setStackTop(EKS_FORCE_GAME);
            }
        }

        for (int i = 0; i < 5; i++) {
            // Shown values rise by at most 3 per call, and one already within 3 of its target, or
            // above it, is set to it at once.
            if (shownLevels[i] + 3 >= currentLevels[i]) {
                shownLevels[i] = currentLevels[i];
            } else {
                shownLevels[i] = shownLevels[i] + 3;
            }
        }
    }

    /**
     * Draws the progress panels with their bars.
     */
    private static void drawStatusPanel() {
        int i = 6;
        int titleH = barFont.frameSize(9);
        int barW = barFont.frameSize(8);

        // The same readiness test as in animateScroll, so option 3 is offered only when a key can
        // leave the screen.
        boolean ready = (markA == 0);

        int lineHeight = barFont.frameHeight(69);
        int halfLineHeight = barFont.frameHeight(12);

        int width = 126;
        int nextLevel = 0;

        drawFilledRect(screenGraphics, 0, 0, 0, 128, 116);

        int currentRank = rankForPoints(rankingPoints);

        int rangeMin = pointsForRank(currentRank);
        int rangeMax = pointsForRank(currentRank - 1);

        drawPanel(1, 3, width, 38, -1);
        textFont.drawString(screenGraphics, inputText, 64, 3 + (lineHeight >> 1), 3);

        drawRows(3, lineHeight + 3 + 2, width - 4, 9, 1, 3, 3350455);

        nextLevel = lineHeight + 3 + 1 + 4;

        String levelListStr = getString(0, 82) + " " + markA;
        textFont.drawString(screenGraphics, levelListStr, 7, nextLevel, i);

        nextLevel += 10;

        if (currentRank > 1) {
            // Bar length is the share of the way from rangeMin to rangeMax. For example, a frame
            // size of 50 and rankingPoints 150 between 100 and 200 gives 49 * 50 / 100 = 24 pixels.
            // It is skipped at rank 1, which has no higher rank to measure against.
            int barProgress = (titleH - 1) * (rankingPoints - rangeMin) / (rangeMax - rangeMin);
            barFont.paintFramePart(screenGraphics, 9, barProgress, 7, nextLevel - (halfLineHeight >> 1));
        }

        nextLevel += 10;

        levelListStr = getString(0, 83) + ": " + (currentRank) + "/" + 200;
        textFont.drawString(screenGraphics, levelListStr, 7, nextLevel, i);

        drawPanel(1, 43, width, 59, -1);
        textFont.drawString(screenGraphics, inputText, 64, 43 + (lineHeight >> 1), 3);

        drawRows(3, lineHeight + 43 + 2, width - 4, 9, 1, 5, 3350455);

        nextLevel = lineHeight + 43 + 1 + 4;

        short start = 0;
        short end = 0;

        for (int j = 0; j < 5; j++) {
            if (shownLevels[j] != currentLevels[j]) {
                ready = false;
            }

            int bi = bandOf(shownLevels[j]);

            // Band 5 has no upper threshold and band -1 no lower one, so they get no bar and start
            // and end keep their old values.
            if (bi > 0 && bi != 5) {
                start = itemCosts[bi - 1];
                end   = itemCosts[bi];
            }

            StringBuffer s = new StringBuffer(labels3[j])
                    .append(" ")
                    .append(getString(0, 84))
                    .append(" ")
                    .append(bi)
                    .append("/5");

            textFont.drawString(screenGraphics, s.toString(), 7, nextLevel + 1, i);

            if (bi > 0 && bi != 5) {
                // Same proportional fill as above, measured within the entry's band thresholds.
                int w = (barW - 1) * (shownLevels[j] - start) / (end - start);
                barFont.paintFramePart(screenGraphics, 8, w, 72, nextLevel + 1 - (halfLineHeight >> 1));
            }

            nextLevel += 10;
        }

        drawOptions(-1, ready ? 3 : -1, true);
    }

    static void refresh(boolean arg) {
        refreshWith(arg, false);
    }

    /**
     * Applies the result of the current tile and returns to screen 26.
     */
    private static void refreshWith(boolean forceResetStage, boolean fromStage7) {
        byte n;
        // Only tiles below 23 produce a bonus, and it becomes the pending change that
        // animateScroll adds.
        if ((n = dataRows[mapCol][tileIndex]) < 23) {
            markA = computeBonus();
        }

        clampHealth(cursorBlink);
        advanceMap();

        // A forced reset returns to screen 26 without restarting the sound.
        if (!forceResetStage) {
            stopCurrentSound();
            playSound(0, false);
        }

        // gotoScreen may go through screen 61 first, while setStackTop switches at once.
        if (fromStage7) {
            gotoScreen(26);
        } else {
            setStackTop(26);
        }

        // Records 4 and 5 are reset after every return to screen 26.
        resetRecord(4);
        resetRecord(5);
    }

    /**
     * Bonus for the last result: a loss uses the loss count, a win a fixed entry.
     */
    private static int computeBonus() {
        int n = 7;

        // A loss reads entry 7 + roundIndex, a win entry 10, and any other matchResult value gives
        // no bonus. For example, a stage 2 loss after one win reads stageData[2 * 11 + 8] =
        // stageData[30] and returns ten times it.
        if (matchResult == -1) {
            n += roundIndex;
        } else if (matchResult == 1) {
            n += 3;
        } else {
            n = -1;
        }

        if (n != -1) {
            return 10 * stageData[currentStage * 11 + n];
        }
        return 0;
    }

    static void fillScreenRect(int color, int x, int y, int width, int height) {
        screenGraphics.setColor(color);
        screenGraphics.fillRect(x, y, width, height);
    }

    /**
     * Switches to the given screen; without extendedFlag it goes through screen 61 first.
     */
    private static void gotoScreen(int screen) {
        if (!extendedFlag) {
            // The grayed back buffer and the target stored in lastKey are left for screen 61 to
            // use when it moves on.
            grayscaleBackBuffer();
            lastKey = screen;
            setStackTop(61);
            return;
        }

        setStackTop(screen);
    }

    /**
     * Draws the list of entries and the cursor next to the current one.
     */
    private static void drawList(int x, int y, int width, int count) {
        int slotH = bgSprite.frameWidth(23);
        int slotW = bgSprite.frameHeight(23);

        textFont.setPalette(0);

        // The y argument is replaced: the list always starts at 24.
        y = 24;

        final int c = 0;
        for (int i = 0; i < count + c; i++) {
            String label = buildLabel(bracketTeams[i], bracketColors[i][0], bracketColors[i][1]);

            bgSprite.paintFrame(screenGraphics, 23, 10, y, 0);
            if (label != null) {
                textFont.drawString(
                        screenGraphics,
                        label.toUpperCase(),
                        10 + (slotH >> 1),
                        y + (slotW >> 1),
                        3
                );
            }

            // The cursor's y offset depends on the entry's position. In single mode odd entries
            // sit 9 pixels lower. In isDoubles mode entries come in pairs, and the offset also
            // depends on whether playerSlot / 2 is odd. For example, playerSlot 3 in single mode
            // gives y - 2 + 9 + slotW / 2.
            if (i == playerSlot) {
                int movedY = y - 2;

                if (!isDoubles()) {
                    if (playerSlot % 2 == 1) {
                        movedY += 9 + slotW / 2;
                    } else {
                        movedY += slotW / 2;
                    }
                } else {
                    if ((playerSlot / 2) % 2 == 1) {
                        if (playerSlot % 2 == 1) {
                            movedY += 9;
                        } else {
                            movedY += slotW + 9;
                        }
                    } else {
                        if (playerSlot % 2 == 1) {
                            movedY--;
                        } else {
                            movedY += slotW;
                        }
                    }
                }

                layerL.setPosition(slotH + 10 - 56, movedY);
            }

            if (isDoubles() && i % 2 != 1) {
                y += slotW + 1;
            } else {
                y += slotW + 1;
            }
        }

        textFont.setPalette(0);
    }

    /**
     * Whether any result is set in the given round.
     */
    private static boolean hasBits(int row) {
        // recordRound calls this to see whether the round's other matches still need deciding.
        for (int i = 0; i < bracketScores[row].length; i++) {
            if (bracketScores[row][i] != 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Clears all results and the bracket progress.
     */
    private static void resetState() {
        // startGame clears the remaining bracket fields and the slots.
        for (int i = 0; i < bracketScores.length; i++) {
            for (int j = 0; j < bracketScores[i].length; j++) {
                bracketScores[i][j] = 0;
            }
        }

        roundIndex = 0;
        choiceActive = false;
        matchResult = 0;
        cursorBlink = 0;
    }

    /**
     * Records a match result; the other matches of an unplayed round are decided at random
     * weighted by their scores.
     */
    static void recordRound(int scoreA, int scoreB) {
        int row;

        // Only the first result of a round decides the other matches in that round.
        if (!hasBits(row = currentRound())) {
            int slotRow = row;

            for (int col = 0; col < bracketScores[slotRow].length; col += 2) {
                int left = 0;
                int right = 0;
                // resolveWinner gives each side's index in the first round; in isDoubles mode each
                // side is two cards, at the doubled index and the next one.
                int cardA = resolveWinner(slotRow, col);
                int cardB = resolveWinner(slotRow, col + 1);

                if (isDoubles()) {
                    cardA <<= 1;
                    cardB <<= 1;
                }

                int scoreLeft    = 0 + computeScore(bracketTeams[cardA], bracketColors[cardA][0] != -1);
                int scoreRight   = 0 + computeScore(bracketTeams[cardB], bracketColors[cardB][0] != -1);

                if (isDoubles()) {
                    scoreLeft += computeScore(bracketTeams[cardA + 1], bracketColors[cardA + 1][0] != -1);
                    scoreRight += computeScore(bracketTeams[cardB + 1], bracketColors[cardB + 1][0] != -1);
                }

                // Each side wins with a chance that grows with its share of the summed scores; for
                // example, 30 against 10 favours the left side about three to one.
                if (randomRange(0, scoreLeft + scoreRight) < scoreLeft) {
                    bracketScores[slotRow][col] = 2;
                } else {
                    bracketScores[slotRow][col + 1] = 2;
                }
            }
        }

        // The player's own match is then overwritten with the real scores, including any entry the
        // random pass set.
        int slot = slotIndex(row);
        bracketScores[row][slot] = (byte) scoreA;
        bracketScores[row][pairedIndex(slot)] = (byte) scoreB;

        if (scoreA > scoreB) {
            matchResult = 1;
            roundIndex++;

            // roundIndex has already been raised, so this is the round of the next match.
            int nextRow = currentRound();
            int opposite = 3 - phaseCount();

            // When wins remain and the next match falls on the first round of a phase, a new
            // bracket begins: the player gets a new random slot and the slots are assigned again.
            if (roundIndex < roundCount && nextRow == opposite) {
                readSlot(colorTable, playerSlot);

                if (isDoubles()) {
                    readSlot(intBufferC, pairedIndex(playerSlot));
                }

                resetSlots();

                // The new slot is drawn from 0 to levelBit(phaseCount()) - 1.
                playerSlot = randomRange(0, levelBit(phaseCount()) - 1);

                writeSlot(colorTable, playerSlot);

                if (isDoubles()) {
                    writeSlot(intBufferC, pairedIndex(playerSlot));
                }

                phasesDone++;

                assignSlots(levelBit(phaseCount()),
                        -1,
                        -1);

                if (endFlag) {
                    loadTileStats();
                }
            }
        } else {
            matchResult = -1;
        }

        // In endFlag mode the result is added to the byteD totals shown on page 31 and to
        // cursorBlink, and the method returns before records 6 and 7 are touched.
        if (endFlag) {
            byteD[2] = (byte) (byteD[2] + scoreA);
            byteD[3] = (byte) (byteD[3] + scoreB);
            byteD[4] = (byte) (byteD[4] + GameState.objectPool[2][0] + GameState.objectPool[6][0]);
            byteD[5] = (byte) (byteD[5] + GameState.objectPool[9][0]);
            cursorBlink += GameState.tickCount;

            transferRecord(true, 3);
            transferRecord(true, 4);

            resetRecord(5);

            return;
        }

        transferRecord(true, 6);
        resetRecord(7);
    }

    /**
     * Resets the bracket progress for the given number of wins to reach.
     */
    private static void startGame(int rounds) {
        roundCount = rounds;
        roundIndex = 0;
        phasesDone = 0;
        playerSlot = -1;
        // roundsPerPhase must be set before currentRound or phaseCount runs, since both divide by
        // it.
        roundsPerPhase = (isDoubles()) ? 2 : 3;

        for (int i = 0; i < teamUsed.length; i++) {
            teamUsed[i] = 0;
        }

        resetSlots();
    }

    /**
     * Draws one round of the bracket, then the following rounds to its right.
     */
    private static void drawBars(int startX, int startY, int width, int height, byte[][] grid, int row, int colorA, int colorB) {
        int pad1 = 0;
        int pad2 = 0;
        int pad3 = 0;
        int rightX = startX + width;
        int last = grid[row].length - 1;
        int deltaA;
        int half = ((deltaA = height / last) + 1) >> 1;
        int pad4 = 0;
        int pad5 = 0;

        for (int idx = 0; idx <= last; idx += 2) {
            // The winner's line is drawn in colorB
            int colorTop = colorA, colorBottom = colorA;
            // Equal entries, an unplayed match for example, leave both lines in colorA.
            if (grid[row][idx] > grid[row][idx + 1]) {
                colorTop = colorB;
            } else if (grid[row][idx] < grid[row][idx + 1]) {
                colorBottom = colorB;
            }

            // Each pair takes two of the last equal gaps of the height, and its lines meet at mid
            // on the right edge.
            int y1 = startY + (idx * height) / last;
            int y2 = startY + ((idx + 1) * height) / last;
            int mid = (y1 + y2) >> 1;

            screenGraphics.setColor(colorTop);
            screenGraphics.drawLine(startX, y1, rightX, y1);

            screenGraphics.drawLine(rightX, y1, rightX, mid);

            screenGraphics.setColor(colorBottom);
            screenGraphics.drawLine(startX, y2, rightX, y2);
            screenGraphics.drawLine(rightX, y2, rightX, mid);

            int curRow = currentRound();
            int curSlot = slotIndex(row);

            // Remember where the last won match ends
            if (row == curRow - 1
                    && ((idx == curSlot && colorTop == colorB)
                    || (idx + 1 == curSlot && colorBottom == colorB))) {
                final int markX = startX + width;
                final int markY = mid;

                counts[0] = markX;
                counts[1] = markY;
            }

            // Animate the current match, horizontally first, then vertically
            if (row == curRow && (idx == curSlot || idx + 1 == curSlot)) {
                screenGraphics.setColor(colorB);

                if (pageIndex < width) {
                    screenGraphics.drawLine(startX, y2, startX + pageIndex, y2);
                    screenGraphics.drawLine(startX, y1, startX + pageIndex, y1);
                } else {
                    int clipH = pageIndex - width;
                    if (clipH >= half) {
                        clipH = half;
                    }

                    screenGraphics.drawLine(startX, y2, rightX, y2);
                    screenGraphics.drawLine(rightX, y2, rightX, y2 - clipH);
                    screenGraphics.drawLine(startX, y1, rightX, y1);
                    screenGraphics.drawLine(rightX, y1, rightX, y1 + clipH);
                    if (clipH == half) {
                        choiceActive = true;
                    }
                }
            }
        }

        // A two-entry row is the final; only the winner's line beyond it is drawn, and the
        // recursion stops.
        if (last == 1) {
            screenGraphics.setColor(colorA);
            final int midY = startY + (height >> 1);
            screenGraphics.drawLine(rightX, midY, rightX + width, midY);
        } else {
            // The next round starts half a gap lower and is one gap shorter, so its lines meet the
            // mids of this round's pairs. For example, height 70 with last 7 continues at an
            // offset of 5 with height 60.
            drawBars(rightX, startY + ((height * 1) / (last << 1)), width,
                    (height * (last - 1)) / last, bracketScores, row + 1, colorA, colorB);
        }
        // pageIndex rises once for each round drawn, so a full bracket advances the animation
        // several steps per frame.
        pageIndex++;
    }

    private static int slotIndex(int level) {
        // The shift is (level - first round) + 1 in isDoubles mode, else + 0, because + binds
        // tighter than >>. With first round 0, level 1 and playerSlot 5, single mode gives 5 >> 1
        // = 2.
        return playerSlot >> (level - (3 - phaseCount()))
                + (isDoubles() ? 1 : 0);
    }

    /**
     * Follows the winners back to the first round and returns the entry's index there.
     */
    private static int resolveWinner(int level, int index) {
        if (level == 3 - phaseCount()) {
            return index;
        }
        // Each entry at a level comes from the pair at twice its index one level down; ties go to
        // the even index. For example, level 2 index 1 checks entries 2 and 3, and then 6 and 7 or
        // 4 and 5.
        int next = index << 1;

        if (bracketScores[level - 1][next] < bracketScores[level - 1][next + 1]) {
            next++;
        }

        return resolveWinner(level - 1, next);
    }

    private static int currentRound() {
        // Rounds in a phase are numbered so that it ends at round 3 - 1. For example,
        // roundsPerPhase 3 and roundCount 5 with roundIndex 1 gives 0 + 1 = 1, and roundIndex 4
        // gives 1 + 1 = 2.
        return 3 - phaseCount() + roundIndex % roundsPerPhase;
    }

    private static int phaseCount() {
        // Whole phases have roundsPerPhase rounds and the last phase has the remainder; with
        // roundCount 5 and roundsPerPhase 3, phaseCount is 3 while roundIndex is below 3, then 2.
        if (roundIndex / roundsPerPhase < roundCount / roundsPerPhase) {
            return roundsPerPhase;
        }
        return roundCount % roundsPerPhase;
    }
}
