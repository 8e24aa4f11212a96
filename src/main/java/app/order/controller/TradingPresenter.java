/*
 * Drives a trading screen: picking an account, streaming that account's holdings into a list with
 * buy and sell totals, and showing a live order book and trade book for one tapped holding. User
 * actions go out as ServiceRequests calls. Replies come back through a local broadcast receiver
 * that dispatches on the EventType in the HEADER extra. The lists trades, fills, openOrders and
 * quotes are handed to the view once in the constructor and afterwards only changed in place, so
 * the view shows each change after a refresh call. release() drops the selected stock's book feeds
 * and unregisters the receiver.
 */
package app.order.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.adapter.TradeAdapter;
import app.common.FormatUtil;
import app.common.StockData;
import app.common.FeedConfig.EventType;
import app.common.FeedConfig.MessageField;
import app.common.FeedConfig.OrderListType;
import app.common.FeedConfig.ReportCategory;
import app.model.Account;
import app.model.PriceRecord;
import app.model.Position2;
import app.model.StockHolding;
import app.model.Trade;
import app.order.conditional.TradeFragment;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.activity.MainActivity;
import id.co.belviria.postmaterial.connection.ServiceRequests;
import id.co.belviria.postmaterial.connection.codec.ApiParser;
import id.co.belviria.postmaterial.connection.codec.PacketDecoder;

import java.util.ArrayList;
import java.util.List;

