/*
 * Holds the app's shared state as public static fields that screens read and write directly. This
 * state covers login and session values, the selected and compared stocks with their bid and offer
 * lists, account and broker lists, display switches, and a fixed table of financial-report
 * metrics. The metric table is built once in the static initializer and read through
 * getDisplayName; every other field is plain mutable state that starts at the default given here.
 * Nothing in this class synchronizes access, so callers that use these fields from several threads
 * must order that access themselves.
 */
package app.common;

import app.model.Account;
import app.model.Category;
import app.model.Holding;
import app.model.Instrument;
import app.model.Instrument2;
import app.model.LabeledCounter;
import app.model.Listing;
import app.model.Position;
import app.model.Position2;
import app.model.PriceBar;
import app.model.Request;
import app.model.Snapshot;
import app.model.Trade;
import app.model.TradeActivity;
import app.model.TradeSummary;
import app.model.portfolio.BankAccount;
import app.model.portfolio.OrderTrack;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("unused")
public class StockData {

    /**
     * Both feed modes start as FeedConfig listings, copied into these fields when StockData is
     * first loaded, and can be reassigned later like any other field here.
     */
    public static Listing primaryMode = FeedConfig.firstMainFeed, secondaryMode = FeedConfig.newJsonFeed;
    /**
     * Auth.isLoggedIn returns true exactly when this is non-null, so setting it back to null is
     * what makes the app count as logged out.
     */
    public static String userId = null;
    public static String sessionCookie = null;
    public static String chartLink = null;
    public static LabeledCounter loginSession;
    public static HashMap<String, LabeledCounter> pinSessionsByAccount = new HashMap<>();
    /**
     * A plain HashMap, so looking up an account with no entry returns null rather than an empty
     * list.
     */
    public static HashMap<String, List<BankAccount>> bankAccountsByAccount = new HashMap<>();
    public static HashMap<String, TradeActivity> activityByBrokerAndStock = new HashMap<>();
    public static HashMap<String, Position> buyLimitsByStock = new HashMap<>();
    public static boolean isAvailable() {
        return true;
    }

    /**
     * Final, so it is assigned only once, in the static block below, and getDisplayName relies on
     * the entries registered there.
     */
    public static final HashMap<String, Request> metricsByCode;

    /**
     * Maps a metric code to its long label. "TOTAL_ASSET" gives "Total Asset" and
     * "PX_TO_BOOK_RATIO" gives "PBV", while a code with no entry, such as "ABC", comes back
     * unchanged. NET_DEBT has an entry but no getExchange override, so its label is whatever
     * Request's own getExchange returns. A null code finds no entry and is returned as null.
     */
    public static String getDisplayName(String applicationCode) {
        Request variable = metricsByCode.get(applicationCode);
        if (variable == null) {
            return applicationCode;
        }
        return variable.getExchange();
    }
    /**
     * Keys the entry by its getCode value, so registering a second Request with the same code
     * would replace the first.
     */
    private static void registerMetric(Request variable) {
        metricsByCode.put(variable.getCode(), variable);
    }

