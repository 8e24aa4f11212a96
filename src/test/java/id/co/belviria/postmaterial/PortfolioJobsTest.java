/*
 * Robolectric tests that launch the app, log in and drive the Portfolio screens: holdings and
 * cash, the sub-panel portfolio, the combined page, personal quote lists, price-alert notices and
 * the tax report. Each test compares what the views draw with rows rebuilt from the market object
 * returned by Host.market(), read through Host.field and Host.call. Because the expected rows come
 * from the market's current prices and positions, the checks do not depend on fixed figures. The
 * screens fill in after taps, so most checks poll through host.awaitEquals or awaitSame, and
 * host.run pauses sit between steps that open fragments or send requests.
 */
package id.co.belviria.postmaterial;

import static org.junit.Assert.*;
import static id.co.belviria.postmaterial.Host.account;
import static id.co.belviria.postmaterial.Host.call;
import static id.co.belviria.postmaterial.Host.field;
import static id.co.belviria.postmaterial.Host.market;
import static id.co.belviria.postmaterial.Host.num;
import static id.co.belviria.postmaterial.Host.rows;
import static id.co.belviria.postmaterial.Host.text;
import static id.co.belviria.postmaterial.Host.texts;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import app.common.FeedConfig;
import app.stock.board.PortfolioFragment;

/** Portfolio, combined portfolio, personal quote, price-alert notices and tax report, from the launcher on. */
@RunWith(RobolectricTestRunner.class)
public class PortfolioJobsTest {

    @Test
    public void portfolioShowsTheChosenAccountAndATradeChangesIt() {
        Host host = Host.launch().loginToMain("DEMO", "demo123");
        host.openMenu("Portfolio");
        // Sub-panel and page variants of PortfolioFragment can both exist, so the page is selected
        // by its type.
        View v = portfolio(host, FeedConfig.OrderListType.PORTFOLIO).getView();
        // Index 0 with this PIN is the regular account, as the next assertion confirms.
        host.pickAccount(v, 0, "123456");
        assertEquals("PM001R (Regular)", text(v, R.id.textView_accountId));
        assertEquals("Demo Investor", text(v, R.id.textView_accountName));
        // The holdings list fills in later, so it is polled; the cash list is read directly once
        // the holdings have appeared.
        host.awaitEquals(holdings("PM001R"), () -> rows(v.findViewById(R.id.listView_portfolio), "|"));
        assertEquals(cash("PM001R"), rows(v.findViewById(R.id.listView_cashBalance), "|"));

        // The account buys one lot at the stand-in; a refresh shows the new holding and the cash it will pay on T+2.
        String[] buy = crossingBuy("PM001R");
        // crossingBuy returns the stock code and the ask price as text.
        long price = Long.parseLong(buy[1]);
        // A snapshot taken before the order, so T+0 and T+2 can be compared after it.
        List<String> before = rows(v.findViewById(R.id.listView_cashBalance), "|");
        // One lot on the RG board, placed straight at the market object rather than through the
        // screen; the refresh tap then reloads the page.
        call(market(), "placeOrder", account("PM001R"), buy[0], "RG", 0, price, 1L, 0, "test");
        v.findViewById(R.id.imageView_refresh).performClick();
        host.awaitEquals(holdings("PM001R"), () -> rows(v.findViewById(R.id.listView_portfolio), "|"));
        assertEquals(cash("PM001R"), rows(v.findViewById(R.id.listView_cashBalance), "|"));
        // Today's cash must not move at all, hence the zero tolerance.
        assertEquals(value(before, "T+0"), value(rows(v.findViewById(R.id.listView_cashBalance), "|"), "T+0"), 0);
        // One lot is 100 shares plus the buy fee rate; for example, price 1,000 and feeBuy 0.0015
        // give 1,000 × 100 × 1.0015 = 100,150.
        double cost = price * 100 * (1 + (double) field(account("PM001R"), "feeBuy"));
        // The cash rows are rounded to whole units, so a difference of up to 1 is allowed.
        assertEquals(value(before, "T+2") - cost, value(rows(v.findViewById(R.id.listView_cashBalance), "|"), "T+2"), 1);
    }

