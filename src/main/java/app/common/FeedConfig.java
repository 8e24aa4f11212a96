/*
 * Holds configuration shared across the program: a reassignable base price, the Listing feed
 * endpoints, a list of index codes, and the enums that name events, request commands, message and
 * screen fields, views and report categories. Listings are built once, when the class is first
 * initialized, with field initializers and static blocks running in source order. Most endpoint
 * addresses pass through local, which reads the postmaterial.host system property at that moment,
 * so the property must be set before the class is first touched; setting it later leaves the
 * stored listings unchanged.
 */
package app.common;

import app.model.Listing;

/**
 * Class containing Configuration for Data Feed.
 */
public class FeedConfig {
    /**
     * Public and non-final, so any code can reassign it and every reader sees the new value; as a
     * boxed Double it can also hold null.
     */
    public static Double basePrice = 100d;

    /**
     * Where the code names an address: with -Dpostmaterial.host=127.0.0.1 it points at the stand-ins on that host
     * (plain http, same port and path); without it the code's own address stays.
     */
    public static String local(String address) {
        // Read on every call, but every call shown here runs during class initialization, so only
        // the value present then matters.
        String host = System.getProperty("postmaterial.host");
        if (host == null) return address;
        return address.contains("//") ? address.replaceFirst("^https?://[^/:]+", "http://" + host) : host;
    }
    /**
     * Several listings share one address, such as feed4.example here and in mainFeed, or
     * feed2.example in thirdMainFeed and backupFeed, but each is a separate object with its own
     * name.
     */
    public static final Listing firstMainFeed = new Listing(local("203.0.113.3"), 1235, "First Main Data Feed");
    public static final Listing secondMainFeed = new Listing(local("203.0.113.5"), 1235, "Second Main Data Feed");
    public static final Listing thirdMainFeed = new Listing(local("feed2.example"), 1235, "Third Main Data Feed");
    public static final Listing gtServerFeed = new Listing(local("feed3.example"), 1235, "GT Server");
    public static final Listing fifthMainFeed = new Listing(local("feed4.example"), 1235, "Fifth Main Data Feed");

    // Constructed but not kept
    static {
        // Addresses in these blocks do not pass through local, so postmaterial.host has no effect
        // on them.
        new Listing("feed5.example", 1235, "First Main Data Feed");
        new Listing("203.0.113.5", 1235, "Second Main Data Feed");
        new Listing("203.0.113.170", 1235, "Backup Data Feed");
    }

    public static final Listing developmentFeed = new Listing(local("172.31.166.170"), 1235, "Development Purpose Only");
    public static final Listing mainFeed = new Listing(local("feed4.example"), 1235, "Main Data Feed");

    public static final Listing backupFeed = new Listing(local("feed2.example"), 1235, "Backup Data Feed");
    public static final Listing newJsonFeed = new Listing(local("https://203.0.113.3"), 8443, "New JSON", true, local("https://feed1.example:8443"), false);

    // Constructed but not kept
    static {
        new Listing("https://feed5.example", 8443, "New JSON", true, null, false);
        new Listing("https://203.0.113.170", 8443, "New JSON", true, "https://feed2.example:8443", false);
    }

    public static final Listing primaryJsonFeed = new Listing(local("https://feed1.example"), 0, "New JSON", true, local("https://feed1.example"), true);
    public static final Listing secondaryJsonFeed = new Listing(local("https://feed2.example"), 0, "New JSON", true, local("https://feed2.example"), true);

    // Constructed but not kept
    static {
        new Listing("https://feed3.example", 0, "New JSON", true, "https://feed3.example", true);
    }

    public static final Listing developmentJsonFeed = new Listing(local("https://172.31.166.170"), 8443, "Development Purpose Only", true, local("http://172.31.166.170:8080"), false);
    /**
     * final fixes only the array reference; any caller can still overwrite elements, and the
     * change is visible program-wide.
     */
    public static final String indexCodes[] = new String[]{"HSI", "HSI.FUT", "N225", "NKY.FUT", "STI",
            "PSE", "KOSPI", "KOSPI200",
            "TWSE", "SZCI", "AORD", "BSE30", "BSET", "KLSE", "DJIA", "DJ.FUT", "NDXI", "NDXI.FUT", "SPX", "SPX.FUT",
            "GDAXI", "FTSE", "IIT", "CAC40", "STOXXE", "ATX"};

