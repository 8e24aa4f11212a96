/*
 * Builds a table of financial figures in which each row is one metric label and each column is one
 * StockQuote. The constructor fills the adapter from a fixed label list, where empty strings act
 * as spacer rows. It also indexes StockData.metricsByCode by code. getView has two modes: with a
 * null quote list it shows a single left-aligned label cell, and otherwise it fills one cell per
 * quote through formatValue. filter rebuilds the rows from the same label list, keeping spacers
 * and only those labels matched by a Request chosen by the quote's suspended state.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import id.co.belviria.postmaterial.R;

import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.StockData;
import app.model.Request;
import app.model.StockQuote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CompanyFinanceAdapter extends ArrayAdapter<String> {

    /**
     * Master ordered label list; filter rebuilds the adapter's items only from this list, so a
     * label missing here can never appear as a row.
     */
    private ArrayList<String> labels = new ArrayList<>();
    /**
     * Keyed by getCode(), so the label-mode lookup in getView treats the row string as a code;
     * when two Requests share a code, the later one in iteration order wins.
     */
    private HashMap<String, Request> stockNoteByName = new HashMap<>();

    /**
     * A null list selects label-only mode. Otherwise each entry maps by index to one of the twenty
     * holder cells, so the list must hold at most twenty quotes.
     */
    private List<StockQuote> financials;

    /**
     * Field initializers run after the super constructor, so getContext() is already set here;
     * only the label-mode cell uses this font.
     */
    private Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/RobotoCondensed-Regular.ttf");

    /**
     * Cells are stored in tab1..tab20 order so that index i in the holder lines up with quote i in
     * financials.
     */
    private class FinanceHolder {
        List<TextView> textViews = new ArrayList<>();
    }

    public CompanyFinanceAdapter(Context c, List<StockQuote> financials) {
        // The resource id of -1 is never used because getView inflates its own layout; the rows
        // are added by loadLabels just below.
        super(c, -1);

        loadLabels();

        for (Request stockNote : StockData.metricsByCode.values()) {
            stockNoteByName.put(stockNote.getCode(), stockNote);
        }

        // The caller's list reference is kept, so later changes to that list show up on the next
        // redraw.
        this.financials = financials;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FinanceHolder holder;

        // The first use of a row inflates the layout and caches all twenty cells; a recycled row
        // reuses its holder from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_company_finance, parent, false);

            holder = new FinanceHolder();

            holder.textViews.add(((TextView)convertView.findViewById(R.id.textView_tab1)));
            holder.textViews.add(((TextView)convertView.findViewById(R.id.textView_tab2)));
            holder.textViews.add(((TextView)convertView.findViewById(R.id.textView_tab3)));
            holder.textViews.add(((TextView)convertView.findViewById(R.id.textView_tab4)));
            holder.textViews.add(((TextView)convertView.findViewById(R.id.textView_tab5)));
            holder.textViews.add(((TextView)convertView.findViewById(R.id.textView_tab6)));
            holder.textViews.add(((TextView)convertView.findViewById(R.id.textView_tab7)));
            holder.textViews.add(((TextView)convertView.findViewById(R.id.textView_tab8)));
            holder.textViews.add(((TextView)convertView.findViewById(R.id.textView_tab9)));
            holder.textViews.add(((TextView)convertView.findViewById(R.id.textView_tab10)));
            holder.textViews.add(((TextView)convertView.findViewById(R.id.textView_tab11)));
            holder.textViews.add(((TextView)convertView.findViewById(R.id.textView_tab12)));
            holder.textViews.add(((TextView)convertView.findViewById(R.id.textView_tab13)));
            holder.textViews.add(((TextView)convertView.findViewById(R.id.textView_tab14)));
            holder.textViews.add(((TextView)convertView.findViewById(R.id.textView_tab15)));
            holder.textViews.add(((TextView)convertView.findViewById(R.id.textView_tab16)));
            holder.textViews.add(((TextView)convertView.findViewById(R.id.textView_tab17)));
            holder.textViews.add(((TextView)convertView.findViewById(R.id.textView_tab18)));
            holder.textViews.add(((TextView)convertView.findViewById(R.id.textView_tab19)));
            holder.textViews.add(((TextView)convertView.findViewById(R.id.textView_tab20)));

            convertView.setTag(holder);
        } else {
            holder = (FinanceHolder)convertView.getTag();
        }

        // All cells are hidden before the first financials.size() are shown, so a recycled row
        // that once showed more columns keeps no stale cells.
        if (financials != null) {
            for (TextView tv : holder.textViews) {
                tv.setVisibility(View.GONE);
            }

            for (int i=0; i<financials.size(); i++) {
                holder.textViews.get(i).setVisibility(View.VISIBLE);
            }

            // Each cell i gets the row's label formatted from quote i; for example, a "Revenue"
            // row with two quotes shows getCostBasis() of each quote in cells 0 and 1.
            for (int i=0; i<financials.size(); i++) {
                holder.textViews.get(i).setText(formatValue(getItem(position), financials.get(i)));
            }
        } else {
            // In label mode only cell 0 is used. The typeface and left gravity are applied on
            // every bind rather than only at inflation.
            holder.textViews.get(0).setVisibility(View.VISIBLE);
            String name = getItem(position);
            // If the row text is a known code, its exchange string is shown; otherwise the raw
            // label text is shown.
            Request sn = stockNoteByName.get(name);
            if (sn != null) {
                holder.textViews.get(0).setText(sn.getExchange());
            } else {
                holder.textViews.get(0).setText(name);
            }
            holder.textViews.get(0).setTypeface(this.typeface);

            holder.textViews.get(0).setGravity(Gravity.LEFT);
        }

        return convertView;
    }

    /**
     * Maps the row's display name, not the raw label, to one StockQuote getter fixed by this
     * switch. Any name without a case returns a single space.
     */
    private String formatValue(String type, StockQuote financial) {
        String fval=" ";

        switch (StockData.getDisplayName(type)) {
            case "Total Asset":
                fval = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, financial.getQuantity());
                break;
            case "Total Liability":
                fval = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, financial.getPrice());
                break;
            case "Total Equity":
                fval = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, financial.getValue());
                break;
            case "Revenue":
                fval = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, financial.getCostBasis());
                break;
            case "Gross Profit":
                fval = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, financial.getMarketCap());
                break;
            case "Operating Profit":
                fval = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, financial.getVolume());
                break;
            case "Net Interest Income":
                fval = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, financial.getOpeningPrice());
                break;
            case "Pretax Income":
                fval = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, financial.getLowPrice());
                break;
            case "Income After Provision":
                fval = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, financial.getHighPrice());
                break;
            case "Net Profit":
                fval = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, financial.getBidPrice());
                break;
            case "Out Share":
                fval = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, financial.getDividendAmount());
                break;
            case "Market Cap":
                fval = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, financial.getEps());
                break;
            case "Book Value":
                fval = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, financial.getPriceToBook());
                break;
            case "Last Price":
                fval = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, financial.getTotalShares());
                break;
            // This case and the next three choose FOUR_NUMBER_BEHIND when getAveragePrice() is
            // positive and TWO_NUMBER_BEHIND when it is zero or negative.
            case "EPS":
                if(financial.getAveragePrice()>0)
                    fval = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.FOUR_NUMBER_BEHIND, financial.getDividendYield());
                else
                    fval = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, financial.getDividendYield());
                break;
            case "EPS(T12)":
                if(financial.getAveragePrice()>0)
                    fval = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.FOUR_NUMBER_BEHIND, financial.getPreviousPrice());
                else
                    fval = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, financial.getPreviousPrice());
                break;
            case "PBV":
                if(financial.getAveragePrice()>0)
                    fval = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.FOUR_NUMBER_BEHIND, financial.getReturnOnEquity());
                else
                    fval = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, financial.getReturnOnEquity());
                break;
            case "PER":
                if(financial.getAveragePrice()>0)
                    fval = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.FOUR_NUMBER_BEHIND, financial.getYield());
                else
                    fval = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, financial.getYield());
                break;
            case "DER":
                fval = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, financial.getNav());
                break;
            case "ROA":
                fval = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, financial.getHigh52Week());
                break;
            case "ROE":
                fval = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, financial.getLow52Week());
                break;
            case "OPM":
                fval = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, financial.getMargin());
                break;
            case "EBIT":
                fval = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, financial.getMarketCapacity());
                break;
            case "NPM":
                fval = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, financial.getBeta());
                break;
            case "GPM":
                fval = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, financial.getAvgVolume());
                break;
            case "Net Interest Margin":
                fval = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, financial.getDebt());
                break;
            // A positive lot size is prefixed with "M " before the formatted status; a lot size of
            // 3 gives "3M " plus that text, and a lot size of 0 gives the status alone.
            case "Quarter":
                String vol= FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NUMBER_ONLY, financial.getStatus());
                fval = (financial.getLotSize() > 0 ? (financial.getLotSize() + "M ") : "") + vol;
                break;
            default:
                break;
        }
        return fval;
    }

    /**
     * Clears only the local label list, not the adapter, so each call appends another full set of
     * rows to the adapter.
     */
    private void loadLabels() {
        labels.clear();
        labels.add("Total Asset");
        labels.add("Total Liability");
        labels.add("Total Equity");
        labels.add("");
        labels.add("Revenue");
        labels.add("Gross Profit");
        labels.add("Net Interest Income");
        labels.add("Income After Provision");
        labels.add("Pretax Income");
        labels.add("Operating Profit");
        labels.add("Net Profit");
        labels.add("");
        labels.add("Out Share");
        labels.add("Market Cap");
        labels.add("Book Value");
        labels.add("Last Price");
        labels.add("");
        labels.add("EPS");
        labels.add("EPS(T12)");
        labels.add("PBV");
        labels.add("PER");
        labels.add("DER");
        labels.add("ROA");
        labels.add("ROE");
        labels.add("OPM");
        labels.add("NPM");
        labels.add("GPM");
        labels.add("Net Interest Margin");

        // The adapter's items follow the label order, spacers included.
        addAll(labels);
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the rows for one quote, keeping the label order and every spacer row.
     */
    public void filter(StockQuote s) {
        // Suspended quotes admit Requests where isValid() is true; other quotes admit Requests
        // where isActive() is true. The keys are exchange strings.
        HashMap<String, Request> stockNotes = new HashMap<>();
        for (Request sn : StockData.metricsByCode.values()) {
            if (s.isSuspended()) {
                if (sn.isValid()) stockNotes.put(sn.getExchange(), sn);
            } else {
                if (sn.isActive()) stockNotes.put(sn.getExchange(), sn);
            }
        }

        // Clearing first and then re-adding in label order means filtering again with another
        // quote starts from the full label list, not from the previous result.
        clear();

        for (int i=0; i<labels.size(); i++) {
            String sn = labels.get(i);
            if (sn.isEmpty()) {
                add(sn);
            } else {
                // Labels are matched against getExchange() keys here, while the constructor's map
                // is keyed by getCode().
                Request stockNote = stockNotes.get(sn);
                if (stockNote != null) add(sn);
            }
        }
        notifyDataSetChanged();
    }
}
