/*
 * Shows one row per order track from the shared StockData.orderTracks list. Each row is coloured
 * by how far its matching child entry has been filled, and its volume and queue figures are
 * divided by the stock's rating. getView finds the child whose timestamp equals the parent's, uses
 * countQueueAhead for the amount still queued before it, and formats both through FormatUtil.
 * notifyDataSetChanged sorts the shared list in place, so every other reader of
 * StockData.orderTracks also sees the new order.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import id.co.belviria.postmaterial.R;

import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.StockData;
import app.model.portfolio.OrderTrack;

import java.util.Collections;
import java.util.List;

/**
 * Rows come from the shared StockData.orderTracks list, not from ArrayAdapter's own storage. The -1
 * resource is never used because getView inflates its own layout.
 */
public class OrderQueueAdapter extends ArrayAdapter<OrderTrack> {
    public OrderQueueAdapter(Context context) {
        super(context, -1);
    }

    /**
     * Caches the six row views. It is stored as the row's tag.
     */
    private class OrderQueueHolder {
        TextView timeView;
        TextView volumeView;
        TextView stockCodeView;
        TextView bsView;
        TextView priceView;
        TextView queueView;
    }

    /**
     * Walks the children in list order and stops at the first one whose timestamp is not earlier
     * than the order's, so only children before that point count. For example, children (t=1, Q,
     * depth 500, index 100) and (t=2, Q, depth 300, index 0), followed by the order at t=3, give
     * 400 + 300 = 700.
     */
    public int countQueueAhead(OrderTrack order) {
        int result = 0;

        List<OrderTrack> orderList = order.getChildren();
        for (int i = 0; i < orderList.size(); ++i) {
            OrderTrack o = orderList.get(i);
            if (o.getTimestamp() >= order.getTimestamp()) {
                break;
            }

            // Only "Q" children add their unfilled depth; entries with any other detail code add
            // nothing.
            if (o.getDetail().equals("Q")) {
                result += o.getDepth() - o.getIndex();
            }
        }
        return result;
    }

    @Override
    public int getCount() {
        return StockData.orderTracks.size();
    }

    @Override
    public OrderTrack getItem(int position) {
        return StockData.orderTracks.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OrderQueueHolder holder;

        OrderTrack item = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_order_queue, parent, false);
            holder = new OrderQueueHolder();
            holder.timeView = convertView.findViewById(R.id.textView_time);
            holder.volumeView = convertView.findViewById(R.id.textView_volume);
            holder.stockCodeView = convertView.findViewById(R.id.textView_stockCode);
            holder.bsView = convertView.findViewById(R.id.textView_bs);
            holder.priceView = convertView.findViewById(R.id.textView_price);
            holder.queueView = convertView.findViewById(R.id.textView_queue);

            convertView.setTag(holder);
        } else {
            holder = (OrderQueueHolder) convertView.getTag();
        }

        if (item != null) {
            // Used as an integer divisor below, so it must not be zero, and any remainder is
            // dropped: 2550 / 100 shows 25.
            int rating = FormatUtil.getRating(item.getHead());
            int queueAhead = countQueueAhead(item);

            // Stays null when no child shares the parent's timestamp, which leaves the row white
            // with "..." for time and volume.
            OrderTrack order = null;
            for (int i = 0; i < item.getChildren().size(); ++i) {
                OrderTrack o = item.getChildren().get(i);
                if (o.getTimestamp() == item.getTimestamp()) {
                    order = o;
                    break;
                }
            }

            int color = ContextCompat.getColor(getContext(), R.color.white);
            String time = "...";
            String volume = "...";

            // The checks run in order: a partial fill (0 < index < depth, e.g. 300 of 500) is
            // yellow, a full fill (e.g. 500 of 500) is green, and only otherwise does a "C" detail
            // give red. A "C" child that is partly filled therefore stays yellow.
            if (order != null) {
                // eksekusi (matched)
                if (order.getIndex() > 0 && order.getIndex() < order.getDepth()) {
                    color = ContextCompat.getColor(getContext(), R.color.kim_view_yellow);

                    // full match
                } else if (order.getIndex() != 0 && order.getDepth() != 0 &&
                        order.getIndex() == order.getDepth()) {
                    color = ContextCompat.getColor(getContext(), R.color.kim_ihsg_green);

                    // status "C"
                } else if (order.getDetail().equals("C")) {
                    color = ContextCompat.getColor(getContext(), R.color.ihsg_red_font);
                }

                time = order.getLabel();
                volume = FormatUtil.formatValue(
                        FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND,
                        order.getDepth() / rating);
            }

            // Strikes the code through only when the user holds a sharia account and the code is
            // not in shariaCodes. The first branch replaces all paint flags, while the else branch
            // clears just the strike bit left by a recycled row.
            if (!StockData.shariaCodes.contains(item.getHead()) && StockData.hasSyariahAccount) {
                holder.stockCodeView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            } else {
                holder.stockCodeView.setPaintFlags(holder.stockCodeView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            }

            // The colour is set on every bind, so a recycled row never keeps the previous row's
            // colour.
            holder.timeView.setTextColor(color);
            holder.volumeView.setTextColor(color);
            holder.stockCodeView.setTextColor(color);
            holder.bsView.setTextColor(color);
            holder.priceView.setTextColor(color);
            holder.queueView.setTextColor(color);

            holder.timeView.setText(time);
            holder.volumeView.setText(volume);
            holder.stockCodeView.setText(item.getHead());
            holder.bsView.setText(item.getSuffix());
            holder.priceView.setText(item.getFormattedValue());

            holder.queueView.setText(FormatUtil.formatValue(
                    FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND,
                    queueAhead / rating));
        }

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // Sorts the shared StockData.orderTracks in place by OrderTrack's natural order, before the
        // view rereads positions.
        Collections.sort(StockData.orderTracks);
        // Observers are notified only after the sort, so redrawn positions match the sorted list.
        super.notifyDataSetChanged();
    }
}
