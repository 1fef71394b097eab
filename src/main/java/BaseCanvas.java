import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas under the game: the device font, the soft-key bar the game labels itself, the
 * held-key mask and the cheat code matched in GameCanvas.keyPressed.
 */
public abstract class BaseCanvas extends Canvas {

	/** While true, paint draws nothing; GameCanvas.repaintFrame clears it for its own repaints. */
	public boolean busy = true;

	public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/** Height of the soft-key bar at the bottom of the screen. */
	public int barHeight = font.getHeight() + 2;

	/** Labels of the left and right soft keys; null shows none. */
	public String leftSoftKey;
	public String rightSoftKey;

	/** With no labels paint blacks out the bar but for progress parts in progressMax: all of it. */
	public int progress = 0;
	public int progressMax = 1;

	/** Bits of the keys held down, as GameCanvas.setKeyState maps them. */
	public int inputMask;

	public int lastKeyCode;
	public int keyIndex;
	public boolean cheatActivated = false;
	/** No two neighbours are equal, since a repeated key counts once. */
	public int[] cheatSequence = {KEY_NUM7, KEY_NUM9, KEY_NUM7, KEY_NUM3, KEY_NUM1, KEY_NUM9};
	public int[] keyBuffer = new int[cheatSequence.length];

	public BaseCanvas() {
		setFullScreenMode(true);
	}

	public void setSoftKeys(String left, String right) {
		leftSoftKey = left;
		rightSoftKey = right;
	}

	/** Draws the soft-key bar with its labels at the bottom of the screen. */
	public void paintBase(Graphics g) {
		if (leftSoftKey == null && rightSoftKey == null) {
			return;
		}
		int top = getHeight() - barHeight;
		g.setColor(rgb(48, 48, 48));
		g.fillRect(0, top, getWidth(), barHeight);
		g.setColor(rgb(255, 255, 255));
		g.setFont(font);
		if (leftSoftKey != null) {
			g.drawString(leftSoftKey, 2, top + 1, Graphics.TOP | Graphics.LEFT);
		}
		if (rightSoftKey != null) {
			g.drawString(rightSoftKey, getWidth() - 2, top + 1, Graphics.TOP | Graphics.RIGHT);
		}
	}

	public int rgb(int r, int g, int b) {
		return r << 16 | g << 8 | b;
	}
}
