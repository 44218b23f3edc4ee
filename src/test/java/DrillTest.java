import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The training drills (GameScreen2, states 43 and 44), entered from the career map (events 23
 * to 27 = drill modes 0 to 4). The tests run in name order on one career: each drill moves the
 * calendar on one week, and the week decides which drills the map offers. The game's cheats
 * #1983 / #1984 end a drill as a win / loss.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DrillTest {
	@BeforeClass
	public static void startGame() throws Exception {
		MatchHelper.toMainMenu();
		GameHarness.frames(20);
		CareerTest.newCareer();
	}

	static Object drill(String name) throws Exception {
		Field f = GameScreen2.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static int drillInt(String name) throws Exception {
		return ((Number) drill(name)).intValue();
	}

	/**
	 * From the map, enters the drill of event 23 + mode and skips the tutorial prompt of level 0;
	 * with play, it also waits until the level's message is gone and play runs.
	 */
	static void enterDrill(int mode, boolean play) throws Exception {
		CareerTest.selectEvent(23 + mode);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(44, 15000);
		assertEquals(mode, GameScreen2.mode);
		// The level is shown in a message (the score panel is then on); play starts when it is gone.
		for (int i = 0; i < 400 && (!((Boolean) drill("introShown")).booleanValue()
				|| play && (GameScreen2.state != 0 || !GameUtil.slideClosed)); i++) {
			if (GameScreen2.state == 2 && ((int[]) drill("messageLayout"))[3] == 1) {
				GameHarness.press(GameHarness.RIGHT_SOFT);
			}
			GameHarness.frames(1);
		}
		if (play) {
			GameHarness.frames(3);
			assertEquals("the drill runs", 0, GameScreen2.state);
		}
	}

	/** Waits for the drill's results screen (GamePhase 3). */
	static void waitForResults() throws Exception {
		for (int i = 0; i < 200 && GameScreen2.state != 3; i++) {
			GameHarness.frames(1);
		}
		assertEquals("results screen", 3, GameScreen2.state);
		GameHarness.frames(5);
	}

	/** Confirms the results (career: back to state 26) and the career results (back to the map). */
	static void leaveResults() throws Exception {
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(26, 3000);
		confirmCareerResults();
	}

	/** State 26 takes confirm once the points and bars have counted up; then it loads the map. */
	static void confirmCareerResults() throws Exception {
		for (int i = 0; i < 60 && GameHarness.state() == 26; i++) {
			GameHarness.press(GameHarness.FIRE);
		}
		GameHarness.waitFor(23, 15000);
	}

	@Test
	public void a_serveDrillFromTheCareerMapIsWonAndUnlocksLevel2() throws Exception {
		assertEquals("week 1", 0, GameHarness.intField("careerWeek"));
		enterDrill(0, true);
		assertEquals(0, drillInt("level"));
		// One serve with real keys: fire tosses (mode 2, gauge), fire again aims (mode 3), and the
		// release lets the swing end in the hit.
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(GameHarness.FIRE);
		GameHarness.frames(1);
		display.keyReleased(GameHarness.FIRE);
		GameHarness.frames(1);
		assertEquals(2, GameScreen.playerOne.mode);
		display.keyPressed(GameHarness.FIRE);
		GameHarness.frames(1);
		assertEquals(3, GameScreen.playerOne.mode);
		display.keyReleased(GameHarness.FIRE);
		for (int i = 0; i < 100 && drillInt("playStep") != 2; i++) {
			GameHarness.frames(1);
		}
		assertEquals("the ball is in play", 2, drillInt("playStep"));
		assertTrue("the serve speed is counted", drillInt("totalSpeed") > 0);
		assertTrue(GameScreen.ball.velZ < 0);
		// The game's cheat #1983 ends the drill as a win.
		CareerTest.cheat(3);
		waitForResults();
		assertEquals(0, drillInt("resultKind"));
		// Mode 0 scores the total plus the average serve speed times pointsPerUnit.
		int hits = drillInt("hitCounter");
		int bonus = hits == 0 ? 0 : drillInt("totalSpeed") / hits * drillInt("pointsPerUnit");
		assertEquals(drillInt("totalScore") + bonus, drillInt("roundScore"));
		assertEquals(drillInt("roundScore"), GameScreen2.bestScores[0]);
		leaveResults();
		assertEquals("the win unlocks level 2 of drill 0", 1, GameScreen2.unlockedLevels[0]);
		assertEquals("career: unlocks are kept in record 3", 1, GameHarness.record(3)[45]);
		assertEquals("the calendar moved on", 1, GameHarness.intField("careerWeek"));
		assertNull("the drill is released", GameUtil.battleState);
		assertEquals(0, GameScreen2.loadProgress);
	}

	@Test
	public void b_timedDrillAddsATimeBonus() throws Exception {
		// Week 2 adds drill 1 (event 24): the total plus timeBase minus timeFactor per second,
		// never below 0.
		enterDrill(1, false);
		CareerTest.cheat(3);
		waitForResults();
		int seconds = (drillInt("finishTick") - drillInt("startTick")) * 1000 / 18 / 1000;
		int timeBonus = Math.max(0, drillInt("timeBase") - drillInt("timeFactor") * seconds);
		assertTrue(timeBonus > 0);
		assertEquals(drillInt("totalScore") + timeBonus, drillInt("roundScore"));
		leaveResults();
		assertEquals(1, GameScreen2.unlockedLevels[1]);
	}

	@Test
	public void c_aComboHitKeepsBothPopupsAndANinthPopupIsDropped() throws Exception {
		// A target hit with a combo adds the combo and, 8 ticks later, its points (GameScreen2).
		MatchHelper.onGameThread(new Runnable() {
			public void run() {
				GameUtil.addPopup("combo", GameUtil.smallFont, 4, 120, 100, 11, 0);
				GameUtil.addPopup("points", GameUtil.smallFont, 4, 120, 100, 10, 8);
				for (int i = 0; i < 7; i++) {
					GameUtil.addPopup("more", GameUtil.smallFont, 4, 120, 100, 11, 0);
				}
			}
		});
		String[] labels = (String[]) GameHarness.field("popupTexts");
		assertEquals("combo", labels[0]);
		assertEquals("points", labels[1]);
		assertEquals("more", labels[7]);
		Arrays.fill(labels, null);
	}
}
