/*
 * Builds the order screen once in onCreateView, binds each view to a field, and routes clicks to
 * one OrderController made from this fragment. The controller then drives the screen through the
 * public methods here, such as setOrderLists, setTradeLists, setTotals, loadStock and the
 * visibility setters. The fragment owns only view state and two Profile lists, which back the
 * confirmation and information panels and are refilled in place. Withdraw and amend share the
 * confirmation panel: openWithdraw or confirmAmend fill it, and submitNewConditional or
 * submitAmendConditional receive the answer.
 */
package app.order.conditional;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.ConfirmationAdapter;
import app.adapter.OrderAdapter;
import app.adapter.OrderBookAdapter;
import app.adapter.SelectionAdapter;
import app.adapter.TradeBookAdapter;
import app.adapter.TradingAccountAdapter2;
import app.common.FeedConfig;
import app.common.FeedConfig.NumberSuffixMode;
import app.common.StockData;
import app.model.Account;
import app.model.Position2;
import app.model.PriceRecord;
import app.model.Profile;
import app.model.Quote;
import app.model.Trade;
import app.order.controller.OrderController;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.activity.MainActivity;
import id.co.belviria.postmaterial.connection.ServiceRequests;
import id.co.belviria.postmaterial.view.StatusLabelHolder;

import java.util.ArrayList;
import java.util.List;

import static app.common.FormatUtil.formatPercent;
import static app.common.FormatUtil.formatValue;
import static app.common.FormatUtil.isLandscape;

/**
 * Order list screen: the orders of the selected trading account (picked with its PIN in the
 * account header), a side panel with the order book and trade book of a tapped order's stock, and
 * amend and withdraw of selected open orders through a confirmation panel. OrderController
 * handles every click and broadcast.
 */
public class OrderListFragment extends Fragment {
    /**
     * Order status names, indexed by an order's getRank in showQuote. Rank 2 shows "MATCH", and a
     * rank outside 0 to 5, such as 7, is shown as the number "7".
     */
    private final String[] statusNames = {"REJECT", "OPEN", "MATCH", "AMEND", "WITHDRAW", "WITHDRAWN"};

    private View rootView;
    private View accountPinLayout;
    private View insertPinLayout;
    private View progressBar;
    private View refreshButton;
    private View orderBookLayout;
    private View confirmationLayout;
    private View informationLayout;
    private View actionLayout;
    private View amendLayout;
    private View settingLayout;
    private View coverView;
    private ListView accountList;
    private EditText accountPinInput;
    private EditText amendPriceInput;
    private EditText amendLotInput;
    private TextView accountIdView;
    private TextView accountNameView;
    private TextView tradingAccountView;
    private TextView amendStockView;
    private TextView stockCodeView;
    private TextView stockNameView;
    private TextView lastValueView;
    private TextView confirmTitleView;
    private TextView totalBuyView;
    private TextView totalSellView;
    private TextView tradedBuyView;
    private TextView tradedSellView;
    private TextView[] headerViews;

    /**
     * These are the eight label and value pairs of the side panel's quote. They are labelled in
     * onCreateView through statusHolder and filled by loadStock.
     */
    private StatusLabelHolder prevStatus;
    private StatusLabelHolder openStatus;
    private StatusLabelHolder highStatus;
    private StatusLabelHolder lowStatus;
    private StatusLabelHolder changeStatus;
    private StatusLabelHolder changePercentStatus;
    private StatusLabelHolder volumeStatus;
    private StatusLabelHolder valueStatus;

    private OrderAdapter orderAdapter;
    private OrderBookAdapter orderBookAdapter;
    private TradeBookAdapter tradeBookAdapter;
    private SelectionAdapter settingAdapter;
    private ConfirmationAdapter confirmAdapter;
    private ConfirmationAdapter informationAdapter;
    /**
     * These lists are the adapters' backing data, and the code here only clears and refills them.
     * Assigning a new list would leave the adapters showing the old one.
     */
    private List<Profile> confirmItems = new ArrayList<>();
    private List<Profile> informationItems = new ArrayList<>();

