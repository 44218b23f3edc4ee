/*
 * The drill levels of /s6 entries 2-21 (GameScreen2 createRivalCarLoad): for each mode a data
 * entry of little-endian shorts and an offset entry with the start, in shorts, of each of its five
 * levels; then, per mode, the tutorial's message count (data) and its offset (0). Every level of
 * a mode starts at 0, so the five levels share one layout. Court units: x 9085 is the middle, the
 * depth runs from about 1415 to 35185 with the net near 18300 (Driver's bounds).
 */
import java.io.ByteArrayOutputStream;

final class Levels {
	/** A ball-machine track: cooldown ms, min and max speed, origin x, y, z; then weighted target rows. */
	private static final int[] TRACK = { 1000, 3000, 5000, 9085, 1000, 30000, 1, 100, 6000, 6000, 12000, 12000 };

	static byte[][] build() {
		byte[][] r = new byte[20][];
		// EXTRA: target score, attempts, base points, (skipped), points per unit, track scale,
		// checkpoints, spawn y and x, rivals of 12 (player bounds, rival bounds).
		r[0] = shorts(new int[] { 100, 10, 10, 0, 1, 1, 1, 1000, 0, 9085, 1,
				9085, 0, 30000, 2000, 2000, 0, 9085, 0, 6000, 2000, 2000, 0 });
		// SCORE: goal, damage rate, base points, bonus step, time base, time factor, (skipped),
		// three lane x, a track, bonus y and x, spawn rows of {z, speed}.
		r[2] = shorts(concat(new int[] { 10, 1, 10, 1, 60, 1, 0, 6000, 9085, 12000 }, TRACK, new int[] { 0, 9085, 1, 30000, 5000 }));
		// CAMP and INVASION: target score, attempts, combo bonus, a track, bonus kind, rows of
		// {x, z, w, h, frame, animation, points}.
		int[] camp = concat(new int[] { 100, 10, 5 }, TRACK, new int[] { 0, 1, 9085, 8000, 2000, 2000, 0, 0, 10 });
		r[4] = shorts(camp);
		r[8] = shorts(camp);
		// ATTACK: (skipped), combo bonus, (skipped), spawn box of 5, win and lose colours, finish
		// box of 6, laps of {time ms, targets, rows of {weight, x1, z1, x2, z2}}.
		r[6] = shorts(new int[] { 0, 5, 0, 9085, 30000, 0, 2000, 2000, 0, 255, 0, 255, 0, 0,
				6000, 1000, 6000, 12000, 8000, 12000, 1, 30000, 5, 1, 100, 6000, 8000, 12000, 12000 });
		for (int mode = 0; mode < 5; mode++) {
			r[mode * 2 + 1] = shorts(new int[] { 0, 0, 0, 0, 0 });
			// Tutorial: two messages.
			r[10 + mode * 2] = shorts(new int[] { 2 });
			r[11 + mode * 2] = shorts(new int[] { 0 });
		}
		return r;
	}

	private static int[] concat(int[] a, int[] b, int[] c) {
		int[] r = new int[a.length + b.length + c.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		System.arraycopy(c, 0, r, a.length + b.length, c.length);
		return r;
	}

	private static byte[] shorts(int[] v) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int x : v) {
			PackGenerator.u16(b, x);
		}
		return b.toByteArray();
	}
}
