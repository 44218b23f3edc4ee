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
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Every field except lastRepaint is static, so all instances share one set of game state; the
 * constructor records the most recently built canvas in instance.
 */
public final class GameUtil extends Canvas implements Runnable {
    private static int backgroundColor = 3350455;
    private static int baseSize = 50;
    private static int[] buttonWidths = new int[] { 50, 30, 30, 90, 50 };
    private static int[] itemCounts = new int[] { 1, 1, 1, 1, 1 };
    private static int[] helpTopic0 = new int[] { 264, 272 };
    private static int[] helpTopic1 = new int[] { 265, 274 };
    private static int[] helpTopic2 = new int[] { 266, 276 };
    private static int[] helpTopic3 = new int[] { 267, 278 };
    private static int[] helpTopic4 = new int[] { 268, 280 };
    private static int[] helpTopic5 = new int[] { 269, 281 };
    private static int[] helpTopic6 = new int[] { 270, 284 };
    /**
     * homePositions is set to this same array in the static initializer, not to a copy, so a write
     * through either field shows through the other.
     */
    private static short[] countryPositions = new short[] { 251, 77, 499, 244, 65, 83, 239, 82, 223, 83, 299, 101, 258, 84, 115, 235, 231, 54, 322, 60, 260, 67, 249, 67, 327, 53, 258, 81, 260, 76 };
    private static String[] countryNames;
    static byte[] byteBufferA = null;
    static byte[] fighterCountries;
    static short[] shortBuffer;
    static byte[] byteBufferC = null;
    private static String[] fighterNames = null;
    static String[] fighterStyles = null;
    private static String[] namePrefixes = null;
    private static String[] nameSuffixes = null;
    private static byte[] fighterStars = null;
    static byte[][] baseStats;
    static byte[][] bonusStats;
    static byte[][] baseStatMods = null;
    static byte[][] bonusStatMods;
    static byte[] paceBonus = null;
    private static String[] statNames = null;
    private static byte[][] styleStats = null;
    /**
     * Assigned first in the constructor, before the thread is started, so code running on that
     * thread can already reach it.
     */
    private static GameUtil instance = null;
    /**
     * slideInset, slideLineX and slideFrames drive drawSlideFrame: the inward offset of the two
     * lines, the left end of the centre line, and the number of frames drawn. resetSlide sets all
     * three to zero.
     */
    private static int slideInset = 0;
    private static int slideLineX = 0;
    private static int slideFrames;
    /**
     * Latched true by drawSlideFrame once the centre line has shrunk away. While it and the
     * caller's flag are both true, drawSlideFrame returns false and draws nothing; a call with the
     * flag false clears it.
     */
    public static boolean slideClosed;
    /**
     * drawSlideFrame calls setClip, setColor and drawLine on this field directly, so it must hold
     * a Graphics before any frame is drawn.
     */
    static Graphics screenGraphics;
    static int gameCounter;
    static int[] colorBuffer;
    static int[] scratchA;
    static int[] scratchB;
    static int[] scratchC;
    static Animation currentMenu;
    private static Animation currentMenu2;
    private static Animation cancelWidget;
    private static Animation bottomPanel;
    public static boolean threadRunning;
    private static boolean painting;
    private static Thread gameThread;
    static SpriteFont smallFont;
    private static SpriteFont titleFont;
    static SpriteFont activeSprite;
    static SpriteFont bannerSprite;
    static SpriteFont textFont;
    static SpriteFont buttonText;
    static SpriteFont titleSprite;
    static SpriteFont hintFont;
    static SpriteFont backgroundSprite;
    private static SpriteFont boldFont;
    private static SpriteFont cursorSprite;
    static SpriteFont backdrop;
    static SpriteFont barRenderer;
    private static Image newBadge;
    static SpriteFont dialogSprite;
    static SpriteFont arrowSet;
    private static SpriteFont buttonSprite;
    private static SpriteFont borderSprite;
    public static long startTime;
    static GameScreen gameState;
    static GameScreen2 battleState;
    static int[] gameOptions;
    private static String[][] labelTextA;
    static int[] savedOptions;
    private static String[][] helpLabels;
    private static SpriteFont[] dialogSheets;
    public static int playerOneId;
    public static int playerTwoId;
    public static int playerTwoPrefix;
    public static int playerTwoSuffix;
    public static int teammateOneId;
    public static int teammateOnePrefix;
    public static int teammateOneSuffix;
    public static int teammateTwoId;
    public static int teammateTwoPrefix;
    public static int teammateTwoSuffix;
    private static int[] picks;
    /**
     * fadeSteps is both the length of a transition and its running flag: zero means none is
     * active, and updateTransition returns true at once. fadeStep counts the frames already drawn.
     */
    private static int fadeStep;
    static int fadeSteps;
    private static boolean fadeIn;
    private static byte storeVersion;
    private static Object[] objectPool;
    private static byte[] poolStates;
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
    private static boolean frameDrawn;
    static boolean appHidden;
    private static int entryCount;
    private static int nextEntry;
    private static int[] packOffsets;
    private static byte[][] entryCache;
    private static InputStream resourceStream;
    private static int nextScreen;
    private static boolean slotLabelsShown;
    private static int[] screenStack;
    private static int screenTop;
    static int loadStep;
    private static int loadTarget;
    private static int loadResult;
    private static boolean simpleLoading;
    static boolean pageReady;
    private static int loadingTip;
    private static int[] countryOrder;
    private static byte[] loadBuffer;
    private static SpriteFont introSheet;
    private static boolean titleDone;
    static int keyState;
    static int keyHeldBits;
    static int keyReleasedMask;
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
    private static boolean releaseRecorded;
    static SpriteFont musicSprite;
    private static Animation menuPanelAlt;
    private static Animation menuPanelBase;
    private static boolean layoutDirty;
    private static byte[][] stringBytes;
    private static short[][] stringEnds;
    static String[][] stringTables;
    private static int panelStart;
    private static int panelTicks;
    private static boolean panelsShown;
    private static int panelAlpha;
    static boolean countdownActive;
    private static int countdownPhase;
    private static int countdownTarget;
    static int displayedCount;
    private static int countdownDelay;
    private static int countdownTick;
    private static int[] countdownDigits;
    private static int readingStart;
    private static int readingTicks;
    static boolean readingShown;
    private static int readingAlpha;
    private static String[] popupTexts;
    private static SpriteFont[] popupFonts;
    private static int[][] popupData;
    private static int menuCommand;
    private static Image background;
    static boolean allowSkip;
    static boolean adsShown;
    static SpriteFont iconRenderer;
    static SpriteFont[] iconRenderers;
    private static int[][] colorOptions;
    private static byte[] colorChoices;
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
    static boolean inputFlag;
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
    private static int sparkFrame;
    private static int sparkFrames;
    private static int[][] sparks;
    private static int sparkCount;
    private static int[] sparkOrigin;
    private static int[] sineTable;
    private static int[] sortedIndices;
    private static byte[][] calendarWeeks;
    private static short[] eventInfo;
    private static short[] homePositions;
    private static int careerYear;
    private static int careerWeek;
    private static int weekSlot;
    static boolean careerMode;
    private static String playerName;
    static byte playerCountry;
    private static byte playStyle;
    private static byte difficultyFlag;
    private static int comboBonus;
    private static int bracketTime;
    static boolean isNewRecord;
    /** Driver skips the AI's wait before it moves when both are set. */
    static boolean skipWait, fastMode;
    private static int rankingPoints;
    private static int[] currentStats;
    private static int[] displayedStats;
    private static short[] statBonuses;
    private static short[] statThresholds;
    private static byte[] counters;
    private static byte[] eventsVisited;
    private static String currentEntry;
    private static int entryKey;
    private static int entryCycle;
    private static int entryTimeout;
    private static char[][] charGlyphs;
    private static boolean entryMode;
    private static byte[][] creationRows;
    private static SpriteFont mapSheet;
    private static Animation mapCursor;
    private static int cameraX;
    private static int cameraY;
    private static int pointsPending;
    private static int pointsAwarded;
    private static boolean reloadMap;
    private static int[] badgePos;
    private static boolean bracketDrawn;
    private static int bracketLineLength;
    private static byte[][] bracketScores;
    private static SpriteFont[] trophySheets;
    private static int roundResult;
    private static int playerSlot;
    private static int[] slotIds;
    private static byte[] fighterTaken;
    private static byte[][] slotNames;
    private static int bracketsPlayed;
    private static int roundsWon;
    private static int totalRounds;
    private static int roundsPerBracket;
    static int currentEvent;
    private static byte[] competitionInfo;
    private static int tutorialPage;
    private static int tutorialPages;
    private static int scrollLineHeight;
    private static int scrollSpeed;
    private static String[] appStrings;
    private static int scrollPos;
    private static int scrollState;
    private static int firstVisibleLine;
    private static String appVersion;
    private static String[] appStringsB;
    private static int[] emptyIntsA;
    private static int[] mainItemsFull;
    private static int[] mainItemsExtra;
    private static int[] mainItemsFullExtra;
    private static int[] basicMenuItems;
    private static int[] optionItems;
    private static int[] emptyIntsB;
    private static int[] instructionItems;
    private static int[] drillLevelItems;
    private static int[] drillModeItems;
    private static int[] matchSetupItems;
    private static int[] newContinueItems;
    private static int[] helpTopicItems;
    private static int[] quitConfirmItems;
    private static int[] exitConfirmItems;
    private static int[] pauseItems;
    private static int[] retireConfirmItems;
    private static int[] drillPauseItems;
    private static int[] matchPauseItems;
    private static int[] careerPauseItems;
    private static int[] createConfirmItems;
    private static int[] newConfirmItems;
    private static int[] careerHomeItems;
    private static int[] saveExitItems;
    private static int[] colorItems;
    private static int[] notAllowedItems;
    private static int[] matchConfirmItems;
    private static int[] statsEditorItems;
    private static Animation highlight;
    private static Animation downWidget;
    private static Animation leftWidget;
    private static Animation downArrowSprite;
    private static Animation arrowLeft;
    private static Animation arrowRight;
    private static Animation closeWidget;
    private static Animation exitWidget;
    private static int selectedItem;
    private static int firstRow;
    private static int[] currentItems;
    private static int screenId;
    private static int historyDepth;
    private static int[] historyScreens;
    private static int[] historyItems;
    private static int[] historyFirstRows;
    private static boolean needsRedraw;
    static int gameType;
    private static int[] rowSlideX;
    private static int slotAIndex;
    private static int slotAX;
    private static int slotAY;
    private static int slotBIndex;
    private static int slotBX;
    private static int slotBY;
    private static int confirmCountdown;
    private static String[][] settingsOptions;
    private static int[] quickMatchOptions;
    private static int[] rowWidths;
    private static String[][] optionLabels;
    private static int pickCount;
    private static int[] pickedIds;
    private static int[] labelSlideX;
    private static boolean labelsReady;
    static String[][] labelsTable;
    private static int[][] matchStats;
    static SpriteFont menuTitleSprite;
    private static int frameCount;
    private static Player[] players;
    private static byte[][] soundBytes;
    private static int[] loopCounts;
    private static int[] soundPriorities;
    private static int playingIndex;
    private static int pausedSound;
    private static boolean soundsLoaded;
    private static int[] sequence;
    /**
     * keyMasks has twelve rows of five masks; maskIndex and sequenceDone are sized to twelve, one
     * slot per row.
     */
    private static int[][] keyMasks;
    private static int[] maskIndex;
    private static boolean[] sequenceDone;
    private static byte[] editedStats;
    
    static {
        new StringBuffer();
        GameUtil.colorBuffer = new int[32];
        GameUtil.scratchA = new int[8];
        GameUtil.scratchB = new int[8];
        GameUtil.scratchC = new int[8];
        GameUtil.painting = false;
        GameUtil.gameOptions = new int[5];
        GameUtil.savedOptions = new int[] { 0, 1, 0, 0, 0 };
        GameUtil.dialogSheets = new SpriteFont[3];
        GameUtil.picks = new int[4];
        GameUtil.objectPool = new Object[15];
        GameUtil.poolStates = new byte[15];
        // Seeding from System.currentTimeMillis makes runs differ. A fixed seed would repeat the
        // same sequence on every launch.
        random = new Random(System.currentTimeMillis());
        GameUtil.appHidden = false;
        GameUtil.nextScreen = -1;
        GameUtil.slotLabelsShown = true;
        GameUtil.screenStack = new int[8];
        GameUtil.screenTop = 0;
        GameUtil.loadingTip = 0;
        GameUtil.loadBuffer = null;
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
        GameUtil.releaseRecorded = false;
        // stringBytes, stringEnds and stringTables each get five slots, which leaves them
        // parallel by index.
        GameUtil.stringBytes = new byte[5][];
        GameUtil.stringEnds = new short[5][];
        GameUtil.stringTables = new String[5][];
        GameUtil.panelAlpha = -1;
        GameUtil.countdownActive = false;
        GameUtil.countdownPhase = 1;
        GameUtil.countdownDigits = new int[3];
        GameUtil.readingTicks = 0;
        GameUtil.readingAlpha = -1;
        GameUtil.popupTexts = new String[8];
        GameUtil.popupFonts = new SpriteFont[8];
        GameUtil.popupData = new int[8][5];
        GameUtil.menuCommand = -1;
        GameUtil.adsShown = true;
        GameUtil.colorChoices = new byte[7];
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
        GameUtil.sineTable = new int[] { 0, 6850, 13626, 20252, 26656, 32768, 38521, 43852, 48703, 53020, 56756, 59870, 62328, 64104, 65177, 65536 };
        // Holds each value from 0 to 28 exactly once: 0–12 in order, then 23–28, then 13–22.
        GameUtil.sortedIndices = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 23, 24, 25, 26, 27, 28, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22 };
        GameUtil.calendarWeeks = new byte[][] { { 23, 28 }, { 23, 24, 28 }, { 23, 24, 25, 28, 4 }, { 23, 24, 25, 26, 28, 4 }, { 23, 24, 25, 26, 27, 28, 4, 16 }, { 23, 24, 25, 26, 27, 28, 16 }, { 23, 24, 25, 26, 27, 28, 16, 17 }, { 23, 25, 26, 28, 17 }, { 23, 25, 26, 28, 17, 18 }, { 23, 24, 25, 26, 27, 28, 18 }, { 23, 24, 25, 26, 27, 28, 18, 19 }, { 23, 24, 25, 26, 27, 28, 19 }, { 23, 24, 25, 26, 27, 28, 19, 20 }, { 23, 24, 25, 26, 27, 28, 20 }, { 23, 24, 25, 28, 20, 21 }, { 23, 24, 25, 28, 21 }, { 23, 24, 25, 26, 27, 28, 21, 22 }, { 23, 24, 25, 26, 27, 28, 22 }, { 23, 24, 25, 26, 27, 28, 22, 8 }, { 23, 24, 25, 26, 27, 28, 8 }, { 23, 24, 25, 26, 27, 28, 8 }, { 23, 24, 25, 26, 27, 28, 8, 10 }, { 23, 24, 25, 26, 27, 28, 10 }, { 23, 24, 25, 28, 10, 5 }, { 23, 24, 25, 28, 5 }, { 23, 24, 25, 26, 27, 28, 5, 1 }, { 23, 24, 25, 26, 27, 28, 1 }, { 23, 24, 25, 26, 27, 28, 1 }, { 23, 24, 25, 26, 27, 28, 1, 13 }, { 23, 24, 25, 26, 27, 28, 13 }, { 23, 24, 25, 26, 27, 28, 13, 3 }, { 23, 24, 27, 28, 3 }, { 23, 24, 27, 28, 3, 2 }, { 23, 24, 25, 26, 27, 28, 2 }, { 23, 24, 25, 26, 27, 28, 2, 12 }, { 23, 24, 25, 26, 27, 28, 12 }, { 23, 24, 25, 26, 27, 28, 12, 14 }, { 23, 25, 26, 28, 14 }, { 23, 25, 26, 28, 14 }, { 23, 25, 26, 28, 14, 7 }, { 23, 24, 25, 26, 27, 28, 7 }, { 23, 24, 25, 26, 27, 28, 7, 11 }, { 23, 24, 25, 26, 27, 28, 11 }, { 23, 24, 25, 26, 27, 28, 11, 0 }, { 23, 24, 25, 28, 0 }, { 23, 24, 25, 28, 0 }, { 23, 24, 25, 28, 0, 9 }, { 23, 24, 25, 26, 27, 28, 9 }, { 23, 24, 25, 26, 27, 28, 9, 13 }, { 23, 24, 25, 26, 27, 28, 13 }, { 23, 24, 25, 26, 27, 28, 13, 6 }, { 23, 26, 27, 28, 6, 15 }, { 23, 26, 27, 28, 15 }, { 23, 24, 25, 26, 27, 28, 15 } };
        GameUtil.eventInfo = new short[] { 176, 0, 18, 2, 87, 88, 194, 110, 2, 0, 177, 0, 18, 2, 522, 260, 195, 140, 2, 0, 178, 0, 18, 2, 233, 59, 196, 110, 2, 0, 179, 0, 18, 2, 242, 73, 197, 100, 2, 0, 187, 0, 18, 2, 233, 59, 205, 200, 0, 0, 180, 0, 18, 2, 389, 122, 198, 200, 1, 0, 181, 0, 18, 2, 245, 77, 199, 200, 1, 0, 182, 0, 18, 2, 248, 83, 200, 200, 1, 0, 183, 0, 18, 2, 265, 90, 201, 200, 1, 0, 184, 0, 18, 2, 257, 67, 202, 200, 1, 0, 185, 0, 18, 2, 80, 79, 203, 200, 1, 0, 186, 0, 18, 2, 228, 90, 204, 200, 1, 0, 188, 0, 18, 2, 111, 71, 206, 200, 0, 0, 190, 0, 18, 2, 34, 77, 210, 200, 1, 1, 191, 0, 18, 2, 235, 61, 211, 200, 1, 0, 192, 0, 18, 2, 434, 163, 212, 10, 0, 0, 188, 0, 18, 2, 117, 71, 206, 200, 0, 0, 191, 0, 18, 2, 235, 61, 313, 195, 0, 0, 182, 0, 18, 2, 248, 83, 200, 200, 0, 0, 186, 0, 18, 2, 228, 90, 204, 200, 0, 0, 176, 0, 18, 2, 87, 88, 314, 190, 0, 0, 184, 0, 18, 2, 257, 67, 202, 200, 0, 0, 181, 0, 18, 2, 245, 77, 199, 200, 0, 0, 287, 0, 16, 0, 301, 73, 207, 200, 0, 0, 288, 0, 16, 0, 56, 35, 207, 200, 0, 0, 289, 0, 16, 0, 104, 199, 207, 200, 0, 0, 291, 0, 16, 0, 517, 238, 207, 200, 0, 0, 290, 0, 16, 0, 486, 102, 207, 200, 0, 0, 193, 0, 17, 1, 239, 82, 208, 100, 0, 0 };
        // Aliases countryPositions rather than copying it, so both names refer to one array.
        GameUtil.homePositions = GameUtil.countryPositions;
        GameUtil.playerName = "";
        GameUtil.difficultyFlag = 100;
        GameUtil.rankingPoints = 20;
        GameUtil.currentStats = new int[5];
        GameUtil.displayedStats = new int[5];
        GameUtil.counters = new byte[6];
        GameUtil.eventsVisited = new byte[29];
        GameUtil.currentEntry = "";
        // Twenty-eight one-character rows: the letters A to Z, then '-' and ':'.
        GameUtil.charGlyphs = new char[][] { { 'A' }, { 'B' }, { 'C' }, { 'D' }, { 'E' }, { 'F' }, { 'G' }, { 'H' }, { 'I' }, { 'J' }, { 'K' }, { 'L' }, { 'M' }, { 'N' }, { 'O' }, { 'P' }, { 'Q' }, { 'R' }, { 'S' }, { 'T' }, { 'U' }, { 'V' }, { 'W' }, { 'X' }, { 'Y' }, { 'Z' }, { '-' }, { ':' } };
        GameUtil.entryMode = true;
        GameUtil.pointsPending = 0;
        GameUtil.pointsAwarded = 0;
        GameUtil.reloadMap = false;
        GameUtil.badgePos = new int[2];
        // Three rows of 8, 4 and 2 bytes, each half the length of the one before.
        GameUtil.bracketScores = new byte[][] { new byte[8], new byte[4], new byte[2] };
        GameUtil.slotIds = new int[8];
        GameUtil.fighterTaken = new byte[25];
        GameUtil.slotNames = new byte[8][2];
        GameUtil.tutorialPages = 4;
        GameUtil.scrollLineHeight = 10;
        GameUtil.scrollSpeed = 2;
        // Runs during class initialization and dereferences GloftWI08.instance. If GameUtil is
        // loaded before that field holds the MIDlet, getAppProperty is called on null, and class
        // initialization fails with ExceptionInInitializerError.
        GameUtil.appVersion = GloftWI08.instance.getAppProperty("MIDlet-Version");
        GameUtil.appStringsB = null;
        // A zero-length array rather than null, so a loop over it simply runs zero times.
        GameUtil.emptyIntsA = new int[0];
        GameUtil.mainItemsFull = new int[] { 5, 6, 7, 245, 10, 11, 12, 13, 14 };
        GameUtil.mainItemsExtra = new int[] { 5, 6, 7, 246, 10, 11, 12, 13, 14 };
        GameUtil.mainItemsFullExtra = new int[] { 5, 6, 7, 245, 246, 10, 11, 12, 13, 14 };
        GameUtil.basicMenuItems = new int[] { 5, 6, 7, 10, 11, 12, 13, 14 };
        GameUtil.optionItems = new int[] { 133, 113, 114, 112, 134 };
        GameUtil.emptyIntsB = new int[0];
        GameUtil.instructionItems = new int[] { 26, 70 };
        GameUtil.drillLevelItems = new int[] { 24, 25, 26, 27, 28 };
        GameUtil.drillModeItems = new int[] { 17, 18, 19, 20, 21 };
        GameUtil.matchSetupItems = new int[] { 111, 112, 113, 114, 115 };
        GameUtil.newContinueItems = new int[] { 220, 221 };
        GameUtil.helpTopicItems = new int[] { 264, 265, 266, 267, 268, 269 };
        GameUtil.quitConfirmItems = new int[] { 23 };
        GameUtil.exitConfirmItems = new int[] { 23 };
        GameUtil.pauseItems = new int[] { 58 };
        GameUtil.retireConfirmItems = new int[] { 92 };
        GameUtil.drillPauseItems = new int[] { 1, 3, 4, 61, 2, 5 };
        GameUtil.matchPauseItems = new int[] { 1, 86, 3, 4, 2, 5 };
        GameUtil.careerPauseItems = new int[] { 1, 86, 60, 3, 4, 2, 5 };
        GameUtil.createConfirmItems = new int[] { 224 };
        GameUtil.newConfirmItems = new int[] { 23 };
        GameUtil.careerHomeItems = new int[] { 219, 286 };
        GameUtil.saveExitItems = new int[] { 209 };
        GameUtil.colorItems = new int[] { 152, 153, 154, 156, 157 };
        GameUtil.notAllowedItems = new int[] { 215 };
        GameUtil.matchConfirmItems = new int[] { 23 };
        GameUtil.statsEditorItems = new int[] { 63, 64, 65, 66, 67 };
        // historyScreens, historyItems and historyFirstRows all have eight slots, indexed in parallel.
        GameUtil.historyScreens = new int[8];
        GameUtil.historyItems = new int[8];
        GameUtil.historyFirstRows = new int[8];
        GameUtil.needsRedraw = true;
        GameUtil.slotAIndex = 0;
        GameUtil.slotAX = 0;
        GameUtil.slotAY = 0;
        GameUtil.slotBIndex = 0;
        GameUtil.slotBX = 0;
        GameUtil.slotBY = 0;
        // -1 rather than 0, so a countdown stopped by default is not confused with one that has
        // just reached zero.
        GameUtil.confirmCountdown = -1;
        GameUtil.settingsOptions = null;
        GameUtil.quickMatchOptions = new int[] { 0, 0, 0, 0, 2 };
        // rowWidths and itemCounts become the same array, so changing a row width also changes the
        // matching item count.
        GameUtil.rowWidths = GameUtil.itemCounts;
        GameUtil.optionLabels = null;
        GameUtil.pickedIds = new int[4];
        GameUtil.labelSlideX = new int[] { 480, 480 };
        GameUtil.labelsTable = null;
        GameUtil.matchStats = new int[5][2];
        GameUtil.playingIndex = -1;
        GameUtil.pausedSound = -1;
        GameUtil.soundsLoaded = false;
        GameUtil.sequence = new int[] { 0 };
        GameUtil.keyMasks = new int[][] { { 1024, 2, 512, 256, 1 }, { 1024, 2, 512, 256, 2 }, { 1024, 2, 512, 256, 4 }, { 1024, 2, 512, 256, 8 }, { 1024, 2, 512, 256, 16 }, { 1024, 2, 512, 256, 32 }, { 1024, 2, 512, 256, 64 }, { 1024, 2, 512, 256, 128 }, { 1024, 2, 512, 256, 256 }, { 1024, 2, 512, 256, 512 }, { 1024, 2, 512, 512, 1 }, { 1024, 2, 4, 8, 16 } };
        GameUtil.maskIndex = new int[12];
        GameUtil.sequenceDone = new boolean[12];
        GameUtil.editedStats = new byte[5];
    }
    
    /**
     * The order matters: the canvas is registered, input and scene state are reset, the game
     * thread is started, and only after that is the record store set up. The thread can therefore
     * run before initRecordStore finishes.
     */
    public GameUtil() {
        GameUtil.instance = this;
        GameUtil.threadRunning = true;
        try {
            // Set before any drawing so the canvas takes the whole display from its first frame.
            this.setFullScreenMode(true);
            resetKeys();
            GameUtil.screenTop = 0;
            GameUtil.screenStack[0] = 0;
            // The scene is entered before the thread starts, so the thread's first tick sees scene
            // 0 instead of an unset scene.
            handleState(0, 0);
            (GameUtil.gameThread = new Thread(this)).start();
            initRecordStore();
            GameUtil.pausedSound = -1;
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
     * Sets slideClosed to true, so the next drawSlideFrame call only draws if its own flag is false,
     * which starts the opening animation from zero.
     */
    public static void resetSlide() {
        GameUtil.slideClosed = true;
        GameUtil.slideInset = 0;
        GameUtil.slideLineX = 0;
        GameUtil.slideFrames = 0;
    }
    
    // Draws one frame of the opening or closing line animation of a banner; returns true when the lines span the screen.
    public static boolean drawSlideFrame(final int y, int height, final int color, final int fillColor, final boolean closing) {
        // The height is clamped to at least 18, so height >> 3 is at least 2 and the closing lines
        // always move inward.
        if (height < 18) {
            height = 18;
        }
        // The &= keeps the static flag true only when both flags are true, and a call with the flag
        // false clears it.
        if (GameUtil.slideClosed &= closing) {
            return false;
        }
        // After the centre line's start passes the right edge, the static flag latches. When
        // opening, the counters also restart, so the animation loops. When closing, they are kept,
        // and the next call returns early.
        if (GameUtil.slideLineX >= 240) {
            GameUtil.slideClosed = true;
            if (!closing) {
                GameUtil.slideInset = 0;
                GameUtil.slideLineX = 0;
                GameUtil.slideFrames = 0;
            }
        }
        GameUtil.screenGraphics.setClip(0, y, 240, height + 1);
        GameUtil.screenGraphics.setColor(color);
        // Closing only: the two lines move inward by height/8 per call until they reach the
        // middle. With height 40, the step is 5 and the target is 19, so slideInset goes 5, 10,
        // 15, 20, and on the fourth call the centre-line branch takes over.
        if (closing && GameUtil.slideInset <= (height >> 1) - 1) {
            GameUtil.slideInset += height >> 3;
        }
        if (closing && GameUtil.slideInset >= (height >> 1) - 1) {
            // The centre line starts at slideLineX, which grows by 80 per frame. It is drawn from
            // 0, 80 and 160, so three frames empty it and the next call latches slideClosed.
            GameUtil.screenGraphics.drawLine(GameUtil.slideLineX, y + height / 2, 240, y + height / 2);
            GameUtil.slideLineX += 80;
        }
        else {
            // The top line grows rightward from x 0 and the bottom line leftward from x 240, by 36
            // pixels per frame each. When opening, slideInset stays 0, so they run along the
            // band's top and bottom edges.
            GameUtil.screenGraphics.drawLine(0, y + GameUtil.slideInset, GameUtil.slideFrames * 36, y + GameUtil.slideInset);
            GameUtil.screenGraphics.drawLine(240 - GameUtil.slideFrames * 36, y + height - GameUtil.slideInset, 240, y + height - GameUtil.slideInset);
        }
        // The translucent fill starts only on the eighth frame (slideFrames 7), once the lines span
        // the width, and a negative fillColor turns it off.
        if (GameUtil.slideFrames > 6 && fillColor >= 0) {
            fillAlphaRect(GameUtil.screenGraphics, fillColor, 0, y + 1 + GameUtil.slideInset, 240, height - 1 - (GameUtil.slideInset << 1), 75);
        }
        ++GameUtil.slideFrames;
        // The clip is reset to the full 240 × 350 area so later drawing is not confined to the
        // band.
        setClip(GameUtil.screenGraphics, 0, 0, 240, 350);
        // True once slideFrames × 36 reaches 240, which means slideFrames is 7 (6 × 36 = 216, 7 × 36 =
        // 252). After that it stays true until the counters are reset.
        return 240 <= GameUtil.slideFrames * 36;
    }
    
    static void advanceMessage(final int delta) {
        // If no text font is loaded, this does nothing. Otherwise refresh runs before the index is
        // read and moved by delta, which may be negative to step backward.
        if (GameUtil.textFont != null) {
            GameUtil.textFont.initLineSpacing();
            GameUtil.textFont.setLineSpacing(GameUtil.textFont.getLineSpacing() + delta);
        }
    }
    
    private static Animation createPanel() {
        final Animation sprite;
        // The sprite is created with a null first argument and at position 0, 0, then passed to
        // initSpriteIfNull before it is returned.
        ensureSpriteLoaded(sprite = new Animation(null, 0, 0));
        return sprite;
    }
    
    private static void resetSelectionState() {
        // The other players' name indexes are set to -1 and the round result and event to 0.
        GameUtil.playerTwoSuffix = -1;
        GameUtil.playerTwoPrefix = -1;
        GameUtil.teammateTwoPrefix = -1;
        GameUtil.teammateOneSuffix = -1;
        GameUtil.teammateOnePrefix = -1;
        GameUtil.roundResult = 0;
        GameUtil.currentEvent = 0;
        GameUtil.teammateTwoSuffix = -1;
        // Runs last, so anything it assigns overrides the defaults set just above.
        clearBracketScores();
    }
    
    private static void prepareGameScreen() {
        // Reset and sound stop happen before the old screen is dropped, so they still act on the
        // outgoing state.
        releaseLevelResources();
        stopCurrentSound();
        // The old GameScreen is unreferenced here before collectGarbage runs and the new one is
        // built, so both screens are not held by this field at once.
        GameUtil.gameState = null;
        collectGarbage();
        GameUtil.gameState = new GameScreen();
        // The start level comes from the last of the five gameOptions slots and must be set
        // before switchState(40) hands control to the new screen.
        GameScreen.themeId = GameUtil.gameOptions[4];
        startLoading(40);
    }

    private static void drawSpritePair(Animation sprite, Animation sprite1, int x, int y, int gap, boolean animated)
    {
        // The animated path draws through each sprite's own draw; the other path draws the
        // sprite's current frame directly from its source bank onto graphics, with the second
        // sprite shifted right by gap.
        if(animated)
        {
            sprite.drawAt(x, y);
            sprite1.drawAt(x + gap, y);
            return;
        }
        sprite.sheet.drawAnimFrame(screenGraphics, sprite.anim, 0, x, y);
        sprite1.sheet.drawAnimFrame(screenGraphics, sprite1.anim, 0, x + gap, y);
    }

    static void drawScreen(String title, int rightKey, int leftKey, String message)
    {
        // A null title skips the title bar entirely, leaving only the soft keys and optional
        // message.
        if(title != null)
        {
            // The bar image is used only when both banks are loaded; otherwise a flat strip 240
            // wide and 30 high stands in.
            if(boldFont != null && barRenderer != null)
            {
                barRenderer.drawFrame(screenGraphics, 5, 0, 0, 0);
            } else
            {
                fillColoredRect(806405, 0, 0, 240, 30);
            }
            // measuring stores the title's width in Font.lastWidth
            bannerSprite.measureWidth(title);
            // A title wider than the 240-pixel screen is drawn from x 0 instead of centred at x
            // 120, so its start stays visible; for example a width of 260 gives 120 - 130 = -10,
            // which takes the left branch.
            if(120 - (SpriteFont.textWidth >> 1) < 0)
            {
                bannerSprite.drawText(screenGraphics, title, 0, 8, 20);
            } else
            {
                bannerSprite.drawText(screenGraphics, title, 120, 8, 17);
            }
        }
        drawSoftKeys(rightKey, leftKey, true);
        if(message != null)
        {
            // The message sits on a translucent band from y 160 to 190, drawn before the text so
            // the text stays on top.
            fillAlphaRect(screenGraphics, 3350455, 0, 160, 240, 30, 70);
            // The line spacing is raised by one for wrapped message text and lowered again right
            // after, because smallFont is shared with every other caller.
            smallFont.setLineSpacing(smallFont.getLineSpacing() + 1);
            smallFont.drawWrappedText(screenGraphics, message, 120, 175, 240, 3);
            smallFont.setLineSpacing(smallFont.getLineSpacing() - 1);
        }
    }

    private static void drawScreenWithBackground(String title, int rightKey, int leftKey)
    {
        // The background goes down first so the title bar and soft keys drawn by drawScreen appear
        // over it.
        if(background != null)
            screenGraphics.drawImage(background, 0, 0, 0);
        drawScreen(title, rightKey, leftKey, null);
    }

    private static void drawProgressBar(int color, int y, int current, int total, int percent)
    {
        screenGraphics.setColor(4399492);
        screenGraphics.drawRect(58, y - 2, 124, 6);
        // A percent of -1 means a full bar; the fill is percent of 120 pixels, so 50 gives (50 *
        // 120) / 100 = 60 pixels inside the 124-wide outline starting at x 58.
        if(percent == -1)
            percent = 100;
        fillColoredRect(color, 60, y, (percent * 120) / 100, 3);
    }

    static void drawSoftKeys(int rightKey, int leftKey, boolean drawBar)
    {
        // Returning here skips both the bar and both key labels.
        if(allowSkip)
            return;
        if(drawBar && boldFont != null)
        {
            // Frame 0 is the empty bar; frames 2 and 1 add the right and left key backgrounds only
            // for keys that are present, where -1 marks an absent key.
            boldFont.setFrameSet(0);
            boldFont.drawFrame(screenGraphics, 0, 0, 333, 0);
            boldFont.setFrameSet(0);
            if(rightKey != -1)
                boldFont.drawFrame(screenGraphics, 2, 0, 333, 0);
            if(leftKey != -1)
                boldFont.drawFrame(screenGraphics, 1, 0, 333, 0);
        } else
        if(drawBar && boldFont == null)
            fillColoredRect(806405, 0, 337, 240, 13);
        smallFont.setFrameSet(0);
        // Labels come from text table 0 by key id, the right one at x 237 and the left one at x 3;
        // key 31 with no active menu draws icon frame 9 instead of text, and the same test on
        // rightKey also decides the left side.
        if(rightKey != -1)
            if(rightKey == 31 && GameScreen.hudMainIcon == -1)
                dialogSprite.drawFrame(screenGraphics, 9, 227, 341, 0);
            else
                smallFont.drawText(screenGraphics, findString(0, rightKey), 237, 348, 40);
        if(leftKey != -1)
            if(rightKey == 31 && GameScreen.hudMainIcon == -1)
            {
                dialogSprite.drawFrame(screenGraphics, 9, 1, 341, 0);
                return;
            } else
            {
                smallFont.drawText(screenGraphics, findString(0, leftKey), 3, 348, 36);
                return;
            }
    }

    private static void resetGameOptions()
    {
        // Mode returns to 0 while entries 1, 2 and 3 take saved options 3, 1 and 2 in that order,
        // and entry 4 always starts at 2.
        gameOptions[0] = 0;
        gameOptions[1] = savedOptions[3];
        gameOptions[2] = savedOptions[1];
        gameOptions[3] = savedOptions[2];
        gameOptions[4] = 2;
    }

    private static void drawPortrait(Animation sprite, int x, int y)
    {
        // The clip keeps the sprite inside the 48 by 52 interior of the portrait frame; the sprite
        // is anchored at x + 25, y + 49, near the bottom centre of that area.
        screenGraphics.setClip(x + 1, y + 1, 48, 52);
        sprite.drawAt(x + 25, y + 49);
        // Restoring the full 240 by 350 clip is needed or every later draw would be cut to the
        // portrait box.
        setClip(screenGraphics, 0, 0, 240, 350);
    }

    private static void ensureSpriteLoaded(Animation sprite)
    {
        // Loads from portraitBank only once; a sprite whose source is already set is left
        // untouched.
        if(sprite.sheet == null)
            sprite.play(buttonSprite, 0, 0);
    }

    static String getName(int index, int prefix, int suffix)
    {
        // A prefix of -1 selects a whole name from the table; any other value joins a prefix and a
        // suffix, so prefix 2 with suffix 5 yields namePrefixes[2] followed by nameSuffixes[5].
        if(prefix == -1)
        {
            // the entry after the last preset name is the player's own name
            if(index == (gameOptions[0] >= 2 ? 20 : 10) + 1)
                return playerName;
            return fighterNames[index];
        } else
        {
            return new StringBuffer().append(namePrefixes[prefix]).append(nameSuffixes[suffix]).toString();
        }
    }

    public static boolean isSecondaryMode()
    {
        // Only modes 1 and 3 count; modes 0, 2 and any other value return false.
        if(gameOptions[0] != 1 && gameOptions[0] != 3)
            return false;
        return true;
    }

    private static void drawLegend(int x, int y)
    {
        // The legend frame is drawn first, then five labels at its anchor points 6 to 10, using
        // texts 103 to 107 of table 1 centred on each point.
        cursorSprite.drawFrame(screenGraphics, 0, x, y, 0);
        for(int i = 0; i < 5; i++)
        {
            int labelX = x + cursorSprite.getAnchorX(0, i + 6);
            int labelY = y + cursorSprite.getAnchorY(0, i + 6);
            String s = findString(1, i + 103);
            hintFont.setFrameSet(0);
            hintFont.drawText(screenGraphics, s, labelX, labelY, 3);
        }
    }

    private static void drawShapes(int x, int y, byte first[], byte second[])
    {
        // Either outline may be null and is then skipped; both share the same centre at x + 63, y
        // + 50, so the second is drawn over the first in its own colour.
        if(first != null)
            drawStatPentagon(first, 20, x + 63, y + 50, 2424524);
        if(second != null)
            drawStatPentagon(second, 20, x + 63, y + 50, 14024463);
    }

    private static void createSelectionSprites()
    {
        // Both arrows are rebuilt from frames 32 and 33 of interfaceBank, so any earlier arrow
        // sprites are dropped and state such as the current animation starts over.
        currentMenu = null;
        currentMenu2 = null;
        currentMenu = new Animation(arrowSet, 32, 0);
        currentMenu2 = new Animation(arrowSet, 33, 0);
        currentMenu.setStep(0, false);
        currentMenu2.setStep(1, false);
    }

    private static void initRecordStore()
    {
        try
        {
            // The version record is read only when it passes the size check; otherwise
            // storeVersion keeps its current value, which on first run forces the rebuild below.
            if(checkRecord(1))
                saveLoad(false, 1);
            RecordStore store = RecordStore.openRecordStore("rms_wb08", true);
            int numRecords = store.getNumRecords();
            // an unknown store version gets a fresh store with 14 empty records
            if(storeVersion != 106)
            {
                // An existing store is deleted rather than reused because addRecord appends after
                // the ids already taken, and the records must be ids 1 to 14 for saveLoad and
                // checkRecord.
                if(numRecords != 0)
                {
                    store.closeRecordStore();
                    RecordStore.deleteRecordStore("rms_wb08");
                    store = RecordStore.openRecordStore("rms_wb08", true);
                }
                for(int i = 0; i < 14; i++)
                    store.addRecord(new byte[0], 0, 0);
            }
            // Errors opening or rebuilding the store are ignored, and the version record is
            // written afterwards in every case; saveLoad returns false if that write fails.
            store.closeRecordStore();
        }
        catch(Exception exception) { }
        saveLoad(true, 1);
    }

    static boolean checkRecord(int id)
    {
        new StringBuffer().append("RMS : CHECK <").append(id).append(">").toString();
        // A record is valid only if it exists, holds data and has exactly the size saveLoad writes
        // for that id; an empty record from a fresh store makes getRecord return null, so it fails
        // here.
        boolean flag = true;
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("rms_wb08", true);
            if(store.getRecord(id) != null)
            {
                int recordSize = store.getRecordSize(id);
                int expected;
                switch(id)
                {
                case 1:
                    expected = 1;
                    break;

                case 2:
                    expected = 7;
                    break;

                case 3:
                    expected = 80;
                    break;

                case 4:
                case 6:
                    expected = 78;
                    break;

                case 5:
                case 7:
                    expected = 183;
                    break;

                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    expected = 11;
                    break;

                case 13:
                    expected = 5;
                    break;

                case 14:
                    expected = 2;
                    break;

                // Ids outside 1 to 14 expect size 0, which a record holding data never has, so
                // they always fail.
                default:
                    expected = 0;
                    break;
                }
                if(recordSize != expected)
                    flag = false;
            } else
            {
                flag = false;
            }
        }
        catch(Exception exception)
        {
            // A missing id or a store that cannot open also reports the record as invalid.
            flag = false;
        }
        finally
        {
            try
            {
                if(store != null)
                    store.closeRecordStore();
            }
            catch(Exception exception1) { }
        }
        return flag;
    }

    private static void resetRecord(int id)
    {
        new StringBuffer().append("RMS : RESET <").append(id).append(">").toString();
        RecordStore store = null;
        // In-memory state is reset first, so the game matches the emptied record even if the store
        // write below fails.
        switch(id)
        {
        case 3:
            resetState();
            break;

        case 4:
        case 6:
            clearBracketScores();
            break;

        default:
            break;
        }
        try
        {
            store = RecordStore.openRecordStore("rms_wb08", true);
            // Writing zero bytes leaves the record in place with no data, so checkRecord reports
            // it invalid until the next save.
            store.setRecord(id, new byte[0], 0, 0);
        }
        catch(Exception exception) { }
        finally
        {
            try
            {
                if(store != null)
                    store.closeRecordStore();
            }
            catch(Exception exception1) { }
        }
    }

    static boolean saveLoad(boolean save, int id)
    {
        new StringBuffer().append("RMS : ").append(save ? "SAVE" : "LOAD").append(" <").append(id).append(">").toString();
        boolean ok = true;
        RecordStore store = null;
        try
        {
            // The store is opened for each call, and any exception makes the call return false
            // and closes it; each case reads or writes a buffer whose fixed size matches the value
            // checkRecord expects.
            store = RecordStore.openRecordStore("rms_wb08", true);
            switch(id)
            {
            case 1:
                {
                    byte bs[] = new byte[1];
                    if(save)
                    {
                        // Record 1 holds only the version byte, which initRecordStore compares
                        // against 106.
                        bs[0] = 106;
                        store.setRecord(id, bs, 0, 1);
                        break;
                    }
                    store.getRecord(id, bs, 0);
                    storeVersion = bs[0];
                    break;
                }

            case 2:
                {
                    byte bs[] = new byte[7];
                    if(save)
                    {
                        // Layout: bytes 0-1 hold gameCounter as a short, bytes 2-6 the five saved
                        // options; loading restores options 1 to 4 and keeps savedOptions[0] as it
                        // was.
                        writeShort(bs, 0, (short)gameCounter);
                        for(int i = 0; i < 5; i++)
                            bs[i + 2] = (byte)savedOptions[i];

                        store.setRecord(id, bs, 0, 7);
                        break;
                    }
                    store.getRecord(id, bs, 0);
                    gameCounter = readShort(bs, 0);
                    for(int i = 0; i < 5; i++)
                        if(i != 0)
                            savedOptions[i] = bs[i + 2];

                    break;
                }

            case 3:
                {
                    byte bs[] = new byte[80];
                    if(save)
                    {
                        // Layout: 0 id, 1-8 name, 9-14 profile flags, 15 type, 16-18 skin, hair
                        // and outfit, 19-22 total points, 28-37 five best scores as shorts, 38
                        // level, 39-44 unlocked items, 45-49 medals, 50 mode flag, 51-79
                        // achievements.
                        bs[0] = playStyle;
                        bs[15] = playerCountry;
                        bs[16] = (byte)careerWeek;
                        bs[17] = (byte)weekSlot;
                        bs[18] = (byte)careerYear;
                        bs[38] = difficultyFlag;
                        writeInt(bs, 19, rankingPoints);
                        System.arraycopy(colorChoices, 0, bs, 9, 6);
                        System.arraycopy(counters, 0, bs, 39, 6);
                        System.arraycopy(GameScreen2.unlockedLevels, 0, bs, 45, 5);
                        for(int i = 0; i < 5; i++)
                            writeShort(bs, 28 + i * 2, (short)currentStats[i]);

                        // Each name character is stored as its low byte, one per byte from index
                        // 1; loading always reads eight bytes.
                        for(int i = 0; i < playerName.length(); i++)
                            bs[i + 1] = (byte)playerName.charAt(i);

                        // Only whether the mode is 2 or above is kept, so loading restores
                        // gameOptions[0] as either 0 or 2.
                        bs[50] = (byte)(gameOptions[0] >= 2 ? 1 : 0);
                        System.arraycopy(eventsVisited, 0, bs, 51, 29);
                        store.setRecord(id, bs, 0, 80);
                        break;
                    }
                    store.getRecord(id, bs, 0);
                    StringBuffer buffer = new StringBuffer();
                    for(int i = 0; i < 8; i++)
                        buffer.append((char)bs[i + 1]);

                    // Trimming removes the zero bytes that pad a name shorter than eight
                    // characters, since trim drops characters at or below the space character.
                    playerName = buffer.toString().trim();
                    playStyle = bs[0];
                    playerCountry = bs[15];
                    careerWeek = bs[16];
                    weekSlot = bs[17];
                    careerYear = bs[18];
                    difficultyFlag = bs[38];
                    rankingPoints = readInt(bs, 19);
                    for(int i = 0; i < 5; i++)
                    {
                        currentStats[i] = readShort(bs, 28 + i * 2);
                        displayedStats[i] = currentStats[i];
                    }

                    System.arraycopy(bs, 9, colorChoices, 0, 6);
                    System.arraycopy(bs, 39, counters, 0, 6);
                    System.arraycopy(bs, 45, GameScreen2.unlockedLevels, 0, 5);
                    gameOptions[0] = bs[50] == 0 ? 0 : 2;
                    System.arraycopy(bs, 51, eventsVisited, 0, 29);
                    // The loaded name replaces the player's slot in playerNames, and the slot
                    // index depends on the mode restored just above.
                    fighterNames[(gameOptions[0] >= 2 ? 20 : 10) + 1] = playerName;
                    break;
                }

            case 4:
            case 6:
                {
                    byte bs[] = new byte[78];
                    if(save)
                    {
                        // Layout: 0 stage, 1-5 game options, 6 current stage, 7-8 position, 9-16
                        // slot values, 17-40 progress data, 41-56 slot pairs, 57-70 three flag
                        // rows of 8, 4 and 2, 71-74 counters, 75-76 time as a short, 77 mode.
                        bs[0] = (byte)comboBonus;
                        bs[6] = (byte)currentEvent;
                        bs[7] = (byte)roundResult;
                        bs[8] = (byte)playerSlot;
                        bs[71] = (byte)bracketsPlayed;
                        bs[72] = (byte)roundsWon;
                        bs[73] = (byte)totalRounds;
                        bs[74] = (byte)roundsPerBracket;
                        writeShort(bs, 75, (short)bracketTime);
                        System.arraycopy(fighterTaken, 0, bs, 17, 24);
                        System.arraycopy(bracketScores[0], 0, bs, 57, 8);
                        System.arraycopy(bracketScores[1], 0, bs, 65, 4);
                        System.arraycopy(bracketScores[2], 0, bs, 69, 2);
                        // Fields held in a single byte wrap outside -128 to 127; for example a
                        // slot value of 200 is read back as -56.
                        for(int i = 0; i < 8; i++)
                        {
                            if(i < 5)
                                bs[i + 1] = (byte)gameOptions[i];
                            bs[i + 9] = (byte)slotIds[i];
                            bs[41 + i * 2] = slotNames[i][0];
                            bs[41 + i * 2 + 1] = slotNames[i][1];
                        }

                        bs[77] = (byte)gameOptions[0];
                        store.setRecord(id, bs, 0, 78);
                        break;
                    }
                    store.getRecord(id, bs, 0);
                    comboBonus = bs[0];
                    currentEvent = bs[6];
                    roundResult = bs[7];
                    playerSlot = bs[8];
                    bracketsPlayed = bs[71];
                    roundsWon = bs[72];
                    totalRounds = bs[73];
                    roundsPerBracket = bs[74];
                    bracketTime = readShort(bs, 75);
                    System.arraycopy(bs, 17, fighterTaken, 0, 24);
                    System.arraycopy(bs, 57, bracketScores[0], 0, 8);
                    System.arraycopy(bs, 65, bracketScores[1], 0, 4);
                    System.arraycopy(bs, 69, bracketScores[2], 0, 2);
                    for(int i = 0; i < 8; i++)
                    {
                        if(i < 5)
                            gameOptions[i] = bs[i + 1];
                        slotIds[i] = bs[i + 9];
                        slotNames[i][0] = bs[41 + i * 2];
                        slotNames[i][1] = bs[41 + i * 2 + 1];
                    }

                    // The mode byte at 77 is applied last, so it overrides the value loaded from
                    // byte 1 in the loop.
                    gameOptions[0] = bs[77];
                    break;
                }

            case 5:
            case 7:
                {
                    byte bs[] = new byte[183];
                    if(save)
                    {
                        // Layout: 0 turn flag, 1-16 four ints, 17-96 twenty round scores, 97-98
                        // team ids, 99-104 three round data pairs, 105-182 match data.
                        bs[0] = (byte)(GameScreen.isRightSide ? 1 : 0);
                        writeInt(bs, 1, GameScreen.gameIndex);
                        writeInt(bs, 5, GameScreen.matchClock);
                        writeInt(bs, 9, GameScreen.setIndex);
                        writeInt(bs, 13, GameScreen.courtSide);
                        System.arraycopy(GameScreen.setsWon, 0, bs, 97, 2);
                        System.arraycopy(GameScreen.gamePoints, 0, bs, 105, 78);
                        for(int i = 0; i < 3; i++)
                            System.arraycopy(GameScreen.gamesWon[i], 0, bs, 99 + i * 2, 2);

                        // Entries 0-9 hold column 0 of rows 0-9 and entries 10-19 hold column 1;
                        // for example i = 12 maps to row 2, column 1, at byte 17 + 48 = 65.
                        for(int i = 0; i < 20; i++)
                        {
                            int row = i < 10 ? i : i - 10;
                            writeInt(bs, 17 + i * 4, GameScreen.statCounts[row][i < 10 ? 0 : 1]);
                        }

                        store.setRecord(id, bs, 0, 183);
                    } else
                    {
                        store.getRecord(id, bs, 0);
                        GameScreen.isRightSide = bs[0] == 1;
                        GameScreen.gameIndex = readInt(bs, 1);
                        GameScreen.matchClock = readInt(bs, 5);
                        GameScreen.setIndex = readInt(bs, 9);
                        GameScreen.courtSide = readInt(bs, 13);
                        System.arraycopy(bs, 97, GameScreen.setsWon, 0, 2);
                        System.arraycopy(bs, 105, GameScreen.gamePoints, 0, 78);
                        // Only the round data pairs up to the saved round index are restored;
                        // later rows keep their current contents.
                        for(int i = 0; i <= GameScreen.setIndex; i++)
                            System.arraycopy(bs, 99 + i * 2, GameScreen.gamesWon[i], 0, 2);

                        for(int i = 0; i < 20; i++)
                        {
                            int row = i < 10 ? i : i - 10;
                            GameScreen.statCounts[row][i < 10 ? 0 : 1] = readInt(bs, 17 + i * 4);
                        }

                    }
                    // Runs after both save and load, so the current team always follows the turn
                    // flag.
                    if(GameScreen.isRightSide)
                    {
                        GameScreen.nextPlayer = GameScreen.playerOne;
                        break;
                    }
                    GameScreen.nextPlayer = GameScreen.playerTwo;
                    break;
                }

            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                {
                    byte bs[] = new byte[11];
                    if(save)
                    {
                        // Ids 8 to 12 share one layout for the table of HighScores.level: five
                        // scores as shorts in bytes 0-9 and that level's medal in byte 10.
                        bs[10] = GameScreen2.unlockedLevels[GameScreen2.mode];
                        for(int i = 0; i < 5; i++)
                            writeShort(bs, 0 + i * 2, (short)(GameScreen2.bestScores[i] / 10));

                        store.setRecord(id, bs, 0, 11);
                        break;
                    }
                    store.getRecord(id, bs, 0);
                    GameScreen2.unlockedLevels[GameScreen2.mode] = bs[10];
                    for(int i = 0; i < 5; i++)
                        GameScreen2.bestScores[i] = readShort(bs, 0 + i * 2) * 10;

                    break;
                }

            case 13:
                {
                    byte bs[] = new byte[5];
                    if(save)
                    {
                        for(int i = 0; i < 5; i++)
                            bs[i] = (byte)quickMatchOptions[i];

                        store.setRecord(id, bs, 0, 5);
                        break;
                    }
                    store.getRecord(id, bs, 0);
                    for(int i = 0; i < 5; i++)
                        quickMatchOptions[i] = bs[i];

                    break;
                }

            case 14:
                {
                    byte bs[] = new byte[2];
                    if(save)
                    {
                        bs[0] = (byte)(hasBonus ? 1 : 0);
                        // Vibration is stored inverted, 0 meaning on, and the bonus unlock as 1
                        // meaning on, so an all-zero record loads as vibration on and no bonus.
                        bs[1] = (byte)(simpleLoading ? 0 : 1);
                        store.setRecord(id, bs, 0, 2);
                        break;
                    }
                    store.getRecord(id, bs, 0);
                    simpleLoading = bs[1] == 0;
                    hasBonus = bs[0] == 1;
                    break;
                }

            default:
                break;
            }
            store.closeRecordStore();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            ok = false;
            try
            {
                if(store != null)
                    store.closeRecordStore();
            }
            catch(Exception exception1) { }
        }
        return ok;
    }

    // counts the consecutive 8-byte entries of the same type whose key matches above the given byte level
    private static int countEntries(int offset, int level, byte header[])
    {
        // With level 1 the shift is 8, so only the upper three key bytes must match; entries
        // differing only in their lowest byte count as one group, and counting stops at the first
        // entry of another type or key prefix.
        int shift = level << 3;
        int key = (readInt(header, offset + 1) >>> shift) << shift;
        byte type = header[offset];
        int count;
        for(count = 0; offset < header.length && type == header[offset + (count << 3)]
                && (readInt(header, offset + 1 + (count << 3)) >>> shift) << shift == key; count++) { }
        return count;
    }

    private static Object parseArray(int depth, int offset, int typeIndex, int mode, byte header[], byte data[])
    {
        int length;
        // At depth 1 the length comes straight from the entry's length byte; deeper arrays take
        // the last index byte seen in the group of matching entries, plus one.
        if(depth == 1)
        {
            length = header[offset + 1 + 4];
        } else
        {
            // The key is compared above the lowest depth - 1 bytes, and byte depth - 2 of each key
            // is the index along this dimension; at depth 2 that is the lowest byte, so entries
            // ending in 0, 1 and 2 give length 3.
            int level = depth - 1;
            int shift = level << 3;
            int key = (readInt(header, offset + 1) >>> shift) << shift;
            int last = 0;
            byte type = header[offset];
            int value;
            for(int k = 0; offset < header.length && type == header[offset + (k << 3)]
                    && ((value = readInt(header, offset + 1 + (k << 3))) >>> shift) << shift == key; k++)
            {
                last = value >>> (level - 1 << 3) & 0xff;
            }
            length = last + 1;
        }
        Object result = null;
        switch(depth)
        {
        case 1:
            {
                int values[] = new int[length];
                // The start read from bytes 6-7 of the entry is a byte offset into data; element
                // width follows the type byte at typeIndex, so type 1 with start 10 reads element
                // 3 at 10 + 6 = 16.
                short start = readShort(header, offset + 1 + 4 + 1);
                for(int i = 0; i < length; i++)
                {
                    switch(header[typeIndex])
                    {
                    case 0:
                        values[i] = data[start + i];
                        break;

                    case 1:
                        values[i] = readShort(data, start + (i << 1));
                        break;

                    case 2:
                        values[i] = readInt(data, start + (i << 2));
                        break;

                    // An unknown type byte leaves every element 0.
                    default:
                        break;
                    }
                }
                result = values;
                break;
            }

        case 2:
            {
                // Each row of a depth-2 array is the next consecutive 8-byte header entry, read as
                // a depth-1 array.
                int values[][] = new int[length][];
                for(int i = 0; i < length; i++)
                    values[i] = (int[])parseArray(1, offset + i * 8, typeIndex, 2, header, data);

                result = values;
                break;
            }

        case 3:
            {
                int values[][][] = new int[length][][];
                // pos counts header entries already used, so each slab begins where the previous
                // one's entries ended, as counted by countEntries at the matching level.
                int pos = 0;
                for(int i = 0; i < length; i++)
                {
                    values[i] = (int[][])parseArray(2, offset + pos * 8, typeIndex, 2, header, data);
                    pos += countEntries(offset + pos * 8, 1, header);
                }

                result = values;
                break;
            }

        case 4:
            {
                int values[][][][] = new int[length][][][];
                int pos = 0;
                for(int i = 0; i < length; i++)
                {
                    values[i] = (int[][][])parseArray(3, offset + pos * 8, typeIndex, 2, header, data);
                    pos += countEntries(offset + pos * 8, 2, header);
                }

                result = values;
                break;
            }

        default:
            break;
        }
        // Nested calls always pass mode 2; the caller's mode is applied to the outermost result.
        return convertArrayType(result, mode);
    }

    private static int[] flatten(Object array)
    {
        int result[] = null;
        // Sub-arrays are joined in row order by concat, so a 2 by 3 array gives its six values row
        // after row; a dimension outside 1 to 4, or an empty outer array, returns null.
        switch(arrayDimensions(array))
        {
        case 1:
            result = (int[])array;
            break;

        case 2:
            {
                int rows[][] = (int[][])array;
                for(int i = 0; i < rows.length; i++)
                    result = concatIntArrays(result, flatten(rows[i]));

                break;
            }

        case 3:
            {
                int rows[][][] = (int[][][])array;
                for(int i = 0; i < rows.length; i++)
                    result = concatIntArrays(result, flatten(rows[i]));

                break;
            }

        case 4:
            {
                int rows[][][][] = (int[][][][])array;
                for(int i = 0; i < rows.length; i++)
                    result = concatIntArrays(result, flatten(rows[i]));

                break;
            }

        default:
            break;
        }
        return result;
    }

    // Converts an int array of up to four dimensions to byte (0) or short (1) elements; 2 returns it unchanged.
    private static Object convertArrayType(Object source, int kind)
    {
        Object converted = null;
        // The dimension count picks the cast, and each level recurses on its sub-arrays until
        // one-dimensional int arrays reach copyArrayElements. There, each int is narrowed by a
        // cast, so out-of-range values wrap: 300 becomes byte 44 and 70000 becomes short 4464.
        int i = arrayDimensions(source);
        Object result = null;
        // Any kind other than 0, 1 or 2, or an array of more than four dimensions, falls through
        // and returns null.
        switch (kind) {
            case 2:
                result = source;
                break;
            case 1:
                switch (i) {
                    case 1:
                        int[] ints1d = (int[]) source;
                        short[] shorts1d = new short[ints1d.length];
                        copyArrayElements(ints1d, 0, shorts1d, 0, ints1d.length);
                        converted = shorts1d;
                        break;
                    case 2:
                        int[][] ints2d = (int[][]) source;
                        short[][] shorts2d = new short[ints2d.length][];
                        for (int j = 0; j < ints2d.length; j++) {
                            shorts2d[j] = ((short[]) convertArrayType(ints2d[j], kind));
                        }
                        converted = shorts2d;
                        break;
                    case 3:
                        int[][][] ints3d = (int[][][]) source;
                        short[][][] shorts3d = new short[ints3d.length][][];
                        for (int j = 0; j < ints3d.length; j++) {
                            shorts3d[j] = ((short[][]) convertArrayType(ints3d[j], kind));
                        }
                        converted = shorts3d;
                        break;
                    case 4:
                        int[][][][] ints4d = (int[][][][]) source;
                        short[][][][] shorts4d = new short[ints4d.length][][][];
                        for (int j = 0; j < ints4d.length; j++) {
                            shorts4d[j] = ((short[][][]) convertArrayType(ints4d[j], kind));
                        }
                        converted = shorts4d;
                }
                result = converted;
                break;
            case 0:
                byte[] bytes1d;
                switch (i) {
                    case 1:
                        int[] ints1d = (int[]) source;
                        bytes1d = new byte[ints1d.length];
                        copyArrayElements(ints1d, 0, bytes1d, 0, ints1d.length);
                        converted = bytes1d;
                        break;
                    case 2:
                        int[][] ints2d = (int[][]) source;
                        byte[][] bytes2d = new byte[ints2d.length][];
                        for (int j = 0; j < ints2d.length; j++) {
                            bytes2d[j] = ((byte[]) convertArrayType(ints2d[j], kind));
                        }
                        converted = bytes2d;
                        break;
                    case 3:
                        int[][][] ints3d = (int[][][]) source;
                        byte[][][] bytes3d = new byte[ints3d.length][][];
                        for (int j = 0; j < ints3d.length; j++) {
                            bytes3d[j] = ((byte[][]) convertArrayType(ints3d[j], kind));
                        }
                        converted = bytes3d;
                        break;
                    case 4:
                        int[][][][] ints4d = (int[][][][]) source;
                        byte[][][][] bytes4d = new byte[ints4d.length][][][];
                        for (int j = 0; j < ints4d.length; j++) {
                            bytes4d[j] = ((byte[][][]) convertArrayType(ints4d[j], kind));
                        }
                        converted = bytes4d;
                }
                result = converted;
        }
        return result;
    }

    private static int arrayDimensions(Object array) {
        // Counts the '[' characters in the runtime class name: int[][] is named "[[I" and gives 2;
        // null and non-array objects give 0.
        Class type = array == null ? null : array.getClass();
        String str = type == null ? "" : type.getName();
        int i = 0;
        for (int j = 0; j < str.length(); j++) {
            if (str.charAt(j) == '[') {
                i++;
            }
        }
        return i;
    }

    // 0 = byte, 1 = short, 2 = int, 3 = other element type, -1 = not an array.
    private static int arrayElementKind(Object source) {
        Class type = source == null ? null : source.getClass();
        String str = type == null ? "" : type.getName();
        if (!type.isArray()) {
            return -1;
        }
        // A primitive array's class name ends with its type letter, and arrays of any depth share
        // it: "[[I" also gives 2, so callers that care about depth must check arrayDimensions too.
        // Object arrays end in ';' and give 3.
        switch (str.charAt(str.length() - 1)) {
            case 66:
                return 0;
            case 83:
                return 1;
            case 73:
                return 2;
        }
        return 3;
    }

    /**
     * A null argument counts as empty, and a new array is always returned; two nulls give a
     * zero-length array.
     */
    private static int[] concatIntArrays(int[] first, int[] second) {
        int i = 0;
        int j = 0;
        if (first != null) {
            i = first.length;
        }
        if (second != null) {
            j = second.length;
        }
        int[] result = new int[i + j];
        if (first != null) {
            copyArrayElements(first, 0, result, 0, i);
        }
        if (second != null) {
            copyArrayElements(second, 0, result, i, j);
        }
        return result;
    }

    private static void copyArrayElements(Object source, int sourceStart, Object target, int targetStart, int count) {
        // Returns without copying on the same array, a null source, a zero count, or (below) a
        // dimension mismatch.
        if ((source == target) || (source == null)
                || (count == 0)) {
            return;
        }
        int i = arrayDimensions(source);
        int j = arrayDimensions(target);
        int k = arrayElementKind(source);
        int m = arrayElementKind(target);
        if (i != j) {
            return;
        }
        // Arrays with the same element kind go straight to System.arraycopy.
        if (m == k) {
            System.arraycopy(source, 0, target, targetStart, count);
        } else if ((k == 2) && (i == 1)) {
            int[] sourceInts = (int[]) source;
            short[] targetShorts;
            byte[] targetBytes;
            switch (m) {
                case 0:
                    targetBytes = (byte[]) target;
                    for (int n = 0; n < targetBytes.length; n++) {
                        targetBytes[n] = ((byte) sourceInts[n]);
                    }
                    break;
                case 1:
                    targetShorts = (short[]) target;
                    for (int n = 0; n < targetShorts.length; n++) {
                        targetShorts[n] = ((short) sourceInts[n]);
                    }
                    break;
            }
        } else {
            // Any other kind mismatch, such as short to int, throws.
            throw new ArrayStoreException();
        }
    }

    /**
     * Little-endian, low byte first, and returns the next free offset: 0x1234 at offset 0 writes
     * {0x34, 0x12} and returns 2.
     */
    private static int writeShort(byte[] data, int offset, short value) {
        data[(offset++)] = ((byte) value);
        data[(offset++)] = ((byte) (value >>> 8));
        return offset;
    }

    /**
     * Same little-endian order over four bytes; the returned offset is 4 past the start.
     */
    private static int writeInt(byte[] data, int offset, int value) {
        data[(offset++)] = ((byte) value);
        data[(offset++)] = ((byte) (value >>> 8));
        data[(offset++)] = ((byte) (value >>> 16));
        data[(offset++)] = ((byte) (value >>> 24));
        return offset;
    }

    static short readShort(byte[] data, int offset) {
        // Masking each byte with 0xFF stops sign extension before the bytes are combined; the
        // final short cast restores the sign, so bytes FF FF give -1.
        return (short) ((data[(offset++)] & 0xFF) | (data[offset] & 0xFF) << 8);
    }

    private static int readInt(byte[] data, int offset) {
        // Bytes 01 00 00 00 give 1, and bytes FF FF FF FF give -1, with no mask needed on the top
        // byte.
        return (data[(offset++)] & 0xFF) | (data[(offset++)] & 0xFF) << 8 | (data[(offset++)] & 0xFF) << 16 | (data[offset] & 0xFF) << 24;
    }

    static void collectGarbage() {
        try {
            // The short sleep gives the collector a moment to run; any exception is swallowed.
            System.gc();
            Thread.sleep(1L);
        } catch (Exception localException) {
        }
    }

    public static Animation obtainPanel() {
        // Reuses a released Sprite if one exists; otherwise a new one is registered, which flags
        // it -1 (reusable) unless its slot is already locked, so callers that keep it should lock
        // it.
        Animation localPanel = (Animation) findPoolObject(1);
        if (localPanel == null) {
            localPanel = new Animation(null, 0, 0);
            registerObject(localPanel);
        }
        return localPanel;
    }

    public static int countNonNull(Object[] items) {
        int count = 0;
        for (int index = 0; index < items.length; index++) {
            if (items[index] != null) {
                count++;
            }
        }
        return count;
    }

    public static int indexOfIdentity(Object[] items, Object item, int start) {
        // Matches by reference with ==, not equals, and always scans from index 0; searching for
        // null finds the first empty slot.
        for (int i = 0; i < items.length; i++) {
            if (items[i] == item) {
                return i;
            }
        }
        return -1;
    }

    public static int addToPool(Object[] pool, Object item) {
        // An object already in the array keeps its slot, so it never takes two slots. Otherwise
        // the first null slot is used; on a full array the index stays -1 and the store throws
        // ArrayIndexOutOfBoundsException.
        int slot = indexOfIdentity(pool, item,
                0);
        if (slot < 0) {
            slot = indexOfIdentity(pool, null, 0);
        }
        new StringBuffer().append("Object Pool overflow @").append(pool).toString();

        pool[slot] = item;
        return slot;
    }

    public static int removeFromPool(Object[] pool, Object item) {
        // Returns the former slot index or -1; the poolStates flags are left alone, so callers who
        // need a clean flag must reset it.
        int slot = indexOfIdentity(pool, item,
                0);
        if (slot >= 0) {
            pool[slot] = null;
        }
        return slot;
    }

    public static void clearPool() {
        // Empties the first 15 slots and resets their flags to 0.
        for (int i = 0; i < 15; i++) {
            objectPool[i] = null;
            poolStates[i] = 0;
        }
    }

    public static void markPoolUsed() {
        // Every occupied slot, locked ones included, becomes -1 and can be handed out again by
        // findPoolObject.
        for (int i = 0; i < 15; i++) {
            if (objectPool[i] != null) {
                poolStates[i] = -1;
            } else {
                poolStates[i] = 0;
            }
        }
    }

    public static void releaseObject(Object item) {
        if (item == null) {
            return;
        }
        int slot;
        // Objects not in the pool are ignored; a registered one becomes available to
        // findPoolObject.
        if ((slot = indexOfIdentity(objectPool, item, 0))
                >= 0) {
            poolStates[slot] = -1;
        }
    }

    public static void lockObject(Object item) {
        if (item == null) {
            return;
        }
        int slot;
        // Registers an unknown object first, then flags it 1 so findPoolObject will skip it.
        if ((slot = indexOfIdentity(objectPool, item, 0))
                < 0) {
            slot = registerObject(item);
        }
        poolStates[slot] = 1;
    }

    // Returns a released pooled object (flag -1) of the requested kind; locked objects (flag 1) are skipped.
    public static Object findPoolObject(int kind) {
        // Finding an object does not change its flag, so until the caller locks it the same object
        // can be returned again.
        for (int i = 0; i < 15; i++) {
            if (poolStates[i] == -1) {
                MovingActor actor;
                switch (kind) {
                    case 1:
                        if ((objectPool[i] instanceof Animation)) {
                            return objectPool[i];
                        }
                        break;
                    // Kind 0 wants a MovingActor of type 6 or 10, kind 2 any other MovingActor,
                    // kind 3 an int array, and kind 1 a Sprite.
                    case 0:
                        if (((objectPool[i] instanceof MovingActor))
                                && (((actor = (MovingActor) objectPool[i]).kind == 6) || (actor.kind == 10))) {
                            return objectPool[i];
                        }
                        break;
                    case 2:
                        if (((objectPool[i] instanceof MovingActor))
                                && (((actor = (MovingActor) objectPool[i]).kind != 6) && (actor.kind != 10))) {
                            return objectPool[i];
                        }
                        break;
                    case 3:
                        if ((objectPool[i] instanceof int[])) {
                            return objectPool[i];
                        }
                        break;
                    }
            }
        }
        return null;
    }

    public static int registerObject(Object item) {
        if (item == null) {
            return -1;
        }
        int slot = addToPool(objectPool, item);
        // A locked slot keeps its 1; otherwise the slot is marked reusable.
        if (poolStates[slot] != 1) {
            poolStates[slot] = -1;
        }
        return slot;
    }

    static int randomInRange(int min, int max) {
        // Both bounds are inclusive: (3, 5) takes a non-negative draw modulo 3 and adds 3, giving
        // 3 to 5. Equal bounds return without drawing.
        if (max != min) {
            int i;
            if ((i = random.nextInt()) < 0) {
                i = -i;
            }
            return min + i % (max - min + 1);
        }
        return max;
    }

    static int scaleCurve(int value) {
        int i;
        // Worked example: scaleCurve(900) gives i = 900*804/3600 = 201, then 201 - 8120601/98304 =
        // 201 - 82 = 119; an input of 0 gives 0.
        return (i = value * 804 / 3600) - i * i * i / 98304;
    }

    static int fadeCurve(int value) {
        // Worked example: fadeCurve(900) gives i = 201 and 128 - 40401/256 = 128 - 157 = -29; an
        // input of 0 gives 128.
        int i = value * 804 / 3600;
        return 128 - i * i / 256;
    }

    // Bitwise integer square root with the given number of fractional bits.
    static int fixedSqrt(long value, int precision) {
        // A negative input or a negative second argument gives 0, and the second argument is
        // capped at 30.
        if ((value < 0L) || (precision < 0)) {
            return 0;
        }
        if (precision > 30) {
            precision = 30;
        }
        // Finds the smallest j with the value below 2^(4j) and sets i = 2j - 1. The even pre-shift
        // j drops low bits before the digit loop, and half of it is shifted back onto the root at
        // the end.
        int i = 30;
        for (int j = 1; j <= 15; j++) {
            if (value < 1L << (j << 2)) {
                i = (j << 1) - 1;
                break;
            }
        }
        int j;
        if ((j = (i - 1 << 1) - precision) < 0) {
            j = 0;
        }
        else if (j % 2 != 0) {
            j--;
        }
        long remaining = value >>> j;
        j >>>= 1;
        int k = Math.min(precision, i);
        long partialRoot = 0L;
        long trialBit = 1 << k;
        // Digit by digit, each pass tries adding trialBit to partialRoot and keeps it if the
        // remainder allows. The loop runs k + 1 times, and the shift count goes k, k-1 … 0, never
        // below zero. Example: 16 with 0 gives i = 3 and pre-shift 4, so remaining = 1 and
        // partialRoot = 1, and 1 << 2 returns 4.
        do {
            long squareStep = (partialRoot << 1) + trialBit << k--;
            if (remaining >= squareStep) {
                partialRoot += trialBit;
                remaining -= squareStep;
            }
        } while ((trialBit >>= 1) > 0L);
        return (int) (partialRoot << j);
    }

    static void swapElements(Object array, int first,
            int second) {
        int i;
        // For multidimensional arrays the element kind reports only the innermost type, so any
        // array deeper than one level is swapped as an Object[] of sub-arrays. A non-array gives
        // -1 and nothing is swapped.
        if ((i = arrayElementKind(array)) >= 0 && arrayDimensions(array) > 1) {
            i = 3;
        }
        switch (i) {
            case 0:
                byte[] bytes;
                byte b = (bytes = (byte[]) array)[first];
                bytes[first] = bytes[second];
                bytes[second] = b;
                break;
            case 1:
                short[] shorts;
                short s = (shorts = (short[]) array)[first];
                shorts[first] = shorts[second];
                shorts[second] = s;
                break;
            case 2:
                int[] ints;
                int j = (ints = (int[]) array)[first];
                ints[first] = ints[second];
                ints[second] = j;
                break;
            case 3:
                Object[] objects;
                Object held = (objects = (Object[]) array)[first];
                objects[first] = objects[second];
                objects[second] = held;
        }
    }

    // Sorts the keys ascending up to toIndex, moving the objects along with them.
    static void insertionSort(Object[] items, int[] keys, int from, int to) {
        new StringBuffer().append("fromIndex(").append(0).append(") > toIndex(").append(to).append(")").toString();
        new StringBuffer().append("Array index out of range: ").append(0).toString();
        new StringBuffer().append("Array index out of range: ").append(keys.length).toString();
        // The upper bound is inclusive, so it must be below the key array's length, and the object
        // array must be at least as long. The strict > leaves equal keys in order. Example: keys
        // {3, 1, 2} become {1, 2, 3}, and the objects move with them.
        for (int i = 0; i <= to; i++) {
            for (int j = i; (j > 0) && (keys[(j - 1)] > keys[j]); j--) {
                swapElements(keys, j, j - 1);
                swapElements(items, j, j - 1);
            }
        }
    }

    private static int indexOfValue(Object array, int value) {
        if (array == null) {
            return -1;
        }
        int i;
        // Elements are widened to int before comparing, so a byte array finds -1 but never 255.
        // The first match wins; no match, or a non-primitive array, gives -1.
        switch (i = arrayElementKind(array)) {
            case 0:
                byte[] bytes;
                for (int j = 0; j < (bytes = (byte[]) array).length; j++) {
                    if (bytes[j] == value) {
                        return j;
                    }
                }
                break;
            case 1:
                short[] shorts;
                for (int j = 0; j < (shorts = (short[]) array).length; j++) {
                    if (shorts[j] == value) {
                        return j;
                    }
                }
                break;
            case 2:
                int[] ints;
                for (int j = 0; j < (ints = (int[]) array).length; j++) {
                    if (ints[j] == value) {
                        return j;
                    }
                }
                break;
        }
        return -1;
    }

    static int toggleParity(int value) {
        // Pairs 1↔2, 3↔4, 5↔6, 7↔8: 4 gives 3 and 7 gives 8. Values outside 1 to 8 come back
        // unchanged.
        if ((value < 1) || (value > 8)) {
            return value;
        }
        if ((value & 0x1) == 0) {
            return value - 1;
        }
        return value + 1;
    }

    protected final void paint(Graphics g) {
        // In landscape only the notice screen is drawn and the frame logic is skipped.
        if (getWidth() > getHeight()) {
            drawRotateNotice(g);
            return;
        }
        // Guards against re-entry while a frame is still being processed.
        if (painting) {
            return;
        }
        g.setClip(0, 0, 240, 350);
        long frameStart = System.currentTimeMillis();
        painting = true;
        screenGraphics = g;
        // The current state gets event 2 first, then event 1, every frame.
        handleState(screenStack[screenTop], 2);
        handleState(screenStack[screenTop], 1);
        if ((screenStack[screenTop] == 40) && (bubblesReady)) {
            drawBubbles(screenGraphics);
        }
        frameDrawn = true;
        needsRedraw = needsRedraw;
        setClip(screenGraphics, 0, 0, 240, 350);
        // A pending key forces a redraw on the next frame.
        if (keyState != 0) {
            needsRedraw = true;
        }
        resetPointer();
        clearReleasedKeys();
        // Counts only completed portrait frames.
        tickCount += 1;

        painting = false;
    }

    // Shown while the screen is in landscape orientation.
    private static synchronized void drawRotateNotice(Graphics g) {
        g.setClip(0, 0, 400, 240);
        g.setColor(0);
        g.fillRect(0, 0, 400, 240);
        // The font and the string table load lazily on the first landscape paint. The strings come
        // from a cached pack that is unloaded straight away, so they survive through loadStrings
        // rather than through the pack state.
        if (smallFont == null) {
            smallFont = loadFont("/ft", true, 4, false, 3);
            smallFont.charMap = readPackEntry(2, true, null);
            smallFont.initLineSpacing();
        }
        if (stringBytes[0] == null) {
            loadPack("/st", true);
            loadStrings(0, readPackEntry(0, false, null), readPackEntry(1, false, null));
            unloadPack();
        }
        String str1 = findString(0, 85);

        String str2 = findString(0, 86);
        String str3 = findString(0, 87);

        // The three fixed string entries are drawn as lines at y 50, 80 and 110 on a band from y
        // 45 to 145.
        smallFont.wrapText(str1, 380);
        g.setColor(2185236);
        g.fillRect(0, 45, 400, 100);
        g.setColor(16777215);
        g.drawString(str1, 8, 50, 0);
        int offset_y = 80;
        g.drawString(str2, 8, offset_y, 0);
        offset_y = 110;
        g.drawString(str3, 8, offset_y, 0);
    }

    public final void run() {
        // Runs until threadRunning is cleared; while appHidden is set (by hideNotify) the thread only
        // yields and no frames are drawn.
        while (threadRunning) {
            if (appHidden) {
                Thread.yield();
            } else {
                long frameStart = System.currentTimeMillis();
                long frameGap;
                // A gap of more than 2000 ms since the previous frame is treated as a suspension,
                // and a hide/show pair is replayed.
                if ((frameGap = System.currentTimeMillis() - lastRepaint) > 2000L) {
                    System.out.println("FAKE_INTERRUPT_INTERVAL : 2000");
                    hideNotify();
                    showNotify();
                }
                lastRepaint = frameStart;
                repaint();
                System.out.println("serviceRepaints 1");
                serviceRepaints();
                releaseRecorded = false;
                long now = System.currentTimeMillis();
                // Wait out the rest of the frame; also stops if the clock goes backwards.
                while ((now - frameStart <= 55L) && (now >= frameStart)) {
                    Thread.yield();
                    try {
                        Thread.sleep(10L);
                    } catch (Exception localException) {
                    }
                    now = System.currentTimeMillis();
                }
                try {
                    Thread.sleep(10L);
                } catch (Exception localException2) {
                }
            }
        }
    }

    protected final void sizeChanged(int w, int h) {
        // Wider than tall means landscape: the current sound is queued and the loop paused. Going
        // back to portrait clears keys and resumes sound only in states 3 and 6.
        if (w > h) {
            pauseMusic();
            hideNotify();
        } else {
            resetKeys();
            if ((screenStack[screenTop] == 3) || (screenStack[screenTop] == 6)) {
                resumeMusic();
            }
            showNotify();
        }
    }

    protected final void hideNotify() {
        System.out.println(new StringBuffer().append("STATE : ").append(screenStack[screenTop]).toString());
        System.out.println("MAIN MENU STATE : 6");
        // Setting appHidden stops run from repainting until showNotify clears it.
        resetKeys();
        appHidden = true;
        if (screenStack[screenTop] != 42) {
            pauseMusic();
        }
    }

    protected final void showNotify() {
        appHidden = false;
        frameDrawn = true;
        needsRedraw = true;
        // A valid in-game menu gets command 0 instead of resuming sound; states 42 and 201 never
        // resume the queued sound here.
        if (isInGameMenuValid()) {
            handleMenuCommand(0);
        } else if ((screenStack[screenTop] != 42)
                && (screenStack[screenTop] != 201)) {
            resumeMusic();
        }
    }

    // Pack layout: entry count (16-bit LE), one 32-bit LE offset per entry, then the entry data.
    static void loadPack(String name, boolean cached) {
        try {
            // Any earlier pack is closed first, since only one pack is open at a time.
            unloadPack();
            resourceStream = GloftWI08.instance.getClass().getResourceAsStream(name);
            entryCount = (resourceStream.read() & 0xFF);
            entryCount += ((resourceStream.read() & 0xFF) << 8);
            packOffsets = new int[entryCount];
            for (int i = 0; i < entryCount; i++) {
                packOffsets[i] = (resourceStream.read() & 0xFF);
                packOffsets[i] += ((resourceStream.read() & 0xFF) << 8);
                packOffsets[i] += ((resourceStream.read() & 0xFF) << 16);
                packOffsets[i] += ((resourceStream.read() & 0xFF) << 24);
            }
            if (cached) {
                // Cached mode reads every entry in order and then closes the stream; entries with
                // a zero or negative size stay null.
                entryCache = new byte[entryCount][];
                for (int i = 0; i < entryCount - 1; i++) {
                    int size;
                    if ((size = packOffsets[(i + 1)] - packOffsets[i]) > 0) {
                        entryCache[i] = new byte[size];
                        new DataInputStream(resourceStream).readFully(entryCache[i]);
                    }
                }
                resourceStream.close();
                resourceStream = null;
                System.gc();
            } else {
                // Streaming mode leaves the stream open, positioned just after the offset table,
                // at entry 0.
                nextEntry = 0;
            }
        } catch (Exception localException) {
            localException.printStackTrace();
        }
        System.gc();
    }

    static void unloadPack() {
        packOffsets = null;
        entryCache = null;
        entryCount = 0;
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception localException) {
                localException.printStackTrace();
            } finally {
                resourceStream = null;
            }
        }
        System.gc();
    }

    // Without a cache the stream is read forward only, so earlier entries can no longer be read.
    static byte[] readPackEntry(int entry, boolean unused, byte[] buffer) {
        byte[] data = null;
        // Valid indices run from 0 to entryCount - 2, because the last offset only marks the end;
        // zero-length entries return null.
        if ((entry < 0) || (entry >= entryCount - 1)) {
            System.err.println("index Out of Pack border error!");
            return null;
        }
        int size;
        if ((size = packOffsets[(entry + 1)] - packOffsets[entry]) == 0) {
            return null;
        }
        if (entryCache == null) {
            try {
                // Entries before nextEntry have already been passed and return null. Later entries
                // skip the bytes in between: with nextEntry at 1 and offsets {0, 10, 25, 40}, asking
                // for entry 2 skips 15 bytes.
                if (entry < nextEntry) {
                    return null;
                }
                int skip;
                if ((skip = packOffsets[entry] - packOffsets[nextEntry]) > 0) {
                    while (skip > 0) {
                        resourceStream.read();
                        skip--;
                    }
                }
                // A caller buffer is reused when it is large enough, and only the first size bytes
                // are filled; otherwise a new array is made.
                if ((buffer != null) && (buffer.length >= size)) {
                    data = buffer;
                    new DataInputStream(resourceStream).readFully(data, 0, size);
                } else {
                    data = new byte[size];
                    new DataInputStream(resourceStream).readFully(data);
                }
                nextEntry = (entry + 1);
            } catch (Exception localException) {
                localException.printStackTrace();
            }
            System.gc();
        } else {
            // The cached array itself is returned, so writing into it changes what later reads
            // get.
            data = entryCache[entry];
        }
        return data;
    }

    // Screen state machine: event 0 enters a state, 1 updates it, 2 paints it and 3 leaves it.
    private static void handleState(int state, int event) {
        // A release in the bottom-left 80x40 area replaces keys with 0x40000 and one in the
        // bottom-right area with 0x20000, before any state runs and on every event, so touch
        // softkeys override any other key bits this frame.
        if (isReleasedIn(0, 320, 80, 40)) {
            keyState = 262144;
        }
        if (isReleasedIn(160, 320, 80, 40)) {
            keyState = 131072;
        }
        switch (state) {
            case 0:
                // These run on every event of state 0, not just on entry; the batch begun here is
                // ended when the splash is left.
                SpriteFont.clearCache();
                SpriteFont.beginBatch();
                if (event == 0) {
                    // Off-screen image the size of the 240x350 screen, filled later by the title
                    // screen.
                    background = Image.createImage(240, 350);
                    loadPack("/it", false);
                    borderSprite = loadFont(null, false, 0, false);
                    // Entry 4 is read as the index and entry 3 as the data for every parseArray
                    // call below; the first argument gives the array depth and the last the
                    // element type (0 byte, 1 short, 2 int, as the casts show).
                    byte[] tableData = readPackEntry(3, false, null);
                    byte[] tableIndex = readPackEntry(4, false, null);
                    // The competition table is decoded as ints, then flattened and converted to
                    // bytes, giving 11 bytes per competition record.
                    int[][] stageTable = (int[][]) parseArray(2, 190, 187, 2, tableIndex, tableData);
                    competitionInfo = (byte[]) convertArrayType(flatten(stageTable), 0);
                    shortBuffer = (short[]) parseArray(1, 377, 374, 1, tableIndex, tableData);
                    byteBufferC = (byte[]) parseArray(1, 388, 385, 0, tableIndex, tableData);
                    fighterCountries = (byte[]) parseArray(1, 399, 396, 0, tableIndex, tableData);
                    byteBufferA = (byte[]) parseArray(1, 410, 407, 0, tableIndex, tableData);
                    fighterStars = (byte[]) parseArray(1, 421, 418, 0, tableIndex, tableData);
                    baseStats = (byte[][]) parseArray(2, 432, 429, 0, tableIndex, tableData);
                    bonusStats = (byte[][]) parseArray(2, 611, 608, 0, tableIndex, tableData);
                    baseStatMods = (byte[][]) parseArray(2, 790, 787, 0, tableIndex, tableData);
                    bonusStatMods = (byte[][]) parseArray(2, 817, 814, 0, tableIndex, tableData);
                    paceBonus = (byte[]) parseArray(1, 844, 841, 0, tableIndex, tableData);
                    styleStats = (byte[][]) parseArray(2, 855, 852, 0, tableIndex, tableData);
                    colorOptions = (int[][]) parseArray(2, 882, 879, 2, tableIndex, tableData);
                    statBonuses = (short[]) parseArray(1, 968, 965, 1, tableIndex, tableData);
                    statThresholds = (short[]) parseArray(1, 979, 976, 1, tableIndex, tableData);
                    Driver.speedCurve = (byte[]) parseArray(1, 990, 987, 0, tableIndex, tableData);
                    Driver.maxSpeedByLevel = (int[]) parseArray(1, 1001, 998, 2, tableIndex, tableData);
                    Driver.minSpeedByLevel = (short[]) parseArray(1, 1012, 1009, 1, tableIndex, tableData);
                    Driver.volleySpeeds = (short[]) parseArray(1, 1023, 1020, 1, tableIndex, tableData);
                    Driver.stretch3VolleyPercents = (byte[]) parseArray(1, 1034, 1031, 0, tableIndex, tableData);
                    Driver.smashTopSpeeds = (int[]) parseArray(1, 1045, 1042, 2, tableIndex, tableData);
                    Driver.shotTopSpeeds = (short[]) parseArray(1, 1056, 1053, 1, tableIndex, tableData);
                    Driver.risingTopSpeeds = (short[]) parseArray(1, 1067, 1064, 1, tableIndex, tableData);
                    Driver.smashBaseSpeeds = (int[]) parseArray(1, 1078, 1075, 2, tableIndex, tableData);
                    Driver.shotBaseSpeeds = (short[]) parseArray(1, 1089, 1086, 1, tableIndex, tableData);
                    Driver.risingBaseSpeeds = (short[]) parseArray(1, 1100, 1097, 1, tableIndex, tableData);
                    Driver.stretch3Percents = (byte[]) parseArray(1, 1111, 1108, 0, tableIndex, tableData);
                    Driver.stretch3RisingPercents = (byte[]) parseArray(1, 1122, 1119, 0, tableIndex, tableData);
                    Driver.stretch4Percents = (byte[]) parseArray(1, 1133, 1130, 0, tableIndex, tableData);
                    Driver.stretch4RisingPercents = (byte[]) parseArray(1, 1144, 1141, 0, tableIndex, tableData);
                    Driver.stretch5Percents = (byte[]) parseArray(1, 1155, 1152, 0, tableIndex, tableData);
                    Driver.stretch5RisingPercents = (byte[]) parseArray(1, 1166, 1163, 0, tableIndex, tableData);
                    parseArray(1, 1177, 1174, 0, tableIndex, tableData);
                    Driver.aimMarginsX = (short[]) parseArray(1, 1188, 1185, 1, tableIndex, tableData);
                    Driver.aimDepths = (short[]) parseArray(1, 1199, 1196, 1, tableIndex, tableData);
                    Driver.aimSpreadSteps = (short[]) parseArray(1, 1210, 1207, 1, tableIndex, tableData);
                    Driver.bonusTable = (byte[][]) parseArray(2, 1221, 1218, 0, tableIndex, tableData);
                    Driver.runSpeedsAcross = (short[]) parseArray(1, 1264, 1261, 1, tableIndex, tableData);
                    Driver.runSpeedsForward = (short[]) parseArray(1, 1275, 1272, 1, tableIndex, tableData);
                    Driver.runSpeedsBack = (short[]) parseArray(1, 1286, 1283, 1, tableIndex, tableData);
                    Driver.runSpeedsForwardDiagonal = (short[]) parseArray(1, 1297, 1294, 1, tableIndex, tableData);
                    Driver.runSpeedsBackDiagonal = (short[]) parseArray(1, 1308, 1305, 1, tableIndex, tableData);
                    Driver.swingSteps = (byte[][]) parseArray(2, 1319, 1316, 0, tableIndex, tableData);
                    Driver.swingStepsAlt = (byte[][]) parseArray(2, 1402, 1399, 0, tableIndex, tableData);
                    Driver.stretchSteps = (byte[][]) parseArray(2, 1485, 1482, 0, tableIndex, tableData);
                    Driver.pathCategories = (byte[]) parseArray(1, 1520, 1517, 0, tableIndex, tableData);
                    Driver.turnSteps = (byte[][][][]) parseArray(4, 1531, 1528, 0, tableIndex, tableData);
                    Driver.turnSegments = (short[][]) parseArray(2, 2174, 2171, 1, tableIndex, tableData);
                    Driver.turnSpeedPercents = (byte[][]) parseArray(2, 2209, 2206, 0, tableIndex, tableData);
                    Driver.startSpeedPercents = (byte[][]) parseArray(2, 2244, 2241, 0, tableIndex, tableData);
                    Driver.probTable = (byte[][][]) parseArray(3, 2323, 2320, 0, tableIndex, tableData);
                    GameScreen.zoneStatusTable = (byte[][]) parseArray(2, 2454, 2451, 0, tableIndex, tableData);
                    GameScreen.themeParams = (byte[]) parseArray(1, 2497, 2494, 0, tableIndex, tableData);
                    // Runs only after every table above has been assigned.
                    initTables();
                    // Portal is set up with the game instance, this canvas and the 240x350 screen
                    // size.
                    OnlinePortal.init(GloftWI08.instance, instance, 240, 350);
                    String appProperty;
                    String trimmed;
                    // The property is used only when it is present and, once trimmed, is neither
                    // "0" nor "DEL" in any letter case.
                    if ((appProperty = GloftWI08.instance.getAppProperty("URL-IGE")) != null
                            && (trimmed = appProperty.trim()).compareTo("0") != 0 && trimmed.toUpperCase().compareTo("DEL") != 0) {
                        trimmed.toLowerCase().startsWith("http://");
                    }
                    // Start of the minimum splash time checked by the update event.
                    startTime = System.currentTimeMillis();
                    startLoading(-1);
                    return;
                }
                if (event == 1) {
                    // Both conditions are needed: if loading ends at 1200 ms the splash stays
                    // until 3000 ms, and if 3000 ms pass first it waits for loadNextChunk to
                    // return -1.
                    if ((loadResult = loadStep()) == -1 && System.currentTimeMillis() - startTime >= 3000L) {
                        replaceScreen(2);
                        // Flags 2 and 14 are set by the options and portal screens; they are
                        // cleared here on leaving the splash, each only if set.
                        if (checkRecord(2)) {
                            saveLoad(false, 2);
                        }
                        if (checkRecord(14)) {
                            saveLoad(false, 14);
                        }
                    }
                    return;
                }
                if (event == 2) {
                    if (needsRedraw) {
                        fillAlphaRect(screenGraphics, 16777215, 0, 0, 240, 350, 100);
                        borderSprite.drawFrame(screenGraphics, 0, 120, 175, 0);
                        needsRedraw = true;
                    }
                    // The progress bar is drawn only for non-negative progress, so nothing is
                    // drawn once loading reports -1.
                    if (loadResult >= 0) {
                        drawProgressBar(3391234, 326, 120, 3, loadResult);
                    }
                    return;
                }
                if (event == 3) {
                    // Drops the splash sprite and closes the batch opened by the first event of
                    // state 0.
                    borderSprite = null;
                    SpriteFont.endBatch();
                    System.gc();
                    return;
                }
                return;
            case 2:
                if (event == 1) {
                    // 0x60000 is either softkey bit; the 0x40000 key sets audio entry 0 to 0,
                    // which makes state 3 start music, and the 0x20000 key sets it to 1.
                    if ((keyState & 0x60000) != 0) {
                        savedOptions[0] = (keyState & 0x40000) != 0 ? 0 : 1;
                        replaceScreen(3);
                    }
                    return;
                }
                if (event == 2) {
                    if (needsRedraw) {
                        fillAlphaRect(screenGraphics, 0, 0, 0, 240, 350, 100);
                        boldFont.setFrameSet(0);
                        // The prompt text is centred on title frame 10 by adding half its width
                        // and height to its drawing position (20, 130).
                        int titleWidth = boldFont.getFrameWidth(10);
                        int titleHeight = boldFont.getFrameHeight(10);
                        boldFont.drawFrame(screenGraphics, 10, 20, 130, 0);
                        smallFont.drawText(screenGraphics, findString(1, 1), 20 + (titleWidth >> 1), 130 + (titleHeight >> 1), 3);
                        int softkeyWidth = boldFont.getFrameWidth(9);
                        int softkeyHeight = boldFont.getFrameHeight(9);
                        // Both softkey frames sit on the bottom edge, at x 0 and 188, with their
                        // labels centred vertically on them.
                        int softkeyY = 350 - (softkeyHeight >> 1);
                        boldFont.drawFrame(screenGraphics, 9, 0, 350 - softkeyHeight, 0);
                        boldFont.drawFrame(screenGraphics, 9, 188, 350 - softkeyHeight, 0);
                        smallFont.drawText(screenGraphics, findString(0, 5), softkeyWidth >> 1, softkeyY, 3);
                        smallFont.drawText(screenGraphics, findString(0, 6), 214, softkeyY, 3);
                        needsRedraw = false;
                    }
                    return;
                }
                if (event == 3) {
                    // Leaving the prompt clears the screen and shows an empty bar, so the screen
                    // is not blank while the title loads.
                    fillAlphaRect(screenGraphics, 0, 0, 0, 240, 350, 100);
                    drawProgressBar(3391234, 326, 120, 3, 0);
                    return;
                }
                return;
            case 3:
                if (event == 0) {
                    if (savedOptions[0] == 0) {
                        stopCurrentSound();
                        playSound(0, false);
                    }
                    return;
                }
                if (event == 1) {
                    // Keys 0x10020 or a press anywhere on the 240x350 screen leave the title.
                    if ((keyState & 0x10020) != 0 || isPointerIn(0, 0, 240, 350)) {
                        SpriteFont.clearCache();
                        SpriteFont.beginBatch();
                        titleDone = true;
                        // Draws the background sprite into background with palette 1 once,
                        // then drops the sprite; later screens only copy the image.
                        introSheet.setFrameSet(1);
                        introSheet.drawFrame(background.getGraphics(), 0, 0, 0, 0);
                        introSheet = null;
                        SpriteFont.endBatch();
                        replaceScreen(5);
                    }
                    return;
                }
                if (event == 2) {
                    setClip(screenGraphics, 0, 0, 240, 350);
                    screenGraphics.drawImage(background, 0, 0, 0);
                    // Translucent strip behind the blinking prompt at y 129.
                    fillAlphaRect(screenGraphics, 3350455, 0, 122, 240, 15, 70);
                    if (tickCount % 12 < 6) {
                        smallFont.setFrameSet(0);
                        smallFont.drawText(screenGraphics, findString(0, 7), 120, 129, 3);
                    }
                    bannerSprite.setFrameSet(1);
                    bannerSprite.drawText(screenGraphics, findString(1, 240), 120, 346, 33);
                    bannerSprite.setFrameSet(0);
                    return;
                }
                return;
            case 4:
                if (event == 0) {
                    startLoading(5);
                    return;
                }
                return;
            case 5:
                if (event == 0) {
                    // rowSlideX is set up only while it is null and nothing in this method resets it,
                    // so only the first visit shows the full slide.
                    if (rowSlideX == null) {
                        rowSlideX = new int[6];
                        for (int item = 0; item < 6; item++) {
                            // Rows start at x 240, 250 and so on up to 290, off the right edge, so
                            // they arrive one after another.
                            rowSlideX[item] = 240 + item * 10;
                        }
                    }
                    resetNavigation();
                    currentMenu2 = null;
                    currentMenu = null;
                    openMainMenu(1);
                    if (savedOptions[0] == 0) {
                        playSound(0, false);
                    }
                    return;
                }
                if (event == 2) {
                    drawScreenWithBackground(null, -1, -1);
                    barRenderer.drawFrame(screenGraphics, 5, 0, 0, 0);
                    bannerSprite.drawText(screenGraphics, findString(0, 75), 85, 18, 0);
                    barRenderer.drawFrame(screenGraphics, 6, 0, 0, 0);
                    boldFont.setFrameSet(1);
                    for (int item = 0; item < 6; item++) {
                        int rowY = 102 + item * 25;
                        barRenderer.drawFrame(screenGraphics, 2, rowSlideX[item] - 10, rowY, 0);
                        smallFont.drawText(screenGraphics, findString(1, currentItems[item]), rowSlideX[item] + 140 - 10, rowY + 6, 24);
                        // Rows move in paint events, 35 px each, and stop at 90; row 5 goes 290,
                        // 255, 220, 185, 150, 115 and then 90, so the menu arrives after six
                        // paints.
                        rowSlideX[item] -= 35;
                        if (rowSlideX[item] <= 90) {
                            rowSlideX[item] = 90;
                        }
                    }
                    // Row 5 starts farthest out and so arrives last; once it reaches 90 the menu
                    // screen takes over.
                    if (rowSlideX[5] <= 90) {
                        replaceScreen(6);
                    }
                    return;
                }
                return;
            case 6:
                if (event == 0) {
                    titleDone = true;
                    resetNavigation();
                    currentMenu2 = null;
                    currentMenu = null;
                    openMainMenu(1);
                    // The main menu always leaves cup mode off, and sets it again around the
                    // trigger check so handleTrigger starts with it off.
                    careerMode = false;
                    return;
                }
                if (event == 2) {
                    paintScreen();
                    return;
                }
                if (event == 1) {
                    handleMenuScreenInput();
                    careerMode = false;
                    if (checkCheatCode(10)) {
                        unlockBonus();
                    }
                    careerMode = false;
                    return;
                }
                return;
            case 8:
                if (event == 1) {
                    handleMenuScreenInput();
                    return;
                }
                if (event == 2) {
                    paintScreen();
                    return;
                }
                return;
            case 9:
                if (event == 2) {
                    updateHelpScreen();
                    return;
                }
                return;
            case 10:
                if (event == 0) {
                    return;
                }
                if (event == 1) {
                    // Sub menu 12 is the list of help topics; any other sub menu shows a paged
                    // text.
                    if (screenId == 12) {
                        int itemHeight = boldFont.getFrameHeight(24);
                        for (int item = 0; item < currentItems.length; item++) {
                            // Pressing a row selects it; releasing in the same row sets keys to
                            // 0x50020, the confirm bits, so the confirm branch below runs in this
                            // same update.
                            if (isPointerIn(8, 109 + item * (itemHeight + 5), 229, itemHeight)) {
                                selectedItem = item;
                                needsRedraw = true;
                            }
                            if (isReleasedIn(8, 109 + item * (itemHeight + 5), 229, itemHeight)) {
                                keyState = 327712;
                                needsRedraw = true;
                            }
                        }
                        if ((keyState & 0x20000) != 0) {
                            closeSubMenu();
                            popScreen();
                            return;
                        }
                        if ((keyState & 0x4004) != 0) {
                            // Up and down wrap around: up from 0 goes to the last row, down from
                            // the last row goes to 0.
                            selectedItem = selectedItem - 1 < 0 ? currentItems.length - 1 : selectedItem - 1;
                            return;
                        }
                        if ((keyState & 0x8100) != 0) {
                            selectedItem = selectedItem + 1 >= currentItems.length ? 0 : selectedItem + 1;
                            return;
                        }
                        if ((keyState & 0x50020) != 0) {
                            openSubMenu(13 + selectedItem);
                            if (currentItems != null && currentItems.length > 1) {
                                String text = findString(1, currentItems[1]);
                                textFont.wrapText(text, 186);
                                // Lines per page come from a 188 px text height; with a line
                                // height of 12 and spacing of 2, 188 / 15 gives 12 lines per page.
                                int linesPerPage = 188 / (textFont.getLineHeight() + textFont.lineSpacing + 1);
                                // Ceiling division: 30 lines at 12 per page give 2 full pages plus
                                // 1, so 3 pages.
                                int pageTotal = SpriteFont.lineCount / linesPerPage + (SpriteFont.lineCount % linesPerPage == 0 ? 0 : 1);
                                // Entry 0 stays empty; pages start at index 1.
                                appStringsB = new String[pageTotal + 1];
                                appStringsB[0] = null;
                                for (int page = 0; page < pageTotal; page++) {
                                    int firstLine = page * linesPerPage;
                                    int lastLine;
                                    if ((lastLine = (page + 1) * linesPerPage - 1) > SpriteFont.lineCount - 1) {
                                        lastLine = SpriteFont.lineCount - 1;
                                    }
                                    // lineOffsets holds a start and end offset per line, so line n
                                    // starts at index 2n and ends at index 2n + 1.
                                    appStringsB[page + 1] = text.substring(SpriteFont.lineBreaks[firstLine << 1], SpriteFont.lineBreaks[(lastLine << 1) + 1]);
                                }
                                return;
                            }
                        }
                    } else {
                        if ((keyState & 0x20000) != 0) {
                            closeSubMenu();
                            // Pages are dropped on back, so the next topic builds its own.
                            appStringsB = null;
                            return;
                        }
                        // Only the 0x40000 key moves forward, and it stops at the last page, index
                        // pages.length - 2.
                        if ((keyState & 0x40000) != 0 && selectedItem < appStringsB.length - 2) {
                            selectedItem++;
                        }
                    }
                    return;
                }
                if (event == 2) {
                    if (screenId == 12) {
                        if (needsRedraw) {
                            drawScreenWithBackground(null, 2, 3);
                            barRenderer.drawFrame(screenGraphics, 5, 0, 0, 0);
                            barRenderer.drawFrame(screenGraphics, 6, 0, 0, 0);
                            bannerSprite.drawText(screenGraphics, findString(0, 75), 85, 18, 0);
                            int itemHeight = boldFont.getFrameHeight(24);
                            // Buttons are at least 136 px wide and are drawn from a left cap
                            // (frame 23), tiled middle pieces (frame 24) and a right cap (frame
                            // 25).
                            boldFont.getFrameWidth(14);
                            for (int item = 0; item < currentItems.length; item++) {
                                String label = findString(1, currentItems[item]);
                                int selected = selectedItem == item ? 1 : 0;
                                int buttonY = 109 + item * (itemHeight + 5);
                                String caption = label.toUpperCase();
                                SpriteFont font = smallFont;
                                int lineHeight = font.getLineHeight();
                                int captionWidth;
                                if ((captionWidth = font.getStringWidth(caption)) < 136) {
                                    captionWidth = 136;
                                }
                                int leftWidth = boldFont.getFrameWidth(23);
                                boldFont.getFrameWidth(25);
                                int middleWidth = boldFont.getFrameWidth(24);
                                int middleHeight = boldFont.getFrameHeight(24);
                                // Centres the caption at x 120 by moving left by half its width
                                // and by the left cap's width.
                                int buttonX = 120 - (captionWidth >> 1) - leftWidth;
                                int offset = leftWidth;
                                int cut = -1;
                                boldFont.setFrameSet(selected != 0 ? 3 : 1);
                                boldFont.drawFrame(screenGraphics, 23, buttonX, buttonY, 0);
                                // Tile the middle piece; the last tile is clipped to the button width.
                                while (offset < captionWidth + leftWidth) {
                                    // With a caption of 136, a left cap of 8 and a middle of 30,
                                    // tiles go at 8, 38, 68 and 98; the next one would pass 144,
                                    // so it is drawn from 114 with a clip starting at 128 and only
                                    // 128 to 144 shows.
                                    if (offset + middleWidth > captionWidth + leftWidth) {
                                        cut = offset;
                                        offset = captionWidth + leftWidth - middleWidth;
                                        setClip(screenGraphics, buttonX + cut, buttonY - 1, middleWidth + 2, middleHeight + 2);
                                    }
                                    boldFont.drawFrame(screenGraphics, 24, buttonX + offset, buttonY, 0);
                                    offset += middleWidth;
                                    // The clip is reset after the clipped tile, because cut stays
                                    // set for the rest of the row.
                                    if (cut > 0) {
                                        setClip(screenGraphics, 0, 0, 240, 350);
                                    }
                                }
                                boldFont.drawFrame(screenGraphics, 25, buttonX + offset, buttonY, 0);
                                boldFont.setFrameSet(0);
                                if (caption != null) {
                                    font.setFrameSet(0);
                                    font.drawText(screenGraphics, caption, 120, buttonY + (lineHeight >> 1), 17);
                                }
                            }
                            needsRedraw = false;
                        }
                        // The ticker strip at y 311 is drawn on every paint, even without a full
                        // redraw, with the clip limited to that band.
                        screenGraphics.setClip(0, 311, 240, 14);
                        drawScreenWithBackground(null, 2, 3);
                        fillAlphaRect(screenGraphics, 3350455, 0, 311, 240, 14, 70);
                        drawScrollingText(bannerSprite, findString(1, currentItems[selectedItem]), 240, 316, 0, 4);
                        return;
                    }
                    int pageTotal = appStringsB.length - 1;
                    if (needsRedraw) {
                        // Right softkey 3 shows only while there are more pages; on the last page
                        // it is hidden.
                        drawScreenWithBackground(null, 2, selectedItem < pageTotal - 1 ? 3 : -1);
                        barRenderer.drawFrame(screenGraphics, 5, 0, 0, 0);
                        barRenderer.drawFrame(screenGraphics, 6, 0, 0, 0);
                        fillAlphaRect(screenGraphics, 16777215, 19, 100, 197, 199, 60);
                        String pageText = appStringsB[selectedItem + 1];
                        setClip(screenGraphics, 27, 100, 240, 191);
                        textFont.setFrameSet(1);
                        textFont.drawWrappedText(screenGraphics, pageText, 27, 106, 186, 0);
                        setClip(screenGraphics, 0, 0, 240, 350);
                        // Page counter such as 1/3, using selection + 1 because selection counts
                        // from 0.
                        String counter = new StringBuffer().append(findString(0, 79)).append(" ").append(selectedItem + 1).append("/")
                                .append(pageTotal).toString();
                        textFont.getStringWidth(counter);
                        textFont.drawText(screenGraphics, counter, 120, 294, 17);
                        smallFont.setFrameSet(0);
                        smallFont.drawWrappedText(screenGraphics, findString(1, currentItems[0]), 161, 19, 151, 3);
                        textFont.setFrameSet(0);
                        needsRedraw = false;
                    }
                    screenGraphics.setClip(0, 311, 240, 14);
                    drawScreenWithBackground(null, 2, 3);
                    fillAlphaRect(screenGraphics, 3350455, 0, 311, 240, 14, 70);
                    drawScrollingText(bannerSprite, findString(1, currentItems[0]), 240, 316, 0, 4);
                    return;
                }
                if (event == 3) {
                    return;
                }
                return;
            case 11:
                if (event == 0) {
                    // Starts each load at 0 and clears the first-finish mark.
                    loadResult = 0;
                    pageReady = false;
                    return;
                }
                if (event == 1) {
                    switch (loadTarget) {
                        case 40:
                            // Match loading for state 40, competition loading for state 44, and
                            // the general loader for any other target.
                            loadResult = GameScreen.loadStep();
                            break;
                        case 44:
                            if (!pageReady) {
                                loadResult = GameScreen2.loadStep();
                                break;
                            }
                            // Once the competition loader has reported the first finish, it is not
                            // called again and the result is treated as finished.
                            loadResult = -1;
                            break;
                        default:
                            loadResult = loadStep();
                            break;
                    }
                    // Finishing takes two updates: the first -1 only sets frameDrawn, and the
                    // next -1 switches to nextState.
                    if (loadResult == -1) {
                        if (pageReady) {
                            if (loadTarget == 44 || loadTarget == 40) {
                                freeBuffer();
                            }
                            replaceScreen(loadTarget);
                            // After the switch, music starts again only if the state now on top of
                            // the stack is 26.
                            if (screenStack[screenTop] == 26) {
                                playSound(0, false);
                            }
                            advanceMessage(1);
                        }
                        pageReady = true;
                        return;
                    }
                    // Values above 100 are clamped so the progress bar never goes past full.
                    if (loadResult >= 100) {
                        loadResult = 100;
                    }
                    return;
                }
                if (event == 2) {
                    // The simple mode, used after the portal screens, draws only a bar at y 326.
                    if (simpleLoading) {
                        if (loadResult >= 0) {
                            fillAlphaRect(screenGraphics, 0, 0, 0, 240, 350, 100);
                        }
                        drawProgressBar(3391234, 326, 120, 3, loadResult);
                        return;
                    }
                    int minTicks = 0;
                    if (needsRedraw) {
                        // Match and competition loads draw the panel at once; other loads wait
                        // until loadTicks reaches 3.
                        if (loadTarget != 40 && loadTarget != 44) {
                            minTicks = 3;
                        }
                        fillAlphaRect(screenGraphics, 0, 0, 0, 240, 350, 100);
                        // Without frameSprite nothing else is drawn, only the bar at y 257.
                        if (barRenderer == null) {
                            drawProgressBar(3391234, 257, 120, 3, loadResult);
                            return;
                        }
                        barRenderer.drawFrame(screenGraphics, 5, 0, 0, 0);
                        if (loadStep >= minTicks) {
                            barRenderer.drawFrame(screenGraphics, 6, 0, 0, 0);
                            bannerSprite.setFrameSet(0);
                            bannerSprite.drawText(screenGraphics, findString(0, 75), 85, 18, 0);
                            fillAlphaRect(screenGraphics, backgroundColor, 32, 123, 175, 141, baseSize);
                            int frameWidth = barRenderer.getFrameWidth(27);
                            // Subtraction binds before the shift, so this is (240 - width) / 2,
                            // which centres frame 27.
                            barRenderer.drawFrame(screenGraphics, 27, 240 - frameWidth >> 1, 109, 0);
                        }
                        switch (loadTarget) {
                            case 40:
                                if (loadStep == 1) {
                                    // The tip is picked once at tick 1 and shown from tick 5; mode
                                    // 7 draws from group 2 at 69 + tip and other modes from group
                                    // 2 at 32 + tip.
                                    if (gameType == 7) {
                                        loadingTip = randomInRange(0, 11);
                                    } else {
                                        loadingTip = randomInRange(0, 4);
                                    }
                                }
                                if (loadStep >= 5) {
                                    smallFont.drawText(screenGraphics, findString(0, 81), 120, 110, 17);
                                    if (gameType == 7) {
                                        drawMessage(findString(2, 69 + loadingTip), true);
                                        needsRedraw = false;
                                    } else {
                                        drawMessage(findString(2, 32 + loadingTip), true);
                                        needsRedraw = false;
                                    }
                                }
                                // The animation is drawn only when lineCount, left by the last
                                // text wrap, is at most 5.
                                if (loadStep >= minTicks && SpriteFont.lineCount <= 5) {
                                    currentMenu.update(screenGraphics, 80, 240);
                                }
                                break;
                            case 44:
                                if (stringTables[3] != null) {
                                    // The name of the current competition is shown instead of a
                                    // random tip.
                                    String competitionName = findString(3, GameScreen2.drillNameIds[GameScreen2.mode]);
                                    smallFont.drawText(screenGraphics, findString(0, 20), 120, 110, 17);
                                    drawMessage(competitionName, false);
                                    needsRedraw = false;
                                }
                                break;
                            default:
                                // Other targets pick a tip at tick 2 and show group 1 at 169 + tip
                                // from tick 5, once text group 1 has been loaded.
                                if (loadStep == 2) {
                                    loadingTip = randomInRange(0, 5);
                                }
                                if (loadStep >= 5 && stringTables[1] != null) {
                                    smallFont.drawText(screenGraphics, findString(0, 20), 120, 110, 17);
                                    drawMessage(findString(1, 169 + loadingTip), true);
                                    needsRedraw = false;
                                }
                                break;
                        }
                    }
                    bannerSprite.setFrameSet(0);
                    // The label sits just above the bar, one line height plus 3 px above y 257.
                    bannerSprite.drawText(screenGraphics, findString(0, 77).toUpperCase(), 120, 257 - bannerSprite.getLineHeight() - 3, 17);
                    bannerSprite.setFrameSet(0);
                    drawProgressBar(3391234, 257, 120, 3, loadResult);
                    return;
                }
                if (event == 3) {
                    backgroundSprite = null;
                    simpleLoading = false;
                    currentMenu = null;
                    return;
                }
                return;
            case 12:
                if (event == 0) {
                    bottomPanel = new Animation(barRenderer, 4, 0);
                    return;
                }
                if (event == 1) {
                    // Sub menu 41 is the confirm dialog; confirm starts the match in mode 5 and
                    // does nothing in mode 6.
                    if (screenId == 41) {
                        if ((keyState & 0x20000) != 0) {
                            redrawBackground();
                            closeSubMenu();
                            return;
                        }
                        if ((keyState & 0x50020) != 0) {
                            if (gameType == 5) {
                                redrawBackground();
                                prepareGameScreen();
                                return;
                            }
                            if (gameType == 6) {
                                return;
                            }
                        }
                    } else {
                        if ((keyState & 0x20000) != 0) {
                            popScreen();
                            closeSubMenu();
                            // On back the player palette is restored from the selected team; with
                            // settings[0] at 2 or more the index is shifted by 12, so selection 3
                            // gives palette 15.
                            buttonSprite.setPaletteColors(buildIconRow(selectedItem + (gameOptions[0] >= 2 ? 12 : 0)), 0, null);
                            return;
                        }
                        if ((keyState & 0x50020) != 0) {
                            toGrayscale();
                            openSubMenu(41);
                        }
                    }
                    return;
                }
                if (event == 2) {
                    drawMatchup();
                    return;
                }
                if (event == 3) {
                    bottomPanel = null;
                    return;
                }
                return;
            case 20:
                if (event == 0) {
                    // Flag 3, set by the shop, means the screen is entered again after team setup,
                    // so the second row is selected and the team animation is built with its
                    // palette.
                    if (checkRecord(3)) {
                        selectedItem = 1;
                        saveLoad(false, 3);
                        loadTintedSprite();
                        currentMenu = createPanel();
                        int[] colors = composeColors(colorBuffer, colorChoices);
                        currentMenu.sheet.setPaletteColors(colors, 0, null);
                        labelsReady = true;
                        return;
                    }
                    selectedItem = 0;
                    labelsReady = false;
                    return;
                }
                if (event == 1) {
                    handleMenuScreenInput();
                    return;
                }
                if (event == 2) {
                    paintScreen();
                    return;
                }
                return;
            case 21:
                if (event == 0) {
                    currentEntry = "";
                    playerName = "";
                    entryMode = false;
                    // The team type is reset to 0 on every entry, so selection always starts at 0.
                    gameOptions[0] = 0;
                    selectedItem = gameOptions[0] >= 2 ? 1 : 0;
                    return;
                }
                if (event == 1) {
                    // 0x4000 stops editing and 0x8100 starts it; these branches return or fall
                    // through to the back and typing code below.
                    if ((keyState & 0x4000) != 0) {
                        if (entryMode) {
                            entryMode = false;
                        }
                    } else if ((keyState & 0x8100) != 0) {
                        if (!entryMode) {
                            entryMode = true;
                            return;
                        }
                    } else if ((keyState & 0x1010) == 0 && (keyState & 0x2040) == 0 || entryMode) {
                        if ((keyState & 0x50020) != 0 && !entryMode) {
                            entryMode = true;
                            return;
                        }
                    } else if (gameOptions[0] >= 2) {
                        gameOptions[0] = 0;
                    } else {
                        gameOptions[0] = 2;
                    }
                    if ((keyState & 0x20000) != 0) {
                        if (entryMode) {
                            // Back while editing deletes the last character, or stops editing when
                            // the name is already empty; back while not editing clears the name
                            // and leaves the screen.
                            if (currentEntry.length() == 0) {
                                playerName = "";
                                currentEntry = "";
                                entryKey = 0;
                                entryCycle = 0;
                                entryTimeout = 0;
                                entryMode = false;
                            } else {
                                playerName = currentEntry = currentEntry.substring(0, currentEntry.length() - 1);
                                restoreEntry();
                            }
                        } else {
                            playerName = "";
                            currentEntry = "";
                            entryKey = 0;
                            entryCycle = 0;
                            entryTimeout = 0;
                            closeSubMenu();
                            popScreen();
                        }
                    } else if (entryMode) {
                        handleLetterPress();
                        // The 0x40000 key accepts the name only when its trimmed length is at
                        // least 3; the team becomes 21 for type 2 and 11 otherwise.
                        if ((keyState & 0x40000) != 0 && (playerName = currentEntry).trim().length() >= 3) {
                            playerOneId = (gameOptions[0] >= 2 ? 20 : 10) + 1;
                            loadTintedSprite();
                            pushScreen(22);
                        }
                    }
                    if (currentEntry.trim().length() >= 3) {
                        needsRedraw = true;
                    }
                    return;
                }
                if (event == 2) {
                    drawEntryScreen();
                    return;
                }
                return;
            case 22:
                if (event == 0) {
                    currentMenu = new Animation(buttonSprite, 0, 0);
                    int[] colors = composeColors(colorBuffer, colorChoices);
                    currentMenu.sheet.setPaletteColors(colors, 0, null);
                    // Row 0 may have as many choices as editOptions, row 1 has 3 and rows 2 to 8
                    // have 1; the table is built only once.
                    if (creationRows == null) {
                        creationRows = new byte[9][2];
                        creationRows[0][1] = (byte) countryNames.length;
                        creationRows[1][1] = 3;
                        for (int row = 2; row < creationRows.length; row++) {
                            creationRows[row][1] = 1;
                        }
                    }
                    return;
                }
                if (event == 1) {
                    handleInput();
                    return;
                }
                if (event == 2) {
                    drawMenuScreen();
                    return;
                }
                return;
            case 23:
                if (event == 0) {
                    cancelWidget = new Animation(buttonSprite, 0, 0);
                    int[] colors = composeColors(colorBuffer, colorChoices);
                    cancelWidget.sheet.setPaletteColors(colors, 0, null);
                    currentMenu = new Animation(boldFont, 5, 0);
                    currentMenu2 = new Animation(boldFont, 6, 0);
                    // Flag 3 tells state 20 to show the team preview when it is entered again.
                    saveLoad(true, 3);
                    syncCharacterData();
                    sortItems();
                    weekSlot = findFirstFreeItem();
                    return;
                }
                if (event == 1) {
                    // Sub menu 36 is a notice that back closes; sub menu 33 asks before leaving
                    // the shop for the main menu.
                    if (screenId == 36) {
                        if ((keyState & 0x20000) != 0) {
                            closeSubMenu();
                            return;
                        }
                    } else if (screenId == 33) {
                        if ((keyState & 0x20000) != 0) {
                            redrawBackground();
                            closeSubMenu();
                            return;
                        }
                        if ((keyState & 0x50020) != 0) {
                            saveLoad(true, 3);
                            redrawBackground();
                            System.out.println("CLICKED HERE -----!@#$%^&*()----");
                            playSound(0, false);
                            replaceScreen(6);
                            return;
                        }
                    } else {
                        updateCursor();
                        byte item = calendarWeeks[careerWeek][weekSlot];
                        if ((keyState & 0x20000) != 0) {
                            toGrayscale();
                            openSubMenu(33);
                        } else if ((keyState & 0x50020) != 0) {
                            // Code 28 opens the roster, codes 23 to 27 pick competition 0 to 4
                            // with its number of rounds, and other codes are items.
                            if (item == 28) {
                                pushScreen(24);
                                openSubMenu(32);
                            } else if (item >= 23 && item <= 27) {
                                GameScreen2.setMode((byte) (item - 23));
                                GameScreen2.setLevel(GameScreen2.unlockedLevels[item - 23]);
                                pushScreen(43);
                                stopCurrentSound();
                            } else if (rankForPoints(rankingPoints) <= eventInfo[item * 10 + 7]) {
                                advanceStep(true);
                                // Code 0 and codes outside ownedItems are bought without being
                                // marked as owned.
                                if (item > 0 && item < eventsVisited.length) {
                                    eventsVisited[item] = 1;
                                }
                            } else {
                                openSubMenu(36);
                            }
                        }
                        if (checkCheatCode(11)) {
                            clearVisited();
                        }
                    }
                    return;
                }
                if (event == 2) {
                    drawDetailScreen();
                    return;
                }
                return;
            case 24:
                if (event == 0) {
                    createSelectionSprites();
                    return;
                }
                if (event == 1) {
                    updateMenuInput();
                    return;
                }
                if (event == 2) {
                    paintMenu();
                    return;
                }
                return;
            case 26:
                if (event == 0) {
                    clampPointsPending();
                    return;
                }
                if (event == 1) {
                    animateStats();
                    return;
                }
                if (event == 2) {
                    paintStatsPanel();
                    return;
                }
                return;
            case 30:
                if (event == 0) {
                    if (!careerMode) {
                        playSound(0, false);
                    }
                    selectMenu(5);
                    return;
                }
                if (event == 1) {
                    handleMenuScreenInput();
                    return;
                }
                if (event == 2) {
                    paintScreen();
                    return;
                }
                return;
            case 31:
                if (event == 0) {
                    return;
                }
                if (event == 1) {
                    if (checkCheatCode(0)) {
                        GameScreen2.state = 4;
                    }
                    handleMenuScreenInput();
                    return;
                }
                if (event == 2) {
                    paintScreen();
                    return;
                }
                return;
            case 40:
                if (event == 0) {
                    battleState = null;
                    // Match music starts unless the match phase is 1.
                    if (GameScreen.phase != 1) {
                        playSound(3, false);
                    }
                    return;
                }
                if (event == 1) {
                    // The update event only counts frames; the match decides its next screen in
                    // the paint event below.
                    GameScreen.tick++;
                    return;
                }
                if (event == 2) {
                    int next;
                    // -1 keeps the match running; any other value frees the match and switches
                    // there, unless that state is already on top of the stack.
                    if ((next = gameState.update()) != -1) {
                        GameScreen.releaseResources();
                        gameState = null;
                        collectGarbage();
                        if (screenStack[screenTop] != next) {
                            replaceScreen(next);
                        }
                    }
                    return;
                }
                return;
            case 42:
                if (event == 1) {
                    System.out.println("hereeeeeee111111111111111111");
                    switch (menuCommand) {
                        case 0:
                            handleMenuKeys();
                            return;
                        case 1:
                            // Down and up wrap through the rows; the early returns and the breaks
                            // lead to the same end.
                            if ((keyState & 0x8100) != 0) {
                                if (++selectedItem >= currentItems.length) {
                                    selectedItem = 0;
                                    return;
                                }
                                break;
                            }
                            if ((keyState & 0x4004) != 0) {
                                if (--selectedItem < 0) {
                                    selectedItem = currentItems.length - 1;
                                    return;
                                }
                                break;
                            }
                            // Left and right change the row's level by one and clamp it to 1 to 6,
                            // so level 6 plus one stays at 6.
                            if ((keyState & 0x1010) != 0) {
                                editedStats[selectedItem]--;
                                if (editedStats[selectedItem] < 1) {
                                    editedStats[selectedItem] = 1;
                                    return;
                                }
                                break;
                            }
                            if ((keyState & 0x2040) != 0) {
                                editedStats[selectedItem]++;
                                if (editedStats[selectedItem] > 6) {
                                    editedStats[selectedItem] = 6;
                                    return;
                                }
                                break;
                            }
                            // Back applies all levels to the home side before closing, so changes
                            // take effect only when the screen is left.
                            if ((keyState & 0x20000) != 0) {
                                GameScreen.playerOne.loadConfig(editedStats);
                                closeSubMenu();
                                popScreen();
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (event == 2) {
                    System.out.println("hereeeee00000000000000");
                    if (needsRedraw) {
                        fillAlphaRect(screenGraphics, 3417482, 0, 0, 240, 350, 100);
                    }
                    // The label lets inner cases leave both switches at once; sub menu 28 and
                    // unknown ids use a plain break.
                    paint: switch (menuCommand) {
                        case 0:
                            {
                                String title = findString(0, 22);
                                switch (screenId) {
                                    case 20:
                                    case 29:
                                        if (needsRedraw) {
                                            drawScreen(title, 2, currentItems[selectedItem] == 3 ? -1 : 3, null);
                                            menuTitleSprite.setFrameSet(1);
                                            dialogSprite.drawFrame(screenGraphics, 4, 3, 50, 0);
                                            needsRedraw = true;
                                        }
                                        drawMenu(52, 109, 2);
                                        break paint;
                                    case 21:
                                        drawScreen(null, 6, 5, findString(0, currentItems[0]));
                                        break paint;
                                    case 22:
                                        drawScreen(findString(0, 73), 2, 3, null);
                                        drawMenu(63, 160, 0);
                                        break paint;
                                    case 23:
                                        drawScreen(findString(2, 86), 2, -1, null);
                                        drawStatsTable();
                                        break paint;
                                    case 24:
                                        drawScreen(null, 6, 5, findString(0, currentItems[0]));
                                        break paint;
                                    case 25:
                                        drawScreen(null, 6, 5, findString(2, currentItems[0]));
                                        break paint;
                                    case 26:
                                        drawScreen(title, 2, currentItems[selectedItem] == 3 ? -1 : 3, null);
                                        drawMenu(52, 109, 2);
                                        break paint;
                                    case 27:
                                        drawTutorialPage();
                                        break paint;
                                    case 28:
                                        drawInfoScreen();
                                        break;
                                    case 30:
                                        drawScreen(null, 6, 5, findString(2, currentItems[0]));
                                        break paint;
                                    default:
                                        break;
                                }
                                return;
                            }
                        case 1:
                            drawPauseMenu();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                return;
            case 43:
                if (event == 0) {
                    // Match data is freed only when a new competition starts at stage 0; the
                    // Competition is built after state 44 has been queued.
                    if (GameScreen2.loadProgress == 0) {
                        releaseLevelResources();
                        gameState = null;
                        collectGarbage();
                    }
                    stopCurrentSound();
                    startLoading(44);
                    battleState = null;
                    battleState = new GameScreen2();
                    return;
                }
                return;
            case 44:
                if (event == 1) {
                    GameScreen.tick++;
                    // While the state on top of the stack is below 30, match resources are freed
                    // every update.
                    if (screenStack[screenTop] < 30) {
                        collectGarbage();
                    }
                    return;
                }
                if (event == 2) {
                    int next = battleState.update();
                    // Competition screens are not switched while the info overlay, state 42, is on
                    // top of the stack.
                    if (screenStack[screenTop] != 42 && next != screenStack[screenTop]) {
                        replaceScreen(next);
                    }
                    return;
                }
                return;
            case 51:
                if (event == 0) {
                    if (checkRecord(13)) {
                        saveLoad(false, 13);
                    }
                    return;
                }
                if (event == 1) {
                    if ((keyState & 0x4004) != 0) {
                        // Up stops at row 0 and down stops at the last row, with no wrap.
                        if (--selectedItem < 0) {
                            selectedItem = 0;
                            return;
                        }
                    } else if ((keyState & 0x8100) != 0) {
                        if (++selectedItem >= currentItems.length - 1) {
                            selectedItem = currentItems.length - 1;
                            return;
                        }
                    } else {
                        if ((keyState & 0x1010) != 0) {
                            int choice = quickMatchOptions[selectedItem];
                            // Left and right cycle through this row's values; with 3 values, left
                            // from 0 goes to 2 and right from 2 goes to 0.
                            if (--choice < 0) {
                                quickMatchOptions[selectedItem] = optionLabels[selectedItem].length - 1;
                                return;
                            }
                            quickMatchOptions[selectedItem] = choice;
                            return;
                        }
                        if ((keyState & 0x2040) != 0) {
                            int choice = quickMatchOptions[selectedItem];
                            choice++;
                            if (choice >= optionLabels[selectedItem].length) {
                                quickMatchOptions[selectedItem] = 0;
                                return;
                            }
                            quickMatchOptions[selectedItem] = choice;
                            return;
                        }
                        if ((keyState & 0x20000) != 0) {
                            closeSubMenu();
                            popScreen();
                            return;
                        }
                        if ((keyState & 0x50020) != 0) {
                            saveLoad(true, 2);
                            if (gameType == 5) {
                                openSubMenu(8);
                                saveLoad(true, 13);
                                // The first five choices are copied into settings before the team
                                // sprites, options and bracket are set up.
                                System.arraycopy(quickMatchOptions, 0, gameOptions, 0, 5);
                                loadTintedSprite();
                                resetSelectionState();
                                initTeamSelection();
                                pushScreen(52);
                                return;
                            }
                            if (gameType == 6) {
                                openSubMenu(9);
                                pushScreen(54);
                            }
                        }
                    }
                    return;
                }
                if (event == 2) {
                    drawSettingsMenu();
                    return;
                }
                return;
            case 52:
                if (event == 1) {
                    handleTeamSelectionInput();
                    return;
                }
                if (event == 2) {
                    drawTeamSelection();
                    return;
                }
                return;
            case 53:
                if (event == 0) {
                    if (checkRecord(6)) {
                        selectedItem = 1;
                        saveLoad(false, 6);
                        loadTintedSprite();
                        currentMenu = createPanel();
                        int team = slotIds[playerSlot];
                        buttonSprite.setPaletteColors(buildIconRow(team), 0, null);
                        labelsReady = true;
                    } else {
                        selectedItem = 0;
                        labelsReady = false;
                    }
                    currentEvent = 2;
                    return;
                }
                if (event == 1) {
                    handleMenuScreenInput();
                    return;
                }
                if (event == 2) {
                    paintScreen();
                    return;
                }
                return;
            case 54:
                if (event == 0) {
                    initTeamSelection();
                    return;
                }
                if (event == 1) {
                    handleTeamSelectionInput();
                    return;
                }
                if (event == 2) {
                    drawTeamSelection();
                    return;
                }
                return;
            case 55:
                if (event == 0) {
                    startLoading(56);
                    return;
                }
                return;
            case 56:
                if (event == 0) {
                    onConfirm(true);
                    return;
                }
                return;
            case 57:
                if (event == 0) {
                    // Entry 5 of the competition's 11-byte record picks the trophy sprite and
                    // entry 6 its palette; with id 2 these are bytes 27 and 28.
                    trophySheets[competitionInfo[currentEvent * 11 + 5]].setFrameSet(competitionInfo[currentEvent * 11 + 6]);
                    bracketDrawn = false;
                    bracketLineLength = 0;
                    return;
                }
                if (event == 1) {
                    boolean twoLegged = isSecondaryMode();
                    int stage = 3 - roundCount();
                    int column = currentLevel();
                    int finalPlayed = 0;
                    int advanced = 0;
                    // A positive result before the last round advances; a negative one shows the
                    // prompt; a result after all rounds marks the final as played.
                    if (roundResult != 0 && roundsWon < totalRounds) {
                        if (roundResult > 0) {
                            advanced = 1;
                        } else {
                            bracketDrawn = true;
                        }
                    } else if (roundResult != 0) {
                        finalPlayed = 1;
                        advanced = 1;
                        bracketDrawn = true;
                        // roundIndex is lowered for one currentStage call so the stage is that of
                        // the final just played, then raised again.
                        roundsWon--;
                        stage = 3 - roundCount();
                        roundsWon++;
                    }
                    if (bracketDrawn) {
                        if ((keyState & 0x50020) != 0) {
                            // Confirm starts a match when there is no result yet, after a win that
                            // was not the final, or after a loss outside cup mode.
                            if (roundResult == 0 || advanced != 0 && finalPlayed == 0 || advanced == 0 && !careerMode) {
                                // A pending pair in this column is cleared in both the slot and
                                // its paired slot before the next opponent is chosen.
                                if (levelHasResults(column)) {
                                    int slot = slotIndexAt(column);
                                    bracketScores[column][slot] = 0;
                                    bracketScores[column][partnerSlot(slot)] = 0;
                                }
                                int opponentSlot;
                                if (column == stage) {
                                    opponentSlot = partnerSlot(playerSlot);
                                } else {
                                    opponentSlot = findWinningChild(column, partnerSlot(slotIndexAt(column)));
                                }
                                playerOneId = slotIds[playerSlot];
                                if (twoLegged) {
                                    if (column == stage) {
                                        // In the player's column a two-legged tie points to the
                                        // first slot of the other pair in its group of four: slot
                                        // 5 gives 6 and slot 7 gives 4.
                                        int group = opponentSlot / 4;
                                        if (opponentSlot % 4 < 2) {
                                            opponentSlot = (group << 2) + 2;
                                        } else {
                                            opponentSlot = group << 2;
                                        }
                                    } else {
                                        // In other columns the slot index is doubled to reach the
                                        // two-legged layout.
                                        opponentSlot <<= 1;
                                    }
                                    int otherOpponentSlot = partnerSlot(opponentSlot);
                                    int partnerSlot = partnerSlot(playerSlot);
                                    teammateOneId = slotIds[partnerSlot];
                                    teammateOnePrefix = slotNames[partnerSlot][0];
                                    teammateOneSuffix = slotNames[partnerSlot][1];
                                    teammateTwoId = slotIds[otherOpponentSlot];
                                    teammateTwoPrefix = slotNames[otherOpponentSlot][0];
                                    teammateTwoSuffix = slotNames[otherOpponentSlot][1];
                                }
                                playerTwoId = slotIds[opponentSlot];
                                playerTwoPrefix = slotNames[opponentSlot][0];
                                playerTwoSuffix = slotNames[opponentSlot][1];
                                prepareGameScreen();
                                return;
                            }
                            if (finalPlayed != 0) {
                                if (careerMode) {
                                    // A cup final counts a win for side 0 when the competition id
                                    // is above 3 and for side 1 otherwise, then ends the round.
                                    int side = currentEvent > 3 ? 0 : 1;
                                    counters[side]++;
                                    saveLoad(true, 3);
                                    leaveLevel(false, true);
                                    return;
                                }
                                // Outside cup mode, competition 2 leads to screen 60 and the
                                // others go back to the menu; the result is recorded either way.
                                if (currentEvent == 2) {
                                    replaceScreen(60);
                                } else {
                                    requestState(6);
                                }
                                resetRecord(6);
                                return;
                            }
                            if (levelHasResults(column)) {
                                int slot = slotIndexAt(column);
                                bracketScores[column][slot] = 0;
                                bracketScores[column][partnerSlot(slot)] = 0;
                            }
                            if (careerMode) {
                                leaveLevel(false, false);
                                return;
                            }
                        } else if ((keyState & 0x20000) != 0 && advanced == 0 && !careerMode && roundResult != 0) {
                            clearBracketScores();
                            playSound(0, false);
                            replaceScreen(6);
                        }
                    }
                    return;
                }
                if (event == 2) {
                    int showBadge = 0;
                    boolean twoLegged = isSecondaryMode();
                    int stage = 3 - roundCount();
                    int column = currentLevel();
                    int leftKey = -1;
                    int rightKey = 3;
                    int messageId = -1;
                    if (roundResult != 0) {
                        if (roundsWon < totalRounds) {
                            if (roundResult > 0) {
                                showBadge = 1;
                                // Message 167 is shown for a win in column 3, 166 for a loss in
                                // cup mode, 163 for other losses with softkeys 6 and 5, and 164
                                // after the final.
                                if (column == 3) {
                                    messageId = 167;
                                }
                            } else if (careerMode) {
                                messageId = 166;
                                leftKey = -1;
                            } else {
                                messageId = 163;
                                leftKey = 6;
                                rightKey = 5;
                            }
                        } else {
                            messageId = 164;
                            showBadge = 1;
                            roundsWon--;
                            stage = 3 - roundCount();
                            roundsWon++;
                        }
                    }
                    if (!bracketDrawn) {
                        leftKey = -1;
                        rightKey = -1;
                    }
                    drawScreenWithBackground(findString(1, 34), leftKey, rightKey);
                    // Shift binds after the sums, so rows = 1 << (3 - stage + 1 if two-legged);
                    // stage 1 gives 4 rows, or 8 for a two-legged tie.
                    int rows = 1 << 3 - stage + (twoLegged ? 1 : 0);
                    int slotWidth = boldFont.getFrameWidth(22);
                    int slotHeight = boldFont.getFrameHeight(22);
                    // Also (350 - rows * (h + 5)) >> 1, which centres the rows vertically.
                    int top = 350 - rows * (slotHeight + 5) >> 1;
                    int span = twoLegged ? rows * slotHeight + ((rows >> 1) - 1) * 6 - slotHeight * 2 : rows * slotHeight + (rows - 1) * 5 - slotHeight;
                    drawRowList(20, top, 0, rows);
                    badgePos[1] = 0;
                    badgePos[0] = 0;
                    int lineX = slotWidth + 20;
                    // Column spacing divides the width from the slot edge to x 198 among the 4 -
                    // stage columns left.
                    drawBranch(lineX, top + (twoLegged ? slotHeight : slotHeight >> 1), (198 - lineX) / (4 - stage), span, bracketScores, stage, 6052956, 16776960);
                    int stageRounds;
                    // Rounds in the last stage are the remainder: 7 rounds at 3 per stage give 1,
                    // and 6 give a full 3.
                    if ((stageRounds = totalRounds % roundsPerBracket) == 0) {
                        stageRounds = roundsPerBracket;
                    }
                    if (totalRounds - roundsWon <= stageRounds || twoLegged) {
                        // The next trophy sprite is used for settings[0] of 2 or more in
                        // competition 2 or 4 during a cup run or in mode 6.
                        SpriteFont trophy = trophySheets[gameOptions[0] >= 2 && (currentEvent == 2 || currentEvent == 4) && (careerMode || gameType == 6)
                                ? competitionInfo[currentEvent * 11 + 5] + 1
                                : competitionInfo[currentEvent * 11 + 5]];
                        trophy.drawAnimFrame(screenGraphics, 0, 0, 198 + trophy.getFrameWidth(0) / 2, 189 + trophy.getFrameHeight(0));
                    }
                    if (badgePos[0] != 0 && showBadge != 0) {
                        int badgeX = badgePos[0];
                        int badgeY = badgePos[1];
                        String label = findString(1, 138).toUpperCase();
                        // The badge box is the label width plus 3 and 8 px tall, centred on
                        // highlightPos.
                        int boxWidth = bannerSprite.getStringWidth(label) + 3;
                        int boxX = badgeX - boxWidth / 2;
                        int boxY = badgeY - 4;
                        screenGraphics.setColor(16776960);
                        screenGraphics.drawRect(boxX, boxY, boxWidth, 8);
                        fillColoredRect(3350455, boxX + 1, boxY + 1, boxWidth - 1, 7);
                        bannerSprite.drawText(screenGraphics, label, boxX + 2, boxY + 2, 20);
                    }
                    if (bracketDrawn && roundResult != 0 && messageId != -1) {
                        String message = findString(1, messageId);
                        smallFont.measureWidth(message);
                        // The message box is 16 px larger than the measured text and centred on
                        // the 240x350 screen.
                        int boxX = (240 - (SpriteFont.textWidth + 16)) / 2;
                        int boxY = (350 - (SpriteFont.textHeight + 16)) / 2;
                        screenGraphics.setColor(1613039);
                        screenGraphics.drawRect(boxX, boxY, SpriteFont.textWidth + 16, SpriteFont.textHeight + 16);
                        fillColoredRect(6052956, boxX + 1, boxY + 1, SpriteFont.textWidth + 15, SpriteFont.textHeight + 15);
                        smallFont.setFrameSet(1);
                        smallFont.drawText(screenGraphics, message, 120, boxY + 10, 17);
                    }
                    return;
                }
                return;
            case 58:
                if (event == 0) {
                    stopCurrentSound();
                    SpriteFont.clearCache();
                    releaseLevelResources();
                    releaseResources();
                    collectGarbage();
                    // Entering the portal frees match and sprite data, turns the loading screen to
                    // simple mode and sets flag 14, which startup clears.
                    slotLabelsShown = false;
                    simpleLoading = true;
                    saveLoad(true, 14);
                    OnlinePortal.openScores(findString(0, 77), 0);
                    return;
                }
                if (event == 1) {
                    int keyCode = 0;
                    // The first match wins, so 0x10000 comes before the others; confirm and
                    // 0x10000 both give code 25, and back gives 26.
                    if ((keyState & 0x10000) != 0) {
                        keyCode = 25;
                    } else if ((keyState & 0x50020) != 0) {
                        keyCode = 25;
                    } else if ((keyState & 0x20000) != 0) {
                        keyCode = 26;
                    } else if ((keyState & 0x4000) != 0) {
                        keyCode = 21;
                    } else if ((keyState & 0x8000) != 0) {
                        keyCode = 32;
                    } else if ((keyState & 0x1000) != 0) {
                        keyCode = 23;
                    } else if ((keyState & 0x2000) != 0) {
                        keyCode = 24;
                    } else if ((keyState & 4) != 0) {
                        keyCode = 21;
                    } else if ((keyState & 0x10) != 0) {
                        keyCode = 23;
                    } else if ((keyState & 0x20) != 0) {
                        keyCode = 25;
                    } else if ((keyState & 0x40) != 0) {
                        keyCode = 24;
                    } else if ((keyState & 0x100) != 0) {
                        keyCode = 32;
                    }
                    OnlinePortal.setPointer(pointerX, pointerY);
                    // The portal closes once handleKey returns true.
                    if (OnlinePortal.handleKey(keyCode)) {
                        closePortal();
                    }
                    return;
                }
                if (event == 2) {
                    OnlinePortal.paint(screenGraphics);
                    return;
                }
                return;
            case 59:
                if (event == 0) {
                    stopCurrentSound();
                    SpriteFont.clearCache();
                    releaseLevelResources();
                    releaseResources();
                    collectGarbage();
                    slotLabelsShown = false;
                    simpleLoading = true;
                    saveLoad(true, 14);
                    System.out.println("Entered to GLIVE.");
                    OnlinePortal.openLive(findString(0, 77), 0);
                    return;
                }
                if (event == 1) {
                    System.out.println("update to GLIVE.");
                    int keyCode = 0;
                    if ((keyState & 0x10000) != 0) {
                        keyCode = 25;
                    } else if ((keyState & 0x50020) != 0) {
                        keyCode = 25;
                    } else if ((keyState & 0x20000) != 0) {
                        keyCode = 26;
                    } else if ((keyState & 0x4000) != 0) {
                        keyCode = 21;
                    } else if ((keyState & 0x8000) != 0) {
                        keyCode = 32;
                    } else if ((keyState & 0x1000) != 0) {
                        keyCode = 23;
                    } else if ((keyState & 0x2000) != 0) {
                        keyCode = 24;
                    } else if ((keyState & 4) != 0) {
                        keyCode = 21;
                    } else if ((keyState & 0x10) != 0) {
                        keyCode = 23;
                    } else if ((keyState & 0x20) != 0) {
                        keyCode = 25;
                    } else if ((keyState & 0x40) != 0) {
                        keyCode = 24;
                    } else if ((keyState & 0x100) != 0) {
                        keyCode = 32;
                    }
                    OnlinePortal.setPointer(pointerX, pointerY);
                    boolean closed = OnlinePortal.handleKey(keyCode);
                    System.out.println(new StringBuffer().append("Robin").append(closed).toString());
                    if (closed) {
                        closePortal();
                    }
                    return;
                }
                if (event == 2) {
                    OnlinePortal.paint(screenGraphics);
                    return;
                }
                return;
            case 60:
                if (event == 1) {
                    // Any key bit or a press anywhere leads to the scores portal, state 58.
                    if (keyState != 0 || isPointerIn(0, 0, 240, 350)) {
                        replaceScreen(58);
                    }
                    return;
                }
                if (event == 2) {
                    drawScreenWithBackground(null, -1, -1);
                    String message = findString(1, 311);
                    fillAlphaRect(screenGraphics, 2185236, 25, 80, 190, 190, 90);
                    smallFont.setFrameSet(0);
                    smallFont.drawWrappedText(screenGraphics, message, 120, 175, 175, 3);
                    if (tickCount % 12 < 6) {
                        smallFont.drawWrappedText(screenGraphics, findString(1, 312), 120, 245, 175, 3);
                    }
                    return;
                }
                return;
            case 62:
                if (event == 1) {
                    if ((keyState & 0x50020) != 0) {
                        // Confirm runs the trigger handler, then restores the saved menu and
                        // returns to returnState.
                        unlockBonus();
                        redrawBackground();
                        replaceScreen(nextScreen);
                    }
                    return;
                }
                if (event == 2) {
                    drawScreenWithBackground(null, -1, 1);
                    String message = findString(1, 303);
                    fillAlphaRect(screenGraphics, 2185236, 25, 80, 190, 190, 90);
                    smallFont.setFrameSet(0);
                    smallFont.drawWrappedText(screenGraphics, message, 120, 175, 190, 3);
                    return;
                }
                return;
            case 201:
                if (event == 0) {
                    pauseMusic();
                    return;
                }
                if (event == 2) {
                    return;
                }
                if (event == 3) {
                    // Pause is left without exitPause when the previous state is the info screen,
                    // 42.
                    if (previousScreen() != 42) {
                        resumeMusic();
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    // Clears the screen stack and puts the given screen at its bottom
    private static void replaceScreen(int screen) {
        needsRedraw = true;
        resetKeys();
        // Only the top screen gets the leave event (3), even though every screen under it is
        // dropped too when screenTop goes to 0.
        handleState(screenStack[screenTop], 3);
        screenTop = 0;
        screenStack[screenTop] = screen;
        handleState(screen, 0);
    }

    private static void pushScreen(int screen) {
        needsRedraw = true;
        resetKeys();
        // Pre-increment writes the new screen one slot above the old top, so the stack depth is
        // bounded by the length of screenStack.
        screenStack[++screenTop] = screen;
        handleState(screen, 0);
    }

    private static void popScreen() {
        needsRedraw = true;
        resetKeys();
        handleState(screenStack[screenTop], 3);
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
        int height = (SpriteFont.lineCount + (noExtraLine ? 0 : 1)) * textFont.getLineHeight() + 24;
        if (height < 25) {
            height = 25;
        }
        textFont.drawWrappedText(screenGraphics, message, 38, 113 + height / 2, 168, 6);
    }

    static void startLoading(int target) {
        // playingIndex is set to -1 before stopSound, so no sound counts as current after loading
        // begins.
        playingIndex = -1;
        stopCurrentSound();
        loadStep = 0;
        // A negative target keeps the old loadTarget and leaves the screen stack alone, so loading
        // restarts from stage 0 on the current screen.
        if (target >= 0) {
            loadTarget = target;
            replaceScreen(11);
        }
        advanceMessage(2);
        collectGarbage();
        // Target 40 needs the background ready before the loading stages run: an existing tinted
        // sheet is reused, and otherwise entry 2 or 1 of /s9 is loaded depending on whether
        // settings[0] is at least 2.
        if (loadTarget == 40) {
            if (backgroundSprite == null) {
                if (buttonSprite != null) {
                    backgroundSprite = buttonSprite;
                } else {
                    backgroundSprite = loadFont("/s9", false, gameOptions[0] >= 2 ? 2 : 1, true);
                }
            }
            if (currentMenu == null) {
                currentMenu = new Animation(backgroundSprite, 1, 0);
                return;
            }
            // An existing sprite is repointed at the sheet rather than rebuilt.
            currentMenu.play(backgroundSprite, 1, 0);
        }
    }

    static void allocateBuffer() {
        loadBuffer = new byte[92160];
    }

    static void freeBuffer() {
        loadBuffer = null;
        collectGarbage();
    }

    static SpriteFont loadFont(String archive, boolean flag, int entry, boolean closeAfter, int unused) {
        // A null archive reads from whatever archive is already open, which lets several loads
        // share one openArchive call.
        if (archive != null) {
            loadPack(archive, flag);
        }
        byte[] bytes = readPackEntry(entry, false, loadBuffer);
        if (closeAfter) {
            unloadPack();
        } else {
            // When the archive stays open, the cached bytes of the entry are dropped once turned
            // into a Font, but only for entries below entryCount-1 and only if a cache exists.
            if (entry >= 0 && entry < entryCount - 1 && entryCache != null) {
                entryCache[entry] = null;
            }
        }
        SpriteFont font = new SpriteFont();
        font.loadFrames(bytes, 0);
        return font;
    }

    static SpriteFont loadFont(String archive, boolean flag, int entry, boolean closeAfter) {
        return loadFont(archive, false, entry, closeAfter, -1);
    }

    static SpriteFont loadFont(String archive, boolean flag, int entry, boolean closeAfter, boolean cache) {
        return loadFont(archive, false, entry, closeAfter, -1, cache);
    }

    static SpriteFont loadFont(String archive, boolean flag, int entry, boolean closeAfter, int unused, boolean cache) {
        SpriteFont font = loadFont(archive, flag, entry, closeAfter, unused);
        if (cache) {
            // With cache set, the whole sheet goes through cache(0, 0, -1, -1) and then compact
            // before it is returned.
            font.buildImages(0, 0, -1, -1);
            font.releasePixels();
        }
        return font;
    }

    // Runs one loading stage; returns the progress in percent, or -1 when done
    private static int loadStep() {
        // Stages not listed here fall to default and only collect garbage, and 11, 15, 21 and 23
        // do nothing, so heavy loads alternate with collection passes; the first call after
        // startLoading runs stage 0, which is also default.
        switch (loadStep) {
            case 1:
                SpriteFont.clearCache();
                SpriteFont.beginBatch();
                if (background == null) {
                    background = Image.createImage(240, 350);
                }
                allocateBuffer();
                if (background == null) {
                    background = Image.createImage(240, 350);
                }
                introSheet = loadFont("/it", false, 1, true);
                // Palette 1 is used for the intro sheet on every screen except screen 0, and only
                // screen 0 gets the second /it entry drawn over it 10 pixels to the left.
                if (screenStack[screenTop] != 0) {
                    introSheet.setFrameSet(1);
                }
                introSheet.drawFrame(background.getGraphics(), 0, 0, 0, 0);
                // The sheet is already drawn into introImage, so under low memory only the image
                // is kept.
                if (titleDone) {
                    introSheet = null;
                }
                if (screenStack[screenTop] == 0) {
                    SpriteFont overlay = loadFont("/it", false, 2, true);
                    overlay.drawFrame(background.getGraphics(), 0, 0, -10, 0);
                }
                // Loaded without closing /d1 and without caching; stage 5 uses this sheet for
                // decorSprite and decorSpriteAlt.
                barRenderer = loadFont("/d1", false, 3, false, false);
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
                if (iconRenderers != null && iconRenderer != null) {
                    break;
                }
                iconRenderers = new SpriteFont[7];
                loadPack("/s1", false);
                for (int index = 0; index < 7; index++) {
                    iconRenderers[index] = new SpriteFont();
                    // Entries 0 to 6 of /s1 are read as frame sets for the seven icons, and entry
                    // 7 is the frame.
                    iconRenderers[index].loadFrames(readPackEntry(index, false, null), 0);
                }
                iconRenderer = new SpriteFont();
                iconRenderer.loadFrames(readPackEntry(7, false, null), 0);
                unloadPack();
                break;
            case 3:
                loadPack("/st", false);
                if (stringBytes[0] == null) {
                    // Each string table comes from a pair of entries, 0 and 1 for table 0 and 2
                    // and 3 for table 1, and each is loaded only once.
                    loadStrings(0, readPackEntry(0, false, null), readPackEntry(1, false, null));
                    namePrefixes = getStringRange(0, 40, 54);
                    nameSuffixes = getStringRange(0, 55, 69);
                }
                if (stringBytes[1] == null) {
                    loadStrings(1, readPackEntry(2, false, null), readPackEntry(3, false, null));
                    countryOrder = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
                    // The ranges are inclusive: 41 to 54 gives 14 names, matching the 14 slots of
                    // countryOrder.
                    countryNames = getStringRange(1, 41, 54);
                    fighterNames = getStringRange(1, 56, 77);
                    fighterStyles = getStringRange(1, 80, 101);
                    statNames = getStringRange(1, 103, 107);
                    if (hasBonus) {
                        // When the bonus is unlocked, detail 21 (settings[0] at least 2) or 11 is
                        // replaced by string 147 plus bonusIndex.
                        fighterStyles[(gameOptions[0] >= 2 ? 20 : 10) + 1] = findString(1, 147 + playerCountry);
                    }
                    // Insertion sort of the names; only the resulting order is kept
                    for (int i = 0; i < countryNames.length; i++) {
                        for (int j = i; j > 0 && countryNames[j - 1].compareTo(countryNames[j]) > 0; j--) {
                            // countryOrder is swapped along with the names, so countryOrder[k] ends as
                            // the original index of the k-th name in sorted order; for names b, a
                            // the result is 1, 0.
                            swapElements(countryOrder, j, j - 1);
                            swapElements(countryNames, j, j - 1);
                        }
                    }
                    countryNames = getStringRange(1, 41, 54);
                }
                unloadPack();
                if (settingsOptions == null) {
                    settingsOptions = new String[5][];
                    settingsOptions[0] = getStringRange(0, 18, 19);
                    settingsOptions[1] = new String[5];
                    settingsOptions[2] = new String[2];
                    settingsOptions[3] = getStringRange(1, 125, 127);
                    settingsOptions[4] = getStringRange(1, 136, 137);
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
                if (optionLabels == null) {
                    optionLabels = new String[5][];
                    optionLabels[0] = getStringRange(1, 118, 121);
                    optionLabels[1] = getStringRange(1, 125, 127);
                    // The alternate set shares the numeric arrays of settingsOptions instead of
                    // copying them, so a change to one shows in both.
                    optionLabels[2] = settingsOptions[1];
                    optionLabels[3] = settingsOptions[2];
                    optionLabels[4] = getStringRange(1, 129, 131);
                }
                break;
            case 5:
                loadPack("/d1", false);
                if (boldFont == null) {
                    // Stage 1 left /d1 open, but it is reopened here, and the dialog sheet is
                    // loaded only once across loads.
                    boldFont = loadFont(null, false, 0, false, 2);
                }
                cursorSprite = loadFont(null, false, 1, false, true);
                backdrop = loadFont(null, false, 2, false, true);
                arrowSet = loadFont(null, false, 4, false);
                unloadPack();
                mapSheet = loadFont("/d2", false, 0, true, false);
                unloadPack();
                mapCursor = new Animation(barRenderer, 0, 0);
                // Both buttons come from one sheet, frames 32 and 33, with actions 0 and 1.
                arrowLeft = new Animation(arrowSet, 32, 0);
                arrowRight = new Animation(arrowSet, 33, 0);
                arrowLeft.setStep(0, false);
                arrowRight.setStep(1, false);
                leftWidget = new Animation(boldFont, 4, 0);
                downArrowSprite = new Animation(boldFont, 5, 0);
                highlight = new Animation(cursorSprite, 2, 0);
                downWidget = new Animation(cursorSprite, 3, 0);
                exitWidget = new Animation(barRenderer, 5, 0);
                // The s8 sheet and its sprite survive releaseLevelResources, so they are built
                // only on the first load.
                if (dialogSprite == null) {
                    dialogSprite = loadFont("/s8", false, 4, true, false);
                    closeWidget = new Animation(dialogSprite, 3, 0);
                }
                break;
            case 9:
                loadPack("/ft", true);
                if (smallFont == null) {
                    smallFont = loadFont(null, false, 4, false, 3);
                    // Glyph data entries are shared: title, bold and alternate title fonts use
                    // entry 2, and small, alternate small and hint fonts use entry 3, so titleFont
                    // and smallFont must be loaded before the fonts that copy their data.
                    smallFont.charMap = readPackEntry(2, false, null);
                    smallFont.initLineSpacing();
                }
                if (bannerSprite == null) {
                    bannerSprite = loadFont(null, false, 6, false, 2);
                    bannerSprite.charMap = smallFont.charMap;
                    bannerSprite.initLineSpacing();
                }
                if (titleFont == null) {
                    titleFont = loadFont(null, false, 5, false);
                    titleFont.charMap = smallFont.charMap;
                    titleFont.initLineSpacing();
                    titleFont.setFrameSet(1);
                }
                activeSprite = bannerSprite;
                if (textFont == null) {
                    textFont = loadFont(null, false, 7, false);
                    textFont.charMap = readPackEntry(0, false, null);
                    advanceMessage(1);
                }
                if (buttonText == null) {
                    buttonText = loadFont(null, false, 8, false);
                    buttonText.charMap = readPackEntry(1, false, null);
                    buttonText.initLineSpacing();
                    // Number glyphs get 3 extra pixels of spacing beyond what the sheet gives.
                    buttonText.setLineSpacing(buttonText.getLineSpacing() + 3);
                }
                if (titleSprite == null) {
                    titleSprite = loadFont(null, false, 9, false);
                    titleSprite.charMap = readPackEntry(3, false, null);
                }
                if (hintFont == null) {
                    hintFont = loadFont(null, false, 10, false);
                    hintFont.charMap = titleSprite.charMap;
                }
                if (hintFont == null) {
                    hintFont = loadFont(null, false, 11, false);
                    hintFont.charMap = titleSprite.charMap;
                }
                // Bold font with palette 0 is what currentFont starts as after loading.
                activeSprite.setFrameSet(0);
                unloadPack();
                break;
            case 11:
            case 15:
            case 21:
            case 23:
                break;
            case 13:
                loadPack("/d0", false);
                // Writes into the existing dialogSheets array, which releaseLevelResources only
                // empties and never replaces.
                dialogSheets[0] = loadFont(null, false, 0, false);
                dialogSheets[1] = loadFont(null, false, 1, false);
                dialogSheets[2] = loadFont(null, false, 2, false);
                unloadPack();
                break;
            case 17:
                labelTextA = new String[5][];
                labelTextA[0] = getStringRange(1, 118, 119);
                labelTextA[1] = getStringRange(1, 125, 127);
                labelTextA[2] = new String[5];
                for (int value = 2; value <= 6; value++) {
                    // Index value-2 maps the values 2 to 6 onto slots 0 to 4.
                    labelTextA[2][value - 2] = String.valueOf(value);
                }
                labelTextA[3] = new String[2];
                for (int value = 1; value <= 3; value += 2) {
                    // value/2 maps 1 to slot 0 and 3 to slot 1.
                    labelTextA[3][value / 2] = String.valueOf(value);
                }
                labelTextA[4] = getStringRange(1, 129, 131);
                helpLabels = new String[5][];
                helpLabels[0] = getStringRange(0, 18, 19);
                // The labels reuse the value arrays in a different order, so slot 1 of the labels
                // is slot 2 of the values.
                helpLabels[1] = labelTextA[2];
                helpLabels[2] = labelTextA[3];
                helpLabels[3] = labelTextA[1];
                helpLabels[4] = getStringRange(1, 136, 137);
                break;
            case 19:
                loadPack("/d2", false);
                trophySheets = new SpriteFont[6];
                for (int index = 0; index < 6; index++) {
                    // Effect sheets come from entries 1 to 6 of /d2, since entry 0 is the overlay
                    // loaded in stage 5.
                    trophySheets[index] = loadFont(null, false, index + 1, false);
                }
                unloadPack();
                break;
            case 22:
                menuTitleSprite = loadFont("/s8", false, 3, true, 0);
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
                        soundBytes = new byte[15][];
                    }
                    loadPack("/m0", true);
                    int index = 0;
                    try {
                        for (; index < 15; index++) {
                            // The null check lets a pass skip entries already read, and the
                            // finally block closes /m0 whether reading worked or not.
                            if (soundBytes[index] == null) {
                                soundBytes[index] = readPackEntry(index, false, null);
                            }
                        }
                        soundsLoaded = true;
                    } catch (Exception e) {
                        soundsLoaded = false;
                    } finally {
                        unloadPack();
                    }
                    loopCounts = new int[15];
                    soundPriorities = new int[15];
                    for (int sound = 0; sound < 15; sound++) {
                        // Every sound plays once by default; sound 0 gets -1 as its loop count.
                        loopCounts[sound] = 1;
                        soundPriorities[sound] = 2;
                    }
                    soundPriorities[0] = -1;
                    loopCounts[0] = -1;
                    // This loop overwrites the -1 given to sound 0, so its final priority is 0;
                    // after the lines below, sounds 1 to 8 and 10 to 12 end at 1, and 9, 13 and 14
                    // at 2.
                    for (int sound = 0; sound < 3; sound++) {
                        soundPriorities[sound] = 0;
                    }
                    soundPriorities[4] = 1;
                    soundPriorities[8] = 1;
                    soundPriorities[6] = 1;
                    soundPriorities[7] = 1;
                    soundPriorities[1] = 1;
                    soundPriorities[2] = 1;
                    soundPriorities[5] = 1;
                    soundPriorities[3] = 1;
                    soundPriorities[10] = 1;
                    soundPriorities[11] = 1;
                    soundPriorities[12] = 1;
                    soundPriorities[13] = 2;
                    soundPriorities[14] = 2;
                    break;
                }
            case 28:
                // Reached only on a call made after loadStage is already 28, such as while the
                // loading screen waits out its time.
                loadBuffer = null;
                collectGarbage();
                SpriteFont.endBatch();
                break;
            default:
                collectGarbage();
                break;
        }
        // The loading screen stays at least three seconds
        if (++loadStep >= 28 && (screenStack[screenTop] != 11 || System.currentTimeMillis() - startTime > 3000L)) {
            return -1;
        }
        // Progress is based on the stage after the one just run; for example stage 14 gives
        // 15*100/28 = 53, and while waiting loadStage keeps climbing, so 29 gives 103.
        return loadStep * 100 / 28;
    }

    static void releaseMenuIcons() {
        iconRenderers = null;
        iconRenderer = null;
    }

    private static void releaseResources() {
        // Drops the shared fonts and sheets so the garbage collector can take them; they are
        // loaded again by stages 1, 5 and 9 on the next load.
        smallFont = null;
        barRenderer = null;
        textFont = null;
        boldFont = null;
        activeSprite = null;
        hintFont = null;
        hintFont = null;
        backdrop = null;
        arrowSet = null;
        iconRenderer = null;
        menuTitleSprite = null;
    }

    private static void releaseLevelResources() {
        SpriteFont.clearCache();
        background = null;
        menuTitleSprite = null;
        labelTextA = null;
        // Dialog sheets are cleared slot by slot, keeping the array that stage 13 fills, and every
        // id in loadedResources is passed to unloadResource.
        releaseStrings(1);
        buttonSprite = null;
        for (int index = 0; index < dialogSheets.length; index++) {
            dialogSheets[index] = null;
        }
        for (int index = 0; index < sequence.length; index++) {
            freeSound(sequence[index]);
        }
        trophySheets = null;
        currentMenu = null;
        currentMenu2 = null;
        cancelWidget = null;
        bottomPanel = null;
        mapSheet = null;
        cursorSprite = null;
        titleFont = null;
        exitWidget = null;
        mapCursor = null;
        highlight = null;
        downWidget = null;
        // Collection runs last, after every reference above is gone.
        collectGarbage();
    }

    private static void loadTintedSprite() {
        // Dropping the old sheet first lets it be collected before the new one is loaded.
        buttonSprite = null;
        buttonSprite = loadFont("/s9", false, gameOptions[0] >= 2 ? 2 : 1, true);
        // Entry 2 or 1 of /s9 is chosen the same way as in startLoading, then given flag 4 and
        // recolored with palette 0.
        buttonSprite.resizeFrameSets(4);
        buttonSprite.setPaletteColors(buildIconRow(0), 0, null);
    }

    protected final void keyReleased(int keyCode) {
        int mask = keyMask(keyCode);
        // A click needs the key to be held when released; the release bit is set either way.
        if ((keyHeldBits & mask) != 0) {
            keyReleasedBits |= mask;
        }
        keyReleasedMask |= mask;
        if (menuCommand == 0) {
            System.out.println("keyReleased....");
        }
    }

    protected final void keyPressed(int keyCode) {
        int mask = keyMask(keyCode);
        // Repeated press events for a key already held change nothing, so keysPressed fires once
        // per hold.
        if ((keyHeldBits & mask) == 0) {
            keyState |= mask;
            keyHeldBits |= mask;
        }
    }

    static void resetKeys() {
        keyState = 0;
        keyHeldBits = 0;
        keyReleasedMask = 0;
        keyReleasedBits = 0;
    }

    private static void clearReleasedKeys() {
        // Removes released keys from the held set and clears all one-shot bits; for key 5 pressed
        // and released in one interval, held goes from 32 to 0.
        keyHeldBits &= ~keyReleasedMask;
        keyState = 0;
        keyReleasedMask = 0;
        keyReleasedBits = 0;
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
        if (pointerUp) {
            dragX = -1;
            dragY = -1;
            offsetX = -1;
            offsetY = -1;
            pressX = -1;
            pressY = -1;
            keyReleasedBits = 0;
            keyHeldBits = 0;
            pointerUp = false;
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
        if (menuCommand == 0) {
            System.out.println("pointerReleased....");
        }
        pointerX = -1;
        pointerY = -1;
        pointerUp = true;
        offsetX = x;
        offsetY = y;
        releaseRecorded = true;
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
        if (releaseRecorded) {
            inside = offsetX > x && offsetX < x + width && offsetY > y && offsetY < y + height;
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
                int[] pixels = SpriteFont.pixelBuffer;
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
            screenGraphics.setColor(131, 131, 131);
            fillTriangle(screenGraphics, bottomRightX, bottomRightY, rightX, rightY, topX, topY);
            fillTriangle(screenGraphics, bottomRightX, bottomRightY, topX, topY, leftX, leftY);
            fillTriangle(screenGraphics, bottomRightX, bottomRightY, leftX, leftY, bottomLeftX, bottomLeftY);
        }
        screenGraphics.setColor(color);
        screenGraphics.drawLine(bottomRightX, bottomRightY, rightX, rightY);
        screenGraphics.drawLine(rightX, rightY, topX, topY);
        screenGraphics.drawLine(topX, topY, leftX, leftY);
        screenGraphics.drawLine(leftX, leftY, bottomLeftX, bottomLeftY);
        screenGraphics.drawLine(bottomLeftX, bottomLeftY, bottomRightX, bottomRightY);
    }

    static void initMarkers() {
        if (musicSprite == null) {
            // The sheet is loaded once and kept, but both sprites are rebuilt on every call.
            musicSprite = loadFont("/s0", false, 6, false);
        }
        menuPanelAlt = new Animation(musicSprite, 1, 0);
        menuPanelBase = new Animation(musicSprite, 0, 0);
        // Markers show only when settings[4] is 0.
        layoutDirty = gameOptions[4] == 0;
    }

    // Shows the marker above the entity for four frames
    static void drawMarker(MovingActor entity, boolean selected) {
        if (entity.markerVisible && layoutDirty) {
            Animation marker = menuPanelBase;
            if (selected) {
                marker = menuPanelAlt;
            }
            // The timer counts before drawing, so a marker starting at 0 is drawn on four calls,
            // the last one also hiding it; with markers disabled the timer never advances.
            entity.markerTimer++;
            if (entity.markerTimer >= 4) {
                entity.markerTimer = 0;
                entity.markerVisible = false;
            }
            // Drawn 8 pixels above the entity position.
            marker.drawAt(entity.screenPos[0], entity.screenPos[1] - 8);
        }
    }

    /**
     * Only y and height position the box; it always spans x 47 to 192. Corners use
     * frames 69, 70, 74 and 75, and edges are tiled from frames 71 (top), 72 (sides) and 73
     * (bottom).
     */
    private static void drawBorder(final int x, final int y, final int width, final int height, final int unused) {
        final int cornerWidth = barRenderer.getFrameWidth(69);
        final int cornerHeight = barRenderer.getFrameHeight(69);
        final int bottomCornerWidth = barRenderer.getFrameWidth(74);
        final int bottomCornerHeight = barRenderer.getFrameHeight(74);
        barRenderer.getFrameHeight(72);
        barRenderer.getFrameWidth(73);
        barRenderer.drawFrame(GameUtil.screenGraphics, 69, 47, y, 0);
        barRenderer.drawFrame(GameUtil.screenGraphics, 70, 192 - cornerWidth, y, 0);
        barRenderer.drawFrame(GameUtil.screenGraphics, 74, 47, y + height - bottomCornerHeight, 0);
        barRenderer.drawFrame(GameUtil.screenGraphics, 75, 192 - bottomCornerWidth, y + height - bottomCornerHeight, 0);
        // top edge
        int i = 145 - (cornerWidth << 1);
        final int topTileWidth = barRenderer.getFrameWidth(71);
        int j = cornerWidth + 47;
        while (i > 0) {
            barRenderer.drawFrame(GameUtil.screenGraphics, 71, j, y, 0);
            i -= topTileWidth;
            // When the remaining span is no wider than one tile, a last tile is placed flush
            // against the right corner, so it overlaps the previous tile instead of leaving a gap.
            // Example with corner width 8 and tile width 10: tiles go at 55, 65 … 165, then the
            // last one at 174, ending at the corner's x of 184.
            if (i <= topTileWidth) {
                barRenderer.drawFrame(GameUtil.screenGraphics, 71, 192 - topTileWidth - cornerWidth, y, 0);
                break;
            }
            j += topTileWidth;
        }
        // left and right edges
        int sideSpan = height - cornerHeight - bottomCornerHeight;
        final int sideTileHeight = barRenderer.getFrameHeight(72);
        int sideY = y + cornerHeight;
        while (sideSpan > 0) {
            barRenderer.drawFrame(GameUtil.screenGraphics, 72, 47, sideY, 0);
            barRenderer.drawFrame(GameUtil.screenGraphics, 72, 191, sideY, 0);
            sideSpan -= sideTileHeight;
            // The last side tile is set just above the bottom corner, the same overlap trick as
            // the top edge.
            if (sideSpan <= sideTileHeight) {
                barRenderer.drawFrame(GameUtil.screenGraphics, 72, 47, y + height - sideTileHeight - bottomCornerHeight, 0);
                barRenderer.drawFrame(GameUtil.screenGraphics, 72, 191, y + height - sideTileHeight - bottomCornerHeight, 0);
                break;
            }
            sideY += sideTileHeight;
        }
        // bottom edge
        int k = 145 - (bottomCornerWidth << 1);
        final int bottomTileWidth = barRenderer.getFrameWidth(73);
        int l = bottomCornerWidth + 47;
        while (k > 0) {
            // The bottom row sits one pixel above the box's bottom line, y + height - 1.
            barRenderer.drawFrame(GameUtil.screenGraphics, 73, l, y + height - 1, 0);
            k -= bottomTileWidth;
            if (k <= bottomTileWidth) {
                barRenderer.drawFrame(GameUtil.screenGraphics, 73, 192 - bottomTileWidth - bottomCornerWidth, y + height - 1, 0);
                break;
            }
            l += bottomTileWidth;
        }
    }

    
    /**
     * Draws count bars 141 wide and 10 high at x 49 in the color, one every 11 pixels down from y,
     * so a 1-pixel gap separates them.
     */
    private static void drawSegments(final int x, final int y, final int width, final int height, final int gap, final int count, final int color) {
        for (int i = 0; i < count; ++i) {
            fillAlphaRect(GameUtil.screenGraphics, color, 49, y + i * 11, 141, 10, 100);
        }
    }

    
    /**
     * Wraps s at 230 pixels into a band whose height is lines × (gap + line height) + 20. With n
     * == -1 the band is centered on the 350-pixel screen: 3 lines of 12 + 2 give 62, so y = (350 -
     * 62) >> 1 = 144. The subtraction binds before the shift. The fill color is always fixed, and
     * an alpha of -1 defaults to 90.
     */
    private static void showTitle(final String text, int y, final int unused, int color, int alpha) {
        final SpriteFont smallFont = GameUtil.smallFont;
        smallFont.wrapText(text, 230);
        final int height = SpriteFont.lineCount * (smallFont.getLineSpacing() + smallFont.getLineHeight()) + 20;
        if (y == -1) {
            y = 350 - height >> 1;
        }
        color = 2185236;
        if (alpha == -1) {
            alpha = 90;
        }
        fillAlphaRect(GameUtil.screenGraphics, color, 0, y, 240, height, alpha);
        // Text is centered on x 120 and on the band's vertical middle.
        smallFont.drawWrappedText(GameUtil.screenGraphics, text, 120, y + (height >> 1), 240, 3);
    }

    
    /**
     * Takes UTF-8 text bytes plus an optional index. The index starts with a little-endian 16-bit
     * count followed by that many little-endian 16-bit end markers. With no index, every zero byte
     * counts as a string terminator, and bytes after the last zero are not kept. Every string is
     * decoded at once into stringTables, "#$" becomes a double quote, and the raw bytes and
     * markers are then dropped.
     */
    static void loadStrings(final int table, byte[] textBytes, final byte[] indexBytes) {
        GameUtil.stringBytes[table] = textBytes;
        int count = 0;
        if (indexBytes != null) {
            // Low byte first: bytes 0x05, 0x01 give a count of 5 | 256 = 261.
            count = ((indexBytes[0] & 0xFF) | (indexBytes[1] & 0xFF) << 8);
            GameUtil.stringEnds[table] = new short[count];
            for (int pos = 2, i = 0; i < count; ++i) {
                // Java reads the two pos++ operands left to right, so the low byte is consumed
                // first. Values above 32767 wrap negative in the short, which getString undoes
                // with & 0xFFFF.
                GameUtil.stringEnds[table][i] = (short)((indexBytes[pos++] & 0xFF) + ((indexBytes[pos++] & 0xFF) << 8));
            }
        }
        else {
            for (int j = 0; j < GameUtil.stringBytes[table].length; ++j) {
                if (GameUtil.stringBytes[table][j] == 0) {
                    ++count;
                }
            }
            GameUtil.stringEnds[table] = new short[count];
            int marker = 0;
            for (int k = 0; k < GameUtil.stringBytes[table].length; ++k) {
                if (GameUtil.stringBytes[table][k] == 0) {
                    // Storing k + 1 makes each marker one past its zero. For "AB\0C\0" the markers
                    // are {3, 5}, and getString yields "AB" (start 0, length 2) and "C" (start 3,
                    // length 1).
                    GameUtil.stringEnds[table][marker++] = (short)(k + 1);
                }
            }
        }
        GameUtil.stringTables[table] = new String[count];
        for (int entry = 0; entry < count; ++entry) {
            final String text = getString(table, entry);
            final String quote = "\"";
            final String escape = "#$";
            int start = 0;
            final StringBuffer sb = new StringBuffer();
            // replace every "#$" with a quote character
            int index = text.indexOf(escape);
            String result;
            if (index < 0) {
                result = text;
            }
            else {
                // Copies the text between matches and appends a quote for each "#$". The search
                // resumes after the match, so "a#$b#$" becomes a"b".
                for (; index >= 0; index = text.indexOf(escape, start)) {
                    sb.append(text.substring(start, index));
                    sb.append(quote);
                    start = index + escape.length();
                }
                sb.append(text.substring(start));
                result = sb.toString();
            }
            GameUtil.stringTables[table][entry] = result;
        }
        // Both tables must stay alive until the loop above ends, because getString reads them.
        GameUtil.stringBytes[table] = null;
        GameUtil.stringEnds[table] = null;
    }

    
    /**
     * Leaves the table unloaded, so findString returns null for every index in it.
     */
    static void releaseStrings(final int table) {
        GameUtil.stringEnds[table] = null;
        GameUtil.stringBytes[table] = null;
        GameUtil.stringTables[table] = null;
    }

    private static String getString(final int table, final int index) {
        // Indexes outside the marker table give an empty string rather than an exception.
        if (index >= 0 && index < GameUtil.stringEnds[table].length) {
            final int start = (index == 0) ? 0 : (GameUtil.stringEnds[table][index - 1] & 0xFFFF);
            // Length is the marker minus the start minus 1, which leaves out the separator byte;
            // two adjacent separators give 0 and an empty string.
            final int count = (GameUtil.stringEnds[table][index] & 0xFFFF) - start - 1;
            if (count == 0) {
                return "";
            }
            try {
                return new String(GameUtil.stringBytes[table], start, count, "UTF-8");
            }
            catch (Exception ex) {
                // If the "UTF-8" decode throws, the same bytes are decoded with the platform
                // default encoding.
                return new String(GameUtil.stringBytes[table], start, count);
            }
        }
        return "";
    }

    
    /**
     * Nulls an inclusive index range, always in table 2 whatever the table is; a last of -1 clears
     * only first.
     */
    static void clearStrings(final int table, final int first, int last) {
        if (last == -1) {
            last = first;
        }
        for (int i = first; i <= last; ++i) {
            GameUtil.stringTables[2][i] = null;
        }
    }

    
    /**
     * Returns null when no tables exist or the table is not loaded. The index itself is not
     * range-checked, so it must be below the table's length.
     */
    static String findString(final int table, final int index) {
        if (GameUtil.stringTables != null && GameUtil.stringTables[table] != null) {
            return GameUtil.stringTables[table][index];
        }
        return null;
    }

    
    /**
     * Inclusive range: (n, 5, 7) returns three strings, any of which may be null.
     */
    private static String[] getStringRange(final int table, final int first, final int last) {
        final String[] strings = new String[last - first + 1];
        for (int i = 0; i < strings.length; ++i) {
            strings[i] = findString(table, i + first);
        }
        return strings;
    }

    
    /**
     * Left-pads the decimal form of a non-negative number with zeros to width: padNumber(7, 3)
     * gives "007". Numbers already that many digits or longer come back unchanged.
     */
    public static String padNumber(final int number, final int width) {
        String text = Integer.toString(number);
        for (int i = width - text.length(); i > 0; --i) {
            text = new StringBuffer().append("0").append(text).toString();
        }
        return text;
    }

    public static String formatWithCommas(final int value) {
        final String digits = Integer.toString((value < 0) ? (-value) : value);
        final StringBuffer sb = new StringBuffer();
        if (value < 0) {
            sb.append('-');
        }
        for (int i = 0; i < digits.length(); ++i) {
            sb.append(digits.charAt(i));
            // A comma follows digit i when the digits still left (length - i) are 1 more than a
            // multiple of 3, and i is not the last digit. For 1234567: after i = 0 (7 left) and i
            // = 3 (4 left), giving "1,234,567".
            if ((digits.length() - i) % 3 == 1 && i != digits.length() - 1) {
                sb.append(',');
            }
        }
        return sb.toString();
    }

    /**
     * Phase 0 starts the shot-reading count-up with the given ticks of display. Phase 1 shows the
     * score panels for that many ticks before they fade out.
     */
    static void setPhase(final int phase, final int ticks) {
        switch (phase) {
            case 0: {
                startSpeedReading(ticks);
                break;
            }
            case 1: {
                GameUtil.panelStart = GameScreen.tick;
                GameUtil.panelsShown = true;
                GameUtil.panelAlpha = -1;
                GameUtil.panelTicks = ticks;
                break;
            }
        }
    }

    /**
     * Called once per tick. It skips the count-up while GameScreen.gameState is 1, then fades the
     * score panels.
     */
    static void updateHud() {
        if (GameScreen.gameState != 1) {
            updateCountdown();
        }
        if (GameUtil.panelsShown) {
            final int baseTick = GameUtil.panelStart;
            final int offsetTicks = GameUtil.panelTicks;
            final int tick = GameScreen.tick;
            final int n = baseTick + offsetTicks;
            if (tick > n) {
                // Alpha falls 5 per tick past the end, so 4 ticks past gives 80 and the panels
                // switch off after 20 ticks.
                GameUtil.panelAlpha = 100 - (GameScreen.tick - n) * 5;
                if (GameUtil.panelAlpha <= 0) {
                    GameUtil.panelsShown = false;
                }
            }
        }
    }

    static void drawHud() {
        // The count-up text is drawn only while its timer keeps readingShown set.
        if (GameUtil.readingShown) {
            drawCountdown();
        }
        if (GameUtil.panelsShown) {
            String string;
            String string2;
            if (GameScreen.isDoubles) {
                final String s = new StringBuffer().append(findString(0, 14)).append(" ").toString();
                string = new StringBuffer().append(s).append(findString(0, 12)).toString();
                string2 = new StringBuffer().append(s).append(findString(0, 11)).toString();
            }
            else {
                string = GameScreen.playerOne.displayName();
                string2 = GameScreen.playerTwo.displayName();
            }
            final int[] array = new int[GameScreen.setsToPlay];
            final int[] array2 = new int[GameScreen.setsToPlay];
            for (int i = 0; i < GameScreen.setsToPlay; ++i) {
                // Sets with no points for either side stay 0 in both arrays.
                if (GameScreen.gamesWon[i][0] != 0 || GameScreen.gamesWon[i][1] != 0) {
                    array[i] = GameScreen.gamesWon[i][0];
                    array2[i] = GameScreen.gamesWon[i][1];
                }
            }
            // scoreGrid holds 13 point pairs per set, a stride of 26; setIndex 1 with rallyCount 3
            // reads entries 32 (first side) and 33 (second side).
            final byte points1 = GameScreen.gamePoints[(GameScreen.setIndex << 1) * 13 + (GameScreen.gameIndex << 1)];
            final byte points2 = GameScreen.gamePoints[(GameScreen.setIndex << 1) * 13 + (GameScreen.gameIndex << 1) + 1];
            String pointLabel1;
            String pointLabel2;
            if (!GameScreen.isTieBreak()) {
                pointLabel1 = GameScreen.scoreLabels[3];
                pointLabel2 = GameScreen.scoreLabels[3];
                // When both sides are below 4, each score indexes angleLabels directly. Otherwise
                // the side ahead shows string 57 of table 2 and the other shows angleLabels[3]. A
                // tie at 4 or more leaves both on angleLabels[3].
                if (points1 < 4 && points2 < 4) {
                    pointLabel1 = GameScreen.scoreLabels[points1];
                    pointLabel2 = GameScreen.scoreLabels[points2];
                }
                else {
                    final String string3 = findString(2, 57);
                    if (points1 > points2) {
                        pointLabel1 = string3;
                        pointLabel2 = GameScreen.scoreLabels[3];
                    }
                    else if (points1 < points2) {
                        pointLabel1 = GameScreen.scoreLabels[3];
                        pointLabel2 = string3;
                    }
                }
            }
            else {
                pointLabel2 = (pointLabel1 = Integer.toString(points1));
                pointLabel2 = Integer.toString(points2);
            }
            // The two panels sit 12 pixels apart at y 2 and 14, and the serve marker goes only to
            // the side whose serving flag matches.
            drawPanel(string, array, pointLabel1, GameScreen.activePlayer.facingRight, 2);
            drawPanel(string2, array2, pointLabel2, !GameScreen.activePlayer.facingRight, 14);
        }
        // Also repaints the score into GameScreen.screenBuffer, but only when every listed screen
        // and mode condition holds at once. It uses the same label rules as the panels above.
        if (GameScreen.needsRedraw && (GameUtil.currentEvent == 2 || GameUtil.currentEvent == 4) && (GameUtil.careerMode || GameUtil.gameType == 6) && GameScreen.themeId == 2) {
            final Graphics graphics = GameScreen.screenBuffer.getGraphics();
            final byte points1 = GameScreen.gamePoints[(GameScreen.setIndex << 1) * 13 + (GameScreen.gameIndex << 1)];
            final byte points2 = GameScreen.gamePoints[(GameScreen.setIndex << 1) * 13 + (GameScreen.gameIndex << 1) + 1];
            String pointLabel1;
            String pointLabel2;
            if (!GameScreen.isTieBreak()) {
                pointLabel1 = GameScreen.scoreLabels[3];
                pointLabel2 = GameScreen.scoreLabels[3];
                if (points1 < 4 && points2 < 4) {
                    pointLabel1 = GameScreen.scoreLabels[points1];
                    pointLabel2 = GameScreen.scoreLabels[points2];
                }
                else {
                    final String string4 = findString(2, 57);
                    if (points1 > points2) {
                        pointLabel1 = string4;
                        pointLabel2 = GameScreen.scoreLabels[3];
                    }
                    else if (points1 < points2) {
                        pointLabel1 = GameScreen.scoreLabels[3];
                        pointLabel2 = string4;
                    }
                }
            }
            else {
                pointLabel2 = (pointLabel1 = Integer.toString(points1));
                pointLabel2 = Integer.toString(points2);
            }
            graphics.setColor(3226681);
            // Clears two 12×10 boxes before drawing, so a shorter new label leaves no old glyphs
            // behind.
            graphics.fillRect(35, 30, 12, 10);
            graphics.fillRect(81, 30, 12, 10);
            GameUtil.textFont.setFrameSet(3);
            GameUtil.textFont.drawText(graphics, pointLabel1.toUpperCase(), 48, 33, 24);
            GameUtil.textFont.drawText(graphics, pointLabel2.toUpperCase(), 94, 33, 24);
            // Palette goes back to 0 so later text through textFont uses the default colors.
            GameUtil.textFont.setFrameSet(0);
        }
    }

    /**
     * Draws one score row at y n. It has a 90-wide name box from x 2, then one 10-wide box per set
     * starting at x 93 with 1-pixel gaps (93, 104, 115 …), then an 18-wide box for the current
     * point. A null name is shown as "-".
     */
    private static void drawPanel(final String name, final int[] games, final String points, final boolean marked, int y) {
        final int white = 16777215;
        int alpha = GameUtil.panelAlpha;
        if (alpha == -1) {
            alpha = 100;
        }
        else if (alpha < 0) {
            alpha = 0;
        }
        else if (alpha > 100) {
            alpha = 100;
        }
        // Background boxes use 60% of the panel alpha: with panelAlpha 50 they get 30 while the
        // point box gets 50.
        final int boxAlpha = alpha * 60 / 100;
        GameUtil.textFont.setFrameSet(0);
        fillAlphaRect(GameUtil.screenGraphics, 0, 2, y, 90, 11, boxAlpha);
        if (marked) {
            GameScreen.markerSprite.drawFrame(GameUtil.screenGraphics, 62, 7, y + 5, 0);
        }
        String label = name;
        if (name == null) {
            label = "-";
        }
        GameUtil.textFont.drawText(GameUtil.screenGraphics, label.toUpperCase(), 12, y + 5, 6);
        int x = 92;
        for (int i = 0; i < games.length; ++i) {
            ++x;
            fillAlphaRect(GameUtil.screenGraphics, 0, x, y, 10, 11, boxAlpha);
            GameUtil.textFont.drawText(GameUtil.screenGraphics, String.valueOf(games[i]), x + 5, y + 5, 3);
            x += 10;
        }
        ++x;
        fillAlphaRect(GameUtil.screenGraphics, white, x, y, 18, 11, alpha);
        GameUtil.textFont.setFrameSet(2);
        GameUtil.textFont.drawText(GameUtil.screenGraphics, points, x + 9, y + 5, 3);
        GameUtil.textFont.setFrameSet(0);
    }

    
    // Returns the n-th decimal digit (1 = ones) of the countdown target.
    private static int digitAt(final int place) {
        // Example with target 147: digitAt(1) is 7, digitAt(2) is 4, digitAt(3) is 1; place = 0
        // returns 0.
        int rest = GameUtil.countdownTarget;
        int digit = 0;
        for (int i = 0; i < place; ++i) {
            digit = rest % 10;
            rest /= 10;
        }
        return digit;
    }

    /**
     * Per-tick state machine for the reading. Phase 1 arms it. Phases 2, 3 and 4 then raise the
     * ones, tens and hundreds places by 2 per step, showing random digits in the places not yet
     * settled. When a place reaches or passes its target digit it snaps to that digit and the next
     * place starts. Only three places are animated.
     */
    static void updateCountdown() {
        if (!GameUtil.readingShown) {
            return;
        }
        if (GameUtil.countdownActive) {
            switch (GameUtil.countdownPhase) {
                case 1: {
                    GameUtil.countdownPhase = 2;
                    GameUtil.countdownDelay = 1;
                    GameUtil.countdownDigits[2] = 0;
                    break;
                }
                case 2: {
                    ++GameUtil.countdownTick;
                    // countdownDelay is 1, so each call is one step. Target 147: ones show 0, 2, 4,
                    // 6, 8, snap to 7; tens show 0, 2, 4, snap to 4; hundreds show 0, 2, snap to 1.
                    // Because the check comes before the increment, a value one step past the
                    // target can show for one tick.
                    GameUtil.displayedCount = randomInRange(0, 9) * 100 + randomInRange(0, 9) * 10 + GameUtil.countdownDigits[2];
                    if (GameUtil.countdownTick == GameUtil.countdownDelay) {
                        GameUtil.countdownTick = 0;
                        if (GameUtil.countdownDigits[2] >= digitAt(1)) {
                            GameUtil.countdownPhase = 3;
                            GameUtil.countdownDigits[1] = 0;
                            GameUtil.countdownTick = 0;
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
                    ++GameUtil.countdownTick;
                    GameUtil.displayedCount = randomInRange(0, 9) * 100 + GameUtil.countdownDigits[1] * 10 + GameUtil.countdownDigits[2];
                    if (GameUtil.countdownTick == GameUtil.countdownDelay) {
                        GameUtil.countdownTick = 0;
                        if (GameUtil.countdownDigits[1] >= digitAt(2)) {
                            GameUtil.countdownPhase = 4;
                            GameUtil.countdownDigits[0] = 0;
                            GameUtil.countdownTick = 0;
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
                    ++GameUtil.countdownTick;
                    GameUtil.displayedCount = GameUtil.countdownDigits[0] * 100 + GameUtil.countdownDigits[1] * 10 + GameUtil.countdownDigits[2];
                    if (GameUtil.countdownTick == GameUtil.countdownDelay) {
                        GameUtil.countdownTick = 0;
                        if (GameUtil.countdownDigits[0] >= digitAt(3)) {
                            GameUtil.countdownActive = false;
                            GameUtil.countdownTick = 0;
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
        final int startTick = GameUtil.readingStart;
        final int durationTicks = GameUtil.readingTicks;
        final int tick = GameScreen.tick;
        // Once the display time has passed, readingAlpha falls 5 per tick, and after 20 ticks
        // readingShown clears, which stops both this update and drawCountdown.
        final int n = startTick + durationTicks;
        if (tick > n) {
            GameUtil.readingAlpha = 100 - (GameScreen.tick - n) * 5;
            if (GameUtil.readingAlpha <= 0) {
                GameUtil.readingShown = false;
            }
        }
    }

    static void drawCountdown() {
        final int displayedCount = GameUtil.displayedCount;
        if (!GameUtil.readingShown) {
            return;
        }
        final int width = GameUtil.dialogSprite.getFrameWidth(2);
        final int height = GameUtil.dialogSprite.getFrameHeight(2);
        final int frame3Height = GameUtil.dialogSprite.getFrameHeight(3);
        GameUtil.textFont.setFrameSet(2);
        // The unit label comes from helpLabels[4], chosen by the savedOptions[4] setting that also
        // picks the conversion in startSpeedReading.
        final String s = GameUtil.helpLabels[4][GameUtil.savedOptions[4]];
        GameUtil.textFont.drawText(GameUtil.screenGraphics, new StringBuffer().append(displayedCount).append(" ").append(s).toString(), 100 + width / 2, height + 318 + frame3Height / 2 - 4, 3);
        GameUtil.textFont.setFrameSet(0);
    }

    
    /**
     * Arms the count-up and its display timer of the given ticks, and computes the target reading
     * from the ball's velocity.
     */
    static void startSpeedReading(final int ticks) {
        GameUtil.readingStart = GameScreen.tick;
        GameUtil.readingShown = true;
        GameUtil.readingAlpha = -1;
        GameUtil.readingTicks = ticks;
        int speed = MovingActor.speedOf(GameScreen.ball.velX, GameScreen.ball.velY, GameScreen.ball.velZ, 12);
        if (speed <= 55555) {
            // Magnitudes up to 55555 are scaled by 1.5 with integer math: 40000 becomes 60000.
            speed = 3 * speed / 2;
        }
        // Integer division truncates at each step. For 60000, setting 1 gives 36 × 60000 / 10000 =
        // 216. Setting 0 then goes on to 216 × 1000 / 1609 = 134.
        int reading = (GameUtil.savedOptions[4] == 0) ? (36 * speed / 10000 * 1000 / 1609) : (36 * speed / 10000);
        final int bonusMax = (GameUtil.savedOptions[4] == 0) ? 154 : 249;
        final int bonusMin = (GameUtil.savedOptions[4] == 0) ? 149 : 240;
        final int cap = (GameUtil.savedOptions[4] == 0) ? 145 : 234;
        // A player power shot with both flags and hasBonus set replaces the reading with a random
        // value from bonusMin upward, which is not capped. Otherwise the reading is capped at cap
        // (145 or 234).
        if (GameScreen.activePlayer == GameScreen.playerOne && GameUtil.hasBonus && GameScreen.playerOne.bonusPlayer && GameScreen.playerOne.fullPowerServe) {
            reading = bonusMin + randomInRange(0, bonusMax - bonusMin);
        }
        else if (reading > cap) {
            reading = cap;
        }
        // All three digit places restart at 0 so updateCountdown counts up from scratch.
        GameUtil.countdownTarget = reading;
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
        boolean noneDrawn = true;
        for (int i = 0; i < 8; ++i) {
            final int start = GameUtil.popupData[i][3];
            final int duration = GameUtil.popupData[i][2];
            if (GameUtil.popupTexts[i] != null) {
                if (tick - start < duration && tick - start >= 0) {
                    int x = GameUtil.popupData[i][0] - GameScreen.cameraX;
                    int y = GameUtil.popupData[i][1] - GameScreen.cameraY;
                    GameUtil.popupFonts[i].measureWidth(GameUtil.popupTexts[i]);
                    // Only on the first two ticks is the position clamped: x so the text fits
                    // within 240 pixels, y between the text height and 350. The clamped screen
                    // spot is stored back in world space by adding the camera offset.
                    if (tick - start <= 1) {
                        x = Math.min(Math.max(SpriteFont.textWidth / 2, x), 240 - SpriteFont.textWidth / 2);
                        GameUtil.popupData[i][0] = x + GameScreen.cameraX;
                        y = Math.min(Math.max(SpriteFont.textHeight, y), 350);
                        GameUtil.popupData[i][1] = y + GameScreen.cameraY;
                    }
                    GameUtil.popupFonts[i].setFrameSet(GameUtil.popupData[i][4]);
                    // Text is centered on x with its bottom at y.
                    GameUtil.popupFonts[i].drawText(GameUtil.screenGraphics, GameUtil.popupTexts[i], x - SpriteFont.textWidth / 2, y - SpriteFont.textHeight, 0);
                    // Decrementing world y on each drawn tick makes the popup drift up one pixel
                    // per frame.
                    --GameUtil.popupData[i][1];
                    noneDrawn = false;
                }
                else if (tick - start >= 0) {
                    GameUtil.popupTexts[i] = null;
                    GameUtil.popupFonts[i] = null;
                }
            }
        }
        return noneDrawn;
    }

    
    /**
     * Parameters are the text, its font, frame set, world position (x, y), duration and start
     * delay in ticks. The first slot that is empty or whose duration has passed by
     * GameScreen.tick, the clock its start is kept in, is taken. At most eight popups may be live:
     * with none free the new one is dropped.
     */
    static void addPopup(final String text, final SpriteFont font, final int frameSet, final int x, final int y, final int duration, final int delay) {
        int slot = -1;
        for (int i = 0; i < 8; ++i) {
            final int slotStart = GameUtil.popupData[i][3];
            final int slotDuration = GameUtil.popupData[i][2];
            final int tick = GameScreen.tick;
            if (GameUtil.popupTexts[i] == null || tick - slotStart > slotDuration) {
                slot = i;
                break;
            }
        }
        if (slot == -1) {
            return;
        }
        GameUtil.popupTexts[slot] = text;
        GameUtil.popupFonts[slot] = font;
        GameUtil.popupData[slot][0] = x;
        GameUtil.popupData[slot][1] = y;
        GameUtil.popupData[slot][2] = duration;
        GameUtil.popupData[slot][3] = GameScreen.tick + delay;
        GameUtil.popupData[slot][4] = frameSet;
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
        clearReleasedKeys();
        GameUtil.needsRedraw = true;
        if (b) {
            handleState(previousScreen(), 2);
        }
        else {
            handleState(GameUtil.screenStack[GameUtil.screenTop], 2);
        }
        // The handler may point screenGraphics at another target, so the saved one is put back for
        // the drawing that follows.
        GameUtil.screenGraphics = screenGraphics;
        GameUtil.allowSkip = false;
        resetKeys();
    }

    private static void redrawBackground() {
        if (GameUtil.background != null) {
            final SpriteFont loadSprite;
            (loadSprite = loadFont("/it", false, 1, true)).setFrameSet(1);
            loadSprite.drawFrame(GameUtil.background.getGraphics(), 0, 0, 0, 0);
        }
    }

    
    // Redraws the screen into the background image and converts it to grayscale.
    private static void toGrayscale() {
        renderScreen(false);
        if (GameUtil.background != null) {
            final Graphics graphics = GameUtil.background.getGraphics();
            final Image image = GameUtil.background;
            if (image == null || graphics == null) {
                return;
            }
            final int width = image.getWidth();
            final int height = image.getHeight();
            // The shared SpriteFont.pixelBuffer is reused one row at a time, so it must hold at
            // least the image width.
            final int[] pixels = SpriteFont.pixelBuffer;
            for (int i = 0; i < height; ++i) {
                image.getRGB(pixels, 0, width, 0, i, width, 1);
                for (int j = 0; j < width; ++j) {
                    final int pixel = pixels[j];
                    final int red = pixel >> 16 & 0xFF;
                    final int green = pixel >> 8 & 0xFF;
                    final int blue = pixel & 0xFF;
                    // Weighted mean with weights 30, 59, 11 out of 100. Red 200, green 100, blue
                    // 50 gives (6000 + 5900 + 550) / 100 = 124 after truncation.
                    final int gray = (red * 30 + green * 59 + blue * 11) / 100;
                    // The gray pixel has no alpha bits, and it is written back with processAlpha
                    // false.
                    pixels[j] = (gray << 16) + (gray << 8) + gray;
                }
                graphics.drawRGB(pixels, 0, width, 0, i, width, 1, false);
            }
        }
    }

    
    /**
     * True only for the current state 40 while the game screen is idle (the listed game states,
     * camera mode 31, no fade, animation frame not 8), or for state 44 while GameScreen2.menuState
     * is 0.
     */
    private static boolean isInGameMenuValid() {
        if (GameUtil.screenStack[GameUtil.screenTop] == 40) {
            if (((GameScreen.gameState == 2 && GameScreen.messageText == null) || GameScreen.gameState == 5 || GameScreen.gameState == 9) && GameScreen.hudSubIcon == 31 && GameUtil.fadeSteps == 0 && GameScreen.hudMainIcon != 8) {
                return true;
            }
            return false;
        }
        else if (GameUtil.screenStack[GameUtil.screenTop] == 44) {
            if (GameScreen2.state == 0) {
                return true;
            }
            return false;
        }
        else {
            return false;
        }
    }

    static void handleMenuCommand(final int command) {
        // Repaints first, and keeps the command in menuCommand before acting on it.
        renderScreen(false);
        GameUtil.menuCommand = command;
        switch (command) {
            case 0: {
                System.out.println(new StringBuffer().append("IS INGAME MENU VALID : ").append(isInGameMenuValid()).toString());
                if (isInGameMenuValid()) {
                    System.out.println("1111111111111");
                    pauseMusic();
                    System.out.println("2222222222222222222222");
                    GameUtil.loadStep = 0;
                    createSelectionSprites();
                    System.out.println("3333333333333333333");
                    // State 44 opens screen 26. Otherwise careerMode picks screen 29 or 20, and both
                    // of those load the stat rows. Every branch then pushes 42.
                    if (GameUtil.screenStack[GameUtil.screenTop] == 44) {
                        openSubMenu(26);
                    }
                    else if (GameUtil.careerMode) {
                        openSubMenu(29);
                        collectMatchStats();
                    }
                    else {
                        openSubMenu(20);
                        collectMatchStats();
                    }
                    System.out.println("444444444444444444444444444");
                    pushScreen(42);
                    GameUtil.frameCount = 0;
                    break;
                }
                break;
            }
            case 1: {
                // Covers the full 240×350 screen with color 0 at alpha 100 before the stats menu
                // opens.
                fillAlphaRect(GameUtil.screenGraphics, 0, 0, 0, 240, 350, 100);
                createSelectionSprites();
                if (GameScreen.playerOne != null) {
                    // The team's five stats are narrowed to bytes, so values above 127 wrap.
                    GameUtil.editedStats[0] = (byte)GameScreen.playerOne.accuracyStat;
                    GameUtil.editedStats[1] = (byte)GameScreen.playerOne.powerStat;
                    GameUtil.editedStats[2] = (byte)GameScreen.playerOne.serveStat;
                    GameUtil.editedStats[3] = (byte)GameScreen.playerOne.speedStat;
                    GameUtil.editedStats[4] = (byte)GameScreen.playerOne.reachStat;
                    openSubMenu(100);
                    pushScreen(42);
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
    private static int[] composeColorsWithPalette(final int[] colors, final byte[] palettes, final int[] slots) {
        int[] result;
        if (colors == null || colors.length < 34) {
            result = new int[34];
            if (colors != null) {
                System.arraycopy(colors, 0, result, 0, colors.length);
            }
        }
        else {
            result = colors;
        }
        result[0] = 16711935;
        result[1] = -16777216;
        result[32] = -3178696;
        result[33] = -5547502;
        for (int i = 0; i < 7; ++i) {
            // Only renderers whose index appears in slots contribute. Each copies iconSlots[i][1]
            // colors from palette palettes[i] of renderer i into offset iconSlots[i][0].
            if (containsValue(i, slots)) {
                final int offset = GameUtil.iconSlots[i][0];
                final int count = GameUtil.iconSlots[i][1];
                System.arraycopy(GameUtil.iconRenderers[i].getPaletteColors(palettes[i]), 0, result, offset, count);
            }
        }
        return result;
    }

    static int[] buildIconRow(final int fighter) {
        // The composite palette index is 21 when gameOptions[0] is 2 or more, and 11 otherwise.
        final int rosterOffset = (GameUtil.gameOptions[0] >= 2) ? 20 : 10;
        final int[] row = new int[34];
        final boolean ownPlayer = fighter == rosterOffset + 1 && GameUtil.careerMode;
        final boolean eventTwo = GameUtil.currentEvent == 2;
        if (ownPlayer) {
            // row already has 34 entries, so the composite is written into it and the returned
            // reference is not needed.
            composeColors(row, GameUtil.colorChoices);
        }
        else {
            final int[] colors = GameUtil.iconRenderer.getPaletteColors(fighter);
            // Copies the fighter's palette unchanged; it must have no more than 34 entries.
            System.arraycopy(colors, 0, row, 0, colors.length);
        }
        // With & both sides are evaluated. The overlay colors are added only at event 2 with
        // gameType 6 or 7, using the iconOffsets slots.
        if (eventTwo & (GameUtil.gameType == 6 || GameUtil.gameType == 7)) {
            composeColorsWithPalette(row, GameUtil.iconDataB, GameUtil.iconOffsets);
        }
        return row;
    }

    private static void unlockBonus() {
        // The flag makes the record call happen only on the first call; later calls change
        // nothing.
        if (!hasBonus) {
            hasBonus = true;
            saveLoad(true, 14);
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
        // Gets the cosine as the sine of 90 - degrees; shifting by 8 and then scaling by 256 >> 8
        // leaves sine >> 8.
        target[0] = (int) (((long) 256 * (sine(90 - degrees) >> 8)) >> 8);
        target[1] = (int) (((long) 256 * (sine(degrees) >> 8)) >> 8);
    }

    private static int randomRange(int min, int max) {
        // Returns a value between min and max inclusive. For example, randomRange(-30, 30) takes a
        // modulo of 61 and then subtracts 30.
        return (Math.abs(random.nextInt()) % ((max - min) + 1)) + min;
    }

    public static void startSparks(int x, int y) {
        // sparkFrame counts frames since the start, and the burst stops once it exceeds sparkFrames
        // (20 frames).
        sparksActive = true;
        sparkFrame = 0;
        sparkFrames = 20;
        // Starts from the screen centre (120, 175) unless setSparkOrigin has already supplied a
        // point.
        if (sparkOrigin == null) {
            int defaultY = 175;
            int defaultX = 120;
            int[] origin = new int[2];
            origin[0] = defaultX;
            origin[1] = defaultY;
            sparkOrigin = origin;
        }
        sparks = new int[30][];
        for (int s = 0; s < 30; s++) {
            sparks[s] = new int[16];
        }
        // sparkCount tracks how many sparks are alive; spawnSparks adds one per spark it launches.
        sparkCount = 0;
        spawnSparks();
    }

    public static void stopSparks() {
        sparksActive = false;
        sparks = null;
    }

    // Each spark: [0] alive, [1..4] line offsets, [5,6] position, [7,8] velocity,
    // [9,10] acceleration, [11] age, [12] lifetime, [13] color, [14,15] end point.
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
            // The end point lies speed / 4 (about 15 pixels) out from the origin along the
            // spark's direction.
            spark1[14] = (sparkOrigin[0] << 8) + dirB[0];
            spark1[15] = (sparkOrigin[1] << 8) + dirB[1];
            int[] dirC = new int[2];
            computeDirection(256, angleCopy, dirC);
            int[] dirD = new int[2];
            scalePoint(speedCopy << 1, dirC, dirD);
            // The spark appears speed * 2 (about 120 pixels) out, farther than its end point.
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
            sparkCount++;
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
                // sparkCount equal to the live count.
                spark[11] = spark[11] + 1;
                if (sparkAlias[11] > sparkAlias[12]) {
                    sparkAlias[0] = 0;
                    sparkCount--;
                } else if ((sparkAlias[5] - sparkAlias[14]) * sparkAlias[7] <= 0 && (sparkAlias[6] - sparkAlias[15]) * sparkAlias[8] <= 0) {
                    // Until it passes the end point on either axis, it advances position by
                    // velocity and velocity by acceleration, all in 8.8 fixed point.
                    sparkAlias[5] = sparkAlias[5] + sparkAlias[7];
                    sparkAlias[6] = sparkAlias[6] + sparkAlias[8];
                    sparkAlias[7] = sparkAlias[7] + sparkAlias[9];
                    sparkAlias[8] = sparkAlias[8] + sparkAlias[10];
                } else {
                    sparkAlias[0] = 0;
                    sparkCount--;
                }
            }
        }
        // Launches a fresh wave once every spark has died, as long as the burst is still within
        // its frame budget.
        if (sparkCount <= 0) {
            spawnSparks();
        }
        sparkFrame++;
        if (sparkFrame > sparkFrames) {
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

    private static void nextWeek() {
        // Steps through the rows of calendarWeeks; on wrapping to row 0 it counts another pass and
        // clears the hit flags.
        careerWeek++;
        if (careerWeek > calendarWeeks.length - 1) {
            careerWeek = 0;
            careerYear++;
            clearVisited();
        }
        weekSlot = findFirstFreeItem();
    }

    private static void clearVisited() {
        for (int i = 0; i < eventsVisited.length; i++) {
            eventsVisited[i] = 0;
        }
    }

    private static boolean isVisited(int index) {
        // Index 0 and out-of-range indices always count as not hit.
        if (index <= 0 || index >= eventsVisited.length) {
            return false;
        }
        if (eventsVisited[index] == 1) {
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

    private static int rankForPoints(int elapsed) {
        // Shrinks by 1 for every 10 ticks past 20. For example, 20 gives 200 and 1000 gives 102,
        // and it bottoms out at 1 from 2010 ticks on.
        int interval = 200 - ((elapsed - 20) / 10);
        if (interval < 1) {
            interval = 1;
        }
        return interval;
    }

    private static int pointsForRank(int level) {
        if (level <= 0) {
            level = 1;
        }
        // Maps a level back to ticks, undoing rankForPoints on multiples of 10. For example, level 1
        // gives 2010, level 200 gives 20, and 0 or less is treated as level 1.
        return 20 + ((200 - level) * 10);
    }

    static void applyStatBonus(int stat, int slot) {
        // Snapshots the stats before the change, so displayedStats keeps the previous values while
        // currentStats receives the bonus.
        for (int k = 0; k < 5; k++) {
            displayedStats[k] = currentStats[k];
        }
        // Adds the slot's statBonuses amount to one or two stats depending on the choice; any other
        // stat value changes nothing.
        short delta = statBonuses[slot];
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
            // round setup that index competitionInfo by it.
            currentEvent = calendarWeeks[careerWeek][weekSlot];
            applyEventOptions();
            startCompetition(competitionInfo[(currentEvent * 11) + 3]);
            fillSlots(slotCount(roundCount()), playerOneId, -1);
        }
        // Runs whether or not the step was confirmed.
        onConfirm(confirmed);
    }

    private static void applyEventOptions() {
        int level = rankForPoints(rankingPoints);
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
        isNewRecord = bonusValue > 2 && roundsWon == totalRounds - 1;
        if (bonusValue > 2) {
            bonusValue = 2;
        }
        gameOptions[1] = bonusValue;
        gameOptions[2] = competitionInfo[(currentEvent * 11) + 1];
        gameOptions[3] = competitionInfo[(currentEvent * 11) + 2];
        gameOptions[4] = competitionInfo[currentEvent * 11];
        // Adds 2 again when gameOptions[0] was already at least 2, so the >= 2 mode that other
        // screens test survives this update.
        gameOptions[0] = eventInfo[(currentEvent * 10) + 9] + (gameOptions[0] >= 2 ? 2 : 0);
    }

    private static void resetState() {
        playerCountry = 0;
        careerWeek = 0;
        careerYear = 0;
        weekSlot = 0;
        // Starting at 20 ticks makes rankForPoints return its maximum of 200.
        rankingPoints = 20;
        for (int i = 0; i < 5; i++) {
            currentStats[i] = 0;
            displayedStats[i] = 0;
        }
        difficultyFlag = (byte) 100;
        for (int slot = 0; slot < 5; slot++) {
            counters[slot] = 0;
            GameScreen2.bestScores[slot] = 0;
            GameScreen2.unlockedLevels[slot] = 0;
        }
        playerName = "";
        // Seven colour choices, one per menu row 2..8, all reset to index 0.
        colorChoices = new byte[7];
        // creationRows must be rebuilt before drawMenuScreen or handleInput run, since both read it
        // directly.
        creationRows = null;
        clearVisited();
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
            drawScreenWithBackground(findString(1, 308), hintCol, hintRow);
            needsRedraw = false;
        }
        barRenderer.drawFrame(screenGraphics, 22, 0, 140, 0);
        smallFont.drawText(screenGraphics, findString(1, 217), 27, 126, 20);
        barRenderer.drawFrame(screenGraphics, 19, 15, 189, 0);
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 7; col++) {
                // Labels 28 cells in a 7x4 grid starting at 'A', 29 pixels apart; the last two
                // cells of the bottom row go past 'Z' and are ignored by handleLetterPress.
                smallFont.drawText(screenGraphics, "" + ((char) ((col + 65) + (row * 7))), 20 + (col * 29), 199 + (row * 29), 20);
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
        if (isPointerIn(8, 68, 229, 18)) {
            keyState = 8256;
        }
        drawMenuItem(116, options, -1, 72, 221, -1, gameOptions[0] >= 2 ? 1 : 0, !entryMode, false);
        if (currentEntry != null) {
            for (int index = 0; index < currentEntry.length(); index++) {
                smallFont.drawText(screenGraphics, "" + currentEntry.charAt(index), 20 + (index * 18) + 14 + 18, 150, 17);
            }
        }
        // Restricts drawing to the 14-pixel ticker strip so the background and scrolling text
        // repaint only that band.
        screenGraphics.setClip(0, 311, 240, 14);
        drawScreenWithBackground(findString(1, 308), hintCol, hintRow);
        fillAlphaRect(screenGraphics, 3350455, 0, 311, 240, 14, 70);
        drawScrollingText(textFont, entryMode ? findString(1, 217) : findString(1, 302), 240, 316, 0, 4);
    }

    private static void handleLetterPress() {
        int letter = -1;
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 7; col++) {
                int cellW = 29;
                int cellH = 29;
                int top = 189 + (row * cellH);
                int left = 15 + (col * cellW);
                // Bounds are strict, so a pointer exactly on a cell edge hits nothing. For
                // example, pointer (50, 200) falls in column 1, row 0, which is letter 1.
                if (pointerX > left && pointerX < left + cellW && pointerY > top && pointerY < top + cellH) {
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
            if (entryTimeout > 0) {
                entryTimeout--;
                if (entryTimeout == 0 || (keyState & 8192) != 0) {
                    commitEntry();
                    return;
                }
                return;
            }
            return;
        }
        // Pressing the same cell again cycles to its next character; pressing a different cell
        // first commits the pending one.
        if (letter == entryKey) {
            entryCycle = (entryCycle + 1) % charGlyphs[entryKey].length;
        } else {
            commitEntry();
            entryCycle = 0;
        }
        entryKey = letter;
        char picked = charGlyphs[entryKey][entryCycle];
        // Once the name holds 8 characters, the preview is not extended and the countdown is not
        // restarted.
        if (playerName.length() < 8) {
            entryTimeout = 8;
            currentEntry = playerName + picked;
        }
        // A cell with only one character commits on the next call, since there is nothing to cycle
        // to.
        if (charGlyphs[entryKey].length <= 1) {
            entryTimeout = 1;
        }
    }

    private static void commitEntry() {
        playerName = currentEntry;
        restoreEntry();
    }

    private static void restoreEntry() {
        entryTimeout = 0;
        // -1 matches no cell, so the next press is always treated as a new letter.
        entryKey = -1;
        entryCycle = 0;
        currentEntry = playerName;
    }

    private static void drawMenuScreen() {
        // Screen 31 is the confirmation overlay: it shows only the title for currentItems[0] over
        // a dimmed background.
        if (screenId == 31) {
            String title = findString(1, currentItems[0]);
            drawScreenWithBackground(null, 6, 5);
            showTitle(title, 153, -1, -1, -1);
            return;
        }
        String header = findString(1, 218);
        drawScreenWithBackground(header, 2, 1);
        cursorSprite.drawFrame(screenGraphics, 3, 18, 62, 0);
        drawPortrait(currentMenu, 24, 66);
        fillAlphaRect(screenGraphics, 3350455, 15, 129, 74, 16, 70);
        textFont.drawText(screenGraphics, playerName.toUpperCase(), 52, 137, 3);
        drawLegend(101, 51);
        drawShapes(101, 51, styleStats[creationRows[1][0]], null);
        for (int row = 0; row < 9; row++) {
            // Hovering a row selects it, and touching it acts as the 8256 key press.
            if (isPointerIn(40, 150 + (row * 17), 160, 16)) {
                selectedItem = row;
            }
            if (isReleasedIn(40, 150 + (row * 17), 160, 16)) {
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
                textFont.drawText(screenGraphics, findString(1, 304).toUpperCase(), 45, (150 + (row * 17)) + 8, 6);
                textFont.drawText(screenGraphics, findString(1, 147 + creationRows[1][0]).toUpperCase(), 157, 158, 3);
            } else if (row == 1) {
                textFont.drawText(screenGraphics, findString(1, 305).toUpperCase(), 45, (150 + (row * 17)) + 8, 6);
                textFont.drawText(screenGraphics, countryNames[countryOrder[creationRows[0][0]]].toUpperCase(), 144, (150 + (row * 17)) + 8, 6);
                arrowSet.drawFrame(screenGraphics, 22 + countryOrder[creationRows[0][0]], 165, 169, 0);
            } else {
                // Rows 2..8 show a swatch of the colour currently chosen for their palette row.
                int index = defaultPalette[row - 2];
                int color = colorOptions[index][colorChoices[index]];
                fillAlphaRect(screenGraphics, color, 133, 153 + (row * 17), 49, 6, 100);
                int textId = 151 + (row - 2);
                // Row 4 switches to text 310 in the >= 2 mode of gameOptions[0].
                if (gameOptions[0] >= 2 && textId == 153) {
                    textId = 310;
                }
                textFont.drawText(screenGraphics, findString(1, textId).toUpperCase(), 45, (150 + (row * 17)) + 8, 6);
            }
        }
        fillAlphaRect(screenGraphics, 3350455, 0, 311, 240, 14, 70);
        drawScrollingText(textFont, findString(1, 293 + selectedItem), 240, 316, 0, 4);
    }

    private static void handleInput() {
        if (screenId == 31) {
            if ((keyState & 131072) != 0) {
                redrawBackground();
                closeSubMenu();
                return;
            }
            if ((keyState & 327712) != 0) {
                // On confirm, copies the chosen option's five levels and sets each base stat from
                // statThresholds, using those levels as 1-based indices.
                System.arraycopy(styleStats[creationRows[1][0]], 0, buildStatLevels(), 0, 5);
                playStyle = (byte) creationRows[1][0];
                for (int i = 0; i < 5; i++) {
                    currentStats[i] = statThresholds[styleStats[playStyle][i] - 1];
                    displayedStats[i] = currentStats[i];
                }
                // The player's entry goes to slot 11, or to slot 21 in the >= 2 mode.
                fighterNames[(gameOptions[0] >= 2 ? 20 : 10) + 1] = playerName;
                fighterStyles[(gameOptions[0] >= 2 ? 20 : 10) + 1] = findString(1, 147 + creationRows[1][0]);
                playerCountry = (byte) countryOrder[creationRows[0][0]];
                clearVisited();
                redrawBackground();
                replaceScreen(23);
                return;
            }
            return;
        }
        // Swaps rows 0 and 1 so each edits the creationRows entry it displays; other rows use their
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
            resetScrollPositions();
            return;
        }
        if ((keyState & 33024) != 0) {
            selectedItem++;
            if (selectedItem >= 8) {
                selectedItem = 8;
            }
            resetScrollPositions();
            return;
        }
        if ((keyState & 4112) != 0) {
            // Steps the option back, wrapping from 0 to count - 1.
            if (creationRows[sibling][0] > 0) {
                creationRows[sibling][0]--;
            } else {
                creationRows[sibling][0] = (byte) (creationRows[sibling][1] - 1);
            }
            if (selectedItem >= 2 && selectedItem <= 8) {
                int row = defaultPalette[selectedItem - 2];
                int length = colorOptions[row].length;
                // On colour rows the colour index steps forward and wraps to 0, and the sprite
                // pixels are then recomposed so the preview shows the change.
                if (colorChoices[row] < length - 1) {
                    colorChoices[row]++;
                } else {
                    colorChoices[row] = 0;
                }
                int[] is = composeColors(colorBuffer, colorChoices);
                currentMenu.sheet.setPaletteColors(is, 0, null);
                return;
            }
            return;
        }
        if ((keyState & 8256) == 0) {
            // Back pops the screen, while confirm greys the preview and pushes the confirmation
            // overlay, screen 31.
            if ((keyState & 131072) != 0) {
                popScreen();
                return;
            } else {
                if ((keyState & 327712) != 0) {
                    toGrayscale();
                    openSubMenu(31);
                    return;
                }
                return;
            }
        }
        // The 8256 press is the reverse of the 4112 branch: the option steps forward with wrap and
        // the colour index steps back, wrapping to the last colour.
        if (creationRows[sibling][0] < creationRows[sibling][1] - 1) {
            creationRows[sibling][0]++;
        } else {
            creationRows[sibling][0] = 0;
        }
        if (selectedItem >= 2 && selectedItem <= 8) {
            int row = defaultPalette[selectedItem - 2];
            int length = colorOptions[row].length;
            if (colorChoices[row] > 0) {
                colorChoices[row]--;
            } else {
                colorChoices[row] = (byte) (length - 1);
            }
            int[] is = composeColors(colorBuffer, colorChoices);
            currentMenu.sheet.setPaletteColors(is, 0, null);
        }
    }

  private static void drawDetailScreen()
  {
    // Screen 33 only needs the plain background and title, so it returns before any map drawing.
    if (screenId == 33)
    {
      drawScreenWithBackground(null, 6, 5);
      String title;
      showTitle(title = findString(1, currentItems[0]), -1, 32, -1, -1);
      return;
    }
    if (screenId == 36)
    {
      if (needsRedraw)
      {
        drawScreenWithBackground(findString(1, 309), 2, -1);
      }
    } else
    {
      // While needsRedraw is set the whole screen is cleared; otherwise only the top 133 rows are,
      // so the card drawn below survives between frames.
      if (needsRedraw)
        screenGraphics.setClip(0, 0, 240, 350);
      else
        screenGraphics.setClip(0, 0, 240, 133);
      drawScreenWithBackground(findString(1, 309), 2, 1);
    }
    // The map is limited to the band from y 43 to 133, 90 pixels high.
    screenGraphics.setClip(0, 43, 240, 90);
    int mapWidth = mapSheet.getFrameWidth(0);

    // A second copy one map width to the side fills the gap, so the map wraps horizontally; with
    // width 300 and baseX 20 the copies sit at -280 and 20.
    if (cameraX >= 0)
      paintMap(cameraX - mapWidth, cameraY);
    else
      paintMap(cameraX + mapWidth, cameraY);

    paintMap(cameraX, cameraY);
    screenGraphics.setClip(0, 0, 240, 350);
    int headerHeight = boldFont.getFrameHeight(22);
    int oldStyle = boldFont.getCurrentFrameSet();
    boldFont.setFrameSet(3);
    int headerWidth = boldFont.getFrameWidth(22);
    boldFont.drawFrame(screenGraphics, 22, 0, 43, 0);
    smallFont.drawText(screenGraphics, findString(1, 307) + " " + (careerWeek + 1), 0 + headerWidth / 2, 43 + headerHeight / 2, 3);
    boldFont.setFrameSet(oldStyle);
    barRenderer.drawFrame(screenGraphics, 11, 0, 133, 0);
    byte item = calendarWeeks[careerWeek][weekSlot];
    String itemName = findString(1, eventInfo[item * 10]);
    // Items 23 to 27 get a level suffix taken from GameScreen2.unlockedLevels[item - 23] plus one,
    // capped at 5.
    if (item >= 23 && item <= 27)
    {
      int level = GameScreen2.unlockedLevels[item - 23] + 1;
      if (item == 23 && level > 5)
        level = 5;
      else if (item == 24 && level > 5)
        level = 5;
      else if (item == 25 && level > 5)
        level = 5;
      else if (item == 26 && level > 5)
        level = 5;
      else if (item == 27 && level > 5)
        level = 5;
      itemName = itemName + " " + findString(1, 23) + " " + level;
    }

    int nameHeight = barRenderer.getFrameHeight(11);
    smallFont.setFrameSet(1);
    smallFont.drawText(screenGraphics, itemName, 120, 133 + nameHeight / 2, 3);
    smallFont.setFrameSet(0);
    cursorSprite.drawFrame(screenGraphics, 3, 10, 185, 0);
    drawPortrait(cancelWidget, 20, 191);
    currentMenu.play(buttonSprite, 0, 0);
    // The profile card, buttons and stat preview are drawn once and needsRedraw is then cleared,
    // so they are not repainted every frame.
    if (needsRedraw)
    {
      drawButtonFrame(screenGraphics, 3350455, 4, 259, 87, 43);
      for (int row = 0; row < 3; ++row)
        fillAlphaRect(screenGraphics, 3350455, 6, 263 + row * 12, 83, 10, 80);

      textFont.drawText(screenGraphics, playerName.toUpperCase(), 47, 265, 17);
      textFont.drawText(screenGraphics, countryNames[playerCountry].toUpperCase(), 8, 277, 0);
      arrowSet.setFrameSet(0);
      textFont.drawText(screenGraphics, countryNames[playerCountry].toUpperCase(), 8, 277, 0);
      arrowSet.drawFrame(screenGraphics, 22 + playerCountry, 64, 276, 0);
      textFont.drawText(screenGraphics, findString(1, 140).toUpperCase(), 8, 289, 0);
      // rankForPoints turns rankingPoints into a level shown out of 200.
      textFont.drawText(screenGraphics, (String.valueOf(rankForPoints(rankingPoints)) + "/" + 200).toUpperCase(), 88, 289, 24);
      drawLegend(104, 189);
      drawShapes(104, 189, buildStatLevels(), null);
      needsRedraw = false;
    }

    String description = findString(1, eventInfo[calendarWeeks[careerWeek][weekSlot] * 10 + 6]);
    // Strip is 16 pixels high and centred on a text line: 317 + (lineHeight - 16) / 2.
    fillAlphaRect(screenGraphics, 3350455, 0, 317 + (textFont.getLineHeight() - 16 >> 1), 240, 16, 100);
    scrollText(textFont, description, 240, 317, 0, 4, 1);
    if (screenId == 36)
    {
      String title;
      showTitle(title = findString(1, currentItems[0]), 75, -1, -1, -1);
    }
  }

  /**
   * Pointer hit boxes surround the four arrow tiles paintMap draws at (0,88), (240,88), (120,43)
   * and (120,133), plus a 60 by 40 centre box, and each sets the key bits for left, right, up,
   * down or confirm.
   */
  private static void updateCursor()
  {
    int stepX = mapSheet.getFrameWidth(0);
    int mapHeight = mapSheet.getFrameHeight(0);
    byte item = calendarWeeks[careerWeek][weekSlot];
    int targetX = -eventInfo[item * 10 + 4] + 120;
    int targetY = -eventInfo[item * 10 + 5] + 43 + 45;
    int hitX = -30;
    int hitY = 88 - boldFont.getFrameWidth(29) / 2 - 20;
    int hitWidth = boldFont.getFrameWidth(29) + 60;
    int hitHeight = boldFont.getFrameHeight(29) + 40;
    // Only the first matching region counts, so overlapping boxes resolve in left, right, up,
    // down, centre order.
    if (isPointerIn(hitX, hitY, hitWidth, hitHeight))
    {
      keyState = 4112;
    } else
    {
      hitX = 240 - boldFont.getFrameWidth(30) - 30;
      hitY = 88 - boldFont.getFrameHeight(30) / 2 - 20;
      hitWidth = boldFont.getFrameWidth(30) + 60;
      hitHeight = boldFont.getFrameHeight(30) + 40;
      if (isPointerIn(hitX, hitY, hitWidth, hitHeight))
      {
        keyState = 8256;
      } else
      {
        hitX = 120 - boldFont.getFrameWidth(31) / 2 - 30;
        hitY = 23;
        hitWidth = boldFont.getFrameWidth(31) + 60;
        hitHeight = boldFont.getFrameHeight(31) + 40;
        if (isPointerIn(hitX, hitY, hitWidth, hitHeight))
        {
          keyState = 16388;
        } else
        {
          hitX = 120 - boldFont.getFrameWidth(32) / 2 - 30;
          hitY = 133 - boldFont.getFrameHeight(32) - 20;
          hitWidth = boldFont.getFrameWidth(32) + 60;
          hitHeight = boldFont.getFrameHeight(32) + 40;
          if (isPointerIn(hitX, hitY, hitWidth, hitHeight))
          {
            keyState = 33024;
          } else
          {
            hitX = 90;
            hitY = 68;
            hitWidth = 60;
            hitHeight = 40;
            if (isPointerIn(hitX, hitY, hitWidth, hitHeight))
              keyState = 327712;
          }
        }
      }
    }

    // step to the previous or next visible item of the current layout
    if ((keyState & 0x5014) != 0)
    {
      // Wraps from 0 to the last position and skips items isVisited reports; needs at least one item
      // in the layout where isVisited is false. Left (4112) and up (16388) both match 0x5014 and land
      // here, while right and down match 0xa140.
      do
      {
        if (--weekSlot < 0)
          weekSlot = calendarWeeks[careerWeek].length - 1;
      } while (isVisited(calendarWeeks[careerWeek][weekSlot]));
      item = calendarWeeks[careerWeek][weekSlot];
      targetX = -eventInfo[item * 10 + 4] + 120;
      targetY = -eventInfo[item * 10 + 5] + 43 + 45;
      // sortItems orders layouts by x, so stepping back normally raises targetX; a lower one means
      // the step wrapped to the last item, so baseX jumps one map width and the ease keeps its
      // direction over the wrapped copy.
      if (targetX < cameraX)
        cameraX -= stepX;
      resetScrollPositions();
    } else if ((keyState & 0xa140) != 0)
    {
      do
      {
        if (++weekSlot > calendarWeeks[careerWeek].length - 1)
          weekSlot = 0;
      } while (isVisited(calendarWeeks[careerWeek][weekSlot]));
      item = calendarWeeks[careerWeek][weekSlot];
      targetX = -eventInfo[item * 10 + 4] + 120;
      targetY = -eventInfo[item * 10 + 5] + 43 + 45;
      // Mirror case: a wrap from last to first gives a higher targetX, so baseX moves one map
      // width the other way.
      if (targetX > cameraX)
        cameraX += stepX;
      resetScrollPositions();
    }

    // ease the map towards the selected item
    int deltaX;
    // Moves a seventh of the gap but at least one pixel; gap 70 gives 10, gap 5 gives 1 and gap 0
    // stops.
    if ((deltaX = (targetX - cameraX) / 7) == 0)
      deltaX = targetX - cameraX > 0 ? 1 : targetX - cameraX == 0 ? 0 : -1;
    cameraX += deltaX;
    int deltaY;
    if ((deltaY = (targetY - cameraY) / 7) == 0)
      deltaY = targetY - cameraY > 0 ? 1 : targetY - cameraY == 0 ? 0 : -1;
    // Keeps the map covering the band: its top never goes below 43 and its bottom never rises
    // above 133.
    if ((cameraY += deltaY) > 43)
      cameraY = 43;
    else if (cameraY + mapHeight < 133)
      cameraY = 133 - mapHeight;

    // Restarts the selection animation only when the selected item's animation id differs, so the
    // same one keeps playing.
    if (mapCursor.anim != eventInfo[item * 10 + 3])
      mapCursor.play(barRenderer, eventInfo[item * 10 + 3], 0);
    mapCursor.update(null, 0, 0);
  }

  /**
   * Draws the map tile at the origin, then every item not reported by isVisited, then the animated
   * selection and the four edge arrows.
   */
  private static void paintMap(int left, int top)
  {
    mapSheet.drawFrame(screenGraphics, 0, left, top, 0);

    // Walks item ids 0 to sortedIndices.length - 1; indexOfValue gives each id's position in the
    // current layout, or a negative value when it is not in it.
    for (int index = 0; index < sortedIndices.length; ++index)
    {
      int slot = indexOfValue(calendarWeeks[careerWeek], index);
      if (!isVisited(index))
      {
        // Items in the current layout use frame offset 2, others offset 1.
        short frame = eventInfo[index * 10 + (slot >= 0 ? 2 : 1)];
        short itemX = eventInfo[index * 10 + 4];
        short itemY = eventInfo[index * 10 + 5];
        if (careerWeek < 5 && index >= 23 && index <= 27 && index - 23 == careerWeek)
        {
          barRenderer.drawFrame(screenGraphics, 88, itemX + left, itemY + top, 0);
          int labelX = itemX + left + barRenderer.getFrameWidth(88) / 2;
          int labelY = itemY + top + barRenderer.getFrameHeight(88) / 2;
          textFont.setFrameSet(0);
          textFont.drawText(screenGraphics, findString(1, 220), labelX, labelY, 3);
        }

        // The selected position is skipped here because mapCursor draws it after the loop.
        if (slot != weekSlot)
          barRenderer.drawFrame(screenGraphics, frame, itemX + left, itemY + top, 0);
      }
    }

    short selectedX = eventInfo[calendarWeeks[careerWeek][weekSlot] * 10 + 4];
    short selectedY = eventInfo[calendarWeeks[careerWeek][weekSlot] * 10 + 5];
    mapCursor.paint(screenGraphics, selectedX + left, selectedY + top);

    byte selected = calendarWeeks[careerWeek][weekSlot];
    // The label tile is shown for a selected regular item (below 23), or for the one among 23 to
    // 27 that matches the layout.
    if (careerWeek < 5 && selected >= 23 && selected <= 27 && selected - 23 == careerWeek || selected < 23)
    {
      barRenderer.drawFrame(screenGraphics, 88, selectedX + left, selectedY + top, 0);
      int labelX = selectedX + left + barRenderer.getFrameWidth(88) / 2;
      int labelY = selectedY + top + barRenderer.getFrameHeight(88) / 2;
      textFont.setFrameSet(0);
      textFont.drawText(screenGraphics, findString(1, 220), labelX, labelY, 3);
    }

    // Arrow tiles sit at the same points updateCursor hit-tests.
    boldFont.drawFrame(screenGraphics, 29, 0, 88, 0);
    boldFont.drawFrame(screenGraphics, 30, 240, 88, 0);
    boldFont.drawFrame(screenGraphics, 31, 120, 43, 0);
    boldFont.drawFrame(screenGraphics, 32, 120, 133, 0);
  }

  private static void syncCharacterData()
  {
    // Writes the two homePositions entries for playerCountry into item 28's x and y (28 * 10 + 4 =
    // 284, + 5 = 285).
    eventInfo[284] = homePositions[playerCountry << 1];
    eventInfo[285] = homePositions[(playerCountry << 1) + 1];
  }

  /**
   * Insertion sort by map x (offset 4), first on sortedIndices and then on each layout; it stops
   * at the first pair already in order, so equal x values keep their order.
   */
  private static void sortItems()
  {
    for (int outer = 0; outer < sortedIndices.length; ++outer)
    {
      for (int inner = outer; inner > 0; --inner)
      {
        if (eventInfo[sortedIndices[inner - 1] * 10 + 4] <= eventInfo[sortedIndices[inner] * 10 + 4])
          break;

        swapElements(sortedIndices, inner, inner - 1);
      }
    }

    for (int layout = 0; layout < calendarWeeks.length; ++layout)
    {
      byte[] items = calendarWeeks[layout];
      for (int outer = 0; outer < items.length; ++outer)
      {
        for (int inner = outer; inner > 0; --inner)
        {
          if (eventInfo[items[inner - 1] * 10 + 4] <= eventInfo[items[inner] * 10 + 4])
            break;

          swapElements(items, inner, inner - 1);
        }
      }
    }
  }

  /**
   * Picks the first regular item (below 23) not reported by isVisited; failing that, the position of
   * item 28; failing both, position 0.
   */
  private static int findFirstFreeItem()
  {
    int found = -1;

    for (int index = 0; index < calendarWeeks[careerWeek].length; ++index)
    {
      if (calendarWeeks[careerWeek][index] < 23 && !isVisited(calendarWeeks[careerWeek][index]))
      {
        found = index;
        break;
      }
    }

    if (found < 0)
    {
      found = 0;
      for (int index = 0; index < calendarWeeks[careerWeek].length; ++index)
      {
        if (calendarWeeks[careerWeek][index] == 28)
        {
          found = index;
          break;
        }
      }
    }

    return found;
  }

  private static void updateMenuInput()
  {
    int itemWidth = barRenderer.getFrameWidth(7);
    int itemHeight = barRenderer.getFrameHeight(7);

    // Rows start at y 79, itemHeight + 1 apart; hovering selects a row and a touch on it acts as
    // confirm (327712).
    for (int index = 0; index < currentItems.length; ++index)
    {
      if (isPointerIn(135, 79 + (itemHeight + 1) * index, itemWidth, itemHeight))
        selectedItem = index;

      if (isReleasedIn(135, 79 + (itemHeight + 1) * index, itemWidth, itemHeight))
        keyState = 327712;
    }

    // Up and down bounds 0 and 1 belong to screen 32's two rows; screen 35's list is handled
    // further down.
    if ((keyState & 16388) != 0 && screenId == 32)
    {
      if (selectedItem > 0)
        --selectedItem;
    } else if ((keyState & 33024) != 0 && screenId == 32)
    {
      if (selectedItem < 1)
        ++selectedItem;
    } else if ((keyState & 131072) != 0)
    {
      if (screenId == 32)
      {
        popScreen();
        closeSubMenu();
      } else if (screenId == 33)
      {
        redrawBackground();
        closeSubMenu();
      } else if (screenId == 35)
      {
        closeSubMenu();
      }
    } else if ((keyState & 327712) != 0)
    {
      switch (screenId)
      {
        case 32:
          if (selectedItem == 0)
          {
            toGrayscale();
            openSubMenu(33);
          } else if (selectedItem == 1)
          {
            openSubMenu(35);
          }
          break;
        case 33:
          saveLoad(true, 3);
          redrawBackground();
          replaceScreen(6);
          pushScreen(20);
          openSubMenu(11);
          break;
        default:
          break;
      }
    }

    // Left and right cycle the chosen slot's entry in colorOptions with wrap-around; with four
    // colours, left from 0 gives 3 and right from 3 gives 0. The palette is rebuilt and
    // currentMenu recoloured after each change.
    if (screenId == 35)
    {
      int slot = inputOrderB[selectedItem];
      int colorCount = colorOptions[slot].length;
      if ((keyState & 16388) != 0)
      {
        if (selectedItem > 0)
          --selectedItem;
      } else if ((keyState & 33024) != 0)
      {
        if (selectedItem < inputOrderB.length - 1)
          ++selectedItem;
      } else if ((keyState & 4112) != 0)
      {
        if (colorChoices[slot] > 0)
        {
          --colorChoices[slot];
        } else
        {
          colorChoices[slot] = (byte) (colorCount - 1);
        }

        int[] colors = composeColors(colorBuffer, colorChoices);
        currentMenu.sheet.setPaletteColors(colors, 0, null);
      } else if ((keyState & 8256) != 0)
      {
        if (colorChoices[slot] < colorCount - 1)
        {
          ++colorChoices[slot];
        } else
        {
          colorChoices[slot] = 0;
        }

        int[] colors = composeColors(colorBuffer, colorChoices);
        currentMenu.sheet.setPaletteColors(colors, 0, null);
      }
    }

  }

  /**
   * Besides drawing, screen 35 changes selectedMenuItem and keyState from pointer hover and touch,
   * so it acts on input in the same frame it is drawn.
   */
  private static void paintMenu()
  {
    if (screenId == 32)
    {
      drawScreenWithBackground(findString(1, 306), 2, 1);
      int itemWidth = barRenderer.getFrameWidth(7);
      int itemHeight = barRenderer.getFrameHeight(7);

      for (int index = 0; index < currentItems.length; ++index)
        drawEffect(135, 79 + (itemHeight + 1) * index, index == selectedItem && screenId == 32);

      textFont.drawText(screenGraphics, findString(1, currentItems[0]), 135 + (itemWidth >> 1), 79 + (itemHeight >> 1), 3);
      textFont.drawText(screenGraphics, findString(1, currentItems[1]), 135 + (itemWidth >> 1), 79 + (itemHeight >> 1) + 1 + itemHeight, 3);

      // Row 0 shows the name and rows 1 to 6 use label strings 226 to 231 with their values; row 4
      // shows counters[2] and counters[3] as a range.
      for (int row = 0; row < 7; ++row)
      {
        fillAlphaRect(screenGraphics, 3350455, 43, 179 + row * 15, 161, 14, 70);
        String value = "";
        switch (row)
        {
          case 1:
            value = String.valueOf(rankForPoints(rankingPoints)) + "/" + 200;
            break;
          case 2:
            value = String.valueOf(counters[0]);
            break;
          case 3:
            value = String.valueOf(counters[1]);
            break;
          case 4:
            value = counters[2] + " - " + counters[3];
            break;
          case 5:
            value = String.valueOf(counters[4]);
            break;
          case 6:
            value = String.valueOf(counters[5]);
            break;
          default:
            break;
        }

        if (row != 0)
        {
          textFont.drawText(screenGraphics, findString(1, row + 226 - 1) + " " + value, 47, 179 + row * 15 + 4, 0);
        } else
        {
          textFont.drawText(screenGraphics, playerName, 47, 183, 0);
        }
      }

      cursorSprite.drawFrame(screenGraphics, 3, 40, 84, 0);
      drawPortrait(cancelWidget, 50, 89);
      currentMenu.play(buttonSprite, 0, 0);
    } else if (screenId == 35)
    {
      drawScreenWithBackground(findString(1, 306), 2, -1);
      cursorSprite.drawFrame(screenGraphics, 3, 29, 109, 0);
      drawPortrait(cancelWidget, 39, 114);
      currentMenu.play(buttonSprite, 0, 0);
      paintCharacterCard(105, 119);

      for (int row = 0; row < inputOrderB.length; ++row)
      {
        if (isPointerIn(29, 201 + row * 17, 160, 16))
          selectedItem = row;

        // A touch on a row sends right (8256), so updateMenuInput steps that slot to its next
        // colour.
        if (isReleasedIn(29, 201 + row * 17, 160, 16))
          keyState = 8256;

        if (selectedItem == row)
        {
          fillAlphaRect(screenGraphics, 201391872, 29, 201 + row * 17, 160, 16, 70);
          arrowLeft.drawAt(105, 206 + row * 17);
          arrowRight.drawAt(184, 206 + row * 17);
        } else
        {
          fillAlphaRect(screenGraphics, 3350455, 29, 201 + row * 17, 160, 16, 70);
          arrowSet.drawFrame(screenGraphics, 45, 105, 206 + row * 17, 0);
          arrowSet.drawFrame(screenGraphics, 47, 184, 206 + row * 17, 0);
        }

        int slot = inputOrderB[row];
        int color = colorOptions[slot][colorChoices[slot]];
        fillAlphaRect(screenGraphics, color, 122, 204 + row * 17, 49, 6, 100);
        int labelId = currentItems[row];
        // Label 153 is swapped for 310 once gameOptions[0] reaches 2.
        if (gameOptions[0] >= 2 && labelId == 153)
          labelId = 310;

        textFont.drawText(screenGraphics, findString(1, labelId), 37, 201 + row * 17 + 8, 6);
      }
    } else
    {
      drawScreenWithBackground(null, 6, 5);
      String title;
      showTitle(title = findString(1, currentItems[0]), -1, 32, -1, -1);
    }
  }

  private static void paintCharacterCard(int left, int top)
  {
    int width = 87;
    int height = 47;
    drawButtonFrame(screenGraphics, 3350455, 105, 119, width, height);

    for (int row = 0; row < 3; ++row)
      fillAlphaRect(screenGraphics, 3350455, 107, 123 + row * 13, 83, 10, 80);

    textFont.drawText(screenGraphics, playerName, 146, 128, 3);
    textFont.drawText(screenGraphics, countryNames[playerCountry], 112, 141, 6);
    arrowSet.setFrameSet(0);
    arrowSet.drawFrame(screenGraphics, 22 + playerCountry, 165, 137, 0);
    textFont.drawText(screenGraphics, findString(1, 307), 112, 154, 6);
    // Combines layout and careerYear, 52 levels per step; careerWeek 3 with careerYear 1 shows 56.
    int levelNumber = careerWeek + 1 + 52 * careerYear;
    textFont.drawText(screenGraphics, String.valueOf(levelNumber), 176, 154, 10);
  }

  /**
   * Returns -1 below the first threshold, 1 to 4 for the band a value falls in, and 5 at or above
   * statThresholds[4]; with thresholds 10, 20, 40, 80, 160, 25 gives 2 and 200 gives 5.
   */
  private static int statLevel(int value)
  {
    if (value < statThresholds[0])
      return -1;

    for (int level = 0; level < 4; ++level)
    {
      if (value >= statThresholds[level] && value < statThresholds[level + 1])
        return level + 1;
    }

    return 5;
  }

  /**
   * The five levels are narrowed to bytes, and -1 stays -1.
   */
  static byte[] buildStatLevels()
  {
    byte[] levels = new byte[5];

    for (int index = 0; index < 5; ++index)
    {
      levels[index] = (byte) statLevel(currentStats[index]);
    }

    return levels;
  }

  /**
   * Limits pointsPending so rankingPoints + pointsPending stays between pointsForRank(200) and
   * pointsForRank(1), records it in pointsAwarded for the step size, and caps each labelled stat at
   * statThresholds[4].
   */
  private static void clampPointsPending()
  {
    if (rankingPoints + pointsPending > pointsForRank(1))
    {
      pointsPending = pointsForRank(1) - rankingPoints;
    } else if (rankingPoints + pointsPending < pointsForRank(200))
    {
      pointsPending = pointsForRank(200) - rankingPoints;
    }

    pointsAwarded = pointsPending;

    for (int index = 0; index < statNames.length; ++index)
    {
      if (currentStats[index] > statThresholds[4])
        currentStats[index] = statThresholds[4];
    }

  }

  private static void animateStats()
  {
    boolean negative = false;
    if (pointsAwarded < 0)
      negative = true;

    if (pointsPending != 0)
    {
      int step;
      // Dividing by 36 drains the points in about 36 frames; with pointsAwarded 360 the step is 10,
      // and a step of 0 becomes 1 or -1.
      if ((step = pointsAwarded / 36) == 0)
        step = negative ? -1 : 1;

      // If the step would reach or pass zero, the remainder is added and pointsPending cleared,
      // so rankingPoints never gets more than the clamped points.
      if ((negative || pointsPending - step > 0) && (!negative || pointsPending - step < 0))
      {
        rankingPoints += step;
        pointsPending -= step;
      } else
      {
        rankingPoints += pointsPending;
        pointsPending = 0;
      }
    } else
    {
      boolean settled = true;

      for (int index = 0; index < 5; ++index)
        if (displayedStats[index] != currentStats[index])
          settled = false;

      // Confirm is only accepted once pointsPending is zero and every shown stat has caught up;
      // reloadMap picks startLoading or replaceScreen for screen 23.
      if (settled && (keyState & 327712) != 0)
      {
        if (reloadMap)
          startLoading(23);
        else
          replaceScreen(23);
      }
    }

    for (int index = 0; index < 5; ++index)
    {
      // Shown stats rise by 3 per frame and snap when within 3; a shown value above its target
      // snaps straight down.
      if (displayedStats[index] + 3 >= currentStats[index])
      {
        displayedStats[index] = currentStats[index];
      } else
      {
        displayedStats[index] += 3;
      }
    }

  }

  private static void paintStatsPanel()
  {
    int levelFrames = barRenderer.getRecordCount(9);
    int statFrames = barRenderer.getRecordCount(8);
    boolean finished = true;
    if (pointsPending != 0)
      finished = false;

    int titleHeight = barRenderer.getFrameHeight(69);
    int barHeight = barRenderer.getFrameHeight(12);
    int softKey = 0;
    fillAlphaRect(screenGraphics, 0, 0, 0, 240, 350, 100);
    drawScreenWithBackground(findString(0, 80), -1, -1);
    int level;
    // The bar fills between pointsForRank(level) and pointsForRank(level - 1); with 11 frames, start 100,
    // end 200 and 150 ticks it shows frame 10 * 50 / 100 = 5. It is skipped at level 1.
    int levelStart = pointsForRank(level = rankForPoints(rankingPoints));
    int levelEnd = pointsForRank(level - 1);
    drawBorder(47, 96, 145, 52, -1);
    smallFont.drawText(screenGraphics, playerName, 119, 96 + (titleHeight >> 1), 3);
    drawSegments(49, titleHeight + 96 + 2, 141, 10, 1, 3, 3350455);
    int lineY = titleHeight + 96 + 1 + 5;
    String line = findString(0, 82) + " " + pointsPending;
    textFont.drawText(screenGraphics, line, 51, lineY, 6);
    lineY += 11;
    if (level > 1)
    {
      int progress = (levelFrames - 1) * (rankingPoints - levelStart) / (levelEnd - levelStart);
      barRenderer.drawAnimFrame(screenGraphics, 9, progress, 51, lineY - (barHeight >> 1));
    }

    lineY += 11;
    line = findString(0, 83) + ": " + level + "/" + 200;
    textFont.drawText(screenGraphics, line, 51, lineY, 6);
    drawBorder(47, 164, 145, 79, -1);
    smallFont.drawText(screenGraphics, playerName, 119, 164 + (titleHeight >> 1), 3);
    drawSegments(49, titleHeight + 164 + 2, 141, 10, 1, 5, 3350455);
    int statY = titleHeight + 164 + 2 + 5;
    short rangeStart = 0;
    short rangeEnd = 0;

    for (int stat = 0; stat < 5; ++stat)
    {
      if (displayedStats[stat] != currentStats[stat])
        finished = false;

      int statValue;
      // A stat at level 5 has no next band, and one below level 1 (-1) no band, so no bar is
      // drawn for it.
      if ((statValue = statLevel(displayedStats[stat])) > 0 && statValue != 5)
      {
        rangeStart = statThresholds[statValue - 1];
        rangeEnd = statThresholds[statValue];
      }

      StringBuffer buffer = new StringBuffer(statNames[stat]).append(" ").append(findString(0, 84)).append(" ").append(statValue).append("/5");
      textFont.drawText(screenGraphics, buffer.toString(), 51, statY, 6);
      if (statValue > 0 && statValue != 5)
      {
        int fill = (statFrames - 1) * (displayedStats[stat] - rangeStart) / (rangeEnd - rangeStart);
        barRenderer.drawAnimFrame(screenGraphics, 8, fill, 128, statY - (barHeight >> 1));
      }

      statY += 11;
    }

    // Soft key 3 appears only in the same settled state that animateStats requires before it
    // accepts confirm.
    softKey = -1;
    if (finished)
      softKey = 3;

    drawSoftKeys(-1, softKey, true);
  }

  static void enterLevel(boolean showScene)
  {
    leaveLevel(showScene, false);
  }

  /**
   * Only a regular item (below 23) sets a new bonus; others keep the current one. The level music
   * is stopped and sound 0 played only when no scene follows, and records 4 and 5 are reset after
   * the move to screen 26.
   */
  private static void leaveLevel(boolean showScene, boolean switchDirectly)
  {
    reloadMap = showScene;
    byte item;
    if ((item = calendarWeeks[careerWeek][weekSlot]) < 23)
      pointsPending = calcRewardAmount();

    clampEnergy(bracketTime);
    nextWeek();
    if (!showScene)
    {
      stopCurrentSound();
      playSound(0, false);
    }

    if (switchDirectly)
    {
      requestState(26);
    } else
    {
      replaceScreen(26);
    }

    resetRecord(4);
    resetRecord(5);
  }

  /**
   * Picks a column in an 11-byte row per depth: 7 + roundsWon when roundResult is -1, 10 when it is
   * 1, and no reward otherwise. At depth 2 with sound 1 it returns competitionInfo[32] * 10.
   */
  private static int calcRewardAmount()
  {
    int column = 7;
    if (roundResult == -1)
    {
      column = 7 + roundsWon;
    } else if (roundResult == 1)
    {
      column += 3;
    } else
    {
      column = -1;
    }

    if (column != -1)
      return 10 * competitionInfo[currentEvent * 11 + column];
    else
      return 0;
  }

    static void fillColoredRect(int color, int x, int y, int width, int height) // screen clear
    {
        screenGraphics.setColor(color);
        screenGraphics.fillRect(x, y, width, height);
    }

    // switches state at once, or greys the screen first and shows the notice state 62
    private static void requestState(int state)
    {
        if(!hasBonus)
        {
            toGrayscale();
            nextScreen = state;
            replaceScreen(62);
            return;
        }
        replaceScreen(state);
    }

    private static void drawRowList(int sx, int sy, int w, int rows)
    {
    	// The width and height of frame 22 give the name box size, which is used both to centre
    	// the text and to set the row pitch.
    	int boxWidth = boldFont.getFrameWidth(22);
    	int boild = boldFont.getFrameHeight(22);

    	textFont.setFrameSet(0);

        for(int line = 0; line < rows + 0; ++line)
        {
            // getMenuText builds the row label from the slot's fighter and name pair; a null
            // result leaves the box empty.
            String temp = getName(slotIds[line], slotNames[line][0], slotNames[line][1]);
            boldFont.drawFrame(screenGraphics, 22, 20, sy, 0);
            if(temp != null) textFont.drawText(screenGraphics, temp.toUpperCase(), 20 + (boxWidth >> 1), sy + (boild >> 1), 3);

            // On the player's row the cursor sprite goes right of the box, and its y depends on
            // team mode and slot parity.
            if(line == playerSlot)
            {
            	int a = sy;
            	int c = cursorSprite.getFrameHeight(18);
            	
                if(!isSecondaryMode())
                {
                    // Singles: even slots put the cursor half a box down, odd slots put it a
                    // further cursor height down.
                    if(playerSlot % 2 == 1)
                    {
                        a += c + (boild / 2);
                    }
                    else
                    {
                        a += (boild / 2);
                    }
                }
                else
                {
                    // Team play: the offset alternates with playerSlot / 2 and the slot parity,
                    // moving the cursor by a cursor height, a box height, both, or -1 pixel.
                    if(playerSlot / 2 % 2 == 1) 
                    {
                        if(playerSlot % 2 == 1)
                        {
                            a += c;
                        }
                        else
                        {
                            a += c + boild;
                        }
                    }
                    else
                    {
                        if(playerSlot % 2 == 1)
                        {
                            a -= 1;
                        }
                        else
                        {
                            a += boild;
                        }
                    }
                }

                exitWidget.drawAt(boxWidth + 20, a);
                int textX = boxWidth + 20 + cursorSprite.getFrameWidth(18) / 2;
                // This works out to half a cursor height above a.
                int textY = a + c / 2 - c;
                textFont.setFrameSet(0);
                textFont.drawText(screenGraphics, findString(0, 12), textX, textY, 3);
            }

            // team partners sit closer together than separate entries
            if(isSecondaryMode() && line % 2 != 1)
            {
            	sy += boild + 1;
            }
            else
            {
            	sy += boild + 5;
            }
        }

    	textFont.setFrameSet(0);
    }

    private static boolean levelHasResults(int level)
    {
        // The level counts as started if any entry is non-zero; an all-zero or empty row gives
        // false.
        int found = 0;

        for(int entry = 0; entry < bracketScores[level].length; ++entry)
        {
            if(bracketScores[level][entry] != 0)
            {
                found = 1;
                break;
            }
        }

        return found != 0;
    }

    private static void clearBracketScores()
    {
        // Clears every score so levelHasResults reports false again; tournamentIndex, totalMatches
        // and the slots are kept.
        for(int level = 0; level < bracketScores.length; ++level)
        {
            for(int entry = 0; entry < bracketScores[level].length; ++entry)
            {
                bracketScores[level][entry] = 0;
            }
        }
        roundsWon = 0;
        bracketDrawn = false;
        roundResult = 0;
        bracketTime = 0;
    }

    static void recordMatchResult(int playerScore, int opponentScore)
    {
        // The two scores are the player's and the opponent's, for the match at the current level.
        int level = currentLevel();
        // The simulation runs only on the first result at a level, so the other pairings are
        // decided once.
        if(!levelHasResults(level))
        {
            // decide the other matches of this level by rating
            for(int entry = 0; entry < bracketScores[level].length; entry += 2)
            {
                int ratingA = 0;
                int ratingB = 0;
                // findWinningChild maps each entry back to the start-level index that reached it,
                // so the ratings used belong to the fighters actually in that position.
                int fighterA = findWinningChild(level, entry);
                int fighterB = findWinningChild(level, entry + 1);
                if(isSecondaryMode())
                {
                    // In team play one start-level entry covers two slots, so doubling gives the
                    // first slot of the pair.
                    fighterA <<= 1;
                    fighterB <<= 1;
                }

                ratingA += fighterRating(slotIds[fighterA], slotNames[fighterA][0] != -1);
                ratingB += fighterRating(slotIds[fighterB], slotNames[fighterB][0] != -1);
                if(isSecondaryMode())
                {
                    ratingA += fighterRating(slotIds[fighterA + 1], slotNames[fighterA + 1][0] != -1);
                    ratingB += fighterRating(slotIds[fighterB + 1], slotNames[fighterB + 1][0] != -1);
                }

                // The chance of winning rises with rating: with 60 against 40, the first entry
                // wins when random(0, 100) falls below 60. The winner is marked with 2 and the
                // loser left at 0.
                if(randomInRange(0, ratingA + ratingB) < ratingA)
                {
                    bracketScores[level][entry] = 2;
                }
                else
                {
                    bracketScores[level][entry + 1] = 2;
                }
            }
        }

        // The player's own pairing was also simulated above, but both of its entries are
        // overwritten here with the real scores.
        int playerEntry = slotIndexAt(level);
        bracketScores[level][playerEntry] = (byte)playerScore;
        bracketScores[level][partnerSlot(playerEntry)] = (byte)opponentScore;
        if(playerScore > opponentScore)
        {
            roundResult = 1;
            ++roundsWon;
            int levelNow = currentLevel();
            // startLevel is the start level after the increment. Landing back on it means the bracket
            // is complete, and if matches remain a new tournament begins. Example: totalMatches 5
            // with three rounds each; after the third win matchesPlayed is 3, roundCount becomes 5
            // % 3 = 2, and the start and current levels are both 1.
            int startLevel = 3 - roundCount();
            if(roundsWon < totalRounds && levelNow == startLevel)
            {
                // The player's and partner's data are copied out so they survive initTables, then
                // restored into a new random slot.
                saveSlot(scratchB, playerSlot);
                if(isSecondaryMode())
                {
                    saveSlot(scratchC, partnerSlot(playerSlot));
                }

                initTables();
                playerSlot = randomInRange(0, slotCount(roundCount()) - 1);
                restoreSlot(scratchB, playerSlot);
                if(isSecondaryMode())
                {
                    restoreSlot(scratchC, partnerSlot(playerSlot));
                }

                ++bracketsPlayed;

                // fillSlots keeps playerSlot because it is no longer -1, and fills only the slots
                // that are still empty.
                fillSlots(slotCount(roundCount()), -1, -1);
                if(careerMode)
                {
                    applyEventOptions();
                }
            }
        }
        else
        {
            // A loss or a tie leaves matchesPlayed unchanged, so currentLevel stays the same.
            roundResult = -1;
        }

        if(careerMode)
        {
            // Career totals add the player's score, the opponent's score and match statistics.
            // Records 3 and 4 are then written and 5 is cleared, while other modes write record 6
            // and clear record 7.
            counters[2] += playerScore;
            counters[3] += opponentScore;
            counters[4] += GameScreen.statCounts[2][0] + GameScreen.statCounts[6][0];
            counters[5] += GameScreen.statCounts[9][0];
            bracketTime += GameScreen.matchClock;
            saveLoad(true, 3);
            saveLoad(true, 4);
            resetRecord(5);
            return;
        }
        saveLoad(true, 6);
        resetRecord(7);
    }

    private static void startCompetition(int rounds)
    {
        // Setting playerSlot to -1 makes the next fillSlots call choose a new slot for the player.
        totalRounds = rounds;
        roundsWon = 0;
        bracketsPlayed = 0;
        playerSlot = -1;
        // Team play has two rounds because each start entry is a pair: slotCount(2) with the team
        // bit gives 8 slots over levels 1 and 2, and singles gives 8 slots over levels 0 to 2.
        roundsPerBracket = isSecondaryMode()? 2 : 3;

        for(int fighter = 0; fighter < fighterTaken.length; ++fighter)
        {
            fighterTaken[fighter] = 0;
        }

        initTables();
    }

    private static void drawBranch(int sx, int sy, int jlen, int jHeight, byte[][] scores, int jType, int backColor, int circColor)
    {
        // Draws one bracket level and then recurses into the next with the block shifted right;
        // scores is read only for this level, since the recursive call passes bracketScores.
        int right = sx + jlen;
        int segments = scores[jType].length - 1;
        // halfStep is half the gap between two entries, rounded up. For example, a height of 140
        // over 7 gaps gives (20 + 1) >> 1 = 10.
        int halfStep = (jHeight / segments + 1) >> 1;

        // Entries fMode and fMode+1 form a pair. The half with the higher score is drawn in
        // circColor, and a tie or an undecided pair stays backColor.
        for(int fMode = 0; fMode <= segments; fMode += 2)
        {
        	int fcolor3 = backColor;
        	int fcolor4 = backColor;
            if(scores[jType][fMode] > scores[jType][fMode + 1])
            {
            	fcolor3 = circColor;
            }
            else if(scores[jType][fMode] < scores[jType][fMode + 1])
            {
            	fcolor4 = circColor;
            }

            int left = sx;
            // Entry y positions split the height evenly: 8 entries over 140 pixels sit 20 apart,
            // so pair 0 spans sy to sy+20 with its centre at sy+10.
            int fleft = sy + fMode * jHeight / segments;
            int fright = sy + (fMode + 1) * jHeight / segments;
            int center = (fleft + fright) >> 1;
            
            screenGraphics.setColor(fcolor3);
            screenGraphics.drawLine(left, fleft, right, fleft);
            screenGraphics.drawLine(right, fleft, right, center);
            screenGraphics.setColor(fcolor4);
            screenGraphics.drawLine(left, fright, right, fright);
            screenGraphics.drawLine(right, fright, right, center);
            
            int player = currentLevel();
            int mode = slotIndexAt(jType);
            // On the level before the current one, the winning entry of the player's pair marks
            // where the next line starts.
            if(jType == player - 1 && (fMode == mode && fcolor3 == circColor || fMode + 1 == mode && fcolor4 == circColor))
            {
            	badgePos[0] = sx + jlen;
            	badgePos[1] = center;
            }
            
            // animate the player's line towards the next level
            if(jType == player && (fMode == mode || fMode + 1 == mode))
            {
                screenGraphics.setColor(circColor);	
                
                // First the two horizontals grow by lineProgress, then the verticals grow towards
                // the centre up to halfStep; reaching halfStep sets lineFinished.
                if(bracketLineLength < jlen)
                {
                	screenGraphics.drawLine(left, fright, left + bracketLineLength, fright);
                	screenGraphics.drawLine(left, fleft, left + bracketLineLength, fleft);
                }
                else
                {
                	int jCount = bracketLineLength - jlen;
                	
                	if(jCount >= halfStep)
                	{
                		jCount = halfStep;
                	}
                	
                	screenGraphics.drawLine(left, fright, right, fright);
                    screenGraphics.drawLine(right, fright, right, fright - jCount);
                    screenGraphics.drawLine(left, fleft, right, fleft);
                    screenGraphics.drawLine(right, fleft, right, fleft + jCount);
                    if(jCount == halfStep)
                    {
                    	bracketDrawn = true;
                    }
                }
            }
        }
    	
        // The last level, with two entries, ends in a single line of length jlen from the joint.
        if(segments == 1)
        {
            screenGraphics.setColor(backColor);
            int middle = sy + (jHeight >> 1);
            screenGraphics.drawLine(right, middle, right + jlen, middle);
        }
        else
        {
            // The next level starts half a gap lower and spans one gap less, so its entries land
            // on this level's pair centres: 140 over 7 gives a y offset of 10 and a height of 120,
            // placing 4 entries 40 apart at sy+10, +50, +90 and +130.
            drawBranch(right, sy + jHeight * 1 / (segments << 1), jlen, jHeight * (segments - 1) / segments, bracketScores, jType + 1, backColor, circColor);
        }

        // This runs once per recursive call, so one top-level draw over three levels advances the
        // animation by three.
        bracketLineLength++;
    }

    private static int slotIndexAt(int level)
    {
        // The shift amount is the level minus the start level plus the team bit, because the
        // additive operators bind before >>. In singles starting at level 0 with playerSlot 5,
        // level 0 gives 5, level 1 gives 2 and level 2 gives 1.
        return playerSlot >> level - (3 - roundCount()) + (isSecondaryMode() ? 1 : 0);
	}

    private static int findWinningChild(int level, int entry)
    {
        // Walks down from level to the start level, at each step taking the child with the higher
        // score (ties go to the even child), and returns the start-level index. Example: level 1
        // entry 1 checks level 0 entries 2 and 3, and returns 3 if entry 3 scored higher.
        if(level == 3 - roundCount())
        {
            return entry;
        }
        else
        {
            entry <<= 1;
            return findWinningChild(level - 1, entry + (bracketScores[level - 1][entry] >= bracketScores[level - 1][entry + 1] ? 0 : 1));
        }
    }

    private static int currentLevel()
    {
        // The start level plus the matches already won within this tournament.
        return 3 - roundCount() + roundsWon % roundsPerBracket;
    }

    private static int roundCount()
    {
        // Full tournaments use roundsPerTournament rounds; once all full ones are played, the last
        // one uses the remainder. With totalMatches 5 and 3 rounds this gives 3, then 2 after the
        // third win.
        return roundsWon / roundsPerBracket >= totalRounds / roundsPerBracket ? totalRounds % roundsPerBracket : roundsPerBracket;
    }

    private static int slotCount(int rounds)
    {
        // Slots per bracket: 2 to the power of the rounds, doubled in team play.
        return 1 << rounds + (isSecondaryMode()? 1 : 0);
    }

    private static void saveSlot(int[] buffer, int slot)
    {
        buffer[0] = slotIds[slot];
        buffer[1] = slotNames[slot][0];
        buffer[2] = slotNames[slot][1];
    }

    private static void restoreSlot(int[] buffer, int slot) 
    {
        // Values go back through a byte cast, so -1 and small indexes keep their value.
        slotIds[slot] = (byte)buffer[0];
        slotNames[slot][0] = (byte)buffer[1];
        slotNames[slot][1] = (byte)buffer[2];
    }

    private static void initTables()
    {
        // Builds fresh levels of 8, 4 and 2 zero scores and empties every slot; fighterUsed is
        // left as it is.
        bracketScores = new byte[3][];
        bracketScores[0] = new byte[8];
        bracketScores[1] = new byte[4];
        bracketScores[2] = new byte[2];

        for(int slot = 0; slot < slotIds.length; ++slot)
        {
            slotIds[slot] = -1;
            slotNames[slot][0] = -1;
            slotNames[slot][1] = -1;
        }

    }

    private static void onConfirm(boolean ok)
    {
    	if(ok)
    	{
    		if(careerMode)
    		{
    			saveLoad(true, 3);
    			saveLoad(true, 4);
    			resetRecord(5);
    		}
            else
            {
            	// Outside career mode, progress[0] is held at 2 once it has reached 2 and is
            	// otherwise reset to 0.
            	gameOptions[0] = (gameOptions[0] >= 2? 2 : 0);
    			saveLoad(true, 6);
    			resetRecord(7);
    		}
    		
    	}
        // This screen is shown whether or not the save was confirmed.
        pushScreen(57);
    }

    private static void fillSlots(int slots, int fighter, int unused)
    {
        // The player is placed only when no slot has been chosen yet; a fighter of -1 asks for a
        // random fighter.
        if(playerSlot == -1)
        {
            playerSlot = randomInRange(0, slots - 1);	
            if(fighter == -1)
            {
                fighter = randomInRange((gameOptions[0] >= 2? 12 : 0), (gameOptions[0] >= 2? 8 : 10) - 1);
            }

            slotIds[playerSlot] = fighter;	
            fighterTaken[fighter] = 1;
            
            // the partner in team play gets a distinct fighter
            if(isSecondaryMode())
            {
                int candidate;
                do
                {
                    candidate = randomInRange((gameOptions[0] >= 2? 12 : 0), (gameOptions[0] >= 2? 8 : 10) - 1);
                }
                while(fighterTaken[candidate] != 0);
                slotIds[partnerSlot(playerSlot)] = candidate;
                fighterTaken[candidate] = 1;
            }
        }

        // fullBrackets is the number of full tournaments, and it sets the odds below.
        int fullBrackets = totalRounds / roundsPerBracket;

        for(int slot = 0; slot < slots; ++slot)
        {
            if(slotIds[slot] == -1)
            {
                int freeCount = 0;

                // Counts the unused fighters in the pool, which is indexes 12 to 19 once
                // progress[0] is 2 or more and 0 to 9 otherwise.
                for(int candidate = 0; candidate < (gameOptions[0] >= 2? 8 : 10); ++candidate)
                {
                    if(fighterTaken[candidate + (gameOptions[0] >= 2? 12 : 0)] == 0)
                    {
                        ++freeCount;
                    }
                }

                int freeFighter = -1;
                if(freeCount != 0)
                {
                    // Takes the candidate-th unused fighter of the pool, so the choice is uniform among
                    // the free ones.
                    int candidate = randomInRange(0, freeCount - 1);
                    int seen = 0;

                    for(int poolIndex = 0; poolIndex < (gameOptions[0] >= 2? 8 : 10); ++poolIndex)
                    {
                        if(fighterTaken[poolIndex + (gameOptions[0] >= 2? 12 : 0)] == 0)
                        {
                            if(seen == candidate)
                            {
                                freeFighter = poolIndex + (gameOptions[0] >= 2? 12 : 0);
                                break;
                            }

                            ++seen;
                        }
                    }
                }

                int chosen = freeFighter;
                // A free fighter is placed as itself only if random(1, fullBrackets) is at most
                // tournamentIndex + 1, so later tournaments fill more slots this way. Otherwise
                // the slot gets a fighter that may repeat, plus a generated name pair.
                if(freeFighter != -1 && randomInRange(1, fullBrackets) <= bracketsPlayed + 1)
                {
                    fighterTaken[chosen] = 1;
                }
                else
                {
                    if(chosen == -1)
                    {
                        chosen = randomInRange((gameOptions[0] >= 2? 12 : 0), (gameOptions[0] >= 2? 8 : 10) - 1);
                    }

                    // pick a name pair that no slot uses yet
                    int prefix;
                    int suffix;
                    int other;
                    do
                    {
                        prefix = randomInRange(0, namePrefixes.length - 1);
                        suffix = randomInRange(0, nameSuffixes.length - 1);
                        // Scans all slots for the same prefix and suffix. The do loop repeats
                        // until the scan reaches the end, so there must be more name pairs than
                        // slots or it never ends.
                        for(other = 0; other < slotNames.length && (slotNames[other][0] != prefix || slotNames[other][1] != suffix); other++)
                        {
                        }
                    }
                    while(other != slotNames.length);

                    slotNames[slot][0] = (byte)prefix;
                    slotNames[slot][1] = (byte)suffix;
                }
                
                slotIds[slot] = chosen;
            }
        }

    }

    private static int fighterRating(int fighter, boolean named)
    {
        int rating = 0;
        // Fighter index 11, or 21 when progress[0] is 2 or more, has a fixed rating of 100.
        if(fighter == (gameOptions[0] >= 2? 20 : 10) + 1)
        {
            return 100;
        }
        else
        {
            // Any other rating is the sum of the five base and five bonus stats, cut to 66% for
            // named slots, so 150 becomes 99.
            for(int stat = 0; stat < 5; ++stat)
            {
                rating += baseStats[fighter][stat];
                rating += bonusStats[fighter][stat];
            }

            if(named)
            {
                rating *= 66;
                rating /= 100;
            }

            return rating;
        }
    }

    private static int partnerSlot(int slot)
    {
        // Flips the lowest bit, so slots pair as 0-1, 2-3, 4-5 and 6-7.
        return (slot & 1) == 0 ? slot + 1 : slot - 1;
    }

    static boolean gameRunning()
    {
        // True only while exactly one match remains, in mode 6 or in career mode.
        return (gameType == 6 || careerMode) && roundsWon == totalRounds - 1;
    }

    
    // 3x3 grid of markers; style 0 draws icon frames and leaves the centre cell empty
    static void drawGrid(int centerX, int centerY, int style, int unused1, int unused2, int unused3, int unused4, boolean unused5)
    {
        // Cell spacing is 12 for style 2, 23 for style 0 and 20 otherwise; the circle radius is 5
        // for style 2 and 9 otherwise. The top and bottom rows are pulled 2 pixels towards the
        // middle.
        int spacing = (style == 2 ? 12 : 20) + (style == 0 ? 3 : 0);
        int radius = style == 2 ? 5 : 9;
        int[] cellX = new int[] { centerX - spacing, centerX, centerX + spacing };
        int[] cellY = new int[] { centerY - spacing + 2, centerY, centerY + spacing - 2 };
        screenGraphics.setColor(16755989);

        for(int cell = 0; cell < 9; ++cell)
        {
            if(style == 0)
            {
                if(cell < 8)
                {
                    // Skipping index 4 places icon frames 22 to 29 in the eight outer cells.
                    int slot = cell >= 4 ? cell + 1 : cell;
                    backdrop.drawAnimFrame(screenGraphics, cell + 22, 0, cellX[slot % 3], cellY[slot / 3]);
                    backdrop.setFrameSet(0);
                }
            }
            else
            {
                // Other styles fill a circle of that radius in every cell, in the colour set
                // above.
                screenGraphics.fillArc(cellX[cell % 3] - radius, cellY[cell / 3] - radius, radius << 1, radius << 1, 0, 360);
            }
        }

    }

    private static void updateHelpScreen()
    {
        // Key bit 131072 leaves to state 6 and drops the cached lines, so the text is split again
        // next time.
        if((keyState & 131072) != 0)
        {
            replaceScreen(6);
            scrollState = 0;
            appStrings = null;
            setClip(screenGraphics, 0, 0, 240, 350);
            return;
        }

        // The scroll speed is kept between 1 and 8 pixels per call.
        if((keyState & 33024) != 0)
        {
            ++scrollSpeed;
            if(scrollSpeed > 8)
            {
                scrollSpeed = 8;
            }
        }
        else if((keyState & 16388) != 0)
        {
            --scrollSpeed;
            if(scrollSpeed < 1)
            {
                scrollSpeed = 1;
            }
        }

        if(scrollState == 0)
        {
            // Splits the text into lines once, at each '\n'; the number of breaks plus one sizes
            // the array.
            if(appStrings == null)
            {
                String text = stringTables[1][232].toUpperCase();
                int breaks = 0;

                int line;
                for(line = 0; line < text.length(); ++line)
                {
                    if(text.charAt(line) == '\n')
                    {
                        ++breaks;
                    }
                }

                appStrings = new String[breaks + 1];

                for(line = 0; line < appStrings.length; ++line)
                {
                    try
                    {
                        // When no '\n' is left, indexOf gives -1 and substring throws, so the
                        // catch stores the remainder as the last line.
                        int breakAt = text.indexOf("\n");
                        appStrings[line] = text.substring(0, breakAt);
                        text = text.substring(breakAt + 1);
                    }
                    catch(Exception noBreak)
                    {
                        // no line break left: the rest is the last line
                        appStrings[breaks] = text;
                    }

                    // If extraText is set, it is appended to the third line.
                    if(line == 2 && appVersion != null)
                    {
                        appStrings[line] = appStrings[line] + appVersion.toUpperCase();
                    }
                }
            }

            scrollPos = -279;
            scrollState = 1;
            firstVisibleLine = 0;
            // The line pitch is at least the font height plus 5.
            if(scrollLineHeight < textFont.getLineHeight() + 5)
            {
                scrollLineHeight = textFont.getLineHeight() + 5;
            }
        }
        else
        {
            setClip(screenGraphics, 0, 0, 240, 350);
            drawScreenWithBackground(stringTables[1][13], 2, -1);
            // Text is clipped to the band from y 41 to 320, and anchor 17 is HCENTER|TOP.
            screenGraphics.setClip(0, 41, 240, 279);
            textFont.setFrameSet(1);

            // Draws 20 lines starting at firstVisibleLine, so the text must have at least 20
            // lines.
            for(int line = firstVisibleLine; line < firstVisibleLine + 20; ++line)
            {
                textFont.drawText(screenGraphics, appStrings[line], 120, 41 + scrollLineHeight * line - scrollPos, 17);
            }

            scrollPos += scrollSpeed;
            // Once the window bottom passes 20 lines, the first drawn line moves on: with a pitch
            // of 15 and an offset of 51, (279 + 51) / 15 - 20 = 2. It is clamped so the last 20
            // lines stay in range.
            if(279 + scrollPos > scrollLineHeight * 20)
            {
                firstVisibleLine = (279 + scrollPos) / scrollLineHeight - 20;
                if(firstVisibleLine >= appStrings.length - 20)
                {
                    firstVisibleLine = appStrings.length - 20;
                }

                // When the whole text has scrolled past, state 0 restarts the scroll using the
                // cached lines.
                if(scrollPos >= scrollLineHeight * appStrings.length)
                {
                    scrollState = 0;
                    firstVisibleLine = 0;
                    return;
                }
            }
        }

        // scrollState is only tested for zero, so any non-zero value keeps the scroll running.
        ++scrollState;
    }

    private static void openSubMenu(int screen)
    {
        resetKeys();
        needsRedraw = true;
        // When the stack is full the current screen is not saved, but the new screen still opens.
        if (historyDepth < historyItems.length - 1)
        {
        	historyScreens[historyDepth] = screenId;
        	historyItems[historyDepth] = selectedItem;
        	historyFirstRows[historyDepth] = firstRow;
        	historyDepth++;
        }
        selectMenu(screen);
    }

    private static void closeSubMenu()
    {
        needsRedraw = true;
        resetKeys();
        if(historyDepth > 0)
        {
        	historyDepth--;
        	screenId = historyScreens[historyDepth];
        	// selectMenu zeroes the cursor and scroll, so the saved values have to be restored
        	// after it.
        	selectMenu(historyScreens[historyDepth]);
            selectedItem = historyItems[historyDepth];
            firstRow = historyFirstRows[historyDepth];
        }
        // These resets run even at depth 0, so the picks, the pick count and the page are always
        // cleared on going back.
        fillArray(-1, pickedIds);
        pickCount = 0;
        tutorialPage = 0;
    }

    private static void resetNavigation()
    {
    	selectedItem = 0;
        firstRow = 0;
        currentItems = null;
        screenId = -1;
        historyDepth = 0;
    }

    private static void openMainMenu(int unused)
    {
        resetKeys();
        selectMenu(1);
        // Dropping the depth to 0 discards the saved screens without clearing the stack arrays.
        historyDepth = 0;
    }

    private static int[] getMenuItems(int screen)
    {
        int[] items = null;
        switch(screen)
        {
            case 0:
                items = emptyIntsA;
                break;
            case 1:
            	 // The main menu list depends on Features: the full mode and extra flags together
            	 // choose one of four arrays.
            	 if(Features.isFullMode())
            	 {
            		 if (Features.hasExtra()) 
            		 {
            			 items = mainItemsFullExtra;
            			 break;
            		 }
            		 items = mainItemsFull;
            		 break;
            	 }
            	 if (Features.hasExtra())
            	 {
            		 items = mainItemsExtra;
            		 break;
            	 }
            	 items = basicMenuItems;
                break;
            case 2:
                items = optionItems;
                break;
            case 3:
                items = emptyIntsB;
                break;
            case 4:
                items = instructionItems;
                break;
            case 5:
                items = drillModeItems;
                break;
            case 6:
                items = drillLevelItems;
                break;
            case 7:
                items = matchSetupItems;
                break;
            // Screens 10, 22 and 51 reuse the lists of 7, 4 and 24; screens 23, 27 and 28 and any
            // unlisted id give null.
            case 10:
                items = matchSetupItems;
                break;
            case 11:
                items = newContinueItems;
                break;
            case 12:
                items = helpTopicItems;
                break;
            case 13:
                items = helpTopic0;
                break;
            case 14:
                items = helpTopic1;
                break;
            case 15:
            	items = helpTopic2;
            	break;
            case 16:
                items = helpTopic3;
                break;
            case 17:
                items = helpTopic4;
                break;
            case 18:
                items = helpTopic5;
                break;
            case 19:
                items = helpTopic6;
                break;
            case 20:
                items = matchPauseItems;
                break;
            case 21:
                items = quitConfirmItems;
                break;
            case 22:
                items = instructionItems;
                break;
            case 23:
                items = null;
                break;
            case 24:
                items = exitConfirmItems;
                break;
            case 25:
                items = pauseItems;
                break;
            case 26:
                items = drillPauseItems;
                break;
            case 27:
                items = null;
                break;
            case 28:
                items = null;
                break;
            case 29:
                items = careerPauseItems;
                break;
            case 30:
                items = retireConfirmItems;
                break;
            case 31:
                items = createConfirmItems;
                break;
            case 32:
                items = careerHomeItems;
                break;
            case 33:
                items = saveExitItems;
                break;
            case 35:
                items = colorItems;
                break;
            case 36:
                items = notAllowedItems;
                break;
            case 41:
                items = matchConfirmItems;
                break;
            case 51:
                items = exitConfirmItems;
                break;
            case 61:
                items = newConfirmItems;
                break;
            case 100:
                items = statsEditorItems;
                break;
            default:
                break;
        }
        return items;
    }

    private static void selectMenu(int menuID)
    {
    	selectedItem = 0;
    	firstRow = 0;
        screenId = menuID;
        currentItems = getMenuItems(menuID);
        if(menuID == 1)
        {
        	// Setting confirmCountdown to -1 drops any confirm animation on the main menu.
        	confirmCountdown = -1;
       	}
    }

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
                // handleMenuScreenInput pops on the leave bits and exits on 0x40000.
                if (screenId == 51) {
                    String s = findString(0, currentItems[0]);
                    drawScreenWithBackground(null, 6, 5);
                    showTitle(s, -1, -1, -1, -1);
                } else {
                    if (needsRedraw) {
                        // Widen the clip to the whole 240 by 350 screen, since earlier frames left
                        // it narrowed to a small partial-repaint region.
                        screenGraphics.setClip(0, 0, 240, 350);
                        drawScreenWithBackground(null, -1, 3);
                        barRenderer.drawFrame(screenGraphics, 5, 0, 0, 0);
                        barRenderer.drawFrame(screenGraphics, 6, 0, 0, 0);
                        textFont.setFrameSet(0);
                        textFont.drawText(screenGraphics, findString(0, 75).toUpperCase(), 85, 18, 0);
                        // Six visible rows from firstRow, 25 pixels apart from y 102; e.g. firstRow 2
                        // and i 0 draws currentItems[2] at y 102. currentItems must hold at least
                        // firstRow + 6 entries.
                        for (int i = 0; i < 6; i++) {
                            int lineY = y + i * 25;
                            smallFont.getStringWidth(findString(1, currentItems[i + firstRow]));
                            // While the confirm animation runs, frame set 11 is drawn at
                            // frameCount(11) - confirmCountdown - 1, so with 4 frames a countdown of
                            // 3, 2, 1, 0 shows frames 0, 1, 2, 3; otherwise static bar frame 3
                            // marks the row.
                            if (selectedItem == i + firstRow) {
                                if (confirmCountdown >= 0) {
                                    barRenderer.drawAnimFrame(screenGraphics, 11, barRenderer.getRecordCount(11) - confirmCountdown - 1, 70, lineY);
                                    titleFont.setFrameSet(1);
                                } else {
                                    barRenderer.drawFrame(screenGraphics, 3, 70, lineY, 0);
                                    titleFont.setFrameSet(2);
                                }
                                titleFont.setFrameSet(2);
                                // Ids 245 and 246 use colour index 5, set back to 1 afterwards so
                                // the following rows keep the normal colour.
                                if (currentItems[i + firstRow] == 245 || currentItems[i + firstRow] == 246) {
                                    smallFont.setFrameSet(5);
                                    smallFont.drawText(g, findString(1, currentItems[i + firstRow]), 220, lineY + 6, 24);
                                    smallFont.setFrameSet(1);
                                } else {
                                    smallFont.drawText(g, findString(1, currentItems[i + firstRow]), 220, lineY + 6, 24);
                                }
                            } else {
                                // Unselected rows use bar frame 2 drawn 10 pixels further right
                                // than the highlight at x 70.
                                barRenderer.drawFrame(screenGraphics, 2, x, lineY, 0);
                                smallFont.setFrameSet(1);
                                if (currentItems[i + firstRow] == 245 || currentItems[i + firstRow] == 246) {
                                    smallFont.setFrameSet(5);
                                    smallFont.drawText(g, findString(1, currentItems[i + firstRow]), 220, lineY + 6, 24);
                                    smallFont.setFrameSet(1);
                                } else {
                                    smallFont.drawText(g, findString(1, currentItems[i + firstRow]), 220, lineY + 6, 24);
                                }
                            }
                            // Remember where 245 and 246 sit so later frames can repaint their
                            // image without redrawing the whole list.
                            if (currentItems[i + firstRow] == 245) {
                                slotAIndex = i;
                                slotAX = 62;
                                slotAY = lineY + 2;
                            }
                            if (currentItems[i + firstRow] == 246) {
                                slotBIndex = i;
                                slotBX = 62;
                                slotBY = lineY + 2;
                            }
                        }

                        needsRedraw = false;
                    }
                    // Each frame, repaint the image beside entry 245 if its remembered row still
                    // holds that id; the check matters once firstRow has moved and that row shows
                    // another entry.
                    if (currentItems[slotAIndex + firstRow] == 245) {
                        screenGraphics.setClip(slotAX - 45, slotAY, newBadge.getWidth(), newBadge.getHeight());
                        drawScreenWithBackground(null, -1, 3);
                        Features.drawImage(screenGraphics, newBadge, slotAX - 45, slotAY, 0);
                    }
                    if (currentItems[slotBIndex + firstRow] == 246) {
                        screenGraphics.setClip(slotBX - 45, slotBY, newBadge.getWidth(), newBadge.getHeight());
                        drawScreenWithBackground(null, -1, 3);
                        Features.drawImageClipped(screenGraphics, newBadge, slotBX - 45, slotBY, 0);
                    }
                    boldFont.setFrameSet(0);
                    // Both arrow widgets are repainted in 17 by 13 clips, each over a freshly
                    // drawn background piece, so nothing around them is touched.
                    screenGraphics.setClip(135, 85, 17, 13);
                    drawScreenWithBackground(null, -1, 3);
                    leftWidget.drawAt(135, 85);
                    screenGraphics.setClip(135, 262, 17, 13);
                    drawScreenWithBackground(null, -1, 3);
                    downArrowSprite.drawAt(135, 262);
                    // The pointer over the upper arrow area injects 0x4004 and over the lower one
                    // 0x8100, which handleMenuScreenInput then treats like step keys.
                    if (isPointerIn(125, 75, 37, 23)) {
                        keyState = 16388;
                    }
                    if (isPointerIn(125, 262, 37, 23)) {
                        keyState = 33024;
                    }
                    // Help bar strip at y 311, 14 pixels high, tinted with 0x331FB7 at alpha 70
                    // before the help text scrolls over it.
                    screenGraphics.setClip(0, 311, 240, 14);
                    drawScreenWithBackground(null, -1, 3);
                    fillAlphaRect(screenGraphics, 0x331FB7, 0, 311, 240, 14, 70);
                    // Entries past the third skip the help texts of disabled options
                    int extra = 0;
                    if (selectedItem > 3) {
                        if (!Features.isFullMode() && Features.hasExtra()) {
                            extra++;
                            System.out.println("1+1+1+1+1+1");
                        }
                        if (!Features.hasExtra() && Features.isFullMode()) {
                            extra++;
                            System.out.println("2+2+2+2+2+2");
                        }
                        if ((!Features.hasExtra()) && (!Features.isFullMode())) {
                            System.out.println("3+3+3+3+3+3");
                            extra += 2;
                        }
                    }
                    if (selectedItem == 3) {
                        if (Features.isFullMode() && !Features.hasExtra()) {
                            System.out.println("1+1+1+1+1+1");
                        }
                        if ((!Features.isFullMode() && Features.hasExtra())) {
                            extra++;
                            System.out.println("2+2+2+2+2+2");
                        }
                        if ((!Features.hasExtra()) && (!Features.isFullMode())) {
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

                    drawScrollingText(textFont, findString(1, textId), 240, 316, 0, 4);
                }
                break;
            // Option screen: each row shows currentItems[i] with its choice
            // settingsOptions[i][savedOptions[i]], 21 pixels apart from y 120; savedOptions needs an
            // entry for every row.
            case 2:
                if (needsRedraw) {
                    drawScreenWithBackground(null, 2, -1);
                    barRenderer.drawFrame(screenGraphics, 5, 0, 0, 0);
                    textFont.drawText(screenGraphics, findString(0, 75).toUpperCase(), 85, 18, 0);
                }
                int k = 120;
                for (int i = 0; i < currentItems.length; i++) {
                    if (!needsRedraw && selectedItem != i) {
                        // Rows are drawn every call; the selected flag is true only for the row at
                        // selectedItem, and the last argument, from indexOfValue, decides whether
                        // the arrow pair is left out.
                        drawMenuItem(currentItems[i], i < settingsOptions.length ? settingsOptions[i] : null, -1, k, 221, 0, savedOptions[i], false, indexOfValue(null, i) >= 0);
                    } else {
                        drawMenuItem(currentItems[i], i < settingsOptions.length ? settingsOptions[i] : null, -1, k, 221, 0, savedOptions[i], selectedItem == i, indexOfValue(null, i) >= 0);
                    }
                    k += 21;
                }

                needsRedraw = false;
                fillAlphaRect(screenGraphics, 0x331FB7, 0, 311, 240, 14, 70);
                drawScrollingText(textFont, findString(1, 257), 240, 316, 0, 4);
                break;
            case 4:
                drawScreenWithBackground(findString(0, 73), 2, 3);
                drawMenu(63, 160, 0);
                break;
            case 5:
            case 6:
                // Screen 5 takes its title from string 16 and screen 6 from string 23; rows are
                // passed singleOption true, so no arrows are drawn.
                drawScreenWithBackground(findString(1, screenId == 5 ? 16 : 23), 2, 3);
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
                // showing label 122 or 123 by gameOptions[0].
                if (screenId == 62) {
                    drawScreenWithBackground(null, 2, 3);
                    String[] aString = new String[2];
                    aString[0] = findString(1, 122);
                    aString[1] = findString(1, 123);
                    smallFont.getStringWidth(aString[1]);
                    int k8 = boldFont.getFrameHeight(13);
                    fillAlphaRect(screenGraphics, 0x215814, 0, (350 - k8 * 3) >> 1, 240, k8 * 3, 90);
                    drawMenuItem(116, aString, -1, (350 - k8) >> 1, 221, 0, gameOptions[0] < 2 ? 0 : 1, true, false);
                    // A tap anywhere in the band injects 8256 (0x2040), the raise bits, which on
                    // screen 62 toggle gameOptions[0].
                    if (isReleasedIn(0, (350 - k8 * 3) >> 1, 240, k8 * 3)) {
                        keyState = 8256;
                    }
                } else if (screenId == 61) {
                    String s = findString(0, currentItems[0]);
                    drawScreenWithBackground(null, 6, 5);
                    showTitle(s, 153, -1, -1, -1);
                } else {
                    // Screen 11 proper: dest 6 when gameType is 6, else dest 3; the same rule is
                    // recomputed in handleMenuScreenInput.
                    int dest = gameType != 6 ? 3 : 6;
                    if (needsRedraw) {
                        if (selectedItem == 0) {
                            drawScreenWithBackground(findString(1, 221), 2, 3);
                        } else {
                            drawScreenWithBackground(findString(1, 221), 2, labelsReady ? 3 : -1);
                        }
                        fillAlphaRect(screenGraphics, 0x331FB7, 30, 180, 180, 84, 70);
                        // Row 0 shows an explanation wrapped to 172 pixels: string 222 for dest 3
                        // and 223 for dest 6, drawn with font 2 and then switched back to font 1.
                        if (selectedItem == 0) {
                            String explanationText = dest != 3 ? findString(1, 223) : findString(1, 222);
                            advanceMessage(2);
                            textFont.setFrameSet(0);
                            textFont.drawWrappedText(screenGraphics, explanationText, 120, 195, 172, 17);
                            advanceMessage(1);
                        } else {
                            SpriteFont font2 = smallFont;
                            // With a record, dest 3 shows the player name, the interval for
                            // rankingPoints and bonus + 1; dest 6 shows the description of
                            // slotIds[playerSlot] and a progress line.
                            if (labelsReady) {
                                if (dest == 3) {
                                    drawPortrait(currentMenu, 35, 184);
                                    font2.setFrameSet(1);
                                    font2.drawText(screenGraphics, playerName, 76, 187, 20);
                                    font2.setFrameSet(0);
                                    screenGraphics.setColor(0x98A5A5);
                                    screenGraphics.drawLine(71, 197, 135, 197);
                                    String rankLine = findString(1, 38) + " " + rankForPoints(rankingPoints);
                                    font2.drawText(screenGraphics, rankLine, 76, 200, 20);
                                    screenGraphics.drawLine(71, 210, 135, 210);
                                    String weekLine = findString(1, 39) + " " + (careerWeek + 1);
                                    font2.drawText(screenGraphics, weekLine, 76, 213, 20);
                                } else {
                                    int fighter = slotIds[playerSlot];
                                    drawPortrait(currentMenu, 35, 184);
                                    font2.setFrameSet(1);
                                    font2.drawText(screenGraphics, fighterNames[fighter], 94, 206, 20);
                                    screenGraphics.setColor(0x98A5A5);
                                    screenGraphics.drawLine(85, 216, 149, 216);
                                    font2.setFrameSet(0);
                                    int diff;
                                    String progressLine;
                                    // diff = totalRounds - roundsWon. 0 picks string 241, 1 to 3 pick 161,
                                    // 160 or 159, and larger values join a prefix with string 238:
                                    // the number roundsWon + 1 when above 4, else string roundsWon + 234
                                    // and a space; e.g. roundsWon 2 gives string 236, a space and
                                    // string 238. A negative diff falls into the second branch and
                                    // gives ids above 161.
                                    if ((diff = totalRounds - roundsWon) == 0) {
                                        progressLine = findString(1, 241);
                                    } else if (diff <= 3) {
                                        progressLine = findString(1, 161 - (diff - 1));
                                    } else {
                                        progressLine = (roundsWon + 1 > 4 ? String.valueOf(roundsWon + 1) : findString(1, roundsWon + 234) + " ") + findString(1, 238);
                                    }
                                    font2.drawText(screenGraphics, progressLine, 94, 219, 20);
                                }
                            } else {
                                // Without a record the panel shows string 37 in upper case.
                                String noRecordText = findString(1, 37);
                                textFont.drawWrappedText(screenGraphics, noRecordText.toUpperCase(), 120, 195, 172, 17);
                            }
                        }
                        needsRedraw = false;
                    }
                    // Buttons are centred using frame 7's size and stacked from y 106 with 4
                    // pixels between; e.g. width 180 gives left (240 - 180) >> 1 = 30 and a second
                    // button at y 106 + height + 4.
                    int itemWidth = barRenderer.getFrameWidth(7);
                    int itemHeight = barRenderer.getFrameHeight(7);
                    int w2 = 240 - itemWidth;
                    int left = w2 >> 1;
                    for (int item = 0; item < currentItems.length; item++) {
                        // Hovering a button selects it, and a tap injects 327712 (0x50020), the
                        // confirm bits, for the next input pass.
                        if (isPointerIn(left, 106 + (itemHeight + 4) * item, itemWidth, itemHeight)) {
                            selectedItem = item;
                        }
                        if (isReleasedIn(left, 106 + (itemHeight + 4) * item, itemWidth, itemHeight)) {
                            keyState = 327712;
                        }
                        drawEffect(left, 106 + (itemHeight + 4) * item, item == selectedItem);
                    }
                    // Labels are drawn for the first two entries only, each centred vertically in
                    // its button with anchor 3.
                    smallFont.drawText(screenGraphics, findString(1, currentItems[0]), 120, 106 + (itemHeight >> 1), 3);
                    smallFont.drawText(screenGraphics, findString(1, currentItems[1]), 120, 106 + (itemHeight >> 1) + 4 + itemHeight, 3);
                }
                break;
            case 27:
                drawTutorialPage();
                break;
            case 28:
                drawInfoScreen();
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
    private static void handleMenuScreenInput() {
        switch (screenId) {
            case 1:
            case 51:
                // Hovering a visible row selects it; tapping injects the confirm bits 0x50020,
                // which the confirm test further down picks up in this same call when the
                // countdown is idle.
                for (int i = 0; i <= 5; i++) {
                    if (isPointerIn(80, 102 + i * 25, 173, 25)) {
                        selectedItem = i + firstRow;
                        needsRedraw = true;
                    }
                    if (isReleasedIn(80, 102 + i * 25, 173, 25)) {
                        keyState = 327712;
                        needsRedraw = true;
                    }
                }

                if (screenId == 51) {
                    if ((keyState & 0x20000) != 0) {
                        redrawBackground();
                        closeSubMenu();
                        break;
                    }
                    if ((keyState & 0x40000) != 0) {
                        GloftWI08.exit();
                        break;
                    }
                } else if (confirmCountdown < 0) {
                    // Stepping back from 0 wraps to the last entry and shows the last six; e.g.
                    // with 10 entries firstRow becomes 4 and selectedItem 9. Moving above the window
                    // scrolls it up by one.
                    if ((keyState & 0x4004) != 0 || isPointerIn(118, 72, 51, 26)) {
                        if (--selectedItem < 0) {
                            firstRow = currentItems.length - 6;
                            selectedItem = currentItems.length - 1;
                        } else if (selectedItem < firstRow) {
                            firstRow--;
                        }
                        resetScrollPositions();
                        break;
                    }
                    // Stepping past the last entry wraps to 0 with the window reset to the top;
                    // moving below the window scrolls it down by one.
                    if ((keyState & 0x8100) != 0 || isPointerIn(118, 262, 51, 26)) {
                        if (++selectedItem > currentItems.length - 1) {
                            selectedItem = 0;
                            firstRow = 0;
                        } else if (selectedItem >= firstRow + 6) {
                            firstRow++;
                        }
                        resetScrollPositions();
                        break;
                    }
                    // Confirm only starts the highlight animation; the entry is acted upon on a
                    // later call once confirmCountdown has counted down to 0.
                    if ((keyState & 0x50020) != 0) {
                        confirmCountdown = barRenderer.getRecordCount(11) - 1;
                        break;
                    }
                } else if (confirmCountdown == 0) {
                    // Countdown finished: gameType keeps the chosen id, then each id maps to its
                    // own screen change; 245 and 246 also set the countdown back to idle.
                    gameType = currentItems[selectedItem];
                    switch (currentItems[selectedItem]) {
                        case 245:
                            replaceScreen(58);
                            confirmCountdown = -1;
                            break;
                        case 246:
                            replaceScreen(59);
                            confirmCountdown = -1;
                            break;
                        case 4:
                        case 8:
                            resetGameOptions();
                            playerOneId = randomInRange(gameOptions[0] < 2 ? 0 : 12, (gameOptions[0] < 2 ? 10 : 8) - 1);
                            // playerTwoId is drawn again until it differs from playerOneId, so the two
                            // picks are always distinct when the loop ends.
                            while ((playerTwoId = randomInRange(gameOptions[0] < 2 ? 0 : 12, (gameOptions[0] < 2 ? 10 : 8) - 1)) == playerOneId) {}
                            prepareGameScreen();
                            break;
                        case 5:
                            createSelectionSprites();
                            openSubMenu(7);
                            pushScreen(51);
                            break;
                        case 6:
                            currentMenu = createPanel();
                            openSubMenu(11);
                            pushScreen(53);
                            break;
                        case 7:
                            openSubMenu(11);
                            pushScreen(20);
                            break;
                        case 9:
                            pushScreen(30);
                            break;
                        case 10:
                            openSubMenu(12);
                            pushScreen(10);
                            break;
                        case 11:
                            createSelectionSprites();
                            openSubMenu(2);
                            pushScreen(8);
                            break;
                        case 12:
                            openSubMenu(4);
                            break;
                        case 13:
                            pushScreen(9);
                            break;
                        case 14:
                            toGrayscale();
                            openSubMenu(51);
                            break;
                    }
                } else {
                    // Still counting: one step per call, with a redraw flagged so the next paint
                    // advances the highlight frame.
                    confirmCountdown--;
                    needsRedraw = true;
                }
                break;
            case 2:
                for (int i = 0; i <= currentItems.length - 1; i++) {
                    if (isPointerIn(8, 119 + i * 22, 229, 22)) {
                        selectedItem = i;
                        needsRedraw = true;
                    }
                    // A tap raises that row's value and wraps to 0 past the last choice; e.g. with
                    // 3 choices, 2 becomes 0. For row 0, value 0 starts sound 0 and any other
                    // value stops the current sound.
                    if (isReleasedIn(8, 119 + i * 22, 229, 22)) {
                        int v;
                        if ((v = savedOptions[i]) + 1 >= settingsOptions[i].length) {
                            savedOptions[i] = 0;
                        } else {
                            savedOptions[i] = v + 1;
                        }
                        if (i == 0) {
                            if (savedOptions[0] == 0) {
                                playSound(0, false);
                            } else {
                                stopCurrentSound();
                            }
                        }
                        if (selectedItem == 0) {
                            if (savedOptions[0] == 0) {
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
                    if ((j = savedOptions[selectedItem]) - 1 < 0) {
                        savedOptions[selectedItem] = settingsOptions[selectedItem].length - 1;
                    } else {
                        savedOptions[selectedItem] = j - 1;
                    }
                    if (selectedItem == 0) {
                        if (savedOptions[0] == 0) {
                            playSound(0, false);
                        } else {
                            stopCurrentSound();
                        }
                    }
                } else {
                    if ((keyState & 0x2040) != 0) {
                        int j2;
                        if ((j2 = savedOptions[selectedItem]) + 1 >= settingsOptions[selectedItem].length) {
                            savedOptions[selectedItem] = 0;
                        } else {
                            savedOptions[selectedItem] = j2 + 1;
                        }
                        if (selectedItem == 0) {
                            if (savedOptions[0] == 0) {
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
                        saveLoad(true, 2);
                        closeSubMenu();
                        popScreen();
                        break;
                    }
                }
                break;
            case 4:
            case 27:
            case 28:
                handleMenuKeys();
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
                        // The mode byte is drillModeItems[selectedItem] - 17; e.g. an offset of 19
                        // gives mode 2.
                        GameScreen2.setMode((byte) ((i = drillModeItems[selectedItem]) - 17));
                        openSubMenu(6);
                        pushScreen(31);
                        break;
                    }
                    if (screenId == 6) {
                        GameScreen2.setLevel((byte) selectedItem);
                        pushScreen(43);
                        stopCurrentSound();
                        break;
                    }
                    break;
                }
                if ((keyState & 0x20000) != 0) {
                    closeSubMenu();
                    popScreen();
                    break;
                }
                break;
            case 11:
            case 61:
            case 62:
                int dest = gameType != 6 ? 3 : 6;
                if (screenId == 62) {
                    // Either side key toggles gameOptions[0] between 0 and 2; confirm moves on to
                    // screen 61.
                    if ((keyState & 0x1010) != 0 || (keyState & 0x2040) != 0) {
                        if (gameOptions[0] < 2) {
                            gameOptions[0] = 2;
                        } else {
                            gameOptions[0] = 0;
                        }
                        break;
                    }
                    if ((keyState & 0x20000) != 0) {
                        redrawBackground();
                        closeSubMenu();
                        break;
                    }
                    if ((keyState & 0x50020) != 0) {
                        openSubMenu(61);
                        break;
                    }
                } else if (screenId == 61) {
                    if ((keyState & 0x20000) != 0) {
                        if (dest == 3) {
                            redrawBackground();
                        }
                        closeSubMenu();
                        break;
                    }
                    // Confirm on screen 61 clears saved records: record dest, plus 4 and 5 for
                    // dest 3 or record 7 for dest 6. Dest 3 then opens screen 37, while dest 6
                    // pops a second screen, shows the intro and opens screen 9 with a new panel.
                    if ((keyState & 0x50020) != 0) {
                        labelsReady = false;
                        resetRecord(dest);
                        if (dest == 3) {
                            resetRecord(4);
                            resetRecord(5);
                        } else {
                            resetRecord(7);
                        }
                        closeSubMenu();
                        if (dest == 3) {
                            careerMode = true;
                            pushScreen(21);
                            openSubMenu(37);
                        } else {
                            closeSubMenu();
                            clearBracketScores();
                            currentMenu = createPanel();
                            openSubMenu(9);
                            pushScreen(54);
                        }
                        redrawBackground();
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
                    // selection preset from gameOptions[0].
                    if (selectedItem == 0) {
                        toGrayscale();
                        if (dest == 3) {
                            if (labelsReady) {
                                openSubMenu(61);
                                break;
                            }
                            redrawBackground();
                            careerMode = true;
                            pushScreen(21);
                            openSubMenu(37);
                            break;
                        }
                        openSubMenu(62);
                        selectedItem = gameOptions[0] >= 2 ? 1 : 0;
                        break;
                    }
                    // Other rows act only when a record exists: dest 3 loads record 4 if it is
                    // valid and resumes, or else replaces the top screen with 23; dest 6 goes
                    // through onConfirm(false).
                    if (labelsReady) {
                        if (dest == 3) {
                            careerMode = true;
                            playerOneId = (gameOptions[0] >= 2 ? 20 : 10) + 1;
                            if (checkRecord(4)) {
                                saveLoad(false, 4);
                                syncCharacterData();
                                sortItems();
                                advanceStep(false);
                                break;
                            }
                            replaceScreen(23);
                            break;
                        }
                        onConfirm(false);
                        break;
                    }
                } else if ((keyState & 0x20000) != 0) {
                    // Leaving screen 11 resets and clears the round state before popping, so a
                    // later visit starts from clean round data.
                    resetState();
                    clearBracketScores();
                    closeSubMenu();
                    popScreen();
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
        boldFont.setFrameSet(selected ? 0 : 1);
        boldFont.drawFrame(screenGraphics, 14, left, top, 0);
        if (selected) {
            boldFont.drawFrame(screenGraphics, 13, left, top, 0);
        }
        SpriteFont f;
        (f = smallFont).setFrameSet(0);
        String title;
        if ((title = findString(1, titleId)) != null) {
            f.setFrameSet(0);
            f.drawText(screenGraphics, title, x + 5 * 4, y + 3 + 1, 20);
        }
        if (options != null) {
            int arrowWidth = arrowSet.getFrameWidth(45);
            int requiredWidth;
            // minWidth grows to fit the value text plus both arrows and 4 pixels; e.g. text 40
            // wide and arrows 8 wide need 60, and the arrow pair then starts at 220 - 60 = 160.
            if (minWidth < (requiredWidth = textFont.getStringWidth(options[index]) + arrowWidth * 2 + 4)) {
                minWidth = requiredWidth;
            }
            if (!singleOption) {
                drawSpritePair(arrowLeft, arrowRight, 220 - minWidth, y + 8, minWidth, selected);
            }
            textFont.setFrameSet(0);
            // Anchor 24 right-aligns the upper-cased value so it ends just left of the right
            // arrow.
            textFont.drawText(screenGraphics, options[index].toUpperCase(), 220 - arrowWidth - 2, y + 3 + 1 + 2, 24);
        }
        // Reset the colour index to 0 so later draws with boldFont are not left in the unselected
        // colour.
        boldFont.setFrameSet(0);
    }

   /**
    * Rows start at y 54 and step 21 pixels; a press on a row selects it, a release cycles its
    * option, and the selected row's help text scrolls in a strip at the bottom.
    */
   private static void drawSettingsMenu() {
      drawScreenWithBackground(findString(1, 109), 2, 1);
      backdrop.drawFrame(screenGraphics, 2, 60, 185, 0);
      dialogSheets[quickMatchOptions[4]].drawFrame(screenGraphics, 0, 60, 196, 0);
      int rowY = 54;

      for(int item = 0; item < currentItems.length; ++item) {
         // The hit box starts 5 pixels above the row's y plus the row index and is 229 by 18
         // pixels.
         if (isPointerIn(8, rowY + item - 5, 229, 18)) {
            System.out.println("PoPr");
            System.out.println("STARTY + i  : " + (rowY + item));
            selectedItem = item;
         }

         if (isReleasedIn(8, rowY + item - 5, 229, 18)) {
            System.out.println("PoRe");
            // Cycles forward through the row's labels; with 3 labels, index 2 becomes 3, which is
            // not below 3, so it goes back to 0.
            int next = quickMatchOptions[item];
            ++next;
            // wrap around to the first option
            if (next >= optionLabels[item].length) {
               quickMatchOptions[item] = 0;
            } else {
               quickMatchOptions[item] = next;
            }
         }

         // labelsTable may be shorter than menuItems, so later rows get null labels instead of
         // reading past its end.
         drawMenuItem(currentItems[item], item < optionLabels.length ? optionLabels[item] : null, -1, rowY, 221, rowWidths[item], quickMatchOptions[item], selectedItem == item, indexOfValue(null, item) >= 0);
         rowY += 21;
      }

      // Translucent 240 by 14 strip behind the scrolling text drawn at y 316.
      fillAlphaRect(screenGraphics, 3350455, 0, 311, 240, 14, 70);
      drawScrollingText(textFont, findString(1, currentItems[selectedItem]), 240, 316, 0, 4);
   }

   /**
    * Creates the four sprites the pick and matchup screens draw, shows the preview for team 0
    * and clears the pick history. The quick match then pushes screen 52; screen 54 is itself the
    * pick screen, so that the pick there builds the tour.
    */
   private static void initTeamSelection() {
      currentMenu = createPanel();
      currentMenu2 = createPanel();
      cancelWidget = createPanel();
      bottomPanel = createPanel();
      buttonSprite.setPaletteColors(buildIconRow(0), 0, null);

      for(int slot = 0; slot < 4; ++slot) {
         picks[slot] = -1;
      }
   }

   /**
    * Draws only while fewer than four picks exist; with current[0] = 2 and selectedItem 3 the
    * shown team is 3 + 12 = 15.
    */
   private static void drawTeamSelection() {
      if (pickCount < 4) {
         int team = selectedItem + (gameOptions[0] >= 2 ? 12 : 0);
         if (needsRedraw) {
            drawScreenWithBackground(findString(1, 30), 2, 1);
            int titleId = 31;
            // Title 32 shows when the state is active with one pick, title 33 when it is inactive
            // with one pick or active with two or more, and title 31 in every other case.
            if (!isSecondaryMode() && pickCount == 1) {
               titleId = 33;
            } else if (isSecondaryMode() && pickCount == 1) {
               titleId = 32;
            } else if (isSecondaryMode() && pickCount > 1) {
               titleId = 33;
            }

            boldFont.drawFrame(screenGraphics, 0, 0, 35, 0);
            smallFont.drawText(screenGraphics, findString(1, titleId), 120, 38, 1);
            if (!isSecondaryMode()) {
               drawLegend(90, 147);
               if (pickedIds[0] != -1) {
                  drawShapes(90, 147, baseStats[team], pickedIds[0] == team ? null : baseStats[pickedIds[0]]);
               }

               drawShapes(90, 147, baseStats[team], null);
            }

            needsRedraw = false;
         }

         // Draws a card for every slot up to and including the one being picked; a slot still at
         // -1 shows the highlighted team, so its card follows the cursor.
         for(int pick = 0; pick <= pickCount; ++pick) {
            if (pick == 0) {
               currentMenu.sheet.setFrameSet(0);
               drawPlayerCard(currentMenu, pickedIds[pick] == -1 ? team : pickedIds[pick], isSecondaryMode() ? 83 : 70, isSecondaryMode() ? 82 : 71, !isSecondaryMode(), false, true);
            } else if (pick == 1) {
               if (isSecondaryMode()) {
                  drawPlayerCard(currentMenu2, pickedIds[pick] == -1 ? team : pickedIds[pick], 115, 109, false, true, true);
               } else {
                  currentMenu2.sheet.setFrameSet(1);
                  drawPlayerCard(currentMenu2, pickedIds[pick] == -1 ? team : pickedIds[pick], 70, 257, true, true, true);
               }
            } else if (pick == 2) {
               drawPlayerCard(null, pickedIds[pick] == -1 ? team : pickedIds[pick], 83, 210, false, true, true);
            } else if (pick == 3) {
               drawPlayerCard(null, pickedIds[pick] == -1 ? team : pickedIds[pick], 115, 237, false, true, true);
            }
         }

         arrowSet.setFrameSet(1);

         // Teams in the eight visible rows that are neither picked nor highlighted are drawn with
         // palette 1.
         for(int row = 0; row < 8; ++row) {
            if (!containsValue(row + firstRow + (gameOptions[0] >= 2 ? 12 : 0), pickedIds) && selectedItem != row + firstRow) {
               arrowSet.drawFrame(screenGraphics, row + firstRow + (gameOptions[0] >= 2 ? 12 : 0), 16, 76 + row * 28, 0);
            }
         }

         arrowSet.setFrameSet(0);

         // A picked team is drawn only if its row, its id minus firstRow and the roster offset, is 0
         // to 7; frame 9 marks slot 0, and slot 1 too when the state is active, while frame 11
         // marks the other slots.
         for(int pick = 0; pick < pickedIds.length; ++pick) {
            int row;
            if ((row = pickedIds[pick] - firstRow - (gameOptions[0] >= 2 ? 12 : 0)) >= 0 && row < 8) {
               if (pick != 0 && (!isSecondaryMode() || pick != 1)) {
                  cursorSprite.drawFrame(screenGraphics, 11, 14, 74 + row * 28, 0);
               } else {
                  cursorSprite.drawFrame(screenGraphics, 9, 14, 74 + row * 28, 0);
               }

               arrowSet.drawFrame(screenGraphics, pickedIds[pick], 16, 76 + row * 28, 0);
            }
         }

         // The highlighted team is drawn last so it sits above the row frames.
         arrowSet.drawFrame(screenGraphics, team, 16, 76 + (selectedItem - firstRow) * 28, 0);
         // The select cursor shows for slot 0, and for slot 1 when the state is active; every
         // other slot uses the pick cursor.
         if (pickCount != 0 && (pickCount != 1 || !isSecondaryMode())) {
            downArrowSprite.drawAt(14, 74 + (selectedItem - firstRow) * 28);
         } else {
            leftWidget.drawAt(14, 74 + (selectedItem - firstRow) * 28);
         }

         // Up arrow shows when the list is scrolled; the down arrow needs firstRow + 8 below the
         // team count, so with 10 teams plus the bonus team, 11, and firstRow 3 it is hidden.
         if (firstRow > 0) {
            cursorSprite.drawFrame(screenGraphics, 5, 30, 65, 0);
         }

         if (firstRow + 8 < (gameOptions[0] >= 2 ? 8 : 10) + (hasBonus ? 1 : 0)) {
            cursorSprite.drawFrame(screenGraphics, 6, 30, 306, 0);
         }

      }
   }

   /**
    * Draws a team card: name string team + 56, role name and icon, two labelled numbers, a
    * centered title, a row of stars and, when showSprite is set, the sprite inside its frame.
    */
   private static void drawPlayerCard(Animation sprite, int team, int x, int y, boolean showSprite, boolean wide, boolean unused) {
      int spriteX = x;
      int cardX = x + cursorSprite.getFrameWidth(3);
      // The card frame normally starts right of frame 3; a plain card starts at x, and a wide card
      // starts at x with the sprite placed right of frame 4.
      if (!showSprite && !wide) {
         cardX = x;
      } else if (wide) {
         spriteX = x + cursorSprite.getFrameWidth(4);
         cardX = x;
      }

      if (wide) {
         cursorSprite.drawFrame(screenGraphics, 16, cardX, y, 0);
         if (showSprite) {
            cursorSprite.drawFrame(screenGraphics, 17, spriteX, y, 0);
         }
      } else {
         cursorSprite.drawFrame(screenGraphics, 1, spriteX, y, 0);
      }

      cursorSprite.drawFrame(screenGraphics, 4, cardX, y, 0);
      smallFont.setFrameSet(0);
      smallFont.drawText(screenGraphics, findString(1, team + 56), cardX + 3, y + 3, 20);
      textFont.setFrameSet(1);
      textFont.drawText(screenGraphics, countryNames[fighterCountries[team]].toUpperCase(), cardX + 3, y + 16, 20);
      textFont.drawText(screenGraphics, findString(1, 243).toUpperCase(), cardX + 3, y + 27, 20);
      textFont.drawText(screenGraphics, findString(1, 244).toUpperCase(), cardX + 3, y + 40, 20);
      textFont.setFrameSet(1);
      arrowSet.drawFrame(screenGraphics, 22 + fighterCountries[team], cardX + 63, y + 16, 0);
      // Each number is placed right of its measured label; the second label is measured
      // upper-cased and gets 3 extra pixels of padding.
      textFont.drawText(screenGraphics, (shortBuffer[team] + " " + findString(0, 28)).toUpperCase(), cardX + textFont.getStringWidth(findString(1, 243)) + 3 + 1, y + 27, 20);
      textFont.drawText(screenGraphics, (byteBufferC[team] + " " + findString(0, 29)).toUpperCase(), cardX + textFont.getStringWidth(findString(1, 244).toUpperCase()) + 3 + 3, y + 40, 20);
      textFont.drawText(screenGraphics, fighterStyles[team].toUpperCase(), cardX + (cursorSprite.getFrameWidth(4) >> 1), y + 54, 17);

      // Stars are 8 pixels apart from cardX + 18, so 3 stars sit at offsets 18, 26 and 34.
      for(int star = 0; star < fighterStars[team]; ++star) {
         cursorSprite.drawFrame(screenGraphics, 13, cardX + 18 + (star << 3), y + 62, 0);
      }

      if (showSprite) {
         drawPortrait(sprite, spriteX + 10, y + 10);
         ensureSpriteLoaded(sprite);
      }

   }

   /**
    * Compact label with the team name and centered title; nothing is drawn when visible is false.
    */
   private static void drawSlotLabel(int team, int x, int y, boolean visible) {
      if (visible) {
         cursorSprite.drawFrame(screenGraphics, 14, x, y, 0);
         smallFont.setFrameSet(1);
         smallFont.drawText(screenGraphics, findString(1, team + 56), x + 5, y + 3, 20);
         textFont.setFrameSet(1);
         textFont.setFrameSet(1);
         textFont.drawText(screenGraphics, fighterStyles[team].toUpperCase(), x + (cursorSprite.getFrameWidth(4) >> 1), y + 21, 17);
      }

   }

   /**
    * Writes -1, the empty-slot marker, into every entry.
    */
   private static void fillArray(int value, int[] values) {
      for(int i = 0; i < values.length; ++i) {
         values[i] = -1;
      }

   }

   /**
    * Linear search; an empty array gives false.
    */
   private static boolean containsValue(int value, int[] values) {
      for(int i = 0; i < values.length; ++i) {
         if (value == values[i]) {
            return true;
         }
      }

      return false;
   }

   // Skips entries that are already taken, moving in the given direction and turning back at either end.
   private static int findFreeSlot(int index, int base, int count, int[] taken, boolean backwards) {
      // Once a pick exists, index 20 (second roster) or 10 is also treated as taken. Example:
      // taken {3, -1, -1, -1}, base 0, index 3 moving forward gives 4. At either end the index is
      // clamped and the direction reverses.
      while(containsValue(index + base, taken) || pickCount != 0 && index == (gameOptions[0] >= 2 ? 20 : 10)) {
         if (backwards) {
            --index;
            if (index < 0) {
               index = 0;
               backwards = false;
            }
         } else {
            ++index;
            if (index >= count) {
               index = count - 1;
               backwards = true;
            }
         }
      }

      return index;
   }

   private static void handleTeamSelectionInput() {
      // Forces the next draw to repaint the static parts.
      needsRedraw = true;
      System.out.println("MENU_SETPLAYER_ICON_Y : " + 76);

      for(int row = 0; row < 8; ++row) {
         // Tapping a row highlights it, moves forward past taken teams and scrolls down by one if
         // the result falls below the view.
         if (isPointerIn(16, 76 + row * 28, 44, 24)) {
            selectedItem = row + firstRow;
            selectedItem = findFreeSlot(selectedItem, gameOptions[0] >= 2 ? 12 : 0, (gameOptions[0] >= 2 ? 8 : 10) + (hasBonus ? 1 : 0), pickedIds, false);
            if (selectedItem >= 8 + firstRow) {
               ++firstRow;
            }

            buttonSprite.setPaletteColors(buildIconRow(selectedItem + (gameOptions[0] >= 2 ? 12 : 0)), pickCount, null);
            break;
         }
      }

      // Bits 16388 or a tap on the up arrow at (25, 55) move up; bits 33024 or a tap at (25, 296)
      // move down; bits 131072 go back; bits 327712 confirm.
      if ((keyState & 16388) == 0 && !isPointerIn(25, 55, 20, 20)) {
         if ((keyState & 33024) == 0 && !isPointerIn(25, 296, 20, 20)) {
            if ((keyState & 131072) != 0) {
               // Back leaves the screen and clears every pick so the next visit starts empty.
               closeSubMenu();
               popScreen();
               createSelectionSprites();
               resetTeamSelection();
            } else if ((keyState & 327712) != 0) {
               // Stores the team in the current slot, then moves the highlight to the next free
               // team so the same team is not offered again.
               pickedIds[pickCount] = selectedItem + (gameOptions[0] >= 2 ? 12 : 0);
               ++selectedItem;
               if (selectedItem > (gameOptions[0] >= 2 ? 8 : 10) + (hasBonus ? 1 : 0) - 1) {
                  selectedItem = (gameOptions[0] >= 2 ? 8 : 10) + (hasBonus ? 1 : 0) - 1;
               }

               selectedItem = findFreeSlot(selectedItem, gameOptions[0] >= 2 ? 12 : 0, (gameOptions[0] >= 2 ? 8 : 10) + (hasBonus ? 1 : 0), pickedIds, false);
               if (selectedItem >= 8 + firstRow) {
                  ++firstRow;
               }

               // On screen 54, level record levelIndex * 11 feeds setup: byte 4 when the state is
               // active or byte 3 otherwise goes to initPlayers, and bytes 1, 2 and 0 go to
               // current[2], current[3] and current[4]. With levelIndex 2, current[2] gets byte
               // 23.
               if (screenStack[screenTop] == 54) {
                  playerSlot = -1;
                  startCompetition(competitionInfo[currentEvent * 11 + (isSecondaryMode() ? 4 : 3)]);
                  fillSlots(slotCount(roundCount()), pickedIds[0], -1);
                  gameOptions[1] = 1;
                  gameOptions[2] = competitionInfo[currentEvent * 11 + 1];
                  gameOptions[3] = competitionInfo[currentEvent * 11 + 2];
                  gameOptions[4] = competitionInfo[currentEvent * 11];
                  onConfirm(true);
               }

               // Picking ends after two slots when the state is inactive and after four when it is
               // active; the picked ids are copied out before screens 10 and 12 are pushed.
               if (!isSecondaryMode() && pickCount > 0) {
                  playerOneId = pickedIds[0];
                  playerTwoId = pickedIds[1];
                  openSubMenu(10);
                  pushScreen(12);
               } else if (pickCount > 2) {
                  playerOneId = pickedIds[0];
                  teammateOneId = pickedIds[1];
                  playerTwoId = pickedIds[2];
                  teammateTwoId = pickedIds[3];
                  openSubMenu(10);
                  pushScreen(12);
               }

               // Records the raw index, then moves to the next slot; the preview is only updated
               // while a slot remains.
               picks[pickCount] = selectedItem;
               ++pickCount;
               if (pickCount < 4) {
                  buttonSprite.setPaletteColors(buildIconRow(selectedItem + (gameOptions[0] >= 2 ? 12 : 0)), pickCount, null);
               }
            }
         } else {
            // Down: clamp to the last team, skip taken teams forward and scroll by one if the
            // highlight leaves the view.
            ++selectedItem;
            if (selectedItem > (gameOptions[0] >= 2 ? 8 : 10) + (hasBonus ? 1 : 0) - 1) {
               selectedItem = (gameOptions[0] >= 2 ? 8 : 10) + (hasBonus ? 1 : 0) - 1;
            }

            selectedItem = findFreeSlot(selectedItem, gameOptions[0] >= 2 ? 12 : 0, (gameOptions[0] >= 2 ? 8 : 10) + (hasBonus ? 1 : 0), pickedIds, false);
            if (selectedItem >= 8 + firstRow) {
               ++firstRow;
            }

            buttonSprite.setPaletteColors(buildIconRow(selectedItem + (gameOptions[0] >= 2 ? 12 : 0)), pickCount, null);
         }
      } else {
         // Up: clamp to 0, skip taken teams backwards and move the view's top row up to the
         // highlight if it is above it.
         --selectedItem;
         if (selectedItem < 0) {
            selectedItem = 0;
         }

         selectedItem = findFreeSlot(selectedItem, gameOptions[0] >= 2 ? 12 : 0, (gameOptions[0] >= 2 ? 8 : 10) + (hasBonus ? 1 : 0), pickedIds, true);
         if (selectedItem < firstRow) {
            firstRow = selectedItem;
         }

         buttonSprite.setPaletteColors(buildIconRow(selectedItem + (gameOptions[0] >= 2 ? 12 : 0)), pickCount, null);
      }

   }

   /**
    * Clears every pick slot, the slot counter, the highlight and the scroll position.
    */
   private static void resetTeamSelection() {
      fillArray(-1, pickedIds);
      pickCount = 0;
      selectedItem = 0;
      firstRow = 0;
   }

   /**
    * Menu 41 shows only a title taken from the first item; otherwise rows from y 216 are repainted
    * on redraw frames, and a two-team or four-team layout is chosen by whether the state is
    * active.
    */
   private static void drawMatchup() {
      if (screenId == 41) {
         String title = findString(0, currentItems[0]);
         drawScreenWithBackground(null, 6, 5);
         showTitle(title, 189, -1, -1, 95);
         return;
      }

      if (needsRedraw) {
         drawScreenWithBackground(findString(1, 248), 2, 1);
         int rowY = 216;

         for(int item = 0; item < currentItems.length; ++item) {
            drawMenuItem(currentItems[item], item < optionLabels.length ? optionLabels[item] : null, -1, rowY, 221, rowWidths[item], quickMatchOptions[item], false, true);
            rowY += 21;
         }
      }

      // Two-team layout: each picked team gets its sprite in its own palette, 0 or 1, and its
      // icon; the labels are redrawn only on redraw frames.
      if (!isSecondaryMode()) {
         bottomPanel.paint(screenGraphics, 120, 99);
         cursorSprite.drawFrame(screenGraphics, 1, 8, 66, 0);
         currentMenu.sheet.setFrameSet(0);
         drawPortrait(currentMenu, 14, 76);
         ensureSpriteLoaded(currentMenu);
         arrowSet.drawFrame(screenGraphics, playerOneId, 75, 57, 0);
         cursorSprite.drawFrame(screenGraphics, 17, 168, 66, 0);
         cursorSprite.drawFrame(screenGraphics, 16, 168, 66, 0);
         currentMenu2.sheet.setFrameSet(1);
         drawPortrait(currentMenu2, 174, 76);
         ensureSpriteLoaded(currentMenu2);
         arrowSet.drawFrame(screenGraphics, playerTwoId, 121, 112, 0);
         if (needsRedraw) {
            drawSlotLabel(playerOneId, 8, 147, slotLabelsShown);
            drawSlotLabel(playerTwoId, 130, 147, slotLabelsShown);
            needsRedraw = false;
         }
      } else {
         bottomPanel.paint(screenGraphics, 120, 178);
         if (needsRedraw) {
            drawSlotLabel(playerOneId, 3, 82, slotLabelsShown);
            drawSlotLabel(teammateOneId, 3, 122, slotLabelsShown);
            drawSlotLabel(playerTwoId, 139, 82, slotLabelsShown);
            drawSlotLabel(teammateTwoId, 139, 122, slotLabelsShown);
            needsRedraw = false;
         }
      }
   }

   /**
    * 480 is the not-started marker, so both slots restart at their start x on the next scroll.
    */
   private static void resetScrollPositions() {
      labelSlideX[0] = 480;
      labelSlideX[1] = 480;
   }

   /**
    * Scrolls slot 0 from x 240 at y 316, moving 4 pixels per call until the text passes x 0.
    */
   private static boolean drawScrollingText(SpriteFont font, String text, int startX, int y, int endX, int step) {
      return scrollText(font, text, 240, 316, 0, 4, 0);
   }

   // Draws the text moving left by the given step each call; returns true once it has left the area.
   private static boolean scrollText(SpriteFont font, String text, int startX, int y, int endX, int step, int slot) {
      // Upper-cased before drawing and measuring so the width check matches the drawn text.
      text = text.toUpperCase();
      if (labelSlideX[slot] == 480) {
         labelSlideX[slot] = startX;
      }

      font.drawText(screenGraphics, text, labelSlideX[slot], y, 20);
      labelSlideX[slot] -= step;
      // Example: text 100 pixels wide, start 240, step 4, end 0: it is drawn at 240, 236, down to
      // -100, and that 86th call leaves -104, so it resets and returns true.
      if (labelSlideX[slot] + font.getStringWidth(text) < endX) {
         labelSlideX[slot] = 480;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Does nothing when effectSheet is null; the animated sprite is created on first use and reused
    * afterwards, and the still version is frame 37.
    */
   private static void drawEffect(int x, int y, boolean animated) {
      if (barRenderer != null) {
         if (animated) {
            if (exitWidget == null) {
               exitWidget = new Animation(barRenderer, 5, 0);
            }

            exitWidget.drawAt(x, y);
         } else {
            barRenderer.drawFrame(screenGraphics, 37, x, y, 0);
         }
      }

   }

   private static void drawTutorialPage() {
      drawScreenWithBackground(findString(0, 26), 2, -1);
      fillColoredRect(3350455, 45, 60, 150, 53);
      textFont.drawWrappedText(screenGraphics, findString(0, 36 + tutorialPage), 120, 86, 145, 3);
      // Pages 0 and 1 use layouts 0 and 1, and later pages use their index minus one, so page 3
      // uses layout 2; any other layout leaves tokens and marker at 0.
      int layout = tutorialPage >= 2 ? tutorialPage - 1 : tutorialPage;
      int top = 120;
      System.out.println("MARLO MARLO" + layout);
      int height = 119;
      int width = 88;
      int centerX = top;
      // left is 120 - 44 = 76, so the 88 pixel outer box is centered on x 120, the same value as
      // top.
      int left = top - width / 2;
      screenGraphics.setColor(3350455);
      screenGraphics.drawRect(left, top, width, height);
      screenGraphics.drawRect(centerX - 34, top, 68, height);
      screenGraphics.drawRect(centerX - 34, top + 24, 68, height - 48);
      screenGraphics.drawLine(centerX, top + 24, centerX, top + height - 24);
      screenGraphics.drawLine(left, top + height / 2, left + width, top + height / 2);
      int tokenX = 0;
      int tokenY = 0;
      int markerX = 0;
      int markerY = 0;
      switch(layout) {
      case 0:
         tokenX = 120;
         tokenY = 208;
         markerX = 120;
         markerY = 208;
         break;
      case 1:
         tokenX = 120;
         tokenY = 148;
         markerX = 120;
         markerY = 221;
         break;
      case 2:
         tokenX = 103;
         tokenY = 160;
         markerX = 139;
         markerY = 228;
         break;
      default:
         break;
      }

      drawGrid(tokenX, tokenY, layout, -1, 0, 0, 0, true);
      screenGraphics.setColor(16755989);
      // Filled circle of radius 9 centered on the marker, with string 12 centered on it.
      screenGraphics.fillArc(markerX - 9, markerY - 9, 18, 18, 0, 360);
      smallFont.drawText(screenGraphics, findString(0, 12), markerX, markerY, 3);
      smallFont.setFrameSet(4);
      // Page counter such as "2/5", with the font palette put back to 0 afterwards.
      smallFont.drawText(screenGraphics, (tutorialPage + 1) + "/" + tutorialPages, 204, 247, 0);
      smallFont.setFrameSet(0);
      arrowLeft.drawAt(39, 180);
      arrowRight.drawAt(201, 180);
   }

   private static void drawInfoScreen() {
      drawScreenWithBackground(findString(0, 70), 2, -1);
      int top = 55;
      int width = 219;
      int height = 155;
      int alpha = 80;
      // Translucent 219 by 155 panel at alpha 80 behind the two text blocks.
      fillAlphaRect(screenGraphics, 3350455, 13, top, width, height, alpha);
      smallFont.setFrameSet(0);
      // Line spacing is raised by one for these blocks and lowered again after, since smallFont is
      // shared by every other screen.
      smallFont.setLineSpacing(smallFont.getLineSpacing() + 1);
      smallFont.drawWrappedText(screenGraphics, findString(0, 71), 120, 61, 168, 17);
      smallFont.drawWrappedText128(screenGraphics, findString(0, 72), 36, 113, 0);
      smallFont.setLineSpacing(smallFont.getLineSpacing() - 1);
   }

   /**
    * Fills five rows of two columns, home team in column 0 and away team in column 1, for
    * drawStatsTable.
    */
   static void collectMatchStats() {
      if (GameScreen.isDoubles) {
         String prefix = findString(0, 14) + " ";
         labelsTable[0][0] = prefix + findString(0, 12);
         labelsTable[0][1] = prefix + findString(0, 11);
      } else {
         labelsTable[0][0] = GameScreen.playerOne.displayName();
         labelsTable[0][1] = GameScreen.playerTwo.displayName();
      }

      matchStats[0][0] = GameScreen.totalGames(false);
      matchStats[0][1] = GameScreen.totalGames(true);
      // Percentage of stats[1] over stats[0], multiplied before dividing so integer division keeps
      // precision: 7 of 12 gives 700 / 12 = 58. A zero count gives 0.
      if (GameScreen.statCounts[0][0] != 0) {
         matchStats[1][0] = 100 * GameScreen.statCounts[1][0] / GameScreen.statCounts[0][0];
      } else {
         matchStats[1][0] = 0;
      }

      if (GameScreen.statCounts[0][1] != 0) {
         matchStats[1][1] = 100 * GameScreen.statCounts[1][1] / GameScreen.statCounts[0][1];
      } else {
         matchStats[1][1] = 0;
      }

      matchStats[2][0] = GameScreen.statCounts[2][0] + GameScreen.statCounts[6][0];
      matchStats[2][1] = GameScreen.statCounts[2][1] + GameScreen.statCounts[6][1];
      matchStats[3][0] = GameScreen.statCounts[8][0];
      matchStats[3][1] = GameScreen.statCounts[8][1];
      matchStats[4][0] = GameScreen.totalPoints(false);
      matchStats[4][1] = GameScreen.totalPoints(true);
   }

   /**
    * A negative value prints as "-". The left bar ends at x 94 and the right one starts at x 145,
    * each with a 23-pixel value box at x 95 or 122.
    */
   private static void drawStatRow(String label, int value, int color, int y, boolean rightSide) {
      String valueText = String.valueOf(value);
      if (value < 0) {
         valueText = "-";
      }

      int barWidth = menuTitleSprite.getFrameWidth(0);
      menuTitleSprite.setFrameSet(1);
      if (rightSide) {
         menuTitleSprite.drawFrame(screenGraphics, 0, 145, y, 0);
      } else {
         menuTitleSprite.drawFrame(screenGraphics, 0, 94 - barWidth, y, 0);
      }

      int barHeight = menuTitleSprite.getFrameHeight(0);
      if (rightSide) {
         fillAlphaRect(screenGraphics, color, 122, y, 23, barHeight, 100);
      } else {
         fillAlphaRect(screenGraphics, color, 95, y, 23, barHeight, 100);
      }

      if (rightSide) {
         // Anchor 6 is LEFT | VCENTER, 10 is RIGHT | VCENTER and 3 centers both ways; labels sit
         // outside the bars and the value sits in its box.
         textFont.drawText(screenGraphics, label, 147, y + (barHeight >> 1), 6);
         // Only white rows use font palette 2 for the value; the palette always goes back to 0
         // after.
         if (color == 16777215) {
            textFont.setFrameSet(2);
         }

         textFont.drawText(screenGraphics, valueText, 134, y + (barHeight >> 1), 3);
         textFont.setFrameSet(0);
      } else {
         textFont.drawText(screenGraphics, label, 93, y + (barHeight >> 1), 10);
         if (color == 16777215) {
            textFont.setFrameSet(2);
         }

         textFont.drawText(screenGraphics, valueText, 106, y + (barHeight >> 1), 3);
         textFont.setFrameSet(0);
      }

   }

   /**
    * Rows start at y 103 and are one bar height plus 3 pixels apart, so a 14-pixel bar puts them
    * at 103, 120, 137, 154 and 171; only row 0 is white.
    */
   static void drawStatsTable() {
      collectMatchStats();

      for(int row = 0; row < 5; ++row) {
         int color = row == 0 ? 16777215 : 3554362;
         int y = 103 + row * (menuTitleSprite.getFrameHeight(0) + 3);
         drawStatRow(labelsTable[row][0], matchStats[row][0], color, y, false);
         drawStatRow(labelsTable[row][1], matchStats[row][1], color, y, true);
      }

   }

   /**
    * Highlighted buttons use bar palette 2 plus frame 1 offset by (-1, -3); others use palette 1.
    */
   private static void drawScoreButton(int x, int y, int width, int height, String label, boolean highlighted, int score) {
      if (highlighted) {
         menuTitleSprite.setFrameSet(2);
         menuTitleSprite.drawFrame(screenGraphics, 0, x, y, 0);
         menuTitleSprite.drawFrame(screenGraphics, 1, x - 1, y - 3, 0);
         smallFont.setFrameSet(0);
      } else {
         menuTitleSprite.setFrameSet(1);
         menuTitleSprite.drawFrame(screenGraphics, 0, x, y, 0);
         smallFont.setFrameSet(1);
      }

      int centerX = x + width / 2;
      int centerY = y + height / 2;
      // -2 draws only the centered label
      if (score == -2) {
         smallFont.drawText(screenGraphics, label, centerX, centerY, 3);
      } else {
         int labelX = x + 13;
         int pairX = x + 46;
         int pairY = y + 1;
         drawSpritePair(currentMenu, currentMenu2, pairX + 17, pairY + 5, 59, highlighted);
         int scoreX = pairX + 47;
         int scoreY = centerY;
         int placeholderId = savedOptions[0] == 0 ? 18 : 19;
         String scoreText = String.valueOf(score);
         if (score == -1) {
            scoreText = findString(0, placeholderId);
         }

         textFont.setFrameSet(0);
         textFont.drawText(screenGraphics, scoreText, scoreX, scoreY, 3);
         if (score == -1) {
            smallFont.drawText(screenGraphics, label, labelX, centerY, 6);
         } else {
            textFont.drawText(screenGraphics, label, labelX, centerY, 6);
         }
      }

   }

    private static void drawMenu(int x, int y, int textGroup) {
        if (currentItems != null && currentItems.length != 0) {
            int width = menuTitleSprite.getFrameWidth(0);
            int height = menuTitleSprite.getFrameHeight(0);
            int step = height + 1;
            if (x == -1) {
                // The shift binds looser than the minus, so this centres the column on a 240-pixel
                // width: a width of 100 gives x = 70.
                x = 240 - width >> 1;
            }
            // menu item 3 toggles the sound on and off
            if (((keyState & 0x3050) != 0 || currentItems[selectedItem] == 3 && isReleasedIn(x, y + step * selectedItem, width, height)) && currentItems != null && currentItems[selectedItem] == 3) {
                // The flag is flipped before playSound is called, because playSound refuses to
                // play while menuState[0] is non-zero.
                savedOptions[0] = savedOptions[0] == 0 ? 1 : 0;
                if (savedOptions[0] == 0) {
                    playSound(13, false);
                } else {
                    stopCurrentSound();
                }
            }
            for (int index = 0; index < currentItems.length; index++) {
                int item = currentItems[index];
                // Items are stacked step = height + 1 pixels apart, so item i's hit box starts at
                // y + step * i.
                if (isPointerIn(x, y + step * index, width, height)) {
                    selectedItem = index;
                    needsRedraw = true;
                }
                if (isReleasedIn(x, y + step * index, width, height)) {
                    // 327712 is 0x50020, the mask handleMenuKeys tests to activate the selected
                    // item, so a tap behaves like that key press.
                    keyState = 327712;
                    needsRedraw = true;
                }
                // Buttons are drawn only once menuTouched has been set.
                if (needsRedraw) {
                    drawScoreButton(x, y + step * index, width, height, findString(textGroup, item), selectedItem == index, item == 3 ? -1 : -2);
                }
            }
        }
    }

    private static void handleMenuKeys() {
        if (currentItems != null) {
            if ((keyState & 0x8100) != 0) {
                // Selection wraps around: with 3 items, moving down from index 2 returns to 0, and
                // moving up from 0 goes to 2.
                if (++selectedItem >= currentItems.length) {
                    selectedItem = 0;
                }
            } else if ((keyState & 0x4004) != 0) {
                if (--selectedItem < 0) {
                    selectedItem = currentItems.length - 1;
                }
            } else if ((keyState & 0x50020) != 0) {
                // Activation is looked up by the item's id, not its position, and each branch
                // returns so that nothing else is handled in the same frame.
                switch (currentItems[selectedItem]) {
                    case 1:
                        closeSubMenu();
                        popScreen();
                        return;
                    case 2:
                    case 61:
                        openSubMenu(21);
                        return;
                    case 4:
                        openSubMenu(22);
                        return;
                    case 5:
                        openSubMenu(24);
                        return;
                    case 26:
                        openSubMenu(27);
                        return;
                    case 60:
                        openSubMenu(30);
                        return;
                    case 70:
                        openSubMenu(28);
                        return;
                    case 86:
                        openSubMenu(23);
                        return;
                    default:
                        break;
                }
            }
        }
        // menu 27 pages left and right through its entries
        if (screenId == 27) {
            // The left tap box or a 0x1010 key moves back one page and takes priority; otherwise
            // the right box or a 0x2040 key moves forward one page.
            if ((keyState & 0x1010) == 0 && !isReleasedIn(19, 155, 50, 50)) {
                if ((keyState & 0x2040) != 0 || isReleasedIn(171, 155, 50, 50)) {
                    tutorialPage++;
                }
            } else {
                tutorialPage--;
            }
            // Wraps the index into range: with pageCount 4, a pageIndex of -1 becomes (4 - 1) % 4
            // = 3. pageCount must be non-zero.
            tutorialPage = (tutorialPages + tutorialPage) % tutorialPages;
        }
        // On 0x20000, menu 25 resets the mode and leaves. Menus 20, 26 and 29 also resume the game
        // and its music. Every other menu just closes.
        if ((keyState & 0x20000) != 0) {
            if (screenId == 25) {
                saveLoad(true, 3);
                quitToMainMenu();
                return;
            }
            if (screenId != 20 && screenId != 26 && screenId != 29) {
                closeSubMenu();
                return;
            }
            popScreen();
            closeSubMenu();
            resumeMusic();
            return;
        }
        if ((keyState & 0x40000) != 0) {
            switch (screenId) {
                case 21:
                    {
                        resetKeys();
                        // Looks up the state stored for the entry that was chosen one level up the
                        // menu stack; a state of 2 sends the player straight to the main menu.
                        if (getMenuItems(historyDepth < 1 ? -1 : historyScreens[historyDepth - 1])[historyDepth < 1 ? -1 : historyItems[historyDepth - 1]] == 2) {
                            quitToMainMenu();
                            return;
                        }
                        if (GameScreen.gameMode != 16) {
                            // Outside Game.state 16, menu 25 opens instead, and its own 0x40000
                            // branch later calls quitToMainMenu.
                            openSubMenu(25);
                            return;
                        }
                        leaveLevel(true, false);
                        saveLoad(true, 3);
                        GameScreen2.resetRound();
                        resetNavigation();
                        return;
                    }
                case 24:
                    stopCurrentSound();
                    GloftWI08.exit();
                    return;
                case 25:
                    quitToMainMenu();
                    return;
                case 30:
                    // Stops the music, resets the game, releases screens 4 and 5, then empties the
                    // menu stack before pushing menu 26, so that menu 26 ends up alone on the
                    // stack.
                    stopCurrentSound();
                    roundResult = -1;
                    pointsPending = calcRewardAmount();
                    reloadMap = false;
                    GameScreen.releaseResources();
                    resetRecord(4);
                    resetRecord(5);
                    resetNavigation();
                    startLoading(26);
                    break;
                default:
                    break;
            }
        }
    }

    private static void quitToMainMenu() {
        // Sound is stopped before the game and world are reset, so no player keeps running while
        // the main menu screen is shown.
        stopCurrentSound();
        GameScreen.releaseResources();
        GameScreen2.resetRound();
        replaceScreen(4);
    }

    // picks the content type from the data's header: RIFF is wav, #!AMR is amr, else midi
    private static Player createPlayer(byte[] data) {
        if (data == null) {
            return null;
        }
        // Data shorter than the header being checked throws inside the try, so it yields null just
        // as a failed Manager.createPlayer does.
        try {
            String type = "audio/midi";
            if (data[0] == 82 && data[1] == 73 && data[2] == 70 && data[3] == 70) {
                type = "audio/x-wav";
            } else if (data[0] == 35 && data[1] == 33 && data[2] == 65 && data[3] == 77 && data[4] == 82) {
                type = "audio/amr";
            }
            return Manager.createPlayer(new ByteArrayInputStream(data), type);
        } catch (Exception e) {
            return null;
        }
    }

    private static void freeSound(int id) {
        if (id < 0) {
            return;
        }
        if (id > -1 && players != null && players[id] != null) {
            try {
                players[id].deallocate();
                players[id].close();
                players[id] = null;
            } catch (Exception e) {}
            players[id] = null;
        }
        // With its bytes dropped, a later playSound for this id gets null from createPlayer and
        // returns without playing.
        soundBytes[id] = null;
    }

    private static void pauseMusic() {
        if (isSoundPlaying(playingIndex) && (playingIndex <= 3 || playingIndex >= -1)) {
            // Remembers the music so that resumeMusic can start it again after the menu closes.
            pausedSound = playingIndex;
        }
        stopCurrentSound();
    }

    private static void resumeMusic() {
        // If nothing was paused, pausedSound is -1 and playSound ignores it; resetting it
        // afterwards keeps a second resume from replaying the same sound.
        playSound(pausedSound, false);
        pausedSound = -1;
    }

    static void stopSound(int id) {
        // The slot is nulled both on success and on failure, so the next playSound for this id
        // always builds a fresh Player from soundData.
        if (id > -1 && players != null && players[id] != null) {
            try {
                players[id].stop();
                players[id].deallocate();
                players[id].deallocate();
                players[id].close();
                players[id] = null;
                return;
            } catch (Exception e) {
                new StringBuffer().append("STOP SOUND ").append(id).append(" FAIL").toString();
                players[id].close();
                players[id] = null;
                return;
            }
        }
    }

    static void stopCurrentSound() {
        // While soundsLoaded is false this does nothing, and playingIndex keeps its value.
        if (!soundsLoaded) {
            return;
        }
        stopSound(playingIndex);
        playingIndex = -1;
    }

    // 400 is Player.STARTED
    private static boolean isSoundPlaying(int id) {
        // Returns false for a negative id, an empty slot, or a player whose state cannot be read.
        if (id > -1 && players != null && players[id] != null) {
            try {
                if (players[id].getState() != 400) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    static void playSound(int id, boolean restart) {
        if (id >= 0 && savedOptions[0] == 0) {
            int playing = playingIndex;
            // Ids below 3 that are already started are left running rather than rewound.
            if (id < 3 && playing == id) {
                try {
                    if (players[playing].getState() == 400) {
                        return;
                    }
                } catch (Exception e) {}
            }
            // a sound only interrupts one of no higher priority unless that one has stopped
            if (playing < 0) {
                restart = true;
            } else if (soundPriorities[playing] > soundPriorities[id]) {
                restart = true;
            } else {
                try {
                    if (players[playing] == null || players[playing].getState() != 400) {
                        restart = true;
                    }
                } catch (Exception e) {
                    restart = true;
                }
            }
            // The same id keeps its Player and is just rewound below, so only a different sound is
            // stopped.
            if (playing >= 0 && restart && playing != id) {
                stopSound(playing);
            }
            try {
                if (restart) {
                    if (playing != id) {
                        players[id] = createPlayer(soundBytes[id]);
                        if (players[id] == null) {
                            System.out.println("Sound not created right");
                            return;
                        }
                        // playingIndex changes only after a Player was built, so a failed build
                        // leaves the previous id in place.
                        playingIndex = id;
                        try {
                            // 200 is Player.REALIZED
                            if (players[id].getState() != 200) {
                                players[id].realize();
                            }
                        } catch (Exception e) {
                            players[id].realize();
                        }
                        players[id].prefetch();
                        // Loop counts come from soundLoops, where MMAPI treats -1 as repeating
                        // without end.
                        players[id].setLoopCount(loopCounts[id]);
                    }
                    // Rewinding makes a replay of an existing Player start from the beginning.
                    players[id].setMediaTime(0L);
                    players[id].start();
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }

    static void cancelSound(int id) {
        playSound(-1, false);
    }

    // advances through the key sequence of a cheat; true once it is fully entered
    static boolean checkCheatCode(int cheat) {
        // Call this once per frame. A frame with the next expected mask advances the progress, any
        // other key resets it to 0, and a frame with no keys leaves it unchanged. For a three-step
        // code, three matching frames take the progress to 1, 2 and 3; at 3 it equals the length,
        // so it resets and the cheat is marked active.
        if ((keyState & keyMasks[cheat][maskIndex[cheat]]) != 0) {
            maskIndex[cheat]++;
            if (maskIndex[cheat] == keyMasks[cheat].length) {
                maskIndex[cheat] = 0;
                sequenceDone[cheat] = true;
                return true;
            }
        } else if (keyState != 0) {
            maskIndex[cheat] = 0;
        }
        return false;
    }

    static boolean isCheatActive(int cheat) {
        // Once set, the flag stays true until clearCheat is called; checkCheatCode never clears
        // it.
        return sequenceDone[cheat];
    }

    static void clearCheat(int cheat) {
        sequenceDone[cheat] = false;
    }

    private static void drawPauseMenu() {
        drawScreen(findString(0, 76), 2, -1, null);
        int width = menuTitleSprite.getFrameWidth(0);
        int height = menuTitleSprite.getFrameHeight(0);
        int step = height + 1;
        for (int index = 0; index < currentItems.length; index++) {
            // Buttons start at (52, 109) and sit height + 1 pixels apart, each using the icon at
            // the same index, so pauseItemIcons must be at least as long as menuItems.
            drawScoreButton(52, 109 + step * index, width, height, findString(2, currentItems[index]), selectedItem == index, editedStats[index]);
        }
    }

	// Called by handleState (states 58 and 59) when OnlinePortal.handleKey reports the portal
	// closed: the menu is loaded again through the loading state, which is still in simple mode,
	// and the match-up labels that entering the portal hid are shown again.
	private static void closePortal() {
		slotLabelsShown = true;
		startLoading(5);
	}

	// GameScreen.setProjection(166, ...) needs both values positive for the near baseline (z 30185)
	// to come out at the bottom: its angle counts from a quarter turn back, so 166 is a 76 degree
	// tilt. cos(angle - 90) = sin(angle) and sin(angle - 90). The values are 1.7 fixed point
	// (project adds 64 and shifts right by 7); sine gives 16.16, hence >> 9.
	static int cos(int angle) {
		return sine(angle) >> 9;
	}

	static int sin(int angle) {
		return sine(angle - 90) >> 9;
	}

}