    /**
     * Created during the first onCreateView, so it is null before that; onDestroy checks for this.
     */
    private OrderController controller;
    /**
     * The account shown in the header, set only by showAccount. The withdraw in
     * submitNewConditional uses controller.getAccount instead.
     */
    private Account account;
    /**
     * Both fields start as the phone values and switch to the tablet values together.
     * orderListType also chooses the header text read in onCreateView and the column limit in
     * setOrderLists.
     */
    private FeedConfig.MenuItemType menuItemType;
    private FeedConfig.OrderListType orderListType;

    /**
     * Defaults are the phone variant.
     */
    public OrderListFragment() {
        super();
        // Android recreates fragments through this no-argument constructor, which resets both
        // fields to the phone values. The tablet choice therefore has to come back from the
        // arguments in onCreate.
        this.menuItemType = FeedConfig.MenuItemType.ORDERS;
        this.orderListType = FeedConfig.OrderListType.ORDER_LIST;
    }

    /**
     * isTablet picks the wide variants together, so menuItemType and orderListType always agree.
     */
    public static OrderListFragment newInstance(boolean isTablet) {
        OrderListFragment fragment = new OrderListFragment();
        fragment.menuItemType = isTablet ? FeedConfig.MenuItemType.ORDERS_TABLET : FeedConfig.MenuItemType.ORDERS;
        fragment.orderListType = isTablet ? FeedConfig.OrderListType.ORDER_LIST_WIDE : FeedConfig.OrderListType.ORDER_LIST;
        // The flag is also stored in the arguments Bundle, which survives recreation while the two
        // fields set above do not.
        Bundle args = new Bundle();
        args.putBoolean("isTablet", isTablet);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the tablet variant after a recreation. With no arguments, or with the flag
        // false, the constructor's phone defaults stay in place.
        if (getArguments() != null && getArguments().getBoolean("isTablet", false)) {
            menuItemType = FeedConfig.MenuItemType.ORDERS_TABLET;
            orderListType = FeedConfig.OrderListType.ORDER_LIST_WIDE;
        }
    }

