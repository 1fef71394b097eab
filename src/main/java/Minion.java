/** A soldier of kind 0..2, or the boss (kind 3), walking its lane row by row. */
public class Minion extends Animator {
	public int lane;
	public int row;
	public int damage;
	public int interval;
	public int charge;
	public int hit;
	public int hitStep;
	public int moveTimer;
	public int waitTimer;
	public int burstTimer;
	public int halfHeight;
}
