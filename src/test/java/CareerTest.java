import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The career (main item 7) from a new player to the map, the home screen with its colours and
 * profile, entry to an event by rank, and records 3 and 4. The tests run in name order on one
 * game: each starts where the one before stopped. CareerEventTest and CareerContinueTest play
 * career matches (each in a JVM of its own).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
	@BeforeClass
	public static void startGame() throws Exception {
		MatchHelper.toMainMenu();
		GameHarness.frames(20);
	}

	static void set(String name, Object value) throws Exception {
		Field f = GameUtil.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Calls a private method of GameUtil that takes no arguments. */
	static void call(String name) throws Exception {
		Method m = GameUtil.class.getDeclaredMethod(name);
		m.setAccessible(true);
		m.invoke(null);
	}

	static void saveLoad(boolean save, int id) throws Exception {
		assertTrue(GameUtil.saveLoad(save, id));
	}

	/** The event under the map cursor. */
	static int mapItem() throws Exception {
		return ((byte[][]) GameHarness.field("calendarWeeks"))[GameHarness.intField("careerWeek")][GameHarness.intField("weekSlot")];
	}

	/** Moves the map cursor right until the event is under it. */
	static void selectEvent(int event) throws Exception {
		for (int i = 0; i < 8 && mapItem() != event; i++) {
			GameHarness.press(GameHarness.RIGHT);
		}
		assertEquals(event, mapItem());
	}

	/** Main menu to the career map with a new player named ABC (used by the other career tests). */
	static void newCareer() throws Exception {
		MenusTest.choose(7);
		GameHarness.waitFor(20, 3000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(21, 3000);
		GameHarness.press(GameHarness.DOWN);
		for (int col = 0; col < 3; col++) {
			GameHarness.tap(29 + col * 29, 203);
		}
		GameHarness.frames(12);
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitFor(22, 3000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(23, 3000);
	}

	/** On the map: moves the calendar to the week, enters the event and waits for its bracket. */
	static void enterEvent(int week, int event) throws Exception {
		set("careerWeek", week);
		selectEvent(event);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(57, 3000);
		MatchHelper.waitForBracket();
	}

	@Test
	public void a_newCareerReachesTheMapAndHome() throws Exception {
		// Main list 5, 6, 7, ...: the third row is the career, and with no record 3 "New" is on.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(20, 3000);
		assertEquals(0, GameHarness.selected());
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(21, 3000);
		// Name entry: down starts editing, the letters are touched in the grid, the left
		// softkey accepts a name of 3 or more letters.
		GameHarness.press(GameHarness.DOWN);
		for (int col = 0; col < 4; col++) {
			GameHarness.tap(29 + col * 29, 203);
		}
		GameHarness.frames(12);
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitFor(22, 3000);
		assertEquals("ABCD", GameHarness.field("playerName"));
		assertEquals(11, GameUtil.playerOneId);
		// Creation: rows 2-8 are colours, recoloured at once (row 2 is colour slot 2).
		SpriteFont figure = (SpriteFont) GameHarness.field("buttonSprite");
		int[] before = figure.getPaletteColors(0).clone();
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.LEFT);
		assertEquals("left steps the colour forward here", 1, ((byte[]) GameHarness.field("colorChoices"))[2]);
		assertFalse("the figure is recoloured", Arrays.equals(before, figure.getPaletteColors(0)));
		// Confirm opens menu 31, confirming that places the player on the map.
		GameHarness.press(GameHarness.FIRE);
		assertEquals(31, GameHarness.menu());
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(23, 3000);
		assertEquals("the map saves record 3", 80, GameHarness.record(3).length);
		// Week 1 holds a drill and home; the cursor starts on home, which opens menu 32.
		assertEquals(28, mapItem());
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(24, 3000);
		assertEquals(32, GameHarness.menu());
	}

	@Test
	public void b_coloursChangeTheFigureAtOnce() throws Exception {
		// Home, row 286 opens menu 35; right steps the first colour slot and recolours at once.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(35, GameHarness.menu());
		SpriteFont figure = (SpriteFont) GameHarness.field("buttonSprite");
		int[] before = figure.getPaletteColors(0).clone();
		GameHarness.press(GameHarness.RIGHT);
		assertEquals(1, ((byte[]) GameHarness.field("colorChoices"))[0]);
		assertFalse("the figure is recoloured", Arrays.equals(before, figure.getPaletteColors(0)));
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(32, GameHarness.menu());
		assertEquals(24, GameHarness.state());
	}

	@Test
	public void c_profileIsSavedInRecord3() throws Exception {
		// Menu 32 shows the name and the rank; row 219 asks (menu 33) and confirm saves record 3.
		assertEquals("ABCD", GameHarness.field("playerName"));
		assertEquals(20, GameHarness.intField("rankingPoints"));
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(33, GameHarness.menu());
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(20, 3000);
		assertEquals(11, GameHarness.menu());
		byte[] saved = GameHarness.record(3);
		assertEquals("name", "ABCD", new String(saved, 1, 4));
		assertEquals("colour slot 0", 1, saved[9]);
		assertEquals("colour slot 2", 1, saved[11]);
		// State 20 found a valid record 3 and loaded it back.
		assertEquals(1, ((byte[]) GameHarness.field("colorChoices"))[0]);
		assertTrue((Boolean) GameHarness.field("labelsReady"));
	}

	@Test
	public void d_entryToAnEventDependsOnTheRank() throws Exception {
		// Continue, with no record 4, opens the map.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(23, 3000);
		assertEquals("rank 200", 20, GameHarness.intField("rankingPoints"));
		// The calendar is moved on to week 8, whose event 17 asks for rank 195: menu 36 refuses.
		set("careerWeek", 7);
		selectEvent(17);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(36, GameHarness.menu());
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(23, GameHarness.state());
		// Week 3: event 4 takes rank 200, so the player enters it and sees the bracket.
		set("careerWeek", 2);
		selectEvent(4);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(57, 3000);
		assertEquals(4, GameUtil.currentEvent);
		assertEquals("record 4 holds the bracket", 4, GameHarness.record(4)[6]);
		assertEquals("record 3 keeps the week", 2, GameHarness.record(3)[16]);
		assertEquals("the event is marked as visited", 1, ((byte[]) GameHarness.field("eventsVisited"))[4]);
	}

	/** Types a cheat code: '#', '1', '9', '8', digit. */
	static void cheat(int digit) throws Exception {
		int[] keys = { '#', '1', '9', '8', '0' + digit };
		for (int i = 0; i < keys.length; i++) {
			GameHarness.press(keys[i]);
		}
	}

	/** In a match: types the cheat (#1981 win, #1982 loss) and plays until the match is over (state 7), then leaves it. */
	static void finishMatch(int digit) throws Exception {
		GameHarness.waitFor(40, 30000);
		if (GameUtil.gameCounter <= 1) {
			MatchHelper.declineTutorial();
		}
		MatchHelper.waitUntil("a serve", 30000, () -> GameScreen.gameState == 2 && GameScreen.messageText == null);
		cheat(digit);
		// The cheat takes effect at the next point, so the player serves and plays on.
		for (int f = 0; f < 1500 && GameScreen.gameState != 7; f++) {
			MatchHelper.playFrame(f);
		}
		assertEquals("the match is over", 7, GameScreen.gameState);
		GameHarness.press(GameHarness.LEFT_SOFT);
	}

	@Test
	public void e_records3And4AreRestored() throws Exception {
		// The profile and the bracket of the event just entered, as saved in records 3 and 4;
		// two titles and rank 150 as if played.
		((byte[]) GameHarness.field("counters"))[0] = 2;
		set("rankingPoints", 520);
		saveLoad(true, 3);
		saveLoad(true, 4);
		String[] profile = { "playerName", "careerWeek", "weekSlot", "rankingPoints", "colorChoices", "counters", "currentStats", "eventsVisited", "playStyle", "playerCountry" };
		String[] bracket = { "currentEvent", "playerSlot", "slotIds", "slotNames", "bracketScores", "fighterTaken", "gameOptions", "roundsWon", "totalRounds", "roundsPerBracket" };
		String before = dump(profile) + dump(bracket);
		// Leaving the career menu resets both in memory (GameUtil.handleMenuScreenInput, back on menu 11).
		call("resetState");
		call("clearBracketScores");
		int event = GameUtil.currentEvent;
		GameUtil.currentEvent = 0;
		Arrays.fill((int[]) GameHarness.field("slotIds"), 0);
		assertFalse(before.equals(dump(profile) + dump(bracket)));
		saveLoad(false, 3);
		saveLoad(false, 4);
		assertEquals(before, dump(profile) + dump(bracket));
		assertEquals(event, GameUtil.currentEvent);
		assertEquals("rank", 150, 200 - (GameHarness.intField("rankingPoints") - 20) / 10);
	}

	static String dump(String[] names) throws Exception {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < names.length; i++) {
			Field f = GameUtil.class.getDeclaredField(names[i]);
			f.setAccessible(true);
			Object v = f.get(null);
			b.append(names[i]).append('=').append(v instanceof Object[] ? Arrays.deepToString((Object[]) v)
					: v instanceof byte[] ? Arrays.toString((byte[]) v) : v instanceof int[] ? Arrays.toString((int[]) v) : String.valueOf(v)).append('\n');
		}
		return b.toString();
	}
}
