import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/** The first match ever: the in-match tutorial, from the offer through the aim practice (step 46). */
public class TutorialTest {
	private static Object screenField(String name) throws Exception {
		Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	@Test
	public void theTutorialGetsThroughTheAimPractice() throws Exception {
		MatchHelper.toMainMenu();
		MatchHelper.startQuickMatch();
		MatchHelper.waitUntil("the tutorial offer", 10000, () -> GameScreen.gameState == 11 && GameScreen.tutorialStep == 43);
		GameHarness.press(GameHarness.FIRE);
		// Step 44 shows its text, then the rally; the first dead ball brings step 45.
		long end = System.currentTimeMillis() + 30000;
		for (int f = 0; GameScreen.tutorialStep != 45; f++) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("step 45 not reached, step " + GameScreen.tutorialStep + ", state " + GameHarness.state());
			}
			if (GameScreen.gameState == 11 && f % 20 == 0) {
				GameHarness.press(GameHarness.FIRE);
			} else {
				MatchHelper.playFrame(f);
			}
		}
		for (int i = 0; GameScreen.tutorialStep == 45 && i < 10; i++) {
			GameHarness.frames(20);
			GameHarness.press(GameHarness.FIRE);
		}
		assertEquals("the aim practice", 46, GameScreen.tutorialStep);
		// Three aimed hits: each practice ball flies and its first bounce counts; then step 47.
		for (int hit = 1; hit <= 3; hit++) {
			GameHarness.frames(10);
			GameHarness.press('5');
			final int hits = hit;
			MatchHelper.waitUntil("practice hit " + hit, 10000, () -> {
				try {
					return GameScreen.tutorialStep == 47
							|| ((Integer) screenField("tutorialHits")).intValue() == hits && !MovingActor.practiceOpen;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
		}
		assertEquals("the practice is over", 47, GameScreen.tutorialStep);
		assertEquals("still in the match", 40, GameHarness.state());
	}
}
