/*
 * Static entry points that turn response strings into model objects. Most methods choose
 * ResponseParser or JsonParser by the secondary mode flag. The list-returning corporate action
 * methods, parseContacts and parseStockSummary go to JsonParser in either mode. parseTicketed and
 * parseFirstFinance read an object holding a data array of finance rows themselves, and both map
 * each row through fillFinance.
 */
package id.co.belviria.postmaterial.connection.codec;

import app.common.StockData;
import app.model.Account;
import app.model.Position;
import app.model.Profile;
import app.model.Quote;
import app.model.StockHolding;
import app.model.StockQuote;
import app.model.corporate.ActionRecord;
import app.model.corporate.ActionSchedule;
import app.model.corporate.CorporateEvent;
import app.model.corporate.PaymentSchedule;
import app.model.portfolio.BankAccount;
import app.model.portfolio.MarketStats;
import app.model.portfolio.OrderCondition;
import app.model.portfolio.PriceLevel;
import app.model.portfolio.PriceSummary;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes each payload to one of two parsers. StockData.secondaryMode is read on every call, so a
 * mode change applies from the next parse on, and the same string is read in a different format
 * depending on the mode.
 */
public class ApiParser {
    /**
     * Used only while secondary mode is active. Its method names differ from the ApiParser methods
     * that call it; for example, parseBroker calls parseBankAccount.
     */
    private static final ResponseParser serverParser = new ResponseParser();
    /**
     * Serves the inactive-mode path and every call that has no server-side counterpart.
     */
    private static final JsonParser localParser = new JsonParser();

