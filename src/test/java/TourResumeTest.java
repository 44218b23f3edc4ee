import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** J6 with J16: a tour match saved at a change of ends (record 7) goes on after continue. */
public class TourResumeTest {
	@BeforeClass
	public static void startGame() throws Exception {
		TourTest.startGame();
	}

	@Test
	public void aTourMatchLeftAtAChangeOfEndsGoesOnFromRecord7() throws Exception {
		TourTest.openTournament();
		for (int i = 0; i < 4; i++) {
			GameHarness.press(GameHarness.FIRE);
		}
		TourTest.waitForBracket();
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(40, 30000);
		TourTest.waitForServe();
		// #1983 wins the game at the next point; the change of ends after game 1 saves record 7.
		TourTest.type("#1983");
		TourTest.swingUntil(() -> GameScreen.gamesWon[0][0] == 1);
		TourTest.waitForServe();
		assertTrue("the match is saved at the change of ends", GameUtil.checkRecord(7));
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitFor(42, 3000);
		for (int i = 0; i < 4; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitFor(6, 20000);

		TourTest.openTournament();
		GameHarness.press(GameHarness.FIRE);
		TourTest.waitForBracket();
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(40, 30000);
		TourTest.waitForServe();
		assertEquals("the game won before is kept", 1, GameScreen.gamesWon[0][0]);
		assertEquals(0, GameScreen.gamesWon[0][1]);
	}
}
