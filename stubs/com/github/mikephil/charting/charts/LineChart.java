// Stand-in for MPAndroidChart v2 (com.github.PhilJay:MPAndroidChart, not served here): keeps what the
// app hands it so it can be read back; the charting itself is not rebuilt.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;

public class LineChart extends Chart<LineData>
{
	private final YAxis axisLeft = new YAxis();
	private final YAxis axisRight = new YAxis();
	private final XAxis xAxis = new XAxis();
	private boolean drawGridBackground = true;
	private boolean scaleEnabled = true;

	public LineChart(Context context)
	{
		super(context);
	}

	public LineChart(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setData(LineData data)
	{
		storeData(data);
	}

	public YAxis getAxisLeft()
	{
		return axisLeft;
	}

	public YAxis getAxisRight()
	{
		return axisRight;
	}

	public XAxis getXAxis()
	{
		return xAxis;
	}

	public void setDrawGridBackground(boolean enabled)
	{
		drawGridBackground = enabled;
	}

	public void setScaleEnabled(boolean enabled)
	{
		scaleEnabled = enabled;
	}

	/** No animation is drawn here; the chart is only redrawn. */
	public void animateX(int durationMillis, Easing.EasingOption easing)
	{
		invalidate();
	}
}
