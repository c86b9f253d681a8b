/*
 * Decodes palette-indexed images from GameMain's stream and draws them as RGB pixels. load reads
 * flags, a header with 4-bit ARGB palettes and packed pixel data, then frame sizes and offsets.
 * drawFrame sets the static curWidth/curHeight, decodes with the current palette, and either draws
 * at once or stores the result in one of five static cache slots shared by all sheets. For a slot,
 * setCacheSlot must be called on every sheet before initCache, because initCache sizes its arrays
 * from the totals those calls accumulate. preloadFrames fills the cache by calling drawFrame with
 * no Graphics.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	byte[] pixelData;

	/**
	 * Start position in pixelData of each frame.
	 */
	int[] frameOffsets;

	int[][] palettes;

	int flags;

	int fixedWidth;

	int fixedHeight;

	int pixelDataLength;

	int bitShift;

	int indexMask;

	int frameCount;

	byte[] frameSizeData;

	/**
	 * Starts at -1 so that selectPalette(0) in load takes effect.
	 */
	int paletteIndex = -1;

	/**
	 * Set by loadFrameSize and read by drawPixels, so the two must run in that order for the same
	 * frame.
	 */
	static int curWidth;

	static int curHeight;

	int frameBase;

	int cacheBase;

	int cacheSlot;

	static int cacheMisses;

	/**
	 * Shared scratch output for transformed pixels. Its length is also the size limit below which
	 * decodeFrame reuses rowBuffer.
	 */
	private static int[] decodeBuffer = new int[20000];

	/**
	 * Only slot 4 keeps raw int pixels; the other slots keep Images.
	 */
	static boolean[] useIntCache = new boolean[] { false, false, false, false, true };

	static int[][][] intCache = new int[5][][];

	static int[][][] transformCache = new int[5][][];

	static Image[][] imageCache = new Image[5][];

	/**
	 * Ring of cache keys held by each slot, where -1 marks an empty entry.
	 */
	static short[][] slotIndex = new short[5][];

	static int[] cacheUsed = new int[5];

	static int[] cacheCapacity = new int[5];

	/**
	 * Ring position to evict next. It moves downward and wraps to capacity minus one.
	 */
	static int[] cacheNext = new int[5];

	private static int[] rowBuffer = new int[20000];

	private void releaseData() {
		pixelData = null;
		palettes = null;
		frameOffsets = null;
	}

	/**
	 * Bit 1 of transform reverses each row, bit 0 reverses each column, and both together reverse
	 * the whole array. Flag 0x40000000 asks for a fresh array that the caller may keep; otherwise
	 * the output is decodeBuffer, which the next call overwrites. With no flip bits, pixels is
	 * drawn as is and null is returned.
	 */
	private static int[] drawPixels(Graphics g, int[] pixels, int x, int y, int transform) {
		int[] out = null;
		if ((transform & 0x40000000) != 0) {
			out = new int[curWidth * curHeight];
		} else if ((transform & 3) != 0) {
			out = decodeBuffer;
		}
		if ((transform & 3) == 3) {
			int dst = 0;
			for (int s = curWidth * curHeight - 1; s >= 0; s--) {
				out[dst++] = pixels[s];
			}
		} else {
			if ((transform & 2) != 0) {
				int rowStart = -1;
				int rowEnd = curWidth;
				int rowsLeft = curHeight;
				while (--rowsLeft >= 0) {
					int left = rowStart;
					int right = rowEnd;
					// Swaps pixels inward from both ends of a row. For width 5 the pairs are
					// (0,4), (1,3) and (2,2), so the middle pixel is copied onto itself.
					while (++left <= --right) {
						out[left] = pixels[right];
						out[right] = pixels[left];
					}
					rowStart += curWidth;
					rowEnd += curWidth;
				}
			}
			if ((transform & 1) != 0) {
				int col = 0;
				int bottom = curWidth * curHeight - curWidth;
				int colsLeft = curWidth;
				while (--colsLeft >= 0) {
					int top = col++;
					int bot = bottom++;
					while (top <= bot) {
						out[top] = pixels[bot];
						out[bot] = pixels[top];
						top += curWidth;
						bot -= curWidth;
					}
				}
			}
		}
		g.drawRGB((transform & 3) == 0 ? pixels : out, 0, curWidth, x, y + g.getTranslateY(), curWidth, curHeight, true);
		return out;
	}

	/**
	 * With a null Graphics the method only decodes and caches, which is how preloadFiltered uses
	 * it.
	 */
	public final void drawFrame(Graphics g, int frame, int x, int y, int transform, int anchor) {
		loadFrameSize(frame);
		if (curWidth == 0 || curHeight == 0) {
			return;
		}
		// With no cache slot, each draw decodes again into a shared buffer.
		if (cacheSlot == -1) {
			if (g != null) {
				int[] pixels = decodeFrame(frame, curWidth * curHeight);
				drawPixels(g, pixels, x, y, transform);
			}
			return;
		}
		// The cache key is frame plus the palette's offset plus this sheet's base in the slot. For
		// example, 10 frames, palette 2, frame 3 and base 40 give key 63.
		int baseIndex = frame + frameBase;
		int cacheKey = baseIndex + cacheBase;
		if ((useIntCache[cacheSlot] && intCache[cacheSlot][cacheKey] == null)
				|| (!useIntCache[cacheSlot] && imageCache[cacheSlot][cacheKey] == null)) {
			cacheMisses++;
			int[] pixels = null;
			// on failure, retry; every pass evicts one more cached frame
			while (true) {
				try {
					int slotPos = cacheNext[cacheSlot];
					short old;
					if ((old = slotIndex[cacheSlot][slotPos]) >= 0) {
						if (useIntCache[cacheSlot]) {
							intCache[cacheSlot][old] = null;
							transformCache[cacheSlot][old] = null;
						} else {
							imageCache[cacheSlot][old] = null;
						}
					}
					slotIndex[cacheSlot][slotPos] = (short) cacheKey;
					cacheNext[cacheSlot]--;
					if (cacheNext[cacheSlot] < 0) {
						cacheNext[cacheSlot] = cacheCapacity[cacheSlot] - 1;
					}
					if (pixels == null) {
						pixels = decodeFrame(frame, curWidth * curHeight);
					}
					if (useIntCache[cacheSlot]) {
						intCache[cacheSlot][cacheKey] = pixels;
					} else {
						imageCache[cacheSlot][cacheKey] = Image.createRGBImage(pixels, curWidth, curHeight, true);
					}
					break;
				} catch (Throwable t) {
				}
			}
		}
		if (g != null) {
			if (useIntCache[cacheSlot]) {
				// For a row-mirrored int-cached frame, the first draw builds and keeps a mirrored
				// copy, and later draws reuse it with no transform.
				if ((transform & 3) == 2) {
					if (transformCache[cacheSlot][cacheKey] == null) {
						transformCache[cacheSlot][cacheKey] = drawPixels(g, intCache[cacheSlot][cacheKey], x, y,
								transform | 0x40000000);
						return;
					}
					drawPixels(g, transformCache[cacheSlot][cacheKey], x, y, 0);
					return;
				}
				drawPixels(g, intCache[cacheSlot][cacheKey], x, y, transform);
				return;
			}
			// On the Image path, drawRegion applies the transform and anchor itself.
			g.drawRegion(imageCache[cacheSlot][cacheKey], 0, 0, curWidth, curHeight, transform, x, y, anchor);
		}
	}

	/**
	 * Flag 1024 means every frame has the fixed size; otherwise each frame has two size bytes.
	 */
	private void loadFrameSize(int frame) {
		if ((flags & 1024) != 0) {
			curWidth = fixedWidth;
			curHeight = fixedHeight;
			return;
		}
		int offset = frame << 1;
		curWidth = frameSizeData[offset] & 255;
		curHeight = frameSizeData[offset + 1] & 255;
	}

	/**
	 * Exceptions are caught and ignored, so a short stream leaves the sheet with whatever fields
	 * had been filled.
	 */
	public final void load() {
		int offset;
		try {
			flags = GameMain.readInt();
			readHeader();
			if ((flags & 524288) != 0) {
				frameCount = GameMain.readShort();
				frameSizeData = new byte[frameCount * 2];
				GameMain.readFully(frameSizeData);
			}
			frameOffsets = new int[frameCount];
			offset = 0;
			for (int frame = 0; frame < frameCount; frame++) {
				frameOffsets[frame] = offset;
				// Offsets are a running sum of frame lengths: width×height for fixed-size frames,
				// otherwise one-byte lengths, or two-byte lengths when flag 2097152 is set. For
				// example, lengths 4 and 6 give offsets 0 and 4.
				if ((flags & 1024) != 0) {
					offset += fixedWidth * fixedHeight;
				} else if (0 == (flags & 2097152)) {
					offset += GameMain.readByte() & 255;
				} else {
					offset += GameMain.readShort() & 65535;
				}
			}
			selectPalette(0);
		} catch (Exception e) {

		}
		System.gc();
	}

	/**
	 * Output goes to a fresh array when the frame exceeds decodeBuffer or will be kept in an int
	 * cache. Otherwise it goes to rowBuffer, which the next decode overwrites.
	 */
	private int[] decodeFrame(int frameIndex, int count) {
		int pos = 0;
		int[] out;
		if (count > decodeBuffer.length) {
			out = new int[count];
		} else if (cacheSlot >= 0 && useIntCache[cacheSlot]) {
			out = new int[count];
		} else {
			out = rowBuffer;
		}
		int[] palette = palettes[paletteIndex];
		int offset = frameOffsets[frameIndex];
		// Fixed-size frames store one palette index per pixel, with no runs.
		if ((flags & 1024) != 0) {
			pos--;
			offset--;
			while (++pos < count) {
				int idx = pixelData[++offset] & 255;
				out[pos] = palette[idx];
			}
		} else {
			// run-length data: high bits hold the run length, low bits the palette index
			while (pos < count) {
				// With bitShift 4, the byte 0x35 gives a run of 4 pixels of palette colour 5.
				int run = ((pixelData[offset] & 255) >> bitShift) + 1;
				int color = palette[pixelData[offset++] & indexMask];
				while (--run >= 0) {
					out[pos++] = color;
				}
			}
		}
		return out;
	}

	private void readHeader() {
		try {
			if ((flags & 1024) != 0) {
				fixedWidth = GameMain.readByte() & 255;
				fixedHeight = GameMain.readByte() & 255;
				frameCount = GameMain.readShort();
			} else {
				bitShift = GameMain.readByte() & 255;
				// Keeps the low bitShift bits; for example, bitShift 4 gives mask 15.
				indexMask = 255 >> (8 - bitShift);
			}
			pixelDataLength = GameMain.readInt();
			byte paletteCount = GameMain.readByte();
			int colorCount = GameMain.readByte() & 255;
			palettes = new int[paletteCount][];
			for (int pal = 0; pal < paletteCount; pal++) {
				palettes[pal] = new int[colorCount];
				for (int color = 0; color < colorCount; color++) {
					// Read as unsigned 16 bits; for example, 0xF80C becomes 0xFF8800CC.
					int packed = GameMain.readShort() & 65535;
					// expand 4-bit ARGB channels to 8 bits each
					palettes[pal][color] = ((packed & 0xf000) >>> 12) * 285212672 & ~0xffffff
							| ((packed & 0xf00) >>> 8) * 1114112 & 0xff0000 | ((packed & 0xf0) >>> 4) * 4352 & 0xff00
							| (packed & 0xf) * 17;
				}
			}
			pixelData = new byte[pixelDataLength];
			GameMain.readFully(pixelData);
		} catch (Exception e) {

		}
		System.gc();
	}

	/**
	 * Returns whether the palette changed. frameBase gives each palette its own range of cache
	 * keys.
	 */
	public final boolean selectPalette(int index) {
		if (paletteIndex == index) {
			return false;
		}
		paletteIndex = index;
		frameBase = frameCount * paletteIndex;
		return true;
	}

	/**
	 * Empties every cached frame, marks all ring entries -1 and restarts the ring. With reset, it
	 * also drops the arrays and zeroes the counts so the slot can be reserved again.
	 */
	public static void clearCache(int slot, boolean reset) {
		if (imageCache[slot] != null) {
			for (int idx = 0; idx < imageCache[slot].length; idx++) {
				imageCache[slot][idx] = null;
			}
		}
		if (intCache[slot] != null) {
			for (int idx = 0; idx < intCache[slot].length; idx++) {
				intCache[slot][idx] = null;
			}
		}
		if (transformCache[slot] != null) {
			for (int idx = 0; idx < transformCache[slot].length; idx++) {
				transformCache[slot][idx] = null;
			}
		}
		if (slotIndex[slot] != null) {
			for (int idx = 0; idx < slotIndex[slot].length; idx++) {
				slotIndex[slot][idx] = -1;
			}
		}
		cacheNext[slot] = cacheCapacity[slot] - 1;
		if (reset) {
			imageCache[slot] = null;
			intCache[slot] = null;
			transformCache[slot] = null;
			slotIndex[slot] = null;
			cacheUsed[slot] = 0;
			cacheCapacity[slot] = 0;
		}
	}

	/**
	 * A positive capacity replaces the total accumulated by setCacheSlot. Otherwise the ring holds
	 * one entry per reserved frame, and eviction starts once it is full.
	 */
	public static void initCache(int slot, int capacity) {
		if (capacity > 0) {
			cacheCapacity[slot] = capacity;
		}
		slotIndex[slot] = new short[cacheCapacity[slot]];
		imageCache[slot] = new Image[cacheUsed[slot]];
		intCache[slot] = new int[cacheUsed[slot]][];
		transformCache[slot] = new int[cacheUsed[slot]][];
		clearCache(slot, false);
	}

	/**
	 * Reserves palettes×frames keys at the end of the slot, so palettes must already be loaded. -1
	 * turns caching off.
	 */
	public final void setCacheSlot(int slot) {
		cacheSlot = slot;
		if (cacheSlot != -1) {
			cacheBase = cacheUsed[cacheSlot];
			int frameTotal = palettes.length * frameCount;
			cacheUsed[cacheSlot] += frameTotal;
			cacheCapacity[cacheSlot] += frameTotal;
		}
	}

	public final void preloadFrames(boolean release, int slot) {
		preloadFiltered(release, slot, null);
	}

	/**
	 * filter holds one bit per frame, eight per byte, lowest bit first. slot is compared with the
	 * palette index, and a negative value means every palette.
	 */
	private void preloadFiltered(boolean release, int slot, byte[] filter) {
		for (int pal = 0; pal < palettes.length; pal++) {
			if (slot < 0 || slot == pal) {
				selectPalette(pal);
				int byteIndex = 0;
				int bitIndex = 0;
				for (int frame = 0; frame < frameCount; frame++) {
					if (filter == null || (filter[byteIndex] & 1 << bitIndex) != 0) {
						drawFrame(null, frame, 0, 0, 0, 0);
					}
					if (++bitIndex >= 8) {
						byteIndex++;
						bitIndex = 0;
					}
				}
			}
		}
		if (release) {
			releaseData();
		}
	}
}
