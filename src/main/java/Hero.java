/** The player: slot on the 3×3 grid, aim marker, weapons and hurt state. */
public class Hero extends Actor {
	public int subTimer;
	public int slot;
	public int aimOn;
	public int aimX;
	public int aimY;
	public int aimPulse;
	public int aimDir;
	public int weapon;
	public int weaponCount;
	public int weaponCursor;
	public int prevFrame;
	public int animating;
	public int hurt;
	public int hurtStep;
	public int hurtTimer;
	public int power;
	public int cooldown;
	/** Owned weapons in bar order, -1 for an empty box. */
	public int[] weaponOrder = new int[4];
	/** Indexed by weapon 0..3. */
	public int[] ammo = new int[4];
	public int[] maxAmmo = new int[4];
	public int[] reload = new int[4];
}
