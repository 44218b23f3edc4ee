/*
 * Writes the game's resource packs in their plainest working form, in the formats that the game's
 * loaders read; the build runs it and puts the packs into the JAR (pom.xml, generate-resources).
 * Art is a blank placeholder: sheets whose frames are plain boxes of one colour, fonts whose
 * glyphs are the same. Texts are neutral (table and index). Data tables hold values chosen from
 * how the code reads them; each table below names its readers. Sounds are tiny valid MIDI files.
 *
 * Pack: u16 count + 1, u32 offsets, then the entries (GameUtil loadPack / readPackEntry).
 * Usage: java PackGenerator OUTPUT_DIR
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class PackGenerator {
	/** Records, frames and animations of every sheet: the byte-addressable maximum. */
	private static final int COUNT = 256;

	/**
	 * Steps of every animation. A player's swing hits on step 6 (Driver updateAnim, lastWindUpStep
	 * 5) and shows its effect on step 7; the drill machine launches on step 5 (GameScreen2
	 * tryLaunch); the serve gauge (Driver stopServeGauge) folds its steps in two, 8 giving the 4
	 * strengths of Driver.speedCurve.
	 */
	private static final int STEPS = 8;

	/** Strings per table; the highest id the code reads is 314 (table 1). */
	private static final int STRINGS = 512;

	private static File out;

	public static void main(String[] args) throws IOException {
		out = new File(args[0]);
		out.mkdirs();
		// /it: 0 splash, 1 title background (palette 1), 2 overlay, 3 and 4 the data tables.
		byte[][] tables = DataTables.build();
		pack("it", sheet(0, 16, 16, 8, 16), sheet(1, 16, 16, 8, 16), sheet(2, 16, 16, 8, 16), tables[0], tables[1]);
		// /st: text and index of tables 0, 1, 3, 2; a null index splits the text at 0 bytes.
		pack("st", strings(0), new byte[0], strings(1), new byte[0], strings(3), new byte[0], strings(2), new byte[0]);
		// /ft: 0-3 character maps, 4-11 fonts (palettes up to 5 are chosen, GameScreen2 setFrameSet(5)).
		byte[][] ft = new byte[12][];
		for (int i = 0; i < 4; i++) {
			ft[i] = charMap();
		}
		for (int i = 4; i < 12; i++) {
			ft[i] = font(i);
		}
		pack("ft", ft);
		pack("d0", sheets(3, 10, 16, 16));
		pack("d1", sheets(5, 11, 16, 16));
		pack("d2", sheets(7, 12, 16, 16));
		pack("s0", sheets(7, 20, 16, 16));
		// /s1 0-6: palette sources for player colouring, a palette per colour choice (DataTables
		// 882 rows) with at least iconSlots[i][1] colours; 7: one 34-colour palette per player id.
		byte[][] s1 = new byte[8][];
		for (int i = 0; i < 7; i++) {
			s1[i] = sheet(210 + i, 4, 4, 16, 8);
		}
		s1[7] = sheet(217, 4, 4, TEAM_PALETTES, 34);
		pack("s1", s1);
		// Player animation sheets: recoloured with 34 colours, resized to 4 frame sets.
		pack("s2", sheet(22, 12, 24, 4, 34), sheet(23, 12, 24, 4, 34));
		pack("s3", sheet(24, 12, 24, 4, 34));
		pack("s4", sheet(25, 12, 24, 4, 34));
		pack("s5", sheet(26, 12, 24, 4, 34));
		pack("s7", sheet(27, 12, 24, 4, 34));
		pack("s10", sheet(28, 12, 24, 4, 34), sheet(29, 12, 24, 4, 34));
		// /s6: 0 sprite bank, 1 bonus sheet, 2-21 the drill levels.
		byte[][] s6 = new byte[22][];
		s6[0] = sheet(30, 16, 16, 8, 16);
		s6[1] = sheet(31, 16, 16, 8, 16);
		byte[][] levels = Levels.build();
		System.arraycopy(levels, 0, s6, 2, levels.length);
		pack("s6", s6);
		pack("s8", sheets(5, 40, 16, 16));
		// /s9 1 and 2: the career figure (men, women), recoloured with all 34 colours of composeColors.
		pack("s9", sheet(50, 16, 16, 8, 16), sheet(51, 16, 16, 8, 34), sheet(52, 16, 16, 8, 34));
		pack("s110", sheets(2, 60, 32, 32));
		pack("s111", sheets(2, 62, 32, 32));
		byte[][] sounds = new byte[15][];
		for (int i = 0; i < sounds.length; i++) {
			sounds[i] = midi();
		}
		pack("m0", sounds);
		// /imgNew.png: the badge drawn beside the portal entries of the main menu.
		BufferedImage badge = new BufferedImage(40, 16, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 40; x++) {
				badge.setRGB(x, y, 0xffe0c020);
			}
		}
		ImageIO.write(badge, "png", new File(out, "imgNew.png"));
	}

	/**
	 * Player ids 0..21 each pick a palette of /s1 entry 7 (GameUtil buildIconRow, composeColors).
	 */
	static final int TEAM_PALETTES = 22;

	private static void pack(String name, byte[]... entries) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		u16(b, entries.length + 1);
		int off = 0;
		for (int i = 0; i <= entries.length; i++) {
			u32(b, off);
			if (i < entries.length) {
				off += entries[i].length;
			}
		}
		for (byte[] e : entries) {
			b.write(e);
		}
		FileOutputStream f = new FileOutputStream(new File(out, name));
		b.writeTo(f);
		f.close();
	}

	private static byte[][] sheets(int n, int seed, int w, int h) {
		byte[][] r = new byte[n][];
		for (int i = 0; i < n; i++) {
			r[i] = sheet(seed + i, w, h, 8, 16);
		}
		return r;
	}

	/** A font: 8x10 glyph boxes; part 0's dx is the letter spacing (SpriteFont measureWidth). */
	private static byte[] font(int seed) {
		return sheet(seed, 8, 10, 8, 16, 1);
	}

	private static byte[] sheet(int seed, int w, int h, int palettes, int colours) {
		return sheet(seed, w, h, palettes, colours, 0);
	}

	/**
	 * A sheet in SpriteFont.loadFrames' format: COUNT frames of w x h, record r = one part showing
	 * frame r, animation g = STEPS steps showing records g, g + 1, ... for one tick each (the steps
	 * overlap: animation g starts at step g); palettes ARGB8888 with
	 * colour 0 transparent and colour 1 the box colour (a shade per palette); pixels RLE, every
	 * pixel colour 1.
	 */
	private static byte[] sheet(int seed, int w, int h, int palettes, int colours, int spacing) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		u16(b, 0);
		u32(b, 0);
		u16(b, COUNT);
		for (int i = 0; i < COUNT; i++) {
			b.write(w);
			b.write(h);
		}
		u16(b, COUNT);
		for (int i = 0; i < COUNT; i++) {
			b.write(i);
			b.write(i == 0 ? spacing : 0);
			b.write(0);
			b.write(0);
		}
		u16(b, COUNT);
		for (int i = 0; i < COUNT; i++) {
			b.write(1);
			b.write(0);
			u16(b, i);
		}
		for (int i = 0; i < COUNT; i++) {
			b.write(0);
			b.write(0);
			b.write(w);
			b.write(h);
		}
		u16(b, COUNT + STEPS - 1);
		for (int i = 0; i < COUNT + STEPS - 1; i++) {
			b.write(i % COUNT);
			b.write(1);
			b.write(0);
			b.write(0);
			b.write(0);
		}
		u16(b, COUNT);
		for (int i = 0; i < COUNT; i++) {
			b.write(STEPS);
			u16(b, i);
		}
		u16(b, 0x8888);
		b.write(palettes);
		b.write(colours);
		int base = colour(seed);
		for (int p = 0; p < palettes; p++) {
			for (int c = 0; c < colours; c++) {
				u32(b, c == 0 ? 0 : c == 1 ? shade(base, p) : 0xff808080);
			}
		}
		// RLE: a byte's low bits are the colour, its high bits the run length less one.
		int shift = 0;
		for (int i = colours - 1; i != 0; i >>= 1) {
			shift++;
		}
		int run = Math.min(256 >> shift, 16);
		int pixels = w * h;
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		for (int done = 0; done < pixels; done += run) {
			int n = Math.min(run, pixels - done);
			frame.write((n - 1) << shift | 1);
		}
		u16(b, 0x64f0);
		for (int i = 0; i < COUNT; i++) {
			u16(b, frame.size());
			b.write(frame.toByteArray(), 0, frame.size());
		}
		return b.toByteArray();
	}

	private static int colour(int seed) {
		int r = 64 + (seed * 97) % 192;
		int g = 64 + (seed * 57 + 80) % 192;
		int bl = 64 + (seed * 31 + 160) % 192;
		return 0xff000000 | r << 16 | g << 8 | bl;
	}

	private static int shade(int argb, int palette) {
		int k = 16 - palette % 8;
		return 0xff000000 | ((argb >> 16 & 0xff) * k / 16) << 16 | ((argb >> 8 & 0xff) * k / 16) << 8 | (argb & 0xff) * k / 16;
	}

	/** Identity: character c is glyph c (fonts have a record per byte value). */
	private static byte[] charMap() {
		byte[] m = new byte[256];
		for (int i = 0; i < 256; i++) {
			m[i] = (byte) i;
		}
		return m;
	}

	/**
	 * Neutral text "T<table>_<id>" for every id, each ended by a 0 byte. Table 1 id 232 is the
	 * scrolling about text, drawn 20 lines at a time, so it has 24 lines.
	 */
	private static byte[] strings(int table) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < STRINGS; i++) {
			s.append('T').append(table).append('_').append(i);
			if (table == 1 && i == 232) {
				for (int line = 1; line < 24; line++) {
					s.append("\nL").append(line);
				}
			}
			// Table 1 id 272, the text of help topic 0, is wrapped into pages, so it has 40 lines.
			if (table == 1 && i == 272) {
				for (int line = 1; line < 40; line++) {
					s.append("\nL").append(line);
				}
			}
			s.append('\0');
		}
		return s.toString().getBytes();
	}

	/** Format 0, one track that only ends. */
	private static byte[] midi() {
		return new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60,
				'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xff, 0x2f, 0 };
	}

	static void u16(ByteArrayOutputStream b, int v) {
		b.write(v);
		b.write(v >> 8);
	}

	static void u32(ByteArrayOutputStream b, int v) {
		u16(b, v);
		u16(b, v >> 16);
	}
}
