/*
 * Shows a selected trading account's trade list, with a quote and order-book side panel, a PIN
 * entry panel in the account header, a buy/sell totals footer and a read-only confirmation panel.
 * The root view is inflated once and kept, so widget lookup, adapter setup and listener
 * registration happen only on the first onCreateView. Every clickable view and both list callbacks
 * are routed to one TradingPresenter built with this fragment. The public setters and show/hide
 * methods are the entry points that fill or animate these views from outside. Tablet mode, chosen
 * through newInstance and restored in onCreate, switches the footer views, the extra trade columns
 * and the width share of the side panel.
 */
package app.order.conditional;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.ConfirmationAdapter;
import app.adapter.OrderBookAdapter;
import app.adapter.TradeAdapter;
import app.adapter.TradeBookAdapter;
import app.adapter.TradingAccountAdapter2;
import app.common.FeedConfig;
import app.common.FeedConfig.NumberSuffixMode;
import app.common.MenuHelper;
import app.common.StockData;
import app.model.Account;
import app.model.PriceRecord;
import app.model.Position2;
import app.model.Profile;
import app.model.StockHolding;
import app.model.Trade;
import app.order.controller.TradingPresenter;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.activity.MainActivity;
import id.co.belviria.postmaterial.view.StatusLabelHolder;

import java.util.ArrayList;
import java.util.List;

import static app.common.FormatUtil.dpToPx;
import static app.common.FormatUtil.formatPercent;
import static app.common.FormatUtil.formatValue;
import static app.common.FormatUtil.getRating;
import static app.common.FormatUtil.isLandscape;

/**
 * Panel visibility is tracked through view state rather than flags: the order book's width, the
 * PIN panel's visibility and the progress bar's visibility.
 */
public class TradeFragment extends Fragment {
    private View rootView;
    private TextView stockCodeView;
    private TextView stockNameView;
    private TextView lastValueView;

    /**
     * Each holder pairs the name and value TextViews found inside one status_N include of the
     * order book header.
     */
    private StatusLabelHolder prevStatus;
    private StatusLabelHolder openStatus;
    private StatusLabelHolder highStatus;
    private StatusLabelHolder lowStatus;
    private StatusLabelHolder changeStatus;
    private StatusLabelHolder changePercentStatus;
    private StatusLabelHolder valueStatus;
    private StatusLabelHolder volumeStatus;

    private EditText accountPinInput;
    private View accountPinLayout;
    private View insertPinLayout;
    private View progressBar;
    private View orderBookLayout;
    private View confirmationLayout;
    private ListView accountList;
    private TextView accountIdView;
    private TextView accountNameView;
    private TextView tradingAccountView;
    private ImageView refreshButton;
    private OrderBookAdapter orderBookAdapter;
    private TradeAdapter tradeAdapter;
    private TradeBookAdapter tradeBookAdapter;
    /**
     * Target height in pixels for the PIN panel's open animation, converted from 120dp in
     * onCreateView.
     */
    private int pinLayoutHeight;
    /**
     * Zero means the root width has not been read yet, and computeOrderBookWidth uses this as its
     * only run-once flag.
     */
    private int panelWidth;
    /**
     * Open width of the order book panel, which stays -1 until computeOrderBookWidth has run.
     */
    private int sidePanelWidth;
    private TextView totalBuyView;
    private TextView totalSellView;
    private TextView netView;
    private TextView netLabelView;
    /**
     * Defaults to the phone variant; newInstance and onCreate switch it and tradeListType together
     * to the tablet or wide values.
     */
    private FeedConfig.MenuItemType tradeType;
    private Account account;
    private TradingPresenter presenter;
    private ConfirmationAdapter confirmAdapter;
    /**
     * This instance is handed to ConfirmationAdapter, and showTradeConfirmation clears and refills
     * this same list before notifying the adapter.
     */
    private List<Profile> confirmItems;
    private FeedConfig.OrderListType tradeListType;

