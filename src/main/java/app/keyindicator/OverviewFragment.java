/*
 * Shows the quote, fundamentals, a price line chart, a trade-value pie and a notes list for the
 * stock held in StockData.selectedStock. onCreateView inflates the layout once, stores every view
 * in a field, may swap selectedStock for the RG-category match from FormatUtil.findStock, and then
 * fills the header, summary and chart. The public setters such as setPer or setMarketCap, and
 * loadNotices, dereference those fields, so they must run only after onCreateView. Three buttons
 * and the horizontal scroll view share tabRects, which is computed after the first layout with a
 * nonzero width, to move between the chart, note and pie pages and to highlight the matching
 * button. loadNotices sends two Volley requests, and each response rebuilds displayItems from
 * noteItems plus corporateActionItems on the UI thread.
 */
package app.keyindicator;

import androidx.fragment.app.Fragment;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.google.gson.Gson;

import app.adapter.StockNoteAdapter;
import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.RequestManager;
import app.common.StockData;
import app.model.Position2;
import app.model.Instrument;
import app.model.corporate.CorporateAction;
import app.model.corporate.StockIdentifier;
import app.stock.detail.StockTabPresenter;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.connection.ApiUrls;
import id.co.belviria.postmaterial.connection.JsonPayload;
import id.co.belviria.postmaterial.connection.ServiceRequests;
import id.co.belviria.postmaterial.view.StatusLabelHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Overview screen for StockData.selectedStock: quote header, fundamentals, a one-year price line
 * chart, a two-slice pie chart and a notes list. It reads shared state from StockData and may
 * replace StockData.selectedStock in onCreateView().
 */
public class OverviewFragment extends Fragment
{
    /**
     * Set up in onCreateView, filled by loadPriceHistory, and showEmptyMessage changes the text it
     * shows while it has no data.
     */
    private LineChart lineChart;
    /**
     * Stays null if the layout has no view with the pie id, so drawPieChart and selectTab check it
     * before every use.
     */
    private PieChart pieChart;
    private HorizontalScrollView tabScrollView;
    private View stockOverviewPanel;
    /**
     * Holds one Rect per page, in the order chart, note, pie. scrollToTab and the touch listener
     * index into it with the same 0, 1, 2 page numbers.
     */
    private Rect[] tabRects = null;
    private ListView noteListView = null;
    /**
     * The note adapter shows this list directly. Both response handlers rebuild it as noteItems
     * followed by corporateActionItems, so either request can finish first without wiping out the
     * other's rows.
     */
    private ArrayList<StockIdentifier> displayItems = new ArrayList<>();
    private ArrayList<StockIdentifier> noteItems = new ArrayList<>();
    /**
     * Holds a "Corporate Actions" heading row followed by the dated actions, newest first. It is
     * kept apart from noteItems so that the notice response can rebuild displayItems without
     * refetching the actions.
     */
    private ArrayList<StockIdentifier> corporateActionItems = new ArrayList<>();
    private StockNoteAdapter noteAdapter;
    
    @Override
    public void onDestroy()
    {
        // tabClickListener is only created inside onCreateView(), so it is still null if the view was never
        // built.
        if (tabClickListener != null) tabClickListener.unregister();
        super.onDestroy();
    }
    
    // Computes the scroll positions of the chart, note and activity pages
    private void updateStockName()
    {
        // Both views are null until onCreateView() inflates the layout, and tabRects stays null until then.
        // scrollToTab and the touch listener both check for that. The id order fixes the page
        // indices (0 chart, 1 note, 2 pie), which must match the indices the three buttons pass to
        // scrollToTab.
        if (tabScrollView != null && stockOverviewPanel != null)
            tabRects = FormatUtil.layoutChildrenHorizontally(tabScrollView, stockOverviewPanel, new int[] {
                    R.id.lineChart_stockOverview,
                    R.id.specialNote_stockOverview,
                    R.id.pieChart_Active
            });
    }

    private ImageView changeImage;
    private ImageView stockBackgroundImage;
    private TextView stockCodeText;
    private TextView stockNameText;
    private StatusLabelHolder previousStatus;
    private StatusLabelHolder openStatus;
    private StatusLabelHolder highStatus;
    private StatusLabelHolder lowStatus;
    private TextView bestBidText;
    private TextView lastValueText;
    private TextView bestOfferText;
    private TextView changeText;
    private TextView changePercentText;
    private StatusLabelHolder perStatus;
    private StatusLabelHolder epsStatus;
    private StatusLabelHolder marketCapStatus;
    private StatusLabelHolder pbvStatus;
    private StatusLabelHolder npmStatus;
    private StatusLabelHolder totalAssetStatus;
    private StatusLabelHolder roaStatus;
    private StatusLabelHolder roeStatus;
    private StatusLabelHolder totalEquityStatus;
    private Button chartTabButton;
    private Button noteTabButton;
    private Button activityTabButton;
    /**
     * Built on the first onCreateView and reused afterwards. Because all setup sits inside the
     * null check, later calls return the same view, and every field keeps pointing at the views
     * inflated the first time.
     */
    private View rootView;
    /**
     * These three indicator views belong to the RG, NG and TN tabs. selectTab hides all of them
     * and then shows only the one for the clicked tab id.
     */
    private View activeRgTab;
    private View activeNgTab;
    private View activeTnTab;
    /**
     * Receives clicks from the three tab text views. It is built with this fragment in
     * onCreateView.
     */
    private StockTabPresenter tabClickListener;

