import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu of a match (state 42, menu 20). The tests run in name order on one match;
 * the last one quits it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
	@BeforeClass
	public static void startGame() throws Exception {
		GameHarness.start();
		GameHarness.waitFor(2, 30000);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitFor(3, 5000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(6, 10000);
	}

	/**
	 * Exhibition with the first settings and the first two players, up to the first serve, which
	 * waits for the player. A match left by an earlier test is used again.
	 */
	static void startMatch() throws Exception {
		if (GameHarness.state() == 40) {
			waitForServe();
			return;
		}
		GameHarness.frames(5);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(51, 10000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(52, 10000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(12, 10000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(40, 20000);
		waitForServe();
	}

	static void waitForServe() throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// The first match offers the tutorial (step 43); the right softkey declines it.
		while (!(GameScreen.gameState == 2 && GameScreen.messageText == null && GameScreen.hudSubIcon == 31)) {
			if (GameScreen.tutorialStep == 43) {
				GameHarness.press(GameHarness.RIGHT_SOFT);
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the match did not reach the serve, game state " + GameScreen.gameState);
			}
			GameHarness.frames(1);
		}
	}

	static void type(String code) throws Exception {
		for (int i = 0; i < code.length(); i++) {
			GameHarness.press(code.charAt(i));
		}
	}

	/** Moves the selection of the open menu to the row with this item id. */
	static void select(int item) throws Exception {
		while (((int[]) GameHarness.field("currentItems"))[GameHarness.selected()] != item) {
			GameHarness.press(GameHarness.DOWN);
		}
	}

	/** The left softkey opens the menu while the match waits for a serve or the ball is in play. */
	static void pause() throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (GameHarness.state() != 42) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no menu, match state " + GameScreen.gameState);
			}
			GameHarness.press(GameHarness.LEFT_SOFT);
		}
	}

	static void quitToMainMenu() throws Exception {
		select(2);
		GameHarness.press(GameHarness.FIRE);
		assertEquals("quit asks first", 21, GameHarness.menu());
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitFor(6, 20000);
	}

	@Test
	public void a_anInterruptionPausesTheMatch() throws Exception {
		startMatch();
		Display display = Display.getDisplay(GloftWI08.instance);
		Displayable canvas = display.getCurrent();
		display.setCurrent(new Form("call"));
		Thread.sleep(300);
		display.setCurrent(canvas);
		GameHarness.waitFor(42, 3000);
		assertEquals("the match menu opened by itself", 20, GameHarness.menu());
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(40, GameHarness.state());
	}

	@Test
	public void b_backResumesSubMenusCloseAndTheSoundChoiceIsKept() throws Exception {
		startMatch();
		pause();
		select(86);
		GameHarness.press(GameHarness.FIRE);
		assertEquals("match statistics", 23, GameHarness.menu());
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals("back closes the statistics only", 20, GameHarness.menu());
		// The instructions (item 4, menu 22) show the shot pages (27) and the controls (28).
		select(4);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(22, GameHarness.menu());
		GameHarness.press(GameHarness.FIRE);
		assertEquals(27, GameHarness.menu());
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		select(70);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(28, GameHarness.menu());
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(20, GameHarness.menu());
		select(5);
		GameHarness.press(GameHarness.FIRE);
		assertEquals("exit asks first", 24, GameHarness.menu());
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(20, GameHarness.menu());
		select(3);
		int sound = ((int[]) GameHarness.field("savedOptions"))[0];
		GameHarness.press(GameHarness.RIGHT);
		assertEquals("left/right toggle the sound", 1 - sound, ((int[]) GameHarness.field("savedOptions"))[0]);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals("back resumes the match", 40, GameHarness.state());
		GameHarness.frames(5);
		pause();
		assertEquals("the sound choice is kept", 1 - sound, ((int[]) GameHarness.field("savedOptions"))[0]);
		GameHarness.press(GameHarness.RIGHT_SOFT);
	}

	@Test
	public void c_pauseResumeAndQuitToTheMainMenu() throws Exception {
		startMatch();
		pause();
		assertEquals(20, GameHarness.menu());
		assertArrayEquals(new int[] { 1, 86, 3, 4, 2, 5 }, (int[]) GameHarness.field("currentItems"));
		select(1);
		GameHarness.press(GameHarness.FIRE);
		assertEquals("resume goes back to the match", 40, GameHarness.state());
		GameHarness.frames(5);
		pause();
		quitToMainMenu();
		assertEquals("the main menu is open", 1, GameHarness.menu());
	}
}
