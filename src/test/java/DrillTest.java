import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * J8: the training drills (GameScreen2, states 43 and 44), entered from the career map (events 23
 * to 27 = drill modes 0 to 4). The tests run in name order on one career: each drill moves the
 * calendar on one week, and the week decides which drills the map offers.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DrillTest {
	@BeforeClass
	public static void startGame() throws Exception {
		GameHarness.start();
		GameHarness.waitFor(2, 30000);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitFor(3, 5000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(6, 10000);
		GameHarness.frames(20);
		// Shortest key path to the map: career (third row), New, a name of three letters touched
		// in the grid, accepted with the left softkey, and the created player confirmed twice.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(20, 3000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(21, 3000);
		GameHarness.press(GameHarness.DOWN);
		for (int col = 0; col < 3; col++) {
			GameHarness.tap(29 + col * 29, 203);
		}
		GameHarness.frames(12);
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitFor(22, 3000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(23, 3000);
	}

	static Object drill(String name) throws Exception {
		Field f = GameScreen2.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static int drillInt(String name) throws Exception {
		return ((Number) drill(name)).intValue();
	}

	static int mapItem() throws Exception {
		return ((byte[][]) GameHarness.field("itemLayouts"))[((Integer) GameHarness.field("animFrame")).intValue()][((Integer) GameHarness
				.field("animDelay")).intValue()];
	}

	/** From the map, enters the drill of event 23 + mode and skips the tutorial prompt of level 0. */
	static void enterDrill(int mode) throws Exception {
		for (int i = 0; i < 8 && mapItem() != 23 + mode; i++) {
			GameHarness.press(GameHarness.RIGHT);
		}
		assertEquals(23 + mode, mapItem());
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(44, 15000);
		assertEquals(mode, GameScreen2.mode);
		// The level is shown in a message; play starts when it is gone and the score panel is on.
		for (int i = 0; i < 400 && (drillInt("state") != 0 || !((Boolean) drill("introShown")).booleanValue()
				|| !((Boolean) GameHarness.field("isPaused")).booleanValue()); i++) {
			if (drillInt("state") == 2 && ((int[]) drill("messageLayout"))[3] == 1) {
				GameHarness.press(GameHarness.RIGHT_SOFT);
			}
			GameHarness.frames(1);
		}
		GameHarness.frames(3);
		assertEquals("the drill runs", 0, drillInt("state"));
	}

	/** Types a cheat code of the game: # 1 9 8 digit. */
	static void cheat(int digit) throws Exception {
		int[] keys = { 35, 49, 57, 56, 48 + digit };
		for (int i = 0; i < keys.length; i++) {
			GameHarness.press(keys[i]);
		}
	}

	/** Waits for the drill's results screen (GamePhase 3). */
	static void waitForResults() throws Exception {
		for (int i = 0; i < 200 && drillInt("state") != 3; i++) {
			GameHarness.frames(1);
		}
		assertEquals("results screen", 3, drillInt("state"));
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

	static byte[] record(int id) throws Exception {
		RecordStore store = RecordStore.openRecordStore("rms_wb08", false);
		byte[] data = store.getRecord(id);
		store.closeRecordStore();
		return data;
	}

	@Test
	public void a_serveDrillFromTheCareerMapIsWonAndUnlocksLevel2() throws Exception {
		assertEquals("week 1", 0, ((Integer) GameHarness.field("animFrame")).intValue());
		enterDrill(0);
		assertEquals(0, drillInt("level"));
		// One serve with real keys: fire tosses (mode 2, gauge), fire again aims (mode 3), and the
		// release lets the swing end in the hit.
		DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
		keys.keyPressed(GameHarness.FIRE);
		GameHarness.frames(1);
		keys.keyReleased(GameHarness.FIRE);
		GameHarness.frames(1);
		assertEquals(2, GameScreen.playerOne.mode);
		keys.keyPressed(GameHarness.FIRE);
		GameHarness.frames(1);
		assertEquals(3, GameScreen.playerOne.mode);
		keys.keyReleased(GameHarness.FIRE);
		for (int i = 0; i < 100 && drillInt("playStep") != 2; i++) {
			GameHarness.frames(1);
		}
		assertEquals("the ball is in play", 2, drillInt("playStep"));
		assertTrue("the serve speed is counted", drillInt("totalDistance") > 0);
		assertTrue(GameScreen.ball.velZ < 0);
		// The game's cheat #1983 ends the drill as a win.
		cheat(3);
		waitForResults();
		assertEquals(0, drillInt("resultKind"));
		// Mode 0 scores the total plus the average serve distance times pointsPerUnit.
		int hits = drillInt("hitCounter");
		int bonus = hits == 0 ? 0 : drillInt("totalDistance") / hits * drillInt("pointsPerUnit");
		assertEquals(drillInt("totalScore") + bonus, drillInt("roundScore"));
		assertEquals(drillInt("roundScore"), GameScreen2.bestScores[0]);
		leaveResults();
		assertEquals("the win unlocks level 2 of drill 0", 1, GameScreen2.unlockedLevels[0]);
		assertEquals("career: unlocks are kept in record 3", 1, record(3)[45]);
		assertEquals("the calendar moved on", 1, ((Integer) GameHarness.field("animFrame")).intValue());
		assertNull("the drill is released", GameUtil.battleState);
		assertEquals(0, GameScreen2.loadProgress);
	}

	@Test
	public void b_timedDrillAddsATimeBonus() throws Exception {
		// Week 2 adds drill 1 (event 24): the total plus timeBase minus timeFactor per second,
		// never below 0.
		enterDrill(1);
		GameHarness.frames(20);
		cheat(3);
		waitForResults();
		int seconds = (drillInt("finishTick") - drillInt("startTick")) * 1000 / 18 / 1000;
		int timeBonus = Math.max(0, drillInt("timeBase") - drillInt("timeFactor") * seconds);
		assertTrue(timeBonus > 0);
		assertEquals(drillInt("totalScore") + timeBonus, drillInt("roundScore"));
		leaveResults();
		assertEquals(1, GameScreen2.unlockedLevels[1]);
	}

	@Test
	public void c_aLossUnlocksNothingAndTheCourseKeepsTheBestTime() throws Exception {
		// Week 3 adds drill 2 (event 25); #1984 ends it as a loss.
		int best = GameScreen2.bestScores[0];
		enterDrill(2);
		cheat(4);
		waitForResults();
		assertEquals(1, drillInt("resultKind"));
		assertEquals("a loss keeps the best", best, GameScreen2.bestScores[0]);
		leaveResults();
		assertEquals("a loss unlocks nothing", 0, GameScreen2.unlockedLevels[2]);
		assertEquals(0, record(3)[47]);
		// Week 4: drill 3 (event 26) keeps 120000 minus the lap ticks plus 54 ticks per
		// out-of-order touch, so that the fastest time is the highest score.
		enterDrill(3);
		cheat(3);
		waitForResults();
		assertEquals(120000 - (drillInt("convoyWait") + drillInt("bonusCount") * 3 * 18), drillInt("roundScore"));
		leaveResults();
		assertEquals(1, GameScreen2.unlockedLevels[3]);
	}

	@Test
	public void d_theInGameMenuLeavesTheDrill() throws Exception {
		// Drill 4 (event 27): the left softkey opens menu 26; its fourth row (61) asks with menu 21,
		// and the left softkey leaves to the career results without a result.
		enterDrill(4);
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitFor(42, 3000);
		assertEquals(26, ((Integer) GameHarness.field("screenId")).intValue());
		for (int i = 0; i < 3; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(GameHarness.FIRE);
		assertEquals(21, ((Integer) GameHarness.field("screenId")).intValue());
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitFor(26, 3000);
		assertNull(GameUtil.battleState);
		assertEquals(0, GameScreen2.loadProgress);
		assertEquals(0, GameScreen2.unlockedLevels[4]);
		confirmCareerResults();
	}

	@Test
	public void e_theLastLevelKeepsAHigherBest() throws Exception {
		// Drill 0 with levels 1 to 4 won and a best of 5000 on the fifth, the last level.
		GameScreen2.unlockedLevels[0] = 4;
		GameScreen2.bestScores[4] = 5000;
		enterDrill(0);
		assertEquals(4, drillInt("level"));
		cheat(3);
		waitForResults();
		assertTrue(drillInt("roundScore") < 5000);
		assertEquals(5000, GameScreen2.bestScores[4]);
		leaveResults();
		assertEquals("the count passes the last level; setLevel holds it at 4", 5, GameScreen2.unlockedLevels[0]);
	}
}
