// Stand-in for MPAndroidChart v2 (com.github.PhilJay:MPAndroidChart, not served here): keeps what the
// app hands it so it can be read back; the charting itself is not rebuilt.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase
{
	public enum LegendPosition
	{
		BELOW_CHART_LEFT, LEFT_OF_CHART
	}

	private LegendPosition position = LegendPosition.BELOW_CHART_LEFT;

	public void setPosition(LegendPosition position)
	{
		this.position = position;
	}
}
