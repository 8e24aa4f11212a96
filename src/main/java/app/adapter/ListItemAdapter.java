package app.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.common.StockData;
import app.model.Holding;
import app.model.TradeSummary;

import java.util.ArrayList;
import java.util.List;

/**
 * This adapter works over its own items list. getCount and getItem are overridden, so the list
 * held by ArrayAdapter stays empty and the -1 resource is never used.
 */
public class ListItemAdapter extends ArrayAdapter {

    /**
     * Layout resource untuk setiap item
     */
    private int layoutResId;
    /**
     * ViewId dari TextView untuk menampilkan judul item
     */
    private int titleViewId;
    /**
     * ViewId dari TextView untuk menampilkan nilai item
     */
    private int valueViewId;
    /**
     * List item
     */
    public List<Object> items;

    public ListItemAdapter(Context context, int layoutResource, int titleViewId, int valueViewId, Class type) {
        super(context, -1);

        this.layoutResId = layoutResource;
        this.titleViewId = titleViewId;
        this.valueViewId = valueViewId;
        items = new ArrayList<>();

        // TradeSummary.class selects StockData.brokers, and any other class, including null,
        // selects stockScores. The items are copied when the adapter is built.
        if (type == TradeSummary.class) {
            items.addAll(StockData.brokers);
        } else {
            items.addAll(StockData.stockScores);
        }
    }

    /**
     * Ganti list item pada adapter
     * @param paramList list item
     */
    public void setItems(List paramList) {
        // The given list itself is kept, not a copy.
        items = paramList;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);
        ListItemHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutResId, null);
            holder = new ListItemHolder();
            holder.titleView = (TextView) convertView.findViewById(titleViewId);
            holder.valueView = (TextView) convertView.findViewById(valueViewId);

            convertView.setTag(holder);
        } else {
            holder = (ListItemHolder) convertView.getTag();
        }

        // Items of any other type leave the holder's text as it was.
        if (item instanceof Holding) {
            Holding holding = (Holding) item;

            // Holdings whose code is not in shariaCodes are struck through only while hasSyariahAccount
            // is on. That branch replaces all other paint flags with strike-through plus
            // anti-alias. The else branch clears only strike-through, which a recycled view may
            // still carry.
            if (!StockData.shariaCodes.contains(holding.getCode()) && StockData.hasSyariahAccount) {
                holder.titleView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                holder.valueView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            } else {
                holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                holder.valueView.setPaintFlags(holder.valueView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
            holder.titleView.setText(holding.getCode());
            holder.valueView.setText(holding.getName());
        } else if (item instanceof TradeSummary) {
            holder.titleView.setText(((TradeSummary) item).getLabel());
            holder.valueView.setText(((TradeSummary) item).getCode());
        }

        return convertView;
    }

    private class ListItemHolder {

        TextView titleView;
        TextView valueView;
    }
}
