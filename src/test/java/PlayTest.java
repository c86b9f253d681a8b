/*
 * Five JUnit tests play level 1 and its menus through a Phone object: each creates a running game,
 * drives it with key taps, presses and menu choices, then waits on or asserts named fields and
 * screen pixels. State codes are compared directly, so each chain of waitFor calls fixes the exact
 * order of screens a path passes through. The phone field belongs to one test at a time and is
 * stopped after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;

// Playing level 1 (records: 0 Boog, 1 sign, 2 and 3 triggers, 4 vine, 5 and 7 hunters, 6 checkpoint, 8 exit)
public class PlayTest {
	/**
	 * Colours as 0xRRGGBB with no alpha, compared with what Phone.pixel returns at fixed HUD
	 * points.
	 */
	static final int YELLOW = 0xFFFF00, GREEN = 0x00FF00, RED = 0xFF0000, BLUE = 0x0000FF, WHITE = 0xFFFFFF;

	/**
	 * Each test assigns this as its first step, because stop() below calls it without a null
	 * check.
	 */
	Phone phone;

	@After
	public void stop() throws Exception {
		phone.stop();
	}

	@Test
	public void loadingFillsTheBarAndStartsPlayAtThePlayersRecord() throws Exception {
		phone = Phone.menu();
		phone.tap(Phone.FIRE);
		phone.waitFor("GameMain.gameState", 21);
		phone.select();
		TreeSet<Integer> seen = new TreeSet<>();
		phone.until("play starts", () -> {
			seen.add(phone.num("GameMain.loadPercent"));
			return phone.num("GameMain.gameState") == 10;
		});
		// subSet(1, 100) excludes 0 and 100, so more than three distinct values in between shows
		// the bar passed through intermediate steps rather than jumping.
		assertTrue("the bar fills step by step: " + seen, seen.subSet(1, 100).size() > 3);
		assertNotNull(((Object[]) phone.get("GameMain.spriteData"))[2]);
		assertNotNull(((Object[]) phone.get("GameMain.sheets"))[2]);
		assertEquals(3, ((byte[][]) phone.get("GameMain.layerData")).length);
		Object[] tiles = (Object[]) phone.get("GameMain.tileSheets");
		assertTrue(tiles[0] != null && tiles[1] != null);
		assertEquals(14, phone.num("GameMain.levelActorCount"));
		assertEquals(2, phone.num("GameMain.groupCount"));
		assertEquals("Jump over the pit and the spikes!", ((String[]) phone.get("GameMain.messages"))[0]);
		// The player's record sits in tile column 2, and the level data centres records at column
		// * 24 + 12, giving 60.
		assertEquals(60, phone.x());
		// Positions carry 8 fractional bits: 288 << 8 is 73728, and shifting back gives 288, the
		// top of ground row 12 at 24 pixels per tile.
		assertEquals(288, phone.num("Sprite.player.posY") >> 8);
	}

	@Test
	public void playerWalksJumpsOnTheGroundAndTheCameraFollows() throws Exception {
		phone = Phone.menu().play(1);
		assertTrue(phone.actor(1) != null);
		// Record 3, the second trigger, is placed at tile column 14 and is only created once the
		// camera brings it into view.
		assertTrue("trigger 2 out of view", phone.actor(3) == null);
		phone.press(Phone.LEFT);
		phone.sleep(2000);
		phone.release(Phone.LEFT);
		assertEquals("the map's side stops it", 9, phone.x());
		assertEquals(-48, phone.num("Sprite.cameraOffsetX"));
		phone.walkTo(170);
		assertEquals(48, phone.num("Sprite.cameraOffsetX"));
		phone.until("the camera follows", () -> phone.num("GameMain.camX") > 80);
		phone.until("trigger 2 made as it comes into view", () -> phone.actor(3) != null);
		phone.jump();
		phone.until("it rises", () -> phone.num("Sprite.player.posY") >> 8 < 250);
		// Comparing the raw value with 288 << 8 requires the fractional bits to be clear on
		// landing as well, not just the whole pixel.
		phone.until("it lands on the ground", () -> phone.num("Sprite.player.posY") == 288 << 8);
		phone.walkTo(20);
		phone.until("trigger 2 freed out of view", () -> phone.actor(3) == null);
	}

	@Test
	public void hudShowsPortraitLivesAndHealthAndRedrawsAHit() throws Exception {
		phone = Phone.menu();
		phone.fullMenu();
		phone.choose(1);
		phone.waitFor("GameMain.gameState", 8);
		phone.step(Phone.DOWN);
		phone.select();
		phone.waitFor("GameMain.gameState", 21);
		phone.choose(1);
		phone.waitFor("GameMain.gameState", 10);
		phone.frames(2);
		// The data tool paints HUD module 0 yellow and module 1 blue, so the colour at this point
		// tells which portrait is drawn.
		assertEquals("Elliot in level 2", BLUE, Phone.pixel(10, 10));
		assertEquals("a digit on Normal", WHITE, Phone.pixel(70, 10));
		phone.tap(Phone.LEFT_SOFT);
		phone.choose(1);
		phone.tap(Phone.LEFT_SOFT);
		phone.waitFor("GameMain.gameState", 7);
		phone.play(0);
		assertEquals("Boog in level 1", YELLOW, Phone.pixel(10, 10));
		assertEquals("infinite lives on Easy", GREEN, Phone.pixel(70, 5));
		assertEquals(RED, Phone.pixel(141, 12));
		// Holding right after x 650 walks on until Sprite.hits reaches 1; the first hunter's box
		// spans x 720 to 792.
		phone.runTo(650);
		phone.press(Phone.RIGHT);
		phone.waitFor("Sprite.hits", 1);
		phone.release(Phone.RIGHT);
		// Losing health turns the rightmost icon at x 141 from red, while the one at x 123 stays
		// red.
		phone.until("one health icon fewer", () -> Phone.pixel(141, 12) != RED);
		assertEquals(RED, Phone.pixel(123, 12));
	}

	@Test
	public void finishingBothLevelsShowsResultsThenCreditsAndSavesTheBest() throws Exception {
		phone = Phone.menu().play(1);
		phone.runTo(674);
		// stomp takes a record index and an x: 720 and 888 are the left ends of the hunter boxes
		// at tile columns 30 and 37 (column * 24).
		phone.stomp(5, 720);
		phone.runTo(854);
		phone.stomp(7, 888);
		phone.press(Phone.RIGHT);
		phone.waitFor("GameMain.gameState", 19);
		phone.release(Phone.RIGHT);
		assertTrue(phone.num("GameMain.elapsedMs") > 10000);
		assertEquals(2, phone.num("Sprite.kills"));
		assertEquals(0, phone.num("Sprite.hits"));
		assertEquals(2, phone.num("GameMain.bestLevel"));
		phone.tap(Phone.LEFT_SOFT);
		phone.waitFor("GameMain.gameState", 10);
		// Level 2's first record has type 1, so this shows the second level was loaded after the
		// results screen.
		assertEquals(1, phone.num("Sprite.player.typeId"));
		phone.press(Phone.RIGHT);
		phone.waitFor("GameMain.gameState", 19);
		phone.release(Phone.RIGHT);
		phone.tap(Phone.LEFT_SOFT);
		phone.waitFor("GameMain.gameState", 6);
		phone.tap(Phone.FIRE);
		phone.waitFor("GameMain.gameState", 7);
		phone.step(Phone.UP);
		assertEquals("Continue shows: the full menu", 6, phone.num("GameMain.menuCursor"));
	}

	@Test
	public void pauseMenuResumesRestartsAsksAndOpensHelp() throws Exception {
		phone = Phone.menu().play(1);
		phone.walkTo(120);
		phone.tap(Phone.LEFT_SOFT);
		phone.waitFor("GameMain.gameState", 11);
		phone.choose(0);
		phone.waitFor("GameMain.gameState", 10);
		phone.tap(Phone.LEFT_SOFT);
		phone.choose(2);
		phone.waitFor("GameMain.gameState", 12);
		phone.tap(Phone.RIGHT_SOFT);
		phone.waitFor("GameMain.gameState", 11);
		phone.choose(2);
		phone.tap(Phone.LEFT_SOFT);
		phone.waitFor("GameMain.gameState", 10);
		assertEquals("restarted from the start", 60, phone.x());
		phone.tap(Phone.LEFT_SOFT);
		phone.choose(3);
		assertEquals(0, phone.num("GameMain.musicOn"));
		phone.choose(4);
		phone.waitFor("GameMain.gameState", 22);
		phone.tap(Phone.RIGHT_SOFT);
		phone.waitFor("GameMain.gameState", 11);
		phone.choose(5);
		phone.waitFor("GameMain.gameState", 3);
		phone.tap(Phone.RIGHT_SOFT);
		phone.waitFor("GameMain.gameState", 11);
		phone.choose(0);
		phone.waitFor("GameMain.gameState", 10);
		Object screen = phone.get("GloftOPSS.gameScreen");
		// hideNotify and showNotify are protected lifecycle callbacks reached by reflection;
		// getDeclaredMethod finds them only if the screen's own class declares them, not a
		// superclass.
		java.lang.reflect.Method hide = screen.getClass().getDeclaredMethod("hideNotify");
		hide.setAccessible(true);
		hide.invoke(screen);
		assertEquals(1, phone.num("GameMain.paused"));
		java.lang.reflect.Method show = screen.getClass().getDeclaredMethod("showNotify");
		show.setAccessible(true);
		show.invoke(screen);
		phone.waitFor("GameMain.gameState", 11);
		phone.choose(1);
		phone.waitFor("GameMain.gameState", 28);
		phone.tap(Phone.RIGHT_SOFT);
		phone.waitFor("GameMain.gameState", 11);
		phone.choose(1);
		phone.tap(Phone.LEFT_SOFT);
		phone.waitFor("GameMain.gameState", 7);
	}
}
