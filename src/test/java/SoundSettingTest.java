/*
 * Checks that fire on the sound entry switches to music (mode 1) and then to no sound (mode 2),
 * saving each mode in the record's third slot.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundSettingTest {
	@Test
	public void togglesMusicAndNoSoundAndSavesIt() throws Exception {
		Game.title();
		Game.press(Game.RIGHT, Game.FIRE);
		Game.waitFor("Music", () -> "<< Music >>".equals(GameCanvas.textBuffer));
		assertEquals(1, GameCanvas.soundMode);
		assertEquals(1, Game.record()[2]);
		Game.press(Game.FIRE);
		Game.waitFor("No sound", () -> "<< No sound >>".equals(GameCanvas.textBuffer));
		assertEquals(2, Game.record()[2]);
	}
}
