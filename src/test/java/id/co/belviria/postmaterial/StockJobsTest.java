/*
 * Drives the app's Stock, Highlights, Company, Chart and Research screens through simulated taps
 * and typing on Robolectric, then compares what the views show with figures worked out by hand.
 * Each test logs in through its own Host. It then navigates with openMenu, tab and search, and
 * reads rows, texts or painted shapes, mostly through host.awaitEquals so that asynchronous
 * loading can finish. Some tests place an order with Host.memberOrder and check that the ratios,
 * index header or charts follow the new price. Helpers below turn views into plain strings
 * (painted, line, codes, first, header) so that each expectation is a single list comparison.
 */
package id.co.belviria.postmaterial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static id.co.belviria.postmaterial.Host.drawn;
import static id.co.belviria.postmaterial.Host.rows;
import static id.co.belviria.postmaterial.Host.status;
import static id.co.belviria.postmaterial.Host.text;
import static id.co.belviria.postmaterial.Host.texts;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;


/**
 * The Stock, Highlights, Company and Research screens, each from the launcher activity against the stand-ins.
 * Expected figures come from stubs/standin/data.json: the resting book crosses at start (PANS 10 lots at 1,205,
 * GG foreign buyer, AA domestic seller; TLKO 50 lots at 3,800 BB from CC; ASTR 30 lots at 5,200), FinRep works
 * the ratios out of the reports and the live price, and amounts travel in millions.
 */
@RunWith(RobolectricTestRunner.class)
public class StockJobsTest {

    // ------------------------------------------------------------------ the user's hands and eyes
    /** Types in the header search and picks the first stock found. */
    private static void search(Host host, String code) {
        // Opens the header search, types the code, then clicks position 0 with a null view and id
        // 0, so the first result is taken even when several codes match.
        host.main.findViewById(R.id.button_searchStock).performClick();
        ((EditText) host.main.findViewById(R.id.editText_mainSearch)).setText(code);
        ((ListView) host.main.findViewById(R.id.listView_stockSearch)).performItemClick(null, 0, 0);
        // Gives the app time to handle the pick before the caller reads any tab.
        host.run(300);
    }

    /**
     * A WebView that has not yet had loadData called has no last load data; returning an empty
     * string lets await predicates call contains while polling instead of throwing.
     */
    private static String loadedData(WebView w) {
        return shadowOf(w).getLastLoadData() == null ? "" : shadowOf(w).getLastLoadData().data;
    }

