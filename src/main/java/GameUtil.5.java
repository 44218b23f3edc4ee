/*
 * Runs a stack of numbered screens, a staged loader that fills static fonts, sprites, string
 * tables and sound data from archives, key and pointer tracking, and drawing helpers. Every change
 * to the screen stack clears key state and calls onScreenEvent with 0 for the screen entered and 3
 * for the screen left. startLoading resets loadStage and usually puts screen 11 on the stack,
 * after which each loadStep call does one stage until it returns -1. Key callbacks build bitmasks
 * that clearReleasedKeys later folds, and pointer callbacks record press, drag and release points,
 * with -1 meaning none.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * All state is static, so the canvas instance mainly serves as the receiver of the platform's key
 * and pointer callbacks that feed that state.
 */
public final class GameUtil extends Canvas implements Runnable {
    private static int highlightColor = 3350455;
    private static int barAlpha = 50;
    private static int[] baseStats = {50, 30, 30, 90, 50};
    private static int[] pairTable0 = {264, 272};
    private static int[] pairTable1 = {265, 274};
    private static int[] pairTable2 = {266, 276};
    private static int[] pairTable3 = {267, 278};
    private static String[] itemNames;
    static byte[] sharedBytes;
    private static String[] itemDescriptions = null;
    static String[] itemDetails = null;
    private static String[] menuLabels;
    private static String[] menuHints;
    static byte[][] levelData;
    static byte[][] mapData;
    static byte[][] tileData;
    private static String[] categoryNames;
    private static int counter = 0;
    static Graphics graphics;
    static int[] screenBuffer;
    private static Sprite backgroundSprite;
    private static Sprite menuSprite;
    private static Sprite cancelSprite;
    private static Sprite arrowSprite;
    private static Thread thread;
    static Font titleFont;
    private static Font titleFontAlt;
    static Font currentFont;
    static Font boldFont;
    static Font textFont;
    static Font numberFont;
    private static Font smallFont;
    static Font smallFontAlt;
    private static Font backgroundSheet;
    private static Font dialogSheet;
    private static Font panelSheet;
    static Font iconSheet;
    private static Font decorSheet;
    private static Image newBadge;
    static Font s8Sheet;
    static Font buttonSheet;
    private static Font tintedSheet;
    public static long loadStartTime;
    static GameMidlet midlet;
    static int[] settings;
    private static String[][] optionValues;
    private static String[][] optionLabels;
    private static Font[] dialogSheets;
    private static final Random random;
    private static int entryCount;
    /**
     * Slots for archive entries, indexed by entry number; loadFont clears a slot once its bytes
     * have been turned into a Font.
     */
    private static byte[][] entryCache;
    private static int[] screenStack;
    /**
     * Index of the top of screenStack; 0 means a single screen, and popScreen writes -1 into each
     * slot it leaves.
     */
    private static int screenTop;
    static int loadStage;
    /**
     * Kept across calls, so startLoading with a negative target reuses the previous target.
     */
    private static int loadTarget;
    private static int[] itemOrder;
    /**
     * Shared read buffer of 92160 bytes passed to readEntry by loadFont; it lives from stage 1 to
     * stage 28 of loadStep.
     */
    private static byte[] loadBuffer;
    private static Font introSheet;
    private static boolean lowMemory;
    /**
     * One-shot bits set only on the first press of a key that is not already held.
     */
    static int keysPressed;
    /**
     * Bits stay set from press until clearReleasedKeys sees the matching release.
     */
    static int keysHeld;
    private static int keysReleased;
    /**
     * Set on release only for keys that were held, so a release with no press before it never
     * counts as a click.
     */
    static int keysClicked;
    /**
     * The pointer's current position while pressed or dragged, or -1 after a release or
     * resetPointer.
     */
    private static int pointerX;
    private static int pointerY;
    static int pressX;
    static int pressY;
    static int dragX;
    static int dragY;
    static int releaseX;
    static int releaseY;
    /**
     * Marks a release that resetPointer has not yet consumed; while it is set, releaseX and
     * releaseY hold the release point.
     */
    private static boolean pendingRelease;
    private static boolean hasReleased;
    static Font markerSheet;
    private static Sprite markerSelected;
    private static Sprite markerNormal;
    private static boolean markersEnabled;
    private static byte[][] stringTables;
    static int scrollOffset;
    private static int logLevel;
    private static Image introImage;
    static Font menuFrame;
    static Font[] menuIcons;
    private static int[] layoutX;
    private static int[] layoutY;
    static boolean bonusUnlocked;
    private static byte bonusIndex;
    private static Font overlaySheet;
    private static Sprite decorSprite;
    private static Font[] effectSheets;
    private static Sprite panelSprite;
    private static Sprite panelSpriteAlt;
    private static Sprite dialogSprite;
    private static Sprite dialogSpriteAlt;
    private static Sprite leftButton;
    private static Sprite rightButton;
    private static Sprite s8Sprite;
    private static Sprite decorSpriteAlt;
    /**
     * Raised by every screen stack change so the rest of the loop can tell the screen switched.
     */
    private static boolean screenChanged;
    private static String[][] settingsOptions;
    private static String[][] settingsOptionsAlt;
    static Font s8Overlay;
    private static Player[] players;
    private static byte[][] soundData;
    private static int[] soundLoops;
    private static int[] soundPriority;
    private static int currentSound;
    private static boolean soundsLoaded;
    private static int[] loadedResources;

