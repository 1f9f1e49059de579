/*
 * Checks the licensed main game: choosing the start level, going on after a win, losing lives, the
 * saved game, and Practice. Each test calls licensed first so Play and Practice are open; playMain
 * and shootNearest come from PhoneTest, and waitMessage waits for message screen 44 with the given
 * title.
 */
package com.ixvovio.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 6: Play and Practice, behind the licence */
public class MainGameTest extends PhoneTest {

	void waitMessage(String title) {
		waitScreen(44);
		assertEquals(title, get("menuScreen.title"));
	}

	@Test
	public void firstPlayChoosesTheStartLevelWithinTheHighest() throws Exception {
		launchToMenu();
		licensed();
		choose("Play");
		assertEquals(14, screen());
		set("gameState.highestLevel", 2);
		key(LEFT);
		// LEFT at level 0 stays at 0, and three RIGHT presses stop at highestLevel 2.
		assertEquals(0, getInt("gameState.startLevel"));
		key(RIGHT, RIGHT, RIGHT);
		assertEquals(2, getInt("gameState.startLevel"));
		key(LEFT);
		// startLevel 1 is shown as Level 2, so the shown number is one more than the index.
		assertTrue(shown().startsWith("< Level 2 >  Amber Dunes"));
		key(FIRE);
		assertEquals(22, screen());
		key(FIRE);
		waitInPlay();
		// Level index 1 is played, with a fresh game's 3 lives and score 0 in table 0.
		assertEquals(1, getInt("gameState.map.level"));
		assertEquals(3, getInt("gameState.lives"));
		assertEquals(0, getInt("gameState.score"));
		assertEquals(0, getInt("gameState.scoreTable"));
	}

	@Test
	public void winningGoesOnLosingRepeatsTheLastLifeEndsTheGame() throws Exception {
		launchToMenu();
		licensed();
		playMain(11);
		shootNearest(true);
		waitMessage("Chain cleared");
		// Winning level index 11 raises highestLevel to 12, and FIRE plays level index 12.
		assertEquals(12, getInt("gameState.highestLevel"));
		key(FIRE);
		waitInPlay();
		assertEquals(12, getInt("gameState.map.level"));
		// Left alone, the chain escapes and takes one of the three lives; FIRE replays the same
		// level.
		waitMessage("Beads escaped");
		assertEquals(2, getInt("gameState.lives"));
		key(FIRE);
		waitInPlay();
		assertEquals(12, getInt("gameState.map.level"));
		set("gameState.lives", 1);
		waitMessage("Game over");
		key(FIRE);
		// With lives set to 1 the next escape ends the game, and FIRE opens name form 29.
		assertEquals(29, screen());
	}

	@Test
	public void savedGameContinuesWithALifeLessOrIsClearedByNew() throws Exception {
		launchToMenu();
		licensed();
		playMain(0);
		shootNearest(true);
		waitMessage("Chain cleared");
		int score = getInt("gameState.score");
		// Quits from the win message; Play then offers Continue, which resumes level 1 with the
		// score kept and one life fewer.
		key(SOFT_LEFT, DOWN, FIRE);
		assertEquals(1, screen());
		choose("Play");
		assertEquals(11, screen());
		choose("Continue");
		assertEquals(22, screen());
		key(FIRE);
		waitInPlay();
		assertEquals(1, getInt("gameState.map.level"));
		assertEquals(score, getInt("gameState.score"));
		assertEquals(2, getInt("gameState.lives"));
		key(SOFT_LEFT);
		choose("Quit");
		key(DOWN, FIRE);
		assertEquals(1, screen());
		choose("Play");
		choose("New game");
		assertEquals(12, screen());
		key(FIRE);
		assertEquals(14, screen());
		// After New game, Play goes straight to the level chooser 14, so no saved game is left.
		key(SOFT_LEFT);
		choose("Play");
		assertEquals(14, screen());
	}

	@Test
	public void practiceRecordsNoScoreAndEndsAtTheMenu() throws Exception {
		launchToMenu();
		licensed();
		byte[] scores = record(2);
		play("Practice", 0, 2);
		set("gameState.score", 400);
		waitMessage("Game over");
		key(FIRE);
		assertEquals(1, screen());
		// Practice ends at the main menu and leaves the score record 2 as it was.
		assertArrayEquals(scores, record(2));
	}
}
