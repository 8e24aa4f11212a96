/*
 * Drives the buy/sell order form. It takes clicks, list selections and text edits from the
 * fragment, sends account, PIN, trading-limit and trade requests through ServiceRequests, and
 * handles the replies that come back as local broadcasts on orderReceiver. An account becomes
 * usable only after a CHECK_ACCOUNT or PIN reply reaches selectAccount, which then asks for the
 * trading limit that fills pendingOrder. updateSummary turns those limits and the typed price and
 * volume into the summary rows. buildOrderRequest must run before the confirm button, which sends
 * the fields it stored, and the receiver registered in the constructor stays active until
 * unregisterReceiver is called.
 */
package app.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.common.FeedConfig.EventType;
import app.common.FeedConfig.NumberSuffixMode;
import app.common.FeedConfig.MessageField;
import app.common.FeedConfig.OrderListType;
import app.common.FeedConfig.ReportCategory;
import app.common.FormatUtil;
import app.common.MenuHelper;
import app.common.StockData;
import app.model.Account;
import app.model.Holding;
import app.model.Position;
import app.model.Profile;
import app.model.Trade;
import app.trading.buysell.BuySellFragment;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.activity.MainActivity;
import id.co.belviria.postmaterial.connection.ServiceRequests;
import id.co.belviria.postmaterial.connection.codec.ApiParser;
import id.co.belviria.postmaterial.connection.codec.PacketDecoder;

import java.util.ArrayList;
import java.util.List;

public class BuySellController implements View.OnClickListener, TextWatcher, AdapterView.OnItemClickListener {
    private BuySellFragment view;
    /**
     * Label for summary row 0 before any limit is known; resetSummary writes it back.
     */
    private String defaultMaxText;
    /**
     * Set only by selectAccount after a successful check or PIN reply, and cleared by an empty PIN
     * reply or a "clear" auth message. submitOrder, the trading-limit filter and buildOrderRequest
     * all read it.
     */
    private Account selectedAccount2; //just a pointer to the model
    
    /**
     * Trading limits for the current account and stock, built in handleTradingLimit. It is null
     * before that and after clear, confirm or a "clear" auth reply, and then updateSummary falls
     * back to the account's fee rates.
     */
    private Position pendingOrder;
    
    /**
     * Both lists are handed to the view once in the constructor, so they are only changed in
     * place, never reassigned.
     */
    private List<Trade> tradeOrders = new ArrayList<Trade>();
    private List<Trade> openOrders = new ArrayList<Trade>();
    
    /**
     * Fixed-position rows: summary 0 is max lots, 1 stock value, 2 fee, and 3 payable or
     * receivable. Detail rows 0 to 8 are the confirmation lines, and both lists are addressed by
     * index elsewhere.
     */
    private List<Profile> summaryRows = new ArrayList<Profile>();
    private List<Profile> detailRows = new ArrayList<Profile>();
    
    /**
     * Filled by buildOrderRequest and read by the confirm button; it is null before the first
     * build.
     */
    private OrderRequest orderRequest = null;
    
    /**
     * Buy-side lot count that the cash balance covers, set by updateSummary and copied into the
     * volume by the "all" button. It keeps its last value while the price is zero.
     */
    private double maxCashLots;
    
    /**
     * Values captured for the confirmation screen and sent on confirm. sideCode holds the side
     * code, where 1 means sell, and settlementCode holds the market code.
     */
    public class OrderRequest{
        private int sideCode;
        private int validityCode;
        private String account;
        private String stockCode;
        private int price;
        private int volume;
        private String settlementCode;
        
        /**
         * Any code other than "RG" shows as Cash, including the "TN" forced for "-R" stocks.
         */
        public String getSettlementName(){
            if(settlementCode.equals("RG"))
                return "Regular";
            return "Cash";
        }
        
        /**
         * Validity code 1 is Session; every other value is shown as Day.
         */
        public String getValidityName(){
            if(validityCode == 1) return "Session";
            return "Day";
        }
        
        public boolean isSellOrder(){
            return sideCode == 1;
        }
    }
    
