// Stand-in for MPAndroidChart v2 (com.github.PhilJay:MPAndroidChart, not served here): takes what the app hands
// it and draws it plainly (a line through the points, a slice per value); the settings it does not draw are dropped.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/** Draws the first data set as a line: its entries spread over the width, the lowest value at the bottom and the highest at the top. */
public class LineChart extends Chart<LineData>
{
	private final YAxis axisLeft = new YAxis();
	private final YAxis axisRight = new YAxis();
	private final XAxis xAxis = new XAxis();
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LineChart(Context context)
	{
		this(context, null);
	}

	public LineChart(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		linePaint.setStrokeWidth(2f * context.getResources().getDisplayMetrics().density);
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
	}

	public void setScaleEnabled(boolean enabled)
	{
	}

	/** No animation is drawn here; the chart is only redrawn. */
	public void animateX(int durationMillis, Easing.EasingOption easing)
	{
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (data == null || data.getDataSetCount() == 0)
			return;
		ILineDataSet set = data.getDataSetByIndex(0);
		int count = set.getEntryCount();
		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
		for (int i = 0; i < count; i++)
		{
			min = Math.min(min, set.getEntryForIndex(i).getVal());
			max = Math.max(max, set.getEntryForIndex(i).getVal());
		}
		float xStep = getWidth() / (float) Math.max(1, count - 1);
		float yScale = max > min ? getHeight() / (max - min) : 0;
		linePaint.setColor(set.getColor(0));
		for (int i = 1; i < count; i++)
			canvas.drawLine((i - 1) * xStep, getHeight() - (set.getEntryForIndex(i - 1).getVal() - min) * yScale,
					i * xStep, getHeight() - (set.getEntryForIndex(i).getVal() - min) * yScale, linePaint);
	}
}
