import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest {
	// a new start: logo, notices, sound question answered Yes, the intro, then the main menu with music on
	@Test
	public void newStartReachesMainMenuWithMusic() throws Exception {
		Phone phone = Phone.start(null);
		phone.until("the logo", () -> phone.num("GameMain.stateTicks") > 5);
		assertEquals(100, phone.num("GameMain.loadPercent"));
		phone.until("the sound question", () -> phone.num("GameMain.stateTicks") > 100);
		phone.tap(Phone.LEFT_SOFT);
		phone.waitFor("GameMain.gameState", 26);
		phone.waitFor("GameMain.gameState", 7);
		assertEquals(1, phone.num("GameMain.musicOn"));
		assertEquals("Sound: Yes", phone.get("GameMain.musicLabel"));
		phone.until("the title track plays", () -> ((Player[]) phone.get("GameMain.musicPlayers"))[4].getState() == Player.STARTED);
	}
}