public class TradingPresenter implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private TradeFragment view;
    private Account selectedAccount;
    private Position2 selectedTrade;


    /**
     * These lists are shared with the view. They are cleared and refilled, never replaced, so the
     * view keeps seeing the same instances.
     */
    private List<StockHolding> trades = new ArrayList<>();
    private List<Trade> fills = new ArrayList<>();
    private List<Trade> openOrders = new ArrayList<>();
    private List<PriceRecord> quotes = new ArrayList<>();


    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            Object object = bundle.get(MessageField.HEADER.toString());

            if (object != null && object instanceof EventType) {
                switch ((EventType) object) {
                    case TRADE_LIST:
                        String[] entries = intent.getStringArrayExtra(MessageField.CONTENT.toString());
                        handleTradeList(entries);
                        break;
                    case PIN:
                    case CHECK_ACCOUNT:
                        String[] temp = intent.getStringArrayExtra(MessageField.CONTENT.toString());
                        // PIN and CHECK_ACCOUNT share one handler. The flag tells it the reply
                        // came from an account check rather than from a PIN entry.
                        handleAccountResult(temp, object == EventType.CHECK_ACCOUNT);
                        break;
                    case ORDER_BOOK:
                        handleOrderBook(intent);
                        break;
                    case TRADE_BOOK:
                        byte[] data = intent.getByteArrayExtra(MessageField.CONTENT.toString());
                        PriceRecord record = PacketDecoder.parseSmallRecord(data);
                        // Only RG-category trade-book records for the currently selected stock are
                        // merged. Others are dropped.
                        if (record != null && record.getKind()==ReportCategory.RG){
                            if (selectedTrade != null && record.getName().equals(selectedTrade.getSecurityCode())){
                                mergeQuote(record);
                                view.refreshTradeBook();
                            }
                        }
                        break;
                    case SINGLE_STOCK_QUOTE:
                        String code = intent.getStringExtra(MessageField.CONTENT.toString());
                        if (selectedTrade != null && selectedTrade.getSecurityCode().equals(code)){
                            view.updateOrderBookQuote(selectedTrade);
                        }
                        break;
                }

            }
        }
    };

    public TradingPresenter(TradeFragment view) {
        this.view = view;
        // The lists are bound before the receiver is registered, so the first broadcast already
        // finds the view wired to them.
        this.view.setTradeList(trades);
        this.view.setOrderBooks(fills, openOrders, quotes);

        IntentFilter filter = new IntentFilter("id.co.belviria.postmaterial.action_order");
        filter.addAction("id.co.belviria.postmaterial.action_account");
        filter.addAction("id.co.belviria.postmaterial.action_complete_book");
        filter.addCategory("id.co.belviria.postmaterial.category_broadcast");
        LocalBroadcastManager.getInstance(this.view.getActivity()).registerReceiver(receiver, filter);
    }

    /**
     * Sums the listed holdings into buy and sell totals. Each value is price × value × lot size,
     * with the lot size read from StockData.stockScores at the index where the holding's name sits
     * in StockData.stockCodes. An even quantity counts as a buy and adds getTotal(); an odd one
     * counts as a sell and subtracts it. Example: price 100, value 5, lot 100 and total 20 give
     * 50000, so 50020 goes to buyTotal when the quantity is even, or 49980 to sellTotal when it is
     * odd.
     */
    private void updateTotals() {
        double buyTotal = 0;
        double sellTotal = 0;

        for (int i = 0; i < trades.size(); i++) {
            StockHolding holding = trades.get(i);
            int index = StockData.stockCodes.indexOf(holding.getName());
            int frac = StockData.stockScores.get(index).getLotSize();
            double value = holding.getPrice() * holding.getValue() * frac;
            boolean isBuy = (holding.getQuantity() % 2 == 0);

            if (isBuy) {
                buyTotal += value + holding.getTotal();
            } else {
                sellTotal += value - holding.getTotal();
            }
        }
        this.view.setNetValues(buyTotal, sellTotal);
    }

    /**
     * Empties the book lists in place. The view still holds them, so it needs a refresh to show
     * the change.
     */
    private void clearLists() {
        fills.clear();
        openOrders.clear();
        quotes.clear();
    }

    /**
     * Syncs the account name from StockData.accounts, shows the account and starts a fresh trade
     * list request. The loading state set here is cleared when the "!@#" end marker arrives in
     * handleTradeList.
     */
    private void applySelectedAccount() {
        if (selectedAccount != null) {
            if (!view.isLoading()) {
                view.setLoading(true);
            }

            // Only the name is copied from the matching StockData.accounts entry. selectedAccount
            // stays the same instance, so the == comparison in onClick still matches it.
            for (Account account : StockData.accounts) {
                if (!account.getAccountNumber().equals(selectedAccount.getAccountNumber())) {
                    continue;
                }

                if (!account.getName().equals(selectedAccount.getName())) {
                    selectedAccount.setName(account.getName());
                }
                break;
            }

            view.setAccountInfo(
                    selectedAccount.getAccountNumber() + " (" + selectedAccount.getType() + ")",
                    selectedAccount.getName());
            // The list is emptied before the request so rows from an earlier load don't mix with
            // the new reply. Rows then arrive one by one in handleTradeList.
            trades.clear();
            view.refreshTradeList();
            ServiceRequests.requestTradeList(view.getActivity(), selectedAccount.getAccountNumber());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_close:
                this.view.setOrderBookShown(false);
                break;
            case R.id.button_conCan:
                this.view.hideConfirmation();
                break;
            case R.id.button_pinCancel:
                this.view.setAccountPinShown(false);
                break;
            case R.id.button_pinOk:
                // When the chosen account is already the selected instance and a PIN was typed,
                // the dialog just closes and no request is sent.
                if (selectedAccount != null && selectedAccount == this.view.getAccount()
                        && this.view.getPin().length()!=0) {
                    this.view.setAccountPinShown(false);
                } else {
                    // Otherwise, if the activity's header already shows this account for the
                    // current list type, the account is selected without asking for the PIN again.
                    // Any other case sends the PIN and waits for a PIN broadcast.
                    String accountNumber = ((MainActivity) this.view.getActivity()).getHeaderText(
                            this.view.getTradeListType());

                    if (accountNumber != null &&
                            accountNumber.equals(this.view.getAccount().getAccountNumber())) {
                        selectAccount(accountNumber);
                    } else {
                        this.view.setLoading(true);
                        ServiceRequests.requestPin(
                                this.view.getActivity(),
                                this.view.getAccount().getAccountNumber(),
                                this.view.getPin(),
                                this.view.getTradeListType());
                    }
                }
                break;
            case R.id.textView_accountId:
            case R.id.imageView_change:
                // The account picker only toggles when there is at least one account to choose
                // from.
                if (StockData.accounts.size() > 0) {
                    this.view.setAccountPinShown(!this.view.isAccountPinShown());
                }
                break;
            case R.id.imageView_refresh:
                // Refresh is ignored while a load is running, so a second trade list request isn't
                // started on top of the first.
                if (!this.view.isLoading()) {
                    applySelectedAccount();
                }
                break;
        }
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        int id = adapterView.getId();

        if (id == R.id.listView_accountList) {
            // The list stays disabled and the view stays loading until the CHECK_ACCOUNT reply
            // reaches handleAccountResult, which enables the list again.
            this.view.setAccountListEnabled(false);
            this.view.setLoading(true);
            this.view.setAccount(StockData.accounts.get(position));
            ServiceRequests.checkAccount(this.view.getActivity(),
                    this.view.getAccount().getAccountNumber(),
                    this.view.getTradeListType());
        } else if (id == R.id.listView_trade) {
            String code = trades.get(position).getName();
            Position2 stock = FormatUtil.findStock(code, ReportCategory.RG);

            if (stock != null) {
                // With no stock selected yet, selectedTrade.getSecurityCode() throws
                // NullPointerException, and the catch block subscribes the new stock's books
                // without unsubscribing anything. With a different stock selected, the old stock's
                // books are cleared and unsubscribed first. Tapping the already selected stock
                // changes no subscription.
                try {
                    if (!selectedTrade.getSecurityCode().equals(stock.getSecurityCode())) {
                        clearLists();
                        ServiceRequests.setOrderBook(this.view.getActivity(),
                                false, selectedTrade.getSecurityCode(), this.view.getTradeType());
                        ServiceRequests.setTradeBook(this.view.getActivity(),
                                false, selectedTrade.getSecurityCode(), this.view.getTradeType());
                        ServiceRequests.setOrderBook(this.view.getActivity(),
                                true, stock.getSecurityCode(), this.view.getTradeType());
                        ServiceRequests.setTradeBook(this.view.getActivity(),
                                true, stock.getSecurityCode(), this.view.getTradeType());
                        this.view.updateOrderAndTradeBook(stock);
                        selectedTrade = stock;
                    }
                } catch (NullPointerException e) {
                    ServiceRequests.setOrderBook(this.view.getActivity(),
                            true, stock.getSecurityCode(), this.view.getTradeType());
                    ServiceRequests.setTradeBook(this.view.getActivity(),
                            true, stock.getSecurityCode(), this.view.getTradeType());
                    this.view.updateOrderAndTradeBook(stock);
                    selectedTrade = stock;
                }

                // The books are refreshed and the quote updated on every tap, including a repeat
                // tap on the selected stock.
                this.view.refreshOrderBook();
                this.view.refreshTradeBook();
                this.view.updateOrderBookQuote(stock);

            }


            // The book panel opens even when no RG stock was found for the tapped code.
            this.view.setOrderBookShown(true);

        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
        if (adapterView.getId() == R.id.listView_trade
                && adapterView.getAdapter() instanceof TradeAdapter) {
            TradeAdapter adapter = (TradeAdapter) adapterView.getAdapter();
            // A long press opens the trade confirmation only while the book panel is hidden, and
            // returns true only in that case.
            if (!this.view.isOrderBookShown()) {
                StockHolding holding = adapter.getItem(position);
                this.view.showTradeConfirmation(holding);
                return true;
            }
        }

        return false;
    }

    /**
     * Unsubscribes both book feeds for the selected stock, if any, then forgets it and empties the
     * book lists.
     */
    public void clearSelection() {
        if (selectedTrade != null) {
            ServiceRequests.setOrderBook(this.view.getActivity(),
                    false, selectedTrade.getSecurityCode(), view.getTradeType());
            ServiceRequests.setTradeBook(this.view.getActivity(),
                    false, selectedTrade.getSecurityCode(), view.getTradeType());
        }
        selectedTrade = null;
        clearLists();
    }

    public void release() {
        clearSelection();
        LocalBroadcastManager.getInstance(this.view.getActivity()).unregisterReceiver(receiver);
    }


    /**
     * Selects each account in StockData.accounts whose number equals result, loads its trade list
     * through applySelectedAccount and shows its number, type and name. With no match, only the
     * PIN dialog is hidden.
     */
    public void selectAccount(String result) {
        view.setAccountPinShown(false);
        for (int i = 0; i < StockData.accounts.size(); i++) {
            Account account = StockData.accounts.get(i);
            if (account.getAccountNumber().equals(result)) {
                selectedAccount = account;
                applySelectedAccount();
                view.setAccountInfo(account.getAccountNumber() + " (" + account.getType() + ")",
                        account.getName());
            }
        }
    }

    /**
     * data holds the account number, the list type name and the result. A "clear" result drops the
     * account and empties the list and totals. A reply for another list type is acted on only to
     * auto-select, and only when the result is true, nothing is selected and exactly one account
     * exists. A reply for this view's list type goes to handlePinResult. The account list is
     * re-enabled after every reply, including null or wrongly sized ones.
     */
    private void handleAccountResult(String[] data, boolean fromCheck) {
        if (data != null) {
            if (data.length == 3) {
                OrderListType listType = OrderListType.valueOf(data[1]);
                if (data[2].equals("clear")) {
                    selectedAccount = null;
                    view.setAccountInfo("Select Account", "");
                    trades.clear();
                    view.refreshTradeList();
                    updateTotals();
                } else {
                    if (this.view.getTradeListType() != listType) {
                        if (data[2].startsWith("true") && selectedAccount == null
                                && StockData.accounts.size() == 1) {
                            selectAccount(data[0]);
                        }
                    } else {
                        handlePinResult(data[0], data[2], fromCheck);
                    }
                }
            }
        }
        this.view.setAccountListEnabled(true);
    }

    /**
     * data holds an account number and one payload. Payloads for another account, or arriving with
     * no account selected, are dropped. The end marker stops loading. Any other payload is parsed
     * as one holding: the first row whose updateFrom accepts it is updated, otherwise it is
     * appended, and then the list and totals are redrawn.
     */
    private void handleTradeList(String[] data) {
        if (data != null) {
            if (data.length == 2) {
                if (selectedAccount != null) {
                    if (data[0].equals(selectedAccount.getAccountNumber())) {
                        if (data[1].contains("ERR:")) {
                            // An ERR: payload shows its message with the prefix removed.
                            view.showDialog("Trade List",
                                    "Unable to Retrieve Trade List!\n"
                                            + data[1].replace("ERR:", "")
                                            + "\nPlease Try Again Later!");
                        }

                        if (data[1].equals("!@#")) {
                            this.view.setLoading(false);
                        } else {
                            StockHolding holding = ApiParser.parseIssuer(data[1]);
                            if (holding != null) {
                                boolean isFound = false;
                                for (int i = 0; i < trades.size(); i++) {
                                    if (trades.get(i).updateFrom(holding)) {
                                        isFound = true;
                                        break;
                                    }
                                }

                                if (!isFound) {
                                    trades.add(holding);
                                }
                                view.refreshTradeList();
                                updateTotals();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * An empty result means the session has expired, and a result starting with true selects the
     * account. Anything else stops loading: after an account check it asks for the PIN, otherwise
     * it shows the ERR: text or a generic invalid-PIN message.
     */
    private void handlePinResult(String accountNumber, String result, boolean fromCheck) {
        if (result.length() == 0) {
            selectedAccount = null;
            this.view.setLoading(false);
            this.view.showDialog("Error", "Session Expired, Please Relogin");
        } else if (result.startsWith("true")) {
            selectAccount(accountNumber);
        } else {
            this.view.setLoading(false);
            if (fromCheck) {
                this.view.setInsertPinShown(true);
            } else if (result.startsWith("ERR:")) {
                this.view.showDialog("Error", result.replace("ERR:", ""));
            } else {
                this.view.showDialog("Error", "Invalid PIN");
            }
        }
    }

    /**
     * Only records matching the selected stock's code and security class are kept. Symbol OO goes
     * to open orders; any other symbol goes to fills.
     */
    private void handleOrderBook(Intent intent) {
        byte[] data = intent.getByteArrayExtra(MessageField.CONTENT.toString());
        if (data != null) {
            Trade trade = PacketDecoder.parseTypedRecord(data);
            if (trade != null && selectedTrade != null) {
                if (trade.getMarket().equals(selectedTrade.getSecurityCode())
                        && trade.getKind() == selectedTrade.getSecurityClass()) {
                    if (trade.getSymbol().equals("OO")) {
                        mergeFill(openOrders, trade);
                    } else {
                        mergeFill(fills, trade);
                    }
                    view.refreshOrderBook();
                }
            }

        }
    }

    /**
     * Entries are keyed by getOpenInterest(). An incoming record with zero lot size or zero total
     * volume removes the matching entry; otherwise the match is updated in place. An unmatched
     * record is appended only when its total volume is nonzero, so a removal for an unknown key
     * adds nothing.
     */
    private void mergeFill(List<Trade> fills, Trade fill) {
        boolean isExist = false;

        for (int i = 0; i < fills.size(); i++) {
            Trade trade = fills.get(i);
            if (trade.getOpenInterest() == fill.getOpenInterest()) {
                if (fill.getLotSize()==0 || fill.getTotalVolume()==0) {
                    fills.remove(i);
                } else {
                    trade.update(fill);
                }
                isExist = true;
                break;
            }
        }

        if (fill.getTotalVolume()!=0 && !isExist) {
            fills.add(fill);
        }

    }

    /**
     * A record that updateIfSameKey accepts is folded into the first matching quote. Otherwise it
     * is appended as a new row.
     */
    private void mergeQuote(PriceRecord record) {
        boolean isExist = false;

        for (int i = 0; i < quotes.size(); i++) {
            PriceRecord quote = quotes.get(i);
            if (quote.updateIfSameKey(record)) {
                isExist = true;
                break;
            }
        }

        if (!isExist) {
            quotes.add(record);
        }
    }
}
