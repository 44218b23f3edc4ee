/*
 * Stand-in for the publisher's portal settings: which of the two portal entries the main menu
 * offers, and the badge drawn beside them. Both entries are offered, so that the game's own
 * states 58 and 59 run (they lead to the OnlinePortal stand-in).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Features {
	/** Whether the score board entry (menu item 245) is offered. */
	static boolean isFullMode() {
		return true;
	}

	/** Whether the live service entry (menu item 246) is offered. */
	static boolean hasExtra() {
		return true;
	}

	static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
		g.drawImage(image, x, y, anchor);
	}

	/** Draws the image inside its own bounds only, then gives back the previous clip. */
	static void drawImageClipped(Graphics g, Image image, int x, int y, int anchor) {
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, image.getWidth(), image.getHeight());
		g.drawImage(image, x, y, anchor);
		g.setClip(cx, cy, cw, ch);
	}
}
