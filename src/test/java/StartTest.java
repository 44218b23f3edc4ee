import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** J1 and J2: from the splash through the sound prompt and the title to the main menu. */
public class StartTest {
	@BeforeClass
	public static void startGame() throws Exception {
		GameHarness.start();
	}

	@Test
	public void soundPromptAnswerIsKeptAndReachesTheMainMenu() throws Exception {
		// The splash loads every pack and table, then asks whether to play sound.
		GameHarness.waitFor(2, 30000);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitFor(3, 5000);
		assertEquals("the right softkey answers no", 1, GameUtil.levelFlags[0]);
		GameHarness.frames(5);
		assertNull("no music without sound", ((Player[]) GameHarness.field("players"))[0]);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(6, 10000);
		GameHarness.press(GameHarness.DOWN);
		assertEquals("the menu still runs", 6, GameHarness.state());
	}
}