    public BuySellController(BuySellFragment view){
        this.view = view;
        // The view keeps these list references, which is why mergeOrder and clearOrders edit the
        // lists instead of replacing them.
        this.view.setOrderBook(tradeOrders, openOrders);
        initSummaryRows();
        
        // One receiver covers the buy/sell, account and order-book actions, and it stays
        // registered until unregisterReceiver is called.
        IntentFilter filter = new IntentFilter("id.co.belviria.postmaterial.action_buy_sell");
        filter.addAction("id.co.belviria.postmaterial.action_account");
        filter.addAction("id.co.belviria.postmaterial.action_complete_book");
        filter.addCategory("id.co.belviria.postmaterial.category_broadcast");
        LocalBroadcastManager.getInstance(view.getContext()).registerReceiver(orderReceiver, filter);
    }
    
    /**
     * Recomputes summary rows from volume, price and the multiplier from FormatUtil.getRating. It
     * prefers pendingOrder limits and falls back to the selected account's fee rates, then
     * refreshes the list.
     */
    private void updateSummary(){
        int stockRating = FormatUtil.getRating(view.getStockCode());
        
        double orderVolume = view.getVolumeValue();
        double orderPrice = view.getPriceValue();
        // Example: 10 lots at price 500 with a multiplier of 100 gives a value of 500,000.
        double stockValue = orderVolume * orderPrice * stockRating;
        
        Account selectedAccount = view.getSelectedAccount();
        
        // A multiplier of 0 means nothing is recalculated, so the rows keep their previous text.
        if(stockRating == 0){
            view.refreshSummaryList();
            return;
        }
        if(view.isSellMode()){
            if(pendingOrder != null){
                // The sell limit is divided by the multiplier to give lots, so 2,500 at 100 per
                // lot shows 25 Lots. A limit of zero or less shows 0.
                String stockVolumeText = new StringBuilder().append(
                        FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, pendingOrder.getLimit() > 0 ? pendingOrder.getLimit()/stockRating : 0)).append(" Lots").toString();
                summaryRows.get(0).setCode(stockVolumeText);
                String stockValueText = FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, stockValue);
                summaryRows.get(1).setCode(stockValueText);
                // The sell fee is a rate on the value: 500,000 at 0.003 gives 1,500 and a
                // receivable of 498,500.
                double transFee = stockValue * pendingOrder.getCost();
                String transFeeText = FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, transFee);
                String receivableText = FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, stockValue - transFee);
                summaryRows.get(2).setCode(transFeeText);
                summaryRows.get(3).setCode(receivableText);
            }
            else if(selectedAccount != null){
                // Without limits, the max-sell row shows 0 Lots and the account's sellFee rate is
                // used.
                String stockVolumeText = new StringBuilder().append(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, 0)).append(" Lots").toString();
                summaryRows.get(0).setCode(stockVolumeText);
                String stockValueText = FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, stockValue);
                summaryRows.get(1).setCode(stockValueText);
                
                double transFee = stockValue * selectedAccount.sellFee;
                String transFeeText = FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, transFee);
                String receivableText = FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, stockValue - transFee);
                summaryRows.get(2).setCode(transFeeText);
                summaryRows.get(3).setCode(receivableText);
            }
        }
        else{
            if(pendingOrder != null){
                if(orderPrice > 0){
                    // Max lots are the margin divided by the cost of one lot, rounded down.
                    double stockLots = Math.floor(pendingOrder.getMargin()/(orderPrice*stockRating));
                    // The balance is first divided by one plus the buy fee rate (getPnl) so the
                    // fee fits too. For example, a balance of 1,003,000 at 0.003 leaves 1,000,000,
                    // and at price 500 with 100 per lot (50,000 a lot) that is 20 cash lots.
                    maxCashLots = Math.floor(Math.floor(pendingOrder.getBalance()/(pendingOrder.getPnl()+1))/(orderPrice*stockRating));
                    String stockVolumeText = FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, stockLots);
                    stockVolumeText += " Lots (Cash " +
                            FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, maxCashLots) +" Lots)";
                    summaryRows.get(0).setCode(stockVolumeText);
                    
                    // With no volume, rows 1 to 3 keep their earlier text; the payable is the
                    // value plus the fee.
                    if(orderVolume > 0){
                        double transFee = stockValue * pendingOrder.getPnl();         
                        String totalPaymentText = FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, stockValue);
                        String transFeeText = FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, transFee);
                        String payableText = FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, stockValue + transFee);
                        summaryRows.get(1).setCode(totalPaymentText);
                        summaryRows.get(2).setCode(transFeeText);
                        summaryRows.get(3).setCode(payableText);
                    }
                }
            }
            else if(selectedAccount != null){
                // Without limits, only rows 1 to 3 change, using the account's buyFee rate; row 0
                // keeps its text.
                double transFee = stockValue * selectedAccount.buyFee;
                String totalPaymentText = FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, stockValue);
                String transFeeText = FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, transFee);
                String payableText = FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, stockValue + transFee);
                summaryRows.get(1).setCode(totalPaymentText);
                summaryRows.get(2).setCode(transFeeText);
                summaryRows.get(3).setCode(payableText);
            }
        }
        view.refreshSummaryList();
    }
    
    /**
     * Labels follow the sell mode at the time the controller is built. Each Profile's first
     * argument is the value later replaced through setCode, and the second is its label.
     */
    private void initSummaryRows(){
        //create summary
        String buySellMax = view.isSellMode() ? view.getResources().getString(R.string.max_sell) : view.getResources().getString(R.string.max_buy);
        String receivePayable = view.isSellMode() ? view.getResources().getString(R.string.receivable) : view.getResources().getString(R.string.payable);
        defaultMaxText = view.isSellMode() ? view.getResources().getString(R.string.default_max_sell) : view.getResources().getString(R.string.default_max_buy);
        summaryRows.add(new Profile(defaultMaxText, buySellMax));
        summaryRows.add(new Profile("0", "Stock Value"));
        summaryRows.add(new Profile("0", "Trans Fee"));
        summaryRows.add(new Profile("0", receivePayable));
        
        detailRows.add(new Profile("", "Account"));
        detailRows.add(new Profile("", "Stock"));
        detailRows.add(new Profile("", "Price"));
        detailRows.add(new Profile("", "Volume (Lot)"));
        detailRows.add(new Profile("", "Stock Value"));
        detailRows.add(new Profile("", "Trans Fee"));
        detailRows.add(new Profile("", receivePayable));
        detailRows.add(new Profile("", "Market"));
        detailRows.add(new Profile("", "Order Valid"));
        
        // The view gets these list instances once, so later setCode calls need only a refresh.
        view.setSummaryList(summaryRows);
        view.setConfirmationList(detailRows);
    }
    
    /**
     * Drops the limits, so the next updateSummary falls back to the account's fee rates.
     */
    public void resetPending(){
        pendingOrder = null;
    }
    
    /**
     * Pairs with the registration made in the constructor; until it is called, broadcasts keep
     * reaching this controller.
     */
    public void unregisterReceiver(){
        LocalBroadcastManager.getInstance(view.getContext()).unregisterReceiver(orderReceiver);
    }
    
    /**
     * Sends no order; it asks for the trading limit of the selected account and current stock. The
     * reply is a TRADING_LIMIT broadcast handled by handleTradingLimit, and nothing happens
     * without a stock code or a selected account.
     */
    public void submitOrder(){
        String stockCode = view.getStockCode();
        if(stockCode.length() == 0) return;
        if(selectedAccount2 == null) return;
        String[] params = {selectedAccount2.getAccountNumber(), stockCode};
        ServiceRequests.requestTradingLimit(view.getContext(), params);
        // Refreshes at once from the current limits; the summary is refreshed again when the limit
        // reply arrives.
        updateSummary();
    }
    
    /**
     * Needs a selected account, since its number is read here. Rows 4 to 6 are copied from the
     * summary, so the confirmation shows whatever updateSummary last computed.
     */
    public OrderRequest buildOrderRequest(){
        orderRequest = new OrderRequest();
        orderRequest.sideCode = view.getSideCode();
        orderRequest.account = selectedAccount2.getAccountNumber();
        orderRequest.stockCode = view.getStockCode();
        orderRequest.price = view.getPriceValue();
        orderRequest.volume = view.getVolumeValue();
        orderRequest.settlementCode = view.getSettlementCode();
        orderRequest.validityCode = view.getDurationCode();
        // A code ending in "-R" always goes out with settlement "TN" and validity 1, so "ABCD-R"
        // shows Cash and Session whatever the form says.
        if(orderRequest.stockCode.endsWith("-R")){
            orderRequest.settlementCode = "TN";
            orderRequest.validityCode = 1;
        }
        
        //update confirmation screen
        detailRows.get(0).setCode(orderRequest.account);
        detailRows.get(1).setCode(orderRequest.stockCode);
        detailRows.get(2).setCode(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, orderRequest.price));
        detailRows.get(3).setCode(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, orderRequest.volume));
        detailRows.get(4).setCode(summaryRows.get(1).getCode());
        detailRows.get(5).setCode(summaryRows.get(2).getCode());
        detailRows.get(6).setCode(summaryRows.get(3).getCode());
        detailRows.get(7).setCode(orderRequest.getSettlementName());
        detailRows.get(8).setCode(orderRequest.getValidityName());
        return orderRequest;
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.textView_cash:
        case R.id.textView_regular:
        case R.id.textView_day:
        case R.id.textView_session:
            view.selectOption(v.getId());
            break;
        case R.id.textView_volmin:
            view.stepVolume(false); break;
        case R.id.textView_volplus:
            view.stepVolume(true); break;
        case R.id.button_buySellClear:
            view.resetForm();
            pendingOrder = null;
            break;
        case R.id.button_buySellExecute:
            String message = view.getValidationMessage();
            // getValidationMessage returns the literal "true" when the form is valid; any other
            // text is the error that gets shown.
            if(message.equals("true")){
                view.showConfirmation();
            }
            else
                view.showAlert("Error!", message);
            break;
        case R.id.button_buySellCancel:
            // The view's context must be a MainActivity for this cast to succeed.
            MainActivity activity2 = (MainActivity) view.getContext();
            activity2.setSubPanelVisible(false);
            break;
        case R.id.textView_priceplus:
            view.stepPrice(true); break;
        case R.id.textView_pricemin:
            view.stepPrice(false); break;
        case R.id.textView_stockCode:
            view.toggleStockCodeInput(true);
            break;
        case R.id.button_cancel: //when user cancel stock code
            view.toggleStockCodeInput(false);
            break;
        case R.id.textView_stockNote:
        case R.id.textView_orderBook:
        case R.id.textView_summary:
            view.scrollToTab(v.getId());
            break;
        case R.id.button_conExe:
            {
                // Reads the fields stored by buildOrderRequest, so that call must have run first;
                // the outcome comes back as a TRADE broadcast.
                int[] params = {orderRequest.sideCode, orderRequest.validityCode, orderRequest.price, orderRequest.volume};
                String[] params2 = {orderRequest.account, orderRequest.stockCode, orderRequest.settlementCode};
                ServiceRequests.trade(view.getContext(), params2, params);
                view.resetForm();
                pendingOrder = null;
            }
        // Reached from the cancel button and also from the confirm case above, which has no break,
        // so the confirmation is hidden after sending.
        case R.id.button_conCan:
            view.hideConfirmation();
            break;
        case R.id.textView_all:
            if(view.isSellMode()){
                // Here stockCode holds the lot size. It stays 100 when the lookup in StockData
                // throws a null or index error, which is only logged.
                int stockCode = 100;
                try{
                    int index = StockData.stockCodes.indexOf(view.getStockCode());
                    stockCode = StockData.stockScores.get(index).getLotSize();
                }catch(NullPointerException npe){
                    FormatUtil.logError("BuySell", npe.getMessage());
                } catch(IndexOutOfBoundsException iobe){
                    FormatUtil.logError("BuySell", iobe.getMessage());
                }
                // The sell-all volume is the limit in whole lots, so 2,550 with a lot size of 100
                // gives 25. Without limits it is 0.
                double sellLimitLots = pendingOrder != null ? 
                        (pendingOrder.getLimit() > 0 ? Math.floor(pendingOrder.getLimit()/stockCode) : 0)
                        : 0;
                view.setVolume(sellLimitLots);
            }
            else
                view.setVolume(maxCashLots);
            break;
        case R.id.button_pinOk:
            // A PIN request is needed when no account is chosen yet, when the list selection is a
            // different object from the current account, or when the PIN field is empty. Otherwise
            // the PIN layout is just closed.
            if(selectedAccount2 == null || selectedAccount2 != view.getSelectedAccount() //if selected account changed from last selection 
                    || view.getAccountPin().length() == 0){
                OrderListType orderType = view.isSellMode() ? OrderListType.SELL : OrderListType.BUY;
                MainActivity mainActivity = (MainActivity) view.getContext();
                // If the activity header for this order type already shows the chosen account
                // number, the account is selected locally and no PIN is sent.
                String accountId = mainActivity.getHeaderText(orderType);
                if(accountId == null || !accountId.equals(view.getSelectedAccount().getAccountNumber()))
                    ServiceRequests.requestPin(view.getContext(), view.getSelectedAccount().getAccountNumber(), view.getAccountPin(), orderType);
                else
                    selectAccount(accountId);
            }
            else{
                view.togglePinLayout(false);
            }
            break;
        case R.id.button_pinCancel:
            view.togglePinLayout(false);
            break;
        case R.id.textView_tradingAccount:
            view.toggleAccountList(false);
            break;
        case R.id.textView_accountId:
            view.togglePinLayout(!view.isPinLayoutVisible());
            break;
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The parameter named view shadows the field, so the fragment is reached as this.view.
        switch(parent.getId()){
        case R.id.listView_buySellStock:
            // Stock list items are Holding objects, and only their code is passed on.
            Holding stock = (Holding) parent.getItemAtPosition(position);
            this.view.selectStock(stock.getCode());
            break;
        case R.id.listView_accountList:
            // Stays disabled until a CHECK_ACCOUNT or PIN broadcast is handled, when
            // handleAuthResponse re-enables it. The position indexes StockData.accounts, so the list
            // must be in that order.
            this.view.setAccountListEnabled(false);
            //update view
            Account selectedAccount = StockData.accounts.get(position);
            this.view.showSelectedAccount(selectedAccount);
            OrderListType orderType = this.view.isSellMode() ? OrderListType.SELL : OrderListType.BUY;
            // The check is sent for the account the view now shows, tagged with the side of the
            // current mode.
            ServiceRequests.checkAccount(this.view.getContext(), this.view.getSelectedAccount().getAccountNumber(), orderType);
            break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int before,
            int count) {
        
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every edit to a watched field recomputes the summary.
        updateSummary();
    }

    @Override
    public void afterTextChanged(Editable s) {
        
    }
    
    /**
     * Handles a TRADE reply: CONTENT holds the result text, MESSAGE an optional detail and INTEGER
     * a side code.
     */
    private void handleTradeResult(Intent popupIntent){
        String returnedMessage = popupIntent.getStringExtra(MessageField.CONTENT.toString());
        String optionalMessage = null;
        if(popupIntent.hasExtra(MessageField.MESSAGE.toString()))
            optionalMessage = popupIntent.getStringExtra(MessageField.MESSAGE.toString());
        int messageHash = popupIntent.getIntExtra(MessageField.INTEGER.toString(), -1);
        // A reply is shown only when its INTEGER extra equals the current side code; a missing
        // extra reads as -1 and is skipped.
        if(messageHash != -1 && messageHash == view.getSideCode()){
            if(returnedMessage.equals(""))
                view.showAlert("Trading App", "Unknown Error!\nPlease Check Order List Before Retrying!");
            else{
                if(FormatUtil.isNumeric(returnedMessage)){
                    // For numeric results, 0 means sent. Other codes become text through
                    // MenuHelper, which uses getRejectMessage when isSyariah() is true and
                    // getOrderErrorMessage otherwise.
                    int tradeResult = Integer.parseInt(returnedMessage);
                    if(tradeResult == 0){
                        pendingOrder = new Position();
                        view.showAlert("Success", "Order Sent\nPlease Check Order List!");
                    }
                    else if(!selectedAccount2.isSyariah()){                    
                        String errMessage = MenuHelper.getOrderErrorMessage(tradeResult, optionalMessage);
                        view.showAlert("Trading App", errMessage);
                    }
                    else{
                        String errMessage = MenuHelper.getRejectMessage(tradeResult, optionalMessage);
                        view.showAlert("Trading App", errMessage);
                    }
                }
                else if(!StockData.secondaryMode.isActive())
                    view.showAlert("Trading Error", returnedMessage + "\nPlease Check Order List Before Retrying!");
                else if(returnedMessage.equalsIgnoreCase("SUCCESS")){
                    // A text reply counts as success only when secondary mode is active and the
                    // text is SUCCESS in any letter case. Without that mode, every text reply is
                    // shown as a trading error. On success, pendingOrder becomes a fresh Position,
                    // so earlier limits are not reused.
                    pendingOrder = new Position();
                    view.showAlert("Success", "Order Sent\nPlease Check Order List!");
                }
                else{
                    view.showAlert("Trading App", returnedMessage);
                }
            }
        }
    }
    
    private BroadcastReceiver orderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Object messageTypeObj = intent.getExtras().get(MessageField.HEADER.toString());
            // Only intents whose HEADER extra is an EventType are handled; other values, and
            // events not listed below, are ignored.
            if(messageTypeObj != null && messageTypeObj instanceof EventType){
                EventType messageType = (EventType) messageTypeObj;
                switch(messageType){
                case CHECK_ACCOUNT:
                case PIN:
                    String[] parameters = intent.getStringArrayExtra(MessageField.CONTENT.toString());
                    // CHECK_ACCOUNT and PIN replies share one handler; checkOnly changes only how
                    // a rejection is reported.
                    boolean checkOnly = messageType == EventType.CHECK_ACCOUNT;
                    handleAuthResponse(parameters, checkOnly);
                    break;
                case TRADE:
                    handleTradeResult(intent); break;
                case TRADING_LIMIT:
                    handleTradingLimit(intent); break;
                case ORDER_BOOK:
                    handleOrderBook(intent); break;
                }
            }
        }
    };
    
    /**
     * Null until an account has been selected.
     */
    public Account getAccount(){
        return selectedAccount2;
    }
    
    /**
     * content holds the server answer: empty means the session expired, a "true" prefix means
     * accepted, and anything else is a rejection.
     */
    private void handlePinResponse(String accountNumber, String content, boolean checkOnly){
        if(content.length() == 0){
            view.showAlert("Error", "Session Expired, Please Re-Login");
            selectedAccount2 = null;
        }
        else if(content.startsWith("true")){
            selectAccount(accountNumber); 
        }
        else{ //false PIN
            // A failed check only reopens the account list. A failed PIN entry shows an alert, and
            // because every "ERR:" is removed, "ERR:Account locked" would show "Account locked".
            if(checkOnly) view.toggleAccountList(true);
            else{
                String message = "Invalid PIN";
                if(content.startsWith("ERR:")){
                    message = content.replace("ERR:","");
                }
                view.showAlert("Error", message);
            }
        }
    }
    
    /**
     * CONTENT is expected as account, stock, buy limit and sell limit; any other shape is ignored.
     */
    private void handleTradingLimit(Intent popupIntent){
        String[] params = popupIntent.getStringArrayExtra(MessageField.CONTENT.toString());
        if(params != null && params.length == 4){
            // Replies for another account or stock, such as one requested before the stock was
            // changed, are dropped. An account must be selected at this point.
            if(!params[1].equals(view.getStockCode()) || !params[0].equals(selectedAccount2.getAccountNumber()))
                return; //ignore it
            // Errors are only logged, and parsing still runs on that text.
            if(params[2].contains("ERR:"))
                FormatUtil.logError("BuySellController", "Buy Limit Error! " + params[2].replace("ERR:",""));
            if(params[3].contains("ERR:"))
                FormatUtil.logError("BuySellController", "Sell Limit Error! " + params[3].replace("ERR:",""));
            
            // Building a fresh Position each time keeps limits from an earlier stock or account
            // out. Fields whose part fails to parse keep the new object's defaults.
            pendingOrder = new Position(); //empty trading limit
            // The buy part supplies balance, margin and the buy fee rate (pnl); the sell part
            // supplies the sell limit and the sell fee rate (cost).
            Position tradeLimit = ApiParser.parseChartPoint(params[2]);
            Position sellLimit = ApiParser.parseChartPoint(params[3]);
            if(tradeLimit != null){
                pendingOrder.setBalance(tradeLimit.getBalance());
                pendingOrder.setMargin(tradeLimit.getMargin());
                pendingOrder.setPnl(tradeLimit.getPnl());
            }
            if(sellLimit != null){
                pendingOrder.setLimit(sellLimit.getLimit());
                pendingOrder.setCost(sellLimit.getCost());
            }
            updateSummary();
        }
    }
    
    /**
     * Matches by account number in StockData.accounts. With no stock code yet, the limit request
     * waits for submitOrder.
     */
    private void selectAccount(String accountNumber){
        // The PIN layout closes even when no account number matches.
        view.togglePinLayout(false);
        for(int i=0;i<StockData.accounts.size();i++){
            Account account = StockData.accounts.get(i);
            if(account.getAccountNumber().equals(accountNumber)){
                selectedAccount2 = account;
                // Each match also refreshes the account info and the summary after the limit
                // request.
                if(view.getStockCode().length() > 0){
                    String[] params = {selectedAccount2.getAccountNumber(), view.getStockCode()};
                    ServiceRequests.requestTradingLimit(view.getContext(), params);
                }
                view.setAccountInfo(account);
                updateSummary();
            }
        }
    }
    
    /**
     * parameters is expected as account number, OrderListType name and content; anything else goes
     * straight to re-enabling the list.
     */
    private void handleAuthResponse(String[] parameters, boolean checkOnly){
        if(parameters != null && parameters.length == 3){
            OrderListType orderType = OrderListType.valueOf(parameters[1]);
            // "clear" drops the account, the shown account id, the form and the limits, whichever
            // side sent it.
            if(parameters[2].equals("clear")){
                selectedAccount2 = null;
                view.clearAccountId();
                view.resetForm();
                pendingOrder = null;
            }
            else if(!view.isSellMode() && orderType == OrderListType.BUY)
                handlePinResponse(parameters[0], parameters[2], checkOnly);
            else if(view.isSellMode() && orderType == OrderListType.SELL)
                handlePinResponse(parameters[0], parameters[2], checkOnly);
            else if(parameters[2].startsWith("true") && selectedAccount2 == null && StockData.accounts.size() == 1){
                //this will be triggered when only 1 registered account for opposite buy/sell tab
                selectAccount(parameters[0]);
            }
        }
        // Runs for every reply, valid or not, undoing the disable made when an account was picked.
        view.setAccountListEnabled(true);
    }
    
    /**
     * Restores the texts set in initSummaryRows.
     */
    public void resetSummary(){
        summaryRows.get(0).setCode(defaultMaxText);
        summaryRows.get(1).setCode("0");
        summaryRows.get(2).setCode("0");
        summaryRows.get(3).setCode("0");
        view.refreshSummaryList();
    }
    
    /**
     * BOOLEAN carries two flags that are compared with the sell mode; the record itself comes as
     * bytes in CONTENT.
     */
    private void handleOrderBook(Intent popupIntent){
        boolean[] params = popupIntent.getBooleanArrayExtra(MessageField.BOOLEAN.toString());
        if(params != null && params.length == 2){
            // A message is skipped when flag 1 differs from the sell mode while flag 0 equals it.
            // In buy mode, for example, the flags false, true are dropped.
            if(params[1] != view.isSellMode() && params[0] == view.isSellMode()){ //ignore irrelevant message
                return;
            }
            Trade receivedTrade = PacketDecoder.parseTypedRecord(popupIntent.getByteArrayExtra(MessageField.CONTENT.toString()));
            try{
                // Records for "-R" stocks are matched as TN; others are matched as RG or TN
                // following the settlement choice.
                ReportCategory category = view.getStockCode().endsWith("-R") ? ReportCategory.TN : 
                (view.getSettlementCode().equals("RG") ? ReportCategory.RG : ReportCategory.TN);
                if(receivedTrade != null && receivedTrade.getMarket().equals(view.getStockCode()) && receivedTrade.getKind() == category){
                    // A record must be for the current stock and category. "OO" records go to the
                    // open-order list and the rest to the trade list. Any exception in this block
                    // is swallowed and the book is left as it was.
                    if(receivedTrade.getSymbol().equals("OO"))
                        mergeOrder(openOrders, receivedTrade);
                    else
                        mergeOrder(tradeOrders, receivedTrade);
                    view.refreshOrderBook();
                }
            } catch (Exception e){}
        }
    }
    
    /**
     * Entries are keyed by getOpenInterest.
     */
    private void mergeOrder(List<Trade> tradeList, Trade newTrade){
        boolean isMerged = false;
        for(int i=0;i<tradeList.size();i++){
            Trade trade = tradeList.get(i);
            // Only the first matching entry is touched. It is removed when the new record has zero
            // lot size or zero total volume, and otherwise updated in place.
            if(trade.getOpenInterest() == newTrade.getOpenInterest()){
                if(newTrade.getLotSize() == 0 || newTrade.getTotalVolume() == 0)
                    tradeList.remove(i);
                else
                    trade.update(newTrade);
                isMerged = true;
                break;
            }
        }
        // A record with a new key is added only with a non-zero total volume, so a zero-volume
        // record for an unknown entry is dropped.
        if(newTrade.getTotalVolume()!= 0 && !isMerged)
            tradeList.add(newTrade);
    }
    
    /**
     * Clears in place so that the lists the view holds stay the same objects.
     */
    public void clearOrders(){
        tradeOrders.clear();
        openOrders.clear();
    }
}
