// Stand-in for MPAndroidChart v2 (com.github.PhilJay:MPAndroidChart, not served here): takes what the app hands
// it and draws it plainly (a line through the points, a slice per value); the settings it does not draw are dropped.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/** The data sets drawn; the x-axis labels are not drawn. */
public class ChartData<T extends IDataSet<? extends Entry>>
{
	private final List<T> dataSets;

	public ChartData(List<String> xVals, List<T> dataSets)
	{
		this.dataSets = dataSets != null ? dataSets : new ArrayList<T>();
	}

	public int getDataSetCount()
	{
		return dataSets.size();
	}

	public T getDataSetByIndex(int index)
	{
		return dataSets.get(index);
	}

	public void setValueFormatter(ValueFormatter formatter)
	{
	}

	public void setValueTextSize(float size)
	{
	}

	public void setValueTextColor(int color)
	{
	}
}
