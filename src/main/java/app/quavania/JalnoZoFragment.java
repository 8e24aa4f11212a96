/*
 * Drives a stock watch screen with three parts: a grid of watched stocks, a side order-book panel
 * with a price summary and order and trade lists, and a slide-in search list for choosing which
 * stocks to watch. The view is built once in onCreateView, which also creates the
 * JalnoZoController and routes the click events to it. The controller then calls back into the
 * public methods here to fill the grid, show a stock's detail and book data, blink tiles and open
 * or close the panels. Both panels share one width budget from initWidths: each takes slideOffset
 * pixels, and the grid narrows or shifts to make room. While the order book is open, the grid's
 * column count is two lower. Panel changes are animated, and their follow-up steps (column
 * changes, selection reset, handing the chosen codes to the controller) run only when the
 * animations end.
 */
package app.quavania;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.OrderBookAdapter;
import app.adapter.SelectionAdapter;
import app.adapter.JalnoZoAdapter;
import app.adapter.TradeBookAdapter;
import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.MenuHelper;
import app.common.StockData;
import app.model.Profile;
import app.model.Position2;
import app.model.PriceRecord;
import app.model.Trade;
import app.jalnozo.JalnoZoController;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.activity.MainActivity;
import id.co.belviria.postmaterial.connection.RequestMarker;
import id.co.belviria.postmaterial.connection.ServiceRequests;
import id.co.belviria.postmaterial.view.StatusLabelHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds JalnoZoController
 */

public class JalnoZoFragment extends Fragment implements RequestMarker {
    /**
     * Created in onCreateView with this fragment and set as the click handler for the settings
     * icon, close button, cover and grid items; it stays null until the first onCreateView and is
     * unregistered in onDestroy.
     */
    private JalnoZoController presenter;

    /**
     * Inflated once and kept, so onCreateView returns the same tree on later calls and every view
     * field below stays bound to it.
     */
    private View rootView;
    private View searchLayout, orderBookLayout, coverView, closeButton,
            mainContentLayout;

    private TextView stockCodeText, stockNameText, lastValueText;
    private StatusLabelHolder prevStatus, openStatus, highStatus, lowStatus,
            changePercentStatus, changeStatus, volumeStatus, valueStatus;
    private GridView stockGrid;
    private AlphaAnimation blinkAnimation;

    private EditText searchEditText;

    private JalnoZoAdapter watchAdapter;
    private SelectionAdapter searchAdapter;
    private OrderBookAdapter orderBookAdapter;
    private TradeBookAdapter tradeBookAdapter;

    /**
     * A containerWidth of 0 means not yet measured, and initWidths fills both values once.
     * slideOffset is the pixel width given to whichever side panel is open.
     */
    private int containerWidth = 0, slideOffset;

    /**
     * Master list for the search filter, appended to in loadStockList and never cleared.
     */
    private List<Profile> allStocks = new ArrayList<>();

    /**
     * Measures lazily because the grid reports 0 width until it has been laid out. If it still
     * reports 0, containerWidth stays 0 and the measurement is retried on the next call.
     */
    private void initWidths(){
        if (containerWidth == 0) {
            containerWidth = stockGrid.getWidth();

            if (!FormatUtil.isLandscape()) {
                // Example: a portrait width of 900 gives slideOffset 600, leaving 300 for the
                // cover. A landscape width of 1500 gives 600, leaving 900.
                slideOffset=containerWidth * 2 / 3;
            } else {
                slideOffset=containerWidth * 2 / 5;
            }

            // The cover fills the strip beside the open search panel; it is made visible when
            // search opens and its clicks go to the controller.
            ViewGroup.LayoutParams params=coverView.getLayoutParams();
            params.width=containerWidth - slideOffset;
            coverView.setLayoutParams(params);
        }
    }

    @Override
    public void onDestroy(){
        // The null check covers a fragment destroyed before its view was ever created.
        if (presenter!=null) presenter.unregister();
        super.onDestroy();
    }

