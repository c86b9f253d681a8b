/*
 * Reads one animated sprite description from GameMain's input stream and draws its frames as lists
 * of parts. read must run first: it fills source rectangles, per-frame part records and a table of
 * frame start offsets, and useShortCoords switches the rectangles and records between 8-bit and
 * 16-bit fields. drawSequence picks the bank's SpriteSheet or Image array, sets a clip, and places
 * each part of one frame relative to a base point, optionally mirrored. The static clip bounds are
 * shared by every instance and are used only for the next draw after clipDirty is set.
 */
import javax.microedition.lcdui.Image;

public final class SpriteData {
	boolean useShortCoords = false;

	public int bankIndex = -1;

	public byte[] coordBytes;

	public short[] coordShorts;

	public byte[] frameTable;

	public short[] frameStart;

	public byte[] frameLength;

	public byte[] partData;

	public byte[] partOffsets;

	public byte[] partSizes;

	public short[] partCoordsA;

	public short[] partCoordsB;

	public byte[] partCounts;

	public short[][] partIndices;

	public byte[] partFlags;

	public short[] extraData;

	/**
	 * The reads must follow the stream's field order exactly, and any exception from GameMain
	 * propagates to the caller.
	 */
	public final void read() throws Exception {
		useShortCoords = GameMain.readByte() == 1;
		bankIndex = GameMain.readShort();
		short coordGroups = GameMain.readShort();
		if (useShortCoords) {
			// Each rectangle is a group of four values, x, y, width and height, as drawSequence
			// reads them.
			int count = coordGroups * 4;
			coordShorts = new short[count];
			for (int idx = 0; idx < count; idx++) {
				coordShorts[idx] = GameMain.readShort();
			}
		} else {
			coordBytes = new byte[coordGroups * 4];
			GameMain.readFully(coordBytes);
		}
		int seq;
		short sequenceCount = GameMain.readShort();
		frameTable = new byte[sequenceCount * 2];
		GameMain.readFully(frameTable);
		// The count is masked, so it is read as unsigned, allowing up to 65535 part records.
		int dataCount = GameMain.readShort() & 65535;
		if (useShortCoords) {
			// A part record is 6 bytes in short mode (index byte, index/flag byte, 16-bit dx,
			// 16-bit dy) and 4 bytes otherwise (index byte, index/flag byte, signed 8-bit dx and
			// dy).
			partData = new byte[dataCount * 6];
		} else {
			partData = new byte[dataCount << 2];
		}
		frameLength = new byte[sequenceCount];
		frameStart = new short[sequenceCount];
		GameMain.readFully(partData);
		GameMain.readFully(frameLength);
		if (sequenceCount > 0) {
			frameStart[0] = 0;
		}
		// frameStart is a running sum of the unsigned lengths and counts records, not bytes. For
		// example, lengths 3, 5, 2 give starts 0, 3, 8.
		for (seq = 0; seq < sequenceCount - 1; seq++) {
			frameStart[seq + 1] = frameStart[seq];
			frameStart[seq + 1] += frameLength[seq] & 255;
		}
		if (useShortCoords) {
			short coordsACount = GameMain.readShort();
			int coordsALen = coordsACount * 4;
			partCoordsA = new short[coordsALen];
			for (int idx = 0; idx < coordsALen; idx++) {
				partCoordsA[idx] = GameMain.readShort();
			}
			short coordsBCount = GameMain.readShort();
			int coordsBLen = coordsBCount * 4;
			partCoordsB = new short[coordsBLen * 4];
			for (int idx = 0; idx < coordsBLen; idx++) {
				partCoordsB[idx] = GameMain.readShort();
			}
		} else {
			partOffsets = new byte[GameMain.readShort() * 4];
			GameMain.readFully(partOffsets);
			partSizes = new byte[GameMain.readShort() * 4];
			GameMain.readFully(partSizes);
		}
		short partCount = GameMain.readShort();
		partCounts = new byte[partCount];
		partIndices = new short[partCount][];
		partFlags = new byte[partCount];
		for (int part = 0; part < partCount; part++) {
			int indexCount = GameMain.readByte() & 255;
			partCounts[part] = (byte) indexCount;
			partIndices[part] = new short[indexCount];
			for (int idx = 0; idx < indexCount; idx++) {
				partIndices[part][idx] = GameMain.readShort();
			}
			partFlags[part] = GameMain.readByte();
		}
		byte extraCount = GameMain.readByte();
		extraData = new short[extraCount * 4];
		for (int idx = 0; idx < extraCount * 4; idx++) {
			extraData[idx] = GameMain.readShort();
		}
		// clipDirty is static, so finishing a read cancels a pending one-shot clip for every
		// instance.
		clipDirty = false;
	}

