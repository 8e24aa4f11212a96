/*
 * Shows one stock's trading screen: a header with code and name, quote status labels, an order
 * book, a trade list and a broker summary, and on the tablet variant a stock search panel. The
 * page type is fixed in onCreate() from the PARAMETER argument. It decides which shared StockData
 * stock is shown, which layout is inflated, and whether the search panel and the volume and
 * frequency labels exist. onCreateView() finds every view once and wires a single
 * StockTabController as the listener for the tabs, column headers, stock header and search
 * results. Callers then push data in: setTradeData() must run before refreshTradeList(),
 * refreshSummary() or addTradeRecord(), since it creates the adapters they use, while
 * updateQuote(), updateOrderBook() and updateStockHeader() need the views from onCreateView().
 */
package app.keyindicator;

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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.BrokerTradeAdapter;
import app.adapter.ListItemAdapter;
import app.adapter.TradeBookAdapter;
import app.common.FeedConfig.MenuItemType;
import app.common.FeedConfig.NumberSuffixMode;
import app.common.FeedConfig.ReportCategory;
import app.common.FormatUtil;
import app.common.MenuHelper;
import app.common.StockData;
import app.model.Holding;
import app.model.Position2;
import app.model.PriceRecord;
import app.stock.detail.StockTabController;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.view.OrderBookView;
import id.co.belviria.postmaterial.view.StatusLabelHolder;

import java.util.ArrayList;
import java.util.List;

public class TradeBookFragment extends Fragment {
    /**
     * Chosen once in onCreate(); every later branch on layout, stock source and optional views
     * reads it, so changing it after onCreateView() would leave views built for the other type.
     */
    private MenuItemType pageType;
    private TradeBookAdapter tradeListAdapter;
    private BrokerTradeAdapter summaryAdapter;
    /**
     * Cached so onCreateView() builds the hierarchy only on its first call; later calls hand back
     * the same view with the same field references.
     */
    private View rootView;
    private TextView stockCodeView;
    private TextView stockNameView;
    private TextView buyerView;
    private TextView sellerView;

    /**
     * Only selectTab() shows or hides the ping columns, and only on a landscape COMPLETE_BOOK
     * page.
     */
    private TextView bidPingView;
    private TextView offerPingView;
    private TextView lastValueView;
    private StatusLabelHolder prevStatus;
    private StatusLabelHolder openStatus;
    private StatusLabelHolder highStatus;
    private StatusLabelHolder lowStatus;
    private StatusLabelHolder changeStatus;
    private StatusLabelHolder changePctStatus;
    private StatusLabelHolder valueStatus;
    private StatusLabelHolder volumeStatus;
    private StatusLabelHolder freqStatus;
    private OrderBookView orderBookView;

    /**
     * After selectTab() with a known tab id, exactly one of these three markers is visible; an
     * unknown id leaves all three hidden.
     */
    private View tabRgIndicator;
    private View tabNgIndicator;
    private View tabTnIndicator;

    /**
     * searchView, searchInput and searchAdapter are assigned only on a TABLET_FEATURE page.
     */
    private View searchView;
    private EditText searchInput;
    private StockTabController tabController;
    private ListItemAdapter searchAdapter;
    /**
     * Target pixel height for the opening animation, converted from 200 dp; set only on
     * TABLET_FEATURE pages.
     */
    private int searchViewHeight;

    /**
     * Default for a fragment built without newInstance(): COMPLETE_BOOK, which shows
     * StockData.selectedStock.
     */
    public TradeBookFragment() {
        pageType = MenuItemType.COMPLETE_BOOK;
    }

