/*
 * Backs a combined portfolio screen, from the account list and PIN handling through to the order
 * and trade books of one chosen stock. The constructor requests data for accounts that already
 * have PIN sessions and registers a local broadcast receiver. Each incoming broadcast is routed by
 * its header EventType to a handler that changes the shared lists or balances and then tells the
 * view to refresh. The four lists are handed to the view once and are only ever changed in place,
 * never replaced. Touch and scroll callbacks keep the paired lists and horizontal scrollers
 * aligned, and unregister() must be called to remove the receiver.
 */
package app.portfolio;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import app.common.FeedConfig.EventType;
import app.common.FeedConfig.MessageField;
import app.common.FeedConfig.MenuItemType;
import app.common.FeedConfig.OrderListType;
import app.common.FeedConfig.ReportCategory;
import app.common.FeedConfig.ScreenField;
import app.common.FormatUtil;
import app.common.StockData;
import app.model.Account;
import app.model.Group;
import app.model.Position2;
import app.model.PriceRecord;
import app.model.Trade;
import app.model.portfolio.PriceLevel;
import app.model.portfolio.PriceSummary;
import app.stock.board.CombinedPortfolioFragment;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.connection.ServiceRequests;
import id.co.belviria.postmaterial.connection.codec.ApiParser;
import id.co.belviria.postmaterial.connection.codec.PacketDecoder;
import id.co.belviria.postmaterial.view.ObservableHScrollView;
import id.co.belviria.postmaterial.view.ScrollListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PortfolioPresenter implements ScrollListener, View.OnTouchListener, AbsListView.OnScrollListener, View.OnClickListener, AdapterView.OnItemClickListener {

    private CombinedPortfolioFragment view;
    private SharedPreferences preferences;
    /**
     * Stock whose order and trade books are subscribed, or null when none is. The ORDER_BOOK,
     * TRADE_BOOK and SINGLE_STOCK_QUOTE handlers use it to drop data for other stocks.
     */
    private Position2 selected;
    /**
     * lastTouchedView is the list that last finished a gesture; only then does onScroll mirror the
     * balance list. activeTouchView is the list that owns the gesture in progress and is null
     * between gestures.
     */
    private View lastTouchedView, activeTouchView;
    /**
     * Set when a tab click sends a single-account portfolio request and cleared by PORTFOLIO_END.
     * While it is true, further tab clicks send nothing.
     */
    private boolean loading;
    /**
     * One Group per security label, each holding the summaries of every account that holds it. The
     * list is kept sorted and is shared with the view's adapters.
     */
    private List<Group> stockEntries = new ArrayList<>();
    /**
     * Order-book entries for the selected stock, split by symbol: "OO" entries go to openOrders
     * and all others go to orders.
     */
    private List<Trade> orders = new ArrayList<>(), openOrders = new ArrayList<>();
    private List<PriceRecord> trades = new ArrayList<>();
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The header extra picks the handler, and any header that is not an EventType is
            // ignored.
            Object flag = intent.getExtras().get(MessageField.HEADER.toString());
            if (flag == null || !(flag instanceof EventType)) {
                return;
            }
            switch ((EventType)flag) {
                case CHECK_ACCOUNT:
                case PIN:
                    handlePinIntent(intent);
                    break;

                case PORTFOLIO:
                    handlePortfolio(intent);
                    break;

                case PORTFOLIO_BALANCE:
                    handlePortfolioBalance(intent);
                    break;

                case COMBINED_PORTFOLIO:
                    // This event is treated only as a failure report. A content of "ERR:Timeout"
                    // shows "Timeout", while anything else, null included, shows the generic
                    // message.
                    String message = intent.getStringExtra(MessageField.CONTENT.toString());
                    if (message != null && message.startsWith("ERR:")) {
                        view.showDialog("Warning", message.replace("ERR:", ""));
                    } else {
                        view.showDialog("Warning", "Unknown Error While Retrieving Combined Portfolio!");
                    }
                    break;

                case PORTFOLIO_END:
                    // Ends the loading state, so the next tab click can request a portfolio again.
                    loading = false;
                    view.updateTotalBalance();
                    break;

                case ORDER_BOOK:
                    handleOrderUpdate(intent);
                    break;

                case TRADE_BOOK:
                    PriceRecord record = PacketDecoder.parseSmallRecord(intent.getByteArrayExtra(MessageField.CONTENT.toString()));
                    // Only RG records are kept, and only those whose name matches the selected
                    // security code. A matching record is merged with any earlier one that has the
                    // same key.
                    if (record != null && record.getKind() == ReportCategory.RG) {
                        if (selected != null && record.getName().equals(selected.getSecurityCode())) {
                            mergeTrade(record);
                            view.notifyTradeBook();
                        }
                    }
                    break;

                case SINGLE_STOCK_QUOTE:
                    // The content carries the stock code. The quote panel refreshes only for the
                    // selected stock, and the account adapters refresh at most once, when any
                    // group has that code.
                    String code = intent.getStringExtra(MessageField.CONTENT.toString());
                    if (selected != null) {
                        if (selected.getSecurityCode().equals(code)) {
                            view.showStockQuote(selected);
                        }
                    }

                    for (Group group : stockEntries) {
                        if (group.getName().equals(code)) {
                            view.notifyAccountAdapters();
                            break;
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

    public PortfolioPresenter(CombinedPortfolioFragment view) {
        this.view = view;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.view.getContext());

        // Columns are stored as one colon-separated string, and a saved empty string gives no
        // columns at all.
        String preset = preferences.getString(ScreenField.COMBINED_PORTFOLIO_FIELD.toString(), "Last:Change:Change(%):Average:Vol(Shares):Vol(Lot)");
        List<String> columns = new ArrayList<String>();
        if (!preset.equals("")) {
            columns.addAll(Arrays.asList(preset.split(":")));
        }
        // The lists are passed by reference, so later in-place changes show up once the view is
        // notified.
        view.setAccounts(stockEntries, columns);
        view.setOrderAndTradeData(orders, openOrders, trades);
        List<String> keys = new ArrayList<>();
        // Only accounts with a key in pinSessionsByAccount are requested now. Their balances are reset to
        // null first. The others wait for a PIN.
        for (int i = 0; i < StockData.accounts.size(); ++i) {
            Account account = StockData.accounts.get(i);
            if (StockData.pinSessionsByAccount.containsKey(account.getAccountNumber())) {
                keys.add(account.getAccountNumber());
                view.updateAccountBalance(account.getAccountNumber(), null);
            }
        }
        // The request is still sent when no account has a session, with an empty array.
        ServiceRequests.requestCombinedPortfolio(view.getContext(), keys.toArray(new String[keys.size()]));
        // The receiver is registered through LocalBroadcastManager, so only in-process broadcasts
        // with these actions reach it until unregister() runs.
        IntentFilter filter = new IntentFilter();
        filter.addAction("id.co.belviria.postmaterial.action_portfolio");
        filter.addAction("id.co.belviria.postmaterial.action_account");
        filter.addAction("id.co.belviria.postmaterial.action_complete_book");
        filter.addCategory("id.co.belviria.postmaterial.category_broadcast");
        LocalBroadcastManager.getInstance(view.getContext()).registerReceiver(receiver, filter);
    }

    @Override
    public void onScrollChanged(ObservableHScrollView scrollView, int left, int top, int oldLeft, int oldTop) {
        // Each horizontal scroller copies the other's offset, so the stock and balance columns
        // scroll together.
        if (scrollView == view.getStockScroll()) {
            view.getPortfolioScroll().scrollTo(left, top);
        } else if (scrollView == view.getPortfolioScroll()) {
            view.getStockScroll().scrollTo(left, top);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int statusID) { }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only the balance list's scroll is mirrored onto the stock list, and only when the
        // balance list was the last one touched.
        if (view.getId() == R.id.listView_stockBalance) {
            if (this.view.getBalanceList() == lastTouchedView) {
                // An empty list has no first child to read a pixel offset from.
                if (this.view.getBalanceList().getChildAt(0) == null) {
                    return;
                }
                // Copies both the first visible index and that row's top offset. For example, item
                // 5 at -20 px puts the stock list's item 5 at -20 px too, so the rows stay
                // aligned.
                this.view.getStockList().setSelectionFromTop(firstVisibleItem, view.getChildAt(0).getTop());
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.hScrollView_portfolio:
                // Lifting a finger off the horizontal scroller releases ownership of the gesture.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    activeTouchView = null;
                }
                break;

            case R.id.listView_stock:
            case R.id.listView_stockBalance:
                // only the list that started the gesture is synced to the other one
                if (activeTouchView == null) {
                    activeTouchView = v;
                }
                if (v != activeTouchView) {
                    return false;
                }
                view.syncTouch(v, event);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Remembering the finishing list lets onScroll tell a user-driven scroll of
                    // the balance list from other scrolls.
                    lastTouchedView = v;
                    activeTouchView = null;
                }
                break;

            default:
                break;
        }
        // Returning false lets every view still handle the event itself.
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageView_tabSetting:
                this.view.setSettingVisible(true);
                break;

            case R.id.view_cover:
                this.view.setSettingVisible(false);
                break;

            case R.id.textView_tab:
                // The tag holds an index into StockData.accounts.
                int index = (int)view.getTag();
                Account account = StockData.accounts.get(index);
                // An account with a session gets its portfolio requested unless a request is
                // already loading. An account without one opens the PIN dialog and is remembered
                // for button_pinOk.
                if (StockData.pinSessionsByAccount.containsKey(account.getAccountNumber())) {
                    if (loading == false) {
                        ServiceRequests.requestPortfolio(this.view.getContext(), account.getAccountNumber());
                        loading = true;
                    }
                } else {
                    this.view.setTradingAccount(account.getAccountNumber());
                    this.view.setPinVisible(true);
                }
                break;

            case R.id.button_pinCancel:
                this.view.setPinVisible(false);
                break;

            case R.id.button_pinOk:
                // An empty PIN sends nothing. The reply comes back as a PIN broadcast typed
                // COMBINED_PORTFOLIO.
                if (this.view.getPin().length() != 0) {
                    ServiceRequests.requestPin(this.view.getContext(), this.view.getTradingAccount(), this.view.getPin(), OrderListType.COMBINED_PORTFOLIO);
                }
                break;

            case R.id.button_close:
                this.view.setOrderBookVisible(false);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.listView_stockBalance) {
            // The position indexes stockEntries directly, which works because the adapter shows
            // that same sorted list. findStock may return null, which leaves the books empty.
            Position2 newSelected = FormatUtil.findStock(stockEntries.get(position).getName(), ReportCategory.RG);
            // Old entries are cleared before the subscription switch so rows from the previous
            // stock are not shown.
            clearLists();
            if (selected != null) {
                // The old stock is unsubscribed only when it differs from the new one. Picking the
                // same stock again just resubscribes it.
                if (newSelected == null || !selected.getSecurityCode().equals(newSelected.getSecurityCode())) {
                    ServiceRequests.setOrderBook(this.view.getContext(), false, selected.getSecurityCode(), MenuItemType.COMBINED_PORTFOLIO);
                    ServiceRequests.setTradeBook(this.view.getContext(), false, selected.getSecurityCode(), MenuItemType.COMBINED_PORTFOLIO);
                }
            }
            if (newSelected != null) {
                ServiceRequests.setOrderBook(this.view.getContext(), true, newSelected.getSecurityCode(), MenuItemType.COMBINED_PORTFOLIO);
                ServiceRequests.setTradeBook(this.view.getContext(), true, newSelected.getSecurityCode(), MenuItemType.COMBINED_PORTFOLIO);
            }
            selected = newSelected;
            this.view.updateBooks(selected);
            this.view.showStockQuote(selected);
            this.view.notifyOrderBook();
            this.view.notifyTradeBook();
            this.view.setOrderBookVisible(true);
        }
    }

    private void handlePinIntent(Intent intent) {
        // The content must be [account, list type name, result]. Any other length is ignored, and
        // an unknown type name makes valueOf throw IllegalArgumentException.
        String[] result = intent.getStringArrayExtra(MessageField.CONTENT.toString());
        if (result == null || result.length != 3) {
            return;
        }
        OrderListType type = OrderListType.valueOf(result[1]);
        // A "clear" result wipes every group and all balances, whatever the list type.
        if (result[2].equals("clear")) {
            stockEntries.clear();
            this.view.updateAccountTabs();
            this.view.clearAccountBalances();
            this.view.updateTotalBalance();
            this.view.notifyAccountAdapters();
            return;
        }
        // Only PINs sent from this screen are acted on; PINs for other list types just refresh the
        // tabs.
        if (type == OrderListType.COMBINED_PORTFOLIO) {
            handlePinResult(result[0], result[2]);
        } else {
            this.view.updateAccountTabs();
        }
    }

    private void handlePortfolio(Intent intent) {
        String[] result = intent.getStringArrayExtra(MessageField.CONTENT.toString());
        // The content is [account, payload], and "ERR:" payloads are ignored.
        if (result != null && result.length == 2) {
            if (!result[1].startsWith("ERR:")) {
                PriceLevel summary = ApiParser.parseOrderSummary(result[1]);
                if (summary != null) {
                    // The quote subscription is made even when the account part is empty.
                    ServiceRequests.setSingleStock(view.getContext(), summary.getLabel(), true);
                }
                if (result[0] != null && result[0].length() > 0) {
                    if (summary != null) {
                        boolean found = false;
                        // The summary joins the group with the same label, or starts a new one.
                        // Groups are then re-sorted by Group's natural order, so list positions
                        // can shift.
                        for (int i = 0; i < stockEntries.size(); ++i) {
                            Group group = stockEntries.get(i);
                            if (group.getName().equals(summary.getLabel())) {
                                group.putItem(result[0], summary);
                                found = true;
                            }
                        }
                        if (!found) {
                            Group group = new Group(summary.getLabel());
                            group.putItem(result[0], summary);
                            stockEntries.add(group);
                        }
                        Collections.sort(stockEntries);
                        view.notifyAccountAdapters();
                    }
                }
            }
        }
    }

    private void handlePortfolioBalance(Intent intent) {
        // The content is [account, payload]; a failed parse or an "ERR:" payload leaves the
        // balance as it was.
        String[] result = intent.getStringArrayExtra(MessageField.CONTENT.toString());
        if (result == null || result.length != 2) {
            return;
        }
        if (!result[1].startsWith("ERR:")) {
            PriceSummary summary = ApiParser.parseStockDetail(result[1]);
            if (summary != null) {
                view.updateAccountBalance(result[0], summary);
            }
        }
    }

    private void handlePinResult(String account, String result) {
        // An empty result means the session expired. "true" means the PIN was accepted, so the
        // dialog closes, the balance is marked pending and the portfolio is requested.
        if (result.length() == 0) {
            view.showDialog("Error", "Session Expired, Please Relogin");
        } else if (result.startsWith("true")) {
            view.setPinVisible(false);
            view.updateAccountTabs();
            view.updateAccountBalance(account, null);
            ServiceRequests.requestPortfolio(view.getContext(), account);
        } else if (result.startsWith("ERR:")) {
            view.showDialog("Error", result.replace("ERR:", ""));
        } else {
            view.showDialog("Error", "Invalid PIN");
        }
    }

    /**
     * Must be paired with the registration in the constructor, or the receiver keeps calling into
     * the view.
     */
    public void unregister() {
        LocalBroadcastManager.getInstance(view.getContext()).unregisterReceiver(receiver);
    }

    /**
     * Unsubscribes the selected stock's books, then drops the selection and all book rows.
     */
    public void reset() {
        if (selected != null) {
            ServiceRequests.setOrderBook(view.getContext(), false, selected.getSecurityCode(), MenuItemType.COMBINED_PORTFOLIO);
            ServiceRequests.setTradeBook(view.getContext(), false, selected.getSecurityCode(), MenuItemType.COMBINED_PORTFOLIO);
        }
        selected = null;
        clearLists();
    }

    private void clearLists() {
        orders.clear();
        openOrders.clear();
        trades.clear();
    }

    public void saveColumns(List<String> newColumns) {
        // Each column gets a trailing colon; for example, ["Last","Change"] is saved as
        // "Last:Change:". On load, split drops the trailing empty piece, and an empty list saves
        // "", which loads as no columns.
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < newColumns.size(); ++i) {
            value.append(newColumns.get(i));
            value.append(":");
        }
        preferences.edit().putString(ScreenField.COMBINED_PORTFOLIO_FIELD.toString(), value.toString()).apply();
    }

    private void handleOrderUpdate(Intent intent) {
        byte[] content = intent.getByteArrayExtra(MessageField.CONTENT.toString());
        if (content != null) {
            Trade trade = PacketDecoder.parseTypedRecord(content);
            if (trade != null) {
                // An update is kept only when both its market code and its class match the
                // selected stock.
                if (selected != null && trade.getMarket().equals(selected.getSecurityCode())
                        && trade.getKind() == selected.getSecurityClass()) {
                    if (trade.getSymbol().equals("OO")) {
                        mergeOrder(openOrders, trade);
                    } else {
                        mergeOrder(orders, trade);
                    }
                    view.notifyOrderBook();
                }
            }
        }
    }

    /**
     * Orders are matched by getOpenInterest. A match with nonzero lot size and volume is updated
     * in place, while a match with either at zero is removed. An unmatched order is added only if
     * its volume is nonzero, so a zero-volume update for an unknown order is dropped.
     */
    private void mergeOrder(List<Trade> list, Trade newTrade) {
        boolean found = false;
        for (int i = 0; i < list.size(); ++i) {
            Trade oldTrade = list.get(i);
            if (oldTrade.getOpenInterest() == newTrade.getOpenInterest()) {
                if (newTrade.getLotSize() != 0 && newTrade.getTotalVolume() != 0) {
                    oldTrade.update(newTrade);
                } else {
                    list.remove(i);
                }
                found = true;
                break;
            }
        }
        if (newTrade.getTotalVolume() != 0 && !found) {
            list.add(newTrade);
        }
    }

    /**
     * updateIfSameKey returns true once it has absorbed the record into an existing entry; if no
     * entry does, the record is appended.
     */
    private void mergeTrade(PriceRecord newRecord) {
        boolean found = false;
        for (int i = 0; i < trades.size(); ++i) {
            if (trades.get(i).updateIfSameKey(newRecord)) {
                found = true;
                break;
            }
        }
        if (!found) {
            trades.add(newRecord);
        }
    }

}