    /**
     * Boxed Boolean flags start as false rather than null, so reading them in a condition works
     * until someone assigns null.
     */
    public static Boolean isPasswordExpired = false;
    public static PriceBar compositeIndex, issiIndex, delayedComposite;
    public static int pageSize = 10;
    public static int selectedIndex;
    public static String passwordMessage = null;
    public static String currentLabel;
    public static String appVersion;
    public static Date lastUpdated;
    public static Boolean hasDayTradeAccount = false;
    public static FeedConfig.LayoutSize orientation;
    public static Position2 selectedStock, comparedStock;
    public static List<Snapshot> portfolioItems = new ArrayList<Snapshot>();
    public static List<TradeSummary> brokers = new ArrayList<TradeSummary>();
    /**
     * OrderListFragment.loadStock checks shariaCodes. While hasSyariahAccount is true, a stock
     * whose code is missing from this list has its code drawn struck through.
     */
    public static List<String> stockCodes = new ArrayList<String>(), shariaCodes = new ArrayList<String>();
    public static List<Holding> stockScores = new ArrayList<Holding>();
    public static HashSet<String> dayTradeCodes = new HashSet<String>();
    public static List<Position2> stocks = new ArrayList<Position2>(), stocksNg = new ArrayList<Position2>(),stocksTn = new ArrayList<Position2>(),
                                stocksPrev = new ArrayList<Position2>(), stocksNext = new ArrayList<Position2>();
    public static List<PriceBar> charts = new ArrayList<PriceBar>();
    public static List<Account> accounts = new ArrayList<Account>();
    /**
     * Bid and offer lists are kept per suffix (Rg, Tn, Ng), once for the selected stock and once
     * for the compared stock. The Ng lists hold Instrument2 rows and the others hold Trade rows.
     */
    public static List<Trade> selectedOffersRg = new ArrayList<Trade>(), selectedBidsRg = new ArrayList<Trade>(),
            selectedOffersTn = new ArrayList<Trade>(), selectedBidsTn = new ArrayList<Trade>();
    public static List<Instrument2> selectedOffersNg = new ArrayList<Instrument2>(), selectedBidsNg = new ArrayList<Instrument2>();
    public static List<Trade> comparedOffersRg = new ArrayList<Trade>(), comparedBidsRg = new ArrayList<Trade>(), comparedOffersTn = new ArrayList<Trade>(), comparedBidsTn = new ArrayList<Trade>();
    public static List<Instrument2> comparedOffersNg = new ArrayList<Instrument2>(), comparedBidsNg = new ArrayList<Instrument2>();
    public static List<TradeActivity> shownActivities = new ArrayList<TradeActivity>();
    public static String selectedBroker;
    public static List<Instrument> priceHistory = new ArrayList<Instrument>();
    public static List<Category> contacts = new ArrayList<Category>();
    public static List<OrderTrack> orderTracks = new ArrayList<OrderTrack>();
    /**
     * Fixed to US symbols, so numbers formatted with it use '.' for decimals and ',' for grouping
     * on any device locale.
     */
    public static final DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
    public static ArrayList<Request> finRepFields = new ArrayList<Request>();
    /**
     * hasSyariahAccount turns on the strike-through check in OrderListFragment.loadStock; every
     * flag on this line starts false.
     */
    public static boolean hasSyariahAccount = false, showRatios = false, showGrowth = false, showHeaders = false, showCharts = false, showAlerts = false;
    public static long reconnectDelaySeconds = 10L;
    static {
        // This assignment has to come before the first registerMetric call below, because the
        // final map is null until it runs.
        metricsByCode = new HashMap<String, Request>();
        // Each metric is an anonymous Request subclass built from its code. getExchange supplies
        // the long label that getDisplayName returns, and getName a short one, which is "-" for
        // the three balance-sheet totals and for NET_DEBT.
        registerMetric(
                new Request("TOTAL_ASSET") {
                    @Override
                    public String getName() { return "-"; }

                    @Override
                    public String getExchange() { return "Total Asset"; }

                }
        );
        registerMetric(
                new Request("TOTAL_LIABILITY") {
                    @Override
                    public String getName() { return "-"; }

                    @Override
                    public String getExchange() { return "Total Liability"; }
                }
        );
        registerMetric(
                new Request("TOTAL_EQUITY") {
                    @Override
                    public String getName() { return "-"; }

                    @Override
                    public String getExchange() { return "Total Equity"; }
                }
        );
        registerMetric(
                new Request("NET_DEBT") {
                    @Override
                    public String getName() { return "-"; }
                }
        );
        // REVENUE and GROSS_PROFIT override isValid to return false, and NET_INT_INC and
        // NET_REV_AVT_PROV override isActive to return false. Every other entry keeps Request's
        // own result for both methods.
        registerMetric(
                new Request("REVENUE") {
                    @Override
                    public Boolean isValid() {
                        return false;
                    }

                    @Override
                    public String getExchange() { return "Revenue"; }
                }
        );
        registerMetric(
                new Request("BOOK_VALUE") {
                    @Override
                    public String getName() { return "BVPS"; }

                    @Override
                    public String getExchange() { return "Book Value"; }
                }
        );

        registerMetric(
                new Request("PER") {
                    @Override
                    public String getName() { return "PER"; }

                    @Override
                    public String getExchange() { return "PER"; }
                }
        );

        registerMetric(
                new Request("GROSS_PROFIT") {
                    @Override
                    public Boolean isValid() {
                        return false;
                    }
                    @Override
                    public String getExchange() { return "Gross Profit"; }
                }
        );

        registerMetric(
                new Request("NET_INT_INC") {
                    @Override
                    public Boolean isActive() {
                        return false;
                    }

                    @Override
                    public String getExchange() { return "Net Interest Income"; }

                }
        );

        registerMetric(
                new Request("NET_REV_AVT_PROV") {
                    @Override
                    public Boolean isActive() {
                        return false;
                    }

                    @Override
                    public String getExchange() { return "Income After Provision"; }
                }
        );

        registerMetric(
                new Request("OPERATING_PROFIT") {
                    @Override
                    public String getExchange() { return "Operating Profit"; }
                }
        );

        registerMetric(
                new Request("NET_PROFIT") {
                    @Override
                    public String getExchange() { return "Net Profit"; }
                }
        );

        registerMetric(
                new Request("OUT_SHARE") {
                    @Override
                    public String getExchange() { return "Out Share"; }
                }
        );

        registerMetric(
                new Request("MARKET_CAP") {
                    @Override
                    public String getExchange() { return "Market Cap"; }
                }
        );

        registerMetric(
                new Request("EPS") {
                    @Override
                    public String getExchange() { return "EPS"; }
                }
        );

        // EPS_ANNUALIZED sets its short name to "EPS" and its long label to "EPS(T12)", so its
        // short name may match the plain EPS entry while its long label stays distinct.
        registerMetric(
                new Request("EPS_ANNUALIZED") {
                    @Override
                    public String getName() { return "EPS"; }

                    @Override
                    public String getExchange() { return "EPS(T12)"; }
                }
        );

        // LAST_PRICE is one of the entries whose short and long labels are the same text.
        registerMetric(
                new Request("LAST_PRICE") {
                    @Override
                    public String getName() { return "Last Price"; }

                    @Override
                    public String getExchange() { return "Last Price"; }
                }
        );

        registerMetric(
                new Request("DER") {
                    @Override
                    public String getExchange() { return "DER"; }
                }
        );

        registerMetric(
                new Request("ROA") {
                    @Override
                    public String getExchange() { return "ROA"; }
                }
        );

        registerMetric(
                new Request("ROE") {
                    @Override
                    public String getExchange() { return "ROE"; }
                }
        );

        registerMetric(
                new Request("OPM") {
                    @Override
                    public String getExchange() { return "OPM"; }
                }
        );

        registerMetric(
                new Request("NPM") {
                    @Override
                    public String getExchange() { return "NPM"; }
                }
        );

        registerMetric(
                new Request("GPM") {
                    @Override
                    public String getExchange() { return "GPM"; }
                }
        );

        // The long label "PBV" differs from the code, so lookups must use "PX_TO_BOOK_RATIO" while
        // screens show "PBV".
        registerMetric(
                new Request("PX_TO_BOOK_RATIO") {
                    @Override
                    public String getExchange() { return "PBV"; }
                }
        );
    }

}
