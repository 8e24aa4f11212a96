/*
 * Shows a stock board: a quote list of the chosen stocks under sortable column headers whose
 * titles are the chosen fields, two slide-in side panels for picking stocks and fields, three tabs
 * that switch the report category (RG, NG, TN), and an order book panel with price labels.
 * onCreateView builds every view once, wires all clicks, list taps and focus changes to one
 * PersonalQuotePresenter, and the presenter calls back the public methods here to open or close
 * panels, select a quote, fill the books or push new data. Only one side panel can be open at a
 * time, as tracked by panelState, and the choice made in a panel is applied only when closePanel's
 * slide-back animation ends. Header 0 is always the Code column and headers 1 and up follow the
 * fields selected in settingAdapter, in order. The quote list reads and writes the shared
 * StockData.stocksPrev.
 */
package app.stock.board;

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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.OrderBookAdapter;
import app.adapter.SelectionAdapter;
import app.adapter.StockListAdapter2;
import app.adapter.TradeBookAdapter;
import app.common.FeedConfig;
import app.common.FeedConfig.NumberSuffixMode;
import app.common.FeedConfig.ReportCategory;
import app.common.FeedConfig.ViewType;
import app.common.FormatUtil;
import app.common.MenuHelper;
import app.common.StockData;
import app.model.PriceRecord;
import app.model.Position2;
import app.model.Profile;
import app.model.Trade;
import app.portfolio.PersonalQuotePresenter;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.activity.MainActivity;
import id.co.belviria.postmaterial.view.SortableHeader;
import id.co.belviria.postmaterial.view.StatusLabelHolder;

import java.util.ArrayList;
import java.util.List;

import static id.co.belviria.postmaterial.R.id.*;

/**
 * The view tree is kept in rootView across onCreateView calls, so each field below is set up once
 * and then reused.
 */
public class StockBoardFragment2 extends Fragment {


    /**
     * Which side panel is open; the open methods act only from NONE, and closePanel returns it to
     * NONE only when its animation ends.
     */
    private PanelState panelState = PanelState.NONE;
    /**
     * Holds the view id of the selected tab text view (textView_tabRG, textView_tabNG or
     * textView_tabTN), not an index; setTab compares ids and closePanel maps the id to a report
     * category.
     */
    private int currentTab;
    /**
     * Created in onCreateView before any listener is set, since it is the listener for every
     * click; released in onDestroy.
     */
    private PersonalQuotePresenter boardController;


    private View rootView;
    private View mainContent;

    /**
     * stockListAdapter lists every stock in the search panel for picking; settingAdapter lists the
     * fields, with at most 7 picks in landscape and 5 in portrait, the same as the number of field
     * columns.
     */
    private SelectionAdapter stockListAdapter, settingAdapter;
    private StockListAdapter2 quoteAdapter;
    /**
     * Name and value labels in the order book panel, filled by showStock.
     */
    private StatusLabelHolder prevStatus, openStatus, highStatus,
            lowStatus, volumeStatus, valueStatus, changePercentStatus, changeStatus;
    /**
     * Index 0 is the Code header, which has no container; indices 1 and up are one per field
     * column, so the list holds 6 entries in portrait and 8 in landscape.
     */
    private List<SortableHeader> quoteRows = new ArrayList<>();
    private EditText searchInput;
    private View searchPanel, coverView, tabRgIndicator, tabNgIndicator, tabTnIndicator,
            orderBookPanel, settingPanel;
    /**
     * Full, unfiltered copy of the search list, so the filter always starts from every stock and
     * deleting text widens the result again.
     */
    private List<Profile> stockList = new ArrayList<>();

    private TradeBookAdapter tradeBookAdapter;
    private OrderBookAdapter orderBookAdapter;
    private TextView stockCodeView, stockNameView, lastValueView;
    /**
     * panelWidth 0 means not yet measured; orderBookWidth stays -1 until computeWidths runs.
     */
    private int panelWidth = 0, orderBookWidth = -1;


