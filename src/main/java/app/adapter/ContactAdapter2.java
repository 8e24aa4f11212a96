/*
 * Lists contact categories from the shared StockData.contacts list rather than from ArrayAdapter's
 * own storage, leaving out the first entry. getCount and getItem both shift by one so that
 * positions line up. getView inflates a row or reuses one, shows the category code as the title
 * and one line per entry as the value, then gives the value view a layout weight of 2.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.co.belviria.postmaterial.R;

import app.common.StockData;
import app.model.Category;

public class ContactAdapter2 extends ArrayAdapter<Category> {
    public ContactAdapter2(Context context, int resource) {
        super(context, resource);
    }

    /**
     * Stored as the row's tag, so a recycled row reuses its two found views instead of calling
     * findViewById again.
     */
    private class ContactHolder {
        TextView titleView;
        TextView valueView;

        ContactHolder(View view) {
            titleView = view.findViewById(R.id.textView_contactTitle);
            valueView = view.findViewById(R.id.textView_contactValue);
        }
    }

    // the first entry is skipped
    @Override
    public int getCount() {
        // With three contacts the list shows two rows, which are indexes 1 and 2.
        return StockData.contacts.size() - 1;
    }

    @Override
    public Category getItem(int position) {
        // Position 0 maps to contacts index 1, which matches the shortened count above.
        // StockData.contacts must hold at least one entry.
        return StockData.contacts.get(position + 1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactHolder holder;
        if (convertView == null) {
            // Passing false for attachToRoot lets the list view add the row itself while still
            // applying the parent's layout params.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_contact, parent, false);
            holder = new ContactHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ContactHolder) convertView.getTag();
        }

        Category item = getItem(position);
        if (item != null) {
            holder.titleView.setText(item.getCode());

            // Each line is the title, a space and one entry, and the last newline is trimmed.
            String allStr = "";
            for (int i = 0; i < item.getItems().size(); ++i) {
                allStr += item.getTitle() + " " + item.getItems().get(i) + "\n";
            }
            // With title "Tel" and entries "1" and "2" the loop builds "Tel 1\nTel 2\n", which
            // becomes "Tel 1\nTel 2"; with no entries the string stays empty and this trim is
            // skipped.
            if (allStr.length() > 0)
                allStr = allStr.substring(0, allStr.lastIndexOf("\n"));
            holder.valueView.setText(allStr);

            // The cast requires the value view's parent to be a LinearLayout; otherwise it throws
            // ClassCastException.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.valueView.getLayoutParams();
            params.weight = 2.0F;
            holder.valueView.setLayoutParams(params);
        }

        return convertView;
    }
}
