/*
 * Draws shared screen chrome and persists game state in one record store, and builds nested int
 * arrays from a packed header and data blob. All drawing helpers go through the shared static
 * graphics field, so it must be set before any of them runs. Persistence goes through saveLoad,
 * keyed by record ids 1 to 14: checkRecord accepts a record only when its size equals the fixed
 * length saveLoad writes, and resetRecord clears the matching in-memory state and empties the
 * record. parseArray reads 8-byte header entries (a type byte, a 4-byte key, a length byte and a
 * 2-byte data offset) and recurses one depth at a time, using countEntries to step over each
 * sub-array's entries.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameUtil extends Canvas implements Runnable
{
    private static int statDefaults[] = {
        50, 30, 30, 90, 50
    };

    private static int bottomOffsets[] = {
        265, 274
    };

    private static String labels[];

    /**
     * Holds the preset names read by getName; slot 11, or slot 21 when gameOptions[0] is 2 or
     * more, holds the player's own name, which the profile load writes there.
     */
    private static String playerNames[] = null;

    static String texts[] = null;

    private static String namePrefixes[];

    private static String nameSuffixes[];

    static byte levelData[][];

    private static String extraTexts[];

    static Graphics graphics;
    static int gameCounter;

    private static Sprite leftArrow;
    private static Sprite rightArrow;
    static Font smallFont;
    static Font titleFont;
    static Font labelFont;
    private static Font softKeyBar;
    private static Font legendBank;
    private static Font titleBar;
    static Font iconBank;
    static Font interfaceBank;
    private static Font portraitBank;
    public static long frameTime;
    /**
     * Index 0 is the game mode read by getName, isSecondaryMode and the profile and progress
     * records; indexes 1 to 4 are saved with progress.
     */
    static int gameOptions[];
    /**
     * The five options kept in record 2; resetGameOptions copies entries 1 to 3 of it into
     * gameOptions.
     */
    static int savedOptions[];
    /**
     * Version byte loaded from record 1; initRecordStore rebuilds the store unless it equals 106,
     * so its default of 0 forces a rebuild on first run.
     */
    private static byte storeVersion;
    private static boolean vibrationOn;
    private static int menuIndex;
    private static Font backgroundBank;
    static int cursorX;
    static int cursorY;
    private static int scrollOffset;
    private static Image backgroundImage;
    /**
     * When set, drawSoftKeys draws nothing at all, bar or labels.
     */
    static boolean hideSoftKeys;
    private static byte profileFlags[];
    static boolean soundOn;
    private static int outfitIndex;
    private static int skinIndex;
    private static int hairIndex;
    private static String playerName;
    static byte profileType;
    private static byte profileId;
    private static byte profileLevel;
    private static int progressStage;
    private static int progressTime;
    private static int totalPoints;
    private static int bestScores[];
    /**
     * Starts equal to bestScores on every profile load, so the scores as they stood at load time
     * stay available after bestScores changes.
     */
    private static int previousScores[];
    private static byte unlockedItems[];
    private static byte achievements[];
    private static byte progressFlags[][];
    private static int progressX;
    private static int progressY;
    private static int slotValues[];
    private static byte progressData[];
    private static byte slotPairs[][];
    private static int stageCounter;
    private static int bonusCounter;
    private static int comboCounter;
    private static int missCounter;
    static int currentStage;
    /**
     * Five values kept in record 13, each stored as a single byte.
     */
    private static int tutorialFlags[];

    private static void drawSpritePair(Sprite sprite, Sprite sprite1, int x, int y, int gap, boolean animated)
    {
        // The animated path draws through each sprite's own draw; the other path draws the
        // sprite's current frame directly from its source bank onto graphics, with the second
        // sprite shifted right by gap.
        if(animated)
        {
            sprite.draw(x, y);
            sprite1.draw(x + gap, y);
            return;
        }
        sprite.source.drawFrameDirect(graphics, sprite.frame, 0, x, y);
        sprite1.source.drawFrameDirect(graphics, sprite1.frame, 0, x + gap, y);
    }

    static void drawScreen(String title, int rightKey, int leftKey, String message)
    {
        // A null title skips the title bar entirely, leaving only the soft keys and optional
        // message.
        if(title != null)
        {
            // The bar image is used only when both banks are loaded; otherwise a flat strip 240
            // wide and 30 high stands in.
            if(softKeyBar != null && titleBar != null)
            {
                titleBar.drawFrame(graphics, 5, 0, 0, 0);
            } else
            {
                fillRect(806405, 0, 0, 240, 30);
            }
            // measuring stores the title's width in Font.lastWidth
            titleFont.measure(title);
            // A title wider than the 240-pixel screen is drawn from x 0 instead of centred at x
            // 120, so its start stays visible; for example a width of 260 gives 120 - 130 = -10,
            // which takes the left branch.
            if(120 - (Font.lastWidth >> 1) < 0)
            {
                titleFont.drawString(graphics, title, 0, 8, 20);
            } else
            {
                titleFont.drawString(graphics, title, 120, 8, 17);
            }
        }
        drawSoftKeys(rightKey, leftKey, true);
        if(message != null)
        {
            // The message sits on a translucent band from y 160 to 190, drawn before the text so
            // the text stays on top.
            fillRectAlpha(graphics, 3350455, 0, 160, 240, 30, 70);
            // The line spacing is raised by one for wrapped message text and lowered again right
            // after, because smallFont is shared with every other caller.
            smallFont.setLineSpacing(smallFont.getLineSpacing() + 1);
            smallFont.drawWrapped(graphics, message, 120, 175, 3, 240);
            smallFont.setLineSpacing(smallFont.getLineSpacing() - 1);
        }
    }

    private static void drawScreenWithBackground(String title, int rightKey, int leftKey)
    {
        // The background goes down first so the title bar and soft keys drawn by drawScreen appear
        // over it.
        if(backgroundImage != null)
            graphics.drawImage(backgroundImage, 0, 0, 0);
        drawScreen(title, rightKey, leftKey, null);
    }

    private static void drawProgressBar(int color, int y, int current, int total, int percent)
    {
        graphics.setColor(4399492);
        graphics.drawRect(58, y - 2, 124, 6);
        // A percent of -1 means a full bar; the fill is percent of 120 pixels, so 50 gives (50 *
        // 120) / 100 = 60 pixels inside the 124-wide outline starting at x 58.
        if(percent == -1)
            percent = 100;
        fillRect(color, 60, y, (percent * 120) / 100, 3);
    }

    static void drawSoftKeys(int rightKey, int leftKey, boolean drawBar)
    {
        // Returning here skips both the bar and both key labels.
        if(hideSoftKeys)
            return;
        if(drawBar && softKeyBar != null)
        {
            // Frame 0 is the empty bar; frames 2 and 1 add the right and left key backgrounds only
            // for keys that are present, where -1 marks an absent key.
            softKeyBar.setStyle(0);
            softKeyBar.drawFrame(graphics, 0, 0, 333, 0);
            softKeyBar.setStyle(0);
            if(rightKey != -1)
                softKeyBar.drawFrame(graphics, 2, 0, 333, 0);
            if(leftKey != -1)
                softKeyBar.drawFrame(graphics, 1, 0, 333, 0);
        } else
        if(drawBar && softKeyBar == null)
            fillRect(806405, 0, 337, 240, 13);
        smallFont.setStyle(0);
        // Labels come from text table 0 by key id, the right one at x 237 and the left one at x 3;
        // key 31 with no active menu draws icon frame 9 instead of text, and the same test on
        // rightKey also decides the left side.
        if(rightKey != -1)
            if(rightKey == 31 && GameScreen.activeMenu == -1)
                iconBank.drawFrame(graphics, 9, 227, 341, 0);
            else
                smallFont.drawString(graphics, getText(0, rightKey), 237, 348, 40);
        if(leftKey != -1)
            if(rightKey == 31 && GameScreen.activeMenu == -1)
            {
                iconBank.drawFrame(graphics, 9, 1, 341, 0);
                return;
            } else
            {
                smallFont.drawString(graphics, getText(0, leftKey), 3, 348, 36);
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

    private static void drawPortrait(Sprite sprite, int x, int y)
    {
        // The clip keeps the sprite inside the 48 by 52 interior of the portrait frame; the sprite
        // is anchored at x + 25, y + 49, near the bottom centre of that area.
        graphics.setClip(x + 1, y + 1, 48, 52);
        sprite.draw(x + 25, y + 49);
        // Restoring the full 240 by 350 clip is needed or every later draw would be cut to the
        // portrait box.
        setClipArea(graphics, 0, 0, 240, 350);
    }

    private static void ensureSpriteLoaded(Sprite sprite)
    {
        // Loads from portraitBank only once; a sprite whose source is already set is left
        // untouched.
        if(sprite.source == null)
            sprite.load(portraitBank, 0, 0);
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
            return playerNames[index];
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
        legendBank.drawFrame(graphics, 0, x, y, 0);
        for(int i = 0; i < 5; i++)
        {
            int labelX = x + legendBank.getAnchorX(0, i + 6);
            int labelY = y + legendBank.getAnchorY(0, i + 6);
            String s = getText(1, i + 103);
            labelFont.setStyle(0);
            labelFont.drawLabel(s, labelX, labelY, 3);
        }
    }

    private static void drawShapes(int x, int y, byte first[], byte second[])
    {
        // Either outline may be null and is then skipped; both share the same centre at x + 63, y
        // + 50, so the second is drawn over the first in its own colour.
        if(first != null)
            drawShape(first, 20, x + 63, y + 50, 2424524);
        if(second != null)
            drawShape(second, 20, x + 63, y + 50, 14024463);
    }

    private static void createSelectionSprites()
    {
        // Both arrows are rebuilt from frames 32 and 33 of interfaceBank, so any earlier arrow
        // sprites are dropped and state such as the current animation starts over.
        leftArrow = null;
        rightArrow = null;
        leftArrow = new Sprite(interfaceBank, 32, 0);
        rightArrow = new Sprite(interfaceBank, 33, 0);
        leftArrow.setAnimation(0, false);
        rightArrow.setAnimation(1, false);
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
            resetProfile();
            break;

        case 4:
        case 6:
            resetProgress();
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
        try
        {
            // The store is opened for each call, and any exception makes the call return false;
            // each case reads or writes a buffer whose fixed size matches the value checkRecord
            // expects.
            RecordStore store = RecordStore.openRecordStore("rms_wb08", true);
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
                        bs[0] = profileId;
                        bs[15] = profileType;
                        bs[16] = (byte)skinIndex;
                        bs[17] = (byte)hairIndex;
                        bs[18] = (byte)outfitIndex;
                        bs[38] = profileLevel;
                        writeInt(bs, 19, totalPoints);
                        System.arraycopy(profileFlags, 0, bs, 9, 6);
                        System.arraycopy(unlockedItems, 0, bs, 39, 6);
                        System.arraycopy(HighScores.medals, 0, bs, 45, 5);
                        for(int i = 0; i < 5; i++)
                            writeShort(bs, 28 + i * 2, (short)bestScores[i]);

                        // Each name character is stored as its low byte, one per byte from index
                        // 1; loading always reads eight bytes.
                        for(int i = 0; i < playerName.length(); i++)
                            bs[i + 1] = (byte)playerName.charAt(i);

                        // Only whether the mode is 2 or above is kept, so loading restores
                        // gameOptions[0] as either 0 or 2.
                        bs[50] = (byte)(gameOptions[0] >= 2 ? 1 : 0);
                        System.arraycopy(achievements, 0, bs, 51, 29);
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
                    profileId = bs[0];
                    profileType = bs[15];
                    skinIndex = bs[16];
                    hairIndex = bs[17];
                    outfitIndex = bs[18];
                    profileLevel = bs[38];
                    totalPoints = readInt(bs, 19);
                    for(int i = 0; i < 5; i++)
                    {
                        bestScores[i] = readShort(bs, 28 + i * 2);
                        previousScores[i] = bestScores[i];
                    }

                    System.arraycopy(bs, 9, profileFlags, 0, 6);
                    System.arraycopy(bs, 39, unlockedItems, 0, 6);
                    System.arraycopy(bs, 45, HighScores.medals, 0, 5);
                    gameOptions[0] = bs[50] == 0 ? 0 : 2;
                    System.arraycopy(bs, 51, achievements, 0, 29);
                    // The loaded name replaces the player's slot in playerNames, and the slot
                    // index depends on the mode restored just above.
                    playerNames[(gameOptions[0] >= 2 ? 20 : 10) + 1] = playerName;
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
                        bs[0] = (byte)progressStage;
                        bs[6] = (byte)currentStage;
                        bs[7] = (byte)progressX;
                        bs[8] = (byte)progressY;
                        bs[71] = (byte)stageCounter;
                        bs[72] = (byte)bonusCounter;
                        bs[73] = (byte)comboCounter;
                        bs[74] = (byte)missCounter;
                        writeShort(bs, 75, (short)progressTime);
                        System.arraycopy(progressData, 0, bs, 17, 24);
                        System.arraycopy(progressFlags[0], 0, bs, 57, 8);
                        System.arraycopy(progressFlags[1], 0, bs, 65, 4);
                        System.arraycopy(progressFlags[2], 0, bs, 69, 2);
                        // Fields held in a single byte wrap outside -128 to 127; for example a
                        // slot value of 200 is read back as -56.
                        for(int i = 0; i < 8; i++)
                        {
                            if(i < 5)
                                bs[i + 1] = (byte)gameOptions[i];
                            bs[i + 9] = (byte)slotValues[i];
                            bs[41 + i * 2] = slotPairs[i][0];
                            bs[41 + i * 2 + 1] = slotPairs[i][1];
                        }

                        bs[77] = (byte)gameOptions[0];
                        store.setRecord(id, bs, 0, 78);
                        break;
                    }
                    store.getRecord(id, bs, 0);
                    progressStage = bs[0];
                    currentStage = bs[6];
                    progressX = bs[7];
                    progressY = bs[8];
                    stageCounter = bs[71];
                    bonusCounter = bs[72];
                    comboCounter = bs[73];
                    missCounter = bs[74];
                    progressTime = readShort(bs, 75);
                    System.arraycopy(bs, 17, progressData, 0, 24);
                    System.arraycopy(bs, 57, progressFlags[0], 0, 8);
                    System.arraycopy(bs, 65, progressFlags[1], 0, 4);
                    System.arraycopy(bs, 69, progressFlags[2], 0, 2);
                    for(int i = 0; i < 8; i++)
                    {
                        if(i < 5)
                            gameOptions[i] = bs[i + 1];
                        slotValues[i] = bs[i + 9];
                        slotPairs[i][0] = bs[41 + i * 2];
                        slotPairs[i][1] = bs[41 + i * 2 + 1];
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
                        bs[0] = (byte)(GameScreen.playerTurn ? 1 : 0);
                        writeInt(bs, 1, GameScreen.score);
                        writeInt(bs, 5, GameScreen.time);
                        writeInt(bs, 9, GameScreen.roundIndex);
                        writeInt(bs, 13, GameScreen.bonus);
                        System.arraycopy(GameScreen.teamIds, 0, bs, 97, 2);
                        System.arraycopy(GameScreen.matchData, 0, bs, 105, 78);
                        for(int i = 0; i < 3; i++)
                            System.arraycopy(GameScreen.roundData[i], 0, bs, 99 + i * 2, 2);

                        // Entries 0-9 hold column 0 of rows 0-9 and entries 10-19 hold column 1;
                        // for example i = 12 maps to row 2, column 1, at byte 17 + 48 = 65.
                        for(int i = 0; i < 20; i++)
                        {
                            int row = i < 10 ? i : i - 10;
                            writeInt(bs, 17 + i * 4, GameScreen.roundScores[row][i < 10 ? 0 : 1]);
                        }

                        store.setRecord(id, bs, 0, 183);
                    } else
                    {
                        store.getRecord(id, bs, 0);
                        GameScreen.playerTurn = bs[0] == 1;
                        GameScreen.score = readInt(bs, 1);
                        GameScreen.time = readInt(bs, 5);
                        GameScreen.roundIndex = readInt(bs, 9);
                        GameScreen.bonus = readInt(bs, 13);
                        System.arraycopy(bs, 97, GameScreen.teamIds, 0, 2);
                        System.arraycopy(bs, 105, GameScreen.matchData, 0, 78);
                        // Only the round data pairs up to the saved round index are restored;
                        // later rows keep their current contents.
                        for(int i = 0; i <= GameScreen.roundIndex; i++)
                            System.arraycopy(bs, 99 + i * 2, GameScreen.roundData[i], 0, 2);

                        for(int i = 0; i < 20; i++)
                        {
                            int row = i < 10 ? i : i - 10;
                            GameScreen.roundScores[row][i < 10 ? 0 : 1] = readInt(bs, 17 + i * 4);
                        }

                    }
                    // Runs after both save and load, so the current team always follows the turn
                    // flag.
                    if(GameScreen.playerTurn)
                    {
                        GameScreen.currentTeam = GameScreen.playerTeam;
                        break;
                    }
                    GameScreen.currentTeam = GameScreen.opponentTeam;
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
                        bs[10] = HighScores.medals[HighScores.level];
                        for(int i = 0; i < 5; i++)
                            writeShort(bs, 0 + i * 2, (short)(HighScores.scores[i] / 10));

                        store.setRecord(id, bs, 0, 11);
                        break;
                    }
                    store.getRecord(id, bs, 0);
                    HighScores.medals[HighScores.level] = bs[10];
                    for(int i = 0; i < 5; i++)
                        HighScores.scores[i] = readShort(bs, 0 + i * 2) * 10;

                    break;
                }

            case 13:
                {
                    byte bs[] = new byte[5];
                    if(save)
                    {
                        for(int i = 0; i < 5; i++)
                            bs[i] = (byte)tutorialFlags[i];

                        store.setRecord(id, bs, 0, 5);
                        break;
                    }
                    store.getRecord(id, bs, 0);
                    for(int i = 0; i < 5; i++)
                        tutorialFlags[i] = bs[i];

                    break;
                }

            case 14:
                {
                    byte bs[] = new byte[2];
                    if(save)
                    {
                        bs[0] = (byte)(soundOn ? 1 : 0);
                        // Vibration is stored inverted, 0 meaning on, and sound as 1 meaning on,
                        // so an all-zero record loads as vibration on and sound off.
                        bs[1] = (byte)(vibrationOn ? 0 : 1);
                        store.setRecord(id, bs, 0, 2);
                        break;
                    }
                    store.getRecord(id, bs, 0);
                    vibrationOn = bs[1] == 0;
                    soundOn = bs[0] == 1;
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
        return convertArray(result, mode);
    }

    private static int[] flatten(Object array)
    {
        int result[] = null;
        // Sub-arrays are joined in row order by concat, so a 2 by 3 array gives its six values row
        // after row; a dimension outside 1 to 4, or an empty outer array, returns null.
        switch(getDimension(array))
        {
        case 1:
            result = (int[])array;
            break;

        case 2:
            {
                int rows[][] = (int[][])array;
                for(int i = 0; i < rows.length; i++)
                    result = concat(result, flatten((Object)rows[i]));

                break;
            }

        case 3:
            {
                int rows[][][] = (int[][][])array;
                for(int i = 0; i < rows.length; i++)
                    result = concat(result, flatten((Object)rows[i]));

                break;
            }

        case 4:
            {
                int rows[][][][] = (int[][][][])array;
                for(int i = 0; i < rows.length; i++)
                    result = concat(result, flatten((Object)rows[i]));

                break;
            }

        default:
            break;
        }
        return result;
    }
}
