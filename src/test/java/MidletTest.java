/*
 * Each test starts the MIDlet headless, steps through its screens with key presses, waits for
 * state numbers and quits it afterwards. States seen: 1 title, 2 main menu, 3 help, 4 about, 20
 * pause menu, 40 pause screen and 172 the passenger scene. The main menu's entries are 0 new game,
 * 1 music, 2 help, 3 about and 4 quit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The start, the menus, help, about, quit and the pauses, in the MIDlet as MicroEmulator runs it.
 */
public class MidletTest {

	private GameScreen screen;

	@Before
	public void start() {
		this.screen = Handset.start();
	}

	@After
	public void stop() {
		Handset.quit(this.screen);
	}

	private void pick(int entry) {
		// Moves only down, relying on the wrap, so entry must be 0 to 4 or this never ends.
		while (this.screen.mainMenuIndex != entry) {
			Handset.press(this.screen, Handset.DOWN);
		}
		Handset.press(this.screen, Handset.SELECT);
	}

	private void startPassengerScene() {
		// Any key leaves the title.
		Handset.press(this.screen, Handset.SELECT);
		Handset.waitFor(this.screen, 2);
		pick(0);
		Handset.waitFor(this.screen, 172);
	}

	@Test
	public void titleShowsAndAnyKeyOpensTheMainMenu() {
		assertNotNull(this.screen.images[1]);
		assertNotNull(this.screen.player);
		Handset.press(this.screen, GameScreen.KEY_NUM5);
		Handset.waitFor(this.screen, 2);
	}

	@Test
	public void mainMenuCursorWrapsAtBothEndsAndTheLeftSoftKeyPicks() {
		Handset.press(this.screen, Handset.SELECT);
		Handset.waitFor(this.screen, 2);
		// UP from the first entry wraps to the last, 4, and KEY_NUM8 moves down, wrapping back to
		// 0.
		Handset.press(this.screen, Handset.UP);
		assertEquals(4, this.screen.mainMenuIndex);
		Handset.press(this.screen, GameScreen.KEY_NUM8);
		assertEquals(0, this.screen.mainMenuIndex);
		Handset.press(this.screen, Handset.DOWN);
		// LEFT_SOFT picks like SELECT: entry 1 switches music off.
		Handset.press(this.screen, Handset.LEFT_SOFT);
		assertEquals(0, this.screen.musicEnabled);
		// KEY_NUM2 moves up like UP.
		Handset.press(this.screen, GameScreen.KEY_NUM2);
		assertEquals(0, this.screen.mainMenuIndex);
		assertEquals(2, this.screen.state);
	}

	@Test
	public void helpReturnsToTheMenuItCameFrom() {
		Handset.press(this.screen, Handset.SELECT);
		pick(2);
		Handset.waitFor(this.screen, 3);
		Handset.press(this.screen, Handset.RIGHT_SOFT);
		Handset.waitFor(this.screen, 2);
		pick(0);
		Handset.waitFor(this.screen, 172);
		// In the passenger scene, RIGHT_SOFT opens the pause menu. Two DOWNs reach its help entry,
		// and leaving help returns to 20, not to 2.
		Handset.press(this.screen, Handset.RIGHT_SOFT);
		Handset.waitFor(this.screen, 20);
		Handset.press(this.screen, Handset.DOWN);
		Handset.press(this.screen, Handset.DOWN);
		Handset.press(this.screen, Handset.SELECT);
		Handset.waitFor(this.screen, 3);
		Handset.press(this.screen, Handset.RIGHT_SOFT);
		Handset.waitFor(this.screen, 20);
	}

	@Test
	public void aboutReturnsToTheMainMenu() {
		Handset.press(this.screen, Handset.SELECT);
		pick(3);
		Handset.waitFor(this.screen, 4);
		Handset.press(this.screen, Handset.RIGHT_SOFT);
		Handset.waitFor(this.screen, 2);
	}

	@Test
	public void quitEndsTheLoopAndDestroysTheMidlet() {
		Handset.press(this.screen, Handset.SELECT);
		pick(4);
		Handset.waitForDestroyed();
		assertFalse(this.screen.running);
		assertNull(MIDletBridge.getMIDletContext(tabaxi.instance));
	}

	@Test
	public void pauseMenuResumesTogglesMusicAndLeavesForTheMainMenu() {
		startPassengerScene();
		Handset.press(this.screen, Handset.RIGHT_SOFT);
		Handset.waitFor(this.screen, 20);
		// The pause menu keeps the interrupted scene in savedState.
		assertEquals(172, this.screen.savedState);
		Handset.press(this.screen, Handset.DOWN);
		// Entry 1 toggles music each time it is picked.
		Handset.press(this.screen, Handset.SELECT);
		assertEquals(0, this.screen.musicEnabled);
		Handset.press(this.screen, Handset.SELECT);
		assertEquals(1, this.screen.musicEnabled);
		Handset.press(this.screen, Handset.UP);
		Handset.press(this.screen, Handset.SELECT);
		Handset.waitFor(this.screen, 172);
		Handset.press(this.screen, Handset.RIGHT_SOFT);
		Handset.waitFor(this.screen, 20);
		// The cursor is back on resume each time the menu opens.
		assertEquals(0, this.screen.pauseMenuIndex);
		Handset.press(this.screen, Handset.UP);
		// UP from resume wraps to quit, and one more UP is the main menu entry.
		Handset.press(this.screen, Handset.UP);
		Handset.press(this.screen, Handset.SELECT);
		Handset.waitFor(this.screen, 2);
	}

	@Test
	public void pauseMenuQuitDestroysTheMidlet() {
		startPassengerScene();
		Handset.press(this.screen, Handset.RIGHT_SOFT);
		Handset.waitFor(this.screen, 20);
		Handset.press(this.screen, Handset.UP);
		Handset.press(this.screen, Handset.SELECT);
		Handset.waitForDestroyed();
		assertNull(MIDletBridge.getMIDletContext(tabaxi.instance));
	}

	@Test
	public void leftSoftKeyAndHidingParkInGameStatesOnThePauseScreen() {
		Display display = Display.getDisplay(tabaxi.instance);
		Handset.press(this.screen, Handset.SELECT);
		Handset.waitFor(this.screen, 2);
		// Hiding the canvas on the main menu leaves the state at 2. Only the passenger scene below
		// parks on the pause screen.
		display.setCurrent(new Form("other"));
		Handset.sleep(300);
		display.setCurrent(this.screen);
		Handset.sleep(300);
		assertEquals(2, this.screen.state);
		pick(0);
		Handset.waitFor(this.screen, 172);
		Handset.press(this.screen, Handset.LEFT_SOFT);
		// LEFT_SOFT parks the scene on the pause screen (40), and a second LEFT_SOFT resumes it.
		Handset.waitFor(this.screen, 40);
		Handset.press(this.screen, Handset.LEFT_SOFT);
		Handset.waitFor(this.screen, 172);
		display.setCurrent(new Form("other"));
		// Hiding the canvas during the scene parks it on 40 as well, with the scene in savedState.
		Handset.waitFor(this.screen, 40);
		assertEquals(172, this.screen.savedState);
		display.setCurrent(this.screen);
		Handset.sleep(300);
		// Once the canvas is shown again, LEFT_SOFT brings the scene back.
		Handset.press(this.screen, Handset.LEFT_SOFT);
		Handset.waitFor(this.screen, 172);
	}
}
