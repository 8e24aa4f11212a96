/*
 * Runs a stock board screen with a sortable quote list, three market tabs (RG, NG, TN), an
 * optional filter to sharia codes, a slide-out column-settings panel and a side panel showing the
 * order book, the trade book and one stock's prices. onCreateView builds the view tree once and
 * sends the tab, header, list and panel clicks to a StockQuoteController. It also starts a
 * single-thread scheduler that waits until the board is on screen, then hides the loading view and
 * turns the quote stream on. Tab changes and the filter rebuild the list from the shared StockData
 * lists and reset sorting to Code. The headers from quoteRows index 1 onward follow the columns
 * chosen in the settings adapter, and index 0 is the Code header. setBooks must run before
 * updateStock, and onDestroy stops the controller, the quote stream and the scheduler.
 */
package app.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.OrderBookAdapter;
import app.adapter.SelectionAdapter;
import app.adapter.StockListAdapter2;
import app.adapter.TradeBookAdapter;
import app.broker.controller.StockQuoteController;
import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.MenuHelper;
import app.common.StockData;
import app.model.Position2;
import app.model.PriceRecord;
import app.model.Trade;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.activity.MainActivity;
import id.co.belviria.postmaterial.connection.ServiceRequests;
import id.co.belviria.postmaterial.view.SortableHeader;
import id.co.belviria.postmaterial.view.StatusLabelHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Keeps one inflated rootView for its whole life, so the views, adapters and scheduler made in
 * onCreateView outlive later onCreateView calls.
 */
public class BoardFragment2 extends Fragment {

    private View rootView;
    /**
     * Receives the clicks from tabs, headers, lists and panels; it is null until onCreateView, so
     * onDestroy and the settings close check it first.
     */
    private StockQuoteController boardPresenter;

    /**
     * Resource id of the active tab. It is -1 until onCreateView picks textView_tabRG, and
     * selectTab ignores a call that repeats the current id.
     */
    private int selectedTab = -1;
    /**
     * Width in pixels of the open settings panel, 200 dp converted in onCreateView; it is -1
     * before that.
     */
    private int settingWidth = -1;
    /**
     * A value of -1 means not yet computed; computeOrderBookWidth fills it on first use and then
     * keeps it.
     */
    private int orderBookWidth = -1;

    /**
     * When true, each tab's list is cut down to the codes in StockData.shariaCodes.
     */
    private boolean filterActive = false;

    /**
     * Set once the polling task sees the board on screen; after that each run of the repeating
     * task does nothing.
     */
    private boolean loadingDone = false;
    /**
     * Extra on-screen ticks to wait before loading finishes. It starts at 0 by Java default, so
     * the first on-screen tick finishes at once.
     */
    private int loadingCountdown;
    /**
     * Runs the loading poll and the delayed list refresh on one thread; it is created in
     * onCreateView and shut down and cleared in onDestroy.
     */
    private ScheduledExecutorService scheduler;

    private View tabRgActive;
    private View tabNgActive;
    private View tabTnActive;
    private View shariaTabActive;
    private View coverView;
    private View mainContentView;
    private View settingView;
    private View orderBookView;
    private TextView stockCodeView;
    private TextView stockNameView;
    private TextView lastValueView;
    private StatusLabelHolder prevStatus;
    private StatusLabelHolder openStatus;
    private StatusLabelHolder highStatus;
    private StatusLabelHolder lowStatus;
    private StatusLabelHolder volumeStatus;
    private StatusLabelHolder valueStatus;
    private StatusLabelHolder changePercentStatus;
    private StatusLabelHolder changeStatus;
    /**
     * Header cells of the quote list: index 0 is the Code header, 1 to 5 are the chosen columns,
     * and 6 and 7 exist only in landscape.
     */
    private List<SortableHeader> quoteRows;
    /**
     * Holds the chosen column names that the headers and the list cells follow.
     */
    private SelectionAdapter settingAdapter;
    private StockListAdapter2 stockListAdapter;
    private OrderBookAdapter orderBookAdapter;
    private TradeBookAdapter tradeBookAdapter;

