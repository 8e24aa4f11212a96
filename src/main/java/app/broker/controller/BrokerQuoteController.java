/*
 * Drives a broker-quote board. It registers for market broadcasts, sets a flag when a broker-quote
 * event arrives, and lets a background thread reload the board at most once per second. Taps on
 * the board's headers toggle the settings panel, switch the active market tab or select a quote
 * column. The chosen quote fields are kept in shared preferences as one colon-separated string.
 * destroy stops the thread, cancels the broker-quote feed and unregisters the receiver.
 */
package app.broker.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.StockData;
import app.fragment.BoardFragment;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.connection.ServiceRequests;

import java.util.ArrayList;
import java.util.List;

public class BrokerQuoteController implements View.OnClickListener {
    private BoardFragment view;
    /**
     * Volatile because destroy and the receiver write these flags on the main thread, while the
     * update thread reads them. quoteChanged starts false as a field default.
     */
    private volatile boolean running, quoteChanged;
    private Thread updateThread;
    private SharedPreferences preferences;

    public BrokerQuoteController(BoardFragment view){
        this.view = view;
        running = true;

        // The thread only polls quoteChanged, so starting it before the receiver is registered
        // loses no events.
        startUpdateThread();

        preferences = PreferenceManager.getDefaultSharedPreferences(this.view.getActivity());

        //Register the receiver to receive updates from service
        IntentFilter filter = new IntentFilter("id.co.belviria.postmaterial.action_market");
        filter.addCategory("id.co.belviria.postmaterial.category_broadcast");
        LocalBroadcastManager.getInstance(this.view.getActivity()).registerReceiver(receiver, filter);
    }

    @Override
    public void onClick(View view_clicked) {
        switch (view_clicked.getId()) {
            case R.id.imageView_tabSetting:
                view.toggleSettingPanel(true);
                break;

            case R.id.view_cover:
                view.toggleSettingPanel(false);
                break;

            //change main tab
            case R.id.textView_tabAll:
            // The four tab views share one branch and pass their own view id, so setActiveTab
            // receives the id of whichever tab was tapped.
            case R.id.textView_tabRG:
            case R.id.textView_tabNG:
            case R.id.textView_tabTN:
                view.setActiveTab(view_clicked.getId());
                break;

            //change quote row
            case R.id.textView_quoteCode:
                // The code header selects -1, and quote1 to quote7 select 0 to 6.
                view.selectQuote(-1);
                break;
            case R.id.textView_quote1:
                view.selectQuote(0);
                break;
            case R.id.textView_quote2:
                view.selectQuote(1);
                break;
            case R.id.textView_quote3:
                view.selectQuote(2);
                break;
            case R.id.textView_quote4:
                view.selectQuote(3);
                break;
            case R.id.textView_quote5:
                view.selectQuote(4);
                break;
            case R.id.textView_quote6:
                view.selectQuote(5);
                break;
            case R.id.textView_quote7:
                view.selectQuote(6);
                break;
        }
    }

    private void startUpdateThread() {
        // A new thread is created only when none is alive, so a repeated call while one runs
        // starts no second poller.
        if (updateThread == null || !updateThread.isAlive()) {
            updateThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    while (running) {
                        try {
                            // The one-second sleep sets the reload rate, so quote events arriving
                            // within one second cause a single reload. An interrupt from destroy
                            // lands here and ends the loop.
                            Thread.sleep(1000);

                            if (quoteChanged) {
                                // Cleared before the reload is posted to the UI thread, so each
                                // tick gives at most one reload and later events are kept.
                                quoteChanged = false;

                                // notify tab broker that new data has come
                                view.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.reloadQuotes();
                                    }
                                });
                            }
                        } catch (InterruptedException ex) {
                            FormatUtil.log("BQuoteController",
                                    "Thread Interrupted");
                            break;
                        }
                    }

                    FormatUtil.log("BQuoteController",
                            "Broker Update Ended");
                }
            });
            updateThread.start();
        }
    }

    /**
     * Fields are joined with a trailing colon, so ["B.Val","T.Val"] is stored as "B.Val:T.Val:"
     * and an empty list is stored as the empty string.
     */
    public void saveQuotes(List<String> fields){
        StringBuilder stringBuilder = new StringBuilder();
        for(int i = 0; i < fields.size(); i++){
            stringBuilder.append(fields.get(i));
            stringBuilder.append(":");
        }
        preferences.edit().putString(
                FeedConfig.ScreenField.BROKER_QUOTE_FIELD.toString(),
                stringBuilder.toString()).apply();
    }

    public List<String> loadQuotes(){
        List<String> fields = new ArrayList<>();
        //do check if we have saved before
        String brokerFields = preferences.getString(
                FeedConfig.ScreenField.BROKER_QUOTE_FIELD.toString(),
                FormatUtil.isLandscape() ? "B.Freq:B.Vol:B.Val:S.Freq:S.Vol:S.Val:T.Val" :
                        "B.Val:S.Val:N.Val:T.Val");

        // A saved empty string gives no fields rather than one empty field. For "B.Val:T.Val:",
        // split drops the trailing empty piece and gives two fields. Before any save, the default
        // has seven fields in landscape and four in portrait.
        if(!brokerFields.equals("")){
            String[] s = brokerFields.split(":");
            for (int i = 0; i < s.length; i++) {
                fields.add(s[i]);
            }
        }

        return fields;
    }

    /**
     * running is cleared before the interrupt, so the loop ends even when its sleep has already
     * returned. StockData.showCharts is reset and the feed cancelled before the receiver is
     * unregistered.
     */
    public void destroy(){
        running = false;
        updateThread.interrupt();
        StockData.showCharts = false;
        ServiceRequests.setBrokerQuote(view.getActivity(), false);
        LocalBroadcastManager.getInstance(view.getActivity()).unregisterReceiver(receiver);
    }

    /**
     * Dispatches only on the header extra; every event type other than BROKER_QUOTE is ignored.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getExtras is read without a null check, so intents reaching this receiver are
            // expected to carry extras.
            Object header = intent.getExtras().get(
                    FeedConfig.MessageField.HEADER.toString());
            if (header != null && header instanceof FeedConfig.EventType) {
                FeedConfig.EventType headerValue = (FeedConfig.EventType) header;

                switch (headerValue){
                    case BROKER_QUOTE:
                        quoteChanged = true;
                        break;
                }
            }
        }
    };
}