	public final void drawSequence(int animIndex, int frameIndex, int baseX, int baseY, boolean flip) {
		if (animIndex < 0 || animIndex > 255) {
			return;
		}
		SpriteSheet sheet = GameMain.sheets[bankIndex];
		Image[] images = GameMain.images[bankIndex];
		Image image = null;
		int clipX;
		int clipY;
		int clipW;
		int clipH;
		// A pending clip is clamped to the 240x320 screen and used once. The bounds are then reset
		// to unbounded, so the next draw falls back to the default 240x282 area. For example,
		// clipMinX -10 and clipMaxX 100 give x 0 and width 100.
		if (clipDirty) {
			clipX = 0 > clipMinX ? 0 : clipMinX;
			clipY = 0 > clipMinY ? 0 : clipMinY;
			int maxX = 240 < clipMaxX ? 240 : clipMaxX;
			int maxY = 320 < clipMaxY ? 320 : clipMaxY;
			clipW = maxX - clipX;
			clipH = maxY - clipY;
			clipMinX = Integer.MIN_VALUE;
			clipMinY = Integer.MIN_VALUE;
			clipMaxX = Integer.MAX_VALUE;
			clipMaxY = Integer.MAX_VALUE;
			clipDirty = false;
		} else {
			clipX = 0;
			clipY = 0;
			clipW = 240;
			clipH = 282;
		}
		GameMain.paintGraphics.setClip(clipX, clipY, clipW, clipH);
		// With a SpriteSheet, animIndex selects a palette. Otherwise it selects an image, and an
		// out-of-range index leaves image null.
		if (sheet != null) {
			sheet.selectPalette(animIndex);
		} else if (animIndex < images.length && animIndex >= 0) {
			image = images[animIndex];
		}
		byte[] data = partData;
		int step;
		int start;
		int end;
		// Converts record positions to byte positions. For example, frameStart 3 with length 5 in
		// byte mode gives bytes 12 up to 32.
		if (useShortCoords) {
			step = 6;
			start = frameStart[frameIndex] * 6;
			end = start + (frameLength[frameIndex] & 255) * 6;
		} else {
			step = 4;
			start = frameStart[frameIndex] << 2;
			end = start + ((frameLength[frameIndex] & 255) << 2);
		}
		for (int pi = start; pi < end; pi += step) {
			// The rectangle index has 10 bits: the low 8 come from the first byte and the top 2
			// from bits 6-7 of the second. For example, bytes 0x05 and 0x41 give index 261,
			// coordIdx 1044 and flags 1.
			int coordIdx = ((data[pi] & 255) | ((data[pi + 1] & 192) << 2)) << 2;
			// The low six bits act as the drawRegion transform; bit 1 mirrors horizontally and bit
			// 0 as handled below.
			int flags = data[pi + 1] & 63;
			int srcX;
			int srcY;
			int srcW;
			int srcH;
			if (useShortCoords) {
				srcX = coordShorts[coordIdx] & 65535;
				srcY = coordShorts[coordIdx + 1] & 65535;
				srcW = coordShorts[coordIdx + 2] & 65535;
				srcH = coordShorts[coordIdx + 3] & 65535;
			} else {
				srcX = coordBytes[coordIdx] & 255;
				srcY = coordBytes[coordIdx + 1] & 255;
				srcW = coordBytes[coordIdx + 2] & 255;
				srcH = coordBytes[coordIdx + 3] & 255;
			}
			int dx;
			// Flipping mirrors the part's offset around baseX and toggles bit 1, so the part image
			// itself is mirrored too.
			if (flip) {
				if (useShortCoords) {
					// In short mode the offset is a big-endian signed 16-bit value; only the first
					// byte keeps its sign.
					dx = baseX - ((data[pi + 2] << 8) | (data[pi + 3] & 255));
				} else {
					dx = baseX - data[pi + 2];
				}
				flags ^= 2;
			} else if (useShortCoords) {
				dx = baseX + ((data[pi + 2] << 8) | (data[pi + 3] & 255));
			} else {
				dx = baseX + data[pi + 2];
			}
			int dy;
			if (useShortCoords) {
				dy = baseY + ((data[pi + 4] << 8) | (data[pi + 5] & 255));
			} else {
				dy = baseY + data[pi + 3];
			}
			// With anchor 20 (top-left), a mirrored part's offset marks its far edge, so the
			// position moves back by the width, or by the height for bit 0.
			if ((flags & 2) != 0) {
				dx -= srcW;
			}
			if ((flags & 1) != 0) {
				dy -= srcH;
			}
			// Parts lying wholly outside the 240x320 screen are skipped.
			if (dx + srcW > 0 && dx < 240 && dy + srcH > 0 && dy < 320) {
				if (sheet != null) {
					// The sheet frame number is the rectangle index, so srcX..srcH are used only
					// on the Image path.
					sheet.drawFrame(GameMain.paintGraphics, coordIdx >> 2, dx, dy, flags, 20);
				} else {
					GameMain.paintGraphics.drawRegion(image, srcX, srcY, srcW, srcH, flags, dx, dy, 20);
				}
			}
		}
	}

	/**
	 * Shared by all instances. The bounds apply only while clipDirty is true.
	 */
	static boolean clipDirty;

	static int clipMaxY = Integer.MAX_VALUE;

	static int clipMinX = Integer.MIN_VALUE;

	static int clipMaxX = Integer.MAX_VALUE;

	static int clipMinY = Integer.MIN_VALUE;
}
