/*
 * Runs as an Android started service that turns command intents into HTTP calls to the trading
 * back end and reports the outcomes as local broadcasts. onStartCommand reads a RequestCommand
 * from the SERVICE_ID extra. For most commands it calls a method here when StockData.secondaryMode
 * is active, and the matching ConnectionHandler method otherwise. Each method here builds a
 * request object, serialises it to JSON and posts it through a SimpleHttpTask; its callbacks
 * broadcast a HEADER event and a CONTENT payload, mostly with "ERR:"-prefixed failure text and
 * "!@#" closing list streams. Login must come first: it fills StockData.userId and loginSession,
 * then loads trading accounts, registers the connectivity receiver and starts a thread that polls
 * the login check. PIN validation adds per-account session counters to
 * StockData.pinSessionsByAccount, and trades, amendments and withdrawals advance these counters on
 * success.
 */
package id.co.belviria.postmaterial.connection;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import app.common.FeedConfig.EventType;
import app.common.FeedConfig.NumberSuffixMode;
import app.common.FeedConfig.MessageField;
import app.common.FeedConfig.ReportCategory;
import app.common.FeedConfig.RequestCommand;
import app.common.FormatUtil;
import app.common.MenuHelper;
import app.common.RequestManager;
import app.common.StockData;
import app.model.Account;
import app.model.LabeledCounter;
import app.model.Position2;
import app.model.Request;
import app.model.StockSelection;

import id.co.belviria.postmaterial.activity.MainActivity;
import id.co.belviria.postmaterial.connection.cloudmessaging.CloudBot;
import id.co.belviria.postmaterial.connection.cloudmessaging.NoticeListResponse;
import id.co.belviria.postmaterial.connection.cloudmessaging.NoticeRequest;
import id.co.belviria.postmaterial.connection.codec.ApiParser;
import id.co.belviria.postmaterial.connection.request.BaseRequest;
import id.co.belviria.postmaterial.connection.request.ChangePasswordRequest;
import id.co.belviria.postmaterial.connection.request.ChangePinRequest;
import id.co.belviria.postmaterial.connection.request.CompFinRequest;
import id.co.belviria.postmaterial.connection.request.CondActRequest;
import id.co.belviria.postmaterial.connection.request.CondOrderRequest;
import id.co.belviria.postmaterial.connection.request.FundWithdrawRequest;
import id.co.belviria.postmaterial.connection.request.LoginRequest;
import id.co.belviria.postmaterial.connection.request.LogoutRequest;
import id.co.belviria.postmaterial.connection.request.OrderRequest;
import id.co.belviria.postmaterial.connection.request.PinValidationRequest;
import id.co.belviria.postmaterial.connection.request.SimpleRequest;
import id.co.belviria.postmaterial.connection.request.StockRequest;
import id.co.belviria.postmaterial.connection.request.TradeAccountRequest;
import id.co.belviria.postmaterial.connection.request.TransRequest;
import id.co.belviria.postmaterial.connection.request.WorkspaceRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most shared state lives in StockData statics rather than in fields here. The instance keeps only
 * the checker thread, the offline handler and the connectivity receiver, so several commands can
 * run at once against the same session data.
 */
public class PostTransaction extends Service {

    /**
     * Polling thread created by startLoginChecker. It is kept so that logout can interrupt it and
     * so that a second start is skipped while it is still alive.
     */
    private Thread loginCheckerThread;
    /**
     * Static, so it keeps counting across service instances in the same process. submitTrade
     * passes the current value to setRandomize and then increments it: the first trade carries 0,
     * the next 1, and so on. Android calls onStartCommand on the main thread, so the increments
     * happen there.
     */
    private static int tradeCounter = 0;
    /**
     * Receives the command whenever StockData.secondaryMode is inactive, and always for the few
     * commands that onStartCommand routes straight to it. It is constructed with this service as
     * its context.
     */
    private final ConnectionHandler offlineHandler = new ConnectionHandler(this);


    /**
     * Registered for CONNECTIVITY_CHANGE only after loadTradingAccounts succeeds. It is
     * unregistered when a logout reply arrives and in onDestroy. Its reset of
     * StockData.selectedIndex is what lets a paused login checker resume polling.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // "networkInfo" is the extra key under which Android's connectivity broadcast carries
            // its NetworkInfo. The state is compared by its enum name, so any state other than
            // CONNECTED leaves the failure counter as it is.
            NetworkInfo info = intent.getParcelableExtra("networkInfo");
            NetworkInfo.State state = info.getState();

            // reset the failure counter once the network is back
            if (state.toString().equals("CONNECTED")) {
                StockData.selectedIndex = 0;
            }
        }
    };

    /**
     * Expects CONTENT to be a two-element string array, passed as the two trailing StockRequest
     * arguments; any other length sends nothing and broadcasts nothing. It starts the buy-limit
     * and sell-limit requests together with the same JSON body, and both callbacks fill slots of
     * one shared results array.
     */
    private void requestTradingLimit(Intent intent) {
        MessageField message = null;
        // The null local is only a way to reach MessageField's static constants. Java resolves
        // static member access by the declared type, so message.CONTENT does not dereference null.
        // The same pattern with MessageField and EventType recurs in every method below.
        String[] content = intent.getStringArrayExtra(message.CONTENT.toString());

        if (content != null && content.length == 2) {
            StockRequest stockRequest = new StockRequest(StockData.userId, content[0], content[1]);

            // Layout is {content[0], content[1], buy result, sell result}. Slots 2 and 3 start as
            // empty strings and hold either the raw reply or "ERR:" plus the error text, so
            // receivers read both limits from one array.
            final String[] results = {content[0], content[1], "", ""};
            String jsonRequest = stockRequest.toJson();

            SimpleHttpTask task = new SimpleHttpTask(new RequestCallback() {
                @Override
                public void onError(String error) {
                    results[2] = "ERR:" + error;
                }

                @Override
                public void onResponse(String response, int returnCode) {
                    results[2] = response;
                }

                @Override
                public void onComplete() {
                    // Each of the two tasks broadcasts the whole shared array when it completes,
                    // so receivers get two TRADING_LIMIT broadcasts. In the first one, the slot of
                    // the request still running may be empty: if the sell call finishes first,
                    // that broadcast carries {a, b, "", sellReply}.
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_account");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                    MessageField header = null;
                    EventType event = null;
                    intent.putExtra(header.HEADER.toString(), event.TRADING_LIMIT);
                    intent.putExtra(header.CONTENT.toString(), results);

                    broadcastIntent(intent);
                }
            }, new String[]{jsonRequest});
            task.execute(ApiUrls.getStockLimitBuyUrl());

            SimpleHttpTask httpTask = new SimpleHttpTask(new RequestCallback() {
                @Override
                public void onError(String error) {
                    results[3] = "ERR:" + error;
                }

                @Override
                public void onResponse(String response, int returnCode) {
                    results[3] = response;
                }

                @Override
                public void onComplete() {
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_account");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                    MessageField header = null;
                    EventType event = null;
                    intent.putExtra(header.HEADER.toString(), event.TRADING_LIMIT);
                    intent.putExtra(header.CONTENT.toString(), results);

                    broadcastIntent(intent);
                }
            }, new String[]{jsonRequest});
            // The sell-limit URL gets the same payload as the buy request above; only the endpoint
            // differs.
            httpTask.execute(ApiUrls.getStockLimitSellUrl());
        }
    }

    /**
     * Reached for the action_custom notice action. It forwards the intent's CONTENT string as a
     * "CUSTOM" cloud command through sendCloudCommand.
     */
    private void handleCustomCommand(Intent intent) {
        sendCloudCommand(intent, "CUSTOM");
    }

    /**
     * Expects STRING as {account, stock code, board code, order id}, CONTENT as {command, price}
     * and a LONG jsx id other than -1. If any of these is missing, or a length differs, nothing is
     * sent. Every outcome is broadcast as WITHDRAW on action_order with the order id in STRING, so
     * the receiver can match the reply to its order.
     */
    private void withdrawOrder(Intent intent) {

        MessageField message = null;
        final String[] content = intent.getStringArrayExtra(message.STRING.toString());
        final int[] optional = intent.getIntArrayExtra(message.CONTENT.toString());
        // -1 doubles as the "absent" marker, so a jsx id whose real value is -1 is rejected by the
        // check below.
        final long jsxId = intent.getLongExtra(message.LONG.toString(), -1L);

        if (content != null && optional != null && jsxId != -1L && content.length == 4 && optional.length == 2) {

            OrderRequest orderRequest = new OrderRequest(StockData.userId, content[0]);

            orderRequest.setCommand(optional[0]);
            orderRequest.setPrice(optional[1]);
            orderRequest.setStockCode(content[1]);
            orderRequest.setBoardCode(content[2]);
            orderRequest.setOrderId(content[3]);
            // The long jsx id is sent as text, formatted by FormatUtil.formatValue in NUMBER_ONLY
            // mode.
            orderRequest.setJsxId(FormatUtil.formatValue(NumberSuffixMode.NUMBER_ONLY, jsxId));

            // Captured before the call so that the callback can look up this account's PIN session
            // counter.
            final String accountId = orderRequest.getAccountId();

            String jsonRequest = orderRequest.toJson();

            SimpleHttpTask httpTask = new SimpleHttpTask(new RequestCallback() {
                @Override
                public void onError(String error) {
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_order");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                    MessageField message = null;
                    EventType event = null;
                    intent.putExtra(message.HEADER.toString(), event.WITHDRAW);
                    intent.putExtra(message.CONTENT.toString(), "ERR:Withdraw Order Failed! Please Refresh Order List!" + error);
                    intent.putExtra(message.STRING.toString(), content[3]);

                    broadcastIntent(intent);
                }

                @Override
                public void onResponse(String response, int returnCode) {

                    String results;

                    // Any code other than 200 is parsed as a JSON error body. errorCode is mapped
                    // through MenuHelper.getOrderErrorMessage, with the server message when
                    // present. A bare message is used as it is. A body with neither yields "0",
                    // the same string as success. Example: returnCode 400 with
                    // {"message":"Closed"} gives "ERR:Closed".
                    if (returnCode != 200) {

                        try {

                            JSONObject obj = new JSONObject(response);

                            if (obj.has("errorCode")) {

                                int errorCode = obj.getInt("errorCode");
                                String message = null;

                                if (obj.has("message")) {
                                    message = obj.getString("message");
                                }

                                results = "ERR:" + MenuHelper.getOrderErrorMessage(errorCode, message);
                            } else if (obj.has("message")) {
                                results = "ERR:" + obj.getString("message");
                            } else {
                                results = "0";
                            }

                        } catch (JSONException e) {
                            // Error bodies that are not JSON land here and are reported as a
                            // generic ERR: string.
                            FormatUtil.log(logTag, "Trade Error! " + e.getMessage());
                            results = "ERR:Unknown Error";
                        }

                    } else {

                        results = "0";

                        // A 200 advances the call count of the account's PIN session. That counter
                        // comes from pinSessionsByAccount, which requestPin fills.
                        FormatUtil.advanceCallCount(StockData.pinSessionsByAccount.get(accountId));
                    }

                    Intent intent = new Intent("id.co.belviria.postmaterial.action_order");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                    MessageField message = null;
                    EventType event = null;
                    intent.putExtra(message.HEADER.toString(), event.WITHDRAW);
                    intent.putExtra(message.CONTENT.toString(), results);
                    intent.putExtra(message.STRING.toString(), content[3]);

                    broadcastIntent(intent);
                }

                @Override
                public void onComplete() {

                }
            }, new String[]{jsonRequest});

            httpTask.execute(ApiUrls.getWithdrawUrl());
        }
    }

    /**
     * Every reply from this service goes through LocalBroadcastManager. It is delivered only to
     * receivers registered with LocalBroadcastManager in this process, never to system-wide
     * receivers.
     */
    private void broadcastIntent(Intent intent) {

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.sendBroadcast(intent);
    }

    /**
     * Handles the action_submit notice action with the "ADD" command. The reply is only printed to
     * standard output and nothing is broadcast. Any exception while building the request, such as
     * StockData.loginSession being null, is swallowed, so the command then does nothing.
     */
    private void addNotice(Intent intent) {
        Bundle extras = intent.getExtras();
        MessageField message = null;
        
        String args = extras.getString(message.CONTENT.toString());

        try {
            NoticeRequest request = new NoticeRequest(StockData.userId, StockData.loginSession.getToken(), "ADD");
            String json = request.toJson();

            String body = "no body";

            if (!json.isEmpty()) {
                body = json;
            }

            // the notice content itself is posted as the body
            SimpleHttpTask task = new SimpleHttpTask(new RequestCallback() {
                @Override
                public void onError(String error) {
                    System.out.println("Notice:do error");
                }

                @Override
                public void onComplete() {

                }

                @Override
                public void onResponse(String response, int returnCode) {
                    System.out.println("Notice:" + response);
                }
            }, new String[]{args});
            task.execute(ApiUrls.getNoticeUrl());
        } catch (Exception e) {
            // ignored
        }

    }

