/*
 * Converts JSON response strings into model objects, one package-private method per message kind,
 * with no call order between them. Each method creates a new model object, copies JSON keys into
 * it through setters and returns it. On a JSONException it logs the message and returns null,
 * except parseCustomerProfile, which returns the partly filled Account. The only state is the
 * read-only log tag, plus the shared StockData.delayedComposite bar that parseCompositeIndex
 * updates in place. Most methods call length() on the response first, so they need a non-null
 * string.
 */
package id.co.belviria.postmaterial.connection.codec;

import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.StockData;
import app.model.Account;
import app.model.PriceBar;
import app.model.Position;
import app.model.Profile;
import app.model.Quote;
import app.model.Request;
import app.model.StockHolding;
import app.model.StockQuote;
import app.model.portfolio.BankAccount;
import app.model.portfolio.OrderCondition;
import app.model.portfolio.PriceLevel;
import app.model.portfolio.PriceSummary;

import id.co.belviria.postmaterial.activity.MainActivity;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ResponseParser {

    /**
     * Log tag taken from the class's simple name and used by every parser here except
     * parseWorkspace, which logs under its own literal tag.
     */
    private final String tag = ResponseParser.class.getSimpleName();

    /**
     * Builds a PriceLevel from one holding message, copying keys by position rather than by name
     * (for example gainLoss goes to setTotalQty and average to setOrderQty). An empty response
     * returns null without parsing.
     */
    PriceLevel parseStockHolding(String response) {
        PriceLevel level = null;
        if (response.length() != 0) {
            try {
                level = new PriceLevel();
                JSONObject root = new JSONObject(response);
                level.setLabel(root.getString("stockCode"));
                level.setTotalQty(root.getDouble("gainLoss"));
                level.setCount(root.getDouble("volume"));
                // availVolume is passed to onLevelTick rather than to a plain setter, so whatever
                // that method does with the value happens during parsing.
                level.onLevelTick(root.getDouble("availVolume"));
                level.setOrderQty(root.getDouble("average"));
                level.setPrice(root.getDouble("lastPrice"));
                level.setLevel(root.getInt("id"));
            } catch (JSONException e) {
                FormatUtil.logError(tag, e.getMessage());
                level = null;
            }
        }

        return level;
    }

    /**
     * Builds a BankAccount from one JSON object; all six keys are required, and an empty response
     * skips parsing and returns null.
     */
    BankAccount parseBankAccount(String response) {
        BankAccount bank = null;
        if (response.length() > 0) {
            try {
                bank = new BankAccount();
                JSONObject root = new JSONObject(response);
                bank.setAccountNumber(root.getString("account"));
                bank.setHolderName(root.getString("underName"));
                bank.setBankName(root.getString("bankName"));
                bank.setBranch(root.getString("branch"));
                // isDefault must be a JSON number or numeric string, because getInt throws for
                // anything else and the whole account is then dropped.
                bank.setDefaultAccount(root.getInt("isDefault"));
                bank.setAccountType(root.getString("bankAccType"));
            } catch (JSONException e) {
                FormatUtil.logError(tag, e.getMessage());
                bank = null;
            }
        }
        return bank;
    }

    /**
     * Unlike the other parsers this has no length check: an empty or null response makes the
     * JSONObject constructor throw, which is caught and gives null.
     */
    Profile parseWorkspace(String response) {
        Profile profile = null;
        try {
            JSONObject root = new JSONObject(response);
            // The Profile starts with two empty strings, and both are then replaced by workSpace
            // and stockList.
            profile = new Profile("", "");
            profile.setName(root.getString("workSpace"));
            profile.setCode(root.getString("stockList"));
        } catch (JSONException e) {
            // Logs under a fixed tag string instead of the shared tag field.
            FormatUtil.logError("PQuoteController", e.getMessage());
            profile = null;
        }
        return profile;
    }

    /**
     * Only method here that checks for null as well as empty input, and the only one that keeps
     * its object after a parse error.
     */
    Account parseCustomerProfile(String response) {
        Account account = null;
        if (response != null && response.length() > 0) {
            // The Account is created before parsing, so a failure partway through returns it with
            // just the fields set before the bad key.
            account = new Account();
            try {
                JSONObject root = new JSONObject(response);
                account.setAccountNumber(root.getString("brokerAccountId"));
                account.setType(root.getString("customerType"));
                account.setName(root.getString("customerName"));
                // The email value is stored through setBranch; this mapping is what callers
                // receive as the branch.
                account.setBranch(root.getString("email"));
            } catch (JSONException e) {
                FormatUtil.logError(tag, e.getMessage());
            }
        }
        return account;
    }

    /**
     * Maps a new-order message onto a Quote, again by key position (oVolume to bid, rVolume to
     * ask, tVolume to last, orderFee to change). Empty input returns null.
     */
    Quote parseNewOrder(String response) {
        Quote order = null;
        if (response.length() == 0) return order;

        try {
            order = new Quote();
            JSONObject root = new JSONObject(response);
            order.setName(root.getString("oTime"));
            String timestamp = root.getString("jsxId");
            // An empty jsxId becomes timestamp 0; otherwise it must be a decimal long, for example
            // "1700" gives 1700. Non-numeric text raises NumberFormatException, which the
            // JSONException catch below does not handle, so it reaches the caller.
            order.setTimestamp(timestamp.length() == 0 ? 0 : Long.parseLong(timestamp));
            order.setDescription(root.getString("stockCode"));
            order.setType(root.getInt("bs"));
            order.setValue(root.getDouble("price"));
            order.setBid(root.getDouble("oVolume"));
            order.setAsk(root.getDouble("rVolume"));
            order.setLast(root.getDouble("tVolume"));
            order.setCode(root.getString("marketCode"));
            order.setRank(root.getInt("orderStatus"));
            order.setExchange(root.getString("inputUser"));
            order.setVolume(root.getDouble("tradeNetAmount"));
            order.setLabel(root.getString("expireFlag"));
            order.setTarget(root.getDouble("orderNetAmount"));
            order.setChange(root.getDouble("orderFee"));
            // rejectNote is the one optional key; when it is absent the currency field keeps
            // whatever a new Quote starts with.
            if (root.has("rejectNote")) order.setCurrency(root.getString("rejectNote"));
            order.setSymbol(root.getString("orderId"));
        } catch (JSONException e) {
            FormatUtil.logError(tag, e.getMessage());
            order = null;
        }

        return order;
    }

    /**
     * Builds an OrderCondition from an execution or condition-order message; ids, prices and
     * volumes are read as ints, and the three lifecycle timestamps are each optional.
     */
    OrderCondition parseOrderExecution(String response) {
        OrderCondition report = null;
        if (response.length() > 0) {
            try {
                report = new OrderCondition();
                JSONObject root = new JSONObject(response);
                report.setOrderNumber(root.getInt("id"));
                // Each timestamp present is passed with its ActionType, so one report can receive
                // several timestamps in this order: create, execute, update, and finally
                // condition.
                if (root.has("createdTime")) {
                    report.applyTimestamp(root.getString("createdTime"), FeedConfig.ActionType.CREATE);
                }
                if (root.has("executedTime")) {
                    report.applyTimestamp(root.getString("executedTime"), FeedConfig.ActionType.EXECUTE);
                }
                if (root.has("updateTime")) {
                    report.applyTimestamp(root.getString("updateTime"), FeedConfig.ActionType.UPDATE);
                }
                report.setRemark(root.getString("stockCode"));
                // boardCode is turned into a ReportCategory by that enum's own parse method before
                // being stored as the kind.
                FeedConfig.ReportCategory category = FeedConfig.ReportCategory.parse(root.getString("boardCode"));
                report.setKind(category);
                report.setTriggerPrice(root.getInt("volume"));
                report.setLastPrice(root.getInt("price"));
                report.setStatus(root.getInt("bs"));
                report.setConditionCode(root.getString("condition"));
                report.setThreshold(root.getInt("priceCondition"));
                report.setVolumeThreshold(root.getInt("volCondition"));
                // refId is optional; without it the message field is left as constructed.
                if (root.has("refId")) report.setMessage(root.getString("refId"));
                // A missing status gets the fixed text "Unknown Status", so the trade description
                // is always set on success.
                if (root.has("status")) {
                    report.setTradeDesc(root.getString("status"));
                } else {
                    report.setTradeDesc("Unknown Status");
                }

                // active is a required key; if it is absent the whole report is discarded even
                // though the optional timeCondition after it was not read yet.
                report.setQuantity(root.getInt("active"));
                if (root.has("timeCondition")) {
                    report.applyTimestamp(root.getString("timeCondition"), FeedConfig.ActionType.CONDITION);
                }
            } catch (JSONException e) {
                FormatUtil.logError(tag, e.getMessage());
                report = null;
            }
        }
        return report;
    }

    /**
     * Parses a trade message into a StockHolding, returning it directly from inside the try; empty
     * input or any parse error falls through to null.
     */
    StockHolding parseTrade(String response) {
        if (response.length() != 0) {
            try {
                StockHolding holding = new StockHolding();
                JSONObject root = new JSONObject(response);
                holding.setSymbol(root.getString("tradeId"));
                holding.setUnit(root.getString("tradeTime"));
                holding.setName(root.getString("stockCode"));
                holding.setPrice(root.getDouble("donePrice"));
                double doneVolume = root.getDouble("doneVolume");
                // The divisor comes from FormatUtil.getRating using the stock code just stored, so
                // setName must run before this line.
                double lotInShare = FormatUtil.getRating(holding.getName());
                // Done volume is scaled by that divisor: a doneVolume of 500 with a divisor of 100
                // stores 5.
                holding.setValue(doneVolume / lotInShare);
                holding.setQuantity(root.getInt("bs"));
                holding.setTotal(root.getDouble("tradeFee"));
                return holding;
            } catch (JSONException e) {
                FormatUtil.logError(tag, e.getMessage());
            }
        }
        return null;
    }

    /**
     * Builds a StockQuote from a company-finance message: the last price, a period code and a list
     * of named figures, then derives three figures from them. No length check is done, and errors
     * other than JSONException in the unguarded steps reach the caller.
     */
    StockQuote parseCompanyFinance(String response) {
        try {
            StockQuote distribution = new StockQuote();
            // The raw response text is handed to MainActivity.showNotice with the label
            // "StockOverview" before any parsing takes place.
            MainActivity.showNotice("StockOverview", response);

            JSONObject root = new JSONObject(response);
            distribution.setCode(root.getString("stockCode"));

            // A missing data object fails the whole parse and returns null.
            JSONObject node = root.getJSONObject("data");
            distribution.setDate(FormatUtil.parseDate(node.getString("date"), "yyyy-MM-dd"));

            // lastPrice inside data is tried first; any exception, not only a missing key, falls
            // back to "0".
            try {
                distribution.setTotalShares(node.getString("lastPrice"));
            } catch (Exception e) {
                distribution.setTotalShares("0");
            }

            // A zero from data, whether missing, unparsable or truly zero, makes the parser try
            // lastPrice on the top-level object, again defaulting to "0".
            if (distribution.getTotalShares() == 0) {
                try {
                    distribution.setTotalShares(root.getString("lastPrice"));
                } catch (Exception e) {
                    distribution.setTotalShares("0");
                }
            }

            // yearMonth is split at its last two characters: "202312" gives lotsize 12 and status
            // 2023. Text shorter than two characters or with non-digits throws here, outside the
            // JSONException catch.
            String yearMonth = node.getString("yearMonth");
            int lotsize = Integer.parseInt(yearMonth.substring(yearMonth.length()-2));
            int status = Integer.parseInt(yearMonth.substring(0, yearMonth.length()-2));
            distribution.setStatus(status);
            distribution.setLotSize(lotsize);

            // rate is read as text and parsed; anything unparsable, including a missing key,
            // stores 0.
            try {
                distribution.setAveragePrice(Double.parseDouble(node.getString("rate")));
            } catch (Exception e) {
                distribution.setAveragePrice(0);
            }

            // These locals record PER and PBV only when the response supplies them, so the
            // fallback computations below know whether to run.
            double PER = 0;
            double PBV = 0;
            // fields is required; each entry fills at most one setter, chosen by its name, and a
            // repeated name overwrites the earlier value.
            JSONArray fields = node.getJSONArray("fields");
            for (int i = 0; i < fields.length(); i++) {
                JSONObject entry = fields.getJSONObject(i);
                // Entries without a name are skipped entirely and add no tag.
                if (!entry.has("name")) {
                    continue;
                }
                String name = entry.getString("name");
                // Every named entry adds its Request code to tags, including names the switch
                // below ignores.
                Request request = new Request(name);
                distribution.tags.add(request.getCode());
                // Each case stores the entry's "double" value as text through the setter paired
                // with that name, or "0" when the entry has no "double" key; the pairing is
                // positional (for example DER goes to setNav and ROA to setHigh52Week).
                switch (name) {
                    case "EPS":
                        if (entry.has("double")) {
                            distribution.setDividendYield(entry.getString("double"));
                        } else {
                            distribution.setDividendYield("0");
                        }
                        break;

                    case "Total Asset":
                        if (entry.has("double")) {
                            distribution.setQuantity(entry.getString("double"));
                        } else {
                            distribution.setQuantity("0");
                        }
                        break;

                    case "Total Liability":
                        if (entry.has("double")) {
                            distribution.setPrice(entry.getString("double"));
                        } else {
                            distribution.setPrice("0");
                        }
                        break;

                    case "Total Equity":
                        if (entry.has("double")) {
                            distribution.setValue(entry.getString("double"));
                        } else {
                            distribution.setValue("0");
                        }
                        break;

                    case "Revenue":
                        if (entry.has("double")) {
                            distribution.setCostBasis(entry.getString("double"));
                        } else {
                            distribution.setCostBasis("0");
                        }
                        break;

                    case "Gross Profit":
                        if (entry.has("double")) {
                            distribution.setMarketCap(entry.getString("double"));
                        } else {
                            distribution.setMarketCap("0");
                        }
                        break;

                    case "Operating Profit":
                        if (entry.has("double")) {
                            distribution.setVolume(entry.getString("double"));
                        } else {
                            distribution.setVolume("0");
                        }
                        break;

                    case "Net Profit":
                        if (entry.has("double")) {
                            distribution.setBidPrice(entry.getString("double"));
                        } else {
                            distribution.setBidPrice("0");
                        }
                        break;

                    case "Out Share":
                        if (entry.has("double")) {
                            distribution.setDividendAmount(entry.getString("double"));
                        } else {
                            distribution.setDividendAmount("0");
                        }
                        break;

                    case "Book Value":
                        if (entry.has("double")) {
                            distribution.setPriceToBook(entry.getString("double"));
                        } else {
                            distribution.setPriceToBook("0");
                        }
                        break;

                    case "EPS(T12)":
                        if (entry.has("double")) {
                            distribution.setPreviousPrice(entry.getString("double"));
                        } else {
                            distribution.setPreviousPrice("0");
                        }
                        break;

                    case "DER":
                        if (entry.has("double")) {
                            distribution.setNav(entry.getString("double"));
                        } else {
                            distribution.setNav("0");
                        }
                        break;

                    case "ROA":
                        if (entry.has("double")) {
                            distribution.setHigh52Week(entry.getString("double"));
                        } else {
                            distribution.setHigh52Week("0");
                        }
                        break;

                    case "ROE":
                        if (entry.has("double")) {
                            distribution.setLow52Week(entry.getString("double"));
                        } else {
                            distribution.setLow52Week("0");
                        }
                        break;

                    case "OPM":
                        if (entry.has("double")) {
                            distribution.setMargin(entry.getString("double"));
                        } else {
                            distribution.setMargin("0");
                        }
                        break;

                    case "EBIT":
                        if (entry.has("double")) {
                            distribution.setMarketCapacity(entry.getString("double"));
                        } else {
                            distribution.setMarketCapacity("0");
                        }
                        break;

                    case "NPM":
                        if (entry.has("double")) {
                            distribution.setBeta(entry.getString("double"));
                        } else {
                            distribution.setBeta("0");
                        }
                        break;

                    // PER is read back through getYield after setting, so the local holds the
                    // value as the setter converted it.
                    case "PER":
                        if (entry.has("double")) {
                            distribution.setYield(entry.getString("double"));
                            PER = distribution.getYield();
                        } else {
                            distribution.setYield("0");
                        }
                        break;

                    // Same pattern for PBV, read back through getReturnOnEquity.
                    case "PBV":
                        if (entry.has("double")) {
                            distribution.setReturnOnEquity(entry.getString("double"));
                            PBV = distribution.getReturnOnEquity();
                        } else {
                            distribution.setReturnOnEquity("0");
                        }
                        break;

                    case "GPM":
                        if (entry.has("double")) {
                            distribution.setAvgVolume(entry.getString("double"));
                        } else {
                            distribution.setAvgVolume("0");
                        }
                        break;

                    case "Net Interest Income":
                        if (entry.has("double")) {
                            distribution.setOpeningPrice(entry.getString("double"));
                        } else {
                            distribution.setOpeningPrice("0");
                        }
                        break;

                    case "Income After Provision":
                        if (entry.has("double")) {
                            distribution.setHighPrice(entry.getString("double"));
                        } else {
                            distribution.setHighPrice("0");
                        }
                        break;

                    case "Pretax Income":
                        if (entry.has("double")) {
                            distribution.setLowPrice(entry.getString("double"));
                        } else {
                            distribution.setLowPrice("0");
                        }
                        break;

                    case "Net Interest Margin":
                        if (entry.has("double")) {
                            distribution.setDebt(entry.getString("double"));
                        } else {
                            distribution.setDebt("0");
                        }
                        break;

                    default:
                        break;
                }
            }

            // Compute the ratios when the response did not provide them
            if (PER == 0) {
                // Runs when PER was absent or supplied as 0: the value is total shares divided by
                // the EPS(T12) figure stored in previousPrice, for example 1500 / 100 gives 15. A
                // zero divisor leaves the result at 0.
                double totalShares = distribution.getPreviousPrice() !=0 ? distribution.getTotalShares() / distribution.getPreviousPrice() : PER;
                distribution.setYieldRaw(totalShares);
            }
            if (PBV == 0) {
                // Same fallback for PBV using the Book Value figure held in priceToBook; for
                // example 1500 / 500 gives 3, and a zero book value gives 0.
                double totalShares = distribution.getPriceToBook() !=0 ? distribution.getTotalShares() / distribution.getPriceToBook() : PBV;
                distribution.setReturnOnEquityRaw(totalShares);
            }

            // Always computed, whether or not the response supplied ratios: total shares times the
            // scaled Out Share figure.
            double totalShares = distribution.getTotalShares() * distribution.getDividendAmountScaled();
            distribution.setEpsRaw(totalShares);

            return distribution;
        } catch (JSONException e) {
            FormatUtil.logError(tag, "Company Finance Parse Error!");
            FormatUtil.logError(tag, e.getMessage());
        }

        return null;
    }

    /**
     * Reads an account summary from the first element of the data array plus two optional arrays
     * of sequenced values. Empty input returns null.
     */
    PriceSummary parseAccountSummaryImpl(String response) {
        PriceSummary summary = null;
        if (response.length() == 0) return summary;

        try {
            summary = new PriceSummary();
            JSONObject root = new JSONObject(response);
            JSONArray list = root.getJSONArray("data");
            // Only index 0 is used; an empty data array throws and the summary becomes null.
            JSONObject node = list.getJSONObject(0);
            summary.onSummaryNote(node.getString("name"));
            summary.setSumOpen(node.getDouble("oltTl"));
            summary.setSumHigh(node.getDouble("currentRatio"));
            summary.setSumLow(node.getDouble("currentCash"));
            summary.setSumClose(node.getDouble("cashT3"));
            summary.setSumVolume(node.getDouble("todayTransaction"));
            summary.setSumTurnover(node.getDouble("sumStockValue"));
            summary.setSumQty(node.getDouble("points"));

            // marginPoint entries are routed by seq 1 to 4 into the four raw slots; a missing seq
            // defaults to 0 and, like any other number, is ignored. A missing value stores 0.
            if (root.has("marginPoint")) {
                JSONArray entries = root.getJSONArray("marginPoint");
                int i = 0;
                while (i < entries.length()) {
                    JSONObject item = entries.getJSONObject(i);
                    int seq = (item.has("seq")) ? item.getInt("seq") : 0;
                    double amount = (item.has("value")) ? item.getDouble("value") : 0;
                    switch (seq) {
                        case 1:
                            summary.setRawA(amount);
                            break;
                        case 2:
                            summary.setRawB(amount);
                            break;
                        case 3:
                            summary.setRawC(amount);
                            break;
                        case 4:
                            summary.setRawD(amount);
                            break;
                        default:
                            break;
                    }
                    i++;
                }
            }

            // cashFlow entries are routed by due 0 to 5, each setting one amount together with one
            // date.
            if (root.has("cashFlow")) {
                JSONArray entries = root.getJSONArray("cashFlow");
                int i = 0;
                while (i < entries.length()) {
                    JSONObject item = entries.getJSONObject(i);
                    // -1 marks a missing due, so a real due of 0 stays distinct from an absent
                    // one.
                    int seq = (item.has("due")) ? item.getInt("due") : -1;
                    String dateText = (item.has("date")) ? item.getString("date") : "";
                    // Dates use the compact yyyyMMdd form; a missing date leaves time null without
                    // calling the parser.
                    Date time = (dateText.length() > 0) ? FormatUtil.parseDate(dateText, "yyyyMMdd") : null;
                    double amount = (item.has("amount")) ? item.getDouble("amount") : 0;

                    // An entry is applied only when it has both a due value and a date that parsed
                    // to non-null; otherwise it is skipped, and a repeated due overwrites the
                    // earlier pair.
                    if (time != null && seq != -1) {
                        switch (seq) {
                            case 0:
                                summary.setMinPrice(amount);
                                summary.setStartDate(time);
                                break;

                            case 1:
                                summary.setMaxPrice(amount);
                                summary.setEndDate(time);
                                break;

                            case 2:
                                summary.setFirstPrice(amount);
                                summary.setOpenDate(time);
                                break;

                            case 3:
                                summary.setLastPrice(amount);
                                summary.setCloseDate(time);
                                break;

                            case 4:
                                summary.setAvgPrice(amount);
                                summary.setMinDate(time);
                                break;

                            case 5:
                                summary.setLastVolume(amount);
                                summary.setMaxDate(time);
                                break;

                            default:
                                break;
                        }
                    }

                    i++;
                }
            }

        } catch (JSONException e) {
            FormatUtil.logError(tag, e.getMessage());
            summary = null;
        }

        return summary;
    }

    /**
     * Parses a stock limit message into a Position, choosing the layout by which limit key is
     * present; empty input or neither key gives null.
     */
    Position parseStockLimit(String response) {
        Position stockLimit = null;
        if (response.length() == 0) return stockLimit;

        try {
            stockLimit = new Position();
            JSONObject root = new JSONObject(response);
            // The stock code is passed to reserve before the branch, but the object is discarded
            // if neither layout matches.
            stockLimit.reserve(root.getString("stockCode"));
            // The buyLimit layout requires buyFee and buyCash as well; sellFee is optional here.
            if (root.has("buyLimit")) {
                stockLimit.setPnl(root.getDouble("buyFee"));
                stockLimit.setBalance(root.getDouble("buyCash"));
                stockLimit.setMargin(root.getDouble("buyLimit"));
                if (root.has("sellFee")) stockLimit.setCost(root.getDouble("sellFee"));
            } else if (root.has("stockLimit")) {
                stockLimit.setCost(root.getDouble("sellFee"));
                stockLimit.setLimit(root.getDouble("stockLimit"));
            } else {
                stockLimit = null;
            }
        } catch (JSONException e) {
            FormatUtil.logError(tag, e.getMessage());
            stockLimit = null;
        }

        return stockLimit;
    }

    /**
     * Parses the composite index message into the shared StockData.delayedComposite bar and
     * returns its update time reformatted for display, or null.
     */
    String parseCompositeIndex(String response) {
        String result = null;

        try {
            // Parsing the text comes before any write, so malformed JSON leaves the shared bar
            // untouched.
            JSONObject root = new JSONObject(response);
            // This updates the shared StockData.delayedComposite in place and creates it on first
            // use. If a key is missing partway through, the setters that already ran stay applied
            // while the method returns null.
            if (StockData.delayedComposite == null) StockData.delayedComposite = new PriceBar();
            StockData.delayedComposite.setSymbol("COMPOSITE");
            // Keys are stored by position rather than by name, for example high goes to setClose
            // and last to setLow.
            StockData.delayedComposite.setOpen(root.getDouble("prev"));
            StockData.delayedComposite.setClose(root.getDouble("high"));
            StockData.delayedComposite.setVolume(root.getDouble("low"));
            StockData.delayedComposite.setLow(root.getDouble("last"));
            StockData.delayedComposite.setValue(root.getDouble("freq"));
            StockData.delayedComposite.setRatio(root.getDouble("trade"));
            // update must be "yyyy-MM-dd HH:mm:ss" text; the returned string uses "dd MMM yyyy
            // HH:mm", turning for example "… 09:30:00" into "… 09:30".
            Date update = FormatUtil.parseDate(root.getString("update"), "yyyy-MM-dd HH:mm:ss");
            // If the date cannot be parsed the bar keeps its new values but the method still
            // returns null.
            if (update != null) result = FormatUtil.formatDate(update, "dd MMM yyyy HH:mm");
        } catch (JSONException e) {
            FormatUtil.logError(tag, "Delayed IHSG Parse Error!");
            FormatUtil.logError(tag, e.getMessage());
        }

        return result;
    }
}
