/*
 * Keeps a stock summary view in step with the summary feed for the selected stock. The constructor
 * subscribes to the feed and starts a worker thread, then binds the stock and registers a local
 * broadcast receiver. The receiver only raises a volatile flag on SUMMARY messages. Every 500 ms
 * the worker clears that flag and posts one refreshQuoteList to the UI thread, so a burst of
 * messages causes at most one refresh per tick. On a stock change the subscription moves to the
 * new code, and stop undoes the thread, the subscription and the receiver.
 */
package app.stock.detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.StockData;
import app.keyindicator.StockSummaryFragment;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.connection.ServiceRequests;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SummaryPresenter implements View.OnClickListener {
    private StockSummaryFragment view;
    /**
     * Holds the code that is currently subscribed; it is "" until startSummaryThread sets it.
     */
    private String currentStock = "";
    private Thread updateThread;
    /**
     * Cleared by stop so the worker loop ends.
     */
    private boolean running;
    /**
     * Written by the receiver on the main thread and read and cleared by the worker thread.
     */
    private volatile boolean summaryRequested;
    private SharedPreferences prefs;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            Object header = bundle.get(FeedConfig.MessageField.HEADER.toString());

            if (header != null && header instanceof FeedConfig.EventType) {
                FeedConfig.EventType type = (FeedConfig.EventType) header;
                switch (type) {
                    case SUMMARY:
                        // Only marks that a refresh is due, and the worker performs it on its next
                        // tick.
                        summaryRequested = true;
                        break;
                    case CHANGE_STOCK:
                        // Does nothing when the code is unchanged. Otherwise the old code is
                        // unsubscribed before currentStock is updated and the new code is
                        // subscribed; for example, moving from AAAA to BBBB sends false for AAAA
                        // and then true for BBBB.
                        if (!currentStock.equals(StockData.selectedStock.getSecurityCode())) {
                            ServiceRequests
                                    .setStockSummary(view.getActivity(), false, currentStock,
                                                     FeedConfig.MenuItemType.STOCK_SUMMARY);
                            currentStock = StockData.selectedStock.getSecurityCode();
                            ServiceRequests
                                    .setStockSummary(view.getActivity(), true, currentStock,
                                                     FeedConfig.MenuItemType.STOCK_SUMMARY);
                            view.resetAndRefresh();
                            view.bindStock(StockData.selectedStock);
                        }
                        break;
                    case SINGLE_STOCK_QUOTE:
                        view.bindStock(StockData.selectedStock);
                        break;
                }
            }
        }
    };

    public SummaryPresenter(StockSummaryFragment v) {
        this.view = v;
        this.running = true;
        this.summaryRequested = false;
        // startSummaryThread reads StockData.selectedStock right away, so a stock must already be selected
        // when this presenter is built.
        startSummaryThread();
        this.view.bindStock(StockData.selectedStock);

        // Loaded after the thread starts; saveSummary and loadSummary depend on it.
        prefs = PreferenceManager.getDefaultSharedPreferences(view.getActivity());

        // Listens for two actions under the shared broadcast category.
        IntentFilter filterSummary = new IntentFilter("id.co.belviria.postmaterial.action_stock");
        filterSummary.addAction("id.co.belviria.postmaterial.action_complete_book");
        filterSummary.addCategory("id.co.belviria.postmaterial.category_broadcast");
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this.view.getActivity());
        broadcastManager.registerReceiver(receiver, filterSummary);
    }

    @Override
    public void onClick(View v) {
        // The seven quote cells map to indices 0 to 6 and the code header to -1. The setting icon
        // opens the panel and the cover view closes it.
        switch (v.getId()) {
            case R.id.textView_quote1:
                view.updateSelectedQuote(0);
                break;
            case R.id.textView_quote2:
                view.updateSelectedQuote(1);
                break;
            case R.id.textView_quote3:
                view.updateSelectedQuote(2);
                break;
            case R.id.textView_quote4:
                view.updateSelectedQuote(3);
                break;
            case R.id.textView_quote5:
                view.updateSelectedQuote(4);
                break;
            case R.id.textView_quote6:
                view.updateSelectedQuote(5);
                break;
            case R.id.textView_quote7:
                view.updateSelectedQuote(6);
                break;
            case R.id.textView_quoteCode:
                view.updateSelectedQuote(-1);
                break;
            case R.id.imageView_tabSetting:
                view.toggleSettingPanel(true);
                break;
            case R.id.view_cover:
                view.toggleSettingPanel(false);
                break;
        }
    }

    // Subscribes to the summary feed and refreshes the quote list at most every 500 ms
    private void startSummaryThread() {
        // Prevents a second worker and a second subscription while one is still alive.
        if (this.updateThread == null || !this.updateThread.isAlive()) {
            currentStock = StockData.selectedStock.getSecurityCode();
            ServiceRequests
                    .setStockSummary(view.getActivity(), true, currentStock,
                                     FeedConfig.MenuItemType.STOCK_SUMMARY);
            this.updateThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (running) {
                        try {
                            // Sleeps before checking the flag, so the first refresh comes at least
                            // 500 ms after start.
                            Thread.sleep(500);
                            if (summaryRequested) {
                                summaryRequested = false;
                                // The view is changed only on the UI thread.
                                view.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.refreshQuoteList();
                                    }
                                });
                            }
                        } catch (InterruptedException e) {
                            Log.e("Summary Update", "Thread Interrupted");
                            // An interrupt from stop usually lands during the sleep, and breaking
                            // here ends the worker at once instead of waiting for the next check
                            // of running.
                            break;
                        }
                    }
                    Log.e("Summary Update", "Summary Update Ended");
                }
            });
            this.updateThread.start();
        }
    }

    /**
     * Ends the worker, drops the summary subscription for the currently subscribed stock and
     * unregisters the receiver.
     */
    public void stop() {
        this.running = false;
        // Wakes the worker from its sleep so it exits without finishing the current 500 ms wait.
        this.updateThread.interrupt();
        ServiceRequests
                .setStockSummary(view.getActivity(), false, currentStock,
                                 FeedConfig.MenuItemType.STOCK_SUMMARY);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this.view.getActivity());
        broadcastManager.unregisterReceiver(receiver);
    }

    /**
     * Writes each item followed by ':', so ["A","B"] is stored as "A:B:". The write is applied in
     * the background.
     */
    public void saveSummary(List<String> items) {
        StringBuilder itemBuilder = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            itemBuilder.append(items.get(i));
            itemBuilder.append(":");
        }
        prefs.edit().putString(FeedConfig.ScreenField.STOCK_SUMMARY_FIELD.toString(), itemBuilder.toString()).apply();
    }

    public List<String> loadSummary() {
        List<String> items = new ArrayList<String>();
        // Landscape has room for seven default fields and portrait for four.
        String defaultValue = FormatUtil.isLandscape() ? "D.BFreq:D.BVal:D.SFreq:D.SVal:F.BVal:F.SVal:F.SVol"
                                                       : "D.BVal:D.SVal:F.BVal:F.SVal";
        String value = prefs.getString(FeedConfig.ScreenField.STOCK_SUMMARY_FIELD.toString(), defaultValue);
        // "".split(":") would give one empty item, so an empty stored value yields an empty list
        // instead. A trailing ':' leaves no empty last item, because split drops trailing empty
        // strings.
        if (!value.equals("")) {
            Collections.addAll(items, value.split(":"));
        }
        return items;
    }

}
