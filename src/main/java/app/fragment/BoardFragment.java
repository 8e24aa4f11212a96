/*
 * Shows a board of broker rows in a list with sortable column headers, a category tab bar and a
 * slide-out panel for choosing which columns appear. onCreateView builds the views once and routes
 * clicks to a BrokerQuoteController, which also loads and saves the chosen column names. The first
 * entry of quoteViews is built from the code views, and the entries after it follow the order of
 * the selection held by settingAdapter. Sorting lives in quoteAdapter: setActiveTab, selectQuote
 * and refreshQuotes ask it to sort, then mark the matching header with the direction it returns. A
 * changed selection takes effect only when the panel closes.
 */
package app.fragment;

import androidx.fragment.app.Fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.SelectionAdapter;
import app.adapter.StockListAdapter;
import app.broker.controller.BrokerQuoteController;
import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.StockData;
import app.model.TradeSummary;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.activity.MainActivity;
import id.co.belviria.postmaterial.view.SortableHeader;

import java.util.ArrayList;
import java.util.List;

public class BoardFragment extends Fragment {

    private View         rootView;
    private BrokerQuoteController presenter;
    private View         tabAllActive;
    private View         tabRgActive;
    private View         tabNgActive;
    private View         tabTnActive;
    private View         coverView;
    private TextView     quoteTitle;
    /**
     * Index 0 holds the code header and has no container; indices 1 to 5, plus 6 and 7 in
     * landscape, map to selected column positions 0 upward.
     */
    private List<SortableHeader> quoteViews;
    private StockListAdapter     quoteAdapter;
    private SelectionAdapter     settingAdapter;
    /**
     * setActiveTab does nothing when asked for the id stored here; onCreateView sets it to the All
     * tab.
     */
    private int          activeTab = -1;
    private View         mainContent;
    private View         settingPanel;


    /**
     * Sorts the list by one column and moves the sort icon to its header. which is a position in
     * the current selection, or -1 for the code column; e.g. which 2 sorts by the third selected
     * name and marks quoteViews index 3, while -1 sorts by "Code" and marks index 0.
     */
    public void selectQuote(int which) {
        // Every icon is cleared first so only the newly sorted header shows one.
        for (SortableHeader view : quoteViews) {
            view.hideSortIcon();
        }
        boolean ascending = quoteAdapter.sortBy(which==-1?"Code":settingAdapter.getSelected().get(which));
        quoteViews.get(which + 1).setSortOrder(ascending);
    }
    /**
     * Switches the category filter by hiding all four active indicators and showing the one for
     * menuId. An id outside the four tab views still updates activeTab and resets the sort, but
     * leaves every indicator hidden and the category unchanged.
     */
    public void setActiveTab(int menuId) {
        if (activeTab != menuId) {
            activeTab = menuId;
            tabRgActive.setVisibility(View.GONE);
            tabNgActive.setVisibility(View.GONE);
            tabTnActive.setVisibility(View.GONE);
            tabAllActive.setVisibility(View.GONE);
            switch (menuId) {
                case R.id.textView_tabAll:
                    tabAllActive.setVisibility(View.VISIBLE);
                    quoteAdapter.setSortType(FeedConfig.ReportCategory.NONE);
                    break;
                case R.id.textView_tabRG:
                    tabRgActive.setVisibility(View.VISIBLE);
                    quoteAdapter.setSortType(FeedConfig.ReportCategory.RG);
                    break;
                case R.id.textView_tabTN:
                    tabTnActive.setVisibility(View.VISIBLE);
                    quoteAdapter.setSortType(FeedConfig.ReportCategory.TN);
                    break;
                case R.id.textView_tabNG:
                    tabNgActive.setVisibility(View.VISIBLE);
                    quoteAdapter.setSortType(FeedConfig.ReportCategory.NG);
                    break;
            }
            for (SortableHeader view : quoteViews) {
                view.hideSortIcon();
            }
            // Any tab change resets the sort to the code column, shown on header 0.
            boolean ascending = quoteAdapter.sortBy("Code");
            quoteViews.get(0).setSortOrder(ascending);
        }
    }

