import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;


import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** J5 in a career drill (menu 26: leave the drill) and J13 #1234 on the career map. */
public class DrillPauseTest {
	@BeforeClass
	public static void startGame() throws Exception {
		GameHarness.start();
		GameHarness.waitFor(2, 30000);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitFor(3, 5000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(6, 10000);
		GameHarness.frames(20);
	}

	private static int getInt(String name) throws Exception {
		return ((Integer) GameHarness.field(name)).intValue();
	}

	@Test
	public void leavingADrillEndsTheWeekAndTheMapCheatClearsTheVisits() throws Exception {
		// A new career (name ABC) places the player on the map in week 1, which holds drill 23.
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
		for (int i = 0; i < 10 && ((byte[][]) GameHarness.field("itemLayouts"))[0][getInt("animDelay")] != 23; i++) {
			GameHarness.press(GameHarness.LEFT);
		}
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(44, 15000);
		// The drill's prompt is closed; the menu opens once the drill waits for the player.
		GameHarness.frames(10);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		for (int i = 0; i < 20 && GameHarness.state() == 44; i++) {
			GameHarness.press(GameHarness.LEFT_SOFT);
			GameHarness.frames(5);
		}
		assertEquals(42, GameHarness.state());
		assertEquals("the drill menu", 26, getInt("screenId"));
		assertArrayEquals(new int[] { 1, 3, 4, 61, 2, 5 }, (int[]) GameHarness.field("currentItems"));
		for (int i = 0; i < 3; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(GameHarness.FIRE);
		assertEquals("leaving asks first", 21, getInt("screenId"));
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitFor(26, 3000);
		assertEquals("the week is over", 1, getInt("animFrame"));
		RecordStore store = RecordStore.openRecordStore("rms_wb08", false);
		byte[] profile = store.getRecord(3);
		store.closeRecordStore();
		assertEquals("record 3 keeps the new week", 1, profile[16]);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(23, 5000);
		// #1234 on the map clears the marks of the events visited (one is marked here).
		byte[] visited = (byte[]) GameHarness.field("extraBytes");
		visited[4] = 1;
		String code = "#1234";
		for (int i = 0; i < code.length(); i++) {
			GameHarness.press(code.charAt(i));
		}
		assertEquals(0, visited[4]);
	}
}
