/*
 * Builds and wires a portfolio screen on top of StockDetailFragment. onCreateView inflates the
 * layout once, binds the account header, order book and status labels to inherited fields, fills a
 * cash-balance list from a fixed list of string resources, and sends every click and item click to
 * one PortfolioController. New data comes in through updateTradeData, which rebuilds the
 * price-level and selection adapters and then calls applyWatchlist to redraw the grid header.
 * createBrokerAdapter copies the current price levels into a fresh adapter with a new broker list.
 * All of these read contentView, so onCreateView must run before any of them.
 */
package app.stock.board;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.CashBalanceAdapter;
import app.adapter.SelectionAdapter;
import app.adapter.StockListAdapter3;
import app.adapter.StringListAdapter;
import app.adapter.TradingAccountAdapter2;
import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.StockData;
import app.model.portfolio.PriceLevel;
import app.portfolio.PortfolioController;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.activity.MainActivity;
import id.co.belviria.postmaterial.view.StatusLabelHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Portfolio screen built on StockDetailFragment. The content view is inflated and wired once, and
 * later calls to onCreateView() reuse it, so the setup there never runs twice.
 */
public class PortfolioFragment extends StockDetailFragment {


    /**
     * The list argument is not read; the header row is rebuilt from whatever brokerAdapter
     * currently holds. Clearing the row first stops header children from piling up when this runs
     * on every update. A layout without the title row makes this a no-op.
     */
    @Override
    protected void applyWatchlist(List<String> list) {
        LinearLayout gridTitle = (LinearLayout) contentView.findViewById(R.id.portfolio_grid_title);
        if(gridTitle != null) {
            gridTitle.removeAllViews();
            brokerAdapter.applyLayout(gridTitle);
        }
    }
    @Override
    public void updateTradeData(List<PriceLevel> bookList, List<String> watchList) {
        // Both adapters are replaced on every update rather than changed in place. This needs
        // contentView from onCreateView(); if it is still null, the lookups below throw NullPointerException.
        brokerAdapter = new StockListAdapter3(getActivity(), bookList, watchList);
        // The selection adapter gets emptyText, the counter TextView found in onCreateView, so it
        // can show its own empty or count state.
        watchlist = new SelectionAdapter((MainActivity) getActivity(), watchList, FeedConfig.ViewType.PORTFOLIO, 0, emptyText);

        ListView brokerGrid = (ListView) contentView.findViewById(R.id.listView_portfolio);
        ListView orderList = (ListView) contentView.findViewById(R.id.listView_setting);
        brokerGrid.setAdapter(brokerAdapter);
        orderList.setAdapter(watchlist);

        // Runs last so the header is laid out by the adapter that was just installed.
        applyWatchlist(watchList);
    }

    /**
     * Returns null until updateTradeData has created a first price-level adapter, so callers must
     * handle null. Otherwise it copies the rows one by one: an adapter with 3 levels yields a new
     * adapter over the same 3 PriceLevel objects, paired with brokerList and set on the portfolio
     * list. The brokerAdapter field itself is not reassigned here.
     */
    @Override
    protected StringListAdapter createBrokerAdapter(List<String> brokerList) {
        if (brokerAdapter != null) {
            ArrayList<PriceLevel> levels = new ArrayList<>();
            int count = brokerAdapter.getCount();
            for (int i = 0; i < count; i++) {
                PriceLevel item = brokerAdapter.getItem(i);
                levels.add(item);
            }
            StockListAdapter3 newAdapter = new StockListAdapter3(getActivity(), levels, brokerList);
            ListView brokerGrid = (ListView) contentView.findViewById(R.id.listView_portfolio);
            brokerGrid.setAdapter(newAdapter);

            return newAdapter;
        } else {
            return null;
        }
    }

    @Override
    public  View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The null check limits inflation and listener wiring to the first call; later calls
        // return the same view with its existing state.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_portfolio, container, false);

            View accountHeader = contentView.findViewById(R.id.view_accountHeader);
            sidePanelOverlay = contentView.findViewById(R.id.view_cover);
            sidePanel = contentView.findViewById(R.id.linearLayout_setting);
            sidePanelContent = contentView.findViewById(R.id.linearLayout_portfolio);


            // The quote fields are looked up inside the order-book container only, not across the
            // whole layout.
            bookContainer = contentView.findViewById(R.id.linearLayout_orderBook);
            priceText = (TextView) bookContainer.findViewById(R.id.textView_stockCode);
            changeText = (TextView) bookContainer.findViewById(R.id.textView_stockName);
            lastPriceText = (TextView) bookContainer.findViewById(R.id.textView_lastValue);
            // Each StatusLabelHolder wraps one status slot and gets a fixed caption; slots 1 to 8
            // receive the captions in the order written here.
            lastValue = new StatusLabelHolder(bookContainer.findViewById(R.id.status_1));
            lastValue.setName("Prev: ");
            highValue = new StatusLabelHolder(bookContainer.findViewById(R.id.status_2));
            highValue.setName("Open: ");
            lowValue = new StatusLabelHolder(bookContainer.findViewById(R.id.status_3));
            lowValue.setName("High: ");
            openValue = new StatusLabelHolder(bookContainer.findViewById(R.id.status_4));
            openValue.setName("Low: ");
            changeValue = new StatusLabelHolder(bookContainer.findViewById(R.id.status_5));
            changeValue.setName("Chg: ");
            changePercent = new StatusLabelHolder(bookContainer.findViewById(R.id.status_6));
            changePercent.setName("Ch(%): ");
            tradeVolume = new StatusLabelHolder(bookContainer.findViewById(R.id.status_7));
            tradeVolume.setName("Vol: ");
            tradeValue = new StatusLabelHolder(bookContainer.findViewById(R.id.status_8));
            tradeValue.setName("Val: ");


