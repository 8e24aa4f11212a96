/*
 * Renders each ActionRecord as one row of eight text views: the first shows the action label and
 * the other seven show fields picked by the header list, one header per slot in order. The adapter
 * keeps its own copy of the headers. setHeaders replaces that copy and asks the list to redraw,
 * and getView then shows or hides slots to match the header count. formatField turns a header name
 * into the matching formatted field of the record.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import id.co.belviria.postmaterial.R;

import app.common.FeedConfig;
import app.common.FormatUtil;
import app.model.corporate.ActionRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter {@link FieldsAdapter4} akan menampilkan data event berdasarkan header {@link #headers}
 *
 */
public class FieldsAdapter4 extends ArrayAdapter<ActionRecord> {

    /**
     * List parameter untuk di tampilkan
     */
    private List<String> headers;

    public FieldsAdapter4(Context context, int resource, List<ActionRecord> objects, List<String> headers) {
        super(context, resource, objects);
        // Copying into a private list keeps later changes to the caller's list from altering the
        // columns, and lets setHeaders clear only this copy.
        this.headers = new ArrayList<>();
        this.headers.addAll(headers);
    }

    /**
     * Masukkan satu atau lebih parameter {@link #headers} di setiap {@link ActionRecord}
     * @param headers Rincian informasi data event
     */
    public void setHeaders(List<String> headers) {
        this.headers.clear();
        this.headers.addAll(headers);

        // Redraws the visible rows so each one rebuilds its slots from the new header list.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ActionRecord action = getItem(position);
        FieldsAdapter4.FieldsHolder holder;

        // The order of the add calls fixes the slot indexes: 0 is the code view and 1 to 7 are
        // field1 to field7, matched to headers 0 to 6.
        if (convertView == null) {
            holder = new FieldsAdapter4.FieldsHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_fields, parent, false);
            holder.fieldViews.add((TextView) convertView.findViewById(R.id.textView_stockCode));
            holder.fieldViews.add((TextView) convertView.findViewById(R.id.textView_field1));
            holder.fieldViews.add((TextView) convertView.findViewById(R.id.textView_field2));
            holder.fieldViews.add((TextView) convertView.findViewById(R.id.textView_field3));
            holder.fieldViews.add((TextView) convertView.findViewById(R.id.textView_field4));
            holder.fieldViews.add((TextView) convertView.findViewById(R.id.textView_field5));
            holder.fieldViews.add((TextView) convertView.findViewById(R.id.textView_field6));
            holder.fieldViews.add((TextView) convertView.findViewById(R.id.textView_field7));

            convertView.setTag(holder);
        } else {
            holder = (FieldsAdapter4.FieldsHolder) convertView.getTag();
        }

        // With a null item the row keeps whatever text a recycled view last held.
        if (action != null) {
            holder.fieldViews.get(0).setText(action.getActionLabel());

            // Slot i shows header i - 1. With three headers, slots 1 to 3 show headers 0 to 2 and
            // slots 4 to 7 are hidden; headers past the seventh are never shown.
            for (int i = 1; i < holder.fieldViews.size(); i++) {
                if ((i - 1) < headers.size()) {
                    // Visibility is set in both branches because a recycled row may carry slots
                    // hidden under an earlier, shorter header list.
                    holder.fieldViews.get(i).setVisibility(View.VISIBLE);
                    holder.fieldViews.get(i).setText(formatField(headers.get(i - 1), action));
                } else {
                    holder.fieldViews.get(i).setVisibility(View.GONE);
                }
            }
        }

        return convertView;
    }

    /**
     * Format nilai entry dalam {@link #headers}
     * @param header Nama entry data
     * @param action {@link ActionRecord}
     * @return Nilai data
     */
    private String formatField(String header, ActionRecord action) {
        // Matching is by exact, case-sensitive name; a null header makes the String switch throw
        // NullPointerException.
        switch (header) {
            case "Ratio":
                return action.getRatioFrom() + " : " + action.getRatioTo();
            case "Ex. Date":
                return FormatUtil.formatDate(action.getExDate(), "dd MMM yyyy");
            case "Cum Date":
                return FormatUtil.formatDate(action.getCumDate(), "dd MMM yyyy");
            case "Ex. Price":
                return FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, action.getRoundNumber());
            case "Rec. Date":
                return FormatUtil.formatDate(action.getRecordingDate(), "dd MMM yyyy");
            case "Trade Start":
                return FormatUtil.formatDate(action.getDistributeDate(), "dd MMM yyyy");
            case "Trade End":
                return FormatUtil.formatDate(action.getAllotDate(), "dd MMM yyyy");
            // An unknown header leaves its slot visible but blank.
            default:
                return "";
        }
    }

    private class FieldsHolder {

        List<TextView> fieldViews = new ArrayList<>();
    }
}
