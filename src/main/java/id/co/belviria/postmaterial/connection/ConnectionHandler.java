/*
 * Turns request Intents from the rest of the app into HTTP calls and reports each outcome back to
 * the app as a local broadcast. Request methods read their arguments from Intent extras, check how
 * many there are, build a URL with TradingUrls, ApiUrls or FeedConfig.local, and start an
 * HttpPostTask. Its TaskCallback turns errors, replies and, for some requests, completion into
 * Intents that carry a HEADER event type and a CONTENT payload. Login, account loading and the
 * login checker share state through StockData: userId, selectedIndex, accounts, hasSyariahAccount
 * and pinSessionsByAccount. A session starts with login, which on success loads accounts,
 * registers the connectivity receiver and starts the checker thread; a full logout clears userId
 * and unregisters that receiver.
 */
package id.co.belviria.postmaterial.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.StockData;
import app.model.Account;
import app.model.portfolio.MarketStats;

import id.co.belviria.postmaterial.connection.codec.ApiParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The only state kept per instance is the connectivity receiver and the checker thread. Each
 * request method builds a fresh callback, so several requests can be in flight at once. A reply is
 * tied to its request only through the values its callback captured, such as account ids or params
 * arrays, which is why many broadcasts echo those values back.
 */
class ConnectionHandler {

    /**
     * Tag for FormatUtil.placeholder and Log messages from this class. The corporate-action
     * handlers pass their own tag strings instead.
     */
    private final String logTag = ConnectionHandler.class.getSimpleName();

    /**
     * The {@link PostTransaction} class
     */
    private PostTransaction transaction;

