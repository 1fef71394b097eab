/*
 * Calls the canvas's rule methods directly, private ones by reflection, on the shared static hero,
 * crate, soldiers and game state. Each test sets the fields its method reads, since the tests
 * share that state and leave most of it changed. laneBusy and random are put back after use.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game's rules, called on a game whose loop sleeps at the title. */
public class RulesTest {
	private static GameCanvas canvas;
	private static Hero hero;

	@BeforeClass
	public static void parkTheLoopAtTheTitle() {
		canvas = Game.title();
		// With tickDelay at Integer.MAX_VALUE, the wait holds until the game thread sits in
		// Thread.sleep called from GameCanvas.run, so no tick runs alongside the direct calls.
		GameCanvas.tickDelay = Integer.MAX_VALUE;
		Game.waitFor("the loop asleep", () -> Thread.getAllStackTraces().values().stream()
				.anyMatch(t -> t.length > 1 && t[0].getMethodName().equals("sleep") && t[1].getMethodName().equals("run")
						&& t[1].getClassName().equals("GameCanvas")));
		hero = GameCanvas.hero;
	}

	/**
	 * Invokes a no-argument method of GameCanvas, private ones included, on the parked canvas; an
	 * exception it throws comes back wrapped in InvocationTargetException.
	 */
	private static void call(String method) throws Exception {
		Method m = GameCanvas.class.getDeclaredMethod(method);
		m.setAccessible(true);
		m.invoke(canvas);
	}

	@Test
	public void advanceAnimationStepsStopsAndLoops() {
		Animator anim = new Animator();
		canvas.setAnimation(anim, 1);
		assertEquals(1, anim.frame);
		// loop holds the expected return of each call and frames the frame after it. Script 1
		// shows frame 1 three times, then frame 2 four times, then 1 again. Only the switch to
		// frame 2 (0) and the wrap back to frame 1 (2) return non-negative values.
		int[] loop = {-1, -1, -1, 0, -1, -1, -1, 2};
		int[] frames = {1, 1, 1, 2, 2, 2, 2, 1};
		for (int i = 0; i < loop.length; i++) {
			assertEquals("step " + i, loop[i], canvas.advanceAnimation(anim));
			assertEquals("frame " + i, frames[i], anim.frame);
		}
		// Script 18 returns -1, 0 and then 1 on both of the last two calls, ending on frame 0.
		canvas.setAnimation(anim, 18);
		assertEquals(-1, canvas.advanceAnimation(anim));
		assertEquals(0, canvas.advanceAnimation(anim));
		assertEquals(1, canvas.advanceAnimation(anim));
		assertEquals(1, canvas.advanceAnimation(anim));
		assertEquals(0, anim.frame);
	}

	@Test
	public void nextFreeLaneWrapsAroundAndGivesMinusOneWhenAllAreBusy() {
		// With lanes 1 and 2 busy, a search from lane 1 wraps round to lane 0.
		GameCanvas.laneBusy = new int[] {0, 1, 1};
		assertEquals(0, canvas.nextFreeLane(1));
		GameCanvas.laneBusy = new int[] {1, 1, 1};
		assertEquals(-1, canvas.nextFreeLane(2));
		// All lanes free again for the other tests.
		GameCanvas.laneBusy = new int[3];
	}

	/**
	 * Makes the crate an opened item (kind 1, phase 1) that has been fired at, holding the given
	 * item, and runs one updateCrate; the item must be gone after that one update.
	 */
	private static void take(int item) {
		Boss crate = GameCanvas.crate;
		crate.kind = 1;
		crate.phase = 1;
		crate.state = 1;
		crate.fired = 1;
		crate.sprite = item;
		canvas.updateCrate(crate);
		assertEquals(0, crate.state);
	}

	@Test
	public void itemsHealUpToFiftyAddWeaponsTopUpAmmoAndGiveTheExtraItem() {
		hero.hp = 40;
		// Item 4 brings hp 40 up to the cap of 50.
		take(4);
		assertEquals(50, hero.hp);
		hero.weaponOrder = new int[] {0, 3, -1, -1};
		hero.weaponCount = 2;
		// Item 1 fills the first empty box after weapons 0 and 3, raises the count to 3 and gives
		// 18 rounds.
		take(1);
		assertArrayEquals(new int[] {0, 3, 1, -1}, hero.weaponOrder);
		assertEquals(3, hero.weaponCount);
		assertEquals(18, hero.ammo[1]);
		hero.ammo[3] = 25;
		hero.maxAmmo[3] = 30;
		// Item 3 tops weapon 3 up from 25 to its maximum of 30.
		take(3);
		assertEquals(30, hero.ammo[3]);
		GameCanvas.extraStage = 0;
		take(6);
		assertEquals(1, GameCanvas.extraStage);
	}

