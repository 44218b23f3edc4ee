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
		MatchHelper.toMainMenu();
	}

	/**
	 * Exhibition with the first settings and the first two players, up to the first serve, which
	 * waits for the player. A match left by an earlier test is used again.
	 */
	static void startMatch() throws Exception {
		if (GameHarness.state() == 40) {
			MatchHelper.waitForServe();
			return;
		}
		GameHarness.frames(5);
		MatchHelper.startQuickMatch();
		MatchHelper.waitForServe();
	}

	/** Moves the selection of the open menu to the row with this item id. */
	static void select(int item) throws Exception {
		while (((int[]) GameHarness.field("currentItems"))[GameHarness.selected()] != item) {
			GameHarness.press(GameHarness.DOWN);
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
		MatchHelper.pause();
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
		int sound = GameUtil.savedOptions[0];
		GameHarness.press(GameHarness.RIGHT);
		assertEquals("left/right toggle the sound", 1 - sound, GameUtil.savedOptions[0]);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals("back resumes the match", 40, GameHarness.state());
		GameHarness.frames(5);
		MatchHelper.pause();
		assertEquals("the sound choice is kept", 1 - sound, GameUtil.savedOptions[0]);
		GameHarness.press(GameHarness.RIGHT_SOFT);
	}

	@Test
	public void c_pauseResumeAndQuitToTheMainMenu() throws Exception {
		startMatch();
		MatchHelper.pause();
		assertEquals(20, GameHarness.menu());
		assertArrayEquals(new int[] { 1, 86, 3, 4, 2, 5 }, (int[]) GameHarness.field("currentItems"));
		select(1);
		GameHarness.press(GameHarness.FIRE);
		assertEquals("resume goes back to the match", 40, GameHarness.state());
		GameHarness.frames(5);
		MatchHelper.pause();
		quitToMainMenu();
		assertEquals("the main menu is open", 1, GameHarness.menu());
	}
}
