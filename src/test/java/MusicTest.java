/*
 * Checks which track each state plays by watching GameScreen.player. A playing track needs a new
 * Player object that reaches STARTED and whose media time advances. A silent scene needs the old
 * player kept, not started and with its time unchanged. Offscreen screens are stepped by setting a
 * state and ticking once, which starts that state's track. One test instead runs the real MIDlet
 * to follow the pause keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * The music of each scene, the music entries and the resume, through MicroEmulator's MIDI player.
 */
public class MusicTest {

	/** Waits for a new player of the track to start, then checks that it is playing. */
	private Player assertPlays(GameScreen screen, Player before, int track) {
		// Up to 3 seconds for a player other than before to reach STARTED.
		for (int i = 0; i < 300 && (screen.player == before || screen.player.getState() != Player.STARTED); i++) {
			Handset.sleep(10);
		}
		Player player = screen.player;
		assertNotSame(before, player);
		assertEquals(Player.STARTED, player.getState());
		assertEquals(track, screen.currentMusicTrack);
		long time = player.getMediaTime();
		Handset.sleep(300);
		// STARTED alone is not enough: the media time must move within 300 ms.
		assertTrue(player.getMediaTime() > time);
		return player;
	}

	/** Checks that no new player came and the last one is still. */
	private void assertSilent(GameScreen screen, Player before) {
		// Gives a late player 100 ms to appear before the time is sampled.
		Handset.sleep(100);
		long time = before.getMediaTime();
		Handset.sleep(300);
		assertSame(before, screen.player);
		assertTrue(before.getState() != Player.STARTED);
		assertEquals(time, before.getMediaTime());
	}

	private GameScreen playing(long seed) {
		GameScreen screen = Handset.offscreen(seed);
		// offscreen turns music off, so this turns it back on.
		screen.musicEnabled = 1;
		return screen;
	}

	@Test
	public void eachScenePlaysItsTrack() {
		GameScreen screen = playing(1);
		screen.state = 0;
		Handset.tick(screen);
		Player player = assertPlays(screen, null, 0);
		screen.state = 100;
		Handset.tick(screen);
		player = assertPlays(screen, player, 1);
		Set<Integer> tracks = new HashSet<Integer>();
		for (int stage = 0; stage < 3; stage++) {
			screen.stageIndex = stage;
			screen.state = 101;
			Handset.tick(screen);
			// Stages 0 to 2 give three different map styles and so three tracks, 2 to 4.
			player = assertPlays(screen, player, 2 + screen.mapStyle);
			tracks.add(screen.currentMusicTrack);
		}
		assertEquals(3, tracks.size());
		screen.state = 120;
		Handset.tick(screen);
		// State 120 plays track 5 and state 130 track 6.
		player = assertPlays(screen, player, 5);
		screen.state = 130;
		Handset.tick(screen);
		assertPlays(screen, player, 6);
	}

	@Test
	public void resumingReplaysTheTrackUnlessThePauseMenuTurnedMusicOff() {
		GameScreen screen = Handset.start();
		try {
			Player player = assertPlays(screen, null, 0);
			Handset.press(screen, Handset.SELECT);
			Handset.waitFor(screen, 2);
			Handset.press(screen, Handset.SELECT);
			Handset.waitFor(screen, 172);
			player = assertPlays(screen, player, 1);
			Handset.press(screen, Handset.RIGHT_SOFT);
			Handset.waitFor(screen, 20);
			Handset.press(screen, Handset.SELECT);
			Handset.waitFor(screen, 172);
			// Resuming from the pause menu starts track 1 again on a new player.
			player = assertPlays(screen, player, 1);
			Handset.press(screen, Handset.LEFT_SOFT);
			Handset.waitFor(screen, 40);
			// The pause screen stops the music.
			assertSilent(screen, player);
			Handset.press(screen, Handset.LEFT_SOFT);
			Handset.waitFor(screen, 172);
			player = assertPlays(screen, player, 1);
			Handset.press(screen, Handset.RIGHT_SOFT);
			Handset.press(screen, Handset.DOWN);
			// Music switched off in the pause menu keeps the resume that follows silent.
			Handset.press(screen, Handset.SELECT);
			assertEquals(0, screen.musicEnabled);
			Handset.press(screen, Handset.UP);
			Handset.press(screen, Handset.SELECT);
			Handset.waitFor(screen, 172);
			assertSilent(screen, player);
		} finally {
			Handset.quit(screen);
		}
	}

	@Test
	public void mutedFromTheMainMenuLaterScenesPlayNothingAndKeepTheTrack() {
		GameScreen screen = playing(1);
		screen.state = 100;
		Handset.tick(screen);
		Player player = assertPlays(screen, null, 1);
		screen.state = 2;
		screen.mainMenuIndex = 1;
		// Entry 1 of the main menu toggles musicEnabled.
		screen.keyPressed(Handset.SELECT);
		Handset.tick(screen);
		assertEquals(0, screen.musicEnabled);
		screen.stageIndex = 0;
		screen.state = 101;
		Handset.tick(screen);
		assertSilent(screen, player);
		// With music off, the drive starts no player and leaves currentMusicTrack at 1.
		assertEquals(1, screen.currentMusicTrack);
		screen.state = 2;
		screen.keyPressed(Handset.SELECT);
		Handset.tick(screen);
		assertEquals(1, screen.musicEnabled);
		screen.state = 120;
		Handset.tick(screen);
		// Once music is back on, the next scene plays its own track.
		assertPlays(screen, player, 5);
	}
}
