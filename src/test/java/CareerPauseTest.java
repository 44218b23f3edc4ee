import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menus of the career: the drill menu 26 (leave the drill) and the career match menu
 * 29 (retire), and the cheat #1234 on the career map. The tests run in name order on one career.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerPauseTest {
	@BeforeClass
	public static void startGame() throws Exception {
		MatchHelper.toMainMenu();
		GameHarness.frames(20);
	}

	@Test
	public void a_leavingADrillEndsTheWeek() throws Exception {
		// A new career (name ABC) places the player on the map in week 1, which holds drill 23.
		CareerTest.newCareer();
		for (int i = 0; i < 10 && CareerTest.mapItem() != 23; i++) {
			GameHarness.press(GameHarness.LEFT);
		}
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(44, 15000);
		// The drill's prompt is closed first.
		GameHarness.frames(10);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		MatchHelper.pause();
		assertEquals("the drill menu", 26, GameHarness.menu());
		assertArrayEquals(new int[] { 1, 3, 4, 61, 2, 5 }, (int[]) GameHarness.field("currentItems"));
		for (int i = 0; i < 3; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(GameHarness.FIRE);
		assertEquals("leaving asks first", 21, GameHarness.menu());
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitFor(26, 3000);
		assertNull("the drill is released", GameUtil.battleState);
		assertEquals(0, GameScreen2.loadProgress);
		assertEquals("leaving unlocks nothing", 0, GameScreen2.unlockedLevels[0]);
		assertEquals("the week is over", 1, GameHarness.intField("careerWeek"));
		assertEquals("record 3 keeps the new week", 1, GameHarness.record(3)[16]);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(23, 5000);
	}

	@Test
	public void b_retiringFromACareerMatchScoresTheRoundAndTheMapCheatClearsTheVisits() throws Exception {
		// Week 3: event 4 takes rank 200; entering it marks it visited and shows the bracket.
		CareerTest.set("careerWeek", 2);
		CareerTest.selectEvent(4);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(57, 3000);
		assertTrue(GameUtil.checkRecord(4));
		// Confirm starts the match once the bracket's line is drawn.
		MatchHelper.waitForBracket();
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(40, 20000);
		MatchHelper.declineTutorial();
		int points = GameHarness.intField("rankingPoints");
		MatchHelper.pause();
		assertEquals("the career match menu", 29, GameHarness.menu());
		assertArrayEquals(new int[] { 1, 86, 60, 3, 4, 2, 5 }, (int[]) GameHarness.field("currentItems"));
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals("retiring asks first", 30, GameHarness.menu());
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitFor(26, 10000);
		assertFalse("the bracket is dropped", GameUtil.checkRecord(4));
		assertFalse(GameUtil.checkRecord(5));
		GameHarness.frames(40);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(23, 5000);
		assertTrue("the first round's ranking points are given", GameHarness.intField("rankingPoints") > points);
		byte[] visited = (byte[]) GameHarness.field("eventsVisited");
		assertEquals(1, visited[4]);
		MatchHelper.type("#1234");
		assertEquals("#1234 clears the visited marks", 0, visited[4]);
	}
}