    /**
     * As with every enum here, constant order fixes ordinal() and values(), so inserting or
     * reordering constants changes both for any code that depends on them.
     */
    public enum NumberSuffixMode {
        NO_NUMBER_BEHIND,
        ONE_NUMBER_BEHIND,
        TWO_NUMBER_BEHIND,
        THREE_NUMBER_BEHIND,
        FOUR_NUMBER_BEHIND,
        NUMBER_ONLY,

        SHORTEN_PLAIN,
        SHORTEN_ONE_NUMBER_BEHIND,
        SHORTEN_TWO_NUMBER_BEHIND
    }

    public enum ErrorType {
        ERR_SERVER_STARTED,
        ERR_SERVER_DISCONNECTED,
        ERR_UNKNOWN_HOST,
        ERR_IO_BROKEN,
        ERR_IO,
        ERR_UNKNOWN,
        ERR_PING,
        ERR_DATA_FEED_SEND_REQUEST
    }

    /**
     * Shares many constant names with RequestCommand, such as LOGIN, TRADE and CHART, but the two
     * are separate types; names found in only one, like FIN_REP here or FINANCIAL_REPORT there,
     * make a by-name valueOf into the other type throw.
     */
    public enum EventType {
        TRANSACTION_SERVER_ERROR,

        ONE_TIME_IHSG,
        ADVERTISEMENT,

        IHSG_UPDATE,
        ISSI_UPDATE,
        DATA_FEED_SERVER,
        DATA_FEED_ERROR,
        DATA_FEED_ESTABLISHED,

        STOCK_INIT,
        BROKER_INIT,

        CONTACT,
        LOGIN,
        TRADING_ACCOUNT,
        TRADING_LIMIT,
        TRADE,
        PIN,

        PORTFOLIO,
        COMBINED_PORTFOLIO,
        PORTFOLIO_END,
        PORTFOLIO_BALANCE,
        CHANGE_PASSWORD,
        CHANGE_PIN,
        LOGOUT,
        LOGOUT_PIN,

        CHECK_ACCOUNT,

        CONDITIONAL_ORDER,
        CONDITIONAL_ORDER_END,
        SUBMIT_CONDITIONAL,
        ACTIVATE_CONDITIONAL,
        DELETE_CONDITIONAL,

        COMPANY_FINANCE,
        FIN_REP,
        RUNNING_TRADE,
        STOCK_QUOTE,
        BROKER_QUOTE,
        SUMMARY,
        CHANGE_STOCK,
        CHART,

        SINGLE_STOCK_QUOTE,
        STOCK_FUNDAMENTAL,

        ORDER_BOOK,
        TRADE_BOOK,

        CURRENCY,
        REGIONAL_INDEX,
        LOCAL_INDEX,
        STOCK_WATCH,
        PERSONAL_QUOTE_EXTRA,
        PERSONAL_QUOTE,
        SAVE_STOCK,
        LOAD_STOCK,

        ORDER_LIST,
        TRADE_LIST,
        WITHDRAW,
        AMEND,
        ORDER_TRACKING,
        ORDER_TRACKING_CODE,

        FUND_WITHDRAWAL,
        SUBMIT_FUND_WITHDRAWAL,
        BANK_ACCOUNT,

        CORPORATE_ACTION,
        DIVIDEND,
        RIGHT,
        WARRANT,
        SPLIT,

        SHOW_MESSAGE
    }

    public enum RequestCommand {
        REQUEST_FUNDAMENTAL,
        REQUEST_CONTACT_US,
        REQUEST_APP_SETTING,
        REQUEST_COR_ACT,

        ONE_TIME_IHSG,
        DATA_FEED_SERVER,
        ADVERTISEMENT,

        LOGIN,
        LOGOUT,
        CHANGE_PASSWORD,
        CHANGE_PIN,
        PIN,
        PORTFOLIO,
        ORDER_LIST,
        TRADE_LIST,
        TRADE,
        WITHDRAW,
        AMEND,

        CHECK_ACCOUNT,

        CONDITIONAL_ORDER,
        SUBMIT_CONDITIONAL,
        ACTIVATE_CONDITIONAL,
        DELETE_CONDITIONAL,

        FUND_WITHDRAWAL,
        SUBMIT_FUND_WITHDRAWAL,
        BANK_ACCOUNT,

        COMPANY_FINANCE,
        FINANCIAL_REPORT,
        COMPANY_LASTQ,

        SAVE_STOCK,
        LOAD_STOCK,
        TRADING_LIMIT,
        COMBINED_PORTFOLIO,

        SHUT_DOWN,
        START_SOCKET_CONNECTION,
        STOP_SOCKET_CONNECTION,

        START_RUNNING_TRADE,
        STOP_RUNNING_TRADE,

        START_STOCK_QUOTE,
        STOP_STOCK_QUOTE,

