/*
 * Drives a stock quote board: it receives local broadcasts carrying quote, order book and trade
 * book events, keeps three lists that the fragment shares by reference, and asks the fragment to
 * redraw. A background thread checks a changed flag once a second and posts a single stock list
 * refresh to the UI thread, so a burst of quote events costs one redraw. Tapping a stock
 * unsubscribes the previous stock's order and trade books before subscribing to the new one, and
 * incoming book records are kept only when they belong to that selected stock. stop() ends the
 * thread, drops the subscriptions and unregisters the receiver. Column choices persist in default
 * shared preferences as one colon-joined string.
 */
package app.broker.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.common.FormatUtil;
import app.common.FeedConfig.EventType;
import app.common.FeedConfig.MenuItemType;
import app.common.FeedConfig.MessageField;
import app.common.FeedConfig.ReportCategory;
import app.common.FeedConfig.ScreenField;
import app.fragment.BoardFragment2;
import app.model.Position2;
import app.model.PriceRecord;
import app.model.Trade;
import app.model.TradePair;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.activity.MainActivity;
import id.co.belviria.postmaterial.connection.ServiceRequests;
import id.co.belviria.postmaterial.connection.codec.PacketDecoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StockQuoteController implements View.OnClickListener, 
        AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
    
    /**
     * These lists are passed to the fragment by setBooks in the constructor, so they are emptied
     * in place by clearLists and never reassigned; a new list would no longer be the one the
     * fragment draws.
     */
    private List<Trade> regularOrders = new ArrayList<>();
    private List<Trade> openOrders = new ArrayList<>();
    private List<PriceRecord> trades = new ArrayList<>();
            
    private BoardFragment2 view;
    /**
     * Null until a stock is tapped and again after clearSelection; every incoming book record is
     * checked against it before being kept.
     */
    private Position2 selectedQuote;
    private Thread updateThread;

    private SharedPreferences preferences;
    
    /**
     * Both flags are written on the main thread and read by the update thread, hence volatile.
     */
    private volatile boolean running;
    private volatile boolean quoteChanged;

    public StockQuoteController(BoardFragment2 stockQuoteFragment) {
        view = stockQuoteFragment;
        
        running = true;
        quoteChanged = false;
        
        // The thread sleeps a full second before its first check, so the lists are handed to the
        // fragment well before any refresh can run.
        startUpdateThread();
        view.setBooks(regularOrders, openOrders, trades);
        
        preferences = PreferenceManager.getDefaultSharedPreferences(view.getActivity());
        
        IntentFilter filter = new IntentFilter("id.co.belviria.postmaterial.action_market");
        filter.addAction("id.co.belviria.postmaterial.action_complete_book");
        filter.addCategory("id.co.belviria.postmaterial.category_broadcast");
        // LocalBroadcastManager delivers to the receiver on the main thread, so the lists are
        // changed only there.
        LocalBroadcastManager.getInstance(view.getActivity()).registerReceiver(quoteReceiver, filter);
    }
    
    // Refreshes the stock list at most once a second while quotes keep changing
    private void startUpdateThread(){
        // Keeps a second polling thread from starting while one is still alive.
        if(updateThread == null || !updateThread.isAlive()){
            updateThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while(running){
                        try{
                            Thread.sleep(1000);
                            if(quoteChanged){
                                // The flag is cleared before the refresh is posted to the UI
                                // thread, so a change that arrives later triggers another refresh.
                                quoteChanged = false;
                                view.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.refreshStockList();
                                    }
                                });
                            }
                        }
                        catch(InterruptedException ex){
                            FormatUtil.placeholder("SQuoteController", "Thread Interrupted");
                            // The interrupt sent by stop() wakes the sleep; breaking here ends the
                            // loop at once instead of waiting for the next check of running.
                            break;
                        }
                    }
                    FormatUtil.placeholder("SQuoteController", "Stock Update Ended");
                }
            });
            updateThread.start();
        }
    }
    
    @Override
    public void onClick(View v) {
        // The seven quote fields map to indexes 0 to 6 and the code header to -1; the three tab
        // views share one branch and pass their own id to selectTab.
        switch(v.getId()){
            case R.id.view_cover:
                view.setSettingVisible(false);
                break;

            case R.id.button_close:
                view.setOrderBookVisible(false);
                break;

            case R.id.textView_quote1:
                view.highlightQuote(0);
                break;

            case R.id.textView_quote2:
                view.highlightQuote(1);
                break;

            case R.id.textView_quote3:
                view.highlightQuote(2);
                break;

            case R.id.textView_quote4:
                view.highlightQuote(3);
                break;

            case R.id.textView_quote5:
                view.highlightQuote(4);
                break;

            case R.id.textView_quote6:
                view.highlightQuote(5);
                break;

            case R.id.textView_quote7:
                view.highlightQuote(6);
                break;

            case R.id.textView_quoteCode:
                view.highlightQuote(-1);
                break;

            case R.id.textView_tabRG:
            case R.id.textView_tabTN:
            case R.id.textView_tabNG:
                view.selectTab(v.getId());
                break;

            case R.id.imageView_tabSharia:
                view.toggleFilter();
                break;

            case R.id.imageView_tabSetting:
                view.setSettingVisible(true);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        switch(l.getId()){
            case R.id.listView_orderBook:
                // A short tap opens an order for the first side of the row's pair; a long press
                // (onItemLongClick) uses the second side.
                Trade q = ((TradePair) l.getItemAtPosition(position)).getFirst();
                if(q != null)
                    ((MainActivity) view.getActivity()).showTradeOrder(0, q.getMarket(), q.getOpenInterest());
                break;
                
            case R.id.listView_quote:
                // The tapped code is looked up again under the RG category, so the detail and
                // subscriptions use the regular-market record; if the lookup returns null the tap
                // is ignored.
                Position2 s = FormatUtil.findStock(
                        ((Position2) l.getItemAtPosition(position)).getSecurityCode(), ReportCategory.RG);
                
                if(s != null){
                    try{
                        // Re-tapping the stock already selected keeps its lists and subscriptions.
                        // For a new stock, the lists are cleared first so rows from the old stock
                        // are not shown, then the old books are unsubscribed before the new ones
                        // are subscribed.
                        if(!selectedQuote.getSecurityCode().equals(s.getSecurityCode())){
                            clearLists();
                            
                            ServiceRequests.setOrderBook(view.getActivity(), false, selectedQuote.getSecurityCode(), MenuItemType.STOCK_QUOTE);
                            ServiceRequests.setTradeBook(view.getActivity(), false, selectedQuote.getSecurityCode(), MenuItemType.STOCK_QUOTE);
                            ServiceRequests.setOrderBook(view.getActivity(), true, s.getSecurityCode(), MenuItemType.STOCK_QUOTE);
                            ServiceRequests.setTradeBook(view.getActivity(), true, s.getSecurityCode(), MenuItemType.STOCK_QUOTE);

                            view.updateStock(s);
                            selectedQuote = s;
                        }
                    }
                    // No quote selected yet: only subscribe to the new one
                    catch(NullPointerException ex){
                        ServiceRequests.setOrderBook(view.getActivity(), true, s.getSecurityCode(), MenuItemType.STOCK_QUOTE);
                        ServiceRequests.setTradeBook(view.getActivity(), true, s.getSecurityCode(), MenuItemType.STOCK_QUOTE);
                        view.updateStock(s);
                        selectedQuote = s;
                    }

                    // Runs for a new and a repeated selection alike, so tapping the selected stock
                    // again reopens its order book panel.
                    view.refreshOrderBook();
                    view.refreshTradeBook();
                    view.showStockDetail(s);
                    view.setOrderBookVisible(true);
                }
                break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> list, View view, int position, long id) {
        switch(list.getId()){
            case R.id.listView_orderBook:
                Trade q = ((TradePair) list.getItemAtPosition(position)).getSecond();
                if(q != null)
                    ((MainActivity) this.view.getActivity()).showTradeOrder(0, q.getMarket(), q.getOpenInterest());
                break;
                
            case R.id.listView_quote:
                Position2 s = ((Position2) list.getItemAtPosition(position));
                break;
                
            default:
                // Returning false for other lists leaves the long press unconsumed.
                return false;
        }
        
        return true;
    }
    
    private void clearLists(){
        regularOrders.clear();
        openOrders.clear();
        trades.clear();
    }
    
    public void stop(){
        // running is cleared before the interrupt so that the loop cannot continue if the thread
        // is between sleeps; updateThread is set, because the constructor started it.
        running = false;
        updateThread.interrupt();
        clearSelection();
        
        LocalBroadcastManager.getInstance(view.getActivity()).unregisterReceiver(quoteReceiver);
    }
    
    public void clearSelection(){
        // With no selection this only empties the lists and sends no unsubscribe requests.
        if(selectedQuote != null){
            ServiceRequests.setOrderBook(view.getActivity(), false, selectedQuote.getSecurityCode(), MenuItemType.STOCK_QUOTE);
            ServiceRequests.setTradeBook(view.getActivity(), false, selectedQuote.getSecurityCode(), MenuItemType.STOCK_QUOTE);
        }
        selectedQuote = null;
        clearLists();
    }
    
    private void handleOrderBook(Intent extras){
        byte[] contents = extras.getByteArrayExtra(MessageField.CONTENT.toString());
        if(contents != null){
            // A record is kept only if its market equals the selected code and its kind equals the
            // selected security class; symbol "OO" goes to the open orders list and anything else
            // to the regular list. The order book is redrawn only when a record is accepted.
            Trade o = PacketDecoder.parseTypedRecord(contents);

            if(o != null && selectedQuote != null)
                if(o.getMarket().equals(selectedQuote.getSecurityCode()) && o.getKind() == selectedQuote.getSecurityClass()) {
                    if (o.getSymbol().equals("OO"))
                        mergeOrder(openOrders, o);
                    else
                        mergeOrder(regularOrders, o);
                    view.refreshOrderBook();
                }
        }
    }

    // Updates or removes the matching entry, or adds the order if it is new and not empty
    private void mergeOrder(List<Trade> container, Trade order){
        // Entries are matched by open interest. Example: the list holds an entry with open
        // interest 1500; an incoming 1500 with total volume 0 removes it, while one with volume
        // 200 and lot size 4 updates it in place. An incoming 1600 with volume 0 matches nothing
        // and is not added.
        boolean found = false;
        for(int j = 0; j < container.size(); j++){
            Trade b = container.get(j);
            if(b.getOpenInterest() == order.getOpenInterest()){
                if(order.getLotSize() == 0 || order.getTotalVolume() == 0)
                    container.remove(j);
                else
                    b.update(order);
                found = true;
                break;
            }
        }

        if(order.getTotalVolume() != 0 && !found)
            container.add(order);
    }

    private void addTrade(PriceRecord trade){
        boolean found = false;
        // updateIfSameKey lets an existing record absorb the new one and report a match; only the
        // first match is updated, otherwise the trade is appended at the end.
        for(int i = 0; i < trades.size(); i++)
            if(trades.get(i).updateIfSameKey(trade)){
                found = true;
                break;
            }

        if(!found)
            trades.add(trade);
    }
    
    private BroadcastReceiver quoteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts whose header is missing or is not an EventType are ignored.
            Object t = intent.getExtras().get(MessageField.HEADER.toString());
            if(t != null && t instanceof EventType)
                switch((EventType) t){
                    case STOCK_QUOTE:
                        // Setting the flag makes the update thread refresh the stock list within
                        // about a second; only the detail panel of the selected stock is redrawn
                        // right away.
                        quoteChanged = true;

                        String code = intent.getStringExtra(MessageField.CONTENT.toString());
                        if(selectedQuote != null && selectedQuote.getSecurityCode().equals(code))
                            view.showStockDetail(selectedQuote);
                        break;

                    case TRADE_BOOK:
                        PriceRecord tt = PacketDecoder.parseSmallRecord(
                                intent.getByteArrayExtra(MessageField.CONTENT.toString()));
                        
                        // Only regular-market (RG) trades for the selected stock are kept.
                        if (tt != null && 
                            tt.getKind() == ReportCategory.RG &&
                            selectedQuote != null) {
                            if (tt.getName().equals(selectedQuote.getSecurityCode())) {
                                addTrade(tt);
                                view.refreshTradeBook();
                            }
                        }

                        break;

                    case ORDER_BOOK:
                        handleOrderBook(intent);
                        break;
                }
        }
    };
    
    public void saveColumns(List<String> columnNames){
        StringBuilder b = new StringBuilder();
        // Every name is followed by a colon, so ["Last", "Vol"] is saved as "Last:Vol:"; a name
        // that contains a colon would be split apart on load.
        for(int i = 0; i < columnNames.size(); i++){
            b.append(columnNames.get(i));
            b.append(":");
        }
        
        preferences.edit().putString(ScreenField.STOCK_QUOTE_FIELD.toString(), b.toString()).apply();
    }
    
    public List<String> loadColumns(){
        List<String> columns = new ArrayList<>();
        
        // The default has seven columns in landscape and four otherwise.
        String s = preferences.getString(ScreenField.STOCK_QUOTE_FIELD.toString(),
                FormatUtil.isLandscape()? "Last:Chg:Chg (%):Prev:Vol:Val:Freq" : "Last:Chg:Chg (%):Val");
        // split drops the trailing empty piece, so "Last:Vol:" loads as ["Last", "Vol"]; a saved
        // empty list is stored as "" and loads as no columns instead of one blank name.
        if(!s.equals("")) Collections.addAll(columns, s.split(":"));
            
        return columns;
    }
}
