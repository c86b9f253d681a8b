import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

// Starts the game in MicroEmulator with no display, as org.microemu.app.Headless does, and plays it by keys
public class Phone {
	/**
	 * Key codes as the emulated device reports them.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	// the link the game handed to the host
	String requested;

	RecordStoreManager store;

	// a new start of the game; the record store of 'previous' is kept
	static Phone start(Phone previous) throws Exception {
		Phone phone = new Phone();
		EmulatorContext context = new EmulatorContext() {
			final DisplayComponent display = new NoUiDisplayComponent();
			final InputMethod input = new J2SEInputMethod();
			final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return display;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			// The link is recorded, not opened. False tells the game it need not exit for the
			// request.
			public boolean platformRequest(String url) {
				phone.requested = url;
				return false;
			}
		};
		Common common = new Common(context);
		// "--rms memory" keeps records in memory, so only a Phone passed to start carries them
		// over.
		common.initParams(new ArrayList<>(Arrays.asList("--resizableDevice", "240", "320", "--propertiesjad", System.getProperty("jad", "target/GloftOPSS.jad"),
				"--appclasspath", "target/classes", "--rms", "memory", "GloftOPSS")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		if (previous != null) {
			common.setRecordStoreManager(previous.store);
		}
		phone.store = common.getRecordStoreManager();
		common.initMIDlet(true);
		// State 0 is the first screen, the sound question that toMenu answers.
		phone.until("the MIDlet starts", () -> running() && phone.num("GameMain.gameState") == 0);
		return phone;
	}

	static boolean running() {
		return MIDletBridge.getCurrentMIDlet() != null
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftOPSS");
	}

	// a static of the game, then fields of what it holds, as "Sprite.player.posX"
	Object get(String path) throws Exception {
		String[] names = path.split("\\.");
		Object value = null;
		// Loaded through the MIDlet's class loader, so the statics read are the running game's,
		// not copies from the test class path.
		Class<?> type = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(names[0]);
		for (int i = 1; i < names.length; i++) {
			Field field = type.getDeclaredField(names[i]);
			field.setAccessible(true);
			value = field.get(value);
			// Each later name is looked up on the value's runtime class, so a null partway fails
			// on the next name.
			type = value == null ? null : value.getClass();
		}
		return value;
	}

	int num(String path) throws Exception {
		Object value = get(path);
		return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
	}

	void set(String path, Object value) throws Exception {
		int dot = path.lastIndexOf('.');
		Class<?> type = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(path.substring(0, dot));
		Field field = type.getDeclaredField(path.substring(dot + 1));
		field.setAccessible(true);
		// Static fields only.
		field.set(null, value);
	}

	void until(String what, Callable<Boolean> condition) throws Exception {
		// Fails after 30 seconds.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting until " + what + " (state " + (running() ? get("GameMain.gameState") : "-") + ")");
			}
			Thread.sleep(5);
		}
	}

	void waitFor(String path, int value) throws Exception {
		until(path + " == " + value, () -> num(path) == value);
	}

	void press(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
	}

	void release(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
	}

	void sleep(int ms) throws Exception {
		Thread.sleep(ms);
	}

	// until n more frames have begun
	void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			int ticks = num("GameMain.stateTicks");
			// The count may have moved more than one frame by the time it is read.
			until("a frame", () -> num("GameMain.stateTicks") != ticks);
		}
	}

	// pressed and released between two frames: one frame sees it
	void tap(int key) throws Exception {
		press(key);
		release(key);
		// Two frames, so the game has surely seen the key before the next one.
		frames(2);
	}

	// held over one frame and the next sees it too: a menu moves one step
	void step(int key) throws Exception {
		frames(1);
		press(key);
		frames(1);
		release(key);
		frames(2);
	}

	// held over two frames, as a person presses it
	void hold(int key) throws Exception {
		press(key);
		frames(2);
		release(key);
		frames(2);
	}

	// moves a menu's cursor to an entry and selects it
	void choose(int index) throws Exception {
		while (num("GameMain.menuCursor") != index) {
			step(DOWN);
		}
		select();
	}

	// from a new start to the main menu, answering the sound question
	Phone toMenu(boolean sound) throws Exception {
		until("the sound question", () -> num("GameMain.gameState") == 0 && num("GameMain.stateTicks") > 100);
		tap(sound ? LEFT_SOFT : RIGHT_SOFT);
		waitFor("GameMain.gameState", 7);
		sleep(300);
		return this;
	}

	static Phone menu() throws Exception {
		return start(null).toMenu(true);
	}

	// 7, 9, 7, 9 in the main menu: the full menu
	void fullMenu() throws Exception {
		// 55 and 57 are the character codes of the keys 7 and 9.
		for (int key : new int[] { 55, 57, 55, 57 }) {
			tap(key);
		}
	}

	// until the half second that a menu ignores input after a choice is over
	void unlocked() throws Exception {
		// inputLockUntil is a time in milliseconds, compared to the wall clock.
		until("the menu takes input", () -> (Long) get("GameMain.inputLockUntil") <= System.currentTimeMillis());
	}

	// selects once the menu takes input
	void select() throws Exception {
		unlocked();
		tap(FIRE);
	}

	// main menu to New game, a difficulty (0 Easy, 1 Normal, 2 Hard) and the loaded level 1
	Phone play(int difficulty) throws Exception {
		choose(0);
		waitFor("GameMain.gameState", 21);
		while (num("GameMain.menuCursor") != difficulty) {
			step(num("GameMain.menuCursor") < difficulty ? DOWN : UP);
		}
		select();
		waitFor("GameMain.gameState", 10);
		frames(2);
		return this;
	}

	// the live actor of a level record, or null
	Object actor(int record) throws Exception {
		short slot = ((short[]) get("GameMain.actorLink"))[record];
		return slot < 0 ? null : ((Object[]) get("GameMain.actors"))[slot];
	}

	static int field(Object actor, String name) throws Exception {
		Field field = actor.getClass().getDeclaredField(name);
		field.setAccessible(true);
		Object value = field.get(actor);
		return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
	}

	// the screen's colour at x, y
	static int pixel(int x, int y) {
		DeviceDisplay display = DeviceFactory.getDevice().getDeviceDisplay();
		return ((BufferedImage) ((J2SEMutableImage) ((J2SEDeviceDisplay) display).getDisplayImage()).getImage()).getRGB(x, y)
				& 0xFFFFFF;
	}

	// ends the game's thread
	void stop() throws Exception {
		if (running()) {
			set("GameMain.exitRequested", true);
			until("the game ends", () -> !running());
		}
	}

	int x() throws Exception {
		return num("Sprite.player.posX") >> 8;
	}

	// up held until the player rises
	void jump() throws Exception {
		int y = num("Sprite.player.posY");
		press(UP);
		until("the player jumps", () -> num("Sprite.player.posY") < y);
		release(UP);
	}

	// runs right to x as a player would: skips the letterboxed scene, jumps the pit and the spikes
	void runTo(int x) throws Exception {
		press(RIGHT);
		long end = System.currentTimeMillis() + 60000;
		while (x() < x) {
			// Any state but 10 means the run broke off, as on a lost life.
			if (num("GameMain.gameState") != 10 || System.currentTimeMillis() > end) {
				fail("running to " + x + ": stopped at " + x() + " in state " + num("GameMain.gameState"));
			}
			int at = x();
			if (num("GameMain.waitingInput") == 1) {
				tap(FIRE);
			} else if (at >= 390 && at < 400 || at >= 494 && at < 510) {
				jump();
			}
			sleep(5);
		}
		release(RIGHT);
	}

	// a running jump from the left of a hunter's box (left: its left edge) that lands on it
	void stomp(int record, int left) throws Exception {
		walkTo(left - 40);
		until("the hunter comes into reach", () -> {
			Object hunter = actor(record);
			if (hunter == null) {
				return false;
			}
			// where it stands when the player comes down
			int at = (field(hunter, "posX") >> 8) + 25 * field(hunter, "walkDir");
			// Mirrored at the turning points left+12 and left+60. For left 720, a prediction of
			// 790 becomes 2 * 780 - 790 = 770.
			at = at < left + 12 ? 2 * (left + 12) - at : at > left + 60 ? 2 * (left + 60) - at : at;
			// The middle of the pacing, 742..768 for left 720, leaves room for timing error.
			return at >= left + 22 && at <= left + 48;
		});
		press(RIGHT);
		jump();
		until("the hunter is gone", () -> actor(record) == null);
		release(RIGHT);
	}

	// walks the player until its feet pass x (pixels)
	void walkTo(int x) throws Exception {
		int key = x() < x ? RIGHT : LEFT;
		press(key);
		// x() is the player's centre in whole pixels.
		until("the player reaches " + x + " from " + x(), () -> key == RIGHT ? x() >= x : x() <= x);
		release(key);
	}
}
