/*
 * Shows a list of orders (Quote) as rows. Each row has a coloured stock code, a one-letter side,
 * up to eight columns chosen by field name, and a rejection note. Row colour and the Status column
 * both come from the order's rank, which indexes statusNames. In selection mode, toggleSelection
 * marks only open orders (rank 1) and keeps their positions sorted. submitOrders then sends one
 * withdraw request per selected position through ServiceRequests, using the callback fragment's
 * activity. getSelectedItems returns those orders in the same order.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.common.FeedConfig;
import app.common.FeedConfig.NumberSuffixMode;
import app.common.FormatUtil;
import app.common.StockData;
import app.model.Quote;
import app.order.conditional.OrderListFragment;
import androidx.core.content.ContextCompat;
import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.connection.ServiceRequests;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrderAdapter extends ArrayAdapter<Quote> {
    /**
     * Indexed by rank: 0 is REJECT, 1 OPEN, 2 MATCH, 3 AMEND, 4 WITHDRAW and 5 WITHDRAWN. A rank
     * outside 0–5 throws when the Status column is shown.
     */
    private final String[] statusNames = {"REJECT", "OPEN", "MATCH", "AMEND", "WITHDRAW", "WITHDRAWN"};
    /**
     * Indexed by type % 2, so even types are BUY and odd types are SELL.
     */
    private final String[] sideNames = {"BUY", "SELL"};

    private boolean selectionMode = false;
    /**
     * Holds adapter positions, not orders, kept in ascending order and free of duplicates by
     * toggleSelection.
     */
    private List<Integer> selectedPositions = new ArrayList<>();
    /**
     * Field names in column order. Only the first eight can show, since each row holds eight field
     * views.
     */
    private List<String> visibleFields = new ArrayList<>();

    /**
     * Used only to get the activity that submitOrders passes to the withdraw request.
     */
    private OrderListFragment callback;

    private class OrderHolder {
        TextView stockCodeView;
        TextView sideView;
        List<TextView> fields = new ArrayList<>();
    }

    public OrderAdapter(Context context, List<Quote> orders, OrderListFragment callback, List<String> fields) {
        super(context, -1, orders);
        this.callback = callback;
        // Copies the caller's names into this adapter's own list, so later changes to the caller's
        // list have no effect here.
        visibleFields.addAll(fields);
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        // Leaving selection mode drops every selected position before the redraw.
        if (!selectionMode) {
            this.selectedPositions.clear();
        }
        notifyDataSetChanged();
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        Quote order = this.getItem(position);

        int color = ContextCompat.getColor(this.getContext(), R.color.white);

        // Rank 0, 4 or 5 is red, 2 is green, 3 is yellow, and 1 or any other value stays white.
        // For example, rank 4 (WITHDRAW) is red.
        int rank = order.getRank();
        if (rank == 0 || rank == 4 || rank == 5) {
            color = ContextCompat.getColor(this.getContext(), R.color.ihsg_red_font);
        } else if (rank == 2) {
            color = ContextCompat.getColor(this.getContext(), R.color.kim_ihsg_green);
        } else if (rank == 3) {
            color = ContextCompat.getColor(this.getContext(), R.color.kim_view_yellow);
        }

        OrderHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_order, parent, false);
            holder = new OrderHolder();
            holder.stockCodeView = (TextView) convertView.findViewById(R.id.textView_stockCode);
            holder.sideView = (TextView) convertView.findViewById(R.id.textView_bs);
            holder.fields.add((TextView) convertView.findViewById(R.id.textView_field1));
            holder.fields.add((TextView) convertView.findViewById(R.id.textView_field2));
            holder.fields.add((TextView) convertView.findViewById(R.id.textView_field3));
            holder.fields.add((TextView) convertView.findViewById(R.id.textView_field4));
            holder.fields.add((TextView) convertView.findViewById(R.id.textView_field5));
            holder.fields.add((TextView) convertView.findViewById(R.id.textView_field6));
            holder.fields.add((TextView) convertView.findViewById(R.id.textView_field7));
            holder.fields.add((TextView) convertView.findViewById(R.id.textView_field8));
            convertView.setTag(holder);
        } else {
            holder = (OrderHolder) convertView.getTag();
        }

        holder.stockCodeView.setTextColor(color);
        holder.sideView.setTextColor(color);

        // The stock code is struck through unless it is a sharia code or hasSyariahAccount is off. The first
        // branch clears only the strike bit, so a recycled view loses a strike set earlier.
        if (StockData.shariaCodes.contains(order.getDescription()) || !StockData.hasSyariahAccount) {
            holder.stockCodeView.setPaintFlags(holder.stockCodeView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        } else {
            holder.stockCodeView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        }
        holder.stockCodeView.setText(order.getDescription());
        // The side shows only the first letter. For example, type 5 gives 5 % 2 = 1, which is
        // "SELL", shown as "S".
        holder.sideView.setText(sideNames[order.getType() % 2].substring(0, 1));

        // Every field view takes the row colour. Views beyond the number of visible fields are
        // hidden; with three names, views 4–8 are GONE. bindField sets shown views back to
        // VISIBLE, so a recycled row that hid a view shows it again when needed.
        for (int i = 0; i < holder.fields.size(); i++) {
            holder.fields.get(i).setTextColor(color);
            if (i < visibleFields.size()) {
                bindField(holder.fields.get(i), order, visibleFields.get(i));
            } else {
                holder.fields.get(i).setVisibility(View.GONE);
            }
        }

        // Selected rows get a blue background. Every other row is reset to clear, because views
        // are recycled.
        if (selectedPositions.contains(position)) {
            convertView.findViewById(R.id.linearLayout_orderContainer).setBackgroundResource(R.color.blue_500);
        } else {
            convertView.findViewById(R.id.linearLayout_orderContainer).setBackgroundResource(R.color.clear);
        }

        // The rejection note is held in getCurrency. It shows only for rank 0 with a non-empty
        // value and is trimmed first. Every other row hides it, so a recycled row loses an old
        // note.
        if (order.getRank() == 0 && !order.getCurrency().equals("")) {
            TextView rejectionReasonView = (TextView) convertView.findViewById(R.id.textView_rejectNote);
            rejectionReasonView.setVisibility(View.VISIBLE);
            rejectionReasonView.setText(order.getCurrency().trim());
        } else {
            convertView.findViewById(R.id.textView_rejectNote).setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Only a rank-1 (OPEN) order can be added, and an unselected order of any other rank is
     * ignored without a redraw. A selected position is removed whatever its rank. Returns the
     * selection count after the change.
     */
    public int toggleSelection(int position) {
        if (!selectedPositions.contains(position)) {
            if (getItem(position).getRank() == 1) {
                selectedPositions.add(position);
                Collections.sort(selectedPositions);
                notifyDataSetChanged();
            }
        } else {
            // remove(i) removes by index, not by value. Since a position is added at most once, at
            // most one entry matches.
            for(int i=0; i<selectedPositions.size(); i++) {
                if(position==selectedPositions.get(i)){
                    selectedPositions.remove(i);
                }
            }
            notifyDataSetChanged();
        }
        return selectedPositions.size();
    }

    /**
     * A null pin sends nothing. Requests go out one per selected position in ascending order, and
     * the selection is not cleared here.
     */
    public void submitOrders(final String pin) {
        if (pin == null) return;

        if (!selectedPositions.isEmpty()) {
            for (Integer position : selectedPositions) {
                Quote order = getItem(position);
                // The price is cast to int, which drops any fraction; for example, 1250.0 becomes
                // 1250.
                int[] intFields = new int[]{order.getType(), (int) order.getValue()};
                String[] stringFields = new String[]{pin, order.getDescription(), order.getCode(), order.getSymbol()};
                ServiceRequests.withdraw(callback.getActivity(), stringFields, intFields, order.getTimestamp());
            }
        }
    }


    /**
     * Builds a new list each call, in the same ascending position order as the selection.
     */
    public List<Quote> getSelectedItems() {
        List<Quote> selectedItems = new ArrayList<>();
        for (Integer position : selectedPositions) {
            selectedItems.add(getItem(position));
        }
        return selectedItems;
    }

    /**
     * Replaces the column names and redraws, so every row is rebound with the new columns.
     */
    public void setVisibleFields(List<String> fields) {
        visibleFields.clear();
        visibleFields.addAll(fields);
        notifyDataSetChanged();
    }

    /**
     * Each field name picks one Quote getter and an alignment. An unknown name leaves the view's
     * previous text but still makes it visible. Price, Balance and Vol get a trailing space after
     * the formatted number.
     */
    private void bindField(TextView view, Quote order, String fieldName) {
        switch (fieldName) {
            case "IDX No":
                // A timestamp of 0 shows as blank, and any other value is shown as its plain
                // digits.
                view.setText(order.getTimestamp() != 0 ? "" + order.getTimestamp() : "");
                view.setGravity(Gravity.CENTER);
                break;
            case "Price":
                view.setText(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, order.getValue()) + " ");
                view.setGravity(Gravity.RIGHT);
                break;
            case "Balance":
                view.setText(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, order.getAsk()) + " ");
                view.setGravity(Gravity.RIGHT);
                break;
            case "Vol":
                view.setText(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, order.getBid()) + " ");
                view.setGravity(Gravity.RIGHT);
                break;
            case "Trade":
                view.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, order.getLast()));
                view.setGravity(Gravity.RIGHT);
                break;
            case "Status":
                view.setText(statusNames[order.getRank()]);
                view.setGravity(Gravity.CENTER);
                break;
            case "Time":
                view.setText(order.getName());
                view.setGravity(Gravity.CENTER);
                break;
            case "Market":
                view.setText(order.getCode());
                view.setGravity(Gravity.CENTER);
                break;
            default:
                break;
        }
        view.setVisibility(View.VISIBLE);
    }

}
