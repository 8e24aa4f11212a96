/*
 * Shows a list of Summary entries in which a depth of -1 marks a section header row and any other
 * depth is used as the drawable resource of a flag image. Body rows show the name, the amount, the
 * change from price to amount and that change as a percentage, all tinted by the sign of the
 * change. Each row caches its views in a holder stored as the view's tag.
 */
package app.adapter;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import id.co.belviria.postmaterial.R;

import app.common.FeedConfig;
import app.common.FormatUtil;
import app.model.Summary;

import java.util.List;

/**
 * Adapter untuk daftar indeks regional
 */
public class RegionalIndexAdapter extends ArrayAdapter<Summary> {

    public RegionalIndexAdapter(Context context, int resource, List<Summary> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RegionalIndexHolder holder;

        // Views are looked up once when a row is inflated; recycled rows reuse the holder from
        // their tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_regional_index, parent, false);
            holder = new RegionalIndexHolder(convertView);

            convertView.setTag(holder);
        } else {
            holder = (RegionalIndexHolder) convertView.getTag();
        }

        Summary summary = getItem(position);
        if (summary != null) {
            // Exactly one of header and body is visible; both are set every time because a
            // recycled row may have been the other kind.
            holder.headerView.setVisibility(summary.getDepth() != -1 ? View.GONE : View.VISIBLE);
            holder.bodyView.setVisibility(summary.getDepth() == -1 ? View.GONE : View.VISIBLE);

            if (summary.getDepth() != -1) {
                // For amount 7100 and price 7000 the change is 100, shown as is and passed to
                // formatPercent with the price as its base.
                double change = summary.getAmount() - summary.getPrice();

                // The depth value itself is passed as the image resource id.
                holder.flagView.setImageResource(summary.getDepth());
                holder.codeView.setText(summary.getName());
                holder.lastValueView.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, summary.getAmount()));
                holder.changeView.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, change));
                holder.changePercentView.setText(FormatUtil.formatPercent(change, summary.getPrice()));

                // Red is the default, so only a negative change keeps it; a positive change turns
                // green and zero turns yellow.
                int color = ContextCompat.getColor(getContext(), R.color.ihsg_red_font);
                if (change > 0) {
                    color = ContextCompat.getColor(getContext(), R.color.kim_ihsg_green);
                } else if (change == 0) {
                    color = ContextCompat.getColor(getContext(), R.color.kim_view_yellow);
                }

                holder.codeView.setTextColor(color);
                holder.lastValueView.setTextColor(color);
                holder.changeView.setTextColor(color);
                holder.changePercentView.setTextColor(color);
            } else {
                // Header rows set only the header text; the hidden body views keep old values from
                // recycling.
                holder.headerView.setText(summary.getName());
            }
        }

        return convertView;
    }

    private class RegionalIndexHolder {

        TextView headerView;
        View bodyView;
        ImageView flagView;
        TextView codeView;
        TextView lastValueView;
        TextView changeView;
        TextView changePercentView;

        RegionalIndexHolder(View convertView) {
            headerView = (TextView) convertView.findViewById(R.id.textView_header);
            bodyView = convertView.findViewById(R.id.view_body);
            flagView = (ImageView) convertView.findViewById(R.id.imageView_flag);
            codeView = (TextView) convertView.findViewById(R.id.textView_regionalIndexCode);
            lastValueView = (TextView) convertView.findViewById(R.id.textView_lastValue);
            changeView = (TextView) convertView.findViewById(R.id.textView_change);
            changePercentView = (TextView) convertView.findViewById(R.id.textView_changePercent);
        }
    }
}
