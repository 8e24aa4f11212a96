/*
 * Drives a portfolio screen by reacting to its clicks and to local broadcasts about account
 * checks, PIN results, portfolio rows, balances, quotes, order book and trade book updates. The
 * constructor hands the view the lists this class fills and registers the receiver, so unregister
 * must be called when the screen goes away. A typical flow starts with an account check or PIN
 * entry, which reaches selectAccount and refreshPortfolio. Portfolio rows then arrive one per
 * broadcast, and PORTFOLIO_END sorts them and subscribes quotes for each held stock. Tapping a row
 * subscribes that stock's order and trade books, whose updates are merged into the buy, sell and
 * trade lists.
 */
package app.portfolio;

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
import app.common.FeedConfig.EventType;
import app.common.FormatUtil;
import app.common.StockData;
import app.model.Account;
import app.model.Position2;
import app.model.PriceRecord;
import app.model.Trade;
import app.model.TradePair;
import app.model.portfolio.PriceLevel;
import app.model.portfolio.PriceSummary;
import app.stock.board.StockDetailFragment;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.activity.MainActivity;
import id.co.belviria.postmaterial.connection.ServiceRequests;
import id.co.belviria.postmaterial.connection.codec.ApiParser;
import id.co.belviria.postmaterial.connection.codec.PacketDecoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PortfolioController implements View.OnClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
    /**
     * Account whose portfolio is shown; portfolio and balance broadcasts for any other account
     * number are ignored. It stays null until selectAccount or a single-account check sets it, and
     * goes back to null on a "clear" message or an empty PIN result.
     */
    private Account currentAccount;
    /**
     * Stock whose order and trade books are subscribed; null when none is chosen, and the book and
     * trade broadcasts are dropped then.
     */
    private Position2 selectedPortfolio;
    /**
     * Never reassigned, only cleared and refilled, so the reference given to the view in the
     * constructor stays the one updated here.
     */
    private List<PriceLevel> portfolioStocks = new ArrayList<>();
    /**
     * These three lists go to view.setupBooks once; the merge methods fill them and clearLists
     * empties them.
     */
    private List<Trade> buyOrders = new ArrayList<>();
    private List<Trade> sellOrders = new ArrayList<>();
    private List<PriceRecord> tradeRecords = new ArrayList<>();
    private StockDetailFragment view;
    /**
     * The event type travels in the HEADER extra, and a header that is not an EventType is
     * ignored.
     */
    private final BroadcastReceiver portfolioReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Object type = intent.getExtras().get(FeedConfig.MessageField.HEADER.toString());
            if (type != null && type instanceof EventType) {
                switch (((EventType) type)) {
                    // The content is a stock code: the quote is rebound only for the selected
                    // stock, and the list is refreshed once if any held row carries that code.
                    case SINGLE_STOCK_QUOTE: {
                        String stock = intent.getStringExtra(FeedConfig.MessageField.CONTENT.toString());
                        if (selectedPortfolio != null && selectedPortfolio.getSecurityCode().equals(stock)) {
                            view.bindQuote(selectedPortfolio);
                        }
                        for (PriceLevel price : portfolioStocks) {
                            if (price.getLabel().equals(stock)) {
                                view.refreshBrokerList();
                                break;
                            }
                        }
                        break;
                    }
                    // Sorting relies on PriceLevel's natural order. Quote subscriptions are opened
                    // here for every held stock, and they later produce the SINGLE_STOCK_QUOTE
                    // events above.
                    case PORTFOLIO_END:
                        if (!portfolioStocks.isEmpty()) {
                            Collections.sort(portfolioStocks);
                            view.refreshBrokerList();
                        }
                        view.setSearchMode(false);
                        for (PriceLevel stock : portfolioStocks) {
                            ServiceRequests.setSingleStock(view.getContext(), stock.getLabel(), true);
                        }
                        break;
                    // Both events share one handler; the flag passed as pinError is true only for
                    // CHECK_ACCOUNT.
                    case PIN:
                    case CHECK_ACCOUNT:
                        handleAccountBroadcast(intent, type == EventType.CHECK_ACCOUNT);
                        break;
                    case PORTFOLIO:
                        handlePortfolioBroadcast(intent);
                        break;
                    case ORDER_BOOK:
                        handleOrderBookBroadcast(intent);
                        break;
                    case PORTFOLIO_BALANCE:
                        handlePortfolioBalanceBroadcast(intent);
                        break;
                    // Only RG records for the selected stock's code reach the trade list; other
                    // records and failed decodes are dropped.
                    case TRADE_BOOK: {
                        byte[] tradeData = intent.getByteArrayExtra(FeedConfig.MessageField.CONTENT.toString());
                        PriceRecord trade = PacketDecoder.parseSmallRecord(tradeData);
                        if (trade != null && trade.getKind() == FeedConfig.ReportCategory.RG && selectedPortfolio != null && trade.getName().equals(selectedPortfolio.getSecurityCode())) {
                            mergeTradeRecord(trade);
                            view.refreshTradeBook();
                        }
                        break;
                    }
                }
            }
        }
    };
    /**
     * Holds the colon-separated column list written by savePortfolioFields.
     */
    private SharedPreferences preferences;

    /**
     * The column list is read from one of two keys, chosen by whether the view is a PORTFOLIO
     * view. Without a stored value, landscape non-SUB_PORTFOLIO views default to seven columns and
     * all others to three. For example, portrait gives "Average:Vol(Lot):Stock Value", which
     * splits into three fields.
     */
    public PortfolioController(StockDetailFragment view) {
        this.view = view;
        preferences = PreferenceManager.getDefaultSharedPreferences(this.view.getContext());

        List<String> fields = new ArrayList<>();
        String key = this.view.getPortfolioType() == FeedConfig.OrderListType.PORTFOLIO ? FeedConfig.ScreenField.PORTFOLIO_FIELD.toString() : FeedConfig.ScreenField.PORTFOLIO_FIELD_2.toString();
        String string = preferences.getString(key, FormatUtil.isLandscape() && this.view.getPortfolioType() != FeedConfig.OrderListType.SUB_PORTFOLIO ? "Average:Change:Change(%):Vol(Lot):Vol(Shares):Stock Value:G/L" : "Average:Vol(Lot):Stock Value");
        // "".split(":") yields one empty element, so this check is what turns a stored empty
        // string into zero columns.
        if (!string.equals(""))
            fields.addAll(Arrays.asList(string.split(":")));
        this.view.updateTradeData(portfolioStocks, fields);

        this.view.setupBooks(buyOrders, sellOrders, tradeRecords);

        // The receiver gets only intents with one of these three actions, until unregister removes
        // it.
        IntentFilter intentFilter = new IntentFilter("id.co.belviria.postmaterial.action_portfolio");
        intentFilter.addAction("id.co.belviria.postmaterial.action_account");
        intentFilter.addAction("id.co.belviria.postmaterial.action_complete_book");
        intentFilter.addCategory("id.co.belviria.postmaterial.category_broadcast");
        LocalBroadcastManager.getInstance(this.view.getContext()).registerReceiver(portfolioReceiver, intentFilter);
    }

    /**
     * The portfolio rows are left alone; only the per-stock books are emptied.
     */
    private void clearLists() {
        buyOrders.clear();
        sellOrders.clear();
        tradeRecords.clear();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageView_refresh:
                // While isContentVisible() is true a refresh is ignored, and the account buttons
                // below show a wait dialog instead.
                if (view.isContentVisible()) return;
                refreshPortfolio();
                break;
            case R.id.imageView_change:
            case R.id.textView_accountId:
                if (!view.isContentVisible()) {
                    view.setSearchBarVisible(!view.isSearchBarVisible());
                    return;
                }
                view.showDialog("Warning", "Retrieving Portfolio! Please Wait!");
                break;
            case R.id.imageView_setting:
                view.setSidePanelVisible(true);
                break;
            case R.id.view_cover:
                view.setSidePanelVisible(false);
                break;
            case R.id.button_pinCancel:
                view.setSearchBarVisible(false);
                break;
            case R.id.textView_tradingAccount:
                view.setPortfolioOverlayVisible(false);
                break;
            case R.id.button_close:
                view.setChartExpanded(false);
                break;
            case R.id.button_pinOk:
                // The PIN is acted on only when content is not visible and there is no current
                // account, a different summary object (compared by reference), or empty PIN text;
                // otherwise the search bar just closes.
                if (!view.isContentVisible() && (currentAccount == null || currentAccount != this.view.getStockSummary() || this.view.getSearchText().length() == 0)) {
                    String acc = view.formatPortfolioType(view.getPortfolioType());
                    // When the formatted portfolio type equals the summary's account number, the
                    // account is selected without a PIN request. Otherwise the answer comes back
                    // later as a PIN broadcast.
                    if (acc != null && acc.equals(this.view.getStockSummary().getAccountNumber())) {
                        selectAccount(acc);
                    } else {
                        view.setSearchMode(true);
                        ServiceRequests.requestPin(this.view.getContext(), this.view.getStockSummary().getAccountNumber(), this.view.getSearchText(), this.view.getPortfolioType());
                    }
                } else {
                    view.setSearchBarVisible(false);
                }

                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        switch (parent.getId()) {
            case R.id.listView_portfolio:
                try {
                    // The row label is resolved to an RG stock; any exception, such as a position
                    // past the list end, abandons the tap silently.
                    Position2 portfolioStock = FormatUtil.findStock(portfolioStocks.get(pos).getLabel(), FeedConfig.ReportCategory.RG);
                    // Cleared before resubscribing so rows from the previous stock are not shown
                    // against the new one.
                    clearLists();
                    // The old subscriptions are closed when the new stock differs or was not
                    // found. Tapping the same stock again skips this and only resubscribes.
                    if (selectedPortfolio != null && (portfolioStock == null || !selectedPortfolio.getSecurityCode().equals(portfolioStock.getSecurityCode()))) {
                        ServiceRequests.setOrderBook(this.view.getContext(), false, selectedPortfolio.getSecurityCode(), view.getPortfolioScope());
                        ServiceRequests.setTradeBook(this.view.getContext(), false, selectedPortfolio.getSecurityCode(), view.getPortfolioScope());
                    }
                    if (portfolioStock != null) {
                        ServiceRequests.setOrderBook(this.view.getContext(), true, portfolioStock.getSecurityCode(), view.getPortfolioScope());
                        ServiceRequests.setTradeBook(this.view.getContext(), true, portfolioStock.getSecurityCode(), view.getPortfolioScope());
                    }
                    selectedPortfolio = portfolioStock;
                    this.view.updateBooks(selectedPortfolio);

                    this.view.bindQuote(portfolioStock);
                    this.view.refreshOrderBook();
                    this.view.refreshTradeBook();
                    this.view.setChartExpanded(true);
                } catch (Exception ignored) {
                }

                break;
            case R.id.listView_accountList:
                // The list stays disabled until handleAccountBroadcast re-enables it after the
                // check result arrives.
                this.view.setStockListEnabled(false);
                this.view.setSearchMode(true);
                // The list position indexes StockData.accounts directly, so the adapter must use the
                // same order.
                this.view.setStockSummary(StockData.accounts.get(pos));
                ServiceRequests.checkAccount(this.view.getContext(), this.view.getStockSummary().getAccountNumber(), this.view.getPortfolioType());
                break;
            case R.id.listView_orderBook:
                // A tap opens the order screen for the pair's first trade, while a long tap uses
                // the second.
                Trade sellTrade = ((TradePair) parent.getItemAtPosition(pos)).getFirst();
                if (sellTrade != null) {
                    ((MainActivity) view.getContext()).showTradeOrder(2, sellTrade.getMarket(), sellTrade.getOpenInterest());
                }
                break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        // Returning true consumes long presses on the order book only; other lists get false so
        // default handling continues.
        if (parent.getId() == R.id.listView_orderBook) {
            Trade buyTrade = ((TradePair) parent.getItemAtPosition(position)).getSecond();
            if (buyTrade != null) {
                ((MainActivity) view.getContext()).showTradeOrder(2, buyTrade.getMarket(), buyTrade.getOpenInterest());
            }
            return true;
        }
        return false;
    }

    /**
     * Content is {account number, payload}, and anything else, or a message for a different
     * account, is ignored. An "ERR:" payload shows a dialog only when the matching page is
     * visible: the chart page for SUB_PORTFOLIO views, or the first portfolio page for PORTFOLIO
     * views.
     */
    private void handlePortfolioBroadcast(Intent intent) {
        String[] portfolio = intent.getStringArrayExtra(FeedConfig.MessageField.CONTENT.toString());
        if (portfolio != null && portfolio.length == 2 && currentAccount != null && portfolio[0].equals(currentAccount.getAccountNumber())) {
            if (portfolio[1].startsWith("ERR:")) {
                if ((((MainActivity) view.getContext()).isChartPageVisible() && view.getPortfolioType() == FeedConfig.OrderListType.SUB_PORTFOLIO) || (view.getPortfolioType() == FeedConfig.OrderListType.PORTFOLIO && ((MainActivity) view.getContext()).isPortfolioFirstPage())) {
                    view.showDialog("Error!", portfolio[1].replace("ERR:", ""));
                }
                if (view.isContentVisible()) {
                    view.setSearchMode(false);
                }
            } else {
                // A parsed row replaces the existing row with the same level, or is appended if
                // none matches.
                PriceLevel broker = ApiParser.parseOrderSummary(portfolio[1]);
                if (broker != null) {
                    boolean found = false;
                    for (int i = 0; i < portfolioStocks.size(); i++) {
                        PriceLevel broker2 = portfolioStocks.get(i);
                        if (broker2.getLevel() == broker.getLevel()) {
                            portfolioStocks.set(i, broker);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        portfolioStocks.add(broker);
                    }

                    // Totals are recomputed from all rows on every message, so a replaced row is
                    // never counted twice; rows with quantities 10 and 5 give 15.
                    double quantity = 0.0D;
                    double price = 0.0D;
                    for (PriceLevel pair : portfolioStocks) {
                        quantity += pair.getTotalQty();
                        price += pair.getNotional();
                    }

                    view.refreshBrokerList();
                    view.setOrderPrice(quantity);
                    view.setOrderQuantity(price);
                    view.refreshTradeSession();
                }
            }
        }
    }

    /**
     * Takes the same {account, payload} form and error handling as portfolio rows; a parsed
     * balance goes to view.submitOrder.
     */
    private void handlePortfolioBalanceBroadcast(Intent intent) {
        String[] data = intent.getStringArrayExtra(FeedConfig.MessageField.CONTENT.toString());
        if (data != null && data.length == 2 && currentAccount != null && data[0].equals(currentAccount.getAccountNumber())) {
            if (data[1].startsWith("ERR:")) {
                if ((((MainActivity) view.getContext()).isChartPageVisible() && view.getPortfolioType() == FeedConfig.OrderListType.SUB_PORTFOLIO) || (view.getPortfolioType() == FeedConfig.OrderListType.PORTFOLIO && ((MainActivity) view.getContext()).isPortfolioFirstPage())) {
                    view.showDialog("Error!", data[1].replace("ERR:", ""));
                }
                if (view.isContentVisible()) {
                    view.setSearchMode(false);
                }
            } else {
                PriceSummary stock = ApiParser.parseStockDetail(data[1]);
                if (stock != null) {
                    view.submitOrder(stock);
                }
            }
        }
    }

    /**
     * Book subscriptions are closed first, while the view's context is still used for the
     * requests, and then the receiver is removed.
     */
    public void unregister() {
        resetPortfolio();
        LocalBroadcastManager.getInstance(view.getContext()).unregisterReceiver(portfolioReceiver);
    }

    /**
     * Every account is scanned without stopping, so an unknown number only hides the search bar.
     * Duplicate numbers would refresh once per match and leave the last one current.
     */
    public void selectAccount(String account) {
        view.setSearchBarVisible(false);
        for (int i = 0; i < StockData.accounts.size(); i++) {
            Account alert = StockData.accounts.get(i);
            if (alert.getAccountNumber().equals(account)) {
                currentAccount = alert;
                refreshPortfolio();
                view.setCodeAndName(alert.getAccountNumber() + " (" + alert.getType() + ")", alert.getName());
            }
        }
    }

    /**
     * Only the selected stock and its books are reset; the account and portfolio rows are kept.
     */
    public void resetPortfolio() {
        if (selectedPortfolio != null) {
            ServiceRequests.setOrderBook(this.view.getContext(), false, selectedPortfolio.getSecurityCode(), view.getPortfolioScope());
            ServiceRequests.setTradeBook(this.view.getContext(), false, selectedPortfolio.getSecurityCode(), view.getPortfolioScope());
        }
        selectedPortfolio = null;
        clearLists();
    }

    /**
     * Content is {account, OrderListType name, result}, and valueOf throws
     * IllegalArgumentException for an unknown name. "clear" resets the account for any type; a
     * result for this view's type goes to handlePinResult. A "true" result for another type
     * auto-selects only when exactly one account exists and none is current; SUB_PORTFOLIO views
     * then request the portfolio directly.
     */
    private void handleAccountBroadcast(Intent intent, boolean pinError) {
        String[] check = intent.getStringArrayExtra(FeedConfig.MessageField.CONTENT.toString());
        if (check != null && check.length == 3) {
            FeedConfig.OrderListType type = FeedConfig.OrderListType.valueOf(check[1]);
            if (check[2].equals("clear")) {
                currentAccount = null;
                view.setCodeAndName("Select Account", "");
                portfolioStocks.clear();
                view.resetOrder();
            } else if (type == view.getPortfolioType()) {
                handlePinResult(check[0], check[2], pinError);
            } else if (check[2].startsWith("true") && currentAccount == null && StockData.accounts.size() == 1) {
                view.setSearchBarVisible(false);
                for (int i = 0; i < StockData.accounts.size(); i++) {
                    Account alert = StockData.accounts.get(i);
                    if (alert.getAccountNumber().equals(check[0])) {
                        currentAccount = alert;
                        this.view.setSearchMode(true);
                        if (view.getPortfolioType() == FeedConfig.OrderListType.SUB_PORTFOLIO)
                            ServiceRequests.requestPortfolio(this.view.getContext(), currentAccount.getAccountNumber());
                        view.setCodeAndName(alert.getAccountNumber() + " (" + alert.getType() + ")", alert.getName());
                    }
                }
            }
        }
        // Reached on every path without an exception, re-enabling the list that onItemClick
        // disabled.
        this.view.setStockListEnabled(true);
    }

    /**
     * No-op without an account. Rows and order totals are cleared before the request so the
     * following PORTFOLIO broadcasts rebuild the list from nothing.
     */
    public void refreshPortfolio() {
        if (currentAccount != null) {
            if (!view.isContentVisible()) {
                view.setSearchMode(true);
            }
            portfolioStocks.clear();
            view.resetOrder();
            ServiceRequests.requestPortfolio(this.view.getContext(), currentAccount.getAccountNumber());
        }
    }

    /**
     * An empty result means the session expired, and a result starting with "true" selects the
     * account. Any other result ends search mode and shows the server's "ERR:" text, the overlay
     * for CHECK_ACCOUNT results, or "Invalid PIN".
     */
    private void handlePinResult(String account, String result, boolean pinError) {
        if (result.length() == 0) {
            view.showDialog("Error", "Session Expired, Please Relogin");
            currentAccount = null;
            view.setSearchMode(false);
        } else if (result.startsWith("true")) {
            selectAccount(account);
        } else {
            view.setSearchMode(false);
            if (result.startsWith("ERR:")) {
                view.showDialog("Error", result.replace("ERR:", ""));
            } else if (pinError) {
                view.setPortfolioOverlayVisible(true);
            } else {
                view.showDialog("Error", "Invalid PIN");
            }
        }
    }

    /**
     * Each field is followed by a colon, so ["Average", "G/L"] is stored as "Average:G/L:". The
     * constructor's split drops the trailing empty piece, and an empty list stores "", which the
     * constructor reads back as no columns.
     */
    public void savePortfolioFields(List<String> fields) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < fields.size(); i++) {
            builder.append(fields.get(i));
            builder.append(":");
        }
        String key = this.view.getPortfolioType() == FeedConfig.OrderListType.PORTFOLIO ? FeedConfig.ScreenField.PORTFOLIO_FIELD.toString() : FeedConfig.ScreenField.PORTFOLIO_FIELD_2.toString();
        preferences.edit().putString(key, builder.toString()).apply();
    }

    /**
     * Only records matching both the selected stock's code and its security class are kept. Those
     * whose symbol is "OO" go to sellOrders and the rest to buyOrders.
     */
    private void handleOrderBookBroadcast(Intent intent) {
        byte[] orderData = intent.getByteArrayExtra(FeedConfig.MessageField.CONTENT.toString());
        Trade trade;
        if (orderData != null && (trade = PacketDecoder.parseTypedRecord(orderData)) != null) {
            if (selectedPortfolio != null && trade.getMarket().equals(selectedPortfolio.getSecurityCode()) && trade.getKind() == selectedPortfolio.getSecurityClass()) {
                if (trade.getSymbol().equals("OO")) {
                    mergeOrder(sellOrders, trade);
                } else {
                    mergeOrder(buyOrders, trade);
                }

                view.refreshOrderBook();
            }
        }
    }

    // Updates a matching order in place, removes it when either amount is zero, or appends a new non-empty order.
    private void mergeOrder(List<Trade> orders, Trade newPair) {
        // Orders are matched by getOpenInterest. Removing inside the loop is followed at once by
        // break, so no index is skipped.
        boolean found = false;
        for (int i = 0; i < orders.size(); i++) {
            Trade pair = orders.get(i);
            if (pair.getOpenInterest() == newPair.getOpenInterest()) {
                if (newPair.getLotSize() != 0 && newPair.getTotalVolume() != 0) {
                    pair.update(newPair);
                } else {
                    orders.remove(i);
                }
                found = true;
                break;
            }
        }
        // An unmatched record with zero total volume is dropped rather than added.
        if (newPair.getTotalVolume() != 0 && !found) {
            orders.add(newPair);
        }
    }

    /**
     * updateIfSameKey both tests the key and applies the update, so the first match ends the scan.
     * Records with no match are appended in arrival order.
     */
    private void mergeTradeRecord(PriceRecord newPair) {
        boolean found = false;
        for (int i = 0; i < tradeRecords.size(); i++) {
            PriceRecord pair = tradeRecords.get(i);
            if (pair.updateIfSameKey(newPair)) {
                found = true;
                break;
            }
        }
        if (!found) {
            tradeRecords.add(newPair);
        }
    }
}
