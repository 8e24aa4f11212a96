/*
 * Lists the entries of the shared StockData.contacts list, all but the first, as code and unit
 * pairs. The adapter keeps no list of its own: getCount and getItem read StockData.contacts on
 * every call, so changes to that list appear on the next redraw.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.common.StockData;
import app.model.Category;

import id.co.belviria.postmaterial.R;

public class ContactAdapter extends ArrayAdapter<Category> {

    /**
     * resource goes to ArrayAdapter but is not used for rows, since getView inflates
     * adapter_contact itself; no objects are passed because the data comes from StockData.
     */
    public ContactAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public int getCount() {
        // The first entry of StockData.contacts is skipped. Count and getItem both offset by one,
        // so contacts must hold at least that entry.
        return StockData.contacts.size() - 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactViewHolder h;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.adapter_contact, parent, false);
            h = new ContactViewHolder(convertView);
            convertView.setTag(h);
        } else {
            h = (ContactViewHolder) convertView.getTag();
        }

        Category category = getItem(position);

        // A null entry leaves a recycled row showing whatever it held before.
        if (category != null) {
            // The title shows the category code and the value shows its unit.
            h.titleText.setText(category.getCode());
            h.valueText.setText(category.getUnit());
        }

        return convertView;
    }

    @Override
    public Category getItem(int position) {
        // Position 0 maps to contacts entry 1.
        return StockData.contacts.get(position + 1);
    }

    private class ContactViewHolder {

        TextView titleText;
        TextView valueText;

        ContactViewHolder(View rootView) {
            titleText = (TextView) rootView.findViewById(R.id.textView_contactTitle);
            valueText = (TextView) rootView.findViewById(R.id.textView_contactValue);
        }
    }
}
