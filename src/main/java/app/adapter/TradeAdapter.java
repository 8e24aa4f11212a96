/*
 * Lists trades as rows of time, code, side, price and volume, adding trade number, gross value,
 * fee and net columns when the TradeFragment reports the wide list type. The side comes from the
 * parity of the quantity, and the net figure adds or subtracts the fee depending on that side.
 * Codes outside the sharia list are struck through whenever the sharia-account flag is on.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.StockData;
import app.model.StockHolding;
import app.order.conditional.TradeFragment;

import id.co.belviria.postmaterial.R;

import java.util.List;

public class TradeAdapter extends ArrayAdapter<StockHolding> {

    /**
     * Queried on every bind for the list type, which decides whether the wide columns are set up
     * and filled.
     */
    private TradeFragment viewSettings;
    /**
     * Indexed by quantity parity: an even quantity is BUY and an odd one is SELL.
     */
    private final String[] sideLabels = { "BUY", "SELL" };

    public TradeAdapter(Context context, List<StockHolding> objects, TradeFragment viewSettings) {
        super(context, -1, objects);

        this.viewSettings = viewSettings;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StockHolding transaction = getItem(position);
        TradeViewHolder h;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.adapter_trade, parent, false);
            h = new TradeViewHolder();
            h.time = (TextView) convertView.findViewById(R.id.textView_time);
            h.stockCode = (TextView) convertView.findViewById(R.id.textView_stockCode);
            h.bs = (TextView) convertView.findViewById(R.id.textView_bs);
            h.price = (TextView) convertView.findViewById(R.id.textView_price);
            h.volume = (TextView) convertView.findViewById(R.id.textView_volume);

            // The wide-only views are looked up and shown only when a row is inflated in wide
            // mode; in holders built in narrow mode they stay null.
            if (viewSettings.getTradeListType() == FeedConfig.OrderListType.TRADE_LIST_WIDE) {
                h.tradeNo = (TextView) convertView.findViewById(R.id.textView_tradeNo);
                h.value = (TextView) convertView.findViewById(R.id.textView_value);
                h.fee = (TextView) convertView.findViewById(R.id.textView_fee);
                h.net = (TextView) convertView.findViewById(R.id.textView_net);

                h.tradeNo.setVisibility(View.VISIBLE);
                h.value.setVisibility(View.VISIBLE);
                h.fee.setVisibility(View.VISIBLE);
                h.net.setVisibility(View.VISIBLE);
            }

            convertView.setTag(h);
        } else {
            h = (TradeViewHolder) convertView.getTag();
        }

        if (transaction != null) {
            // Example: quantity 4 gives 0 (BUY), and quantity 7 gives 1 (SELL).
            int bsPos = transaction.getQuantity() % 2;

            // The time column shows the unit text, and the volume column shows getValue.
            h.time.setText(transaction.getUnit());
            h.stockCode.setText(transaction.getName());
            h.bs.setText(sideLabels[ bsPos ]);
            h.price.setText(FormatUtil.formatValue(
                    FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, transaction.getPrice()));
            h.volume.setText(FormatUtil.formatValue(
                    FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, transaction.getValue()));

            // Codes not in shariaCodes are struck through while hasSyariahAccount is on. Both branches
            // run because views are recycled, and the strike branch replaces all other paint
            // flags.
            if (StockData.shariaCodes.contains(transaction.getName()) || !StockData.hasSyariahAccount)
                h.stockCode.setPaintFlags(h.stockCode.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            else
                h.stockCode.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

            if (viewSettings.getTradeListType() == FeedConfig.OrderListType.TRADE_LIST_WIDE) {
                // Gross is price times value times the code's rating, e.g. 1000 × 5 × 100 =
                // 500000.
                double gross = transaction.getPrice() * transaction.getValue();
                gross *= FormatUtil.getRating(transaction.getName());

                double fee = transaction.getTotal();
                double net;

                // BUY adds the fee and SELL subtracts it: with a gross of 500000 and a fee of
                // 1500, net is 501500 for a buy and 498500 for a sell.
                if (  bsPos == 0 ) {
                    net = gross + fee;
                } else {
                    net = gross - fee;
                }

                // The trade number comes from getSymbol.
                h.tradeNo.setText(transaction.getSymbol());
                h.value.setText(FormatUtil.formatValue(
                        FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, gross));
                // A zero fee, and below it a zero net, are shown as "N/A" instead of a number.
                h.fee.setText(transaction.getTotal() == 0 ? "N/A" : FormatUtil.formatValue(
                        FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, transaction.getTotal()));
                h.net.setText(net == 0 ? "N/A" : FormatUtil.formatValue(
                        FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, net ));
            }
        }

        return convertView;
    }

    private class TradeViewHolder {
        // reusables
        TextView time;
        TextView stockCode;
        TextView bs;
        TextView price;
        TextView volume;

        // trade wide list only
        TextView tradeNo;
        TextView fee;
        TextView value;
        TextView net;
    }
}
