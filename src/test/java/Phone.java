/*
 * Base of every test: start boots the MIDlet in MicroEmulator's headless mode, and the helpers
 * press keys by calling the game canvas directly from the test thread. They keep in step with the
 * game loop through static fields it updates: frameCounter changes as frames run, key and screen
 * wait for result to be negative again, and screenId names the scene shown. Every wait goes
 * through await, so a test stuck on a screen fails after 20 s naming it.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Starts the MIDlet in MicroEmulator's headless phone, once a JVM, and drives it by its keys.
 */
public class Phone {

	/** Key codes as the phone sends them: the digits and the two soft keys. */
	public static final int UP = '2', LEFT = '4', RIGHT = '6', DOWN = '8', FIRE = '5', BACK = -21, SELECT = -22;

	/** The messages the phone shows, platformRequest's among them. */
	public static final Vector<String> messages = new Vector<String>();

	public static void start(String... extra) {
		// Each message the emulator reports is collected, so tests can find the store link in the
		// text.
		Message.addListener((level, title, text, error) -> messages.add(text));
		String[] args = { "--rms", "memory", "--appclassloader", "system", "Application" };
		// Extra arguments go after the MIDlet class name.
		String[] all = Arrays.copyOf(args, args.length + extra.length);
		System.arraycopy(extra, 0, all, args.length, extra.length);
		Headless.main(all);
		// Headless.main returns with the MIDlet still running; keys wait until it has started and
		// the screen has a width.
		await(() -> Application.started && GameResources.screenWidth > 0);
	}

	/** Starts the game and goes through the logos and the title to the main menu. */
	public static void toMenu(String... extra) {
		start(extra);
		screen(0);
		key(FIRE);
		screen(4);
	}

	/** One press of a key code as the phone sends it, held until a frame has read it. */
	public static void key(int code) {
		// No press while result is 0 or more; the press is then held until a frame has passed or a
		// result appears, so no frame misses it, and the 30 ms gap keeps two presses apart.
		await(() -> GameResources.result < 0);
		int frame = GameResources.frameCounter;
		Application.gameCanvas.keyPressed(code);
		await(() -> GameResources.frameCounter != frame || GameResources.result >= 0);
		Application.gameCanvas.keyReleased(code);
		sleep(30);
	}

	/** Select on a menu or list: the press plays out for a few frames, and keys wait for it. */
	public static void choose() {
		int id = GameResources.screenId;
		key(FIRE);
		// pressTimer counts down a select's press effect; a screen change also ends the wait.
		await(() -> MenuScreens.pressTimer == 0 || GameResources.screenId != id);
	}

	public static void keys(int... codes) {
		for (int code : codes)
			key(code);
	}

	/** From any page of the menu: back to the first page, its item, then the entry of the page that opens. */
	static void open(int item, int entry) {
		// DOWN wraps, so the item and entry are reached from any position; BACK climbs to page 0
		// first.
		screen(4);
		while (MenuScreens.menuIndex != 0)
			key(BACK);
		while (MenuScreens.itemIndex != item)
			key(DOWN);
		choose();
		while (MenuScreens.itemIndex != entry)
			key(DOWN);
		key(FIRE);
	}

	/** 火爆版 is mode 3, 温柔版 mode 2. */
	static void newGame(int mode) {
		// Entry 0 of item 0's page is mode 3 and entry 1 mode 2; the battle's screen id is the
		// mode.
		open(0, mode == 2 ? 1 : 0);
		screen(mode);
	}

	/** Where the last shot stopped the cursor. */
	static int stopX, stopY;

	/** Stops the cursor the given cells before the target's column, then on its row, and checks the shot's score. */
	static void shoot(int cells) {
		int remaining = BattleScene.remaining;
		// The first FIRE stops the sideways sweep once the cursor is at or past the wanted column,
		// the second the downward one on the target's row; the cursor may move on before a press
		// lands, so the distance is taken from where it stopped. With cellSize 9, one cell off
		// gives distance 1, 100 >> 1 = 50 points and one shot fewer; a hit gives 100 and keeps the
		// shot.
		await(() -> BattleScene.phase == 0);
		await(() -> BattleScene.gridX >= BattleScene.centerX - cells * BattleScene.cellSize);
		key(FIRE);
		await(() -> BattleScene.gridY >= BattleScene.centerY);
		key(FIRE);
		assertEquals(2, BattleScene.phase);
		stopX = BattleScene.gridX;
		stopY = BattleScene.gridY;
		int distance = (Math.abs(BattleScene.gridX - BattleScene.centerX)
				+ Math.abs(BattleScene.gridY - BattleScene.centerY)) / BattleScene.cellSize;
		int score = BattleScene.score;
		// The score checks wait for the shot's message to appear.
		await(() -> BattleScene.message != null);
		assertEquals(100 >> distance, BattleScene.score - score);
		assertEquals(remaining - (distance == 0 ? 0 : 1), BattleScene.remaining);
	}

	/** Types a name into the name box of screen id and accepts it, once the box has hidden the game. */
	public static void enterName(int id, String name) {
		// The box hides the canvas, which pauses the game; OK is then handed to the scene's
		// commandAction as if pressed in the box.
		await(() -> GameResources.screenId == id && MenuScreens.nameBox != null && Application.paused);
		MenuScreens.nameBox.setString(name);
		((MenuScreens) GameCanvas.scene).commandAction(GameResources.okCommand, MenuScreens.nameBox);
	}

	/** The newest record of a record store, as the game reads its saves. */
	public static byte[] record(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		// Without deletions the record added last has id getNextRecordID() - 1; openRecordStore
		// with false fails if the store is missing.
		byte[] data = store.getRecord(store.getNextRecordID() - 1);
		store.closeRecordStore();
		return data;
	}

	/** Waits until the scene id is on and its set-up has run. */
	public static void screen(int id) {
		await(() -> GameResources.screenId == id && GameResources.result < 0 && GameResources.frameCounter > 1);
	}

	public static void await(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			// Polls every 5 ms; an AssertionError from the condition passes unchanged, other
			// exceptions are wrapped.
			while (!condition.call()) {
				if (System.currentTimeMillis() > end)
					throw new AssertionError("timed out on screen " + GameResources.screenId);
				sleep(5);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static void sleep(long ms) {
		try {
			// An interrupt just ends the sleep early.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
