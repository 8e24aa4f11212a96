// Stand-in for MPAndroidChart v2 (com.github.PhilJay:MPAndroidChart, not served here): keeps what the
// app hands it so it can be read back; the charting itself is not rebuilt.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

import java.util.ArrayList;
import java.util.Collections;

/** A pie has a single data set; xVals are the slice names. */
public class PieData extends ChartData<IPieDataSet>
{
	public PieData(String[] xVals, IPieDataSet dataSet)
	{
		super(xVals, new ArrayList<>(Collections.singletonList(dataSet)));
	}

	public IPieDataSet getDataSet()
	{
		return getDataSetByIndex(0);
	}
}
