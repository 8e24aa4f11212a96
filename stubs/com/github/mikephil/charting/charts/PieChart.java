// Stand-in for MPAndroidChart v2 (com.github.PhilJay:MPAndroidChart, not served here): keeps what the
// app hands it so it can be read back; the charting itself is not rebuilt.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

public class PieChart extends Chart<PieData>
{
	private boolean usePercentValues;
	private boolean drawHole = true;
	private int holeColor = Color.WHITE;
	private boolean rotationEnabled = true;

	public PieChart(Context context)
	{
		super(context);
	}

	public PieChart(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/** Takes a PieData (callers may hold it as ChartData). */
	public void setData(ChartData<IPieDataSet> data)
	{
		storeData((PieData) data);
	}

	public void setUsePercentValues(boolean enabled)
	{
		usePercentValues = enabled;
	}

	public void setDrawHoleEnabled(boolean enabled)
	{
		drawHole = enabled;
	}

	public void setHoleColor(int color)
	{
		holeColor = color;
	}

	public void setRotationEnabled(boolean enabled)
	{
		rotationEnabled = enabled;
	}

	/** No animation is drawn here; the chart is only redrawn. */
	public void animateY(int durationMillis)
	{
		invalidate();
	}
}
