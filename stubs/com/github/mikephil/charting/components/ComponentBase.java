// Stand-in for MPAndroidChart v2 (com.github.PhilJay:MPAndroidChart, not served here): keeps what the
// app hands it so it can be read back; the charting itself is not rebuilt.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase
{
	private boolean enabled = true;
	private int textColor = Color.BLACK;

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setTextColor(int color)
	{
		textColor = color;
	}
}
