/*
 * Drives a TradeBookFragment showing a quote, order book, summary and three trade record lists
 * split by report category. The constructor may restore the compared stock from preferences,
 * resolves the stock to show, gives the three lists to the view, registers a local receiver and
 * subscribes trade book, order book and summary feeds. Clicks switch pages, toggle search or
 * change category through selectTab; picking a stock in the search list swaps
 * StockData.comparedStock and runs reset. Incoming trade records are merged into the list for
 * their category, and release cancels feeds, saves the compared stock and unregisters the
 * receiver.
 */
package app.stock.detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.StockData;
import app.keyindicator.TradeBookFragment;
import app.model.Holding;
import app.model.Position2;
import app.model.PriceRecord;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.connection.ServiceRequests;
import id.co.belviria.postmaterial.connection.codec.PacketDecoder;

import java.util.ArrayList;
import java.util.List;

public class StockTabController implements View.OnClickListener, AdapterView.OnItemClickListener {

    private TradeBookFragment stockView;
    /**
     * The three lists are handed to the view once in the constructor and only cleared in place, so
     * the view keeps the same references.
     */
    private List<PriceRecord> rgEntries = new ArrayList<>();
    private List<PriceRecord> ngEntries = new ArrayList<>();
    private List<PriceRecord> tnEntries = new ArrayList<>();
    /**
     * Set only when the page type is not COMPLETE_BOOK; otherwise it stays null and
     * saveSelectedStock skips saving.
     */
    private SharedPreferences preferences;
    /**
     * Category whose quote and order book are shown; it starts at RG.
     */
    private FeedConfig.ReportCategory currentTab;

    public StockTabController(TradeBookFragment viewController) {
        stockView = viewController;

        /* Restore saved stock */
        if (stockView.getPageType() != FeedConfig.MenuItemType.COMPLETE_BOOK) {
            preferences = PreferenceManager.getDefaultSharedPreferences(stockView.getContext());
            restoreSavedStock();
        }

        /* Bind data */
        currentTab = FeedConfig.ReportCategory.RG;
        Position2 stock = stockView.getStock();
        // Without a stock from the view a fixed default code is used; in either case the stock is
        // looked up under the RG category.
        if (stock == null) {
            stock = FormatUtil.findStock("AALI", currentTab);
        } else {
            stock = FormatUtil.findStock(stock.getSecurityCode(), currentTab);
        }
        stockView.updateQuote(stock);
        // The trade lists are still empty here and fill as TRADE_BOOK broadcasts arrive.
        stockView.setTradeData(rgEntries, ngEntries, tnEntries, stock);

        /* Initialize receivers */
        IntentFilter messageFilter = new IntentFilter("id.co.belviria.postmaterial.action_stock");
        messageFilter.addAction("id.co.belviria.postmaterial.action_complete_book");
        messageFilter.addCategory("id.co.belviria.postmaterial.category_broadcast");
        LocalBroadcastManager.getInstance(stockView.getContext()).registerReceiver(stockReceiver, messageFilter);

        // All three feeds are subscribed for the resolved code with this page's type.
        ServiceRequests.setTradeBook(stockView.getContext(), true, stock.getSecurityCode(), stockView.getPageType());
        ServiceRequests.setOrderBook(stockView.getContext(), true, stock.getSecurityCode(), stockView.getPageType());
        ServiceRequests.setStockSummary(stockView.getContext(), true, stock.getSecurityCode(), stockView.getPageType());
    }

