/*
 * Drives tournament mode through the harness: test a loses the first match with the loss cheat,
 * replays it against the same opponent, loses again and backs out to the main menu; test b
 * continues the saved tour and checks that its bracket equals the one a recorded. Both tests share
 * the static fields below, and NAME_ASCENDING order makes a run before b, which b relies on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules of tournament mode after a loss, and continuing a saved tour from record 6. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TourRulesTest {
	private static int[] slots;
	/**
	 * The player's start-level slot; its first opponent is me ^ 1, the other slot of its pair (me
	 * 5 gives 4).
	 */
	private static int me;
	private static byte[] firstRound;

	@BeforeClass
	public static void startGame() throws Exception {
		MatchHelper.toMainMenu();
	}

	@Test
	public void a_lossOffersAReplayAgainstTheSameOpponentAndBackAbandons() throws Exception {
		TourTest.openTournament();
		// Four confirms: new, men or women, confirmation, then the pick screen.
		for (int i = 0; i < 4; i++) {
			GameHarness.press(GameHarness.FIRE);
		}
		MatchHelper.waitForBracket();
		slots = ((int[]) GameHarness.field("slotIds")).clone();
		me = GameHarness.intField("playerSlot");

		TourTest.playMatch('2');
		assertEquals("a loss is pending", -1, GameHarness.intField("roundResult"));
		assertEquals("no round is won", 0, GameHarness.intField("roundsWon"));
		byte[][] grid = (byte[][]) GameHarness.field("bracketScores");
		assertEquals(0, grid[0][me]);
		assertEquals(1, grid[0][me ^ 1]);

		// Confirm replays the match: the pair's scores are cleared and the opponent is the same.
		GameHarness.press(GameHarness.FIRE);
		assertEquals(slots[me ^ 1], GameUtil.playerTwoId);
		assertEquals(0, grid[0][me ^ 1]);
		// The replay is lost as well, so the saved bracket holds this second loss.
		TourTest.finishMatch('2');
		firstRound = grid[0].clone();

		// Back gives up: the main menu, with the bracket's scores cleared.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitFor(6, 5000);
		assertEquals(0, GameHarness.intField("screenTop"));
		assertEquals(0, GameHarness.intField("roundResult"));
		assertEquals(0, grid[0][me ^ 1]);
	}

	@Test
	public void b_continueShowsTheSavedBracket() throws Exception {
		TourTest.openTournament();
		assertEquals("continue is preselected", 1, GameHarness.selected());
		GameHarness.press(GameHarness.FIRE);
		MatchHelper.waitForBracket();
		assertEquals(2, GameHarness.intField("screenTop"));
		assertArrayEquals(slots, (int[]) GameHarness.field("slotIds"));
		assertEquals(me, GameHarness.intField("playerSlot"));
		assertArrayEquals(firstRound, ((byte[][]) GameHarness.field("bracketScores"))[0]);
	}
}