    /**
     * Returns quotes only when the payload's requestTicket equals the ticket passed in. A null
     * ticket, a mismatch, or any failure while reading or filling a row gives null, never a
     * partial array. For example, three rows where the third lacks DATE return null, not two
     * quotes.
     */
    public static StockQuote[] parseTicketed(String str, String ticket) {
        if (ticket != null) {
            try {
                JSONObject json = new JSONObject(str);
                // A payload without requestTicket throws here and ends in the null-returning
                // catch.
                if (ticket.equals(json.getString("requestTicket"))) {
                    JSONArray financeArray = json.getJSONArray("data");
                    StockQuote[] results = new StockQuote[financeArray.length()];
                    for (int i = 0; i < financeArray.length(); i++) {
                        JSONObject obj = financeArray.getJSONObject(i);
                        results[i] = new StockQuote();
                        fillFinance(results[i], obj);
                    }

                    return results;
                } else {
                    return null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Reads the mode-specific format, not the requestTicket/data wrapper that parseTicketed
     * expects.
     */
    public static StockQuote parseFinance(String str) {
        return StockData.secondaryMode.isActive() ? serverParser.parseCompanyFinance(str) : localParser.parseFinance(str);
    }

    public static OrderCondition parseSecurity(String str) {
        return StockData.secondaryMode.isActive() ? serverParser.parseOrderExecution(str) : localParser.parseSecurity(str);
    }

    /**
     * The same parser is used in both modes.
     */
    public static boolean parseContacts(String str) {
        return localParser.parseContacts(str);
    }

    public static List<ActionSchedule> parseDividends(String str) {
        return localParser.parseDividends(str);
    }

    /**
     * Never returns null. On an empty data array or any failure it returns a blank or partly
     * filled StockQuote, because fillFinance sets fields in order until the first missing key.
     * Only row 0 is read and no ticket is checked.
     */
    public static StockQuote parseFirstFinance(String str) {
        StockQuote finance = new StockQuote();

        try {
            JSONObject json = new JSONObject(str);

            JSONArray financeArray = json.getJSONArray("data");
            if (financeArray.length() > 0) {
                fillFinance(finance, financeArray.getJSONObject(0));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return finance;
    }

    public static MarketStats parseStockSummary(String response) {
        return localParser.parseStockSummary(response);
    }


    /**
     * On the JsonParser path the index values are stored in StockData.delayedComposite, and only a
     * display label is returned.
     */
    public static String parseIhsgDelayed(String str) {
        return StockData.secondaryMode.isActive() ? serverParser.parseCompositeIndex(str) : localParser.parseIhsgDelayed(str);
    }

    public static Quote parseTradeSummary(String str) {
        return StockData.secondaryMode.isActive() ? serverParser.parseNewOrder(str) : localParser.parseTradeSummary(str);
    }

    public static PriceSummary parseStockDetail(String str) {
        return StockData.secondaryMode.isActive() ? serverParser.parseAccountSummaryImpl(str) : localParser.parseStockDetail(str);
    }


    public static PriceLevel parseOrderSummary(String str) {
        return StockData.secondaryMode.isActive() ? serverParser.parseStockHolding(str) : localParser.parseOrderSummary(str);
    }

    public static List<ActionRecord> parseSplits(String str) {
        return localParser.parseSplits(str);
    }

    public static List<CorporateEvent> parseBonusShares(String str) {
        return localParser.parseBonusShares(str);
    }

    public static StockHolding parseIssuer(String str) {
        return StockData.secondaryMode.isActive() ? serverParser.parseTrade(str) : localParser.parseIssuer(str);
    }

    public static app.model.Account parseAccount(String str) {
        return StockData.secondaryMode.isActive() ? serverParser.parseCustomerProfile(str) : localParser.parseAccount(str);
    }

    public static Position parseChartPoint(String str) {
        return StockData.secondaryMode.isActive() ? serverParser.parseStockLimit(str) : localParser.parseChartPoint(str);
    }

    public static List<PaymentSchedule> parseWarrants(String str) {
        return localParser.parseWarrants(str);
    }

    public static Profile parseWorkspace(String str) {
        return StockData.secondaryMode.isActive() ? serverParser.parseWorkspace(str) : localParser.parseWorkspace(str);
    }

    public static BankAccount parseBroker(String str) {
        return StockData.secondaryMode.isActive() ? serverParser.parseBankAccount(str) : localParser.parseBroker(str);
    }


    /**
     * Keys are paired with setters as written, and the pairing does not follow the names; for
     * example, LAST_PRICE feeds setTotalSharesRaw. So check both sides when changing a line. Keys
     * without a has() guard are required: a missing one throws and leaves the earlier setters
     * applied. updateRatios runs last, after every input and the date are set.
     */
    private static void fillFinance(StockQuote finance, JSONObject obj) throws ParseException, JSONException {
        // SimpleDateFormat is not thread-safe, so a local instance per call avoids sharing one. It
        // is lenient by default, so an out-of-range month or day rolls over rather than failing.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        finance.setTotalSharesRaw(obj.getInt("LAST_PRICE"));
        finance.setStatus(obj.getInt("YEAR"));
        finance.setLotSize(obj.getInt("PERIOD"));
        finance.setCode(obj.getString("STOCK_CODE"));

        finance.setEpsRaw(obj.getDouble("MARKET_CAP"));
        finance.setHigh52Week(obj.getString("ROA"));
        finance.setLow52Week(obj.getString("ROE"));

        finance.setDividendAmount(obj.getString("OUT_SHARE"));
        finance.setPriceToBook(obj.getString("BOOK_VALUE"));
        finance.setPreviousPrice(obj.getString("EPS_ANNUALIZED"));
        finance.setDividendYield(obj.getString("EPS"));
        finance.setNav(obj.getString("DER"));

        if (obj.has("GROSS_MARGIN")) {
            finance.setAvgVolume(obj.getString("GROSS_MARGIN"));
        }
        if (obj.has("OPER_MARGIN")) {
            finance.setMargin(obj.getString("OPER_MARGIN"));
        }
        if (obj.has("NPM")) {
            finance.setBeta(obj.getString("NPM"));
        }
        if (obj.has("NET_INT_MARGIN")) {
            finance.setDebt(obj.getString("NET_INT_MARGIN"));
        }

        finance.setQuantity(obj.getString("TOTAL_ASSET"));
        finance.setValue(obj.getString("TOTAL_EQUITY"));
        finance.setPrice(obj.getString("TOTAL_LIABILITY"));
        finance.setCostBasis(obj.getString("REVENUE"));
        finance.setMarketCap(obj.getString("GROSS_PROFIT"));
        finance.setBidPrice(obj.getString("NET_PROFIT"));
        finance.setOpeningPrice(obj.getString("NET_INT_INC"));
        finance.setHighPrice(obj.getString("NET_REV_AFT_PROV"));
        finance.setVolume(obj.getString("OPERATING_PROFIT"));
        finance.setLowPrice(obj.getString("PRETAX_INC"));

        // Only the integer 1 marks the quote as suspended.
        finance.setSuspended(obj.getInt("isFinance") == 1);
        // A DATE not in yyyy-MM-dd form throws ParseException, which the callers' generic
        // Exception catch absorbs.
        finance.setDate(format.parse(obj.getString("DATE")));
        finance.updateRatios();
    }

}
