/*
 * An Android fragment that shows a list of queued orders, a detail panel for the selected order
 * and a tracking list filtered by three tabs. The layout and adapters are built once and kept in
 * fields, so a later onCreateView call returns the same views. A single OrderQueuePresenter is
 * registered for row clicks, tab clicks and, in portrait, panel clicks. The public methods change
 * the tab, the selected order and the panel's width. showStock copies one queue item into the
 * panel and hands it to the tracking adapter; an out-of-range position blanks everything instead.
 */
package app.order.conditional;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.OrderQueueAdapter;
import app.adapter.OrderTrackAdapter;
import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.MenuHelper;
import app.common.StockData;
import app.model.Position2;
import app.model.portfolio.OrderTrack;
import app.order.controller.OrderQueuePresenter;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import id.co.belviria.postmaterial.R;

public class OrderTrackingFragment extends Fragment {

	/**
	 * Cached root view; null means the layout has not been inflated yet, which is the only case in
	 * which onCreateView builds anything.
	 */
	private View rootView;
    private View trackingView;
    private View allTab, queueTab, doneQueueTab;

    private TextView allButton, queueButton, doneQueueButton, stockCodeText, stockNameText, lastValueText, indexNoText,
        priceText, volumeText, queueText, bsText, statusText;

    private OrderQueuePresenter listener;
    private OrderQueueAdapter queueAdapter;
    private OrderTrackAdapter trackingAdapter;

    /**
     * Measured lazily on the first portrait toggle; openedWidth is two thirds of it, e.g. a 900px
     * root gives a 600px panel.
     */
    private int tabWidth;
    private int openedWidth;

    /**
     * Measures only while tabWidth is still 0, so if the root has not been laid out yet (width 0)
     * the next call tries again.
     */
    private void initTabWidth() {
        if (tabWidth == 0) {
            tabWidth = rootView.getWidth();
            openedWidth = tabWidth * 2 / 3;
        }
    }

    @Override
    public void onDestroy() {
        // The presenter is only created in onCreateView, so it can still be null if the view was
        // never built.
        if (listener!=null)
            listener.release();

        super.onDestroy();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_order_tracking, container, false);
            trackingView = rootView.findViewById(R.id.view_orderTracking);
            allTab = trackingView.findViewById(R.id.view_all);
            queueTab = trackingView.findViewById(R.id.view_queue);
            doneQueueTab = trackingView.findViewById(R.id.view_doneQueue);

            allButton = (TextView) allTab.findViewById(R.id.button_all);
            queueButton = (TextView) queueTab.findViewById(R.id.button_queue);
            doneQueueButton = (TextView) doneQueueTab.findViewById(R.id.button_doneQueue);

            stockCodeText = (TextView) trackingView.findViewById(R.id.textView_stockCode);
            stockNameText = (TextView) trackingView.findViewById(R.id.textView_stockName);
            lastValueText = (TextView) trackingView.findViewById(R.id.textView_lastValue);

            indexNoText = (TextView) trackingView.findViewById(R.id.textView_idxNo);
            priceText = (TextView) trackingView.findViewById(R.id.textView_price);
            volumeText = (TextView) trackingView.findViewById(R.id.textView_volume);
            bsText = (TextView) trackingView.findViewById(R.id.textView_bs);
            queueText = (TextView) trackingView.findViewById(R.id.textView_queue);
            statusText = (TextView) trackingView.findViewById(R.id.textView_status);


            ListView queueList = (ListView) rootView.findViewById(R.id.listView_orderQueue);
            ListView trackingList = (ListView) rootView.findViewById(R.id.listView_orderTracking);

            // The adapters must exist before the showStock(-1) call below, because showStock reads
            // queueAdapter.getCount() without a null check.
            queueAdapter = new OrderQueueAdapter(getActivity());
            trackingAdapter = new OrderTrackAdapter(getActivity());

            queueList.setAdapter(queueAdapter);
            trackingList.setAdapter(trackingAdapter);

            // One presenter handles queue row clicks and every button click registered below.
            listener = new OrderQueuePresenter(this);
            queueList.setOnItemClickListener(listener);

            // In landscape the close frame is hidden and no close listeners are set; toggleDetails
            // also does nothing there, so the panel keeps its layout width.
            if (FormatUtil.isLandscape()) {
                View closeFrame = trackingView.findViewById(R.id.frame_close);
                closeFrame.setVisibility(View.GONE);
            }
            else {
                trackingView.findViewById(R.id.button_close).setOnClickListener(listener);
                trackingView.setOnClickListener(listener);
            }

            allButton.setOnClickListener(listener);
            queueButton.setOnClickListener(listener);
            doneQueueButton.setOnClickListener(listener);

