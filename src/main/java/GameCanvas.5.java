/*
 * Runs a staged loading sequence, keeps a stack of screen states, and turns raw key events into
 * bit masks. Screen changes go through setStackTop, pushValue and popValue: each clears the key
 * masks, flags a redraw and calls handleEvent with 0 for the state being entered or 3 for the
 * state being left. resetScreen sets menuTransition to 0, and repeated loadStep calls then run one
 * numbered stage each. The stages read packs through loadPack, readPackEntry and closePack and
 * fill the shared static fields with renderers, sprites, strings, tables and sound data.
 * keyPressed and keyReleased write into static masks that clearKeyState zeroes.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    
    private static int bgColor = 3350455;
    private static int baseSpeed = 50;
    private static int[] buttonWidths = {50, 30, 30, 63, 50};
    
    private static int[] actionKeysA = {265, 273};
    private static int[] actionKeysB = {266, 275};
    private static int[] actionKeysC = {267, 277};
    private static int[] actionKeysD = {268, 279};
    private static int[] actionKeysE = {269, 281};
    private static int[] actionKeysF = {270, 282};
    
    private static String[] labels;
    private static byte[] byteData; 
    private static short[] shortTable; 
    private static String[] labels2 = null;
    private static String[] descriptions = null;
    private static String[] keyNames;
    private static String[] menuHints;
    
    static byte[][] byteGridA; 
    static byte[][] biasTable; 
    static byte[][] byteGridC; 
    static byte[][] bossData; 
    static byte[] byteBuffer; 
    private static String[] labels3;
    private static byte[][] byteGridE;
    
    public static boolean slideDone;
    
    static Graphics screenGraphics;
    
    static int[] colorTable;
    
    private static Sprite activePanel;
    private static Sprite emptySprite;
    private static Sprite infoPanel;
    private static Sprite backgroundSprite;
    
    public static boolean running;
    private static Thread gameThread;
    
    static TextRenderer font;
    private static TextRenderer bigFont;
    static TextRenderer bottomSprite;
    static TextRenderer fontHud;
    static TextRenderer textFont;
    static TextRenderer fontInfo;
    private static TextRenderer iconSprite;
    static TextRenderer fontLabel;
    static TextRenderer bgSprite;
    private static TextRenderer cursorSprite;
    static TextRenderer fontTiny;
    static TextRenderer barFont;
    static TextRenderer fontBold;
    static TextRenderer arrowSprite;
    private static TextRenderer cursorSprite2;
    
    public static long startTime;
    
    static GameState gameState;
    
    static LevelData levelData; 
    static int[] levelIndex;
    
    private static String[][] descriptions2;
    static int[] settings;
    private static String[][] hudLabels;
    
    public static int coinCount;
    public static int lives;
    public static int bonus;
    public static int level;
    public static int combo;
    public static int energy;
    
    private static Object[] objectPool;
    private static byte[] byteScratch;
    private static final Random random;
    private static int hitX;
    
    private static byte[][] packEntries;
    // Stack of screen states; cursorMode is the index of its top
    private static int[] frameCounts;
    
    /**
     * Starts at 0, so frameCounts[0] is the bottom slot that setStackTop overwrites; pushValue
     * raises it before writing, and popValue lowers it after clearing the old slot.
     */
    private static int cursorMode;
    
    /**
     * Stage number for loadStep: resetScreen sets it to 0 and each loadStep call raises it by one,
     * so stage 0 runs first and falls to the default case.
     */
    static int menuTransition;
    private static byte[] imageLeft;
    
    private static int currentScreen;
    /**
     * Chooses between load paths: when set, stage 1 skips painting the background, stage 5 also
     * loads barSprite, and stage 22 skips iconFont.
     */
    private static boolean loadingActive;
    
    private static int[] cells;
    private static TextRenderer backgroundSprite2;
    /**
     * When set, stage 1 drops backgroundSprite2 once it has been painted into backBuffer, so only
     * the painted copy stays.
     */
    private static boolean discardFlag;
    
    /**
     * Bits of keys pressed since the last clearKeyState; keyPressed sets a bit only if that key
     * was not already held.
     */
    static int keyState;
    /**
     * Bits of keys currently counted as held; in the shown code only keyPressed sets them and only
     * clearKeyState zeroes them.
     */
    static int cursorX;
    /**
     * Bits of every key released since the last clearKeyState, whether or not its press was
     * recorded.
     */
    private static int clearMask;
    /**
     * Bits of keys released while their bit was in cursorX, i.e. a full press-and-release since
     * the last clear.
     */
    static int actionCount;
    
    /**
     * Stage 3 treats a null slot 0 or 1 as "string table not loaded yet" and loads that table from
     * the /st pack.
     */
    private static byte[][] rawData;
    
    private static int[] countdownDigits;
    
    /**
     * Off-screen 128 by 116 image that stage 1 paints the background into; it is created only when
     * null and set back to null by freeScreenResources.
     */
    private static Image backBuffer;
    
    static TextRenderer helpFont;
    static TextRenderer[] screenArray;
    
    private static int[][] gridData;
    static boolean endFlag;
    
    /**
     * Added to 147 to pick the string that replaces description 11 when endFlag is set.
     */
    private static byte bonusOffset;
    
    private static short[] itemPrices;
    private static short[] itemCosts;
    
    private static TextRenderer barSprite;
    
    private static Sprite cursorAnim;
    
    private static TextRenderer[] buttonSprites;
    private static byte[] stageData;
    
    private static Sprite buttonAnimA;
    private static Sprite buttonAnimB;
    private static Sprite buttonAnimC;
    
    private static Sprite bottomWidget;
    
    private static Sprite leftArrow;
    
    private static Sprite rightArrow;
    
    private static Sprite layerL;
    
    private static Sprite cursorAnimB;
    
    private static boolean needsRedraw;
    
    private static String[][] hudLabels2;
    
    private static String[][] hudValues;
    
    static TextRenderer iconFont;
    /**
     * Four players, one for each slot in soundData, loopCounts and soundPriorities.
     */
    private static Player[] audioPlayers;
    private static byte[][] soundData;
    
    /**
     * Stage 27 sets every entry to 1 on each pass through that stage.
     */
    private static int[] loopCounts;
    
    /**
     * Stage 27 sets these to 1, 1, 1, 2 for slots 0 to 3.
     */
    private static int[] soundPriorities;

    /**
     * resetScreen sets this to -1 at the start of every screen change.
     */
    private static int queuedSound;
    
    // Set once the sound data has been read from the pack
    private static boolean soundLoaded;
    /**
     * freeScreenResources passes each entry to releaseSound, so this lists the sounds to free when
     * large resources are dropped.
     */
    private static int[] releasedSounds;

    /** Replaces the whole state stack with a single state. */
    private static void setStackTop(int value) {
        // The old top gets exit event 3 before the stack collapses to one slot, and the new state
        // gets entry event 0 after it is stored; states below the old top get no exit event.
        // Example: stack [11, 40] with cursorMode 1 sends handleEvent(40, 3), then stores value in
        // slot 0.
        needsRedraw = true;
        clearKeyState();
        handleEvent(frameCounts[cursorMode], 3);
        cursorMode = 0;
        frameCounts[0] = value;
        handleEvent(value, 0);
    }

    /**
     * Adds a state on top; the state beneath gets no exit event and becomes the top again after
     * popValue.
     */
    private static void pushValue(int value) {
        needsRedraw = true;
        clearKeyState();
        frameCounts[++cursorMode] = value;
        handleEvent(value, 0);
    }
    
    /** Removes the top state from the stack. */
    private static void popValue() {
        needsRedraw = true;
        clearKeyState();
        // Only the leaving state gets an event; the state that becomes the top again gets no entry
        // event.
        handleEvent(frameCounts[cursorMode], 3);
        // Post-decrement: -1 is written into the old top slot, then cursorMode drops by one.
        frameCounts[cursorMode--] = -1;
    }
    
    /** Returns the state on top of the stack. */
    static int peekValue() {
        return frameCounts[cursorMode];
    }

    /** 
     *  Draws text centred near the top of the screen
     */
    private static void drawCaption(String text) {
        // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so x 64 is the centre of the
        // 128-pixel-wide area that the other drawing code also uses.
        textFont.drawString(screenGraphics, text, 64, 20, 17, 0x74);
    }

    /**
     * Starts a change of screen and restarts staged loading. A negative screen keeps currentScreen
     * and the stack unchanged. Otherwise the stack is reduced to state 11, which loadStep holds
     * for at least 3000 ms after startTime.
     */
    static void resetScreen(int screen) {
        queuedSound = -1;
        stopCurrentSound();
        // Resetting to 0 makes the next loadStep calls run every stage again, from the beginning.
        menuTransition = 0;
        if (screen >= 0) {
            currentScreen = screen;
            setStackTop(11);
        }
        scrollScreen(2);
        collectGarbage();
        // These screens, and screen 6 below, first free large resources through freeScreenResources
        // before loading starts again.
        if (screen == 23 || screen == 20 || screen == 40) {
            freeScreenResources();
            backBuffer = null;
        }
        if (screen == 6) {
            freeScreenResources();
        }
    }

    /**
     * Builds a TextRenderer from one pack entry. A non-null packName opens that pack first; null
     * reads from the pack already open. With decode set, the pack is closed after the read, which
     * suits single-entry loads. Otherwise the pack stays open for further reads.
     */
    static TextRenderer loadSprite(String packName, boolean filterSwap, int index, boolean decode, int offset) {
        if (packName != null) {
            loadPack(packName, filterSwap);
        }
        byte[] data = readPackEntry(index, false, null);
        if (decode) {
            closePack();
        } else if (index >= 0 && index < hitX - 1 && packEntries != null) {
            packEntries[index] = null;
        }
        TextRenderer sprite;
        (sprite = new TextRenderer()).load(data, 0);
        return sprite;
    }

    static TextRenderer loadSprite(String packName, boolean filterSwap, int index, boolean decode) {
        return loadSprite(packName, false, index, decode, -1);
    }

    static TextRenderer loadSprite(String packName, boolean filterSwap, int index, boolean decode, boolean fixTransparency) {
        return loadSprite(packName, false, index, decode, -1, fixTransparency);
    }

    /**
     * When fixTransparency is set, buildCache runs with 0, 0, -1, -1 before releaseSource, so the
     * cache is built while the source data is still present.
     */
    static TextRenderer loadSprite(String packName, boolean filterSwap, int index, boolean decode, int offset, boolean fixTransparency) {
        TextRenderer sprite = loadSprite(packName, filterSwap, index, decode, offset);
        if (fixTransparency) {
            sprite.buildCache(0, 0, -1, -1);
            sprite.releaseSource();
        }
        return sprite;
    }

    /** Runs one step of the staged resource loading; returns the progress in percent, or -1 when loading is finished. */
    private static int loadStep() {
        // Each case is one stage. Numbers with no case fall to the default case, which only
        // collects garbage, so the stages need not be consecutive.
        switch (menuTransition) {
            case 1: {
                // Stage 1 resets the TextRenderer cache before any renderer for this load is
                // created; stage 28 later calls completeCache on it.
                TextRenderer.clearCache();
                TextRenderer.initCache();
                // Paints entry 1 of /it into backBuffer; palette 1 is used unless the top state is
                // 62.
                if (!loadingActive && !loadingActive) {
                    if (backBuffer == null) {
                        backBuffer = Image.createImage(128, 116);
                    }
                    backgroundSprite2 = loadSprite("/it", false, 1, true);
                    if (frameCounts[cursorMode] != 62) {
                        backgroundSprite2.setPalette(1);
                    }
                    backgroundSprite2.paint(backBuffer.getGraphics(), 0, 0, 0, 0);
                    if (discardFlag) {
                        backgroundSprite2 = null;
                    }
                }
                TextRenderer overlay;
                // State 62 also paints entry 2 of /it over the same buffer.
                if (frameCounts[cursorMode] == 62) {
                    overlay = loadSprite("/it", false, 2, true);
                    overlay.paint(backBuffer.getGraphics(), 0, 0, 0, 0);
                }
                barFont = loadSprite("/d1", false, 3, false, false);
                break;
            }
            case 2: {
                // Stage 2 loads the seven screen frame sets and the help font only when either is
                // missing; clearStageCache sets both to null so this runs again.
                if (screenArray == null || helpFont == null) {
                    screenArray = new TextRenderer[7];
                    loadPack("/s1", false);
                    for (int i = 0; i < 7; i++) {
                        screenArray[i] = new TextRenderer();
                        screenArray[i].loadFrames(readPackEntry(i + 0, false, null), 0);
                    }
                    helpFont = new TextRenderer();
                    helpFont.load(readPackEntry(7, false, null), 0);
                    closePack();
                }

                // Entries 3 and 4 of /it are read once, and every decodeArray call below reads
                // from them. In each call the first argument equals the number of dimensions of
                // the cast type, and the fourth gives the element type: 0 byte, 1 short, 2 int.
                loadPack("/it", false);
                byte[] idx = readPackEntry(3, false, null);
                byte[] buf = readPackEntry(4, false, null);
                int[][] grid;
                // The decoded int grid is flattened to ints, and convertArray with type 0 turns
                // the result into the byte array stored in stageData.
                stageData = (byte[])GameCanvas.convertArray(GameCanvas.flattenToInts((Object) (grid = (int[][])GameCanvas.decodeArray(2, 190, 187, 2, buf, idx))), 0);
                shortTable = (short[])GameCanvas.decodeArray(1, 377, 374, 1, buf, idx);
                
                GameCanvas.decodeArray(1, 388, 385, 0, buf, idx);
                GameCanvas.decodeArray(1, 399, 396, 0, buf, idx);
                GameCanvas.byteData = (byte[])GameCanvas.decodeArray(1, 410, 407, 0, buf, idx);
                GameCanvas.decodeArray(1, 421, 418, 0, buf, idx);
                GameCanvas.byteGridA = (byte[][])GameCanvas.decodeArray(2, 432, 429, 0, buf, idx);
                
                GameCanvas.biasTable = (byte[][])GameCanvas.decodeArray(2, 611, 608, 0, buf, idx);                
                GameCanvas.byteGridC = (byte[][])GameCanvas.decodeArray(2, 790, 787, 0, buf, idx);
                
                GameCanvas.bossData = (byte[][])GameCanvas.decodeArray(2, 817, 814, 0, buf, idx);
                GameCanvas.byteBuffer = (byte[])GameCanvas.decodeArray(1, 844, 841, 0, buf, idx);
                GameCanvas.byteGridE = (byte[][])GameCanvas.decodeArray(2, 855, 852, 0, buf, idx);
                
                GameCanvas.gridData = (int[][])GameCanvas.decodeArray(2, 882, 879, 2, buf, idx);
                GameCanvas.itemPrices = (short[])GameCanvas.decodeArray(1, 968, 965, 1, buf, idx);
                
                GameCanvas.itemCosts = (short[])GameCanvas.decodeArray(1, 979, 976, 1, buf, idx);
                GameTables.bytes990 = (byte[])GameCanvas.decodeArray(1, 990, 987, 0, buf, idx);
                GameTables.ints1001 = (int[])GameCanvas.decodeArray(1, 1001, 998, 2, buf, idx);
                GameTables.shorts1012 = (short[])GameCanvas.decodeArray(1, 1012, 1009, 1, buf, idx);
                GameTables.shorts1023 = (short[])GameCanvas.decodeArray(1, 1023, 1020, 1, buf, idx);
                GameTables.bytes1034 = (byte[])GameCanvas.decodeArray(1, 1034, 1031, 0, buf, idx);
                GameTables.ints1045 = (int[])GameCanvas.decodeArray(1, 1045, 1042, 2, buf, idx);
                GameTables.shorts1056 = (short[])GameCanvas.decodeArray(1, 1056, 1053, 1, buf, idx);
                GameTables.shorts1067 = (short[])GameCanvas.decodeArray(1, 1067, 1064, 1, buf, idx);
                GameTables.ints1078 = (int[])GameCanvas.decodeArray(1, 1078, 1075, 2, buf, idx);
                GameTables.shorts1089 = (short[])GameCanvas.decodeArray(1, 1089, 1086, 1, buf, idx);
                GameTables.shorts1100 = (short[])GameCanvas.decodeArray(1, 1100, 1097, 1, buf, idx);
                GameTables.bytes1111 = (byte[])GameCanvas.decodeArray(1, 1111, 1108, 0, buf, idx);
                GameTables.bytes1122 = (byte[])GameCanvas.decodeArray(1, 1122, 1119, 0, buf, idx);
                GameTables.bytes1133 = (byte[])GameCanvas.decodeArray(1, 1133, 1130, 0, buf, idx);
                GameTables.bytes1144 = (byte[])GameCanvas.decodeArray(1, 1144, 1141, 0, buf, idx);
                GameTables.bytes1155 = (byte[])GameCanvas.decodeArray(1, 1155, 1152, 0, buf, idx);
                GameTables.bytes1166 = (byte[])GameCanvas.decodeArray(1, 1166, 1163, 0, buf, idx);
                GameCanvas.decodeArray(1, 1177, 1174, 0, buf, idx);
                GameTables.shorts1188 = (short[])GameCanvas.decodeArray(1, 1188, 1185, 1, buf, idx);
                GameTables.shorts1199 = (short[])GameCanvas.decodeArray(1, 1199, 1196, 1, buf, idx);
                GameTables.shorts1210 = (short[])GameCanvas.decodeArray(1, 1210, 1207, 1, buf, idx);
                GameTables.byteRows1221 = (byte[][])GameCanvas.decodeArray(2, 1221, 1218, 0, buf, idx);
                GameTables.shorts1264 = (short[])GameCanvas.decodeArray(1, 1264, 1261, 1, buf, idx);
                GameTables.shorts1275 = (short[])GameCanvas.decodeArray(1, 1275, 1272, 1, buf, idx);
                GameTables.shorts1286 = (short[])GameCanvas.decodeArray(1, 1286, 1283, 1, buf, idx);
                GameTables.shorts1297 = (short[])GameCanvas.decodeArray(1, 1297, 1294, 1, buf, idx);
                GameTables.shorts1308 = (short[])GameCanvas.decodeArray(1, 1308, 1305, 1, buf, idx);
                GameTables.byteRows1319 = (byte[][])GameCanvas.decodeArray(2, 1319, 1316, 0, buf, idx);
                GameTables.byteRows1402 = (byte[][])GameCanvas.decodeArray(2, 1402, 1399, 0, buf, idx);
                GameTables.byteRows1485 = (byte[][])GameCanvas.decodeArray(2, 1485, 1482, 0, buf, idx);
                GameTables.bytes1520 = (byte[])GameCanvas.decodeArray(1, 1520, 1517, 0, buf, idx);
                GameTables.byteSets1531 = (byte[][][][])GameCanvas.decodeArray(4, 1531, 1528, 0, buf, idx);
                GameTables.shortRows2174 = (short[][])GameCanvas.decodeArray(2, 2174, 2171, 1, buf, idx);
                GameTables.byteRows2209 = (byte[][])GameCanvas.decodeArray(2, 2209, 2206, 0, buf, idx);
                GameTables.byteRows2244 = (byte[][])GameCanvas.decodeArray(2, 2244, 2241, 0, buf, idx);
                GameTables.byteBlocks2323 = (byte[][][])GameCanvas.decodeArray(3, 2323, 2320, 0, buf, idx);
                GameState.byteRows2454 = (byte[][])GameCanvas.decodeArray(2, 2454, 2451, 0, buf, idx);
                GameState.bytes2497 = (byte[])GameCanvas.decodeArray(1, 2497, 2494, 0, buf, idx);
                // The pack stays open until every table has been decoded from buf and idx.
                GameCanvas.closePack();
                AppContext.init(GloftWI08.instance);
                String igeUrl = GloftWI08.instance.getAppProperty("URL-IGE");
                if (igeUrl != null) {
                    igeUrl = igeUrl.trim();
                    if (igeUrl.compareTo("0") != 0 && igeUrl.toUpperCase().compareTo("DEL") != 0) {
                        igeUrl.toLowerCase().startsWith("http://");
                    }
                }
                break;
            }
            case 3: {
                // Strings come in two tables: table 0 from entries 0 and 1 and table 1 from
                // entries 2 and 3. Each table is loaded only when its rawData slot is empty.
                loadPack("/st", false);
                if (rawData[0] == null) {
                    GameCanvas.loadStrings(0, GameCanvas.readPackEntry(0, false, null), GameCanvas.readPackEntry(1, false, null));
                    keyNames = GameCanvas.getStrings(0, 40, 54);
                    menuHints = GameCanvas.getStrings(0, 55, 69);
                }
                if (GameCanvas.rawData[1] == null) {
                    GameCanvas.loadStrings(1, GameCanvas.readPackEntry(2, false, null), GameCanvas.readPackEntry(3, false, null));
                    cells = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
                    labels = GameCanvas.getStrings(1, 41, 50);
                    labels2 = GameCanvas.getStrings(1, 56, 77);
                    descriptions = GameCanvas.getStrings(1, 80, 101);
                    labels3 = GameCanvas.getStrings(1, 103, 107);

                    if (GameCanvas.endFlag) {
                        // Example: with bonusOffset 2, description 11 becomes string 149 of table
                        // 1.
                        GameCanvas.descriptions[11] = GameCanvas.getString(1, 147 + GameCanvas.bonusOffset);
                    }
                    // Insertion sort of the labels, carrying the index table along
                    for (int i = 0; i < GameCanvas.labels.length; i++) {
                        // Each label moves left while the label before it compares greater, and
                        // cells is swapped in the same way. As a result cells[k] holds the
                        // original index of the k-th label in sorted order. Example: labels "b",
                        // "a" give cells 1, 0.
                        for (int j = i; j > 0 && GameCanvas.labels[j - 1].compareTo(GameCanvas.labels[j]) > 0; j--) {
                            GameCanvas.swapElements(GameCanvas.cells, j, j - 1);
                            GameCanvas.swapElements(GameCanvas.labels, j, j - 1);
                        }
                    }
                    // Reloading puts labels back in table order, while cells keeps the sorted
                    // order as indexes into it.
                    GameCanvas.labels = GameCanvas.getStrings(1, 41, 50);
                }
                GameCanvas.closePack();

                // Built only once. Rows 1 and 2 hold literal digit strings, and hudValues rows 2
                // and 3 point to the same arrays, so a change to one shows in the other.
                if (GameCanvas.hudLabels2 == null) {
                    GameCanvas.hudLabels2 = new String[5][];
                    GameCanvas.hudLabels2[0] = GameCanvas.getStrings(0, 18, 19);
                    GameCanvas.hudLabels2[1] = new String[5];
                    GameCanvas.hudLabels2[2] = new String[2];
                    GameCanvas.hudLabels2[3] = GameCanvas.getStrings(1, 125, 127);
                    GameCanvas.hudLabels2[4] = GameCanvas.getStrings(1, 136, 137);
                    GameCanvas.hudLabels2[1][0] = "2";
                    GameCanvas.hudLabels2[1][1] = "3";
                    GameCanvas.hudLabels2[1][2] = "4";
                    GameCanvas.hudLabels2[1][3] = "5";
                    GameCanvas.hudLabels2[1][4] = "6";
                    GameCanvas.hudLabels2[2][0] = "1";
                    GameCanvas.hudLabels2[2][1] = "3";
                }
                if (GameCanvas.hudValues == null) {
                    GameCanvas.hudValues = new String[5][];
                    GameCanvas.hudValues[0] = GameCanvas.getStrings(1, 118, 119);
                    GameCanvas.hudValues[1] = GameCanvas.getStrings(1, 125, 127);
                    GameCanvas.hudValues[2] = GameCanvas.hudLabels2[1];
                    GameCanvas.hudValues[3] = GameCanvas.hudLabels2[2];
                    GameCanvas.hudValues[4] = GameCanvas.getStrings(1, 129, 131);
                }
                break;
            }
            case 5: {
                GameCanvas.loadPack("/d1", false);
                // bgSprite is kept across loads; the other renderers in this stage are replaced on
                // every pass.
                if (GameCanvas.bgSprite == null) {
                    GameCanvas.bgSprite = GameCanvas.loadSprite(null, false, 0, false, 2);
                }
                GameCanvas.cursorSprite = GameCanvas.loadSprite(null, false, 1, false, true);
                GameCanvas.fontTiny = GameCanvas.loadSprite(null, false, 2, false, true);
                GameCanvas.arrowSprite = GameCanvas.loadSprite(null, false, 4, false);
                GameCanvas.closePack();
                if (GameCanvas.loadingActive) {
                    GameCanvas.barSprite = GameCanvas.loadSprite("/d2", false, 0, true, true);
                    GameCanvas.closePack();
                }
                // The Sprite wrappers need barFont from stage 1 and the renderers just loaded in
                // this stage, so stage 1 has to run before stage 5.
                GameCanvas.cursorAnim = new Sprite(barFont, 0, 0);
                GameCanvas.leftArrow = new Sprite(GameCanvas.arrowSprite, 32, 0);
                GameCanvas.rightArrow = new Sprite(GameCanvas.arrowSprite, 33, 0);
                GameCanvas.leftArrow.setAnim(0, false);
                GameCanvas.rightArrow.setAnim(1, false);
                GameCanvas.buttonAnimC = new Sprite(GameCanvas.bgSprite, 4, 0);
                GameCanvas.bottomWidget = new Sprite(GameCanvas.bgSprite, 5, 0);
                GameCanvas.buttonAnimA = new Sprite(GameCanvas.cursorSprite, 2, 0);
                GameCanvas.buttonAnimB = new Sprite(GameCanvas.cursorSprite, 3, 0);
                GameCanvas.cursorAnimB = new Sprite(barFont, 5, 0);
                // fontBold and layerL are created together, and only the first time.
                if (GameCanvas.fontBold == null) {
                    GameCanvas.fontBold = GameCanvas.loadSprite("/s8", false, 4, true, false);
                    GameCanvas.layerL = new Sprite(GameCanvas.fontBold, 4, 0);
                }
                break;
            }
            case 9: {
                // font has to load before fontHud, because fontHud reuses font.mapData from entry
                // 2; iconSprite and fontLabel likewise share entry 3.
                loadPack("/ft", true);
                if (GameCanvas.font == null) {
                    GameCanvas.font = loadSprite(null, false, 4, false, 3);
                    GameCanvas.font.mapData = readPackEntry(2, false, null);
                    GameCanvas.font.initMap();
                }
                if (GameCanvas.fontHud == null) {
                    GameCanvas.fontHud = loadSprite(null, false, 5, false, 2);
                    GameCanvas.fontHud.mapData = GameCanvas.font.mapData;
                    GameCanvas.fontHud.initMap();
                }
                // bigFont, bottomSprite and textFont are aliases of the renderers loaded here, not
                // separate copies.
                GameCanvas.bigFont = GameCanvas.font;
                GameCanvas.bottomSprite = GameCanvas.fontHud;
                if (GameCanvas.fontInfo == null) {
                    GameCanvas.fontInfo = loadSprite(null, false, 6, false);
                    GameCanvas.fontInfo.mapData = readPackEntry(1, false, null);
                    GameCanvas.fontInfo.initMap();
                    // fontInfo's line height is set to its reported height plus 3.
                    GameCanvas.fontInfo.setLineHeight(GameCanvas.fontInfo.getLineHeight() + 3);
                }
                GameCanvas.textFont = GameCanvas.fontInfo;
                if (GameCanvas.iconSprite == null) {
                    GameCanvas.iconSprite = loadSprite(null, false, 7, false);
                    GameCanvas.iconSprite.mapData = readPackEntry(3, false, null);
                }
                if (GameCanvas.fontLabel == null) {
                    GameCanvas.fontLabel = loadSprite(null, false, 8, false);
                    GameCanvas.fontLabel.mapData = GameCanvas.iconSprite.mapData;
                }
                
                // bottomSprite is the same object as fontHud, so fontHud is the renderer that gets
                // palette 0.
                GameCanvas.bottomSprite.setPalette(0);
                GameCanvas.closePack();
                break;
            }

            case 15:
                break;

            case 17:
                descriptions2 = new String[5][];
                descriptions2[0] = GameCanvas.getStrings(1, 118, 119);
                descriptions2[1] = GameCanvas.getStrings(1, 125, 127);
                descriptions2[2] = new String[5];
                for (int i = 2; i <= 6; i++) {
                    descriptions2[2][i - 2] = String.valueOf(i);
                }
                descriptions2[3] = new String[2];
                // The loop runs for i = 1 and i = 3 and stores them at i / 2, giving "1" in slot 0
                // and "3" in slot 1.
                for (int i = 1; i <= 3; i += 2) {
                    descriptions2[3][i / 2] = String.valueOf(i);
                }
                descriptions2[4] = GameCanvas.getStrings(1, 129, 131);
                // Rows 1 to 3 share arrays with descriptions2 instead of copying them.
                hudLabels = new String[5][];
                hudLabels[0] = GameCanvas.getStrings(0, 18, 19);
                hudLabels[1] = descriptions2[2];
                hudLabels[2] = descriptions2[3];
                hudLabels[3] = descriptions2[1];
                hudLabels[4] = GameCanvas.getStrings(1, 136, 137);
                break;
            case 11:
            case 13:
            case 23:
                break;
            case 19:
                GameCanvas.loadPack("/d2", false);
                GameCanvas.buttonSprites = new TextRenderer[6];
                for (int i = 0; i < 6; i++) {
                    // The six button renderers come from entries 1 to 6 of /d2.
                    GameCanvas.buttonSprites[i] = GameCanvas.loadSprite(null, false, i + 1, false);
                }
                GameCanvas.closePack();
                break;

            case 21:
                break;
            case 27: {
                // The arrays are allocated only while no sound data has loaded, so a repeated pass
                // reads only the slots that are still null.
                if (!GameCanvas.soundLoaded) {
                    GameCanvas.audioPlayers = new Player[4];
                    GameCanvas.soundData = new byte[4][];
                }
                GameCanvas.loadPack("/m0", true);
                try {
                    for (int i = 0; i < 4; i++) {
                        if (GameCanvas.soundData[i] == null) {
                            byte[] data = GameCanvas.readPackEntry(i, false, null);
                            GameCanvas.soundData[i] = data;
                        }
                    }
                    GameCanvas.soundLoaded = true;
                } catch (Exception e) {
                    GameCanvas.soundLoaded = false;
                } finally {
                    GameCanvas.closePack();
                }
                // Loop counts and priorities are reset on every pass, even when the sound data was
                // already loaded.
                GameCanvas.loopCounts = new int[4];
                GameCanvas.soundPriorities = new int[4];
                for (int i = 0; i < 4; i++) {
                    GameCanvas.loopCounts[i] = 1;
                    GameCanvas.soundPriorities[i] = 2;
                }
                GameCanvas.soundPriorities[0] = 1;
                GameCanvas.soundPriorities[1] = 1;
                GameCanvas.soundPriorities[2] = 1;
                break;
            }

            case 22:
                if (!GameCanvas.loadingActive) {
                    GameCanvas.iconFont = GameCanvas.loadSprite("/s8", false, 3, true, 0);
                }
                break;
            case 25:
                GameCanvas.initHud();
                break;
            case 28:
                // Stage 28 runs only when a call arrives with menuTransition at 28, for example
                // while the state-11 hold below returns a percentage after stage 27.
                TextRenderer.completeCache();
                break;
            default:
                GameCanvas.collectGarbage();
                break;
        }
        // Example: after stage 13 the count is 14, giving 14 * 100 / 28 = 50. After stage 27 the
        // count is 28 and -1 is returned, unless state 11 is on top and at most 3000 ms have
        // passed since startTime. During that hold the percentage keeps rising past 100, for
        // example 29 gives 103.
        if (++GameCanvas.menuTransition < 28 || GameCanvas.frameCounts[GameCanvas.cursorMode] == 11 && System.currentTimeMillis() - GameCanvas.startTime <= 3000L) {
            return GameCanvas.menuTransition * 100 / 28;
        }
        return -1;
    }

    static void clearStageCache() {
        // Setting either field to null makes stage 2 reload both on the next load.
        screenArray = null;
        helpFont = null;
    }

    /**
     * Drops the renderers, sprites, string table 1 and sounds that a screen change rebuilds, and
     * collects garbage last so the nulled objects can be reclaimed. bigFont is only an alias of
     * font, so font stays loaded and stage 9 sets the alias again.
     */
    private static void freeScreenResources() {
        TextRenderer.clearCache();
        backBuffer = null;
        iconFont = null;
        descriptions2 = null;
        GameCanvas.unloadStrings(1);
        cursorSprite2 = null;
        int i = 0;
        while (i < GameCanvas.releasedSounds.length) {
            GameCanvas.releaseSound(GameCanvas.releasedSounds[i]);
            i++;
        }
        buttonSprites = null;
        activePanel = null;
        emptySprite = null;
        infoPanel = null;
        backgroundSprite = null;
        barSprite = null;
        cursorSprite = null;
        bigFont = null;
        cursorAnimB = null;
        cursorAnim = null;
        buttonAnimA = null;
        buttonAnimB = null;
        collectGarbage();
    }

    private static void initHud() {
        // Loads the renderer only once; freeScreenResources sets it to null, so stage 25 rebuilds
        // it after a reset.
        if (cursorSprite2 == null) {
            cursorSprite2 = loadSprite("/s9", false, 1, true);
            cursorSprite2.setStyle(4);

            cursorSprite2.applyTable(GameCanvas.buildTileRow(0), 0, null);
        }
    }

    // Fired when a key is released
    protected final void keyReleased(int keyCode) {
        // Unknown key codes map to 0 and change no mask.
        int mapped = GameCanvas.mapKeyCode(keyCode);
        if ((GameCanvas.cursorX & mapped) != 0) {
            // A release counts as an action only if the matching press was recorded in cursorX.
            GameCanvas.actionCount |= mapped;
        }
        GameCanvas.clearMask |= mapped;
    }

    // Fired when a key is pressed
    protected final void keyPressed(int keyCode) {
        int mapped = GameCanvas.mapKeyCode(keyCode);
        // A key already held adds nothing, so repeated press events for a held key do not set
        // keyState again.
        if ((GameCanvas.cursorX & mapped) == 0) {
            GameCanvas.keyState |= mapped;
            GameCanvas.cursorX |= mapped;
        }
    }

    /**
     * Called on every state change, so no key press or release carries over into the next state.
     */
    static void clearKeyState() {
        GameCanvas.keyState = 0;
        GameCanvas.cursorX = 0;
        GameCanvas.clearMask = 0;
        GameCanvas.actionCount = 0;
    }

    // Function to map key codes to game actions
    private static int mapKeyCode(int keyCode) {
        // The absolute value makes a negative code map to the same bit as its positive form. Digit
        // keys 0 to 9 (codes 48 to 57) map to 1 << n: key 3, code 51, gives 8. Every result is a
        // single distinct bit, so keys can be combined in one mask.
        switch (Math.abs(keyCode)) {
            case 20: {
                return 65536;
            }
            case 21: {
                return 131072;
            }
            case 22: {
                return 262144;
            }
            case 35: {
                return 1024;
            }
            case 42: {
                return 2048;
            }
            case 57: {
                return 512;
            }
            case 55: {
                return 128;
            }
            case 56: {
                return 256;
            }
            case 48: {
                return 1;
            }
            case 49: {
                return 2;
            }
            case 50: {
                return 4;
            }
            case 51: {
                return 8;
            }
            case 52: {
                return 16;
            }
            case 53: {
                return 32;
            }
            case 54: {
                return 64;
            }
            case 1: {
                return 16384;
            }
            case 2: {
                return 4096;
            }
            case 6: {
                return 32768;
            }
            case 5: {
                return 8192;
            }
            default: {
                return 0;
            }
        }
    }

    private static void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    private static void setClipArea(Graphics graphics, int x, int y, int width, int height) {
        // setClip replaces the current clip, then clipRect intersects it with the same rectangle.
        graphics.setClip(x, y, width, height);
        graphics.clipRect(x, y, width, height);
    }

    private static void fillRectColor(Graphics graphics, int color, int x, int y, int width, int height) {
        // An empty rectangle returns before the colour is touched.
        if (width == 0 || height == 0) {
            return;
        }
        int originalColor = graphics.getColor();
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
        // The previous colour is restored, so the caller's Graphics colour is unchanged.
        graphics.setColor(originalColor);
    }

    static void drawFilledRect(Graphics graphics, int color, int x, int y, int width, int height) {
        GameCanvas.fillRectColor(graphics, color, x, y, width, height);
    }

    /**
     * Each edge stops one pixel short of the corners, so the four corner pixels are not painted.
     * Example: x 0 and width 10 draw the top edge from 1 to 8. The colour is left set to color
     * afterwards.
     */
    static void drawFrame(Graphics graphics, int color, int x, int y, int width, int height) {
        graphics.setColor(color);
        graphics.drawLine(x + 1, y, width + x - 2, y);
        graphics.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
        graphics.drawLine(x, y + 1, x, y + height - 2);
        graphics.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
    }
}
