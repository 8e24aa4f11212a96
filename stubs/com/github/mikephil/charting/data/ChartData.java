// Stand-in for MPAndroidChart v2 (com.github.PhilJay:MPAndroidChart, not served here): keeps what the
// app hands it so it can be read back; the charting itself is not rebuilt.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The x-axis labels and the data sets drawn against them. */
public class ChartData<T extends IDataSet<? extends Entry>>
{
	private final List<String> xVals;
	private final List<T> dataSets;

	public ChartData(List<String> xVals, List<T> dataSets)
	{
		this.xVals = xVals != null ? xVals : new ArrayList<String>();
		this.dataSets = dataSets != null ? dataSets : new ArrayList<T>();
	}

	public ChartData(String[] xVals, List<T> dataSets)
	{
		this(new ArrayList<>(Arrays.asList(xVals)), dataSets);
	}

	public List<String> getXVals()
	{
		return xVals;
	}

	public List<T> getDataSets()
	{
		return dataSets;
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
		for (T set : dataSets)
			set.setValueFormatter(formatter);
	}

	public void setValueTextSize(float size)
	{
		for (T set : dataSets)
			set.setValueTextSize(size);
	}

	public void setValueTextColor(int color)
	{
		for (T set : dataSets)
			set.setValueTextColor(color);
	}
}
