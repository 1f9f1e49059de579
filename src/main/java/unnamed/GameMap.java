package unnamed;

import com.ixvovio.game.GameMIDletZUMA;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The board of a level: the path of the stage, the chain of beads rolling along it and the
 * shooter in the middle. Each stage's path is a spiral of its own, from the edge of the board to
 * the hole near the middle. Level d of a run has 20 + d beads in 3 to 6 colours, rolling faster
 * as d grows.
 */
public final class GameMap
{
	public GameMap(GameState game1)
	{
		game = game1;
	}

	public final void reset()
	{
		startLevel = 0;
		levelOffset = 0;
		level = 0;
		challenge = false;
		stop();
		chain.clear();
		shooter.reset();
	}

	/**
	 * Stops what is in motion: the bead in flight is gone
	 */
	public final void stop()
	{
		shooter.flying = false;
		busyCount = 0;
	}

	/**
	 * Builds the path of a stage
	 */
	public final void selectRange(int range)
	{
		int shape[] = PATHS[range];
		double turn = shape[0] * Math.PI / 2;
		double run = 0;
		double lastX = 0;
		double lastY = 0;
		pathLength = 0;
		for (double t = 0; t <= turn && pathLength < pathX.length; t += 0.005)
		{
			double a = shape[4] * Math.PI / 2 + shape[3] * t;
			double r = 90 - 56 * t / turn + shape[2] * Math.sin(shape[1] * a);
			double x = CENTER_X + r * Math.cos(a) * 0.9;
			double y = CENTER_Y + r * Math.sin(a);
			run += Math.sqrt((x - lastX) * (x - lastX) + (y - lastY) * (y - lastY));
			if (pathLength == 0 || run >= 2)
			{
				pathX[pathLength] = (int) x;
				pathY[pathLength] = (int) y;
				pathLength++;
				run = 0;
			}
			lastX = x;
			lastY = y;
		}
	}

	/**
	 * Sets a level up
	 * @param newRun true when a game begins: its first level and a score of 0
	 * @param nextLevel true to go on to the level after the one played
	 */
	public final void setup(boolean newRun, boolean nextLevel)
	{
		if (newRun)
		{
			level = game.freePlay ? 0 : startLevel;
			game.score = 0;
		}
		if (nextLevel)
		{
			level++;
		}
		if (!game.freePlay)
		{
			selectRange(level % 12);
		}
		int d = levelOffset + level;
		colors = 3 + Math.min(d / 4, 3);
		speed = 8 + 4 * d;
		chain.count = Math.min(20 + d, 60);
		for (int i = 0; i < chain.count; i++)
		{
			chain.pos[i] = -i * Chain.DIAMETER;
			chain.color[i] = random.nextInt(colors);
		}
		shooter.reset();
		shooter.color = pickColor();
		shooter.nextColor = pickColor();
		busyCount = 0;
		game.continued = true;
		fadeAlpha = 255;
	}

	/**
	 * One step of play: the level fades in, then the shooter turns and fires, the chain rolls on
	 */
	public final void step()
	{
		if (fadeAlpha > 0)
		{
			fadeAlpha = Math.max(0, fadeAlpha - 51);
			game.transitioning = fadeAlpha > 0;
			return;
		}
		if (game.keyLeft != 0)
		{
			shooter.angle = (shooter.angle + 63) & 63;
		}
		if (game.keyRight != 0)
		{
			shooter.angle = (shooter.angle + 1) & 63;
		}
		if (game.keyFire != 0 && !shooter.flying)
		{
			game.keyFire = 0;
			shooter.flying = true;
			busyCount = 1;
			shooter.shotX = CENTER_X * 16;
			shooter.shotY = CENTER_Y * 16;
			shooter.shotColor = shooter.color;
			shooter.angleFired = shooter.angle;
			shooter.color = shooter.nextColor;
			shooter.nextColor = pickColor();
			GameMIDletZUMA.playSoundEffect(0);
		}
		if (chain.count > 0)
		{
			// The chain rolls in fast until its last bead is on the path
			int closed = chain.move(chain.pos[chain.count - 1] < 0 ? 96 : speed);
			if (closed >= 0)
			{
				burst(closed, 2);
			}
		}
		if (shooter.flying)
		{
			fly();
		}
		if (chain.count == 0)
		{
			game.score += challenge ? 100 * (level + 1) : 100;
			game.levelWon();
		}
		else if (chain.pos[0] >= (pathLength - 1) * 32)
		{
			game.chainReachedEnd();
		}
	}

