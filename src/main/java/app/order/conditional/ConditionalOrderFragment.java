/*
 * Runs the conditional order screen. It has an account header with PIN entry, a list of
 * conditional orders with selectable columns, a slide-down order form with either a date/time or a
 * price/volume trigger, a confirmation overlay, and a wide quote panel with order and trade books.
 * onCreate() builds the view tree once and wires the buttons, lists and text fields to one
 * CondOrderController, which calls back into the public setters and show/hide methods here. Panels
 * open and close through height or width animations, and other methods test their visibility or
 * measured size as state. formLayout's tag records the buy/sell choice, and submitOrder() stores a
 * condition code and an execution time that two public getters return.
 */
package app.order.conditional;

import com.afollestad.materialdialogs.MaterialDialog;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.adapter.ConditionalOrderAdapter;
import app.adapter.ConfirmListAdapter;
import app.adapter.ConfirmationAdapter;
import app.adapter.ListItemAdapter;
import app.adapter.OrderBookAdapter;
import app.adapter.SelectionAdapter;
import app.adapter.TradeBookAdapter;
import app.adapter.TradingAccountAdapter;
import app.adapter.TradingAccountAdapter2;
import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.MenuHelper;
import app.common.StockData;
import app.model.Account;
import app.model.Holding;
import app.model.OrderProfile;
import app.model.PriceRecord;
import app.model.Position2;
import app.model.Profile;
import app.model.Trade;
import app.model.portfolio.OrderCondition;
import app.order.controller.CondOrderController;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.activity.MainActivity;
import id.co.belviria.postmaterial.view.StatusLabelHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Most screen state lives in view visibility and size rather than in fields: a GONE view or a zero
 * width means a panel is closed. The show/hide methods check that state before animating, so a
 * repeated call with the same argument does nothing.
 */
public class ConditionalOrderFragment extends Fragment {

    /**
     * Column definitions for the order list header. onCreate() fills it, the setting panel's
     * SelectionAdapter works on the same list, applyColumnSelection() loads and saves each entry's
     * active flag, and setConditionalOrders() hands it to each new order adapter.
     */
    private final ArrayList<OrderProfile> columnItems = new ArrayList<>();
    /**
     * Rows of the confirmation overlay, shared by submitOrder() and showOrderDetail(). Both clear
     * and refill it, then notify confirmationAdapter, which onCreate() built on this same list.
     */
    private final List<Profile> confirmationItems = new ArrayList<>();
    private View rootView;
    private View formLayout;
    private View stockCodeLayout;
    private View accountPinLayout;
    private View progressBar;
    private View confirmationLayout;
    private View informationLayout;
    private View actionLayout;
    private LinearLayout settingPanel;
    private SelectionAdapter settingAdapter;
    /**
     * setSettingPanelVisible() sets this at once, before its posted show or hide work runs.
     * toggleForm() flips the panel from this flag.
     */
    private boolean settingsVisible = false;

    private View completeBookLayout;
    private StatusLabelHolder prevStatus;
    private StatusLabelHolder openStatus;
    private StatusLabelHolder highStatus;
    private StatusLabelHolder lowStatus;
    private StatusLabelHolder changeStatus;
    private StatusLabelHolder changePercentStatus;
    private StatusLabelHolder volumeStatus;
    private StatusLabelHolder valueStatus;

    private TextView stockCodeLabel;
    private TextView stockNameLabel;
    private TextView lastValueLabel;

    private View insertPinLayout;
    private View priceVolumeBackground;
    private TextView priceVolumeButton;
    private View dateTimeBackground;
    private TextView dateTimeButton;
    private View dateConditionView;
    private View priceConditionView;

    private TextView stockValueText;
    private TextView maxLotsText;
    private TextView feeText;
    private TextView totalText;

    private Spinner condition1Spinner;
    private Spinner symbol1Spinner;
    private Spinner condition2Spinner;
    private Spinner symbol2Spinner;
    private Spinner dateSpinner;
    private Spinner hourSpinner;
    private Spinner minuteSpinner;

    private EditText accountPinEdit;
    private EditText priceEdit;
    private EditText priceConditionEdit;
    private EditText stockCodeEdit;
    private EditText volumeLotEdit;
    private EditText volumeConditionEdit;

    private ListView accountList;
    private ListItemAdapter searchAdapter;

    private ImageView refreshButton;
    private TextView accountIdText;
    private TextView accountIdLabel;
    private TextView tradingAccountText;
    private TextView stockCodeText;
    private TextView buyTab;
    private TextView sellTab;

    private CondOrderController presenter;

    /**
     * Execution time as "MM-dd-yyyy HH:mm:ss". submitOrder() sets it in date/time mode and empties
     * it on each new order confirmation; getOrderSummaryText() returns it.
     */
    private String orderDate;
    /**
     * Condition code from submitOrder(): "10" in date/time mode, or a code built from the
     * price/volume spinner positions. getOrderDateText() returns it, and it stays null until the
     * first confirmation.
     */
    private String conditionCode;
    /**
     * Set through setAccount() and returned by getSelectedAccount(). submitOrder() and the form
     * checks ask the presenter for its selected account instead.
     */
    private Account account;

    private ConditionalOrderAdapter conditionalOrderAdapter;
    private OrderBookAdapter stockOrderBookAdapter;
    private OrderBookAdapter completeOrderBookAdapter;
    private TradeBookAdapter tradeBookAdapter;
    private ConfirmListAdapter confirmListAdapter;
    private ConfirmationAdapter confirmationAdapter;

    /**
     * Pixel sizes computed in onCreate() from 120dp, 180dp and 40dp. They are the open targets of
     * the PIN panel, stock code panel and action column animations.
     */
    private int accountPinHeight;
    private int stockCodeHeight;
    private int actionWidth;
    /**
     * Target height for opening the form. It stays 0 until the layout listener in onCreateView() has measured
     * the order list.
     */
    private int formHeight = 0;
    /**
     * Width of the wide quote panel when open. -1 means not yet computed, and
     * updateMaxPanelWidth() fills it on first use from the root width.
     */
    private int completeBookWidth = -1;

    private MaterialDialog waitDialog;

    /**
     * True while the date condition view is visible, which setFormColors(true) arranges.
     * submitOrder() uses it to choose the date/time path over the price/volume path.
     */
    private boolean isStockCodeFilled() {
        return (dateConditionView.getVisibility() == View.VISIBLE ? true : false);
    }

    /**
     * Computes the width only once, because the -1 guard no longer holds after the first call;
     * later calls keep the first value even if the root width changes. Example: a root 1080px wide
     * gives 720 in portrait (2/3) and 432 in landscape (2/5).
     */
    private void updateMaxPanelWidth() {
        int width;
        if (completeBookWidth < 0) {
            width = rootView.getWidth();
            if (FormatUtil.isLandscape()) {
                completeBookWidth = width * 2 / 5;
            } else {
                completeBookWidth = width * 2 / 3;
            }
        }
    }


    /**
     * Redraws the complete-book order list once setCompleteBook() has created its adapter; before
     * that it does nothing.
     */
    public void refreshOrderBookAdapter() {
        if (completeOrderBookAdapter != null)
            completeOrderBookAdapter.notifyDataSetChanged();
    }


    /**
     * Same guard for the trade book adapter, which setCompleteBook() also creates.
     */
    public void refreshTradeBookAdapter() {
        if (tradeBookAdapter != null)
            tradeBookAdapter.notifyDataSetChanged();
    }

