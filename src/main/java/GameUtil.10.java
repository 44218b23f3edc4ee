/*
 * Draws and drives a family of menu screens on a 240 by 350 canvas, choosing layout and input
 * reaction from the static screenId. paintScreen renders the current screen from shared static
 * state (currentItems, selectedItem, countB, levelFlags, pauseCountdown). handleInput2 reads the
 * keyState bit set and pointer hits, moves the selection, cycles option values, and pushes, pops
 * or replaces screens. The two cooperate through that state: input sets needsRedraw or keyState
 * bits, and the next paint does a full repaint only when needsRedraw is set, otherwise only small
 * clipped regions. drawMenuItem draws one labelled row with an optional value and arrow pair for
 * the option and list screens.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All menu state lives in static fields, so every instance and every static helper sees and
 * changes the same screen, selection and counters.
 */
public final class GameUtil extends Canvas implements Runnable {
    private static int backgroundColor = 0x331FB7;
    private static int[] keyCodesA = {264, 272};
    private static int[] frameIdsB = {265, 274};
    private static int[] frameIdsC = {266, 276};
    private static int[] bannerX = {267, 278};
    private static int[] backKeys = {270, 284};
    private static String[] descriptions;
    static String[] labels;
    private static String[] labels2;
    private static int activeCount = 0;
    private static int lastKey;
    /**
     * Target that every draw call in paintScreen and drawMenuItem paints into, including setClip
     * calls that narrow it for partial repaints.
     */
    static Graphics screenGraphics;
    private static Sprite currentMenu;
    static Font smallFont;
    private static Font titleFont;
    static Font textFont;
    private static Font boldFont;
    private static Font cursorSprite;
    private static Font barRenderer;
    private static Image backgroundImage;
    static Font arrowSet;
    private static Font borderSprite;
    public static long startTime;
    /**
     * Only element 0 is read here: below 2 and 2-or-more choose between two random ranges, two
     * option labels and two credits values, and screen 62 toggles it between 0 and 2.
     */
    static int[] playerLevels;
    /**
     * Current choice index per option row; levelFlags[i] indexes optionChoices[i] and is kept
     * within its length by wrapping in both directions.
     */
    static int[] levelFlags;
    /**
     * Set from randomInRange when a new game starts, and to 21 or 11 when continuing with a
     * record; cursorX3 is redrawn until it differs from credits.
     */
    public static int credits;
    public static int cursorX3;
    private static int hitCount;
    private static Font bonusSprite;
    /**
     * Action bits for the current frame. handleInput2 tests 0x4004 to step back, 0x8100 to step
     * forward, 0x1010 and 0x2040 to lower or raise a value, 0x50020 to confirm and 0x20000 to
     * leave, and paintScreen sets such bits itself when the pointer hits an arrow or row, so taps
     * reach the same code as keys.
     */
    static int keyState;
    static int offsetX;
    private static int displayedCount;
    private static int debugLevel;
    static int dialogTimer;
    private static int blinkTimer;
    private static int menuFocus;
    private static int animFrame;
    private static int tickCount;
    private static int bonus;
    static boolean animDone;
    private static String playerName;
    private static int cameraX;
    private static int elapsedTicks;
    private static int scrollPos;
    private static int markerPos;
    private static int glyphLeft;
    private static int[] slotIds;
    private static int axisY;
    private static int axisZ;
    private static int[] menuOffsets;
    private static Sprite leftWidget;
    private static Sprite downArrowSprite;
    private static Sprite arrowLeft;
    private static Sprite arrowRight;
    /**
     * Index into currentItems of the highlighted entry; on the scrolling list it is absolute, not
     * relative to the visible window.
     */
    private static int selectedItem;
    /**
     * First visible entry of the six-row list; the step handlers keep countB <= selectedItem <
     * countB + 6.
     */
    private static int countB;
    /**
     * String ids of the entries on the current screen, resolved through findString; on the main
     * list ids 245 and 246 get their own colour and an image beside them.
     */
    private static int[] currentItems;
    /**
     * Selects both the paint layout and the input branch; several ids share a case and are told
     * apart inside it.
     */
    private static int screenId;
    /**
     * Set by input when the list must be repainted in full and cleared by paintScreen once done,
     * so static parts are drawn once instead of every frame.
     */
    private static boolean needsRedraw;
    /**
     * Receives the confirmed entry id on the main list; screens 11, 61 and 62 treat 6 as one path
     * (dest 6) and every other value as dest 3.
     */
    static int heroClass;
    /**
     * Row and draw position of entry 245 within the visible six, recorded during a full redraw so
     * later frames can repaint only its image; the slotB fields do the same for 246.
     */
    private static int slotAIndex;
    private static int slotAX;
    private static int slotAY;
    private static int slotBIndex;
    private static int slotBX;
    private static int slotBY;
    /**
     * Negative while idle. Confirm sets it to the last frame index of frame set 11; each input
     * pass lowers it by one while the highlight plays that set, and at 0 the chosen entry is acted
     * upon.
     */
    private static int pauseCountdown;
    /**
     * Value labels per option row, indexed by levelFlags; rows without an entry get null options
     * and show no value.
     */
    private static String[][] optionChoices;
    /**
     * True when a saved record exists for the current path; it decides which info panel and which
     * confirm actions screen 11 offers.
     */
    private static boolean hasSubOption;

