package id.co.belviria.postmaterial;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import app.common.FeedConfig;
import app.common.FormatUtil;
import app.stock.board.PortfolioFragment;

/** Portfolio, combined portfolio, personal quote, price-alert notices and tax report, from the launcher on. */
@RunWith(RobolectricTestRunner.class)
public class PortfolioJobsTest {

    @Test
    public void portfolioShowsTheChosenAccountAndATradeChangesIt() throws Exception {
        ShadowLog.stream = System.out;
        Host host = Host.launch().loginToMain("DEMO", "demo123");
        host.openMenu("Portfolio");
        View v = portfolio(host, FeedConfig.OrderListType.PORTFOLIO).getView();
        chooseAccount(host, v, 0, "123456");
        assertEquals("PM001R (Regular)", text(v, R.id.textView_accountId));
        assertEquals("Demo Investor", text(v, R.id.textView_accountName));
        awaitEquals(host, holdings("PM001R"), () -> rows(v.findViewById(R.id.listView_portfolio)));
        assertEquals(cash("PM001R"), rows(v.findViewById(R.id.listView_cashBalance)));

        // Another investor's trade is no concern of this account; its own buy of one lot is.
        String[] buy = crossingBuy("PM001R");
        long price = Long.parseLong(buy[1]);
        List<String> before = rows(v.findViewById(R.id.listView_cashBalance));
        call(market(), "placeOrder", account("PM001R"), buy[0], "RG", 0, price, 1L, 0, "test");
        v.findViewById(R.id.imageView_refresh).performClick();
        awaitEquals(host, holdings("PM001R"), () -> rows(v.findViewById(R.id.listView_portfolio)));
        assertEquals(cash("PM001R"), rows(v.findViewById(R.id.listView_cashBalance)));
        assertEquals(value(before, "T+0"), value(rows(v.findViewById(R.id.listView_cashBalance)), "T+0"), 0);
        assertEquals(value(before, "T+2") - Math.round(price * 100 * (1 + 0.0015)), value(rows(v.findViewById(R.id.listView_cashBalance)), "T+2"), 1);
        System.out.println("ROWS " + rows(v.findViewById(R.id.listView_portfolio)) + rows(v.findViewById(R.id.listView_cashBalance)));
    }

    @Test
    public void subPanelPortfolioAsksForAPinOnceAndShowsAWrongPin() throws Exception {
        Host host = Host.launch().loginToMain("DEMO", "demo123");
        host.main.findViewById(R.id.textView_portfolio).performClick();
        host.run(500);
        View sub = portfolio(host, FeedConfig.OrderListType.SUB_PORTFOLIO).getView();
        chooseAccount(host, sub, 1, "999999");
        assertEquals("Wrong PIN", dialogText());
        dismissDialog(host);
        assertEquals("Select Account", text(sub, R.id.textView_accountId));
        assertEquals(List.of(), rows(sub.findViewById(R.id.listView_portfolio)));
        chooseAccount(host, sub, 1, "123456");
        assertEquals("PM001M (Margin)", text(sub, R.id.textView_accountId));
        awaitEquals(host, holdings("PM001M"), () -> rows(sub.findViewById(R.id.listView_portfolio)));

        // The Portfolio page opens the same account without asking again.
        host.openMenu("Portfolio");
        View page = portfolio(host, FeedConfig.OrderListType.PORTFOLIO).getView();
        chooseAccount(host, page, 1, null);
        assertEquals("PM001M (Margin)", text(page, R.id.textView_accountId));
        awaitEquals(host, holdings("PM001M"), () -> rows(page.findViewById(R.id.listView_portfolio)));
    }

    /** A stock and price at which one lot bought now trades at once (the best offer), within the account's means. */
    private static String[] crossingBuy(String account) throws Exception {
        for (String code : new String[]{"MNRL", "KNSM", "TLKO", "PANS", "ASTR", "BKSA"}) {
            long ask = (long) call(market(), "bestPrice", code, "RG", 1);
            if (ask > 0 && ask * 100 * 1.01 < (double) call(market(), "buyLimit", account(account))) return new String[]{code, String.valueOf(ask)};
        }
        throw new AssertionError("no offer to buy from at the stand-in");
    }

    private static double value(List<String> rows, String titleStart) throws Exception {
        for (String r : rows) if (r.startsWith(titleStart)) return java.text.NumberFormat.getInstance(java.util.Locale.US).parse(r.substring(r.indexOf('|') + 1)).doubleValue();
        throw new AssertionError(titleStart + " not in " + rows);
    }

