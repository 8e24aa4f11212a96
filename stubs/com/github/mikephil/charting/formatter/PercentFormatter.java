// Stand-in for MPAndroidChart v2 (com.github.PhilJay:MPAndroidChart, not served here): keeps what the
// app hands it so it can be read back; the charting itself is not rebuilt.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;

import java.text.DecimalFormat;

/** Shows a value as a percentage with one decimal, e.g. "42.5 %". */
public class PercentFormatter implements ValueFormatter
{
	private final DecimalFormat format = new DecimalFormat("###,###,##0.0");

	@Override
	public String getFormattedValue(float value, Entry entry, int dataSetIndex)
	{
		return format.format(value) + " %";
	}
}
