/*
 * Shows one price row per Position2 item: code, name, displayed price, signed change, and percent.
 * The price background is green, yellow or red depending on the sign of the change. When
 * StockData.hasSyariahAccount is set, codes absent from StockData.shariaCodes are struck through;
 * otherwise the strike flag is cleared, so recycled rows do not keep it.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import id.co.belviria.postmaterial.R;

import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.StockData;
import app.model.Position2;

import java.util.List;

public class JalnoZoAdapter extends ArrayAdapter<Position2> {

    private class JalnoZoHolder {
        TextView code;
        TextView name;

        TextView lastValue;
        TextView change;
        TextView changePercent;
    }

    public JalnoZoAdapter(Context context, List<Position2> items) {
        super(context, -1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JalnoZoHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_stock_watch, parent, false);

            holder = new JalnoZoHolder();

            holder.code = ((TextView) convertView.findViewById(R.id.textView_code));
            holder.name = ((TextView) convertView.findViewById(R.id.textView_name));
            holder.lastValue = ((TextView) convertView.findViewById(R.id.textView_lastValue));
            holder.change = ((TextView) convertView.findViewById(R.id.textView_change));
            holder.changePercent = ((TextView) convertView.findViewById(R.id.textView_changePercent));

            convertView.setTag(holder);
        } else {
            holder = (JalnoZoHolder) convertView.getTag();
        }
        
        // The item is dereferenced without a check, so the list must not contain null entries.
        Position2 pf = getItem(position);
        // Change is last price minus previous close, but 0 whenever the last price is exactly 0. For
        // example, 1050 and 1000 give +50.
        double chg = pf.getLastPrice() == 0.0 ? 0 : pf.getLastPrice() - pf.getPrevPrice();
        // Zero and positive changes get a "+" prefix, so an unchanged price reads as "+0" after
        // formatting; negative changes get no prefix here.
        String sign = chg >= 0 ? "+" : "";

        // A last price of 0 gives a change of 0 and therefore the yellow background.
        if (chg > 0) {
            holder.lastValue.setBackgroundResource(R.drawable.stock_green);
        } else if (chg == 0) {
            holder.lastValue.setBackgroundResource(R.drawable.stock_yellow);
        } else {
            holder.lastValue.setBackgroundResource(R.drawable.stock_red);
        }

        // strike through codes missing from shariaCodes while hasSyariahAccount is set
        if (!StockData.shariaCodes.contains(pf.getSecurityCode()) && StockData.hasSyariahAccount) {
            // This replaces the paint flags with exactly strike-through plus anti-alias, while the
            // else branch clears only the strike bit and keeps the others.
            holder.code.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            holder.name.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        } else {
            holder.code.setPaintFlags(holder.code.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            holder.name.setPaintFlags(holder.name.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        }

        holder.code.setText(pf.getSecurityCode());
        holder.name.setText(pf.getSecurityName());
        // Shows the previous close when the last price is 0, matching the zero change above.
        holder.lastValue.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, pf.getLastPrice() == 0.0 ? pf.getPrevPrice() : pf.getLastPrice()));
        // The change and the percent share the same sign prefix computed above.
        holder.change.setText(sign + FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, chg));
        // The percentage is the change taken relative to the previous close.
        holder.changePercent.setText(sign + FormatUtil.formatPercent(chg, pf.getPrevPrice()));

        return convertView;
    }
}
