/*
 * Plays the passenger scene (172) on an offscreen screen with a seeded random, so the groups and
 * stage drawn are the same on every run. newGame enters through state 100. accept walks right
 * until the dialog opens, then answers it. The payout starts at state 180, and states 183 to 186
 * each wait for one key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Picking up a passenger and the payout, stepped tick by tick with a seeded random. Seed 1 draws
 * group 3 to group 1 (stage 13); seed 11 draws group 0 to group 1, within one pair.
 */
public class PassengerTest {

	/** A new game, from the main menu's first entry, up to the first passenger scene. */
	private GameScreen newGame(long seed) {
		GameScreen screen = Handset.offscreen(seed);
		screen.state = 100;
		Handset.tickUntil(screen, 172, 30);
		return screen;
	}

	/** Walks up to the passenger and accepts the fare with the given key. */
	private void accept(GameScreen screen, int key) {
		screen.keyPressed(Handset.RIGHT);
		// RIGHT stays down until released, so the walk goes on until dialogStage leaves 0.
		for (int i = 0; i < 50 && screen.dialogStage == 0; i++) {
			Handset.tick(screen);
		}
		screen.keyPressed(key);
		Handset.tick(screen);
		// dialogDone 1 means the fare was taken.
		assertEquals(1, screen.dialogDone);
		Handset.tick(screen);
		screen.keyReleased(key);
	}

	@Test
	public void anAcceptedFareLeadsToTheDrive() {
		GameScreen screen = newGame(1);
		accept(screen, GameScreen.KEY_NUM5);
		Handset.tickUntil(screen, 102, 100);
		assertEquals(13, screen.stageIndex);
		// Seed 1's trip, stage 13, places 48 objects.
		assertEquals(48, screen.objectTotal);
		assertEquals(1, screen.attemptCount);
	}

	@Test
	public void refusalsBringAnotherPassengerAndTheFourthIsTakenOn() {
		GameScreen screen = newGame(1);
		screen.keyPressed(Handset.RIGHT);
		// With only RIGHT held, no offer is accepted. After three refusals the fourth passenger is
		// taken on anyway.
		for (int i = 0; i < 1000 && screen.state >= 170; i++) {
			Handset.tick(screen);
		}
		assertEquals(4, screen.attemptCount);
		assertEquals(1, screen.dialogDone);
	}

	@Test
	public void aTripWithinOnePairOfGroupsPaysOne() {
		GameScreen screen = newGame(11);
		accept(screen, Handset.SELECT);
		Handset.tickUntil(screen, 183, 200);
		assertEquals(1, screen.payoutTotal);
		// A trip within one pair pays 1 on a price of 100.
		assertEquals(100, screen.priceValue);
	}

	@Test
	public void payoutShowsFareRemarkAndTipOneKeyEachThenTheNextPassengerComes() {
		GameScreen screen = newGame(1);
		accept(screen, Handset.SELECT);
		Handset.tickUntil(screen, 103, 200);
		// Putting the taxi past levelHeight ends the drive.
		screen.hero.y = screen.levelHeight + 1;
		Handset.tickUntil(screen, 183, 200);
		int fare = screen.priceValue + screen.payoutTotal;
		for (int state = 184; state <= 186; state++) {
			screen.keyPressed(Handset.SELECT);
			Handset.tick(screen);
			Handset.tick(screen);
			screen.keyReleased(Handset.SELECT);
			assertEquals(state, screen.state);
		}
		Handset.tickUntil(screen, 172, 200);
		// The score gains price plus payout, and the taxi now stands in the target group, 1.
		assertEquals(fare, screen.score);
		assertEquals(1, screen.levelGroup);
		assertEquals(1, screen.winCount);
	}

	@Test
	public void theRatingRisesWithThePayoutAndStopsAtTwo() {
		GameScreen screen = Handset.offscreen(0);
		screen.levelGroup = 3;
		screen.targetGroup = 1;
		screen.stageIndex = 13;
		screen.priceValue = 6000;
		screen.bonusStart = 3000;
		screen.bonusTimer = 0;
		screen.hero.health = 0;
		screen.state = 180;
		Handset.tick(screen);
		// No time and no health give resultKind 0.
		assertEquals(0, screen.resultKind);
		screen.payoutTotal = 100000;
		screen.state = 180;
		Handset.tick(screen);
		// A payout of 100000 gives 2, the top rating, and the payout grows further.
		assertEquals(2, screen.resultKind);
		assertTrue(screen.payoutTotal > 100000);
	}
}
