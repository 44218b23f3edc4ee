import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The record store rms_wb08 outlives a start of the game. A first game, in a JVM of its own
 * (main below), changes an option and a quick match choice, unlocks the bonus player, creates a
 * career player and plays the first game of a tournament match; the game started again here, on the
 * same record store in files, has them back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
	private static File home;

	/** Starts the game with its record store in files under home, and goes to the main menu. */
	static void startGame(File home) throws Exception {
		System.setProperty("user.home", home.getPath());
		GameHarness.start(new String[] { "--rms", "file", "--appclassloader", "system", "--resizableDevice", "240", "350", "GloftWI08" });
		MatchHelper.splashToMainMenu();
	}

	/** The first game: options, bonus unlock, quick match, career player ABC, a tournament match; switched off. */
	public static void main(String[] args) {
		int status = 1;
		try {
			startGame(new File(args[0]));
			MenusTest.choose(11);
			GameHarness.press(GameHarness.DOWN);
			GameHarness.press(GameHarness.RIGHT);
			GameHarness.press(GameHarness.RIGHT_SOFT);
			// The #1990 code at the main menu unlocks the bonus player (record 14).
			MatchHelper.type("#1990");
			// Quick match: games per set one up, confirmed (records 2 and 13), then back twice.
			MenusTest.choose(5);
			GameHarness.press(GameHarness.DOWN);
			GameHarness.press(GameHarness.DOWN);
			GameHarness.press(GameHarness.RIGHT);
			GameHarness.press(GameHarness.FIRE);
			GameHarness.waitFor(52, 10000);
			GameHarness.press(GameHarness.RIGHT_SOFT);
			GameHarness.press(GameHarness.RIGHT_SOFT);
			GameHarness.waitFor(6, 10000);
			CareerTest.newCareer();
			// Back on the map asks first, then saves and goes to the main menu.
			GameHarness.press(GameHarness.RIGHT_SOFT);
			GameHarness.press(GameHarness.FIRE);
			GameHarness.waitFor(6, 10000);
			// A new tournament: men, confirm, pick the first player; the bracket is saved.
			MenusTest.choose(6);
			GameHarness.press(GameHarness.FIRE);
			GameHarness.press(GameHarness.FIRE);
			GameHarness.press(GameHarness.FIRE);
			GameHarness.waitFor(54, 10000);
			GameHarness.press(GameHarness.FIRE);
			GameHarness.waitFor(57, 10000);
			// The first match: #1983 wins the first game, and the change of ends saves the match
			// (record 7).
			startBracketMatch();
			MatchHelper.declineTutorial();
			MatchHelper.type("#1983");
			for (int f = 0; f < 3000 && !GameUtil.checkRecord(7); f++) {
				MatchHelper.playFrame(f);
			}
			// The phone is switched off here.
			status = GameUtil.checkRecord(7) ? 0 : 3;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		System.exit(status);
	}

	/** Waits for the bracket to be drawn, confirms, and waits for the match. */
	static void startBracketMatch() throws Exception {
		MatchHelper.waitForBracket();
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(40, 30000);
	}

	@BeforeClass
	public static void playFirstGameThenStartAgain() throws Exception {
		home = Files.createTempDirectory(new File("target").toPath(), "rms").toFile();
		Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "-Djava.awt.headless=true", "SaveTest", home.getPath()).redirectErrorStream(true)
				.redirectOutput(new File("target/surefire-reports/SaveTest-first-game.txt")).start();
		assertEquals("the first game ran to its exit", 0, first.waitFor());
		startGame(home);
	}

	@Test
	public void careerAndOptionsAreContinuedAfterAStart() throws Exception {
		assertEquals("default games come from record 2", 2, GameUtil.savedOptions[1]);
		MenusTest.choose(7);
		assertEquals(20, GameHarness.state());
		assertEquals("continue is preselected", 1, GameHarness.selected());
		assertEquals("ABC", GameHarness.field("playerName"));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(23, 10000);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(6, 10000);
	}

	@Test
	public void bonusPlayerStaysUnlockedAfterAStart() throws Exception {
		assertTrue("record 14", GameUtil.hasBonus);
	}

	@Test
	public void quickMatchChoicesAreKeptAfterAStart() throws Exception {
		MenusTest.choose(5);
		assertEquals(51, GameHarness.state());
		assertEquals("games per set, from record 13", 1, ((int[]) GameHarness.field("quickMatchOptions"))[2]);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitFor(6, 10000);
	}

	@Test
	public void tournamentBracketIsContinuedAfterAStart() throws Exception {
		MenusTest.choose(6);
		assertEquals(53, GameHarness.state());
		assertEquals("continue is preselected", 1, GameHarness.selected());
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(57, 10000);
		// The match saved at the change of ends goes on from 1-0.
		startBracketMatch();
		MatchHelper.waitUntil("the serve", 20000, () -> GameScreen.gameState == 2 || GameScreen.gameState == 11);
		assertEquals(1, GameScreen.gamesWon[0][0]);
		assertEquals(0, GameScreen.gamesWon[0][1]);
	}

	@Test
	public void versionMismatchRecreatesTheStore() throws Exception {
		RecordStore store = RecordStore.openRecordStore("rms_wb08", false);
		assertEquals(14, store.getNumRecords());
		store.setRecord(1, new byte[] { 105 }, 0, 1);
		store.closeRecordStore();
		assertTrue(GameUtil.checkRecord(3));
		// What a start does first.
		Method init = GameUtil.class.getDeclaredMethod("initRecordStore");
		init.setAccessible(true);
		init.invoke(null);
		store = RecordStore.openRecordStore("rms_wb08", false);
		assertEquals(14, store.getNumRecords());
		assertEquals(106, store.getRecord(1)[0]);
		store.closeRecordStore();
		for (int id = 2; id <= 14; id++) {
			assertFalse("record " + id + " is empty", GameUtil.checkRecord(id));
		}
	}
}
