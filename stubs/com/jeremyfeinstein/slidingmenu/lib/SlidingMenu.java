// Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu:library), which no registry serves:
// a side menu laid over the activity that toggle/showMenu/showContent really open and close.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Starts hidden; showMenu shows it over a tappable fade, and onMeasure sizes the menu to
 * behindWidth, else the width minus behindOffset, plus the shadow.
 */
public class SlidingMenu extends FrameLayout
{
	public static final int LEFT = 0;
	public static final int RIGHT = 1;

	private final View fade;
	private final LinearLayout behind;
	private final View shadow;
	private final FrameLayout menuFrame;
	private int mode = LEFT;
	private int shadowWidth;
	private int behindWidth;
	private int behindOffset;

	public SlidingMenu(Context context)
	{
		super(context);
		// a tap outside the menu closes it, as on the real library's content view
		fade = new View(context);
		fade.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showContent();
			}
		});
		addView(fade, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		behind = new LinearLayout(context);
		behind.setOrientation(LinearLayout.HORIZONTAL);
		behind.setClickable(true);
		shadow = new View(context);
		menuFrame = new FrameLayout(context);
		addView(behind, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		arrange();
		setVisibility(GONE);
	}

	public void setMode(int mode)
	{
		this.mode = mode;
		arrange();
	}

	/**
	 * Ignored here; in the library the touch mode decides where a swipe can open the menu.
	 */
	public void setTouchModeAbove(int touchMode)
	{
	}

	public void setShadowWidthRes(int resId)
	{
		shadowWidth = getResources().getDimensionPixelSize(resId);
		shadow.setLayoutParams(new LinearLayout.LayoutParams(shadowWidth, LinearLayout.LayoutParams.MATCH_PARENT));
	}

	public void setShadowDrawable(int resId)
	{
		shadow.setBackgroundResource(resId);
	}

	public void setBehindWidth(int width)
	{
		behindWidth = width;
		requestLayout();
	}

	public void setBehindOffsetRes(int resId)
	{
		behindOffset = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	public void setFadeDegree(float degree)
	{
		fade.setBackgroundColor(Color.argb(Math.round(degree * 255), 0, 0, 0));
	}

	public void setMenu(int layoutResId)
	{
		setMenu(LayoutInflater.from(getContext()).inflate(layoutResId, menuFrame, false));
	}

	public void setMenu(View view)
	{
		menuFrame.removeAllViews();
		menuFrame.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Lays the menu over the whole window. */
	public void attachToActivity(Activity activity, int slideStyle)
	{
		// slideStyle is ignored here, whereas the library uses it to choose whether the whole
		// window or only the content slides.
		ViewGroup host = (ViewGroup) activity.getWindow().getDecorView();
		if (getParent() != null)
			((ViewGroup) getParent()).removeView(this);
		host.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void toggle()
	{
		if (isMenuShowing())
			showContent();
		else
			showMenu();
	}

	public void showMenu()
	{
		setVisibility(VISIBLE);
		bringToFront();
	}

	public void showContent()
	{
		setVisibility(GONE);
	}

	public boolean isMenuShowing()
	{
		return getVisibility() == VISIBLE;
	}

	// the shadow sits on the side of the menu that faces the content
	private void arrange()
	{
		behind.removeAllViews();
		LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
		if (mode == RIGHT)
		{
			behind.addView(shadow);
			behind.addView(menuFrame, frameParams);
		}
		else
		{
			behind.addView(menuFrame, frameParams);
			behind.addView(shadow);
		}
		((LayoutParams) behind.getLayoutParams()).gravity = (mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT);
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int menuWidth = behindWidth > 0 ? behindWidth : Math.max(0, width - behindOffset);
		behind.getLayoutParams().width = Math.min(width, menuWidth + shadowWidth);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
