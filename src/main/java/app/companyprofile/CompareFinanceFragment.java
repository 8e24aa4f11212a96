/*
 * Shows a side-by-side comparison of financial figures for the stock codes picked in a slide-in
 * search panel, with period tabs (3, 6, 9 and 12 months), a year list and twenty tab slots for the
 * picked codes. The view tree is built once in onCreateView and cached. A CompareFinanceController
 * built with this fragment is registered as the click, item-click, scroll and touch listener on
 * most of the views. The public methods let code holding the fragment read its state and change
 * its views. The period lives only in which indicator is visible, the year only in the year
 * label's text, and the selection in stockAdapter. onCreateView must run before any other method,
 * and the two comparison lists exist only after setCompanyList.
 */
package app.companyprofile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.CompanyFinanceAdapter;
import app.adapter.SelectionAdapter;
import app.adapter.TradingAccountAdapter;
import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.StockData;
import app.model.Profile;
import app.model.StockQuote;
import app.finance.presenter.CompareFinanceController;

import androidx.fragment.app.Fragment;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.activity.MainActivity;
import id.co.belviria.postmaterial.view.ObservableHScrollView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CompareFinanceFragment extends Fragment {
    private View rootView;
    private ListView compFinanceList, compRowList;
    private CompareFinanceController mController;
    private View mIndicator3m, mIndicator6m, mIndicator9m, mIndicator12m, mYear, mSearchStockPanel, mMainContent, mCover, mClearSearchButton, mSearchButton;
    private TextView mTextYear;
    private EditText mSearchEditText;
    private ObservableHScrollView compFinanceHScrollView;
    private ObservableHScrollView compHeaderHScrollView;

    private CompanyFinanceAdapter companyFinanceAdapter;
    private SelectionAdapter stockAdapter;

    /**
     * mTextTabs, mViewTabDels and mViewTabs are filled in the same order in onCreateView, so index
     * i of each list refers to the same tab slot; updateTabLabels and showTabDeleteButton depend
     * on that alignment.
     */
    private List<TextView> mTextTabs = new ArrayList<>();
    private List<View> mViewTabDels = new ArrayList<>();
    private List<View> mViewTabs = new ArrayList<>();
    /**
     * Copy of the stock adapter's items, taken once in onCreateView. Filtering replaces the
     * adapter's items, so each search is run against this copy rather than against the shrinking
     * adapter list.
     */
    private List<Profile> allCompanies = new ArrayList<>();

    @Override
    public void onDestroy() {
        // mController is null if onCreateView never ran, so the guard avoids a
        // NullPointerException during teardown.
        if (mController != null) mController.unregister();
        super.onDestroy();
    }

    public void clearSearchText() {
        mSearchEditText.setText("");
    }

    public void hideTabDeleteButtons() {
        for (View tabDelete : mViewTabDels) {
            tabDelete.setVisibility(View.GONE);
        }
    }

    public void hideYearView() {
        mYear.setVisibility(View.GONE);
    }

    public void focusSearch() {
        mSearchEditText.requestFocus();
    }

    public ListView getCompFinanceList() {
        return compFinanceList;
    }

    /**
     * Opening sizes the panel to 250dp and slides the main content and the cover left by the same
     * width, so the panel shows in the gap.
     */
    public void toggleSearchPanel(boolean show) {
        if (show) {
            hideYearView();
            hideTabDeleteButtons();
            final float width = FormatUtil.dpToPx(getActivity(), 250f);
            ViewGroup.LayoutParams params = mSearchStockPanel.getLayoutParams();
            params.width = (int) width;
            mSearchStockPanel.setLayoutParams(params);
            // setListener(null) drops the end listener left by an earlier close. A
            // ViewPropertyAnimator keeps its listener between animations, so without this the
            // close callback would clear the search and reload again when the panel opens.
            mMainContent.animate().setListener(null).translationX(-width).start();
            mCover.animate().translationX(-width).start();
            mCover.setVisibility(View.VISIBLE);
        } else {
            // On close, the panel width, the committed selection and the reload are all applied
            // only once the slide back has finished. collectChecked runs before reload so the
            // reload sees the new selection.
            mMainContent.animate().translationX(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    clearSearchText();
                    mSearchEditText.clearFocus();

                    ViewGroup.LayoutParams params = mSearchStockPanel.getLayoutParams();
                    params.width = 0;
                    mSearchStockPanel.setLayoutParams(params);

                    stockAdapter.collectChecked();
                    mController.reload();
                }
            }).start();
            mCover.animate().translationX(0).start();
            // The cover is hidden at once rather than at the end of the animation.
            mCover.setVisibility(View.GONE);
        }
    }

    public ObservableHScrollView getFinanceScrollView() {
        return compFinanceHScrollView;
    }

    public ObservableHScrollView getHeaderScrollView() {
        return compHeaderHScrollView;
    }

    /**
     * The period is read back from which indicator is visible. The 6, 9 and 12 month indicators
     * are checked in that order, and 3 is the fallback even when no indicator is visible.
     */
    public int getActiveTabMonths() {
        if (mIndicator6m.getVisibility() == View.VISIBLE) return 6;
        if (mIndicator9m.getVisibility() == View.VISIBLE) return 9;
        if (mIndicator12m.getVisibility() == View.VISIBLE) return 12;
        return 3;
    }

    public ListView getCompRowList() {
        return compRowList;
    }

    public List<String> getSelectedStockCodes() {
        return stockAdapter.getSelected();
    }

    /**
     * The year comes from the label's text. A label that is not a whole number falls back to the
     * current calendar year instead of throwing.
     */
    public int getSelectedYear() {
        try {
            return Integer.parseInt(mTextYear.getText().toString());
        } catch (Exception e) {
            return Calendar.getInstance().get(Calendar.YEAR);
        }
    }

    public void notifyCompanyDataChanged() {
        // The adapter is created only in setCompanyList, so a call made before then does nothing.
        if (companyFinanceAdapter != null) {
            companyFinanceAdapter.notifyDataSetChanged();
        }
    }

    public void showYearView() {
        mYear.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hierarchy is inflated and wired only on the first call. Later calls return the
        // cached rootView without adding listeners again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_compare_finance, container, false);

            mIndicator3m = rootView.findViewById(R.id.imageView_tabActive3m);
            mIndicator6m = rootView.findViewById(R.id.imageView_tabActive6m);
            mIndicator9m = rootView.findViewById(R.id.imageView_tabActive9m);
            mIndicator12m = rootView.findViewById(R.id.imageView_tabActive12m);
            mYear = rootView.findViewById(R.id.view_year);

            // The year tab's indicator is always shown. The 3-month indicator starts selected,
            // which matches the fallback in getActiveTabMonths.
            rootView.findViewById(R.id.imageView_tabActiveYear).setVisibility(View.VISIBLE);
            mIndicator3m.setVisibility(View.VISIBLE);

            mTextYear = rootView.findViewById(R.id.textView_tabYear);

            mSearchStockPanel = rootView.findViewById(R.id.linearLayout_searchStock);
            mMainContent = rootView.findViewById(R.id.linearLayout_mainContent);
            mCover = rootView.findViewById(R.id.view_cover);
            mClearSearchButton = rootView.findViewById(R.id.button_clear_searchStock);
            mSearchButton = rootView.findViewById(R.id.button_searchStock);
            mSearchEditText = mSearchStockPanel.findViewById(R.id.editText_searchStock);

            compFinanceHScrollView = (ObservableHScrollView) rootView.findViewById(R.id.hScrollView_compFinance);
            compHeaderHScrollView = (ObservableHScrollView) rootView.findViewById(R.id.hScrollView_compHeader);

            View view = rootView.findViewById(R.id.view_compHeader);
            // The order of these adds sets each tab's index, from tab1 at index 0 to tab20 at
            // index 19.
            mTextTabs.add((TextView) view.findViewById(R.id.textView_tab1));
            mTextTabs.add((TextView) view.findViewById(R.id.textView_tab2));
            mTextTabs.add((TextView) view.findViewById(R.id.textView_tab3));
            mTextTabs.add((TextView) view.findViewById(R.id.textView_tab4));
            mTextTabs.add((TextView) view.findViewById(R.id.textView_tab5));
            mTextTabs.add((TextView) view.findViewById(R.id.textView_tab6));
            mTextTabs.add((TextView) view.findViewById(R.id.textView_tab7));
            mTextTabs.add((TextView) view.findViewById(R.id.textView_tab8));
            mTextTabs.add((TextView) view.findViewById(R.id.textView_tab9));
            mTextTabs.add((TextView) view.findViewById(R.id.textView_tab10));
            mTextTabs.add((TextView) view.findViewById(R.id.textView_tab11));
            mTextTabs.add((TextView) view.findViewById(R.id.textView_tab12));
            mTextTabs.add((TextView) view.findViewById(R.id.textView_tab13));
            mTextTabs.add((TextView) view.findViewById(R.id.textView_tab14));
            mTextTabs.add((TextView) view.findViewById(R.id.textView_tab15));
            mTextTabs.add((TextView) view.findViewById(R.id.textView_tab16));
            mTextTabs.add((TextView) view.findViewById(R.id.textView_tab17));
            mTextTabs.add((TextView) view.findViewById(R.id.textView_tab18));
            mTextTabs.add((TextView) view.findViewById(R.id.textView_tab19));
            mTextTabs.add((TextView) view.findViewById(R.id.textView_tab20));

            mViewTabDels.add(view.findViewById(R.id.tab_delete1));
            mViewTabDels.add(view.findViewById(R.id.tab_delete2));
            mViewTabDels.add(view.findViewById(R.id.tab_delete3));
            mViewTabDels.add(view.findViewById(R.id.tab_delete4));
            mViewTabDels.add(view.findViewById(R.id.tab_delete5));
            mViewTabDels.add(view.findViewById(R.id.tab_delete6));
            mViewTabDels.add(view.findViewById(R.id.tab_delete7));
            mViewTabDels.add(view.findViewById(R.id.tab_delete8));
            mViewTabDels.add(view.findViewById(R.id.tab_delete9));
            mViewTabDels.add(view.findViewById(R.id.tab_delete10));
            mViewTabDels.add(view.findViewById(R.id.tab_delete11));
            mViewTabDels.add(view.findViewById(R.id.tab_delete12));
            mViewTabDels.add(view.findViewById(R.id.tab_delete13));
            mViewTabDels.add(view.findViewById(R.id.tab_delete14));
            mViewTabDels.add(view.findViewById(R.id.tab_delete15));
            mViewTabDels.add(view.findViewById(R.id.tab_delete16));
            mViewTabDels.add(view.findViewById(R.id.tab_delete17));
            mViewTabDels.add(view.findViewById(R.id.tab_delete18));
            mViewTabDels.add(view.findViewById(R.id.tab_delete19));
            mViewTabDels.add(view.findViewById(R.id.tab_delete20));

            mViewTabs.add(view.findViewById(R.id.view_tab1));
            mViewTabs.add(view.findViewById(R.id.view_tab2));
            mViewTabs.add(view.findViewById(R.id.view_tab3));
            mViewTabs.add(view.findViewById(R.id.view_tab4));
            mViewTabs.add(view.findViewById(R.id.view_tab5));
            mViewTabs.add(view.findViewById(R.id.view_tab6));
            mViewTabs.add(view.findViewById(R.id.view_tab7));
            mViewTabs.add(view.findViewById(R.id.view_tab8));
            mViewTabs.add(view.findViewById(R.id.view_tab9));
            mViewTabs.add(view.findViewById(R.id.view_tab10));
            mViewTabs.add(view.findViewById(R.id.view_tab11));
            mViewTabs.add(view.findViewById(R.id.view_tab12));
            mViewTabs.add(view.findViewById(R.id.view_tab13));
            mViewTabs.add(view.findViewById(R.id.view_tab14));
            mViewTabs.add(view.findViewById(R.id.view_tab15));
            mViewTabs.add(view.findViewById(R.id.view_tab16));
            mViewTabs.add(view.findViewById(R.id.view_tab17));
            mViewTabs.add(view.findViewById(R.id.view_tab18));
            mViewTabs.add(view.findViewById(R.id.view_tab19));
            mViewTabs.add(view.findViewById(R.id.view_tab20));

            mSearchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each keystroke rebuilds the filtered list from allCompanies.
                    List<Profile> searchedStocks = new ArrayList<>();
                    // Upper-casing both sides makes this a case-insensitive substring match on the
                    // code. For example, "ab" becomes "AB" and matches both "ABCD" and "XABC".
                    // Empty text matches every code, so clearing the field brings back the full
                    // list.
                    final String searchText = s.toString().toUpperCase();
                    for (int i = 0; i < allCompanies.size(); i++) {
                        Profile stock = allCompanies.get(i);
                        String stockCode = stock.getCode().toUpperCase();
                        if (stockCode.contains(searchText)) {
                            searchedStocks.add(stock);
                        }
                    }
                    stockAdapter.setItems(searchedStocks);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            mSearchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // The clear button shows only while the field has focus, and the search button
                    // shows only while it does not.
                    mClearSearchButton.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
                    mSearchButton.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
                }
            });

            List<String> yearList = new ArrayList<>();

            // Current year and the six years before it
            int currentYear = Calendar.getInstance().get(Calendar.YEAR);
            // Runs i from 0 to 6, giving seven years with the newest first, so yearList.get(0) is
            // the current year.
            for (int i = 0; i <= 6; i++) {
                yearList.add((currentYear - i) + "");
            }

            TradingAccountAdapter yearAdapter = new TradingAccountAdapter(getActivity(), yearList);
            yearAdapter.setHighlightColor(R.color.transparent);

            ((ListView) rootView.findViewById(R.id.listView_year)).setAdapter(yearAdapter);

            stockAdapter = new SelectionAdapter(((MainActivity) getActivity()), null, FeedConfig.ViewType.STOCK_LIST, 20, (TextView) mSearchStockPanel.findViewById(R.id.textView_counterStock));
            ((ListView) mSearchStockPanel.findViewById(R.id.listView_stock)).setAdapter(stockAdapter);
            // Taken straight after the adapter is created, so allCompanies holds the adapter's
            // initial item list.
            allCompanies.addAll(stockAdapter.getItems());

            // The controller is created only after every view field has been bound, because it
            // receives this fragment. The same controller instance then handles every listener
            // registered below.
            mController = new CompareFinanceController(this);
            ((ListView) rootView.findViewById(R.id.listView_year)).setOnItemClickListener(mController);

            for (TextView tabText : mTextTabs) {
                tabText.setOnClickListener(mController);
            }

            for (View tabDelete : mViewTabDels) {
                tabDelete.setOnClickListener(mController);
            }

            // Every tab slot starts hidden until updateTabLabels shows one per compared stock.
            for (View tab : mViewTabs) {
                tab.setVisibility(View.GONE);
            }

            mYear.setVisibility(View.GONE);
            // The year label starts at the current year, the first entry of the year list.
            mTextYear.setText(yearList.get(0));

            rootView.findViewById(R.id.imageView_tabStock).setOnClickListener(mController);
            rootView.findViewById(R.id.textView_tabYear).setOnClickListener(mController);
            rootView.findViewById(R.id.textView_tab3m).setOnClickListener(mController);
            rootView.findViewById(R.id.textView_tab6m).setOnClickListener(mController);
            rootView.findViewById(R.id.textView_tab9m).setOnClickListener(mController);
            rootView.findViewById(R.id.textView_tab12m).setOnClickListener(mController);
            rootView.findViewById(R.id.button_cancel).setOnClickListener(mController);
            rootView.findViewById(R.id.view_cover).setOnClickListener(mController);
            mClearSearchButton.setOnClickListener(mController);
            mSearchButton.findViewById(R.id.button_searchStock).setOnClickListener(mController);
            compHeaderHScrollView.setScrollViewListener(mController);
            compFinanceHScrollView.setScrollViewListener(mController);

            compFinanceList.setOnScrollListener(mController);
            compFinanceList.setOnTouchListener(mController);
            compRowList.setOnTouchListener(mController);
            compFinanceHScrollView.setOnTouchListener(mController);
        }
        return rootView;
    }

    public void setYearText(String yearText) {
        mTextYear.setText(yearText);
    }

    /**
     * Hides all twenty slots, then shows one per quote in order. For example, three quotes make
     * slots 0 to 2 visible and leave slots 3 to 19 hidden, and quotes past the twentieth get no
     * slot.
     */
    public void updateTabLabels(List<StockQuote> comparisonData) {
        for (View tab : mViewTabs) {
            tab.setVisibility(View.GONE);
        }

        for (int i = 0; i < comparisonData.size(); i++) {
            if (i < mViewTabs.size()) {
                mViewTabs.get(i).setVisibility(View.VISIBLE);

                // Strike through codes that are not sharia codes while the flag is set
                if (!StockData.shariaCodes.contains(comparisonData.get(i).getCode()) && StockData.hasSyariahAccount) {
                    // This branch replaces all paint flags with strike-through plus anti-alias.
                    mTextTabs.get(i).setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                } else {
                    // Clears only the strike-through bit and keeps any other paint flags the text
                    // already has.
                    mTextTabs.get(i).setPaintFlags(
                            mTextTabs.get(i).getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG)
                    );
                }

                mTextTabs.get(i).setText(comparisonData.get(i).getCode());
            }
        }
    }

    /**
     * Works on a copy of the current selection. remove(int) drops the entry at that position, not
     * a matching string, and an out-of-range index throws IndexOutOfBoundsException before the
     * selection changes. The reload runs after the new selection is set.
     */
    public void removeStock(int index) {
        List<String> newSelectedStocks = new ArrayList<>();
        newSelectedStocks.addAll(stockAdapter.getSelected());
        newSelectedStocks.remove(index);
        setSelectedStocks(newSelectedStocks);
        mController.reload();
    }

    /**
     * An index outside the twenty slots, or a slot whose view was not found, is logged instead of
     * thrown.
     */
    public void showTabDeleteButton(int tabIndex) {
        try {
            mViewTabDels.get(tabIndex).setVisibility(View.VISIBLE);
        } catch (IndexOutOfBoundsException e) {
            FormatUtil.log("CompareFragment", e.getMessage());
        } catch (NullPointerException e) {
            FormatUtil.log("CompareFragment", e.getMessage());
        }
    }

    public void highlightPeriodTab(int tabId) {
        // -1 leaves the current period unchanged.
        if (tabId == -1) return;

        // All four indicators are cleared first so at most one stays visible. An id that matches
        // none of the cases leaves them all hidden, and getActiveTabMonths then reports 3.
        mIndicator3m.setVisibility(View.GONE);
        mIndicator6m.setVisibility(View.GONE);
        mIndicator9m.setVisibility(View.GONE);
        mIndicator12m.setVisibility(View.GONE);

        switch (tabId) {
            case R.id.textView_tab3m:
                mIndicator3m.setVisibility(View.VISIBLE);
                break;
            case R.id.textView_tab6m:
                mIndicator6m.setVisibility(View.VISIBLE);
                break;
            case R.id.textView_tab9m:
                mIndicator9m.setVisibility(View.VISIBLE);
                break;
            case R.id.textView_tab12m:
                mIndicator12m.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    public void setSelectedStocks(List<String> selectedStocks) {
        stockAdapter.setSelected(selectedStocks);
    }

    // Mirrors touches between the two lists so they scroll together
    public void forwardTouchEvent(View view, MotionEvent event) {
        // Any view other than the two lists is ignored, and each list only ever forwards to the
        // other one.
        if (view == compRowList) {
            compFinanceList.dispatchTouchEvent(event);
        } else if (view == compFinanceList) {
            compRowList.dispatchTouchEvent(event);
        }
    }

    /**
     * A new pair of adapters is built on every call, so notifyCompanyDataChanged acts on the
     * newest one. The row list's adapter gets null data.
     */
    public void setCompanyList(List<StockQuote> comparisonData) {
        companyFinanceAdapter = new CompanyFinanceAdapter(getActivity(),
                comparisonData);

        CompanyFinanceAdapter compRowAdapter = new CompanyFinanceAdapter(getActivity(), null);

        // The list fields are assigned only here, so getCompFinanceList, getCompRowList and
        // forwardTouchEvent see null until the first call.
        compFinanceList = (ListView) rootView.findViewById(R.id.listView_compFinance);
        compFinanceList.setAdapter(companyFinanceAdapter);

        compRowList = (ListView) rootView.findViewById(R.id.listView_compRow);
        compRowList.setAdapter(compRowAdapter);
    }

}
