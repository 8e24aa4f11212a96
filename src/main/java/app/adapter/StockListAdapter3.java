/*
 * Builds a table of price levels whose columns are picked by a list of labels. Each Column
 * subclass decides its title, width or layout weight, alignment, value text and text color, and
 * the row data is a PriceLevel plus the Position2 that FormatUtil.findStock returns for its label
 * in the RG category. The constructor fixes the column list once: a Code column first, then one
 * column per recognised label, each tagged with a rising id. getView builds a row of TextViews on
 * first use and later finds them by tag to refresh text and color, while applyLayout fills a
 * header container with matching widths and the column labels.
 */
package app.adapter;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.co.belviria.postmaterial.R;

import app.common.FeedConfig;
import app.common.FormatUtil;
import app.model.Position2;
import app.model.portfolio.PriceLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Adapter tabel kolom saham berbasis {@link StringListAdapter}
 */
public class StockListAdapter3 extends StringListAdapter {

    /**
     * Daftar header kolom table
     */
    private ArrayList<Column> headers;
    /**
     * Colors used by the columns' colorFor methods, resolved from resources at the end of the
     * constructor.
     */
    public int redColor; //Warna merah
    public int greenColor; //warna Hijau
    public int yellowColor; //Warna kuning
    public int neutralColor; //Warna netral

    public StockListAdapter3(Context context, List<PriceLevel> data, List<String> labels) {
        super(context, data, labels);

        //Inisialisasi list kolom yang tersedia
        HashMap<String, Column> columns = new HashMap<>();
        headers = new ArrayList<>();
        // There is one instance per column type, so a label listed twice adds the same Column
        // object twice and the second setTagId overwrites the first, leaving both entries with one
        // tag.
        Column[] cols = {
                new AverageColumn(),
                new LastColumn(),
                new ChangeColumn(),
                new ChangePercentColumn(),
                new HighColumn(),
                new LowColumn(),
                new PreviousColumn(),
                new VolumeLotColumn(),
                new VolumeSharesColumn(),
                new StockValueColumn(),
                new ValueThousandColumn(),
                new ValueMillionColumn(),
                new GainLossPriceColumn(),
                new GainLossColumn(),
                new GainLossPercentColumn()
        };
        columns.clear();

        // Columns are keyed by getTitle, not getLabel, so labels must use titles such as
        // "SValue(K)"; the header text "Value(K)" would not match.
        for (Column column : cols) {
            columns.put(column.getTitle(), column);
        }

        //Tambahkan kolom pertama untuk menampilkan Label (Code)
        headers.add(new CodeColumn());

        //Tambahkan kolom berdasarkan daftar label
        int tagMaks = 9000;
        // Labels with no matching column are skipped, and the tag advances only on a match, so
        // tags run 9000, 9001 and on without gaps in header order. The Code column is never tagged
        // here and keeps the default 0.
        for (String field : labels) {
            Column col = columns.get(field);
            if (col != null) {
                col.setTagId(tagMaks);
                headers.add(col);

                tagMaks++;
            }
        }

        // Resolved once here and reused for every row.
        redColor     = ContextCompat.getColor(getContext(), R.color.ihsg_red_font);
        greenColor   = ContextCompat.getColor(getContext(), R.color.kim_ihsg_green);
        yellowColor  = ContextCompat.getColor(getContext(), R.color.kim_view_yellow);
        neutralColor = Color.WHITE;
    }

