/*
 * Draws the shared screen furniture for a fixed 128-pixel-wide layout: the title bar, the softkey
 * bar, message boxes, progress bars and portraits, all through the shared static Graphics. It also
 * keeps the game's persistent state in the "rms_wb08" record store. initRecordStore reads the
 * version record and rebuilds the store with empty records when the format is not current.
 * checkRecord tests a record's size against its fixed layout, resetRecord empties one record, and
 * saveOrLoad copies static fields to or from that record's byte layout. Every method works on
 * static fields, so graphics must be assigned before any drawing call.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every member shown is static, so all screens and the save code share one copy of this state no
 * matter how many canvases exist.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int panelColor = 3350455;
    private static int[] spacings = {50, 30, 30, 63, 50};
    private static int[] rangeStarts = {265, 273};
    private static int[] rangeEnds = {269, 281};
    private static short[] shortTable;
    /**
     * Index 11 is replaced with the loaded player name when record 3 is read, and getName returns
     * playerName for that index.
     */
    private static String[] labels = null;
    private static String[] prefixes;
    private static String[] suffixes;
    static byte[][] byteTables;
    static byte[] byteData;
    private static String[] texts;
    static Graphics graphics;
    static int configValue;
    static int[] stateValues;
    private static Animation leftAnimation;
    private static Animation rightAnimation;
    static Sprite smallFont;
    static Sprite titleFont;
    static Sprite headerFont;
    static Sprite menuFont;
    static Sprite softkeyBar;
    private static Sprite menuSprite;
    static Sprite titleBar;
    static Sprite icons;
    static Sprite characterSprite;
    private static Sprite defaultSprite;
    static Game game;
    static int[] gameSettings;
    static int[] options;
    /**
     * Loaded from record 1. Only the value 106 lets initRecordStore keep the existing records.
     */
    private static byte saveVersion;
    /**
     * Stored inverted in record 14: a byte of 0 means enabled.
     */
    private static boolean vibrationEnabled;
    private static int[] counters;
    private static int selectedIndex;
    private static int[] positions;
    private static int timer;
    private static Image backgroundImage;
    private static byte[] playerFlags;
    /**
     * Stored in record 14, where a byte of 1 means enabled.
     */
    static boolean soundEnabled;
    private static int profileLevel;
    private static int profileWins;
    private static int profileLosses;
    private static String playerName;
    private static byte profileState;
    private static byte profileAvatar;
    private static byte profileTeam;
    private static int matchRound;
    private static int matchTime;
    private static int rankingPoints;
    private static int[] currentLevels;
    /**
     * Set equal to currentLevels on every profile load, so the two differ only after levels change
     * in memory.
     */
    private static int[] shownLevels;
    private static byte[] profileItems;
    private static byte[] profileProgress;
    /**
     * Three rows persisted with 8, 4 and 2 bytes respectively in the match record.
     */
    private static byte[][] bracketScores;
    private static int matchResult;
    private static int playerSlot;
    private static int[] bracketTeams;
    private static byte[] teamUsed;
    /**
     * Eight two-byte pairs, persisted at bytes 41 to 56 of the match record.
     */
    private static byte[][] bracketColors;
    private static int homeGoals;
    private static int awayGoals;
    private static int homeShots;
    private static int awayShots;
    static int matchHalf;
    /**
     * Five values, each saved as one signed byte, so they round-trip only within -128..127.
     */
    private static int[] trophies;

    /**
     * The input reset and match release run first. The previous Game reference is then dropped
     * before new resources load, so it is no longer reachable during loading. The new Game then
     * takes its start option before the state change to 40.
     */
    private static void startNewGame() {
        resetInput();
        releaseMatch();
        game = null;
        loadGameResources();
        game = new Game();
        // resetSettings puts 2 in this slot, and a loaded match record can overwrite it.
        Game.startOption = gameSettings[4];
        setState(40);
    }

    /**
     * With animate true each Animation draws itself. Otherwise the current frame of each is
     * painted straight from its sprite. The second animation always lands gap pixels to the right
     * on the same row.
     */
    private static void drawPair(Animation first, Animation second, int x, int y, int gap, boolean animate) {
        if (animate) {
            first.draw(x, y);
            second.draw(x + gap, y);
            return;
        }
        first.sprite.paintFrame(graphics, first.frame, 0, x, y);
        second.sprite.paintFrame(graphics, second.frame, 0, x + gap, y);
    }

    /**
     * Title is optional, the softkey bar is always drawn, and the message is optional. The message
     * is wrapped inside a full-width box from y 43 to 73, centred on x 64.
     */
    static void drawScreen(String title, int leftKey, int rightKey, String message) {
        if (title != null) {
            if (softkeyBar != null && titleBar != null) {
                titleBar.drawFrame(graphics, 5, 0, 0, 0);
            } else {
                // Used when either bar sprite is missing, covering the same 14-pixel strip with a
                // solid colour.
                fillRect(806405, 0, 0, 128, 14);
            }
            // measure stores the width in Sprite.textWidth, which the next test reads. A 140-pixel
            // title gives 64 - 70 = -6, so it is drawn from x 0. A 100-pixel title gives 14 and is
            // centred on x 64.
            titleFont.measure(title);
            // left-align titles wider than the screen, centre the rest
            if (64 - (Sprite.textWidth >> 1) < 0) {
                titleFont.drawString(graphics, title, 0, 4, 20);
            } else {
                titleFont.drawString(graphics, title, 64, 4, 17);
            }
        }
        drawSoftkeys(leftKey, rightKey, true);
        if (message != null) {
            fillBox(graphics, 3350455, 0, 43, 128, 30);
            // The line height is raised by one only for the message and lowered again right after,
            // so later text using smallFont keeps its normal spacing.
            smallFont.setLineHeight(smallFont.getLineHeight() + 1);
            smallFont.drawWrapped(graphics, message, 64, 58, 3, 128);
            smallFont.setLineHeight(smallFont.getLineHeight() - 1);
        }
    }

    /**
     * Variant of drawScreen using headerFont, with no width check and no message box.
     */
    static void drawHeaderScreen(String title, int leftKey, int rightKey, String message) {
        if (title != null) {
            if (softkeyBar != null && titleBar != null) {
                // The title bar frame is clipped to its top 10 rows, then the clip goes back to
                // the 128 x 116 area the other helpers assume.
                graphics.setClip(0, 0, 128, 10);
                titleBar.drawFrame(graphics, 5, 0, 0, 0);
                graphics.setClip(0, 0, 128, 116);
            } else {
                fillRect(806405, 0, 0, 128, 14);
            }
            headerFont.drawString(graphics, title, 64, 2, 17);
        }
        drawSoftkeys(leftKey, rightKey, true);
    }

    /**
     * Falls back to a plain fill when no background image is loaded, then draws the title and
     * softkeys without a message.
     */
    private static void drawBackgroundScreen(String title, int leftKey, int rightKey) {
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, 0, 0);
        } else {
            fillBackground(graphics, 0, 0, 0, 128, 116);
        }
        drawScreen(title, leftKey, rightKey, null);
    }

    /**
     * The bar is centred horizontally and its outline sits 2 pixels outside the fill on every
     * side. The fill is percent * width / 100 with integer division. Width 100 at 37 percent gives
     * left 14 and a 37-pixel fill. Width 60 at 50 percent gives left 34 and a 30-pixel fill.
     */
    private static void drawProgressBar(int color, int y, int width, int ignored, int percent) {
        graphics.setColor(4399492);
        int left = (128 - width) / 2;
        graphics.drawRect(left - 2, y - 2, width + 4, 6);
        // -1 is treated as a full bar.
        if (percent == -1) {
            percent = 100;
        }
        fillRect(color, left, y, percent * width / 100, 3);
    }

    /**
     * A key id of -1 means no label on that side. Frames 1 and 2 of the bar sprite are overlays
     * drawn only for keys that are present. With drawBar false only the labels are drawn.
     */
    static void drawSoftkeys(int leftKey, int rightKey, boolean drawBar) {
        if (drawBar && softkeyBar != null) {
            softkeyBar.setPalette(0);
            softkeyBar.drawFrame(graphics, 0, 0, 104, 0);
            softkeyBar.setPalette(0);
            if (leftKey != -1) {
                softkeyBar.drawFrame(graphics, 1, 0, 104, 0);
            }
            if (rightKey != -1) {
                softkeyBar.drawFrame(graphics, 2, 0, 104, 0);
            }
        } else if (drawBar && softkeyBar == null) {
            fillRect(806405, 0, 103, 128, 13);
        }
        smallFont.setPalette(0);
        if (leftKey != -1) {
            // Key 31 is shown as icon frame 9 instead of text while Game.activeSlot is -1. The
            // same rule applies to the right key.
            if (leftKey == 31 && Game.activeSlot == -1) {
                icons.drawFrame(graphics, 9, 1, 107, 0);
            } else {
                // Labels come from text group 0. The left one is placed at x 3 and the right one
                // at x 125, both on y 114.
                smallFont.drawString(graphics, getText(0, leftKey), 3, 114, 36);
            }
        }
        if (rightKey != -1) {
            if (rightKey == 31 && Game.activeSlot == -1) {
                icons.drawFrame(graphics, 9, 115, 107, 0);
                // The icon replaces the right label, so nothing more is drawn.
                return;
            }
            smallFont.drawString(graphics, getText(0, rightKey), 125, 114, 40);
        }
    }

    /**
     * Mode 0, then slots 1 to 3 taken from options 3, 1 and 2 in that crossed order. Slot 4
     * becomes 2, which startNewGame copies into Game.startOption.
     */
    private static void resetSettings() {
        gameSettings[0] = 0;
        gameSettings[1] = options[3];
        gameSettings[2] = options[1];
        gameSettings[3] = options[2];
        gameSettings[4] = 2;
    }

    private static void drawPortrait(Animation animation, int x, int y) {
        // The clip is a 24 x 23 window just inside the box at (x, y), so the animation, anchored
        // 13 right and 23 down, cannot draw outside it. The full clip is restored afterwards so
        // later drawing is not cut.
        graphics.setClip(x + 1, y + 1, 24, 23);
        animation.draw(x + 13, y + 23);
        setClipArea(graphics, 0, 0, 128, 116);
    }

    /**
     * Gives an animation with no sprite the default sprite at offsets 0, 0.
     */
    private static void ensureSprite(Animation animation) {
        if (animation.sprite == null) {
            animation.setSprite(defaultSprite, 0, 0);
        }
    }

    /**
     * With prefix -1 the name comes from labels, except for index 11. Otherwise index is ignored
     * and the name is prefixes[prefix] followed by suffixes[suffix].
     */
    static String getName(int index, int prefix, int suffix) {
        if (prefix == -1) {
            // entry 11 is the player's own name
            if (index == 11) {
                return playerName;
            }
            return labels[index];
        }
        return new StringBuffer().append(prefixes[prefix]).append(suffixes[suffix]).toString();
    }

    /**
     * Doubles modes are the values 1 and 3 in gameSettings[0]. Both resetSettings and a profile
     * load set it to 0.
     */
    public static boolean isDoubles() {
        if (gameSettings[0] != 1 && gameSettings[0] != 3) {
            return false;
        }
        return true;
    }

    /**
     * Frame 0 of the menu sprite is the panel. Labels for items 0 to 4 are placed at module
     * positions 6 to 10 of that frame, with texts 103 to 107 of group 1.
     */
    private static void drawMenuLabels(int x, int y) {
        menuSprite.drawFrame(graphics, 0, x, y, 0);
        for (int item = 0; item < 5; item++) {
            int labelX = x + menuSprite.getModuleX(0, item + 6);
            int labelY = y + menuSprite.getModuleY(0, item + 6);
            String label = getText(1, item + 103);
            menuFont.setPalette(0);
            menuFont.drawText(label, labelX, labelY, 3);
        }
    }

    /**
     * Both glyph sets use the same position, and secondary is drawn second, so it paints over
     * primary where they overlap.
     */
    private static void drawMarkers(int x, int y, byte[] primary, byte[] secondary) {
        if (primary != null) {
            drawGlyphs(primary, 15, x + 35, y + 26, 2424524);
        }
        if (secondary != null) {
            drawGlyphs(secondary, 15, x + 35, y + 26, 14024463);
        }
    }

    /**
     * Both animations share characterSprite, with ids 32 and 33 and animations 0 and 1.
     */
    private static void createAnimations() {
        leftAnimation = null;
        rightAnimation = null;
        leftAnimation = new Animation(characterSprite, 32, 0);
        rightAnimation = new Animation(characterSprite, 33, 0);
        leftAnimation.setAnimation(0, false);
        rightAnimation.setAnimation(1, false);
    }

    private static void initRecordStore() {
        try {
            // The version is read only when record 1 exists with size 1. Otherwise saveVersion
            // keeps its current value, which is 0 if it was never set, and that forces a rebuild.
            if (checkRecord(1)) {
                saveOrLoad(false, 1);
            }
            RecordStore store;
            int numRecords = (store = RecordStore.openRecordStore("rms_wb08", true)).getNumRecords();
            // 106 marks the current save format; anything else is rebuilt with 14 empty records
            if (saveVersion != 106) {
                // An empty store, such as one just created by the open call, needs no delete
                // before the records are added.
                if (numRecords != 0) {
                    // an open record store cannot be deleted
                    store.closeRecordStore();
                    RecordStore.deleteRecordStore("rms_wb08");
                    store = RecordStore.openRecordStore("rms_wb08", true);
                }
                // In a new record store, addRecord hands out ids from 1 upward, so these 14 calls
                // create ids 1 to 14, matching every case in checkRecord and saveOrLoad.
                for (int i = 0; i < 14; i++) {
                    store.addRecord(new byte[0], 0, 0);
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {}
        // Always writes version 106, even after an exception above, so the next start keeps the
        // records.
        saveOrLoad(true, 1);
    }

    /**
     * A record is valid only if it has data and its size equals the fixed length that saveOrLoad
     * writes for that id. Ids outside 1 to 14 expect length 0.
     */
    static boolean checkRecord(int recordId) {
        new StringBuffer().append("RMS : CHECK <").append(recordId).append(">").toString();
        boolean valid = true;
        RecordStore store = null;
        try {
            // getRecord returns null for a record with no data, so the empty records made by
            // initRecordStore or resetRecord count as invalid.
            if ((store = RecordStore.openRecordStore("rms_wb08", true)).getRecord(recordId) != null) {
                int recordSize = store.getRecordSize(recordId);
                int expectedSize;
                switch (recordId) {
                    case 1:
                        expectedSize = 1;
                        break;
                    case 2:
                        expectedSize = 7;
                        break;
                    case 3:
                        expectedSize = 77;
                        break;
                    case 4:
                    case 6:
                        expectedSize = 78;
                        break;
                    case 5:
                    case 7:
                        expectedSize = 183;
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        expectedSize = 11;
                        break;
                    case 13:
                        expectedSize = 5;
                        break;
                    case 14:
                        expectedSize = 2;
                        break;
                    default:
                        expectedSize = 0;
                        break;
                }
                if (recordSize != expectedSize) {
                    valid = false;
                }
            } else {
                valid = false;
            }
        } catch (Exception e) {
            valid = false;
        } finally {
            // Closing runs whether the check passed, failed or threw. A failure to close does not
            // change the result.
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {}
        }
        return valid;
    }

    /**
     * Records 3 and 4/6 also reset their in-memory fields first. Every record id is then emptied
     * to zero bytes, so checkRecord reports it invalid until it is saved again.
     */
    private static void resetRecord(int recordId) {
        new StringBuffer().append("RMS : RESET <").append(recordId).append(">").toString();
        RecordStore store = null;
        switch (recordId) {
            case 3:
                resetProfile();
                break;
            case 4:
            case 6:
                resetMatch();
                break;
            default:
                break;
        }
        try {
            (store = RecordStore.openRecordStore("rms_wb08", true)).setRecord(recordId, new byte[0], 0, 0);
        } catch (Exception e) {
            return;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Each id has one fixed byte layout, used both ways. Any exception, such as a missing record
     * or a record shorter than the buffer, makes this return false. Ids without a case do nothing
     * and return true.
     */
    static boolean saveOrLoad(boolean save, int recordId) {
        new StringBuffer().append("RMS : ").append(save ? "SAVE" : "LOAD").append(" <").append(recordId).append(">").toString();
        boolean success = true;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("rms_wb08", true);
            switch (recordId) {
                case 1:
                    {
                        // save format version
                        byte[] data = new byte[1];
                        if (save) {
                            data[0] = 106;
                            store.setRecord(recordId, data, 0, 1);
                            break;
                        }
                        store.getRecord(recordId, data, 0);
                        saveVersion = data[0];
                        break;
                    }
                case 2:
                    {
                        byte[] data = new byte[7];
                        if (save) {
                            // configValue is stored as a 16-bit short, so only values within short
                            // range survive.
                            writeShort(data, 0, (short) configValue);
                            for (int i = 0; i < 5; i++) {
                                data[i + 2] = (byte) options[i];
                            }
                            store.setRecord(recordId, data, 0, 7);
                            break;
                        }
                        store.getRecord(recordId, data, 0);
                        configValue = readShort(data, 0);
                        for (int i = 0; i < 5; i++) {
                            // Option 0 is written but never read back, so it keeps its in-memory
                            // value after a load.
                            if (i != 0) {
                                options[i] = data[i + 2];
                            }
                        }
                        break;
                    }
                case 3:
                    {
                        // Layout: 0 avatar, 1-5 name, 6-11 flags, 12 state, 13 wins, 14 losses, 15
                        // level, 16-19 points, 25-34 five best-score shorts, 35 team, 36-41 items,
                        // 42-46 high-score levels, 47 zero, 48-76 progress.
                        byte[] data = new byte[77];
                        if (save) {
                            data[0] = profileAvatar;
                            data[12] = profileState;
                            data[13] = (byte) profileWins;
                            data[14] = (byte) profileLosses;
                            data[15] = (byte) profileLevel;
                            data[35] = profileTeam;
                            writeInt(data, 16, rankingPoints);
                            System.arraycopy(playerFlags, 0, data, 6, 6);
                            System.arraycopy(profileItems, 0, data, 36, 6);
                            System.arraycopy(HighScores.levels, 0, data, 42, 5);
                            for (int i = 0; i < 5; i++) {
                                writeShort(data, 25 + i * 2, (short) currentLevels[i]);
                            }
                            for (int i = 0; i < playerName.length(); i++) {
                                // Each character keeps only its low byte.
                                data[i + 1] = (byte) playerName.charAt(i);
                            }
                            data[47] = 0;
                            System.arraycopy(profileProgress, 0, data, 48, 29);
                            store.setRecord(recordId, data, 0, 77);
                            break;
                        }
                        store.getRecord(recordId, data, 0);
                        StringBuffer buffer = new StringBuffer();
                        for (int i = 0; i < 5; i++) {
                            // Exactly five bytes are read. trim drops surrounding characters up to
                            // space, including zero bytes, so "Bob" followed by two zero bytes
                            // loads back as "Bob".
                            buffer.append((char) data[i + 1]);
                        }
                        playerName = buffer.toString().trim();
                        profileAvatar = data[0];
                        profileState = data[12];
                        // Bytes are signed, so values above 127 come back negative. For example,
                        // 200 wins is stored as (byte)200 and reads back as -56.
                        profileWins = data[13];
                        profileLosses = data[14];
                        profileLevel = data[15];
                        profileTeam = data[35];
                        rankingPoints = readInt(data, 16);
                        for (int i = 0; i < 5; i++) {
                            currentLevels[i] = readShort(data, 25 + i * 2);
                            shownLevels[i] = currentLevels[i];
                        }
                        System.arraycopy(data, 6, playerFlags, 0, 6);
                        System.arraycopy(data, 36, profileItems, 0, 6);
                        System.arraycopy(data, 42, HighScores.levels, 0, 5);
                        // Loading a profile always leaves non-tournament mode 0.
                        gameSettings[0] = 0;
                        System.arraycopy(data, 48, profileProgress, 0, 29);
                        labels[11] = playerName;
                        break;
                    }
                case 4:
                case 6:
                    {
                        // Layout: 0 round, 1-5 settings, 6 half, 7 home, 8 away, 9-16 teams, 17-40
                        // match data, 41-56 pairs, 57-70 the three groups, 71-74 goals and shots,
                        // 75-76 time, 77 mode.
                        byte[] data = new byte[78];
                        if (save) {
                            data[0] = (byte) matchRound;
                            data[6] = (byte) matchHalf;
                            data[7] = (byte) matchResult;
                            data[8] = (byte) playerSlot;
                            data[71] = (byte) homeGoals;
                            data[72] = (byte) awayGoals;
                            data[73] = (byte) homeShots;
                            data[74] = (byte) awayShots;
                            // Match time is kept as a short and round-trips only within
                            // -32768..32767.
                            writeShort(data, 75, (short) matchTime);
                            System.arraycopy(teamUsed, 0, data, 17, 24);
                            System.arraycopy(bracketScores[0], 0, data, 57, 8);
                            System.arraycopy(bracketScores[1], 0, data, 65, 4);
                            System.arraycopy(bracketScores[2], 0, data, 69, 2);
                            for (int i = 0; i < 8; i++) {
                                if (i < 5) {
                                    data[i + 1] = (byte) gameSettings[i];
                                }
                                data[i + 9] = (byte) bracketTeams[i];
                                data[41 + i * 2] = bracketColors[i][0];
                                data[41 + i * 2 + 1] = bracketColors[i][1];
                            }
                            data[77] = (byte) gameSettings[0];
                            store.setRecord(recordId, data, 0, 78);
                            break;
                        }
                        store.getRecord(recordId, data, 0);
                        matchRound = data[0];
                        matchHalf = data[6];
                        matchResult = data[7];
                        playerSlot = data[8];
                        homeGoals = data[71];
                        awayGoals = data[72];
                        homeShots = data[73];
                        awayShots = data[74];
                        matchTime = readShort(data, 75);
                        System.arraycopy(data, 17, teamUsed, 0, 24);
                        System.arraycopy(data, 57, bracketScores[0], 0, 8);
                        System.arraycopy(data, 65, bracketScores[1], 0, 4);
                        System.arraycopy(data, 69, bracketScores[2], 0, 2);
                        for (int i = 0; i < 8; i++) {
                            if (i < 5) {
                                gameSettings[i] = data[i + 1];
                            }
                            bracketTeams[i] = data[i + 9];
                            bracketColors[i][0] = data[41 + i * 2];
                            bracketColors[i][1] = data[41 + i * 2 + 1];
                        }
                        // The mode is taken from byte 77. When this code wrote the record, it
                        // holds the same value as byte 1.
                        gameSettings[0] = data[77];
                        break;
                    }
                case 5:
                case 7:
                    {
                        // Layout: 0 alternate flag, 1-16 four ints, 17-96 twenty record ints,
                        // 97-98 pair, 99-104 three stage pairs, 105-182 data.
                        byte[] data = new byte[183];
                        if (save) {
                            data[0] = (byte) (Game.useAlternate ? 1 : 0);
                            writeInt(data, 1, Game.total);
                            writeInt(data, 5, Game.bonus);
                            writeInt(data, 9, Game.stage);
                            writeInt(data, 13, Game.elapsed);
                            System.arraycopy(Game.pair, 0, data, 97, 2);
                            System.arraycopy(Game.data, 0, data, 105, 78);
                            for (int i = 0; i < 3; i++) {
                                System.arraycopy(Game.stageData[i], 0, data, 99 + i * 2, 2);
                            }
                            for (int i = 0; i < 20; i++) {
                                int row = i < 10 ? i : i - 10;
                                // The first ten ints are column 0 of rows 0 to 9, and the next ten
                                // are column 1. For example, i = 12 gives row 2, column 1, at
                                // offset 17 + 48 = 65.
                                writeInt(data, 17 + i * 4, Game.records[row][i < 10 ? 0 : 1]);
                            }
                            store.setRecord(recordId, data, 0, 183);
                        } else {
                            store.getRecord(recordId, data, 0);
                            Game.useAlternate = data[0] == 1;
                            Game.total = readInt(data, 1);
                            Game.bonus = readInt(data, 5);
                            Game.stage = readInt(data, 9);
                            Game.elapsed = readInt(data, 13);
                            System.arraycopy(data, 97, Game.pair, 0, 2);
                            System.arraycopy(data, 105, Game.data, 0, 78);
                            // Only stages 0 to Game.stage are restored. Game.stage has to be read
                            // first, as it is above, before this loop runs.
                            for (int i = 0; i <= Game.stage; i++) {
                                System.arraycopy(data, 99 + i * 2, Game.stageData[i], 0, 2);
                            }
                            for (int i = 0; i < 20; i++) {
                                int row = i < 10 ? i : i - 10;
                                Game.records[row][i < 10 ? 0 : 1] = readInt(data, 17 + i * 4);
                            }
                        }
                        // The table is chosen after both saving and loading, so it always matches
                        // useAlternate.
                        if (Game.useAlternate) {
                            Game.currentTable = Game.alternateTable;
                            break;
                        }
                        Game.currentTable = Game.defaultTable;
                        break;
                    }
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    {
                        // scores are stored divided by ten to fit in a short
                        byte[] data = new byte[11];
                        // The levels slot is picked by HighScores.index, not by the record id. For
                        // example, 12345 is saved as 1234 and loads back as 12340.
                        if (save) {
                            data[10] = HighScores.levels[HighScores.index];
                            for (int i = 0; i < 5; i++) {
                                writeShort(data, 0 + i * 2, (short) (HighScores.scores[i] / 10));
                            }
                            store.setRecord(recordId, data, 0, 11);
                            break;
                        }
                        store.getRecord(recordId, data, 0);
                        HighScores.levels[HighScores.index] = data[10];
                        for (int i = 0; i < 5; i++) {
                            HighScores.scores[i] = readShort(data, 0 + i * 2) * 10;
                        }
                        break;
                    }
                case 13:
                    {
                        byte[] data = new byte[5];
                        if (save) {
                            for (int i = 0; i < 5; i++) {
                                data[i] = (byte) trophies[i];
                            }
                            store.setRecord(recordId, data, 0, 5);
                            break;
                        }
                        store.getRecord(recordId, data, 0);
                        for (int i = 0; i < 5; i++) {
                            trophies[i] = data[i];
                        }
                        break;
                    }
                case 14:
                    {
                        // Sound uses 1 for on, and vibration uses 0 for on.
                        byte[] data = new byte[2];
                        if (save) {
                            data[0] = (byte) (soundEnabled ? 1 : 0);
                            data[1] = (byte) (vibrationEnabled ? 0 : 1);
                            store.setRecord(recordId, data, 0, 2);
                            break;
                        }
                        store.getRecord(recordId, data, 0);
                        vibrationEnabled = data[1] == 0;
                        soundEnabled = data[0] == 1;
                        break;
                    }
                default:
                    break;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e2) {}
        }
        return success;
    }

    // counts consecutive 8-byte entries from offset that share the tag byte and the key, ignoring its low skipBytes bytes
    private static int countMatching(int offset, int skipBytes, byte[] data) {
        int shifted;
        // Shifting right and then left by skipBytes * 8 clears the low bytes. With skipBytes 1,
        // 0x12345678 becomes 0x12345600. Java masks an int shift to 5 bits, so skipBytes 4 shifts
        // by 0 and compares the whole int.
        int key = (shifted = readInt(data, offset + 1) >>> (skipBytes << 3)) << (skipBytes << 3);
        int unused = 0;
        byte tag = data[offset];
        int count;
        int value;
        int shiftedValue;
        int maskedValue;
        // Entries are 8 bytes apart, and the loop stops at the end of data, at a different tag, or
        // at a different key. The first entry always matches itself, so a valid offset gives a
        // count of at least 1.
        for (count = 0; offset + (count << 3) < data.length && tag == data[offset + (count << 3)]
                && (maskedValue = (shiftedValue = (value = readInt(data, offset + 1 + (count << 3))) >>> (skipBytes << 3)) << (skipBytes << 3)) == key; count++) {}
        return count;
    }
}
