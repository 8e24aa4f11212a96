/*
 * Handles input and feed events for the main screen. The constructor registers a local broadcast
 * receiver for the main, connection and account actions and turns on index updates. initializeData
 * later turns off the feed requests and unregisters that receiver. Clicks and list selections are
 * passed to MainActivity to switch pages, open trade forms, the chart or the side menu, or change
 * the active stock. PIN and account-check broadcasts fill a map from order-list type to approved
 * account that getPinAccount reads. A server-closed-session message finishes the activity with
 * result 2 for the login screen to handle.
 */
package id.co.belviria.postmaterial.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.adapter.SlidingMenuAdapter;
import app.common.FeedConfig.ErrorType;
import app.common.FeedConfig.EventType;
import app.common.FeedConfig.MenuItemType;
import app.common.FeedConfig.MessageField;
import app.common.FeedConfig.OrderListType;
import app.common.FeedConfig.ScreenField;
import app.common.FormatUtil;
import app.common.StockData;
import app.model.Holding;
import app.model.MenuItem;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.connection.ServiceRequests;

import java.util.HashMap;

class MainPresenter implements View.OnClickListener, AdapterView.OnItemClickListener {
    private MainActivity activity;
    /**
     * Holds the account number of each PIN or account check that succeeded, per order-list type.
     * It is emptied when all PINs are logged out.
     */
    private HashMap<OrderListType, String> pinAccounts = new HashMap<>();

    MainPresenter(MainActivity activity) {
        this.activity = activity;
        final IntentFilter filter = new IntentFilter(
                "id.co.belviria.postmaterial.action_main");
        filter.addAction("id.co.belviria.postmaterial.action_connection");
        filter.addAction("id.co.belviria.postmaterial.action_account");
        filter.addCategory("id.co.belviria.postmaterial.category_broadcast");
        LocalBroadcastManager.getInstance(this.activity).registerReceiver(mainReceiver, filter);
        ServiceRequests.setIndices(this.activity, true);
    }

    void registerReceiver() {
        // Clearing lastUpdated and reopening the socket; the receiver itself was already
        // registered by the constructor.
        StockData.lastUpdated = null;
        ServiceRequests.setSocketConnection(activity, true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_close:
                activity.showChart(false);
                break;
            case R.id.button_clear_searchStock:
                activity.setSearchFocused(false);
                break;
            case R.id.button_menu:
                activity.toggleSideMenu();
                break;
            case R.id.button_searchStock:
                activity.setSearchFocused(true);
                break;
            // The tab button and its active-state image map to the same page index, so either one
            // switches pages (0 to 3).
            case R.id.imageView_tabButton1:
            case R.id.imageView_tabActive1:
                activity.setMainPage(0);
                break;
            case R.id.imageView_tabButton2:
            case R.id.imageView_tabActive2:
                activity.setMainPage(1);
                break;
            case R.id.imageView_tabButton3:
            case R.id.imageView_tabActive3:
                activity.setMainPage(2);
                break;
            case R.id.imageView_tabButton4:
            case R.id.imageView_tabActive4:
                activity.setMainPage(3);
                break;
            // Sell, buy and portfolio open the same trade-order form with mode 2, 0 and 1, an
            // empty code and a zero value.
            case R.id.textView_sell:
                activity.showTradeOrder(2, "", 0);
                break;
            case R.id.textView_buy:
                activity.showTradeOrder(0, "", 0);
                break;
            case R.id.textView_portfolio:
                activity.showTradeOrder(1, "", 0);
                break;
            case R.id.button_refresh:
                activity.reloadChart();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.listView_menu:
                if (parent.getAdapter() instanceof SlidingMenuAdapter) {
                    MenuItem menuItem = ((SlidingMenuAdapter)
                            parent.getAdapter()).getItem(position);
                    // Picking a menu entry closes the menu and the search. In portrait it also
                    // hides the sub panel. The "Chart" title opens the chart, and every other
                    // title becomes the category.
                    if (menuItem != null) {
                        activity.toggleSideMenu();
                        activity.setSearchFocused(false);
                        if (!FormatUtil.isLandscape())
                            activity.setSubPanelVisible(false);
                        if (menuItem.getTitle().equals("Chart")) {
                            activity.showChart(true);
                        } else {
                            activity.setCategory(menuItem.getTitle());
                        }
                    }
                }
                break;
            case R.id.listView_stockSearch:
                // The chosen stock is saved under STOCK_CODE, so loadPreferences on the login
                // screen restores it on the next start.
                String stockCode = ((Holding) parent.getItemAtPosition(position)).getCode();
                PreferenceManager.getDefaultSharedPreferences(activity).edit().
                        putString(ScreenField.STOCK_CODE.toString(), stockCode).
                        apply();
                activity.setActiveStock(stockCode);
                activity.setSearchFocused(false);
                activity.setSubPanelVisible(false);
                break;
        }
    }

