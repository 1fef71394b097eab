/*
 * Plays into the boss stage. Setting extraStage before the route selection lets the player's own
 * lane be chosen, and stageIndex is forced to 3 while the stage loads so the boss comes. The
 * boss's health bar is checked by one buffer pixel turning yellow. The boss's hp is then zeroed
 * and a fresh hit (hitStep 0) raised, which the waits expect to lead to death bursts in state 3,
 * the boss gone and the stage's end.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BossTest {
	@Test
	public void theBossComesWithAHealthBarAndDiesInBursts() {
		Game.title();
		GameCanvas.extraStage = 1;
		Game.routes();
		Game.selectOwnLane();
		Game.press(Game.FIRE);
		Game.waitFor("stage loading", () -> GameCanvas.subState == 14);
		GameCanvas.stageIndex = 3;
		Game.waitFor("the boss", () -> GameCanvas.bossState == 2 && boss() != null && boss().phase == 1);
		assertEquals(400, GameCanvas.bossMaxHp);
		Game.waitFor("the health bar", () -> Game.pixel(4, 122) == 0xFFFF00);
		Minion boss = boss();
		boss.hp = 0;
		boss.hitStep = 0;
		boss.hit = 1;
		Game.waitFor("death bursts", () -> boss.state == 3 && GameCanvas.bullets[0].state != 0);
		Game.waitFor("the boss destroyed", () -> GameCanvas.bossState == 3 && boss.state == 0);
		Game.waitFor("the end of the stage", () -> GameCanvas.phase == 2);
	}

	/**
	 * The first active soldier of kind 3, or null while none is active.
	 */
	private static Minion boss() {
		for (Minion soldier : GameCanvas.soldiers) {
			if (soldier.state != 0 && soldier.kind == 3) {
				return soldier;
			}
		}
		return null;
	}
}