    // Clears the screen stack and puts the given screen at its bottom
    private static void replaceScreen(int screen) {
        screenChanged = true;
        resetKeys();
        // Only the top screen gets the leave event (3), even though every screen under it is
        // dropped too when screenTop goes to 0.
        onScreenEvent(screenStack[screenTop], 3);
        screenTop = 0;
        screenStack[screenTop] = screen;
        onScreenEvent(screen, 0);
    }

    private static void pushScreen(int screen) {
        screenChanged = true;
        resetKeys();
        // Pre-increment writes the new screen one slot above the old top, so the stack depth is
        // bounded by the length of screenStack.
        screenStack[++screenTop] = screen;
        onScreenEvent(screen, 0);
    }

    private static void popScreen() {
        screenChanged = true;
        resetKeys();
        onScreenEvent(screenStack[screenTop], 3);
        // Post-decrement clears the old top slot to -1 and then lowers screenTop, so popping with
        // one screen left would leave screenTop at -1 and break currentScreen.
        screenStack[screenTop--] = -1;
    }

    static int currentScreen() {
        return screenStack[screenTop];
    }

    private static int previousScreen() {
        // Needs at least two screens on the stack.
        return screenStack[screenTop - 1];
    }

    private static void drawMessage(String message, boolean noExtraLine) {
        // Wraps at width 168; the height below uses Font.lineCount read after this wrap, plus one
        // extra line unless noExtraLine is set.
        textFont.wrapText(message, 168);
        // For example 2 lines of height 12 with noExtraLine false give (2+1)*12+24 = 60, which
        // puts the text at y = 113+30 = 143.
        int height = (Font.lineCount + (noExtraLine ? 0 : 1)) * textFont.lineHeight() + 24;
        if (height < 25) {
            height = 25;
        }
        textFont.drawWrapped(graphics, message, 38, 113 + height / 2, 6, 168);
    }

    static void startLoading(int target) {
        // currentSound is set to -1 before stopSound, so no sound counts as current after loading
        // begins.
        currentSound = -1;
        stopSound();
        loadStage = 0;
        // A negative target keeps the old loadTarget and leaves the screen stack alone, so loading
        // restarts from stage 0 on the current screen.
        if (target >= 0) {
            loadTarget = target;
            replaceScreen(11);
        }
        selectMode(2);
        collectGarbage();
        // Target 40 needs the background ready before the loading stages run: an existing tinted
        // sheet is reused, and otherwise entry 2 or 1 of /s9 is loaded depending on whether
        // settings[0] is at least 2.
        if (loadTarget == 40) {
            if (backgroundSheet == null) {
                if (tintedSheet != null) {
                    backgroundSheet = tintedSheet;
                } else {
                    backgroundSheet = loadFont("/s9", false, settings[0] >= 2 ? 2 : 1, true);
                }
            }
            if (backgroundSprite == null) {
                backgroundSprite = new Sprite(backgroundSheet, 1, 0);
                return;
            }
            // An existing sprite is repointed at the sheet rather than rebuilt.
            backgroundSprite.setSource(backgroundSheet, 1, 0);
        }
    }

    static void allocateBuffer() {
        loadBuffer = new byte[92160];
    }

    static void freeBuffer() {
        loadBuffer = null;
        collectGarbage();
    }

