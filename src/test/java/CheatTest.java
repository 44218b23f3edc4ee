/*
 * Checks the cheat codes by typing them as key presses and reading the game's state through
 * GameHarness fields and GameScreen statics. One emulated game, started once at the main menu,
 * serves all three tests. The first compares the score, the court side and the statistics screen
 * with values taken before the cheat. The second edits the player's levels through the stats
 * editor, then unlocks the bonus player from the main menu. The third sets every level to 6 and
 * plays frames to show the match keeps running.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The cheat codes of a match (#1983, #1989) and of the main menu (#1990). The tests run in
 * name order: the first two on one match, which the second quits; the last on a new one.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatTest {
	@BeforeClass
	public static void startGame() throws Exception {
		MatchHelper.toMainMenu();
	}

	@Test
	public void a_cheat1983WinsTheGameForYouAtTheNextPoint() throws Exception {
		PauseTest.startMatch();
		// A snapshot taken before the cheat, so the assertions below check a change of exactly one
		// game.
		final int set = GameScreen.setIndex;
		final int games = GameScreen.gamesWon[set][0] + GameScreen.gamesWon[set][1];
		final int mine = GameScreen.gamesWon[set][0];
		final int side = GameScreen.courtSide;
		// The first game of the match is won, so the ends change after it.
		MatchHelper.type("#1983");
		// The court side changing marks the end of the won game; 3000 frames is only a cap.
		for (int f = 0; f < 3000 && GameScreen.courtSide == side; f++) {
			MatchHelper.playFrame(f);
		}
		assertEquals("the game is yours", mine + 1, GameScreen.gamesWon[set][0]);
		assertEquals("and only that game", games + 1, GameScreen.gamesWon[set][0] + GameScreen.gamesWon[set][1]);
		// Sides sum to 3 as the assertion expects, so side 1 becomes 2 and 2 becomes 1.
		assertEquals("the change of ends swapped the court", 3 - side, GameScreen.courtSide);
		// The match statistics (item 86) count the games and points of each side.
		MatchHelper.pause();
		PauseTest.select(86);
		GameHarness.press(GameHarness.FIRE);
		int[][] stats = (int[][]) GameHarness.field("matchStats");
		assertEquals(GameScreen.totalGames(false), stats[0][0]);
		assertEquals(GameScreen.totalGames(true), stats[0][1]);
		assertTrue("a won game has at least 4 points", stats[4][0] >= 4);
		// The first softkey closes the statistics and the second the in-game menu, back to state
		// 40.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(40, GameHarness.state());
	}

	@Test
	public void b_cheatsEditTheStatsAndUnlockTheBonusPlayer() throws Exception {
		PauseTest.startMatch();
		MatchHelper.type("#1989");
		GameHarness.waitFor(42, 3000);
		assertEquals("the stats editor", 1, GameHarness.intField("menuCommand"));
		assertEquals(100, GameHarness.menu());
		byte[] levels = (byte[]) GameHarness.field("editedStats");
		assertEquals("the editor starts from the player's stats", GameScreen.playerOne.accuracyStat, levels[0]);
		int[] expected = new int[5];
		for (int row = 0; row < 5; row++) {
			expected[row] = row + 2;
			// Each row is stepped towards row + 2, giving levels 2, 3, 4, 5, 6 for rows 0 to 4.
			while (levels[row] != row + 2) {
				GameHarness.press(levels[row] < row + 2 ? GameHarness.RIGHT : GameHarness.LEFT);
			}
			GameHarness.press(GameHarness.DOWN);
		}
		// After five downs the cursor is back on row 0, as the check on levels[0] shows; six
		// rights from 2 would reach 8 without the cap.
		for (int i = 0; i < 6; i++) {
			GameHarness.press(GameHarness.RIGHT);
		}
		assertEquals("a level stops at 6", 6, levels[0]);
		expected[0] = 6;
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitFor(40, 3000);
		Driver player = GameScreen.playerOne;
		assertArrayEquals("back applies the levels to the player", expected,
				new int[] { player.accuracyStat, player.powerStat, player.serveStat, player.speedStat, player.reachStat });
		MatchHelper.pause();
		PauseTest.quitToMainMenu();
		// Typed after quitting the match, since this code is read at the main menu.
		MatchHelper.type("#1990");
		assertTrue("#1990 at the main menu unlocks the bonus player", GameUtil.hasBonus);
		assertEquals("record 14 keeps the unlock", 1, GameHarness.record(14)[0]);
	}

	@Test
	public void c_statsAt6InEveryRowKeepTheMatchGoing() throws Exception {
		PauseTest.startMatch();
		MatchHelper.type("#1989");
		GameHarness.waitFor(42, 3000);
		byte[] levels = (byte[]) GameHarness.field("editedStats");
		for (int row = 0; row < 5; row++) {
			while (levels[row] != 6) {
				GameHarness.press(GameHarness.RIGHT);
			}
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitFor(40, 3000);
		Driver player = GameScreen.playerOne;
		assertArrayEquals(new int[] { 6, 6, 6, 6, 6 },
				new int[] { player.accuracyStat, player.powerStat, player.serveStat, player.speedStat, player.reachStat });
		// A rally in which you serve and hit back reads every level's tables at level 6.
		int longestRally = 0;
		// Stops once a rally of three shots is seen or after 2500 frames; state 42 is allowed
		// because playFrame resumes a paused match.
		for (int f = 0; f < 2500 && longestRally < 3; f++) {
			MatchHelper.playFrame(f);
			assertTrue("the match goes on, state " + GameHarness.state(), GameHarness.state() == 40 || GameHarness.state() == 42);
			// The rally length is only sampled while the ball is in play.
			if (GameScreen.gameState == 5) {
				longestRally = Math.max(longestRally, GameScreen.rallyLength);
			}
		}
		assertTrue("a rally of three shots, longest " + longestRally, longestRally >= 3);
	}
}
