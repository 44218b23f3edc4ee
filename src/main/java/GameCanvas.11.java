/*
 * Draws and drives the in-game menu screens and plays sounds through MIDP media Players.
 * handleInput reads the shared keyState bit mask once per frame. It moves selectedIndex through
 * menuItems and, on confirm, pushes or pops menu screens, toggles sound in settings[0] or resets
 * GameState and LevelData. drawStatsTable first refreshes statLabels and statNumbers from
 * GameState, then draws five paired rows from them. Each sound id gets a Player in audioPlayers,
 * built on demand from soundData; currentSound holds the id last started and queuedSound holds a
 * sound kept for replay after a menu closes.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

	private static int[] buttonWidths = { 50, 30, 30, 63, 50 };

	private static int[] actionKeysA = { 265, 273 };

	private static int[] actionKeysB = { 266, 275 };

	private static int[] actionKeysE = { 269, 281 };

	private static int[] actionKeysF = { 270, 282 };

	private static String[] labels3;

	static Graphics screenGraphics;

	static int[] colorTable;

	private static Sprite activePanel;

	private static Sprite emptySprite;

	private static Sprite backgroundSprite;

	static TextRenderer font;

	private static TextRenderer bigFont;

	static TextRenderer textFont;

	static TextRenderer bgSprite;

	static TextRenderer fontTiny;

	private static TextRenderer cursorSprite2;

	static GameState gameState;

	static int[] settings;

	public static int selectedTeam;

	public static int opponentTeam;

	public static int partnerTeam;

	private static boolean loadingActive;

	/**
	 * Bit mask of the keys for the current frame; handleInput and advanceKeyCombo test it against
	 * fixed masks.
	 */
	static int keyState;

	private static int[] countdownDigits;

	private static TextRenderer[] bubbleFonts;

	private static int currentScreen2;

	private static int lastIndex;

	static boolean endFlag;

	private static int anchorX;

	private static int anchorY;

	private static int charTimeout;

	private static int menuTop;

	private static int visibleRows;

	private static int cursorTicks;

	private static int markA;

	private static int matchResult;

	private static int pageIndex2;

	private static int iconWidth;

	/**
	 * Index into menuItems of the highlighted row; handleInput wraps it at both ends, so with
	 * three items moving past 2 gives 0 and moving below 0 gives 2.
	 */
	private static int selectedIndex;

	private static int[] menuItems;

	private static int screenId;

	private static int stackDepth;

	/**
	 * screenIdStack and selectionStack hold one entry per menu stack level; handleInput reads the
	 * entries at stackDepth - 1 to find the option that opened the current screen.
	 */
	private static int[] screenIdStack;

	private static int[] selectionStack;

	static String[][] statLabels;

	/**
	 * Numbers shown beside statLabels, laid out as five rows by two sides; refreshStats rewrites
	 * every entry before drawStatsTable draws them.
	 */
	private static int[][] statNumbers;

	static TextRenderer iconFont;

	/**
	 * One Player per sound id; a slot is null until playSound builds it from soundData, and
	 * stopSound or releaseSound set it back to null.
	 */
	private static Player[] audioPlayers;

	private static byte[][] soundData;

	private static int[] loopCounts;

	/**
	 * Compared in playSound: a started sound is only cut off when its value is greater than that
	 * of the new sound.
	 */
	private static int[] soundPriorities;

	/**
	 * Id of the sound last started, or -1 after stopCurrentSound.
	 */
	private static int currentSound;

	private static int queuedSound;

	/**
	 * stopCurrentSound does nothing while this is false.
	 */
	private static boolean soundLoaded;

	/**
	 * For each combo index, keyMasks holds the mask sequence, keyProgress the next step to match,
	 * and keyComplete latches true on the last step until clearKeyCombo.
	 */
	private static int[][] keyMasks;

	private static int[] keyProgress;

	private static boolean[] keyComplete;

	private static byte[] skillLevels;
	
	/**
	 * Fills the five-by-two label and number tables for drawStatsTable; index 0 of each row belongs to
	 * the false side and index 1 to the true side.
	 */
	private static void refreshStats() {
		String prefix = GameState.gameRunning ? new StringBuffer().append(
				getString(0, 14)).append(
				" ").toString()
				: "";
		if ( GameState.gameRunning )
		{
			statLabels[0][0] = new StringBuffer().append( prefix ).append(
					getString( 0, 12 )).toString();
			statLabels[0][1] = new StringBuffer().append( prefix ).append(
					getString( 0, 11 )).toString();
		}
		else
		{
			statLabels[0][0] = GameState.panelLabels.resetSlide();
			statLabels[0][1] = GameState.speechLabels.resetSlide();
		}
		statNumbers[0][0] = GameState.panelValue( false );
		statNumbers[0][1] = GameState.panelValue( true );
		// Row 1 is a percentage of statValues row 1 over row 0 on each side, e.g. 7 of 20 gives
		// 100 * 7 / 20 = 35, and a zero divisor gives 0 instead of a division error.
		if ( GameState.statValues[0][0] != 0 )
		{
			statNumbers[1][0] = ( 100 * GameState.statValues[1][0] )
					/ GameState.statValues[0][0];
		}
		else
		{
			statNumbers[1][0] = 0;
		}
		if ( GameState.statValues[0][1] != 0 )
		{
			statNumbers[1][1] = ( 100 * GameState.statValues[1][1] )
					/ GameState.statValues[0][1];
		}
		else
		{
			statNumbers[1][1] = 0;
		}
		// Row 2 adds statValues rows 2 and 6, row 3 copies row 8, and row 4 comes from countValue.
		statNumbers[2][0] = GameState.statValues[2][0]
				+ GameState.statValues[6][0];
		statNumbers[2][1] = GameState.statValues[2][1]
				+ GameState.statValues[6][1];
		statNumbers[3][0] = GameState.statValues[8][0];
		statNumbers[3][1] = GameState.statValues[8][1];
		statNumbers[4][0] = GameState.countValue( false );
		statNumbers[4][1] = GameState.countValue( true );
	}
	/**
	 * Draws one side of a stat row: flag true puts the colour block at x 17 and the label after
	 * it, flag false puts the block at x 94 and the label before it. The slot on the other side is
	 * filled with colour 0. A negative value prints as a dash, and a white block switches the
	 * number to style 2 before restoring style 0.
	 */
	private static void drawValueRow( String label, int value, int color, int y, boolean flag ) {
	    String s = String.valueOf( value );
	    if( value < 0 ) s = "-";
	    int i = iconFont.getWidth( 1 );
	    iconFont.setStyle( 1 );
	    if( flag ) {
	        iconFont.draw( screenGraphics, 1, 33, y, 0 );
	        drawFilledRect( screenGraphics, 0, 94, y, 16, 9 );
	    } else {
	        iconFont.draw( screenGraphics, 1, 94 - i, y, 0 );
	        drawFilledRect( screenGraphics, 0, 17, y, 16, 9 );
	    }
	    int j = iconFont.getHeight( 1 );
	    if( flag ) drawFilledRect( screenGraphics, color, 17, y, 16, j );
	    else drawFilledRect( screenGraphics, color, 94, y, 16, j );
	    if( flag ) {
	        textFont.draw( screenGraphics, label, 35, y + ( j >> 1 ), 6 );
	        if( color == 0xffffff ) textFont.setStyle( 2 );
	        textFont.draw( screenGraphics, s, 25, y + ( j >> 1 ), 3 );
	        textFont.setStyle( 0 );
	    } else {
	        textFont.draw( screenGraphics, label, 93, y + ( j >> 1 ), 10 );
	        if( color == 0xffffff ) textFont.setStyle( 2 );
	        textFont.draw( screenGraphics, s, 103, y + ( j >> 1 ), 3 );
	        textFont.setStyle( 0 );
	    }
	}
	/**
	 * Draws one menu row w by h at x, y. A selected row gets icon frames 0 and 2 in style 2; other
	 * rows get frame 0 in style 1, with the font style flipped to match. Any value other than -2
	 * also draws a sprite pair and a text centred at x + 78.
	 */
	private static void drawLabeledRow( int x, int y, int w, int h,
			String label, boolean selected, int value )
	{
		if ( selected )
		{
			iconFont.setStyle( 2 );
			iconFont.draw( screenGraphics, 0, x, y, 0 );
			iconFont.draw( screenGraphics, 2, x, y, 0 );
			font.setStyle( 0 );
		}
		else
		{
			iconFont.setStyle( 1 );
			iconFont.draw( screenGraphics, 0, x, y, 0 );
			font.setStyle( 1 );
		}
		int cx = x + ( w / 2 );
		int cy = y + ( h / 2 );
		// -2: plain centered label without a value
		if ( value == -2 )
		{
			font.draw( screenGraphics, label, cx, cy, 3 );
			return;
		}
		else
		{
			int labelX = x + 15;
			drawSpritePair( activePanel, emptySprite,
					x + 52 + 7,
					y + 5, 38, selected );
			int numX = x + 52 + 26;
			int numY = cy;
			// settings[0] is 0 while sound is enabled, so string 18 is shown then and string 19 when
			// it is off.
			int fontID = settings[0] == 0 ? 18 : 19;
			String numText = String.valueOf( value );
			// -1: show an on/off text instead of a number
			if ( value == -1 )
			{
				numText = getString( 0, fontID );
			}
			textFont.setStyle( 0 );
			textFont.draw( screenGraphics, numText, numX, numY, 3 );
			if ( value == -1 )
			{
				// The on/off row draws its label with font; rows with a number use textFont.
				font.draw( screenGraphics, label, labelX, cy, 6 );
				return;
			}
			else
			{
				textFont.draw( screenGraphics, label, labelX, cy, 6 );
			}
		}
	}

	/**
	 * Returns at once for a null or empty list. An x of -1 centres the rows within 128 pixels,
	 * e.g. an item width of 100 gives (128 - 100) >> 1 = 14. Rows are h + 1 pixels apart, and item
	 * 3 is passed -1 so it shows the on/off text.
	 */
	private static void drawItemList( int x, int y, int setMenu )
	{
		if ( menuItems == null || menuItems.length == 0 )
		{
			return;
		}
		int c = iconFont.getWidth( 0 );
		int h = iconFont.getHeight( 0 );
		int rs = h + 1;
		if ( x == -1 )
		{
			x = 128 - c;
			x = ( x >> 1 );
		}
		for ( int i = 0; i < menuItems.length; i++ )
		{
			int j = menuItems[i];
			drawLabeledRow( x, y + ( rs * i ), c, h,
					getString( setMenu, j ), selectedIndex == i,
					j == 3 ? -1 : -2 );
		}
	}

	/**
	 * Handles one frame of keyState. The menu checks come first and only the confirm branch
	 * returns, so a frame that moves the selection still reaches the later checks.
	 */
	private static void handleInput()
	{
		if ( menuItems != null )
		{
			if ( ( keyState & 0x8100 ) != 0 )
			{
				selectedIndex++;
				if ( selectedIndex >= menuItems.length )
				{
					selectedIndex = 0;
				}
			}
			else if ( ( keyState & 0x4004 ) != 0 )
			{
				selectedIndex--;
				if ( selectedIndex < 0 )
				{
					selectedIndex = menuItems.length - 1;
				}
			}
			else if ( ( keyState & 0x50020 ) != 0 )
			{
				// Item ids with no case here fall through to the checks below.
				switch ( menuItems[selectedIndex] )
				{
					case 4:
						pushMenu( 22 );
						return;
					case 70:
						pushMenu( 27 );
						return;
					case 60:
						pushMenu( 29 );
						return;
					case 2:
					case 61:
						pushMenu( 21 );
						return;
					case 26:
						pushMenu( 26 );
						return;
					case 5:
						pushMenu( 23 );
						return;
					case 1:
						popMenu();
						popValue();
						playQueuedSound();
						return;
				}
			}
		}
		// Keys in 0x3050 toggle sound when item 3 is highlighted, or step through pages on screen
		// 26.
		if ( ( keyState & 0x3050 ) != 0 )
		{
			if ( menuItems != null
					&& ( menuItems[selectedIndex] == 3 ) )// sound on/off option
			{
				settings[0] = settings[0] == 0 ? 1 : 0;
				if ( settings[0] == 0 )// sound enabled
				{
					playSound( 3, false );
				}
				else
				{
					stopCurrentSound();
				}
			}
			else if ( screenId == 26 )
			{
				if ( ( keyState & 0x1010 ) != 0 )
				{
					pageIndex2--;
				}
				else
				{
					pageIndex2++;
				}
				// Adding iconWidth keeps the result non-negative: with iconWidth 5, page 0 minus
				// one gives (5 + -1) % 5 = 4.
				pageIndex2 = ( iconWidth + pageIndex2 ) % iconWidth;
			}
		}
		// Mask 0x20000 leaves the screen. Screen 24 saves record 3 and returns to the menu;
		// screens 20, 25 and 28 also pop a value and replay the kept sound.
		if ( ( keyState & 0x20000 ) != 0 )
		{
			if ( screenId == 24 )
			{
				transferRecord( true, 3 );
				returnToMenu();
				return;
			}
			else
			{
				switch ( screenId )
				{
					case 20:
					case 25:
					case 28:
						popValue();
						popMenu();
						playQueuedSound();
						break;
					default:
						popMenu();
						break;
				}
			}
			return;
		}
		if ( ( keyState & 0x40000 ) != 0 )
		{
			switch ( screenId )
			{
				default:
					break;
				case 21:
				{
					clearKeyState();
					// Looks up the option that opened this screen from the entry one level down
					// the menu stack.
					int optionId = getMenuList( stackDepth < 1 ? -1
							: screenIdStack[stackDepth - 1] )[stackDepth < 1 ? -1
							: selectionStack[stackDepth - 1]];
					if ( optionId == 2 )
					{
						returnToMenu();
						return;
					}
					// Unless shortTable is 16, confirmation screen 24 is shown first. Otherwise
					// the game is refreshed, record 3 saved and the level data reset at once.
					if ( GameState.shortTable != 16 )
					{
						pushMenu( 24 );
						return;
					}
					boolean confirmed = true;
					refreshWith( true, false );
					transferRecord( true, 3 );
					LevelData.reset();
					clearMenuState();
					return;
				}
				case 24:
					returnToMenu();
					return;
				case 23:
					stopCurrentSound();
					GloftWI08.exitApp();
					break;

				// Stops sound, stores computeBonus in markA, resets GameState and records 4 and 5,
				// then opens screen 26.
				case 29:
					stopCurrentSound();
					matchResult = -1;
					markA = computeBonus();
					GameState.reset();
					resetRecord( 4 );
					resetRecord( 5 );
					clearMenuState();
					resetScreen( 26 );
					break;
			}
		}
	}

	/**
	 * Stops sound, resets game and level data and passes 4 to setStackTop; loadingActive is
	 * cleared only when endFlag is set.
	 */
	private static void returnToMenu()
	{
		if ( endFlag )
		{
			loadingActive = false;
		}
		stopCurrentSound();
		GameState.reset();
		LevelData.reset();
		setStackTop( 4 );
	}

	/**
	 * Builds an unstarted Player from raw bytes, using MIDI when the header matches neither check.
	 * Returns null for null data or when Manager throws, since the exception is swallowed.
	 */
	private static Player createPlayer( byte[] data )
	{
		if ( data == null )
		{
			return null;
		}
		try
		{
			// pick the content type from the file header ("RIFF" or "#!AMR")
			String type = "audio/midi";
			if ( data[0] == 0x52 && data[1] == 0x49 && data[2] == 0x46
					&& data[3] == 0x46 )
			{
				type = "audio/x-wav";
			}
			else if ( data[0] == 0x23 && data[1] == 0x21 && data[2] == 0x41
					&& data[3] == 0x4D && data[4] == 0x52 )
			{
				type = "audio/amr";
			}
			return Manager.createPlayer( new ByteArrayInputStream( data ),
					type );
		}
		catch ( Exception e )
		{
		}
		return null;
	}

	/**
	 * Also drops the bytes in soundData, so a later playSound for this id gets null from
	 * createPlayer and returns after printing a message.
	 */
	private static void releaseSound( int id )
	{
		if ( id < 0 )
		{
			return;
		}
		if ( id > -1 )
		{
			if ( audioPlayers != null )
			{
				if ( audioPlayers[id] != null )
				{
					try
					{
						audioPlayers[id].deallocate();
						audioPlayers[id].close();
						audioPlayers[id] = null;
					}
					catch ( Exception e )
					{
					}
					audioPlayers[id] = null;
				}
			}
		}
		soundData[id] = null;
	}

	/**
	 * Keeps the current id in queuedSound only while its player is started, then stops it so
	 * playQueuedSound can start it again.
	 */
	private static void commitQueuedSound()
	{
		if ( isSoundReady( currentSound ) )
		{
			if ( currentSound > -1 )
			{
				if ( currentSound < -1 )
				{

				}
			}
			queuedSound = currentSound;
		}
		stopCurrentSound();
	}

	/**
	 * Plays the kept id once; when queuedSound is -1, playSound returns at once.
	 */
	private static void playQueuedSound()
	{
		playSound( queuedSound, false );
		queuedSound = -1;
	}

	/**
	 * Stops and closes the player and nulls its slot but keeps soundData, so the sound can be
	 * rebuilt; on failure it tries close again.
	 */
	static void stopSound( int id )
	{
		if ( id > -1 )
		{
			if ( audioPlayers != null )
			{
				if ( audioPlayers[id] != null )
				{
					try
					{
						audioPlayers[id].stop();
						audioPlayers[id].deallocate();
						audioPlayers[id].deallocate();
						audioPlayers[id].close();
						audioPlayers[id] = null;
					}
					catch ( Exception e )
					{
						new StringBuffer().append(
								"STOP SOUND " ).append(
								id ).append(
								" FAIL" ).toString();
						audioPlayers[id].close();
						audioPlayers[id] = null;
					}
				}
			}
		}
	}

	static void stopCurrentSound()
	{
		if ( !soundLoaded )
		{
			return;
		}
		stopSound( currentSound );
		currentSound = -1;
	}

	/**
	 * True only for an id whose player exists and is started; any exception counts as not playing.
	 */
	private static boolean isSoundReady( int id )
	{
		if ( id > -1 )
		{
			if ( audioPlayers != null )
			{
				if ( audioPlayers[id] != null )
				{
					try
					{
						// 400 == Player.STARTED
						return audioPlayers[id].getState() == 400;
					}
					catch ( Exception e )
					{
						return false;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Does nothing while settings[0] is nonzero. force becomes true when no sound is current, the
	 * current player is missing or not started, or its soundPriorities value is greater than the
	 * new one. E.g. with old 2 and new 1 the old sound is stopped, while with old 1 and new 2 a
	 * started sound is kept and nothing plays unless the caller passed force true.
	 */
	static void playSound( int id, boolean force )
	{
		if ( id < 0 )
		{
			return;
		}
		if ( settings[0] != 0 )// sound disabled
		{
			return;
		}
		int old = currentSound;
		if ( id < -1 )
		{
			if ( old == id )
			{
				try
				{
					if ( audioPlayers[old].getState() == 400 )
					{
						return;
					}
				}
				catch ( Exception e )
				{
				}
			}
		}
		if(old < 0 ){
			force = true;
		}else{
			if(soundPriorities[old] > soundPriorities[id] ){
				force = true;
			}else{
				try
				{
					if(audioPlayers[old] == null ){
						force  = true;
					}else{
						if(audioPlayers[old].getState() != 400 ){
							force = true;
						}
					}
				}catch(Exception e){
					force = true;
				}
			}
		}
		if(old >= 0 )
		{
			if(force){
				if(old != id  ){
					stopSound(old);
				}
			}
		}
		// A player is built, realized and prefetched only when id differs from the current one;
		// the same id just calls start again.
		try
		{
			if ( force )
			{
				if ( old != id )
				{
					audioPlayers[id] = createPlayer( soundData[id] );
					if ( audioPlayers[id] == null )
					{
						System.out.println( "Sound not created right" );
						return;
					}
					currentSound = id;
					try{
						// 200 == Player.REALIZED
						if(audioPlayers[id].getState() != 200 ){
							audioPlayers[id].realize();
						}
					}catch(Exception e ){
						audioPlayers[id].realize();
					}
					
					audioPlayers[id].prefetch();
					audioPlayers[id].setLoopCount( loopCounts[id] );
				}
				audioPlayers[id].start();
			}
		}
		catch ( Exception exception )
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Moves combo index one step when keyState matches the mask expected next. Any other nonzero
	 * keyState restarts it, and a frame with no keys leaves it unchanged. E.g. with masks {A, B,
	 * C}, A then B then C returns true on the C frame and resets progress to 0, while A then D
	 * resets it to 0.
	 */
	static boolean advanceKeyCombo( int index )
	{
		if ( ( keyState & keyMasks[index][keyProgress[index]] ) != 0 )
		{
			keyProgress[index]++;
			if ( keyProgress[index] == keyMasks[index].length )
			{
				keyProgress[index] = 0;
				return keyComplete[index] = true;
			}
		}
		else if ( keyState != 0 )
		{
			keyProgress[index] = 0;
		}
		return false;
	}

	static boolean isKeyComboDone( int index )
	{
		return keyComplete[index];
	}

	static void clearKeyCombo( int index )
	{
		keyComplete[index] = false;
	}

	/**
	 * Draws a title and then the items as rows at x 15, taking each row's value from skillLevels
	 * by row index, so skillLevels needs at least as many entries as menuItems.
	 */
	private static void drawMenuItems()
	{
		drawMessage( getString( 0, 76 ), 2, -1, null );
		int itemWidth = iconFont.getWidth( 0 );
		int itemHeight = iconFont.getHeight( 0 );
		int rowSpacing = itemHeight + 1;
		for ( int i = 0; i < menuItems.length; i++ )
		{
			drawLabeledRow( 15, 17 + rowSpacing * i, itemWidth, itemHeight,
					getString( 2, menuItems[i] ), selectedIndex == i,
					skillLevels[i] );
		}
	}

	/**
	 * Draws five rows, the first in white and the rest in 0x363c3a. With an icon height of 10 they
	 * start at 12, 31, 50 and so on, and each row's true side sits 9 pixels below its false side.
	 */
	static void drawStatsTable()
	{
		refreshStats();
		int i = 0;
		do
		{
			if ( i >= 5 )
			{
				break;
			}
			int l = i == 0 ? 0xffffff : 0x363c3a;
			int row = 20 + i * ( iconFont.getHeight( 1 ) + 9 ) - 8;
			drawValueRow( statLabels[i][0], statNumbers[i][0], l, row, false );
			drawValueRow( statLabels[i][1], statNumbers[i][1], l, row + 9, true );
			i++;
		} while ( true );
	}

}
