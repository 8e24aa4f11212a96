/*
 * Shows the financial reports of the single stock held in StockData.selectedStock for one period
 * or one year. The constructor binds the shared rows list to the fragment, registers stockReceiver
 * and sends the first request; replies arrive as FIN_REP broadcasts and are appended through
 * loadRows. selectedTab holds either a period tab's view id or a chosen year, and selectTab
 * changes it, clears rows and requests again through reloadData. Touch and scroll callbacks keep
 * two lists and two horizontal scroll views in step.
 */
package app.finance.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.common.FeedConfig;
import app.common.StockData;
import app.companyprofile.CompanyFinanceFragment;
import app.model.StockQuote;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.connection.ServiceRequests;
import id.co.belviria.postmaterial.connection.codec.ApiParser;
import id.co.belviria.postmaterial.view.ObservableHScrollView;
import id.co.belviria.postmaterial.view.ScrollListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FinancePresenter implements ScrollListener, View.OnTouchListener, AbsListView.OnScrollListener, View.OnClickListener, AdapterView.OnItemClickListener {

    private View scrollingView;
    private View lastTouchedView;
    private CompanyFinanceFragment view;
    /**
     * Same list object the fragment displays; it is cleared and refilled, never reassigned.
     */
    private List<StockQuote> rows = new ArrayList<>();
    /**
     * Either a period tab's view id or, after a year is picked, the year itself; starts on the
     * three-month tab.
     */
    private int selectedTab = R.id.textView_tab3m;
    /**
     * Id of the latest request, passed to the parser with each reply.
     */
    private String requestId;

    public FinancePresenter(CompanyFinanceFragment detailDetail) {
        this.view = detailDetail;
        view.setupLists(rows);
        view.updateStockHeader();
        view.updateLastValue();
        IntentFilter filter = new IntentFilter("id.co.belviria.postmaterial.action_company");
        filter.addCategory("id.co.belviria.postmaterial.category_broadcast");
        filter.addAction("id.co.belviria.postmaterial.action_stock");
        // Registered before reloadData sends the first request; the owner must call unregister to
        // undo it.
        LocalBroadcastManager.getInstance(view.getActivity()).registerReceiver(stockReceiver, filter);
        reloadData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textView_tab3m:
            case R.id.textView_tab6m:
            case R.id.textView_tab9m:
            case R.id.textView_tab12m:
                selectTab(v.getId());
                break;
            case R.id.textView_tabYear:
                view.showYearPicker();
                break;
            case R.id.button_cancel:
                view.hideYearPicker();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.listView_year) {
            this.view.hideYearPicker();
            this.view.setYearText(parent.getAdapter().getItem(position).toString());
            // The year is stored in selectedTab, which reloadData treats as a year request;
            // picking the same year again does nothing because selectTab skips unchanged values.
            selectTab(this.view.getSelectedYear());
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only scrolling of the finance list, when it was the last one released, moves the row
        // list to the same item and offset.
        if (this.view.getFinanceList() == lastTouchedView) {
            if (this.view.getFinanceList().getChildAt(0) != null) {
                this.view.getRowList().setSelectionFromTop(firstVisibleItem, view
                        .getChildAt(0).getTop());
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.listView_compRow:
            case R.id.listView_compFinance:
                // The first list touched owns the gesture until ACTION_UP; the other list's events
                // are not forwarded meanwhile.
                if (scrollingView == null) {
                    scrollingView = v;
                }
                if (v == scrollingView) {
                    view.syncTouch(v, event);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        lastTouchedView = v;
                        scrollingView = null;
                    }
                }
                break;
            case R.id.hScrollView_compFinance:
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    scrollingView = null;
                }
                break;
        }
        return false;
    }

    private BroadcastReceiver stockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Object tag = intent.getExtras().get(FeedConfig.MessageField.HEADER.toString());
            if (tag == null || !(tag instanceof FeedConfig.EventType)) {
                return;
            }

            String content;
            switch ((FeedConfig.EventType) tag) {
                // A new stock keeps the current tab or year but drops the old rows before
                // requesting the new stock's report.
                case CHANGE_STOCK:
                    view.updateStockHeader();
                    view.updateLastValue();
                    rows.clear();
                    view.refreshAdapter();
                    view.showFinanceRows(rows);
                    reloadData();
                    break;
                case SINGLE_STOCK_QUOTE:
                    view.updateLastValue();
                    break;
                case FIN_REP:
                    content = intent.getStringExtra(FeedConfig.MessageField.CONTENT.toString());
                    loadRows(content);
                    break;
            }
        }
    };

    /**
     * Exactly one of month and year is set: e.g. the six-month tab sends year 0 and month 6, while
     * a stored year Y sends year Y and month 0.
     */
    private void reloadData() {
        int month = 0;
        int year = 0;
        switch (selectedTab) {
            case R.id.textView_tab3m:
                view.selectTab(1);
                month = 3;
                break;
            case R.id.textView_tab6m:
                view.selectTab(2);
                month = 6;
                break;
            case R.id.textView_tab9m:
                view.selectTab(3);
                month = 9;
                break;
            case R.id.textView_tab12m:
                view.selectTab(4);
                month = 12;
                break;
            default:
                // any value other than a period tab requests the report of the selected year
                view.selectTab(0);
                year = view.getSelectedYear();
                break;
        }
        requestId = ServiceRequests.requestFinancialReport(
                view.getActivity(),
                new String[]{StockData.selectedStock.getSecurityCode()},
                year,
                month,
                false);
    }

    /**
     * Later dates return -1, so each batch is ordered newest first.
     */
    private Comparator<StockQuote> dateDescComparator = new Comparator<StockQuote>() {
        @Override
        public int compare(StockQuote lhs, StockQuote rhs) {
            if (lhs.getDate().getTime() > rhs.getDate().getTime()) {
                return -1;
            } else if (lhs.getDate().getTime() < rhs.getDate().getTime()) {
                return 1;
            }
            return 0;
        }
    };

    private void loadRows(String content) {
        StockQuote[] fs = ApiParser.parseTicketed(content, requestId);
        if (fs != null) {
            // Only the incoming batch is sorted; it is appended after the existing rows without
            // re-sorting them together.
            Arrays.sort(fs, dateDescComparator);
            for (StockQuote f : fs) {
                rows.add(f);
            }
            view.showFinanceRows(rows);
            view.refreshAdapter();
        }
    }

    public void unregister() {
        LocalBroadcastManager.getInstance(view.getActivity()).unregisterReceiver(stockReceiver);
    }

    @Override
    public void onScrollChanged(ObservableHScrollView scrollView, int x, int y, int oldX, int oldY) {
        if (scrollView == view.getHeaderScroll()) {
            view.getFinanceScroll().scrollTo(x, y);
        } else if (scrollView == view.getFinanceScroll()) {
            view.getHeaderScroll().scrollTo(x, y);
        }
    }

    private void selectTab(int tabId) {
        // Unchanged values are ignored, so re-clicking the active tab sends no new request.
        if (selectedTab != tabId) {
            selectedTab = tabId;
            rows.clear();
            view.refreshAdapter();
            view.showFinanceRows(rows);
            reloadData();
        }
    }
}