    static Font loadFont(String archive, boolean flag, int entry, boolean closeAfter, int unused) {
        // A null archive reads from whatever archive is already open, which lets several loads
        // share one openArchive call.
        if (archive != null) {
            openArchive(archive, flag);
        }
        byte[] bytes = readEntry(entry, false, loadBuffer);
        if (closeAfter) {
            closeArchive();
        } else {
            // When the archive stays open, the cached bytes of the entry are dropped once turned
            // into a Font, but only for entries below entryCount-1 and only if a cache exists.
            if (entry >= 0 && entry < entryCount - 1 && entryCache != null) {
                entryCache[entry] = null;
            }
        }
        Font font = new Font();
        font.load(bytes, 0);
        return font;
    }

    static Font loadFont(String archive, boolean flag, int entry, boolean closeAfter) {
        return loadFont(archive, false, entry, closeAfter, -1);
    }

    static Font loadFont(String archive, boolean flag, int entry, boolean closeAfter, boolean cache) {
        return loadFont(archive, false, entry, closeAfter, -1, cache);
    }

    static Font loadFont(String archive, boolean flag, int entry, boolean closeAfter, int unused, boolean cache) {
        Font font = loadFont(archive, flag, entry, closeAfter, unused);
        if (cache) {
            // With cache set, the whole sheet goes through cache(0, 0, -1, -1) and then compact
            // before it is returned.
            font.cache(0, 0, -1, -1);
            font.compact();
        }
        return font;
    }

