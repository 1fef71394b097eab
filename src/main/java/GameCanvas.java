/*
 * Runs a whole shooting game on one canvas. The run() loop sleeps, moves the key bits gathered by
 * keyPressed into input, and calls updateState. updateState is a state machine over state,
 * subState, phase and subStep that draws each screen into a 160 by 160 off-screen image. Game
 * logic works in a 120 by 120 space; the drawing helpers scale coordinates by 160/120, and text is
 * queued in overlayItems for paint to draw over the buffer. During play, updateHero,
 * updateSoldier, updateCrate and updateBullet advance fixed pools of actors held in static fields,
 * sharing laneBusy and the effect pool, and step them through animScriptTable. Curtain, sprite
 * cache, MIDI and record-store helpers support these screens.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * run() holds the game loop. paint only copies the buffer and queued text to the screen, and the
 * key callbacks mostly just edit the input masks, so game state changes happen on the thread
 * running run().
 */
public class GameCanvas extends BaseCanvas implements Runnable {

	/**
	 * One player per track number, built from "/<track>.mid" by loadAllSounds. The play methods
	 * rebuild an entry with createPlayer when it is null.
	 */
	public Player sounds[] = new Player[19];

	/**
	 * Sleep per pass during active play (state 4, subState 20, phase 1). There tick advances only
	 * every fourth pass, so blinking driven by tick keeps a slower pace.
	 */
	public static int idleDelay = 100;
	/**
	 * Sleep per pass in every other state and while paused; here every pass advances tick.
	 */
	public static int tickDelay = 100;

	/**
	 * The title menu cursor wraps between 0 and this value, giving four entries matched by the
	 * menu constants below.
	 */
	public static int lastMenuItem = 3;

	/**
	 * Values of selection on the title menu: drawState(0) picks the label and subState 3 picks the
	 * action by comparing against them.
	 */
	public static int menuStart = 0;
	public static int menuSound = 1;
	public static int menuLanguage = 2;
	public static int menuHelp = 3;

	private final int baseSize = 100;
	/**
	 * Counts passes for countFrames, which runs the garbage collector and resets this once it
	 * passes 100.
	 */
	private int frameCounter = 0;

	public static int lastKey = 0;
	/**
	 * Shared cursor with a range per screen: 0..3 on the title menu, 0..2 on lane select, 0..1 on
	 * the continue menu. Each screen wraps it within its own range.
	 */
	public static int selection;
	public static int mode;
	public static int screenTop;
	/**
	 * Used here only to call notifyDestroyed when run() leaves its loop.
	 */
	public static R midlet;
	public static int paused;
	public static long lastTick;
	/**
	 * Pass counter whose low bits drive blinking: tick & 1 alternates each tick, and tick & 4
	 * gives four ticks on and four off.
	 */
	public static int tick;

	/**
	 * 0 plays effects only, 1 plays music and effects, and any other value is silent (see
	 * playSound). The title menu toggles between 1 and 2, and the value is saved with the record.
	 */
	public static int soundMode = 0;
	public static int hitCount = 0;
	public static boolean inPause = false;
	public static int wave = 0;
	public static int combo = 0;
	public static int lives = 0;
	public static int level = 0;
	public static int stage = 0;
	public static int flash = 0;
	public static int shake = 0;

	// input bit masks
	public static int prevInput;
	public static int releasedInput;
	/**
	 * Key bits seen by this update, set in setKeyState: 1..512 for digits 0..9, 1024 star, 2048
	 * pound, 4096 up, 8192 left, 16384 right, 32768 down, 65536 fire, 131072 key code -6, 262144
	 * key code -7. A mask such as 0x10020 therefore tests fire or 5 together.
	 */
	public static int input;
	/**
	 * Written by keyPressed under the canvas lock; run() copies it into input and clears it under
	 * the same lock.
	 */
	public static int pendingInput;

	// logical size of the play field
	public static int gameWidth = 120;
	/**
	 * Logic runs in a 120 by 120 space, and the drawing helpers map it onto the 160 pixel buffer,
	 * so logical 60 becomes pixel 80.
	 */
	public static int gameHeight = 120;

	public static int canvasWidth;
	public static int canvasHeight;

	public static int offsetX; // X displacement of origin for canvas
	public static int offsetY; // Y displacement of origin for canvas

	public static Image[] sprites = new Image[87]; // image cache

	/**
	 * Slots read by the drawing code, filled from the sprite cache. For example, subState 16
	 * copies sprites 19..86 into slots 0..67.
	 */
	public static Image[] frames = new Image[68];

	/**
	 * Slot 0 is the current backdrop. Slot 1 is the second frame that stages 0 and 2 flip to while
	 * the hero shakes in.
	 */
	public static Image[] backgrounds = new Image[2];

	/**
	 * Start of the boot chain. -10 leads to the language screen (-9) or skips it, -8 adds 3 to
	 * reach the loading state -5, and loading ends in restartGame, which moves to 4.
	 */
	public static int state = -10;
	/**
	 * Screen step inside state 4: 20 is active play, 30 is help, and values from 21 up that no
	 * case matches fall to the ending sequence.
	 */
	public static int subState = 0;
	/**
	 * Step inside the clear, game over and ending sequences; resetStage clears it.
	 */
	public static int subStep = 0;

	public int flashTimer = 0;
	public int cursorX = 0;
	public int cursorY = 0;
	public int cursorTimer = 0;

	/**
	 * General countdown reused by whichever step is running; each step sets it before counting
	 * down.
	 */
	public static int timer;
	/**
	 * spriteCount through animY are scratch values reused by the loading, lane select, iris, clear
	 * and ending steps.
	 */
	public static int spriteCount;
	public static int animIndex;
	public static int animFrame;
	public static int animPos;
	public static int animY;

	public static String textBuffer;
	public static String currentText;

	/**
	 * Scrolling text starts at gameWidth and moves left 4 per step until textX passes -textWidth,
	 * which means the string has left the screen.
	 */
	public static int textX;
	/**
	 * Y of the credit text; ending step 6 lowers it by one per step.
	 */
	public static int creditY;
	public static int textWidth;

	/**
	 * Fewest shots over a finished run. 9999 means none yet, and load and save turn a stored 0
	 * into 9999.
	 */
	public static int highScore = 9999;
	public static Random random;

	/**
	 * Heights of the black bars from the top and bottom edges, in logical units. 0 is fully open,
	 * gameHeight/2 (60) is fully closed, and 30 is the quarter position.
	 */
	public static int curtainTop;
	public static int curtainBottom;
	/**
	 * Set by item 6 or by the key sequence. Choosing the player lane then goes on to its stages
	 * instead of returning to lane select, and the HUD shows frame 65.
	 */
	public static int extraStage;

	/**
	 * Shots fired this run, capped at 9999. A run that ends with the boss keeps the lowest total
	 * as highScore and ranks it at 200, 300 and 400.
	 */
	public static int shotCount;
	/**
	 * 0..3 from shotCount at the end of a run; it picks the ending backdrop 15+rank and the ending
	 * text.
	 */
	public static int rank;

	/**
	 * Counts continues taken from the game over menu; the credit step checks it together with
	 * rank.
	 */
	public static int continueCount;
	/**
	 * These six values frame the hole of the iris in subState 17, in logical units; each step
	 * widens it by 8 per side.
	 */
	private static int curtainLeftEdge;
	private static int curtainRightEdge;
	private static int curtainRightWidth;

	private static int curtainTopEdge;
	private static int curtainBottomEdge;
	private static int curtainBottomGap;

	public static int pickedWeapon;

	/**
	 * 0..3, used as the index into every per-difficulty table. It rises by one, capped at 3, each
	 * time all stages of a lane are cleared, and a new run resets it to 0.
	 */
	public static int difficulty;
	/**
	 * Row of stageBackgrounds chosen on lane select. The lane holding 2 leads to charIndex 2, with
	 * four stages and the boss.
	 */
	public static int charIndex;
	/**
	 * Current stage within stageBackgrounds[charIndex]; reaching its length ends that lane.
	 */
	public static int stageIndex;
	/**
	 * Stages 0 and 2 play twice; this counts the replay so that the second clear moves on.
	 */
	public static int retryCount;
	/**
	 * Play phase: 0 hero entry, 1 fighting, 2 stage clear sequence, 3 and above game over.
	 */
	public static int phase;
	public static int resetCounter;

	public static int stageCleared;

	/**
	 * Low nibble 1 marks the field as cleared, and values from 2 up freeze hero input. High nibble
	 * 0x10 shows the clear text, and 0x20 draws frames 22+animY.
	 */
	public static int alertFlags;
	/**
	 * 0 normal stage, 1 boss waiting to spawn, 2 boss fighting, 3 boss defeated.
	 */
	public static int bossState;
	/**
	 * Hit points the boss started with. The health bar draws bossMaxHp/5 as its full width.
	 */
	public static int bossMaxHp;
	/**
	 * Counts down once per fighting step while enemies spawn. At 0 the stage moves to the clear
	 * sequence, and a resting crate other than level 2 starts to vanish.
	 */
	public static int endTimer;
	/**
	 * Index in laneChars of the value 2.
	 */
	public static int playerLane;
	/**
	 * A random ordering of 0..2 shown as three lanes; the chosen entry becomes charIndex.
	 */
	public static int[] laneChars = new int[3];

	public static Hero hero;
	/**
	 * Three enemy slots; state 0 marks a free slot for findFreeSoldier.
	 */
	public static Minion[] soldiers = new Minion[3];
	/**
	 * Forty effect slots for impacts, blood and shards; state 0 marks a free slot.
	 */
	public static Bullet[] bullets = new Bullet[40];
	/**
	 * Single crate or item actor, driven by updateCrate.
	 */
	public static Boss crate;
	/**
	 * Nineteen entries created in the constructor; the clear and credit steps set
	 * channels[0].state to 2.
	 */
	public static Channel[] channels;
	/**
	 * Draw order for the soldiers and the crate, rebuilt on each play step in updateState.
	 */
	public static int[] sortedOrder = new int[4];
	public static int sortedCount;
	/**
	 * Cell offsets hit by one shot; filled in updateHero.
	 */
	public static int[] shotOffsets = new int[5];
	/**
	 * 1 while a soldier stands in that lane. Spawning and the sideways moves of kinds 0..2 avoid
	 * busy lanes, and deaths and resets clear the flag.
	 */
	public static int[] laneBusy = new int[3];
	/**
	 * Steps left until trySpawnEnemy tries again. It is reset to 10 per stage and to
	 * spawnIntervals[difficulty] after each try.
	 */
	public static int spawnCountdown;

	/**
	 * Fighting steps per stage before spawning stops, per difficulty; for example 250 at
	 * difficulty 1.
	 */
	public static final int[] difficultyTimers = {200, 250, 150, 200};

	public static final int[] laneCharOrders = {
			0, 1, 2,
			0, 2, 1,
			1, 0, 2,
			1, 2, 0,
			2, 0, 1,
			2, 1, 0
	};

	/**
	 * One row per charIndex, holding the background sprite for each stage. Row lengths 2, 2 and 4
	 * give the stage counts.
	 */
	public static final int[][] stageBackgrounds = {
			{0, 2},
			{0, 3},
			{0, 4, 0, 5}
	};

	/**
	 * Shard colour per crate or item sprite, indexed by crate.sprite.
	 */
	public static final int[] shardColors = {
			8176931, 95268, 15099162, 12282619, 1976929, 111082, 14028896, 7521741
	};

	/**
	 * Eight possible crate items per difficulty. Items 1..3 are weapons and 4 and 5 heal, as
	 * handled in updateCrate.
	 */
	public static final int[] crateItems = {
			3, 2, 2, 2, 1, 1, 1, 1,
			4, 2, 2, 2, 1, 1, 1, 1,
			5, 4, 3, 3, 2, 2, 1, 1,
			5, 4, 3, 3, 2, 2, 1, 1
	};

	/**
	 * Chance out of 16, per difficulty, that the stage-end crate holds item 3 rather than item 1.
	 */
	public static final int[] itemChances = {12, 14, 16, 16};

	/**
	 * Groups of four indexed by weapon: from 0 ammo per refill, from 4 max ammo, from 8 cooldown
	 * steps, from 12 power. From 16 come three rows of four damage percentages, read as 16 +
	 * level*4 + weapon. Weapon 3, for example, gets 16 rounds, max 30, cooldown 8 and power 40.
	 */
	public static final int[] weaponStats = {
			12, 18, 40, 16, 12, 40, 80, 30, 1, 3, 0, 8, 10, 30, 9, 40,
			84, 92, 100, 100, 92, 96, 100, 100, 100, 100, 100, 100
	};

	/**
	 * Steps between spawn attempts, per difficulty.
	 */
	public static final int[] spawnIntervals = {10, 9, 9, 7};
	/**
	 * Chance out of 16 that an attempt spawns. The value 16 at difficulties 1 and 3 means every
	 * attempt spawns when a lane and a slot are free.
	 */
	public static final int[] spawnRates = {14, 16, 14, 16};

	/**
	 * Five values per enemy kind: 0 move interval, 1 hold time at the front rows, 2 charge needed
	 * for knockback, 3 hit points, 4 damage to the hero. Kind 3 is the boss, with 400 hit points.
	 */
	public static final int[] enemyStats = {
			9, 18, 5, 30, 10,
			8, 26, 5, 15, 8,
			10, 20, 5, 10, 8,
			4, 12, 5, 400, 10
	};

	/**
	 * Five multipliers per difficulty, in tenths, one per enemyStats field. At difficulty 3 the
	 * hit-point factor is 12, so the boss gets 400*12/10 = 480.
	 */
	public static final int[] difficultyScale = {
			10, 10, 10, 10, 10,
			9, 9, 10, 10, 11,
			8, 9, 10, 10, 11,
			8, 9, 11, 12, 13
	};

	/**
	 * Sixteen move codes per row, picked at random. Kinds 0..2 use their own row, and the boss
	 * uses row 3, or row 4 when it stands at row 2. Code 0 advances, 1 goes left, 2 goes right and
	 * 3 stays. For kind 2, codes 4 and 5 shift its vertical index; for the boss, 4 starts the
	 * vanish sequence.
	 */
	public static final int[] moveChoices = {
			0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 2,
			0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 4, 4, 5, 5, 5,
			0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 4, 4, 4, 4, 4, 4,
			0, 0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 4, 4, 4, 4, 4
	};

	/**
	 * Sixteen spawn codes per difficulty; the high nibble is the kind and the low nibble the
	 * level. 16 spawns kind 1 at level 0, 17 spawns kind 1 at level 1 (popping up at row 3), and
	 * 32 spawns kind 2.
	 */
	public static final int[] waveTable = {
			16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 17, 0, 0, 0, 32, 32,
			16, 16, 16, 16, 16, 16, 17, 0, 0, 0, 0, 1, 32, 32, 32, 32,
			16, 16, 16, 16, 17, 17, 0, 0, 0, 0, 0, 1, 32, 32, 32, 32,
			16, 16, 17, 17, 0, 0, 0, 0, 0, 0, 1, 1, 32, 32, 32, 32
	};

	/**
	 * x,y of the hero for each of the nine slots of a 3 by 3 grid, row by row. Slot 4 is the
	 * centre, at (60, 83).
	 */
	public static final int[] slotPositions = {
			32, 68, 60, 68, 92, 68, 32, 83, 60, 83,
			92, 83, 32, 103, 60, 103, 92, 103
	};

	/**
	 * Reticle position for each slot, in the same order; slot 4 aims at (60, 48).
	 */
	public static final int[] slotCenters = {
			32, 28, 60, 28, 92, 28, 32, 48, 60, 48,
			92, 48, 32, 72, 60, 72, 92, 72
	};

	/**
	 * One table per group (0 for kinds 0 and 1, 1 for kind 2, 2 for the boss), with ten values per
	 * lane: x,y for rows 0..4, read at lane*10 + row*2.
	 */
	public static final int[][] enemyPositions = {
			{
					40, 58, 36, 59, 24, 61, 20, 55, 18, 55, 60, 58, 60, 59, 60, 61, 60, 55, 60, 55,
					80, 58, 84, 59, 96, 61, 100, 55, 102, 55
			},
			{
					30, 48, 30, 48, 24, 48, 20, 48, 18, 48, 60, 48, 60, 48, 60, 48, 60, 48, 60, 48,
					90, 48, 90, 48, 96, 48, 100, 48, 102, 48
			},
			{
					40, 58, 36, 19, 24, 61, 20, 55, 18, 55, 60, 58, 60, 19, 60, 61, 60, 55, 60, 55,
					80, 58, 84, 19, 96, 61, 100, 55, 102, 55
			}
	};

	/**
	 * x of the crate for columns 0..2.
	 */
	public static final int[] crateX = {26, 60, 94};

	/**
	 * Five x,y start steps, one per particle index. updateBullet moves a particle by its pair
	 * once, then by twice that on every later step.
	 */
	public static final int[] moveVelocities = {2, -6, 8, 0, 2, 6, -4, 4, -4, -4};

	// pairs of (frame, ticks | 0x100 = stop, 0x200 = loop)
	public static final int[][] animScriptTable = {
			{0, 0x1FF},
			{1, 4, 2, 0x204},
			{3, 4, 4, 0x204},
			{5, 0x1FF},
			{6, 0x1FF},
			{0, 3, 1, 0x203},
			{2, 0x1FF},
			{3, 3, 4, 0x203},
			{5, 0x1FF},
			{6, 2, 7, 0x202},
			{8, 1, 9, 0x201},
			{0, 1, 1, 0x102},
			{2, 2, 3, 0x202},
			{4, 2, 5, 0x202},
			{6, 0x1FF},
			{7, 0x1FF},
			{8, 0x1FF},
			{9, 0x1FF},
			{1, 2, 0, 0x101},
			{0, 0x102},
			{0, 1, 1, 0x101},
			{0, 1, 1, 1, 2, 0x101}
	};

	/**
	 * Localized text for the current language, replaced by loadStrings.
	 */
	public StringTable strings;

	/**
	 * Set by hideNotify. createPlayer then builds three players per track and keeps only the last.
	 */
	public boolean resumeAfterHide = false;
	/**
	 * Ends the loop in run() at its next check.
	 */
	public boolean exitRequested = false;

	/**
	 * -1 until a language is chosen, which sends boot to the language screen. Values 0..4 select
	 * the text file in loadStrings and wrap on the menus.
	 */
	public int language = -1;
	public final int menuSize = 5;
	/**
	 * Last curtain target passed to slideCurtain. isTextShown reads it to decide whether queued
	 * text is drawn.
	 */
	public int textMode = -1;
	/**
	 * Filled width of the loading bar in buffer pixels. Three setup steps plus 87 sprites make 90,
	 * the width of the bar outline.
	 */
	public int loadProgress = 0;
	public int reservedCounter = 0;
	/**
	 * Track currently looping, or -1. The listener compares it to tell whether the track changed
	 * while it waited.
	 */
	public int musicTrack = -1;
	public String[] instructions = null;
	/**
	 * First instruction line shown on the help screen.
	 */
	public int scrollLine = 0;
	/**
	 * Number of instruction lines that fit the help panel; set in drawState(-3).
	 */
	public int visibleLines;

	/**
	 * 160 by 160 image that every screen draws into; paint copies it to the canvas.
	 */
	public static Image buffer = null;
	public static Graphics bufferGraphics = null;

	public Vector overlayItems = new Vector(); // text items drawn above the buffer image

	public boolean altImageLoaded = false; /* track if alt image was loaded */

