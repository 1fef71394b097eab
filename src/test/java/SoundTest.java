/*
 * Checks that all 19 MIDI players exist at the title, and that with music on, moving through the
 * menu plays player 16 to its end.
 */
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class SoundTest {
	@Test
	public void withSoundOnTheMidiPlayersReallyPlay() {
		GameCanvas canvas = Game.title();
		for (int i = 0; i < 19; i++) {
			assertNotNull("player " + i, canvas.sounds[i]);
		}
		// A one-element array lets the listener lambda set a flag that the test polls.
		boolean[] ended = new boolean[1];
		canvas.sounds[16].addPlayerListener((player, event, data) -> ended[0] |= "endOfMedia".equals(event));
		Game.press(Game.RIGHT, Game.FIRE);
		Game.waitFor("music on", () -> GameCanvas.soundMode == 1);
		Game.press(Game.RIGHT);
		Game.waitFor("the menu sound played to its end", () -> ended[0]);
	}
}
