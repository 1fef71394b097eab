/*
 * Runs a round with spawns cleared and a small end timer. Stage 0 is played twice, stage 1 loads
 * its own background, and shooting the last crate leads to the next round's text at difficulty 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StageClearTest {
	@Test
	public void stageZeroIsPlayedTwiceThenTheNextStageThenTheNextRound() {
		Game.play();
		Game.noSpawns();
		GameCanvas.endTimer = 2;
		// A retry count of 1 with phase back at 1 marks stage 0 starting over rather than the next
		// stage.
		Game.waitFor("the replay of stage 0", () -> GameCanvas.retryCount == 1 && GameCanvas.phase == 1);
		Game.noSpawns();
		GameCanvas.endTimer = 2;
		Game.waitFor("the clear text", () -> Game.shows("STAGE CLEAR"));
		Game.waitFor("stage 1", () -> GameCanvas.stageIndex == 1 && GameCanvas.subState == 20 && GameCanvas.phase == 1);
		// The background for stage 1 is column 1 of the current character's row in
		// stageBackgrounds.
		assertSame(GameCanvas.sprites[GameCanvas.stageBackgrounds[GameCanvas.charIndex][1]], GameCanvas.backgrounds[0]);
		Game.noSpawns();
		GameCanvas.endTimer = 2;
		Game.waitFor("the last crate", () -> GameCanvas.crate.level == 2 && GameCanvas.crate.y == 74);
		GameCanvas.hero.slot = 7;
		Game.fireUntil("the crate and its item shot", () -> GameCanvas.crate.state == 0);
		// Both the sub-state and the text.3 string must match, so the test accepts only the
		// round-change screen.
		Game.waitFor("the next round's difficulty", () -> GameCanvas.subState == 8
				&& Game.canvas.strings.get("text.3").equals(GameCanvas.currentText));
		assertEquals(1, GameCanvas.difficulty);
	}
}
