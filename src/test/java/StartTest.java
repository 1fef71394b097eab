/*
 * Starts the game and waits for the picker to be drawn. It then repaints into an offscreen image
 * and samples three pixels: the black top-left border, the gray soft-key bar at the bottom centre,
 * and the title background above the centre.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsTheGameScreenWithBlackBordersAndTheSoftKeyBar() {
		GameCanvas canvas = Game.start();
		assertEquals("OK", canvas.leftSoftKey);
		int tick = GameCanvas.tick;
		// Waiting until the tick has moved at least two past the saved value gives the picker a
		// completed frame.
		Game.waitFor("the picker drawn", () -> GameCanvas.tick > tick + 1);
		Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.busy = false;
		canvas.paint(screen.getGraphics());
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		// Only the low 24 bits are compared, so the alpha byte from getRGB is ignored.
		assertEquals("border", 0x000000, pixel[0] & 0xFFFFFF);
		screen.getRGB(pixel, 0, 1, canvas.getWidth() / 2, canvas.getHeight() - 1, 1, 1);
		assertEquals("soft-key bar", canvas.rgb(48, 48, 48), pixel[0] & 0xFFFFFF);
		screen.getRGB(pixel, 0, 1, canvas.getWidth() / 2, canvas.getHeight() / 2 - 20, 1, 1);
		assertEquals("title background in the buffer", 0x1E1E50, pixel[0] & 0xFFFFFF);
	}
}
