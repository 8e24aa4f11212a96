/*
 * Keeps an order-tracking screen in step with a live feed. The constructor subscribes order
 * tracking for each distinct non-empty code already in StockData.orderTracks, then registers a
 * local broadcast receiver. Later ORDER_TRACKING_CODE events add and subscribe codes not seen
 * before. A list tap moves the single-stock quote subscription to the tapped order and remembers
 * its row, which later feed events use to redraw the detail panel. release() undoes every tracking
 * subscription, the open single-stock subscription and the receiver registration.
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

import app.adapter.OrderQueueAdapter;
import app.common.FormatUtil;
import app.common.StockData;
import app.common.FeedConfig.EventType;
import app.common.FeedConfig.MessageField;
import app.common.FeedConfig.ReportCategory;
import app.model.Position2;
import app.model.portfolio.OrderTrack;
import app.order.conditional.OrderTrackingFragment;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.connection.ServiceRequests;

import java.util.ArrayList;
import java.util.List;

public class OrderQueuePresenter implements View.OnClickListener, AdapterView.OnItemClickListener {

    private OrderTrackingFragment view;
    /**
     * Codes already subscribed for order tracking. It only grows, so each code is subscribed once
     * and release() can unsubscribe all of them.
     */
    private List<String> sentCodes = new ArrayList<>();
    /**
     * Stock shown in the detail panel, paired with selectedIndex below. null and -1 mean nothing
     * is selected, and both are reset together when the panel closes.
     */
    private Position2 selectedOrder = null;
    private int selectedIndex = -1;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // The header extra chooses the event. Any value that is not an EventType is ignored.
            Object object = bundle.get(MessageField.HEADER.toString());
            String code;
            if (object!= null && object instanceof EventType){
                switch ((EventType) object){
                    case ORDER_TRACKING:
                        view.refreshQueue();
                        view.refreshTracking();
                        // After a tracking update the lists are rebuilt, so the open detail row is
                        // redrawn from its stored index.
                        if (selectedIndex != -1){
                            view.showStock(selectedIndex);
                        }

                        break;
                    case ORDER_TRACKING_CODE:
                        code = intent.getStringExtra(MessageField.CONTENT.toString());
                        // Only unseen codes are subscribed, so a repeated code sends no second
                        // request. The queue is refreshed either way.
                        if (!sentCodes.contains(code)){
                            sentCodes.add(code);
                            subscribe(code);
                        }
                        view.refreshQueue();
                        break;
                    case SINGLE_STOCK_QUOTE:
                        code = intent.getStringExtra(MessageField.CONTENT.toString());
                        if (code != null){
                            // Quote events for another stock, an empty code, or arriving with no
                            // selection leave the detail header untouched.
                            if (selectedOrder!=null && code.length()>0 && selectedOrder.getSecurityCode().equals(code)){
                                view.showIndex(selectedOrder);
                            }
                        }

                        break;
                }
            }
        }
    };


    public OrderQueuePresenter(OrderTrackingFragment view){
        this.view = view;

        // build list of codes to subscribe
        if (!StockData.orderTracks.isEmpty()){
            for (int i=0; i<StockData.orderTracks.size(); i++){
                OrderTrack track = StockData.orderTracks.get(i);
                // Empty codes are skipped, and a code repeated in orderTracks is subscribed once.
                if (track.getCode().length()!=0 && !sentCodes.contains(track.getCode())){
                    sentCodes.add(track.getCode());
                    subscribe(track.getCode());
                }
            }

        }

        //register BroadcastReceiver
        IntentFilter filter = new IntentFilter("id.co.belviria.postmaterial.action_order");
        filter.addCategory("id.co.belviria.postmaterial.category_broadcast");
        filter.addAction("id.co.belviria.postmaterial.action_complete_book");
        // The receiver takes the order and complete-book actions in the broadcast category and
        // stays registered until release().
        LocalBroadcastManager.getInstance(view.getActivity()).registerReceiver(
                receiver, filter);
    }

    @Override
    public void onClick(View view) {
        // tab starts at 3. button_all sets it to 2 and falls through one decrement to 1, giving
        // selectTab(0). button_queue decrements 3 to 2, giving selectTab(1). button_doneQueue
        // keeps 3, giving selectTab(2).
        int tab = 3;
        switch (view.getId()){
            // the tab buttons fall through: all -> 0, queue -> 1, done -> 2
            case R.id.button_all:
                tab = 2;
            case R.id.button_queue:
                tab--;
            case R.id.button_doneQueue:
                this.view.selectTab(tab - 1);
                break;
            case R.id.button_close:
                this.view.toggleDetails(false);
                // Closing stops the selected stock's single-stock feed and clears the selection,
                // so later events no longer redraw the panel.
                if (selectedOrder != null){
                    ServiceRequests.setSingleStock(this.view.getActivity(), selectedOrder.getSecurityCode(), false);
                }
                this.selectedOrder = null;
                this.selectedIndex = -1;
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        if (adapterView.getId() == R.id.listView_orderQueue){
            if (adapterView.getAdapter() instanceof OrderQueueAdapter){
                OrderTrack orderTrack = ((OrderQueueAdapter) adapterView.getAdapter()).getItem(position);

                // The previous stock's single-stock feed is turned off before the tapped one is
                // turned on, so this screen keeps at most one subscribed.
                if (selectedOrder != null){
                    ServiceRequests.setSingleStock(this.view.getActivity(), selectedOrder.getSecurityCode(), false);
                }
                ServiceRequests.setSingleStock(this.view.getActivity(), orderTrack.getHead(), true);

                // The stock is looked up by the order's head code in the RG category. Its security
                // code is what later quote events and the unsubscribe calls use.
                selectedOrder = FormatUtil.findStock(orderTrack.getHead(), ReportCategory.RG);

                selectedIndex = position;
                this.view.showIndex(selectedOrder);
                this.view.showStock(position);
                this.view.toggleDetails(true);
            }
        }
    }

    private void subscribe(String code){
        ServiceRequests.setOrderTracking(view.getActivity(), code, true);
    }

    private void unsubscribe(String code){
        ServiceRequests.setOrderTracking(view.getActivity(), code, false);
    }

    /**
     * Unsubscribes every code in sentCodes and the selected order's single-stock feed, then
     * unregisters the receiver. The view's context must
     * still be available.
     */
    public void release(){
        for (String code : sentCodes){
            unsubscribe(code);
        }
        if (selectedOrder != null){
            ServiceRequests.setSingleStock(view.getActivity(), selectedOrder.getSecurityCode(), false);
        }
        //unregister receiver
        LocalBroadcastManager.getInstance(view.getActivity()).unregisterReceiver(receiver);
    }
}
