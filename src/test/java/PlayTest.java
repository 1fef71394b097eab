/*
 * Moves the hero to slot 2, the top right cell, whose aim point is 92,28. It fires one of 12
 * rounds and reloads with KEY_NUM1.
 */
import org.junit.Test;

public class PlayTest {
	@Test
	public void theHeroMovesAimsFiresAndReloads() {
		Game.play();
		Game.noSpawns();
		Hero hero = GameCanvas.hero;
		Game.press(Game.UP, Game.RIGHT, Game.RIGHT);
		Game.waitFor("aim at the top right cell", () -> hero.slot == 2 && hero.aimX == 92 && hero.aimY == 28);
		Game.press(Game.FIRE);
		Game.waitFor("a shot", () -> GameCanvas.shotCount == 1 && hero.ammo[0] == 11);
		Game.press(javax.microedition.lcdui.Canvas.KEY_NUM1);
		Game.waitFor("reloaded", () -> hero.ammo[0] == 12);
	}
}
