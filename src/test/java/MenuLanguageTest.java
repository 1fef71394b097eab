/*
 * From the title menu, opens the language choice and steps through it, checking the German and
 * then the French texts as each shows. After two left presses back to Start, it loads a stage and
 * checks by its corner pixel that frame 21 holds the French version of image 40.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuLanguageTest {
	@Test
	public void switchesEveryTextAndTheFrenchImage() {
		GameCanvas canvas = Game.title();
		int english = GameCanvas.sprites[40].getWidth();
		Game.press(Game.RIGHT, Game.RIGHT, Game.FIRE);
		Game.waitFor("German", () -> "<< Deutsch >>".equals(GameCanvas.textBuffer));
		assertEquals("Hilfe", canvas.strings.get("game.help"));
		assertEquals("Mit", canvas.instructions[0].substring(0, 3));
		Game.press(Game.FIRE);
		Game.waitFor("French", () -> "<< Français >>".equals(GameCanvas.textBuffer));
		assertEquals("Quitter", canvas.strings.get("softkeys.exit"));
		Game.press(Game.LEFT, Game.LEFT);
		Game.routes();
		Game.press(Game.FIRE);
		Game.waitFor("stage images", () -> GameCanvas.subState >= 17);
		int[] pixel = new int[1];
		GameCanvas.frames[21].getRGB(pixel, 0, 1, 0, 0, 1, 1);
		assertEquals("image 40 in French", 0xFF00A0, pixel[0] & 0xFFFFFF);
	}
}