    // Runs one loading stage; returns the progress in percent, or -1 when done
    private static int loadStep() {
        // Stages not listed here fall to default and only collect garbage, and 11, 15, 21 and 23
        // do nothing, so heavy loads alternate with collection passes; the first call after
        // startLoading runs stage 0, which is also default.
        switch (loadStage) {
            case 1:
                Font.resetCache();
                Font.initCache();
                if (introImage == null) {
                    introImage = Image.createImage(240, 350);
                }
                allocateBuffer();
                if (introImage == null) {
                    introImage = Image.createImage(240, 350);
                }
                introSheet = loadFont("/it", false, 1, true);
                // Palette 1 is used for the intro sheet on every screen except screen 0, and only
                // screen 0 gets the second /it entry drawn over it 10 pixels to the left.
                if (screenStack[screenTop] != 0) {
                    introSheet.setPalette(1);
                }
                introSheet.draw(introImage.getGraphics(), 0, 0, 0, 0);
                // The sheet is already drawn into introImage, so under low memory only the image
                // is kept.
                if (lowMemory) {
                    introSheet = null;
                }
                if (screenStack[screenTop] == 0) {
                    Font overlay = loadFont("/it", false, 2, true);
                    overlay.draw(introImage.getGraphics(), 0, 0, -10, 0);
                }
                // Loaded without closing /d1 and without caching; stage 5 uses this sheet for
                // decorSprite and decorSpriteAlt.
                decorSheet = loadFont("/d1", false, 3, false, false);
                try {
                    newBadge = Image.createImage("/imgNew.png");
                    break;
                } catch (Exception e) {
                    // A failed badge load only prints a line and leaves newBadge null, and loading
                    // goes on.
                    System.out.println("Error While Creating Image.");
                    break;
                }
            case 2:
                // Skipped when both are already loaded; releaseMenuIcons clears them so this stage
                // reloads them on the next load.
                if (menuIcons != null && menuFrame != null) {
                    break;
                }
                menuIcons = new Font[7];
                openArchive("/s1", false);
                for (int index = 0; index < 7; index++) {
                    menuIcons[index] = new Font();
                    // Entries 0 to 6 of /s1 are read as frame sets for the seven icons, and entry
                    // 7 is the frame.
                    menuIcons[index].loadFrames(readEntry(index, false, null), 0);
                }
                menuFrame = new Font();
                menuFrame.load(readEntry(7, false, null), 0);
                closeArchive();
                break;
            case 3:
                openArchive("/st", false);
                if (stringTables[0] == null) {
                    // Each string table comes from a pair of entries, 0 and 1 for table 0 and 2
                    // and 3 for table 1, and each is loaded only once.
                    loadStringTable(0, readEntry(0, false, null), readEntry(1, false, null));
                    menuLabels = getStrings(0, 40, 54);
                    menuHints = getStrings(0, 55, 69);
                }
                if (stringTables[1] == null) {
                    loadStringTable(1, readEntry(2, false, null), readEntry(3, false, null));
                    itemOrder = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
                    // The ranges are inclusive: 41 to 54 gives 14 names, matching the 14 slots of
                    // itemOrder.
                    itemNames = getStrings(1, 41, 54);
                    itemDescriptions = getStrings(1, 56, 77);
                    itemDetails = getStrings(1, 80, 101);
                    categoryNames = getStrings(1, 103, 107);
                    if (bonusUnlocked) {
                        // When the bonus is unlocked, detail 21 (settings[0] at least 2) or 11 is
                        // replaced by string 147 plus bonusIndex.
                        itemDetails[(settings[0] >= 2 ? 20 : 10) + 1] = getString(1, 147 + bonusIndex);
                    }
                    // Insertion sort of the names; only the resulting order is kept
                    for (int i = 0; i < itemNames.length; i++) {
                        for (int j = i; j > 0 && itemNames[j - 1].compareTo(itemNames[j]) > 0; j--) {
                            // itemOrder is swapped along with the names, so itemOrder[k] ends as
                            // the original index of the k-th name in sorted order; for names b, a
                            // the result is 1, 0.
                            swap(itemOrder, j, j - 1);
                            swap(itemNames, j, j - 1);
                        }
                    }
                    itemNames = getStrings(1, 41, 54);
                }
                closeArchive();
                if (settingsOptions == null) {
                    settingsOptions = new String[5][];
                    settingsOptions[0] = getStrings(0, 18, 19);
                    settingsOptions[1] = new String[5];
                    settingsOptions[2] = new String[2];
                    settingsOptions[3] = getStrings(1, 125, 127);
                    settingsOptions[4] = getStrings(1, 136, 137);
                    // Slot 1 holds the choices 2 to 6 and slot 2 the choices 1 and 3, written out
                    // as text.
                    settingsOptions[1][0] = "2";
                    settingsOptions[1][1] = "3";
                    settingsOptions[1][2] = "4";
                    settingsOptions[1][3] = "5";
                    settingsOptions[1][4] = "6";
                    settingsOptions[2][0] = "1";
                    settingsOptions[2][1] = "3";
                }
                if (settingsOptionsAlt == null) {
                    settingsOptionsAlt = new String[5][];
                    settingsOptionsAlt[0] = getStrings(1, 118, 121);
                    settingsOptionsAlt[1] = getStrings(1, 125, 127);
                    // The alternate set shares the numeric arrays of settingsOptions instead of
                    // copying them, so a change to one shows in both.
                    settingsOptionsAlt[2] = settingsOptions[1];
                    settingsOptionsAlt[3] = settingsOptions[2];
                    settingsOptionsAlt[4] = getStrings(1, 129, 131);
                }
                break;
            case 5:
                openArchive("/d1", false);
                if (dialogSheet == null) {
                    // Stage 1 left /d1 open, but it is reopened here, and the dialog sheet is
                    // loaded only once across loads.
                    dialogSheet = loadFont(null, false, 0, false, 2);
                }
                panelSheet = loadFont(null, false, 1, false, true);
                iconSheet = loadFont(null, false, 2, false, true);
                buttonSheet = loadFont(null, false, 4, false);
                closeArchive();
                overlaySheet = loadFont("/d2", false, 0, true, false);
                closeArchive();
                decorSprite = new Sprite(decorSheet, 0, 0);
                // Both buttons come from one sheet, frames 32 and 33, with actions 0 and 1.
                leftButton = new Sprite(buttonSheet, 32, 0);
                rightButton = new Sprite(buttonSheet, 33, 0);
                leftButton.setAction(0, false);
                rightButton.setAction(1, false);
                dialogSprite = new Sprite(dialogSheet, 4, 0);
                dialogSpriteAlt = new Sprite(dialogSheet, 5, 0);
                panelSprite = new Sprite(panelSheet, 2, 0);
                panelSpriteAlt = new Sprite(panelSheet, 3, 0);
                decorSpriteAlt = new Sprite(decorSheet, 5, 0);
                // The s8 sheet and its sprite survive releaseLevelResources, so they are built
                // only on the first load.
                if (s8Sheet == null) {
                    s8Sheet = loadFont("/s8", false, 4, true, false);
                    s8Sprite = new Sprite(s8Sheet, 3, 0);
                }
                break;
            case 9:
                openArchive("/ft", true);
                if (titleFont == null) {
                    titleFont = loadFont(null, false, 4, false, 3);
                    // Glyph data entries are shared: title, bold and alternate title fonts use
                    // entry 2, and small, alternate small and hint fonts use entry 3, so titleFont
                    // and smallFont must be loaded before the fonts that copy their data.
                    titleFont.glyphData = readEntry(2, false, null);
                    titleFont.initGlyphs();
                }
                if (boldFont == null) {
                    boldFont = loadFont(null, false, 6, false, 2);
                    boldFont.glyphData = titleFont.glyphData;
                    boldFont.initGlyphs();
                }
                if (titleFontAlt == null) {
                    titleFontAlt = loadFont(null, false, 5, false);
                    titleFontAlt.glyphData = titleFont.glyphData;
                    titleFontAlt.initGlyphs();
                    titleFontAlt.setPalette(1);
                }
                currentFont = boldFont;
                if (textFont == null) {
                    textFont = loadFont(null, false, 7, false);
                    textFont.glyphData = readEntry(0, false, null);
                    selectMode(1);
                }
                if (numberFont == null) {
                    numberFont = loadFont(null, false, 8, false);
                    numberFont.glyphData = readEntry(1, false, null);
                    numberFont.initGlyphs();
                    // Number glyphs get 3 extra pixels of spacing beyond what the sheet gives.
                    numberFont.setSpacing(numberFont.getSpacing() + 3);
                }
                if (smallFont == null) {
                    smallFont = loadFont(null, false, 9, false);
                    smallFont.glyphData = readEntry(3, false, null);
                }
                if (smallFontAlt == null) {
                    smallFontAlt = loadFont(null, false, 10, false);
                    smallFontAlt.glyphData = smallFont.glyphData;
                }
                if (Hud.hintFont == null) {
                    Hud.hintFont = loadFont(null, false, 11, false);
                    Hud.hintFont.glyphData = smallFont.glyphData;
                }
                // Bold font with palette 0 is what currentFont starts as after loading.
                currentFont.setPalette(0);
                closeArchive();
                break;
            case 11:
            case 15:
            case 21:
            case 23:
                break;
            case 13:
                openArchive("/d0", false);
                // Writes into the existing dialogSheets array, which releaseLevelResources only
                // empties and never replaces.
                dialogSheets[0] = loadFont(null, false, 0, false);
                dialogSheets[1] = loadFont(null, false, 1, false);
                dialogSheets[2] = loadFont(null, false, 2, false);
                closeArchive();
                break;
            case 17:
                optionValues = new String[5][];
                optionValues[0] = getStrings(1, 118, 119);
                optionValues[1] = getStrings(1, 125, 127);
                optionValues[2] = new String[5];
                for (int value = 2; value <= 6; value++) {
                    // Index value-2 maps the values 2 to 6 onto slots 0 to 4.
                    optionValues[2][value - 2] = String.valueOf(value);
                }
                optionValues[3] = new String[2];
                for (int value = 1; value <= 3; value += 2) {
                    // value/2 maps 1 to slot 0 and 3 to slot 1.
                    optionValues[3][value / 2] = String.valueOf(value);
                }
                optionValues[4] = getStrings(1, 129, 131);
                optionLabels = new String[5][];
                optionLabels[0] = getStrings(0, 18, 19);
                // The labels reuse the value arrays in a different order, so slot 1 of the labels
                // is slot 2 of the values.
                optionLabels[1] = optionValues[2];
                optionLabels[2] = optionValues[3];
                optionLabels[3] = optionValues[1];
                optionLabels[4] = getStrings(1, 136, 137);
                break;
            case 19:
                openArchive("/d2", false);
                effectSheets = new Font[6];
                for (int index = 0; index < 6; index++) {
                    // Effect sheets come from entries 1 to 6 of /d2, since entry 0 is the overlay
                    // loaded in stage 5.
                    effectSheets[index] = loadFont(null, false, index + 1, false);
                }
                closeArchive();
                break;
            case 22:
                s8Overlay = loadFont("/s8", false, 3, true, 0);
                break;
            case 25:
                loadTintedSprite();
                break;
            case 27:
                {
                    // After a failed pass soundsLoaded stays false, so the next pass reallocates
                    // both arrays and reads every entry again.
                    if (!soundsLoaded) {
                        players = new Player[15];
                        soundData = new byte[15][];
                    }
                    openArchive("/m0", true);
                    int index = 0;
                    try {
                        for (; index < 15; index++) {
                            // The null check lets a pass skip entries already read, and the
                            // finally block closes /m0 whether reading worked or not.
                            if (soundData[index] == null) {
                                soundData[index] = readEntry(index, false, null);
                            }
                        }
                        soundsLoaded = true;
                    } catch (Exception e) {
                        soundsLoaded = false;
                    } finally {
                        closeArchive();
                    }
                    soundLoops = new int[15];
                    soundPriority = new int[15];
                    for (int sound = 0; sound < 15; sound++) {
                        // Every sound plays once by default; sound 0 gets -1 as its loop count.
                        soundLoops[sound] = 1;
                        soundPriority[sound] = 2;
                    }
                    soundPriority[0] = -1;
                    soundLoops[0] = -1;
                    // This loop overwrites the -1 given to sound 0, so its final priority is 0;
                    // after the lines below, sounds 1 to 8 and 10 to 12 end at 1, and 9, 13 and 14
                    // at 2.
                    for (int sound = 0; sound < 3; sound++) {
                        soundPriority[sound] = 0;
                    }
                    soundPriority[4] = 1;
                    soundPriority[8] = 1;
                    soundPriority[6] = 1;
                    soundPriority[7] = 1;
                    soundPriority[1] = 1;
                    soundPriority[2] = 1;
                    soundPriority[5] = 1;
                    soundPriority[3] = 1;
                    soundPriority[10] = 1;
                    soundPriority[11] = 1;
                    soundPriority[12] = 1;
                    soundPriority[13] = 2;
                    soundPriority[14] = 2;
                    break;
                }
            case 28:
                // Reached only on a call made after loadStage is already 28, such as while the
                // loading screen waits out its time.
                loadBuffer = null;
                collectGarbage();
                Font.releaseCache();
                break;
            default:
                collectGarbage();
                break;
        }
        // The loading screen stays at least three seconds
        if (++loadStage >= 28 && (screenStack[screenTop] != 11 || System.currentTimeMillis() - loadStartTime > 3000L)) {
            return -1;
        }
        // Progress is based on the stage after the one just run; for example stage 14 gives
        // 15*100/28 = 53, and while waiting loadStage keeps climbing, so 29 gives 103.
        return loadStage * 100 / 28;
    }

