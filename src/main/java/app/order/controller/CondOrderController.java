/*
 * Drives a screen for creating, listing, deleting and activating conditional stock orders for a
 * chosen trading account. UI events (clicks, list taps, long presses, text edits) arrive through
 * the listener methods, which mostly send requests through ServiceRequests. Answers come back as
 * local broadcasts to the receiver, which routes each event type to a handler that updates the
 * controller's lists and refreshes the fragment. Shared state is the selected account, the pending
 * confirmation button, the conditional-order list and the order and trade books for the form's
 * stock and the tapped order. The constructor registers the receiver, and stop must be called to
 * unregister it and drop book subscriptions.
 */
package app.order.controller;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;

import app.adapter.ConditionalOrderAdapter;
import app.common.FeedConfig;
import app.common.FeedConfig.EventType;
import app.common.FeedConfig.MenuItemType;
import app.common.FeedConfig.OrderListType;
import app.common.FormatUtil;
import app.common.StockData;
import app.model.Account;
import app.model.Holding;
import app.model.Position;
import app.model.Position2;
import app.model.PriceRecord;
import app.model.Trade;
import app.model.portfolio.OrderCondition;
import app.order.conditional.ConditionalOrderFragment;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.connection.ServiceRequests;
import id.co.belviria.postmaterial.connection.codec.ApiParser;
import id.co.belviria.postmaterial.connection.codec.PacketDecoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static app.common.FeedConfig.MessageField.CONTENT;
import static app.common.FeedConfig.MessageField.HEADER;
import static app.common.FeedConfig.ReportCategory.RG;

public class CondOrderController implements View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, TextWatcher {
    private ConditionalOrderFragment view;
    /**
     * Button whose action waits on the confirmation dialog; -1 means nothing is pending once a
     * confirm or cancel has been handled.
     */
    private int lastButtonId;
    /**
     * Conditional orders for the selected account, handed to the view in the constructor; the
     * broadcast handlers add to or merge into this list and then refresh the view.
     */
    private List<OrderCondition> conditionalOrders = new ArrayList<>();

    //Order Book
    private List<Trade> orderList = new ArrayList<>();
    /**
     * Order-book entries for the form's stock whose symbol is "OO"; other RG entries for that
     * stock go to orderList.
     */
    private List<Trade> openOrderList = new ArrayList<>();

    //Contains Both Order Book & Trade Book of Selected Order
    private List<Trade> selectedOrderList = new ArrayList<>();
    /**
     * Open ("OO") order-book entries for the stock of the conditional order tapped in the list,
     * filled only while selectedOrder is set.
     */
    private List<Trade> selectedOpenOrderList = new ArrayList<>();
    /**
     * Trade-book records for the tapped order's stock, merged by key in mergeTradeBookEntry.
     */
    private List<PriceRecord> tradeBookList = new ArrayList<>();
    private Account selectedAccount;

    /**
     * Order numbers (as strings) of the orders in the current delete or activate batch, set by
     * updateOrderIds before the requests go out.
     */
    private List<String> orderIds = new ArrayList<>();
    /**
     * Per-order results of the current batch keyed by order id; "true" marks success and any other
     * text is the error shown to the user.
     */
    private HashMap<String, String> deleteResults = new HashMap<>();

    /**
     * Stock of the conditional order whose books are subscribed; null when none is shown.
     */
    private Position2 selectedOrder;
    /**
     * Buy and sell trading limits for the form's stock and account, rebuilt on each TRADING_LIMIT
     * answer and read by updateEstimate.
     */
    private Position estimate;

    public CondOrderController(ConditionalOrderFragment fragment) {
        this.view = fragment;

        this.view.setConditionalOrders(this.conditionalOrders);
        this.view.setCompleteBook(this.selectedOrderList, this.selectedOpenOrderList, this.tradeBookList);

        // The form's own stock book is wired to the view only in landscape, the same orientation
        // in which updateEstimate does any work.
        if (FormatUtil.isLandscape()) {
            this.view.setStockBook(this.orderList, this.openOrderList);
        }

        IntentFilter intentFilters = new IntentFilter("id.co.belviria.postmaterial.action_order");
        intentFilters.addAction("id.co.belviria.postmaterial.action_account");
        intentFilters.addAction("id.co.belviria.postmaterial.action_complete_book");
        intentFilters.addCategory("id.co.belviria.postmaterial.category_broadcast");
        // The receiver is a field initialised before the constructor body runs, so it is ready to
        // register here; it stays registered until stop is called.
        LocalBroadcastManager.getInstance(this.view.getActivity()).registerReceiver(receiver, intentFilters);
    }

