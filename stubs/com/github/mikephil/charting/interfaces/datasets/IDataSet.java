// Stand-in for MPAndroidChart v2 (com.github.PhilJay:MPAndroidChart, not served here): takes what the app hands
// it and draws it plainly (a line through the points, a slice per value); the settings it does not draw are dropped.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface IDataSet<T extends Entry>
{
	int getEntryCount();

	T getEntryForIndex(int index);

	/** The colour of the entry at this index; the colours repeat when there are fewer. */
	int getColor(int index);
}
