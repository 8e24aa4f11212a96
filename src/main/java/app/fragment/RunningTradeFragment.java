/*
 * Shows running trades as a vertical stack of QuoteRowView rows inside a LinearLayout, driven by a
 * RunningTradeController created in onCreateView. Rows are built on demand: populateTrades adds
 * one page of StockData.pageSize rows when none exist, and updateTradeView adds or re-indexes the
 * row for a given trade index. The sharia flag read from the arguments in onCreate is handed to
 * every row and, when false, selects the narrow heading.
 */
package app.fragment;

import androidx.fragment.app.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.broker.controller.RunningTradeController;
import app.common.StockData;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.view.QuoteRowView;

import java.util.ArrayList;
import java.util.List;

public class RunningTradeFragment extends Fragment {

    private RunningTradeController presenter;
    private boolean sharia = false;
    private View rootView;
    /**
     * Holds the rows in creation order, matching their order inside tradeList.
     */
    private List<QuoteRowView> tradeViews;
    private View shariaTab;
    private LinearLayout tradeList;

    /**
     * Each row is appended to both tradeViews and tradeList, which keeps the two in the same
     * order.
     */
    private void addTradeView(int counter) {
        QuoteRowView tradeView = new QuoteRowView(getActivity(), counter, sharia, presenter);
        tradeViews.add(tradeView);
        tradeList.addView(tradeView);
    }

    /**
     * The stored true becomes the sharia flag in onCreate(). Constructing the fragment without this
     * leaves the flag false.
     */
    public static RunningTradeFragment newInstance() {
        RunningTradeFragment fragment = new RunningTradeFragment();
        Bundle args = new Bundle();
        args.putBoolean("PARAMETER", true);
        fragment.setArguments(args);
        return fragment;
    }
    public RunningTradeFragment() {
        tradeViews = new ArrayList<>();
    }
    @Override
    public void onDestroy() {
        if (presenter != null) presenter.destroy();
        super.onDestroy();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView ==null) {
            rootView = inflater.inflate(R.layout.fragment_running_trade, container, false);

            // The inflated root's layout params are replaced so that it fills its parent.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rootView.setLayoutParams(params);
            rootView.requestLayout();

            tradeList = (LinearLayout)rootView.findViewById(R.id.linearLayout_liveTrade_display);

            presenter = new RunningTradeController(this);
            // The sharia tab is wired only when hasSyariahAccount is set. Otherwise shariaTab stays null
            // and setShariaVisible must not be called.
            if (StockData.hasSyariahAccount) {
                rootView.findViewById(R.id.view_ribbon).setVisibility(View.VISIBLE);
                shariaTab = rootView.findViewById(R.id.imageView_tabActiveSharia);
                rootView.findViewById(R.id.imageView_tabSharia).setOnClickListener(presenter);
                setShariaVisible(false);
            }
        }
        // This runs on every call, not only on the first build. Narrow rows (sharia false) get the narrow heading.
        if (!sharia) {
            rootView.findViewById(R.id.linearLayout_rtNarrowHeader).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.linearLayout_rtWideHeader).setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments()!=null) {
            sharia = getArguments().getBoolean("PARAMETER", false);
        }
    }
    public void updateTradeView(int index) {
        // Indices past the end of the presenter's trade list are ignored.
        if (index >= presenter.getRunningTrades().size()) return;
        // addTradeView appends, so the new row lands at position tradeViews.size(); this equals
        // index only when indices arrive one past the last row.
        if (index >= tradeViews.size()) {
            addTradeView(index);
        } else {
            QuoteRowView tradeView = tradeViews.get(index);
            tradeView.setRowIndex(index);
        }
    }

    /**
     * Height of the row container in pixels; View.getHeight returns 0 before the first layout
     * pass.
     */
    public int getListHeight() {
        return tradeList.getHeight();
    }

    public void populateTrades() {
        // This runs only on an empty list, so repeated calls do not add a second page.
        if (tradeViews.isEmpty()) {
            for (int i = 0; i< StockData.pageSize; i++) {
                addTradeView(i);
            }
        }
    }

    public boolean isShariaTabActive() {
        // A null shariaTab, when there is no sharia account or before the view is built, counts as
        // inactive.
        if (shariaTab == null) return false;
        return shariaTab.getVisibility() == View.VISIBLE;
    }
    /**
     * The indicator's visibility is the tab's only state, read back by isShariaTabActive.
     */
    public void setShariaVisible(boolean show) {
        shariaTab.setVisibility(show? View.VISIBLE: View.GONE);
    }
}
