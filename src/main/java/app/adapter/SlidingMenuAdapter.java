/*
 * Feeds a menu list from a caller-supplied list of MenuItem, each row showing a title and an
 * optional icon. The superclass is given no items, so getCount and getItem both read the stored
 * list. That list is held by reference, so the caller's later changes to it show once the list is
 * redrawn.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.MenuItem;
import id.co.belviria.postmaterial.R;

import java.util.List;

public class SlidingMenuAdapter extends ArrayAdapter<MenuItem> {
    private List<MenuItem> items;

    public SlidingMenuAdapter(Context context, int resource, List<MenuItem> items) {
        super(context, resource);

        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_sliding_menu, parent, false);
            holder = new MenuViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MenuViewHolder) convertView.getTag();
        }

        MenuItem item = getItem(position);
        if (item != null) {
            holder.titleView.setText(item.getTitle());
            // -1 means the item has no icon
            if (item.getIconResId() != -1) {
                holder.iconView.setImageResource(item.getIconResId());
                holder.iconView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the icon's space so titles line up with rows that have icons.
                // The VISIBLE call above undoes this on a reused row.
                holder.iconView.setVisibility(View.INVISIBLE);
            }
        }

        return convertView;
    }

    @Override
    public MenuItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Finds the title and icon views once per inflated row.
     */
    private class MenuViewHolder {
        TextView titleView;
        ImageView iconView;

        MenuViewHolder(View root) {
            titleView = (TextView) root.findViewById(R.id.textView_menu_title);
            iconView = (ImageView) root.findViewById(R.id.imageView_menu_icon);
        }
    }
}
