/*
 * Package-private parser for the payload formats used when secondary mode is off. Most
 * single-record methods read a bare JSON array, or an object's data array, by index. The list
 * methods read an array of keyed objects. Failures are logged through FormatUtil.log. Single
 * records usually come back as null on failure, while lists keep the entries collected before the
 * failing one, and an empty string gives an empty list. Two methods, parseContacts and
 * parseIhsgDelayed, write to shared StockData state.
 */
package id.co.belviria.postmaterial.connection.codec;

import app.common.FormatUtil;
import app.common.FeedConfig.ActionType;
import app.common.FeedConfig.ReportCategory;
import app.common.StockData;
import app.model.Account;
import app.model.Category;
import app.model.Position;
import app.model.PriceBar;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JsonParser {
    /**
     * Log tag for every method except parseWorkspace, which logs under a fixed string.
     */
    private final String tag = JsonParser.class.getSimpleName();


    /**
     * Expects an array of at least four strings: number, type, name and branch. Unlike the other
     * single-record methods, a JSON failure still returns the Account. Fields before the failing
     * index are set and the rest keep their constructed values. Only an empty string yields null.
     */
    Account parseAccount(String str) {
        Account account;

        if (str.length() > 0) {
            account = new Account();

            try {
                JSONArray json = new JSONArray(str);

                account.setAccountNumber(json.getString(0));
                account.setType(json.getString(1));
                account.setName(json.getString(2));
                account.setBranch(json.getString(3));
            } catch (JSONException e) {
                FormatUtil.log(tag, e.getMessage());
            }
        } else {
            account = null;
        }

        return account;
    }

    /**
     * Index 4 must be an integer status. Any failure, such as a six-entry array with non-numeric
     * text at index 4, returns null.
     */
    BankAccount parseBroker(String str) {
        BankAccount pqBank;

        if (str.length() > 0) {
            try {
                pqBank = new BankAccount();
                JSONArray json = new JSONArray(str);

                pqBank.setCode(json.getString(0));
                pqBank.setName(json.getString(1));
                pqBank.setBranch(json.getString(2));
                pqBank.setAccountNumber(json.getString(3));
                pqBank.setStatus(json.getInt(4));
                pqBank.setCurrency(json.getString(5));
            } catch (JSONException e) {
                FormatUtil.log(tag, e.getMessage());
                pqBank = null;
            }
        } else {
            pqBank = null;
        }

        return pqBank;
    }

    /**
     * Needs 23 entries, with index 1 an integer and index 22 in yyyy-MM-dd form. Returns null for
     * an empty string, on a JSON failure or when index 22 does not parse as a date.
     */
    StockQuote parseFinance(String str) {
        StockQuote finance;

        if (str.length() > 0) {
            try {
                finance = new StockQuote();
                JSONArray json = new JSONArray(str);

                finance.setCode(json.getString(0));
                finance.setLotSize(json.getInt(1));

                finance.setQuantity(json.getString(2));
                finance.setPrice(json.getString(3));
                finance.setValue(json.getString(4));
                finance.setCostBasis(json.getString(5));
                finance.setMarketCap(json.getString(6));
                finance.setVolume(json.getString(7));
                finance.setBidPrice(json.getString(8));

                // Every entry from index 2 on is passed as a string; only index 1 is read as a
                // number.
                finance.setTotalShares(json.getString(9));
                finance.setDividendAmount(json.getString(10));
                finance.setEps(json.getString(11));
                finance.setPriceToBook(json.getString(12));
                finance.setDividendYield(json.getString(13));
                finance.setReturnOnEquity(json.getString(14));
                finance.setYield(json.getString(15));
                finance.setNav(json.getString(16));
                finance.setHigh52Week(json.getString(17));
                finance.setLow52Week(json.getString(18));
                finance.setMargin(json.getString(19));
                finance.setBeta(json.getString(20));
                finance.setMarketCapacity(json.getString(21));
                finance.setDate(FormatUtil.parseDate(json.getString(22), "yyyy-MM-dd"));

                if (finance.getDate() == null) {
                    finance = null;
                } else {
                    // Status holds the year taken from the parsed date, not a payload value.
                    // Calendar.getInstance uses the default time zone and locale.
                    Calendar c = Calendar.getInstance();
                    c.setTime(finance.getDate());
                    finance.setStatus(c.get(Calendar.YEAR));
                }
            } catch (JSONException e) {
                FormatUtil.log(tag, "Company Finance Parse Error!");
                FormatUtil.log(tag, e.getMessage());
                finance = null;
            }
        } else {
            finance = null;
        }

        return finance;
    }

    /**
     * Reads a positional array of at least 16 entries, and index 13 is skipped. The four
     * timestamps go through applyTimestamp, with an ActionType naming the event each one belongs
     * to. Index 5 is mapped by ReportCategory.parse. Any JSON failure returns null.
     */
    OrderCondition parseSecurity(String str) {
        OrderCondition result;

        if (str.length() > 0) {
            try {
                result = new OrderCondition();
                JSONArray json = new JSONArray(str);

                result.setOrderNumber(json.getInt(0));
                result.applyTimestamp(json.getString(1), ActionType.CREATE);
                result.applyTimestamp(json.getString(2), ActionType.EXECUTE);
                result.applyTimestamp(json.getString(3), ActionType.UPDATE);
                result.setRemark(json.getString(4));
                result.setKind(ReportCategory.parse(json.getString(5)));
                result.setTriggerPrice(json.getInt(6));
                result.setLastPrice(json.getInt(7));
                result.setStatus(json.getInt(8));
                result.setConditionCode(json.getString(9));
                result.setThreshold(json.getInt(10));
                result.setVolumeThreshold(json.getInt(11));
                result.setTradeDesc(json.getString(12));
                result.setQuantity(json.getInt(14));
                result.applyTimestamp(json.getString(15), ActionType.CONDITION);
            } catch (JSONException e) {
                FormatUtil.log(tag, e.getMessage());
                result = null;
            }
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Side effect: appends one Category per contact to StockData.contacts without clearing it first,
     * so repeated calls add duplicates. If a later contact fails, the earlier ones stay added
     * while false is returned.
     */
    boolean parseContacts(String str) {
        boolean success;

        if (str.length() > 0) {
            try {
                JSONObject json = new JSONObject(str);
                // Each contact needs name, email, address, area and a number array. A missing key
                // throws at that entry and stops the loop.
                JSONArray contactArray = json.getJSONArray("contact");

                for (int i = 0; i < contactArray.length(); ++i) {
                    JSONObject obj = contactArray.getJSONObject(i);
                    String name = obj.getString("name");
                    String email = obj.getString("email");
                    String address = obj.getString("address");
                    String area = obj.getString("area");
                    JSONArray array = obj.getJSONArray("number");

                    // An empty number array yields a category with no items.
                    List<String> numbers = new ArrayList<String>();
                    for (int a = 0; a < array.length(); ++a) {
                        numbers.add(array.getString(a));
                    }

                    Category category = new Category();
                    category.setCode(name);
                    category.setUnit(email);
                    category.setGroup(address);
                    category.setTitle(area);
                    category.getItems().addAll(numbers);

                    StockData.contacts.add(category);
                }

                success = true;
            } catch (JSONException e) {
                FormatUtil.log(tag, e.getMessage());
                success = false;
            }
        } else {
            success = false;
        }

        return success;
    }

    /**
     * Keys feed setters as written, and the pairing does not follow their names. recorddate goes
     * to setPaymentDate and distdate to setRecordDate, and pershare is read as an integer into
     * status.
     */
    List<ActionSchedule> parseDividends(String str) {
        List<ActionSchedule> dividends = new ArrayList<ActionSchedule>();

        if (str.length() > 0) {
            try {
                JSONArray dividendArray = new JSONArray(str);

                for (int i = 0; i < dividendArray.length(); ++i) {
                    JSONObject obj = dividendArray.getJSONObject(i);

                    ActionSchedule info = new ActionSchedule();
                    info.setCode(obj.getString("code"));
                    info.setDescription(obj.getString("status"));
                    info.setLabel(obj.getString("paymenttype"));
                    info.setStatus(obj.getInt("pershare"));
                    // Dates are stored as FormatUtil.parseDate returns them, without the null
                    // check parseFinance applies. An unreadable date therefore does not drop the
                    // entry.
                    info.setCumDate(FormatUtil.parseDate(obj.getString("cumdate"), "yyyy-MM-dd"));
                    info.setExDate(FormatUtil.parseDate(obj.getString("exdate"), "yyyy-MM-dd"));
                    info.setPaymentDate(FormatUtil.parseDate(obj.getString("recorddate"), "yyyy-MM-dd"));
                    info.setRecordDate(FormatUtil.parseDate(obj.getString("distdate"), "yyyy-MM-dd"));

                    dividends.add(info);
                }
            } catch (JSONException e) {
                FormatUtil.log(tag, e.getMessage());
            }
        }

        return dividends;
    }

    /**
     * There is no empty-string check, so empty or malformed input fails in the JSONArray
     * constructor and returns null. At least 18 entries are needed: indexes 0, 1, 2, 15 and 16 are
     * read as strings and the rest as doubles.
     */
    MarketStats parseStockSummary(String response) {
        MarketStats summary = new MarketStats();
        try {
            JSONArray thisItem = new JSONArray(response);

            summary.onCloseNote(thisItem.getString(0));
            summary.onVolumeNote(thisItem.getString(1));
            summary.onHighNote(thisItem.getString(2));
            summary.onHighTick(thisItem.getDouble(3));
            summary.onOpenTick(thisItem.getDouble(4));
            summary.setOpen(thisItem.getDouble(5));
            summary.onAvgTick(thisItem.getDouble(6));
            summary.setHigh(thisItem.getDouble(7));
            summary.setLow(thisItem.getDouble(8));
            summary.setClose(thisItem.getDouble(9));
            summary.onTurnoverTick(thisItem.getDouble(10));
            summary.setVolume(thisItem.getDouble(11));
            summary.onCloseTick(thisItem.getDouble(12));
            summary.setTurnover(thisItem.getDouble(13));
            summary.setAvgPrice(thisItem.getDouble(14));
            summary.onLowNote(thisItem.getString(15));
            summary.onOpenNote(thisItem.getString(16));
            summary.onSummaryTick(thisItem.getDouble(17));
        } catch (JSONException e) {
            FormatUtil.log(tag, "JSONException " + e.getMessage());
            summary = null;
        }
        return summary;
    }


    /*
     * return label
     *
     */

    String parseIhsgDelayed(String str) {
        String label;

        try {
            // Updates the shared StockData.delayedComposite in place and creates it on first use.
            // Fields are set one at a time, so a failure part way through leaves the composite
            // partly updated while null is returned. Indexes 2, 6 and 9 are never read.
            JSONObject json = new JSONObject(str);
            JSONArray ihsgArray = json.getJSONArray("data");

            if (StockData.delayedComposite == null) {
                StockData.delayedComposite = new PriceBar();
            }

            StockData.delayedComposite.setSymbol(ihsgArray.getString(0));
            StockData.delayedComposite.setOpen(ihsgArray.getDouble(1));
            StockData.delayedComposite.setClose(ihsgArray.getDouble(3));
            StockData.delayedComposite.setVolume(ihsgArray.getDouble(4));
            StockData.delayedComposite.setLow(ihsgArray.getDouble(5));
            StockData.delayedComposite.setValue(ihsgArray.getDouble(8));
            // For a numeric entry, getLong drops the fraction; for example, 12.9 becomes 12.
            StockData.delayedComposite.setRatio(ihsgArray.getLong(7));

            // An unreadable time gives an empty label. Callers can tell that apart from the null
            // returned on a JSON failure.
            Date time = FormatUtil.parseDate(ihsgArray.getString(10), "yyyy-MM-dd HH:mm:ss");
            label = (time == null) ? "" : FormatUtil.formatDate(time, "dd MMM yyyy HH:mm");
        } catch (JSONException e) {
            FormatUtil.log(tag, "Delayed IHSG Parse Error!");
            FormatUtil.log(tag, e.getMessage());

            label = null;
        }

        return label;
    }


    /**
     * The only method here that checks for a null response. Null or empty input returns null
     * without parsing. It needs a data array of 13 entries plus an outer id key.
     */
    Quote parseTradeSummary(String response) {
        Quote mDtQuote = null;

        if (response != null && response.length() > 0) {
            try {
                JSONObject thisItem = new JSONObject(response);
                JSONArray data = thisItem.getJSONArray("data");

                mDtQuote = new Quote();

                mDtQuote.setName(data.getString(0));

                // An empty string at index 1 means timestamp 0. Other non-numeric text throws
                // NumberFormatException, which is not a JSONException, so it reaches the caller.
                String tmpLongTime = data.getString(1);
                long tLongTime = 0;
                if (!tmpLongTime.equals("")) {
                    tLongTime = Long.parseLong(tmpLongTime);
                }
                mDtQuote.setTimestamp(tLongTime);
                mDtQuote.setDescription(data.getString(2));
                mDtQuote.setType(data.getInt(3));
                mDtQuote.setValue(data.getDouble(4));
                mDtQuote.setBid(data.getDouble(5));
                mDtQuote.setAsk(data.getDouble(6));
                mDtQuote.setLast(data.getDouble(7));
                mDtQuote.setCode(data.getString(8));
                mDtQuote.setRank(data.getInt(9));
                mDtQuote.setExchange(data.getString(10));
                mDtQuote.setLabel(data.getString(11));
                mDtQuote.setCurrency(data.getString(12));
                // id is read after every data entry, so a missing id discards an otherwise
                // complete quote.
                mDtQuote.setSymbol(thisItem.getString("id"));
            } catch (JSONException e) {
                FormatUtil.log(tag, e.getMessage());
                mDtQuote = null;
            }
        }
        return mDtQuote;
    }


    /**
     * Requires seven leading entries. A seven-entry array leaves quantity and count at their
     * constructed values, and an eight-entry array sets quantity only.
     */
    PriceSummary parseStockDetail(String str) {
        PriceSummary summary;

        if (str.length() > 0) {
            try {
                summary = new PriceSummary();
                JSONArray json = new JSONArray(str);

                summary.onSummaryNote(json.getString(0));
                summary.setSumOpen(json.getDouble(1));
                summary.setSumHigh(json.getDouble(2));
                summary.setSumLow(json.getDouble(3));
                summary.setSumClose(json.getDouble(4));
                summary.setSumVolume(json.getDouble(5));
                summary.setSumTurnover(json.getDouble(6));

                // Optional trailing fields
                if (json.length() > 7) {
                    summary.setSumQty(json.getDouble(7));
                }
                if (json.length() > 8) {
                    summary.setSumCount(json.getDouble(8));
                }
            } catch (JSONException e) {
                FormatUtil.log(tag, e.getMessage());
                summary = null;
            }
        } else {
            summary = null;
        }

        return summary;
    }

    /**
     * Index 5 is skipped, but index 6 is read, so the data array needs at least seven entries. The
     * level comes from the outer id key as an integer.
     */
    PriceLevel parseOrderSummary(String str) {
        PriceLevel summary;

        if (str.length() > 0) {
            summary = new PriceLevel();
            try {
                JSONObject thisItem = new JSONObject(str);
                JSONArray data = thisItem.getJSONArray("data");

                summary.setLabel(data.getString(0));
                summary.setOrderQty(data.getDouble(1));
                summary.setPrice(data.getDouble(2));
                summary.setCount(data.getDouble(3));
                summary.setTotalQty(data.getDouble(4));
                summary.onLevelTick(data.getDouble(6));
                summary.setLevel(thisItem.getInt("id"));
            } catch (JSONException e) {
                FormatUtil.log(tag, e.getMessage());
                summary = null;
            }
        } else {
            summary = null;
        }

        return summary;
    }

    /**
     * Date keys feed setters in a shifted order: cumdate to setStartDate, exdate to setCumDate,
     * recorddate to setExDate, tradingstart to setDistributeDate and tradingend to setAllotDate. A
     * failing entry stops the loop, and the list returns with the entries before it.
     */
    List<ActionRecord> parseSplits(String str) {
        List<ActionRecord> splits = new ArrayList<ActionRecord>();

        if (str.length() > 0) {
            try {
                JSONArray splitArray = new JSONArray(str);

                for (int i = 0; i < splitArray.length(); ++i) {
                    JSONObject obj = splitArray.getJSONObject(i);

                    ActionRecord info = new ActionRecord();
                    info.setActionLabel(obj.getString("code"));
                    info.setRatioFrom(obj.getInt("ratio1"));
                    info.setRatioTo(obj.getInt("ratio2"));
                    info.setRoundNumber(obj.getInt("exercise"));
                    info.setStartDate(FormatUtil.parseDate(obj.getString("cumdate"), "yyyy-MM-dd"));
                    info.setCumDate(FormatUtil.parseDate(obj.getString("exdate"), "yyyy-MM-dd"));
                    info.setExDate(FormatUtil.parseDate(obj.getString("recorddate"), "yyyy-MM-dd"));
                    info.setDistributeDate(FormatUtil.parseDate(obj.getString("tradingstart"), "yyyy-MM-dd"));
                    info.setAllotDate(FormatUtil.parseDate(obj.getString("tradingend"), "yyyy-MM-dd"));

                    splits.add(info);
                }
            } catch (JSONException e) {
                FormatUtil.log(tag, e.getMessage());
            }
        }

        return splits;
    }

    /**
     * Same shape as parseSplits but without exercise or trading dates; distdate feeds
     * setPaymentDate.
     */
    List<CorporateEvent> parseBonusShares(String str) {
        List<CorporateEvent> bonusShares = new ArrayList<CorporateEvent>();

        if (str.length() > 0) {
            try {
                JSONArray bonusArray = new JSONArray(str);

                for (int i = 0; i < bonusArray.length(); ++i) {
                    JSONObject obj = bonusArray.getJSONObject(i);

                    CorporateEvent info = new CorporateEvent();
                    info.setLabel(obj.getString("code"));
                    info.setRatioFrom(obj.getInt("ratio1"));
                    info.setRatioTo(obj.getInt("ratio2"));
                    info.setStartDate(FormatUtil.parseDate(obj.getString("cumdate"), "yyyy-MM-dd"));
                    info.setCumDate(FormatUtil.parseDate(obj.getString("exdate"), "yyyy-MM-dd"));
                    info.setExDate(FormatUtil.parseDate(obj.getString("recorddate"), "yyyy-MM-dd"));
                    info.setPaymentDate(FormatUtil.parseDate(obj.getString("distdate"), "yyyy-MM-dd"));

                    bonusShares.add(info);
                }
            } catch (JSONException e) {
                FormatUtil.log(tag, e.getMessage());
            }
        }

        return bonusShares;
    }

    /**
     * Reads seven entries from the data array: index 5 is an integer quantity and the other
     * numbers are doubles. Empty input or any JSON failure gives null.
     */
    StockHolding parseIssuer(String str) {
        StockHolding aky;

        if (str.length() != 0) {
            try {
                aky = new StockHolding();
                JSONObject json = new JSONObject(str);
                JSONArray data = json.getJSONArray("data");

                aky.setSymbol(data.getString(0));
                aky.setUnit(data.getString(1));
                aky.setName(data.getString(2));
                aky.setPrice(data.getDouble(3));
                aky.setValue(data.getDouble(4));
                aky.setQuantity(data.getInt(5));
                aky.setTotal(data.getDouble(6));
            } catch (JSONException e) {
                FormatUtil.log(tag, e.getMessage());
                aky = null;
            }
        } else {
            aky = null;
        }

        return aky;
    }

    /**
     * The array length picks the layout. Four entries fill balance, margin, pnl and cost. Three
     * entries give a string passed to reserve, then a limit and a cost. Any other length,
     * including an empty array, returns null, as do empty input and JSON failures.
     */
    Position parseChartPoint(String str) {
        Position query;

        if (str.length() != 0) {
            try {
                query = new Position();

                JSONArray data = new JSONArray(str);
                if (data.length() == 4) {
                    query.setBalance(data.getDouble(0));
                    query.setMargin(data.getDouble(1));
                    query.setPnl(data.getDouble(2));
                    query.setCost(data.getDouble(3));
                } else if (data.length() == 3) {
                    query.reserve(data.getString(0));
                    query.setLimit(data.getDouble(1));
                    query.setCost(data.getDouble(2));
                } else {
                    query = null;
                }
            } catch (JSONException e) {
                FormatUtil.log(tag, e.getMessage());
                query = null;
            }
        } else {
            query = null;
        }

        return query;
    }

    /**
     * Each entry needs code, an integer exercise count and four dates. tradingstart feeds
     * setRecordDate, tradingend setCumDate, exercisestart setExDate and exerciseend
     * setPaymentDate.
     */
    List<PaymentSchedule> parseWarrants(String str) {
        List<PaymentSchedule> warrants = new ArrayList<PaymentSchedule>();

        if (str.length() > 0) {
            try {
                JSONArray warrantArray = new JSONArray(str);

                for (int i = 0; i < warrantArray.length(); ++i) {
                    JSONObject obj = warrantArray.getJSONObject(i);

                    PaymentSchedule info = new PaymentSchedule();
                    info.setLabel(obj.getString("code"));
                    info.setCount(obj.getInt("exercise"));
                    info.setRecordDate(FormatUtil.parseDate(obj.getString("tradingstart"), "yyyy-MM-dd"));
                    info.setCumDate(FormatUtil.parseDate(obj.getString("tradingend"), "yyyy-MM-dd"));
                    info.setExDate(FormatUtil.parseDate(obj.getString("exercisestart"), "yyyy-MM-dd"));
                    info.setPaymentDate(FormatUtil.parseDate(obj.getString("exerciseend"), "yyyy-MM-dd"));

                    warrants.add(info);
                }
            } catch (JSONException e) {
                FormatUtil.log(tag, e.getMessage());
            }
        }

        return warrants;
    }

    /**
     * There is no empty-string check, so empty input fails in the JSONObject constructor and
     * returns null. The Profile starts with two empty strings. It then takes workspaceName as its
     * name and the raw stockList string as its code, without splitting it.
     */
    Profile parseWorkspace(String str) {
        Profile workspace;

        try {
            JSONObject thisItem = new JSONObject(str);

            workspace = new Profile("", "");
            workspace.setName(thisItem.getString("workspaceName"));
            workspace.setCode(thisItem.getString("stockList"));
        } catch (JSONException e) {
            FormatUtil.log("PQuoteController", e.getMessage());
            workspace = null;
        }

        return workspace;
    }

}
