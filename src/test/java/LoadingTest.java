/*
 * Picks French, two steps right, at start. The test checks that loading reached 90, the first 87
 * images exist and French texts were read. It also checks that the new store holds high score
 * 9999, language 2 and sound mode 2.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class LoadingTest {
	@Test
	public void loadsStringsRecordAndAllImagesThenShowsTheTitle() throws Exception {
		GameCanvas canvas = Game.start();
		Game.press(Game.RIGHT, Game.RIGHT, Game.FIRE);
		Game.waitForTitle();
		assertEquals(90, canvas.loadProgress);
		for (int i = 0; i < 87; i++) {
			assertNotNull("image " + i, GameCanvas.sprites[i]);
		}
		assertEquals("Jouer", canvas.strings.get("game.start"));
		assertEquals("Déplacez-vous", canvas.instructions[0].substring(0, 13));
		assertArrayEquals(new int[] {9999, 2, 2}, Game.record());
	}
}
