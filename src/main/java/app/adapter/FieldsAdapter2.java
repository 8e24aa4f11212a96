/*
 * Shows corporate action schedules as a code column plus up to seven columns whose contents follow
 * an ordered list of field labels. getView fills column i+1 with the text that getFieldText gives
 * for label i, and hides the columns past the end of the list. setFieldNames swaps the labels and
 * redraws. The adapter keeps its own copy of the labels, so later changes to the caller's list
 * have no effect.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.common.FeedConfig;
import app.common.FormatUtil;
import app.model.corporate.ActionSchedule;

import id.co.belviria.postmaterial.R;

import java.util.ArrayList;
import java.util.List;

public class FieldsAdapter2 extends ArrayAdapter<ActionSchedule> {

    /**
     * Ordered column labels; their position decides which column shows each field.
     */
    private List<String> fieldNames = new ArrayList<>();

    public FieldsAdapter2(Context context, List<ActionSchedule> objects, List<String> fieldNames) {
        super(context, -1, objects);

        // The labels are copied rather than referenced, so the caller's list can change freely.
        this.fieldNames.addAll(fieldNames);
    }

    /**
     * Replaces all labels and redraws, so visible rows pick up the new columns at once.
     */
    public void setFieldNames(List<String> fieldNames) {
        this.fieldNames.clear();
        this.fieldNames.addAll(fieldNames);

        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ActionSchedule stock = getItem(position);
        FieldsViewHolder h;
        View rootView;
        if (convertView == null) {
            h = new FieldsViewHolder();
            rootView = LayoutInflater.from(getContext()).inflate(
                    R.layout.adapter_fields, parent, false);

            // The order of these adds fixes the indexes: 0 is the code column and 1 to 7 are the
            // field columns that the loop below fills.
            h.textViews.add((TextView) rootView.findViewById(R.id.textView_stockCode));
            h.textViews.add((TextView) rootView.findViewById(R.id.textView_field1));
            h.textViews.add((TextView) rootView.findViewById(R.id.textView_field2));
            h.textViews.add((TextView) rootView.findViewById(R.id.textView_field3));
            h.textViews.add((TextView) rootView.findViewById(R.id.textView_field4));
            h.textViews.add((TextView) rootView.findViewById(R.id.textView_field5));
            h.textViews.add((TextView) rootView.findViewById(R.id.textView_field6));
            h.textViews.add((TextView) rootView.findViewById(R.id.textView_field7));

            rootView.setTag(h);
        } else {
            rootView = convertView;
            h = (FieldsViewHolder) rootView.getTag();
        }

        h.textViews.get(0).setText(stock.getCode());

        // Example: with three labels, columns 1 to 3 show fields 0 to 2 and columns 4 to 7 are
        // hidden; any label past the seventh is never shown.
        for (int i = 1; i < h.textViews.size(); i++) {
            int fieldIdx = i - 1;

            if (fieldIdx < fieldNames.size()) {
                // Made visible explicitly, because a recycled row may have had this column hidden
                // under a shorter label list.
                h.textViews.get(i).setVisibility(View.VISIBLE);
                h.textViews.get(i).setText(getFieldText(fieldNames.get(fieldIdx), stock));

            } else {
                h.textViews.get(i).setVisibility(View.GONE);
            }
        }

        return rootView;
    }

    /**
     * Matches the exact label text, case included. Dates are formatted as "dd MMM yyyy" and the
     * per-share figure with no decimals; an unknown label yields an empty string, so its column
     * stays visible but blank.
     */
    private String getFieldText(String fieldName, ActionSchedule stock) {
        if (fieldName.equals("Status"))
            return stock.getDescription();
        else if (fieldName.equals("Cum Date"))
            return FormatUtil.formatDate(stock.getCumDate(), "dd MMM yyyy");
        else if (fieldName.equals("Ex. Date"))
            return FormatUtil.formatDate(stock.getExDate(), "dd MMM yyyy");
        else if (fieldName.equals("Rec. Date"))
            return FormatUtil.formatDate(stock.getPaymentDate(), "dd MMM yyyy");
        else if (fieldName.equals("Dist. Date"))
            return FormatUtil.formatDate(stock.getRecordDate(), "dd MMM yyyy");
        else if (fieldName.equals("Pay Type"))
            return stock.getLabel();
        else if (fieldName.equals("Per Share"))
            return FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, stock.getStatus());
        else
            return "";
    }

    private class FieldsViewHolder {
        /**
         * Filled once per inflated row in a fixed order, then reused by index when the row is
         * recycled.
         */
        List<TextView> textViews = new ArrayList<>();
    }
}
