import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Career rules: a career match left midway is continued from records 4 (bracket) and 5 (score); an
 * event lost in round 2 gives the ranking points of that round. The tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerContinueTest {
	@BeforeClass
	public static void startGame() throws Exception {
		MatchHelper.toMainMenu();
		CareerTest.newCareer();
		CareerTest.enterEvent(2, 4);
	}

	@Test
	public void a_aMatchLeftMidwayIsContinuedFromRecords4And5() throws Exception {
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(40, 30000);
		MatchHelper.declineTutorial();
		// #1983 wins the first game at the next point; the change of ends after it saves the
		// career match in record 5.
		MatchHelper.type("#1983");
		for (int f = 0; f < 3000 && !GameUtil.checkRecord(5); f++) {
			MatchHelper.playFrame(f);
		}
		assertEquals(183, GameHarness.record(5).length);
		// The career in-game menu 29 {1, 86, 60, 3, 4, 2, 5}: item 2 quits to the main menu.
		MatchHelper.pause();
		assertEquals(29, GameHarness.menu());
		for (int i = 0; i < 5; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(GameHarness.FIRE);
		assertEquals(21, GameHarness.menu());
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitFor(6, 10000);
		// Career, Continue: record 4 gives the bracket, and the match loads record 5.
		MenusTest.choose(7);
		GameHarness.waitFor(20, 3000);
		assertEquals("Continue is on", 1, GameHarness.selected());
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(57, 3000);
		assertEquals(4, GameUtil.currentEvent);
		MatchHelper.waitForBracket();
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(40, 30000);
		assertEquals(1, GameScreen.gamesWon[0][0]);
		assertEquals(0, GameScreen.gamesWon[0][1]);
		assertEquals(1, GameScreen.gameIndex);
	}

	@Test
	public void b_aLossInRound2GivesThePointsOfThatRound() throws Exception {
		// The continued match of round 1 is won with #1981, the one of round 2 lost with #1982.
		CareerTest.finishMatch(1);
		GameHarness.waitFor(57, 30000);
		assertEquals(1, GameHarness.intField("roundsWon"));
		MatchHelper.waitForBracket();
		GameHarness.press(GameHarness.FIRE);
		CareerTest.finishMatch(2);
		GameHarness.waitFor(57, 30000);
		assertEquals(-1, GameHarness.intField("roundResult"));
		// Message 166, then confirm leaves the event for the results.
		MatchHelper.waitForBracket();
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(26, 3000);
		// Event 4 gives 10 x 5 points for a loss after one win (20 after none, 200 for a title).
		assertEquals(50, GameHarness.intField("pointsAwarded"));
		GameHarness.frames(60);
		assertEquals("rank 195", 20 + 50, GameHarness.intField("rankingPoints"));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(23, 3000);
		assertEquals("week 4", 3, GameHarness.intField("careerWeek"));
	}
}
