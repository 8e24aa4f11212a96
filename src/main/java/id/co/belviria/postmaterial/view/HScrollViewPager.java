/*
 * Lets a horizontal scroller nested inside a swipeable pager take horizontal drags instead of the
 * pager turning the page.
 */
package id.co.belviria.postmaterial.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

import androidx.viewpager.widget.ViewPager;

/**
 * Dirty hack to support a horizontal scrollview inside the ViewPager.
 */
public class HScrollViewPager extends ViewPager {
	public HScrollViewPager(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}
	public HScrollViewPager(Context context) {
		super(context);
	}
	/**
	 * ViewPager asks canScroll before claiming a drag, and answering true for any
	 * HorizontalScrollView hands it the gesture whatever dx is.
	 */
	@Override
	protected boolean canScroll(View view, boolean checkV, int dx, int x, int y) {
		return view instanceof HorizontalScrollView || super.canScroll(view, checkV, dx, x, y);
	}
}
