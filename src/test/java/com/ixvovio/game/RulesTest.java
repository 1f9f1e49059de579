/*
 * Tests the game rules directly on Chain, GameState and Labels, without the phone. chain builds a
 * Chain whose positions run from the lead at index 0 down to the rear; in these tests beads 160
 * apart touch, and a wider gap keeps groups apart for bursts and pushes. The saved-game test feeds
 * saveState output back through loadState, and the texts test loads lang.dat from the test
 * resources.
 */
package com.ixvovio.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

import unnamed.Chain;
import unnamed.GameState;
import unnamed.Labels;

/** The rules the jobs rest on: the chain, the saved game, the texts */
public class RulesTest {

	static Chain chain(int[] colour, int... pos) {
		Chain chain = new Chain();
		chain.count = pos.length;
		System.arraycopy(pos, 0, chain.pos, 0, pos.length);
		System.arraycopy(colour, 0, chain.color, 0, pos.length);
		return chain;
	}

	@Test
	public void onlyThreeOrMoreTouchingBeadsOfOneColourBurst() {
		Chain chain = chain(new int[] { 1, 2, 2, 2, 1 }, 640, 480, 320, 160, 0);
		// burst(2) removes the three touching colour-2 beads and returns 3; the two left keep
		// their places, 640 and 0, so they do not touch and burst(0) finds nothing.
		assertEquals(3, chain.burst(2));
		assertEquals(2, chain.count);
		assertArrayEquals(new int[] { 640, 0 }, new int[] { chain.pos[0], chain.pos[1] });
		assertEquals(0, chain.burst(0));
		Chain gap = chain(new int[] { 2, 2, 2 }, 500, 160, 0);
		// Bead 0 is 340 ahead of bead 1, so only two touch and nothing bursts.
		assertEquals(0, gap.burst(1));
		assertEquals(3, gap.count);
	}

	@Test
	public void rearPushesTheBeadsItTouchesAndReportsAClosingGap() {
		Chain chain = chain(new int[] { 0, 1, 2 }, 500, 160, 0);
		// move(100) advances the rear to 100; bead 1 touches it and is pushed to 260, while bead 0
		// at 500 stands apart and stays; -1 reports no gap closed.
		assertEquals(-1, chain.move(100));
		assertArrayEquals(new int[] { 500, 260, 100 }, new int[] { chain.pos[0], chain.pos[1], chain.pos[2] });
		// The second move puts the rear at 200 and bead 1 at 360, 140 behind bead 0, so bead 0 is
		// pushed to 520 and 1 is reported.
		assertEquals(1, chain.move(100));
		assertEquals(520, chain.pos[0]);
	}

	@Test
	public void insertedBeadPushesOnlyTheTouchingBeadsAhead() {
		Chain chain = chain(new int[] { 0, 1, 2, 3 }, 800, 320, 160, 0);
		// The colour-4 bead goes in behind index 2 at 160; beads 1 and 2 move up 160 to 480 and
		// 320, bead 0 at 800 was not touching and stays, and the rear stays at 0.
		chain.insertBehind(2, 4);
		assertEquals(5, chain.count);
		assertArrayEquals(new int[] { 800, 480, 320, 160, 0 }, java.util.Arrays.copyOf(chain.pos, 5));
		assertArrayEquals(new int[] { 0, 1, 2, 4, 3 }, java.util.Arrays.copyOf(chain.color, 5));
	}

	static DataInputStream stream(byte[] bytes) {
		return new DataInputStream(new ByteArrayInputStream(bytes));
	}

	@Test
	public void savedGameIsPeekedResumedOrCleared() {
		GameState game = new GameState(null);
		game.highestLevel = 5;
		game.map.level = 4;
		game.score = 90;
		game.lives = 2;
		byte[] saved = game.saveState(false, false);
		GameState next = new GameState(null);
		// Loading with false reads highestLevel only and leaves score at 0; with true it resumes
		// level, score and lives.
		assertTrue(next.loadState(stream(saved), false));
		assertEquals(5, next.highestLevel);
		assertEquals(0, next.score);
		assertTrue(next.loadState(stream(saved), true));
		assertEquals(4, next.map.level);
		assertEquals(90, next.score);
		assertEquals(2, next.lives);
		// A save made with its first flag true holds no game to resume, so loading returns false
		// and next keeps highestLevel 5.
		assertFalse(next.loadState(stream(game.saveState(true, false)), true));
		assertEquals(5, next.highestLevel);
		// Eighty zero bytes are not taken as a save: loading fails and highestLevel goes to 0.
		assertFalse(next.loadState(stream(new byte[80]), false));
		assertEquals(0, next.highestLevel);
		assertFalse(next.loadState(null, false));
	}

	@Test
	public void textsAreReadByIdWithTheirLineBreaks() throws Exception {
		Labels.load(new DataInputStream(getClass().getResourceAsStream("/lang.dat")));
		assertEquals("No", Labels.confirmQuitItems[0]);
		assertEquals("Challenge", Labels.getText(2));
		assertEquals(13, Labels.rangeItems.length);
		assertEquals(Labels.helpTopics.length, Labels.helpTexts.length);
		assertTrue(Labels.creditsText.startsWith("Bead Serpent\n\n"));
	}
}
