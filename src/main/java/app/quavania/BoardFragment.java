/*
 * Shows a board of chosen index columns above a quote list, with a slide-out panel for picking
 * which indices appear. The view is built once and cached. An IndexUpdater presenter receives
 * clicks from the settings icon, the cover and every column header, and calls back into
 * toggleSettings, selectQuote and refreshQuotes. Header slot 0 is the code column, and slots 1
 * onward map one-to-one onto the selected indices. When the panel closes, SelectionAdapter's
 * selection, the header titles and SortableStockAdapter2's codes are brought back into step.
 */
package app.quavania;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.SelectionAdapter;
import app.adapter.SortableStockAdapter2;
import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.StockData;
import app.jalnozo.IndexUpdater;
import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.activity.MainActivity;
import id.co.belviria.postmaterial.view.SortableHeader;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class BoardFragment extends Fragment {
    private View rootView;
    private IndexUpdater presenter;
    private SelectionAdapter settingAdapter;
    private View mainContent;
    private View settingContainer;
    private View coverView;
    /**
     * Sortable column headers: slot 0 is the code column and slots 1 to 4 hold index columns,
     * while landscape adds slots 5 to 7, giving 5 or 8 headers in all.
     */
    private List<SortableHeader> quoteViews;
    private SortableStockAdapter2 quoteAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and returned on later calls, so the setup and adapters below
        // run only once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_board, container, false);

            rootView.findViewById(R.id.view_tabRG).setVisibility(View.GONE);
            rootView.findViewById(R.id.view_tabNG).setVisibility(View.GONE);
            rootView.findViewById(R.id.view_tabTN).setVisibility(View.GONE);
            View contentView = rootView.findViewById(R.id.content_container);

            coverView = rootView.findViewById(R.id.view_cover);
            mainContent = rootView.findViewById(R.id.linearLayout_mainContent);
            settingContainer = rootView.findViewById(R.id.linearLayout_setting);

            // hide rank
            contentView.findViewById(R.id.textView_rank).setVisibility(View.GONE);

            quoteViews = new ArrayList<>();
            // The code column passes a null container, and both visibility loops start at slot 1,
            // so this column is never hidden.
            quoteViews.add(new SortableHeader((TextView) contentView.findViewById(R.id.textView_quoteCode),
                    (ImageView) contentView.findViewById(R.id.imageView_quoteCode), null));
            quoteViews.add(new SortableHeader((TextView) contentView.findViewById(R.id.textView_quote1),
                    (ImageView) contentView.findViewById(R.id.imageView_quote1), contentView.findViewById(R.id.quoteHeader1)));
            quoteViews.add(new SortableHeader((TextView) contentView.findViewById(R.id.textView_quote2),
                    (ImageView) contentView.findViewById(R.id.imageView_quote2), contentView.findViewById(R.id.quoteHeader2)));
            quoteViews.add(new SortableHeader((TextView) contentView.findViewById(R.id.textView_quote3)
                    , (ImageView) contentView.findViewById(R.id.imageView_quote3), contentView.findViewById(R.id.quoteHeader3)));
            quoteViews.add(new SortableHeader((TextView) contentView.findViewById(R.id.textView_quote4),
                    (ImageView) contentView.findViewById(R.id.imageView_quote4), contentView.findViewById(R.id.quoteHeader4)));

            if (FormatUtil.isLandscape()) {
                quoteViews.add(new SortableHeader((TextView) contentView.findViewById(R.id.textView_quote5),
                        (ImageView) contentView.findViewById(R.id.imageView_quote5), contentView.findViewById(R.id.quoteHeader5)));
                quoteViews.add(new SortableHeader((TextView) contentView.findViewById(R.id.textView_quote6),
                        (ImageView) contentView.findViewById(R.id.imageView_quote6), contentView.findViewById(R.id.quoteHeader6)));
                quoteViews.add(new SortableHeader((TextView) contentView.findViewById(R.id.textView_quote7)
                        , (ImageView) contentView.findViewById(R.id.imageView_quote7), contentView.findViewById(R.id.quoteHeader7)));
            }
            presenter = new IndexUpdater(this);

            rootView.findViewById(R.id.imageView_tabSetting).setOnClickListener(presenter);
            coverView.setOnClickListener(presenter);
            coverView.setVisibility(View.GONE);

            quoteViews.get(0).setOnTitleClickListener(presenter);
            for(int i=1; i<quoteViews.size(); i++) {
                quoteViews.get(i).setOnTitleClickListener(presenter);
            }
            // Before any header is clicked, only the code column shows a sort icon.
            quoteViews.get(0).setSortOrder(true);

            // The stored indices feed three things in step: the panel's rows, the quote adapter's
            // codes and the header titles.
            List<String> indices = presenter.loadIndices();
            settingAdapter = new SelectionAdapter((MainActivity) getActivity(), indices,
                    FeedConfig.ViewType.INDICES, FormatUtil.isLandscape() ? 6 : 3,
                    (TextView) rootView.findViewById(R.id.textView_counter));
            ListView listSetting = (ListView) rootView.findViewById(R.id.listView_setting);

            listSetting.setAdapter(settingAdapter);

            quoteAdapter = new SortableStockAdapter2(getActivity(), StockData.charts, indices);
            ListView listQuote = (ListView) contentView.findViewById(R.id.listView_quote);

            listQuote.setAdapter(quoteAdapter);

            // Index i titles header i+1, so the loaded list may hold at most quoteViews.size()-1
            // entries, which is 4 in portrait and 7 in landscape.
            for (int i = 0; i < indices.size(); i++) {
                quoteViews.get(i+1).setTitle(indices.get(i));
            }

            // Headers that have an index are shown and the rest hidden; for example, two indices
            // in portrait leave slots 1 and 2 visible and slots 3 and 4 hidden.
            for (int i = 1; i < quoteViews.size(); i++) {
                if (i < indices.size()+1) {
                    quoteViews.get(i).setContainerVisible(true);
                }
                else {
                    quoteViews.get(i).setContainerVisible(false);
                }
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // presenter is set only inside the first onCreateView, so it is still null if the view was
        // never created.
        if (presenter != null) presenter.destroy();
        super.onDestroy();
    }

    public void refreshQuotes() {
        // Re-sorting before the notify keeps the current sort order applied to the changed quote
        // data.
        quoteAdapter.reapplySort();
        quoteAdapter.notifyDataSetChanged();
    }

    public void toggleSettings(boolean isShown) {
        if (isShown) {
            // Opening widens the panel to 200dp, converted to pixels, and slides both the content
            // and the cover left by that same amount.
            float width = FormatUtil.dpToPx(getActivity(), 200.0F);
            ViewGroup.LayoutParams layoutParams = settingContainer.getLayoutParams();
            layoutParams.width = (int) width;
            settingContainer.setLayoutParams(layoutParams);
            // A ViewPropertyAnimator keeps its listener between animations, so clearing it stops a
            // previous close handler from running again at the end of this slide.
            mainContent.animate().setListener(null).translationX(-width).start();
            coverView.animate().translationX(-width).start();
            // The cover sits over the shifted content, and its clicks go to the presenter.
            coverView.setVisibility(View.VISIBLE);
        } else {
            // The panel work waits for the slide back to finish, so the width drops to 0 only
            // after the content is back in place.
            mainContent.animate().translationX(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    ViewGroup.LayoutParams layoutParams = settingContainer.getLayoutParams();
                    layoutParams.width = 0;
                    settingContainer.setLayoutParams(layoutParams);

                    // collectChecked must run first, because updateQuotes, saveIndices and
                    // setCodes all read getSelected afterwards.
                    settingAdapter.collectChecked();
                    updateQuotes();
                    if (presenter != null) {
                        presenter.saveIndices(settingAdapter.getSelected());
                    }
                    // The adapter receives the new codes after any sort reset made in
                    // updateQuotes, and the notify then redraws the rows with both.
                    quoteAdapter.setCodes(settingAdapter.getSelected());
                    quoteAdapter.notifyDataSetChanged();
                }
            }).start();
            coverView.animate().translationX(0).start();
            coverView.setVisibility(View.GONE);
        }
    }

    /**
     * Repeats the title and visibility steps from onCreateView, using the panel's current
     * selection, and then restores the sort icon.
     */
    private void updateQuotes() {
        List<String> selected = settingAdapter.getSelected();
        for (int i = 0; i < selected.size(); i++) {
            quoteViews.get(i + 1).setTitle(selected.get(i));
        }

        for (int i = 1; i < quoteViews.size(); i++) {
            if (i < selected.size()+1) {
                quoteViews.get(i).setContainerVisible(true);
            }
            else {
                quoteViews.get(i).setContainerVisible(false);
            }
        }
        // A header keeps its sort icon only if it is in use (slot 0, or a visible slot with index
        // <= selected.size()) and its title equals the adapter's sort column. For example, sorting
        // by the third index and then deselecting down to two indices finds no match, so reset
        // stays true.
        boolean reset = true;
        for(SortableHeader header : quoteViews) {
            header.hideSortIcon();
            if (quoteViews.indexOf(header) <= selected.size() && header.getTitle().equals(quoteAdapter.getSortColumn())) {
                header.setSortOrder(quoteAdapter.isSortedByCode());
                reset = false;
            }
        }
        // the sorted column is no longer shown, so sort by code again
        if (reset && !quoteAdapter.getSortColumn().equals("Code")) {
            selectQuote(-1);
        }
    }

    /**
     * position is an index into the selected list, or -1 for the code column, and the header used
     * is position+1. For example, 2 sorts by the third selected index and puts the icon on slot 3,
     * while -1 sorts by "Code" and uses slot 0. The boolean returned by sortBy sets the icon's
     * order.
     */
    public void selectQuote(int position) {
        for(SortableHeader header : quoteViews) {
            header.hideSortIcon();
        }
        quoteViews.get(position+1).setSortOrder(quoteAdapter.sortBy(position == -1 ? "Code" : settingAdapter.getSelected().get(position)));
    }
}
