/*
 * Cycles the picker: right from English to German, then left twice, from index 1 to 0 and round to
 * Italian at index 4. The left soft key then confirms Italian and loads its texts.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguagePickerTest {
	@Test
	public void cyclesTheFiveLanguagesAndConfirmsOne() {
		GameCanvas canvas = Game.start();
		Game.waitFor("English shown", () -> "<< English >>".equals(GameCanvas.textBuffer));
		Game.press(Game.RIGHT);
		Game.waitFor("German shown", () -> "<< Deutsch >>".equals(GameCanvas.textBuffer));
		Game.press(Game.LEFT, Game.LEFT);
		Game.waitFor("Italian after wrapping", () -> "<< Italiano >>".equals(GameCanvas.textBuffer));
		Game.press(Game.SOFT_LEFT);
		Game.waitForTitle();
		assertEquals(4, canvas.language);
		assertEquals("Inizia", canvas.strings.get("game.start"));
	}
}
