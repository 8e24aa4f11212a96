/*
 * Horizontal scroll view that passes each scroll position change to one optional listener, with
 * itself and the new and old offsets.
 */
package id.co.belviria.postmaterial.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class ObservableHScrollView extends HorizontalScrollView {

	/**
	 * Only one listener is held: setting another replaces it, and setting null stops forwarding.
	 */
	private ScrollListener scrollListener = null;
	
	public ObservableHScrollView(Context context) {
		super(context);
	}
	
	public ObservableHScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ObservableHScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The listener is called after the superclass handling, and only when one is set.
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollListener != null) {
		scrollListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}
	
	public void setScrollViewListener(ScrollListener scrollViewListener) {
        this.scrollListener = scrollViewListener;
    }
}
