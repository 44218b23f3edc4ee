/*
 * Runs the game's menu and tournament logic on a Canvas, keeping all of it in static fields that
 * every method reads and writes. startRound2 resets counters and tables, and fillSlots places the
 * player and fills the remaining slots with fighters and name pairs. m_menu_Run then records each
 * player match in the bracket table, deciding the other pairings by fighter rating, and starts a
 * new bracket when one is completed. drawBranch renders that table as connected lines level by
 * level and animates the player's advance, while drawRowList lists the slots. Menu screens are
 * chosen through selectMenu and a push/pop stack of menu, cursor and scroll, and updateHelpScreen
 * scrolls a long text block.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameUtil extends Canvas implements Runnable
{
    /**
     * The lists for screens 13 to 19 are the only ones given values in their declarations; the
     * other screen lists start null, and getMenuItems returns whatever they hold when asked.
     */
    private static int[] screen13Items = { 264, 272 };
    private static int[] screen14Items = { 265, 274 };
    private static int[] screen15Items = { 266, 276 };
    private static int[] screen16Items = { 267, 278 };
    private static int[] screen17Items = { 268, 280 };
    private static int[] screen18Items = { 269, 281 };
    private static int[] screen19Items = { 270, 284 };
    private static String[] menuLabels;
    private static String[] namePrefixes;
    private static String[] nameSuffixes;
    static byte[][] baseStats;
    static byte[][] bonusStats;
    private static String[] hintLines;
    private static int loadStep;
    /**
     * Shared drawing target for every draw helper here; it must be set before any of them runs.
     */
    static Graphics graphics;
    static int[] savedPlayer;
    static int[] savedPartner;
    private static boolean paused;
    private static SpriteSheet backgroundSheet;
    static SpriteSheet titleSheet;
    static SpriteSheet font;
    private static SpriteSheet panelSheet;
    private static SpriteSheet menuSheet;
    private static SpriteSheet buttonSheet;
    static SpriteSheet cursorSheet;
    static SpriteSheet iconSheet;
    public static long lastTime;
    static int[] progress;
    static int[] options;
    private static SpriteSheet[] sheets;
    public static int screenWidth;
    public static int screenHeight;
    private static int pendingState;
    private static int frameCount;
    static int keysPressed;
    private static short[][] layoutData;
    static String[][] texts;
    private static int scrollX;
    private static int scrollY;
    static boolean resourcesLoaded;
    private static int keyDelay;
    private static int keyRepeat;
    private static int lastKey;
    static boolean careerMode;
    private static int totalPoints;
    private static byte[] careerStats;
    /**
     * x and y of the right end of the player's last won branch, written by drawBranch.
     */
    private static int[] winnerPoint;
    /**
     * Becomes true once drawBranch has drawn the player's line fully; m_menu_do_action sets it
     * back to false.
     */
    private static boolean lineFinished;
    /**
     * Pixels of the player's animated line drawn so far; drawBranch adds one on each recursive
     * call.
     */
    private static int lineProgress;
    /**
     * Scores per bracket level: level 0 has 8 entries, level 1 has 4 and level 2 has 2. Entries 2k
     * and 2k+1 meet, the higher value wins, and zero means not yet decided.
     */
    private static byte[][] bracket;
    private static int lastResult;
    /**
     * Player's slot index, or -1 until fillSlots picks one.
     */
    private static int playerSlot;
    /**
     * Fighter index per slot, -1 when the slot is empty.
     */
    private static int[] slotFighters;
    /**
     * Holds 1 for each fighter index already placed in a slot; startRound2 clears it but
     * initTables does not, so picks stay distinct across the tournaments of one run.
     */
    private static byte[] fighterUsed;
    /**
     * Per slot, a prefix and a suffix index into namePrefixes and nameSuffixes, both -1 for a slot
     * with no generated name.
     */
    private static byte[][] slotNames;
    private static int tournamentIndex;
    private static int matchesPlayed;
    private static int totalMatches;
    /**
     * 2 in team play and 3 otherwise; together with roundCount it fixes which bracket levels a
     * tournament uses.
     */
    private static int roundsPerTournament;
    private static int menuTimer;
    private static int lineSpacing;
    private static int scrollSpeed;
    private static String[] scrollLines;
    private static int scrollOffset;
    private static int scrollState;
    private static int firstVisibleLine;
    private static String extraText;
    private static int[] screen0Items;
    private static int[] mainItemsFull;
    private static int[] mainItemsExtra;
    private static int[] mainItemsFullExtra;
    private static int[] mainItemsBasic;
    private static int[] screen2Items;
    private static int[] screen3Items;
    private static int[] screen4Items;
    private static int[] screen6Items;
    private static int[] screen5Items;
    private static int[] screen7Items;
    private static int[] screen11Items;
    private static int[] screen12Items;
    private static int[] screen21Items;
    private static int[] screen24Items;
    private static int[] screen25Items;
    private static int[] screen30Items;
    private static int[] screen26Items;
    private static int[] screen20Items;
    private static int[] screen29Items;
    private static int[] screen31Items;
    private static int[] screen61Items;
    private static int[] screen32Items;
    private static int[] screen33Items;
    private static int[] screen35Items;
    private static int[] screen36Items;
    private static int[] screen41Items;
    private static int[] screen100Items;
    private static Sprite cursorSprite;
    private static int menuCursor;
    private static int menuScroll;
    private static int[] menuItems;
    private static int currentMenu;
    private static int menuDepth;
    /**
     * menuStack, cursorStack and scrollStack are parallel: entry d holds the menu, cursor and
     * scroll saved when the depth was d.
     */
    private static int[] menuStack;
    private static int[] cursorStack;
    private static int[] scrollStack;
    private static boolean menuChanged;
    static int gameMode;
    private static int menuHover;
    private static int menuAnim;
    private static int[] menuFlags;


    static void fillColoredRect(int var0, int var1, int var2, int var3, int var4) // screen clear
    {
        graphics.setColor(var0);
        graphics.fillRect(var1, var2, var3, var4);
    }

    // switches state at once, or loads resources first and enters the loading state
    private static void requestState(int var0)
    {
        if(!resourcesLoaded)
        {
            loadResources();
            pendingState = var0;
            setState(62);
            return;
        }
        setState(var0);
    }

    private static void drawRowList(int sx, int sy, int w, int rows)
    {
    	// The width and height of frame 22 give the name box size, which is used both to centre
    	// the text and to set the row pitch.
    	int boxWidth = menuSheet.frameWidth(22);
    	int boild = menuSheet.frameHeight(22);

    	font.setPalette(0);

        for(int line = 0; line < rows + 0; ++line)
        {
            // getMenuText builds the row label from the slot's fighter and name pair; a null
            // result leaves the box empty.
            String temp = getMenuText(slotFighters[line], slotNames[line][0], slotNames[line][1]);
            menuSheet.drawFrame(graphics, 22, 20, sy, 0);
            if(temp != null) font.drawString(graphics, temp.toUpperCase(), 20 + (boxWidth >> 1), sy + (boild >> 1), 3);

            // On the player's row the cursor sprite goes right of the box, and its y depends on
            // team mode and slot parity.
            if(line == playerSlot)
            {
            	int a = sy;
            	int c = cursorSheet.frameHeight(18);
            	
                if(!isStateActive())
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

                cursorSprite.setPosition(boxWidth + 20, a);
                int textX = boxWidth + 20 + cursorSheet.frameWidth(18) / 2;
                // This works out to half a cursor height above a.
                int textY = a + c / 2 - c;
                font.setPalette(0);
                font.drawString(graphics, findString(0, 12), textX, textY, 3);
            }

            // team partners sit closer together than separate entries
            if(isStateActive() && line % 2 != 1)
            {
            	sy += boild + 1;
            }
            else
            {
            	sy += boild + 5;
            }
        }

    	font.setPalette(0);
    }

    private static boolean levelHasResults(int var0)
    {
        // The level counts as started if any entry is non-zero; an all-zero or empty row gives
        // false.
        int var1 = 0;

        for(int var2 = 0; var2 < bracket[var0].length; ++var2)
        {
            if(bracket[var0][var2] != 0)
            {
                var1 = 1;
                break;
            }
        }

        return var1 != 0;
    }

    private static void m_menu_do_action()
    {
        // Clears every score so levelHasResults reports false again; tournamentIndex, totalMatches
        // and the slots are kept.
        for(int var0 = 0; var0 < bracket.length; ++var0)
        {
            for(int var1 = 0; var1 < bracket[var0].length; ++var1)
            {
                bracket[var0][var1] = 0;
            }
        }
        matchesPlayed = 0;
        lineFinished = false;
        lastResult = 0;
        totalPoints = 0;
    } 

    static void m_menu_Run(int var0, int var1)
    {
        // var0 is the player's score and var1 the opponent's, for the match at the current level.
        int var2 = currentLevel();
        // The simulation runs only on the first result at a level, so the other pairings are
        // decided once.
        if(!levelHasResults(var2))
        {
            // decide the other matches of this level by rating
            for(int var3 = 0; var3 < bracket[var2].length; var3 += 2)
            {
                int var4 = 0;
                int var5 = 0;
                // findWinningChild maps each entry back to the start-level index that reached it,
                // so the ratings used belong to the fighters actually in that position.
                int var6 = findWinningChild(var2, var3);
                int var7 = findWinningChild(var2, var3 + 1);
                if(isStateActive())
                {
                    // In team play one start-level entry covers two slots, so doubling gives the
                    // first slot of the pair.
                    var6 <<= 1;
                    var7 <<= 1;
                }

                var4 += fighterRating(slotFighters[var6], slotNames[var6][0] != -1);
                var5 += fighterRating(slotFighters[var7], slotNames[var7][0] != -1);
                if(isStateActive())
                {
                    var4 += fighterRating(slotFighters[var6 + 1], slotNames[var6 + 1][0] != -1);
                    var5 += fighterRating(slotFighters[var7 + 1], slotNames[var7 + 1][0] != -1);
                }

                // The chance of winning rises with rating: with 60 against 40, the first entry
                // wins when random(0, 100) falls below 60. The winner is marked with 2 and the
                // loser left at 0.
                if(random(0, var4 + var5) < var4)
                {
                    bracket[var2][var3] = 2;
                }
                else
                {
                    bracket[var2][var3 + 1] = 2;
                }
            }
        }

        // The player's own pairing was also simulated above, but both of its entries are
        // overwritten here with the real scores.
        int var9 = slotIndexAt(var2);
        bracket[var2][var9] = (byte)var0;
        bracket[var2][partnerSlot(var9)] = (byte)var1;
        if(var0 > var1)
        {
            lastResult = 1;
            ++matchesPlayed;
            int var10 = currentLevel();
            // var11 is the start level after the increment. Landing back on it means the bracket
            // is complete, and if matches remain a new tournament begins. Example: totalMatches 5
            // with three rounds each; after the third win matchesPlayed is 3, roundCount becomes 5
            // % 3 = 2, and the start and current levels are both 1.
            int var11 = 3 - roundCount();
            if(matchesPlayed < totalMatches && var10 == var11)
            {
                // The player's and partner's data are copied out so they survive initTables, then
                // restored into a new random slot.
                saveSlot(savedPlayer, playerSlot);
                if(isStateActive())
                {
                    saveSlot(savedPartner, partnerSlot(playerSlot));
                }

                initTables();
                playerSlot = random(0, slotCount(roundCount()) - 1);
                restoreSlot(savedPlayer, playerSlot);
                if(isStateActive())
                {
                    restoreSlot(savedPartner, partnerSlot(playerSlot));
                }

                ++tournamentIndex;

                // fillSlots keeps playerSlot because it is no longer -1, and fills only the slots
                // that are still empty.
                fillSlots(slotCount(roundCount()), -1, -1);
                if(careerMode)
                {
                    saveProgress();
                }
            }
        }
        else
        {
            // A loss or a tie leaves matchesPlayed unchanged, so currentLevel stays the same.
            lastResult = -1;
        }

        if(careerMode)
        {
            // Career totals add the player's score, the opponent's score and match statistics.
            // Records 3 and 4 are then written and 5 is cleared, while other modes write record 6
            // and clear record 7.
            careerStats[2] += var0;
            careerStats[3] += var1;
            careerStats[4] += MatchState.stats[2][0] + MatchState.stats[6][0];
            careerStats[5] += MatchState.stats[9][0];
            totalPoints += MatchState.points;
            saveOrLoadRecord(true, 3);
            saveOrLoadRecord(true, 4);
            resetRecord(5);
            return;
        }
        saveOrLoadRecord(true, 6);
        resetRecord(7);
    }
    
    private static void startRound2(int var0)
    {
        // Setting playerSlot to -1 makes the next fillSlots call choose a new slot for the player.
        totalMatches = var0;
        matchesPlayed = 0;
        tournamentIndex = 0;
        playerSlot = -1;
        // Team play has two rounds because each start entry is a pair: slotCount(2) with the team
        // bit gives 8 slots over levels 1 and 2, and singles gives 8 slots over levels 0 to 2.
        roundsPerTournament = isStateActive()? 2 : 3;

        for(int var1 = 0; var1 < fighterUsed.length; ++var1)
        {
            fighterUsed[var1] = 0;
        }

        initTables();
    }

    private static void drawBranch(int sx, int sy, int jlen, int jHeight, byte[][] var4, int jType, int backColor, int circColor)
    {
        // Draws one bracket level and then recurses into the next with the block shifted right;
        // var4 is read only for this level, since the recursive call passes bracket.
        int right = sx + jlen;
        int segments = var4[jType].length - 1;
        // halfStep is half the gap between two entries, rounded up. For example, a height of 140
        // over 7 gaps gives (20 + 1) >> 1 = 10.
        int halfStep = (jHeight / segments + 1) >> 1;

        // Entries fMode and fMode+1 form a pair. The half with the higher score is drawn in
        // circColor, and a tie or an undecided pair stays backColor.
        for(int fMode = 0; fMode <= segments; fMode += 2)
        {
        	int fcolor3 = backColor;
        	int fcolor4 = backColor;
            if(var4[jType][fMode] > var4[jType][fMode + 1])
            {
            	fcolor3 = circColor;
            }
            else if(var4[jType][fMode] < var4[jType][fMode + 1])
            {
            	fcolor4 = circColor;
            }

            int left = sx;
            // Entry y positions split the height evenly: 8 entries over 140 pixels sit 20 apart,
            // so pair 0 spans sy to sy+20 with its centre at sy+10.
            int fleft = sy + fMode * jHeight / segments;
            int fright = sy + (fMode + 1) * jHeight / segments;
            int center = (fleft + fright) >> 1;
            
            graphics.setColor(fcolor3);
            graphics.drawLine(left, fleft, right, fleft);
            graphics.drawLine(right, fleft, right, center);
            graphics.setColor(fcolor4);
            graphics.drawLine(left, fright, right, fright);
            graphics.drawLine(right, fright, right, center);
            
            int player = currentLevel();
            int mode = slotIndexAt(jType);
            // On the level before the current one, the winning entry of the player's pair marks
            // where the next line starts.
            if(jType == player - 1 && (fMode == mode && fcolor3 == circColor || fMode + 1 == mode && fcolor4 == circColor))
            {
            	winnerPoint[0] = sx + jlen;
            	winnerPoint[1] = center;
            }
            
            // animate the player's line towards the next level
            if(jType == player && (fMode == mode || fMode + 1 == mode))
            {
                graphics.setColor(circColor);	
                
                // First the two horizontals grow by lineProgress, then the verticals grow towards
                // the centre up to halfStep; reaching halfStep sets lineFinished.
                if(lineProgress < jlen)
                {
                	graphics.drawLine(left, fright, left + lineProgress, fright);
                	graphics.drawLine(left, fleft, left + lineProgress, fleft);
                }
                else
                {
                	int jCount = lineProgress - jlen;
                	
                	if(jCount >= halfStep)
                	{
                		jCount = halfStep;
                	}
                	
                	graphics.drawLine(left, fright, right, fright);
                    graphics.drawLine(right, fright, right, fright - jCount);
                    graphics.drawLine(left, fleft, right, fleft);
                    graphics.drawLine(right, fleft, right, fleft + jCount);
                    if(jCount == halfStep)
                    {
                    	lineFinished = true;
                    }
                }
            }
        }
    	
        // The last level, with two entries, ends in a single line of length jlen from the joint.
        if(segments == 1)
        {
            graphics.setColor(backColor);
            int middle = sy + (jHeight >> 1);
            graphics.drawLine(right, middle, right + jlen, middle);
        }
        else
        {
            // The next level starts half a gap lower and spans one gap less, so its entries land
            // on this level's pair centres: 140 over 7 gives a y offset of 10 and a height of 120,
            // placing 4 entries 40 apart at sy+10, +50, +90 and +130.
            drawBranch(right, sy + jHeight * 1 / (segments << 1), jlen, jHeight * (segments - 1) / segments, bracket, jType + 1, backColor, circColor);
        }

        // This runs once per recursive call, so one top-level draw over three levels advances the
        // animation by three.
        lineProgress++;
    }

    private static int slotIndexAt(int var0)
    {
        // The shift amount is the level minus the start level plus the team bit, because the
        // additive operators bind before >>. In singles starting at level 0 with playerSlot 5,
        // level 0 gives 5, level 1 gives 2 and level 2 gives 1.
        return playerSlot >> var0 - (3 - roundCount()) + (isStateActive() ? 1 : 0);
	}

    private static int findWinningChild(int var0, int var1)
    {
        // Walks down from var0 to the start level, at each step taking the child with the higher
        // score (ties go to the even child), and returns the start-level index. Example: level 1
        // entry 1 checks level 0 entries 2 and 3, and returns 3 if entry 3 scored higher.
        if(var0 == 3 - roundCount())
        {
            return var1;
        }
        else
        {
            var1 <<= 1;
            return findWinningChild(var0 - 1, var1 + (bracket[var0 - 1][var1] >= bracket[var0 - 1][var1 + 1] ? 0 : 1));
        }
    }

    private static int currentLevel()
    {
        // The start level plus the matches already won within this tournament.
        return 3 - roundCount() + matchesPlayed % roundsPerTournament;
    }

    private static int roundCount()
    {
        // Full tournaments use roundsPerTournament rounds; once all full ones are played, the last
        // one uses the remainder. With totalMatches 5 and 3 rounds this gives 3, then 2 after the
        // third win.
        return matchesPlayed / roundsPerTournament >= totalMatches / roundsPerTournament ? totalMatches % roundsPerTournament : roundsPerTournament;
    }

    private static int slotCount(int var0)
    {
        // Slots per bracket: 2 to the power of the rounds, doubled in team play.
        return 1 << var0 + (isStateActive()? 1 : 0);
    }
    
    private static void saveSlot(int[] var0, int var1)
    {
        var0[0] = slotFighters[var1];
        var0[1] = slotNames[var1][0];
        var0[2] = slotNames[var1][1];
    }

    private static void restoreSlot(int[] var0, int var1) 
    {
        // Values go back through a byte cast, so -1 and small indexes keep their value.
        slotFighters[var1] = (byte)var0[0];
        slotNames[var1][0] = (byte)var0[1];
        slotNames[var1][1] = (byte)var0[2];
    }
    
    private static void initTables()
    {
        // Builds fresh levels of 8, 4 and 2 zero scores and empties every slot; fighterUsed is
        // left as it is.
        bracket = new byte[3][];
        bracket[0] = new byte[8];
        bracket[1] = new byte[4];
        bracket[2] = new byte[2];

        for(int var0 = 0; var0 < slotFighters.length; ++var0)
        {
            slotFighters[var0] = -1;
            slotNames[var0][0] = -1;
            slotNames[var0][1] = -1;
        }

    }

    private static void onConfirm(boolean ok)
    {
    	if(ok)
    	{
    		if(careerMode)
    		{
    			saveOrLoadRecord(true, 3);
    			saveOrLoadRecord(true, 4);
    			resetRecord(5);
    		}
            else
            {
            	// Outside career mode, progress[0] is held at 2 once it has reached 2 and is
            	// otherwise reset to 0.
            	progress[0] = (progress[0] >= 2? 2 : 0);
    			saveOrLoadRecord(true, 6);
    			resetRecord(7);
    		}
    		
    	}
        // This screen is shown whether or not the save was confirmed.
        showScreen(57);
    }

    private static void fillSlots(int var0, int var1, int var2)
    {
        // The player is placed only when no slot has been chosen yet; a var1 of -1 asks for a
        // random fighter.
        if(playerSlot == -1)
        {
            playerSlot = random(0, var0 - 1);	
            if(var1 == -1)
            {
                var1 = random((progress[0] >= 2? 12 : 0), (progress[0] >= 2? 8 : 10) - 1);
            }

            slotFighters[playerSlot] = var1;	
            fighterUsed[var1] = 1;
            
            // the partner in team play gets a distinct fighter
            if(isStateActive())
            {
                int var3;
                do
                {
                    var3 = random((progress[0] >= 2? 12 : 0), (progress[0] >= 2? 8 : 10) - 1);
                }
                while(fighterUsed[var3] != 0);
                slotFighters[partnerSlot(playerSlot)] = var3;
                fighterUsed[var3] = 1;
            }
        }

        // var4 is the number of full tournaments, and it sets the odds below.
        int var4 = totalMatches / roundsPerTournament;

        for(int var5 = 0; var5 < var0; ++var5)
        {
            if(slotFighters[var5] == -1)
            {
                int var6 = 0;

                // Counts the unused fighters in the pool, which is indexes 12 to 19 once
                // progress[0] is 2 or more and 0 to 9 otherwise.
                for(int var3 = 0; var3 < (progress[0] >= 2? 8 : 10); ++var3)
                {
                    if(fighterUsed[var3 + (progress[0] >= 2? 12 : 0)] == 0)
                    {
                        ++var6;
                    }
                }

                int var7 = -1;
                if(var6 != 0)
                {
                    // Takes the var3-th unused fighter of the pool, so the choice is uniform among
                    // the free ones.
                    int var3 = random(0, var6 - 1);
                    int var8 = 0;

                    for(int var9 = 0; var9 < (progress[0] >= 2? 8 : 10); ++var9)
                    {
                        if(fighterUsed[var9 + (progress[0] >= 2? 12 : 0)] == 0)
                        {
                            if(var8 == var3)
                            {
                                var7 = var9 + (progress[0] >= 2? 12 : 0);
                                break;
                            }

                            ++var8;
                        }
                    }
                }

                int var10 = var7;
                // A free fighter is placed as itself only if random(1, var4) is at most
                // tournamentIndex + 1, so later tournaments fill more slots this way. Otherwise
                // the slot gets a fighter that may repeat, plus a generated name pair.
                if(var7 != -1 && random(1, var4) <= tournamentIndex + 1)
                {
                    fighterUsed[var10] = 1;
                }
                else
                {
                    if(var10 == -1)
                    {
                        var10 = random((progress[0] >= 2? 12 : 0), (progress[0] >= 2? 8 : 10) - 1);
                    }

                    // pick a name pair that no slot uses yet
                    int var11;
                    int var12;
                    int var13;
                    do
                    {
                        var11 = random(0, namePrefixes.length - 1);
                        var12 = random(0, nameSuffixes.length - 1);
                        // Scans all slots for the same prefix and suffix. The do loop repeats
                        // until the scan reaches the end, so there must be more name pairs than
                        // slots or it never ends.
                        for(var13 = 0; var13 < slotNames.length && (slotNames[var13][0] != var11 || slotNames[var13][1] != var12); var13++)
                        {
                        }
                    }
                    while(var13 != slotNames.length);

                    slotNames[var5][0] = (byte)var11;
                    slotNames[var5][1] = (byte)var12;
                }
                
                slotFighters[var5] = var10;
            }
        }

    }

    private static int fighterRating(int var0, boolean var1)
    {
        int var2 = 0;
        // Fighter index 11, or 21 when progress[0] is 2 or more, has a fixed rating of 100.
        if(var0 == (progress[0] >= 2? 20 : 10) + 1)
        {
            return 100;
        }
        else
        {
            // Any other rating is the sum of the five base and five bonus stats, cut to 66% for
            // named slots, so 150 becomes 99.
            for(int var3 = 0; var3 < 5; ++var3)
            {
                var2 += baseStats[var0][var3];
                var2 += bonusStats[var0][var3];
            }

            if(var1)
            {
                var2 *= 66;
                var2 /= 100;
            }

            return var2;
        }
    }

    private static int partnerSlot(int var0)
    {
        // Flips the lowest bit, so slots pair as 0-1, 2-3, 4-5 and 6-7.
        return (var0 & 1) == 0 ? var0 + 1 : var0 - 1;
    }

    static boolean gameRunning()
    {
        // True only while exactly one match remains, in mode 6 or in career mode.
        return (gameMode == 6 || careerMode) && matchesPlayed == totalMatches - 1;
    }
    
    // 3x3 grid of markers; style 0 draws icon frames and leaves the centre cell empty
    private static void drawGrid(int var1, int var2, int var0, int var3, int var4, int var5, int var6, boolean var7)
    {
        // Cell spacing is 12 for style 2, 23 for style 0 and 20 otherwise; the circle radius is 5
        // for style 2 and 9 otherwise. The top and bottom rows are pulled 2 pixels towards the
        // middle.
        int var8 = (var0 == 2 ? 12 : 20) + (var0 == 0 ? 3 : 0);
        int var9 = var0 == 2 ? 5 : 9;
        int[] var10 = new int[] { var1 - var8, var1, var1 + var8 };
        int[] var11 = new int[] { var2 - var8 + 2, var2, var2 + var8 - 2 };
        graphics.setColor(16755989);

        for(int var12 = 0; var12 < 9; ++var12)
        {
            if(var0 == 0)
            {
                if(var12 < 8)
                {
                    // Skipping index 4 places icon frames 22 to 29 in the eight outer cells.
                    int var13 = var12 >= 4 ? var12 + 1 : var12;
                    iconSheet.drawFrameTransformed(graphics, var12 + 22, 0, var10[var13 % 3], var11[var13 / 3]);
                    iconSheet.setPalette(0);
                }
            }
            else
            {
                // Other styles fill a circle of radius var9 in every cell, in the colour set
                // above.
                graphics.fillArc(var10[var12 % 3] - var9, var11[var12 / 3] - var9, var9 << 1, var9 << 1, 0, 360);
            }
        }

    }

    private static void updateHelpScreen()
    {
        // Key bit 131072 leaves to state 6 and drops the cached lines, so the text is split again
        // next time.
        if((keysPressed & 131072) != 0)
        {
            setState(6);
            scrollState = 0;
            scrollLines = null;
            setClipRect(graphics, 0, 0, 240, 350);
            return;
        }

        // The scroll speed is kept between 1 and 8 pixels per call.
        if((keysPressed & 33024) != 0)
        {
            ++scrollSpeed;
            if(scrollSpeed > 8)
            {
                scrollSpeed = 8;
            }
        }
        else if((keysPressed & 16388) != 0)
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
            if(scrollLines == null)
            {
                String var1 = texts[1][232].toUpperCase();
                int var2 = 0;

                int var3;
                for(var3 = 0; var3 < var1.length(); ++var3)
                {
                    if(var1.charAt(var3) == '\n')
                    {
                        ++var2;
                    }
                }

                scrollLines = new String[var2 + 1];

                for(var3 = 0; var3 < scrollLines.length; ++var3)
                {
                    try
                    {
                        // When no '\n' is left, indexOf gives -1 and substring throws, so the
                        // catch stores the remainder as the last line.
                        int var4 = var1.indexOf("\n");
                        scrollLines[var3] = var1.substring(0, var4);
                        var1 = var1.substring(var4 + 1);
                    }
                    catch(Exception var6)
                    {
                        // no line break left: the rest is the last line
                        scrollLines[var2] = var1;
                    }

                    // If extraText is set, it is appended to the third line.
                    if(var3 == 2 && extraText != null)
                    {
                        scrollLines[var3] = scrollLines[var3] + extraText.toUpperCase();
                    }
                }
            }

            scrollOffset = -279;
            scrollState = 1;
            firstVisibleLine = 0;
            // The line pitch is at least the font height plus 5.
            if(lineSpacing < font.lineHeight() + 5)
            {
                lineSpacing = font.lineHeight() + 5;
            }
        }
        else
        {
            setClipRect(graphics, 0, 0, 240, 350);
            drawMessageBackground(texts[1][13], 2, -1);
            // Text is clipped to the band from y 41 to 320, and anchor 17 is HCENTER|TOP.
            graphics.setClip(0, 41, 240, 279);
            font.setPalette(1);

            // Draws 20 lines starting at firstVisibleLine, so the text must have at least 20
            // lines.
            for(int var7 = firstVisibleLine; var7 < firstVisibleLine + 20; ++var7)
            {
                font.drawString(graphics, scrollLines[var7], 120, 41 + lineSpacing * var7 - scrollOffset, 17);
            }

            scrollOffset += scrollSpeed;
            // Once the window bottom passes 20 lines, the first drawn line moves on: with a pitch
            // of 15 and an offset of 51, (279 + 51) / 15 - 20 = 2. It is clamped so the last 20
            // lines stay in range.
            if(279 + scrollOffset > lineSpacing * 20)
            {
                firstVisibleLine = (279 + scrollOffset) / lineSpacing - 20;
                if(firstVisibleLine >= scrollLines.length - 20)
                {
                    firstVisibleLine = scrollLines.length - 20;
                }

                // When the whole text has scrolled past, state 0 restarts the scroll using the
                // cached lines.
                if(scrollOffset >= lineSpacing * scrollLines.length)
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

    private static void pushScreen(int screen)
    {
        clearKeyState();
        menuChanged = true;
        // When the stack is full the current screen is not saved, but the new screen still opens.
        if (menuDepth < cursorStack.length - 1)
        {
        	menuStack[menuDepth] = currentMenu;
        	cursorStack[menuDepth] = menuCursor;
        	scrollStack[menuDepth] = menuScroll;
        	menuDepth++;
        }
        selectMenu(screen);
    }

    private static void popScreen()
    {
        menuChanged = true;
        clearKeyState();
        if(menuDepth > 0)
        {
        	menuDepth--;
        	currentMenu = menuStack[menuDepth];
        	// selectMenu zeroes the cursor and scroll, so the saved values have to be restored
        	// after it.
        	selectMenu(menuStack[menuDepth]);
            menuCursor = cursorStack[menuDepth];
            menuScroll = scrollStack[menuDepth];
        }
        // These resets run even at depth 0, so the flags, animation and timer are always cleared
        // on going back.
        fillMinusOne(-1, menuFlags);
        menuAnim = 0;
        menuTimer = 0;
    }

    private static void resetNavigation()
    {
    	menuCursor = 0;
        menuScroll = 0;
        menuItems = null;
        currentMenu = -1;
        menuDepth = 0;
    }

    private static void openMainMenu(int var0)
    {
        clearKeyState();
        selectMenu(1);
        // Dropping the depth to 0 discards the saved screens without clearing the stack arrays.
        menuDepth = 0;
    }

    private static int[] getMenuItems(int screen)
    {
        int[] items = null;
        switch(screen)
        {
            case 0:
                items = screen0Items;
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
            	 items = mainItemsBasic;
                break;
            case 2:
                items = screen2Items;
                break;
            case 3:
                items = screen3Items;
                break;
            case 4:
                items = screen4Items;
                break;
            case 5:
                items = screen5Items;
                break;
            case 6:
                items = screen6Items;
                break;
            case 7:
                items = screen7Items;
                break;
            // Screens 10, 22 and 51 reuse the lists of 7, 4 and 24; screens 23, 27 and 28 and any
            // unlisted id give null.
            case 10:
                items = screen7Items;
                break;
            case 11:
                items = screen11Items;
                break;
            case 12:
                items = screen12Items;
                break;
            case 13:
                items = screen13Items;
                break;
            case 14:
                items = screen14Items;
                break;
            case 15:
            	items = screen15Items;
            	break;
            case 16:
                items = screen16Items;
                break;
            case 17:
                items = screen17Items;
                break;
            case 18:
                items = screen18Items;
                break;
            case 19:
                items = screen19Items;
                break;
            case 20:
                items = screen20Items;
                break;
            case 21:
                items = screen21Items;
                break;
            case 22:
                items = screen4Items;
                break;
            case 23:
                items = null;
                break;
            case 24:
                items = screen24Items;
                break;
            case 25:
                items = screen25Items;
                break;
            case 26:
                items = screen26Items;
                break;
            case 27:
                items = null;
                break;
            case 28:
                items = null;
                break;
            case 29:
                items = screen29Items;
                break;
            case 30:
                items = screen30Items;
                break;
            case 31:
                items = screen31Items;
                break;
            case 32:
                items = screen32Items;
                break;
            case 33:
                items = screen33Items;
                break;
            case 35:
                items = screen35Items;
                break;
            case 36:
                items = screen36Items;
                break;
            case 41:
                items = screen41Items;
                break;
            case 51:
                items = screen24Items;
                break;
            case 61:
                items = screen61Items;
                break;
            case 100:
                items = screen100Items;
                break;
            default:
                break;
        }
        return items;
    }

    private static void selectMenu(int menuID)
    {
    	menuCursor = 0;
    	menuScroll = 0;
        currentMenu = menuID;
        menuItems = getMenuItems(menuID);
        if(menuID == 1)
        {
        	// Setting menuHover to -1 clears any hovered item on the main menu.
        	menuHover = -1;
       	}
    }
    
}
