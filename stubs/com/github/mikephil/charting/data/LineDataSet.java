// Stand-in for MPAndroidChart v2 (com.github.PhilJay:MPAndroidChart, not served here): takes what the app hands
// it and draws it plainly (a line through the points, a slice per value); the settings it does not draw are dropped.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet
{
	public LineDataSet(List<Entry> yVals, String label)
	{
		super(yVals, label);
	}

	public void setFillColor(int color)
	{
	}

	public void setFillAlpha(int alpha)
	{
	}

	public void setLineWidth(float width)
	{
	}

	public void setDrawFilled(boolean filled)
	{
	}

	public void setDrawCircles(boolean enabled)
	{
	}
}
