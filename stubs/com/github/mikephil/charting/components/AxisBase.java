// Stand-in for MPAndroidChart v2 (com.github.PhilJay:MPAndroidChart, not served here): keeps what the
// app hands it so it can be read back; the charting itself is not rebuilt.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class AxisBase extends ComponentBase
{
	private boolean drawGridLines = true;
	private boolean drawAxisLine = true;
	private int axisLineColor = Color.GRAY;

	public void setDrawGridLines(boolean enabled)
	{
		drawGridLines = enabled;
	}

	public void setDrawAxisLine(boolean enabled)
	{
		drawAxisLine = enabled;
	}

	public void setAxisLineColor(int color)
	{
		axisLineColor = color;
	}
}
