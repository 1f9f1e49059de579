package unnamed;

/**
 * The shooter in the middle of the board: its aim, the bead it holds, the next one, and the bead
 * in flight. Directions are 0 to 63, 0 pointing right and 16 down.
 */
public final class Shooter
{
	public final void reset()
	{
		angle = 48;
		flying = false;
	}

	/**
	 * @return the x step of direction a, 256 for one pixel
	 */
	public static final int cos(int a)
	{
		return (int) (Math.cos(a * Math.PI / 32) * 256);
	}

	/**
	 * @return the y step of direction a, 256 for one pixel
	 */
	public static final int sin(int a)
	{
		return (int) (Math.sin(a * Math.PI / 32) * 256);
	}

	public int angle;

	public int color, nextColor;

	public boolean flying;

	/** The bead in flight, in sixteenths of a pixel, and its direction */
	public int shotX, shotY, shotColor, angleFired;
}
