/*
 * Runs the login screen. It restores saved credentials, the broker and stock selection and the
 * server choice from default shared preferences, starts the data-feed requests, and reacts to
 * local broadcasts from the connection layer. A login click clears session data and sends a login
 * request. A TRADING_ACCOUNT reply of "true" opens the socket and starts a checker thread that
 * polls once a second, for up to 30 seconds, until the STOCK_INIT and BROKER_INIT broadcasts have
 * both set their flags. It then saves preferences and starts MainActivity for a result, which
 * onActivityResult handles. Broadcasts reach this presenter only between registerFeedReceiver and
 * unregisterFeedReceiver.
 */
package id.co.belviria.postmaterial.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.common.FeedConfig;
import app.common.FeedConfig.ErrorType;
import app.common.FeedConfig.EventType;
import app.common.FeedConfig.MessageField;
import app.common.FeedConfig.ScreenField;
import app.common.FormatUtil;
import app.common.StockData;
import app.model.Position2;
import app.model.TradeActivity;
import app.model.TradeSummary;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.connection.ServiceRequests;

class LoginPresenter implements View.OnClickListener {
    private LoginActivity activity;
    private SharedPreferences preferences;
    /**
     * The same code is passed to startActivityForResult and checked in onActivityResult, so
     * results from other launches are ignored.
     */
    private int requestCode = 1;
    /**
     * Both init flags are written by the broadcast receiver and read by the checker thread;
     * volatile makes each write visible to that thread.
     */
    private volatile boolean stockInitialized = false;
    private volatile boolean brokerInitialized = false;
    /**
     * Kept so that a live checker is reused instead of started twice, and so a feed error can
     * interrupt it.
     */
    private Thread connectionThread;

    LoginPresenter(LoginActivity activity) {
        this.activity = activity;
        // This must run before loadPreferences, because resetting nulls selectedStock and
        // selectedBroker, and loadPreferences then fills them again from storage.
        resetDataLists();
        preferences = PreferenceManager.
                getDefaultSharedPreferences(this.activity);
        // The stored server index defaults to 0 when nothing has been saved. It is applied before
        // updateServerMode so the mode reflects the restored choice.
        this.activity.selectServer
                (preferences.getInt(ScreenField.SERVER.toString(), 0));
        loadPreferences();
        this.activity.updateServerMode();
        ServiceRequests.startDataFeedServer(activity);
        ServiceRequests.requestContactUs(activity);
        ServiceRequests.requestOneTimeIhsg(activity, true);
        FormatUtil.isLandscape();
    }

    /**
     * Drops account, PIN and login-session state but keeps market lists. It is used by a fresh
     * login, by a session closed from the server and by the logout broadcast.
     */
    private void clearSessionData() {
        StockData.bankAccountsByAccount.clear();
        StockData.accounts.clear();
        StockData.hasSyariahAccount = false;
        StockData.pinSessionsByAccount.clear();
        StockData.loginSession = null;
    }

    private void startDataDownload() {
        // Runs only while a connect attempt is in progress, with the progress dialog showing, so a
        // feed-established or server-started event outside a connect attempt starts no download.
        if (activity.isProgressShowing() && activity.isConnecting()) {
            activity.setProgressMessage("Connection Established...\nDownloading Data");
            ServiceRequests.initStockBroker(activity);
        }
    }

    private void resetDataLists() {
        StockData.selectedStock = null;
        StockData.selectedBroker = null;
        // Resetting both flags makes the checker wait for fresh STOCK_INIT and BROKER_INIT
        // broadcasts instead of trusting a previous session.
        brokerInitialized = false;
        stockInitialized = false;

        StockData.portfolioItems.clear();
        StockData.stockCodes.clear();
        StockData.brokers.clear();
        StockData.stockScores.clear();
        StockData.stocks.clear();
        StockData.stocksNg.clear();
        StockData.stocksTn.clear();
        StockData.stocksPrev.clear();
        StockData.charts.clear();
        StockData.selectedBidsRg.clear();
        StockData.selectedOffersRg.clear();
        StockData.selectedBidsTn.clear();
        StockData.selectedOffersTn.clear();
        StockData.selectedBidsNg.clear();
        StockData.selectedOffersNg.clear();
        // The compared lists and stocksNext are only cleared in landscape.
        if (FormatUtil.isLandscape()) {
            StockData.stocksNext.clear();
            StockData.comparedBidsRg.clear();
            StockData.comparedOffersRg.clear();
            StockData.comparedBidsTn.clear();
            StockData.comparedOffersTn.clear();
            StockData.comparedBidsNg.clear();
            StockData.comparedOffersNg.clear();
        }
        StockData.contacts.clear();
        StockData.activityByBrokerAndStock.clear();
        StockData.priceHistory.clear();
        StockData.shownActivities.clear();
    }