	/**
	 * Attached by createPlayer to tracks 0, 5 and 6. On DEVICE_UNAVAILABLE it waits a second and
	 * restarts the player only if musicTrack has not changed in the meantime.
	 */
	public PlayerListener listener = new PlayerListener() {

		public void playerUpdate(Player player, String status, Object eventData) {
			if (status == PlayerListener.DEVICE_UNAVAILABLE) {
				try {
					int track = musicTrack;
					Thread.sleep(1000L);
					if (track == musicTrack) {
						player.start();
					}
				} catch (Exception ignored) {
				}
			}
		}
	};

	/**
	 * Order matters here. loadSave must run before loadStrings because it sets language, and
	 * sprites 6 and 7 are loaded up front because the language and loading screens draw them
	 * before the full load.
	 */
	public GameCanvas(R app) {

		midlet = app;

		mode = 0;

		screenTop = 200;

		random = new Random();

		canvasWidth = getWidth();
		canvasHeight = getHeight();

		// Centres the 160 pixel buffer; a 176 by 208 canvas gives offsets 8 and 24.
		offsetX = (canvasWidth - 160) / 2;
		offsetY = (canvasHeight - 160) / 2;

		int channelCount = 19;
		channels = new Channel[channelCount];

		for (int i = 0; i < channelCount; i++) {
			channels[i] = new Channel();
			channels[i].state = 0;
			channels[i].track = -1;
		}

		hero = new Hero();
		for (int i = 0; i < 3; i++) {
			soldiers[i] = new Minion();
		}

		for (int i = 0; i < 40; i++) {
			bullets[i] = new Bullet();
		}

		crate = new Boss();

		loadSave();
		loadStrings();

		frames[1] = loadSprite(6);
		backgrounds[0] = loadSprite(7);

		buffer = Image.createImage(160, 160);
		bufferGraphics = buffer.getGraphics();
		bufferGraphics.setColor(0x000000);
		bufferGraphics.fillRect(0, 0, 161, 161);

		// Builds every player up front. createPlayer returns null on failure, and the play methods
		// rebuild null entries later.
		loadAllSounds();
		System.gc();
	}

	/**
	 * Draws nothing while busy is true. repaintFrame clears busy only around its own repaint, so
	 * drawing happens when the game thread asks for it.
	 */
	public void paint(Graphics g) {
		try {
			if (!busy) {

				// Blacks out the margins around the buffer; the buffer's top edge sits barHeight/2
				// above the centred position.
				g.setColor(0x000000);
				g.fillRect(0, 0, getWidth(), offsetY - barHeight / 2);
				g.fillRect(0, 0, offsetX, getHeight());
				g.fillRect(getWidth() - offsetX, 0, offsetX, getHeight());
				g.fillRect(0, getHeight() - offsetY - 1 - barHeight / 2, getWidth(), offsetY + 1);

				// With no soft key labels set, a black strip starting
				// progress*barHeight/progressMax below the top of the bottom bar area covers the
				// rest of it.
				if (leftSoftKey == null && rightSoftKey == null) {
					g.fillRect(0, getHeight() - barHeight + progress * barHeight / progressMax, getWidth(), barHeight);
				}
				// y is clamped at 0 so that a short canvas does not push the buffer above the top.
				g.drawImage(buffer, offsetX, offsetY - barHeight / 2 < 0 ? 0 : offsetY - barHeight / 2, Graphics.TOP | Graphics.LEFT);

				g.setFont(font);

				// Queued text is drawn after the buffer and scaled like the drawing helpers, so x
				// 60 lands 80 pixels right of offsetX.
				if (isTextShown()) {
					for (int i = 0; i < overlayItems.size(); i++) {
						TextEntry entry = (TextEntry) overlayItems.elementAt(i);
						g.setColor(entry.color);
						g.drawString(entry.text,
								offsetX + entry.x * 160 / 120,
								offsetY - barHeight / 2 + entry.y * 160 / 120,
								entry.anchor);
					}
				}

				paintBase(g);
			}

		} catch (Exception e) {
		}

	}

