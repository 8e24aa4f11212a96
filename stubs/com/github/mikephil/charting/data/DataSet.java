// Stand-in for MPAndroidChart v2 (com.github.PhilJay:MPAndroidChart, not served here): takes what the app hands
// it and draws it plainly (a line through the points, a slice per value); the settings it does not draw are dropped.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/** A list of entries with their colours. */
public abstract class DataSet<T extends Entry> implements IDataSet<T>
{
	private final List<T> yVals;
	private final List<Integer> colors = new ArrayList<>();

	public DataSet(List<T> yVals, String label)
	{
		this.yVals = yVals != null ? yVals : new ArrayList<T>();
		colors.add(Color.rgb(140, 234, 255));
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
	public int getColor(int index)
	{
		return colors.get(index % colors.size());
	}

	public void setDrawValues(boolean enabled)
	{
	}
}