    static void releaseMenuIcons() {
        menuIcons = null;
        menuFrame = null;
    }

    private static void releaseResources() {
        // Drops the shared fonts and sheets so the garbage collector can take them; they are
        // loaded again by stages 1, 5 and 9 on the next load.
        titleFont = null;
        decorSheet = null;
        textFont = null;
        dialogSheet = null;
        currentFont = null;
        Hud.hintFont = null;
        smallFontAlt = null;
        iconSheet = null;
        buttonSheet = null;
        menuFrame = null;
        s8Overlay = null;
    }

    private static void releaseLevelResources() {
        Font.resetCache();
        introImage = null;
        s8Overlay = null;
        optionValues = null;
        // Dialog sheets are cleared slot by slot, keeping the array that stage 13 fills, and every
        // id in loadedResources is passed to unloadResource.
        releaseGroup(1);
        tintedSheet = null;
        for (int index = 0; index < dialogSheets.length; index++) {
            dialogSheets[index] = null;
        }
        for (int index = 0; index < loadedResources.length; index++) {
            unloadResource(loadedResources[index]);
        }
        effectSheets = null;
        backgroundSprite = null;
        menuSprite = null;
        cancelSprite = null;
        arrowSprite = null;
        overlaySheet = null;
        panelSheet = null;
        titleFontAlt = null;
        decorSpriteAlt = null;
        decorSprite = null;
        panelSprite = null;
        panelSpriteAlt = null;
        // Collection runs last, after every reference above is gone.
        collectGarbage();
    }

