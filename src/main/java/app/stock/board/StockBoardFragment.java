/*
 * Runs a stock quote board. It shows a list of quotes with a fixed code column and up to seven
 * chosen extra columns, two slide-in side panels (one for picking stocks, one for picking columns)
 * and an order-book panel that opens beside the list. onCreateView builds every view once and
 * restores the saved stock and column choices through PersonalQuoteExtraPresenter. That presenter
 * receives every click, focus and item event and calls back into the public methods here. Opening
 * a panel only slides the content aside; closePanels commits the choices when its animation ends,
 * publishes the chosen stocks in StockData.stocksNext and saves them. onCreateView must run before
 * any other method, and bindBooks before updateBooks.
 */
package app.stock.board;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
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
import app.common.FormatUtil;
import app.common.MenuHelper;
import app.common.StockData;
import app.model.PriceRecord;
import app.model.Position2;
import app.model.Profile;
import app.model.Trade;
import app.portfolio.PersonalQuoteExtraPresenter;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.activity.MainActivity;
import id.co.belviria.postmaterial.connection.ServiceRequests;
import id.co.belviria.postmaterial.view.SortableHeader;
import id.co.belviria.postmaterial.view.StatusLabelHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds view references and panel state for the board. Every public method except the constructor
 * and bindBooks's arguments assumes onCreateView has already filled these fields.
 */
public class StockBoardFragment extends Fragment {

    /**
     * Full stock list used as the source for the search filter; it is filled once from the stock
     * selection adapter in onCreateView.
     */
    private List<Profile> allStocks;
    /**
     * Width of the root view in pixels; 0 means it has not been measured yet (see
     * measurePanelWidth).
     */
    private int panelWidth;
    /**
     * Which side panel is open. open*Panel only act from NONE, and closePanels resets it to NONE
     * only when its slide-back animation ends.
     */
    private PanelState panelState;
    /**
     * selectedTab holds the view id of the active board tab (R.id.textView_tabRG, textView_tabNG
     * or textView_tabTN). targetPanelWidth is the open width of the order-book panel, -1 until it
     * is first measured.
     */
    private int selectedTab,targetPanelWidth;
    private PersonalQuoteExtraPresenter controller;
    private OrderBookAdapter orderBookAdapter;
    private TradeBookAdapter tradeBookAdapter;
    /**
     * coverView is moved together with mainContent and shown while a side panel is open; its
     * clicks go to the controller.
     */
    private View rootView, mainContent, coverView, settingPanel, searchPanel, activeTabRG, activeTabNG, activeTabTN, orderBookPanel;
    private TextView stockCodeText, stockNameText, lastValueText;
    private StatusLabelHolder statusPrev, statusOpen, statusHigh, statusLow, statusVolume, statusValue, statusChangePct, statusChange;
    private EditText searchField;
    /**
     * Header cells of the quote list. Index 0 is the code column; indexes 1 to 7 hold the extra
     * columns in the order of the selected fields.
     */
    private List<SortableHeader> quoteRows;
    /**
     * settingAdapter holds the chosen extra columns and stockListAdapter holds the chosen stocks;
     * both lists are read with getSelected().
     */
    private SelectionAdapter settingAdapter, stockListAdapter;
    private StockListAdapter2 quoteAdapter;

    private enum PanelState {
        NONE, STOCK, SETTING;
    }

    /**
     * Public no-argument constructor, which the Fragment framework needs in order to recreate the
     * fragment. The state starts with no panel open and the panel width unmeasured.
     */
    public StockBoardFragment() {
        allStocks = new ArrayList<>();
        panelState = PanelState.NONE;
        panelWidth = 0;
        targetPanelWidth = -1;
    }

