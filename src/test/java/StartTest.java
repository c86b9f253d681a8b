import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

public class StartTest {
	Phone phone;

	@After
	public void stop() throws Exception {
		phone.stop();
	}

	// a new start: logo, notices, sound question answered Yes, the intro, then the main menu with music on
	@Test
	public void newStartReachesMainMenuWithMusic() throws Exception {
		phone = Phone.start(null);
		phone.until("the logo", () -> phone.num("GameMain.stateTicks") > 5);
		// The bar is already full while the logo shows.
		assertEquals(100, phone.num("GameMain.loadPercent"));
		phone.until("the sound question", () -> phone.num("GameMain.stateTicks") > 100);
		phone.tap(Phone.LEFT_SOFT);
		phone.waitFor("GameMain.gameState", 26);
		phone.waitFor("GameMain.gameState", 7);
		assertEquals(1, phone.num("GameMain.musicOn"));
		assertEquals("Sound: Yes", phone.get("GameMain.musicLabel"));
		// MakeData fills sound blocks 0, 2 and 4 with a tune and leaves 1 and 3 empty.
		phone.until("the title track plays", () -> ((Player[]) phone.get("GameMain.musicPlayers"))[4].getState() == Player.STARTED);
	}

	// a resource stream may hand over fewer bytes than asked: a sheet read a few bytes at a time loads as the whole
	@Test
	public void sheetLoadsFromAStreamThatReadsInPieces() throws Exception {
		phone = Phone.menu();
		phone.set("GameMain.input", new DataInputStream(new FilterInputStream(new FileInputStream("target/classes/font.gli")) {
			public int read(byte[] buffer, int offset, int length) throws IOException {
				// At most 7 bytes per call: a 20-byte request yields 7, so a reader that trusts
				// one read() to fill its buffer ends short.
				return super.read(buffer, offset, Math.min(length, 7));
			}
		}));
		// A fresh instance of the font sheet's class reads from the replaced input; its arrays
		// must match the sheet loaded normally.
		Object sheet = phone.get("GameMain.fontSheet").getClass().getDeclaredConstructor().newInstance();
		sheet.getClass().getMethod("load").invoke(sheet);
		for (String name : new String[] { "pixelData", "frameSizeData" }) {
			Field field = sheet.getClass().getDeclaredField(name);
			field.setAccessible(true);
			assertArrayEquals(name, (byte[]) phone.get("GameMain.fontSheet." + name), (byte[]) field.get(sheet));
		}
	}
}
