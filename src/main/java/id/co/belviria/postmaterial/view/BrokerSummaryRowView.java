/*
 * Draws one broker-summary row straight onto a canvas: a 1-based row number, the stock code or
 * name, then one right-aligned cell for each column label the adapter reports as selected. The
 * shared adapter decides which columns appear and whether the row shows the code or the name.
 * setQuote supplies the data and index that onDraw reads. Cells sit on a grid of 2n+3 equal slots
 * for n selected columns. formatCell turns each label into a TradeActivity figure, or into a
 * buy/sell combination of them.
 */
package id.co.belviria.postmaterial.view;

import static app.common.FeedConfig.NumberSuffixMode.SHORTEN_TWO_NUMBER_BEHIND;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.AbsListView;

import app.adapter.SortableStockAdapter;
import app.common.FormatUtil;
import app.common.StockData;
import app.model.TradeActivity;
import androidx.core.content.ContextCompat;

import id.co.belviria.postmaterial.R;

import java.util.List;

public class BrokerSummaryRowView extends View {

    /**
     * Placeholder size in pixels; initPaint replaces it with a dp-scaled value before any draw.
     */
    private int textSize = 17;

    private Paint paint;

    /**
     * Read on every draw, so changing its selected filters or its show-all flag changes the
     * columns of every row at their next draw.
     */
    private SortableStockAdapter columns;

    /**
     * Null until setQuote runs, and onDraw dereferences it, so a row must receive its data before
     * it is first drawn.
     */
    private TradeActivity quote;

    private int position = 0;

