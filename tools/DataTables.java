/*
 * The data tables of /it: entry 4 is the header, entry 3 the data (GameUtil parseArray, called
 * from handleState state 0 as decodeArray(depth, K, K - 3, mode, header, data)).
 * Header: the element type (0 byte, 1 short, 2 int) at K - 3; at K + 8i an entry: u8 tag,
 * u32 key, s8 length, s16 start (a byte offset into data). Rows of a deeper array are consecutive
 * entries whose keys share their upper bytes: key = T << 24 | i << 16 | j << 8 | k.
 * Each table names the code that reads it and why its values are what they are.
 */
import java.io.ByteArrayOutputStream;

final class DataTables {
	private static final int TAG = 0x7f;

	private static byte[] header = new byte[2600];
	private static ByteArrayOutputStream data = new ByteArrayOutputStream();
	private static int nextTable = 1;

	/** Returns { data, header }. */
	static byte[][] build() {
		// 190, competitionInfo: 11 bytes per competition, one per tournament event 0-22 (the
		// world map): stat levels 1-5 (three), matches per round group (two, >= 1), trophy sheet
		// 0-1, palette, reward / 10 per round reached (GameUtil leaveLevel).
		int[][] competitions = new int[23][];
		for (int i = 0; i < 23; i++) {
			competitions[i] = new int[] { 1 + i % 5, 1 + (i + 1) % 5, 1 + (i + 2) % 5, 3, 3, i % 2, i % 6, 1, 2, 4, 8 };
		}
		table(190, 2, competitions);
		// 377, 388, 399, 410, 421: per player (24), shown values, role 0, stars 0-5.
		table(377, 1, fill(24, 100));
		table(388, 0, fill(24, 50));
		table(399, 0, fill(24, 0));
		table(410, 0, fill(24, 0));
		int[] stars = new int[24];
		for (int i = 0; i < 24; i++) {
			stars[i] = i % 6;
		}
		table(421, 0, stars);
		// 432 and 611: five stats 1-5 per player 0-21 (Driver loadConfig indexes tables by them).
		table(432, 0, stats(22, 0));
		table(611, 0, stats(22, 2));
		// 790, 817: rule modifiers added to the stats, then clamped 1-5.
		table(790, 0, rows(3, 5, 0));
		table(817, 0, rows(3, 5, 0));
		table(844, 0, fill(24, 0));
		// 855: stat levels 1-5 of the three play styles (an index into table 979 less one).
		table(855, 0, stats(3, 1));
		// 882: the colour choices of customisation slots 0-6 (no more than /s1 entry i's palettes).
		int[][] colours = new int[7][];
		for (int i = 0; i < 7; i++) {
			colours[i] = new int[] { 0xc03030, 0x3030c0, 0x30a030, 0xe0e0e0 };
		}
		table(882, 2, colours);
		table(968, 1, fill(8, 1));
		// 979: ascending stat thresholds, five levels.
		table(979, 1, new int[] { 10, 20, 40, 80, 160 });
		// 990-1166: Driver's shot speeds by grade 1-5 and percentages by lane 1-5.
		table(990, 0, new int[] { 0, 25, 50, 75, 100 });
		table(1001, 2, fill(5, 7000));
		table(1012, 1, fill(5, 4000));
		table(1023, 1, fill(5, 5000));
		table(1034, 0, fill(5, 100));
		table(1045, 2, fill(5, 8000));
		table(1056, 1, fill(5, 6000));
		table(1067, 1, fill(5, 7000));
		table(1078, 2, fill(5, 6000));
		table(1089, 1, fill(5, 4000));
		table(1100, 1, fill(5, 5000));
		for (int k = 1111; k <= 1166; k += 11) {
			table(k, 0, fill(5, 100));
		}
		table(1177, 0, fill(5, 0));
		// 1188-1210: Driver's serve and lane positions by vehicle 1-5.
		table(1188, 1, fill(5, 2000));
		table(1199, 1, fill(5, 3000));
		table(1210, 1, fill(5, 500));
		// 1221: bonus percent by vehicle.
		table(1221, 0, rows(5, 1, 0));
		// 1264-1308: Driver's steps per move (1264 is also a divisor, GameScreen).
		table(1264, 1, fill(5, 600));
		table(1275, 1, fill(5, 600));
		table(1286, 1, fill(5, 600));
		table(1297, 1, fill(5, 424));
		table(1308, 1, fill(5, 424));
		// 1319, 1402, 1485: animation step durations (Animation frameData).
		table(1319, 0, rows(10, 5, 2));
		table(1402, 0, rows(10, 5, 2));
		table(1485, 0, rows(4, 5, 2));
		int[] bands = new int[33];
		for (int i = 0; i < 33; i++) {
			bands[i] = i / 8;
		}
		table(1520, 0, bands);
		// 1531: [theme 0-2][segment 0-3][track 1-5] step durations.
		int[][][][] curves = new int[3][4][][];
		for (int t = 0; t < 3; t++) {
			for (int s = 0; s < 4; s++) {
				curves[t][s] = rows(5, 5, 2);
			}
		}
		table4(1531, 0, curves);
		// 2174: [segment][track] ascending tick limits.
		int[][] zones = new int[4][];
		for (int s = 0; s < 4; s++) {
			zones[s] = fill(5, (s + 1) * 10);
		}
		table(2174, 1, zones);
		table(2209, 0, rows(3, 5, 100));
		table(2244, 0, rows(3, 5, 100));
		// 2323: [kind][choice][level] weights in percent (Driver picks a choice by them).
		int[][][] weights = { rows(2, 5, 50), { fill(5, 0), fill(5, 0), fill(5, 25), fill(5, 25), fill(5, 25), fill(5, 25) },
				rows(2, 5, 50), rows(2, 5, 50) };
		table3(2323, 0, weights);
		// 2454: GameScreen zoneStatusTable, 5 x 5 statuses 0-7; 2497 themeParams, 3 per theme.
		table(2454, 0, rows(5, 5, 0));
		table(2497, 0, fill(12, 0));
		return new byte[][] { data.toByteArray(), header };
	}

