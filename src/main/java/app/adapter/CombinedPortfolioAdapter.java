/*
 * Renders each Group, one per stock code, as a portfolio list row in one of two modes fixed at
 * construction: a code-only row with strike-through marking, or a row of market price columns plus
 * a grid of per-account figures. getView builds a ViewHolder once per inflated view and keeps it
 * as the view's tag. Each bind then looks up the stock's market data by the group name and walks
 * visibleColumns in order, filling either a dedicated view or the next free field column in every
 * account row. Finally it sums the per-account holdings into value, share and lot totals.
 * StockData supplies the account list and the sharia and session lookups.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.StockData;
import app.model.Group;
import app.model.Position2;
import app.model.portfolio.PriceLevel;
import id.co.belviria.postmaterial.R;

import java.util.ArrayList;
import java.util.List;

public class CombinedPortfolioAdapter extends ArrayAdapter<Group> {

    /**
     * Fixed for the adapter's life, so every recycled view was built for this mode and the holder
     * fields of the other mode stay null.
     */
    private boolean showCodeOnly;
    /**
     * Column names in display order; that order decides which field column each per-account column
     * takes. Names not matched by the switch in getView are ignored.
     */
    private List<String> visibleColumns;

    public CombinedPortfolioAdapter(Context context, List<Group> objects, boolean showCodeOnly) {
        // The -1 layout id is never used because getView inflates its own layout; objects becomes
        // the adapter's backing list.
        super(context, -1, objects);
        this.showCodeOnly = showCodeOnly;
        visibleColumns = new ArrayList<>();
    }

    /**
     * Copies the names, so later changes to newColumns do not reach the adapter, then redraws
     * every visible row.
     */
    public void setVisibleColumns(List<String> newColumns) {
        visibleColumns.clear();
        visibleColumns.addAll(newColumns);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        // A new view gets a holder that finds each child view once; a recycled view reuses the
        // holder from its tag.
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.adapter_combined_portfolio, parent, false);
            holder = new ViewHolder();
            // Only the views for the chosen mode are looked up and made visible; the holder's
            // other view fields stay null.
            if (showCodeOnly) {
                holder.codeView = (TextView) view.findViewById(R.id.textView_stockCode);
                holder.codeView.setVisibility(View.VISIBLE);
            } else {
                holder.lastView = (TextView) view.findViewById(R.id.textView_last);
                holder.changeView = (TextView) view.findViewById(R.id.textView_change);
                holder.changePercentView = (TextView) view.findViewById(R.id.textView_changePercent);
                holder.stockValueView = (TextView) view.findViewById(R.id.textView_stockValue);
                holder.volShareView = (TextView) view.findViewById(R.id.textView_volShare);
                holder.volLotView = (TextView) view.findViewById(R.id.textView_volLot);
                holder.stockValueView.setVisibility(View.VISIBLE);
                holder.volShareView.setVisibility(View.VISIBLE);
                holder.volLotView.setVisibility(View.VISIBLE);
                holder.volShareView = (TextView) view.findViewById(R.id.textView_volShare);
                holder.volLotView = (TextView) view.findViewById(R.id.textView_volLot);

                // Ten rows of ten fields each. StockData.accounts must have at most ten entries, and
                // at most ten field-based columns may be visible, or the fieldRows lookups throw.
                holder.addFieldRow(view.findViewById(R.id.view_accBalance1));
                holder.addFieldRow(view.findViewById(R.id.view_accBalance2));
                holder.addFieldRow(view.findViewById(R.id.view_accBalance3));
                holder.addFieldRow(view.findViewById(R.id.view_accBalance4));
                holder.addFieldRow(view.findViewById(R.id.view_accBalance5));
                holder.addFieldRow(view.findViewById(R.id.view_accBalance6));
                holder.addFieldRow(view.findViewById(R.id.view_accBalance7));
                holder.addFieldRow(view.findViewById(R.id.view_accBalance8));
                holder.addFieldRow(view.findViewById(R.id.view_accBalance9));
                holder.addFieldRow(view.findViewById(R.id.view_accBalance10));
            }

            // Storing the holder as the tag lets recycled views skip every findViewById lookup.
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // index of the per-row field column being filled
        int f = 0;
        Group stockGroup = getItem(position);
        if (stockGroup != null) {
            if (showCodeOnly) {
                // Strike-through marks a code that is missing from shariaCodes, and only while
                // hasSyariahAccount is set.
                if (StockData.shariaCodes.contains(stockGroup.getName()) || !StockData.hasSyariahAccount)
                    holder.codeView.setPaintFlags(holder.codeView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                else
                    holder.codeView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                holder.codeView.setText(stockGroup.getName());
            } else {
                // Market data for the code in the RG category. It is null when not found, and each
                // column then shows "-" or falls back to the holding's own price.
                Position2 theStock = FormatUtil.findStock(stockGroup.getName(), FeedConfig.ReportCategory.RG);
                // Shares per lot for this code, used to turn share counts into lots; for example a
                // count of 500 with 100 gives 5.
                double multiplier = FormatUtil.getRating(stockGroup.getName());

                // The three price views sit at fixed places in the layout. Listing them only
                // toggles their visibility, their order in visibleColumns does not move them, and
                // they use no field column.
                holder.lastView.setVisibility(visibleColumns.contains("Last")?View.VISIBLE:View.GONE);
                holder.changeView.setVisibility(visibleColumns.contains("Change")?View.VISIBLE:View.GONE);
                holder.changePercentView.setVisibility(visibleColumns.contains("Change(%)")?View.VISIBLE:View.GONE);

                // Each field-based column fills column f in every account row and then advances f,
                // so the third such name listed lands in field 3. Text colour is set on every
                // write because recycled views may still carry a green or red from another stock.
                for (int vc=0; vc<visibleColumns.size(); vc++) {
                    String code = visibleColumns.get(vc);
                    int index = -1;
                    // Maps a column name to a case below; an unknown name leaves index at -1,
                    // which matches no case and uses no field column.
                    switch (code) {
                        case "Last":
                            index = 0;
                            break;
                        case "Change":
                            index = 1;
                            break;
                        case "Change(%)":
                            index = 2;
                            break;
                        case "Average":
                            index = 3;
                            break;
                        case "Vol(Shares)":
                            index = 4;
                            break;
                        case "Vol(Lot)":
                            index = 5;
                            break;
                        case "Stock Value":
                            index = 6;
                            break;
                        case "G/L":
                            index = 7;
                            break;
                        case "G/L(%)":
                            index = 8;
                            break;
                        case "G/L Price":
                            index = 9;
                            break;
                    }
                    switch (index) {
                        case 0:
                            // Shows getLastPrice, or getPrevPrice when getLastPrice is zero; "-"
                            // when no stock is found.
                            holder.lastView.setText(theStock != null ? FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, theStock.getLastPrice() == 0 ? theStock.getPrevPrice() : theStock.getLastPrice()) : "-");
                            break;
                        case 1:
                            // A missing stock or a zero getLastPrice shows "+0" in the neutral
                            // colour instead of a computed change.
                            if (theStock != null && theStock.getLastPrice() != 0) {
                                // For example, a last price of 110 and a previous price of 100
                                // give 10, shown with a "+" prefix in green; a negative change
                                // gets no prefix here.
                                double change1 = theStock.getLastPrice() - theStock.getPrevPrice();
                                holder.changeView.setText(new StringBuilder().append(change1 >= 0 ? "+" : "").append(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, change1)).toString());
                                holder.changeView.setTextColor(ContextCompat.getColor(getContext(), colorForChange(change1)));
                            } else {
                                holder.changeView.setText("+0");
                                holder.changeView.setTextColor(ContextCompat.getColor(getContext(), R.color.kim_view_yellow));
                            }
                            break;
                        case 2:
                            if (theStock != null && theStock.getLastPrice() != 0) {
                                double change = theStock.getLastPrice() - theStock.getPrevPrice();
                                // formatPercent gets the raw change and the previous price as its
                                // base; the "+" is added here only for a non-negative change.
                                holder.changePercentView.setText(new StringBuilder().append(change >= 0 ? "+" : "").append(FormatUtil.formatPercent(change, theStock.getPrevPrice())).toString());
                                holder.changePercentView.setTextColor(ContextCompat.getColor(getContext(), colorForChange(change)));
                            } else {
                                holder.changePercentView.setText("+0.00%");
                                holder.changePercentView.setTextColor(ContextCompat.getColor(getContext(), R.color.kim_view_yellow));
                            }
                            break;
                        case 3:
                            // The row index matches the account's position in StockData.accounts,
                            // and each holding is looked up in the group by account number. This
                            // column shows getOrderQty, with "-" for no holding or a zero count.
                            for (int row = 0; row < StockData.accounts.size(); row++) {
                                PriceLevel item = stockGroup.getItem(StockData.accounts.get(row).getAccountNumber());
                                holder.fieldRows.get(row).get(f).setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                                holder.fieldRows.get(row).get(f).setText((item == null || item.getCount() == 0) ? "-" : FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, item.getOrderQty()));
                            }
                            f++;
                            break;
                        case 4:
                            // Shows the raw share count per account, with the same "-" rule.
                            for (int row = 0; row < StockData.accounts.size(); row++) {
                                PriceLevel item = stockGroup.getItem(StockData.accounts.get(row).getAccountNumber());
                                holder.fieldRows.get(row).get(f).setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                                holder.fieldRows.get(row).get(f).setText((item == null || item.getCount() == 0) ? "-" : FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, item.getCount()));
                            }
                            f++;
                            break;
                        case 5:
                            // Shows lots as count divided by multiplier; for example 250 shares
                            // with 100 give 2.5.
                            for (int row = 0; row < StockData.accounts.size(); row++) {
                                PriceLevel item = stockGroup.getItem(StockData.accounts.get(row).getAccountNumber());
                                holder.fieldRows.get(row).get(f).setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                                holder.fieldRows.get(row).get(f).setText((item == null || item.getCount() == 0) ? "-" : FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, (item.getCount() / multiplier)));
                            }
                            f++;
                            break;
                        case 6:
                            // Without market data the value uses the holding's own getPrice; for
                            // example 500 shares at 118 give 59000.
                            if (theStock == null) {
                                for (int row = 0; row < StockData.accounts.size(); row++) {
                                    PriceLevel item = stockGroup.getItem(StockData.accounts.get(row).getAccountNumber());
                                    holder.fieldRows.get(row).get(f).setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                                    holder.fieldRows.get(row).get(f).setText(item == null ?
                                          "-" :
                                          (item.getCount() == 0 ?
                                          "-" :
                                          FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, item.getCount() * item.getPrice())));
                                }
                            } else {
                                for (int row = 0; row < StockData.accounts.size(); row++) {
                                    PriceLevel item = stockGroup.getItem(StockData.accounts.get(row).getAccountNumber());
                                    // Same fallback as the Last column: getPrevPrice when
                                    // getLastPrice is zero.
                                    double price = theStock.getLastPrice() == 0 ? theStock.getPrevPrice() : theStock.getLastPrice();
                                    holder.fieldRows.get(row).get(f).setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                                    holder.fieldRows.get(row).get(f).setText((item == null || item.getCount() == 0) ? "-" : FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, item.getCount() * price));
                                }
                            }
                            f++;
                            break;
                        case 7:
                            // Shows getTotalQty as it is, coloured by its sign through
                            // colorForChange.
                            for (int row = 0; row < StockData.accounts.size(); row++) {
                                PriceLevel item = stockGroup.getItem(StockData.accounts.get(row).getAccountNumber());
                                if (item == null || item.getCount() == 0) {
                                    holder.fieldRows.get(row).get(f).setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                                    holder.fieldRows.get(row).get(f).setText("-");
                                } else {
                                    holder.fieldRows.get(row).get(f).setTextColor(ContextCompat.getColor(getContext(), colorForChange(item.getTotalQty())));
                                    holder.fieldRows.get(row).get(f).setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, item.getTotalQty()));
                                }
                            }
                            f++;
                            break;
                        case 8:
                            // Percentage of getPrice minus getOrderQty over getOrderQty: price 120
                            // and 100 pass 20 and 100 to formatPercent. The colour follows the
                            // sign of getTotalQty.
                            for (int row = 0; row < StockData.accounts.size(); row++) {
                                PriceLevel item = stockGroup.getItem(StockData.accounts.get(row).getAccountNumber());
                                if (item == null || item.getCount() == 0) {
                                    holder.fieldRows.get(row).get(f).setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                                    holder.fieldRows.get(row).get(f).setText("-");
                                } else {
                                    holder.fieldRows.get(row).get(f).setTextColor(ContextCompat.getColor(getContext(), colorForChange(item.getTotalQty())));
                                    holder.fieldRows.get(row).get(f).setText(FormatUtil.formatPercent((item.getPrice() - item.getOrderQty()), item.getOrderQty()));
                                }
                            }
                            f++;
                            break;
                        case 9:
                            // Shows getPrice minus getOrderQty, so 120 and 100 give 20, coloured
                            // by the sign of getTotalQty.
                            for (int row = 0; row < StockData.accounts.size(); row++) {
                                PriceLevel item = stockGroup.getItem(StockData.accounts.get(row).getAccountNumber());
                                if (item == null || item.getCount() == 0) {
                                    holder.fieldRows.get(row).get(f).setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                                    holder.fieldRows.get(row).get(f).setText("-");
                                } else {
                                    holder.fieldRows.get(row).get(f).setTextColor(ContextCompat.getColor(getContext(), colorForChange(item.getTotalQty())));
                                    holder.fieldRows.get(row).get(f).setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, (item.getPrice() - item.getOrderQty())));
                                }
                            }
                            f++;
                            break;
                    }
                }

                // Totals cover only rows whose alert key is in pinSessionsByAccount. For example, 500
                // shares at price 120 with multiplier 100 add 60000 value, 500 shares and 5 lots.
                double totalCount = 0, totalLot = 0, totalValue = 0;
                // Rows of accounts without a session entry are neither totalled nor passed to
                // showFirstFields, so their field visibility is left as it was. A holding with a
                // zero count passes the null check but adds nothing.
                for (int row = 0; row < StockData.accounts.size(); row++) {
                    if (StockData.pinSessionsByAccount.containsKey(StockData.accounts.get(row).getAccountNumber())) {
                        // f now counts the field-based columns filled above, so only that many
                        // fields stay shown in this row.
                        holder.showFirstFields(f, row);
                        PriceLevel item = stockGroup.getItem(StockData.accounts.get(row).getAccountNumber());
                        if (item != null) {
                            // When market data exists, the market price replaces the holding's own
                            // price, using the same previous-price fallback as the Last column.
                            double price = item.getPrice();
                            if (theStock != null)
                                price = theStock.getLastPrice() == 0 ? theStock.getPrevPrice() : theStock.getLastPrice();
                            totalValue += (item.getCount() * price);
                            totalCount += item.getCount();
                            totalLot += item.getCount() / multiplier;
                        }
                    }
                }
                // Totals are written on every bind; their views were made visible at creation and
                // do not depend on visibleColumns.
                holder.stockValueView.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, totalValue));
                holder.volShareView.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, totalCount));
                holder.volLotView.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, totalLot));
            }
        }

        return view;
    }

    /**
     * Maps a signed amount to a colour resource: green above zero, yellow at zero, red below zero,
     * and white only for NaN, which fails all three comparisons.
     */
    private int colorForChange(double change) {
        if (change > 0)
            return R.color.kim_ihsg_green;
        else if (change == 0)
            return R.color.kim_view_yellow;
        else if (change < 0)
            return R.color.ihsg_red_font;
        else
            return R.color.white;
    }

    /**
     * Caches the child views of one inflated row. fieldRows holds one list of ten field views per
     * account row, in the order addFieldRow was called.
     */
    private class ViewHolder {
        TextView codeView, lastView, changeView, changePercentView, stockValueView, volShareView, volLotView;
        List<List<TextView>> fieldRows = new ArrayList<>();

        /**
         * Hides every field of one account row; the row container itself stays visible.
         */
        private void hideRow(int index) {
            for (TextView tv : fieldRows.get(index))
                tv.setVisibility(View.GONE);
        }

        /**
         * Appends the ten field views of one row container in field1 to field10 order and makes
         * the container visible. The list index becomes the account row index used by getView.
         */
        void addFieldRow(View v) {
            List<TextView> fields = new ArrayList<>();
            fields.add((TextView) v.findViewById(R.id.textView_field1));
            fields.add((TextView) v.findViewById(R.id.textView_field2));
            fields.add((TextView) v.findViewById(R.id.textView_field3));
            fields.add((TextView) v.findViewById(R.id.textView_field4));
            fields.add((TextView) v.findViewById(R.id.textView_field5));
            fields.add((TextView) v.findViewById(R.id.textView_field6));
            fields.add((TextView) v.findViewById(R.id.textView_field7));
            fields.add((TextView) v.findViewById(R.id.textView_field8));
            fields.add((TextView) v.findViewById(R.id.textView_field9));
            fields.add((TextView) v.findViewById(R.id.textView_field10));
            v.setVisibility(View.VISIBLE);
            fieldRows.add(fields);
        }

        void showFirstFields(int firstFields, int rowIndex) {
            // Does nothing once firstFields reaches the row size of ten, so with ten field columns
            // every field keeps its visibility. Otherwise, for example with 3, all ten fields are
            // hidden and fields 1 to 3 are shown again.
            if (firstFields < fieldRows.get(rowIndex).size()) {
                hideRow(rowIndex);
                for (int i = 0; i < firstFields; i++)
                    fieldRows.get(rowIndex).get(i).setVisibility(View.VISIBLE);
            }
        }
    }
}