    /**
     * Expects STRING as {account, stock, board, expiry, order id} with a numeric expiry, CONTENT
     * as {command, price, volume}, and a LONG jsx id other than -1. Results are broadcast as AMEND
     * on action_order. Success gives "0", server errors give "ERR:...", and a failed request gives
     * "-1".
     */
    private void amendOrder(Intent intent) {

        MessageField message = null;
        String[] content = intent.getStringArrayExtra(message.STRING.toString());
        int[] optional = intent.getIntArrayExtra(message.CONTENT.toString());
        long jsxId = intent.getLongExtra(message.LONG.toString(), -1L);

        if (content != null && optional != null && jsxId != -1L && content.length == 5 && optional.length == 3) {

            OrderRequest orderRequest = new OrderRequest(StockData.userId, content[0]);

            orderRequest.setCommand(optional[0]);
            orderRequest.setPrice(optional[1]);
            orderRequest.setVolume(optional[2]);

            orderRequest.setStockCode(content[1]);
            orderRequest.setBoardCode(content[2]);
            // Integer.parseInt throws NumberFormatException for a non-numeric expiry, and nothing
            // here catches it, so callers must send digits in content[3].
            orderRequest.setExpiry(Integer.parseInt(content[3]));
            orderRequest.setOrderId(content[4]);

            orderRequest.setJsxId(FormatUtil.formatValue(NumberSuffixMode.NUMBER_ONLY, jsxId));

            String jsonRequest = orderRequest.toJson();

            final String accountId = orderRequest.getAccountId();

            SimpleHttpTask httpTask = new SimpleHttpTask(new RequestCallback() {
                @Override
                public void onError(String error) {
                    // Transport failures are reduced to "-1" with no message text, unlike the ERR:
                    // strings from the reply path.
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_order");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                    MessageField message = null;
                    EventType event = null;
                    intent.putExtra(message.HEADER.toString(), event.AMEND);
                    intent.putExtra(message.CONTENT.toString(), "-1");

                    broadcastIntent(intent);
                }

                @Override
                public void onResponse(String response, int returnCode) {

                    String results;

                    if (returnCode != 200) {

                        try {

                            JSONObject obj = new JSONObject(response);

                            if (obj.has("errorCode")) {

                                int errorCode = obj.getInt("errorCode");
                                String message = null;

                                if (obj.has("message")) {
                                    message = obj.getString("message");
                                }

                                results = "ERR:" + MenuHelper.getOrderErrorMessage(errorCode, message);
                            } else if (obj.has("message")) {
                                results = "ERR:" + obj.getString("message");
                            } else {
                                results = "0";
                            }

                        } catch (JSONException e) {
                            // When the error body is not JSON, receivers see this string without
                            // the ERR: prefix that the other branches add.
                            FormatUtil.log(logTag, "Trade Error! " + e.getMessage());
                            results = "Unknown Error";
                        }

                    } else {

                        results = "0";

                        FormatUtil.advanceCallCount(StockData.pinSessionsByAccount.get(accountId));
                    }

                    Intent intent = new Intent("id.co.belviria.postmaterial.action_order");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                    MessageField message = null;
                    EventType event = null;
                    intent.putExtra(message.HEADER.toString(), event.AMEND);
                    intent.putExtra(message.CONTENT.toString(), results);

                    broadcastIntent(intent);
                }

                @Override
                public void onComplete() {

                }
            }, new String[]{jsonRequest});
            httpTask.execute(ApiUrls.getAmendUrl());
        }
    }

    /**
     * Fetches the app settings with the session token and appends the finrep field entries to
     * StockData.finRepFields. It broadcasts nothing and ignores every failure, so callers notice
     * only that the shared list has grown.
     */
    private void requestAppSetting(Intent intent) {

        BaseRequest baseRequest = new BaseRequest(StockData.userId, StockData.loginSession.getToken());
        String json = baseRequest.toJson();

        SimpleHttpTask sht = new SimpleHttpTask(new RequestCallback() {
            @Override
            public void onError(String error) {

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onResponse(String response, int returnCode) {
                try {
                    JSONObject root = new JSONObject(response);
                    JSONObject info = root.getJSONObject("info");
                    JSONObject finRep = info.getJSONObject("finrep");
                    JSONArray array = finRep.getJSONArray("fields");

                    // All fields are parsed into a local array before the shared list is touched.
                    // A malformed entry therefore throws before anything is added, and the list
                    // never receives a partial set.
                    Request[] parsedArray = new Request[array.length()];

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        // Each Request is used as a mapping record: the constructor gets the JSON
                        // name, exchange holds repField and name holds indiField.
                        Request metric = new Request(jsonObject.getString("name"));
                        metric.setExchange(jsonObject.getString("repField"));
                        metric.setName(jsonObject.getString("indiField"));
                        parsedArray[i] = metric;
                    }

                    // Locking on the list itself coordinates with any other code that synchronises
                    // on the same object. Existing entries are kept, so each successful call
                    // appends its fields again.
                    synchronized (StockData.finRepFields) {
                        for (Request request : parsedArray) {
                            StockData.finRepFields.add(request);
                        }
                    }

                } catch (Exception e) {
                    // ignored
                }
            }
        }, new String[]{json});
        sht.execute(ApiUrls.getAppSettingUrl());
    }

    /**
     * Needs a non-empty account id in CONTENT. If the account has no PIN session, the request is
     * built with an empty account and the id goes through setAccountNonPin instead. Each element
     * of the reply's data array becomes its own BANK_ACCOUNT broadcast of {accountId, element}.
     */
    private void requestBankAccount(Intent intent) {

        MessageField message = null;
        final String accountId = intent.getStringExtra(message.CONTENT.toString());

        if (accountId != null && accountId.length() > 0) {

            TransRequest transRequest;

            if (!StockData.pinSessionsByAccount.containsKey(accountId)) {
                transRequest = new TransRequest(StockData.userId, "");
                transRequest.setAccountNonPin(accountId);
            } else {
                transRequest = new TransRequest(StockData.userId, accountId);
            }

            String jsonRequest = transRequest.toJson();

            SimpleHttpTask httpTask = new SimpleHttpTask(new RequestCallback() {
                @Override
                public void onError(String error) {

                    Intent intent = new Intent("id.co.belviria.postmaterial.action_account");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                    MessageField message = null;
                    EventType event = null;
                    intent.putExtra(message.HEADER.toString(), event.BANK_ACCOUNT);

                    // Errors use the same two-element shape as items, so receivers can key every
                    // reply by account.
                    String[] results = new String[]{accountId, "ERR:" + error};

                    intent.putExtra(message.CONTENT.toString(), results);

                    broadcastIntent(intent);
                }

                @Override
                public void onResponse(String response, int returnCode) {

                    try {
                        JSONObject root = new JSONObject(response);
                        JSONArray list = root.getJSONArray("data");

                        for (int i = 0; i < list.length(); i++) {

                            Intent intent = new Intent("id.co.belviria.postmaterial.action_account");
                            intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                            MessageField message = null;
                            EventType event = null;
                            intent.putExtra(message.HEADER.toString(), event.BANK_ACCOUNT);

                            String[] results = new String[]{accountId, list.get(i).toString()};

                            intent.putExtra(message.CONTENT.toString(), results);

                            broadcastIntent(intent);
                        }
                    } catch (JSONException e) {
                        // A reply without a data array is only logged, so no item broadcasts are
                        // sent for it.
                        FormatUtil.log(logTag, e.getMessage());
                    }

                }

                @Override
                public void onComplete() {

                    Intent intent = new Intent("id.co.belviria.postmaterial.action_account");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                    MessageField message = null;
                    EventType event = null;
                    intent.putExtra(message.HEADER.toString(), event.BANK_ACCOUNT);

                    // "!@#" marks the end of the list
                    String[] results = new String[]{accountId, "!@#"};

                    intent.putExtra(message.CONTENT.toString(), results);

                    broadcastIntent(intent);
                }
            }, new String[]{jsonRequest});
            httpTask.execute(ApiUrls.getBankAccountUrl());
        }
    }

    /**
     * Reads CONTENT as {old password, new password}; both are MD5-hashed through FormatUtil before
     * sending, and the request is built with an empty account. It broadcasts CHANGE_PASSWORD with
     * "true" on 200, otherwise the server message or "Unknown Error". It adds RETURN_CODE so
     * receivers can tell the cases apart.
     */
    private void changePassword(Intent intent) {

        MessageField message = null;

        String[] content = intent.getStringArrayExtra(message.CONTENT.toString());

        ChangePasswordRequest changePasswordRequest = new ChangePasswordRequest(StockData.userId, "");

        changePasswordRequest.setOldPassword(FormatUtil.md5(content[0]));
        changePasswordRequest.setNewPassword(FormatUtil.md5(content[1]));

        String request = changePasswordRequest.toJson();

        SimpleHttpTask httpTask = new SimpleHttpTask(new RequestCallback() {
            @Override
            public void onError(String error) {

                Intent intent = new Intent("id.co.belviria.postmaterial.action_account");
                intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                MessageField message = null;
                EventType event = null;
                intent.putExtra(message.HEADER.toString(), event.CHANGE_PASSWORD);
                intent.putExtra(message.CONTENT.toString(), "ERR:" + error);

                broadcastIntent(intent);
            }

            @Override
            public void onResponse(String response, int returnCode) {

                Intent intent = new Intent("id.co.belviria.postmaterial.action_account");
                intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                MessageField message = null;
                EventType event = null;
                intent.putExtra(message.HEADER.toString(), event.CHANGE_PASSWORD);

                String result = "Unknown Error";

                if (returnCode == 200) {
                    // Password changes advance the login session counter, not a per-account PIN
                    // counter.
                    FormatUtil.advanceCallCount(StockData.loginSession);
                    result = "true";
                } else {
                    try {
                        JSONObject obj = new JSONObject(response);
                        if (obj.has("message")) {
                            result = obj.getString("message");
                        }
                    } catch (JSONException e) {
                        FormatUtil.log(logTag, e.getMessage());
                    }
                }

                message = null;
                intent.putExtra(message.RETURN_CODE.toString(), returnCode);
                intent.putExtra(message.CONTENT.toString(), result);

                broadcastIntent(intent);
            }

            @Override
            public void onComplete() {

            }
        }, new String[]{request});
        httpTask.execute(ApiUrls.getChPassUrl());
    }

    /**
     * Reads CONTENT as {old PIN, new PIN, broker account id}, and both PINs are MD5-hashed. It
     * replies as CHANGE_PIN with "true", the server message or "Unknown Error". Transport errors
     * send the raw error text with no ERR: prefix, and no RETURN_CODE is attached, unlike
     * changePassword.
     */
    private void changePin(Intent intent) {

        MessageField message = null;
        String[] content = intent.getStringArrayExtra(message.CONTENT.toString());

        ChangePinRequest changePinRequest = new ChangePinRequest(StockData.userId, "");

        changePinRequest.setOldPin(FormatUtil.md5(content[0]));
        changePinRequest.setNewPin(FormatUtil.md5(content[1]));
        changePinRequest.setBrokerAccountId(content[2]);

        String request = changePinRequest.toJson();

        SimpleHttpTask httpTask = new SimpleHttpTask(new RequestCallback() {
            @Override
            public void onError(String error) {

                Intent intent = new Intent("id.co.belviria.postmaterial.action_account");
                intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                MessageField message = null;
                intent.putExtra(message.CONTENT.toString(), error);

                EventType event = null;
                intent.putExtra(message.HEADER.toString(), event.CHANGE_PIN);

                broadcastIntent(intent);
            }

            @Override
            public void onResponse(String response, int returnCode) {

                Intent intent = new Intent("id.co.belviria.postmaterial.action_account");
                intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                MessageField message = null;
                EventType event = null;
                intent.putExtra(message.HEADER.toString(), event.CHANGE_PIN);

                String result = "Unknown Error";

                if (returnCode == 200) {
                    // As with password changes, success advances the login session counter.
                    FormatUtil.advanceCallCount(StockData.loginSession);
                    result = "true";
                } else {
                    try {
                        JSONObject obj = new JSONObject(response);
                        if (obj.has("message")) {
                            result = obj.getString("message");
                        }
                    } catch (JSONException e) {
                        FormatUtil.log(logTag, e.getMessage());
                    }
                }

                message = null;
                intent.putExtra(message.CONTENT.toString(), result);

                broadcastIntent(intent);
            }

            @Override
            public void onComplete() {

            }
        }, new String[]{request});
        httpTask.execute(ApiUrls.getChangePinUrl());
    }