    private void clearOrderLists() {
        orderList.clear();
        openOrderList.clear();
    }

    private void reloadAccount() {
        if (this.selectedAccount == null)
            return;

        // Copies a changed account name from the shared account list into the selected account, so
        // the labels below show the current name.
        List<Account> accounts = StockData.accounts;
        for (Account account : accounts) {
            if (account.getAccountNumber().equals(this.selectedAccount.getAccountNumber())) {
                if (!account.getName().equals(this.selectedAccount.getName()))
                    this.selectedAccount.setName(account.getName());
                break;
            }
        }

        // Clears the list and shows loading before the request; the rows come back one by one as
        // CONDITIONAL_ORDER broadcasts and CONDITIONAL_ORDER_END ends the loading state.
        this.view.setAccountLabels(this.selectedAccount.getAccountNumber() + " (" + this
                .selectedAccount.getType() + ")", this.selectedAccount.getName());
        this.view.setLoading(true);
        this.conditionalOrders.clear();
        this.view.refreshColumnAdapter();
        ServiceRequests.requestConditionalOrder(this.view.getActivity(),
                this.selectedAccount.getAccountNumber());
    }

    private void saveSelectedAccount() {
        String stockCode = this.view.getStockCode();
        // Needs both a stock code and an account; with an empty code no limit request is made and
        // the estimate is left as it was.
        if (stockCode.length() > 0 && this.selectedAccount != null) {
            String[] accountParams = new String[2];
            accountParams[0] = this.selectedAccount.getAccountNumber();
            accountParams[1] = stockCode;
            ServiceRequests.requestTradingLimit(this.view.getActivity(), accountParams);
            // Recomputes at once with the current estimate; the figures are updated again when the
            // TRADING_LIMIT answer reaches onLimitResult.
            updateEstimate();
        }
    }

    private void submitOrder() {
        String[] values = new String[5];
        values[0] = this.selectedAccount.getAccountNumber();
        values[1] = this.view.getStockCode();
        values[2] = this.view.getOrderDateText();
        values[3] = this.view.getOrderSummaryText();
        // Fixed board value sent with every conditional order; RG is the same category used to
        // filter book and trade broadcasts.
        values[4] = "RG";

        int[] priceCond = new int[5];
        // Packs the side as 1 for sell and 0 for buy, followed by price, volume and the two
        // condition selectors read from the form.
        priceCond[0] = this.view.isSellSelected() ? 1 : 0;
        priceCond[1] = this.view.getPrice();
        priceCond[2] = this.view.getVolume();
        priceCond[3] = this.view.getPriceCondition();
        priceCond[4] = this.view.getVolumeCondition();

        ServiceRequests.submitConditional(this.view.getActivity(), values, priceCond);
        // The form is cleared right after sending; the result arrives later through
        // SUBMIT_CONDITIONAL and onSubmitResult.
        this.view.resetForm();
    }

