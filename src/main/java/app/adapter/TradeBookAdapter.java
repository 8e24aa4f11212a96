/*
 * Shows price records from one of three lists chosen by the filter's security class: NG, TN, or
 * the default list for any other class or no filter. Each row shows the key as price, high as
 * volume and low as frequency, coloured against the filter's previous price. getCount and getView
 * choose the list by the same rule, so positions stay in range. The lists are held by reference
 * and are sorted by key only when notifyDataSetChanged runs, which setFilter triggers.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.common.FeedConfig.NumberSuffixMode;
import app.common.FeedConfig.ReportCategory;
import app.common.FormatUtil;
import app.model.Position2;
import app.model.PriceRecord;
import id.co.belviria.postmaterial.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TradeBookAdapter extends ArrayAdapter<PriceRecord> {


    private List<PriceRecord> defaultEntries;
    private List<PriceRecord> ngEntries;
    private List<PriceRecord> tnEntries;
    private Position2 filter;

    /**
     * Largest key first and equal keys compare as 0; Collections.sort is stable, so equal keys
     * keep their order. Example: keys 500, 510 and 495 become 510, 500, 495.
     */
    private Comparator<PriceRecord> byValue = new Comparator<PriceRecord>() {
        @Override
        public int compare(PriceRecord lhs, PriceRecord rhs) {
            if (lhs.getKey() > rhs.getKey()) {
                return -1;
            }

            if (lhs.getKey() < rhs.getKey()) {
                return 1;
            }
            return 0;
        }
    };

    public TradeBookAdapter(Context context, List<PriceRecord> defaultEntries, List<PriceRecord> ngEntries, List<PriceRecord> tnEntries, Position2 order) {
        // No objects go to the superclass, so these three lists are the only data source.
        super(context, -1);

        this.defaultEntries = defaultEntries;
        this.ngEntries = ngEntries;
        this.tnEntries = tnEntries;
        // Nothing is sorted here; the lists show in the caller's order until notifyDataSetChanged
        // runs.
        filter = order;
    }

    /**
     * notifyDataSetChanged sorts the list for the new filter before the redraw.
     */
    public void setFilter(Position2 filter) {
        this.filter = filter;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // With no filter this counts the default list. getView then draws the default list as
        // well, in yellow.
        if (filter != null) {
            switch (filter.getSecurityClass()) {
                case NG:
                    return ngEntries.size();
                case TN:
                    return tnEntries.size();
                default:
                    return defaultEntries.size();
            }
        }
        return defaultEntries.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PriceViewHolder holder;
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.adapter_trade_book, parent, false);
            holder = new PriceViewHolder();
            holder.priceText = (TextView) v.findViewById(R.id.textView_price);
            holder.volumeText = (TextView) v.findViewById(R.id.textView_volume);
            holder.frequencyText = (TextView) v.findViewById(R.id.textView_frequency);
            v.setTag(holder);
        } else {
            holder = (PriceViewHolder) v.getTag();
        }
        PriceRecord entry;
        // The same choice as getCount, so the list read here matches the count reported.
        if (filter != null && filter.getSecurityClass() == ReportCategory.NG) {
            entry = ngEntries.get(position);
        } else if (filter != null && filter.getSecurityClass() == ReportCategory.TN) {
            entry = tnEntries.get(position);
        } else {
            entry = defaultEntries.get(position);
        }


        // The price keeps its digits, while volume and frequency use the shortened form.
        holder.priceText.setText(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, entry.getKey()));
        holder.volumeText.setText(FormatUtil.formatValue(NumberSuffixMode.SHORTEN_PLAIN, entry.getHigh()));
        holder.frequencyText.setText(FormatUtil.formatValue(NumberSuffixMode.SHORTEN_PLAIN, entry.getLow()));

        // Yellow when the key equals the filter's previous close, red when the key is lower, green
        // when it is higher. Example: previous close 500 and key 495 give red.
        int textColor = ContextCompat.getColor(getContext(), R.color.kim_view_yellow);

        // With no filter neither branch runs, so the text stays yellow.
        if (filter != null && filter.getPrevPrice() > entry.getKey()) {
            textColor = ContextCompat.getColor(getContext(), R.color.ihsg_red_font);
        } else if (filter != null && filter.getPrevPrice() < entry.getKey()) {
            textColor = ContextCompat.getColor(getContext(), R.color.kim_ihsg_green);
        }

        holder.priceText.setTextColor(textColor);
        holder.volumeText.setTextColor(textColor);
        holder.frequencyText.setTextColor(textColor);

        return v;
    }

    @Override
    public void notifyDataSetChanged() {
        // Sorts only the list the current filter shows; with no filter nothing is sorted.
        if (filter != null) {
            if (filter.getSecurityClass() == ReportCategory.NG) {
                Collections.sort(ngEntries, byValue);
            } else if (filter.getSecurityClass() == ReportCategory.TN) {
                Collections.sort(tnEntries, byValue);
            } else {
                Collections.sort(defaultEntries, byValue);
            }
        }
        // Called after sorting, so the redraw sees the new order.
        super.notifyDataSetChanged();
    }

    private class PriceViewHolder {
        TextView priceText;
        TextView volumeText;
        TextView frequencyText;
    }
}
