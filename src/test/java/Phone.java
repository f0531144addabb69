import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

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
		Message.addListener((level, title, text, error) -> messages.add(text));
		String[] args = { "--rms", "memory", "--appclassloader", "system", "Application" };
		String[] all = Arrays.copyOf(args, args.length + extra.length);
		System.arraycopy(extra, 0, all, args.length, extra.length);
		Headless.main(all);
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
		await(() -> GameResources.result < 0);
		int frame = GameResources.frameCounter;
		Application.gameCanvas.keyPressed(code);
		await(() -> GameResources.frameCounter != frame || GameResources.result >= 0);
		Application.gameCanvas.keyReleased(code);
		sleep(30);
	}

	/** Select on a menu or list: the press plays out for a few frames, and keys wait for it. */
	public static void choose() {
		int id = GameResources.spareB;
		key(FIRE);
		await(() -> MenuScreens.pressTimer == 0 || GameResources.spareB != id);
	}

	public static void keys(int... codes) {
		for (int code : codes)
			key(code);
	}

	/** Waits until the scene id is on and its set-up has run. */
	public static void screen(int id) {
		await(() -> GameResources.spareB == id && GameResources.result < 0 && GameResources.frameCounter > 1);
	}

	public static void await(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end)
					throw new AssertionError("timed out on screen " + GameResources.spareB);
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
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