    /**
     * These adapters exist only after setOrderBookData, so both refresh methods do nothing before
     * that.
     */
    public void refreshOrderBook(){
        if (orderBookAdapter != null) {
            orderBookAdapter.notifyDataSetChanged();
        }
    }

    public void refreshTradeBook(){
        if (tradeBookAdapter != null) {
            tradeBookAdapter.notifyDataSetChanged();
        }
    }

    /**
     * No null check here: updateWatchList must have run before this is called, including through
     * blinkStock.
     */
    public void refreshWatchList(){
        watchAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Skipping this block on later calls keeps the existing listeners, adapters and controller
        // instead of building a second set.
        if (rootView==null) {
            rootView=inflater.inflate(R.layout.fragment_stock_watch, container, false);

            searchLayout=rootView.findViewById(R.id.linearLayout_searchStock);
            coverView=rootView.findViewById(R.id.view_cover);
            mainContentLayout=rootView.findViewById(R.id.linearLayout_mainContent);
            orderBookLayout=rootView.findViewById(R.id.linearLayout_orderBook);
            stockCodeText=orderBookLayout.findViewById(R.id.textView_stockCode);
            stockNameText=orderBookLayout.findViewById(R.id.textView_stockName);
            lastValueText=orderBookLayout.findViewById(R.id.textView_lastValue);
            closeButton=orderBookLayout.findViewById(R.id.button_close);

            // Each status_N is an included layout with the same two child ids, so each lookup is
            // scoped to its own include.
            View status=rootView.findViewById(R.id.status_1);
            prevStatus=new StatusLabelHolder(
                    (TextView) status.findViewById(R.id.textView_statusName),
                    (TextView) status.findViewById(R.id.textView_statusValue));
            prevStatus.setName("Prev: ");

            status=rootView.findViewById(R.id.status_2);
            openStatus=new StatusLabelHolder(
                    (TextView) status.findViewById(R.id.textView_statusName),
                    (TextView) status.findViewById(R.id.textView_statusValue));
            openStatus.setName("Open: ");

            status=rootView.findViewById(R.id.status_3);
            highStatus=new StatusLabelHolder(
                    (TextView) status.findViewById(R.id.textView_statusName),
                    (TextView) status.findViewById(R.id.textView_statusValue));
            highStatus.setName("High: ");

            status=rootView.findViewById(R.id.status_4);
            lowStatus=new StatusLabelHolder(
                    (TextView) status.findViewById(R.id.textView_statusName),
                    (TextView) status.findViewById(R.id.textView_statusValue));
            lowStatus.setName("Low :");

            status=rootView.findViewById(R.id.status_5);
            changeStatus=new StatusLabelHolder(
                    (TextView) status.findViewById(R.id.textView_statusName),
                    (TextView) status.findViewById(R.id.textView_statusValue));
            changeStatus.setName("Chg: ");

            status=rootView.findViewById(R.id.status_6);
            changePercentStatus=new StatusLabelHolder(
                    (TextView) status.findViewById(R.id.textView_statusName),
                    (TextView) status.findViewById(R.id.textView_statusValue));
            changePercentStatus.setName("Ch(%): ");

            status=rootView.findViewById(R.id.status_7);
            volumeStatus=new StatusLabelHolder(
                    (TextView) status.findViewById(R.id.textView_statusName),
                    (TextView) status.findViewById(R.id.textView_statusValue));
            volumeStatus.setName("Vol: ");

            status=rootView.findViewById(R.id.status_8);
            valueStatus=new StatusLabelHolder(
                    (TextView) status.findViewById(R.id.textView_statusName),
                    (TextView) status.findViewById(R.id.textView_statusValue));
            valueStatus.setName("Val: ");

            // Fades to half opacity over 300 ms, and the single reversed repeat brings it back,
            // for 600 ms in total. One instance is shared by every tile that blinks.
            blinkAnimation = new AlphaAnimation(1, 0.5f);
            blinkAnimation.setDuration(300);
            blinkAnimation.setInterpolator(new LinearInterpolator());
            blinkAnimation.setRepeatCount(1);
            blinkAnimation.setRepeatMode(Animation.REVERSE);

            stockGrid=rootView.findViewById(R.id.gridView_jalnoZo);
            // Three columns in portrait and five in landscape; opening the order book subtracts
            // two.
            stockGrid.setNumColumns(FormatUtil.isLandscape() ? 5 : 3);

            searchEditText=rootView.findViewById(R.id.editText_searchStock);
            searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // Matches a case-insensitive substring of the code only, so an empty query
                    // matches every stock. Example: "bb" becomes "BB" and matches both "BBCA" and
                    // "ABBX".
                    List<Profile> filtered=new ArrayList<>();
                    String text=charSequence.toString().toUpperCase();
                    for (int j = 0; j < allStocks.size() ; j++){
                        Profile stock = allStocks.get(j);
                        if (stock.getCode().toUpperCase().contains(text)){
                            filtered.add(stock);
                        }
                    }
                    // When nothing matches, the list keeps its previous results rather than going
                    // empty.
                    if (!filtered.isEmpty()) {
                        searchAdapter.setItems(filtered);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            // Enabled only when an order-book opening animation finishes, and disabled again as
            // soon as closing starts.
            closeButton.setEnabled(false);

            // Comes after all views are bound, since the controller receives this fragment and is
            // attached as a listener right below.
            presenter = new JalnoZoController(this);

            rootView.findViewById(R.id.imageView_tabSetting).setOnClickListener(presenter);
            closeButton.setOnClickListener(presenter);
            coverView.setOnClickListener(presenter);
            stockGrid.setOnItemClickListener(presenter);
        }

        return rootView;
    }

    /**
     * Reuses the adapter when one exists and replaces its contents; the first call creates it and
     * attaches it to the grid.
     */
    public void updateWatchList(List<Position2> stocks){
        if (watchAdapter !=null) {
            watchAdapter.clear();
            watchAdapter.addAll(stocks);
            watchAdapter.notifyDataSetChanged();
        } else {
            watchAdapter = new JalnoZoAdapter(getActivity(), stocks);

            stockGrid.setAdapter(watchAdapter);
        }
    }

    /**
     * index is an adapter position, but the grid holds children only for visible rows, so
     * subtracting the first visible position gives the child slot. Example: index 7 with first
     * visible 6 maps to child 1. An off-screen tile yields null and is simply not animated.
     */
    public void blinkStock(int index){
        View view = stockGrid.getChildAt(index - stockGrid.getFirstVisiblePosition());
        if (view != null) {
            view.findViewById(R.id.view_blink).startAnimation(blinkAnimation);
        }
        // The data refresh runs even when no tile was animated.
        refreshWatchList();
    }

    public void setSearchVisible(boolean visible){
        initWidths();

        // A main content narrower than the full width means the order book is open. This branch is
        // taken whatever visible is: it collapses the order book first and opens search from the
        // collapse's end listener, so the two panels never hold slideOffset at the same time.
        if (mainContentLayout.getWidth()<containerWidth){
            ValueAnimator anim = MenuHelper.animateWidth(containerWidth - slideOffset, containerWidth, mainContentLayout);

            ValueAnimator anim2 = MenuHelper.animateWidth(slideOffset, 0, orderBookLayout);
            anim2.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Restores the two columns removed when the order book opened, then clears the
                    // controller's selection and refreshes the emptied books before search slides
                    // in.
                    stockGrid.setNumColumns(stockGrid.getNumColumns() + 2);
                    presenter.resetSelection();
                    refreshOrderBook();
                    refreshTradeBook();

                    ValueAnimator anim3 = MenuHelper.animateWidth(0, slideOffset, searchLayout);
                    // The grid is shifted left by slideOffset while the search panel grows, and
                    // the cover appears only once the panel has reached full width.
                    mainContentLayout.animate().translationX(-slideOffset).start();
                    anim3.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            coverView.setVisibility(View.VISIBLE);
                        }
                    });
                    anim3.start();
                }
            });
            anim.start();
            anim2.start();
        } else if (visible && searchLayout.getWidth()==0) {
            ValueAnimator anim3 = MenuHelper.animateWidth(0, slideOffset, searchLayout);
            mainContentLayout.animate().translationX(-slideOffset).start();
            anim3.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    coverView.setVisibility(View.VISIBLE);
                }
            });
            anim3.start();
        } else if (!visible && searchLayout.getWidth()!=0) {
            ValueAnimator anim1 = MenuHelper.animateWidth(slideOffset, 0, searchLayout);
            anim1.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Clearing the text re-runs the filter with an empty query, which puts every
                    // stock back in the list before the checked codes are gathered.
                    searchEditText.setText("");
                    searchEditText.clearFocus();

                    searchAdapter.collectChecked();

                    // The selection reaches the controller twice: first stored as codes, then used
                    // to update the watch list.
                    presenter.setStockCodes(searchAdapter.getSelected());

                    if (presenter != null) presenter.updateJalnoZo(searchAdapter.getSelected());

                    watchAdapter.notifyDataSetChanged();

                    coverView.setVisibility(View.GONE);
                }
            });
            // The grid slides back at once, in parallel with the panel shrinking, rather than
            // after it.
            mainContentLayout.animate().translationX(0).start();
            anim1.start();
        }
    }

    public void showStockDetail(Position2 item){
        // Strike-through applies only when hasSyariahAccount is on and the code is not a sharia code. This
        // sets the flags outright, replacing any others the view had.
        if (!StockData.shariaCodes.contains(item.getSecurityCode()) && StockData.hasSyariahAccount) {
            stockCodeText.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            stockNameText.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        } else {
            stockCodeText.setPaintFlags(stockCodeText.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
            stockNameText.setPaintFlags(stockNameText.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
        }

        stockCodeText.setText(item.getSecurityCode());
        stockNameText.setText(item.getSecurityName());

        prevStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, item.getPrevPrice()));

        // Example: prev 1000 and last 1050 give chg 50, shown green with a + sign. A last of 0
        // shows prev for open, high, low and last and forces chg to 0, so every change field turns
        // yellow.
        double chg = item.getLastPrice() - item.getPrevPrice();
        if (item.getLastPrice() == 0.00) {
            openStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, item.getPrevPrice()));
            highStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, item.getPrevPrice()));
            lowStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, item.getPrevPrice()));
            lastValueText.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, item.getPrevPrice()));
            chg=0;
        } else {
            openStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, item.getOpenPrice()));
            highStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, item.getHighPrice()));
            lowStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, item.getLowPrice()));
            lastValueText.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, item.getLastPrice()));
        }

        if (chg > 0) {
            changeStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
            changePercentStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
            lastValueText.setTextColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
        } else if (chg < 0) {
            changeStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
            changePercentStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
            lastValueText.setTextColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
        } else {
            changeStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
            changePercentStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
            lastValueText.setTextColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
        }

        // Open, high and low are each colored against prev: zero or equal is yellow, above is
        // green, below is red. These checks use the item's own prices, even when the displayed
        // values were replaced by prev above.
        if (item.getHighPrice() == 0 || item.getHighPrice() == item.getPrevPrice()) {
            highStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
        } else if (item.getHighPrice() > item.getPrevPrice()) {
            highStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
        } else {
            highStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
        }

        if (item.getOpenPrice() == 0 || item.getOpenPrice() == item.getPrevPrice()) {
            openStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
        } else if (item.getOpenPrice() > item.getPrevPrice()) {
            openStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
        } else {
            openStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
        }

        if (item.getLowPrice() == 0 || item.getLowPrice() == item.getPrevPrice()) {
            lowStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
        } else if (item.getLowPrice() > item.getPrevPrice()) {
            lowStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
        } else {
            lowStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
        }

        // A chg of exactly 0 also gets "+"; no sign is added here for negatives.
        String sign = chg >= 0 ? "+" : "";

        changeStatus.setValue(sign + FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, chg));

        // The percent carries the same sign prefix as chg, with the % symbol stripped from the
        // formatted text.
        changePercentStatus.setValue(sign + FormatUtil.formatPercent(chg, item.getPrevPrice()).replace("%", ""));

        // Value and volume use the shortened suffix mode, unlike the price fields.
        valueStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.SHORTEN_ONE_NUMBER_BEHIND, item.getValue()));

        volumeStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.SHORTEN_ONE_NUMBER_BEHIND, item.getVolume()));
    }

    /**
     * index is the grid position to scroll to once the columns change, and -1 skips the scroll.
     */
    public void toggleOrderBook(boolean visible, int index){
        initWidths();
        // Opens only when the panel is fully closed and closes only when it has some width; any
        // other call does nothing.
        if (visible && orderBookLayout.getWidth()==0) {
            ValueAnimator anim = MenuHelper.animateWidth(containerWidth, containerWidth- slideOffset, mainContentLayout);

            ValueAnimator anim2 = MenuHelper.animateWidth(0, slideOffset, orderBookLayout);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Example in portrait: 3 columns become 1 while the grid narrows to 300 of 900
                    // pixels. Closing adds the two columns back.
                    stockGrid.setNumColumns(stockGrid.getNumColumns() - 2);
                    if (index!=-1) stockGrid.setSelection(index);

                    closeButton.setEnabled(true);
                }
            });
            anim.start();
            anim2.start();
        } else if (!visible && orderBookLayout.getWidth()!=0) {
            ValueAnimator anim = MenuHelper.animateWidth(containerWidth - slideOffset, containerWidth, mainContentLayout);
            ValueAnimator anim2 = MenuHelper.animateWidth(slideOffset, 0, orderBookLayout);

            anim2.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Column restore, scroll and selection reset wait until the panel has fully
                    // collapsed.
                    stockGrid.setNumColumns(stockGrid.getNumColumns() + 2);
                    if (index!=-1) stockGrid.setSelection(index);

                    presenter.resetSelection();
                    refreshOrderBook();
                    refreshTradeBook();
                }
            });
            // Disabled before the animations start, so it cannot be pressed again during the
            // close.
            closeButton.setEnabled(false);
            anim.start();
            anim2.start();
        }
    }

    /**
     * Builds a new search adapter on each call from the selected codes; the 50 and the counter
     * text view are passed through unchanged.
     */
    public void loadStockList(List<String> selectedStock) {
        searchAdapter = new SelectionAdapter(
                (MainActivity) getActivity(),
                selectedStock,
                FeedConfig.ViewType.STOCK_LIST, 50,
                (TextView) rootView.findViewById(R.id.textView_counterStock));

        ListView stockList = rootView.findViewById(R.id.listView_stock);
        stockList.setAdapter(searchAdapter);

        // Appends without clearing, so a second call adds the items again next to the earlier
        // ones.
        allStocks.addAll(searchAdapter.getItems());

        // Makes one ServiceRequests.setSingleStock call per selected code, each with true.
        for (String code : selectedStock){
            ServiceRequests.setSingleStock(getActivity(), code, true);
        }
    }

    /**
     * Replaces both adapters on each call, so the refresh methods and updateStock always act on
     * the latest lists.
     */
    public void setOrderBookData(List<Trade> askOffers, List<Trade> bidOffers, List<PriceRecord> transactions){
        orderBookAdapter = new OrderBookAdapter(getActivity(), askOffers, bidOffers, null, null);
        tradeBookAdapter = new TradeBookAdapter(getActivity(), transactions, null, null, null);

        ((ListView) orderBookLayout.findViewById(R.id.listView_orderBook)).setAdapter(orderBookAdapter);
        ((ListView) orderBookLayout.findViewById(R.id.listView_tradeBook)).setAdapter(tradeBookAdapter);
    }

    /**
     * setOrderBookData must have run first, because both adapters are used here without a null
     * check.
     */
    public void updateStock(Position2 item){
        orderBookAdapter.setMarket(item);
        tradeBookAdapter.setFilter(item);
    }
}