    @Override
    public void onDestroy() {
        // Guarded because a fragment destroyed before its first onCreateView never created a
        // controller.
        if (controller != null) {
            controller.unregister();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated and wired once; later calls return the same hierarchy.
        if (rootView == null) {
            // Inflated without attaching to the container, since the fragment manager adds the
            // returned view itself.
            rootView = inflater.inflate(R.layout.fragment_order_list, container, false);

            View header = rootView.findViewById(R.id.view_accountHeader);
            accountPinLayout = header.findViewById(R.id.linearLayout_accountPin);
            insertPinLayout = header.findViewById(R.id.linearLayout_insertPin);
            progressBar = header.findViewById(R.id.progressBar);
            refreshButton = header.findViewById(R.id.imageView_refresh);
            accountList = (ListView) header.findViewById(R.id.listView_accountList);
            accountPinInput = (EditText) header.findViewById(R.id.editText_accountPin);
            accountIdView = (TextView) header.findViewById(R.id.textView_accountId);
            accountNameView = (TextView) header.findViewById(R.id.textView_accountName);
            tradingAccountView = (TextView) header.findViewById(R.id.textView_tradingAccount);
            accountPinInput.setTypeface(Typeface.MONOSPACE);

            orderBookLayout = rootView.findViewById(R.id.linearLayout_orderBook);
            stockCodeView = (TextView) orderBookLayout.findViewById(R.id.textView_stockCode);
            stockNameView = (TextView) orderBookLayout.findViewById(R.id.textView_stockName);
            lastValueView = (TextView) orderBookLayout.findViewById(R.id.textView_lastValue);
            // Each string becomes the holder's label, shown before the value that loadStock sets.
            prevStatus = statusHolder(R.id.status_1, "Prev: ");
            openStatus = statusHolder(R.id.status_2, "Open: ");
            highStatus = statusHolder(R.id.status_3, "High: ");
            lowStatus = statusHolder(R.id.status_4, "Low: ");
            changeStatus = statusHolder(R.id.status_5, "Chg: ");
            changePercentStatus = statusHolder(R.id.status_6, "Ch(%): ");
            volumeStatus = statusHolder(R.id.status_7, "Vol: ");
            valueStatus = statusHolder(R.id.status_8, "Val: ");

            confirmationLayout = rootView.findViewById(R.id.linearLayout_confirmation);
            confirmTitleView = (TextView) confirmationLayout.findViewById(R.id.textView_confirmTitle);
            // Each panel gets its own ConfirmationAdapter over its own Profile list. The
            // confirmation list is shared by amend and withdraw.
            confirmAdapter = new ConfirmationAdapter(getActivity(), confirmItems, R.color.black);
            ((ListView) confirmationLayout.findViewById(R.id.listView_confirmation)).setAdapter(confirmAdapter);

            informationLayout = rootView.findViewById(R.id.linearLayout_information);
            informationAdapter = new ConfirmationAdapter(getActivity(), informationItems, R.color.black);
            ((ListView) informationLayout.findViewById(R.id.listView_information)).setAdapter(informationAdapter);

            actionLayout = rootView.findViewById(R.id.linearLayout_action);
            amendLayout = rootView.findViewById(R.id.linearLayout_amend);
            amendStockView = (TextView) amendLayout.findViewById(R.id.textView_amendStock);
            amendPriceInput = (EditText) amendLayout.findViewById(R.id.editText_amendPrice);
            amendLotInput = (EditText) amendLayout.findViewById(R.id.editText_amendLot);

            settingLayout = rootView.findViewById(R.id.linearLayout_setting);
            coverView = rootView.findViewById(R.id.view_cover);

            // Eight header cells. This length is the most columns setOrderLists allows and the
            // loop bound in setColumnHeaders.
            headerViews = new TextView[]{
                    (TextView) rootView.findViewById(R.id.textView_orderHeader1),
                    (TextView) rootView.findViewById(R.id.textView_orderHeader2),
                    (TextView) rootView.findViewById(R.id.textView_orderHeader3),
                    (TextView) rootView.findViewById(R.id.textView_orderHeader4),
                    (TextView) rootView.findViewById(R.id.textView_orderHeader5),
                    (TextView) rootView.findViewById(R.id.textView_orderHeader6),
                    (TextView) rootView.findViewById(R.id.textView_orderHeader7),
                    (TextView) rootView.findViewById(R.id.textView_orderHeader8)};
            totalBuyView = (TextView) rootView.findViewById(R.id.textView_totalBuy);
            totalSellView = (TextView) rootView.findViewById(R.id.textView_totalSell);
            tradedBuyView = (TextView) rootView.findViewById(R.id.textView_tradedBuy);
            tradedSellView = (TextView) rootView.findViewById(R.id.textView_tradedSell);

            // The adapter is given StockData.accounts itself, the same shared list that the
            // startup check below searches.
            accountList.setAdapter(new TradingAccountAdapter2(getActivity(), StockData.accounts));

            // The controller hands over its lists in its constructor, so every view is bound first.
            controller = new OrderController(this);

            header.findViewById(R.id.imageView_change).setOnClickListener(controller);
            header.findViewById(R.id.imageView_setting).setOnClickListener(controller);
            header.findViewById(R.id.button_pinOk).setOnClickListener(controller);
            header.findViewById(R.id.button_pinCancel).setOnClickListener(controller);
            accountIdView.setOnClickListener(controller);
            refreshButton.setOnClickListener(controller);
            accountList.setOnItemClickListener(controller);
            coverView.setOnClickListener(controller);
            orderBookLayout.setOnClickListener(controller);
            orderBookLayout.findViewById(R.id.button_close).setOnClickListener(controller);
            actionLayout.findViewById(R.id.button_close).setOnClickListener(controller);
            actionLayout.findViewById(R.id.button_info).setOnClickListener(controller);
            actionLayout.findViewById(R.id.button_withdraw).setOnClickListener(controller);
            actionLayout.findViewById(R.id.button_amend).setOnClickListener(controller);
            amendLayout.findViewById(R.id.button_amendSub).setOnClickListener(controller);
            amendLayout.findViewById(R.id.button_amendCan).setOnClickListener(controller);
            confirmationLayout.findViewById(R.id.button_conExe).setOnClickListener(controller);
            confirmationLayout.findViewById(R.id.button_conCan).setOnClickListener(controller);
            // The dismiss button hides the information panel here and does not go through the
            // controller.
            informationLayout.findViewById(R.id.button_dismiss).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    informationLayout.setVisibility(View.GONE);
                }
            });
            ListView orderList = (ListView) rootView.findViewById(R.id.listView_order);
            orderList.setOnItemClickListener(controller);
            orderList.setOnItemLongClickListener(controller);

