/** An impact mark (kind 0) or a blood or shard particle (kind 1). */
public class Bullet extends Animator {
	public int color;
	public int decay;
	public int velX;
	public int velY;
}
