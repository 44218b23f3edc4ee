/*
 * A full-screen MIDP canvas that keeps nearly all game state in static fields, fills its lookup
 * tables in the static initializer, and starts a game thread on itself when constructed. Drawing
 * helpers run in pairs: startTransition arms a counter that updateTransition advances once per
 * call, and resetSlide clears the counters that drawSlideFrame advances. Because the state is
 * static, these calls affect every caller, and each animation continues from wherever the last
 * call left it. drawSlideFrame draws through screenGraphics, so that field must be set before it
 * runs. Smaller helpers reset selection fields or discard the old GameScreen before building a new
 * one and switching state.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Every field except lastRepaint is static, so all instances share one set of game state; the
 * constructor records the most recently built canvas in instance.
 */
public final class GameUtil extends Canvas implements Runnable {
    private static int backgroundColor = 3350455;
    private static int baseSize = 50;
    private static int[] buttonWidths = new int[] { 50, 30, 30, 90, 50 };
    private static int[] itemCounts = new int[] { 1, 1, 1, 1, 1 };
    private static int[] keyCodesA = new int[] { 264, 272 };
    private static int[] frameIdsB = new int[] { 265, 274 };
    private static int[] frameIdsC = new int[] { 266, 276 };
    private static int[] bannerX = new int[] { 267, 278 };
    private static int[] keyCodesE = new int[] { 268, 280 };
    private static int[] bannerY = new int[] { 269, 281 };
    private static int[] backKeys = new int[] { 270, 284 };
    /**
     * itemPrices is set to this same array in the static initializer, not to a copy, so a write
     * through either field shows through the other.
     */
    private static short[] shortTable = new short[] { 251, 77, 499, 244, 65, 83, 239, 82, 223, 83, 299, 101, 258, 84, 115, 235, 231, 54, 322, 60, 260, 67, 249, 67, 327, 53, 258, 81, 260, 76 };
    private static String[] cardNames;
    static byte[] byteBufferA = null;
    static byte[] byteBufferB;
    static short[] shortBuffer;
    static byte[] byteBufferC = null;
    private static String[] descriptions = null;
    static String[] labels = null;
    private static String[] firstNames = null;
    private static String[] footerTexts = null;
    private static byte[] byteBufferE = null;
    static byte[][] attackValues;
    static byte[][] animData;
    static byte[][] nestedBytesC = null;
    static byte[][] animBytes;
    static byte[] byteBufferD = null;
    private static String[] labels2 = null;
    private static byte[][] dialogData = null;
    /**
     * Assigned first in the constructor, before the thread is started, so code running on that
     * thread can already reach it.
     */
    private static GameUtil instance = null;
    /**
     * frameCounter, activeCount and lastKey drive drawSlideFrame: the inward offset of the two
     * lines, the left end of the centre line, and the number of frames drawn. resetSlide sets all
     * three to zero.
     */
    private static int frameCounter = 0;
    private static int activeCount = 0;
    private static int lastKey;
    /**
     * Latched true by drawSlideFrame once the centre line has shrunk away. While it and the
     * caller's flag are both true, drawSlideFrame returns false and draws nothing; a call with the
     * flag false clears it.
     */
    public static boolean isPaused;
    /**
     * drawSlideFrame calls setClip, setColor and drawLine on this field directly, so it must hold
     * a Graphics before any frame is drawn.
     */
    static Graphics screenGraphics;
    static int currentMode;
    static int[] optionValues;
    static int[] colorTable;
    static int[] menuWidths;
    static int[] pixelBuffer;
    private static GameSprite currentMenu;
    private static GameSprite currentMenu2;
    private static GameSprite cancelWidget;
    private static GameSprite bottomPanel;
    public static boolean soundEnabled;
    private static boolean loadingFlag;
    private static Thread gameThread;
    static GameFont smallFont;
    private static GameFont titleFont;
    static GameFont activeSprite;
    static GameFont bannerSprite;
    static GameFont textFont;
    static GameFont buttonText;
    private static GameFont titleSprite;
    static GameFont hintFont;
    private static GameFont backgroundSprite;
    private static GameFont boldFont;
    private static GameFont cursorSprite;
    static GameFont backdrop;
    private static GameFont barRenderer;
    private static Image backgroundImage;
    static GameFont dialogSprite;
    static GameFont arrowSet;
    private static GameFont buttonSprite;
    private static GameFont borderSprite;
    public static long startTime;
    static GameScreen gameState;
    static GameScreen2 battleState;
    static int[] playerLevels;
    private static String[][] labelTextA;
    static int[] levelFlags;
    private static String[][] helpLabels;
    private static GameFont[] buttonSprites;
    public static int credits;
    public static int cursorX3;
    public static int cursorY3;
    public static int previousKey;
    public static int menuStep;
    public static int playerCount;
    public static int focusIndex;
    public static int fourthPick;
    public static int frameCounter2;
    public static int coinCount;
    private static int[] picks;
    /**
     * fadeSteps is both the length of a transition and its running flag: zero means none is
     * active, and updateTransition returns true at once. fadeStep counts the frames already drawn.
     */
    private static int fadeStep;
    static int fadeSteps;
    private static boolean fadeIn;
    private static byte saveMarker;
    private static Object[] objectPool;
    private static byte[] musicData;
    /**
     * Seeded from the clock in the static initializer, so each launch produces a different
     * sequence.
     */
    private static final Random random;
    static int tickCount;
    /**
     * The only per-instance field. It starts at -1, a value System.currentTimeMillis never returns
     * once the clock is set.
     */
    private long lastRepaint = -1L;
    private static boolean loadingDone;
    private static boolean loaded2;
    private static int cursorX;
    private static int cursorY;
    private static int[] packOffsets;
    private static byte[][] frameCache;
    private static InputStream resourceStream;
    private static int nextScreen;
    private static boolean musicOn;
    private static int[] keyStates;
    private static int stateIndex;
    static int loadStep;
    private static int hitCount;
    private static int missCount;
    private static boolean pageDirty;
    static boolean pageReady;
    private static int bonusCount;
    private static int[] itemMap;
    private static byte[] packedData;
    private static GameFont bonusSprite;
    private static boolean dataReady;
    static int keyState;
    static int keyHeldBits;
    private static int keyReleasedMask;
    static int keyReleasedBits;
    private static int pointerX;
    private static int pointerY;
    static int pressX;
    static int pressY;
    static int dragX;
    static int dragY;
    static int offsetX;
    static int offsetY;
    private static boolean pointerUp;
    private static boolean musicMuted;
    static GameFont musicSprite;
    private static GameSprite menuPanelAlt;
    private static GameSprite menuPanelBase;
    private static boolean layoutDirty;
    private static byte[][] imageData;
    private static short[][] paletteShorts;
    static String[][] paletteStrings;
    private static int cursorRow;
    private static int rowIndex;
    private static boolean cursorActive;
    private static int hoverIndex;
    private static boolean countdownActive;
    private static int countdownPhase;
    private static int countdownTarget;
    static int displayedCount;
    private static int cursorIndex;
    private static int dragStep;
    private static int[] countdownDigits;
    private static int listTop;
    private static int animPhase;
    static boolean listDirty;
    private static int animSpeed;
    private static String[] listLabels;
    private static GameFont[] listSprites;
    private static int[][] listGrid;
    private static int debugLevel;
    private static Image background;
    static boolean allowSkip;
    static boolean adsShown;
    static GameFont iconRenderer;
    static GameFont[] iconRenderers;
    private static int[][] inputGrid;
    private static byte[] chunkData;
    private static byte[] iconDataB;
    private static int[][] iconSlots;
    private static int[] defaultPalette;
    private static int[] inputOrderB;
    private static int[] iconOffsets;
    private static int frameDelay;
    static boolean hasBonus;
    private static int gameMode;
    private static int dialogTimer;
    private static int inputLast;
    private static boolean inputFlag;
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
    private static int[][] menuRows;
    private static int menuCount;
    private static int[] sparkOrigin;
    private static int[] sineTable;
    private static int[] sortedIndices;
    private static byte[][] itemLayouts;
    private static short[] itemData;
    private static short[] itemPrices;
    private static int animStep;
    private static int animFrame;
    private static int animDelay;
    static boolean animDone;
    private static String playerName;
    static byte characterIndex;
    private static byte optionOffset;
    private static byte difficultyFlag;
    private static int comboBonus;
    private static int bonus;
    static boolean isNewRecord;
    private static int elapsedTicks;
    private static int[] currentStats;
    private static int[] displayedStats;
    private static short[] hpTable;
    private static short[] menuShortsB;
    private static byte[] counters;
    private static byte[] extraBytes;
    private static String currentEntry;
    private static int cursorX2;
    private static int cursorY2;
    private static int cursorLimit;
    private static char[][] charGlyphs;
    private static boolean entryMode;
    private static byte[][] glyphBytes;
    private static GameFont glyphSprite;
    private static GameSprite glyphPanel;
    private static int cameraX;
    private static int cameraY;
    private static int glyphOffset;
    private static int actionFlags;
    private static boolean glyphVisible;
    private static int[] glyphPositions;
    private static boolean glyphDirty;
    private static int glyphIndex;
    private static byte[][] cardGrid;
    private static GameFont[] glyphSpritesB;
    private static int currentSound;
    private static int glyphLeft;
    private static int[] slotIds;
    private static byte[] glyphCodes;
    private static byte[][] glyphPairs;
    private static int axisX;
    private static int axisY;
    private static int axisZ;
    private static int axisW;
    static int currentDepth;
    private static byte[] levelTable;
    private static int cursorIndex2;
    private static int buttonCount;
    private static int buttonHeight;
    private static int buttonGap;
    private static String[] appStrings;
    private static int scrollPos;
    private static int scrollState;
    private static int scrollIndex;
    private static String appVersion;
    private static String[] appStringsB;
    private static int[] emptyIntsA;
    private static int[] keyGroupA;
    private static int[] keyGroupB;
    private static int[] keyGroupC;
    private static int[] basicMenuItems;
    private static int[] keyGroupE;
    private static int[] emptyIntsB;
    private static int[] creditItems;
    private static int[] rangeValuesA;
    private static int[] menuOffsets;
    private static int[] rangeValuesC;
    private static int[] extraItems;
    private static int[] bonusItems;
    private static int[] rankItems;
    private static int[] jumpItems;
    private static int[] pauseItems;
    private static int[] singleD;
    private static int[] loseItems;
    private static int[] orderB;
    private static int[] orderC;
    private static int[] keyItems;
    private static int[] levelItems;
    private static int[] pairValuesC;
    private static int[] musicItems;
    private static int[] listValuesA;
    private static int[] endItems;
    private static int[] confirmItems;
    private static int[] infoItems;
    private static GameSprite highlight;
    private static GameSprite downWidget;
    private static GameSprite leftWidget;
    private static GameSprite downArrowSprite;
    private static GameSprite arrowLeft;
    private static GameSprite arrowRight;
    private static GameSprite closeWidget;
    private static GameSprite exitWidget;
    private static int selectedItem;
    private static int countB;
    private static int[] currentItems;
    private static int screenId;
    private static int countD;
    private static int[] historyScreens;
    private static int[] historyItems;
    private static int[] savedCols;
    private static boolean needsRedraw;
    static int heroClass;
    private static int[] slideX;
    private static int slotAIndex;
    private static int slotAX;
    private static int slotAY;
    private static int slotBIndex;
    private static int slotBX;
    private static int slotBY;
    private static int pauseCountdown;
    private static String[][] optionChoices;
    private static int[] inventory;
    private static int[] rowWidths;
    private static String[][] optionLabels;
    private static int dragOffset;
    private static int[] defaultItems;
    private static int[] tableSizes;
    private static boolean labelsReady;
    static String[][] labelsTable;
    private static int[][] labelPositions;
    static GameFont menuTitleSprite;
    private static int frameCount;
    private static Player[] players;
    private static byte[][] soundBytes;
    private static int[] loopCounts;
    private static int[] soundPriorities;
    private static int playingIndex;
    private static int lastKey2;
    private static boolean hasSubOption;
    private static int[] sequence;
    /**
     * keyMasks has twelve rows of five masks; maskIndex and sequenceDone are sized to twelve, one
     * slot per row.
     */
    private static int[][] keyMasks;
    private static int[] maskIndex;
    private static boolean[] sequenceDone;
    private static byte[] menuFlags;
    