    /**
     * Paints the screen named by screenId. Static parts are drawn only when needsRedraw is set,
     * after which the flag is cleared; arrows, highlight images, the hint bar and scrolling help
     * text are repainted each call inside small clips over a fresh background piece.
     */
    private static void paintScreen() {
        switch (screenId) {
            case 1:
            case 51:
                Graphics g = screenGraphics;
                int y = 102;
                int x = 80;
                // Screen 51 shares this case as a prompt titled by the string of the first entry;
                // handleInput2 pops on the leave bits and exits on 0x40000.
                if (screenId == 51) {
                    String s = findString(0, currentItems[0]);
                    drawMessageBackground(null, 6, 5);
                    showTitle(s, -1, -1, -1, -1);
                } else {
                    if (needsRedraw) {
                        drawMessageBackground(null, -1, 3);
                        barRenderer.drawFrame(screenGraphics, 5, 0, 0, 0);
                        barRenderer.drawFrame(screenGraphics, 6, 0, 0, 0);
                        textFont.setColorIndex(0);
                        textFont.drawText(screenGraphics, findString(0, 75).toUpperCase(), 85, 18, 0);
                        // Widen the clip to the whole 240 by 350 screen, since earlier frames left
                        // it narrowed to a small partial-repaint region.
                        screenGraphics.setClip(0, 0, 240, 350);
                        // Six visible rows from countB, 25 pixels apart from y 102; e.g. countB 2
                        // and i 0 draws currentItems[2] at y 102. currentItems must hold at least
                        // countB + 6 entries.
                        for (int i = 0; i < 6; i++) {
                            int lineY = 102 + i * 25;
                            smallFont.stringWidth(findString(1, currentItems[i + countB]));
                            // While the confirm animation runs, frame set 11 is drawn at
                            // frameCount(11) - pauseCountdown - 1, so with 4 frames a countdown of
                            // 3, 2, 1, 0 shows frames 0, 1, 2, 3; otherwise static bar frame 3
                            // marks the row.
                            if (selectedItem == i + countB) {
                                if (pauseCountdown >= 0) {
                                    barRenderer.drawFrameClipped(screenGraphics, 11, barRenderer.frameCount(11) - pauseCountdown - 1, 70, lineY);
                                    titleFont.setColorIndex(1);
                                } else {
                                    barRenderer.drawFrame(screenGraphics, 3, 70, lineY, 0);
                                    titleFont.setColorIndex(2);
                                }
                                titleFont.setColorIndex(2);
                                // Ids 245 and 246 use colour index 5, set back to 1 afterwards so
                                // the following rows keep the normal colour.
                                if (currentItems[i + countB] == 245 || currentItems[i + countB] == 246) {
                                    smallFont.setColorIndex(5);
                                    smallFont.drawString(g, findString(1, currentItems[i + countB]), 220, lineY + 6, 24);
                                    smallFont.setColorIndex(1);
                                } else {
                                    smallFont.drawString(g, findString(1, currentItems[i + countB]), 220, lineY + 6, 24);
                                }
                            } else {
                                // Unselected rows use bar frame 2 drawn 10 pixels further right
                                // than the highlight at x 70.
                                barRenderer.drawFrame(screenGraphics, 2, 80, lineY, 0);
                                smallFont.setColorIndex(1);
                                if (currentItems[i + countB] == 245 || currentItems[i + countB] == 246) {
                                    smallFont.setColorIndex(5);
                                    smallFont.drawString(g, findString(1, currentItems[i + countB]), 220, lineY + 6, 24);
                                    smallFont.setColorIndex(1);
                                } else {
                                    smallFont.drawString(g, findString(1, currentItems[i + countB]), 220, lineY + 6, 24);
                                }
                            }
                            // Remember where 245 and 246 sit so later frames can repaint their
                            // image without redrawing the whole list.
                            if (currentItems[i + countB] == 245) {
                                slotAIndex = i;
                                slotAX = 62;
                                slotAY = lineY + 2;
                            }
                            if (currentItems[i + countB] == 246) {
                                slotBIndex = i;
                                slotBX = 62;
                                slotBY = lineY + 2;
                            }
                        }

                        needsRedraw = false;
                    }
                    // Each frame, repaint the image beside entry 245 if its remembered row still
                    // holds that id; the check matters once countB has moved and that row shows
                    // another entry.
                    if (currentItems[slotAIndex + countB] == 245) {
                        screenGraphics.setClip(slotAX - 45, slotAY, backgroundImage.getWidth(), backgroundImage.getHeight());
                        drawMessageBackground(null, -1, 3);
                        GameSettings.drawImage(screenGraphics, backgroundImage, slotAX - 45, slotAY, 0);
                    }
                    if (currentItems[slotBIndex + countB] == 246) {
                        screenGraphics.setClip(slotBX - 45, slotBY, backgroundImage.getWidth(), backgroundImage.getHeight());
                        drawMessageBackground(null, -1, 3);
                        GameSettings.drawImageClipped(screenGraphics, backgroundImage, slotBX - 45, slotBY, 0);
                    }
                    boldFont.setColorIndex(0);
                    // Both arrow widgets are repainted in 17 by 13 clips, each over a freshly
                    // drawn background piece, so nothing around them is touched.
                    screenGraphics.setClip(135, 85, 17, 13);
                    drawMessageBackground(null, -1, 3);
                    leftWidget.drawAt(135, 85);
                    screenGraphics.setClip(135, 262, 17, 13);
                    drawMessageBackground(null, -1, 3);
                    downArrowSprite.drawAt(135, 262);
                    // The pointer over the upper arrow area injects 0x4004 and over the lower one
                    // 0x8100, which handleInput2 then treats like step keys.
                    if (hitPointer(125, 75, 37, 23)) {
                        keyState = 16388;
                    }
                    if (hitPointer(125, 262, 37, 23)) {
                        keyState = 33024;
                    }
                    // Help bar strip at y 311, 14 pixels high, tinted with 0x331FB7 at alpha 70
                    // before the help text scrolls over it.
                    screenGraphics.setClip(0, 311, 240, 14);
                    drawMessageBackground(null, -1, 3);
                    fillAlphaRect(screenGraphics, 0x331FB7, 0, 311, 240, 14, 70);
                    // Entries past the third skip the help texts of disabled options
                    int extra = 0;
                    if (selectedItem > 3) {
                        if (!GameSettings.isOptionOne() && GameSettings.isOptionTwo()) {
                            extra++;
                            System.out.println("1+1+1+1+1+1");
                        }
                        if (!GameSettings.isOptionTwo() && GameSettings.isOptionOne()) {
                            extra++;
                            System.out.println("2+2+2+2+2+2");
                        }
                        if ((!GameSettings.isOptionTwo()) && (!GameSettings.isOptionOne())) {
                            System.out.println("3+3+3+3+3+3");
                            extra += 2;
                        }
                    }
                    if (selectedItem == 3) {
                        if (GameSettings.isOptionOne() && !GameSettings.isOptionTwo()) {
                            System.out.println("1+1+1+1+1+1");
                        }
                        if ((!GameSettings.isOptionOne() && GameSettings.isOptionTwo())) {
                            extra++;
                            System.out.println("2+2+2+2+2+2");
                        }
                        if ((!GameSettings.isOptionTwo()) && (!GameSettings.isOptionOne())) {
                            System.out.println("3+3+3+3+3+3");
                            extra += 2;
                        }
                    }
                    // Rows 0 and 1 swap their help ids: row 0 uses 252 and row 1 uses 251, each
                    // plus extra, while later rows follow 251 + selectedItem + extra.
                    int textId = 251 + selectedItem + extra;

                    if (selectedItem == 0) {
                        textId = 252 + extra;
                    } else if (selectedItem == 1) {
                        textId = 251 + extra;
                    }

                    scrollText(textFont, findString(1, textId), 240, 316, 0, 4);
                }
                break;
            // Option screen: each row shows currentItems[i] with its choice
            // optionChoices[i][levelFlags[i]], 21 pixels apart from y 120; levelFlags needs an
            // entry for every row.
            case 2:
                if (needsRedraw) {
                    drawMessageBackground(null, 2, -1);
                    barRenderer.drawFrame(screenGraphics, 5, 0, 0, 0);
                    textFont.drawText(screenGraphics, findString(0, 75).toUpperCase(), 85, 18, 0);
                }
                int k = 120;
                for (int i = 0; i < currentItems.length; i++) {
                    if (!needsRedraw && selectedItem != i) {
                        // Rows are drawn every call; the selected flag is true only for the row at
                        // selectedItem, and the last argument, from indexOfValue, decides whether
                        // the arrow pair is left out.
                        drawMenuItem(currentItems[i], i < optionChoices.length ? optionChoices[i] : null, -1, k, 221, 0, levelFlags[i], false, indexOfValue(null, i) >= 0);
                    } else {
                        drawMenuItem(currentItems[i], i < optionChoices.length ? optionChoices[i] : null, -1, k, 221, 0, levelFlags[i], selectedItem == i, indexOfValue(null, i) >= 0);
                    }
                    k += 21;
                }

                needsRedraw = false;
                fillAlphaRect(screenGraphics, 0x331FB7, 0, 311, 240, 14, 70);
                scrollText(textFont, findString(1, 257), 240, 316, 0, 4);
                break;
            case 4:
                drawMessageBackground(findString(0, 73), 2, 3);
                drawItems(63, 160, 0);
                break;
            case 5:
            case 6:
                // Screen 5 takes its title from string 16 and screen 6 from string 23; rows are
                // passed singleOption true, so no arrows are drawn.
                drawMessageBackground(findString(1, screenId == 5 ? 16 : 23), 2, 3);
                int l = 120;
                for (int j = 0; j < currentItems.length; j++) {
                    drawMenuItem(currentItems[j], null, -1, l, 221, -1, -1, selectedItem == j, true);
                    l += 21;
                }

                fillAlphaRect(screenGraphics, 0x331FB7, 0, 311, 240, 14, 70);
                break;
            case 11:
            case 61:
            case 62:
                // Screen 62 draws a centred band three frame-13 heights tall: with a height of 20
                // it starts at (350 - 60) >> 1 = 145 and the row sits at (350 - 20) >> 1 = 165,
                // showing label 122 or 123 by playerLevels[0].
                if (screenId == 62) {
                    drawMessageBackground(null, 2, 3);
                    String[] aString = new String[2];
                    aString[0] = findString(1, 122);
                    aString[1] = findString(1, 123);
                    smallFont.stringWidth(aString[1]);
                    int k8 = boldFont.frameHeight(13);
                    fillAlphaRect(screenGraphics, 0x215814, 0, (350 - k8 * 3) >> 1, 240, k8 * 3, 90);
                    drawMenuItem(116, aString, -1, (350 - k8) >> 1, 221, 0, playerLevels[0] < 2 ? 0 : 1, true, false);
                    // A tap anywhere in the band injects 8256 (0x2040), the raise bits, which on
                    // screen 62 toggle playerLevels[0].
                    if (hitTouch(0, (350 - k8 * 3) >> 1, 240, k8 * 3)) {
                        keyState = 8256;
                    }
                } else if (screenId == 61) {
                    String s = findString(0, currentItems[0]);
                    drawMessageBackground(null, 6, 5);
                    showTitle(s, 153, -1, -1, -1);
                } else {
                    // Screen 11 proper: dest 6 when heroClass is 6, else dest 3; the same rule is
                    // recomputed in handleInput2.
                    int dest = heroClass != 6 ? 3 : 6;
                    if (needsRedraw) {
                        if (selectedItem == 0) {
                            drawMessageBackground(findString(1, 221), 2, 3);
                        } else {
                            drawMessageBackground(findString(1, 221), 2, hasSubOption ? 3 : -1);
                        }
                        int yPos = 0;
                        fillAlphaRect(screenGraphics, 0x331FB7, 30, 180, 180, 84, 70);
                        // Row 0 shows an explanation wrapped to 172 pixels: string 222 for dest 3
                        // and 223 for dest 6, drawn with font 2 and then switched back to font 1.
                        if (selectedItem == 0) {
                            String s2 = dest != 3 ? findString(1, 223) : findString(1, 222);
                            selectFont(2);
                            textFont.setColorIndex(0);
                            textFont.drawWrapped(screenGraphics, s2, 120, 195, 17, 172);
                            selectFont(1);
                        } else {
                            Font font2 = smallFont;
                            // With a record, dest 3 shows the player name, the interval for
                            // elapsedTicks and bonus + 1; dest 6 shows the description of
                            // slotIds[glyphLeft] and a progress line.
                            if (hasSubOption) {
                                if (dest == 3) {
                                    drawPanel(currentMenu, 35, 184);
                                    font2.setColorIndex(1);
                                    font2.drawString(screenGraphics, playerName, 76, 187, 20);
                                    font2.setColorIndex(0);
                                    screenGraphics.setColor(0x98A5A5);
                                    screenGraphics.drawLine(71, 197, 135, 197);
                                    String s4 = findString(1, 38) + " " + intervalFor(elapsedTicks);
                                    font2.drawString(screenGraphics, s4, 76, 200, 20);
                                    screenGraphics.drawLine(71, 210, 135, 210);
                                    String s5 = findString(1, 39) + " " + (bonus + 1);
                                    font2.drawString(screenGraphics, s5, 76, 213, 20);
                                } else {
                                    int i11 = slotIds[glyphLeft];
                                    drawPanel(currentMenu, 35, 184);
                                    font2.setColorIndex(1);
                                    font2.drawString(screenGraphics, descriptions[i11], 94, 206, 20);
                                    screenGraphics.setColor(0x98A5A5);
                                    screenGraphics.drawLine(85, 216, 149, 216);
                                    font2.setColorIndex(0);
                                    int diff;
                                    String s6;
                                    // diff = axisZ - axisY. 0 picks string 241, 1 to 3 pick 161,
                                    // 160 or 159, and larger values join a prefix with string 238:
                                    // the number axisY + 1 when above 4, else string axisY + 234
                                    // and a space; e.g. axisY 2 gives string 236, a space and
                                    // string 238. A negative diff falls into the second branch and
                                    // gives ids above 161.
                                    if ((diff = axisZ - axisY) == 0) {
                                        s6 = findString(1, 241);
                                    } else if (diff <= 3) {
                                        s6 = findString(1, 161 - (diff - 1));
                                    } else {
                                        s6 = (axisY + 1 > 4 ? String.valueOf(axisY + 1) : findString(1, axisY + 234) + " ") + findString(1, 238);
                                    }
                                    font2.drawString(screenGraphics, s6, 94, 219, 20);
                                }
                            } else {
                                // Without a record the panel shows string 37 in upper case.
                                String s3 = findString(1, 37);
                                textFont.drawWrapped(screenGraphics, s3.toUpperCase(), 120, 195, 17, 172);
                            }
                        }
                        needsRedraw = false;
                    }
                    // Buttons are centred using frame 7's size and stacked from y 106 with 4
                    // pixels between; e.g. width 180 gives left (240 - 180) >> 1 = 30 and a second
                    // button at y 106 + height + 4.
                    int itemWidth = barRenderer.frameWidth(7);
                    int itemHeight = barRenderer.frameHeight(7);
                    int w2 = 240 - itemWidth;
                    int left = w2 >> 1;
                    for (int item = 0; item < currentItems.length; item++) {
                        // Hovering a button selects it, and a tap injects 327712 (0x50020), the
                        // confirm bits, for the next input pass.
                        if (hitPointer(left, 106 + (itemHeight + 4) * item, itemWidth, itemHeight)) {
                            selectedItem = item;
                        }
                        if (hitTouch(left, 106 + (itemHeight + 4) * item, itemWidth, itemHeight)) {
                            keyState = 327712;
                        }
                        drawHint(left, 106 + (itemHeight + 4) * item, item == selectedItem);
                    }
                    // Labels are drawn for the first two entries only, each centred vertically in
                    // its button with anchor 3.
                    smallFont.drawString(findString(1, currentItems[0]), 120, 106 + (itemHeight >> 1), 3);
                    smallFont.drawString(findString(1, currentItems[1]), 120, 106 + (itemHeight >> 1) + 4 + itemHeight, 3);
                }
                break;
            case 27:
                drawRoundSummary();
                break;
            case 28:
                drawStatsHeader();
                break;
            default:
                break;
        }
    }

