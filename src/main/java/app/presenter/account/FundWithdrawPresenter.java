/*
 * Runs a fund withdrawal form. Picking a trading account shows its investor account and default
 * bank account from the static StockData.bankAccountsByAccount cache. When nothing is cached, it
 * seeds an empty list and asks for the accounts, which then arrive one per broadcast and are
 * merged into that list. There are two submission paths. Execute stores a request that Confirm
 * posts as JSON over HTTP. Retry sends positional strings through ServiceRequests, and its result
 * returns as a SUBMIT_FUND_WITHDRAWAL broadcast that dismisses progress.
 */
package app.presenter.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AdapterView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.StockData;
import app.model.Account;
import app.model.portfolio.BankAccount;
import idx.payment.PaymentParser;
import app.account.ui.FundWithdrawalFragment;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.connection.ApiUrls;
import id.co.belviria.postmaterial.connection.RequestCallback;
import id.co.belviria.postmaterial.connection.ServiceRequests;
import id.co.belviria.postmaterial.connection.SimpleHttpTask;
import id.co.belviria.postmaterial.connection.codec.ApiParser;
import id.co.belviria.postmaterial.connection.request.FundWithdrawRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FundWithdrawPresenter implements View.OnClickListener,
        AdapterView.OnItemSelectedListener {

    private FundWithdrawalFragment view;
    /**
     * Set by the execute button and consumed by the confirm button; null means there is nothing to
     * confirm.
     */
    private FundWithdrawRequest pendingRequest;

    public FundWithdrawPresenter(FundWithdrawalFragment view) {
        this.view = view;

        IntentFilter i = new IntentFilter("id.co.belviria.postmaterial.action_account");
        i.addCategory("id.co.belviria.postmaterial.category_broadcast");
        LocalBroadcastManager.getInstance(this.view.getContext()).registerReceiver(receiver, i);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The HEADER extra selects the event type; other account events on the shared action
            // fall through the switch.
            Object object = intent.getExtras().get(FeedConfig.MessageField.HEADER.toString());
            if (object != null && object instanceof FeedConfig.EventType) {
                String content = null;
                switch ((FeedConfig.EventType) object) {
                    case SUBMIT_FUND_WITHDRAWAL:
                        content = intent.getStringExtra(FeedConfig.MessageField.CONTENT.toString());
                        // Success means the content contains "true". On failure "false" is removed
                        // from the message, so "false Insufficient" is shown as "Fund Withdrawal
                        // Failed! Insufficient".
                        if (content.contains("true")) {
                            view.resetForm();
                            view.showDialog("Result", "Fund Withdrawal Success!");
                        } else {
                            view.showDialog("Result", "Fund Withdrawal Failed!" + content.replace("false", ""));
                        }
                        view.dismissProgress();
                        break;

                    case BANK_ACCOUNT:
                        String[] temp = intent.getStringArrayExtra(FeedConfig.MessageField.CONTENT.toString());
                        // Each bank account broadcast carries two strings: the trading account id
                        // in position 0 and one account entry, an "ERR:" message or the "!@#" end
                        // marker in position 1.
                        if (temp != null && temp.length == 2) {
                            if (temp[1].contains("ERR:")) {
                                view.showDialog("Bank Account", "Unable to Retrieve Bank Account!\n" + temp[1].replace("ERR:", ""));

                            } else if (temp[1].equals("!@#")) {
                                // "!@#" marks the end of the bank account list
                                FormatUtil.placeholder("Bank Account", "EOF");

                            } else {
                                BankAccount a = ApiParser.parseBroker(temp[1]);
                                if (a != null) {
                                    // Entries are kept only if the account id already has a list.
                                    // onItemSelected seeds an empty list before requesting, and
                                    // broadcasts for ids never seeded are dropped.
                                    if (StockData.bankAccountsByAccount.containsKey(temp[0])) {
                                        List<BankAccount> series = StockData.bankAccountsByAccount.get(temp[0]);
                                        boolean isInList = false;
                                        for (BankAccount account : series) {
                                            // Duplicates are matched by account number and not
                                            // added again, but a duplicate is still shown below.
                                            if (account.getAccountNumber().equals(a.getAccountNumber())) { isInList = true; break; }}

                                        if (!isInList) { series.add(a); }

                                        // Type "I" is shown as the investor account. Any other
                                        // entry is shown as the bank account only when its default
                                        // flag is 1.
                                        if (a.getAccountType().equals("I")) {
                                            view.showInvestorAccount(a);
                                        } else {
                                            if (a.getDefaultFlag() == 1) { view.showBankAccount(a); }} }}}}
                        break;
                }
            }
        }
    };

    public void unregister() {
        LocalBroadcastManager.getInstance(view.getContext()).unregisterReceiver(receiver);
    }

    /**
     * Returns the first cached entry of type "I" for the trading account id, or null when the id
     * is uncached or has no such entry.
     */
    public BankAccount findInvestmentAccount(String id) {
        if (StockData.bankAccountsByAccount.containsKey(id)) {
            List<BankAccount> series = StockData.bankAccountsByAccount.get(id);
            if (!series.isEmpty()) {
                for (BankAccount account : series) {
                    if (account.getAccountType().equals("I")) {
                        return account; }}}
        }
        return null;
    }

    /**
     * Returns the first cached entry with default flag 1, or null when none exists; the rule
     * matches the one used when broadcasts arrive.
     */
    public BankAccount findDefaultAccount(String id) {
        if (StockData.bankAccountsByAccount.containsKey(id)) {
            List<BankAccount> series = StockData.bankAccountsByAccount.get(id);
            if (!series.isEmpty()) {
                for (BankAccount account : series) {
                    if (account.getDefaultFlag() == 1) {
                        return account; }}}
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_clear:
                // onDataRefreshed runs after the reset so the view redraws from the cleared form.
                this.view.resetForm();
                this.view.onDataRefreshed();
                break;

            case R.id.textView_date:
                this.view.setCalendarVisible(true);
                break;

            case R.id.button_done:
                this.view.setCalendarVisible(false);
                this.view.updateDateLabel();
                break;

            case R.id.button_execute:
                // Only builds and stores the request; nothing is sent until the confirm button is
                // pressed.
                this.pendingRequest = this.view.buildWithdrawalRequest();
                break;

            case R.id.button_conCan:
                this.view.hideConfirmation(); break;

            case R.id.button_conExe:
                if (pendingRequest != null) {
                    String[] doc = new String[] {
                            pendingRequest.toJson() };
                    // The pending request is cleared before the HTTP call, so a second tap on
                    // confirm shows "Record not found" instead of submitting again.
                    pendingRequest = null;

                    new SimpleHttpTask(new RequestCallback() {
                        @Override
                        public void onResponse(String response, int returnCode) {
                            PaymentParser.ApiResponse apiResponse = new Gson().fromJson(
                                    response, PaymentParser.ApiResponse.class);
                            // A negative status is an error, shown with the server message or a
                            // fallback text. Any other status counts as success.
                            if (apiResponse.status < 0) {
                                if (apiResponse.message != null) {
                                    view.showDialog("Error", apiResponse.message);

                                } else {
                                    view.showDialog("Error", "Wd Failed");
                                }

                            } else {
                                if (apiResponse.entries != null) {
                                    for (PaymentParser.PaymentEntry e : apiResponse.entries) {
                                        try {
                                            // Each entry's transferDate string is parsed into
                                            // parsedTransferDate; entries that fail to parse keep
                                            // whatever value they had before.
                                            e.parsedTransferDate = PaymentParser.ISO_DATE_FORMAT.parse(e.transferDate);
                                        } catch (Exception ex) {
                                            //ignore
                                        }
                                    }
                                }
                                // The login session counter is bumped only on success, before the
                                // view receives the parsed response.
                                StockData.loginSession.increment();
                                view.onFundDataLoaded(apiResponse);
                            }
                        }

                        @Override
                        public void onComplete() {

                        }

                        @Override
                        public void onError(String trace) {

                        }
                    }, doc).execute(ApiUrls.getCashWithdrawUrl()); }
                else {
                    view.showDialog("Alert", "Record not found");
                }
                break;

            case R.id.button_conTry:
                // The receiver of this array reads it by position: account id, PIN, date, amount
                // as a plain number, amount in words, investor account number, bank name, default
                // account number, a reference, investor account name, account type, account name.
                // Reordering it changes what is sent. The reference is the account id, "-" and the
                // current time in the pattern yyyyMMddkkmmss.
                String[] data = new String[] {
                        this.view.getSelectedAccountId(), this.view.getPin(), this.view.getSelectedDate(),
                        FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NUMBER_ONLY, this.view.getAmount()), this.view.getAmountInWords(),

                        findInvestmentAccount(this.view.getSelectedAccountId()).getAccountNumber(),
                        findInvestmentAccount(this.view.getSelectedAccountId()).getBankName(),
                        findDefaultAccount(this.view.getSelectedAccountId()).getAccountNumber(),

                        this.view.getSelectedAccountId() + "-" + FormatUtil.formatDate(Calendar.getInstance().getTime(), "yyyyMMddkkmmss"),
                        findInvestmentAccount(this.view.getSelectedAccountId()).getAccountName(),
                        this.view.getSelectedAccountType(), this.view.getSelectedAccountName()
                };
                ServiceRequests.submitFundWithdrawal(this.view.getContext(), data);
                this.view.showProgress();
                // Progress stays visible until the SUBMIT_FUND_WITHDRAWAL broadcast arrives and
                // the receiver dismisses it.
                this.view.hideConfirmation();
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.spinner_tradingAccount:
                // The spinner position indexes StockData.accounts directly, so the spinner must
                // list accounts in that order.
                Account account = StockData.accounts.get(position);
                this.view.showTradingAccount(account);
                // Both account displays are cleared first, so values from the previously selected
                // account never stay on screen.
                this.view.showInvestorAccount(null);
                this.view.showBankAccount(null);

                // A cached but empty list takes the else branch, which replaces it and requests
                // the accounts again.
                if (StockData.bankAccountsByAccount.containsKey(account.getAccountNumber()) &&
                        StockData.bankAccountsByAccount.get(account.getAccountNumber()).size() != 0) {
                    this.view.showInvestorAccount(findInvestmentAccount(account.getAccountNumber()));
                    this.view.showBankAccount(findDefaultAccount(account.getAccountNumber()));

                } else {
                    // The empty list is put in before the request, so the BANK_ACCOUNT branch of
                    // the receiver finds the key and stores incoming entries under this account.
                    StockData.bankAccountsByAccount.put(account.getAccountNumber(), new ArrayList<BankAccount>());
                    ServiceRequests.requestBankAccount(this.view.getContext(), account.getAccountNumber());
                }
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
