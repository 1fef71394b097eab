/**
 * An actor drawn from an animation script of GameCanvas.animScriptTable, as setAnimation and
 * advanceAnimation step it; frame counts from baseFrame.
 */
public class Animator extends Actor {
	public int script;
	public int scriptPos;
	public int ticks;
	public int baseFrame;
}