    /**
     * Sets the same starting values as the field declarations; the fragment does no work until
     * onCreateView.
     */
    public BoardFragment2() {
        scheduler = null;
        loadingDone = false;

        boardPresenter = null;
    }

    /**
     * Brings the headers in line with settingAdapter's selection in three passes: titles, then
     * visibility, then sort icon. With columns [A, B], headers 1 and 2 get titles A and B and are
     * shown, and headers 3 onward are hidden.
     */
    private void updateQuoteRows() {
        boolean sorted = false;
        List<String> columns = settingAdapter.getSelected();
        for (int i = 0; i < columns.size(); i++) {
            quoteRows.get(i + 1).setTitle(columns.get(i));
        }
        for (int i = 1; i < quoteRows.size(); i++) {
            if (i < columns.size() + 1) {
                quoteRows.get(i).setContainerVisible(true);
            }
            else {
                quoteRows.get(i).setContainerVisible(false);
            }
        }
        // All icons are hidden first. Only a header inside the visible range (index at most the
        // column count) whose title equals the adapter's sort key gets its icon back, with the
        // direction from isSortedByCodeAscending.
        for (SortableHeader row : quoteRows) {
            row.hideSortIcon();
            if (quoteRows.indexOf(row) <= columns.size() && row.getTitle().equals(stockListAdapter.getSortKey())) {
                row.setSortOrder(stockListAdapter.isSortedByCodeAscending());
                sorted = true;
            }
        }
        // Re-sorting happens only when no visible header matched and the key is not already Code,
        // that is, when the sorted column has left the selection. highlightQuote(-1) then sorts by
        // Code and marks header 0.
        if (!sorted && !stockListAdapter.getSortKey().equals("Code")) {
            highlightQuote(-1);
        }
    }

    /**
     * Panel width is two thirds of the root width in portrait and two fifths in landscape, so 1080
     * px gives 720 and 1920 px gives 768. It is computed only while the value is negative, so the
     * first result is kept.
     */
    private void computeOrderBookWidth() {
        if (orderBookWidth < 0) {
            int width = rootView.getWidth();
            if (!FormatUtil.isLandscape()) {
                orderBookWidth = (width * 2) / 3;
            }
            else {
                orderBookWidth = (width * 2) / 5;
            }
        }
    }

    @Override
    public void onDestroy() {
        if(boardPresenter!=null) {
            boardPresenter.stop();
        }

        ServiceRequests.setStockQuote(getActivity(), false);
        // The repeating poll is shut down and the flag cleared. The quote stream is switched back
        // on only by that poll's check.
        if (scheduler != null) {
            // shutdownNow also cancels queued runs, including the one-shot list refresh scheduled
            // 2 seconds after loading.
            scheduler.shutdownNow();
            scheduler = null;
        }
        // Cleared along with the scheduler, so the loading state matches a board that has not been
        // shown yet.
        loadingDone = false;

        super.onDestroy();
    }

    /**
     * The order-book and trade-book refreshes do nothing until setBooks has created the adapters.
     */
    public void refreshOrderBook() {
        if (orderBookAdapter != null) {
            orderBookAdapter.notifyDataSetChanged();
        }
    }