    private void loadPreferences() {
        final String username = preferences.
                getString(ScreenField.USERNAME.toString(), "");
        final String password = preferences.
                getString(ScreenField.PASSWORD.toString(), "");
        activity.setCredentials(username, password);
        // Remember level follows what was stored: 2 when a password exists, 1 when only a username
        // exists, 0 otherwise. For example, username "abc" with an empty password gives level 1.
        if (password.length() > 0) activity.setRememberLevel(2);
        else if (username.length() > 0) activity.setRememberLevel(1);
        else activity.setRememberLevel(0);

        // When nothing is stored, the broker falls back to "GR" and the stock to "PANS".
        StockData.selectedBroker = preferences.getString(ScreenField.BROKER_CODE.
                toString(), "GR");
        final String stockCode = preferences.
                getString(ScreenField.STOCK_CODE.toString(), "PANS");

        StockData.selectedStock = new Position2();
        StockData.selectedStock.setSecurityCode(stockCode);
    }

    private void savePreferences() {
        String username = activity.getUsername();
        String password = activity.getPassword();
        // Level 0 blanks both values and level 1 blanks only the password. Level 2 or any other
        // value falls through and keeps both.
        switch (activity.getRememberLevel()) {
            case 0:
                username = "";
                password = "";
                break;
            case 1:
                password = "";
        }
        SharedPreferences.Editor editor = preferences.edit();
        // Empty values are removed from preferences rather than stored as empty strings, so
        // loadPreferences sees them as absent.
        if (password.length() == 0)
            editor.remove(ScreenField.PASSWORD.toString());
        else editor.putString(ScreenField.PASSWORD.toString(), password);
        if (username.length() == 0)
            editor.remove(ScreenField.USERNAME.toString());
        else editor.putString(ScreenField.USERNAME.toString(), username);
        // The blanked values are written back to the screen as well, so the fields match what was
        // saved.
        activity.setCredentials(username, password);
        editor.putInt(ScreenField.SERVER.toString(),
                activity.getSelectedServer());
        editor.apply();
    }

