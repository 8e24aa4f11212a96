// Stand-in for MPAndroidChart v2 (com.github.PhilJay:MPAndroidChart, not served here): keeps what the
// app hands it so it can be read back; the charting itself is not rebuilt.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

public interface IDataSet<T extends Entry>
{
	String getLabel();

	int getEntryCount();

	T getEntryForIndex(int index);

	List<Integer> getColors();

	void setValueFormatter(ValueFormatter formatter);

	void setValueTextSize(float size);

	void setValueTextColor(int color);
}
