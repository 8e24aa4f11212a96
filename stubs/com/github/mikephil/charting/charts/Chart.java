// Stand-in for MPAndroidChart v2 (com.github.PhilJay:MPAndroidChart, not served here): takes what the app hands
// it and draws it plainly (a line through the points, a slice per value); the settings it does not draw are dropped.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;

/** A view that draws its chart data; without data it shows the no-data text. */
public abstract class Chart<T extends ChartData<?>> extends View
{
	T data;
	private String noDataText = "No chart data available.";
	private final Legend legend = new Legend();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public Chart(Context context)
	{
		this(context, null);
	}

	public Chart(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		textPaint.setColor(Color.rgb(247, 189, 51));
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(12f * context.getResources().getDisplayMetrics().density);
	}

	@SuppressWarnings("unchecked")
	void storeData(ChartData<?> data)
	{
		this.data = (T) data;
		invalidate();
	}

	/** Drops the data; the no-data text shows again. */
	public void clear()
	{
		data = null;
		invalidate();
	}

	/** The data changed in place: redraw. */
	public void notifyDataSetChanged()
	{
		invalidate();
	}

	public void setDescription(String description)
	{
	}

	public void setNoDataText(String text)
	{
		noDataText = text;
		invalidate();
	}

	public Legend getLegend()
	{
		return legend;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (data == null)
			canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
	}
}