    /**
     * Colours are judged against getPrevPrice: red below it, green above it, yellow when equal.
     * A zero value is shown blank but still coloured by the same comparison, so it shows red when
     * the reference is positive.
     */
    private void updateChangeColors()
    {
        // Count fills the best bid field and trade count fills the best offer field. A zero in
        // either gives an empty string instead of a formatted zero.
        final String bestBidAmount = StockData.selectedStock.getCount() == 0 ? "" : FormatUtil
                .formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, StockData.selectedStock.getCount());
        final String bestOfferAmount = StockData.selectedStock.getTradeCount() == 0 ? "" : FormatUtil
                .formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, StockData.selectedStock.getTradeCount());
        // Each value is compared with the previous price. With a previous price of 1000, a count
        // of 995 shows red, 1005 shows green and 1000 shows yellow.
        if (StockData.selectedStock.getCount() < StockData.selectedStock.getPrevPrice())
            bestBidText.setTextColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
        else if (StockData.selectedStock.getCount() > StockData.selectedStock.getPrevPrice())
            bestBidText.setTextColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
        else
            bestBidText.setTextColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
        if (StockData.selectedStock.getTradeCount() < StockData.selectedStock.getPrevPrice())
            bestOfferText.setTextColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
        else if (StockData.selectedStock.getTradeCount() > StockData.selectedStock
            .getPrevPrice())
            bestOfferText.setTextColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
        else
            bestOfferText.setTextColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
        bestBidText.setText(bestBidAmount);
        bestOfferText.setText(bestOfferAmount);
    }

    /**
     * Removes the line chart's data and makes it recompute, so it falls back to whatever no-data
     * text showEmptyMessage last set.
     */
    public void resetCharts()
    {
        lineChart.clear();
        lineChart.notifyDataSetChanged();
    }

    /**
     * Puts the loading string into all nine fundamentals fields. Each field is later replaced by
     * its own setter, so a field whose setter is never called keeps showing the loading text.
     */
    public void showLoadingState()
    {
        perStatus.setValueResource(R.string.loading);
        epsStatus.setValueResource(R.string.loading);
        marketCapStatus.setValueResource(R.string.loading);
        pbvStatus.setValueResource(R.string.loading);
        npmStatus.setValueResource(R.string.loading);
        totalAssetStatus.setValueResource(R.string.loading);
        roaStatus.setValueResource(R.string.loading);
        roeStatus.setValueResource(R.string.loading);
        totalEquityStatus.setValueResource(R.string.loading);
    }

    /**
     * Fills the line chart from StockData.priceHistory. When the list is empty, only the no-data text
     * changes and the chart data is left as it was.
     */
    public void loadPriceHistory()
    {
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                if (StockData.priceHistory.isEmpty())
                {
                    showEmptyMessage("No Data Found");
                } else
                {
                    List<String> xVals = new ArrayList<>();
                    List<Entry> yVals = new ArrayList<>();
                    // Reads the clock once, so every entry is measured against the same instant.
                    long now = System.currentTimeMillis();
                    for (int index = 0; index < StockData.priceHistory.size(); index++)
                    {
                        Instrument item = StockData.priceHistory.get(index);
                        // Each date comes from getExchange in "dd MMM yyyy" form, and getSymbol
                        // supplies the x-axis label. A null parse result leaves the entry out.
                        Date date = FormatUtil.parseDate(item.getExchange(), "dd MMM yyyy");
                        // only entries from the last 365 days
                        if (date != null && now - date.getTime() < 31536000000L)
                        {
                            xVals.add(item.getSymbol());
                            // The x index is the position among kept entries, not in priceHistory, so
                            // skipped items leave no gaps. With three priceHistory entries and the middle one
                            // too old, the points sit at x 0 and 1 under the first and third
                            // symbols.
                            yVals.add(new Entry((float) item.getPrice(), xVals.size() - 1));
                        }
                    }
                    // The line is drawn with no point circles and no value labels, and the area
                    // under it is filled. A fill alpha of 65 on the 0 to 255 scale keeps the fill
                    // mostly see-through.
                    LineDataSet set1 = new LineDataSet(yVals, "DataSet 1");
                    set1.setDrawCircles(false);
                    set1.setColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
                    set1.setFillColor(ContextCompat.getColor(getActivity(), R.color.kim_login_header));
                    set1.setFillAlpha(65);
                    set1.setLineWidth(1.0f);
                    set1.setDrawFilled(true);
                    set1.setDrawValues(false);
                    ArrayList<ILineDataSet> dataSets = new ArrayList<>();
                    dataSets.add(set1);
                    // Labels and entries pair up by index. Every entry index is taken right after
                    // its label is added, so each index always has a label.
                    LineData data = new LineData(xVals, dataSets);
                    lineChart.setData(data);
                    // Starts a 2.5 second reveal of the new data along the x axis.
                    lineChart.animateX(2500, Easing.EasingOption.EaseInOutQuart);
                }
            }
        });
        // runs on the calling thread
        thread.run();
    }

    /**
     * Does nothing unless a stock is selected and getActivity() is non-null and not finishing.
     */
    public void bindStockSummary()
    {
        if (StockData.selectedStock != null && getActivity() != null && !getActivity().isFinishing())
        {
            // The previous price always shows its own value. Its colour stays the yellow set in
            // onCreateView, because nothing here recolours it.
            previousStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, StockData.selectedStock.getPrevPrice()));
            // Change is getLastPrice minus getPrevPrice. With 1050 and 1000 it is 50, shown as
            // "+50" in green.
            double change = (StockData.selectedStock.getLastPrice() - StockData.selectedStock.getPrevPrice());
            // A zero getLastPrice shows getPrevPrice in all four fields and forces change to 0,
            // which gives the yellow "stay" look.
            if (StockData.selectedStock.getLastPrice() == 0D)
            {
                lastValueText.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, StockData.selectedStock.getPrevPrice()));
                openStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, StockData.selectedStock.getPrevPrice()));
                highStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, StockData.selectedStock.getPrevPrice()));
                lowStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, StockData.selectedStock.getPrevPrice()));
                change = 0.0;
            } else
            {
                // When there is a last price, last, open, high and low each show their own value.
                lastValueText.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, StockData.selectedStock.getLastPrice()));
                openStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, StockData.selectedStock.getOpenPrice()));
                highStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, StockData.selectedStock.getHighPrice()));
                lowStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, StockData.selectedStock.getLowPrice()));
            }
            // The sign of the change picks the background, the arrow and the colour of both change
            // texts. Only an exact 0 falls through to yellow.
            if (change > 0.0)
            {
                stockBackgroundImage.setImageResource(R.drawable.stock_green);
                changeImage.setImageResource(R.drawable.up);
                changeText.setTextColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
                changePercentText.setTextColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
            } else if (change < 0.0)
            {
                stockBackgroundImage.setImageResource(R.drawable.stock_red);
                changeImage.setImageResource(R.drawable.down);
                changeText.setTextColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
                changePercentText.setTextColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
            } else
            {
                stockBackgroundImage.setImageResource(R.drawable.stock_yellow);
                changeImage.setImageResource(R.drawable.stay);
                changeText.setTextColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
                changePercentText.setTextColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
            }
            // High is compared with the previous price, and a high of zero counts as equal. With a
            // previous price of 1000, a high of 0 or 1000 shows yellow, 1020 shows green and 980
            // shows red.
            if (StockData.selectedStock.getHighPrice() == 0 || StockData.selectedStock.getHighPrice() == StockData.selectedStock.getPrevPrice())
                highStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
            else if (StockData.selectedStock.getHighPrice() > StockData.selectedStock.getPrevPrice())
                highStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
            else
                highStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
            // Open and low follow the same rule as high: zero or equal is yellow, above is green,
            // below is red.
            if (StockData.selectedStock.getOpenPrice() == 0.0 || StockData.selectedStock.getOpenPrice() == StockData.selectedStock.getPrevPrice())
                openStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
            else if (StockData.selectedStock.getOpenPrice() > StockData.selectedStock.getPrevPrice())
                openStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
            else
                openStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
            if (StockData.selectedStock.getLowPrice() == 0.0 || StockData.selectedStock.getLowPrice() == StockData.selectedStock.getPrevPrice())
                lowStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
            else if (StockData.selectedStock.getLowPrice() > StockData.selectedStock.getPrevPrice())
                lowStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
            else
                lowStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
            // Zero also gets the plus sign, so an unchanged stock shows the same prefix as a
            // rising one.
            String prefix = change >= 0 ? "+" : "";
            changeText.setText(prefix + FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, change));
            // FormatUtil.formatPercent builds the percentage from the change and the previous
            // price.
            changePercentText.setText(prefix + FormatUtil.formatPercent(change, StockData.selectedStock.getPrevPrice()));
            // The bid and offer colours and the pie are refreshed on every summary bind, so one
            // call to this method updates the whole quote area.
            updateChangeColors();
            drawPieChart();
        }
    }

    /**
     * Writes the code and name and turns strike-through on or off. Nothing happens when no stock
     * is selected.
     */
    public void bindStockHeader()
    {
        if (StockData.selectedStock != null)
        {
            // Strike-through applies only when the code is not in shariaCodes and hasSyariahAccount is
            // true.
            if (!StockData.shariaCodes.contains(StockData.selectedStock.getSecurityCode()) && StockData.hasSyariahAccount)
            {
                // Setting the flags replaces them with strike-through plus anti-alias. The else
                // branch clears only the strike-through bit and keeps all other flags.
                stockCodeText.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                stockNameText.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            } else
            {
                stockCodeText.setPaintFlags(stockCodeText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                stockNameText.setPaintFlags(stockNameText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
            stockCodeText.setText(StockData.selectedStock.getSecurityCode());
            stockNameText.setText(StockData.selectedStock.getSecurityName());
        }
    }

    /**
     * Market cap, total asset and total equity use the shortened two-decimal format. The ratio
     * setters use the plain two-decimal one.
     */
    public void setMarketCap(double value)
    {
        marketCapStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.SHORTEN_TWO_NUMBER_BEHIND, value));
    }

    public void setNpm(double value)
    {
        npmStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, value));
    }

    /**
     * Posting to the pie view runs the work on the UI thread after pending layout. selectedStock
     * is read when the runnable runs, not when it is posted.
     */
    private void drawPieChart()
    {
        if(pieChart != null)
        {
            pieChart.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Position2 stock = StockData.selectedStock;
                    if (stock != null)
                    {
                        List<Entry> yVals1 = new ArrayList<>();
                        // The order here matters, because the colour rules compare indices 0 with
                        // 1 and 2 with 3.
                        double[] values = new double[]{
                                stock.getForeignBuyValue(),
                                stock.getForeignSellValue(),
                                stock.getRealizedGain(),
                                stock.getCommission()
                        };
                        // Slice 0 is getForeignBuyValue plus getForeignSellValue, and slice 1 is
                        // getRealizedGain plus getCommission. Their x indices match the "Foreign"
                        // and "Domestic" label order below.
                        yVals1.add(new Entry((float) (values[0] + values[1]), 0));
                        yVals1.add(new Entry((float) (values[2] + values[3]), 1));
                        int greenColor;
                        int redColor;
                        int neutralColor;
                        // The two-argument Resources.getColor exists only from API 23 (M), so
                        // older devices take the ContextCompat.getColor path.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            greenColor = getResources().getColor(R.color.kim_ihsg_green, null);
                            redColor = getResources().getColor(R.color.kim_ihsg_red, null);
                            neutralColor = getResources().getColor(R.color.kim_view_yellow, null);
                        } else
                        {
                            greenColor = ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green);
                            redColor = ContextCompat.getColor(getActivity(), R.color.kim_ihsg_red);
                            neutralColor = ContextCompat.getColor(getActivity(), R.color.kim_view_yellow);
                        }
                        PieDataSet dataSet = new PieDataSet(yVals1, "Trade Value");
                        dataSet.setSliceSpace(0.0f);
                        // Each slice's colour compares its two parts. A foreign buy of 300 against
                        // a sell of 200 gives green, equal parts give yellow, and a buy below the
                        // sell gives red. The same holds for realized gain against commission.
                        int[] ichartColor = new int[]{
                                values[0] > values[1] ? greenColor : values[0] == values[1] ? neutralColor : redColor,
                                values[2] > values[3] ? greenColor : values[2] == values[3] ? neutralColor : redColor
                        };
                        dataSet.setColors(ichartColor);
                        // The labels Foreign and Domestic line up with the entry x indices 0 and
                        // 1.
                        ChartData<IPieDataSet> data = new PieData(new String[]{"Foreign", "Domestic"}, dataSet);
                        // onCreateView turned on percent values, so the formatter shows each
                        // slice's share. Slices of 500 and 1500 read 25% and 75%.
                        data.setValueFormatter(new PercentFormatter());
                        data.setValueTextSize(11f);
                        data.setValueTextColor(Color.WHITE);
                        pieChart.setData(data);
                        pieChart.invalidate();
                    }
                }
            });
        }
    }

    public void setPer(double value)
    {
        perStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, value));
    }

    /**
     * Hides all three tab indicators and then shows the one for tabId. An id that matches no case
     * leaves all three hidden, but the pie still animates.
     */
    public void selectTab(int tabId)
    {
        activeRgTab.setVisibility(View.GONE);
        activeNgTab.setVisibility(View.GONE);
        activeTnTab.setVisibility(View.GONE);
        switch (tabId)
        {
            case R.id.textView_tabRG:
                activeRgTab.setVisibility(View.VISIBLE);
                break;
            case R.id.textView_tabNG:
                activeNgTab.setVisibility(View.VISIBLE);
                break;
            case R.id.textView_tabTN:
                activeTnTab.setVisibility(View.VISIBLE);
                break;
        }
        if (pieChart != null)
        {
            // Replays a one-second y-axis animation of the pie on every tab change.
            pieChart.animateY(1000);
        }
    }

    public void setRoa(double value)
    {
        roaStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, value));
    }

    public void setRoe(double value)
    {
        roeStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, value));
    }

    public void setTotalAsset(double value)
    {
        totalAssetStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.SHORTEN_TWO_NUMBER_BEHIND, value));
    }

    public void setTotalEquity(double value)
    {
        totalEquityStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.SHORTEN_TWO_NUMBER_BEHIND, value));
    }

    /**
     * Does nothing until tabRects exists or when the index is past its end. The work is posted so
     * that it runs on the scroll view's UI thread.
     */
    private void scrollToTab(final int index)
    {
        if (tabRects != null && index < tabRects.length)
        {
            tabScrollView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Scrolls to the page's left and top edge. The chosen page's button turns
                    // orange and the other two turn blue, matching the colours the touch listener
                    // applies.
                    tabScrollView.smoothScrollTo(tabRects[index].left, tabRects[index].top);
                    chartTabButton.setBackgroundResource(index == 0 ? R.color.kim_orange : R.color.kim_blue);
                    noteTabButton.setBackgroundResource(index == 1 ? R.color.kim_orange : R.color.kim_blue);
                    activityTabButton.setBackgroundResource(index == 2 ? R.color.kim_orange : R.color.kim_blue);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Only the first call inflates and wires the views. Later calls skip straight to returning
        // the same rootView.
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.fragment_overview, container, false);
            lineChart = (LineChart) rootView.findViewById(R.id.lineChart_stockOverview);
            pieChart = (PieChart) rootView.findViewById(R.id.pieChart_Active);
            if(pieChart != null)
            {
                pieChart.setDescription("");
                // The pie shows percentage values around a transparent hole, cannot be rotated,
                // and keeps its legend to the left of the chart.
                pieChart.setUsePercentValues(true);
                pieChart.setDrawHoleEnabled(true);
                pieChart.setHoleColor(ContextCompat.getColor(getActivity(), R.color.transparent));
                pieChart.setRotationEnabled(false);
                pieChart.getLegend().setPosition(Legend.LegendPosition.LEFT_OF_CHART);
            }
            // The line chart has no grid and cannot be scaled. Its axes and labels are white, the
            // x labels sit at the bottom, and the right axis and legend are hidden.
            lineChart.setDrawGridBackground(false);
            lineChart.setDescription("");
            lineChart.setScaleEnabled(false);
            YAxis lineChartLeft = lineChart.getAxisLeft();
            lineChartLeft.setDrawGridLines(false);
            lineChartLeft.setDrawAxisLine(true);
            lineChartLeft.setTextColor(Color.WHITE);
            lineChartLeft.setAxisLineColor(Color.WHITE);
            XAxis lineChartXAxes = lineChart.getXAxis();
            lineChartXAxes.setDrawGridLines(false);
            lineChartXAxes.setDrawAxisLine(true);
            lineChartXAxes.setTextColor(Color.WHITE);
            lineChartXAxes.setAxisLineColor(Color.WHITE);
            lineChartXAxes.setPosition(XAxis.XAxisPosition.BOTTOM);
            YAxis lineChartRight = lineChart.getAxisRight();
            lineChartRight.setEnabled(false);
            lineChart.getLegend().setEnabled(false);
            // Sets the text shown until the chart gets data. It stays if priceHistory is empty.
            showEmptyMessage("Loading Data...");
            activeRgTab = rootView.findViewById(R.id.imageView_tabActiveRG);
            activeNgTab = rootView.findViewById(R.id.imageView_tabActiveNG);
            activeTnTab = rootView.findViewById(R.id.imageView_tabActiveTN);
            stockCodeText = (TextView) rootView.findViewById(R.id.textView_stockCode);
            stockNameText = (TextView) rootView.findViewById(R.id.textView_stockName);
            // The quote block and the fundamentals block reuse the same child ids, such as
            // status_1. Each lookup is therefore scoped to its own parent, so each holder binds to
            // the views in its own block.
            View stockDisplay4 = rootView.findViewById(R.id.view_stockDisplay);
            bestBidText = (TextView) stockDisplay4.findViewById(R.id.textView_bestBid);
            lastValueText = (TextView) stockDisplay4.findViewById(R.id.textView_lastValue);
            bestOfferText = (TextView) stockDisplay4.findViewById(R.id.textView_bestOffer);
            changeText = (TextView) stockDisplay4.findViewById(R.id.textView_change);
            changePercentText = (TextView) stockDisplay4.findViewById(R.id.textView_changePercent);
            stockBackgroundImage = (ImageView) stockDisplay4.findViewById(R.id.imageView_stockBackground);
            changeImage = (ImageView) stockDisplay4.findViewById(R.id.imageView_change);
            View statusView = stockDisplay4.findViewById(R.id.status_1);
            // Each StatusLabelHolder pairs the name TextView and value TextView of one status
            // view. setName writes the fixed label once.
            previousStatus = new StatusLabelHolder((TextView) statusView.findViewById(R.id.textView_statusName), (TextView) statusView.findViewById(R.id.textView_statusValue));
            previousStatus.setName("P: ");
            statusView = stockDisplay4.findViewById(R.id.status_2);
            openStatus = new StatusLabelHolder((TextView) statusView.findViewById(R.id.textView_statusName), (TextView) statusView.findViewById(R.id.textView_statusValue));
            openStatus.setName("O: ");
            statusView = stockDisplay4.findViewById(R.id.status_3);
            highStatus = new StatusLabelHolder((TextView) statusView.findViewById(R.id.textView_statusName), (TextView) statusView.findViewById(R.id.textView_statusValue));
            highStatus.setName("H: ");
            statusView = stockDisplay4.findViewById(R.id.status_4);
            lowStatus = new StatusLabelHolder((TextView) statusView.findViewById(R.id.textView_statusName), (TextView) statusView.findViewById(R.id.textView_statusValue));
            lowStatus.setName("L: ");
            View overViewDisplay = rootView.findViewById(R.id.view_overviewDisplay);
            statusView = overViewDisplay.findViewById(R.id.status_1);
            perStatus = new StatusLabelHolder((TextView) statusView.findViewById(R.id.textView_statusName), (TextView) statusView.findViewById(R.id.textView_statusValue));
            perStatus.setName("PER: ");
            statusView = overViewDisplay.findViewById(R.id.status_2);
            epsStatus = new StatusLabelHolder((TextView) statusView.findViewById(R.id.textView_statusName), (TextView) statusView.findViewById(R.id.textView_statusValue));
            epsStatus.setName("EPS: ");
            statusView = overViewDisplay.findViewById(R.id.status_3);
            marketCapStatus = new StatusLabelHolder((TextView) statusView.findViewById(R.id.textView_statusName), (TextView) statusView.findViewById(R.id.textView_statusValue));
            marketCapStatus.setName("M.Cap: ");
            statusView = overViewDisplay.findViewById(R.id.status_4);
            pbvStatus = new StatusLabelHolder((TextView) statusView.findViewById(R.id.textView_statusName), (TextView) statusView.findViewById(R.id.textView_statusValue));
            pbvStatus.setName("PBV: ");
            statusView = overViewDisplay.findViewById(R.id.status_5);
            npmStatus = new StatusLabelHolder((TextView) statusView.findViewById(R.id.textView_statusName), (TextView) statusView.findViewById(R.id.textView_statusValue));
            npmStatus.setName("NPM: ");
            statusView = overViewDisplay.findViewById(R.id.status_6);
            totalAssetStatus = new StatusLabelHolder((TextView) statusView.findViewById(R.id.textView_statusName), (TextView) statusView.findViewById(R.id.textView_statusValue));
            totalAssetStatus.setName("T.Ast: ");
            statusView = overViewDisplay.findViewById(R.id.status_7);
            roaStatus = new StatusLabelHolder((TextView) statusView.findViewById(R.id.textView_statusName), (TextView) statusView.findViewById(R.id.textView_statusValue));
            roaStatus.setName("ROA: ");
            statusView = overViewDisplay.findViewById(R.id.status_8);
            roeStatus = new StatusLabelHolder((TextView) statusView.findViewById(R.id.textView_statusName), (TextView) statusView.findViewById(R.id.textView_statusValue));
            roeStatus.setName("ROE: ");
            statusView = overViewDisplay.findViewById(R.id.status_9);
            totalEquityStatus = new StatusLabelHolder((TextView) statusView.findViewById(R.id.textView_statusName), (TextView) statusView.findViewById(R.id.textView_statusValue));
            totalEquityStatus.setName("T.Eqt: ");
            // The previous-price value is coloured yellow here once, and bindStockSummary never
            // changes that colour.
            previousStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
            // With no selection, the stock with code "PANS" in the RG category is used when
            // findStock returns one.
            if (StockData.selectedStock == null)
            {
                Position2 sampleSecurity = FormatUtil.findStock("PANS", FeedConfig.ReportCategory.RG);
                if (sampleSecurity != null) StockData.selectedStock = sampleSecurity;
            }
            if(StockData.selectedStock != null)
            {
                // Replaces the selection with the RG-category stock that has the same code. If
                // none is found, the old selection stays and nothing on screen is bound here.
                Position2 sampleSecurity =  FormatUtil.findStock(StockData.selectedStock.getSecurityCode(), FeedConfig.ReportCategory.RG);
                if (sampleSecurity != null)
                {
                    StockData.selectedStock = sampleSecurity;
                    // Marks the RG tab, writes the header and the price summary, and then shows
                    // loading placeholders in the fundamentals fields.
                    selectTab(R.id.textView_tabRG);
                    bindStockHeader();
                    bindStockSummary();
                    showLoadingState();
                    // The chart is filled only when priceHistory has entries. Otherwise the "Loading
                    // Data..." text set above remains.
                    if (!StockData.priceHistory.isEmpty())
                        loadPriceHistory();
                }
            }
            tabClickListener = new StockTabPresenter(this);
            rootView.findViewById(R.id.textView_tabRG).setOnClickListener(tabClickListener);
            rootView.findViewById(R.id.textView_tabNG).setOnClickListener(tabClickListener);
            rootView.findViewById(R.id.textView_tabTN).setOnClickListener(tabClickListener);
            tabScrollView = (HorizontalScrollView) rootView.findViewById(R.id.scroll_stockOverview);
            stockOverviewPanel = rootView.findViewById(R.id.panel_stockOverview);
            // The note list uses the same id as the middle page of the scroll panel, so it sits at
            // page index 1.
            noteListView = (ListView) rootView.findViewById(R.id.specialNote_stockOverview);
            if(noteListView != null)
            {
                // The adapter is backed by displayItems itself, so loadNotices changes the list
                // contents in place and then notifies the adapter.
                noteAdapter = new StockNoteAdapter(getActivity(), 0, displayItems);
                noteListView.setAdapter(noteAdapter);
            }
            // Page rects cannot be measured before layout. The listener waits for a nonzero
            // measured width, computes tabRects once, and then removes itself so that later layout
            // passes do not run it again.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    if(rootView.getMeasuredWidth() > 0)
                    {
                        updateStockName();
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
            // The page buttons and the touch snapping are wired only when the layout has the
            // scroll view.
            if(tabScrollView != null)
            {
                chartTabButton = (Button) rootView.findViewById(R.id.buttonChart_stockOverview);
                noteTabButton = (Button) rootView.findViewById(R.id.buttonNote_stockOverview);
                activityTabButton = (Button) rootView.findViewById(R.id.buttonActivity_stockOverview);
                if(chartTabButton != null)
                {
                    chartTabButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            scrollToTab(0);
                        }
                    });
                }
                if(noteTabButton != null)
                {
                    noteTabButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            scrollToTab(1);
                        }
                    });
                }
                if(activityTabButton != null)
                {
                    activityTabButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            scrollToTab(2);
                        }
                    });
                }
                // When the finger lifts, FormatUtil scrolls to the most visible page and that
                // page's button is highlighted. A negative index leaves the buttons as they were.
                // Returning false lets the scroll view still handle the touch itself.
                tabScrollView.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        if(event.getAction() == MotionEvent.ACTION_UP && tabRects != null)
                        {
                            int index = FormatUtil.scrollToMostVisibleHorizontal(tabScrollView, tabRects);
                            if(index >= 0)
                            {
                                chartTabButton.setBackgroundResource(index == 0 ? R.color.kim_orange : R.color.kim_blue);
                                noteTabButton.setBackgroundResource(index == 1 ? R.color.kim_orange : R.color.kim_blue);
                                activityTabButton.setBackgroundResource(index == 2 ? R.color.kim_orange : R.color.kim_blue);
                            }
                        }
                        return false;
                    }
                });
            }
        }
        return rootView;
    }

    /**
     * Sends two requests for stickerCode: one for the stock notes and one for its corporate
     * actions. Each handler parses the response and posts the list update to noteListView, so the
     * shared lists are only changed on the UI thread.
     */
    public void loadNotices(final String stickerCode)
    {
        String url = ApiUrls.getStockNoteUrl();
        // In Volley, method code 1 is POST. The JSON body comes from the getBody override below.
        StringRequest request =
                new StringRequest(1, url,
                        new Response.Listener<String>()
                        {
                            @Override
                            public void onResponse(final String response)
                            {
                                try
                                {
                                    Gson gson = new Gson();
                                    // Parsing runs in the Volley callback, and only the list
                                    // changes are posted. Any exception, including a parse
                                    // failure, is logged and leaves the list as it was.
                                    final StockIdentifier.StockResponse stockResponse = gson.fromJson(response, StockIdentifier.StockResponse.class);
                                    noteListView.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // noteItems is rebuilt from scratch each time. It
                                            // holds a Board row, a Sector heading, the sector, a
                                            // General heading, up to three flag rows, a Special
                                            // Note heading, and then one row per note.
                                            noteItems.clear();
                                            // The board name is the first true flag among main,
                                            // development and acceleration. When none is set it
                                            // shows "-".
                                            noteItems.add(new StockIdentifier("Board", stockResponse.data.mainBoard ? "Main" : stockResponse.data.devBoard ? "Development" :
                                                    stockResponse.data.aclBoard ? "Acceleration" : "-"));
                                            // Heading rows are anonymous StockIdentifier
                                            // subclasses with both constructor arguments null and
                                            // getNote overridden to return a fixed title.
                                            noteItems.add(new StockIdentifier(null, null) {
                                                @Override
                                                public String getNote()
                                                {
                                                    return "Sector";
                                                }
                                            });
                                            noteItems.add(new StockIdentifier(stockResponse.data.sector, null));
                                            noteItems.add(new StockIdentifier(null, null) {
                                                @Override
                                                public String getNote()
                                                {
                                                    return "General";
                                                }
                                            });
                                            if(stockResponse.data.preOp == true) noteItems.add(new StockIdentifier("Preopening", null));
                                            if(stockResponse.data.shortSell == true) noteItems.add(new StockIdentifier("Allow Shortsell", null));
                                            if(stockResponse.data.marginable == true) noteItems.add(new StockIdentifier("Allow Margin", null));
                                            noteItems.add(new StockIdentifier(null, null) {
                                                @Override
                                                public String getNote()
                                                {
                                                    return "Special Note";
                                                }
                                            });
                                            // A null notes list leaves the Special Note heading
                                            // with no rows under it.
                                            if(stockResponse.data.notes != null)
                                            {
                                                for(String note: stockResponse.data.notes)
                                                {
                                                    StockIdentifier item = new StockIdentifier(null, note);
                                                    noteItems.add(item);
                                                }
                                            }
                                            // Rebuilds the shown list as the fresh notes followed
                                            // by whatever corporate actions have already arrived,
                                            // then tells the adapter and the list to redraw.
                                            displayItems.clear();
                                            displayItems.addAll(noteItems);
                                            displayItems.addAll(corporateActionItems);
                                            noteAdapter.notifyDataSetChanged();
                                            noteListView.invalidateViews();
                                        }
                                    });
                                } catch (Exception e)
                                {
                                    Log.w("Notice", "Erro Json " + e.getMessage());
                                }
                            }
                        }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(final VolleyError error)
                    {
                    }
                }
                )
                {
                    @Override
                    public byte[] getBody()
                    {
                        // The body is built when the request is sent, from the user id, the stock
                        // id and the session token in StockData. getBytes with no charset uses the
                        // platform default.
                        JsonPayload jp = new JsonPayload();
                        jp.userId = StockData.userId;
                        jp.stockId = stickerCode;
                        jp.token = StockData.loginSession.getToken();
                        String jsonStr = jp.toJson();
                        return jsonStr.getBytes();
                    }

                    @Override
                    public String getBodyContentType()
                    {
                        return "application/json";
                    }
                };
        RequestManager.getInstance(getActivity()).addToRequestQueue(request);
        // In Volley, method code 0 is GET, and the stock code goes into the URL instead of a body.
        String corpActUrl = ApiUrls.getCorpActNewsUrl(stickerCode);
        StringRequest corpActRequest = new StringRequest(
                0, corpActUrl,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(final String response)
                    {
                        Gson gson=new Gson();
                        final CorporateAction[] corpActs;
                        try
                        {
                            // A parse failure is logged and the handler returns before touching
                            // the lists.
                            corpActs = gson.fromJson(response,CorporateAction[].class);
                        } catch (Exception e)
                        {
                            Log.w("Notice", "Erro Json " + e.getMessage());
                            return;
                        }
                        // Gson returns null for an empty body, so an empty response also leaves
                        // the lists as they were.
                        if (corpActs == null) return;
                        noteListView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                corporateActionItems.clear();
                                corporateActionItems.add(new StockIdentifier(null, null)
                                {
                                    @Override
                                    public String getNote()
                                    {
                                        return "Corporate Actions";
                                    }
                                });
                                ArrayList<CorporateAction> actList = new ArrayList<>();
                                for (CorporateAction act : corpActs)
                                {
                                    // resolveDates fills in each action's date, and actions left
                                    // without a date are dropped, so the comparators below never
                                    // see a null date.
                                    CorporateAction.resolveDates(act);
                                    if (act.getDate() != null) actList.add(act);
                                }
                                // newest first
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
                                    actList.sort(new Comparator<CorporateAction>()
                                    {
                                        @Override
                                        public int compare(CorporateAction lhs, CorporateAction rhs)
                                        {
                                            // Comparing rhs with lhs reverses the natural date
                                            // order. An action in May comes before one in March.
                                            return rhs.getDate().compareTo(lhs.getDate());
                                        }
                                    });
                                else
                                {
                                    CorporateAction[] actArr = actList.toArray(new CorporateAction[actList.size()]);
                                    Arrays.sort(actArr, new Comparator<CorporateAction>()
                                    {
                                        @Override
                                        public int compare(CorporateAction lhs, CorporateAction rhs)
                                        {
                                            return rhs.getDate().compareTo(lhs.getDate());
                                        }
                                    });
                                    actList.clear();
                                    actList.addAll(Arrays.asList(actArr));
                                }
                                // Each action becomes one row holding its action type and its date
                                // text, placed under the heading.
                                for (CorporateAction act : actList)
                                {
                                    corporateActionItems.add(new StockIdentifier(act.actionType, act.getDateText()));
                                }
                                // The same merge as in the notice handler: notes first, then
                                // corporate actions.
                                displayItems.clear();
                                displayItems.addAll(noteItems);
                                displayItems.addAll(corporateActionItems);
                                noteAdapter.notifyDataSetChanged();
                                noteListView.invalidateViews();
                            }
                        });
                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // A failed request is only logged. Both lists and the shown rows stay as
                        // they were.
                        Log.w("Notice", "Error " + error.getMessage());
                    }
                }
                )
        {
            @Override
            public String getBodyContentType()
            {
                // Only the content type is declared. There is no getBody override, so this GET
                // sends no body.
                return "application/json";
            }
        };
        RequestManager.getInstance(getActivity()).addToRequestQueue(corpActRequest);
    }

    /**
     * Passes the activity and the URL to ServiceRequests.setSingleStock with its flag set to true.
     */
    public void openLink(String linkUrl)
    {
        ServiceRequests.setSingleStock(getActivity(), linkUrl, true);
    }

    /**
     * The text appears only while the line chart has no data. Once data is set it is hidden.
     */
    public void showEmptyMessage(String message)
    {
        lineChart.setNoDataText(message);
    }

    /**
     * PBV and EPS use the same two-decimal format as PER, NPM, ROA and ROE.
     */
    public void setPbv(double value)
    {
        pbvStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, value));
    }

    public void setEps(double value)
    {
        epsStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, value));
    }

}
