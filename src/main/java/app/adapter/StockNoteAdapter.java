/*
 * Shows StockIdentifier rows with an optional code, name and note. All three views are looked up
 * on each bind and skipped if the layout lacks them, and each is hidden when its value is null. A
 * non-null note makes the code view visible again even when the code is null.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import id.co.belviria.postmaterial.R;

import app.model.corporate.StockIdentifier;

import java.util.List;

public class StockNoteAdapter extends ArrayAdapter<StockIdentifier> {

    /**
     * The resource id is passed to the super constructor, but getView always inflates
     * adapter_stock_note instead.
     */
    public StockNoteAdapter(Context context, int resource, List items) {
        super(context, resource, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The item is used without a null check, so every entry must be non-null.
        StockIdentifier stockNote = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_stock_note, parent, false);
        }

        TextView tvCode = ((TextView) convertView.findViewById(R.id.stock_note_code));
        TextView tvName = ((TextView) convertView.findViewById(R.id.stock_note_description));
        TextView tvNote = ((TextView) convertView.findViewById(R.id.sectionHeader_stockNote));

        if (tvCode != null) {
            if (stockNote.getCode() == null) {
                tvCode.setText(null);
                tvCode.setVisibility(View.GONE);
            } else {
                tvCode.setVisibility(View.VISIBLE);
                tvCode.setText(stockNote.getCode());
            }
        }
        if (tvName != null) {
            tvName.setText(stockNote.getName());
            if (stockNote.getName() == null) {
                tvName.setVisibility(View.GONE);
            } else {
                tvName.setVisibility(View.VISIBLE);
            }
        }
        if (tvNote != null) {
            tvNote.setText(stockNote.getNote());
            if (stockNote.getNote() != null) {
                // This step runs after the code step, so a row with a note but a null code still
                // shows the empty code view.
                if (tvCode != null) tvCode.setVisibility(View.VISIBLE);
                tvNote.setVisibility(View.VISIBLE);
            } else {
                tvNote.setVisibility(View.GONE);
            }
        }

        return convertView;
    }
}