	/**
	 * Game loop. Each pass sleeps, takes the keys gathered since the last pass, runs one
	 * updateState step and empties the text queue. It runs until exitRequested is set or an
	 * exception escapes the inner handlers.
	 */
	public void run() {
		bufferGraphics.setFont(font);
		int frameTick = 0;
		state = -10;

		try {

			while (!exitRequested) {

				// While paused, only key -6 (resume and restart music) or key -7 (go to the title)
				// act. All masks are cleared so that the key ending the pause does not also act in
				// play.
				if (inPause) {
					if ((pendingInput & 0x20000) != 0) {
						inPause = false;
						playStageMusic();
					} else if ((pendingInput & 0x40000) != 0) {
						restartGame();
					}
					inputMask = 0;
					pendingInput = 0;
					prevInput = 0;
					input = 0;
					repaintFrame();
					Thread.sleep(tickDelay);
					continue;
				}

				// Active play runs on idleDelay, and tick advances only on every fourth pass
				// through frameTick.
				if (state == 4 && subState == 20 && phase == 1) {
					Thread.sleep(idleDelay);

					if (++frameTick == 4) {
						lastTick = System.currentTimeMillis();
						tick += 1;
						frameTick = 0;
					}

					// prevInput keeps the previous pass's keys; weapon 2 uses it to fire on two
					// passes per press.
					prevInput = input;
					releasedInput = 0;

					synchronized (this) {
						input = pendingInput;
						pendingInput = 0;
						// Weapon 2 fires while fire is held. Fire bits still set in inputMask are
						// copied back into pendingInput so the next pass sees them again, and
						// inputMask is cut down to those bits. For other weapons inputMask is
						// cleared, so each press reaches input once.
						if (hero.weapon == 2) {
							if ((input & 0x10000) != 0 && (inputMask & 0x10000) != 0) {
								pendingInput |= 0x10000;
							}
							if ((input & 0x20) != 0 && (inputMask & 0x20) != 0) {
								pendingInput |= 0x20;
							}
							inputMask = pendingInput;
						} else {
							inputMask = 0;
						}
					}
				} else {
					// Menus and transitions: one tick per pass, and no held keys carry over.
					Thread.sleep(tickDelay);
					lastTick = System.currentTimeMillis();
					tick += 1;
					frameTick = 0;

					// prevInput is read from pendingInput just before input is, so both usually
					// hold the same keys. The intro uses this to check whether 0 is held.
					prevInput = pendingInput;
					releasedInput = 0;

					synchronized (this) {
						input = pendingInput;
						pendingInput = 0;
						inputMask = 0;
					}
				}

				// Draws one value per pass, so the generator advances even when the update draws
				// none.
				random.nextInt();

				// An exception in one update is dropped so the loop keeps running; the next pass
				// continues from whatever state was reached.
				try {
					updateState();
				} catch (Exception ignored) {
				}

				countFrames();
				// Screens repaint from inside updateState, so only text queued before that repaint
				// is shown; the queue then starts empty for the next pass.
				overlayItems.removeAllElements();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Called once the loop ends, whether through exitRequested or through an exception.
		midlet.notifyDestroyed();
	}

	/**
	 * One step of the top-level state machine. State 4 holds the whole game and repaints once at
	 * the end of each step; the other states repaint as they need.
	 */
	private void updateState() {
		switch (state) {

			case -10:
				// A first run with no saved language shows the picker, starting at 0.
				if (language == -1) {
					language = 0;
					state = -9;
					setSoftKeys("OK", null);
				} else {
					state = -8;
				}
				break;

			case -9:

				drawState(-1);
				// Fire/5 or key -6 confirms, and left/4 and right/6 cycle through 0..4 with wrap.
				if ((input & 0x10020) != 0 || (input & 0x20000) != 0) {
					setSoftKeys(null, null);
					state = -8;
				} else {
					if ((input & 0x2010) != 0) {
						language -= 1;
						if (language < 0) {
							language = 4;
						}
					} else if ((input & 0x4040) != 0) {
						language += 1;
						if (language > 4) {
							language = 0;
						}
					}
				}
				repaintFrame();
				break;

			case -8:
				// -8 + 3 = -5, the loading state.
				state += 3;
				break;

			case -5:
				// Loading happens in one step: strings, wrapped instructions, a save that stores
				// the chosen language, then all 87 sprites. The bar is redrawn after each part and
				// grows to 90.
				loadProgress = 0;

				drawState(-2);
				loadStrings();
				++loadProgress;

				drawState(-2);
				instructions = strings.wrap("instructions", 0, font, gameWidth - 22);
				++loadProgress;

				drawState(-2);
				saveRecord();
				++loadProgress;

				drawState(-2);

				// Fills the sprite cache, so later loadSprite calls for these numbers read from
				// memory instead of files.
				for (int idx = 0; idx < 87; idx++) {
					++loadProgress;
					loadSprite(idx);
					drawState(-2);
					repaintFrame();
				}

				// restartGame leaves the game at state 4, subState 2, with the curtain closed;
				// title music then starts.
				restartGame();

				playTitleMusic();

				break;
			// States 0..3 start a new run at the first step of state 4; the ending comes back here
			// through state 2.
			case 0:
			case 1:
			case 2:
			case 3:

				state = 4;
				subState = 0;

				break;
			case 4:
				// A confirm (fire/5 or key -6) counts as a press only when phase is neither 1 nor
				// 2, or in phase 2 once alertFlags reaches 2, so firing during play does not skip
				// screens. Each counted press plays track 5.
				int pressed = 0;

				if ((input & 0x10020) != 0 || (input & 0x20000) != 0) {
					if (phase != 1 && phase != 2 || phase == 2 && alertFlags >= 2) {
						pressed = 1;
						playSound(5, 64);
					}
				}

				switch (subState) {

					case 0:
						// New run: reset the counters and the hero, then set the intro text to
						// scroll in from the right edge.
						difficulty = 0;
						resetCounter = 0;
						extraStage = 0;
						shotCount = 0;
						continueCount = 0;
						resetStage(0);
						++subState;

						currentText = strings.get("text.1");
						textWidth = stringWidth(font, currentText);
						textX = gameWidth;
						break;

					case 1:
						clearScreen();

						bufferGraphics.setColor(0xFFFFFF);
						drawText(bufferGraphics, currentText, textX, 55, Graphics.TOP | Graphics.LEFT);
						setSoftKeys(strings.get("softkeys.ok"), null);

						// Scrolls until the text has left the screen. A confirm ends it early and
						// skips one more step, so the menu comes up without the curtain-opening
						// step.
						if (textX > -textWidth && pressed == 0 && (input & 0x20000) == 0) {
							textX -= 4;
						} else {
							++subState;
							if (pressed != 0 || (input & 0x20000) != 0) {
								++subState;
							}
							// Closed curtain for subState 2 to open.
							curtainTop = gameHeight / 2;
							curtainBottom = gameHeight / 2;

							pickedWeapon = 0;
							// Holding 0 as the intro ends starts the run at difficulty 3.
							if ((prevInput & 1) != 0) {
								pickedWeapon = 1;
								difficulty = 3;
							}

							prepareStage();
							frames[1] = loadSprite(6);
							backgrounds[0] = loadSprite(7);
						}
						break;

					case 2:
						drawState(0);
						// Opens the curtain in 12-unit steps; a confirm skips the rest.
						if (slideCurtain(2) || pressed != 0 || (input & 0x20000) != 0) {
							++subState;
							curtainTop = 0;
							curtainBottom = 0;
						}
						break;

					case 3:
						drawState(0);
						setSoftKeys(strings.get("softkeys.ok"), strings.get("softkeys.exit"));

						// Left/4 and right/6 move through the four menu entries with wrap, and
						// each move plays track 16.
						if ((input & 0x2010) != 0) {
							if (--selection < 0) {
								selection = lastMenuItem;
							}
							playSound(16, 64);
						}

						if ((input & 0x4040) != 0) {
							if (++selection > lastMenuItem) {
								selection = 0;
							}
							playSound(16, 64);
						}

						// Key -7 without a confirm exits. The curtain closes in a blocking loop,
						// the screen is cleared and requestQuit sets state -1. Returning here
						// skips the repaint at the end of state 4.
						if ((input & 0x10020) == 0 && (input & 0x20000) == 0) {
							if ((input & 0x40000) != 0) {
								setSoftKeys(null, null);
								exitRequested = true;
								while (!slideCurtain(0)) {
									repaintFrame();
									try {
										Thread.sleep(tickDelay);
									} catch (Exception e) {
									}
								}
								clearScreen();
								repaintFrame();

								try {
									Thread.sleep(tickDelay);
								} catch (Exception e) {
								}

								requestQuit();
								return;
							}
						} else {
							// Start hands over to subState 4, which closes the curtain from the
							// open position.
							if (selection == menuStart) {
								setSoftKeys(null, null);
								++subState;
								curtainTop = 0;
								curtainBottom = 0;
							}
							// Sound toggles between 1 and 2 and is saved at once.
							if (selection == menuSound) {
								if (soundMode == 1) {
									soundMode = 2;
								} else {
									soundMode = 1;
								}

								saveRecord();
							}

							// Help jumps to subState 30 at the first line.
							if (selection == menuHelp) {
								scrollLine = 0;
								subState = 30;
							}
							// Language cycles through 0..4. The strings and wrapped instructions
							// are rebuilt before saving so the menu redraws in the new language.
							if (selection == menuLanguage) {
								if (++language > 4) {
									language = 0;
								}

								loadStrings();
								instructions = strings.wrap("instructions", 0, font, gameWidth - 22);
								saveRecord();
							}
						}
						break;

					case 4: {
						drawState(0);
						// Closes the curtain, then marks it closed for the next steps and shuffles
						// the lanes.
						if (slideCurtain(0) || pressed != 0 || (input & 0x20000) != 0) {
							++subState;
							curtainTop = gameHeight / 2;
							curtainBottom = gameHeight / 2;
							// laneCharOrders holds the six orderings of 0..2, three entries
							// each. base picks one, and playerLane is the position holding 2.
							int base = (random.nextInt() >>> 1) % 6 * 3;
							laneChars[0] = laneCharOrders[base + 0];
							laneChars[1] = laneCharOrders[base + 1];
							laneChars[2] = laneCharOrders[base + 2];

							// Every ordering in laneCharOrders holds 2 once, so playerLane is
							// always set here.
							for (int k = 0; k < 3; k++) {
								if (laneChars[k] == 2) {
									playerLane = k;
								}
							}
						}
						break;
					}

					case 5:
						// Draws the closed curtain while the stage state is reset.
						slideCurtain(-1);

						resetStage(1);

						selection = 0;

						// Without extraStage the cursor starts off the player lane: if that lane
						// is 0, it starts at 1.
						if (selection == playerLane && extraStage == 0) {
							++selection;
						}

						++subState;

						System.gc();

						break;

					case 6:

						slideCurtain(-1);
						// Loads frames 0..5 from sprites 9..14 and the lane backdrop from sprite
						// 8. All of this happens in one step, because the loop runs until subState
						// changes.
						prepareStage();

						while (subState == 6) {
							if (animIndex < 6) {
								frames[animIndex] = loadSprite(animIndex + 9);
							} else {
								backgrounds[0] = loadSprite(8);
							}
							if (++animIndex > 6) {
								++subState;
							}
						}
						break;

					case 7: {
						// The curtain opens to the quarter position, and the difficulty name is
						// set up once it gets there.
						setSoftKeys(strings.get("softkeys.ok"), strings.get("softkeys.title"));

						String[] names = {strings.get("text.2"), strings.get("text.3"), strings.get("text.4"), strings.get("text.5")};

						drawState(1);
						if (slideCurtain(3)) {
							++subState;

							// text.2..text.5 match difficulty 0..3.
							currentText = names[difficulty];
							textWidth = stringWidth(font, currentText);
							textX = gameWidth;
						}

						// A confirm or key -6 skips straight to the lane choice, and key -7
						// returns to the title.
						if (pressed != 0 || (input & 0x20000) != 0) {
							subState = 10;
							curtainTop = 0;
							curtainBottom = 0;
						} else {
							if ((input & 0x40000) != 0) {
								restartGame();
							}
						}
						break;
					}

					case 8:
						// Scrolls the difficulty name under the curtain.
						drawState(1);
						slideCurtain(-1);
						bufferGraphics.setColor(0xFFFFFF);
						drawText(bufferGraphics, currentText, textX, gameHeight - 8, Graphics.BOTTOM | Graphics.LEFT);

						if (textX > -textWidth) {
							textX -= 4;
						} else {
							++subState;
						}

						if (pressed != 0 || (input & 0x20000) != 0) {
							subState = 10;
							curtainTop = 0;
							curtainBottom = 0;
						} else {
							if ((input & 0x40000) != 0) {
								restartGame();
							}
						}
						break;

					case 9:
						drawState(1);
						// Opens fully before the lane choice.
						if (slideCurtain(2)) {
							++subState;
						}

						if (pressed != 0 || (input & 0x20000) != 0) {
							subState = 10;
							curtainTop = 0;
							curtainBottom = 0;
						} else {
							if ((input & 0x40000) != 0) {
								restartGame();
							}
						}
						break;

					case 10:
						// Left and right move the cursor over lanes 0..2 with wrap.
						if ((input & 0x2010) != 0) {
							if (--selection < 0) {
								selection = 2;
							}
							playSound(16, 64);
						}

						if ((input & 0x4040) != 0) {
							if (++selection > 2) {
								selection = 0;
							}
							playSound(16, 64);
						}

						drawState(1);

						// Choosing the lane that holds 2 goes to subState 11, which returns here
						// unless extraStage is set. Any other lane goes to 14 and starts stage 0
						// of that row.
						if (pressed != 0 || (input & 0x20000) != 0) {
							charIndex = laneChars[selection];
							stageIndex = 0;
							retryCount = 0;

							if (selection == playerLane) {
								++subState;
							} else {
								subState = 14;
							}
						} else {
							if ((input & 0x40000) != 0) {
								restartGame();
							}
						}
						break;

					case 11:
						drawState(1);
						// The curtain closes to the quarter mark, then a message chosen by
						// extraStage scrolls.
						if (slideCurtain(1) || pressed != 0 || (input & 0x20000) != 0) {
							++subState;
							curtainTop = gameHeight / 2 / 2;
							curtainBottom = gameHeight / 2 / 2;

							if (extraStage == 0) {
								currentText = strings.get("text.6");
							} else {
								currentText = strings.get("text.7");
							}
							textWidth = stringWidth(font, currentText);

							textX = gameWidth;
						} else {
							if ((input & 0x40000) != 0) {
								restartGame();
							}
						}
						break;

					case 12:
						drawState(1);
						slideCurtain(-1);
						bufferGraphics.setColor(0xFFFFFF);
						drawText(bufferGraphics, currentText, textX, gameHeight - 8, Graphics.BOTTOM | Graphics.LEFT);

						if (textX > -textWidth) {
							textX -= 4;
						} else {
							++subState;
						}

						if (pressed != 0 || (input & 0x20000) != 0) {
							// Skipping jumps to subState 13 with the curtain already open.
							++subState;
							curtainTop = 0;
							curtainBottom = 0;
						} else {
							if ((input & 0x40000) != 0) {
								restartGame();
							}
						}
						break;

					case 13:
						drawState(1);
						// Without extraStage the player goes back to the lane choice; with it, the
						// player lane starts its stages.
						if (slideCurtain(2) || pressed != 0 || (input & 0x20000) != 0) {
							curtainTop = 0;
							curtainBottom = 0;

							if (extraStage == 0) {
								subState = 10;
							} else {
								++subState;
							}
						} else {
							if ((input & 0x40000) != 0) {
								restartGame();
							}
						}
						break;

					case 14:
						drawState(1);
						setSoftKeys(null, null);

						// Closes the curtain and moves on. slideCurtain(-1) draws the closed bars
						// without moving them.
						if (slideCurtain(0) || pressed != 0 || (input & 0x20000) != 0) {
							++subState;
							curtainTop = gameHeight / 2;
							curtainBottom = gameHeight / 2;
							slideCurtain(-1);
						}
						break;

					case 15:
						// Sets up the loader to copy sprites from 19 onward into frames from slot
						// 0.
						slideCurtain(-1);

						++subState;
						animIndex = 0;
						animFrame = 1;
						animPos = 19;
						timer = 67;
						spriteCount = 0;
						prepareStage();
						break;
					case 16: {
						System.out.println("control");
						// Loads sprites 19..86 into frames 0..67 in one step: 87 - 19 = 68
						// entries, the size of frames. This replaces the lane screen images in
						// slots 0..5.
						int done = 0;
						slideCurtain(-1);
						prepareStage();

						while (done == 0) {
							frames[animIndex++] = loadSprite(animPos++);
							++spriteCount;
							if (animPos == 87) {
								done = 1;
							}
						}
						if (done == 1) {
							System.gc();
							// stageBackgrounds[charIndex] gives the background sprite per stage, and
							// its length is the stage count. Stages 0 and 2 also load sprite 1 as
							// the alternate background frame.
							int frameId = stageBackgrounds[charIndex][stageIndex];
							backgrounds[0] = loadSprite(frameId);
							if (stageIndex == 0 || stageIndex == 2) {
								backgrounds[1] = loadSprite(1);
							}
							// The iris hole starts at x 44..76 and y 34..86 in logical units.
							curtainLeftEdge = 44;
							curtainRightEdge = 76;
							curtainRightWidth = 44;
							curtainTopEdge = 34;
							curtainBottomEdge = 86;
							curtainBottomGap = 34;
							++subState;
							animIndex = 0;
							animFrame = 0;
							animPos = 0;
							animY = 0;
							timer = 5;
						}
						break;
					}
					case 17:

						// Shows frames 26..29 in the hole, the first change after 5 steps and then
						// one every 2, with track 11 on the first change. After that the hole
						// widens by 8 per side per step; from 44 it takes 6 steps to reach 0, when
						// the full field shows.
						drawState(2);

						if (animFrame < 4) {
							drawImage(bufferGraphics, frames[animFrame + 26], 44, 34, Graphics.TOP | Graphics.LEFT);
						}

						bufferGraphics.setColor(0x400000);
						fillRect(bufferGraphics, 0, 0, curtainLeftEdge, gameHeight);
						fillRect(bufferGraphics, curtainRightEdge, 0, curtainRightWidth + 2, gameHeight);
						fillRect(bufferGraphics, 0, 0, gameWidth, curtainTopEdge);
						fillRect(bufferGraphics, 0, curtainBottomEdge, gameWidth, curtainBottomGap + 2);

						if (animFrame < 4) {
							if (--timer == 0) {
								timer = 2;
								if (animFrame++ == 0) {
									playSound(11, 64);
								}
							}
						} else {
							curtainLeftEdge -= 8;
							curtainRightEdge += 8;
							curtainRightWidth -= 8;
							curtainTopEdge -= 8;
							curtainBottomEdge += 8;
							curtainBottomGap -= 8;
							if (curtainLeftEdge <= 0) {
								curtainLeftEdge = 0;
								curtainRightEdge = 0;
								curtainRightWidth = 0;
								curtainTopEdge = 0;
								curtainBottomEdge = gameHeight;
								curtainBottomGap = 0;
								curtainTop = 0;
								curtainBottom = 0;
								++subState;
							}
						}

						break;
					case 18:
						// The per-stage reset (mode 2) keeps the run, the hero's weapons and the
						// hit points.
						drawState(2);

						slideCurtain(-1);
						resetStage(2);
						++subState;
						break;
					case 19:
						drawState(2);
						// The curtain opens, and only a counted press skips it. The boss stage
						// (charIndex 2, stage 3) sets bossState 1 and requests track 1; other
						// stages request track 0.
						if (slideCurtain(2) || pressed != 0) {
							++subState;
							curtainTop = 0;
							curtainBottom = 0;
							if (charIndex == 2 && stageIndex == 3) {
								bossState = 1;
								playSound(1, 64);
							} else {
								bossState = 0;
								playSound(0, 64);
							}
						}
						break;
					case 20: {
						// The hero updates first, then live soldiers and the crate. Each one still
						// live after its update joins sortedOrder for drawing.
						updateHero();

						sortedCount = 0;

						for (int i = 0; i < 3; i++) {
							if (soldiers[i].state != 0) {
								updateSoldier(soldiers[i]);
								if (soldiers[i].state != 0) {
									// Each live actor is packed as row << 4 | index. Index 0..2 is
									// a soldier and 0xF marks the crate, so the low nibble
									// picks what to draw and the high nibble is the depth. Rows
									// run 0..4, which fits the nibble, and the three soldiers plus
									// the crate fill the four entries.
									sortedOrder[sortedCount++] = soldiers[i].row << 4 | i;
								}
							}
						}

						if (crate.state != 0) {
							updateCrate(crate);
							if (crate.state != 0) {
								sortedOrder[sortedCount++] = crate.tier << 4 | 0xF;
							}
						}

						// order by depth; the crate goes last among equal depths
						for (int i = 0; i < sortedCount; i++) {
							// Pairwise swaps over at most four entries put lower rows first, so
							// higher rows are drawn later and appear on top.
							for (int k = 0; k < sortedCount; k++) {
								if (i == k) {
									continue;
								}
								if (i < k && (sortedOrder[i] & 0xF0) > (sortedOrder[k] & 0xF0) || k < i && (sortedOrder[k] & 0xF0) > (sortedOrder[i] & 0xF0)) {
									int tmp = sortedOrder[i];
									sortedOrder[i] = sortedOrder[k];
									sortedOrder[k] = tmp;
								}

								if ((sortedOrder[i] & 0xF0) == (sortedOrder[k] & 0xF0) && (i > k && (sortedOrder[i] & 0xF) == 0xF || k > i && (sortedOrder[k] & 0xF) == 0xF)) {
									int tmp = sortedOrder[i];
									sortedOrder[i] = sortedOrder[k];
									sortedOrder[k] = tmp;
								}
							}
						}

						// Effects spawned by this step's hero and actor updates get their first
						// update here.
						for (int i = 0; i < 40; i++) {
							if (bullets[i].state != 0) {
								updateBullet(bullets[i]);
							}
						}

						drawState(2);
						switch (phase) {
							case 0:

								break;
							case 1:
								// Key -6 pauses: the sounds stop and run() switches to the pause
								// loop on its next pass.
								setSoftKeys(strings.get("softkeys.pause"), null);
								if ((input & 0x20000) != 0) {
									inPause = true;
									stopAllSounds();
									setSoftKeys(strings.get("softkeys.continue"), strings.get("softkeys.title"));
								}
								// Normal stage: spawn until endTimer runs out, then start the
								// clear sequence.
								if (bossState == 0) {
									if (--endTimer != 0) {
										trySpawnEnemy();
										break;
									}
									++phase;
									subStep = 0;
									break;
								}
								if (bossState == 1) {
									// Boss stage: the boss takes a free soldier slot as kind 3,
									// once.
									int k = findFreeSoldier();
									if (k >= 0) {
										soldiers[k].state = 2;
										soldiers[k].kind = 3;
									}
									bossState = 2;
									break;
								}
								// The boss's death sets bossState 3, which starts the clear
								// sequence.
								if (bossState == 3) {
									++phase;
									subStep = 0;
								}
								break;
							case 2:
								switch (subStep) {

									case 0: {
										// Waits until no soldier or crate is left, then marks the
										// clear.
										boolean alive = false;
										for (int i = 0; i < 3; i++) {
											if (soldiers[i].state != 0) {
												alive = true;
												break;
											}
										}

										if (!alive && crate.state == 0) {
											alertFlags = 1;

											setSoftKeys(null, null);
											// When the sound mode is neither 0 nor 1, or on the
											// first pass of stages 0 and 2, step 1 is skipped.
											if (soundMode != 0 && soundMode != 1 || (stageIndex == 0 || stageIndex == 2) && retryCount == 0) {
												timer = 2;
												subStep += 2;
											} else {
												channels[0].state = 2;
												++subStep;
											}
										}

										if ((input & 0x20000) != 0) {
											inPause = true;
											stopAllSounds();
											setSoftKeys(strings.get("softkeys.continue"), strings.get("softkeys.title"));
										}
										break;
									}

									case 1:
										timer = 1;
										++subStep;
										break;

									case 2:
										if (--timer == 0) {
											// After the final stage of charIndex 0 or 1, a level-2
											// crate drops and stays until shot. For charIndex 0
											// without extraStage it holds item 6. Otherwise it
											// holds item 3 with chance itemChances[difficulty]/16
											// (12/16 at difficulty 0), else item 1.
											if (charIndex == 2 || stageIndex + 1 != stageBackgrounds[charIndex].length) {
												subStep += 2;
											} else {
												if (charIndex == 0 && extraStage == 0) {
													dropCrate(2, 6, 1, 2);
												} else {
													dropCrate(2, (random.nextInt() >>> 1) % 16 < itemChances[difficulty] ? 3 : 1, 1, 2);
												}
												++subStep;
											}
										}
										break;

									case 3:
										if (crate.state == 0) {
											++subStep;
										}
										break;

									case 4:
										// Waits for any hurt or weapon-change animation to finish
										// before showing the result.
										if (hero.hurt == 0 && hero.subPhase == 0) {
											alertFlags = 2;
											timer = 4;
											++subStep;
										}
										break;

									case 5:
										if (--timer == 0) {
											// The first clear of stage 0 or 2 replays the same
											// stage. Mode 3 clears only the actors, and hero.phase
											// 0 with retryCount 1 brings the hero in with the
											// shake and no crate. Otherwise the clear text shows
											// for 10 steps, or for 20 with track 2.
											if (bossState != 3 && (stageIndex == 0 || stageIndex == 2) && retryCount == 0) {
												resetStage(3);
												retryCount++;
												alertFlags = 0;
												phase = 0;
												hero.phase = 0;
												endTimer = difficultyTimers[difficulty];
												spawnCountdown = 10;
											} else {
												++subStep;
												alertFlags |= 0x10;
												timer = 10;
												if (soundMode == 0 || soundMode == 1) {
													playSound(2, 64);
													timer = 20;
												}
											}
										}
										break;

									case 6:
										// After the boss, the result frames (subSteps 7 and 8) are
										// skipped.
										if (timer == 0) {
											if (bossState != 3) {
												alertFlags &= 0xF;
												++subStep;
											} else {
												subStep += 3;
											}
											timer = 5;
										} else if (soundMode == 0 || soundMode == 1) {
											--timer;
										} else {
											--timer;
										}
										break;

									case 7:
										// 0x20 makes the play screen draw frames 22..24 while
										// animY counts 0..2, changing every 2 steps.
										if (--timer == 0) {
											++subStep;
											alertFlags |= 0x20;
											animY = 0;
											timer = 4;
											playSound(11, 64);
										}
										break;
									case 8:
										if (--timer == 0) {
											timer = 2;
											if (++animY > 2) {
												++subStep;
											}
										}
										break;
									case 9:
										if (--timer == 0) {
											++subStep;
											curtainTop = 0;
											curtainBottom = 0;
										}
										break;

									case 10:
										// The curtain closes, and the next step holds it closed
										// for four steps.
										if (slideCurtain(0) || pressed != 0) {
											curtainTop = gameHeight / 2;
											curtainBottom = gameHeight / 2;
											++subStep;
											timer = 4;
										}
										break;
									case 11:
										slideCurtain(-1);

										if (--timer == 0) {
											++subStep;
										}
										break;
									default:
										// Moves to the next stage or ends the lane. Past the last
										// stage, difficulty goes up (capped at 3) and play returns
										// to lane select at subState 5. Otherwise the next
										// backdrop loads and subState drops back by 2 to 18, the
										// per-stage reset.
										slideCurtain(-1);

										if (bossState != 3) {

											stageIndex++;
											if (stageIndex >= stageBackgrounds[charIndex].length) {
												stageCleared = 1;
												++difficulty;
												if (difficulty > 3) {
													difficulty = 3;
												}
												subState = 5;
												break;
											}

											int frameId = stageBackgrounds[charIndex][stageIndex];
											backgrounds[0] = loadSprite(frameId);
											if (stageIndex == 0 || stageIndex == 2) {
												backgrounds[1] = loadSprite(1);
											}
											subState -= 2;
										} else {
											// Defeating the boss ends the run and ranks it; for
											// example, 250 shots gives rank 1.
											if (shotCount < 200) {
												rank = 0;
											} else {
												if (shotCount < 300) {
													rank = 1;
												} else {
													if (shotCount < 400) {
														rank = 2;
													} else {
														rank = 3;
													}
												}
											}

											// Fewer shots than the record replaces it and saves
											// it.
											if (shotCount < highScore) {
												highScore = shotCount;
												saveRecord();
											}
											prepareStage();
											// The rank picks the ending backdrop from sprites
											// 15..18, and subState 21 lands in the ending
											// sequence.
											backgrounds[0] = loadSprite(15 + rank);
											++subState;
											subStep = 0;
										}
										break;
								}
								break;

							default:

								// Phase 3 is set when the hero falls off the field at 0 hit
								// points. Soft keys are cleared except on the continue menu.
								if (subStep != 4) {
									setSoftKeys(null, null);
								}

								switch (subStep) {

									case 0:
										++subStep;
										curtainTop = 0;
										curtainBottom = 0;
										break;

									case 1:
										// The game over banner shows for 32 steps with track 3, or
										// for 16 when silent.
										if (soundMode == 0 || soundMode == 1) {
											playSound(3, 64);
											timer = 32;
										} else {
											timer = 16;
										}

										++subStep;
										break;

									case 2:
										setSoftKeys(strings.get("softkeys.ok"), null);

										bufferGraphics.setColor(0xBF);
										fillRect(bufferGraphics, 0, 25, gameWidth, 30);
										bufferGraphics.setColor(0xFF0000);

										drawText(bufferGraphics, strings.get("game.gameover"), gameWidth / 2, 34, Graphics.TOP | Graphics.HCENTER);

										if (timer != 0) {
											if (soundMode == 0 || soundMode == 1) {
												--timer;
											} else {
												--timer;
											}
											break;
										}

										// Then the curtain closes, and resetStage(3) clears the
										// actors behind it.
										if (slideCurtain(0) || pressed != 0 || (input & 0x20000) != 0) {
											setSoftKeys(null, null);
											resetStage(3);
											curtainTop = gameHeight / 2;
											curtainBottom = gameHeight / 2;
											subStep++;
											timer = 2;
										}
										break;

									case 3:
										slideCurtain(-1);

										if (--timer == 0) {
											++subStep;
											selection = 0;
										}

										break;

									default:
										// Continue menu: up/2 and down/8 move the cursor and a
										// confirm acts. Continue does a full reset (50 hit points,
										// handgun only), keeps difficulty and returns to lane
										// select; the other entry goes to the title.
										setSoftKeys(strings.get("softkeys.ok"), null);

										slideCurtain(-1);

										bufferGraphics.setColor(0xBF0000);
										fillRect(bufferGraphics, 20, 30, 80, 60);

										bufferGraphics.setColor(0xFFFFFF);
										drawText(bufferGraphics, strings.get("game.continue"), 42, 45, Graphics.TOP | Graphics.LEFT);
										drawText(bufferGraphics, strings.get("game.title"), 42, 65, Graphics.TOP | Graphics.LEFT);
										drawText(bufferGraphics, "->", 27, selection == 0 ? 45 : 65, Graphics.TOP | Graphics.LEFT);
										if ((input & 0x1004) != 0) {
											if (--selection < 0) {
												selection = 1;
											}
											playSound(16, 64);
										}
										if ((input & 0x8100) != 0) {
											if (++selection > 1) {
												selection = 0;
											}
											playSound(16, 64);
										}
										if ((input & 0x10020) != 0 || (input & 0x20000) != 0) {
											if (selection == 0) {
												resetStage(0);
												subState = 5;
												continueCount++;
											} else {
												restartGame();
											}

											playSound(5, 64);

										}
										break;
								}
								break;
						}
						break;
					}

					case 30:
						// Help screen: a confirm returns to the title, and up/2 and down/8 scroll.
						setSoftKeys(strings.get("softkeys.ok"), null);

						drawState(-3);

						if ((input & 0x10020) != 0 || (input & 0x20000) != 0) {
							restartGame();
						} else {
							if ((input & 0x1004) != 0) {
								if (--scrollLine < 0) {
									scrollLine = 0;
								}
							} else if ((input & 0x8100) != 0 && ++scrollLine > instructions.length - 1 - visibleLines) {
								scrollLine = instructions.length - 1 - visibleLines;
							}
						}
						break;

					default:
						// ending sequence
						setSoftKeys(strings.get("softkeys.ok"), null);
						// Ending: the rank backdrop, the rank text with the shot count, then a
						// final message, then back to the title through restartGame.
						switch (subStep) {
							case 0:
								bufferGraphics.setColor(0xFF8000);
								fillRect(bufferGraphics, 0, 0, gameWidth, gameHeight);
								drawImage(bufferGraphics, backgrounds[0], 15, 40, Graphics.TOP | Graphics.LEFT);
								// Waits for the curtain to open to the quarter mark, or for a
								// counted press, then plays track 4.
								if (!slideCurtain(3) && pressed == 0 && (input & 0x20000) == 0) {
									break;
								}
								playSound(4, 64);
								subStep++;
								curtainTop = gameHeight / 2 / 2;
								curtainBottom = gameHeight / 2 / 2;
								textX = gameWidth;
								break;
							case 1:
								// rank 0..3 selects text.8..text.11.
								currentText = (new String[]{strings.get("text.8"), strings.get("text.9"), strings.get("text.10"),
										strings.get("text.11")})[rank];
								textWidth = stringWidth(font, currentText);
								bufferGraphics.setColor(0xFF8000);
								fillRect(bufferGraphics, 0, 0, gameWidth, gameHeight);
								drawImage(bufferGraphics, backgrounds[0], 15, 40, Graphics.TOP | Graphics.LEFT);
								slideCurtain(-1);
								bufferGraphics.setColor(0xFFFFFF);
								textBuffer = strings.get("game.bullets") + " : " + shotCount;
								drawText(bufferGraphics, textBuffer, (gameWidth - stringWidth(font, textBuffer)) / 2, 8, Graphics.TOP | Graphics.LEFT);
								drawText(bufferGraphics, currentText, textX, gameHeight - 8, Graphics.BOTTOM | Graphics.LEFT);
								if (textX > -textWidth && pressed == 0 && (input & 0x20000) == 0) {
									textX -= 4;
									break;
								}
								subStep++;
								timer = 5;
								break;
							case 2:
								slideCurtain(-1);
								if (--timer == 0) {
									subStep++;
								}
								break;
							case 3:
								// Closes the curtain, then shows text.13 at the centre and scrolls
								// text.12 beneath it.
								if (!slideCurtain(0) && pressed == 0 && (input & 0x20000) == 0) {
									break;
								}
								subStep++;
								curtainTop = gameHeight / 2;
								curtainBottom = gameHeight / 2;
								currentText = strings.get("text.12");
								textWidth = stringWidth(font, currentText);
								textX = gameWidth;
								break;
							case 4:
								slideCurtain(-1);
								textBuffer = strings.get("text.13");
								bufferGraphics.setColor(0xFF0000);
								drawText(bufferGraphics, textBuffer, (gameWidth - stringWidth(font, textBuffer)) / 2, 54, Graphics.TOP | Graphics.LEFT);
								// The text is drawn twice, offset by one, before the main colour,
								// which gives a shadow.
								drawText(bufferGraphics, textBuffer, (gameWidth - stringWidth(font, textBuffer)) / 2 + 1, 55, Graphics.TOP | Graphics.LEFT);
								bufferGraphics.setColor(0xFFFF00);
								drawText(bufferGraphics, textBuffer, (gameWidth - stringWidth(font, textBuffer)) / 2, 55, Graphics.TOP | Graphics.LEFT);
								bufferGraphics.setColor(0xFFFFFF);
								drawText(bufferGraphics, currentText, textX, gameHeight - 8, Graphics.BOTTOM | Graphics.LEFT);
								if (textX > -textWidth && pressed == 0 && (input & 0x20000) == 0) {
									textX -= 4;
									break;
								}
								subStep++;
								timer = 5;
								clearScreen();
								break;
							case 5:
								// After five steps, restartGame returns to the title.
								if (--timer == 0) {
									restartGame();
								}
								break;
							case 6:
								// Credits: creditY drops by one per step, so the text moves up.
								// Scrolling ends once creditY + 424 falls below -15.
								drawState(3);
								creditY--;
								if (creditY + 204 + 165 + 55 == 40) {
									channels[0].state = 2;
								}
								if (creditY + 204 + 165 + 55 >= -15 && pressed == 0 && (input & 0x20000) == 0) {
									break;
								}
								clearScreen();
								// A rank below 3 with fewer than 4 continues goes to the final
								// wait. Otherwise a random frame, 36 or 43, pops up from below.
								if (rank < 3 && continueCount < 4) {
									subStep = 10;
									timer = 5;
									break;
								}
								subStep++;
								animFrame = (random.nextInt() >>> 1) % 2 == 0 ? 36 : 43;
								animPos = gameWidth / 2;
								animY = gameHeight + frames[animFrame].getHeight() * 120 / 160 / 2;
								playSound(18, 64);
								break;
							case 7:
								// Rises 30 per step until its bottom reaches the field bottom,
								// holds for 3 steps, then drops 30 per step out of view.
								if ((animY -= 30) <= gameHeight - frames[animFrame].getHeight() * 120 / 160 / 2) {
									subStep++;
									timer = 3;
									animY = gameHeight - frames[animFrame].getHeight() * 120 / 160 / 2;
								}
								clearScreen();
								drawImage(bufferGraphics, frames[animFrame],
										animPos - frames[animFrame].getWidth() * 120 / 160 / 2,
										animY - frames[animFrame].getHeight() * 120 / 160 / 2,
										Graphics.TOP | Graphics.LEFT);
								break;
							case 8:
								if (--timer == 0) {
									subStep++;
								}
								clearScreen();
								drawImage(bufferGraphics, frames[animFrame],
										animPos - frames[animFrame].getWidth() * 120 / 160 / 2,
										animY - frames[animFrame].getHeight() * 120 / 160 / 2,
										Graphics.TOP | Graphics.LEFT);
								break;
							case 9:
								if ((animY += 30) > gameHeight + frames[animFrame].getHeight() * 120 / 160 / 2) {
									timer = 5;
									subStep++;
								}
								clearScreen();
								drawImage(bufferGraphics, frames[animFrame],
										animPos - frames[animFrame].getWidth() * 120 / 160 / 2,
										animY - frames[animFrame].getHeight() * 120 / 160 / 2,
										Graphics.TOP | Graphics.LEFT);
								break;
							default:
								// State 2 reaches subState 0 of state 4 on the next step, which
								// starts a new run.
								if (--timer == 0) {
									state = 2;
									subState = 0;
									clearScreen();
								}
								break;
						}
						break;
				}

				repaintFrame();
				break;
			default:
				break;
		}
	}

	/**
	 * Fills 121 logical units, which scales to 161 pixels and covers the whole 160 buffer. It also
	 * drops queued text, so a cleared screen shows none.
	 */
	private void clearScreen() {
		bufferGraphics.setColor(0x000000);
		fillRect(bufferGraphics, 0, 0, gameWidth + 1, gameHeight + 1);
		bufferGraphics.setColor(0xFFFFFF);
		overlayItems.removeAllElements();
	}

	private void prepareStage() {
	}

	/**
	 * Blocks in its own loop until the curtain has closed, repainting each pass, and leaves the
	 * title at subState 2, which reopens it. The run counters, the inputs and the hero are reset
	 * for a new run.
	 */
	private void restartGame() {
		setSoftKeys(null, null);
		state = 4;
		subState = 2;

		difficulty = 0;
		resetCounter = 0;

		extraStage = 0;
		shotCount = 0;
		continueCount = 0;

		prepareStage();
		frames[1] = loadSprite(6);
		backgrounds[0] = loadSprite(7);

		selection = 0;

		inPause = false;
		inputMask = 0;
		pendingInput = 0;
		prevInput = 0;
		input = 0;
		resetStage(0);
		while (!slideCurtain(0)) {
			repaintFrame();
			try {
				Thread.sleep(tickDelay);
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Screen codes: -3 help, -2 loading, -1 language, 0 title, 1 lane select, 2 play, and any
	 * other value the credits. Every screen starts from clearScreen.
	 */
	private void drawState(int screen) {
		clearScreen();

		switch (screen) {
			case -3: {
				// (120 - 96) / 2 = 12 centres a 96-unit-high backdrop.
				drawImage(bufferGraphics, backgrounds[0], 0, (gameHeight - 96) / 2, Graphics.TOP | Graphics.LEFT);
				// frames[1] is centred horizontally: its pixel width is scaled to logical units
				// before the gap is halved.
				drawImage(bufferGraphics, frames[1], (gameWidth - frames[1].getWidth() * 120 / 160) / 2, gameHeight - 2, Graphics.BOTTOM | Graphics.LEFT);

				// The help panel is laid out directly in buffer pixels, not through the scaling
				// helpers. visibleLines is the panel height divided by the line height (font
				// height * 3/4 + 2); with barHeight 20 and a 16-pixel font, (160 - 20 - 40) / 14 =
				// 7.
				int scale = 1;
				int viewWidth = 160 / scale;
				int viewHeight = 160 / scale;
				int top = 10;
				int left = 10;
				int padding = 10;
				visibleLines = (viewHeight - barHeight - top * 2 - padding * 2) / (font.getHeight() * 120 / 160 + 2);

				int contentPageWidth = viewWidth - left * 2;
				int contentPageHeight = padding * 2 + (font.getHeight() * 120 / 160 + 2) * visibleLines;
				bufferGraphics.setColor(rgb(0, 0, 0));
				bufferGraphics.fillRect(left - 2, top - 2, contentPageWidth + 4, contentPageHeight + 4);
				bufferGraphics.setColor(rgb(255, 255, 255));
				bufferGraphics.fillRect(left - 1, top - 1, contentPageWidth + 2, contentPageHeight + 2);
				bufferGraphics.setColor(rgb(255, 215, 0));
				bufferGraphics.fillRect(left, top, contentPageWidth, contentPageHeight);

				bufferGraphics.setColor(rgb(0, 0, 0));
				for (int i = 0; i < visibleLines; i++) {
					// Uses the same length - 1 bound as the scroll clamp.
					if (scrollLine + i < instructions.length - 1) {
						bufferGraphics.drawString(instructions[scrollLine + i], viewWidth / 2, top + padding + i * (font.getHeight() * 120 / 160 + 2) + 1, Graphics.TOP | Graphics.HCENTER);
					}
				}

				// scroll arrows
				if (scrollLine != 0 && instructions.length - 1 > visibleLines) {
					// The up arrow shows once scrolled and when the text is longer than the panel;
					// the down arrow shows while more lines remain below.
					bufferGraphics.drawLine(viewWidth * scale / 2 - 2, (top + padding / 2) * scale - 2, viewWidth * scale / 2 + 3, (top + padding / 2) * scale - 2);
					bufferGraphics.drawLine(viewWidth * scale / 2 - 1, (top + padding / 2) * scale - 3, viewWidth * scale / 2 + 2, (top + padding / 2) * scale - 3);
					bufferGraphics.drawLine(viewWidth * scale / 2, (top + padding / 2) * scale - 4, viewWidth * scale / 2 + 1, (top + padding / 2) * scale - 4);
				}

				if (scrollLine < instructions.length - 1 - visibleLines) {
					bufferGraphics.drawLine(viewWidth * scale / 2 - 2, (top + contentPageHeight - padding / 2) * scale + 2, viewWidth * scale / 2 + 3, (top + contentPageHeight - padding / 2) * scale + 2);
					bufferGraphics.drawLine(viewWidth * scale / 2 - 1, (top + contentPageHeight - padding / 2) * scale + 3, viewWidth * scale / 2 + 2, (top + contentPageHeight - padding / 2) * scale + 3);
					bufferGraphics.drawLine(viewWidth * scale / 2, (top + contentPageHeight - padding / 2) * scale + 4, viewWidth * scale / 2 + 1, (top + contentPageHeight - padding / 2) * scale + 4);
				}
				break;
			}
			case -2:
				drawImage(bufferGraphics, backgrounds[0], 0, (gameHeight - 96) / 2, Graphics.TOP | Graphics.LEFT);

				bufferGraphics.setColor(0xFFFFFF);
				// Bar outline in buffer pixels, 90 wide to match the final loadProgress.
				bufferGraphics.drawRect(35, 130, 90, 5);
				bufferGraphics.fillRect(35, 130, loadProgress, 5);
				drawImage(bufferGraphics, frames[1], (gameWidth - frames[1].getWidth() * 120 / 160) / 2, gameHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
				break;
			case -1:
				drawImage(bufferGraphics, backgrounds[0], 0, (gameHeight - 96) / 2, Graphics.TOP | Graphics.LEFT);
				textBuffer = "<< " + strings.getIndexed("locale", language) + " >>";
				drawText(bufferGraphics, textBuffer, (gameWidth - stringWidth(font, textBuffer)) / 2, 108, Graphics.BOTTOM | Graphics.LEFT);
				drawImage(bufferGraphics, frames[1], (gameWidth - frames[1].getWidth() * 120 / 160) / 2, gameHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
				break;
			case 0:

				drawImage(bufferGraphics, backgrounds[0], 0, (gameHeight - 96) / 2, Graphics.TOP | Graphics.LEFT);

				bufferGraphics.setColor(0xFFFFFF);

				// Title: the best score under its label, then the entry named by selection; the
				// sound entry names the current soundMode.
				textBuffer = strings.get("game.score");
				drawText(bufferGraphics, textBuffer, (gameWidth - stringWidth(font, textBuffer)) / 2, 70, Graphics.TOP | Graphics.LEFT);

				textBuffer = String.valueOf(highScore);
				drawText(bufferGraphics, textBuffer, (gameWidth - stringWidth(font, textBuffer)) / 2, 82, Graphics.TOP | Graphics.LEFT);

				if (selection == menuStart) {
					textBuffer = "<< " + strings.get("game.start") + " >>";
				}
				if (selection == menuSound) {
					if (soundMode == 0) {
						textBuffer = "<< " + strings.get("game.effect") + " >>";
					} else if (soundMode == 1) {
						textBuffer = "<< " + strings.get("game.bgm") + " >>";
					} else {
						textBuffer = "<< " + strings.get("game.nosound") + " >>";
					}
				}

				if (selection == menuHelp) {
					textBuffer = "<< " + strings.get("game.help") + " >>";
				}

				if (selection == menuLanguage) {
					textBuffer = "<< " + strings.getIndexed("locale", language) + " >>";
				}

				drawText(bufferGraphics, textBuffer, (gameWidth - stringWidth(font, textBuffer)) / 2, 108, Graphics.BOTTOM | Graphics.LEFT);
				drawImage(bufferGraphics, frames[1], (gameWidth - frames[1].getWidth() * 120 / 160) / 2, gameHeight - 2, Graphics.BOTTOM | Graphics.LEFT);

				break;
			case 1:
				drawImage(bufferGraphics, backgrounds[0], 0, (gameHeight - 96) / 2, Graphics.TOP | Graphics.LEFT);
				// frames[playerLane] marks the player lane. Frames 3..5 cycle each step as the
				// cursor, 30 units apart per lane.
				drawImage(bufferGraphics, frames[0 + playerLane], 0, (gameHeight - 96) / 2, Graphics.TOP | Graphics.LEFT);

				if (subState >= 10) {

					if (++animIndex > 2) {
						animIndex = 0;
					}
					drawImage(bufferGraphics, frames[3 + animIndex], 30 + selection * 30 - 4, 65, Graphics.TOP | Graphics.LEFT);
				}

				if (extraStage != 0) {
					drawImage(bufferGraphics, frames[65], 82, 0, Graphics.TOP | Graphics.LEFT);
				}

				break;
			case 2:

				// Stages 0 and 2 flip between two backdrops on each even tick while the hero
				// shakes in; the other stages use one backdrop.
				if (stageIndex != 0 && stageIndex != 2) {
					drawImage(bufferGraphics, backgrounds[0], 0, 0, Graphics.TOP | Graphics.LEFT);
				} else {
					if (hero.animating == 0) {
						animPos = 0;
					} else if ((tick & 1) == 0) {
						animPos = ++animPos & 1;
					}
					drawImage(bufferGraphics, backgrounds[animPos], 0, 0, Graphics.TOP | Graphics.LEFT);
				}

				if ((alertFlags & 0xF0) == 0x20) {
					drawImage(bufferGraphics, frames[22 + animY], 52, 40, Graphics.TOP | Graphics.LEFT);
				}

				for (int i = 0; i < sortedCount; i++) {
					int idx = sortedOrder[i] & 0xF;
					if (idx != 0xF) {
						// a dying soldier blinks
						if (soldiers[idx].state != 3 || (tick & 1) != 0) {
							drawImage(bufferGraphics, frames[30 + (soldiers[idx].baseFrame + soldiers[idx].frame)],
									soldiers[idx].x - frames[30 + (soldiers[idx].baseFrame + soldiers[idx].frame)].getWidth() * 120 / 160 / 2,
									soldiers[idx].y - frames[30 + (soldiers[idx].baseFrame + soldiers[idx].frame)].getHeight() * 120 / 160 / 2,
									Graphics.TOP | Graphics.LEFT);
						}
					} else {
						// A crate in state 3 shows only when bit 1 of tick is set: two ticks on,
						// two off.
						if (crate.state != 3 || (tick & 2) != 0) {
							drawImage(bufferGraphics, frames[5 + crate.sprite],
									crate.x - frames[5 + crate.sprite].getWidth() * 120 / 160 / 2,
									crate.y - frames[5 + crate.sprite].getHeight() * 120 / 160 / 2,
									Graphics.TOP | Graphics.LEFT);
						}
					}

				}
				// Cleared after drawing; the next play step rebuilds it.
				sortedCount = 0;

				for (int i = 0; i < 40; i++) {
					if (bullets[i].state != 0) {
						// Effects of kind 1 are circles in their own colour and size; the others
						// are animated frames.
						if (bullets[i].kind != 1) {
							drawImage(bufferGraphics, frames[bullets[i].baseFrame + bullets[i].frame],
									bullets[i].x - frames[bullets[i].baseFrame + bullets[i].frame].getWidth() * 120 / 160 / 2,
									bullets[i].y - frames[bullets[i].baseFrame + bullets[i].frame].getHeight() * 120 / 160 / 2,
									Graphics.TOP | Graphics.LEFT);

						} else {

							bufferGraphics.setColor(bullets[i].color);
							fillArc(bufferGraphics, bullets[i].x - bullets[i].size / 2, bullets[i].y - bullets[i].size / 2, bullets[i].size, bullets[i].size, 0, 360);
						}
					}
				}

				if (hero.state != 0) {
					// The reticle pulses between 0 and 7 extra units and jitters by -2..2 on each
					// draw. It hides once alertFlags reaches 2.
					if (alertFlags < 2 && hero.aimOn != 0) {
						if (hero.aimDir == 0) {
							if (++hero.aimPulse > 6) {
								hero.aimDir = 1;
							}
						} else if (--hero.aimPulse < 1) {
							hero.aimDir = 0;
						}
						int jx = (random.nextInt() >> 1) % 3;
						int jy = (random.nextInt() >> 1) % 3;

						bufferGraphics.setColor(0xFF0000);
						fillArc(bufferGraphics, hero.aimX - 2 - hero.aimPulse / 2 + jx, hero.aimY - 2 - hero.aimPulse / 2 + jy, 4 + hero.aimPulse, 4 + hero.aimPulse, 0, 360);
					}

					drawImage(bufferGraphics, frames[hero.frame],
							hero.x - frames[hero.frame].getWidth() * 120 / 160 / 2,
							hero.y - frames[hero.frame].getHeight() * 120 / 160 / 2,
							Graphics.TOP | Graphics.LEFT);

					bufferGraphics.setColor(0x0);
					// HUD along the top: ammo/max at the left, the shot count centred and hit
					// points at the right.
					drawImage(bufferGraphics, frames[64], 0, 1, Graphics.TOP | Graphics.LEFT);

					bufferGraphics.setColor(0xFFFF00);
					textBuffer = "[ " + Integer.toString(shotCount, 10) + " ]";
					drawText(bufferGraphics, textBuffer, (gameWidth - stringWidth(font, textBuffer)) / 2, 1, Graphics.TOP | Graphics.LEFT);

					bufferGraphics.setColor(0xffffff);
					drawText(bufferGraphics, "" + hero.ammo[hero.weapon] + "/" + hero.maxAmmo[hero.weapon], 12, 1, Graphics.TOP | Graphics.LEFT);

					textBuffer = "" + Integer.toString(shotCount, 10);
					drawText(bufferGraphics, textBuffer, (gameWidth - stringWidth(font, textBuffer)) / 2, 1, Graphics.TOP | Graphics.LEFT);

					// An empty handgun blinks frames[21], four ticks on and four off.
					if (hero.weapon == 0 && hero.ammo[hero.weapon] == 0 && (tick & 4) == 0) {
						bufferGraphics.setColor(0xFF0000);
						drawImage(bufferGraphics, frames[21], 119, 12, Graphics.TOP | Graphics.RIGHT);
					}

					bufferGraphics.setColor(0xffffff);
					// Icon 66 or 67, chosen by whether hit points have two digits.
					if (hero.hp >= 10) {
						drawImage(bufferGraphics, frames[66], 108, 1, Graphics.TOP | Graphics.RIGHT);
						drawText(bufferGraphics, "" + hero.hp, 119, 1, Graphics.TOP | Graphics.RIGHT);
					} else {
						drawImage(bufferGraphics, frames[67], 108, 1, Graphics.TOP | Graphics.RIGHT);
						drawText(bufferGraphics, "" + hero.hp, 119, 1, Graphics.TOP | Graphics.RIGHT);
					}

					if (extraStage != 0) {
						drawImage(bufferGraphics, frames[65], 82, 1, Graphics.TOP | Graphics.LEFT);
					}
				}

				// boss health bar
				if (bossState == 2) {

					for (int i = 0; i < 3; i++) {
						if (soldiers[i].state != 0 && soldiers[i].kind == 3) {
							// The full bar is bossMaxHp/5 wide, so 400 hit points give 80 units;
							// the top layer shows current hit points/5.
							int barW = soldiers[i].hp / 5;
							bufferGraphics.setColor(0xFFFFFF);
							fillRect(bufferGraphics, 1, 90, bossMaxHp / 5 + 2, 4);
							bufferGraphics.setColor(0xFF0000);
							fillRect(bufferGraphics, 2, 91, bossMaxHp / 5, 2);
							bufferGraphics.setColor(0xFFFF00);
							fillRect(bufferGraphics, 2, 91, barW, 2);
							break;
						}
					}
				}

				if ((alertFlags & 0xF0) == 0x10) {
					bufferGraphics.setColor(0x00FFFF);
					textBuffer = strings.get("game.clear");
					drawText(bufferGraphics, textBuffer, (gameWidth - stringWidth(font, textBuffer)) / 2, 40, Graphics.TOP | Graphics.LEFT);
				}

				// Weapon bar below the field: up to four owned weapons in 30-unit cells, with the
				// cursor cell outlined twice.
				bufferGraphics.setColor(0x60);
				fillRect(bufferGraphics, 0, 96, gameWidth, canvasHeight - 96);

				for (int i = 0; i < 4; i++) {
					if (hero.weaponOrder[i] >= 0) {
						drawImage(bufferGraphics, frames[5 + hero.weaponOrder[i]], i * 30 + 2, 98, Graphics.TOP | Graphics.LEFT);
					}
				}

				bufferGraphics.setColor(0xFFFF00);
				drawOutline(bufferGraphics, hero.weaponCursor * 30 + 0, 96, 29, 23);
				drawOutline(bufferGraphics, hero.weaponCursor * 30 + 1, 97, 27, 21);
				break;

			default:
				bufferGraphics.setColor(0xFFFFFF);
				// The credit text flips colour each tick and is drawn twice, one unit apart.
				if ((tick & 1) == 0) {
					bufferGraphics.setColor(0xFF0000);
				}
				textBuffer = strings.get("game.congrat");
				drawText(bufferGraphics, textBuffer, (gameWidth - stringWidth(font, textBuffer)) / 2, creditY, Graphics.TOP | Graphics.LEFT);
				drawText(bufferGraphics, textBuffer, (gameWidth - stringWidth(font, textBuffer)) / 2, creditY + 1, Graphics.TOP | Graphics.LEFT);
				break;
		}
	}

	/**
	 * Advances the hero once per play step. Phase 0 places it, 1 rises in from below, 2 shakes,
	 * and 3 and above handle hurt, aiming, firing and weapon changes.
	 */
	public void updateHero() {
		// While cheatActivated is set, every step restores 50 hit points and sets extraStage.
		if (cheatActivated) {
			hero.hp = 50;
			extraStage = 1;
		}

		heroPhase:
		switch (hero.phase) {
			case 0:

				hero.state = 1;
				hero.subPhase = 0;

				hero.aimOn = 0;
				hero.aimPulse = 0;
				hero.aimDir = 0;

				// The entry starts at the centre slot.
				hero.slot = 4;
				hero.x = slotPositions[hero.slot * 2 + 0];
				hero.y = slotPositions[hero.slot * 2 + 1];

				hero.aimX = slotCenters[hero.slot * 2 + 0];
				hero.aimY = slotCenters[hero.slot * 2 + 1];
				// Stages other than 0 and 2 skip the entry and start fighting at once. A crate
				// holding a random item for this difficulty drops in a random column.
				if (stageIndex != 0 && stageIndex != 2) {
					hero.phase = 3;
					if (hero.weapon != 3) {
						hero.aimOn = 1;
					} else {
						hero.aimOn = 0;
					}

					phase = 1;

					// crateItems has 8 entries per difficulty, and one is picked at random as
					// the crate's item index. Example: difficulty 2 picks from 5, 4, 3, 3, 2, 2,
					// 1, 1.
					dropCrate(1, crateItems[difficulty * 8 + (random.nextInt() >>> 1) % 8], (random.nextInt() >>> 1) % 3, 2);
					break;
				}
				// A first try rises from just below the field, and a replay starts with the shake.
				if (retryCount == 0) {
					++hero.phase;
					hero.y = gameHeight + frames[hero.frame].getHeight() * 120 / 160 / 2;
					break;
				}
				hero.phase = 2;
				hero.animating = 1;
				hero.size = 0;
				hero.timer = 12;
				hero.subTimer = 3;
				break;
			case 1:
				// Rises 10 per step until it reaches the slot's y.
				hero.y -= 10;
				if (hero.y <= slotPositions[hero.slot * 2 + 1]) {
					hero.y = slotPositions[hero.slot * 2 + 1];
					++hero.phase;
					hero.animating = 1;
					hero.size = 0;
					hero.timer = 12;
					hero.subTimer = 3;
				}
				break;
			case 2: {
				// shake offsets while walking in
				int[] shakeOffsets = new int[]{-3, 5, -4, 4, -5, 5};
				// Twelve steps of shaking. An offset is applied every second step, cycling through
				// entries 2..5 after the first pass, with track 15 each time. The slot's y is
				// restored at the end.
				if (--hero.timer != 0) {
					if (--hero.subTimer == 1) {
						hero.y += shakeOffsets[hero.size];
						hero.subTimer = 3;
						if (++hero.size > 5) {
							hero.size = 2;
						}

						playSound(15, 64);
					}
					break;
				}
				++hero.phase;
				hero.subPhase = 0;
				hero.animating = 0;
				hero.y = slotPositions[hero.slot * 2 + 1];
				if (hero.weapon != 3) {
					hero.aimOn = 1;
				} else {
					hero.aimOn = 0;
				}

				phase = 1;
				// Only the first entry drops a crate; a replay does not.
				if (retryCount == 0) {
					dropCrate(1, crateItems[difficulty * 8 + (random.nextInt() >>> 1) % 8], (random.nextInt() >>> 1) % 3, 2);
				}
				break;
			}
			default:
				// Once the hero has fallen (state 0), nothing more happens here until a reset.
				if (hero.state == 0) {
					break;
				}

				if (hero.hurt != 0) {
					switch (hero.hurtStep) {
						// Hurt: shows frame 4 at the left edge with its bottom on y 96 and hides
						// the reticle for 3 steps. At 0 hit points it skips straight to the fall.
						case 0:
							hero.hurtTimer = 3;
							hero.prevFrame = hero.frame;
							hero.frame = 4;
							hero.x = 0 + frames[hero.frame].getWidth() * 120 / 160 / 2;
							hero.y = 96 - frames[hero.frame].getHeight() * 120 / 160 + frames[hero.frame].getHeight() * 120 / 160 / 2;
							hero.aimOn = 0;
							++hero.hurtStep;
							if (hero.hp == 0) {
								++hero.hurtStep;
							}

							playSound(10, 64);
							break;
						case 1:
							if (--hero.hurtTimer == 0) {
								// Restores the previous frame and the reticle. subPhase 1 resumes
								// a weapon change from below; any other value returns to idle at
								// the slot.
								hero.hurt = 0;
								hero.frame = hero.prevFrame;
								if (hero.weapon != 3) {
									hero.aimOn = 1;
								} else {
									hero.aimOn = 0;
								}

								if (hero.subPhase == 1) {
									hero.step = 2;
									hero.timer = 4;
									hero.x = slotPositions[hero.slot * 2 + 0];
									hero.y = 124;
								} else {
									hero.subPhase = 0;
									hero.x = slotPositions[hero.slot * 2 + 0];
									hero.y = slotPositions[hero.slot * 2 + 1];
								}
							}
							break;
						default:
							// Falls 8..16 per step; past 121 the game over phase starts.
							hero.y += 12 + (random.nextInt() >> 1) % 3 * 2;
							if (hero.y > 121) {
								phase = 3;
								subStep = 0;
								hero.state = 0;
							}
							break;
					}
					break;
				}

				switch (hero.subPhase) {
					case 0: {

						// Input is frozen once the stage is cleared.
						if (alertFlags >= 2) {
							break;
						}

						// Slots form a 3 by 3 grid: slot % 3 is the column and slot / 3 the row,
						// and moves stop at the edges. From slot 4, left gives 3, and a second
						// left stays at 3.
						if ((input & 0x2010) != 0) {
							if (hero.slot % 3 != 0) {
								--hero.slot;
							}
						} else if ((input & 0x4040) != 0 && hero.slot % 3 != 2) {
							++hero.slot;
						}

						if ((input & 0x1004) != 0) {
							if (hero.slot / 3 != 0) {
								hero.slot -= 3;
							}
						} else if ((input & 0x8100) != 0 && hero.slot / 3 != 2) {
							hero.slot += 3;
						}

						hero.x = slotPositions[hero.slot * 2 + 0];
						hero.y = slotPositions[hero.slot * 2 + 1];
						hero.aimX = slotCenters[hero.slot * 2 + 0];
						hero.aimY = slotCenters[hero.slot * 2 + 1];
						// 0 starts a weapon change when the cursor's weapon differs from the
						// current one. Star and pound move the cursor with wrap over the owned
						// weapons.
						if ((input & 0x01) != 0) {
							if (hero.weapon != hero.weaponOrder[hero.weaponCursor]) {
								hero.subPhase = 1;
								hero.step = 0;
								playSound(5, 64);
							}
						} else if ((input & 0x400) != 0) {
							if (--hero.weaponCursor < 0) {
								hero.weaponCursor = hero.weaponCount - 1;
							}

							playSound(16, 64);
						} else if ((input & 0x800) != 0) {
							if (++hero.weaponCursor > hero.weaponCount - 1) {
								hero.weaponCursor = 0;
							}

							playSound(16, 64);
						}

						// reload the handgun
						if (hero.weapon == 0 && (input & 10) != 0) {
							hero.ammo[hero.weapon] = weaponStats[hero.weapon];
						}

						// An empty weapon other than the handgun is dropped: state 2 marks it, and
						// the change sequence removes it and returns to the handgun. An empty
						// handgun simply cannot fire.
						if (hero.ammo[hero.weapon] == 0) {
							if (hero.weapon != 0) {
								hero.state = 2;
								hero.subPhase = 1;
								hero.step = 0;
							}
							break;
						}

						// cooldown counts down the steps set by the weapon's cooldown value after
						// each shot.
						if (hero.cooldown != 0) {
							--hero.cooldown;
							break;
						}

						// Weapon 2 also fires when only the previous step held fire; the other
						// weapons need fire in this step.
						if (hero.weapon != 2 ? (input & 0x10020) == 0 : (input & 0x10020) == 0 && (prevInput & 0x10020) == 0) {
							break;
						}

						// Columns 0, 1 and 2 give 0, 64 and 127 as the second argument of
						// playSound.
						int shotPan = hero.slot % 3 * 64;
						if (shotPan == 128) {
							--shotPan;
						}

						playSound(hero.weapon + 6, shotPan);
						hero.cooldown = hero.reload[hero.weapon];
						if (shotCount < 9999) {
							shotCount++;
						}
						--hero.ammo[hero.weapon];
						// shotOffsets holds the slot offsets to test. Entry 0 is the aimed cell.
						// For weapon 3 it adds the left/right (±1) and up/down (±3) neighbours
						// that stay on the 3×3 grid. The centre slot 4 gives five entries, which
						// is the size of shotOffsets.
						int shots = 0;
						shotOffsets[shots++] = 0;
						// the shotgun also hits neighbouring slots
						if (hero.weapon == 3) {
							if (hero.slot % 3 == 0) {
								shotOffsets[shots++] = 1;
							} else if (hero.slot % 3 == 1) {
								shotOffsets[shots++] = -1;
								shotOffsets[shots++] = 1;
							} else {
								shotOffsets[shots++] = -1;
							}

							if (hero.slot / 3 == 0) {
								shotOffsets[shots++] = 3;
							} else if (hero.slot / 3 == 1) {
								shotOffsets[shots++] = -3;
								shotOffsets[shots++] = 3;
							} else {
								shotOffsets[shots++] = -3;
							}
						}

						int hw = 0;
						int hh = 0;

						for (int n = 0; n < shots; n++) {
							int offset = shotOffsets[n];
							// Cell centre for this offset: x 20 + column*40 and y 16 + row*32, so
							// slot 4 gives (60, 48). The shot box reaches 14 units either side in
							// x and 9 in y.
							int aimX = 20 + (hero.slot + offset) % 3 * 40;
							int aimY = 16 + (hero.slot + offset) / 3 * 32;
							boolean crateHit = false;
							boolean soldierHit = false;
							int soldiersIdx = 0;

							for (int i = 0; i < 3; i++) {
								// Only fully risen soldiers (state 1) can be hit, and weapon 2
								// alone can hit a soldier still reacting to a hit.
								if (soldiers[i].state == 1 && (soldiers[i].hit == 0 || hero.weapon == 2)) {
									// The soldier's box is 70% of its sprite's width and 80% of
									// its height in logical units, halved; a 40-pixel-wide sprite
									// gives 30 * 70 / 100 / 2 = 10.
									hw = frames[30 + (soldiers[i].baseFrame + soldiers[i].frame)].getWidth() * 120 / 160 * 70 / 100 / 2;
									hh = frames[30 + (soldiers[i].baseFrame + soldiers[i].frame)].getHeight() * 120 / 160 * 80 / 100 / 2;
									if (aimX - 14 < soldiers[i].x + hw && soldiers[i].x - hw < aimX + 14
											&& aimY - 9 < soldiers[i].y + hh && soldiers[i].y - hh < aimY + 9) {
										soldierHit = true;
										soldiersIdx = i;
										break;
									}
								}
							}

							// Only crate states with bit 0 set (1 and 3) can be hit, so it cannot
							// be hit while state is 2. fired blocks further hits until updateCrate
							// handles the first.
							if ((crate.state & 1) != 0 && crate.fired == 0) {
								hw = 11;
								hh = 10;
								if (aimX - 14 < crate.x + hw && crate.x - hw < aimX + 14
										&& aimY - 9 < crate.y + hh && crate.y - hh < aimY + 9) {
									crateHit = true;
								}
							}

							// hit whichever target stands in front
							if (soldierHit && crateHit) {
								// The soldier wins when its row is at least the crate's tier.
								if (soldiers[soldiersIdx].row >= crate.tier) {
									crateHit = false;
								} else {
									soldierHit = false;
								}
							}

							if (crateHit) {
								// Places the impact effect at a random point inside the overlap of
								// the shot box and the crate. Its level is 0 or 3 by weapon, plus
								// one each for tiers above 1 and above 2.
								int bt = findFreeBullet();
								if (bt >= 0) {
									bullets[bt].state = 1;
									bullets[bt].kind = 0;
									if (hero.weapon != 3) {
										bullets[bt].level = 0;
									} else {
										bullets[bt].level = 3;
									}

									if (crate.tier > 1) {
										bullets[bt].level++;
									}

									if (crate.tier > 2) {
										bullets[bt].level++;
									}

									int left = hero.aimX - 14 > crate.x - hw ? hero.aimX - 14 : crate.x - hw;
									int right = hero.aimX + 14 < crate.x + hw ? hero.aimX + 14 : crate.x + hw;
									int top = hero.aimY - 9 > crate.y - hh ? hero.aimY - 9 : crate.y - hh;
									int bottom = hero.aimY + 9 < crate.y + hh ? hero.aimY + 9 : crate.y + hh;
									int spanX = Math.abs(right - left) != 0 ? Math.abs(right - left) : 1;
									bullets[bt].x = left + (random.nextInt() >>> 1) % spanX;
									int spanY = Math.abs(bottom - top) != 0 ? Math.abs(bottom - top) : 1;
									bullets[bt].y = top + (random.nextInt() >>> 1) % spanY;
									crate.fired = 1;
								}
							} else if (!soldierHit) {
								// A miss shows an effect only for the aimed cell, near the
								// reticle, using level 6 or 7.
								if (offset == 0) {
									int bt = findFreeBullet();
									if (bt >= 0) {
										bullets[bt].state = 1;
										bullets[bt].kind = 0;
										if (hero.weapon != 3) {
											bullets[bt].level = 6;
											bullets[bt].x = hero.aimX + (random.nextInt() >> 1) % 10;
											bullets[bt].y = hero.aimY + (random.nextInt() >> 1) % 9;
										} else {
											bullets[bt].level = 7;
											bullets[bt].x = hero.aimX + (random.nextInt() >> 1) % 12;
											bullets[bt].y = hero.aimY + (random.nextInt() >> 1) % 10;
										}
									}
								}
							} else {
								// Soldier hit: the effect goes inside the overlap, with its level
								// raised by the soldier's row like the crate's tier. The shotgun
								// uses this cell's box, and other weapons use the reticle's.
								int bt = findFreeBullet();
								if (bt >= 0) {
									bullets[bt].state = 1;
									bullets[bt].kind = 0;
									int left;
									int right;
									int top;
									int bottom;
									if (hero.weapon != 3) {
										bullets[bt].level = 0;
										left = hero.aimX - 14 > soldiers[soldiersIdx].x - hw ? hero.aimX - 14 : soldiers[soldiersIdx].x - hw;
										right = hero.aimX + 14 < soldiers[soldiersIdx].x + hw ? hero.aimX + 14 : soldiers[soldiersIdx].x + hw;
										top = hero.aimY - 9 > soldiers[soldiersIdx].y - hh ? hero.aimY - 9 : soldiers[soldiersIdx].y - hh;
										bottom = hero.aimY + 9 < soldiers[soldiersIdx].y + hh ? hero.aimY + 9 : soldiers[soldiersIdx].y + hh;
									} else {
										bullets[bt].level = 3;
										left = aimX - 14 > soldiers[soldiersIdx].x - hw ? aimX - 14 : soldiers[soldiersIdx].x - hw;
										right = aimX + 14 < soldiers[soldiersIdx].x + hw ? aimX + 14 : soldiers[soldiersIdx].x + hw;
										top = aimY - 9 > soldiers[soldiersIdx].y - hh ? aimY - 9 : soldiers[soldiersIdx].y - hh;
										bottom = aimY + 9 < soldiers[soldiersIdx].y + hh ? aimY + 9 : soldiers[soldiersIdx].y + hh;
									}

									int spanX = Math.abs(right - left) != 0 ? Math.abs(right - left) : 1;
									bullets[bt].x = left + (random.nextInt() >>> 1) % spanX;
									int spanY = Math.abs(bottom - top) != 0 ? Math.abs(bottom - top) : 1;
									bullets[bt].y = top + (random.nextInt() >>> 1) % spanY;
									if (soldiers[soldiersIdx].row > 1) {
										bullets[bt].level++;
									}
									if (soldiers[soldiersIdx].row > 2) {
										bullets[bt].level++;
									}
									// Shotgun levels 3..5 map back to 0..2 for the damage table.
									int hitLevel = bullets[bt].level < 3 ? bullets[bt].level : bullets[bt].level - 3;
									// Damage is a percentage from weaponStats[16 + level*4 + weapon]
									// times hero.power, divided by 100. Example: weapon 1 at level
									// 2 uses weaponStats[25] = 100 with power 30, so 100*30/100 =
									// 30.
									int damage = weaponStats[16 + hitLevel * 4 + hero.weapon] * hero.power / 100;
									// head shots deal extra damage
									if (soldiers[soldiersIdx].kind < 2) {
										// The x1.5 rules: kinds 0 and 1 at row 3 or 4 when the
										// shot cell is in the top row, and the boss at those rows
										// in the same way, except at level 2, where the bottom row
										// counts instead. 30 damage becomes 45.
										if (soldiers[soldiersIdx].row > 2 && hero.slot + offset < 3) {
											damage = damage * 15 / 10;
										}
									} else if (soldiers[soldiersIdx].kind == 3 && soldiers[soldiersIdx].row > 2) {
										if (soldiers[soldiersIdx].level != 2) {
											if (hero.slot + offset < 3) {
												damage = damage * 15 / 10;
											}
										} else if (hero.slot + offset > 5) {
											damage = damage * 15 / 10;
										}
									}

									// Neighbour cells of the shotgun deal half plus one, so 40
									// becomes 21.
									if (offset != 0) {
										damage = damage * 5 / 10 + 1;
									}

									// Hit points clamp at 0. Because hit is set, updateSoldier
									// handles the death on its next step.
									if ((soldiers[soldiersIdx].hp -= damage) < 0) {
										soldiers[soldiersIdx].hp = 0;
									}

									soldiers[soldiersIdx].hit = 1;
									soldiers[soldiersIdx].hitStep = 0;
								}
							}
						}
						break;
					}
					default:
						// weapon change: drop down, swap, come back up
						switch (hero.step) {
							case 0:
								// Weapon change: steps 0 and 1 drop the hero 24 per step from the
								// middle row of the same column until it is past 123.
								hero.aimOn = 0;
								hero.slot = 3 + hero.slot % 3;
								++hero.step;
								break;
							case 1:
								break;
							case 2:
								// After 2 steps out of view the swap happens. An emptied weapon is
								// removed by shifting later entries left from index 1, so the
								// handgun at index 0 stays: [0, 3, 1, -1] with weapon 3 empty
								// becomes [0, 1, -1, -1], and the cursor returns to the handgun.
								if (--hero.timer == 0) {
									if (hero.state == 2) {
										int i;
										for (i = 1; i < 4 && hero.weaponOrder[i] != hero.weapon; ++i) {
										}

										for (int j = i; j < 4; ++j) {
											if (j < 3) {
												hero.weaponOrder[j] = hero.weaponOrder[j + 1];
											} else {
												hero.weaponOrder[j] = -1;
											}
										}

										--hero.weaponCount;
										hero.weaponCursor = 0;
									}

									// Weapon stats are reloaded from weaponStats on every change.
									// Only the handgun's ammo is refilled; other weapons keep what
									// they had.
									hero.state = 2;
									hero.weapon = hero.weaponOrder[hero.weaponCursor];
									if (hero.weapon == 0) {
										hero.ammo[hero.weapon] = weaponStats[0 + hero.weapon];
									}

									hero.maxAmmo[hero.weapon] = weaponStats[4 + hero.weapon];
									hero.reload[hero.weapon] = weaponStats[8 + hero.weapon];
									hero.power = weaponStats[12 + hero.weapon];
									hero.frame = 0 + hero.weapon;
									hero.prevFrame = hero.frame;
									hero.cooldown = 0;
									++hero.step;
								}
								break heroPhase;
							default:
								// Rises 24 per step back to the slot, then restores the reticle
								// and the idle state.
								hero.y -= 24;
								if (hero.y <= slotPositions[hero.slot * 2 + 1]) {
									hero.y = slotPositions[hero.slot * 2 + 1];
									hero.aimX = slotCenters[hero.slot * 2 + 0];
									hero.aimY = slotCenters[hero.slot * 2 + 1];
									if (hero.weapon != 3) {
										hero.aimOn = 1;
									} else {
										hero.aimOn = 0;
									}

									hero.aimPulse = 0;
									hero.aimDir = 0;
									hero.state = 1;
									hero.subPhase = 0;
								}
								break heroPhase;
						}
						// Steps 0 and 1 end here, moving the hero down.
						hero.y += 24;
						if (hero.y > 123) {
							hero.y = 124;
							hero.timer = 2;
							++hero.step;
						}
						break;
				}
				break;
		}
	}

	/**
	 * Called once per fighting step until endTimer runs out. Every spawnIntervals[difficulty]
	 * steps it spawns with chance spawnRates/16, if a lane (searched from a random one) and a
	 * soldier slot are free. The kind and level come from waveTable.
	 */
	public void trySpawnEnemy() {
		if (--spawnCountdown == 0) {
			spawnCountdown = spawnIntervals[difficulty];
			int lane;
			int slot;
			if ((random.nextInt() >>> 1) % 16 < spawnRates[difficulty] && (lane = nextFreeLane((random.nextInt() >>> 1) % 3)) >= 0 && (slot = findFreeSoldier()) >= 0) {
				int code = waveTable[difficulty * 16 + (random.nextInt() >>> 1) % 16];
				soldiers[slot].state = 2;
				soldiers[slot].kind = code >>> 4;
				soldiers[slot].level = code & 15;
				soldiers[slot].lane = lane;
				// The lane is marked now; updateSoldier clears it on death or when the soldier
				// changes lanes.
				laneBusy[lane] = 1;
			}
		}
	}

	public void updateSoldier(Minion soldier) {
		// Every kind follows the same outline. Phase 0 initialises from enemyStats scaled by
		// difficultyScale, hit 0 runs movement, and a set hit runs a two-step reaction that checks
		// for death and knockback.
		soldierKind:
		switch (soldier.kind) {
			case 0:
			case 1:
				if (soldier.phase == 0) {
					++soldier.phase;
					soldier.baseFrame = soldier.kind * 7;
					// Stats are in tenths: kind 0 at difficulty 3 gets 30*12/10 = 36 hit points,
					// 10*13/10 = 13 damage and an interval of 9*8/10 = 7.
					soldier.hp = enemyStats[soldier.kind * 5 + 3] * difficultyScale[difficulty * 5 + 3] / 10;
					soldier.damage = enemyStats[soldier.kind * 5 + 4] * difficultyScale[difficulty * 5 + 4] / 10;
					soldier.interval = enemyStats[soldier.kind * 5 + 0] * difficultyScale[difficulty * 5 + 0] / 10;
					// Level 0 starts at the far row 0 and stays unhittable (state 2) until its
					// first move. Other levels rise at row 3 from y 141, with track 18.
					if (soldier.level == 0) {
						soldier.subPhase = 1;
						soldier.row = 0;
						soldier.y = enemyPositions[0][soldier.lane * 10 + soldier.row * 2 + 1];
						soldier.moveTimer = 3;
					} else {
						soldier.subPhase = 0;
						soldier.row = 3;
						soldier.y = 141;
						int pan = soldier.lane % 3 * 64;
						if (pan == 128) {
							--pan;
						}

						playSound(18, pan);
					}

					soldier.x = enemyPositions[0][soldier.lane * 10 + soldier.row * 2 + 0];
					setAnimation(soldier, soldier.row);
					break;
				}
				if (soldier.hit == 0) {
					switch (soldier.subPhase) {
						case 0:
							// Rises 30 per step to its row, then becomes hittable.
							if ((soldier.y -= 30) <= enemyPositions[0][soldier.lane * 10 + soldier.row * 2 + 1]) {
								soldier.y = enemyPositions[0][soldier.lane * 10 + soldier.row * 2 + 1];
								soldier.moveTimer = soldier.interval;
								soldier.state = 1;
								++soldier.subPhase;
							}
							break;
						case 1:
							advanceAnimation(soldier);
							if (--soldier.moveTimer == 0) {
								// At row 3, when the timer ends, it attacks: it moves to row 4,
								// hits a standing, unhurt hero for its damage, and holds for 5
								// steps.
								if (soldier.row == 3) {
									// attack the player
									++soldier.subPhase;
									++soldier.row;
									setAnimation(soldier, soldier.row);
									soldier.x = enemyPositions[0][soldier.lane * 10 + soldier.row * 2 + 0];
									soldier.y = enemyPositions[0][soldier.lane * 10 + soldier.row * 2 + 1];
									soldier.moveTimer = 5;
									if (hero.state == 1 && hero.hurt == 0) {
										if ((hero.hp -= soldier.damage) < 0) {
											hero.hp = 0;
										}

										hero.subPhase = -1;
										hero.hurt = 1;
										hero.hurtStep = 0;
									}

									int pan = soldier.lane % 3 * 64;
									if (pan == 128) {
										--pan;
									}

									playSound(18, pan);
								} else {
									int move;
									// Row 0 always advances; other rows roll a move from
									// moveChoices. A blocked sideways move re-rolls between
									// advancing and the other side.
									if (soldier.row == 0) {
										soldier.state = 1;
										move = 0;
									} else {
										move = moveChoices[soldier.kind * 16 + (random.nextInt() >>> 1) % 16];
									}

									soldier.moveTimer = soldier.interval;
									boolean done = false;

									do {
										switch (move) {
											case 0:
												// Reaching row 3 waits for the hold time from
												// enemyStats field 1 instead of the interval, with
												// track 18.
												if (++soldier.row > 2) {
													soldier.moveTimer = enemyStats[soldier.kind * 5 + 1] * difficultyScale[difficulty * 5 + 1] / 10;
													int pan = soldier.lane % 3 * 64;
													if (pan == 128) {
														--pan;
													}

													playSound(18, pan);
												}

												setAnimation(soldier, soldier.row);
												done = true;
												break;
											case 1:
												if (soldier.lane != 0 && laneBusy[soldier.lane - 1] == 0) {
													laneBusy[soldier.lane] = 0;
													laneBusy[--soldier.lane] = 1;
													done = true;
													break;
												}
												move = (random.nextInt() >>> 1) % 2 * 2;
												break;
											case 2:
												if (soldier.lane != 2 && laneBusy[soldier.lane + 1] == 0) {
													laneBusy[soldier.lane] = 0;
													laneBusy[++soldier.lane] = 1;
													done = true;
													break;
												}
												move = (random.nextInt() >>> 1) % 2;
												break;
											default:
												done = true;
												break;
										}
									} while (!done);

									soldier.x = enemyPositions[0][soldier.lane * 10 + soldier.row * 2 + 0];
									soldier.y = enemyPositions[0][soldier.lane * 10 + soldier.row * 2 + 1];
								}
							}
							break;

						default:
							// After an attack it steps back to row 3 and waits for the hold time
							// again.
							if (--soldier.moveTimer == 0) {
								--soldier.subPhase;
								--soldier.row;
								setAnimation(soldier, soldier.row);
								soldier.x = enemyPositions[0][soldier.lane * 10 + soldier.row * 2 + 0];
								soldier.y = enemyPositions[0][soldier.lane * 10 + soldier.row * 2 + 1];
								soldier.moveTimer = enemyStats[soldier.kind * 5 + 1] * difficultyScale[difficulty * 5 + 1] / 10;
							}
							break;
					}
					break;
				}
				if (soldier.hitStep == 0) {
					// First hit step: at 0 hit points it dies, freeing its slot and lane, with
					// five blood particles and track 12. Otherwise it waits one step.
					if (soldier.hp <= 0) {
						soldier.state = 0;
						laneBusy[soldier.lane] = 0;
						spawnBlood(soldier, 0);
						int pan = soldier.lane % 3 * 64;
						if (pan == 128) {
							--pan;
						}

						playSound(12, pan);
						break;
					}
					soldier.waitTimer = 1;
					++soldier.hitStep;
					break;
				}
				if (--soldier.waitTimer == 0) {
					// On the next step the hit adds hero.power to charge. Reaching the scaled
					// enemyStats field 2, or being at row 4, pushes it back one row, but never
					// past row 1. Power 10 against a threshold of 5 pushes it back on every hit.
					soldier.charge += hero.power;
					if (soldier.charge >= enemyStats[soldier.kind * 5 + 2] * difficultyScale[difficulty * 5 + 2] / 10 || soldier.row == 4) {
						soldier.charge = 0;
						if (soldier.row > 1) {
							--soldier.row;
							setAnimation(soldier, soldier.row);
							soldier.x = enemyPositions[0][soldier.lane * 10 + soldier.row * 2 + 0];
							soldier.y = enemyPositions[0][soldier.lane * 10 + soldier.row * 2 + 1];
						}
					}

					// Movement restarts with a full interval.
					soldier.hit = 0;
					soldier.subPhase = 1;
					soldier.moveTimer = soldier.interval;
				}
				break;
			case 2:
				// Kind 2 starts hittable at row 1 with vertical index 0. Its y is the table value
				// plus (row*3 + 20) * index, so row 1 at index 1 is 48 + 23 = 71.
				if (soldier.phase == 0) {
					++soldier.phase;
					soldier.subPhase = 1;
					soldier.state = 1;
					soldier.baseFrame = 14;
					soldier.hp = enemyStats[soldier.kind * 5 + 3] * difficultyScale[difficulty * 5 + 3] / 10;
					soldier.damage = enemyStats[soldier.kind * 5 + 4] * difficultyScale[difficulty * 5 + 4] / 10;
					soldier.interval = enemyStats[soldier.kind * 5 + 0] * difficultyScale[difficulty * 5 + 0] / 10;
					soldier.moveTimer = soldier.interval;
					soldier.row = 1;
					soldier.index = 0;
					soldier.x = enemyPositions[1][soldier.lane * 10 + soldier.row * 2 + 0];
					soldier.y = enemyPositions[1][soldier.lane * 10 + soldier.row * 2 + 1] + (soldier.row * 3 + 20) * soldier.index;
					setAnimation(soldier, 5);
					break;
				}
				if (soldier.hit == 0) {
					advanceAnimation(soldier);
					switch (soldier.subPhase) {
						case 1:
							if (--soldier.moveTimer == 0) {
								// Same attack as kinds 0 and 1, with animation 10 and track 14.
								if (soldier.row == 3) {
									++soldier.subPhase;
									++soldier.row;
									setAnimation(soldier, 10);
									soldier.x = enemyPositions[1][soldier.lane * 10 + soldier.row * 2 + 0];
									soldier.y = enemyPositions[1][soldier.lane * 10 + soldier.row * 2 + 1] + (soldier.row * 3 + 20) * soldier.index;
									soldier.moveTimer = 5;
									if (hero.state == 1 && hero.hurt == 0) {
										if ((hero.hp -= soldier.damage) < 0) {
											hero.hp = 0;
										}

										hero.subPhase = -1;
										hero.hurt = 1;
										hero.hurtStep = 0;
									}

									int pan = soldier.lane % 3 * 64;
									if (pan == 128) {
										--pan;
									}

									playSound(14, pan);
								} else {
									int move = moveChoices[soldier.kind * 16 + (random.nextInt() >>> 1) % 16];
									soldier.moveTimer = soldier.interval;
									boolean done = false;
									do {
										switch (move) {
											case 0: {
												// Advancing plays track 14 at every row.
												if (++soldier.row > 2) {
													soldier.moveTimer = enemyStats[soldier.kind * 5 + 1] * difficultyScale[difficulty * 5 + 1] / 10;
												}
												setAnimation(soldier, 5 + (soldier.row - 1) * 2);
												done = true;
												int pan = soldier.lane % 3 * 64;
												if (pan == 128) {
													--pan;
												}
												playSound(14, pan);
												break;
											}
											case 1:
												if (soldier.lane != 0 && laneBusy[soldier.lane - 1] == 0) {
													laneBusy[soldier.lane] = 0;
													laneBusy[--soldier.lane] = 1;
													if (soldier.index == 1 && (soldier.row == 1 || soldier.row == 2)) {
														setAnimation(soldier, 5 + (soldier.row - 1) * 2 + 0);
													}
													done = true;
													break;
												}
												move = 0;
												break;
											case 2:
												if (soldier.lane != 2 && laneBusy[soldier.lane + 1] == 0) {
													laneBusy[soldier.lane] = 0;
													laneBusy[++soldier.lane] = 1;
													if (soldier.index == 1 && (soldier.row == 1 || soldier.row == 2)) {
														setAnimation(soldier, 5 + (soldier.row - 1) * 2 + 0);
													}
													done = true;
													break;
												}
												move = 0;
												break;
											case 3:
												if (soldier.index == 1 && (soldier.row == 1 || soldier.row == 2)) {
													setAnimation(soldier, 5 + (soldier.row - 1) * 2 + 1);
												}
												done = true;
												break;
											// Move 4 lowers the index, to -1 at most, and move 5
											// raises it, to 1 at most; a blocked move falls back
											// to advancing.
											case 4:
												if (soldier.index > -1) {
													--soldier.index;
													if (soldier.row == 1 || soldier.row == 2) {
														setAnimation(soldier, 5 + (soldier.row - 1) * 2 + 0);
													}
													done = true;
													break;
												}
												move = 0;
												break;
											default:
												if (soldier.index < 1) {
													++soldier.index;
													if (soldier.index == 1 && (soldier.row == 1 || soldier.row == 2)) {
														setAnimation(soldier, 5 + (soldier.row - 1) * 2 + 1);
													}
													done = true;
													break;
												}
												move = 0;
												break;
										}
									} while (!done);

									soldier.x = enemyPositions[1][soldier.lane * 10 + soldier.row * 2 + 0];
									soldier.y = enemyPositions[1][soldier.lane * 10 + soldier.row * 2 + 1] + (soldier.row * 3 + 20) * soldier.index;
								}
							}
							break;
						default:
							// After an attack it returns one row with animation 9 and waits for
							// the hold time.
							if (--soldier.moveTimer == 0) {
								--soldier.subPhase;
								--soldier.row;
								setAnimation(soldier, 9);
								soldier.x = enemyPositions[1][soldier.lane * 10 + soldier.row * 2 + 0];
								soldier.y = enemyPositions[1][soldier.lane * 10 + soldier.row * 2 + 1] + (soldier.row * 3 + 20) * soldier.index;
								soldier.moveTimer = enemyStats[soldier.kind * 5 + 1] * difficultyScale[difficulty * 5 + 1] / 10;
							}
							break;
					}
					break;
				}
				if (soldier.hitStep == 0) {
					if (soldier.hp <= 0) {
						soldier.state = 0;
						laneBusy[soldier.lane] = 0;
						// Kind 2 leaves blood of level 1, which uses the smaller size formula.
						spawnBlood(soldier, 1);
						int pan = soldier.lane % 3 * 64;
						if (pan == 128) {
							--pan;
						}

						playSound(12, pan);
						break;
					}
					soldier.waitTimer = 1;
					++soldier.hitStep;
					break;
				}
				if (--soldier.waitTimer == 0) {
					soldier.charge += hero.power;
					if (soldier.charge >= enemyStats[soldier.kind * 5 + 2] * difficultyScale[difficulty * 5 + 2] / 10 || soldier.row == 4) {
						soldier.charge = 0;
						if (soldier.row > 1) {
							--soldier.row;
							soldier.x = enemyPositions[1][soldier.lane * 10 + soldier.row * 2 + 0];
							soldier.y = enemyPositions[1][soldier.lane * 10 + soldier.row * 2 + 1] + (soldier.row * 3 + 20) * soldier.index;
						}
					}

					setAnimation(soldier, 5 + (soldier.row - 1) * 2 + 0);
					soldier.hit = 0;
					soldier.subPhase = 1;
					soldier.moveTimer = soldier.interval;
				}
				break;
			default:
				// boss
				switch (soldier.phase) {
					// Boss setup: hit points are also stored in bossMaxHp (400 at difficulty 0),
					// the lane is random and the entry level is 0. It stays unhittable (state 2)
					// while entering.
					case 0:
						soldier.state = 2;
						soldier.baseFrame = 24;
						bossMaxHp = soldier.hp = enemyStats[soldier.kind * 5 + 3] * difficultyScale[difficulty * 5 + 3] / 10;
						soldier.damage = enemyStats[soldier.kind * 5 + 4] * difficultyScale[difficulty * 5 + 4] / 10;
						soldier.interval = enemyStats[soldier.kind * 5 + 0] * difficultyScale[difficulty * 5 + 0] / 10;
						soldier.lane = (random.nextInt() >>> 1) % 3;
						soldier.level = 0;
						++soldier.phase;
						soldier.subPhase = 0;
						soldier.step = 0;
						break;
					case 1:
						break;
					default:
						// death explosions
						if (--soldier.burstTimer == 0) {
							// Death: one burst every moveTimer steps as moveTimer shrinks by 4
							// from 12, so bursts come after 1, 8 and 4 steps. At 0, bossState
							// becomes 3 and the slot is freed.
							spawnBlood(soldier, 0);
							int pan = soldier.lane % 3 * 64;
							if (pan == 128) {
								--pan;
							}

							playSound(12, pan);
							soldier.moveTimer -= 4;
							soldier.burstTimer = soldier.moveTimer;
							if (soldier.moveTimer <= 0) {
								bossState = 3;
								soldier.state = 0;
								laneBusy[soldier.lane] = 0;
							}
						}
						break soldierKind;
				}
				if (soldier.hit == 0) {
					switch (soldier.subPhase) {
						case 0:
							// Entry by level: 0 drops from above at row 2, 1 rises from below at
							// row 3, and 2 drops until it rests against the top edge at row 3.
							// Each entry ends hittable with a full interval.
							if (soldier.level == 0) {
								switch (soldier.step) {
									case 0:
										soldier.state = 2;
										soldier.row = 2;
										setAnimation(soldier, 11);
										soldier.x = enemyPositions[2][soldier.lane * 10 + soldier.row * 2 + 0];
										soldier.halfHeight = frames[30 + (soldier.baseFrame + soldier.frame)].getHeight() * 120 / 160 / 2;
										soldier.y = -soldier.halfHeight;
										++soldier.step;
										break;
									case 1:
										// Drops 10 per step until fully in view, then waits for
										// the landing animation to stop before moving to its row.
										if ((soldier.y += 10) > soldier.halfHeight) {
											advanceAnimation(soldier);
											soldier.y = frames[30 + (soldier.baseFrame + soldier.frame)].getHeight() * 120 / 160 / 2;
											++soldier.step;
										}
										break;
									default:
										if (advanceAnimation(soldier) == 1) {
											soldier.y = enemyPositions[2][soldier.lane * 10 + soldier.row * 2 + 1];
											setAnimation(soldier, 11 + soldier.row);
											soldier.moveTimer = soldier.interval;
											soldier.state = 1;
											++soldier.subPhase;
										}
										break;
								}
								break;
							}
							if (soldier.level == 1) {
								if (soldier.step == 0) {
									soldier.state = 2;
									soldier.row = 3;
									setAnimation(soldier, 11 + soldier.row + 0);
									soldier.x = enemyPositions[2][soldier.lane * 10 + soldier.row * 2 + 0];
									soldier.halfHeight = frames[30 + (soldier.baseFrame + soldier.frame)].getHeight() * 120 / 160 / 2;
									soldier.y = 96 + soldier.halfHeight;
									++soldier.step;
									break;
								}
								if ((soldier.y -= 45) <= enemyPositions[2][soldier.lane * 10 + soldier.row * 2 + 1]) {
									soldier.y = enemyPositions[2][soldier.lane * 10 + soldier.row * 2 + 1];
									soldier.moveTimer = soldier.interval;
									soldier.state = 1;
									++soldier.subPhase;
								}
								break;
							}
							if (soldier.step == 0) {
								soldier.state = 2;
								soldier.row = 3;
								setAnimation(soldier, 11 + soldier.row + 2);
								soldier.x = enemyPositions[2][soldier.lane * 10 + soldier.row * 2 + 0];
								soldier.halfHeight = frames[30 + (soldier.baseFrame + soldier.frame)].getHeight() * 120 / 160 / 2;
								soldier.y = -soldier.halfHeight;
								++soldier.step;
								break;
							}
							if ((soldier.y += 45) >= soldier.halfHeight) {
								soldier.y = soldier.halfHeight;
								soldier.moveTimer = soldier.interval;
								soldier.state = 1;
								++soldier.subPhase;
							}
							break;
						case 1:
							advanceAnimation(soldier);
							if (--soldier.moveTimer == 0) {
								// At row 3 or 4 the timer ends in an attack; level 2 uses
								// animation scripts two further on.
								if (soldier.row >= 3) {
									soldier.row++;
									if (soldier.level != 2) {
										setAnimation(soldier, 11 + soldier.row + 0);
									} else {
										setAnimation(soldier, 11 + soldier.row + 2);
									}
									soldier.moveTimer = 5;
									++soldier.subPhase;
									if (hero.state == 1 && hero.hurt == 0) {
										if ((hero.hp -= soldier.damage) < 0) {
											hero.hp = 0;
										}

										hero.subPhase = -1;
										hero.hurt = 1;
										hero.hurtStep = 0;
									}
									int pan = soldier.lane % 3 * 64;
									if (pan == 128) {
										--pan;
									}

									playSound(18, pan);
								} else {
									int move;
									// Row 0 advances. Row 2 rolls from the next kind's row of
									// moveChoices, and other rows roll from the boss's own row.
									if (soldier.row == 0) {
										move = 0;
									} else if (soldier.row == 2) {
										move = moveChoices[(soldier.kind + 1) * 16 + (random.nextInt() >>> 1) % 16];
									} else {
										move = moveChoices[soldier.kind * 16 + (random.nextInt() >>> 1) % 16];
									}

									soldier.moveTimer = soldier.interval;
									boolean done = false;

									do {
										switch (move) {
											case 0:
												if (++soldier.row > 2) {
													soldier.moveTimer = enemyStats[soldier.kind * 5 + 1] * difficultyScale[difficulty * 5 + 1] / 10;
												}

												setAnimation(soldier, 11 + soldier.row);
												done = true;
												break;
											case 1:
												// Boss side moves ignore laneBusy; at an edge the
												// move is re-rolled.
												if (soldier.lane == 0) {
													move = (random.nextInt() >>> 1) % 2 * 2;
													break;
												}
												soldier.lane--;
												done = true;
												break;
											case 2:
												if (soldier.lane == 2) {
													move = (random.nextInt() >>> 1) % 2;
													break;
												}
												soldier.lane++;
												done = true;
												break;
											case 3:
												done = true;
												break;
											default:
												// Codes from 4 up start the vanish sequence
												// (subPhase 3).
												soldier.subPhase += 2;
												soldier.step = 0;
												done = true;
												break;
										}
									} while (!done);

									// Any move other than staying plays track 13.
									if (move != 3) {
										int pan = soldier.lane % 3 * 64;
										if (pan == 128) {
											--pan;
										}

										playSound(13, pan);
									}

									soldier.x = enemyPositions[2][soldier.lane * 10 + soldier.row * 2 + 0];
									soldier.y = enemyPositions[2][soldier.lane * 10 + soldier.row * 2 + 1];
								}
							}
							break;
						case 2:
							// After an attack it backs up one row and waits for the hold time.
							if (--soldier.moveTimer == 0) {
								--soldier.row;
								if (soldier.level != 2) {
									setAnimation(soldier, 11 + soldier.row + 0);
								} else {
									setAnimation(soldier, 11 + soldier.row + 2);
								}

								soldier.moveTimer = enemyStats[soldier.kind * 5 + 1] * difficultyScale[difficulty * 5 + 1] / 10;
								--soldier.subPhase;
							}
							break;
						default:
							// Vanish: animation 18, then it rises 10 per step until out of view,
							// waits 6 steps and re-enters in a random lane with a random entry
							// level.
							switch (soldier.step) {
								case 0:
									soldier.state = 2;
									soldier.row = 2;
									setAnimation(soldier, 18);
									soldier.x = enemyPositions[2][soldier.lane * 10 + soldier.row * 2 + 0];
									soldier.y = frames[30 + (soldier.baseFrame + soldier.frame)].getHeight() * 120 / 160 / 2;
									++soldier.step;
									break;
								case 1:
									if (advanceAnimation(soldier) == 0) {
										soldier.y = soldier.halfHeight = frames[30 + (soldier.baseFrame + soldier.frame)].getHeight() * 120 / 160 / 2;
										++soldier.step;
									}
									break;
								case 2:
									if ((soldier.y -= 10) < -soldier.halfHeight) {
										soldier.y = -soldier.halfHeight - 2;
										soldier.moveTimer = 6;
										++soldier.step;
									}
									break;
								default:
									if (--soldier.moveTimer == 0) {
										soldier.lane = (random.nextInt() >>> 1) % 3;
										soldier.level = (random.nextInt() >>> 1) % 3;
										soldier.subPhase = 0;
										soldier.step = 0;
									}
									break;
							}
							break;
					}
					break;
				}
				if (soldier.hitStep == 0) {
					// At 0 hit points the boss starts dying: phase 2 and state 3, which blinks in
					// drawState and cannot be hit.
					if (soldier.hp <= 0) {
						++soldier.phase;
						soldier.subPhase = 0;
						soldier.state = 3;
						soldier.moveTimer = 12;
						soldier.burstTimer = 1;
						break;
					}
					soldier.waitTimer = 1;
					++soldier.hitStep;
					break;
				}
				// Knockback works as for the other kinds, using the boss positions and animations.
				// The reaction also resets step and level to 0.
				if (--soldier.waitTimer == 0) {
					soldier.charge += hero.power;
					if (soldier.charge >= enemyStats[soldier.kind * 5 + 2] * difficultyScale[difficulty * 5 + 2] / 10 || soldier.row == 4) {
						soldier.charge = 0;
						if (soldier.row > 1) {
							--soldier.row;
							setAnimation(soldier, 11 + soldier.row);
							soldier.x = enemyPositions[2][soldier.lane * 10 + soldier.row * 2 + 0];
							soldier.y = enemyPositions[2][soldier.lane * 10 + soldier.row * 2 + 1];
						}
					}

					soldier.hit = 0;
					soldier.subPhase = 1;
					soldier.step = 0;
					soldier.level = 0;
					soldier.moveTimer = soldier.interval;
				}
				break;
		}
	}

	/** Spawns five blood particles at the soldier's position. */
	private void spawnBlood(Minion soldier, int bloodLevel) {
		// Spawns up to five; particles are dropped when the effect pool is full.
		for (int i = 0; i < 5; i++) {
			int slot = findFreeBullet();
			if (slot >= 0) {
				bullets[slot].state = 1;
				bullets[slot].kind = 1;
				bullets[slot].level = bloodLevel;
				bullets[slot].index = i;
				// timer carries the row, so updateBullet makes blood from higher rows larger:
				// level 0 at row 3 starts at 8 + 8*3 = 32.
				bullets[slot].timer = soldier.row;
				bullets[slot].color = 14614528;
				bullets[slot].x = soldier.x;
				bullets[slot].y = soldier.y;
			}
		}
	}

	public int nextFreeLane(int lane) {
		// Checks up to three lanes from the given one, with wrap. Starting at 2 with lane 2 busy
		// and lane 0 free returns 0; all lanes busy gives -1.
		for (int i = 0; i < 3; i++) {
			if (laneBusy[lane] == 0) {
				return lane;
			}

			if (++lane > 2) {
				lane = 0;
			}
		}

		return -1;
	}

	public int findFreeSoldier() {
		// Returns the first free slot with its step fields reset. It does not mark the slot as
		// used, so the caller must set state before asking again.
		for (int i = 0; i < 3; ++i) {
			if (soldiers[i].state == 0) {
				soldiers[i].phase = 0;
				soldiers[i].subPhase = 0;
				soldiers[i].step = 0;
				soldiers[i].charge = 0;
				soldiers[i].hit = 0;
				soldiers[i].hitStep = 0;
				return i;
			}
		}
		return -1;
	}

	public void updateBullet(Bullet bullet) {
		// kind 0 is an animated impact, removed when its script stops; any other kind is a
		// shrinking particle.
		switch (bullet.kind) {
			case 0:
				if (bullet.phase == 0) {
					++bullet.phase;
					// The level picks frames and script: 0..2 use base 13 with scripts 19..21,
					// 3..5 use base 16 with the same scripts, and 6 and 7 use bases 19 and 20 with
					// script 19.
					if (bullet.level < 3) {
						bullet.baseFrame = 13;
						setAnimation(bullet, 19 + bullet.level);
					} else if (bullet.level < 6) {
						bullet.baseFrame = 16;
						setAnimation(bullet, 19 + (bullet.level - 3));
					} else {
						bullet.baseFrame = 13 + bullet.level;
						setAnimation(bullet, 19);
					}
				} else if (advanceAnimation(bullet) == 1) {
					bullet.state = 0;
				}
				break;
			default:
				if (bullet.phase == 0) {
					// Start size and shrink rate by level: blood of level 0 starts at 8 + 8*row,
					// level 1 at 4 + 6*row, and shards at a fixed 15.
					if (bullet.level == 0) {
						bullet.size = 8 + 8 * bullet.timer;
						bullet.decay = 6 + bullet.timer;
					} else if (bullet.level == 1) {
						bullet.size = 4 + 6 * bullet.timer;
						bullet.decay = 5 + bullet.timer;
					} else {
						bullet.size = 15;
						bullet.decay = 5;
					}

					// The first step moves by the pair for its index, and later steps by twice
					// that: index 1 moves (-6, 8), then (-12, 16) each step.
					bullet.x += moveVelocities[bullet.index * 2 + 0];
					bullet.y += moveVelocities[bullet.index * 2 + 1];
					bullet.velX = moveVelocities[bullet.index * 2 + 0] * 2;
					bullet.velY = moveVelocities[bullet.index * 2 + 1] * 2;
					++bullet.phase;
					break;
				}
				bullet.x += bullet.velX;
				bullet.y += bullet.velY;
				// Removed outside x 0..120 or y 0..96, or once size drops under 3: 32 with decay 9
				// becomes 23, 14 and 5, then goes.
				if (bullet.x >= 0 && bullet.x <= gameWidth && bullet.y >= 0 && bullet.y <= 96) {
					if ((bullet.size -= bullet.decay) < 3) {
						bullet.state = 0;
						return;
					}
					break;
				}
				bullet.state = 0;
				return;
		}
	}

	public int findFreeBullet() {
		// First free slot of the 40, with its phase reset; -1 when all are taken, and callers then
		// skip the effect.
		for (int i = 0; i < 40; ++i) {
			if (bullets[i].state == 0) {
				bullets[i].phase = 0;
				bullets[i].subPhase = 0;
				return i;
			}
		}

		return -1;
	}

	/** Spawns five shards in the given colour at the crate's position. */
	private void spawnShards(Boss unit, int color) {
		// Level 2 gives a fixed size of 15, so timer does not change these shards.
		for (int i = 0; i < 5; i++) {
			int bt = findFreeBullet();
			if (bt >= 0) {
				bullets[bt].state = 1;
				bullets[bt].kind = 1;
				bullets[bt].level = 2;
				bullets[bt].index = i;
				bullets[bt].timer = 2;
				bullets[bt].color = color;
				bullets[bt].x = unit.x;
				bullets[bt].y = unit.y;
			}
		}
	}

	/**
	 * The crate stays a crate (kind 0) until shot, then the item it held (kind 1, with sprite =
	 * index). A crate not at level 2 vanishes once endTimer runs out. Items other than sprite 6
	 * last 40 loops and then blink for 30.
	 */
	public void updateCrate(Boss unit) {
		if (unit.kind == 0) {
			// crate
			if (unit.phase == 0) {
				// The first pass makes the crate hittable (state 1). A level-0 crate is already at
				// rest; the others fall first.
				unit.fired = 0;
				unit.state = 1;
				++unit.phase;
				if (unit.level == 0) {
					unit.subPhase = 1;
				} else {
					unit.subPhase = 0;
				}
				return;
			}
			// When shot, shards burst in the crate's colour and the actor turns into its item in
			// place.
			if (unit.fired != 0) {
				spawnShards(unit, shardColors[unit.sprite]);
				unit.kind = 1;
				unit.phase = 0;
				unit.sprite = unit.index;
				return;
			}
			switch (unit.subPhase) {
				case 0:
					// Falls 6 per step to y 74; from -10 that takes 14 steps.
					if ((unit.y += 6) >= 74) {
						unit.y = 74;
						++unit.subPhase;
					}
					break;
				case 1:
					// A crate of any level but 2 starts to go once endTimer reaches 0: state 3
					// blinks for 30 steps.
					if (endTimer == 0 && unit.level != 2) {
						unit.state = 3;
						unit.timer = 30;
						++unit.subPhase;
					}
					break;
				default:
					if (--unit.timer == 0) {
						unit.state = 0;
					}
					break;
			}
		} else if (unit.phase == 0) {
			// revealed item
			++unit.phase;
			// fired is cleared so that the shot which opened the crate does not also collect the
			// item.
			unit.subPhase = 0;
			unit.timer = 30;
			unit.fired = 0;
		} else {
			// Shooting the item collects it: 4 heals 15 and 5 heals 30, up to 50; 6 sets
			// extraStage; the others are weapons.
			if (unit.fired != 0) {
				spawnShards(unit, shardColors[unit.sprite]);

				switch (unit.sprite) {
					case 4:
						if ((hero.hp += 15) > 50) {
							hero.hp = 50;
						}
						break;
					case 5:
						if ((hero.hp += 30) > 50) {
							hero.hp = 50;
						}
						break;
					case 6:
						extraStage = 1;
						break;
					default: {
						boolean owned = false;

						// A new weapon takes the first free slot from index 1, with full stats. An
						// owned one gains its refill, capped at its max: weapon 3 at 20 rounds
						// gains 16 and is capped at 30.
						for (int i = 1; i < 4; ++i) {
							if (unit.sprite == hero.weaponOrder[i]) {
								owned = true;
								break;
							}
						}

						if (!owned) {
							int i;
							for (i = 1; i < 4 && hero.weaponOrder[i] != -1; ++i) {
							}

							hero.weaponOrder[i] = unit.sprite;
							hero.ammo[unit.sprite] = weaponStats[0 + unit.sprite];
							hero.maxAmmo[unit.sprite] = weaponStats[4 + unit.sprite];
							hero.reload[unit.sprite] = weaponStats[8 + unit.sprite];
							++hero.weaponCount;
							break;
						}
						if ((hero.ammo[unit.sprite] += weaponStats[0 + unit.sprite]) > hero.maxAmmo[unit.sprite]) {
							hero.ammo[unit.sprite] = hero.maxAmmo[unit.sprite];
						}
						break;
					}
				}

				unit.state = 0;
				// The column gives 0, 64 or 127 for the collect sound.
				int pan = unit.column % 3 * 64;
				if (pan == 128) {
					--pan;
				}

				playSound(17, pan);
				return;
			}

			switch (unit.subPhase) {
				case 0:
					// Items fall like crates, to y 74.
					if ((unit.y += 6) >= 74) {
						unit.y = 74;
						++unit.subPhase;
					}
					break;
				case 1:
					if (unit.sprite != 6) {
						unit.timer = 40;
						++unit.subPhase;
					}
					break;
				case 2:
					if (--unit.timer == 0) {
						unit.state = 3;
						unit.timer = 30;
						++unit.subPhase;
					}
					break;
				default:
					if (--unit.timer == 0) {
						unit.state = 0;
					}
					break;
			}
		}
	}

	/**
	 * Drops a crate holding item index in column 0..2, placed via crateX. Level 0 places it at
	 * rest at y 74; any other level drops it in from y -10.
	 */
	public void dropCrate(int level, int index, int column, int tier) {
		// When hit points are under 10, an item below 4 is replaced by item 4 with chance (8 -
		// difficulty)/16.
		if (index < 4 && hero.hp < 10 && (random.nextInt() >>> 1) % 16 < 8 - difficulty) {
			index = 4 + (random.nextInt() >>> 1) % 1;
		}

		// State 2 keeps the crate unhittable until the first pass of updateCrate. Sprite 7 draws
		// the closed crate and picks its shard colour.
		crate.state = 2;
		crate.kind = 0;
		crate.phase = 0;
		crate.fired = 0;
		crate.sprite = 7;
		crate.level = level;
		crate.index = index;
		crate.column = column;
		crate.tier = tier;
		crate.x = crateX[crate.column];
		if (crate.level == 0) {
			crate.y = 74;
		} else {
			crate.y = -10;
		}

	}

	/**
	 * Starts a script at its first pair. ticks keeps only the low byte, so 0x1FF gives frame 0
	 * held for 255 steps.
	 */
	public void setAnimation(Animator anim, int script) {
		anim.script = script;
		anim.scriptPos = 0;
		anim.frame = animScriptTable[anim.script][anim.scriptPos * 2 + 0];
		anim.ticks = animScriptTable[anim.script][anim.scriptPos * 2 + 1] & 255;
	}

	public int advanceAnimation(Animator anim) {
		// Returns -1 while the current pair lasts, 0 when moving to the next pair, 1 at a stop
		// pair (which stays and restarts its ticks) and 2 when looping back to the start. {1, 4,
		// 2, 0x204} shows frame 1 for 4 steps and frame 2 for 4, then repeats.
		int result = -1;
		--anim.ticks;
		if (anim.ticks == 0) {
			int op = animScriptTable[anim.script][anim.scriptPos * 2 + 1] & 3840;
			if (op == 0) {
				++anim.scriptPos;
				result = 0;
			} else if (op == 256) {
				result = 1;
			} else if (op == 512) {
				anim.scriptPos = 0;
				result = 2;
			}

			anim.frame = animScriptTable[anim.script][anim.scriptPos * 2 + 0];
			anim.ticks = animScriptTable[anim.script][anim.scriptPos * 2 + 1] & 255;
		}
		return result;
	}

	/**
	 * Mode 0 starts a new run (hp 50, only the handgun, charIndex 0). Mode 1 restarts the stage
	 * list. Mode 2 resets only per-stage counters and the hero, and any other mode skips all of
	 * that. Every mode clears soldiers, particles, the crate and lane flags.
	 */
	private void resetStage(int stageMode) {
		// Modes other than 0..2 break out of this block, so only the pools below are cleared.
		reset:
		{
			switch (stageMode) {
				case 0:
					selection = 0;
					charIndex = 0;
					hero.hp = 50;
					hero.weaponCursor = 0;
					hero.weapon = 0;
					hero.weaponCount = 1;
					hero.weaponOrder[0] = hero.weapon;
					for (int i = 1; i < 4; i++) {
						hero.weaponOrder[i] = -1;
					}
					stageIndex = 0;
					stageCleared = 0;
					break;
				case 1:
					stageIndex = 0;
					stageCleared = 0;
					break;
				case 2:
					break;
				default:
					break reset;
			}

			subStep = 0;
			animIndex = 0;
			animFrame = 0;
			animPos = 0;
			animY = 0;
			phase = 0;
			bossState = 0;
			retryCount = 0;
			alertFlags = 0;
			// The stage length follows the current difficulty.
			endTimer = difficultyTimers[difficulty];
			spawnCountdown = 10;
			hero.state = 0;
			hero.phase = 0;
			hero.subPhase = 0;
			hero.animating = 0;
			hero.hurt = 0;

			// Only the handgun is refilled; the other weapons keep their ammo while their stats
			// reload.
			if (hero.weapon == 0) {
				hero.ammo[hero.weapon] = weaponStats[0 + hero.weapon];
			}

			hero.maxAmmo[hero.weapon] = weaponStats[4 + hero.weapon];
			hero.reload[hero.weapon] = weaponStats[8 + hero.weapon];
			hero.power = weaponStats[12 + hero.weapon];
			hero.frame = 0 + hero.weapon;
			hero.prevFrame = hero.frame;
			hero.cooldown = 0;
		}

		// Every mode empties all actor pools and frees the lanes.
		sortedCount = 0;
		for (int i = 0; i < 4; i++) {
			sortedOrder[i] = 0;
		}
		for (int i = 0; i < 3; i++) {
			soldiers[i].state = 0;
			soldiers[i].phase = 0;
			soldiers[i].subPhase = 0;
			soldiers[i].hit = 0;
		}
		for (int i = 0; i < 40; i++) {
			bullets[i].state = 0;
			bullets[i].phase = 0;
			bullets[i].subPhase = 0;
		}
		crate.state = 0;
		crate.phase = 0;
		crate.subPhase = 0;

		for (int i = 0; i < 3; i++) {
			laneBusy[i] = 0;
		}
	}

	/**
	 * Text stays hidden while the curtain still moves toward the last target. Target 0 never shows
	 * it, 1 shows it from the quarter mark, 2 once fully open, 3 once down to the quarter, and -1
	 * or any other value always shows it.
	 */
	private boolean isTextShown() {
		int quarter = gameHeight / 2 / 2;

		if (textMode == 0) {
			return false;
		}

		if (textMode == 1) {
			if (curtainTop < quarter) {
				return false;
			}

			return true;
		}

		if (textMode == 2) {
			if (curtainTop > 0) {
				return false;
			}

			return true;
		}

		if (textMode == 3) {
			if (curtainTop > quarter) {
				return false;
			}

			return true;
		}

		return true;
	}

	/**
	 * Draws both bars at their current height, then moves them 12 units toward the target,
	 * returning true only once they are already there. Target 0 closes to 60, 1 closes to 30, 2
	 * opens to 0, 3 opens to 30, and other values just draw. Closing from fully open takes six
	 * calls: 12, 24, 36, 48, 60, then true.
	 */
	private boolean slideCurtain(int target) {
		overlayItems.removeAllElements();
		textMode = target;
		int half = gameHeight / 2, quarter = gameHeight / 2 / 2;

		bufferGraphics.setColor(0x000000);

		fillRect(bufferGraphics, 0, 0, gameHeight, curtainTop);
		// The bottom bar starts at 120 - curtainBottom.
		fillRect(bufferGraphics, 0, half + (half - curtainBottom), gameHeight, curtainBottom);
		if (target == 0) {
			if (curtainTop < half) {
				curtainTop += 12;
				curtainBottom += 12;
				return false;
			}

			curtainTop = half;
			curtainBottom = half;
			return true;
		}

		if (target == 1) {
			if (curtainTop < quarter) {
				curtainTop += 12;
				curtainBottom += 12;
				return false;
			}

			curtainTop = quarter;
			curtainBottom = quarter;
			return true;
		}

		if (target == 2) {
			if (curtainTop > 0) {
				curtainTop -= 12;
				curtainBottom -= 12;
				return false;
			}

			curtainTop = 0;
			curtainBottom = 0;
			return true;
		}

		if (target == 3) {
			if (curtainTop > quarter) {
				curtainTop -= 12;
				curtainBottom -= 12;
				return false;
			}

			curtainTop = quarter;
			curtainBottom = quarter;
			return true;
		}

		return true;
	}

	public synchronized void keyPressed(int keyCode) {
		// Runs on the event thread. It is synchronized so that it does not interleave with run()
		// taking pendingInput.
		setKeyState(keyCode, true);

		// Each press copies the whole held mask into pendingInput. run() moves pendingInput into
		// input once per loop and clears it under the same lock, so a press is normally seen for
		// exactly one update and holding a key does not repeat it.
		pendingInput = inputMask;

		try {
			// cheat code detection
			if (lastKeyCode != keyCode) {
				// Only a change of key counts. Each key matching the sequence advances the
				// position, a mismatch resets it to 0, and completing the sequence sets
				// cheatActivated.
				lastKeyCode = keyCode;
				keyBuffer[keyIndex] = keyCode;
				if (keyBuffer[keyIndex] == cheatSequence[keyIndex]) {
					if (++keyIndex >= cheatSequence.length) {
						cheatActivated = true;
						keyIndex = 0;
					}
				} else {
					keyIndex = 0;
				}
			}
		} catch (Exception ignored) {
		}
	}

	public synchronized void keyReleased(int keyCode) {
		// Releases matter only for weapon 2 during play; elsewhere run() clears inputMask on every
		// pass.
		if (hero != null && hero.weapon == 2 && phase == 1) {
			setKeyState(keyCode, false);
		}
	}

	private void setKeyState(int code, boolean isPressed) {
		// Key codes -7 and -6 map straight to their bits and skip the game action lookup. Digit,
		// star and pound keys also go through getGameAction, so one key can set both a digit bit
		// and a direction bit.
		switch (code) {
			case -7:
				if (isPressed) inputMask |= 262144; else inputMask &= ~262144;
				return;
			case -6:
				if (isPressed) inputMask |= 131072; else inputMask &= ~131072;
				return;
			case Canvas.KEY_POUND:
				if (isPressed) inputMask |= 2048; else inputMask &= ~2048;
				break;
			case Canvas.KEY_STAR:
				if (isPressed) inputMask |= 1024; else inputMask &= ~1024;
				break;
			case Canvas.KEY_NUM0:
				if (isPressed) inputMask |= 1; else inputMask &= ~1;
				break;
			case Canvas.KEY_NUM1:
				if (isPressed) inputMask |= 2; else inputMask &= ~2;
				break;
			case Canvas.KEY_NUM2:
				if (isPressed) inputMask |= 4; else inputMask &= ~4;
				break;
			case Canvas.KEY_NUM3:
				if (isPressed) inputMask |= 8; else inputMask &= ~8;
				break;
			case Canvas.KEY_NUM4:
				if (isPressed) inputMask |= 16; else inputMask &= ~16;
				break;
			case Canvas.KEY_NUM5:
				if (isPressed) inputMask |= 32; else inputMask &= ~32;
				break;
			case Canvas.KEY_NUM6:
				if (isPressed) inputMask |= 64; else inputMask &= ~64;
				break;
			case Canvas.KEY_NUM7:
				if (isPressed) inputMask |= 128; else inputMask &= ~128;
				break;
			case Canvas.KEY_NUM8:
				if (isPressed) inputMask |= 256; else inputMask &= ~256;
				break;
			case Canvas.KEY_NUM9:
				if (isPressed) inputMask |= 512; else inputMask &= ~512;
				break;
			default:
				break;
		}
		try {
			// getGameAction can throw IllegalArgumentException for an invalid key code; that is
			// ignored.
			switch (getGameAction(code)) {
				case Canvas.UP:
					if (isPressed) inputMask |= 4096; else inputMask &= ~4096;
					break;
				case Canvas.LEFT:
					if (isPressed) inputMask |= 8192; else inputMask &= ~8192;
					break;
				case Canvas.RIGHT:
					if (isPressed) inputMask |= 16384; else inputMask &= ~16384;
					break;
				case Canvas.DOWN:
					if (isPressed) inputMask |= 32768; else inputMask &= ~32768;
					break;
				case Canvas.FIRE:
					if (isPressed) inputMask |= 65536; else inputMask &= ~65536;
					break;
				default:
					break;
			}
		} catch (Throwable ignored) {
		}
	}

	public void hideNotify() {
		// Clears held keys. Hiding during active play pauses the game and sets resumeAfterHide,
		// which changes how createPlayer builds players.
		inputMask = 0;
		if (state == 4 && subState == 20 && phase == 1 && paused == 0) {
			try {
				resumeAfterHide = true;
				inPause = true;
				stopAllSounds();
				setSoftKeys(strings.get("softkeys.continue"), strings.get("softkeys.title"));
			} catch (Exception ignored) {
			}
		}
	}

	public void requestQuit() {
		// updateState does nothing for -1; the loop ends through exitRequested.
		state = -1;
	}

	private Image loadSprite(int num) { /* loads the N-th image into the cache */
		// Images are cached by number. Image 40 swaps between "/40.png" and "/40_fr.png" as
		// language 2 is entered or left, tracked by altImageLoaded. It returns null when loading
		// fails, and drawImage skips null images.
		try {
			if (sprites[num] == null) {
				sprites[num] = Image.createImage("/" + num + ".png");
			}
			// image 40 has a French variant
			if (num == 40 && language == 2 && !altImageLoaded) {
				sprites[num] = Image.createImage("/" + num + "_fr.png");
				altImageLoaded = true;
			} else if (num == 40 && language != 2 && altImageLoaded) {
				sprites[num] = Image.createImage("/" + num + ".png");
				altImageLoaded = false;
			}

			return sprites[num];
		} catch (Exception e) {
			return null;
		}
	}

	public void loadAllSounds() { /* load all sound tracks */
		// Any failure stops the loop; entries left null are built later on demand.
		try {
			for (int track = 0; track < 19; track++)
				sounds[track] = createPlayer(track);
		} catch (Throwable ignored) {
		}
		System.gc();
	}

	public Player createPlayer(int track) {
		try {
			// Builds one player, or three after a hide, starting and discarding all but the last.
			// Tracks 0, 5 and 6 get the listener. It returns null on failure, so the callers'
			// start throws inside their own try blocks.
			for (int counter = resumeAfterHide ? 3 : 1, i = 0; i < counter; i++) {
				Player sound = Manager.createPlayer(getClass().getResourceAsStream("/" + track + ".mid"), "audio/midi");
				sound.realize();
				sound.prefetch();
				if (i == counter - 1) {
					if (track == 0 || track == 5 || track == 6) {
						sound.addPlayerListener(listener);
					}
					return sound;
				} else if (resumeAfterHide) {
					sound.start();
					sound.stop();
					sound.deallocate();
					sound.close();
					sound = null;
					System.gc();
				}
			}
			return null;
		} catch (Exception ignored) {
		}
		return null;
	}

	private void loadSave() { /* load all game data */
		// Record 1 holds highScore, language and soundMode as three ints. An empty or unreadable
		// store gives 9999, -1 and 2, so the language screen shows.
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("resevil", true);
			if (store.getNumRecords() == 0) {
				highScore = 9999;
				language = -1;
				soundMode = 2;
			} else {
				byte[] save = store.getRecord(1);
				DataInputStream storage = new DataInputStream(new ByteArrayInputStream(save));
				highScore = storage.readInt();
				language = storage.readInt();
				soundMode = storage.readInt();
			}

			store.closeRecordStore();
		} catch (Exception e) {
			highScore = 9999;
			language = -1;
			soundMode = 2;
			try {
				if (store != null) store.closeRecordStore();
			} catch (Exception ignored) {
			}
		}

		if (highScore == 0)
			highScore = 9999;
	}

	private void saveRecord() { /* saves current record of the game */
		// Writes the same three ints to record 1, adding the record when setRecord finds no record
		// 1; errors are swallowed.
		if (highScore == 0)
			highScore = 9999;

		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("resevil", true);
			ByteArrayOutputStream saving = new ByteArrayOutputStream();
			DataOutputStream storage = new DataOutputStream(saving);
			storage.writeInt(highScore);
			storage.writeInt(language);
			storage.writeInt(soundMode);
			byte[] save = saving.toByteArray();
			try {
				store.setRecord(1, save, 0, save.length);
			} catch (InvalidRecordIDException e) {
				store.addRecord(save, 0, save.length);
			}

			store.closeRecordStore();
		} catch (Exception e) {
			try {
				if (store != null) store.closeRecordStore();
			} catch (Exception ignored) {
			}
		}
	}

	private void playTitleMusic() { /* starts title music */
		// Starts track 1 only when music can play (soundMode 0 or 1).
		try {
			if (soundMode == 0 || soundMode == 1) {
				if (sounds[1] == null) {
					sounds[1] = createPlayer(1);
				}
				sounds[1].start();
			}
		} catch (Exception ignored) {
		}
	}

	private void playStageMusic() { /* resumes the looping music track */
		// Used after a pause: stops everything and restarts musicTrack looping, if there is one.
		try {
			if (soundMode == 0 || soundMode == 1) {
				stopAllSounds();
				if (musicTrack != -1) {
					if (sounds[musicTrack] == null) {
						sounds[musicTrack] = createPlayer(musicTrack);
					}
					sounds[musicTrack].setLoopCount(-1);
					sounds[musicTrack].start();
				}
			}
		} catch (Exception ignored) {
		}
	}

	private void playSound(int track, int pan) { /* plays specified sound track */
		// soundMode 0: tracks other than 0 and 1 play unless track 2, 3 or 4 is still playing, and
		// each one stops the rest. soundMode 1: tracks up to 4 stop everything and play, with 0
		// and 1 looping as musicTrack; higher tracks play only when no music is running and play
		// is not in subState 20.
		if (soundMode == 0 || soundMode == 1) {
			try {
				if (soundMode == 0) {
					if (track != 0 && track != 1) {
						if ((sounds[2] != null && sounds[2].getState() == Player.STARTED)
								|| (sounds[3] != null && sounds[3].getState() == Player.STARTED)
								|| (sounds[4] != null && sounds[4].getState() == Player.STARTED)) {
							return;
						}
						stopAllSounds();
						musicTrack = -1;
						if (sounds[track] == null) {
							sounds[track] = createPlayer(track);
						}
						sounds[track].start();
					}
				} else if (track <= 4) {
					stopAllSounds();
					if (sounds[track] == null) {
						sounds[track] = createPlayer(track);
					}

					if (track == 0 || track == 1) {
						sounds[track].setLoopCount(-1);
						musicTrack = track;
					} else {
						musicTrack = -1;
					}
					sounds[track].start();
				} else {
					if ((sounds[0] == null || sounds[0].getState() != Player.STARTED)
							&& (sounds[1] == null || sounds[1].getState() != Player.STARTED)
							&& subState != 20) {
						stopAllSounds();
						musicTrack = -1;
						if (sounds[track] == null) {
							sounds[track] = createPlayer(track);
						}
						sounds[track].start();
					}
				}
			} catch (Exception ignored) {
			}
		}
	}

	private void stopAllSounds() { /* stop all playing sounds */
		// A stop error on one player is ignored so that the rest still stop.
		for (int track = 0; track < 19; track++) {
			try {
				if (sounds[track] != null)
					sounds[track].stop();
			} catch (Throwable ignored) {
			}
		}
	}

	public void loadStrings() {
		// Languages 0..4 map to en, de, fr, es and it. If building that table throws, the default
		// text file is tried instead.
		try {
			String lang;
			switch (language) {
				case 0:
					lang = "en";
					break;
				case 1:
					lang = "de";
					break;
				case 2:
					lang = "fr";
					break;
				case 3:
					lang = "es";
					break;
				case 4:
					lang = "it";
					break;
				default:
					lang = "en";
					break;
			}
			strings = new StringTable("/text." + lang + ".txt");
		} catch (Exception e) {
			try {
				strings = new StringTable("/text.txt");
			} catch (Exception ignored) {
			}
		}
	}

	/** Free memory once every 100 frames */
	public void countFrames() {
		try {
			if (++frameCounter > 100) {
				System.gc();
				frameCounter = 0;
			}
		} catch (Exception ignored) {
		}
	}

	/** Repaint the canvas immediately */
	public void repaintFrame() {
		try {
			// paint draws only while busy is false. serviceRepaints waits for that paint, then
			// busy is raised again, so other repaint requests draw nothing.
			busy = false;
			repaint();
			serviceRepaints();
			Thread.yield();
			busy = true;
		} catch (Exception ignored) {
		}
	}

	/* Methods for drawing into the buffer; coordinates are scaled from 120 to 160 */

	public void drawImage(Graphics g, Image image, int x, int y, int anchor) {
		// Scales logical coordinates by 160/120, so (60, 48) becomes (80, 64); a null image draws
		// nothing.
		if (g != null && image != null) {
			g.drawImage(image, x * 160 / 120, y * 160 / 120, anchor);
		}
	}

	public void drawText(Graphics g, String text, int x, int y, int align) {
		// Queues the text with the current colour and its logical position. paint scales it and
		// draws it over the buffer if isTextShown allows.
		overlayItems.addElement(new TextEntry(text, x, y, align, g.getColor()));
	}

	public void drawOutline(Graphics g, int x, int y, int w, int h) {
		// The size is scaled in the same way as the position.
		if (g != null) {
			g.drawRect(x * 160 / 120, y * 160 / 120, w * 160 / 120, h * 160 / 120);
		}
	}

	public void fillRect(Graphics g, int x, int y, int w, int h) {
		if (g != null) {
			g.fillRect(x * 160 / 120, y * 160 / 120, w * 160 / 120, h * 160 / 120);
		}
	}

	public void fillArc(Graphics g, int x, int y, int w, int h, int sa, int aa) {
		if (g != null) {
			g.fillArc(x * 160 / 120, y * 160 / 120, w * 160 / 120, h * 160 / 120, sa, aa);
		}
	}

	public int stringWidth(Font f, String str) { /* returns width of a string in the font */
		// Converts a pixel width to logical units, so 40 pixels become 30.
		if (f != null && str != null) {
			return f.stringWidth(str) * 120 / 160;
		}

		return 0;
	}
}
