/**
 * Builds a random colour trail. The constructor leaves finished true, so step does nothing until
 * init. init seeds each RGB channel in 128..255 and resets cursor. Each step call then appends
 * rows to samples by a random walk: every channel moves by -32..+31, and a move that would leave
 * 0..255 is dropped. The number of rows written per call grows with cursor, about one more for
 * every 16 rows already written, and row 0 is never written by step. Once the rows are full, each
 * call adds one to cursor, so finished turns true margin calls later. randomBelow takes the low 12
 * bits of GameMain.rng modulo bound and returns 0 for bound 0.
 */
public final class NoiseGenerator {
	int amplitude;

	int particleCount;

	int stepCount;

	boolean finished;

	int variant;

	private int[] offsets;

	private int[] velocities;

	private int baseR;

	private int baseG;

	private int baseB;

	private int cursor;

	byte[][] samples;

	int margin = 6;

	static int randomBelow(int bound) {
		if (bound == 0) {
			return 0;
		}
		return (GameMain.rng.nextInt() & 4095) % bound;
	}

	public NoiseGenerator(int variant) {
		finished = true;
		this.variant = variant;
	}

	public final void init(int amplitude, int steps, boolean flag) {
		this.amplitude = amplitude;
		particleCount = 15;
		stepCount = steps;
		offsets = new int[particleCount];
		velocities = new int[particleCount];
		samples = new byte[stepCount][3];
		baseR = randomBelow(128) + 128;
		baseG = randomBelow(128) + 128;
		baseB = randomBelow(128) + 128;
		switch (variant) {
			case 0:
			case 1:
			case 2:
			case 3:
				randomBelow(47);
				randomBelow(32);
				break;
		}
		for (int idx = 0; idx < particleCount; idx++) {
			offsets[idx] = randomBelow(amplitude) - (amplitude >> 1);
			velocities[idx] = (randomBelow(amplitude * 7) >> 3) + (amplitude << 1);
		}
		cursor = 0;
		finished = false;
	}

	final void step() {
		if (finished) {
			return;
		}
		for (int i = 0; i <= cursor >> 4; i++) {
			cursor++;
			if (cursor >= stepCount)
				break;
			int nr;
			if ((nr = randomBelow(64) - 32 + baseR) >= 0 && nr < 256) {
				baseR = nr;
			}
			int ng;
			if ((ng = randomBelow(64) - 32 + baseG) >= 0 && ng < 256) {
				baseG = ng;
			}
			int nb;
			if ((nb = randomBelow(64) - 32 + baseB) >= 0 && nb < 256) {
				baseB = nb;
			}
			samples[cursor][0] = (byte) baseR;
			samples[cursor][1] = (byte) baseG;
			samples[cursor][2] = (byte) baseB;
		}
		if (cursor >= stepCount + margin) {
			finished = true;
		}
	}
}