    public BrokerSummaryRowView(Context context, SortableStockAdapter columns) {
        super(context);
        this.columns = columns;
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();

        // 17 dp in landscape and 16 dp otherwise, converted to pixels and truncated to an int; the
        // same value sets both the font size and the row height.
        textSize = (int) FormatUtil.dpToPx(getContext(), FormatUtil.isLandscape() ? 17 : 16);

        // The row is the text size plus 10 px tall, which leaves room under the baseline because
        // text is drawn with its baseline at y = textSize.
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, textSize + 10));
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int w = getWidth();

        paint.setTextSize(textSize);
        // Alignment is reset on every draw because the previous draw leaves the paint
        // right-aligned for the value cells.
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(Typeface.MONOSPACE);

        paint.setColor(ContextCompat.getColor(getContext(), R.color.white));
        canvas.drawText((position + 1) + "", 0, textSize, paint);

        int columnNumber;
        float columnWidth;
        List<String> selectedColumns;
        String textValue;

        selectedColumns = columns.getSelectedFilters();
        columnNumber = selectedColumns.size();
        // With n selected columns the width is split into 2n+3 slots. For n = 3 that makes 9
        // slots, so the label starts at w/9 and the three cells end at 5w/9, 7w/9 and 9w/9, the
        // last one flush with the right edge.
        columnWidth = columnNumber * 2 + 3;

        if (columns.isShowAll()) {
            textValue = quote.getCode();
        } else {
            textValue = quote.getName();
        }

        // Codes missing from the code list are struck through while the flag is set
        if (columns.isShowAll() && !StockData.shariaCodes.contains(textValue) && StockData.hasSyariahAccount) {
            paint.setStrikeThruText(true);
            canvas.drawText(textValue, w * 1 / columnWidth, textSize, paint);
            // Turned off straight away because the same Paint goes on to draw the value cells.
            paint.setStrikeThruText(false);
        } else {
            canvas.drawText(textValue, w * 1 / columnWidth, textSize, paint);
        }


        paint.setTextAlign(Paint.Align.RIGHT);
        selectedColumns = columns.getSelectedFilters();

        // Cell i is right-aligned at slot (i+1)*2+3, two slots after the previous cell, so every
        // column gets the same width.
        for (int i = 0; i < selectedColumns.size(); i++) {
            textValue = formatCell(selectedColumns.get(i));
            canvas.drawText(textValue, w * ((i + 1) * 2 + 3) / columnWidth, textSize, paint);
        }

        super.onDraw(canvas);
    }

    /**
     * Stores the data and list index for the next draw; no redraw is requested here.
     */
    public void setQuote(TradeActivity quote, int position) {
        this.quote = quote;
        this.position = position;
    }

    /**
     * Labels not listed fall to the default and yield an empty string, so an unknown column draws
     * nothing. Net columns are buy value minus sell value: a domestic buy of 1500 and sell of 2000
     * give -500.
     */
    private String formatCell(String cell) {
        String textValue;

        switch (cell) {
            case "D.BFreq":
                textValue = FormatUtil.formatValue(SHORTEN_TWO_NUMBER_BEHIND, quote.getDomesticBuyFreq());
                break;
            case "D.BVol":
                textValue = FormatUtil.formatValue(SHORTEN_TWO_NUMBER_BEHIND, quote.getDomesticBuyVolume());
                break;
            case "D.BVal":
                textValue = FormatUtil.formatValue(SHORTEN_TWO_NUMBER_BEHIND, quote.getDomesticBuyValue());
                break;
            case "D.SFreq":
                textValue = FormatUtil.formatValue(SHORTEN_TWO_NUMBER_BEHIND, quote.getDomesticSellFreq());
                break;
            case "D.SVol":
                textValue = FormatUtil.formatValue(SHORTEN_TWO_NUMBER_BEHIND, quote.getDomesticSellVolume());
                break;
            case "D.SVal":
                textValue = FormatUtil.formatValue(SHORTEN_TWO_NUMBER_BEHIND, quote.getDomesticSellValue());
                break;
            case "D.NVal":
                double domesticNetValue = quote.getDomesticBuyValue() - quote.getDomesticSellValue();
                textValue = FormatUtil.formatValue(SHORTEN_TWO_NUMBER_BEHIND, domesticNetValue);
                break;
            case "F.BFreq":
                textValue = FormatUtil.formatValue(SHORTEN_TWO_NUMBER_BEHIND, quote.getForeignBuyFreq());
                break;
            case "F.BVol":
                textValue = FormatUtil.formatValue(SHORTEN_TWO_NUMBER_BEHIND, quote.getForeignBuyVolume());
                break;
            case "F.BVal":
                textValue = FormatUtil.formatValue(SHORTEN_TWO_NUMBER_BEHIND, quote.getForeignBuyValue());
                break;
            case "F.SFreq":
                textValue = FormatUtil.formatValue(SHORTEN_TWO_NUMBER_BEHIND, quote.getForeignSellFreq());
                break;
            case "F.SVol":
                textValue = FormatUtil.formatValue(SHORTEN_TWO_NUMBER_BEHIND, quote.getForeignSellVolume());
                break;
            case "F.SVal":
                textValue = FormatUtil.formatValue(SHORTEN_TWO_NUMBER_BEHIND, quote.getForeignSellValue());
                break;
            case "F.NVal":
                double foreignNetValue = quote.getForeignBuyValue() - quote.getForeignSellValue();
                textValue = FormatUtil.formatValue(SHORTEN_TWO_NUMBER_BEHIND, foreignNetValue);
                break;
            // Tot columns add the domestic and foreign values of the same side.
            case "Tot.Buy":
                double totX = quote.getDomesticBuyValue() + quote.getForeignBuyValue();
                textValue = FormatUtil.formatValue(SHORTEN_TWO_NUMBER_BEHIND, totX);
                break;
            case "Tot.Sell":
                double totY = quote.getDomesticSellValue() + quote.getForeignSellValue();
                textValue = FormatUtil.formatValue(SHORTEN_TWO_NUMBER_BEHIND, totY);
                break;
            // Combines both totals: buys of 700+300 and sells of 400+100 give 1000-500 = 500.
            case "Tot.Net":
                double totBuy = quote.getDomesticBuyValue() + quote.getForeignBuyValue();
                double totSell = quote.getDomesticSellValue() + quote.getForeignSellValue();

                textValue = FormatUtil.formatValue(SHORTEN_TWO_NUMBER_BEHIND, totBuy - totSell);
                break;
            default:
                textValue = "";
        }

        return textValue;
    }
}
