/*
 * Starts one real six-game, three-set match through the menus, then checks GameScreen's scoring by
 * calling its private static methods through reflection and reading its static score fields. The
 * pure scoring tests run whole on the canvas's thread inside onGameThread, and each begins with
 * newScore so its counts start from 0-0 in the first game of the first set. The challenge tests
 * set up a close call the same way, then let frames run so the game itself times out or resolves
 * the challenge, and check the point and the challenges left afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The scoring rules the match rests on, run by GameScreen's own code in a running match (6 games,
 * 3 sets): games with a 2-point lead, the tie-break, sets and the match, change of ends and the
 * line-call challenge. Score changes are made on the canvas's thread while you are due to serve,
 * so no frame runs in between.
 */
public class MatchRulesTest {
	@BeforeClass
	public static void startMatch() throws Exception {
		MatchHelper.toMainMenu();
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(51, 5000);
		// The asserts at the end check that these presses on the settings rows gave 6 games per
		// set and 3 sets.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.DOWN);
		for (int i = 0; i < 4; i++) {
			GameHarness.press(GameHarness.RIGHT);
		}
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.FIRE);
		// FIRE twice on the player screen (52) picks both players, and FIRE twice on the match-up
		// (12) starts the match (40).
		GameHarness.waitFor(52, 5000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(12, 5000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(40, 30000);
		MatchHelper.declineTutorial();
		assertEquals(6, GameScreen.gamesPerSet);
		assertEquals(3, GameScreen.setsToPlay);
	}

	/**
	 * Takes the first declared method with a matching name and argument count, without checking
	 * parameter types, and invokes it with a null target, so only static methods work; boxed
	 * arguments such as Boolean are unboxed by invoke.
	 */
	private static Object call(String name, Object... args) {
		try {
			for (Method m : GameScreen.class.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(null, args);
				}
			}
		} catch (InvocationTargetException e) {
			// The game's own exception becomes the cause, so an assertion failure inside the game
			// shows up in the test's trace.
			throw new RuntimeException(e.getCause());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		throw new AssertionError("no method " + name);
	}

	/** A point to you (true) or to the computer, through the game's point award. */
	private static void point(boolean you) {
		call("awardPoint", you);
	}

	private static int points(int side) {
		// Each set has 26 bytes, two for each game, with side 0 for you and side 1 for the
		// computer; set 1, game 3, computer gives 26 + 6 + 1 = 33.
		return GameScreen.gamePoints[GameScreen.setIndex * 26 + GameScreen.gameIndex * 2 + side];
	}

	/** A fresh score with you to serve. */
	private static void newScore() {
		// Every set, game and match counter is cleared, and the server and side are set, so the
		// rule tests can count from zero.
		Arrays.fill(GameScreen.gamePoints, (byte) 0);
		for (int s = 0; s < 3; s++) {
			GameScreen.gamesWon[s][0] = 0;
			GameScreen.gamesWon[s][1] = 0;
		}
		GameScreen.setsWon[0] = 0;
		GameScreen.setsWon[1] = 0;
		GameScreen.setIndex = 0;
		GameScreen.gameIndex = 0;
		GameScreen.matchOver = false;
		GameScreen.swapRequested = false;
		GameScreen.activePlayer = GameScreen.playerOne;
		GameScreen.isRightSide = GameScreen.playerOne.facingRight;
	}

	@Test
	public void aGameNeedsFourPointsAndATwoPointLead() throws Exception {
		MatchHelper.onGameThread(new Runnable() {
			public void run() {
				newScore();
				// Three points each gives 3-3; one more point to you stores 4, and the game still
				// goes on until one side leads by two.
				for (int i = 0; i < 3; i++) {
					point(true);
					point(false);
				}
				assertEquals("deuce", 3, points(0));
				point(true);
				assertEquals("advantage, no game yet", 0, GameScreen.gameIndex);
				assertEquals(4, points(0));
				point(false);
				point(true);
				assertEquals("deuce again, no game", 0, GameScreen.gameIndex);
				point(true);
				assertEquals("game", 1, GameScreen.gamesWon[0][0]);
				assertEquals(1, GameScreen.gameIndex);
				assertEquals("the next game starts at 0-0", 0, points(0) + points(1));
				assertSame("the other side serves the next game", GameScreen.playerTwo, GameScreen.activePlayer);
				assertTrue("ends change after the first game", GameScreen.swapRequested);
				// No frame runs to carry out the change of ends, so the flag is cleared by hand to
				// check that the next game does not set it again.
				GameScreen.swapRequested = false;
				for (int i = 0; i < 4; i++) {
					point(false);
				}
				assertEquals("a love game", 1, GameScreen.gamesWon[0][1]);
				assertFalse("no change of ends after the second game", GameScreen.swapRequested);
				assertSame(GameScreen.playerOne, GameScreen.activePlayer);
				// The running match carries on between tests, so it is left with a fresh score and
				// you to serve.
				newScore();
			}
		});
	}

	@Test
	public void theTieBreakAtSixAllGoesToSevenByTwoAndWinsTheSet() throws Exception {
		MatchHelper.onGameThread(new Runnable() {
			public void run() {
				newScore();
				// The games are set directly to 6-6, and isTieBreak reads them.
				GameScreen.gamesWon[0][0] = 6;
				GameScreen.gamesWon[0][1] = 6;
				assertTrue(GameScreen.isTieBreak());
				// The serve changes after the first point, then every two points.
				point(true);
				// Between points the frame loop would switch the serve, so it is called here by
				// hand after each point.
				call("switchServeHalf");
				assertSame(GameScreen.playerTwo, GameScreen.activePlayer);
				point(true);
				call("switchServeHalf");
				assertSame(GameScreen.playerTwo, GameScreen.activePlayer);
				point(true);
				call("switchServeHalf");
				assertSame(GameScreen.playerOne, GameScreen.activePlayer);
				// Three more points to you make 6-0, then six to the computer make 6-6 in
				// tie-break points.
				for (int i = 0; i < 3; i++) {
					point(true);
				}
				for (int i = 0; i < 6; i++) {
					point(false);
				}
				assertEquals(6, points(0));
				assertEquals(6, points(1));
				// Here 7-6, then 7-7, 8-7 and 9-7 decide the tie-break.
				point(true);
				assertEquals("seven points, but no two-point lead", 0, GameScreen.setIndex);
				point(false);
				point(true);
				point(true);
				assertEquals("9-7 wins the tie-break and the set", 1, GameScreen.setsWon[0]);
				// The tie-break counts as a seventh game, so the set is 7-6.
				assertEquals(7, GameScreen.gamesWon[0][0]);
				assertEquals(1, GameScreen.setIndex);
				assertEquals(0, GameScreen.gameIndex);
				assertFalse(GameScreen.isTieBreak());
				assertFalse(GameScreen.matchOver);
				newScore();
			}
		});
	}

	@Test
	public void setsNeedATwoGameLeadAndTwoSetsWinTheMatch() throws Exception {
		MatchHelper.onGameThread(new Runnable() {
			public void run() {
				newScore();
				// Each run of four points is a love game: 6-5 first, then 7-5.
				GameScreen.gamesWon[0][0] = 5;
				GameScreen.gamesWon[0][1] = 5;
				for (int i = 0; i < 4; i++) {
					point(true);
				}
				assertEquals("6-5 is no set", 0, GameScreen.setIndex);
				for (int i = 0; i < 4; i++) {
					point(true);
				}
				assertEquals("7-5 is the set", 1, GameScreen.setsWon[0]);
				assertEquals(1, GameScreen.setIndex);
				GameScreen.gamesWon[1][0] = 4;
				GameScreen.gamesWon[1][1] = 5;
				for (int i = 0; i < 4; i++) {
					point(true);
				}
				assertEquals("5-5 in the second set", 5, GameScreen.gamesWon[1][0]);
				assertFalse(GameScreen.matchOver);
				// The computer's games are put back to 4, so your next game makes 6-4 and the
				// second set.
				GameScreen.gamesWon[1][1] = 4;
				for (int i = 0; i < 4; i++) {
					point(true);
				}
				assertEquals("6-4: two sets of three win the match", 2, GameScreen.setsWon[0]);
				assertTrue(GameScreen.matchOver);
				// Your games over both sets: 7 in the first and 6 in the second.
				assertEquals("the game total over the sets", 13, GameScreen.totalGames(false));
				newScore();
			}
		});
	}

	@Test
	public void aSecondFaultGivesThePointToTheReceiver() throws Exception {
		// This waits until a frame has reached the serve before taking over the game thread.
		MatchHelper.waitUntil("a serve", 30000, () -> GameScreen.gameState == 2);
		MatchHelper.onGameThread(new Runnable() {
			public void run() {
				newScore();
				// Only the change in this counter across the two serves is checked.
				int doubleFaults = GameScreen.statCounts[8][1];
				for (int serve = 0; serve < 2; serve++) {
					// The computer serves from its right half (no line call for you to challenge);
					// the ball lands behind your service line.
					GameScreen.activePlayer = GameScreen.playerTwo;
					// Each serve is set up from the start: serve state, an empty rally, the swing
					// that sends the ball, then the flight state and the bounce that faults it.
					GameScreen.playerTwo.mirrored = true;
					GameScreen.gameState = 2;
					GameScreen.rallyLength = 0;
					GameScreen.isRightSide = GameScreen.playerTwo.facingRight;
					GameUtil.gameState.onSwingContact(GameScreen.playerTwo);
					GameScreen.gameState = 5;
					GameScreen.eventFlags = 0;
					MovingActor ball = GameScreen.ball;
					ball.velZ = 5000;
					ball.bounceCount = 1;
					GameUtil.gameState.onBounce(ball, 11000, 0, 26000);
				}
				assertEquals("a double fault is the receiver's point", 1, points(0));
				assertEquals(0, points(1));
				assertEquals(doubleFaults + 1, GameScreen.statCounts[8][1]);
				assertEquals("the next point starts with a first serve", 0, GameScreen.serveFaults);
			}
		});
	}

	/** Opens the line-call challenge as the game does: your shot lands just out, a close call. */
	private static void closeOutCall() throws Exception {
		// The message before the first serve is let go first: it stays up once the state is set to 5.
		MatchHelper.waitUntil("a serve", 30000, () -> GameScreen.gameState == 2 && GameScreen.messageText == null);
		MatchHelper.onGameThread(new Runnable() {
			public void run() {
				// A close call opens the challenge 6 times in 11; otherwise the call stands at once.
				for (int i = 0; i < 100 && GameScreen.gameState != 12; i++) {
					newScore();
					GameScreen.challengesLeft = 3;
					GameScreen.gameState = 5;
					GameScreen.eventFlags = 0;
					GameScreen.rallyLength = 2;
					// You hit last: the ball must land in the computer's half (depth lines 0..2).
					GameScreen.isRightSide = !GameScreen.playerOne.facingRight;
					call("setZone", 1, 0, 3, 2);
					MovingActor ball = GameScreen.ball;
					ball.setX(9000);
					ball.setY(0);
					ball.setZ(6255);
					ball.velX = 0;
					ball.velY = 3000;
					ball.velZ = -5000;
					ball.bounceCount = 1;
					// The ball goes into the actor pool only if it is not there already, so
					// repeated tries add it at most once.
					if (GameUtil.indexOfIdentity(GameScreen.actors, ball, 0) < 0) {
						GameUtil.addToPool(GameScreen.actors, ball);
					}
					GameUtil.gameState.onBounce(ball, 9000, 0, 6255);
				}
				assertEquals("the challenge window", 12, GameScreen.gameState);
				assertEquals("nothing decided yet", 0, GameScreen.eventFlags);
			}
		});
	}

	@Test
	public void anUnchallengedCloseCallStands() throws Exception {
		closeOutCall();
		// Frames now run, so the window closes by itself when no key is pressed.
		MatchHelper.waitUntil("the call", 10000, () -> GameScreen.gameState != 12);
		assertTrue("out", (GameScreen.eventFlags & 2) != 0);
		// closeOutCall reset the score before the call, so the computer has exactly one point.
		assertEquals("the point goes to the computer", 1, points(1));
		assertEquals("no challenge used", 3, GameScreen.challengesLeft);
	}

	@Test
	public void aChallengeWithZeroOverturnsTheCallOrCostsOne() throws Exception {
		closeOutCall();
		// The '0' key starts the challenge.
		GameHarness.press('0');
		assertTrue("the challenge runs", GameScreen.challengeActive || GameScreen.gameState != 12);
		MatchHelper.waitUntil("the replay", 20000, () -> GameScreen.gameState != 12);
		// Either outcome is possible, so the checks follow whichever one the game chose.
		if (GameScreen.challengeWon) {
			assertEquals("a won challenge is free", 3, GameScreen.challengesLeft);
			assertEquals("the ball was in", 0, GameScreen.eventFlags & 2);
			MatchHelper.waitUntil("the end of the point", 20000, () -> GameScreen.eventFlags != 0);
			assertEquals("your shot wins the point", 1, points(0));
		} else {
			assertEquals("a lost challenge uses one up", 2, GameScreen.challengesLeft);
			assertTrue("out", (GameScreen.eventFlags & 2) != 0);
			assertEquals(1, points(1));
		}
	}
}
