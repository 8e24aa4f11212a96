/*
 * Shows each Quote in the list as one confirmation row with its description, a BUY or SELL label,
 * and two formatted numbers, reusing inflated rows through a holder kept in the view's tag.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.common.FeedConfig.NumberSuffixMode;
import app.common.FormatUtil;
import app.model.Quote;
import id.co.belviria.postmaterial.R;

import java.util.List;

public class ConfirmListAdapter2 extends ArrayAdapter<Quote> {

	private class ConfirmHolder {
		TextView codeView;
		TextView bsView;
		TextView priceView;
		TextView volumeView;
	}

	public ConfirmListAdapter2(Context context, List<Quote> items) {
		// getView is overridden and inflates adapter_confirm_list itself, so the resource id given
		// to the base class is not used for these rows.
		super(context, -1, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// reuse views
		ConfirmHolder viewHolder;
		// The four TextViews are looked up only when a row is first inflated. A recycled row gets
		// them back from its tag.
		if (convertView == null) {
			viewHolder = new ConfirmHolder();
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_confirm_list, parent, false);
			viewHolder.codeView = (TextView) convertView.findViewById(R.id.textView_code);
			viewHolder.bsView = (TextView) convertView.findViewById(R.id.textView_bs);
			viewHolder.priceView = (TextView) convertView.findViewById(R.id.textView_price);
			viewHolder.volumeView = (TextView) convertView.findViewById(R.id.textView_volume);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ConfirmHolder) convertView.getTag();
		}

		Quote quote = getItem(position);
		// A null item leaves the row showing whatever text it already had.
		if (quote != null) {
			viewHolder.codeView.setText(quote.getDescription());
			// An even type gives BUY and an odd one gives SELL. For example, type 0 gives BUY and
			// type 3 gives SELL.
			viewHolder.bsView.setText(quote.getType() % 2 == 0 ? "BUY" : "SELL");
			viewHolder.priceView.setText(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, quote.getValue()));
			// The volume column is filled from getBid, not from a volume getter.
			viewHolder.volumeView.setText(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, quote.getBid()));
		}
		return convertView;
	}
}
