/*
 * Choosing the player's own lane shows the locked text and goes back to the selection. With
 * extraStage set, the same choice shows the open text and loads the stage with character 2. The
 * difficulty crawl's text is checked on the way.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RouteSelectionTest {
	@Test
	public void theOwnLaneIsLockedUntilTheExtraItemOpensIt() {
		GameCanvas canvas = Game.title();
		Game.press(Game.FIRE);
		Game.waitFor("the difficulty crawl", () -> GameCanvas.subState == 8
				&& canvas.strings.get("text.2").equals(GameCanvas.currentText));
		Game.press(Game.FIRE);
		Game.waitFor("the route selection", () -> GameCanvas.subState == 10);
		Game.selectOwnLane();
		Game.press(Game.FIRE);
		Game.waitFor("locked text", () -> canvas.strings.get("text.6").equals(GameCanvas.currentText));
		Game.waitFor("back to the selection", () -> GameCanvas.subState == 10);
		GameCanvas.extraStage = 1;
		Game.press(Game.FIRE);
		Game.waitFor("open text", () -> canvas.strings.get("text.7").equals(GameCanvas.currentText));
		Game.waitFor("stage loading", () -> GameCanvas.subState >= 14);
		assertEquals(2, GameCanvas.charIndex);
	}
}
