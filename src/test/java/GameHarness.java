import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator inside the test JVM, without a window: the MIDlet starts from
 * the build's classes with the JAD's properties, keys go to the canvas as MIDP key codes, and
 * the tests read the game's own state. Each test class runs in a JVM of its own (pom.xml).
 */
final class GameHarness {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private GameHarness() {
	}

	/** Starts the game and waits for its first frames. */
	static void start() throws Exception {
		start(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", "target/GloftWI08.jad",
				"--resizableDevice", "240", "350", "GloftWI08" });
	}

	/** Starts the game with these MicroEmulator arguments and waits for its first frames. */
	static void start(final String[] args) throws Exception {
		new Thread(new Runnable() {
			public void run() {
				Headless.main(args);
			}
		}).start();
		long end = System.currentTimeMillis() + 20000;
		// GameUtil's static initializer reads the MIDlet, so it is touched only once that is made.
		while (GloftWI08.instance == null || GameUtil.tickCount < 2) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the game drew no frame");
			}
			Thread.sleep(20);
		}
	}

	/** The state on top of the canvas's state stack. */
	static int state() {
		return GameUtil.currentScreen();
	}

	/** Waits until the state is on top, or fails after ms. */
	static void waitFor(int state, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (state() != state) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("state " + state + " not reached, state is " + state());
			}
			Thread.sleep(20);
		}
	}

	/** Waits until the canvas has drawn n more frames. */
	static void frames(int n) throws InterruptedException {
		int until = GameUtil.tickCount + n;
		long end = System.currentTimeMillis() + 10000 + n * 200L;
		while (GameUtil.tickCount < until) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the game stopped drawing in state " + state());
			}
			Thread.sleep(10);
		}
	}

	/** Presses and releases a key, a few frames apart, as a player would. */
	static void press(int keyCode) throws InterruptedException {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		frames(2);
		display.keyReleased(keyCode);
		frames(2);
	}

	/** Reads a static field of GameUtil that the game keeps to itself. */
	static Object field(String name) throws Exception {
		Field f = GameUtil.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** Reads a static int field of GameUtil that the game keeps to itself. */
	static int intField(String name) throws Exception {
		return ((Integer) field(name)).intValue();
	}

	/** The sub menu shown now (the menu stack's top). */
	static int menu() throws Exception {
		return intField("screenId");
	}

	/** The selected row of the menu shown now. */
	static int selected() throws Exception {
		return intField("selectedItem");
	}

	/** Reads a record of the game's record store, rms_wb08. */
	static byte[] record(int id) throws Exception {
		RecordStore store = RecordStore.openRecordStore("rms_wb08", false);
		byte[] data = store.getRecord(id);
		store.closeRecordStore();
		return data;
	}

	/** Touches the screen at x, y and lifts, a few frames apart. */
	static void tap(int x, int y) throws InterruptedException {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.pointerPressed(x, y);
		frames(2);
		display.pointerReleased(x, y);
		frames(2);
	}
}
