/*
 * Shows key financial indicators for the currently selected stock and lets the user switch between
 * the RG, NG and TN board tabs. The constructor makes sure a stock is selected and builds a fresh
 * StockQuote from its code with the board suffix removed. It then registers a local broadcast
 * receiver and sends a financial-report request, keeping the ticket that request returns. The
 * receiver reacts to quote ticks, chart updates, stock changes and report replies, and only report
 * replies whose ticket matches are applied. The receiver is registered in the constructor, so
 * unregister must be called when the screen goes away.
 */
package app.stock.detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.StockData;
import app.keyindicator.OverviewFragment;
import app.model.Position2;
import app.model.StockQuote;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.connection.codec.ApiParser;
import id.co.belviria.postmaterial.connection.ServiceRequests;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class StockTabPresenter implements View.OnClickListener {
    private OverviewFragment view;
    /**
     * Starts empty, is rebuilt for each new stock, and is replaced by the parsed finance report
     * once a matching reply arrives.
     */
    private StockQuote stockModel = new StockQuote();
    /**
     * Starts at RG; onClick skips switchTab when the tapped tab is already current.
     */
    private FeedConfig.ReportCategory currentTab;
    /**
     * Holds the value returned by the latest requestFinancialReport. It stays null when no stock
     * could be found, so FIN_REP messages are then ignored.
     */
    private String ticket;

    public StockTabPresenter(OverviewFragment v) {
        this.view = v;
        currentTab = FeedConfig.ReportCategory.RG;

        if (StockData.selectedStock == null) {
            // If this lookup also returns null, no receiver is registered and no request is sent.
            StockData.selectedStock = FormatUtil.findStock("PANS", FeedConfig.ReportCategory.RG);
        }

        if (StockData.selectedStock != null) {
            // Security code without the board suffix after '-'
            int divIndex = StockData.selectedStock.getSecurityCode().indexOf("-");
            int length = StockData.selectedStock.getSecurityCode().length();
            // Takes the text before the first '-', or the whole code if there is none; for example
            // "ABCD-RG" gives divIndex 4 and "ABCD".
            String code = StockData.selectedStock.getSecurityCode().substring(0, (divIndex == -1 ? length : divIndex));
            stockModel = new StockQuote();
            stockModel.setCode(code);
            // A new quote's date starts at 0 ms after the epoch.
            stockModel.setDate(new Date(0));

            // Matches both actions; an intent passes the category check if it carries this
            // category or no category at all.
            IntentFilter filterAll = new IntentFilter("id.co.belviria.postmaterial.action_stock");
            filterAll.addCategory("id.co.belviria.postmaterial.category_broadcast");
            filterAll.addAction("id.co.belviria.postmaterial.action_company");

            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this.view.getActivity());
            broadcastManager.registerReceiver(receiver, filterAll);
            // The full security code, suffix included, is sent here, while CHANGE_STOCK sends the
            // stripped code.
            requestStock(StockData.selectedStock.getSecurityCode());
        }
    }

    @Override
    public void onClick(View v) {
        FeedConfig.ReportCategory category;

        // Each tab id maps to its board category, and ids not listed here are ignored.
        switch (v.getId()) {
            case R.id.textView_tabRG:
                category = FeedConfig.ReportCategory.RG;
                if (currentTab != category) {
                    switchTab(category);
                }
                break;
            case R.id.textView_tabNG:
                category = FeedConfig.ReportCategory.NG;
                if (currentTab != category) {
                    switchTab(category);
                }
                break;
            case R.id.textView_tabTN:
                category = FeedConfig.ReportCategory.TN;
                if (currentTab != category) {
                    switchTab(category);
                }
                break;
            default:
                break;
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // Assumes the intent has extras; messages whose header is not an EventType fall
            // through untouched.
            Object header = bundle.get(FeedConfig.MessageField.HEADER.toString());

            if (header != null && header instanceof FeedConfig.EventType) {
                FeedConfig.EventType type = (FeedConfig.EventType) header;

                switch (type) {
                    case SINGLE_STOCK_QUOTE:
                        view.bindStockSummary();
                        Position2 stockBook = StockData.selectedStock;
                        if (stockBook != null) {
                            // Both ratios need a positive last price and a positive divisor, so no
                            // division by zero occurs; for example, a last price of 1200 and a
                            // previous price of 100 give a per of 12.
                            if (stockBook.getLastPrice() > 0 && stockModel != null) {
                                if (stockModel.getPreviousPrice() > 0) {
                                    double per = stockBook.getLastPrice() / stockModel.getPreviousPrice();
                                    view.setPer(per);
                                }
                                if (stockModel.getPriceToBook() > 0) {
                                    // For example, 1200 / 800 gives a pbv of 1.5.
                                    double pbv = stockBook.getLastPrice() / stockModel.getPriceToBook();
                                    view.setPbv(pbv);
                                }
                            }
                        }
                        break;
                    case CHART:
                        view.loadPriceHistory();
                        break;
                    case CHANGE_STOCK:
                        view.showEmptyMessage("Loading Data...");
                        int divIndex = StockData.selectedStock.getSecurityCode().indexOf("-");
                        int length = StockData.selectedStock.getSecurityCode().length();
                        String code = StockData.selectedStock.getSecurityCode().substring(0, (divIndex == -1 ? length : divIndex));
                        stockModel = new StockQuote();
                        stockModel.setCode(code);
                        stockModel.setDate(new Date(0));

                        // Besides selecting the RG tab, this looks up selectedStock again for the
                        // RG board.
                        switchTab(FeedConfig.ReportCategory.RG);
                        view.bindStockHeader();
                        view.showLoadingState();
                        // Charts are cleared only when priceHistory is empty.
                        if (StockData.priceHistory.isEmpty()) {
                            view.resetCharts();
                        }
                        // The new ticket overwrites the old one, so a late reply for the previous
                        // stock no longer matches and is dropped.
                        requestStock(code);
                        break;
                    case FIN_REP:
                        if (ticket != null) {
                            try {
                                double priceDivident;

                                // Before the first trade (no last price) the previous close is
                                // the price input instead.
                                if (StockData.selectedStock.getLastPrice() > 0) {
                                    priceDivident = StockData.selectedStock.getLastPrice();
                                } else {
                                    priceDivident = StockData.selectedStock.getPrevPrice();
                                }

                                System.out.println(intent.getExtras().getString(
                                        FeedConfig.MessageField.CONTENT.toString()));

                                // Throws JSONException if the content is not a JSON object or has
                                // no requestTicket, and that exception is caught below, leaving
                                // the indicators unchanged.
                                JSONObject reportObject = new JSONObject(intent.getExtras().getString(
                                        FeedConfig.MessageField.CONTENT.toString()));

                                // Only handle the answer to this presenter's own request
                                if (reportObject.getString("requestTicket").equals(ticket)) {
                                    StockQuote financeModel = ApiParser
                                            .parseFirstFinance(reportObject.toString());
                                    stockModel = financeModel; // later quotes recompute PER and PBV from it

                                    // PER, market cap and PBV are computed from the chosen price,
                                    // while the other fields are read directly from the parsed
                                    // quote.
                                    view.setPer(financeModel.calculateFromPrice(priceDivident));
                                    view.setEps(financeModel.getPreviousPrice());
                                    view.setMarketCap(financeModel.calculateDividend(priceDivident));
                                    view.setPbv(financeModel.calculateFromPe(priceDivident));
                                    view.setNpm(financeModel.getBeta());

                                    view.setTotalAsset(financeModel.getQuantityScaled());
                                    view.setRoa(financeModel.getHigh52Week());
                                    view.setRoe(financeModel.getLow52Week());
                                    view.setTotalEquity(financeModel.getValueScaled());
                                }
                            } catch (JSONException je) {
                                // Failures are printed and swallowed, so the receiver keeps
                                // handling later broadcasts.
                                je.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
            }
        }
    };

    /**
     * Stores the new ticket before asking the view to load notices and the link for the same code.
     */
    private void requestStock(String code) {
        ticket = ServiceRequests.requestFinancialReport(this.view.getActivity(), new String[]{code}, 0, 0, true);
        view.loadNotices(code);
        view.openLink(code);
    }

    /**
     * Pairs with the registration in the constructor and uses the same Activity context to get the
     * manager.
     */
    public void unregister() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this.view.getActivity());
        broadcastManager.unregisterReceiver(receiver);
    }

    /**
     * RG and NONE both highlight the RG tab. The selected stock is then looked up again under the
     * same security code on the new board, and the summary is rebound. If findStock returns null,
     * selectedStock becomes null.
     */
    private void switchTab(FeedConfig.ReportCategory category) {
        this.currentTab = category;
        switch (currentTab) {
            case RG:
            case NONE:
                view.selectTab(R.id.textView_tabRG);
                break;
            case NG:
                view.selectTab(R.id.textView_tabNG);
                break;
            case TN:
                view.selectTab(R.id.textView_tabTN);
                break;
        }
        StockData.selectedStock = FormatUtil.findStock(StockData.selectedStock.getSecurityCode(), currentTab);
        view.bindStockSummary();
    }
}
