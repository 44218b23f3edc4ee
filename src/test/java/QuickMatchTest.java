import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/** Quick match: main menu item 5, the settings (state 51), the players (52), the match-up (12), the match (40). */
public class QuickMatchTest {
	@BeforeClass
	public static void startGame() throws Exception {
		MatchHelper.toMainMenu();
	}

	@Test
	public void chosenSettingsAndPlayersReachTheMatch() throws Exception {
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(51, 5000);
		// Rows: match type (women singles), difficulty, games per set (2..6), sets (1 or 3), court.
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.LEFT);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(52, 5000);
		// You are the fifth woman of the list (id 16), the opponent the eighth (id 19).
		for (int i = 0; i < 4; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(12, 5000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(40, 30000);
		MatchHelper.declineTutorial();

		assertEquals("women singles", 2, GameUtil.gameOptions[0]);
		assertEquals("games per set", 4, GameScreen.gamesPerSet);
		assertEquals("sets", 3, GameScreen.setsToPlay);
		assertEquals("court", 1, GameScreen.themeId);
		assertEquals("difficulty", 1, GameUtil.gameOptions[1]);
		assertFalse("singles", GameScreen.isDoubles);
		assertEquals("you", 16, GameScreen.playerOne.characterId);
		assertEquals("the opponent", 19, GameScreen.playerTwo.characterId);
		assertEquals("you serve first", GameScreen.playerOne, GameScreen.activePlayer);
	}
}
