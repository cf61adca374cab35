/*
 * Runs every test against one shared emulator session, reading and writing private game state by
 * name through reflection and feeding key codes straight into the canvas. The wait helpers poll a
 * condition every few milliseconds up to a deadline, so each step waits on the game thread instead
 * of on fixed sleeps. Because state carries over from test to test, each test first returns to the
 * title or warps to a known place. job10 also depends on the save that job09 leaves, whose last
 * coin count is 77.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the game's jobs in MicroEmulator, headless, inside this JVM: one MIDlet runs through
 * all the tests in name order, keys go to the GameCanvas as the phone sends them, and results
 * are read where the game keeps them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	static final int FIRE = 22;
	static final int BACK = 21;

	static MainPro midlet;
	static GameCanvas canvas;

	/**
	 * A polled condition; it may throw, so that reflective reads inside it fail the test directly.
	 */
	interface Check {
		boolean ok() throws Exception;
	}

	/**
	 * Loading MainPro through the system class loader lets static references here, such as
	 * Player.posX, reach the same classes the running MIDlet uses; the canvas is then read from
	 * the MIDlet's private field.
	 */
	@BeforeClass
	public static void startPhone() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", "MainPro" });
		midlet = (MainPro) MIDletBridge.getCurrentMIDlet();
		canvas = (GameCanvas) get(midlet, "canvas");
	}

	static Object get(Object owner, String name) throws Exception {
		// owner may be an instance or a Class; for a Class the field is static and is read with a
		// null receiver. Only fields declared on that exact class are found.
		Class c = owner instanceof Class ? (Class) owner : owner.getClass();
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner instanceof Class ? null : owner);
	}

	static int num(Object owner, String name) throws Exception {
		Object v = get(owner, name);
		// Booleans become 1 or 0 so that waitNum can wait on flags and numbers alike; any other
		// non-number value throws ClassCastException.
		if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue() ? 1 : 0;
		}
		return ((Number) v).intValue();
	}

	static void put(Object owner, String name, Object value) throws Exception {
		// Same lookup rules as get; the value must be boxed to the field's own type, e.g. a Short
		// for currentScreen.
		Class c = owner instanceof Class ? (Class) owner : owner.getClass();
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner instanceof Class ? null : owner, value);
	}

	static Object call(Object owner, String name, Class[] types, Object[] args) throws Exception {
		// The method is looked up on the runtime class with exact parameter types, so int
		// parameters are given as int.class and their arguments as Integer.
		Method m = owner.getClass().getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(owner, args);
	}

	static void waitFor(String what, Check check) throws Exception {
		// Polls every 5 ms for up to 40 s; the failure message records state, phase and hero
		// position to show where the game stalled.
		long end = System.currentTimeMillis() + 40000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + " (state " + state() + ", phase "
						+ num(canvas, "phase") + ", hero " + Player.posX + "," + Player.posY + ")");
			}
			Thread.sleep(5);
		}
	}

	static void waitNum(final Object owner, final String name, final int value) throws Exception {
		waitFor(name + " == " + value, new Check() {
			public boolean ok() throws Exception {
				return num(owner, name) == value;
			}
		});
	}

	static void waitStat(final int index, final int value) throws Exception {
		waitFor("stats[" + index + "] == " + value, new Check() {
			public boolean ok() {
				return Player.stats[index] == value;
			}
		});
	}

	/**
	 * state is a static field of GameCanvas, so it is read from the class rather than from the
	 * canvas.
	 */
	static int state() throws Exception {
		return num(GameCanvas.class, "state");
	}

	static void waitState(int value) throws Exception {
		waitNum(GameCanvas.class, "state", value);
	}

	static StageLevel battle() throws Exception {
		return (StageLevel) get(canvas, "battle");
	}

	static Player hero() throws Exception {
		return (Player) get(canvas, "hero");
	}

	static int[][] pool(String name) throws Exception {
		return (int[][]) get(battle(), name);
	}

	/**
	 * Press and release come back to back, so the canvas sees a tap rather than a held key; hold
	 * is the helper for held keys.
	 */
	static void press(int key) {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
	}

	// Holds a key down until the check holds, as a player holds a direction.
	static void hold(int key, String what, Check check) throws Exception {
		// Waits until no command is pending so the new key is not mixed with an earlier tap. The
		// finally block releases the key even when the wait times out, so the hero does not keep
		// moving into later steps.
		waitNum(GameCanvas.class, "pendingCommand", 0);
		canvas.keyPressed(key);
		try {
			waitFor(what, check);
		} finally {
			canvas.keyReleased(key);
		}
	}

	// Drinks a 回血剂 below 90 life, as a player does; false when there was no need or none left.
	static boolean drink() {
		if (Player.stats[14] < 90 && Player.stats[0] > 0) {
			press(Canvas.KEY_STAR);
			return true;
		}
		return false;
	}

	// Strikes with 5 and drinks below 90 life until the check holds.
	static void attackUntil(String what, Check done) throws Exception {
		// Fails after 180 s, or once state turns 7, which these tests reach when the hero falls
		// into a pit or the clock runs out. A strike is pressed only while the hero's command[0]
		// is 0, so presses do not pile up during an action, and a drink takes the place of the
		// strike in its round.
		long end = System.currentTimeMillis() + 180000;
		while (!done.ok()) {
			assertTrue("the hero fell before " + what, state() != 7);
			assertTrue("timed out fighting for " + what, System.currentTimeMillis() < end);
			if (!drink() && ((int[]) get(hero(), "command"))[0] == 0) {
				press(Canvas.KEY_NUM5);
			}
			Thread.sleep(60);
		}
	}

	static void holdToScreen(int key, final int screen) throws Exception {
		// Holds the key until the level's currentScreen equals screen, e.g. walking right off
		// screen 0 into screen 1.
		hold(key, "screen " + screen, new Check() {
			public boolean ok() throws Exception {
				return num(battle(), "currentScreen") == screen;
			}
		});
	}

	static void waitIdle() throws Exception {
		waitFor("the hero idle", new Check() {
			public boolean ok() throws Exception {
				// Idle means actionIndex 0 and nothing left in command[0]. Checks that read
				// positions after a move wait for this, so the step or jump has finished first.
				return num(hero(), "actionIndex") == 0 && ((int[]) get(hero(), "command"))[0] == 0;
			}
		});
	}

	static void waitMessage(int id) throws Exception {
		waitNum(battle(), "messageIndex", id);
	}

	static void toTitle() throws Exception {
		// In these tests state 2 is the title and state 3 is play. From play, the in-game menu is
		// opened with BACK, retried every 60 ms until menuActive reads 1. The cursor then moves
		// from 0 to 4 by wrapping upward with 2, the entry that leads to the title.
		waitFor("a screen that leads to the title", new Check() {
			public boolean ok() throws Exception {
				return state() == 2 || state() == 3;
			}
		});
		if (state() == 3) {
			while (num(canvas, "menuActive") == 0) {
				press(BACK);
				Thread.sleep(60);
			}
			press(Canvas.KEY_NUM2);
			assertEquals(4, num(canvas, "cursor"));
			press(FIRE);
		}
		// busy must also read 0 before the title is taken as ready for the next key.
		waitFor("the title", new Check() {
			public boolean ok() throws Exception {
				return state() == 2 && num(canvas, "busy") == 0;
			}
		});
	}

	// From the title, picks an entry with 8 and 5.
	static void title(int entry) throws Exception {
		toTitle();
		// Six presses of 8 reach any of the six wrapping entries from any start; the assertion
		// fails if the index was still not reached.
		for (int i = 0; i < 6 && num(GameCanvas.class, "menuIndex") != entry; i++) {
			press(Canvas.KEY_NUM8);
		}
		assertEquals(entry, num(GameCanvas.class, "menuIndex"));
		press(Canvas.KEY_NUM5);
	}

	static void waitPlay() throws Exception {
		waitFor("play", new Check() {
			public boolean ok() throws Exception {
				// A dialog (phase 6) is skipped with 5 at most once per poll, with a short sleep
				// so the skip takes effect before the next check. Play counts as reached when
				// phase is 0, busy is 0 and no dialog trigger is pending.
				if (state() == 3 && num(canvas, "phase") == 6) {
					press(Canvas.KEY_NUM5);
					Thread.sleep(40);
				}
				return state() == 3 && num(canvas, "phase") == 0 && num(canvas, "busy") == 0
						&& StageLevel.dialogTrigger == 0;
			}
		});
	}

	static void newGame() throws Exception {
		// Entry 0 is the new game, asserted to begin in level 2.
		title(0);
		waitPlay();
		assertEquals(2, StageLevel.currentLevel);
	}

	static void pause(boolean on) throws Exception {
		// Sets the static paused flag directly. The 150 ms sleep after pausing gives the game loop
		// time to stop before fields are changed under it; unpausing needs no wait.
		put(GameCanvas.class, "paused", Boolean.valueOf(on));
		if (on) {
			Thread.sleep(150);
		}
	}

	// Moves the running game to a level, screen and place, through the level's own loading.
	static void place(int level, int screen, int x, int y, int facing) throws Exception {
		// Everything between the two pause calls changes state that the game loop reads, so no
		// frame runs on a half-moved level. The map is reloaded only when the level differs, and
		// the screen is set before the two object calls. Clearing ladderIndex and stopping the
		// hero keep an earlier climb or action from carrying over.
		pause(true);
		StageLevel b = battle();
		if (StageLevel.currentLevel != level) {
			b.loadMap(level);
		}
		put(b, "currentScreen", new Short((short) screen));
		call(b, "loadMapObjects", new Class[0], new Object[0]);
		call(b, "activateMapObjects", new Class[0], new Object[0]);
		Player.posX = x;
		Player.posY = y;
		Player.facing = (short) facing;
		Player.ladderIndex = -1;
		hero().stop();
		pause(false);
	}

	static void warp(int level, int screen, int x, int y, int facing) throws Exception {
		place(level, screen, x, y, facing);
		waitPlay();
	}

	static int objectType(int x) throws Exception {
		// Column 1 holds the object's type and column 2 its x; only types 9 to 11 count. job07
		// sees 9 for the locked door and 10 once it opens, and -1 comes back when no such object
		// stands at x.
		int[][] objects = pool("mapObjects");
		for (int i = 0; i < objects.length; i++) {
			if (objects[i][2] == x && objects[i][1] >= 9 && objects[i][1] <= 11) {
				return objects[i][1];
			}
		}
		return -1;
	}

	@Test
	public void job01_splashShowsFlashThenMboxThenTitle() throws Exception {
		// The splash is state 1; a new image object, compared by identity, marks the second splash
		// before the title (state 2) arrives.
		assertEquals(1, state());
		final Object flash = get(canvas, "image");
		assertNotNull(flash);
		waitFor("the second splash image", new Check() {
			public boolean ok() throws Exception {
				return get(canvas, "image") != flash;
			}
		});
		assertEquals(1, state());
		waitState(2);
	}

	@Test
	public void job02_titleMenuHasSixEntriesWrappingBothWays() throws Exception {
		toTitle();
		assertEquals(0, num(GameCanvas.class, "menuIndex"));
		// The six entries wrap both ways: 2 from 0 gives 5, 8 from 5 gives 0, and 4 and 6 move
		// like 2 and 8.
		press(Canvas.KEY_NUM2);
		assertEquals(5, num(GameCanvas.class, "menuIndex"));
		press(Canvas.KEY_NUM8);
		assertEquals(0, num(GameCanvas.class, "menuIndex"));
		press(Canvas.KEY_NUM4);
		assertEquals(5, num(GameCanvas.class, "menuIndex"));
		press(Canvas.KEY_NUM6);
		assertEquals(0, num(GameCanvas.class, "menuIndex"));
		for (int i = 0; i < 5; i++) {
			// The game-action keys move the same way: five DOWN presses from 0 reach 5, and two
			// RIGHT presses from 4 wrap to 0.
			press(canvas.getKeyCode(Canvas.DOWN));
		}
		assertEquals(5, num(GameCanvas.class, "menuIndex"));
		press(canvas.getKeyCode(Canvas.UP));
		assertEquals(4, num(GameCanvas.class, "menuIndex"));
		press(canvas.getKeyCode(Canvas.RIGHT));
		press(canvas.getKeyCode(Canvas.RIGHT));
		assertEquals(0, num(GameCanvas.class, "menuIndex"));
	}

	@Test
	public void job03_newGameLoadsLevelTwoAndPlaysOpeningDialog() throws Exception {
		toTitle();
		press(FIRE);
		waitState(0);
		assertEquals("数据装载中...", get(canvas, "message"));
		// The bar may fill and play may begin between two polls, so reaching state 3 also ends
		// this wait.
		waitFor("the full bar", new Check() {
			public boolean ok() throws Exception {
				return num(canvas, "progress") >= 100 || state() == 3;
			}
		});
		waitState(3);
		assertEquals(2, StageLevel.currentLevel);
		assertEquals(6, num(canvas, "phase"));
		assertEquals(0, GameCanvas.currentRow);
		assertNotNull(get(canvas, "menu"));
		// With no key, each row gives way to the next after its ticks, until the chain leaves
		// the level start.
		waitFor("the dialog to end", new Check() {
			public boolean ok() throws Exception {
				return num(canvas, "phase") == 0;
			}
		});
		assertEquals(2, GameCanvas.currentRow);
		assertEquals(20, Player.posX);
		assertEquals(155, Player.posY);
	}

	@Test
	public void job03b_tablesReadSignedValuesAndTheDialogChainRunsThroughTheLevels() throws Exception {
		assertNull(canvas.loadTable(9));
		int[][] dialog = canvas.loadTable(0);
		int row = 0;
		int level = 2;
		int trigger = 0;
		boolean[] seen = new boolean[9];
		// Walks the dialog table through its next-row column 4 until -1. The pair (level, trigger)
		// from columns 0 and 1 must never go backwards, and each of the three triggers of levels 2
		// to 4 must be met; e.g. level 3 trigger 1 marks seen[4].
		while (row != -1) {
			assertTrue(dialog[row][0] > level || dialog[row][0] == level && dialog[row][1] >= trigger);
			level = dialog[row][0];
			trigger = dialog[row][1];
			seen[(level - 2) * 3 + trigger] = true;
			row = dialog[row][4];
		}
		for (int i = 0; i < seen.length; i++) {
			assertTrue("level " + (i / 3 + 2) + " trigger " + i % 3, seen[i]);
		}
	}

	@Test
	public void job04_heroWalksTurnsJumpsAndWalksIntoTheNextScreen() throws Exception {
		newGame();
		hold(Canvas.KEY_NUM6, "a few steps", new Check() {
			public boolean ok() {
				return Player.posX >= 36;
			}
		});
		waitIdle();
		assertTrue(Player.posX > 20);
		// Steps land on x values 8 apart from the start at 20, e.g. 20, 28, 36, 44, so after a
		// hold that reaches 36 the hero stops on one of them.
		assertEquals(0, (Player.posX - 20) % 8);
		assertEquals(155, Player.posY);

		hold(Canvas.KEY_NUM4, "the turn", new Check() {
			public boolean ok() {
				return Player.facing == 2;
			}
		});
		waitIdle();

		// A one-element array lets the anonymous Check keep the highest point reached, the
		// smallest y, across polls.
		final int[] top = new int[] { 155 };
		hold(Canvas.KEY_NUM2, "the jump", new Check() {
			public boolean ok() {
				return Player.posY < 155;
			}
		});
		waitFor("the landing", new Check() {
			public boolean ok() throws Exception {
				top[0] = Math.min(top[0], Player.posY);
				return Player.posY == 155 && num(hero(), "actionIndex") == 0;
			}
		});
		// The top y must reach 120 or less, a rise of at least 35 px from 155.
		assertTrue("rose " + (155 - top[0]), top[0] <= 155 - 22 - 13);

		holdToScreen(Canvas.KEY_NUM6, 1);
		waitIdle();
		assertEquals(155, Player.posY);
		// Crossing into screen 1 puts the hero back near its left edge, under x 40.
		assertTrue(Player.posX < 40);
	}

	@Test
	public void job04b_wallsBlockTheirSideAndFallingOutOfTheLevelIsDeath() throws Exception {
		newGame();
		// In level 4 screen 0, a wall stops a walk left at x 20. A 400 ms walk right from 128
		// stops at 133 (170 - 37), and a walk right from 60 ends in the pit with state 7 and then
		// the title.
		warp(4, 0, 30, 155, 2);
		hold(Canvas.KEY_NUM4, "the wall on the left", new Check() {
			public boolean ok() {
				return Player.posX <= 20;
			}
		});
		waitIdle();
		assertEquals(20, Player.posX);

		warp(4, 0, 128, 155, 0);
		canvas.keyPressed(Canvas.KEY_NUM6);
		Thread.sleep(400);
		canvas.keyReleased(Canvas.KEY_NUM6);
		waitIdle();
		assertEquals(170 - 37, Player.posX);
		assertEquals(155, Player.posY);

		warp(4, 0, 60, 155, 0);
		hold(Canvas.KEY_NUM6, "the fall into the pit", new Check() {
			public boolean ok() throws Exception {
				return state() == 7;
			}
		});
		waitState(2);
	}

	@Test
	public void job04c_laddersClimbToTheScreenAboveAndBack() throws Exception {
		newGame();
		// In level 3 screen 2, climbing up from (100, 125) changes to screen 0 and ends at y 125
		// on its upper ground. Holding 8 brings the hero back to screen 2 at the same height.
		warp(3, 2, 100, 125, 0);
		holdToScreen(Canvas.KEY_NUM2, 0);
		hold(Canvas.KEY_NUM2, "the top of the ladder", new Check() {
			public boolean ok() {
				return Player.posY < 120 && Player.posY > 60;
			}
		});
		waitIdle();
		assertEquals(125, Player.posY);
		assertEquals(0, num(battle(), "currentScreen"));

		hold(Canvas.KEY_NUM8, "the ground below", new Check() {
			public boolean ok() throws Exception {
				return num(battle(), "currentScreen") == 2 && Player.posY == 125
						&& num(hero(), "actionIndex") == 0;
			}
		});
	}

	@Test
	public void job05_shotsHitEnemiesThatDieAndComeBackAndManaIsCharged() throws Exception {
		newGame();
		warp(2, 1, 60, 155, 0);
		// Out of its range, the archer counts its 40 frames down before it rolls an attack.
		final int[][] archers = pool("axSoldiers");
		waitFor("the archer's count", new Check() {
			public boolean ok() {
				return archers[0][8] < 35;
			}
		});
		assertEquals(0, archers[0][1]);
		assertTrue(archers[0][8] > 0);
		final int[][] soldiers = pool("soldiers");
		// Soldier column 0 reads 1 while alive and 2 once killed, and column 7 holds its life of
		// 70. After the kill the soldier returns with full life, and drinking keeps the hero alive
		// during the wait.
		assertEquals(1, soldiers[0][0]);
		assertEquals(70, soldiers[0][7]);
		attackUntil("the soldier killed", new Check() {
			public boolean ok() {
				return soldiers[0][0] == 2;
			}
		});
		waitFor("the soldier back", new Check() {
			public boolean ok() {
				drink();
				return soldiers[0][0] == 1 && soldiers[0][7] == 70;
			}
		});

		waitIdle();
		// With mana at 40, pressing 3 brings up message 18 and mana ends no higher than 42.
		Player.stats[15] = 40;
		press(Canvas.KEY_NUM3);
		waitMessage(18);
		assertTrue(Player.stats[15] <= 42);

		// With mana at 100, pressing 0 puts a bullet of kind 4 in play and leaves mana at 42 or
		// less. Pressing 1 then leaves it at 94 or less: 8 below 100, with 2 of slack.
		Player.stats[15] = 100;
		press(Canvas.KEY_NUM0);
		waitFor("紫电破", new Check() {
			public boolean ok() throws Exception {
				int[][] bullets = pool("bullets");
				for (int i = 0; i < bullets.length; i++) {
					if (bullets[i][0] == 1 && bullets[i][1] == 4) {
						return true;
					}
				}
				return false;
			}
		});
		assertTrue(Player.stats[15] <= 42);
		waitIdle();
		Player.stats[15] = 100;
		press(Canvas.KEY_NUM1);
		waitFor("射日弓 charged", new Check() {
			public boolean ok() {
				return Player.stats[15] <= 100 - 8 + 2;
			}
		});

		// While the first monster reels from a hit, a second one goes on acting.
		place(3, 0, 150, 125, 2);
		pause(true);
		final int[][] monsters = pool("monsters");
		// Monster 0 is hit through damageTarget and a second monster is spawned. While
		// monsters[0][9] counts down to 3, monsters[1] must show an action or a non-zero counter.
		call(battle(), "damageTarget", new Class[] { int.class, int.class, int.class },
				new Object[] { new Integer(7), new Integer(0), new Integer(1) });
		call(battle(), "spawnMonster", new Class[] { int.class, int.class, int.class, int.class },
				new Object[] { new Integer(-1), new Integer(100), new Integer(123), new Integer(0) });
		pause(false);
		waitFor("two frames of the stun", new Check() {
			public boolean ok() {
				return monsters[0][9] <= 3;
			}
		});
		assertTrue(monsters[1][1] != 0 || monsters[1][8] != 0);
	}

	@Test
	public void job05b_spikesHurtAndEveryHitDealsAtLeastOne() throws Exception {
		newGame();
		warp(3, 2, 64, 125, 0);
		// Life is raised to 200 so that standing on the spikes at x 64 shows a loss without
		// killing the hero.
		Player.stats[14] = 200;
		waitFor("the spikes", new Check() {
			public boolean ok() {
				return Player.stats[14] < 200;
			}
		});

		pause(true);
		Class[] types = new Class[] { int.class, int.class, int.class, int.class, int.class };
		Object[] hit = new Object[] { new Integer(Player.posX + 10), new Integer(Player.posY - 10),
				new Integer(5), new Integer(5), new Integer(10) };
		// The same hit of 10 costs 10, 4 and 1 life with stats[9] at 1, 3 and 30 and Player.state
		// at 0, 7 and 0. The third case shows the floor of one point.
		int[] levels = new int[] { 1, 3, 30 };
		int[] states = new int[] { 0, 7, 0 };
		int[] losses = new int[] { 10, 4, 1 };
		for (int i = 0; i < levels.length; i++) {
			Player.stats[14] = 200;
			Player.stats[9] = levels[i];
			Player.state = states[i];
			call(battle(), "hurtPlayer", types, hit);
			assertEquals(200 - losses[i], Player.stats[14]);
		}
		// Restores stats[9] to 1 and state to 0 before play resumes.
		Player.state = 0;
		Player.stats[9] = 1;
		pause(false);
	}

	@Test
	public void job06_itemsApplyTheirRewardsChestsOpenOnceAndPotionsRefill() throws Exception {
		newGame();
		// With life at 50, pressing * uses a 回血剂, dropping stats[0] to 2 and raising life to at
		// least 150. Pressing # does the same for 凝神液 in stats[1] and for mana.
		Player.stats[14] = 50;
		press(Canvas.KEY_STAR);
		waitFor("a 回血剂 used", new Check() {
			public boolean ok() {
				return Player.stats[0] == 2 && Player.stats[14] >= 150;
			}
		});
		Player.stats[15] = 50;
		press(Canvas.KEY_POUND);
		waitFor("a 凝神液 used", new Check() {
			public boolean ok() {
				return Player.stats[1] == 2 && Player.stats[15] >= 150;
			}
		});
		// From life 150, a potion fills life only up to the maximum held in stats[2].
		Player.stats[14] = 150;
		press(Canvas.KEY_STAR);
		waitStat(14, Player.stats[2]);
		assertEquals(1, Player.stats[0]);

		// Walking right collects the first screen's items: one more 凝神液 and 回血剂, one coin in
		// stats[4] and one key in stats[8].
		hold(Canvas.KEY_NUM6, "the items of the first screen", new Check() {
			public boolean ok() {
				return Player.stats[1] == 3;
			}
		});
		waitIdle();
		assertEquals(2, Player.stats[0]);
		assertEquals(1, Player.stats[4]);
		assertEquals(1, Player.stats[8]);
		waitMessage(1);

		warp(2, 1, 10, 155, 0);
		final int[][] pickups = pool("pickups");
		// The pickup's column 5 reads 13 while the chest is closed and 15 once it is open.
		// killedFlags entry 5 keeps it open after the screen reloads, and striking the open chest
		// only shows message 15.
		assertEquals(13, pickups[0][5]);
		press(Canvas.KEY_NUM5);
		waitFor("the chest open", new Check() {
			public boolean ok() {
				return pickups[0][5] == 15;
			}
		});
		assertEquals(1, ((short[]) get(battle(), "killedFlags"))[5]);
		waitIdle();
		press(Canvas.KEY_NUM5);
		waitMessage(15);
		warp(2, 1, 10, 155, 0);
		assertEquals(15, pool("pickups")[0][5]);
	}

	@Test
	public void job06b_rewardsStopAtTheirCaps() throws Exception {
		// Each reward is applied once just below its cap: kind 2 at 995 gives 1000, kind 4 at 9998
		// gives 9999 and kind 14 at 195 gives 200 in stats[16]. Kinds 0, 8 and 10, already at 99,
		// 4 and 3, stay unchanged.
		int[] kinds = new int[] { 0, 2, 4, 8, 10, 14 };
		int[] stats = new int[] { 0, 2, 4, 8, 10, 16 };
		int[] before = new int[] { 99, 995, 9998, 4, 3, 195 };
		int[] after = new int[] { 99, 1000, 9999, 4, 3, 200 };
		pause(true);
		for (int i = 0; i < kinds.length; i++) {
			Player.stats[stats[i]] = before[i];
			call(battle(), "applyReward", new Class[] { int.class }, new Object[] { new Integer(kinds[i]) });
			assertEquals("kind " + kinds[i], after[i], Player.stats[stats[i]]);
		}
		pause(false);
	}

	@Test
	public void job07_aKeyOpensTheLockedDoorForGoodAndTheCaveHidesTheHero() throws Exception {
		newGame();
		warp(2, 1, 30, 155, 0);
		// Going up at the door at x 40 shows message 16. Without a key, 5 gives message 17 and the
		// door keeps type 9. With one key, the door turns to type 10, the key is used up, the door
		// stays open after a reload, and going up leads to screen 2.
		hold(Canvas.KEY_NUM2, "the locked door", new Check() {
			public boolean ok() throws Exception {
				return num(battle(), "messageIndex") == 16;
			}
		});
		waitNum(GameCanvas.class, "pendingCommand", 0);
		Thread.sleep(100);
		Player.stats[8] = 0;
		press(Canvas.KEY_NUM5);
		waitMessage(17);
		assertEquals(9, objectType(40));

		Player.stats[8] = 1;
		press(Canvas.KEY_NUM5);
		waitFor("the door open", new Check() {
			public boolean ok() throws Exception {
				return objectType(40) == 10;
			}
		});
		assertEquals(0, Player.stats[8]);
		warp(2, 1, 30, 155, 0);
		assertEquals(10, objectType(40));
		holdToScreen(Canvas.KEY_NUM2, 2);

		// In level 3 screen 3, pressing 2 enters the cave (action 13), which holds the hero at
		// (32, 92) until 8 brings him back down to y 125.
		warp(3, 3, 10, 125, 0);
		hold(Canvas.KEY_NUM2, "the cave", new Check() {
			public boolean ok() throws Exception {
				return num(hero(), "actionIndex") == 13;
			}
		});
		Thread.sleep(300);
		assertEquals(13, num(hero(), "actionIndex"));
		assertEquals(32, Player.posX);
		assertEquals(92, Player.posY);
		hold(Canvas.KEY_NUM8, "out of the cave", new Check() {
			public boolean ok() throws Exception {
				return num(hero(), "actionIndex") != 13;
			}
		});
		waitIdle();
		assertEquals(125, Player.posY);
	}

	static void buy(int row) throws Exception {
		// Waits for the previous answer's timer to run out so the new message can be told apart by
		// identity. The answer counts once the timer restarts and the message object changes.
		waitNum(canvas, "timer", 0);
		while (num(GameCanvas.class, "menuIndex") != row) {
			press(Canvas.KEY_NUM8);
		}
		final Object before = get(canvas, "message");
		press(Canvas.KEY_NUM5);
		waitFor("the shop's answer", new Check() {
			public boolean ok() throws Exception {
				return num(canvas, "timer") > 0 && get(canvas, "message") != before;
			}
		});
	}

	@Test
	public void job08_shopSellsAtItsPricesUpToItsCapsAndLeaves() throws Exception {
		newGame();
		warp(3, 3, 60, 125, 0);
		hold(Canvas.KEY_NUM2, "the shop", new Check() {
			public boolean ok() throws Exception {
				return num(canvas, "phase") == 5;
			}
		});
		// The prices follow from the coins. 35 down to 15 makes a 回血剂 cost 20, so a second one
		// fails at 15, and a 凝神液 costs 15. A level-up costs 50 and raises life and its maximum to
		// 250, and with 99 回血剂 nothing is charged.
		Player.stats[4] = 35;
		buy(1);
		assertEquals("回血剂购买成功", get(canvas, "message"));
		assertEquals(4, Player.stats[0]);
		assertEquals(15, Player.stats[4]);
		buy(1);
		assertEquals("星币不足", get(canvas, "message"));
		buy(2);
		assertEquals("凝神液购买成功", get(canvas, "message"));
		assertEquals(0, Player.stats[4]);
		Player.stats[4] = 60;
		buy(3);
		assertEquals("等级提升", get(canvas, "message"));
		assertEquals(250, Player.stats[2]);
		assertEquals(250, Player.stats[14]);
		assertEquals(10, Player.stats[4]);
		Player.stats[0] = 99;
		Player.stats[4] = 20;
		buy(1);
		assertEquals("回血剂已满", get(canvas, "message"));
		assertEquals(20, Player.stats[4]);
		press(BACK);
		waitNum(canvas, "phase", 0);
	}

	@Test
	public void job09_savePointWritesTheRecord() throws Exception {
		try {
			// Deleting the store first makes loading find no save; a missing store throws, and the
			// exception is ignored.
			RecordStore.deleteRecordStore("GodPower");
		} catch (Exception e) {
			// no save yet
		}
		// With no save, loading starts a new game.
		title(1);
		waitFor("the opening dialog", new Check() {
			public boolean ok() throws Exception {
				return state() == 3 && num(canvas, "phase") == 6;
			}
		});
		assertEquals(0, GameCanvas.currentRow);
		waitPlay();

		// A second save replaces the first.
		for (int coins = 76; coins <= 77; coins++) {
			waitIdle();
			Player.stats[4] = coins;
			press(Canvas.KEY_NUM5);
			waitMessage(19);
			waitMessage(20);
			waitPlay();
		}
		RecordStore store = RecordStore.openRecordStore("GodPower", false);
		assertEquals(1, store.getNumRecords());
		byte[] record = store.enumerateRecords(null, null, false).nextRecord();
		store.closeRecordStore();
		assertEquals(200, record.length);
		assertEquals(2, record[0]);
		assertEquals(0, record[1]);
	}

	@Test
	public void job10_loadingRestoresTheSave() throws Exception {
		// Moving away and changing coins before loading shows that job09's save restores level 2
		// screen 0 at (20, 155), facing 0, with 77 coins and dialog row 2.
		warp(2, 1, 90, 155, 2);
		Player.stats[4] = 5;
		title(1);
		waitPlay();
		assertEquals(2, StageLevel.currentLevel);
		assertEquals(0, num(battle(), "currentScreen"));
		assertEquals(20, Player.posX);
		assertEquals(155, Player.posY);
		assertEquals(0, Player.facing);
		assertEquals(77, Player.stats[4]);
		assertEquals(2, GameCanvas.currentRow);

		warp(2, 1, 90, 155, 2);
		Player.stats[4] = 5;
		// Loading from the in-game menu: one press of 8 from cursor 0 picks entry 1, which
		// restores the same save.
		while (num(canvas, "menuActive") == 0) {
			press(BACK);
			Thread.sleep(60);
		}
		press(Canvas.KEY_NUM8);
		press(FIRE);
		waitFor("the loaded game", new Check() {
			public boolean ok() {
				return Player.stats[4] == 77;
			}
		});
		waitPlay();
		assertEquals(0, num(battle(), "currentScreen"));
		assertEquals(20, Player.posX);
	}

	@Test
	public void job11_inGameMenuStatusSoundAndHostPause() throws Exception {
		newGame();
		// BACK opens the menu at cursor 0, with five entries wrapping both ways. Entry 2 opens the
		// status view (phase 4), and entry 3 toggles sound each time FIRE is pressed on it.
		press(BACK);
		waitNum(canvas, "menuActive", 1);
		assertEquals(0, num(canvas, "cursor"));
		press(Canvas.KEY_NUM2);
		assertEquals(4, num(canvas, "cursor"));
		press(Canvas.KEY_NUM8);
		assertEquals(0, num(canvas, "cursor"));

		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM8);
		press(FIRE);
		waitNum(canvas, "phase", 4);
		assertEquals(0, num(canvas, "menuActive"));
		press(FIRE);
		waitNum(canvas, "phase", 0);

		final boolean sound = SoundPlayer.enabled;
		press(BACK);
		waitNum(canvas, "menuActive", 1);
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM8);
		press(FIRE);
		waitFor("the sound toggled", new Check() {
			public boolean ok() {
				return SoundPlayer.enabled != sound;
			}
		});
		press(FIRE);
		waitFor("the sound toggled back", new Check() {
			public boolean ok() {
				return SoundPlayer.enabled == sound;
			}
		});
		press(BACK);
		waitNum(canvas, "menuActive", 0);

		// pauseApp sets the static paused flag and opens the menu, and while paused the level
		// clock in stats[16] does not move. startApp clears paused but leaves the menu open, so
		// BACK closes it.
		midlet.pauseApp();
		assertEquals(1, num(GameCanvas.class, "paused"));
		assertEquals(1, num(canvas, "menuActive"));
		int time = Player.stats[16];
		Thread.sleep(300);
		assertEquals(time, Player.stats[16]);
		midlet.startApp();
		assertEquals(0, num(GameCanvas.class, "paused"));
		press(BACK);
		waitNum(canvas, "menuActive", 0);
	}

	@Test
	public void job12_dialogsSkipWithFiveAndShowTheBossIcon() throws Exception {
		title(0);
		waitFor("the opening dialog", new Check() {
			public boolean ok() throws Exception {
				return state() == 3 && num(canvas, "phase") == 6;
			}
		});
		assertEquals(0, GameCanvas.currentRow);
		// Pressing 5 moves the dialog on to the next row.
		press(Canvas.KEY_NUM5);
		waitFor("the next row", new Check() {
			public boolean ok() {
				return GameCanvas.currentRow == 1;
			}
		});
		waitPlay();
		// Reaching level 2 screen 2 starts dialog row 2, whose column 2 is 2. Painting a frame
		// while paused must set frameDone, and 5 then ends the dialog with currentRow moved on to
		// 3.
		place(2, 2, 20, 155, 0);
		waitFor("the exit screen's dialog", new Check() {
			public boolean ok() throws Exception {
				return num(canvas, "phase") == 6;
			}
		});
		int[][] dialog = (int[][]) get(canvas, "dialogTable");
		assertEquals(2, GameCanvas.currentRow);
		assertEquals(2, dialog[2][2]);
		pause(true);
		put(canvas, "frameDone", Boolean.FALSE);
		canvas.paint(Image.createImage(176, 204).getGraphics());
		assertEquals(1, num(canvas, "frameDone"));
		pause(false);
		press(Canvas.KEY_NUM5);
		waitNum(canvas, "phase", 0);
		assertEquals(3, GameCanvas.currentRow);
	}

	static void waitLevel(final int level) throws Exception {
		waitFor("level " + level, new Check() {
			public boolean ok() throws Exception {
				// Dialogs met while the next level loads are skipped with 5, as in waitPlay, until
				// the level number changes and play resumes.
				if (state() == 3 && num(canvas, "phase") == 6) {
					press(Canvas.KEY_NUM5);
					Thread.sleep(40);
				}
				return StageLevel.currentLevel == level && state() == 3;
			}
		});
		waitPlay();
	}

	@Test
	public void job13_bossesFallAndEachWinLoadsTheNextLevelUntilTheTitle() throws Exception {
		newGame();
		holdToScreen(Canvas.KEY_NUM6, 2);
		// StageLevel phase 1 is the boss fight. Its state starts with type 0 and 1000 life in
		// level 2 and type 1 with 1200 in level 4, and each win loads the next level with the
		// clock in stats[16] back at 100.
		waitNum(StageLevel.class, "phase", 1);
		waitPlay();
		int[] boss = (int[]) get(battle(), "bossState");
		assertEquals(0, boss[3]);
		assertEquals(1000, boss[7]);
		attackUntil("level 2's boss beaten", new Check() {
			public boolean ok() {
				return StageLevel.phase != 1;
			}
		});
		waitLevel(3);
		assertEquals(100, Player.stats[16]);

		// Up the ladder of the start screen, then right into the exit screen.
		hold(Canvas.KEY_NUM6, "the ladder", new Check() {
			public boolean ok() {
				return Player.posX >= 100;
			}
		});
		waitIdle();
		holdToScreen(Canvas.KEY_NUM2, 0);
		hold(Canvas.KEY_NUM2, "the top of the ladder", new Check() {
			public boolean ok() {
				return Player.posY < 120 && Player.posY > 60;
			}
		});
		waitIdle();
		holdToScreen(Canvas.KEY_NUM6, 1);
		// Phases 4 and 5 are level 3's waves; the fight ends once phase leaves both.
		waitNum(StageLevel.class, "phase", 4);
		attackUntil("level 3's waves beaten", new Check() {
			public boolean ok() {
				return StageLevel.phase != 4 && StageLevel.phase != 5;
			}
		});
		waitLevel(4);

		// A running jump over the pit, then a jump past the wall into the exit screen.
		hold(Canvas.KEY_NUM6, "the pit's edge", new Check() {
			public boolean ok() {
				return Player.posX >= 62;
			}
		});
		waitIdle();
		// The jump over the pit is under way once actionIndex reads 3, and the hero must land on
		// the ground at y 155.
		hold(Canvas.KEY_NUM2, "the jump over the pit", new Check() {
			public boolean ok() throws Exception {
				return num(hero(), "actionIndex") == 3;
			}
		});
		waitIdle();
		assertEquals(155, Player.posY);
		hold(Canvas.KEY_NUM6, "the wall", new Check() {
			public boolean ok() {
				return Player.posX >= 170 - 37;
			}
		});
		waitIdle();
		holdToScreen(Canvas.KEY_NUM2, 1);
		waitNum(StageLevel.class, "phase", 1);
		waitPlay();
		boss = (int[]) get(battle(), "bossState");
		assertEquals(1, boss[3]);
		assertEquals(1200, boss[7]);
		final int[][] monsters = pool("monsters");
		final int[][] guards = pool("soldiers");
		// Setting boss columns 1 and 8 makes the boss summon. The wait counts three live entries
		// whose column 3 is -1, across monsters and soldiers together.
		boss[1] = 6;
		boss[8] = 3;
		waitFor("the summons", new Check() {
			public boolean ok() {
				int n = 0;
				for (int i = 0; i < monsters.length; i++) {
					n += monsters[i][0] > 0 && monsters[i][3] == -1 ? 1 : 0;
				}
				for (int i = 0; i < guards.length; i++) {
					n += guards[i][0] > 0 && guards[i][3] == -1 ? 1 : 0;
				}
				return n == 3;
			}
		});
		attackUntil("level 4's boss beaten", new Check() {
			public boolean ok() {
				return StageLevel.phase != 1;
			}
		});
		// After the last boss, dialogs are skipped until the title returns.
		waitFor("the title", new Check() {
			public boolean ok() throws Exception {
				if (state() == 3 && num(canvas, "phase") == 6) {
					press(Canvas.KEY_NUM5);
					Thread.sleep(40);
				}
				return state() == 2;
			}
		});
	}

	@Test
	public void job13b_theWavesEndWhenTheirLastSoldierFallsToTheFirstStrike() throws Exception {
		newGame();
		// stats[9] at 30 lets a single strike finish the soldier. Clearing column 0 of every
		// soldier leaves only the one that bossState sets up.
		Player.stats[9] = 30;
		place(3, 1, -16, 125, 0);
		pause(true);
		// Only the last wave's fifth soldier is left, due on the hero's side in 3 frames.
		put(battle(), "bossState", new int[] { 0, 0, 5, 0, 4, 3, 0, 0, 0 });
		int[][] guards = pool("soldiers");
		for (int i = 0; i < guards.length; i++) {
			guards[i][0] = 0;
		}
		pause(false);
		attackUntil("level 3's waves beaten", new Check() {
			public boolean ok() {
				return StageLevel.phase != 4 && StageLevel.phase != 5;
			}
		});
		waitLevel(4);
	}

	@Test
	public void job14_timeRunsOutIntoTheGameOverScreenThenTheTitle() throws Exception {
		newGame();
		// Setting the clock to 1 makes it run out: state 7 shows message 38 and an image, the
		// closing bars appear as phase rises above 0, and then the title follows.
		Player.stats[16] = 1;
		waitState(7);
		assertEquals(38, num(battle(), "messageIndex"));
		assertNotNull(get(canvas, "image"));
		waitFor("the closing bars", new Check() {
			public boolean ok() throws Exception {
				return num(canvas, "phase") > 0;
			}
		});
		waitState(2);
	}

	@Test
	public void job14b_aFrameOfPlayLastsAtLeastSixtyMilliseconds() throws Exception {
		newGame();
		// The level clock loses one unit every 46 frames of play.
		long[] at = new long[2];
		// Times two consecutive clock changes. 46 frames of 60 ms are 2760 ms, and 20 ms is
		// allowed for polling, so the gap must be at least 2740 ms.
		for (int i = 0; i < at.length; i++) {
			final int time = Player.stats[16];
			waitFor("the level clock", new Check() {
				public boolean ok() {
					return Player.stats[16] != time;
				}
			});
			at[i] = System.currentTimeMillis();
		}
		assertTrue("46 frames in " + (at[1] - at[0]) + " ms", at[1] - at[0] >= 46 * 60 - 20);
	}

	static int count(Image screen, int y, int x0, int x1, int channel) {
		int[] row = new int[x1 - x0];
		screen.getRGB(row, 0, row.length, x0, y, row.length, 1);
		int n = 0;
		for (int i = 0; i < row.length; i++) {
			int[] c = new int[] { (row[i] >> 16) & 0xff, (row[i] >> 8) & 0xff, row[i] & 0xff };
			// A pixel counts when the chosen channel is above 120 and the other two are below 80,
			// e.g. channel 0 counts strong reds and channel 2 strong blues.
			if (c[channel] > 120 && c[(channel + 1) % 3] < 80 && c[(channel + 2) % 3] < 80) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void job15_hudDrawsLifeAndManaInProportionAndTheKeys() throws Exception {
		newGame();
		pause(true);
		Player.stats[14] = 100;
		Player.stats[15] = 200;
		Player.stats[8] = 2;
		Image screen = Image.createImage(176, 204);
		canvas.paint(screen.getGraphics());
		pause(false);
		// Row 181 is scanned in two 88-pixel halves. Life 100 gives 32 red pixels on the left and
		// mana 200 gives 64 blue pixels on the right, twice as many for twice the value. The pixel
		// at (160, 160) must have the key colour while two keys are held.
		assertEquals(32, count(screen, 181, 0, 88, 0));
		assertEquals(64, count(screen, 181, 88, 176, 2));
		int[] key = new int[1];
		screen.getRGB(key, 0, 1, 160, 160, 1, 1);
		assertEquals(0xf0c828, key[0] & 0xffffff);
	}

	@Test
	public void job16_helpAndAboutShowTheirTextAndScroll() throws Exception {
		title(2);
		waitFor("help", new Check() {
			public boolean ok() throws Exception {
				return state() == 4 && get(canvas, "message") != null;
			}
		});
		assertEquals("游戏帮助", get(canvas, "message"));
		final Object menu = get(canvas, "menu");
		Thread.sleep(100);
		assertEquals(4, state());
		assertEquals(0, num(menu, "line"));
		for (int i = 0; i < 6; i++) {
			press(Canvas.KEY_NUM8);
			Thread.sleep(60);
		}
		waitNum(menu, "line", 3);
		press(Canvas.KEY_NUM2);
		waitNum(menu, "line", 2);
		press(Canvas.KEY_NUM5);
		waitState(2);

		title(4);
		waitFor("about", new Check() {
			public boolean ok() throws Exception {
				return state() == 4 && get(canvas, "message") != null;
			}
		});
		assertEquals("关于信息", get(canvas, "message"));
		press(BACK);
		waitState(2);
	}

	@Test
	public void job17_soundPlaysOnlyWhileOn() throws Exception {
		// Entry 3 asks whether to turn sound on: FIRE answers yes and BACK answers no. With sound
		// on, collecting a 回血剂 creates a player; with sound off, the player stays null.
		title(3);
		waitState(6);
		assertEquals("是否开启音效?", get(canvas, "message"));
		press(FIRE);
		waitState(2);
		assertTrue(SoundPlayer.enabled);

		newGame();
		final SoundPlayer sound = canvas.sound;
		assertNull(get(sound, "player"));
		hold(Canvas.KEY_NUM6, "an item", new Check() {
			public boolean ok() {
				return Player.stats[0] == 4;
			}
		});
		waitFor("the pickup sound", new Check() {
			public boolean ok() throws Exception {
				return get(sound, "player") != null;
			}
		});

		title(3);
		waitState(6);
		press(BACK);
		waitState(2);
		assertFalse(SoundPlayer.enabled);
		assertNull(get(sound, "player"));
		newGame();
		hold(Canvas.KEY_NUM6, "an item", new Check() {
			public boolean ok() {
				return Player.stats[0] == 4;
			}
		});
		Thread.sleep(200);
		assertNull(get(sound, "player"));
	}

	@Test
	public void job18_quitEndsTheMidlet() throws Exception {
		// Entry 5 quits: the canvas's static quitting flag turns 1, and the MIDlet's private
		// destroyed flag is set.
		title(5);
		waitFor("the end", new Check() {
			public boolean ok() throws Exception {
				return num(GameCanvas.class, "quitting") == 1;
			}
		});
		Field destroyed = MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		assertTrue(destroyed.getBoolean(midlet));
	}
}
