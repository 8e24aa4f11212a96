/*
 * Lists the entries of the shared StockData.contacts list, except its first one, as rows showing a
 * code title and a multi-line address. The adapter's own backing list is never filled: getCount
 * and getItem both read StockData.contacts directly with an offset of one, so the two must change
 * together. getView reuses a cached holder per row and turns the colon-separated group text into
 * one line per part.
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

public class AddressAdapter extends ArrayAdapter<Category> {
    public AddressAdapter(Context context, int resource) {
        super(context, resource);
    }

    // The first entry of the list is not shown
    @Override
    public int getCount() {
        return StockData.contacts.size() - 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_address, parent, false);
            holder = new ContactViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }

        Category contact = getItem(position);
        if (contact != null) {
            String addressBreaker = contact.getGroup();
            String addressToShow = "";
            // Each colon-separated part gets a trailing newline, so a group of "A:B" builds
            // "A\nB\n".
            for (String breaker: addressBreaker.split(":")) {
                addressToShow += breaker + "\n";
            }
            holder.titleView.setText(contact.getCode());
            // Cutting at the last newline drops the trailing one, giving "A\nB". An empty group
            // splits into one empty part, so "\n" becomes "".
            holder.valueView.setText(addressToShow.substring(0, addressToShow.lastIndexOf("\n")));
        }

        return convertView;
    }

    @Override
    public Category getItem(int position) {
        // Position p reads contacts[p + 1], so position 0 is the second entry. This matches the
        // count of size - 1.
        return StockData.contacts.get(position + 1);
    }

    /**
     * Holds the title and value views found once per inflated row, stored as the row's tag so a
     * reused row skips the lookups.
     */
    private class ContactViewHolder {
        TextView titleView;
        TextView valueView;

        ContactViewHolder(View root) {
            titleView = (TextView) root.findViewById(R.id.textView_contactTitle);
            valueView = (TextView) root.findViewById(R.id.textView_contactValue);
        }
    }
}
