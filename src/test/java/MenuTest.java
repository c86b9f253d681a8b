/*
 * Drives the menus reached from the main menu through Phone key presses and checks GameMain
 * statics after each. Every test starts a new game from the sound question to the main menu, state
 * 7, and stop ends its thread after. The states it names: 3 the exit question, 6 the credits, 8
 * the level list, 9 then 10 loading into play, 21 the difficulty choice, 22 help and 31 more
 * games.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

// The screens reached from the main menu; short menu: New game, More games, Sound, About, Help, Exit
public class MenuTest {
	Phone phone;

	@After
	public void stop() throws Exception {
		phone.stop();
	}

	@Test
	public void cursorWrapsAndSevenNineSevenNineShowsFullMenu() throws Exception {
		phone = Phone.menu();
		assertEquals(1, phone.num("GameMain.bestLevel"));
		phone.step(Phone.UP);
		assertEquals(5, phone.num("GameMain.menuCursor"));
		phone.step(Phone.DOWN);
		assertEquals(0, phone.num("GameMain.menuCursor"));
		phone.fullMenu();
		assertEquals(1, phone.num("GameMain.levelsUnlocked"));
		phone.step(Phone.UP);
		assertEquals(6, phone.num("GameMain.menuCursor"));
	}

	@Test
	public void helpFlipsPagesAndGoesBack() throws Exception {
		phone = Phone.menu();
		phone.choose(4);
		phone.waitFor("GameMain.gameState", 22);
		assertEquals(0, phone.num("GameMain.helpPage"));
		phone.tap(Phone.RIGHT);
		assertEquals(1, phone.num("GameMain.helpPage"));
		phone.tap(Phone.LEFT);
		assertEquals(0, phone.num("GameMain.helpPage"));
		phone.tap(Phone.RIGHT_SOFT);
		phone.waitFor("GameMain.gameState", 7);
	}

	@Test
	public void aboutScrollsCreditsWithVersion() throws Exception {
		phone = Phone.menu();
		phone.choose(3);
		phone.waitFor("GameMain.gameState", 6);
		String[] lines = (String[]) phone.get("GameMain.wrappedLines");
		assertEquals("VERSION", lines[2]);
		assertEquals("1.0.0", lines[3]);
		phone.until("the credits scroll", () -> phone.num("GameMain.stateTicks") > 20);
		phone.tap(Phone.FIRE);
		phone.waitFor("GameMain.gameState", 7);
	}

	@Test
	public void moreGamesBrowsesAndHandsTheLinkToTheHost() throws Exception {
		phone = Phone.menu();
		phone.choose(1);
		phone.waitFor("GameMain.gameState", 31);
		assertEquals(1, phone.num("GameMain.moreGamesSeen"));
		phone.tap(Phone.RIGHT_SOFT);
		phone.waitFor("GameMain.gameState", 7);
		phone.choose(1);
		phone.waitFor("GameMain.gameState", 31);
		phone.tap(Phone.RIGHT);
		phone.tap(Phone.RIGHT);
		assertEquals(2, phone.num("GameMain.adPage"));
		phone.tap(Phone.RIGHT);
		assertEquals("page 3 has no link", 4, phone.num("GameMain.adPage"));
		phone.tap(Phone.LEFT);
		assertEquals(2, phone.num("GameMain.adPage"));
		phone.tap(Phone.FIRE);
		assertEquals("http://localhost/pptt", phone.get("GameMain.platformUrl"));
		phone.tap(Phone.RIGHT_SOFT);
		assertNull(phone.get("GameMain.platformUrl"));
		assertEquals(31, phone.num("GameMain.gameState"));
		phone.tap(Phone.FIRE);
		phone.unlocked();
		phone.tap(Phone.LEFT_SOFT);
		phone.until("the game ends", () -> !Phone.running());
		assertEquals("http://localhost/pptt", phone.requested);
	}

	// fire held as a person presses it, seen on two or three frames, makes one choice
	@Test
	public void heldFireChoosesOnce() throws Exception {
		// Each hold lasts two frames; one choice per hold means the credits stay up after opening
		// and the more-games screen opens without setting a link until the next hold.
		phone = Phone.menu();
		phone.step(Phone.DOWN);
		phone.step(Phone.DOWN);
		phone.step(Phone.FIRE);
		assertEquals("Sound: No", phone.get("GameMain.musicLabel"));
		phone.step(Phone.DOWN);
		phone.unlocked();
		phone.hold(Phone.FIRE);
		assertEquals("the credits stay up", 6, phone.num("GameMain.gameState"));
		phone.unlocked();
		phone.hold(Phone.FIRE);
		assertEquals("back on the main menu", 7, phone.num("GameMain.gameState"));
		phone.step(Phone.UP);
		phone.step(Phone.UP);
		assertEquals(1, phone.num("GameMain.menuCursor"));
		phone.unlocked();
		phone.hold(Phone.FIRE);
		assertEquals(31, phone.num("GameMain.gameState"));
		assertNull(phone.get("GameMain.platformUrl"));
		phone.unlocked();
		phone.hold(Phone.FIRE);
		assertEquals("http://localhost/lmns", phone.get("GameMain.platformUrl"));
		assertTrue(Phone.running());
	}

	@Test
	public void exitAsksAndYesEndsTheMidlet() throws Exception {
		phone = Phone.menu();
		phone.choose(5);
		phone.waitFor("GameMain.gameState", 3);
		phone.tap(Phone.RIGHT_SOFT);
		phone.waitFor("GameMain.gameState", 7);
		phone.choose(5);
		phone.waitFor("GameMain.gameState", 3);
		phone.tap(Phone.LEFT_SOFT);
		phone.until("the game ends", () -> !Phone.running());
	}

	@Test
	public void soundEntryFlipsMusicAndItsLabel() throws Exception {
		phone = Phone.menu();
		Player[] players = (Player[]) phone.get("GameMain.musicPlayers");
		assertEquals(5, players.length);
		assertNull(players[1]);
		assertNotNull(players[0]);
		assertEquals(Player.STARTED, players[4].getState());
		phone.choose(2);
		assertEquals(0, phone.num("GameMain.musicOn"));
		assertEquals("Sound: No", phone.get("GameMain.musicLabel"));
		assertTrue(players[4].getState() != Player.STARTED);
		phone.select();
		assertEquals(1, phone.num("GameMain.musicOn"));
		assertEquals("Sound: Yes", phone.get("GameMain.musicLabel"));
		assertEquals(Player.STARTED, players[4].getState());
	}

	@Test
	public void progressIsSavedAndReadBackAtTheNextStart() throws Exception {
		phone = Phone.menu();
		phone.play(2);
		assertEquals(1, phone.num("Sprite.lives"));
		phone.tap(Phone.LEFT_SOFT);
		phone.waitFor("GameMain.gameState", 11);
		phone.choose(1);
		phone.waitFor("GameMain.gameState", 28);
		phone.tap(Phone.LEFT_SOFT);
		phone.waitFor("GameMain.gameState", 7);
		phone.choose(1);
		phone.waitFor("GameMain.gameState", 31);
		phone.stop();
		phone = Phone.start(phone).toMenu(true);
		assertEquals(2, phone.num("GameMain.difficulty"));
		assertEquals(1, phone.num("Sprite.lives"));
		assertEquals(1, phone.num("GameMain.moreGamesSeen"));
		assertEquals(1, phone.num("GameMain.bestLevel"));
		assertEquals(0, phone.num("GameMain.lastLevel"));
	}

	@Test
	public void newGameAsksDifficultyAndLoadsLevelOne() throws Exception {
		phone = Phone.menu();
		phone.tap(Phone.FIRE);
		phone.waitFor("GameMain.gameState", 21);
		assertEquals("the saved difficulty, Easy on a new start", 0, phone.num("GameMain.menuCursor"));
		phone.sleep(600);
		phone.tap(Phone.RIGHT_SOFT);
		phone.waitFor("GameMain.gameState", 7);
		phone.select();
		phone.waitFor("GameMain.gameState", 21);
		phone.sleep(600);
		phone.step(Phone.DOWN);
		phone.tap(Phone.FIRE);
		phone.waitFor("GameMain.gameState", 9);
		assertEquals(3, phone.num("Sprite.lives"));
		assertEquals(0, phone.num("GameMain.currentLevel"));
		phone.waitFor("GameMain.gameState", 10);
	}

	@Test
	public void continueListsLevelsAndLoadsTheChosenOne() throws Exception {
		phone = Phone.menu();
		phone.fullMenu();
		phone.choose(1);
		phone.waitFor("GameMain.gameState", 8);
		phone.step(Phone.DOWN);
		assertEquals(1, phone.num("GameMain.menuCursor"));
		phone.step(Phone.DOWN);
		assertEquals("two levels listed", 0, phone.num("GameMain.menuCursor"));
		phone.step(Phone.DOWN);
		phone.select();
		phone.waitFor("GameMain.gameState", 21);
		phone.select();
		phone.waitFor("GameMain.gameState", 10);
		assertEquals(1, phone.num("GameMain.currentLevel"));
		assertEquals(1, phone.num("Sprite.player.typeId"));
	}
}
