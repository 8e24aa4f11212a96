/*
 * Lists the broker activity rows for one stock, chosen by the menu mode, and draws each row as
 * broker code, buy, sell and net volume. reloadItems reads the shared StockData tables, keeps only
 * brokers with some traded volume for that stock, and swaps the result into items and brokerMap.
 * The constructor and every notifyDataSetChanged call run reloadItems, so the rows reflect
 * StockData as it was at the last refresh. getView colours the broker code by the matching
 * TradeSummary count and the net figure by its sign.
 */
package app.adapter;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.StockData;
import app.model.TradeActivity;
import app.model.TradeSummary;

import id.co.belviria.postmaterial.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BrokerTradeAdapter extends ArrayAdapter<TradeActivity> {

	/**
	 * Fixed at construction; it picks which shared stock supplies the code in reloadItems.
	 */
	private FeedConfig.MenuItemType mode;
	
	/**
	 * Rows currently shown; getCount, getItem and getView all read this list instead of the
	 * ArrayAdapter's own list.
	 */
	private List<TradeActivity> items = new ArrayList<>();
	/**
	 * Broker label to summary, holding only brokers that have a row in items; getView reads it for
	 * the code colour.
	 */
	private HashMap<String, TradeSummary> brokerMap = new HashMap<>();
	
	public BrokerTradeAdapter(Context context, FeedConfig.MenuItemType mode) {
		// The -1 resource is never used, because getView inflates its own layout and no objects
		// are handed to the base class.
		super(context, -1);
		this.mode = mode;
		reloadItems();
	}

	private void reloadItems() {
		List<TradeActivity> filtered = new ArrayList<TradeActivity>();
		HashMap<String,TradeSummary> tempMap = new HashMap<>();
		
		// Any mode other than the two cases leaves the code empty, which skips the loop and leaves
		// the adapter with no rows.
		String code = "";
		switch(mode) {
			case TABLET_FEATURE:
				// When no compared stock is set, "PANS" in the RG category is looked up and stored
				// back into StockData, so later readers see the same stock.
				if (null == StockData.comparedStock) {
					StockData.comparedStock = FormatUtil.findStock("PANS", FeedConfig.ReportCategory.RG);
				}
				code = StockData.comparedStock.getSecurityCode();
				break;

			case COMPLETE_BOOK:
				try {
					if (null == StockData.selectedStock) {
						StockData.selectedStock = FormatUtil.findStock("PANS",	FeedConfig.ReportCategory.RG);
					}
					final String codeSelected = StockData.selectedStock.getSecurityCode();
					code = codeSelected;
				} catch(final Exception ex) {
					// no stock available, code stays empty
				}
				break;

			default:
				break;						
		}

		if (code.length() > 0) {	
			for (int ctr = 0; ctr < StockData.brokers.size(); ctr++) {
				TradeSummary broker = StockData.brokers.get(ctr);
				// Keys join the broker label and the stock code with a colon, e.g. broker "AB" and
				// code "PANS" give "AB:PANS".
				TradeActivity activity = StockData.activityByBrokerAndStock.get(String.format("%s:%s", broker.getLabel(), code));
				if (activity != null) {
					// A broker is kept when any one of the four volumes is positive; a missing
					// entry, or all four at zero, drops it.
					if (activity.getDomesticBuyVolume() > 0 || 
						activity.getForeignBuyVolume() > 0 ||
						activity.getDomesticSellVolume() > 0 ||
						activity.getForeignSellVolume() > 0) {
						filtered.add(activity);
						tempMap.put(broker.getLabel(), broker);
					}
				}				
			}
		}
				
		// The results are built in local collections and copied in only here, after filtering is
		// finished.
		items.clear();
		items.addAll(filtered);
		
		brokerMap.clear();
		brokerMap.putAll(tempMap);
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TradeActivity item = items.get(position);
		
		BrokerTradeViewHolder h;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.adapter_broker_trade, parent, false);
			
			h = new BrokerTradeViewHolder();
			h.code  = (TextView) convertView.findViewById(R.id.textView_code);
			h.buyVolume = (TextView) convertView.findViewById(R.id.textView_buyVolume);
			h.sellVolume = (TextView) convertView.findViewById(R.id.textView_sellVolume);
			h.netVolume = (TextView) convertView.findViewById(R.id.textView_netVolume);

			convertView.setTag(h);
		} else {
			h = (BrokerTradeViewHolder) convertView.getTag();
		}
		
		h.code.setText(item.getName());
		// brokerMap is keyed by broker label, so this lookup relies on the activity's name
		// matching the label of the broker it was found under.
		h.code.setTextColor(colorForBrokerType(brokerMap.get(item.getName()).getCount()));
		
		// Example: domestic buy 1500 plus foreign buy 500 gives 2000; sells of 2500 give a net of
		// -500, which is shown in red. An exact zero is shown in yellow.
		double buy = item.getDomesticBuyVolume() + item.getForeignBuyVolume();
		double sell = item.getDomesticSellVolume() + item.getForeignSellVolume();
		double net = buy - sell;
		
		h.buyVolume.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.SHORTEN_PLAIN, buy));
		h.sellVolume.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.SHORTEN_PLAIN, sell));
		h.netVolume.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.SHORTEN_PLAIN, net));
		
		// A colour is set on every branch because row views are recycled and would otherwise keep
		// a previous row's colour.
		if (net > 0)
			h.netVolume.setTextColor(ContextCompat.getColor(getContext(), R.color.kim_ihsg_green));
		else if (net < 0)
			h.netVolume.setTextColor(ContextCompat.getColor(getContext(), R.color.ihsg_red_font));
		else
			h.netVolume.setTextColor(ContextCompat.getColor(getContext(), R.color.kim_view_yellow));
		
		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		// The rows are rebuilt from StockData before the base class is told to redraw, so the
		// redraw sees current data.
		reloadItems();
		super.notifyDataSetChanged();
	}

	@Override
	public TradeActivity getItem(int position) {
		return items.get(position);
	}

	private class BrokerTradeViewHolder {
		TextView code;
		TextView buyVolume;
		TextView sellVolume;
		TextView netVolume;		
	}

	/**
	 * Maps the TradeSummary count to a colour: 1 is yellow, 2 aqua, 3 plum, and any other value
	 * white.
	 */
	private int colorForBrokerType(final int brokerType) {
		int textColor;
		switch(brokerType) {
			case 1: textColor = ContextCompat.getColor(getContext(), R.color.old_post_yellow);  	break;
			case 2: textColor = ContextCompat.getColor(getContext(), R.color.old_post_aqua);  	break;
			case 3: textColor = ContextCompat.getColor(getContext(), R.color.old_post_plum);  	break;
			default: textColor = ContextCompat.getColor(getContext(), R.color.white);  	break;
		}
		
		return textColor;		
	}	
}
