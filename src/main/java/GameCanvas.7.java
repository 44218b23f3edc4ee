/*
 * Holds the shared state of the game screen in static fields, and the static helpers that read and
 * change it. It runs a burst of star particles from an origin point, using fixed-point vectors and
 * a sine table that is interpolated between entries. It also moves through a map of tiles column
 * by column, and applies item and stage statistics from flat record arrays. Finally it draws and
 * handles the keys of a name and style menu. Methods that draw use the shared screenGraphics and
 * keyState, so the caller must set both before each frame.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{

	private static int BUTTON_WIDTHS[] =
		{ 50, 30, 30, 63, 50 };
	private static int KEYS_ACTION_B[] =
		{ 266, 275 };
	private static int KEYS_ACTION_D[] =
		{ 268, 279 };
	private static int KEYS_ACTION_E[] =
		{ 269, 281 };
	private static String labels[];
	private static String labels2[] = null;
	private static String descriptions[] = null;
	static byte enemies[][];
	private static String labels3[];
	private static byte statPresets[][];
	private static int fadeStep = 0, fadeLimit = 0;
	private static int lastKey2;
	static Graphics screenGraphics;
	static int cursorPos[];
	static int cursorRange[];
	private static Sprite activePanel, infoPanel;
	public static boolean running;
	private static boolean paused;
	static TextRenderer font;
	private static TextRenderer bigFont;
	static TextRenderer bottomSprite, fontHud, textFont, fontLabel;
	private static TextRenderer cursorSprite;
	static TextRenderer barFont, arrowSprite;
	static GameState gameState;
	static int levelIndex[], settings[];
	public static int coins = 0;
	private static int animPhase;
	private final static Random random = new Random();
	static int frameTick;
	private static int hitX, hitY;
	private static InputStream dataStream;
	private static int lastKey;
	private static int cursorMode,
			currentScreen, animStep, randomTextIndex;
	private static int cells[];
	static int keyState;
	private static int clearMask;
	private static int bannerStartTick, bannerDuration;
	private static int auxValues[];
	static TextRenderer helpFont;
	private static int colorOptions[][];
	private static byte nameBytes[];
	private static byte optionMask[];
	private static int optionRows[];
	private static int optionRange[];
	private static int animFlag;
	static boolean extendedFlag;
	private static boolean isActive;
	private static int starTicks;
	private static int frameStep;
	private static int particles[][];
	private static int activeCount;
	private static int pathA[];
	private static int pathB[];
	private static byte dataRows[][];
	private static short itemStats[];
	private static int difficulty;
	private static int mapCol;
	private static int tileIndex;
	static boolean endFlag;
	private static String inputText;
	private static byte selectedStyle;
	private static byte bonusOffset;
	private static byte bonusFlag;
	private static int comboCount;
	static boolean atLastStage;
	private static int rankingPoints;
	private static int currentLevels[];
	private static int shownLevels[];
	private static short itemPrices[];
	private static short itemCosts[];
	private static byte stageFlags[];
	private static byte tileFlags[];
	private static String inputBuffer;
	private static int anchorX;
	private static int anchorY;
	private static int charTimeout;
	private static boolean editingName;
	private static byte byteRows[][];
	private static int menuTop;
	private static int visibleRows;
	private static TextRenderer barSprite;
	private static Sprite cursorAnim;
	private static int cursorTicks;
	private static int endIndex;
	private static int roundIndex;
	private static int roundCount;
	static int currentStage;
	private static byte stageData[];
	private static Sprite scrollUpArrow, bottomWidget, leftArrow, rightArrow;
	private static int selectedIndex;
	private static int[] menuItems;
	private static int screenId;
	private static boolean needsRedraw;
	static int currentScene;

	/**
	 * Builds a 34-entry palette for one row. Row 11 takes its colours from nameBytes when endFlag
	 * is set, and every other row copies the palette of helpFont. Stage 2 in scene 6 or 7 then
	 * recolours the result through optionMask and optionRange. A source palette longer than 34
	 * makes the arraycopy throw.
	 */
	static int[] buildTileRow(int row)
	{

		int[] buffer = new int[34];
		if (row == 11 && endFlag)
		{
			buildPalette(buffer, nameBytes);
		} else
		{
			int[] srcBuffer = helpFont.getPalette(row);
			System.arraycopy(srcBuffer, 0, buffer, 0, srcBuffer.length);
		}
		boolean b;

		// A single & evaluates both sides, so currentScene is read even when the stage is not 2.
		if (b = currentStage == 2 & (currentScene == 6 || currentScene == 7))
		{
			buildPaletteWith(buffer, optionMask, optionRange);
		}
		return buffer;
	}

	/**
	 * Runs transferRecord(true, 14) at most once, because extendedFlag stays set once it is
	 * raised.
	 */
	private static void ensureInit()
	{

		if (!extendedFlag)
		{
			extendedFlag = true;
			transferRecord(true, 14);
		}
	}

	/**
	 * Multiplies in 8.8 fixed point: factor 512 (2.0) times 256 (1.0) gives 512*256>>8 = 512. The
	 * cast to long keeps the product from overflowing before the shift.
	 */
	private static void scaleVector(int factor, int[] src, int[] dst)
	{

		dst[0] = (int) ((long) factor * src[0] >> 8);
		dst[1] = (int) ((long) factor * src[1] >> 8);
	}

	/**
	 * The cosine comes from sin(90 - angle). Multiplying by 256 and then shifting right by 8
	 * cancel each other, so each component is the table value shifted right by 8.
	 */
	private static void computeVector(int scale, int angle, int[] out)
	{

		int angleCopy = angle;
		out[0] = (int) ((long) 256 * (sinDegrees(90 - angle) >> 8) >> 8);
		int angleCopy2 = angle;
		out[1] = (int) ((long) 256 * (sinDegrees(angle) >> 8) >> 8);
	}

	/**
	 * Returns a value in min..max inclusive: for (-30, 30), the value % 61 gives 0..60, and adding
	 * -30 gives -30..30.
	 */
	private static int randomRange2(int min, int max)
	{

		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}

	/**
	 * Resets the burst counters, and uses (64, 58) as the origin when no origin has been set. It
	 * then allocates 30 particles of 16 ints and spawns them all at once.
	 */
	public static void startStars(int first, int second)
	{

		isActive = true;
		starTicks = 0;
		frameStep = 20;
		if (pathA == null)
		{
			int[] path;
			(path = new int[2])[0] = 64;
			path[1] = 58;
			pathA = path;
		}
		particles = new int[30][];
		for (int index = 0; index < 30; ++index)
		{
			particles[index] = new int[16];
		}
		activeCount = 0;
		spawnStars();
	}

	public static void stopStars()
	{

		isActive = false;
		particles = null;
	}

	/**
	 * Fills every particle slot. The base angles are 360/30 = 12 degrees apart, with ±30 degrees
	 * of jitter added. A particle at index 5 therefore aims somewhere in 30..90 degrees.
	 */
	private static void spawnStars()
	{

		for (int index = 0; index < 30; ++index)
		{
			int baseAngle;
			int angle;
			// Nudges an exact 90 or 270 by 4 degrees, so that no particle is exactly vertical.
			if ((angle = (baseAngle = index * 360 / 30) + randomRange2(-30, 30)) == 90 || angle == 270)
			{
				angle += 4;
			}
			// The speed is 15360 ± 2560 in 8.8 fixed point, which is 60 ± 10 whole units.
			int baseSpeed = 15360 + randomRange2(-2560, 2560);
			int[] particle = particles[index];
			int speedValue = baseSpeed;
			int angleValue = angle;
			final int[] particleRef = particle;
			final int[] particleZero = particle;
			int length = particle.length;
			for (int k = 0; k < length; ++k)
			{
				particleZero[k] = 0;
			}
			int[] dir = new int[2];
			computeVector(256, angleValue, dir);
			int[] pos = new int[2];
			scaleVector(speedValue >> 2, dir, pos);
			// Slots 14 and 15 hold a point a quarter of the speed out along the direction. Slots 5
			// and 6 hold the start position, twice the speed out. All of these are stored as
			// origin<<8 plus the offset.
			particleRef[14] = (pathA[0] << 8) + pos[0];
			particleRef[15] = (pathA[1] << 8) + pos[1];
			int[] dir2 = new int[2];
			computeVector(256, angleValue, dir2);
			int[] vel = new int[2];
			scaleVector(speedValue << 1, dir2, vel);
			particleRef[5] = (pathA[0] << 8) + vel[0];
			particleRef[6] = (pathA[1] << 8) + vel[1];
			int[] accel = new int[2];
			int spin;
			// The velocity in slots 7 and 8 points back along the direction, towards the origin,
			// with a magnitude of 10240 ± 512. It is stored before the accel array is reused
			// below. Reordering these lines would store the trail vector as the velocity.
			scaleVector(-(spin = 10240 + randomRange2(-512, 512)), dir2, accel);
			particleRef[7] = accel[0];
			particleRef[8] = accel[1];
			int decay;
			int decayCopy = decay = 40 + randomRange2(-20, 20);
			final int[] accelOut = accel;
			final int[] dirRef = dir2;
			int decayValue = decayCopy;
			// accel now holds the trail, the direction times a length of 20..60. Its values
			// shifted right by 8 become the far end of the drawn line in slots 3 and 4. Slots 1
			// and 2 make the near end sit at the position.
			accelOut[0] = decayValue * dirRef[0];
			accelOut[1] = decayValue * dirRef[1];
			particleRef[1] = 0;
			particleRef[2] = 0;
			particleRef[3] = accel[0] >> 8;
			particleRef[4] = accel[1] >> 8;
			particleRef[11] = 0;
			// The lifetime is 10..70 frames, and slot 11 counts the age up to it. Slot 13 is the
			// line colour 0xFFFFFF, and slot 0 marks the particle alive.
			particleRef[12] = 40 + randomRange2(-30, 30);
			particleRef[13] = 16777215;
			particleRef[0] = 1;
			++activeCount;
		}
	}

	/**
	 * Ages and moves each live particle, then draws it as a line. A particle is retired when its
	 * age passes its lifetime, or when, moving by its velocity in slots 7 and 8, it has passed
	 * the point in slots 14 and 15. Slots 9 and 10 are zeroed at spawn, so the velocity stays
	 * constant.
	 */
	public static void drawStars(Graphics graphics)
	{

		if (!isActive)
		{
			return;
		}
		for (int index = 0; index < 30; ++index)
		{
			if (particles[index][0] == 1)
			{
				int[] particle = particles[index];
				final int[] particleRef = particle;
				particle[11]++;
				if (particleRef[11] > particleRef[12])
				{
					particleRef[0] = 0;
					--activeCount;
				} else
				if ((particleRef[7] < 0 ? particleRef[5] >= particleRef[14]
						: particleRef[5] <= particleRef[14])
						&& (particleRef[8] < 0 ? particleRef[6] >= particleRef[15]
						: particleRef[6] <= particleRef[15]))
				{
					particleRef[5] += particleRef[7];
					particleRef[6] += particleRef[8];
					particleRef[7] += particleRef[9];
					particleRef[8] += particleRef[10];
				} else
				{
					particleRef[0] = 0;
					--activeCount;
				}
			}
		}
		// Once every particle has been retired, a new burst spawns in the same call.
		if (activeCount <= 0)
		{
			spawnStars();
		}
		// Counts calls since startStars. With frameStep 20, calls 1..20 draw, and the 21st call
		// stops the burst before drawing.
		if (++starTicks > frameStep)
		{
			stopStars();
		}
		if (!isActive)
		{
			return;
		}
		// The clip is set on the shared screenGraphics and left in place after this method
		// returns.
		screenGraphics.setClip(0, 0, 128, 116);
		for (int index = 0; index < 30; ++index)
		{
			if (particles[index][0] == 1)
			{
				int[] particle1 = particles[index];
				Graphics graphics1 = graphics;
				graphics.setColor(particle1[13]);
				int x1 = particle1[5] >> 8;
				int y1 = particle1[6] >> 8;
				graphics1.drawLine(x1 + particle1[1], y1 + particle1[2],
						x1 + particle1[3], y1 + particle1[4]);
			}
		}
	}

	/**
	 * Copies both coordinates into a fresh array, so later writes to the caller's array do not
	 * move the origin.
	 */
	public static void setStarOrigin(int[] origin)
	{

		int[] copy = new int[2];
		pathA = copy;
		final int[] src = origin;
		final int[] dst = copy;
		copy[0] = src[0];
		dst[1] = src[1];
	}

	/**
	 * Folds any angle into 0..90 before the table lookup. Java's % keeps the sign, so -30 becomes
	 * -30 and then 330. The angle 330 maps to -sinLookup(30), and 200 maps to -sinLookup(20).
	 */
	private static int sinDegrees(int angle)
	{

		int normalized;
		if ((normalized = angle % 360) < 0)
		{
			normalized += 360;
		}
		if (normalized <= 90)
		{
			return sinLookup(normalized);
		}
		if (normalized <= 180)
		{
			return sinLookup(180 - normalized);
		}
		if (normalized <= 270)
		{
			return -sinLookup(normalized - 180);
		}
		return -sinLookup(360 - normalized);
	}

	// Sine table in 6-degree steps, linearly interpolated in between
	private static int sinLookup(int angle)
	{

		// 90 / 6 = 15, so interpolating would read pathB[16]; the end of the table is returned
		// directly.
		if (angle == 90)
		{
			return pathB[15];
		}
		int step = angle / 6;
		int rem = angle % 6;
		int diff = pathB[step + 1] - pathB[step];
		// For 45 degrees, step 7 and rem 3 give pathB[7] + 3*(pathB[8] - pathB[7])/6, the midpoint
		// of the two entries. The division truncates.
		return pathB[step] + rem * diff / 6;
	}

	/**
	 * Moves to the next map column. Past the last row of dataRows it wraps to 0, raises difficulty
	 * and clears every tile flag. It then selects a slot through findPlayableIndex.
	 */
	private static void advanceMap()
	{

		if (++mapCol > dataRows.length - 1)
		{
			mapCol = 0;
			++difficulty;
			clearTileFlags();
		}
		tileIndex = findPlayableIndex();
	}

	private static void clearTileFlags()
	{

		for (int index = 0; index < tileFlags.length; ++index)
		{
			tileFlags[index] = 0;
		}
	}

	/**
	 * Index 0 and out-of-range indices always count as unflagged. Only a stored 1 counts as
	 * flagged.
	 */
	private static boolean isTileFlagged(int index)
	{

		if (index > 0 && index < tileFlags.length)
		{
			if (tileFlags[index] == 1)
			{
				return true;
			}
			return false;
		}
		return false;
	}

	static int passThrough(int value)
	{

		return value;
	}

	/**
	 * Keeps bonusFlag within 0..100.
	 */
	static void clampHealth(int value)
	{

		if (bonusFlag < 0)
		{
			bonusFlag = 0;
		} else if (bonusFlag > 100)
		{
			bonusFlag = 100;
		}
	}

	/**
	 * 20 points give rank 200, 1000 points give 200 - 98 = 102, and 2010 or more give the
	 * floor of 1. Below 30, the division truncates toward zero, so 11 points also give 200.
	 */
	private static int rankForPoints(int points)
	{

		int rank;
		if ((rank = 200 - (points - 20) / 10) < 1)
		{
			rank = 1;
		}
		return rank;
	}

	/**
	 * Inverts rankForPoints for ranks 1..200: rank 40 gives 20 + 160*10 = 1620, and
	 * rankForPoints(1620) = 200 - 160 = 40.
	 */
	private static int pointsForRank(int rank)
	{

		if (rank <= 0)
		{
			rank = 1;
		}
		return 20 + (200 - rank) * 10;
	}

	/**
	 * Saves the current five levels into shownLevels before adding the item's price to the stats of
	 * the slot. An unknown slot still takes the snapshot but adds nothing.
	 */
	static void applyItemBonus(int slot, int itemIndex)
	{

		for (int k = 0; k < 5; ++k)
		{
			shownLevels[k] = currentLevels[k];
		}
		short price = itemPrices[itemIndex];
		switch (slot)
		{
			case 0:
				currentLevels[2] += price;
				currentLevels[4] += price;
				break;
			case 1:
				currentLevels[3] += price;
				currentLevels[1] += price;
				break;
			case 2:
				currentLevels[0] += price;
				break;
			case 3:
				currentLevels[3] += price;
				break;
			case 4:
				currentLevels[0] += price;
				currentLevels[4] += price;
				break;
		}
	}

	/**
	 * Stage data is stored as 11-byte records, and field 3 of a record is passed to startGame.
	 * applyConfig runs whether or not the stage was reloaded.
	 */
	private static void updateTile(boolean doUpdate)
	{

		if (doUpdate)
		{
			currentStage = dataRows[mapCol][tileIndex];
			loadTileStats();
			startGame(stageData[currentStage * 11 + 3]);
			assignSlots(levelBit(phaseCount()), coins, -1);
		}
		applyConfig(doUpdate);
	}

	/**
	 * Adds 2 to the combo when the rank derived from rankingPoints is under 10, and 1 when it is
	 * under 50. rankingPoints 1920 gives a rank of 10, so it adds 1. atLastStage is judged on the
	 * raw combo, before the combo is capped at 2 for levelIndex[1].
	 */
	private static void loadTileStats()
	{

		int rank = rankForPoints(rankingPoints);
		int combo = comboCount;
		if (rank < 10)
		{
			combo += 2;
		} else if (rank < 50)
		{
			++combo;
		}
		atLastStage = combo > 2 && roundIndex == roundCount - 1;
		if (combo > 2)
		{
			combo = 2;
		}
		levelIndex[1] = combo;
		levelIndex[2] = stageData[currentStage * 11 + 1];
		levelIndex[3] = stageData[currentStage * 11 + 2];
		levelIndex[4] = stageData[currentStage * 11];
		// itemStats holds 10-short records, and field 9 is the base level of a stage.
		levelIndex[0] = itemStats[currentStage * 10 + 9];
	}

	/**
	 * Clears the progress state. rankingPoints 20 makes rankForPoints return 200, and bonusFlag
	 * starts at the top of its 0..100 range.
	 */
	private static void resetGame()
	{

		selectedStyle = 0;
		mapCol = 0;
		difficulty = 0;
		tileIndex = 0;
		rankingPoints = 20;
		for (int k = 0; k < 5; ++k)
		{
			currentLevels[k] = 0;
			shownLevels[k] = 0;
		}
		bonusFlag = 100;
		for (int k = 0; k < 5; ++k)
		{
			stageFlags[k] = 0;
			LevelData.scores[k] = 0;
			LevelData.stars[k] = 0;
		}
		inputText = "";
		nameBytes = new byte[7];
		// drawMenu and handleMenuKeys index byteRows, so byteRows must be rebuilt before either of
		// them runs again.
		byteRows = null;
		clearTileFlags();
	}

	/**
	 * The flag is 1 when the name is not being edited, or when the trimmed buffer has at least 3
	 * characters; otherwise it is -1. A non-empty buffer during editing switches the mode to 21.
	 */
	private static void drawNameEntry()
	{

		int mode = 2;
		int flag = -1;
		if (editingName)
		{
			if (inputBuffer.length() != 0)
			{
				mode = 21;
				if (inputBuffer.trim().length() >= 3)
				{
					flag = 1;
				}
			}
		} else
		{
			flag = 1;
		}
		if (needsRedraw)
		{
			drawBackdropMessage(getString(1, 309), mode, flag);
			needsRedraw = false;
		}
		barFont.drawFrame(screenGraphics, 22, 0, 53, 0);
		font.drawString(screenGraphics, getString(1, 217), 10, 45, 20);
		int length;
		// The caret appears only while fewer than 5 characters are entered, 9 pixels per character
		// from x 22. It alternates between frames 21 and 20 on odd and even ticks.
		if (editingName && (length = inputText.length()) < 5)
		{
			barFont.drawFrame(screenGraphics, 44, 22 + length * 9, 58, 0);
			barFont.drawFrame(screenGraphics, frameTick % 2 == 0 ? 21 : 20,
					22 + length * 9 - 2, 56, 0);
		}
		if (inputBuffer != null)
		{
			for (int index = 0; index < inputBuffer.length(); ++index)
			{
				font.drawString(screenGraphics, "" + inputBuffer.charAt(index), 22 + index
						* 9 + 4, 58, 17);
			}
		}
		// Redraws only the footer strip: the backdrop is painted again inside the clip before the
		// bar and its help text.
		screenGraphics.setClip(0, 96, 128, 10);
		drawBackdropMessage(getString(1, 309), mode, flag);
		drawFilledRect(screenGraphics, 3350455, 0, 96, 128, 10);
		drawBarText(textFont, editingName ? getString(1, 217)
				: getString(1, 303), 128, 98, 0, 4);
	}

	private static void commitName()
	{

		inputText = inputBuffer;
		resetNameEntry();
	}

	/**
	 * Throws away any uncommitted edit by copying the saved name back into the buffer.
	 */
	private static void resetNameEntry()
	{

		charTimeout = 0;
		anchorX = -1;
		anchorY = 0;
		inputBuffer = inputText;
	}

	/**
	 * Screen 30 is the confirmation overlay, which shows only the string of menuItems[0].
	 * Otherwise the method draws the preview, the name and rows menuTop..menuTop+visibleRows-1, 9
	 * pixels each from y 68.
	 */
	private static void drawMenu()
	{

		if (screenId == 30)
		{
			String label = getString(1, menuItems[0]);
			drawBackdropMessage((String) null, 6, 5);
			drawCenteredLabel(label, 51, -1, -1, -1);
			return;
		}
		String label;
		drawBackdropMessage(label = getString(1, 218), 2, 1);
		cursorSprite.drawFrame(screenGraphics, 3, 5, 25, 0);
		drawClippedSprite(activePanel, 8, 26);
		drawFilledRect(screenGraphics, 3350455, 15, 129, 68, 8);
		textFont.drawString(screenGraphics, inputText.toUpperCase(), 49, 133, 3);
		cursorSprite.drawFrame(screenGraphics, 0, 51, 21, 0);
		drawMenuItems(51, 21);
		drawPortraits(51, 21, statPresets[byteRows[1][0]], null);
		for (int item = menuTop; item < menuTop + visibleRows; ++item)
		{
			if (selectedIndex == item && screenId != 30)
			{
				drawFilledRect(screenGraphics, 201391872, 0, 68
						+ (item - menuTop) * 9, 117, 8);
				leftArrow.draw(57, 71 + (item - menuTop) * 9);
				rightArrow.draw(113, 71 + (item - menuTop) * 9);
			} else
			{
				drawFilledRect(screenGraphics, 3350455, 0, 68
						+ (item - menuTop) * 9, 117, 8);
				arrowSprite.drawFrame(screenGraphics, 42, 57, 71
						+ (item - menuTop) * 9, 0);
				arrowSprite.drawFrame(screenGraphics, 44, 113, 71
						+ (item - menuTop) * 9, 0);
				// Scroll arrows depend on the selection: only the up arrow at 8, only the lower
				// widget at 0, and both in between.
				if (selectedIndex == 8)
				{
					scrollUpArrow.draw(118, 68);
				}
				if (selectedIndex == 0)
				{
					bottomWidget.draw(118, 88);
				}
				if (selectedIndex > 0 && selectedIndex < 8)
				{
					scrollUpArrow.draw(118, 68);
					bottomWidget.draw(118, 88);
				}
			}
			if (item == 0)
			{
				textFont.drawString(screenGraphics,
						getString(1, 305).toUpperCase(), 5, 68 + item
								* 9 + 4, 6);
				textFont.drawString(screenGraphics,
						getString(1, 147 + byteRows[1][0])
								.toUpperCase(), 86, 72, 3);
			} else if (item == 1)
			{
				textFont.drawString(screenGraphics,
						getString(1, 306).toUpperCase(), 5, 68 + item
								* 9 + 4, 6);
				textFont.drawString(screenGraphics, labels[cells[byteRows[0][0]]].toUpperCase(),
						68, 68 + item * 9 + 4, 6);
				arrowSprite.drawFrame(screenGraphics, 22 + cells[byteRows[0][0]],
						88, 79, 0);
			} else
			{
				// Rows 2 and above show a colour swatch, chosen by the option row's current index
				// in nameBytes.
				int optionIndex = optionRows[item - 2];
				int color = colorOptions[optionIndex][nameBytes[optionIndex]];
				drawFilledRect(screenGraphics, color, 72, 70
						+ (item - menuTop) * 9, 26, 2);
				textFont.drawString(screenGraphics,
						getString(1, 151 + (item - 2)).toUpperCase(),
						5, 68 + (item - menuTop) * 9 + 4, 6);
			}
		}
		drawFilledRect(screenGraphics, 3350455, 0, 96, 128, 10);
		// The help text is string 294 + selectedIndex, so strings 294..302 must exist for
		// selections 0..8.
		drawBarText(textFont, getString(1, 294 + selectedIndex), 128, 98, 0,
				4);
	}

	private static void handleMenuKeys()
	{

		if (screenId == 30)
		{
			if ((keyState & 0x20000) != 0)
			{
				renderBackground();
				popMenu();
				return;
			} else if ((keyState & 0x50020) != 0)
			{
				// Confirming copies the chosen stat preset into the level bytes. Each stat value
				// is looked up as itemCosts[preset - 1], so preset entries start at 1. The name
				// and style are stored at index 11 of labels2 and descriptions.
				System.arraycopy(statPresets[byteRows[1][0]], 0, buildLevelBytes(), 0, 5);
				bonusOffset = byteRows[1][0];
				for (int index = 0; index < 5; ++index)
				{
					currentLevels[index] = itemCosts[statPresets[bonusOffset][index] - 1];
					shownLevels[index] = currentLevels[index];
				}
				labels2[11] = inputText;
				descriptions[11] = getString(1, 147 + byteRows[1][0]);
				selectedStyle = (byte) cells[byteRows[0][0]];
				clearTileFlags();
				renderBackground();
				setStackTop(99);
			}
		} else
		{
			// the first two rows are stored in swapped order in byteRows
			int navSlot = selectedIndex;
			if (selectedIndex == 0)
			{
				navSlot = 1;
			} else if (selectedIndex == 1)
			{
				navSlot = 0;
			}
			// Moving up to row 2 or 5 sets menuTop to 0 or 3, and moving down to row 3 or 6 sets
			// menuTop to 3 or 6. The selection stays within 0..8.
			if ((keyState & 0x4004) != 0)
			{
				if (--selectedIndex < 0)
				{
					selectedIndex = 0;
				}
				if (selectedIndex == 2 || selectedIndex == 5)
				{
					menuTop = selectedIndex - 2;
				}
				updateSelection();
				return;
			} else if ((keyState & 0x8100) != 0)
			{
				if (++selectedIndex == 3 || selectedIndex == 6 || selectedIndex == 0)
				{
					menuTop = selectedIndex;
				}
				if (selectedIndex >= 8)
				{
					selectedIndex = 8;
				}
				updateSelection();
				return;
			} else if ((keyState & 0x1010) != 0)
			{
				if (byteRows[navSlot][0] > 0)
				{
					byteRows[navSlot][0]--;
				} else
				{
					// Column 1 of a byteRows row holds its count of choices, so the choice wraps
					// to count - 1.
					byteRows[navSlot][0] = (byte) (byteRows[navSlot][1] - 1);
				}
				if (selectedIndex >= 2 && selectedIndex <= 8)
				{
					int optionIndex = optionRows[selectedIndex - 2];
					int length = colorOptions[optionIndex].length;
					if (nameBytes[optionIndex] < length - 1)
					{
						nameBytes[optionIndex]++;
					} else
					{
						nameBytes[optionIndex] = 0;
					}
					// The palette is rebuilt from cursorPos with the new colour indices and
					// applied to the panel, so the preview changes at once.
					int[] palette = buildPalette(cursorPos, nameBytes);
					activePanel.image.applyPalette(palette, 0, null);
					return;
				}
			} else if ((keyState & 0x2040) != 0)
			{
				if (byteRows[navSlot][0] < byteRows[navSlot][1] - 1)
				{
					byteRows[navSlot][0]++;
				} else
				{
					byteRows[navSlot][0] = 0;
				}
				if (selectedIndex >= 2 && selectedIndex <= 8)
				{
					int optionIndex = optionRows[selectedIndex - 2];
					int length = colorOptions[optionIndex].length;
					if (nameBytes[optionIndex] > 0)
					{
						nameBytes[optionIndex]--;
					} else
					{
						nameBytes[optionIndex] = (byte) (length - 1);
					}
					int[] palette = buildPalette(cursorPos, nameBytes);
					activePanel.image.applyPalette(palette, 0, null);
					return;
				}
			} else if ((keyState & 0x20000) != 0)
			{
				popValue();
				menuTop = 0;
				selectedIndex = 0;
				return;
			} else if ((keyState & 0x50020) != 0)
			{
				// Greys the back buffer before pushing screen 30, so the overlay appears over a
				// dimmed menu.
				grayscaleBackBuffer();
				pushMenu(30);
			}
		}
	}

	/**
	 * Steps between the unflagged tiles of the current column with wrap-around. It then eases the
	 * view toward the tile's target position, which is its itemStats fields 4 and 5 offset to x 64
	 * and y 48.
	 */
	private static void updateCursor()
	{
		
		int moveStep = barSprite.getFrameWidth(0);
		int barHeight = barSprite.getFrameHeight(0);
		byte tile = dataRows[mapCol][tileIndex];
		int targetX = -itemStats[tile * 10 + 4] + 64;
		int targetY = -itemStats[tile * 10 + 5] + 21 + 27;
		if ((keyState & 0x5014) != 0)
		{
			do
			{
				if (--tileIndex < 0)
				{
					tileIndex = dataRows[mapCol].length - 1;
				}
			} while (isTileFlagged(dataRows[mapCol][tileIndex]));
			tile = dataRows[mapCol][tileIndex];
			targetX = -itemStats[tile * 10 + 4] + 64;
			targetY = -itemStats[tile * 10 + 5] + 21 + 27;
			// When the new target lies past the view on the side of movement, the view first jumps
			// by one frame width of barSprite.
			if (targetX < cursorTicks)
			{
				cursorTicks -= moveStep;
			}
			updateSelection();
		} else if ((keyState & 0xa140) != 0)
		{
			do
			{
				if (++tileIndex > dataRows[mapCol].length - 1)
				{
					tileIndex = 0;
				}
			} while (isTileFlagged(dataRows[mapCol][tileIndex]));
			tile = dataRows[mapCol][tileIndex];
			targetX = -itemStats[tile * 10 + 4] + 64;
			targetY = -itemStats[tile * 10 + 5] + 21 + 27;
			if (targetX > cursorTicks)
			{
				cursorTicks += moveStep;
			}
			updateSelection();
		}
		// ease towards the target by a seventh of the distance, at least one pixel
		int stepX;
		// A gap of 70 moves 10. A gap of 5 divides to 0, so it is forced to a step of 1 in the
		// direction of the gap.
		if ((stepX = (targetX - cursorTicks) / 7) == 0)
		{
			stepX = targetX - cursorTicks > 0 ? 1 : targetX - cursorTicks == 0 ? 0
					: -1;
		}
		cursorTicks += stepX;
		int stepY;
		if ((stepY = (targetY - endIndex) / 7) == 0)
		{
			stepY = targetY - endIndex > 0 ? 1 : targetY - endIndex == 0 ? 0 : -1;
		}
		// Keeps the vertical position between 76 - barHeight and 21, so the bar never leaves that
		// band.
		if ((endIndex += stepY) > 21)
		{
			endIndex = 21;
		} else if (endIndex + barHeight < 76)
		{
			endIndex = 76 - barHeight;
		}
		// Changes the animation only when the tile's id differs from the current one, so the
		// running animation is not restarted every frame.
		if (cursorAnim.animationId != itemStats[tile * 10 + 3])
		{
			cursorAnim.setAnimation(barFont, itemStats[tile * 10 + 3], 0);
		}
		Sprite sprite;
		(sprite = cursorAnim).paint(null, 0, 0);
	}
}
