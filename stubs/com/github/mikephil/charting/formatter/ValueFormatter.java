// Stand-in for MPAndroidChart v2 (com.github.PhilJay:MPAndroidChart, not served here): keeps what the
// app hands it so it can be read back; the charting itself is not rebuilt.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;

/** Turns a value into the text shown beside it. */
public interface ValueFormatter
{
	String getFormattedValue(float value, Entry entry, int dataSetIndex);
}