	@Test
	public void aCrateForALowHpHeroMayHoldHealthInstead() {
		Random random = GameCanvas.random;
		// A Random whose nextInt always gives 0 makes dropCrate's choice fixed; the real generator
		// is restored at the end.
		GameCanvas.random = new Random() {
			public int nextInt() {
				return 0;
			}
		};
		GameCanvas.difficulty = 0;
		hero.hp = 9;
		// At difficulty 0, hp 9 gets the health item (index 4) while hp 10 gets the usual index 2,
		// so the low-hp case starts below 10.
		canvas.dropCrate(1, 2, 0, 2);
		assertEquals(4, GameCanvas.crate.index);
		hero.hp = 10;
		canvas.dropCrate(1, 2, 0, 2);
		assertEquals(2, GameCanvas.crate.index);
		GameCanvas.random = random;
	}

	@Test
	public void anEmptiedWeaponLeavesTheWeaponOrder() {
		// The hero is put in state 2 with weapon 2 selected at cursor 1 of the order. One update
		// drops weapon 2, shifts 3 left, counts two weapons and falls back to weapon 0 with 12
		// rounds.
		hero.phase = 3;
		hero.hurt = 0;
		hero.state = 2;
		hero.subPhase = 1;
		hero.step = 2;
		hero.timer = 1;
		hero.weapon = 2;
		hero.weaponOrder = new int[] {0, 2, 3, -1};
		hero.weaponCount = 3;
		hero.weaponCursor = 1;
		canvas.updateHero();
		assertArrayEquals(new int[] {0, 3, -1, -1}, hero.weaponOrder);
		assertEquals(2, hero.weaponCount);
		assertEquals(0, hero.weapon);
		assertEquals(12, hero.ammo[0]);
	}

	@Test
	public void theShotgunHitsSideCellsForHalfDamageButNotDiagonals() {
		GameCanvas.frames[30] = GameCanvas.sprites[49];
		GameCanvas.crate.state = 0;
		GameCanvas.alertFlags = 0;
		Minion side = GameCanvas.soldiers[0];
		Minion diagonal = GameCanvas.soldiers[1];
		GameCanvas.soldiers[2].state = 0;
		// With 40×32 cells, 20,48 is column 0, row 1 and 20,16 is column 0, row 0. The hero's slot
		// 4 is column 1, row 1, so soldier 0 is beside it and soldier 1 diagonal to it.
		int[][] at = {{20, 48}, {20, 16}};
		for (int i = 0; i < 2; i++) {
			Minion soldier = GameCanvas.soldiers[i];
			soldier.state = 1;
			soldier.kind = 0;
			soldier.row = 1;
			soldier.hit = 0;
			soldier.baseFrame = 0;
			soldier.frame = 0;
			soldier.hp = 100;
			soldier.x = at[i][0];
			soldier.y = at[i][1];
		}
		hero.phase = 3;
		hero.state = 1;
		hero.hurt = 0;
		hero.subPhase = 0;
		hero.slot = 4;
		hero.weapon = 3;
		hero.power = 40;
		hero.ammo[3] = 5;
		hero.cooldown = 0;
		// One update with input 0x20 set fires weapon 3; input is cleared right after so later
		// tests start without it.
		GameCanvas.input = 0x20;
		canvas.updateHero();
		GameCanvas.input = 0;
		// Power 40 halved plus one is 21, so the side soldier drops from 100 to 79 and is marked
		// hit, while the diagonal one keeps all 100.
		assertEquals("40 / 2 + 1", 79, side.hp);
		assertEquals(1, side.hit);
		assertEquals(100, diagonal.hp);
	}

