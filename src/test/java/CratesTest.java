import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CratesTest {
	@Test
	public void shootingTheCrateShowsItsItemAndShootingTheItemGivesIt() {
		Game.play();
		Game.noSpawns();
		Boss crate = GameCanvas.boss;
		crate.index = 2;
		GameCanvas.hero.slot = 6 + crate.column;
		while (crate.kind == 0) {
			Game.press(Game.FIRE);
		}
		Game.waitFor("the item", () -> crate.sprite == 2 && crate.phase == 1);
		while (crate.state != 0) {
			Game.press(Game.FIRE);
		}
		assertArrayEquals(new int[] {0, 2, -1, -1}, GameCanvas.hero.weaponOrder);
		assertEquals(2, GameCanvas.hero.weaponCount);
		assertEquals(40, GameCanvas.hero.ammo[2]);
	}
}