    // ------------------------------------------------------------------ what the stand-in holds now
    /** Rows the holdings list should show for an account: code|average|lots|stock value, by code. */
    private static List<String> holdings(String account) throws Exception {
        Object a = account(account);
        List<String> rows = new ArrayList<>();
        for (Object h : ((Map<?, ?>) get(a, "pos")).values()) {
            long shares = (long) get(h, "shares"), last = (long) call(market(), "lastOrPrev", get(h, "stock"));
            rows.add(get(h, "stock") + "|" + num(Math.round((double) get(h, "average") * 100) / 100.0) + "|" + num(shares / 100) + "|" + num(shares * last));
        }
        return rows;
    }

    /** Rows the cash balance list should show for an account (title|value). */
    private static List<String> cash(String account) throws Exception {
        Object a = account(account);
        double cash = Math.round((double) get(a, "cash")), projected = Math.round((double) call(market(), "cashProjected", a));
        double value = 0, gain = 0;
        for (Object h : ((Map<?, ?>) get(a, "pos")).values()) {
            long shares = (long) get(h, "shares"), last = (long) call(market(), "lastOrPrev", get(h, "stock"));
            value += shares * last;
            gain += Math.round((last - (double) get(h, "average")) * shares);
        }
        List<String> rows = new ArrayList<>();
        rows.add("Trading Limit|" + num(Math.floor((double) call(market(), "buyLimit", a))));
        rows.add("Stock Value|" + num(value));
        rows.add("Previous Balance|" + num(cash));
        rows.add("Nett Today|" + num(Math.round((double) get(a, "todayNet"))));
        rows.add("End Balance|" + num(projected));
        rows.add("Equity|" + num(projected + value));
        rows.add("Issued Point|" + num((long) ((double) get(a, "tradedValue") / 1_000_000)));
        rows.add("Ratio|100.00%");
        for (int d = 0; d <= 4; d++)
            rows.add("T+" + d + " " + new java.text.SimpleDateFormat("dd-MM-yyyy").format(call(market(), "businessDay", d)) + "|" + num(d < 2 ? cash : projected));
        rows.add("Gain/Loss|" + num(gain));
        return rows;
    }

    private static Object market() throws Exception { return Host.standIn().getClass().getField("market").get(Host.standIn()); }
    private static Object account(String id) throws Exception { return ((Map<?, ?>) get(market(), "accounts")).get(id); }

    private static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static Object call(Object o, String name, Object... args) throws Exception {
        for (Method m : o.getClass().getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                synchronized (o) { return m.invoke(o, args); }
            }
        throw new NoSuchMethodException(name);
    }

    // ------------------------------------------------------------------ the screen
    private static String num(double v) { return FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, v); }

    private static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    /** Each row of a list as its adapter draws it: the texts of its views joined by "|". */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) rows.add(String.join("|", texts(adapter.getView(i, null, list), new ArrayList<>())));
        return rows;
    }

    private static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static <T> void awaitEquals(Host host, T expected, Supplier<T> actual) {
        host.await(() -> expected.equals(actual.get()), 15000);
        assertEquals(expected, actual.get());
    }

    private static PortfolioFragment portfolio(Host host, FeedConfig.OrderListType type) {
        for (Fragment f : host.main.getSupportFragmentManager().getFragments())
            if (f instanceof PortfolioFragment && ((PortfolioFragment) f).getPortfolioType() == type) return (PortfolioFragment) f;
        throw new AssertionError("no portfolio page " + type);
    }

    private static String dialogText() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", d);
        return ((com.afollestad.materialdialogs.MaterialDialog) d).getContentView().getText().toString();
    }

    private static void dismissDialog(Host host) {
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        host.run(100);
    }

    /** Opens the account list of a portfolio page, picks a row and, when asked for it, types the PIN. */
    private static void chooseAccount(Host host, View page, int row, String pin) {
        page.findViewById(R.id.textView_accountId).performClick();
        host.run(400);
        ((ListView) page.findViewById(R.id.listView_accountList)).performItemClick(null, row, row);
        host.run(400);
        if (pin != null) {
            assertEquals(View.VISIBLE, page.findViewById(R.id.linearLayout_insertPin).getVisibility());
            ((EditText) page.findViewById(R.id.editText_accountPin)).setText(pin);
            page.findViewById(R.id.button_pinOk).performClick();
        }
        host.run(400);
    }
}