            // Starts with an empty panel and no selected tracking item.
            showStock(-1);
		}

		return rootView;

	}

    /**
     * Resets all three tabs to white with black text, then inverts one: 1 is the queue tab, 2 the
     * done-queue tab, and any other value the All tab. The raw tabMode still goes to the tracking
     * adapter, so 5 highlights All but passes 5 as the filter.
     */
    public void selectTab(int tabMode) {

        int colorBlack = ContextCompat.getColor(getActivity(), R.color.black);
        int colorWhite = ContextCompat.getColor(getActivity(), R.color.white);

        allTab.setBackgroundResource(R.color.white);
        queueTab.setBackgroundResource(R.color.white);
        doneQueueTab.setBackgroundResource(R.color.white);

        allButton.setTextColor(colorBlack);
        queueButton.setTextColor(colorBlack);
        doneQueueButton.setTextColor(colorBlack);

        switch (tabMode) {
            case 1:
                queueTab.setBackgroundResource(R.color.black);
                queueButton.setTextColor(colorWhite);
                break;
            case 2:
                doneQueueTab.setBackgroundResource(R.color.black);
                doneQueueButton.setTextColor(colorWhite);
                break;
            default:
                allTab.setBackgroundResource(R.color.black);
                allButton.setTextColor(colorWhite);
                break;
        }
        trackingAdapter.setFilterMode(tabMode);
    }

    /**
     * The null check lets this run before onCreateView has created the adapter.
     */
    public void refreshQueue() {
        if (queueAdapter != null)
            queueAdapter.notifyDataSetChanged();
    }

    /**
     * Must run after onCreateView, since queueAdapter and the text views are dereferenced
     * unchecked.
     */
    public void showStock(int position) {

        // Any position outside the list counts as no selection, e.g. -1, or 3 when the queue holds
        // three items; the fields are blanked and the index display is reset.
        if (position >= queueAdapter.getCount() || position < 0) {

            stockCodeText.setText(R.string.space);
            stockNameText.setText(R.string.space);

            priceText.setText(R.string.space);
            bsText.setText(R.string.space);
            statusText.setText(R.string.space);
            volumeText.setText(R.string.space);
            queueText.setText(R.string.space);
            indexNoText.setText(R.string.space);

            trackingAdapter.setSelectedItem(null);
            showIndex(null);
            return;
        }

        OrderTrack item = queueAdapter.getItem(position);
        Position2 stock = FormatUtil.findStock(item.getHead(), FeedConfig.ReportCategory.RG);
        // If the stock is not found, the code and name are blanked.
        if(stock != null) {

            // Strike-through marks a stock missing from shariaCodes while the user has a syariah
            // account. Clearing only removes the strike bit and keeps other flags, but setting
            // replaces all flags with strike plus anti-alias.
            if (StockData.shariaCodes.contains(stock.getSecurityCode()) || !StockData.hasSyariahAccount) {
                stockCodeText.setPaintFlags(stockCodeText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                stockNameText.setPaintFlags(stockNameText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            } else {
                stockCodeText.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                stockNameText.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            }

            stockCodeText.setText(stock.getSecurityCode());
            stockNameText.setText(stock.getSecurityName());
        } else {
            stockCodeText.setText(R.string.space);
            stockNameText.setText(R.string.space);
        }

        // Both volume and queue-ahead are divided by this rating; queue is an int, so 250 with a
        // rating of 100 shows 2.
        int modul = FormatUtil.getRating(item.getHead());

        int queue = queueAdapter.countQueueAhead(item);

        priceText.setText(item.getFormattedValue());
        bsText.setText(item.getSuffix());
        statusText.setText(item.getDetail());

        volumeText.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, item.getDepth() / modul));
        queueText.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, queue / modul));

        // Concatenation turns the number into text, since setText(int) would treat it as a string
        // resource id.
        indexNoText.setText(""+item.getIndex());

        trackingAdapter.setSelectedItem(item);
        // Redraws the tracking list so it reflects the newly selected item.
        refreshTracking();
    }

    public void refreshTracking() {
        if(trackingAdapter != null)
            trackingAdapter.notifyDataSetChanged();
    }

    /**
     * Portrait only. Expands only from width 0 and collapses only from a non-zero width, so a
     * repeated call with the same flag starts no new animation.
     */
    public void toggleDetails(boolean expand) {
        if(!FormatUtil.isLandscape()) {
            initTabWidth();
            if (expand && trackingView.getWidth() == 0) {
                ValueAnimator animator = MenuHelper.animateWidth(0, openedWidth, trackingView);
                animator.start();
            } else if (!expand && trackingView.getWidth() != 0) {
                ValueAnimator animator = MenuHelper.animateWidth(openedWidth, 0, trackingView);
                // Selection is cleared only after the collapse finishes, so the panel keeps its
                // content while it shrinks.
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        showStock(-1);
                    }
                });
                animator.start();
            }
        }
    }

    /**
     * A last price of 0 falls back to the previous price, e.g. last 0 and previous 7000 shows 7000
     * in yellow. Equal to the previous price is yellow, higher is green, lower is red. Null shows
     * the default string in white.
     */
    public void showIndex(Position2 item) {
        if(item != null){
            double lastValue = item.getLastPrice();
            if(lastValue == 0)
                lastValue = item.getPrevPrice();
            lastValueText.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, lastValue));

            if(lastValue == item.getPrevPrice())
                lastValueText.setTextColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
            else if(lastValue > item.getPrevPrice())
                lastValueText.setTextColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
            else
                lastValueText.setTextColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
        }

        else {
            lastValueText.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            lastValueText.setText(R.string.ihsg_value);
        }
    }

}
