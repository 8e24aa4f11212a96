// Stand-in for MPAndroidChart v2 (com.github.PhilJay:MPAndroidChart, not served here): takes what the app hands
// it and draws it plainly (a line through the points, a slice per value); the settings it does not draw are dropped.
package com.github.mikephil.charting.components;

public abstract class ComponentBase
{
	public void setEnabled(boolean enabled)
	{
	}

	public void setTextColor(int color)
	{
	}
}
