/*
 * Logs into the app on a Robolectric runner and checks the side menu, stock search, tablet pager,
 * IHSG header and the four Market screens against figures read from the market object that
 * Host.market() returns. Each test goes through login(), which stores the Host in a field so
 * leaveTheApp can close it afterwards. Trades are placed with Host.memberOrder at the opposite
 * side's best price. host.await then polls until the drawn rows match. Expected rows are rebuilt
 * by reflection over the market's maps and formatted with num, shortOne and shortTwo, and several
 * builders lock the market so all their figures come from one moment.
 */
package id.co.belviria.postmaterial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static id.co.belviria.postmaterial.Host.click;
import static id.co.belviria.postmaterial.Host.drawn;
import static id.co.belviria.postmaterial.Host.rows;
import static id.co.belviria.postmaterial.Host.shortTwo;
import static id.co.belviria.postmaterial.Host.text;

import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.adapter.TabPagerAdapter;
import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.StockData;
import app.fragment.RunningTradeFragment;
import app.keyindicator.TradeBookFragment;
import app.stock.board.StockBoardFragment;
import app.trading.buysell.BuySellFragment;

/**
 * The navigation and Market jobs, each from the launcher activity against the stand-ins: the side menu and its tabs,
 * the stock search, the tablet pager, the IHSG header, running trade, stock quote, broker quote, broker activity and
 * the feed reconnect. Expected figures are read from the stand-in's Market at the time of the check.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketJobsTest {
    private Host host;

    @After
    public void leaveTheApp() {
        // The field stays null when a test fails inside Host.launch or loginToMain, because the
        // assignment in login never happens.
        if (host != null) host.close();
    }

    // ------------------------------------------------------------------ navigation

    @Test
    public void sideMenuListsTheCategoriesAndEachOpensItsTabsAndScreens() {
        Host host = login();
        ListView menu = host.main.findViewById(R.id.listView_menu);
        List<String> titles = new ArrayList<>();
        // Each menu item's title is read through a reflective getTitle call, and the list is
        // compared in adapter order, so reordering the menu fails this test.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) titles.add(ReflectionHelpers.callInstanceMethod(menu.getAdapter().getItem(i), "getTitle"));
        assertEquals(Arrays.asList("Market", "Stock", "Highlights", "Chart", "Company", "Research", "Corp. Action", "Orders", "Portfolio", "Account",
                "Customer Care", "Tell Friend", "About", "Logout PIN", "Logout"), titles);

        // Per row, the first entry is both the menu title to open and the expected header text;
        // the rest are the pager's page titles in order.
        String[][] tabs = {
                {"Stock", "OVERVIEW", "COMPLETE BOOK", "SUMMARY", "KEY INDICATOR"},
                {"Highlights", "STOCK WATCH", "INDICES", "REGIONAL INDEX", "CURRENCIES"},
                {"Company", "PROFILE", "FINANCIAL", "COMPARE"},
                {"Research", "ACME NEWS", "DAILY TECHNICAL", "TRADING IDEA"},
                {"Orders", "ORDER LIST", "TRADE LIST", "ORDER TRACKING", "CONDITIONAL ORDER"},
                {"Account", "FUND WITHDRAWAL", "CHANGE PASSWORD", "CHANGE PIN"},
                {"Customer Care", "CALL", "EMAIL", "ADDRESS"},
                {"About", "PROFILE", "DISCLAIMER"},
                {"Market", "RUNNING", "STOCK QUOTE", "BROKER QUOTE", "BROKER ACTIVITIES"}};
        for (String[] category : tabs) {
            host.openMenu(category[0]);
            // Dropping the first entry leaves only the tab titles; this is a view over the array,
            // not a copy.
            List<String> expected = Arrays.asList(category).subList(1, category.length);
            assertEquals(category[0], expected, pageTitles(mainPager(host)));
            assertEquals(category[0], text(host.main, R.id.textView_header));
            for (int i = 0; i < 4; i++) // the strip shows one tab a page, four at most
                assertEquals(category[0] + " tab " + i, i < expected.size(), host.main.findViewById(TAB_BUTTONS[i]).getVisibility() == View.VISIBLE);
            // Walking from the last tab down to the first means each click after the first moves
            // to a different page and the loop ends back on tab 0, so a button that does nothing
            // fails the getCurrentItem check.
            for (int i = expected.size() - 1; i >= 0; i--) {
                host.main.findViewById(TAB_BUTTONS[i]).performClick();
                // Gives the click's page change and sub-header update 100 ms to run before they
                // are read.
                host.run(100);
                assertEquals(i, mainPager(host).getCurrentItem());
                assertEquals(expected.get(i), text(host.main, R.id.textView_subHeader));
                // A non-null view shows the page's fragment was created and laid out, not only
                // listed by the adapter.
                assertNotNull(category[0] + " " + expected.get(i) + " has its screen", page(host, i).getView());
            }
        }

        // Portfolio has more pages than the strip's four tabs
        host.openMenu("Portfolio");
        // Only the first two and the last Portfolio titles are pinned, so pages in between may
        // change without failing this test.
        List<String> portfolio = pageTitles(mainPager(host));
        assertEquals(Arrays.asList("PORTFOLIO", "PERSONAL QUOTE"), portfolio.subList(0, 2));
        assertEquals("TAX REPORT", portfolio.get(portfolio.size() - 1));
        // The fourth tab button is expected visible because Portfolio has more than four pages.
        assertEquals(View.VISIBLE, host.main.findViewById(R.id.imageView_tabButton4).getVisibility());
    }

    @Test
    public void stockSearchFiltersTheStockListAndSetsTheActiveStock() {
        Host host = login();
        // Opens the search panel; the 300 ms run lets it become visible before the check.
        host.main.findViewById(R.id.button_searchStock).performClick();
        host.run(300);
        assertEquals(View.VISIBLE, host.main.findViewById(R.id.linearLayout_search).getVisibility());
        EditText input = host.main.findViewById(R.id.editText_mainSearch);
        ListView results = host.main.findViewById(R.id.listView_stockSearch);

        // The expected list applies the same rule to the market data: a code containing "RA" or a
        // name that contains "RA" once uppercased, in the order of the market's stock map.
        input.setText("ra"); // code or name, either case
        List<String> expected = new ArrayList<>();
        for (String code : stockCodes())
            if (code.contains("RA") || ((String) ReflectionHelpers.getField(stock(code), "name")).toUpperCase(Locale.ROOT).contains("RA")) expected.add(code);
        assertEquals(expected, codes(results.getAdapter()));

        // An empty filter gives back every stock in the market's order.
        input.setText("");
        assertEquals(stockCodes(), codes(results.getAdapter()));

        // Two words, one of them partial, narrow the list to a single code here.
        input.setText("astra r");
        assertEquals(Arrays.asList("ASTR"), codes(results.getAdapter()));
        // Tapping the only result makes ASTR the active stock, opens the Stock category, stores
        // the code in the default shared preferences under the STOCK_CODE key, and hides the
        // search panel.
        click(results, 0);
        host.run(800);
        assertEquals("ASTR", StockData.selectedStock.getSecurityCode());
        assertEquals("Stock", text(host.main, R.id.textView_header));
        assertEquals("ASTR", android.preference.PreferenceManager.getDefaultSharedPreferences(host.main).getString(app.common.FeedConfig.ScreenField.STOCK_CODE.toString(), null));
        assertEquals(View.GONE, host.main.findViewById(R.id.linearLayout_search).getVisibility());
    }

    @Test
    @Config(qualifiers = "large-land")
    public void largeScreenShowsTheTabletPager() {
        // The large-land qualifier gives a layout that has the extra pagerTablet next to the main
        // pager.
        Host host = login();
        ViewPager tablet = host.main.findViewById(R.id.pagerTablet);
        // The tablet pager's five titles and the fragment types of its first three pages are
        // fixed.
        assertEquals(Arrays.asList("RUNNING", "PERSONAL QUOTE", "COMPLETE BOOK", "ORDER LIST", "TRADE LIST"), pageTitles(tablet));
        TabPagerAdapter adapter = (TabPagerAdapter) tablet.getAdapter();
        assertTrue(adapter.getItem(0) instanceof RunningTradeFragment);
        assertTrue(adapter.getItem(1) instanceof StockBoardFragment);
        assertTrue(adapter.getItem(2) instanceof TradeBookFragment);
        assertEquals("RUNNING", text(host.main, R.id.textView_headerTablet));
        View strip = host.main.findViewById(R.id.tabLayoutShort);
        // The loop counts down from 4 to 0 for the same reason as in the menu test: each later
        // click changes the page.
        for (int i = 4; i >= 0; i--) {
            strip.findViewById(TAB_BUTTONS[i]).performClick();
            host.run(100);
            assertEquals(i, tablet.getCurrentItem());
            // The tablet header follows the selected page's title.
            assertEquals(adapter.getPageTitle(i), text(host.main, R.id.textView_headerTablet));
            assertNotNull(adapter.getItem(i).getView());
        }
        // the first Market page of a tablet is the wide running trade, with change % and buyer and seller
        RunningTradeFragment running = (RunningTradeFragment) page(host, 0);
        // On this layout the running-trade page uses the wide header.
        assertEquals(View.VISIBLE, running.getView().findViewById(R.id.linearLayout_rtWideHeader).getVisibility());
        // Side 1 sells one lot at the best bid (side 0) through broker FF for a foreign client;
        // the buyer is whichever order rested at that bid.
        Object t = Host.memberOrder("TLKO", 1, bestPrice("TLKO", 0), 1, "FF", "F");
        // A wide row is the six narrow fields followed by change percent, buying broker and
        // selling broker.
        List<String> row = new ArrayList<>(expectedRow(t));
        long price = ReflectionHelpers.getField(t, "price"), prev = ReflectionHelpers.getField(t, "prev");
        // Change percent is computed against the trade's previous price: price 1,050 and prev
        // 1,000 give 50*100.0/1000 = "+5.00"; price 990 gives "-1.00", with the minus coming from
        // the format itself. Equal prices give "+0.00".
        row.add((price >= prev ? "+" : "") + String.format(Locale.US, "%.2f", (price - prev) * 100.0 / prev));
        // The buying broker is read from the trade's buy side, since the resting bid it hit was
        // not placed by this test.
        row.add(ReflectionHelpers.getField(ReflectionHelpers.getField(t, "buy"), "broker"));
        row.add("FF");
        assertTrue(row.toString(), host.await(() -> runningRows(running).contains(row), 10000));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void tabletRunningTradesShowAnEarlierTradeOnce() {
        // The trade is placed before login, so it already exists when the app subscribes and has
        // to come from what the app loads then.
        List<String> row = expectedRow(Host.memberOrder("ASTR", 0, bestPrice("ASTR", 1), 1, "BB", "D")); // traded before the app subscribes
        Host host = login();
        ViewPager tablet = host.main.findViewById(R.id.pagerTablet);
        // The same running-trade check runs on the main pager's first page and on the tablet
        // pager's first page.
        for (Fragment f : Arrays.asList(page(host, 0), ((TabPagerAdapter) tablet.getAdapter()).getItem(0))) {
            RunningTradeFragment running = (RunningTradeFragment) f;
            // Only the first six fields are compared, because wide rows add change percent and the
            // two brokers after the narrow fields.
            assertTrue(host.await(() -> runningRows(running).stream().anyMatch(r -> r.subList(0, 6).equals(row)), 10000));
            // Another second of running catches a second copy of the row arriving after the first,
            // which the count of exactly 1 would reject.
            host.run(1000);
            assertEquals(1, runningRows(running).stream().filter(r -> r.subList(0, 6).equals(row)).count());
        }
    }

    // ------------------------------------------------------------------ IHSG header

    @Test
    public void ihsgHeaderIsRedBelowAndYellowAtThePreviousClose() {
        Host host = login();
        // Index figures are changed on the shared market object, so the original close is saved
        // and restored in the finally block.
        Object market = Host.market();
        Object composite = Host.call(market, "index", "COMPOSITE");
        double prev = ReflectionHelpers.getField(composite, "prev");
        try {
            // Setting the close 25.5 above the last value makes the change -25.50; the write and
            // the push happen under the market's lock, and pushIndices sends the change to the
            // app.
            synchronized (market) { ReflectionHelpers.setField(composite, "prev", (double) ReflectionHelpers.getField(composite, "last") + 25.5); pushIndices(market); }
            assertTrue(host.await(() -> text(host.main, R.id.textView_ihsgChange).startsWith("-25.5"), 10000));
            assertIhsg(host, composite);
            // A close equal to the last value gives a zero change, shown as "+0.00" and coloured
            // yellow by the rule in assertIhsg.
            synchronized (market) { ReflectionHelpers.setField(composite, "prev", (double) ReflectionHelpers.getField(composite, "last")); pushIndices(market); }
            assertTrue(host.await(() -> text(host.main, R.id.textView_ihsgChange).equals("+0.00"), 10000));
            assertIhsg(host, composite);
        } finally {
            // Restored and pushed even when an assertion failed, so the app and the market end
            // with the original close.
            synchronized (market) { ReflectionHelpers.setField(composite, "prev", prev); pushIndices(market); }
        }
    }

    // ------------------------------------------------------------------ running trade

    @Test
    public void runningTradeShowsTradesOfTheMarketInTimeOrder() {
        Host host = login();
        // Page 0 of the main pager is the running-trade fragment.
        RunningTradeFragment running = (RunningTradeFragment) page(host, 0);
        // a phone's rows are narrow (time, code, board, price, lot, change), and so is the heading over them
        assertEquals(View.VISIBLE, running.getView().findViewById(R.id.linearLayout_rtNarrowHeader).getVisibility());
        // Side 0 buys three lots at the best offer (side 1) through broker GG for a foreign
        // client.
        Object a = Host.memberOrder("KNSM", 0, bestPrice("KNSM", 1), 3, "GG", "F"); // a foreign buyer takes the best offer
        Object b = Host.memberOrder("BKSA", 1, bestPrice("BKSA", 0), 2, "CC", "D"); // a domestic seller hits the best bid
        List<String> rowA = expectedRow(a), rowB = expectedRow(b);
        assertTrue("the two trades as adjacent rows", host.await(() -> {
            List<List<String>> rows = runningRows(running);
            // The row just before B's must be A's; the modulo wraps around, so with five rows and
            // B at index 0 the check looks at index 4.
            int i = rows.indexOf(rowB);
            return i >= 0 && rows.get((i + rows.size() - 1) % rows.size()).equals(rowA);
        }, 15000));
    }

    @Test
    public void shariaUserCanKeepRunningTradeAndStockQuoteToShariaStocks() {
        // The SYARIAH account is the one for which the test expects the ribbon with the sharia
        // switch.
        Host host = login("SYARIAH", "syariah123");
        List<String> sharia = new ArrayList<>();
        // The expected filtered list is every stock whose sharia flag is set, in the market's code
        // order.
        for (String code : stockCodes()) if ((boolean) ReflectionHelpers.getField(stock(code), "sharia")) sharia.add(code);

        RunningTradeFragment running = (RunningTradeFragment) page(host, 0);
        View ribbon = running.getView().findViewById(R.id.view_ribbon);
        assertEquals(View.VISIBLE, ribbon.getVisibility());
        // Turns on the sharia filter for running trade.
        ribbon.findViewById(R.id.imageView_tabSharia).performClick();
        // The test relies on TLKO being flagged sharia and BKSA not. The excluded trade is placed
        // first, so by the time the kept one shows, the other would already have been drawn had it
        // passed the filter.
        Object other = Host.memberOrder("BKSA", 0, bestPrice("BKSA", 1), 1, "BB", "D"), kept = Host.memberOrder("TLKO", 0, bestPrice("TLKO", 1), 1, "BB", "D");
        assertTrue(host.await(() -> runningRows(running).contains(expectedRow(kept)), 10000));
        assertTrue(!runningRows(running).contains(expectedRow(other)));

        // tab(1) is the stock quote screen; its list starts unfiltered and the sharia switch
        // toggles the filter on and off.
        View board = host.tab(1).getView();
        ListView list = board.findViewById(R.id.listView_quote);
        assertEquals(stockCodes(), codes(list.getAdapter()));
        board.findViewById(R.id.imageView_tabSharia).performClick();
        assertEquals(sharia, codes(list.getAdapter()));
        board.findViewById(R.id.imageView_tabSharia).performClick();
        assertEquals(stockCodes(), codes(list.getAdapter()));
    }

    // ------------------------------------------------------------------ stock quote

    @Test
    public void stockQuoteListsEveryStockSortsByColumnAndATapShowsItsBooks() {
        Host host = login();
        View board = host.tab(1).getView();
        ListView list = board.findViewById(R.id.listView_quote);
        // portrait columns: Code, Last, Chg, Chg (%), Val
        assertTrue("every stock with its quote", host.await(() -> rows(list).equals(expectedQuoteRows(0)), 20000));

        // Sorting by Last puts the highest first, with ties broken by code as in
        // expectedQuoteRows(1).
        board.findViewById(R.id.textView_quote1).performClick(); // Last: highest first
        assertEquals(expectedQuoteRows(1), rows(list));
        // A second tap reverses the whole list, including the order of ties.
        board.findViewById(R.id.textView_quote1).performClick(); // again: the other way round
        assertEquals(expectedQuoteRows(-1), rows(list));

        // a trade moves the board
        Host.memberOrder("MNRL", 1, bestPrice("MNRL", 0), 4, "GG", "F"); // a foreign seller hits the best bid
        // Tapping Code sorts back to code order; the wait covers the MNRL trade's quote update
        // reaching the board.
        board.findViewById(R.id.textView_quoteCode).performClick();
        assertTrue(host.await(() -> rows(list).equals(expectedQuoteRows(0)), 10000));

        // the settings panel swaps in the foreign columns
        board.findViewById(R.id.imageView_tabSetting).performClick();
        ListView settings = board.findViewById(R.id.listView_setting);
        // tick toggles a checkbox, so this unticks the four default columns and ticks the four
        // foreign ones.
        for (String column : new String[]{"Last", "Chg", "Chg (%)", "Val", "F.Buy", "F.Sell", "F.Vol.Buy", "F.Vol.Sell"}) tick(settings, column);
        // Tapping the cover closes the settings panel, and the 1500 ms run lets the list redraw
        // with the new columns.
        board.findViewById(R.id.view_cover).performClick();
        host.run(1500);
        assertEquals(expectedForeignRows(), rows(list));

        int row = codes(list.getAdapter()).indexOf("MNRL");
        click(list, row);
        View book = board.findViewById(R.id.linearLayout_orderBook);
        // If the wait times out, failBooks repeats the three comparisons as assertEquals so the
        // failure shows which part differs.
        assertTrue("quote, order book and trade book of MNRL", host.await(() -> detail(board).equals(expectedDetail("MNRL"))
                && rows(book.findViewById(R.id.listView_orderBook)).equals(expectedOrderBook("MNRL"))
                && rows(book.findViewById(R.id.listView_tradeBook)).equals(expectedTradeBook("MNRL")), 10000) || failBooks(board, "MNRL"));
    }

    @Test
    public void stockQuoteSwipedFullyIntoViewDropsItsLoadingCover() {
        Host host = login();
        ViewPager pager = mainPager(host);
        // A fake drag by one full width to the left brings page 1 in through the pager's own drag
        // handling rather than through setCurrentItem.
        pager.beginFakeDrag(); // the user drags the next page in by a whole screen width, slowly
        host.run(300);
        pager.fakeDragBy(-pager.getWidth());
        pager.endFakeDrag();
        assertEquals(1, pager.getCurrentItem());
        // Page 1's loading cover must be hidden once the drag has settled on that page.
        View loading = page(host, 1).getView().findViewById(R.id.view_loading_parent);
        assertTrue("the loading cover goes", host.await(() -> loading.getVisibility() == View.GONE, 10000));
    }

    @Test
    public void aTapOnTheOrderBookOpensBuyWithThatPrice() {
        Host host = login();
        // The second tab button selects page 1, the stock quote board.
        host.main.findViewById(R.id.imageView_tabButton2).performClick();
        View board = page(host, 1).getView();
        ListView list = board.findViewById(R.id.listView_quote), book = board.findViewById(R.id.listView_orderBook);
        // The wait lasts until the list has loaded and BKSA can be found by its position.
        assertTrue(host.await(() -> codes(list.getAdapter()).contains("BKSA"), 20000));
        click(list, codes(list.getAdapter()).indexOf("BKSA"));
        assertTrue(host.await(() -> rows(book).equals(expectedOrderBook("BKSA")), 10000));
        // Row 0 is the best level on each side, so a tap should fill in the best bid price.
        click(book, 0); // a tap takes the bid, a long press the offer
        // Finds the buy form among the activity's fragments; get() throws if no buy-mode
        // BuySellFragment is present.
        View buy = host.main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof BuySellFragment && !((BuySellFragment) f).isSellMode()).findFirst().get().getView();
        assertTrue(host.await(() -> text(buy, R.id.textView_stockCode).equals("BKSA"), 5000));
        assertEquals(String.valueOf(bestPrice("BKSA", 0)), text(buy, R.id.editText_price));
        // The long-press listener is called directly with a null view for row 0, which should
        // switch the price to the best offer.
        book.getOnItemLongClickListener().onItemLongClick(book, null, 0, 0);
        host.run(300);
        assertEquals(String.valueOf(bestPrice("BKSA", 1)), text(buy, R.id.editText_price));
    }

    // ------------------------------------------------------------------ broker quote

    @Test
    public void brokerQuoteShowsEachBrokersBuyAndSellPerBoard() {
        Host host = login();
        // tab(2) is the broker quote screen; its default columns are BROKER_VALUES, summed over
        // all boards.
        View board = host.tab(2).getView();
        ListView list = board.findViewById(R.id.listView_quote);
        // portrait columns: B.Val, S.Val, N.Val, T.Val of all boards together, brokers by name
        assertTrue("every broker, all boards", host.await(() -> rows(list).equals(expectedBrokerRows(null, BROKER_VALUES)), 15000));

        // the settings panel swaps in the frequency and volume columns
        board.findViewById(R.id.imageView_tabSetting).performClick();
        ListView settings = board.findViewById(R.id.listView_setting);
        // Unticks the four value columns, then ticks the four count columns, which leaves only the
        // counts shown.
        for (String column : BROKER_VALUES) tick(settings, column);
        for (String column : BROKER_COUNTS) tick(settings, column);
        board.findViewById(R.id.view_cover).performClick();
        host.run(1500);
        assertEquals(expectedBrokerRows(null, BROKER_COUNTS), rows(list));

        // a trade on the cash board (TN) shows on the TN tab only
        Host.memberOrder("TLKO", "TN", 0, bestPrice("TLKO", "TN", 1), 2, "FF", "F");
        // The TN tab is awaited because it must pick up the new trade; the RG and NG tabs are
        // compared at once, since that trade is on TN only.
        board.findViewById(R.id.textView_tabTN).performClick();
        assertTrue("TN board", host.await(() -> rows(list).equals(expectedBrokerRows("TN", BROKER_COUNTS)), 10000));
        board.findViewById(R.id.textView_tabRG).performClick();
        assertEquals(expectedBrokerRows("RG", BROKER_COUNTS), rows(list));
        board.findViewById(R.id.textView_tabNG).performClick();
        assertEquals(expectedBrokerRows("NG", BROKER_COUNTS), rows(list));
    }

    // ------------------------------------------------------------------ broker activity

    @Test
    public void brokerActivityShowsOneBrokersStocksDomesticAndForeignAndATapShowsTheBook() {
        Host host = login();
        // tab(3) is the broker activity screen; a search picks which broker it shows.
        View board = host.tab(3).getView();
        board.findViewById(R.id.button_searchBroker).performClick();
        host.run(300);
        ((EditText) board.findViewById(R.id.editText_brokerSearch)).setText("alpha");
        ListView brokers = board.findViewById(R.id.listView_brokerSearch);
        // Exactly one broker must match "alpha", and the title check below expects that broker to
        // be AA.
        assertEquals(1, brokers.getAdapter().getCount());
        click(brokers, 0);
        assertEquals(brokerName("AA"), text(board, R.id.textView_quoteTitle));
        ListView list = board.findViewById(R.id.listView_quote);
        // portrait columns: D.BVal, D.SVal, F.BVal, F.SVal of broker AA, one row a stock
        assertTrue("AA's stocks", host.await(() -> rows(list).equals(expectedActivityRows("AA")), 15000));

        // AA buys five lots for a foreign client, which changes AA's F.BVal figure for PANS.
        Object t = Host.memberOrder("PANS", 0, bestPrice("PANS", 1), 5, "AA", "F"); // AA buys for a foreign client
        assertTrue("AA's foreign buy", host.await(() -> rows(list).equals(expectedActivityRows("AA")), 10000));

        // the user taps once the trade's quote has reached the app (the panel draws the quote the app holds at the tap)
        long price = (long) ReflectionHelpers.getField(t, "price");
        // The tap waits until the app's own RG quote for PANS carries the trade's price, because
        // the panel draws that held quote.
        assertTrue(host.await(() -> FormatUtil.findStock("PANS", FeedConfig.ReportCategory.RG).getLastPrice() == price, 10000));
        // Rows are in code order, so the stock's index in stockCodes() is also its row.
        click(list, stockCodes().indexOf("PANS"));
        View book = board.findViewById(R.id.linearLayout_orderBook);
        assertTrue("quote, order book and trade book of PANS", host.await(() -> detail(board).equals(expectedDetail("PANS"))
                && rows(book.findViewById(R.id.listView_orderBook)).equals(expectedOrderBook("PANS"))
                && rows(book.findViewById(R.id.listView_tradeBook)).equals(expectedTradeBook("PANS")), 10000) || failBooks(board, "PANS"));
    }

    // ------------------------------------------------------------------ feed reconnect

    @Test
    public void afterTheFeedDropsTheAppReconnectsAndResubscribes() {
        Host host = login();
        RunningTradeFragment running = (RunningTradeFragment) page(host, 0);
        // Rows must be flowing before the drop, so a later trade shows that the feed really came
        // back.
        assertTrue(host.await(() -> !runningRows(running).isEmpty(), 10000));
        Object feed = ReflectionHelpers.getField(Host.standIn(), "feed");
        // Closes every feed connection the server side holds.
        for (Object client : (List<?>) ReflectionHelpers.getField(feed, "clients")) Host.call(client, "close");
        host.run(2000);

        // the reconnect waits StockData.reconnectDelaySeconds seconds, then the running trade and the indices flow again
        assertTrue("a new feed connection", host.await(() -> !((List<?>) ReflectionHelpers.getField(feed, "clients")).isEmpty(), 30000));
        // A further two seconds let the resubscription finish before the next trade is placed.
        host.run(2000);
        Object t = Host.memberOrder("ASTR", 0, bestPrice("ASTR", 1), 1, "BB", "D");
        assertTrue("a trade after the reconnect", host.await(() -> runningRows(running).contains(expectedRow(t)), 10000));
        // The composite is fetched again after the reconnect, and the header must match its
        // current figures.
        assertIhsg(host, Host.call(Host.market(), "index", "COMPOSITE"));
    }

    // ------------------------------------------------------------------ helpers: app side

    private static final int[] TAB_BUTTONS = {R.id.imageView_tabButton1, R.id.imageView_tabButton2, R.id.imageView_tabButton3,
            R.id.imageView_tabButton4, R.id.imageView_tabButton5};

    /**
     * DEMO is the default account for every test except the sharia one.
     */
    private Host login() {
        return login("DEMO", "demo123");
    }

    private Host login(String user, String password) {
        // Assigns the field and returns the same Host, so @After closes whatever the test used.
        return host = Host.launch().loginToMain(user, password);
    }

    private static ViewPager mainPager(Host host) {
        return host.main.findViewById(R.id.pager);
    }

    /**
     * Asks the main pager's adapter for the fragment at index i; the tests treat 0 as running
     * trade and 1 as stock quote.
     */
    private static Fragment page(Host host, int i) {
        return ((TabPagerAdapter) mainPager(host).getAdapter()).getItem(i);
    }

    private static List<String> pageTitles(ViewPager pager) {
        List<String> out = new ArrayList<>();
        // Each page title goes through toString, so a page with no title would throw here.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) out.add(pager.getAdapter().getPageTitle(i).toString());
        return out;
    }

    private static List<String> codes(Adapter adapter) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // List items are either Position2, read by security code, or Holding, read by code;
            // any other item type fails the cast.
            out.add(item instanceof app.model.Position2 ? ((app.model.Position2) item).getSecurityCode() : ((app.model.Holding) item).getCode());
        }
        return out;
    }

    /** The running-trade rows as drawn, in row order. */
    @SuppressWarnings("unchecked")
    private static List<List<String>> runningRows(RunningTradeFragment fragment) {
        List<List<String>> out = new ArrayList<>();
        // Reads the fragment's tradeViews field, keeps the rows in that order and skips rows that
        // drew no text, such as empty slots.
        for (View row : (List<View>) ReflectionHelpers.getField(fragment, "tradeViews")) {
            List<String> texts = drawn(row);
            if (!texts.isEmpty()) out.add(texts);
        }
        return out;
    }

    /**
     * BROKER_VALUES are the broker quote's default columns and BROKER_COUNTS the alternate set;
     * expectedBrokerRows maps each name to a figure.
     */
    private static final List<String> BROKER_VALUES = Arrays.asList("B.Val", "S.Val", "N.Val", "T.Val"),
            BROKER_COUNTS = Arrays.asList("B.Freq", "B.Vol", "S.Freq", "S.Vol");

    /** Ticks (or unticks) one column in a settings list, as a tap on its check box does. */
    private static void tick(ListView settings, String column) {
        // Every row whose item's getName matches is toggled: the row view is built fresh with a
        // null convertView and its checkbox is clicked so its listener runs.
        for (int i = 0; i < settings.getAdapter().getCount(); i++)
            if (column.equals(ReflectionHelpers.callInstanceMethod(settings.getAdapter().getItem(i), "getName")))
                settings.getAdapter().getView(i, null, settings).findViewById(R.id.checkBox_setting).performClick();
    }

    /** The quote panel above the books: code, last, and the day's volume (shares) and value. */
    private static List<String> detail(View board) {
        // The day's volume and value are the value fields of the status_7 and status_8 blocks.
        return Arrays.asList(text(board, R.id.textView_stockCode), text(board, R.id.textView_lastValue),
                text(board.findViewById(R.id.status_7), R.id.textView_statusValue), text(board.findViewById(R.id.status_8), R.id.textView_statusValue));
    }

    private static List<String> expectedDetail(String code) {
        Object q = quote(code, "RG");
        // Last comes from shownLast, so an untraded stock shows its previous close; volume and
        // value use shortOne.
        return Arrays.asList(code, num(shownLast(code)), shortOne((long) ReflectionHelpers.getField(q, "volume")), shortOne((long) ReflectionHelpers.getField(q, "value")));
    }

    private static boolean failBooks(View board, String code) {
        View book = board.findViewById(R.id.linearLayout_orderBook);
        // Each assertEquals throws with a diff on mismatch; false is returned only when all three
        // happen to match by now.
        assertEquals(expectedDetail(code), detail(board));
        assertEquals(expectedOrderBook(code), rows(book.findViewById(R.id.listView_orderBook)));
        assertEquals(expectedTradeBook(code), rows(book.findViewById(R.id.listView_tradeBook)));
        return false;
    }

    private static void assertIhsg(Host host, Object composite) {
        // Example: last 7,000.00 and prev 7,025.50 give diff -25.50, an empty sign, "-25.50" and
        // -25.5*100/7025.5 = "-0.36%".
        double prev = ReflectionHelpers.getField(composite, "prev"), last = ReflectionHelpers.getField(composite, "last"), diff = last - prev;
        String sign = diff >= 0 ? "+" : "";
        // Only the value is awaited; once it matches, the change and percent texts are expected to
        // already agree.
        assertTrue(host.await(() -> text(host.main, R.id.textView_ihsgValue).equals(String.format(Locale.US, "%,.2f", last)), 10000));
        assertEquals(sign + String.format(Locale.US, "%,.2f", diff), text(host.main, R.id.textView_ihsgChange));
        assertEquals(sign + String.format(Locale.US, "%,.2f%%", diff * 100 / prev), text(host.main, R.id.textView_ihsgChangePercent));
        // Green above the close, red below it, yellow when equal; all three header texts must
        // share that colour.
        int color = ContextCompat.getColor(host.main, diff > 0 ? R.color.kim_ihsg_green : diff < 0 ? R.color.ihsg_red_font : R.color.kim_view_yellow);
        for (int id : new int[]{R.id.textView_ihsgValue, R.id.textView_ihsgChange, R.id.textView_ihsgChangePercent})
            assertEquals(color, ((TextView) host.main.findViewById(id)).getCurrentTextColor());
    }

    // ------------------------------------------------------------------ helpers: the stand-in's market

    private static List<String> stockCodes() {
        // Keeps the stocks map's key order, and the copy lets callers sort without touching the
        // market's map.
        return new ArrayList<>(((Map<String, ?>) ReflectionHelpers.getField(Host.market(), "stocks")).keySet());
    }

    private static Object stock(String code) {
        return ((Map<String, ?>) ReflectionHelpers.getField(Host.market(), "stocks")).get(code);
    }

    /**
     * Quotes are kept per board; RG is the board the quote screens here are checked against.
     */
    private static Object quote(String code, String board) {
        return Host.call(Host.market(), "quote", code, board);
    }

    private static long bestPrice(String code, int side) {
        return bestPrice(code, "RG", side);
    }

    /**
     * Side 0 is the best bid and side 1 the best offer, as the trades in the tests use them.
     */
    private static long bestPrice(String code, String board, int side) {
        return (long) Host.call(Host.market(), "bestPrice", code, board, side);
    }

    private static void pushIndices(Object market) {
        try {
            // The Change class is loaded through the market's own class loader, and its
            // constructor is made accessible before use.
            java.lang.reflect.Constructor<?> c = market.getClass().getClassLoader().loadClass("standin.Market$Change").getDeclaredConstructor();
            c.setAccessible(true);
            Object change = c.newInstance();
            // Flags only the indices as changed, then fire sends it out; callers hold the market's
            // lock around the field write and this call.
            ReflectionHelpers.setField(change, "indices", true);
            Host.call(market, "fire", change);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String brokerName(String code) {
        // Each brokers map value is an array whose first element is the broker's name.
        return (String) ((Object[]) ((Map<String, ?>) ReflectionHelpers.getField(Host.market(), "brokers")).get(code))[0];
    }

    /** {buy trades, buy value, buy volume, sell trades, sell value, sell volume} of a broker on a board, or of all boards (null). */
    private static long[] brokerQuote(String broker, String board) {
        // Keys are "broker|board", and a missing key counts as six zeros. A null board sums RG, NG
        // and TN, so a buy value of 500 on RG and 200 on TN gives 700.
        Map<String, long[]> quotes = ReflectionHelpers.getField(Host.market(), "brokerQuote");
        long[] sum = new long[6];
        for (String b : new String[]{"RG", "NG", "TN"})
            if (board == null || board.equals(b)) { long[] v = quotes.getOrDefault(broker + "|" + b, new long[6]); for (int i = 0; i < 6; i++) sum[i] += v[i]; }
        return sum;
    }

    /** Broker quote rows: row number, broker code, then the columns; brokers in the order of their names. */
    private static List<String> expectedBrokerRows(String board, List<String> columns) {
        // Read under the market's lock, so every row comes from the same state.
        Object market = Host.market();
        synchronized (market) {
            List<String> brokers = new ArrayList<>(((Map<String, ?>) ReflectionHelpers.getField(market, "brokers")).keySet());
            // Brokers are ordered by name ignoring case, not by code.
            brokers.sort((x, y) -> brokerName(x).compareToIgnoreCase(brokerName(y)));
            List<String> out = new ArrayList<>();
            for (String broker : brokers) {
                long[] q = brokerQuote(broker, board);
                // Row numbers start at 1 and follow the sorted order.
                List<String> row = new ArrayList<>(Arrays.asList("" + (out.size() + 1), broker));
                for (String column : columns)
                    row.add(shortOne(column.equals("B.Freq") ? q[0] : column.equals("B.Val") ? q[1] : column.equals("B.Vol") ? q[2]
                            : column.equals("S.Freq") ? q[3] : column.equals("S.Val") ? q[4] : column.equals("S.Vol") ? q[5]
                            : column.equals("N.Val") ? q[1] - q[4] : q[1] + q[4]));
                out.add(String.join(" | ", row));
            }
            return out;
        }
    }

    /** The 12 figures of a broker in a stock: domestic buy value, volume, trades, sell value, volume, trades, then the same foreign. */
    private static Object activity(String broker, String stock) {
        // Keys are "broker|stock", and a broker with no trades in the stock gets twelve zeros.
        return ((Map<String, long[]>) ReflectionHelpers.getField(Host.market(), "activity")).getOrDefault(broker + "|" + stock, new long[12]);
    }

    /** Broker activity rows: row number, stock, D.BVal, D.SVal, F.BVal, F.SVal; stocks in code order. */
    private static List<String> expectedActivityRows(String broker) {
        Object market = Host.market();
        synchronized (market) {
            List<String> out = new ArrayList<>();
            for (String code : stockCodes()) {
                long[] a = (long[]) activity(broker, code);
                // Indexes 0, 3, 6 and 9 are the domestic buy and sell values and the foreign buy
                // and sell values, formatted with shortTwo.
                out.add(String.join(" | ", "" + (out.size() + 1), code, shortTwo(a[0]), shortTwo(a[3]), shortTwo(a[6]), shortTwo(a[9])));
            }
            return out;
        }
    }

    private static String num(long v) {
        // US grouping, so 1234567 gives "1,234,567" and -50 gives "-50".
        return String.format(Locale.US, "%,d", v);
    }

    /** A running-trade row of the portrait list: time, code, board, price, lots, change. */
    private static List<String> expectedRow(Object trade) {
        // Zero or positive change gets a "+", and a negative one carries num's own minus: price
        // 1,000 and prev 1,050 give "-50".
        long price = ReflectionHelpers.getField(trade, "price"), prev = ReflectionHelpers.getField(trade, "prev");
        return Arrays.asList(ReflectionHelpers.getField(trade, "time"), ReflectionHelpers.getField(trade, "stock"),
                ReflectionHelpers.getField(trade, "board"), num(price), num(ReflectionHelpers.getField(trade, "lots")),
                (price >= prev ? "+" : "") + num(price - prev));
    }

    /** Stock quote rows (RG) as the portrait board draws them: row number, Code, Last, Chg, Chg (%), Val; in code order, or by Last (the previous close until traded): 1 highest first, -1 that reversed. */
    private static List<String> expectedQuoteRows(int byLast) {
        List<String> codes = stockCodes();
        // Sorts by shownLast, highest first, with ties in code order.
        if (byLast != 0) codes.sort((x, y) -> {
            long a = shownLast(x), b = shownLast(y);
            return a != b ? Long.compare(b, a) : x.compareTo(y);
        });
        // Reversing the whole sorted list also reverses the order within ties.
        if (byLast < 0) java.util.Collections.reverse(codes);
        List<String> out = new ArrayList<>();
        for (String code : codes) {
            Object q = quote(code, "RG");
            long prev = ReflectionHelpers.getField(q, "prev"), last = ReflectionHelpers.getField(q, "last"), value = ReflectionHelpers.getField(q, "value");
            // An untraded stock (last 0) shows its previous close and a zero change, giving "+0"
            // and "+0.00%"; prev 2,000 and last 2,100 give "+100" and "+5.00%".
            long shown = last == 0 ? prev : last, change = last == 0 ? 0 : last - prev;
            String sign = change >= 0 ? "+" : "";
            out.add(String.join(" | ", "" + (out.size() + 1), code, num(shown), sign + num(change), sign + String.format(Locale.US, "%.2f%%", change * 100.0 / prev), shortOne(value)));
        }
        return out;
    }

    /** Stock quote rows (RG) with the foreign columns: row number, Code, F.Buy, F.Sell (values), F.Vol.Buy, F.Vol.Sell (shares). */
    private static List<String> expectedForeignRows() {
        // Foreign buy and sell values and volumes of the RG quote, formatted with shortOne, in the
        // market's code order.
        List<String> out = new ArrayList<>();
        for (String code : stockCodes()) {
            Object q = quote(code, "RG");
            out.add(String.join(" | ", "" + (out.size() + 1), code, shortOne((long) ReflectionHelpers.getField(q, "fBuyVal")),
                    shortOne((long) ReflectionHelpers.getField(q, "fSellVal")), shortOne((long) ReflectionHelpers.getField(q, "fBuyVol")),
                    shortOne((long) ReflectionHelpers.getField(q, "fSellVol"))));
        }
        return out;
    }

    private static long shownLast(String code) {
        long last = ReflectionHelpers.getField(quote(code, "RG"), "last");
        // A last of 0 means untraded, so the previous close stands in its place, matching the
        // quote rows.
        return last != 0 ? last : ReflectionHelpers.getField(quote(code, "RG"), "prev");
    }

    private static String shortOne(double v) {
        String[] units = {" T", " B", " M", " K"};
        double[] sizes = {1e12, 1e9, 1e6, 1e3};
        // Thresholds are strict and the value is cut to two decimals before a one-decimal format:
        // 1,234,567 gives 123 and then 1.23, shown as "1.2 M"; -2,500 gives "-2.5 K"; exactly
        // 1,000 gives "1000".
        for (int i = 0; i < sizes.length; i++) if (Math.abs(v) > sizes[i]) return new java.text.DecimalFormat("#,##0.0", java.text.DecimalFormatSymbols.getInstance(Locale.US)).format((int) (v * 100 / sizes[i]) / 100.0) + units[i];
        return "" + (int) v;
    }

    /** Order book rows of the regular board: bid lots, bid price, offer price, offer lots (best first on each side). */
    private static List<String> expectedOrderBook(String code) {
        Object market = Host.market();
        // Both sides are read under the lock, so bids and offers come from the same moment.
        synchronized (market) {
            List<Map.Entry<Long, long[]>> bids = new ArrayList<>(((Map<Long, long[]>) Host.call(market, "levels", code, "RG", 0)).entrySet());
            List<Map.Entry<Long, long[]>> offers = new ArrayList<>(((Map<Long, long[]>) Host.call(market, "levels", code, "RG", 1)).entrySet());
            List<String> out = new ArrayList<>();
            for (int i = 0; i < Math.max(bids.size(), offers.size()); i++) {
                List<String> row = new ArrayList<>();
                // A row holds the bid's lots then its price, followed by the offer's price then
                // its lots; a side with fewer levels leaves the rest of its rows with only the
                // other side.
                if (i < bids.size()) row.addAll(Arrays.asList(num(bids.get(i).getValue()[1]), num(bids.get(i).getKey())));
                if (i < offers.size()) row.addAll(Arrays.asList(num(offers.get(i).getKey()), num(offers.get(i).getValue()[1])));
                out.add(String.join(" | ", row));
            }
            return out;
        }
    }

    /** Trade book rows of the regular board: price, lots, trades; highest price first. */
    private static List<String> expectedTradeBook(String code) {
        Map<String, Map<Long, long[]>> books = ReflectionHelpers.getField(Host.market(), "tradeBook");
        List<String> out = new ArrayList<>();
        // Prices come from a TreeMap read in descending order, so the highest price comes first;
        // each row shows value[0] as lots and value[1] as trades.
        for (Map.Entry<Long, long[]> e : ((java.util.TreeMap<Long, long[]>) books.getOrDefault(code + "|RG", new java.util.TreeMap<>())).descendingMap().entrySet())
            out.add(String.join(" | ", num(e.getKey()), "" + e.getValue()[0], "" + e.getValue()[1]));
        return out;
    }
}
