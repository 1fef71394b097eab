/** A text queued by GameCanvas.drawText, drawn by paint at logical coordinates. */
public class TextEntry {
	public String text;
	public int x;
	public int y;
	public int anchor;
	public int color;

	public TextEntry(String text, int x, int y, int anchor, int color) {
		this.text = text;
		this.x = x;
		this.y = y;
		this.anchor = anchor;
		this.color = color;
	}
}
