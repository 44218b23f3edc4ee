import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules of tournament mode (J6) after a loss, and continuing a saved tour from record 6. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TourRulesTest {
	private static int[] slots;
	private static int me;
	private static byte[] firstRound;

	@BeforeClass
	public static void startGame() throws Exception {
		TourTest.startGame();
	}

	@Test
	public void aLossOffersAReplayAgainstTheSameOpponentAndBackAbandons() throws Exception {
		TourTest.openTournament();
		for (int i = 0; i < 4; i++) {
			GameHarness.press(GameHarness.FIRE);
		}
		TourTest.waitForBracket();
		slots = (int[]) ((int[]) GameHarness.field("slotIds")).clone();
		me = TourTest.intField("glyphLeft");

		TourTest.playMatch('2');
		assertEquals("a loss is pending", -1, TourTest.intField("currentSound"));
		assertEquals("no round is won", 0, TourTest.intField("axisY"));
		byte[][] grid = (byte[][]) GameHarness.field("cardGrid");
		assertEquals(0, grid[0][me]);
		assertEquals(1, grid[0][me ^ 1]);

		// Confirm replays the match: the pair's scores are cleared and the opponent is the same.
		GameHarness.press(GameHarness.FIRE);
		assertEquals(slots[me ^ 1], TourTest.intField("cursorX3"));
		assertEquals(0, grid[0][me ^ 1]);
		TourTest.finishMatch('2');
		firstRound = (byte[]) grid[0].clone();

		// Back gives up: the main menu, with the bracket's scores cleared.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitFor(6, 5000);
		assertEquals(0, TourTest.intField("stateIndex"));
		assertEquals(0, TourTest.intField("currentSound"));
		assertEquals(0, grid[0][me ^ 1]);
	}

	@Test
	public void bContinueShowsTheSavedBracket() throws Exception {
		TourTest.openTournament();
		assertEquals("continue is preselected", 1, TourTest.intField("selectedItem"));
		GameHarness.press(GameHarness.FIRE);
		TourTest.waitForBracket();
		assertEquals(2, TourTest.intField("stateIndex"));
		assertArrayEquals(slots, (int[]) GameHarness.field("slotIds"));
		assertEquals(me, TourTest.intField("glyphLeft"));
		assertArrayEquals(firstRound, ((byte[][]) GameHarness.field("cardGrid"))[0]);
	}

	@Test
	public void cAMatchLeftAtAChangeOfEndsGoesOnFromRecord7() throws Exception {
		// The bracket from the test before: confirm replays the lost match.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(40, 30000);
		TourTest.waitForServe();
		// #1983 wins the game at the next point; the change of ends after game 1 saves record 7.
		TourTest.type("#1983");
		TourTest.swingUntil(() -> GameScreen.gamesWon[0][0] == 1);
		assertEquals(1, GameScreen.gamesWon[0][0]);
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
