/*
 * Pauses play with sound on and checks that FIRE does nothing while paused. Continuing must let
 * the end timer count down again with music playing, hideNotify must pause too, and Title must
 * lead back to the title menu with stageIndex back at 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class PauseTest {
	@Test
	public void pauseStopsPlayContinueResumesTheMusicTitleLeaves() {
		GameCanvas canvas = Game.title();
		GameCanvas.soundMode = 1;
		Game.routes();
		Game.press(Game.FIRE);
		Game.waitForPlay();
		Game.noSpawns();
		Game.waitFor("Pause label", () -> "Pause".equals(canvas.leftSoftKey));
		Game.press(Game.SOFT_LEFT);
		Game.waitFor("paused", () -> GameCanvas.inPause && "Continue".equals(canvas.leftSoftKey));
		assertEquals("Title", canvas.rightSoftKey);
		int endTimer = GameCanvas.endTimer;
		Game.press(Game.FIRE);
		// press returns only after the loop has taken the key, so a shot would already be counted
		// here.
		assertEquals(0, GameCanvas.shotCount);
		assertEquals(endTimer, GameCanvas.endTimer);
		Game.press(Game.SOFT_LEFT);
		Game.waitFor("play again", () -> !GameCanvas.inPause && GameCanvas.endTimer < endTimer);
		assertEquals(Player.STARTED, canvas.sounds[0].getState());
		canvas.hideNotify();
		assertTrue(GameCanvas.inPause);
		// a press taken by the play loop that was under way is lost, as on the phone: press again
		Game.waitFor("the pause left", () -> {
			if (GameCanvas.inPause) {
				Game.press(Game.SOFT_RIGHT);
			}
			return !GameCanvas.inPause;
		});
		Game.waitForTitle();
		assertEquals(0, GameCanvas.stageIndex);
	}
}
