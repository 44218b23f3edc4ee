/*
 * Works through the main menu's screens by key presses and reads the game's private fields by name
 * through GameHarness to check states, menus, selections and text. choose is the shared way into a
 * main menu item and is also used by SaveTest; it first checks that menu 1 is open, so each test
 * ends back at the main menu (state 6, menu 1). The quit test ends the MIDlet, so the name order
 * runs it last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Help, instructions and about, the options and the exit, each from the main menu and back.
 * The exit test runs last (name order), since it ends the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
	@BeforeClass
	public static void startGame() throws Exception {
		MatchHelper.toMainMenu();
	}

	/** Moves the main menu cursor to the item with this id and confirms it. */
	static void choose(int id) throws Exception {
		assertEquals(1, GameHarness.menu());
		int[] items = (int[]) GameHarness.field("currentItems");
		int at = 0;
		// The search has no bound, so an id missing from the list ends in an
		// ArrayIndexOutOfBoundsException.
		while (items[at] != id) {
			at++;
		}
		// The list wraps, so the shorter way round is taken.
		int down = (at - GameHarness.selected() + items.length) % items.length;
		pressTimes(down * 2 <= items.length ? GameHarness.DOWN : GameHarness.UP, Math.min(down, items.length - down));
		assertEquals(id, items[GameHarness.selected()]);
		GameHarness.press(GameHarness.FIRE);
		// The confirm plays the highlight animation first.
		GameHarness.frames(10);
	}

	static void pressTimes(int key, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			GameHarness.press(key);
		}
	}

	@Test
	public void aboutScrollsTheCreditsWithTheVersion() throws Exception {
		// Item 13 opens the about screen (state 9).
		choose(13);
		assertEquals(9, GameHarness.state());
		GameHarness.frames(5);
		String[] lines = (String[]) GameHarness.field("appStrings");
		assertTrue(lines[2].endsWith("1.0.0"));
		// Scrolling is measured across five frames.
		int pos = GameHarness.intField("scrollPos");
		GameHarness.frames(5);
		assertTrue("the text scrolls", GameHarness.intField("scrollPos") > pos);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.frames(2);
		assertEquals(6, GameHarness.state());
		assertEquals(1, GameHarness.menu());
		// Leaving the about screen frees its lines.
		assertNull("the lines are split again next time", GameHarness.field("appStrings"));
	}

	@Test
	public void aboutSpeedStaysFromOneToEight() throws Exception {
		choose(13);
		// 9 minus the speed is always one press more than reaching 8 needs; from 3, six presses
		// reach 8 after five, and the sixth shows it stops there.
		pressTimes(GameHarness.DOWN, 9 - GameHarness.intField("scrollSpeed"));
		assertEquals(8, GameHarness.intField("scrollSpeed"));
		// From 8, seven presses reach 1 and the eighth shows it stops there.
		pressTimes(GameHarness.UP, 8);
		assertEquals(1, GameHarness.intField("scrollSpeed"));
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.frames(2);
		assertEquals(6, GameHarness.state());
	}

	@Test
	public void helpTopicShowsItsPagesAndBackLeadsToTheMenu() throws Exception {
		// Item 10 opens the help screen (state 10), whose topic list is menu 12; FIRE opens topic
		// 0 as menu 13.
		choose(10);
		assertEquals(10, GameHarness.state());
		assertEquals(12, GameHarness.menu());
		GameHarness.press(GameHarness.FIRE);
		assertEquals("topic 0", 13, GameHarness.menu());
		String[] pages = (String[]) GameHarness.field("appStringsB");
		assertTrue("topic 0 has several pages", pages.length > 3);
		assertTrue(pages[1].startsWith("T1_272"));
		// The left soft key turns to the next page, and the right soft key goes back to the
		// topics.
		GameHarness.press(GameHarness.LEFT_SOFT);
		assertEquals("next page", 1, GameHarness.selected());
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals("back to the topics", 12, GameHarness.menu());
		assertEquals(0, GameHarness.selected());
		assertNull(GameHarness.field("appStringsB"));
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.frames(2);
		assertEquals(6, GameHarness.state());
		assertEquals(1, GameHarness.menu());
	}

	@Test
	public void helpPagesStopAtTheLastPage() throws Exception {
		choose(10);
		GameHarness.press(GameHarness.UP);
		// From the first topic, UP wraps to index 5.
		assertEquals("the topic list wraps upwards", 5, GameHarness.selected());
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		// The page count used here is one less than the array length.
		int pages = ((String[]) GameHarness.field("appStringsB")).length - 1;
		// One press more than the pages, and the selection stays on the last page index.
		pressTimes(GameHarness.LEFT_SOFT, pages + 1);
		assertEquals(pages - 1, GameHarness.selected());
		GameHarness.press(GameHarness.RIGHT_SOFT);
		// A one-page topic does not move.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(14, GameHarness.menu());
		assertEquals(2, ((String[]) GameHarness.field("appStringsB")).length);
		GameHarness.press(GameHarness.LEFT_SOFT);
		assertEquals(0, GameHarness.selected());
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(1, GameHarness.selected());
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.frames(2);
		assertEquals(6, GameHarness.state());
	}

	@Test
	public void helpTextKeepsAFirstWordWiderThanThePageWhole() throws Exception {
		// Help pages wrap at 186 pixels (paintScreen, menu 13).
		final String word = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";
		MatchHelper.onGameThread(new Runnable() {
			public void run() {
				// The word alone is wider than the wrap width, so it must take a line of its own.
				assertTrue(GameUtil.textFont.getStringWidth(word) > 186);
				GameUtil.textFont.wrapText(word + " next", 186);
				assertEquals(2, SpriteFont.lineCount);
				assertEquals(0, SpriteFont.lineBreaks[0]);
				assertEquals(word.length(), SpriteFont.lineBreaks[1]);
			}
		});
	}

	@Test
	public void instructionsShowTheTutorialAndTheControls() throws Exception {
		// Item 12 opens the instructions as menu 4 while the state stays 6.
		choose(12);
		assertEquals("a sub menu of the main menu", 6, GameHarness.state());
		assertEquals(4, GameHarness.menu());
		GameHarness.press(GameHarness.FIRE);
		assertEquals("the shot tutorial", 27, GameHarness.menu());
		GameHarness.press(GameHarness.RIGHT);
		assertEquals(1, GameHarness.intField("tutorialPage"));
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(4, GameHarness.menu());
		// Going back resets the tutorial page to 0.
		assertEquals(0, GameHarness.intField("tutorialPage"));
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals("the controls page", 28, GameHarness.menu());
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(4, GameHarness.menu());
		// Going back from the controls keeps row 1 selected.
		assertEquals(1, GameHarness.selected());
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(1, GameHarness.menu());
		assertEquals(6, GameHarness.state());
	}

	@Test
	public void instructionsTutorialPagesWrapAround() throws Exception {
		choose(12);
		GameHarness.press(GameHarness.FIRE);
		int pages = GameHarness.intField("tutorialPages");
		GameHarness.press(GameHarness.LEFT);
		// LEFT from page 0 wraps to the last page; two RIGHT presses wrap to 0 and then go on to
		// 1.
		assertEquals(pages - 1, GameHarness.intField("tutorialPage"));
		pressTimes(GameHarness.RIGHT, 2);
		assertEquals(1, GameHarness.intField("tutorialPage"));
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(1, GameHarness.menu());
	}

	@Test
	public void optionsAreKeptInRecord2OnBack() throws Exception {
		// Item 11 opens the options (state 8, menu 2).
		choose(11);
		assertEquals(8, GameHarness.state());
		assertEquals(2, GameHarness.menu());
		// Row 0: sound on starts the menu music, sound off stops it.
		GameHarness.press(GameHarness.RIGHT);
		assertEquals(0, GameUtil.savedOptions[0]);
		// The value 0 turns the sound on here, as the music player that now exists shows.
		assertNotNull(((Player[]) GameHarness.field("players"))[0]);
		GameHarness.press(GameHarness.RIGHT);
		assertEquals(1, GameUtil.savedOptions[0]);
		assertNull(((Player[]) GameHarness.field("players"))[0]);
		int games = GameUtil.savedOptions[1];
		int units = GameUtil.savedOptions[4];
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.RIGHT);
		// The default games value cycles through five values, so 4 steps to 0.
		assertEquals("default games", (games + 1) % 5, GameUtil.savedOptions[1]);
		// From row 1, three presses reach row 4 and the fourth stays there.
		pressTimes(GameHarness.DOWN, 4);
		assertEquals("the rows stop at the last one", 4, GameHarness.selected());
		GameHarness.press(GameHarness.LEFT);
		assertEquals("speed unit", 1 - units, GameUtil.savedOptions[4]);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.frames(2);
		assertEquals(6, GameHarness.state());
		assertEquals(1, GameHarness.menu());
		// Record 2 has 7 bytes, with the five options from offset 2; the first two bytes are not
		// checked.
		byte[] record = GameHarness.record(2);
		assertEquals(7, record.length);
		for (int i = 0; i < 5; i++) {
			assertEquals("option " + i, GameUtil.savedOptions[i], record[2 + i]);
		}
	}

	@Test
	public void quitAsksFirstThenEndsTheMidlet() throws Exception {
		choose(14);
		// Item 14 opens a confirmation (menu 51), where the right soft key answers no.
		assertEquals(51, GameHarness.menu());
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals("no goes back", 1, GameHarness.menu());
		assertNotNull(GloftWI08.instance);
		choose(14);
		// The game draws no more frames once it has ended, so the key is not waited on.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameHarness.LEFT_SOFT);
		// This waits up to 100 times 20 ms for the MIDlet to clear its instance.
		for (int wait = 0; wait < 100 && GloftWI08.instance != null; wait++) {
			Thread.sleep(20);
		}
		assertNull("the MIDlet is destroyed", GloftWI08.instance);
		assertFalse(GameUtil.threadRunning);
	}
}
