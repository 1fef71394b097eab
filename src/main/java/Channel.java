/** A sound channel: its state and the track it plays. */
public class Channel {
	public int state;
	public int track;
}
