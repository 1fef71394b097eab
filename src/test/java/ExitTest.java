/*
 * Presses the right soft key at the title menu. The test checks that the MIDlet is destroyed,
 * exitRequested is set and the curtain has closed to half the game height.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void rightSoftKeyClosesTheCurtainAndEndsTheMidlet() {
		GameCanvas canvas = Game.title();
		Game.waitFor("menu soft keys", () -> canvas.rightSoftKey != null);
		canvas.keyPressed(Game.SOFT_RIGHT);
		Game.waitFor("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != GameCanvas.midlet);
		assertTrue(canvas.exitRequested);
		assertTrue(GameCanvas.curtainTop == GameCanvas.gameHeight / 2);
	}
}
