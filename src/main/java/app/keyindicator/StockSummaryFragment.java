/*
 * A fragment that shows one stock's summary (code, name, last value and price, volume and change
 * labels) above a sortable quote list. The visible columns of that list are chosen in a slide-out
 * setting panel. onCreateView builds the view tree once and wires the settings icon, the cover and
 * every header to a single SummaryPresenter. It then builds the quote adapter and the setting
 * adapter from the presenter's loaded selection. Closing the panel commits the checked columns to
 * the headers, the adapter filters and the presenter. bindStock fills the labels from a Position2
 * and colours each price against its previous price.
 */
package app.keyindicator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;

import app.adapter.SelectionAdapter;
import app.adapter.SortableStockAdapter;
import app.common.FormatUtil;
import app.common.StockData;
import app.common.FeedConfig;
import app.model.Position2;
import app.stock.detail.SummaryPresenter;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.activity.MainActivity;
import id.co.belviria.postmaterial.view.SortableHeader;
import id.co.belviria.postmaterial.view.StatusLabelHolder;

import java.util.ArrayList;
import java.util.List;

public class StockSummaryFragment extends Fragment
{
    /**
     * Cached on first inflate. Later onCreateView calls return this same tree, so the views,
     * adapters and presenter below persist as long as the fragment instance does.
     */
    private View rootView;

    private TextView stockCodeText;
    private TextView stockNameText;
    private TextView lastValueText;
    /**
     * Labelled "P: " and filled with getPrevPrice, the reference that every change colour in
     * bindStock is measured against.
     */
    private StatusLabelHolder priceStatus;
    private StatusLabelHolder openStatus;
    private StatusLabelHolder highStatus;
    private StatusLabelHolder lowStatus;
    /**
     * Created only in portrait, so it stays null in landscape. bindStock checks both of these
     * holders for null before writing to them.
     */
    private StatusLabelHolder volumeStatus;
    private StatusLabelHolder valueStatus;
    private StatusLabelHolder frequencyStatus;
    private StatusLabelHolder changeStatus;
    private StatusLabelHolder changePercentStatus;
    /**
     * Index 0 is the Code header. Indices 1 to 4 (portrait) or 1 to 7 (landscape) are the
     * selectable columns, and index i + 1 shows selected entry i.
     */
    private List<SortableHeader> quoteRows;

    private SortableStockAdapter quoteAdapter;
    private SelectionAdapter settingAdapter;
    private View mainContentView;
    private View coverView;
    /**
     * The panel's width is 0 while it is closed. toggleSettingPanel widens it to 250dp on open and
     * shrinks it back to 0 after the close animation.
     */
    private View settingView;
    private SummaryPresenter settingController;

    public StockSummaryFragment(){
    }

    /**
     * Stops the presenter before the view goes away. The null check covers a fragment whose view
     * was never created.
     */
    @Override
    public void onDestroyView()
    {
        if(settingController!=null)
        {
            settingController.stop();
        }
        super.onDestroyView();
    }



    /**
     * Re-sorting before notifying makes the redraw show rows in the current sort order after the
     * underlying data changes.
     */
    public void refreshQuoteList(){
        quoteAdapter.reapplySort();
        quoteAdapter.notifyDataSetChanged();
    }

    /**
     * Makes the same FormatUtil.refreshSelectedByMode(false) call that onCreateView makes before
     * the adapter is built, then re-sorts and redraws.
     */
    public void resetAndRefresh(){
        FormatUtil.refreshSelectedByMode(false);
        quoteAdapter.reapplySort();
        quoteAdapter.notifyDataSetChanged();
    }