    /**
     * Puts the form back into date/time mode, clears the stock code, price, volume and both
     * condition fields, and sets all seven spinners to position 0. The summary texts are reset
     * only in landscape, because onCreate() binds stockValueText, maxLotsText, feeText and
     * totalText only there; in portrait they stay null.
     */
    public void resetForm() {
        setFormColors(true);
        if (FormatUtil.isLandscape()) {
            presenter.resetOrderForm();
            refreshSearchAdapter();
            // The default max-lots text follows the current buy/sell tag, so setBuySellTabs() must
            // already have run.
            maxLotsText.setText(isSellSelected() ? R.string.default_max_sell : R.string.default_max_buy);
            setStockValueText(0.0D);
            setFeeText(0.0D);
            setTotalText(0.0D);
        }
        stockCodeText.setText("");
        priceConditionEdit.setText("");
        volumeConditionEdit.setText("");
        priceEdit.setText("");
        volumeLotEdit.setText("");
        condition1Spinner.setSelection(0);
        symbol1Spinner.setSelection(0);
        condition2Spinner.setSelection(0);
        symbol2Spinner.setSelection(0);
        hourSpinner.setSelection(0);
        minuteSpinner.setSelection(0);
        dateSpinner.setSelection(0);
    }

    public void showInformationPanel() {
        if (informationLayout.getVisibility() == View.GONE) {
            informationLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the dialog on first use and reuses it afterwards. The user cannot cancel it and its
     * progress is indeterminate, so dismissWaitDialog() closes it.
     */
    public void showWaitDialog() {
        if (waitDialog == null) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            builder.content("Please Wait...");
            builder.cancelable(false);
            builder.progress(true, 0);
            waitDialog = builder.build();
        }
        waitDialog.show();
    }

    /**
     * Checks the form in a fixed order and stops at the first failure with an alert and focus on
     * that field: stock code, price, volume, then, in price/volume mode only, the price and volume
     * conditions. When every check passes and the overlay is hidden, it fills confirmationItems,
     * stores conditionCode and orderDate, and shows the overlay with its execute button. It sends
     * no order itself.
     */
    public void submitOrder() {
        // An empty code also reopens the stock code search panel, not just the error.
        if (stockCodeText.getText().toString().length() == 0) {
            showMessage("Error!", "Please Select Stock Code!");
            setStockCodeInputVisible(true);

        } else {
            // getPrice() and getVolume() return -1 for empty or non-numeric text, so one <= 0 test
            // rejects blank, zero, negative and unparseable input alike.
            if (getPrice() <= 0) {
                showMessage("Error!", "Please Input Price!");
                priceEdit.requestFocus();

            } else if (getVolume() <= 0) {
                showMessage("Error!", "Please Input Volume!");
                volumeLotEdit.requestFocus();

            } else {
                // Condition fields count only in price/volume mode. The volume condition is
                // required only when the second condition spinner is off its first entry, NONE.
                if (!isStockCodeFilled()) {
                    if (getPriceCondition() <= 0) {
                        showMessage("Error!", "Please Input Price Condition!");
                        priceConditionEdit.requestFocus();
                        return;

                    } else if (condition2Spinner.getSelectedItemPosition() > 0 && getVolumeCondition() <= 0) {
                        showMessage("Error!", "Please Input Volume Condition!");
                        volumeConditionEdit.requestFocus();
                        return;
                    }
                }
                {

                    // Rebuilding only while the overlay is hidden stops a second tap from
                    // replacing the rows under an open confirmation.
                    if (confirmationLayout.getVisibility() == View.GONE) {

                        confirmationItems.clear();
                        confirmationItems.add(new Profile(presenter.getSelectedAccount().getAccountNumber(), "Account"));
                        confirmationItems.add(new Profile(getStockCode(), "Stock"));
                        confirmationItems.add(new Profile(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, getPrice()), "Price"));
                        confirmationItems.add(new Profile(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, getVolume()), "Volume (Lot)"));
                        // This empty row separates the order rows from the CONDITION heading row
                        // that follows.
                        confirmationItems.add(new Profile("", ""));
                        confirmationItems.add(new Profile("", "CONDITION"));

                        // Cleared first, so a price/volume order never carries the execution time
                        // of an earlier confirmation. In date/time mode it also stays empty if a
                        // NumberFormatException stops the build below.
                        orderDate = "";
                        if (isStockCodeFilled()) {
                            // Date/time mode uses the fixed code "10".
                            conditionCode = "10";
                            confirmationItems.add(new Profile(dateSpinner.getSelectedItem().toString(), "Date"));
                            confirmationItems.add(new Profile(hourSpinner.getSelectedItem().toString() + ":" + minuteSpinner.getSelectedItem().toString(), "Time"));

                            // Builds the execution time from the selected weekday entry plus the
                            // hour and minute spinners. The result is formatted as "MM-dd-yyyy
                            // HH:mm:ss". The date pattern must match the one used when the date
                            // spinner items are built in onCreate().
                            try {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(FormatUtil.parseDate(dateSpinner.getSelectedItem().toString(), "EEEE, dd MMM yyyy"));
                                // Hour and minute items are zero-padded strings such as "09" from
                                // onCreate(), which Integer.parseInt reads as 9.
                                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hourSpinner.getSelectedItem().toString()));
                                calendar.set(Calendar.MINUTE, Integer.parseInt(minuteSpinner.getSelectedItem().toString()));

                                // Only hour and minute are set, so seconds and smaller fields come
                                // from the parsed date.
                                orderDate = FormatUtil.formatDate(calendar.getTime(), "MM-dd-yyyy HH:mm:ss");
                            } catch (NumberFormatException e) {
                                Log.e("DateTime", "" + e.getMessage());
                            }
                        } else {

                            // Price/volume condition code is built from the selected spinner positions
                            StringBuilder stringBuilder = new StringBuilder();
                            // The code starts with "0", then the first condition position (0 LAST
                            // DONE, 1 BEST BID, 2 BEST OFFER), then the first symbol position (0
                            // >=, 1 <=). Example: BEST BID with <= gives "011".
                            conditionCode = "0" + condition1Spinner.getSelectedItemPosition() + symbol1Spinner.getSelectedItemPosition();
                            // The volume row starts with the second condition's text, so with NONE
                            // the row reads just "NONE".
                            stringBuilder.append(condition2Spinner.getSelectedItem());
                            if (condition2Spinner.getSelectedItemPosition() != 0) {

                                stringBuilder.append(" ");
                                stringBuilder.append(symbol2Spinner.getSelectedItem());
                                stringBuilder.append(" ");
                                stringBuilder.append(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, getVolumeCondition()));
                                // Appends "1", then "0" for BEST BID (position 1) or "1" for BEST
                                // OFFER (position 2), then the second symbol position. Example:
                                // "011" with BEST OFFER and >= becomes "011110".
                                conditionCode += "1" + (condition2Spinner.getSelectedItemPosition() != 1 ? "1" : "0") + symbol2Spinner.getSelectedItemPosition();
                            } else {

                                // With NONE the code ends in a single "0"; for example, LAST DONE
                                // with >= gives "0000".
                                conditionCode += "0";
                            }

                            // The price row joins the first condition text, its symbol and the
                            // formatted price condition with spaces.
                            confirmationItems.add(new Profile(condition1Spinner.getSelectedItem() + " " + symbol1Spinner.getSelectedItem() + " " + FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, getPriceCondition()), "Price"));
                            confirmationItems.add(new Profile(stringBuilder.toString(), "Volume"));
                        }

                        // The adapter is set again on every confirmation because
                        // showConfirmation() puts confirmListAdapter on the same list view.
                        confirmationAdapter.notifyDataSetChanged();
                        ((ListView) confirmationLayout.findViewById(R.id.listView_confirmation)).setAdapter(confirmationAdapter);
                        ((TextView) confirmationLayout.findViewById(R.id.textView_confirmTitle)).setText((isSellSelected() ? "Sell" : "Buy") + " Confirmation");
                        // The execute button is shown here because showOrderDetail() hides it for
                        // its read-only view.
                        confirmationLayout.findViewById(R.id.view_execute).setVisibility(View.VISIBLE);
                        confirmationLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    public void toggleForm() {
        setSettingPanelVisible(!settingsVisible);
    }

