/*
 * Runs the game's screen flow: one static state machine handles every screen, from the startup
 * splash and sound prompt through the menus, help pages, name and team editing, shop, loading
 * screen, match, competition bracket and online portal. handleState is called with a state number
 * and an event code, and each case reads the shared key mask, touch helpers and static fields,
 * then hands over to another screen through setState, queueState, loadState or popState. The
 * startup state decodes every data table from pack entries 3 and 4 into static arrays here and in
 * GameData and Match. Nearly all data lives in static fields, so any screen can read what an
 * earlier one left behind. The match, competition and portal screens pass work to Match,
 * Competition and OnlinePortal, and they choose the next state during the paint event.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas and Runnable whose state is almost all static, so the screens share one set of fields and
 * there is in effect a single instance.
 */
public final class GameUtil extends Canvas implements Runnable {
    /**
     * Colour and alpha of the translucent panel filled behind the loading tip.
     */
    private static int panelColor = 3350455;
    private static int panelAlpha = 50;
    private static int[] stepDelays = {50, 30, 30, 90, 50};
    private static int[] pair264 = {264, 272};
    private static int[] pair265 = {265, 274};
    private static int[] pair266 = {266, 276};
    private static int[] pair267 = {267, 278};
    private static int[] pair268 = {268, 280};
    private static int[] pair269 = {269, 281};
    private static int[] pair270 = {270, 284};
    private static String[] editOptions;
    static byte[] bytes410;
    static byte[] bytes399;
    static short[] shorts377;
    static byte[] bytes388;
    /**
     * Nothing in handleState reads these string arrays; lookups go through findString with a group
     * number and an id.
     */
    private static String[] stringBank = null;
    static String[] stringTable = null;
    private static byte[] bytes421;
    static byte[][] table432;
    static byte[][] table611;
    static byte[][] table790;
    static byte[][] table817;
    static byte[] bytes844;
    private static String[] labelTexts;
    private static byte[][] table855;
    /**
     * Single shared instance, passed to OnlinePortal.init on startup.
     */
    private static GameUtil instance = null;
    private static int loadIndex = 0;
    private static int loadTotal = 0;
    /**
     * Nothing in handleState uses these load counters; loading progress comes from loadNextChunk
     * and the Match and Competition loadStep calls.
     */
    private static int loadStage;
    public static boolean activeFlag;
    /**
     * Graphics that all paint events draw into.
     */
    static Graphics graphics;
    /**
     * Base colours that buildPalette combines with paletteMap to colour the player animation in
     * states 20, 22 and 23.
     */
    static int[] baseColors;
    static int[] altColors;
    /**
     * Animation slots for the loading screen, team editor, shop and team info screens; each state
     * sets up the ones it needs on entry and drops them on exit.
     */
    private static AnimPlayer primaryAnim;
    private static AnimPlayer secondaryAnim;
    private static AnimPlayer teamAnim;
    private static AnimPlayer cursorAnim;
    public static boolean optionFlag;
    private static boolean updateFlag;
    private static Thread thread;
    static Sprite mainFont;
    static Sprite titleFont;
    static Sprite menuFont;
    static Sprite softkeyFont;
    static Sprite textFont;
    private static Sprite iconSprite;
    private static Sprite loadingSprite;
    private static Sprite uiSprite;
    private static Sprite buttonSprite;
    private static Sprite frameSprite;
    private static Image bufferImage;
    static Sprite helpSprite;
    static Sprite extraSprite;
    private static Sprite playerSprite;
    private static Sprite splashSprite;
    /**
     * Time in milliseconds when startup decoding finished, used to keep the splash up for at least
     * 3000 ms.
     */
    public static long startTime;
    static Match match;
    static Competition competition;
    /**
     * Settings chosen on the options screen; entry 0 is set to 0 or 2, and 2 or more switches team
     * palettes by 12 and the new player team to 21.
     */
    static int[] settings;
    private static String[][] menuTexts;
    /**
     * Entry 0 is 0 when the prompt was answered with the 0x40000 key; 0 is the only value that
     * starts music.
     */
    static int[] audioSettings;
    private static String[][] helpTexts;
    /**
     * The player's team, the opponent and, for two-legged ties, the other pair of teams with two
     * record values each, copied from the bracket just before startMatch.
     */
    public static int playerTeam;
    public static int opponentTeam;
    public static int opponentRecordA;
    public static int opponentRecordB;
    public static int otherTeam;
    public static int otherRecordA;
    public static int otherRecordB;
    public static int otherOpponentTeam;
    public static int otherOpponentRecordA;
    public static int otherOpponentRecordB;
    private static int menuTimer;
    /**
     * Must be zero before the type 2 intro may pop itself off the stack.
     */
    static int pendingFrames;
    private static byte[] flagBytes;
    private static final Random random;
    /**
     * Counts frames; blinking text uses frameCount % 12 < 6, so it shows for 6 frames and hides
     * for 6.
     */
    static int frameCount;
    private static int lastState;
    /**
     * State that the warning screen, state 62, goes back to on confirm.
     */
    private static int returnState;
    private static boolean gameActive;
    /**
     * The current state is stateStack[stateDepth]; several cases compare a requested next state
     * with it to avoid setting the same state again.
     */
    private static int[] stateStack;
    private static int stateDepth;
    /**
     * Ticks spent on the loading screen; tip choice and panel drawing wait for set values of it.
     */
    static int loadTicks;
    /**
     * State the loading screen, state 11, switches to once loading ends; 40 and 44 use their own
     * loaders.
     */
    private static int nextState;
    /**
     * Last loader result: -1 means finished, other values are clamped to at most 100 and drawn as
     * the progress bar.
     */
    private static int loadProgress;
    /**
     * When true the loading screen draws only a progress bar; set on entering the portal states
     * and cleared on leaving the loading screen.
     */
    private static boolean simpleLoading;
    /**
     * The loading screen finishes only after two finished results in a row, and this flag marks
     * the first.
     */
    static boolean loadingDone;
    private static int tipIndex;
    private static Sprite backgroundSprite;
    private static boolean menuReady;
    /**
     * Key bit mask for this frame; a touch release on the bottom corners replaces it with a single
     * softkey bit.
     */
    static int keys;
    private static int pointerX;
    private static int pointerY;
    private static short[][] shortTables;
    static String[][] textGroups;
    private static int scrollOffset;
    private static int scrollTarget;
    private static int scrollSpeed;
    private static int listTop;
    private static int listBottom;
    static int cursorIndex;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewMode;
    private static int infoMode;
    /**
     * 240x350 image holding the title background, drawn once from backgroundSprite so later frames
     * only copy the image.
     */
    private static Image backgroundImage;
    /**
     * When true the intro screen draws no softkeys.
     */
    static boolean softkeysHidden;
    static boolean musicStarted;
    private static int[][] intTable882;
    /**
     * Index map that buildPalette applies to baseColors.
     */
    private static byte[] paletteMap;
    /**
     * Tick counter and random offsets from -5 to 5 for the type 3 intro; it ends after 10 ticks.
     */
    private static int shakeTicks;
    /**
     * Chooses how state 41 runs: 2 plays the match intro, 3 shakes the result title, and any other
     * value pops the state at once.
     */
    private static int introMode;
    private static int shakeX;
    private static int shakeY;
    private static boolean introDone;
    private static int[] rowValues;
    private static int[] columnValues;
    private static int animFrame;
    private static int animTimer;
    private static int blinkTimer;
    private static int blinkState;
    /**
     * Shop layout as shopGrid[row][column] item codes; 23 to 27 start a competition, 28 opens the
     * roster and other codes are items to buy.
     */
    private static byte[][] shopGrid;
    /**
     * Ten shorts per item; entry item * 10 + 7 is the limit that getRank(rankIndex) must not
     * exceed for a purchase.
     */
    private static short[] itemData;
    private static short[] itemStats;
    private static int shopScroll;
    private static int shopRow;
    private static int shopColumn;
    /**
     * Set while a cup run is in progress; the main menu forces it back to false.
     */
    static boolean cupMode;
    private static String playerName;
    private static int menuOffset;
    private static int rankIndex;
    private static short[] shorts968;
    private static short[] shorts979;
    /**
     * Win counters indexed by side: side 0 for competition ids above 3, side 1 otherwise.
     */
    private static byte[] winCounts;
    /**
     * One flag per shop item code; set to 1 after a purchase when the code lies inside the array.
     */
    private static byte[] ownedItems;
    /**
     * Name being typed on the entry screen; playerName takes its value when it is confirmed or
     * trimmed.
     */
    private static String nameBuffer;
    private static int cursorPos;
    private static int charIndex;
    private static int charTimer;
    private static boolean editingName;
    /**
     * Nine rows for the team editor; column 1 of each row holds that row's option count, built
     * once on first entry.
     */
    private static byte[][] editLimits;
    private static int pageIndex;
    private static int pageCount;
    private static int columnIndex;
    private static int columnCount;
    /**
     * Screen position [x, y] for the winner badge; reset to 0 before the bracket is drawn, and the
     * badge only shows if it is non-zero afterwards.
     */
    private static int[] highlightPos;
    /**
     * Whether the result prompt of state 57 is up; while it is false the softkeys are hidden and
     * the confirm and back keys do nothing.
     */
    private static boolean promptVisible;
    private static int bracketScroll;
    /**
     * Bracket marks as bracketSlots[column][slot]; a settled pair is cleared in both the slot and
     * its paired slot.
     */
    private static byte[][] bracketSlots;
    /**
     * Trophy sprites indexed by entry 5 of the current competition record in competitionInfo.
     */
    private static Sprite[] trophySprites;
    /**
     * Result of the last round: positive means the player advanced, negative means a loss, zero
     * means no result yet.
     */
    private static int roundResult;
    private static int playerSlot;
    /**
     * Team id in each bracket slot; teamRecords holds two record values for the same slot.
     */
    private static int[] bracketTeams;
    private static byte[][] teamRecords;
    /**
     * Rounds played so far and the total; when roundIndex reaches roundCount with a result, the
     * final has been played.
     */
    private static int roundIndex;
    private static int roundCount;
    private static int roundsPerStage;
    /**
     * Selects a record of 11 bytes in competitionInfo; entries 5 and 6 give the trophy sprite and
     * its palette.
     */
    static int competitionId;
    private static byte[] competitionInfo;
    /**
     * Help text split into pages; entry 0 is left empty so page n is at index n and the page count
     * is length - 1.
     */
    private static String[] pages;
    private static int selection;
    /**
     * String ids shown by the current menu or sub menu; the help screen reads its title from entry
     * 0 and its body text from entry 1.
     */
    private static int[] menuItems;
    private static int subMenu;
    /**
     * Paint guard: the full screen is drawn again only while this is true, and the paint code sets
     * it back to false.
     */
    private static boolean redraw;
    /**
     * Game mode; 5 and 6 choose between the two option and bracket flows, and 7 picks the larger
     * set of loading tips.
     */
    static int gameMode;
    /**
     * X positions of the six main menu rows as they slide in from the right edge.
     */
    private static int[] slideX;
    /**
     * Option index for each row of the options screen; optionValues[row] lists the choices it
     * cycles through.
     */
    private static int[] optionChoices;
    private static String[][] optionValues;
    private static boolean teamPreview;
    static Sprite headerSprite;
    /**
     * Tactic levels per row, kept between 1 and 6, applied to the home side when the tactics
     * screen is left.
     */
    private static byte[] tacticLevels;

