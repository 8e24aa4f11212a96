// Stand-in for MPAndroidChart v2 (com.github.PhilJay:MPAndroidChart, not served here): keeps what the
// app hands it so it can be read back; the charting itself is not rebuilt.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet
{
	private int fillColor;
	private int fillAlpha = 85;
	private float lineWidth = 1f;
	private boolean drawFilled;
	private boolean drawCircles = true;

	public LineDataSet(List<Entry> yVals, String label)
	{
		super(yVals, label);
	}

	public void setFillColor(int color)
	{
		fillColor = color;
	}

	public void setFillAlpha(int alpha)
	{
		fillAlpha = alpha;
	}

	public void setLineWidth(float width)
	{
		lineWidth = width;
	}

	public void setDrawFilled(boolean filled)
	{
		drawFilled = filled;
	}

	public void setDrawCircles(boolean enabled)
	{
		drawCircles = enabled;
	}
}
