/*
 * Runs a licence check as a state machine on a worker thread, shown on a singleton canvas.
 * startWithMode shows the canvas, remembers the previous screen and starts a thread. Once
 * showNotify has run, that thread calls step and repaints every 50 ms. step moves through connect
 * (1), check (3), rent (6) and three waiting modes (4, 5, 7). The waiting modes react to one-shot
 * flags that commandAction sets from the RETRY, YES and QUIT commands. Success ends in mode 2,
 * which calls stop to restore the previous screen and navigates the game onward; the wrapped
 * message in lines is centred by paint.
 */
package unnamed;

import com.ixvovio.game.GameMIDletZUMA;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class LicenseCanvas extends Canvas implements Runnable, CommandListener
{
	public LicenseCanvas()
	{
		serverMessage = null;
		startingText = "Starting game...";
		failureText = "Problem starting game";
		unlicensedText = "Unable to get license";
		connectingText = "Connecting...";
		retry = false;
		quitRequested = false;
		// -99 marks that no connect, check or rent result has been stored yet.
		responseCode = -99;
		mode = 0;
		mode = 0;
		// getWidth is already valid here, so the text is wrapped to the canvas width at
		// construction.
		setMessage("Loading...");
	}

	public final void paint(Graphics g)
	{
		int i = 0;

		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0x50a0);
		g.fillRect(0, 0, getWidth(), Font.getDefaultFont().getHeight());
		g.setColor(0xe8e800);
		g.drawString(GameMIDletZUMA.appName, getWidth() >> 1, 0, 17);
		if (lines != null)
		{
			// Centres the block vertically: with height 320 and four 20 px lines, drawing starts
			// at (320 - 80) / 2 = 120; anchor 17 is HCENTER | TOP.
			i = (getHeight() - (lines.length * Font.getDefaultFont().getHeight())) / 2;
			for (int j = 0; j < lines.length; j++)
			{
				g.drawString(lines[j], getWidth() / 2, i + (j * Font.getDefaultFont().getHeight()), 17);
			}

		}
	}

	public final void setMessage(String s)
	{
		lines = MessageCanvas.wrapText(s, getWidth(), Font.getDefaultFont());
	}

	/**
	 * Each call makes at most one transition, and connect, check and rent block the worker thread
	 * while they run. Waiting modes return without change until a command flag arrives.
	 */
	public final void step() throws Exception
	{
		System.out.println((new StringBuffer()).append("LiState: ").append(mode).toString());
		switch (mode)
		{
			case 0:
				setMessage("...");
				mode = 1;
				return;

			case 1:
				setMessage(connectingText);
				// A non-negative forcedCode replaces the server result, so the flow can be driven
				// without a connection.
				if (forcedCode < 0)
				{
					System.out.println((new StringBuffer()).append("connecting: ").append(GameMIDletZUMA.dataStore).toString());
					responseCode = GameMIDletZUMA.dataStore.connect();
				}
				else
				{
					responseCode = forcedCode;
					System.out.println((new StringBuffer()).append("forcing: ").append(forcedCode).toString());
				}
				if (responseCode == 200)
				{
					setMessage(startingText);
					System.out.println("1");
					mode = 2;
					return;
				}
				// Code 5 leaves this canvas entirely: stop restores the previous screen before
				// navigating to 199.
				if (responseCode == 5)
				{
					System.out.println("invalid");
					serverMessage = GameMIDletZUMA.dataStore.message;
					setMessage(connectingText);
					stop();
					GameMIDletZUMA.instance.navigateTo(199);
					return;
				}
				// Any other code offers RETRY/QUIT; mode 4 then loops back to mode 0 on retry.
				addCommand(retryCommand);
				addCommand(quitCommand);
				setCommandListener(this);
				serverMessage = GameMIDletZUMA.dataStore.message;
				if (serverMessage != null)
				{
					setMessage((new StringBuffer()).append(failureText).append("\n\n").append(serverMessage).toString());
					serverMessage = null;
				}
				else
				{
					setMessage(failureText);
				}
				mode = 4;
				return;

			case 2:
				// Removing commands that were never added is harmless, so every button is cleared
				// whichever path led here.
				removeCommand(retryCommand);
				removeCommand(yesCommand);
				removeCommand(quitCommand);
				mode = 0;
				GameMIDletZUMA.trialExpired = true;
				stop();
				GameMIDletZUMA.instance.navigateTo(1);
				return;

			case 4: // '\004'
				// The flags are copied and then cleared in the same tick, so one key press is
				// acted on only once.
				if (confirmed)
				{
					retry = true;
				}
				if (quitPressed)
				{
					quitRequested = true;
				}
				quitPressed = false;
				confirmed = false;
				if (quitRequested)
				{
					quitRequested = false;
					retry = false;
					// Without a midlet instance the canvas stays in mode 4 and keeps polling.
					if (GameMIDletZUMA.instance != null)
					{
						running = false;
						GameMIDletZUMA.instance.notifyDestroyed();
					}
					return;
				}
				if (retry)
				{
					removeCommand(retryCommand);
					removeCommand(yesCommand);
					removeCommand(quitCommand);
					quitRequested = false;
					retry = false;
					setMessage(connectingText);
					mode = 0;
					return;
				}
				break;

			case 3: // '\003'
				responseCode = GameMIDletZUMA.dataStore.check(GameMIDletZUMA.gameUrl);
				// 600 means a licence must be rented first, so the next tick goes to mode 6
				// instead of failing.
				if (responseCode == 600)
				{
					mode = 6;
					setMessage(connectingText);
					return;
				}
				if (responseCode == 200)
				{
					setMessage(startingText);
					mode = 2;
					return;
				}
				addCommand(retryCommand);
				addCommand(quitCommand);
				setCommandListener(this);
				serverMessage = GameMIDletZUMA.dataStore.message;
				if (serverMessage != null)
				{
					setMessage((new StringBuffer()).append(unlicensedText).append("\n").append(serverMessage).toString());
					serverMessage = null;
				}
				else
				{
					setMessage(unlicensedText);
				}
				mode = 5;
				return;

			case 5: // '\005'
				if (confirmed)
				{
					retry = true;
				}
				if (quitPressed)
				{
					quitRequested = true;
				}
				quitPressed = false;
				confirmed = false;
				if (quitRequested)
				{
					quitRequested = false;
					retry = false;
					if (GameMIDletZUMA.instance != null)
					{
						running = false;
						GameMIDletZUMA.instance.notifyDestroyed();
					}
					return;
				}
				if (retry)
				{
					removeCommand(retryCommand);
					removeCommand(yesCommand);
					removeCommand(quitCommand);
					retry = false;
					quitRequested = false;
					// Retrying an unlicensed result goes straight back to renting, not to
					// checking.
					mode = 6;
					setMessage(connectingText);
					return;
				}
				break;

			case 6: // '\006'
				System.out.println((new StringBuffer()).append("renting: ").append(GameMIDletZUMA.gameUrl).toString());
				responseCode = GameMIDletZUMA.dataStore.rent(GameMIDletZUMA.gameUrl);
				if (responseCode != 200)
				{
					addCommand(retryCommand);
					addCommand(quitCommand);
					setCommandListener(this);
					serverMessage = GameMIDletZUMA.dataStore.message;
					if (serverMessage != null)
					{
						setMessage((new StringBuffer()).append(unlicensedText).append("\n").append(serverMessage).toString());
						serverMessage = null;
					}
					else
					{
						setMessage(unlicensedText);
					}
					mode = 5;
					return;
				}
				// A successful rent still needs YES to confirm the charge shown from the server
				// message.
				addCommand(yesCommand);
				addCommand(quitCommand);
				setCommandListener(this);
				serverMessage = GameMIDletZUMA.dataStore.message;
				if (serverMessage != null)
				{
					setMessage((new StringBuffer()).append("You are about to be charged:\n").append(serverMessage).append("\n\nActivate game?").toString());
				}
				else
				{
					setMessage("Activate game?");
				}
				mode = 7;
				return;

			case 7: // '\007'
				if (confirmed)
				{
					retry = true;
				}
				if (quitPressed)
				{
					quitRequested = true;
				}
				quitPressed = false;
				confirmed = false;
				if (quitRequested)
				{
					quitRequested = false;
					retry = false;
					if (GameMIDletZUMA.instance != null)
					{
						running = false;
						GameMIDletZUMA.instance.notifyDestroyed();
					}
					return;
				}
				if (retry)
				{
					removeCommand(retryCommand);
					removeCommand(yesCommand);
					removeCommand(quitCommand);
					quitRequested = false;
					retry = false;
					// YES reuses the retry flag and returns to mode 3, which checks the licence
					// again before starting.
					mode = 3;
					setMessage(connectingText);
					return;
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Runs on the UI thread and only sets static flags; step reads and clears them on the worker
	 * thread.
	 */
	public final void commandAction(Command command, Displayable d)
	{
		if (command == retryCommand || command == yesCommand)
		{
			confirmed = true;
		}
		if (command == quitCommand)
		{
			quitPressed = true;
		}
	}

	public static final int getState()
	{
		return state;
	}

	public static final LicenseCanvas getInstance()
	{
		if (instance == null)
		{
			instance = new LicenseCanvas();
		}
		return instance;
	}

	public static final void setGame(GameMIDletZUMA g)
	{
		game = g;
	}

	public static final void start(MIDlet midlet1)
	{
		startWithMode(midlet1, (byte) 0);
	}

	/**
	 * Only one worker thread is started; if one already exists, calling again just resets the mode
	 * and shows the canvas. visible is cleared so step waits until the canvas is actually shown.
	 */
	public static final void startWithMode(MIDlet midlet1, byte m)
	{
		if (game != null)
		{
			game.onAssetLoaded(0);
		}
		state = 2;
		midlet = midlet1;
		if (instance == null)
		{
			getInstance();
		}
		instance.visible = false;
		instance.mode = m;
		// Saved so stop can return to whatever was on screen before.
		previous = Display.getDisplay(midlet).getCurrent();
		Display.getDisplay(midlet).setCurrent(instance);
		if (worker == null)
		{
			worker = new Thread(instance);
			worker.start();
		}
	}

	public final void showNotify()
	{
		visible = true;
	}

	/**
	 * Can be called from step on the worker itself; clearing running ends the loop after the
	 * current iteration. Clearing worker lets a later startWithMode start a fresh thread, while
	 * the onAssetLoaded(1) callback fires on every call.
	 */
	public static final void stop()
	{
		if (instance == null)
		{
			getInstance();
		}
		if (worker != null)
		{
			running = false;
			worker = null;
			Runtime.getRuntime().gc();
			state = 3;
			if (game != null)
			{
				game.onAssetLoaded(3);
			}
			if (previous != null && midlet != null)
			{
				Display.getDisplay(midlet).setCurrent(previous);
			}
		}
		if (game != null)
		{
			game.onAssetLoaded(1);
		}
	}

	public final void run()
	{
		if (game != null)
		{
			game.onAssetLoaded(2);
		}
		running = true;
		while (running)
		{
			try
			{
				System.out.println((new StringBuffer()).append("isvisible: ").append(visible).toString());
				if (visible)
				{
					// Re-tested because stop may have run since the loop condition was checked.
					if (running)
					{
						System.out.println("tick");
						step();
					}
					repaint();
					serviceRepaints();
				}
			}
			catch (Exception ex)
			{
				if (GameMIDletZUMA.instance != null)
				{
					GameMIDletZUMA.instance.notifyDestroyed();
				}
			}
			try
			{
				Thread.sleep(50L);
			}
			catch (Exception ex)
			{
			}
		}
		System.out.println("stopped");
	}

	public String serverMessage;

	public String startingText;

	public String failureText;

	public String unlicensedText;

	public String connectingText;

	public boolean retry;

	public boolean quitRequested;

	public int responseCode;

	/**
	 * Current state for step; values 0 to 7 are the cases handled there, and any other value does
	 * nothing.
	 */
	public byte mode;

	/**
	 * Types 4 and 2 are Command.OK and Command.BACK.
	 */
	public static final Command retryCommand = new Command("RETRY", 4, 1);

	public static final Command yesCommand = new Command("YES", 4, 1);

	public static final Command quitCommand = new Command("QUIT", 2, 2);

	public static String lines[] = null;

	/**
	 * -1 means contact the server; see step mode 1.
	 */
	public static int forcedCode = -1;

	public static boolean confirmed = false;

	public static boolean quitPressed = false;

	/**
	 * 1 before start, 2 once started, 3 after stop has stopped a running worker.
	 */
	public static int state = 1;

	public static boolean running = false;

	public static LicenseCanvas instance = null;

	public static Thread worker = null;

	public static Displayable previous = null;

	public static MIDlet midlet = null;

	public static GameMIDletZUMA game = null;

	public boolean visible;
}