    @Test
    public void subPanelPortfolioAsksForAPinOnceAndShowsAWrongPin() {
        Host host = Host.launch().loginToMain("DEMO", "demo123");
        host.tapBar(R.id.textView_portfolio);
        // Gives the sub-panel time to attach before its view is looked up.
        host.run(500);
        View sub = portfolio(host, FeedConfig.OrderListType.SUB_PORTFOLIO).getView();
        host.pickAccount(sub, 1, "999999");
        // A wrong PIN leaves the account unselected: the placeholder label stays and no holdings
        // are drawn.
        assertEquals("Wrong PIN", host.awaitAlert("Error"));
        assertEquals("Select Account", text(sub, R.id.textView_accountId));
        assertEquals(List.of(), rows(sub.findViewById(R.id.listView_portfolio), "|"));
        host.pickAccount(sub, 1, "123456");
        assertEquals("PM001M (Margin)", text(sub, R.id.textView_accountId));
        host.awaitEquals(holdings("PM001M"), () -> rows(sub.findViewById(R.id.listView_portfolio), "|"));

        // The Portfolio page opens the same account without asking again.
        host.openMenu("Portfolio");
        View page = portfolio(host, FeedConfig.OrderListType.PORTFOLIO).getView();
        // The PIN argument is null here; the test expects the margin account to open on the page
        // without a second prompt.
        host.pickAccount(page, 1, null);
        assertEquals("PM001M (Margin)", text(page, R.id.textView_accountId));
        host.awaitEquals(holdings("PM001M"), () -> rows(page.findViewById(R.id.listView_portfolio), "|"));
    }

    @Test
    public void combinedPortfolioPutsAllAccountsTogether() {
        Host host = Host.launch().loginToMain("DEMO", "demo123");
        host.openMenu("Portfolio");
        // Tab 2 is the combined portfolio page when the user has two accounts.
        View v = host.tab(2).getView();
        String[] ids = {"PM001R", "PM001M"};
        for (int i = 0; i < 2; i++) {
            // Each account has its own tab container holding a textView_tab label, in account
            // order.
            TextView tab = ((ViewGroup) v.findViewById(new int[]{R.id.view_tab1, R.id.view_tab2}[i])).findViewById(R.id.textView_tab);
            assertEquals(ids[i], tab.getText().toString());
            // Tapping a tab asks for that account's PIN; once the PIN is accepted, that account's
            // balances are loaded.
            tab.performClick();
            host.run(300);
            assertEquals(ids[i], text(v, R.id.textView_tradingAccount));
            ((EditText) v.findViewById(R.id.editText_pin)).setText("123456");
            v.findViewById(R.id.button_pinOk).performClick();
            host.run(1500);
        }
        // A balance row per account and their sum; a row per stock held in any account, with each account's part beside the total.
        List<List<String>> balances = List.of(balanceRow("PM001R"), balanceRow("PM001M"));
        // The total row sums columns 1 to 8 of both balance rows, column 0 being the account id.
        List<String> total = new ArrayList<>(List.of("Total"));
        for (int c = 1; c < 9; c++) {
            double t = 0;
            for (List<String> b : balances) t += number(b.get(c).replace("%", ""));
            // Column 8 is the margin ratio, so it is summed as a bare number and printed again
            // with a percent sign; for example, 100.00% and 85.50% give 185.50%.
            total.add(c == 8 ? String.format(Locale.US, "%,.2f%%", t) : num(t));
        }
        host.awaitEquals(balances.get(0), () -> texts(v.findViewById(R.id.view_accBalance1)));
        host.awaitEquals(balances.get(1), () -> texts(v.findViewById(R.id.view_accBalance2)));
        host.awaitEquals(total, () -> texts(v.findViewById(R.id.view_accBalanceTotal)));
        // The TreeSet sorts the codes and keeps a stock held in both accounts only once, which
        // matches the code order of the stock list.
        java.util.TreeSet<String> stocks = new java.util.TreeSet<>();
        for (String id : ids) for (Object h : ((Map<?, ?>) field(account(id), "pos")).values()) stocks.add((String) field(h, "stock"));
        List<String> expected = new ArrayList<>();
        for (String code : stocks) {
            long shares = 0;
            List<String> parts = new ArrayList<>();
            for (String id : ids) {
                Object h = ((Map<?, ?>) field(account(id), "pos")).get(code);
                // An account that does not hold the stock counts as 0 shares and shows three
                // dashes in its columns.
                long n = h == null ? 0 : (long) field(h, "shares");
                shares += n;
                // Each account contributes its average, shares and lots, with lots computed by
                // integer division by 100.
                parts.addAll(h == null ? List.of("-", "-", "-") : List.of(num((double) field(h, "average")), num(n), num(n / 100)));
            }
            // The total part is value (shares × last), shares and lots; for example, 250 shares at
            // 1,000 give 250,000|250|2.
            expected.add(num(shares * (long) call(market(), "lastOrPrev", code)) + "|" + num(shares) + "|" + num(shares / 100) + "|" + String.join("|", parts));
        }
        // The code column is a separate list showing only the codes.
        assertEquals(new ArrayList<>(stocks), rows(v.findViewById(R.id.listView_stock), "|"));
        host.awaitEquals(expected, () -> {
            List<String> shown = new ArrayList<>();
            // The chained indexOf calls find the third separator, and the substring after it drops
            // the first three fields.
            for (String r : rows(v.findViewById(R.id.listView_stockBalance), "|")) shown.add(r.substring(r.indexOf('|', r.indexOf('|', r.indexOf('|') + 1) + 1) + 1));
            return shown; // without Last, Change and Change(%)
        });
    }

