/*
 * Stand-in for the publisher's online portal (its score board and its live service), an outside
 * service that cannot be had here. It only lets the game's own states 58 and 59 run: it paints a
 * plain screen with the title it was opened with, and reports itself closed on the back key.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class OnlinePortal {
	/** The code that the canvas hands to handleKey for the back key (the right softkey). */
	private static final int KEY_BACK = 26;

	private static String title = "";

	static void init(MIDlet midlet, Canvas canvas, int width, int height) {
	}

	static void openScores(String text, int mode) {
		title = text;
	}

	static void openLive(String text, int mode) {
		title = text;
	}

	static void setPointer(int x, int y) {
	}

	/** True once the portal has closed. */
	static boolean handleKey(int keyCode) {
		return keyCode == KEY_BACK;
	}

	static void paint(Graphics g) {
		g.setClip(0, 0, 240, 350);
		g.setColor(0);
		g.fillRect(0, 0, 240, 350);
		g.setColor(0xffffff);
		g.drawString(title == null ? "" : title, 120, 160, Graphics.TOP | Graphics.HCENTER);
	}
}
