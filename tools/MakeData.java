/*
 * Builds every binary and image resource the game reads, and writes each one as a file into the
 * folder named by the first argument, which main stores in dir before anything calls write. Most
 * files are containers made by blocks(): a count, cumulative end offsets, then the payloads. One
 * list of boxes can become a PNG strip through png(), a run-length coded palette sheet through
 * sheet(), and an animation whose modules sit at matching x offsets through anim(), so passing the
 * same list to both keeps art and animation aligned. Levels are lists of 16-bit records built by
 * record() and hunter(), with scripted groups serialised by level().
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

// Writes every data file the MIDlet opens into the build output: placeholder art (flat boxes) and one note.
// Run by the build: java tools/MakeData.java <output folder>
public class MakeData {
	/**
	 * Output folder; main sets it before the first write, which resolves every file name against
	 * it.
	 */
	static File dir;

	// ARGB4444 by colour index: clear, black, white, red, green, blue, yellow, brown
	static final int[] COLORS = { 0x0000, 0xF000, 0xFFFF, 0xFF00, 0xF0F0, 0xF00F, 0xFFF0, 0xF850 };

	// colour 2 of each font palette: white, yellow, red, green
	static final int[] FONT_COLORS = { 0xFFFF, 0xFFF0, 0xFF00, 0xF0F0 };

	/**
	 * Written in order as the first block of file t, so each string's position is its index; empty
	 * entries hold places so that later strings keep their indices.
	 */
	static final String[] STRINGS = { "New game", "Continue", "", "More games", "About", "Help", "Exit", "Sound",
			"Resume", "Main menu", "Restart level", "Restart the level?", "", "Easy", "Normal", "Hard", "", "", "Select",
			"", "Back", "Yes", "", "No", "Next", "", "Skip", "Open Season|a Gameloft game|for Ubisoft",
			"Boog and Elliot|are back in|the forest", "Gameloft presents", "Enable sound?", "Loading",
			"Exit the game?", "Quit to the main menu?", "You lost a life. Try again?", "Game over. Try again?",
			"Meanwhile...", "Level", "Walk with left and right.|Jump with up or fire.|Land on hunters.",
			"Swing on vines.|Press the shown key|when asked.", "Select level", "Time", "Deaths", "Hits", "Checkpoint",
			"", "Into the woods", "Elliot alone", "", "", "", "", "The forest", "The clearing", "", "", "", "", "", "",
			"", "", "", "GloftOPSS|Gameloft|VERSION|Thanks for playing", "Page one", "Page two", "Page three", "",
			"Page four", "Page five", "Operator", "Visit", "Get it", "Operator games" };

	static final String[] MESSAGES = { "Jump over the pit and the spikes!", "The gate is shut.", "The gate opens." };

	/**
	 * args[0] is required; mkdirs creates the folder and any parents, and existing files with the
	 * same names are overwritten.
	 */
	public static void main(String[] args) throws Exception {
		dir = new File(args[0]);
		dir.mkdirs();
		writeConfig();
		writeTexts();
		write("font.gli", font());
		write("logo.png", png(new int[][] { { 100, 60, 6 } }));
		write("ubi.png", png(new int[][] { { 80, 40, 5 } }));
		writeSplash();
		int[][] fire = new int[12][];
		int[][] fireAnims = new int[12][];
		for (int i = 0; i < 12; i++) {
			// Twelve 8 x 8 boxes cycle through colours 2 to 6; animation i has two entries, frame
			// i then frame (i + 1) % 12, each with 2 in the low six bits, so i = 11 gives 706 and
			// then 2.
			fire[i] = new int[] { 8, 8, 2 + i % 5 };
			fireAnims[i] = new int[] { i << 6 | 2, (i + 1) % 12 << 6 | 2 };
		}
		write("firework.anim", anim(0, fire, null, fireAnims));
		write("firework.gli", sheet(fire, 1));
		int[][] bar = { { 8, 10, 4 }, { 8, 10, 6 } };
		write("loading_bar.anim", anim(0, bar, null, new int[][] { { 0 << 6 | 1 } }));
		write("loading_bar.gli", sheet(bar, 1));
		writeModels();
		// Two tile sheets of 24 x 24 boxes, each behind a one-byte prefix; 24 is the tile size
		// that the map and records assume.
		write("l0", cat(new byte[1], sheet(new int[][] { { 24, 24, 5 }, { 24, 24, 2 } }, 1)));
		write("l1", cat(new byte[1], sheet(new int[][] { { 24, 24, 7 }, { 24, 24, 1 }, { 24, 24, 3 } }, 1)));
		writeMap();
		writeLevels();
		write("cons.bin", new byte[37 * 2]);
		byte[][] pages = new byte[7][];
		for (int i = 0; i < 7; i++) {
			// Pages 0 to 4 are 120 x 80 boxes in colours 2 to 6 and pages 5 and 6 are small yellow
			// boxes; each PNG gets a zero prefix byte.
			pages[i] = cat(new byte[1], png(new int[][] { i < 5 ? new int[] { 120, 80, 2 + i } : new int[] { 12, 24, 6 } }));
		}
		write("ad", blocks(pages));
		// one middle C of eight beats
		byte[] midi = { 0, 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 13, 0,
				(byte) 0x90, 60, 100, (byte) 0x86, 0, (byte) 0x80, 60, 64, 0, (byte) 0xFF, 0x2F, 0 };
		// The note-off delta 0x86 0 is a MIDI variable-length number, 6 * 128 = 768 ticks, or
		// eight beats at 96 ticks each. The tune is 36 bytes, so the five end offsets are 36, 36,
		// 72, 72 and 108.
		write("sou", blocks(new byte[][] { midi, {}, midi, {}, midi }));
	}

	/**
	 * Writes file c as a fixed sequence that must be read in this order: an entry count of 50,
	 * five 50-byte tables, 200 zero bytes, nine bytes, six longs, 33 shorts, then two 65-entry
	 * trig tables.
	 */
	static void writeConfig() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		o.writeByte(50);
		byte[][] tables = new byte[5][50];
		tables[0][5] = 1; // sign: message
		tables[0][6] = 1; // trigger: bit 0 plays on
		tables[1][2] = 2; // hunter
		tables[1][8] = 1; // HUD
		tables[1][45] = 4; // fireworks: assetCount + 1
		for (int i = 0; i < 50; i++) {
			tables[2][i] = (byte) (i <= 1 ? 3 : i == 2 ? 2 : 1);
		}
		for (byte[] table : tables) {
			o.write(table);
		}
		o.write(new byte[50 * 4]);
		o.write(new byte[] { 3, 2, 2, 2, 2, 0, 0, 0, 0 });
		for (long mask : new long[] { 4, 4, 4, 4, 0, 0 }) {
			o.writeLong(mask);
		}
		for (int i = 0; i < 33; i++) {
			// A falling table: i = 0 gives 14 * 160 = 2240, i = 13 gives 160, and the last 19
			// entries are 0.
			o.writeShort(i < 14 ? (14 - i) * 160 : 0);
		}
		for (int i = 0; i < 65; i++) {
			// A quarter-wave sine in 12-bit fixed point with steps of pi/128: i = 32 gives
			// round(4096 * 0.7071) = 2896 and i = 64 gives 4096.
			o.writeShort((int) Math.round(4096 * Math.sin(i * Math.PI / 128)));
		}
		for (int i = 0; i < 65; i++) {
			// The matching cosine falls from 4096 at i = 0 to 0 at i = 64, where the tiny
			// remainder rounds away.
			o.writeShort((int) Math.round(4096 * Math.cos(i * Math.PI / 128)));
		}
		write("c", bytes.toByteArray());
	}

	static void writeTexts() throws IOException {
		write("t", blocks(new byte[][] { strings(STRINGS), strings(MESSAGES) }));
	}

	static byte[] strings(String[] list) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		// A short count, then each string as writeUTF's two-byte length followed by modified UTF-8
		// bytes; writeUTF throws if one string encodes to more than 65535 bytes.
		o.writeShort(list.length);
		for (String s : list) {
			o.writeUTF(s);
		}
		return bytes.toByteArray();
	}

	// 2 styles x 126 glyphs: a space, then boxes with a clear column on the right
	static byte[] font() throws IOException {
		int[][] glyphs = new int[252][];
		for (int i = 0; i < 252; i++) {
			// Glyphs 0 and 126, the first of each style, are 4 x 9 and fully clear; every other
			// glyph is 6 x 9 in colour 2 with its last column clear.
			glyphs[i] = i % 126 == 0 ? new int[] { 4, 9, 0 } : new int[] { 6, 9, 2, 1 };
		}
		return sheet(glyphs, 4);
	}

	// animations 0-4 and 6; 1 is the intro, a box crossing the screen
	static void writeSplash() throws IOException {
		int[][] boxes = { { 240, 160, 1 }, { 48, 48, 5 }, { 48, 48, 4 } };
		int[][] frames = new int[22][];
		int[] intro = new int[20];
		for (int i = 0; i < 22; i++) {
			// Each frame has three parts. Box 0 appears twice, at y -160 and y 0, covering 240 x
			// 320 around the anchor. A 48-pixel box at y -140 moves 8 pixels per frame, from x
			// -100 at frame 0 to 52 at frame 19. Frame 20 holds box 1 and frame 21 holds box 2,
			// both at x -24.
			frames[i] = new int[] { 0, -120, -160, 0, -120, 0, i < 21 ? 1 : 2, i < 20 ? i * 8 - 100 : -24, -140 };
			if (i < 20) {
				intro[i] = i << 6 | 1;
			}
		}
		int[] menu = { 20 << 6 | 1 };
		// Seven animations: index 1 plays the 20 moving frames, index 3 shows frame 21 and the
		// rest show frame 20.
		write("splash.anim", anim(0, boxes, frames, new int[][] { menu, intro, menu, { 21 << 6 | 1 }, menu, menu, menu }));
		write("splash.gli", sheet(boxes, 1));
	}

	// slot 0 the actors and slot 1 the HUD are PNGs, slot 2 the hunter a sheet; setupSheetCaches leaves slot 0's
	// frames uncached, drawn by drawRGB, which MicroEmulator neither clips nor translates: at the screen's edge
	// it throws and the rest of the frame (HUD, messages) is lost, where drawRegion of a PNG is clipped

	static void writeModels() throws IOException {
		int[][] actors = new int[66][];
		int[][] known = { { 16, 24, 6 }, { 16, 24, 6 }, { 20, 22, 6 }, { 16, 24, 3 }, { 8, 32, 6 }, { 24, 36, 5 },
				{ 16, 20, 7 }, { 4, 4, 0 }, { 6, 24, 4 }, { 8, 8, 4 }, { 6, 6, 7 } };
		for (int i = 0; i < 66; i++) {
			// The first eleven modules have set sizes; the rest default to 2 x 2 black boxes until
			// modules 63 to 65 are replaced below.
			actors[i] = i < known.length ? known[i] : new int[] { 2, 2, 1 };
		}
		actors[63] = new int[] { 20, 20, 7 };
		actors[64] = new int[] { 12, 12, 4 };
		actors[65] = new int[] { 12, 12, 3 };
		int[][] anims = new int[37][];
		for (int i = 0; i < 37; i++) {
			// Animation i below 8 shows frame i + 1 and later ones show frame 11, a default 2 x 2
			// module; animations 0, 1, 2, 23 and 36 are overridden next.
			anims[i] = new int[] { (i < 8 ? i + 1 : 11) << 6 | 1 };
		}
		anims[0] = new int[] { 0 << 6 | 1 };
		anims[1] = new int[] { 1 << 6 | 3, 2 << 6 | 3 };
		anims[2] = new int[] { 3 << 6 | 1 };
		anims[23] = new int[] { 10 << 6 | 2, 10 << 6 | 2, 10 << 6 | 2 };
		anims[36] = new int[] { 9 << 6 | 1 };
		int[][] hud = new int[18][];
		int[][] hudFrames = new int[18][];
		for (int i = 0; i < 18; i++) {
			// HUD modules 0 and 1 are 28 x 28 in colour 6 - i, yellow then blue; module 2 is a 240
			// x 38 black bar, 3 a red square, 5 to 14 white 14 x 20 boxes, 15 yellow, 17 green,
			// and the rest 2 x 2 black.
			hud[i] = i < 2 ? new int[] { 28, 28, 6 - i } : i == 2 ? new int[] { 240, 38, 1 } : i == 3 ? new int[] { 14, 14, 3 }
					: i >= 5 && i <= 14 ? new int[] { 14, 20, 2 } : i == 15 ? new int[] { 10, 10, 6 }
					: i == 17 ? new int[] { 22, 12, 4 } : new int[] { 2, 2, 1 };
			hudFrames[i] = new int[] { i, i == 2 ? -142 : 0, 0 };
		}
		int[][] hunter = { { 20, 24, 3 } };
		// Actor and HUD art go out as PNGs behind a zero byte and the hunter as a palette sheet
		// behind a one byte; anim banks 0, 1 and 2 pair with them.
		write("ia", blocks(new byte[][] { cat(new byte[1], png(actors)), cat(new byte[1], png(hud)) }));
		write("aa", blocks(new byte[][] { anim(0, actors, null, anims), anim(1, hud, hudFrames, new int[][] { { 1 } }) }));
		write("ib", blocks(new byte[][] { cat(new byte[] { 1 }, sheet(hunter, 1)) }));
		write("ab", blocks(new byte[][] { anim(2, hunter, null, new int[][] { { 1 } }) }));
	}

	// 46 x 14 tiles: ground on rows 12-13, a gate, a pit and spikes; collision 1 solid, 2 deadly
	static void writeMap() throws IOException {
		int w = 46;
		int h = 14;
		byte[][] layers = new byte[3][w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int i = y * w + x;
				// Layer 0 marks row 3 at every seventh column starting from 2: x = 2, 9, 16 and so
				// on up to 44.
				layers[0][i] = (byte) (y == 3 && x % 7 == 2 ? 1 : 0);
				// Columns 17 and 18 are left out of rows 12 and 13, opening the pit; row 12 times
				// 24 pixels gives the ground height of 288 that records use.
				boolean ground = y >= 12 && x != 17 && x != 18;
				boolean gate = x == 11 && y >= 9 && y <= 11;
				boolean spikes = y == 11 && x == 22;
				// Layer 1 picks tile 0 for ground, 1 for the gate, 2 for spikes and 127 everywhere
				// else, including the pit.
				layers[1][i] = (byte) (ground ? 0 : gate ? 1 : spikes ? 2 : 127);
				layers[2][i] = (byte) (ground || gate ? 1 : spikes ? 2 : 0);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		o.writeByte(3);
		for (int layer = 0; layer < 3; layer++) {
			// Each layer's header is a flag byte, set only for layer 1, then width and height as
			// shorts, followed by w * h bytes row by row.
			o.writeByte(layer == 1 ? 1 : 0);
			o.writeShort(w);
			o.writeShort(h);
			o.write(layers[layer]);
		}
		write("m0", bytes.toByteArray());
	}

	// level 1 holds every actor type and script command; level 2 is Elliot's short walk to the exit
	static void writeLevels() throws IOException {
		int[][] level1 = { record(0, 12, 2, 0), record(5, 8, 5, 5, 0), record(6, 0, 8, 6, 0), record(6, 0, 14, 6, 1),
				record(7, 8, 26, 7), hunter(30), record(3, 8, 35, 3), hunter(37), record(4, 8, 44, 4),
				record(8, 0, 40, 0), record(13, 0, 40, 0), record(24, 0, 40, 0), record(33, 0, 40, 0),
				record(45, 0, 40, 0) };
		level1[4][3] = 248; // the vine's end hangs above the ground, 90 pixels below its pivot
		// Group entries are { member, step, command, a, b, c }: record 2 gets eleven entries and
		// record 0 gets three, and level() writes them member by member.
		int[][] scene = { { 2, 0, 2, 1, 0, 0 }, { 2, 8, 3, 1, 11, 9 }, { 2, 8, 3, 1, 11, 10 },
				{ 2, 8, 3, 1, 11, 11 }, { 2, 8, 3, 2, 11, 9 }, { 2, 8, 3, 2, 11, 10 }, { 2, 8, 3, 2, 11, 11 },
				{ 2, 12, 2, 2, 0, 0 }, { 2, 20, 4, -1, 1, 0 }, { 2, 30, 4, 1, 0, 0 }, { 2, 34, 2, -1, 0, 0 },
				{ 0, 2, 1, 1, 0, 0 }, { 0, 2, 0, 228, 288, 6 }, { 0, 10, 1, 0, 0, 0 } };
		int[][] playOn = { { 3, 2, 5, 0, 2, 0 }, { 3, 17, 5, 1, 32, 0 }, { 3, 32, 5, 2, 256, 0 },
				{ 3, 47, 5, -1, 0, 0 } };
		// Level 1 has two groups with lengths 36 and 50; level 2 has a message byte of -1, written
		// as 0xFF, no groups and an empty length array.
		byte[] one = level(1, level1, new int[][][] { scene, playOn }, new int[] { 36, 50 });
		byte[] two = level(-1, new int[][] { record(1, 12, 2, 0), record(4, 8, 6, 4) }, new int[0][][], new int[0]);
		write("s", blocks(new byte[][] { one, two }));
	}

	// walks a box of three tiles from the tile column on, starting at its right end
	static int[] hunter(int column) {
		int[] r = record(2, 8, column, 0);
		// x is the centre of the third tile, (column + 2) * 24 + 12, and the box spans three
		// tiles: column 30 gives x 780 and a box from 720 to 792.
		r[2] = column * 24 + 60;
		r[5] = column * 24;
		r[7] = column * 24 + 72;
		return r;
	}

	// type, flags, tile column, animation, params; feet on the ground (y 288), spawn box 48 x 48 around
	static int[] record(int type, int flags, int column, int anim, int... params) {
		// x is the centre of the tile: column 2 gives 60, and the spawn box runs from x 36 to 84
		// and from y 240 to 288.
		int x = column * 24 + 12;
		int[] r = new int[9 + params.length];
		int[] head = { type, flags, x, 288, anim, x - 24, 240, x + 24, 288 };
		System.arraycopy(head, 0, r, 0, 9);
		System.arraycopy(params, 0, r, 9, params.length);
		return r;
	}

	// a group's entries: member record, step, command, a, b, c
	static byte[] level(int messageBlock, int[][] records, int[][][] groups, int[] lengths) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(data);
		for (int[] r : records) {
			for (int v : r) {
				// Every record value goes out as a 16-bit short, so values outside -32768 to 65535
				// lose their high bits.
				d.writeShort(v);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		o.writeShort(0);
		o.writeShort(0);
		o.writeByte(messageBlock);
		o.writeShort(records.length);
		// The byte length of the record data comes before it, because records carry different
		// numbers of params and the record count alone does not give the size.
		o.writeInt(data.size());
		o.write(data.toByteArray());
		o.writeByte(groups.length);
		for (int g = 0; g < groups.length; g++) {
			o.writeShort(lengths[g]);
			int[] members = new int[groups[g].length];
			int count = 0;
			for (int[] e : groups[g]) {
				boolean seen = false;
				for (int m = 0; m < count; m++) {
					// Collects the distinct member records in order of first appearance, using a
					// quadratic scan.
					seen |= members[m] == e[0];
				}
				if (!seen) {
					members[count++] = e[0];
				}
			}
			o.writeByte(count);
			for (int m = 0; m < count; m++) {
				o.writeShort(members[m]);
				int entries = 0;
				for (int[] e : groups[g]) {
					entries += e[0] == members[m] ? 1 : 0;
				}
				// The entry count as a byte, then that member's entries in their original order:
				// step and command as bytes, a, b and c as shorts.
				o.writeByte(entries);
				for (int[] e : groups[g]) {
					if (e[0] == members[m]) {
						o.writeByte(e[1]);
						o.writeByte(e[2]);
						o.writeShort(e[3]);
						o.writeShort(e[4]);
						o.writeShort(e[5]);
					}
				}
			}
		}
		return bytes.toByteArray();
	}

	// as readOffsets() reads them: a count, the end offset of each block, the blocks
	static byte[] blocks(byte[][] list) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		o.writeShort(list.length);
		int end = 0;
		for (byte[] b : list) {
			// Offsets are cumulative ends, so an empty block repeats the previous end: lengths 36,
			// 0 and 36 give 36, 36 and 72.
			o.writeInt(end += b.length);
		}
		for (byte[] b : list) {
			o.write(b);
		}
		return bytes.toByteArray();
	}

	// a palette sheet of boxes { width, height, colour[, clear columns on the right] }, run-length coded
	static byte[] sheet(int[][] boxes, int palettes) throws IOException {
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		int[] lengths = new int[boxes.length];
		for (int f = 0; f < boxes.length; f++) {
			int[] b = boxes[f];
			int start = pixels.size();
			int n = b[0] * b[1];
			for (int i = 0; i < n;) {
				int color = colorAt(b, i);
				int run = 1;
				while (run < 32 && i + run < n && colorAt(b, i + run) == color) {
					run++;
				}
				// One byte per run holds the colour in the low three bits and run - 1 in the upper
				// five, so runs cap at 32; a 240 x 160 box of colour 1 becomes 1200 bytes of 249.
				pixels.write((run - 1) << 3 | color);
				i += run;
			}
			lengths[f] = pixels.size() - start;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		// The header in this order: a flags int, a byte 3, the coded pixel length, the palette
		// count and 8 colours per palette.
		o.writeInt(524288 | 2097152);
		o.writeByte(3);
		o.writeInt(pixels.size());
		o.writeByte(palettes);
		o.writeByte(8);
		for (int p = 0; p < palettes; p++) {
			for (int c = 0; c < 8; c++) {
				// Colour 2 of palette p comes from FONT_COLORS, so palettes must be at most 4.
				o.writeShort(c == 2 ? FONT_COLORS[p] : COLORS[c]);
			}
		}
		o.write(pixels.toByteArray());
		o.writeShort(boxes.length);
		for (int[] b : boxes) {
			// Widths and heights go out as single bytes, so each must be at most 255; 240 still
			// fits.
			o.writeByte(b[0]);
			o.writeByte(b[1]);
		}
		for (int length : lengths) {
			o.writeShort(length);
		}
		return bytes.toByteArray();
	}

	static int colorAt(int[] box, int i) {
		// Pixel i falls in column i % width; when a clear-column count is given, the last box[3]
		// columns are colour 0, so width 6 with 1 clear column makes column 5 clear.
		return box.length > 3 && i % box[0] >= box[0] - box[3] ? 0 : box[2];
	}

	// modules side by side; frames of { module, x, y } parts (null: module i standing on its feet); animations of entries
	static byte[] anim(int bank, int[][] boxes, int[][] frames, int[][] anims) throws IOException {
		if (frames == null) {
			frames = new int[boxes.length][];
			for (int i = 0; i < boxes.length; i++) {
				// The default frame anchors each module at its bottom centre: a 16 x 24 box is
				// drawn at -8, -24.
				frames[i] = new int[] { i, -boxes[i][0] / 2, -boxes[i][1] };
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		o.writeByte(1);
		o.writeShort(bank);
		o.writeShort(boxes.length);
		int x = 0;
		for (int[] b : boxes) {
			// Modules sit side by side at the running x, matching png()'s layout: boxes 240, 48
			// and 48 wide start at 0, 240 and 288.
			o.writeShort(x);
			o.writeShort(0);
			o.writeShort(b[0]);
			o.writeShort(b[1]);
			x += b[0];
		}
		o.writeShort(frames.length);
		o.write(new byte[frames.length * 2]);
		int parts = 0;
		for (int[] f : frames) {
			parts += f.length / 3;
		}
		o.writeShort(parts);
		for (int[] f : frames) {
			for (int p = 0; p < f.length; p += 3) {
				o.writeByte(f[p]);
				// The second part byte holds the module's bits above 8, shifted up by 6; writeByte
				// keeps only the low byte, so modules below 256 give 0 and module 300 gives 64.
				o.writeByte(f[p] >> 8 << 6);
				o.writeShort(f[p + 1]);
				o.writeShort(f[p + 2]);
			}
		}
		for (int[] f : frames) {
			o.writeByte(f.length / 3);
		}
		o.writeShort(0);
		o.writeShort(0);
		o.writeShort(anims.length);
		for (int[] a : anims) {
			o.writeByte(a.length);
			for (int entry : a) {
				o.writeShort(entry);
			}
			o.writeByte(0);
		}
		o.writeByte(0);
		return bytes.toByteArray();
	}

	// the boxes side by side in one PNG, as an anim's modules place them
	static byte[] png(int[][] boxes) throws IOException {
		int width = 0;
		int height = 0;
		for (int[] b : boxes) {
			width += b[0];
			height = Math.max(height, b[1]);
		}
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		int x = 0;
		for (int[] b : boxes) {
			int c = COLORS[b[2]];
			// Expands each 4-bit channel of ARGB4444 to 8 bits by multiplying by 0x11: yellow
			// 0xFFF0 becomes 0xFFFFFF00.
			int argb = (c >> 12 & 15) * 0x11000000 | (c >> 8 & 15) * 0x110000 | (c >> 4 & 15) * 0x1100 | (c & 15) * 0x11;
			for (int i = 0; i < b[0] * b[1]; i++) {
				// Pixels below a shorter box are never set and stay fully transparent, since a new
				// image's pixels start at zero.
				image.setRGB(x + i % b[0], i / b[0], argb);
			}
			x += b[0];
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	static byte[] cat(byte[] a, byte[] b) {
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	static void write(String name, byte[] data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			out.write(data);
		}
	}
}
