import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet R in the headless emulator of this test JVM, as the phone does, and plays it by
 * sending key codes to its canvas. Each test class runs in a JVM of its own.
 */
public class Game {
	public static final int FIRE = Canvas.KEY_NUM5, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6,
			UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public static GameCanvas canvas;

	/** Every text queued for the screen since the game started, or since a test cleared it. */
	public static final Set<String> shown = Collections.synchronizedSet(new HashSet<String>());

	/** Starts R on an empty record store and waits for the language picker. */
	public static GameCanvas start() {
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "R"});
		waitFor("the game canvas", () -> GameCanvas.midlet != null
				&& Display.getDisplay(GameCanvas.midlet).getCurrent() instanceof GameCanvas);
		canvas = (GameCanvas) Display.getDisplay(GameCanvas.midlet).getCurrent();
		canvas.overlayItems = new Vector() {
			public synchronized void addElement(Object entry) {
				super.addElement(entry);
				shown.add(((TextEntry) entry).text);
			}
		};
		waitFor("the language picker", () -> GameCanvas.state == -9);
		return canvas;
	}

	/** Starts R, confirms English and waits for the title menu. */
	public static GameCanvas title() {
		start();
		press(FIRE);
		waitForTitle();
		return canvas;
	}

	public static void waitForTitle() {
		waitFor("the title menu", () -> GameCanvas.state == 4 && GameCanvas.subState == 3);
	}

	/** From the title with Start selected: skip the difficulty crawl, wait for the route selection. */
	public static void routes() {
		press(FIRE);
		waitFor("the difficulty crawl", () -> GameCanvas.subState >= 7);
		press(FIRE);
		waitFor("the route selection", () -> GameCanvas.subState == 10);
	}

	/** Moves the route cursor to the player's own lane. */
	public static void selectOwnLane() {
		waitFor("the player's own lane", () -> {
			if (GameCanvas.selection != GameCanvas.playerLane) {
				press(RIGHT);
			}
			return GameCanvas.selection == GameCanvas.playerLane;
		});
	}

	/** Starts R and plays the route selected first (not the player's own lane) up to play. */
	public static void play() {
		title();
		routes();
		press(FIRE);
		waitForPlay();
	}

	/** Waits for play on a stage's first pass, with its first crate dropping. */
	public static void waitForPlay() {
		waitFor("play", () -> GameCanvas.subState == 20 && GameCanvas.phase == 1 && GameCanvas.hero.phase >= 3
				&& GameCanvas.crate.state == 1);
	}

	/** Keeps soldiers from spawning while a test plays. */
	public static void noSpawns() {
		GameCanvas.spawnCountdown = Integer.MAX_VALUE;
	}

	/** Presses and releases a key and waits until the game loop has taken it. */
	public static void press(int code) {
		canvas.keyPressed(code);
		canvas.keyReleased(code);
		waitFor("the key to be taken", () -> GameCanvas.pendingInput == 0);
	}

	/** Presses keys one after another, each taken by its own loop. */
	public static void press(int... codes) {
		for (int code : codes) {
			press(code);
		}
	}

	/** Fires at the aimed cell until the condition holds. */
	public static void fireUntil(String what, BooleanSupplier condition) {
		waitFor(what, () -> {
			if (!condition.getAsBoolean()) {
				press(FIRE);
			}
			return condition.getAsBoolean();
		});
	}

	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue("waited in vain for " + what + " at state " + GameCanvas.state + "/" + GameCanvas.subState + "/"
					+ GameCanvas.phase + "/" + GameCanvas.subStep, System.currentTimeMillis() < end);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static boolean shows(String text) {
		return shown.contains(text);
	}

	/** The colour of a pixel of the 160×160 buffer. */
	public static int pixel(int x, int y) {
		int[] rgb = new int[1];
		GameCanvas.buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** Record 1 of the store "resevil": highScore, language, soundMode. */
	public static int[] record() throws Exception {
		RecordStore store = RecordStore.openRecordStore("resevil", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		int[] values = {in.readInt(), in.readInt(), in.readInt()};
		store.closeRecordStore();
		return values;
	}
}
