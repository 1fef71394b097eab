/*
 * Enters the six cheat keys during play with spawns held off. The test checks that they give the
 * extra item and its white icon, and that hp set to 20 is brought back to 50.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CheatTest {
	@Test
	public void theKeySequenceKeepsHpAtFiftyAndGivesTheExtraItem() {
		Game.play();
		Game.noSpawns();
		assertEquals(0, GameCanvas.extraStage);
		Game.press(Canvas.KEY_NUM7, Canvas.KEY_NUM9, Canvas.KEY_NUM7, Canvas.KEY_NUM3, Canvas.KEY_NUM1, Canvas.KEY_NUM9);
		Game.waitFor("the extra item", () -> GameCanvas.extraStage == 1);
		Game.waitFor("its icon", () -> Game.pixel(112, 4) == 0xFFFFFF);
		GameCanvas.hero.hp = 20;
		Game.waitFor("hp kept", () -> GameCanvas.hero.hp == 50);
	}
}