    /**
     * Needs onCreateView to have run, because it looks up the lists inside orderBookPanel. Each
     * call replaces both adapters with new ones built from the given lists.
     */
    public void bindBooks(List<Trade> orderTrades, List<Trade> waitingTrades, List<PriceRecord> tradeRecords) {
        orderBookAdapter = new OrderBookAdapter(getActivity(),orderTrades,waitingTrades,null,null);
        tradeBookAdapter = new TradeBookAdapter(getActivity(),tradeRecords,null,null,null);
        ((ListView) orderBookPanel.findViewById(R.id.listView_orderBook)).setAdapter(orderBookAdapter);
        ((ListView) orderBookPanel.findViewById(R.id.listView_tradeBook)).setAdapter(tradeBookAdapter);
    }

    /**
     * Applies the chosen extra fields to the header row. With n selected fields, field i becomes
     * the title of row i + 1; rows 1..n are shown and the rest are hidden. For example, three
     * fields fill and show rows 1 to 3 and hide rows 4 to 7. n must not exceed quoteRows.size() -
     * 1 (7), or get(i + 1) goes past the end.
     */
    private void refreshQuoteHeaders() {
        List<String> selectedFields = settingAdapter.getSelected();
        for (int i = 0; i < selectedFields.size(); i++) {
            this.quoteRows.get(i + 1).setTitle(selectedFields.get(i));
        }
        // Stays true unless a visible header matches the adapter's current sort key.
        boolean flag = true;
        for (int j = 1; j < this.quoteRows.size(); j++) {
            if (j < selectedFields.size() + 1) {
                this.quoteRows.get(j).setContainerVisible(true);
            } else {
                this.quoteRows.get(j).setContainerVisible(false);
            }
        }
        // Only rows 0..n can match (hidden rows are skipped by the index check). The matching
        // header gets the sort icon in the adapter's current direction.
        for (SortableHeader header : this.quoteRows) {
            header.hideSortIcon();
            if (this.quoteRows.indexOf(header) <= selectedFields.size() && header.getTitle().equals(this.quoteAdapter.getSortKey())) {
                header.setSortOrder(this.quoteAdapter.isSortedByCodeAscending());
                flag = false;
            }
        }
        // The sorted column was removed from the selection, so sorting falls back to the code
        // column through setQuoteLabel(-1).
        if (flag && !this.quoteAdapter.getSortKey().equals("Code")) {
            setQuoteLabel(-1);
        }
    }

    /**
     * Measures once; a result of 0 means the root view had no width yet, so the next call tries
     * again. The open width is two thirds of the root width, using integer division: a 1080 px
     * root gives 720 px.
     */
    private void measurePanelWidth()
    {
        if(this.panelWidth == 0) // not measured yet
        {
            this.panelWidth = this.rootView.getWidth();
            this.targetPanelWidth = this.panelWidth*2/3;
        }
    }

    @Override
    public void onDestroy()
    {
        // The controller exists only after onCreateView has run.
        if(this.controller != null)
            this.controller.release();
        super.onDestroy();
    }

    /**
     * Setting the text fires the search TextWatcher, so the stock list goes back to the unfiltered
     * list.
     */
    public void clearSearch()
    {
        this.searchField.setText("");
    }

