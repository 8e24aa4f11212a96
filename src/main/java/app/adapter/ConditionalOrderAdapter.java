/*
 * Lists conditional orders and colours each row by its trade description. A multi-select mode
 * keeps a sorted list of positions that drives batch activate/deactivate and delete requests
 * through ServiceRequests, using the fragment's activity. Landscape rows bind two extra columns.
 * An optional column list from setColumns hides or shows views by resource id.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.connection.ServiceRequests;

import app.common.FeedConfig;
import app.common.FormatUtil;
import app.model.OrderProfile;
import app.model.portfolio.OrderCondition;
import app.order.conditional.ConditionalOrderFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ListView adapter for condition order list
 */
public class ConditionalOrderAdapter extends ArrayAdapter<OrderCondition> {

    private boolean selectionMode = false;
    /**
     * Holds adapter positions, not orders, kept sorted and free of duplicates; if the underlying
     * list changes, these positions may point to different rows.
     */
    private List<Integer> selectedPositions = new ArrayList<>();

    private class OrderHolder {
        TextView code;
        TextView price;
        TextView volume;
        TextView bs;
        TextView active;
        TextView condition;
        TextView status;
    }

    /**
     * Turning the mode off drops every selection, while turning it on keeps any existing ones;
     * either way the rows redraw to update their highlight.
     */
    public void setSelectionMode(boolean mode) {
        this.selectionMode = mode;
        if (!this.selectionMode) {
            selectedPositions.clear();
        }
        notifyDataSetChanged();
    }

    public boolean isSelectionMode() {
        return this.selectionMode;
    }

    /**
     * While null, no column visibility is changed.
     */
    private ArrayList<OrderProfile> columns = null;
    private ConditionalOrderFragment session;

    public ConditionalOrderAdapter(Context context, List<OrderCondition> items, ConditionalOrderFragment session) {
        super(context, -1, items);
        this.session = session;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OrderHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_conditional_order, parent, false);

            holder = new OrderHolder();

            holder.code = ((TextView) convertView.findViewById(R.id.textView_code));
            holder.price = ((TextView) convertView.findViewById(R.id.textView_price));
            holder.volume = ((TextView) convertView.findViewById(R.id.textView_volume));
            holder.bs = ((TextView) convertView.findViewById(R.id.textView_bs));
            holder.active = ((TextView) convertView.findViewById(R.id.textView_active));

            // In portrait the condition and status views stay null, and the bind step touches them
            // only under the same landscape check.
            if (FormatUtil.isLandscape()) {
                holder.condition = ((TextView) convertView.findViewById(R.id.textView_condition));
                holder.status = ((TextView) convertView.findViewById(R.id.textView_status));
            }

