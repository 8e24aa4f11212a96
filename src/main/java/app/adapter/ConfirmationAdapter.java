/*
 * Shows Profile entries as name and code pairs, using the same row for the closed view and the
 * dropdown, all in a single text colour. The colour is resolved once in the constructor and
 * applied when each row's holder is created.
 */
package app.adapter;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.Profile;

import id.co.belviria.postmaterial.R;

import java.util.List;

public class ConfirmationAdapter extends ArrayAdapter<Profile> {

    private int textColor;

    /**
     * resId is a colour resource, resolved to a colour value here; the -1 layout is unused because
     * getView inflates its own layout.
     */
    public ConfirmationAdapter(Context context, List<Profile> objects, int resId) {
        super(context, -1, objects);
        textColor = ContextCompat.getColor(getContext(), resId);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Dropdown rows reuse the same layout and binding as the selected view.
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ConfirmationViewHolder h;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.adapter_confirmation, parent, false);
            h = new ConfirmationViewHolder(convertView);
            convertView.setTag(h);
        } else {
            h = (ConfirmationViewHolder) convertView.getTag();
        }

        Profile profile = getItem(position);

        // A null entry leaves a recycled row showing the text it held before.
        if (profile != null) {
            h.nameText.setText(profile.getName());
            h.valueText.setText(profile.getCode());
        }

        return convertView;
    }

    private class ConfirmationViewHolder {

        TextView nameText;
        TextView valueText;

        ConfirmationViewHolder(View rootView) {
            nameText = (TextView) rootView.findViewById(R.id.textView_name);
            valueText = (TextView) rootView.findViewById(R.id.textView_value);

            // The colour is set only here, once per inflated row, because it stays the same for
            // the adapter's whole lifetime.
            nameText.setTextColor(textColor);
            valueText.setTextColor(textColor);
        }
    }
}
