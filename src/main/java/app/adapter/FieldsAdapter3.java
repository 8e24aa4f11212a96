/*
 * Shows each PaymentSchedule as one row: its label in the first text view, then up to seven field
 * columns chosen by the codes list. getView inflates a row or reuses one, fills column n from
 * codes entry n-1 through formatField, and hides each column that has no code. setCodes swaps the
 * column list and redraws the rows on screen.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.common.FeedConfig.NumberSuffixMode;
import app.common.FormatUtil;
import app.model.corporate.PaymentSchedule;
import id.co.belviria.postmaterial.R;

import java.util.ArrayList;
import java.util.List;

public class FieldsAdapter3 extends ArrayAdapter<PaymentSchedule> {

    /**
     * Column headers in display order; addAll copies the caller's entries into this list, so later
     * edits to the caller's list do not change the columns.
     */
    private List<String> codes = new ArrayList<>();

    public FieldsAdapter3(Context context, List<PaymentSchedule> items, List<String> codes) {
        // The -1 resource is not used when rows are drawn, because getView inflates adapter_fields
        // itself.
        super(context, -1, items);
        this.codes.addAll(codes);
    }

    public void setCodes(List<String> codes) {
        this.codes.clear();
        this.codes.addAll(codes);

        // Redraws the rows so that column text and visibility follow the new codes.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PaymentSchedule item = getItem(position);
        FieldsViewHolder holder;
        View view = convertView;
        if (convertView == null) {
            // The holder keeps the eight text views in layout order: index 0 is the label and
            // indexes 1 to 7 are the field columns that getView walks by index.
            holder = new FieldsViewHolder();
            view = LayoutInflater.from(getContext()).inflate(R.layout.adapter_fields, parent, false);
            holder.textViews.add((TextView) view.findViewById(R.id.textView_stockCode));
            holder.textViews.add((TextView) view.findViewById(R.id.textView_field1));
            holder.textViews.add((TextView) view.findViewById(R.id.textView_field2));
            holder.textViews.add((TextView) view.findViewById(R.id.textView_field3));
            holder.textViews.add((TextView) view.findViewById(R.id.textView_field4));
            holder.textViews.add((TextView) view.findViewById(R.id.textView_field5));
            holder.textViews.add((TextView) view.findViewById(R.id.textView_field6));
            holder.textViews.add((TextView) view.findViewById(R.id.textView_field7));
            view.setTag(holder);
        } else {
            // Recycle existing view
            holder = (FieldsViewHolder) convertView.getTag();
        }
        if (item != null) {
            holder.textViews.get(0).setText(item.getLabel());
            // Example: codes ["Ex. Price", "Ex. End"] fill index 1 with the count and index 2 with
            // the payment date, and indexes 3 to 7 are hidden. Codes after the seventh are never
            // shown.
            for(int idx = 1; idx < holder.textViews.size(); idx++) {
                if (idx-1 < codes.size()) {
                    // Set back to VISIBLE because a reused row may have hidden this column for an
                    // earlier code list.
                    holder.textViews.get(idx).setVisibility(View.VISIBLE);
                    holder.textViews.get(idx).setText(formatField(codes.get(idx-1), item));
                } else {
                    holder.textViews.get(idx).setVisibility(View.GONE);
                }
            }
        }
        return view;
    }

    /**
     * Maps a column header to one getter of the schedule, formatting dates as "dd MMM yyyy" and
     * the count as a number. Any other header returns an empty string, so that column shows blank.
     */
    private String formatField(String label, PaymentSchedule schedule) {
        switch(label) {
            case "Ex. Price": return FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, schedule.getCount());
            case "Ex. Start": return FormatUtil.formatDate(schedule.getExDate(), "dd MMM yyyy");
            case "Ex. End": return FormatUtil.formatDate(schedule.getPaymentDate(), "dd MMM yyyy");
            case "Trade Start": return FormatUtil.formatDate(schedule.getRecordDate(), "dd MMM yyyy");
            case "Trade End": return FormatUtil.formatDate(schedule.getCumDate(), "dd MMM yyyy");
        }
        return "";
    }


    private class FieldsViewHolder {
        List<TextView> textViews = new ArrayList<>();
    }
}