    @Test
    public void personalQuoteShowsTheSavedListWithLiveQuotes() {
        Host host = Host.launch().loginToMain("DEMO", "demo123");
        host.openMenu("Portfolio");
        // Tab 1 is the personal quote page.
        ListView quotes = host.tab(1).getView().findViewById(R.id.listView_quote);
        // The saved list is a comma-separated string in the user's workspaces; it is sorted
        // because the list is expected in code order.
        List<String> codes = new ArrayList<>(List.of(workspace("DEMO", "PERSONALQUOTE.PORTFOLIO.PQUOTE").split(",")));
        java.util.Collections.sort(codes);
        host.awaitEquals(quoted(codes), () -> drawn(quotes));

        // A trade in a listed stock reaches its row: the list is told to redraw, and it draws the new last price.
        int[] redraws = {0};
        // The observer counts notifyDataSetChanged calls, showing that the trade made the adapter
        // redraw and not just a later poll.
        quotes.getAdapter().registerDataSetObserver(new android.database.DataSetObserver() {
            @Override public void onChanged() { redraws[0]++; }
        });
        String code = codes.get(0);
        tradeOneLot(code);
        // Waits up to 10 seconds for at least one redraw.
        assertTrue("the quote list was not redrawn", host.await(() -> redraws[0] > 0, 10000));
        host.awaitEquals(quoted(codes), () -> drawn(quotes));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletPersonalQuoteStaysLiveWhenThePortfolioCloses() {
        Host host = Host.launch().loginToMain("DEMO", "demo123");
        // On the tablet layout, the quote list sits inside the StockBoardFragment on the main
        // screen.
        ListView quotes = host.fragments(app.stock.board.StockBoardFragment.class).get(0).getView().findViewById(R.id.listView_quote);
        // With no list stored yet, the code's default list: the codes the market knows are shown.
        List<String> codes = new ArrayList<>();
        // Default codes the market does not have are left out, because the list shows only codes
        // it can quote.
        for (String c : "AALI:ASII:BBRI:BBCA:PANS:UNVR".split(":")) if (((Map<?, ?>) field(market(), "stocks")).containsKey(c)) codes.add(c);
        host.awaitEquals(quoted(codes), () -> drawn(quotes));

        // The Portfolio's own personal quote page comes and goes; the tablet's stays on screen and live.
        host.openMenu("Portfolio");
        host.openMenu("Market");
        // The observer is registered after the page swaps, so only redraws caused by the trade are
        // counted.
        int[] redraws = {0};
        quotes.getAdapter().registerDataSetObserver(new android.database.DataSetObserver() {
            @Override public void onChanged() { redraws[0]++; }
        });
        tradeOneLot(codes.get(0));
        assertTrue("the tablet quote list was not redrawn", host.await(() -> redraws[0] > 0, 10000));
        host.awaitEquals(quoted(codes), () -> drawn(quotes));
    }

    @Test
    public void personalQuoteFallsBackToThePortfolioListAndSavesIt() {
        ((Map<?, ?>) field(((Map<?, ?>) field(market(), "users")).get("SYARIAH"), "workspaces")).remove("PERSONALQUOTE.PORTFOLIO.PQUOTE");
        Host host = Host.launch().loginToMain("SYARIAH", "syariah123");
        host.openMenu("Portfolio");
        // One account: no combined portfolio page.
        List<String> titles = new ArrayList<>();
        // The titles are read from the pager adapter rather than from the tab buttons.
        for (int i = 0; i < pages(host).getCount(); i++) titles.add(pages(host).getPageTitle(i).toString());
        assertEquals(List.of("PORTFOLIO", "PERSONAL QUOTE", "NOTICE", "TAX REPORT"), titles);
        ListView quotes = host.tab(1).getView().findViewById(R.id.listView_quote);
        // The fallback source is the user's PERSONALQUOTE.PORTFOLIO workspace entry.
        String saved = workspace("SYARIAH", "PERSONALQUOTE.PORTFOLIO");
        List<String> codes = new ArrayList<>(List.of(saved.split(",")));
        java.util.Collections.sort(codes);
        host.awaitEquals(quoted(codes), () -> drawn(quotes));
        // The app is expected to write the same string back under the PQUOTE key; this is polled
        // because the save is a request.
        host.awaitEquals(saved, () -> workspace("SYARIAH", "PERSONALQUOTE.PORTFOLIO.PQUOTE"));
    }

    @Test
    public void noticesAddListAndInbox() {
        Host host = Host.launch().loginToMain("DEMO", "demo123");
        // Tab 3 is the notice container; its pages are child fragments that are swapped in and
        // out.
        app.stock.board.NoticeContainerFragment box = openNotices(host);
        host.awaitEquals(notices("DEMO"), () -> noticeRows(box));

        // One alert above the last price (waits) and one at or below it (fires at once, so it is sent and reaches the inbox).
        long last = (long) call(market(), "lastOrPrev", "MNRL");
        // The search text MN is expected to put MNRL first in the filtered list, which addNotice
        // then taps.
        addNotice(host, box, "MN", true, last + 300);
        // A lower alert at exactly the last price already holds, since last <= last.
        addNotice(host, box, "MN", false, last);
        host.awaitEquals(notices("DEMO"), () -> noticeRows(box));

        child(box, app.stock.board.NoticeFragment.class).getView().findViewById(R.id.notice_btn_inbox).performClick();
        host.run(300);
        // each page swap made a new list page; only the one shown still receives the notice broadcasts
        assertEquals(1, host.receivers(app.stock.board.NoticeFragment.class));
        ListView inbox = child(box, app.stock.board.NoticeInboxFragment.class).getView().findViewById(R.id.notice_inbox_table);
        List<String> expected = inbox("DEMO");
        host.awaitEquals(expected, () -> rows(inbox, "|"));
        inbox.performItemClick(null, 0, 0);
        host.run(500);
        View detail = child(box, app.stock.board.NoticeDetailFragment.class).getView();
        assertEquals("Price Alert MNRL", text(detail, R.id.notice_inbox_detail_title));
        // The body format is code, last price, the comparison and the target.
        assertEquals("MNRL last " + last + " <= " + last, text(detail, R.id.notice_inbox_detail_body));
    }

    @Test
    public void noticesDeleteResendAndPushes() {
        Host host = Host.launch().loginToMain("DEMO", "demo123");
        long last = (long) call(market(), "lastOrPrev", "MNRL");
        // A higher alert 500 above the last price keeps waiting; its id is kept for the STOCKPRICE
        // push below.
        Object waiting = call(market(), "addNotice", "DEMO", "HPRICE", "MNRL", last + 500);
        // A lower alert 5 above the last price holds at once (last <= last + 5), so it is marked
        // sent.
        call(market(), "addNotice", "DEMO", "LPRICE", "MNRL", last + 5);
        // Delete and Resend tapped while the server has not yet sent the list do nothing.
        final app.stock.board.NoticeContainerFragment box;
        // The taps happen while this thread holds the market object's monitor, so any market code
        // that synchronizes on it waits until both buttons are pressed.
        synchronized (market()) {
            box = openNotices(host);
            child(box, app.stock.board.NoticeFragment.class).getView().findViewById(R.id.notice_btn_delete).performClick();
            child(box, app.stock.board.NoticeFragment.class).getView().findViewById(R.id.notice_btn_resend).performClick();
        }
        // Both sides are read anew on each poll, because the market's list may change too.
        awaitSame(host, () -> notices("DEMO"), () -> noticeRows(box));

        // Another device adds an alert: the NEWNOTICE push makes the list fetch it.
        call(market(), "addNotice", "DEMO", "HPRICE", "MNRL", last + 800);
        // Right after the third alert is added, the drawn list differs because nothing has told
        // the page yet.
        assertNotEquals(notices("DEMO"), noticeRows(box));
        // The arguments are the data map and then a null title and body for the notification part.
        host.deliverPush(Map.of("msgtype", "NEWNOTICE", "body", "new notice"), null, null);
        awaitSame(host, () -> notices("DEMO"), () -> noticeRows(box));

        // A STOCKPRICE push marks its alert sent; a GENERAL push with a notification part is shown as a notification.
        String waitingRow = "MNRL|" + num(last + 500) + "|higher|", firedRow = "MNRL|" + num(last + 5) + "|lower|sent";
        // The drawn list matches the market's order at this point, so the market index is also the
        // row index.
        int row = notices("DEMO").indexOf(waitingRow + "waiting");
        // The push names the waiting alert by its id; the page is then expected to show that row
        // as sent.
        host.deliverPush(Map.of("msgtype", "STOCKPRICE", "noticeid", (String) field(waiting, "id"), "stockid", "MNRL", "title", "Price Alert MNRL", "body", "MNRL reached"), null, null);
        awaitSame(host, () -> waitingRow + "sent", () -> noticeRows(box).get(row));
        host.deliverPush(Map.of("msgtype", "GENERAL"), "Market closes early", "Trading ends at 11:30 today");
        android.app.Notification shown = org.robolectric.Shadows.shadowOf((android.app.NotificationManager)
                host.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(2000);
        assertEquals("Market closes early", shown.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("Trading ends at 11:30 today", shown.extras.getString(android.app.Notification.EXTRA_TEXT));

        // Delete the ticked alert, also when its row view is then reused for another row, as a scroll does;
        // resend the ticked fired one, which still holds and so fires again.
        ListView list = child(box, app.stock.board.NoticeFragment.class).getView().findViewById(R.id.notice_table_body);
        // Passing the ticked view as convertView for another position rebinds it, as ListView
        // recycling does; only the originally ticked alert should then be deleted.
        list.getAdapter().getView(row == 0 ? 1 : 0, tick(host, box, row), list);
        child(box, app.stock.board.NoticeFragment.class).getView().findViewById(R.id.notice_btn_delete).performClick();
        // First waits for the market to drop the alert, then for the list to catch up.
        host.await(() -> !notices("DEMO").contains(waitingRow + "waiting"), 5000);
        awaitSame(host, () -> notices("DEMO"), () -> noticeRows(box));
        assertFalse(noticeRows(box).contains(waitingRow + "waiting"));
        // The inbox size before resending; a resend whose condition still holds adds exactly one
        // entry.
        int inboxBefore = inbox("DEMO").size();
        tick(host, box, notices("DEMO").indexOf(firedRow));
        child(box, app.stock.board.NoticeFragment.class).getView().findViewById(R.id.notice_btn_resend).performClick();
        awaitSame(host, () -> inboxBefore + 1, () -> inbox("DEMO").size());
        assertTrue(noticeRows(box).contains(firedRow));
    }

    @Test
    public void taxReportSendsTheFormAndShowsTheReply() {
        Host host = Host.launch().loginToMain("DEMO", "demo123");
        host.openMenu("Portfolio");
        // Five pages but four tab buttons: the last page is reached by a swipe.
        ((androidx.viewpager.widget.ViewPager) host.main.findViewById(R.id.pager)).setCurrentItem(pages(host).getCount() - 1);
        host.run(300);
        android.webkit.WebView web = host.fragments(app.stock.board.TaxReportFragment.class).get(0).getView().findViewById(R.id.web_get_tax_form);
        // The form HTML is loaded as data into the WebView, so the last loaded data holds the
        // account and year selectors.
        String form = org.robolectric.Shadows.shadowOf(web).getLastLoadData().data;
        // The year is taken in GMT+7, and the form offers the three years before it, newest first.
        int year = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT+7")).get(java.util.Calendar.YEAR);
        assertTrue(form, form.contains("<select name='taxAcc'><option value='PM001R'>PM001R - Demo Investor</option><option value='PM001M'>PM001M - Demo Investor</option></select>"));
        // %1$d, %2$d and %3$d repeat each year as the option label.
        assertTrue(form, form.contains(String.format("<select name='taxYear'><option value='%d'>%1$d</option><option value='%d'>%2$d</option><option value='%d'>%3$d</option></select>", year - 1, year - 2, year - 3)));

        // What the page's script hands to the bridge when the user taps Get Report.
        app.stock.board.TaxReportFragment.TaxJsBridge bridge = (app.stock.board.TaxReportFragment.TaxJsBridge) org.robolectric.Shadows.shadowOf(web).getJavascriptInterface("Mobile3");
        List<?> requests = (List<?>) field(market(), "taxRequests");
        // Arguments are account, year and report type; S asks for the summary report.
        bridge.callReport("PM001M", String.valueOf(year - 2), "S");
        String reply = host.awaitAlert("Stock Trader");
        // The request number is the count of requests after this one was added.
        assertEquals("Your summary tax report request is registered as TR" + requests.size() + "; it will be sent to the e-mail address of your account.", reply);
        assertTrue(requests.get(requests.size() - 1).toString().contains("\"orderType\":\"S\",\"account\":\"PM001M\",\"year\":" + (year - 2)));

        // The stand-in refuses a form it does not know, and the page shows its reason.
        bridge.callReport("PM001M", String.valueOf(year - 1), "Q");
        assertEquals("Unknown report type Q", host.awaitAlert("Stock Trader"));

        // A year that is no number stops the request.
        int sent = requests.size();
        // An empty year makes callReport throw NumberFormatException to the caller before any
        // request is sent.
        assertThrows(NumberFormatException.class, () -> bridge.callReport("PM001M", "", "D"));
        host.run(1000);
        assertEquals(sent, requests.size());
        // No alert dialog may be left open after the failed call.
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    private static app.stock.board.NoticeContainerFragment openNotices(Host host) {
        host.openMenu("Portfolio");
        // Tab 3 of the Portfolio pager is the notice container.
        return (app.stock.board.NoticeContainerFragment) host.tab(3);
    }

    /** Add, pick the stock by the start of its code, choose above or below, type the price, submit. */
    private static void addNotice(Host host, app.stock.board.NoticeContainerFragment box, String search, boolean higher, long price) {
        // Each tap swaps the container's child page, so each page is looked up again with child
        // and the host is paused after each step.
        child(box, app.stock.board.NoticeFragment.class).getView().findViewById(R.id.btn_add_new_notice).performClick();
        host.run(300);
        View pick = child(box, app.stock.board.NoticeStockFragment.class).getView();
        ((EditText) pick.findViewById(R.id.notice_search_stock)).setText(search);
        host.run(200);
        ((ListView) pick.findViewById(R.id.notice_stock_table)).performItemClick(null, 0, 0);
        host.run(300);
        View form = child(box, app.stock.board.NoticeAddFragment.class).getView();
        ((android.widget.RadioGroup) form.findViewById(R.id.notice_price_condition)).check(higher ? R.id.notice_price_higher : R.id.notice_price_lower);
        ((EditText) form.findViewById(R.id.notice_target_price)).setText(String.valueOf(price));
        form.findViewById(R.id.notice_entry_submit).performClick();
        // Gives the submit request time to finish before the caller reads the list.
        host.run(1000);
    }

    private static View tick(Host host, app.stock.board.NoticeContainerFragment box, int row) {
        ListView list = child(box, app.stock.board.NoticeFragment.class).getView().findViewById(R.id.notice_table_body);
        // Draws the row fresh with no convertView and ticks its box; the view is returned so the
        // caller can reuse it.
        View drawn = list.getAdapter().getView(row, null, list);
        ((android.widget.CheckBox) drawn.findViewById(R.id.notice_check_selected)).setChecked(true);
        host.run(100);
        return drawn;
    }

    /** stock|price|higher or lower|waiting or sent, as the stand-in holds the user's alerts. */
    private static List<String> notices(String user) {
        List<String> rows = new ArrayList<>();
        List<?> all = (List<?>) ((Map<?, ?>) field(market(), "notices")).get(user);
        // A user with no alerts yields an empty list instead of failing.
        for (Object n : all == null ? List.of() : all)
            rows.add(field(n, "stock") + "|" + num((long) field(n, "price")) + "|" + (field(n, "type").equals("HPRICE") ? "higher" : "lower") + "|" + ((boolean) field(n, "sent") ? "sent" : "waiting"));
        return rows;
    }

    /** The alert list as drawn: stock|price|condition icon|status icon. */
    private static List<String> noticeRows(app.stock.board.NoticeContainerFragment box) {
        ListView list = child(box, app.stock.board.NoticeFragment.class).getView().findViewById(R.id.notice_table_body);
        List<String> rows = new ArrayList<>();
        // Before the list has an adapter, the drawn list counts as empty.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View r = list.getAdapter().getView(i, null, list);
            rows.add(text(r, R.id.notice_row_stock) + "|" + text(r, R.id.notice_row_price)
                    + "|" + (icon(r, R.id.notice_row_image_price_cond) == R.drawable.hprice_notice ? "higher" : "lower")
                    + "|" + (icon(r, R.id.notice_row_image_status) == R.drawable.inactive_notice ? "sent" : "waiting"));
        }
        return rows;
    }

    private static int icon(View row, int id) {
        // Robolectric records the resource id a drawable was created from; that id is compared
        // with the expected icon.
        return org.robolectric.Shadows.shadowOf(((android.widget.ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** title|message of each inbox entry the stand-in keeps for the user, newest first. */
    private static List<String> inbox(String user) {
        List<String> rows = new ArrayList<>();
        // A user without inbox entries gives an empty list.
        List<?> all = (List<?>) ((Map<?, ?>) field(market(), "inbox")).get(user);
        for (Object m : all == null ? List.of() : all)
        { // (the stand-in's Gson is another class loader's: read the entry through its text)
            com.google.gson.JsonObject o = com.google.gson.JsonParser.parseString(m.toString()).getAsJsonObject();
            rows.add(o.get("title").getAsString() + "|" + o.get("message").getAsString());
        }
        return rows;
    }

    private static Fragment child(Fragment parent, Class<? extends Fragment> type) {
        // Only an instance of the type that still has a view counts; detached instances from
        // earlier page swaps are skipped.
        for (Fragment f : parent.getChildFragmentManager().getFragments()) if (type.isInstance(f) && f.getView() != null) return f;
        throw new AssertionError("no " + type.getSimpleName() + " in " + parent.getChildFragmentManager().getFragments());
    }

    /** Another investor (the sharia account for sharia stocks, else the regular one) buys one lot at the best offer. */
    private static void tradeOneLot(String code) {
        // The buyer is chosen by the stock's sharia flag; the order is one lot at the first best
        // offer price on RG.
        boolean sharia = (boolean) field(((Map<?, ?>) field(market(), "stocks")).get(code), "sharia");
        call(market(), "placeOrder", account(sharia ? "PM002S" : "PM001R"), code, "RG", 0, (long) call(market(), "bestPrice", code, "RG", 1), 1L, 0, "test");
    }

    private static String workspace(String user, String name) {
        // Reads a named entry from the user's workspaces map, returning null when it is absent.
        return (String) ((Map<?, ?>) field(((Map<?, ?>) field(market(), "users")).get(user), "workspaces")).get(name);
    }

    private static androidx.viewpager.widget.PagerAdapter pages(Host host) {
        // The pager adapter holds the Portfolio pages in tab order.
        return ((androidx.viewpager.widget.ViewPager) host.main.findViewById(R.id.pager)).getAdapter();
    }

    /** code|last price of each stock as the stand-in has it now. */
    private static List<String> quoted(List<String> codes) {
        List<String> rows = new ArrayList<>();
        // Expected rows use the market's last price, or its previous one per the method name.
        for (String c : codes) rows.add(c + "|" + num((long) call(market(), "lastOrPrev", c)));
        return rows;
    }

    /** code|last price of each row of a quote list, as its rows draw themselves. */
    private static List<String> drawn(ListView list) {
        List<String> rows = new ArrayList<>();
        // Keeps the second and third fields of each drawn row and drops the first.
        for (String row : rows(list, "|")) rows.add(row.split("\\|")[1] + "|" + row.split("\\|")[2]);
        return rows;
    }

    /** The combined page's balance row of an account: id, limit, stock value, nett today, previous, end, equity, points, ratio. */
    private static List<String> balanceRow(String id) {
        List<String> cash = cash(id);
        // The combined page's balance row reuses the cash rows, reordered into the page's column
        // order.
        return List.of(id, part(cash, "Trading Limit"), part(cash, "Stock Value"), part(cash, "Nett Today"), part(cash, "Previous Balance"),
                part(cash, "End Balance"), part(cash, "Equity"), part(cash, "Issued Point"), part(cash, "Ratio"));
    }

    private static String part(List<String> rows, String title) {
        // The title is matched with its separator, so one title cannot match a longer title that
        // starts with it.
        for (String r : rows) if (r.startsWith(title + "|")) return r.substring(title.length() + 1);
        throw new AssertionError(title);
    }

    /**
     * Removes thousands separators; for example, "1,234.50" becomes 1234.5.
     */
    private static double number(String s) { return Double.parseDouble(s.replace(",", "")); }

    /** A stock and price at which one lot bought now trades at once (the best offer), within the account's means. */
    private static String[] crossingBuy(String account) {
        // The first listed stock with an offer wins; an ask of 0 means there is nothing to buy
        // from.
        for (String code : new String[]{"MNRL", "KNSM", "TLKO", "PANS", "ASTR", "BKSA"}) {
            long ask = (long) call(market(), "bestPrice", code, "RG", 1);
            // One lot plus 1% must fit under the buy limit; for example, an ask of 500 needs a
            // limit above 50,500.
            if (ask > 0 && ask * 100 * 1.01 < (double) call(market(), "buyLimit", account(account))) return new String[]{code, String.valueOf(ask)};
        }
        throw new AssertionError("no offer to buy from at the stand-in");
    }

    private static double value(List<String> rows, String titleStart) {
        // The title only has to start the row, so "T+2" matches a row like "T+2 dd-MM-yyyy|…".
        for (String r : rows) if (r.startsWith(titleStart)) return number(r.substring(r.indexOf('|') + 1));
        throw new AssertionError(titleStart + " not in " + rows);
    }

    // ------------------------------------------------------------------ what the stand-in holds now
    /** Rows the holdings list should show for an account: code|average|lots|stock value, by code. */
    private static List<String> holdings(String account) {
        Object a = account(account);
        List<String> rows = new ArrayList<>();
        for (Object h : ((Map<?, ?>) field(a, "pos")).values()) {
            long shares = (long) field(h, "shares"), last = (long) call(market(), "lastOrPrev", field(h, "stock"));
            // The average is rounded to two decimals (1234.567 shows as 1,234.57), and lots use
            // integer division by 100.
            rows.add(field(h, "stock") + "|" + num(Math.round((double) field(h, "average") * 100) / 100.0) + "|" + num(shares / 100) + "|" + num(shares * last));
        }
        return rows;
    }

    /** Rows the cash balance list should show for an account (title|value). */
    private static List<String> cash(String account) {
        Object a = account(account);
        // Cash and projected balance are rounded to whole units before they are formatted.
        double cash = Math.round((double) field(a, "cash")), projected = Math.round((double) call(market(), "cashProjected", a));
        double value = 0, gain = 0;
        for (Object h : ((Map<?, ?>) field(a, "pos")).values()) {
            long shares = (long) field(h, "shares"), last = (long) call(market(), "lastOrPrev", field(h, "stock"));
            value += shares * last;
            // Gain is rounded per holding and then summed, so it can differ by a unit from
            // rounding the total.
            gain += Math.round((last - (double) field(h, "average")) * shares);
        }
        List<String> rows = new ArrayList<>();
        // The trading limit is floored rather than rounded.
        rows.add("Trading Limit|" + num(Math.floor((double) call(market(), "buyLimit", a))));
        rows.add("Stock Value|" + num(value));
        rows.add("Previous Balance|" + num(cash));
        rows.add("Nett Today|" + num(Math.round((double) field(a, "todayNet"))));
        rows.add("End Balance|" + num(projected));
        rows.add("Equity|" + num(projected + value));
        // Issued points are the traded value in millions, truncated; for example, 12,500,000 gives
        // 12.
        rows.add("Issued Point|" + num((long) ((double) field(a, "tradedValue") / 1_000_000)));
        double loan = Math.max(0, -projected); // the stand-in's margin ratio: (stock value - loan) / stock value
        // With no loan the ratio is 100%; with value 1,000,000 and projected -200,000 the loan is
        // 200,000, which gives 80.00%.
        rows.add("Ratio|" + String.format(Locale.US, "%,.2f%%", loan == 0 ? 100 : Math.round((value - loan) / value * 10000) / 100.0));
        for (int d = 0; d <= 4; d++)
            rows.add("T+" + d + " " + new java.text.SimpleDateFormat("dd-MM-yyyy").format(call(market(), "businessDay", d)) + "|" + num(d < 2 ? cash : projected));
        rows.add("Gain/Loss|" + num(gain));
        return rows;
    }

    // ------------------------------------------------------------------ the screen
    /** Waits until both sides agree (each read anew), then asserts it. */
    private static <T> void awaitSame(Host host, Supplier<T> expected, Supplier<T> actual) {
        // Polls up to 15 seconds, then asserts again so that a timeout fails with both values in
        // the message.
        host.await(() -> expected.get().equals(actual.get()), 15000);
        assertEquals(expected.get(), actual.get());
    }

    private static PortfolioFragment portfolio(Host host, FeedConfig.OrderListType type) {
        // Returns the first portfolio fragment of the wanted type, in the order Host.fragments
        // lists them.
        for (PortfolioFragment f : host.fragments(PortfolioFragment.class)) if (f.getPortfolioType() == type) return f;
        throw new AssertionError("no portfolio page " + type);
    }

}
