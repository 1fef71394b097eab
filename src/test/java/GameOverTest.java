/*
 * Kills the hero during play at difficulty 2 and waits for the continue menu. The test moves to
 * Title and back up to Continue, then checks that play resumes at the route selection with
 * difficulty 2 kept, one continue counted and hp back at 50.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest {
	@Test
	public void aFallenHeroEndsTheGameAndContinueKeepsTheDifficulty() {
		Game.play();
		Game.noSpawns();
		GameCanvas.difficulty = 2;
		Hero hero = GameCanvas.hero;
		hero.hp = 0;
		hero.subPhase = -1;
		hero.hurtStep = 0;
		hero.hurt = 1;
		Game.waitFor("game over", () -> GameCanvas.phase == 3 && Game.shows("GAME OVER"));
		Game.waitFor("the continue menu", () -> Game.shows("Continue") && Game.shows("Title"));
		Game.press(Game.DOWN);
		Game.waitFor("Title chosen", () -> GameCanvas.selection == 1);
		Game.press(Game.UP, Game.FIRE);
		Game.waitFor("the route selection", () -> GameCanvas.subState == 10);
		assertEquals(2, GameCanvas.difficulty);
		assertEquals(1, GameCanvas.continueCount);
		assertEquals(50, hero.hp);
	}
}