    /** What a chart paints in a 500 x 300 view: each line as its end points, each slice as its sweep and colour. */
    private static List<String> painted(View chart) {
        // Shapes are recorded only through the two overridden Canvas methods; text, paths and
        // fills still go to the throwaway bitmap and are not listed.
        List<String> out = new ArrayList<>();
        // Both measure specs are EXACTLY, so the chart lays itself out in the same 500 x 300 box
        // that line() assumes, whatever its layout params say.
        chart.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 500, 300);
        chart.draw(new Canvas(Bitmap.createBitmap(500, 300, Bitmap.Config.ARGB_8888)) {
            @Override public void drawLine(float x0, float y0, float x1, float y1, Paint p) {
                // Coordinates are rounded to whole pixels so that float noise in the chart's
                // arithmetic cannot break the string comparison.
                out.add(Math.round(x0) + "," + Math.round(y0) + " " + Math.round(x1) + "," + Math.round(y1));
            }
            @Override public void drawArc(RectF oval, float start, float sweep, boolean center, Paint p) {
                // The colour is the raw ARGB int in hex, the same form used for the green and red
                // expectations in the overview test; a half pie therefore reads as 180 followed by
                // that hex.
                out.add(Math.round(sweep) + " " + Integer.toHexString(p.getColor()));
            }
        });
        return out;
    }

    /** A line through these values as painted() reads it: spread over the 500 px, the lowest at the bottom (300), the highest at the top. */
    private static List<String> line(float... values) {
        // Needs at least two values and a nonzero spread. With one value, or with all values
        // equal, the divisions below produce infinity or NaN, and the rounded points stop meaning
        // positions.
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (float v : values) { min = Math.min(min, v); max = Math.max(max, v); }
        List<String> points = new ArrayList<>(), out = new ArrayList<>();
        // For example, line(1190, 1205, 1195, 1200, 1200, 1205) has min 1190, max 1205 and 20 px
        // per unit. That gives points 0,300 100,0 200,200 300,100 400,100 500,0, which are joined
        // pairwise into five segments.
        for (int i = 0; i < values.length; i++)
            points.add(Math.round(i * 500f / (values.length - 1)) + "," + Math.round(300 - (values[i] - min) * 300 / (max - min)));
        for (int i = 1; i < points.size(); i++) out.add(points.get(i - 1) + " " + points.get(i));
        return out;
    }

    /** Ticks or unticks a stock in a checkbox list (SelectionAdapter rows). */
    private static void tick(ListView list, String code) {
        // Each row is built afresh with a null convertView, so the click goes to whatever listener
        // the adapter attaches to that new row view.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            CheckBox box = list.getAdapter().getView(i, null, list).findViewById(R.id.checkBox_setting);
            // The trailing space keeps a code from matching a longer code that starts with it;
            // only the first matching row is clicked.
            if (box.getText().toString().startsWith(code + " ")) { box.performClick(); return; }
        }
        throw new AssertionError("no row " + code);
    }

    /**
     * Each test gets a new launcher activity and a new login, so screens start from that user's
     * saved settings rather than from another test's taps.
     */
    private static Host login(String user, String password) { return Host.launch().loginToMain(user, password); }

    // ------------------------------------------------------------------ Stock tab 1: overview
    @Test
    public void overviewShowsQuoteNotesNewsRatiosAndChartDataAlsoAfterSearch() {
        Host host = login("DEMO", "demo123");
        host.openMenu("Stock");
        search(host, "PANS");
        View v = host.tab(0).getView();
        assertEquals("PANS", text(v, R.id.textView_stockCode));
        assertEquals("1,205", text(v, R.id.textView_lastValue));
        assertEquals("+5", text(v, R.id.textView_change));
        // A change of +5 on a previous price of 1,200 is 0.4166 %, shown rounded as +0.42%.
        assertEquals("+0.42%", text(v, R.id.textView_changePercent));
        assertEquals("1,195", text(v, R.id.textView_bestBid));
        assertEquals("1,205", text(v, R.id.textView_bestOffer));
        View ratios = v.findViewById(R.id.view_overviewDisplay);
        // EPS 36,000 mn / 720 mn shares x 4 quarters = 200; PER 1,205 / 200; PBV 1,205 / (1,350,000 mn / 720 mn)
        host.awaitEquals("6.03", () -> status(ratios, R.id.status_1));
        assertEquals("200.00", status(ratios, R.id.status_2));
        // BVPS is 1,350,000 / 720 = 1,875, and 1,205 / 1,875 = 0.6427, shown as 0.64.
        assertEquals("0.64", status(ratios, R.id.status_4));
        // 2,500,000 million shown in trillions; the Company financials test expects the same
        // 2,500,000.00 as PANS's first financial row.
        assertEquals("2.5 T", status(ratios, R.id.status_6));
        // The 1,350,000 million of equity that the PBV above is based on.
        assertEquals("1.35 T", status(ratios, R.id.status_9));
        ListView notes = v.findViewById(R.id.specialNote_stockOverview);
        List<String> expectedNotes = List.of("Board | Main", "Sector", "FINANCE", "General", "Special Note", "Low free float",
                "Corporate Actions", "Right Issue | 03 Jun 2024", "Warrant | 10 Jan 2024");
        // Awaited separately because the notes list fills independently of the quote and the
        // ratios.
        host.awaitEquals(expectedNotes, () -> rows(notes));
        View chart = v.findViewById(R.id.lineChart_stockOverview);
        // the five daily closes of the data file, then today's last
        assertEquals(line(1190, 1205, 1195, 1200, 1200, 1205), painted(chart));
        // foreign: GG bought 1,205,000 and sold nothing (green); domestic: AA sold 1,205,000 and bought nothing (red): half each
        String green = Integer.toHexString(ContextCompat.getColor(host.main, R.color.kim_ihsg_green));
        String red = Integer.toHexString(ContextCompat.getColor(host.main, R.color.kim_ihsg_red));
        // One arc per side: foreign and domestic values are equal, so each side sweeps 180
        // degrees.
        assertEquals(List.of("180 " + green, "180 " + red), painted(v.findViewById(R.id.pieChart_Active)));
        // a sale at the bid moves the last price, and PER follows it from the report's EPS
        Host.memberOrder("PANS", 1, 1195, 1, "CC", "D");
        host.awaitEquals("5.97", () -> status(ratios, R.id.status_1)); // 1,195 / 200

        // A one-element array, because the anonymous observer can only capture effectively final
        // locals.
        int[] told = {0};
        // Registered on the adapter in place before the switch, so the check at the end shows that
        // this same adapter announced the change.
        notes.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override public void onChanged() { told[0]++; }
        });
        search(host, "TLKO");
        assertEquals("TLKO", text(v, R.id.textView_stockCode));
        assertEquals("3,800", text(v, R.id.textView_lastValue));
        // EPS 6,200,000 mn / 99,000 mn shares x 4 = 250.51; PER 3,800 / 250.51; M.Cap 99,000 mn x 3,800
        host.awaitEquals("15.17", () -> status(ratios, R.id.status_1));
        // 290,000,000 million; the later Company test expects 290,000,000.00 as TLKO's first
        // financial row, Total Asset.
        assertEquals("290.0 T", status(ratios, R.id.status_6));
        List<String> tlkoNotes = List.of("Board | Main", "Sector", "INFRASTRUCTURE", "General", "Preopening", "Allow Margin",
                "Special Note", "Corporate Actions", "Dividend | 28 May 2024");
        host.awaitEquals(tlkoNotes, () -> rows(notes));
        assertTrue("the notes list was not told of the change", told[0] > 0);
        List<String> tlkoCloses = line(3800, 3830, 3790, 3780, 3800, 3800);
        // Awaited because the chart is repainted only once TLKO's closes arrive.
        host.awaitEquals(tlkoCloses, () -> painted(chart));
    }

    // ------------------------------------------------------------------ Stock tab 2: complete book
    @Test
    public void completeBookShowsOrderBookTradesAndBrokersPerBoard() {
        Host host = login("DEMO", "demo123");
        search(host, "TLKO");
        View v = host.tab(1).getView();
        // The board is drawn rather than built from child views, so drawn() reads the strings
        // painted into the first child.
        View book = ((ViewGroup) v.findViewById(R.id.linearLayout_orderBook)).getChildAt(0);
        // per row: bid orders, lots, price | offer price, lots, orders
        List<String> rg = List.of("1", "200", "3,800", "3,810", "200", "1", "1", "90", "3,790", "3,820", "150", "1");
        host.awaitEquals(rg, () -> drawn(book));
        assertEquals(List.of("3,800 | 50 | 1"), rows(v.findViewById(R.id.listView_tradeBook)));
        // 50 lots appear as 5 K, a net of +5 K for the buyer and -5 K for the seller.
        assertEquals(List.of("BB | 5 K | 0 | 5 K", "CC | 0 | 5 K | -5 K"), rows(v.findViewById(R.id.listView_stockSummary)));

        v.findViewById(R.id.textView_tabTN).performClick();
        List<String> tn = List.of("1", "15", "3,800", "3,810", "20", "1");
        host.awaitEquals(tn, () -> drawn(book));
        // The trade happened on the regular board, so the TN trade book stays empty.
        assertEquals(List.of(), rows(v.findViewById(R.id.listView_tradeBook)));
        v.findViewById(R.id.textView_tabNG).performClick();
        // Runs the looper and asserts directly, because the NG board has nothing to show.
        host.run(300);
        assertEquals(List.of(), drawn(book));

        // another stock with as many brokers, then back: each shows its own
        search(host, "ASTR");
        // ASTR also has exactly two brokers, so this checks that the rows' contents change, not
        // only their count.
        host.awaitEquals(List.of("BB | 0 | 3 K | -3 K", "GG | 3 K | 0 | 3 K"), () -> rows(v.findViewById(R.id.listView_stockSummary)));
        search(host, "TLKO");
        host.awaitEquals(List.of("BB | 5 K | 0 | 5 K", "CC | 0 | 5 K | -5 K"), () -> rows(v.findViewById(R.id.listView_stockSummary)));
    }

    // ------------------------------------------------------------------ Stock tab 3: stock summary
    @Test
    public void stockSummaryListsTheBrokersOfTheChosenStock() {
        Host host = login("DEMO", "demo123");
        search(host, "PANS");
        View v = host.tab(2).getView();
        // rank, broker, D.BVal, D.SVal, F.BVal, F.SVal
        List<String> pans = List.of("1 | AA | 0 | 1.2 M | 0 | 0", "2 | BB | 0 | 0 | 0 | 0", "3 | CC | 0 | 0 | 0 | 0",
                "4 | FF | 0 | 0 | 0 | 0", "5 | GG | 0 | 0 | 1.2 M | 0", "6 | PM | 0 | 0 | 0 | 0");
        // All six brokers are listed, ranked, even with zero values. AA's 10-lot sale at 1,205 is
        // 1,205,000 (1.2 M) on the domestic sell side, and GG's purchase is on the foreign buy
        // side.
        host.awaitEquals(pans, () -> rows(v.findViewById(R.id.listView_quote)));
        search(host, "TLKO");
        assertEquals("TLKO", text(v, R.id.textView_stockCode));
        List<String> tlko = List.of("1 | AA | 0 | 0 | 0 | 0", "2 | BB | 19.0 M | 0 | 0 | 0", "3 | CC | 0 | 19.0 M | 0 | 0",
                "4 | FF | 0 | 0 | 0 | 0", "5 | GG | 0 | 0 | 0 | 0", "6 | PM | 0 | 0 | 0 | 0");
        // 5,000 shares at 3,800 is 19.0 M, bought domestically by BB and sold by CC.
        host.awaitEquals(tlko, () -> rows(v.findViewById(R.id.listView_quote)));
    }

    // ------------------------------------------------------------------ Stock tab 4: key indicators
    @Test
    public void keyIndicatorsComeFromFinRepLabelledByAppSetting() {
        Host host = login("DEMO", "demo123");
        search(host, "PANS");
        View v = host.tab(3).getView();
        // Market cap is 720 million shares x 1,205 = 867,600 million. Annual earnings are 36,000 x
        // 4 = 144,000 million, which gives ROA 144,000 / 2,500,000 = 5.76 and ROE 144,000 /
        // 1,350,000 = 10.67.
        List<String> expected = List.of("Last Price | 1,205", "Market Cap | 867.6 B", "ROA | Return on Assets (annualised) | 5.76",
                "ROE | Return on Equity (annualised) | 10.67", "BVPS | Book Value per Share | 1,875.00",
                "EPS | Earnings per Share (annualised) | 200.00", "PBV | Price to Book Value | 0.64", "PER | Price to Earnings | 6.03",
                "DER | Debt to Equity | 0.85", "GPM | Gross Profit Margin | 57.14", "OPM | Operating Profit Margin | 35.71",
                "NPM | Net Profit Margin | 25.71", "NIM | Net Interest Margin | 1.76");
        host.awaitEquals(expected, () -> rows(v.findViewById(R.id.gridView_keyIndicator)));
    }

    @Test
    public void keyIndicatorsHideTheFiguresAStockDoesNotReport() {
        Host host = login("DEMO", "demo123");
        search(host, "TLKO");
        View v = host.tab(3).getView();
        // TLKO is no bank: its report has no net interest margin, so the rows end at NPM and NIM is left out
        Supplier<String> last = () -> { List<String> r = rows(v.findViewById(R.id.gridView_keyIndicator)); return r.isEmpty() ? "" : r.get(r.size() - 1); };
        host.awaitEquals("NPM | Net Profit Margin | 16.76", last);
    }

    // ------------------------------------------------------------------ Chart (menu item)
    @Test
    public void chartLoadsTheChartPageOfTheActiveStock() {
        Host host = login("DEMO", "demo123");
        search(host, "MNRL");
        host.openMenu("Chart");
        // Reads the URL last handed to the chart WebView; only its prefix is fixed, because the
        // width parameter follows the screen size.
        String url = shadowOf((WebView) host.main.findViewById(R.id.webView_chart)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:8080/chartIQ/stx-phone.html?stockId=MNRL&width="));
    }

    // ------------------------------------------------------------------ Highlights 1: stock watch
    @Test
    public void stockWatchShowsTheSavedListAndThePickedStocksBook() {
        Host host = login("DEMO", "demo123");
        host.openMenu("Highlights");
        View v = host.tab(0).getView();
        List<String> watch = List.of("BKSA | Bank Kita Sejahtera Tbk | 9,025 | +25 | +0.28%", "ASTR | Astra Roda Tbk | 5,200 | +0 | +0.00%",
                "MNRL | Mineral Raya Tbk | 1,555 | +5 | +0.32%");
        // DEMO already has a saved list, shown in its saved order with last price, change and
        // percentage.
        host.awaitEquals(watch, () -> rows(v.findViewById(R.id.gridView_jalnoZo)));
        ((AdapterView<?>) v.findViewById(R.id.gridView_jalnoZo)).performItemClick(null, 1, 1);
        View detail = v.findViewById(R.id.linearLayout_orderBook);
        // Each row reads bid lots, bid price, offer price, offer lots.
        List<String> book = List.of("40 | 5,200 | 5,225 | 60", "50 | 5,175 | 5,250 | 40");
        host.awaitEquals(book, () -> rows(detail.findViewById(R.id.listView_orderBook)));
        host.awaitEquals(List.of("5,200 | 30 | 1"), () -> rows(detail.findViewById(R.id.listView_tradeBook)));
        assertEquals("ASTR", text(detail, R.id.textView_stockCode));
        // ASTR's 30 traded lots, shown as 3.0 K.
        assertEquals("3.0 K", status(detail, R.id.status_7));
    }

    @Test
    public void stockWatchSavesTheEditedListAndLoadsItBack() {
        // A second user, so the list saved in this test cannot collide with DEMO's saved list.
        Host host = login("SYARIAH", "syariah123");
        host.openMenu("Highlights");
        View v = host.tab(0).getView();
        // no JALNOZO list saved yet: the code's default list, of which the stand-in lists only PANS
        host.awaitEquals(List.of("PANS"), () -> codes(v));
        v.findViewById(R.id.imageView_tabSetting).performClick();
        host.run(1000);
        ListView stocks = v.findViewById(R.id.listView_stock);
        // PANS is already shown, so ticking it removes it, while TLKO and KNSM are added.
        tick(stocks, "PANS");
        tick(stocks, "TLKO");
        tick(stocks, "KNSM");
        // Tapping the cover closes the settings panel; the wait afterwards lets the list be saved.
        v.findViewById(R.id.view_cover).performClick();
        host.run(2000);
        // Leaving the page and coming back rebuilds it, so the later rows must come from the saved
        // list.
        host.openMenu("Stock");
        host.openMenu("Highlights");
        // The tab is fetched again because its view may have been replaced when the page was
        // rebuilt.
        View again = host.tab(0).getView();
        host.awaitEquals(List.of("KNSM", "TLKO"), () -> codes(again));
    }

    private static List<String> codes(View stockWatch) {
        // Keeps only the stock code of each watch row.
        return first(rows(stockWatch.findViewById(R.id.gridView_jalnoZo)));
    }

    // ------------------------------------------------------------------ Highlights 2-4: indices, regional, currencies
    @Test
    public void indicesListTheLocalIndicesOfTheFeed() {
        Host host = login("DEMO", "demo123");
        host.openMenu("Highlights");
        View v = host.tab(1).getView();
        // The default order of the indices.
        List<String> names = List.of("COMPOSITE", "FINANCE", "ISSI", "LQ45");
        host.awaitEquals(names, () -> first(rows(v.findViewById(R.id.listView_quote))));
        // columns Last, Chg (%), Prev
        v.findViewById(R.id.imageView_tabSetting).performClick();
        host.run(1000);
        ListView columns = v.findViewById(R.id.listView_setting);
        tick(columns, "Price");
        tick(columns, "Previous");
        v.findViewById(R.id.view_cover).performClick();
        host.run(1000);
        // a buyer takes KNSM's 2,760 offer (untraded, previous close 2,750): the composite moves
        Host.memberOrder("KNSM", 0, 2760, 1, "GG", "F");
        // The expected header is worked out from the live index object via reflection, since the
        // order's effect on the composite is not hard-coded here.
        double last = ReflectionHelpers.getField(Host.call(Host.market(), "index", "COMPOSITE"), "last");
        View top = host.main.getWindow().getDecorView();
        String header = String.format(Locale.US, "%,.2f", last);
        host.awaitEquals(header, () -> text(top, R.id.textView_ihsgValue));
        double prev = Host.data().getAsJsonArray("indices").get(0).getAsJsonObject().get("prev").getAsDouble(); // COMPOSITE 7,200.5
        // whole numbers round half to even, as the board's format does
        String row = "COMPOSITE | " + String.format(Locale.US, "%,.0f", Math.rint(last)) + " | "
                + text(top, R.id.textView_ihsgChangePercent) + " | " + String.format(Locale.US, "%,.0f", Math.rint(prev));
        host.awaitEquals(row, () -> rows(v.findViewById(R.id.listView_quote)).get(0));
        // sorted by Prev, the column then removed: back to code order
        v.findViewById(R.id.textView_quote3).performClick();
        assertEquals(List.of("COMPOSITE", "FINANCE", "LQ45", "ISSI"), first(rows(v.findViewById(R.id.listView_quote))));
        v.findViewById(R.id.imageView_tabSetting).performClick();
        host.run(1000);
        tick(columns, "Previous");
        v.findViewById(R.id.view_cover).performClick();
        host.run(1000);
        // With the Prev column removed, the sort it drove no longer applies.
        assertEquals(names, first(rows(v.findViewById(R.id.listView_quote))));
        // leaving Highlights ends the board's refresh thread and releases its receiver
        Thread refresh = (Thread) Host.field(Host.field(host.tab(1), "presenter"), "updateThread");
        host.openMenu("Portfolio");
        // await's boolean result is asserted, so a thread that never stops fails the test instead
        // of passing silently.
        assertTrue(host.await(() -> !refresh.isAlive(), 3000));
        assertEquals(0, host.receivers(app.jalnozo.IndexUpdater.class));
    }

    private static List<String> first(List<String> rows) {
        List<String> l = new ArrayList<>();
        // The pipe is escaped because split takes a regex; a row with no separator comes back
        // whole.
        for (String r : rows) l.add(r.split(" \\| ")[0]);
        return l;
    }

    @Test
    public void regionalIndicesShowLastAndChangeAgainstThePreviousClose() {
        Host host = login("DEMO", "demo123");
        host.openMenu("Highlights");
        View v = host.tab(2).getView();
        Supplier<String> hsi = () -> rows(v.findViewById(R.id.listView_data)).get(1);
        // HSI last 16,830.50 against 16,750.20
        host.awaitEquals("HSI | 16,830 | 80 | 0.48%", hsi);
        List<String> all = rows(v.findViewById(R.id.listView_data));
        assertEquals("FTSE | 7,950 | -10 | -0.13%", all.get(23));
        // A row with no price data shows zeros rather than being dropped.
        assertEquals("HSI.FUT | 0 | 0 | 0.00%", all.get(2));
    }

    @Test
    public void currenciesAreGroupedByTheirBaseCurrency() {
        Host host = login("DEMO", "demo123");
        host.openMenu("Highlights");
        View v = host.tab(3).getView();
        Supplier<List<String>> shown = () -> first(rows(v.findViewById(R.id.listView_data)));
        // Group headings sit among the rows; first() returns them whole because they contain no
        // separator.
        List<String> pairs = List.of("Base On :[IDR]", "EUR-IDR", "JPY-IDR", "Base On :[USD]", "IDR-USD", "SGD-USD");
        host.awaitEquals(pairs, shown);
        assertTrue(rows(v.findViewById(R.id.listView_data)).get(1).startsWith("EUR-IDR | 16,995.00 | "));
    }

    // ------------------------------------------------------------------ Company: profile, financials, compare
    @Test
    public void companyProfileRendersTheStandInsProfile() {
        Host host = login("DEMO", "demo123");
        search(host, "BKSA");
        host.openMenu("Company");
        View v = host.tab(0).getView();
        WebView web = v.findViewById(R.id.webView_display);
        // The profile HTML arrives asynchronously, so the test waits until the loaded page has its
        // PROFILE section.
        host.await(() -> loadedData(web).contains("PROFILE"), 15000);
        String html = loadedData(web);
        assertEquals("BKSA", text(v, R.id.textView_stockCode));
        for (String s : new String[]{"Commercial banking", "31 May 2000", "PT Raya Saham", "PT Kita Investama", "6.6 B", "55.00%",
                "Hendra Gunawan", "Maria Lestari", "Joko Prasetyo"})
            assertTrue(s + " in " + html, html.contains(s));
        int directors = html.indexOf("DIRECTOR");
        // The DIRECTOR heading must fall between two of the listed names, which checks the order
        // of the sections and not just that each appears.
        assertTrue(html, directors > html.indexOf("Joko Prasetyo") && directors < html.indexOf("Hendra Gunawan"));
    }

    @Test
    public void companyFinancialsFollowThePeriodTabsAndTheYearPicked() {
        Host host = login("DEMO", "demo123");
        search(host, "PANS");
        host.openMenu("Company");
        View v = host.tab(1).getView();
        Supplier<List<String>> header = () -> header(v);
        // The financials open on the latest quarter.
        host.awaitEquals(List.of("3M 2024"), header);
        assertEquals("2,500,000.00", rows(v.findViewById(R.id.listView_compFinance)).get(0));
        v.findViewById(R.id.textView_tab12m).performClick();
        // The 12M tab switches to the latest full year and its first row changes with it.
        host.awaitEquals(List.of("12M 2023"), header);
        assertEquals("2,400,000.00", rows(v.findViewById(R.id.listView_compFinance)).get(0));
        v.findViewById(R.id.textView_tabYear).performClick();
        pickYear(v, "2023");
        // Picking 2023 under the Year tab gives the same 12M 2023 column and values as the 12M
        // tab.
        host.awaitEquals(List.of("12M 2023"), header);
        assertEquals("2,400,000.00", rows(v.findViewById(R.id.listView_compFinance)).get(0));
    }

    private static void pickYear(View v, String year) {
        ListView years = v.findViewById(R.id.listView_year);
        for (int i = 0; i < years.getCount(); i++)
            if (years.getAdapter().getItem(i).toString().equals(year)) { years.performItemClick(null, i, i); return; }
        throw new AssertionError("no year " + year);
    }

    @Test
    public void compareDropsARemovedStockAndRemembersTheChoice() {
        Host host = login("DEMO", "demo123");
        host.openMenu("Company");
        View v = host.tab(2).getView();
        v.findViewById(R.id.imageView_tabStock).performClick();
        host.run(500);
        tick(v.findViewById(R.id.listView_stock), "BKSA");
        v.findViewById(R.id.view_cover).performClick();
        host.run(1000);
        v.findViewById(R.id.textView_tabYear).performClick();
        pickYear(v, "2024");
        // BKSA is added next to PANS, which the comparison already showed.
        host.awaitEquals(List.of("BKSA", "PANS"), () -> header(v));
        // One row holds one value per stock, in header order, joined by the row separator.
        assertEquals("1,420,000,000.00 | 2,500,000.00", rows(v.findViewById(R.id.listView_compFinance)).get(0));
        v.findViewById(R.id.textView_tab1).performClick();
        // Selects the first stock's tab, then deletes it.
        v.findViewById(R.id.tab_delete1).performClick();
        host.awaitEquals(List.of("PANS"), () -> header(v));
        host.openMenu("Stock");
        host.openMenu("Company");
        // Coming back to Company rebuilds the tab, so keeping only PANS shows that the removal was
        // remembered.
        View again = host.tab(2).getView();
        again.findViewById(R.id.textView_tabYear).performClick();
        pickYear(again, "2024");
        host.awaitEquals(List.of("PANS"), () -> header(again));
    }

    private static List<String> header(View finance) {
        return texts(finance.findViewById(R.id.view_compHeader));
    }

    @Test
    public void searchingOnCompanyStaysThereAndReloadsProfileAndFinancials() {
        Host host = login("DEMO", "demo123");
        search(host, "PANS");
        host.openMenu("Company");
        View profile = host.tab(0).getView();
        View finance = host.tab(1).getView();
        host.awaitEquals(List.of("3M 2024"), () -> header(finance));
        search(host, "TLKO");
        // A search made while on Company must not switch the page back to Stock.
        assertEquals("Company", text(host.main.getWindow().getDecorView(), R.id.textView_header));
        assertEquals("TLKO", text(profile, R.id.textView_stockCode));
        WebView web = profile.findViewById(R.id.webView_display);
        host.await(() -> loadedData(web).contains("Telecommunication services"), 15000);
        assertTrue(loadedData(web).contains("Negara Republik Indonesia"));
        host.awaitEquals("Total Asset", () -> rows(finance.findViewById(R.id.listView_compRow)).get(0));
        // TLKO's Total Asset of 290,000,000 million.
        host.awaitEquals("290,000,000.00", () -> rows(finance.findViewById(R.id.listView_compFinance)).get(0));
    }

    // ------------------------------------------------------------------ Research
    @Test
    public void researchTabsListTheirOwnCategoryAndTheLinksAct() {
        Host host = login("DEMO", "demo123");
        host.openMenu("Research");
        String[] titles = {"Market opens firmer", "COMPOSITE: support at 7,150", "Buy on weakness: TLKO"};
        for (int i = 0; i < 3; i++) {
            WebView web = host.tab(i).getView().findViewById(R.id.research_web);
            // Waits until the page holds article markup, because each tab loads its category on
            // its own.
            host.await(() -> loadedData(web).contains("class=article>"), 15000);
            String html = loadedData(web);
            // Each tab must contain its own title and neither of the others: the expectation is
            // true only when i equals j.
            for (int j = 0; j < 3; j++) assertEquals(titles[j] + " on tab " + i, i == j, html.contains(titles[j]));
        }
        WebView technical = host.tab(1).getView().findViewById(R.id.research_web);
        String view = "http://127.0.0.1/research/2024-05-06-technical.html?action=view";
        assertTrue(loadedData(technical).contains(view));
        click(technical, view);
        // The view link must open as an ACTION_VIEW intent carrying that same URL.
        Intent opened = shadowOf(host.main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(view, opened.getDataString());
        click(technical, view.replace("view", "share"));
        Intent shared = shadowOf(host.main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The share text is the article's category title, a newline, then the share link.
        assertEquals("Daily Technical\n" + view.replace("view", "share"), shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** What the WebView does when a link in the page is tapped. */
    private static void click(WebView web, String url) {
        android.net.Uri uri = android.net.Uri.parse(url);
        // Calls the client's request-based override directly with a hand-built request marked as a
        // main-frame GET made by a gesture; its return value is not checked.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return java.util.Map.of(); }
        });
    }
}
