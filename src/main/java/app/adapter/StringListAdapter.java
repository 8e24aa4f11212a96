/*
 * Holds price levels in ArrayAdapter's own storage, together with its own copy of a label list;
 * setLabels replaces those labels and then notifies observers.
 */
package app.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import app.model.portfolio.PriceLevel;

import java.util.ArrayList;
import java.util.List;

public class StringListAdapter extends ArrayAdapter<PriceLevel> {
    private List<String> labels = new ArrayList<>();

    public StringListAdapter(Context context, List<PriceLevel> objects, List<String> labels) {
        super(context, -1, objects);
        // The elements are copied, so later changes to the caller's list do not reach this
        // adapter.
        this.labels.addAll(labels);
    }

    public void setLabels(List<String> labels) {
        this.labels.clear();
        this.labels.addAll(labels);
        notifyDataSetChanged();
    }

    public void applyLayout(LinearLayout layout) {
        throw null;
    }
}
