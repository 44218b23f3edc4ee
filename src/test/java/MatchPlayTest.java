import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A quick match played with keys against the computer, to its end screens, then a rematch
 * and back to the main menu. The cheats #1981/#1982 shorten the rest once a real rally was played.
 */
public class MatchPlayTest {
	@BeforeClass
	public static void startGame() throws Exception {
		MatchHelper.toMainMenu();
		MatchHelper.startQuickMatch();
		MatchHelper.declineTutorial();
	}

	private static int points() {
		return GameScreen.totalPoints(false) + GameScreen.totalPoints(true);
	}

	@Test
	public void aMatchIsPlayedToItsEndAndReplayed() throws Exception {
		// A rally: you serve, the computer returns, you hit it back; the ball flies and bounces.
		int longestRally = 0;
		int bounces = 0;
		for (int f = 0; f < 2500 && longestRally < 3 && GameScreen.gameState != 7; f++) {
			MatchHelper.playFrame(f);
			if (GameScreen.gameState == 5 && GameScreen.eventFlags == 0) {
				longestRally = Math.max(longestRally, GameScreen.rallyLength);
				bounces = Math.max(bounces, GameScreen.ball.bounceCount);
			}
		}
		assertTrue("a rally of three shots, longest " + longestRally, longestRally >= 3);
		assertTrue("the ball bounced", bounces >= 1);
		int before = points();
		MatchHelper.waitUntil("the end of the rally", 30000, () -> GameScreen.gameState == 2 || GameScreen.gameState == 7);
		assertTrue("the rally scored a point", points() > before || GameScreen.gameState == 7);

		// #1981 gives you the match at the next point.
		finishWith("#1981");
		assertTrue("you won", GameScreen.setsWon[0] > GameScreen.setsWon[1]);
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.frames(3);
		assertEquals("the scoreboard", 8, GameScreen.gameState);
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.frames(3);
		assertEquals("a rematch starts at the serve", 2, GameScreen.gameState);
		assertEquals(0, GameScreen.setsWon[0] + GameScreen.setsWon[1] + GameScreen.gamesWon[0][0] + GameScreen.gamesWon[0][1]);
		assertEquals(0, points());
		assertFalse(GameScreen.matchOver);
		assertEquals("you serve first", GameScreen.playerOne, GameScreen.activePlayer);

		finishWith("#1982");
		assertTrue("the computer won", GameScreen.setsWon[1] > GameScreen.setsWon[0]);
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.frames(3);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitFor(6, 20000);
	}

	/** Types a cheat and plays on until the match's end screen (state 7). */
	private static void finishWith(String cheat) throws Exception {
		// The cheat ends the match at the next point; if that point also won a game mid-set it
		// would leave a change of ends pending, which holds the rematch's first serve. So it is
		// typed only while no side is one point from the game.
		for (int f = 0; f < 3000 && !(GameScreen.gameState == 2 && GameScreen.messageText == null
				&& GameScreen.gamePoints[GameScreen.setIndex * 26 + GameScreen.gameIndex * 2] < 3
				&& GameScreen.gamePoints[GameScreen.setIndex * 26 + GameScreen.gameIndex * 2 + 1] < 3); f++) {
			MatchHelper.playFrame(f);
		}
		MatchHelper.type(cheat);
		for (int f = 0; f < 3000 && GameScreen.gameState != 7; f++) {
			MatchHelper.playFrame(f);
		}
		assertEquals("the end of the match; server " + (GameScreen.activePlayer == GameScreen.playerOne ? "you" : "the computer")
				+ " in mode " + GameScreen.activePlayer.mode + ", message " + GameScreen.messageText + ", phase "
				+ GameScreen.phase + ", points " + points(), 7, GameScreen.gameState);
		assertTrue(GameScreen.matchOver);
	}
}
