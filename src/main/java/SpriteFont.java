/*
 * Renders sprite frames and bitmap text from a packed little-endian resource. loadFrames unpacks
 * frame sizes, part and record tables, per-frame-set palettes and compressed pixel data. Drawing
 * walks group records into parts, decodes a frame into the shared pixel buffer when no image is
 * cached, and draws it with flip bits applied. Text methods map characters through charMap to
 * glyph parts and communicate through the static textStart/textEnd window and textWidth/textHeight
 * results, so calls must not interleave. Cached images can be tracked in static ring-buffer pools,
 * and initPools must run before any pool id is set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class SpriteFont {
	/**
	 * Shared by every instance as decode output; a frame's width times height must fit in 4096
	 * pixels, for example 64 by 64, and each decode overwrites the previous one.
	 */
	static int[] pixelBuffer = new int[4096];

	private int frameCount;
	private byte[] frameWidths, frameHeights;

	/**
	 * partCounts and partStart index partData per record; recordBounds holds four bytes per record:
	 * signed x and y offsets, then unsigned width and height.
	 */
	private byte[] partCounts;
	private short[] partStart;
	private byte[] recordBounds;
	private byte[] partData;

	/**
	 * Per group, a record count and first index into recordData, whose entries are five bytes:
	 * record index, a duration byte, signed x and y offsets, and transform bits in the low nibble.
	 */
	private byte[] groupRecordCounts;
	private short[] groupRecordStart;
	private byte[] recordData;

	/**
	 * At least 16 slots, more when the resource has more frame sets (team palettes reach 21).
	 */
	private int[][] colorPalette;
	private int frameSetCount, currentFrameSet;
	private boolean hasAlpha;

	private short pixelFormat;
	private int indexMask, indexShift;
	private byte[] pixelData;
	private short[] pixelOffsets;

	private Image[][] imageCache;

	private int flags;
	private boolean ready;

	private static int imageCreateCount = 0;

	/**
	 * Static results of the last measureWidth call, read by drawText and drawWrappedText.
	 */
	static int textWidth, textHeight;
	byte[] charMap;
	int lineSpacing = 0;
	/**
	 * Results of the last wrapText: the number of lines, and per line its start and end offset at
	 * 2n and 2n + 1.
	 */
	static int lineCount;
	static int[] lineBreaks;
	/**
	 * Set by callers while they draw into an off-screen image.
	 */
	static boolean drawingOffscreen;
	/**
	 * Character window used by measureWidth and drawText; -1 means the whole string.
	 */
	private static int textStart = -1, textEnd = -1;

	/**
	 * Index into the static pool arrays, or -1 when images are not pooled; drawPart caches new
	 * images only when this is set.
	 */
	private int poolId = -1;
	/**
	 * One ring buffer per pool: the owning font, its [frameSet, frame] cache position, and the
	 * next slot to overwrite.
	 */
	private static SpriteFont[][] poolSlots;
	private static int[][][] poolSlotPositions;
	private static int[] poolCursors;

	SpriteFont() {
		this.ready = false;
	}

	/**
	 * Flags and frame count always come from offsets 2 to 7 of arr, while later sections advance
	 * from pos. Any exception, such as running past the end of arr, is swallowed and leaves the
	 * fields loaded so far.
	 */
	final void loadFrames(byte[] arr, int pos) {
		try {
			System.gc();
			// header fields are read from fixed offsets
			flags = (arr[2] & 0xff) + ((arr[3] & 0xff) << 8) + ((arr[4] & 0xff) << 16) + ((arr[5] & 0xff) << 24);
			frameCount = (arr[6] & 0xff) + ((arr[7] & 0xff) << 8);
			pos += 8;
			if(frameCount > 0) {
				frameWidths = new byte[frameCount];
				frameHeights = new byte[frameCount];
				for(int i = 0; i < frameCount; i++) {
					frameWidths[i] = arr[pos++];
					frameHeights[i] = arr[pos++];
				}
			}
			int i = (arr[pos++] & 0xff) + ((arr[pos++] & 0xff) << 8);
			if(i > 0) {
				// Flag 0x400 selects six-byte part entries with 16-bit offsets instead of
				// four-byte entries with signed byte offsets.
				if((flags & 0x400) != 0) {
					partData = new byte[i * 6];
				} else {
					partData = new byte[i << 2];
				}
				System.arraycopy(arr, pos, partData, 0, partData.length);
				pos += partData.length;
			}
			int recordCount = (arr[pos++] & 0xff) + ((arr[pos++] & 0xff) << 8);
			if(recordCount > 0) {
				partCounts = new byte[recordCount];
				partStart = new short[recordCount];
				for(i = 0; i < recordCount; i++) {
					partCounts[i] = arr[pos++];
					// One byte per record entry is skipped and never stored.
					pos++;
					partStart[i] = (short)((arr[pos++] & 0xff) + ((arr[pos++] & 0xff) << 8));
				}
				i = recordCount << 2;
				recordBounds = new byte[i];
				for(i = 0; i < recordBounds.length; i++) {
					recordBounds[i] = arr[pos++];
				}
			}
			int recordEntryCount = (arr[pos++] & 0xff) + ((arr[pos++] & 0xff) << 8);
			if(recordEntryCount > 0) {
				recordData = new byte[recordEntryCount * 5];
				System.arraycopy(arr, pos, recordData, 0, recordData.length);
				pos += recordData.length;
			}
			i = (arr[pos++] & 0xff) + ((arr[pos++] & 0xff) << 8);
			if(i > 0) {
				groupRecordCounts = new byte[i];
				groupRecordStart = new short[i];
				for(int group = 0; group < i; group++) {
					groupRecordCounts[group] = arr[pos++];
					groupRecordStart[group] = (short)((arr[pos++] & 0xff) + ((arr[pos++] & 0xff) << 8));
				}
			}
			// Without frames there are no palettes or pixels, so only the tables are kept.
			if(frameCount <= 0) {
				System.gc();
				return;
			}
			short paletteFormat = (short)((arr[pos++] & 0xff) + ((arr[pos++] & 0xff) << 8));
			frameSetCount = arr[pos++] & 0xff;
			int paletteSize = arr[pos++] & 0xff;
			colorPalette = new int[Math.max(16, frameSetCount)][];
			for(int frameSet = 0; frameSet < frameSetCount; frameSet++) {
				colorPalette[frameSet] = new int[paletteSize];
				if(paletteFormat == -30584) {
					// 32-bit ARGB palette entries
					for(int entry = 0; entry < paletteSize; entry++) {
						int argb = (arr[pos++] & 0xff) + ((arr[pos++] & 0xff) << 8) + ((arr[pos++] & 0xff) << 16) + ((arr[pos++] & 0xff) << 24);
						// Marks the font as translucent when any palette entry's alpha byte is not
						// fully set.
						if((argb & 0xFF000000) != -16777216) {
							hasAlpha = true;
						}
						colorPalette[frameSet][entry] = argb;
					}
				} else if(paletteFormat == 17476) {
					// ARGB4444 palette entries, expanded to 32-bit ARGB
					for(int entry = 0; entry < paletteSize; entry++) {
						int argb4444 = (arr[pos++] & 0xff) + ((arr[pos++] & 0xff) << 8);
						if((argb4444 & 0xf000) != 61440) {
							hasAlpha = true;
						}
						// Each nibble is doubled into a byte: 0xF84C becomes 0xFF8844CC.
						colorPalette[frameSet][entry] = ((argb4444 & 0xf000) << 16) | ((argb4444 & 0xf000) << 12) | ((argb4444 & 0xf00) << 12) | ((argb4444 & 0xf00) << 8) | 
								((argb4444 & 0xf0) << 8) | ((argb4444 & 0xf0) << 4) | ((argb4444 & 0xf) << 4) | argb4444 & 0xf;
					}
				}
			}
			pixelFormat = (short)((arr[pos++] & 0xff) + ((arr[pos++] & 0xff) << 8));
			// Computes the bit width of a palette index: with 16 colours, i starts at 15 and
			// shifts four times, giving indexShift 4 and indexMask 15.
			if(pixelFormat == 25840) {
				i = paletteSize - 1;
				indexMask = 1;
				indexShift = 0;
				while(i != 0) {
					i >>= 1;
					indexMask <<= 1;
					indexShift++;
				}
				indexMask--;
			}
			if(frameCount > 0) {
				pixelOffsets = new short[frameCount];
				// First pass only sums the length-prefixed chunks so pixelData can be allocated
				// once; the second pass copies them. Offsets are read back with & 0xffff, so the
				// total must stay under 65536 bytes.
				int total = 0;
				int scanPos = pos;
				for(int frame = 0; frame < frameCount; frame++) {
					int chunkLength = (arr[scanPos++] & 0xff) + ((arr[scanPos++] & 0xff) << 8);
					pixelOffsets[frame] = (short)total;
					scanPos += chunkLength;
					total += chunkLength;
				}
				pixelData = new byte[total];
				for(int frame = 0; frame < frameCount; frame++) {
					int chunkLength = (arr[pos++] & 0xff) + ((arr[pos++] & 0xff) << 8);
					System.arraycopy(arr, pos, pixelData, pixelOffsets[frame] & 0xffff, chunkLength);
					pos += chunkLength;
				}
			}
			System.gc();
		} catch(Exception ex) {
			// malformed data: keep whatever was loaded so far
		}
	}

	/**
	 * Decodes every frame with frame set 0's palette and caches it in imageCache[0].
	 * currentFrameSet is switched to 0 for decodePixels and then restored. Each image checks its
	 * own pixels for transparency rather than using hasAlpha.
	 */
	final void buildImages(int i, int i2, int i3, int i4) {
		int frame;
		if(frameCount == 0) {
			return;
		}
		int lastFrame = frameCount - 1;
		if(imageCache == null) {
			imageCache = new Image[frameSetCount][];
		}
		if(this.imageCache[0] == null) {
			this.imageCache[0] = new Image[this.frameCount];
		}
		int savedFrameSet = this.currentFrameSet;
		this.currentFrameSet = 0;
		System.gc();
		for(frame = 0; frame <= lastFrame; frame++) {
			int width = this.frameWidths[frame] & 0xff;
			int height = this.frameHeights[frame] & 0xff;
			if(width > 0 && height > 0) {
				// The returned array is the shared buffer, so the image is created before the next
				// frame is decoded.
				int[] pixels = decodePixels(frame, 0);
				if(pixels != null) {
					boolean translucent = false;
					int pixelCount = width * height;
					for(int p = 0; p < pixelCount; p++) {
						if((pixels[p] & 0xFF000000) != -16777216) {
							translucent = true;
							break;
						}
					}
					this.imageCache[0][frame] = Image.createRGBImage(pixels, width, height, translucent);
					if(this.poolId != -1) {
						addToPool(frame, 0);
					}
				}
			}
		}
		System.gc();
		this.currentFrameSet = savedFrameSet;
		System.gc();
	}

	final int getRecordDuration(int group, int index) { return this.recordData[((this.groupRecordStart[group] + index)) * 5 + 1] & 0xff; }

	final int getRecordCount(int group) { return this.groupRecordCounts[group] & 0xff; }

	/**
	 * Both anchor getters read the x or y offset of one part of record i, as drawPart places it.
	 */
	final int getAnchorX(int i, int part) {
		if((flags & 0x400) != 0) {
			i = (this.partStart[i] + part) * 6;
			return (this.partData[i + 1] & 0xff) | (this.partData[i + 2] << 8);
		}
		return this.partData[(this.partStart[i] + part << 2) + 1];
	}

	final int getAnchorY(int i, int part) {
		if((flags & 0x400) != 0) {
			i = (this.partStart[i] + part) * 6;
			return (this.partData[i + 3] & 0xff) | (this.partData[i + 4] << 8);
		}
		return this.partData[(this.partStart[i] + part << 2) + 2];
	}

	final int getFrameWidth(int record) { return this.recordBounds[(record << 2) + 2] & 0xff; }

	final int getFrameHeight(int record) { return this.recordBounds[(record << 2) + 3] & 0xff; }

	/**
	 * Fills bounds with left, top, right and bottom. With offsetX -4 and width 10 at x 100, no
	 * flip gives 96 to 106, while a horizontal flip mirrors this to 94 to 104.
	 */
	final void getBounds(int[] bounds, int group, int index, int x, int y, int i5, int i6, int i7) {
		int entry = (this.groupRecordStart[group] + index) * 5;
		int record = this.recordData[entry] & 0xff;
		int transform = this.recordData[entry + 4] & 0xf;
		int offset = record << 2;
		int offsetX = this.recordBounds[offset++];
		int offsetY = this.recordBounds[offset++];
		int width = this.recordBounds[offset++] & 0xff;
		int height = this.recordBounds[offset] & 0xff;
		int left = (transform & 1) != 0 ? offsetX + width : -offsetX;
		int top = (transform & 2) != 0 ? offsetY + height : -offsetY;
		bounds[0] = x - left;
		bounds[1] = y - top;
		bounds[2] = bounds[0] + width;
		bounds[3] = bounds[1] + height;
	}

	/**
	 * The record's byte offsets are subtracted, or added when the caller's flip bit is set, and
	 * the record's transform nibble is XORed onto the caller's, so flipping twice cancels.
	 */
	final void drawGroup(Graphics g, int i, int i2, int x, int y, int transform, int baseX, int baseY) {
		int entry = (this.groupRecordStart[i] + i2) * 5;
		i = this.recordData[entry] & 0xff;
		if((transform & 1) != 0) {
			i2 = baseX + this.recordData[entry + 2];
		} else {
			i2 = baseX - this.recordData[entry + 2];
		}
		int i9;
		if((transform & 2) != 0) {
			i9 = baseY + this.recordData[entry + 3];
		} else {
			i9 = baseY - this.recordData[entry + 3];
		}
		drawRecord(g, i, x - i2, y - i9, transform ^ this.recordData[entry + 4] & 0xf, i2, i9);
	}

	final void drawAnimFrame(Graphics g, int anim, int step, int x, int y) {
		drawGroup(g, anim, step, x, y, 0, 0, 0);
	}

	final void drawFrame(Graphics g, int frame, int x, int y, int transform) {
		drawRecord(g, frame, x, y, transform, 0, 0);
	}

	final void drawRecord(Graphics g, int record, int x, int y, int transform, int baseX, int baseY) {
		int partCount = this.partCounts[record] & 0xff;
		for(int part = 0; part < partCount; part++) {
			drawPart(g, record, part, x, y, transform, baseX, baseY);
		}
	}

	/**
	 * Resolves one part entry of record i, its offset mirrored by the transform flip bits. An entry
	 * whose flag byte has 0x10 set names another record, drawn recursively; otherwise it names a
	 * frame.
	 */
	private void drawPart(Graphics g, int i, int i2, int i3, int y, int transform, int baseX, int baseY) {
		byte[] data = this.partData;
		int target = 0;
		int drawX = 0;
		if((flags & 0x400) != 0) {
			// Entry layout: frame index first, then x and y offsets, and the flag byte last (byte
			// 5 or byte 3).
			i = (this.partStart[i] + i2) * 6;
			i2 = data[i + 5] & 0xff;
		} else {
			i = this.partStart[i] + i2 << 2;
			i2 = data[i + 3] & 0xff;
		}
		target = data[i] & 0xff;
		if((flags & 0x400) != 0) {
			if(((transform) & 1) != 0) {
				drawX = i3 - ((data[i + 1] & 0xff) | (data[i + 2] << 8));
			} else {
				drawX = i3 + ((data[i + 1] & 0xff) | (data[i + 2] << 8));
			}
			if(((transform) & 2) != 0) {
				i3 = y - ((data[i + 3] & 0xff) | (data[i + 4] << 8));
			} else {
				i3 = y + ((data[i + 3] & 0xff) | (data[i + 4] << 8));
			}
		} else {
			if(((transform) & 1) != 0) {
				drawX = i3 - data[i + 1];
			} else {
				drawX = i3 + data[i + 1];
			}
			if(((transform) & 2) != 0) {
				i3 = y - data[i + 2];
			} else {
				i3 = y + data[i + 2];
			}
		}
		if((i2 & 0x10) != 0) {
			drawRecord(g, target, drawX, i3, transform ^ i2 & 0xf, baseX, baseY);
			return;
		}
		// When flipped, the computed position is the far edge, so the frame's size is subtracted
		// to get the top-left corner.
		if(((transform) & 1) != 0) {
			drawX -= frameWidths[target] & 0xff;
		}
		if(((transform) & 2) != 0) {
			i3 -= frameHeights[target] & 0xff;
		}
		transform = (transform) ^ i2 & 0xf;
		int width = frameWidths[target] & 0xff;
		int height = frameHeights[target] & 0xff;
		if(width <= 0 || height <= 0) {
			return;
		}
		Image image = null;
		if(imageCache != null && imageCache[currentFrameSet] != null) {
			image = imageCache[currentFrameSet][target];
		}
		// Uncached frames are decoded on every draw unless a pool id is set, because only then is
		// the new image stored in imageCache and registered in the pool.
		if(image == null) {
			int[] pixels = decodePixels(target, transform);
			if(pixels == null) {
				return;
			}
			image = Image.createRGBImage(pixels, width, height, hasAlpha);
			if(poolId != -1) {
				if(imageCache == null) {
					imageCache = new Image[frameSetCount][];
				}
				if(imageCache[currentFrameSet] == null) {
					imageCache[currentFrameSet] = new Image[frameCount];
				}
				imageCache[currentFrameSet][target] = null;
				imageCreateCount = imageCreateCount + 1;
				imageCache[currentFrameSet][target] = image;
				if(poolId != -1) {
					addToPool(target, currentFrameSet);
				}
			}
		}
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		// Bit 1 is a horizontal flip and bit 2 a vertical flip, mapped to Sprite transforms MIRROR
		// (2), MIRROR_ROT180 (1) or ROT180 (3) for both.
		if((transform & 1) != 0) {
			if((transform & 2) != 0) {
				g.drawRegion(image, 0, 0, imageWidth, imageHeight, Sprite.TRANS_ROT180, drawX, i3, 0);
			} else {
				g.drawRegion(image, 0, 0, imageWidth, imageHeight, Sprite.TRANS_MIRROR, drawX, i3, 0);
			}
		} else if((transform & 2) != 0) {
			g.drawRegion(image, 0, 0, imageWidth, imageHeight, Sprite.TRANS_MIRROR_ROT180, drawX, i3, 0);
		} else {
			g.drawRegion(image, 0, 0, imageWidth, imageHeight, Sprite.TRANS_NONE, drawX, i3, 0);
		}
	}

	/**
	 * Returns null when pixel data was released or the current frame set has no palette. The
	 * transform argument is not used; flipping happens when drawing.
	 */
	private int[] decodePixels(int i, int transform) {
		if(this.pixelData == null || this.pixelOffsets == null) {
			return null;
		}
		int i4 = this.frameWidths[i] & 0xff;
		int i5 = this.frameHeights[i] & 0xff;
		int[] pixels = pixelBuffer;
		int[] palette = this.colorPalette[this.currentFrameSet];
		if(palette == null) {
			return null;
		}
		byte[] data = this.pixelData;
		int pos = this.pixelOffsets[i] & 0xffff;
		i = 0;
		i4 *= i5;
		if(this.pixelFormat == 25840) {
			// run-length encoded: low bits hold the palette index, high bits the extra repeat count
			while(i < i4) {
				i5 = data[pos++] & 0xff;
				int color = palette[i5 & this.indexMask];
				// Runs are inclusive: byte 0x35 with indexShift 4 writes palette entry 5 four
				// times.
				for(int run = i5 >> this.indexShift; run >= 0; run--) {
					pixels[i++] = color;
				}
			}
		} else if(this.pixelFormat == 5632) {
			// two 4-bit palette indices per byte
			while(i < i4) {
				pixels[i++] = palette[data[pos] >> 4 & 0xf];
				pixels[i++] = palette[data[pos] & 0xf];
				pos++;
			}
		}
		return pixels;
	}

	final void setFrameSet(int frameSet) {
		this.currentFrameSet = frameSet;
	}

	final int getCurrentFrameSet() {
		return this.currentFrameSet;
	}

	final int getLineSpacing() {
		return this.lineSpacing;
	}

	final void setLineSpacing(int spacing) {
		this.lineSpacing = spacing;
	}

	final int getLineHeight() {
		return this.frameHeights[0] & 0xff;
	}

	final void initLineSpacing() {
		// For example, a 12-pixel-high first frame gives a spacing of 3.
		this.lineSpacing = (this.frameHeights[0] & 0xff) / 2 - 3;
	}

	/**
	 * Advance per glyph is its frame width minus its entry's byte 1, plus partData[1] as letter
	 * spacing; the last spacing is removed at the end. Two glyphs 6 wide with a spacing of 1
	 * measure 13. Glyph entries are read directly at ch << 2, which matches drawPart only while
	 * the first record's parts start at zero.
	 */
	final int measureWidth(String str) {
		if(str == null || str.length() == 0) {
			System.out.println("UpdateStringSize Error");
			textWidth = 0;
			return 0;
		}
		textWidth = 0;
		textHeight = this.frameHeights[0] & 0xff;
		int lineWidth = 0;
		int startIdx = textStart >= 0 ? textStart : 0;
		int endIdx = textEnd >= 0 ? textEnd : str.length();
		for(int idx = startIdx; idx < endIdx; idx++) {
			int ch;
			if((ch = str.charAt(idx)) > 32) {
				// Code 255 matches neither branch, so it is used as a glyph index without mapping.
				if(ch < 255) {
					if(ch == 221) {
						ch = 30;
					}
					ch = this.charMap[ch] & 0xff;
				} else if(ch > 255) {
					ch = mapSpecialChar(ch);
					ch = this.charMap[ch] & 0xff;
					if(ch > 255) {
						ch = this.charMap[0] & 0xff;
					}
				}
			} else if(ch == 32) {
				lineWidth += (frameWidths[0] & 0xff) + partData[1];
				continue;
			} else if(ch == 10) {
				if(lineWidth > textWidth) {
					textWidth = lineWidth;
				}
				lineWidth = 0;
				textHeight += lineSpacing + (frameHeights[0] & 0xff);
				continue;
			} else if(ch == 1) {
				idx++;
				continue;
			} else if(ch == 2) {
				idx++;
				ch = str.charAt(idx);
			} else {
				continue;
			}

			int glyphFrame = partData[ch << 2] & 0xff;
			lineWidth += ((frameWidths[glyphFrame] & 0xff) - partData[(ch << 2) + 1]) + partData[1];
		}
		if(lineWidth > textWidth) {
			textWidth = lineWidth;
		}
		if(textWidth > 0) {
			textWidth -= partData[1];
		}
		return textWidth;
	}

	/**
	 * Maps code points above 255 to charMap indexes, several pairs sharing one slot; unlisted
	 * codes are returned unchanged.
	 */
	private static int mapSpecialChar(int ch) {
		switch(ch) {
		case 260: case 261:
			return 87;
		case 262: case 263:
			return 90;
		case 280: case 281:
			return 88;
		case 321: case 322:
			return 93;
		case 323: case 324:
			return 94;
		case 211: case 243:
			return 70;
		case 346: case 347:
			return 89;
		case 377: case 378:
			return 91;
		case 379: case 380:
			return 92;
		case 221: return 30;
		case 268: return 18;
		case 269: return 3;
		case 270: return 19;
		case 271: return 4;
		case 282: return 21;
		case 283: return 6;
		case 286: case 287:
			return 84;
		case 304: return 86;
		case 305: return 27;
		case 327: return 23;
		case 328: return 8;
		case 350: case 351:
			return 85;
		case 352: return 26;
		case 353: return 11;
		case 356: return 27;
		case 357: return 12;
		case 366: return 29;
		case 367: return 14;
		case 381: return 31;
		case 382: return 16;
		case 253: return 15;
		case 344: return 25;
		case 345: return 10;
		default: {
			if(ch > 255) {
				System.out.println("khong vao duoc switch");
			}
		}
		}
		return ch;
	}

	/**
	 * Anchor bits follow Graphics: RIGHT or HCENTER shift x by the measured width, BOTTOM or
	 * VCENTER shift y by the height; only then is the string measured. Text is drawn 3 pixels
	 * above y.
	 */
	final void drawText(Graphics g, String str, int x, int y, int anchor) {
		y -= 3;
		if(str == null || str.length() == 0) {
			return;
		}
		if((anchor & 0x2b) != 0) {
			measureWidth(str);
			if((anchor & Graphics.RIGHT) != 0) {
				x -= textWidth;
			} else if((anchor & Graphics.HCENTER) != 0) {
				x -= textWidth >> 1;
			}
			if((anchor & Graphics.BOTTOM) != 0) {
				y -= textHeight;
			} else if((anchor & Graphics.VCENTER) != 0) {
				y -= textHeight >> 1;
			}
		}
		int penX = x;
		int penY = y;
		// A code 1 sequence changes currentFrameSet while drawing, so the caller's frame set is
		// restored afterwards.
		int savedFrameSet = this.currentFrameSet;
		int startIdx = textStart >= 0 ? textStart : 0;
		int endIdx = textEnd >= 0 ? textEnd : str.length();
		for(int idx = startIdx; idx < endIdx; idx++) {
			int ch;
			if((ch = str.charAt(idx)) > 32) {
				if(ch < 255) {
					if(ch == 221) {
						ch = 30;
					}
					ch = this.charMap[ch] & 0xff;
				} else if(ch > 255) {
					ch = mapSpecialChar(ch);
					ch = this.charMap[ch] & 0xff;
					if(ch > 255) {
						ch = this.charMap[0] & 0xff;
					}
				}
			} else if(ch == 32) {
				penX += (frameWidths[0] & 0xff) + partData[1];
				continue;
			} else if(ch == 10) {
				penX = x;
				penY += lineSpacing + (frameHeights[0] & 0xff);
				continue;
			} else if(ch == 1) {
				idx++;
				this.currentFrameSet = str.charAt(idx);
				continue;
			} else if(ch == 2) {
				idx++;
				ch = str.charAt(idx);
			} else {
				continue;
			}

			int glyphFrame = partData[ch << 2] & 0xff;
			drawPart(g, 0, ch, penX, penY, 0, 0, 0);
			penX += ((frameWidths[glyphFrame] & 0xff) - partData[(ch << 2) + 1]) + partData[1];
		}
		this.currentFrameSet = savedFrameSet;
	}

	final int drawWrappedText128(Graphics g, String str, int x, int y, int anchor) {
		return drawWrappedText(g, str, x, y, 128, anchor);
	}

	/**
	 * Breaks text at spaces and newlines into at most 50 lines, leaving their count in lineCount
	 * and their start and end offsets in lineBreaks.
	 */
	final void wrapText(String str, int maxWidth) {
		int totalWidth;
		lineCount = 0;
		if(str == null || str.length() == 0 || maxWidth <= 0) {
			return;
		}
		maxWidth -= 2;
		int totalLen = str.length();
		int[] lineEnds = new int[50];
		int lineStart = 0;
		totalWidth = 0;
		int i;
		for(i = 0; i < totalLen; i++) {
			// Each word is measured from the previous break, including its leading space. When the
			// running total passes maxWidth, that space becomes a line end and the total restarts
			// at this word's width; a word that starts a line stays on it, however wide.
			if(str.charAt(i) == ' ' || i == totalLen - 1) {
				textStart = lineStart;
				if(i == totalLen - 1) {
					textEnd = i + 1;
				} else {
					textEnd = i;
				}
				measureWidth(str);
				totalWidth += textWidth;
				if(totalWidth > maxWidth && totalWidth > textWidth) {
					lineEnds[lineCount++] = lineStart;
					totalWidth = textWidth;
				}
				lineStart = i;
			}
			// A newline always ends a line at its own index, after first splitting the line before
			// it if it no longer fits.
			if(str.charAt(i) == '\n') {
				textStart = lineStart;
				textEnd = i + 1;
				measureWidth(str);
				totalWidth += textWidth;
				if(totalWidth > maxWidth && totalWidth > textWidth) {
					lineEnds[lineCount++] = lineStart;
				}
				lineEnds[lineCount++] = i;
				lineStart = i;
				totalWidth = 0;
			}
		}
		lineEnds[lineCount++] = totalLen;
		lineBreaks = new int[lineCount << 1];
		for(i = 0; i < lineCount; i++) {
			// Line i spans from just after the previous end to its own end, so the breaking space
			// or newline is not drawn.
			lineBreaks[i << 1] = i > 0 ? (lineEnds[i - 1] + 1) : 0;
			lineBreaks[(i << 1) + 1] = lineEnds[i];
		}
		// The window is reset so later calls measure and draw whole strings.
		textStart = -1;
		textEnd = -1;
	}

	/**
	 * Wraps text with wrapText and returns the line count, or -1 for no text; with a null
	 * Graphics it only computes the lines and textHeight.
	 */
	final int drawWrappedText(Graphics g, String str, int x, int y, int maxWidth, int anchor) {
		int lineHeight;
		wrapText(str, maxWidth);
		if(lineCount == 0) {
			return -1;
		}
		textHeight = (lineHeight = (frameHeights[0] & 0xff) + lineSpacing) * lineCount;
		if(g == null) {
			return lineCount;
		}
		if((anchor & Graphics.BOTTOM) != 0) {
			y -= textHeight;
		} else if((anchor & Graphics.VCENTER) != 0) {
			y -= textHeight >> 1;
		}
		for(int i = 0; i < lineCount; i++) {
			textStart = lineBreaks[i << 1];
			textEnd = lineBreaks[(i << 1) + 1];
			// Only the horizontal anchor bits are passed on, because the vertical shift was
			// already applied to the whole block.
			drawText(g, str, x, y + lineHeight * i + 2, anchor & 0xd);
		}
		// The window is reset so later calls measure and draw whole strings.
		textStart = -1;
		textEnd = -1;
		return lineCount;
	}

	/**
	 * Reallocates the buffer only when it is missing or not 4096 long.
	 */
	public static void resetSharedBuffer(int newSize) {
		if(pixelBuffer == null || pixelBuffer.length != 4096) {
			pixelBuffer = null;
			pixelBuffer = new int[4096];
			GameUtil.collectGarbage();
		}
	}

	/**
	 * Callers bracket a batch of loading or off-screen drawing with these three: clearCache drops
	 * every pooled image, beginBatch makes sure the shared buffer is there before frames are
	 * decoded, and endBatch collects the garbage the batch left.
	 */
	static void clearCache() {
		for(int i = 0; poolSlots != null && i < poolSlots.length; i++) {
			clearPool(i);
		}
	}

	static void beginBatch() {
		resetSharedBuffer(4096);
	}

	static void endBatch() {
		GameUtil.collectGarbage();
	}

	public final int getStringWidth(String text) {
		measureWidth(text);
		return textWidth;
	}

	public final int sumRecordDurations(int startGroup, int endGroup) {
		int count = getRecordCount(0);
		int i = -1;
		if(i >= count) {
			return -1;
		}
		int sum = 0;
		for(i = 0; i < count; i++) {
			sum += getRecordDuration(0, i);
		}
		return sum;
	}

	/**
	 * Afterwards decodePixels returns null, so only frames already in imageCache can be drawn.
	 */
	public final void releasePixels() {
		colorPalette = null;
		pixelData = null;
		pixelOffsets = null;
		System.gc();
	}

	public final int[] getPaletteColors(int frameSet) {
		if(frameSet == -1) {
			frameSet = currentFrameSet;
		}
		// Returns the palette array itself, so changes to it affect this font directly.
		return colorPalette[frameSet];
	}

	/**
	 * Always leaves exactly four frame sets. Added sets get zero-filled palettes sized like set 0.
	 */
	public final void resizeFrameSets(int newSize) {
		if(4 > frameSetCount) {
			for(int i = 0; i < 4 - frameSetCount; i++) {
				colorPalette[frameSetCount + i] = new int[colorPalette[0].length];
			}
		} else if(4 < frameSetCount) {
			for(int i = 0; i < frameSetCount - 4; i++) {
				colorPalette[4 + i] = null;
			}
		}
		frameSetCount = 4;
	}

	/**
	 * Copies as many entries as both arrays hold into the palette of frameSet, or of the current
	 * set for -1. It then clears that set's cached images so they are decoded again with the new
	 * colours.
	 */
	public final void setPaletteColors(int[] newColors, int frameSet, int[] unused) {
		if(frameSet == -1) {
			frameSet = currentFrameSet;
		}
		int copyLen = Math.min(colorPalette[frameSet].length, newColors.length);
		for(int i = 0; i < copyLen; i++) {
			colorPalette[frameSet][i] = newColors[i];
		}
		if(imageCache != null && imageCache[frameSet] != null) {
			for(int i = 0; i < frameCount; i++) {
				imageCache[frameSet][i] = null;
			}
		}
		if(poolId != -1) {
			// leave the pool but keep the pool id
			int savedPoolId = poolId;
			releaseFromPool(false);
			poolId = savedPoolId;
		}
	}

	/**
	 * Must run before addToPool or clearPool. Each pool holds poolSizes[i] slots, each remembering
	 * a frame set and a frame.
	 */
	public static void initPools(int[] poolSizes) {
		poolSlots = new SpriteFont[poolSizes.length][];
		poolSlotPositions = new int[poolSizes.length][][];
		poolCursors = new int[poolSizes.length];
		for(int i = 0; i < poolSizes.length; i++) {
			poolSlots[i] = new SpriteFont[poolSizes[i]];
			poolSlotPositions[i] = new int[poolSizes[i]][];
			for(int j = 0; j < poolSizes[i]; j++) {
				poolSlotPositions[i][j] = new int[2];
			}
		}
	}

	public static void clearPool(int poolId) {
		for(int i = 0; i < poolSlots[poolId].length; i++) {
			if(poolSlots[poolId][i] != null) {
				// Evicting a slot clears the owner's cached image so it is decoded again on its
				// next draw.
				poolSlots[poolId][i].imageCache[poolSlotPositions[poolId][i][0]][poolSlotPositions[poolId][i][1]] = null;
				poolSlots[poolId][i] = null;
			}
		}
	}

	/**
	 * Claims the slot at the cursor, first clearing the image cached by its previous owner, then
	 * advances the cursor with wraparound. A pool of size 3 keeps at most the three most recently
	 * created images.
	 */
	private void addToPool(int frame, int frameSet) {
		try {
			int slotIndex = poolCursors[poolId];
			SpriteFont oldSlot = poolSlots[poolId][slotIndex];
			if(oldSlot != null) {
				oldSlot.imageCache[poolSlotPositions[poolId][slotIndex][0]][poolSlotPositions[poolId][slotIndex][1]] = null;
			}
			poolSlots[poolId][slotIndex] = this;
			poolSlotPositions[poolId][slotIndex][0] = frameSet;
			poolSlotPositions[poolId][slotIndex][1] = frame;
			poolCursors[poolId] = (poolCursors[poolId] + 1) % poolSlots[poolId].length;
		} catch(Exception ex) {
			System.out.println(new StringBuffer().append("poolModule Error: ").append(ex.getMessage()).append(" ").append(currentFrameSet).toString());
		}
	}

	public final void setPoolId(int id) {
		poolId = id;
	}

	/**
	 * Removes this font from every slot of its pool and sets poolId to -1; with releaseImages set
	 * it also clears all of its cached images.
	 */
	public final void releaseFromPool(boolean releaseImages) {
		if(poolId != -1 && poolSlots != null && poolSlots[poolId] != null) {
			for(int i = 0; i < poolSlots[poolId].length; i++) {
				if(poolSlots[poolId][i] == this) {
					poolSlots[poolId][i] = null;
				}
			}
		}
		poolId = -1;
		if(releaseImages) {
			if(frameCount == 0 || imageCache == null) {
				return;
			}
			for(int i = 0; i < imageCache.length; i++) {
				if(imageCache[i] != null) {
					for(int j = 0; j < imageCache[i].length; j++) {
						imageCache[i][j] = null;
					}
				}
			}
		}
	}
}
