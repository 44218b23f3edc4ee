import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Main menu items 245 and 246 open the online portal (states 58 and 59); back returns. */
public class PortalTest {
	@BeforeClass
	public static void startGame() throws Exception {
		MatchHelper.toMainMenu();
	}

	/** Opens the main menu row (the stand-in offers both portal rows: 5,6,7,245,246,...). */
	private static void openPortal(int row, int state) throws Exception {
		for (int i = 0; i < row; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(state, 5000);
		GameHarness.frames(5);
		assertEquals("the portal stays open until it reports itself closed", state, GameHarness.state());
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitFor(6, 10000);
		assertEquals("back at the main menu", 1, GameHarness.field("screenId"));
		assertEquals("one state on the stack", 0, GameHarness.field("screenTop"));
		assertEquals("the match-up labels hidden in the portal show again", Boolean.TRUE, GameHarness.field("slotLabelsShown"));
	}

	@Test
	public void scoresAndLivePortalsOpenAndReturnToTheMainMenu() throws Exception {
		openPortal(3, 58);
		openPortal(4, 59);
		// The menu still answers after the portal freed the sprites and fonts.
		GameHarness.press(GameHarness.DOWN);
		assertEquals(1, GameHarness.field("selectedItem"));
	}
}