    public static TradeBookFragment newInstance() {
        TradeBookFragment fragment = new TradeBookFragment();
        Bundle args = new Bundle();
        // PARAMETER true is the flag onCreate() checks to choose TABLET_FEATURE; without it the page
        // stays COMPLETE_BOOK.
        args.putBoolean("PARAMETER", true);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Routes taps on the four column headers of the view_tradeBook section to tabController; it
     * must run after tabController is built in onCreateView(), or the headers would get null
     * listeners.
     */
    private void bindTabClicks() {
        View view = rootView.findViewById(R.id.view_tradeBook);
        view.findViewById(R.id.textView_code).setOnClickListener(tabController);
        view.findViewById(R.id.textView_buyVolume).setOnClickListener(tabController);
        view.findViewById(R.id.textView_sellVolume).setOnClickListener(tabController);
        view.findViewById(R.id.textView_net).setOnClickListener(tabController);
    }

    @Override
    public void onDestroy() {
        // tabController is null if onCreateView() never built the view.
        if (tabController != null) {
            tabController.release();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no bundle from getArguments(), pageType keeps the constructor default COMPLETE_BOOK. A missing
        // or false PARAMETER also gives COMPLETE_BOOK.
        if(getArguments() != null) {
            pageType = getArguments().getBoolean("PARAMETER", false) ? MenuItemType.TABLET_FEATURE : MenuItemType.COMPLETE_BOOK;
        }
    }

    /**
     * Reads the shared static StockData field on every call, so a method that calls it several
     * times, as updateStockHeader() does, sees any change made in between; callers treat null as
     * no stock.
     */
    public Position2 getStock() {
        if (pageType == MenuItemType.COMPLETE_BOOK) {
            return StockData.selectedStock;
        }
        else {
            return StockData.comparedStock;
        }
    }

    /**
     * Hides all three tab markers, then shows the one for id. Only the NG tab switches the header
     * labels to buyer and seller; any other id, TN included, leaves category at RG and sets the
     * frequency labels. The category drives labels and ping columns only; no data is loaded here.
     */
    public void selectTab(int id) {
        tabRgIndicator.setVisibility(View.GONE);
        tabNgIndicator.setVisibility(View.GONE);
        tabTnIndicator.setVisibility(View.GONE);
        ReportCategory category = ReportCategory.RG;

        switch (id) {
            case R.id.textView_tabRG:
                tabRgIndicator.setVisibility(View.VISIBLE);
                break;
            case R.id.textView_tabNG:
                category = ReportCategory.NG;
                tabNgIndicator.setVisibility(View.VISIBLE);
                break;
            case R.id.textView_tabTN:
                tabTnIndicator.setVisibility(View.VISIBLE);
                break;
        }

        if (category == ReportCategory.NG) {
            buyerView.setText(R.string.buyer);
            sellerView.setText(R.string.seller);
            // The ping columns are toggled only on a landscape COMPLETE_BOOK page; on other pages
            // their visibility is whatever the layout set.
            if (FormatUtil.isLandscape() && pageType == MenuItemType.COMPLETE_BOOK) {
                bidPingView.setVisibility(View.GONE);
                offerPingView.setVisibility(View.GONE);
            }
        }
        else {
            buyerView.setText(R.string.b_freq);
            sellerView.setText(R.string.o_freq);
            if (FormatUtil.isLandscape() && pageType == MenuItemType.COMPLETE_BOOK) {
                bidPingView.setVisibility(View.VISIBLE);
                offerPingView.setVisibility(View.VISIBLE);
            }
        }
    }



    public MenuItemType getPageType() {
        return pageType;
    }

    /**
     * searchView is assigned only on TABLET_FEATURE pages, so this is for that page type. A panel
     * partway through its closing animation still counts as visible until onAnimationEnd sets it
     * to GONE.
     */
    public boolean isSearchVisible() {
        return searchView.getVisibility() == View.VISIBLE;
    }

    /**
     * Notifies the adapter from the last setTradeData() call that its lists changed; no adapter is
     * rebuilt here.
     */
    public void refreshTradeList() {
        tradeListAdapter.notifyDataSetChanged();
    }

    public void refreshSummary() {
        summaryAdapter.notifyDataSetChanged();
    }

    /**
     * Acts only on a real transition, showing from GONE or hiding from VISIBLE; a request for the
     * current state, or any request while the panel is INVISIBLE, does nothing.
     */
    public void setSearchVisible(boolean show) {
        if (searchView.getVisibility() == View.GONE && show) {
            searchView.setVisibility(View.VISIBLE);
            // Visibility is set before the height animation, so the panel is shown while it grows
            // from 0 to searchViewHeight.
            ValueAnimator animator = MenuHelper.animateHeight(0, searchViewHeight, searchView);
            animator.start();

            // append() adds the current code to whatever text is already there. Hiding clears the
            // field, so each opening starts from the code alone and the TextWatcher filters by it;
            // for example, code "AB" lists the holdings whose code or name contains "AB".
            searchInput.append(stockCodeView.getText());
            searchInput.setVisibility(View.VISIBLE);
            searchInput.requestFocus();
        }
        else if (searchView.getVisibility() == View.VISIBLE && !show) {
            // Shrinks from the current measured height rather than searchViewHeight. GONE is set
            // only when the animation ends, so the panel stays laid out while it shrinks.
            final ValueAnimator animator = MenuHelper.animateHeight(searchView.getHeight(), 0, searchView);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    searchView.setVisibility(View.GONE);
                }
            });
            // Clearing fires onTextChanged with empty text, which every holding contains, so the
            // list is full again before the next opening.
            searchInput.setText("");
            animator.start();
        }
    }

    /**
     * Does nothing while getStock() is null, leaving the previous header text in place.
     */
    public void updateStockHeader() {
        if (getStock() != null) {
            // The strike-through is drawn only when hasSyariahAccount is on and the code is not in
            // shariaCodes. This branch replaces all paint flags with strike-through plus
            // anti-alias.
            if (!StockData.shariaCodes.contains(getStock().getSecurityCode()) &&
                    StockData.hasSyariahAccount) {
                stockCodeView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                stockNameView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            }
            else {
                // Clears only the strike-through bit and keeps the other flags; for example,
                // ANTI_ALIAS plus STRIKE_THRU becomes ANTI_ALIAS alone.
                stockCodeView.setPaintFlags(stockCodeView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                stockNameView.setPaintFlags(stockNameView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            }
            stockCodeView.setText(getStock().getSecurityCode());
            stockNameView.setText(getStock().getSecurityName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Everything up to the return runs once per fragment instance; a second call skips
        // straight to returning the cached rootView.
        if (rootView == null) {
            // COMPLETE_BOOK passes the landscape flag to OrderBookView; TABLET_FEATURE inflates
            // the custom layout, the only one whose search panel is looked up.
            if (pageType == MenuItemType.COMPLETE_BOOK) {
                rootView = inflater.inflate(R.layout.fragment_complete_book, container, false);
                orderBookView = new OrderBookView(getActivity(), FormatUtil.isLandscape());
            }
            else {
                rootView = inflater.inflate(R.layout.fragment_complete_book_custom, container, false);
                orderBookView = new OrderBookView(getActivity());
                searchView = rootView.findViewById(R.id.view_search);
            }
            // The order book view is built in code and added into the layout's
            // linearLayout_orderBook container.
            LinearLayout container2 = (LinearLayout) rootView.findViewById(R.id.linearLayout_orderBook);
            container2.addView(orderBookView);
            stockCodeView = (TextView) rootView.findViewById(R.id.textView_stockCode);
            stockNameView = (TextView) rootView.findViewById(R.id.textView_stockName);
            tabRgIndicator = rootView.findViewById(R.id.imageView_tabActiveRG);
            tabNgIndicator = rootView.findViewById(R.id.imageView_tabActiveNG);
            tabTnIndicator = rootView.findViewById(R.id.imageView_tabActiveTN);
            buyerView = (TextView) rootView.findViewById(R.id.textView_buyer);
            sellerView = (TextView) rootView.findViewById(R.id.textView_seller);
            bidPingView = (TextView) rootView.findViewById(R.id.textView_bidPing);
            offerPingView = (TextView) rootView.findViewById(R.id.textView_offerPing);
            lastValueView = (TextView) rootView.findViewById(R.id.textView_lastValue);
            // Each status_N include holds a name and value TextView pair; status1 is reused as a
            // cursor over status_1 to status_7.
            View status1 = rootView.findViewById(R.id.status_1);
            prevStatus = new StatusLabelHolder(
                    (TextView) status1.findViewById(R.id.textView_statusName),
                    (TextView) status1.findViewById(R.id.textView_statusValue));
            prevStatus.setName("Prev: ");
            status1 = rootView.findViewById(R.id.status_2);
            openStatus = new StatusLabelHolder(
                    (TextView) status1.findViewById(R.id.textView_statusName),
                    (TextView) status1.findViewById(R.id.textView_statusValue));
            openStatus.setName("Open: ");
            status1 = rootView.findViewById(R.id.status_3);
            highStatus = new StatusLabelHolder(
                    (TextView) status1.findViewById(R.id.textView_statusName),
                    (TextView) status1.findViewById(R.id.textView_statusValue));
            highStatus.setName("High: ");
            status1 = rootView.findViewById(R.id.status_4);
            lowStatus = new StatusLabelHolder(
                    (TextView) status1.findViewById(R.id.textView_statusName),
                    (TextView) status1.findViewById(R.id.textView_statusValue));
            lowStatus.setName("Low: ");
            status1 = rootView.findViewById(R.id.status_5);
            changeStatus = new StatusLabelHolder(
                    (TextView) status1.findViewById(R.id.textView_statusName),
                    (TextView) status1.findViewById(R.id.textView_statusValue));
            changeStatus.setName("Chg: ");
            status1 = rootView.findViewById(R.id.status_6);
            changePctStatus = new StatusLabelHolder(
                    (TextView) status1.findViewById(R.id.textView_statusName),
                    (TextView) status1.findViewById(R.id.textView_statusValue));
            changePctStatus.setName("Ch(%): ");
            status1 = rootView.findViewById(R.id.status_7);
            valueStatus = new StatusLabelHolder(
                    (TextView) status1.findViewById(R.id.textView_statusName),
                    (TextView) status1.findViewById(R.id.textView_statusValue));
            valueStatus.setName("Val: ");
            // A landscape COMPLETE_BOOK page skips status_8 and status_9, so volumeStatus and
            // freqStatus stay null there.
            if (pageType == MenuItemType.TABLET_FEATURE ||
                    (pageType == MenuItemType.COMPLETE_BOOK && !FormatUtil.isLandscape())) {
                volumeStatus = new StatusLabelHolder(
                        (TextView) rootView.findViewById(R.id.status_8).findViewById(R.id.textView_statusName),
                        (TextView) rootView.findViewById(R.id.status_8).findViewById(R.id.textView_statusValue));
                freqStatus = new StatusLabelHolder(
                        (TextView) rootView.findViewById(R.id.status_9).findViewById(R.id.textView_statusName),
                        (TextView) rootView.findViewById(R.id.status_9).findViewById(R.id.textView_statusValue)
                );
                volumeStatus.setName("Vol: ");
                freqStatus.setName("Freq: ");
            }
            // Starts on the RG tab. selectTab() needs the indicator and header views found above,
            // but not tabController, which is created on the next line.
            selectTab(R.id.textView_tabRG);
            // A single controller handles the tabs, column headers, stock header and search
            // results, so it must exist before any of the setOnClickListener calls below.
            tabController = new StockTabController(this);
            bindTabClicks();
            rootView.findViewById(R.id.textView_tabRG).setOnClickListener(tabController);
            rootView.findViewById(R.id.textView_tabNG).setOnClickListener(tabController);
            rootView.findViewById(R.id.textView_tabTN).setOnClickListener(tabController);
            if (pageType == MenuItemType.TABLET_FEATURE) {
                stockCodeView.setOnClickListener(tabController);
                stockNameView.setOnClickListener(tabController);
                // 200 dp converted to pixels by FormatUtil.dpToPx for the current screen.
                searchViewHeight = (int) FormatUtil.dpToPx(getActivity(), 200);
                searchInput = (EditText) searchView.findViewById(R.id.editText_searchStock);
                searchAdapter = new ListItemAdapter(getActivity(), R.layout.adapter_search, R.id.textView_search_code, R.id.textView_search_name, Holding.class);
                ListView list = (ListView) searchView.findViewById(R.id.listView_stock);
                list.setAdapter(searchAdapter);
                list.setOnItemClickListener(tabController);
                // Each text change rescans all of StockData.stockScores and replaces the adapter's
                // items. Both sides are upper-cased, so "ab" and "AB" give the same result.
                searchInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Keep the stocks whose code or name contains the typed text
                        List result = new ArrayList<>();
                        String text = s.toString().toUpperCase();
                        for (int i = 0; i < StockData.stockScores.size(); i++) {
                            Holding holding = StockData.stockScores.get(i);
                            if (holding.getCode().toUpperCase().contains(text) ||
                                    holding.getName().toUpperCase().contains(text)) {
                                result.add(holding);
                            }
                        }
                        searchAdapter.setItems(result);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
            }
            // Fills the header, then, only when a stock is set, asks the order book for that
            // stock's RG view.
            updateStockHeader();
            // Skipped while no stock is set for this page type (see getStock), as updateStockHeader
            // above also tolerates null.
            if (getStock() != null) {
                updateOrderBook(ReportCategory.RG, getStock().getSecurityCode());
            }
        }
        return rootView;
    }

    /**
     * Ignores a null quote. For example, with prev 1000 and last 1050, ch is 50 and sign is "+".
     * Chg and the last price turn green, and Ch(%) is formatPercent(50, 1000) with its percent
     * sign stripped.
     */
    public void updateQuote(Position2 quote) {
        if (quote != null) {
            prevStatus.setValue(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, quote.getPrevPrice()));

            double ch = (quote.getLastPrice() - quote.getPrevPrice());
            // sign is taken before the zero-last check below. With prev 1000 and last 0, ch is
            // -1000, so sign is empty; ch then becomes 0, and Chg shows the formatted 0 without a
            // plus, in yellow.
            String sign = (ch >= 0 ? "+" : "");
            // When last is 0, the last, open, high and low labels all show prev, and ch is forced
            // to 0 so the change reads as unchanged.
            if(quote.getLastPrice() == 0.0 ) {
                lastValueView.setText(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, quote.getPrevPrice()));
                openStatus.setValue(
                        FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, quote.getPrevPrice()));
                highStatus.setValue(
                        FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, quote.getPrevPrice()));
                lowStatus.setValue(
                        FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, quote.getPrevPrice()));
                ch = 0.0;
            } else {
                lastValueView.setText(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, quote.getLastPrice()));
                openStatus.setValue(
                        FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, quote.getOpenPrice()));
                highStatus.setValue(
                        FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, quote.getHighPrice()));
                lowStatus.setValue(
                        FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, quote.getLowPrice()));
            }

            // Open, high and low are each colored against prev: yellow when the price is 0 or
            // equals prev, green above it, red below. For example, prev 1000 with high 1020 is
            // green, low 980 is red and open 1000 is yellow. The colors use the quote's own values
            // even when the labels show prev.
            if(quote.getHighPrice() != 0.0 && quote.getHighPrice() != quote.getPrevPrice()) {
                if(quote.getHighPrice()  > quote.getPrevPrice())
                    highStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
                else highStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
            }
            else highStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));

            if(quote.getOpenPrice() != 0.0 && quote.getOpenPrice() != quote.getPrevPrice()) {
                if(quote.getOpenPrice() > quote.getPrevPrice())
                    openStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
                else openStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
            }
            else openStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));

            if(quote.getLowPrice() != 0.0 && quote.getLowPrice() != quote.getPrevPrice()) {
                if(quote.getLowPrice() > quote.getPrevPrice())
                    lowStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
                else lowStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
            }
            else lowStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));

            // Chg, Ch(%) and the last price share one color, taken from the sign of ch.
            if (ch > 0) {
                changeStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
                changePctStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
                lastValueView.setTextColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
            }
            else if (ch < 0) {
                changeStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
                changePctStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
                lastValueView.setTextColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
            }
            else {
                changeStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
                changePctStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
                lastValueView.setTextColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
            }

            changeStatus.setValue(
                    sign + FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, ch));
            // The percent sign from formatPercent is removed, and sign is prepended as it is for
            // Chg.
            changePctStatus.setValue(
                    sign +
                            FormatUtil.formatPercent(ch, quote.getPrevPrice()).replace("%", "")
            );

            // freqStatus and volumeStatus stay null on a landscape COMPLETE_BOOK page (see the
            // status_8/status_9 branch in onCreateView()), so each use is guarded.
            if (freqStatus != null) {
                // Frequency uses the two-digit shortened format; volume and value below use the
                // one-digit shortened format.
                freqStatus.setValue(
                        FormatUtil.formatValue(NumberSuffixMode.SHORTEN_TWO_NUMBER_BEHIND, quote.getFrequency()));
            }

            if (volumeStatus != null) {
                volumeStatus.setValue(
                        FormatUtil.formatValue(NumberSuffixMode.SHORTEN_ONE_NUMBER_BEHIND, quote.getVolume()));
            }

            valueStatus.setValue(
                    FormatUtil.formatValue(NumberSuffixMode.SHORTEN_ONE_NUMBER_BEHIND, quote.getValue()));
        }
    }

    public void updateOrderBook(ReportCategory category, String stockCode) {
        // Ignores null or empty codes and any code other than the current stock's, so late updates
        // for a previously shown stock are dropped, and all codes while no stock is set.
        if (stockCode != null && stockCode.length() > 0 && getStock() != null && stockCode.equals(getStock().getSecurityCode())) {
            orderBookView.update(category, stockCode);
        }
    }

    /**
     * Hands the quote to the trade list adapter's setFilter; tradeListAdapter is set only by
     * setTradeData(), which must have run first.
     */
    public void addTradeRecord(Position2 quote) {
        tradeListAdapter.setFilter(quote);
    }

    public void setTradeData(List<PriceRecord> timeSales, List<PriceRecord> domestic,
                             List<PriceRecord> foreign, Position2 quote) {
        // Each call builds new adapters and rebinds both lists. Needs rootView from onCreateView().
        tradeListAdapter = new TradeBookAdapter(getActivity(), timeSales, domestic, foreign, quote);
        // The summary adapter receives pageType but none of the trade lists.
        summaryAdapter = new BrokerTradeAdapter(getActivity(), pageType);

        // Both lists live inside the view_tradeBook section, the same section whose column headers
        // bindTabClicks() wires.
        ListView list = (ListView) rootView.findViewById(R.id.view_tradeBook)
                .findViewById(R.id.listView_tradeBook);
        list.setAdapter(tradeListAdapter);

        list = (ListView) rootView.findViewById(R.id.view_tradeBook)
                .findViewById(R.id.listView_stockSummary);
        list.setAdapter(summaryAdapter);
    }

    public void onTabChanged(int position) {

    }
}
