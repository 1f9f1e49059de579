/*
 * Checks the high score tables: paging between them on screen 30, a lost game's score going
 * through the name form into its table, and a main-game top score being posted. enterName and
 * loseMainGame end a game with a chosen score, then pass through enter, which fills name form 29
 * and waits for the table, so a test can call them again after key(FIRE) leaves the table.
 */
package com.ixvovio.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Issue 5: the high score tables */
public class HighScoreTest extends PhoneTest {

	@Test
	public void tablesPageWithLeftAndRight() throws Exception {
		launchToMenu();
		choose("High scores");
		assertEquals(30, screen());
		assertTrue(shown().startsWith("Main game>>  1. XXX 0 ----------"));
		assertTrue(shown().contains("5. XXX 0"));
		key(LEFT);
		// LEFT on the first table leaves it at 0 and does not wrap.
		assertEquals(0, getInt("gameState.viewedTable"));
		key(RIGHT);
		assertTrue(shown().startsWith("<<Moss Hollow>>"));
		for (int i = 0; i < 12; i++) {
			key(RIGHT);
		}
		// Thirteen RIGHT presses from table 0 would pass 12, so paging stops at the last table,
		// which shows no right arrow.
		assertEquals(12, getInt("gameState.viewedTable"));
		assertTrue(shown().startsWith("<<Sun Temple "));
		assertFalse(shown().contains(">>"));
		key(FIRE);
		assertEquals(1, screen());
	}

	/** Loses a Challenge game with that score and enters the name */
	void enterName(int score, String name) throws Exception {
		// Level index 2 of the first stage ends in Game over without a shot, so the score set next
		// is the one entered.
		play("Challenge", 0, 2);
		set("gameState.score", score);
		waitScreen(44);
		key(FIRE);
		enter(name);
	}

	/** Enters the name on the name form with its OK */
	void enter(String name) {
		waitScreen(29);
		((TextField) ((Form) current()).get(0)).setString(name);
		command(get("okCommand"));
		waitScreen(30);
	}

	@Test
	public void nameEntryInsertsSavesAndShowsTheTable() throws Exception {
		launchToMenu();
		enterName(500, "ACE");
		// The Challenge score lands in table 1, ahead of the placeholder XXX 0 rows.
		assertTrue(shown().startsWith("<<Moss Hollow>>  1. ACE 500 ---------- 2. XXX 0"));
		restartLicensed();
		choose("High scores");
		key(RIGHT);
		assertTrue(shown().startsWith("<<Moss Hollow>>  1. ACE 500"));
		key(FIRE);
		// An empty name is kept as it is; 300 goes second and the last XXX row falls off, as the
		// two arrays show.
		enterName(300, "");
		assertArrayEquals(new String[] { "ACE", "", "XXX", "XXX", "XXX" }, ((String[][]) get("highScoreNames"))[1]);
		assertArrayEquals(new int[] { 500, 300, 0, 0, 0 }, ((int[][]) get("highScoreValues"))[1]);
	}

	/** Plays the main game from level 12 and loses it with that score */
	void loseMainGame(int score) throws Exception {
		// Lives set to 1 makes the next escaped chain end the game instead of repeating the level.
		playMain(11);
		set("gameState.lives", 1);
		set("gameState.score", score);
		waitScreen(44);
		key(FIRE);
		enter("TOP");
	}

	@Test
	public void newTopScorePostsToTheScoreServer() throws Exception {
		startStub();
		launchToMenu();
		licensed();
		loseMainGame(700);
		// The server process prints each score post it gets; the post for 700 must reach it.
		waitFor(() -> stubLines.contains("score POST game=bead-serpent&player=guest&score=700"), 5000);
		stopStub();
		key(FIRE);
		loseMainGame(800);
		// With the server stopped the post of 800 cannot get through; the wait is for the attempt
		// to finish, and the local table still puts 800 first.
		waitFor(() -> getInt("pendingScore") == -1 && !(Boolean) get("scorePosting"), 5000);
		assertEquals(800, ((int[][]) get("highScoreValues"))[0][0]);
	}
}
