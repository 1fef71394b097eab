/*
 * Checks that settings chosen on the title screen persist. After Spanish and music are picked, the
 * record holds high score, language and sound mode. A fresh canvas, built once the first game has
 * ended, reads all three back even though the statics were overwritten in between.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SavedSettingsTest {
	@Test
	public void recordLanguageAndSoundAreStoredAndReadBack() throws Exception {
		GameCanvas canvas = Game.start();
		Game.press(Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.FIRE);
		Game.waitForTitle();
		Game.press(Game.RIGHT, Game.FIRE);
		Game.waitFor("music on", () -> "<< Música >>".equals(GameCanvas.textBuffer));
		assertArrayEquals(new int[] {9999, 3, 1}, Game.record());
		canvas.exitRequested = true;
		Game.waitFor("the first game ended", () -> MIDletBridge.getCurrentMIDlet() != GameCanvas.midlet);
		// Changing the statics before the new canvas is built shows that the constructor takes
		// these values from the record.
		GameCanvas.soundMode = 2;
		GameCanvas.highScore = 5;
		GameCanvas again = new GameCanvas(GameCanvas.midlet);
		assertEquals(3, again.language);
		assertEquals(1, GameCanvas.soundMode);
		assertEquals(9999, GameCanvas.highScore);
		// The title strings are only checked once the new canvas runs on its own thread.
		new Thread(again).start();
		Game.waitForTitle();
		assertEquals("Empezar", again.strings.get("game.start"));
	}
}
