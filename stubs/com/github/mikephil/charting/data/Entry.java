// Stand-in for MPAndroidChart v2 (com.github.PhilJay:MPAndroidChart, not served here): keeps what the
// app hands it so it can be read back; the charting itself is not rebuilt.
package com.github.mikephil.charting.data;

/** One value at an index on the x axis. */
public class Entry
{
	private final float val;
	private final int xIndex;

	public Entry(float val, int xIndex)
	{
		this.val = val;
		this.xIndex = xIndex;
	}

	public float getVal()
	{
		return val;
	}

	public int getXIndex()
	{
		return xIndex;
	}
}
