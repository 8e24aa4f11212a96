/*
 * Lists the children of one selected order track as its history, filtered by a mode, and
 * highlights the child whose timestamp equals the selected track's. setSelectedItem and
 * setFilterMode both rebuild the private items list through refreshItems. Only setFilterMode then
 * calls notifyDataSetChanged, which sorts items before notifying, so a caller of setSelectedItem
 * must notify separately for the view to redraw. getCount and getItem read only items.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import id.co.belviria.postmaterial.R;

import app.common.FeedConfig;
import app.common.FormatUtil;
import app.model.portfolio.OrderTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrderTrackAdapter extends ArrayAdapter<OrderTrack> {
    /**
     * While null, refreshItems produces an empty list.
     */
    private OrderTrack selectedItem = null;
    /**
     * 0 keeps every child, 1 drops "C" and "D" children, and any other value drops only "C".
     */
    private int filterMode = 0;
    /**
     * Owned by this adapter and refilled in place by refreshItems; ArrayAdapter's own storage
     * stays empty.
     */
    private List<OrderTrack> items = new ArrayList<>();

    public OrderTrackAdapter(Context context) {
        super(context, -1);
    }

    public void setSelectedItem(OrderTrack selectedItem) {
        this.selectedItem = selectedItem;
        // This only rebuilds items and does not notify the view.
        refreshItems();
    }

    private class OrderTrackHolder {
        TextView timeView;
        TextView indexView;
        TextView volumeView;
        TextView balanceView;
        TextView statusView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public OrderTrack getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OrderTrackHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_order_track, parent, false);
            holder = new OrderTrackHolder();
            holder.timeView = convertView.findViewById(R.id.textView_time);
            holder.indexView = convertView.findViewById(R.id.textView_idxNo);
            holder.volumeView = convertView.findViewById(R.id.textView_volume);
            holder.balanceView = convertView.findViewById(R.id.textView_balance);
            holder.statusView = convertView.findViewById(R.id.textView_status);
            convertView.setTag(holder);
        } else {
            holder = (OrderTrackHolder) convertView.getTag();
        }

        OrderTrack item = getItem(position);
        if (item != null) {
            int color;
            // The else branch resets the background so that a recycled row loses an earlier
            // highlight.
            if (selectedItem != null && item.getTimestamp() == selectedItem.getTimestamp()) {
                color = ContextCompat.getColor(getContext(), R.color.kim_orange);
                convertView.setBackgroundColor(color);
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }

            int rating = FormatUtil.getRating(item.getHead());

            holder.timeView.setText(item.getLabel());
            // The timestamp is shown as the row's number in NUMBER_ONLY mode.
            holder.indexView.setText(FormatUtil.formatValue(
                    FeedConfig.NumberSuffixMode.NUMBER_ONLY,
                    item.getTimestamp()));
            holder.volumeView.setText(FormatUtil.formatValue(
                    FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND,
                    item.getDepth() / rating));
            // Shows the unfilled remainder, so depth 1000, index 400 and rating 100 show 6.
            holder.balanceView.setText(FormatUtil.formatValue(
                    FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND,
                    (item.getDepth() - item.getIndex()) / rating));
            holder.statusView.setText(item.getDetail());
        }

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // Sorts by OrderTrack's natural order before the view rereads positions.
        Collections.sort(items);
        super.notifyDataSetChanged();
    }

    public void setFilterMode(int filterMode) {
        this.filterMode = filterMode;
        refreshItems();
        notifyDataSetChanged();
    }

    private void refreshItems() {
        List<OrderTrack> trackList = new ArrayList<>();
        if (selectedItem != null) {
            for (int j = 0; j < selectedItem.getChildren().size(); ++j) {
                OrderTrack o = selectedItem.getChildren().get(j);

                // In mode 1 a "D" child is dropped, while in mode 2 it is kept and only "C" is
                // dropped.
                if (o.getDetail().equals("C") && filterMode != 0) continue;
                if (o.getDetail().equals("D") && filterMode == 1) continue;
                trackList.add(o);
            }
        }

        // Clearing and refilling keeps the same list object that getCount and getItem read.
        items.clear();
        items.addAll(trackList);
    }
}
