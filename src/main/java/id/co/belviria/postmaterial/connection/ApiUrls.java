/*
 * Builds the server endpoint URLs from the host and port in StockData.secondaryMode. Most
 * endpoints append a path to the "/mercury/webresources" base. The feed endpoint uses a "/feed/wr"
 * base instead. The contact URL uses the config's own base URL, and the news URL comes from
 * FeedConfig.
 */
package id.co.belviria.postmaterial.connection;

import app.common.FeedConfig;
import app.common.StockData;

/**
 * Every URL is built from StockData.secondaryMode at call time, so a config change applies from the
 * next call on.
 */
public class ApiUrls {

    /**
     * Package-private like most getters here; StockListUrls re-exposes two of them publicly.
     */
    static String getStockBalanceUrl() {
        return getBaseUrl() + "/StockBalance";
    }

    static String getCashBalanceUrl() {
        return getBaseUrl() + "/CashBalance";
    }

    static String getRegisterNoticeUrl() {
        return getBaseUrl() + "/RegisterNotice";
    }

    static String getNoticeUrl() {
        return getBaseUrl() + "/Notice";
    }

    static String getSaveStockListUrl() {
        return getBaseUrl() + "/SaveStockList";
    }

    /**
     * Public, unlike most getters here, so code outside this package can call it directly; its
     * path segment is lowercase, unlike the rest.
     */
    public static String getStockNoteUrl() {
        return getBaseUrl() + "/stocknote";
    }

    static String getCondOrderUrl() {
        return getBaseUrl() + "/CondOrder";
    }

    static String getTradeListUrl() {
        return getBaseUrl() + "/TradeList";
    }

    static String getWithdrawUrl() {
        return getBaseUrl() + "/Withdraw";
    }

    /**
     * Uses serverConfig.getLabel() rather than the host and port rule. HttpPostTask leaves
     * "contact.json" responses out of the log.
     */
    static String getContactUrl() {
        // The prefix comes from secondaryMode.getBaseUrl(), not from getHost and getPort, so the
        // port-zero rule in the two base builders does not apply to this URL.
        return StockData.secondaryMode.getBaseUrl() + "/mercury/contact.json";
    }

    // BASE URL
    private static String getBaseUrl() {
        if (StockData.secondaryMode.getPort() == 0)
            return StockData.secondaryMode.getHost() + "/mercury/webresources";
        else
            return StockData.secondaryMode.getHost() + ":" + StockData.secondaryMode.getPort() + "/mercury/webresources";
    }

    static String getAmendUrl() {
        return getBaseUrl() + "/Amend";
    }

    static String getAppSettingUrl() {
        return getBaseUrl() + "/appSetting";
    }

    static String getBankAccountUrl() {
        return getBaseUrl() + "/BankAccount";
    }

    public static String getCashWithdrawUrl() {
        return getBaseUrl() + "/CashWithdraw";
    }

    public static String getWdCashAvailUrl() {
        return getBaseUrl() + "/GetWdCashAvail";
    }

    static String getChPassUrl() {
        return getBaseUrl() + "/ChPass";
    }

    static String getChangePinUrl() {
        return getBaseUrl() + "/ChangePin";
    }

    static String getCekLoginUrl() {
        return getBaseUrl() + "/CekLogin";
    }

    static String getFinancialReportUrl() {
        return getBaseUrl() + "/FinancialReport";
    }

    // BASE URL FOR CONDITIONAL ORDER BEGIN
    static String getCondOrderListUrl() {
        // The conditional order endpoints share the same webresources base as every other
        // transaction call.
        return getBaseUrl() + "/CondOrderList";
    }

    static String getCondOrderActiveUrl() {
        return getBaseUrl() + "/CondOrderActive";
    }
    // BASE URL FOR CONDITIONAL ORDER END

    private static String getFeedBaseUrl() {
        if (StockData.secondaryMode.getPort() == 0)
            return StockData.secondaryMode.getHost() + "/feed/wr";
        else
            return StockData.secondaryMode.getHost() + ":" + StockData.secondaryMode.getPort() + "/feed/wr";
    }

    static String getFinRepUrl() {
        return getBaseUrl() + "/FinRep";
    }

    static String getAccListUrl() {
        return getBaseUrl() + "/GetAccList";
    }

    static String getDayTradeStocksUrl() {
        return getBaseUrl() + "/getDayTradeStocks";
    }

    /**
     * The only endpoint built on the feed base.
     */
    static String getFeedUrl() {
        return getFeedBaseUrl() + "/getFeed";
    }

    static String getStockLimitBuyUrl() {
        return getBaseUrl() + "/StockLimitBuy";
    }

    static String getStockLimitSellUrl() {
        return getBaseUrl() + "/StockLimitSell";
    }

    static String getStockListUrl() {
        return getBaseUrl() + "/GetStockList";
    }

    static String getLoginUrl() {
        return getBaseUrl() + "/Login";
    }

    static String getLoginPinUrl() {
        return getBaseUrl() + "/LoginPin";
    }

    static String getLogoutUrl() {
        return getBaseUrl() + "/Logout";
    }

    static String getDelayedCompositeUrl() {
        return getBaseUrl() + "/DelayedComposite";
    }

    static String getOrderUrl() {
        return getBaseUrl() + "/Order";
    }

    static String getGetOrderUrl() {
        return getBaseUrl() + "/GetOrder";
    }

    public static String getCorpActNewsUrl(String newsFileName) {
        // The fixed address passes through FeedConfig.local first, and the file name is appended
        // as given, with no encoding.
        return FeedConfig.local("https://chart.broker.example/api/v1/news/corpact/") + newsFileName;
    }
}
