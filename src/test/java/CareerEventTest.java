import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A new career player enters event 4 of week 3, wins its three matches with the cheat #1981,
 * and the results screen counts the title's ranking points into the rank.
 */
public class CareerEventTest {
	@BeforeClass
	public static void startGame() throws Exception {
		MatchHelper.toMainMenu();
		CareerTest.newCareer();
		CareerTest.enterEvent(2, 4);
	}

	@Test
	public void aNewPlayerWinsAnEventByCheatAndGetsItsRankingPoints() throws Exception {
		int titles = ((byte[]) GameHarness.field("counters"))[0];
		int points = GameHarness.intField("rankingPoints");
		// Event 4 is a draw of 8: three matches, each won by the cheat #1981.
		for (int round = 0; round < 3; round++) {
			GameHarness.waitFor(57, 30000);
			MatchHelper.waitForBracket();
			GameHarness.press(GameHarness.FIRE);
			CareerTest.finishMatch(1);
			GameHarness.waitFor(57, 30000);
			assertEquals("won round " + round, 1, GameHarness.intField("roundResult"));
			assertEquals(round + 1, GameHarness.intField("roundsWon"));
		}
		// After the final, confirm counts the title and goes to the results, through the notice
		// of the first title (state 62).
		MatchHelper.waitForBracket();
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(62, 3000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(26, 3000);
		assertTrue("the first title unlocks the bonus player", GameUtil.hasBonus);
		assertEquals("kept in record 14", 1, GameHarness.record(14)[0]);
		assertEquals("titles of events above 3", titles + 1, ((byte[]) GameHarness.field("counters"))[0]);
		assertEquals("sets won for the profile", 3, ((byte[]) GameHarness.field("counters"))[2]);
		assertEquals("sets lost", 0, ((byte[]) GameHarness.field("counters"))[3]);
		// A title of event 4 gives 10 x 20 points; the results count them into the rank.
		assertEquals(200, GameHarness.intField("pointsAwarded"));
		GameHarness.frames(80);
		assertEquals(points + 200, GameHarness.intField("rankingPoints"));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(23, 3000);
		assertEquals("the next week", 3, GameHarness.intField("careerWeek"));
		assertNull("record 4 is cleared", GameHarness.record(4));
	}
}