    public void initializeData() {
        // Running trade is only switched off in landscape.
        if (FormatUtil.isLandscape()) {
            ServiceRequests.setRunningTrade(activity, false);
        }
        // Any exception from these requests is ignored, and the finally block still unregisters
        // the receiver. Unregistering is guarded the same way.
        try {
            ServiceRequests.setStockQuote(activity, false);
            ServiceRequests.setIndices(activity, false);
            ServiceRequests.setOrderBook(activity, false, StockData.selectedStock.
                    getSecurityCode(), MenuItemType.COMPLETE_BOOK);
        } catch (Exception e) {
        } finally {
            try {
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(mainReceiver);
            } catch (Exception e) {
            }
        }
    }

    void onPause() {
    }

    void onStop() {
    }

    /**
     * With more than one account, returns the account mapped to this type, or null. With exactly
     * one account, returns its number once any PIN has been confirmed for any type. Otherwise
     * returns null. For example, one account "A" and a confirmed PIN for another type still
     * returns "A".
     */
    public String getPinAccount(OrderListType orderListType) {
        if (StockData.accounts.size() > 1) {
            if (pinAccounts.containsKey(orderListType)) {
                return pinAccounts.get(orderListType);
            }
        } else if (!pinAccounts.isEmpty() && StockData.accounts.size() > 0) {
            return StockData.accounts.get(0).getAccountNumber();
        }
        return null;
    }

    /**
     * Carries a title and message to the UI thread so the alert is shown there.
     */
    private class MessageRunnable implements Runnable {
        private String title, message;

        public MessageRunnable(String title, String message) {
            this.title = title;
            this.message = message;
        }

        @Override
        public void run() {
            activity.showAlert(title, message);
        }
    }

    private BroadcastReceiver mainReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final Object header = intent.getExtras().
                    get(MessageField.HEADER.toString());
            if (header != null && header instanceof EventType) {
                switch ((EventType) header) {
                    case DATA_FEED_ERROR:
                        ErrorType error = (ErrorType) intent.getExtras().
                                get(MessageField.ERROR_ID.toString());
                        // A missing error id is logged as "Null". In every case the user is told
                        // the feed connection was lost.
                        if (error != null) {
                            FormatUtil.log("SocketError Main", error.toString());
                        } else {
                            FormatUtil.log("SocketError Main", "Null");
                        }
                        activity.showDataFeedError("Data Feed Connection Lost!");
                        break;
                    case DATA_FEED_ESTABLISHED:
                        ServiceRequests.restartDataFeed(activity);
                        break;
                    case SHOW_MESSAGE:
                        try {
                            final String message = intent.getStringExtra(MessageField.MESSAGE.toString());
                            final String title = intent.getStringExtra(MessageField.TITLE.toString());
                            activity.runOnUiThread(new MessageRunnable(title, message));
                        } catch (Exception e) {
                        }
                        break;
                    case CHECK_ACCOUNT:
                    case PIN:
                        // CONTENT is an array of account number, order-list type name and result.
                        // Only a three-element array whose result starts with "true" records the
                        // account for that type.
                        final String[] content = intent.getStringArrayExtra(MessageField.CONTENT.toString());
                        if (content != null) {
                            if (content.length == 3)
                                if (content[2].startsWith("true")) {
                                    OrderListType type = OrderListType.valueOf(content[1]);
                                    pinAccounts.put(type, content[0]);
                                }
                        }
                        break;
                    case IHSG_UPDATE:
                        // Header updates are skipped until the index objects exist.
                        if (StockData.compositeIndex != null) {
                            activity.updateIhsgHeader();
                        }
                        break;
                    case ISSI_UPDATE:
                        if (StockData.issiIndex != null) {
                            activity.updateIndexText();
                        }
                        break;
                    case LOGOUT_PIN:
                        String content2 = intent.getStringExtra(MessageField.CONTENT.toString());
                        // Any reply containing "true" clears both the shared PIN sessions and the
                        // local map, so later orders need a new PIN check.
                        if (content2 != null && content2.contains("true")) {
                            Toast.makeText(activity, "All PIN Logged Out", Toast.LENGTH_SHORT).show();
                            StockData.pinSessionsByAccount.clear();
                            pinAccounts.clear();
                        } else {
                            activity.showAlert("Error", "Error Logging Out PIN! Try Again Later!");
                        }
                        break;
                    case TRANSACTION_SERVER_ERROR:
                        String message = intent.getStringExtra(MessageField.CONTENT.toString());
                        // Only this exact message ends the screen. LoginPresenter.onActivityResult
                        // treats result 2 by clearing the session and asking for a relogin.
                        if (message != null && message.contains("Closed From Server, Please Relogin")) {
                            // 2: session closed from server
                            activity.setResult(2);
                            activity.finish();
                        }
                        break;
                }
            }
        }
    };
}
