/*
 * Ends the first stage at once with 250 shots by removing the crate and marking the boss
 * destroyed. The test checks rank 1, that 250 becomes the high score and the stored record, the
 * ending texts, and that two FIRE presses lead back to the title, which shows 250.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest {
	@Test
	public void theEndingRanksTheBulletsSavesTheRecordAndReturnsToTheTitle() throws Exception {
		GameCanvas canvas = Game.title();
		Game.routes();
		Game.press(Game.FIRE);
		Game.waitForPlay();
		Game.noSpawns();
		GameCanvas.shotCount = 250;
		GameCanvas.crate.state = 0;
		GameCanvas.bossState = 3;
		Game.waitFor("the ending", () -> GameCanvas.subState == 21);
		assertEquals(1, GameCanvas.rank);
		assertEquals(250, GameCanvas.highScore);
		assertEquals(250, Game.record()[0]);
		Game.waitFor("the rank line", () -> Game.shows(canvas.strings.get("text.9")) && Game.shows("Bullets : 250"));
		Game.press(Game.FIRE);
		Game.waitFor("the caption", () -> Game.shows("MISSION COMPLETE"));
		Game.press(Game.FIRE);
		Game.waitForTitle();
		// Clearing shown makes the next wait see only texts queued after the return to the title.
		Game.shown.clear();
		Game.waitFor("the record on the title", () -> Game.shows("250"));
	}
}
