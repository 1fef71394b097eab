/*
 * Forces the crate to hold item 2 and puts the hero in the bottom-row slot of the crate's column
 * (6 + column). Firing there first opens the crate and then takes the item, which adds weapon 2
 * after weapon 0 with 40 rounds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CratesTest {
	@Test
	public void shootingTheCrateShowsItsItemAndShootingTheItemGivesIt() {
		Game.play();
		Game.noSpawns();
		Boss crate = GameCanvas.crate;
		crate.index = 2;
		GameCanvas.hero.slot = 6 + crate.column;
		Game.fireUntil("the crate shot", () -> crate.kind == 1);
		Game.waitFor("the item", () -> crate.sprite == 2 && crate.phase == 1);
		Game.fireUntil("the item taken", () -> crate.state == 0);
		assertArrayEquals(new int[] {0, 2, -1, -1}, GameCanvas.hero.weaponOrder);
		assertEquals(2, GameCanvas.hero.weaponCount);
		assertEquals(40, GameCanvas.hero.ammo[2]);
	}
}
