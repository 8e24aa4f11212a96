/*
 * Turns numbers, dates and text into display strings, and answers lookups against the shared
 * static lists and maps in StockData. The stock lookups rely on StockData.stockCodes being
 * index-aligned with stockScores, stocks, stocksNg and stocksTn: a code's position in stockCodes
 * picks the matching entry in each list. The two refresh methods rebuild StockData.shownActivities
 * in place from activityByBrokerAndStock, using keys of the form "broker:code". The view helpers
 * size the pages of a horizontal scroller and snap a scroller to whichever child rectangle
 * overlaps its viewport the most.
 */
package app.common;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.model.Holding;
import app.model.LabeledCounter;
import app.model.Position2;
import app.model.TradeActivity;
import app.model.TradeSummary;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class FormatUtil {
    private static final String TAG = "e";
    /**
     * Fixed to US symbols, so every formatter below uses '.' for decimals and ',' for grouping
     * whatever the device locale.
     */
    private static final DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);

    public static boolean isLandscape() {
        return StockData.orientation == FeedConfig.LayoutSize.LANDSCAPE;
    }

    public static String signRequest(LabeledCounter counter) {
        // Hashes the token, a fixed string and the current call count together, so the signature
        // changes once advanceCallCount bumps the count.
        return md5(counter.getToken() + "SIGNING_SALT_PLACEHOLDER" + counter.getCallCount());
    }

    public static void advanceCallCount(LabeledCounter counter) {
        counter.setCallCount(counter.getCallCount() + 1);
    }

    public static int getRating(String stockCode) {
        // The index found here is reused on stockScores, so that list must stay aligned with
        // stockCodes.
        int i = StockData.stockCodes.indexOf(stockCode);
        if (i > -1) {
            Holding score = StockData.stockScores.get(i);
            if (score != null) {
                // Returns the lot size of the Holding at the matching index.
                return score.getLotSize();
            }
        }
        // Fallback when the code is unknown or its entry is null.
        return 100;
    }

    public static boolean isNumeric(String value) {
        // Accepts an optional leading minus, digits, and an optional fraction that has at least
        // one digit, so "1.", ".5" and "+1" fail; a null value throws NullPointerException.
        return value.matches("-?\\d+(\\.\\d+)?");
    }

    /**
     * Thresholds are strict, so exactly 1000 stays "1000". The value is first truncated to two
     * decimals, then rounded to one by formatOneDecimal: 1234567 gives 123 / 100 = 1.23, which
     * becomes "1.2 M". The int cast truncates toward zero, so negatives keep their sign.
     */
    private static String formatShortOneDecimal(double value) {
        if(Math.abs(value) > 1000000000000d) //1e12
            return formatOneDecimal(1D * (int)((value * 100)/1000000000000d)/100) + " T";
        else if(Math.abs(value) > 1000000000) //1e9
            return formatOneDecimal(1D * (int)((value * 100)/1000000000)/100) + " B";
        else if(Math.abs(value) > 1000000) //1e6
            return formatOneDecimal(1D * (int)((value * 100)/1000000)/100) + " M";
        else if(Math.abs(value) > 1000) //1e3
            return formatOneDecimal(1D * (int)((value * 100)/1000)/100) + " K";
        else
            return ""+(int)value;
    }

    /**
     * Same truncation as formatShortOneDecimal, but the double is concatenated directly, so
     * trailing zeros are not padded: 1234567 gives "1.23 M" and 1200000 gives "1.2 M".
     */
    private static String formatShortTwoDecimals(double value) {
        if(Math.abs(value) > 1000000000000d) //1e12
            return 1D * (int)((value * 100)/1000000000000d)/100 + " T";
        else if(Math.abs(value) > 1000000000) //1e9
            return 1D * (int)((value * 100)/1000000000)/100 + " B";
        else if(Math.abs(value) > 1000000) //1e6
            return 1D * (int)((value * 100)/1000000)/100 + " M";
        else if(Math.abs(value) > 1000) //1e3
            return 1D * (int)((value * 100)/1000)/100 + " K";
        else
            return ""+(int)value;
    }

    /**
     * Plain truncation toward zero: 1999999 gives "1 M", not "2 M".
     */
    private static String formatShortNoDecimal(double value) {
        if(Math.abs(value) > 1000000000000d) //1e12
            return (int)(value/1000000000000d) + " T";
        else if(Math.abs(value) > 1000000000) //1e9
            return (int)(value/1000000000) + " B";
        else if(Math.abs(value) > 1000000) //1e6
            return (int)(value/1000000) + " M";
        else if(Math.abs(value) > 1000) //1e3
            return (int)(value/1000) + " K";
        else
            return ""+(int)value;
    }

    /**
     * DecimalFormat drops trailing zeros, so they are padded back. Here diff counts the dot plus
     * the fraction digits: 1.5 formats as "1.5", diff is 2, and "000" is appended to give
     * "1.5000". Rounding uses DecimalFormat's default HALF_EVEN mode, and grouping gives
     * "12,345.6789".
     */
    private static String formatFourDecimals(double value) {
        if(value == 0)
            return "0.0000";
        DecimalFormat formatter = new DecimalFormat("###,###.####", symbols);
        String formatted = formatter.format(value);
        int dotIndex = formatted.indexOf(".");
        if (dotIndex == -1) {
            return formatted + ".0000";
        }
        int diff = formatted.length() - dotIndex;
        if (diff == 1) {
            formatted = formatted + "0000";
        }
        else if (diff == 2) {
            formatted = formatted + "000";
        }
        else if (diff == 3) {
            formatted = formatted + "00";
        }
        else if (diff == 4) {
            formatted = formatted + "0";
        }
        return formatted;
    }

    /**
     * Pads like formatFourDecimals, but to three fraction digits, so 2.5 gives "2.500".
     */
    private static String formatThreeDecimals(double value) {
        if(value == 0)
            return "0.000";
        DecimalFormat formatter = new DecimalFormat("###,###.###", symbols);
        String formatted = formatter.format(value);
        int dotIndex = formatted.indexOf(".");
        if (dotIndex == -1) {
            return formatted + ".000";
        }
        int diff = formatted.length() - dotIndex;
        if (diff == 1) {
            formatted = formatted + "000";
        }
        else if (diff == 2) {
            formatted = formatted + "00";
        }
        else if (diff == 3) {
            formatted = formatted + "0";
        }
        return formatted;
    }

    /**
     * Pads to two fraction digits, so 3.1 gives "3.10" and 1234 gives "1,234.00".
     */
    private static String formatTwoDecimals(double value) {
        if(value == 0)
            return "0.00";
        DecimalFormat formatter = new DecimalFormat("###,###.##", symbols);
        String formatted = formatter.format(value);
        int dotIndex = formatted.indexOf(".");
        if (dotIndex == -1) {
            return formatted + ".00";
        }
        int diff = formatted.length() - dotIndex;
        if (diff == 1) {
            formatted = formatted + "00";
        }
        else if (diff == 2) {
            formatted = formatted + "0";
        }
        return formatted;
    }

    /**
     * Only one fraction digit is possible, so a missing dot is the only case that needs padding: 7
     * gives "7.0".
     */
    private static String formatOneDecimal(double value) {
        if(value == 0)
            return "0.0";

        DecimalFormat formatter = new DecimalFormat("###,###.#", symbols);
        String formatted = formatter.format(value);
        return !formatted.contains(".")? formatted + ".0" : formatted;
    }

    /**
     * No grouping separator, so 12345.6 gives "12346" under HALF_EVEN rounding.
     */
    private static String formatInteger(double value) {
        DecimalFormat formatter = new DecimalFormat("###", symbols);
        String formatted = formatter.format(value);
        return formatted;
    }
    /**
     * Same rounding as formatInteger, but grouped: 12345.6 gives "12,346".
     */
    private static String formatNoDecimals(double value) {
        DecimalFormat formatter = new DecimalFormat("###,###", symbols);
        String formatted = formatter.format(value);
        return formatted;
    }

    /**
     * A zero base returns "0.00%" instead of dividing by zero. Otherwise 25 of 200 gives 12.5,
     * shown as "12.50%".
     */
    public static String formatPercent(double value, double ofAmount) {
        if (ofAmount == 0) {
            return "0.00%";
        }
        else {
            return formatTwoDecimals((100 * value) / ofAmount) + "%";
        }
    }

    public static String formatValue(FeedConfig.NumberSuffixMode amountMode, double value) {
        switch (amountMode) {
            case SHORTEN_ONE_NUMBER_BEHIND:
                return formatShortOneDecimal(value);
            case SHORTEN_TWO_NUMBER_BEHIND:
                return formatShortTwoDecimals(value);
            case SHORTEN_PLAIN:
                return formatShortNoDecimal(value);
            case NUMBER_ONLY:
                return formatInteger(value);
            case NO_NUMBER_BEHIND:
                return formatNoDecimals(value);
            case ONE_NUMBER_BEHIND:
                return formatOneDecimal(value);
            case THREE_NUMBER_BEHIND:
                return formatThreeDecimals(value);
            case FOUR_NUMBER_BEHIND:
                return formatFourDecimals(value);
            // Any mode not listed, including a two-decimal mode, falls back to two fixed decimals.
            default:
                return formatTwoDecimals(value);
        }
    }

    public static Date parseDate(String value, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
        try {
            return formatter.parse(value);
        }
        catch (ParseException e) {
            Log.e(TAG, "Date Parse Error! " + e.getMessage());
        }
        // Reached only after a parse failure has been logged, so callers must handle null.
        return null;
    }

    public static String formatDate(Date dateToFormat, String format) {
        if (dateToFormat != null) {
            SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
            return formatter.format(dateToFormat);
        }
        // Returned as text instead of throwing, so a null date shows up in the UI as this string.
        return "Error Date Format";
    }

    /**
     * WebView.loadData reads the page as a URL, so '%' and '#' are escaped to keep it whole.
     */
    public static String escapeForLoadData(String html) {
        // '%' is replaced first; otherwise the '%' in the "%23" produced for '#' would be escaped
        // again into "%2523".
        return html.replace("%", "%25").replace("#", "%23");
    }

    public static String md5(String str) {
        try {
            String digest = "";
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(str.getBytes());
            // Sign value 1 makes the 16-byte digest a non-negative number, so formatting never
            // adds a minus sign.
            BigInteger bigInt = new BigInteger(1,md5.digest());
            // The width is twice the digest length in bytes (32 for MD5), so leading zero nibbles
            // are kept as '0' and the hex is upper case.
            digest = String.format("%0" + (md5.digest().length << 1) + "X", bigInt);
            return digest;
        }
        catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.getClass().getSimpleName() + " : " + e.getMessage());
            // An empty string signals that MD5 was unavailable; signRequest would then send an
            // empty signature.
            return "";
        }
    }

    public static void placeholder(String string, String stringFmt) {
    }

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * Linear scan of StockData.brokers that returns the first entry whose label equals the code,
     * or null if none does.
     */
    public static TradeSummary findCompany(String code) {
        for (int i = 0; i < StockData.brokers.size(); i++) {
            TradeSummary entry = StockData.brokers.get(i);
            if (entry.getLabel().equals(code)) {
                return entry;
            }
        }
        return null;
    }

    public static void refreshSelectedByMode(boolean isForStock) {
        // shownActivities is cleared and refilled in place, so views holding this list see the new
        // contents.
        StockData.shownActivities.clear();
        if (isForStock) {
            for(String code : StockData.stockCodes) {
                // Stock mode pairs the selected broker with every known code, in stockCodes order.
                // Keys without an entry are skipped.
                TradeActivity chunk = StockData.activityByBrokerAndStock.get(StockData.selectedBroker + ":" + code);
                if (chunk != null) {
                    StockData.shownActivities.add(chunk);
                }
            }
        }
        else {
            for (int i = 0; i < StockData.brokers.size(); i++) {
                TradeSummary entry = StockData.brokers.get(i);
                // Broker mode pairs every broker's label with the selected stock's security code;
                // selectedStock must be set in this branch.
                TradeActivity chunk = StockData.activityByBrokerAndStock.get(entry.getLabel() + ":" + StockData.selectedStock.getSecurityCode());
                if (chunk != null) {
                    StockData.shownActivities.add(chunk);
                }
            }
        }
    }

    public static void refreshSelectedStocks() {
        StockData.shownActivities.clear();
        for(String code : StockData.stockCodes) {
            // Same as the stock mode of refreshSelectedByMode, but only codes also present in
            // shariaCodes are considered.
            if (StockData.shariaCodes.contains(code)) {
                TradeActivity chunk = StockData.activityByBrokerAndStock.get(StockData.selectedBroker + ":" + code);
                if (chunk != null) {
                    StockData.shownActivities.add(chunk);
                }
            }
        }
    }

    public static Position2 findStock(String code, FeedConfig.ReportCategory  category) {
        int i = StockData.stockCodes.indexOf(code);
        if (i > -1) {
            switch (category) {
                case NG:
                    return StockData.stocksNg.get(i);
                case TN:
                    return StockData.stocksTn.get(i);
            }
            // Any category other than NG or TN reads from the main stocks list.
            return StockData.stocks.get(i);
        }
        // Null when the code is not in stockCodes.
        return null;
    }

    public static List<Position2> findStocks(FeedConfig.ReportCategory category, List<String> codes) {
        List<Position2> files = new ArrayList<Position2>();
        // Output keeps the order of codes, skips unknown codes, and repeats an entry when a code
        // is repeated.
        for (int i = 0; i < codes.size(); i++) {
            String code = codes.get(i);
            int j = StockData.stockCodes.indexOf(code);
            if (j != -1) {
                switch (category) {
                    case TN:
                        files.add(StockData.stocksTn.get(j));
                        break;
                    case NG:
                        files.add(StockData.stocksNg.get(j));
                        break;
                    default:
                        files.add(StockData.stocks.get(j));
                }
            }
        }
        return files;
    }

    public static List<Position2> findStocksByType(List<String> stockCodes) {
        String zero = "-R";
        List<Position2> files = new ArrayList<Position2>();
        for (int i = 0; i < stockCodes.size(); i++) {
            String code = stockCodes.get(i);
            int j = StockData.stockCodes.indexOf(code);
            if (j != -1) {
                // A code containing "-R" is read from stocksTn; every other code is read from
                // stocks.
                if (code.contains(zero)) {
                    files.add(StockData.stocksTn.get(j));
                }
                else  {
                    files.add(StockData.stocks.get(j));
                }
            }
        }
        return files;
    }

    public static float dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Scales by screen density, so 16 dp at density 2.0 gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
    }

    public static int scrollToMostVisible(final ScrollView scrollView, Rect[] items) {
        int scrollViewHeight = scrollView.getMeasuredHeight();
        int inner = scrollView.getScrollY();
        // The viewport runs from scrollY to scrollY plus the measured height, so the view must
        // already be measured.
        int outer = scrollViewHeight + inner;
        int topLargest = -1;
        int maxIntersection = 0;
        for (int i = 0; i < items.length; i++) {
            Rect rect = items[i];
            if (rect != null) {
                int top = rect.top;
                int bottom = rect.bottom;
                int intersectingAreaHeight = 0;
                //inner top ada dalam outer
                if (inner <= top && top <= outer) {
                    intersectingAreaHeight = outer - top;
                }
                else if (inner >= top && inner <= bottom) {
                    intersectingAreaHeight = bottom - inner;
                }
                // The strict comparison keeps the earlier index on ties, and items with no overlap
                // are never chosen.
                if (intersectingAreaHeight > maxIntersection) {
                    maxIntersection = intersectingAreaHeight;
                    topLargest = i;
                }
            }
        }
        if (topLargest >= 0) {
            final Point point = new Point(items[topLargest].left, items[topLargest].top);
            // Posting runs the scroll after the current UI work, such as a pending layout, has
            // finished.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.smoothScrollTo(point.x, point.y);
                }
            });
        }
        // Returns -1 when every item is null or outside the viewport, and no scroll is posted.
        return topLargest;
    }

    /**
     * Horizontal twin of scrollToMostVisible, using scrollX and the measured width; the right edge
     * is rebuilt as left plus width.
     */
    public static int scrollToMostVisibleHorizontal(final HorizontalScrollView scrollView, Rect[] items) {
        int scrollViewWidth = scrollView.getMeasuredWidth();

        int inner = scrollView.getScrollX();
        int outer = scrollView.getScrollX() + scrollViewWidth;

        int maxIntersection = 0;
        int leftLargest = -1;

        for (int i = 0; i < items.length; i++) {

            Rect rect = items[i];

            if (rect != null) {
                int left = rect.left;
                int right = left + rect.width();

                int intersectingAreaWidth = 0;

                if (inner <= left && left <= outer) { //inner top ada dalam outer
                    intersectingAreaWidth = outer - left;
                } else if (inner >= left && inner <= right) {
                    intersectingAreaWidth = right - inner;
                }

                if (intersectingAreaWidth > maxIntersection) {
                    maxIntersection = intersectingAreaWidth;
                    leftLargest = i;
                }
            }

        }

        if (leftLargest >= 0) {
            final Point point = new Point(items[leftLargest].left, items[leftLargest].top);
            scrollView.post(new Runnable() {

                @Override
                public void run() {
                    scrollView.smoothScrollTo(point.x,point.y);
                }
            });
        }

        return leftLargest;
    }

    /**
     * Makes each found child exactly one viewport in size and returns one page rectangle per
     * child, suitable for scrollToMostVisibleHorizontal. The scroller must already be measured, or
     * every size is 0. Ids with no matching view are skipped, so page indices count only the
     * children that were found.
     */
    public static Rect[] layoutChildrenHorizontally(HorizontalScrollView hsv, View layoutContainer, int[] childViewIds) {
        int horizontalScrollViewWidth = hsv.getMeasuredWidth();
        int horizontalScrollViewHeight = hsv.getMeasuredHeight();
        List<View> foundChildren = new ArrayList<View>();
        for (int i = 0; i < childViewIds.length; i++) {
            View child = layoutContainer.findViewById(childViewIds[i]);
            if (child != null) {
                foundChildren.add(child);
            }
        }

        Rect[] items = null;
        if (foundChildren.size() > 0) {
            items= new Rect[foundChildren.size()];
            for (int i = 0; i < foundChildren.size(); i++) {

                //                                              left, top,        right, bottom
                items[i] = new Rect(i * horizontalScrollViewWidth, 0, horizontalScrollViewWidth + (i * horizontalScrollViewWidth), horizontalScrollViewHeight);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(horizontalScrollViewWidth, horizontalScrollViewHeight);
                foundChildren.get(i).setLayoutParams(layoutParams);
            }
        }

        // Requests a layout so that the new layout params take effect.
        hsv.requestLayout();

        // Null, not an empty array, when no child was found.
        return items;
    }

    public static String generateRandomCode() {
        Random random = new Random();
        // The first group ranges over 0..999 and the other two over 0..99. Each is zero-padded to
        // three digits, so 42, 7 and 5 give "042007005".
        int[] builder = new int[]{random.nextInt(1000), random.nextInt(100), random.nextInt(100)};
        return String.format("%03d%03d%03d", builder[0], builder[1], builder[2]);
    }

}
