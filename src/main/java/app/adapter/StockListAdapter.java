/*
 * Backs a sortable list of trade summaries, each drawn by an OrderBookRowView. The summaries and
 * filter codes are copied into the adapter's own lists, and getCount, getItem and getView read
 * that copy rather than the superclass's empty list. One comparator calls compareItems, which
 * reads the current sortField and sortType on every comparison, so setSortType, sortBy and
 * applySort change the order through that shared state. sortBy re-sorts and redraws the list,
 * while applySort only re-sorts.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.common.FeedConfig.ReportCategory;
import app.model.TradeSummary;
import id.co.belviria.postmaterial.view.OrderBookRowView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StockListAdapter extends ArrayAdapter<TradeSummary> {
    /**
     * Own copy of the summaries, reordered in place by every sort.
     */
    private List<TradeSummary> items;
    /**
     * Codes kept for callers. getFilterCodes hands out this same live list.
     */
    private List<String> filterCodes;
    /**
     * Category passed to every TradeSummary getter during comparison.
     */
    private ReportCategory sortType = ReportCategory.NONE;
    /**
     * Column to sort by. "Code" and the empty string match no case in compareItems, so they sort
     * by code alone.
     */
    private String sortField = "Code";
    /**
     * True after a plain sort, false after sortBy reversed one.
     */
    private boolean ascending = true;
    private Comparator<TradeSummary> comparator;

    public StockListAdapter(Context context, List<TradeSummary> summaries, List<String> filters,
                            ReportCategory type) {
        super(context, -1);

        sortType = type;

        items = new ArrayList<>();
        filterCodes = new ArrayList<>();
        items.addAll(summaries);
        filterCodes.addAll(filters);

        // Delegating to compareItems keeps the sort key out of the comparator, so later changes to
        // sortField or sortType apply to the next sort.
        comparator = new Comparator<TradeSummary>() {
            @Override
            public int compare(TradeSummary lhs, TradeSummary rhs) {
                return compareItems(lhs, rhs);
            }
        };
    }

    public ReportCategory getSortType() {
        return sortType;
    }

    public String getSortField() {
        return sortField;
    }

    // True when sorted by code ascending, or by any other field in reversed order
    public boolean isDefaultSort() {
        return sortField.equals("Code") == ascending;
    }

    public List<String> getFilterCodes() {
        return filterCodes;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TradeSummary summary = items.get(position);
        OrderBookRowView view;
        if (convertView == null) {
            view = new OrderBookRowView(getContext(), this);
        } else {
            view = (OrderBookRowView) convertView;
        }

        view.setItem(summary, position);

        return view;
    }

    /**
     * Changing the category clears the sort column, so the next sort falls back to code order. The
     * ascending flag and the current order of items stay as they are until a sort runs.
     */
    public void setSortType(ReportCategory type) {
        if (sortType != type) {
            sortType = type;
            sortField = "";
        }
    }

    @Override
    public TradeSummary getItem(int position) {
        return items.get(position);
    }

    public void setFilterCodes(List<String> filters) {
        filterCodes.clear();
        filterCodes.addAll(filters);

        notifyDataSetChanged();
    }

    /**
     * Choosing the column that is already sorted ascending reverses it, and any other choice sorts
     * afresh ascending. Three calls of sortBy("B.Val") give largest first, then smallest first,
     * then largest first again. Returns isDefaultSort for the new state.
     */
    public boolean sortBy(String type) {
        if (type.equals(sortField) && ascending) {
            Collections.sort(items, comparator);
            Collections.reverse(items);
            ascending = false;
        } else {
            sortField = type;
            Collections.sort(items, comparator);
            ascending = true;
        }

        notifyDataSetChanged();

        return isDefaultSort();
    }

    /**
     * Re-sorts with the current column and direction, for example after the data or sortType
     * changed. It does not call notifyDataSetChanged, so the caller must redraw the list.
     */
    public void applySort() {
        Collections.sort(items, comparator);
        if (!ascending) {
            Collections.reverse(items);
        }
    }

    /**
     * Every numeric column puts the larger value first, returning -1 when left is greater. Net
     * columns subtract and total columns add: an amount of 500 and a net amount of 200 give N.Val
     * 300 and T.Val 700. Ties, and columns with no matching case, fall back to a case-insensitive
     * code compare.
     */
    private int compareItems(TradeSummary left, TradeSummary right) {
        int result = 0;

        switch (sortField) {
            case "B.Val":
                if (left.getAmount(sortType) > right.getAmount(sortType)) {
                    result = -1;
                } else if (left.getAmount(sortType) < right.getAmount(sortType)) {
                    result = 1;
                } else {
                    result = 0;
                }
                break;
            case "B.Freq":
                if (left.getTransactions(sortType) > right.getTransactions(sortType)) {
                    result = -1;
                } else if (left.getTransactions(sortType) < right.getTransactions(sortType)) {
                    result = 1;
                } else {
                    result = 0;
                }
                break;
            case "B.Vol":
                if (left.getVolume(sortType) > right.getVolume(sortType)) {
                    result = -1;
                } else if (left.getVolume(sortType) < right.getVolume(sortType)) {
                    result = 1;
                } else {
                    result = 0;
                }
                break;
            case "S.Val":
                if (left.getNetAmount(sortType) > right.getNetAmount(sortType)) {
                    result = -1;
                } else if (left.getNetAmount(sortType) < right.getNetAmount(sortType)) {
                    result = 1;
                } else {
                    result = 0;
                }
                break;
            case "S.Freq":
                if (left.getLots(sortType) > right.getLots(sortType)) {
                    result = -1;
                } else if (left.getLots(sortType) < right.getLots(sortType)) {
                    result = 1;
                } else {
                    result = 0;
                }
                break;
            case "S.Vol":
                if (left.getFee(sortType) > right.getFee(sortType)) {
                    result = -1;
                } else if (left.getFee(sortType) < right.getFee(sortType)) {
                    result = 1;
                } else {
                    result = 0;
                }
                break;
            case "N.Val":
                if ((left.getAmount(sortType) - left.getNetAmount(sortType)) > (right.getAmount(sortType) - right.getNetAmount(sortType))) {
                    result = -1;
                } else if ((left.getAmount(sortType) - left.getNetAmount(sortType)) < (right.getAmount(sortType) - right.getNetAmount(sortType))) {
                    result = 1;
                } else {
                    result = 0;
                }
                break;
            case "N.Vol":
                if ((left.getVolume(sortType) - left.getFee(sortType)) > (right.getVolume(sortType) - right.getFee(sortType))) {
                    result = -1;
                } else if ((left.getVolume(sortType) - left.getFee(sortType)) < (right.getVolume(sortType) - right.getFee(sortType))) {
                    result = 1;
                } else {
                    result = 0;
                }
                break;
            case "T.Val":
                if ((left.getAmount(sortType) + left.getNetAmount(sortType)) > (right.getAmount(sortType) + right.getNetAmount(sortType))) {
                    result = -1;
                } else if ((left.getAmount(sortType) + left.getNetAmount(sortType)) < (right.getAmount(sortType) + right.getNetAmount(sortType))) {
                    result = 1;
                } else {
                    result = 0;
                }
                break;
            case "T.Vol":
                if ((left.getVolume(sortType) + left.getFee(sortType)) > (right.getVolume(sortType) + right.getFee(sortType))) {
                    result = -1;
                } else if ((left.getVolume(sortType) + left.getFee(sortType)) < (right.getVolume(sortType) + right.getFee(sortType))) {
                    result = 1;
                } else {
                    result = 0;
                }
                break;
        }

        if (result == 0) {
            result = left.getCode().compareToIgnoreCase(right.getCode());
        }

        return result;
    }
}
