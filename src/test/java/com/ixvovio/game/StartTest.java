/*
 * Checks start-up and the menus: loading, splash, the trial main menu, key handling and the
 * soft-key bar, credits and help, the sound setting, the exit prompt, the trial locks, and a
 * launch from a JAD missing a property. Screens are checked by number through screen(), menu text
 * through shown() and selected(), and labelDrawn inspects pixels of the menu painted into an
 * off-screen image.
 */
package com.ixvovio.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.stream.IntStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Issue 2: the start and the menus */
public class StartTest extends PhoneTest {

	@Test
	public void firstLaunchShowsLoadingThenSplashThenTrialMenu() {
		launch(JAD);
		waitFor(() -> showing("GameCanvas"), 1000);
		// The canvas shows mode 0 while loading, then mode 1 with the splash image.
		assertEquals(0, getInt("gameCanvas.mode"));
		waitFor(() -> getInt("gameCanvas.mode") == 1, 5000);
		long splash = System.currentTimeMillis();
		assertNotNull(get("gameCanvas.splash"));
		waitScreen(1);
		// The splash stays up about three seconds before the menu appears.
		assertTrue(System.currentTimeMillis() - splash >= 2900);
		assertTrue(shown().startsWith("Challenge Play Practice"));
	}

	@Test
	public void menuKeysMoveChooseAndGoBack() throws Exception {
		launchToMenu();
		key(DOWN);
		assertEquals("Play", selected());
		key(UP);
		assertEquals("Challenge", selected());
		Image image = Image.createImage(176, 220);
		// The current menu is painted into a 176 by 220 image and its bottom 18 rows, from y 202,
		// are read back.
		current().getClass().getMethod("paint", Graphics.class).invoke(current(), image.getGraphics());
		int[] strip = new int[176 * 18];
		image.getRGB(strip, 0, 176, 0, 202, 176, 18);
		// The centre of the strip's last row has the bar colour, and both soft-key label areas, 40
		// pixels wide at each side, hold drawn text.
		assertEquals(0x0050a0, strip[176 * 17 + 88] & 0xffffff);
		assertTrue(labelDrawn(strip, 0) && labelDrawn(strip, 136));
		// SOFT_RIGHT chooses the selected Challenge, opening chooser 15, and SOFT_LEFT comes back.
		key(SOFT_RIGHT);
		assertEquals(15, screen());
		key(SOFT_LEFT);
		assertEquals(1, screen());
		// The fourth item is High scores, screen 30; SOFT_LEFT on the menu opens exit prompt 27,
		// and SOFT_LEFT there goes back.
		key(DOWN, DOWN, DOWN, FIRE);
		assertEquals(30, screen());
		key(FIRE);
		assertEquals(1, screen());
		key(SOFT_LEFT);
		assertEquals(27, screen());
		key(SOFT_LEFT);
		assertEquals(1, screen());
		Object menu = get("menuScreen");
		// Items with line breaks still take one DOWN each, so two presses from the first reach E.
		menu.getClass().getMethod("setItems", String.class, String[].class, boolean.class).invoke(menu, null,
				new String[] { "A\nB", "C\nD", "E" }, false);
		menu.getClass().getMethod("setFullScreen", boolean.class).invoke(menu, true);
		key(DOWN, DOWN);
		assertEquals("E", selected());
	}

	/** Some pixel of the strip's text rows, 40 pixels from x on, is not the strip's colour */
	static boolean labelDrawn(int[] strip, int x) {
		// Index i is row i/176 and column i%176 of the strip; rows 4 to 13 are the text rows.
		return IntStream.range(176 * 4, 176 * 14).filter(i -> i % 176 >= x && i % 176 < x + 40)
				.anyMatch(i -> (strip[i] & 0xffffff) != 0x0050a0);
	}

	@Test
	public void creditsAndHelpShowTheirTexts() throws Exception {
		launchToMenu();
		choose("Credits");
		assertEquals(9, screen());
		assertTrue(shown().startsWith("Bead Serpent"));
		key(SOFT_RIGHT);
		assertEquals(1, screen());
		choose("Help");
		assertEquals(66, screen());
		// DOWN and FIRE open the second help topic, Scoring, on screen 67.
		key(DOWN, FIRE);
		assertEquals(67, screen());
		assertEquals("Scoring", get("menuScreen.title"));
		key(SOFT_LEFT);
		choose("How to play");
		assertTrue(shown().startsWith("A chain of coloured beads"));
		// In a help text DOWN and UP move menuScreen.selected by one step each.
		key(DOWN, DOWN);
		assertEquals(2, getInt("menuScreen.selected"));
		key(UP);
		assertEquals(1, getInt("menuScreen.selected"));
		key(SOFT_LEFT);
		assertEquals(66, screen());
	}

	@Test
	public void soundSettingTogglesPlaysKeepsOrGoesBack() throws Exception {
		launchToMenu();
		choose("Sound");
		assertEquals("< Sound: On >", shown());
		key(LEFT);
		assertEquals("< Sound: Off >", shown());
		key(RIGHT);
		// Switching back on plays the sound-on tune, id 32.
		waitFor(() -> getInt("soundPlayer.playing") == 32, 2000);
		// SOFT_RIGHT keeps the setting: record 3 holds 0 for off, and it survives a restart.
		key(LEFT, SOFT_RIGHT);
		assertEquals(1, screen());
		assertArrayEquals(new byte[] { 0 }, record(3));
		restart();
		waitScreen(1);
		assertFalse(((boolean[]) get("soundOn"))[0]);
		choose("Sound");
		// SOFT_LEFT leaves without keeping the change, so sound stays off both in memory and in
		// record 3.
		key(RIGHT, SOFT_LEFT);
		assertEquals(1, screen());
		assertFalse(((boolean[]) get("soundOn"))[0]);
		assertArrayEquals(new byte[] { 0 }, record(3));
	}

	@Test
	public void exitPromptNoExitsYesOpensThePortal() throws Exception {
		launchToMenu();
		key(SOFT_LEFT);
		assertEquals(27, screen());
		// The exit prompt opens on Yes; the second item exits at once, while Yes also asks the
		// platform to open a URL ending in portal.
		assertEquals("Yes", selected());
		key(DOWN, FIRE);
		assertTrue(exited());
		launchToMenu();
		choose("Exit");
		assertEquals(27, screen());
		key(FIRE);
		assertTrue(exited());
		waitFor(() -> requests.stream().anyMatch(r -> r.endsWith("http://localhost:8765/portal")), 5000);
	}

	@Test
	public void trialLocksPlayAndPractice() throws Exception {
		launchToMenu();
		choose("Play");
		// During the trial Play and Practice lead to lock screen 198, which SOFT_LEFT leaves.
		assertEquals(198, screen());
		key(SOFT_LEFT);
		assertEquals(1, screen());
		choose("Practice");
		assertEquals(198, screen());
	}

	@Test
	public void jadWithoutLicenceUrlShowsLoadErrorWhoseExitExits() throws Exception {
		// jadWithout writes a copy of the JAD without the licence URL property; the game then
		// shows error screen 35, whose SOFT_LEFT exits.
		launch(jadWithout("H3GGAMEURL").getPath());
		waitScreen(35);
		assertEquals("Error", get("menuScreen.title"));
		assertTrue(shown().startsWith("This copy of the game has no licence"));
		key(SOFT_LEFT);
		assertTrue(exited());
	}
}