    /**
     * CONTENT lists accounts with the primary one first, and only content[0] is asked for its cash
     * balance here. On a 200 the balance is broadcast, then the primary's stock list is requested,
     * and a full requestPortfolio is started for each remaining account. Example: {A, B, C} gives
     * a balance and list for A from here, then balance-plus-list chains for B and C.
     */
    private void requestCombinedPortfolio(Intent intent) {

        MessageField messageField = null;
        final String[] content = intent.getStringArrayExtra(messageField.CONTENT.toString());

        if (content != null && content.length > 0) {

            TransRequest transRequest = new TransRequest(StockData.userId, content[0]);
            String jsonRequest = transRequest.toJson();

            SimpleHttpTask httpTask = new SimpleHttpTask(new RequestCallback() {
                @Override
                public void onError(String error) {

                    Intent intent = new Intent("id.co.belviria.postmaterial.action_portfolio");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                    MessageField message = null;
                    EventType event = null;
                    intent.putExtra(message.HEADER.toString(), event.COMBINED_PORTFOLIO);
                    // Errors here are plain strings under COMBINED_PORTFOLIO, while successes are
                    // arrays under PORTFOLIO_BALANCE. Receivers must therefore check the header
                    // before reading the payload type.
                    intent.putExtra(message.CONTENT.toString(), "ERR:Portfolio Balance Error!" + error);

                    broadcastIntent(intent);
                }

                @Override
                public void onResponse(String response, int returnCode) {

                    if (returnCode == 200) {

                        Intent intent = new Intent("id.co.belviria.postmaterial.action_portfolio");
                        intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                        MessageField messageField = null;
                        EventType event = null;
                        intent.putExtra(messageField.HEADER.toString(), event.PORTFOLIO_BALANCE);


                        String[] results = new String[2];
                        results[0] = content[0];
                        results[1] = response;

                        intent.putExtra(messageField.CONTENT.toString(), results);

                        broadcastIntent(intent);

                        // The follow-up requests start only after the primary balance succeeds. A
                        // non-200 reply or a transport error leaves the other accounts
                        // unrequested.
                        requestPortfolioList(content[0]);

                        // Starts at index 1, so the primary account, already handled above, is not
                        // requested twice.
                        for (int i = 1; i < content.length; i++) {
                            requestPortfolio(content[i]);
                        }

                    } else {

                        String result;

                        try {
                            JSONObject obj = new JSONObject(response);

                            if (obj.has("message")) {
                                result = "ERR:" + obj.getString("message");
                            } else {
                                result = "ERR:Unknown Error " + returnCode;
                            }

                            Intent intent = new Intent("id.co.belviria.postmaterial.action_portfolio");
                            intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                            MessageField messageField = null;
                            EventType event = null;
                            intent.putExtra(messageField.HEADER.toString(), event.COMBINED_PORTFOLIO);
                            intent.putExtra(messageField.CONTENT.toString(), result);

                            broadcastIntent(intent);

                        } catch (JSONException e) {
                            // An error body that is not JSON is only logged, and no broadcast is
                            // sent for it.
                            FormatUtil.log(logTag, e.getMessage());
                        }
                    }
                }

                @Override
                public void onComplete() {

                }
            }, new String[]{jsonRequest});

            httpTask.execute(ApiUrls.getCashBalanceUrl());
        }
    }

