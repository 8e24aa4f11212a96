/*
 * Shows StockNotice rows with stock, price, condition icon, status icon, a selection checkbox and
 * a delete button. Selection lives in rows, which runs parallel to the array given to the
 * constructor and is read by position; each checkbox change updates it and sends a local broadcast
 * with the currently selected ids. The delete button broadcasts one notice as JSON, and
 * removeSelectedNotices and addSelectedNotices hand the selected ids to CloudBot.resendNotices and
 * CloudBot.deleteNotices respectively.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.common.FeedConfig.MessageField;
import app.common.FeedConfig.NumberSuffixMode;
import app.common.FormatUtil;
import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.connection.cloudmessaging.CloudBot;
import id.co.belviria.postmaterial.connection.cloudmessaging.StockNotice;

import java.util.ArrayList;

import org.json.JSONException;

public class NoticeAdapter extends ArrayAdapter<StockNotice> {
    /**
     * Sized once from the constructor array, so getView can read only positions below that length.
     */
    NoticeRow[] rows;

    /**
     * Pairs a notice with its checkbox state, so the state survives when the row's view is reused
     * for another position.
     */
    private class NoticeRow {
        private StockNotice notice;
        private boolean selected = false;
    }

    private class NoticeCheckListener implements CompoundButton.OnCheckedChangeListener {
        NoticeRow row;
        public NoticeCheckListener(NoticeRow row)
        {
            this.row = row;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // The flag is set before getSelectedCodes runs, so the broadcast already includes this
            // change.
            row.selected = b;
            try{
                Intent deleteIntent = new Intent("id.co.belviria.postmaterial.action_notice");
                deleteIntent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                // setAction replaces the action passed to the Intent constructor, so the intent is
                // sent with the select_change action.
                deleteIntent.setAction("id.co.belviria.postmaterial.select_change");
                deleteIntent.putExtra(MessageField.CLASS_SOURCE.toString(), NoticeAdapter.class.getSimpleName());
                String[] ids = getSelectedCodes();
                // When nothing is selected the STRING extra is left out entirely, and receivers
                // see no extra rather than an empty array.
                if (ids != null) {
                    deleteIntent.putExtra(MessageField.STRING.toString(), ids);
                }
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(deleteIntent);
            }
            catch(Exception e)
            {
                // Any failure while building or sending the broadcast is printed and swallowed;
                // the flag stays changed.
                e.printStackTrace();
            }
        }
    }

    /**
     * The resource id only goes to the superclass; getView inflates adapter_notice_list itself.
     */
    public NoticeAdapter(Context context, int textViewResourceId, StockNotice[] objects) {
        super(context, textViewResourceId, objects);
        rows = new NoticeRow[objects.length];
        for (int i=0; i < objects.length; i++) {
            rows[i] = new NoticeRow();
            rows[i].notice = objects[i];
        }
    }

    private class NoticeDeleteListener implements View.OnClickListener {
        private StockNotice notice;
        public NoticeDeleteListener(StockNotice notice)
        {
            this.notice = notice;
        }
        @Override
        public void onClick(View view)
        {
            try{
                Intent deleteIntent = new Intent("id.co.belviria.postmaterial.action_notice");
                deleteIntent.addCategory("id.co.belviria.postmaterial.category_broadcast");
                // As in the checkbox listener, this action replaces the constructor's, so the
                // intent carries confirm_delete with the notice's JSON; if toJson throws, nothing
                // is sent.
                deleteIntent.setAction("id.co.belviria.postmaterial.confirm_delete");
                deleteIntent.putExtra(MessageField.STRING.toString(), notice.toJson());
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(deleteIntent);
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Walks rows in order, so rows 0 and 2 selected give their two ids in that order. It returns
     * null rather than an empty array when no row is selected, which callers check for.
     */
    private String[] getSelectedCodes() {
        ArrayList<String> ids = new ArrayList<>();
        for (NoticeRow r : rows) {
            if (r.selected) {
                ids.add(r.notice.getNoticeId());
            }
        }

        if (ids.size() > 0) {
            return ids.toArray(new String[ids.size()]);
        }

        return null;
    }

    public void removeSelectedNotices( ) {
        String[] ids = getSelectedCodes();
        if (ids != null && ids.length > 0) {
            // Both bulk calls are skipped when no row is selected or the adapter has no context.
            if (getContext() != null) {
                CloudBot.resendNotices(getContext(), ids);
            }
        }
    }

    public void addSelectedNotices()
    {
        String[] ids = getSelectedCodes();
        if (ids != null && ids.length > 0) {
            if (getContext() != null) {
                CloudBot.deleteNotices(getContext(), ids);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Only these two text views are filled; the switch picks the value for each id.
        int[] view_ids = { R.id.notice_row_stock, R.id.notice_row_price };
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.adapter_notice_list, null);
        }

        if (v != null) {
            NoticeRow row = rows[position];
            for (int i = 0; i < view_ids.length; i++) {
                TextView t = (TextView) v.findViewById(view_ids[i]);
                switch (view_ids[i]) {
                    case R.id.notice_row_price:
                        t.setText(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, row.notice.getPrice()));
                        break;
                    case R.id.notice_row_stock:
                        t.setText(row.notice.getStockId());
                        break;
                    default:
                        break;
                }
            }

            ImageView priceImg = (ImageView) v.findViewById(R.id.notice_row_image_price_cond);
            // Only the code "HPRICE" shows the high-price icon; any other code shows the low-price
            // icon.
            if (row.notice.getCode().equals("HPRICE")) {
                priceImg.setImageResource(R.drawable.hprice_notice);
            } else {
                priceImg.setImageResource(R.drawable.lprice_notice);
            }

            ImageView statusImg = (ImageView) v.findViewById(R.id.notice_row_image_status);
            // Sent notices show the inactive icon, unsent ones the active icon.
            if (row.notice.isSent()) {
                statusImg.setImageResource(R.drawable.inactive_notice);
            } else {
                statusImg.setImageResource(R.drawable.active_notice);
            }

            CheckBox cb = (CheckBox) v.findViewById(R.id.notice_check_selected);
            if (cb != null) {
                // The tick comes from the row, not the view, because views are reused across
                // positions. The reused view's listener still holds its old row, so it is dropped
                // before the tick is set.
                cb.setOnCheckedChangeListener(null);
                cb.setChecked(row.selected);
                cb.setOnCheckedChangeListener(new NoticeCheckListener(row));
            }

            Button remove = (Button) v.findViewById(R.id.notice_row_delete);
            // A fresh listener on each call binds the button to the notice now at this position,
            // since the view may have shown another notice before.
            remove.setOnClickListener(new NoticeDeleteListener(row.notice));
        }

        return v;

    }

}