    /**
     * Applies this frame's keyState and pointer hits to the screen named by screenId: moves the
     * selection, cycles option values or changes screens. Within each case the key tests run in a
     * fixed order and each ends with break, so at most one key action happens per call.
     */
    private static void handleInput2() {
        switch (screenId) {
            case 1:
            case 51:
                // Hovering a visible row selects it; tapping injects the confirm bits 0x50020,
                // which the confirm test further down picks up in this same call when the
                // countdown is idle.
                for (int i = 0; i <= 5; i++) {
                    if (hitPointer(80, 102 + i * 25, 173, 25)) {
                        selectedItem = i + countB;
                        needsRedraw = true;
                    }
                    if (hitTouch(80, 102 + i * 25, 173, 25)) {
                        keyState = 327712;
                        needsRedraw = true;
                    }
                }

                if (screenId == 51) {
                    if ((keyState & 0x20000) != 0) {
                        drawIcon();
                        popScreen();
                        break;
                    }
                    if ((keyState & 0x40000) != 0) {
                        GloftWI08.exitGame();
                        break;
                    }
                } else if (pauseCountdown < 0) {
                    // Stepping back from 0 wraps to the last entry and shows the last six; e.g.
                    // with 10 entries countB becomes 4 and selectedItem 9. Moving above the window
                    // scrolls it up by one.
                    if ((keyState & 0x4004) != 0 || hitPointer(118, 72, 51, 26)) {
                        if (--selectedItem < 0) {
                            countB = currentItems.length - 6;
                            selectedItem = currentItems.length - 1;
                        } else if (selectedItem < countB) {
                            countB--;
                        }
                        resetTextX();
                        break;
                    }
                    // Stepping past the last entry wraps to 0 with the window reset to the top;
                    // moving below the window scrolls it down by one.
                    if ((keyState & 0x8100) != 0 || hitPointer(118, 262, 51, 26)) {
                        if (++selectedItem > currentItems.length - 1) {
                            selectedItem = 0;
                            countB = 0;
                        } else if (selectedItem >= countB + 6) {
                            countB++;
                        }
                        resetTextX();
                        break;
                    }
                    // Confirm only starts the highlight animation; the entry is acted upon on a
                    // later call once pauseCountdown has counted down to 0.
                    if ((keyState & 0x50020) != 0) {
                        pauseCountdown = barRenderer.frameCount(11) - 1;
                        break;
                    }
                } else if (pauseCountdown == 0) {
                    // Countdown finished: heroClass keeps the chosen id, then each id maps to its
                    // own screen change; 245 and 246 also set the countdown back to idle.
                    heroClass = currentItems[selectedItem];
                    switch (currentItems[selectedItem]) {
                        case 245:
                            replaceTop(58);
                            pauseCountdown = -1;
                            break;
                        case 246:
                            replaceTop(59);
                            pauseCountdown = -1;
                            break;
                        case 4:
                        case 8:
                            loadStateFromSettings();
                            credits = randomInRange(playerLevels[0] < 2 ? 0 : 12, (playerLevels[0] < 2 ? 10 : 8) - 1);
                            // cursorX3 is drawn again until it differs from credits, so the two
                            // picks are always distinct when the loop ends.
                            while ((cursorX3 = randomInRange(playerLevels[0] < 2 ? 0 : 12, (playerLevels[0] < 2 ? 10 : 8) - 1)) == credits) {}
                            beginSelection();
                            break;
                        case 5:
                            initSprites();
                            pushScreen(7);
                            push(51);
                            break;
                        case 6:
                            currentMenu = createPanel();
                            pushScreen(11);
                            push(53);
                            break;
                        case 7:
                            pushScreen(11);
                            push(20);
                            break;
                        case 9:
                            push(30);
                            break;
                        case 10:
                            pushScreen(12);
                            push(10);
                            break;
                        case 11:
                            initSprites();
                            pushScreen(2);
                            push(8);
                            break;
                        case 12:
                            pushScreen(4);
                            break;
                        case 13:
                            push(9);
                            break;
                        case 14:
                            toGrayscale();
                            pushScreen(51);
                            break;
                    }
                } else {
                    // Still counting: one step per call, with a redraw flagged so the next paint
                    // advances the highlight frame.
                    pauseCountdown--;
                    needsRedraw = true;
                }
                break;
            case 2:
                for (int i = 0; i <= currentItems.length - 1; i++) {
                    if (hitPointer(8, 119 + i * 22, 229, 22)) {
                        selectedItem = i;
                        needsRedraw = true;
                    }
                    // A tap raises that row's value and wraps to 0 past the last choice; e.g. with
                    // 3 choices, 2 becomes 0. For row 0, value 0 starts sound 0 and any other
                    // value stops the current sound.
                    if (hitTouch(8, 119 + i * 22, 229, 22)) {
                        int v;
                        if ((v = levelFlags[i]) + 1 >= optionChoices[i].length) {
                            levelFlags[i] = 0;
                        } else {
                            levelFlags[i] = v + 1;
                        }
                        if (i == 0) {
                            if (levelFlags[0] == 0) {
                                playSound(0, false);
                            } else {
                                stopCurrentSound();
                            }
                        }
                        if (selectedItem == 0) {
                            if (levelFlags[0] == 0) {
                                playSound(0, false);
                            } else {
                                stopCurrentSound();
                            }
                        }
                        needsRedraw = true;
                    }
                }
                if ((keyState & 0x4004) != 0) {
                    // On this screen the selection clamps at both ends instead of wrapping.
                    if (--selectedItem < 0) {
                        selectedItem = 0;
                        break;
                    }
                    break;
                }
                if ((keyState & 0x8100) != 0) {
                    if (++selectedItem >= currentItems.length - 1) {
                        selectedItem = currentItems.length - 1;
                    }
                    break;
                }
                // 0x1010 lowers the value and wraps from 0 to the last choice; 0x2040 raises it
                // and wraps to 0. Row 0 again maps value 0 to playing sound 0.
                if ((keyState & 0x1010) != 0) {
                    int j;
                    if ((j = levelFlags[selectedItem]) - 1 < 0) {
                        levelFlags[selectedItem] = optionChoices[selectedItem].length - 1;
                    } else {
                        levelFlags[selectedItem] = j - 1;
                    }
                    if (selectedItem == 0) {
                        if (levelFlags[0] == 0) {
                            playSound(0, false);
                        } else {
                            stopCurrentSound();
                        }
                    }
                } else {
                    if ((keyState & 0x2040) != 0) {
                        int j2;
                        if ((j2 = levelFlags[selectedItem]) + 1 >= optionChoices[selectedItem].length) {
                            levelFlags[selectedItem] = 0;
                        } else {
                            levelFlags[selectedItem] = j2 + 1;
                        }
                        if (selectedItem == 0) {
                            if (levelFlags[0] == 0) {
                                playSound(0, false);
                            } else {
                                stopCurrentSound();
                            }
                        }
                        break;
                    }
                    // Leaving writes record 2 through saveOrLoadRecord(true, 2) before popping, so
                    // option changes are stored on this path.
                    if ((keyState & 0x20000) != 0) {
                        saveOrLoadRecord(true, 2);
                        popScreen();
                        pop();
                        break;
                    }
                }
                break;
            case 4:
            case 27:
            case 28:
                handleInput3();
                break;
            case 5:
            case 6:
                if ((keyState & 0x4004) != 0) {
                    if (--selectedItem < 0) {
                        selectedItem = 0;
                        break;
                    }
                    break;
                }
                if ((keyState & 0x8100) != 0) {
                    selectedItem++;
                    if (screenId == 5) {
                        if (selectedItem >= currentItems.length - 1) {
                            selectedItem = currentItems.length - 1;
                            break;
                        }
                        break;
                    }
                    if (screenId == 6) {
                        // On screen 6 the selection stops at GameScreen2.unlockedLevel, so entries
                        // beyond it cannot be reached with the keys.
                        if (selectedItem >= GameScreen2.unlockedLevel) {
                            selectedItem = GameScreen2.unlockedLevel;
                            break;
                        }
                        break;
                    }
                    break;
                }
                if ((keyState & 0x50020) != 0) {
                    if (screenId == 5) {
                        int i;
                        // The mode byte is menuOffsets[selectedItem] - 17; e.g. an offset of 19
                        // gives mode 2.
                        GameScreen2.setMode((byte) ((i = menuOffsets[selectedItem]) - 17));
                        pushScreen(6);
                        push(31);
                        break;
                    }
                    if (screenId == 6) {
                        GameScreen2.setLevel((byte) selectedItem);
                        push(43);
                        stopCurrentSound();
                        break;
                    }
                    break;
                }
                if ((keyState & 0x20000) != 0) {
                    popScreen();
                    pop();
                    break;
                }
                break;
            case 11:
            case 61:
            case 62:
                int dest = heroClass != 6 ? 3 : 6;
                if (screenId == 62) {
                    // Either side key toggles playerLevels[0] between 0 and 2; confirm moves on to
                    // screen 61.
                    if ((keyState & 0x1010) != 0 || (keyState & 0x2040) != 0) {
                        if (playerLevels[0] < 2) {
                            playerLevels[0] = 2;
                        } else {
                            playerLevels[0] = 0;
                        }
                        break;
                    }
                    if ((keyState & 0x20000) != 0) {
                        drawIcon();
                        popScreen();
                        break;
                    }
                    if ((keyState & 0x50020) != 0) {
                        pushScreen(61);
                        break;
                    }
                } else if (screenId == 61) {
                    if ((keyState & 0x20000) != 0) {
                        if (dest == 3) {
                            drawIcon();
                        }
                        popScreen();
                        break;
                    }
                    // Confirm on screen 61 clears saved records: record dest, plus 4 and 5 for
                    // dest 3 or record 7 for dest 6. Dest 3 then opens screen 37, while dest 6
                    // pops a second screen, shows the intro and opens screen 9 with a new panel.
                    if ((keyState & 0x50020) != 0) {
                        hasSubOption = false;
                        resetRecord(dest);
                        if (dest == 3) {
                            resetRecord(4);
                            resetRecord(5);
                        } else {
                            resetRecord(7);
                        }
                        popScreen();
                        if (dest == 3) {
                            animDone = true;
                            push(21);
                            pushScreen(37);
                        } else {
                            popScreen();
                            showIntro();
                            currentMenu = createPanel();
                            pushScreen(9);
                            push(54);
                        }
                        drawIcon();
                        break;
                    }
                } else if ((keyState & 0x4004) != 0) {
                    if (--selectedItem < 0) {
                        selectedItem = 0;
                        break;
                    }
                    break;
                } else if ((keyState & 0x8100) != 0) {
                    if (++selectedItem >= currentItems.length - 1) {
                        selectedItem = currentItems.length - 1;
                        break;
                    }
                    break;
                } else if ((keyState & 0x50020) != 0) {
                    // Row 0 starts fresh: dest 3 with a record asks first via screen 61 and
                    // without one goes straight to screen 37; dest 6 shows screen 62 with its
                    // selection preset from playerLevels[0].
                    if (selectedItem == 0) {
                        toGrayscale();
                        if (dest == 3) {
                            if (hasSubOption) {
                                pushScreen(61);
                                break;
                            }
                            drawIcon();
                            animDone = true;
                            push(21);
                            pushScreen(37);
                            break;
                        }
                        pushScreen(62);
                        selectedItem = playerLevels[0] >= 2 ? 1 : 0;
                        break;
                    }
                    // Other rows act only when a record exists: dest 3 loads record 4 if it is
                    // valid and resumes, or else replaces the top screen with 23; dest 6 goes
                    // through onConfirm(false).
                    if (hasSubOption) {
                        if (dest == 3) {
                            animDone = true;
                            credits = (playerLevels[0] >= 2 ? 20 : 10) + 1;
                            if (hasValidRecord(4)) {
                                saveOrLoadRecord(false, 4);
                                resetState();
                                syncCharacterData();
                                advanceStep(false);
                                break;
                            }
                            replaceTop(23);
                            break;
                        }
                        onConfirm(false);
                        break;
                    }
                } else if ((keyState & 0x20000) != 0) {
                    // Leaving screen 11 resets and clears the round state before popping, so a
                    // later visit starts from clean round data.
                    resetRoundState();
                    clearRoundState();
                    popScreen();
                    pop();
                    break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws one row: frame 14 as its background, frame 13 over it when selected, the title in
     * smallFont, and when options is given the value right-aligned at 220 minus the arrow width.
     * An x of -1 centres the row by width, e.g. (240 - 221) >> 1 = 9, while the title is placed
     * from x itself, at x + 20.
     */
    private static void drawMenuItem(int titleId, String[] options, int x, int y, int width, int minWidth, int index, boolean selected, boolean singleOption) {
        int top = y;
        int left = x == -1 ? 240 - width >> 1 : x;
        boldFont.setColorIndex(selected ? 0 : 1);
        boldFont.drawFrame(screenGraphics, 14, left, top, 0);
        if (selected) {
            boldFont.drawFrame(screenGraphics, 13, left, top, 0);
        }
        Font f;
        (f = smallFont).setColorIndex(0);
        String title;
        if ((title = findString(1, titleId)) != null) {
            f.setColorIndex(0);
            f.drawString(screenGraphics, title, x + 5 * 4, y + 3 + 1, 20);
        }
        if (options != null) {
            int arrowWidth = arrowSet.frameWidth(45);
            int requiredWidth;
            // minWidth grows to fit the value text plus both arrows and 4 pixels; e.g. text 40
            // wide and arrows 8 wide need 60, and the arrow pair then starts at 220 - 60 = 160.
            if (minWidth < (requiredWidth = textFont.stringWidth(options[index]) + arrowWidth * 2 + 4)) {
                minWidth = requiredWidth;
            }
            if (!singleOption) {
                drawSpritePair(arrowLeft, arrowRight, 220 - minWidth, y + 8, minWidth, selected);
            }
            textFont.setColorIndex(0);
            // Anchor 24 right-aligns the upper-cased value so it ends just left of the right
            // arrow.
            textFont.drawString(screenGraphics, options[index].toUpperCase(), 220 - arrowWidth - 2, y + 3 + 1 + 2, 24);
        }
        // Reset the colour index to 0 so later draws with boldFont are not left in the unselected
        // colour.
        boldFont.setColorIndex(0);
    }
}
