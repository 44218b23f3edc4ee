/*
 * Static helpers for the game screens. They decode packed string tables, format numbers, draw a
 * tiled frame and translucent boxes, and draw the score HUD. They also run a digit-by-digit
 * count-up of a shot reading, drive a pool of eight drifting text popups, turn the background
 * image gray and build 34-entry color arrays. All state is static and read alongside GameScreen's
 * tick, score grid and team fields. Timed effects keep a start tick and a duration, then fade by
 * deriving an alpha that falls 5 per tick once GameScreen.tick passes the end. Call loadStrings
 * before findString, and startRound before updateCountdown and drawCountdown, which then run every
 * frame.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil extends Canvas implements Runnable {
    private static int baseSize = 50;
    private static int[] keyCodes = {264, 272};
    private static int[] frameIds = {266, 276};
    private static int[] bannerX = {267, 278};
    private static int[] altKeyCodes = {268, 280};
    private static int[] bannerY = {269, 281};
    private static int[] backKeys = {270, 284};
    static byte[] byteBuffer;
    private static byte[] spareBytes;
    static byte[][] nestedBytes;
    private static String[] labels;
    private static int frameCounter = 0;
    private static int activeCount = 0;
    private static int lastKey;
    static Graphics screenGraphics;
    static int[] colorTable;
    static int[] menuWidths;
    static SpriteFont smallFont;
    static SpriteFont textFont;
    static SpriteFont backdrop;
    private static SpriteFont barRenderer;
    private static Image backgroundImage;
    static SpriteFont dialogSprite;
    public static long startTime;
    static GameScreen gameState;
    static GameScreen2 battleState;
    static int[] playerLevels;
    static int[] levelFlags;
    private static String[][] helpLabels;
    static int fadeSteps;
    private static Object[] objectPool;
    private static final Random random;
    static int tickCount;
    private static int[] keyStates;
    private static int stateIndex;
    static int loadStep;
    static int offsetX;
    private static byte[][] imageData;
    /**
     * Per-table end markers: entry i is one past the separator that ends string i, so string i
     * runs from entry i-1 (or 0) up to entry i minus 1.
     */
    private static short[][] paletteShorts;
    static String[][] paletteStrings;
    private static int baseTick;
    private static int offsetTicks;
    private static boolean cursorActive;
    /**
     * Panel alpha on a 0-100 scale; -1 means the panel has not started fading and is drawn fully
     * opaque.
     */
    private static int hoverIndex;
    private static boolean countdownActive;
    private static int countdownPhase;
    private static int countdownTarget;
    static int displayedCount;
    private static int dragStep;
    private static int cursorIndex;
    /**
     * Animated digit places: index 0 is hundreds, 1 tens and 2 ones.
     */
    private static int[] countdownDigits;
    private static int startTick;
    private static int durationTicks;
    static boolean listDirty;
    private static int animSpeed;
    private static String[] listLabels;
    private static SpriteFont[] listSprites;
    /**
     * One row per popup slot: column 0 world x, 1 world y, 2 duration in ticks, 3 start tick, 4
     * font palette.
     */
    private static int[][] listGrid;
    private static int debugLevel;
    private static Image background;
    static boolean allowSkip;
    static SpriteFont iconRenderer;
    static SpriteFont[] iconRenderers;
    private static byte[] chunkData;
    private static byte[] overlayIconData;
    private static int[][] iconSlots;
    private static int[] defaultPalette;
    private static int[] iconOffsets;
    static boolean hasBonus;
    static boolean animDone;
    private static int cursorY2;
    private static int glyphOffset;
    static int currentDepth;
    private static boolean needsRedraw;
    static int heroClass;
    private static int frameCount;
    private static byte[] menuFlags;

    /**
     * Only n2 (top y) and n4 (height) position the box; it always spans x 47 to 192. Corners use
     * frames 69, 70, 74 and 75, and edges are tiled from frames 71 (top), 72 (sides) and 73
     * (bottom).
     */
    private static void drawBorder(final int n, final int n2, final int n3, final int n4, final int n5) {
        final int b2 = barRenderer.frameWidth(69);
        final int c4 = barRenderer.frameHeight(69);
        final int b3 = barRenderer.frameWidth(74);
        final int c5 = barRenderer.frameHeight(74);
        barRenderer.frameHeight(72);
        barRenderer.frameWidth(73);
        barRenderer.drawFrame(GameUtil.screenGraphics, 69, 47, n2, 0);
        barRenderer.drawFrame(GameUtil.screenGraphics, 70, 192 - b2, n2, 0);
        barRenderer.drawFrame(GameUtil.screenGraphics, 74, 47, n2 + n4 - c5, 0);
        barRenderer.drawFrame(GameUtil.screenGraphics, 75, 192 - b3, n2 + n4 - c5, 0);
        // top edge
        int i = 145 - (b2 << 1);
        final int b5 = barRenderer.frameWidth(71);
        int j = b2 + 47;
        while (i > 0) {
            barRenderer.drawFrame(GameUtil.screenGraphics, 71, j, n2, 0);
            i -= b5;
            // When the remaining span is no wider than one tile, a last tile is placed flush
            // against the right corner, so it overlaps the previous tile instead of leaving a gap.
            // Example with corner width 8 and tile width 10: tiles go at 55, 65 … 165, then the
            // last one at 174, ending at the corner's x of 184.
            if (i <= b5) {
                barRenderer.drawFrame(GameUtil.screenGraphics, 71, 192 - b5 - b2, n2, 0);
                break;
            }
            j += b5;
        }
        // left and right edges
        int n6 = n4 - c4 - c5;
        final int c7 = barRenderer.frameHeight(72);
        int n7 = n2 + c4;
        while (n6 > 0) {
            barRenderer.drawFrame(GameUtil.screenGraphics, 72, 47, n7, 0);
            barRenderer.drawFrame(GameUtil.screenGraphics, 72, 191, n7, 0);
            n6 -= c7;
            // The last side tile is set just above the bottom corner, the same overlap trick as
            // the top edge.
            if (n6 <= c7) {
                barRenderer.drawFrame(GameUtil.screenGraphics, 72, 47, n2 + n4 - c7 - c5, 0);
                barRenderer.drawFrame(GameUtil.screenGraphics, 72, 191, n2 + n4 - c7 - c5, 0);
                break;
            }
            n7 += c7;
        }
        // bottom edge
        int k = 145 - (b3 << 1);
        final int b6 = barRenderer.frameWidth(73);
        int l = b3 + 47;
        while (k > 0) {
            // The bottom row sits one pixel above the box's bottom line, n2 + n4 - 1.
            barRenderer.drawFrame(GameUtil.screenGraphics, 73, l, n2 + n4 - 1, 0);
            k -= b6;
            if (k <= b6) {
                barRenderer.drawFrame(GameUtil.screenGraphics, 73, 192 - b6 - b3, n2 + n4 - 1, 0);
                break;
            }
            l += b6;
        }
    }
    
    /**
     * Draws n6 bars 141 wide and 10 high at x 49 in color n7, one every 11 pixels down from n2, so
     * a 1-pixel gap separates them.
     */
    private static void drawSegments(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        for (int i = 0; i < n6; ++i) {
            fillAlphaRect(GameUtil.screenGraphics, n7, 49, n2 + i * 11, 141, 10, 100);
        }
    }
    
    /**
     * Wraps s at 230 pixels into a band whose height is lines × (gap + line height) + 20. With n
     * == -1 the band is centered on the 350-pixel screen: 3 lines of 12 + 2 give 62, so y = (350 -
     * 62) >> 1 = 144. The subtraction binds before the shift. The fill color is always fixed, and
     * an alpha of -1 defaults to 90.
     */
    private static void showTitle(final String s, int n, final int n2, int n3, int n4) {
        final SpriteFont smallFont = GameUtil.smallFont;
        smallFont.wrapText(s, 230);
        final int n5 = SpriteFont.lineCount * (smallFont.lineGap + smallFont.lineHeight()) + 20;
        if (n == -1) {
            n = 350 - n5 >> 1;
        }
        n3 = 2185236;
        if (n4 == -1) {
            n4 = 90;
        }
        fillAlphaRect(GameUtil.screenGraphics, n3, 0, n, 240, n5, n4);
        // Text is centered on x 120 and on the band's vertical middle.
        smallFont.drawWrapped(GameUtil.screenGraphics, s, 120, n + (n5 >> 1), 3, 240, false);
    }
    
    /**
     * Takes UTF-8 text bytes plus an optional index. The index starts with a little-endian 16-bit
     * count followed by that many little-endian 16-bit end markers. With no index, every zero byte
     * counts as a string terminator, and bytes after the last zero are not kept. Every string is
     * decoded at once into paletteStrings, "#$" becomes a double quote, and the raw bytes and
     * markers are then dropped.
     */
    static void loadStrings(final int n, byte[] array, final byte[] array2) {
        GameUtil.imageData[n] = array;
        int n2 = 0;
        if (array2 != null) {
            // Low byte first: bytes 0x05, 0x01 give a count of 5 | 256 = 261.
            n2 = ((array2[0] & 0xFF) | (array2[1] & 0xFF) << 8);
            GameUtil.paletteShorts[n] = new short[n2];
            for (int n3 = 2, i = 0; i < n2; ++i) {
                // Java reads the two n3++ operands left to right, so the low byte is consumed
                // first. Values above 32767 wrap negative in the short, which getString undoes
                // with & 0xFFFF.
                GameUtil.paletteShorts[n][i] = (short)((array2[n3++] & 0xFF) + ((array2[n3++] & 0xFF) << 8));
            }
        }
        else {
            for (int j = 0; j < GameUtil.imageData[n].length; ++j) {
                if (GameUtil.imageData[n][j] == 0) {
                    ++n2;
                }
            }
            GameUtil.paletteShorts[n] = new short[n2];
            int n4 = 0;
            for (int k = 0; k < GameUtil.imageData[n].length; ++k) {
                if (GameUtil.imageData[n][k] == 0) {
                    // Storing k + 1 makes each marker one past its zero. For "AB\0C\0" the markers
                    // are {3, 5}, and getString yields "AB" (start 0, length 2) and "C" (start 3,
                    // length 1).
                    GameUtil.paletteShorts[n][n4++] = (short)(k + 1);
                }
            }
        }
        GameUtil.paletteStrings[n] = new String[n2];
        for (int n5 = 0; n5 < n2; ++n5) {
            final String s2 = getString(n, n5);
            final String string = "\"";
            final String s3 = "#$";
            int n6 = 0;
            final StringBuffer sb = new StringBuffer();
            // replace every "#$" with a quote character
            int index = s2.indexOf(s3);
            String result;
            if (index < 0) {
                result = s2;
            }
            else {
                // Copies the text between matches and appends a quote for each "#$". The search
                // resumes after the match, so "a#$b#$" becomes a"b".
                for (; index >= 0; index = s2.indexOf(s3, n6)) {
                    sb.append(s2.substring(n6, index));
                    sb.append(string);
                    n6 = index + s3.length();
                }
                sb.append(s2.substring(n6));
                result = sb.toString();
            }
            GameUtil.paletteStrings[n][n5] = result;
        }
        // Both tables must stay alive until the loop above ends, because getString reads them.
        GameUtil.imageData[n] = null;
        GameUtil.paletteShorts[n] = null;
    }
    
    /**
     * Leaves table n unloaded, so findString returns null for every index in it.
     */
    static void releaseStrings(final int n) {
        GameUtil.paletteShorts[n] = null;
        GameUtil.imageData[n] = null;
        GameUtil.paletteStrings[n] = null;
    }
    
    private static String getString(final int n, final int n2) {
        // Indexes outside the marker table give an empty string rather than an exception.
        if (n2 >= 0 && n2 < GameUtil.paletteShorts[n].length) {
            final int n3 = (n2 == 0) ? 0 : (GameUtil.paletteShorts[n][n2 - 1] & 0xFFFF);
            // Length is the marker minus the start minus 1, which leaves out the separator byte;
            // two adjacent separators give 0 and an empty string.
            final int n4 = (GameUtil.paletteShorts[n][n2] & 0xFFFF) - n3 - 1;
            if (n4 == 0) {
                return "";
            }
            try {
                return new String(GameUtil.imageData[n], n3, n4, "UTF-8");
            }
            catch (Exception ex) {
                // If the "UTF-8" decode throws, the same bytes are decoded with the platform
                // default encoding.
                return new String(GameUtil.imageData[n], n3, n4);
            }
        }
        return "";
    }
    
    /**
     * Nulls an inclusive index range, always in table 2 whatever n is; n3 == -1 clears only index
     * n2.
     */
    static void clearStrings(final int n, final int n2, int n3) {
        if (n3 == -1) {
            n3 = n2;
        }
        for (int i = n2; i <= n3; ++i) {
            GameUtil.paletteStrings[2][i] = null;
        }
    }
    
    /**
     * Returns null when no tables exist or table n is not loaded. The index itself is not
     * range-checked, so it must be below the table's length.
     */
    static String findString(final int n, final int n2) {
        if (GameUtil.paletteStrings != null && GameUtil.paletteStrings[n] != null) {
            return GameUtil.paletteStrings[n][n2];
        }
        return null;
    }
    
    /**
     * Inclusive range: (n, 5, 7) returns three strings, any of which may be null.
     */
    private static String[] getStringRange(final int n, final int n2, final int n3) {
        final String[] array = new String[n3 - n2 + 1];
        for (int i = 0; i < array.length; ++i) {
            array[i] = findString(n, i + n2);
        }
        return array;
    }
    
    /**
     * Left-pads the decimal form of a non-negative n with zeros to width n2: padNumber(7, 3) gives
     * "007". Numbers already n2 digits or longer come back unchanged.
     */
    public static String padNumber(final int n, final int n2) {
        String string = Integer.toString(n);
        for (int i = n2 - string.length(); i > 0; --i) {
            string = new StringBuffer().append("0").append(string).toString();
        }
        return string;
    }

    public static String formatWithCommas(final int n) {
        final String integer = Integer.toString((n < 0) ? (-n) : n);
        final StringBuffer sb = new StringBuffer();
        if (n < 0) {
            sb.append('-');
        }
        for (int i = 0; i < integer.length(); ++i) {
            sb.append(integer.charAt(i));
            // A comma follows digit i when the digits still left (length - i) are 1 more than a
            // multiple of 3, and i is not the last digit. For 1234567: after i = 0 (7 left) and i
            // = 3 (4 left), giving "1,234,567".
            if ((integer.length() - i) % 3 == 1 && i != integer.length() - 1) {
                sb.append(',');
            }
        }
        return sb.toString();
    }

    /**
     * Phase 0 starts the shot-reading count-up with n2 ticks of display. Phase 1 shows the score
     * panels for n2 ticks before they fade out.
     */
    static void setPhase(final int n, final int n2) {
        switch (n) {
            case 0: {
                startRound(n2);
                break;
            }
            case 1: {
                final int offsetTicks = n2;
                GameUtil.baseTick = GameScreen.tick;
                GameUtil.cursorActive = true;
                GameUtil.hoverIndex = -1;
                GameUtil.offsetTicks = offsetTicks;
                break;
            }
        }
    }

    /**
     * Called once per tick. It skips the count-up while GameScreen.gameState is 1, then fades the
     * score panels.
     */
    static void updateBonus() {
        if (GameScreen.gameState != 1) {
            updateCountdown();
        }
        if (GameUtil.cursorActive) {
            final int baseTick = GameUtil.baseTick;
            final int offsetTicks = GameUtil.offsetTicks;
            final int tick = GameScreen.tick;
            final int n = baseTick + offsetTicks;
            if (tick > n) {
                // Alpha falls 5 per tick past the end, so 4 ticks past gives 80 and the panels
                // switch off after 20 ticks.
                GameUtil.hoverIndex = 100 - (GameScreen.tick - n) * 5;
                if (GameUtil.hoverIndex <= 0) {
                    GameUtil.cursorActive = false;
                }
            }
        }
    }

    static void drawHud() {
        // The count-up text is drawn only while its timer keeps listDirty set.
        if (GameUtil.listDirty) {
            drawCountdown();
        }
        if (GameUtil.cursorActive) {
            String string;
            String string2;
            if (GameScreen.twoPlayerMode) {
                final String s = new StringBuffer().append(findString(0, 14)).append(" ").toString();
                string = new StringBuffer().append(s).append(findString(0, 12)).toString();
                string2 = new StringBuffer().append(s).append(findString(0, 11)).toString();
            }
            else {
                string = GameScreen.playerTeam.getName();
                string2 = GameScreen.opponentTeam.getName();
            }
            final int[] array = new int[GameScreen.setCount];
            final int[] array2 = new int[GameScreen.setCount];
            for (int i = 0; i < GameScreen.setCount; ++i) {
                // Sets with no points for either side stay 0 in both arrays.
                if (GameScreen.roundWins[i][0] != 0 || GameScreen.roundWins[i][1] != 0) {
                    array[i] = GameScreen.roundWins[i][0];
                    array2[i] = GameScreen.roundWins[i][1];
                }
            }
            // scoreGrid holds 13 point pairs per set, a stride of 26; setIndex 1 with rallyCount 3
            // reads entries 32 (first side) and 33 (second side).
            final byte points1 = GameScreen.scoreGrid[(GameScreen.setIndex << 1) * 13 + (GameScreen.rallyCount << 1)];
            final byte points2 = GameScreen.scoreGrid[(GameScreen.setIndex << 1) * 13 + (GameScreen.rallyCount << 1) + 1];
            String s2;
            String s3;
            if (!GameScreen.showsNumericScore()) {
                s2 = GameScreen.angleLabels[3];
                s3 = GameScreen.angleLabels[3];
                // When both sides are below 4, each score indexes angleLabels directly. Otherwise
                // the side ahead shows string 57 of table 2 and the other shows angleLabels[3]. A
                // tie at 4 or more leaves both on angleLabels[3].
                if (points1 < 4 && points2 < 4) {
                    s2 = GameScreen.angleLabels[points1];
                    s3 = GameScreen.angleLabels[points2];
                }
                else {
                    final String string3 = findString(2, 57);
                    if (points1 > points2) {
                        s2 = string3;
                        s3 = GameScreen.angleLabels[3];
                    }
                    else if (points1 < points2) {
                        s2 = GameScreen.angleLabels[3];
                        s3 = string3;
                    }
                }
            }
            else {
                s3 = (s2 = Integer.toString(points1));
                s3 = Integer.toString(points2);
            }
            // The two panels sit 12 pixels apart at y 2 and 14, and the serve marker goes only to
            // the side whose serving flag matches.
            drawPanel(string, array, s2, GameScreen.currentPlayer.serving, 2);
            drawPanel(string2, array2, s3, !GameScreen.currentPlayer.serving, 14);
        }
        // Also repaints the score into GameScreen.screenBuffer, but only when every listed screen
        // and mode condition holds at once. It uses the same label rules as the panels above.
        if (GameScreen.needsRedraw && (GameUtil.currentDepth == 2 || GameUtil.currentDepth == 4) && (GameUtil.animDone || GameUtil.heroClass == 6) && GameScreen.displayMode == 2) {
            final Graphics graphics = GameScreen.screenBuffer.getGraphics();
            final byte points1 = GameScreen.scoreGrid[(GameScreen.setIndex << 1) * 13 + (GameScreen.rallyCount << 1)];
            final byte points2 = GameScreen.scoreGrid[(GameScreen.setIndex << 1) * 13 + (GameScreen.rallyCount << 1) + 1];
            String s4;
            String s5;
            if (!GameScreen.showsNumericScore()) {
                s4 = GameScreen.angleLabels[3];
                s5 = GameScreen.angleLabels[3];
                if (points1 < 4 && points2 < 4) {
                    s4 = GameScreen.angleLabels[points1];
                    s5 = GameScreen.angleLabels[points2];
                }
                else {
                    final String string4 = findString(2, 57);
                    if (points1 > points2) {
                        s4 = string4;
                        s5 = GameScreen.angleLabels[3];
                    }
                    else if (points1 < points2) {
                        s4 = GameScreen.angleLabels[3];
                        s5 = string4;
                    }
                }
            }
            else {
                s5 = (s4 = Integer.toString(points1));
                s5 = Integer.toString(points2);
            }
            graphics.setColor(3226681);
            // Clears two 12×10 boxes before drawing, so a shorter new label leaves no old glyphs
            // behind.
            graphics.fillRect(35, 30, 12, 10);
            graphics.fillRect(81, 30, 12, 10);
            GameUtil.textFont.setPalette(3);
            GameUtil.textFont.drawString(graphics, s4.toUpperCase(), 48, 33, 24);
            GameUtil.textFont.drawString(graphics, s5.toUpperCase(), 94, 33, 24);
            // Palette goes back to 0 so later text through textFont uses the default colors.
            GameUtil.textFont.setPalette(0);
        }
    }

    /**
     * Draws one score row at y n. It has a 90-wide name box from x 2, then one 10-wide box per set
     * starting at x 93 with 1-pixel gaps (93, 104, 115 …), then an 18-wide box for the current
     * point. A null name is shown as "-".
     */
    private static void drawPanel(final String s, final int[] array, final String s2, final boolean b, int n) {
        final int n2 = 16777215;
        int n3 = GameUtil.hoverIndex;
        if (n3 == -1) {
            n3 = 100;
        }
        else if (n3 < 0) {
            n3 = 0;
        }
        else if (n3 > 100) {
            n3 = 100;
        }
        final int n4 = 0;
        // Background boxes use 60% of the panel alpha: with hoverIndex 50 they get 30 while the
        // point box gets 50.
        final int n5 = n3 * 60 / 100;
        GameUtil.textFont.setPalette(0);
        fillAlphaRect(GameUtil.screenGraphics, 0, 2, n, 90, 11, n5);
        if (b) {
            GameScreen.serveIcon.paintFrame(62, 7, n + 5, 0);
        }
        String string = s;
        if (s == null) {
            string = "-";
        }
        GameUtil.textFont.drawString(GameUtil.screenGraphics, string.toUpperCase(), 12, n + 5, 6);
        int n6 = 92;
        for (int i = 0; i < array.length; ++i) {
            ++n6;
            fillAlphaRect(GameUtil.screenGraphics, 0, n6, n, 10, 11, n5);
            GameUtil.textFont.drawString(GameUtil.screenGraphics, String.valueOf(array[i]), n6 + 5, n + 5, 3);
            n6 += 10;
        }
        ++n6;
        fillAlphaRect(GameUtil.screenGraphics, n2, n6, n, 18, 11, n3);
        GameUtil.textFont.setPalette(2);
        GameUtil.textFont.drawString(GameUtil.screenGraphics, s2, n6 + 9, n + 5, 3);
        GameUtil.textFont.setPalette(0);
    }
    
    // Returns the n-th decimal digit (1 = ones) of the countdown target.
    private static int digitAt(final int n) {
        // Example with target 147: digitAt(1) is 7, digitAt(2) is 4, digitAt(3) is 1; n = 0
        // returns 0.
        int n2 = GameUtil.countdownTarget;
        int n3 = 0;
        for (int i = 0; i < n; ++i) {
            n3 = n2 % 10;
            n2 /= 10;
        }
        return n3;
    }

    /**
     * Per-tick state machine for the reading. Phase 1 arms it. Phases 2, 3 and 4 then raise the
     * ones, tens and hundreds places by 2 per step, showing random digits in the places not yet
     * settled. When a place reaches or passes its target digit it snaps to that digit and the next
     * place starts. Only three places are animated.
     */
    static void updateCountdown() {
        if (!GameUtil.listDirty) {
            return;
        }
        if (GameUtil.countdownActive) {
            switch (GameUtil.countdownPhase) {
                case 1: {
                    GameUtil.countdownPhase = 2;
                    GameUtil.dragStep = 1;
                    GameUtil.countdownDigits[2] = 0;
                    break;
                }
                case 2: {
                    ++GameUtil.cursorIndex;
                    // dragStep is 1, so each call is one step. Target 147: ones show 0, 2, 4, 6,
                    // 8, snap to 7; tens show 0, 2, 4, snap to 4; hundreds show 0, 2, snap to 1.
                    // Because the check comes before the increment, a value one step past the
                    // target can show for one tick.
                    GameUtil.displayedCount = randomInRange(0, 9) * 100 + randomInRange(0, 9) * 10 + GameUtil.countdownDigits[2];
                    if (GameUtil.cursorIndex == GameUtil.dragStep) {
                        GameUtil.cursorIndex = 0;
                        if (GameUtil.countdownDigits[2] >= digitAt(1)) {
                            GameUtil.countdownPhase = 3;
                            GameUtil.countdownDigits[1] = 0;
                            GameUtil.cursorIndex = 0;
                            GameUtil.countdownDigits[2] = digitAt(1);
                        }
                        else {
                            GameUtil.countdownDigits[2] += 2;
                        }
                        break;
                    }
                    break;
                }
                case 3: {
                    ++GameUtil.cursorIndex;
                    GameUtil.displayedCount = randomInRange(0, 9) * 100 + GameUtil.countdownDigits[1] * 10 + GameUtil.countdownDigits[2];
                    if (GameUtil.cursorIndex == GameUtil.dragStep) {
                        GameUtil.cursorIndex = 0;
                        if (GameUtil.countdownDigits[1] >= digitAt(2)) {
                            GameUtil.countdownPhase = 4;
                            GameUtil.countdownDigits[0] = 0;
                            GameUtil.cursorIndex = 0;
                            GameUtil.countdownDigits[1] = digitAt(2);
                        }
                        else {
                            GameUtil.countdownDigits[1] += 2;
                        }
                        break;
                    }
                    break;
                }
                case 4: {
                    ++GameUtil.cursorIndex;
                    GameUtil.displayedCount = GameUtil.countdownDigits[0] * 100 + GameUtil.countdownDigits[1] * 10 + GameUtil.countdownDigits[2];
                    if (GameUtil.cursorIndex == GameUtil.dragStep) {
                        GameUtil.cursorIndex = 0;
                        if (GameUtil.countdownDigits[0] >= digitAt(3)) {
                            GameUtil.countdownActive = false;
                            GameUtil.cursorIndex = 0;
                            GameUtil.countdownDigits[0] = digitAt(3);
                            // Final value is set exactly to the target, so any overshoot from the
                            // +2 steps is gone.
                            GameUtil.displayedCount = GameUtil.countdownDigits[0] * 100 + GameUtil.countdownDigits[1] * 10 + GameUtil.countdownDigits[2];
                        }
                        else {
                            GameUtil.countdownDigits[0] += 2;
                        }
                        break;
                    }
                    break;
                }
            }
        }
        final int startTick = GameUtil.startTick;
        final int durationTicks = GameUtil.durationTicks;
        final int tick = GameScreen.tick;
        // Once the display time has passed, animSpeed falls 5 per tick, and after 20 ticks
        // listDirty clears, which stops both this update and drawCountdown.
        final int n = startTick + durationTicks;
        if (tick > n) {
            GameUtil.animSpeed = 100 - (GameScreen.tick - n) * 5;
            if (GameUtil.animSpeed <= 0) {
                GameUtil.listDirty = false;
            }
        }
    }
    
    static void drawCountdown() {
        final int displayedCount = GameUtil.displayedCount;
        if (!GameUtil.listDirty) {
            return;
        }
        final int width = GameUtil.dialogSprite.frameWidth(2);
        final int height = GameUtil.dialogSprite.frameHeight(2);
        final int n2 = GameUtil.dialogSprite.frameHeight(3);
        GameUtil.textFont.setPalette(2);
        // The unit label comes from helpLabels[4], chosen by the levelFlags[4] setting that also
        // picks the conversion in startRound.
        final String s = GameUtil.helpLabels[4][GameUtil.levelFlags[4]];
        GameUtil.textFont.drawString(GameUtil.screenGraphics, new StringBuffer().append(displayedCount).append(" ").append(s).toString(), 100 + width / 2, height + 318 + n2 / 2 - 4, 3);
        GameUtil.textFont.setPalette(0);
    }
    
    /**
     * Arms the count-up and its n-tick display timer, and computes the target reading from the
     * ball's velocity.
     */
    static void startRound(final int n) {
        GameUtil.startTick = GameScreen.tick;
        GameUtil.listDirty = true;
        GameUtil.animSpeed = -1;
        GameUtil.durationTicks = n;
        int n2 = MovingActor.calcDistance(((MovingActor)GameScreen.ball).vx, GameScreen.ball.vy, ((MovingActor)GameScreen.ball).vz, 12);
        if (n2 <= 55555) {
            // Magnitudes up to 55555 are scaled by 1.5 with integer math: 40000 becomes 60000.
            n2 = 3 * n2 / 2;
        }
        // Integer division truncates at each step. For 60000, setting 1 gives 36 × 60000 / 10000 =
        // 216. Setting 0 then goes on to 216 × 1000 / 1609 = 134.
        int n3 = (GameUtil.levelFlags[4] == 0) ? (36 * n2 / 10000 * 1000 / 1609) : (36 * n2 / 10000);
        final int n4 = (GameUtil.levelFlags[4] == 0) ? 154 : 249;
        final int n5 = (GameUtil.levelFlags[4] == 0) ? 149 : 240;
        final int n6 = (GameUtil.levelFlags[4] == 0) ? 145 : 234;
        // A player power shot with both flags and hasBonus set replaces the reading with a random
        // value from n5 upward, which is not capped. Otherwise the reading is capped at n6 (145 or
        // 234).
        if (GameScreen.currentPlayer == GameScreen.playerTeam && GameUtil.hasBonus && GameScreen.playerTeam.powerShotReady && GameScreen.playerTeam.powerShotHit) {
            n3 = n5 + randomInRange(0, n4 - n5);
        }
        else if (n3 > n6) {
            n3 = n6;
        }
        // All three digit places restart at 0 so updateCountdown counts up from scratch.
        GameUtil.countdownTarget = n3;
        GameUtil.displayedCount = 0;
        GameUtil.countdownActive = true;
        GameUtil.countdownPhase = 1;
        GameUtil.countdownDigits[0] = 0;
        GameUtil.countdownDigits[1] = 0;
        GameUtil.countdownDigits[2] = 0;
    }
    
    /**
     * Draws each live popup and returns true only when none was drawn this tick. A slot is live
     * while 0 ≤ tick - start < duration. A start in the future makes it wait, and a slot past its
     * duration is freed.
     */
    static boolean updatePopups() {
        final int tick = GameScreen.tick;
        boolean b = true;
        for (int i = 0; i < 8; ++i) {
            final int n = GameUtil.listGrid[i][3];
            final int n2 = GameUtil.listGrid[i][2];
            if (GameUtil.listLabels[i] != null) {
                if (tick - n < n2 && tick - n >= 0) {
                    int n3 = GameUtil.listGrid[i][0] - GameScreen.cameraX;
                    int n4 = GameUtil.listGrid[i][1] - GameScreen.cameraY;
                    GameUtil.listSprites[i].measure(GameUtil.listLabels[i]);
                    // Only on the first two ticks is the position clamped: x so the text fits
                    // within 240 pixels, y between the text height and 350. The clamped screen
                    // spot is stored back in world space by adding the camera offset.
                    if (tick - n <= 1) {
                        n3 = Math.min(Math.max(SpriteFont.measuredWidth / 2, n3), 240 - SpriteFont.measuredWidth / 2);
                        GameUtil.listGrid[i][0] = n3 + GameScreen.cameraX;
                        n4 = Math.min(Math.max(SpriteFont.measuredHeight, n4), 350);
                        GameUtil.listGrid[i][1] = n4 + GameScreen.cameraY;
                    }
                    GameUtil.listSprites[i].setPalette(GameUtil.listGrid[i][4]);
                    // Text is centered on x with its bottom at y.
                    GameUtil.listSprites[i].drawString(GameUtil.screenGraphics, GameUtil.listLabels[i], n3 - SpriteFont.measuredWidth / 2, n4 - SpriteFont.measuredHeight, 0);
                    final int[] array = GameUtil.listGrid[i];
                    final int n5 = 1;
                    // Decrementing world y on each drawn tick makes the popup drift up one pixel
                    // per frame.
                    --array[n5];
                    b = false;
                }
                else if (tick - n >= 0) {
                    GameUtil.listLabels[i] = null;
                    GameUtil.listSprites[i] = null;
                }
            }
        }
        return b;
    }
    
    /**
     * Parameters are the text, its font, palette n, world position (n2, n3), duration n4 and start
     * delay n5 in ticks. The first slot that is empty or whose duration has passed by
     * GameUtil.tickCount is taken. At most eight popups may be live, since with none free the
     * index stays -1.
     */
    static void addPopup(final String s, final SpriteFont font, final int n, final int n2, final int n3, final int n4, final int n5) {
        int n6 = -1;
        for (int i = 0; i < 8; ++i) {
            final int n7 = GameUtil.listGrid[i][3];
            final int n8 = GameUtil.listGrid[i][2];
            final int tickCount = GameUtil.tickCount;
            if (GameUtil.listLabels[i] == null || tickCount - n7 > n8) {
                n6 = i;
                break;
            }
        }
        GameUtil.listLabels[n6] = s;
        GameUtil.listSprites[n6] = font;
        GameUtil.listGrid[n6][0] = n2;
        GameUtil.listGrid[n6][1] = n3;
        GameUtil.listGrid[n6][2] = n4;
        GameUtil.listGrid[n6][3] = GameScreen.tick + n5;
        GameUtil.listGrid[n6][4] = n;
    }
    
    /**
     * Re-runs the current state's handler (or the one below it when b is true) with event 2 to
     * repaint. allowSkip and needsRedraw are raised for that call, and key and pointer state is
     * cleared around it.
     */
    static void renderScreen(final boolean b) {
        final Graphics screenGraphics = GameUtil.screenGraphics;
        GameUtil.allowSkip = true;
        resetPointer();
        clearKeys();
        GameUtil.needsRedraw = true;
        if (b) {
            handleEvent(peekBelow(), 2);
        }
        else {
            handleEvent(GameUtil.keyStates[GameUtil.stateIndex], 2);
        }
        // The handler may point screenGraphics at another target, so the saved one is put back for
        // the drawing that follows.
        GameUtil.screenGraphics = screenGraphics;
        GameUtil.allowSkip = false;
        clearKeyState();
    }
    
    private static void drawIcon() {
        if (GameUtil.background != null) {
            final SpriteFont loadSprite;
            (loadSprite = loadSprite("/it", false, 1, true)).setPalette(1);
            loadSprite.drawFrame(GameUtil.background.getGraphics(), 0, 0, 0, 0);
        }
    }
    
    // Redraws the screen into the background image and converts it to grayscale.
    private static void toGrayscale() {
        renderScreen(false);
        if (GameUtil.background != null) {
            final Graphics graphics2 = GameUtil.background.getGraphics();
            final Image image = GameUtil.background;
            final int n = -1;
            if (image == null || graphics2 == null) {
                return;
            }
            final int width = image.getWidth();
            final int height = image.getHeight();
            // The shared SpriteFont.rgbBuffer is reused one row at a time, so it must hold at
            // least the image width.
            final int[] pixels = SpriteFont.rgbBuffer;
            for (int i = 0; i < height; ++i) {
                image.getRGB(pixels, 0, width, 0, i, width, 1);
                for (int j = 0; j < width; ++j) {
                    final int n2 = pixels[j];
                    final int n3 = n2 >> 16 & 0xFF;
                    final int n4 = n2 >> 8 & 0xFF;
                    final int n5 = n2 & 0xFF;
                    // Weighted mean with weights 30, 59, 11 out of 100. Red 200, green 100, blue
                    // 50 gives (6000 + 5900 + 550) / 100 = 124 after truncation.
                    final int n6 = (n3 * 30 + n4 * 59 + n5 * 11) / 100;
                    // The gray pixel has no alpha bits, and it is written back with processAlpha
                    // false.
                    pixels[j] = (n6 << 16) + (n6 << 8) + n6;
                }
                graphics2.drawRGB(pixels, 0, width, 0, i, width, 1, false);
            }
        }
    }
    
    /**
     * True only for the current state 40 while the game screen is idle (the listed game states,
     * camera mode 31, no fade, animation frame not 8), or for state 44 while GameScreen2.menuState
     * is 0.
     */
    private static boolean isInGameMenuValid() {
        if (GameUtil.keyStates[GameUtil.stateIndex] == 40) {
            if (((GameScreen.gameState == 2 && GameScreen.pendingMessage == null) || GameScreen.gameState == 5 || GameScreen.gameState == 9) && GameScreen.cameraMode == 31 && GameUtil.fadeSteps == 0 && GameScreen.animationFrame != 8) {
                return true;
            }
            return false;
        }
        else if (GameUtil.keyStates[GameUtil.stateIndex] == 44) {
            if (GameScreen2.menuState == 0) {
                return true;
            }
            return false;
        }
        else {
            return false;
        }
    }
    
    static void handleMenuCommand(final int n) {
        // Repaints first, and keeps n in debugLevel before choosing the command.
        renderScreen(false);
        GameUtil.debugLevel = n;
        switch (n) {
            case 0: {
                System.out.println(new StringBuffer().append("IS INGAME MENU VALID : ").append(isInGameMenuValid()).toString());
                if (isInGameMenuValid()) {
                    System.out.println("1111111111111");
                    queueCurrentSound();
                    System.out.println("2222222222222222222222");
                    GameUtil.loadStep = 0;
                    initSprites();
                    System.out.println("3333333333333333333");
                    // State 44 opens screen 26. Otherwise animDone picks screen 29 or 20, and both
                    // of those load the stat rows. Every branch then pushes 42.
                    if (GameUtil.keyStates[GameUtil.stateIndex] == 44) {
                        pushScreen(26);
                    }
                    else if (GameUtil.animDone) {
                        pushScreen(29);
                        loadStatRows();
                    }
                    else {
                        pushScreen(20);
                        loadStatRows();
                    }
                    System.out.println("444444444444444444444444444");
                    push(42);
                    GameUtil.frameCount = 0;
                    break;
                }
                break;
            }
            case 1: {
                // Covers the full 240×350 screen with color 0 at alpha 100 before the stats menu
                // opens.
                fillAlphaRect(GameUtil.screenGraphics, 0, 0, 0, 240, 350, 100);
                initSprites();
                if (GameScreen.playerTeam != null) {
                    // The team's five stats are narrowed to bytes, so values above 127 wrap.
                    GameUtil.menuFlags[0] = (byte)GameScreen.playerTeam.level;
                    GameUtil.menuFlags[1] = (byte)GameScreen.playerTeam.power;
                    GameUtil.menuFlags[2] = (byte)GameScreen.playerTeam.speed;
                    GameUtil.menuFlags[3] = (byte)GameScreen.playerTeam.control;
                    GameUtil.menuFlags[4] = (byte)GameScreen.playerTeam.stamina;
                    pushScreen(100);
                    push(42);
                    break;
                }
                break;
            }
        }
    }
    
    private static int[] composeColors(final int[] array, final byte[] data) {
        return composeColorsWithPalette(array, data, GameUtil.defaultPalette);
    }
    
    /**
     * Returns an array of at least 34 colors. A shorter or null input is copied into a new array,
     * so callers must use the return value; an input of 34 or more is written in place. Entries 0,
     * 1, 32 and 33 are always set to fixed values.
     */
    private static int[] composeColorsWithPalette(final int[] array, final byte[] array2, final int[] slots) {
        int[] array3;
        if (array == null || array.length < 34) {
            array3 = new int[34];
            if (array != null) {
                System.arraycopy(array, 0, array3, 0, array.length);
            }
        }
        else {
            array3 = array;
        }
        array3[0] = 16711935;
        array3[1] = -16777216;
        array3[32] = -3178696;
        array3[33] = -5547502;
        for (int i = 0; i < 7; ++i) {
            // Only renderers whose index appears in slots contribute. Each copies iconSlots[i][1]
            // colors from palette array2[i] of renderer i into offset iconSlots[i][0].
            if (containsValue(i, slots)) {
                final int n = GameUtil.iconSlots[i][0];
                final int n2 = GameUtil.iconSlots[i][1];
                System.arraycopy(GameUtil.iconRenderers[i].paletteColors(array2[i]), 0, array3, n, n2);
            }
        }
        return array3;
    }
    
    static int[] buildIconRow(final int n) {
        // The composite palette index is 21 when playerLevels[0] is 2 or more, and 11 otherwise.
        final int n2 = (GameUtil.playerLevels[0] >= 2) ? 20 : 10;
        final int[] array = new int[34];
        final boolean b = n == n2 + 1 && GameUtil.animDone;
        final boolean b2 = GameUtil.currentDepth == 2;
        if (b) {
            // array already has 34 entries, so the composite is written into it and the returned
            // reference is not needed.
            composeColors(array, GameUtil.chunkData);
        }
        else {
            final int[] colors = GameUtil.iconRenderer.paletteColors(n);
            // Copies the renderer's palette n unchanged; it must have no more than 34 entries.
            System.arraycopy(colors, 0, array, 0, colors.length);
        }
        // With & both sides are evaluated. The overlay colors are added only at depth 2 with
        // heroClass 6 or 7, using the iconOffsets slots.
        if (b2 & (GameUtil.heroClass == 6 || GameUtil.heroClass == 7)) {
            composeColorsWithPalette(array, GameUtil.overlayIconData, GameUtil.iconOffsets);
        }
        return array;
    }
}