    /**
     * Konversi dp ke pixel
     * @param dp nilai DP
     * @return nilai Pixel
     */
    public int dpToPx(float dp) {
        // The product is truncated, not rounded: 55 dp at density 1.5 gives 82.5, returned as 82.
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        int px = (int) (dp * displayMetrics.density);
        return px;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        PriceLevel obj = getItem(position);
        // data is null when there is no item or findStock finds nothing; High, Low, Change,
        // Change(%) and Previous then show 0, and the color rules that need it return
        // neutralColor, while Previous stays yellow.
        Position2 data = obj == null ? null : FormatUtil.findStock(obj.getLabel(), FeedConfig.ReportCategory.RG);

        // A new row is built only when nothing is recycled; since the column list is fixed in the
        // constructor, a recycled row from this adapter has a TextView for each tag.
        if ( view == null ) {
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout container = new LinearLayout(parent.getContext());
            int margin = dpToPx(8);

            container.setLayoutParams(layoutParams);
            for (Column row : headers) {
                LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);

                // A width of 0 means the column shares the free space by weight; any other width
                // is fixed in pixels and leaves the weight at 0. So Code takes 55 dp, and with
                // Last (3) and Stock Value (6) after it, Last gets a third of the remaining width
                // and Stock Value two thirds.
                if (row.getWidthDp() == 0) {
                    textLayout.weight = row.getWeight();
                } else {
                    textLayout.width = dpToPx(row.getWidthDp());
                }

                // Same 8 dp side margins as applyLayout, so header cells line up with the row
                // cells.
                textLayout.setMargins(margin, 0, margin, 0);

                TextView view1 = new TextView(getContext());
                // The int tag is boxed to Integer, and findViewWithTag matches by equals, so the
                // recycled path finds this view by the same value.
                view1.setTag(row.getTagId());

                container.addView(view1, textLayout);
                view1.setText(row.formatValue(obj, data));
                view1.setGravity(row.getGravity());
                view1.setMaxLines(1);
                view1.setEllipsize(TextUtils.TruncateAt.END);
                row.applyColor(view1, obj, data);
            }

            view = container;
        } else {
            // Recycled rows get new text and color only; gravity, line limit and ellipsizing stay
            // as set when the row was built.
            for (Column row : headers) {
                TextView view1 = (TextView) view.findViewWithTag(row.getTagId());
                // A tag with no view in this row is skipped rather than failing.
                if (view1 != null) {
                    view1.setText(row.formatValue(obj, data));
                    row.applyColor(view1, obj, data);
                }
            }
        }
        return view;
    }

    @Override
    public void applyLayout(LinearLayout container) {
        // The header container gets an 8 dp margin on all sides, unlike row containers, which have
        // none.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = dpToPx(8);

        layoutParams.setMargins(margin, margin, margin, margin);
        container.setLayoutParams(layoutParams);

        for (Column row : headers) {
            LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);

            if (row.getWidthDp() == 0) {
                textLayout.weight = row.getWeight();
            } else {
                textLayout.width = dpToPx(row.getWidthDp());
            }

            textLayout.setMargins(margin, 0, margin, 0);

            TextView view = new TextView(getContext());
            view.setTag(row.getTagId());

            container.addView(view, textLayout);
            // Header text comes from getLabel, which differs from the lookup title only for the
            // Value(K) and Value(M) columns.
            view.setText(row.getLabel());
            // Header cells are centred, black and 16 sp regardless of each column's own gravity
            // and color.
            view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            view.setTextColor(Color.BLACK);
            view.setMaxLines(1);
            view.setEllipsize(TextUtils.TruncateAt.END);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }

    }

    /**
     * Entry Class Data untuk Header kolom tabel
     */
    private abstract class Column {
        /**
         * TAG ViewId dari TextView untuk menampilkan Label
         */
        private int tagId;

        /**
         * Masukkan VidewId TAG
         * @param tagId ViewId Label Header
         */
        public void setTagId(int tagId) {
            // Set by the constructor to the id later used as the TextView tag.
            this.tagId = tagId;
        }

        /**
         * Ambil ViewId TAG
         * @return TAG ViewId
         */
        public int getTagId() {
            return this.tagId;
        }

        /**
         * Weight untuk Layout Column
         */
        public float getWeight() {
            // Base weight of 1; CodeColumn and NumericColumn both override it.
            return 1;
        }

        /**
         * Lebar kolom dalam satuan DP.
         * Nilai selain 0 akan mengabaikan Weight
         */
        public float getWidthDp() {
            // Any non-zero width makes getView and applyLayout ignore getWeight for this column.
            return 0;
        }

        /**
         * Alignment untuk teks nilai kolom
         */
        public int getGravity() {
            // Values are right-aligned unless a column overrides this; only Code does.
            return Gravity.RIGHT;
        }

        /**
         * Format nilai kolom
         * @param priceLevel Data saham
         * @param userData Data harga saham
         * @return value string
         */
        protected abstract String formatValue(PriceLevel priceLevel, Position2 userData);

        /**
         * Judul kolom
         */
        protected abstract String getTitle();

        /**
         * Ambil label kolom
         */
        public String getLabel() {
            // Defaults to the title; columns whose header text differs from their lookup title
            // override this.
            return getTitle();
        }

        /**
         * Warna kolom
         * @param priceLevel Data Price Level
         * @param userData Data harga saham
         * @return KodeWarna
         */
        protected int colorFor(PriceLevel priceLevel, Position2 userData) {
            // Default white, the same value as neutralColor but not tied to that field, so columns
            // that do not override this, including Code and the volume and value columns, stay
            // white.
            return Color.WHITE;
        }

        /**
         * Atur warna teks kolom
         * @param view TextView barisan kolom
         * @param priceLevel Data Price Level
         * @param userData Data harga saham
         */
        public void applyColor(TextView view, PriceLevel priceLevel, Position2 userData) {
            // Called on both the new-row and recycled paths, so every refresh recolors the cell.
            view.setTextColor(colorFor(priceLevel, userData));
        }
    }

    /**
     * Leftmost column showing the PriceLevel label at a fixed 55 dp, left-aligned; its weight of 3
     * is not applied because the width is non-zero.
     */
    private class CodeColumn extends Column {
        @Override
        public float getWidthDp() {
            return 55;
        }

        @Override
        public int getGravity() {
            return Gravity.LEFT;
        }

        @Override
        public float getWeight() {
            return 3;
        }

        @Override
        protected String formatValue(PriceLevel priceLevel, Position2 userData) {
            return priceLevel.getLabel();
        }

        @Override
        protected String getTitle() {
            return "Code";
        }
    }
    /**
     * Entry Class Data untuk Header kolom "Average" table
     */
    private class AverageColumn extends NarrowColumn {
        @Override
        protected int colorFor(PriceLevel priceLevel, Position2 userData) {
            // Compares the Average value (getOrderQty) with the Last value (getPrice): an average
            // of 1000 against a last price of 1100 gives green, above it red, equal yellow.
            // userData must be present even though only PriceLevel fields are compared.
            if ((priceLevel != null) && (userData != null)) {
                return priceLevel.getOrderQty() > priceLevel.getPrice() ? redColor : (priceLevel.getOrderQty() == priceLevel.getPrice()) ? yellowColor : greenColor;
            }
            return neutralColor;
        }

        @Override
        protected Double computeValue(PriceLevel priceLevel, Position2 userData) {
            return priceLevel.getOrderQty();
        }

        @Override
        protected String getTitle() {
            return "Average";
        }
    }

    /**
     * Entry Class Data untuk Header kolom "Volume (Shares)"
     */
    private class VolumeSharesColumn extends NumericColumn {

        @Override
        protected Double computeValue(PriceLevel priceLevel, Position2 userData) {
            return priceLevel.getCount();
        }

        @Override
        protected String getTitle() {
            return "Vol(Shares)";
        }
    }

    /**
     * Entry Class Data untuk Header kolom "Volume (Lot)"
     */
    private class VolumeLotColumn extends NumericColumn {

        @Override
        protected Double computeValue(PriceLevel priceLevel, Position2 userData) {
            // Divides the share count by FeedConfig.basePrice.
            return priceLevel.getCount() / FeedConfig.basePrice;
        }

        @Override
        protected String getTitle() {
            return "Vol(Lot)";
        }

        @Override
        public float getWeight() {
            return 3;
        }
    }

    /**
     * Entry Class Data untuk Header kolom "Stock Value"
     */
    private class StockValueColumn extends WideColumn {

        @Override
        protected Double computeValue(PriceLevel priceLevel, Position2 userData) {
            // Count times price with no scaling, e.g. 1500 shares at 1234 give 1,851,000.
            return priceLevel.getCount() * priceLevel.getPrice();
        }

        @Override
        protected String getTitle() {
            return "Stock Value";
        }
    }

    /**
     * Entry Class Data untuk Header kolom "Value (K)"
     */
    private class ValueThousandColumn extends WideColumn {

        @Override
        protected Double computeValue(PriceLevel priceLevel, Position2 userData) {
            // Rounded to whole thousands: 333 shares at 1001 give 333,333, divided to 333.333 and
            // rounded to 333.
            return (double)Math.round(priceLevel.getCount() * priceLevel.getPrice() / 1000);
        }

        @Override
        public String getLabel() {
            // Header shows "Value(K)" while the label list must say "SValue(K)" to select this
            // column.
            return "Value(K)";
        }

        @Override
        protected String getTitle() {
            return "SValue(K)";
        }

        @Override
        public float getWeight() {
            return 3;
        }
    }

    /**
     * Entry Class Data untuk Header kolom "Value (M)"
     */
    private class ValueMillionColumn extends WideColumn {

        @Override
        protected Double computeValue(PriceLevel priceLevel, Position2 userData) {
            // Rounded to whole millions with Math.round, so 2,600,000 becomes 3.
            return (double)Math.round(priceLevel.getCount() * priceLevel.getPrice() / 1000000);
        }

        @Override
        public String getLabel() {
            return "Value(M)";
        }

        @Override
        protected String getTitle() {
            return "SValue(M)";
        }

        @Override
        public float getWeight() {
            return 3;
        }
    }

    /**
     * Entry Class Data untuk Header kolom "Last"
     */
    private class LastColumn extends NarrowColumn {

        @Override
        protected int colorFor(PriceLevel priceLevel, Position2 userData) {
            if ((priceLevel != null) && (userData != null)) {
                // Last is compared against getPrevPrice, which is the value the Previous column
                // shows.
                return priceLevel.getPrice() > userData.getPrevPrice() ? greenColor : (priceLevel.getPrice() == userData.getPrevPrice()) ? yellowColor : redColor;
            }
            return neutralColor;
        }

        @Override
        protected Double computeValue(PriceLevel priceLevel, Position2 userData) {
            return priceLevel.getPrice();
        }

        @Override
        protected String getTitle() {
            return "Last";
        }
    }

    /**
     * Entry Class Data untuk Header kolom "High"
     */
    private class HighColumn extends NarrowColumn {

        @Override
        protected int colorFor(PriceLevel priceLevel, Position2 userData) {
            // Without position data the cell shows 0 and the neutral color.
            if (userData == null) return neutralColor;
            Double value = userData.getHighPrice();
            Double next = userData.getPrevPrice();

            // value and next are boxed Doubles: > unboxes them, and equality goes through
            // doubleValue because == on two Double objects compares references. High above
            // previous is green, equal yellow, below red.
            return value > next ? greenColor : (value.doubleValue() == next.doubleValue()) ? yellowColor : redColor;
        }

        @Override
        protected Double computeValue(PriceLevel priceLevel, Position2 userData) {
            return userData == null ? 0 : userData.getHighPrice();
        }

        @Override
        protected String getTitle() {
            return "High";
        }
    }

    /**
     * Entry Class Data untuk Header kolom "Low"
     */
    private class LowColumn extends NarrowColumn {

        @Override
        protected int colorFor(PriceLevel priceLevel, Position2 userData) {
            if (userData == null) return neutralColor;
            Double value = userData.getLowPrice();
            Double next = userData.getPrevPrice();

            // Same rule as High, with the low price against the previous price.
            return value > next ? greenColor : (value.doubleValue() == next.doubleValue()) ? yellowColor : redColor;
        }

        @Override
        protected Double computeValue(PriceLevel priceLevel, Position2 userData) {
            return userData == null ? 0 : userData.getLowPrice();
        }

        @Override
        protected String getTitle() {
            return "Low";
        }
    }

    /**
     * Entry Class Data untuk Header kolom "Change"
     */
    private class ChangeColumn extends NarrowColumn {

        @Override
        protected int colorFor(PriceLevel priceLevel, Position2 userData) {
            if (userData == null) return neutralColor;
            Double value = userData.getLastPrice();
            Double next = userData.getPrevPrice();

            return value > next ? greenColor : (value.doubleValue() == next.doubleValue()) ? yellowColor : redColor;
        }

        @Override
        protected Double computeValue(PriceLevel priceLevel, Position2 userData) {
            // The value and its color in colorFor both follow the sign of getLastPrice −
            // getPrevPrice, e.g. 1050 and 1000 give 50, shown in green.
            return userData == null ? 0 : userData.getLastPrice() - userData.getPrevPrice();
        }

        @Override
        protected String getTitle() {
            return "Change";
        }
    }

    /**
     * Entry Class Data untuk Header kolom "Previous"
     */
    private class PreviousColumn extends NarrowColumn {

        @Override
        protected int colorFor(PriceLevel priceLevel, Position2 userData) {
            // Always yellow, even when data is null.
            return yellowColor;
        }

        @Override
        protected Double computeValue(PriceLevel priceLevel, Position2 userData) {
            return userData == null ? 0 : userData.getPrevPrice();
        }

        @Override
        protected String getTitle() {
            return "Previous";
        }
    }

    /**
     * Entry Class Data untuk Header kolom "Change (%)"
     */
    private class ChangePercentColumn extends DecimalColumn {

        @Override
        protected int colorFor(PriceLevel priceLevel, Position2 userData) {
            // Same color rule as Change, so both columns agree.
            if (userData == null) return neutralColor;
            Double value = userData.getLastPrice();
            Double next = userData.getPrevPrice();

            return value > next ? greenColor : (value.doubleValue() == next.doubleValue()) ? yellowColor : redColor;
        }

        @Override
        protected Double computeValue(PriceLevel priceLevel, Position2 userData) {
            Double result = 0D;
            if (userData != null) {
                Double value = userData.getLastPrice();
                Double next = userData.getPrevPrice();
                // A previous price of 0 or less gives 0 instead of dividing; last 1050 and
                // previous 1000 give 5, formatted with the TWO_NUMBER_BEHIND mode from
                // DecimalColumn.
                result = next > 0 ? (value - next) / next * 100 : 0;
            }
            return result;
        }

        @Override
        protected String getTitle() {
            return "Change(%)";
        }
    }

    /**
     * Entry Class Data untuk Header kolom "Gain/Lost"
     */
    private class GainLossColumn extends WideColumn {

        @Override
        protected int colorFor(PriceLevel priceLevel, Position2 userData) {
            // Colored by the sign of getTotalQty, the value this column shows; G/L Price and
            // G/L(%) use the same rule.
            Double total = priceLevel.getTotalQty();
            return total > 0 ? greenColor : total == 0 ? yellowColor : redColor;
        }

        @Override
        protected Double computeValue(PriceLevel priceLevel, Position2 userData) {
            return priceLevel.getTotalQty();
        }

        @Override
        protected String getTitle() {
            return "G/L";
        }

        @Override
        public float getWeight() {
            return 5;
        }
    }

    private class GainLossPriceColumn extends NarrowColumn {

        @Override
        protected int colorFor(PriceLevel priceLevel, Position2 userData) {
            // The color follows getTotalQty, not the price difference this column shows.
            Double total = priceLevel.getTotalQty();
            return total > 0 ? greenColor : total == 0 ? yellowColor : redColor;
        }

        @Override
        protected Double computeValue(PriceLevel priceLevel, Position2 userData) {
            // Last minus Average: a price of 1100 with an order qty of 1000 gives 100.
            return priceLevel.getPrice() - priceLevel.getOrderQty();
        }

        @Override
        protected String getTitle() {
            return "G/L Price";
        }
    }

    private class GainLossPercentColumn extends DecimalColumn {

        @Override
        protected int colorFor(PriceLevel priceLevel, Position2 userData) {
            Double total = priceLevel.getTotalQty();
            return total > 0 ? greenColor : total == 0 ? yellowColor : redColor;
        }

        @Override
        protected Double computeValue(PriceLevel priceLevel, Position2 userData) {
            // An order qty of 0 or less gives 100 instead of dividing; 1100 against 1000 gives
            // (100 / 1000) × 100 = 10.
            return priceLevel.getOrderQty() > 0 ? ((priceLevel.getPrice() - priceLevel.getOrderQty()) / priceLevel.getOrderQty()) * 100 : 100;
        }

        @Override
        protected String getTitle() {
            return "G/L(%)";
        }
    }

    /**
     * Numeric columns share one formatValue, made final so subclasses supply only computeValue
     * and, optionally, a number format and weight; the base weight is 5.
     */
    private abstract class NumericColumn extends Column {

        @Override
        protected final String formatValue(PriceLevel priceLevel, Position2 userData) {
            return FormatUtil.formatValue(getNumberFormat(), computeValue(priceLevel, userData));
        }

        @Override
        public float getWeight() {
            return 5;
        }

        protected FeedConfig.NumberSuffixMode getNumberFormat() {
            return FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND;
        }

        protected abstract Double computeValue(PriceLevel priceLevel, Position2 userData);
    }

    /**
     * Weight 6 for the value columns; subclasses may still override it, as Value(K), Value(M) and
     * G/L do.
     */
    private abstract class WideColumn extends NumericColumn {

        @Override
        public float getWeight() {
            return 6;
        }
    }

    /**
     * Two-decimal format mode and weight 3, used by Change(%) and G/L(%).
     */
    private abstract class DecimalColumn extends NumericColumn {

        @Override
        protected FeedConfig.NumberSuffixMode getNumberFormat() {
            return FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND;
        }

        @Override
        public float getWeight() {
            return 3;
        }
    }

    /**
     * Weight 3 for price columns such as Last, High, Low, Change, Previous, Average and G/L Price.
     */
    private abstract class NarrowColumn extends NumericColumn {

        @Override
        public float getWeight() {
            return 3;
        }
    }
}
