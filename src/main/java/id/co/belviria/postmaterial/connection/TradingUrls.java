/*
 * Builds request URLs for login, PIN, order, portfolio and fund-withdrawal requests, one static
 * method per request, each returning a string. Every URL starts with
 * StockData.secondaryMode.getBaseUrl(), read on each call, followed by a fixed path and query
 * parameters. The class keeps no state of its own. Passwords, PINs and a few free-text values go
 * through encodeParam for UTF-8 percent-encoding. Account ids, stock codes, ids and numbers are
 * appended unencoded, so they reach the query exactly as passed.
 */
package id.co.belviria.postmaterial.connection;

import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.StockData;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;

public class TradingUrls {

    /**
     * Returns null for null input, and string concatenation then puts the four characters "null"
     * into the URL.
     */
    private static String encodeParam(String value) {
        if (value == null) {
            return null;
        }
        try {
            // Every JVM is required to support UTF-8, so this checked exception is not expected;
            // it is rethrown unchecked so callers need not declare it.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * When isPin is true this builds the orderStatus logoutPin request; otherwise it builds the
     * marketInfoData logout request.
     */
    public static String logoutUrl(final boolean isPin) {
        StringBuilder sb = new StringBuilder();
        sb.append(StockData.secondaryMode.getBaseUrl());
        if (isPin) {
            sb.append("/mi2/orderStatus?request=logoutPin");
        } else {
            sb.append("/mi2/marketInfoData?request=logout");
        }
        return sb.toString();
    }

    static String isPinValidUrl(String account) {
        return StockData.secondaryMode.getBaseUrl() + "/mi2/orderStatus?request=isPinValid&brokerAccountId=" + account;
    }

    static String isLoginUrl() {
        return StockData.secondaryMode.getBaseUrl() + "/mi2/marketInfoData?request=isLogin";
    }

    static String brokerAccountUrl() {
        return StockData.secondaryMode.getBaseUrl() + "/mi2/orderStatus?request=brokerAccountId";

    }

    /**
     * Both credentials are encoded, so a password such as "a&b" becomes "a%26b" and cannot split
     * the query. sourceId is fixed at 8, the same value the order URLs send as source.
     */
    public static String loginUrl(String user, String password) {
        return StockData.secondaryMode.getBaseUrl() + "/mi2/marketInfoData?request=login&"
                + "user=" + encodeParam(user) + "&password=" + encodeParam(password) + "&sourceId=8";
    }

    static String viewOrderUrl(String account) {
        return StockData.secondaryMode.getBaseUrl() + "/mi2/orderStatus?request=viewOrder&brokerAccountId=" + account;
    }

    static String viewPortfolioUrl(String account) {
        return StockData.secondaryMode.getBaseUrl() + "/mi2/orderStatus?request=viewPortfolio&brokerAccountId=" + account;
    }

    static String viewPortfolioBalanceUrl(String account) {
        return StockData.secondaryMode.getBaseUrl() + "/mi2/orderStatus?request=viewPortfolioBalance&brokerAccountId=" + account;
    }

    static String viewTradeDoneUrl(String account) {
        return StockData.secondaryMode.getBaseUrl() + "/mi2/orderStatus?request=viewTradeDone&brokerAccountId=" + account;
    }

    static String changePasswordUrl(String oldPassword, String newPassword) {
        return StockData.secondaryMode.getBaseUrl() + "/mi2/marketInfoData?request=changePwd&"
                + "oldPwd=" + encodeParam(oldPassword)
                + "&newPwd=" + encodeParam(newPassword);
    }

    /**
     * The id is appended raw, unlike the int id in setActiveConditionalUrl.
     */
    static String deleteConditionalUrl(String account, String id) {
        return StockData.secondaryMode.getBaseUrl() + "/mi2/oltOrder?request=deleteConditional&"
                + "brokerAccountId=" + account
                + "&id=" + id;
    }

    static String storePinUrl(String account, String pin) {
        return StockData.secondaryMode.getBaseUrl() + "/mi2/orderStatus?request=storePin&brokerAccountId="
                + account + "&pin=" + encodeParam(pin);
    }

    static String fundamentalDataUrl(String stockCode) {
        return StockData.secondaryMode.getBaseUrl() + "/mi2/marketInfoData?request=fundamentalData&code=" + stockCode;
    }

    static String personalStockQuoteLoadUrl(String userId) {
        return StockData.secondaryMode.getBaseUrl() + "/mi2/marketInfoData?request=personalStockQuoteLoad&workspaceName="
                + userId;
    }

    /**
     * The account goes under the parameter name brokerAccount, not the brokerAccountId used by the
     * other account requests. Both PINs are encoded.
     */
    static String changePinUrl(String account, String oldPin, String newPin) {
        return StockData.secondaryMode.getBaseUrl() + "/mi2/marketInfoData?request=changePin&"
                + "brokerAccount=" + account
                + "&oldPin=" + encodeParam(oldPin)
                + "&newPin=" + encodeParam(newPin);
    }

    static String withdrawListUrl() {
        return StockData.secondaryMode.getBaseUrl() + "/mi2/orderStatus?request=withdrawList";
    }

    static String viewOrderConditionalUrl(String account) {
        return StockData.secondaryMode.getBaseUrl() + "/mi2/orderStatus?request=viewOrderConditional&brokerAccountId=" + account;
    }

    /**
     * The workspace name and the stock list are appended unencoded, and default is always sent as
     * true.
     */
    static String personalStockQuoteSaveUrl(String userId, String saveContent) {
        return StockData.secondaryMode.getBaseUrl() + "/mi2/marketInfoData?request=personalStockQuoteSave&workspaceName="
                +userId + "&stockCodeList=" + saveContent+"&default=true";
    }

    /**
     * isSellLimit appends "Sell" to the request name, giving viewTransactionLimitSell instead of
     * viewTransactionLimit.
     */
    static String transactionLimitUrl(String account, String stockCode, boolean isSellLimit) {
        String temp = isSellLimit ? "Sell" : "";
        return StockData.secondaryMode.getBaseUrl() + "/mi2/orderStatus?request=viewTransactionLimit"
                + temp + "&brokerAccountId=" + account
                + "&stockCode=" + stockCode;
    }

    static String orderTradeUrl(String account, String stockCode, String boardCode, int bs, int expired,
                                int price, int volume ) {
        int sourceId = 8;
        final StringBuilder sb = new StringBuilder();
        Date currentDate = Calendar.getInstance().getTime();
        final String dateText = FormatUtil.formatDate(currentDate, "yyyyMMddHHmmss");
        // refId is the account followed by a 14-digit yyyyMMddHHmmss stamp of the current time.
        // Two orders from one account within the same second therefore share a refId.
        final String refId = account + dateText;

        sb.append("/mi2/oltOrder?request=orderTrade"
                + "&brokerAccountId=" + account
                + "&source=" + sourceId
                + "&command=" + bs
                + "&expiry=" + expired
                + "&price=" + price
                + "&volume=" + volume
                + "&stockCode=" + stockCode
                + "&boardCode=" + boardCode
                + "&refId=" + refId);
        return StockData.secondaryMode.getBaseUrl() + sb.toString();
    }

    /**
     * Unlike orderTradeUrl, expiry arrives here as a String and no refId is added; the order is
     * named by orderId and jsxId.
     */
    static String orderAmendUrl(String account, int bs, String expired, String boardCode,
                                int price, int volume, String stockCode, String orderId,
                                long jsxId) {
        int sourceId = 8;

        final StringBuilder sb = new StringBuilder();
        sb.append("/mi2/oltOrder?request=orderAmend"
                + "&brokerAccountId=" + account
                + "&source=" + sourceId
                + "&command=" + bs
                + "&expiry=" + expired
                + "&price=" + price
                + "&volume=" + volume
                + "&stockCode=" + stockCode
                + "&boardCode=" + boardCode
                + "&orderId=" + orderId
                + "&jsxId=");

        // jsxId is appended only when it is positive; for zero or a negative value the query ends
        // with an empty jsxId= parameter.
        if (jsxId > 0) {
            sb.append(jsxId);
        }
        return StockData.secondaryMode.getBaseUrl() + sb.toString();
    }

    static String orderWithdrawUrl(String account, String stockCode, String boardCode, String orderId, int bs, int price,
                              long jsxId) {
        int sourceId = 8;

        final StringBuilder sb = new StringBuilder();
        sb.append("/mi2/oltOrder?request=orderWithdraw"
                + "&brokerAccountId=" + account
                + "&source=" + sourceId
                + "&command=" + bs
                + "&price=" + price
                + "&stockCode=" + stockCode
                + "&boardCode=" + boardCode
                + "&orderId=" + orderId
                + "&jsxId=");

        // As in orderAmendUrl, a jsxId of zero or less leaves jsxId= empty at the end of the
        // query.
        if (jsxId > 0) {
            sb.append(jsxId);
        }
        return StockData.secondaryMode.getBaseUrl() + sb.toString();
    }

    static String orderConditionalUrl(String account, String stockCode, String condition, String type, String boardCode,
                                      int bs, int price, int volume, int priceCondition, int volumeCondition) {

        // Each number is formatted through FormatUtil.formatValue in NUMBER_ONLY mode, rather than
        // appended directly as in the other order URLs.
        String formattedvolume = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NUMBER_ONLY, volume);
        String formattedprice = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NUMBER_ONLY, price);
        String formattedsmarketvolume = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NUMBER_ONLY, volumeCondition);
        String formattedmarketprice = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NUMBER_ONLY, priceCondition);
        String formattedBS = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NUMBER_ONLY, bs);

        // Some parameters are renamed on the wire: bs goes as BS, volumeCondition as volCondition,
        // and type as timeCondition. status and active are fixed, with the space in the status
        // already written as %20.
        return StockData.secondaryMode.getBaseUrl() + "/mi2/oltOrder?request=orderConditional&brokerAccountId=" + account +
                       "&stockCode=" + stockCode + "&boardCode=" + boardCode + "&volume=" + formattedvolume + "&price=" + formattedprice +
                       "&BS=" + formattedBS + "&condition=" + condition + "&priceCondition=" + formattedmarketprice +
                       "&volCondition=" + formattedsmarketvolume + "&timeCondition=" + type + "&status=Not%20Executed&active=1";
    }

    /**
     * isActive is appended as an int, so the caller decides the value sent as active.
     */
    static String setActiveConditionalUrl(String account, int id, int isActive) {
        return StockData.secondaryMode.getBaseUrl() + "/mi2/oltOrder?request=setActiveConditional&brokerAccountId=" + account +
                "&id="+ id + "&active=" + isActive;
    }

    static String bankAccountUrl(String brokerAccountId) {
        return StockData.secondaryMode.getBaseUrl() + "/mi2/orderStatus?request=viewBankAccount&brokerAccountId=" + brokerAccountId;
    }

    /**
     * Only pin, amountString and bankAccountName are encoded, and amountString is sent under the
     * name amountWords. The query order differs from the parameter order, with bankAccount placed
     * before rdn.
     */
    static String withdrawRequestUrl(String brokerAccountId, String pin, String date, String amount, String amountString
            , String rdn,String bankAccountName, String bankAccount, String refNo) {
        return StockData.secondaryMode.getBaseUrl()+"/mi2/orderStatus?request=withdrawRequest&"
                + "brokerAccountId=" + brokerAccountId
                + "&pin=" + encodeParam(pin)
                + "&date=" + date
                + "&amount=" + amount
                + "&bankAccount=" + bankAccount
                + "&rdn="+ rdn
                + "&amountWords=" + encodeParam(amountString)
                + "&bankAccountName=" + encodeParam(bankAccountName)
                + "&refNo=" + refNo;
    }

    /**
     * Takes no account id, unlike most of the orderStatus requests here.
     */
    static String isConsolidateUrl() {
        return StockData.secondaryMode.getBaseUrl() + "/mi2/orderStatus?request=isConsolidate";
    }
}