    public void toggleSettingPanel(boolean show)
    {
        if(show)
        {
            // The panel and the distance both views slide left are the same 250dp, so the content
            // moves out exactly as far as the panel is wide.
            float offset = FormatUtil.dpToPx(getActivity(), 250);
            ViewGroup.LayoutParams lp = settingView.getLayoutParams();
            lp.width = (int) offset;
            settingView.setLayoutParams(lp);
            // A ViewPropertyAnimator keeps its listener between animations. Clearing it stops the
            // close listener from firing again when this open slide ends, which would collapse the
            // panel and save the selection straight away.
            mainContentView.animate().setListener(null).translationX(-offset).start();
            coverView.animate().translationX(-offset).start();
            // The cover sits over the shifted content, so a tap outside the panel reaches
            // settingController.
            coverView.setVisibility(View.VISIBLE);
        }
        else
        {
            // The width reset and the commit of the selection wait for the slide-back to finish,
            // so the panel is not collapsed while still on screen.
            mainContentView.animate().translationX(0).setListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    ViewGroup.LayoutParams lp = settingView.getLayoutParams();
                    lp.width = 0;
                    settingView.setLayoutParams(lp);

                    // collectChecked runs before anything reads getSelected, so updateQuoteRows
                    // and saveSummary both work from the newly checked columns.
                    settingAdapter.collectChecked();
                    updateQuoteRows();
                    if(settingController!=null)
                    {
                        settingController.saveSummary(settingAdapter.getSelected());
                    }

                    // The notify comes after updateQuoteRows has set the adapter's filters, so the
                    // list redraws with the new columns.
                    quoteAdapter.notifyDataSetChanged();
                }
            }).start();
            coverView.animate().translationX(0).start();
            // The cover is hidden at once rather than after the animation, so taps pass through
            // during the slide back.
            coverView.setVisibility(View.GONE);
        }
    }

    /**
     * Relabels and shows or hides the column headers to match the current selection, then hands
     * the selection to the adapter. It restores the sort icon on whichever visible header is still
     * sorted, or falls back to sorting by Code.
     */
    private void updateQuoteRows()
    {
        //Update quote headers
        List<String> temp = settingAdapter.getSelected();
        // Requires temp.size() to be at most quoteRows.size() - 1, otherwise get(i + 1) throws
        // IndexOutOfBoundsException. The SelectionAdapter is built with that same count (7 or 4).
        for (int i=0; i < temp.size(); i++)
        {
            quoteRows.get(i + 1).setTitle(temp.get(i));
        }

        //Update quote visibilities
        for (int i = 1; i < quoteRows.size(); i++)
        {
            // For example, in portrait (5 rows) with 3 selected, headers 1 to 3 are shown and
            // header 4 is hidden.
            if(i < temp.size() + 1)
            {
                quoteRows.get(i).setContainerVisible(true);
            }
            else
            {
                quoteRows.get(i).setContainerVisible(false);
            }
        }

        //Reapply sort
        quoteAdapter.setSelectedFilters(temp);
        // Stays true unless a header that is still shown carries the adapter's current sort field
        // as its title.
        boolean isRemoved = true;
        for(SortableHeader r : quoteRows)
        {
            // Every icon is hidden first, so at most the matching headers show one afterwards.
            r.hideSortIcon();
            // The index bound admits header 0 and the shown columns only. Hidden headers keep
            // stale titles from an earlier, longer selection, because the first loop never clears
            // them, and without this check they could match.
            if(quoteRows.indexOf(r) <= temp.size() && r.getTitle().equals(quoteAdapter.getSortField()))
            {
                r.setSortOrder(quoteAdapter.isDefaultOrder());
                isRemoved = false;
            }
        }

        // The sorted column was deselected, so the list is re-sorted by Code through index -1.
        // This is skipped when Code is already the sort field.
        if(isRemoved && !quoteAdapter.getSortField().equals("Code"))
        {
            updateSelectedQuote(-1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Everything up to the return runs only on the first call. Later calls reuse the cached
        // tree without rebinding anything.
        if(rootView == null)
        {
            rootView = inflater.inflate(R.layout.fragment_stock_summary, container, false);
            // The selected data is refreshed before the adapter is built from
            // StockData.shownActivities.
            FormatUtil.refreshSelectedByMode(false);

            coverView = rootView.findViewById(R.id.view_cover);
            mainContentView = rootView.findViewById(R.id.linearLayout_mainContent);
            settingView = rootView.findViewById(R.id.linearLayout_setting);

            View quoteContainer = rootView.findViewById(R.id.content_container);
            stockCodeText = (TextView) rootView.findViewById(R.id.textView_stockCode);
            stockNameText = (TextView) rootView.findViewById(R.id.textView_stockName);
            lastValueText = (TextView) rootView.findViewById(R.id.textView_lastValue);
            // Each status_N layout holds a name and a value TextView, and the holder wraps that
            // pair.
            priceStatus = new StatusLabelHolder((TextView) rootView.findViewById(R.id.status_1).findViewById(R.id.textView_statusName)
                    , (TextView) rootView.findViewById(R.id.status_1).findViewById(R.id.textView_statusValue));
            openStatus = new StatusLabelHolder((TextView) rootView.findViewById(R.id.status_2).findViewById(R.id.textView_statusName)
                    , (TextView) rootView.findViewById(R.id.status_2).findViewById(R.id.textView_statusValue));
            highStatus = new StatusLabelHolder((TextView) rootView.findViewById(R.id.status_3).findViewById(R.id.textView_statusName)
                    , (TextView) rootView.findViewById(R.id.status_3).findViewById(R.id.textView_statusValue));
            lowStatus = new StatusLabelHolder((TextView) rootView.findViewById(R.id.status_4).findViewById(R.id.textView_statusName)
                    , (TextView) rootView.findViewById(R.id.status_4).findViewById(R.id.textView_statusValue));
            changeStatus = new StatusLabelHolder((TextView) rootView.findViewById(R.id.status_5).findViewById(R.id.textView_statusName)
                    , (TextView) rootView.findViewById(R.id.status_5).findViewById(R.id.textView_statusValue));
            changePercentStatus = new StatusLabelHolder((TextView) rootView.findViewById(R.id.status_6).findViewById(R.id.textView_statusName)
                    , (TextView) rootView.findViewById(R.id.status_6).findViewById(R.id.textView_statusValue));
            valueStatus = new StatusLabelHolder((TextView) rootView.findViewById(R.id.status_7).findViewById(R.id.textView_statusName)
                    , (TextView) rootView.findViewById(R.id.status_7).findViewById(R.id.textView_statusValue));

            // Volume and frequency labels exist only in the portrait layout.
            if(!FormatUtil.isLandscape()) {
                volumeStatus = new StatusLabelHolder((TextView) rootView.findViewById(R.id.status_8).findViewById(R.id.textView_statusName)
                        , (TextView) rootView.findViewById(R.id.status_8).findViewById(R.id.textView_statusValue));
                frequencyStatus = new StatusLabelHolder((TextView) rootView.findViewById(R.id.status_9).findViewById(R.id.textView_statusName)
                        , (TextView) rootView.findViewById(R.id.status_9).findViewById(R.id.textView_statusValue));

                volumeStatus.setName("Vol: ");
                frequencyStatus.setName("Freq: ");
            }



            priceStatus.setName("P: ");
            openStatus.setName("O: ");
            highStatus.setName("H: ");
            lowStatus.setName("L: ");
            changeStatus.setName("Ch: ");
            changePercentStatus.setName("Ch(%): ");
            valueStatus.setName("Val: ");

            quoteRows = new ArrayList<>();
            // The Code header gets a null container. The visibility loops start at index 1, so it
            // is never hidden.
            quoteRows.add(new SortableHeader((TextView) quoteContainer.findViewById(R.id.textView_quoteCode)
                    , (ImageView) quoteContainer.findViewById(R.id.imageView_quoteCode), null));
            quoteRows.add(new SortableHeader((TextView) quoteContainer.findViewById(R.id.textView_quote1)
                    , (ImageView) quoteContainer.findViewById(R.id.imageView_quote1)
                    , quoteContainer.findViewById(R.id.quoteHeader1)));
            quoteRows.add(new SortableHeader((TextView) quoteContainer.findViewById(R.id.textView_quote2)
                    , (ImageView) quoteContainer.findViewById(R.id.imageView_quote2)
                    , quoteContainer.findViewById(R.id.quoteHeader2)));
            quoteRows.add(new SortableHeader((TextView) quoteContainer.findViewById(R.id.textView_quote3)
                    , (ImageView) quoteContainer.findViewById(R.id.imageView_quote3)
                    , quoteContainer.findViewById(R.id.quoteHeader3)));
            quoteRows.add(new SortableHeader((TextView) quoteContainer.findViewById(R.id.textView_quote4)
                    , (ImageView) quoteContainer.findViewById(R.id.imageView_quote4)
                    , quoteContainer.findViewById(R.id.quoteHeader4)));

            // Landscape adds columns 5 to 7, giving seven selectable columns against four in
            // portrait.
            if(FormatUtil.isLandscape()) {
                quoteRows.add(new SortableHeader((TextView) quoteContainer.findViewById(R.id.textView_quote5)
                        , (ImageView) quoteContainer.findViewById(R.id.imageView_quote5)
                        , quoteContainer.findViewById(R.id.quoteHeader5)));
                quoteRows.add(new SortableHeader((TextView) quoteContainer.findViewById(R.id.textView_quote6)
                        , (ImageView) quoteContainer.findViewById(R.id.imageView_quote6)
                        , quoteContainer.findViewById(R.id.quoteHeader6)));
                quoteRows.add(new SortableHeader((TextView) quoteContainer.findViewById(R.id.textView_quote7)
                        , (ImageView) quoteContainer.findViewById(R.id.imageView_quote7)
                        , quoteContainer.findViewById(R.id.quoteHeader7)));
            }

            // One presenter, given this fragment, handles clicks on the settings icon, the Code
            // header, the cover and each column header.
            settingController = new SummaryPresenter(this);
            rootView.findViewById(R.id.imageView_tabSetting).setOnClickListener(settingController);
            quoteRows.get(0).setOnTitleClickListener(settingController);
            coverView.setOnClickListener(settingController);

            for (int i = 1; i < quoteRows.size(); i++)
            {
                quoteRows.get(i).setOnTitleClickListener(settingController);
            }

            // The loaded selection feeds both adapters: the quote adapter uses it to pick columns,
            // and the setting adapter reports it back through getSelected.
            List<String> selected = settingController.loadSummary();
            // StockData.shownActivities is the list the quote rows are drawn from.
            quoteAdapter = new SortableStockAdapter(getActivity(), 0, StockData.shownActivities, selected, false);
            ListView listView_quote = (ListView) quoteContainer.findViewById(R.id.listView_quote);
            listView_quote.setAdapter(quoteAdapter);

            // The count passed here, 7 or 4, matches the number of selectable headers built for
            // the orientation.
            settingAdapter = new SelectionAdapter((MainActivity) getActivity(), selected, FeedConfig.ViewType.SUMMARY, FormatUtil.isLandscape()?7:4, (TextView) rootView.findViewById(R.id.textView_counter));
            ListView listView_setting = (ListView) rootView.findViewById(R.id.listView_setting);
            listView_setting.setAdapter(settingAdapter);

            //show initial state

            quoteRows.get(0).setSortOrder(true);
            // Applies the initial titles and visibility the same way updateQuoteRows does. It
            // relies on the same bound, selected.size() being at most quoteRows.size() - 1.
            for (int i=0; i < selected.size(); i++)
            {
                quoteRows.get(i + 1).setTitle(selected.get(i));
            }

            for (int i = 1; i < quoteRows.size(); i++)
            {
                if(i < selected.size() + 1)
                {
                    quoteRows.get(i).setContainerVisible(true);
                }
                else
                {
                    quoteRows.get(i).setContainerVisible(false);
                }

            }
        }

        return rootView;
    }

    /**
     * index is a position within the selection, and -1 means the Code column. For example, index 2
     * sorts by getSelected().get(2) and marks header 3; index -1 sorts by "Code" and marks header
     * 0.
     */
    public void updateSelectedQuote(int index){
        for (SortableHeader r : quoteRows)
        {
            // Clears every icon so only the newly sorted header shows one.
            r.hideSortIcon();
        }

        String sortField = "Code";
        if(index > -1)
            sortField = settingAdapter.getSelected().get(index);

        // The flag returned by sortBy is passed straight to the header, which uses it to draw its
        // sort icon.
        boolean isDefaultSortOrder = quoteAdapter.sortBy(sortField);
        quoteRows.get(index + 1).setSortOrder(isDefaultSortOrder);
    }

    /**
     * Fills the header labels from one Position2. Each call rewrites every value and colour, so
     * stale colours never carry over between stocks.
     */
    public void bindStock(Position2 position)
    {
        // The strike-through is cleared for codes in shariaCodes, or for every code when
        // hasSyariahAccount is off.
        if(StockData.shariaCodes.contains(position.getSecurityCode()) || !StockData.hasSyariahAccount){
            // Only the strike-through bit is cleared, and any other paint flags already set are
            // kept.
            stockCodeText.setPaintFlags(stockCodeText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            stockNameText.setPaintFlags(stockNameText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            // These assignments replace all paint flags with strike-through plus anti-aliasing,
            // rather than adding to the existing ones.
            stockCodeText.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
            stockNameText.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
        }
        stockCodeText.setText(position.getSecurityCode());
        stockNameText.setText(position.getSecurityName());
        // The "P" label always shows the previous price, whatever getLastPrice is.
        priceStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, position.getPrevPrice()));

        // Change is measured against getPrevPrice as the reference value. For example, 105 - 100
        // = 5 is shown as "+5" in green.
        double change = position.getLastPrice() - position.getPrevPrice();

        // A zero getLastPrice means there is no last value. All price fields then show the
        // reference value and the change is forced to 0, which shows as yellow.
        if(position.getLastPrice()==0)
        {
            change = 0;
            openStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, position.getPrevPrice()));
            highStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, position.getPrevPrice()));
            lowStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, position.getPrevPrice()));
            lastValueText.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, position.getPrevPrice()));
        }
        else
        {

            openStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, position.getOpenPrice()));
            highStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, position.getHighPrice()));
            lowStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, position.getLowPrice()));
            lastValueText.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, position.getLastPrice()));

        }
        // The change label, the percent label and the big last value share one colour, chosen from
        // the sign of change.
        if (change > 0)
        {
            changeStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
            changePercentStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
            lastValueText.setTextColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
        }
        else if (change < 0)
        {
            changeStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
            changePercentStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
            lastValueText.setTextColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
        }
        else
        {
            changeStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
            changePercentStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
            lastValueText.setTextColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
        }

        // Each of these fields is coloured against the reference getPrevPrice. A zero value or
        // an equal value is neutral yellow, a higher one green, and a lower one red.
        if(position.getHighPrice() == 0 || position.getHighPrice() == position.getPrevPrice())
            highStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
        else if (position.getHighPrice() > position.getPrevPrice())
            highStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
        else
            highStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));

        if(position.getOpenPrice() == 0 || position.getOpenPrice() == position.getPrevPrice())
            openStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
        else if (position.getOpenPrice() > position.getPrevPrice())
            openStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
        else
            openStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));

        if(position.getLowPrice() == 0 || position.getLowPrice() == position.getPrevPrice())
            lowStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
        else if (position.getLowPrice() > position.getPrevPrice())
            lowStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
        else
            lowStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));

        // A zero change also gets "+", so an unchanged or untraded stock reads "+0" rather than
        // "0".
        String positiveSign = (change >= 0) ? "+" : "";
        changeStatus.setValue(positiveSign + FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, change));

        // The percent uses getPrevPrice as its base. The "%" sign is stripped because the label
        // already reads "Ch(%)".
        String changePercent = FormatUtil.formatPercent(change, position.getPrevPrice());
        // The same sign prefix is reused here, so a rise of 5 from 100 shows a leading "+" in both
        // change labels.
        changePercent = positiveSign + changePercent.replace("%", "");
        changePercentStatus.setValue(changePercent);

        // Value and volume use the one-digit suffix mode, while frequency uses the two-digit mode.
        // In landscape the volume and frequency holders are null and are skipped.
        valueStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.SHORTEN_ONE_NUMBER_BEHIND, position.getValue()));
        if(volumeStatus!=null)
            volumeStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.SHORTEN_ONE_NUMBER_BEHIND, position.getVolume()));
        if(frequencyStatus!=null)
            frequencyStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.SHORTEN_TWO_NUMBER_BEHIND, position.getFrequency()));
    }
}
