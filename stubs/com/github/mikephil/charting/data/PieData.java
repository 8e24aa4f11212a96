// Stand-in for MPAndroidChart v2 (com.github.PhilJay:MPAndroidChart, not served here): takes what the app hands
// it and draws it plainly (a line through the points, a slice per value); the settings it does not draw are dropped.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

import java.util.ArrayList;
import java.util.Collections;

/** A pie has a single data set; xVals are the slice names. */
public class PieData extends ChartData<IPieDataSet>
{
	public PieData(String[] xVals, IPieDataSet dataSet)
	{
		super(null, new ArrayList<>(Collections.singletonList(dataSet)));
	}
}