    static {
        new StringBuffer();
        GameUtil.optionValues = new int[32];
        GameUtil.colorTable = new int[8];
        GameUtil.menuWidths = new int[8];
        GameUtil.pixelBuffer = new int[8];
        GameUtil.loadingFlag = false;
        GameUtil.playerLevels = new int[5];
        GameUtil.levelFlags = new int[] { 0, 1, 0, 0, 0 };
        GameUtil.buttonSprites = new GameFont[3];
        GameUtil.picks = new int[4];
        GameUtil.objectPool = new Object[15];
        GameUtil.musicData = new byte[15];
        // Seeding from System.currentTimeMillis makes runs differ. A fixed seed would repeat the
        // same sequence on every launch.
        random = new Random(System.currentTimeMillis());
        GameUtil.loaded2 = false;
        GameUtil.nextScreen = -1;
        GameUtil.musicOn = true;
        GameUtil.keyStates = new int[8];
        GameUtil.stateIndex = 0;
        GameUtil.bonusCount = 0;
        GameUtil.packedData = null;
        // The pointer and drag fields start at -1 rather than 0, a value no on-screen coordinate
        // can take.
        GameUtil.pointerX = -1;
        GameUtil.pointerY = -1;
        GameUtil.pressX = -1;
        GameUtil.pressY = -1;
        GameUtil.dragX = -1;
        GameUtil.dragY = -1;
        GameUtil.offsetX = -1;
        GameUtil.offsetY = -1;
        GameUtil.pointerUp = false;
        GameUtil.musicMuted = false;
        // imageData, paletteShorts and paletteStrings each get five slots, which leaves them
        // parallel by index.
        GameUtil.imageData = new byte[5][];
        GameUtil.paletteShorts = new short[5][];
        GameUtil.paletteStrings = new String[5][];
        GameUtil.hoverIndex = -1;
        GameUtil.countdownActive = false;
        GameUtil.countdownPhase = 1;
        GameUtil.countdownDigits = new int[3];
        GameUtil.animPhase = 0;
        GameUtil.animSpeed = -1;
        GameUtil.listLabels = new String[8];
        GameUtil.listSprites = new GameFont[8];
        GameUtil.listGrid = new int[8][5];
        GameUtil.debugLevel = -1;
        GameUtil.adsShown = true;
        GameUtil.chunkData = new byte[7];
        GameUtil.iconDataB = new byte[] { 4, 0, -1, 0, -1, 0, -1 };
        GameUtil.iconSlots = new int[][] { { 2, 6 }, { 13, 6 }, { 27, 5 }, { 25, 2 }, { 8, 5 }, { 21, 4 }, { 19, 2 } };
        GameUtil.defaultPalette = new int[] { 2, 0, 1, 5, 4, 3, 6 };
        GameUtil.inputOrderB = new int[] { 0, 1, 5, 3, 6 };
        GameUtil.iconOffsets = new int[] { 0, 1, 5, 3 };
        GameUtil.gameMode = -1;
        // The angle, bubble position and bubble kind arrays all get 16 entries, so one index
        // addresses the same element in each.
        GameUtil.angleTable = new int[16];
        GameUtil.bubbleY = new int[16];
        GameUtil.bubbleEndY = new int[16];
        GameUtil.bubbleEndX = new int[16];
        GameUtil.bubbleKind = new byte[16];
        GameUtil.spawning = true;
        final int[][] directions = { { 0, -256 }, { 181, -181 }, { 256, 0 }, { 181, 181 }, { 0, 256 }, { -181, 181 }, { -256, 0 }, { -181, -181 } };
        GameUtil.sineTable = new int[] { 0, 6850, 13626, 20252, 26656, 32768, 38521, 43852, 48703, 53020, 56756, 59870, 62328, 64104, 65177, 65536 };
        final int[] angles = { 90, 86, 82, 79, 75, 71, 67, 64, 60, 55, 51, 46, 41, 35, 28, 20, 0 };
        // Holds each value from 0 to 28 exactly once: 0–12 in order, then 23–28, then 13–22.
        GameUtil.sortedIndices = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 23, 24, 25, 26, 27, 28, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22 };
        GameUtil.itemLayouts = new byte[][] { { 23, 28 }, { 23, 24, 28 }, { 23, 24, 25, 28, 4 }, { 23, 24, 25, 26, 28, 4 }, { 23, 24, 25, 26, 27, 28, 4, 16 }, { 23, 24, 25, 26, 27, 28, 16 }, { 23, 24, 25, 26, 27, 28, 16, 17 }, { 23, 25, 26, 28, 17 }, { 23, 25, 26, 28, 17, 18 }, { 23, 24, 25, 26, 27, 28, 18 }, { 23, 24, 25, 26, 27, 28, 18, 19 }, { 23, 24, 25, 26, 27, 28, 19 }, { 23, 24, 25, 26, 27, 28, 19, 20 }, { 23, 24, 25, 26, 27, 28, 20 }, { 23, 24, 25, 28, 20, 21 }, { 23, 24, 25, 28, 21 }, { 23, 24, 25, 26, 27, 28, 21, 22 }, { 23, 24, 25, 26, 27, 28, 22 }, { 23, 24, 25, 26, 27, 28, 22, 8 }, { 23, 24, 25, 26, 27, 28, 8 }, { 23, 24, 25, 26, 27, 28, 8 }, { 23, 24, 25, 26, 27, 28, 8, 10 }, { 23, 24, 25, 26, 27, 28, 10 }, { 23, 24, 25, 28, 10, 5 }, { 23, 24, 25, 28, 5 }, { 23, 24, 25, 26, 27, 28, 5, 1 }, { 23, 24, 25, 26, 27, 28, 1 }, { 23, 24, 25, 26, 27, 28, 1 }, { 23, 24, 25, 26, 27, 28, 1, 13 }, { 23, 24, 25, 26, 27, 28, 13 }, { 23, 24, 25, 26, 27, 28, 13, 3 }, { 23, 24, 27, 28, 3 }, { 23, 24, 27, 28, 3, 2 }, { 23, 24, 25, 26, 27, 28, 2 }, { 23, 24, 25, 26, 27, 28, 2, 12 }, { 23, 24, 25, 26, 27, 28, 12 }, { 23, 24, 25, 26, 27, 28, 12, 14 }, { 23, 25, 26, 28, 14 }, { 23, 25, 26, 28, 14 }, { 23, 25, 26, 28, 14, 7 }, { 23, 24, 25, 26, 27, 28, 7 }, { 23, 24, 25, 26, 27, 28, 7, 11 }, { 23, 24, 25, 26, 27, 28, 11 }, { 23, 24, 25, 26, 27, 28, 11, 0 }, { 23, 24, 25, 28, 0 }, { 23, 24, 25, 28, 0 }, { 23, 24, 25, 28, 0, 9 }, { 23, 24, 25, 26, 27, 28, 9 }, { 23, 24, 25, 26, 27, 28, 9, 13 }, { 23, 24, 25, 26, 27, 28, 13 }, { 23, 24, 25, 26, 27, 28, 13, 6 }, { 23, 26, 27, 28, 6, 15 }, { 23, 26, 27, 28, 15 }, { 23, 24, 25, 26, 27, 28, 15 } };
        GameUtil.itemData = new short[] { 176, 0, 18, 2, 87, 88, 194, 110, 2, 0, 177, 0, 18, 2, 522, 260, 195, 140, 2, 0, 178, 0, 18, 2, 233, 59, 196, 110, 2, 0, 179, 0, 18, 2, 242, 73, 197, 100, 2, 0, 187, 0, 18, 2, 233, 59, 205, 200, 0, 0, 180, 0, 18, 2, 389, 122, 198, 200, 1, 0, 181, 0, 18, 2, 245, 77, 199, 200, 1, 0, 182, 0, 18, 2, 248, 83, 200, 200, 1, 0, 183, 0, 18, 2, 265, 90, 201, 200, 1, 0, 184, 0, 18, 2, 257, 67, 202, 200, 1, 0, 185, 0, 18, 2, 80, 79, 203, 200, 1, 0, 186, 0, 18, 2, 228, 90, 204, 200, 1, 0, 188, 0, 18, 2, 111, 71, 206, 200, 0, 0, 190, 0, 18, 2, 34, 77, 210, 200, 1, 1, 191, 0, 18, 2, 235, 61, 211, 200, 1, 0, 192, 0, 18, 2, 434, 163, 212, 10, 0, 0, 188, 0, 18, 2, 117, 71, 206, 200, 0, 0, 191, 0, 18, 2, 235, 61, 313, 195, 0, 0, 182, 0, 18, 2, 248, 83, 200, 200, 0, 0, 186, 0, 18, 2, 228, 90, 204, 200, 0, 0, 176, 0, 18, 2, 87, 88, 314, 190, 0, 0, 184, 0, 18, 2, 257, 67, 202, 200, 0, 0, 181, 0, 18, 2, 245, 77, 199, 200, 0, 0, 287, 0, 16, 0, 301, 73, 207, 200, 0, 0, 288, 0, 16, 0, 56, 35, 207, 200, 0, 0, 289, 0, 16, 0, 104, 199, 207, 200, 0, 0, 291, 0, 16, 0, 517, 238, 207, 200, 0, 0, 290, 0, 16, 0, 486, 102, 207, 200, 0, 0, 193, 0, 17, 1, 239, 82, 208, 100, 0, 0 };
        // Aliases shortTable rather than copying it, so both names refer to one array.
        GameUtil.itemPrices = GameUtil.shortTable;
        GameUtil.playerName = "";
        GameUtil.difficultyFlag = 100;
        GameUtil.elapsedTicks = 20;
        GameUtil.currentStats = new int[5];
        GameUtil.displayedStats = new int[5];
        GameUtil.counters = new byte[6];
        GameUtil.extraBytes = new byte[29];
        GameUtil.currentEntry = "";
        // Twenty-eight one-character rows: the letters A to Z, then '-' and ':'.
        GameUtil.charGlyphs = new char[][] { { 'A' }, { 'B' }, { 'C' }, { 'D' }, { 'E' }, { 'F' }, { 'G' }, { 'H' }, { 'I' }, { 'J' }, { 'K' }, { 'L' }, { 'M' }, { 'N' }, { 'O' }, { 'P' }, { 'Q' }, { 'R' }, { 'S' }, { 'T' }, { 'U' }, { 'V' }, { 'W' }, { 'X' }, { 'Y' }, { 'Z' }, { '-' }, { ':' } };
        GameUtil.entryMode = true;
        GameUtil.glyphOffset = 0;
        GameUtil.actionFlags = 0;
        GameUtil.glyphVisible = false;
        GameUtil.glyphPositions = new int[2];
        // Three rows of 8, 4 and 2 bytes, each half the length of the one before.
        GameUtil.cardGrid = new byte[][] { new byte[8], new byte[4], new byte[2] };
        GameUtil.slotIds = new int[8];
        GameUtil.glyphCodes = new byte[25];
        GameUtil.glyphPairs = new byte[8][2];
        GameUtil.buttonCount = 4;
        GameUtil.buttonHeight = 10;
        GameUtil.buttonGap = 2;
        // Runs during class initialization and dereferences GloftWI08.instance. If GameUtil is
        // loaded before that field holds the MIDlet, getAppProperty is called on null, and class
        // initialization fails with ExceptionInInitializerError.
        GameUtil.appVersion = ((MIDlet)GloftWI08.instance).getAppProperty("MIDlet-Version");
        GameUtil.appStringsB = null;
        // A zero-length array rather than null, so a loop over it simply runs zero times.
        GameUtil.emptyIntsA = new int[0];
        GameUtil.keyGroupA = new int[] { 5, 6, 7, 245, 10, 11, 12, 13, 14 };
        GameUtil.keyGroupB = new int[] { 5, 6, 7, 246, 10, 11, 12, 13, 14 };
        GameUtil.keyGroupC = new int[] { 5, 6, 7, 245, 246, 10, 11, 12, 13, 14 };
        GameUtil.basicMenuItems = new int[] { 5, 6, 7, 10, 11, 12, 13, 14 };
        GameUtil.keyGroupE = new int[] { 133, 113, 114, 112, 134 };
        GameUtil.emptyIntsB = new int[0];
        GameUtil.creditItems = new int[] { 26, 70 };
        GameUtil.rangeValuesA = new int[] { 24, 25, 26, 27, 28 };
        GameUtil.menuOffsets = new int[] { 17, 18, 19, 20, 21 };
        GameUtil.rangeValuesC = new int[] { 111, 112, 113, 114, 115 };
        GameUtil.extraItems = new int[] { 220, 221 };
        GameUtil.bonusItems = new int[] { 264, 265, 266, 267, 268, 269 };
        GameUtil.rankItems = new int[] { 23 };
        GameUtil.jumpItems = new int[] { 23 };
        GameUtil.pauseItems = new int[] { 58 };
        GameUtil.singleD = new int[] { 92 };
        GameUtil.loseItems = new int[] { 1, 3, 4, 61, 2, 5 };
        GameUtil.orderB = new int[] { 1, 86, 3, 4, 2, 5 };
        GameUtil.orderC = new int[] { 1, 86, 60, 3, 4, 2, 5 };
        GameUtil.keyItems = new int[] { 224 };
        GameUtil.levelItems = new int[] { 23 };
        GameUtil.pairValuesC = new int[] { 219, 286 };
        GameUtil.musicItems = new int[] { 209 };
        GameUtil.listValuesA = new int[] { 152, 153, 154, 156, 157 };
        GameUtil.endItems = new int[] { 215 };
        GameUtil.confirmItems = new int[] { 23 };
        GameUtil.infoItems = new int[] { 63, 64, 65, 66, 67 };
        // historyScreens, historyItems and savedCols all have eight slots, indexed in parallel.
        GameUtil.historyScreens = new int[8];
        GameUtil.historyItems = new int[8];
        GameUtil.savedCols = new int[8];
        GameUtil.needsRedraw = true;
        GameUtil.slotAIndex = 0;
        GameUtil.slotAX = 0;
        GameUtil.slotAY = 0;
        GameUtil.slotBIndex = 0;
        GameUtil.slotBX = 0;
        GameUtil.slotBY = 0;
        // -1 rather than 0, so a countdown stopped by default is not confused with one that has
        // just reached zero.
        GameUtil.pauseCountdown = -1;
        GameUtil.optionChoices = null;
        GameUtil.inventory = new int[] { 0, 0, 0, 0, 2 };
        // rowWidths and itemCounts become the same array, so changing a row width also changes the
        // matching item count.
        GameUtil.rowWidths = GameUtil.itemCounts;
        GameUtil.optionLabels = null;
        GameUtil.defaultItems = new int[4];
        GameUtil.tableSizes = new int[] { 480, 480 };
        GameUtil.labelsTable = null;
        GameUtil.labelPositions = new int[5][2];
        GameUtil.playingIndex = -1;
        GameUtil.lastKey2 = -1;
        GameUtil.hasSubOption = false;
        GameUtil.sequence = new int[] { 0 };
        GameUtil.keyMasks = new int[][] { { 1024, 2, 512, 256, 1 }, { 1024, 2, 512, 256, 2 }, { 1024, 2, 512, 256, 4 }, { 1024, 2, 512, 256, 8 }, { 1024, 2, 512, 256, 16 }, { 1024, 2, 512, 256, 32 }, { 1024, 2, 512, 256, 64 }, { 1024, 2, 512, 256, 128 }, { 1024, 2, 512, 256, 256 }, { 1024, 2, 512, 256, 512 }, { 1024, 2, 512, 512, 1 }, { 1024, 2, 4, 8, 16 } };
        GameUtil.maskIndex = new int[12];
        GameUtil.sequenceDone = new boolean[12];
        GameUtil.menuFlags = new byte[5];
    }
    
    /**
     * The order matters: the canvas is registered, input and scene state are reset, the game
     * thread is started, and only after that is the record store set up. The thread can therefore
     * run before initRecordStore finishes.
     */
    public GameUtil() {
        GameUtil.instance = this;
        GameUtil.soundEnabled = true;
        try {
            // Set before any drawing so the canvas takes the whole display from its first frame.
            this.setFullScreenMode(true);
            clearKeyState();
            GameUtil.stateIndex = 0;
            GameUtil.keyStates[0] = 0;
            // The scene is entered before the thread starts, so the thread's first tick sees scene
            // 0 instead of an unset scene.
            enterScene(0, 0);
            (GameUtil.gameThread = new Thread(this)).start();
            initRecordStore();
            GameUtil.lastKey2 = -1;
        }
        catch (final Exception error) {
            error.printStackTrace();
        }
    }
    
    /**
     * Both parameters are ignored; every call arms the same twelve-frame sequence with fadeIn
     * false. Calling it during a transition restarts that transition from frame 0.
     */
    public static void startTransition(final int mode, final boolean reverse) {
        GameUtil.fadeSteps = 12;
        GameUtil.fadeIn = false;
        GameUtil.fadeStep = 0;
    }
    
    // Draws the top and bottom bars of a screen transition; returns true once it has finished.
    public static boolean updateTransition() {
        // While allowSkip is set, this returns false without drawing or advancing, so the
        // transition stays where it is.
        if (GameUtil.allowSkip) {
            return false;
        }
        if (GameUtil.fadeSteps == 0) {
            return true;
        }
        // The division runs first in integer arithmetic: 175 / 12 is 14, so progress is 14 ×
        // fadeStep. With fadeIn false, the bars measure 175 at step 0, which together cover all
        // 350 rows. At step 11 they measure 175 − 154 = 21, so the last frame drawn still shows
        // 21-pixel bars.
        final int progress = 175 / GameUtil.fadeSteps * GameUtil.fadeStep;
        final int barHeight = GameUtil.fadeIn ? progress : 175 - progress;
        fillColoredRect(0, 0, 0, 240, barHeight);
        // This call differs from the one above only in its third argument, 350 − barHeight instead
        // of 0, so the two bars mirror each other about row 175.
        fillColoredRect(0, 0, 350 - barHeight, 240, barHeight);
        // The counters are cleared on the same call that draws the last frame. The caller gets
        // true once, and any later call takes the fadeSteps == 0 path.
        if (++GameUtil.fadeStep == GameUtil.fadeSteps) {
            GameUtil.fadeSteps = 0;
            GameUtil.fadeStep = 0;
            return true;
        }
        return false;
    }
    
    /**
     * Sets isPaused to true, so the next drawSlideFrame call only draws if its own flag is false,
     * which starts the opening animation from zero.
     */
    public static void resetSlide() {
        GameUtil.isPaused = true;
        GameUtil.frameCounter = 0;
        GameUtil.activeCount = 0;
        GameUtil.lastKey = 0;
    }
    
    // Draws one frame of the opening or closing line animation of a banner; returns true when the lines span the screen.
    public static boolean drawSlideFrame(final int y, int height, final int color, final int fillColor, final boolean isPaused) {
        // The height is clamped to at least 18, so height >> 3 is at least 2 and the closing lines
        // always move inward.
        if (height < 18) {
            height = 18;
        }
        // The parameter shadows the static field. The &= keeps the static flag true only when both
        // flags are true, and a call with the flag false clears it.
        if (GameUtil.isPaused &= isPaused) {
            return false;
        }
        // After the centre line's start passes the right edge, the static flag latches. When
        // opening, the counters also restart, so the animation loops. When closing, they are kept,
        // and the next call returns early.
        if (GameUtil.activeCount >= 240) {
            GameUtil.isPaused = true;
            if (!isPaused) {
                GameUtil.frameCounter = 0;
                GameUtil.activeCount = 0;
                GameUtil.lastKey = 0;
            }
        }
        GameUtil.screenGraphics.setClip(0, y, 240, height + 1);
        GameUtil.screenGraphics.setColor(color);
        // Closing only: the two lines move inward by height/8 per call until they reach the
        // middle. With height 40, the step is 5 and the target is 19, so frameCounter goes 5, 10,
        // 15, 20, and on the fourth call the centre-line branch takes over.
        if (isPaused && GameUtil.frameCounter <= (height >> 1) - 1) {
            GameUtil.frameCounter += height >> 3;
        }
        if (isPaused && GameUtil.frameCounter >= (height >> 1) - 1) {
            // The centre line starts at activeCount, which grows by 80 per frame. It is drawn from
            // 0, 80 and 160, so three frames empty it and the next call latches isPaused.
            GameUtil.screenGraphics.drawLine(GameUtil.activeCount, y + height / 2, 240, y + height / 2);
            GameUtil.activeCount += 80;
        }
        else {
            // The top line grows rightward from x 0 and the bottom line leftward from x 240, by 36
            // pixels per frame each. When opening, frameCounter stays 0, so they run along the
            // band's top and bottom edges.
            GameUtil.screenGraphics.drawLine(0, y + GameUtil.frameCounter, GameUtil.lastKey * 36, y + GameUtil.frameCounter);
            GameUtil.screenGraphics.drawLine(240 - GameUtil.lastKey * 36, y + height - GameUtil.frameCounter, 240, y + height - GameUtil.frameCounter);
        }
        // The translucent fill starts only on the eighth frame (lastKey 7), once the lines span
        // the width, and a negative fillColor turns it off.
        if (GameUtil.lastKey > 6 && fillColor >= 0) {
            fillAlphaRect(GameUtil.screenGraphics, fillColor, 0, y + 1 + GameUtil.frameCounter, 240, height - 1 - (GameUtil.frameCounter << 1), 75);
        }
        ++GameUtil.lastKey;
        // The clip is reset to the full 240 × 350 area so later drawing is not confined to the
        // band.
        setClipRect(GameUtil.screenGraphics, 0, 0, 240, 350);
        // True once lastKey × 36 reaches 240, which means lastKey is 7 (6 × 36 = 216, 7 × 36 =
        // 252). After that it stays true until the counters are reset.
        return 240 <= GameUtil.lastKey * 36;
    }
    
    static void advanceMessage(final int delta) {
        // If no text font is loaded, this does nothing. Otherwise refresh runs before the index is
        // read and moved by delta, which may be negative to step backward.
        if (GameUtil.textFont != null) {
            GameUtil.textFont.refresh();
            GameUtil.textFont.setIndex(GameUtil.textFont.getIndex() + delta);
        }
    }
    
    private static GameSprite createPanel() {
        final GameSprite sprite;
        // The sprite is created with a null first argument and at position 0, 0, then passed to
        // initSpriteIfNull before it is returned.
        initSpriteIfNull(sprite = new GameSprite(null, 0, 0));
        return sprite;
    }
    
    private static void resetSelectionState() {
        // The position and selection fields are set to -1 and the sound and depth fields to 0.
        final int previousKey = -1;
        GameUtil.previousKey = previousKey;
        GameUtil.cursorY3 = previousKey;
        final int coinCount = -1;
        GameUtil.frameCounter2 = coinCount;
        GameUtil.focusIndex = coinCount;
        GameUtil.playerCount = coinCount;
        final int currentSound = 0;
        GameUtil.currentSound = currentSound;
        GameUtil.currentDepth = currentSound;
        GameUtil.coinCount = coinCount;
        // Runs last, so anything it assigns overrides the defaults set just above.
        loadStateFromSettings();
    }
    
    private static void prepareGameScreen() {
        // Reset and sound stop happen before the old screen is dropped, so they still act on the
        // outgoing state.
        resetAll();
        stopCurrentSound();
        // The old GameScreen is unreferenced here before collectGarbage runs and the new one is
        // built, so both screens are not held by this field at once.
        GameUtil.gameState = null;
        collectGarbage();
        GameUtil.gameState = new GameScreen();
        // The start level comes from the last of the five playerLevels slots and must be set
        // before switchState(40) hands control to the new screen.
        GameScreen.startLevel = GameUtil.playerLevels[4];
        switchState(40);
    }
}