    /**
     * Retitles the field headers from the selected fields, shows only the columns in use and puts
     * the sort icon back on the header the quote list is sorted by.
     */
    private void refreshQuotes() {
        List<String> stockCodes = settingAdapter.getSelected();

        // Field i goes to header i + 1 because header 0 is Code; each field past the last header
        // throws, is caught and shows a notice, so in portrait a sixth field reaches get(6) on a
        // list of 6 and gives one notice.
        for (int i = 0; i < stockCodes.size(); i++) {
            try {
                quoteRows.get(i + 1).setTitle(stockCodes.get(i));
            } catch (IndexOutOfBoundsException e) {
                MainActivity.showNotice("Notice", "Max Reached");
            }
        }

        boolean sortByCode = true;
        // Header i is shown when i is at most the field count: with 3 fields, headers 1 to 3 are
        // shown and 4 and 5 are hidden.
        for (int i = 1; i < quoteRows.size(); i++) {
            if (i < stockCodes.size() + 1) {
                quoteRows.get(i).setContainerVisible(true);
            } else {
                quoteRows.get(i).setContainerVisible(false);
            }
        }


        // Every icon is hidden first, then shown again only on a header that is visible (index at
        // most the field count) and whose title equals the quote adapter's sort key; a match
        // clears sortByCode.
        for (SortableHeader row : quoteRows) {
            row.hideSortIcon();
            if (quoteRows.indexOf(row) <= stockCodes.size() && row.getTitle().equals(quoteAdapter.getSortKey())) {
                row.setSortOrder(quoteAdapter.isSortedByCodeAscending());
                sortByCode = false;
            }
        }


        // When no visible header matches and the list is sorted by something other than Code, the
        // sort field has been taken off the board, so the list falls back to sorting by Code
        // through header 0.
        if (sortByCode && !quoteAdapter.getSortKey().equals("Code")) {
            selectQuote(-1);
        }
    }

    /**
     * Measures only once, on the first order book toggle, when the root view has been laid out;
     * later calls keep the first values.
     */
    private void computeWidths() {
        if (panelWidth == 0) {
            panelWidth = rootView.getWidth();

            // Integer maths: a 1080 px root gives 1080 * 2 / 3 = 720 in portrait and 1080 * 2 / 5
            // = 432 in landscape.
            if (!FormatUtil.isLandscape()) {
                orderBookWidth = panelWidth * 2 / 3;
            } else {
                orderBookWidth = panelWidth * 2 / 5;
            }

        }

    }

    @Override
    public void onDestroy() {
        // onDestroy can run without onCreateView having created the presenter, hence the null
        // check.
        if (boardController != null) {
            boardController.release();
        }

        super.onDestroy();
    }

    /**
     * The empty text reaches the TextWatcher, and since every code contains the empty string the
     * search list shows every stock again.
     */
    public void clearSearch() {
        searchInput.setText("");
    }