    @Override
    public void onDestroy() {

        // The null check skips the stop call when no presenter was built.
        if (presenter != null) {
            presenter.stop();
        }
        super.onDestroy();
    }

    /**
     * Closes the column setting panel. Closing also saves the column choice, either when the
     * slide-out ends or at once on API 23 and below.
     */
    public void hideAccountPin() {
        setSettingPanelVisible(false);
    }

    /**
     * Passes the selected orders' ids to the presenter, then calls the adapter's
     * deleteSelectedOrders with the presenter's account number. It needs a selected account and an
     * adapter from setConditionalOrders().
     */
    public void hideInsertPin() {
        presenter.updateOrderIds(conditionalOrderAdapter.getSelectedItems());
        conditionalOrderAdapter.deleteSelectedOrders(presenter.getSelectedAccount().getAccountNumber());
    }

    /**
     * Hides the overlay at once, with no animation, whichever adapter it was showing.
     */
    public void hideConfirmation() {
        confirmationLayout.setVisibility(View.GONE);
    }

    public void hideInformationPanel() {
        if (informationLayout.getVisibility() == View.VISIBLE) {
            informationLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Safe to call before showWaitDialog() has ever built the dialog, because of the null check.
     */
    public void dismissWaitDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
    }

    /**
     * Returns the condition code stored by submitOrder(), which is null before the first
     * confirmation.
     */
    public String getOrderDateText() {
        return conditionCode;
    }

    /**
     * Header text that MainActivity keeps for the conditional order list. In onCreate() a null value
     * means no account has been chosen yet.
     */
    public String getAccountFromActivity() {
        return ((MainActivity) getActivity()).getHeaderText(FeedConfig.OrderListType.CONDITIONAL_ORDER);
    }

    /**
     * Returns the text of the account PIN field, accountPinEdit.
     */
    public String getStockCodeInput() {
        return accountPinEdit.getText().toString();
    }

    /**
     * -1 stands for empty, non-numeric or out-of-range text, because Integer.parseInt throws
     * NumberFormatException on each, for example "12.5" or "3000000000".
     */
    public int getPriceCondition() {
        try {
            return Integer.parseInt(priceConditionEdit.getText().toString());
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    /**
     * Same -1 rule as the other numeric getters; submitOrder() treats any value <= 0 as missing.
     */
    public int getPrice() {
        try {
            return Integer.parseInt(priceEdit.getText().toString());
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    public Account getSelectedAccount() {
        return account;
    }

    /**
     * Does nothing when there are no trading accounts (StockData.accounts is empty). The PIN panel
     * and the order form are never open together: opening one closes the other.
     */
    public void setAccountPinVisible(boolean visible) {
        if (StockData.accounts.size() > 0) {
            if (visible && accountPinLayout.getVisibility() == View.GONE) {
                if (formLayout.getVisibility() == View.VISIBLE)
                    setFormVisible(false);
                accountPinLayout.setVisibility(View.VISIBLE);
                // The height grows from 0 to the 120dp size from onCreate(). Focus moves to the
                // PIN field only after the animation ends, once the field is fully on screen.
                ValueAnimator animation = MenuHelper.animateHeight(0, accountPinHeight, accountPinLayout);
                animation.addListener(new AnimatorListenerAdapter() {
                    public void onAnimationEnd(Animator animation) {
                        accountPinEdit.requestFocus();
                    }
                });
                animation.start();
            } else {
                if (!visible && accountPinLayout.getVisibility() == View.VISIBLE) {
                    // The PIN text is cleared as soon as closing starts. The insert-PIN view
                    // slides away only after the panel has shrunk to 0.
                    accountPinEdit.setText("");
                    ValueAnimator animation = MenuHelper.animateHeight(accountPinLayout.getHeight(), 0, accountPinLayout);
                    animation.addListener(new AnimatorListenerAdapter() {
                        public void onAnimationEnd(Animator animation) {
                            accountPinLayout.setVisibility(View.GONE);
                            accountPinEdit.clearFocus();
                            setInsertPinVisible(false);
                        }
                    });
                    animation.start();
                }
            }
        }
    }

    public String getStockCode() {
        return stockCodeText.getText().toString();
    }

    /**
     * Opening shows the insert-PIN view and slides the account list left by its own width to make
     * room. Closing slides the list back to 0, and when that animation ends it hides the view and
     * clears the trading account text.
     */
    public void setInsertPinVisible(boolean visible) {
        if (visible && insertPinLayout.getVisibility() == View.GONE) {
            int width = accountList.getWidth();
            insertPinLayout.setVisibility(View.VISIBLE);
            // setListener(null) drops the closing listener that the list's view animator may still
            // hold, so the end of the opening slide does not hide the view again.
            accountList.animate().setListener(null).translationX(-width).start();

        } else if (!visible && insertPinLayout.getVisibility() == View.VISIBLE) {
            accountList.animate().translationX(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    insertPinLayout.setVisibility(View.GONE);
                    tradingAccountText.setText("");
                }
            }).start();
        }
    }

    /**
     * Returns orderDate, the execution time string from submitOrder(); it is empty in price/volume
     * mode.
     */
    public String getOrderSummaryText() {
        return orderDate;
    }

    /**
     * Does nothing when the layout has no setting panel. Both branches post to the UI thread, so
     * settingsVisible changes before the panel actually appears or hides.
     */
    public void setSettingPanelVisible(boolean visible) {
        if (settingPanel != null) {
            if (visible) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        settingPanel.setVisibility(View.VISIBLE);
                        try {
                            // The slide animations are only used above API 23. Any exception while
                            // loading them is swallowed. On open the panel has already been shown
                            // by then; on close it is hidden once the animation ends.
                            if (Build.VERSION.SDK_INT > 23) {
                                Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_open_left);
                                settingPanel.setAnimation(anim);
                            }
                        } catch (Exception e) {
                        }
                    }
                });


            } else {


                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (Build.VERSION.SDK_INT > 23) {
                                Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_close_left);
                                anim.setAnimationListener(new Animation.AnimationListener() {
                                    // Hiding the panel and saving the columns wait for the
                                    // slide-out to end, so the header changes after the panel has
                                    // left the screen.
                                    public void onAnimationEnd(Animation animation) {
                                        settingPanel.setVisibility(View.GONE);
                                        applyColumnSelection(true);
                                    }

                                    public void onAnimationRepeat(Animation animation) {
                                    }

                                    public void onAnimationStart(Animation animation) {
                                    }

                                });

                                settingPanel.startAnimation(anim);
                            } else {
                                settingPanel.setVisibility(View.GONE);
                                applyColumnSelection(true);
                            }

                        } catch (Exception e) {
                            // If loading the animation throws, the panel is hidden without calling
                            // applyColumnSelection(true), so changed column flags are neither
                            // stored nor shown.
                            settingPanel.setVisibility(View.GONE);
                        }


                    }
                });

            }
            settingsVisible = visible;
        }
    }

    /**
     * -1 here also covers an empty field, which submitOrder() checks only when a second condition
     * is chosen.
     */
    public int getVolumeCondition() {
        try {
            return Integer.parseInt(volumeConditionEdit.getText().toString());
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    /**
     * Opening swaps the code label for the edit field, seeds the field with the current code, and
     * animates the panel to 180dp. Closing keeps the typed text only when StockData.stockCodes
     * contains it exactly; otherwise the label keeps its earlier code. In landscape a newly
     * accepted code also loads the order form through the presenter.
     */
    public void setStockCodeInputVisible(boolean visible) {
        if (stockCodeLayout.getVisibility() == View.GONE && visible) {
            stockCodeLayout.setVisibility(View.VISIBLE);
            MenuHelper.animateHeight(0, stockCodeHeight, stockCodeLayout).start();
            stockCodeText.setVisibility(View.GONE);
            stockCodeEdit.setVisibility(View.VISIBLE);
            stockCodeEdit.append(stockCodeText.getText());
            stockCodeEdit.requestFocus();

        } else if (stockCodeLayout.getVisibility() == View.VISIBLE && !visible) {
            ValueAnimator animation = MenuHelper.animateHeight(stockCodeLayout.getHeight(), 0, stockCodeLayout);
            animation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    stockCodeLayout.setVisibility(View.GONE);
                }
            });
            animation.start();
            stockCodeText.setVisibility(View.VISIBLE);
            // indexOf compares with equals, so the match is exact and case-sensitive; a partial
            // code gives -1 and is dropped.
            int index = StockData.stockCodes.indexOf(stockCodeEdit.getText().toString());
            stockCodeText.setText(index == -1 ? stockCodeText.getText() : stockCodeEdit.getText());
            if (index != -1 && FormatUtil.isLandscape()) {
                presenter.loadOrderForm(stockCodeEdit.getText().toString());
                refreshSearchAdapter();
            }
            stockCodeEdit.setVisibility(View.GONE);
            // Clearing the field also reruns the search filter with empty text, which lists all of
            // StockData.stockScores again.
            stockCodeEdit.setText("");
            stockCodeEdit.clearFocus();
        }
    }

    /**
     * A volume given in lots; -1 for text that is not a whole int.
     */
    public int getVolume() {
        try {
            return Integer.parseInt(volumeLotEdit.getText().toString());
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    public void setInfoButtonVisible(boolean visible) {
        actionLayout.findViewById(R.id.button_info).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Reports whether the order form is open, read from formLayout's visibility.
     */
    public boolean isInformationVisible() {
        return formLayout.getVisibility() == View.VISIBLE ? true : false;
    }

    /**
     * true selects date/time mode: the date/time tab turns black with white text and its condition
     * view is shown, while the price/volume view is hidden. false inverts both tabs and shows the
     * price/volume condition instead. isStockCodeFilled() reads the visibility set here.
     */
    public void setFormColors(boolean isOpen) {
        dateTimeBackground.setBackgroundResource(isOpen ? R.color.black : R.color.white);
        dateTimeButton.setTextColor(ContextCompat.getColor(getActivity(), isOpen ? R.color.white : R.color.black));
        dateConditionView.setVisibility(isOpen ? View.VISIBLE : View.GONE);
        priceVolumeBackground.setBackgroundResource(isOpen ? R.color.white : R.color.black);
        priceVolumeButton.setTextColor(ContextCompat.getColor(getActivity(), isOpen ? R.color.black : R.color.white));
        priceConditionView.setVisibility(isOpen ? View.GONE : View.VISIBLE);
    }

    /**
     * The quote panel counts as open whenever its width is not 0, including in the middle of an
     * animation.
     */
    public boolean isDetailVisible() {
        return completeBookLayout.getWidth() != 0;
    }

    /**
     * Stores the choice as a colour resource id in formLayout's tag, which isSellSelected() reads.
     * true gives a green background and tag with the max-sell and receivable labels; false gives
     * red with max-buy and payable. These labels exist only in landscape. The method ends by
     * asking the presenter to recompute the estimate.
     */
    public void setBuySellTabs(boolean buy) {
        formLayout.setBackgroundResource(buy ? R.color.kim_ihsg_green : R.color.kim_ihsg_red);
        formLayout.setTag(!buy ? R.color.kim_ihsg_red : R.color.kim_ihsg_green);
        buyTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        rootView.findViewById(R.id.view_buyTab).setBackgroundResource(buy ? R.drawable.button_border_off : R.drawable.button_border_on);
        sellTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        rootView.findViewById(R.id.view_sellTab).setBackgroundResource(buy ? R.drawable.button_border_on : R.drawable.button_border_off);
        if (FormatUtil.isLandscape()) {
            ((TextView) formLayout.findViewById(R.id.textView_maxLabel)).setText(buy ? R.string.max_sell : R.string.max_buy);
            ((TextView) formLayout.findViewById(R.id.textView_totalLabel)).setText(buy ? R.string.receivable : R.string.payable);
            maxLotsText.setText(buy ? R.string.default_max_sell : R.string.default_max_buy);
        }
        presenter.updateEstimate();
    }

    public boolean isAccountPinVisible() {
        return accountPinLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Reports whether the progress bar is visible, which setLoading(true) causes.
     */
    public boolean isActionVisible() {
        return progressBar.getVisibility() == View.VISIBLE;
    }

    /**
     * True when the form tag is the green colour resource, which setBuySellTabs stores when called
     * with true. It fails if the tag was never set, so setBuySellTabs must run first; onCreate() calls it
     * at the end.
     */
    public boolean isSellSelected() {
        return (int) formLayout.getTag() == R.color.kim_ihsg_green;
    }

    public boolean isSettingPanelOpen() {
        return settingsVisible;
    }

    public void refreshColumnAdapter() {
        if (conditionalOrderAdapter != null)
            conditionalOrderAdapter.notifyDataSetChanged();
    }

    public void refreshSearchAdapter() {
        if (stockOrderBookAdapter != null)
            stockOrderBookAdapter.notifyDataSetChanged();
    }

    /**
     * Needs the landscape layout, where maxLotsText is bound. The text is the formatted volume
     * followed by " Lots".
     */
    public void setMaxLotsText(double volume) {
        maxLotsText.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, volume) + " Lots");
    }

    /**
     * Builds the whole view tree once. The rootView check means a retained instance keeps its
     * views and listeners. onCreateView() then returns this same rootView, so it relies on this having run
     * first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (rootView == null) {

            rootView = View.inflate(getActivity(), R.layout.fragment_conditional_order, null);
            View accountHeader = rootView.findViewById(R.id.view_accountHeader);
            accountPinLayout = accountHeader.findViewById(R.id.linearLayout_accountPin);
            insertPinLayout = accountHeader.findViewById(R.id.linearLayout_insertPin);
            progressBar = accountHeader.findViewById(R.id.progressBar);
            confirmationLayout = rootView.findViewById(R.id.linearLayout_confirmation);
            informationLayout = rootView.findViewById(R.id.linearLayout_information);
            actionLayout = rootView.findViewById(R.id.linearLayout_action);

            columnItems.clear();
            // The order of these calls sets the column order in the setting panel and in the
            // header loop of applyColumnSelection(). A call whose header view is absent from this
            // layout adds nothing.
            addColumnItem(rootView, "B/S", "B/S", R.id.textView_bs, 0);
            addColumnItem(rootView, "Price", "Price", R.id.textView_price, 0);
            addColumnItem(rootView, "Volume", "Volume", R.id.textView_volume, 0);
            addColumnItem(rootView, "Condition", "Condition", R.id.textView_condition, 0);
            addColumnItem(rootView, "Active", "Active", R.id.textView_active, 0);
            addColumnItem(rootView, "Execute Date", "Execute Date", R.id.textView_exedate, 0);
            addColumnItem(rootView, "Executed", "Exec", R.id.textView_executed, 0);
            addColumnItem(rootView, "Cond. No", "Cond. No", R.id.textView_condno, 0);

            completeBookLayout = rootView.findViewById(R.id.linearLayout_completeBook);
            stockCodeLabel = (TextView) completeBookLayout.findViewById(R.id.textView_stockCode);
            stockNameLabel = (TextView) completeBookLayout.findViewById(R.id.textView_stockName);
            lastValueLabel = (TextView) completeBookLayout.findViewById(R.id.textView_lastValue);
            // Status rows of the quote panel; updateStockSummary() fills their values and colours.
            prevStatus = new StatusLabelHolder(completeBookLayout.findViewById(R.id.status_1));
            prevStatus.setName("Prev: ");
            openStatus = new StatusLabelHolder(completeBookLayout.findViewById(R.id.status_2));
            openStatus.setName("Open: ");
            highStatus = new StatusLabelHolder(completeBookLayout.findViewById(R.id.status_3));
            highStatus.setName("High: ");
            lowStatus = new StatusLabelHolder(completeBookLayout.findViewById(R.id.status_4));
            lowStatus.setName("Low: ");
            changeStatus = new StatusLabelHolder(completeBookLayout.findViewById(R.id.status_5));
            changeStatus.setName("Chg: ");
            changePercentStatus = new StatusLabelHolder(completeBookLayout.findViewById(R.id.status_6));
            changePercentStatus.setName("Ch(%): ");
            volumeStatus = new StatusLabelHolder(completeBookLayout.findViewById(R.id.status_7));
            volumeStatus.setName("Vol: ");
            valueStatus = new StatusLabelHolder(completeBookLayout.findViewById(R.id.status_8));
            valueStatus.setName("Val: ");

            formLayout = rootView.findViewById(R.id.view_formConditional);
            dateTimeBackground = formLayout.findViewById(R.id.dateTime_background);
            priceVolumeBackground = formLayout.findViewById(R.id.priceVolume_background);
            priceConditionView = formLayout.findViewById(R.id.view_priceCondition);
            dateConditionView = formLayout.findViewById(R.id.view_dateCondition);
            stockCodeLayout = formLayout.findViewById(R.id.linearLayout_stockCode);
            View summaryLayout = formLayout.findViewById(R.id.linearLayout_summary);

            // In portrait these four fields stay null, so setStockValueText(), setFeeText(),
            // setTotalText() and the max-lots setters rely on the landscape layout.
            if (FormatUtil.isLandscape()) {
                stockValueText = (TextView) summaryLayout.findViewById(R.id.textView_stockValue);
                maxLotsText = (TextView) summaryLayout.findViewById(R.id.textView_max);
                feeText = (TextView) summaryLayout.findViewById(R.id.textView_fee);
                totalText = (TextView) summaryLayout.findViewById(R.id.textView_total);
            }

            dateSpinner = (Spinner) formLayout.findViewById(R.id.spinner_dateCondition);
            hourSpinner = (Spinner) formLayout.findViewById(R.id.spinner_hourCondition);
            minuteSpinner = (Spinner) formLayout.findViewById(R.id.spinner_minuteCondition);

            condition1Spinner = (Spinner) formLayout.findViewById(R.id.spinner_condition1);
            symbol1Spinner = (Spinner) formLayout.findViewById(R.id.spinner_symbol1);
            condition2Spinner = (Spinner) formLayout.findViewById(R.id.spinner_condition2);
            symbol2Spinner = (Spinner) formLayout.findViewById(R.id.spinner_symbol2);

            stockCodeText = (TextView) formLayout.findViewById(R.id.textView_stockCode);
            stockCodeEdit = (EditText) formLayout.findViewById(R.id.editText_stockCode);
            priceEdit = (EditText) formLayout.findViewById(R.id.editText_price);
            volumeLotEdit = (EditText) formLayout.findViewById(R.id.editText_volumeLot);
            priceConditionEdit = (EditText) formLayout.findViewById(R.id.editText_double1);
            volumeConditionEdit = (EditText) formLayout.findViewById(R.id.editText_double2);

            dateTimeButton = (TextView) formLayout.findViewById(R.id.button_dateTime);
            priceVolumeButton = (TextView) formLayout.findViewById(R.id.button_priceVol);
            buyTab = (TextView) formLayout.findViewById(R.id.textView_buy);
            sellTab = (TextView) formLayout.findViewById(R.id.textView_sell);
            accountIdText = (TextView) accountHeader.findViewById(R.id.textView_accountId);
            accountIdLabel = (TextView) accountHeader.findViewById(R.id.textView_accountName);
            tradingAccountText = (TextView) accountHeader.findViewById(R.id.textView_tradingAccount);
            accountPinEdit = (EditText) accountHeader.findViewById(R.id.editText_accountPin);
            refreshButton = (ImageView) accountHeader.findViewById(R.id.imageView_refresh);

            accountList = (ListView) accountHeader.findViewById(R.id.listView_accountList);
            ImageView addButton = (ImageView) accountHeader.findViewById(R.id.imageView_add);
            ImageView settingButton = (ImageView) accountHeader.findViewById(R.id.imageView_setting);
            ListView stockListView = (ListView) formLayout.findViewById(R.id.listView_stock);

            // dp sizes are converted to pixels once here for the panel animations.
            accountPinHeight = (int) FormatUtil.dpToPx(getActivity(), 120);
            stockCodeHeight = (int) FormatUtil.dpToPx(getActivity(), 180);
            actionWidth = (int) FormatUtil.dpToPx(getActivity(), 40);

            // Bound to confirmationItems, which submitOrder() and showOrderDetail() refill before
            // notifying it.
            confirmationAdapter = new ConfirmationAdapter(getActivity(), confirmationItems, R.color.black);

            TradingAccountAdapter2 accountAdapter = new TradingAccountAdapter2(getActivity(), StockData.accounts);
            accountList.setAdapter(accountAdapter);

            // Starts empty; the stock code watcher below fills it as the user types.
            searchAdapter = new ListItemAdapter(getActivity(), R.layout.adapter_search, R.id.textView_search_code, R.id.textView_search_name, Holding.class);
            stockListView.setAdapter(searchAdapter);

            settingPanel = (LinearLayout) rootView.findViewById(R.id.linearLayout_setting);
            // The setting panel is optional in the layout. Without it no column selector is built
            // and setSettingPanelVisible() does nothing.
            if (settingPanel != null) {
                ArrayList<String> counterListGrading = new ArrayList<String>();
                TextView textView_counter = (TextView) settingPanel.findViewById(R.id.textView_counter);
                settingAdapter = new SelectionAdapter((MainActivity) getActivity(), columnItems, counterListGrading, 5, textView_counter);
                ListView listView_setting = (ListView) settingPanel.findViewById(R.id.listView_setting);
                listView_setting.setAdapter(settingAdapter);
            }

            // Losing focus closes the stock code panel, and that close is where the typed code is
            // checked and accepted.
            stockCodeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View view, boolean isFocus) {
                    if (!isFocus) {
                        setStockCodeInputVisible(false);
                    }

                }
            });

            stockCodeEdit.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                // Filters StockData.stockScores by a case-insensitive substring match on code or
                // name. Empty text matches every item, because every string contains "". Example:
                // typing "ba" searches for "BA" and keeps each holding whose code or name contains
                // it.
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    List<Holding> filtered = new ArrayList<Holding>();
                    String searchText = charSequence.toString().toUpperCase();
                    for (int j = 0; j < StockData.stockScores.size(); j++) {
                        Holding holding = StockData.stockScores.get(j);
                        if (holding.getCode().toUpperCase().contains(searchText) || holding.getName().toUpperCase().contains(searchText)) {
                            filtered.add(holding);
                        }
                    }

                    searchAdapter.setItems(filtered);
                }

                public void afterTextChanged(Editable editable) {
                }
            });

            accountPinEdit.setTypeface(Typeface.MONOSPACE);

            if (addButton != null) addButton.setVisibility(View.VISIBLE);
            if (settingButton != null) settingButton.setVisibility(View.VISIBLE);

            // The form starts closed and in date/time mode; setFormVisible() opens it later.
            formLayout.setVisibility(View.GONE);
            setFormColors(true);


            List<String> itemDates = new ArrayList<>();
            List<String> itemHours = new ArrayList<>();
            List<String> itemMinutes = new ArrayList<>();
            List<String> itemCondition1 = new ArrayList<>();
            List<String> itemCondition2 = new ArrayList<>();
            List<String> itemSymbol1 = new ArrayList<>();
            List<String> itemSymbol2 = new ArrayList<>();

            itemCondition1.add("LAST DONE");
            itemCondition1.add("BEST BID");
            itemCondition1.add("BEST OFFER");

            itemCondition2.add("NONE");
            itemCondition2.add("BEST BID");
            itemCondition2.add("BEST OFFER");

            itemSymbol1.add(">=");
            itemSymbol1.add("<=");

            itemSymbol2.add(">=");
            itemSymbol2.add("<=");

            // Next seven weekdays, skipping Saturday and Sunday
            Calendar start = Calendar.getInstance();
            // i is stepped back on Saturday and Sunday, so the loop runs until seven weekdays are
            // listed. Example: starting on a Saturday, it skips two days and lists Monday to
            // Friday, then Monday and Tuesday. The date pattern must stay the one submitOrder()
            // parses.
            for (int i = 0; i < 7; i++) {
                if (start.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || start.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                    i--;
                else
                    itemDates.add(FormatUtil.formatDate(start.getTime(), "EEEE, dd MMM yyyy"));
                start.add(Calendar.DATE, 1);
            }

            // One 60-step loop fills the minutes "00" to "59" and, for i below 24, the hours "00"
            // to "23". The zero padding matches what submitOrder() later parses.
            for (int i = 0; i < 60; i++) {
                if (i < 24)
                    itemHours.add((i < 10 ? "0" : "") + i);
                itemMinutes.add((i < 10 ? "0" : "") + i);
            }

            TradingAccountAdapter adapterDate = new TradingAccountAdapter(getActivity(), itemDates);
            TradingAccountAdapter adapterHour = new TradingAccountAdapter(getActivity(), itemHours);
            TradingAccountAdapter adapterMinute = new TradingAccountAdapter(getActivity(), itemMinutes);
            TradingAccountAdapter adapterCondition1 = new TradingAccountAdapter(getActivity(), itemCondition1);
            TradingAccountAdapter adapterCondition2 = new TradingAccountAdapter(getActivity(), itemCondition2);
            TradingAccountAdapter adapterSymbol1 = new TradingAccountAdapter(getActivity(), itemSymbol1);
            TradingAccountAdapter adapterSymbol2 = new TradingAccountAdapter(getActivity(), itemSymbol2);


            hourSpinner.setAdapter(adapterHour);
            minuteSpinner.setAdapter(adapterMinute);
            dateSpinner.setAdapter(adapterDate);

            condition1Spinner.setAdapter(adapterCondition1);
            symbol1Spinner.setAdapter(adapterSymbol1);

            condition2Spinner.setAdapter(adapterCondition2);
            symbol2Spinner.setAdapter(adapterSymbol2);

            // A single controller instance handles the clicks, item clicks and text changes wired
            // below. It receives this fragment so it can call the public methods here.
            presenter = new CondOrderController(this);
            accountHeader.findViewById(R.id.imageView_change).setOnClickListener(presenter);
            accountHeader.findViewById(R.id.button_pinOk).setOnClickListener(presenter);
            accountHeader.findViewById(R.id.button_pinCancel).setOnClickListener(presenter);
            formLayout.findViewById(R.id.button_cancel).setOnClickListener(presenter);
            formLayout.findViewById(R.id.button_cancelOrder).setOnClickListener(presenter);
            formLayout.findViewById(R.id.button_executeOrder).setOnClickListener(presenter);
            formLayout.findViewById(R.id.button_clearOrder).setOnClickListener(presenter);
            formLayout.findViewById(R.id.button_disclaimer).setOnClickListener(presenter);
            confirmationLayout.findViewById(R.id.button_conCan).setOnClickListener(presenter);
            confirmationLayout.findViewById(R.id.button_conExe).setOnClickListener(presenter);
            rootView.findViewById(R.id.button_close).setOnClickListener(presenter);
            rootView.findViewById(R.id.button_delete).setOnClickListener(presenter);
            rootView.findViewById(R.id.button_activate).setOnClickListener(presenter);
            rootView.findViewById(R.id.button_deactivate).setOnClickListener(presenter);
            rootView.findViewById(R.id.button_info).setOnClickListener(presenter);
            informationLayout.findViewById(R.id.button_dismiss).setOnClickListener(presenter);
            completeBookLayout.findViewById(R.id.button_close).setOnClickListener(presenter);
            completeBookLayout.setOnClickListener(presenter);
            confirmationLayout.setOnClickListener(presenter);
            informationLayout.setOnClickListener(presenter);
            actionLayout.setOnClickListener(presenter);
            refreshButton.setOnClickListener(presenter);


            if (addButton != null) addButton.setOnClickListener(presenter);
            if (settingButton != null) settingButton.setOnClickListener(presenter);

            tradingAccountText.setOnClickListener(presenter);
            accountIdText.setOnClickListener(presenter);

            dateTimeButton.setOnClickListener(presenter);
            priceVolumeButton.setOnClickListener(presenter);

            stockCodeText.setOnClickListener(presenter);
            buyTab.setOnClickListener(presenter);
            sellTab.setOnClickListener(presenter);

            // Price and volume edits notify the controller on each change.
            volumeLotEdit.addTextChangedListener(presenter);
            priceEdit.addTextChangedListener(presenter);

            accountList.setOnItemClickListener(presenter);
            stockListView.setOnItemClickListener(presenter);

            ((ListView) rootView.findViewById(R.id.listView_conditionalOrder)).setOnItemClickListener(presenter);
            ((ListView) rootView.findViewById(R.id.listView_conditionalOrder)).setOnItemLongClickListener(presenter);

            // When accounts exist, the header text that MainActivity keeps selects the account
            // again, and null means none has been chosen. With no accounts, setFormVisible() and
            // setAccountPinVisible() do nothing, since both check StockData.accounts.
            if (StockData.accounts.size() > 0) {
                String accountNumber = ((MainActivity) getActivity()).getHeaderText(FeedConfig.OrderListType.CONDITIONAL_ORDER);
                if (accountNumber != null) {
                    presenter.selectAccount(accountNumber);
                } else {
                    setAccountLabels("Select Account", "");
                }
            } else {
                setAccountLabels("No Trading Account", "");
            }

            // Loads the saved column names from preferences without writing anything.
            applyColumnSelection(false);
            // The screen starts on the false side: a red form and a red tag, so isSellSelected()
            // returns false.
            setBuySellTabs(false);
            return;
        }
    }

    public void setStockValueText(double value) {
        stockValueText.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, value));
    }

    public void setTotalText(double value) {
        totalText.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, value));
    }

    /**
     * true swaps the refresh icon for the progress bar; false swaps them back.
     */
    public void setLoading(boolean isEnabled) {
        refreshButton.setVisibility(isEnabled ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Passes the selected orders' ids to the presenter, then has the adapter update those orders
     * for the presenter's account, passing saveChanges through.
     */
    public void saveAccountSelection(boolean saveChanges) {
        presenter.updateOrderIds(conditionalOrderAdapter.getSelectedItems());
        conditionalOrderAdapter.updateSelectedOrders(presenter.getSelectedAccount().getAccountNumber(), saveChanges);
    }

    public void setListEnabled(boolean isEnable) {
        accountList.setEnabled(isEnable);
    }

    /**
     * Opening animates the width from 0 to 40dp. Closing turns off selection mode at once and
     * shows the info button again once the column has shrunk.
     */
    public void setActionVisible(boolean show) {
        if (show && actionLayout.getVisibility() == View.GONE) {
            actionLayout.setVisibility(View.VISIBLE);
            MenuHelper.animateWidth(0, actionWidth, actionLayout).start();

        } else if (!show && actionLayout.getVisibility() == View.VISIBLE) {
            conditionalOrderAdapter.setSelectionMode(false);
            ValueAnimator animation = MenuHelper.animateWidth(actionLayout.getWidth(), 0, actionLayout);
            animation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    actionLayout.setVisibility(View.GONE);
                    setInfoButtonVisible(true);
                }
            });
            animation.start();
        }
    }

    /**
     * Opens only from width 0 and closes only from a non-zero width, so repeated calls are
     * ignored. When closing ends, the presenter unsubscribes the order and the stock order book
     * and trade book lists redraw.
     */
    public void setWidePanelVisible(boolean show) {
        updateMaxPanelWidth();
        if (show && completeBookLayout.getWidth() == 0) {
            MenuHelper.animateWidth(0, completeBookWidth, completeBookLayout).start();
        } else if (!show && completeBookLayout.getWidth() != 0) {
            // Closing animates from the stored full width, not the current one, so a panel caught
            // mid-open snaps to full width first.
            ValueAnimator animation = MenuHelper.animateWidth(completeBookWidth, 0, completeBookLayout);
            animation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    presenter.unsubscribeOrder();
                    refreshSearchAdapter();
                    refreshTradeBookAdapter();
                }
            });
            animation.start();
        }
    }

    /**
     * Does nothing unless at least one account exists and the presenter has a selected account.
     */
    public void setFormVisible(boolean show) {
        if (StockData.accounts.size() > 0 && presenter.getSelectedAccount() != null) {
            if (show && formLayout.getVisibility() == View.GONE) {
                if (accountPinLayout.getVisibility() == View.VISIBLE)
                    setAccountPinVisible(false);

                formLayout.setVisibility(View.VISIBLE);
                // The target is formHeight from the layout listener in onCreateView(). Until that has
                // measured the list, it is 0.
                ValueAnimator animation = MenuHelper.animateHeight(0, formHeight, formLayout);
                animation.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }
                });
                animation.start();
            } else if (!show && formLayout.getVisibility() == View.VISIBLE) {
                // Closing starts from the current height, so it still works if the form's height
                // changed after opening.
                ValueAnimator animation = MenuHelper.animateHeight(formLayout.getHeight(), 0, formLayout);

                animation.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        formLayout.setVisibility(View.GONE);
                    }
                });
                animation.start();
            }
        }
    }

    /**
     * Adds a column only when its header view exists in the inflated layout, so a layout without
     * that header never offers the column in settings. All calls in onCreate() pass 0 as
     * descriptionId.
     */
    private void addColumnItem(View view, String description, String columnName, int textViewId, int descriptionId) {
        if (view.findViewById(textViewId) != null) {
            columnItems.add(new OrderProfile(description, columnName, textViewId, descriptionId));
        }
    }

    /**
     * Puts the picked code into the edit field and moves focus to the price field. That takes
     * focus from the code field, which runs the closing check in setStockCodeInputVisible().
     */
    public void setStockCodeFromSearch(String stockCode) {
        stockCodeEdit.setText(stockCode);
        priceEdit.requestFocus();
    }

    /**
     * Used for bulk actions on selected orders. It lists the selected orders and picks the overlay
     * title from the button id; any other id keeps "Confirmation". It does nothing while the
     * overlay is already showing.
     */
    public void showConfirmation(int viewId) {
        if (confirmationLayout.getVisibility() == View.GONE) {
            String title = "Confirmation";
            // Built on first use; later calls refill it from the adapter's current selection.
            if (confirmListAdapter == null) {
                confirmListAdapter = new ConfirmListAdapter(getActivity(), conditionalOrderAdapter.getSelectedItems());
            } else {
                confirmListAdapter.clear();
                confirmListAdapter.addAll(conditionalOrderAdapter.getSelectedItems());
                confirmListAdapter.notifyDataSetChanged();
            }
            switch (viewId) {

                case R.id.button_deactivate:
                    title = "Confirm Deactivation";
                    break;
                case R.id.button_activate:
                    title = "Confirm Activation";
                    break;
                case R.id.button_delete:
                    title = "Confirm Deletion";
                    break;
            }
            ((TextView) confirmationLayout.findViewById(R.id.textView_confirmTitle)).setText(title);
            ((ListView) confirmationLayout.findViewById(R.id.listView_confirmation)).setAdapter(confirmListAdapter);
            confirmationLayout.findViewById(R.id.view_execute).setVisibility(View.VISIBLE);
            confirmationLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the view built in onCreate() and measures the form height after the first layout pass.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Runs after layout, so the list height is known; it becomes
                        // the target height of the form animation

                        formHeight = rootView.findViewById(R.id.listView_conditionalOrder).getHeight();
                        // A height of 0 means layout has not placed the list yet, so the listener
                        // stays for the next pass. Example: a 600px list at density 2 in portrait
                        // gets 25dp = 50px added, giving 650.
                        if (formHeight > 0) {
                            int pref = (int) FormatUtil.dpToPx(getActivity(), FormatUtil
                                    .isLandscape() ? 30f : 25f);
                            formHeight += pref;
                            rootView.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        }

                    }

                });
        return rootView;
    }

    /**
     * Needs the adapter that setStockBook() creates.
     */
    public void updateStockBook(Position2 position2) {
        stockOrderBookAdapter.setMarket(position2);
    }

    /**
     * Alerts through MainActivity, so the fragment must be attached to that activity.
     */
    public void showMessage(String title, String message) {
        ((MainActivity) getActivity()).showAlert(title, message);

    }

    /**
     * Works like setMaxLotsText(), with the cash lots appended in parentheses after the volume.
     */
    public void setMaxLotsWithCash(double volume, double value) {
        maxLotsText.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, volume) + " Lots (Cash " + FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, value) + " Lots)");
    }

    public void setFeeText(double value) {
        feeText.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, value));
    }

    public void setAccountLabels(String accountNumber, String accountName) {
        accountIdText.setText(accountNumber);
        accountIdLabel.setText(accountName);
    }

    /**
     * Both adapters come from setCompleteBook(), which must have run first.
     */
    public void updateQuote(Position2 stockItem) {
        completeOrderBookAdapter.setMarket(stockItem);
        tradeBookAdapter.setFilter(stockItem);
    }

    /**
     * Stores the account and shows it as "number (type)" in the trading account label.
     */
    public void setAccount(Account account2) {
        account = account2;
        tradingAccountText.setText(account.getAccountNumber() + " (" + account.getType() + ")");
    }

    /**
     * Creates a new adapter on every call. It carries the shared column definitions, so the rows
     * follow the header's active columns.
     */
    public void setConditionalOrders(List<OrderCondition> buyBook) {
        conditionalOrderAdapter = new ConditionalOrderAdapter(getActivity(), buyBook, this);
        conditionalOrderAdapter.setColumns(columnItems);
        ((ListView) rootView.findViewById(R.id.listView_conditionalOrder)).setAdapter(conditionalOrderAdapter);
    }

    /**
     * Looks the stock up by the code label in the RG report category. The adapter also receives
     * priceEdit, and is kept as stockOrderBookAdapter so that refreshSearchAdapter() and
     * updateStockBook() can reach it.
     */
    public void setStockBook(List<Trade> buyBook, List<Trade> sellBook) {
        Position2 stock = FormatUtil.findStock(String.valueOf(stockCodeText.getText()), FeedConfig.ReportCategory.RG);
        stockOrderBookAdapter = new OrderBookAdapter(getActivity(), buyBook, sellBook, stock, priceEdit);
        ((ListView) formLayout.findViewById(R.id.linearLayout_orderBook)
                .findViewById(R.id.listView_orderBook)).setAdapter(stockOrderBookAdapter);
    }

    /**
     * The complete-book adapters get no stock and no price field, unlike the form's order book.
     */
    public void setCompleteBook(List<Trade> buyBook, List<Trade> sellBook, List<PriceRecord> tradeBook) {
        completeOrderBookAdapter = new OrderBookAdapter(getActivity(), buyBook, sellBook, null, null);
        tradeBookAdapter = new TradeBookAdapter(getActivity(), tradeBook, null, null, null);
        ((ListView) completeBookLayout.findViewById(R.id.listView_orderBook)).setAdapter(completeOrderBookAdapter);
        ((ListView) completeBookLayout.findViewById(R.id.listView_tradeBook)).setAdapter(tradeBookAdapter);
    }

    /**
     * Shows a read-only detail overlay for the given order or, when null is passed, for the single
     * selected order; with null and zero or several selected, nothing happens. The execute button
     * is hidden. The title uses status parity: even is Buy and odd is Sell, so status 3 gives
     * "Sell " followed by the remark.
     */
    public void showOrderDetail(OrderCondition orderCondition) {
        OrderCondition item = orderCondition;
        if (item == null && conditionalOrderAdapter.getSelectedItems().size() == 1) {
            item = conditionalOrderAdapter.getSelectedItems().get(0);
        }
        if (item != null) {
            confirmationItems.clear();
            confirmationItems.add(new Profile(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NUMBER_ONLY, item.getOrderNumber()), "Order ID"));
            confirmationItems.add(new Profile(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, item.getLastPrice()), "Price"));
            confirmationItems.add(new Profile(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, item.getTriggerPrice()), "Volume (Lot)"));
            confirmationItems.add(new Profile(item.getTradeDesc(), "Status"));
            // A quantity of exactly 1 shows as active; any other value shows No.
            confirmationItems.add(new Profile(item.getQuantity() == 1 ? "Yes" : "No", "Active"));
            confirmationItems.add(new Profile(item.formatTime(FeedConfig.ActionType.CREATE), "Created"));
            confirmationItems.add(new Profile(item.describeCondition(), "Condition"));

            confirmationAdapter.notifyDataSetChanged();
            ((ListView) confirmationLayout.findViewById(R.id.listView_confirmation)).setAdapter(confirmationAdapter);
            ((TextView) confirmationLayout.findViewById(R.id.textView_confirmTitle)).setText((item.getStatus() % 2 == 0 ? "Buy" : "Sell") + " " + item.getRemark());
            confirmationLayout.findViewById(R.id.view_execute).setVisibility(View.GONE);
            confirmationLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * false loads: every column is switched off, then those named in the saved comma list (default
     * "B/S,Price") are switched on, and unknown names are skipped. true saves the names of the
     * active columns, unless none are active, in which case the stored value is left as it was.
     * Both paths then show the active header views with their names, hide the rest, and redraw the
     * order list.
     */
    public void applyColumnSelection(Boolean isSaving) {
        if (!isSaving) {
            String prefColumns = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("CONDORDER.COLS", "B/S,Price");
            String[] columnNames = prefColumns.split(",");
            Map<String, OrderProfile> columnMap = new HashMap<String, OrderProfile>();

            for (OrderProfile column : columnItems) {
                column.setActive(false);
                columnMap.put(column.getName(), column);
            }

            for (String prefName : columnNames) {
                OrderProfile column = columnMap.get(prefName);

                if (column != null)
                    column.setActive(true);
            }
        } else {

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            ArrayList<String> selectedColumns = new ArrayList<String>();
            for (OrderProfile column : columnItems) {
                if (column.isActive()) {
                    selectedColumns.add(column.getName());
                }
            }

            if (!selectedColumns.isEmpty()) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("CONDORDER.COLS", TextUtils.join(",", selectedColumns));
                // commit() writes synchronously, so the value is stored before the header update
                // below.
                editor.commit();
            }

        }
        // The header update runs on the UI thread and ends by redrawing conditionalOrderAdapter,
        // so that adapter has to exist by then.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (OrderProfile column : columnItems) {
                    TextView textView = (TextView) rootView.findViewById(column.getDefaultQuantity());
                    if (textView != null) {
                        if (column.isActive()) {
                            textView.setVisibility(View.VISIBLE);
                            textView.setText(column.getName());
                        } else {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                conditionalOrderAdapter.notifyDataSetChanged();

            }
        });
    }

    /**
     * Fills the quote panel's header and status rows for one stock.
     */
    public void updateStockSummary(Position2 stockItem) {
        boolean isSharia = StockData.shariaCodes.contains(stockItem.getSecurityCode());
        // Strike-through is used only when hasSyariahAccount is on and the stock is not a sharia code.
        if (isSharia || !StockData.hasSyariahAccount) {
            stockCodeLabel.setPaintFlags(stockCodeLabel.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            stockNameLabel.setPaintFlags(stockNameLabel.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            // Setting the flags outright replaces all paint flags with strike-through plus
            // anti-alias, while the other branch masks out only strike-through.
            stockCodeLabel.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            stockNameLabel.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        }
        stockCodeLabel.setText(stockItem.getSecurityCode());
        stockNameLabel.setText(stockItem.getSecurityName());


        prevStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, stockItem.getPrevPrice()));
        double diff = stockItem.getLastPrice() - stockItem.getPrevPrice();
        // A last price of 0 means no trade yet. Open, high, low and last all show the previous
        // price, and the change is forced to 0, so its colours fall to yellow.
        if (stockItem.getLastPrice() == 0.0d) {
            openStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, stockItem.getPrevPrice()));
            highStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, stockItem.getPrevPrice()));
            lowStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, stockItem.getPrevPrice()));
            lastValueLabel.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, stockItem.getPrevPrice()));
            diff = 0.0d;
        } else {
            openStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, stockItem.getOpenPrice()));
            highStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, stockItem.getHighPrice()));
            lowStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, stockItem.getLowPrice()));
            lastValueLabel.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, stockItem.getLastPrice()));
        }
        // Change colours: green above 0, red below 0, yellow at exactly 0. Example: a previous
        // price of 1000 and a last price of 1050 give a diff of 50, shown green with a leading
        // "+".
        if (diff > 0.0d) {
            changeStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
            changePercentStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
            lastValueLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
        } else if (diff < 0.0d) {
            changeStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
            changePercentStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
            lastValueLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
        } else {
            changeStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
            changePercentStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
            lastValueLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
        }


        // High, open and low are each coloured against the previous price, with 0 or an equal
        // value giving yellow. These tests use the real prices even when the text above shows the
        // previous price.
        if (stockItem.getHighPrice() == 0.0d || stockItem.getHighPrice() == stockItem.getPrevPrice()) {
            highStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
        } else if (stockItem.getHighPrice() > stockItem.getPrevPrice()) {
            highStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
        } else {
            highStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
        }


        if (stockItem.getOpenPrice() == 0.0d || stockItem.getOpenPrice() == stockItem.getPrevPrice()) {
            openStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
        } else if (stockItem.getOpenPrice() > stockItem.getPrevPrice()) {
            openStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
        } else {
            openStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
        }


        if (stockItem.getLowPrice() == 0.0d || stockItem.getLowPrice() == stockItem.getPrevPrice()) {
            lowStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
        } else if (stockItem.getLowPrice() > stockItem.getPrevPrice()) {
            lowStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
        } else {
            lowStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
        }


        // A zero change also gets a "+". The percent comes from formatPercent with its "%"
        // removed.
        String plus = (diff >= 0 ? "+" : "");
        changeStatus.setValue(plus + FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, diff));
        changePercentStatus.setValue(plus + FormatUtil.formatPercent(diff, stockItem.getPrevPrice()).replace("%", ""));
        valueStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.SHORTEN_ONE_NUMBER_BEHIND, stockItem.getValue()));
        volumeStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.SHORTEN_ONE_NUMBER_BEHIND, stockItem.getVolume()));
    }
}
