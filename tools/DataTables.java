/*
 * The data tables of /it: entry 4 is the header, entry 3 the data (GameUtil parseArray, called
 * from handleState state 0 as parseArray(depth, K, K - 3, mode, header, data)).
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
		// 190, competitionInfo (GameUtil applyEventOptions, handleState screen 54 and states 57 and
		// 44, calcRewardAmount): 11 bytes for each event 0-22 of the world map (calendarWeeks): [0]
		// gameOptions[4], taken as the theme 0-2 (turnSpeedPercents row, themeParams, netSprite
		// palette), [1] games code (GameScreen gamesPerSet = v + 2; 4 gives 6 with the tie-break),
		// [2] sets code (setsToPlay = 2v + 1), [3] and [4] matches in singles and doubles
		// (startCompetition: 3 fill one 8-player draw of 3 rounds, 2 a draw of 4 pairs), [5] trophy
		// sheet 0-4 of the six /d2 sheets (+1 in events 2 and 4), [6] its palette, [7-9]
		// reward / 10 on losing after 0-2 wins, [10] on winning (below 128). Tiers follow
		// eventInfo[10i + 8]: events 0-3 play 6 games, tier 1 4, the rest 3.
		int[] tiers = { 2, 2, 2, 2, 0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0 };
		int[][] competitions = new int[23][];
		for (int i = 0; i < 23; i++) {
			int t = tiers[i];
			competitions[i] = new int[] { i % 3, t == 2 ? 4 : t + 1, 0, 3, 2, t == 2 ? 0 : 4 - t, i % 8, 2 + 3 * t, 5 + 5 * t,
					10 + 10 * t, 20 + 30 * t };
		}
		table(190, 2, competitions);
		// 377, 388, 421: numbers on the player cards of GameUtil drawPlayerCard (beside strings
		// 0/28 and 0/29) and the stars drawn (0-5), for players 0-21. 399: nation 0-13 (countryNames,
		// strings 1/41-54, and flag frame 22 + v). 410: read by nothing.
		int[] heights = new int[24];
		int[] ages = new int[24];
		int[] nations = new int[24];
		int[] stars = new int[24];
		for (int i = 0; i < 24; i++) {
			heights[i] = (i < 12 ? 178 : 165) + i * 7 % 17;
			ages[i] = 19 + i * 5 % 14;
			nations[i] = i * 5 % 14;
			stars[i] = 5 - i % 12 / 2;
		}
		table(377, 1, heights);
		table(388, 0, ages);
		table(399, 0, nations);
		table(410, 0, fill(24, 0));
		table(421, 0, stars);
		// 432: skill levels 1-5 of players 0-21 (12-19 as 0-7; 10 and 20 the bonus players, 11
		// and 21 the made one), loaded as Driver loadConfig {accuracyStat (aim margins), powerStat
		// (shot speed), serveStat (serve speed), speedStat (run speed), reachStat (reach on a
		// stretch)}; also the pentagon of GameUtil drawShapes and, with 611, the rating of
		// GameUtil fighterRating. The stats editor (menu 100) sets the five levels up to 6: every
		// table read by one of them less one has 6 entries, level 6 one step past level 5.
		int[][] skills = { { 5, 4, 4, 4, 4 }, { 4, 5, 5, 3, 3 }, { 4, 4, 3, 5, 4 }, { 3, 4, 4, 4, 3 }, { 4, 3, 3, 4, 5 },
				{ 3, 3, 4, 3, 4 }, { 3, 4, 2, 3, 3 }, { 2, 3, 3, 4, 3 }, { 3, 2, 3, 3, 2 }, { 2, 3, 2, 2, 3 }, { 5, 5, 5, 5, 5 },
				{ 3, 3, 3, 3, 3 } };
		int[][] players = new int[22][];
		for (int i = 0; i < 22; i++) {
			players[i] = skills[i < 12 ? i : i == 20 ? 10 : i == 21 ? 11 : i - 12];
		}
		table(432, 0, players);
		// 611: AI habits 1-5 of each player, loaded by Driver loadPaces (probTable levels of kinds
		// 0, 2, 1, 3 and the waitMillis / maxStepDist index).
		int[][] paces = new int[22][];
		for (int i = 0; i < 22; i++) {
			paces[i] = stats(players[i]);
		}
		table(611, 0, paces);
		// 790 and 817: added to 432 and 611 for computer players by difficulty 0-2
		// (GameScreen buildPaceCodes, clamped 1-5).
		table(790, 0, new int[][] { { 0, -1, -1, -1, 0 }, { 0, 0, 0, 0, 0 }, { 1, 1, 1, 1, 1 } });
		table(817, 0, new int[][] { { -1, -1, -1, -1, -1 }, { 0, 0, 0, 0, 0 }, { 1, 1, 1, 1, 1 } });
		table(844, 0, fill(24, 0));
		// 855: the levels 1-5 of the three starting styles of a made player (GameUtil
		// drawMenuScreen: its pentagon, and handleInput: statThresholds[v - 1] its starting stats).
		table(855, 0, new int[][] { { 2, 2, 2, 2, 2 }, { 2, 3, 3, 1, 1 }, { 1, 1, 2, 3, 3 } });
		// 882: the colour choices of customisation rows 0-6 (GameUtil drawMenuScreen and paintMenu
		// swatches; no more than /s1 entry i's palettes).
		table(882, 2, new int[][] { { 0xe03030, 0x3050d0, 0x30a040, 0xf0f0f0, 0xf0c020, 0x202020 },
				{ 0xf0f0f0, 0x202020, 0x3050d0, 0xe03030, 0x30a040, 0xa0a0a0 },
				{ 0xf0d0b0, 0xe0b090, 0xc09070, 0xa07050, 0x704830 }, { 0xf0e060, 0x503020, 0x202020, 0xc06030 },
				{ 0xf0f0f0, 0x202020, 0xe03030, 0x3050d0 }, { 0xf0f0f0, 0xf0f0a0, 0x3050d0, 0xe03030 }, { 0xf0f0f0, 0x202020, 0x808080 } });
		// 968: stat points won by a drill of level 0-4 (GameUtil applyStatBonus).
		table(968, 1, new int[] { 4, 6, 8, 10, 12 });
		// 979: the stat at which levels 1-5 begin, ascending (GameUtil statLevel divides by
		// their differences).
		table(979, 1, new int[] { 10, 30, 60, 100, 150 });
		// 990-1100: Driver computeSpeed, in mm/s (a tick is 1/10 s). Serve (mode 8) from
		// 1012 + (1001 - 1012) * 990[gauge step 0-3] / 100 by serveStat; shots by powerStat ramp
		// from a floor to a top over 8 energy frames: 1089/1056 normal, 1100/1067 category 4,
		// 1078/1045 smash, 1023 volleys and late balls. A deep ball from the baseline (23 m) needs
		// 15500; above about 23000 the low arc no longer clears the net by 1200 (solveTrajectory).
		table(990, 0, new int[] { 25, 50, 75, 100 });
		table(1001, 2, new int[] { 20000, 21500, 23000, 24500, 26000, 27500 });
		table(1012, 1, new int[] { 12000, 13000, 14000, 15000, 16000, 17000 });
		table(1023, 1, new int[] { 14000, 15000, 16000, 17000, 18000, 19000 });
		// 1034 and 1111-1166: percent of those speeds on a stretch (kinds 3-5) by reachStat.
		table(1034, 0, new int[] { 90, 92, 94, 96, 98, 100 });
		table(1045, 2, new int[] { 22000, 23000, 24000, 25000, 26000, 27000 });
		table(1056, 1, new int[] { 18000, 19000, 20000, 21000, 22000, 23000 });
		table(1067, 1, new int[] { 19000, 20000, 21000, 22000, 23000, 24000 });
		table(1078, 2, new int[] { 18000, 19000, 20000, 21000, 22000, 23000 });
		table(1089, 1, new int[] { 15000, 16000, 17000, 18000, 19000, 20000 });
		table(1100, 1, new int[] { 16000, 17000, 18000, 19000, 20000, 21000 });
		table(1111, 0, new int[] { 86, 88, 90, 92, 95, 98 });
		table(1122, 0, new int[] { 86, 88, 90, 92, 95, 98 });
		table(1133, 0, new int[] { 76, 78, 80, 84, 88, 92 });
		table(1144, 0, new int[] { 76, 78, 80, 84, 88, 92 });
		table(1155, 0, new int[] { 66, 70, 74, 78, 82, 86 });
		table(1166, 0, new int[] { 66, 70, 74, 78, 82, 86 });
		table(1177, 0, fill(5, 0));
		// 1188-1210: Driver computeSlotTarget by accuracyStat: x margin from the centre line, depth
		// beyond the service line, and x added per step of spread (clamped inside the lines).
		table(1188, 1, new int[] { 1600, 1900, 2200, 2500, 2800, 3100 });
		table(1199, 1, new int[] { 800, 1000, 1200, 1400, 1600, 1800 });
		table(1210, 1, new int[] { 150, 170, 190, 210, 230, 250 });
		// 1264-1308: Driver run speeds in mm/s by speedStat: across, toward the net, back, and the
		// two diagonals (computeRunStep, applyReceiverStep); a tenth is the AI's dead zone, and
		// GameScreen divides by 1264[0].
		table(1264, 1, new int[] { 4000, 4500, 5000, 5500, 6000, 6500 });
		table(1275, 1, new int[] { 3200, 3600, 4000, 4400, 4800, 5200 });
		table(1286, 1, new int[] { 3200, 3600, 4000, 4400, 4800, 5200 });
		table(1297, 1, new int[] { 3000, 3400, 3700, 4100, 4400, 4800 });
		table(1308, 1, new int[] { 3000, 3400, 3700, 4100, 4400, 4800 });
		// 1221: Driver scaleWithBonus, percent added to the ball's ground speed by accuracyStat and
		// lock timing (column 0 a lock at or before the hit, later columns later ones). Never
		// above 0: a faster ball than solved lands long. The code's offsets leave its rows 40
		// header bytes, up to 1264's type byte at 1261, so the sixth row begins on that byte: the
		// rows' tag is that type (1), and the sixth row's key, length and start lie on 1264's tag
		// and key, which a one-dimensional table never reads. So 1221 is written after 1264.
		int[][] bonus = new int[6][];
		for (int v = 0; v < 6; v++) {
			bonus[v] = new int[] { 0, v - 5, 2 * (v - 5), 3 * (v - 5), 4 * (v - 5), 5 * (v - 5) };
		}
		table(1221, 0, bonus);
		for (int v = 0; v < 6; v++) {
			header[1221 + 8 * v] = 1;
		}
		// 1319 and 1402: Driver tickAction, the swing started when the ball is row r ticks away:
		// durations of steps 0-4; step 5 lasts 1 and step 6 is the hit, so row r adds up to r - 1
		// (at least 5, a step lasts at least one tick). Past the last row the overshoot is added
		// to step 0 (1402: step 3).
		int[][] swings = new int[10][];
		for (int r = 0; r < 10; r++) {
			swings[r] = new int[] { r > 6 ? r - 5 : 1, 1, 1, 1, 1 };
		}
		table(1319, 0, swings);
		table(1402, 0, swings);
		// 1485: Driver startSwing, steps of a stretch (kind 3) for the ball 1-5 ticks away;
		// row 0's length is frameMax.
		table(1485, 0, rows(4, 5, 1));
		// 1520: Driver fillSwingInfo, the shot category by the ball's path point beyond the
		// player (0-4 before the bounce, 16 past the last): 0 none, 1 smash, 2 volley, 3 half
		// volley, 4 rising ball, 5 drive, 6 late ball.
		table(1520, 0, new int[] { 0, 1, 1, 2, 2, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 6, 6 });
		// 1531: Driver setAction, durations of the turning run by [theme][segment][speedStat].
		int[][][][] curves = new int[3][4][][];
		for (int t = 0; t < 3; t++) {
			for (int s = 0; s < 4; s++) {
				curves[t][s] = rows(6, 5, 1);
				for (int k = 0; k < 6; k++) {
					curves[t][s][k][0] = 1 + s / 2;
				}
			}
		}
		table4(1531, 0, curves);
		// 2174: Driver setAction, the segment of a turn: ticks since the run began up to which
		// segment s applies, by speedStat (segment 0 turns at once).
		table(2174, 1, new int[][] { { 5, 6, 7, 8, 9, 10 }, fill(6, 12), fill(6, 20), fill(6, 32767) });
		// 2209 and 2244: Driver computeRunStep, percent of run speed while turning and while
		// starting, by [theme][speedStat].
		table(2209, 0, new int[][] { fill(6, 70), fill(6, 65), fill(6, 75) });
		table(2244, 0, new int[][] { fill(6, 80), fill(6, 75), fill(6, 85) });
		// 2323: Driver pickWeighted, percent weights by [kind][choice][level 0-4]: kind 0 choice 0
		// aims away from the opponent; kind 1 choice 2 lobs a net player, choice 4 plays short;
		// kind 3 choice 0 moves up to the net. Kind 2 is never asked.
		int[] away = { 20, 35, 50, 65, 80 };
		int[] lob = { 10, 20, 30, 40, 50 };
		int[] shortBall = { 10, 15, 20, 25, 30 };
		int[] net = { 5, 10, 15, 20, 25 };
		table3(2323, 0, new int[][][] { { away, rest(away) },
				{ fill(5, 0), fill(5, 0), lob, rest(lob), shortBall, rest(shortBall) }, rows(2, 5, 50), { net, rest(net) } });
		// 2454: GameScreen computeZoneStatus and drawReplay, the lines drawn around a mark near
		// line col 0-4 (x 3660-14510) and row 0-4 (z 6355-30185): 1 the row line, 2 the column
		// line, 3 both; 4/6 the column line with the row line to its right/left, 5/7 the row line
		// with the column line toward larger/smaller z.
		table(2454, 0, new int[][] { { 5, 2, 2, 2, 7 }, { 5, 4, 2, 4, 7 }, { 1, 5, 2, 7, 1 }, { 5, 6, 2, 6, 7 },
				{ 5, 2, 2, 2, 7 } });
		// 2497: GameScreen themeParams, 3 per theme 0-3 (themeBase, themeAccent, themeShade: read by
		// nothing else).
		table(2497, 0, fill(12, 0));
		return new byte[][] { data.toByteArray(), header };
	}

	/** The AI habits of a player: its skill levels in another order. */
	private static int[] stats(int[] skill) {
		return new int[] { skill[1], skill[3], skill[0], skill[4], skill[2] };
	}

	/** 100 less each weight. */
	private static int[] rest(int[] weights) {
		int[] r = new int[weights.length];
		for (int i = 0; i < r.length; i++) {
			r[i] = 100 - weights[i];
		}
		return r;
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
