/*
 * Builds Intents that route app requests to two background services: PostTransaction for login,
 * account, order and notice commands, and PostDataFeed for market-data subscriptions. Each method
 * puts a RequestCommand under the SERVICE_ID extra and its payload under CONTENT. Some methods
 * also use STRING, LONG, ENUM or BOOLEAN. The method then starts the service, so the receiving
 * service must read CONTENT with the getter that matches that command's payload type. Start/stop
 * pairs pick one of two commands from a boolean, so one method both subscribes and unsubscribes. A
 * few methods touch shared StockData first: they clear chart or order-book caches, or check
 * availability before sending a notice.
 */
package id.co.belviria.postmaterial.connection;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.common.FormatUtil;
import app.common.StockData;
import app.common.FeedConfig.MenuItemType;
import app.common.FeedConfig.MessageField;
import app.common.FeedConfig.OrderListType;
import app.common.FeedConfig.RequestCommand;
import id.co.belviria.postmaterial.activity.MainActivity;
import id.co.belviria.postmaterial.connection.cloudmessaging.NoticeRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers with no state of their own. Most methods build the Intent from the given Context,
 * so they need a non-null one. requestAppSetting is the one method that checks for null.
 */
public class ServiceRequests {

    /**
     * The credentials go under their own USERNAME and PASSWORD keys rather than CONTENT, so the
     * service reads this command differently from the others.
     */
    public static void startLogin(Context context, String username, String pass) {
        Intent intent = new Intent(context, PostTransaction.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), RequestCommand.LOGIN);
        intent.putExtra(MessageField.USERNAME.toString(), username);
        intent.putExtra(MessageField.PASSWORD.toString(), pass);
        context.startService(intent);
    }

    /**
     * The array is forwarded as given. Its element order is a contract with the PostTransaction
     * handler, and nothing checks it here.
     */
    public static void changePassword(Context context, String[] msg) {
        Intent intent = new Intent(context, PostTransaction.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), RequestCommand.CHANGE_PASSWORD);
        intent.putExtra(MessageField.CONTENT.toString(), msg);
        context.startService(intent);
    }

    public static void requestCombinedPortfolio(Context context, String[] msg) {
        Intent intent = new Intent(context, PostTransaction.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), RequestCommand.COMBINED_PORTFOLIO);
        intent.putExtra(MessageField.CONTENT.toString(), msg);
        context.startService(intent);
    }

    /**
     * Only the command travels; there is no CONTENT extra, so a CONTENT lookup in the service
     * returns null for this command.
     */
    public static void startDataFeedServer(Context context) {
        Intent intent = new Intent(context, PostTransaction.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), RequestCommand.DATA_FEED_SERVER);
        context.startService(intent);
    }

    /**
     * CONTENT holds a boolean here, not a String or String[]. The service must read it with
     * getBooleanExtra, or it gets its default value instead of the flag.
     */
    public static void logout(Context context, boolean toServer) {
        Intent intent = new Intent(context, PostTransaction.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), RequestCommand.LOGOUT);
        intent.putExtra(MessageField.CONTENT.toString(), toServer);
        context.startService(intent);
    }

    /**
     * The flag picks the target service. True sends ONE_TIME_IHSG to PostTransaction and false
     * sends it to PostDataFeed, so both services see the same command id.
     */
    public static void requestOneTimeIhsg(Context context, boolean requester) {
        Intent intent = new Intent(context, requester ? PostTransaction.class : PostDataFeed.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), RequestCommand.ONE_TIME_IHSG);
        context.startService(intent);
    }

    /**
     * CONTENT is a single String here, unlike the String[] used by changePassword or
     * deleteConditional. A getStringArrayExtra lookup on this command would return null.
     */
    public static void requestOrderList(Context context, String msg) {
        Intent intent = new Intent(context, PostTransaction.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), RequestCommand.ORDER_LIST);
        intent.putExtra(MessageField.CONTENT.toString(), msg);
        context.startService(intent);
    }

    public static void requestPortfolio(Context context, String msg) {
        Intent intent = new Intent(context, PostTransaction.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), RequestCommand.PORTFOLIO);
        intent.putExtra(MessageField.CONTENT.toString(), msg);
        context.startService(intent);
    }

    public static void requestTradeList(Context context, String msg) {
        Intent intent = new Intent(context, PostTransaction.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), RequestCommand.TRADE_LIST);
        intent.putExtra(MessageField.CONTENT.toString(), msg);
        context.startService(intent);
    }

    /**
     * The msg array passes through unchanged; its layout is set by the caller and the service.
     */
    public static void deleteConditional(Context context, String[] msg) {
        Intent intent = new Intent(context, PostTransaction.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), RequestCommand.DELETE_CONDITIONAL);
        intent.putExtra(MessageField.CONTENT.toString(), msg);
        context.startService(intent);
    }

    /**
     * Several notice methods share NOTICE_REQ_COMMAND: this one, requestNoticeList, submitNotice
     * and sendNoticeRequest. The Intent action is what tells them apart. This is the only one that
     * also adds a category.
     */
    public static void registerNotice(Context context, String username) {
        Intent intent = new Intent(context, PostTransaction.class);
        intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
        intent.setAction("id.co.belviria.postmaterial.action_register");

        intent.putExtra(MessageField.SERVICE_ID.toString(), RequestCommand.NOTICE_REQ_COMMAND);
        // The username is wrapped in a one-element String[], the same shape requestNoticeList
        // sends.
        intent.putExtra(MessageField.CONTENT.toString(), new String[]{username});
        context.startService(intent);
    }

    public static void requestBankAccount(Context context, String msg) {
        Intent intent = new Intent(context, PostTransaction.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), RequestCommand.BANK_ACCOUNT);
        intent.putExtra(MessageField.CONTENT.toString(), msg);
        context.startService(intent);
    }

    public static void requestConditionalOrder(Context context, String msg) {
        Intent intent = new Intent(context, PostTransaction.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), RequestCommand.CONDITIONAL_ORDER);
        intent.putExtra(MessageField.CONTENT.toString(), msg);
        context.startService(intent);
    }

    public static void submitFundWithdrawal(Context context, String[] msg) {
        Intent intent = new Intent(context, PostTransaction.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), RequestCommand.SUBMIT_FUND_WITHDRAWAL);
        intent.putExtra(MessageField.CONTENT.toString(), msg);
        context.startService(intent);
    }

    /**
     * Goes to PostDataFeed with no payload, like the other data-feed start commands.
     */
    public static void initStockBroker(Context context) {
        Intent intent = new Intent(context, PostDataFeed.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), RequestCommand.STOCK_BROKER_INIT);
        context.startService(intent);
    }

    /**
     * On API 26 and later this uses startForegroundService. The platform then expects the started
     * service to call startForeground soon, or the system stops it. The other PostDataFeed methods
     * here all use plain startService.
     */
    public static void setRunningTrade(Context context, boolean start) {
        Intent intent = new Intent(context, PostDataFeed.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), start ? RequestCommand.START_RUNNING_TRADE : RequestCommand.STOP_RUNNING_TRADE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void setStockQuote(Context context, boolean start) {
        // Any exception from building or starting, such as an IllegalStateException the platform
        // throws when a background start is refused, is caught and dropped. The caller gets no
        // sign that the request did not go out.
        try {
            Intent intent = new Intent(context, PostDataFeed.class);
            intent.putExtra(MessageField.SERVICE_ID.toString(), start ? RequestCommand.START_STOCK_QUOTE : RequestCommand.STOP_STOCK_QUOTE);
            context.startService(intent);
        }
        catch (Exception ex) { }
    }

    /**
     * Builds a three-element payload [username, devId, orderType name]. A null orderType throws
     * NullPointerException at toString before any Intent is created.
     */
    public static void requestPin(Context context, String username, String devId, OrderListType orderType) {
        String[] msg = new String[] {
                username, devId, orderType.toString()
        };
        Intent intent = new Intent(context, PostTransaction.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), RequestCommand.PIN);
        intent.putExtra(MessageField.CONTENT.toString(), msg);
        context.startService(intent);
    }

    public static void loadStock(Context context, String msg) {
        Intent intent = new Intent(context, PostTransaction.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), RequestCommand.LOAD_STOCK);
        intent.putExtra(MessageField.CONTENT.toString(), msg);
        context.startService(intent);
    }

    public static void setRegionalIndex(Context context, boolean start) {
        Intent intent = new Intent(context, PostDataFeed.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), start ? RequestCommand.START_REGIONAL_INDEX : RequestCommand.STOP_REGIONAL_INDEX);
        context.startService(intent);
    }

    /**
     * Numeric fields go under CONTENT as an int[] and text fields under STRING as a String[].
     * withdraw and amendOrder use the same split and add a LONG.
     */
    public static void trade(Context context, String[] strings, int[] ints) {
        Intent intent = new Intent(context, PostTransaction.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), RequestCommand.TRADE);
        intent.putExtra(MessageField.CONTENT.toString(), ints);
        intent.putExtra(MessageField.STRING.toString(), strings);
        context.startService(intent);
    }

    /**
     * No payload; the command alone asks PostTransaction for the contact information.
     */
    public static void requestContactUs(Context context) {
        Intent intent = new Intent(context, PostTransaction.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), RequestCommand.REQUEST_CONTACT_US);
        context.startService(intent);
    }

    public static void requestCorporateActions(Context context) {
        Intent intent = new Intent(context, PostTransaction.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), RequestCommand.REQUEST_COR_ACT);
        context.startService(intent);
    }

    /**
     * This shares NOTICE_REQ_COMMAND with registerNotice. It differs only by its action string and
     * has no category.
     */
    public static void requestNoticeList(Context context, String username) {
        Intent intent = new Intent(context, PostTransaction.class);
        intent.setAction("id.co.belviria.postmaterial.action_request_list");

        intent.putExtra(MessageField.SERVICE_ID.toString(), RequestCommand.NOTICE_REQ_COMMAND);
        intent.putExtra(MessageField.CONTENT.toString(), new String[]{username});
        context.startService(intent);
    }

    public static void requestTradingLimit(Context context, String[] msg) {
        Intent intent = new Intent(context, PostTransaction.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), RequestCommand.TRADING_LIMIT);
        intent.putExtra(MessageField.CONTENT.toString(), msg);
        context.startService(intent);
    }

    /**
     * Payload is [username, period name]. A null period throws at toString before the Intent
     * exists.
     */
    public static void checkAccount(Context context, String username, OrderListType period) {
        String[] msg = new String[] {
                username, period.toString()
        };
        Intent intent = new Intent(context, PostTransaction.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), RequestCommand.CHECK_ACCOUNT);
        intent.putExtra(MessageField.CONTENT.toString(), msg);
        context.startService(intent);
    }

    /**
     * Start and stop reach PostDataFeed as two different command ids carrying no payload. The same
     * pattern holds for setIndices, setCurrency, setRegionalIndex and setBrokerQuote.
     */
    public static void setSocketConnection(Context context, boolean start) {
        Intent intent = new Intent(context, PostDataFeed.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), start ? RequestCommand.START_SOCKET_CONNECTION : RequestCommand.STOP_SOCKET_CONNECTION);
        context.startService(intent);
    }

    public static void setIndices(Context context, boolean start) {
        Intent intent = new Intent(context, PostDataFeed.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), start ? RequestCommand.START_INDICES : RequestCommand.STOP_INDICES);
        context.startService(intent);
    }

    /**
     * The amount travels as a long under LONG, apart from the int[] CONTENT. That way values above
     * Integer.MAX_VALUE survive, for example 3,000,000,000 against the int limit of 2,147,483,647.
     */
    public static void withdraw(Context context, String[] strings, int[] ints, long value) {
        Intent intent = new Intent(context, PostTransaction.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), RequestCommand.WITHDRAW);
        intent.putExtra(MessageField.CONTENT.toString(), ints);
        intent.putExtra(MessageField.STRING.toString(), strings);
        intent.putExtra(MessageField.LONG.toString(), value);
        context.startService(intent);
    }

    public static void restartDataFeed(Context context) {
        Intent intent = new Intent(context, PostDataFeed.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), RequestCommand.RESTART);
        context.startService(intent);
    }


    /**
     * This sends the same TRADING_LIMIT command as requestTradingLimit but with no CONTENT extra.
     * The handler sees getStringArrayExtra return null and must treat that as a refresh without
     * arguments.
     */
    public static void requestTradingLimitRefresh(Context context) {
        Intent intent = new Intent(context, PostTransaction.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), RequestCommand.TRADING_LIMIT);
        context.startService(intent);
    }

    /**
     * The tab enum is stored through the Serializable overload of putExtra under ENUM. The service
     * reads it back with getSerializableExtra and a cast.
     */
    public static void setTradeBook(Context context, boolean start, String stkCode, MenuItemType tabIndex) {
        Intent intent = new Intent(context, PostDataFeed.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), start ? RequestCommand.START_TRADE_BOOK : RequestCommand.STOP_TRADE_BOOK);
        intent.putExtra(MessageField.CONTENT.toString(), stkCode);
        intent.putExtra(MessageField.ENUM.toString(), tabIndex);
        context.startService(intent);
    }

    /**
     * The msg array passes through unchanged, like changePassword.
     */
    public static void changePin(Context context, String[] msg) {
        Intent intent = new Intent(context, PostTransaction.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), RequestCommand.CHANGE_PIN);
        intent.putExtra(MessageField.CONTENT.toString(), msg);
        context.startService(intent);
    }

    /**
     * Same extra layout as withdraw: ints under CONTENT, strings under STRING, the value under
     * LONG.
     */
    public static void amendOrder(Context context, String[] strings, int[] ints, long value) {
        Intent intent = new Intent(context, PostTransaction.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), RequestCommand.AMEND);
        intent.putExtra(MessageField.CONTENT.toString(), ints);
        intent.putExtra(MessageField.STRING.toString(), strings);
        intent.putExtra(MessageField.LONG.toString(), value);
        context.startService(intent);
    }

    /**
     * Two separate strings travel: the first under CONTENT and the second under STRING.
     */
    public static void saveStock(Context context, String contentStk, String contentStg) {
        Intent intent = new Intent(context, PostTransaction.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), RequestCommand.SAVE_STOCK);
        intent.putExtra(MessageField.CONTENT.toString(), contentStk);
        intent.putExtra(MessageField.STRING.toString(), contentStg);
        context.startService(intent);
    }

    public static void setStockSummary(Context context, boolean start, String stkCode, MenuItemType tabIndex) {
        Intent intent = new Intent(context, PostDataFeed.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), start ? RequestCommand.START_STOCK_SUMMARY : RequestCommand.STOP_STOCK_SUMMARY);
        intent.putExtra(MessageField.CONTENT.toString(), stkCode);
        intent.putExtra(MessageField.ENUM.toString(), tabIndex);
        context.startService(intent);
    }

    public static void activateConditional(Context context, String accountNumber, int orderNumber, boolean active) {
        Intent intent = new Intent(context, PostTransaction.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), RequestCommand.ACTIVATE_CONDITIONAL);
        // Here CONTENT carries a single int, the order number; the account number is under STRING,
        // and the active flag is under BOOLEAN.
        intent.putExtra(MessageField.CONTENT.toString(), orderNumber);
        intent.putExtra(MessageField.STRING.toString(), accountNumber);
        // The boolean goes under its own BOOLEAN key, so one command covers both activating and
        // deactivating.
        intent.putExtra(MessageField.BOOLEAN.toString(), active);
        context.startService(intent);
    }

    public static void requestChart(Context context) {
        // priceHistory is cleared before the chart request goes out. StockData.selectedStock must be
        // non-null here, or getChartRequest throws.
        StockData.priceHistory.clear();
        Intent intent = new Intent(context, PostDataFeed.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), RequestCommand.CHART);
        // The security code is read when the Intent is built. Changing selectedStock afterwards
        // does not change what this request asks for.
        intent.putExtra(MessageField.CONTENT.toString(), StockData.selectedStock.getSecurityCode());
        context.startService(intent);
    }

    public static void submitConditional(Context context, String[] strings, int[] ints) {
        Intent intent = new Intent(context, PostTransaction.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), RequestCommand.SUBMIT_CONDITIONAL);
        intent.putExtra(MessageField.CONTENT.toString(), ints);
        intent.putExtra(MessageField.STRING.toString(), strings);
        context.startService(intent);
    }

    public static void setCurrency(Context context, boolean start) {
        Intent intent = new Intent(context, PostDataFeed.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), start ? RequestCommand.START_CURRENCY : RequestCommand.STOP_CURRENCY);
        context.startService(intent);
    }

    // Returns the ticket that identifies this request.
    public static String requestFinancialReport(Context context, String[] stocks, int year, int quarter, boolean lastQuarter) {
        // The ticket is created before the JSON is built and is written into the request as
        // requestTicket. The same value is returned to the caller. If a JSONException stops the
        // build, no Intent is sent, but the ticket is still returned.
        String requestTicket = FormatUtil.generateRandomCode();
        JSONObject jObjReq = new JSONObject();
        try {
            JSONArray jArrStocks = new JSONArray();
            // A null stocks array throws NullPointerException, which the JSONException catch does
            // not handle. An empty array gives "stocks":[].
            for (String stock : stocks) {
                jArrStocks.put(stock);
            }
            jObjReq.put("stocks", jArrStocks);
            // quarter and year are included only when positive; zero or a negative value leaves
            // the key out. For example, year 0 and quarter 3 produce only "quarter":3, plus the
            // stocks, lastQuater and requestTicket keys.
            if (quarter > 0)
                jObjReq.put("quarter", quarter);
            if (year > 0)
                jObjReq.put("year", year);
            jObjReq.put("lastQuater", lastQuarter);
            jObjReq.put("requestTicket", requestTicket);
            Intent intent = new Intent(context, PostTransaction.class);
            intent.putExtra(MessageField.SERVICE_ID.toString(), RequestCommand.FINANCIAL_REPORT);
            // The whole JSON text is sent as a one-element String[] under CONTENT, matching the
            // array shape other PostTransaction commands use.
            intent.putExtra(MessageField.CONTENT.toString(), new String[]{jObjReq.toString()});
            context.startService(intent);
        }
        catch (JSONException er) { }
        return requestTicket;
    }

    public static void setSingleStock(Context context, String stkCode, boolean start) {
        Intent intent = new Intent(context, PostDataFeed.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), start? RequestCommand.START_SINGLE_STOCK : RequestCommand.STOP_SINGLE_STOCK);
        intent.putExtra(MessageField.CONTENT.toString(), stkCode);
        context.startService(intent);
    }

    /**
     * Nothing is sent unless StockData.isAvailable() returns true; otherwise the call returns
     * without any message. Errors from toJson or starting the service are caught and printed to
     * standard output, not thrown.
     */
    public static void submitNotice(Context context, NoticeRequest request) {
        if (StockData.isAvailable()) {
            try {
                Intent intent = new Intent(context, PostTransaction.class);
                intent.setAction("id.co.belviria.postmaterial.action_submit");
                intent.putExtra(MessageField.SERVICE_ID.toString(), RequestCommand.NOTICE_REQ_COMMAND);
                intent.putExtra(MessageField.CONTENT.toString(), request.toJson());
                context.startService(intent);
            }
            catch (Exception ex) {
                System.out.println("Notice:Fail to send notice command " + ex.getMessage());
            }
        }
    }

    /**
     * Delegates with a custom action; params become the notices array in the JSON.
     */
    public static void sendCustomRequest(Context context, String topic, String[] params) {
        sendNoticeRequest(context, topic, params, "id.co.belviria.postmaterial.action_custom");
    }

    /**
     * Passes null params, so the query JSON carries only the request topic.
     */
    public static void sendQuery(Context context, String topic) {
        sendNoticeRequest(context, topic, null, "id.co.belviria.postmaterial.action_query");
    }

    /**
     * Builds {"request": topic} and adds "notices" only when params is non-null and non-empty. For
     * example, topic "t" with params {"a","b"} sends {"request":"t","notices":["a","b"]}. CONTENT
     * is a plain String here, not an array. With org.json, a null topic leaves the request key
     * out, so the JSON becomes {}.
     */
    public static void sendNoticeRequest(Context context, String topic, String[] params, String action) {
        try {
            Intent intent = new Intent(context, PostTransaction.class);
            intent.putExtra(MessageField.SERVICE_ID.toString(), RequestCommand.NOTICE_REQ_COMMAND);
            intent.setAction(action);

            JSONObject jObjNotice = new JSONObject();
            jObjNotice.put("request", topic);

            if (params != null && params.length > 0) {
                JSONArray jArrParam = new JSONArray();
                for (String p : params) {
                    jArrParam.put(p);
                }
                jObjNotice.put("notices", jArrParam);
            }

            intent.putExtra(MessageField.CONTENT.toString(), jObjNotice.toString());
            context.startService(intent);
        }
        catch (Exception ex) {
            System.out.println("Notice:Fail to send notice request " + ex.getMessage());
        }
    }

    /**
     * A null Context gets a notice through MainActivity.showNotice and sends nothing. Every other
     * method in this class would fail on a null Context instead.
     */
    public static void requestAppSetting(Context context) {
        if (context == null) {
            MainActivity.showNotice("Notice", "Context null for App Setting Request");
        }
        else {
            Intent intent = new Intent(context, PostTransaction.class);
            intent.putExtra(MessageField.SERVICE_ID.toString(), RequestCommand.REQUEST_APP_SETTING);
            context.startService(intent);
        }


    }


    /**
     * The stock code travels under CONTENT for both start and stop, so the service knows which
     * subscription to end.
     */
    public static void setBrokerActivities(Context context, boolean start, String stkCode) {
        Intent intent = new Intent(context, PostDataFeed.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), start ? RequestCommand.START_BROKER_ACTIVITIES : RequestCommand.STOP_BROKER_ACTIVITIES);
        intent.putExtra(MessageField.CONTENT.toString(), stkCode);
        context.startService(intent);
    }

    public static void setBrokerQuote(Context context, boolean start) {
        Intent intent = new Intent(context, PostDataFeed.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), start ? RequestCommand.START_BROKER_QUOTE : RequestCommand.STOP_BROKER_QUOTE);
        context.startService(intent);
    }

    // Clears the cached book of the given tab before subscribing.
    public static void setOrderBook(Context context, boolean start, String stkCode, MenuItemType tabIndex) {
        // Only COMPLETE_BOOK and TABLET_FEATURE clear caches. Each clears its own six bid and
        // offer lists across the Rg, Ng and Tn groups. Any other tab value leaves StockData
        // untouched. The clearing runs on stop as well as start, and a null tabIndex throws here
        // before any Intent is sent.
        switch (tabIndex) {
            case COMPLETE_BOOK:
                StockData.selectedOffersRg.clear();
                StockData.selectedBidsRg.clear();
                StockData.selectedOffersNg.clear();
                StockData.selectedBidsNg.clear();
                StockData.selectedOffersTn.clear();
                StockData.selectedBidsTn.clear();
                break;
            case TABLET_FEATURE:
                StockData.comparedOffersRg.clear();
                StockData.comparedBidsRg.clear();
                StockData.comparedOffersNg.clear();
                StockData.comparedBidsNg.clear();
                StockData.comparedOffersTn.clear();
                StockData.comparedBidsTn.clear();
                break;
        }
        // After clearing, the stock code and tab are sent the same way as in setTradeBook and
        // setStockSummary.
        Intent intent = new Intent(context, PostDataFeed.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), start ? RequestCommand.START_ORDER_BOOK : RequestCommand.STOP_ORDER_BOOK);
        intent.putExtra(MessageField.CONTENT.toString(), stkCode);
        intent.putExtra(MessageField.ENUM.toString(), tabIndex);
        context.startService(intent);
    }

    /**
     * The on flag selects START or STOP_ORDER_TRACKING; the stock code is sent under CONTENT
     * either way.
     */
    public static void setOrderTracking(Context context, String stkCode, boolean on) {
        Intent intent = new Intent(context, PostDataFeed.class);
        intent.putExtra(MessageField.SERVICE_ID.toString(), on ? RequestCommand.START_ORDER_TRACKING : RequestCommand.STOP_ORDER_TRACKING);
        intent.putExtra(MessageField.CONTENT.toString(), stkCode);
        context.startService(intent);
    }

}
