import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Tournament mode: a new tour, its bracket, won matches that advance it, and the final. */
public class TourTest {
	@BeforeClass
	public static void startGame() throws Exception {
		MatchHelper.toMainMenu();
	}

	/** Main item 6 (the second row), then menu 11's confirm on the preselected row. */
	static void openTournament() throws Exception {
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(53, 5000);
		assertEquals(11, GameHarness.menu());
	}

	/**
	 * Starts the bracket's next match, ends it with the cheat #1981 (win) or #1982 (loss) at its
	 * first point, and leaves the result screen with the left softkey.
	 */
	static void playMatch(char cheat) throws Exception {
		GameHarness.press(GameHarness.FIRE);
		finishMatch(cheat);
	}

	/** The part of playMatch after the bracket's confirm. */
	static void finishMatch(char cheat) throws Exception {
		GameHarness.waitFor(40, 30000);
		MatchHelper.waitForServe();
		MatchHelper.type("#198" + cheat);
		swingUntil(() -> GameScreen.gameState == 7);
		GameHarness.press(GameHarness.LEFT_SOFT);
		MatchHelper.waitForBracket();
	}

	/** Serves and swings until done holds. */
	static void swingUntil(BooleanSupplier done) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		for (int f = 0; !done.getAsBoolean(); f++) {
			if (f > 800) {
				throw new AssertionError("the match did not get there, game state " + GameScreen.gameState);
			}
			if (f % 4 == 0) {
				display.keyPressed(GameHarness.FIRE);
			} else if (f % 4 == 2) {
				display.keyReleased(GameHarness.FIRE);
			}
			GameHarness.frames(1);
		}
		display.keyReleased(GameHarness.FIRE);
	}

	/** The start-level slot of the winner of pair 'pair' in column 0. */
	private static int winnerOf(byte[][] grid, int pair) {
		return grid[0][2 * pair] > grid[0][2 * pair + 1] ? 2 * pair : 2 * pair + 1;
	}

	@Test
	public void aNewTourIsWonThroughTheBracketAndEndsInTheScoresPortal() throws Exception {
		openTournament();
		GameHarness.press(GameHarness.FIRE);
		assertEquals("new asks for men or women", 62, GameHarness.menu());
		GameHarness.press(GameHarness.FIRE);
		assertEquals("then for confirmation", 61, GameHarness.menu());
		GameHarness.press(GameHarness.FIRE);
		assertEquals("the pick screen is on top", 54, GameHarness.state());
		GameHarness.press(GameHarness.FIRE);
		MatchHelper.waitForBracket();
		int[] slots = (int[]) GameHarness.field("slotIds");
		int me = GameHarness.intField("playerSlot");
		assertEquals("the picked player is in the bracket", 0, slots[me]);
		assertEquals("three matches to win", 3, GameHarness.intField("totalRounds"));
		assertTrue("the new tour is saved", GameUtil.checkRecord(6));

		playMatch('1');
		assertEquals("the first round is won", 1, GameHarness.intField("roundsWon"));
		byte[][] grid = (byte[][]) GameHarness.field("bracketScores");
		assertEquals(1, grid[0][me]);
		assertEquals(0, grid[0][me ^ 1]);
		for (int pair = 0; pair < 4; pair++) {
			if (pair != me / 2) {
				assertEquals("each other pairing has one simulated winner", 2, grid[0][2 * pair] + grid[0][2 * pair + 1]);
			}
		}
		// The second round is against the winner of the neighbouring pairing.
		int next = slots[winnerOf(grid, (me / 2) ^ 1)];
		playMatch('1');
		assertEquals(next, GameUtil.playerTwoId);
		assertEquals(2, GameHarness.intField("roundsWon"));

		// Winning the final leads to state 60, then any key to the scores portal.
		playMatch('1');
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(60, 10000);
		assertFalse("the finished tour is cleared", GameUtil.checkRecord(6));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(58, 5000);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitFor(6, 15000);
	}
}
