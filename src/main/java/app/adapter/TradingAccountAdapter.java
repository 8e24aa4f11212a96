/*
 * Supplies account strings to a spinner, using its own layout for the selected view and the
 * platform dropdown layout for the open list. Both paths give the text view a background from
 * highlightColor. That field holds a colour resource id rather than a colour value, because it is
 * passed to setBackgroundResource.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import id.co.belviria.postmaterial.R;

import java.util.List;

public class TradingAccountAdapter extends ArrayAdapter<String> {
    private int highlightColor = R.color.white;

    public TradingAccountAdapter(Context context, List<String> items) {
        super(context, -1, items);
    }

    /**
     * Takes a resource id such as R.color.white. It does not redraw, so the colour applies the
     * next time views are bound.
     */
    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // A view is inflated only when none is offered for reuse. Text and background are set
            // on every call, so a reused view never keeps old values.
            convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }

        ((TextView) convertView.findViewById(android.R.id.text1)).setText(getItem(position));
        convertView.findViewById(android.R.id.text1).setBackgroundResource(highlightColor);

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_trading_account, parent, false);
        }

        ((TextView) convertView.findViewById(R.id.textView_accountContainer)).setText(getItem(position));
        convertView.findViewById(R.id.textView_accountContainer).setBackgroundResource(highlightColor);

        return convertView;
    }
}
