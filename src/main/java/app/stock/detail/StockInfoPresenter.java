/*
 * Keeps a fixed list of key price indicators for the stock in StockData.selectedStock, shown by a
 * KeyIndicatorFragment, and fills it from two sources. The constructor hands the list to the view,
 * runs refresh and then registers a local broadcast receiver. refresh derives the base stock code,
 * resets the indicators and sends a financial report request whose ticket it keeps. Broadcasts
 * then drive updates: a stock change repeats refresh, a quote recomputes price-based values from
 * the last parsed fundamentals, and a report reply is applied only when its ticket matches.
 * release must be called to unregister the receiver.
 */
package app.stock.detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.StockData;
import app.keyindicator.KeyIndicatorFragment;
import app.model.Reference;
import app.model.StockQuote;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.connection.ServiceRequests;
import id.co.belviria.postmaterial.connection.codec.ApiParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PRESENTER LAYER
 * Menghandle operasi pada data-data indikator harga saham.
 */

public class StockInfoPresenter {
    /**
     * Receives the indicator list once and is told to redraw through refreshAdapter after each
     * batch of changes.
     */
    private KeyIndicatorFragment view;
    /**
     * The one list given to the view; its Reference objects are changed in place and never
     * replaced, so the view sees each update once refreshAdapter runs.
     */
    private List<Reference> indicators = new ArrayList<>();
    /**
     * Holds the same Reference objects keyed by code, filled once by initIndicators; before that,
     * every lookup returns null and the update blocks do nothing.
     */
    private HashMap<String, Reference> indicatorMap = new HashMap<>();
    /**
     * Last parsed report for the current stock; until a reply arrives it is an empty quote, so
     * quote broadcasts compute from empty values.
     */
    private StockQuote fundamentals = new StockQuote();
    /**
     * Ticket of the newest report request; a reply carrying any other ticket is ignored, so a late
     * reply for a previous stock cannot overwrite the indicators.
     */
    private String requestTicket;

    public StockInfoPresenter(KeyIndicatorFragment v) {
        view = v;

        // The list is still empty here; refresh fills it through initIndicators and redraws at its
        // end.
        view.showKeyIndicators(indicators);
        refresh();

        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);

