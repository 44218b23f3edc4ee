/*
 * Drives the menu screens and the card-slot setup of a game canvas through shared static state.
 * Menus are entered with pushMenu or popMenu, which save and restore screenId, selectedIndex and
 * menuScroll on three parallel stacks, and setMenuId picks the item list through getMenuList.
 * paintMenuScreen then draws whichever screenId is current, repainting full backgrounds only while
 * needsRedraw is set and clearing it afterwards. Card rounds use bracketTeams, bracketColors and
 * teamUsed: resetTables empties every slot, assignSlots fills them, and readSlot and writeSlot copy
 * one slot's three values in or out. updateScrollView runs a per-frame scrolling text screen
 * steered by keyState.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] buttonWidths = { 50, 30, 30, 63, 50 };
    /**
     * Two-entry item lists that getMenuList returns for menu ids 13 through 19, with actionKeysA
     * to actionKeysF and keyPairG mapping to 13 to 19 in order.
     */
    private static int[] actionKeysA = { 265, 273 };
    private static int[] actionKeysB = { 266, 275 };
    private static int[] actionKeysC = { 267, 277 };
    private static int[] actionKeysD = { 268, 279 };
    private static int[] actionKeysE = { 269, 281 };
    private static int[] actionKeysF = { 270, 282 };
    private static int[] keyPairG = { 271, 285 };
    private static short[] shortTable;
    private static String[] labels2 = null;
    private static String[] keyNames;
    private static String[] menuHints;
    /**
     * Rows of five values per index that computeScore adds together with the matching biasTable
     * row.
     */
    static byte[][] byteGridA;
    static byte[][] biasTable;
    private static String[] labels3;
    static Graphics screenGraphics;
    private static Sprite activePanel;
    private static Thread gameThread;
    static TextRenderer font;
    private static TextRenderer bigFont;
    static TextRenderer textFont;
    static TextRenderer bgSprite;
    private static TextRenderer cursorSprite;
    static TextRenderer barFont;
    static TextRenderer arrowSprite;
    static GameState gameState;
    static int[] levelIndex;
    /**
     * Per-row value handed to drawMenuRow on screen 2.
     */
    static int[] settings;
    public static int coins;
    /**
     * Taken modulo 7 to blink the item 245 marker on menu 1.
     */
    static int frameTick;
    private static boolean firstFrame;
    private static Image logoImage;
    /**
     * Input bitmask read by updateScrollView: 0x20000 leaves the screen, 0x8100 speeds the scroll
     * up and 0x4004 slows it down.
     */
    static int keyState;
    static String[][] decodedStrings;
    private static int scrollOffset;
    private static int menuState;
    private static int currentScreen2;
    private static int lastIndex;
    private static int hoverX;
    private static int mapCol;
    static boolean endFlag;
    private static String inputText;
    private static int cursorBlink;
    private static int rankingPoints;
    private static byte[][] bracketScores;
    private static int playerSlot;
    /**
     * Card id held by each slot, or -1 when the slot is empty; pairedIndex links slots 0 and 1, 2
     * and 3, and so on.
     */
    private static int[] bracketTeams;
    /**
     * Used flags per card id 0 to 9; a nonzero entry means assignSlots has already handed that
     * card out.
     */
    private static byte[] teamUsed;
    /**
     * For each slot, a pair of indexes into keyNames and menuHints, or -1 in both columns when
     * unset; assignSlots keeps each new pair distinct from every other row.
     */
    private static byte[][] bracketColors;
    /**
     * phasesDone raises the chance that assignSlots gives an empty slot an unused card, roundCount
     * divided by roundsPerPhase sets the roll range, and roundIndex counts toward roundCount as
     * isFinished and screen 11 read it.
     */
    private static int phasesDone;
    private static int roundIndex;
    private static int roundCount;
    private static int roundsPerPhase;
    private static int pageIndex2;
    /**
     * Pixel pitch between lines of the scrolling text, raised to at least the text line height
     * plus 5.
     */
    private static int iconHeight;
    /**
     * Pixels the scroll text moves per frame, kept between 1 and 8 by the speed keys.
     */
    private static int iconGap;
    private static String[] labels4;
    /**
     * Scroll offset in pixels, subtracted from every line's y position.
     */
    private static int aspect;
    /**
     * Zero means the scroll screen sets up again on its next call; otherwise it counts calls since
     * setup.
     */
    private static int rowCount;
    /**
     * First of the twenty text lines drawn each frame.
     */
    private static int colCount;
    private static String playerSuffix;
    private static int[] emptyArrayA;
    private static int[] keysFire;
    private static int[] keysMove;
    private static int[] keysSoftA;
    private static int[] emptyInts;
    private static int[] keysPause;
    private static int[] keysNumRow;
    private static int[] keysArrows;
    private static int[] keysFireAlt;
    private static int[] keysOther;
    private static int[] keysMenu;
    private static int[] keysDigits;
    private static int[] keysFrame;
    private static int[] keysFrameAlt;
    private static int[] keysSelect;
    private static int[] keysBack;
    private static int[] menuListU;
    private static int[] menuListV;
    private static int[] menuListW;
    private static int[] keyFire2;
    private static int[] keyWait;
    private static int[] keysAction;
    private static int[] keySkip;
    private static int[] keysUp;
    private static int[] keyConfirm;
    private static int[] keyIdle;
    private static int[] keysRepeat;
    private static Sprite buttonAnimC;
    private static Sprite bottomWidget;
    /**
     * Absolute index into menuItems, not a row on screen.
     */
    private static int selectedIndex;
    /**
     * Index of the first item visible on menu 1, which shows three rows starting here.
     */
    private static int menuScroll;
    private static int[] menuItems;
    /**
     * -1 after clearMenuState, which matches no case in paintMenuScreen.
     */
    private static int screenId;
    private static int stackDepth;
    /**
     * Parallel stacks of saved screenId, selectedIndex and menuScroll, indexed by stackDepth.
     */
    private static int[] screenIdStack;
    private static int[] selectionStack;
    private static int[] scrollStack;
    /**
     * Set by pushMenu and popMenu; paintMenuScreen repaints static parts while it is set and then
     * clears it.
     */
    private static boolean needsRedraw;
    static int currentScene;
    /**
     * Row, x and y where menu 1 last found item 245, so its marker can blink between full redraws.
     */
    private static int hitIndex;
    private static int hitX2;
    private static int comboTimer;
    /**
     * Animation step for the selected row on menu 1: -1 draws a still frame, while 0 and up pick
     * frames of animation 11 counted from the end.
     */
    private static int comboMax;
    /**
     * Extra labels per row on screen 2; rows past its length get null.
     */
    private static String[][] hudLabels2;
    private static int pickSlot;
    private static int[] pickedEntries;
    private static boolean confirmFlag;

    /**
     * Shifts 1 left by bit, plus one more while isDoubles returns true, because + binds tighter
     * than <<; bit 2 gives 4, or 8 in doubles.
     */
    private static int levelBit(final int bit) {
        return 1 << bit + (isDoubles() ? 1 : 0);
    }

    /**
     * Copies the card id and both bracketColors values of slot index into slots[0] to slots[2];
     * slots needs at least three entries.
     */
    private static void readSlot(final int[] slots, final int index) {
        slots[0] = bracketTeams[index];
        slots[1] = bracketColors[index][0];
        slots[2] = bracketColors[index][1];
    }

    /**
     * Inverse of readSlot. Each value is cast to byte first, so anything outside -128 to 127
     * wraps, for example 200 is stored as -56, even in the int array bracketTeams.
     */
    private static void writeSlot(final int[] slots, final int index) {
        bracketTeams[index] = (byte)slots[0];
        bracketColors[index][0] = (byte)slots[1];
        bracketColors[index][1] = (byte)slots[2];
    }

    /**
     * Allocates bracketScores rows of 8, 4 and 2 bytes and marks every slot empty with -1 in
     * bracketTeams and in both bracketColors columns; bracketColors needs at least as many rows as
     * bracketTeams.
     */
    private static void resetTables() {
        (GameCanvas.bracketScores = new byte[3][])[0] = new byte[8];
        GameCanvas.bracketScores[1] = new byte[4];
        GameCanvas.bracketScores[2] = new byte[2];
        for (int i = 0; i < GameCanvas.bracketTeams.length; ++i) {
            GameCanvas.bracketTeams[i] = -1;
            GameCanvas.bracketColors[i][0] = -1;
            GameCanvas.bracketColors[i][1] = -1;
        }
    }

    /**
     * With apply set, uses records 3, 4 and 5 when endFlag is set, and otherwise zeroes
     * levelIndex[0] and uses records 6 and 7; pushValue(57) runs in every case, even when apply is
     * false.
     */
    private static void applyConfig(final boolean apply) {
        if (apply) {
            if (GameCanvas.endFlag) {
                transferRecord(true, 3);
                transferRecord(true, 4);
                resetRecord(5);
            }
            else {
                GameCanvas.levelIndex[0] = 0;
                transferRecord(true, 6);
                resetRecord(7);
            }
        }
        pushValue(57);
    }

    /**
     * Fills the first count slots. When playerSlot is -1 it first places one card in a random
     * slot, either preferred or a random id when preferred is -1, and while isDoubles it also
     * gives the paired slot a different unused card. Every still-empty slot then tries to draw an
     * unused card; when none is free or the roll fails, it gets a random id together with a fresh
     * keyNames and menuHints pair.
     */
    private static void assignSlots(final int count, int preferred, final int mode) {
        if (GameCanvas.playerSlot == -1) {
            GameCanvas.playerSlot = randomRange(0, count - 1);
            if (preferred == -1) {
                preferred = randomRange(0, 9);
            }
            GameCanvas.bracketTeams[GameCanvas.playerSlot] = preferred;
            GameCanvas.teamUsed[preferred] = 1;
            // Rejection sampling loops until an unused id turns up, so at least one of the ten
            // cards must still be free here.
            if (isDoubles()) {
                int pick;
                do {
                    pick = randomRange(0, 9);
                } while (GameCanvas.teamUsed[pick] != 0);
                GameCanvas.bracketTeams[pairedIndex(GameCanvas.playerSlot)] = pick;
                GameCanvas.teamUsed[pick] = 1;
            }
        }
        // Integer division: roundCount 10 and roundsPerPhase 3 give 3, and a roundsPerPhase of zero
        // throws ArithmeticException.
        final int ratio = GameCanvas.roundCount / GameCanvas.roundsPerPhase;
        for (int slot = 0; slot < count; ++slot) {
            if (GameCanvas.bracketTeams[slot] == -1) {
                int free = 0;
                for (int j = 0; j < 10; ++j) {
                    if (GameCanvas.teamUsed[j] == 0) {
                        ++free;
                    }
                }
                // pick a random unused card, or -1 when all are taken
                int drawnTeam = -1;
                // Takes the nth free id in ascending order, counting from zero: with free ids
                // 2, 5 and 7 and nth 1, drawnTeam becomes 5.
                if (free != 0) {
                    final int nth = randomRange(0, free - 1);
                    int seen = 0;
                    for (int k = 0; k < 10; ++k) {
                        if (GameCanvas.teamUsed[k] == 0) {
                            if (seen == nth) {
                                drawnTeam = k;
                                break;
                            }
                            ++seen;
                        }
                    }
                }
                int cand = drawnTeam;
                // The drawn card is kept when a roll from 1 to ratio is at most phasesDone + 1; with
                // ratio 3 and phasesDone 0 only a roll of 1 passes. Only kept cards are marked used in
                // teamUsed.
                if (drawnTeam != -1 && randomRange(1, ratio) <= GameCanvas.phasesDone + 1) {
                    GameCanvas.teamUsed[cand] = 1;
                }
                else {
                    // No card is free, so the slot takes a random id that may match another slot's
                    // card.
                    if (cand == -1) {
                        cand = randomRange(0, 9);
                    }
                    int first;
                    int second;
                    int idx;
                    // Draws pairs until the scan finds no row holding the same pair; idx reaching
                    // bracketColors.length means the pair is unique.
                    do {
                        first = randomRange(0, GameCanvas.keyNames.length - 1);
                        second = randomRange(0, GameCanvas.menuHints.length - 1);
                        for (idx = 0; idx < GameCanvas.bracketColors.length && (GameCanvas.bracketColors[idx][0] != first || GameCanvas.bracketColors[idx][1] != second); ++idx) {}
                    } while (idx != GameCanvas.bracketColors.length);
                    GameCanvas.bracketColors[slot][0] = (byte)first;
                    GameCanvas.bracketColors[slot][1] = (byte)second;
                }
                // Both branches end by storing cand, so no visited slot is left at -1.
                GameCanvas.bracketTeams[slot] = cand;
            }
        }
    }

    /**
     * Returns 100 for index 11 without reading the tables; otherwise adds the five byteGridA and
     * five biasTable entries of that row. With half set, the sum is scaled to 66 percent with
     * integer truncation, so 50 becomes 33.
     */
    private static int computeScore(final int index, final boolean half) {
        int total = 0;
        if (index == 11) {
            return 100;
        }
        for (int i = 0; i < 5; ++i) {
            total += GameCanvas.byteGridA[index][i];
            total += GameCanvas.biasTable[index][i];
        }
        if (half) {
            total = total * 66 / 100;
        }
        return total;
    }

    /**
     * Partner slot in pairs (0,1), (2,3) and so on: even i maps to i+1 and odd i to i-1, so 4
     * gives 5 and 5 gives 4.
     */
    private static int pairedIndex(final int i) {
        if ((i & 0x1) == 0x0) {
            return i + 1;
        }
        return i - 1;
    }

    /**
     * True in scene 6 or once endFlag is set, and in both cases only when roundIndex equals
     * roundCount - 1; with roundCount 10 that means roundIndex 9.
     */
    static boolean isFinished() {
        return (GameCanvas.currentScene == 6 || GameCanvas.endFlag) && GameCanvas.roundIndex == GameCanvas.roundCount - 1;
    }

    /**
     * Draws a 3x3 dial of arrow frames 22 to 29 and digits 1 to 9. The grid columns sit at
     * centerX-13, centerX and centerX+13, and the rows at centerY-36, centerY-20 and centerY-4.
     */
    static void drawDial(final int centerX, final int centerY, final int extra1, final int pressedKey, final int extra2, final int extra3, final int extra4, final boolean highlight) {
        final TextRenderer renderer = GameCanvas.font;
        final int[] xs = { centerX - 13, centerX, centerX + 13 };
        final int[] ys = { centerY - 13 + 2 - 25, centerY - 20, centerY + 13 - 2 - 15 };
        GameCanvas.screenGraphics.setColor(16755989);
        // Runs nine passes so the digits cover every cell, while the arrows use only the first
        // eight.
        for (int keyIndex = 0; keyIndex < 9; ++keyIndex) {
            if (keyIndex < 8) {
                // The arrow whose frame number equals pressedKey is drawn with palette 1, and
                // palette 0 is restored right after so the next arrow is not affected.
                if (pressedKey != -1 && keyIndex + 22 == pressedKey) {
                    GameCanvas.arrowSprite.setPalette(1);
                }
                // Arrow keyIndex goes to grid cell keyIndex, or to keyIndex+1 from 4 upward, so the
                // center cell 4 gets no arrow: keyIndex 4 lands on cell 5 (right column, middle row)
                // and keyIndex 7 on cell 8.
                GameCanvas.arrowSprite.drawAnimFrame(GameCanvas.screenGraphics, keyIndex + 22, 0, xs[((keyIndex >= 4) ? (keyIndex + 1) : keyIndex) % 3], ys[((keyIndex >= 4) ? (keyIndex + 1) : keyIndex) / 3]);
                GameCanvas.arrowSprite.setPalette(0);
            }
            // Digit 5 would sit in the center cell, so it is left out.
            if (keyIndex + 1 != 5) {
                renderer.drawString(GameCanvas.screenGraphics, String.valueOf(keyIndex + 1), xs[keyIndex % 3], ys[keyIndex / 3], 3);
            }
        }
    }

    /**
     * Per-frame update of a scrolling text screen. The first call after a reset splits the text
     * and positions it; later calls draw up to twenty lines inside a 45-pixel window from y 41 and
     * move them up by iconGap pixels each frame, going back to setup once the last line has
     * passed.
     */
    private static void updateScrollView() {
        // The exit key returns to stack top 6 and clears rowCount and labels4 so the next visit
        // rebuilds everything, and the clip is widened back to the full 128x116 area.
        if ((GameCanvas.keyState & 0x20000) != 0x0) {
            setStackTop(6);
            GameCanvas.rowCount = 0;
            GameCanvas.labels4 = null;
            setClipArea(GameCanvas.screenGraphics, 0, 0, 128, 116);
            return;
        }
        // Each key clamps only on the side it moves toward, so iconGap stays within 1 to 8 from
        // any value already in that range.
        if ((GameCanvas.keyState & 0x8100) != 0x0) {
            if (++GameCanvas.iconGap > 8) {
                GameCanvas.iconGap = 8;
            }
        }
        else if ((GameCanvas.keyState & 0x4004) != 0x0 && --GameCanvas.iconGap < 1) {
            GameCanvas.iconGap = 1;
        }
        if (GameCanvas.rowCount == 0) {
            // The text is split only once and kept across loops; rowCount going back to 0 re-runs
            // positioning but skips this block.
            if (GameCanvas.labels4 == null) {
                final String upper;
                // Counting newlines first sizes the array: n newlines give n + 1 lines.
                final int length = (upper = GameCanvas.decodedStrings[1][232].toUpperCase()).length();
                int cnt = 0;
                for (int i = 0; i < length; ++i) {
                    if (upper.charAt(i) == '\n') {
                        ++cnt;
                    }
                }
                GameCanvas.labels4 = new String[cnt + 1];
                String s = upper;
                for (int j = 0; j < GameCanvas.labels4.length; ++j) {
                    try {
                        // For the last line indexOf returns -1 and substring throws, so the catch
                        // stores the remaining text as the final entry; text A, newline, B gives
                        // the lines A and B.
                        final int idx = s.indexOf("\n");
                        GameCanvas.labels4[j] = s.substring(0, idx);
                        s = s.substring(idx + 1);
                    }
                    catch (Exception ex) {
                        GameCanvas.labels4[cnt] = s;
                    }
                    // The third line gets playerSuffix in upper case appended when it is set.
                    if (j == 2 && GameCanvas.playerSuffix != null) {
                        GameCanvas.labels4[j] = new StringBuffer().append(GameCanvas.labels4[j]).append(GameCanvas.playerSuffix.toUpperCase()).toString();
                    }
                }
            }
            GameCanvas.aspect = -45;
            GameCanvas.rowCount = 1;
            GameCanvas.colCount = 0;
            // The pitch never falls below the line height plus 5, so lines cannot overlap.
            if (GameCanvas.iconHeight < GameCanvas.textFont.getLineHeight() + 5) {
                GameCanvas.iconHeight = GameCanvas.textFont.getLineHeight() + 5;
            }
        }
        else {
            setClipArea(GameCanvas.screenGraphics, 0, 0, 128, 116);
            drawBackdropMessage(GameCanvas.decodedStrings[1][13], 2, -1);
            GameCanvas.screenGraphics.setClip(0, 41, 128, 45);
            GameCanvas.textFont.setPalette(1);
            for (int line = GameCanvas.colCount; line < GameCanvas.colCount + 20; ++line) {
                // Line n is drawn at y 41 + iconHeight * n - aspect, and the clip cuts off
                // whatever falls outside the window.
                GameCanvas.textFont.drawString(GameCanvas.screenGraphics, GameCanvas.labels4[line], 64, 41 + GameCanvas.iconHeight * line - GameCanvas.aspect, 17);
            }
            GameCanvas.aspect += GameCanvas.iconGap;
            // Once the window bottom passes twenty lines, the drawn range moves: with iconHeight
            // 12, aspect 200 gives colCount 245 / 12 - 20 = 0 and aspect 240 gives 285 / 12 - 20 =
            // 3, capped at labels4.length - 20.
            if (45 + GameCanvas.aspect > GameCanvas.iconHeight * 20) {
                GameCanvas.colCount = (45 + GameCanvas.aspect) / GameCanvas.iconHeight - 20;
                if (GameCanvas.colCount >= GameCanvas.labels4.length - 20) {
                    GameCanvas.colCount = GameCanvas.labels4.length - 20;
                }
                // When aspect reaches the full text height every line is above the window, so the
                // screen returns to setup and leaves before counting this frame.
                if (GameCanvas.aspect >= GameCanvas.iconHeight * GameCanvas.labels4.length) {
                    GameCanvas.rowCount = 0;
                    GameCanvas.colCount = 0;
                    return;
                }
            }
        }
        // Counts frames since setup; only whether it is zero is read here.
        ++GameCanvas.rowCount;
    }

    /**
     * Saves the current menu's id, selection and scroll on the stacks, then switches to id. Once
     * stackDepth reaches selectionStack.length - 1 nothing more is saved, yet the switch still
     * happens, so a later pop returns to the last saved menu.
     */
    private static void pushMenu(final int id) {
        clearKeyState();
        GameCanvas.needsRedraw = true;
        if (stackDepth < GameCanvas.selectionStack.length - 1) {
            GameCanvas.screenIdStack[stackDepth] = GameCanvas.screenId;
            GameCanvas.selectionStack[stackDepth] = GameCanvas.selectedIndex;
            GameCanvas.scrollStack[stackDepth] = GameCanvas.menuScroll;
            ++stackDepth;
        }
        setMenuId(id);
    }

    /**
     * Restores the previous menu. setMenuId zeroes selectedIndex and menuScroll, so the saved
     * values are assigned after it; pickedEntries, pickSlot and pageIndex2 are reset even when
     * the stack is already empty.
     */
    private static void popMenu() {
        GameCanvas.needsRedraw = true;
        clearKeyState();
        if (stackDepth > 0) {
            --stackDepth;
            GameCanvas.screenId = GameCanvas.screenIdStack[stackDepth];
            setMenuId(GameCanvas.screenIdStack[stackDepth]);
            GameCanvas.selectedIndex = GameCanvas.selectionStack[stackDepth];
            GameCanvas.menuScroll = GameCanvas.scrollStack[stackDepth];
        }
        fillWithNegOne(-1, GameCanvas.pickedEntries);
        GameCanvas.pickSlot = 0;
        GameCanvas.pageIndex2 = 0;
    }

    /**
     * Leaves no menu active with an empty stack, so a following popMenu changes only the rect and
     * touch state.
     */
    private static void clearMenuState() {
        GameCanvas.selectedIndex = 0;
        GameCanvas.menuScroll = 0;
        GameCanvas.menuItems = null;
        GameCanvas.screenId = -1;
        GameCanvas.stackDepth = 0;
    }

    /**
     * Jumps straight to menu 1 and drops all saved levels, so popMenu afterwards has nothing to
     * restore.
     */
    private static void resetToRoot(final int mode) {
        clearKeyState();
        setMenuId(1);
        GameCanvas.stackDepth = 0;
    }

    /**
     * Maps a menu id to its item array. Ids 4 and 22 share keysPause, ids 23 and 50 share
     * keysFrameAlt, id 1 depends on MenuConfig.showExtraEntry, and ids without a case, such as 8
     * or 26, return null.
     */
    private static int[] getMenuList(final int id) {
        int[] list = null;
        switch (id) {
            case 0: {
                list = GameCanvas.emptyArrayA;
                break;
            }
            case 1: {
                if (MenuConfig.showExtraEntry) {
                    list = GameCanvas.keysFire;
                    break;
                }
                list = GameCanvas.keysMove;
                break;
            }
            case 2: {
                list = GameCanvas.keysSoftA;
                break;
            }
            case 3: {
                list = GameCanvas.emptyInts;
                break;
            }
            case 4: {
                list = GameCanvas.keysPause;
                break;
            }
            case 5: {
                list = GameCanvas.keysArrows;
                break;
            }
            case 6: {
                list = GameCanvas.keysNumRow;
                break;
            }
            case 7: {
                list = GameCanvas.keysFireAlt;
                break;
            }
            case 10: {
                list = GameCanvas.keysOther;
                break;
            }
            case 11: {
                list = GameCanvas.keysMenu;
                break;
            }
            case 12: {
                list = GameCanvas.keysDigits;
                break;
            }
            case 100: {
                list = GameCanvas.keysRepeat;
                break;
            }
            case 13: {
                list = GameCanvas.actionKeysA;
                break;
            }
            case 14: {
                list = GameCanvas.actionKeysB;
                break;
            }
            case 15: {
                list = GameCanvas.actionKeysC;
                break;
            }
            case 16: {
                list = GameCanvas.actionKeysD;
                break;
            }
            case 17: {
                list = GameCanvas.actionKeysE;
                break;
            }
            case 18: {
                list = GameCanvas.actionKeysF;
                break;
            }
            case 19: {
                list = GameCanvas.keyPairG;
                break;
            }
            case 20: {
                list = GameCanvas.menuListV;
                break;
            }
            case 21: {
                list = GameCanvas.keysFrame;
                break;
            }
            case 22: {
                list = GameCanvas.keysPause;
                break;
            }
            case 23: {
                list = GameCanvas.keysFrameAlt;
                break;
            }
            case 24: {
                list = GameCanvas.keysSelect;
                break;
            }
            case 25: {
                list = GameCanvas.menuListU;
                break;
            }
            case 28: {
                list = GameCanvas.menuListW;
                break;
            }
            case 29: {
                list = GameCanvas.keysBack;
                break;
            }
            case 30: {
                list = GameCanvas.keyFire2;
                break;
            }
            case 60: {
                list = GameCanvas.keyWait;
                break;
            }
            case 31: {
                list = GameCanvas.keysAction;
                break;
            }
            case 32: {
                list = GameCanvas.keySkip;
                break;
            }
            case 34: {
                list = GameCanvas.keysUp;
                break;
            }
            case 35: {
                list = GameCanvas.keyConfirm;
                break;
            }
            case 40: {
                list = GameCanvas.keyIdle;
                break;
            }
            case 50: {
                list = GameCanvas.keysFrameAlt;
                break;
            }
        }
        return list;
    }

    /**
     * Every menu change starts on the first item with no scroll; entering menu 1 also sets
     * comboMax to -1, so its selected row starts with the still frame.
     */
    private static void setMenuId(final int menuId) {
        GameCanvas.selectedIndex = 0;
        GameCanvas.menuScroll = 0;
        GameCanvas.screenId = menuId;
        GameCanvas.menuItems = getMenuList(menuId);
        if (menuId == 1) {
            GameCanvas.comboMax = -1;
        }
    }

    /**
     * Draws the menu named by screenId, and ids without a case draw nothing. Static parts are
     * drawn under needsRedraw, which is cleared afterwards, while small clipped areas such as the
     * arrows, the hint bar and the buttons are redrawn on every call over a fresh backdrop.
     */
    private static void paintMenuScreen() {
        switch (GameCanvas.screenId) {
            case 1:
            case 50: {
                final int firstRowY = 44;
                final Graphics graphics = GameCanvas.screenGraphics;
                // Menu 50 is a single message screen showing menuItems[0] from string table 0.
                if (GameCanvas.screenId == 50) {
                    final String szTxt = getString(0, GameCanvas.menuItems[0]);
                    drawBackdropMessage(null, 6, 5);
                    drawCenteredLabel(szTxt, -1, -1, -1, -1);
                    break;
                }
                if (GameCanvas.needsRedraw) {
                    drawBackdropMessage(null, -1, 3);
                    GameCanvas.barFont.drawFrame(GameCanvas.screenGraphics, 5, 0, 0, 0);
                    GameCanvas.barFont.drawFrame(GameCanvas.screenGraphics, 6, 0, 0, 0);
                    GameCanvas.textFont.setPalette(0);
                    GameCanvas.textFont.drawTitleString(GameCanvas.screenGraphics, getString(0, 75).toUpperCase(), 42, 3, 0);
                    GameCanvas.screenGraphics.setClip(0, 0, 128, 116);
                    // Menu 1 shows three rows starting at menuScroll, at y 44, 58 and 72, so
                    // menuItems needs at least menuScroll + 3 entries.
                    for (int row = 0; row < 3; ++row) {
                        final int rowY = firstRowY + row * 14;
                        GameCanvas.font.measureString(getString(1, GameCanvas.menuItems[row + GameCanvas.menuScroll]));
                        if (GameCanvas.selectedIndex == row + GameCanvas.menuScroll) {
                            if (GameCanvas.comboMax >= 0) {
                                // comboMax 0 draws the last frame of animation 11, and higher
                                // values step back toward the first frame.
                                GameCanvas.barFont.drawAnimFrame(GameCanvas.screenGraphics, 11, GameCanvas.barFont.getFrameCount(11) - GameCanvas.comboMax - 1, 16, rowY);
                                GameCanvas.bigFont.setPalette(1);
                            }
                            else {
                                GameCanvas.barFont.drawFrame(GameCanvas.screenGraphics, 3, 16, rowY, 0);
                                GameCanvas.bigFont.setPalette(2);
                            }
                            GameCanvas.bigFont.setPalette(2);
                            // Item 245 is drawn with palette 5, and palette 1 is restored
                            // afterwards for the other rows.
                            if (GameCanvas.menuItems[row + GameCanvas.menuScroll] == 245) {
                                GameCanvas.font.setPalette(5);
                                GameCanvas.font.drawString(graphics, getString(1, GameCanvas.menuItems[row + GameCanvas.menuScroll]), 127, rowY + 3, 24);
                                GameCanvas.font.setPalette(1);
                            }
                            else {
                                GameCanvas.font.drawString(graphics, getString(1, GameCanvas.menuItems[row + GameCanvas.menuScroll]), 127, rowY + 3, 24);
                            }
                        }
                        else {
                            GameCanvas.barFont.drawFrame(GameCanvas.screenGraphics, 2, 18, rowY, 0);
                            GameCanvas.font.setPalette(1);
                            if (GameCanvas.menuItems[row + GameCanvas.menuScroll] == 245) {
                                GameCanvas.font.setPalette(5);
                                GameCanvas.font.drawString(graphics, getString(1, GameCanvas.menuItems[row + GameCanvas.menuScroll]), 127, rowY + 3, 24);
                                GameCanvas.font.setPalette(1);
                            }
                            else {
                                GameCanvas.font.drawString(graphics, getString(1, GameCanvas.menuItems[row + GameCanvas.menuScroll]), 127, rowY + 3, 24);
                            }
                        }
                        // Records where item 245 sits; hitX2 13 puts the blink clip at x 13 - 4 -
                        // 10 = -1.
                        if (GameCanvas.menuItems[row + GameCanvas.menuScroll] == 245) {
                            GameCanvas.hitIndex = row;
                            GameCanvas.hitX2 = 13;
                            GameCanvas.comboTimer = rowY;
                        }
                    }
                    GameCanvas.needsRedraw = false;
                }
                // Runs only while hitIndex still points at item 245 under the current scroll; the
                // marker shows for frameTick % 7 values 0 to 4, so it is visible 5 frames out of
                // every 7.
                if (GameCanvas.firstFrame && GameCanvas.menuItems[GameCanvas.hitIndex + GameCanvas.menuScroll] == 245) {
                    GameCanvas.screenGraphics.setClip(GameCanvas.hitX2 - 4 - 10, GameCanvas.comboTimer, 16, 9);
                    drawBackdropMessage(null, -1, 3);
                    if (GameCanvas.frameTick % 7 < 5) {
                        GameCanvas.barFont.drawFrame(GameCanvas.screenGraphics, 84, GameCanvas.hitX2 - 4, GameCanvas.comboTimer, 0);
                    }
                }
                GameCanvas.bgSprite.setPalette(0);
                GameCanvas.screenGraphics.setClip(72, 32, 9, 7);
                drawBackdropMessage(null, -1, 3);
                GameCanvas.buttonAnimC.paintAt(72, 35);
                GameCanvas.screenGraphics.setClip(72, 89, 9, 7);
                drawBackdropMessage(null, -1, 3);
                GameCanvas.bottomWidget.paintAt(72, 89);
                GameCanvas.screenGraphics.setClip(0, 96, 128, 10);
                drawBackdropMessage(null, -1, 3);
                fillColorRect(GameCanvas.screenGraphics, 3350455, 0, 96, 128, 10);
                // skip is 1 from the fourth item on when the extra entry is hidden, which skips one
                // hint id. Items 0 and 1 swap hints, item 0 using 251 and item 1 using 250, while
                // item 3 with the extra entry hidden uses 250 + 3 + 1 = 254.
                final int skip = (GameCanvas.selectedIndex >= 3 && !MenuConfig.showExtraEntry) ? 1 : 0;
                final int textId = 250 + GameCanvas.selectedIndex + skip;
                final int lid;
                if (GameCanvas.selectedIndex == 0) {
                    lid = skip + 251;
                }
                else if (GameCanvas.selectedIndex == 1) {
                    lid = skip + 250;
                }
                else {
                    lid = textId;
                }
                drawTextBlock(GameCanvas.textFont, getString(1, lid), 128, 98, 0, 4);
                break;
            }
            case 2: {
                // A full redraw paints every row; otherwise only the selected row is repainted,
                // with rows starting at y 30 and 13 pixels apart.
                if (GameCanvas.needsRedraw) {
                    drawBackdropMessage(null, 2, -1);
                    GameCanvas.barFont.drawFrame(GameCanvas.screenGraphics, 5, 0, 0, 0);
                    GameCanvas.barFont.drawFrame(GameCanvas.screenGraphics, 6, 0, 0, 0);
                    drawBackdropMessage(getString(1, 11), 2, -1);
                }
                int y = 30;
                for (int idx = 0; idx < GameCanvas.menuItems.length; ++idx) {
                    if (GameCanvas.needsRedraw || GameCanvas.selectedIndex == idx) {
                        drawMenuRow(GameCanvas.menuItems[idx], (idx < GameCanvas.hudLabels2.length) ? GameCanvas.hudLabels2[idx] : null, 0, y, 117, 0, GameCanvas.settings[idx], GameCanvas.selectedIndex == idx, indexOfValue(null, idx) >= 0);
                    }
                    y += 13;
                }
                GameCanvas.needsRedraw = false;
                fillColorRect(GameCanvas.screenGraphics, 3350455, 0, 96, 128, 10);
                drawTextBlock(GameCanvas.textFont, getString(1, 255), 128, 98, 0, 4);
                break;
            }
            case 4: {
                drawBackdropMessage(getString(0, 73), 2, 3);
                drawItemList(19, 53, 0);
                break;
            }
            case 5:
            case 6: {
                // Screens 5 and 6 differ only in the title string, 16 or 23, and repaint all their
                // rows from y 39 on every call.
                drawBackdropMessage(getString(1, (GameCanvas.screenId == 5) ? 16 : 23), 2, 3);
                int y = 39;
                for (int idx = 0; idx < GameCanvas.menuItems.length; ++idx) {
                    final int id = GameCanvas.menuItems[idx];
                    drawMenuRow(id, null, 0, y, 117, -1, -1, GameCanvas.selectedIndex == idx, true);
                    y += 13;
                }
                fillColorRect(GameCanvas.screenGraphics, 3350455, 0, 96, 128, 10);
                break;
            }
            case 11:
            case 60: {
                // Screen 60 is a single message placed at y 51.
                if (GameCanvas.screenId == 60) {
                    final String szTxt = getString(0, GameCanvas.menuItems[0]);
                    drawBackdropMessage(null, 6, 5);
                    drawCenteredLabel(szTxt, 51, -1, -1, -1);
                    break;
                }
                // layout is 6 during scene 6 and 3 otherwise; it picks the description text and
                // which confirm panel is drawn.
                final int layout = (GameCanvas.currentScene == 6) ? 6 : 3;
                if (GameCanvas.needsRedraw) {
                    String message = null;
                    int backdropMode = 0;
                    int backdropFlag = 0;
                    if (GameCanvas.selectedIndex == 0) {
                        message = getString(1, 221);
                        backdropFlag = (backdropMode = 2);
                        backdropFlag = 3;
                    }
                    else {
                        message = getString(1, 221);
                        backdropFlag = (backdropMode = 2);
                        // The third argument to drawBackdropMessage is 3 for item 0 or when
                        // confirmFlag is set, and -1 otherwise.
                        backdropFlag = (GameCanvas.confirmFlag ? 3 : -1);
                    }
                    drawBackdropMessage(message, backdropMode, backdropFlag);
                    fillColorRect(GameCanvas.screenGraphics, 3350455, 0, 51, 128, 53);
                    if (GameCanvas.selectedIndex == 0) {
                        String description;
                        if (layout == 3) {
                            description = getString(1, 222);
                        }
                        else {
                            description = getString(1, 223);
                        }
                        // scrollScreen(2) and scrollScreen(1) bracket the description, which is
                        // centered at x 64 and wrapped to 104 pixels.
                        scrollScreen(2);
                        GameCanvas.textFont.setPalette(0);
                        GameCanvas.textFont.drawWrappedString(GameCanvas.screenGraphics, description, 64, 54, 17, 104);
                        scrollScreen(1);
                    }
                    else {
                        final TextRenderer renderer = GameCanvas.font;
                        if (GameCanvas.confirmFlag) {
                            if (layout == 3) {
                                drawClippedSprite(GameCanvas.activePanel, -3, 52);
                                renderer.setPalette(1);
                                renderer.drawString(GameCanvas.screenGraphics, GameCanvas.inputText, 22, 54, 20);
                                renderer.setPalette(0);
                                GameCanvas.screenGraphics.setColor(10003877);
                                GameCanvas.screenGraphics.drawLine(17, 62, 70, 62);
                                final String rankLine = new StringBuffer().append(getString(1, 38)).append(" ").append(rankForPoints(GameCanvas.rankingPoints)).toString();
                                renderer.drawString(GameCanvas.screenGraphics, rankLine, 22, 64, 20);
                                GameCanvas.screenGraphics.drawLine(17, 72, 70, 72);
                                // mapCol is shown counting from 1, so 0 reads as 1.
                                final String mapLine = new StringBuffer().append(getString(1, 39)).append(" ").append(GameCanvas.mapCol + 1).toString();
                                renderer.drawString(GameCanvas.screenGraphics, mapLine, 22, 74, 20);
                            }
                            else {
                                // Reads the card in slot playerSlot, so assignSlots must have
                                // chosen that slot first.
                                final int team = GameCanvas.bracketTeams[GameCanvas.playerSlot];
                                drawClippedSprite(GameCanvas.activePanel, -3, 52);
                                renderer.setPalette(1);
                                renderer.drawString(GameCanvas.screenGraphics, GameCanvas.labels2[team], 19, 57, 20);
                                GameCanvas.screenGraphics.setColor(10003877);
                                GameCanvas.screenGraphics.drawLine(17, 65, 70, 65);
                                renderer.setPalette(0);
                                String roundText = null;
                                final int gap;
                                // gap is how far roundIndex still is from roundCount. A gap of 0 uses
                                // string 241 and gaps 1 to 3 use 161, 160 and 159; larger gaps
                                // build an ordinal, so roundIndex 1 gives string 235 and a space
                                // before string 238, while roundIndex 6 gives 7 followed by string
                                // 238.
                                if ((gap = GameCanvas.roundCount - GameCanvas.roundIndex) == 0) {
                                    roundText = getString(1, 241);
                                }
                                else if (gap <= 3) {
                                    roundText = getString(1, 161 - (gap - 1));
                                }
                                else {
                                    final int ordinal;
                                    roundText = new StringBuffer().append((ordinal = GameCanvas.roundIndex + 1) <= 4 ? new StringBuffer().append(getString(1, ordinal + 234 - 1)).append(" ").toString() : String.valueOf(ordinal)).append(getString(1, 238)).toString();
                                }
                                renderer.drawString(GameCanvas.screenGraphics, roundText, 19, 67, 20);
                            }
                        }
                        else {
                            final String prompt = getString(1, 37);
                            GameCanvas.textFont.drawWrappedString(GameCanvas.screenGraphics, prompt.toUpperCase(), 64, 54, 17, 104);
                        }
                    }
                    GameCanvas.needsRedraw = false;
                }
                final int width = GameCanvas.barFont.getFrameWidth(7);
                final int buttonHeight = GameCanvas.barFont.getFrameHeight(7);
                // Subtraction binds before >>, so this centers the frame in 128 pixels: width 100
                // gives x 14.
                final int startX = 128 - width >> 1;
                // Buttons are redrawn on every call, with the selected row highlighted.
                for (int row = 0; row < GameCanvas.menuItems.length; ++row) {
                    drawMenuButton(startX, 24 + (buttonHeight + 2) * row, row == GameCanvas.selectedIndex);
                }
                // Only the first two items get labels, at the vertical centers of rows 0 and 1 (24
                // + buttonHeight/2 and that plus buttonHeight + 2), so this screen expects at least two items.
                GameCanvas.font.drawStringAt(getString(1, GameCanvas.menuItems[0]), 64, 24 + (buttonHeight >> 1), 3);
                GameCanvas.font.drawStringAt(getString(1, GameCanvas.menuItems[1]), 64, 24 + (buttonHeight >> 1) + 2 + buttonHeight, 3);
                break;
            }
            case 26: {
                drawHeaderPanel();
                break;
            }
            case 27: {
                drawFooterPanel();
                break;
            }
        }
    }
}
