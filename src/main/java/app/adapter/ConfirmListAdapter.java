/*
 * Read-only confirmation list of conditional orders. Each row shows the remark as the code, BUY or
 * SELL from the status's parity, and the last price and trigger price formatted with
 * NO_NUMBER_BEHIND. A holder caches the four TextViews.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import id.co.belviria.postmaterial.R;

import app.common.FeedConfig;
import app.common.FormatUtil;
import app.model.portfolio.OrderCondition;

import java.util.List;

/**
 * ListView adapter for condition order list
 */
public class ConfirmListAdapter extends ArrayAdapter<OrderCondition> {

    private class ConfirmHolder {
        TextView code;
        TextView bs;
        TextView price;
        TextView volume;
    }

    public ConfirmListAdapter(Context context, List<OrderCondition> items) {
        // The resource id of -1 is unused because getView inflates adapter_confirm_list itself.
        super(context, -1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ConfirmHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_confirm_list, parent, false);

            holder = new ConfirmHolder();

            holder.code = ((TextView) convertView.findViewById(R.id.textView_code));
            holder.bs = ((TextView) convertView.findViewById(R.id.textView_bs));
            holder.price = ((TextView) convertView.findViewById(R.id.textView_price));
            holder.volume = ((TextView) convertView.findViewById(R.id.textView_volume));

            convertView.setTag(holder);
        } else {
            holder = (ConfirmHolder) convertView.getTag();
        }

        OrderCondition orderTracker = getItem(position);
        // A null item leaves a recycled row showing its earlier text.
        if (orderTracker != null) {

            holder.code.setText(orderTracker.getRemark());
            // Uses the same parity rule as ConditionalOrderAdapter: even is BUY and odd is SELL.
            holder.bs.setText(orderTracker.getStatus() % 2 == 0 ? "BUY" : "SELL");
            holder.price.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, orderTracker.getLastPrice()));
            holder.volume.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, orderTracker.getTriggerPrice()));

        }

        return convertView;
    }

}