    public void refreshTradeBook() {
        if (tradeBookAdapter != null) {
            tradeBookAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Re-sorts before notifying so changed prices keep the current sort order. It needs
     * onCreateView to have run, because stockListAdapter is null before that.
     */
    public void refreshStockList() {
        stockListAdapter.reapplySort();
        stockListAdapter.notifyDataSetChanged();
    }

    /**
     * Flips the sharia filter and rebuilds the current tab's list from the shared StockData lists.
     * Unlike selectTab, it does not hide the other tab indicators; it only sets the current one
     * visible.
     */
    public void toggleFilter() {
        filterActive = !filterActive;
        shariaTabActive.setVisibility(filterActive ? View.VISIBLE : View.GONE);
        List<Position2> filtered = new ArrayList<Position2>();

        // An unknown selectedTab, such as -1 before onCreateView, leaves the list as it was, but
        // the sort below is still reset.
        switch (selectedTab) {
            case R.id.textView_tabNG:
                tabNgActive.setVisibility(View.VISIBLE);
                if (filterActive) {
                    for (int i = 0; i < StockData.stocksNg.size(); i++) {
                        Position2 item = StockData.stocksNg.get(i);
                        // With the filter on, only items whose p() is in shariaCodes are kept.
                        // Either way the adapter gets a new list, never the shared StockData list
                        // itself.
                        if (StockData.shariaCodes.contains(item.getSecurityCode())) {
                            filtered.add(item);
                        }
                    }
                }
                else {
                    filtered.addAll(StockData.stocksNg);
                }
                stockListAdapter.replaceItems(filtered);
                break;

            case R.id.textView_tabRG:
                tabRgActive.setVisibility(View.VISIBLE);
                if (filterActive) {
                    for (int i = 0; i < StockData.stocks.size(); i++) {
                        Position2 item = StockData.stocks.get(i);
                        if (StockData.shariaCodes.contains(item.getSecurityCode())) {
                            filtered.add(item);
                        }
                    }
                }
                else {
                    filtered.addAll(StockData.stocks);
                }
                stockListAdapter.replaceItems(filtered);
                break;

            case R.id.textView_tabTN:
                tabTnActive.setVisibility(View.VISIBLE);
                if (filterActive) {
                    for (int i = 0; i < StockData.stocksTn.size(); i++) {
                        Position2 item = StockData.stocksTn.get(i);
                        if (StockData.shariaCodes.contains(item.getSecurityCode())) {
                            filtered.add(item);
                        }
                    }
                }
                else {
                    filtered.addAll(StockData.stocksTn);
                }
                stockListAdapter.replaceItems(filtered);
                break;

            default:
                break;
        }

        // Runs for every tab: sort icons are cleared and header 0 takes the direction that
        // sortBy("Code") returns.
        for (SortableHeader sortableHeader : quoteRows) {
            sortableHeader.hideSortIcon();
        }
        quoteRows.get(0).setSortOrder(stockListAdapter.sortBy("Code"));
    }

    /**
     * Fills the side panel for one stock. With prev 1000 and last 1050, change is 50 and shows as
     * +50 in green, and its percent comes from FormatUtil.formatPercent(50, 1000) with the % sign
     * removed. With last 950, change is -50 and shows in red.
     */
    public void showStockDetail(Position2 item) {
        // The code and name are struck through only when hasSyariahAccount is on and the code is not in
        // shariaCodes.
        if (StockData.shariaCodes.contains(item.getSecurityCode()) || !StockData.hasSyariahAccount) {
            // Clearing only the strike bit keeps the view's other paint flags, while the other
            // branch replaces all flags with anti-alias plus strike.
            stockCodeView.setPaintFlags(stockCodeView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            stockNameView.setPaintFlags(stockNameView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
        else {
            stockCodeView.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
            stockNameView.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        stockCodeView.setText(item.getSecurityCode());
        stockNameView.setText(item.getSecurityName());
        prevStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, item.getPrevPrice()));
        double change = item.getLastPrice() - item.getPrevPrice();

        // A last price of 0 makes open, high, low and last all show the previous price. Change is
        // forced to 0, so it is coloured yellow and signed with +.
        if (item.getLastPrice() == 0.0) {
            openStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, item.getPrevPrice()));
            highStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, item.getPrevPrice()));
            lowStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, item.getPrevPrice()));
            lastValueView.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, item.getPrevPrice()));
            change = 0.0;
        }
        else {
            openStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, item.getOpenPrice()));
            highStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, item.getHighPrice()));
            lowStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, item.getLowPrice()));
            lastValueView.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, item.getLastPrice()));
        }

        if (change > 0.0) {
            changeStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
            changePercentStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
            lastValueView.setTextColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
        }
        else if (change < 0.0) {
            changeStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
            changePercentStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
            lastValueView.setTextColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
        }
        else {
            changeStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
            changePercentStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
            lastValueView.setTextColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
        }

        // The open, high and low colours compare the item's own prices with prev, not the values
        // displayed above. A price of 0, or one equal to prev, is yellow; above prev is green and
        // below is red.
        if (item.getHighPrice() == 0.0 || item.getHighPrice() == item.getPrevPrice()) {
            highStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
        }
        else {
            if (item.getHighPrice() > item.getPrevPrice()) {
                highStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
            }
            else {
                highStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
            }
        }

        if (item.getOpenPrice() == 0.0 || item.getOpenPrice() == item.getPrevPrice()) {
            openStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
        }
        else {
            if (item.getOpenPrice() > item.getPrevPrice()) {
                openStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
            }
            else {
                openStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
            }
        }

        if (item.getLowPrice() == 0.0 || item.getLowPrice() == item.getPrevPrice()) {
            lowStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
        }
        else {
            if (item.getLowPrice() > item.getPrevPrice()) {
                lowStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
            }
            else {
                lowStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
            }
        }

        // A zero change also gets the + sign, while a negative change gets no added sign here.
        String sign = change >= 0 ? "+" : "";
        changeStatus.setValue(sign + FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, change));
        changePercentStatus.setValue(sign + FormatUtil.formatPercent(change, item.getPrevPrice()).replace("%", ""));
        // Value and volume use SHORTEN_ONE_NUMBER_BEHIND, while all the prices above use
        // NO_NUMBER_BEHIND.
        valueStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.SHORTEN_ONE_NUMBER_BEHIND, item.getValue()));
        volumeStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.SHORTEN_ONE_NUMBER_BEHIND, item.getVolume()));
    }

    /**
     * Sorts by a chosen column. index is a position in settingAdapter's selection and its header
     * sits at index + 1, so index 2 sorts by the third selected column and marks header 3. Index
     * -1 sorts by Code and marks header 0.
     */
    public void highlightQuote(int index) {
        for (SortableHeader sortableHeader : quoteRows) {
            sortableHeader.hideSortIcon();
        }
        String columnKey;
        columnKey = index == -1 ? "Code" : settingAdapter.getSelected().get(index);
        quoteRows.get(index + 1).setSortOrder(stockListAdapter.sortBy(columnKey));
    }

    /**
     * Switches the market tab: only the chosen indicator stays visible, the list is rebuilt from
     * the matching StockData list with the filter applied, and the sort resets to Code. Calling it
     * with the current tab does nothing, so the sort is kept.
     */
    public void selectTab(int tabId) {
        if (selectedTab != tabId) {
            selectedTab = tabId;

            tabRgActive.setVisibility(View.GONE);
            tabNgActive.setVisibility(View.GONE);
            tabTnActive.setVisibility(View.GONE);
            List<Position2> filtered = new ArrayList<Position2>();

            switch (tabId) {
                case R.id.textView_tabNG:
                    tabNgActive.setVisibility(View.VISIBLE);
                    if (filterActive) {
                        for (int i = 0; i < StockData.stocksNg.size(); i++) {
                            Position2 item = StockData.stocksNg.get(i);
                            if (StockData.shariaCodes.contains(item.getSecurityCode())) {
                                filtered.add(item);
                            }
                        }
                    }
                    else {
                        filtered.addAll(StockData.stocksNg);
                    }
                    stockListAdapter.replaceItems(filtered);
                    break;

                case R.id.textView_tabRG:
                    tabRgActive.setVisibility(View.VISIBLE);
                    if (filterActive) {
                        for (int i = 0; i < StockData.stocks.size(); i++) {
                            Position2 item = StockData.stocks.get(i);
                            if (StockData.shariaCodes.contains(item.getSecurityCode())) {
                                filtered.add(item);
                            }
                        }
                    }
                    else {
                        filtered.addAll(StockData.stocks);
                    }
                    stockListAdapter.replaceItems(filtered);
                    break;

                case R.id.textView_tabTN:
                    tabTnActive.setVisibility(View.VISIBLE);
                    if (filterActive) {
                        for (int i = 0; i < StockData.stocksTn.size(); i++) {
                            Position2 item = StockData.stocksTn.get(i);
                            if (StockData.shariaCodes.contains(item.getSecurityCode())) {
                                filtered.add(item);
                            }
                        }
                    }
                    else {
                        filtered.addAll(StockData.stocksTn);
                    }
                    stockListAdapter.replaceItems(filtered);
                    break;

                default:
                    break;
            }

            for (SortableHeader sortableHeader : quoteRows) {
                sortableHeader.hideSortIcon();
            }
            quoteRows.get(0).setSortOrder(stockListAdapter.sortBy("Code"));
        }
    }

    /**
     * Opens or closes the side panel by animating its width. Opening runs only from width 0 and
     * closing only from a non-zero width, so repeated calls do not restart the animation.
     */
    public void setOrderBookVisible(boolean visible) {
        computeOrderBookWidth();

        if (visible) {
            if (orderBookView.getWidth() == 0) {
                MenuHelper.animateWidth(0, orderBookWidth, orderBookView).start();
            }
        }
        else {
            if (orderBookView.getWidth() != 0) {
                ValueAnimator animator = MenuHelper.animateWidth(orderBookWidth, 0, orderBookView);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The controller clears its selection and the book is redrawn only after
                        // the panel has fully closed.
                        boardPresenter.clearSelection();
                        refreshOrderBook();
                    }
                });
                animator.start();
            }
        }
    }

    /**
     * Opening widens the settings panel to settingWidth and shifts the main content and the cover
     * left by the same amount; closing slides them back to 0.
     */
    public void setSettingVisible(boolean visible) {
        if (visible) {
            ViewGroup.LayoutParams layoutParams = settingView.getLayoutParams();
            layoutParams.width = settingWidth;
            settingView.setLayoutParams(layoutParams);
            // setListener(null) removes the close listener left on this view's animator; without
            // it, the end of the opening slide would run the close work and collapse the panel.
            mainContentView.animate().setListener(null).translationX(-settingWidth).start();
            coverView.animate().translationX(-settingWidth).start();
            coverView.setVisibility(View.VISIBLE);
        }
        else {
            // The new column selection is applied only when the slide back ends. The panel
            // collapses to width 0, the adapter gathers its checked items, the headers update, the
            // controller saves the columns, and the list redraws with them.
            mainContentView.animate().translationX(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    ViewGroup.LayoutParams layoutParams = settingView.getLayoutParams();
                    layoutParams.width = 0;
                    settingView.setLayoutParams(layoutParams);
                    settingAdapter.collectChecked();
                    updateQuoteRows();
                    if (boardPresenter != null) {
                        boardPresenter.saveColumns(settingAdapter.getSelected());
                    }
                    stockListAdapter.setSelectedCodes(settingAdapter.getSelected());
                    stockListAdapter.notifyDataSetChanged();
                }
            }).start();
            coverView.animate().translationX(0).start();
            // The cover is hidden at once rather than after its slide finishes.
            coverView.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_board, container, false);
            settingWidth = (int) FormatUtil.dpToPx(getActivity(), 200);
            tabRgActive = rootView.findViewById(R.id.imageView_tabActiveRG);
            tabNgActive = rootView.findViewById(R.id.imageView_tabActiveNG);
            tabTnActive = rootView.findViewById(R.id.imageView_tabActiveTN);
            shariaTabActive = rootView.findViewById(R.id.imageView_tabActiveSharia);
            coverView = rootView.findViewById(R.id.view_cover);
            mainContentView = rootView.findViewById(R.id.linearLayout_mainContent);
            settingView = rootView.findViewById(R.id.linearLayout_setting);
            orderBookView = rootView.findViewById(R.id.linearLayout_orderBook);
            stockCodeView = (TextView) orderBookView.findViewById(R.id.textView_stockCode);
            stockNameView = (TextView) orderBookView.findViewById(R.id.textView_stockName);
            lastValueView = (TextView) orderBookView.findViewById(R.id.textView_lastValue);

            // The eight status rows status_1 to status_8 each pair a name TextView and a value
            // TextView under one StatusLabelHolder.
            View statusPrev = rootView.findViewById(R.id.status_1);
            prevStatus = new StatusLabelHolder(
                (TextView) statusPrev.findViewById(R.id.textView_statusName),
                (TextView) statusPrev.findViewById(R.id.textView_statusValue));
            prevStatus.setName("Prev: ");

            View statusOpen = rootView.findViewById(R.id.status_2);
            openStatus = new StatusLabelHolder(
                (TextView) statusOpen.findViewById(R.id.textView_statusName),
                (TextView) statusOpen.findViewById(R.id.textView_statusValue));
            openStatus.setName("Open: ");

            View statusHigh = rootView.findViewById(R.id.status_3);
            highStatus = new StatusLabelHolder(
                (TextView) statusHigh.findViewById(R.id.textView_statusName),
                (TextView) statusHigh.findViewById(R.id.textView_statusValue));
            highStatus.setName("High: ");

            View statusLow = rootView.findViewById(R.id.status_4);
            lowStatus = new StatusLabelHolder(
                (TextView) statusLow.findViewById(R.id.textView_statusName),
                (TextView) statusLow.findViewById(R.id.textView_statusValue));
            lowStatus.setName("Low: ");

            View statusChange = rootView.findViewById(R.id.status_5);
            changeStatus = new StatusLabelHolder(
                (TextView) statusChange.findViewById(R.id.textView_statusName),
                (TextView) statusChange.findViewById(R.id.textView_statusValue));
            changeStatus.setName("Chg: ");

            View statusChangePercent = rootView.findViewById(R.id.status_6);
            changePercentStatus = new StatusLabelHolder(
                (TextView) statusChangePercent.findViewById(R.id.textView_statusName),
                (TextView) statusChangePercent.findViewById(R.id.textView_statusValue));
            changePercentStatus.setName("Ch(%): ");

            View statusVolume = rootView.findViewById(R.id.status_7);
            volumeStatus = new StatusLabelHolder(
                (TextView) statusVolume.findViewById(R.id.textView_statusName),
                (TextView) statusVolume.findViewById(R.id.textView_statusValue));
            volumeStatus.setName("Vol: ");

            View statusValue = rootView.findViewById(R.id.status_8);
            valueStatus = new StatusLabelHolder(
                (TextView) statusValue.findViewById(R.id.textView_statusName),
                (TextView) statusValue.findViewById(R.id.textView_statusValue));
            valueStatus.setName("Val: ");

            View contentContainer = rootView.findViewById(R.id.content_container);
            quoteRows = new ArrayList<SortableHeader>();

            // Header 0 is built with a null container, unlike the column headers, whose containers
            // updateQuoteRows shows and hides from index 1 on.
            quoteRows.add(new SortableHeader(
                (TextView) contentContainer.findViewById(R.id.textView_quoteCode),
                (ImageView) contentContainer.findViewById(R.id.imageView_quoteCode), null));
            quoteRows.add(new SortableHeader(
                (TextView) contentContainer.findViewById(R.id.textView_quote1),
                (ImageView) contentContainer.findViewById(R.id.imageView_quote1),
                contentContainer.findViewById(R.id.quoteHeader1)));
            quoteRows.add(new SortableHeader(
                (TextView) contentContainer.findViewById(R.id.textView_quote2),
                (ImageView) contentContainer.findViewById(R.id.imageView_quote2),
                contentContainer.findViewById(R.id.quoteHeader2)));
            quoteRows.add(new SortableHeader(
                (TextView) contentContainer.findViewById(R.id.textView_quote3),
                (ImageView) contentContainer.findViewById(R.id.imageView_quote3),
                contentContainer.findViewById(R.id.quoteHeader3)));
            quoteRows.add(new SortableHeader(
                (TextView) contentContainer.findViewById(R.id.textView_quote4),
                (ImageView) contentContainer.findViewById(R.id.imageView_quote4),
                contentContainer.findViewById(R.id.quoteHeader4)));
            quoteRows.add(new SortableHeader(
                (TextView) contentContainer.findViewById(R.id.textView_quote5),
                (ImageView) contentContainer.findViewById(R.id.imageView_quote5),
                contentContainer.findViewById(R.id.quoteHeader5)));
            // Landscape adds two more column headers, giving eight in all against six in portrait.
            if (FormatUtil.isLandscape()) {
                quoteRows.add(new SortableHeader(
                    (TextView) contentContainer.findViewById(R.id.textView_quote6),
                    (ImageView) contentContainer.findViewById(R.id.imageView_quote6),
                    contentContainer.findViewById(R.id.quoteHeader6)));
                quoteRows.add(new SortableHeader(
                    (TextView) contentContainer.findViewById(R.id.textView_quote7),
                    (ImageView) contentContainer.findViewById(R.id.imageView_quote7),
                    contentContainer.findViewById(R.id.quoteHeader7)));
            }

            boardPresenter = new StockQuoteController(this);
            rootView.findViewById(R.id.imageView_tabSetting).setOnClickListener(boardPresenter);
            rootView.findViewById(R.id.textView_tabRG).setOnClickListener(boardPresenter);
            rootView.findViewById(R.id.textView_tabNG).setOnClickListener(boardPresenter);
            rootView.findViewById(R.id.textView_tabTN).setOnClickListener(boardPresenter);
            orderBookView.findViewById(R.id.button_close).setOnClickListener(boardPresenter);
            orderBookView.setOnClickListener(boardPresenter);
            coverView.setOnClickListener(boardPresenter);
            coverView.setVisibility(View.GONE);

            // The Sharia tab is shown and made clickable only when hasSyariahAccount is on.
            if (StockData.hasSyariahAccount) {
                rootView.findViewById(R.id.view_tabSharia).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.imageView_tabSharia).setOnClickListener(boardPresenter);
            }
            quoteRows.get(0).setOnTitleClickListener(boardPresenter);
            for (int i = 1; i < quoteRows.size(); i++) {
                quoteRows.get(i).setOnTitleClickListener(boardPresenter);
            }

            // Starts on the RG tab, sorted by Code ascending, with StockData.stocks as the list.
            tabRgActive.setVisibility(View.VISIBLE);
            selectedTab = R.id.textView_tabRG;
            quoteRows.get(0).setSortOrder(true);

            List<String> selectedColumn = boardPresenter.loadColumns();
            // The first list passed is StockData.stocks; selectTab and toggleFilter later pass
            // newly built lists through replaceItems.
            stockListAdapter = new StockListAdapter2(getActivity(), StockData.stocks, selectedColumn);
            ListView stockListView = (ListView) contentContainer.findViewById(R.id.listView_quote);
            stockListView.setAdapter(stockListAdapter);
            stockListView.setOnItemClickListener(boardPresenter);
            ListView orderBookList = (ListView) orderBookView.findViewById(R.id.listView_orderBook);
            orderBookList.setOnItemClickListener(boardPresenter);
            orderBookList.setOnItemLongClickListener(boardPresenter);
            // The settings adapter starts from the saved columns and receives 7 in landscape or 4
            // in portrait, along with the textView_counter label.
            settingAdapter = new SelectionAdapter((MainActivity) getActivity(),
                selectedColumn, FeedConfig.ViewType.STOCK,
                FormatUtil.isLandscape() ? 7 : 4,
                (TextView) rootView.findViewById(R.id.textView_counter));
            ((ListView) rootView.findViewById(R.id.listView_setting)).setAdapter(settingAdapter);

            for (int i = 0; i < selectedColumn.size(); i++) {
                // A saved column beyond the available headers makes get throw, and that title is
                // skipped.
                try {
                    quoteRows.get(i + 1).setTitle(selectedColumn.get(i));
                }
                catch (Exception e) {
                    // ignore
                }
            }
            // Header i is shown when i is at most the column count, so 3 saved columns show
            // headers 1 to 3 and hide the rest.
            for (int i = 1; i < quoteRows.size(); i++) {
                if (i < selectedColumn.size() + 1) {
                    quoteRows.get(i).setContainerVisible(true);
                }
                else {
                    quoteRows.get(i).setContainerVisible(false);
                }
            }

            if (scheduler == null) {
                scheduler = Executors.newSingleThreadScheduledExecutor();
            }
            // poll until the board is on screen, then hide the loading view and enable quote updates
            scheduler.scheduleAtFixedRate(new Runnable() {
                // After a first 2-second delay this runs every 2 seconds until the scheduler is
                // shut down; once loadingDone is true, each run returns at once.
                public void run() {
                    if (!loadingDone) {
                        // The check touches views, so it is posted to the UI thread. Any exception
                        // there is swallowed and the next tick tries again.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    View loadingView = rootView.findViewById(R.id.view_loading_parent);
                                    if (loadingView != null) {
                                        int[] location = new int[2];
                                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                                        loadingView.getLocationOnScreen(location); // screen coordinate, <0 = left screen, > metrics.widthPixels = right screen
                                        // The board only counts as on screen when its left edge is
                                        // at or right of 0 and no further right than the
                                        // display width. An x of exactly 0 is treated as on
                                        // screen.
                                        if (location[0] >= 0 && location[0] <= metrics.widthPixels) {
                                            // The countdown starts at 0, so the first on-screen
                                            // tick finishes loading. Each off-screen tick sets it
                                            // to 1, so after coming back the board must be seen on
                                            // two ticks in a row: the first lowers it to 0 and the
                                            // second finishes.
                                            if (loadingCountdown <= 0) {
                                                loadingView.setVisibility(View.GONE);
                                                loadingDone = true;
                                                // Quote updates are switched on only here, and the
                                                // list is redrawn once more 2 seconds later on the
                                                // UI thread.
                                                ServiceRequests.setStockQuote(getActivity(), true);
                                                scheduler.schedule(new Runnable() {
                                                    public void run() {
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                stockListAdapter.notifyDataSetChanged();
                                                            }
                                                        });
                                                    }
                                                }, 2, TimeUnit.SECONDS);
                                            }
                                            else {
                                                loadingCountdown -= 1;
                                            }
                                        }
                                        else {
                                            loadingCountdown = 1;
                                        }
                                    }
                                }
                                catch (Exception e) {
                                    // ignore
                                }
                            }
                        });
                    }
                }
            }, 2, 2, TimeUnit.SECONDS);

            // The loading view starts visible and stays so until the poll finds the board on
            // screen.
            View loadingView = rootView.findViewById(R.id.view_loading_parent);
            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }
        }

        return rootView;
    }

    /**
     * Needs setBooks to have run first, because both adapters are created there.
     */
    public void updateStock(Position2 market) {
        orderBookAdapter.setMarket(market);
        tradeBookAdapter.setFilter(market);
    }

    /**
     * Builds new order-book and trade-book adapters on every call and attaches them to the panel's
     * two lists; refreshOrderBook, refreshTradeBook and updateStock then work on these.
     */
    public void setBooks(List<Trade> buyList, List<Trade> sellList, List<PriceRecord> priceList) {
        orderBookAdapter = new OrderBookAdapter(getActivity(), buyList, sellList, null, null);
        tradeBookAdapter = new TradeBookAdapter(getActivity(), priceList, null, null, null);
        ((ListView) orderBookView.findViewById(R.id.listView_orderBook)).setAdapter(orderBookAdapter);
        ((ListView) orderBookView.findViewById(R.id.listView_tradeBook)).setAdapter(tradeBookAdapter);
    }
}
