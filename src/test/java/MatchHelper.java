import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Shared steps of the tests: menus to a match, a player that presses keys, the bracket, the pause. */
final class MatchHelper {
	private MatchHelper() {
	}

	/** From the start of the game to the main menu (no sound). */
	static void toMainMenu() throws Exception {
		GameHarness.start();
		splashToMainMenu();
		GameHarness.frames(5);
	}

	/** From the splash, answers the sound prompt with no and leaves the title. */
	static void splashToMainMenu() throws Exception {
		GameHarness.waitFor(2, 30000);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitFor(3, 5000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(6, 10000);
	}

	/** Main menu item 5 (the first row) to the match with the settings as they are. */
	static void startQuickMatch() throws Exception {
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(51, 5000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(52, 5000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(12, 5000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(40, 30000);
	}

	/**
	 * Waits until the player can serve. The first match ever offers the tutorial (step 43), which
	 * the right softkey declines; '*' (no game key) closes the message shown before a serve.
	 */
	static void waitForServe() throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!(GameScreen.gameState == 2 && GameScreen.messageText == null && GameScreen.hudSubIcon == 31)) {
			if (GameScreen.tutorialStep == 43) {
				GameHarness.press(GameHarness.RIGHT_SOFT);
			} else if (GameScreen.gameState == 2 && GameScreen.messageText != null) {
				GameHarness.press('*');
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the match did not reach the serve, game state " + GameScreen.gameState);
			}
			GameHarness.frames(1);
		}
	}

	/** Presses the left softkey until the in-game menu (state 42) opens, as soon as the play allows it. */
	static void pause() throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (GameHarness.state() != 42) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no menu, match state " + GameScreen.gameState);
			}
			GameHarness.press(GameHarness.LEFT_SOFT);
		}
	}

	/** Waits for the bracket (state 57) and for its line animation, after which it takes keys. */
	static void waitForBracket() throws Exception {
		GameHarness.waitFor(57, 30000);
		for (int i = 0; i < 100 && !((Boolean) GameHarness.field("bracketDrawn")).booleanValue(); i++) {
			GameHarness.frames(1);
		}
		assertTrue("the bracket takes keys", ((Boolean) GameHarness.field("bracketDrawn")).booleanValue());
	}

	/** The first match ever offers the tutorial; the right softkey declines it. */
	static void declineTutorial() throws Exception {
		waitUntil("the tutorial offer", 10000, () -> GameScreen.gameState == 11 && GameScreen.tutorialStep == 43);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		waitUntil("the first serve", 10000, () -> GameScreen.gameState == 2 && GameScreen.tutorialStep == -1);
	}

	static void waitUntil(String what, long ms, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			// The match is paused by a slow frame (state 42): resume it.
			if (GameHarness.state() == 42) {
				GameHarness.press(GameHarness.RIGHT_SOFT);
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(what + " not reached, state " + GameHarness.state() + ", match state "
						+ GameScreen.gameState);
			}
			Thread.sleep(10);
		}
	}

	/** Runs r on the canvas's event thread between two frames, and waits for it. */
	static void onGameThread(final Runnable r) throws Exception {
		final Throwable[] failure = new Throwable[1];
		final boolean[] done = new boolean[1];
		Display.getDisplay(GloftWI08.instance).callSerially(new Runnable() {
			public void run() {
				try {
					r.run();
				} catch (Throwable t) {
					failure[0] = t;
				}
				synchronized (done) {
					done[0] = true;
					done.notifyAll();
				}
			}
		});
		synchronized (done) {
			long end = System.currentTimeMillis() + 10000;
			while (!done[0] && System.currentTimeMillis() < end) {
				done.wait(100);
			}
		}
		if (failure[0] instanceof Error) {
			throw (Error) failure[0];
		}
		if (failure[0] != null) {
			throw new RuntimeException(failure[0]);
		}
	}

	private static int held;

	/**
	 * Plays one frame as a player would: serves with two presses of FIRE (toss, then hit), runs
	 * left or right towards where the ball will pass, and swings with FIRE once the stroke starts.
	 */
	static void playFrame(int frame) throws InterruptedException {
		// A slow frame counts as an interruption, which pauses the match (state 42): resume it.
		if (GameHarness.state() == 42) {
			if (held != 0) {
				MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(held);
				held = 0;
			}
			GameHarness.press(GameHarness.RIGHT_SOFT);
			return;
		}
		int want = 0;
		Driver me = GameScreen.playerOne;
		MovingActor ball = GameScreen.ball;
		if (GameScreen.gameState == 2 && GameScreen.activePlayer == me && (me.mode == 1 || me.mode == 2)
				&& GameScreen.messageText == null) {
			want = frame % 4 < 2 ? GameHarness.FIRE : 0;
		} else if (GameScreen.gameState == 5 && me.mode == 6 && GameScreen.eventFlags == 0) {
			if (me.phase == 1) {
				want = frame % 2 == 0 ? GameHarness.FIRE : 0;
			} else if (me.phase == 0 && ball.velZ > 0) {
				int x = ball.xAtDepth(me.posZ);
				if (x < me.posX - 600) {
					want = GameHarness.LEFT;
				} else if (x > me.posX + 600) {
					want = GameHarness.RIGHT;
				}
			}
		}
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		if (want != held) {
			if (held != 0) {
				display.keyReleased(held);
			}
			if (want != 0) {
				display.keyPressed(want);
			}
			held = want;
		}
		GameHarness.frames(1);
	}

	/** Types a key sequence, one key per press. */
	static void type(String keys) throws InterruptedException {
		for (int i = 0; i < keys.length(); i++) {
			GameHarness.press(keys.charAt(i));
		}
	}
}