    /**
     * A {@link BroadcastReceiver} implementation to listen network connectivity change
     */
    private BroadcastReceiver connectivityReceiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the CONNECTED state does anything. Setting StockData.selectedIndex back to 0
            // clears the login checker's failure count, so a checker that stopped polling after
            // more than 20 failed checks starts again once the network returns. Other states, such
            // as DISCONNECTED, leave the count alone. This receiver is registered only after
            // accounts load, and it is unregistered in a full logout's onComplete.
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            String connectionState = info.getState().toString();
            // NetworkInfo.State is an enum, and its toString gives the constant name, so this
            // string comparison matches the CONNECTED constant.
            if (connectionState.equals("CONNECTED")) {
                StockData.selectedIndex = 0;
            }
        }
    };

    /**
     * Thread running the login-check loop. It is kept so startLoginChecker can see whether a loop
     * is still alive and avoid starting a second one. Nothing in this class interrupts it; it ends
     * on its own once StockData.userId is null.
     */
    private Thread checkerThread;

    /**
     * transaction serves as the Context for every LocalBroadcastManager call and for registering
     * and unregistering the connectivity receiver. It must therefore stay usable for as long as
     * tasks started here can still report back.
     */
    ConnectionHandler(PostTransaction transaction) {
        this.transaction = transaction;
    }

    /**
     * To load user's accounts
     */
    private void loadAccounts() {
        // Called only from login's onResponse, after a reply that starts with "true". It fetches
        // the broker's account lines and reports TRADING_ACCOUNT on the login action. Whether the
        // session machinery (connectivity receiver and login checker) starts depends on how this
        // reply turns out. Error content is prefixed "ERR:" so listeners can tell it apart from
        // the success value "true".
        new HttpPostTask(false, new TaskCallback() {
            @Override
            public void onError(String errorMessage) {
                FormatUtil.placeholder(logTag, errorMessage);
                Intent intent = new Intent("id.co.belviria.postmaterial.action_login");
                intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.TRADING_ACCOUNT);
                intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), "ERR:" + errorMessage);
                broadcast(intent);
            }

            @Override
            public void onResponse(String response, int index) {
                // result starts as "true" and changes to an error text only when a non-empty reply
                // leaves StockData.accounts empty. An empty reply therefore still reports "true",
                // but it registers no receiver and starts no checker.
                String result = "true";
                if (response.length() > 0) {
                    // Each line of the reply is one account record. ApiParser.parseAccount returns
                    // null for a line it cannot read; that line is skipped, and the whole reply,
                    // not just the bad line, is logged.
                    String[] strings = response.split("\n");
                    List<Account> accountRegular = new ArrayList<>();
                    List<Account> accountMargin = new ArrayList<>();
                    List<Account> accountSyariah = new ArrayList<>();

                    for (String accData : strings) {
                        Account a = ApiParser.parseAccount(accData);
                        if (a != null) {
                            // The type string is first mapped to a code, and the code then picks
                            // the group. "Syariah" (2) and "Regular Syariah" (3) both go to
                            // accountSyariah. Any other type gets -1 and is dropped without a log.
                            // For example, lines typed Margin, Regular and Other give one regular
                            // account, one margin account and nothing for Other.
                            int x;
                            String type = a.getType();
                            switch (type) {
                                case "Regular":
                                    x = 0;
                                    break;
                                case "Margin":
                                    x = 1;
                                    break;
                                case "Syariah":
                                    x = 2;
                                    break;
                                case "Regular Syariah":
                                    x = 3;
                                    break;
                                default:
                                    x = -1;
                                    break;
                            }

                            //filtering account type
                            switch (x) {
                                case 0:
                                    accountRegular.add(a);
                                    break;
                                case 1:
                                    accountMargin.add(a);
                                    break;
                                case 2:
                                case 3:
                                    accountSyariah.add(a);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            FormatUtil.placeholder(logTag, "[" + response + "]");
                        }
                    }

                    // Groups are appended to StockData.accounts in a fixed order (regular, margin,
                    // syariah), each sorted by Account's natural ordering. Reordering these blocks
                    // changes the account order everywhere accounts is read.
                    if (!accountRegular.isEmpty()) {
                        Collections.sort(accountRegular);
                        StockData.accounts.addAll(accountRegular);
                    }
                    if (!accountMargin.isEmpty()) {
                        Collections.sort(accountMargin);
                        StockData.accounts.addAll(accountMargin);
                    }
                    if (!accountSyariah.isEmpty()) {
                        // hasSyariahAccount is only ever set to true in this class; nothing here
                        // sets it back to false.
                        StockData.hasSyariahAccount = true;
                        Collections.sort(accountSyariah);
                        StockData.accounts.addAll(accountSyariah);
                    }
                    // The size check looks at the whole StockData.accounts list, not only at what
                    // this reply added. When accounts exist, the receiver is registered, the
                    // failure count is reset and the checker is started before the result is
                    // broadcast. The checker thread is therefore already started by the time
                    // listeners receive "true".
                    if (StockData.accounts.size() > 0) {
                        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                        // The receiver is registered here rather than in login, so it exists only
                        // for sessions that loaded accounts. That is why logout wraps the
                        // unregister call in a catch.
                        transaction.registerReceiver(connectivityReceiver, intentFilter);
                        StockData.selectedIndex = 0;
                        startLoginChecker();
                    } else {
                        result = "ERR:Unknown Data Received!";
                    }
                }

                // The same TRADING_ACCOUNT broadcast goes out on the success path and on the
                // "ERR:Unknown Data Received!" path; only the content differs.
                Intent intent = new Intent("id.co.belviria.postmaterial.action_login");
                intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.TRADING_ACCOUNT);
                intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), result);
                broadcast(intent);
            }

            @Override
            public void onComplete() {

            }
        }, null).execute(TradingUrls.brokerAccountUrl());
    }

    /**
     * To broadcast intent
     */
    private void broadcast(Intent intent) {
        // LocalBroadcastManager delivers only within this app's process. Every Intent this class
        // builds is sent through here, and listeners filter on the action and on the shared
        // broadcast category added to each Intent.
        LocalBroadcastManager.getInstance(transaction).sendBroadcast(intent);
    }

    /**
     * To change trading pin
     */
    void changePin(Intent data) {
        // params must hold at least three values, and they reach changePinUrl in the order
        // params[2], params[0], params[1]. The error text and the raw reply both go out under
        // CHANGE_PIN on the account action with no "ERR:" prefix, so the listener has to read the
        // text to tell success from failure.
        String[] params = data.getStringArrayExtra(FeedConfig.MessageField.CONTENT.toString());
        AsyncTask<String, Void, Void> task = new HttpPostTask(false, new TaskCallback() {
            @Override
            public void onError(String errorMessage) {
                Intent intent = new Intent("id.co.belviria.postmaterial.action_account");
                intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), errorMessage);
                intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.CHANGE_PIN);
                broadcast(intent);
            }

            @Override
            public void onResponse(String response, int index) {
                Intent intent = new Intent("id.co.belviria.postmaterial.action_account");
                intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), response);
                intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.CHANGE_PIN);
                broadcast(intent);
            }

            @Override
            public void onComplete() {

            }
        }, null);
        task.execute(TradingUrls.changePinUrl(params[2], params[0], params[1]));
    }

    /**
     * To load user's combined portfolio
     */
    void checkCombinedPortfolio(Intent data) {
        // params is a list of account ids, and one consolidation check covers them all. A reply
        // starting with "0" starts loadPortfolio once per id. A reply starting with "1" sends one
        // COMBINED_PORTFOLIO error. Any other reply sends nothing. With ids {A, B} and the reply
        // "0", two separate loadPortfolio tasks run, each with its own balance, portfolio and
        // PORTFOLIO_END broadcasts.
        final String[] params = data.getStringArrayExtra(FeedConfig.MessageField.CONTENT.toString());
        if (params != null && params.length > 0) {
            AsyncTask<String, Void, Void> task = new HttpPostTask(true, new TaskCallback() {
                @Override
                public void onError(String message) {
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_portfolio");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.COMBINED_PORTFOLIO);
                    intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), "ERR:Check Consolidation Error!\n" + message);
                    broadcast(intent);
                }

                @Override
                public void onResponse(String response, int index) {
                    if (response.startsWith("0")) {
                        for (String s : params) {
                            loadPortfolio(s);
                        }
                    } else if (response.startsWith("1")) {
                        Intent intent = new Intent("id.co.belviria.postmaterial.action_portfolio");
                        intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                        intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.COMBINED_PORTFOLIO);
                        intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), "ERR:System Currently on Daily Consolidation. Please Try Again Later");
                        broadcast(intent);
                    }
                }

                @Override
                public void onComplete() {

                }
            }, null);
            task.execute(TradingUrls.isConsolidateUrl());
        }
    }

    /**
     * To load user's conditional order list
     */
    void getConditionalOrder(Intent data) {
        // accountId is passed through as read, with no null or empty check. The list reply goes
        // out as CONDITIONAL_ORDER, and onComplete adds a separate CONDITIONAL_ORDER_END event
        // with no content, which listeners can treat as the close of this request.
        final String accountId = data.getStringExtra(FeedConfig.MessageField.CONTENT.toString());
        AsyncTask<String, Void, Void> task = new HttpPostTask(true, new TaskCallback() {
            @Override
            public void onError(String errorMessage) {
                Intent intent = new Intent("id.co.belviria.postmaterial.action_order");
                intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.CONDITIONAL_ORDER);
                intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), "ERR:" + errorMessage);
                broadcast(intent);
            }

            @Override
            public void onResponse(String response, int index) {
                Intent intent = new Intent("id.co.belviria.postmaterial.action_order");
                intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.CONDITIONAL_ORDER);
                intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), response);
                broadcast(intent);
            }

            @Override
            public void onComplete() {
                Intent intent = new Intent("id.co.belviria.postmaterial.action_order");
                intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.CONDITIONAL_ORDER_END);
                broadcast(intent);
            }
        }, null);
        task.execute(TradingUrls.viewOrderConditionalUrl(accountId));
    }

    /**
     * To delete user's conditional order
     */
    void deleteConditionalOrder(Intent data) {
        // Requires exactly two values. Both are sent to deleteConditionalUrl and echoed ahead of
        // the result in every reply, so a listener can match a success or failure to the right
        // order row. Newlines are removed from the reply before it is broadcast, leaving the
        // result as one line.
        final String[] params = data.getStringArrayExtra(FeedConfig.MessageField.CONTENT.toString());
        if (params != null && params.length == 2) {
            AsyncTask<String, Void, Void> task = new HttpPostTask(false, new TaskCallback() {
                @Override
                public void onError(String errorMessage) {
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_order");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.DELETE_CONDITIONAL);
                    intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), new String[]{params[0], params[1], "ERR:" + errorMessage});
                    broadcast(intent);
                }

                @Override
                public void onResponse(String response, int index) {
                    response = response.replace("\n", "");
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_order");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.DELETE_CONDITIONAL);
                    intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), new String[]{params[0], params[1], response});
                    broadcast(intent);
                }

                @Override
                public void onComplete() {

                }
            }, null);
            task.execute(TradingUrls.deleteConditionalUrl(params[0], params[1]));
        }
    }

    /**
     * To submit user's withdrawal request
     */
    void submitFundWithdrawal(Intent data) {
        // Needs at least nine values. The first nine go to withdrawRequestUrl in index order, and
        // any further entries are ignored. With fewer than nine, nothing is sent and nothing is
        // broadcast, not even an error. Unlike loadOrderList, the error path sends the raw message
        // with no "ERR:" prefix.
        final String[] params = data.getStringArrayExtra(FeedConfig.MessageField.CONTENT.toString());
        if (params != null && params.length >= 9) {
            AsyncTask<String, Void, Void> task = new HttpPostTask(false, new TaskCallback() {
                @Override
                public void onError(String message) {
                    Intent intent = new Intent();
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.setAction("id.co.belviria.postmaterial.action_account");
                    intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), message);
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.SUBMIT_FUND_WITHDRAWAL);
                    broadcast(intent);
                }

                @Override
                public void onResponse(String response, int index) {
                    Intent intent = new Intent();
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.setAction("id.co.belviria.postmaterial.action_account");
                    intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), response);
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.SUBMIT_FUND_WITHDRAWAL);
                    broadcast(intent);
                }

                @Override
                public void onComplete() {

                }
            }, null);
            task.execute(TradingUrls.withdrawRequestUrl(
                    params[0],
                    params[1],
                    params[2],
                    params[3],
                    params[4],
                    params[5],
                    params[6],
                    params[7],
                    params[8]
            ));
        }

    }

    /**
     * To load user's favourite stock
     */
    void loadStock(Intent data) {
        // A null or empty bundle sends no request and no broadcast. Otherwise the reply, or the
        // error with an "ERR:" prefix, goes to the personal action under LOAD_STOCK.
        final String bundle = data.getStringExtra(FeedConfig.MessageField.CONTENT.toString());
        if (bundle != null && bundle.length() > 0) {
            AsyncTask<String, Void, Void> task = new HttpPostTask(false, new TaskCallback() {
                @Override
                public void onError(String errorMessage) {
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_personal");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.LOAD_STOCK);
                    intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), "ERR:" + errorMessage);
                    broadcast(intent);
                }

                @Override
                public void onResponse(String response, int index) {
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_personal");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.LOAD_STOCK);
                    intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), response);
                    broadcast(intent);
                }

                @Override
                public void onComplete() {

                }
            }, null);
            task.execute(TradingUrls.personalStockQuoteLoadUrl(bundle));
        }
    }

    /**
     * To perform login
     */
    void login(Intent data) {
        // Both extras must be present; otherwise nothing is sent and nothing is broadcast. The
        // username is upper-cased once, and that same value is stored in StockData.userId and sent
        // with the password, so "abc" and "ABC" log in as the same user.
        final String in_username = data.getStringExtra(FeedConfig.MessageField.USERNAME.toString());
        final String in_password = data.getStringExtra(FeedConfig.MessageField.PASSWORD.toString());
        if (in_username != null && in_password != null) {
            final String username = in_username.toUpperCase();
            final String password = in_password;

            // userId holds the username from here on; the login checker loops only while it is
            // non-null.
            StockData.userId = username;
            AsyncTask<String, Void, Void> task = new HttpPostTask(false, new TaskCallback() {
                @Override
                public void onError(String message) {
                    // An empty or null error text is replaced by the literal string "null", so
                    // listeners always get a non-empty CONTENT. This path leaves userId as login
                    // set it, unlike the refused-login path below.
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_login");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.LOGIN);
                    if (message == null || (message != null && message.isEmpty())) {
                        intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), "null");
                    } else {
                        intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), message);
                    }
                    broadcast(intent);
                }

                @Override
                public void onResponse(String response, int index) {
                    try {
                        // The success test ignores case and checks only the start of the reply, so
                        // "TRUE" followed by more text also counts. Nothing is broadcast here on
                        // success. The flow continues in loadAccounts, whose TRADING_ACCOUNT
                        // broadcast is the next event listeners receive.
                        if (response.toLowerCase().startsWith("true")) {
                            loadAccounts();
                        } else {
                            // Clearing userId on a refused login makes sure no checker loop can
                            // run for this username.
                            StockData.userId = null;
                            Intent intent = new Intent("id.co.belviria.postmaterial.action_login");
                            intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                            intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.LOGIN);
                            intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), response);
                            broadcast(intent);
                        }
                    } catch (Exception e) {
                        // Any exception thrown while handling the reply, including one raised
                        // while loadAccounts starts its task, clears userId. Only the exception's
                        // simple class name is reported as the content.
                        StockData.userId = null;
                        Intent intent = new Intent("id.co.belviria.postmaterial.action_login");
                        intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                        intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.LOGIN);
                        intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), e.getClass().getSimpleName());
                        broadcast(intent);
                    }

                }

                @Override
                public void onComplete() {

                }
            }, null);
            task.execute(TradingUrls.loginUrl(username, password));
        }
    }

    /**
     * To perform logout
     */
    void logout(Intent data) {
        // The CONTENT boolean picks the kind of logout and defaults to false, a full logout, when
        // it is missing. The two kinds differ in what they end. A PIN logout leaves userId, the
        // receiver and the checker untouched, while a full logout ends all three.
        boolean isPinLogout = data.getBooleanExtra(FeedConfig.MessageField.CONTENT.toString(), false);
        String logoutUrl = TradingUrls.logoutUrl(isPinLogout);

        AsyncTask<String, Void, Void> task;
        if (isPinLogout) {
            task = new HttpPostTask(true, new TaskCallback() {
                @Override
                public void onError(String errorMessage) {
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_main");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.LOGOUT_PIN);
                    intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), "ERR:" + errorMessage);
                    broadcast(intent);
                }

                @Override
                public void onResponse(String response, int index) {
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_main");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.LOGOUT_PIN);
                    intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), response);
                    broadcast(intent);

                    // After a PIN logout, a second broadcast on the account action carries
                    // CHECK_ACCOUNT. It has the same action, header and three-slot shape as
                    // checkAccount's replies, with "clear" in the result slot.
                    Intent i = new Intent("id.co.belviria.postmaterial.action_account");
                    i.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    i.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.CHECK_ACCOUNT);
                    i.putExtra(FeedConfig.MessageField.CONTENT.toString(), new String[] {"BUY", "BUY", "clear"});
                    broadcast(i);
                }

                @Override
                public void onComplete() {

                }
            }, null);
        } else {
            // userId is cleared before the request goes out. The checker loop therefore ends on
            // its next pass whether or not the logout request succeeds, and checker failures that
            // arrive afterwards are ignored.
            StockData.userId = null;
            task = new HttpPostTask(false, new TaskCallback() {
                @Override
                public void onError(String errorMessage) {
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_login");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.LOGOUT);
                    intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), "ERR:" + errorMessage);
                    broadcast(intent);

                }

                @Override
                public void onResponse(String response, int index) {
                    // The reply text is not examined; any response is reported as "Logout
                    // Successful".
                    Intent intent1 = new Intent("id.co.belviria.postmaterial.action_login");
                    intent1.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent1.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.LOGOUT);
                    intent1.putExtra(FeedConfig.MessageField.CONTENT.toString(), "Logout Successful");
                    broadcast(intent1);
                }

                @Override
                public void onComplete() {
                    // unregisterReceiver throws IllegalArgumentException, a RuntimeException, when
                    // the receiver is not registered. That happens, for example, after a login
                    // that loaded no accounts or on a second full logout. The catch logs it so it
                    // does not escape onComplete.
                    try {
                        transaction.unregisterReceiver(connectivityReceiver);
                    } catch (RuntimeException r) {
                        FormatUtil.placeholder(logTag, "RuntimeException : " + r.getMessage());
                    }
                }
            }, null);
        }
        task.execute(logoutUrl);
    }

    /**
     * To load user's order
     */
    void loadOrderList(Intent data) {
        // A request is sent only for a non-empty accountId. Every broadcast, including errors and
        // the onComplete one, carries {accountId, payload}, so a listener showing one account can
        // ignore replies for another. onComplete puts the fixed string "!@#" in the payload slot
        // under the same ORDER_LIST header instead of using a separate end event type.
        final String accountId = data.getStringExtra(FeedConfig.MessageField.CONTENT.toString());
        if (accountId != null && accountId.length() > 0) {
            AsyncTask<String, Void, Void> task = new HttpPostTask(true, new TaskCallback() {
                @Override
                public void onError(String errorMessage) {
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_order");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.ORDER_LIST);
                    intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), new String[] {accountId, "ERR:" + errorMessage});
                    broadcast(intent);
                }

                @Override
                public void onResponse(String response, int index) {
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_order");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.ORDER_LIST);
                    intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), new String[] {accountId, response});
                    broadcast(intent);

                }

                @Override
                public void onComplete() {
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_order");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.ORDER_LIST);
                    intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), new String[] {accountId, "!@#"});
                    broadcast(intent);

                }
            }, null);
            task.execute(TradingUrls.viewOrderUrl(accountId));
        }
    }

    /**
     * To verify trading pin
     */
    void verifyPin(Intent data) {
        // Requires exactly three values. params[0] and params[1] are sent to storePinUrl, while
        // params[2] is never sent and is only echoed in the reply triple {params[0], params[2],
        // result}. Errors go in the result slot with an "ERR:" prefix.
        final String [] params = data.getStringArrayExtra(FeedConfig.MessageField.CONTENT.toString());
        if (params != null && params.length == 3) {
            AsyncTask<String, Void, Void> task = new HttpPostTask(false, new TaskCallback() {
                @Override
                public void onError(String errorMessage) {
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_account");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.PIN);
                    intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), new String[] {params[0], params[2], "ERR:" + errorMessage});
                    broadcast(intent);
                }

                @Override
                public void onResponse(String response, int index) {
                    // Only a reply starting with "true" records params[0] in
                    // StockData.pinSessionsByAccount, with a null value and only the first time. The
                    // reply is broadcast in either case.
                    if (response.startsWith("true")) if (!StockData.pinSessionsByAccount.containsKey(params[0])) {
                        StockData.pinSessionsByAccount.put(params[0], null);
                    }

                    Intent intent = new Intent("id.co.belviria.postmaterial.action_account");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.PIN);
                    intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), new String[] {params[0], params[2], response});
                    broadcast(intent);
                }

                @Override
                public void onComplete() {

                }
            }, null);
            task.execute(TradingUrls.storePinUrl(params[0], params[1]));
        }
    }

    /**
     * To save user's favourite stock
     */
    void saveStock(Intent data) {
        // The bundle and stockRemote must both be non-empty. stockRemote is passed first to
        // personalStockQuoteSaveUrl and is echoed as the first element of every reply pair, so the
        // listener can tell which stock the result belongs to.
        final String bundle = data.getStringExtra(FeedConfig.MessageField.CONTENT.toString());
        final String stockRemote = data.getStringExtra(FeedConfig.MessageField.STRING.toString());
        if (bundle != null && bundle.length() > 0 && stockRemote != null && stockRemote.length() > 0) {
            AsyncTask<String, Void, Void> task = new HttpPostTask(false, new TaskCallback() {
                @Override
                public void onError(String errorMessage) {
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_personal");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.SAVE_STOCK);
                    intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), new String[] {stockRemote, "ERR:" + errorMessage});
                    broadcast(intent);
                }

                @Override
                public void onResponse(String response, int index) {
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_personal");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.SAVE_STOCK);
                    intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), new String[] {stockRemote, response});
                    broadcast(intent);
                }

                @Override
                public void onComplete() {

                }
            }, null);
            task.execute(TradingUrls.personalStockQuoteSaveUrl(stockRemote, bundle));
        }
    }

    /**
     * To load fundamental price of the stock
     */
    void loadStockFundamental(Intent data) {
        // The task is built before symbol is checked, but it only runs when symbol is non-null;
        // with a null symbol nothing is sent or broadcast. Errors are only logged, never
        // broadcast. A summary that ApiParser.parseStockSummary cannot read (null) is dropped
        // without any broadcast.
        final String symbol = data.getStringExtra(FeedConfig.MessageField.CONTENT.toString());

        AsyncTask<String, Void, Void> task = new HttpPostTask(false, new TaskCallback() {
            @Override
            public void onError(String errorMessage) {
                FormatUtil.placeholder(logTag, "ERROR " + errorMessage);
            }

            @Override
            public void onResponse(String response, int index) {
                MarketStats mktStat = ApiParser.parseStockSummary(response);
                if (mktStat != null) {
                    // All five derived values start at 0.0. Each one stays 0.0 when a divisor it
                    // needs is zero, and simasValue also stays 0.0 when low is not positive.
                    // Example with close 100, high 200, open 50, low 50, volume 5000 and turnover
                    // 20: avg = 200/100 = 2; simasVolume = 5000*4/(100*20) = 10; simasIep =
                    // 5000*4*100/(50*20) = 2000; volumeIep = 2000000/(200*20) = 500; simasValue =
                    // 5000/50*100 = 10000.
                    double simasIep = 0.0, avg = 0.0, simasVolume = 0.0, simasValue = 0, volumeIep = 0;
                    if (mktStat.getClose() != 0) {
                        avg = (mktStat.getHigh() / mktStat.getClose());
                        if (mktStat.getTurnover() != 0) {
                            simasVolume = (mktStat.getVolume() * 4 / (mktStat.getClose() * mktStat.getTurnover()));
                        }
                    }
                    if (mktStat.getTurnover() != 0) {
                        if (mktStat.getOpen() != 0) {
                            simasIep = mktStat.getVolume() * 4 * 100 / (mktStat.getOpen() * mktStat.getTurnover());
                        }
                        if (mktStat.getHigh() != 0) {
                            volumeIep = mktStat.getVolume() * 4 * 100 / (mktStat.getHigh() * mktStat.getTurnover());
                        }
                    }
                    if (mktStat.getLow() > 0) {
                        simasValue = mktStat.getVolume() / mktStat.getLow() * 100;
                    }

                    Intent intent = new Intent();
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.setAction("id.co.belviria.postmaterial.action_stock");
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.STOCK_FUNDAMENTAL);
                    // The payload is a bare double array, so the values can only be told apart by
                    // position, and any reader must follow this exact order. With the numbers
                    // above and an average price of 300, the array is {30, 10, 100, 150, 10000,
                    // 50, 2000, 500, 200, 2}. Slot 0 is avgPrice/simasVolume and slot 3 is
                    // avgPrice/avg.
                    intent.putExtra(
                            FeedConfig.MessageField.CONTENT.toString(),
                            new double[]{
                                    mktStat.getAvgPrice() / simasVolume,
                                    simasVolume,
                                    mktStat.getClose(),
                                    mktStat.getAvgPrice() / avg,
                                    simasValue,
                                    mktStat.getOpen(),
                                    simasIep,
                                    volumeIep,
                                    mktStat.getHigh(),
                                    avg});
                    broadcast(intent);
                }
            }

            @Override
            public void onComplete() {

            }
        }, null);
        if (symbol != null) {
            task.execute(TradingUrls.fundamentalDataUrl(symbol));
        }
    }

    /**
     * To submit conditional order
     */
    void submitConditionalOrder(Intent data) {
        // Requires exactly five ints and five strings. All ten are passed to orderConditionalUrl,
        // strings first and then ints, each in index order. strings[0] also serves as the account
        // id echoed in every reply pair, so the listener can match the result to its account.
        final int[] ints = data.getIntArrayExtra(FeedConfig.MessageField.CONTENT.toString());
        final String[] strings = data.getStringArrayExtra(FeedConfig.MessageField.STRING.toString());

        if (ints != null && strings != null && ints.length == 5 && strings.length == 5) {
            final String accountId = strings[0];

            AsyncTask<String, Void, Void> task = new HttpPostTask(false, new TaskCallback() {
                @Override
                public void onError(String errorMessage) {
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_order");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.SUBMIT_CONDITIONAL);
                    intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), new String[] {accountId, "ERR:" + errorMessage});
                    broadcast(intent);
                }

                @Override
                public void onResponse(String response, int index) {
                    response = response.replace("\n", ""); //removing line break character
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_order");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.SUBMIT_CONDITIONAL);
                    intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), new String[] {accountId, response});
                    broadcast(intent);
                }

                @Override
                public void onComplete() {

                }
            }, null);
            task.execute(TradingUrls.orderConditionalUrl(strings[0], strings[1], strings[2], strings[3], strings[4], ints[0], ints[1], ints[2], ints[3], ints[4]));
        }
    }

    /**
     * To submit order
     */
    void trade(Intent data) {
        // Needs exactly three strings and four ints. ints[0] is both the first int sent in the
        // order URL and the value echoed under INTEGER, so the listener can tie the result to the
        // entry that placed the order.
        final int[] ints = data.getIntArrayExtra(FeedConfig.MessageField.CONTENT.toString());
        final String[] strings = data.getStringArrayExtra(FeedConfig.MessageField.STRING.toString());

        if (strings != null && ints != null && strings.length == 3 && ints.length == 4) {
            final int pos = ints[0];
            AsyncTask<String, Void, Void> task = new HttpPostTask(false, new TaskCallback() {
                @Override
                public void onError(String errorMessage) {
                    // The error text goes out without the "ERR:" prefix that the list loads use,
                    // so a TRADE listener has to judge success from the text itself.
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_buy_sell");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.TRADE);
                    intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), errorMessage);
                    intent.putExtra(FeedConfig.MessageField.INTEGER.toString(), pos);
                    broadcast(intent);
                }

                @Override
                public void onResponse(String response, int index) {
                    response = response.replace("\n", ""); //removing line break character
                    Intent intent = new Intent();
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.setAction("id.co.belviria.postmaterial.action_buy_sell");
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.TRADE);
                    intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), response);
                    intent.putExtra(FeedConfig.MessageField.INTEGER.toString(), pos);
                    broadcast(intent);
                }

                @Override
                public void onComplete() {

                }
            }, null);
            // executeOnExecutor with THREAD_POOL_EXECUTOR runs this order alongside other tasks
            // instead of queuing it behind them on the serial executor that AsyncTask.execute
            // uses.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, TradingUrls.orderTradeUrl(strings[0], strings[1], strings[2], ints[0], ints[1], ints[2], ints[3]));
        }
    }

    /**
     * To load done order list
     */
    void loadTradeList(Intent data) {
        // Same shape as loadOrderList, but for done trades. Each broadcast is {accountId, payload}
        // under TRADE_LIST, and onComplete sends "!@#" in the payload slot.
        final String accountId = data.getStringExtra(FeedConfig.MessageField.CONTENT.toString());
        if (accountId != null && accountId.length() > 0) {
            AsyncTask<String, Void, Void> task = new HttpPostTask(true, new TaskCallback() {
                @Override
                public void onError(String errorMessage) {
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_order");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.TRADE_LIST);
                    intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), new String[] {accountId, "ERR:" + errorMessage});
                    broadcast(intent);

                }

                @Override
                public void onResponse(String response, int index) {
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_order");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.TRADE_LIST);
                    intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), new String[] {accountId, response});
                    broadcast(intent);
                }

                @Override
                public void onComplete() {
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_order");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.TRADE_LIST);
                    intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), new String[] {accountId, "!@#"});
                    broadcast(intent);
                }
            }, null);
            task.execute(TradingUrls.viewTradeDoneUrl(accountId));
        }
    }

    /**
     * To load user's trading limit
     */
    void loadTradingLimit(Intent data) {
        // Requires exactly two values. msg collects both limit replies into one four-slot array:
        // {params[0], params[1], reply for the false flag, reply for the true flag}. Nothing is
        // broadcast until onComplete, which sends msg as filled so far, so a slot that was never
        // filled arrives as an empty string.
        final String[] params = data.getStringArrayExtra(FeedConfig.MessageField.CONTENT.toString());
        if (params != null && params.length == 2) {
            final String[] msg = new String[]{params[0], params[1], "", ""};

            AsyncTask<String, Void, Void> task = new HttpPostTask(false, new TaskCallback() {
                @Override
                public void onError(String errorMessage) {
                    // onError has no index, so an error fills the first result slot that is still
                    // empty. If the first request succeeds and the second fails, msg ends as {p0,
                    // p1, reply, "ERR:..."}. If the first fails and the second succeeds, the error
                    // lands in slot 2 and the reply in slot 3.
                    if (msg[2].length() == 0) {
                        msg[2] = "ERR:" + errorMessage;
                    } else if (msg[3].length() == 0) {
                        msg[3] = "ERR:" + errorMessage;
                    }
                }

                @Override
                public void onResponse(String response, int index) {
                    // The code treats index 0 as the reply to the false-flag URL and index 1 as
                    // the reply to the true-flag one, the order in which they are passed to
                    // execute. Any other index is ignored, which keeps every write inside the
                    // four-slot array.
                    if (index == 0 || index == 1) {
                        msg[index + 2] = response;
                    }
                }

                @Override
                public void onComplete() {
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_account");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.TRADING_LIMIT);
                    // msg is shared by all three callbacks, so onComplete sends the same array
                    // object that onError and onResponse wrote into.
                    intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), msg);
                    broadcast(intent);
                }
            }, null);
            task.execute(
                    TradingUrls.transactionLimitUrl(params[0], params[1], false),
                    TradingUrls.transactionLimitUrl(params[0], params[1], true)
            );
        }
    }

    /**
     * To withdraw order
     */
    void withdrawOrder(Intent data) {
        // Needs four strings, two ints and an order number. -1 is the getLongExtra default, so a
        // missing order number, or a real -1, stops the request. strings[3] is echoed under STRING
        // on both the error and the reply, so the listener can match the result to its order row.
        final String[] strings = data.getStringArrayExtra(FeedConfig.MessageField.STRING.toString());
        final int[] ints = data.getIntArrayExtra(FeedConfig.MessageField.CONTENT.toString());
        final long ord_no = data.getLongExtra(FeedConfig.MessageField.LONG.toString(), -1);
        if (strings != null && ints != null && ord_no != -1 && strings.length == 4 && ints.length == 2) {
            AsyncTask<String, Void, Void> task = new HttpPostTask(false, new TaskCallback() {
                @Override
                public void onError(String errorMessage) {
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_order");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.WITHDRAW);
                    intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), "ERR:Withdraw Order Failed! Please Refresh Order List!" + errorMessage);
                    intent.putExtra(FeedConfig.MessageField.STRING.toString(), strings[3]);
                    broadcast(intent);
                }

                @Override
                public void onResponse(String response, int index) {
                    response = response.replace("\n", ""); //removing line break character
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_order");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.WITHDRAW);
                    intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), response);
                    intent.putExtra(FeedConfig.MessageField.STRING.toString(), strings[3]);
                    broadcast(intent);
                }

                @Override
                public void onComplete() {

                }
            }, null);
            task.execute(TradingUrls.orderWithdrawUrl(strings[0], strings[1], strings[2], strings[3], ints[0], ints[1], ord_no));
        }
    }

    /**
     * To load user's portfolio
     */
    void portfolio(Intent data) {
        // Only a null accountId is refused; an empty one still sends a request. Like
        // checkCombinedPortfolio, it first asks whether daily consolidation is running. "0" goes
        // on to loadPortfolio, "1" reports the consolidation notice, and any other reply is
        // dropped without a broadcast.
        final String accountId = data.getStringExtra(FeedConfig.MessageField.CONTENT.toString());
        if (accountId != null) {
            AsyncTask<String, Void, Void> task = new HttpPostTask(true, new TaskCallback() {
                @Override
                public void onError(String errorMessage) {
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_portfolio");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.PORTFOLIO);
                    intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), new String[] {accountId, "ERR:Check Consolidation Error!" + errorMessage});
                    broadcast(intent);
                }

                @Override
                public void onResponse(String response, int index) {
                    if (response.startsWith("0")) {
                        loadPortfolio(accountId);
                    } else if (response.startsWith("1")) {
                        Intent intent = new Intent("id.co.belviria.postmaterial.action_portfolio");
                        intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                        intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.PORTFOLIO);
                        intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), new String[] {accountId, "ERR:System Currently on Daily Consolidation. Please Try Again Later"});
                        broadcast(intent);
                    }
                }

                @Override
                public void onComplete() {

                }
            }, null);
            task.execute(TradingUrls.isConsolidateUrl());
        }
    }

    /**
     * To start loading corporate actions
     */
    void startCorporateActions() {
        // One JSON document holds all four kinds of corporate action. The reply is parsed again in
        // each of four try blocks, and each key is broadcast separately. If, say, "split" is
        // missing, only that block logs, and the "right", "dividend" and "warrant" broadcasts
        // still go out. An empty reply sends nothing, and a reply that is not JSON at all logs
        // four failures.
        AsyncTask<String, Void, Void> task = new HttpPostTask(false, new TaskCallback() {
            @Override
            public void onError(String errorMessage) {
                Intent intent = new Intent("id.co.belviria.postmaterial.action_coract");
                intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.CORPORATE_ACTION);
                intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), "Contact Request Error!\n" + errorMessage);
                broadcast(intent);
            }

            @Override
            public void onResponse(String response, int index) {
                if (!response.equals("")) {
                    try {
                        // getJSONArray throws JSONException both when the key is missing and when
                        // its value is not an array, so either case ends in the catch below.
                        JSONArray rightArray = new JSONObject(response).getJSONArray("right");
                        Intent intent = new Intent("id.co.belviria.postmaterial.action_coract");
                        intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                        intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.RIGHT);
                        intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), rightArray.toString());
                        broadcast(intent);
                    } catch (JSONException e) {
                        FormatUtil.placeholder("Right Not Found", e.getMessage());
                    }

                    try {
                        JSONArray splitArray = new JSONObject(response).getJSONArray("split");
                        Intent intent = new Intent("id.co.belviria.postmaterial.action_coract");
                        intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                        intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.SPLIT);
                        intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), splitArray.toString());
                        broadcast(intent);
                    } catch (JSONException e) {
                        FormatUtil.placeholder("Split Not Found", e.getMessage());
                    }

                    try {
                        JSONArray dividendArray = new JSONObject(response).getJSONArray("dividend");
                        Intent intent = new Intent("id.co.belviria.postmaterial.action_coract");
                        intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                        intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.DIVIDEND);
                        intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), dividendArray.toString());
                        broadcast(intent);
                    } catch (JSONException e) {
                        FormatUtil.placeholder("Dividend Not Found", e.getMessage());
                    }

                    try {
                        JSONArray warrantArray = new JSONObject(response).getJSONArray("warrant");
                        Intent intent = new Intent("id.co.belviria.postmaterial.action_coract");
                        intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                        intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.WARRANT);
                        intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), warrantArray.toString());
                        broadcast(intent);
                    } catch (JSONException e) {
                        FormatUtil.placeholder("Warrant Not Found", e.getMessage());
                    }
                }
            }

            @Override
            public void onComplete() {

            }
        }, null);
        task.execute(FeedConfig.local("http://data.example/mi2/mobSetting/corpact.json?"));
    }

    /**
     * To amend order
     */
    void amendOrder(Intent data) {
        // Needs five strings, three ints and an order number other than -1. The values reach
        // orderAmendUrl out of index order: strings[3] comes before strings[2], and strings[1] and
        // strings[4] come near the end. Any change to either array's layout must be matched in the
        // argument list below.
        final String[] strings = data.getStringArrayExtra(FeedConfig.MessageField.STRING.toString());
        final int[] ints = data.getIntArrayExtra(FeedConfig.MessageField.CONTENT.toString());
        final long ord_no = data.getLongExtra(FeedConfig.MessageField.LONG.toString(), -1);
        if (strings != null && ints != null && ord_no != -1 && strings.length == 5 && ints.length == 3) {
            AsyncTask<String, Void, Void> task = new HttpPostTask(false, new TaskCallback() {
                @Override
                public void onError(String errorMessage) {
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_order");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.AMEND);
                    intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), "ERR:Amend Order Failed! Please Refresh Order List Before Retrying!\n" + errorMessage);
                    broadcast(intent);
                }

                @Override
                public void onResponse(String response, int index) {
                    response = response.replace("\n", ""); //removing line break character
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_order");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.AMEND);
                    intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), response);
                    broadcast(intent);
                }

                @Override
                public void onComplete() {

                }
            }, null);
            task.execute(
                    TradingUrls.orderAmendUrl(
                            strings[0],
                            ints[0],
                            strings[3],
                            strings[2],
                            ints[1],
                            ints[2],
                            strings[1],
                            strings[4],
                            ord_no
                    )
            );
        }
    }

    /**
     * To load ihsg
     */
    void getOneTimeIhsg() {
        // Fetches a single delayed snapshot. The reply is broadcast only when it is non-empty and
        // ApiParser.parseIhsgDelayed returns non-null; otherwise onResponse does nothing. Only a
        // transport error reaches listeners in that case, as an "ERR:" text on the login action.
        AsyncTask<String, Void, Void> task = new HttpPostTask(false, new TaskCallback() {
            @Override
            public void onError(String errorMessage) {
                Intent intent = new Intent("id.co.belviria.postmaterial.action_login");
                intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.ONE_TIME_IHSG);
                intent.putExtra(FeedConfig.MessageField.CONTENT.toString(),"ERR:IHSG Request Error!\n" + errorMessage);
                broadcast(intent);
            }

            @Override
            public void onResponse(String response, int index) {
                if (!response.equals("")) {
                    String ihsg = ApiParser.parseIhsgDelayed(response);
                    if (ihsg != null) {
                        Intent intent = new Intent("id.co.belviria.postmaterial.action_login");
                        intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                        intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.ONE_TIME_IHSG);
                        intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), ihsg);
                        broadcast(intent);
                    }
                }
            }

            @Override
            public void onComplete() {

            }
        }, null);
        task.execute(FeedConfig.local("http://data.example/mi2/delayedData?request=stockInit&stockCode=COMPOSITE"));
    }

    /**
     * To change password
     */
    void changePassword(Intent data) {
        // params must hold at least two values; params[0] and params[1] go to changePasswordUrl.
        // The result and the error both go out under CHANGE_PASSWORD with no prefix, so the
        // listener reads the text to decide what happened.
        String[] params = data.getStringArrayExtra(FeedConfig.MessageField.CONTENT.toString());
        AsyncTask<String, Void, Void> task = new HttpPostTask(false, new TaskCallback() {
            @Override
            public void onError(String errorMessage) {
                Intent intent = new Intent("id.co.belviria.postmaterial.action_account");
                intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.CHANGE_PASSWORD);
                intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), errorMessage);
                broadcast(intent);
            }

            @Override
            public void onResponse(String response, int index) {
                Intent intent = new Intent("id.co.belviria.postmaterial.action_account");
                intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), response);
                intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.CHANGE_PASSWORD);
                broadcast(intent);
            }

            @Override
            public void onComplete() {

            }
        }, null);
        task.execute(TradingUrls.changePasswordUrl(params[0], params[1]));
    }

    /**
     * To check periodically whether the session is still logged in
     */
    private void startLoginChecker() {
        // A new thread starts only when there is none or the last one has ended, so calling this
        // after each account load still leaves at most one loop running. The loop starts an
        // isLogin request and then pauses two seconds, without waiting for that request's reply.
        // StockData.selectedIndex counts failed checks.
        if (checkerThread == null || !checkerThread.isAlive()) {
            checkerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The loop lives as long as StockData.userId is non-null: login sets it to
                    // the upper-cased username, and a full logout, a failed login or a "false"
                    // reply from the check clears it, which ends this thread on its next pass.
                    while (StockData.userId != null) {
                        // Checks are sent only while the failure count is at most 20. Trace: after
                        // 19 failures, the 20th raises the count to 20 and sends the warning once.
                        // One more check still goes out at 20; if it also fails, the count reaches
                        // 21 and no more checks are sent until the connectivity receiver resets
                        // the count to 0 on CONNECTED.
                        if (StockData.selectedIndex <= 20) {
                            // Each pass builds a fresh task, because an AsyncTask instance can be
                            // executed only once.
                            new HttpPostTask(false, new TaskCallback() {
                                @Override
                                public void onError(String message) {
                                    // Failures that arrive after logout has cleared userId are
                                    // ignored, so they neither raise the counter nor trigger the
                                    // warning.
                                    if (StockData.userId != null) {
                                        StockData.selectedIndex++;
                                        // Testing with == means the warning fires once each time
                                        // the count climbs to 20, not on every later failure.
                                        // After the reset to 0 on reconnect, it can fire again.
                                        if (StockData.selectedIndex == 20) {
                                            notifyServerError(message + "\nPlease Check Internet Connection and Try Again!", false);
                                        }
                                    }
                                }

                                @Override
                                public void onResponse(String response, int index) {
                                    // A reply starting with "false" means the server no longer
                                    // holds the session. Clearing userId first stops the loop
                                    // and stops any later reply from sending the same notice
                                    // twice.
                                    if (response.startsWith("false") && StockData.userId != null) {
                                        FormatUtil.placeholder("isLogin", response + " : " + StockData.userId);
                                        StockData.userId = null;
                                        notifyServerError("Closed From Server, Please Relogin", false);
                                    }
                                }

                                @Override
                                public void onComplete() {

                                }
                            }, null).execute(TradingUrls.isLoginUrl());
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException ins) {
                                // An interrupt only cuts one pause short; the loop carries on
                                // while userId is set.
                                ins.printStackTrace();
                            }
                        }
                    }
                    // Reached once userId is null. The log includes the failure count at that
                    // moment.
                    Log.i(logTag, "loginCheckerThread died!" + StockData.selectedIndex);
                }
            });
            checkerThread.start();
        }
    }

    /**
     * To activate conditional order
     */
    void activateConditionalOrder(Intent data) {
        // accountId comes from the STRING extra and the order id from CONTENT. -1, the getIntExtra
        // default, means no id was given and stops the request. A missing BOOLEAN extra defaults
        // to true, which sends 1.
        final String accountId = data.getStringExtra(FeedConfig.MessageField.STRING.toString());
        final int orderId = data.getIntExtra(FeedConfig.MessageField.CONTENT.toString(), -1);
        // the server expects the flag as 1 or 0
        final int isActive = data.getBooleanExtra(FeedConfig.MessageField.BOOLEAN.toString(), true) ? 1 : 0;

        if (accountId != null && accountId.length() > 0 && orderId != -1) {
            AsyncTask<String, Void, Void> task = new HttpPostTask(false, new TaskCallback() {
                @Override
                public void onError(String errorMessage) {
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_order");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.ACTIVATE_CONDITIONAL);
                    // orderId + "" turns the id into a string so it fits the String[] triple
                    // {accountId, orderId, result} used on both the error and reply paths.
                    intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), new String[] {accountId, orderId + "", "ERR:" + errorMessage});
                    broadcast(intent);
                }

                @Override
                public void onResponse(String response, int index) {
                    response = response.replace("\n", ""); //removing line break character
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_order");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.ACTIVATE_CONDITIONAL);
                    intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), new String[] {accountId, orderId + "", response});
                    broadcast(intent);
                }

                @Override
                public void onComplete() {

                }
            }, null);
            task.execute(TradingUrls.setActiveConditionalUrl(accountId, orderId, isActive));
        }
    }

    /**
     * To get user's bank account information
     */
    void getBankAccount(Intent data) {
        // Only a null account number is refused. Each broadcast carries {accountNumber, payload}
        // under BANK_ACCOUNT, and onComplete sends "!@#" in the payload slot, as loadOrderList
        // does.
        final String accountNumber = data.getStringExtra(FeedConfig.MessageField.CONTENT.toString());
        if (accountNumber != null) {
            AsyncTask<String, Void, Void> task = new HttpPostTask(true, new TaskCallback() {
                @Override
                public void onError(String errorMessage) {
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_account");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.BANK_ACCOUNT);
                    intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), new String[] {accountNumber, "ERR:" + errorMessage});
                    broadcast(intent);
                }

                @Override
                public void onResponse(String response, int index) {
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_account");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.BANK_ACCOUNT);
                    intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), new String[] {accountNumber, response});
                    broadcast(intent);
                }

                @Override
                public void onComplete() {
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_account");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.BANK_ACCOUNT);
                    intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), new String[] {accountNumber, "!@#"});
                    broadcast(intent);
                }
            }, null);
            task.execute(TradingUrls.bankAccountUrl(accountNumber));
        }
    }

    /**
     * To validate if pin is already set or PIN is already verified
     */
    void checkAccount(Intent data) {

        // Requires exactly two values. Only params[0] is sent, to isPinValidUrl; params[1] is
        // echoed back unchanged in the triple {params[0], params[1], result}. logout's PIN branch
        // sends a broadcast of the same shape with "clear" in the result slot.
        final String[] params = data.getStringArrayExtra(FeedConfig.MessageField.CONTENT.toString());

        if (params != null && params.length == 2) {
            String pinUrl = TradingUrls.isPinValidUrl(params[0]);

            AsyncTask<String, Void, Void> task = new HttpPostTask(false, new TaskCallback() {
                @Override
                public void onError(String errorMessage) {
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_account");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.CHECK_ACCOUNT);
                    intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), new String[] {params[0], params[1], "ERR:" + errorMessage});
                    broadcast(intent);
                }

                @Override
                public void onResponse(String response, int index) {
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_account");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.CHECK_ACCOUNT);
                    intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), new String[] {params[0], params[1], response});
                    broadcast(intent);
                }

                @Override
                public void onComplete() {

                }
            }, null);
            task.execute(pinUrl);
        }
    }

    /**
     * To load contact information
     */
    void getContact() {
        // ApiParser.parseContacts reports success only as a boolean, so listeners receive "true"
        // or a parse-error text, never the contact data. An empty reply sends nothing. A transport
        // error goes out with an "ERR:" prefix.
        AsyncTask<String, Void, Void> task = new HttpPostTask(false, new TaskCallback() {
            @Override
            public void onError(String errorMessage) {
                Intent intent = new Intent("id.co.belviria.postmaterial.action_customer");
                intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.CONTACT);
                intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), "ERR:Contact Request Error!\n" + errorMessage);
                broadcast(intent);
            }

            @Override
            public void onResponse(String response, int index) {
                if (!response.equals("")) {
                    boolean contactParseSuccess = ApiParser.parseContacts(response);
                    if (!contactParseSuccess) {
                        Intent intent = new Intent("id.co.belviria.postmaterial.action_customer");
                        intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                        intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.CONTACT);
                        intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), "Contact Parse Error!");
                        broadcast(intent);
                    } else {
                        Intent intent = new Intent("id.co.belviria.postmaterial.action_customer");
                        intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                        intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.CONTACT);
                        intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), "true");
                        broadcast(intent);
                    }
                }
            }

            @Override
            public void onComplete() {

            }
        }, null);
        task.execute(ApiUrls.getContactUrl());
    }

    /**
     * To load user's fund withdrawal list
     */
    void requestFundWithdrawal() {
        // Takes no arguments. The raw reply goes out under FUND_WITHDRAWAL on the account action,
        // and errors go out with an "ERR:" prefix.
        AsyncTask<String, Void, Void> task = new HttpPostTask(true, new TaskCallback() {
            @Override
            public void onError(String errorMessage) {
                Intent intent = new Intent("id.co.belviria.postmaterial.action_account");
                intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.FUND_WITHDRAWAL);
                intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), "ERR:" + errorMessage);
                broadcast(intent);
            }

            @Override
            public void onResponse(String response, int index) {
                Intent intent = new Intent("id.co.belviria.postmaterial.action_account");
                intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.FUND_WITHDRAWAL);
                intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), response);
                broadcast(intent);
            }

            @Override
            public void onComplete() {

            }
        }, null);
        task.execute(TradingUrls.withdrawListUrl());
    }

    /**
     * To load portfolio balance and details
     */
    private void loadPortfolio(final String accountId) {
        // Called only after a consolidation check answered "0", from portfolio and from
        // checkCombinedPortfolio. Two URLs go to one task, balance first and holdings second. The
        // callback relies on that order: index 0 is sent as PORTFOLIO_BALANCE and index 1 as
        // PORTFOLIO, both as {accountId, reply}. Errors reuse the PORTFOLIO header with an "ERR:"
        // payload. PORTFOLIO_END carries no CONTENT.
        AsyncTask<String, Void, Void> task = new HttpPostTask(true, new TaskCallback() {
            @Override
            public void onError(String errorMessage) {
                Intent intent = new Intent("id.co.belviria.postmaterial.action_portfolio");
                intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.PORTFOLIO);
                intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), new String[]{accountId, "ERR:" + errorMessage});
                broadcast(intent);
            }

            @Override
            public void onResponse(String response, int index) {
                if (index == 0) {
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_portfolio");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.PORTFOLIO_BALANCE);
                    intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), new String[]{accountId, response});
                    broadcast(intent);
                } else if (index == 1) {
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_portfolio");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.PORTFOLIO);
                    intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), new String[]{accountId, response});
                    broadcast(intent);
                }
            }

            @Override
            public void onComplete() {
                Intent intent = new Intent("id.co.belviria.postmaterial.action_portfolio");
                intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.PORTFOLIO_END);
                broadcast(intent);
            }
        }, null);
        task.execute(
                TradingUrls.viewPortfolioBalanceUrl(accountId),
                TradingUrls.viewPortfolioUrl(accountId)
        );
    }

    /**
     * Get advertisement data
     */
    void getAdvertisement() {
        // An empty reply sends nothing. Otherwise the raw text goes out under ADVERTISEMENT on the
        // login action, and errors go out with an "ERR:" prefix.
        AsyncTask<String, Void, Void> task = new HttpPostTask(false, new TaskCallback() {
            @Override
            public void onError(String errorMessage) {
                Intent intent = new Intent("id.co.belviria.postmaterial.action_login");
                intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.ADVERTISEMENT);
                intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), "ERR:"+errorMessage);
                broadcast(intent);
            }

            @Override
            public void onResponse(String response, int index) {
                if (!response.equals("")) {
                    Intent intent = new Intent("id.co.belviria.postmaterial.action_login");
                    intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.ADVERTISEMENT);
                    intent.putExtra(FeedConfig.MessageField.CONTENT.toString(), response);
                    broadcast(intent);
                }
            }

            @Override
            public void onComplete() {

            }
        }, null);
        task.execute(FeedConfig.local("http://data.example/mi2/mobSetting/resources.json?"));
    }

    /**
     * To notify error of server connectivity
     */
    private void notifyServerError(String errorMessage, boolean error) {
        // The error flag picks the action: true sends to the login action, false to the main
        // action. Both calls in this class come from the login checker and pass false. The HEADER
        // is always TRANSACTION_SERVER_ERROR, and the message is sent unchanged.
        Intent intentMain = new Intent(error ? "id.co.belviria.postmaterial.action_login" : "id.co.belviria.postmaterial.action_main");
        intentMain.addCategory("id.co.belviria.postmaterial.category_broadcast");
        intentMain.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.TRANSACTION_SERVER_ERROR);
        intentMain.putExtra(FeedConfig.MessageField.CONTENT.toString(), errorMessage);
        broadcast(intentMain);
    }
}
