/*
 * Opens help from the title and scrolls its instructions. The highest scroll line is the line
 * count, less one for the empty entry StringTable.wrap appends and less the lines the panel shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {
	@Test
	public void showsTheInstructionsScrollsToTheLastLineAndGoesBack() {
		GameCanvas canvas = Game.title();
		Game.press(Game.LEFT, Game.FIRE);
		Game.waitFor("the help panel", () -> GameCanvas.subState == 30 && canvas.visibleLines > 0);
		int last = canvas.instructions.length - 1 - canvas.visibleLines;
		assertTrue("more lines than the panel holds", last > 0);
		Game.press(Game.DOWN);
		Game.waitFor("one line down", () -> canvas.scrollLine == 1);
		// Two presses more than needed show that scrolling stops at last instead of running past
		// it.
		for (int i = 0; i < last + 2; i++) {
			Game.press(Game.DOWN);
		}
		Game.waitFor("the end", () -> canvas.scrollLine == last);
		// At the end, the last shown line is the final text line before the empty entry.
		assertTrue(canvas.instructions[last + canvas.visibleLines - 1].endsWith("record."));
		Game.press(Game.UP);
		Game.waitFor("one line up", () -> canvas.scrollLine == last - 1);
		Game.press(Game.FIRE);
		Game.waitForTitle();
		assertEquals(0, GameCanvas.selection);
	}
}
