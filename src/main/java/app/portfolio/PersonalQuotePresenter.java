/*
 * Drives the personal quote screen of a StockBoardFragment2. It loads the user's list of stock
 * codes, subscribes each code to single-stock updates, keeps the order, open-order and trade books
 * of one selected stock in sync with local broadcasts, and forwards view events to the fragment.
 * The code list comes first from a locally stored value. Otherwise it comes from a server
 * workspace request whose LOAD_STOCK reply handleLoadStock processes, falling back to a second
 * workspace name and finally to a fixed default list. Selecting a search result moves the book
 * subscriptions to that code, and release must be called to drop subscriptions and unregister the
 * receiver.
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
import app.model.Profile;
import app.model.Trade;
import app.stock.board.StockBoardFragment2;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.activity.MainActivity;
import id.co.belviria.postmaterial.connection.ServiceRequests;
import id.co.belviria.postmaterial.connection.codec.ApiParser;
import id.co.belviria.postmaterial.connection.codec.PacketDecoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PersonalQuotePresenter implements View.OnClickListener, View.OnFocusChangeListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    /**
     * Fragment that renders the screen; every view callback and handled broadcast ends in one of
     * its methods.
     */
    private StockBoardFragment2 presenter;
    private SharedPreferences preferences;
    /**
     * Stock whose books are shown, or null when none; book records are ignored while it is null.
     */
    private Position2 selectedQuote;
    /**
     * Handed once to the fragment by setBookData and afterwards only changed in place, never
     * reassigned; openOrders takes records with symbol "OO".
     */
    private List<Trade> orders = new ArrayList<Trade>();
    private List<Trade> openOrders = new ArrayList<Trade>();
    private List<PriceRecord> trades = new ArrayList<PriceRecord>();
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The event kind is read from the HEADER extra; values that are not an EventType are
            // ignored.
            Object intentType = intent.getExtras().get(MessageField.HEADER.toString());
            if (intentType != null && intentType instanceof EventType) {
                switch ((EventType) intentType) {
                    case LOAD_STOCK:
                        handleLoadStock(intent);
                        break;
                    case SAVE_STOCK:
                        // SAVE_STOCK replies are a two-element string array holding the workspace
                        // name and the server's answer. An alert appears only for replies to the
                        // personal quote workspace whose answer contains neither "true" nor
                        // "success".
                        String[] content = intent.getStringArrayExtra(MessageField.CONTENT.toString());
                        if (content != null && content.length == 2 && content[0].equals("PERSONALQUOTE.PORTFOLIO.PQUOTE")) {
                            if (!content[1].contains("true") && !content[1].contains("success")) {
                                ((MainActivity) presenter.getActivity()).showAlert("ERROR!", "Error Saving Personal Quote\n" +
                                        content[1]);
                            }
                        }
                        break;
                    case PERSONAL_QUOTE:
                        // PERSONAL_QUOTE only tells the fragment that the quote data changed.
                        presenter.notifyQuoteChanged();
                        break;
                    case ORDER_BOOK:
                        handleOrderBook(intent);
                        break;
                    case TRADE_BOOK:
                        // Only RG-category trades whose name equals the selected code are merged;
                        // all others are dropped.
                        PriceRecord trade = PacketDecoder.parseSmallRecord(intent
                                .getByteArrayExtra(MessageField.CONTENT.toString()));
                        if (trade != null && trade.getKind() == ReportCategory.RG
                                && selectedQuote != null) {
                            if (trade.getName().equals(selectedQuote.getSecurityCode())) {
                                mergeTrade(trade);
                                presenter.notifyTradeBookChanged();
                            }
                        }
                        break;
                    case SINGLE_STOCK_QUOTE:
                        // The panel is redrawn only when the changed code is the selected one.
                        String code = intent.getStringExtra(MessageField.CONTENT.toString());
                        if (selectedQuote != null && selectedQuote.getSecurityCode().equals(code)) {
                            presenter.showStock(selectedQuote);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Turns the alert flag on, binds the book lists, and registers for the personal and
     * complete-book actions under the broadcast category until release.
     */
    public PersonalQuotePresenter(StockBoardFragment2 stockBoardFragment) {
        presenter = stockBoardFragment;
        StockData.showAlerts = true;
        preferences = PreferenceManager.getDefaultSharedPreferences(presenter.getActivity());
        presenter.setBookData(orders, openOrders, trades);
        IntentFilter filter = new IntentFilter("id.co.belviria.postmaterial.action_personal");
        filter.addAction("id.co.belviria.postmaterial.action_complete_book");
        filter.addCategory("id.co.belviria.postmaterial.category_broadcast");
        LocalBroadcastManager.getInstance(presenter.getActivity()).registerReceiver(receiver, filter);
    }

    private void clearLists() {
        orders.clear();
        openOrders.clear();
        trades.clear();
    }

    /**
     * A locally stored list takes priority. It loses one leading and one trailing colon and is
     * shown, then deleted from preferences and pushed to the server through subscribeStocks, so
     * later loads go to the server. With nothing stored, the list is requested from the server,
     * and the reply arrives as a LOAD_STOCK broadcast that also hides the progress indicator.
     */
    public void loadPersonalStocks() {
        String localStocks = trimSeparators(':', preferences.getString(ScreenField.STOCK_PERSONAL
                .toString(), ""));
        if (localStocks.length() > 0) {
            List<String> personalStocks = new ArrayList<String>();
            if (!localStocks.equals("")) {
                Collections.addAll(personalStocks, localStocks.split(":"));
            }
            if (!personalStocks.isEmpty()) {
                presenter.setStockCodes(personalStocks);
            }
            preferences.edit().remove(ScreenField.STOCK_PERSONAL.toString()).apply();
            subscribeStocks(personalStocks);
            presenter.hideProgress();
        } else {
            ServiceRequests.loadStock(presenter.getActivity(), "PERSONALQUOTE.PORTFOLIO.PQUOTE");
        }
    }

    /**
     * Unsubscribes both books for the current code, if any, then forgets it and empties the lists.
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
                presenter.focusSearch();
                break;
            case R.id.button_clear_searchStock:
                presenter.clearSearch();
                break;
            case R.id.button_close:
                // The close button and a finished item tap both go through toggleOrderBook, with
                // false here and true after a selection.
                presenter.toggleOrderBook(false);
                break;
            case R.id.imageView_tabStock:
                presenter.openSearchPanel();
                break;
            case R.id.imageView_tabSetting:
                presenter.openSettingPanel();
                break;
            case R.id.view_cover:
                presenter.closePanel();
                break;
            case R.id.textView_tabRG:
            case R.id.textView_tabTN:
            case R.id.textView_tabNG:
                presenter.setTab(view.getId());
                break;
            case R.id.textView_quoteCode:
                // The code column maps to -1 and the seven quote columns to indexes 0 through 6.
                presenter.selectQuote(-1);
                break;
            case R.id.textView_quote1:
                presenter.selectQuote(0);
                break;
            case R.id.textView_quote2:
                presenter.selectQuote(1);
                break;
            case R.id.textView_quote3:
                presenter.selectQuote(2);
                break;
            case R.id.textView_quote4:
                presenter.selectQuote(3);
                break;
            case R.id.textView_quote5:
                presenter.selectQuote(4);
                break;
            case R.id.textView_quote6:
                presenter.selectQuote(5);
                break;
            case R.id.textView_quote7:
                presenter.selectQuote(6);
                break;
            default:
                break;
        }
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        switch (view.getId()) {
            // Losing focus wipes the search text and hides the keyboard, gaining focus shows it,
            // and the fragment's searching state follows the focus state.
            case R.id.editText_searchStock:
                InputMethodManager keyboard = (InputMethodManager) presenter.getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (!b) {
                    ((EditText) view).setText("");
                    keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
                } else {
                    keyboard.showSoftInput(view, 0);
                }
                presenter.setSearching(b);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        switch (adapterView.getId()) {
            case R.id.listView_quote:
                Object obj = adapterView.getItemAtPosition(position);
                Position2 searchStock = (Position2) obj;
                // The search result is resolved to the full RG record by code; if none exists,
                // only the order-book toggle runs.
                Position2 stock = FormatUtil.findStock(searchStock.getSecurityCode(),
                        ReportCategory.RG);
                if (stock != null) {
                    // a null selectedQuote (nothing selected yet) lands in the catch block
                    try {
                        // For a different code, the lists are emptied, the old code's books
                        // unsubscribed and the new code's subscribed. selectedQuote changes last
                        // because the unsubscribe calls read the old code from it. Re-tapping the
                        // current code keeps the subscriptions.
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
                            presenter.updateBooks(stock);    // from personal quote
                            selectedQuote = stock;
                        }
                    } catch (NullPointerException ex) {
                        ServiceRequests.setOrderBook(presenter.getActivity(), true, stock.getSecurityCode(),
                                MenuItemType.PERSONAL_QUOTE);
                        ServiceRequests.setTradeBook(presenter.getActivity(), true, stock.getSecurityCode(),
                                MenuItemType.PERSONAL_QUOTE);
                        presenter.updateBooks(stock);    // from personal quote
                        selectedQuote = stock;
                    }

                    // Redraws happen for both a new and a repeated selection.
                    presenter.notifyOrderBookChanged();
                    presenter.notifyTradeBookChanged();
                    presenter.showStock(stock);

                }
                presenter.toggleOrderBook(true);
                break;
            default:
                break;
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        switch (adapterView.getId()) {
            // A long press sets the active stock in MainActivity, and returning true consumes the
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

    public void release() {
        // In landscape the tablet pager's personal quote stays on screen and still needs the flag.
        StockData.showAlerts = FormatUtil.isLandscape();
        // Subscriptions are dropped before the receiver is unregistered, so no later broadcast
        // reaches the emptied lists.
        deselectQuote();
        LocalBroadcastManager.getInstance(presenter.getActivity()).unregisterReceiver(receiver);
    }

    /**
     * Unlike the extra-field saver, this strips the trailing colon before storing, so ["Last",
     * "Chg"] becomes "Last:Chg".
     */
    public void saveStockFields(List<String> stockFields) {
        StringBuilder fields = new StringBuilder();
        for (int i = 0; i < stockFields.size(); i++) {
            fields.append(stockFields.get(i));
            fields.append(":");
        }
        removeSeparators(':', fields);
        preferences.edit().putString(ScreenField.STOCK_PERSONAL_FIELD.toString(), fields.toString())
                .apply();
    }

    /**
     * Subscribes every code to single-stock updates while joining the codes with commas, then
     * saves the joined list to the server under the personal quote workspace name. Example: ["A",
     * "B"] sends "A,B" once the trailing comma is removed. An empty list subscribes nothing and
     * sends no save.
     */
    public void subscribeStocks(List<String> stocks) {
        StringBuilder stockBuilder = new StringBuilder();
        for (int i = 0; i < stocks.size(); i++) {
            stockBuilder.append(stocks.get(i));
            stockBuilder.append(",");
            ServiceRequests.setSingleStock(presenter.getActivity(), stocks.get(i), true);
        }
        removeSeparators(',', stockBuilder);
        if (stockBuilder.length() > 0) {
            ServiceRequests.saveStock(presenter.getActivity(), stockBuilder.toString(),
                    "PERSONALQUOTE.PORTFOLIO.PQUOTE");
        }
    }

    /**
     * The default field set depends on orientation: seven fields in landscape and four otherwise.
     */
    public List<String> loadStockFields() {
        List<String> stockFields = new ArrayList<String>();
        String fields = preferences.getString(ScreenField.STOCK_PERSONAL_FIELD.toString(),
                FormatUtil.isLandscape() ? "Last:Chg:Chg (%):Prev:Vol:Val:Freq" : "Last:Chg:Chg (%):Val");
        if (!fields.equals("")) {
            Collections.addAll(stockFields, fields.split(":"));
        }
        return stockFields;
    }

    /**
     * Replies that are null, empty or start with "ERR:" skip parsing, but the progress indicator
     * is hidden in every case. The profile's comma-separated codes lose one leading and one
     * trailing comma before splitting.
     */
    private void handleLoadStock(Intent intent) {
        String contentString = intent.getStringExtra(MessageField.CONTENT.toString());
        if (contentString != null && contentString.length() > 0 && !contentString.startsWith("ERR:")) {
            List<String> personalStocks = new ArrayList<String>();
            Profile profile = ApiParser.parseWorkspace(contentString);
            if (profile != null) {
                String code = trimSeparators(',', profile.getCode());
                if (!code.equals("")) {
                    Collections.addAll(personalStocks, code.split(","));
                }
                // The personal quote workspace is tried first. When it holds no codes, the
                // portfolio workspace is requested, and that reply comes back through this same
                // method.
                if (profile.getName().equals("PERSONALQUOTE.PORTFOLIO.PQUOTE")) {
                    if (!personalStocks.isEmpty()) {
                        presenter.setStockCodes(personalStocks);
                    } else {
                        ServiceRequests.loadStock(presenter.getActivity(), "PERSONALQUOTE.PORTFOLIO");
                    }
                } else if (profile.getName().equals("PERSONALQUOTE.PORTFOLIO")) {
                    // Codes found in the portfolio workspace are shown and, through
                    // subscribeStocks, saved under the personal quote workspace, so the next load
                    // is answered by the first branch. An empty portfolio falls back to the six
                    // default codes, which are shown but not saved.
                    if (!personalStocks.isEmpty()) {
                        presenter.setStockCodes(personalStocks);
                        subscribeStocks(personalStocks);
                    } else {
                        String defaultStocks = "AALI:ASII:BBRI:BBCA:PANS:UNVR";
                        Collections.addAll(personalStocks, defaultStocks.split(":"));
                        if (!personalStocks.isEmpty()) {
                            presenter.setStockCodes(personalStocks);
                        }
                    }
                }
                // subscribe stocks
                for (String stock : personalStocks) {
                    // Each code collected above gets a single-stock subscription; when the
                    // personal quote workspace is empty, the list is empty and nothing is
                    // subscribed here.
                    ServiceRequests.setSingleStock(presenter.getActivity(), stock, true);
                }
            }
        }
        presenter.hideProgress();
    }

    /**
     * Applied only when the decoded record's market code and security class both match the
     * selected stock; "OO" records go to openOrders.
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
                    presenter.notifyOrderBookChanged();
                }
            }
        }
    }

    /**
     * Keyed by getOpenInterest. A match is updated when the incoming lot size and total volume are
     * both non-zero and is removed otherwise. An unmatched record is appended only with a non-zero
     * total volume, so a zero-volume record for an unknown key is ignored.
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
     * The first record for which updateIfSameKey reports a match absorbs the update; with no
     * match, the record is appended.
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

    /**
     * Deletes at most one separator at the start and one at the end, leaving inner separators in
     * place. Example: ",A,B," becomes "A,B", while "A,," becomes "A,". An empty builder is left
     * untouched.
     */
    private void removeSeparators(char separator, StringBuilder input) {
        if (input.length() > 0 && input.charAt(0) == separator) {
            input.deleteCharAt(0);
        }
        if (input.length() > 0 && input.charAt(input.length() - 1) == separator) {
            input.deleteCharAt(input.length() - 1);
        }
    }

    /**
     * Wraps removeSeparators for a String by copying it into a builder and returning the result.
     */
    private String trimSeparators(char separator, String stocks) {
        StringBuilder stockBuilder = new StringBuilder(stocks);
        removeSeparators(separator, stockBuilder);
        return stockBuilder.toString();
    }
}