    /**
     * Phone defaults; the order book width is left unmeasured until the panel is first shown.
     */
    public TradeFragment() {
        super();
        this.panelWidth = 0;
        this.sidePanelWidth = -1;
        this.tradeType = FeedConfig.MenuItemType.TRADES;
        this.tradeListType = FeedConfig.OrderListType.TRADE_LIST;
        this.confirmItems = new ArrayList<>();
    }

    /**
     * The fields are set directly and the flag is also stored in the arguments, because a fragment
     * recreated by the system goes through the no-arg constructor and only keeps its arguments.
     */
    public static TradeFragment newInstance(boolean isTablet) {
        TradeFragment fragment = new TradeFragment();
        fragment.tradeType = (isTablet) ? FeedConfig.MenuItemType.TRADES_TABLET : FeedConfig.MenuItemType.TRADES;
        fragment.tradeListType = (isTablet) ? FeedConfig.OrderListType.TRADE_LIST_WIDE : FeedConfig.OrderListType.TRADE_LIST;
        Bundle args = new Bundle();
        args.putBoolean("isTablet", isTablet);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing argument or false keeps the phone defaults from the constructor; only the
        // tablet case is written here.
        if (getArguments() != null && getArguments().getBoolean("isTablet", false)) {
            tradeType = FeedConfig.MenuItemType.TRADES_TABLET;
            tradeListType = FeedConfig.OrderListType.TRADE_LIST_WIDE;
        }
    }

    /**
     * Derives the panel width from the laid-out root width on the first call only. For example, a
     * 1080 px root gives 720 on a phone (2/3) and a 1600 px root gives 640 on a tablet (2/5). If
     * the root has not been laid out yet, its width is 0, so panelWidth stays 0 and the next call
     * tries again.
     */
    private void computeOrderBookWidth() {
        if (this.panelWidth == 0) {
            this.panelWidth = rootView.getWidth();
            if (tradeType != FeedConfig.MenuItemType.TRADES_TABLET) {
                this.sidePanelWidth = (panelWidth * 2) / 3;
            } else {
                this.sidePanelWidth = (panelWidth * 2) / 5;
            }
        }
    }

    @Override
    public void onDestroy() {
        // The presenter is only created in onCreateView, so it is null if no view was ever built.
        if (presenter != null) {
            presenter.release();
        }
        super.onDestroy();
    }

