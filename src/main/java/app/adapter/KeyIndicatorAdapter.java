/*
 * Lists indicator rows from Reference entries, each with a title, a subtitle and a value, where
 * the subtitle comes from a code lookup built from StockData.finRepFields. The adapter keeps the
 * caller's list as source but shows only the copy in items, which rebuildVisible fills; getCount
 * and getView both read that copy, so nothing is shown until rebuildVisible runs and the adapter
 * is then notified. The "Last Price" row colours its value from the selected stock's price move.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.common.StockData;
import app.model.Reference;
import app.model.Request;
import id.co.belviria.postmaterial.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class KeyIndicatorAdapter extends ArrayAdapter<Reference> {

    /**
     * Held by reference, so rebuildVisible sees entries the caller adds to or removes from this
     * list later.
     */
    private List<Reference> source;
    private ArrayList<Reference> items = new ArrayList<>();
    /**
     * Filled once from StockData.finRepFields in the constructor, so later changes to that list are
     * not seen.
     */
    private ConcurrentHashMap<String, Request> nameMap = new ConcurrentHashMap<>();

    public KeyIndicatorAdapter(Context context, List<Reference> entries) {
        super(context, -1, entries);
        source = entries;

        // Locks the shared list while copying it, so code that locks the same list cannot change
        // it mid-loop. If two fields share a code, the later one wins because put overwrites.
        synchronized (StockData.finRepFields) {
            for (Request e: StockData.finRepFields) {
                nameMap.put(e.getCode(), e);
            }
        }
    }

    /**
     * Keeps only entries whose isEnabled() is false, in source order. It does not notify the
     * adapter, so the caller must call notifyDataSetChanged for the list to redraw.
     */
    public void rebuildVisible() {
        items.clear();
        for(Reference v: source) {
            if (!v.isEnabled()) {
                items.add(v);
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IndicatorViewHolder holder;
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.adapter_key_indicator, parent, false);
            holder = new IndicatorViewHolder();
            holder.titleView = (TextView) v.findViewById(R.id.textView_title);
            holder.subTitleView = (TextView) v.findViewById(R.id.textView_subTitle);
            holder.valueView = (TextView) v.findViewById(R.id.textView_value);
            v.setTag(holder);
        } else {
            holder = (IndicatorViewHolder) v.getTag();
        }

        // Indexed in items rather than in the superclass list, because getCount reports the size
        // of items.
        Reference entry = items.get(position);
        if (entry != null) {
            holder.titleView.setText(entry.getDisplayName());
            Request metric = nameMap.get(entry.getCode());
            // A code with no match in the lookup falls back to the entry's own name.
            if (metric != null) {
                holder.subTitleView.setText(metric.getName());
            } else {
                holder.subTitleView.setText(entry.getName());
            }
            holder.valueView.setText(entry.getDescription());

            if (entry.getCode().equals("Last Price")) {
                // Last price minus previous close of the selected stock, or 0 when the last price is
                // not positive. Example: 1050 and 1000 give 50, shown green.
                final double delta = (StockData.selectedStock.getLastPrice() > 0D) ?
                        StockData.selectedStock.getLastPrice() - StockData.selectedStock.getPrevPrice() : 0D;

                if (delta > 0D) {
                    holder.valueView.setBackgroundResource(R.drawable.stock_green);
                } else if (delta < 0D) {
                    holder.valueView.setBackgroundResource(R.drawable.stock_red);
                } else {
                    holder.valueView.setBackgroundResource(R.drawable.stock_yellow);
                }
            } else {
                // Set on every other row too, because a reused view may still carry a green, red
                // or yellow background.
                holder.valueView.setBackgroundResource(R.drawable.indicator_blue);
            }
        }
        return v;
    }

    private class IndicatorViewHolder {
        TextView titleView;
        TextView subTitleView;
        TextView valueView;
    }
}
