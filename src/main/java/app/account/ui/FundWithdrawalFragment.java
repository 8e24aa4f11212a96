/*
 * Runs a cash withdrawal screen: it picks a trading account, fetches that account's fund and
 * payment data, shows withdrawal notes and up to three dated tabs, and builds a confirmed
 * withdrawal request. onCreateView inflates the layout once and wires FundWithdrawPresenter as the
 * click and spinner listener. The presenter reads form values through the public getters and
 * drives the screen through the show and hide methods. Selecting an account through
 * showTradingAccount calls requestFundData. Its HTTP callback stores the parsed response in
 * fundData and redraws through refreshFundView. buildWithdrawalRequest and getSelectedDate both
 * read fundData and selectedTab.
 */
package app.account.ui;

import com.afollestad.materialdialogs.MaterialDialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.adapter.ConfirmationAdapter;
import app.adapter.TradingAccountAdapter2;
import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.MenuHelper;
import app.common.StockData;
import app.model.Account;
import app.model.Profile;
import idx.payment.PaymentParser;
import app.model.portfolio.BankAccount;
import app.presenter.account.FundWithdrawPresenter;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.activity.MainActivity;
import id.co.belviria.postmaterial.connection.ApiUrls;
import id.co.belviria.postmaterial.connection.RequestCallback;
import id.co.belviria.postmaterial.connection.SimpleHttpTask;
import id.co.belviria.postmaterial.connection.request.FundWithdrawRequest;
import id.co.belviria.postmaterial.connection.request.TransRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FundWithdrawalFragment extends Fragment {
    private View rootView;
    private View confirmationLayout;
    private View calendarLayout;
    private Spinner accountSpinner;
    private EditText pinInput;
    private EditText amountInput;
    private EditText amountWordsInput;
    private DatePicker datePicker;
    private TextView dateText;
    private TextView nameText;
    private TextView emailText;
    private TextView investorAccountText;
    private TextView accountTypeText;
    private TextView accountHolderText;
    private TextView bankNameText;
    private TextView noBankAccountText;
    private FundWithdrawPresenter clickListener;
    private ConfirmationAdapter confirmAdapter;
    private List<Profile> confirmItems;
    private MaterialDialog progressDialog;

    /**
     * Parsed payment response for the current trading account. It is null until a request
     * succeeds, and it is reset to null each time a new account's data is requested.
     */
    private PaymentParser.PaymentResponse fundData = null;
    private static SimpleDateFormat dateInLocale = new SimpleDateFormat( "EEE d MMM" );
    /**
     * Lines of vertical.css, cached after the first successful read. It stays null if the asset is
     * missing or empty, so the read is tried again on the next list build.
     */
    private String[] htmlStyles = null;

    /**
     * One-based index of the highlighted date tab, from 1 to 3. selectTab sets it, and it selects
     * the tax record used for the request date.
     */
    private int selectedTab = 1;

    public FundWithdrawalFragment() {
        confirmItems = new ArrayList<>();
    }

    /**
     * Lines of fund_withdraw.txt, read once by refreshFundView. Unlike htmlStyles, it is cached
     * even when empty, so a failed read is not retried.
     */
    private String[] withdrawNoteLines = null;
    /**
     * Builds a full HTML page listing the fund entries, newest first. It inlines the cached CSS,
     * adds one three-row table per entry that has a parsed transfer date, and returns the page as
     * a single string for a WebView.
     */
    private String buildListHtml()
    {
        if( htmlStyles == null )
        {
            InputStream input = null;
            ArrayList<String> lines = new ArrayList<>();
            try
            {
                // Reads the stylesheet from the app assets line by line. An IOException leaves
                // whatever lines were read so far, and the stream is closed in finally either way.
                input = getActivity().getApplicationContext().getAssets().open("vertical.css");
                BufferedReader r = new BufferedReader(new InputStreamReader(input));

                String line;
                while ((line = r.readLine()) != null) {
                    lines.add(line);
                }
            }
            catch (IOException e)
            {
                // ignore
            }
            finally
            {
                if( input != null )
                {
                    try
                    {
                        input.close();
                    }
                    catch (Exception e)
                    {
                        // ignore close error
                    }
                }
            }

            // Only a non-empty read fills the cache, so a missing stylesheet is retried on the
            // next call instead of being remembered as empty.
            if( lines.size() > 0 )
                htmlStyles = lines.toArray( new String[ lines.size() ] );
        }

        StringBuilder hb = new StringBuilder();

        hb.append( "<html>" );
        hb.append( "<head>" );
        
        if( htmlStyles != null )
        {
            // Lines are appended with no separator, so the whole stylesheet ends up on one line
            // inside the style element.
            hb.append("<style>");
            for( String line : htmlStyles )
                hb.append( line );
            hb.append("</style>");
        }

        // Stops the WebView from turning digit runs such as account numbers into tappable phone
        // links.
        hb.append("<meta name='format-detection' content='telephone=no'>");

        hb.append( "</head>" );

        hb.append( "<body>" );
        hb.append( "<div class='main'>" );

        SimpleDateFormat sdf = new SimpleDateFormat( "E d, MMM yyyy" );

        // Prints whole numbers with grouping and no decimals, using the separators in
        // StockData.symbols. With comma grouping, 1500000.4 prints as 1,500,000.
        DecimalFormat amountFormat = new DecimalFormat("#,##0", StockData.symbols);

        if( fundData != null && fundData.data != null && fundData.data.entries != null )
        {
            // Sorts the shared entries array in place, so later readers see the new order. Dates
            // sort descending and null dates go last. For example, entries dated 3 May, null and 5
            // May become 5 May, 3 May, null.
            Arrays.sort( fundData.data.entries, new Comparator<PaymentParser.PaymentEntry>() {
                @Override
                public int compare(PaymentParser.PaymentEntry entry1, PaymentParser.PaymentEntry entry2 )
                {
                    Date d1 = entry1.parsedTransferDate;
                    Date d2 = entry2.parsedTransferDate;
                    if( d1 == null )
                        return d2 == null ? 0 : 1;
                    if( d2 == null )
                        return -1;
                    return d2.compareTo(d1);
                }
            });

            for( PaymentParser.PaymentEntry e : fundData.data.entries )
            {
                // Entries whose transfer date failed to parse in requestFundData are left out of
                // the list.
                if( e.parsedTransferDate == null )
                    continue;

                hb.append( "<div class='item'>" );

                hb.append("<table class='item'>");

                hb.append("<tr>");
                hb.append("<td class='colwdleft' colspan=2>" + sdf.format( e.parsedTransferDate ) + "</td>");
                // Text fields pass through String.valueOf, so a null prints as the word null, and
                // through htmlEncode, so markup characters in server data show as text.
                hb.append("<td class='colwdright'>" + TextUtils.htmlEncode( String.valueOf( e.bankName ) ) + "</td>");
                hb.append("</tr>");

                hb.append("<tr>");
                hb.append("<td class='colwdleft'>" + TextUtils.htmlEncode( String.valueOf( e.description ) ) + "</td>" );
                hb.append("<td class='colwdright' colspan=2>" + amountFormat.format(e.amount) + "</td>");
                hb.append("</tr>");

                hb.append("<tr>");
                hb.append("<td class='colwdaccno' colspan=3>acc:" + TextUtils.htmlEncode( String.valueOf( e.bankAccount ) ) + "</td>" );
                hb.append("</tr>");

                hb.append("</table>");

                hb.append( "</div>" );

            }
        }

        hb.append( "</div>" );

        hb.append( "</body>" );
        hb.append( "</html>" );

        return hb.toString();

    }


    @Override
    public void onDestroy() {
        // Detaches the presenter created in onCreateView. It can be null if the view was never
        // created.
        if (clickListener != null) {
            clickListener.unregister();
        }
        super.onDestroy();
    }

    public void hideConfirmation() {
        confirmationLayout.setVisibility(View.GONE);
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Reads the amount field as a double. Empty or non-numeric text returns -1, the value
     * buildWithdrawalRequest treats as a missing amount.
     */
    public double getAmount() {
        double d;
        try {
            d = Double.parseDouble(amountInput.getText().toString());
        } catch (NumberFormatException e) {
            d = -1;
        }

        return d;
    }

    public String getAmountInWords() {
        return amountWordsInput.getText().toString();
    }

    /**
     * Animates the calendar panel's height. Opening grows it from 0 to 175dp, converted to pixels.
     * Closing shrinks it from its current height to 0, and the panel is set GONE only when the
     * animation ends so the collapse stays visible.
     */
    public void setCalendarVisible(boolean visible) {
        if (visible) {
            calendarLayout.setVisibility(View.VISIBLE);

            int end = (int) FormatUtil.dpToPx(getActivity(), 175f);
            int start = 0;
            ValueAnimator valueAnimator = MenuHelper.animateHeight(start, end, calendarLayout);

            valueAnimator.start();
        } else {
            int start = calendarLayout.getHeight();
            int end = 0;
            ValueAnimator valueAnimator = MenuHelper.animateHeight(start, end, calendarLayout);

            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    calendarLayout.setVisibility(View.GONE);
                }
            });

            valueAnimator.start();
        }
    }

    public String getPin() {
        return pinInput.getText().toString();
    }

    /**
     * The spinner position is used directly as an index into StockData.accounts. This works
     * because the spinner adapter is built from that same list, which must keep its order. An
     * empty spinner gives null.
     */
    public Account getSelectedAccount() {
        return accountSpinner.getCount() > 0 ?
                StockData.accounts.get( accountSpinner.getSelectedItemPosition() )
                : null;
    }

    public String getSelectedAccountId() {
        return accountSpinner.getCount() > 0 ?
                StockData.accounts.get( accountSpinner.getSelectedItemPosition() ).getAccountNumber()
                : "";
    }

    public String getSelectedAccountName() {
        return accountSpinner.getCount() > 0 ? StockData.accounts.get(accountSpinner.getSelectedItemPosition()).getName() : "";
    }

    public String getSelectedAccountType() {
        return accountSpinner.getCount() > 0 ? StockData.accounts.get(accountSpinner.getSelectedItemPosition()).getType() : "";
    }

    /**
     * Returns the withdrawal date as dd-MM-yyyy. When the date label is visible, the date comes
     * from the picker, or an empty string while the label still shows the select-date placeholder.
     * When the label is hidden, the date comes from the fund record at selectedTab, or an empty
     * string if no records have loaded.
     */
    public String getSelectedDate() {
        if (dateText.getVisibility() == View.VISIBLE) {
            if (!dateText.getText().equals(getString(R.string.select_date))) {
                Calendar calendar = Calendar.getInstance();
                // Copies only year, month and day into a calendar that starts at the current time.
                // The time of day is kept, but the dd-MM-yyyy format drops it.
                calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());

                return FormatUtil.formatDate(calendar.getTime(), "dd-MM-yyyy");
            } else {
                return "";
            }
        }
        else
        {
            if( fundData != null && fundData.data != null && fundData.data.records != null)
            {
                return new SimpleDateFormat("dd-MM-yyyy").format( fundData.data.records[selectedTab].parsedDate );
            }

            return "";
        }
    }

    /**
     * Shows the picker's date in the label, for example Mon, 05 Feb 2024. Once the label changes,
     * getSelectedDate stops treating it as unselected.
     */
    public void updateDateLabel() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());

        dateText.setText(FormatUtil.formatDate(calendar.getTime(), "EEE, dd MMM yyyy"));
    }

    /**
     * Clears every input and restores the placeholder label, so getSelectedDate returns an empty
     * string again when the label is visible. It also resets the picker to today with no change
     * listener.
     */
    public void resetForm() {
        accountSpinner.setSelection(0);
        pinInput.setText("");
        amountInput.setText("");
        amountWordsInput.setText("");
        dateText.setText(R.string.select_date);

        Calendar calendar = Calendar.getInstance();
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), null);
    }

    /**
     * Validates the form and returns a withdrawal request, or null. Checks run in order: PIN,
     * amount, amount in words, investor account, bank account. The first failure shows an alert
     * and returns null. With no selected account, or no tax record for the selected tab, it
     * returns null without an alert. On success it fills the confirmation list and shows the
     * confirmation panel before returning.
     */
    public FundWithdrawRequest buildWithdrawalRequest() {
        FundWithdrawRequest request;
        Account account;

        // Both lookups go through the presenter for the selected account number. They run before
        // validation, so they happen even when the form turns out to be invalid.
        BankAccount investAccount = clickListener.findInvestmentAccount(getSelectedAccountId());
        BankAccount bankAccount = clickListener.findDefaultAccount(getSelectedAccountId());

        // An amount that does not parse becomes -1 and stops here. Other numbers, such as 0 or
        // other negatives, pass this check.
        if (pinInput.getText().length() < 1) {
            showAlert("Error!", "Please Input PIN!");
        } else if (getAmount() == -1) {
            showAlert("Error!", "Please Input Amount!");
        } else if (getAmountInWords().length() < 1) {
            showAlert("Error!", "Please Input Amount In Words!");
        } else if (investAccount == null) {
            showAlert("Error!", "No Investor Account Found!");
        } else if (bankAccount == null) {
            showAlert("Error!", "No Bank Account Found!");
        } else if ((account = getSelectedAccount()) == null) {
            return null;
        } else {
            request = new FundWithdrawRequest(StockData.userId, "");

            request.setAmount(String.valueOf(getAmount()));
            request.setInWord(getAmountInWords());
            request.setRdnBank(investAccount.getBankName());
            request.setRdnAccount(investAccount.getAccountNumber());

            request.setBankAccount(bankAccount.getAccountNumber());

            request.setBrokerAccountId( account.getAccountNumber() );
            request.setBrokerAccType( account.getType() );
            request.setBrokerName( account.getName() );

            final Date today = new Date();
            // The pay date is always today. The request date is set separately below from the
            // selected tab's tax record.
            request.setPayDate(FundWithdrawRequest.dateFormat.format( today ) );

            // The PIN is passed through FormatUtil.md5 before it goes into the request. The raw
            // text is never stored in the request.
            request.setPin(FormatUtil.md5(getPin()));

            SimpleDateFormat sdf;

            // Rebuilds the list backing confirmAdapter. The notifyDataSetChanged call further down
            // makes the ListView show the new rows.
            confirmItems.clear();
            confirmItems.add(new Profile(request.getAccountId(), "Account"));
            confirmItems.add(new Profile(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, request.getAmountValue()), "Amount"));
            confirmItems.add(new Profile(getAmountInWords(), "In Words"));

            PaymentParser.TaxRecord taxRecord = null;
            if( fundData != null && fundData.data != null && fundData.data.records != null )
                taxRecord = fundData.recordSlots[ selectedTab ];

            if( taxRecord != null )
            {
                // The request date and the Request Date confirmation row both come from the same
                // tax record date, in two different formats.
                request.setRequestDate(FundWithdrawRequest.dateFormat.format(taxRecord.parsedDate));
                sdf = new SimpleDateFormat("EEE, dd MMM yyyy");
                confirmItems.add(new Profile(sdf.format(taxRecord.parsedDate), "Request Date"));

                confirmItems.add(new Profile(bankAccount.getBankName(), "Bank Name"));
                confirmItems.add(new Profile(request.getBankAccount(), "Account No"));
                confirmItems.add(new Profile(bankAccount.getAccountName(), "Account Name"));

                confirmAdapter.notifyDataSetChanged();

                confirmationLayout.setVisibility(View.VISIBLE);

                return request;
            }
        }

        return null;
    }

    /**
     * Shows an indeterminate progress dialog that the user cannot cancel. A new dialog is built
     * only when none is showing, so repeated calls do not stack dialogs.
     */
    public void showProgress() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(getActivity());

            dialogBuilder.content("Please Wait...");
            dialogBuilder.cancelable(false);
            dialogBuilder.progress(true, 0);

            progressDialog = dialogBuilder.show();
        }
    }

    /**
     * Posts the withdrawal cash-available request for one trading account. The callback parses the
     * response into fundData, converts each entry's ISO transfer date, and calls refreshFundView.
     */
    private void requestFundData( String tradingAccount )
    {
        TransRequest tr = new TransRequest( StockData.userId, tradingAccount );
        // The JSON body is built from the user id, the trading account and a fixed token string,
        // then passed to the task as its single argument.
        tr.setToken( "notoken" );
        final String[] arg = { tr.toJson() };

        // Clearing fundData first means the getters and buildWithdrawalRequest see no records
        // until the new response arrives.
        fundData = null;

        final SimpleHttpTask task = new SimpleHttpTask(
                new RequestCallback() {
                    @Override
                    public void onResponse(String str, int i) {

                        fundData = PaymentParser.parsePaymentResponse( str );

                        if( fundData != null && fundData.data != null && fundData.data.entries != null )
                        {
                            for( PaymentParser.PaymentEntry e : fundData.data.entries )
                            {
                                Date date;
                                try
                                {
                                    // A date that fails to parse leaves parsedTransferDate null
                                    // for that entry. The loop goes on, and buildListHtml later
                                    // skips the entry.
                                    date = PaymentParser.ISO_DATE_FORMAT.parse( e.transferDate );
                                    e.parsedTransferDate = date;
                                }
                                catch (Exception x)
                                {
                                    // ignore
                                }
                            }
                        }

                        refreshFundView( "retFromWeb" );

                    }

                    @Override
                    public void onError(String str) {
                    }

                    @Override
                    public void onComplete() {

                    }
                },
                arg
        );

        // On the UI thread, the note WebView first shows a loading message. The inner post then
        // starts the HTTP task, which runs after the placeholder has been loaded.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView wv = (WebView) rootView.findViewById( R.id.wvFundWdNote );
                wv.loadData( "Loading fund data ", null, "utf-8" );

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        task.execute( ApiUrls.getWdCashAvailUrl() );
                    }
                });
            }
        });
    }

    /**
     * Fills the note WebView from the fund_withdraw.txt asset and, when records have loaded,
     * labels the date tabs. Each view change is posted to the UI thread because this method is
     * also called from the HTTP callback. The source argument is not read here.
     */
    private void refreshFundView( String source )
    {
        StringBuilder hb = new StringBuilder();

        if( withdrawNoteLines == null )
        {
            InputStream input = null;
            ArrayList<String> lines = new ArrayList<>();
            try
            {
                input = getActivity().getApplicationContext().getAssets().open("fund_withdraw.txt");
                BufferedReader r = new BufferedReader(new InputStreamReader(input));
                String line;
                while ((line = r.readLine()) != null) {
                    lines.add(line);
                }
            }
            catch (IOException e)
            {
                // ignore
            }
            finally
            {
                if( input != null )
                {
                    try
                    {
                        input.close();
                    }
                    catch (Exception e)
                    {
                        // ignore close error
                    }
                }
            }

            // The cache is set even if the read failed, so a missing asset gives an empty note
            // from then on.
            withdrawNoteLines = lines.toArray( new String[ lines.size() ] );
        }

        // the "#CashFund#" marker line is skipped
        for( String line : withdrawNoteLines ) {
            if( !line.equalsIgnoreCase( "#CashFund#" ) )
            {
                // Lines are joined with no separator, so the asset is treated as one HTML
                // fragment.
                hb.append(line);
            }
        }

        final String html = hb.toString();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView wv = (WebView) rootView.findViewById( R.id.wvFundWdNote );
                if( wv != null )
                    wv.loadData( FormatUtil.escapeForLoadData(html), null, "utf-8" );
            }
        });


        if( fundData != null && fundData.data != null && fundData.data.records != null)
        {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int[] ids = new int[]{R.id.textView_T1, R.id.textView_T2, R.id.textView_T3};
                    SimpleDateFormat sdf = new SimpleDateFormat( "E d" );
                    for (PaymentParser.TaxRecord trecord : fundData.data.records) {
                        // Only tax types 1 to 3 map to a tab. For example, taxType 2 sets
                        // textView_T2 to a label like Tue 6. Records with other types are ignored.
                        if( trecord.taxType > 0 && trecord.taxType < 4)
                        {
                            TextView titem = (TextView) rootView.findViewById( ids[trecord.taxType - 1] );
                            titem.setText( sdf.format( trecord.parsedDate ) );
                        }
                    }
                }
            });
        }

    }

    /**
     * Highlights the tab numbered tabIndex, from 1 to 3, and stores it in selectedTab. The other
     * two tabs get the plain colors. A tab view missing from the layout is skipped.
     */
    private void selectTab( int tabIndex )
    {
        int selectBack;
        int selectFore;
        int unselectBack;
        int unselectFore;

        int[] ids = new int[]{R.id.textView_T1, R.id.textView_T2, R.id.textView_T3};

        this.selectedTab = tabIndex;

        // From API 24 on, colors are read with the theme-aware Resources.getColor. Older versions
        // use ContextCompat, which resolves the same color resources.
        if( Build.VERSION.SDK_INT > 23 )
        {
            selectBack = getResources().getColor(R.color.blue_800, null);
            unselectBack = getResources().getColor(R.color.white, null);
            selectFore = getResources().getColor(R.color.white, null);
            unselectFore = getResources().getColor(R.color.black, null);
        }
        else
        {
            selectBack = ContextCompat.getColor( getContext(), R.color.blue_800 );
            unselectBack = ContextCompat.getColor( getContext(), R.color.white );
            selectFore = ContextCompat.getColor( getContext(), R.color.white );
            unselectFore = ContextCompat.getColor( getContext(), R.color.black );
        }
        
        for( int i = 1; i < 4; i++ )
        {
            TextView tval = (TextView) rootView.findViewById( ids[ i - 1 ] );
            if( tval != null )
            {
                if( i == tabIndex )
                {
                    tval.setBackgroundColor( selectBack );
                    tval.setTextColor( selectFore );
                }
                else
                {
                    tval.setBackgroundColor( unselectBack );
                    tval.setTextColor( unselectFore );
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and wired only once. Later calls, such as after a back-stack
        // return, reuse the same rootView and its listeners.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_fund_withdrawal, container, false);

            calendarLayout = rootView.findViewById(R.id.linearLayout_calendar);
            confirmationLayout = rootView.findViewById(R.id.linearLayout_confirmation);
            accountSpinner = (Spinner) rootView.findViewById(R.id.spinner_tradingAccount);
            pinInput = (EditText) rootView.findViewById(R.id.editText_pin);
            amountInput = (EditText) rootView.findViewById(R.id.editText_amount);
            amountWordsInput = (EditText) rootView.findViewById(R.id.editText_amountInWords);
            dateText = (TextView) rootView.findViewById(R.id.textView_date);
            nameText = (TextView) rootView.findViewById(R.id.textView_name);
            emailText = (TextView) rootView.findViewById(R.id.textView_email);
            investorAccountText = (TextView) rootView.findViewById(R.id.textView_investorAccount);
            accountTypeText = (TextView) rootView.findViewById(R.id.textView_accountType);
            accountHolderText = (TextView) rootView.findViewById(R.id.textView_accountHolder);
            bankNameText = (TextView) rootView.findViewById(R.id.textView_bankName);
            noBankAccountText = (TextView) rootView.findViewById(R.id.textView_noBankAccount);
            TextView note1 = (TextView) rootView.findViewById(R.id.textView_note1);
            TextView note2 = (TextView) rootView.findViewById(R.id.textView_note2);

            datePicker = (DatePicker) rootView.findViewById(R.id.datePicker_date);
            Calendar c = Calendar.getInstance();
            // The earliest pickable date is tomorrow. Calendar's default lenient mode rolls over
            // month ends, so adding one day to 31 Jan gives 1 Feb.
            c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) + 1);
            datePicker.setMinDate(c.getTimeInMillis());

            pinInput.setTypeface(Typeface.DEFAULT);

            String id = getResources().getString(R.string.cash_withdrawal_note);
            String en = getResources().getString(R.string.cash_withdrawal_note_en);

            note1.setText(id);
            // The English note is wrapped in an italic tag and rendered through Html.fromHtml. The
            // other note is set as plain text.
            note2.setText(Html.fromHtml( "<i>" + en + "</i>" ));

            TradingAccountAdapter2 accountAdapter = new TradingAccountAdapter2(getActivity(), StockData.accounts);
            accountSpinner.setAdapter(accountAdapter);

            confirmAdapter = new ConfirmationAdapter(getActivity(), confirmItems, R.color.black);
            TextView textView_confirmTitle = (TextView) confirmationLayout.findViewById(R.id.textView_confirmTitle);
            textView_confirmTitle.setText("Fund Withdrawal Confirmation");

            ListView confirmationList = (ListView) confirmationLayout.findViewById(R.id.listView_confirmation);
            confirmationList.setAdapter(confirmAdapter);

            // One presenter receives clicks from the date label, the done button, both
            // confirmation buttons, the confirmation panel itself and the account spinner.
            clickListener = new FundWithdrawPresenter(this);
            dateText.setOnClickListener(clickListener);
            rootView.findViewById(R.id.button_done).setOnClickListener(clickListener);
            confirmationLayout.findViewById(R.id.button_conExe).setOnClickListener(clickListener);
            confirmationLayout.findViewById(R.id.button_conCan).setOnClickListener(clickListener);

            confirmationLayout.setOnClickListener(clickListener);

            accountSpinner.setOnItemSelectedListener(clickListener);

            // With no trading accounts, every input is disabled and the execute and clear buttons
            // get no listener, so no request can be started.
            pinInput.setEnabled(!StockData.accounts.isEmpty());
            amountInput.setEnabled(!StockData.accounts.isEmpty());
            dateText.setEnabled(!StockData.accounts.isEmpty());
            amountWordsInput.setEnabled(!StockData.accounts.isEmpty());

            if (StockData.accounts.isEmpty()) {
                dateText.setText(R.string.space);
                amountWordsInput.setHint(R.string.space);
                noBankAccountText.setText(R.string.space);
            } else {
                rootView.findViewById(R.id.button_execute).setOnClickListener(clickListener);
                rootView.findViewById(R.id.button_clear).setOnClickListener(clickListener);
            }

            // Shows the note text right away. The tab labels stay unchanged until fund data loads.
            refreshFundView( "viewDidLoad" );

            hideConfirmation();

            ImageButton mbtn = (ImageButton) rootView.findViewById( R.id.btn_fund_wd_mail );
            if( mbtn != null )
            {
                // The list panel opens on touch rather than click, so this runs for each touch
                // event the button receives. Returning false lets the button's normal touch
                // handling continue. Each run rebuilds the list HTML from the current fundData.
                mbtn.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        View view = rootView.findViewById( R.id.fundwd_list );
                        view.setVisibility( View.VISIBLE );

                        if( Build.VERSION.SDK_INT > 23 )
                        {
                            view.setAnimation( AnimationUtils.loadAnimation( getContext(), R.anim.slide_open_left) );
                        }

                        WebView wv = (WebView) rootView.findViewById( R.id.fundwd_web_list );
                        wv.loadData( FormatUtil.escapeForLoadData(buildListHtml()), null, "utf-8" );

                        return false;
                    }
                } );
            }

            Button btn = (Button) rootView.findViewById( R.id.fundwd_close );
            if( btn != null )
            {
                // Hides the list panel on touch and plays the closing slide only on API 24 and
                // above. Returning false lets the event pass on to the button.
                btn.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        View view = rootView.findViewById( R.id.fundwd_list );
                        view.setVisibility( View.GONE );

                        if( Build.VERSION.SDK_INT > 23 )
                        {
                            view.setAnimation( AnimationUtils.loadAnimation( getContext(), R.anim.slide_close_left ) );
                        }

                        return false;
                    }
                } );
            }

            int[] ids = new int[]{R.id.textView_T1, R.id.textView_T2, R.id.textView_T3};
            for( int i = 0; i < ids.length; i++ )
            {
                TextView tval = (TextView) rootView.findViewById( ids[i] );
                if( tval != null )
                {
                    // The tab number is copied into a final local so each listener captures its
                    // own value, 1, 2 or 3, rather than the changing loop index.
                    final int tabNumber = ( i + 1 );
                    tval.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            selectTab( tabNumber );
                        }
                    } );
                }
            }

            // Tab 1 starts highlighted, which matches the initial selectedTab value.
            selectTab( 1 );
            
        }

        return rootView;
    }

    /**
     * Fills the bank section. A null account puts the same not-found message in all three fields.
     */
    public void showBankAccount(BankAccount ba) {
        String numberAcc = (ba != null) ? ba.getAccountNumber() : "Bank Account Not Found";
        String nameHolder = (ba != null) ? ba.getAccountName() : "Bank Account Not Found";
        String bankName = (ba != null) ? ba.getBankName() : "Bank Account Not Found";

        noBankAccountText.setText(numberAcc);
        accountHolderText.setText(nameHolder);
        bankNameText.setText(bankName);
    }

    /**
     * @param ta tradingAccount
     */
    public void showTradingAccount(Account ta) {
        // The email label is filled from the account's branch value. The account number then
        // starts a new fund data request, which clears fundData until it returns.
        nameText.setText(ta.getName());
        emailText.setText(ta.getBranch());
        accountTypeText.setText(ta.getType());

        requestFundData( ta.getAccountNumber() );
    }

    /**
     * Show alert dialog box on the UI thread.
     */
    public void showDialog( final String title, final String msg )
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) getActivity()).showAlert(title, msg);
            }
        });
    }

    /**
     * Applies the result of a submitted request on the UI thread. It alerts any server message,
     * replaces the cached entries when the response includes them, then closes the confirmation,
     * clears the form and calls the onDataRefreshed hook.
     */
    public void onFundDataLoaded( final PaymentParser.ApiResponse apiResponse )
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                final String msg = apiResponse.message;
                if( msg != null )
                    showAlert( "Information", msg );

                if( apiResponse.entries != null )
                    fundData.data.entries = apiResponse.entries;
                hideConfirmation();
                resetForm();
                onDataRefreshed();
            }
        });

    }
    /**
     * Runs at the end of onFundDataLoaded and does nothing here. Subclasses can override it to
     * react to refreshed data.
     */
    public void onDataRefreshed()
    {}

    /**
     * Show investor account.
     */
    public void showInvestorAccount(BankAccount ia) {
        // Shows the account number followed by the bank name in parentheses, or a not-found
        // message when the account is null.
        String value = (ia != null) ?
                ia.getAccountNumber() + " (" + ia.getBankName() + ")" : "Investor Account Not Found";

        investorAccountText.setText(value);
    }

    /**
     * Show alert dialog box. This method MUST run in UI
     */
    public void showAlert(final String title, final String msg) {
        ((MainActivity) getActivity()).showAlert(title, msg);
    }
}
