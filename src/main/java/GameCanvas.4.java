/*
 * Runs every screen of the game as one state machine over static fields. Each case of handleState
 * reads key bits from keysPressed in its update phase and draws into the shared graphics in its
 * paint phase. States move on through changeState, pushState, previousState and loadState. Loading
 * state 11 steps the loader chosen by loadingState until it reports -1, then enters that state.
 * Matches (40) and training (44) step their sessions during the paint phase and switch to the
 * state the session returns. Popups are layered on a state through popupId, and saveSelection and
 * restoreSelection keep a choice across them.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All fields are static, so the canvas holds one game state. States hand values to each other
 * through these fields, such as selectedIndex, popupId and fullRedraw, and reset them on entry
 * where they need a fresh value.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int panelColor = 3350455;
    private static int baseDelay = 50;
    private static int[] layoutValues = {50, 30, 30, 63, 50};
    private static int[] titleTextIds = {265, 273};
    private static int[] helpTextIds = {266, 275};
    private static int[] aboutTextIds = {267, 277};
    private static int[] soundTextIds = {268, 279};
    private static int[] vibrationTextIds = {269, 281};
    private static int[] languageTextIds = {270, 282};
    private static int[] exitTextIds = {271, 285};
    private static short[] layoutCoords = {88, 27, 175, 85, 16, 29, 84, 29, 82, 29, 105, 35, 90, 29, 40, 82, 81, 19, 109,
            18, 91, 23};
    private static String[] teamNames;
    private static short[] teamNameIds;
    private static String[] loadedStrings = null;
    static byte[][] packData;
    static byte[][] packIndex;
    static byte[][] packExtra;
    static byte[][] packOffsets;
    static byte[] rawBuffer;
    private static String[] fileNames;
    private static int loadStep = 0;
    private static int loadTotal = 0;
    private static int loadTarget;
    public static boolean slideDone;
    static Graphics graphics;
    static int[] basePalette;
    static int[] altPalette;
    private static AnimPlayer mainAnim;
    private static AnimPlayer secondaryAnim;
    private static AnimPlayer previewAnim;
    private static AnimPlayer cursorAnim;
    static GameSprite mainFont;
    private static GameSprite iconSprite;
    static GameSprite titleFont;
    static GameSprite boldFont;
    static GameSprite smallFont;
    static GameSprite textFont;
    static GameSprite hudSprite;
    static GameSprite interfaceSprite;
    private static GameSprite fieldSprite;
    static GameSprite effectSprite;
    static GameSprite menuSprite;
    static GameSprite helpSprite;
    static GameSprite shopSprite;
    private static GameSprite characterSprite;
    /**
     * In state 0, -1 marks that the timer has not started. The first update replaces it with the
     * current time, so the 3000 ms logo delay counts from the first update, not from entry.
     */
    public static long stateStartTime;
    static GameSession session;
    static TrainingSession training;
    static int[] selections;
    private static String[][] textTables;
    /**
     * settings[0] is set by the first choice made in state 2. States 3 and 5 start music only when
     * it is 0.
     */
    static int[] settings;
    public static int selectedTeam;
    public static int opponentTeam;
    public static int opponentPrimaryColor;
    public static int opponentSecondaryColor;
    public static int partnerTeam;
    public static int partnerPrimaryColor;
    public static int partnerSecondaryColor;
    public static int rivalTeam;
    public static int rivalPrimaryColor;
    public static int rivalSecondaryColor;
    static int lastKey;
    private static final Random random;
    static int frameCounter;
    private static int menuDepth;
    private static int nextState;
    private static boolean resourcesLoaded;
    /**
     * stateStack[stateIndex] is read throughout as the state now on top. It is used, for example,
     * to skip a changeState to the state already running and to decide on music after loading.
     */
    private static int[] stateStack;
    private static int stateIndex;
    /**
     * Compared with small thresholds on the loading screen. The panel appears after 3 frames (0
     * for match and training loads), the hint index is picked on frame 1 or 2, and the hint text
     * is drawn from frame 5.
     */
    static int loadFrames;
    private static boolean resumeMusic;
    private static byte[] rightSoftkeyText;
    private static byte[] leftSoftkeyText;
    private static byte[] promptText;
    private static Image logoImage;
    /**
     * State that state 11 enters once loading ends. It also chooses the loader state 11 calls: 23,
     * 40 and 44 have their own branches, and all others use loadNextStep.
     */
    private static int loadingState;
    /**
     * Progress reported by the active loader and capped at 100 in state 11. A value of -1 means
     * the loader reports completion.
     */
    private static int loadProgress;
    /**
     * Set while the shop (state 23) loads and cleared once loadNextStep reports 28 or more. State
     * 100 also clears it before loading the main menu.
     */
    private static boolean fastLoading;
    /**
     * When set, state 11 paints only a bare progress bar. State 58 sets it, and leaving state 11
     * clears it.
     */
    private static boolean plainLoadingScreen;
    /**
     * Lets state 11 require completion on two consecutive updates before it changes state. It is
     * reset on entry to state 11.
     */
    static boolean loadFinished;
    private static int hintIndex;
    private static GameSprite backgroundSprite;
    private static boolean backgroundReady;
    /**
     * Bitmask of the keys for the current update, tested with masks by every state. Several masks
     * combine bits: 0x50020 acts on the current choice, 0x4004 decrements a selection and 0x8100
     * increments it.
     */
    static int keysPressed;
    private static int keysHeld;
    private static short[][] stringEnds;
    static String[][] strings;
    private static int scrollY;
    private static int scrollX;
    static boolean needsRepaint;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int menuItemCount;
    private static int[] menuItems;
    private static int selectionRow;
    private static int selectionColumn;
    static boolean vibrationEnabled;
    private static GameSprite[] flagSprites;
    private static int popupMode;
    private static Image backgroundImage;
    static GameSprite arrowSprite;
    private static int[][] customOptions;
    /**
     * One choice index per customisation slot. State 24 keeps each one within
     * 0..customOptions[slot].length-1 by wrapping, and passes the array to applyKit to build the
     * player palette.
     */
    private static byte[] kitChoices;
    private static int[] customSlots;
    private static int shakeTimer;
    private static int effectType;
    private static int shakeX;
    private static int shakeY;
    private static boolean effectDone;
    private static int viewX;
    private static int viewY;
    private static int viewDepth;
    private static byte[][] shopItems;
    private static short[] itemData;
    private static int shopScroll;
    private static int shopPage;
    private static int shopIndex;
    static boolean cupMode;
    private static String enteredName;
    private static int profileCount;
    private static int profileIndex;
    private static byte[] trophyCounts;
    private static byte[] ownedItems;
    private static String nameBuffer;
    /**
     * Key index of the last digit pressed in name entry. Pressing it again cycles letters;
     * pressing a different one commits the pending letter.
     */
    private static int lastKeyIndex;
    private static int charIndex;
    /**
     * Updates left before the pending letter is committed automatically: 8 after a press, or 1 for
     * keys that have a single letter.
     */
    private static int charTimer;
    private static char[][] keyChars;
    private static boolean editingName;
    private static byte[][] optionRanges;
    private static GameSprite scrollSprite;
    private static int scrollPosX;
    private static int scrollPosY;
    private static int[] highlightPos;
    private static boolean resultReady;
    private static int resultTimer;
    private static byte[][] bracketScores;
    private static GameSprite[] trophySprites;
    private static int matchResult;
    private static int playerSlot;
    private static int[] bracketTeams;
    private static byte[][] bracketColors;
    private static int roundIndex;
    private static int roundCount;
    private static int roundsPerStage;
    static int cupType;
    private static byte[] cupData;
    /**
     * Pages of a wrapped text. Index 0 is left null, so page n (counting from 0) sits at n+1 and
     * the length is the page count plus one.
     */
    private static String[] textPages;
    private static AnimPlayer upArrowAnim;
    private static AnimPlayer downArrowAnim;
    /**
     * Shared by every state for its current choice: a menu row, a page, a popup option or a
     * customisation slot. States reset it wherever they need a fresh value.
     */
    private static int selectedIndex;
    private static int[] menuEntries;
    private static int popupId;
    /**
     * Paint code draws static backgrounds only while this is set, then clears it. Later frames
     * redraw just the animated parts inside clip rectangles.
     */
    private static boolean fullRedraw;
    static int gameMode;
    /**
     * X positions of the three sliding rows in state 5, created once as 128, 138 and 148.
     */
    private static int[] slideOffsets;
    private static int[] optionChoices;
    private static String[][] optionLabels;
    private static boolean hasSavedGame;
    static GameSprite buttonSprite;
    /**
     * Edited in state 42, held between 1 and 6 inclusive, and passed to setSkills on leaving.
     */
    private static byte[] skillLevels;

    /**
     * Runs one phase of a game state: 0 enters it, 1 updates it, 2 paints it, 3 leaves it.
     */
    private static void handleState(int state, int phase) {
        // Checked on every call, whatever the state and phase. A queued link is read and cleared
        // before use, so it is requested only once. platformRequest is then asked to open it, any
        // exception is ignored, and after a 200 ms pause the application is destroyed either way.
        if (LinkMenu.pendingUrl != null) {
            try {
                String url = LinkMenu.pendingUrl;
                LinkMenu.pendingUrl = null;
                ((MIDlet) GloftWI08.instance).platformRequest(url);
                Thread.sleep(200L);
            } catch (Exception e) {}
            GloftWI08.instance.destroyApp(true);
        }
        // Cases are state numbers. Each case tests phase in turn and returns, so a phase a state
        // does not handle does nothing, and unlisted states fall to default.
        switch (state) {
            case 0:
                // These two calls sit before the phase test, so they run on every phase of state
                // 0. Phase 3 ends the bracket with endLoading.
                GameSprite.releaseAll();
                GameSprite.beginLoading();
                if (phase == 0) {
                    try {
                        InputStream resourceAsStream;
                        // The logo is read from the jar root through the String class's resource
                        // loader. If loading the logo or the font throws, loadProgress is not set
                        // to -1, and phase 1 only moves on if it already held -1.
                        logoImage = Image.createImage(resourceAsStream = "".getClass().getResourceAsStream("/logo.png"));
                        resourceAsStream.close();
                        (mainFont = loadSprite("/ft", true, 4, false, 3)).charMap = loadCharMap(2, true, null);
                        mainFont.initFont();
                        // -1 marks the boot resources as ready; phase 1 waits for it.
                        loadProgress = -1;
                    } catch (Exception e) {}
                    // Reset so that the first update records the real start time.
                    stateStartTime = -1L;
                    loadState(-1);
                    return;
                }
                if (phase == 1) {
                    if (stateStartTime == -1L) {
                        stateStartTime = System.currentTimeMillis();
                    }
                    // Leaves the logo once boot resources are ready and 3000 ms have passed since
                    // the first update. Stored records 2 and 14 are then loaded, but only where
                    // they exist.
                    if (loadProgress == -1 && System.currentTimeMillis() - stateStartTime >= 3000L) {
                        changeState(2);
                        if (recordExists(2)) {
                            syncRecord(false, 2);
                        }
                        if (recordExists(14)) {
                            syncRecord(false, 14);
                        }
                    }
                    return;
                }
                if (phase == 2) {
                    if (fullRedraw) {
                        // On a full redraw only, clears the 128 by 116 area and draws the logo
                        // with anchor 3, which centres it both ways at (64, 58).
                        fillRect(graphics, 0, 0, 0, 128, 116);
                        graphics.drawImage(logoImage, 64, 58, 3);
                        fullRedraw = false;
                    }
                    return;
                }
                if (phase == 3) {
                    logoImage = null;
                    GameSprite.endLoading();
                    System.gc();
                    return;
                }
                return;
            case 2:
                if (phase == 1) {
                    // Either bit of 0x60000 answers the prompt. Bit 0x40000 stores 0 in
                    // settings[0], the other bit stores 1, and state 62 then starts loading.
                    if ((keysPressed & 0x60000) != 0) {
                        settings[0] = (keysPressed & 0x40000) != 0 ? 0 : 1;
                        changeState(62);
                    }
                    return;
                }
                if (phase == 2) {
                    if (fullRedraw) {
                        fillRect(graphics, 0, 0, 0, 128, 116);
                        fillRect(graphics, panelColor, 0, 28, 128, 60);
                        mainFont.drawEncoded(graphics, promptText, 64, 58, 3);
                        fillRect(graphics, panelColor, 0, 103, 128, 13);
                        mainFont.drawEncoded(graphics, rightSoftkeyText, 127, 115, 40);
                        mainFont.drawEncoded(graphics, leftSoftkeyText, 1, 115, 36);
                    }
                    return;
                }
                if (phase == 3) {
                    // On leaving, clears the screen and draws a progress bar at 0, so loading
                    // starts from a drawn frame.
                    fillRect(graphics, 0, 0, 0, 128, 116);
                    drawProgressBar(3391234, 92, 120, 3, 0);
                    return;
                }
                return;
            case 3:
                if (phase == 0) {
                    // Music starts only when settings[0] is 0, the value chosen with 0x40000 in
                    // state 2. stopMusic first ends whatever was playing.
                    if (settings[0] == 0) {
                        stopMusic();
                        playMusic(0, false);
                    }
                    return;
                }
                if (phase == 1) {
                    if ((keysPressed & 0x10020) != 0) {
                        // Before the menu, renders the background sprite once into backgroundImage
                        // with palette 1 and drops the sprite. Later states then draw the stored
                        // image instead of the sprite. The rendering is done between releasing all
                        // sprites, beginLoading and endLoading.
                        GameSprite.releaseAll();
                        GameSprite.beginLoading();
                        backgroundSprite.setPalette(1);
                        backgroundSprite.paintFrame(backgroundImage.getGraphics(), 0, 0, 0, 0);
                        backgroundSprite = null;
                        GameSprite.endLoading();
                        changeState(5);
                    }
                    return;
                }
                if (phase == 2) {
                    clipTo(graphics, 0, 0, 128, 116);
                    graphics.drawImage(backgroundImage, 0, 0, 0);
                    fillRect(graphics, 3350455, 0, 30, 128, 10);
                    // Blinks the prompt: it is drawn for 6 of every 12 values of frameCounter.
                    if (frameCounter % 12 < 6) {
                        mainFont.setPalette(0);
                        mainFont.drawString(graphics, getText(0, 7), 64, 35, 3);
                    }
                    smallFont.setPalette(1);
                    smallFont.drawString(graphics, getText(1, 240), 64, 112, 33);
                    smallFont.setPalette(0);
                    return;
                }
                return;
            case 4:
                if (phase == 0) {
                    backgroundReady = true;
                    // Same one-off rendering as state 3, but guarded: if the sprite is already
                    // dropped or there is no image, it is skipped. State 5 is then loaded.
                    if (backgroundSprite != null && backgroundImage != null) {
                        backgroundSprite.setPalette(1);
                        backgroundSprite.paintFrame(backgroundImage.getGraphics(), 0, 0, 0, 0);
                        backgroundSprite = null;
                    }
                    loadState(5);
                    return;
                }
                return;
            case 5:
                if (phase == 0) {
                    // Offsets outlive the visit because they are created only once. A later visit
                    // starts with all rows at 36, so the slide ends and state 6 is entered on its
                    // first paint.
                    if (slideOffsets == null) {
                        slideOffsets = new int[3];
                        for (int index = 0; index < 3; index++) {
                            // Start positions 128, 138 and 148. Each row starts 10 pixels further
                            // right than the one above, so the rows arrive one after another.
                            slideOffsets[index] = 128 + index * 10;
                        }
                    }
                    clearMenu();
                    secondaryAnim = null;
                    mainAnim = null;
                    buildMenu(1);
                    if (settings[0] == 0) {
                        playMusic(0, false);
                    }
                    return;
                }
                if (phase == 2) {
                    drawSoftkeys((String) null, -1, -1);
                    menuSprite.paintFrame(graphics, 5, 0, 0, 0);
                    smallFont.drawMultiline(graphics, getText(0, 75), 42, 3, 0);
                    menuSprite.paintFrame(graphics, 6, 0, 0, 0);
                    interfaceSprite.setPalette(1);
                    for (int index = 0; index < 3; index++) {
                        int rowY = 44 + index * 14;
                        menuSprite.paintFrame(graphics, 2, slideOffsets[index] - 10, rowY, 0);
                        mainFont.drawString(graphics, getText(1, menuEntries[index]), slideOffsets[index] + 101 - 10,
                                rowY + 3, 24);
                        // Motion happens in the paint phase, 35 pixels per paint, clamped at 36.
                        // The last row goes 148, 113, 78, 43, then 36, so it lands after the
                        // fourth paint, and that switches to main menu state 6.
                        slideOffsets[index] -= 35;
                        if (slideOffsets[index] <= 36) {
                            slideOffsets[index] = 36;
                        }
                    }
                    if (slideOffsets[2] <= 36) {
                        changeState(6);
                    }
                    return;
                }
                return;
            case 6:
                if (phase == 0) {
                    backgroundReady = true;
                    clearMenu();
                    secondaryAnim = null;
                    mainAnim = null;
                    buildMenu(1);
                    // cupMode is cleared on entry, and on each update both before and after the
                    // event check. It is therefore false after every update of this state,
                    // whatever updateMenu did.
                    cupMode = false;
                    return;
                }
                if (phase == 2) {
                    paintMenu();
                    return;
                }
                if (phase == 1) {
                    updateMenu();
                    cupMode = false;
                    if (checkEvent(10)) {
                        applySettings();
                    }
                    cupMode = false;
                    return;
                }
                return;
            case 8:
                if (phase == 1) {
                    updateMenu();
                    return;
                }
                if (phase == 2) {
                    paintMenu();
                    return;
                }
                return;
            case 9:
                if (phase == 2) {
                    paintAbout();
                    return;
                }
                return;
            case 10:
                if (phase == 0) {
                    return;
                }
                if (phase == 1) {
                    // Popup 12 is the list of entries. Any other popup id is treated as a paged
                    // text view opened from that list.
                    if (popupId == 12) {
                        if ((keysPressed & 0x20000) != 0) {
                            closePopup();
                            previousState();
                            return;
                        }
                        if ((keysPressed & 0x4004) != 0) {
                            // Selection wraps both ways: from 0 it goes to the last entry, and
                            // from the last entry back to 0.
                            selectedIndex = selectedIndex - 1 < 0 ? menuEntries.length - 1 : selectedIndex - 1;
                            return;
                        }
                        if ((keysPressed & 0x8100) != 0) {
                            selectedIndex = selectedIndex + 1 >= menuEntries.length ? 0 : selectedIndex + 1;
                            return;
                        }
                        if ((keysPressed & 0x50020) != 0) {
                            // Opens popup 13 + selectedIndex, then splits the text of entry 1 into
                            // pages for the 75-pixel text area. This only happens when there are
                            // at least two entries; otherwise textPages is left as it was.
                            openPopup(13 + selectedIndex);
                            if (menuEntries != null && menuEntries.length > 1) {
                                String text = getText(1, menuEntries[1]);
                                textFont.wrapText(text, 108);
                                // Lines per page come from the line pitch plus 6 pixels of
                                // spacing. With a line height of 9, 75 / 15 gives 5 lines per
                                // page.
                                int linesPerPage = 75 / (textFont.lineHeight() + 6);
                                int pageCount;
                                (textPages = new String[(pageCount = GameSprite.lineCount / linesPerPage
                                        + (GameSprite.lineCount % linesPerPage == 0 ? 0 : 1)) + 1])[0] = null;
                                // Page count rounds up: 12 lines at 5 per page give 12/5 + 1 = 3
                                // pages, so the array holds 4 entries with index 0 null. lineCount
                                // and lineOffsets are static values read straight after wrapText.
                                for (int page = 0; page < pageCount; page++) {
                                    int firstLine = page * linesPerPage;
                                    int lastLine;
                                    if ((lastLine = (page + 1) * linesPerPage - 1) > GameSprite.lineCount - 1) {
                                        lastLine = GameSprite.lineCount - 1;
                                    }
                                    // lineOffsets holds a start and an end offset for each line,
                                    // at 2*line and 2*line+1. Each page is the substring from its
                                    // first line's start to its last line's end.
                                    textPages[page + 1] = text.substring(GameSprite.lineOffsets[firstLine << 1],
                                            GameSprite.lineOffsets[(lastLine << 1) + 1]);
                                }
                                return;
                            }
                        }
                    } else {
                        // Leaving a page view drops the pages and resets selectedIndex to 0.
                        if ((keysPressed & 0x20000) != 0) {
                            closePopup();
                            textPages = null;
                            selectedIndex = 0;
                            return;
                        }
                        // Advances only while a further page exists. selectedIndex stops at
                        // textPages.length - 2, the index of the last page.
                        if ((keysPressed & 0x40000) != 0 && selectedIndex < textPages.length - 2) {
                            selectedIndex++;
                        }
                    }
                    return;
                }
                if (phase == 2) {
                    if (popupId == 12) {
                        if (fullRedraw) {
                            // Static frame for the list: the header frame, the panel, and the
                            // selected entry's title in upper case, wrapped to 98 pixels.
                            drawSoftkeys((String) null, 2, 3);
                            interfaceSprite.frameHeight(26);
                            int rowOffset = 0;
                            interfaceSprite.frameWidth(15);
                            int lineIndex = 0;
                            String title = getText(1, menuEntries[selectedIndex]);
                            String titleCopy = title;
                            int lineTotal = 1;
                            int centerX = 64;
                            String original = title;
                            String upperTitle = title.toUpperCase();
                            GameSprite font;
                            (font = mainFont).stringWidth(upperTitle);
                            interfaceSprite.frameWidth(24);
                            interfaceSprite.frameWidth(25);
                            interfaceSprite.frameWidth(26);
                            interfaceSprite.frameHeight(26);
                            clipTo(graphics, 0, 0, 128, 160);
                            menuSprite.paintFrame(graphics, 83, 2, 18, 0);
                            fillRect(graphics, panelColor, 3, 24, 123, 57);
                            interfaceSprite.setPalette(0);
                            if (upperTitle != null) {
                                font.setPalette(0);
                                font.drawWrapped(graphics, upperTitle, 64, 52, 3, 98);
                            }
                            fullRedraw = false;
                        }
                        // Each animated part is redrawn inside its own clip rectangle, with the
                        // softkey bar painted under it first. On frames without a full redraw,
                        // only those areas change.
                        graphics.setClip(59, 10, 9, 7);
                        drawSoftkeys((String) null, -1, 3);
                        upArrowAnim.paint(59, 10);
                        graphics.setClip(59, 87, 9, 7);
                        drawSoftkeys((String) null, -1, 3);
                        downArrowAnim.paint(59, 87);
                        graphics.setClip(0, 96, 128, 10);
                        drawSoftkeys((String) null, 2, 3);
                        fillRect(graphics, 3350455, 0, 96, 128, 10);
                        // The bottom strip shows the selected entry's name as a ticker in the
                        // 10-pixel band at y 96.
                        drawTicker(smallFont, getText(1, menuEntries[selectedIndex]), 128, 98, 0, 4);
                        return;
                    }
                    int lastPage = textPages.length - 1;
                    if (fullRedraw) {
                        // Right softkey 3 is offered only before the last page; on the last page,
                        // -1 hides it.
                        drawSoftkeys((String) null, 2, selectedIndex < lastPage - 1 ? 3 : -1);
                        menuSprite.paintFrame(graphics, 5, 0, 0, 0);
                        fillRect(graphics, 16777215, 0, 21, 148, 75);
                        String pageText = textPages[selectedIndex + 1];
                        clipTo(graphics, 8, 21, 128, 75);
                        textFont.setPalette(1);
                        // Line spacing is set to 6 for the page, the same 6 used when counting
                        // lines per page. It is restored afterwards so other text keeps its own
                        // spacing.
                        int lineSpacing = textFont.getLineSpacing();
                        textFont.setLineSpacing(6);
                        textFont.drawWrapped(graphics, pageText, 8, 24, 0, 108);
                        textFont.setLineSpacing(lineSpacing);
                        clipTo(graphics, 0, 0, 128, 116);
                        // The page counter shows a one-based page number over the page count, for
                        // example 2/3 for selectedIndex 1 of three pages.
                        String pageCounter = new StringBuffer().append(getText(0, 79)).append(" ")
                                .append(selectedIndex + 1).append("/").append(lastPage).toString();
                        textFont.stringWidth(pageCounter);
                        textFont.drawString(graphics, pageCounter, 64, 90, 17);
                        textFont.setPalette(0);
                        fullRedraw = false;
                    }
                    textFont.setPalette(0);
                    textFont.drawWrapped(graphics, getText(1, menuEntries[0]), 66, 10, 3, 80);
                    graphics.setClip(0, 96, 128, 10);
                    drawSoftkeys((String) null, 2, 3);
                    fillRect(graphics, 3350455, 0, 96, 128, 10);
                    drawTicker(smallFont, getText(1, menuEntries[0]), 128, 98, 0, 4);
                    return;
                }
                if (phase == 3) {
                    return;
                }
                return;
            case 11:
                if (phase == 0) {
                    // Entry resets progress and the completion flag, so each load begins fresh.
                    loadProgress = 0;
                    loadFinished = false;
                    return;
                }
                if (phase == 1) {
                    // Picks the loader from the target state. State 40 steps GameSession, 44 steps
                    // TrainingSession until finished, and 23 and all others use loadNextStep.
                    switch (loadingState) {
                        case 23:
                            // The shop load runs with fastLoading set until loadNextStep reports
                            // 28 or more.
                            fastLoading = true;
                            if ((loadProgress = loadNextStep()) >= 28) {
                                fastLoading = false;
                            }
                            break;
                        case 40:
                            loadProgress = GameSession.loadStep();
                            break;
                        case 44:
                            // Once a training load has finished, its loader is no longer stepped
                            // and completion is reported directly.
                            if (!loadFinished) {
                                loadProgress = TrainingSession.loadStep();
                                break;
                            }
                            loadProgress = -1;
                            break;
                        default:
                            if ((loadProgress = loadNextStep()) >= 28) {
                                fastLoading = false;
                            }
                            break;
                    }
                    // Completion (-1) must be seen twice. The first time only sets loadFinished.
                    // On the next update with -1, the match or training loader is released, the
                    // target state is entered and input is reset.
                    if (loadProgress == -1) {
                        if (loadFinished) {
                            if (loadingState == 44 || loadingState == 40) {
                                releaseLoader();
                            }
                            changeState(loadingState);
                            // && binds tighter than ||, so music always restarts on arriving at
                            // state 26. At state 6 it restarts only when resumeMusic was set, and
                            // resumeMusic is then cleared.
                            if (stateStack[stateIndex] == 26 || stateStack[stateIndex] == 6 && resumeMusic) {
                                resumeMusic = false;
                                playMusic(0, false);
                            }
                            resetInput(1);
                        }
                        loadFinished = true;
                        return;
                    }
                    // Loaders may report more than 100, so the value is capped for the bar.
                    if (loadProgress >= 100) {
                        loadProgress = 100;
                    }
                    return;
                }
                if (phase == 2) {
                    // The plain screen is cleared only while progress is valid (not -1); the bar
                    // is drawn either way.
                    if (plainLoadingScreen) {
                        if (loadProgress >= 0) {
                            fillRect(graphics, 0, 0, 0, 128, 116);
                        }
                        drawProgressBar(3391234, 92, 120, 3, loadProgress);
                        return;
                    }
                    int minFrames = 0;
                    if (fullRedraw) {
                        // Loads other than match and training wait 3 loading frames before drawing
                        // the panel and title. Match and training loads draw them at once.
                        if (loadingState != 40 && loadingState != 44) {
                            minFrames = 3;
                        }
                        Object hint = null;
                        fillRect(graphics, 0, 0, 0, 128, 116);
                        // Without the menu sprite, only the bar is drawn and all hint code is
                        // skipped.
                        if (menuSprite == null) {
                            drawProgressBar(3391234, 108, 64, 3, loadProgress);
                            return;
                        }
                        if (loadFrames >= minFrames) {
                            fillRect(graphics, panelColor, 4, 15, 118, 108);
                            int titleWidth = menuSprite.frameWidth(27);
                            menuSprite.paintFrame(graphics, 27, 128 - titleWidth >> 1, 3, 0);
                        }
                        switch (loadingState) {
                            case 40:
                                if (loadFrames == 1) {
                                    // The hint is picked once, on loading frame 1, from a range
                                    // that depends on gameMode. From frame 5 it is drawn from text
                                    // ids starting at 69 for mode 7, or at 32 otherwise.
                                    if (gameMode == 7) {
                                        hintIndex = randomRange(0, 11);
                                    } else {
                                        hintIndex = randomRange(0, 4);
                                    }
                                }
                                if (loadFrames >= 5) {
                                    mainFont.drawString(graphics, getText(0, 81), 64, 4, 17);
                                    if (gameMode == 7) {
                                        drawHint(getText(2, 69 + hintIndex));
                                        // fullRedraw is cleared only after the hint is drawn, so
                                        // the panel is redrawn every frame until then.
                                        fullRedraw = false;
                                        break;
                                    }
                                    drawHint(getText(2, 32 + hintIndex));
                                    fullRedraw = false;
                                }
                                break;
                            case 44:
                                // Training loads show the tip for the current drill once string
                                // table 3 is present.
                                if (strings[3] != null) {
                                    String tip = getText(3, TrainingSession.tipTextIds[TrainingSession.currentDrill]);
                                    mainFont.drawString(graphics, getText(0, 20), 64, 4, 17);
                                    drawHint(tip);
                                    fullRedraw = false;
                                }
                                break;
                            default:
                                if (loadFrames == 2) {
                                    hintIndex = randomRange(0, 5);
                                }
                                if (loadFrames >= 5 && strings[1] != null) {
                                    mainFont.drawString(graphics, getText(0, 20), 64, 4, 17);
                                    String tip;
                                    drawHint(tip = getText(1, 169 + hintIndex));
                                    fullRedraw = false;
                                }
                                break;
                        }
                    }
                    smallFont.setPalette(0);
                    // The label y works out to 102 minus the font's line height, since 48 - h -
                    // -54 = 102 - h. With h of 8, it is drawn at y 94.
                    smallFont.drawString(graphics, getText(0, 77).toUpperCase(), 64, 48 - smallFont.lineHeight() - -54, 17);
                    smallFont.setPalette(0);
                    drawProgressBar(3391234, 108, 64, 3, loadProgress);
                    return;
                }
                if (phase == 3) {
                    // Leaving restores the decorated loading screen for the next load and drops
                    // mainAnim.
                    plainLoadingScreen = false;
                    mainAnim = null;
                    return;
                }
                return;
            case 12:
                if (phase == 0) {
                    // cursorAnim exists only while state 12 is active; phase 3 drops it.
                    cursorAnim = new AnimPlayer(menuSprite, 4, 0);
                    return;
                }
                if (phase == 1) {
                    // Popup 40 is the confirm step. Leaving it restores the saved selection.
                    // Accepting starts a match in gameMode 5 and does nothing in gameMode 6.
                    if (popupId == 40) {
                        if ((keysPressed & 0x20000) != 0) {
                            restoreSelection();
                            closePopup();
                            return;
                        }
                        if ((keysPressed & 0x50020) != 0) {
                            if (gameMode == 5) {
                                restoreSelection();
                                startMatch();
                                return;
                            }
                            if (gameMode == 6) {
                                return;
                            }
                        }
                    } else {
                        // Leaving team confirmation returns to the previous state and closes the
                        // popup. It then reapplies the palette for selectedIndex to
                        // characterSprite.
                        if ((keysPressed & 0x20000) != 0) {
                            previousState();
                            closePopup();
                            characterSprite.applyPalette(teamPalette(selectedIndex), 0, null);
                            return;
                        }
                        if ((keysPressed & 0x50020) != 0) {
                            // The selection is saved before popup 40 opens, so leaving the popup
                            // can restore it.
                            saveSelection();
                            openPopup(40);
                        }
                    }
                    return;
                }
                if (phase == 2) {
                    paintConfirm();
                    return;
                }
                if (phase == 3) {
                    cursorAnim = null;
                    return;
                }
                return;
            case 20:
                if (phase == 0) {
                    // A stored record 3 holds a saved game. It is loaded, the player anim gets the
                    // kit palette, and the menu starts on the second row (selectedIndex 1);
                    // otherwise it starts on the first row.
                    if (recordExists(3)) {
                        selectedIndex = 1;
                        syncRecord(false, 3);
                        loadSavedGame();
                        mainAnim = createPlayerAnim();
                        int[] palette = applyKit(basePalette, kitChoices);
                        mainAnim.sprite.applyPalette(palette, 0, null);
                        hasSavedGame = true;
                        return;
                    }
                    selectedIndex = 0;
                    hasSavedGame = false;
                    return;
                }
                if (phase == 1) {
                    updateMenu();
                    return;
                }
                if (phase == 2) {
                    paintMenu();
                    return;
                }
                return;
            case 21:
                if (phase == 0) {
                    // Name entry starts empty, in editing mode.
                    nameBuffer = "";
                    enteredName = "";
                    editingName = true;
                    selections[0] = 0;
                    selectedIndex = 0;
                    return;
                }
                if (phase == 1) {
                    // Editing mode toggles here. Bits 0x8100 or 0x50020 turn editing on when it is
                    // off, and nothing else happens in that update. While not editing, 0x1010 or
                    // 0x2040 reset selections[0] instead. None of this runs when 0x4000 is set.
                    if ((keysPressed & 0x4000) == 0) {
                        if ((keysPressed & 0x8100) != 0) {
                            if (!editingName) {
                                editingName = true;
                                return;
                            }
                        } else if ((keysPressed & 0x1010) == 0 && (keysPressed & 0x2040) == 0 || editingName) {
                            if ((keysPressed & 0x50020) != 0 && !editingName) {
                                editingName = true;
                                return;
                            }
                        } else {
                            selections[0] = 0;
                        }
                    }
                    // While editing, 0x20000 deletes the last character, or, with an empty buffer,
                    // clears all entry state and leaves. When not editing, it clears the entry
                    // state and leaves at once.
                    if ((keysPressed & 0x20000) != 0) {
                        if (editingName) {
                            if (nameBuffer.length() == 0) {
                                enteredName = "";
                                nameBuffer = "";
                                lastKeyIndex = 0;
                                charIndex = 0;
                                charTimer = 0;
                                enteredName = "";
                                nameBuffer = "";
                                lastKeyIndex = 0;
                                charIndex = 0;
                                charTimer = 0;
                                closePopup();
                                previousState();
                                return;
                            }
                            // Deleting sets both the committed name and the shown buffer to the
                            // shortened text.
                            enteredName = nameBuffer = nameBuffer.substring(0, nameBuffer.length() - 1);
                            refreshName();
                            return;
                        }
                        enteredName = "";
                        nameBuffer = "";
                        lastKeyIndex = 0;
                        charIndex = 0;
                        charTimer = 0;
                        closePopup();
                        previousState();
                        return;
                    }
                    if (editingName) {
                        int keyIndex = -1;
                        // Each digit bit from 0x1 to 0x200 maps to key index 0 to 9. When several
                        // are set, the highest bit wins, because later tests overwrite keyIndex.
                        if ((keysPressed & 1) != 0) {
                            keyIndex = 0;
                        }
                        if ((keysPressed & 2) != 0) {
                            keyIndex = 1;
                        }
                        if ((keysPressed & 4) != 0) {
                            keyIndex = 2;
                        }
                        if ((keysPressed & 8) != 0) {
                            keyIndex = 3;
                        }
                        if ((keysPressed & 0x10) != 0) {
                            keyIndex = 4;
                        }
                        if ((keysPressed & 0x20) != 0) {
                            keyIndex = 5;
                        }
                        if ((keysPressed & 0x40) != 0) {
                            keyIndex = 6;
                        }
                        if ((keysPressed & 0x80) != 0) {
                            keyIndex = 7;
                        }
                        if ((keysPressed & 0x100) != 0) {
                            keyIndex = 8;
                        }
                        if ((keysPressed & 0x200) != 0) {
                            keyIndex = 9;
                        }
                        if (keyIndex >= 0) {
                            // pressing the same key again cycles through its letters
                            if (keyIndex == lastKeyIndex) {
                                // A key with 3 letters pressed again and again gives charIndex 1,
                                // then 2, then wraps to 0.
                                charIndex = (charIndex + 1) % keyChars[lastKeyIndex].length;
                            } else {
                                // Switching keys commits the pending letter first, so the new key
                                // starts a new character at its first letter.
                                commitChar();
                                charIndex = 0;
                            }
                            lastKeyIndex = keyIndex;
                            char picked;
                            char typed = picked = keyChars[lastKeyIndex][charIndex];
                            // The pending letter is appended to the committed name only while
                            // fewer than 5 letters are committed, which caps the name at 5
                            // characters. A timer of 8 gives 8 updates before automatic commit.
                            if (enteredName.length() < 5) {
                                charTimer = 8;
                                nameBuffer = new StringBuffer().append(enteredName).append(typed).toString();
                            }
                            // Keys with a single letter get a timer of 1, so that letter is
                            // committed on the next update without another key.
                            if (keyChars[lastKeyIndex].length <= 1) {
                                charTimer = 1;
                            }
                        } else if (charTimer > 0 && (--charTimer == 0 || (keysPressed & 0x2000) != 0)) {
                            commitChar();
                        }
                        // When 0x40000 is set, the shown buffer is copied into enteredName. The
                        // state moves to 22, with selectedTeam 11, only if the trimmed name has at
                        // least 3 characters.
                        if ((keysPressed & 0x40000) != 0 && (enteredName = nameBuffer).trim().length() >= 3) {
                            selectedTeam = 11;
                            pushState(22);
                        }
                    }
                    return;
                }
                if (phase == 2) {
                    paintNameEntry();
                    return;
                }
                return;
            case 22:
                if (phase == 0) {
                    mainAnim = new AnimPlayer(characterSprite, 0, 0);
                    int[] palette = applyKit(basePalette, kitChoices);
                    mainAnim.sprite.applyPalette(palette, 0, null);
                    // Ranges are built only once. Row 0 runs up to the number of team names, row 1
                    // up to 3, and the remaining seven rows up to 1; every lower bound stays 0.
                    if (optionRanges == null) {
                        (optionRanges = new byte[9][2])[0][1] = (byte) teamNames.length;
                        optionRanges[1][1] = 3;
                        for (int index = 2; index < optionRanges.length; index++) {
                            optionRanges[index][1] = 1;
                        }
                    }
                    return;
                }
                if (phase == 1) {
                    updateTeamSelect();
                    return;
                }
                if (phase == 2) {
                    paintTeamSelect();
                    return;
                }
                return;
            case 23:
                if (phase == 0) {
                    // Entering the shop sets up a preview with the kit palette and two interface
                    // anims. It writes the saved game as record 3, then builds and lays out the
                    // shop and places the cursor on its first index.
                    previewAnim = new AnimPlayer(characterSprite, 0, 0);
                    int[] palette = applyKit(basePalette, kitChoices);
                    previewAnim.sprite.applyPalette(palette, 0, null);
                    mainAnim = new AnimPlayer(interfaceSprite, 5, 0);
                    secondaryAnim = new AnimPlayer(interfaceSprite, 6, 0);
                    syncRecord(true, 3);
                    buildShop();
                    layoutShop();
                    shopIndex = firstShopIndex();
                    return;
                }
                if (phase == 1) {
                    // Popup 35 only closes. Popup 32 is the leave confirmation: it saves record 3,
                    // returns toward the menu and opens popup 11.
                    if (popupId == 35) {
                        if ((keysPressed & 0x20000) != 0) {
                            closePopup();
                            return;
                        }
                    } else if (popupId == 32) {
                        if ((keysPressed & 0x20000) != 0) {
                            restoreSelection();
                            closePopup();
                            return;
                        }
                        if ((keysPressed & 0x50020) != 0) {
                            syncRecord(true, 3);
                            restoreSelection();
                            changeState(6);
                            // Changing to 6 and then pushing 100 puts state 100 above the menu,
                            // and state 100's entry loads state 6.
                            pushState(100);
                            openPopup(11);
                            return;
                        }
                    } else {
                        updateShopCursor();
                        // The item is read after the cursor update, so the key handling below acts
                        // on the new position.
                        byte item = shopItems[shopPage][shopIndex];
                        if ((keysPressed & 0x20000) != 0) {
                            saveSelection();
                            openPopup(32);
                        } else if ((keysPressed & 0x50020) != 0) {
                            // The item id picks the action. Id 28 opens customisation with popup
                            // 31, and ids 23 to 27 start training drills 0 to 4.
                            if (item == 28) {
                                pushState(24);
                                openPopup(31);
                            } else if (item >= 23 && item <= 27) {
                                // The drill's stored level from drillLevels is set before pushing
                                // state 43, which sets up training and stops music.
                                TrainingSession.selectDrill((byte) (item - 23));
                                byte level;
                                TrainingSession.setLevel((byte) (level = TrainingSession.drillLevels[item - 23]));
                                pushState(43);
                                stopMusic();
                            } else if (getMoney(profileIndex) <= itemData[item * 10 + 7]) {
                                buyItem(true);
                                byte owned = item;
                                if (item > 0 && owned < ownedItems.length) {
                                    ownedItems[owned] = 1;
                                }
                            } else {
                                openPopup(35);
                            }
                        }
                        if (checkEvent(11)) {
                            refreshShop();
                        }
                    }
                    return;
                }
                if (phase == 2) {
                    if (popupId == 32) {
                        drawSoftkeys((String) null, 6, 5);
                        String message;
                        drawMessageBox(message = getText(1, menuEntries[0]), -1, 10, -1, -1);
                        return;
                    }
                    if (popupId == 35) {
                        if (fullRedraw) {
                            graphics.setColor(16777215);
                            graphics.fillRect(0, 0, 128, 116);
                            drawHeader(getText(1, 310), 2, -1, null);
                        }
                    } else {
                        // Without a full redraw, only the top 76 rows are cleared and redrawn; the
                        // lower bar and the money line keep their last contents.
                        if (fullRedraw) {
                            graphics.setClip(0, 0, 128, 116);
                        } else {
                            graphics.setClip(0, 0, 128, 76);
                        }
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, 128, 116);
                        drawHeader(getText(1, 310), 2, 1, null);
                    }
                    graphics.setClip(0, 21, 128, 55);
                    // The scroller is drawn twice so it wraps. A second copy goes one frame width
                    // to the left when scrollPosX is 0 or more, or to the right when it is
                    // negative.
                    int scrollWidth = scrollSprite.frameWidth(0);
                    if (scrollPosX >= 0) {
                        drawScroller(scrollPosX - scrollWidth, scrollPosY);
                    } else {
                        drawScroller(scrollPosX + scrollWidth, scrollPosY);
                    }
                    drawScroller(scrollPosX, scrollPosY);
                    graphics.setClip(0, 0, 128, 116);
                    int headerHeight = interfaceSprite.frameHeight(23);
                    new StringBuffer().append(getText(1, 308)).append(" ").append(shopPage + 1).toString();
                    mainFont.drawString(graphics,
                            new StringBuffer().append(getText(1, 308)).append(" ").append(shopPage + 1).toString(), 2,
                            21 + headerHeight / 2, 6);
                    menuSprite.paintFrame(graphics, 11, 0, 76, 0);
                    byte item = shopItems[shopPage][shopIndex];
                    // itemData holds 10 values per item. Value 0 is the item's name text id and
                    // value 6 is its description text id.
                    String itemName = getText(1, itemData[item * 10]);
                    // Drill items 23 to 27 show the next level, one above drillLevels, capped at
                    // 5. A stored level 3 shows 4, and stored levels 4 and 5 both show 5.
                    if (item >= 23 && item <= 27) {
                        int level = TrainingSession.drillLevels[item - 23] + 1;
                        if (item == 23 && level > 5) {
                            level = 5;
                        } else if (item == 24 && level > 5) {
                            level = 5;
                        } else if (item == 25 && level > 5) {
                            level = 5;
                        } else if (item == 26 && level > 5) {
                            level = 5;
                        } else if (item == 27 && level > 5) {
                            level = 5;
                        }
                        itemName = new StringBuffer().append(itemName).append(" ").append(getText(1, 23)).append(" ")
                                .append(level).toString();
                    }
                    int barHeight = menuSprite.frameHeight(11);
                    smallFont.setPalette(0);
                    menuSprite.paintFrame(graphics, 11, 0, 76, 0);
                    graphics.setClip(21, 76, 80, barHeight);
                    drawTicker(smallFont, itemName, 64, 76 + barHeight / 2 - 3, 0, 4);
                    graphics.setClip(0, 0, 128, 116);
                    if (fullRedraw) {
                        shopSprite.setPalette(0);
                        smallFont.drawString(graphics, getText(1, 140).toUpperCase(), 5, 133, 0);
                        // Money is shown over the figure 200.
                        smallFont.drawString(graphics,
                                new StringBuffer().append(String.valueOf(getMoney(profileIndex))).append("/")
                                        .append(200).toString().toUpperCase(), 57, 133, 24);
                        fullRedraw = false;
                    }
                    String description = getText(1, itemData[shopItems[shopPage][shopIndex] * 10 + 6]);
                    // The description band is centred on the font's height. With a line height of
                    // 10 it starts at y 97; with 12, at y 98.
                    fillRect(graphics, 3350455, 0, 97 + (smallFont.lineHeight() - 10 >> 1), 128, 10);
                    drawTickerLine(smallFont, description, 128, 97, 0, 4, 1);
                    if (popupId == 35) {
                        String message;
                        drawMessageBox(message = getText(1, menuEntries[0]), 25, -1, -1, -1);
                    }
                    return;
                }
                return;
            case 24:
                if (phase == 0) {
                    initCustomize();
                    return;
                }
                if (phase == 1) {
                    // Popup 31 is a two-option choice with selectedIndex 0 or 1 and no wrap.
                    // Option 0 saves the selection and opens leave confirmation 32; option 1 opens
                    // kit editor 34.
                    if ((keysPressed & 0x4004) != 0 && popupId == 31) {
                        if (selectedIndex > 0) {
                            selectedIndex--;
                        }
                    } else if ((keysPressed & 0x8100) != 0 && popupId == 31) {
                        if (selectedIndex < 1) {
                            selectedIndex++;
                        }
                    } else if ((keysPressed & 0x20000) != 0) {
                        if (popupId == 31) {
                            previousState();
                            closePopup();
                        } else if (popupId == 32) {
                            restoreSelection();
                            closePopup();
                        } else if (popupId == 34) {
                            closePopup();
                        }
                    } else if ((keysPressed & 0x50020) != 0) {
                        switch (popupId) {
                            case 31:
                                if (selectedIndex == 0) {
                                    saveSelection();
                                    openPopup(32);
                                    break;
                                }
                                if (selectedIndex == 1) {
                                    openPopup(34);
                                }
                                break;
                            case 32:
                                {
                                    // Same exit as the shop's popup 32: save record 3, return to
                                    // menu state 6 with reload state 100 on top, and open popup
                                    // 11.
                                    syncRecord(true, 3);
                                    restoreSelection();
                                    changeState(6);
                                    pushState(100);
                                    openPopup(11);
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                    // In the kit editor, selectedIndex walks the customSlots list without
                    // wrapping. Bits 0x1010 and 0x2040 cycle the slot's choice through
                    // customOptions[slot].length values and rebuild the palette at once.
                    if (popupId == 34) {
                        int slot = customSlots[selectedIndex];
                        int length = customOptions[slot].length;
                        if ((keysPressed & 0x4004) != 0) {
                            if (selectedIndex > 0) {
                                selectedIndex--;
                                return;
                            }
                        } else if ((keysPressed & 0x8100) != 0) {
                            if (selectedIndex < customSlots.length - 1) {
                                selectedIndex++;
                                return;
                            }
                        } else {
                            if ((keysPressed & 0x1010) != 0) {
                                // The choice wraps: with 4 options, stepping down from 0 gives 3,
                                // and stepping up from 3 gives 0.
                                if (kitChoices[slot] > 0) {
                                    kitChoices[slot]--;
                                } else {
                                    kitChoices[slot] = (byte) (length - 1);
                                }
                                int[] palette = applyKit(basePalette, kitChoices);
                                mainAnim.sprite.applyPalette(palette, 0, null);
                                return;
                            }
                            if ((keysPressed & 0x2040) != 0) {
                                if (kitChoices[slot] < length - 1) {
                                    kitChoices[slot]++;
                                } else {
                                    kitChoices[slot] = 0;
                                }
                                int[] palette = applyKit(basePalette, kitChoices);
                                mainAnim.sprite.applyPalette(palette, 0, null);
                            }
                        }
                    }
                    return;
                }
                if (phase == 2) {
                    paintCustomize();
                    return;
                }
                return;
            case 26:
                if (phase == 0) {
                    initSchedule();
                    return;
                }
                if (phase == 1) {
                    updateSchedule();
                    return;
                }
                if (phase == 2) {
                    paintSchedule();
                    return;
                }
                return;
            case 30:
                if (phase == 0) {
                    // Menu music is restarted only outside cup mode.
                    if (!cupMode) {
                        playMusic(0, false);
                    }
                    prepareMenu(5);
                    return;
                }
                if (phase == 1) {
                    updateMenu();
                    return;
                }
                if (phase == 2) {
                    paintMenu();
                    return;
                }
                return;
            case 31:
                if (phase == 0) {
                    return;
                }
                if (phase == 1) {
                    // checkEvent(0) sets TrainingSession.phase to 4 before the menu is updated.
                    if (checkEvent(0)) {
                        TrainingSession.phase = 4;
                    }
                    updateMenu();
                    return;
                }
                if (phase == 2) {
                    paintMenu();
                    return;
                }
                return;
            case 40:
                if (phase == 0) {
                    // Entering a match drops any training session. Music -1 is requested unless
                    // matchType is 1, and the session state is set to 3.
                    training = null;
                    if (GameSession.matchType != 1) {
                        playMusic(-1, false);
                    }
                    GameSession.state = 3;
                    return;
                }
                if (phase == 1) {
                    GameSession.frameCount++;
                    return;
                }
                if (phase == 2) {
                    int next;
                    // The match advances in the paint phase. session.step() returns -1 while play
                    // continues, or otherwise the next state; the session is then released and
                    // dropped, and changeState is skipped if that state is already on top.
                    if ((next = session.step()) != -1) {
                        GameSession.release();
                        session = null;
                        collectGarbage();
                        if (stateStack[stateIndex] != next) {
                            changeState(next);
                        }
                    }
                    return;
                }
                return;
            case 41:
                if (phase == 1) {
                    // Only effect 3 animates: 10 updates of random shake offsets from
                    // randomRange(-5, 5), then finishEffect. Any other effect returns to the
                    // previous state at once.
                    switch (effectType) {
                        case 3:
                            shakeTimer++;
                            shakeX = randomRange(-5, 5);
                            shakeY = randomRange(-5, 5);
                            if (shakeTimer >= 10) {
                                effectDone = true;
                                finishEffect();
                            }
                            break;
                        default:
                            previousState();
                            break;
                    }
                    if (effectDone) {
                        previousState();
                    }
                    return;
                }
                if (phase == 2) {
                    fillRect(graphics, 0, 0, 0, 128, 116);
                    switch (effectType) {
                        case 3:
                            // The text uses palette 3 when GameSession.outcome is 2 and palette 0
                            // otherwise. The palette is set back to 0 afterwards for other uses of
                            // titleFont.
                            if (shakeTimer <= 10) {
                                if (GameSession.outcome == 2) {
                                    titleFont.setPalette(3);
                                } else {
                                    titleFont.setPalette(0);
                                }
                                titleFont.drawWrapped(graphics, getText(2, 81), 64, 70, 3, 88);
                                titleFont.setPalette(0);
                            }
                            break;
                        default:
                            break;
                    }
                    graphics.setClip(0, 0, 128, 116);
                    if (!effectDone) {
                        drawTransition(8, -1, false);
                    }
                    // Bit 0x20000 ends the effect early, except for effect 2.
                    if ((keysPressed & 0x20000) != 0 && effectType != 2) {
                        effectDone = true;
                        finishEffect();
                    }
                    return;
                }
                return;
            case 42:
                if (phase == 1) {
                    // popupMode 0 runs the tutorial; popupMode 1 runs the skill editor.
                    switch (popupMode) {
                        case 0:
                            updateTutorial();
                            return;
                        case 1:
                            if ((keysPressed & 0x8100) != 0) {
                                // Row selection wraps in both directions across menuEntries.
                                if (++selectedIndex >= menuEntries.length) {
                                    selectedIndex = 0;
                                    return;
                                }
                                break;
                            }
                            if ((keysPressed & 0x4004) != 0) {
                                if (--selectedIndex < 0) {
                                    selectedIndex = menuEntries.length - 1;
                                    return;
                                }
                                break;
                            }
                            if ((keysPressed & 0x1010) != 0) {
                                // Each skill is held between 1 and 6. Bit 0x20000 passes the
                                // levels to the player team, closes the popup and leaves.
                                skillLevels[selectedIndex]--;
                                if (skillLevels[selectedIndex] < 1) {
                                    skillLevels[selectedIndex] = 1;
                                    return;
                                }
                                break;
                            }
                            if ((keysPressed & 0x2040) != 0) {
                                skillLevels[selectedIndex]++;
                                if (skillLevels[selectedIndex] > 6) {
                                    skillLevels[selectedIndex] = 6;
                                    return;
                                }
                                break;
                            }
                            if ((keysPressed & 0x20000) != 0) {
                                GameSession.playerTeam.setSkills(skillLevels);
                                closePopup();
                                previousState();
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (phase == 2) {
                    fillRect(graphics, 3417482, 0, 0, 128, 116);
                    drawPopup: switch (popupMode) {
                        case 0:
                            {
                                String title = getText(0, 22);
                                switch (popupId) {
                                    case 20:
                                    case 28:
                                        // Right softkey 3 is hidden (-1) when the selected entry's
                                        // id is 3.
                                        drawTitleBar(title, 2, menuEntries[selectedIndex] == 3 ? -1 : 3, null);
                                        buttonSprite.setPalette(1);
                                        helpSprite.paintFrame(graphics, 4, 3, 0, 0);
                                        drawTutorialArrow(15, 17, 2);
                                        break drawPopup;
                                    case 21:
                                        drawHeader(null, 6, 5, getText(0, menuEntries[0]));
                                        break drawPopup;
                                    case 22:
                                        drawHeader(getText(0, 73), 2, 3, null);
                                        drawTutorialArrow(19, 53, 0);
                                        break drawPopup;
                                    case 23:
                                        drawHeader(null, 6, 5, getText(0, menuEntries[0]));
                                        break drawPopup;
                                    case 24:
                                        drawHeader(null, 6, 5, getText(2, menuEntries[0]));
                                        break drawPopup;
                                    case 25:
                                        drawTitleBar(title, 2, menuEntries[selectedIndex] == 3 ? -1 : 3, null);
                                        drawTutorialArrow(20, 11, 2);
                                        break drawPopup;
                                    case 26:
                                        paintTutorialPage();
                                        break drawPopup;
                                    case 27:
                                        // This plain break leaves only the inner switch; the
                                        // return after that switch ends the paint either way.
                                        paintTutorialEnd();
                                        break;
                                    case 29:
                                        drawHeader(null, 6, 5, getText(2, menuEntries[0]));
                                        break drawPopup;
                                    default:
                                        break;
                                }
                                return;
                            }
                        case 1:
                            paintSkillEditor();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                return;
            case 43:
                if (phase == 0) {
                    // The game is unloaded and the match session dropped only when no
                    // TrainingSession exists. The new TrainingSession is created after
                    // loadState(44) is called.
                    if (TrainingSession.instanceCount == 0) {
                        unloadGame();
                        session = null;
                        collectGarbage();
                    }
                    stopMusic();
                    loadState(44);
                    training = null;
                    training = new TrainingSession();
                    return;
                }
                return;
            case 44:
                if (phase == 1) {
                    GameSession.frameCount++;
                    // Garbage is collected on each update while the top state is below 30.
                    if (stateStack[stateIndex] < 30) {
                        collectGarbage();
                    }
                    return;
                }
                if (phase == 2) {
                    int next = training.step();
                    // The training step also runs in the paint phase. Its returned state is not
                    // applied while state 42, the tutorial and skill editor state, is on top.
                    if (stateStack[stateIndex] != 42 && next != stateStack[stateIndex]) {
                        changeState(next);
                    }
                    return;
                }
                return;
            case 51:
                if (phase == 0) {
                    // Loads stored options (record 13) on entry if they exist.
                    if (recordExists(13)) {
                        syncRecord(false, 13);
                    }
                    return;
                }
                if (phase == 1) {
                    if ((keysPressed & 0x4004) != 0) {
                        // Moving down from row 0 stops at 0, and moving up stops at the last row,
                        // menuEntries.length - 1; neither direction wraps.
                        if (--selectedIndex < 0) {
                            selectedIndex = 0;
                            return;
                        }
                    } else if ((keysPressed & 0x8100) != 0) {
                        if (++selectedIndex >= menuEntries.length - 1) {
                            selectedIndex = menuEntries.length - 1;
                            return;
                        }
                    } else {
                        if ((keysPressed & 0x1010) != 0) {
                            int choice = optionChoices[selectedIndex];
                            // Bits 0x1010 and 0x2040 cycle the row's choice through
                            // optionLabels[row], wrapping. With 3 labels, stepping down from 0
                            // gives 2, and stepping up from 2 gives 0.
                            if (--choice < 0) {
                                optionChoices[selectedIndex] = optionLabels[selectedIndex].length - 1;
                                return;
                            }
                            optionChoices[selectedIndex] = choice;
                            return;
                        }
                        if ((keysPressed & 0x2040) != 0) {
                            int choice = optionChoices[selectedIndex];
                            choice++;
                            if (choice >= optionLabels[selectedIndex].length) {
                                optionChoices[selectedIndex] = 0;
                                return;
                            }
                            optionChoices[selectedIndex] = choice;
                            return;
                        }
                        if ((keysPressed & 0x20000) != 0) {
                            closePopup();
                            previousState();
                            return;
                        }
                        if ((keysPressed & 0x50020) != 0) {
                            // Accepting saves record 2. Mode 5 then saves record 13, copies the
                            // first five choices into selections, and builds the cup and its
                            // bracket. Mode 6 opens popup 9 and pushes bracket state 54.
                            syncRecord(true, 2);
                            if (gameMode == 5) {
                                openPopup(8);
                                syncRecord(true, 13);
                                System.arraycopy(optionChoices, 0, selections, 0, 5);
                                createCup();
                                initBracket();
                                return;
                            }
                            if (gameMode == 6) {
                                openPopup(9);
                                pushState(54);
                            }
                        }
                    }
                    return;
                }
                if (phase == 2) {
                    paintCupOptions();
                    return;
                }
                return;
            case 52:
                if (phase == 1) {
                    updateBracket();
                    return;
                }
                if (phase == 2) {
                    paintBracket();
                    return;
                }
                return;
            case 53:
                if (phase == 0) {
                    if (recordExists(6)) {
                        selectedIndex = 1;
                        syncRecord(false, 6);
                        loadSavedGame();
                        mainAnim = createPlayerAnim();
                        // A saved cup (record 6) restores the player and colours the character for
                        // the player's bracket team. cupType is set to 2 whether or not a save
                        // exists.
                        int team = bracketTeams[playerSlot];
                        characterSprite.applyPalette(teamPalette(team), 0, null);
                        hasSavedGame = true;
                    } else {
                        selectedIndex = 0;
                        hasSavedGame = false;
                    }
                    cupType = 2;
                    return;
                }
                if (phase == 1) {
                    updateMenu();
                    return;
                }
                if (phase == 2) {
                    paintMenu();
                    return;
                }
                return;
            case 54:
                if (phase == 0) {
                    initBracket();
                    return;
                }
                if (phase == 1) {
                    updateBracket();
                    return;
                }
                if (phase == 2) {
                    paintBracket();
                    return;
                }
                return;
            case 55:
                // This state and states 99 and 100 only route into loading, toward states 56, 23
                // and 6 respectively.
                if (phase == 0) {
                    loadState(56);
                    return;
                }
                return;
            case 56:
                if (phase == 0) {
                    c(true);
                    return;
                }
                return;
            case 57:
                if (phase == 0) {
                    // cupData holds 11 bytes per cup type: byte 5 picks the trophy sprite and byte
                    // 6 its palette.
                    trophySprites[cupData[cupType * 11 + 5]].setPalette(cupData[cupType * 11 + 6]);
                    resultReady = false;
                    resultTimer = 0;
                    return;
                }
                if (phase == 1) {
                    // finalRound is 3 minus the current stage, and round is the player's round.
                    // Together they decide which slot is the opponent below.
                    boolean twoLegged = isTwoLegged();
                    int finalRound = 3 - currentStage();
                    int round = playerRound();
                    int cupOver = 0;
                    int matchWon = 0;
                    // matchResult 0 means no result yet, and a positive value is a win. With
                    // rounds left, a win sets matchWon and a loss sets resultReady. A result after
                    // the last round marks the cup as over, won and ready.
                    if (matchResult != 0 && roundIndex < roundCount) {
                        if (matchResult > 0) {
                            matchWon = 1;
                        } else {
                            resultReady = true;
                        }
                    } else if (matchResult != 0) {
                        cupOver = 1;
                        matchWon = 1;
                        resultReady = true;
                        // currentStage() is called with roundIndex one lower and roundIndex is
                        // then put back, so finalRound refers to the round just played.
                        roundIndex--;
                        finalRound = 3 - currentStage();
                        roundIndex++;
                    }
                    if (resultReady) {
                        if ((keysPressed & 0x50020) != 0) {
                            // A new match starts when there is no result yet, after a win while
                            // the cup is not over, or after a loss outside cupMode.
                            if (matchResult == 0 || matchWon != 0 && cupOver == 0 || matchWon == 0 && !cupMode) {
                                // Any stored score for this round is zeroed for both paired slots
                                // before the match starts.
                                if (hasResult(round)) {
                                    int slot = resultSlot(round);
                                    bracketScores[round][slot] = 0;
                                    bracketScores[round][pairedSlot(slot)] = 0;
                                }
                                int pickIndex = 0;
                                int opponent;
                                // In the final round, the opponent is the slot paired with the
                                // player's. In earlier rounds, it comes from bracketSlot for the
                                // other pair.
                                if (round == finalRound) {
                                    opponent = pairedSlot(playerSlot);
                                } else {
                                    opponent = bracketSlot(round, pairedSlot(resultSlot(round)));
                                }
                                selectedTeam = bracketTeams[playerSlot];
                                // In two-legged brackets, the final round moves the opponent to
                                // the other pair in its group of four (5 gives 6, 6 gives 4).
                                // Earlier rounds double the slot (3 gives 6). Partner and rival
                                // are the slots paired with the player and opponent, and their
                                // teams and colours are copied out.
                                if (twoLegged) {
                                    if (round == finalRound) {
                                        int group = opponent / 4;
                                        if (opponent % 4 < 2) {
                                            opponent = (group << 2) + 2;
                                        } else {
                                            opponent = group << 2;
                                        }
                                    } else {
                                        opponent <<= 1;
                                    }
                                    int rival = pairedSlot(opponent);
                                    int partner = pairedSlot(playerSlot);
                                    partnerTeam = bracketTeams[partner];
                                    partnerPrimaryColor = bracketColors[partner][0];
                                    partnerSecondaryColor = bracketColors[partner][1];
                                    rivalTeam = bracketTeams[rival];
                                    rivalPrimaryColor = bracketColors[rival][0];
                                    rivalSecondaryColor = bracketColors[rival][1];
                                }
                                opponentTeam = bracketTeams[opponent];
                                opponentPrimaryColor = bracketColors[opponent][0];
                                opponentSecondaryColor = bracketColors[opponent][1];
                                startMatch();
                                return;
                            }
                            // When the cup is over in cupMode, trophy count 0 is raised for
                            // cupType above 3 and count 1 otherwise, record 3 is saved and
                            // finishCupMatch runs. Outside cupMode, cupType 2 leads to state 59
                            // and others schedule state 6, and the stack is trimmed to 6.
                            if (cupOver != 0) {
                                if (cupMode) {
                                    int kind = cupType > 3 ? 0 : 1;
                                    trophyCounts[kind]++;
                                    syncRecord(true, 3);
                                    finishCupMatch(false, true);
                                    return;
                                }
                                int isSecondCup;
                                if ((isSecondCup = cupType == 2 ? 1 : 0) != 0) {
                                    changeState(59);
                                } else {
                                    scheduleState(6);
                                }
                                trimStateStack(6);
                                return;
                            }
                            if (hasResult(round)) {
                                int slot = resultSlot(round);
                                bracketScores[round][slot] = 0;
                                bracketScores[round][pairedSlot(slot)] = 0;
                            }
                            if (cupMode) {
                                boolean advanced = false;
                                finishCupMatch(false, false);
                                return;
                            }
                        } else if ((keysPressed & 0x20000) != 0 && matchWon == 0 && !cupMode && matchResult != 0) {
                            abandonCup();
                            playMusic(0, false);
                            changeState(6);
                        }
                    }
                    return;
                }
                if (phase == 2) {
                    int showWinner = 0;
                    boolean twoLegged = isTwoLegged();
                    int finalRound = 3 - currentStage();
                    int round = playerRound();
                    int leftKey = -1;
                    int rightKey = 3;
                    int messageId = -1;
                    // Message choice: 167 after a win in round 3, 166 after a loss in cupMode, 163
                    // after a loss otherwise (with softkeys 6 and 5), and 164 when the cup is
                    // over.
                    if (matchResult != 0) {
                        if (roundIndex < roundCount) {
                            if (matchResult > 0) {
                                showWinner = 1;
                                if (round == 3) {
                                    messageId = 167;
                                }
                            } else if (cupMode) {
                                messageId = 166;
                                leftKey = -1;
                            } else {
                                messageId = 163;
                                leftKey = 6;
                                rightKey = 5;
                            }
                        } else {
                            messageId = 164;
                            showWinner = 1;
                            roundIndex--;
                            finalRound = 3 - currentStage();
                            roundIndex++;
                        }
                    }
                    // Softkeys stay hidden until resultReady is set.
                    if (!resultReady) {
                        leftKey = -1;
                        rightKey = -1;
                    }
                    drawSoftkeys(getText(1, 34), leftKey, rightKey);
                    // Shift binds after + and -, so teamCount is 1 << (3 - finalRound, plus 1 if
                    // two-legged). finalRound 0 gives 8 teams, or 16 in a two-legged bracket.
                    int teamCount = 1 << 3 - finalRound + (twoLegged ? 1 : 0);
                    int flagWidth = interfaceSprite.frameWidth(23);
                    int flagHeight = interfaceSprite.frameHeight(23);
                    // Height for the bracket lines. With flags 10 high, 8 teams give 80 + 7 - 10 =
                    // 77, and 16 two-legged teams give 160 + 14 - 20 = 154.
                    int bracketHeight = twoLegged ? teamCount * flagHeight + ((teamCount >> 1) - 1 << 1) - flagHeight * 2
                            : teamCount * flagHeight + (teamCount - 1) - flagHeight;
                    drawBracketTeams(10, 24, 0, teamCount);
                    // highlightPos is zeroed through this alias before drawBracketLines. A nonzero
                    // x afterwards is taken as the position for the winner label.
                    int[] highlight = highlightPos;
                    highlightPos[1] = 0;
                    highlight[0] = 0;
                    int linesX = flagWidth + 10;
                    // Column spacing divides 94 - linesX among 4 - finalRound rounds. A flag 20
                    // wide puts the lines at x 30, and with finalRound 0 each column is 16 pixels
                    // wide.
                    drawBracketLines(linesX, 24 + (twoLegged ? flagHeight : flagHeight >> 1),
                            (94 - linesX) / (4 - finalRound), bracketHeight, bracketScores, finalRound, 6052956,
                            16776960);
                    int roundsLeft;
                    // roundsLeft is roundCount mod roundsPerStage, or a full stage when that is 0:
                    // 7 rounds at 3 per stage give 1, and 6 rounds give 3. The trophy shows once
                    // that few rounds remain, and always in two-legged brackets.
                    if ((roundsLeft = roundCount % roundsPerStage) == 0) {
                        roundsLeft = roundsPerStage;
                    }
                    if (roundCount - roundIndex <= roundsLeft || twoLegged) {
                        GameSprite trophy;
                        (trophy = trophySprites[cupData[cupType * 11 + 5]]).paintModule(graphics, 0, 0,
                                94 + trophy.frameWidth(0) / 2, 84 + trophy.frameHeight(0));
                    }
                    // The winner label is drawn in a box centred on highlightPos, 3 pixels wider
                    // than its text.
                    if (highlightPos[0] != 0 && showWinner != 0) {
                        int labelX = highlightPos[0];
                        int labelY = highlightPos[1];
                        int centerX = labelX;
                        String label = getText(1, 138).toUpperCase();
                        int boxWidth = smallFont.stringWidth(label) + 3;
                        int boxX = centerX - boxWidth / 2;
                        int boxY = labelY - 4;
                        graphics.setColor(16776960);
                        graphics.drawRect(boxX, boxY, boxWidth, 8);
                        fillBox(3350455, boxX + 1, boxY + 1, boxWidth - 1, 7);
                        smallFont.drawString(graphics, label, boxX + 2, boxY + 2, 20);
                    }
                    if (resultReady && matchResult != 0 && messageId != -1) {
                        String message = getText(1, messageId);
                        // The message size is read from the static GameSprite.boxWidth and
                        // boxHeight right after measureBox. The box adds 16 pixels in each
                        // direction and is centred in the 128 by 116 area.
                        mainFont.measureBox(message);
                        int boxX = (128 - (GameSprite.boxWidth + 16)) / 2;
                        int boxY = (116 - (GameSprite.boxHeight + 16)) / 2;
                        graphics.setColor(1613039);
                        graphics.drawRect(boxX, boxY, GameSprite.boxWidth + 16, GameSprite.boxHeight + 16);
                        fillBox(6052956, boxX + 1, boxY + 1, GameSprite.boxWidth + 15, GameSprite.boxHeight + 15);
                        mainFont.setPalette(1);
                        mainFont.drawMultiline(graphics, message, 64, boxY + 10, 17);
                    }
                    return;
                }
                return;
            case 58:
                if (phase == 0) {
                    stopMusic();
                    // Before the link menu, all sprites and the game are released and the shared
                    // sprite fields are nulled. resourcesLoaded is cleared, plainLoadingScreen is
                    // set, and record 14 is saved.
                    GameSprite.releaseAll();
                    unloadGame();
                    mainFont = null;
                    menuSprite = null;
                    smallFont = null;
                    interfaceSprite = null;
                    titleFont = null;
                    hudSprite = null;
                    effectSprite = null;
                    shopSprite = null;
                    arrowSprite = null;
                    buttonSprite = null;
                    collectGarbage();
                    resourcesLoaded = false;
                    plainLoadingScreen = true;
                    syncRecord(true, 14);
                    LinkMenu.open(getText(0, 77), 0);
                    return;
                }
                if (phase == 1) {
                    int keyCode = 0;
                    // Maps the first matching key bit, in the order tested, to a LinkMenu key
                    // code; 0x10000 and 0x50020 both give 25. When handleKey returns true, the
                    // link menu is closed.
                    if ((keysPressed & 0x10000) != 0) {
                        keyCode = 25;
                    } else if ((keysPressed & 0x50020) != 0) {
                        keyCode = 25;
                    } else if ((keysPressed & 0x20000) != 0) {
                        keyCode = 26;
                    } else if ((keysPressed & 0x4000) != 0) {
                        keyCode = 21;
                    } else if ((keysPressed & 0x8000) != 0) {
                        keyCode = 32;
                    } else if ((keysPressed & 0x1000) != 0) {
                        keyCode = 23;
                    } else if ((keysPressed & 0x2000) != 0) {
                        keyCode = 24;
                    } else if ((keysPressed & 1) != 0) {
                        keyCode = 1;
                    } else if ((keysPressed & 2) != 0) {
                        keyCode = 2;
                    } else if ((keysPressed & 4) != 0) {
                        keyCode = 3;
                    } else if ((keysPressed & 8) != 0) {
                        keyCode = 4;
                    } else if ((keysPressed & 0x10) != 0) {
                        keyCode = 5;
                    } else if ((keysPressed & 0x20) != 0) {
                        keyCode = 6;
                    } else if ((keysPressed & 0x40) != 0) {
                        keyCode = 7;
                    } else if ((keysPressed & 0x80) != 0) {
                        keyCode = 8;
                    } else if ((keysPressed & 0x100) != 0) {
                        keyCode = 9;
                    } else if ((keysPressed & 0x200) != 0) {
                        keyCode = 10;
                    }
                    boolean closed;
                    if (closed = LinkMenu.handleKey(keyCode)) {
                        closeLinkMenu();
                    }
                    return;
                }
                if (phase == 2) {
                    Graphics target;
                    LinkMenu.paint(target = graphics);
                    return;
                }
                return;
            case 59:
                if (phase == 1) {
                    // Any key leaves for link menu state 58.
                    if (keysPressed != 0) {
                        changeState(58);
                    }
                    return;
                }
                if (phase == 2) {
                    drawSoftkeys((String) null, -1, -1);
                    String message = getText(1, 312);
                    fillRect(graphics, 2185236, 0, 0, 128, 105);
                    mainFont.setPalette(0);
                    mainFont.drawBoxedText(graphics, message, 64, 10, 17, 111, true);
                    if (frameCounter % 12 < 6) {
                        mainFont.drawBoxedText(graphics, getText(1, 313), 64, 93, 3, 111, true);
                    }
                    return;
                }
                return;
            case 61:
                if (phase == 1) {
                    // Accepting applies settings, restores the saved selection and goes to
                    // nextState.
                    if ((keysPressed & 0x50020) != 0) {
                        applySettings();
                        restoreSelection();
                        changeState(nextState);
                    }
                    return;
                }
                if (phase == 2) {
                    drawSoftkeys((String) null, -1, 1);
                    String message = getText(1, 304);
                    fillRect(graphics, 2185236, 0, 0, 128, 105);
                    mainFont.setPalette(0);
                    mainFont.drawBoxedText(graphics, message, 64, 58, 3, 126, true);
                    return;
                }
                return;
            case 62:
                if (phase == 1) {
                    // Steps the boot loader on each update until it reports -1, then shows title
                    // state 3.
                    if ((loadProgress = loadNextStep()) == -1) {
                        changeState(3);
                    }
                    return;
                }
                if (phase == 2) {
                    if (loadProgress >= 0) {
                        fillRect(graphics, 0, 0, 0, 128, 116);
                        drawProgressBar(3391234, 92, 120, 3, loadProgress);
                    }
                    return;
                }
                return;
            case 99:
                if (phase == 0) {
                    loadState(23);
                    return;
                }
                return;
            case 100:
                if (phase == 0) {
                    // fastLoading is cleared here so that the main menu loads without it.
                    fastLoading = false;
                    loadState(6);
                    return;
                }
                return;
            default:
                return;
        }
    }
}
