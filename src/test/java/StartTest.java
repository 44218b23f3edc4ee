import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** From the splash through the sound prompt and the title to the main menu. */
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
		assertEquals("the right softkey answers no", 1, GameUtil.savedOptions[0]);
		GameHarness.frames(5);
		assertNull("no music without sound", ((Player[]) GameHarness.field("players"))[0]);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(6, 10000);
		GameHarness.press(GameHarness.DOWN);
		assertEquals("the menu still runs", 6, GameHarness.state());
	}

	@Test
	public void aPackEntryComesWholeFromAStreamThatReadsInPieces() throws Exception {
		// Once the splash has loaded the packs, the game opens none until a key is pressed.
		for (int i = 0; i < 1500 && GameHarness.state() != 2 && GameHarness.state() != 6; i++) {
			GameHarness.frames(1);
		}
		GameUtil.loadPack("/st", true);
		byte[] whole = GameUtil.readPackEntry(0, false, null);
		GameUtil.loadPack("/st", false);
		Field stream = GameUtil.class.getDeclaredField("resourceStream");
		stream.setAccessible(true);
		// A stream may return fewer bytes than asked, as an inflating one does.
		stream.set(null, new FilterInputStream((InputStream) stream.get(null)) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 8));
			}
		});
		assertArrayEquals(whole, GameUtil.readPackEntry(0, false, null));
		GameUtil.unloadPack();
	}
}