    // Screen state machine: event 0 enters a state, 1 updates it, 2 paints it and 3 leaves it.
    private static void handleState(int state, int event) {
        // A release in the bottom-left 80x40 area replaces keys with 0x40000 and one in the
        // bottom-right area with 0x20000, before any state runs and on every event, so touch
        // softkeys override any other key bits this frame.
        if (isReleasedIn(0, 320, 80, 40)) {
            keys = 262144;
        }
        if (isReleasedIn(160, 320, 80, 40)) {
            keys = 131072;
        }
        switch (state) {
            case 0:
                // These run on every event of state 0, not just on entry; the batch begun here is
                // ended when the splash is left.
                Sprite.clearCache();
                Sprite.beginBatch();
                if (event == 0) {
                    // Off-screen image the size of the 240x350 screen, filled later by the title
                    // screen.
                    backgroundImage = Image.createImage(240, 350);
                    openPack("/it", false);
                    splashSprite = loadSprite(null, false, 0, false);
                    // Entry 4 is read as the index and entry 3 as the data for every decodeArray
                    // call below; the first argument gives the array depth and the last the
                    // element type (0 byte, 1 short, 2 int, as the casts show).
                    byte[] tableData = readPackEntry(3, false, null);
                    byte[] tableIndex = readPackEntry(4, false, null);
                    // The competition table is decoded as ints, then flattened and converted to
                    // bytes, giving 11 bytes per competition record.
                    int[][] stageTable = (int[][]) decodeArray(2, 190, 187, 2, tableIndex, tableData);
                    competitionInfo = (byte[]) convertArray(flattenArray(stageTable), 0);
                    shorts377 = (short[]) decodeArray(1, 377, 374, 1, tableIndex, tableData);
                    bytes388 = (byte[]) decodeArray(1, 388, 385, 0, tableIndex, tableData);
                    bytes399 = (byte[]) decodeArray(1, 399, 396, 0, tableIndex, tableData);
                    bytes410 = (byte[]) decodeArray(1, 410, 407, 0, tableIndex, tableData);
                    bytes421 = (byte[]) decodeArray(1, 421, 418, 0, tableIndex, tableData);
                    table432 = (byte[][]) decodeArray(2, 432, 429, 0, tableIndex, tableData);
                    table611 = (byte[][]) decodeArray(2, 611, 608, 0, tableIndex, tableData);
                    table790 = (byte[][]) decodeArray(2, 790, 787, 0, tableIndex, tableData);
                    table817 = (byte[][]) decodeArray(2, 817, 814, 0, tableIndex, tableData);
                    bytes844 = (byte[]) decodeArray(1, 844, 841, 0, tableIndex, tableData);
                    table855 = (byte[][]) decodeArray(2, 855, 852, 0, tableIndex, tableData);
                    intTable882 = (int[][]) decodeArray(2, 882, 879, 2, tableIndex, tableData);
                    shorts968 = (short[]) decodeArray(1, 968, 965, 1, tableIndex, tableData);
                    shorts979 = (short[]) decodeArray(1, 979, 976, 1, tableIndex, tableData);
                    GameData.bytes990 = (byte[]) decodeArray(1, 990, 987, 0, tableIndex, tableData);
                    GameData.ints1001 = (int[]) decodeArray(1, 1001, 998, 2, tableIndex, tableData);
                    GameData.shorts1012 = (short[]) decodeArray(1, 1012, 1009, 1, tableIndex, tableData);
                    GameData.shorts1023 = (short[]) decodeArray(1, 1023, 1020, 1, tableIndex, tableData);
                    GameData.bytes1034 = (byte[]) decodeArray(1, 1034, 1031, 0, tableIndex, tableData);
                    GameData.ints1045 = (int[]) decodeArray(1, 1045, 1042, 2, tableIndex, tableData);
                    GameData.shorts1056 = (short[]) decodeArray(1, 1056, 1053, 1, tableIndex, tableData);
                    GameData.shorts1067 = (short[]) decodeArray(1, 1067, 1064, 1, tableIndex, tableData);
                    GameData.ints1078 = (int[]) decodeArray(1, 1078, 1075, 2, tableIndex, tableData);
                    GameData.shorts1089 = (short[]) decodeArray(1, 1089, 1086, 1, tableIndex, tableData);
                    GameData.shorts1100 = (short[]) decodeArray(1, 1100, 1097, 1, tableIndex, tableData);
                    GameData.bytes1111 = (byte[]) decodeArray(1, 1111, 1108, 0, tableIndex, tableData);
                    GameData.bytes1122 = (byte[]) decodeArray(1, 1122, 1119, 0, tableIndex, tableData);
                    GameData.bytes1133 = (byte[]) decodeArray(1, 1133, 1130, 0, tableIndex, tableData);
                    GameData.bytes1144 = (byte[]) decodeArray(1, 1144, 1141, 0, tableIndex, tableData);
                    GameData.bytes1155 = (byte[]) decodeArray(1, 1155, 1152, 0, tableIndex, tableData);
                    GameData.bytes1166 = (byte[]) decodeArray(1, 1166, 1163, 0, tableIndex, tableData);
                    decodeArray(1, 1177, 1174, 0, tableIndex, tableData);
                    GameData.shorts1188 = (short[]) decodeArray(1, 1188, 1185, 1, tableIndex, tableData);
                    GameData.shorts1199 = (short[]) decodeArray(1, 1199, 1196, 1, tableIndex, tableData);
                    GameData.shorts1210 = (short[]) decodeArray(1, 1210, 1207, 1, tableIndex, tableData);
                    GameData.table1221 = (byte[][]) decodeArray(2, 1221, 1218, 0, tableIndex, tableData);
                    GameData.shorts1264 = (short[]) decodeArray(1, 1264, 1261, 1, tableIndex, tableData);
                    GameData.shorts1275 = (short[]) decodeArray(1, 1275, 1272, 1, tableIndex, tableData);
                    GameData.shorts1286 = (short[]) decodeArray(1, 1286, 1283, 1, tableIndex, tableData);
                    GameData.shorts1297 = (short[]) decodeArray(1, 1297, 1294, 1, tableIndex, tableData);
                    GameData.shorts1308 = (short[]) decodeArray(1, 1308, 1305, 1, tableIndex, tableData);
                    GameData.table1319 = (byte[][]) decodeArray(2, 1319, 1316, 0, tableIndex, tableData);
                    GameData.table1402 = (byte[][]) decodeArray(2, 1402, 1399, 0, tableIndex, tableData);
                    GameData.table1485 = (byte[][]) decodeArray(2, 1485, 1482, 0, tableIndex, tableData);
                    GameData.bytes1520 = (byte[]) decodeArray(1, 1520, 1517, 0, tableIndex, tableData);
                    GameData.table1531 = (byte[][][][]) decodeArray(4, 1531, 1528, 0, tableIndex, tableData);
                    GameData.shortTable2174 = (short[][]) decodeArray(2, 2174, 2171, 1, tableIndex, tableData);
                    GameData.table2209 = (byte[][]) decodeArray(2, 2209, 2206, 0, tableIndex, tableData);
                    GameData.table2244 = (byte[][]) decodeArray(2, 2244, 2241, 0, tableIndex, tableData);
                    GameData.table2323 = (byte[][][]) decodeArray(3, 2323, 2320, 0, tableIndex, tableData);
                    Match.table2454 = (byte[][]) decodeArray(2, 2454, 2451, 0, tableIndex, tableData);
                    Match.bytes2497 = (byte[]) decodeArray(1, 2497, 2494, 0, tableIndex, tableData);
                    // Runs only after every table above has been assigned.
                    initTables();
                    // Portal is set up with the game instance, this canvas and the 240x350 screen
                    // size.
                    OnlinePortal.init(GloftWI08.instance, instance, 240, 350);
                    String appProperty;
                    String trimmed;
                    // The property is used only when it is present and, once trimmed, is neither
                    // "0" nor "DEL" in any letter case.
                    if ((appProperty = ((MIDlet) GloftWI08.instance).getAppProperty("URL-IGE")) != null
                            && (trimmed = appProperty.trim()).compareTo("0") != 0 && trimmed.toUpperCase().compareTo("DEL") != 0) {
                        trimmed.toLowerCase().startsWith("http://");
                    }
                    // Start of the minimum splash time checked by the update event.
                    startTime = System.currentTimeMillis();
                    queueState(-1);
                    return;
                }
                if (event == 1) {
                    // Both conditions are needed: if loading ends at 1200 ms the splash stays
                    // until 3000 ms, and if 3000 ms pass first it waits for loadNextChunk to
                    // return -1.
                    if ((loadProgress = loadNextChunk()) == -1 && System.currentTimeMillis() - startTime >= 3000L) {
                        setState(2);
                        // Flags 2 and 14 are set by the options and portal screens; they are
                        // cleared here on leaving the splash, each only if set.
                        if (isFlagSet(2)) {
                            setFlag(false, 2);
                        }
                        if (isFlagSet(14)) {
                            setFlag(false, 14);
                        }
                    }
                    return;
                }
                if (event == 2) {
                    if (redraw) {
                        fillAlphaRect(graphics, 16777215, 0, 0, 240, 350, 100);
                        splashSprite.paintFrame(graphics, 0, 120, 175, 0);
                        redraw = true;
                    }
                    // The progress bar is drawn only for non-negative progress, so nothing is
                    // drawn once loading reports -1.
                    if (loadProgress >= 0) {
                        drawProgressBar(3391234, 326, 120, 3, loadProgress);
                    }
                    return;
                }
                if (event == 3) {
                    // Drops the splash sprite and closes the batch opened by the first event of
                    // state 0.
                    splashSprite = null;
                    Sprite.endBatch();
                    System.gc();
                    return;
                }
                return;
            case 2:
                if (event == 1) {
                    // 0x60000 is either softkey bit; the 0x40000 key sets audio entry 0 to 0,
                    // which makes state 3 start music, and the 0x20000 key sets it to 1.
                    if ((keys & 0x60000) != 0) {
                        audioSettings[0] = (keys & 0x40000) != 0 ? 0 : 1;
                        setState(3);
                    }
                    return;
                }
                if (event == 2) {
                    if (redraw) {
                        fillAlphaRect(graphics, 0, 0, 0, 240, 350, 100);
                        uiSprite.setPalette(0);
                        // The prompt text is centred on title frame 10 by adding half its width
                        // and height to its drawing position (20, 130).
                        int titleWidth = uiSprite.getFrameWidth(10);
                        int titleHeight = uiSprite.getFrameHeight(10);
                        uiSprite.paintFrame(graphics, 10, 20, 130, 0);
                        mainFont.drawString(graphics, findString(1, 1), 20 + (titleWidth >> 1), 130 + (titleHeight >> 1), 3);
                        int softkeyWidth = uiSprite.getFrameWidth(9);
                        int softkeyHeight = uiSprite.getFrameHeight(9);
                        // Both softkey frames sit on the bottom edge, at x 0 and 188, with their
                        // labels centred vertically on them.
                        int softkeyY = 350 - (softkeyHeight >> 1);
                        uiSprite.paintFrame(graphics, 9, 0, 350 - softkeyHeight, 0);
                        uiSprite.paintFrame(graphics, 9, 188, 350 - softkeyHeight, 0);
                        mainFont.drawString(graphics, findString(0, 5), softkeyWidth >> 1, softkeyY, 3);
                        mainFont.drawString(graphics, findString(0, 6), 214, softkeyY, 3);
                        redraw = false;
                    }
                    return;
                }
                if (event == 3) {
                    // Leaving the prompt clears the screen and shows an empty bar, so the screen
                    // is not blank while the title loads.
                    fillAlphaRect(graphics, 0, 0, 0, 240, 350, 100);
                    drawProgressBar(3391234, 326, 120, 3, 0);
                    return;
                }
                return;
            case 3:
                if (event == 0) {
                    if (audioSettings[0] == 0) {
                        stopSound();
                        playMusic(0, false);
                    }
                    return;
                }
                if (event == 1) {
                    // Keys 0x10020 or a press anywhere on the 240x350 screen leave the title.
                    if ((keys & 0x10020) != 0 || isPressedIn(0, 0, 240, 350)) {
                        Sprite.clearCache();
                        Sprite.beginBatch();
                        menuReady = true;
                        // Draws the background sprite into backgroundImage with palette 1 once,
                        // then drops the sprite; later screens only copy the image.
                        backgroundSprite.setPalette(1);
                        backgroundSprite.paintFrame(backgroundImage.getGraphics(), 0, 0, 0, 0);
                        backgroundSprite = null;
                        Sprite.endBatch();
                        setState(5);
                    }
                    return;
                }
                if (event == 2) {
                    clipTo(graphics, 0, 0, 240, 350);
                    graphics.drawImage(backgroundImage, 0, 0, 0);
                    // Translucent strip behind the blinking prompt at y 129.
                    fillAlphaRect(graphics, 3350455, 0, 122, 240, 15, 70);
                    if (frameCount % 12 < 6) {
                        mainFont.setPalette(0);
                        mainFont.drawString(graphics, findString(0, 7), 120, 129, 3);
                    }
                    softkeyFont.setPalette(1);
                    softkeyFont.drawString(graphics, findString(1, 240), 120, 346, 33);
                    softkeyFont.setPalette(0);
                    return;
                }
                return;
            case 4:
                if (event == 0) {
                    queueState(5);
                    return;
                }
                return;
            case 5:
                if (event == 0) {
                    // slideX is set up only while it is null and nothing in this method resets it,
                    // so only the first visit shows the full slide.
                    if (slideX == null) {
                        slideX = new int[6];
                        for (int item = 0; item < 6; item++) {
                            // Rows start at x 240, 250 and so on up to 290, off the right edge, so
                            // they arrive one after another.
                            slideX[item] = 240 + item * 10;
                        }
                    }
                    loadMenuResources();
                    secondaryAnim = null;
                    primaryAnim = null;
                    initMenu(1);
                    if (audioSettings[0] == 0) {
                        playMusic(0, false);
                    }
                    return;
                }
                if (event == 2) {
                    drawMenuFrame(null, -1, -1);
                    frameSprite.paintFrame(graphics, 5, 0, 0, 0);
                    softkeyFont.drawFormattedString(graphics, findString(0, 75), 85, 18, 0);
                    frameSprite.paintFrame(graphics, 6, 0, 0, 0);
                    uiSprite.setPalette(1);
                    for (int item = 0; item < 6; item++) {
                        int rowY = 102 + item * 25;
                        frameSprite.paintFrame(graphics, 2, slideX[item] - 10, rowY, 0);
                        mainFont.drawString(graphics, findString(1, menuItems[item]), slideX[item] + 140 - 10, rowY + 6, 24);
                        // Rows move in paint events, 35 px each, and stop at 90; row 5 goes 290,
                        // 255, 220, 185, 150, 115 and then 90, so the menu arrives after six
                        // paints.
                        slideX[item] -= 35;
                        if (slideX[item] <= 90) {
                            slideX[item] = 90;
                        }
                    }
                    // Row 5 starts farthest out and so arrives last; once it reaches 90 the menu
                    // screen takes over.
                    if (slideX[5] <= 90) {
                        setState(6);
                    }
                    return;
                }
                return;
            case 6:
                if (event == 0) {
                    menuReady = true;
                    loadMenuResources();
                    secondaryAnim = null;
                    primaryAnim = null;
                    initMenu(1);
                    // The main menu always leaves cup mode off, and sets it again around the
                    // trigger check so handleTrigger starts with it off.
                    cupMode = false;
                    return;
                }
                if (event == 2) {
                    paintMenu();
                    return;
                }
                if (event == 1) {
                    updateMenu();
                    cupMode = false;
                    if (checkTrigger(10)) {
                        handleTrigger();
                    }
                    cupMode = false;
                    return;
                }
                return;
            case 8:
                if (event == 1) {
                    updateMenu();
                    return;
                }
                if (event == 2) {
                    paintMenu();
                    return;
                }
                return;
            case 9:
                if (event == 2) {
                    paintOptions();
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
                    if (subMenu == 12) {
                        int itemHeight = uiSprite.getFrameHeight(24);
                        for (int item = 0; item < menuItems.length; item++) {
                            // Pressing a row selects it; releasing in the same row sets keys to
                            // 0x50020, the confirm bits, so the confirm branch below runs in this
                            // same update.
                            if (isPressedIn(8, 109 + item * (itemHeight + 5), 229, itemHeight)) {
                                selection = item;
                                redraw = true;
                            }
                            if (isReleasedIn(8, 109 + item * (itemHeight + 5), 229, itemHeight)) {
                                keys = 327712;
                                redraw = true;
                            }
                        }
                        if ((keys & 0x20000) != 0) {
                            closeSubMenu();
                            popState();
                            return;
                        }
                        if ((keys & 0x4004) != 0) {
                            // Up and down wrap around: up from 0 goes to the last row, down from
                            // the last row goes to 0.
                            selection = selection - 1 < 0 ? menuItems.length - 1 : selection - 1;
                            return;
                        }
                        if ((keys & 0x8100) != 0) {
                            selection = selection + 1 >= menuItems.length ? 0 : selection + 1;
                            return;
                        }
                        if ((keys & 0x50020) != 0) {
                            openSubMenu(13 + selection);
                            if (menuItems != null && menuItems.length > 1) {
                                String text = findString(1, menuItems[1]);
                                textFont.wrapText(text, 186);
                                // Lines per page come from a 188 px text height; with a line
                                // height of 12 and spacing of 2, 188 / 15 gives 12 lines per page.
                                int linesPerPage = 188 / (textFont.getLineHeight() + textFont.lineSpacing + 1);
                                // Ceiling division: 30 lines at 12 per page give 2 full pages plus
                                // 1, so 3 pages.
                                int pageTotal = Sprite.lineCount / linesPerPage + (Sprite.lineCount % linesPerPage == 0 ? 0 : 1);
                                // Entry 0 stays empty; pages start at index 1.
                                pages = new String[pageTotal + 1];
                                pages[0] = null;
                                for (int page = 0; page < pageTotal; page++) {
                                    int firstLine = page * linesPerPage;
                                    int lastLine;
                                    if ((lastLine = (page + 1) * linesPerPage - 1) > Sprite.lineCount - 1) {
                                        lastLine = Sprite.lineCount - 1;
                                    }
                                    // lineOffsets holds a start and end offset per line, so line n
                                    // starts at index 2n and ends at index 2n + 1.
                                    pages[page + 1] = text.substring(Sprite.lineOffsets[firstLine << 1], Sprite.lineOffsets[(lastLine << 1) + 1]);
                                }
                                return;
                            }
                        }
                    } else {
                        if ((keys & 0x20000) != 0) {
                            closeSubMenu();
                            // Pages are dropped on back, so the next topic builds its own.
                            pages = null;
                            return;
                        }
                        // Only the 0x40000 key moves forward, and it stops at the last page, index
                        // pages.length - 2.
                        if ((keys & 0x40000) != 0 && selection < pages.length - 2) {
                            selection++;
                        }
                    }
                    return;
                }
                if (event == 2) {
                    if (subMenu == 12) {
                        if (redraw) {
                            drawMenuFrame(null, 2, 3);
                            frameSprite.paintFrame(graphics, 5, 0, 0, 0);
                            frameSprite.paintFrame(graphics, 6, 0, 0, 0);
                            softkeyFont.drawFormattedString(graphics, findString(0, 75), 85, 18, 0);
                            int itemHeight = uiSprite.getFrameHeight(24);
                            // Buttons are at least 136 px wide and are drawn from a left cap
                            // (frame 23), tiled middle pieces (frame 24) and a right cap (frame
                            // 25).
                            uiSprite.getFrameWidth(14);
                            for (int item = 0; item < menuItems.length; item++) {
                                String label = findString(1, menuItems[item]);
                                int selected = selection == item ? 1 : 0;
                                int buttonY = 109 + item * (itemHeight + 5);
                                String caption = label.toUpperCase();
                                Sprite font = mainFont;
                                int lineHeight = font.getLineHeight();
                                int captionWidth;
                                if ((captionWidth = font.stringWidth(caption)) < 136) {
                                    captionWidth = 136;
                                }
                                int leftWidth = uiSprite.getFrameWidth(23);
                                uiSprite.getFrameWidth(25);
                                int middleWidth = uiSprite.getFrameWidth(24);
                                int middleHeight = uiSprite.getFrameHeight(24);
                                // Centres the caption at x 120 by moving left by half its width
                                // and by the left cap's width.
                                int buttonX = 120 - (captionWidth >> 1) - leftWidth;
                                int offset = leftWidth;
                                int cut = -1;
                                uiSprite.setPalette(selected != 0 ? 3 : 1);
                                uiSprite.paintFrame(graphics, 23, buttonX, buttonY, 0);
                                // Tile the middle piece; the last tile is clipped to the button width.
                                while (offset < captionWidth + leftWidth) {
                                    // With a caption of 136, a left cap of 8 and a middle of 30,
                                    // tiles go at 8, 38, 68 and 98; the next one would pass 144,
                                    // so it is drawn from 114 with a clip starting at 128 and only
                                    // 128 to 144 shows.
                                    if (offset + middleWidth > captionWidth + leftWidth) {
                                        cut = offset;
                                        offset = captionWidth + leftWidth - middleWidth;
                                        clipTo(graphics, buttonX + cut, buttonY - 1, middleWidth + 2, middleHeight + 2);
                                    }
                                    uiSprite.paintFrame(graphics, 24, buttonX + offset, buttonY, 0);
                                    offset += middleWidth;
                                    // The clip is reset after the clipped tile, because cut stays
                                    // set for the rest of the row.
                                    if (cut > 0) {
                                        clipTo(graphics, 0, 0, 240, 350);
                                    }
                                }
                                uiSprite.paintFrame(graphics, 25, buttonX + offset, buttonY, 0);
                                uiSprite.setPalette(0);
                                if (caption != null) {
                                    font.setPalette(0);
                                    font.drawString(graphics, caption, 120, buttonY + (lineHeight >> 1), 17);
                                }
                            }
                            redraw = false;
                        }
                        // The ticker strip at y 311 is drawn on every paint, even without a full
                        // redraw, with the clip limited to that band.
                        graphics.setClip(0, 311, 240, 14);
                        drawMenuFrame(null, 2, 3);
                        fillAlphaRect(graphics, 3350455, 0, 311, 240, 14, 70);
                        drawTicker(softkeyFont, findString(1, menuItems[selection]), 240, 316, 0, 4);
                        return;
                    }
                    int pageTotal = pages.length - 1;
                    if (redraw) {
                        // Right softkey 3 shows only while there are more pages; on the last page
                        // it is hidden.
                        drawMenuFrame(null, 2, selection < pageTotal - 1 ? 3 : -1);
                        frameSprite.paintFrame(graphics, 5, 0, 0, 0);
                        frameSprite.paintFrame(graphics, 6, 0, 0, 0);
                        fillAlphaRect(graphics, 16777215, 19, 100, 197, 199, 60);
                        String pageText = pages[selection + 1];
                        clipTo(graphics, 27, 100, 240, 191);
                        textFont.setPalette(1);
                        textFont.drawStringInWidth(graphics, pageText, 27, 106, 0, 186);
                        clipTo(graphics, 0, 0, 240, 350);
                        // Page counter such as 1/3, using selection + 1 because selection counts
                        // from 0.
                        String counter = new StringBuffer().append(findString(0, 79)).append(" ").append(selection + 1).append("/")
                                .append(pageTotal).toString();
                        textFont.stringWidth(counter);
                        textFont.drawString(graphics, counter, 120, 294, 17);
                        mainFont.setPalette(0);
                        mainFont.drawStringInWidth(graphics, findString(1, menuItems[0]), 161, 19, 3, 151);
                        textFont.setPalette(0);
                        redraw = false;
                    }
                    graphics.setClip(0, 311, 240, 14);
                    drawMenuFrame(null, 2, 3);
                    fillAlphaRect(graphics, 3350455, 0, 311, 240, 14, 70);
                    drawTicker(softkeyFont, findString(1, menuItems[0]), 240, 316, 0, 4);
                    return;
                }
                if (event == 3) {
                    return;
                }
                return;
            case 11:
                if (event == 0) {
                    // Starts each load at 0 and clears the first-finish mark.
                    loadProgress = 0;
                    loadingDone = false;
                    return;
                }
                if (event == 1) {
                    switch (nextState) {
                        case 40:
                            // Match loading for state 40, competition loading for state 44, and
                            // the general loader for any other target.
                            loadProgress = Match.loadStep();
                            break;
                        case 44:
                            if (!loadingDone) {
                                loadProgress = Competition.loadStep();
                                break;
                            }
                            // Once the competition loader has reported the first finish, it is not
                            // called again and the result is treated as finished.
                            loadProgress = -1;
                            break;
                        default:
                            loadProgress = loadNextChunk();
                            break;
                    }
                    // Finishing takes two updates: the first -1 only sets loadingDone, and the
                    // next -1 switches to nextState.
                    if (loadProgress == -1) {
                        if (loadingDone) {
                            if (nextState == 44 || nextState == 40) {
                                releaseLoader();
                            }
                            setState(nextState);
                            // After the switch, music starts again only if the state now on top of
                            // the stack is 26.
                            if (stateStack[stateDepth] == 26) {
                                playMusic(0, false);
                            }
                            setTransition(1);
                        }
                        loadingDone = true;
                        return;
                    }
                    // Values above 100 are clamped so the progress bar never goes past full.
                    if (loadProgress >= 100) {
                        loadProgress = 100;
                    }
                    return;
                }
                if (event == 2) {
                    // The simple mode, used after the portal screens, draws only a bar at y 326.
                    if (simpleLoading) {
                        if (loadProgress >= 0) {
                            fillAlphaRect(graphics, 0, 0, 0, 240, 350, 100);
                        }
                        drawProgressBar(3391234, 326, 120, 3, loadProgress);
                        return;
                    }
                    int minTicks = 0;
                    if (redraw) {
                        // Match and competition loads draw the panel at once; other loads wait
                        // until loadTicks reaches 3.
                        if (nextState != 40 && nextState != 44) {
                            minTicks = 3;
                        }
                        fillAlphaRect(graphics, 0, 0, 0, 240, 350, 100);
                        // Without frameSprite nothing else is drawn, only the bar at y 257.
                        if (frameSprite == null) {
                            drawProgressBar(3391234, 257, 120, 3, loadProgress);
                            return;
                        }
                        frameSprite.paintFrame(graphics, 5, 0, 0, 0);
                        if (loadTicks >= minTicks) {
                            frameSprite.paintFrame(graphics, 6, 0, 0, 0);
                            softkeyFont.setPalette(0);
                            softkeyFont.drawFormattedString(graphics, findString(0, 75), 85, 18, 0);
                            fillAlphaRect(graphics, panelColor, 32, 123, 175, 141, panelAlpha);
                            int frameWidth = frameSprite.getFrameWidth(27);
                            // Subtraction binds before the shift, so this is (240 - width) / 2,
                            // which centres frame 27.
                            frameSprite.paintFrame(graphics, 27, 240 - frameWidth >> 1, 109, 0);
                        }
                        switch (nextState) {
                            case 40:
                                if (loadTicks == 1) {
                                    // The tip is picked once at tick 1 and shown from tick 5; mode
                                    // 7 draws from group 2 at 69 + tip and other modes from group
                                    // 2 at 32 + tip.
                                    if (gameMode == 7) {
                                        tipIndex = randomRange(0, 11);
                                    } else {
                                        tipIndex = randomRange(0, 4);
                                    }
                                }
                                if (loadTicks >= 5) {
                                    mainFont.drawString(graphics, findString(0, 81), 120, 110, 17);
                                    if (gameMode == 7) {
                                        drawTip(findString(2, 69 + tipIndex), true);
                                        redraw = false;
                                    } else {
                                        drawTip(findString(2, 32 + tipIndex), true);
                                        redraw = false;
                                    }
                                }
                                // The animation is drawn only when lineCount, left by the last
                                // text wrap, is at most 5.
                                if (loadTicks >= minTicks && Sprite.lineCount <= 5) {
                                    primaryAnim.update(graphics, 80, 240);
                                }
                                break;
                            case 44:
                                if (textGroups[3] != null) {
                                    // The name of the current competition is shown instead of a
                                    // random tip.
                                    String competitionName = findString(3, Competition.nameIds[Competition.current]);
                                    mainFont.drawString(graphics, findString(0, 20), 120, 110, 17);
                                    drawTip(competitionName, false);
                                    redraw = false;
                                }
                                break;
                            default:
                                // Other targets pick a tip at tick 2 and show group 1 at 169 + tip
                                // from tick 5, once text group 1 has been loaded.
                                if (loadTicks == 2) {
                                    tipIndex = randomRange(0, 5);
                                }
                                if (loadTicks >= 5 && textGroups[1] != null) {
                                    mainFont.drawString(graphics, findString(0, 20), 120, 110, 17);
                                    drawTip(findString(1, 169 + tipIndex), true);
                                    redraw = false;
                                }
                                break;
                        }
                    }
                    softkeyFont.setPalette(0);
                    // The label sits just above the bar, one line height plus 3 px above y 257.
                    softkeyFont.drawString(graphics, findString(0, 77).toUpperCase(), 120, 257 - softkeyFont.getLineHeight() - 3, 17);
                    softkeyFont.setPalette(0);
                    drawProgressBar(3391234, 257, 120, 3, loadProgress);
                    return;
                }
                if (event == 3) {
                    loadingSprite = null;
                    simpleLoading = false;
                    primaryAnim = null;
                    return;
                }
                return;
            case 12:
                if (event == 0) {
                    cursorAnim = new AnimPlayer(frameSprite, 4, 0);
                    return;
                }
                if (event == 1) {
                    // Sub menu 41 is the confirm dialog; confirm starts the match in mode 5 and
                    // does nothing in mode 6.
                    if (subMenu == 41) {
                        if ((keys & 0x20000) != 0) {
                            restoreMenuState();
                            closeSubMenu();
                            return;
                        }
                        if ((keys & 0x50020) != 0) {
                            if (gameMode == 5) {
                                restoreMenuState();
                                startMatch();
                                return;
                            }
                            if (gameMode == 6) {
                                return;
                            }
                        }
                    } else {
                        if ((keys & 0x20000) != 0) {
                            popState();
                            closeSubMenu();
                            // On back the player palette is restored from the selected team; with
                            // settings[0] at 2 or more the index is shifted by 12, so selection 3
                            // gives palette 15.
                            playerSprite.setColors(teamPalette(selection + (settings[0] >= 2 ? 12 : 0)), 0, null);
                            return;
                        }
                        if ((keys & 0x50020) != 0) {
                            saveMenuState();
                            openSubMenu(41);
                        }
                    }
                    return;
                }
                if (event == 2) {
                    paintTeamInfo();
                    return;
                }
                if (event == 3) {
                    cursorAnim = null;
                    return;
                }
                return;
            case 20:
                if (event == 0) {
                    // Flag 3, set by the shop, means the screen is entered again after team setup,
                    // so the second row is selected and the team animation is built with its
                    // palette.
                    if (isFlagSet(3)) {
                        selection = 1;
                        setFlag(false, 3);
                        loadTeamSprites();
                        primaryAnim = createPlayerAnim();
                        int[] colors = buildPalette(baseColors, paletteMap);
                        primaryAnim.sprite.setColors(colors, 0, null);
                        teamPreview = true;
                        return;
                    }
                    selection = 0;
                    teamPreview = false;
                    return;
                }
                if (event == 1) {
                    updateMenu();
                    return;
                }
                if (event == 2) {
                    paintMenu();
                    return;
                }
                return;
            case 21:
                if (event == 0) {
                    nameBuffer = "";
                    playerName = "";
                    editingName = false;
                    // The team type is reset to 0 on every entry, so selection always starts at 0.
                    settings[0] = 0;
                    selection = settings[0] >= 2 ? 1 : 0;
                    return;
                }
                if (event == 1) {
                    // 0x4000 stops editing and 0x8100 starts it; these branches return or fall
                    // through to the back and typing code below.
                    if ((keys & 0x4000) != 0) {
                        if (editingName) {
                            editingName = false;
                        }
                    } else if ((keys & 0x8100) != 0) {
                        if (!editingName) {
                            editingName = true;
                            return;
                        }
                    } else if ((keys & 0x1010) == 0 && (keys & 0x2040) == 0 || editingName) {
                        if ((keys & 0x50020) != 0 && !editingName) {
                            editingName = true;
                            return;
                        }
                    } else if (settings[0] >= 2) {
                        settings[0] = 0;
                    } else {
                        settings[0] = 2;
                    }
                    if ((keys & 0x20000) != 0) {
                        if (editingName) {
                            // Back while editing deletes the last character, or stops editing when
                            // the name is already empty; back while not editing clears the name
                            // and leaves the screen.
                            if (nameBuffer.length() == 0) {
                                playerName = "";
                                nameBuffer = "";
                                cursorPos = 0;
                                charIndex = 0;
                                charTimer = 0;
                                editingName = false;
                            } else {
                                playerName = nameBuffer = nameBuffer.substring(0, nameBuffer.length() - 1);
                                refreshNameCursor();
                            }
                        } else {
                            playerName = "";
                            nameBuffer = "";
                            cursorPos = 0;
                            charIndex = 0;
                            charTimer = 0;
                            closeSubMenu();
                            popState();
                        }
                    } else if (editingName) {
                        handleTextInput();
                        // The 0x40000 key accepts the name only when its trimmed length is at
                        // least 3; the team becomes 21 for type 2 and 11 otherwise.
                        if ((keys & 0x40000) != 0 && (playerName = nameBuffer).trim().length() >= 3) {
                            playerTeam = (settings[0] >= 2 ? 20 : 10) + 1;
                            loadTeamSprites();
                            loadState(22);
                        }
                    }
                    if (nameBuffer.trim().length() >= 3) {
                        redraw = true;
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
                    primaryAnim = new AnimPlayer(playerSprite, 0, 0);
                    int[] colors = buildPalette(baseColors, paletteMap);
                    primaryAnim.sprite.setColors(colors, 0, null);
                    // Row 0 may have as many choices as editOptions, row 1 has 3 and rows 2 to 8
                    // have 1; the table is built only once.
                    if (editLimits == null) {
                        editLimits = new byte[9][2];
                        editLimits[0][1] = (byte) editOptions.length;
                        editLimits[1][1] = 3;
                        for (int row = 2; row < editLimits.length; row++) {
                            editLimits[row][1] = 1;
                        }
                    }
                    return;
                }
                if (event == 1) {
                    updateTeamEdit();
                    return;
                }
                if (event == 2) {
                    paintTeamEdit();
                    return;
                }
                return;
            case 23:
                if (event == 0) {
                    teamAnim = new AnimPlayer(playerSprite, 0, 0);
                    int[] colors = buildPalette(baseColors, paletteMap);
                    teamAnim.sprite.setColors(colors, 0, null);
                    primaryAnim = new AnimPlayer(uiSprite, 5, 0);
                    secondaryAnim = new AnimPlayer(uiSprite, 6, 0);
                    // Flag 3 tells state 20 to show the team preview when it is entered again.
                    setFlag(true, 3);
                    buildShopItems();
                    buildShopPrices();
                    shopColumn = firstShopColumn();
                    return;
                }
                if (event == 1) {
                    // Sub menu 36 is a notice that back closes; sub menu 33 asks before leaving
                    // the shop for the main menu.
                    if (subMenu == 36) {
                        if ((keys & 0x20000) != 0) {
                            closeSubMenu();
                            return;
                        }
                    } else if (subMenu == 33) {
                        if ((keys & 0x20000) != 0) {
                            restoreMenuState();
                            closeSubMenu();
                            return;
                        }
                        if ((keys & 0x50020) != 0) {
                            setFlag(true, 3);
                            restoreMenuState();
                            System.out.println("CLICKED HERE -----!@#$%^&*()----");
                            playMusic(0, false);
                            setState(6);
                            return;
                        }
                    } else {
                        updateShopCursor();
                        byte item = shopGrid[shopRow][shopColumn];
                        if ((keys & 0x20000) != 0) {
                            saveMenuState();
                            openSubMenu(33);
                        } else if ((keys & 0x50020) != 0) {
                            // Code 28 opens the roster, codes 23 to 27 pick competition 0 to 4
                            // with its number of rounds, and other codes are items.
                            if (item == 28) {
                                loadState(24);
                                openSubMenu(32);
                            } else if (item >= 23 && item <= 27) {
                                Competition.select((byte) (item - 23));
                                Competition.setRounds(Competition.roundCounts[item - 23]);
                                loadState(43);
                                stopSound();
                            } else if (getRank(rankIndex) <= itemData[item * 10 + 7]) {
                                buyItem(true);
                                // Code 0 and codes outside ownedItems are bought without being
                                // marked as owned.
                                if (item > 0 && item < ownedItems.length) {
                                    ownedItems[item] = 1;
                                }
                            } else {
                                openSubMenu(36);
                            }
                        }
                        if (checkTrigger(11)) {
                            handleShopTrigger();
                        }
                    }
                    return;
                }
                if (event == 2) {
                    paintShop();
                    return;
                }
                return;
            case 24:
                if (event == 0) {
                    initRoster();
                    return;
                }
                if (event == 1) {
                    updateRoster();
                    return;
                }
                if (event == 2) {
                    paintRoster();
                    return;
                }
                return;
            case 26:
                if (event == 0) {
                    initSchedule();
                    return;
                }
                if (event == 1) {
                    updateSchedule();
                    return;
                }
                if (event == 2) {
                    paintSchedule();
                    return;
                }
                return;
            case 30:
                if (event == 0) {
                    if (!cupMode) {
                        playMusic(0, false);
                    }
                    selectMenuItem(5);
                    return;
                }
                if (event == 1) {
                    updateMenu();
                    return;
                }
                if (event == 2) {
                    paintMenu();
                    return;
                }
                return;
            case 31:
                if (event == 0) {
                    return;
                }
                if (event == 1) {
                    if (checkTrigger(0)) {
                        Competition.status = 4;
                    }
                    updateMenu();
                    return;
                }
                if (event == 2) {
                    paintMenu();
                    return;
                }
                return;
            case 40:
                if (event == 0) {
                    competition = null;
                    // Match music starts unless the match phase is 1.
                    if (Match.phase != 1) {
                        playMusic(3, false);
                    }
                    Match.viewMode = 3;
                    return;
                }
                if (event == 1) {
                    // The update event only counts frames; the match decides its next screen in
                    // the paint event below.
                    Match.frame++;
                    return;
                }
                if (event == 2) {
                    int next;
                    // -1 keeps the match running; any other value frees the match and switches
                    // there, unless that state is already on top of the stack.
                    if ((next = match.nextState()) != -1) {
                        Match.release();
                        match = null;
                        releaseMatch();
                        if (stateStack[stateDepth] != next) {
                            setState(next);
                        }
                    }
                    return;
                }
                return;
            case 41:
                if (event == 1) {
                    switch (introMode) {
                        case 2:
                            {
                                processInput();
                                if (!introDone) {
                                    Match.update();
                                    boolean animsDone = false;
                                    // Sound starts once the intro has run longer than introLength
                                    // frames since introStart.
                                    if (frameCount - Match.introStart > Match.introLength) {
                                        if (!musicStarted) {
                                            enableSound(true);
                                            musicStarted = true;
                                        }
                                        ((AnimPlayer) null).update(null, 0, 0);
                                        boolean firstDone = ((AnimPlayer) null).done;
                                        ((AnimPlayer) null).update(null, 0, 0);
                                        animsDone = firstDone & ((AnimPlayer) null).done;
                                    }
                                    // Any of the 0x70020 keys skips the intro; without a key it
                                    // continues.
                                    if ((keys & 0x70020) == 0 && !animsDone) {
                                        break;
                                    }
                                    playEffect(12, false);
                                    introDone = true;
                                    endIntro();
                                    enableSound(true);
                                }
                                break;
                            }
                        case 3:
                            shakeTicks++;
                            // Shake offsets are drawn again every tick, from -5 to 5 on each axis,
                            // for 10 ticks.
                            shakeX = randomRange(-5, 5);
                            shakeY = randomRange(-5, 5);
                            if (shakeTicks >= 10) {
                                introDone = true;
                                endIntro();
                            }
                            break;
                        default:
                            popState();
                            break;
                    }
                    // The match intro waits until pendingFrames is zero before it pops; other
                    // modes pop as soon as they are done.
                    if (introDone && (introMode != 2 || pendingFrames == 0)) {
                        popState();
                    }
                    return;
                }
                if (event == 2) {
                    fillAlphaRect(graphics, 0, 0, 0, 240, 350, 100);
                    switch (introMode) {
                        case 2:
                            if (!introDone) {
                                paintMatch(graphics);
                                fillAlphaRect(graphics, 0, 0, 0, 240, 350, 10);
                                if (frameCount - Match.introStart > Match.introLength) {
                                    int homeX = Match.homeSide.screenPos[0];
                                    int homeY = Match.homeSide.screenPos[1];
                                    int awayX = Match.awaySide.screenPos[0];
                                    int awayY = Match.awaySide.screenPos[1];
                                    ((AnimPlayer) null).draw(graphics, homeX, homeY);
                                    ((AnimPlayer) null).draw(graphics, awayX, awayY);
                                }
                            }
                            break;
                        case 3:
                            if (shakeTicks <= 10) {
                                // Result type 2 draws the title with palette 3; every other result
                                // uses palette 0.
                                if (Match.resultType == 2) {
                                    titleFont.setPalette(3);
                                } else {
                                    titleFont.setPalette(0);
                                }
                                titleFont.drawStringInWidth(graphics, findString(2, 81), 120, 70, 3, 200);
                                titleFont.setPalette(0);
                            }
                            break;
                        default:
                            break;
                    }
                    graphics.setClip(0, 0, 240, 350);
                    if (!softkeysHidden && !introDone) {
                        drawSoftkeys(8, -1, false);
                    }
                    // Back is checked in the paint event and can end only the non-match intros.
                    if ((keys & 0x20000) != 0 && introMode != 2) {
                        introDone = true;
                        endIntro();
                    }
                    return;
                }
                return;
            case 42:
                if (event == 1) {
                    System.out.println("hereeeeeee111111111111111111");
                    switch (infoMode) {
                        case 0:
                            updateInfo();
                            return;
                        case 1:
                            // Down and up wrap through the rows; the early returns and the breaks
                            // lead to the same end.
                            if ((keys & 0x8100) != 0) {
                                if (++selection >= menuItems.length) {
                                    selection = 0;
                                    return;
                                }
                                break;
                            }
                            if ((keys & 0x4004) != 0) {
                                if (--selection < 0) {
                                    selection = menuItems.length - 1;
                                    return;
                                }
                                break;
                            }
                            // Left and right change the row's level by one and clamp it to 1 to 6,
                            // so level 6 plus one stays at 6.
                            if ((keys & 0x1010) != 0) {
                                tacticLevels[selection]--;
                                if (tacticLevels[selection] < 1) {
                                    tacticLevels[selection] = 1;
                                    return;
                                }
                                break;
                            }
                            if ((keys & 0x2040) != 0) {
                                tacticLevels[selection]++;
                                if (tacticLevels[selection] > 6) {
                                    tacticLevels[selection] = 6;
                                    return;
                                }
                                break;
                            }
                            // Back applies all levels to the home side before closing, so changes
                            // take effect only when the screen is left.
                            if ((keys & 0x20000) != 0) {
                                Match.homeSide.applyTactics(tacticLevels);
                                closeSubMenu();
                                popState();
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (event == 2) {
                    System.out.println("hereeeee00000000000000");
                    if (redraw) {
                        fillAlphaRect(graphics, 3417482, 0, 0, 240, 350, 100);
                    }
                    // The label lets inner cases leave both switches at once; sub menu 28 and
                    // unknown ids use a plain break.
                    paint: switch (infoMode) {
                        case 0:
                            {
                                String title = findString(0, 22);
                                switch (subMenu) {
                                    case 20:
                                    case 29:
                                        if (redraw) {
                                            drawMenuPage(title, 2, menuItems[selection] == 3 ? -1 : 3, null);
                                            headerSprite.setPalette(1);
                                            helpSprite.paintFrame(graphics, 4, 3, 50, 0);
                                            redraw = true;
                                        }
                                        drawPagedText(52, 109, 2);
                                        break paint;
                                    case 21:
                                        drawMenuPage(null, 6, 5, findString(0, menuItems[0]));
                                        break paint;
                                    case 22:
                                        drawMenuPage(findString(0, 73), 2, 3, null);
                                        drawPagedText(63, 160, 0);
                                        break paint;
                                    case 23:
                                        drawMenuPage(findString(2, 86), 2, -1, null);
                                        paintInfoList();
                                        break paint;
                                    case 24:
                                        drawMenuPage(null, 6, 5, findString(0, menuItems[0]));
                                        break paint;
                                    case 25:
                                        drawMenuPage(null, 6, 5, findString(2, menuItems[0]));
                                        break paint;
                                    case 26:
                                        drawMenuPage(title, 2, menuItems[selection] == 3 ? -1 : 3, null);
                                        drawPagedText(52, 109, 2);
                                        break paint;
                                    case 27:
                                        paintInfoStats();
                                        break paint;
                                    case 28:
                                        paintInfoHelp();
                                        break;
                                    case 30:
                                        drawMenuPage(null, 6, 5, findString(2, menuItems[0]));
                                        break paint;
                                    default:
                                        break;
                                }
                                return;
                            }
                        case 1:
                            paintTactics();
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
                    if (Competition.stage == 0) {
                        releaseLevel();
                        match = null;
                        releaseMatch();
                    }
                    stopSound();
                    queueState(44);
                    competition = null;
                    competition = new Competition();
                    return;
                }
                return;
            case 44:
                if (event == 1) {
                    Match.frame++;
                    // While the state on top of the stack is below 30, match resources are freed
                    // every update.
                    if (stateStack[stateDepth] < 30) {
                        releaseMatch();
                    }
                    return;
                }
                if (event == 2) {
                    int next = competition.nextState();
                    // Competition screens are not switched while the info overlay, state 42, is on
                    // top of the stack.
                    if (stateStack[stateDepth] != 42 && next != stateStack[stateDepth]) {
                        setState(next);
                    }
                    return;
                }
                return;
            case 51:
                if (event == 0) {
                    if (isFlagSet(13)) {
                        setFlag(false, 13);
                    }
                    return;
                }
                if (event == 1) {
                    if ((keys & 0x4004) != 0) {
                        // Up stops at row 0 and down stops at the last row, with no wrap.
                        if (--selection < 0) {
                            selection = 0;
                            return;
                        }
                    } else if ((keys & 0x8100) != 0) {
                        if (++selection >= menuItems.length - 1) {
                            selection = menuItems.length - 1;
                            return;
                        }
                    } else {
                        if ((keys & 0x1010) != 0) {
                            int choice = optionChoices[selection];
                            // Left and right cycle through this row's values; with 3 values, left
                            // from 0 goes to 2 and right from 2 goes to 0.
                            if (--choice < 0) {
                                optionChoices[selection] = optionValues[selection].length - 1;
                                return;
                            }
                            optionChoices[selection] = choice;
                            return;
                        }
                        if ((keys & 0x2040) != 0) {
                            int choice = optionChoices[selection];
                            choice++;
                            if (choice >= optionValues[selection].length) {
                                optionChoices[selection] = 0;
                                return;
                            }
                            optionChoices[selection] = choice;
                            return;
                        }
                        if ((keys & 0x20000) != 0) {
                            closeSubMenu();
                            popState();
                            return;
                        }
                        if ((keys & 0x50020) != 0) {
                            setFlag(true, 2);
                            if (gameMode == 5) {
                                openSubMenu(8);
                                setFlag(true, 13);
                                // The first five choices are copied into settings before the team
                                // sprites, options and bracket are set up.
                                System.arraycopy(optionChoices, 0, settings, 0, 5);
                                loadTeamSprites();
                                applyOptions();
                                initBracket();
                                return;
                            }
                            if (gameMode == 6) {
                                openSubMenu(9);
                                loadState(54);
                            }
                        }
                    }
                    return;
                }
                if (event == 2) {
                    paintOptionsList();
                    return;
                }
                return;
            case 52:
                if (event == 1) {
                    updateBracket();
                    return;
                }
                if (event == 2) {
                    paintBracket();
                    return;
                }
                return;
            case 53:
                if (event == 0) {
                    if (isFlagSet(6)) {
                        selection = 1;
                        setFlag(false, 6);
                        loadTeamSprites();
                        primaryAnim = createPlayerAnim();
                        int team = bracketTeams[playerSlot];
                        playerSprite.setColors(teamPalette(team), 0, null);
                        teamPreview = true;
                    } else {
                        selection = 0;
                        teamPreview = false;
                    }
                    competitionId = 2;
                    return;
                }
                if (event == 1) {
                    updateMenu();
                    return;
                }
                if (event == 2) {
                    paintMenu();
                    return;
                }
                return;
            case 54:
                if (event == 0) {
                    initBracket();
                    return;
                }
                if (event == 1) {
                    updateBracket();
                    return;
                }
                if (event == 2) {
                    paintBracket();
                    return;
                }
                return;
            case 55:
                if (event == 0) {
                    queueState(56);
                    return;
                }
                return;
            case 56:
                if (event == 0) {
                    buyItem(true);
                    return;
                }
                return;
            case 57:
                if (event == 0) {
                    // Entry 5 of the competition's 11-byte record picks the trophy sprite and
                    // entry 6 its palette; with id 2 these are bytes 27 and 28.
                    trophySprites[competitionInfo[competitionId * 11 + 5]].setPalette(competitionInfo[competitionId * 11 + 6]);
                    promptVisible = false;
                    bracketScroll = 0;
                    return;
                }
                if (event == 1) {
                    boolean twoLegged = isTwoLegged();
                    int stage = 3 - currentStage();
                    int column = currentColumn();
                    int finalPlayed = 0;
                    int advanced = 0;
                    // A positive result before the last round advances; a negative one shows the
                    // prompt; a result after all rounds marks the final as played.
                    if (roundResult != 0 && roundIndex < roundCount) {
                        if (roundResult > 0) {
                            advanced = 1;
                        } else {
                            promptVisible = true;
                        }
                    } else if (roundResult != 0) {
                        finalPlayed = 1;
                        advanced = 1;
                        promptVisible = true;
                        // roundIndex is lowered for one currentStage call so the stage is that of
                        // the final just played, then raised again.
                        roundIndex--;
                        stage = 3 - currentStage();
                        roundIndex++;
                    }
                    if (promptVisible) {
                        if ((keys & 0x50020) != 0) {
                            // Confirm starts a match when there is no result yet, after a win that
                            // was not the final, or after a loss outside cup mode.
                            if (roundResult == 0 || advanced != 0 && finalPlayed == 0 || advanced == 0 && !cupMode) {
                                // A pending pair in this column is cleared in both the slot and
                                // its paired slot before the next opponent is chosen.
                                if (hasPending(column)) {
                                    int slot = slotOf(column);
                                    bracketSlots[column][slot] = 0;
                                    bracketSlots[column][pairedSlot(slot)] = 0;
                                }
                                int opponentSlot;
                                if (column == stage) {
                                    opponentSlot = pairedSlot(playerSlot);
                                } else {
                                    opponentSlot = slotAt(column, pairedSlot(slotOf(column)));
                                }
                                playerTeam = bracketTeams[playerSlot];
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
                                    int otherOpponentSlot = pairedSlot(opponentSlot);
                                    int partnerSlot = pairedSlot(playerSlot);
                                    otherTeam = bracketTeams[partnerSlot];
                                    otherRecordA = teamRecords[partnerSlot][0];
                                    otherRecordB = teamRecords[partnerSlot][1];
                                    otherOpponentTeam = bracketTeams[otherOpponentSlot];
                                    otherOpponentRecordA = teamRecords[otherOpponentSlot][0];
                                    otherOpponentRecordB = teamRecords[otherOpponentSlot][1];
                                }
                                opponentTeam = bracketTeams[opponentSlot];
                                opponentRecordA = teamRecords[opponentSlot][0];
                                opponentRecordB = teamRecords[opponentSlot][1];
                                startMatch();
                                return;
                            }
                            if (finalPlayed != 0) {
                                if (cupMode) {
                                    // A cup final counts a win for side 0 when the competition id
                                    // is above 3 and for side 1 otherwise, then ends the round.
                                    int side = competitionId > 3 ? 0 : 1;
                                    winCounts[side]++;
                                    setFlag(true, 3);
                                    finishRound(false, true);
                                    return;
                                }
                                // Outside cup mode, competition 2 leads to screen 60 and the
                                // others go back to the menu; the result is recorded either way.
                                if (competitionId == 2) {
                                    setState(60);
                                } else {
                                    returnToMenu(6);
                                }
                                recordResult(6);
                                return;
                            }
                            if (hasPending(column)) {
                                int slot = slotOf(column);
                                bracketSlots[column][slot] = 0;
                                bracketSlots[column][pairedSlot(slot)] = 0;
                            }
                            if (cupMode) {
                                finishRound(false, false);
                                return;
                            }
                        } else if ((keys & 0x20000) != 0 && advanced == 0 && !cupMode && roundResult != 0) {
                            abandonCompetition();
                            playMusic(0, false);
                            setState(6);
                        }
                    }
                    return;
                }
                if (event == 2) {
                    int showBadge = 0;
                    boolean twoLegged = isTwoLegged();
                    int stage = 3 - currentStage();
                    int column = currentColumn();
                    int leftKey = -1;
                    int rightKey = 3;
                    int messageId = -1;
                    if (roundResult != 0) {
                        if (roundIndex < roundCount) {
                            if (roundResult > 0) {
                                showBadge = 1;
                                // Message 167 is shown for a win in column 3, 166 for a loss in
                                // cup mode, 163 for other losses with softkeys 6 and 5, and 164
                                // after the final.
                                if (column == 3) {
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
                            showBadge = 1;
                            roundIndex--;
                            stage = 3 - currentStage();
                            roundIndex++;
                        }
                    }
                    if (!promptVisible) {
                        leftKey = -1;
                        rightKey = -1;
                    }
                    drawMenuFrame(findString(1, 34), leftKey, rightKey);
                    // Shift binds after the sums, so rows = 1 << (3 - stage + 1 if two-legged);
                    // stage 1 gives 4 rows, or 8 for a two-legged tie.
                    int rows = 1 << 3 - stage + (twoLegged ? 1 : 0);
                    int slotWidth = uiSprite.getFrameWidth(22);
                    int slotHeight = uiSprite.getFrameHeight(22);
                    // Also (350 - rows * (h + 5)) >> 1, which centres the rows vertically.
                    int top = 350 - rows * (slotHeight + 5) >> 1;
                    int span = twoLegged ? rows * slotHeight + ((rows >> 1) - 1) * 6 - slotHeight * 2 : rows * slotHeight + (rows - 1) * 5 - slotHeight;
                    drawBracketRows(20, top, 0, rows);
                    highlightPos[1] = 0;
                    highlightPos[0] = 0;
                    int lineX = slotWidth + 20;
                    // Column spacing divides the width from the slot edge to x 198 among the 4 -
                    // stage columns left.
                    drawBracket(lineX, top + (twoLegged ? slotHeight : slotHeight >> 1), (198 - lineX) / (4 - stage), span, bracketSlots, stage, 6052956, 16776960);
                    int stageRounds;
                    // Rounds in the last stage are the remainder: 7 rounds at 3 per stage give 1,
                    // and 6 give a full 3.
                    if ((stageRounds = roundCount % roundsPerStage) == 0) {
                        stageRounds = roundsPerStage;
                    }
                    if (roundCount - roundIndex <= stageRounds || twoLegged) {
                        // The next trophy sprite is used for settings[0] of 2 or more in
                        // competition 2 or 4 during a cup run or in mode 6.
                        Sprite trophy = trophySprites[settings[0] >= 2 && (competitionId == 2 || competitionId == 4) && (cupMode || gameMode == 6)
                                ? competitionInfo[competitionId * 11 + 5] + 1
                                : competitionInfo[competitionId * 11 + 5]];
                        trophy.paintAnimation(graphics, 0, 0, 198 + trophy.getFrameWidth(0) / 2, 189 + trophy.getFrameHeight(0));
                    }
                    if (highlightPos[0] != 0 && showBadge != 0) {
                        int badgeX = highlightPos[0];
                        int badgeY = highlightPos[1];
                        String label = findString(1, 138).toUpperCase();
                        // The badge box is the label width plus 3 and 8 px tall, centred on
                        // highlightPos.
                        int boxWidth = softkeyFont.stringWidth(label) + 3;
                        int boxX = badgeX - boxWidth / 2;
                        int boxY = badgeY - 4;
                        graphics.setColor(16776960);
                        graphics.drawRect(boxX, boxY, boxWidth, 8);
                        fillRect(3350455, boxX + 1, boxY + 1, boxWidth - 1, 7);
                        softkeyFont.drawString(graphics, label, boxX + 2, boxY + 2, 20);
                    }
                    if (promptVisible && roundResult != 0 && messageId != -1) {
                        String message = findString(1, messageId);
                        mainFont.measureBlock(message);
                        // The message box is 16 px larger than the measured text and centred on
                        // the 240x350 screen.
                        int boxX = (240 - (Sprite.blockWidth + 16)) / 2;
                        int boxY = (350 - (Sprite.blockHeight + 16)) / 2;
                        graphics.setColor(1613039);
                        graphics.drawRect(boxX, boxY, Sprite.blockWidth + 16, Sprite.blockHeight + 16);
                        fillRect(6052956, boxX + 1, boxY + 1, Sprite.blockWidth + 15, Sprite.blockHeight + 15);
                        mainFont.setPalette(1);
                        mainFont.drawFormattedString(graphics, message, 120, boxY + 10, 17);
                    }
                    return;
                }
                return;
            case 58:
                if (event == 0) {
                    stopSound();
                    Sprite.clearCache();
                    releaseLevel();
                    releaseSprites();
                    releaseMatch();
                    // Entering the portal frees match and sprite data, turns the loading screen to
                    // simple mode and sets flag 14, which startup clears.
                    gameActive = false;
                    simpleLoading = true;
                    setFlag(true, 14);
                    OnlinePortal.openScores(findString(0, 77), 0);
                    return;
                }
                if (event == 1) {
                    int keyCode = 0;
                    // The first match wins, so 0x10000 comes before the others; confirm and
                    // 0x10000 both give code 25, and back gives 26.
                    if ((keys & 0x10000) != 0) {
                        keyCode = 25;
                    } else if ((keys & 0x50020) != 0) {
                        keyCode = 25;
                    } else if ((keys & 0x20000) != 0) {
                        keyCode = 26;
                    } else if ((keys & 0x4000) != 0) {
                        keyCode = 21;
                    } else if ((keys & 0x8000) != 0) {
                        keyCode = 32;
                    } else if ((keys & 0x1000) != 0) {
                        keyCode = 23;
                    } else if ((keys & 0x2000) != 0) {
                        keyCode = 24;
                    } else if ((keys & 4) != 0) {
                        keyCode = 21;
                    } else if ((keys & 0x10) != 0) {
                        keyCode = 23;
                    } else if ((keys & 0x20) != 0) {
                        keyCode = 25;
                    } else if ((keys & 0x40) != 0) {
                        keyCode = 24;
                    } else if ((keys & 0x100) != 0) {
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
                    OnlinePortal.paint(graphics);
                    return;
                }
                return;
            case 59:
                if (event == 0) {
                    stopSound();
                    Sprite.clearCache();
                    releaseLevel();
                    releaseSprites();
                    releaseMatch();
                    gameActive = false;
                    simpleLoading = true;
                    setFlag(true, 14);
                    System.out.println("Entered to GLIVE.");
                    OnlinePortal.openLive(findString(0, 77), 0);
                    return;
                }
                if (event == 1) {
                    System.out.println("update to GLIVE.");
                    int keyCode = 0;
                    if ((keys & 0x10000) != 0) {
                        keyCode = 25;
                    } else if ((keys & 0x50020) != 0) {
                        keyCode = 25;
                    } else if ((keys & 0x20000) != 0) {
                        keyCode = 26;
                    } else if ((keys & 0x4000) != 0) {
                        keyCode = 21;
                    } else if ((keys & 0x8000) != 0) {
                        keyCode = 32;
                    } else if ((keys & 0x1000) != 0) {
                        keyCode = 23;
                    } else if ((keys & 0x2000) != 0) {
                        keyCode = 24;
                    } else if ((keys & 4) != 0) {
                        keyCode = 21;
                    } else if ((keys & 0x10) != 0) {
                        keyCode = 23;
                    } else if ((keys & 0x20) != 0) {
                        keyCode = 25;
                    } else if ((keys & 0x40) != 0) {
                        keyCode = 24;
                    } else if ((keys & 0x100) != 0) {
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
                    OnlinePortal.paint(graphics);
                    return;
                }
                return;
            case 60:
                if (event == 1) {
                    // Any key bit or a press anywhere leads to the scores portal, state 58.
                    if (keys != 0 || isPressedIn(0, 0, 240, 350)) {
                        setState(58);
                    }
                    return;
                }
                if (event == 2) {
                    drawMenuFrame(null, -1, -1);
                    String message = findString(1, 311);
                    fillAlphaRect(graphics, 2185236, 25, 80, 190, 190, 90);
                    mainFont.setPalette(0);
                    mainFont.drawWrappedString(graphics, message, 120, 175, 3, 175, true);
                    if (frameCount % 12 < 6) {
                        mainFont.drawWrappedString(graphics, findString(1, 312), 120, 245, 3, 175, true);
                    }
                    return;
                }
                return;
            case 62:
                if (event == 1) {
                    if ((keys & 0x50020) != 0) {
                        // Confirm runs the trigger handler, then restores the saved menu and
                        // returns to returnState.
                        handleTrigger();
                        restoreMenuState();
                        setState(returnState);
                    }
                    return;
                }
                if (event == 2) {
                    drawMenuFrame(null, -1, 1);
                    String message = findString(1, 303);
                    fillAlphaRect(graphics, 2185236, 25, 80, 190, 190, 90);
                    mainFont.setPalette(0);
                    mainFont.drawWrappedString(graphics, message, 120, 175, 3, 190, true);
                    return;
                }
                return;
            case 201:
                if (event == 0) {
                    enterPause();
                    return;
                }
                if (event == 2) {
                    return;
                }
                if (event == 3) {
                    // Pause is left without exitPause when the previous state is the info screen,
                    // 42.
                    if (previousState() != 42) {
                        exitPause();
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }
}