    public void hideConfirmation() {
        confirmationLayout.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is reused across onCreateView calls, so everything inside this block runs once
        // per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_trade, container, false);
            // Converted once here because setAccountPinShown animates to this fixed height.
            pinLayoutHeight = (int) dpToPx(getActivity(), 120.0F);

            orderBookLayout = rootView.findViewById(R.id.linearLayout_orderBook);
            confirmationLayout = rootView.findViewById(R.id.linearLayout_confirmation);

            stockCodeView = (TextView) orderBookLayout.findViewById(R.id.textView_stockCode);
            stockNameView = (TextView) orderBookLayout.findViewById(R.id.textView_stockName);
            lastValueView = (TextView) orderBookLayout.findViewById(R.id.textView_lastValue);

            // All status includes share the same child ids, so each lookup is scoped to its own
            // include view rather than to the root.
            View view = orderBookLayout.findViewById(R.id.status_1);
            prevStatus = new StatusLabelHolder(
                    (TextView) view.findViewById(R.id.textView_statusName),
                    (TextView) view.findViewById(R.id.textView_statusValue));
            prevStatus.setName("Prev: ");
            view = orderBookLayout.findViewById(R.id.status_2);
            openStatus = new StatusLabelHolder(
                    (TextView) view.findViewById(R.id.textView_statusName),
                    (TextView) view.findViewById(R.id.textView_statusValue));
            openStatus.setName("Open: ");
            view = orderBookLayout.findViewById(R.id.status_3);
            highStatus = new StatusLabelHolder(
                    (TextView) view.findViewById(R.id.textView_statusName),
                    (TextView) view.findViewById(R.id.textView_statusValue));
            highStatus.setName("High: ");
            view = orderBookLayout.findViewById(R.id.status_4);
            lowStatus = new StatusLabelHolder(
                    (TextView) view.findViewById(R.id.textView_statusName),
                    (TextView) view.findViewById(R.id.textView_statusValue));
            lowStatus.setName("Low: ");
            view = orderBookLayout.findViewById(R.id.status_5);
            changeStatus = new StatusLabelHolder(
                    (TextView) view.findViewById(R.id.textView_statusName),
                    (TextView) view.findViewById(R.id.textView_statusValue));
            changeStatus.setName("Chg: ");
            view = orderBookLayout.findViewById(R.id.status_6);
            changePercentStatus = new StatusLabelHolder(
                    (TextView) view.findViewById(R.id.textView_statusName),
                    (TextView) view.findViewById(R.id.textView_statusValue));
            changePercentStatus.setName("Ch(%): ");
            view = orderBookLayout.findViewById(R.id.status_7);
            volumeStatus = new StatusLabelHolder(
                    (TextView) view.findViewById(R.id.textView_statusName),
                    (TextView) view.findViewById(R.id.textView_statusValue));
            volumeStatus.setName("Vol: ");
            view = orderBookLayout.findViewById(R.id.status_8);
            valueStatus = new StatusLabelHolder(
                    (TextView) view.findViewById(R.id.textView_statusName),
                    (TextView) view.findViewById(R.id.textView_statusValue));
            valueStatus.setName("Val: ");

            // From here on, view holds the account header, and the PIN, change and cancel buttons
            // below are looked up inside it, so this reassignment must stay before those listener
            // calls.
            view = rootView.findViewById(R.id.view_accountHeader);
            accountPinLayout = view.findViewById(R.id.linearLayout_accountPin);
            insertPinLayout = view.findViewById(R.id.linearLayout_insertPin);
            accountPinInput = (EditText) view.findViewById(R.id.editText_accountPin);
            accountIdView = (TextView) view.findViewById(R.id.textView_accountId);
            accountNameView = (TextView) view.findViewById(R.id.textView_accountName);
            tradingAccountView = (TextView) view.findViewById(R.id.textView_tradingAccount);
            refreshButton = (ImageView) view.findViewById(R.id.imageView_refresh);
            accountList = (ListView) view.findViewById(R.id.listView_accountList);
            progressBar = view.findViewById(R.id.progressBar);

            // The tablet layout hides the narrow footer, binds the wide footer's totals and shows
            // the trade number, value, fee and net columns.
            if (tradeType == FeedConfig.MenuItemType.TRADES_TABLET) {
                rootView.findViewById(R.id.linearLayout_narrowFooter).setVisibility(View.GONE);
                totalBuyView = (TextView) rootView.findViewById(R.id.textView_totalBuyWide);
                totalSellView = (TextView) rootView.findViewById(R.id.textView_totalSellWide);
                netView = (TextView) rootView.findViewById(R.id.textView_netWide);
                netLabelView = (TextView) rootView.findViewById(R.id.textView_netLabelWide);
                netLabelView.setText(R.string.net_colon);

                rootView.findViewById(R.id.textView_tradeNo).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.textView_value).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.textView_fee).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.textView_netH).setVisibility(View.VISIBLE);
            } else {
                // On a phone in landscape the wide footer is hidden; in portrait its visibility is
                // left as the layout defines it.
                if (isLandscape()) {
                    rootView.findViewById(R.id.linearLayout_wideFooter).setVisibility(View.GONE);

                }
                totalBuyView = (TextView) rootView.findViewById(R.id.textView_totalBuy);
                totalSellView = (TextView) rootView.findViewById(R.id.textView_totalSell);
                netView = (TextView) rootView.findViewById(R.id.textView_net);
                netLabelView = (TextView) rootView.findViewById(R.id.textView_netLabel);
            }

            // StockData.accounts both feeds this list and decides below whether any account exists.
            TradingAccountAdapter2 accountAdapter = new TradingAccountAdapter2(getActivity(), StockData.accounts);
            accountList.setAdapter(accountAdapter);

            // Backed by confirmItems, so the confirmation rows only change when that list is
            // refilled and the adapter notified.
            confirmAdapter = new ConfirmationAdapter(getActivity(), confirmItems, R.color.black);
            ListView listView = (ListView) confirmationLayout.findViewById(R.id.listView_confirmation);
            listView.setAdapter(confirmAdapter);

            TextView textView = (TextView) confirmationLayout.findViewById(R.id.textView_confirmTitle);
            textView.setText("Trade Info");

            // A monospace face gives every PIN character the same width.
            accountPinInput.setTypeface(Typeface.MONOSPACE);

            // The presenter must exist before this point because every listener registered below
            // is this one object.
            presenter = new TradingPresenter(this);

            view.findViewById(R.id.imageView_change).setOnClickListener(presenter);
            view.findViewById(R.id.button_pinOk).setOnClickListener(presenter);
            view.findViewById(R.id.button_pinCancel).setOnClickListener(presenter);
            accountIdView.setOnClickListener(presenter);
            confirmationLayout.setOnClickListener(presenter);
            confirmationLayout.findViewById(R.id.button_conCan).setOnClickListener(presenter);
            // The execute control is hidden because this confirmation only shows trade details;
            // the panel is closed through button_conCan or a click on the panel itself.
            confirmationLayout.findViewById(R.id.view_execute).setVisibility(View.GONE);
            refreshButton.setOnClickListener(presenter);

            orderBookLayout.findViewById(R.id.button_close).setOnClickListener(presenter);
            orderBookLayout.setOnClickListener(presenter);

            ((ListView) rootView.findViewById(R.id.listView_trade)).setOnItemClickListener(presenter);
            ((ListView) rootView.findViewById(R.id.listView_trade)).setOnItemLongClickListener(presenter);
            accountList.setOnItemClickListener(presenter);

            // The cast needs the value from getActivity() to be a MainActivity, or it throws
            // ClassCastException. When there is no remembered account for this list type, a
            // placeholder is shown instead.
            if (StockData.accounts.size() > 0) {
                String s = ((MainActivity) getActivity()).getHeaderText(tradeListType);
                if (s != null) {
                    presenter.selectAccount(s);
                } else {
                    setAccountInfo("Select Account", "");
                }
            } else {
                setAccountInfo("No Trading Account", "");
            }
        }
        return rootView;
    }

    /**
     * Returns the raw text as typed; setAccountPinShown(false) empties the field when the panel
     * closes.
     */
    public String getPin() {
        return accountPinInput.getText().toString();
    }

    public FeedConfig.OrderListType getTradeListType() {
        return tradeListType;
    }

    public Account getAccount() {
        return account;
    }

    public FeedConfig.MenuItemType getTradeType() {
        return tradeType;
    }

    /**
     * The refresh button and the progress bar swap places, so exactly one of them is visible after
     * each call, and isLoading reads the result back.
     */
    public void setLoading(boolean visible) {
        refreshButton.setVisibility((visible) ? View.GONE : View.VISIBLE);
        progressBar.setVisibility((visible) ? View.VISIBLE : View.GONE);
    }

    /**
     * The panel opens and closes by width animation, not visibility, so any non-zero width counts
     * as shown, including partway through an animation.
     */
    public boolean isOrderBookShown() {
        return orderBookLayout.getWidth() != 0;
    }

    public void setAccountListEnabled(boolean enabled) {
        accountList.setEnabled(enabled);
    }

    public boolean isAccountPinShown() {
        return accountPinLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Width is computed first, so the first open also fixes sidePanelWidth. Each branch runs only
     * when the panel is in the opposite state, so repeated calls with the same value do nothing.
     */
    public void setOrderBookShown(boolean visible) {
        computeOrderBookWidth();
        if (visible && orderBookLayout.getWidth() == 0) {
            ValueAnimator animator = MenuHelper.animateWidth(0, sidePanelWidth, orderBookLayout);
            animator.start();
        } else if (!visible && orderBookLayout.getWidth() != 0) {
            ValueAnimator animator = MenuHelper.animateWidth(sidePanelWidth, 0, orderBookLayout);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animator animation) {
                    // Runs after the close animation ends, so the selection is cleared and the
                    // order book refreshed only once the panel has fully collapsed.
                    presenter.clearSelection();
                    refreshOrderBook();
                }
            });
            animator.start();
        }
    }

    public boolean isLoading() {
        return progressBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Opening makes the panel visible before animating from height 0 so the growth can be seen,
     * then focuses the PIN field. Closing clears the PIN at once, animates down and only then
     * hides the panel, resets the insert-PIN slide and drops focus.
     */
    public void setAccountPinShown(boolean shown) {
        if (shown && accountPinLayout.getVisibility() == View.GONE) {
            accountPinLayout.setVisibility(View.VISIBLE);
            ValueAnimator animator = MenuHelper.animateHeight(0, pinLayoutHeight, accountPinLayout);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animator animation) {
                    accountPinInput.requestFocus();
                }
            });
            animator.start();
        } else if (!shown && accountPinLayout.getVisibility() == View.VISIBLE) {
            accountPinInput.setText("");
            // Starts from the current height rather than pinLayoutHeight, so a close that
            // interrupts an opening shrinks from wherever the panel has reached.
            ValueAnimator animator = MenuHelper.animateHeight(accountPinLayout.getHeight(), 0, accountPinLayout);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animator animation) {
                    accountPinLayout.setVisibility(View.GONE);
                    setInsertPinShown(false);
                    accountPinInput.clearFocus();
                }
            });
            animator.start();
        }
    }

    public void refreshOrderBook() {
        if (orderBookAdapter != null) {
            orderBookAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Slides the account list left by its full width to reveal the insert-PIN panel behind it, and
     * slides it back to 0 to hide that panel again.
     */
    public void setInsertPinShown(boolean shown) {
        if (shown && insertPinLayout.getVisibility() == View.GONE) {
            int endPosition = accountList.getWidth();
            insertPinLayout.setVisibility(View.VISIBLE);
            // The list's ViewPropertyAnimator keeps its last listener, so clearing it stops an
            // earlier hide's end callback from firing after this show and hiding the panel again.
            accountList.animate().setListener(null).translationX(-endPosition).start();
        } else if (!shown && insertPinLayout.getVisibility() == View.VISIBLE) {
            accountList.animate().translationX(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The panel is hidden and the account text cleared only after the slide back
                    // has finished.
                    insertPinLayout.setVisibility(View.GONE);
                    tradingAccountView.setText("");
                }
            }).start();
        }
    }

    /**
     * tradeAdapter is created in setTradeList, so this only has an effect after a trade list has
     * been supplied.
     */
    public void refreshTradeList() {
        tradeAdapter.notifyDataSetChanged();
    }

    public void refreshTradeBook() {
        if (tradeBookAdapter != null) {
            tradeBookAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Strike-through applies when the code is not in shariaCodes and hasSyariahAccount is set.
     * Otherwise only the strike flag is removed and the other paint flags stay.
     */
    public void updateOrderBookQuote(Position2 item) {
        // A stock that is missing from shariaCodes is struck through only when the user has a
        // syariah account.
        if (!StockData.shariaCodes.contains(item.getSecurityCode()) && StockData.hasSyariahAccount) {
            // replaces the existing flags with strike-through and anti-aliasing
            stockCodeView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            stockNameView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        } else {
            // Clearing just the strike bit leaves anti-aliasing and any other flags as they were.
            stockCodeView.setPaintFlags(stockCodeView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            stockNameView.setPaintFlags(stockNameView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

        }
        stockCodeView.setText(item.getSecurityCode());
        stockNameView.setText(item.getSecurityName());
        // The previous close is the reference value that prev, change, percent and the high/open/low
        // colours are measured against.
        prevStatus.setValue(formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, item.getPrevPrice()));

        // For example, previous close 1000 and last price 1050 give a change of +50, shown green as
        // "+50".
        double change = item.getLastPrice() - item.getPrevPrice();
        // A last price of 0 puts the reference value in every field and forces change to 0, so the
        // colours fall to yellow.
        if (item.getLastPrice() == 0) {
            openStatus.setValue(formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, item.getPrevPrice()));
            highStatus.setValue(formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, item.getPrevPrice()));
            lowStatus.setValue(formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, item.getPrevPrice()));
            lastValueView.setText(formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, item.getPrevPrice()));
            change = 0;
        } else {
            openStatus.setValue(formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, item.getOpenPrice()));
            highStatus.setValue(formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, item.getHighPrice()));
            lowStatus.setValue(formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, item.getLowPrice()));
            lastValueView.setText(formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, item.getLastPrice()));
        }

        // Green for a rise, red for a fall, yellow for no change, applied the same way to the
        // change, percent and last-price views.
        if (change > 0) {
            changeStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
            changePercentStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
            lastValueView.setTextColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
        } else if (change < 0) {
            changeStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
            changePercentStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
            lastValueView.setTextColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
        } else {
            changeStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
            changePercentStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
            lastValueView.setTextColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
        }

        // The high, open and low colours compare each price with the previous close. A zero price
        // or one equal to the close is yellow; for example, with a close of 1000, a high of 1020
        // is green and a low of 980 is red.
        if (item.getHighPrice() == 0 || item.getHighPrice() == item.getPrevPrice()) {
            highStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
        } else {
            if (item.getHighPrice() > item.getPrevPrice()) {
                highStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
            } else {
                highStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
            }
        }

        if (item.getOpenPrice() == 0 || item.getOpenPrice() == item.getPrevPrice()) {
            openStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
        } else {
            if (item.getOpenPrice() > item.getPrevPrice()) {
                openStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
            } else {
                openStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
            }
        }

        if (item.getLowPrice() == 0 || item.getLowPrice() == item.getPrevPrice()) {
            lowStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
        } else {
            if (item.getLowPrice() > item.getPrevPrice()) {
                lowStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
            } else {
                lowStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
            }
        }

        // Zero change also gets '+'; for a negative change nothing is prepended here.
        String sign = (change >= 0) ? "+" : "";
        changeStatus.setValue(sign + formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, change));
        // The '%' is stripped from formatPercent's text because the label already reads Ch(%).
        changePercentStatus.setValue(sign + formatPercent(change, item.getPrevPrice()).replace("%", ""));
        // Value and volume use the shortened number mode, unlike the price fields above.
        valueStatus.setValue(formatValue(NumberSuffixMode.SHORTEN_ONE_NUMBER_BEHIND, item.getValue()));
        volumeStatus.setValue(formatValue(NumberSuffixMode.SHORTEN_ONE_NUMBER_BEHIND, item.getVolume()));
    }

    /**
     * Needs the hosting activity to be a MainActivity; otherwise the cast throws.
     */
    public void showDialog(String title, String message) {
        ((MainActivity) getActivity()).showAlert(title, message);
    }

    /**
     * Both adapters come from setOrderBooks, so that method has to run before this one.
     */
    public void updateOrderAndTradeBook(Position2 filter) {
        orderBookAdapter.setMarket(filter);
        tradeBookAdapter.setFilter(filter);
    }

    /**
     * Stores the account for getAccount and shows it as its number followed by its type in
     * parentheses.
     */
    public void setAccount(Account account) {
        this.account = account;
        tradingAccountView.setText(account.getAccountNumber()+" ("+account.getType()+")");
    }

    /**
     * Builds new adapters on every call and attaches them to the two order book lists;
     * refreshOrderBook and refreshTradeBook only notify the adapters from the latest call.
     */
    public void setOrderBooks(List<Trade> bidList, List<Trade> offerList, List<PriceRecord> tradeBookList) {
        orderBookAdapter = new OrderBookAdapter(getActivity(), bidList, offerList, null, null);
        tradeBookAdapter = new TradeBookAdapter(getActivity(), tradeBookList, null, null, null);
        ((ListView) orderBookLayout.findViewById(R.id.listView_orderBook)).setAdapter(orderBookAdapter);
        ((ListView) orderBookLayout.findViewById(R.id.listView_tradeBook)).setAdapter(tradeBookAdapter);
    }

    public void setAccountInfo(String id, String name) {
        accountIdView.setText(id);
        accountNameView.setText(name);
    }

    public void setTradeList(List<StockHolding> tradeList) {
        tradeAdapter = new TradeAdapter(getActivity(), tradeList, this);
        ((ListView) rootView.findViewById(R.id.listView_trade)).setAdapter(tradeAdapter);
    }

    /**
     * More buying than selling is labelled net buy in red, more selling is labelled net sell in
     * green, and equal totals are yellow. The net figure is always sell minus buy: buy 5,000,000
     * and sell 3,000,000 show "net buy" with -2,000,000 in red.
     */
    public void setNetValues(double buy, double sell) {
        if (buy > sell) {
            netLabelView.setText(R.string.net_buy_colon);
            netView.setTextColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
        } else if (buy < sell) {
            netLabelView.setText(R.string.net_sell_colon);
            netView.setTextColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
        } else {
            netLabelView.setText(R.string.net_colon);
            netView.setTextColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
        }

        totalBuyView.setText(formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, buy));
        totalSellView.setText(formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, sell));
        netView.setText(formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, sell - buy));
    }

    /**
     * Value is price times lot count times the lot size from getRating on the stock code. An odd
     * quantity marks a sell, where the fee is subtracted to give a receivable; otherwise the fee
     * is added to give a payable. For example, price 1000, 2 lots, lot size 100 and fee 500 give a
     * value of 200,000, a receivable of 199,500 on a sell or a payable of 200,500 on a buy.
     */
    public void showTradeConfirmation(StockHolding tradeInfo) {
        int lot = getRating(tradeInfo.getName());

        double value = tradeInfo.getPrice() * tradeInfo.getValue();
        value *= lot;
        // A negative odd quantity leaves -1 here, not 1, so it counts as a buy.
        boolean isSell = tradeInfo.getQuantity() % 2 == 1;
        double net = tradeInfo.getTotal();
        net = (isSell) ? value - net : value + net;

        // Rows are added in display order, and the second argument of each Profile is the row's
        // label.
        confirmItems.clear();
        confirmItems.add(new Profile(tradeInfo.getSymbol(), "Trade No."));
        confirmItems.add(new Profile(tradeInfo.getUnit(), "Time"));
        confirmItems.add(new Profile((isSell) ? "SELL" : "BUY", "Action"));
        confirmItems.add(new Profile(tradeInfo.getName(), "Stock Code"));
        confirmItems.add(new Profile(formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, tradeInfo.getPrice()), "Price"));
        confirmItems.add(new Profile(formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, tradeInfo.getValue()) + " Lot(s)", "Volume"));
        confirmItems.add(new Profile(formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, tradeInfo.getTotal()), "Fee"));
        confirmItems.add(new Profile(formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, value), "Value"));
        confirmItems.add(new Profile(formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, net), (isSell) ? "Receivable" : "Payable"));
        confirmAdapter.notifyDataSetChanged();

        // The execute control is hidden again each time before the panel is shown.
        confirmationLayout.findViewById(R.id.view_execute).setVisibility(View.GONE);
        confirmationLayout.setVisibility(View.VISIBLE);
    }
}
