/*
 * Gives the hero a handgun, a machine gun with 40 rounds and a shotgun with 1. It switches weapons
 * with # then 0 and checks that held fire repeats. It also checks that emptying the shotgun
 * removes it and returns to the handgun.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class WeaponsTest {
	@Test
	public void changesWeaponsFiresHeldAndDropsAnEmptiedWeapon() {
		Game.play();
		Game.noSpawns();
		GameCanvas.crate.state = 0;
		Hero hero = GameCanvas.hero;
		// Here -1 marks the unused slots, and weaponCount matches the three filled ones.
		hero.weaponOrder = new int[] {0, 2, 3, -1};
		hero.weaponCount = 3;
		hero.ammo[2] = 40;
		hero.ammo[3] = 1;
		Game.press(Canvas.KEY_POUND, Canvas.KEY_NUM0);
		Game.waitFor("the machine gun", () -> hero.weapon == 2 && hero.subPhase == 0 && hero.state == 1);
		assertEquals(9, hero.power);
		int shots = GameCanvas.shotCount;
		Game.canvas.keyPressed(Game.FIRE);
		// keyPressed without a matching keyReleased holds fire, so three or more new shots show
		// repeating fire.
		Game.waitFor("held fire", () -> GameCanvas.shotCount >= shots + 3);
		Game.canvas.keyReleased(Game.FIRE);
		Game.press(Canvas.KEY_POUND, Canvas.KEY_NUM0);
		Game.waitFor("the shotgun", () -> hero.weapon == 3 && hero.subPhase == 0 && hero.state == 1);
		int held = GameCanvas.shotCount;
		Game.press(Game.FIRE);
		Game.waitFor("the handgun again", () -> hero.weapon == 0 && hero.subPhase == 0 && hero.state == 1);
		// The single shell yields exactly one shot. The shotgun is then dropped, leaving {0, 2,
		// -1, -1} and a count of 2.
		assertEquals(held + 1, GameCanvas.shotCount);
		assertArrayEquals(new int[] {0, 2, -1, -1}, hero.weaponOrder);
		assertEquals(2, hero.weaponCount);
	}
}