            emptyText = (TextView)contentView.findViewById(R.id.textView_counter);

            // The order of these 14 resource ids sets the row order of the cash-balance list.
            List<Integer> idList = new ArrayList<>();
            idList.add(R.string.trading_limit);
            idList.add(R.string.stock_value);
            idList.add(R.string.previous_balance);
            idList.add(R.string.nett_today);
            idList.add(R.string.end_balance);
            idList.add(R.string.equity);
            idList.add(R.string.issued_poin);
            idList.add(R.string.ratio);
            idList.add(R.string.t_plus_0);
            idList.add(R.string.t_plus_1);
            idList.add(R.string.t_plus_2);
            idList.add(R.string.t_plus_3);
            idList.add(R.string.t_plus_4);
            idList.add(R.string.gain_loss);

            tradeSession = new CashBalanceAdapter(getActivity(), idList);
            ListView cashBalanceList = (ListView) contentView.findViewById(R.id.listView_cashBalance);
            cashBalanceList.setAdapter(tradeSession);

            searchBar = accountHeader.findViewById(R.id.linearLayout_accountPin);
            portfolioOverlay = accountHeader.findViewById(R.id.linearLayout_insertPin);
            codeText = (TextView) accountHeader.findViewById(R.id.textView_accountId);
            nameText = (TextView) accountHeader.findViewById(R.id.textView_accountName);
            summaryText = (TextView) accountHeader.findViewById(R.id.textView_tradingAccount);
            searchEdit = (EditText) accountHeader.findViewById(R.id.editText_accountPin);
            searchIcon = (ImageView) accountHeader.findViewById(R.id.imageView_refresh);
            stockList = (ListView) accountHeader.findViewById(R.id.listView_accountList);
            contentPanel = accountHeader.findViewById(R.id.progressBar);

            // Pixel sizes are computed once from dp values and kept in fields for later use by the
            // panels.
            searchBarHeight = (int) FormatUtil.dpToPx(getActivity(), 120.0F);
            sidePanelWidth = (int) FormatUtil.dpToPx(getActivity(), 250.0F);


            // The account list is built from StockData.accounts as it stands when the view is
            // first created.
            TradingAccountAdapter2 tradingAccountAdapter2 = new TradingAccountAdapter2(getActivity(), StockData.accounts);
            stockList.setAdapter(tradingAccountAdapter2);
            searchEdit.setTypeface(Typeface.MONOSPACE);


            // One PortfolioController is the click, item-click and long-click listener for every
            // control wired below, so it has to tell callers apart by view or list.
            chartView = new PortfolioController(this);
            accountHeader.findViewById(R.id.imageView_change).setOnClickListener(chartView);
            accountHeader.findViewById(R.id.button_pinOk).setOnClickListener(chartView);
            accountHeader.findViewById(R.id.button_pinCancel).setOnClickListener(chartView);
            searchIcon.setOnClickListener(chartView);
            sidePanelOverlay.setOnClickListener(chartView);

            summaryText.setOnClickListener(chartView);
            codeText.setOnClickListener(chartView);
            nameText.setOnClickListener(chartView);
            bookContainer.findViewById(R.id.button_close).setOnClickListener(chartView);
            bookContainer.setOnClickListener(chartView);

            ((ListView)bookContainer.findViewById(R.id.listView_orderBook)).setOnItemClickListener(chartView);
            ((ListView)bookContainer.findViewById(R.id.listView_orderBook)).setOnItemLongClickListener(chartView);
            ((ListView)contentView.findViewById(R.id.listView_portfolio)).setOnItemClickListener(chartView);
            stockList.setOnItemClickListener(chartView);

            // The settings icon is forced visible and routed to the same controller.
            contentView.findViewById(R.id.imageView_setting).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.imageView_setting).setOnClickListener(chartView);

            // This sets the initial header text. With at least one account, MainActivity is asked
            // for a saved key for portfolioType; a key is selected through the controller, and no
            // key shows a selection prompt. With no accounts the header says there is none.
            if(StockData.accounts.size() > 0 ) {
                String key = ((MainActivity)getActivity()).getHeaderText(portfolioType);
                if(key != null ) {
                    chartView.selectAccount(key);
                } else {
                    setCodeAndName("Select Account", "");
                }
            } else {
                setCodeAndName("No Trading Account", "");
            }

            // resetOrder runs only after every field above is bound.
            resetOrder();
        }
        return contentView;
    }
}
