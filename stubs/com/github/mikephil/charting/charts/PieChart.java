// Stand-in for MPAndroidChart v2 (com.github.PhilJay:MPAndroidChart, not served here): takes what the app hands
// it and draws it plainly (a line through the points, a slice per value); the settings it does not draw are dropped.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

/** Draws one slice per entry of its data set, in the set's colours, clockwise from the top. */
public class PieChart extends Chart<PieData>
{
	private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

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
	}

	public void setDrawHoleEnabled(boolean enabled)
	{
	}

	public void setHoleColor(int color)
	{
	}

	public void setRotationEnabled(boolean enabled)
	{
	}

	/** No animation is drawn here; the chart is only redrawn. */
	public void animateY(int durationMillis)
	{
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (data == null)
			return;
		IPieDataSet set = data.getDataSetByIndex(0);
		float total = 0;
		for (int i = 0; i < set.getEntryCount(); i++)
			total += set.getEntryForIndex(i).getVal();
		float size = Math.min(getWidth(), getHeight());
		RectF oval = new RectF((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
		float start = -90;
		for (int i = 0; i < set.getEntryCount(); i++)
		{
			float sweep = set.getEntryForIndex(i).getVal() / total * 360;
			slicePaint.setColor(set.getColor(i));
			canvas.drawArc(oval, start, sweep, true, slicePaint);
			start += sweep;
		}
	}
}
