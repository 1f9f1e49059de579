package unnamed;

import com.ixvovio.game.GameMIDletZUMA;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas and its loop: the loading screen, the splash timer and the game in play. It
 * also keeps the soft keys of the menu screen, which hands its commands on to it: the left one
 * (cancel, back, buy or exit) and the right one (ok), drawn in the strip at the bottom.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	public GameCanvas(GameMIDletZUMA midlet1)
	{
		midlet = midlet1;
		setFullScreenMode(true);
	}

	/**
	 * Links the game, the MIDlet and the menu screen, and starts the loop
	 */
	public final void init(GameState gameState1, GameMIDletZUMA midlet1, MessageCanvas menuScreen)
	{
		gameState = gameState1;
		midlet = midlet1;
		menuScreen.scene = this;
		new Thread(this).start();
	}

	/**
	 * Shows the splash and runs a timer that restarts the game when it ends
	 * @param id the timer: 1, the splash, is the only one
	 * @param delay its length in ms
	 */
	public final void schedule(int id, int delay)
	{
		timeLeft = delay;
		held = false;
		mode = 1;
		GameMIDletZUMA.showDisplayable(this);
	}

	/**
	 * Holds the timer or the game
	 */
	public final void pause()
	{
		held = true;
	}

	/**
	 * Lets the timer go on
	 */
	public final void resume()
	{
		held = false;
	}

	/**
	 * Begins a game: its level is set up once the screen that starts it is done
	 */
	public final void startGame()
	{
		active = true;
		held = true;
		GameMIDletZUMA.display.callSerially(new Runnable()
		{
			public void run()
			{
				midlet.refreshGameScreen();
			}
		});
	}

	/**
	 * Shows the canvas and lets the game run
	 */
	public final void showGame()
	{
		held = false;
		GameMIDletZUMA.showDisplayable(this);
	}

	/**
	 * Lets the game go on, after the pause menu or a message
	 */
	public final void resumeGame()
	{
		held = false;
		mode = 2;
	}

	/**
	 * Ends the game or the timer
	 */
	public final void stop()
	{
		active = false;
		held = false;
		mode = 0;
	}

	public final boolean isGameActive()
	{
		return active;
	}

	/**
	 * The step between two screens: the soft keys of the screen left behind go
	 */
	public final void update()
	{
		leftCommand = null;
		rightCommand = null;
	}

	public final void addCommand(Command command)
	{
		if (command.getCommandType() == Command.OK)
		{
			rightCommand = command;
		}
		else
		{
			leftCommand = command;
		}
		repaint();
	}

	public final void removeCommand(Command command)
	{
		if (leftCommand == command)
		{
			leftCommand = null;
		}
		if (rightCommand == command)
		{
			rightCommand = null;
		}
	}

	/**
	 * Turns a soft key into its command
	 * @return true when the key was a soft key with a command
	 */
	public final boolean onKey(int key, Canvas canvas)
	{
		Command command = key == -6 ? leftCommand : (key == -7 ? rightCommand : null);
		if (command == null)
		{
			return false;
		}
		midlet.commandAction(command, canvas);
		return true;
	}

	public final void keyPressed(int key)
	{
		if (onKey(key, this) || gameState == null)
		{
			return;
		}
		switch (getGameAction(key))
		{
			case LEFT:
				gameState.keyLeft = 1;
				break;
			case RIGHT:
				gameState.keyRight = 1;
				break;
			case FIRE:
				gameState.keyFire = 1;
				break;
			default:
				break;
		}
	}

	public final void keyReleased(int key)
	{
		if (gameState == null)
		{
			return;
		}
		switch (getGameAction(key))
		{
			case LEFT:
				gameState.keyLeft = 0;
				break;
			case RIGHT:
				gameState.keyRight = 0;
				break;
			default:
				break;
		}
	}

	public final void paint(Graphics g)
	{
		if (reloading)
		{
			// The display came back from the licence screen
			reloading = false;
			setFullScreenMode(true);
		}
		int width = getWidth();
		int height = getHeight();
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		if (active && !held)
		{
			gameState.map.draw(g, width, height - 18);
		}
		else if (mode == 1 && splash != null)
		{
			g.drawImage(splash, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
			g.setColor(0xe8e800);
			g.drawString(GameMIDletZUMA.appName, width >> 1, height >> 1, Graphics.HCENTER | Graphics.BOTTOM);
		}
		else if (gameState == null)
		{
			g.setColor(0xe8e800);
			g.drawString(Labels.loadingText, width >> 1, (height >> 1) - 12, Graphics.HCENTER | Graphics.BOTTOM);
			g.drawRect(16, height >> 1, width - 33, 8);
			g.fillRect(16, height >> 1, (width - 32) * GameMIDletZUMA.assetLoader.progress / 100, 8);
		}
		drawScene(g, true);
		painting = false;
	}

	/**
	 * Draws the labels of the soft keys in the strip at the bottom
	 * @param fullScreen false when the screen is framed with a margin
	 */
	public final void drawScene(Graphics g, boolean fullScreen)
	{
		int margin = fullScreen ? 0 : 8;
		int y = getHeight() - margin - 18;
		g.setColor(0x50a0);
		g.fillRect(margin, y, getWidth() - 2 * margin, 18);
		g.setColor(0xe8e800);
		g.setFont(MessageCanvas.font);
		if (leftCommand != null)
		{
			g.drawString(leftCommand.getLabel(), margin + 2, y + 2, Graphics.TOP | Graphics.LEFT);
		}
		if (rightCommand != null)
		{
			g.drawString(rightCommand.getLabel(), getWidth() - margin - 2, y + 2, Graphics.TOP | Graphics.RIGHT);
		}
	}

	/**
	 * The loop: a step every 50 ms for the timer or the game, each frame waiting for its paint
	 */
	public final void run()
	{
		while (midlet.gameCanvas == this)
		{
			long start = System.currentTimeMillis();
			if (pauseRequested)
			{
				// The pause that came while the canvas was closing is taken now
				pauseRequested = false;
				midlet.pendingPause = false;
				pause();
			}
			if (!held && mode == 1 && (timeLeft -= 50) <= 0)
			{
				mode = 0;
				midlet.restartGame();
			}
			else if (!held && mode == 2 && active)
			{
				gameState.step();
			}
			if (isShown() && (mode != 0 || gameState.needsRepaint))
			{
				gameState.needsRepaint = false;
				painting = true;
				repaint();
			}
			try
			{
				while (painting && System.currentTimeMillis() - start < 50)
				{
					Thread.sleep(2);
				}
				Thread.sleep(Math.max(1, 50 - (System.currentTimeMillis() - start)));
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	/** Set while a frame waits for its paint, which clears it */
	public static boolean painting = false;

	/** Set while the canvas winds down: a pause then waits in the MIDlet's pendingPause */
	public static boolean closing = false;

	/** Set by the MIDlet to replay a pause that came while the canvas was closing */
	public static boolean pauseRequested = false;

	/** 0 idle, 1 a scheduled timer running, 2 a game in motion */
	public int mode;

	public Image splash;

	/** Set when the licence screen hands the display back */
	public boolean reloading;

	private GameMIDletZUMA midlet;

	private GameState gameState;

	private Command leftCommand, rightCommand;

	/** Set while a game is on, from its start to its end */
	private boolean active;

	/** Set while the timer or the game is held */
	private boolean held;

	/** ms left on the timer */
	private int timeLeft;
}
