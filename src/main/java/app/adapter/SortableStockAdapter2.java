/*
 * Shows a sortable list of PriceBar quotes, each drawn by a StockSummaryView that is handed this
 * adapter and the current column codes. The adapter keeps its own copies of the quotes and codes,
 * so getCount, getItem and getView read items rather than the superclass list. sortBy sets the
 * column and direction, compareItems orders by the getter for that column with the symbol as
 * tie-break, and reapplySort restores the current order after the data changes.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.model.PriceBar;
import id.co.belviria.postmaterial.view.StockSummaryView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortableStockAdapter2 extends ArrayAdapter<PriceBar> {

    private List<PriceBar> items = new ArrayList<>();
    private List<String> codes = new ArrayList<>();

    /**
     * "Code" matches no case in compareItems, so the first sort falls through to symbol order.
     */
    private String sortColumn = "Code";
    private boolean ascending = true;
    private Comparator<PriceBar> comparator;

    public SortableStockAdapter2(Context context, List<PriceBar> items, List<String> codes) {
        super(context, -1);
        this.items.addAll(items);
        this.codes.addAll(codes);
        // Delegates at compare time, so one comparator follows whatever sortColumn holds when a
        // sort runs.
        comparator = new Comparator<PriceBar>() {
            @Override
            public int compare(PriceBar lhs, PriceBar rhs) {
                return SortableStockAdapter2.this.compareItems(lhs, rhs);
            }
        };
        reapplySort();
    }


    public String getSortColumn() {
        return sortColumn;
    }

    public boolean isSortedByCode() {
        // True when the sort column is "Code" and ascending, or another column and not ascending.
        // Example: column "Last" with ascending false gives false == false, so true.
        return (sortColumn.equals("Code") == ascending);
    }

    public List<String> getCodes() {
        // Returns the adapter's own list, so edits made through it change the columns without a
        // redraw.
        return codes;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PriceBar item = items.get(position);
        View v = convertView;
        if (v == null) {
            // Rows are StockSummaryView instances; setQuote runs for new and reused views alike,
            // so each shows the quote at its position.
            v = new StockSummaryView(getContext(), this);
        }
        ((StockSummaryView) v).setQuote(item, position);
        return v;
    }

    public boolean sortBy(String field) {
        // Same column twice in a row reverses the order; any other call starts that column in
        // comparator order. Example: "Vol" three times gives comparator order, then reversed, then
        // comparator order again, because the third call finds ascending false and takes the else
        // branch.
        if (field.equals(sortColumn) && ascending) {
            // Sorts before reversing because values may have changed since the last sort, so
            // reversing alone could keep a stale order.
            Collections.sort(items, comparator);
            Collections.reverse(items);
            ascending = false;
        } else {
            sortColumn = field;
            Collections.sort(items, comparator);
            ascending = true;
        }
        notifyDataSetChanged();

        // true when sorted by code in the first order, or by another column in reverse order
        return (field.equals("Code") == ascending);
    }

    @Override
    public PriceBar getItem(int position) {
        return items.get(position);
    }

    public void setCodes(List<String> codes) {
        this.codes.clear();
        this.codes.addAll(codes);

        notifyDataSetChanged();
    }

    /**
     * Only reorders items; callers must notify the adapter themselves for the rows to redraw.
     */
    public void reapplySort() {
        Collections.sort(items, comparator);
        if (!ascending) {
            Collections.reverse(items);
        }
    }

    /**
     * Each case returns -1 when the first quote's value is larger, so "ascending" puts larger
     * values first. Each case reads the getter shown, for example "Open" compares getHigh and
     * "Freq" compares getValue. Equal values and unknown columns fall through to the symbol.
     */
    private int compareItems(PriceBar thisVal, PriceBar anotherVal) {
        switch(sortColumn) {
            case "Last":
                // Sort by price
                final double thisValue = (thisVal.getLow() == 0D) ? thisVal.getOpen() : thisVal.getLow();
                final double anotherValue = (anotherVal.getLow() == 0D) ? anotherVal.getOpen() : anotherVal.getLow();
                if (thisValue > anotherValue) {
                    return -1;
                }

                if (thisValue < anotherValue) {
                    return 1;
                }
                break;
            case "Prev":
                // Sort by previous closing
                if (thisVal.getOpen() > anotherVal.getOpen()) {
                    return -1;
                }

                if (thisVal.getOpen() < anotherVal.getOpen()) {
                    return 1;
                }
                break;
            case "Chg":
                // Sort by Change
                final double thisChange = (thisVal.getLow() != 0D) ? thisVal.getLow() - thisVal.getOpen() : 0D;
                final double anotherChange = (anotherVal.getLow() != 0D) ? anotherVal.getLow() - anotherVal.getOpen() : 0D;
                if (thisChange > anotherChange) {
                    return -1;
                }

                if (thisChange < anotherChange) {
                    return 1;
                }
                break;
            case "Chg (%)":
                // A fraction, not multiplied by 100. Example: low 110 and open 100 give 0.1; a low
                // of 0 gives 0.
                final double thisPctChange = (thisVal.getLow() != 0D) ? (thisVal.getLow() - thisVal.getOpen()) / thisVal.getOpen() : 0D;
                final double anotherPctChange = (anotherVal.getLow() != 0D) ? (anotherVal.getLow() - anotherVal.getOpen()) / anotherVal.getOpen() : 0D;
                if (thisPctChange > anotherPctChange) {
                    return -1;
                }

                if (thisPctChange < anotherPctChange) {
                    return 1;
                }
                break;
            case "Open":
                // Sort by Open
                if (thisVal.getHigh() > anotherVal.getHigh()) {
                    return -1;
                }

                if (thisVal.getHigh() < anotherVal.getHigh()) {
                    return 1;
                }
                break;
            case "High":
                // Sort by High
                if (thisVal.getClose() > anotherVal.getClose()) {
                    return -1;
                }

                if (thisVal.getClose() < anotherVal.getClose()) {
                    return 1;
                }
                break;
            case "Low":
                // Sort by Low
                if (thisVal.getVolume() > anotherVal.getVolume()) {
                    return -1;
                }

                if (thisVal.getVolume() < anotherVal.getVolume()) {
                    return 1;
                }
                break;
            case "Vol":
                // Sort by Volume
                if (thisVal.getChange() > anotherVal.getChange()) {
                    return -1;
                }

                if (thisVal.getChange() < anotherVal.getChange()) {
                    return 1;
                }
                break;
            case "Val":
                // Sort by Value
                if (thisVal.getRatio() > anotherVal.getRatio()) {
                    return -1;
                }

                if (thisVal.getRatio() < anotherVal.getRatio()) {
                    return 1;
                }
                break;
            case "Freq":
                // Sort by Frequency
                if (thisVal.getValue() > anotherVal.getValue()) {
                    return -1;
                }

                if (thisVal.getValue() < anotherVal.getValue()) {
                    return 1;
                }
                break;
        }

        // Case-insensitive symbol order, A before Z, breaks every tie.
        return thisVal.getSymbol().compareToIgnoreCase(anotherVal.getSymbol());
    }
}
