/*
 * The drill levels of /s6 entries 2-21 (GameScreen2 loadLevel): for each mode a data
 * entry of little-endian shorts and an offset entry with the start, in shorts, of each of its five
 * levels; then, per mode, the tutorial's message count (data) and its offset (0). Court units (mm):
 * x 9085 is the middle, singles lines at 4970 and 13200; the depth runs from about 1415 to 35185
 * with the net at 18300, the service lines at 11900 and 24700 and the baselines near 6415 and
 * 30185. The player stands on the far side (z above 18300) and hits toward small z.
 */
import java.io.ByteArrayOutputStream;

final class Levels {
	/** Tutorial texts per mode: string ids 39, 44, 48, 52 and 57 of table 3 onward. */
	private static final int[] MESSAGES = { 5, 4, 4, 5, 3 };

	static byte[][] build() {
		byte[][] r = new byte[20][];
		int[][][] modes = new int[5][5][];
		for (int l = 0; l < 5; l++) {
			modes[0][l] = extra(l);
			modes[1][l] = score(l);
			modes[2][l] = targets(l, 24000, 27000);
			modes[3][l] = attack(l);
			// INVASION holds the player at z 21500 or less, so the ball lands behind it and is
			// met in the air.
			modes[4][l] = targets(l, 24500, 26500);
		}
		for (int mode = 0; mode < 5; mode++) {
			int[] offsets = new int[5];
			int[] all = new int[0];
			for (int l = 0; l < 5; l++) {
				offsets[l] = all.length;
				all = concat(all, modes[mode][l]);
			}
			r[mode * 2] = shorts(all);
			r[mode * 2 + 1] = shorts(offsets);
			r[10 + mode * 2] = shorts(new int[] { MESSAGES[mode] });
			r[11 + mode * 2] = shorts(new int[] { 0 });
		}
		return r;
	}

	/**
	 * A ball machine on the near baseline (GameScreen2 loadMachine, launchBall, pickWeightedBox):
	 * cooldown ms (times 18 / 1000 gives ticks), min and max launch speed (19 m to the landing
	 * box needs about 15000), launch x, y, z; then one landing box {weight %, x1, z1, x2, z2}
	 * around the middle of the far side, the weights adding up to 100.
	 */
	private static int[] track(int l, int z1, int z2) {
		return new int[] { 3000 - 200 * l, 15500 + 500 * l, 17000 + 500 * l, 9085, 1000, 6415, 1, 100, 7500 - 400 * l, z1,
				10700 + 400 * l, z2 };
	}

	/**
	 * EXTRA, the serve drill (player serving from x 9085 +- 3615, z 30685 into a service box):
	 * target score, attempts, base points, (skipped), points per unit of average speed, ring
	 * radius, ring count (at most 5, string 73 on), ring points from the centre out, rival height
	 * and width; then a row per target (one more than the attempts, each hit moves on and flips
	 * the serving side, left box first): the ring's patrol {x1, z1, x2, z2, speed, loop} and the
	 * rival's (speed below 0: none). A ring stands on the ground, radius high, at z 13500.
	 */
	private static int[] extra(int l) {
		int rings = 3 + l / 2;
		int[] points = new int[rings];
		for (int i = 0; i < rings; i++) {
			points[i] = 10 * (rings - i);
		}
		int attempts = 5;
		int[] rows = new int[0];
		for (int k = 0; k <= attempts; k++) {
			int x = k % 2 == 0 ? 7000 : 11170;
			int span = 300 + 300 * l;
			rows = concat(rows, new int[] { x - span, 13500, x + span, 13500, 400 + 300 * l, 1 },
					new int[] { x + span, 15500, x - span, 15500, l < 2 ? -1 : 600 * l, 1 });
		}
		return concat(new int[] { 40 + 20 * l, attempts, 10, 0, 1, 800 - 80 * l, rings }, points,
				concat(new int[] { 1800, 800, attempts + 1 }, rows));
	}

	/**
	 * SCORE: cars to stop, push-back per 1000 of ball speed, points per hit, extra points for a
	 * hit at 18500 or faster, time bonus base and loss per second, (skipped), the three lanes' x,
	 * a ball machine, car height and width, then 1-3 rows {start z, speed toward the net} (a car
	 * that reaches z 18300 loses the drill).
	 */
	private static int[] score(int l) {
		int[] head = { 3 + l, 60, 10, 20, 1000, 5, 0, 6000, 9085, 12170 };
		int[] cars = l < 2 ? new int[] { 2, 6500, 450 + 50 * l, 8000, 400 + 50 * l }
				: new int[] { 3, 6500, 450 + 50 * l, 7500, 400 + 50 * l, 8500, 350 + 50 * l };
		return concat(head, track(l, 24000, 27000), concat(new int[] { 1500, 2000 }, cars));
	}

	/**
	 * CAMP and INVASION: target score, attempts, combo bonus, a ball machine landing between z1
	 * and z2, bonus kind, then the targets, taken in turn: {x, z, w, h, frame, animation, points}
	 * boxes on the near side where the player's shots land (GameScreen2 onContact, kind 2).
	 */
	private static int[] targets(int l, int z1, int z2) {
		int w = 3000 - 250 * l;
		int p = 20 + 5 * l;
		return concat(new int[] { 100 + 50 * l, 10, 10 }, track(l, z1, z2), new int[] { 0, 4,
				9085 - w / 2, 7900 - w / 2, w, w, 0, 0, p,
				6000 - w / 2, 11900 - w / 2, w, w, 0, 0, p,
				12170 - w / 2, 11900 - w / 2, w, w, 0, 0, p,
				9085 - w / 2, 15400 - w / 2, w, w, 0, 0, p });
	}

	/**
	 * ATTACK, the running drill: (skipped), combo bonus, (skipped), the markers' box {-, -, depth,
	 * width, shape 2 = flat}, win and lose colours (r, g, b), the finish box {x, y, z, depth, width,
	 * shape} on the far baseline where the player starts; then laps of {time ms (times 18 / 1000
	 * gives ticks), markers, rows {weight %, x1, z1, x2, z2}}. A lap's markers lie on distinct rows
	 * (their middles) and are touched in row order, so a lap needs at least as many rows.
	 */
	private static int[] attack(int l) {
		int[] r = { 0, 0, 0, 0, 0, 1200, 1200, 2, 0, 255, 0, 255, 0, 0, 9085, 0, 30185, 1000, 3000, 2, 1 + l / 2 };
		for (int lap = 0; lap <= l / 2; lap++) {
			r = concat(r, new int[] { 20000 - 2500 * l, 3 + l / 3, 5 }, new int[] { 20, 4970, 24700, 4970, 24700, 20, 13200, 24700,
					13200, 24700, 20, 9085, 21500, 9085, 21500, 20, 4970, 29000, 4970, 29000, 20, 13200, 29000, 13200, 29000 });
		}
		return r;
	}

	private static int[] concat(int[] a, int[] b) {
		return concat(a, b, new int[0]);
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
