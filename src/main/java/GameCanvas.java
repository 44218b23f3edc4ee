/*
 * Full-screen MIDP canvas that also runs as the game's worker thread, keeping nearly all menu,
 * text, item, sound and save state in static fields so other code reaches it without an instance.
 * The static initializer fills the fixed lookup tables and sizes the working arrays. The
 * constructor switches to full-screen mode, clears key state, seeds the screen stack with screen
 * 0, starts a thread on this object and then opens the record store. The drawing helpers paint
 * into a 128 by 116 area and are called once per frame until they report completion:
 * updateTransition draws shrinking bars and resizeSlide draws a strip that grows from its edges or
 * its middle.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    private static int selectionColor = 3350455;
    private static int scrollSpeed = 50;
    private static int[] buttonWidths = { 50, 30, 30, 63, 50 };
    /**
     * Shared by reference as listHeights in the static initializer, so writing an element through
     * either name changes both.
     */
    private static int[] buttonHeights = { 60, 60, 30, 30, 70 };
    /**
     * Each labelIds array holds two ids; the first entries of labelIds0 to labelIds5 (265 to 270)
     * are the same six values that make up menuItems11.
     */
    private static int[] labelIds0 = { 265, 273 };
    private static int[] labelIds1 = { 266, 275 };
    private static int[] labelIds2 = { 267, 277 };
    private static int[] labelIds3 = { 268, 279 };
    private static int[] labelIds4 = { 269, 281 };
    private static int[] labelIds5 = { 270, 282 };
    private static int[] labelIds6 = { 271, 285 };
    /**
     * Twenty-two shorts; activeFrameSizes is assigned this same array object, not a copy, so until
     * activeFrameSizes is reassigned, both names read and write the same elements.
     */
    private static short[] frameSizes = { 88, 27, 175, 85, 16, 29, 84, 29, 82, 29, 105, 35, 90, 29, 40, 82, 81, 19, 109, 18, 91,
            23 };
    private static String[] texts;
    private static byte[] textFlags;
    private static short[] textOffsets;
    private static String[] helpLines = null;
    private static String[] aboutLines = null;
    private static String[] menuLines;
    private static String[] titleLines;
    static byte[][] imageData;
    static byte[][] frameData;
    static byte[][] moduleData;
    static byte[][] animData;
    static byte[] fontData;
    private static String[] levelNames;
    private static byte[][] mapData;
    /**
     * slideOffset, slideLineX and slideStep carry resizeSlide's progress between calls; resetSlide
     * zeroes all three.
     */
    private static int slideOffset = 0;
    private static int slideLineX = 0;
    private static int slideStep;
    /**
     * resizeSlide reads and writes this as its stop flag, and resetSlide sets it
     * back to true.
     */
    public static boolean slideDone;
    /**
     * resizeSlide sets the clip, color and lines on this directly, so it must be non-null before
     * resizeSlide is called.
     */
    static Graphics screenGraphics;
    static int gameMode;
    static int[] counters;
    static int[] slotValues;
    static int[] slotTargets;
    static int[] slotTimers;
    private static Sprite headerSprite;
    private static Sprite menuSprite;
    private static Sprite infoSprite;
    private static Sprite backgroundSprite;
    /**
     * Set to true as the first statement of the constructor, so it is already true when the thread
     * starts.
     */
    public static boolean running;
    private static boolean paused;
    private static Thread gameThread;
    static Panel mainPanel;
    private static Panel menuPanel;
    static Panel infoPanel;
    static Panel statusPanel;
    static Panel scrollPanel;
    static Panel dialogPanel;
    private static Panel hudPanel;
    static Panel titlePanel;
    static Panel listPanel;
    private static Panel popupPanel;
    static Panel scorePanel;
    static Panel mapPanel;
    static Panel helpPanel;
    static Panel optionsPanel;
    private static Panel loadingPanel;
    public static long startTime;
    static GameState gameState;
    static LevelData levelData;
    static int[] levelScores;
    private static String[][] levelTexts;
    /**
     * Starts as {0, 1, 0, 0, 0}: only index 1 is nonzero when the class loads.
     */
    static int[] settings;
    private static String[][] missionTexts;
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
    private static int[] softKeyStates;
    private static int transitionStep;
    /**
     * Zero means no transition is active, and updateTransition then returns true at once without
     * drawing; startTransition sets it to 12 and updateTransition puts it back to 0 on the last
     * step.
     */
    static int transitionLength;
    private static boolean transitionOpening;
    private static byte loadStage;
    /**
     * Fifteen object slots, with cacheFlags as a byte array of the same length beside them.
     */
    private static Object[] cache;
    private static byte[] cacheFlags;
    /**
     * Seeded from the clock in the static initializer, so each run produces a different sequence.
     */
    private static final Random random;
    static int keyDelay;
    private static boolean keyHeld;
    private static boolean keyReleased;
    private static int currentKey;
    private static int lastKey;
    private static int[] keyCodes;
    private static byte[][] packData;
    private static InputStream packStream;
    private static int openPack;
    private static boolean firstFrame;
    /**
     * Eight entries; the constructor puts screenDepth at 0 and stores screen 0 in the bottom slot
     * before calling setScreen.
     */
    private static int[] screenStack;
    private static int screenDepth;
    static int screenTimer;
    private static boolean screenChanged;
    private static byte[] localizedBytesShort;
    private static byte[] localizedBytesMedium;
    private static byte[] localizedBytesLong;
    private static Image bufferImage;
    private static int imageOffsetX;
    private static int imageOffsetY;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    static boolean musicEnabled;
    private static int soundIndex;
    private static int[] soundQueue;
    private static Panel promptPanel;
    private static boolean promptVisible;
    static int cursorX;
    static int cursorY;
    private static int cursorIndex;
    static int itemCount;
    private static byte[][] rawData;
    private static short[][] stringEnds;
    static String[][] decodedStrings;
    private static int bannerStartTick;
    private static int bannerDuration;
    static boolean bannerActive;
    private static int bannerOffset;
    private static boolean countdownActive;
    private static int countdownPhase;
    private static int countdownTarget;
    static int countdownValue;
    private static int countdownStep;
    private static int countdownCounter;
    private static int[] countdownDigits;
    private static int countdownStartTick;
    private static int countdownDuration;
    static boolean countdownShown;
    private static int countdownFade;
    private static String[] bubbleTexts;
    private static Panel[] bubbleFonts;
    private static int[][] bubbleSlots;
    private static int menuState;
    private static Image logoImage;
    static boolean showLogo;
    static Panel logoPanel;
    static Panel[] iconPanels;
    private static int[][] iconBounds;
    private static byte[] itemCounts;
    private static byte[] itemStates;
    private static int[][] itemFrames;
    private static int[] itemOrder;
    private static int[] itemOrderShort;
    private static int[] itemOrderMinimal;
    private static int itemIndex;
    static boolean itemsChanged;
    private static int selectedItemSlot;
    private static int itemScroll;
    private static int itemTimer;
    private static boolean arrowUp;
    private static boolean arrowDown;
    private static int targetX;
    private static int targetY;
    private static int[][] directionVectors;
    private static int angle;
    private static int[] angleSteps;
    private static int[] sineTable;
    private static int[] orderMap;
    private static byte[][] layerLists;
    private static short[] objectDefs;
    private static short[] activeFrameSizes;
    private static int difficulty;
    private static int mapCol;
    private static int tileIndex;
    static boolean endFlag;
    private static String inputText;
    private static byte selectedStyle;
    private static byte bonusOffset;
    private static byte bonusFlag;
    private static int comboCount;
    private static int cursorBlink;
    static boolean atLastStage;
    private static int rankingPoints;
    private static int[] currentLevels;
    private static int[] shownLevels;
    private static short[] rankTimes;
    private static short[] rankIds;
    private static byte[] profileData;
    private static byte[] saveData;
    private static String playerName;
    private static int nameCursor;
    private static int nameCharIndex;
    private static int nameTimer;
    /**
     * Keypad letter table filled in the static initializer.
     */
    private static char[][] keyChars;
    private static boolean editingName;
    private static byte[][] recordData;
    private static int menuTop;
    private static int visibleRows;
    private static Panel nameEntryPanel;
    private static Sprite cursorSprite;
    private static int pageX;
    private static int pageY;
    private static int pageIndex;
    private static int pageCount;
    private static int[] scrollLimits;
    private static boolean scrollLocked;
    private static int scrollPosition;
    private static byte[][] bracketScores;
    private static Panel[] trophySprites;
    private static int matchResult;
    private static int playerSlot;
    private static int[] bracketTeams;
    private static byte[] teamUsed;
    private static byte[][] bracketColors;
    private static int phasesDone;
    private static int roundIndex;
    private static int roundCount;
    private static int roundsPerPhase;
    static int currentStage;
    private static byte[] stageData;
    private static int gridOffset;
    private static int gridColumns;
    private static int gridRows;
    private static int gridSpacing;
    private static String[] creditLines;
    private static int creditScroll;
    private static int creditIndex;
    private static int creditTimer;
    private static String appVersion;
    private static String[] versionLines;
    private static int[] menuItems0;
    private static int[] menuItems1;
    private static int[] menuItems2;
    private static int[] menuItems3;
    private static int[] menuItems4;
    private static int[] menuItems5;
    private static int[] menuItems6;
    private static int[] menuItems7;
    private static int[] menuItems8;
    private static int[] menuItems9;
    private static int[] menuItems10;
    private static int[] menuItems11;
    private static int[] menuItems12;
    private static int[] menuItems13;
    private static int[] menuItems14;
    private static int[] menuItems15;
    private static int[] menuItems16;
    private static int[] menuItems17;
    private static int[] menuItems18;
    private static int[] menuItems19;
    private static int[] menuItems20;
    private static int[] menuItems21;
    private static int[] menuItems22;
    private static int[] menuItems23;
    private static int[] menuItems24;
    private static int[] menuItems25;
    private static int[] menuItems26;
    private static Sprite titleSprite;
    private static Sprite arrowSprite;
    private static Sprite iconSprite;
    private static Sprite frameSprite;
    private static Sprite fontSprite;
    private static Sprite buttonSprite;
    private static Sprite effectSprite;
    private static Sprite markerSprite;
    private static int selectedIndex;
    private static int menuScroll;
    private static int[] menuItems;
    private static int screenId;
    private static int stackDepth;
    private static int[] screenIdStack;
    private static int[] selectionStack;
    private static int[] scrollStack;
    private static boolean needsRedraw;
    static int currentScene;
    private static int[] menuIds;
    private static int listTop;
    private static int listIndex;
    private static int listCount;
    private static int listSelected;
    private static String[][] listTexts;
    private static int[] listStyles;
    private static int[] listHeights;
    private static String[][] listDetails;
    private static int listScroll;
    private static int[] softKeys;
    private static int[] scaleFactors;
    private static boolean listChanged;
    static String[][] sharedTexts;
    private static int[][] levelStats;
    static Panel overlayPanel;
    private static Player[] audioPlayers;
    private static byte[][] soundData;
    private static int[] loopCounts;
    private static int[] soundPriorities;
    private static int currentSound;
    private static int queuedSound;
    private static boolean soundLoaded;
    private static int[] soundVolumes;
    private static int[][] keyMasks;
    private static int[] keyProgress;
    private static boolean[] keyComplete;
    private static byte[] skillLevels;

    static {
        new StringBuffer();
        counters = new int[32];
        slotValues = new int[8];
        slotTargets = new int[8];
        slotTimers = new int[8];
        paused = false;
        levelScores = new int[5];
        settings = new int[]{0, 1, 0, 0, 0};
        softKeyStates = new int[4];
        cache = new Object[15];
        cacheFlags = new byte[15];
        random = new Random(System.currentTimeMillis());
        keyReleased = false;
        // Starts at -1, below any valid array index.
        openPack = -1;
        firstFrame = true;
        screenStack = new int[8];
        screenDepth = 0;
        localizedBytesShort = new byte[]{-48, -108, -48, -112};
        localizedBytesMedium = new byte[]{-48, -99, -48, -107, -48, -94};
        localizedBytesLong = new byte[]{-48, -110, -48, -102, -48, -101, -48, -82, -48, -89, -48, -104, -48, -94, -48, -84, 32, -48,
                -105, -48, -110, -48, -93, -48, -102, 63};
        soundIndex = 0;
        rawData = new byte[5][];
        stringEnds = new short[5][];
        decodedStrings = new String[5][];
        bannerOffset = -1;
        countdownActive = false;
        countdownPhase = 1;
        countdownDigits = new int[3];
        countdownDuration = 0;
        countdownFade = -1;
        bubbleTexts = new String[8];
        bubbleFonts = new Panel[8];
        bubbleSlots = new int[8][5];
        menuState = -1;
        showLogo = true;
        itemCounts = new byte[7];
        itemStates = new byte[]{4, 0, -1, 0, -1, 0, -1};
        // Seven pairs, the same count as the entries of itemCounts, itemStates and itemOrder.
        itemFrames = new int[][]{{2, 6}, {13, 6}, {27, 5}, {25, 2}, {8, 5}, {21, 4}, {19, 2}};
        // itemOrder lists all seven indices 0 to 6 in a fixed order; itemOrderShort keeps that
        // order without 2 and 4, and itemOrderMinimal also drops 6.
        itemOrder = new int[]{2, 0, 1, 5, 4, 3, 6};
        itemOrderShort = new int[]{0, 1, 5, 3, 6};
        itemOrderMinimal = new int[]{0, 1, 5, 3};
        selectedItemSlot = -1;
        int[][] directionTable = {{0, -256}, {181, -181}, {256, 0}, {181, 181}, {0, 256}, {-181, 181}, {-256, 0}, {-181, -181}};
        // 16.16 fixed-point sine of 0..90 degrees in 6 degree steps
        sineTable = new int[]{0, 6850, 13626, 20252, 26656, 32768, 38521, 43852, 48703, 53020, 56756, 59870, 62328, 64104,
                65177, 65536};
        int[] angleTable = {90, 86, 82, 79, 75, 71, 67, 64, 60, 55, 51, 46, 41, 35, 28, 20, 0};
        // A permutation of 0 to 28: indices 0 to 12 map to themselves, 13 to 18 map to 23 to 28,
        // and 19 to 28 map to 13 to 22; for example orderMap[13] is 23 and orderMap[19] is 13.
        orderMap = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 23, 24, 25, 26, 27, 28, 13, 14, 15, 16, 17, 18, 19,
                20, 21, 22};
        // Every row begins with 23 and holds two to eight values, all in the range 0 to 28, the
        // same range orderMap covers.
        layerLists = new byte[][]{{23, 28}, {23, 24, 28}, {23, 24, 25, 28, 4}, {23, 24, 25, 26, 28, 4},
                {23, 24, 25, 26, 27, 28, 4, 16}, {23, 24, 25, 26, 27, 28, 16}, {23, 24, 25, 26, 27, 28, 16, 17},
                {23, 25, 26, 28, 17}, {23, 25, 26, 28, 17, 18}, {23, 24, 25, 26, 27, 28, 18},
                {23, 24, 25, 26, 27, 28, 18, 19}, {23, 24, 25, 26, 27, 28, 19}, {23, 24, 25, 26, 27, 28, 19, 20},
                {23, 24, 25, 26, 27, 28, 20}, {23, 24, 25, 28, 20, 21}, {23, 24, 25, 28, 21},
                {23, 24, 25, 26, 27, 28, 21, 22}, {23, 24, 25, 26, 27, 28, 22}, {23, 24, 25, 26, 27, 28, 22, 8},
                {23, 24, 25, 26, 27, 28, 8}, {23, 24, 25, 26, 27, 28, 8}, {23, 24, 25, 26, 27, 28, 8, 10},
                {23, 24, 25, 26, 27, 28, 10}, {23, 24, 25, 28, 10, 5}, {23, 24, 25, 28, 5},
                {23, 24, 25, 26, 27, 28, 5, 1}, {23, 24, 25, 26, 27, 28, 1}, {23, 24, 25, 26, 27, 28, 1},
                {23, 24, 25, 26, 27, 28, 1, 13}, {23, 24, 25, 26, 27, 28, 13}, {23, 24, 25, 26, 27, 28, 13, 3},
                {23, 24, 27, 28, 3}, {23, 24, 27, 28, 3, 2}, {23, 24, 25, 26, 27, 28, 2},
                {23, 24, 25, 26, 27, 28, 2, 12}, {23, 24, 25, 26, 27, 28, 12}, {23, 24, 25, 26, 27, 28, 12, 14},
                {23, 25, 26, 28, 14}, {23, 25, 26, 28, 14}, {23, 25, 26, 28, 14, 7}, {23, 24, 25, 26, 27, 28, 7},
                {23, 24, 25, 26, 27, 28, 7, 11}, {23, 24, 25, 26, 27, 28, 11}, {23, 24, 25, 26, 27, 28, 11, 0},
                {23, 24, 25, 28, 0}, {23, 24, 25, 28, 0}, {23, 24, 25, 28, 0, 9}, {23, 24, 25, 26, 27, 28, 9},
                {23, 24, 25, 26, 27, 28, 9, 13}, {23, 24, 25, 26, 27, 28, 13}, {23, 24, 25, 26, 27, 28, 13, 6},
                {23, 26, 27, 28, 6, 15}, {23, 26, 27, 28, 15}, {23, 24, 25, 26, 27, 28, 15}};
        // Twenty-nine records of ten shorts each (290 values), read in steps of ten; several
        // records share a first value, such as 188, 191 and 181, but differ in later fields.
        objectDefs = new short[]{176, 0, 18, 2, 30, 30, 194, 110, 2, 0, 177, 0, 18, 2, 183, 91, 195, 140, 2, 0, 178, 0, 18, 2,
                81, 20, 196, 110, 2, 0, 179, 0, 18, 2, 85, 25, 197, 100, 2, 0, 187, 0, 18, 2, 85, 25, 205, 200, 0, 0,
                180, 0, 18, 2, 136, 42, 198, 200, 1, 0, 181, 0, 18, 2, 159, 33, 199, 200, 1, 0, 182, 0, 18, 2, 87, 29,
                200, 200, 1, 0, 183, 0, 18, 2, 93, 31, 201, 200, 1, 0, 184, 0, 18, 2, 90, 23, 202, 200, 1, 0, 185, 0,
                18, 2, 28, 27, 203, 200, 1, 0, 186, 0, 18, 2, 80, 31, 204, 200, 1, 0, 188, 0, 18, 2, 39, 24, 206, 200,
                0, 0, 190, 0, 18, 2, 11, 27, 210, 200, 1, 1, 191, 0, 18, 2, 82, 21, 211, 200, 1, 0, 192, 0, 18, 2, 152,
                57, 212, 10, 0, 0, 188, 0, 18, 2, 41, 24, 206, 200, 0, 0, 191, 0, 18, 2, 82, 21, 314, 195, 0, 0, 182, 0,
                18, 2, 87, 29, 200, 200, 0, 0, 186, 0, 18, 2, 80, 31, 204, 200, 0, 0, 176, 0, 18, 2, 30, 30, 315, 190,
                0, 0, 184, 0, 18, 2, 90, 23, 202, 200, 0, 0, 181, 0, 18, 2, 159, 33, 199, 200, 0, 0, 288, 0, 16, 0, 105,
                25, 207, 200, 0, 0, 289, 0, 16, 0, 19, 12, 207, 200, 0, 0, 290, 0, 16, 0, 36, 70, 207, 200, 0, 0, 292,
                0, 16, 0, 181, 83, 207, 200, 0, 0, 291, 0, 16, 0, 171, 35, 207, 200, 0, 0, 193, 0, 17, 1, 84, 28, 208,
                100, 0, 0};
        // Reference copy only: this and frameSizes name one array.
        activeFrameSizes = frameSizes;
        inputText = "";
        bonusFlag = 100;
        rankingPoints = 20;
        currentLevels = new int[5];
        shownLevels = new int[5];
        profileData = new byte[6];
        // saveData is 29 bytes and profileData 6; both start zeroed.
        saveData = new byte[29];
        playerName = "";
        // Index 0 is a space, index 1 a hyphen, and indices 2 to 9 carry the letters printed on
        // phone keypad digits 2 to 9, with four letters on 7 and 9 and three on the others.
        keyChars = new char[][]{{' '}, {'-'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
                {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
        editingName = true;
        menuTop = 0;
        // Menus show three rows at a time, from menuTop.
        visibleRows = 3;
        pageIndex = 0;
        pageCount = 0;
        scrollLimits = new int[2];
        // Three byte groups of sizes 8, 4 and 2; bracketTeams has 8 slots, matching the largest
        // group.
        bracketScores = new byte[][]{new byte[8], new byte[4], new byte[2]};
        bracketTeams = new int[8];
        teamUsed = new byte[25];
        bracketColors = new byte[8][2];
        gridColumns = 4;
        gridRows = 10;
        gridSpacing = 2;
        // Runs when the class is first initialized, so the MIDlet instance must already be stored
        // by then; a null instance would make this call throw and the class fail to initialize.
        // getAppProperty returns null when the descriptor has no MIDlet-Version.
        appVersion = ((MIDlet) GloftWI08.instance).getAppProperty("MIDlet-Version");
        versionLines = null;
        menuItems0 = new int[0];
        // menuItems2 is menuItems1 without id 245, and menuItems9 below is menuItems8 without 114;
        // the variants let a menu show or hide one entry by picking a different array.
        menuItems1 = new int[]{5, 6, 7, 245, 10, 11, 12, 13, 14};
        menuItems2 = new int[]{5, 6, 7, 10, 11, 12, 13, 14};
        menuItems3 = new int[]{133, 113, 114, 112, 134};
        menuItems4 = new int[0];
        menuItems5 = new int[]{26, 70};
        menuItems6 = new int[]{24, 25, 26, 27, 28};
        menuItems7 = new int[]{17, 18, 19, 20, 21};
        menuItems8 = new int[]{111, 112, 113, 114, 115};
        menuItems9 = new int[]{111, 112, 113, 115};
        menuItems10 = new int[]{220, 221};
        menuItems11 = new int[]{265, 266, 267, 268, 269, 270};
        menuItems12 = new int[]{23};
        menuItems13 = new int[]{23};
        menuItems14 = new int[]{58};
        menuItems15 = new int[]{92};
        // menuItems17 is menuItems16 without 61, and menuItems18 adds 60 after the first entry
        // instead.
        menuItems16 = new int[]{1, 3, 4, 61, 2, 5};
        menuItems17 = new int[]{1, 3, 4, 2, 5};
        menuItems18 = new int[]{1, 60, 3, 4, 2, 5};
        menuItems19 = new int[]{224};
        menuItems20 = new int[]{23};
        menuItems21 = new int[]{219, 287};
        menuItems22 = new int[]{209};
        menuItems23 = new int[]{152, 153, 154, 156, 157};
        menuItems24 = new int[]{215};
        menuItems25 = new int[]{23};
        menuItems26 = new int[]{63, 64, 65, 66, 67};
        screenIdStack = new int[8];
        selectionStack = new int[8];
        scrollStack = new int[8];
        needsRedraw = true;
        listTop = 0;
        listIndex = 0;
        listCount = 0;
        listSelected = -1;
        listTexts = null;
        listStyles = new int[]{0, 0, 0, 0, 2};
        // Reference copy of buttonHeights, not a new array; the five entries line up with the five
        // in listStyles.
        listHeights = buttonHeights;
        listDetails = null;
        softKeys = new int[4];
        scaleFactors = new int[]{256, 256};
        sharedTexts = null;
        levelStats = new int[5][2];
        // -1 in both currentSound and queuedSound means no sound is chosen; the constructor clears
        // queuedSound to -1 again after starting the thread.
        currentSound = -1;
        queuedSound = -1;
        soundLoaded = false;
        soundVolumes = new int[]{0};
        // Twelve rows of five ints: the first ten differ only in the last value, which doubles
        // from 1 to 512, row 10 swaps the fourth value to 512, and row 11 differs throughout.
        keyMasks = new int[][]{{1024, 2, 512, 256, 1}, {1024, 2, 512, 256, 2}, {1024, 2, 512, 256, 4},
                {1024, 2, 512, 256, 8}, {1024, 2, 512, 256, 16}, {1024, 2, 512, 256, 32}, {1024, 2, 512, 256, 64},
                {1024, 2, 512, 256, 128}, {1024, 2, 512, 256, 256}, {1024, 2, 512, 256, 512}, {1024, 2, 512, 512, 1},
                {1024, 2, 4, 8, 16}};
        // Sized 12 to give one progress step and one flag per keyMasks row.
        keyProgress = new int[12];
        keyComplete = new boolean[12];
        skillLevels = new byte[5];
    }

    public GameCanvas() {
        // Set before the thread is created so the worker sees running as true from its first
        // iteration.
        running = true;
        // Any exception in setup is printed and swallowed, so construction still returns a canvas,
        // possibly with later steps not done.
        try {
            this.setFullScreenMode(true);
            // Key state is cleared before the first screen is set, so keys held during startup
            // cannot trigger actions on it.
            clearKeyState();
            screenDepth = 0;
            // The stack must hold a valid bottom entry before setScreen and before the thread can
            // push or pop screens.
            screenStack[0] = 0;
            setScreen(0, 0);
            gameThread = new Thread(this);
            // From here run executes concurrently, so it can begin before initRecordStore below
            // has returned.
            gameThread.start();
            initRecordStore();
            queuedSound = -1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void startTransition(int direction, boolean startFromMiddle) {
        // Arms a 12-step transition with transitionOpening false, which makes updateTransition
        // shrink its bars from full coverage.
        transitionLength = 12;
        transitionOpening = false;
        transitionStep = 0;
    }

    // Draws one step of the top/bottom bars transition; returns true once it has finished
    public static boolean updateTransition() {
        // transitionLength 0 is the idle state, reported as finished so callers can poll every
        // frame.
        if (transitionLength == 0) {
            return true;
        }
        // Integer division is done first: with length 12, 58 / 12 is 4, so the bar height advances
        // 4 pixels per step.
        int barHeight = 58 / transitionLength * transitionStep;
        if (!transitionOpening) {
            // When not opening, the height counts down from 58: step 0 gives 58 and step 11 gives
            // 58 - 44 = 14.
            barHeight = 58 - barHeight;
        }
        // Two bands of the same height, one starting at row 0 and one ending at row 116; at height
        // 58 they meet and cover the whole 116-row area.
        fillScreenRect(0, 0, 0, 128, barHeight);
        fillScreenRect(0, 0, 116 - barHeight, 128, barHeight);
        // After the twelfth drawn step (heights 58 down to 14) the state is reset to idle and true
        // is returned; earlier steps return false.
        if (++transitionStep == transitionLength) {
            transitionLength = 0;
            transitionStep = 0;
            return true;
        }
        return false;
    }

    public static void resetSlide() {
        slideDone = true;
        slideOffset = 0;
        slideLineX = 0;
        slideStep = 0;
    }

    public static boolean resizeSlide(int y, int height, int lineColor, int fillColor, boolean startFromMiddle) {
        // Heights below 18 are raised to 18 so the strip always has room for the two edge lines
        // and the fill.
        if (height < 18) {
            height = 18;
        }
        // slideDone becomes slideDone AND startFromMiddle; in middle mode a set flag makes the call
        // return false without drawing, while any edge-mode call clears the flag and draws.
        if (slideDone &= startFromMiddle) {
            return false;
        }
        // Once the middle line has run past the right edge the flag is set, which stops the next
        // middle-mode call at the check above; edge mode instead restarts from zero.
        if (slideLineX >= 128) {
            slideDone = true;
            if (!startFromMiddle) {
                slideOffset = 0;
                slideLineX = 0;
                slideStep = 0;
            }
        }
        // Drawing is clipped to the strip plus one row so the lower line at y + height stays
        // visible.
        screenGraphics.setClip(0, y, 128, height + 1);
        screenGraphics.setColor(lineColor);
        // Middle mode moves the two lines toward the center by height / 8 per call; with height 40
        // the offset goes 0, 5, 10, 15, 20, stopping once it passes 19.
        if (startFromMiddle && slideOffset <= (height >> 1) - 1) {
            slideOffset += height >> 3;
        }
        if (startFromMiddle && slideOffset >= (height >> 1) - 1) {
            // When the offset reaches the middle, a single center line is drawn from slideLineX to
            // the right edge and its start moves 42 pixels per call, so it passes 128 after four
            // calls.
            screenGraphics.drawLine(slideLineX, y + height / 2, 128, y + height / 2);
            slideLineX += 42;
        } else {
            // The upper line grows from the left and the lower one, mirrored, from the right, 36
            // pixels per call at slideOffset from each edge.
            screenGraphics.drawLine(0, y + slideOffset, slideStep * 36, y + slideOffset);
            screenGraphics.drawLine(128 - slideStep * 36, y + height - slideOffset, 128, y + height - slideOffset);
        }
        // The fill starts only when slideStep was above 3 before this call, so from the fifth call
        // on; a negative fillColor disables it. It covers the rows between the two lines, height -
        // 1 - 2 * slideOffset tall.
        if (slideStep > 3 && fillColor >= 0) {
            fillRect(screenGraphics, fillColor, 0, y + 1 + slideOffset, 128, height - 1 - (slideOffset << 1));
        }
        slideStep++;
        // Restores the full 128 by 116 clip so later drawing is not confined to the strip.
        setClipArea(screenGraphics, 0, 0, 128, 116);
        // slideStep is counted after the increment: the fourth call gives 4 * 36 = 144, at least
        // 128, so it is the first to return true, one call before any fill is drawn.
        if (128 <= slideStep * 36) {
            return true;
        }
        return false;
    }

    static void scrollScreen(int incY) {
        if (scrollPanel != null) {
            // getScroll is read after reset, so the new scroll is relative to whatever position
            // reset leaves, not the one before the call.
            scrollPanel.reset();
            scrollPanel.setScroll(scrollPanel.getScroll() + incY);
        }
    }

    private static Sprite createLayer() {
        Sprite layer;
        // The Sprite is built with a null first argument and passed to initSprite before anyone
        // else can see it.
        initSprite(layer = new Sprite(null, 0, 0));
        return layer;
    }

    private static void resetCursor() {
        // -1 in each colour means no colour is chosen; selectedTeam, opponentTeam, partnerTeam and
        // rivalTeam keep their values.
        opponentPrimaryColor = -1;
        opponentSecondaryColor = -1;
        partnerPrimaryColor = -1;
        partnerSecondaryColor = -1;
        rivalPrimaryColor = -1;
        rivalSecondaryColor = -1;
        matchResult = 0;
        currentStage = 0;
        // resetState runs last, after the indices above are already cleared.
        resetState();
    }
}
