package unnamed;

import com.ixvovio.game.GameMIDletZUMA;

import javax.microedition.lcdui.Image;

/**
 * Checks what the game needs and loads its images on a thread of its own, while the game canvas
 * shows the progress, then hands the result to the MIDlet: 0 ready, 1 no licence URL in the JAD,
 * 3 the save store was not written, 4 less than 5 KB left for it, 2 an image missing.
 */
public final class AssetLoader implements Runnable
{
	public AssetLoader(GameMIDletZUMA midlet1, GameCanvas canvas1)
	{
		midlet = midlet1;
		canvas = canvas1;
	}

	/**
	 * Shows the loading screen and starts loading. The screen is closing until loading ends.
	 */
	public final void start()
	{
		GameCanvas.closing = true;
		GameMIDletZUMA.showDisplayable(canvas);
		new Thread(this).start();
	}

	public final void run()
	{
		int result = 0;
		int count = 0;
		if (GameMIDletZUMA.gameUrl == null)
		{
			result = 1;
		}
		showProgress(25);
		if (result == 0)
		{
			byte header[] = GameState.readRecord("s.dat", 1);
			if (header == null || header.length != 4)
			{
				result = 3;
			}
			else if (GameState.availableSize("s.dat") < 5 * 1024)
			{
				result = 4;
			}
			showProgress(50);
		}
		for (int i = 1; result == 0 && i < FILES.length; i++)
		{
			try
			{
				images[i] = Image.createImage(FILES[i]);
				count++;
			}
			catch (Exception e)
			{
				result = 2;
			}
			showProgress(50 + 50 * i / (FILES.length - 1));
		}
		GameCanvas.closing = false;
		midlet.onLoadResult(result, String.valueOf(count));
	}

	/**
	 * Shows the loading screen at that progress for one frame
	 */
	private final void showProgress(int percent)
	{
		progress = percent;
		canvas.repaint();
		try
		{
			Thread.sleep(50);
		}
		catch (InterruptedException e)
		{
		}
	}

	/**
	 * @return the image of that id, null once its group has been let go
	 */
	public final Image getImage(int id)
	{
		return images[id];
	}

	/**
	 * Stage 1 keeps the images of a group in use, a later stage lets them go. Group 1 is the splash.
	 */
	public final void setStage(int group, int stage)
	{
		if (stage > 1)
		{
			images[group] = null;
		}
	}

	/** The images by id */
	private static final String FILES[] = { null, "/splash.png" };

	private Image images[] = new Image[FILES.length];

	private GameMIDletZUMA midlet;

	private GameCanvas canvas;

	/** How far loading has come, in percent */
	public int progress;
}
