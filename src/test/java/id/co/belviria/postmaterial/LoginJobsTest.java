package id.co.belviria.postmaterial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static id.co.belviria.postmaterial.Host.click;
import static id.co.belviria.postmaterial.Host.dialog;
import static id.co.belviria.postmaterial.Host.shortTwo;
import static id.co.belviria.postmaterial.Host.status;
import static id.co.belviria.postmaterial.Host.text;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;


import com.afollestad.materialdialogs.DialogAction;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.account.ui.ChangePasswordFragment;
import app.common.FormatUtil;
import app.common.StockData;
import app.model.Account;
import app.model.LabeledCounter;
import app.order.conditional.TradeFragment;

/** Login, session and account security (issue 13), each run from the launcher activity against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * Read once when the class loads. password, pin and accountsOf all search this object and
     * throw or return empty when an id is missing.
     */
    private static final JsonObject DATA = Host.data();

    // ------------------------------------------------------------------ jobs

    /** Development server, user and password, remember level 2: Main opens on Market with the accounts and both feed lists; the next start has both. */
    @Test
    public void loginOpensMainOnMarket() {
        // launch ends the app run left by any earlier test, so this starts like a fresh process.
        Host host = Host.launch();
        ((SeekBar) host.login.findViewById(R.id.seekBar_remember)).setProgress(2);
        host.loginToMain("demo", password("DEMO"));

        List<String> accounts = new ArrayList<>();
        // Built as "number Type" so it compares directly with accountsOf, which uses the same
        // format and order.
        for (Account a : StockData.accounts) accounts.add(a.getAccountNumber() + " " + a.getType());
        assertEquals(accountsOf("DEMO"), accounts);
        assertEquals(DATA.getAsJsonArray("stocks").size(), StockData.stockCodes.size());
        assertEquals(DATA.getAsJsonArray("brokers").size(), StockData.brokers.size());
        assertEquals("Market", text(host.main, R.id.textView_header));
        assertEquals("RUNNING", text(host.main, R.id.textView_subHeader));

        // A second launch closes the first host, then reads what the first run left behind for the
        // login fields and the remember label.
        Host next = Host.launch();
        assertEquals("demo", text(next.login, R.id.editText_username));
        assertEquals(password("DEMO"), text(next.login, R.id.editText_password));
        assertEquals("User and Password", text(next.login, R.id.textView_remember));
    }

    /** Remember levels 1 and 0 store the user only, and nothing, for the next start. */
    @Test
    public void rememberLevelStoresUserOnlyOrNothing() {
        // The row is picked by 1 - level: level 1 uses row 0 (user only) and level 0 uses row 1
        // (nothing).
        String[][] expected = {{"SYARIAH", "", "User Only"}, {"", "", "None"}};
        for (int level = 1; level >= 0; level--) {
            Host host = Host.launch();
            host.login.setCredentials("SYARIAH", "secret1");
            ((SeekBar) host.login.findViewById(R.id.seekBar_remember)).setProgress(level);
            // Back asks for confirmation, and POSITIVE ends the login activity. The await lets it
            // be destroyed before the next launch reads the remembered values.
            host.login.onBackPressed();
            click(DialogAction.POSITIVE);
            assertTrue(host.await(() -> host.login.isDestroyed(), 5000));
            Host next = Host.launch();
            String[] e = expected[1 - level];
            assertEquals(e[0], text(next.login, R.id.editText_username));
            assertEquals(e[1], text(next.login, R.id.editText_password));
            assertEquals(e[2], text(next.login, R.id.textView_remember));
        }
    }

    /** A wrong password shows the stand-in's refusal, empty fields the code's prompts; the login screen stays. */
    @Test
    public void wrongPasswordOrEmptyFieldStaysOnLogin() {
        Host host = Host.launch();
        host.enterLogin("", "x");
        // Checked right after the tap with no host run, so this prompt is shown without any server
        // round trip.
        assertEquals("Error|Please Input Username!", dialog());
        // Dismissed so that dialog(), which reports the newest showing dialog, sees the next
        // prompt and not this one.
        ShadowDialog.getLatestDialog().dismiss();
        host.enterLogin("DEMO", "");
        assertEquals("Error|Please Input Password!", dialog());
        ShadowDialog.getLatestDialog().dismiss();
        host.enterLogin("DEMO", "wrong-" + password("DEMO"));
        assertTrue(host.await(() -> dialog() != null && dialog().startsWith("Error|Login Failure"), 15000));
        assertEquals("Error|Login Failure!\n" + call("Login", "{\"userId\":\"DEMO\",\"password\":\"x\"}").get("message").getAsString(), dialog());
        // Keeps the host running for a while so that any late navigation would show up before
        // checking that Main never opened.
        host.run(1000);
        assertNull(host.main);
        assertFalse(host.login.isFinishing());
    }

    /** The login screen's clock runs in Jakarta time and the banner shows the stand-in's delayed composite index. */
    @Test
    public void loginScreenShowsClockAndDelayedIhsg() {
        Host host = Host.launch();
        // Waits until the banner's update line is filled, which shows the composite reply has
        // arrived.
        assertTrue(host.await(() -> text(host.login, R.id.textView_lastUpdate).startsWith("Last Updated: "), 15000));
        SimpleDateFormat clock = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
        clock.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
        // The shown second can lag behind the wall clock by the host's steps. So now, now-1s and
        // now-2s are all accepted: for example, a display of 10:00:05 passes when now is
        // 10:00:06.4.
        host.run(1500);
        String shown = text(host.login, R.id.textView_clock);
        long now = System.currentTimeMillis();
        assertTrue(shown + " vs " + clock.format(new Date(now)),
                shown.equals(clock.format(new Date(now))) || shown.equals(clock.format(new Date(now - 1000))) || shown.equals(clock.format(new Date(now - 2000))));

        JsonObject ihsg = call("DelayedComposite", "");
        double prev = ihsg.get("prev").getAsDouble(), last = ihsg.get("last").getAsDouble();
        assertEquals(String.format(Locale.US, "%,.2f", last), text(host.login, R.id.textView_ihsgValue));
        // A "+" is added only when last >= prev; negatives already carry "-" from the format.
        // Example: prev 7000 and last 7035.5 give "+35.50" and "+0.51%".
        assertEquals((last >= prev ? "+" : "") + String.format(Locale.US, "%,.2f", last - prev), text(host.login, R.id.textView_ihsgChange));
        assertEquals((last >= prev ? "+" : "") + String.format(Locale.US, "%,.2f%%", (last - prev) * 100 / prev), text(host.login, R.id.textView_ihsgChangePercent));
        assertEquals(String.format(Locale.US, "%,.2f", ihsg.get("high").getAsDouble()), status(host.login, R.id.status_3));
        assertEquals(String.format(Locale.US, "%,.2f", ihsg.get("low").getAsDouble()), status(host.login, R.id.status_4));
        // The trade figure is compared in shortened form, e.g. 1,234,567 becomes "1.23 M".
        assertEquals(shortTwo(ihsg.get("trade").getAsDouble()), status(host.login, R.id.status_2));
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"), out = new SimpleDateFormat("dd MMM yyyy HH:mm");
        try {
            // The banner shows minutes only, so the shown time is at or before the server's update
            // and within two minutes of it. Example: update 10:15:42 shown as 10:15 is 42,000 ms
            // earlier.
            long shownUpdate = out.parse(text(host.login, R.id.textView_lastUpdate).substring("Last Updated: ".length())).getTime();
            long update = in.parse(ihsg.get("update").getAsString()).getTime();
            assertTrue(shownUpdate <= update && update - shownUpdate < 120_000);
        } catch (java.text.ParseException e) {
            throw new AssertionError(e);
        }
    }

    /** The same user logging in elsewhere: the CekLogin watch closes Main and the login screen asks to relogin. */
    @Test
    public void loginElsewhereClosesMainWithReloginDialog() {
        Host host = Host.launch().loginToMain("DEMO", password("DEMO"));
        // A Login with another sourceId plays the same user signing in on another device. The
        // password is sent as the MD5 digest, as the app sends it.
        call("Login", "{\"userId\":\"DEMO\",\"password\":\"" + FormatUtil.md5(password("DEMO")) + "\",\"sourceId\":\"8\"}");
        // The app's session watch must notice the new session and close Main, then the login
        // screen must ask for a relogin.
        assertTrue(host.await(() -> host.main == null, 15000));
        assertTrue(host.await(() -> "Logout|Closed From Server, Please Relogin".equals(dialog()), 5000));
        assertFalse(host.login.isFinishing());
        ShadowDialog.getLatestDialog().dismiss();
        host.loginToMain("DEMO", password("DEMO")); // the relogin it asks for, on the feed connection still open
        assertEquals(200, code("CekLogin", "{\"userId\":\"DEMO\",\"token\":\"" + StockData.loginSession.getToken() + "\"}"));
    }

    /** Logout from the menu ends the stand-in's session and returns to the login screen with its reply; back on Main exits the app. */
    @Test
    public void logoutFromMenuAndExitByBack() {
        Host host = Host.launch().loginToMain("DEMO", password("DEMO"));
        String token = StockData.loginSession.getToken();
        host.openMenu("Logout");
        assertEquals("Confirmation|" + host.main.getString(R.string.logout_confirmation), dialog());
        click(DialogAction.POSITIVE);
        assertTrue(host.await(() -> host.main == null, 5000));
        assertTrue(host.await(() -> "Logout|Logout Success".equals(dialog()), 10000));
        assertEquals(501, code("CekLogin", "{\"userId\":\"DEMO\",\"token\":\"" + token + "\"}"));
        assertFalse(host.login.isFinishing());

        Host again = Host.launch().loginToMain("DEMO", password("DEMO"));
        String token2 = StockData.loginSession.getToken();
        again.main.onBackPressed();
        assertEquals("Confirmation|" + again.main.getString(R.string.exit_confirmation), dialog());
        click(DialogAction.POSITIVE);
        assertTrue(again.await(() -> again.main == null && again.login.isFinishing(), 5000));
        assertTrue(again.await(() -> code("CekLogin", "{\"userId\":\"DEMO\",\"token\":\"" + token2 + "\"}") == 501, 10000));
    }

    /** A user whose password has expired logs in: Main opens with the stand-in's password-expired notice. */
    @Test
    public void expiredPasswordShowsItsAlertOnMain() {
        Host host = Host.launch().loginToMain("EXPIRED", password("EXPIRED"));
        assertEquals("Your password has expired, please change it.", host.awaitAlert("Alert"));
    }

    /** A right PIN opens the account on the trade list; a wrong one shows the stand-in's refusal. */
    @Test
    public void pinOpensTradingAccount() {
        Host host = Host.launch().loginToMain("DEMO", password("DEMO"));
        TradeFragment trades = tradeList(host);
        host.pickAccount(trades.getView(), 1, "000000");
        assertTrue(host.await(() -> "Error|Wrong PIN".equals(dialog()), 10000));
        // After a refused PIN the header still shows no account.
        assertEquals("Select Account", text(trades.getView(), R.id.textView_accountId));

        ShadowDialog.getLatestDialog().dismiss();
        String account = StockData.accounts.get(1).getAccountNumber();
        host.pickAccount(trades.getView(), 1, pin(account));
        // An accepted PIN sets the header to "number (Type)" and records a PIN session for that
        // account.
        assertTrue(host.await(() -> text(trades.getView(), R.id.textView_accountId).equals(account + " (" + StockData.accounts.get(1).getType() + ")"), 10000));
        assertTrue(StockData.pinSessionsByAccount.containsKey(account));
    }

    /** Logout PIN forgets every account's PIN session: the trade list asks for the PIN again. */
    @Test
    public void logoutPinAsksForPinAgain() {
        Host host = Host.launch().loginToMain("DEMO", password("DEMO"));
        TradeFragment trades = tradeList(host);
        String account = StockData.accounts.get(0).getAccountNumber();
        host.pickAccount(trades.getView(), 0, pin(account));
        assertTrue(host.await(() -> text(trades.getView(), R.id.textView_accountId).startsWith(account), 10000));

        host.openMenu("Logout PIN");
        assertEquals("Confirmation|Do You Want to Logout PIN?", dialog());
        click(DialogAction.POSITIVE);
        assertTrue(host.await(() -> "All PIN Logged Out".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(StockData.pinSessionsByAccount.isEmpty());
        // Tapped directly rather than through pickAccount, which would type a PIN. The check is
        // only that the PIN entry shows again.
        trades.getView().findViewById(R.id.textView_accountId).performClick();
        ((ListView) trades.getView().findViewById(R.id.listView_accountList)).performItemClick(null, 0, 0);
        assertTrue(host.await(() -> trades.getView().findViewById(R.id.linearLayout_insertPin).getVisibility() == View.VISIBLE, 5000));
    }

    /** Change password: the next login accepts the new one and refuses the old; wrong old or mismatched new are refused. */
    @Test
    public void changePasswordTakesEffectAtNextLogin() {
        // The new password is derived from the old one's length, e.g. a 6-character old password
        // gives "Ganti6x". This keeps it different from the old one.
        String user = "SYARIAH", old = password(user), changed = "Ganti" + old.length() + "x";
        Host host = Host.launch().loginToMain(user, old);
        try {
            ChangePasswordFragment form = accountForm(host, true);
            // A mismatched confirmation is refused immediately, without a server call.
            fill(form, old, changed, changed + "y");
            assertEquals("Attention!|Confirm and New Password is Different", dialog());
            fill(form, "wrong-" + old, changed, changed);
            assertTrue(host.await(() -> dialog() != null && dialog().startsWith("Result|Change Password Error!"), 10000));
            assertEquals("Result|Change Password Error!\nOld password does not match", dialog());

            fill(form, old, changed, changed);
            assertTrue(host.await(() -> "Result|Change Password Success!".equals(dialog()), 10000));
            host.openMenu("Logout");
            click(DialogAction.POSITIVE);
            assertTrue(host.await(() -> host.main == null && "Logout|Logout Success".equals(dialog()), 10000));
            ShadowDialog.getLatestDialog().dismiss();
            // The old password must now fail. The new one is then used for the final login.
            host.enterLogin(user, old);
            assertTrue(host.await(() -> dialog() != null && dialog().startsWith("Error|Login Failure"), 10000));
            ShadowDialog.getLatestDialog().dismiss();
            host.loginToMain(user, changed);
        } finally {
            // Restores the old password using the changed one. If the change never took effect,
            // restore's login gets no token and it does nothing.
            restore(user, changed, "ChPass", "\"oldPassword\":\"" + FormatUtil.md5(changed) + "\",\"newPassword\":\"" + FormatUtil.md5(old) + "\"");
        }
    }

    /** Cancel empties the change password form: a Save right after asks for the old password. */
    @Test
    public void changePasswordCancelEmptiesTheForm() {
        Host host = Host.launch().loginToMain("DEMO", password("DEMO"));
        View v = accountForm(host, true).getView();
        ((EditText) v.findViewById(R.id.editText_old)).setText(password("DEMO"));
        v.findViewById(R.id.button_cancel).performClick();
        // Save right after Cancel must find the old-password field empty.
        v.findViewById(R.id.button_save).performClick();
        assertEquals("Attention!|Please Insert Old Password", dialog());
    }

    /** Change PIN: the next PIN check accepts the new one; wrong old or mismatched new are refused. */
    @Test
    public void changePinTakesEffectAtNextPinCheck() {
        String user = "SYARIAH";
        Host host = Host.launch().loginToMain(user, password(user));
        // The new PIN keeps the old PIN's characters 1 to 4 between two 9s, e.g. "123456" becomes
        // "923459". This requires the old PIN to have at least five characters.
        String account = StockData.accounts.get(0).getAccountNumber(), old = pin(account), changed = "9" + old.substring(1, 5) + "9";
        try {
            ChangePasswordFragment form = accountForm(host, false);
            // The confirmation is the new PIN shifted left with a "0" added ("234590" for
            // "923459"), so it never matches.
            fill(form, old, changed, changed.substring(1) + "0");
            assertEquals("Attention!|Confirm and New PIN is Different", dialog());
            fill(form, "000000", changed, changed);
            assertTrue(host.await(() -> dialog() != null && dialog().startsWith("Result|Change PIN Error!"), 10000));
            assertEquals("Result|Change PIN Error!\nOld PIN does not match", dialog());

            fill(form, old, changed, changed);
            assertTrue(host.await(() -> "Result|Change PIN Success!".equals(dialog()), 10000));
            ShadowDialog.getLatestDialog().dismiss();
            TradeFragment trades = tradeList(host);
            // The trade list must accept the new PIN for the same account.
            host.pickAccount(trades.getView(), 0, changed);
            assertTrue(host.await(() -> text(trades.getView(), R.id.textView_accountId).startsWith(account), 10000));
        } finally {
            // The password was not changed here, so the current one logs in. The PIN is then
            // swapped back from changed to old.
            restore(user, password(user), "ChangePin", "\"brokerAccountId\":\"" + account + "\",\"oldPin\":\"" + FormatUtil.md5(changed) + "\",\"newPin\":\"" + FormatUtil.md5(old) + "\"");
        }
    }

    // ------------------------------------------------------------------ helpers

    private static String password(String user) {
        // Linear search of the users array; an unknown id throws IllegalArgumentException.
        for (JsonElement u : DATA.getAsJsonArray("users"))
            if (u.getAsJsonObject().get("id").getAsString().equals(user)) return u.getAsJsonObject().get("password").getAsString();
        throw new IllegalArgumentException(user);
    }

    private static String pin(String account) {
        for (JsonElement a : DATA.getAsJsonArray("accounts"))
            if (a.getAsJsonObject().get("id").getAsString().equals(account)) return a.getAsJsonObject().get("pin").getAsString();
        throw new IllegalArgumentException(account);
    }

    /** "id Type" of the user's accounts, in the order the code sorts them (Regular, then Margin, then Syariah groups, by number). */
    private static List<String> accountsOf(String user) {
        List<String> list = new ArrayList<>();
        // Groups are added in this fixed type order. Any account of another type is left out.
        for (String type : new String[]{"Regular", "Margin", "Syariah"}) {
            List<String> group = new ArrayList<>();
            for (JsonElement e : DATA.getAsJsonArray("accounts")) {
                JsonObject a = e.getAsJsonObject();
                if (a.get("user").getAsString().equals(user) && a.get("type").getAsString().equals(type)) group.add(a.get("id").getAsString() + " " + type);
            }
            // Natural String order sorts ids as text, so "10" comes before "9".
            group.sort(null);
            list.addAll(group);
        }
        return list;
    }

    private static TradeFragment tradeList(Host host) {
        host.openMenu("Orders");
        // The first TradeFragment Main holds is taken. The assert below requires it to start with
        // no account chosen.
        TradeFragment trades = host.fragments(TradeFragment.class).get(0);
        assertEquals("Select Account", text(trades.getView(), R.id.textView_accountId));
        return trades;
    }

    private static ChangePasswordFragment accountForm(Host host, boolean password) {
        host.openMenu("Account");
        // Both tabs are ChangePasswordFragment instances, told apart only by isPasswordMode.
        for (ChangePasswordFragment f : host.fragments(ChangePasswordFragment.class)) if (f.isPasswordMode() == password) return f;
        throw new AssertionError("no change " + (password ? "password" : "PIN") + " tab");
    }

    private static void fill(ChangePasswordFragment form, String old, String neu, String confirm) {
        // Dismisses any earlier dialog so that dialog() after Save reports this submission's
        // result.
        if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
        View v = form.getView();
        ((EditText) v.findViewById(R.id.editText_old)).setText(old);
        ((EditText) v.findViewById(R.id.editText_new)).setText(neu);
        ((EditText) v.findViewById(R.id.editText_confirm)).setText(confirm);
        v.findViewById(R.id.button_save).performClick();
    }

    /** Puts a changed password or PIN back on the stand-in (shared by every test of this JVM): a fresh session, then the change call. */
    private static void restore(String user, String password, String name, String fields) {
        JsonObject login = call("Login", "{\"userId\":\"" + user + "\",\"password\":\"" + FormatUtil.md5(password) + "\"}");
        // If the login is refused, nothing is restored and no error is raised.
        if (!login.has("token")) return;
        String token = login.get("token").getAsString();
        // The request carries callCount 0 and a signature made by the app's own
        // FormatUtil.signRequest from counter 0 and this token.
        call(name, "{\"userId\":\"" + user + "\",\"token\":\"" + token + "\",\"callCount\":0,\"signature\":\""
                + FormatUtil.signRequest(new LabeledCounter(0, token)) + "\"," + fields + "}");
    }

    private static int code(String name, String body) {
        // Returns only the HTTP status, e.g. 200 for a live session or 501 for an ended one.
        return (int) post(name, body)[0];
    }

    private static JsonObject call(String name, String body) {
        // The reply body must be a JSON object, or parsing throws.
        return JsonParser.parseString((String) post(name, body)[1]).getAsJsonObject();
    }

    /** Posts straight to the stand-in's JSON API: {status, body}. */
    private static Object[] post(String name, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8443/mercury/webresources/" + name).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream o = c.getOutputStream()) {
                o.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            // HttpURLConnection's getInputStream throws for statuses of 400 and above, so those
            // bodies are read from the error stream. This lets a 501 be returned instead of
            // thrown.
            byte[] reply = (code < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
            return new Object[]{code, new String(reply, StandardCharsets.UTF_8)};
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
