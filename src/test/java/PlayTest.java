import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayTest {
	@Test
	public void theHeroMovesAimsFiresAndReloads() {
		Game.play();
		Game.noSpawns();
		Hero hero = GameCanvas.hero;
		Game.press(Game.UP, Game.RIGHT, Game.RIGHT);
		Game.waitFor("top right slot", () -> hero.slot == 2);
		assertEquals(92, hero.aimX);
		assertEquals(28, hero.aimY);
		Game.press(Game.FIRE);
		Game.waitFor("a shot", () -> GameCanvas.shotCount == 1);
		assertEquals(11, hero.ammo[0]);
		Game.press(javax.microedition.lcdui.Canvas.KEY_NUM1);
		Game.waitFor("reloaded", () -> hero.ammo[0] == 12);
	}
}
