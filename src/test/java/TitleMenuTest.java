/*
 * Checks the title's OK and Exit soft keys and the 9999 record. It also checks that RIGHT cycles
 * four entries and wraps, and that LEFT wraps back the other way.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleMenuTest {
	@Test
	public void showsTheRecordAndCyclesTheFourEntries() {
		GameCanvas canvas = Game.title();
		Game.waitFor("soft keys", () -> "OK".equals(canvas.leftSoftKey));
		assertEquals("Exit", canvas.rightSoftKey);
		Game.waitFor("the record", () -> Game.shows("Record") && Game.shows("9999"));
		// The repeated Start proves the wrap from Help. The loop's last RIGHT leaves No sound
		// selected, so two LEFT presses pass Start and reach Help.
		String[] entries = {"<< Start >>", "<< No sound >>", "<< English >>", "<< Help >>", "<< Start >>"};
		for (String entry : entries) {
			Game.waitFor(entry, () -> entry.equals(GameCanvas.textBuffer));
			Game.press(Game.RIGHT);
		}
		Game.press(Game.LEFT, Game.LEFT);
		Game.waitFor("Help again", () -> "<< Help >>".equals(GameCanvas.textBuffer));
	}
}