	/**
	 * Moves the bead in flight 8 pixels on; it joins the chain behind the bead it meets
	 */
	private final void fly()
	{
		int x = shooter.shotX += Shooter.cos(shooter.angleFired) / 2;
		int y = shooter.shotY += Shooter.sin(shooter.angleFired) / 2;
		if (x < 0 || y < 0 || x > CENTER_X * 32 || y > CENTER_Y * 32)
		{
			stop();
			return;
		}
		int hit = -1;
		int nearest = Chain.DIAMETER * Chain.DIAMETER;
		for (int i = 0; i < chain.count; i++)
		{
			int p = chain.pos[i] / 32;
			if (p >= 0 && p < pathLength)
			{
				int dx = pathX[p] * 16 - x;
				int dy = pathY[p] * 16 - y;
				if (dx * dx + dy * dy < nearest)
				{
					nearest = dx * dx + dy * dy;
					hit = i;
				}
			}
		}
		if (hit >= 0)
		{
			stop();
			chain.insertBehind(hit, shooter.shotColor);
			burst(hit + 1, 1);
		}
	}

	/**
	 * Bursts the run around a bead: 10 points a bead, times the bonus
	 */
	private final void burst(int index, int bonus)
	{
		int n = chain.burst(index);
		if (n > 0)
		{
			game.score += 10 * n * bonus;
			GameMIDletZUMA.playSoundEffect(1);
		}
	}

	/**
	 * @return a colour that is in the chain
	 */
	private final int pickColor()
	{
		return chain.count > 0 ? chain.color[random.nextInt(chain.count)] : random.nextInt(colors);
	}

	public final void draw(Graphics g, int width, int height)
	{
		g.setColor(shade(0x103020));
		g.fillRect(0, 0, width, height);
		g.setColor(shade(0x508050));
		for (int i = 1; i < pathLength; i++)
		{
			g.drawLine(pathX[i - 1], pathY[i - 1], pathX[i], pathY[i]);
		}
		g.setColor(0);
		g.fillArc(pathX[pathLength - 1] - 7, pathY[pathLength - 1] - 7, 14, 14, 0, 360);
		for (int i = 0; i < chain.count; i++)
		{
			int p = chain.pos[i] / 32;
			if (p >= 0 && p < pathLength)
			{
				drawBead(g, pathX[p], pathY[p], 5, chain.color[i]);
			}
		}
		g.setColor(shade(0x806040));
		g.fillArc(CENTER_X - 9, CENTER_Y - 9, 18, 18, 0, 360);
		drawBead(g, CENTER_X + Shooter.cos(shooter.angle) * 11 / 256, CENTER_Y + Shooter.sin(shooter.angle) * 11 / 256, 5,
				shooter.color);
		drawBead(g, CENTER_X, CENTER_Y, 3, shooter.nextColor);
		if (shooter.flying)
		{
			drawBead(g, shooter.shotX / 16, shooter.shotY / 16, 5, shooter.shotColor);
		}
		g.setColor(shade(0xffffff));
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.drawString(Labels.scoreText + " " + game.score, 2, 0, Graphics.TOP | Graphics.LEFT);
		g.drawString(game.freePlay ? Labels.levelText + " " + (level + 1) : Labels.livesText + " " + game.lives, width - 2,
				0, Graphics.TOP | Graphics.RIGHT);
	}

	private final void drawBead(Graphics g, int x, int y, int radius, int color)
	{
		g.setColor(shade(COLORS[color]));
		g.fillArc(x - radius, y - radius, 2 * radius, 2 * radius, 0, 360);
	}

	/**
	 * @return the colour darkened by the fade
	 */
	private final int shade(int rgb)
	{
		int light = 255 - fadeAlpha;
		return ((((rgb >> 16) & 255) * light / 255) << 16) | ((((rgb >> 8) & 255) * light / 255) << 8)
				| ((rgb & 255) * light / 255);
	}

	/** Each stage's spiral: quarter turns, waves a turn, wave height, direction and first quarter */
	private static final int PATHS[][] = { { 6, 0, 0, 1, 0 }, { 6, 3, 6, -1, 1 }, { 5, 0, 0, -1, 2 }, { 6, 4, 5, 1, 3 },
			{ 7, 0, 0, 1, 1 }, { 6, 2, 7, -1, 0 }, { 5, 5, 4, 1, 2 }, { 7, 3, 5, -1, 3 }, { 6, 6, 4, 1, 0 },
			{ 7, 2, 6, 1, 2 }, { 6, 5, 6, -1, 1 }, { 7, 4, 7, -1, 0 } };

	private static final int COLORS[] = { 0xe03030, 0x30c040, 0x3070f0, 0xf0d020, 0xb040e0, 0x30d0d0 };

	private static final int CENTER_X = 88;

	private static final int CENTER_Y = 100;

	private GameState game;

	private Random random = new Random();

	/** The path, one point every 2 pixels */
	private int pathX[] = new int[600], pathY[] = new int[600];

	private int pathLength;

	private int colors, speed;

	public Chain chain = new Chain();

	public Shooter shooter = new Shooter();

	/** The main game's first level, and the one in play */
	public int startLevel, level;

	/** Added to the level for its difficulty: 7 a level of a stage in free play */
	public int levelOffset;

	public boolean challenge;

	/** 255 when a level is shown, down to 0 as it fades in */
	public int fadeAlpha;

	/** Things in motion, no pausing until 0 */
	public int busyCount;
}