	/**
	 * Puts the game at the end-of-stage step (state 4, subState 20, phase 2, subStep 12) with the
	 * boss destroyed, runs updateState once and returns the rank it set for the given shot count.
	 */
	private static int endStage(int shots) throws Exception {
		GameCanvas.state = 4;
		GameCanvas.subState = 20;
		GameCanvas.phase = 2;
		GameCanvas.subStep = 12;
		GameCanvas.bossState = 3;
		GameCanvas.shotCount = shots;
		hero.phase = 3;
		hero.state = 0;
		call("updateState");
		return GameCanvas.rank;
	}

	@Test
	public void theRankFollowsTheBulletsAndOnlyALowerCountIsSaved() throws Exception {
		GameCanvas.highScore = 9999;
		// 300 shots rank 2 and, being below 9999, are saved; 400 shots rank 3 but leave the saved
		// 300 in place.
		assertEquals(2, endStage(300));
		assertEquals(300, Game.record()[0]);
		assertEquals(3, endStage(400));
		assertEquals(300, GameCanvas.highScore);
		assertEquals(300, Game.record()[0]);
	}

	@Test
	public void loadSaveGivesDefaultsOnAnEmptyStoreAndTakesZeroAsNoRecord() throws Exception {
		// With the store deleted, loadSave gives high score 9999, language -1 and sound mode 2,
		// whatever the fields held before.
		RecordStore.deleteRecordStore("resevil");
		GameCanvas.highScore = 5;
		GameCanvas.soundMode = 1;
		canvas.language = 3;
		call("loadSave");
		assertEquals(9999, GameCanvas.highScore);
		assertEquals(-1, canvas.language);
		assertEquals(2, GameCanvas.soundMode);
		RecordStore store = RecordStore.openRecordStore("resevil", true);
		// Three big-endian ints 0, 1 and 1, read as in Game.record. A stored high score of 0
		// counts as no record and gives 9999, while language 1 is taken as stored.
		byte[] zero = {0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1};
		store.addRecord(zero, 0, zero.length);
		store.closeRecordStore();
		call("loadSave");
		assertEquals(9999, GameCanvas.highScore);
		assertEquals(1, canvas.language);
	}

	@Test
	public void stringTablesThrowOnAMissingResourceAndWrapToTheWidth() throws Exception {
		try {
			// A missing resource makes getResourceAsStream return null, which the constructor
			// turns into an IOException; reaching the next line fails the test.
			new StringTable("/text.xx.txt");
			assertTrue("no exception", false);
		} catch (IOException expected) {
		}
		StringTable table = new StringTable("/text.en.txt");
		assertEquals("Italiano", table.getIndexed("locale", 4));
		// At 60 pixels each line but the trailing empty entry must fit. The lines joined by single
		// spaces must give the text back, so wrap drops only the spaces it breaks at.
		String[] lines = table.wrap("instructions", 0, canvas.font, 60);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length - 1; i++) {
			assertTrue(lines[i], canvas.font.stringWidth(lines[i]) <= 60);
			joined.append(i == 0 ? "" : " ").append(lines[i]);
		}
		assertEquals("", lines[lines.length - 1]);
		assertEquals(table.get("instructions"), joined.toString());
	}

	@Test
	public void theCheatIgnoresARepeatAndRestartsOnAWrongKey() {
		canvas.cheatActivated = false;
		canvas.keyIndex = 0;
		// A repeated 7 counts once, so these five keys match 7, 9, 7, 3 and keyIndex reaches 4; a
		// 7 where 1 is due then resets it to 0.
		int[] keys = {Canvas.KEY_NUM7, Canvas.KEY_NUM7, Canvas.KEY_NUM9, Canvas.KEY_NUM7, Canvas.KEY_NUM3};
		for (int key : keys) {
			canvas.keyPressed(key);
		}
		assertEquals(4, canvas.keyIndex);
		canvas.keyPressed(Canvas.KEY_NUM7);
		assertEquals(0, canvas.keyIndex);
		// A different key comes first, so the sequence's opening 7 is not taken as a repeat of the
		// 7 just pressed.
		canvas.keyPressed(Canvas.KEY_NUM5);
		for (int key : canvas.cheatSequence) {
			// The flag must stay false until the sixth key.
			assertFalse(canvas.cheatActivated);
			canvas.keyPressed(key);
		}
		assertTrue(canvas.cheatActivated);
	}
}