    /**
     * CONTENT is {stock id, year, quarter}. Year and quarter are set only when
     * FormatUtil.isNumeric accepts them, so blank values leave them unset. Each data entry is
     * wrapped with the stock code and a last price and broadcast as COMPANY_FINANCE. Every
     * broadcast, including the error and the end marker, echoes the original CONTENT array in
     * STRING.
     */
    private void requestCompanyFinance(Intent intent) {

        MessageField messageField = null;
        final String[] content = intent.getStringArrayExtra(messageField.CONTENT.toString());

        // Only null is rejected here. The array must still hold at least three entries, or the
        // index reads below throw.
        if (content != null) {

            CompFinRequest compFinRequest = new CompFinRequest(StockData.userId);

            compFinRequest.setStockId(content[0]);

            if (FormatUtil.isNumeric(content[1])) {
                compFinRequest.setYear(Integer.parseInt(content[1]));
            }

            if (FormatUtil.isNumeric(content[2])) {
                compFinRequest.setQuarter(Integer.parseInt(content[2]));
            }

            String jsonRequest = compFinRequest.toJson();

            SimpleHttpTask task = new SimpleHttpTask(new RequestCallback() {
                @Override
                public void onError(String error) {

                    Intent intent = new Intent("id.co.belviria.postmaterial.action_company");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                    MessageField messageField = null;
                    EventType event = null;
                    intent.putExtra(messageField.HEADER.toString(), event.COMPANY_FINANCE);
                    intent.putExtra(messageField.CONTENT.toString(), "ERR:Unable to Retrieve Company Finance!\n" + error);
                    intent.putExtra(messageField.STRING.toString(), content);

                    broadcastIntent(intent);
                }

                @Override
                public void onResponse(String response, int returnCode) {
                    try {
                        JSONObject root = new JSONObject(response);

                        String stockCode = root.getString("stockCode");
                        JSONArray dataArray = root.getJSONArray("data");

                        // The price comes from the locally held RG-category quote: the last price,
                        // or the previous price when the last price is 0, or 0 when the stock is
                        // not found. Example: last 0 and previous 1500 gives 1500.
                        double lastPrice = 0;
                        Position2 position = FormatUtil.findStock(stockCode, ReportCategory.RG);
                        if (position != null) {
                            lastPrice = position.getLastPrice() == 0 ? position.getPrevPrice() : position.getLastPrice();
                        }

                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject companyFinance = dataArray.getJSONObject(i);
                            // One wrapper {data, stockCode, lastPrice} is sent as a JSON string
                            // for each period entry in the reply.
                            JSONObject message = new JSONObject();
                            message.put("data", companyFinance);
                            message.put("stockCode", stockCode);
                            message.put("lastPrice", lastPrice);

                            Intent intent = new Intent("id.co.belviria.postmaterial.action_company");
                            intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                            MessageField messageField = null;
                            EventType event = null;
                            intent.putExtra(messageField.HEADER.toString(), event.COMPANY_FINANCE);
                            intent.putExtra(messageField.CONTENT.toString(), message.toString());
                            intent.putExtra(messageField.STRING.toString(), content);

                            broadcastIntent(intent);
                        }

                    } catch (JSONException e) {
                        FormatUtil.log(logTag, "Send Comp Fin Error!" + e.getMessage());
                    }
                }

                @Override
                public void onComplete() {

                    Intent intent = new Intent("id.co.belviria.postmaterial.action_company");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                    MessageField messageField = null;
                    EventType event = null;
                    intent.putExtra(messageField.HEADER.toString(), event.COMPANY_FINANCE);
                    // "!@#" tells receivers that no more COMPANY_FINANCE entries follow for this
                    // request.
                    intent.putExtra(messageField.CONTENT.toString(), "!@#");
                    intent.putExtra(messageField.STRING.toString(), content);

                    broadcastIntent(intent);
                }
            }, new String[]{jsonRequest});
            task.execute(ApiUrls.getFinancialReportUrl());
        }
    }

    /**
     * Sends the account id from CONTENT in a TransRequest. Each item of the reply's data array
     * becomes its own CONDITIONAL_ORDER broadcast of the item's JSON text. Completion is signalled
     * by a separate CONDITIONAL_ORDER_END header rather than a "!@#" payload.
     */
    private void requestConditionalOrders(Intent intent) {

        // Here MessageField is used directly through the type, which reaches the same constant as
        // the null-variable form used elsewhere.
        String accountNumber = intent.getStringExtra(MessageField.CONTENT.toString());

        TransRequest transRequest = new TransRequest(StockData.userId, accountNumber);

        String jsonRequest = transRequest.toJson();

        SimpleHttpTask task = new SimpleHttpTask(new RequestCallback() {
            @Override
            public void onError(String error) {

                Intent intent = new Intent("id.co.belviria.postmaterial.action_order");
                intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                MessageField message = null;
                EventType event = null;
                intent.putExtra(message.HEADER.toString(), event.CONDITIONAL_ORDER);
                intent.putExtra(message.CONTENT.toString(), "ERR:" + error);

                broadcastIntent(intent);
            }

            @Override
            public void onResponse(String response, int returnCode) {

                try {
                    JSONObject root = new JSONObject(response);
                    JSONArray items = root.getJSONArray("data");

                    for (int i = 0; i < items.length(); i++) {

                        Intent intent = new Intent("id.co.belviria.postmaterial.action_order");
                        intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                        MessageField message = null;
                        EventType event = null;
                        intent.putExtra(message.HEADER.toString(), event.CONDITIONAL_ORDER);
                        intent.putExtra(message.CONTENT.toString(), items.get(i).toString());

                        broadcastIntent(intent);
                    }
                } catch (JSONException e) {
                    FormatUtil.log("JEX", e.getMessage());
                }

            }

            @Override
            public void onComplete() {

                Intent intent = new Intent("id.co.belviria.postmaterial.action_order");
                intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                MessageField message = null;
                EventType event = null;
                // The end of the list has its own event with no CONTENT extra.
                intent.putExtra(message.HEADER.toString(), event.CONDITIONAL_ORDER_END);

                broadcastIntent(intent);
            }
        }, new String[]{jsonRequest});
        task.execute(ApiUrls.getCondOrderListUrl());
    }

    /**
     * CONTENT must be {account, conditional order id}. Code 2 tells sendConditionalAction to
     * delete, and it also selects the DELETE_CONDITIONAL header for the replies.
     */
    private void deleteConditional(Intent intent) {

        String[] id = intent.getStringArrayExtra(MessageField.CONTENT.toString());

        if (id != null && id.length == 2) {
            sendConditionalAction(id[0], id[1], 2);
        }
    }

    /**
     * Posts content[0] itself as the request body rather than JSON built here, so the caller
     * supplies the full request text. A successful reply is broadcast whole as FIN_REP. The data
     * array is read only so that a reply lacking it throws JSONException and is logged instead of
     * broadcast.
     */
    private void requestFinancialReport(Intent intent) {

        MessageField messageField = null;
        String[] content = intent.getStringArrayExtra(messageField.CONTENT.toString());

        if (content != null) {

            // Final alias so that the error callback can echo the request array back in STRING.
            final String[] data = content;

            SimpleHttpTask task = new SimpleHttpTask(new RequestCallback() {
                @Override
                public void onError(String error) {

                    Intent intent = new Intent("id.co.belviria.postmaterial.action_company");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                    MessageField messageField = null;
                    EventType event = null;
                    intent.putExtra(messageField.HEADER.toString(), event.FIN_REP);
                    intent.putExtra(messageField.CONTENT.toString(), "ERR:Unable to Retrieve Company Finance!\n" + error);
                    intent.putExtra(messageField.STRING.toString(), data);

                    broadcastIntent(intent);
                }

                @Override
                public void onComplete() {

                }

                @Override
                public void onResponse(String response, int returnCode) {

                    try {
                        JSONObject obj = new JSONObject(response);
                        JSONArray dataArray = obj.getJSONArray("data");

                        Intent intent = new Intent("id.co.belviria.postmaterial.action_company");
                        intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                        MessageField messageField = null;
                        EventType event = null;
                        intent.putExtra(messageField.HEADER.toString(), event.FIN_REP);
                        intent.putExtra(messageField.CONTENT.toString(), obj.toString());

                        broadcastIntent(intent);
                    } catch (JSONException e) {
                        FormatUtil.log(logTag, "Fin Report Error!" + e.getMessage());
                    }

                }
            }, new String[]{content[0]});
            task.execute(ApiUrls.getFinRepUrl());
        }
    }

    /**
     * CONTENT must hold more than ten strings: 0 account, 1 PIN, 2 date, 3 amount, 4 amount in
     * words, 5 rdn account, 7 bank account, 8 reference id, 9 rdn bank, 10 broker account type.
     * The reply goes out as SUBMIT_FUND_WITHDRAWAL on action_account: "true" on success, otherwise
     * "false" followed by the server message.
     */
    private void submitFundWithdrawal(Intent intent) {

        MessageField messageField = null;

        final String[] data = intent.getStringArrayExtra(messageField.CONTENT.toString());

        if (data != null && data.length > 10) {

            FundWithdrawRequest withdrawRequest;

            // Accounts without a PIN session go through the non-PIN fields and also need data[11],
            // the broker name, so that branch needs at least twelve entries. Accounts with a
            // session put the id in the account slot.
            if (!StockData.pinSessionsByAccount.containsKey(data[0])) {
                withdrawRequest = new FundWithdrawRequest(StockData.userId, "");

                withdrawRequest.setAccountNonPin(data[0]);
                withdrawRequest.setBrokerName(data[11]);
            } else {
                withdrawRequest = new FundWithdrawRequest(StockData.userId, data[0]);
            }

            withdrawRequest.setBrokerAccType(data[10]);

            // The PIN is sent as its MD5 hash, like the passwords and PINs elsewhere in this
            // service.
            withdrawRequest.setPin(FormatUtil.md5(data[1]));

            // The date arrives as day-month-year and is sent as year-month-day for both the pay
            // date and the request date. If parsing returns null, both fields are left unset.
            Date currentDate = FormatUtil.parseDate(data[2], "dd-MM-yyyy");

            if (currentDate != null) {
                withdrawRequest.setPayDate(FormatUtil.formatDate(currentDate, "yyyy-MM-dd"));
                withdrawRequest.setRequestDate(FormatUtil.formatDate(currentDate, "yyyy-MM-dd"));
            }

            withdrawRequest.setAmount(data[3]);
            withdrawRequest.setInWord(data[4]);
            withdrawRequest.setRdnAccount(data[5]);
            withdrawRequest.setBankAccount(data[7]);
            withdrawRequest.setRefId(data[8]);
            withdrawRequest.setRdnBank(data[9]);

            String jsonRequest = withdrawRequest.toJson();

            final String request_code = data[0];

            SimpleHttpTask task = new SimpleHttpTask(new RequestCallback() {
                @Override
                public void onError(String error) {

                    Intent intent = new Intent();
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.setAction("id.co.belviria.postmaterial.action_account");

                    MessageField message = null;
                    intent.putExtra(message.CONTENT.toString(), error);

                    EventType event = null;

                    intent.putExtra(message.HEADER.toString(), event.SUBMIT_FUND_WITHDRAWAL);

                    broadcastIntent(intent);
                }

                @Override
                public void onComplete() {

                }

                @Override
                public void onResponse(String response, int returnCode) {

                    // Failure text is appended to "false" with no separator, so a server message
                    // "Limit" is broadcast as "falseLimit". A body that is not JSON gives
                    // "falseUnknown Error".
                    String content = "false";

                    if (returnCode != 200) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            if (obj.has("message")) {
                                content += obj.getString("message");
                            }
                        } catch (JSONException e) {
                            content += "Unknown Error";
                            FormatUtil.log(logTag, "Trade Error! " + e.getMessage());
                        }
                    } else {
                        // Success advances the account's PIN session counter when one exists,
                        // otherwise the login session counter. This matches which credential the
                        // request was built with.
                        LabeledCounter counter = StockData.pinSessionsByAccount.get(request_code);

                        if (counter == null) {
                            FormatUtil.advanceCallCount(StockData.loginSession);
                        } else {
                            FormatUtil.advanceCallCount(counter);
                        }

                        content = "true";
                    }

                    // setAction fills the action of the empty intent, so the result is the same
                    // action_account intent that the constructor form produces elsewhere.
                    Intent intent = new Intent();
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.setAction("id.co.belviria.postmaterial.action_account");

                    MessageField message = null;
                    intent.putExtra(message.CONTENT.toString(), content);

                    EventType event = null;

                    intent.putExtra(message.HEADER.toString(), event.SUBMIT_FUND_WITHDRAWAL);

                    broadcastIntent(intent);
                }
            }, new String[]{jsonRequest});
            task.execute(ApiUrls.getCashWithdrawUrl());
        }
    }

    /**
     * Loads a saved workspace by the name in CONTENT and broadcasts the raw reply as LOAD_STOCK on
     * action_personal; nothing is parsed here. An empty or missing name sends nothing.
     */
    private void loadPersonalQuote(Intent intent) {

        MessageField messageField = null;
        String content = intent.getStringExtra(messageField.CONTENT.toString());

        if (content != null && content.length() > 0) {

            try {
                WorkspaceRequest workspaceRequest = new WorkspaceRequest(StockData.userId);
                workspaceRequest.setWorkSpace(content);

                String jsonRequest = workspaceRequest.toJson();

                SimpleHttpTask httpTask = new SimpleHttpTask(new RequestCallback() {
                    @Override
                    public void onError(String error) {

                        Intent intent = new Intent("id.co.belviria.postmaterial.action_personal");
                        intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                        MessageField message = null;
                        EventType event = null;
                        intent.putExtra(message.HEADER.toString(), event.LOAD_STOCK);
                        intent.putExtra(message.CONTENT.toString(), "ERR:" + error);

                        broadcastIntent(intent);
                    }

                    @Override
                    public void onResponse(String response, int returnCode) {

                        Intent intent = new Intent("id.co.belviria.postmaterial.action_personal");
                        intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                        MessageField message = null;
                        EventType event = null;
                        intent.putExtra(message.HEADER.toString(), event.LOAD_STOCK);
                        intent.putExtra(message.CONTENT.toString(), response);

                        broadcastIntent(intent);

                    }

                    @Override
                    public void onComplete() {

                    }
                }, new String[]{jsonRequest});
                httpTask.execute(ApiUrls.getStockListUrl());
            } catch (NullPointerException e) {
                // The catch covers only the request-building steps before execute. It logs, and no
                // broadcast is sent.
                FormatUtil.log("Personal Quote", "Fail to load personal Quote");
            }
        }
    }

    /**
     * Needs a non-empty account id. Each order object in the reply's data array is broadcast as
     * ORDER_LIST {accountId, order JSON}. Errors use the same header, with an ERR: string in the
     * second slot.
     */
    private void requestOrderList(Intent intent) {

        MessageField messageField = null;
        final String accountId = intent.getStringExtra(messageField.CONTENT.toString());

        if (accountId != null && accountId.length() > 0) {

            TransRequest transRequest = new TransRequest(StockData.userId, accountId);

            String jsonRequest = transRequest.toJson();

            SimpleHttpTask httpTask = new SimpleHttpTask(new RequestCallback() {
                @Override
                public void onError(String error) {

                    Intent intent = new Intent("id.co.belviria.postmaterial.action_order");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                    MessageField message = null;
                    EventType event = null;
                    intent.putExtra(message.HEADER.toString(), event.ORDER_LIST);

                    String[] results = new String[]{accountId, "ERR:Unable to Retrieve Order List!" + error};

                    intent.putExtra(message.CONTENT.toString(), results);

                    broadcastIntent(intent);
                }

                @Override
                public void onComplete() {
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_order");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                    MessageField message = null;
                    EventType event = null;
                    intent.putExtra(message.HEADER.toString(), event.ORDER_LIST);

                    // {accountId, "!@#"} closes the order stream for this account, so receivers
                    // can finish the list for that account alone.
                    String[] results = new String[]{accountId, "!@#"};

                    intent.putExtra(message.CONTENT.toString(), results);

                    broadcastIntent(intent);
                }

                @Override
                public void onResponse(String response, int returnCode) {

                    try {
                        JSONObject root = new JSONObject(response);
                        JSONArray data = root.getJSONArray("data");

                        for (int i = 0; i < data.length(); i++) {

                            Intent intent = new Intent("id.co.belviria.postmaterial.action_order");
                            intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                            MessageField message = null;
                            EventType event = null;
                            intent.putExtra(message.HEADER.toString(), event.ORDER_LIST);

                            String[] results = new String[]{accountId, data.getJSONObject(i).toString()};

                            intent.putExtra(message.CONTENT.toString(), results);

                            broadcastIntent(intent);
                        }
                    } catch (JSONException e) {
                        FormatUtil.log(logTag, e.getMessage());
                    }
                }
            }, new String[]{jsonRequest});
            httpTask.execute(ApiUrls.getGetOrderUrl());
        }
    }

    /**
     * CONTENT must be {broker account id, PIN, tag}. The third value is never sent; it is only
     * echoed back in the reply array so the caller can match the reply.
     */
    private void requestPin(Intent intent) {

        MessageField messageField = null;
        final String[] content = intent.getStringArrayExtra(messageField.CONTENT.toString());

        if (content != null && content.length == 3) {

            PinValidationRequest pinValidationRequest = new PinValidationRequest();

            pinValidationRequest.setBrokerAccountId(content[0]);
            // The request is signed with the login session: its call count, FormatUtil.signRequest
            // over it, and its token. The login session counter must therefore be current before a
            // PIN is validated.
            pinValidationRequest.setCallCount(StockData.loginSession.getCallCount());
            pinValidationRequest.setPin(FormatUtil.md5(content[1]));
            pinValidationRequest.setSignature(FormatUtil.signRequest(StockData.loginSession));
            pinValidationRequest.setToken(StockData.loginSession.getToken());
            pinValidationRequest.setUserId(StockData.userId);

            String jsonRequest = pinValidationRequest.toJson();

            SimpleHttpTask httpTask = new SimpleHttpTask(new RequestCallback() {
                @Override
                public void onError(String error) {

                    Intent intent = new Intent("id.co.belviria.postmaterial.action_account");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                    MessageField message = null;
                    EventType event = null;
                    intent.putExtra(message.HEADER.toString(), event.PIN);

                    String[] results = new String[]{content[0], content[2], "ERR:" + error};

                    intent.putExtra(message.CONTENT.toString(), results);

                    broadcastIntent(intent);
                }

                @Override
                public void onComplete() {

                }

                @Override
                public void onResponse(String response, int returnCode) {

                    Intent intent = new Intent("id.co.belviria.postmaterial.action_account");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                    MessageField message = null;
                    EventType event = null;
                    intent.putExtra(message.HEADER.toString(), event.PIN);

                    String result = "ERR:Unknown Error";

                    if (response != null && response.length() > 0) {
                        try {
                            // A reply counts as success only when its message contains "Success"
                            // and a token is present. {"message":"PIN Success","token":"t1"} gives
                            // "true". {"message":"Wrong PIN"} gives "ERR:Wrong PIN". An empty
                            // reply, or one without a message, stays "ERR:Unknown Error".
                            JSONObject json = new JSONObject(response);

                            if (json.has("message")) {
                                result = json.getString("message");
                                if (result.contains("Success")) {
                                    if (json.has("token")) {
                                        result = "true";
                                        FormatUtil.advanceCallCount(StockData.loginSession);
                                        LabeledCounter labeledCounter = new LabeledCounter(0, json.getString("token"));
                                        // put replaces any earlier PIN session for the account, so
                                        // validating again restarts its call count at 0. From then
                                        // on, checkAccount reports the account as active and the
                                        // order methods advance this counter.
                                        StockData.pinSessionsByAccount.put(content[0], labeledCounter);
                                    } else {
                                        result = "ERR:Token Not Found!";
                                    }
                                } else {
                                    result = "ERR:" + result;
                                }
                            }
                        } catch (JSONException e) {
                            FormatUtil.log(logTag, response + " : " + e.getMessage());
                        }
                    }

                    String[] results = new String[]{content[0], content[2], result};

                    intent.putExtra(message.CONTENT.toString(), results);

                    broadcastIntent(intent);
                }
            }, new String[]{jsonRequest});
            httpTask.execute(ApiUrls.getLoginPinUrl());
        }
    }

    /**
     * Handles action_register by sending content[0] as the command of a SimpleRequest that carries
     * the user's token. The reply is ignored and nothing is broadcast. An empty or missing CONTENT
     * only prints a message.
     */
    private void registerNotice(Intent intent) {
        MessageField messageField = null;
        String[] content = intent.getStringArrayExtra(messageField.CONTENT.toString());

        if (content != null && content.length > 0) {

            try {
                SimpleRequest request = new SimpleRequest(StockData.userId, StockData.loginSession.getToken(), content[0]);
                String json = request.toJson();

                String body = "no body";

                if (!json.isEmpty()) {
                    body = json;
                }

                SimpleHttpTask task = new SimpleHttpTask(new RequestCallback() {
                    @Override
                    public void onError(String error) {
                        System.out.println("do error");
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onResponse(String response, int returnCode) {

                    }
                }, new String[]{body});
                task.execute(ApiUrls.getRegisterNoticeUrl());


            } catch (Exception e) {
                // ignore
            }
        } else {
            System.out.printf("Notice:register failed, empty content");
        }
    }

    /**
     * Handles action_request_list. Without a login session it returns at once. Otherwise it posts
     * a "LIST" NoticeRequest, passes the parsed notices to CloudBot.setNotices and, when the task
     * completes, broadcasts "!@#".
     */
    private void listNotices(Intent intent) {
        MessageField mf = null;
        intent.getStringArrayExtra(mf.CONTENT.toString());

        if (StockData.loginSession == null) {
            return;
        }
        try {
            String command = "LIST";
            NoticeRequest request = new NoticeRequest(StockData.userId, StockData.loginSession.getToken(), command);
            String json = request.toJson();

            String body = "no body";

            if (!json.isEmpty()) {
                body = json;
            }

            SimpleHttpTask task = new SimpleHttpTask(new RequestCallback() {
                @Override
                public void onError(String error) {

                }

                @Override
                public void onComplete() {

                    Intent intent = new Intent("id.co.belviria.postmaterial.action_notice");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    // setAction overwrites the action_notice given to the constructor, so
                    // receivers must filter on reload_list to get this end marker.
                    intent.setAction("id.co.belviria.postmaterial.reload_list");

                    MessageField message = null;
                    intent.putExtra(message.CONTENT.toString(), "!@#");

                    broadcastIntent(intent);
                }

                @Override
                public void onResponse(String response, int returnCode) {

                    NoticeListResponse res = new NoticeListResponse();
                    res.parse(response);

                    // If parsing yields no notice list, CloudBot keeps the notices it already had.
                    if (res.noticeList != null) {
                        CloudBot.setNotices(res.noticeList.notices);
                    }
                }
            }, new String[]{body});
            task.execute(ApiUrls.getNoticeUrl());
        } catch (IllegalArgumentException e) {
            // ignore
        }

    }

    /**
     * STRING names the workspace and must be non-empty; CONTENT is the stock list to store under
     * it. Replies are SAVE_STOCK {workspace, raw reply} or {workspace, "ERR:..."} on
     * action_personal.
     */
    private void saveStock(Intent intent) {

        MessageField messageField = null;

        String content = intent.getStringExtra(messageField.CONTENT.toString());
        final String last = intent.getStringExtra(messageField.STRING.toString());

        if (last != null && last.length() > 0) {

            WorkspaceRequest workspaceRequest = new WorkspaceRequest(StockData.userId);
            workspaceRequest.setWorkSpace(last);
            workspaceRequest.setStockList(content);

            String jsonRequest = workspaceRequest.toJson();

            SimpleHttpTask httpTask = new SimpleHttpTask(new RequestCallback() {
                @Override
                public void onError(String error) {

                    Intent intent = new Intent("id.co.belviria.postmaterial.action_personal");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                    MessageField message = null;
                    EventType event = null;
                    intent.putExtra(message.HEADER.toString(), event.SAVE_STOCK);

                    String[] results = new String[]{last, "ERR:" + error};

                    intent.putExtra(message.CONTENT.toString(), results);

                    broadcastIntent(intent);
                }

                @Override
                public void onComplete() {

                }

                @Override
                public void onResponse(String response, int returnCode) {

                    Intent intent = new Intent("id.co.belviria.postmaterial.action_personal");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                    MessageField message = null;
                    EventType event = null;
                    intent.putExtra(message.HEADER.toString(), event.SAVE_STOCK);

                    String[] results = new String[]{last, response};

                    intent.putExtra(message.CONTENT.toString(), results);

                    broadcastIntent(intent);
                }
            }, new String[]{jsonRequest});
            httpTask.execute(ApiUrls.getSaveStockListUrl());
        }
    }

    /**
     * CONTENT ints are {bs, price, volume, condition price, condition volume}. STRING is {account,
     * stock, condition, place time, board}. Both arrays must hold exactly five entries or nothing
     * is sent. The reply is SUBMIT_CONDITIONAL {account, result} on action_order, with "0" for
     * success.
     */
    private void submitConditional(Intent intent) {
        MessageField messageField = null;
        final int[] integers = intent.getIntArrayExtra(messageField.CONTENT.toString());
        final String[] strings = intent.getStringArrayExtra(messageField.STRING.toString());

        if (integers != null && strings != null && integers.length == 5 && strings.length == 5) {

            CondOrderRequest orderRequest = new CondOrderRequest(StockData.userId, strings[0]);

            orderRequest.setStockCode(strings[1]);
            orderRequest.setCondition(strings[2]);
            orderRequest.setPlaceTime(strings[3]);
            orderRequest.setBoardCode(strings[4]);

            orderRequest.setBs(integers[0]);
            orderRequest.setPrice(integers[1]);
            orderRequest.setVolume(integers[2]);
            orderRequest.setCondPrice(integers[3]);
            orderRequest.setCondVolume(integers[4]);

            // Every new conditional order is submitted with the status text "Not Executed".
            orderRequest.setStatus("Not Executed");

            String jsonRequest = orderRequest.toJson();

            final String accountId = orderRequest.getAccountId();

            SimpleHttpTask httpTask = new SimpleHttpTask(new RequestCallback() {
                @Override
                public void onError(String error) {

                    Intent intent = new Intent("id.co.belviria.postmaterial.action_order");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                    MessageField message = null;
                    EventType event = null;
                    intent.putExtra(message.HEADER.toString(), event.SUBMIT_CONDITIONAL);

                    String[] results = new String[]{accountId, "ERR:" + error};

                    intent.putExtra(message.CONTENT.toString(), results);

                    broadcastIntent(intent);
                }

                @Override
                public void onComplete() {

                }

                @Override
                public void onResponse(String response, int returnCode) {

                    // Newlines are stripped before the error body is parsed as JSON.
                    String newResponse = response.replace("\n", "");

                    String results;

                    if (returnCode != 200) {

                        try {

                            JSONObject obj = new JSONObject(newResponse);

                            if (obj.has("errorCode")) {

                                int errorCode = obj.getInt("errorCode");
                                String message = null;

                                if (obj.has("message")) {
                                    message = obj.getString("message");
                                }

                                results = "ERR:" + MenuHelper.getOrderErrorMessage(errorCode, message);
                            } else if (obj.has("message")) {
                                results = "ERR:" + obj.getString("message");
                            } else {
                                results = "0";
                            }

                        } catch (JSONException e) {
                            results = "ERR:Unknown Error";
                            FormatUtil.log(logTag, "Trade Error! " + e.getMessage());
                        }

                    } else {
                        results = "0";
                        // Success advances the account's PIN session counter, looked up in
                        // pinSessionsByAccount.
                        LabeledCounter tradeRequests = StockData.pinSessionsByAccount.get(accountId);
                        FormatUtil.advanceCallCount(tradeRequests);
                    }

                    Intent intent = new Intent("id.co.belviria.postmaterial.action_order");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                    MessageField message = null;
                    EventType event = null;
                    intent.putExtra(message.HEADER.toString(), event.SUBMIT_CONDITIONAL);

                    String[] content = new String[]{accountId, results};

                    intent.putExtra(message.CONTENT.toString(), content);

                    broadcastIntent(intent);
                }
            }, new String[]{jsonRequest});

            httpTask.execute(ApiUrls.getCondOrderUrl());
        }
    }

    /**
     * STRING must be {account, stock, board} and CONTENT must be {command, expiry, price, volume},
     * or nothing is sent. The outcome goes out as TRADE on action_buy_sell, together with the
     * command code.
     */
    private void submitTrade(Intent intent) {

        MessageField messageField = null;
        final int[] integers = intent.getIntArrayExtra(messageField.CONTENT.toString());
        final String[] strings = intent.getStringArrayExtra(messageField.STRING.toString());

        if (strings != null && integers != null && strings.length == 3 && integers.length == 4) {

            OrderRequest orderRequest = new OrderRequest(StockData.userId, strings[0]);
            // The reference id is the account id followed by the 14-digit local timestamp. Two
            // orders for one account within the same second therefore share it, while their
            // setRandomize values still differ.
            final String timestamp = FormatUtil.formatDate(Calendar.getInstance().getTime(), "yyyyMMddHHmmss");
            orderRequest.setRefId(orderRequest.getAccountId() + timestamp);
            orderRequest.setCommand(integers[0]);
            orderRequest.setExpiry(integers[1]);
            orderRequest.setPrice(integers[2]);
            orderRequest.setVolume(integers[3]);

            orderRequest.setStockCode(strings[1]);
            orderRequest.setBoardCode(strings[2]);

            // The source value 8 is the same value that login and logout pass in their own
            // requests.
            int source = 8;
            orderRequest.setSource(source);

            // Post-increment sends the current tradeCounter value, then moves it on by one for the
            // next trade.
            orderRequest.setRandomize(tradeCounter++);

            final String accountId = orderRequest.getAccountId();

            // The command is captured so that the reply broadcast can carry it in INTEGER, letting
            // receivers tell which command a result belongs to.
            final int commandCode = orderRequest.getCommand();

            String jsonRequest = orderRequest.toJson();

            SimpleHttpTask httpTask = new SimpleHttpTask(new RequestCallback() {
                @Override
                public void onError(String error) {
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_buy_sell");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                    MessageField message = null;
                    EventType event = null;
                    intent.putExtra(message.HEADER.toString(), event.TRADE);
                    intent.putExtra(message.CONTENT.toString(), error);

                    broadcastIntent(intent);
                }

                @Override
                public void onComplete() {

                }

                @Override
                public void onResponse(String response, int returnCode) {

                    String results;

                    if (returnCode != 200) {

                        try {
                            JSONObject obj = new JSONObject(response);

                            if (obj.has("errorCode")) {

                                int errorCode = obj.getInt("errorCode");
                                String message = null;

                                // For errorCode 503 with a message, the server text is shown as it
                                // is. Every other error code goes through
                                // MenuHelper.getOrderErrorMessage, with the message when present.
                                // A body with neither errorCode nor message uses
                                // getOrderErrorMessage(-1, null).
                                if (errorCode == 503 && obj.has("message")) {
                                    message = obj.getString("message");
                                } else {

                                    if (obj.has("message")) {
                                        message = obj.getString("message");
                                    }

                                    message = MenuHelper.getOrderErrorMessage(errorCode, message);
                                }

                                results = message;
                            } else if (obj.has("message")) {

                                String message = obj.getString("message");

                                results = message;
                            } else {

                                String message = MenuHelper.getOrderErrorMessage(-1, null);

                                results = message;
                            }

                        } catch (JSONException e) {
                            FormatUtil.log(logTag, "Trade Error! " + e.getMessage());
                            results = "Unknown Error";
                        }

                    } else {

                        LabeledCounter tradeRequests = StockData.pinSessionsByAccount.get(accountId);

                        FormatUtil.advanceCallCount(tradeRequests);

                        // Trade success is the literal "SUCCESS". Failures here are plain text
                        // without the ERR: prefix that most other methods use.
                        results = "SUCCESS";
                    }

                    Intent intent = new Intent();
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.setAction("id.co.belviria.postmaterial.action_buy_sell");

                    MessageField message = null;
                    EventType event = null;
                    intent.putExtra(message.HEADER.toString(), event.TRADE);
                    intent.putExtra(message.CONTENT.toString(), results);

                    message = null;
                    intent.putExtra(message.INTEGER.toString(), commandCode);

                    broadcastIntent(intent);
                }
            }, new String[]{jsonRequest});
            // THREAD_POOL_EXECUTOR lets this task run in parallel, instead of waiting behind other
            // tasks on the serial executor that plain AsyncTask execute uses.
            httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ApiUrls.getOrderUrl());
        }
    }

    /**
     * Needs a non-empty account number. Each trade object in the reply's data array is broadcast
     * as TRADE_LIST {account, trade JSON}, and completion sends {account, "!@#"}. Errors use the
     * same header with an ERR: string.
     */
    private void requestTradeListByAccount(Intent intent) {

        MessageField messageField = null;
        final String accountNumber = intent.getStringExtra(messageField.CONTENT.toString());

        if (accountNumber != null && accountNumber.length() > 0) {

            TransRequest transRequest = new TransRequest(StockData.userId, accountNumber);
            String jsonRequest = transRequest.toJson();

            SimpleHttpTask httpTask = new SimpleHttpTask(new RequestCallback() {
                @Override
                public void onError(String error) {
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_order");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                    MessageField message = null;
                    EventType event = null;
                    intent.putExtra(message.HEADER.toString(), event.TRADE_LIST);

                    String[] results = new String[]{accountNumber, "ERR:Unable to Retrieve Trade List!" + error};

                    intent.putExtra(message.CONTENT.toString(), results);

                    broadcastIntent(intent);
                }

                @Override
                public void onComplete() {
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_order");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                    MessageField message = null;
                    EventType event = null;
                    intent.putExtra(message.HEADER.toString(), event.TRADE_LIST);

                    String[] results = new String[]{accountNumber, "!@#"};

                    intent.putExtra(message.CONTENT.toString(), results);

                    broadcastIntent(intent);
                }

                @Override
                public void onResponse(String response, int returnCode) {

                    try {
                        JSONObject root = new JSONObject(response);
                        JSONArray data = root.getJSONArray("data");

                        for (int i = 0; i < data.length(); i++) {

                            Intent intent = new Intent("id.co.belviria.postmaterial.action_order");
                            intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                            MessageField message = null;
                            EventType event = null;
                            intent.putExtra(message.HEADER.toString(), event.TRADE_LIST);

                            String[] results = new String[]{accountNumber, data.getJSONObject(i).toString()};

                            intent.putExtra(message.CONTENT.toString(), results);

                            broadcastIntent(intent);
                        }
                    } catch (JSONException e) {
                        FormatUtil.log(logTag, e.getMessage());
                    }
                }
            }, new String[]{jsonRequest});
            httpTask.execute(ApiUrls.getTradeListUrl());
        }
    }

    /**
     * The receiver is registered only after a successful account load, and it is also removed on
     * logout, so it may not be registered here. unregisterReceiver then throws
     * IllegalArgumentException, a RuntimeException, which is logged.
     */
    @Override
    public void onDestroy() {
        FormatUtil.log(PostTransaction.class.getSimpleName(), "onDestroy");
        try {
            unregisterReceiver(networkReceiver);
        } catch (RuntimeException e) {
            FormatUtil.log(logTag, "RuntimeException : " + e.getMessage());
        }
        super.onDestroy();
    }

    /**
     * Started-only service: returning null refuses binding, so every request arrives through a
     * startService intent.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Static, so it is set when the class loads, before any instance method reads it, even though
     * it is declared after those methods.
     */
    private static String logTag = PostTransaction.class.getSimpleName();

    /**
     * Dispatches on the RequestCommand in the SERVICE_ID extra, and ignores intents that lack one
     * or carry another type there. DATA_FEED_SERVER, REQUEST_APP_SETTING and FINANCIAL_REPORT
     * always run here. REQUEST_FUNDAMENTAL, FUND_WITHDRAWAL, ADVERTISEMENT, REQUEST_CONTACT_US and
     * REQUEST_COR_ACT always go to the handler. COMPANY_FINANCE does nothing when
     * StockData.secondaryMode is inactive.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            MessageField messageField = null;
            // A non-null intent must carry extras; an intent with no extras at all throws here.
            final Object serviceId = intent.getExtras().get(messageField.SERVICE_ID.toString());
            // The action matters only for NOTICE_REQ_COMMAND, where it selects the notice
            // operation.
            final String action = intent.getAction();

            if (serviceId != null && serviceId instanceof RequestCommand) {

                switch ((RequestCommand) serviceId) {
                    case LOGIN:

                        if (StockData.secondaryMode.isActive()) {
                            login(intent);
                        } else {
                            offlineHandler.login(intent);
                        }

                        break;
                    case BANK_ACCOUNT:

                        if (StockData.secondaryMode.isActive()) {
                            requestBankAccount(intent);
                        } else {
                            offlineHandler.getBankAccount(intent);
                        }

                        break;
                    case LOGOUT:

                        if (StockData.secondaryMode.isActive()) {
                            logout(intent);
                        } else {
                            offlineHandler.logout(intent);
                        }

                        break;
                    case CHECK_ACCOUNT:

                        if (StockData.secondaryMode.isActive()) {
                            checkAccount(intent);
                        } else {
                            offlineHandler.checkAccount(intent);
                        }

                        break;
                    case ORDER_LIST:

                        if (StockData.secondaryMode.isActive()) {
                            requestOrderList(intent);
                        } else {
                            offlineHandler.loadOrderList(intent);
                        }

                        break;
                    case TRADE_LIST:

                        if (StockData.secondaryMode.isActive()) {
                            requestTradeListByAccount(intent);
                        } else {
                            offlineHandler.loadTradeList(intent);
                        }

                        break;
                    case PORTFOLIO:

                        if (StockData.secondaryMode.isActive()) {
                            // PORTFOLIO passes just the CONTENT string, asking for balance and
                            // stock list for one account.
                            requestPortfolio(intent.getStringExtra(messageField.CONTENT.toString()));
                        } else {
                            offlineHandler.portfolio(intent);
                        }
                        break;
                    case TRADING_LIMIT:

                        if (StockData.secondaryMode.isActive()) {
                            requestTradingLimit(intent);
                        } else {
                            offlineHandler.loadTradingLimit(intent);
                        }

                        break;

                    case TRADE:

                        if (StockData.secondaryMode.isActive()) {
                            submitTrade(intent);
                        } else {
                            offlineHandler.trade(intent);
                        }

                        break;
                    case WITHDRAW:

                        if (StockData.secondaryMode.isActive()) {
                            withdrawOrder(intent);
                        } else {
                            offlineHandler.withdrawOrder(intent);
                        }

                        break;
                    case ONE_TIME_IHSG:

                        if (StockData.secondaryMode.isActive()) {
                            requestOneTimeIhsg();
                        } else {
                            offlineHandler.getOneTimeIhsg();
                        }

                        break;
                    case PIN:

                        if (StockData.secondaryMode.isActive()) {
                            requestPin(intent);
                        } else {
                            offlineHandler.verifyPin(intent);
                        }

                        break;
                    case AMEND:

                        if (StockData.secondaryMode.isActive()) {
                            amendOrder(intent);
                        } else {
                            offlineHandler.amendOrder(intent);
                        }

                        break;
                    case CHANGE_PASSWORD:

                        if (StockData.secondaryMode.isActive()) {
                            changePassword(intent);
                        } else {
                            offlineHandler.changePassword(intent);
                        }

                        break;
                    case DATA_FEED_SERVER:
                        // false marks the first attempt, so requestDataFeed still has its one
                        // retry available.
                        requestDataFeed(false);
                        break;
                    case COMBINED_PORTFOLIO:

                        if (StockData.secondaryMode.isActive()) {
                            requestCombinedPortfolio(intent);
                        } else {
                            offlineHandler.checkCombinedPortfolio(intent);
                        }

                        break;

                    case SHUT_DOWN:
                        String msg = "Stopping Transaction";
                        FormatUtil.log("PostTransaction", msg);
                        // stopSelf ends the service, and onDestroy then removes the connectivity
                        // receiver.
                        this.stopSelf();
                        break;
                    case REQUEST_FUNDAMENTAL:

                        offlineHandler.loadStockFundamental(intent);

                        break;
                    case CHANGE_PIN:

                        if (StockData.secondaryMode.isActive()) {
                            changePin(intent);
                        } else {
                            offlineHandler.changePin(intent);
                        }

                        break;
                    case CONDITIONAL_ORDER:

                        if (StockData.secondaryMode.isActive()) {
                            requestConditionalOrders(intent);
                        } else {
                            offlineHandler.getConditionalOrder(intent);
                        }

                        break;
                    case SUBMIT_CONDITIONAL:

                        if (StockData.secondaryMode.isActive()) {
                            submitConditional(intent);
                        } else {
                            offlineHandler.submitConditionalOrder(intent);
                        }

                        break;
                    case DELETE_CONDITIONAL:

                        if (StockData.secondaryMode.isActive()) {
                            deleteConditional(intent);
                        } else {
                            offlineHandler.deleteConditionalOrder(intent);
                        }

                        break;
                    case ACTIVATE_CONDITIONAL:

                        if (StockData.secondaryMode.isActive()) {
                            activateConditional(intent);
                        } else {
                            offlineHandler.activateConditionalOrder(intent);
                        }

                        break;
                    case FUND_WITHDRAWAL:

                        offlineHandler.requestFundWithdrawal();

                        break;
                    case SUBMIT_FUND_WITHDRAWAL:

                        if (StockData.secondaryMode.isActive()) {
                            submitFundWithdrawal(intent);
                        } else {
                            offlineHandler.submitFundWithdrawal(intent);
                        }

                        break;

                    case REQUEST_APP_SETTING:

                        requestAppSetting(intent);

                        break;
                    case COMPANY_FINANCE:

                        if (StockData.secondaryMode.isActive()) {
                            requestCompanyFinance(intent);
                        }

                        break;
                    case FINANCIAL_REPORT:

                        requestFinancialReport(intent);

                        break;
                    case ADVERTISEMENT:

                        offlineHandler.getAdvertisement();

                        break;
                    case REQUEST_CONTACT_US:

                        offlineHandler.getContact();

                        break;

                    case REQUEST_COR_ACT:

                        offlineHandler.startCorporateActions();

                        break;

                    case NOTICE_REQ_COMMAND:

                        // Notice commands need StockData.isAvailable() and a CloudBot token;
                        // otherwise the command is dropped without any message.
                        if (!StockData.isAvailable() || CloudBot.getToken() == null) {

                            break;
                        }

                        if (action != null) {

                            // Action strings map to codes: request_list 0, register 1, submit 2,
                            // custom 3, query 4. Any other action keeps -1 and is printed by the
                            // default branch.
                            int cmd = -1;

                            switch (action) {
                                case "id.co.belviria.postmaterial.action_request_list":
                                    cmd = 0;
                                    break;
                                case "id.co.belviria.postmaterial.action_register":
                                    cmd = 1;
                                    break;
                                case "id.co.belviria.postmaterial.action_submit":
                                    cmd = 2;
                                    break;
                                case "id.co.belviria.postmaterial.action_custom":
                                    cmd = 3;
                                    break;
                                case "id.co.belviria.postmaterial.action_query":
                                    cmd = 4;
                                    break;
                            }

                            switch (cmd) {
                                case 0:
                                    listNotices(intent);
                                    break;
                                case 1:
                                    registerNotice(intent);
                                    break;
                                case 2:
                                    addNotice(intent);
                                    break;
                                case 3:
                                    handleCustomCommand(intent);
                                    break;
                                case 4:
                                    sendCloudCommand(intent, "QUERY");
                                    break;
                                default:
                                    System.out.printf("Notice:Command not implemented %s\n", action);
                                    break;
                            }
                        } else {
                            System.out.println("Notice:Command not found");
                        }

                        break;

                    case SAVE_STOCK:

                        if (StockData.secondaryMode.isActive()) {
                            saveStock(intent);
                        } else {
                            offlineHandler.saveStock(intent);
                        }

                        break;
                    case LOAD_STOCK:

                        if (StockData.secondaryMode.isActive()) {
                            loadPersonalQuote(intent);
                        } else {
                            offlineHandler.loadStock(intent);
                        }

                        break;

                        default:
                            break;

                }
            }
        }

        // Returns the base Service result, so the restart behaviour after the process is killed is
        // Android's default for started services.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the account from STRING, the conditional order number from CONTENT (-1 when absent)
     * and the on/off flag from BOOLEAN (true when absent). Example: order 17 with the flag false
     * calls sendConditionalAction(account, "17", 0). An absent order number sends nothing, and a
     * null account is stopped inside sendConditionalAction.
     */
    private void activateConditional(Intent intent) {

        MessageField messageField = null;
        String account = intent.getStringExtra(messageField.STRING.toString());

        int orderNumber = intent.getIntExtra(messageField.CONTENT.toString(), -1);

        messageField = null;
        boolean isChecked = intent.getBooleanExtra(messageField.BOOLEAN.toString(), true);

        if (orderNumber != -1) {
            sendConditionalAction(account, "" + orderNumber, isChecked ? 1 : 0);
        }
    }

    /**
     * Runs CloudBot.registerDevice with the application context on a new thread, so the login
     * callback that calls this returns without waiting for registration.
     */
    private void startCloudBot() {
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                CloudBot.registerDevice(getApplicationContext());
            }
        });
        th.start();
    }

    /**
     * Second step of login: it needs StockData.userId and loginSession from a successful login and
     * signs the request with that session. On completion it appends the grouped accounts to
     * StockData.accounts, registers the connectivity receiver, resets the failure counter and
     * starts the login checker. It then broadcasts TRADING_ACCOUNT with "true" or the first error.
     */
    private void loadTradingAccounts() {

        // TradeAccountRequest takes the whole session counter along with the signature, not just
        // the token.
        TradeAccountRequest request = new TradeAccountRequest(StockData.userId, StockData.loginSession, FormatUtil.signRequest(StockData.loginSession));
        String json = request.toJson();

        SimpleHttpTask httpTask = new SimpleHttpTask(new RequestCallback() {

            // Per-request state of this callback instance: accounts grouped by type, plus the
            // errors seen. onComplete consumes both.
            private List<Account> regular = new ArrayList<>();
            private List<Account> marginList = new ArrayList<>();
            private List<Account> syariahList = new ArrayList<>();
            private List<String> errors = new ArrayList<>();

            @Override
            public void onError(String error) {
                errors.add(error);
            }

            @Override
            public void onResponse(String response, int returnCode) {

                if (response != null && response.length() > 0) {
                    try {
                        JSONObject json = new JSONObject(response);

                        // A message key marks a refusal. Its text becomes the result that
                        // onComplete broadcasts, and no accounts are parsed.
                        if (json.has("message")) {
                            String msg = json.getString("message");
                            errors.add(msg);
                        } else {
                            // Reset before parsing, so an earlier login's day-trade flag does not
                            // carry over; any Day Trade account sets it again.
                            StockData.hasDayTradeAccount = false;
                            JSONArray data = json.getJSONArray("data");
                            HashMap<String, Account> accountByRdn = new HashMap<>();

                            for (int i = 0; i < data.length(); i++) {
                                JSONObject account = data.getJSONObject(i);
                                Account parsed = ApiParser.parseAccount(account.toString());
                                // Types other than these five strings match no case. Such accounts
                                // join no group and so never reach StockData.accounts, but they
                                // are still indexed for fee matching below. Day Trade accounts
                                // join the margin group.
                                switch (parsed.getType()) {
                                    case "Regular":
                                        regular.add(parsed);
                                        break;
                                    case "Margin":
                                        marginList.add(parsed);
                                        break;
                                    case "Day Trade":
                                        StockData.hasDayTradeAccount = true;
                                        marginList.add(parsed);
                                        break;
                                    case "Regular Syariah":
                                    case "Syariah":
                                        syariahList.add(parsed);
                                        break;
                                }
                                // Indexed by account number so that the feeinfo entries, which
                                // name the account by custid, can be matched to it.
                                accountByRdn.put(parsed.getAccountNumber(), parsed);
                            }

                            if (json.has("feeinfo")) {
                                JSONArray fee = json.getJSONArray("feeinfo");

                                for (int i = 0; i < fee.length(); i++) {
                                    JSONObject feeinfo = fee.getJSONObject(i);
                                    // Fee entries with an unknown custid are skipped; matched
                                    // accounts get their buy and sell fees set.
                                    Account d = accountByRdn.get(feeinfo.getString("custid"));
                                    if (d != null) {
                                        d.buyFee = feeinfo.getDouble("oltfeebuy");
                                        d.sellFee = feeinfo.getDouble("oltfeesell");
                                    }
                                }
                            }

                            // A successful account load advances the login session counter, which
                            // later signed requests read.
                            FormatUtil.advanceCallCount(StockData.loginSession);

                            // Load day trade list
                            if (StockData.hasDayTradeAccount) {
                                // Volley method 1 is POST. The body is built in getBody from the
                                // current user id and token.
                                StringRequest request = new StringRequest(1, ApiUrls.getDayTradeStocksUrl(),
                                        new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                try {
                                                    Gson gson = new Gson();
                                                    StockSelection sel = gson.fromJson(response, StockSelection.class);

                                                    // Codes are appended to StockData.dayTradeCodes. Any
                                                    // parse failure is swallowed, leaving the collection
                                                    // as it was.
                                                    if (sel.stocks != null) {
                                                        for (String stock : sel.stocks) {
                                                            StockData.dayTradeCodes.add(stock);
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    // ignore
                                                }
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                // Errors on the day-trade list are shown as a notice
                                                // through MainActivity, not broadcast.
                                                MainActivity.showNotice("Notice", error.getMessage());
                                            }
                                        }) {
                                    @Override
                                    public byte[] getBody() {
                                        // Built each time Volley asks for the body, so it reads
                                        // the token current at send time. getBytes uses the
                                        // platform default charset.
                                        JsonPayload payload = new JsonPayload();
                                        payload.userId = StockData.userId;
                                        payload.token = StockData.loginSession.getToken();
                                        String json = payload.toJson();
                                        return json.getBytes();

                                    }

                                    @Override
                                    public String getBodyContentType() {
                                        return "application/json";
                                    }
                                };
                                RequestManager.getInstance(getApplicationContext()).addToRequestQueue(request);
                            }
                        }
                    } catch (JSONException e) {
                        FormatUtil.log(logTag, response + " : " + e.getMessage());
                    }
                }
            }

            @Override
            public void onComplete() {

                String results = "true";

                // Only the first error is reported. The parsed account lists are then dropped, and
                // no receiver, counter reset or checker is set up.
                if (!errors.isEmpty()) {
                    results = errors.get(0);
                } else {

                    // Groups are appended in a fixed order: regular, then margin (including day
                    // trade), then syariah. Each group is sorted by Account's natural order before
                    // it is added, and existing entries in StockData.accounts are kept.
                    if (!regular.isEmpty()) {
                        Collections.sort(regular);

                        StockData.accounts.addAll(regular);
                    }

                    if (!marginList.isEmpty()) {
                        Collections.sort(marginList);

                        StockData.accounts.addAll(marginList);
                    }

                    if (!syariahList.isEmpty()) {
                        StockData.hasSyariahAccount = true;
                        Collections.sort(syariahList);

                        StockData.accounts.addAll(syariahList);
                    }

                    // The connectivity receiver is registered only at this point, which is why
                    // logout and onDestroy unregister it inside try blocks.
                    IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
                    registerReceiver(networkReceiver, filter);

                    // Starts the failure counter at 0 before the checker begins polling.
                    StockData.selectedIndex = 0;

                    startLoginChecker();
                }

                Intent intent = new Intent("id.co.belviria.postmaterial.action_login");
                intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                MessageField message = null;
                EventType event = null;
                intent.putExtra(message.HEADER.toString(), event.TRADING_ACCOUNT);
                intent.putExtra(message.CONTENT.toString(), results);

                broadcastIntent(intent);
            }
        }, new String[]{json});
        httpTask.execute(ApiUrls.getAccListUrl());
    }


    /**
     * Needs USERNAME and PASSWORD extras, and the password is sent as its MD5 hash. A success
     * creates the login session and chains the trading-account load, the app settings and, when
     * available, CloudBot registration. The LOGIN event is broadcast only on failure; success
     * reaches receivers later as TRADING_ACCOUNT.
     */
    private void login(Intent intent) {

        MessageField messageField = null;
        String userName = intent.getStringExtra(messageField.USERNAME.toString());
        String password = intent.getStringExtra(messageField.PASSWORD.toString());

        if (userName != null && password != null) {

            // userId is upper-cased and trimmed before the call, so " abc " becomes "ABC". The
            // request and its callbacks use that normalised id, and a failed login sets it back to
            // null.
            StockData.userId = userName.toUpperCase().trim();

            LoginRequest loginRequest = new LoginRequest(StockData.userId, FormatUtil.md5(password), "8");
            String json = loginRequest.toJson();

            SimpleHttpTask httpTask = new SimpleHttpTask(new RequestCallback() {
                @Override
                public void onError(String error) {

                    Intent intent = new Intent("id.co.belviria.postmaterial.action_login");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                    MessageField message = null;
                    EventType event = null;
                    intent.putExtra(message.HEADER.toString(), event.LOGIN);
                    intent.putExtra(message.CONTENT.toString(), error);

                    broadcastIntent(intent);
                }

                @Override
                public void onComplete() {

                }

                @Override
                public void onResponse(String response, int returnCode) {

                    // An empty or null reply sends no broadcast at all.
                    if (response != null && response.length() > 0) {
                        try {
                            JSONObject json = new JSONObject(response);

                            // Only the exact text "Login Success" counts as success. A missing
                            // message key throws JSONException and is broadcast as a failure with
                            // the exception text.
                            String messageContent = json.getString("message");

                            if (messageContent.equals("Login Success")) {

                                // The new session counter starts at call count 0 with the returned
                                // token.
                                StockData.loginSession = new LabeledCounter(0, json.getString("token"));

                                if (json.has("chartLink")) {
                                    StockData.chartLink = json.getString("chartLink");
                                }

                                if (json.has("passStatus")) {
                                    // Only the exact value "expired" marks the password as
                                    // expired; any other passStatus clears the flag.
                                    StockData.isPasswordExpired = json.getString("passStatus").equals("expired");
                                }

                                if (json.has("passMessage")) {
                                    StockData.passwordMessage = json.getString("passMessage");
                                }

                                loadTradingAccounts();
                                ServiceRequests.requestAppSetting(getApplicationContext());
                                if (StockData.isAvailable()) {
                                    startCloudBot();
                                }

                            } else {

                                StockData.loginSession = null;
                                StockData.userId = null;

                                Intent intent = new Intent("id.co.belviria.postmaterial.action_login");
                                intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                                MessageField message = null;
                                EventType event = null;
                                intent.putExtra(message.HEADER.toString(), event.LOGIN);
                                intent.putExtra(message.CONTENT.toString(), messageContent);

                                broadcastIntent(intent);
                            }

                        } catch (JSONException e) {
                            FormatUtil.log(logTag, response + " : " + e.getMessage());
                            Intent intent = new Intent("id.co.belviria.postmaterial.action_login");
                            intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                            MessageField message = null;
                            EventType event = null;
                            intent.putExtra(message.HEADER.toString(), event.LOGIN);
                            intent.putExtra(message.CONTENT.toString(), e.getMessage());

                            broadcastIntent(intent);
                        }
                    }
                }
            }, new String[]{json});
            httpTask.execute(ApiUrls.getLoginUrl());
        }
    }

    /**
     * Answers without a network call. CONTENT {account, tag} is echoed back as CHECK_ACCOUNT
     * {account, tag, "true" or "false"}, true when requestPin has stored a PIN session for that
     * account.
     */
    private void checkAccount(Intent intent) {
        MessageField messageField = null;
        final String[] account = intent.getStringArrayExtra(messageField.CONTENT.toString());

        if (account != null && account.length == 2) {

            String isActive = "false";

            if (StockData.pinSessionsByAccount.containsKey(account[0])) {
                isActive = "true";
            }

            Intent intent1 = new Intent("id.co.belviria.postmaterial.action_account");
            intent1.addCategory("id.co.belviria.postmaterial.category_broadcast");

            messageField = null;
            EventType eventField = null;
            intent1.putExtra(messageField.HEADER.toString(), eventField.CHECK_ACCOUNT);
            String[] results = new String[]{account[0], account[1], isActive};
            intent1.putExtra(messageField.CONTENT.toString(), results);
            broadcastIntent(intent1);
        }
    }

    /**
     * Fetches getDelayedCompositeUrl once with an empty body. ApiParser.parseIhsgDelayed turns the
     * reply into the ONE_TIME_IHSG payload on action_login. Empty replies, and replies for which
     * the parser returns null, are dropped without a broadcast.
     */
    private void requestOneTimeIhsg() {

        SimpleHttpTask httpTask = new SimpleHttpTask(new RequestCallback() {
            @Override
            public void onError(String error) {
                Intent intent = new Intent("id.co.belviria.postmaterial.action_login");
                intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                MessageField message = null;
                EventType event = null;
                intent.putExtra(message.HEADER.toString(), event.ONE_TIME_IHSG);
                intent.putExtra(message.CONTENT.toString(), "ERR:IHSG Request Error!\n" + error);

                broadcastIntent(intent);
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onResponse(String response, int returnCode) {

                if (!response.equals("")) {

                    String data = ApiParser.parseIhsgDelayed(response);

                    if (data != null) {

                        Intent intent = new Intent("id.co.belviria.postmaterial.action_login");
                        intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                        MessageField message = null;
                        EventType event = null;
                        intent.putExtra(message.HEADER.toString(), event.ONE_TIME_IHSG);
                        intent.putExtra(message.CONTENT.toString(), data);

                        broadcastIntent(intent);
                    }
                }
            }
        }, new String[]{""});
        httpTask.execute(ApiUrls.getDelayedCompositeUrl());
    }

    /**
     * When CONTENT is true, only two local broadcasts are sent: LOGOUT_PIN "true" on action_main,
     * and CHECK_ACCOUNT {"BUY","BUY","clear"} on action_account. No server call is made and the
     * sessions are left alone. Otherwise the login checker is interrupted and, if a session
     * exists, a signed logout request is sent.
     */
    private void logout(Intent intent) {

        MessageField message = null;
        boolean transferred = intent.getBooleanExtra(message.CONTENT.toString(), false);

        if (transferred) {

            Intent i = new Intent("id.co.belviria.postmaterial.action_main");
            i.addCategory("id.co.belviria.postmaterial.category_broadcast");

            MessageField messageField = null;
            EventType event = null;
            i.putExtra(messageField.HEADER.toString(), event.LOGOUT_PIN);
            i.putExtra(messageField.CONTENT.toString(), "true");

            broadcastIntent(i);

            Intent intent1 = new Intent("id.co.belviria.postmaterial.action_account");
            intent1.addCategory("id.co.belviria.postmaterial.category_broadcast");

            messageField = null;
            event = null;
            intent1.putExtra(messageField.HEADER.toString(), event.CHECK_ACCOUNT);
            String[] results = new String[]{"BUY", "BUY", "clear"};
            intent1.putExtra(messageField.CONTENT.toString(), results);

            broadcastIntent(intent1);
        } else {

            // The interrupt only cuts the checker's current sleep short; the loop itself ends once
            // StockData.userId is null, which happens below.
            if (loginCheckerThread != null && loginCheckerThread.isAlive()) {
                loginCheckerThread.interrupt();
            }

            if (StockData.userId != null && StockData.loginSession != null) {
                // LogoutRequest takes the session counter and its signature, so the logout is
                // signed like the account load.
                final LogoutRequest logoutRequest = new LogoutRequest(StockData.userId, "8", StockData.loginSession, FormatUtil.signRequest(StockData.loginSession));

                String request = logoutRequest.toJson();

                SimpleHttpTask httpTask = new SimpleHttpTask(new RequestCallback() {
                    @Override
                    public void onError(String error) {

                        Intent intent = new Intent("id.co.belviria.postmaterial.action_login");
                        intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                        MessageField message = null;
                        EventType event = null;
                        intent.putExtra(message.HEADER.toString(), event.LOGOUT);
                        intent.putExtra(message.CONTENT.toString(), "ERR:" + error);

                        broadcastIntent(intent);
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onResponse(String response, int returnCode) {

                        if (response != null && response.length() > 0) {

                            // The result stays "true" unless the reply carries a message, which
                            // then replaces it.
                            String result = "true";

                            try {
                                JSONObject root = new JSONObject(response);

                                if (root.has("message")) {
                                    String msg = root.getString("message");
                                    result = msg;
                                } else {
                                    FormatUtil.log(getClass().getSimpleName(), response);
                                }
                            } catch (JSONException e) {
                                FormatUtil.log(logTag, response + " : " + e.getMessage());
                            }

                            // The receiver is removed only when a non-empty reply arrives. The
                            // RuntimeException catch covers the case where it is not registered.
                            try {
                                unregisterReceiver(networkReceiver);
                            } catch (RuntimeException e) {
                                FormatUtil.log(logTag, "RuntimeException : " + e.getMessage());
                            }

                            Intent intent = new Intent("id.co.belviria.postmaterial.action_login");
                            intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                            MessageField message = null;
                            EventType event = null;
                            intent.putExtra(message.HEADER.toString(), event.LOGOUT);
                            intent.putExtra(message.CONTENT.toString(), result);

                            broadcastIntent(intent);
                        }
                    }
                }, new String[]{request});

                httpTask.execute(ApiUrls.getLogoutUrl());
                // Cleared right after the request starts, not in its callback, so the checker loop
                // sees the user as logged out at once. loginSession is not changed here.
                StockData.userId = null;
            }
        }
    }

    /**
     * Starts one polling thread unless one is already alive. Every two seconds it posts the user
     * id and token to the login check URL. Each transport error adds 1 to StockData.selectedIndex,
     * and a 501 reply clears StockData.userId, which ends the loop, and broadcasts a relogin
     * message.
     */
    private void startLoginChecker() {

        if (loginCheckerThread == null || !loginCheckerThread.isAlive()) {

            loginCheckerThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    // The condition is read again on each pass, so clearing userId in logout or on
                    // a 501 stops the loop within one sleep.
                    while (StockData.userId != null && StockData.loginSession != null) {

                        // too many failures: wait for the network receiver to reset the counter
                        if (StockData.selectedIndex > 20) {
                            try {
                                Thread.sleep(2000L);
                            } catch (InterruptedException e) {
                                FormatUtil.log(logTag, "Check Login Interrupted");
                            }
                            continue;
                        }

                        // A fresh request on each pass picks up the current token.
                        BaseRequest baseRequest = new BaseRequest(StockData.userId, StockData.loginSession.getToken());

                        String json = baseRequest.toJson();

                        SimpleHttpTask httpTask = new SimpleHttpTask(new RequestCallback() {
                            @Override
                            public void onError(String error) {

                                if (StockData.userId != null) {

                                    StockData.selectedIndex++;

                                    // Equality rather than >= makes the message fire once per run
                                    // of failures. Counts 1 to 19 stay silent, 20 broadcasts, and
                                    // 21 and above make the loop only sleep until the network
                                    // receiver or a new account load resets the counter.
                                    if (StockData.selectedIndex == 20) {
                                        broadcastServerError(error + "\nPlease Check Internet Connection and Try Again!");
                                    }
                                }
                            }

                            @Override
                            public void onComplete() {

                            }

                            @Override
                            public void onResponse(String response, int returnCode) {

                                // The userId check means that once one 501 has cleared it, later
                                // 501 replies skip the broadcast.
                                if (returnCode == 501 && StockData.userId != null) {

                                    FormatUtil.log("CheckLogin", returnCode + " : " + StockData.userId);

                                    StockData.userId = null;

                                    final String close_server = "Closed From Server, Please Relogin";
                                    broadcastServerError(close_server);
                                }
                            }
                        }, new String[]{json});
                        httpTask.execute(ApiUrls.getCekLoginUrl());

                        // The sleep runs whether or not the reply has arrived, so with slow
                        // replies several checks can be in flight at once.
                        try {
                            Thread.sleep(2000L);
                        } catch (InterruptedException e) {
                            FormatUtil.log(logTag, "Check Login Interrupted");
                        }
                    }

                    FormatUtil.log(logTag, "loginCheckerThread died!" + StockData.selectedIndex);
                }
            });
            loginCheckerThread.start();
        }
    }

    /**
     * Cash balance, then stock list, for one account. A 200 broadcasts PORTFOLIO_BALANCE {account,
     * raw reply} and starts requestPortfolioList. Non-200 replies and transport errors go out as
     * PORTFOLIO {account, "ERR:..."}. A null account sends nothing.
     */
    private void requestPortfolio(final String accountNumber) {
        if (accountNumber != null) {

            TransRequest transRequest = new TransRequest(StockData.userId, accountNumber);
            String jsonRequest = transRequest.toJson();

            SimpleHttpTask httpTask = new SimpleHttpTask(new RequestCallback() {
                @Override
                public void onError(String error) {

                    Intent intent = new Intent("id.co.belviria.postmaterial.action_portfolio");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                    MessageField message = null;
                    EventType event = null;
                    intent.putExtra(message.HEADER.toString(), event.PORTFOLIO);

                    String[] results = new String[]{accountNumber, "ERR:Portfolio Balance Error!" + error};

                    intent.putExtra(message.CONTENT.toString(), results);

                    broadcastIntent(intent);
                }

                @Override
                public void onComplete() {

                }

                @Override
                public void onResponse(String response, int returnCode) {

                    if (returnCode == 200) {

                        Intent intent = new Intent("id.co.belviria.postmaterial.action_portfolio");
                        intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                        MessageField message = null;
                        EventType event = null;
                        intent.putExtra(message.HEADER.toString(), event.PORTFOLIO_BALANCE);

                        String[] results = new String[]{accountNumber, response};

                        intent.putExtra(message.CONTENT.toString(), results);

                        broadcastIntent(intent);

                        requestPortfolioList(accountNumber);

                    } else {

                        String result;

                        try {
                            JSONObject json = new JSONObject(response);

                            if (json.has("message")) {
                                result = "ERR:" + json.getString("message");
                            } else {
                                result = "ERR:Unknown Error " + returnCode;
                            }

                            Intent intent = new Intent("id.co.belviria.postmaterial.action_portfolio");
                            intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                            MessageField message = null;
                            EventType event = null;
                            intent.putExtra(message.HEADER.toString(), event.PORTFOLIO);

                            String[] results = new String[]{accountNumber, result};

                            intent.putExtra(message.CONTENT.toString(), results);

                            broadcastIntent(intent);

                        } catch (JSONException e) {
                            // An error body that is not JSON is only logged, so receivers get no
                            // PORTFOLIO event for this account.
                            FormatUtil.log(logTag, e.getMessage());
                        }
                    }
                }
            }, new String[]{jsonRequest});

            httpTask.execute(ApiUrls.getCashBalanceUrl());
        }
    }

    /**
     * Posts to the stock balance URL and broadcasts each holding as PORTFOLIO {account, holding
     * JSON}. Each call's completion sends one PORTFOLIO_END, so a combined request yields one end
     * event per account.
     */
    private void requestPortfolioList(final String accountNumber) {

        TransRequest transRequest = new TransRequest(StockData.userId, accountNumber);
        String jsonRequest = transRequest.toJson();

        SimpleHttpTask httpTask = new SimpleHttpTask(new RequestCallback() {
            @Override
            public void onError(String error) {

                Intent intent = new Intent("id.co.belviria.postmaterial.action_portfolio");
                intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                MessageField message = null;
                EventType event = null;
                intent.putExtra(message.HEADER.toString(), event.PORTFOLIO);

                String[] results = new String[]{accountNumber, "ERR:" + error};

                intent.putExtra(message.CONTENT.toString(), results);

                broadcastIntent(intent);
            }

            @Override
            public void onComplete() {

                Intent intent = new Intent("id.co.belviria.postmaterial.action_portfolio");
                intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                MessageField message = null;
                EventType event = null;
                // PORTFOLIO_END carries no account, so receivers that track several accounts must
                // count these events.
                intent.putExtra(message.HEADER.toString(), event.PORTFOLIO_END);

                broadcastIntent(intent);
            }

            @Override
            public void onResponse(String response, int returnCode) {

                try {
                    JSONObject json = new JSONObject(response);
                    JSONArray data = json.getJSONArray("data");

                    for (int i = 0; i < data.length(); i++) {

                        Intent intent = new Intent("id.co.belviria.postmaterial.action_portfolio");
                        intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                        MessageField message = null;
                        EventType event = null;
                        intent.putExtra(message.HEADER.toString(), event.PORTFOLIO);

                        String[] results = new String[]{accountNumber, data.getJSONObject(i).toString()};

                        intent.putExtra(message.CONTENT.toString(), results);

                        broadcastIntent(intent);
                    }

                } catch (JSONException e) {
                    FormatUtil.log(logTag, e.getMessage());
                }
            }
        }, new String[]{jsonRequest});

        httpTask.execute(ApiUrls.getStockBalanceUrl());
    }

    /**
     * action is the account id, id is the conditional order id, and code is the value for
     * setActive: 2 from deleteConditional, 1 or 0 from activateConditional. The reply goes back on
     * action_order as {account, id, result}. The header is DELETE_CONDITIONAL when code is 2 and
     * ACTIVATE_CONDITIONAL otherwise.
     */
    private void sendConditionalAction(final String action, final String id, final int code) {

        if (action != null && action.length() > 0) {

            // One array is shared by both callbacks; slot 2 is filled with the outcome just before
            // each broadcast.
            final String[] content = new String[]{action, id, ""};

            CondActRequest request = new CondActRequest(StockData.userId, action);
            request.setId(id);
            request.setActive(code);

            String json = request.toJson();

            SimpleHttpTask httpTask = new SimpleHttpTask(new RequestCallback() {
                @Override
                public void onError(String error) {

                    Intent intent = new Intent("id.co.belviria.postmaterial.action_order");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                    MessageField message = null;
                    EventType event = null;
                    intent.putExtra(message.HEADER.toString(), code == 2 ? event.DELETE_CONDITIONAL : event.ACTIVATE_CONDITIONAL);

                    content[2] = "ERR:" + error;
                    intent.putExtra(message.CONTENT.toString(), content);

                    broadcastIntent(intent);
                }

                @Override
                public void onComplete() {

                }

                @Override
                public void onResponse(String response, int returnCode) {

                    final String newResponse = response.replace("\n", "");

                    // The reply stays "0" for a 200, and also for an error body that has neither
                    // errorCode nor message. No session counter is advanced here.
                    String reply = "0";

                    if (returnCode != 200) {

                        try {

                            JSONObject obj = new JSONObject(newResponse);

                            if (obj.has("errorCode")) {

                                int errorCode = obj.getInt("errorCode");
                                String message = null;

                                if (obj.has("message")) {
                                    message = obj.getString("message");
                                }

                                reply = "ERR:" + MenuHelper.getOrderErrorMessage(errorCode, message);
                            } else if (obj.has("message")) {
                                reply = "ERR:" + obj.getString("message");
                            }

                        } catch (JSONException e) {
                            FormatUtil.log(logTag, "Trade Error! " + e.getMessage());
                            reply = "ERR:Unknown Error";
                        }

                    }

                    Intent intent = new Intent("id.co.belviria.postmaterial.action_order");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                    MessageField message = null;
                    EventType event = null;
                    intent.putExtra(message.HEADER.toString(), code == 2 ? event.DELETE_CONDITIONAL : event.ACTIVATE_CONDITIONAL);

                    content[2] = reply;
                    intent.putExtra(message.CONTENT.toString(), content);

                    broadcastIntent(intent);
                }
            }, new String[]{json});

            httpTask.execute(ApiUrls.getCondOrderActiveUrl());
        }
    }

    /**
     * Sends a NoticeRequest with the given command. The reply's response.code picks the follow-up:
     * INBOX forwards the inbox text, DELETE and RESEND ask for the notice list, and any other code
     * is shown as a notice.
     */
    private void sendCloudCommand(Intent intent, String command) {
        Bundle extras = intent.getExtras();
        MessageField mf = null;
        String args = extras.getString(mf.CONTENT.toString());

        NoticeRequest request = null;
        try {
            // Building the request reads StockData.loginSession; if this throws, for example with
            // no session, the command is dropped. If CONTENT does not parse as a JSON object, the
            // request goes without a payload.
            request = new NoticeRequest(StockData.userId, StockData.loginSession.getToken(), command);
        } catch (Exception e) {
            return;
        }

        try {
            // parse args as object
            JSONObject payload = new JSONObject(args);
            payload.put("userId", StockData.userId);
            request.setPayload(payload);
        } catch (Exception e) {
            // ignore
        }

        try {
            String json = request.toJson();
            String body = "no body";
            if (!json.isEmpty()) {
                body = json;
            }

            SimpleHttpTask task = new SimpleHttpTask(new RequestCallback() {
                @Override
                public void onError(String error) {
                    System.out.println("Notice:do error");
                }

                @Override
                public void onComplete() {

                }

                @Override
                public void onResponse(String response, int returnCode) {

                    String code = "";
                    try {
                        JSONObject obj = new JSONObject(response);
                        // A reply without a response object shows a notice, while one without a
                        // code is dropped silently.
                        if (!obj.has("response")) {
                            MainActivity.showNotice("Notice", "response not found");
                            return;
                        }
                        JSONObject resp = obj.getJSONObject("response");
                        if (!resp.has("code")) {
                            return;
                        }
                        code = resp.getString("code");
                        switch (code) {
                            case "INBOX":
                                if (!resp.has("inbox")) {
                                    MainActivity.showNotice("Notice", "Inbox not found");
                                    return;
                                }
                                String inbox = resp.getString("inbox");
                                if (inbox == null) {
                                    return;
                                }
                                try {
                                    Intent intent = new Intent("id.co.belviria.postmaterial.action_notice");
                                    // This intent carries the show_reload category instead of
                                    // category_broadcast. An IntentFilter matches only when it
                                    // lists every category of the intent, so only receivers
                                    // registered for show_reload get it.
                                    intent.addCategory("id.co.belviria.postmaterial.show_reload");

                                    MessageField message = null;
                                    intent.putExtra(message.STRING.toString(), inbox);

                                    broadcastIntent(intent);
                                } catch (Exception e) {
                                    MainActivity.showNotice("Notice", e.getMessage());
                                    e.printStackTrace();
                                }
                                break;
                            case "DELETE":
                            case "RESEND":
                                Intent intent = new Intent("id.co.belviria.postmaterial.action_notice");
                                intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                                // setAction replaces action_notice with get_notice_list, the
                                // action that receivers must filter on to refresh the list.
                                intent.setAction("id.co.belviria.postmaterial.get_notice_list");

                                broadcastIntent(intent);
                                break;
                            default:
                                MainActivity.showNotice("Notice", String.format("code:%s response:%s\n", code, response));
                                break;
                        }
                    } catch (JSONException e) {
                        MainActivity.showNotice("Notice", e.getClass().getSimpleName() + " " + response);
                        MainActivity.showNotice("Notice", e.getMessage());
                    } catch (Exception e) {
                        MainActivity.showNotice("Notice", e.getClass().getSimpleName() + " " + response);
                    }
                }
            }, new String[]{body});
            task.execute(ApiUrls.getNoticeUrl());
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Called only from the login checker. It sends TRANSACTION_SERVER_ERROR with the given text on
     * action_main.
     */
    private void broadcastServerError(String error) {

        Intent intent = new Intent("id.co.belviria.postmaterial.action_main");
        intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

        MessageField message = null;
        EventType event = null;
        intent.putExtra(message.HEADER.toString(), event.TRANSACTION_SERVER_ERROR);
        intent.putExtra(message.CONTENT.toString(), error);

        broadcastIntent(intent);
    }

    /**
     * Asks for the data feed server with an empty body and broadcasts the raw reply as
     * DATA_FEED_SERVER on action_login; tried is false on the first call. Two transport errors in
     * a row give exactly one repeat request and then one "ERR:..." broadcast.
     */
    private void requestDataFeed(final boolean tried) {

        SimpleHttpTask httpTask = new SimpleHttpTask(new RequestCallback() {
            @Override
            public void onError(String error) {

                // retry once before reporting the error
                if (!tried) {

                    requestDataFeed(true);
                } else {

                    Intent intent = new Intent("id.co.belviria.postmaterial.action_login");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                    MessageField message = null;
                    EventType event = null;
                    intent.putExtra(message.HEADER.toString(), event.DATA_FEED_SERVER);
                    intent.putExtra(message.CONTENT.toString(), "ERR:" + error);

                    broadcastIntent(intent);
                }
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onResponse(String response, int returnCode) {

                Intent intent = new Intent("id.co.belviria.postmaterial.action_login");
                intent.addCategory("id.co.belviria.postmaterial.category_broadcast");

                MessageField message = null;
                EventType event = null;
                intent.putExtra(message.HEADER.toString(), event.DATA_FEED_SERVER);
                intent.putExtra(message.CONTENT.toString(), response);

                broadcastIntent(intent);
            }
        }, new String[]{""});
        httpTask.execute(ApiUrls.getFeedUrl());
    }
}
