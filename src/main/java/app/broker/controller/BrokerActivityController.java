/*
 * Keeps a broker-activity screen fed from the market feed. It subscribes to the selected broker's
 * activity stream, and when a quote row is tapped it moves the order-book and trade-book
 * subscriptions to that stock. A local broadcast receiver decodes order-book and trade-book
 * packets into three lists that the view was given at construction. It also flags summary events,
 * which a background thread turns into at most one quote reload every 500 ms. destroy must be
 * called to stop that thread, cancel the subscriptions it started and unregister the receiver.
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

import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.StockData;
import app.fragment.SummaryFragment;
import app.model.Position2;
import app.model.PriceRecord;
import app.model.Trade;
import app.model.TradeActivity;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.connection.ServiceRequests;
import id.co.belviria.postmaterial.connection.codec.PacketDecoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BrokerActivityController implements View.OnClickListener, AdapterView.OnItemClickListener {
    private SummaryFragment view;
    private Thread updateThread;
    /**
     * Volatile because destroy clears running and the receiver sets summaryChanged, while the
     * update thread reads both.
     */
    private volatile boolean running, summaryChanged;
    private SharedPreferences preferences;

    //order book variables
    private Position2 broker;
    /**
     * Incoming order records with symbol "OO" go to orderBook and all others to orders, both keyed
     * by open interest; tradeBook holds trade-book records merged through updateIfSameKey.
     */
    private List<Trade> orders = new ArrayList<>();
    private List<Trade> orderBook = new ArrayList<>();
    private List<PriceRecord> tradeBook = new ArrayList<>();

    public BrokerActivityController(SummaryFragment view) {
        this.view = view;
        running = true;
        summaryChanged = false;
        // These three list objects are handed to the view here and afterwards are only cleared,
        // never reassigned, so the view and this class keep referring to the same lists.
        this.view.setBookAdapters(orders, orderBook, tradeBook);

        // The thread only reads flags that the receiver sets, so a summary that arrives after the
        // receiver is registered is still picked up on the next tick.
        startUpdateThread();

        preferences = PreferenceManager.getDefaultSharedPreferences(this.view.getActivity());

        // Both actions are routed to the same receiver, which dispatches on the header extra
        // rather than on the action.
        IntentFilter filter = new IntentFilter("id.co.belviria.postmaterial.action_market");
        filter.addAction("id.co.belviria.postmaterial.action_complete_book");
        filter.addCategory("id.co.belviria.postmaterial.category_broadcast");
        LocalBroadcastManager.getInstance(this.view.getActivity()).registerReceiver(receiver, filter);
    }

    private void startUpdateThread() {
        // A thread is created only when none exists or the previous one has ended, so a second
        // call while it runs does nothing.
        if (updateThread == null || !updateThread.isAlive()) {
            updateThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Subscribes to the activities of the broker held in StockData.selectedBroker
                    // before polling starts; destroy sends the matching unsubscribe for the same
                    // field.
                    ServiceRequests.setBrokerActivities
                            (view.getActivity(), true, StockData.selectedBroker);

                    while (running) {
                        try {
                            // This sleep is what destroy's interrupt breaks, so the loop ends at
                            // once instead of waiting to read running again.
                            Thread.sleep(500);

                            if (summaryChanged) {
                                // Cleared before the reload is posted, so each tick gives at most
                                // one reload and a summary arriving meanwhile waits for the next.
                                summaryChanged = false;

                                // refresh the view on the UI thread when a summary has arrived
                                view.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.reloadQuotes();
                                    }
                                });
                            }
                        } catch (InterruptedException ex) {
                            FormatUtil.log("BActController",
                                    "Thread Interrupted");
                            break;
                        }
                    }

                    FormatUtil.log("BActController",
                            "Summary Update Ended");
                }
            });
            updateThread.start();
        }
    }

    @Override
    public void onClick(View view_clicked) {
        // Each quote header maps to a column index: the code header gives -1, and quote1 to quote7
        // give 0 to 6.
        switch (view_clicked.getId()) {
            case R.id.imageView_tabSetting:
                view.toggleSettingPanel(true);
                break;
            case R.id.view_cover:
                view.toggleSettingPanel(false);
                break;
            case R.id.imageView_tabSharia:
                view.setShariaVisible(!view.isShariaActive());
                break;
            case R.id.button_searchBroker:
                view.setSearchFocused(true);
                break;
            case R.id.button_clear_searchBroker:
                view.setSearchFocused(false);
                break;
            case R.id.button_close:
                view.toggleOrderBook(false);
                break;

            //change quote row
            case R.id.textView_quoteCode:
                view.setQuoteRowCode(-1);
                break;
            case R.id.textView_quote1:
                view.setQuoteRowCode(0);
                break;
            case R.id.textView_quote2:
                view.setQuoteRowCode(1);
                break;
            case R.id.textView_quote3:
                view.setQuoteRowCode(2);
                break;
            case R.id.textView_quote4:
                view.setQuoteRowCode(3);
                break;
            case R.id.textView_quote5:
                view.setQuoteRowCode(4);
                break;
            case R.id.textView_quote6:
                view.setQuoteRowCode(5);
                break;
            case R.id.textView_quote7:
                view.setQuoteRowCode(6);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Only taps on the quote list are handled; any other list using this listener is ignored.
        if (adapterView.getId() == R.id.listView_quote) {
            TradeActivity v = (TradeActivity) adapterView.getItemAtPosition(i);
            // The tapped code is looked up in the RG category. When no stock is found, the
            // subscriptions are left alone and only the order-book panel is opened.
            Position2 s = FormatUtil.findStock(v.getCode(), FeedConfig.ReportCategory.RG);

            if (s != null) {
                try {
                    // Tapping the stock already shown changes no subscription, so only the
                    // notifications and updateBooks below run again.
                    if (!broker.getSecurityCode().equals(s.getSecurityCode())) {
                        // The lists are cleared before the switch, so rows of the previous stock
                        // are not shown beside the new one.
                        clearLists();
                        //unsubscribe old stock
                        ServiceRequests.setOrderBook(this.view.getActivity(), false, broker.getSecurityCode(),
                                FeedConfig.MenuItemType.BROKER_ACTIVITIES);
                        ServiceRequests.setTradeBook(this.view.getActivity(), false, broker.getSecurityCode(),
                                FeedConfig.MenuItemType.BROKER_ACTIVITIES);

                        // New subscriptions are sent only after both old ones are cancelled.
                        // broker is assigned last, after updateBookAdapters has been given the new
                        // stock.
                        ServiceRequests.setOrderBook(this.view.getActivity(), true, s.getSecurityCode(),
                                FeedConfig.MenuItemType.BROKER_ACTIVITIES);
                        ServiceRequests.setTradeBook(this.view.getActivity(), true, s.getSecurityCode(),
                                FeedConfig.MenuItemType.BROKER_ACTIVITIES);
                        this.view.updateBookAdapters(s);
                        broker = s;
                    }
                } catch (NullPointerException e) {
                    ServiceRequests.setOrderBook(this.view.getActivity(), true, s.getSecurityCode(),
                            FeedConfig.MenuItemType.BROKER_ACTIVITIES);
                    ServiceRequests.setTradeBook(this.view.getActivity(), true, s.getSecurityCode(),
                            FeedConfig.MenuItemType.BROKER_ACTIVITIES);
                    this.view.updateBookAdapters(s);
                    broker = s;
                }

                // Runs on every tap that resolves to a stock, including a tap on the current one,
                // so the books are redrawn from whatever the lists hold.
                this.view.notifyOrderBookChanged();
                this.view.notifyTradeBookChanged();
                this.view.updateBooks(s);
            }

            // The panel opens even when the code was not found, and then shows whatever the books
            // last held.
            this.view.toggleOrderBook(true);
        }
    }

    /**
     * Called when switching stocks and from clearBroker, so all three books are always emptied
     * together.
     */
    private void clearLists() {
        orders.clear();
        orderBook.clear();
        tradeBook.clear();
    }

    /**
     * running is cleared before the interrupt, so the loop also ends when its sleep has already
     * returned. updateThread is set by the constructor, and the receiver is unregistered only
     * after every unsubscribe request has been sent.
     */
    public void destroy() {
        running = false;
        updateThread.interrupt();
        clearBroker();
        ServiceRequests.setBrokerActivities(view.getActivity(), false, StockData.selectedBroker);
        LocalBroadcastManager.getInstance(view.getActivity()).unregisterReceiver(receiver);
    }

    /**
     * Cancels both book subscriptions of the selected stock, then forgets the stock and empties
     * the lists. With no stock selected, only the lists are cleared.
     */
    public void clearBroker() {
        if (broker != null) {
            ServiceRequests.setOrderBook(this.view.getActivity(), false, broker.getSecurityCode(),
                    FeedConfig.MenuItemType.BROKER_ACTIVITIES);
            ServiceRequests.setTradeBook(this.view.getActivity(), false, broker.getSecurityCode(),
                    FeedConfig.MenuItemType.BROKER_ACTIVITIES);
        }

        broker = null;
        clearLists();
    }

    //saving and loading preferences
    public void saveBrokerActivities(List<String> fields) {
        // Each field is followed by a colon, so ["D.BVal","F.SVal"] is stored as "D.BVal:F.SVal:"
        // and an empty list is stored as the empty string.
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < fields.size(); i++) {
            stringBuilder.append(fields.get(i));
            stringBuilder.append(":");
        }

        preferences.edit().putString(FeedConfig.ScreenField.BROKER_ACTIVITIES_FIELD.toString(),
                stringBuilder.toString()).apply();
    }

    /**
     * Stores the code and at once subscribes to that broker's activities, so the new broker's data
     * starts without recreating the controller.
     */
    public void saveBrokerCode(String code) {
        preferences.edit().putString(FeedConfig.ScreenField.BROKER_CODE.toString(),
                code).apply();
        ServiceRequests.setBrokerActivities( view.getActivity(), true, code);
    }

    public List<String> loadBrokerActivities() {
        List<String> fields = new ArrayList<>();

        // Until something is saved, the default depends on orientation: seven fields in landscape
        // and four in portrait.
        String brokerActivities = preferences.getString
                (FeedConfig.ScreenField.BROKER_ACTIVITIES_FIELD.toString(),
                        FormatUtil.isLandscape() ? "D.BFreq:D.BVal:D.SFreq:D.SVal:F.BVal:F.SVal:F.SVol" :
                                "D.BVal:D.SVal:F.BVal:F.SVal");

        // A saved empty string yields an empty list; without this check, split would return one
        // empty field. For "D.BVal:F.SVal:", split drops the trailing empty piece and gives two
        // fields.
        if (!brokerActivities.equals("")) {
            Collections.addAll(fields, brokerActivities.split(":"));
        }

        return fields;
    }

    /**
     * Intents without content, and records that fail to decode, are dropped. The view is notified
     * after every record that matches the selected stock, whether or not updateOrders changed the
     * list.
     */
    private void handleOrderBook(Intent intent) {
        byte[] data = intent.getByteArrayExtra(
                FeedConfig.MessageField.CONTENT.toString());

        if (data != null) {
            Trade od = PacketDecoder.parseTypedRecord(data);
            //update the books only for the selected stock
            if (od != null && broker != null &&
                    od.getMarket().equals(broker.getSecurityCode()) &&
                    od.getKind() == broker.getSecurityClass()) {
                if (od.getSymbol().equals("OO")) {
                    updateOrders(orderBook, od);
                } else {
                    updateOrders(orders, od);
                }
                view.notifyOrderBookChanged();
            }
        }
    }

    /**
     * Entries are keyed by getOpenInterest. The first entry with the same key is removed when the
     * incoming lot size or total volume is 0, and updated in place otherwise. Example: with key 5
     * held, an update for key 5 with volume 0 removes it. An update for key 7 with volume 300 is
     * appended, and one for key 7 with volume 0 that is not held is ignored.
     */
    private void updateOrders(List<Trade> list, Trade inDetail) {
        //flag if entry already exist
        boolean exist = false;

        for (int i = 0; i < list.size(); i++) {

            Trade data = list.get(i);

            //update the matching entry
            if (data.getOpenInterest() == inDetail.getOpenInterest()) {
                //if live data is 0
                if (inDetail.getLotSize() == 0 ||
                        inDetail.getTotalVolume() == 0) {
                    // Removal inside the loop happens only right before break, so the shifted
                    // indices are never visited.
                    list.remove(i);
                } else {
                    data.update(inDetail);
                }
                exist = true;
                break;
            }
        }

        //entry doesn't exist in the list but exist in live data
        if (inDetail.getTotalVolume() != 0 && !exist) {
            list.add(inDetail);
        }
    }

    /**
     * updateIfSameKey both tests and merges. The first record that accepts the data stops the
     * scan, and data that no record accepts is appended at the end.
     */
    private void addTradeEntry(PriceRecord newData) {
        boolean hasBeenSet = false;
        for (int i = 0; i < tradeBook.size(); i++) {
            if (tradeBook.get(i).updateIfSameKey(newData)) {
                hasBeenSet = true;
                break;
            }
        }

        if (!hasBeenSet) {
            tradeBook.add(newData);
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getExtras is read without a null check, so every intent reaching this receiver is
            // expected to carry extras. A header that is not an EventType makes the intent
            // ignored.
            Object header = intent.getExtras().get(
                    FeedConfig.MessageField.HEADER.toString());
            // LocalBroadcastManager delivers to this receiver on the main thread, so the list
            // edits made here do not overlap with those in onItemClick.
            if (header != null && header instanceof FeedConfig.EventType) {
                PriceRecord tradeBook;
                FeedConfig.EventType headerValue = (FeedConfig.EventType) header;

                switch (headerValue){
                    case ORDER_BOOK:
                        handleOrderBook(intent);
                        break;
                    case TRADE_BOOK:
                        byte[] data = intent.getByteArrayExtra(
                                FeedConfig.MessageField.CONTENT.toString());
                        // Trade-book records are kept only when they are of the RG kind and carry
                        // the selected stock's code; other stocks' trades on the same stream are
                        // dropped.
                        tradeBook = PacketDecoder.parseSmallRecord(data);
                        if(tradeBook != null && tradeBook.getKind() == FeedConfig.ReportCategory.RG
                                && broker != null && tradeBook.getName()
                                .equals(broker.getSecurityCode())){
                            addTradeEntry(tradeBook);
                            view.notifyTradeBookChanged();
                        }
                        break;
                    case SUMMARY:
                        // Only a flag is set here, so any number of summaries arriving within one
                        // 500 ms tick cause a single reload.
                        summaryChanged = true;
                        break;
                    case SINGLE_STOCK_QUOTE:
                        // This event carries the stock code as a string rather than bytes, and the
                        // books are redrawn only when it names the selected stock.
                        String code = intent.getStringExtra(FeedConfig.MessageField.CONTENT.toString());

                        if(broker != null && broker.getSecurityCode().equals(code)) {
                            view.updateBooks(broker);
                        }
                        break;
                }
            }
        }
    };
}
