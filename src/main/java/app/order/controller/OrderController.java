/*
 * Drives an order-list screen: it holds the chosen account's orders plus the selected stock's
 * order-book trades and trade-book records, and feeds them to the OrderListFragment it was built
 * with. Server replies arrive as local broadcasts on eventReceiver, which sends each event type to
 * a handler that updates these lists and then asks the screen to redraw. Clicks on the screen's
 * views and list rows make ServiceRequests calls, and the replies to those calls come back through
 * the same receiver. Choosing an account goes through an account check or a PIN reply and then
 * reloadAccount, which empties the list and requests a new one that streams in row by row. The
 * constructor registers the receiver, so unregister must be called when the screen goes away.
 */
package app.order.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.adapter.OrderAdapter;
import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.MenuHelper;
import app.common.StockData;
import app.model.Account;
import app.model.Position;
import app.model.Position2;
import app.model.PriceRecord;
import app.model.Quote;
import app.model.Trade;
import app.model.portfolio.OrderTrack;
import app.order.conditional.OrderListFragment;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.activity.MainActivity;
import id.co.belviria.postmaterial.connection.ServiceRequests;
import id.co.belviria.postmaterial.connection.codec.ApiParser;
import id.co.belviria.postmaterial.connection.codec.PacketDecoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class OrderController implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Merged order rows for the current account. The constructor hands this list to the screen by
     * reference, so clearing it or adding to it changes what the screen shows.
     */
    private List<Quote> orders = new ArrayList<>();
    /**
     * Distinct descriptions of the orders received so far. handleBuyLimit ignores limit replies
     * for any code that is not in this list.
     */
    private List<String> orderCodes = new ArrayList<>();
    private OrderListFragment screen;
    private Account account;
    /**
     * Withdraw replies keyed by order id. handleWithdrawResult compares its size with
     * withdrawCodes to tell when every reply has arrived.
     */
    private HashMap<String, String> withdrawResults = new HashMap<>();
    private List<String> withdrawCodes = new ArrayList<>();
    private SharedPreferences preferences;

    /**
     * Stock whose order book and trade book are subscribed, or null when there is none. Incoming
     * book records for any other security are dropped.
     */
    private Position2 selectedStock;
    /**
     * Set by the amend button and cleared on cancel or on an amend reply. While it is non-null,
     * the conditional buttons take the amend path and confirmAmend is allowed.
     */
    private Quote amendingOrder = null;
    /**
     * trades and openOrderTrades are filled from ORDER_BOOK records and tradeBook from TRADE_BOOK
     * records, and all three are shared with the screen.
     */
    private List<Trade> trades = new ArrayList<>();
    private List<Trade> openOrderTrades = new ArrayList<>();
    private List<PriceRecord> tradeBook = new ArrayList<>();

    public OrderController(OrderListFragment screen) {
        this.screen = screen;

        preferences = PreferenceManager.getDefaultSharedPreferences(this.screen.getContext());
        // The wide list type always uses a fixed column set. Other types read the colon-joined
        // list written by saveOrderColumns, and fall back to four columns when nothing has been
        // saved.
        String saved = screen.getOrderListType() == FeedConfig.OrderListType.ORDER_LIST_WIDE ?
                "Time:IDX No:Price:Vol:Balance:Trade:Market:Status" :
            preferences.getString(FeedConfig.ScreenField.ORDER_LIST.toString(), "Time:Price:Vol:Status");

        List<String> active = new ArrayList<>();
        // saveOrderColumns leaves a trailing colon, but String.split drops trailing empty parts,
        // so "Time:Price:" yields the two columns Time and Price.
        if(!saved.equals("")){
            active.addAll(Arrays.asList(saved.split(":")));
        }

        // The lists are handed over before the receiver is registered, so every later update
        // changes the same lists the screen displays.
        screen.setOrderLists(orders, active);
        screen.setTradeLists(trades, openOrderTrades, tradeBook);

        IntentFilter filter = new IntentFilter("id.co.belviria.postmaterial.action_order");
        filter.addAction("id.co.belviria.postmaterial.action_account");
        filter.addAction("id.co.belviria.postmaterial.action_complete_book");
        filter.addCategory("id.co.belviria.postmaterial.category_broadcast");
        // The receiver stays registered until unregister is called. Broadcasts from
        // broadcastTrackingCodes carry this action and category too.
        LocalBroadcastManager.getInstance(this.screen.getContext()).registerReceiver(eventReceiver, filter);
    }

    /**
     * Broadcasts a tracking code once per order timestamp. StockData.orderTracks is static and acts as
     * the record of timestamps already announced, so it survives across controllers.
     */
    private void broadcastTrackingCodes(){
        boolean exists;
        for(Quote i : orders){
            // The timestamp is the key in StockData.orderTracks, so orders with a zero timestamp
            // are never tracked.
            if(i.getTimestamp() == 0){
                continue;
            }

            exists = false;
            for(int j=0;j<StockData.orderTracks.size();j++){
                if(StockData.orderTracks.get(j).getTimestamp() == i.getTimestamp()){
                    exists = true;
                    break;
                }
            }

            // Only orders of rank 1 or 2 produce a code.
            if(!exists && (i.getRank() == 2 || i.getRank() == 1)){
                if(i.getTimestamp() != 0){
                    // An even type gives "B" and an odd type gives "O". For example, type 3 gives
                    // "O", and the code becomes description.code.O.formattedValue.
                    String b = i.getType() % 2 == 0 ? "B" : "O";
                    String a = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NUMBER_ONLY, i.getValue());
                    String code = i.getDescription() + "." + i.getCode() + "." + b + "." + a;

                    OrderTrack ot = new OrderTrack();
                    ot.setCode(code);
                    ot.setTimestamp(i.getTimestamp());
                    ot.getChildren().add(ot);
                    // The track is recorded before the broadcast, so the next end-of-list pass
                    // finds this timestamp and does not announce it again.
                    StockData.orderTracks.add(ot);

                    Intent broadcast = new Intent();
                    broadcast.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    broadcast.setAction("id.co.belviria.postmaterial.action_order");
                    broadcast.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.ORDER_TRACKING_CODE);
                    broadcast.putExtra(FeedConfig.MessageField.CONTENT.toString(), code);

                    LocalBroadcastManager.getInstance(screen.getContext()).sendBroadcast(broadcast);
                }
            }
        }
    }

    /**
     * Adds up target and volume separately for open and non-open orders, then passes the four sums
     * to the screen. With an empty list it passes zeros, which is how the reload and clear paths
     * reset the totals.
     */
    private void refreshTotals(){
        double Buy=0, Sel=0, Vol0=0, Vol1=0;
        int asc;
        for(int i=0;i<orders.size();i++){
            Quote order = orders.get(i);
            // A rank of 4 or 5 already satisfies rank != 0, so the whole test only keeps out
            // orders of rank 0.
            if((((order.getRank() == 4 || order.getRank() == 5) && order.getLast() > 0) || order.getRank() != 0)){
                double tp = order.getAsk();
                double last = order.getLast();
                asc = FormatUtil.getRating(order.getDescription());
                double in = order.getValue();

                if(order.isOpen()) {
                    Buy += order.getTarget();
                    Vol0 += order.getVolume();
                }
                else {
                    double chg = order.getChange();
                    Sel += order.getTarget();
                    Vol1 += order.getVolume();
                }
            }
        }
        screen.setTotals(Buy, Sel, Vol0, Vol1);
    }

    private void clearTrades(){
        trades.clear();
        openOrderTrades.clear();
        tradeBook.clear();
    }

    /**
     * True when there is more than one account, or exactly one while the screen's menu type is
     * ORDERS. One account under any other menu type gives false.
     */
    private boolean isMultipleAccounts(){
        return (StockData.accounts.size() == 1 && screen.getMenuItemType() == FeedConfig.MenuItemType.ORDERS) ||
                StockData.accounts.size() > 1;
    }

    /**
     * Does nothing without a selected account. Otherwise it copies a changed name from the
     * matching entry in StockData.accounts, then empties the orders and order codes and zeroes the
     * totals before the new list arrives.
     */
    private void reloadAccount(){
        if(account == null)
            return;

        // Only the name is refreshed from the shared account list. The first account whose number
        // matches ends the loop.
        for(Account a : StockData.accounts){
            if(!a.getAccountNumber().equals(account.getAccountNumber()))
                continue;

            if(!a.getName().equals(account.getName()))
                account.setName(a.getName());
            break;
        }

        screen.setAccountHeader(account.getAccountNumber() + " (" + account.getType() + ")", account.getName());

        screen.setSelectionEnabled(false);

        screen.setProgressVisible(true);
        orders.clear();
        orderCodes.clear();
        screen.clearOrderList();

        refreshTotals();

        // When this is false, the refresh click sends the request instead, so each refresh makes
        // exactly one request.
        if (isMultipleAccounts())
            ServiceRequests.requestOrderList(screen.getContext(), account.getAccountNumber());
    }

    /**
     * Unsubscribes both books for the selected stock, then clears the selection and the three
     * trade lists. With no stock selected, it only clears.
     */
    public void unsubscribeStock(){
        if(selectedStock != null){
            ServiceRequests.setOrderBook(screen.getContext(), false, selectedStock.getSecurityCode(), screen.getMenuItemType());
            ServiceRequests.setTradeBook(screen.getContext(), false, selectedStock.getSecurityCode(), screen.getMenuItemType());
        }
        selectedStock = null;

        clearTrades();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.view_cover:
                screen.setSettingsVisible(false);
                break;
            case R.id.imageView_setting:
                screen.setSettingsVisible(true);
                break;
            case R.id.imageView_change:
            case R.id.textView_accountId:
                // The account cannot be switched while a list is still loading.
                if(screen.isOrderListLoading())
                    screen.showMessage("Warning", "Retrieving Order List! Please Wait!");
                else {
                    screen.setPinPanelVisible(!screen.isPinPanelVisible());
                }
                break;
            case R.id.imageView_refresh:
                if(screen.isOrderListLoading())
                    return;

                // reloadAccount requests the list only when isMultipleAccounts is true, and the
                // line below covers the other case.
                reloadAccount();

                if(account != null && !isMultipleAccounts())
                    ServiceRequests.requestOrderList(screen.getContext(), account.getAccountNumber());
                break;
            case R.id.button_close:
                // Close first hides the detail view; only when the detail view is already hidden
                // does it end selection mode.
                if(screen.isDetailVisible())
                    screen.setDetailVisible(false);
                else
                    screen.setSelectionEnabled(false);
                break;
            case R.id.button_info:
                if(screen.getSelectedQuote() != null)
                    screen.showQuote(screen.getSelectedQuote());
                break;
            case R.id.button_withdraw:
                screen.openWithdraw();
                break;
            case R.id.button_amend:
                amendingOrder = screen.beginAmend();
                break;
            case R.id.button_pinOk:
                // A PIN step is needed when no account is active yet, when a different account
                // object has been chosen (compared by reference), or when the PIN field is empty.
                // Otherwise the panel just closes.
                if(account == null || account != screen.getSelectedAccount() || screen.getPinInput().length() == 0) {
                    // The context must be a MainActivity. If the header already shows the chosen
                    // account number, the account is switched without asking the server for a PIN.
                    String accNum = ((MainActivity) screen.getContext()).getHeaderText(screen.getOrderListType());
                    if(accNum != null && accNum.equals(screen.getSelectedAccount().getAccountNumber())) {
                        selectAccount(accNum);
                    }
                    else {
                        screen.setProgressVisible(true);
                        // The reply comes back as a PIN event and goes to handleAccountIntent with
                        // isRefresh set to false.
                        ServiceRequests.requestPin(screen.getContext(), screen.getSelectedAccount().getAccountNumber(), screen.getPinInput(), screen.getOrderListType());
                    }
                }
                else
                    screen.setPinPanelVisible(false);
                break;
            case R.id.button_amendCan:
                screen.cancelAmend();
                amendingOrder = null;
                break;
            case R.id.button_pinCancel:
                screen.setPinPanelVisible(false);
                break;
            case R.id.button_amendSub:
                if(amendingOrder != null)
                    screen.confirmAmend();
                break;
            case R.id.button_conExe:
            case R.id.button_conCan:
                // The boolean is true for the execute button and false for the other one. Whether
                // amendingOrder is set decides between submitting a new conditional order and
                // amending one.
                if(amendingOrder == null) {
                    screen.submitNewConditional(v.getId() == R.id.button_conExe);
                }
                else
                    screen.submitAmendConditional(v.getId() == R.id.button_conExe);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        OrderAdapter adapter;
        Position2 stock;

        switch (parent.getId()) {
            case R.id.listView_accountList:
                screen.setAccountListVisible(false);

                //get selected account and its data for current order list type
                screen.setProgressVisible(true);
                // The chosen row's position indexes StockData.accounts directly. The server's
                // reply arrives as CHECK_ACCOUNT, which is handled with isRefresh set to true.
                screen.showAccount(StockData.accounts.get(position));
                ServiceRequests.checkAccount(screen.getContext(), screen.getSelectedAccount().getAccountNumber(), screen.getOrderListType());
                break;
            case R.id.listView_order:
                adapter = (OrderAdapter)parent.getAdapter();
                if(adapter.isSelectionMode()){
                    // The screen is told whether s is at most one. When s reaches 0, selection
                    // mode ends both in the adapter and on the screen.
                    int s = adapter.toggleSelection(position);
                    screen.setOrderSelection(s <= 1);
                    if(s == 0){
                        adapter.setSelectionMode(false);
                        screen.setSelectionEnabled(false);
                    }
                }else{
                    // The order's description is looked up as a stock in the RG category. If no
                    // stock is found, only the detail view opens.
                    stock = FormatUtil.findStock(orders.get(position).getDescription(), FeedConfig.ReportCategory.RG);

                    if (stock != null) {
                        ServiceRequests.setSingleStock(screen.getContext(), stock.getSecurityCode(), true);
                    }

                    if(stock != null) {
                        try{
                            // When this throws because no stock was selected yet, the catch block
                            // subscribes fresh. Switching to a different stock drops the old
                            // subscriptions first and clears the trade lists, so records from the
                            // old stock do not mix in. Clicking the same stock again keeps its
                            // subscriptions.
                            if(!selectedStock.getSecurityCode().equals(stock.getSecurityCode())){
                                clearTrades();
                                ServiceRequests.setOrderBook(screen.getContext(), false, selectedStock.getSecurityCode(), screen.getMenuItemType());
                                ServiceRequests.setTradeBook(screen.getContext(), false, selectedStock.getSecurityCode(), screen.getMenuItemType());
                                ServiceRequests.setOrderBook(screen.getContext(), true, stock.getSecurityCode(), screen.getMenuItemType());
                                ServiceRequests.setTradeBook(screen.getContext(), true, stock.getSecurityCode(), screen.getMenuItemType());
                                screen.showStock(stock);
                                selectedStock = stock;
                            }
                        }
                        catch (NullPointerException ex){
                            // no stock was selected before
                            ServiceRequests.setOrderBook(screen.getContext(), true, stock.getSecurityCode(), screen.getMenuItemType());
                            ServiceRequests.setTradeBook(screen.getContext(), true, stock.getSecurityCode(), screen.getMenuItemType());
                            screen.showStock(stock);
                            selectedStock = stock;
                        }

                        // The lists are redrawn even when the stock did not change, so the detail
                        // view shows their current contents.
                        screen.refreshOrderList();
                        screen.refreshTradeBook();

                        screen.loadStock(stock);
                    }

                    screen.setDetailVisible(true);
                }
                break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Long presses outside the order list are not consumed, so normal handling still applies.
        if (parent.getId() != R.id.listView_order ||
                !(parent.getAdapter() instanceof OrderAdapter))
            return false;

        OrderAdapter adapter = (OrderAdapter)parent.getAdapter();
        if(screen.isDetailVisible()){
            return false;
        }

        Quote order = adapter.getItem(position);
        // An order whose rank is not 1 opens its quote. A rank-1 order, or a null item, toggles
        // selection, and the first such press turns selection mode on.
        if(order != null && order.getRank() != 1)
            screen.showQuote(order);
        else {
            int s = adapter.toggleSelection(position);
            if(s == 0){
                adapter.setSelectionMode(false);
                screen.setSelectionEnabled(false);
            }else if(!adapter.isSelectionMode()){
                adapter.setSelectionMode(true);
                screen.setSelectionEnabled(true);
            }
        }

        return true;
    }

    /**
     * Needs both account and amendingOrder to be set. The order of the entries in both arrays is
     * the order amendOrder receives them in, and the server's reply comes back as an AMEND event.
     */
    public void submitAmend(){
        String []s = {
                account.getAccountNumber(),
                amendingOrder.getDescription(),
                amendingOrder.getCode(),
                amendingOrder.getLabel(),
                amendingOrder.getSymbol()
        };

        int []i = {
                amendingOrder.getType(),
                screen.getPriceInput(),
                screen.getLotsInput(),
        };

        ServiceRequests.amendOrder(screen.getContext(), s, i, amendingOrder.getTimestamp());
    }

    public void unregister(){
        // This must run before unsubscribeStock, because that method sets selectedStock to null.
        if(selectedStock != null){
            ServiceRequests.setSingleStock(screen.getContext(), selectedStock.getSecurityCode(), false);
        }
        unsubscribeStock();
        LocalBroadcastManager.getInstance(screen.getContext()).unregisterReceiver(eventReceiver);
    }

    private void handleWithdrawResult(Intent intent){
        String x = intent.getStringExtra(FeedConfig.MessageField.CONTENT.toString());
        String orderId = intent.getStringExtra(FeedConfig.MessageField.STRING.toString());
        // A numeric reply of 0 becomes "true", and other numbers become the matching error
        // message. An "ERR:" prefix is stripped, so "ERR:Rejected" becomes "Rejected".
        if(FormatUtil.isNumeric(x)){
            int code = Integer.parseInt(x);
            x = code == 0 ? "true" : MenuHelper.getOrderErrorMessage(code, null);
        }
        else if(x.startsWith("ERR:"))
            x = x.replace("ERR:", "");
        withdrawResults.put(orderId, x);

        // Waits for one reply per withdrawn order. For three orders, the first two replies return
        // here and the third goes on. A second reply for the same id overwrites the first instead
        // of counting twice.
        if(withdrawResults.size() != withdrawCodes.size())
            return;

        boolean success = true;
        // Only the first failure found is shown. The list is reloaded whether the withdraw
        // succeeded or failed.
        for(String i : withdrawCodes){
            x = withdrawResults.get(i);
            if(!x.equals("true")){
                screen.showMessage("Error", "Withdraw Order Failed!\n" + x + ", Order List Will be Reloaded Soon");
                success = false;
                break;
            }
        }

        if(success)
            screen.showMessage("Withdraw", "Withdraw Order(s) Complete, Order List Will be Reloaded Soon");

        reloadAccount();
        screen.resetForm();
        screen.setSelectionEnabled(false);
    }

    public Account getAccount(){
        return account;
    }

    /**
     * Each name is followed by a colon, so [Time, Price] is saved as "Time:Price:". An empty list
     * saves an empty string, which gives no columns on the next load.
     */
    public void saveOrderColumns(List<String> newList){
        StringBuilder str = new StringBuilder();

        for (int i = 0; i < newList.size(); i++) {
            str.append(newList.get(i));
            str.append(":");
        }

        preferences.edit().putString(FeedConfig.ScreenField.ORDER_LIST.toString(), str.toString()).apply();
    }

    /**
     * Must be called before the withdraw replies arrive. The keys are taken from getSymbol, and
     * each reply's order id is matched against them.
     */
    public void prepareWithdraw(List<Quote> selectedOrders){
        withdrawResults.clear();

        withdrawCodes.clear();
        for(Quote i : selectedOrders){
            withdrawCodes.add(i.getSymbol());
        }
    }

    private void handleBuyLimit(String[] details){
        // Expects exactly four entries: the account number first, then the order code, then the
        // payload. Replies for other accounts or unknown codes are ignored.
        if(details == null || details.length != 4 || account == null || !details[0].equals(account.getAccountNumber()))
            return;

        if(!orderCodes.contains(details[1]))
            return;

        // An error is only logged. Parsing still runs, and when it returns null an empty Position
        // is stored.
        if(details[2].contains("ERR:")){
            String msg = details[2].replace("ERR:", "");
            FormatUtil.log("OrderController", "Buy Limit Error! " + msg);
        }

        Position el = ApiParser.parseChartPoint(details[2]);
        Position o = new Position();
        if(el != null){
            o.setBalance(el.getBalance());
            o.setMargin(el.getMargin());
            o.setPnl(el.getPnl());
            o.setCost(el.getCost());
        }

        // Keyed by order code, so each reply replaces the earlier limit for that code.
        StockData.buyLimitsByStock.put(details[1], o);
        refreshTotals();
    }

    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Object obj = intent.getExtras().get(FeedConfig.MessageField.HEADER.toString());
            // Any intent whose header extra is not an EventType is ignored, and so is any event
            // type that has no case below.
            if(obj == null || !(obj instanceof FeedConfig.EventType))
                return;

            PriceRecord quote;
            String[] values;

            switch((FeedConfig.EventType)obj){
                case SINGLE_STOCK_QUOTE:
                    String i = intent.getStringExtra(FeedConfig.MessageField.CONTENT.toString());
                    // The stock is reloaded only when the quote belongs to the stock currently
                    // selected.
                    if(selectedStock != null && selectedStock.getSecurityCode().equals(i))
                        screen.loadStock(selectedStock);
                    break;
                case ORDER_LIST:
                    values = intent.getStringArrayExtra(FeedConfig.MessageField.CONTENT.toString());
                    handleOrderUpdate(values);
                    break;
                case TRADE_BOOK:
                    quote = PacketDecoder.parseSmallRecord(intent.getByteArrayExtra(FeedConfig.MessageField.CONTENT.toString()));
                    // Only RG records for the selected stock are kept in the trade book.
                    if(quote == null || quote.getKind() != FeedConfig.ReportCategory.RG)
                        break;

                    if(selectedStock == null || !quote.getName().equals(selectedStock.getSecurityCode()))
                        break;

                    upsertTradeBookEntry(quote);
                    screen.refreshTradeBook();
                    break;
                case ORDER_BOOK:
                    handleOrderBookIntent(intent);
                    break;
                case TRADING_LIMIT:
                    values = intent.getStringArrayExtra(FeedConfig.MessageField.CONTENT.toString());
                    handleBuyLimit(values);
                    break;
                case WITHDRAW:
                    handleWithdrawResult(intent);
                    break;
                case AMEND:
                    handleAmendResult(intent);
                    break;
                case CHECK_ACCOUNT:
                case PIN:
                    // CHECK_ACCOUNT passes true and PIN passes false. This flag decides whether a
                    // failed reply shows the PIN prompt again or an error message.
                    handleAccountIntent(intent, (FeedConfig.EventType)obj == FeedConfig.EventType.CHECK_ACCOUNT);
                    break;
            }
        }
    };

    private void handleAccountIntent(Intent intent, boolean isRefresh){
        String[] values = intent.getStringArrayExtra(FeedConfig.MessageField.CONTENT.toString());

        // Expects the account number, the name of an OrderListType, and a result. valueOf throws
        // IllegalArgumentException when the name matches no constant.
        if(values != null && values.length == 3){
            FeedConfig.OrderListType orderListType = FeedConfig.OrderListType.valueOf(values[1]);
            // A "clear" result drops the account, empties the orders, and zeroes the totals.
            if(values[2].equals("clear")){
                account = null;
                orders.clear();
                orderCodes.clear();
                screen.clearOrderList();
                screen.setAccountHeader("Select Account", "");
                refreshTotals();
            }
            else {
                if(orderListType == screen.getOrderListType()){
                    handlePinResponse(values[0], values[2], isRefresh);
                }
                else if(values[2].startsWith("true")){
                    if(account == null && StockData.accounts.size() == 1)
                        selectAccount(values[0]);
                }
            }
        }

        // The account list is shown in every case, including when the reply is malformed.
        screen.setAccountListVisible(true);
    }

    /**
     * Trades are matched by open interest. A match with zero lot size or zero total volume is
     * removed; any other match is updated in place. An unmatched trade is added only when its
     * total volume is non-zero, so a new trade with volume 0 changes nothing.
     */
    private void upsertTrade(List<Trade> lists, Trade trade){
        boolean handled = false;
        for(int i=0; i<lists.size(); i++){
            Trade te = lists.get(i);
            if(te.getOpenInterest() != trade.getOpenInterest())
                continue;

            handled = true;

            if (trade.getLotSize() == 0 || trade.getTotalVolume() == 0) {
                lists.remove(i);
            } else {
                te.update(trade);
            }
            break;
        }

        if(trade.getTotalVolume() != 0 && !handled) {
            lists.add(trade);
        }
    }

    private void upsertTradeBookEntry(PriceRecord quote){
        boolean handled = false;
        for(int i=0; i<tradeBook.size(); i++){
            PriceRecord tbe = tradeBook.get(i);
            // updateIfSameKey both matches and updates, so the first entry that accepts the record
            // ends the search. Otherwise the record is appended.
            if(!tbe.updateIfSameKey(quote))
                continue;

            handled = true;
            break;
        }

        if(!handled) {
            tradeBook.add(quote);
        }
    }

    private void handleOrderBookIntent(Intent intent){
        byte[] message = intent.getByteArrayExtra(FeedConfig.MessageField.CONTENT.toString());
        Trade t;
        if(message == null)
            return;

        t = PacketDecoder.parseTypedRecord(message);
        if(t == null)
            return;

        // Records are also dropped when no stock is selected, or when their market or kind differ
        // from the selected stock's code or class.
        if(selectedStock == null)
            return;

        if(!t.getMarket().equals(selectedStock.getSecurityCode()))
            return;

        if(t.getKind() != selectedStock.getSecurityClass())
            return;

        // Records whose symbol is "OO" go to the open-order list, and all others go to trades.
        if(t.getSymbol().equals("OO")) {
            upsertTrade(openOrderTrades, t);
        }
        else {
            upsertTrade(trades, t);
        }
        screen.refreshOrderList();
    }

    private void selectAccount(String accNum){
        screen.setPinPanelVisible(false);

        // The loop does not stop at the first match; each account with this number becomes the
        // active account and triggers a reload.
        for(int i = 0; i < StockData.accounts.size(); i++) {
            Account a = StockData.accounts.get(i);
            if (a.getAccountNumber().equals(accNum)) {
                account = a;
                reloadAccount();
                screen.setAccountHeader(a.getAccountNumber() + " (" + a.getType() + ")", a.getName());
            }
        }
    }

    private void handleAmendResult(Intent intent){
        String i = intent.getStringExtra(FeedConfig.MessageField.CONTENT.toString());
        String error = "";

        // Replies are decoded the way withdraw replies are, and anything that is neither numeric
        // nor "ERR:"-prefixed is shown as an unknown error.
        if(FormatUtil.isNumeric(i)){
            int code = Integer.parseInt(i);
            if(code != 0){
                error = MenuHelper.getOrderErrorMessage(code, null);
                screen.showMessage("Error", "Amend Order Failed!\n" + error + ", Order List Will be Reloaded Soon");
            }
            else {
                screen.showMessage("Complete", "Amend Order Sent! Order List Will be Reloaded Soon!");
            }
        }
        else if(i.startsWith("ERR:")){
            error = i.replace("ERR:", "");
            screen.showMessage("Error", "Amend Order Failed!\n" + error + ", Order List Will be Reloaded Soon");
        }
        else {
            screen.showMessage("Error", "Unknown Error Occurred!\n" + i + ", Order List Will be Reloaded Soon");
        }

        // The list is reloaded and the amend state cleared whatever the outcome, so the next
        // conditional button press submits a new order.
        reloadAccount();
        screen.resetForm();
        screen.cancelAmend();
        screen.setSelectionEnabled(false);

        amendingOrder = null;
    }

    private void handleOrderUpdate(String []values){
        // Expects the account number and one payload. Rows for any account other than the active
        // one are ignored.
        if(values == null || values.length != 2 || account == null || !values[0].equals(account.getAccountNumber()))
            return;

        boolean replaced;

        // "!@#" marks the end of the order list
        if(values[1].equals("!@#")){
            // At the end marker, the progress indicator is hidden, tracking codes are sent for the
            // rows received, and the totals are recalculated.
            screen.setProgressVisible(false);

            if(isMultipleAccounts())
                broadcastTrackingCodes();

            refreshTotals();
        }
        else {
            Quote quote = ApiParser.parseTradeSummary(values[1]);
            if(quote == null)
                return;

            replaced = false;
            for(int i=0;i<orders.size();i++){
                Quote e = orders.get(i);
                // merge returns true when an existing row takes in the update. Otherwise the
                // parsed row is appended.
                if(e.merge(quote)){
                    replaced = true;
                    break;
                }
            }

            if(!replaced)
                orders.add(quote);

            // orderCodes gets each description only once, however many rows share it.
            if(!orderCodes.contains(quote.getDescription()))
                orderCodes.add(quote.getDescription());

            screen.clearOrderList();
        }
    }

    private void handlePinResponse(String accNum, String response, boolean isRefresh){
        // An empty reply means the session has expired, so the account is dropped.
        if(response.length() == 0){
            screen.showMessage("Error", "Session Expired, Please Relogin");
            account = null;
            screen.setProgressVisible(false);
            return;
        }

        if(response.startsWith("true")){
            selectAccount(accNum);
        }
        else {
            screen.setProgressVisible(false);

            // After a failed account check, the PIN prompt is shown again. After a failed PIN, the
            // error text is shown with its "ERR:" prefix removed, or "Invalid PIN" when there is
            // no such prefix.
            if(isRefresh)
                screen.showPinPrompt(true);
            else
                screen.showMessage("Error", response.startsWith("ERR:") ? response.replace("ERR:", "") : "Invalid PIN");
        }
    }
}