    /**
     * Slides the content back and commits the open panel's choices when the slide ends. The cover
     * is hidden at once, while mainContent is still animating.
     */
    public void closePanels() {
        this.mainContent.animate().translationX(0.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // Stock panel: collapse it, rebuild the quote list for the active board from the
                // picked stocks, subscribe to each stock, reset the sort to the code column and
                // save the picks.
                if (StockBoardFragment.this.panelState == PanelState.STOCK) {
                    StockBoardFragment.this.searchField.clearFocus();
                    ViewGroup.LayoutParams layoutParams = StockBoardFragment.this.searchPanel.getLayoutParams();
                    layoutParams.width = 0;
                    StockBoardFragment.this.searchPanel.setLayoutParams(layoutParams);
                    // getSelected() is read below only after collectChecked() has run here.
                    StockBoardFragment.this.stockListAdapter.collectChecked();
                    // RG is the default; any selectedTab other than NG or TN maps to it.
                    FeedConfig.ReportCategory board = FeedConfig.ReportCategory.RG;
                    switch (StockBoardFragment.this.selectedTab) {
                        case R.id.textView_tabNG:
                            board = FeedConfig.ReportCategory.NG;
                            break;
                        case R.id.textView_tabTN:
                            board = FeedConfig.ReportCategory.TN;
                            break;
                    }
                    StockData.stocksNext = FormatUtil.findStocks(board, StockBoardFragment.this.stockListAdapter.getSelected());
                    for (Position2 stock : StockData.stocksNext) {
                        // Each subscription is wrapped on its own, so a failure for one stock is
                        // swallowed and the loop goes on with the rest.
                        try {
                            ServiceRequests.setSingleStock(StockBoardFragment.this.getActivity(), stock.getSecurityCode(), true);
                        } catch (Exception e) {
                        }
                    }
                    StockBoardFragment.this.quoteAdapter.replaceItems(StockData.stocksNext);
                    for (SortableHeader header : StockBoardFragment.this.quoteRows) {
                        header.hideSortIcon();
                    }
                    StockBoardFragment.this.quoteRows.get(0).setSortOrder(StockBoardFragment.this.quoteAdapter.sortBy("Code"));
                    if (StockBoardFragment.this.controller != null) {
                        StockBoardFragment.this.controller.saveExtraStocks(StockBoardFragment.this.stockListAdapter.getSelected());
                    }
                } else if (StockBoardFragment.this.panelState == PanelState.SETTING) {
                    // Setting panel: collapse it, update the headers, save the chosen fields and
                    // pass them to the quote adapter so the rows show the same columns.
                    ViewGroup.LayoutParams layoutParams2 = StockBoardFragment.this.settingPanel.getLayoutParams();
                    layoutParams2.width = 0;
                    StockBoardFragment.this.settingPanel.setLayoutParams(layoutParams2);
                    StockBoardFragment.this.settingAdapter.collectChecked();
                    StockBoardFragment.this.refreshQuoteHeaders();
                    if (StockBoardFragment.this.controller != null) {
                        StockBoardFragment.this.controller.saveExtraFields(StockBoardFragment.this.settingAdapter.getSelected());
                    }
                    StockBoardFragment.this.quoteAdapter.setSelectedCodes(StockBoardFragment.this.settingAdapter.getSelected());
                    StockBoardFragment.this.quoteAdapter.notifyDataSetChanged();
                }
                // Only reset after the animation, so calls to open*Panel during the slide-back are
                // ignored.
                StockBoardFragment.this.panelState = PanelState.NONE;
            }
        }).start();
        this.coverView.animate().translationX(0.0f).start();
        this.coverView.setVisibility(View.GONE);
    }

    public void requestSearchFocus() {
        this.searchField.requestFocus();
    }

    /**
     * Guarded because the adapter exists only after bindBooks.
     */
    public void refreshOrderBook() {
        if(this.orderBookAdapter != null)
            this.orderBookAdapter.notifyDataSetChanged();
    }

    /**
     * Sorts the items again by the current key before the redraw, so changed prices keep the list
     * in order.
     */
    public void refreshQuotes() {
        this.quoteAdapter.reapplySort();
        this.quoteAdapter.notifyDataSetChanged();
    }

    /**
     * Guarded because the adapter exists only after bindBooks.
     */
    public void refreshTradeBook() {
        if(this.tradeBookAdapter != null)
            this.tradeBookAdapter.notifyDataSetChanged();
    }

    /**
     * Works only from NONE, so it is ignored while the stock panel is open or still closing.
     * Clearing the listener stops closePanels' end-of-animation handler, attached to the same view
     * animator, from running again when this slide ends.
     */
    public void openSettingPanel() {
        if (this.panelState == PanelState.NONE) {
            // The panel is 200 dp wide; the content and cover slide left by the same amount so the
            // panel shows at the right edge.
            float width2 = FormatUtil.dpToPx(getActivity(), 200.0f);
            ViewGroup.LayoutParams layoutParams = this.settingPanel.getLayoutParams();
            layoutParams.width = (int) width2;
            this.settingPanel.setLayoutParams(layoutParams);
            this.mainContent.animate().setListener(null).translationX(-width2).start();
            this.coverView.animate().translationX(-width2).start();
            this.coverView.setVisibility(View.VISIBLE);
            this.panelState = PanelState.SETTING;
        }
    }

    /**
     * Same as openSettingPanel but for the stock search panel; only acts when no panel is open.
     */
    public void openStockPanel() {
        if (this.panelState == PanelState.NONE) {
            float width2 = FormatUtil.dpToPx(getActivity(), 200.0f);
            ViewGroup.LayoutParams layoutParams = this.searchPanel.getLayoutParams();
            layoutParams.width = (int) width2;
            this.searchPanel.setLayoutParams(layoutParams);
            this.mainContent.animate().setListener(null).translationX(-width2).start();
            this.coverView.animate().translationX(-width2).start();
            this.coverView.setVisibility( View.VISIBLE);
            this.panelState = PanelState.STOCK;
        }
    }

    /**
     * Fills the order-book header from one quote. The Prev label shows getPrevPrice() and Last
     * shows getLastPrice(); Open, High and Low are coloured against Prev.
     */
    public void updateQuote(Position2 Stock) {
        // Prices are compared with Prev. For example, prev 1000 and last 1050 give a change of +50
        // in green; last 950 gives -50 in red. A last price of 0 shows Prev in the Open, High, Low
        // and Last labels and forces the change to 0 (yellow, "+0").
        String changePrefix;
        // Strike-through appears only when the account is a syariah account and the stock is not
        // in StockData.shariaCodes; every other case clears it.
        if (StockData.shariaCodes.contains(Stock.getSecurityCode())) {
            // -17 is ~16, so the mask clears only the strike-through bit
            // (Paint.STRIKE_THRU_TEXT_FLAG) and keeps the other paint flags.
            this.stockCodeText.setPaintFlags(this.stockCodeText.getPaintFlags() & -17);
            this.stockNameText.setPaintFlags(this.stockNameText.getPaintFlags() & -17);
        } else if (StockData.hasSyariahAccount) {
            // anti-alias plus strike-through
            this.stockCodeText.setPaintFlags(17);
            // Unlike the masking branches, this sets the whole flag value, replacing any other
            // paint flags.
            this.stockNameText.setPaintFlags(17);
        } else {
            this.stockCodeText.setPaintFlags(this.stockCodeText.getPaintFlags() & -17);
            this.stockNameText.setPaintFlags(this.stockNameText.getPaintFlags() & -17);
        }
        this.stockCodeText.setText(Stock.getSecurityCode());
        this.stockNameText.setText(Stock.getSecurityName());
        this.statusPrev.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, Stock.getPrevPrice()));
        double changeValue2 = Stock.getLastPrice() - Stock.getPrevPrice();
        if (Stock.getLastPrice() == 0.0d) {
            this.statusOpen.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, Stock.getPrevPrice()));
            this.statusHigh.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, Stock.getPrevPrice()));
            this.statusLow.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, Stock.getPrevPrice()));
            this.lastValueText.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, Stock.getPrevPrice()));
            changeValue2 = 0.0d;
        } else {
            this.statusOpen.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, Stock.getOpenPrice()));
            this.statusHigh.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, Stock.getHighPrice()));
            this.statusLow.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, Stock.getLowPrice()));
            this.lastValueText.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, Stock.getLastPrice()));
        }
        // The change colour is shared by Chg, Chg(%) and the Last text.
        if (changeValue2 > 0.0d) {
            this.statusChange.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
            this.statusChangePct.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
            this.lastValueText.setTextColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
        } else if (changeValue2 < 0.0d) {
            this.statusChange.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
            this.statusChangePct.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
            this.lastValueText.setTextColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
        } else {
            this.statusChange.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
            this.statusChangePct.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
            this.lastValueText.setTextColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
        }
        // High, Open and Low are coloured from the real prices even when Last is 0 and the labels
        // show Prev; a zero price counts as unchanged (yellow).
        if (Stock.getHighPrice() == 0.0d || Stock.getHighPrice() == Stock.getPrevPrice()) {
            this.statusHigh.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
        } else if (Stock.getHighPrice() > Stock.getPrevPrice()) {
            this.statusHigh.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
        } else {
            this.statusHigh.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
        }
        if (Stock.getOpenPrice() == 0.0d || Stock.getOpenPrice() == Stock.getPrevPrice()) {
            this.statusOpen.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
        } else if (Stock.getOpenPrice() > Stock.getPrevPrice()) {
            this.statusOpen.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
        } else {
            this.statusOpen.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
        }
        if (Stock.getLowPrice() == 0.0d || Stock.getLowPrice() == Stock.getPrevPrice()) {
            this.statusLow.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
        } else if (Stock.getLowPrice() > Stock.getPrevPrice()) {
            this.statusLow.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
        } else {
            this.statusLow.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
        }
        // Zero and gains get an explicit "+"; for losses no prefix is added here.
        if (changeValue2 >= 0.0d) {
            changePrefix = "+";
        } else {
            changePrefix = "";
        }
        this.statusChange.setValue(changePrefix + FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, changeValue2));
        // The percent sign from formatPercent is removed because the label name already says (%).
        this.statusChangePct.setValue(changePrefix + FormatUtil.formatPercent(changeValue2, Stock.getPrevPrice()).replace("%", ""));
        // Value and volume use the shortening mode, while the prices above use NO_NUMBER_BEHIND.
        this.statusValue.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.SHORTEN_ONE_NUMBER_BEHIND, Stock.getValue()));
        this.statusVolume.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.SHORTEN_ONE_NUMBER_BEHIND, Stock.getVolume()));
    }

    /**
     * index -1 sorts by the code column (row 0); otherwise it sorts by the index-th selected
     * field, shown in row index + 1. For example, index 2 sorts by getSelected().get(2) and marks
     * row 3. The boolean from sortBy sets the header's icon.
     */
    public void setQuoteLabel(int index) {
        for (SortableHeader header : this.quoteRows) {
            header.hideSortIcon();
        }
        this.quoteRows.get(index + 1).setSortOrder(this.quoteAdapter.sortBy(index == -1 ? "Code" : this.settingAdapter.getSelected().get(index)));
    }

    /**
     * Selecting the active tab again does nothing. Otherwise it shows the tab's marker, loads the
     * chosen stocks for that board and resets the sort to the code column.
     */
    public void selectTab(int tab) {
        if (this.selectedTab != tab) {
            this.selectedTab = tab;
            this.activeTabRG.setVisibility(View.GONE);
            this.activeTabNG.setVisibility(View.GONE);
            this.activeTabTN.setVisibility(View.GONE);
            // An id that matches no case hides all three markers and keeps the current items, but
            // still stores the id and resorts the list.
            switch (tab) {
                case R.id.textView_tabNG:
                    this.activeTabNG.setVisibility(View.VISIBLE);
                    // Only the adapter's items change here; StockData.stocksNext keeps the list
                    // set by closePanels or onCreateView.
                    this.quoteAdapter.replaceItems(FormatUtil.findStocks(FeedConfig.ReportCategory.NG, this.stockListAdapter.getSelected()));
                    break;
                case R.id.textView_tabRG:
                    this.activeTabRG.setVisibility(View.VISIBLE);
                    this.quoteAdapter.replaceItems(FormatUtil.findStocks(FeedConfig.ReportCategory.RG, this.stockListAdapter.getSelected()));
                    break;
                case R.id.textView_tabTN:
                    this.activeTabTN.setVisibility(View.VISIBLE);
                    this.quoteAdapter.replaceItems(FormatUtil.findStocks(FeedConfig.ReportCategory.TN, this.stockListAdapter.getSelected()));
                    break;
                default:
                    break;
            }
            for (SortableHeader header : this.quoteRows) {
                header.hideSortIcon();
            }
            this.quoteRows.get(0).setSortOrder(this.quoteAdapter.sortBy("Code"));
            this.quoteAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Exactly one of the clear and search buttons is visible at a time.
     */
    public void setClearButtonVisible(boolean visible) {
        this.rootView.findViewById(R.id.button_clear_searchStock).setVisibility(visible ? View.VISIBLE : View.GONE);
        this.rootView.findViewById(R.id.button_searchStock).setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Opens the order-book panel to two thirds of the root width, or closes it. A request that
     * matches the current state (show while open, hide while closed) does nothing.
     */
    public void animateSearchBar(boolean show)
    {
        this.measurePanelWidth(); // measures only once; later calls return early
        if(show && this.orderBookPanel.getWidth() == 0)
            MenuHelper.animateWidth(0,this.targetPanelWidth,this.orderBookPanel).start();
        else if(!show && this.orderBookPanel.getWidth() != 0) // from opened to close
        {
            // The close animation always starts from targetPanelWidth, whatever the panel's
            // current width is.
            ValueAnimator anim = MenuHelper.animateWidth(this.targetPanelWidth,0,this.orderBookPanel);
            anim.addListener(new AnimatorListenerAdapter(){
                @Override
                public void onAnimationEnd(Animator animator) {
                    // Runs after the panel has reached width 0, so the selection is cleared and
                    // the book redrawn only once it is hidden.
                    controller.deselectQuote();
                    refreshOrderBook();
                }
            });
            anim.start();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle)
    {
        // The root view is cached, so the setup below runs only on the first call; later calls
        // return the same view with its state unchanged.
        if (this.rootView == null)
        {
            this.rootView = inflater.inflate(R.layout.fragment_board, viewGroup, false);
            this.rootView.findViewById(R.id.view_tabStock).setVisibility(View.VISIBLE);
            View quoteSection = rootView.findViewById(R.id.content_container);
            this.coverView = rootView.findViewById(R.id.view_cover);
            this.mainContent = rootView.findViewById(R.id.linearLayout_mainContent);
            this.settingPanel = rootView.findViewById(R.id.linearLayout_setting);
            this.searchPanel = rootView.findViewById(R.id.linearLayout_searchStock);
            this.searchField = (EditText)rootView.findViewById(R.id.editText_searchStock);
            this.activeTabRG = rootView.findViewById(R.id.imageView_tabActiveRG);
            this.activeTabNG = rootView.findViewById(R.id.imageView_tabActiveNG);
            this.activeTabTN = rootView.findViewById(R.id.imageView_tabActiveTN);
            this.orderBookPanel = rootView.findViewById(R.id.linearLayout_orderBook);
            this.stockCodeText = (TextView)orderBookPanel.findViewById(R.id.textView_stockCode);
            this.stockNameText = (TextView)orderBookPanel.findViewById(R.id.textView_stockName);
            this.lastValueText = (TextView)orderBookPanel.findViewById(R.id.textView_lastValue);

            // The eight status cells share one layout; each wraps its own name and value
            // TextViews.
            View status = orderBookPanel.findViewById(R.id.status_1);
            this.statusPrev = new StatusLabelHolder((TextView)status.findViewById(R.id.textView_statusName),(TextView)status.findViewById(R.id.textView_statusValue));
            this.statusPrev.setName("Prev: ");

            status = orderBookPanel.findViewById(R.id.status_2);
            this.statusOpen = new StatusLabelHolder((TextView)status.findViewById(R.id.textView_statusName),(TextView)status.findViewById(R.id.textView_statusValue));
            this.statusOpen.setName("Open: ");

            status = orderBookPanel.findViewById(R.id.status_3);
            this.statusHigh = new StatusLabelHolder((TextView)status.findViewById(R.id.textView_statusName),(TextView)status.findViewById(R.id.textView_statusValue));
            this.statusHigh.setName("High: ");

            status = orderBookPanel.findViewById(R.id.status_4);
            this.statusLow = new StatusLabelHolder((TextView)status.findViewById(R.id.textView_statusName),(TextView)status.findViewById(R.id.textView_statusValue));
            this.statusLow.setName("Low: ");

            status = orderBookPanel.findViewById(R.id.status_5);
            this.statusChange = new StatusLabelHolder((TextView)status.findViewById(R.id.textView_statusName),(TextView)status.findViewById(R.id.textView_statusValue));
            this.statusChange.setName("Chg: ");

            status = orderBookPanel.findViewById(R.id.status_6);
            this.statusChangePct = new StatusLabelHolder((TextView)status.findViewById(R.id.textView_statusName),(TextView)status.findViewById(R.id.textView_statusValue));
            this.statusChangePct.setName("Chg(%): ");

            status = orderBookPanel.findViewById(R.id.status_7);
            this.statusVolume = new StatusLabelHolder((TextView)status.findViewById(R.id.textView_statusName),(TextView)status.findViewById(R.id.textView_statusValue));
            this.statusVolume.setName("Vol: ");

            status = orderBookPanel.findViewById(R.id.status_8);
            this.statusValue = new StatusLabelHolder((TextView)status.findViewById(R.id.textView_statusName),(TextView)status.findViewById(R.id.textView_statusValue));
            this.statusValue.setName("Val: ");

            // Row 0 has no container view because the code column is always shown; the visibility
            // loops start at index 1.
            this.quoteRows = new ArrayList<>();
            this.quoteRows.add(new SortableHeader((TextView)quoteSection.findViewById(R.id.textView_quoteCode), (ImageView)quoteSection.findViewById(R.id.imageView_quoteCode), null));
            this.quoteRows.add(new SortableHeader((TextView)quoteSection.findViewById(R.id.textView_quote1), (ImageView)quoteSection.findViewById(R.id.imageView_quote1), quoteSection.findViewById(R.id.quoteHeader1)));
            this.quoteRows.add(new SortableHeader((TextView)quoteSection.findViewById(R.id.textView_quote2), (ImageView)quoteSection.findViewById(R.id.imageView_quote2), quoteSection.findViewById(R.id.quoteHeader2)));
            this.quoteRows.add(new SortableHeader((TextView)quoteSection.findViewById(R.id.textView_quote3), (ImageView)quoteSection.findViewById(R.id.imageView_quote3), quoteSection.findViewById(R.id.quoteHeader3)));
            this.quoteRows.add(new SortableHeader((TextView)quoteSection.findViewById(R.id.textView_quote4), (ImageView)quoteSection.findViewById(R.id.imageView_quote4), quoteSection.findViewById(R.id.quoteHeader4)));
            this.quoteRows.add(new SortableHeader((TextView)quoteSection.findViewById(R.id.textView_quote5), (ImageView)quoteSection.findViewById(R.id.imageView_quote5), quoteSection.findViewById(R.id.quoteHeader5)));
            this.quoteRows.add(new SortableHeader((TextView)quoteSection.findViewById(R.id.textView_quote6), (ImageView)quoteSection.findViewById(R.id.imageView_quote6), quoteSection.findViewById(R.id.quoteHeader6)));
            this.quoteRows.add(new SortableHeader((TextView)quoteSection.findViewById(R.id.textView_quote7), (ImageView)quoteSection.findViewById(R.id.imageView_quote7), quoteSection.findViewById(R.id.quoteHeader7)));
            this.searchField.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void afterTextChanged(Editable s){}
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence chars, int start, int before, int count) {
                    List<Profile> results = new ArrayList<>();
                    String query = chars.toString().toUpperCase();
                    for (int i = 0; i < StockBoardFragment.this.allStocks.size(); i++) {
                        Profile item = StockBoardFragment.this.allStocks.get(i);
                        if (item.getCode().toUpperCase().contains(query)) {
                            results.add(item);
                        }
                    }
                    StockBoardFragment.this.stockListAdapter.setItems(results);
                }
            });
            // The presenter handles all clicks, item clicks, focus changes and header taps
            // registered below, and stores and loads the saved choices.
            this.controller = new PersonalQuoteExtraPresenter(this);
            this.rootView.findViewById(R.id.imageView_tabSetting).setOnClickListener(this.controller);
            this.rootView.findViewById(R.id.imageView_tabStock).setOnClickListener(this.controller);
            this.rootView.findViewById(R.id.button_clear_searchStock).setOnClickListener(this.controller);
            this.rootView.findViewById(R.id.button_searchStock).setOnClickListener(this.controller);
            this.rootView.findViewById(R.id.button_close).setOnClickListener(this.controller);
            this.coverView.setOnClickListener(this.controller);
            this.rootView.findViewById(R.id.textView_tabRG).setOnClickListener(this.controller);
            this.rootView.findViewById(R.id.textView_tabNG).setOnClickListener(this.controller);
            this.rootView.findViewById(R.id.textView_tabTN).setOnClickListener(this.controller);
            this.orderBookPanel.setOnClickListener(this.controller);
            ((ListView)this.rootView.findViewById(R.id.listView_quote)).setOnItemClickListener(this.controller);
            this.searchField.setOnFocusChangeListener(this.controller);
            // Together with the loop below, this gives every header row, the code column included,
            // the same title click handler.
            this.quoteRows.get(0).setOnTitleClickListener(this.controller);
            for (int i = 1; i < this.quoteRows.size(); i++) {
                this.quoteRows.get(i).setOnTitleClickListener(this.controller);
            }
            this.quoteRows.get(0).setSortOrder(true);
            this.activeTabRG.setVisibility(View.VISIBLE);
            // The board starts on RG, which matches the RG lookup of the saved stocks below.
            this.selectedTab = R.id.textView_tabRG;
            this.quoteRows.get(0).setSortOrder(true);
            List<String> storedExtraFields = this.controller.loadExtraFields();
            List<String> storedStocks = this.controller.loadExtraStocks();
            // The column chooser starts with the saved field list; its counter label is passed in.
            this.settingAdapter = new SelectionAdapter((MainActivity)getActivity(), storedExtraFields, FeedConfig.ViewType.STOCK, 4,(TextView)this.rootView.findViewById(R.id.textView_counter));
            ((ListView)this.rootView.findViewById(R.id.listView_setting)).setAdapter(this.settingAdapter);
            // Saved stock codes are resolved on the RG board and published in StockData.stocksNext
            // before the quote adapter is built from that list.
            StockData.stocksNext = FormatUtil.findStocks(FeedConfig.ReportCategory.RG, storedStocks);
            this.stockListAdapter = new SelectionAdapter((MainActivity)getActivity(), storedStocks, FeedConfig.ViewType.STOCK_LIST, 0, (TextView)this.rootView.findViewById(R.id.textView_counterStock));
            ((ListView)this.rootView.findViewById(R.id.listView_stock)).setAdapter(this.stockListAdapter);
            // Must run after stockListAdapter exists; the search filter reads from this copy.
            this.allStocks.addAll(this.stockListAdapter.getItems());
            this.quoteAdapter = new StockListAdapter2(getActivity(), StockData.stocksNext, storedExtraFields);
            ((ListView)quoteSection.findViewById(R.id.listView_quote)).setAdapter(this.quoteAdapter);
            // Same title and visibility layout as refreshQuoteHeaders, applied to the saved fields
            // without touching the sort icons.
            for (int i = 0; i < storedExtraFields.size(); i++) {
                this.quoteRows.get(i + 1).setTitle(storedExtraFields.get(i));
            }
            for (int i = 1; i < this.quoteRows.size(); i++) {
                if (i < storedExtraFields.size() + 1) {
                    this.quoteRows.get(i).setContainerVisible(true);
                } else {
                    this.quoteRows.get(i).setContainerVisible(false);
                }
            }
            // Subscribes to each restored stock; a failure for one stock is swallowed so the rest
            // still subscribe.
            for (Position2 stock : StockData.stocksNext) {
                try {
                    ServiceRequests.setSingleStock(getActivity(), stock.getSecurityCode(),true);
                } catch (Exception e) {
                }
            }
        }
        return this.rootView;
    }

    /**
     * Points both book adapters at one stock. No null guard here, so bindBooks must have been
     * called first.
     */
    public void updateBooks(Position2 Stock)
    {
        this.orderBookAdapter.setMarket(Stock);
        this.tradeBookAdapter.setFilter(Stock);
    }
}