	private static int[] fill(int n, int v) {
		int[] r = new int[n];
		for (int i = 0; i < n; i++) {
			r[i] = v;
		}
		return r;
	}

	private static int[][] rows(int n, int len, int v) {
		int[][] r = new int[n][];
		for (int i = 0; i < n; i++) {
			r[i] = fill(len, v);
		}
		return r;
	}

	private static int[][] stats(int n, int shift) {
		int[][] r = new int[n][5];
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < 5; j++) {
				r[i][j] = 1 + (i + j + shift) % 5;
			}
		}
		return r;
	}

	/** A one-dimensional table. */
	private static void table(int k, int type, int[] values) {
		header[k - 3] = (byte) type;
		entry(k, nextTable++ << 24, type, values);
	}

	/** A two-dimensional table: a row per entry. */
	private static void table(int k, int type, int[][] rows) {
		header[k - 3] = (byte) type;
		int t = nextTable++ << 24;
		for (int i = 0; i < rows.length; i++) {
			entry(k + 8 * i, t | i, type, rows[i]);
		}
	}

	private static void table3(int k, int type, int[][][] slabs) {
		header[k - 3] = (byte) type;
		int t = nextTable++ << 24;
		int n = 0;
		for (int i = 0; i < slabs.length; i++) {
			for (int j = 0; j < slabs[i].length; j++) {
				entry(k + 8 * n++, t | i << 8 | j, type, slabs[i][j]);
			}
		}
	}

	private static void table4(int k, int type, int[][][][] blocks) {
		header[k - 3] = (byte) type;
		int t = nextTable++ << 24;
		int n = 0;
		for (int i = 0; i < blocks.length; i++) {
			for (int j = 0; j < blocks[i].length; j++) {
				for (int m = 0; m < blocks[i][j].length; m++) {
					entry(k + 8 * n++, t | i << 16 | j << 8 | m, type, blocks[i][j][m]);
				}
			}
		}
	}

	private static void entry(int at, int key, int type, int[] values) {
		int start = data.size();
		for (int v : values) {
			if (type == 0) {
				data.write(v);
			} else if (type == 1) {
				PackGenerator.u16(data, v);
			} else {
				PackGenerator.u32(data, v);
			}
		}
		header[at] = TAG;
		header[at + 1] = (byte) key;
		header[at + 2] = (byte) (key >> 8);
		header[at + 3] = (byte) (key >> 16);
		header[at + 4] = (byte) (key >> 24);
		header[at + 5] = (byte) values.length;
		header[at + 6] = (byte) start;
		header[at + 7] = (byte) (start >> 8);
	}
}
