// Stand-in for MPAndroidChart v2 (com.github.PhilJay:MPAndroidChart, not served here): keeps what the
// app hands it so it can be read back; the charting itself is not rebuilt.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase
{
	public enum XAxisPosition
	{
		TOP, BOTTOM
	}

	private XAxisPosition position = XAxisPosition.TOP;

	public void setPosition(XAxisPosition position)
	{
		this.position = position;
	}
}
