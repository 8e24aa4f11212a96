// Stand-in for MPAndroidChart v2 (com.github.PhilJay:MPAndroidChart, not served here): keeps what the
// app hands it so it can be read back; the charting itself is not rebuilt.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

import java.util.List;

public class PieDataSet extends DataSet<Entry> implements IPieDataSet
{
	private float sliceSpace;

	public PieDataSet(List<Entry> yVals, String label)
	{
		super(yVals, label);
	}

	public void setSliceSpace(float space)
	{
		sliceSpace = space;
	}
}
