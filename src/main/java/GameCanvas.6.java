/*
 * Draws the game's heads-up display, its text labels and its menu entry points onto the shared
 * screenGraphics, which must be set before any draw method runs, using a 128-pixel-wide layout.
 * loadStrings decodes packed string data into decodedStrings, which getString and getStrings then
 * read. setBannerState starts either the score banner or the rolling three-digit countdown,
 * updateBanner advances both once per tick, and drawHud renders them. GameState.score serves as
 * the tick clock for every timed effect here. addSpeechBubble fills one of eight floating-text
 * slots, which updateSpeechBubbles then draws and ages out.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] actionKeysA = {265, 273};
    private static int[] actionKeysB = {266, 275};
    private static int[] actionKeysC = {267, 277};
    private static short[] hitBoxes = {88, 27, 175, 85, 16, 29, 84, 29, 82, 29, 105, 35, 90, 29, 40, 82, 81, 19, 109, 18, 91,
            23};
    static byte[][] byteGridC;
    private static String[] textTable;
    private static byte[][] byteGridE;
    private static int animationTimer = 0;
    private static int animOffsetX = 0;
    static Graphics screenGraphics;
    static int[] intBufferC;
    static TextRenderer font;
    private static TextRenderer bigFont;
    static TextRenderer textFont;
    static TextRenderer fontBold;
    static TextRenderer frameFont;
    static TextRenderer barFont;
    public static long startTime;
    static GameState gameState;
    static LevelData levelData;
    static int[] options;
    private static String[][] hudLabels;
    static int menuTransition;
    private static byte screenMode;
    private static Object[] objectPool;
    static int frameTick;
    private static int[] menuIds;
    private static int cursorMode;
    static int menuDepth;
    /**
     * Per-category packed string bytes. They are held only while loadStrings decodes them, then
     * released.
     */
    private static byte[][] rawData;
    /**
     * Per-category end offsets into rawData. Each entry points one past its string's terminator,
     * and they are held only during decoding.
     */
    private static short[][] stringEnds;
    /**
     * Decoded strings by category and index. These are the only string data kept after loading.
     */
    static String[][] decodedStrings;
    private static int bannerStartTick;
    private static int bannerDuration;
    static boolean bannerActive;
    private static int bannerOffset;
    private static boolean countdownActive;
    private static int countdownPhase;
    /**
     * Target value, at most three digits, that the countdown rolls up to. startCountdown sets it
     * and digitAt reads it.
     */
    private static int countdownTarget;
    /**
     * Value currently shown by drawCountdown while the countdown rolls.
     */
    static int countdownValue;
    /**
     * Number of updateCountdown calls between digit increments. Phase 1 sets it to 1, so a digit
     * advances on every call.
     */
    private static int countdownStep;
    private static int countdownCounter;
    /**
     * Current digits of the countdown: index 0 is hundreds, 1 is tens, 2 is ones.
     */
    private static int[] countdownDigits;
    private static int countdownStartTick;
    private static int countdownDuration;
    static boolean countdownShown;
    private static int countdownFade;
    private static String[] bubbleTexts;
    private static TextRenderer[] bubbleFonts;
    /**
     * Eight speech-bubble slots, each holding {x, y, duration, start tick, style}, with x and y in
     * world coordinates.
     */
    private static int[][] bubbleSlots;
    private static int menuState;
    private static Image backBuffer;
    static TextRenderer[] screenArray;
    private static int[][] paletteRanges;
    private static int[] optionRows;
    static boolean extendedFlag;
    static boolean endFlag;
    private static int menuScroll;
    private static int menuCursor;
    private static byte[] skillLevels;

    /**
     * Point 2 lies straight above the centre at a distance of 3*data[0]. The other four points use
     * fixed x:y ratios of 59:81 and 81:30 scaled by 15*data[k]/500, all in integer division. For
     * example, data[3]=10 gives x0 = cx + 1770/100... precisely 150*59/500 = 17 and y0 = cy + 24.
     */
    private static void drawPolygon(byte[] data, int index, int cx, int cy, int faceColor) {
        int x0 = cx + (15 * data[3]) * 59 / 500;
        int y0 = cy + (15 * data[3]) * 81 / 500;
        int x1 = cx - (15 * data[2]) * 59 / 500;
        int y1 = cy + (15 * data[2]) * 81 / 500;
        int x2 = cx;
        int y2 = cy - (15 * data[0]) / 5;
        int x3 = cx + (15 * data[4]) * 81 / 500;
        int y3 = cy - (15 * data[4]) * 30 / 500;
        int x4 = cx - (15 * data[1]) * 81 / 500;
        int y4 = cy - (15 * data[1]) * 30 / 500;
        // Only for this exact colour value, the pentagon is first filled in gray as a fan of three
        // triangles from point 0, before the outline is drawn over it.
        if (1613039 == faceColor) {
            screenGraphics.setColor(131, 131, 131);
            fillTriangle(screenGraphics, x0, y0, x3, y3, x2, y2);
            fillTriangle(screenGraphics, x0, y0, x2, y2, x4, y4);
            fillTriangle(screenGraphics, x0, y0, x4, y4, x1, y1);
        }
        screenGraphics.setColor(faceColor);
        // The outline visits the points in the order 0, 3, 2, 4, 1 and closes back at 0.
        screenGraphics.drawLine(x0, y0, x3, y3);
        screenGraphics.drawLine(x3, y3, x2, y2);
        screenGraphics.drawLine(x2, y2, x4, y4);
        screenGraphics.drawLine(x4, y4, x1, y1);
        screenGraphics.drawLine(x1, y1, x0, y0);
    }

    /**
     * The corners, edges and sides are glyphs 69 to 75 of frameFont, laid against the fixed screen
     * edges at x=1 and x=126/127. Only drawY and boxH position the frame.
     */
    private static void drawFrame(int drawX, int drawY, int boxW, int boxH, int bgColor) {
        int borderLeft = frameFont.glyphWidth(69);
        int borderTop = frameFont.glyphHeight(69);
        int borderRight = frameFont.glyphWidth(74);
        int borderBottom = frameFont.glyphHeight(74);

        frameFont.glyphHeight(72);
        frameFont.glyphWidth(73);

        // Draw corners
        frameFont.drawGlyph(screenGraphics, 69, 1, drawY, 0);
        frameFont.drawGlyph(screenGraphics, 70, 127 - borderLeft, drawY, 0);
        frameFont.drawGlyph(screenGraphics, 74, 1, drawY + boxH - borderBottom, 0);
        frameFont.drawGlyph(screenGraphics, 75, 127 - borderRight, drawY + boxH - borderBottom, 0);

        // Draw top border
        int topWidth = 126 - (borderLeft << 1);
        int tileW = frameFont.glyphWidth(71);
        int posX = borderLeft + 1;
        int posY = drawY;
        // Tiles are laid left to right. Once the remaining width fits within one tile, the last
        // tile is drawn flush against the right corner, so it may overlap the previous tile rather
        // than leave a gap. For example, borderLeft 5 and tile width 8 put the final tile at
        // x=114.
        while (topWidth > 0) {
            frameFont.drawGlyph(screenGraphics, 71, posX, posY, 0);
            topWidth -= tileW;
            if (topWidth <= tileW) {
                frameFont.drawGlyph(screenGraphics, 71, 127 - tileW - borderLeft, posY, 0);
                break;
            } else {
                posX += tileW;
            }
        }

        // Draw side borders
        int midHeight = boxH - borderTop - borderBottom;
        int tileH = frameFont.glyphHeight(72);
        posY = drawY + borderTop;
        // If boxH leaves no height between the corners, this loop draws no side tiles. Otherwise
        // the last tile is aligned to sit just above the bottom corners.
        while (midHeight > 0) {
            frameFont.drawGlyph(screenGraphics, 72, 1, posY, 0); // Left side
            frameFont.drawGlyph(screenGraphics, 72, 126, posY, 0); // Right side
            midHeight -= tileH;
            if (midHeight <= tileH) {
                int finalY = drawY + boxH - tileH - borderBottom;
                frameFont.drawGlyph(screenGraphics, 72, 1, finalY, 0);
                frameFont.drawGlyph(screenGraphics, 72, 126, finalY, 0);
                break;
            } else {
                posY += tileH;
            }
        }

        // Draw bottom border
        int bottomWidth = 126 - (borderRight << 1);
        int bottomTileW = frameFont.glyphWidth(73);
        posX = borderRight + 1;
        posY = drawY + boxH - 1;
        // Bottom tiles are drawn on the frame's last row, drawY + boxH - 1, and finish flush
        // against the right corner just as the top row does.
        while (bottomWidth > 0) {
            frameFont.drawGlyph(screenGraphics, 73, posX, posY, 0);
            bottomWidth -= bottomTileW;
            if (bottomWidth <= bottomTileW) {
                frameFont.drawGlyph(screenGraphics, 73, 127 - bottomTileW - borderRight, posY, 0);
                return;
            } else {
                posX += bottomTileW;
            }
        }
    }

    /**
     * Each row is a filled 122x9 strip at x=3, spaced 10 pixels apart starting at drawY.
     */
    private static void drawBars(int drawX, int drawY, int width, int height, int style, int rows, int color) {
        for (int i = 0; i < rows; i++) {
            drawFilledRect(screenGraphics, color, 3, drawY + i * 10, 122, 9);
        }
    }

    /**
     * Wraps the text to 118 pixels and sizes a full-width strip from the layout's results. A y of
     * -1 centres the strip vertically in the 116-pixel area. The text is then drawn centred at
     * x=64, halfway down the strip.
     */
    private static void drawCenteredLabel(String text, int y, int x, int unused, int baseIndex) {
        TextRenderer f = font;
        f.layout(text, 118);
        int height = 6 + TextRenderer.lineHeight * (f.width + f.height());
        if (y == -1) y = (116 - height) >> 1;
        drawFilledRect(screenGraphics, 2185236, 0, y, 128, height);
        f.drawTextBox(screenGraphics, text, 64, y + (height >> 1), 3, 128, false);
    }

    /**
     * Accepts either an explicit offset index or, when indices is null, builds offsets by scanning
     * for zero terminators. For example, data "AB\0C\0" yields offsets 3 and 5, which decode to
     * "AB" and "C". Each "#$" pair is then turned into a double quote.
     */
    static void loadStrings(int category, byte[] data, byte[] indices) {
        rawData[category] = data;

        if (indices != null) {
            // The first two bytes hold the entry count, followed by 16-bit end offsets
            int entryCount = indices[0] & 0xff | (indices[1] & 0xff) << 8;
            stringEnds[category] = new short[entryCount];

            int k = 2;
            for (int entry = 0; entry < entryCount; entry++) {
                stringEnds[category][entry] =
                        (short) ((indices[k++] & 0xff) + ((indices[k++] & 0xff) << 8));
            }
        } else {
            int len = 0;
            for (int n = 0; n < rawData[category].length; n++) {
                if (rawData[category][n] == '\0') ++len;
            }
            stringEnds[category] = new short[len];
            int next = 0;

            for (int j = 0; j < rawData[category].length; j++) {
                if (rawData[category][j] == '\0') {
                    stringEnds[category][next++] = (short) (j + 1);
                }
            }
        }
        // decodeString reads rawData and stringEnds, so these must stay set until the loop
        // below finishes. Only then are they released.
        int count = stringEnds[category].length;

        decodedStrings[category] = new String[count];
        for (int i = 0; i < count; i++) {
            String str = decodeString(category, i);
            // Replace each "#$" with a double quote
            int index = str.indexOf("#$");
            if (index < 0) {
                decodedStrings[category][i] = str;
            } else {
                StringBuffer buffer = new StringBuffer();
                int from = 0;
                for (; index >= 0; index = str.indexOf("#$", from)) {
                    buffer.append(str.substring(from, index));
                    buffer.append("\"");
                    from = index + "#$".length();
                }
                buffer.append(str.substring(from));
                decodedStrings[category][i] = buffer.toString();
            }
        }

        // Free the loaded string data
        rawData[category] = null;
        stringEnds[category] = null;
    }

    static void unloadStrings(int category) {
        stringEnds[category] = null;
        rawData[category] = null;
        decodedStrings[category] = null;
    }

    /**
     * Entry i spans from the end offset of entry i-1 (or 0 for the first) up to its own end offset
     * minus one, which excludes the terminator. An out-of-range index or an empty entry yields "".
     */
    private static String decodeString(int category, int index) {
        if (index < 0 || index >= stringEnds[category].length) {
            return "";
        }

        int start = (index == 0) ? 0 : (stringEnds[category][index - 1] & 0xFFFF);
        int length = (stringEnds[category][index] & 0xFFFF) - start - 1;

        if (length == 0) {
            return "";
        }
        try {
            String decoded = new String(rawData[category], start, length, "UTF-8");
            return decoded;
        } catch (Exception e) {
            // If UTF-8 decoding throws, the bytes are decoded again with the platform default
            // encoding.
            return new String(rawData[category], start, length);
        }
    }

    static void clearStrings(int category, int startIndex, int endIndex) {
        if (endIndex == -1) {
            endIndex = startIndex;
        }
        for (int i = startIndex; i <= endIndex; i++) {
            decodedStrings[category][i] = null;
        }
    }

    /**
     * Returns null rather than throwing when no table at all, or not this category, is loaded.
     */
    static String getString(int category, int index) {
        return decodedStrings != null && decodedStrings[category] != null ? decodedStrings[category][index] : null;
    }

    /**
     * first and last are inclusive indices. For example, getStrings(0, 3, 5)
     * returns entries 3, 4 and 5.
     */
    private static String[] getStrings(int category, int first, int last) {
        String[] strings = new String[last - first + 1];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = getString(category, i + first);
        }
        return strings;
    }

    /**
     * Prepends zeros until the decimal text reaches count characters, and never truncates it. For
     * example, padLeft(42, 5) gives "00042" and padLeft(12345, 3) gives "12345".
     */
    public static String padLeft(int original, int count) {
        String paddedString = Integer.toString(original);
        int padCount = count - paddedString.length();
        for (int i = 0; i < padCount; i++) {
            paddedString = "0" + paddedString;
        }
        return paddedString;
    }

    /**
     * Inserts a space before every group of three digits counted from the right. For 1234567 the
     * remainder (7 - pos) % 3 equals 1 at pos = 0 and pos = 3, giving "1 234 567".
     */
    public static String formatThousands(int i) {
        String digits = Integer.toString(i < 0 ? -i : i);
        StringBuffer stringBuffer = new StringBuffer();
        if (i < 0) {
            stringBuffer.append('-');
        }
        for (int pos = 0; pos < digits.length(); pos++) {
            stringBuffer.append(digits.charAt(pos));
            int remainder = (digits.length() - pos) % 3;
            if (remainder == 1 && pos != digits.length() - 1) {
                stringBuffer.append(' ');
            }
        }
        return stringBuffer.toString();
    }

    /**
     * State 0 starts the rolling countdown with the given delay. State 1 shows the score banner,
     * whose fade-out begins duration ticks after now.
     */
    static void setBannerState(int state, int duration) {
        switch (state) {

            case 0:
                startCountdown(duration);
                return;

            case 1:
                bannerStartTick = GameState.score;
                bannerActive = true;
                // An offset of -1 means the banner has not started fading yet.
                bannerOffset = -0x01;
                bannerDuration = duration;
                break;

            default:
                break;
        }
    }

    /**
     * The countdown is advanced here on every screen except state 1. The banner then fades by 5
     * per tick once its duration has passed, reaching 0 and switching off 20 ticks later.
     */
    static void updateBanner() {
        if (GameState.screenState != 1) {
            updateCountdown();
        }

        if (bannerActive) {
            int end = bannerStartTick + bannerDuration;
            if (GameState.score > end) {
                int elapsed = GameState.score - end;
                bannerOffset = 100 - (elapsed) * 5;
                if (bannerOffset <= 0) {
                    bannerActive = false;
                }
            }
        }
    }

    static void drawHud() {
        if (GameState.screenState != 11 && countdownShown) {
            drawCountdown();
        }

        if (bannerActive) {
            // Short mode builds both titles from string category 0, entries 14 and 12 or 14 and
            // 11. Otherwise the two panels supply their own titles.
            String labelA = GameState.useShortLabels ? getString(0, 14) + " " + getString(0, 12) : GameState.activePanel.title();

            String labelB = GameState.useShortLabels ? getString(0, 14) + " " + getString(0, 11) : GameState.secondaryPanel.title();

            int[] valuesA = new int[GameState.boardCount];
            int[] valuesB = new int[GameState.boardCount];
            for (int i = 0; i < GameState.boardCount; i++) {
                if (GameState.gridData[i][0] != 0 || GameState.gridData[i][1] != 0) {
                    valuesA[i] = GameState.gridData[i][0];
                    valuesB[i] = GameState.gridData[i][1];
                }
            }

            // cellValues stores two bytes per cell, with a row stride of 26 bytes. For example,
            // row 2, column 3 reads indexes 58 and 59.
            byte g = GameState.cellValues[(GameState.cursorRow << 1) * 13 + (GameState.cursorCol << 1)];
            byte h = GameState.cellValues[(GameState.cursorRow << 1) * 13 + (GameState.cursorCol << 1) + 1];

            String statusA;
            String statusB;
            if (!GameState.isNumericMode()) {
                statusA = statusB = GameState.symbols[3];
                // If either value is 4 or more, both sides show symbols[3], except that the
                // strictly greater side shows string 57 of category 2. A tie keeps both sides at
                // symbols[3].
                if (g >= 4 || h >= 4) {
                    String leadText = getString(2, 57);
                    if (g > h) {
                        statusA = leadText;
                        statusB = GameState.symbols[3];
                    } else if (g < h) {
                        statusA = GameState.symbols[3];
                        statusB = leadText;
                    }
                } else {
                    statusA = GameState.symbols[g];
                    statusB = GameState.symbols[h];
                }
            } else {
                statusA = Integer.toString(g);
                statusB = Integer.toString(h);
            }

            boolean p0Turn = GameState.currentPanel.leftAligned;
            boolean p1Turn = !p0Turn;

            // The two panels sit at y=4 and y=16, with the highlight going to whichever side the
            // current panel's leftAligned flag selects.
            drawScorePanel(labelA, valuesA, statusA, p0Turn, 4);
            drawScorePanel(labelB, valuesB, statusB, p1Turn, 16);
        }
    }

    /**
     * Draws a row 11 pixels high: a 70-wide title box at x=2, then one 10-wide box per value with
     * a 1-pixel gap, then an 18-wide white status box. With two values the boxes start at 73 and
     * 84, and the status box at 95.
     */
    private static void drawScorePanel(String title, int[] values, String status, boolean highlight, int childIndex) {
        final int LABEL_W = 70;
        final int ROW_H = 11;
        final int mainTextColor = 0xFFFFFF;

        textFont.setStyle(0);

        int y = childIndex;
        drawFilledRect(screenGraphics, 0, 2, y, LABEL_W, ROW_H);

        if (highlight) GameState.indicator.drawBox(62, 7, y + 5, 0);

        if (title == null) {
            title = "-";
        }
        textFont.drawText(screenGraphics, title.toUpperCase(), 12, y + 5, 6);

        int x = 2 + LABEL_W;
        for (int i = 0; i < values.length; i++) {
            x += 1;
            drawFilledRect(screenGraphics, 0, x, y, ROW_H - 1, ROW_H);
            textFont.drawText(screenGraphics, String.valueOf(values[i]), x + 5, y + 5, 3);
            x += ROW_H - 1;
        }

        x += 1;
        drawFilledRect(screenGraphics, mainTextColor, x, y, 18, ROW_H);

        textFont.setStyle(1);
        textFont.drawText(screenGraphics, status, x + 9, y + 5, 3);

        textFont.setStyle(0);
    }

    /**
     * Returns decimal digit digitPos of countdownTarget, counting from 1 for the ones digit. For
     * example, with 147, digitAt(1)=7, digitAt(2)=4 and digitAt(3)=1, while digitPos 0 returns 0.
     */
    private static int digitAt(int digitPos) {
        int digit = 0;
        int in = countdownTarget;

        for (int i = 0; i < digitPos; i++) {
            digit = in % 10;
            in /= 10;
        }
        return digit;
    }

    static void updateCountdown() {
        if (!countdownShown) return;
        if (countdownActive) {
            // The three digits roll in one after another, from the lowest to the highest
            switch (countdownPhase) {

                case 1: {
                    countdownPhase = 2;
                    countdownStep = 1;
                    countdownDigits[2] = 0;
                }
                break;

                // The ones digit climbs by 2 on each step, beside random tens and hundreds, until
                // it reaches or passes its target, and then snaps to it. For a target of 147 it
                // goes 0, 2, 4, 6, 8 and then settles on 7.
                case 2: {
                    countdownCounter++;
                    countdownValue =
                            randomRange(0, 9) * 100 + randomRange(0, 9) * 10 + countdownDigits[2];
                    if (countdownCounter == countdownStep) {
                        countdownCounter = 0;
                        if (countdownDigits[2] >= digitAt(1)) {

                            countdownPhase = 3;
                            countdownDigits[1] = 0;
                            countdownCounter = 0;
                            countdownDigits[2] = digitAt(1);
                        } else {
                            countdownDigits[2] += 2;
                        }
                    }
                }
                break;

                // The tens digit climbs the same way while the hundreds stay random. For 147 it
                // goes 0, 2, 4 and settles on 4.
                case 3: {
                    countdownCounter++;
                    countdownValue =
                            randomRange(0, 9) * 100 + countdownDigits[1] * 10 + countdownDigits[2];
                    if (countdownCounter == countdownStep) {
                        countdownCounter = 0;
                        if (countdownDigits[1] >= digitAt(2)) {
                            countdownPhase = 4;
                            countdownDigits[0] = 0;
                            countdownCounter = 0;
                            countdownDigits[1] = digitAt(2);
                        } else {
                            countdownDigits[1] += 2;
                        }
                    }
                }
                break;

                // The hundreds digit climbs last. Once it settles, the countdown stops and
                // countdownValue holds the exact target, 147 in this example.
                case 4: {
                    countdownCounter++;
                    countdownValue =
                            countdownDigits[0] * 100 + countdownDigits[1] * 10 + countdownDigits[2];
                    if (countdownCounter == countdownStep) {
                        countdownCounter = 0;
                        if (countdownDigits[0] >= digitAt(3)) {
                            countdownActive = false;
                            countdownCounter = 0;
                            countdownDigits[0] = digitAt(3);
                            countdownValue =
                                    countdownDigits[0] * 100 + countdownDigits[1] * 10 + countdownDigits[2];
                        } else {
                            countdownDigits[0] += 2;
                        }
                    }
                }
                break;

                default:
                    break;
            }
        }
        // Independent of the rolling digits, the readout fades 5 per tick once countdownDuration
        // ticks have passed since the start, and it hides (countdownShown false) 20 ticks after that.
        int fadeStart = countdownStartTick + countdownDuration;
        if (GameState.score > fadeStart) {
            int elapsed = GameState.score - fadeStart;
            countdownFade = 100 - (elapsed * 5);
            if (countdownFade <= 0) {
                countdownShown = false;
            }
        }
    }

    /**
     * Draws countdownValue followed by the unit label chosen by options[4], placed using the sizes of
     * barFont glyphs 2 and 3. The style is switched to 1 and then back to 0.
     */
    static void drawCountdown() {
        if (!countdownShown) return;
        int glyphW = barFont.glyphWidth(2);
        int glyphH = barFont.glyphHeight(2);
        int unitHeight = barFont.glyphHeight(3);
        textFont.setStyle(1);
        String s = hudLabels[4][options[4]];
        textFont.drawText(screenGraphics, countdownValue + "" + s, 2 + glyphW / 2,
                glyphH + 84 + unitHeight / 2 - 4, 3);
        textFont.setStyle(0);
    }

    static void startCountdown(int delay) {
        countdownStartTick = GameState.score;
        countdownShown = true;
        countdownFade = -0x01;
        countdownDuration = delay;
        // The value comes from the cursor item's position. Results up to 55555 are first scaled by
        // 3/2, then multiplied by 36/10000, and option 0 further scales that by 1000/1609. For
        // example, 40000 becomes 60000, then 216, then 134 under option 0.
        int distance = DisplayItem.computeDistance(((DisplayItem) GameState.cursorItem).x, GameState.cursorItem.y,
                ((DisplayItem) GameState.cursorItem).z, 12);
        if (distance <= 55_555) distance = (3 * distance) / 2;
        distance = (options[4] == 0) ? (distance * 36 / 10_000) * 1000 / 1609 : distance * 36 / 10_000;
        int upper = options[4] == 0 ? 154 : 249;
        int lower = options[4] == 0 ? 149 : 240;
        int cap = options[4] == 0 ? 145 : 234;
        // In this one panel state, the target is drawn at random from lower + randomRange(0, upper
        // - lower). Otherwise it is capped at 145 or 234, depending on the option.
        if (GameState.currentPanel == GameState.activePanel && extendedFlag
                && GameState.activePanel.isReady
                && GameState.activePanel.isLocked) {
            distance = lower + randomRange(0, upper - lower);
        } else if (distance > cap) {
            distance = cap;
        }
        // The digits and the displayed value are reset so that the roll starts from 000 at phase
        // 1.
        countdownTarget = distance;
        countdownValue = 0;
        countdownActive = true;
        countdownPhase = 1;
        countdownDigits[0] = 0;
        countdownDigits[1] = 0;
        countdownDigits[2] = 0;
    }

    /**
     * A slot stays visible while 0 <= elapsed < duration. A slot whose start lies in the future,
     * because of its delay, is skipped but kept, while an expired slot is cleared. Returns true
     * only when no slot drew this call.
     */
    static boolean updateSpeechBubbles() {
        int tick = GameState.score;
        boolean allDone = true;
        for (int i = 0; i < 8; i++) {
            int slotTick = bubbleSlots[i][3];
            int slotDelay = bubbleSlots[i][2];
            if (bubbleTexts[i] != null) {
                if (tick - slotTick >= slotDelay || tick - slotTick < 0) {
                    if (tick - slotTick >= 0) {
                        bubbleTexts[i] = null;
                        bubbleFonts[i] = null;
                    }
                    continue;
                }

                int x = bubbleSlots[i][0] - GameState.offsetX;
                int y = bubbleSlots[i][1] - GameState.offsetY;

                bubbleFonts[i].setText(bubbleTexts[i]);

                // During a slot's first two ticks its position is clamped to the screen and
                // written back in world coordinates, so later ticks start from an on-screen spot.
                if (tick - slotTick <= 1) {
                    x = Math.min(Math.max(TextRenderer.cellWidth / 2, x),
                            (128 - TextRenderer.cellWidth / 2));
                    bubbleSlots[i][0] = x + GameState.offsetX;
                    y = Math.min(Math.max(TextRenderer.cellHeight, y),
                            116);
                    bubbleSlots[i][1] = y + GameState.offsetY;
                }

                bubbleFonts[i].setStyle(bubbleSlots[i][4]);

                bubbleFonts[i].drawText(screenGraphics, bubbleTexts[i], x - TextRenderer.cellWidth / 2, y - TextRenderer.cellHeight, 0);

                // Moving the stored y up one pixel per call makes the text rise as it ages.
                bubbleSlots[i][1]--;
                allDone = false;
            }
        }

        return allDone;
    }

    /**
     * Takes the first empty slot, or the first whose age measured against GameState.score exceeds
     * its duration; with all eight slots live the text is dropped. The start tick is
     * GameState.score plus delay, which lets the text appear later.
     */
    static void addSpeechBubble(String label, TextRenderer font, int style, int x, int y, int duration, int delay) {
        int slotIndex = -1;
        for (int i = 0; i < 8; i++) {
            int slotTick = bubbleSlots[i][3];
            int slotDelay = bubbleSlots[i][2];
            if (bubbleTexts[i] == null || GameState.score - slotTick > slotDelay) {
                slotIndex = i;
                break;
            }
        }
        if (slotIndex < 0) return;

        bubbleTexts[slotIndex] = label;
        bubbleFonts[slotIndex] = font;
        bubbleSlots[slotIndex][0] = x;
        bubbleSlots[slotIndex][1] = y;
        bubbleSlots[slotIndex][2] = duration;
        bubbleSlots[slotIndex][3] = GameState.score + delay;
        bubbleSlots[slotIndex][4] = style;
    }

    /**
     * Does nothing until backBuffer exists. Otherwise it draws glyph 0 of the "/it" renderer onto
     * the back buffer at the origin.
     */
    private static void renderBackground() {
        if (backBuffer == null) return;

        TextRenderer renderer = loadFont("/it", false, 1, true);
        renderer.setStyle(1);
        renderer.drawGlyph(backBuffer.getGraphics(), 0, 0, 0, 0);
    }

    private static void grayscaleBackBuffer() {
        if (backBuffer == null) return;
        Graphics g = backBuffer.getGraphics();
        Image image = backBuffer;
        if (image == null || g == null) {
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // The shared TextRenderer.rgbBuffer must hold at least one row of the image's width.
        int[] rgb = TextRenderer.rgbBuffer;
        for (int row = 0; row < height; row++) {
            image.getRGB(rgb, 0, width, 0, row, width, 1);
            for (int col = 0; col < width; col++) {
                int pixel = rgb[col];
                // Luma uses weights of 30/59/11 percent. For example, (200,100,50) gives 12450/100
                // = 124, and the result is written without alpha.
                int gray = ((pixel >> 16 & 0xff) * 30 + (pixel >> 8 & 0xff) * 59 + (pixel & 0xff) * 11) / 100;
                rgb[col] = (gray << 16) + (gray << 8) + gray;
            }
            g.drawRGB(rgb, 0, width, 0, row, width, 1, false);
        }
    }

    /**
     * For menu id 40, the menu opens only on screen 2 with no dialog, or on screen 5 or 9, and
     * only when menuIndex is 31, no transition is running and the sub-index is not 8. Menu id 44
     * opens only on level 0.
     */
    private static boolean canShowMenu() {
        if (menuIds[cursorMode] == 40) {
            if (((GameState.screenState == 2 && GameState.dialog == null)
                    || GameState.screenState == 5
                    || GameState.screenState == 9)
                    && (GameState.menuIndex == 31 && menuTransition == 0 && GameState.menuSubIndex != 8)) {
                return true;
            }
        } else if (menuIds[cursorMode] == 44 && LevelData.levelIndex == 0) {
            return true;
        }
        return false;
    }

    /**
     * The new state is always stored in menuState, even when state 0 ends up showing nothing.
     */
    static void setMenuState(int newState) {
        menuState = newState;
        switch (newState) {
            case 0:
                if (canShowMenu()) {
                    commitQueuedSound();
                    menuDepth = 0;
                    createBars();
                    if (menuIds[cursorMode] == 44) {
                        // Menu 25 is pushed for id 44, menu 28 when endFlag is set, and menu 20
                        // otherwise. The last two also refresh the menu data before value 42 is
                        // pushed.
                        pushMenu(25);
                    } else if (endFlag) {
                        pushMenu(28);
                        refreshStats();
                    } else {
                        pushMenu(20);
                        refreshStats();
                    }
                    pushValue(42);
                }
                return;

            case 1:
                // Clears the 128x116 play area to black. The five panel fields are then stored as
                // bytes, which keeps only their low 8 bits, for menu 100 to use.
                drawFilledRect(screenGraphics, 0, 0, 0, 128, 116);
                createBars();
                if (GameState.activePanel != null) {
                    skillLevels[0] = (byte) GameState.activePanel.selectX;
                    skillLevels[1] = (byte) GameState.activePanel.slotT;
                    skillLevels[2] = (byte) GameState.activePanel.slotU;
                    skillLevels[3] = (byte) GameState.activePanel.slotV;
                    skillLevels[4] = (byte) GameState.activePanel.slotW;
                    pushMenu(100);
                    pushValue(42);
                }
                return;

            default:
                break;
        }
    }

    /**
     * Uses optionRows as the flags that choose which palette slots are applied.
     */
    private static int[] buildPalette(int[] inColors, byte[] indices) {
        return buildPaletteWith(inColors, indices, optionRows);
    }

    private static int[] buildPaletteWith(int[] inColors, byte[] indices, int[] flags) {
        // An array of 34 or more entries is overwritten in place. A shorter or null one is
        // replaced with a new 34-entry array that keeps the old leading colours.
        int[] outColors = inColors;
        if (inColors == null || outColors.length < 34) {
            outColors = new int[34];
            if (inColors != null) {
                System.arraycopy(inColors, 0, outColors, 0, inColors.length);
            }
        }

        outColors[0] = 16711935;
        outColors[1] = -16777216;
        outColors[32] = -3178696;
        outColors[33] = -5547502;

        // Each active slot copies paletteRanges[i][1] colours starting at index
        // paletteRanges[i][0]. Where ranges overlap, later slots overwrite earlier ones.
        for (int i = 0; i < 7; i++) {
            if (isSlotActive(i, flags)) {
                int start = paletteRanges[i][0];
                int length = paletteRanges[i][1];
                System.arraycopy(screenArray[i].sineTable(indices[i]), 0, outColors, start, length);
            }
        }
        return outColors;
    }

}
