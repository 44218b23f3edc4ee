import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J7, J9 and J10: the career (main item 7) from a new player to the map, the home screen with
 * its profile and colours, an event of the calendar, and the records 3, 4 and 5. The tests run in
 * name order on one game: each starts where the one before stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
	@BeforeClass
	public static void startGame() throws Exception {
		GameHarness.start();
		GameHarness.waitFor(2, 30000);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitFor(3, 5000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(6, 10000);
		GameHarness.frames(20);
	}

	static Object get(String name) throws Exception {
		return GameHarness.field(name);
	}

	static int getInt(String name) throws Exception {
		return ((Integer) get(name)).intValue();
	}

	static void set(String name, Object value) throws Exception {
		Field f = GameUtil.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	static byte[] record(int id) throws Exception {
		RecordStore store = RecordStore.openRecordStore("rms_wb08", false);
		byte[] data = store.getRecord(id);
		store.closeRecordStore();
		return data;
	}

	static Object call(String name, Class[] types, Object[] args) throws Exception {
		java.lang.reflect.Method m = GameUtil.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(null, args);
	}

	static void saveLoad(boolean save, int id) throws Exception {
		assertTrue((Boolean) call("saveLoad", new Class[] { boolean.class, int.class }, new Object[] { Boolean.valueOf(save), new Integer(id) }));
	}

	/** The event under the map cursor. */
	static int mapItem() throws Exception {
		return ((byte[][]) get("itemLayouts"))[getInt("animFrame")][getInt("animDelay")];
	}

	/** Moves the map cursor right until the event is under it. */
	static void selectEvent(int event) throws Exception {
		for (int i = 0; i < 8 && mapItem() != event; i++) {
			GameHarness.press(GameHarness.RIGHT);
		}
		assertEquals(event, mapItem());
	}

	@Test
	public void a_newCareerReachesTheMapAndHome() throws Exception {
		// Main list 5, 6, 7, ...: the third row is the career, and with no record 3 "New" is on.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(20, 3000);
		assertEquals(0, getInt("selectedItem"));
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
		assertEquals("ABCD", get("playerName"));
		assertEquals(11, getInt("credits"));
		// Creation: confirm opens menu 31, confirming that places the player on the map.
		GameHarness.press(GameHarness.FIRE);
		assertEquals(31, getInt("screenId"));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(23, 3000);
		assertTrue("the map saves record 3", record(3).length == 80);
		// Week 1 holds a drill and home; the cursor starts on home, which opens menu 32.
		assertEquals(28, mapItem());
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(24, 3000);
		assertEquals(32, getInt("screenId"));
	}

	@Test
	public void b_coloursChangeTheFigureAtOnce() throws Exception {
		// Home, row 286 opens menu 35; right steps the first colour slot and recolours at once.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(35, getInt("screenId"));
		SpriteFont figure = (SpriteFont) get("buttonSprite");
		int[] before = (int[]) figure.getFramePixels(0).clone();
		GameHarness.press(GameHarness.RIGHT);
		assertEquals(1, ((byte[]) get("chunkData"))[0]);
		assertFalse("the figure is recoloured", Arrays.equals(before, figure.getFramePixels(0)));
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(32, getInt("screenId"));
		assertEquals(24, GameHarness.state());
	}

	@Test
	public void c_profileIsSavedInRecord3() throws Exception {
		// Menu 32 shows the name and the rank; row 219 asks (menu 33) and confirm saves record 3.
		assertEquals("ABCD", get("playerName"));
		assertEquals(20, getInt("elapsedTicks"));
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(33, getInt("screenId"));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(20, 3000);
		assertEquals(11, getInt("screenId"));
		byte[] saved = record(3);
		assertEquals("name", "ABCD", new String(saved, 1, 4));
		assertEquals("colour slot 0", 1, saved[9]);
		// State 20 found a valid record 3 and loaded it back.
		assertEquals(1, ((byte[]) get("chunkData"))[0]);
		assertTrue((Boolean) get("labelsReady"));
	}

	@Test
	public void d_entryToAnEventDependsOnTheRank() throws Exception {
		// Continue, with no record 4, opens the map.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(23, 3000);
		assertEquals("rank 200", 20, getInt("elapsedTicks"));
		// The calendar is moved on to week 8, whose event 17 asks for rank 195: menu 36 refuses.
		set("animFrame", new Integer(7));
		selectEvent(17);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(36, getInt("screenId"));
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(23, GameHarness.state());
		// Week 3: event 4 takes rank 200, so the player enters it and sees the bracket.
		set("animFrame", new Integer(2));
		selectEvent(4);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(57, 3000);
		assertEquals(4, GameUtil.currentDepth);
		assertEquals("record 4 holds the bracket", 4, record(4)[6]);
		assertEquals("record 3 keeps the week", 2, record(3)[16]);
		assertEquals("the event is marked as visited", 1, ((byte[]) get("extraBytes"))[4]);
	}

	/** Waits until the bracket has drawn its lines and takes keys. */
	static void waitForBracket() throws Exception {
		for (int i = 0; i < 100 && !((Boolean) get("glyphDirty")).booleanValue(); i++) {
			GameHarness.frames(1);
		}
		assertTrue("the bracket takes keys", ((Boolean) get("glyphDirty")).booleanValue());
	}

	/** Types a cheat code: '#', '1', '9', '8', digit. */
	static void cheat(int digit) throws Exception {
		int[] keys = { '#', '1', '9', '8', '0' + digit };
		for (int i = 0; i < keys.length; i++) {
			GameHarness.press(keys[i]);
		}
	}

	/** In a match: types the cheat and serves until the match is over (state 7). */
	static void finishMatch(int digit) throws Exception {
		GameHarness.waitFor(40, 30000);
		// The first match offers the tutorial; back declines it.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		cheat(digit);
		// STAND-IN until the match plays points: the end the cheat would bring.
		GameScreen.setsWon[digit == 1 ? 0 : 1] = 2;
		GameScreen.finishMatch();
		GameHarness.frames(5);
		assertEquals("the match is over", 7, GameScreen.gameState);
		GameHarness.press(GameHarness.LEFT_SOFT);
	}

	@Test
	public void f_aWonEventGivesRankingPoints() throws Exception {
		int titles = ((byte[]) get("counters"))[0];
		int ticks = getInt("elapsedTicks");
		// Event 4 is a draw of 8: three matches, each won by the cheat #1981.
		for (int round = 0; round < 3; round++) {
			GameHarness.waitFor(57, 30000);
			waitForBracket();
			GameHarness.press(GameHarness.FIRE);
			finishMatch(1);
			GameHarness.waitFor(57, 30000);
			assertEquals("won round " + round, 1, getInt("currentSound"));
			assertEquals(round + 1, getInt("axisY"));
		}
		// After the final, confirm counts the title and goes to the results, through the notice
		// of the first title (state 62).
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(62, 3000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(26, 3000);
		assertEquals("titles of events above 3", titles + 1, ((byte[]) get("counters"))[0]);
		// A title of event 4 gives 10 x 20 points; the results count them into the rank.
		assertEquals(200, getInt("actionFlags"));
		GameHarness.frames(80);
		assertEquals(ticks + 200, getInt("elapsedTicks"));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(23, 3000);
		assertEquals("the next week", 3, getInt("animFrame"));
		assertTrue("record 4 is cleared", record(4) == null);
	}

	@Test
	public void e_records3And4AreRestored() throws Exception {
		// The profile and the bracket of the event just entered, as saved in records 3 and 4.
		((byte[]) get("counters"))[0] = 2;
		set("elapsedTicks", new Integer(520));
		saveLoad(true, 3);
		saveLoad(true, 4);
		String[] profile = { "playerName", "animFrame", "animDelay", "elapsedTicks", "chunkData", "counters", "currentStats", "extraBytes", "optionOffset", "characterIndex" };
		String[] bracket = { "currentDepth", "glyphLeft", "slotIds", "glyphPairs", "cardGrid", "glyphCodes", "playerLevels", "axisY", "axisZ", "axisW" };
		String before = dump(profile) + dump(bracket);
		// Leaving the career menu resets both in memory (U.10, back on menu 11).
		call("resetState", new Class[0], new Object[0]);
		call("m_menu_do_action", new Class[0], new Object[0]);
		int depth = GameUtil.currentDepth;
		GameUtil.currentDepth = 0;
		java.util.Arrays.fill((int[]) get("slotIds"), 0);
		assertFalse(before.equals(dump(profile) + dump(bracket)));
		saveLoad(false, 3);
		saveLoad(false, 4);
		assertEquals(before, dump(profile) + dump(bracket));
		assertEquals(depth, GameUtil.currentDepth);
		assertEquals("rank", 150, 200 - (getInt("elapsedTicks") - 20) / 10);
	}

	@Test
	public void g_aLossGivesThePointsOfTheRoundReached() throws Exception {
		// Week 5: event 4 was played, so the cursor skips it; event 16 is entered.
		set("animFrame", new Integer(4));
		selectEvent(16);
		int ticks = getInt("elapsedTicks");
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(57, 3000);
		waitForBracket();
		GameHarness.press(GameHarness.FIRE);
		finishMatch(1);
		GameHarness.waitFor(57, 30000);
		waitForBracket();
		GameHarness.press(GameHarness.FIRE);
		// Lost with #1982 in round 2: message 166, then confirm leaves the event.
		finishMatch(2);
		GameHarness.waitFor(57, 30000);
		assertEquals(-1, getInt("currentSound"));
		waitForBracket();
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(26, 3000);
		// Event 16 gives 10 x 5 points for a loss after one win (20 after none, 200 for a title).
		assertEquals(50, getInt("actionFlags"));
		GameHarness.frames(60);
		assertEquals(ticks + 50, getInt("elapsedTicks"));
		assertEquals("week 6", 5, getInt("animFrame"));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(23, 3000);
	}

	@Test
	public void h_aMatchLeftMidwayIsContinuedFromRecords4And5() throws Exception {
		// Rank 125 now: event 17 (rank 195) of week 8 is open.
		set("animFrame", new Integer(7));
		selectEvent(17);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(57, 3000);
		waitForBracket();
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(40, 30000);
		// 3-1 in games, saved in record 5 as at a change of ends (GameScreen startOverlay(true)).
		GameScreen.gamesWon[0][0] = 3;
		GameScreen.gamesWon[0][1] = 1;
		GameScreen.gameIndex = 4;
		java.lang.reflect.Method save = GameScreen.class.getDeclaredMethod("startOverlay", new Class[] { boolean.class });
		save.setAccessible(true);
		save.invoke(null, new Object[] { Boolean.TRUE });
		assertEquals(183, record(5).length);
		// The career in-game menu 29 {1, 86, 60, 3, 4, 2, 5}: item 2 quits to the main menu.
		for (int i = 0; i < 20 && GameHarness.state() == 40; i++) {
			GameHarness.press(GameHarness.LEFT_SOFT);
			GameHarness.frames(5);
		}
		assertEquals(42, GameHarness.state());
		assertEquals(29, getInt("screenId"));
		for (int i = 0; i < 5; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(GameHarness.FIRE);
		assertEquals(21, getInt("screenId"));
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitFor(6, 10000);
		// Career, Continue: record 4 gives the bracket, and the match loads record 5.
		MenusTest.choose(7);
		GameHarness.waitFor(20, 3000);
		assertEquals("Continue is on", 1, getInt("selectedItem"));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(57, 3000);
		assertEquals(17, GameUtil.currentDepth);
		waitForBracket();
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(40, 30000);
		assertEquals(3, GameScreen.gamesWon[0][0]);
		assertEquals(1, GameScreen.gamesWon[0][1]);
		assertEquals(4, GameScreen.gameIndex);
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
