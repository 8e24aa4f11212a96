// Stand-in for MPAndroidChart v2 (com.github.PhilJay:MPAndroidChart, not served here): keeps what the
// app hands it so it can be read back; the charting itself is not rebuilt.
package com.github.mikephil.charting.animation;

public class Easing
{
	public enum EasingOption
	{
		EaseInOutQuart
	}
}