    @Override
    public void onClick(View v) {
        // Header labels choose a pager page by index; category tabs call selectTab only when the
        // category changes, so clicking the active tab reloads nothing.
        switch (v.getId()) {
            case R.id.textView_buyVolume:
                stockView.onTabChanged(1);
                break;
            case R.id.textView_code:
                stockView.onTabChanged(0);
                break;
            case R.id.textView_net:
                stockView.onTabChanged(3);
                break;
            case R.id.textView_sellVolume:
                stockView.onTabChanged(2);
                break;
            case R.id.textView_stockCode:
            case R.id.textView_stockName:
                stockView.setSearchVisible(!stockView.isSearchVisible());
                break;
            case R.id.textView_tabNG:
                if (currentTab != FeedConfig.ReportCategory.NG) {
                    selectTab(FeedConfig.ReportCategory.NG);
                }
                break;
            case R.id.textView_tabRG:
                if (currentTab != FeedConfig.ReportCategory.RG) {
                    selectTab(FeedConfig.ReportCategory.RG);
                }
                break;
            case R.id.textView_tabTN:
                if (currentTab != FeedConfig.ReportCategory.TN) {
                    selectTab(FeedConfig.ReportCategory.TN);
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only clicks in the stock search list are handled.
        if (parent.getId() == R.id.listView_stock) {
            Holding pos = (Holding) parent.getItemAtPosition(position);
            String code = pos.getCode();

            // When a different code is picked, the feeds of the stock the view currently reports
            // are cancelled before StockData.comparedStock changes.
            if (StockData.comparedStock != null && !StockData.comparedStock.getSecurityCode().equals(code)) {
                // cancel subscription of the current stock
                ServiceRequests.setOrderBook(stockView.getContext(), false, stockView.getStock().getSecurityCode(),
                        FeedConfig.MenuItemType.TABLET_FEATURE);
                ServiceRequests.setTradeBook(stockView.getContext(), false, stockView.getStock().getSecurityCode(),
                        FeedConfig.MenuItemType.TABLET_FEATURE);
                ServiceRequests.setStockSummary(stockView.getContext(), false, stockView.getStock().getSecurityCode(),
                        FeedConfig.MenuItemType.TABLET_FEATURE);
            }

            // Picking the code already compared changes nothing except hiding the search; with no
            // compared stock yet nothing is cancelled first.
            if (StockData.comparedStock == null || !StockData.comparedStock.getSecurityCode().equals(code)) {
                StockData.comparedStock = FormatUtil.findStock(code, currentTab);
                // reset subscribes the trade book with the page type; order book and summary are
                // then subscribed here with TABLET_FEATURE.
                reset();

                // send request for order book and summary
                ServiceRequests.setOrderBook(stockView.getContext(), true, stockView.getStock().getSecurityCode(),
                        FeedConfig.MenuItemType.TABLET_FEATURE);
                ServiceRequests.setStockSummary(stockView.getContext(), true, stockView.getStock().getSecurityCode(),
                        FeedConfig.MenuItemType.TABLET_FEATURE);
            }

            stockView.setSearchVisible(false);
        }
    }

    /**
     * Order matters: the lists are cleared before the new trade book subscription so records of
     * the new stock start from empty, and selectTab then reloads quote and order book under RG.
     */
    private void reset() {
        // reset pager to code page
        stockView.onTabChanged(0);
        stockView.refreshSummary();

        // clear previous trade book
        rgEntries.clear();
        ngEntries.clear();
        tnEntries.clear();

        // set call back for next stock
        ServiceRequests.setTradeBook(stockView.getContext(), true, stockView.getStock().getSecurityCode(),
                stockView.getPageType());

        // select rg tab
        selectTab(FeedConfig.ReportCategory.RG);

        // update header
        stockView.updateStockHeader();
    }

    private void restoreSavedStock() {
        // An empty string comes back when nothing is saved, and a fixed default code is then used.
        String stock = preferences.getString(FeedConfig.ScreenField.TABLET_ORDER_BOOK.toString(), "");

        StockData.comparedStock = FormatUtil.findStock(stock.equals("") ? "PANS" : stock,
                FeedConfig.ReportCategory.RG);
    }

    private void saveSelectedStock() {
        // Does nothing on COMPLETE_BOOK pages, where preferences is null.
        if (StockData.comparedStock != null && preferences != null) {
            preferences.edit().putString(FeedConfig.ScreenField.TABLET_ORDER_BOOK.toString(),
                    StockData.comparedStock.getSecurityCode()).apply();
        }
    }

    /**
     * Must run before the view goes away, since it uses the view's context and stock to cancel
     * feeds and unregister.
     */
    public void release() {
        ServiceRequests.setTradeBook(stockView.getContext(), false, stockView.getStock().getSecurityCode(),
                stockView.getPageType());
        ServiceRequests.setOrderBook(stockView.getContext(), false, stockView.getStock().getSecurityCode(),
                stockView.getPageType());
        saveSelectedStock();

        LocalBroadcastManager.getInstance(stockView.getContext()).unregisterReceiver(stockReceiver);
    }

    /**
     * NONE highlights the RG tab but stays stored as NONE; the quote and order book are then
     * reloaded for the chosen category.
     */
    private void selectTab(FeedConfig.ReportCategory category) {
        currentTab = category;
        switch (currentTab) {
            case RG:
            case NONE:
                stockView.selectTab(R.id.textView_tabRG);
                break;
            case NG:
                stockView.selectTab(R.id.textView_tabNG);
                break;
            case TN:
                stockView.selectTab(R.id.textView_tabTN);
                break;
        }

        /* Update quote and order book */
        Position2 stock = FormatUtil.findStock(stockView.getStock().getSecurityCode(), currentTab);
        stockView.updateQuote(stock);
        stockView.addTradeRecord(stock);
        stockView.updateOrderBook(currentTab, stockView.getStock().getSecurityCode());
    }

    private BroadcastReceiver stockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same header check as elsewhere: only EventType headers are dispatched.
            Object msgHeader = intent.getExtras().get(FeedConfig.MessageField.HEADER.toString());
            if (msgHeader == null || !(msgHeader instanceof FeedConfig.EventType)) {
                return;
            }

            switch ((FeedConfig.EventType) msgHeader) {

                case CHANGE_STOCK:
                    // A stock change resets only COMPLETE_BOOK pages; other pages change stock
                    // through their search list.
                    if (stockView.getPageType() == FeedConfig.MenuItemType.COMPLETE_BOOK) {
                        reset();
                    }
                    break;
                case ORDER_BOOK:
                    String code = intent.getStringExtra(FeedConfig.MessageField.STRING.toString());
                    stockView.updateOrderBook(currentTab, code);
                    break;
                case TRADE_BOOK:
                    byte[] content = intent.getByteArrayExtra(FeedConfig.MessageField.CONTENT.toString());
                    // Raw bytes are decoded into one record; a null result or a record for another
                    // stock is dropped.
                    PriceRecord entry = PacketDecoder.parseSmallRecord(content);

                    if (entry != null && entry.getName().equals(stockView.getStock().getSecurityCode())) {
                        // NG and TN records go to their own lists; every other kind lands in
                        // rgEntries.
                        switch (entry.getKind()) {
                            case NG:
                                addUniqueEntry(entry, ngEntries);
                                break;
                            case TN:
                                addUniqueEntry(entry, tnEntries);
                                break;
                            default:
                                addUniqueEntry(entry, rgEntries);
                                break;
                        }
                        // The trade list is redrawn only when a record was accepted.
                        stockView.refreshTradeList();
                    }
                    break;
                case SINGLE_STOCK_QUOTE:
                    Position2 stock = FormatUtil.findStock(stockView.getStock().getSecurityCode(), currentTab);
                    stockView.updateQuote(stock);
                    break;
                case SUMMARY:
                    stockView.refreshSummary();
                    break;
            }
        }
    };

    /**
     * Scans the list and lets the first record whose updateIfSameKey returns true absorb the
     * entry; otherwise appends it. With three records and a match at index 1 the size stays 3,
     * with no match it becomes 4.
     */
    private void addUniqueEntry(PriceRecord entry, List<PriceRecord> entryList) {
        boolean exist = false;
        for (int i = 0; i < entryList.size(); ++i) {
            if (entryList.get(i).updateIfSameKey(entry)) {
                exist = true;
                break;
            }
        }

        if (!exist) {
            entryList.add(entry);
        }
    }
}
