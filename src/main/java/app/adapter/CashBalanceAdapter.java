/*
 * Shows a balance summary as rows whose items are string resource ids. Each id is both the row
 * title and the key that picks which figure of the current PriceSummary appears beside it. A
 * summary must be given through setBalance before any row with a listed id is drawn, because
 * bindRow reads it without a check. getView inflates or reuses a row and writes the title, then
 * hands the row to bindRow. bindRow formats the value, colours it by sign or in white, and for the
 * T+ rows adds a date to the title.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.common.FeedConfig;
import app.common.FormatUtil;
import app.model.portfolio.PriceSummary;
import androidx.core.content.ContextCompat;
import id.co.belviria.postmaterial.R;

import java.util.List;

public class CashBalanceAdapter extends ArrayAdapter<Integer> {
    /**
     * Summary read by bindRow for every row. It is replaced only through setBalance.
     */
    private PriceSummary balance;

    public CashBalanceAdapter(Context context, List<Integer> leftItems) {
        super(context, -1, leftItems);
    }

    public PriceSummary getBalance() {
        return balance;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BalanceViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_cash_balance, parent, false);
            holder = new BalanceViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.textView_title);
            holder.valueView = (TextView) convertView.findViewById(R.id.textView_value);
            convertView.setTag(holder);
        } else {
            holder = (BalanceViewHolder) convertView.getTag();
        }

        // The item is a string resource id, so the setText call below resolves it to text through
        // the int overload.
        Integer title = getItem(position);
        if (title != null) {
            // The base title is set on every call, which matters for reused rows. A T+ row may
            // carry an appended date, and bindRow rewrites the title only when the matching date
            // is present.
            holder.titleView.setText(title);

            bindRow(holder.titleView, holder.valueView, title);
        } else {
            holder.titleView.setText("");
            holder.valueView.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, 0.0));
        }

        return convertView;
    }

    /**
     * Picks the figure for a row by its title id. Rows for gains, losses, limits and the T+
     * amounts are coloured through colorFor, and the remaining rows are white. Every value uses
     * the NO_NUMBER_BEHIND suffix mode except the ratio row.
     */
    private void bindRow(TextView titleView, TextView valueView, int title) {
        switch (title) {
            case R.string.nett_today:
                valueView.setTextColor(colorFor(balance.getSumVolume()));
                valueView.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, balance.getSumVolume()));
                break;
            case R.string.previous_balance:
                valueView.setTextColor(colorFor(balance.getSumLow()));
                valueView.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, balance.getSumLow()));
                break;
            case R.string.end_balance:
                valueView.setTextColor(colorFor(balance.getSumClose()));
                valueView.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, balance.getSumClose()));
                break;
            case R.string.balance2:
                valueView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                valueView.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, balance.getRawD()));
                break;
            case R.string.redeemed:
                valueView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                valueView.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, balance.getRawC()));
                break;
            case R.string.stock_value:
                valueView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                valueView.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, balance.getSumTurnover()));
                break;
            // Equity is the sum of two fields: a sumClose of 1,000,000 and a sumTurnover of
            // 250,000 give 1,250,000.
            case R.string.equity:
                valueView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                valueView.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, balance.getSumClose() +
                        balance.getSumTurnover()));
                break;
            case R.string.issued:
                valueView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                valueView.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, balance.getRawB()));
                break;
            case R.string.issued_poin:
                valueView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                valueView.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, balance.getSumQty()));
                break;
            case R.string.opening:
                valueView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                valueView.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, balance.getRawA()));
                break;
            case R.string.trading_limit:
                valueView.setTextColor(colorFor(balance.getSumOpen()));
                valueView.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, balance.getSumOpen()));
                break;
            // The ratio is the only row formatted as a percent, and its colour still follows the
            // sign of sumHigh.
            case R.string.ratio:
                valueView.setTextColor(colorFor(balance.getSumHigh()));
                valueView.setText(FormatUtil.formatPercent(balance.getSumHigh(), 100.0));
                break;
            case R.string.gain_loss:
                valueView.setTextColor(colorFor(balance.getRawE()));
                valueView.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, balance.getRawE()));
                break;
            // The T+0 to T+5 rows each pair one date field with one price field. When the date is
            // set, the title becomes the label, a space and the date in dd-MM-yyyy form. Otherwise
            // the plain label written in getView stays.
            case R.string.t_plus_0:
                if (balance.getStartDate() != null) {
                    titleView.setText(getContext().getString(R.string.t_plus_0) + " " + FormatUtil.formatDate
                            (balance.getStartDate(), "dd-MM-yyyy"));
                }
                valueView.setTextColor(colorFor(balance.getMinPrice()));
                valueView.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, balance.getMinPrice()));
                break;
            case R.string.t_plus_1:
                if (balance.getEndDate() != null) {
                    titleView.setText(getContext().getString(R.string.t_plus_1) + " " + FormatUtil.formatDate
                            (balance.getEndDate(), "dd-MM-yyyy"));
                }
                valueView.setTextColor(colorFor(balance.getMaxPrice()));
                valueView.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, balance.getMaxPrice()));
                break;
            case R.string.t_plus_2:
                if (balance.getOpenDate() != null) {
                    titleView.setText(getContext().getString(R.string.t_plus_2) + " " + FormatUtil.formatDate
                            (balance.getOpenDate(), "dd-MM-yyyy"));
                }
                valueView.setTextColor(colorFor(balance.getFirstPrice()));
                valueView.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, balance.getFirstPrice()));
                break;
            case R.string.t_plus_3:
                if (balance.getCloseDate() != null) {
                    titleView.setText(getContext().getString(R.string.t_plus_3) + " " + FormatUtil.formatDate
                            (balance.getCloseDate(), "dd-MM-yyyy"));
                }
                valueView.setTextColor(colorFor(balance.getLastPrice()));
                valueView.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, balance.getLastPrice()));
                break;
            case R.string.t_plus_4:
                if (balance.getMinDate() != null) {
                    titleView.setText(getContext().getString(R.string.t_plus_4) + " " + FormatUtil.formatDate
                            (balance.getMinDate(), "dd-MM-yyyy"));
                }
                valueView.setTextColor(colorFor(balance.getAvgPrice()));
                valueView.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, balance.getAvgPrice()));
                break;
            case R.string.t_plus_5:
                if (balance.getMaxDate() != null) {
                    titleView.setText(getContext().getString(R.string.t_plus_5) + " " + FormatUtil.formatDate
                            (balance.getMaxDate(), "dd-MM-yyyy"));
                }
                valueView.setTextColor(colorFor(balance.getLastVolume()));
                valueView.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, balance.getLastVolume()));
                break;
            // Any other id shows zero in white, so an unknown title still gives a filled row.
            default:
                valueView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                valueView.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, 0.0));
        }
    }

    /**
     * Only stores the summary. It does not call notifyDataSetChanged, so rows already on screen
     * keep their old values until the list redraws them.
     */
    public void setBalance(PriceSummary priceSummary) {
        balance = priceSummary;
    }

    /**
     * Maps the sign of a value to a colour: below zero gives ihsg_red_font, exactly zero gives
     * kim_view_yellow and above zero gives kim_ihsg_green. For -0.5 the first test holds. -0.0
     * equals zero and gives yellow. NaN fails both tests and falls to the green branch.
     */
    private int colorFor(double value) {
        int result;

        if (value < 0) {
            result = ContextCompat.getColor(getContext(), R.color.ihsg_red_font);
        } else if (value == 0) {
            result = ContextCompat.getColor(getContext(), R.color.kim_view_yellow);
        } else {
            result = ContextCompat.getColor(getContext(), R.color.kim_ihsg_green);
        }

        return result;
    }

    /**
     * Holds the two text views found when a row is inflated, kept in the row's tag so that reuse
     * skips the lookups.
     */
    private class BalanceViewHolder {
        TextView titleView;
        TextView valueView;
    }
}
