/*
 * Holds one racer's kart, control flag, grid slot and points, and packs the first three into three
 * bytes. initPlayers resets every setup from firstIndex on, then gives each a random kart and grid
 * slot that no earlier entry in the array holds. compareTo orders by descending points.
 */
package app.j2me.jsr;

import unnamed.ByteCodec;
import unnamed.FixedMath;
import unnamed.Indexer;

public final class KartSetup implements Indexer
{

	public final int index;
	public int kart;
	public boolean playerControlled;

	public int grid;

	public int points;

	public KartSetup(int index)
	{
		this.kart = -1;
		this.playerControlled = false;
		this.grid = 0;
		this.points = 0;
		this.index = index;
	}

	public final void reset(int kart, boolean playerControlled, int grid)
	{
		this.points = 0;
		this.kart = kart;
		this.playerControlled = playerControlled;
		this.grid = grid;
	}

	/**
	 * Writes three bytes from offs and returns the next free offset; kart and grid are cut to one
	 * byte, so -1 reads back as -1 but 200 reads back as -56.
	 */
	public final synchronized int writeState(byte[] data, int offs)
	{
		data[offs++] = (byte) kart;
		ByteCodec.putBoolean(data, offs++, playerControlled);
		data[offs++] = (byte) grid;
		return offs;
	}

	public final synchronized int readState(byte[] data, int offs)
	{
		kart = data[offs++];
		playerControlled = ByteCodec.getBoolean(data, offs++);
		grid = data[offs++];
		return offs;
	}

	public final int compareTo(Object other)
	{
		// Higher points sort first: a setup with 5 points against one with 3 gives 3 - 5 = -2.
		return ((KartSetup) other).points - points;
	}

	public final String toString()
	{
		return "Player [index: " + index + ", points: " + points + "]";
	}

	/**
	 * Redraws FixedMath.randomScaled(maxValue) until it differs from every entry before next,
	 * including the untouched ones below firstIndex; if the distinct values run out, the loop
	 * never ends.
	 */
	private static void assignUniqueValues(KartSetup[] players, int field, int firstIndex, int maxValue)
	{
		int next = firstIndex;
		for (; next < players.length;)
		{
			int value = 0;
			boolean unique;
			for (unique = true; unique;)
			{
				value = FixedMath.randomScaled(maxValue);
				unique = false;
				for (int i = 0; i < next; i++)
				{
					int candidate;
					switch (field)
					{
					case 0:
						candidate = players[i].kart;
						break;

					case 1:
						candidate = players[i].grid;
						break;

					default:
						return;
					}
					if (candidate == value)
					{
						unique = true;
						break;
					}
				}
			}
			switch (field)
			{
			case 0:
				players[next].kart = value;
				break;

			case 1:
				players[next].grid = value;
				break;
			}
			next++;
		}
	}

	public static void resetAll(KartSetup[] setups, int firstIndex)
	{
		for (int i = firstIndex; i < setups.length; i++)
			setups[i].reset(-1, false, -1);
	}

	public static void initPlayers(KartSetup[] setups, int firstIndex, int maxKart, int maxGrid)
	{
		resetAll(setups, firstIndex);
		assignUniqueValues(setups, 0, firstIndex, maxKart);
		assignUniqueValues(setups, 1, firstIndex, maxGrid);
	}

}
