/*
 * Plays level 1 through Phone with real key presses and checks what its actors do by reading game
 * statics and level record bytes. Each test starts a new game from the menu and stop ends the
 * game's thread after it. Positions are level 1's pixels; gameState 10 is play (runTo fails in any
 * other state), 24 and 29 follow a lost life and 7 is the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

// What level 1's actors do (records: 0 Boog, 1 sign, 2 and 3 triggers, 4 vine, 5 and 7 hunters, 6 checkpoint)
public class ActorsTest {
	Phone phone;

	@After
	public void stop() throws Exception {
		phone.stop();
	}

	/**
	 * Field 2 of a record as Sprite.writeField stores it, high byte first.
	 */
	int recordFlags(int record) throws Exception {
		int at = ((short[]) phone.get("GameMain.actorOffsets"))[record] + 2;
		byte[] data = (byte[]) phone.get("GameMain.levelData");
		return data[at] << 8 | data[at + 1] & 255;
	}

	int gateCell() throws Exception {
		// Row 9, column 11 of the collision layer, 46 cells wide: the gate cell that the scene's
		// tile command clears; 1 is solid.
		return ((byte[][]) phone.get("GameMain.layerData"))[2][9 * 46 + 11];
	}

	@Test
	public void huntersPaceTheirBoxAreStompedOrHitAndKill() throws Exception {
		phone = Phone.menu().play(1);
		phone.runTo(674);
		int least = 9999;
		int most = 0;
		for (int i = 0; i < 60; i++) {
			int x = Phone.field(phone.actor(5), "posX") >> 8;
			least = Math.min(least, x);
			most = Math.max(most, x);
			phone.frames(1);
		}
		assertTrue("paces " + least + ".." + most, least >= 732 && most <= 780 && most - least > 25);
		phone.stomp(5, 720);
		assertEquals(1, phone.num("Sprite.kills"));
		assertEquals(2, recordFlags(5) & 2);
		phone.walkTo(844);
		phone.press(Phone.RIGHT);
		phone.waitFor("Sprite.hits", 1);
		int hitAt = phone.x();
		assertEquals(1, phone.num("GameMain.shakeOn"));
		assertEquals(2, phone.num("Sprite.player.health"));
		phone.until("knocked back", () -> phone.x() < hitAt - 8);
		phone.waitFor("GameMain.gameState", 24);
		phone.release(Phone.RIGHT);
		assertEquals(3, phone.num("Sprite.hits"));
		assertEquals(2, phone.num("Sprite.lives"));
		phone.tap(Phone.RIGHT_SOFT);
		phone.waitFor("GameMain.gameState", 7);
	}

	@Test
	public void pitsAndSpikesTakeLivesAndGameOverRestartsTheLevel() throws Exception {
		phone = Phone.menu().play(1);
		phone.walkTo(430);
		phone.waitFor("GameMain.gameState", 29);
		assertEquals(2, phone.num("Sprite.lives"));
		phone.tap(Phone.LEFT_SOFT);
		phone.waitFor("GameMain.gameState", 10);
		assertEquals(60, phone.x());
		phone.runTo(480);
		phone.walkTo(520);
		phone.waitFor("GameMain.gameState", 29);
		assertEquals(1, phone.num("Sprite.lives"));
		phone.tap(Phone.LEFT_SOFT);
		phone.walkTo(430);
		phone.waitFor("GameMain.gameState", 29);
		assertEquals(0, phone.num("Sprite.lives"));
		assertEquals(3, phone.num("Sprite.deaths"));
		phone.tap(Phone.LEFT_SOFT);
		phone.waitFor("GameMain.gameState", 10);
		assertEquals(3, phone.num("Sprite.lives"));
		assertEquals(0, phone.num("Sprite.deaths"));
		assertEquals(60, phone.x());
	}

	@Test
	public void checkpointRefillsSavesAndALostLifeGoesBackToIt() throws Exception {
		phone = Phone.menu().play(1);
		phone.runTo(674);
		phone.press(Phone.RIGHT);
		phone.waitFor("Sprite.hits", 1);
		phone.release(Phone.RIGHT);
		phone.sleep(2000);
		phone.stomp(5, 720);
		phone.walkTo(834);
		assertEquals(3, phone.num("Sprite.player.health"));
		assertTrue(phone.num("GameMain.flashTimer") > 0);
		assertEquals(852, phone.num("Sprite.respawnX") >> 8);
		int savedAt = phone.x();
		phone.press(Phone.RIGHT);
		phone.waitFor("GameMain.gameState", 24);
		phone.release(Phone.RIGHT);
		phone.tap(Phone.LEFT_SOFT);
		phone.waitFor("GameMain.gameState", 10);
		phone.frames(2);
		assertEquals(1, phone.num("Sprite.kills"));
		assertEquals(1, phone.num("Sprite.hits"));
		assertTrue(Math.abs(phone.x() - savedAt) < 8);
		assertNull("the stomped hunter stays gone", phone.actor(5));
		assertEquals(1, recordFlags(6) & 1);
	}

	@Test
	public void signShowsItsMessageWhileTouched() throws Exception {
		phone = Phone.menu().play(1);
		phone.walkTo(120);
		phone.waitFor("GameMain.messageIndex", 0);
		phone.walkTo(80);
		phone.waitFor("GameMain.messageIndex", -1);
	}

	@Test
	public void letterboxedSceneRunsItsScriptAndSkips() throws Exception {
		phone = Phone.menu().play(1);
		assertEquals(1, gateCell());
		phone.walkTo(185);
		phone.waitFor("GameMain.curGroup", 0);
		assertEquals(1, phone.num("GameMain.waitingInput"));
		assertEquals("The gate is shut.", phone.get("GameMain.hudMessage"));
		phone.until("the player walks", () -> phone.x() > 200);
		assertEquals(1, phone.num("Sprite.player.frame"));
		phone.until("the gate opens", () -> gateCell() == 0);
		assertEquals(127, ((byte[][]) phone.get("GameMain.layerData"))[1][9 * 46 + 11]);
		phone.until("its line", () -> "The gate opens.".equals(phone.get("GameMain.hudMessage")));
		phone.until("the bars close", () -> phone.num("GameMain.slideDir") == -1);
		assertEquals(1, phone.num("GameMain.slideHold"));
		phone.tap(Phone.FIRE);
		phone.waitFor("GameMain.curGroup", -1);
		assertNull(phone.get("GameMain.hudMessage"));
		assertEquals(-1, phone.num("Sprite.player.scriptIndex"));
		assertEquals(2, recordFlags(2) & 2);
		phone.tap(Phone.LEFT_SOFT);
		phone.choose(2);
		phone.tap(Phone.LEFT_SOFT);
		phone.waitFor("GameMain.gameState", 10);
		assertEquals("the restart closes the gate", 1, gateCell());
		assertEquals(0, recordFlags(2) & 2);
	}

	@Test
	public void playOnSceneMarksQuickTimeKeys() throws Exception {
		phone = Phone.menu().play(1);
		phone.runTo(330);
		phone.waitFor("GameMain.curGroup", 1);
		assertEquals(0, phone.num("GameMain.waitingInput"));
		phone.until("the first indicator", () -> phone.num("Sprite.showIndicators") == 1);
		int[] marks = (int[]) phone.get("Sprite.indicators");
		phone.tap(Phone.UP);
		assertEquals(1, marks[0]);
		phone.until("the second is missed", () -> marks[1] == -1);
		phone.tap(Phone.FIRE);
		assertEquals(1, marks[2]);
		phone.until("the last entry hides them", () -> phone.num("Sprite.showIndicators") == 0);
		phone.waitFor("GameMain.curGroup", -1);
	}

	@Test
	public void vineSwingsThePlayerAndLetsGoTheWayItSwings() throws Exception {
		phone = Phone.menu().play(1);
		phone.runTo(616);
		phone.jump();
		phone.until("it takes the vine", () -> phone.get("GameMain.ropeActor") != null);
		Object rope = phone.get("GameMain.ropeActor");
		phone.frames(3);
		assertEquals(Phone.field(rope, "posX"), phone.num("Sprite.player.posX"));
		int left = 9999;
		int right = 0;
		for (int i = 0; i < 30; i++) {
			left = Math.min(left, phone.x());
			right = Math.max(right, phone.x());
			phone.frames(1);
		}
		assertTrue("swings " + left + ".." + right, right - left > 100);
		int way = phone.num("GameMain.ropeStep");
		int from = phone.x();
		phone.tap(Phone.UP);
		assertEquals(23, Phone.field(rope, "frame"));
		phone.frames(3);
		assertTrue("flies the way it swung", (phone.x() - from) * way > 0);
		phone.until("the rope is removed", () -> phone.get("GameMain.ropeActor") == null);
	}
}