            // An account whose PIN was already accepted for this list is checked again, and the
            // controller's CHECK_ACCOUNT handling then loads its orders.
            if (StockData.accounts.size() > 0) {
                // The header shows "Select Account" until a match is found. If no account number
                // equals the remembered header text, the header stays that way and no check is
                // sent.
                setAccountHeader("Select Account", "");
                String accountNumber = ((MainActivity) getActivity()).getHeaderText(orderListType);
                for (Account a : StockData.accounts) {
                    // Only the first account whose number matches is shown and checked; the loop
                    // stops after it.
                    if (a.getAccountNumber().equals(accountNumber)) {
                        showAccount(a);
                        // The progress bar replaces the refresh button until the check answers,
                        // and meanwhile isOrderListLoading returns true.
                        setProgressVisible(true);
                        ServiceRequests.checkAccount(getActivity(), accountNumber, orderListType);
                        break;
                    }
                }
            } else {
                setAccountHeader("No Trading Account", "");
            }
        }
        return rootView;
    }

    /**
     * Wraps one status cell of the side panel and sets its label. The id must lie inside
     * orderBookLayout, which is bound before these calls.
     */
    private StatusLabelHolder statusHolder(int id, String name) {
        StatusLabelHolder holder = new StatusLabelHolder(orderBookLayout.findViewById(id));
        holder.setName(name);
        return holder;
    }

    public FeedConfig.MenuItemType getMenuItemType() {
        return menuItemType;
    }

    public FeedConfig.OrderListType getOrderListType() {
        return orderListType;
    }

    /**
     * The orders list and the active column names come from the controller, which only refills
     * them in place.
     */
    public void setOrderLists(List<Quote> orders, List<String> columns) {
        // Makes new adapters on every call. The order adapter also receives this fragment, and a
        // later setVisibleFields call changes which of its columns show.
        orderAdapter = new OrderAdapter(getActivity(), orders, this, columns);
        ((ListView) rootView.findViewById(R.id.listView_order)).setAdapter(orderAdapter);
        // Wide lists or landscape allow all eight columns, otherwise four, so on a phone in
        // portrait at most four columns can be chosen in the setting panel.
        int maxColumns = (orderListType == FeedConfig.OrderListType.ORDER_LIST_WIDE || isLandscape()) ? headerViews.length : 4;
        // The setting adapter works on the same columns list as the order adapter and is given the
        // panel's counter text view.
        settingAdapter = new SelectionAdapter((MainActivity) getActivity(), columns, FeedConfig.ViewType.ORDER_LIST,
                maxColumns, (TextView) settingLayout.findViewById(R.id.textView_counter));
        ((ListView) settingLayout.findViewById(R.id.listView_setting)).setAdapter(settingAdapter);
        setColumnHeaders(columns);
    }

    /**
     * Replaces both book adapters on every call. refreshOrderList and refreshTradeBook then redraw
     * whichever adapters are current.
     */
    public void setTradeLists(List<Trade> trades, List<Trade> openOrderTrades, List<PriceRecord> tradeBook) {
        orderBookAdapter = new OrderBookAdapter(getActivity(), trades, openOrderTrades, null, null);
        tradeBookAdapter = new TradeBookAdapter(getActivity(), tradeBook, null, null, null);
        ((ListView) orderBookLayout.findViewById(R.id.listView_orderBook)).setAdapter(orderBookAdapter);
        ((ListView) orderBookLayout.findViewById(R.id.listView_tradeBook)).setAdapter(tradeBookAdapter);
    }

    private void setColumnHeaders(List<String> columns) {
        // With three columns, headers 0 to 2 show those names and headers 3 to 7 are hidden and
        // blanked. Columns beyond the eighth get no header.
        for (int i = 0; i < headerViews.length; i++) {
            headerViews[i].setVisibility(i < columns.size() ? View.VISIBLE : View.GONE);
            headerViews[i].setText(i < columns.size() ? columns.get(i) : "");
        }
    }

    /**
     * The orders changed: a selection made on the old rows is dropped and the list redrawn.
     */
    public void clearOrderList() {
        // Requires setOrderLists to have run first, since orderAdapter is null until then.
        orderAdapter.setSelectionMode(false);
    }

    /**
     * Redraws the order rows and the order book of the stock in the side panel.
     */
    public void refreshOrderList() {
        // Also requires setTradeLists to have run first, since it redraws the order book adapter
        // as well.
        orderAdapter.notifyDataSetChanged();
        orderBookAdapter.notifyDataSetChanged();
    }

    public void refreshTradeBook() {
        tradeBookAdapter.notifyDataSetChanged();
    }

    /**
     * Buy and sell order amounts, then the matched amounts of each side.
     */
    public void setTotals(double totalBuy, double totalSell, double tradedBuy, double tradedSell) {
        // All four totals are formatted with NO_NUMBER_BEHIND, unlike the shortened value and
        // volume in loadStock.
        totalBuyView.setText(formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, totalBuy));
        totalSellView.setText(formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, totalSell));
        tradedBuyView.setText(formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, tradedBuy));
        tradedSellView.setText(formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, tradedSell));
    }

    /**
     * Used both for real accounts and for placeholder text such as "Select Account" with an empty
     * name.
     */
    public void setAccountHeader(String id, String name) {
        accountIdView.setText(id);
        accountNameView.setText(name);
    }

    /**
     * The account picked in the list, waiting for its check or PIN.
     */
    public void showAccount(Account account) {
        this.account = account;
        // The trading account line reads as the account number followed by its type in brackets.
        tradingAccountView.setText(account.getAccountNumber() + " (" + account.getType() + ")");
    }

    /**
     * Null until showAccount has run.
     */
    public Account getSelectedAccount() {
        return account;
    }

    /**
     * Returns the raw input, which may be empty.
     */
    public String getPinInput() {
        // Leaves any trimming or checking of the PIN to the caller.
        return accountPinInput.getText().toString();
    }

    /**
     * The refresh button and the progress bar are shown one at a time.
     */
    public void setProgressVisible(boolean visible) {
        refreshButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public boolean isOrderListLoading() {
        // The loading state is read from the progress bar's visibility, as set by
        // setProgressVisible.
        return progressBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Hiding also clears the PIN and returns from PIN entry to the account list.
     */
    public void setPinPanelVisible(boolean visible) {
        // Showing the panel only reveals it; the PIN prompt inside stays as it was until
        // showPinPrompt(true) is called.
        accountPinLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) {
            // Clearing the text on hide keeps a typed PIN from reappearing when the panel next
            // opens.
            accountPinInput.setText("");
            showPinPrompt(false);
        }
    }

    /**
     * Reads only the outer PIN panel, not the prompt inside it.
     */
    public boolean isPinPanelVisible() {
        return accountPinLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * The account list is hidden while an account is being checked.
     */
    public void setAccountListVisible(boolean visible) {
        // Uses INVISIBLE rather than GONE, so the list keeps its space in the layout while hidden.
        accountList.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * PIN entry for the shown account lies over the account list.
     */
    public void showPinPrompt(boolean shown) {
        // Hiding the prompt leaves the outer PIN panel as it is; only setPinPanelVisible(false)
        // hides that panel.
        insertPinLayout.setVisibility(shown ? View.VISIBLE : View.GONE);
        if (shown) {
            // Showing the prompt also opens the outer panel and moves focus to the PIN field.
            accountPinLayout.setVisibility(View.VISIBLE);
            accountPinInput.requestFocus();
        }
    }

    /**
     * Needs the fragment to be attached to a MainActivity, because getActivity is cast without a
     * check.
     */
    public void showMessage(String title, String message) {
        ((MainActivity) getActivity()).showAlert(title, message);
    }

    public void setSettingsVisible(boolean visible) {
        if (visible) {
            settingLayout.setVisibility(View.VISIBLE);
            coverView.setVisibility(View.VISIBLE);
        } else if (settingLayout.getVisibility() == View.VISIBLE) {
            settingLayout.setVisibility(View.GONE);
            coverView.setVisibility(View.GONE);
            // The checked columns are applied and saved when the panel closes.
            settingAdapter.collectChecked();
            // getSelected is read only after collectChecked. That one list then drives the visible
            // fields, the saved setting and the headers.
            List<String> columns = settingAdapter.getSelected();
            orderAdapter.setVisibleFields(columns);
            controller.saveOrderColumns(columns);
            setColumnHeaders(columns);
        }
    }

    /**
     * Hiding unsubscribes the books of the stock shown.
     */
    public void setDetailVisible(boolean visible) {
        // Unsubscribes only when the panel was open, so hiding an already hidden panel does not
        // unsubscribe again. The books are redrawn after the controller has dropped the stock.
        if (!visible && orderBookLayout.getVisibility() == View.VISIBLE) {
            controller.unsubscribeStock();
            orderBookAdapter.notifyDataSetChanged();
            tradeBookAdapter.notifyDataSetChanged();
        }
        orderBookLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public boolean isDetailVisible() {
        return orderBookLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * The books in the side panel follow this stock.
     */
    public void showStock(Position2 stock) {
        // Sets the stock that both book adapters follow; the quote at the top is filled separately
        // by loadStock.
        orderBookAdapter.setMarket(stock);
        tradeBookAdapter.setFilter(stock);
    }

    /**
     * Fills the side panel's quote. getPrevPrice is the previous close that change and the
     * colours are measured against.
     */
    public void loadStock(Position2 stock) {
        // Strike-through marks a stock outside StockData.shariaCodes while the user has a Syariah
        // account, and in that case the paint flags are replaced with strike-through plus
        // anti-aliasing. In every other case only the strike-through bit is cleared and the other
        // flags are kept.
        if (!StockData.shariaCodes.contains(stock.getSecurityCode()) && StockData.hasSyariahAccount) {
            stockCodeView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        } else {
            stockCodeView.setPaintFlags(stockCodeView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
        stockCodeView.setText(stock.getSecurityCode());
        stockNameView.setText(stock.getSecurityName());

        double prev = stock.getPrevPrice();
        // A last price of 0 stands for no trade yet, so last, open, high and low all show the
        // previous close. For example, prev 1000 with last 0 gives change 0 and kim_view_yellow,
        // while prev 1000 with last 1050 gives change 50 and kim_ihsg_green.
        double last = stock.getLastPrice() == 0 ? prev : stock.getLastPrice();
        double change = last - prev;
        prevStatus.setValue(formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, prev));
        openStatus.setValue(formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, stock.getLastPrice() == 0 ? prev : stock.getOpenPrice()));
        highStatus.setValue(formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, stock.getLastPrice() == 0 ? prev : stock.getHighPrice()));
        lowStatus.setValue(formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, stock.getLastPrice() == 0 ? prev : stock.getLowPrice()));
        lastValueView.setText(formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, last));

        // A rise, fall or no change picks kim_ihsg_green, ihsg_red_font or kim_view_yellow. The
        // same colour is applied to the last price and to both change values.
        int color = ContextCompat.getColor(getActivity(), change > 0 ? R.color.kim_ihsg_green
                : change < 0 ? R.color.ihsg_red_font : R.color.kim_view_yellow);
        lastValueView.setTextColor(color);
        changeStatus.setValueColor(color);
        changePercentStatus.setValueColor(color);

        // Zero and gains get a "+" prefix and losses get none. The "%" is removed from
        // formatPercent's text because the label already reads "Ch(%)".
        String sign = change >= 0 ? "+" : "";
        changeStatus.setValue(sign + formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, change));
        changePercentStatus.setValue(sign + formatPercent(change, prev).replace("%", ""));
        // Value and volume are shortened with SHORTEN_ONE_NUMBER_BEHIND, unlike the prices above.
        valueStatus.setValue(formatValue(NumberSuffixMode.SHORTEN_ONE_NUMBER_BEHIND, stock.getValue()));
        volumeStatus.setValue(formatValue(NumberSuffixMode.SHORTEN_ONE_NUMBER_BEHIND, stock.getVolume()));
    }

    /**
     * Selection mode shows the action strip (withdraw, amend, info, close). Ending it drops the
     * selection.
     */
    public void setSelectionEnabled(boolean enabled) {
        // Enabling starts with amend and info shown, as for a single selection. Disabling turns
        // the adapter's selection mode off only if it is currently on.
        actionLayout.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (enabled) {
            setOrderSelection(true);
        } else if (orderAdapter.isSelectionMode()) {
            orderAdapter.setSelectionMode(false);
        }
    }

    /**
     * Amend and info work on a single order; withdraw takes any number.
     */
    public void setOrderSelection(boolean single) {
        // A multiple selection hides amend and info and leaves withdraw and close.
        actionLayout.findViewById(R.id.button_amend).setVisibility(single ? View.VISIBLE : View.GONE);
        actionLayout.findViewById(R.id.button_info).setVisibility(single ? View.VISIBLE : View.GONE);
    }

    /**
     * The selected order when exactly one is selected, otherwise null.
     */
    public Quote getSelectedQuote() {
        List<Quote> selected = orderAdapter.getSelectedItems();
        // No selection, or two or more selected orders, gives null, which beginAmend and
        // confirmAmend treat as nothing to act on.
        return selected.size() == 1 ? selected.get(0) : null;
    }

    public void showQuote(Quote order) {
        // Rebuilds the information rows from this order on every call, then opens the panel.
        informationItems.clear();
        informationItems.add(new Profile(order.getSymbol(), "Order ID"));
        // A timestamp of 0 shows "-" in the IDX No row.
        informationItems.add(new Profile(order.getTimestamp() != 0 ? "" + order.getTimestamp() : "-", "IDX No"));
        informationItems.add(new Profile(order.getName(), "Time"));
        informationItems.add(new Profile(order.getDescription(), "Stock Code"));
        // An even getType reads as BUY and an odd one as SELL, so 0 gives BUY and 1 gives SELL.
        // openWithdraw, beginAmend and confirmAmend use the same rule.
        informationItems.add(new Profile(order.getType() % 2 == 0 ? "BUY" : "SELL", "Action"));
        informationItems.add(new Profile(order.getCode(), "Market"));
        informationItems.add(new Profile(formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, order.getValue()), "Price"));
        // Volume, Balance and Traded come from getBid, getAsk and getLast, each shown in lots.
        informationItems.add(new Profile(formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, order.getBid()) + " Lot(s)", "Volume"));
        informationItems.add(new Profile(formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, order.getAsk()) + " Lot(s)", "Balance"));
        informationItems.add(new Profile(formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, order.getLast()) + " Lot(s)", "Traded"));
        informationItems.add(new Profile(order.getRank() >= 0 && order.getRank() < statusNames.length
                ? statusNames[order.getRank()] : "" + order.getRank(), "Status"));
        informationItems.add(new Profile(formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, order.getTarget()), "Order Amount"));
        informationItems.add(new Profile(formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, order.getVolume()), "Trade Amount"));
        informationItems.add(new Profile(formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, order.getChange()), "Fee"));
        // The Note row is added only when the trimmed text is not empty.
        if (!order.getCurrency().trim().equals("")) {
            informationItems.add(new Profile(order.getCurrency().trim(), "Note"));
        }
        informationAdapter.notifyDataSetChanged();
        informationLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Asks to confirm withdrawing every selected order.
     */
    public void openWithdraw() {
        List<Quote> selected = orderAdapter.getSelectedItems();
        // With nothing selected, the panel does not open and confirmItems keeps its earlier rows.
        if (selected.isEmpty())
            return;
        confirmItems.clear();
        for (Quote order : selected) {
            // Each row is labelled with the order's getDescription code and shows the side, the
            // getAsk lots and the getValue price.
            confirmItems.add(new Profile((order.getType() % 2 == 0 ? "BUY " : "SELL ")
                    + formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, order.getAsk()) + " Lot(s) @ "
                    + formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, order.getValue()), order.getDescription()));
        }
        showConfirmation("Withdraw Confirmation");
    }

    /**
     * Opens the amend form on the single selected order, prefilled with its price and volume, and
     * returns that order (null when not exactly one is selected).
     */
    public Quote beginAmend() {
        Quote order = getSelectedQuote();
        if (order == null)
            return null;
        amendStockView.setText((order.getType() % 2 == 0 ? "BUY " : "SELL ") + order.getDescription());
        // Both prefills are cast to int, which drops any fraction, so a value of 1050.0 fills
        // "1050".
        amendPriceInput.setText(String.valueOf((int) order.getValue()));
        amendLotInput.setText(String.valueOf((int) order.getBid()));
        amendLayout.setVisibility(View.VISIBLE);
        return order;
    }

    public void cancelAmend() {
        // Hides the form and empties both inputs, leaving the order selection as it is.
        amendLayout.setVisibility(View.GONE);
        amendPriceInput.setText("");
        amendLotInput.setText("");
    }

    /**
     * Checks the amend form and asks to confirm it.
     */
    public void confirmAmend() {
        Quote order = getSelectedQuote();
        // getPriceInput and getLotsInput return -1 for non-numbers, so empty text, letters, zero
        // and negatives all fail this one check. For example, a price of "abc" gives -1 and shows
        // the message.
        if (order == null || getPriceInput() <= 0 || getLotsInput() <= 0) {
            showMessage("Amend Order", "Please Fill a Valid Price and Lot!");
            return;
        }
        confirmItems.clear();
        confirmItems.add(new Profile(order.getDescription(), "Stock Code"));
        confirmItems.add(new Profile(order.getType() % 2 == 0 ? "BUY" : "SELL", "Action"));
        // The price and volume rows each show the old value, then "->", then the new value.
        confirmItems.add(new Profile(formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, order.getValue()) + " -> "
                + formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, getPriceInput()), "Price"));
        confirmItems.add(new Profile(formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, order.getBid()) + " -> "
                + formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, getLotsInput()) + " Lot(s)", "Volume"));
        showConfirmation("Amend Confirmation");
    }

    /**
     * The amend form's new price; -1 when it is not a number.
     */
    public int getPriceInput() {
        try {
            // The text is trimmed first, so " 1050 " parses to 1050. A number beyond int range
            // also throws NumberFormatException and returns -1.
            return Integer.parseInt(amendPriceInput.getText().toString().trim());
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    /**
     * The amend form's new volume in lots; -1 when it is not a number.
     */
    public int getLotsInput() {
        try {
            return Integer.parseInt(amendLotInput.getText().toString().trim());
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    /**
     * Answer to the confirmation opened by openWithdraw (the one not tied to an amend): on execute
     * every selected order is withdrawn for the controller's account.
     */
    public void submitNewConditional(boolean execute) {
        // The panel is hidden before anything else happens, whichever answer was given.
        hideConfirmation();
        if (execute) {
            List<Quote> selected = orderAdapter.getSelectedItems();
            // prepareWithdraw gets the selection first. submitOrders is then called with the
            // controller's account number, or with null when the controller has no account.
            controller.prepareWithdraw(selected);
            Account active = controller.getAccount();
            orderAdapter.submitOrders(active != null ? active.getAccountNumber() : null);
        }
    }

    /**
     * Answer to the amend confirmation: on execute the amend is sent.
     */
    public void submitAmendConditional(boolean execute) {
        hideConfirmation();
        // As with withdraw, the panel is already hidden whether or not the amend is sent.
        if (execute) {
            controller.submitAmend();
        }
    }

    private void showConfirmation(String title) {
        // Callers fill confirmItems first, and the notify here redraws the list with those rows.
        confirmTitleView.setText(title);
        confirmAdapter.notifyDataSetChanged();
        confirmationLayout.setVisibility(View.VISIBLE);
    }

    private void hideConfirmation() {
        confirmationLayout.setVisibility(View.GONE);
    }

    /**
     * Clears the amend form and closes the confirmation after an amend or withdraw result.
     */
    public void resetForm() {
        // Empties both inputs and the confirmation rows, then notifies the adapter so the list is
        // blank before the panel hides.
        amendPriceInput.setText("");
        amendLotInput.setText("");
        confirmItems.clear();
        confirmAdapter.notifyDataSetChanged();
        hideConfirmation();
    }
}