    private static void loadTintedSprite() {
        // Dropping the old sheet first lets it be collected before the new one is loaded.
        tintedSheet = null;
        tintedSheet = loadFont("/s9", false, settings[0] >= 2 ? 2 : 1, true);
        // Entry 2 or 1 of /s9 is chosen the same way as in startLoading, then given flag 4 and
        // recolored with palette 0.
        tintedSheet.setFlags(4);
        tintedSheet.applyColors(getPalette(0), 0, null);
    }

    protected final void keyReleased(int keyCode) {
        int mask = keyMask(keyCode);
        // A click needs the key to be held when released; the release bit is set either way.
        if ((keysHeld & mask) != 0) {
            keysClicked |= mask;
        }
        keysReleased |= mask;
        if (logLevel == 0) {
            System.out.println("keyReleased....");
        }
    }

    protected final void keyPressed(int keyCode) {
        int mask = keyMask(keyCode);
        // Repeated press events for a key already held change nothing, so keysPressed fires once
        // per hold.
        if ((keysHeld & mask) == 0) {
            keysPressed |= mask;
            keysHeld |= mask;
        }
    }

    static void resetKeys() {
        keysPressed = 0;
        keysHeld = 0;
        keysReleased = 0;
        keysClicked = 0;
    }

    private static void clearReleasedKeys() {
        // Removes released keys from the held set and clears all one-shot bits; for key 5 pressed
        // and released in one interval, held goes from 32 to 0.
        keysHeld &= ~keysReleased;
        keysPressed = 0;
        keysReleased = 0;
        keysClicked = 0;
    }

