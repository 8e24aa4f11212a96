// Stand-in for MPAndroidChart v2 (com.github.PhilJay:MPAndroidChart, not served here): keeps what the
// app hands it so it can be read back; the charting itself is not rebuilt.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/** A labelled list of entries with its colours and value text settings. */
public abstract class DataSet<T extends Entry> implements IDataSet<T>
{
	private final List<T> yVals;
	private final String label;
	private final List<Integer> colors = new ArrayList<>();
	private boolean drawValues = true;
	private ValueFormatter valueFormatter;
	private float valueTextSize;
	private int valueTextColor = Color.BLACK;

	public DataSet(List<T> yVals, String label)
	{
		this.yVals = yVals != null ? yVals : new ArrayList<T>();
		this.label = label;
		colors.add(Color.rgb(140, 234, 255));
	}

	@Override
	public String getLabel()
	{
		return label;
	}

	@Override
	public int getEntryCount()
	{
		return yVals.size();
	}

	@Override
	public T getEntryForIndex(int index)
	{
		return yVals.get(index);
	}

	public void setColor(int color)
	{
		colors.clear();
		colors.add(color);
	}

	public void setColors(int... colors)
	{
		this.colors.clear();
		for (int color : colors)
			this.colors.add(color);
	}

	@Override
	public List<Integer> getColors()
	{
		return colors;
	}

	public void setDrawValues(boolean enabled)
	{
		drawValues = enabled;
	}

	@Override
	public void setValueFormatter(ValueFormatter formatter)
	{
		valueFormatter = formatter;
	}

	@Override
	public void setValueTextSize(float size)
	{
		valueTextSize = size;
	}

	@Override
	public void setValueTextColor(int color)
	{
		valueTextColor = color;
	}
}
