/*
 * Renders corporate events as table rows: the first cell shows the event's label, and up to seven
 * more cells show fields chosen by name from a list of labels. The labels are copied into the
 * adapter's own list at construction and replaced by setLabels, which also redraws the list.
 * getView walks that list in order and asks formatField to turn each name into text for the row's
 * event.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.common.FormatUtil;
import app.model.corporate.CorporateEvent;
import id.co.belviria.postmaterial.R;

import java.util.ArrayList;
import java.util.List;

public class FieldsAdapter extends ArrayAdapter<CorporateEvent> {
    /**
     * Column names in display order. Cell i, counting from 1, shows labels[i - 1].
     */
    private List<String> labels;

    public FieldsAdapter(Context context, int resource, List<CorporateEvent> objects, List<String> shownFields) {
        super(context, resource, objects);

        labels = new ArrayList<>();
        labels.addAll(shownFields);
    }

    public void setLabels(List<String> shownFields) {
        labels.clear();
        labels.addAll(shownFields);

        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        FieldsViewHolder holder;
        CorporateEvent event = getItem(position);

        if (convertView == null) {
            holder = new FieldsViewHolder();

            // The layout must hold these eight text views. Their order here fixes the column
            // order, with index 0 kept for the event label.
            view = LayoutInflater.from(getContext()).inflate(R.layout.adapter_fields, parent, false);
            holder.valueViews.add((TextView) view.findViewById(R.id.textView_stockCode));
            holder.valueViews.add((TextView) view.findViewById(R.id.textView_field1));
            holder.valueViews.add((TextView) view.findViewById(R.id.textView_field2));
            holder.valueViews.add((TextView) view.findViewById(R.id.textView_field3));
            holder.valueViews.add((TextView) view.findViewById(R.id.textView_field4));
            holder.valueViews.add((TextView) view.findViewById(R.id.textView_field5));
            holder.valueViews.add((TextView) view.findViewById(R.id.textView_field6));
            holder.valueViews.add((TextView) view.findViewById(R.id.textView_field7));

            view.setTag(holder);
        } else {
            holder = (FieldsViewHolder) convertView.getTag();
        }

        if (event != null) {
            holder.valueViews.get(0).setText(event.getLabel());

            // Cells past the label count are hidden. Shown cells are set visible again because a
            // reused row may still have hidden cells. With three labels, cells 1 to 3 show fields
            // and cells 4 to 7 are GONE. Labels past the seventh are never shown.
            for (int i = 1; i < holder.valueViews.size(); i++) {
                if (i - 1 < labels.size()) {
                    holder.valueViews.get(i).setVisibility(View.VISIBLE);
                    holder.valueViews.get(i).setText(formatField(labels.get(i - 1), event));
                } else {
                    holder.valueViews.get(i).setVisibility(View.GONE);
                }
            }
        }

        return  view;
    }

    /**
     * Matches the column name exactly and case-sensitively, and a name that is not listed gives an
     * empty cell. Each date column uses "dd MMM yyyy". The ratio joins its two parts, so a ratio
     * from 1 to 2 gives "1 : 2".
     */
    private String formatField(String fieldLabel, CorporateEvent event) {
        String result = "";

        switch (fieldLabel) {
            case "Ratio":
                result = event.getRatioFrom() + " : " + event.getRatioTo();
                break;
            case "Cum Date":
                result = FormatUtil.formatDate(event.getStartDate(), "dd MMM yyyy");
                break;
            case "Ex. Date":
                result = FormatUtil.formatDate(event.getCumDate(), "dd MMM yyyy");
                break;
            case "Rec. Date":
                result = FormatUtil.formatDate(event.getExDate(), "dd MMM yyyy");
                break;
            case "Dist. Date":
                result = FormatUtil.formatDate(event.getPaymentDate(), "dd MMM yyyy");
                break;
        }

        return result;
    }

    /**
     * One list of cells per row, filled in getView in the order the columns appear.
     */
    private class FieldsViewHolder {
        List<TextView> valueViews;

        FieldsViewHolder() {
            valueViews = new ArrayList<>();
        }
    }
}
