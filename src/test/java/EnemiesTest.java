/*
 * Waits for a soldier to spawn and hurt the hero, then moves the hero onto its cell and fires
 * until it dies. The test checks that hits lowered its hp, that blood particles appeared and that
 * its lane was freed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class EnemiesTest {
	@Test
	public void soldiersSpawnAdvanceAttackTakeHitsAndDie() {
		Game.play();
		Game.waitFor("a soldier", () -> soldier() != null && soldier().phase > 0);
		Game.noSpawns();
		Minion soldier = soldier();
		assertTrue(soldier.kind >= 0 && soldier.kind <= 2);
		assertEquals(1, GameCanvas.laneBusy[soldier.lane]);
		Game.waitFor("an attack", () -> GameCanvas.hero.hp < 50);
		int hp = soldier.hp;
		boolean[] hit = new boolean[1];
		Game.waitFor("the soldier shot dead", () -> {
			if (soldier.state == 1) {
				// The slot is the soldier's cell, with 40-pixel columns and 32-pixel rows both
				// clamped to 2; for example x 85, y 70 gives 2 * 3 + 2 = 8.
				GameCanvas.hero.slot = Math.min(2, soldier.y / 32) * 3 + Math.min(2, soldier.x / 40);
				Game.press(GameCanvas.hero.ammo[0] == 0 ? Canvas.KEY_NUM3 : Game.FIRE);
				// Only a fall in hp while the soldier is still in state 1 counts as a hit.
				hit[0] |= soldier.hp < hp;
			}
			return soldier.state == 0;
		});
		Game.waitFor("blood", () -> {
			for (Bullet bullet : GameCanvas.bullets) {
				if (bullet.state != 0 && bullet.kind == 1) {
					return true;
				}
			}
			return false;
		});
		assertTrue("hits took hp", hit[0]);
		assertEquals(0, GameCanvas.laneBusy[soldier.lane]);
	}

	private static Minion soldier() {
		for (Minion soldier : GameCanvas.soldiers) {
			if (soldier.state != 0) {
				return soldier;
			}
		}
		return null;
	}
}