    @Override
    public void onClick(View button) {
        // While the settings panel is open, any click only closes the account PIN panel and
        // performs no other action.
        if (this.view.isSettingPanelOpen()) {
            this.view.hideAccountPin();
            return;
        }
        switch (button.getId()) {
            case R.id.button_pinOk:
                // Picks an account only when no action bar is shown and either no account is
                // chosen, a different one is picked, or the stock input is empty; otherwise the
                // PIN panel is just closed.
                if (!this.view.isActionVisible() && (this.selectedAccount == null || this
                        .selectedAccount != this.view.getSelectedAccount() || this
                        .view.getStockCodeInput().length() == 0)) {
                    String accNum = this.view.getAccountFromActivity();
                    // If the activity already holds this account number, it is selected without
                    // asking for a PIN; otherwise a PIN request is sent and the method returns
                    // with the loading state on.
                    if (accNum != null && accNum.equals(this.view.getSelectedAccount()
                            .getAccountNumber())) {
                        selectAccount(accNum);
                        break;
                    } else {
                        this.view.setLoading(true);
                        ServiceRequests.requestPin(this.view.getActivity(), this.view
                                .getSelectedAccount().getAccountNumber(), this.view
                                .getStockCodeInput(), FeedConfig.OrderListType.CONDITIONAL_ORDER);
                        return;
                    }
                }
                this.view.setAccountPinVisible(false);
                break;
            case R.id.button_pinCancel:
                this.view.setAccountPinVisible(false);
                break;
            case R.id.button_executeOrder:
                // Remembers the button so that the later confirm click (button_conExe) knows to
                // call submitOrder.
                lastButtonId = button.getId();
                this.view.submitOrder();
                break;
            case R.id.button_clearOrder:
                this.view.resetForm();
                break;
            case R.id.button_cancelOrder:
                this.view.setFormVisible(false);
                break;
            case R.id.button_cancel:
                this.view.setStockCodeInputVisible(false);
                break;
            case R.id.button_conExe:
                // Runs the action saved when the confirmation was opened; for activate and
                // deactivate the flag passed tells the view which of the two was chosen.
                switch (lastButtonId) {
                    case R.id.button_executeOrder:
                        submitOrder();
                        break;
                    case R.id.button_delete:
                        this.view.hideInsertPin();
                        break;
                    case R.id.button_activate:
                    case R.id.button_deactivate:
                        this.view.saveAccountSelection(lastButtonId == R.id.button_activate);
                        break;
                }
                this.view.showWaitDialog();
                this.view.hideConfirmation();
                // Clears the pending action so a second confirm click runs nothing.
                this.lastButtonId = -1;
                break;
            case R.id.button_conCan:
                this.view.hideConfirmation();
                this.lastButtonId = -1;
                break;
            case R.id.imageView_setting:
                this.view.toggleForm();
                break;
            case R.id.textView_tradingAccount:
                this.view.setInsertPinVisible(false);
                break;
            case R.id.textView_stockCode:
                this.view.setStockCodeInputVisible(true);
                break;
            case R.id.button_dismiss:
                this.view.hideInformationPanel();
                break;
            case R.id.button_disclaimer:
                this.view.showInformationPanel();
                break;
            case R.id.button_dateTime:
            case R.id.button_priceVol:
                this.view.setFormColors(button.getId() == R.id.button_dateTime);
                break;
            case R.id.textView_sell:
            case R.id.textView_buy:
                this.view.setBuySellTabs(button.getId() == R.id.textView_sell);
                break;
            case R.id.imageView_refresh:
                // Refresh is ignored while the selection action bar is visible, so the list is not
                // cleared in the middle of a multi-select.
                if (!this.view.isActionVisible())
                    reloadAccount();
                break;
            case R.id.textView_accountId:
            case R.id.imageView_change:
                if (!this.view.isActionVisible()) {
                    this.view.setAccountPinVisible(!this.view.isAccountPinVisible());
                } else {
                    this.view.showMessage("Warning", "Retrieving Conditional Order! Please Wait!");
                }
                break;
            case R.id.imageView_add:
                // Opens the order form only when the information panel is hidden, and closes it
                // otherwise.
                this.view.setFormVisible(!this.view.isInformationVisible());
                break;
            case R.id.button_close:
                // Close first hides the wide detail panel if it is visible; only when it is not
                // does it leave the selection action bar.
                if (this.view.isDetailVisible())
                    this.view.setWidePanelVisible(false);
                else
                    this.view.setActionVisible(false);
                break;
            case R.id.button_delete:
            case R.id.button_activate:
            case R.id.button_deactivate:
                // Delete, activate and deactivate go through a confirmation; the chosen button is
                // kept so button_conExe can dispatch on it.
                lastButtonId = button.getId();
                this.view.showConfirmation(lastButtonId);
                break;
            case R.id.button_info:
                this.view.showOrderDetail(null);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (this.view.isSettingPanelOpen()) {
            this.view.hideAccountPin();
            return;
        }

        switch (parent.getId()) {
            case R.id.listView_accountList:
                // Disables the account list until the CHECK_ACCOUNT answer arrives;
                // onAccountResult turns it back on.
                this.view.setListEnabled(false);
                this.view.setLoading(true);
                this.view.setAccount(StockData.accounts.get(position));
                ServiceRequests.checkAccount(this.view.getActivity(), this.view.getSelectedAccount()
                        .getAccountNumber(), FeedConfig.OrderListType.CONDITIONAL_ORDER);
                break;
            case R.id.listView_stock:
                this.view.setStockCodeFromSearch(((Holding) parent.getItemAtPosition(position)).getCode());
                break;
            case R.id.listView_conditionalOrder:
                ConditionalOrderAdapter adapter = (ConditionalOrderAdapter) parent.getAdapter();
                // In selection mode a tap toggles the row; the info button is shown only for zero
                // or one selected row, and removing the last selection leaves selection mode.
                if (adapter.isSelectionMode()) {
                    int selected = adapter.toggleSelection(position);
                    this.view.setInfoButtonVisible(selected <= 1);
                    if (selected == 0) {
                        adapter.setSelectionMode(false);
                        this.view.setActionVisible(false);
                    }
                } else {
                    // The order's remark is used as the stock code to look up; when no stock is
                    // found the tap does nothing.
                    Position2 found = FormatUtil.findStock(this.conditionalOrders.get(position)
                            .getRemark(), FeedConfig.ReportCategory.RG);

                    if (found != null) {
                        switchOrder(found);
                        this.view.setWidePanelVisible(true);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.listView_conditionalOrder:
                if (parent.getAdapter() instanceof ConditionalOrderAdapter) {
                    ConditionalOrderAdapter adapter = (ConditionalOrderAdapter) parent.getAdapter();
                    OrderCondition condition = adapter.getItem(position);
                    // A long press on an executed order, with nothing selected, opens its detail;
                    // any other long press toggles selection, and the first selected row turns
                    // selection mode on.
                    if (condition != null && !condition.getTradeDesc().contains("Not Executed") &&
                            adapter.getSelectedItems().size() == 0) {
                        this.view.showOrderDetail(condition);
                    } else {
                        int selected = adapter.toggleSelection(position);
                        if (selected == 0) {
                            adapter.setSelectionMode(false);
                            this.view.setActionVisible(false);
                        } else if (!adapter.isSelectionMode()) {
                            adapter.setSelectionMode(true);
                            this.view.setActionVisible(true);
                        }
                    }
                    // Returning true consumes the long press so no normal click follows it.
                    return true;
                }
        }
        return false;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateEstimate();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Expects four strings: account number, stock code, buy limit text and sell limit text;
     * answers for another account or stock are ignored as stale.
     */
    private void onLimitResult(Intent intent) {
        String results[] = intent.getStringArrayExtra(CONTENT.toString());
        if (results != null && results.length == 4 && results[1].equals(this.view.getStockCode()) &&
                results[0].equals(this.selectedAccount.getAccountNumber())) {

            if (results[2].contains("ERR:")) {
                FormatUtil.log("CondOrderController", "Buy Limit Error! " +
                        results[2].replace("ERR:", ""));
            }

            if (results[3].contains("ERR:")) {
                FormatUtil.log("CondOrderController", "Sell Limit Error! " +
                        results[3].replace("ERR:", ""));
            }

            // A fresh estimate replaces the old one, so fields from a buy or sell part that fails
            // to parse stay at Position's defaults instead of keeping old values.
            this.estimate = new Position();

            Position buy = ApiParser.parseChartPoint(results[2]);
            Position sell = ApiParser.parseChartPoint(results[3]);

            if (buy != null) {
                this.estimate.setBalance(buy.getBalance());
                this.estimate.setMargin(buy.getMargin());
                this.estimate.setPnl(buy.getPnl());
            }

            if (sell != null) {
                this.estimate.setLimit(sell.getLimit());
                this.estimate.setCost(sell.getCost());
            }

            updateEstimate();
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts whose header extra is an EventType are handled; anything else is
            // dropped.
            Object header = intent.getExtras().get(HEADER.toString());
            if (header == null || !(header instanceof EventType))
                return;

            switch ((EventType) header) {
                case PIN:
                case CHECK_ACCOUNT:
                    // Both the PIN answer and the account check share one handler; the flag is
                    // true only for CHECK_ACCOUNT, which lets an invalid result show the PIN input
                    // instead of an error.
                    onAccountResult(intent, header == EventType.CHECK_ACCOUNT);
                    break;
                case TRADING_LIMIT:
                    onLimitResult(intent);
                    break;
                case CONDITIONAL_ORDER:
                    onOrderDetailUpdate(intent);
                    break;
                case CONDITIONAL_ORDER_END:
                    view.setLoading(false);
                    break;
                case SUBMIT_CONDITIONAL:
                    onSubmitResult(intent);
                    break;
                case DELETE_CONDITIONAL:
                    onDeleteResult(intent);
                    break;
                case ACTIVATE_CONDITIONAL:
                    onActivateResult(intent);
                    break;
                case ORDER_BOOK:
                    onOrderBookUpdate(intent);
                    break;
                case TRADE_BOOK:
                    byte[] tradeBook = intent.getByteArrayExtra(CONTENT.toString());
                    PriceRecord record = PacketDecoder.parseSmallRecord(tradeBook);
                    // Keeps only RG trade records for the stock of the tapped order; records for
                    // other stocks or with no order selected are discarded.
                    if (record != null && record.getKind() == RG &&
                            selectedOrder != null && record.getName().equals(selectedOrder.getSecurityCode())) {

                        mergeTradeBookEntry(record);
                        view.refreshTradeBookAdapter();
                    }
                    break;
                case SINGLE_STOCK_QUOTE:
                    String stockCode = intent.getStringExtra(CONTENT.toString());
                    // A quote broadcast carries only a stock code; the summary is redrawn from
                    // selectedOrder when the code matches it.
                    if (selectedOrder != null && selectedOrder.getSecurityCode().equals(stockCode)) {
                        view.updateStockSummary(selectedOrder);
                    }
                    break;
            }
        }
    };

    /**
     * Must be called when the screen goes away: it drops the detail subscriptions and unregisters
     * the receiver registered in the constructor.
     */
    public void stop() {
        unsubscribeOrder();
        LocalBroadcastManager.getInstance(this.view.getActivity()).unregisterReceiver(this.receiver);
    }

    /**
     * Unsubscribes both books for the tapped order's stock, then forgets the order and empties its
     * three lists; with no order selected only the clearing happens.
     */
    public void unsubscribeOrder() {
        if (this.selectedOrder != null) {
            ServiceRequests.setOrderBook(this.view.getActivity(), false, this.selectedOrder.getSecurityCode(),
                    MenuItemType.CONDITIONAL_ORDER);
            ServiceRequests.setTradeBook(this.view.getActivity(), false, this.selectedOrder.getSecurityCode(),
                    MenuItemType.CONDITIONAL_ORDER);
        }
        this.selectedOrder = null;
        clearSelectedLists();
    }

    /**
     * Stops the order-book feed for the form's current stock, if any, and empties the form's two
     * book lists.
     */
    public void resetOrderForm() {
        if (!this.view.getStockCode().equals("")) {
            ServiceRequests.setOrderBook(this.view.getActivity(), false, this.view.getStockCode(),
                    MenuItemType.CONDITIONAL_ORDER_FORM);
        }
        clearOrderLists();
    }

    public Account getSelectedAccount() {
        return selectedAccount;
    }

    /**
     * Routes each decoded RG order-book record into up to two places: the form's lists when its
     * market equals the form's stock, and the detail lists when it equals the tapped order's
     * stock.
     */
    private void onOrderBookUpdate(Intent intent) {
        byte[] orderBook = intent.getByteArrayExtra(CONTENT.toString());
        Trade order = PacketDecoder.parseTypedRecord(orderBook);
        if (order != null && order.getKind() == RG) {
            if (order.getMarket().equals(this.view.getStockCode())) {
                if (order.getSymbol().equals("OO")) {
                    mergeOrder(this.openOrderList, order);
                } else {
                    mergeOrder(this.orderList, order);
                }

                this.view.refreshSearchAdapter();
            }

            // Checked independently of the form check, so a record for a stock shown in both
            // places updates both sets of lists.
            if (selectedOrder != null && order.getMarket().equals(selectedOrder.getSecurityCode())) {
                if (order.getSymbol().equals("OO")) {
                    mergeOrder(this.selectedOpenOrderList, order);
                } else {
                    mergeOrder(this.selectedOrderList, order);
                }
                view.refreshOrderBookAdapter();
            }
        }
    }

    public void loadOrderForm(String formCode) {
        // Resetting first unsubscribes the previous stock and clears its lists before the new
        // stock's book is subscribed.
        resetOrderForm();

        Position2 selected = FormatUtil.findStock(formCode, RG);
        this.view.updateStockBook(selected);
        ServiceRequests.setOrderBook(this.view.getActivity(), true, formCode,
                MenuItemType.CONDITIONAL_ORDER_FORM);

        saveSelectedAccount();
    }

    /**
     * Expects the account number and a result; a numeric result of 0 means success, any other
     * number becomes "Unknown Error", and other text is shown as the error.
     */
    private void onSubmitResult(Intent intent) {
        String results[] = intent.getStringArrayExtra(FeedConfig.MessageField.CONTENT.toString());
        String error = results[1].replace("ERR:", "");
        if (results.length == 2 && results[0].equals(this.selectedAccount.getAccountNumber())) {
            // Example: "ERR:0" becomes "0" and then "true" (success), while "ERR:5" becomes "5"
            // and then "Unknown Error".
            if (FormatUtil.isNumeric(error)) {
                error = Integer.parseInt(error) != 0 ? "Unknown Error" : "true";
            }

            if (!error.equals("true")) {
                this.view.showMessage("Error", "Submit Conditional Order Failed!\n" +
                        error + ", Order List Will be Reloaded Soon");
            } else {
                this.view.showMessage("Success", "Submit Conditional Order Complete, " +
                        "Order List Will be Reloaded Soon");
            }
            // The list is reloaded after success or failure so it matches the server's state.
            reloadAccount();
        }
        // The wait dialog is closed even when the answer belongs to another account.
        this.view.dismissWaitDialog();
    }

    /**
     * Matches the argument against account numbers in StockData.accounts; if none matches, only
     * the PIN panel is hidden and the selection is unchanged.
     */
    public void selectAccount(String pin) {
        this.view.setAccountPinVisible(false);
        for (Account account : StockData.accounts) {
            if (account.getAccountNumber().equals(pin)) {
                selectedAccount = account;

                // A trading-limit request is sent only when a stock is already entered, so the
                // estimate can be computed for the new account.
                if (this.view.getStockCode().length() > 0) {
                    String[] accountParams = new String[2];
                    accountParams[0] = this.selectedAccount.getAccountNumber();
                    accountParams[1] = this.view.getStockCode();
                    ServiceRequests.requestTradingLimit(this.view.getActivity(),
                            accountParams);
                }

                reloadAccount();
                this.view.setAccountLabels(this.selectedAccount.getAccountNumber() +
                        " (" + this.selectedAccount.getType() + ")", this.selectedAccount.getName());
                break;
            }
        }
    }

    /**
     * Collects one answer per order in the batch; the outcome is reported only when every order id
     * in orderIds has an entry in deleteResults.
     */
    private void onDeleteResult(Intent intent) {
        String results[] = intent.getStringArrayExtra(FeedConfig.MessageField.CONTENT.toString());
        String error = results[2].replace("ERR", "");
        if (results.length == 3 && results[0].equals(this.selectedAccount.getAccountNumber())) {
            if (FormatUtil.isNumeric(error)) {
                error = Integer.parseInt(error) != 0 ? "Unknown Error" : "true";
            }

            // A repeated answer for the same order overwrites its entry without raising the count,
            // so it cannot finish the batch early.
            this.deleteResults.put(results[1], error);
            if (this.deleteResults.size() == orderIds.size()) {
                boolean success = true;
                for (String id : orderIds) {
                    String result = this.deleteResults.get(id);
                    // Reports only the first failed order in orderIds order; the remaining results
                    // are not shown.
                    if (!result.equals("true")) {
                        this.view.showMessage("Error", "Order Deletion Failed!\n" +
                                result + ", Order List Will be Reloaded Soon");
                        success = false;
                        break;
                    }
                }

                if (success) {
                    this.view.showMessage("Success", "Order(s) Deletion Complete, " +
                            "Order List Will be Reloaded Soon");
                }

                reloadAccount();
                this.view.dismissWaitDialog();
                this.view.setActionVisible(false);
            }
        }
    }

    /**
     * Same batch counting as onDeleteResult, sharing deleteResults and orderIds, so updateOrderIds
     * must reset both before an activate or deactivate batch.
     */
    private void onActivateResult(Intent intent) {
        String results[] = intent.getStringArrayExtra(FeedConfig.MessageField.CONTENT.toString());
        String error = results[2].replace("ERR", "");
        if (results.length == 3 && results[0].equals(this.selectedAccount.getAccountNumber())) {
            if (FormatUtil.isNumeric(error)) {
                error = Integer.parseInt(error) != 0 ? "Unknown Error" : "true";
            }

            // Example: with orderIds ["11","12"], the first answer leaves the size at 1 and
            // nothing is shown; the second makes it 2 and triggers the report.
            this.deleteResults.put(results[1], error);
            if (this.deleteResults.size() == orderIds.size()) {
                boolean success = true;
                for (String id : orderIds) {
                    String result = this.deleteResults.get(id);
                    if (!result.equals("true")) {
                        this.view.showMessage("Error", "Order Activation/Deactivation Failed!\n" +
                                result + ", Order List Will be Reloaded Soon");
                        success = false;
                        break;
                    }
                }

                if (success) {
                    this.view.showMessage("Success", "Order(s) Activation/Deactivation " +
                            "Complete, Order List Will be Reloaded Soon");
                }

                reloadAccount();
                this.view.dismissWaitDialog();
                this.view.setActionVisible(false);
            }
        }
    }

    /**
     * Moves the book and trade subscriptions to the given stock and makes it the selected order;
     * choosing the stock already shown changes nothing but the refreshes at the end.
     */
    private void switchOrder(Position2 order) {
        try {
            // When selectedOrder is null this call throws NullPointerException, and the catch
            // block then only subscribes to the new stock because there is nothing to unsubscribe.
            if (!this.selectedOrder.getSecurityCode().equals(order.getSecurityCode())) {
                clearSelectedLists();
                ServiceRequests.setOrderBook(this.view.getActivity(), false, this.selectedOrder.getSecurityCode(),
                        MenuItemType.CONDITIONAL_ORDER);
                ServiceRequests.setTradeBook(this.view.getActivity(), false, this.selectedOrder.getSecurityCode(),
                        MenuItemType.CONDITIONAL_ORDER);
                ServiceRequests.setOrderBook(this.view.getActivity(), true, order.getSecurityCode(),
                        MenuItemType.CONDITIONAL_ORDER);
                ServiceRequests.setTradeBook(this.view.getActivity(), true, order.getSecurityCode(),
                        MenuItemType.CONDITIONAL_ORDER);
                this.view.updateQuote(order);
                this.selectedOrder = order;
            }
        } catch (NullPointerException e) {
            // No order selected yet: only subscribe to the new one
            ServiceRequests.setOrderBook(this.view.getActivity(), true, order.getSecurityCode(),
                    MenuItemType.CONDITIONAL_ORDER);
            ServiceRequests.setTradeBook(this.view.getActivity(), true, order.getSecurityCode(),
                    MenuItemType.CONDITIONAL_ORDER);
            this.view.updateQuote(order);
            this.selectedOrder = order;
        }

        // Refreshes run on every path, including a repeated tap on the same stock.
        this.view.refreshOrderBookAdapter();
        this.view.refreshTradeBookAdapter();
        this.view.updateStockSummary(order);
    }

    private void clearSelectedLists() {
        this.selectedOrderList.clear();
        this.selectedOpenOrderList.clear();
        this.tradeBookList.clear();
    }

    /**
     * Starts a new batch: clears earlier results and records each selected order number as a
     * string, the key used when answers arrive.
     */
    public void updateOrderIds(List<OrderCondition> selectedItems) {
        this.deleteResults.clear();
        this.orderIds.clear();
        for (OrderCondition order : selectedItems) {
            this.orderIds.add(order.getOrderNumber() + "");
        }
    }

    private void onOrderDetailUpdate(Intent intent) {
        String content = intent.getStringExtra(CONTENT.toString());
        if (content != null) {
            if (content.startsWith("ERR:")) {
                this.view.showMessage("Error!", "Error Retrieving Conditional Order!\n" +
                        content.replace("ERR:", ""));
                this.view.setLoading(false);
            } else {
                boolean found = false;
                OrderCondition newCondition = ApiParser.parseSecurity(content);
                if (newCondition != null) {
                    for (int i = 0; i < this.conditionalOrders.size(); i++) {
                        // copyFromSameOrder returns true when the row is the same order and has
                        // taken the new values, so a row is never added twice.
                        if (this.conditionalOrders.get(i).copyFromSameOrder(newCondition)) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        this.conditionalOrders.add(newCondition);
                        // The list is sorted only when a new row is added, using OrderCondition's
                        // natural order.
                        Collections.sort(this.conditionalOrders);
                    }
                    this.view.refreshColumnAdapter();
                }
            }
        }
    }

    /**
     * Expects account number, order-list type name and status; valueOf throws on an unknown type
     * name.
     */
    private void onAccountResult(Intent intent, boolean insertPin) {
        String results[] = intent.getStringArrayExtra(CONTENT.toString());
        if (results != null && results.length == 3) {
            // A "clear" status resets the account whatever the type; other types only cause
            // auto-selection when exactly one account exists and none is chosen.
            OrderListType type = OrderListType.valueOf(results[1]);
            if (results[2].equals("clear")) {
                this.selectedAccount = null;
                this.view.setAccountLabels("Select Account", "");
                this.view.resetForm();
            } else if (type == OrderListType.CONDITIONAL_ORDER) {
                handleAccountResponse(results[0], results[2], insertPin);
            } else if (results[2].startsWith("true") && this.selectedAccount == null &&
                    StockData.accounts.size() == 1) {
                // Lets a successful check made from another screen pick this screen's account too,
                // when there is only one to choose.
                selectAccount(results[0]);
            }
        }
        // Re-enables the account list that onItemClick disabled, whether or not the answer was
        // usable.
        this.view.setListEnabled(true);
    }

    /**
     * An empty status means the session expired, a status starting with "true" selects the
     * account, and any other status is a failure.
     */
    private void handleAccountResponse(String accNum, String status, boolean insertPin) {
        if (status.length() == 0) {
            this.view.showMessage("Error", "Session Expired, Please Re-Login");
            this.selectedAccount = null;
            this.view.setLoading(false);
        } else if (status.startsWith("true")) {
            selectAccount(accNum);
        } else {
            this.view.setLoading(false);
            // After a failed account check the PIN input is shown; after a failed PIN the error
            // text is shown, or "Invalid PIN" when the status has no "ERR:" prefix.
            if (insertPin) {
                this.view.setInsertPinVisible(true);
            } else {
                if (status.startsWith("ERR:")) {
                    this.view.showMessage("Error", status.replace("ERR:", ""));
                } else {
                    this.view.showMessage("Error", "Invalid PIN");
                }
            }
        }
    }

    /**
     * Works only in landscape; the rating of the form's stock multiplies price times lots, and a
     * zero rating or a missing estimate leaves the fields unchanged, except that sell then shows
     * zero max lots.
     */
    public void updateEstimate() {
        if (FormatUtil.isLandscape()) {
            int rating = FormatUtil.getRating(this.view.getStockCode());
            if (this.view.isSellSelected()) {
                // A negative sell limit is treated as no limit data and shows zero lots.
                if (rating == 0 || this.estimate == null || this.estimate.getLimit() < 0) {
                    this.view.setMaxLotsText(0f);
                    return;
                }

                // Example: a limit of 5000 with rating 100 gives 50 max lots.
                double maxLots = this.estimate.getLimit() / rating;
                this.view.setMaxLotsText(maxLots);
                if (this.estimate != null) {
                    double lots = this.view.getVolume(), price = this.view.getPrice();
                    if (lots > 0 && price > 0) {
                        // Example: price 1000, 2 lots and rating 100 give 200000; with cost 0.002
                        // the fee is 400 and the sell total is 199600, value minus fee.
                        double stockValue = price * lots * rating;
                        double fee = stockValue * this.estimate.getCost();

                        this.view.setStockValueText(stockValue);
                        this.view.setFeeText(fee);
                        this.view.setTotalText(stockValue - fee);
                    }
                }
            } else {
                if (rating == 0 || this.estimate == null) {
                    return;
                }

                double price = this.view.getPrice();
                if (price > 0) {
                    // Example: margin 1000000 at price 1000 and rating 100 gives 1000000 / 100000
                    // = 10 lots.
                    double maxLotsWithMargin = this.estimate.getMargin() / (price * rating);
                    maxLotsWithMargin = Math.floor(maxLotsWithMargin);

                    // Cash lots first remove the fee from the balance and then divide by the lot
                    // value: balance 1000000 with pnl 0.0025 gives 997506, and /100000 floors to 9
                    // lots.
                    double maxLotsWithoutMargin = this.estimate.getBalance() / (this.estimate.getPnl() + 1);
                    maxLotsWithoutMargin = Math.floor(maxLotsWithoutMargin);
                    maxLotsWithoutMargin = maxLotsWithoutMargin / (price * rating);
                    maxLotsWithoutMargin = Math.floor(maxLotsWithoutMargin);

                    this.view.setMaxLotsWithCash(maxLotsWithMargin, maxLotsWithoutMargin);
                    double lots = this.view.getVolume();
                    if (lots > 0) {
                        double x = price * lots * rating;
                        double fee = x * this.estimate.getPnl();

                        this.view.setStockValueText(x);
                        this.view.setFeeText(fee);
                        this.view.setTotalText(x + fee);
                    }
                }
            }
        }
    }

    /**
     * Entries are matched by open interest; an update with zero lot size or zero total volume
     * removes the match, otherwise the match takes the new values.
     */
    private void mergeOrder(List<Trade> list, Trade order) {
        int found = 0;
        for (int i = 0; i < list.size(); i++) {
            Trade existing = list.get(i);
            if (existing.getOpenInterest() == order.getOpenInterest()) {
                if (order.getLotSize() == 0 || order.getTotalVolume() == 0) {
                    list.remove(i);
                } else {
                    existing.update(order);
                }
                found = 1;
                break;
            }
        }

        // An unmatched record is added only if it has volume, so a removal for an unknown entry is
        // ignored.
        if (order.getTotalVolume() != 0 && found == 0) {
            list.add(order);
        }
    }

    /**
     * Merges a trade record into tradeBookList; updateIfSameKey returns true when an existing
     * entry with the same key has taken the new values.
     */
    private void mergeTradeBookEntry(PriceRecord record) {
        boolean found = false;
        for (int i = 0; i < this.tradeBookList.size(); i++) {
            PriceRecord entry = tradeBookList.get(i);
            found = entry.updateIfSameKey(record);
            if (found)
                break;
        }

        if (!found) {
            this.tradeBookList.add(record);
        }
    }
}
