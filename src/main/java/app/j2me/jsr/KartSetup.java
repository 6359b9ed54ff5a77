package app.j2me.jsr;

import unnamed.ByteCodec;
import unnamed.FixedMath;
import unnamed.Indexer;

public final class KartSetup implements Indexer
{

	public final int index;
	public int slot;
	public boolean finished;

	public int rank;

	public int points;

	public KartSetup(int index)
	{
		this.slot = -1;
		this.finished = false;
		this.rank = 0;
		this.points = 0;
		this.index = index;
	}

	public final void reset(int slot, boolean finished, int rank)
	{
		this.points = 0;
		this.slot = slot;
		this.finished = finished;
		this.rank = rank;
	}

	public final synchronized int writeState(byte[] data, int offs)
	{
		data[offs++] = (byte) slot;
		ByteCodec.putBoolean(data, offs++, finished);
		data[offs++] = (byte) rank;
		return offs;
	}

	public final synchronized int readState(byte[] data, int offs)
	{
		slot = data[offs++];
		finished = ByteCodec.getBoolean(data, offs++);
		rank = data[offs++];
		return offs;
	}

	public final int indexOf(Object other)
	{
		return ((KartSetup) other).points - points;
	}

	public final String toString()
	{
		return "Player [index: " + index + ", points: " + points + "]";
	}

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
						candidate = players[i].slot;
						break;

					case 1:
						candidate = players[i].rank;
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
				players[next].slot = value;
				break;

			case 1:
				players[next].rank = value;
				break;
			}
			next++;
		}
	}

	public static void resetAll(KartSetup[] setups, int remaining)
	{
		for (int i = remaining; i < setups.length; i++)
			setups[i].reset(-1, false, -1);
	}

	public static void initPlayers(KartSetup[] setups, int firstIndex, int maxSlot, int maxRank)
	{
		resetAll(setups, firstIndex);
		assignUniqueValues(setups, 0, firstIndex, maxSlot);
		assignUniqueValues(setups, 1, firstIndex, maxRank);
	}

}