    @Override
    public void onDestroy() {
        if (presenter != null) presenter.destroy();
        super.onDestroy();
    }
    /**
     * Reapplies the column selection to the headers: titles, which containers show, and which
     * header carries the sort icon. The selection size must not exceed quoteViews.size() - 1, or
     * the title loop runs past the list.
     */
    private void refreshQuotes() {
        List<String> order = settingAdapter.getSelected();
        // header 0 is the code column; selected columns start at 1
        for (int i =0; i<order.size();i++) {
            quoteViews.get(i+1).setTitle(order.get(i));
        }
        // Stays true unless a visible header matches the adapter's current sort field.
        boolean reset = true;
        // With three selections, containers 1 to 3 show and 4 onward are hidden.
        for (int i=1;i<quoteViews.size();i++) {
            if (i < order.size()+1) quoteViews.get(i).setContainerVisible(true);
            else quoteViews.get(i).setContainerVisible(false);
        }
        for (SortableHeader view : quoteViews) {
            view.hideSortIcon();
            // Limiting the index to order.size() restricts the match to visible headers, so a
            // hidden header that still holds an old title cannot keep the icon.
            if (quoteViews.indexOf(view) <= order.size() && view.getTitle().equals(quoteAdapter.getSortField())) {
                view.setSortOrder(quoteAdapter.isDefaultSort());
                reset = false;
            }
        }
        // If the sorted column was dropped from the selection, no header matches and the list
        // falls back to sorting by code through selectQuote(-1). When the sort is already "Code",
        // nothing is re-sorted.
        if (reset && !quoteAdapter.getSortField().equals("Code")) {
            selectQuote(-1);
        }
    }


    /**
     * The adapter sorts again before the redraw, so changed data is shown in the chosen order.
     */
    public void reloadQuotes() {
        quoteAdapter.applySort();
        quoteAdapter.notifyDataSetChanged();
    }

