package unnamed;

import com.ixvovio.game.GameMIDletZUMA;

import javax.microedition.media.Manager;

/**
 * Plays the game's sounds: short tunes of tones, each note through Manager.playTone, on a thread
 * of their own. Ids: 0 a shot, 1 a burst, 2 a level cleared, 3 a life lost, 4 game over, 32 the
 * sound switched on. The tunes need no files: the loader it is given is not used.
 */
public final class SoundPlayer implements Runnable
{
	public SoundPlayer(GameMIDletZUMA midlet, AssetLoader assetLoader)
	{
		enabled = GameMIDletZUMA.soundOn[0];
	}

	/**
	 * Plays a tune, stopping the one playing
	 * @param repeats how often it plays again after the first time
	 */
	public final void play(int id, int repeats)
	{
		if (!enabled)
		{
			return;
		}
		tune = id == 32 ? SOUND_ON : TUNES[id];
		playing = id;
		this.repeats = repeats;
		serial++;
		new Thread(this).start();
	}

	/**
	 * Stops the tune at its next note
	 */
	public final void stop()
	{
		serial++;
		playing = -1;
	}

	public final void run()
	{
		int mine = serial;
		int notes[] = tune;
		for (int n = 0; n <= repeats; n++)
		{
			for (int i = 0; i < notes.length && mine == serial; i++)
			{
				try
				{
					Manager.playTone(notes[i], 90, 80);
					Thread.sleep(90);
				}
				catch (Exception e)
				{
				}
			}
		}
		if (mine == serial)
		{
			playing = -1;
		}
	}

	private static final int TUNES[][] = { { 79 }, { 72, 76, 79 }, { 67, 72, 76, 79, 84 }, { 67, 64, 60 },
			{ 72, 67, 64, 60, 55 } };

	private static final int SOUND_ON[] = { 60, 64, 67, 72 };

	/** Set from the sound setting: no tune plays while it is clear */
	public boolean enabled;

	/** The id of the tune playing, -1 for none */
	public int playing = -1;

	private int tune[];

	private int repeats;

	/** Counts plays and stops: a tune goes on while its count is the last */
	private int serial;
}
