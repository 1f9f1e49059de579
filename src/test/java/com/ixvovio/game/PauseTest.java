/*
 * Checks pausing by the pause key and by the phone, and the items of pause menu 25. assertHeld and
 * assertMoving judge whether play runs from the lead bead's place on the path: held if it stays
 * put for 300 ms, moving if it changes within 3 seconds.
 */
package com.ixvovio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 7: pausing and resuming */
public class PauseTest extends PhoneTest {

	void assertHeld() {
		int lead = lead();
		pause(300);
		assertEquals(lead, lead());
	}

	void assertMoving() {
		int lead = lead();
		waitFor(() -> lead() != lead, 3000);
	}

	@Test
	public void pauseKeyShowsPauseMenuUnlessABeadIsInFlight() throws Exception {
		launchToMenu();
		play("Challenge", 0, 0);
		key(FIRE);
		// busyCount above 0 means the shot is in flight; SOFT_LEFT at that moment leaves the game
		// canvas up.
		waitFor(() -> getInt("gameState.map.busyCount") > 0, 2000);
		key(SOFT_LEFT);
		assertEquals(24, screen());
		assertTrue((Boolean) get("upsellShown"));
		waitFor(() -> getInt("gameState.map.busyCount") == 0, 3000);
		key(SOFT_LEFT);
		assertEquals(25, screen());
		assertHeld();
	}

	@Test
	public void pauseMenuResumesOpensSoundAndInstructionsAndQuits() throws Exception {
		launchToMenu();
		play("Challenge", 0, 0);
		key(SOFT_LEFT);
		choose("Resume");
		waitInPlay();
		assertMoving();
		key(SOFT_LEFT);
		choose("Sound");
		assertEquals(4, screen());
		key(SOFT_RIGHT);
		assertEquals(25, screen());
		choose("Instructions");
		// Sound and Instructions open from the pause menu and both come back to it.
		assertEquals(22, screen());
		key(FIRE);
		assertEquals(25, screen());
		choose("Quit");
		key(DOWN, FIRE);
		assertFalse((Boolean) get("gameCanvas.active"));
	}

	@Test
	public void phonePauseReleasesKeysAndKeepsThePauseMenuUp() throws Exception {
		launchToMenu();
		play("Challenge", 0, 0);
		// LEFT is pressed and not released, so only the phone pause can clear keyLeft.
		press(LEFT);
		assertEquals(1, getInt("gameState.keyLeft"));
		lifecycle().pauseApp();
		assertEquals(0, getInt("gameState.keyLeft"));
		assertEquals(25, screen());
		assertHeld();
		lifecycle().startApp();
		assertEquals(25, screen());
		assertHeld();
		choose("Resume");
		assertMoving();
	}

	@Test
	public void pauseDuringLoadingIsReplayedAndTheSplashHolds() throws Exception {
		launch(JAD);
		lifecycle().pauseApp();
		// A pause while loading is recorded and replayed once the app starts again.
		assertTrue((Boolean) get("pendingPause"));
		pause(500);
		lifecycle().startApp();
		waitFor(() -> getInt("gameCanvas.mode") == 1, 5000);
		assertFalse((Boolean) get("pendingPause"));
		lifecycle().pauseApp();
		// 3500 ms is longer than the splash normally stays, yet while paused the splash holds.
		pause(3500);
		assertEquals(1, getInt("gameCanvas.mode"));
		lifecycle().startApp();
		waitScreen(1);
	}
}