        START_BROKER_QUOTE,
        STOP_BROKER_QUOTE,

        START_BROKER_ACTIVITIES,
        STOP_BROKER_ACTIVITIES,

        START_STOCK_SUMMARY,
        STOP_STOCK_SUMMARY,

        CHART,

        START_ORDER_BOOK,
        START_TRADE_BOOK,
        STOP_ORDER_BOOK,
        STOP_TRADE_BOOK,

        START_CURRENCY,
        STOP_CURRENCY,
        START_REGIONAL_INDEX,
        STOP_REGIONAL_INDEX,
        START_INDICES,
        STOP_INDICES,

        START_ORDER_TRACKING,
        STOP_ORDER_TRACKING,

        START_SINGLE_STOCK,
        STOP_SINGLE_STOCK,

        RESTART,

        STOCK_BROKER_INIT,

        NOTICE_REQ_COMMAND
    }

    public enum OrderListType {
        BUY,
        SELL,
        PORTFOLIO,

        SUB_PORTFOLIO,

        ORDER_LIST,
        ORDER_LIST_WIDE,

        TRADE_LIST,
        TRADE_LIST_WIDE,

        CONDITIONAL_ORDER,

        COMBINED_PORTFOLIO
    }

    public enum ActionType {
        CREATE,
        UPDATE,
        EXECUTE,
        CONDITION
    }

    /**
     * USERNAME and PASSWORD also appear in ScreenField; the constants belong to different types
     * and never compare equal.
     */
    public enum MessageField {
        SERVICE_ID,
        HEADER,
        CONTENT,
        ERROR_ID,
        USERNAME,
        PASSWORD,
        RETURN_CODE,
        BOOLEAN,
        STRING,
        LONG,
        ENUM,
        INTEGER,
        MESSAGE,
        TITLE,
        CLASS_SOURCE,
        POXID
    }

    public enum ScreenField {
        USERNAME,
        PASSWORD,
        SERVER,
        PORTFOLIO_FIELD,
        COMBINED_PORTFOLIO_FIELD,
        PORTFOLIO_FIELD_2,
        STOCK_QUOTE_FIELD,
        BROKER_QUOTE_FIELD,
        BROKER_ACTIVITIES_FIELD,
        STOCK_SUMMARY_FIELD,
        STOCK_PERSONAL_FIELD,
        INDICES_FIELD,

        BROKER_CODE,
        STOCK_CODE,
        STOCK_PERSONAL,
        STOCK_PERSONAL_EXTRA,
        STOCK_PERSONAL_FIELD_EXTRA,
        STOCK_WATCH,

        TABLET_ORDER_BOOK,
        COMPARE_FINANCE,

        ADVERTISEMENT,

        ORDER_LIST,
        DIVIDEND,
        RIGHT,
        SPLIT,
        WARRANT
    }

    public enum LayoutSize {
        SMALL,
        NORMAL,
        LANDSCAPE
    }

    public enum ViewType {
        STOCK,
        BROKER,
        INDICES,
        SUMMARY,
        STOCK_LIST,
        DIVIDEND,
        RIGHT,
        SPLIT,
        WARRANT,
        PORTFOLIO,
        COMBINED_PORTFOLIO,
        ORDER_LIST
    }

    public enum ContactType {
        EMAIL,
        PHONE,
        ADDRESS
    }

    public enum CorporateActionType {
        DIVIDEND,
        RIGHT,
        SPLIT,
        WARRANT
    }

    public enum MenuItemType {
        BUY,
        SELL,
        STOCK_WATCH,
        TABLET_FEATURE,
        COMPLETE_BOOK,
        CONDITIONAL_ORDER_FORM,
        CONDITIONAL_ORDER,
        STOCK_SUMMARY,
        BROKER_ACTIVITIES,
        STOCK_QUOTE,

        ORDERS,
        ORDERS_TABLET,

        TRADES,
        TRADES_TABLET,

        PORTFOLIO,
        SUB_PORTFOLIO,
        COMBINED_PORTFOLIO,

        PERSONAL_QUOTE
    }

    public enum ReportCategory {
        NONE,
        RG,
        NG,
        TN;

        /**
         * Matching is exact and case-sensitive: "RG" gives RG, while "rg" or "XX" fall back to
         * NONE, so an unknown value and the literal "NONE" give the same result. Null is not
         * caught, because valueOf throws NullPointerException for it.
         */
        public static ReportCategory parse(String value) {
            try {
                return ReportCategory.valueOf(value);
            } catch (IllegalArgumentException e) {
                return NONE;
            }
        }
    }
}