        IntentFilter messageFilter = new IntentFilter("id.co.belviria.postmaterial.action_stock");
        messageFilter.addCategory("id.co.belviria.postmaterial.category_broadcast");
        messageFilter.addAction("id.co.belviria.postmaterial.action_company");
        // Registered on the view's context and kept until release unregisters it.
        LocalBroadcastManager.getInstance(view.getContext()).registerReceiver(stockReceiver, messageFilter);
    }

    /* [PRESENTER] Mengisi list indikator harga. Merespon perubahan konten data */
    private void refresh() {

        // Keeps only the part before the first dash: a code "ABCD-X" gives startIndex 4 and
        // "ABCD"; without a dash indexOf is -1 and the whole code is used.
        int startIndex = StockData.selectedStock.getSecurityCode().indexOf("-");
        int endIndex = StockData.selectedStock.getSecurityCode().length();
        String stockCode = StockData.selectedStock.getSecurityCode().substring(0, (startIndex == -1 ? endIndex : startIndex));
        // Replaced so that quote broadcasts no longer compute from the previous stock's report.
        fundamentals = new StockQuote();
        fundamentals.setCode(stockCode);
        fundamentals.setDate(new Date(0));
        view.updateStockValues();
        // The first call builds the indicators; later calls only reset their texts to "-".
        initIndicators();

        /* Update price information */
        double price = StockData.selectedStock.getLastPrice() > 0 ?
                StockData.selectedStock.getLastPrice() : StockData.selectedStock.getPrevPrice();
        // The price falls back to the previous price when the last price is 0 or below, e.g. last
        // 0 and previous 1500 show 1500.
        Reference reference = indicatorMap.get("Last Price");
        if (reference != null) {
            reference.setDescription(FormatUtil.formatValue(
                    FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, price));
        }

        /* Send request for fundamental data */
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        // Only the base code is requested; the returned ticket replaces the previous one, so
        // parseFundamentals drops any reply to an older request.
        requestTicket = ServiceRequests.requestFinancialReport(view.getContext(), new String[]{stockCode}, 0, 0, true);

        view.refreshAdapter();
    }

    /**
     * Builds the thirteen indicators on the first call and resets them on later calls, keeping the
     * same objects so the view's list stays valid.
     */
    private void initIndicators() {
        double price = StockData.selectedStock.getLastPrice() > 0 ?
                StockData.selectedStock.getLastPrice() : StockData.selectedStock.getPrevPrice();

        if (indicators.isEmpty()) {
            // Every indicator except Last Price starts with the loading text until a report reply
            // fills it.
            String waitingValue = view.getString(R.string.loading);

            /* Create indicator instances */
            indicators.add(new Reference("Last Price", "",
                    FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, price)));
            indicators.add(new Reference("Market Cap", "", waitingValue));
            indicators.add(new Reference("ROA", "Return on Asset", waitingValue));
            indicators.add(new Reference("ROE", "Return on Equity", waitingValue));
            indicators.add(new Reference("BVPS", "Book Value per Share", waitingValue));
            indicators.add(new Reference("EPS", "Earning per Share", waitingValue));
            indicators.add(new Reference("PBV", "Price Book Value", waitingValue));
            indicators.add(new Reference("PER", "Price Earning Ratio", waitingValue));
            indicators.add(new Reference("DER", "Debt to Equity Ratio", waitingValue));
            indicators.add(new Reference("GPM", "Gross Profit Margin", waitingValue));
            indicators.add(new Reference("OPM", "Operating Profit Margin", waitingValue));
            indicators.add(new Reference("NPM", "Net Profit Margin", waitingValue));
            indicators.add(new Reference("NIM", "Net Interest Margin", waitingValue));

            // Codes are distinct, so each map entry points to exactly one list item.
            for (Reference r : indicators) {
                indicatorMap.put(r.getCode(), r);
            }
        } else {
            /* If instances already exist, simply reset them */
            for (Reference r : indicators) {
                // Last Price is reset too, but refresh rewrites it right after this call.
                r.setDescription("-");
            }
        }
    }

    /* [PRESENTER] Melepas receiver */
    public void release() {
        LocalBroadcastManager.getInstance(view.getContext()).unregisterReceiver(stockReceiver);
    }

    /**
     * Applies a report reply; the raw JSON must carry requestTicket, and a missing key throws
     * JSONException, leaving every indicator unchanged.
     */
    private void parseFundamentals(String result) {
        try {
            JSONObject obj = new JSONObject(result);
            String ticket = obj.getString("requestTicket");
            // A reply to an older request ends here without touching any indicator.
            if (!ticket.equals(requestTicket)) {
                return;
            }

            double price = StockData.selectedStock.getLastPrice() > 0 ?
                    StockData.selectedStock.getLastPrice() : StockData.selectedStock.getPrevPrice();
            // The same raw text is parsed a second time by ApiParser into a quote.
            StockQuote stock = ApiParser.parseFirstFinance(result);

            // Kept so later quote broadcasts can recompute price-based values without a new
            // request.
            fundamentals = stock;
            // Market Cap is computed from the current price and shown in the shortened two-decimal
            // format; the remaining entries use two decimals.
            Reference r = indicatorMap.get("Market Cap");
            if (r != null) {
                r.setDescription(FormatUtil.formatValue(
                        FeedConfig.NumberSuffixMode.SHORTEN_TWO_NUMBER_BEHIND, stock.calculateDividend(price)));
            }
            r = indicatorMap.get("ROA");
            if (r != null) {
                r.setDescription(FormatUtil.formatValue(
                        FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, stock.getHigh52Week()));
            }
            r = indicatorMap.get("ROE");
            if (r != null) {
                r.setDescription(FormatUtil.formatValue(
                        FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, stock.getLow52Week()));
            }
            r = indicatorMap.get("BVPS");
            if (r != null) {
                r.setDescription(FormatUtil.formatValue(
                        FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, stock.getPriceToBook()));
            }
            r = indicatorMap.get("EPS");
            if (r != null) {
                r.setDescription(FormatUtil.formatValue(
                        FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, stock.getPreviousPrice()));
            }
            r = indicatorMap.get("PBV");
            if (r != null) {
                r.setDescription(FormatUtil.formatValue(
                        FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, stock.calculateFromPe(price)));
            }
            r = indicatorMap.get("PER");
            if (r != null) {
                r.setDescription(FormatUtil.formatValue(
                        FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, stock.calculateFromPrice(price)));
            }
            r = indicatorMap.get("DER");
            if (r != null) {
                // For this and the next four indicators, a value of 0 shows "-" and calls enable,
                // while any other value is formatted and calls disable.
                if (stock.getNav() != 0) {
                    r.setDescription(FormatUtil.formatValue(
                            FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, stock.getNav()));
                    r.disable();
                } else {
                    r.setDescription("-");
                    r.enable();
                }
            }
            r = indicatorMap.get("GPM");
            if (r != null) {
                if (stock.getAvgVolume() != 0) {
                    r.setDescription(FormatUtil.formatValue(
                            FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, stock.getAvgVolume()));
                    r.disable();
                } else {
                    r.setDescription("-");
                    r.enable();
                }
            }
            r = indicatorMap.get("OPM");
            if (r != null) {
                if (stock.getMargin() != 0) {
                    r.setDescription(FormatUtil.formatValue(
                            FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, stock.getMargin()));
                    r.disable();
                } else {
                    r.setDescription("-");
                    r.enable();
                }
            }
            r = indicatorMap.get("NPM");
            if (r != null) {
                if (stock.getBeta() != 0) {
                    r.setDescription(FormatUtil.formatValue(
                            FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, stock.getBeta()));
                    r.disable();
                } else {
                    r.setDescription("-");
                    r.enable();
                }
            }
            r = indicatorMap.get("NIM");
            if (r != null) {
                if (stock.getDebt() != 0) {
                    r.setDescription(FormatUtil.formatValue(
                            FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, stock.getDebt()));
                    r.disable();
                } else {
                    r.setDescription("-");
                    r.enable();
                }
            }

            // One redraw after all indicators are set instead of one per indicator.
            view.refreshAdapter();
        } catch (JSONException e) {
            // A failed parse is only printed; indicators keep their previous texts.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches local broadcasts by the header extra: stock change, quote update or report reply.
     */
    private BroadcastReceiver stockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Object msgHeader = intent.getExtras().get(FeedConfig.MessageField.HEADER.toString());
            // Only headers of the EventType enum are handled; any other header is ignored.
            if (msgHeader == null || !(msgHeader instanceof FeedConfig.EventType)) {
                return;
            }

            switch ((FeedConfig.EventType) msgHeader) {
                case CHANGE_STOCK:
                    refresh();
                    break;
                case SINGLE_STOCK_QUOTE:
                    view.updateStockValues();
                    double price = StockData.selectedStock.getLastPrice() > 0 ?
                            StockData.selectedStock.getLastPrice() : StockData.selectedStock.getPrevPrice();
                    // With no positive price the recomputation is skipped, but the adapter is
                    // still redrawn below.
                    if (price > 0) {
                        try {
                            Reference r = indicatorMap.get("Last Price");
                            if (r != null) {
                                r.setDescription(FormatUtil.formatValue(
                                        FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, price));
                            }
                            r = indicatorMap.get("Market Cap");
                            if (r != null) {
                                // When this yields 0, e.g. before any report arrived, the value
                                // falls back to getEpsScaled.
                                double mc = fundamentals.calculateDividend(price);

                                if (mc == 0) {
                                    mc = fundamentals.getEpsScaled();
                                }

                                r.setDescription(FormatUtil.formatValue(
                                        FeedConfig.NumberSuffixMode.SHORTEN_TWO_NUMBER_BEHIND, mc));
                            }
                            // skip the ratio when its divisor is 0
                            if (fundamentals.getPriceToBook() != 0) {
                                // With price 1500 and getPriceToBook 300 this shows 5.00.
                                r = indicatorMap.get("PBV");
                                if (r != null) {
                                    r.setDescription(FormatUtil.formatValue(
                                            FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND,
                                            price / fundamentals.getPriceToBook()));
                                }
                            }
                            // Same guard for PER: price 1500 divided by getPreviousPrice 100 shows
                            // 15.00; a 0 divisor leaves the old text.
                            if (fundamentals.getPreviousPrice() != 0) {
                                r = indicatorMap.get("PER");
                                if (r != null) {
                                    r.setDescription(FormatUtil.formatValue(
                                            FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND,
                                            price / fundamentals.getPreviousPrice()));
                                }
                            }
                        } catch (Exception e) {

                        }
                    }

                    // Redrawn after every quote broadcast, whether or not values were recomputed.
                    view.refreshAdapter();
                    break;
                case FIN_REP:
                    String content = intent.getStringExtra(FeedConfig.MessageField.CONTENT.toString());
                    // The reply text goes through the ticket check in parseFundamentals before
                    // anything is updated.
                    parseFundamentals(content);
                    break;
            }
        }
    };
}
