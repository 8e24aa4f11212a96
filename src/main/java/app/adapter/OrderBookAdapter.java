/*
 * Shows an order book where row i pairs the i-th bid with the i-th offer. getItem builds that pair
 * on the fly from the two lists, and getCount is the length of the longer list. getOpenInterest is
 * used as the price throughout. notifyDataSetChanged sorts the caller's lists in place, bids from
 * high to low and offers from low to high, so the lists must be changed before it is called.
 * Prices are coloured against the market's previous price and shaded when they fall within its
 * low–high range. Tapping a price copies it into priceInput.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import app.common.FeedConfig.NumberSuffixMode;
import app.common.FormatUtil;
import app.model.Position2;
import app.model.Trade;
import app.model.TradePair;
import androidx.core.content.ContextCompat;
import id.co.belviria.postmaterial.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OrderBookAdapter extends ArrayAdapter<TradePair> implements OnClickListener {

    private class OrderBookHolder {
        TextView bidPriceView;
        TextView bidVolView;
        TextView offerPriceView;
        TextView offerVolView;
    }

    /**
     * May be null. Colouring and shading then fall back to white and transparent.
     */
    private Position2 market;
    /**
     * Held by reference and sorted in place. The caller updates these lists and then calls
     * notifyDataSetChanged.
     */
    private List<Trade> bids;
    private List<Trade> offers;
    private EditText priceInput;

    public OrderBookAdapter(Context context, List<Trade> bids, List<Trade> offers, Position2 market, EditText priceEdit) {
        // No list is given to the base class. Counts and items come only from the overrides below.
        super(context, -1);
        this.bids = bids;
        this.offers = offers;
        this.market = market;
        this.priceInput = priceEdit;
    }

    /**
     * Does not redraw. New colours appear on the next notifyDataSetChanged or scroll.
     */
    public void setMarket(Position2 market) {
        this.market = market;
    }

    /**
     * For example, 5 bids and 3 offers give 5 rows, and rows 3–4 have an empty offer side.
     */
    public int getCount() {
        return Math.max(offers.size(), bids.size());
    }

    /**
     * Drop-down rows use the same layout and binding as normal rows.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        OrderBookHolder holder;

        if (convertView == null) {
            holder = new OrderBookHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_order_book, parent, false);
            holder.bidPriceView = (TextView) convertView.findViewById(R.id.textView_bidPrice);
            holder.bidVolView = (TextView) convertView.findViewById(R.id.textView_bidVol);
            holder.offerPriceView = (TextView) convertView.findViewById(R.id.textView_offerPrice);
            holder.offerVolView = (TextView) convertView.findViewById(R.id.textView_offerVol);

            // Click listeners are attached only when the row is created and priceInput is
            // non-null. The adapter itself handles the click.
            if (priceInput != null) {
                holder.bidPriceView.setClickable(true);
                holder.offerPriceView.setClickable(true);
                holder.bidPriceView.setOnClickListener(this);
                holder.offerPriceView.setOnClickListener(this);
            }

            convertView.setTag(holder);
        } else {
            holder = (OrderBookHolder) convertView.getTag();
        }

        TradePair tradePair = getItem(position);

        // Every cell starts invisible with a -1 tag, so a recycled row with a missing side shows
        // blank there. INVISIBLE, not GONE, keeps the columns aligned.
        holder.bidVolView.setVisibility(View.INVISIBLE);
        holder.bidPriceView.setVisibility(View.INVISIBLE);
        holder.offerPriceView.setVisibility(View.INVISIBLE);
        holder.offerVolView.setVisibility(View.INVISIBLE);
        holder.bidPriceView.setTag(Integer.valueOf(-1));
        holder.offerPriceView.setTag(Integer.valueOf(-1));

        if (tradePair != null) {
            if (tradePair.getFirst() != null) { // Bid Side

                holder.bidVolView.setText(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, tradePair.getFirst().getTotalVolume()));
                holder.bidPriceView.setText(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, tradePair.getFirst().getOpenInterest()));

                // Volume is coloured by the price it belongs to, so both cells share one colour.
                colorPrice(holder.bidPriceView, tradePair.getFirst().getOpenInterest());
                colorPrice(holder.bidVolView, tradePair.getFirst().getOpenInterest());

                // Highlights prices inside the inclusive range from getLowPrice to
                // getHighPrice.
                if (market != null && tradePair.getFirst().getOpenInterest() <= market.getHighPrice() && tradePair.getFirst().getOpenInterest() >= market.getLowPrice()) {
                    holder.bidPriceView.setBackgroundResource(R.color.grey_trans);
                    holder.bidVolView.setBackgroundResource(R.color.grey_trans);
                } else {
                    holder.bidPriceView.setBackgroundResource(R.color.transparent);
                    holder.bidVolView.setBackgroundResource(R.color.transparent);
                }

                holder.bidVolView.setVisibility(View.VISIBLE);
                holder.bidPriceView.setVisibility(View.VISIBLE);
                // The tag holds the raw price as a Long, so onClick writes plain digits such as
                // "1250" rather than the formatted text.
                holder.bidPriceView.setTag(Long.valueOf(tradePair.getFirst().getOpenInterest()));
            }

            if (tradePair.getSecond() != null) { // Offer Side

                holder.offerVolView.setText(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, tradePair.getSecond().getTotalVolume()));
                holder.offerPriceView.setText(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, tradePair.getSecond().getOpenInterest()));

                colorPrice(holder.offerPriceView, tradePair.getSecond().getOpenInterest());
                colorPrice(holder.offerVolView, tradePair.getSecond().getOpenInterest());

                // Uses the same inclusive low–high test as the bid side.
                if (market != null && tradePair.getSecond().getOpenInterest() <= market.getHighPrice() && tradePair.getSecond().getOpenInterest() >= market.getLowPrice()) {
                    holder.offerPriceView.setBackgroundResource(R.color.grey_trans);
                    holder.offerVolView.setBackgroundResource(R.color.grey_trans);
                } else {
                    holder.offerPriceView.setBackgroundResource(R.color.transparent);
                    holder.offerVolView.setBackgroundResource(R.color.transparent);
                }

                holder.offerPriceView.setVisibility(View.VISIBLE);
                holder.offerVolView.setVisibility(View.VISIBLE);
                holder.offerPriceView.setTag(Long.valueOf(tradePair.getSecond().getOpenInterest()));
            }
        }

        return convertView;
    }

    /**
     * Puts higher prices first. For example, 1250, 1260, 1255 become 1260, 1255, 1250.
     */
    private Comparator<Trade> descendingComparator = new Comparator<Trade>() {
        public int compare(Trade t1, Trade t2) {
            if (t1.getOpenInterest() > t2.getOpenInterest()) {
                return -1;
            } else if (t1.getOpenInterest() < t2.getOpenInterest()) {
                return 1;
            } else {
                return 0;
            }
        }
    };

    /**
     * Puts lower prices first, so the best offer is on row 0, next to the highest bid.
     */
    private Comparator<Trade> ascendingComparator = new Comparator<Trade>() {
        public int compare(Trade t1, Trade t2) {
            if (t1.getOpenInterest() > t2.getOpenInterest()) {
                return 1;
            } else if (t1.getOpenInterest() < t2.getOpenInterest()) {
                return -1;
            } else {
                return 0;
            }
        }
    };

    /**
     * Sorts bids high to low and offers low to high before notifying.
     */
    public void notifyDataSetChanged() {
        // keep the lists sorted
        Collections.sort(bids, descendingComparator);
        // Both sorts change the caller's lists, since this adapter holds them by reference.
        Collections.sort(offers, ascendingComparator);
        // notify the data of change
        super.notifyDataSetChanged();
    }

    /**
     * Writes the tag's text, which is the price stored for the tapped cell when it was bound.
     */
    @Override
    public void onClick(View view) {
        if (priceInput != null)
            priceInput.setText(view.getTag().toString());
    }

    /**
     * Compares against getPrevPrice: no market or 0 gives white, equal gives yellow, a higher price green and
     * a lower price red.
     */
    private void colorPrice(TextView textView, double price) {
        if (market == null || market.getPrevPrice() == 0) {
            textView.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
        } else if (market.getPrevPrice() == price) {
            textView.setTextColor(ContextCompat.getColor(this.getContext(), R.color.kim_view_yellow));
        } else if (market.getPrevPrice() < price) {
            textView.setTextColor(ContextCompat.getColor(this.getContext(), R.color.kim_ihsg_green));
        } else {
            textView.setTextColor(ContextCompat.getColor(this.getContext(), R.color.ihsg_red_font));
        }
    }

    /**
     * Builds a new pair on every call. A position past the end of a list leaves that side null,
     * and getView then hides that side.
     */
    @Override
    public TradePair getItem(int position) {
        TradePair tradePair = new TradePair();
        if (bids.size() > position) {
            Trade trade = bids.get(position);
            tradePair.setFirst(trade);
        }
        if (offers.size() > position) {
            Trade trade = offers.get(position);
            tradePair.setSecond(trade);
        }
        return tradePair;
    }

}
