/*
 * Tests the drive on an offscreen GameScreen stepped one Handset.tick at a time. drive sets the
 * stage and a long bonus timer and enters state 101, then ticks to 103. placeBefore then puts the
 * taxi three rows short of a known tile row, so each check reaches its tile within a few ticks.
 * Tests that need a second starting point build a fresh screen with drive. The asserts pin exact
 * speeds, health and payouts, so any change to those numbers in GameScreen shows up here.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Driving a stage from the shipped stage files, stepped tick by tick. On every stage the tiles
 * stand where the stage files put them: launch at row 30 and column 2, kerbs at rows 38 to 43 and
 * columns 1 to 3, stun at row 50, bonus at row 56, slow steering at rows 62 to 64, slide at rows 70
 * to 72, a fall at row 80 and column 2, and walls at rows 88 and 89 and columns 9 and 10.
 */
public class DriveTest {

	/** The drive of a stage as an accepted fare starts it, up to the end of the ready sign. */
	private GameScreen drive(int stage) {
		GameScreen screen = Handset.offscreen(0);
		screen.stageIndex = stage;
		// Large enough that the timer never ends a test that doesn't set its own.
		screen.bonusTimer = 3000;
		screen.state = 101;
		Handset.tickUntil(screen, 103, 50);
		return screen;
	}

	/** Puts the taxi at x, in tenths of a pixel, three rows before a row of tiles, at full speed. */
	private void placeBefore(GameScreen screen, int x, int row) {
		screen.hero.x = x;
		// Rows are 120 tenths apart, so row 88 puts the taxi at y = 85 * 120 = 10200.
		screen.hero.y = (row - 3) * 120;
		// 60 is full speed. Only the bonus tile raises velocityY above it, to 100.
		screen.hero.velocityY = 60;
	}

	@Test
	public void everyStageCanBeDrivenToItsEnd() {
		Set<Integer> styles = new HashSet<Integer>();
		// The 24 stages together must use all three map styles.
		for (int stage = 0; stage < 24; stage++) {
			GameScreen screen = drive(stage);
			styles.add(screen.mapStyle);
			// With no keys pressed, the taxi must reach state 131 alive, with some payout and the
			// camera past 4600.
			Handset.tickUntil(screen, 131, 1200);
			assertTrue(screen.hero.health > 0);
			assertTrue(screen.payoutTotal > 0);
			assertTrue(screen.cameraY > 4600);
		}
		assertEquals(3, styles.size());
	}

	@Test
	public void leftAndRightSteerAndBrakingNeverStopsTheTaxi() {
		GameScreen screen = drive(0);
		screen.keyPressed(Handset.RIGHT);
		Handset.tick(screen);
		// One tick of RIGHT gives 16, and five more reach the cap of 60.
		assertEquals(16, screen.hero.velocityX);
		for (int i = 0; i < 5; i++) {
			Handset.tick(screen);
		}
		assertEquals(60, screen.hero.velocityX);
		screen.keyPressed(Handset.SELECT);
		Handset.tick(screen);
		// SELECT held for one tick takes velocityX from 60 to 56.
		assertEquals(56, screen.hero.velocityX);
		for (int i = 0; i < 20; i++) {
			Handset.tick(screen);
		}
		// Twenty ticks of braking leave velocityY at 1, never 0.
		assertEquals(1, screen.hero.velocityY);
	}

	@Test
	public void wallsAndKerbsStopTheTaxiAndCostHealth() {
		GameScreen screen = drive(0);
		placeBefore(screen, 1200, 88);
		for (int i = 0; i < 30; i++) {
			Handset.tick(screen);
		}
		// The wall holds the taxi short of row 88, and the hit costs health.
		assertTrue(screen.hero.y < 88 * 120);
		assertTrue(screen.hero.health < 100);
		screen = drive(0);
		placeBefore(screen, 300, 38);
		for (int i = 0; i < 30; i++) {
			Handset.tick(screen);
		}
		// The kerbs stop it the same way.
		assertTrue(screen.hero.y < 38 * 120);
		assertTrue(screen.hero.health < 100);
	}

	@Test
	public void aLaunchLandsOnABouncePadThatThrowsTheTaxiBackUp() {
		GameScreen screen = drive(0);
		placeBefore(screen, 300, 30);
		// Ticks only until the launch tile first lifts the taxi.
		for (int i = 0; i < 10 && screen.hero.z == 0; i++) {
			Handset.tick(screen);
		}
		// The launch sets z to -80 in a single tick.
		assertEquals(-80, screen.hero.z);
		for (int i = 0; i < 40 && screen.payoutTotal == 0; i++) {
			Handset.tick(screen);
		}
		// When the bounce pad pays 25, health is 92 and velocityZ is -53.
		assertEquals(25, screen.payoutTotal);
		assertEquals(92, screen.hero.health);
		assertEquals(-53, screen.hero.velocityZ);
	}

