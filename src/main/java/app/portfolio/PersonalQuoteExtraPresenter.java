/*
 * Keeps the order book, open-order book and trade book of one selected stock in sync with local
 * broadcasts, and forwards clicks, focus changes and list taps to a StockBoardFragment. The
 * constructor hands three lists to the fragment and registers a broadcast receiver. The receiver
 * decodes incoming records, merges them into those lists only when they match selectedQuote, and
 * asks the fragment to redraw. Tapping a search result switches selectedQuote and moves the order
 * and trade book subscriptions to the new code. release must be called to drop the subscriptions
 * and unregister the receiver, and the chosen extra stocks and fields are kept in default shared
 * preferences as colon-joined strings.
 */
package app.portfolio;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;

import app.common.FormatUtil;
import app.common.StockData;
import app.common.FeedConfig.EventType;
import app.common.FeedConfig.MenuItemType;
import app.common.FeedConfig.MessageField;
import app.common.FeedConfig.ReportCategory;
import app.common.FeedConfig.ScreenField;
import app.model.PriceRecord;
import app.model.Position2;
import app.model.Trade;
import app.stock.board.StockBoardFragment;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.activity.MainActivity;
import id.co.belviria.postmaterial.connection.ServiceRequests;
import id.co.belviria.postmaterial.connection.codec.PacketDecoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PersonalQuoteExtraPresenter implements View.OnClickListener, View.OnFocusChangeListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    /**
     * Fragment that renders the screen; every view callback and every handled broadcast ends in a
     * call to one of its methods.
     */
    private StockBoardFragment presenter;
    private SharedPreferences preferences;
    /**
     * Stock whose books are shown, or null when none. Incoming order and trade records are dropped
     * while it is null, and its code is the one the book subscriptions are opened and closed for.
     */
    private Position2 selectedQuote;
    /**
     * The three book lists are passed once to the fragment in the constructor and afterwards only
     * mutated in place (clear, add, remove, update), never reassigned. orders holds regular
     * order-book entries and openOrders those whose symbol is "OO".
     */
    private List<Trade> orders = new ArrayList<Trade>();
    private List<Trade> openOrders = new ArrayList<Trade>();
    /**
     * Decoded trade-book records for the selected stock, one per key as decided by
     * updateIfSameKey.
     */
    private List<PriceRecord> trades = new ArrayList<PriceRecord>();
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The event kind travels as an extra under the HEADER key; a missing value or anything
            // that is not an EventType is ignored.
            Object intentType = intent.getExtras().get(MessageField.HEADER.toString());
            if (intentType != null && intentType instanceof EventType) {
                switch ((EventType) intentType) {
                    case PERSONAL_QUOTE_EXTRA:
                        // The whole quote list is refreshed, and the selected stock's panel is
                        // redrawn too when one is selected.
                        presenter.refreshQuotes();
                        if (selectedQuote != null) {
                            presenter.updateQuote(selectedQuote);
                        }
                        break;
                    case ORDER_BOOK:
                        handleOrderBook(intent);
                        break;
                    case TRADE_BOOK:
                        // Trade-book packets are decoded from the raw CONTENT bytes. Only
                        // RG-category records for the selected code are merged, so trades of other
                        // codes or categories arriving on the same broadcast are discarded.
                        PriceRecord trade = PacketDecoder.parseSmallRecord(intent
                                .getByteArrayExtra(MessageField.CONTENT.toString()));
                        if (trade != null && trade.getKind() == ReportCategory.RG
                                && selectedQuote != null) {
                            if (trade.getName().equals(selectedQuote.getSecurityCode())) {
                                mergeTrade(trade);
                                presenter.refreshTradeBook();
                            }
                        }
                        break;
                    case SINGLE_STOCK_QUOTE:
                        // SINGLE_STOCK_QUOTE carries just the changed code as a string; the panel
                        // is redrawn only when that code is the selected one.
                        String code = intent.getStringExtra(MessageField.CONTENT.toString());
                        if (selectedQuote != null && selectedQuote.getSecurityCode().equals(code)) {
                            presenter.updateQuote(selectedQuote);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Turns the global alert flag on and binds the three book lists, then listens for the personal
     * action and the complete-book action under the broadcast category. The receiver stays
     * registered until release.
     */
    public PersonalQuoteExtraPresenter(StockBoardFragment stockBoardFragment) {
        presenter = stockBoardFragment;
        StockData.showAlerts = true;
        preferences = PreferenceManager.getDefaultSharedPreferences(presenter.getActivity());
        presenter.bindBooks(orders, openOrders, trades);
        IntentFilter filter = new IntentFilter("id.co.belviria.postmaterial.action_personal");
        filter.addAction("id.co.belviria.postmaterial.action_complete_book");
        filter.addCategory("id.co.belviria.postmaterial.category_broadcast");
        LocalBroadcastManager.getInstance(presenter.getActivity()).registerReceiver(receiver, filter);
    }

    /**
     * Empties the lists without replacing them, so the same objects stay bound to the fragment.
     */
    private void clearLists() {
        orders.clear();
        openOrders.clear();
        trades.clear();
    }

    /**
     * Stops both book subscriptions for the current code before forgetting it; with nothing
     * selected it only clears the lists.
     */
    public void deselectQuote() {
        if (selectedQuote != null) {
            ServiceRequests.setOrderBook(presenter.getActivity(), false, selectedQuote.getSecurityCode(),
                    MenuItemType.PERSONAL_QUOTE);
            ServiceRequests.setTradeBook(presenter.getActivity(), false, selectedQuote.getSecurityCode(),
                    MenuItemType.PERSONAL_QUOTE);
        }
        selectedQuote = null;
        clearLists();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_searchStock:
                presenter.requestSearchFocus();
                break;
            case R.id.button_clear_searchStock:
                presenter.clearSearch();
                break;
            case R.id.button_close:
                presenter.animateSearchBar(false);
                break;
            case R.id.imageView_tabStock:
                presenter.openStockPanel();
                break;
            case R.id.imageView_tabSetting:
                presenter.openSettingPanel();
                break;
            case R.id.view_cover:
                presenter.closePanels();
                break;
            case R.id.textView_tabRG:
            case R.id.textView_tabTN:
            case R.id.textView_tabNG:
                presenter.selectTab(view.getId());
                break;
            case R.id.textView_quoteCode:
                // Quote-label taps map the code column to -1 and the seven quote columns to
                // indexes 0 through 6.
                presenter.setQuoteLabel(-1);
                break;
            case R.id.textView_quote1:
                presenter.setQuoteLabel(0);
                break;
            case R.id.textView_quote2:
                presenter.setQuoteLabel(1);
                break;
            case R.id.textView_quote3:
                presenter.setQuoteLabel(2);
                break;
            case R.id.textView_quote4:
                presenter.setQuoteLabel(3);
                break;
            case R.id.textView_quote5:
                presenter.setQuoteLabel(4);
                break;
            case R.id.textView_quote6:
                presenter.setQuoteLabel(5);
                break;
            case R.id.textView_quote7:
                presenter.setQuoteLabel(6);
                break;
            default:
                break;
        }
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        switch (view.getId()) {
            // Losing focus wipes the search text and hides the keyboard, gaining focus shows it,
            // and the clear button's visibility follows the focus state.
            case R.id.editText_searchStock:
                InputMethodManager keyboard = (InputMethodManager) presenter.getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (!b) {
                    ((EditText) view).setText("");
                    keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
                } else {
                    keyboard.showSoftInput(view, 0);
                }
                presenter.setClearButtonVisible(b);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        switch (adapterView.getId()) {
            // The tapped item is a search result; the full record is looked up by its code in the
            // RG category. If none is found, only the search-bar animation runs.
            case R.id.listView_quote:
                Object obj = adapterView.getItemAtPosition(position);
                Position2 searchStock = (Position2) obj;
                Position2 stock = FormatUtil.findStock(searchStock.getSecurityCode(),
                        ReportCategory.RG);
                if (stock != null) {
                    // a null selectedQuote (nothing selected yet) lands in the catch block
                    try {
                        // Switching to another code empties the old lists, unsubscribes the old
                        // code's books and subscribes the new code's. selectedQuote is reassigned
                        // only afterwards because the unsubscribe calls still read the old code
                        // from it. Tapping the already selected code changes no subscription.
                        if (!selectedQuote.getSecurityCode().equals(stock.getSecurityCode())) {
                            clearLists();
                            ServiceRequests.setOrderBook(presenter.getActivity(), false, selectedQuote.getSecurityCode(),
                                    MenuItemType.PERSONAL_QUOTE);
                            ServiceRequests.setTradeBook(presenter.getActivity(), false, selectedQuote.getSecurityCode(),
                                    MenuItemType.PERSONAL_QUOTE);
                            ServiceRequests.setOrderBook(presenter.getActivity(), true, stock.getSecurityCode(),
                                    MenuItemType.PERSONAL_QUOTE);
                            ServiceRequests.setTradeBook(presenter.getActivity(), true, stock.getSecurityCode(),
                                    MenuItemType.PERSONAL_QUOTE);
                            presenter.updateBooks(stock);    // from personal quote extra
                            selectedQuote = stock;
                        }
                    } catch (NullPointerException ex) {
                        ServiceRequests.setOrderBook(presenter.getActivity(), true, stock.getSecurityCode(),
                                MenuItemType.PERSONAL_QUOTE);
                        ServiceRequests.setTradeBook(presenter.getActivity(), true, stock.getSecurityCode(),
                                MenuItemType.PERSONAL_QUOTE);
                        presenter.updateBooks(stock);    // from personal quote extra
                        selectedQuote = stock;
                    }

                    // These redraw calls run for both a new and a repeated selection.
                    presenter.refreshOrderBook();
                    presenter.refreshTradeBook();
                    presenter.updateQuote(stock);

                }
                presenter.animateSearchBar(true);
                break;
            default:
                break;
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        switch (adapterView.getId()) {
            // A long press marks the stock as active in MainActivity; returning true consumes the
            // long click.
            case R.id.listView_quote:
                Object obj = adapterView.getItemAtPosition(position);
                Position2 searchStock = (Position2) obj;
                MainActivity mainActivity = (MainActivity) presenter.getActivity();
                mainActivity.setActiveStock(searchStock.getSecurityCode());
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Clears the alert flag and ends the book subscriptions through deselectQuote. The receiver is
     * then unregistered so no later broadcast touches the lists.
     */
    public void release() {
        StockData.showAlerts = false;
        deselectQuote();
        LocalBroadcastManager.getInstance(presenter.getActivity()).unregisterReceiver(receiver);
    }

    /**
     * Each code is followed by a colon, the last one included: ["A", "B"] is stored as "A:B:".
     * loadExtraStocks still reads this back as two codes because String.split drops trailing empty
     * strings. An empty list stores an empty string.
     */
    public void saveExtraStocks(List<String> stocks) {
        StringBuilder stockBuilder = new StringBuilder();
        for (int i = 0; i < stocks.size(); i++) {
            stockBuilder.append(stocks.get(i));
            stockBuilder.append(":");
        }
        preferences.edit().putString(ScreenField.STOCK_PERSONAL_EXTRA.toString(), stockBuilder.toString()).apply();
    }

    /**
     * Uses the same colon-joined format as saveExtraStocks, stored under the extra field key.
     */
    public void saveExtraFields(List<String> stockFields) {
        StringBuilder fields = new StringBuilder();
        for (int i = 0; i < stockFields.size(); i++) {
            fields.append(stockFields.get(i));
            fields.append(":");
        }
        preferences.edit().putString(ScreenField.STOCK_PERSONAL_FIELD_EXTRA.toString(), fields.toString())
                .apply();
    }

    /**
     * Without a stored value, a fixed list of six default codes is used. A stored empty string
     * yields an empty list rather than the single blank entry that split alone would return.
     */
    public List<String> loadExtraStocks() {
        List<String> extraStocks = new ArrayList<String>();
        String extraCodes = preferences.getString(ScreenField.STOCK_PERSONAL_EXTRA.toString(),
                "AALI:ASII:BBRI:BBCA:PANS:UNVR");
        if (!extraCodes.equals("")) {
            Collections.addAll(extraStocks, extraCodes.split(":"));
        }
        return extraStocks;
    }

    /**
     * Defaults to four fields when nothing is stored; parsing works as in loadExtraStocks.
     */
    public List<String> loadExtraFields() {
        List<String> stockFields = new ArrayList<String>();
        String fields = preferences.getString(ScreenField.STOCK_PERSONAL_FIELD_EXTRA.toString(),
                "Last:Chg:Chg (%):Val");
        if (!fields.equals("")) {
            Collections.addAll(stockFields, fields.split(":"));
        }
        return stockFields;
    }

    /**
     * Order-book packets are decoded from the CONTENT bytes and applied only when both the market
     * code and the security class match the selected stock. Records with symbol "OO" go to
     * openOrders and all others go to orders.
     */
    private void handleOrderBook(Intent intent) {
        byte[] content = intent.getByteArrayExtra(MessageField.CONTENT.toString());
        if (content != null) {
            Trade trade = PacketDecoder.parseTypedRecord(content);
            if (trade != null && selectedQuote != null) {
                if (trade.getMarket().equals(selectedQuote.getSecurityCode())
                        && trade.getKind() == selectedQuote.getSecurityClass()) {
                    if (trade.getSymbol().equals("OO")) {
                        mergeOrder(openOrders, trade);
                    } else {
                        mergeOrder(orders, trade);
                    }
                    presenter.refreshOrderBook();
                }
            }
        }
    }

    /**
     * Entries are keyed by getOpenInterest. The first entry with the same key is updated in place
     * when the incoming lot size and total volume are both non-zero; otherwise it is removed. An
     * unmatched record is appended only if its total volume is non-zero. Example: with keys 5 and
     * 7 listed, an incoming key 5 with lot size 0 removes that entry, key 9 with volume 10 is
     * appended, and key 9 with volume 0 is ignored.
     */
    private void mergeOrder(List<Trade> trades, Trade trade) {
        boolean updated = false;
        for (int i = 0; i < trades.size(); i++) {
            Trade temp = trades.get(i);
            if (temp.getOpenInterest() != trade.getOpenInterest()) {
                continue;
            }
            if (trade.getLotSize() != 0 && trade.getTotalVolume() != 0) {
                temp.update(trade);
            } else {
                // Breaking right after the removal keeps the loop from reading the element that
                // shifted into this index.
                trades.remove(i);
            }
            updated = true;
            break;
        }
        if (trade.getTotalVolume() != 0 && !updated) {
            trades.add(trade);
        }
    }

    /**
     * updateIfSameKey both tests and applies the update, so the first match absorbs the record,
     * and a record with no match is appended at the end.
     */
    private void mergeTrade(PriceRecord trade) {
        boolean updated = false;
        for (int i = 0; i < trades.size(); i++) {
            if (trades.get(i).updateIfSameKey(trade)) {
                updated = true;
                break;
            }
        }
        if (!updated) {
            trades.add(trade);
        }
    }
}
