/*
 * Robolectric tests that drive the app through Host: each test launches it, logs in, opens a
 * side-menu category and its tabs, then checks views, alerts and started intents. Expected values
 * are read from the shared JSON in DATA, not written into the tests, so the tests follow that data
 * when it changes. Data loads are asynchronous, so most checks poll with host.await for up to
 * 10000 ms instead of asserting at once. The helpers at the end find accounts, open tabs, fill the
 * withdrawal form and parse asset text and shown dates.
 */
package id.co.belviria.postmaterial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static id.co.belviria.postmaterial.Host.rows;
import static id.co.belviria.postmaterial.Host.text;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import app.common.FeedConfig;

/** Fund withdrawal, customer care, about, tell a friend and corporate actions, from the launcher on. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Loaded once for the class; the accounts, contact and corpActions arrays below supply every
     * expected value.
     */
    private static final JsonObject DATA = Host.data();

    // ------------------------------------------------------------------ fund withdrawal

    @Test
    public void fundWithdrawalShowsBanksThenRequestsAndListsIt() {
        Host host = Host.launch().loginToMain("DEMO", "demo123");
        // The withdrawal form is the first tab of the Account category.
        View form = openTab(host, "Account", 0).getView();
        // For PM001R the banks array has the RDN account first and the default bank second.
        JsonArray regular = account("PM001R").getAsJsonArray("banks");
        JsonObject rdn = regular.get(0).getAsJsonObject(), bank = regular.get(1).getAsJsonObject(); // the RDN ("I") and the default bank
        // Polls until the bank-account text shows the default bank's account number, which signals
        // that the account's banks are loaded.
        assertTrue("bank accounts", host.await(() -> text(form, R.id.textView_noBankAccount).equals(bank.get("account").getAsString()), 10000));
        // The investor account is shown as "account (bankName)" of the RDN entry.
        assertEquals(rdn.get("account").getAsString() + " (" + rdn.get("bankName").getAsString() + ")", text(form, R.id.textView_investorAccount));
        assertEquals(bank.get("bankName").getAsString(), text(form, R.id.textView_bankName));
        assertEquals(bank.get("underName").getAsString(), text(form, R.id.textView_accountHolder));

        ((Spinner) form.findViewById(R.id.spinner_tradingAccount)).setSelection(1, false); // PM001M: one RDN account, also its default
        JsonObject account = account("PM001M"), margin = account.getAsJsonArray("banks").get(0).getAsJsonObject();
        // Only the prefix is checked: the RDN account number followed by its bank name in
        // brackets.
        assertTrue("RDN of PM001M", host.await(() -> text(form, R.id.textView_investorAccount).startsWith(margin.get("account").getAsString()), 10000));
        assertEquals(account.get("email").getAsString(), text(form, R.id.textView_email));
        // The fund data must be in before the withdrawal dates and the form can be checked.
        awaitFundData(host, form);
        // The "T+1" label is replaced once the dates arrive.
        assertFalse(text(form, R.id.textView_T1).equals("T+1")); // the withdrawal dates

        // PIN, amount 125000 and the amount in words; all three are needed, as the next test
        // shows.
        fill(form, "123456", "125000", "seratus dua puluh lima ribu");
        form.findViewById(R.id.button_execute).performClick();
        host.step();
        // Execute only opens the confirmation panel; the request is sent by the confirm button.
        assertEquals(View.VISIBLE, form.findViewById(R.id.linearLayout_confirmation).getVisibility());
        assertTrue(rows(form.findViewById(R.id.listView_confirmation)).toString().contains("PM001M"));
        form.findViewById(R.id.button_conExe).performClick();
        String message = host.awaitAlert("Information");
        // The reference is the account id, a dash and 14 digits.
        assertTrue(message, message.matches("Withdrawal PM001M-\\d{14} requested"));
        // A successful request clears the amount field.
        assertEquals("", text(form, R.id.editText_amount));

        Spinner accounts = form.findViewById(R.id.spinner_tradingAccount);
        assertEquals(0, accounts.getSelectedItemPosition()); // the form is reset to the first account
        awaitFundData(host, form);
        accounts.setSelection(1, false); // and the user picks PM001M again to see its history
        awaitFundData(host, form);
        View mail = form.findViewById(R.id.btn_fund_wd_mail);
        WebView list = form.findViewById(R.id.fundwd_web_list);
        // "Withdrawal " takes 11 characters and "PM001M-" plus 14 digits takes 21, so 11 to 32
        // cuts out exactly the reference, e.g. "PM001M-" followed by its digits.
        String refId = message.substring(11, 32);
        assertTrue("history", host.await(() -> {
            // A touch-down on the mail button is sent on every poll, so the history is asked for
            // again until the loaded HTML holds the new reference.
            mail.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
            return shadowOf(list).getLastLoadData() != null && shadowOf(list).getLastLoadData().data.contains(refId);
        }, 10000));
        String history = shadowOf(list).getLastLoadData().data;
        // The amount appears grouped, as ">125,000<", next to the RDN account of PM001M.
        assertTrue(history, history.contains(">125,000<") && history.contains("acc:" + margin.get("account").getAsString()));
        assertEquals(View.VISIBLE, form.findViewById(R.id.fundwd_list).getVisibility());
    }

    @Test
    public void fundWithdrawalFormChecksAndCashLimit() {
        Host host = Host.launch().loginToMain("DEMO", "demo123");
        View form = openTab(host, "Account", 0).getView();
        // Waits until the bank text is no longer the "Bank Account Not…" message.
        assertTrue(host.await(() -> !text(form, R.id.textView_noBankAccount).startsWith("Bank Account Not"), 10000));
        awaitFundData(host, form);
        // Each case leaves one of PIN, amount and amount in words empty and gives the alert it
        // must raise.
        String[][] cases = {{"", "1000", "seribu", "Please Input PIN!"}, {"123456", "", "seribu", "Please Input Amount!"},
                {"123456", "1000", "", "Please Input Amount In Words!"}};
        for (String[] c : cases) {
            fill(form, c[0], c[1], c[2]);
            form.findViewById(R.id.button_execute).performClick();
            assertEquals(c[3], host.awaitAlert("Error!"));
            // A failed check must keep the confirmation panel hidden.
            assertEquals(View.GONE, form.findViewById(R.id.linearLayout_confirmation).getVisibility());
        }
        // This amount passes the form checks but is far above any cash, so the error only comes
        // after confirming.
        fill(form, "123456", "999999999999", "terlalu banyak");
        form.findViewById(R.id.button_execute).performClick();
        form.findViewById(R.id.button_conExe).performClick();
        // This alert is titled "Error", while the form checks use "Error!".
        assertTrue(host.awaitAlert("Error").startsWith("Amount exceeds the cash available: "));
    }

    @Test
    public void fundWithdrawalConfirmedTwiceIsRequestedOnce() {
        Host host = Host.launch().loginToMain("DEMO", "demo123");
        View form = openTab(host, "Account", 0).getView();
        assertTrue(host.await(() -> !text(form, R.id.textView_noBankAccount).startsWith("Bank Account Not"), 10000));
        awaitFundData(host, form);
        // Host.field reads the withdrawals list kept for PM001R, so requests are counted directly
        // rather than through the screen.
        List<?> requested = (List<?>) Host.field(Host.account("PM001R"), "withdrawals");
        int before = requested.size();
        fill(form, "123456", "1000", "seribu");
        form.findViewById(R.id.button_execute).performClick();
        form.findViewById(R.id.button_conExe).performClick();
        // A second tap on confirm before the first request ends must not send another request.
        form.findViewById(R.id.button_conExe).performClick();
        assertTrue("requested", host.await(() -> requested.size() > before, 10000));
        // Runs one more second so that a late duplicate request would show up in the count.
        host.run(1000);
        assertEquals(before + 1, requested.size());
    }

    // ------------------------------------------------------------------ customer care

    @Test
    public void customerCareShowsContactsAndStartsCallAndEmail() {
        Host host = Host.launch().loginToMain("DEMO", "demo123");
        // Telephony is turned on, so the call button takes the intent path rather than the alert
        // path tested below.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        JsonArray contacts = DATA.getAsJsonArray("contact");
        JsonObject head = contacts.get(0).getAsJsonObject(), branch = contacts.get(1).getAsJsonObject();
        // The headquarters area code and its first number make up the number that is dialled.
        String area = head.get("area").getAsString(), firstNumber = head.getAsJsonArray("number").get(0).getAsString();

        View call = openTab(host, "Customer Care", 0).getView();
        List<String> numbers = new ArrayList<>();
        head.getAsJsonArray("number").forEach(n -> numbers.add(area + " " + n.getAsString()));
        // All headquarters numbers are shown, each prefixed by the area code, joined with ", ".
        assertEquals(String.join(", ", numbers), text(call, R.id.textView_headquarter));
        // Each branch row reads "name | area number" and shows only the branch's first number.
        assertEquals(List.of(branch.get("name").getAsString() + " | " + branch.get("area").getAsString() + " " + branch.getAsJsonArray("number").get(0).getAsString()),
                rows(call.findViewById(R.id.listView_contact)));
        // Without the runtime call permission the dialer opens with the number; with it the call starts.
        call.findViewById(R.id.imageView_action).performClick();
        Intent dial = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The tel URI puts a "+" before the area code and a space before the number.
        assertEquals("tel:+" + area + " " + firstNumber, dial.getData().toString());
        shadowOf(host.app).grantPermissions(android.Manifest.permission.CALL_PHONE);
        call.findViewById(R.id.imageView_action).performClick();
        dial = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:+" + area + " " + firstNumber, dial.getData().toString());

        // The second tab lists the email addresses in the same layout.
        View email = host.tab(1).getView();
        assertEquals(head.get("email").getAsString(), text(email, R.id.textView_headquarter));
        assertEquals(List.of(branch.get("name").getAsString() + " | " + branch.get("email").getAsString()), rows(email.findViewById(R.id.listView_contact)));
        email.findViewById(R.id.imageView_action).performClick();
        // The started activity carries the send intent in its EXTRA_INTENT extra, as a chooser
        // does, so the send intent is read from there.
        Intent send = shadowOf(host.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(List.of(head.get("email").getAsString()), List.of(send.getStringArrayExtra(Intent.EXTRA_EMAIL)));

        View address = host.tab(2).getView();
        // The third tab shows addresses and has no action button.
        assertEquals(head.get("address").getAsString(), text(address, R.id.textView_headquarter));
        assertEquals(List.of(branch.get("name").getAsString() + " | " + branch.get("address").getAsString()), rows(address.findViewById(R.id.listView_contact)));
        assertEquals(View.GONE, address.findViewById(R.id.imageView_action).getVisibility());
    }

    @Test
    public void callWithoutTelephonyShowsAnAlertInstead() {
        Host host = Host.launch().loginToMain("DEMO", "demo123");
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        openTab(host, "Customer Care", 0).getView().findViewById(R.id.imageView_action).performClick();
        // Without telephony an alert is shown instead of an intent.
        assertEquals("Device cannot make phone call!", host.awaitAlert("Error!"));
        Intent started = shadowOf(host.app).getNextStartedActivity();
        // Some other activity may have been started, so only a call intent is ruled out.
        assertTrue(started == null || !Intent.ACTION_CALL.equals(started.getAction()));
    }

    // ------------------------------------------------------------------ about, tell a friend

    @Test
    public void aboutShowsProfileDisclaimerAndShariaForShariaUser() throws IOException {
        // The sharia user gets a third About tab.
        Host host = Host.launch().loginToMain("SYARIAH", "syariah123");
        // about.txt holds the texts of each tab between tags such as PROFILE, DISCLAIMER, SHARIA
        // and numbered bullets.
        String about = asset(host, "about.txt");
        assertEquals(3, tabCount(openTab(host, "About", 0)));
        assertEquals(between(about, "PROFILE"), text(host.tab(0).getView(), R.id.textView_info).trim());
        assertEquals(between(about, "DISCLAIMER"), text(host.tab(1).getView(), R.id.textView_info).trim());
        View sharia = host.tab(2).getView();
        assertEquals(between(about, "SHARIA"), text(sharia, R.id.textView_content1).trim());
        // Bullets are tagged by their number, e.g. "<1>…</1>" for textView_bullet1.
        assertEquals(between(about, "1"), text(sharia, R.id.textView_bullet1));
        assertEquals(between(about, "3"), text(sharia, R.id.textView_bullet3));
    }

    @Test
    public void aboutHasNoShariaTabForRegularUser() {
        Host host = Host.launch().loginToMain("DEMO", "demo123");
        assertEquals(2, tabCount(openTab(host, "About", 0)));
    }

    @Test
    public void tellFriendSharesTheAppTextAndKeepsTheScreen() {
        Host host = Host.launch().loginToMain("DEMO", "demo123");
        // The header is saved so the test can check that sharing leaves the current screen in
        // place.
        String header = text(host.main.getWindow().getDecorView(), R.id.textView_header);
        host.openMenu("Tell Friend");
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The share text starts with a Play Store line followed by the package id.
        assertTrue(text, text.startsWith("Check our Application\nAndroid Play Store http://play.google.com/store/apps/details?id="));
        assertTrue(text, text.contains("\nApple App Store itms://itunes.apple.com/"));
        assertEquals(header, text(host.main.getWindow().getDecorView(), R.id.textView_header));
    }

    // ------------------------------------------------------------------ corporate actions

    @Test
    public void corporateActionTablesShowTheStandInsActions() {
        Host host = Host.launch();
        // Saved before login, this gives the dividend table two field labels; the test relies on
        // this for field1, field2 and the hidden field3 checked below.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString(FeedConfig.ScreenField.DIVIDEND.toString(), "Per Share:Ex. Date:").commit();
        host.loginToMain("DEMO", "demo123");
        openTab(host, "Corp. Action", 0);
        String[] types = {"dividend", "warrant", "right", "split"};
        // Tab i of the Corp. Action category holds the actions of types[i], in this order.
        for (int i = 0; i < types.length; i++) {
            List<String> expected = new ArrayList<>();
            // Expected codes are the corpActions of this type, in data order.
            for (JsonElement e : DATA.getAsJsonArray("corpActions"))
                if (e.getAsJsonObject().get("type").getAsString().equals(types[i])) expected.add(e.getAsJsonObject().get("code").getAsString());
            ListView table = host.tab(i).getView().findViewById(R.id.listView_coract);
            // Polls until the table has as many rows as the data has actions of this type.
            assertTrue(types[i], host.await(() -> table.getAdapter().getCount() == expected.size(), 10000));
            List<String> codes = new ArrayList<>();
            // Each row is built fresh through the adapter, with no recycled view, and its stock
            // code is read.
            for (int r = 0; r < expected.size(); r++) codes.add(text(table.getAdapter().getView(r, null, table), R.id.textView_stockCode));
            assertEquals(types[i], expected, codes);
        }
        ListView dividends = host.tab(0).getView().findViewById(R.id.listView_coract);
        JsonObject first = DATA.getAsJsonArray("corpActions").get(0).getAsJsonObject();
        View row = dividends.getAdapter().getView(0, null, dividends);
        // The per-share value is shown grouped with US symbols, e.g. 1250 becomes "1,250".
        assertEquals(new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.US)).format(first.get("pershare").getAsLong()), text(row, R.id.textView_field1));
        // The shown ex-date is turned back into yyyy-MM-dd so it can be compared with the data.
        assertEquals(first.get("exdate").getAsString(), reformat(text(row, R.id.textView_field2)));
        // Only two labels were set, so the third field is hidden.
        assertEquals(View.GONE, row.findViewById(R.id.textView_field3).getVisibility());
    }

    // ------------------------------------------------------------------ helpers

    private static JsonObject account(String id) {
        // A linear search; an unknown id is a test error and throws with that id.
        for (JsonElement e : DATA.getAsJsonArray("accounts")) if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        throw new IllegalArgumentException(id);
    }

    /** Opens the category from the side menu and taps its tab; returns that tab's fragment. */
    private static Fragment openTab(Host host, String category, int index) {
        host.openMenu(category);
        return host.tab(index);
    }

    private static int tabCount(Fragment any) {
        // Any fragment will do: the tab count is read from the pager of its activity.
        return ((ViewPager) any.requireActivity().findViewById(R.id.pager)).getAdapter().getCount();
    }

    /** Waits until the fund data of the account picked last is in (the note replaces its "Loading" text). */
    private static void awaitFundData(Host host, View form) {
        // Runs 300 ms first so that a load started by the last pick can replace the earlier note
        // with "Loading" and an old note is not taken as the new one.
        host.run(300);
        WebView note = form.findViewById(R.id.wvFundWdNote);
        // Done once the note has loaded content that does not start with "Loading".
        assertTrue("fund data", host.await(() -> shadowOf(note).getLastLoadData() != null && !shadowOf(note).getLastLoadData().data.startsWith("Loading"), 10000));
    }

    /**
     * Sets all three fields each time; an empty string clears the field, which the form checks
     * rely on.
     */
    private static void fill(View form, String pin, String amount, String words) {
        ((EditText) form.findViewById(R.id.editText_pin)).setText(pin);
        ((EditText) form.findViewById(R.id.editText_amount)).setText(amount);
        ((EditText) form.findViewById(R.id.editText_amountInWords)).setText(words);
    }

    private static String asset(Host host, String name) throws IOException {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(host.app.getAssets().open(name), StandardCharsets.UTF_8))) {
            // Lines are joined with "\n", so a final line break in the file is dropped.
            return r.lines().collect(Collectors.joining("\n"));
        }
    }

    private static String between(String text, String tag) {
        // Skips the opening tag, whose length is the tag plus 2 for "<" and ">", e.g. 3 for "<1>",
        // and stops at the closing tag; only the first pair of each tag is used.
        return text.substring(text.indexOf("<" + tag + ">") + tag.length() + 2, text.indexOf("</" + tag + ">")).trim();
    }

    private static String reformat(String shown) {
        try {
            // The row shows dates as "dd MMM yyyy", parsed in the default locale; they are written
            // back as yyyy-MM-dd in US form.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new SimpleDateFormat("dd MMM yyyy").parse(shown));
        } catch (java.text.ParseException e) {
            // A date in any other form fails the test with the text that was shown.
            throw new AssertionError(shown);
        }
    }
}
