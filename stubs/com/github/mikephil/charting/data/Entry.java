// Stand-in for MPAndroidChart v2 (com.github.PhilJay:MPAndroidChart, not served here): takes what the app hands
// it and draws it plainly (a line through the points, a slice per value); the settings it does not draw are dropped.
package com.github.mikephil.charting.data;

/** One value; the entries are drawn in their order. */
public class Entry
{
	private final float val;

	public Entry(float val, int xIndex)
	{
		this.val = val;
	}

	public float getVal()
	{
		return val;
	}
}