            convertView.setTag(holder);
        } else {
            holder = (OrderHolder) convertView.getTag();
        }

        OrderCondition orderTracker = getItem(position);
        if (orderTracker != null) {

            int colorTextOrder;
            // Unknown and not-executed orders use the white colour, executed orders use the green
            // one, and any other description uses the red one.
            switch (orderTracker.getTradeDesc()) {
                case "Unknown Status":
                case "Not Executed":
                    colorTextOrder = ContextCompat.getColor(getContext(), R.color.white); // order not executed
                    break;
                case "Order Executed":
                    colorTextOrder = ContextCompat.getColor(getContext(), R.color.kim_ihsg_green); // order executed
                    break;
                default:
                    colorTextOrder = ContextCompat.getColor(getContext(), R.color.ihsg_red_font);
                    break;
            }

            holder.code.setTextColor(colorTextOrder);
            holder.bs.setTextColor(colorTextOrder);
            holder.price.setTextColor(colorTextOrder);
            holder.volume.setTextColor(colorTextOrder);
            holder.active.setTextColor(colorTextOrder);

            holder.code.setText(orderTracker.getRemark());
            // Even status values show BUY and odd ones show SELL; for example, 2 gives BUY and 3
            // gives SELL, and -1 gives SELL because -1 % 2 is -1.
            holder.bs.setText(orderTracker.getStatus() % 2 == 0 ? "BUY" : "SELL");
            holder.price.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, orderTracker.getLastPrice()));
            holder.volume.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, orderTracker.getTriggerPrice()));
            // Only a quantity of exactly 1 shows Yes; any other value shows No.
            holder.active.setText(orderTracker.getQuantity() == 1 ? "Yes" : "No");

            if (FormatUtil.isLandscape()) {
                holder.condition.setText(orderTracker.describeCondition());
                // The status letters follow the same three groups as the colour switch: NO, OK,
                // and F for everything else.
                switch (orderTracker.getTradeDesc()) {
                    case "Unknown Status":
                    case "Not Executed":
                        holder.status.setText("NO");
                        break;
                    case "Order Executed":
                        holder.status.setText("OK");
                        break;
                    default:
                        holder.status.setText("F");
                }

                holder.condition.setTextColor(colorTextOrder);
                holder.status.setTextColor(colorTextOrder);
            }

            if (selectedPositions.contains(position)) {
                convertView.findViewById(R.id.linearLayout_orderContainer).setBackgroundResource(R.color.blue_500);
            } else {
                convertView.findViewById(R.id.linearLayout_orderContainer).setBackgroundResource(R.color.clear);
            }

            // hide / show columns depending on user selected
            if (columns != null) {
                for (OrderProfile orderProfile : columns) {
                    // getDefaultQuantity() is used as a view id, with 0 meaning no view; ids not
                    // found in this row are ignored.
                    if (orderProfile.getDefaultQuantity() == 0) continue;

                    TextView textView = (TextView) convertView.findViewById(orderProfile.getDefaultQuantity());
                    if (textView != null) {
                        if (orderProfile.isActive()) {
                            textView.setVisibility(View.VISIBLE);
                        } else {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        return convertView;
    }

    /**
     * Only rows whose trade description contains "Not Executed" can be added, while removal is
     * always allowed. Returns the number of positions selected after the toggle.
     */
    public int toggleSelection(int pos) {
        if (!selectedPositions.contains(pos)) {
            // cannot select already executed orders
            OrderCondition order = getItem(pos);
            if (order != null && order.getTradeDesc().contains("Not Executed")) {
                selectedPositions.add(pos);
                Collections.sort(selectedPositions);
                notifyDataSetChanged();
            }
        } else {
            for (int i = 0; i < selectedPositions.size(); i++) {
                if (pos == selectedPositions.get(i)) {
                    // Because i is an int, remove(i) removes by index rather than by the Integer
                    // value pos.
                    selectedPositions.remove(i);
                }
            }
            notifyDataSetChanged();
        }

        return selectedPositions.size();
    }

    /**
     * The items come back in ascending position order because selectedPositions is kept sorted.
     */
    public List<OrderCondition> getSelectedItems() {
        List<OrderCondition> itemCollection = new ArrayList<>();
        for (Integer pos : selectedPositions) {
            itemCollection.add(getItem(pos));
        }

        return itemCollection;
    }

    public void updateSelectedOrders(String accountNumber, boolean activate) {
        // A null account or an empty selection sends nothing. Otherwise one request goes out per
        // selected order, and the selection itself is left unchanged.
        if (accountNumber == null || selectedPositions.isEmpty()) return;

        for (Integer pos : selectedPositions) {
            OrderCondition order = getItem(pos);
            if (order != null) {
                ServiceRequests.activateConditional(session.getActivity(), accountNumber, order.getOrderNumber(), activate);
            }
        }
    }

    public void deleteSelectedOrders(String accountNumber) {
        if (accountNumber == null || selectedPositions.isEmpty()) return;

        for (Integer pos : selectedPositions) {
            OrderCondition order = getItem(pos);
            if (order != null) {
                // The parameters are the account number followed by the order number as a string.
                String[] _params = new String[] {accountNumber, ("" + order.getOrderNumber())};
                ServiceRequests.deleteConditional(session.getActivity(), _params);
            }
        }
    }

    public void setColumns(ArrayList<OrderProfile> columns) {
        this.columns = columns;
    }

}
