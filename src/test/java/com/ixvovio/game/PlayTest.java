/*
 * Plays Challenge levels through the PhoneTest helpers: turning and firing, bursts, winning,
 * losing, quitting, and the trial record 5. shootNearest recolours the chain and aims at the bead
 * nearest the shooter before firing, so a test chooses whether one group or the whole chain
 * bursts.
 */
package com.ixvovio.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 4: playing Challenge levels */
public class PlayTest extends PhoneTest {

	@Test
	public void shooterTurnsAndFiresAndThreeBeadsOfAColourBurst() throws Exception {
		launchToMenu();
		play("Challenge", 0, 0);
		int lead = lead();
		waitFor(() -> lead() > lead, 2000);
		int angle = getInt("gameState.map.shooter.angle");
		press(RIGHT);
		waitFor(() -> getInt("gameState.map.shooter.angle") != angle, 2000);
		release(RIGHT);
		int count = getInt("gameState.map.chain.count");
		// With false, only the target and the bead behind it get the shooter's colour and the rest
		// alternate the two others, so the shot makes exactly three of one colour, worth 30
		// points.
		int target = shootNearest(false);
		waitFor(() -> getInt("gameState.score") == 30, 5000);
		// Three beads go and the shot came in, so the count drops by two.
		assertEquals(count - 2, getInt("gameState.map.chain.count"));
		int[] pos = (int[]) get("gameState.map.chain.pos");
		// pos[target] is now the bead that stood behind the burst group; the gap is wider than the
		// 160 spacing, and the wait checks it closes back to touching.
		assertTrue(pos[target - 1] - pos[target] > 160);
		waitFor(() -> pos[target - 1] - pos[target] == 160, 10000);
	}

	@Test
	public void clearingTheChainShowsTheWinMessageAndOkGoesOn() throws Exception {
		launchToMenu();
		play("Challenge", 0, 0);
		shootNearest(true);
		waitScreen(44);
		assertEquals("Chain cleared", get("menuScreen.title"));
		// A win puts the game in state 11, and a phone pause and resume keeps the message up.
		assertEquals(11, getInt("gameState.state"));
		lifecycle().pauseApp();
		lifecycle().startApp();
		assertEquals(44, screen());
		key(FIRE);
		waitInPlay();
		assertEquals(1, getInt("gameState.map.level"));
		// FIRE starts level 1 with its 21 beads.
		assertEquals(21, getInt("gameState.map.chain.count"));
	}

	@Test
	public void chainAtTheEndEndsTheChallengeWithGameOver() throws Exception {
		launchToMenu();
		// Level index 2 ends in Game over with no shot.
		play("Challenge", 0, 2);
		waitScreen(44);
		assertEquals("Game over", get("menuScreen.title"));
		key(FIRE);
		assertEquals(30, screen());
		// FIRE shows table 1, the first stage's table, and the canvas stops.
		assertEquals(1, getInt("gameState.viewedTable"));
		assertTrue(shown().startsWith("<<Moss Hollow>>"));
		assertFalse((Boolean) get("gameCanvas.active"));
	}

	@Test
	public void backOnALevelMessageAsksToQuit() throws Exception {
		launchToMenu();
		play("Challenge", 0, 0);
		shootNearest(true);
		waitScreen(44);
		key(SOFT_LEFT);
		// Back opens quit prompt 46; its first item returns to the message, the second quits to
		// the menu.
		assertEquals(46, screen());
		key(FIRE);
		assertEquals(44, screen());
		key(SOFT_LEFT, DOWN, FIRE);
		assertEquals(1, screen());
		assertFalse((Boolean) get("gameCanvas.active"));
	}

	@Test
	public void quitFromThePauseMenuDuringTheTrialLeadsToUpsell() throws Exception {
		launchToMenu();
		play("Challenge", 0, 0);
		key(SOFT_LEFT);
		assertEquals(25, screen());
		choose("Quit");
		// During the trial Quit asks on screen 0, and leaving goes to upsell 199 with music off.
		assertEquals(0, screen());
		key(DOWN, FIRE);
		assertEquals(199, screen());
		assertFalse((Boolean) get("musicEnabled"));
		assertFalse((Boolean) get("gameCanvas.active"));
	}

	@Test
	public void startingAGameUsesTheTrial() throws Exception {
		launchToMenu();
		assertNull(record(5));
		play("Challenge", 0, 0);
		// Starting a game writes 0 to record 5, which was empty.
		assertArrayEquals(new byte[] { 0 }, record(5));
	}
}