    // Maps a key code to its bit in the key masks
    private static int keyMask(int keyCode) {
        // Digits 0 to 9 (codes 48 to 57) take bits 1 to 512, # and * take 1024 and 2048, the
        // negative codes take bits 4096 to 262144, and unknown codes give 0, which sets no bit.
        switch (keyCode) {
            case -7:
                return 131072;
            case -6:
                return 262144;
            case -5:
                return 65536;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 32768;
            case -1:
                return 16384;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    private static void resetPointer() {
        // Press, drag and release data and the held and clicked key bits are cleared only when a
        // release is pending; the current pointer position is always cleared.
        if (pendingRelease) {
            dragX = -1;
            dragY = -1;
            releaseX = -1;
            releaseY = -1;
            pressX = -1;
            pressY = -1;
            keysClicked = 0;
            keysHeld = 0;
            pendingRelease = false;
        }
        pointerX = -1;
        pointerY = -1;
    }

    protected final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        pressX = x;
        pressY = y;
    }

    protected final void pointerReleased(int x, int y) {
        if (logLevel == 0) {
            System.out.println("pointerReleased....");
        }
        pointerX = -1;
        pointerY = -1;
        pendingRelease = true;
        releaseX = x;
        releaseY = y;
        hasReleased = true;
    }

    protected final void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
        // A drag is recorded only after a press has set pressX.
        if (pressX != -1) {
            dragX = x;
            dragY = y;
        }
    }

    static boolean isPointerIn(int x, int y, int width, int height) {
        // Strict bounds leave out the edges: x 10 with width 20 matches pointer x 11 to 29 only,
        // and -1 never matches a box starting at 0 or above.
        return pointerX > x && pointerX < x + width && pointerY > y && pointerY < y + height;
    }

    private static boolean isReleasedIn(int x, int y, int width, int height) {
        boolean inside = false;
        // False until a release has been recorded.
        if (hasReleased) {
            inside = releaseX > x && releaseX < x + width && releaseY > y && releaseY < y + height;
        }
        return inside;
    }

