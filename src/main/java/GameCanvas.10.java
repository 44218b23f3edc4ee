/*
 * Runs the menu screens of a game canvas: handleScreenInput reads the keyState bit mask and
 * branches on screenId to move a highlighted entry, change option values or push and pop the menu
 * and value stacks, while the draw methods paint the matching screen on the shared screenGraphics.
 * All state is static and shared between input and drawing: selectedIndex and menuScroll give the
 * highlighted row and the first visible row, pickedEntries and pickSlot track the picks made on
 * the selection screen, and needsRedraw limits the full repaint to one frame after a change. The
 * picker is driven by handleOptionInput writing pickedEntries, and drawOptionRows reads it back.
 * Scrolling captions keep their x position in cursorPositions between frames.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{

	private static int[] buttonWidths = {50, 30, 30, 63, 50};

	private static int[] actionKeysA = {265, 273};

	private static int[] actionKeysB = {266, 275};

	private static int[] actionKeysC = {267, 277};

	private static int[] actionKeysE = {269, 281};

	private static String[] labels;

	private static byte[] byteData;

	private static short[] shortTable;

	private static String[] descriptions = null;

	static byte[][] byteGridA;

	private static String[] labels3;

	private static int fadeStep = 0;

	private static int fadeLimit = 0;

	static Graphics screenGraphics;

	private static Sprite activePanel;

	private static Sprite emptySprite;

	private static Sprite infoPanel;

	private static Sprite backgroundSprite;

	private static Thread gameThread;

	static TextRenderer font;

	private static TextRenderer bigFont;

	static TextRenderer textFont;

	static TextRenderer bgSprite;

	private static TextRenderer cursorSprite;

	static TextRenderer barFont;

	static TextRenderer arrowSprite;

	private static TextRenderer cursorSprite2;

	static GameState gameState;

	static int[] levelIndex;

	static int[] settings;

	public static int selectedTeam;

	public static int opponentTeam;

	public static int partnerTeam;

	public static int rivalTeam;

	private static int[] pointList;

	private static final Random random;

	static int frameTick;

	private static boolean highlightFlag;

	private static int[] frameCounts;

	private static int cursorMode;

	private static boolean musicOn2;

	private static boolean loadingActive;

	static int keyState;

	private static short[][] stringEnds;

	private static int bannerOffset;

	private static int countdownPhase;

	private static int[] countdownDigits;

	private static int phase;

	private static int currentScreen2;

	static boolean extendedFlag;

	private static int hoverY;

	private static int starTicks;

	private static int frameStep;

	private static int activeCount;

	private static int difficulty;

	private static int mapCol;

	private static int tileIndex;

	static boolean endFlag;

	private static int comboCount;

	private static int cursorBlink;

	private static int rankingPoints;

	private static int anchorY;

	private static int playerSlot;

	static int currentStage;

	private static byte[] stageData;

	private static int pageIndex2;

	private static int iconWidth;

	private static int[] keysArrows;

	private static Sprite buttonAnimA;

	private static Sprite buttonAnimB;

	private static Sprite leftArrow;

	private static Sprite rightArrow;

	private static Sprite cursorAnimB;

	/**
	 * Index of the highlighted entry in whichever list the current screen shows.
	 */
	private static int selectedIndex;

	/**
	 * First visible row of a scrolling list: the main menu shows three rows from here, and the
	 * picker shows five.
	 */
	private static int menuScroll;

	private static int[] menuItems;

	/**
	 * Chooses which branch of handleScreenInput handles the keys.
	 */
	private static int screenId;

	/**
	 * Set when a full repaint is needed; the draw methods clear it after their one-time work.
	 */
	private static boolean needsRedraw;

	static int currentScene;

	/**
	 * Countdown for the main menu: below zero the keys navigate, above zero it counts down one
	 * frame per call, and at zero the chosen item runs.
	 */
	private static int comboMax;

	private static String[][] hudLabels2;

	private static int[] itemValues;

	private static int[] heightList;

	private static String[][] hudValues;

	/**
	 * Slot in pickedEntries that the next confirm fills, from 0 to 4; at 4 every slot is filled.
	 */
	private static int pickSlot;

	/**
	 * Entry picked for each slot, with -1 for a slot that is still empty.
	 */
	private static int[] pickedEntries;

	/**
	 * Current x of each scrolling caption; 256 means the caption starts again from its left x on
	 * the next draw.
	 */
	private static int[] cursorPositions;

	/**
	 * When set, entry 0 on screen 11 goes through confirmation screen 60 and the other entries
	 * act; screen 60 clears it once confirmed.
	 */
	private static boolean confirmFlag;

	/**
	 * Acts on one frame's keyState for the current screen; keys that do not match the current
	 * screen are ignored.
	 */
	private static void handleScreenInput()
	{
		switch (screenId)
		{
			// Screen 50 is an overlay on the main menu: mask 0x20000 restores the backdrop and
			// pops back, and mask 0x40000 quits.
			case 1:
			case 50:
				if (screenId == 50)
				{
					if ((keyState & 0x20000) != 0)
					{
						renderBackground();
						popMenu();
						break;
					}
					if ((keyState & 0x40000) != 0)
					{
						GloftWI08.quit();
						break;
					}
				} else
				{
					// Stepping back past row 0 wraps to the last item and puts the window at the
					// last three rows; with 6 items, selectedIndex goes from 0 to 5 and menuScroll
					// becomes 3, so rows 3 to 5 show.
					if (comboMax < 0)
					{
						if ((keyState & 0x4004) != 0)
						{
							if (--selectedIndex < 0)
							{
								menuScroll = menuItems.length - 3;
								selectedIndex = menuItems.length - 1;
							} else
							if (selectedIndex < menuScroll)
								menuScroll--;
							// Restarts both scrolling captions so the new item's description
							// starts from its left edge.
							resetCursorPositions();
							break;
						}
						if ((keyState & 0x8100) != 0)
						{
							// Stepping past the last item wraps to the top, and menuScroll moves
							// only when the selection leaves the three visible rows.
							if (++selectedIndex > menuItems.length - 1)
							{
								selectedIndex = 0;
								menuScroll = 0;
							} else
							if (selectedIndex >= menuScroll + 3)
								menuScroll++;
							resetCursorPositions();
							break;
						}
						if ((keyState & 0x50020) != 0)
						{
							// wait for the selection animation to finish before acting
							comboMax = barFont.getAnimFrameCount(11) - 1;
							break;
						}
					} else
					if (comboMax == 0)
					{
						// currentScene keeps the chosen item for later screens; screen 11 reads it
						// to tell item 6 from the others.
						currentScene = menuItems[selectedIndex];
						switch (menuItems[selectedIndex])
						{
							case 4:
							case 8:
								resetState2();
								selectedTeam = randomRange(0, 9);
								while ((opponentTeam = randomRange(0, 9)) == selectedTeam) ;
								initGame();
								break;

							case 5:
								createBars();
								pushMenu(7);
								pushValue(51);
								break;

							case 6:
								activePanel = createLayer();
								pushMenu(11);
								pushValue(53);
								break;

							case 7:
								pushMenu(11);
								pushValue(20);
								break;

							case 9:
								pushValue(30);
								break;

							case 10:
								pushMenu(12);
								pushValue(10);
								break;

							case 11:
								createBars();
								pushMenu(2);
								pushValue(8);
								break;

							case 12:
								pushMenu(4);
								break;

							case 13:
								pushValue(9);
								break;

							case 14:
								grayscaleBackBuffer();
								pushMenu(50);
								break;

							// Item 245 re-arms comboMax at -1, so the main menu takes keys again
							// on the next frame.
							case 245:
								setStackTop(58);
								comboMax = -1;
								break;
						}
					} else
					{
						// Counts the selection animation down one frame per call and forces a
						// repaint so each frame shows.
						comboMax--;
						needsRedraw = true;
					}
					break;
				}
				break;

			// Settings list: masks 0x1010 and 0x2040 cycle settings for the row through its
			// hudLabels2 choices, wrapping at both ends. Row 0 also switches sound: value 0 plays
			// sound 0, and any other value stops it.
			case 2:
				if ((keyState & 0x4004) != 0)
				{
					if (--selectedIndex < 0)
					{
						selectedIndex = 0;
						break;
					}
				} else
				if ((keyState & 0x8100) != 0)
				{
					if (++selectedIndex >= menuItems.length - 1)
					{
						selectedIndex = menuItems.length - 1;
						break;
					}
				} else
				if ((keyState & 0x1010) != 0)
				{
					int i;
					// With three choices and a value of 0, stepping back gives 2.
					if ((i = settings[selectedIndex]) - 1 < 0)
						settings[selectedIndex] = hudLabels2[selectedIndex].length - 1;
					else
						settings[selectedIndex] = i - 1;
					if (selectedIndex == 0)
						if (settings[0] == 0)
							playSound(0, false);
						else
							stopCurrentSound();
				} else
				if ((keyState & 0x2040) != 0)
				{
					int j;
					if ((j = settings[selectedIndex]) + 1 >= hudLabels2[selectedIndex].length)
						settings[selectedIndex] = 0;
					else
						settings[selectedIndex] = j + 1;
					if (selectedIndex == 0)
						if (settings[0] == 0)
							playSound(0, false);
						else
							stopCurrentSound();
				} else
				if ((keyState & 0x20000) != 0)
				{
					transferRecord(true, 2);
					popMenu();
					popValue();
				}
				break;

			case 5:
				if ((keyState & 0x4004) != 0)
				{
					if (--selectedIndex < 0)
					{
						selectedIndex = 0;
						break;
					}
				} else
				if ((keyState & 0x8100) != 0)
				{
					if (++selectedIndex >= menuItems.length - 1)
					{
						selectedIndex = menuItems.length - 1;
						break;
					}
				} else
				if ((keyState & 0x50020) != 0)
				{
					// The stored arrow value minus 17 is the group number, so a value of 17
					// selects group 0.
					LevelData.selectGroup(
					(byte)(keysArrows[selectedIndex] - 16 - 1));
					pushMenu(6);
					pushValue(31);
					break;
				} else
				if ((keyState & 0x20000) != 0)
				{
					popMenu();
					popValue();
				}
				break;

			case 6:
				if ((keyState & 0x4004) != 0)
				{
					if (--selectedIndex < 0)
					{
						selectedIndex = 0;
						break;
					}
				} else
				if ((keyState & 0x8100) != 0)
				{
					// This list is bounded by LevelData.entryCount, not by menuItems.
					if (++selectedIndex >= LevelData.entryCount)
					{
						selectedIndex = LevelData.entryCount;
						break;
					}
				} else
				if ((keyState & 0x50020) != 0)
				{
					LevelData.selectEntry((byte)selectedIndex);
					pushValue(43);
					stopCurrentSound();
					break;
				} else
				if ((keyState & 0x20000) != 0)
				{
					popMenu();
					popValue();
				}
				break;

			case 4:
			case 26:
			case 27:
				handleInput();
				break;

			case 11:
			case 60:
				// Item 6 works on record 6 and also resets record 7; any other item works on
				// record 3 and also resets records 4 and 5.
				int index = currentScene == 6 ? 6 : 3;
				// Screen 60 asks to confirm a reset: back pops to screen 11, and confirm resets
				// the records and opens the screen that matches index.
				if (screenId == 60)
				{
					if ((keyState & 0x20000) != 0)
					{
						renderBackground();
						popMenu();
						break;
					}
					if ((keyState & 0x50020) != 0)
					{
						confirmFlag = false;
						resetRecord(index);
						if(index==3){
							resetRecord(4);
							resetRecord(5);
						}else{
							resetRecord(7);
						}
						popMenu();
						if(index == 3){
							endFlag = true;
							loadingActive = false;
							musicOn2 = true;
							pushValue(21);
							pushMenu(36);
						} else {
							activePanel = createLayer();
							pushMenu(9);
							pushValue(54);
						}
						renderBackground();
						break;
					}
				} else
				if ((keyState & 0x4004) != 0)
				{
					if (--selectedIndex < 0)
					{
						selectedIndex = 0;
						break;
					}
				} else
				if ((keyState & 0x8100) != 0)
				{
					if (++selectedIndex >= menuItems.length - 1)
					{
						selectedIndex = menuItems.length - 1;
						break;
					}
				} else
				if ((keyState & 0x50020) != 0)
				{
					// Entry 0 grays the back buffer as a backdrop for the confirm overlay; for
					// index 3 with no confirmFlag it skips the overlay and starts at once.
					if (selectedIndex == 0)
					{
						grayscaleBackBuffer();
						if(index == 3){
							if (confirmFlag)
							{
								pushMenu(60);
								break;
							} else
							{
								renderBackground();
								endFlag = true;
								musicOn2 = true;
								pushValue(21);
								pushMenu(36);
								break;
							}
						}
						pushMenu(60);
						break;
					}
					// Other entries act only when confirmFlag is set. For index 3 they resume from
					// record 4 if verifyRecord passes, and otherwise set the stack top to 99.
					if (confirmFlag)
					{
						if(index == 3){
							endFlag = true;
							loadingActive = false;
							musicOn2 = true;
							selectedTeam = 11;

							if(verifyRecord(4)){
								transferRecord(false, 4);
								updateSpecialTiles();
								sortTiles();
								updateTile(false);
							} else {
								setStackTop(99);
							}
							break;
						} else {
							applyConfig(false);
							break;
						}
					}
				} else
				if ((keyState & 0x20000) != 0)
				{
					resetGame();
					resetState();
					popMenu();
					popValue();
				}
				break;
		}
	}

	/**
	 * Draws one menu row: background frame 15, frame 14 on top when selected, the label text for
	 * kind, and, when options are given, the current option right-aligned inside an arrow bar.
	 */
	private static void drawMenuEntry(int kind, String[] options, int x, int y, int width, int minWidth, int optionIndex, boolean selected, boolean noBar)
	{
		int rowY = y;
		// An x of -1 centres the row on the 128-pixel screen; the shift binds after the
		// subtraction, so a width of 117 gives (128 - 117) >> 1 = 5.
		int left = x == -1 ? 128 - width >> 1 : x;
		bgSprite.setPalette(selected ? 0 : 1);
		bgSprite.paintFrame(screenGraphics, 15, left, rowY, 0);
		if (selected)
			bgSprite.paintFrame(screenGraphics, 14, left, rowY, 0);
		TextRenderer text;
		(text = textFont).setPalette(0);
		String label;
		if ((label = getString(1, kind)) != null)
		{
			text.setPalette(0);
			int labelX = x + 5;
			int pad = 0;
			text.drawString(screenGraphics, label, labelX, y + 1 + 2, 20);
		}
		if (options != null)
		{
			int arrowWidth = arrowSprite.getFrameWidth(42);
			// The bar widens to fit the option text, two arrows and 4 pixels; text 30 wide with
			// arrows 5 wide needs 44.
			int needed = textFont.getStringWidth(options[optionIndex]) + arrowWidth * 2 + 4;
			if (minWidth < needed)
				minWidth = needed;
			if (!noBar)
				drawSpritePair(leftArrow, rightArrow, 124 - minWidth, y + 4, minWidth, selected);
			textFont.setPalette(0);
			// Anchor 24 is the MIDP RIGHT|TOP pair, so the text ends just left of the right arrow;
			// anchor 20 elsewhere is LEFT|TOP.
			textFont.drawString(screenGraphics, options[optionIndex].toUpperCase(), 124 - arrowWidth - 2, y + 1 + 2, 24);
		}
		bgSprite.setPalette(0);
	}

	private static void drawMenuScreen()
	{
		// Rows start at y 29 and are 13 pixels apart, and a strip at y 96 scrolls the description
		// of the highlighted item.
		drawBackdropMessage(getString(1, 109), 2, 1);
		int y = 29;
		for (int i = 0; i < menuItems.length; i++)
		{
			drawMenuEntry(menuItems[i], i < hudValues.length ? hudValues[i] : null, 0, y, 117, heightList[i], itemValues[i], selectedIndex == i, indexOfValue(null, i) >= 0);
			y += 13;
		}
		drawFilledRect(screenGraphics, 3350455, 0, 96, 128, 10);
		drawFittedText(textFont, getString(1, menuItems[selectedIndex]), 128, 98, 0, 4);
	}

	private static void initScreen()
	{
		// Creates the four layers the selection and option screens draw into, builds the first
		// tile palette and marks the first four pointList slots empty.
		activePanel = createLayer();
		emptySprite = createLayer();
		infoPanel = createLayer();
		backgroundSprite = createLayer();
		cursorSprite2.buildPalette(buildTileRow(0), 0, null);
		for (int i = 0; i < 4; i++)
			pointList[i] = -1;

		pushValue(52);
	}

	private static void drawOptionRows()
	{
		// Draws nothing more once all four slots are filled.
		if (pickSlot >= 4)
			return;
		int selected = selectedIndex;
		if (needsRedraw)
		{
			drawBackdropMessage(getString(1, 30), 2, 1);
			int first = 0;
			if (!isDoubles())
			{
				drawMenuItems(48, 58);
				if (pickedEntries[0] != -1)
					drawPortraits(48, 58, byteGridA[selected], pickedEntries[0] == selected ? null : byteGridA[pickedEntries[0]]);
				drawPortraits(48, 58, byteGridA[selected], null);
			}
			needsRedraw = false;
		}
		int row = 0;
		// Draws a card for each slot up to the current one; an empty slot previews the highlighted
		// entry, and the card's y depends on the slot and on isDoubles.
		for (int i = 0; i <= pickSlot; i++)
			if (i == 0)
			{
				activePanel.renderer.setPalette(0);
				int player;
				if (pickedEntries[i] == -1)
					player = selected;
				else
					player = pickedEntries[i];
				isDoubles();
				drawPlayerCard(player, 32, isDoubles() ? 27 : 23, !isDoubles(), false, true);
			} else
			if (i == 1)
				if (isDoubles())
				{
					int player;
					if (pickedEntries[i] == -1)
						player = selected;
					else
						player = pickedEntries[i];
					drawPlayerCard(player, 32, 36, false, true, true);
				} else
				{
					emptySprite.renderer.setPalette(1);
					int player;
					if (pickedEntries[i] == -1)
						player = selected;
					else
						player = pickedEntries[i];
					drawPlayerCard(player, 32, 23, true, true, true);
				}
			else
			if (i == 2)
			{
				int player;
				if (pickedEntries[i] == -1)
					player = selected;
				else
					player = pickedEntries[i];
				drawPlayerCard(player, 32, 60, false, true, true);
			} else
			if (i == 3)
			{
				int player;
				if (pickedEntries[i] == -1)
					player = selected;
				else
					player = pickedEntries[i];
				drawPlayerCard(player, 32, 69, false, true, true);
			}

		arrowSprite.setPalette(1);
		// Shows five entries from menuScroll: entries that are neither picked nor highlighted use
		// palette 1, and picked ones use palette 0 with cursor frame 9 for slot 0 (or slot 1 in
		// doubles) and frame 11 for the rest.
		for (int i = 0; i < 5; i++)
			if (!containsValue(i + menuScroll, pickedEntries) && selectedIndex != i + menuScroll)
				arrowSprite.paintFrame(screenGraphics, i + menuScroll, 8, 29 + i * 13, 0);

		arrowSprite.setPalette(0);
		for(int i=0; i<pickedEntries.length; i++){
			int visibleRow;
			if ((visibleRow = pickedEntries[i] - menuScroll) >= 0 && visibleRow < 5)
			{
				if (i == 0 || (isDoubles() && i == 1))
					cursorSprite.paintFrame(screenGraphics, 9, 7, 28 + visibleRow * 13, 0);
				else
					cursorSprite.paintFrame(screenGraphics, 11, 7, 28 + visibleRow * 13, 0);
				arrowSprite.paintFrame(screenGraphics, pickedEntries[i], 8, 29 + visibleRow * 13, 0);
			}
		}

		arrowSprite.paintFrame(screenGraphics, selected, 8, 29 + (selectedIndex - menuScroll) * 13, 0);
		if (pickSlot == 0 || pickSlot == 1 && isDoubles())
			buttonAnimA.drawAt(7, 28 + (selectedIndex - menuScroll) * 13);
		else
			buttonAnimB.drawAt(7, 28 + (selectedIndex - menuScroll) * 13);
		// The up marker shows when rows are hidden above; the down marker shows while menuScroll +
		// 5 is below the 10 or 11 entries. With menuScroll 5 and 10 entries, 10 < 10 fails, so it
		// is hidden.
		if (menuScroll > 0)
			cursorSprite.paintFrame(screenGraphics, 5, 16, 21, 0);
		if (menuScroll + 5 < 10 + (extendedFlag ? 1 : 0))
			cursorSprite.paintFrame(screenGraphics, 6, 16, 101, 0);
	}

	private static void drawPlayerCard(int kind, int x, int y, boolean showIcon, boolean showBar, boolean showText)
	{
		if (showIcon || showBar)
			if (showBar)
				cursorSprite.getFrameWidth(4);
		cursorSprite.paintFrame(screenGraphics, 4, 32, y, 0);
		textFont.setPalette(0);
		textFont.drawString(screenGraphics, getString(1, kind + 56).toUpperCase(), 33, y, 20);
		textFont.setPalette(1);
		textFont.drawString(screenGraphics, labels[byteData[kind]].toUpperCase(), 33, y + 8, 20);
		textFont.drawString(screenGraphics, getString(1, 243).toUpperCase(), 33, y + 16, 20);
		textFont.drawString(screenGraphics, getString(1, 246).toUpperCase(), 33, y + 24, 20);
		textFont.setPalette(1);
		textFont.drawString(screenGraphics, new StringBuffer().append(shortTable[kind]).append(" ").append(getString(0, 28)).toString().toUpperCase(), 32 + textFont.getStringWidth(getString(1, 243)) + 1 + 1, y + 16, 20);
		textFont.drawString(screenGraphics, descriptions[kind].toUpperCase(), 32 + textFont.getStringWidth(getString(1, 246).toUpperCase()) + 1 + 1, y + 24, 20);
	}

	private static void drawIconLabel(int kind, int x, int y, boolean show)
	{
		// Draws nothing when show is false.
		if (show)
		{
			cursorSprite.paintFrame(screenGraphics, 14, x, y, 0);
			textFont.setPalette(0);
			textFont.drawString(screenGraphics, getString(1, kind + 56).toUpperCase(), x + 2, y, 20);
		}
	}

	private static void fillWithNegOne(int ignored, int[] values)
	{
		// Marks every entry as empty; the first argument is not read.
		for (int i = 0; i < values.length; i++)
			values[i] = -1;

	}

	private static boolean containsValue(int value, int[] values)
	{
		for (int i = 0; i < values.length; i++)
			if (value == values[i])
				return true;

		return false;
	}

	// Skips taken entries (and entry 10 after the first pick), bouncing at either end of the list.
	private static int nextFreeIndex(int index, int base, int max, int[] taken, boolean down)
	{
		// With max 10 and taken {9}, going up from 9 reaches 10, is clamped back to 9 and turns
		// down, so 8 is returned.
		while (containsValue(index, taken) || pickSlot != 0 && index == 10)
			if (down)
			{
				if (--index < 0)
				{
					index = 0;
					down = false;
				}
			} else
			if (++index >= max)
			{
				index = max - 1;
				down = true;
			}
		return index;
	}

	/**
	 * Handles the picker: the move keys skip taken entries and drag menuScroll so the selection
	 * stays in the five-row window, back clears the picks, and confirm fills the current slot.
	 */
	private static void handleOptionInput()
	{
		if ((keyState & 0x4004) != 0)
		{
			if (--selectedIndex < 0)
				selectedIndex = 0;
			if ((selectedIndex = nextFreeIndex(selectedIndex, 0, 10 + (extendedFlag ? 1 : 0), pickedEntries, true)) < menuScroll)
				menuScroll = selectedIndex;
			cursorSprite2.buildPalette(buildTileRow(selectedIndex), pickSlot, null);
			return;
		}
		if ((keyState & 0x8100) != 0)
		{
			if (++selectedIndex > 10 + (extendedFlag ? 1 : 0) - 1)
				selectedIndex = 10 + (extendedFlag ? 1 : 0) - 1;
			if ((selectedIndex = nextFreeIndex(selectedIndex, 0, 10 + (extendedFlag ? 1 : 0), pickedEntries, false)) >= 5 + menuScroll)
				menuScroll++;
			cursorSprite2.buildPalette(buildTileRow(selectedIndex), pickSlot, null);
			return;
		}
		if ((keyState & 0x20000) != 0)
		{
			popMenu();
			popValue();
			createBars();
			resetSelection();
			return;
		}
		if ((keyState & 0x50020) != 0)
		{
			// Stores the pick, then moves the cursor forward to the next free entry so the next
			// slot cannot take the same one.
			pickedEntries[pickSlot] = selectedIndex;
			if (++selectedIndex > 10 + (extendedFlag ? 1 : 0) - 1)
				selectedIndex = 10 + (extendedFlag ? 1 : 0) - 1;
			if ((selectedIndex = nextFreeIndex(selectedIndex, 0, 10 + (extendedFlag ? 1 : 0), pickedEntries, false)) >= 5 + menuScroll)
				menuScroll++;
			if (frameCounts[cursorMode] == 54)
			{
				playerSlot = -1;
				// Each stage uses 11 bytes of stageData; for stage 2 the base is 22, levelIndex 2 to 4
				// take bytes 23, 24 and 22, and startGame takes byte 25, or 26 in doubles.
				startGame(stageData[currentStage * 11 + (isDoubles() ? 4 : 3)]);
				assignSlots(levelBit(phaseCount()), pickedEntries[0], -1);
				levelIndex[1] = 1;
				levelIndex[2] = stageData[currentStage * 11 + 1];
				levelIndex[3] = stageData[currentStage * 11 + 2];
				levelIndex[4] = stageData[currentStage * 11];
				applyConfig(true);
			}
			// In singles, the pick of the second slot finishes the selection; in doubles the fourth
			// pick does. The picks are copied into selectedTeam, partnerTeam, opponentTeam and
			// rivalTeam.
			if (!isDoubles() && pickSlot > 0)
			{
				selectedTeam = pickedEntries[0];
				opponentTeam = pickedEntries[1];
				pushMenu(10);
				pushValue(12);
			} else
			if (pickSlot > 2)
			{
				selectedTeam = pickedEntries[0];
				partnerTeam = pickedEntries[1];
				opponentTeam = pickedEntries[2];
				rivalTeam = pickedEntries[3];
				pushMenu(10);
				pushValue(12);
			}
			pointList[pickSlot] = selectedIndex;
			// The palette is rebuilt for the new slot only while slots remain to be filled.
			if (++pickSlot < 4)
				cursorSprite2.buildPalette(buildTileRow(selectedIndex), pickSlot, null);
		}
	}

	private static void resetSelection()
	{
		// Clears every pick and returns the cursor and window to the top.
		fillWithNegOne(-1, pickedEntries);
		pickSlot = 0;
		selectedIndex = 0;
		menuScroll = 0;
	}

	private static void drawOptionPanel()
	{
		// Screen 40 shows only a centred message built from the first menu item.
		if (screenId == 40)
		{
			String message = getString(0, menuItems[0]);
			drawBackdropMessage((String)null, 6, 5);
			drawCenteredLabel(message, 62, -1, -1, 95);
			return;
		}
		if (needsRedraw)
		{
			drawBackdropMessage(getString(1, 247), 2, 1);
			int y = 52;
			for (int i = 0; i < menuItems.length; i++)
			{
				drawMenuEntry(menuItems[i], i < hudValues.length ? hudValues[i] : null, 0, y, 117, heightList[i], itemValues[i], false, true);
				y += 13;
			}

		}
		// In singles, two cards are painted side by side; in doubles, four labels are
		// drawn in a two-by-two grid. The labels are drawn only in the repaint frame.
		if (!isDoubles())
		{
			backgroundSprite.paint(screenGraphics, 64, 31);
			initSprite(activePanel);
			arrowSprite.paintFrame(screenGraphics, selectedTeam, 16, 25, 0);
			initSprite(emptySprite);
			arrowSprite.paintFrame(screenGraphics, opponentTeam, 88, 25, 0);
			if (needsRedraw)
			{
				drawIconLabel(selectedTeam, 4, 44, highlightFlag);
				drawIconLabel(opponentTeam, 72, 44, highlightFlag);
				needsRedraw = false;
				return;
			}
		} else
		{
			backgroundSprite.paint(screenGraphics, 64, 35);
			if (needsRedraw)
			{
				drawIconLabel(selectedTeam, 1, 24, highlightFlag);
				drawIconLabel(partnerTeam, 1, 44, highlightFlag);
				drawIconLabel(opponentTeam, 74, 24, highlightFlag);
				drawIconLabel(rivalTeam, 74, 44, highlightFlag);
				needsRedraw = false;
			}
		}
	}

	private static void resetCursorPositions()
	{
		// 256 makes each caption start again from its left x on the next draw.
		cursorPositions[0] = 256;
		cursorPositions[1] = 256;
	}

	private static boolean drawFittedText(TextRenderer lb, String caption, int x, int y, int ignoredA, int ignoredB)
	{
		// Always scrolls slot 0 by 4 pixels a frame until the text has passed x 0.
		return drawFittedTextAt(lb, caption, x, y, 0, 4, 0);
	}

	// Scrolls the text left by step each call; 256 marks a slot that starts again at x.
	private static boolean drawFittedTextAt(TextRenderer lb, String caption, int x, int y, int limit, int step, int slot)
	{
		// Starting at x 128 with a step of 4 and text 200 wide, the slot resets after the frame
		// drawn at -200, since -204 + 200 < 0; that is 83 frames, and true is returned once per
		// pass.
		String upperCaption = caption.toUpperCase();
		if (cursorPositions[slot] == 256)
			cursorPositions[slot] = x;
		lb.drawString(screenGraphics, upperCaption, cursorPositions[slot], y, 20);
		cursorPositions[slot] -= step;
		if (cursorPositions[slot] + lb.getStringWidth(upperCaption) < limit)
		{
			cursorPositions[slot] = 256;
			return true;
		}
		return false;
	}

	private static void drawCursorSprite(int x, int y, boolean useAnim)
	{
		// Draws nothing until barFont exists; the animated sprite is built on first use and then
		// reused.
		if (barFont != null)
			if (useAnim)
			{
				if (cursorAnimB == null)
					cursorAnimB = new Sprite(barFont, 5, 0);
				cursorAnimB.drawAt(x, y);
			} else
			{
				barFont.paintFrame(screenGraphics, 37, x, y, 0);
			}
	}

	private static void drawStatsPage()
	{
		drawBackdropMessage(getString(0, 26), 2, -1);
		fillArea(0, 0, 14, 128, 89);
		fillArea(3350455, 0, 24, 128, 57);
		textFont.drawStringWrapped(screenGraphics, getString(0, 36 + pageIndex2), 64, 52, 3, 88);
		font.setPalette(4);
		// The page counter is 1-based, so page index 0 of 3 reads "1/3".
		font.drawString(screenGraphics, new StringBuffer().append(pageIndex2 + 1).append("/").append(iconWidth).toString(), 55, 88, 0);
		font.setPalette(0);
		leftArrow.drawAt(39, 90);
		rightArrow.drawAt(89, 90);
	}

	private static void drawInfoScreen()
	{
		drawBackdropMessage(getString(0, 70), 2, -1);
		drawFilledRect(screenGraphics, 3350455, -4, 22, 136, 81);
		font.setPalette(0);
		// Line spacing goes up by one for this text and back afterwards, so other text drawn with
		// font keeps its spacing.
		font.setLineSpacing(font.getLineSpacing() + 1);
		font.drawMultiline(screenGraphics, getString(0, 72), 19, 45, 0);
		font.setLineSpacing(font.getLineSpacing() - 1);
	}

}
