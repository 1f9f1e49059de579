package unnamed;

import com.ixvovio.game.GameMIDletZUMA;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The game in play: its mode, score, lives and levels, the saved game of record 4, and the
 * record store helpers. States: 12 starting, 2 playing, 11 a message between levels (Back leads
 * to the quit prompt), 5 the game over message.
 */
public final class GameState
{
	public GameState(GameMIDletZUMA midlet1)
	{
		midlet = midlet1;
		map = new GameMap(this);
	}

	public final void setCanvas(GameCanvas canvas1)
	{
		canvas = canvas1;
	}

	public final void setState(int s)
	{
		state = s;
	}

	/**
	 * One step of the game loop
	 */
	public final void step()
	{
		if (state == 12)
		{
			setState(2);
		}
		if (state == 2)
		{
			map.step();
		}
	}

	/**
	 * @return the text of the start level screen
	 */
	public final String getStartLevelText()
	{
		return "< " + Labels.levelText + " " + (startLevel + 1) + " >\n\n" + Labels.rangeItems[startLevel] + "\n\n"
				+ Labels.startLevelHint;
	}

	/**
	 * The map cleared its chain
	 */
	public final void levelWon()
	{
		// The level is done: going on leads to the next one
		continued = false;
		if (!freePlay)
		{
			highestLevel = Math.max(highestLevel, map.level + 1);
			writeRecord(SAVE_PATH, 4, saveState(false, false));
		}
		GameMIDletZUMA.playSoundEffect(2);
		showMessage(11, Labels.levelWonText + " " + score, Labels.levelWonTitle);
	}

	/**
	 * The chain reached the end of its path: a life goes, or the game
	 */
	public final void chainReachedEnd()
	{
		if (!freePlay && --lives > 0)
		{
			writeRecord(SAVE_PATH, 4, saveState(false, false));
			GameMIDletZUMA.playSoundEffect(3);
			showMessage(11, Labels.lifeLostText + " " + lives, Labels.lifeLostTitle);
			return;
		}
		if (!freePlay)
		{
			resetProgress();
		}
		GameMIDletZUMA.playSoundEffect(4);
		showMessage(5, Labels.gameOverText + " " + score, Labels.gameOverTitle);
	}

	/**
	 * Shows a game message. No game is in motion while it is up, so a pause of the phone leaves it.
	 * It is shown from the thread that handles the keys, so that its OK comes after it.
	 */
	private final void showMessage(int messageState, final String text, final String title)
	{
		setState(messageState);
		canvas.mode = 0;
		GameMIDletZUMA.display.callSerially(new Runnable()
		{
			public void run()
			{
				midlet.showScreenWithTexts(44, text, true, title);
			}
		});
	}

	/**
	 * After OK on a game message: the next level, or the end of the game
	 * @param unused not used, the state tells what comes next
	 * @return 24 for the MIDlet to show, or the screen shown here
	 */
	public final int nextScreenAfterMessage(int unused)
	{
		if (state == 11)
		{
			// A level that was won is followed by the next, a lost life plays the level again
			map.setup(false, !continued);
			setState(2);
			return 24;
		}
		canvas.stop();
		int next = 1;
		if (recordScores)
		{
			viewedTable = scoreTable;
			next = midlet.beatsLowestScore(score, scoreTable) ? 29 : 30;
		}
		midlet.navigateTo(next);
		return next;
	}

	/**
	 * Clears the saved game, so that there is nothing to continue
	 */
	public final void resetProgress()
	{
		writeRecord(SAVE_PATH, 4, saveState(true, false));
	}

	/**
	 * Reads the saved game of record 4
	 * @param dis the record, null when there is none
	 * @param continueGame whether the saved game is taken up to go on with it
	 * @return whether there is a saved game
	 */
	public final boolean loadState(DataInputStream dis, boolean continueGame)
	{
		boolean saved = false;
		try
		{
			saved = dis.readBoolean();
			highestLevel = dis.readInt();
			int level = dis.readInt();
			int savedScore = dis.readInt();
			int savedLives = dis.readInt();
			boolean savedContinued = dis.readBoolean();
			dis.close();
			if (continueGame && saved)
			{
				map.level = level;
				score = savedScore;
				lives = savedLives;
				continued = savedContinued;
			}
		}
		catch (Exception e)
		{
		}
		return saved;
	}

	/**
	 * @param clear true for a record with no game to continue
	 * @param continueGame not used, the record holds the game in play either way
	 * @return the bytes of record 4
	 */
	public final byte[] saveState(boolean clear, boolean continueGame)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bytes);
		try
		{
			dos.writeBoolean(!clear);
			dos.writeInt(highestLevel);
			dos.writeInt(map.level);
			dos.writeInt(score);
			dos.writeInt(lives);
			dos.writeBoolean(continued);
			dos.close();
		}
		catch (Exception e)
		{
		}
		return bytes.toByteArray();
	}

	/**
	 * @return a stream on the record, null when it is missing or empty
	 */
	public static final DataInputStream openRecord(String name, int id)
	{
		byte data[] = readRecord(name, id);
		return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
	}

	/**
	 * @return the bytes of the record, null when it is missing or empty
	 */
	public static final byte[] readRecord(String name, int id)
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore(name, false);
			return store.getRecord(id);
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			close(store);
		}
	}

	/**
	 * Writes a record, adding empty records before it while the store has fewer
	 * @return whether it was written
	 */
	public static final boolean writeRecord(String name, int id, byte data[])
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore(name, true);
			while (store.getNextRecordID() <= id)
			{
				store.addRecord(null, 0, 0);
			}
			store.setRecord(id, data, 0, data.length);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			close(store);
		}
	}

	public static final void deleteStore(String name)
	{
		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * @return the bytes the store can still take, 0 when it can't be opened
	 */
	public static final int availableSize(String name)
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore(name, true);
			return store.getSizeAvailable();
		}
		catch (Exception e)
		{
			return 0;
		}
		finally
		{
			close(store);
		}
	}

	private static final void close(RecordStore store)
	{
		try
		{
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	private static final String SAVE_PATH = "s.dat";

	private GameMIDletZUMA midlet;

	private GameCanvas canvas;

	public GameMap map;

	/** Held keys, set by the game canvas */
	public int keyLeft, keyRight, keyFire;

	public boolean recordScores, freePlay, challenge;

	/** Set while the level fades in */
	public boolean transitioning;

	/** Set when a screen was shown, the game canvas then paints once more */
	public boolean needsRepaint;

	/** Set while the level in play is not won, so that going on plays it again */
	public boolean continued;

	public int scoreTable, viewedTable, score, startLevel, highestLevel, lives, range, levelInRange, state;
}
