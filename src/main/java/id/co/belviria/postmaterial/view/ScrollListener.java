/*
 * Callback receiving an ObservableHScrollView's new and previous scroll offsets.
 */
package id.co.belviria.postmaterial.view;

public interface ScrollListener {
    void onScrollChanged(ObservableHScrollView scrollView, int l, int t, int oldl, int oldt);
}
