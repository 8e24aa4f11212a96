/*
 * Shows a live running-trade tape in a fixed ring of rows. Each RUNNING_TRADE broadcast is decoded
 * into a Snapshot, filtered to the sharia code list when that tab is active, colored by its place
 * in the cycle and written into the next row. Rows are stored in runningTrades, which grows to
 * StockData.pageSize entries and is then reused in place through copyFrom. The first trade that
 * arrives while the list has a height also resizes pageSize to fit that height. The constructor
 * subscribes to the feed, and destroy unsubscribes only in portrait.
 */
package app.broker.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.StockData;
import app.fragment.RunningTradeFragment;
import app.model.Snapshot;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.connection.ServiceRequests;
import id.co.belviria.postmaterial.connection.codec.PacketDecoder;

import java.util.ArrayList;
import java.util.List;

public class RunningTradeController implements View.OnClickListener {
    private RunningTradeFragment view;
    private BroadcastReceiver receiver;
    /**
     * Starts at -1 so that, after the increment in handleRunningTrade, the first trade lands in
     * row 0.
     */
    private int currentIndex = -1;
    /**
     * Set once pageSize has been recomputed from the list height, so that calculation happens at
     * most once per controller.
     */
    private boolean rowHeightSet = false;
    private List<Snapshot> runningTrades = new ArrayList<>();

    public RunningTradeController(RunningTradeFragment view){
        this.view = view;

        IntentFilter filter = new IntentFilter("id.co.belviria.postmaterial.action_market");
        filter.addCategory("id.co.belviria.postmaterial.category_broadcast");

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Object header = intent.getExtras().get(
                        FeedConfig.MessageField.HEADER.toString());
                if (header != null && header instanceof FeedConfig.EventType) {
                    FeedConfig.EventType headerValue = (FeedConfig.EventType) header;

                    switch (headerValue){
                        case RUNNING_TRADE:
                            handleRunningTrade(intent);
                            break;
                    }
                }
            }
        };

        LocalBroadcastManager.getInstance(this.view.getActivity()).registerReceiver(receiver, filter);

        if(!runningTrades.isEmpty()){
            for(int i=0; i<runningTrades.size(); i++) {
                this.view.updateTradeView(i);
            }
        }

        // The subscription request is posted to the UI thread and runs after the receiver above
        // has been registered.
        view.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ServiceRequests.setRunningTrade(view.getActivity(), true);
            }
        });
    }

    public void destroy(){
        // In landscape the running-trade subscription stays active and only the receiver is
        // removed.
        if(!FormatUtil.isLandscape()) {
            ServiceRequests.setRunningTrade(view.getActivity(), false);
        }
        LocalBroadcastManager.getInstance(view.getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void onClick(View view_clicked) {
        if(view_clicked.getId() == R.id.imageView_tabSharia){
            view.setShariaVisible(!view.isShariaTabActive());
        }
    }

    private void handleRunningTrade(Intent intent){
        byte[] data = intent.getByteArrayExtra(
                FeedConfig.MessageField.CONTENT.toString());

        if(data != null) {
            // If dr is null, the first call on it below throws, and the catch logs the error and
            // skips this trade.
            Snapshot dr = PacketDecoder.parseDetailRecord(data);
            try{
                //process every trade, or only listed codes while the sharia tab is active
                if(!view.isShariaTabActive() ||
                        (view.isShariaTabActive() && StockData
                                .shariaCodes.contains(dr.getName()))){

                    //go to the next row
                    currentIndex++;

                    //rewind to first row
                    if (currentIndex >= StockData.pageSize * 2) {
                        // The index runs over twice the page size, so each row is written once per
                        // half-cycle. With pageSize 10, indices 0–9 and 10–19 both map to rows 0–9
                        // through the modulo below.
                        currentIndex = 0;
                    }

                    //change row background color
                    if (currentIndex < StockData.pageSize) {
                        //first half
                        dr.setRank(ContextCompat.getColor(view.getActivity(), R.color.old_post_yellow));
                    } else if (currentIndex < StockData.pageSize * 2) {
                        //jump at middle of list
                        dr.setRank(ContextCompat.getColor(view.getActivity(), R.color.old_post_aqua));
                    }

                    // Until pageSize entries exist, each trade is appended. After that, the
                    // Snapshot already in that row is overwritten with copyFrom, so the list
                    // objects are reused.
                    if (runningTrades.size() >= StockData.pageSize) {
                        runningTrades.get(currentIndex % StockData.pageSize).copyFrom(dr);
                    } else {
                        runningTrades.add(dr);
                    }

                    // With pageSize 10 and currentIndex 13, the trade goes to row 3 in the aqua
                    // color.
                    int i = currentIndex % StockData.pageSize;

                    // Nothing is drawn while the list has no measured height, but the trade is
                    // still stored.
                    if (view.getListHeight() != 0 && i != -1) {
                        //calculate how much page size we will show
                        if (!rowHeightSet) {
                            // A row is 17 dp in landscape or 16 dp in portrait, plus 10 px. If
                            // dpToPx returns 32 for 16 dp, a 480 px list gives rows of 42 px and a
                            // pageSize of 11. populateTrades then rebuilds the rows for the new
                            // size.
                            int rowHeight = (int) FormatUtil.dpToPx
                                    (view.getActivity(), FormatUtil.isLandscape() ? 17.0F : 16.0F) + 10;
                            StockData.pageSize = view.getListHeight() / rowHeight;
                            rowHeightSet = true;
                            view.populateTrades();
                        }
                        view.updateTradeView(i);
                    }
                }
            } catch (Exception e){
                FormatUtil.log("RunningTrade", "Cherish your Exceptions! "
                        + e.getMessage());
            }
        }
    }

    /**
     * Returns the live list itself, so callers see rows change as new trades are copied in.
     */
    public List<Snapshot> getRunningTrades(){
        return runningTrades;
    }
}
