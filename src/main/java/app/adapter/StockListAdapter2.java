/*
 * Keeps its own copy of Position2 quotes, apart from ArrayAdapter's internal list, and getCount
 * and getItem are overridden to read that copy. sortBy picks the key and direction and redraws,
 * reapplySort re-sorts the current contents in the same direction, and replaceItems swaps the
 * contents and clears the key so a later sort falls back to code order. Every row is a
 * QuoteRowView2 built with the adapter itself, so the row has access to state such as
 * getSelectedCodes. Numeric keys put larger values first, and ties and unknown keys fall back to
 * case-insensitive code order.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.model.Position2;
import id.co.belviria.postmaterial.view.QuoteRowView2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StockListAdapter2 extends ArrayAdapter<Position2> {

    /**
     * Active column name. Any value not matched in compareQuotes, including "Code" and "", sorts
     * by code alone.
     */
    private String sortKey = "Code";
    /**
     * True after a sort in comparator order and false after a reversal; for numeric keys
     * comparator order puts the largest value first.
     */
    private boolean ascending = true;
    private List<Position2> items;
    private List<String> selectedCodes;
    /**
     * While set, notifyDataSetChanged does nothing.
     */
    private boolean suppressNotify = false;

    private Comparator<Position2> comparator = new Comparator<Position2>() {
        @Override
        public int compare(Position2 o1, Position2 o2) {
            return compareQuotes(o1, o2);
        }
    };

    public StockListAdapter2(Context context, List<Position2> items, List<String> selectedCodes) {
        // No objects go to ArrayAdapter. Both lists are copied, so later changes to the caller's
        // lists do not reach the adapter.
        super(context, -1);
        this.selectedCodes = new ArrayList<>();
        this.selectedCodes.addAll(selectedCodes);
        this.items = new ArrayList<>();
        this.items.addAll(items);
    }

    public void setSelectedCodes(List<String> codes) {
        selectedCodes.clear();
        selectedCodes.addAll(codes);
        notifyDataSetChanged();
    }

    /**
     * Same rule as sortBy's return value: true when codes run A to Z, or when a numeric key shows
     * its smallest values first after a reversal.
     */
    public boolean isSortedByCodeAscending() {
        return sortKey.equals("Code") == ascending;
    }

    public List<String> getSelectedCodes() {
        // Returns the adapter's own list, so changes made through it take effect without a redraw.
        return selectedCodes;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Position2 item = items.get(position);
        if (convertView == null) {
            // A recycled row is reused as a QuoteRowView2 and only given the new quote and its
            // position.
            convertView = new QuoteRowView2(getContext(), this);
        }
        ((QuoteRowView2) convertView).setQuote(item, position);
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        if (!suppressNotify)
            super.notifyDataSetChanged();
    }

    public void replaceItems(List<Position2> newItems) {
        // Neither this method nor reapplySort redraws the list, so the caller must notify or call
        // sortBy afterwards. The ascending flag is kept.
        suppressNotify = true;
        items.clear();
        items.addAll(newItems);
        suppressNotify = false;
        // An empty key matches no case in compareQuotes, so a later reapplySort orders by code.
        sortKey = "";
    }

    @Override
    public Position2 getItem(int position) {
        return items.get(position);
    }

    /**
     * @return sort key currently active
     */
    public String getSortKey() {
        return sortKey;
    }

    /**
     * Change sorting of list; selecting the active key again while ascending reverses the order
     *
     * @param sortKey new sorting
     * @return true if the key is "Code" and the order ascending, or another key and the order descending
     */
    public boolean sortBy(String sortKey) {
        // Choosing the active key again while ascending sorts again before reversing, so changed
        // data is re-sorted as well; any other call sorts in comparator order. For example, "Vol"
        // chosen twice shows the largest first, then the smallest first, and a third call shows
        // the largest first again.
        if (sortKey.equals(this.sortKey) && ascending) {
            Collections.sort(items, comparator);
            Collections.reverse(items);
            ascending = false;
        } else {
            this.sortKey = sortKey;
            Collections.sort(items, comparator);
            ascending = true;
        }
        notifyDataSetChanged();

        // Here sortKey is the parameter, which equals the field in both branches.
        return sortKey.equals("Code") == ascending;
    }

    /**
     * Keep ascending/descending order and sort again
     */
    public void reapplySort() {
        // Collections.sort is stable, so the reversal also flips the code order among equal
        // values.
        Collections.sort(items, comparator);
        if (!ascending) Collections.reverse(items);
    }

    private int compareQuotes(Position2 o1, Position2 o2) {
        // Each numeric case returns -1 when o1's value is larger, which puts larger values first,
        // and on a tie breaks out to the code comparison below.
        switch (sortKey) {
            case "Chg":
                double c1, c2;
                // A zero getLastPrice counts as no change. For example, 110 and 100 give 10.
                c1 = o1.getLastPrice() != 0 ? (o1.getLastPrice() - o1.getPrevPrice()) : 0;
                c2 = o2.getLastPrice() != 0 ? (o2.getLastPrice() - o2.getPrevPrice()) : 0;
                if (c1 > c2)
                    return -1;
                else if (c1 < c2)
                    return 1;
                break;
            case "Chg (%)":
                double r1, r2;
                // For example, 110 and 100 give 0.1. A zero getPrevPrice with a non-zero
                // getLastPrice gives ±Infinity, which sorts to an end of the list.
                r1 = o1.getLastPrice() != 0 ? ((o1.getLastPrice() - o1.getPrevPrice()) / o1.getPrevPrice()) : 0;
                r2 = o2.getLastPrice() != 0 ? ((o2.getLastPrice() - o2.getPrevPrice()) / o2.getPrevPrice()) : 0;
                if (r1 > r2)
                    return -1;
                else if (r1 < r2)
                    return 1;
                break;
            case "Last":
                // A zero getLastPrice falls back to getPrevPrice.
                double p1 = o1.getLastPrice() == 0 ? o1.getPrevPrice() : o1.getLastPrice();
                double p2 = o2.getLastPrice() == 0 ? o2.getPrevPrice() : o2.getLastPrice();
                if (p1 > p2)
                    return -1;
                else if (p1 < p2)
                    return 1;
                break;
            case "Vol":
                if (o1.getVolume() > o2.getVolume())
                    return -1;
                else if (o1.getVolume() < o2.getVolume())
                    return 1;
                break;
            case "Val":
                if (o1.getValue() > o2.getValue())
                    return -1;
                else if (o1.getValue() < o2.getValue())
                    return 1;
                break;
            case "Freq":
                if (o1.getFrequency() > o2.getFrequency())
                    return -1;
                else if (o1.getFrequency() < o2.getFrequency())
                    return 1;
                break;
            case "Open":
                if (o1.getOpenPrice() > o2.getOpenPrice())
                    return -1;
                else if (o1.getOpenPrice() < o2.getOpenPrice())
                    return 1;
                break;
            case "High":
                if (o1.getHighPrice() > o2.getHighPrice())
                    return -1;
                else if (o1.getHighPrice() < o2.getHighPrice())
                    return 1;
                break;
            case "Low":
                if (o1.getLowPrice() > o2.getLowPrice())
                    return -1;
                else if (o1.getLowPrice() < o2.getLowPrice())
                    return 1;
                break;
            case "Prev":
                if (o1.getPrevPrice() > o2.getPrevPrice())
                    return -1;
                else if (o1.getPrevPrice() < o2.getPrevPrice())
                    return 1;
                break;
            case "F.Buy":
                if (o1.getForeignBuyValue() > o2.getForeignBuyValue())
                    return -1;
                else if (o1.getForeignBuyValue() < o2.getForeignBuyValue())
                    return 1;
                break;
            case "F.Sell":
                if (o1.getForeignSellValue() > o2.getForeignSellValue())
                    return -1;
                else if (o1.getForeignSellValue() < o2.getForeignSellValue())
                    return 1;
                break;
            case "F.Net":
                // Net value is getForeignBuyValue minus getForeignSellValue. For example, 300 and 120 give
                // 180.
                double fbv1 = o1.getForeignBuyValue() - o1.getForeignSellValue();
                double fbv2 = o2.getForeignBuyValue() - o2.getForeignSellValue();
                if (fbv1 > fbv2)
                    return -1;
                else if (fbv1 < fbv2)
                    return 1;
                break;
            case "F.Vol.Buy":
                if (o1.getForeignBuyVolume() > o2.getForeignBuyVolume())
                    return -1;
                else if (o1.getForeignBuyVolume() < o2.getForeignBuyVolume())
                    return 1;
                break;
            case "F.Vol.Sell":
                if (o1.getForeignSellVolume() > o2.getForeignSellVolume())
                    return -1;
                else if (o1.getForeignSellVolume() < o2.getForeignSellVolume())
                    return 1;
                break;
            case "F.Vol.Net":
                // Net volume is buy volume minus sell volume, as F.Net does for values.
                double fvv1 = o1.getForeignBuyVolume() - o1.getForeignSellVolume();
                double fvv2 = o2.getForeignBuyVolume() - o2.getForeignSellVolume();
                if (fvv1 > fvv2)
                    return -1;
                else if (fvv1 < fvv2)
                    return 1;
                break;
        }

        // default to code comparison
        return o1.getSecurityCode().compareToIgnoreCase(o2.getSecurityCode());
    }
}