    private void openMainActivity() {
        // This is called from the checker thread. The save reads screen fields, so it is posted to
        // the UI thread, which means it may run after MainActivity has been started.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                savePreferences();
            }
        });
        final Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onClick(View v) {
        // Only the login text view is handled; clicks from other views do nothing.
        switch (v.getId()) {
            case R.id.textView_login:
                login();
                break;
        }
    }

    private boolean isDataReady() {
        return stockInitialized && brokerInitialized;
    }

    void registerFeedReceiver() {
        final IntentFilter filter = new IntentFilter(
                "id.co.belviria.postmaterial.action_login");
        filter.addAction("id.co.belviria.postmaterial.action_connection");
        filter.addCategory("id.co.belviria.postmaterial.category_broadcast");
        LocalBroadcastManager.getInstance(activity).registerReceiver(feedReceiver, filter);
    }

    void reconnect() {
        // A non-null userId means the login already succeeded, so reconnecting skips login. It
        // reloads data and reopens the socket with a new checker. Without a session, a stored
        // password triggers a full login; otherwise the user is asked for one.
        if (StockData.userId != null) {
            activity.showProgressDialog("Connecting To Server...");
            resetDataLists();
            loadPreferences();
            startConnectionChecker(true);
        } else if (activity.getPassword().length() > 0) {
            activity.showProgressDialog("Logging In...");
            ServiceRequests.startLogin(activity,
                    activity.getUsername(), activity.getPassword());
        } else {
            Toast.makeText(activity,
                    "Please Input Password To Reconnect!",
                    Toast.LENGTH_SHORT).show();
        }
    }

    public void onDestroyed() {
        // Saves credentials and server choice before clearing the shared order tracks.
        savePreferences();
        StockData.orderTracks.clear();
    }

    void unregisterFeedReceiver() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(feedReceiver);
    }

    public void login() {
        // Username is checked before password, so an empty username is reported first. Session
        // data is cleared before the request so stale accounts are not mixed with the new login.
        if (activity.getUsername().length() == 0) {
            activity.showErrorDialog("Error", "Please Input Username!");
        } else if (activity.getPassword().length() == 0) {
            activity.showErrorDialog("Error", "Please Input Password!");
        } else {
            activity.showProgressDialog("Logging In...");
            clearSessionData();
            ServiceRequests.startLogin(activity,
                    activity.getUsername(), activity.getPassword());
        }
    }

    /**
     * Returns true only for result codes other than RESULT_CANCELED and 2, after logging out.
     * Cancel also logs out, but then falls through to the credential sync. Code 2 skips the
     * logout, clears userId and session data, and asks for a relogin. A request code that does not
     * match returns false.
     */
    public boolean onActivityResult(int requestCode, int resultCode) {
        if (requestCode == this.requestCode) {
            switch (resultCode) {
                case Activity.RESULT_CANCELED:
                    ServiceRequests.logout(activity, false);
                    break;
                case 2:
                    // session closed from server
                    break;
                default:
                    ServiceRequests.logout(activity, false);
                    return true;
            }
            String password = preferences.
                    getString(ScreenField.PASSWORD.toString(), "");
            // If the stored password differs from the field, the field is restored from
            // preferences, so the password kept by savePreferences is shown again.
            if (password.length() > 0 && !password.equals(activity.getPassword())) {
                activity.setCredentials(activity.getUsername(), password);
            }
            if (resultCode == 2) {
                StockData.userId = null;
                clearSessionData();
                activity.showErrorDialog("Logout", "Closed From Server, Please Relogin");
            }
        }
        return false;
    }

    private void startConnectionChecker(boolean connect) {
        // The socket is switched on or off on every call, but a checker thread is only started
        // when connecting.
        ServiceRequests.setSocketConnection(activity, connect);
        if (connect) {
            if (connectionThread == null || !connectionThread.isAlive()) {
                connectionThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // 30 passes with a one-second sleep each give roughly a 30-second timeout
                        // before the error handling below runs.
                        for (int i = 0; i < 30; i++) {
                            try {
                                Thread.sleep(1000);
                                if (isDataReady()) {
                                    // One TradeActivity is created for every broker and stock
                                    // pair, keyed "label:code". For example, broker label "GR" and
                                    // stock "PANS" give the key "GR:PANS".
                                    for (int companyIndex = 0; companyIndex < StockData.brokers.size(); companyIndex++) {
                                        TradeSummary tradeSummary = StockData.brokers.get(companyIndex);
                                        for (int codeIndex = 0; codeIndex < StockData.stockCodes.size(); codeIndex++) {
                                            String stockCode = StockData.stockCodes.get(codeIndex);
                                            TradeActivity tradeActivity = new TradeActivity();
                                            tradeActivity.setName(tradeSummary.getLabel());
                                            tradeActivity.setCode(stockCode);
                                            StockData.activityByBrokerAndStock.put(tradeActivity.getName() + ":" + tradeActivity.getCode(), tradeActivity);
                                        }
                                    }
                                    openMainActivity();
                                    return;
                                }
                            } catch (InterruptedException e) {
                                // An interrupt comes from the DATA_FEED_ERROR branch, which shows
                                // its own error, so here the dialog is only dismissed and the
                                // thread ends.
                                FormatUtil.log(e.getClass().getSimpleName(), "Connection Checker Interrupted");
                                activity.dismissProgressDialog();
                                return;
                            }
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Readiness is checked again on the UI thread because a flag may
                                // have been set while this runnable was queued. A finishing
                                // activity gets no dialog.
                                if (!isDataReady() && !activity.isFinishing()) {
                                    activity.dismissProgressDialog();
                                    ServiceRequests.setSocketConnection(activity, false);
                                    // The wording depends on the stage: still connecting means the
                                    // socket never came up, otherwise the data download was too
                                    // slow.
                                    if (activity.isConnecting()) {
                                        activity.showDataFeedError
                                                ("Connection Time Out!\nCheck Your Internet Connection or Change the Server");
                                    } else {
                                        activity.showDataFeedError
                                                ("Error Retrieving Data!\nRetrieving Data Took Longer Than Expected!");
                                    }
                                }
                            }
                        });
                    }
                });
                connectionThread.start();
            }
        }
    }

    private BroadcastReceiver feedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The header extra holds an EventType, and CONTENT holds a string for most events.
            // Headers of any other type are ignored.
            final Object header = intent.getExtras().
                    get(MessageField.HEADER.toString());
            final String data = intent.getStringExtra(MessageField.CONTENT.toString());
            if (header != null && header instanceof EventType) {
                switch ((EventType) header) {
                    case DATA_FEED_ESTABLISHED:
                        startDataDownload();
                        break;
                    case DATA_FEED_SERVER:
                        String server = intent.getStringExtra(MessageField.CONTENT.toString());
                        // Replies starting with "ERR:" leave the mode unchanged. The reply is
                        // trimmed, and a non-numeric value is treated as 1.
                        if (server != null && !server.startsWith("ERR:")) {
                            server = server.trim();
                            int serverInt;
                            if (FormatUtil.isNumeric(server)) {
                                serverInt = Integer.parseInt(server);
                            } else serverInt = 1;
                            // With server 0 selected, the reply picks the primary feed: for
                            // example " 3 " trims to 3 and selects thirdMainFeed, and unknown
                            // numbers select firstMainFeed. With another server selected, the mode
                            // is remapped only when the secondary mode is active, with unknown
                            // numbers giving mainFeed.
                            if (activity.getSelectedServer() == 0) {
                                switch (serverInt) {
                                    case 4:
                                        StockData.primaryMode = FeedConfig.gtServerFeed;
                                        break;
                                    case 2:
                                        StockData.primaryMode = FeedConfig.secondMainFeed;
                                        break;
                                    case 3:
                                        StockData.primaryMode = FeedConfig.thirdMainFeed;
                                        break;
                                    case 5:
                                        StockData.primaryMode = FeedConfig.fifthMainFeed;
                                        break;
                                    default:
                                        StockData.primaryMode = FeedConfig.firstMainFeed;
                                }
                            } else if (StockData.secondaryMode.isActive()) {
                                switch (serverInt) {
                                    case 3:
                                        StockData.primaryMode = FeedConfig.backupFeed;
                                        break;
                                    case 2:
                                        StockData.primaryMode = FeedConfig.mainFeed;
                                        break;
                                    case 4:
                                        StockData.primaryMode = FeedConfig.gtServerFeed;
                                        break;
                                    case 1:
                                        StockData.primaryMode = FeedConfig.firstMainFeed;
                                        break;
                                    default:
                                        StockData.primaryMode = FeedConfig.mainFeed;
                                }
                            }
                        }
                        break;
                    case DATA_FEED_ERROR:
                        // Feed errors are only handled before login completes (userId still null);
                        // later errors are ignored here.
                        if (StockData.userId == null) {
                            ErrorType error = (ErrorType) intent.getExtras().
                                    get(MessageField.ERROR_ID.toString());
                            error = error != null ? error : ErrorType.ERR_UNKNOWN;
                            FormatUtil.log("SocketError Login", error.toString());
                            // A missing error id becomes ERR_UNKNOWN. ERR_SERVER_STARTED counts as
                            // a usable connection and continues the download. Any other error
                            // stops the checker and shows the error.
                            if (error != ErrorType.ERR_SERVER_STARTED) {
                                if (connectionThread != null && connectionThread.isAlive()) {
                                    connectionThread.interrupt();
                                }
                                activity.dismissProgressDialog();
                                activity.showDataFeedError(error.toString());
                            } else {
                                startDataDownload();
                            }
                        }
                        break;
                    case STOCK_INIT:
                        // These two flags are all the checker thread polls; both must be set
                        // before MainActivity opens.
                        stockInitialized = true;
                        FormatUtil.log("Stock Init", "Num of Stocks : " + StockData.stockCodes.size());
                        break;
                    case BROKER_INIT:
                        brokerInitialized = true;
                        FormatUtil.log("Broker Init", "Num of Broker : " + StockData.brokers.size());
                        break;
                    case LOGIN:
                        activity.dismissProgressDialog();
                        activity.showErrorDialog("Error", "Login Failure!\n" + data);
                        break;
                    case TRADING_ACCOUNT:
                        // Only the exact text "true" counts as success. Any other text is shown
                        // with its "ERR:" marker removed.
                        if (!data.equals("true")) {
                            activity.dismissProgressDialog();
                            activity.showErrorDialog("Error", "Trading Account Failure\n" +
                                    data.replace("ERR:", ""));
                        } else {
                            activity.showProgressDialog("Connecting To Server...");
                            startConnectionChecker(true);
                        }
                        break;
                    case LOGOUT:
                        handleServerError(data);
                        break;
                    case ONE_TIME_IHSG:
                        if (!data.contains("ERR:")) {
                            activity.updateMarketColors(data);
                        } else {
                            FormatUtil.log("OneTimeIHSG error", data.replace("ERR:", ""));
                        }
                        break;
                }
            }
        }

        private void handleServerError(String data) {
            // Every "ERR" occurrence is removed, not just a prefix: "ERR:Session expired" becomes
            // ":Session expired".
            String message = data.contains("ERR") ? data.replace("ERR", "") : data;
            clearSessionData();
            activity.showLogoutDialog(message);
        }
    };

}
