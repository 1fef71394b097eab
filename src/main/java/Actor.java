/**
 * Something on the play field, at logical coordinates, with the progress fields that the hero,
 * soldiers, bullets and the crate share. GameCanvas holds the rules that move them.
 */
public class Actor {
	public int x;
	public int y;
	public int state;
	public int kind;
	public int level;
	public int index;
	public int phase;
	public int subPhase;
	public int step;
	public int timer;
	public int frame;
	public int size;
	public int hp;
}