    /**
     * Slides the main content left to reveal the column panel, or back to hide it. The cover view
     * moves with the content and is visible only while the panel is open.
     */
    public void toggleSettingPanel(final boolean show) {
        if (show) {
            // 200 dp converted to pixels gives both the panel width and the slide distance.
            float panelWidth = FormatUtil.dpToPx(getActivity(), 200);
            ViewGroup.LayoutParams params = settingPanel.getLayoutParams();
            params.width = (int)panelWidth;
            settingPanel.setLayoutParams(params);
            // A view's ViewPropertyAnimator is reused and keeps its listener, so clearing it stops
            // the listener from a previous close from running again at the end of this open
            // animation.
            mainContent.animate()
                    .setListener(null)
                    .translationX(-panelWidth)
                    .start();
            coverView.animate().translationX(-panelWidth).start();
            coverView.setVisibility(View.VISIBLE);
        } else {
            // The new selection is applied only after the slide back finishes.
            mainContent.animate().translationX(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // A width of 0 takes the panel out of the layout while it is closed.
                    ViewGroup.LayoutParams params = settingPanel.getLayoutParams();
                    params.width = 0;
                    settingPanel.setLayoutParams(params);
                    // The checked items are collected first, so refreshQuotes, the saved list and
                    // the adapter filter all read the same new selection.
                    settingAdapter.collectChecked();
                    refreshQuotes();
                    if (presenter!=null) presenter.saveQuotes(settingAdapter.getSelected());
                    quoteAdapter.setFilterCodes(settingAdapter.getSelected());
                    quoteAdapter.notifyDataSetChanged();
                }
            }).start();
            coverView.animate().translationX(0).start();
            // The cover hides at once rather than after the slide, so it stops catching touches
            // immediately.
            coverView.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree is built only on the first call; later calls return the same rootView with
        // the active tab, sort and headers intact.
        if (rootView ==null) {
            rootView = inflater.inflate(R.layout.fragment_board, container, false);
            tabAllActive = rootView.findViewById(R.id.imageView_tabActiveAll);
            tabRgActive = rootView.findViewById(R.id.imageView_tabActiveRG);
            tabNgActive = rootView.findViewById(R.id.imageView_tabActiveNG);
            tabTnActive = rootView.findViewById(R.id.imageView_tabActiveTN);
            coverView = rootView.findViewById(R.id.view_cover);

            mainContent = rootView.findViewById(R.id.linearLayout_mainContent);
            settingPanel = rootView.findViewById(R.id.linearLayout_setting);

            rootView.findViewById(R.id.view_tabAll).setVisibility(View.VISIBLE);
            View containerView = rootView.findViewById(R.id.content_container);

            quoteViews = new ArrayList<>();
            quoteViews.add(new SortableHeader((TextView)containerView.findViewById(R.id.textView_quoteCode),
                    (ImageView)containerView.findViewById(R.id.imageView_quoteCode),null));
            quoteViews.add(new SortableHeader((TextView)containerView.findViewById(R.id.textView_quote1),
                    (ImageView)containerView.findViewById(R.id.imageView_quote1),
                    containerView.findViewById(R.id.quoteHeader1)));
            quoteViews.add(new SortableHeader((TextView)containerView.findViewById(R.id.textView_quote2),
                    (ImageView)containerView.findViewById(R.id.imageView_quote2),
                    containerView.findViewById(R.id.quoteHeader2)));
            quoteViews.add(new SortableHeader((TextView)containerView.findViewById(R.id.textView_quote3),
                    (ImageView)containerView.findViewById(R.id.imageView_quote3),
                    containerView.findViewById(R.id.quoteHeader3)));
            quoteViews.add(new SortableHeader((TextView)containerView.findViewById(R.id.textView_quote4),
                    (ImageView)containerView.findViewById(R.id.imageView_quote4),
                    containerView.findViewById(R.id.quoteHeader4)));
            quoteViews.add(new SortableHeader((TextView)containerView.findViewById(R.id.textView_quote5),
                    (ImageView)containerView.findViewById(R.id.imageView_quote5),
                    containerView.findViewById(R.id.quoteHeader5)));
            // Landscape gets two more selectable headers, indices 6 and 7.
            if (FormatUtil.isLandscape()) {
                quoteViews.add(new SortableHeader((TextView)containerView.findViewById(R.id.textView_quote6),
                        (ImageView)containerView.findViewById(R.id.imageView_quote6),
                        containerView.findViewById(R.id.quoteHeader6)));
                quoteViews.add(new SortableHeader((TextView)containerView.findViewById(R.id.textView_quote7),
                        (ImageView)containerView.findViewById(R.id.imageView_quote7),
                        containerView.findViewById(R.id.quoteHeader7)));
            }
            quoteTitle = (TextView) containerView.findViewById(R.id.textView_quoteTitle);

            quoteTitle.setVisibility(View.VISIBLE);
            // One controller handles clicks from the settings icon, the four tabs, the cover and
            // every header title.
            presenter = new BrokerQuoteController(this);
            rootView.findViewById(R.id.imageView_tabSetting).setOnClickListener(presenter);
            rootView.findViewById(R.id.textView_tabRG).setOnClickListener(presenter);
            rootView.findViewById(R.id.textView_tabNG).setOnClickListener(presenter);
            rootView.findViewById(R.id.textView_tabTN).setOnClickListener(presenter);
            rootView.findViewById(R.id.textView_tabAll).setOnClickListener(presenter);

            coverView.setOnClickListener(presenter);
            coverView.setVisibility(View.GONE);

            // The saved column names serve as the list adapter's codes and as the panel's initial
            // selection, so headers, filter and panel start in agreement.
            List<String> codes = presenter.loadQuotes();
            quoteAdapter = new StockListAdapter(getActivity(), StockData.brokers, codes, FeedConfig.ReportCategory.NONE);
            ((ListView) containerView.findViewById(R.id.listView_quote)).setAdapter(quoteAdapter);

            ((ListView) containerView.findViewById(R.id.listView_quote)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    quoteTitle.setText(((TradeSummary) parent.getItemAtPosition(position)).getCode());
                }
            });

            MainActivity mainActivity = (MainActivity)getActivity();
            // The selection limit is 7 in landscape and 4 otherwise, against 7 and 5 headers after
            // index 0, so refreshQuotes never indexes past quoteViews.
            settingAdapter = new SelectionAdapter(mainActivity, codes, FeedConfig.ViewType.BROKER,
                    FormatUtil.isLandscape() ? 7: 4,
                    (TextView) rootView.findViewById(R.id.textView_counter));
            ((ListView) rootView.findViewById(R.id.listView_setting)).setAdapter(settingAdapter);
            quoteViews.get(0).setOnTitleClickListener(presenter);
            for (int i=1;i<quoteViews.size();i++) {
                quoteViews.get(i).setOnTitleClickListener(presenter);
            }

            // The All tab state is set directly rather than through setActiveTab, so no sortBy
            // call is made here; header 0 is simply marked ascending.
            tabAllActive.setVisibility(View.VISIBLE);
            activeTab = R.id.textView_tabAll;
            quoteViews.get(0).setSortOrder(true);

            // These are the same title and visibility steps as refreshQuotes, applied to the
            // loaded codes.
            for (int i =0; i< codes.size(); i++) {
                quoteViews.get(i+1).setTitle(codes.get(i));
            }
            for (int i=1;i<quoteViews.size();i++) {
                if (i<codes.size()+1) {
                    quoteViews.get(i).setContainerVisible(true);
                } else {
                    quoteViews.get(i).setContainerVisible(false);
                }
            }
        }
        return rootView;
    }
}
