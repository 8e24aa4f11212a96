/*
 * Drives a screen that compares financial report rows for several stock codes side by side. The
 * constructor binds the shared rows list to the fragment, restores the saved stock codes from
 * preferences, requests their reports and then registers stockReceiver. Replies to that receiver
 * are parsed, appended to rows and sorted by code before the fragment is told to redraw. Click,
 * item and touch handlers route tab, year, search and delete actions back to the fragment. A
 * change of period or year ends in reload, which clears rows, sends a new request and saves the
 * codes, while the scroll and touch callbacks keep two lists and two horizontal scroll views in
 * step.
 */
package app.finance.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.common.FeedConfig;
import app.companyprofile.CompareFinanceFragment;
import app.model.StockQuote;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.connection.ServiceRequests;
import id.co.belviria.postmaterial.connection.codec.ApiParser;
import id.co.belviria.postmaterial.view.ObservableHScrollView;
import id.co.belviria.postmaterial.view.ScrollListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class CompareFinanceController implements ScrollListener, View.OnClickListener, View.OnTouchListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    /**
     * Cache of parsed quotes keyed by payload[0] of a COMPANY_FINANCE broadcast; each list holds
     * at most one quote per status and lot size pair and is kept newest first.
     */
    private HashMap<String, List<StockQuote>> rowsByCompany = new HashMap<>();
    /**
     * The list object handed to the fragment in the constructor; it is cleared and refilled but
     * never reassigned, so the fragment's adapter always sees the current contents.
     */
    private List<StockQuote> rows = new ArrayList<>();
    /**
     * List that owns the current touch gesture; null between gestures.
     */
    private View scrollingView;
    /**
     * List whose gesture ended last; scrolling is mirrored only when this is the finance list.
     */
    private View touchedListView;

    private CompareFinanceFragment view;
    /**
     * Keys of the form code:part:part that a COMPANY_FINANCE reply must match to be processed; a
     * key is removed when its end marker arrives.
     */
    private List<String> companyCodes = new ArrayList<>();
    private SharedPreferences prefs;
    /**
     * Id returned by the latest financial report request, passed to the parser with each report
     * reply.
     */
    private String requestId = null;

    /**
     * Orders by code ignoring case, so BBCA sorts before bbri and the displayed order does not
     * depend on letter case.
     */
    private Comparator<StockQuote> nameComparator = new Comparator<StockQuote>() {
        @Override
        public int compare(StockQuote lhs, StockQuote rhs) {
            return lhs.getCode().compareToIgnoreCase(rhs.getCode());
        }
    };

    /**
     * Newest first: a later date returns -1 so it sorts ahead, and equal times compare as 0.
     */
    private Comparator<StockQuote> dateComparator = new Comparator<StockQuote>() {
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

    private BroadcastReceiver stockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts whose header extra is a FeedConfig.EventType are handled; anything
            // else is dropped.
            Object tag = intent.getExtras().get(FeedConfig.MessageField.HEADER.toString());
            if (tag == null || !(tag instanceof FeedConfig.EventType)) {
                return;
            }

            String content;
            switch ((FeedConfig.EventType) tag) {
                case COMPANY_FINANCE:
                    String[] payload = intent.getStringArrayExtra(FeedConfig.MessageField.STRING.toString());
                    // With fewer than three payload parts no key can be built, so the content is
                    // treated as an ordinary report and appended through addRows.
                    if (payload == null || payload.length <= 2) {
                        addRows(intent.getStringExtra(FeedConfig.MessageField.CONTENT.toString()));
                        return;
                    }
                    content = intent.getStringExtra(FeedConfig.MessageField.CONTENT.toString());

                    // E.g. payload {AALI, X, Y} gives the key AALI:X:Y; replies whose key is not
                    // listed, or whose content is empty, reach the final return and change
                    // nothing.
                    String pattern = payload[0] + ":" + payload[1] + ":" + payload[2];
                    if (content.length() > 0 && companyCodes.contains(pattern)) {
                        // This marker content closes the key: the key is dropped, and the first
                        // cached quote for the company whose lot size equals the active tab's
                        // months and whose status equals the selected year is shown; if none
                        // matches, nothing is added but the list is still re-sorted and redrawn.
                        if (content.equals("!@#")) {
                            if (companyCodes.contains(pattern)) {
                                companyCodes.remove(pattern);
                            }
                            if (rowsByCompany.containsKey(payload[0])) {
                                for (StockQuote fin : rowsByCompany.get(payload[0])) {
                                    if (fin.getLotSize() == (view.getActiveTabMonths()) && fin.getStatus() == view.getSelectedYear()) {
                                        rows.add(fin);
                                        break;
                                    }
                                }
                            }
                            Collections.sort(rows, nameComparator);
                            view.notifyCompanyDataChanged();
                            view.updateTabLabels(rows);
                            return;
                        }

                        // Any other content is one quote for the company; it is cached but not
                        // shown until the marker arrives, and a null parse result is ignored.
                        StockQuote fin = ApiParser.parseFinance(content);
                        if (fin != null) {
                            boolean added = false;
                            if (rowsByCompany.containsKey(payload[0])) {
                                for (int i = 0; i < rowsByCompany.get(payload[0]).size(); i++) {
                                    StockQuote f = rowsByCompany.get(payload[0]).get(i);
                                    // A quote with the same status and lot size replaces the
                                    // cached one in place, so a repeated reply does not create a
                                    // duplicate.
                                    if (f.getStatus() == fin.getStatus() && f.getLotSize() == fin.getLotSize()) {
                                        rowsByCompany.get(payload[0]).set(i, fin);
                                        added = true;
                                        break;
                                    }
                                }
                                if (!added) {
                                    rowsByCompany.get(payload[0]).add(fin);
                                }
                            } else {
                                List<StockQuote> l = new ArrayList<>();
                                l.add(fin);
                                rowsByCompany.put(payload[0], l);
                            }
                            // Re-sorted newest first after every insert, so the marker handling
                            // meets the latest matching quote first.
                            Collections.sort(rowsByCompany.get(payload[0]), dateComparator);
                        }
                        return;
                    } else {
                        return;
                    }
                case FIN_REP:
                    // Report replies are appended to whatever rows already hold; only reload
                    // clears them.
                    content = intent.getStringExtra(FeedConfig.MessageField.CONTENT.toString());
                    addRows(content);
                    break;
            }

        }
    };

    /**
     * Order matters: the fragment is bound to rows before anything fills it, and prefs must be set
     * before restoreCompanies, which reads it and, through reload, may write it. The receiver is
     * registered only after that first request has been sent.
     */
    public CompareFinanceController(CompareFinanceFragment view) {
        this.view = view;
        this.view.setCompanyList(rows);
        prefs = PreferenceManager.getDefaultSharedPreferences(this.view.getActivity());
        restoreCompanies();
        IntentFilter intentFilter = new IntentFilter("id.co.belviria.postmaterial.action_stock");
        intentFilter.addCategory("id.co.belviria.postmaterial.category_broadcast");
        intentFilter.addAction("id.co.belviria.postmaterial.action_company");
        // The registration lasts until unregister is called, so the owner must call it to release
        // this controller.
        LocalBroadcastManager.getInstance(this.view.getActivity()).registerReceiver(stockReceiver, intentFilter);

    }

    @Override
    public void onClick(View view) {
        // Tab label N (1 to 20) shows the delete button of index N-1 and delete button N removes
        // the stock at index N-1; e.g. textView_tab3 shows button 2. On tab, period and delete
        // clicks the open delete buttons are hidden first.
        switch (view.getId()) {
            case R.id.textView_tab1:
                this.view.hideTabDeleteButtons();
                this.view.showTabDeleteButton(0);
                break;
            case R.id.textView_tab2:
                this.view.hideTabDeleteButtons();
                this.view.showTabDeleteButton(1);
                break;
            case R.id.textView_tab3:
                this.view.hideTabDeleteButtons();
                this.view.showTabDeleteButton(2);
                break;
            case R.id.textView_tab4:
                this.view.hideTabDeleteButtons();
                this.view.showTabDeleteButton(3);
                break;
            case R.id.textView_tab5:
                this.view.hideTabDeleteButtons();
                this.view.showTabDeleteButton(4);
                break;
            case R.id.textView_tab6:
                this.view.hideTabDeleteButtons();
                this.view.showTabDeleteButton(5);
                break;
            case R.id.textView_tab7:
                this.view.hideTabDeleteButtons();
                this.view.showTabDeleteButton(6);
                break;
            case R.id.textView_tab8:
                this.view.hideTabDeleteButtons();
                this.view.showTabDeleteButton(7);
                break;
            case R.id.textView_tab9:
                this.view.hideTabDeleteButtons();
                this.view.showTabDeleteButton(8);
                break;
            case R.id.textView_tab10:
                this.view.hideTabDeleteButtons();
                this.view.showTabDeleteButton(9);
                break;
            case R.id.textView_tab11:
                this.view.hideTabDeleteButtons();
                this.view.showTabDeleteButton(10);
                break;
            case R.id.textView_tab12:
                this.view.hideTabDeleteButtons();
                this.view.showTabDeleteButton(11);
                break;
            case R.id.textView_tab13:
                this.view.hideTabDeleteButtons();
                this.view.showTabDeleteButton(12);
                break;
            case R.id.textView_tab14:
                this.view.hideTabDeleteButtons();
                this.view.showTabDeleteButton(13);
                break;
            case R.id.textView_tab15:
                this.view.hideTabDeleteButtons();
                this.view.showTabDeleteButton(14);
                break;
            case R.id.textView_tab16:
                this.view.hideTabDeleteButtons();
                this.view.showTabDeleteButton(15);
                break;
            case R.id.textView_tab17:
                this.view.hideTabDeleteButtons();
                this.view.showTabDeleteButton(16);
                break;
            case R.id.textView_tab18:
                this.view.hideTabDeleteButtons();
                this.view.showTabDeleteButton(17);
                break;
            case R.id.textView_tab19:
                this.view.hideTabDeleteButtons();
                this.view.showTabDeleteButton(18);
                break;
            case R.id.textView_tab3m:
            case R.id.textView_tab6m:
            case R.id.textView_tab9m:
            case R.id.textView_tab12m:
                this.view.hideTabDeleteButtons();
                // Switching period highlights the tab and reloads every selected company for the
                // new months.
                selectTab(view.getId());
                break;
            case R.id.textView_tabYear:
                this.view.showYearView();
                break;
            case R.id.button_cancel:
                this.view.hideYearView();
                break;
            case R.id.imageView_tabStock:
                this.view.toggleSearchPanel(true);
                break;
            case R.id.button_clear_searchStock:
                this.view.clearSearchText();
                break;
            case R.id.button_searchStock:
                this.view.focusSearch();
                break;
            case R.id.view_cover:
                this.view.toggleSearchPanel(false);
                break;
            case R.id.tab_delete1:
                this.view.hideTabDeleteButtons();
                this.view.removeStock(0);
                break;
            case R.id.tab_delete2:
                this.view.hideTabDeleteButtons();
                this.view.removeStock(1);
                break;
            case R.id.tab_delete3:
                this.view.hideTabDeleteButtons();
                this.view.removeStock(2);
                break;
            case R.id.tab_delete4:
                this.view.hideTabDeleteButtons();
                this.view.removeStock(3);
                break;
            case R.id.tab_delete5:
                this.view.hideTabDeleteButtons();
                this.view.removeStock(4);
                break;
            case R.id.tab_delete6:
                this.view.hideTabDeleteButtons();
                this.view.removeStock(5);
                break;
            case R.id.tab_delete7:
                this.view.hideTabDeleteButtons();
                this.view.removeStock(6);
                break;
            case R.id.tab_delete8:
                this.view.hideTabDeleteButtons();
                this.view.removeStock(7);
                break;
            case R.id.tab_delete9:
                this.view.hideTabDeleteButtons();
                this.view.removeStock(8);
                break;
            case R.id.tab_delete10:
                this.view.hideTabDeleteButtons();
                this.view.removeStock(9);
                break;
            case R.id.tab_delete11:
                this.view.hideTabDeleteButtons();
                this.view.removeStock(10);
                break;
            case R.id.tab_delete12:
                this.view.hideTabDeleteButtons();
                this.view.removeStock(11);
                break;
            case R.id.tab_delete13:
                this.view.hideTabDeleteButtons();
                this.view.removeStock(12);
                break;
            case R.id.tab_delete14:
                this.view.hideTabDeleteButtons();
                this.view.removeStock(13);
                break;
            case R.id.tab_delete15:
                this.view.hideTabDeleteButtons();
                this.view.removeStock(14);
                break;
            case R.id.tab_delete16:
                this.view.hideTabDeleteButtons();
                this.view.removeStock(15);
                break;
            case R.id.tab_delete17:
                this.view.hideTabDeleteButtons();
                this.view.removeStock(16);
                break;
            case R.id.tab_delete18:
                this.view.hideTabDeleteButtons();
                this.view.removeStock(17);
                break;
            case R.id.tab_delete19:
                this.view.hideTabDeleteButtons();
                this.view.removeStock(18);
                break;
            case R.id.tab_delete20:
                this.view.hideTabDeleteButtons();
                this.view.removeStock(19);
                break;
            case R.id.textView_tab20:
                this.view.hideTabDeleteButtons();
                this.view.showTabDeleteButton(19);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.listView_year) {
            this.view.hideYearView();
            this.view.hideTabDeleteButtons();
            this.view.setYearText(parent.getAdapter().getItem(position).toString());
            // Picking a year passes -1 rather than a period tab's view id, then reloads using the
            // newly set year.
            selectTab(-1);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Mirrors the vertical position only when the finance list was the last one released,
        // moving the row list to the same first item and pixel offset.
        if (this.view.getCompFinanceList() == touchedListView) {
            if (this.view.getCompFinanceList().getChildAt(0) != null) {
                this.view.getCompRowList().setSelectionFromTop(firstVisibleItem, view
                        .getChildAt(0).getTop());
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.listView_compRow:
            case R.id.listView_compFinance:
                // The first list touched claims the gesture; events from the other list are not
                // forwarded until ACTION_UP frees it.
                if (scrollingView == null) {
                    scrollingView = v;
                }
                if (v == scrollingView) {
                    // Forwarded so the fragment can move the other list together with this one.
                    this.view.forwardTouchEvent(v, event);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        touchedListView = v;
                        scrollingView = null;
                    }
                }
                break;
            case R.id.hScrollView_compFinance:
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A finished horizontal scroll also frees the gesture.
                    scrollingView = null;
                }
                break;
        }
        // Returning false leaves each touched view to handle the event itself as well.
        return false;
    }

    private void restoreCompanies() {
        List<String> loaded = new ArrayList<>();
        // Codes are stored joined by ':'; without a saved value the built-in six-code list is
        // used, and a stored empty string leaves the selection unset and sends no request.
        String results = prefs.getString(FeedConfig.ScreenField.COMPARE_FINANCE.toString(), "AALI:ASII:BBRI:BBCA:PANS:UNVR");
        if (!results.equals("")) {
            Collections.addAll(loaded, results.split(":"));
        }
        if (!loaded.isEmpty()) {
            this.view.setSelectedStocks(loaded);
            reload();
        }
    }

    /**
     * Clears rows and redraws before asking for reports, so stale rows vanish while the reply is
     * pending; the request covers every selected code for the selected year and the active tab's
     * months, and the codes are saved on every call.
     */
    public void reload() {
        rows.clear();
        view.notifyCompanyDataChanged();
        List<String> companies = view.getSelectedStockCodes();
        String[] items = companies.toArray(new String[companies.size()]);
        // The returned id replaces the previous one and is what addRows hands to the parser for
        // later replies.
        requestId = ServiceRequests.requestFinancialReport(view.getActivity(), items, view.getSelectedYear(), view.getActiveTabMonths(), false);
        view.notifyCompanyDataChanged();
        view.updateTabLabels(rows);
        saveCompanies(view.getSelectedStockCodes());
    }

    private void addRows(String content) {
        // A null result means the content yielded no rows and the list stays as it is.
        StockQuote[] fs = ApiParser.parseTicketed(content, requestId);
        if (fs != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            for (StockQuote f : fs) {
                rows.add(f);
            }
            // The whole list is re-sorted by code, so rows from several replies interleave in code
            // order.
            Collections.sort(rows, nameComparator);
            view.notifyCompanyDataChanged();
            view.updateTabLabels(rows);
        }
    }

    public void unregister() {
        LocalBroadcastManager.getInstance(view.getActivity()).unregisterReceiver(stockReceiver);
    }

    @Override
    public void onScrollChanged(ObservableHScrollView scrollView, int x, int y, int oldX, int oldY) {
        // Header and finance horizontal scroll views mirror each other's position; a change from
        // any other scroll view moves neither.
        if (scrollView == view.getHeaderScrollView()) {
            view.getFinanceScrollView().scrollTo(x, y);
        } else if (scrollView == view.getFinanceScrollView()) {
            view.getHeaderScrollView().scrollTo(x, y);
        }
    }

    /**
     * Highlights, then reloads; there is no check for the tab already being active, so a repeat
     * click still sends a new request.
     */
    private void selectTab(int tabId) {
        view.highlightPeriodTab(tabId);
        reload();
    }

    /**
     * Each code is followed by ':', e.g. [AALI, ASII] is stored as AALI:ASII:; String.split drops
     * the trailing empty part, so restoreCompanies reads back exactly those two codes. apply
     * writes in the background.
     */
    private void saveCompanies(List<String> companies) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < companies.size(); i++) {
            sb.append(companies.get(i));
            sb.append(":");
        }
        prefs.edit().putString(FeedConfig.ScreenField.COMPARE_FINANCE.toString(), sb.toString()).apply();
    }
}
