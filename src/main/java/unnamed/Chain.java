package unnamed;

/**
 * The beads on a path, lead first. Positions are in sixteenths of a pixel along the path; the
 * rearmost bead pushes the touching beads ahead of it, beads past a gap wait for it.
 */
public final class Chain
{
	public final void clear()
	{
		count = 0;
	}

	/**
	 * Adds a bead behind the one at index, where that one stood, and pushes the beads ahead
	 */
	public final void insertBehind(int index, int bead)
	{
		if (count == pos.length)
		{
			return;
		}
		for (int i = count; i > index + 1; i--)
		{
			pos[i] = pos[i - 1];
			color[i] = color[i - 1];
		}
		pos[index + 1] = pos[index];
		color[index + 1] = bead;
		count++;
		for (int i = index; i >= 0 && pos[i] - pos[i + 1] < DIAMETER; i--)
		{
			pos[i] = pos[i + 1] + DIAMETER;
		}
	}

	/**
	 * Moves the rearmost bead on, pushing the beads it touches
	 * @return the index of the first bead behind a gap that closed, -1 when none did
	 */
	public final int move(int speed)
	{
		int closed = -1;
		int old = pos[count - 1];
		pos[count - 1] += speed;
		for (int i = count - 2; i >= 0 && pos[i] - pos[i + 1] < DIAMETER; i--)
		{
			if (pos[i] - old > DIAMETER)
			{
				closed = i + 1;
			}
			old = pos[i];
			pos[i] = pos[i + 1] + DIAMETER;
		}
		return closed;
	}

	/**
	 * Removes the run of touching beads of one colour around index when it holds three or more
	 * @return the number of beads removed
	 */
	public final int burst(int index)
	{
		int first = index;
		int last = index;
		while (first > 0 && color[first - 1] == color[index] && pos[first - 1] - pos[first] <= DIAMETER)
		{
			first--;
		}
		while (last < count - 1 && color[last + 1] == color[index] && pos[last] - pos[last + 1] <= DIAMETER)
		{
			last++;
		}
		int n = last - first + 1;
		if (n < 3)
		{
			return 0;
		}
		for (int i = first; i + n < count; i++)
		{
			pos[i] = pos[i + n];
			color[i] = color[i + n];
		}
		count -= n;
		return n;
	}

	/** A bead's width along the path */
	public static final int DIAMETER = 10 * 16;

	public int count;

	public int pos[] = new int[128];

	public int color[] = new int[128];
}
