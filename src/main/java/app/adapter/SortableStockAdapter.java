/*
 * Shows TradeActivity rows through BrokerSummaryRowView and sorts them by a named field, switching
 * direction when the same field is chosen again. The list given to the constructor is held by
 * reference and sorted in place, so the caller's list is reordered too. The filter list and the
 * showAll flag are stored and exposed through getters; setSelectedFilters replaces the filters and
 * redraws.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.model.TradeActivity;

import id.co.belviria.postmaterial.view.BrokerSummaryRowView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortableStockAdapter extends ArrayAdapter<TradeActivity> {

    private List<TradeActivity> items = new ArrayList<>();
    private String sortField = "Code";
    private Comparator<TradeActivity> c;
    private boolean ascending = true;

    private boolean showAll = false;

    private List<String> selectedFilters = new ArrayList<>();

    public SortableStockAdapter(Context context, int resource, List<TradeActivity> items, List<String> selectedFilters, boolean showAll) {
        // No objects are passed to ArrayAdapter; getCount and getItem read items instead.
        super(context, resource);
        this.selectedFilters.addAll(selectedFilters);
        this.items = items;
        this.showAll = showAll;

        // The comparator reads sortField on each compare, so a field change affects the next sort;
        // showAll here is the constructor argument.
        c = new Comparator<TradeActivity>() {
            @Override
            public int compare(TradeActivity lhs, TradeActivity rhs) {
                return TradeActivity.compareByKey(lhs, rhs, sortField, showAll);
            }
        };
    }

    /**
     * True for "Code" ascending and for any other field descending; sortBy returns the same test.
     */
    public boolean isDefaultOrder() {
        return sortField.equals("Code") == ascending;
    }

    public List<String> getSelectedFilters() {
        return selectedFilters;
    }

    public boolean isShowAll() {
        return showAll;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TradeActivity s = getItem(position);
        if (convertView == null) {
            convertView = new BrokerSummaryRowView(getContext(), this);
        }

        ((BrokerSummaryRowView) convertView).setQuote(s, position);

        return convertView;
    }

    public void setSelectedFilters(List<String> selectedFilters) {
        this.selectedFilters.clear();
        this.selectedFilters.addAll(selectedFilters);
        notifyDataSetChanged();
    }

    public String getSortField() {
        return sortField;
    }

    @Override
    public TradeActivity getItem(int position) {
        return items.get(position);
    }

    /**
     * Choosing the current field while ascending flips it to descending; anything else sets the
     * field and sorts ascending. Example: from the default, sortBy("Code") gives Code descending,
     * and calling it again gives Code ascending.
     */
    public boolean sortBy(String field) {
        if (field.equals(sortField) && ascending) {
            Collections.sort(items, c);
            Collections.reverse(items);
            ascending = false;

        } else {
            sortField = field;
            Collections.sort(items, c);
            ascending = true;
        }

        notifyDataSetChanged();

        return field.equals("Code") == ascending;
    }

    /**
     * Re-sorts after the list has changed, keeping the field and direction; it does not notify, so
     * the caller must redraw.
     */
    public void reapplySort() {
        Collections.sort(items, c);
        if (!ascending)
            Collections.reverse(items);

    }

}