    /**
     * Slides the main content back and applies the open panel's choice in the animation's end
     * callback; panelState keeps its value until then, so an open call during the slide is
     * ignored.
     */
    public void closePanel() {
        // The open methods clear this listener with setListener(null), so it never fires at the
        // end of an open animation.
        mainContent.animate().translationX(0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (panelState == PanelState.STOCK) {
                    searchInput.setText("");
                    searchInput.clearFocus();

                    // The panel is hidden by shrinking its width to 0; openSearchPanel gives it a
                    // width again.
                    ViewGroup.LayoutParams params = searchPanel.getLayoutParams();
                    params.width = 0;
                    searchPanel.setLayoutParams(params);

                    // Runs before getSelected is read below, so the codes used next come after
                    // this call.
                    stockListAdapter.collectChecked();

                    // RG is the default; only the NG and TN tab ids change it, so any other id
                    // keeps RG.
                    ReportCategory rptCat = ReportCategory.RG;

                    switch (currentTab) {
                        case textView_tabNG:
                            rptCat = ReportCategory.NG;
                            break;
                        case textView_tabTN:
                            rptCat = ReportCategory.TN;
                            break;
                    }

                    // The shared StockData.stocksPrev is replaced with the chosen stocks for the
                    // current tab's category, and the quote list shows the same list.
                    StockData.stocksPrev = FormatUtil.findStocks(rptCat, stockListAdapter.getSelected());
                    quoteAdapter.replaceItems(StockData.stocksPrev);

                    // A new stock set is always re-sorted by Code, and header 0 shows the
                    // direction that sortBy returns.
                    for (SortableHeader row : quoteRows) {
                        row.hideSortIcon();
                    }

                    quoteRows.get(0).setSortOrder(quoteAdapter.sortBy("Code"));

                    // Nothing is subscribed when no stock is selected.
                    if (boardController != null
                            && !stockListAdapter.getSelected().isEmpty()) {
                        boardController.subscribeStocks(stockListAdapter.getSelected());
                    }
                } else if (panelState == PanelState.SETTING) {
                    // Hides the setting panel, commits the field choice, retitles the headers,
                    // saves the fields through the presenter and then tells the quote list which
                    // fields to draw.
                    ViewGroup.LayoutParams params = settingPanel.getLayoutParams();
                    params.width = 0;
                    settingPanel.setLayoutParams(params);
                    settingAdapter.collectChecked();
                    // Must come after collectChecked, since refreshQuotes reads
                    // settingAdapter.getSelected.
                    refreshQuotes();

                    if (boardController != null) {
                        boardController.saveStockFields(settingAdapter.getSelected());
                    }

                    quoteAdapter.setSelectedCodes(settingAdapter.getSelected());
                    quoteAdapter.notifyDataSetChanged();
                }

                // Reset only after the work above, so neither panel can reopen halfway through
                // closing.
                panelState = PanelState.NONE;
            }
        }).start();

        // The cover slides back but is hidden at once, so it stops catching taps before the slide
        // ends.
        coverView.animate().translationX(0f).start();
        coverView.setVisibility(View.GONE);
    }

    public void hideProgress() {
        // Undoes the progress view made visible in onCreateView.
        rootView.findViewById(view_progress).setVisibility(View.GONE);
    }

    public void focusSearch() {
        searchInput.requestFocus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_board, container, false);

            // The stock tab content and the progress view start visible; hideProgress hides the
            // progress view later.
            rootView.findViewById(view_tabStock).setVisibility(View.VISIBLE);

            rootView.findViewById(view_progress).setVisibility(View.VISIBLE);

            mainContent = rootView.findViewById(linearLayout_mainContent);

            View streaming = rootView.findViewById(content_container);

            settingPanel = rootView.findViewById(linearLayout_setting);
            searchPanel = rootView.findViewById(linearLayout_searchStock);
            coverView = rootView.findViewById(view_cover);

            searchInput = (EditText) rootView.findViewById(editText_searchStock);

            tabRgIndicator = rootView.findViewById(imageView_tabActiveRG);
            tabNgIndicator = rootView.findViewById(imageView_tabActiveNG);
            tabTnIndicator = rootView.findViewById(imageView_tabActiveTN);

            orderBookPanel = rootView.findViewById(linearLayout_orderBook);
            stockCodeView = (TextView) orderBookPanel.findViewById(textView_stockCode);
            stockNameView = (TextView) orderBookPanel.findViewById(textView_stockName);
            lastValueView = (TextView) orderBookPanel.findViewById(textView_lastValue);

            // Each status label gets its fixed name once; showStock sets only values and colours.
            prevStatus = new StatusLabelHolder(rootView.findViewById(status_1));
            prevStatus.setName("Prev: ");

            openStatus = new StatusLabelHolder(rootView.findViewById(status_2));
            openStatus.setName("Open: ");
            highStatus = new StatusLabelHolder(rootView.findViewById(status_3));
            highStatus.setName("High: ");
            lowStatus = new StatusLabelHolder(rootView.findViewById(status_4));
            lowStatus.setName("Low: ");
            changeStatus = new StatusLabelHolder(rootView.findViewById(status_5));
            changeStatus.setName("Chg: ");
            changePercentStatus = new StatusLabelHolder(rootView.findViewById(status_6));
            changePercentStatus.setName("Ch(%): ");
            volumeStatus = new StatusLabelHolder(rootView.findViewById(status_7));
            volumeStatus.setName("Vol: ");
            valueStatus = new StatusLabelHolder(rootView.findViewById(status_8));
            valueStatus.setName("Val: ");

            // The Code header gets a null container because its column is never hidden; every show
            // or hide loop starts at index 1.
            quoteRows.add(new SortableHeader((TextView) streaming.findViewById(textView_quoteCode), (ImageView) streaming.findViewById(imageView_quoteCode), null));
            quoteRows.add(new SortableHeader((TextView) streaming.findViewById(textView_quote1), (ImageView) streaming.findViewById(imageView_quote1), streaming.findViewById(quoteHeader1)));
            quoteRows.add(new SortableHeader((TextView) streaming.findViewById(textView_quote2), (ImageView) streaming.findViewById(imageView_quote2), streaming.findViewById(quoteHeader2)));
            quoteRows.add(new SortableHeader((TextView) streaming.findViewById(textView_quote3), (ImageView) streaming.findViewById(imageView_quote3), streaming.findViewById(quoteHeader3)));
            quoteRows.add(new SortableHeader((TextView) streaming.findViewById(textView_quote4), (ImageView) streaming.findViewById(imageView_quote4), streaming.findViewById(quoteHeader4)));
            quoteRows.add(new SortableHeader((TextView) streaming.findViewById(textView_quote5), (ImageView) streaming.findViewById(imageView_quote5), streaming.findViewById(quoteHeader5)));

            // Landscape adds two more field columns, so the orientation at first creation fixes
            // the column count for the life of this view tree.
            if (FormatUtil.isLandscape()) {
                quoteRows.add(new SortableHeader((TextView) streaming.findViewById(textView_quote6), (ImageView) streaming.findViewById(imageView_quote6), streaming.findViewById(quoteHeader6)));
                quoteRows.add(new SortableHeader((TextView) streaming.findViewById(textView_quote7), (ImageView) streaming.findViewById(imageView_quote7), streaming.findViewById(quoteHeader7)));
            }

            searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence chars, int start, int before, int count) {
                    List<Profile> filteredList = new ArrayList<>();
                    String text = chars.toString().toUpperCase();
                    Profile tmp;
                    for (int i = 0; i < stockList.size(); i++) {
                        tmp = stockList.get(i);
                        if (tmp.getCode().toUpperCase().contains(text)) {
                            filteredList.add(tmp);
                        }
                    }
                    stockListAdapter.setItems(filteredList);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });


            // Created after all views are found and before the listeners below, which all point to
            // it.
            boardController = new PersonalQuotePresenter(this);


            rootView.findViewById(imageView_tabSetting).setOnClickListener(boardController);
            rootView.findViewById(imageView_tabStock).setOnClickListener(boardController);
            rootView.findViewById(button_clear_searchStock).setOnClickListener(boardController);
            rootView.findViewById(button_searchStock).setOnClickListener(boardController);
            coverView.setOnClickListener(boardController);

            rootView.findViewById(textView_tabRG).setOnClickListener(boardController);
            rootView.findViewById(textView_tabNG).setOnClickListener(boardController);
            rootView.findViewById(textView_tabTN).setOnClickListener(boardController);

            orderBookPanel.findViewById(button_close).setOnClickListener(boardController);
            orderBookPanel.setOnClickListener(boardController);

            ((ListView) rootView.findViewById(listView_quote)).setOnItemClickListener(boardController);

            searchInput.setOnFocusChangeListener(boardController);

            // Header 0 is registered on its own; the loop below covers the field headers.
            quoteRows.get(0).setOnTitleClickListener(boardController);

            for (int i = 1; i < quoteRows.size(); i++) {
                quoteRows.get(i).setOnTitleClickListener(boardController);
            }


            // Start state: the RG tab is marked and current, and the Code header shows sort order
            // true.
            quoteRows.get(0).setSortOrder(true);
            tabRgIndicator.setVisibility(View.VISIBLE);
            currentTab = textView_tabRG;


            quoteRows.get(0).setSortOrder(true);


            // Loaded first because the quote adapter and the setting adapter both start from these
            // fields.
            List<String> stockFields = boardController.loadStockFields();

            stockListAdapter = new SelectionAdapter(((MainActivity) getActivity()), null, ViewType.STOCK_LIST, 0, (TextView) rootView.findViewById(textView_counterStock));
            ((ListView) rootView.findViewById(listView_stock)).setAdapter(stockListAdapter);

            // Copies the search list before any text is typed, giving the filter its full source.
            stockList.addAll(stockListAdapter.getItems());

            // The quote list starts from whatever StockData.stocksPrev holds at this point.
            quoteAdapter = new StockListAdapter2(getActivity(), StockData.stocksPrev, stockFields);

            ((ListView) streaming.findViewById(listView_quote)).setAdapter(quoteAdapter);


            // Called only after both the stock list adapter and the quote adapter exist.
            boardController.loadPersonalStocks();

            // The pick limit of 7 or 5 equals the number of field headers added above for the same
            // orientation.
            settingAdapter = new SelectionAdapter(((MainActivity) getActivity()), stockFields, ViewType.STOCK, FormatUtil.isLandscape() ? 7 : 5, (TextView) rootView.findViewById(textView_counter));
            ((ListView) rootView.findViewById(listView_setting)).setAdapter(settingAdapter);

            // Fields beyond the available header columns are skipped
            for (int i = 0; i < stockFields.size(); i++) {
                try {
                    quoteRows.get(i + 1).setTitle(stockFields.get(i));
                } catch (Exception e) {

                }
            }

            // Same show rule as refreshQuotes: only headers 1 up to the field count are visible.
            for (int i = 1; i < quoteRows.size(); i++) {
                try {
                    if (i < stockFields.size() + 1) {
                        quoteRows.get(i).setContainerVisible(true);
                    } else {
                        quoteRows.get(i).setContainerVisible(false);
                    }
                } catch (Exception e) {

                }
            }
        }

        return rootView;
    }

    /**
     * The book adapters exist only after setBookData, so both book notify methods skip until then.
     */
    public void notifyOrderBookChanged() {
        if (orderBookAdapter != null) {
            orderBookAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sorting again before the redraw keeps the chosen order when prices change.
     */
    public void notifyQuoteChanged() {
        quoteAdapter.reapplySort();
        quoteAdapter.notifyDataSetChanged();
    }

    public void notifyTradeBookChanged() {
        if (tradeBookAdapter != null) {
            tradeBookAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the field panel 200 dp wide and shifts the main content and the cover left by the same
     * width; does nothing when a panel is already open.
     */
    public void openSettingPanel() {
        if (panelState == PanelState.NONE) {
            float width = FormatUtil.dpToPx(getActivity(), 200f);

            ViewGroup.LayoutParams params = settingPanel.getLayoutParams();
            params.width = (int) width;
            settingPanel.setLayoutParams(params);

            // Clearing the listener stops closePanel's end callback from firing after this slide,
            // which would hide the panel and reset panelState at once.
            mainContent.animate().setListener(null).translationX(-width).start();
            coverView.animate().translationX(-width).start();
            // The visible cover catches taps on the shifted content; its click goes to the
            // presenter.
            coverView.setVisibility(View.VISIBLE);
            panelState = PanelState.SETTING;
        }
    }

    /**
     * Same as openSettingPanel but for the stock search panel, setting panelState to STOCK so
     * closePanel applies the stock choice.
     */
    public void openSearchPanel() {
        if (panelState == PanelState.NONE) {
            float width = FormatUtil.dpToPx(getActivity(), 200f);

            ViewGroup.LayoutParams params = searchPanel.getLayoutParams();
            params.width = (int) width;
            searchPanel.setLayoutParams(params);

            mainContent.animate().setListener(null).translationX(-width).start();
            coverView.animate().translationX(-width).start();
            coverView.setVisibility(View.VISIBLE);
            panelState = PanelState.STOCK;
        }
    }

    /**
     * Each call builds new book adapters over the given lists and replaces those on the two list
     * views; updateBooks and the notify methods then act on these.
     */
    public void setBookData(List<Trade> buyBook, List<Trade> sellBook, List<PriceRecord> sales) {
        orderBookAdapter = new OrderBookAdapter(getActivity(), buyBook, sellBook, null, null);
        tradeBookAdapter = new TradeBookAdapter(getActivity(), sales, null, null, null);

        ((ListView) orderBookPanel.findViewById(listView_orderBook)).setAdapter(orderBookAdapter);
        ((ListView) orderBookPanel.findViewById(listView_tradeBook)).setAdapter(tradeBookAdapter);

    }

    /**
     * Index -1 sorts by Code on header 0; index k sorts by the k-th selected field on header k +
     * 1, so index 2 uses field 2 and header 3.
     */
    public void selectQuote(int index) {
        for (SortableHeader row : quoteRows) {
            row.hideSortIcon();
        }

        quoteRows.get(index + 1).setSortOrder(quoteAdapter.sortBy(index == -1 ? "Code" : settingAdapter.getSelected().get(index)));
    }

    /**
     * Exactly one of the clear and search buttons is shown at a time.
     */
    public void setSearching(boolean isSearching) {
        rootView.findViewById(button_clear_searchStock).setVisibility(isSearching ? View.VISIBLE : View.GONE);
        rootView.findViewById(button_searchStock).setVisibility(isSearching ? View.GONE : View.VISIBLE);
    }

    /**
     * Marks the given codes in the search list and loads their RG stocks into the shared list and
     * the quote list, whatever tab is current, then re-sorts and redraws.
     */
    public void setStockCodes(List<String> codes) {

        stockListAdapter.setSelected(codes);
        StockData.stocksPrev = FormatUtil.findStocks(FeedConfig.ReportCategory.RG, codes);
        quoteAdapter.replaceItems(StockData.stocksPrev);
        notifyQuoteChanged();

    }

    /**
     * Does nothing when the tab is already current; otherwise marks only the new tab, loads its
     * category's stocks and re-sorts by Code. An id other than the three tabs leaves every
     * indicator hidden and the items unchanged but still re-sorts.
     */
    public void setTab(int tab) {

        if (currentTab != tab) {
            currentTab = tab;
            tabRgIndicator.setVisibility(View.GONE);
            tabNgIndicator.setVisibility(View.GONE);
            tabTnIndicator.setVisibility(View.GONE);

            switch (tab) {
                case textView_tabRG:
                    tabRgIndicator.setVisibility(View.VISIBLE);
                    quoteAdapter.replaceItems(FormatUtil.findStocks(ReportCategory.RG, stockListAdapter.getSelected()));
                    break;
                case textView_tabNG:
                    tabNgIndicator.setVisibility(View.VISIBLE);
                    quoteAdapter.replaceItems(FormatUtil.findStocks(ReportCategory.NG, stockListAdapter.getSelected()));
                    break;
                case textView_tabTN:
                    tabTnIndicator.setVisibility(View.VISIBLE);
                    quoteAdapter.replaceItems(FormatUtil.findStocks(ReportCategory.TN, stockListAdapter.getSelected()));
                    break;
            }

            for (SortableHeader row : quoteRows) {
                row.hideSortIcon();
            }

            quoteRows.get(0).setSortOrder(quoteAdapter.sortBy("Code"));
        }

    }

    /**
     * The Prev label shows getPrevPrice, and it is the base for change and for the Open, High
     * and Low colours. getLastPrice is used as the last price.
     */
    public void showStock(Position2 s) {

        // The code and name are struck through when hasSyariahAccount is on and the stock is not in
        // shariaCodes.
        if (!StockData.shariaCodes.contains(s.getSecurityCode()) && StockData.hasSyariahAccount) {
            stockCodeView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            stockNameView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        } else {
            // Clearing only the strike bit keeps the other paint flags as they are.
            stockCodeView.setPaintFlags(stockCodeView.getPaintFlags()
                    & (~Paint.STRIKE_THRU_TEXT_FLAG));
            stockNameView.setPaintFlags(stockNameView.getPaintFlags()
                    & (~Paint.STRIKE_THRU_TEXT_FLAG));
        }

        stockCodeView.setText(s.getSecurityCode());
        stockNameView.setText(s.getSecurityName());

        prevStatus.setValue(FormatUtil
                .formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, s.getPrevPrice()));

        // Change is last minus previous: last 1050 and prev 1000 give +50.
        double change = s.getLastPrice() - s.getPrevPrice();

        if (s.getLastPrice() != 0.0) {
            openStatus.setValue(FormatUtil.formatValue(
                    NumberSuffixMode.NO_NUMBER_BEHIND, s.getOpenPrice()));
            highStatus.setValue(FormatUtil.formatValue(
                    NumberSuffixMode.NO_NUMBER_BEHIND, s.getHighPrice()));
            lowStatus.setValue(FormatUtil.formatValue(
                    NumberSuffixMode.NO_NUMBER_BEHIND, s.getLowPrice()));

            lastValueView.setText(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND,
                    s.getLastPrice()));
        } else {
            // No last price yet: show the previous value everywhere and no change
            change = 0f;

            openStatus.setValue(FormatUtil.formatValue(
                    NumberSuffixMode.NO_NUMBER_BEHIND, s.getPrevPrice()));
            highStatus.setValue(FormatUtil.formatValue(
                    NumberSuffixMode.NO_NUMBER_BEHIND, s.getPrevPrice()));

            lowStatus.setValue(FormatUtil.formatValue(
                    NumberSuffixMode.NO_NUMBER_BEHIND, s.getPrevPrice()));

            lastValueView.setText(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND,
                    s.getPrevPrice()));
        }

        // Change and last price share one colour by sign: green above 0, red below, yellow at 0,
        // which is also the case when there is no last price.
        if (change > 0) {
            changeStatus.setValueColor(ContextCompat.getColor(getActivity(),
                    R.color.kim_ihsg_green));
            changePercentStatus.setValueColor(ContextCompat
                    .getColor(getActivity(), R.color.kim_ihsg_green));

            lastValueView.setTextColor(ContextCompat.getColor(getActivity(),
                    R.color.kim_ihsg_green));
        } else if (change < 0) {
            changeStatus.setValueColor(ContextCompat.getColor(getActivity(),
                    R.color.ihsg_red_font));
            changePercentStatus.setValueColor(ContextCompat
                    .getColor(getActivity(), R.color.ihsg_red_font));

            lastValueView.setTextColor(ContextCompat.getColor(getActivity(),
                    R.color.ihsg_red_font));
        } else {
            changeStatus.setValueColor(ContextCompat.getColor(getActivity(),
                    R.color.kim_view_yellow));
            changePercentStatus.setValueColor(ContextCompat.getColor(
                    getActivity(), R.color.kim_view_yellow));

            lastValueView.setTextColor(ContextCompat.getColor(getActivity(),
                    R.color.kim_view_yellow));
        }

        // High, open and low are each coloured against prev: 0 or equal to prev is yellow, above
        // is green, below is red; with prev 1000, a high of 1020 is green and a low of 980 is red.
        if (s.getHighPrice() == 0 || s.getHighPrice() == s.getPrevPrice()) {
            highStatus.setValueColor(ContextCompat.getColor(getActivity(),
                    R.color.kim_view_yellow));
        } else if (s.getHighPrice() > s.getPrevPrice()) {
            highStatus.setValueColor(ContextCompat.getColor(getActivity(),
                    R.color.kim_ihsg_green));
        } else {
            highStatus.setValueColor(ContextCompat.getColor(getActivity(),
                    R.color.ihsg_red_font));
        }

        if (s.getOpenPrice() == 0 || s.getOpenPrice() == s.getPrevPrice()) {
            openStatus.setValueColor(ContextCompat.getColor(getActivity(),
                    R.color.kim_view_yellow));
        } else if (s.getOpenPrice() > s.getPrevPrice()) {
            openStatus.setValueColor(ContextCompat.getColor(getActivity(),
                    R.color.kim_ihsg_green));
        } else {
            openStatus.setValueColor(ContextCompat.getColor(getActivity(),
                    R.color.ihsg_red_font));
        }

        if (s.getLowPrice() == 0 || s.getLowPrice() == s.getPrevPrice()) {
            lowStatus.setValueColor(ContextCompat.getColor(getActivity(),
                    R.color.kim_view_yellow));
        } else if (s.getLowPrice() > s.getPrevPrice()) {
            lowStatus.setValueColor(ContextCompat.getColor(getActivity(),
                    R.color.kim_ihsg_green));
        } else {
            lowStatus.setValueColor(ContextCompat.getColor(getActivity(),
                    R.color.ihsg_red_font));
        }

        String prefix = "";
        // Zero also gets "+", so no change shows as "+" then the formatted 0.
        if (change >= 0) {
            prefix = "+";
        }

        changeStatus.setValue(prefix
                + FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND,
                change));

        // The percent is change over prev as given by formatPercent, with the % sign removed
        // because the label name already says (%).
        changePercentStatus
                .setValue(prefix
                        + FormatUtil.formatPercent(change,
                        s.getPrevPrice()).replace("%", ""));

        volumeStatus.setValue(FormatUtil.formatValue(
                NumberSuffixMode.SHORTEN_ONE_NUMBER_BEHIND, s.getValue()));

        valueStatus.setValue(FormatUtil.formatValue(
                NumberSuffixMode.SHORTEN_ONE_NUMBER_BEHIND, s.getVolume()));

    }

    /**
     * Opens only when the panel's width is 0 and closes only when it is not, so repeated calls
     * with the same flag do nothing; widths are measured on the first call.
     */
    public void toggleOrderBook(boolean isVisible) {
        computeWidths();

        if (isVisible && orderBookPanel.getWidth() == 0) {
            MenuHelper.animateWidth(0, orderBookWidth, orderBookPanel).start();
        } else if (!isVisible && orderBookPanel.getWidth() != 0) {
            ValueAnimator anim = MenuHelper.animateWidth(orderBookWidth, 0, orderBookPanel);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {

                    // After the panel has shrunk, the presenter clears the selected quote and the
                    // order book is redrawn.
                    boardController.deselectQuote();
                    notifyOrderBookChanged();


                }
            });
            anim.start();
        }
    }

    /**
     * Needs setBookData to have run first, since both book adapters are used here without a null
     * check.
     */
    public void updateBooks(Position2 s) {

        orderBookAdapter.setMarket(s);
        tradeBookAdapter.setFilter(s);

    }

    /**
     * NONE means no side panel; STOCK is the search panel and SETTING the field panel.
     */
    private enum PanelState {
        NONE, STOCK, SETTING
    }


}
