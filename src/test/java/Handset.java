/*
 * Drives the game for the tests in two ways. start, press and waitFor run the real MIDlet headless
 * in MicroEmulator, on its own loop thread, and poll its fields every 10 ms up to a fixed count
 * before asserting. offscreen builds a second GameScreen that tick and tickUntil step on the
 * test's own thread. That needs MicroEmulator's device, so the first offscreen call starts a
 * MIDlet and quits it.
 */
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless mode and presses its keys, as a player would.
 */
public class Handset {

	public static final int UP = -1;
	public static final int DOWN = -2;
	public static final int LEFT = -3;
	public static final int RIGHT = -4;
	public static final int SELECT = -5;
	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;

	/** Starts the MIDlet and waits for its title screen. */
	public static GameScreen start() {
		// The memory record store keeps nothing between runs. The system class loader lets the
		// tests read the same tabaxi.instance the MIDlet sets.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "tabaxi" });
		GameScreen screen = tabaxi.instance.screen;
		waitFor(screen, 1);
		return screen;
	}

	/** Presses a key until the game has read it, then lets it go. */
	public static void press(GameScreen screen, int key) {
		screen.keyPressed(key);
		// The loop sets keyCode back to 0 once it has read the key. Waits at most 2 seconds.
		for (int i = 0; i < 200 && screen.keyCode != 0; i++) {
			sleep(10);
		}
		screen.keyReleased(key);
	}

	public static void waitFor(GameScreen screen, int state) {
		for (int i = 0; i < 500 && screen.state != state; i++) {
			sleep(10);
		}
		assertEquals(state, screen.state);
	}

	/** Ends the loop, as the quit entry does, and waits for the MIDlet to be destroyed. */
	public static void quit(GameScreen screen) {
		screen.running = false;
		waitForDestroyed();
	}

	public static void waitForDestroyed() {
		for (int i = 0; i < 500 && MIDletBridge.getMIDletContext(tabaxi.instance) != null; i++) {
			sleep(10);
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Another GameScreen, stepped by hand with its random seeded and the music off, beside a
	 * MIDlet that has come and gone so that MicroEmulator's device is set up.
	 */
	public static GameScreen offscreen(long seed) {
		if (tabaxi.instance == null) {
			// Only the first call starts and quits a MIDlet; later calls reuse tabaxi.instance.
			quit(start());
		}
		GameScreen screen = new GameScreen(tabaxi.instance);
		screen.initGame();
		screen.random = new Random(seed);
		screen.musicEnabled = 0;
		return screen;
	}

	/** One tick of runLoop: a state that hands over updates again in the same tick. */
	public static void tick(GameScreen screen) {
		do {
			screen.updateInput();
			screen.updateState();
		} while (screen.stateChanged == 1);
	}

	public static void tickUntil(GameScreen screen, int state, int most) {
		for (int i = 0; i < most && screen.state != state; i++) {
			tick(screen);
		}
		assertEquals(state, screen.state);
	}
}