	@Test
	public void stunBonusSlowAndSlideTilesActOnTheTaxi() {
		GameScreen screen = drive(0);
		placeBefore(screen, 1200, 50);
		for (int i = 0; i < 10 && screen.stunTimer == 0; i++) {
			Handset.tick(screen);
		}
		// While stunTimer runs, LEFT does nothing: velocityX stays 0.
		screen.keyPressed(Handset.LEFT);
		Handset.tick(screen);
		assertTrue(screen.stunTimer > 0);
		assertEquals(0, screen.hero.velocityX);

		screen = drive(0);
		placeBefore(screen, 1620, 56);
		for (int i = 0; i < 10 && screen.payoutTotal == 0; i++) {
			Handset.tick(screen);
		}
		assertEquals(5, screen.payoutTotal);
		// The bonus tile pays 5 and raises velocityY from 60 to 100.
		assertEquals(100, screen.hero.velocityY);

		screen = drive(2);
		placeBefore(screen, 300, 62);
		for (int i = 0; i < 10 && screen.slowWalk == 0; i++) {
			Handset.tick(screen);
		}
		screen.keyPressed(Handset.RIGHT);
		Handset.tick(screen);
		// On stage 2's slow tiles, one tick of RIGHT gives 8, half the 16 of normal steering, and
		// there is no slide.
		assertEquals(8, screen.hero.velocityX);
		assertEquals(0, screen.slideFlag);

		screen = drive(1);
		placeBefore(screen, 1200, 70);
		for (int i = 0; i < 10 && screen.slideFlag == 0; i++) {
			Handset.tick(screen);
		}
		Handset.tick(screen);
		Handset.tick(screen);
		assertEquals(1, screen.slideFlag);
		// On stage 1's slide tiles, velocityY drops from 60 to 52 within two ticks.
		assertEquals(52, screen.hero.velocityY);
	}

	@Test
	public void aFallCostsSixtyHealthThenTheTaxiGoesOnOrTheGameEnds() {
		GameScreen screen = drive(0);
		placeBefore(screen, 300, 80);
		// y is taken as state 161, the fall, begins.
		Handset.tickUntil(screen, 161, 10);
		int y = screen.hero.y;
		Handset.tickUntil(screen, 103, 30);
		// The fall takes 60 of 100 health. It puts the taxi back at the same x, less than a row
		// further on and in the air.
		assertEquals(40, screen.hero.health);
		assertEquals(300, screen.hero.x);
		assertTrue(screen.hero.y - y < 120);
		assertTrue(screen.hero.z < 0);
		// Waits until the taxi is back on the ground before the second run at the fall tile.
		for (int i = 0; i < 30 && screen.hero.z < 0; i++) {
			Handset.tick(screen);
		}
		placeBefore(screen, 300, 80);
		Handset.tickUntil(screen, 121, 40);
		// With 40 health left, the second fall ends the game in state 121.
		assertEquals(0, screen.hero.health);
	}

	@Test
	public void aHitObjectFliesOffPaysAndLeavesAShortEffect() {
		GameScreen screen = drive(0);
		placeBefore(screen, 720, 25);
		// 9 is the last slot of effects, so the hit fills it and effectCursor wraps to 0.
		screen.effectCursor = 9;
		for (int i = 0; i < 10 && screen.objects[0].state == 0; i++) {
			Handset.tick(screen);
		}
		// Hitting objects[0] pays 5 and sends it up and ahead, faster than the taxi.
		assertEquals(5, screen.payoutTotal);
		assertTrue(screen.objects[0].velocityY > screen.hero.velocityY);
		assertTrue(screen.objects[0].z < 0);
		assertNotNull(screen.effects[9]);
		assertEquals(0, screen.effectCursor);
		for (int i = 0; i < 6; i++) {
			Handset.tick(screen);
		}
		// Six ticks later the effect is gone.
		assertNull(screen.effects[9]);
		for (int i = 0; i < 30 && screen.objects[0].state == 1; i++) {
			Handset.tick(screen);
		}
		// The flying object lands: state 1 becomes 2.
		assertEquals(2, screen.objects[0].state);
	}

	@Test
	public void theTimerRunsOutOnlyAtExactlyZero() {
		GameScreen screen = drive(0);
		// From 2, the timer is 1 after one tick and 0 after the next. Only then does state 121
		// come, with crashFlag 0 for time run out.
		screen.bonusTimer = 2;
		Handset.tick(screen);
		assertEquals(103, screen.state);
		Handset.tick(screen);
		assertEquals(121, screen.state);
		assertEquals(0, screen.crashFlag);
	}

	@Test
	public void aCrashEndsInGameOverAndSelectKeepsTheBestScore() {
		GameScreen screen = drive(0);
		screen.hero.health = 2;
		placeBefore(screen, 1200, 88);
		// 2 health is less than a wall hit costs, so the hit leads to state 151 with health 0.
		Handset.tickUntil(screen, 151, 30);
		assertEquals(0, screen.hero.health);
		Handset.tickUntil(screen, 121, 20);
		assertEquals(1, screen.crashFlag);
		screen.score = 500;
		screen.bestScore = 300;
		// On game over, KEY_NUM5 goes to the main menu (2) and keeps the higher of score and
		// bestScore.
		screen.keyPressed(GameScreen.KEY_NUM5);
		Handset.tick(screen);
		assertEquals(2, screen.state);
		assertEquals(500, screen.bestScore);
	}
}
