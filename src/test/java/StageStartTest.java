/*
 * Checks the start of a stage from the route screen. The 68 intro frames are loaded and stage 0's
 * background is taken from the character's table. The hero rises from below y 83 while music track
 * 0 starts, and play begins with the hero at y 83.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StageStartTest {
	@Test
	public void loadsTheStagePlaysTheIntroAndRaisesTheHero() {
		Game.title();
		// Sound is forced on so that the stage music track can be observed.
		GameCanvas.soundMode = 1;
		Game.routes();
		Game.press(Game.FIRE);
		Game.waitFor("the intro frames", () -> GameCanvas.subState == 17 && GameCanvas.animFrame > 0);
		for (int i = 0; i < 68; i++) {
			assertNotNull("frame " + i, GameCanvas.frames[i]);
		}
		assertSame(GameCanvas.sprites[GameCanvas.stageBackgrounds[GameCanvas.charIndex][0]], GameCanvas.backgrounds[0]);
		Game.waitFor("the hero rising", () -> GameCanvas.hero.phase == 1 && GameCanvas.hero.y > 83);
		Game.waitFor("the stage music", () -> Game.canvas.musicTrack == 0);
		Game.waitForPlay();
		assertEquals(83, GameCanvas.hero.y);
	}
}