    private static void fillTriangle(Graphics target, int x1, int y1, int x2, int y2, int x3, int y3) {
        target.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    private static void setClip(Graphics target, int x, int y, int width, int height) {
        target.setClip(x, y, width, height);
        target.clipRect(x, y, width, height);
    }

    // Fills a rectangle with the color at the given opacity in percent
    static void fillAlphaRect(Graphics target, int color, int x, int y, int width, int height, int opacity) {
        // Opacity is clamped to 0 to 100, then mapped to alpha: 50 gives 127.
        if (opacity > 100) {
            opacity = 100;
        } else if (opacity < 0) {
            opacity = 0;
        }
        // The alpha is ORed over color, so color must fit in 24 bits.
        int argb = opacity * 255 / 100 << 24 | color;
        if (width != 0 && height != 0) {
            // Full opacity takes the plain fillRect path and restores the previous color
            // afterwards.
            if (argb >>> 24 == 255) {
                int oldColor = target.getColor();
                target.setColor(argb);
                target.fillRect(x, y, width, height);
                target.setColor(oldColor);
                return;
            }
            // Zero alpha draws nothing.
            if (argb >>> 24 > 0) {
                int[] pixels = Font.pixelBuffer;
                // Fills as many full rows as Font.pixelBuffer holds and draws the box in strips;
                // with a 4800-pixel buffer and width 240 that is 20 rows, so height 50 draws 20,
                // 20 and 10; width must not exceed the buffer length or no row fits.
                int rowsPerBlock = pixels.length / width;
                for (int pixel = 0; pixel < width * rowsPerBlock; pixel++) {
                    pixels[pixel] = argb;
                }
                int rows;
                for (int row = y; row < y + height; row += rows) {
                    if (height + y - row < rowsPerBlock) {
                        rows = height + y - row;
                    } else {
                        rows = rowsPerBlock;
                    }
                    target.drawRGB(pixels, 0, width, x, row, width, rows, false);
                }
            }
        }
    }

    // Outline of a box 87 pixels wide with cut corners
    private static void drawButtonFrame(Graphics target, int color, int x, int y, int width, int height) {
        target.setColor(color);
        // Top and bottom run from x+1 to x+85 and the sides skip their end pixels, so the four
        // corner pixels stay empty.
        target.drawLine(x + 1, y, x + 87 - 2, y);
        target.drawLine(x + 1, y + height - 1, x + 87 - 2, y + height - 1);
        target.drawLine(x, y + 1, x, y + height - 2);
        target.drawLine(x + 87 - 1, y + 1, x + 87 - 1, y + height - 2);
    }

    static Image createPanelImage(int width, int height) {
        return Image.createImage(196, 73);
    }

    // Draws a pentagon whose corners are scaled by the five stats
    private static void drawStatPentagon(byte[] stats, int mode, int centerX, int centerY, int color) {
        // Stats 0 to 4 push the top, left, bottom left, bottom right and right corners out from
        // the center; stat 10 puts the top 40 pixels up, bottom right at (+23, +32) and right at
        // (+32, -12).
        int bottomRightX = centerX + 20 * stats[3] * 59 / 500;
        int bottomRightY = centerY + 20 * stats[3] * 81 / 500;
        int bottomLeftX = centerX - 20 * stats[2] * 59 / 500;
        int bottomLeftY = centerY + 20 * stats[2] * 81 / 500;
        int topX = centerX;
        int topY = centerY - 20 * stats[0] / 5;
        int rightX = centerX + 20 * stats[4] * 81 / 500;
        int rightY = centerY - 20 * stats[4] * 30 / 500;
        int leftX = centerX - 20 * stats[1] * 81 / 500;
        int leftY = centerY - 20 * stats[1] * 30 / 500;
        // Only for this one color are the inner triangles filled in grey, fanning out from the
        // bottom right corner, before the outline is drawn.
        if (1613039 == color) {
            graphics.setColor(131, 131, 131);
            fillTriangle(graphics, bottomRightX, bottomRightY, rightX, rightY, topX, topY);
            fillTriangle(graphics, bottomRightX, bottomRightY, topX, topY, leftX, leftY);
            fillTriangle(graphics, bottomRightX, bottomRightY, leftX, leftY, bottomLeftX, bottomLeftY);
        }
        graphics.setColor(color);
        graphics.drawLine(bottomRightX, bottomRightY, rightX, rightY);
        graphics.drawLine(rightX, rightY, topX, topY);
        graphics.drawLine(topX, topY, leftX, leftY);
        graphics.drawLine(leftX, leftY, bottomLeftX, bottomLeftY);
        graphics.drawLine(bottomLeftX, bottomLeftY, bottomRightX, bottomRightY);
    }

    static void initMarkers() {
        if (markerSheet == null) {
            // The sheet is loaded once and kept, but both sprites are rebuilt on every call.
            markerSheet = loadFont("/s0", false, 6, false);
        }
        markerSelected = new Sprite(markerSheet, 1, 0);
        markerNormal = new Sprite(markerSheet, 0, 0);
        // Markers show only when settings[4] is 0.
        markersEnabled = settings[4] == 0;
    }

    // Shows the marker above the entity for four frames
    static void drawMarker(Entity entity, boolean selected) {
        if (entity.markerVisible && markersEnabled) {
            Sprite marker = markerNormal;
            if (selected) {
                marker = markerSelected;
            }
            // The timer counts before drawing, so a marker starting at 0 is drawn on four calls,
            // the last one also hiding it; with markers disabled the timer never advances.
            entity.markerTimer++;
            if (entity.markerTimer >= 4) {
                entity.markerTimer = 0;
                entity.markerVisible = false;
            }
            // Drawn 8 pixels above the entity position.
            marker.draw(entity.position[0], entity.position[1] - 8);
        }
    }
}
