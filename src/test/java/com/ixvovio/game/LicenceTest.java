/*
 * Drives the licence check and the upsell screen 199 against the local server process that
 * startStub runs. toLicenceScreen marks the trial used in record 5 and restarts on the kept record
 * store, so the new launch goes to the licence check. requests counts the actions that server
 * printed, and licenceText reads the lines the licence canvas shows.
 */
package com.ixvovio.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 3: the licence screen against the stand-in server */
public class LicenceTest extends PhoneTest {

	/** A launch after the trial was used */
	void toLicenceScreen() throws Exception {
		launchToMenu();
		// Record 5 holding 0 is what starting a game writes, which marks the trial used.
		writeRecord(5, (byte) 0);
		restart();
	}

	String licenceText() {
		String[] lines = (String[]) get("unnamed.LicenseCanvas.lines");
		// lines is null until the licence canvas has set any text.
		return lines == null ? "" : String.join(" ", lines);
	}

	long requests(String action) {
		return stubLines.stream().filter(l -> l.equals("licence action=" + action)).count();
	}

	@Test
	public void refusalHandsOverToUpsellWithServerText() throws Exception {
		startStub();
		toLicenceScreen();
		waitScreen(199);
		// The refusal follows one connect request; the canvas text stays on Connecting... while
		// the server's reason goes to dataStore.message.
		assertEquals(1, requests("connect"));
		assertEquals("Connecting...", licenceText());
		assertEquals("No licence is held for this phone.", get("dataStore.message"));
		assertEquals("Buy Rent", shown());
	}

	@Test
	public void upsellBuyOpensBuyUrlAndExits() throws Exception {
		startStub();
		toLicenceScreen();
		waitScreen(199);
		choose("Buy");
		assertTrue(exited());
		waitFor(() -> requests.stream().anyMatch(r -> r.endsWith("http://localhost:8765/buy")), 5000);
	}

	@Test
	public void upsellRentIsRefusedRetriedAndQuit() throws Exception {
		startStub();
		toLicenceScreen();
		waitScreen(199);
		pause(200);
		choose("Rent");
		waitFor(() -> requests("rent") == 1 && getInt("unnamed.LicenseCanvas.instance.mode") == 5, 5000);
		// A refused rent shows the fixed heading followed by the server's reason, and Retry sends
		// a second rent request.
		assertTrue(licenceText().startsWith("Unable to get license The licence server refused to rent"));
		command(get("unnamed.LicenseCanvas.retryCommand"));
		waitFor(() -> requests("rent") == 2, 5000);
		command(get("unnamed.LicenseCanvas.quitCommand"));
		waitFor(this::exited, 5000);
	}

	@Test
	public void noServerShowsProblemAndRetryConnects() throws Exception {
		toLicenceScreen();
		// With no server the connection only fails after a while, hence the long wait.
		waitFor(() -> licenceText().equals("Problem starting game"), 15000);
		startStub();
		command(get("unnamed.LicenseCanvas.retryCommand"));
		waitScreen(199);
	}

	@Test
	public void pauseSavesOptionsAndLeavesTheTrialUsed() throws Exception {
		launchToMenu();
		play("Challenge", 0, 0);
		((boolean[]) get("soundOn"))[0] = false;
		lifecycle().pauseApp();
		// Pausing writes the sound setting, now off, to record 3, keeps record 5, and leaves
		// trialExpired false during the trial.
		assertArrayEquals(new byte[] { 0 }, record(3));
		assertArrayEquals(new byte[] { 0 }, record(5));
		assertFalse((Boolean) get("trialExpired"));
	}
}
