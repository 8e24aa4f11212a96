/*
 * Renders a currency list in which rows with a non-empty name show a pair, its rate and a time,
 * and rows with an empty name act as headers. The name alone decides which kind of row is drawn.
 * Every branch sets colour and visibility because row views are recycled between the two kinds.
 */
package app.adapter;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.common.FeedConfig;
import app.common.FormatUtil;
import app.model.Item;

import id.co.belviria.postmaterial.R;

import java.util.List;

public class CurrencyAdapter extends ArrayAdapter<Item> {

    public CurrencyAdapter(Context context, int resource, List<Item> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CurrencyViewHolder h;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.adapter_currency, parent, false);
            h = new CurrencyViewHolder(convertView);
            convertView.setTag(h);
        } else {
            h = (CurrencyViewHolder) convertView.getTag();
        }

        Item currency = getItem(position);

        if (currency != null) {
            String label;
            // A non-empty name is split after its third character, e.g. "USDIDR" becomes
            // "USD-IDR"; a name shorter than three characters makes substring throw.
            if (currency.getName().length() > 0) {
                label = currency.getName().substring(0, 3) + "-" + currency.getName().substring(3);
                // The colour is reset to white because a recycled row may have been a yellow
                // header.
                h.info.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

                // The weight is shown with two decimal places.
                h.lastValue.setText(FormatUtil.formatValue(
                        FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND,
                        currency.getWeight()));
                // Shows the unit text up to its first space, e.g. "abc def" becomes "abc"; the
                // unit must contain a space, because indexOf returns -1 otherwise and substring
                // throws.
                h.lastUpdate.setText(currency.getUnit().substring(0, currency.getUnit().indexOf(" ")));
                // Made visible again explicitly, since a recycled header row had these fields
                // hidden.
                h.lastValue.setVisibility(View.VISIBLE);
                h.lastUpdate.setVisibility(View.VISIBLE);
            } else {
                // An empty name marks a header row, drawn in yellow with no value or time.
                h.info.setTextColor(ContextCompat.getColor(getContext(), R.color.kim_view_yellow));

                // The label depends only on position: a header at position 0 reads IDR, and a
                // header anywhere else reads USD.
                label = position == 0 ? "Base On :[IDR]" : "Base On :[USD]";
                h.lastUpdate.setVisibility(View.GONE);
                h.lastValue.setVisibility(View.GONE);
            }

            h.info.setText(label);
        }


        return convertView;
    }

    private class CurrencyViewHolder {

        TextView info;
        TextView lastValue;
        TextView lastUpdate;

        CurrencyViewHolder(View rootView) {
            info = (TextView) rootView.findViewById(R.id.textView_currencyInfo);
            lastValue = (TextView) rootView.findViewById(R.id.textView_lastValue);
            lastUpdate = (TextView) rootView.findViewById(R.id.textView_lastUpdate);
        }
    }
}
