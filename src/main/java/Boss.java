/** The crate (kind 0) and the item it reveals once shot (kind 1). */
public class Boss extends Actor {
	public int fired;
	public int sprite;
	public int column;
	public int tier;
}
