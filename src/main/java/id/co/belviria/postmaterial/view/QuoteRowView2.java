/*
 * Draws one quote-list row onto a canvas: a 1-based row number in white, then the security code
 * and one right-aligned cell for each selected column. The code and cells are coloured by the sign
 * of last price minus previous price. onDraw first derives lastValue and changeValue from the
 * quote, and formatColumn then reads those fields, so cell text depends on onDraw having computed
 * them for the current quote. The columns come from the adapter's selected codes and sit on 2n+3
 * equal slots for n columns. setQuote swaps in new data and asks for a redraw.
 */
package id.co.belviria.postmaterial.view;

import static app.common.FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND;
import static app.common.FeedConfig.NumberSuffixMode.SHORTEN_ONE_NUMBER_BEHIND;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.AbsListView;

import app.adapter.StockListAdapter2;
import app.common.FormatUtil;
import app.common.StockData;
import app.model.Position2;
import androidx.core.content.ContextCompat;

import id.co.belviria.postmaterial.R;

import java.util.List;

public class QuoteRowView2 extends View {

    private int textSize = 17;

    private Paint paint;

    private StockListAdapter2 columns;

    /**
     * Derived in onDraw from the current quote and read by formatColumn during the same draw; it
     * is not meaningful before the first draw.
     */
    private double lastValue = 0.0;

    private double changeValue = 0.0;

    /**
     * Starts as an empty Position2 rather than null, so a draw before setQuote still has an object
     * to read.
     */
    private Position2 quote = new Position2();

    private int position = 0;

    public QuoteRowView2(Context context, StockListAdapter2 columns) {
        super(context);
        this.columns = columns;
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setTypeface(Typeface.MONOSPACE);

        textSize = (int) FormatUtil.dpToPx(getContext(), FormatUtil.isLandscape() ? 17 : 16);

        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, textSize + 10));
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int w = getWidth();

        // With a last price of 1050 and a previous price of 1000 the change is 50 and the text is
        // green. With a last price of 0 and a previous price of 1000, the branch below shows 1000
        // with zero change in yellow.
        changeValue = quote.getLastPrice() - quote.getPrevPrice();
        lastValue = quote.getLastPrice();

        // Without a last price, show the previous one and no change
        if (lastValue == 0.0) {
            changeValue = 0.0;
            lastValue = quote.getPrevPrice();
        }

        paint.setTextSize(textSize);

        // Reset each draw because the previous draw leaves the paint right-aligned.
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.white));
        canvas.drawText((position + 1) + "", 0, textSize, paint);

        // The colour chosen here stays on the paint for the code and every value cell; only the
        // row number above is drawn in white.
        if (changeValue > 0) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.kim_ihsg_green));
        } else if (changeValue == 0) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.kim_view_yellow));
        } else {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.ihsg_red_font));
        }

        int columnNumber;
        float columnWidth;
        List<String> selectedColumns;

        selectedColumns = columns.getSelectedCodes();
        columnNumber = selectedColumns.size();
        // Same slot grid as the broker rows: for 2 columns there are 7 slots, so the code starts
        // at w/7 and the cells end at 5w/7 and 7w/7.
        columnWidth = columnNumber * 2 + 3;

        // Codes missing from the code list are struck through while the flag is set
        if (!StockData.shariaCodes.contains(quote.getSecurityCode()) && StockData.hasSyariahAccount) {
            paint.setStrikeThruText(true);
            canvas.drawText(quote.getSecurityCode(), w * 1 / columnWidth, textSize, paint);
            // Reset because the same paint goes on to draw the value cells.
            paint.setStrikeThruText(false);

        } else {
            canvas.drawText(quote.getSecurityCode(), w * 1 / columnWidth, textSize, paint);
        }


        paint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < selectedColumns.size(); i++) {
            canvas.drawText(formatColumn(selectedColumns.get(i)), w * ((i + 1) * 2 + 3) / columnWidth, textSize, paint);
        }

        super.onDraw(canvas);
    }

    public void setQuote(Position2 quote, int position) {
        this.quote = quote;
        this.position = position;
        // Requests a redraw so the change, colour and cells are recomputed from the new quote.
        invalidate();
    }

    /**
     * Returns an empty string for an unknown code. Only values of zero or more get an explicit
     * "+". "Chg (%)" is changeValue relative to getPrevPrice.
     */
    private String formatColumn(String col) {

        String textValue = "";

        switch (col) {
            case "Last":
                // Uses lastValue after the fallback in onDraw, so a quote without a last price
                // shows its previous price here.
                textValue = FormatUtil.formatValue(NO_NUMBER_BEHIND, lastValue);
                break;
            case "Chg":
                textValue = ((changeValue >= 0) ? "+" : "") + FormatUtil.formatValue(NO_NUMBER_BEHIND, changeValue);
                break;
            case "Chg (%)":
                textValue = ((changeValue >= 0) ? "+" : "") + FormatUtil.formatPercent(changeValue, quote.getPrevPrice());
                break;
            case "Prev":
                textValue = FormatUtil.formatValue(NO_NUMBER_BEHIND, quote.getPrevPrice());
                break;
            case "Open":
                textValue = FormatUtil.formatValue(NO_NUMBER_BEHIND, quote.getOpenPrice());
                break;
            case "High":
                textValue = FormatUtil.formatValue(NO_NUMBER_BEHIND, quote.getHighPrice());
                break;
            case "Low":
                textValue = FormatUtil.formatValue(NO_NUMBER_BEHIND, quote.getLowPrice());
                break;
            case "Vol":
                // Volume, value, frequency and foreign figures use SHORTEN_ONE_NUMBER_BEHIND,
                // while the price columns use NO_NUMBER_BEHIND.
                textValue = FormatUtil.formatValue(SHORTEN_ONE_NUMBER_BEHIND, quote.getVolume());
                break;
            case "Val":
                textValue = FormatUtil.formatValue(SHORTEN_ONE_NUMBER_BEHIND, quote.getValue());
                break;
            case "Freq":
                textValue = FormatUtil.formatValue(SHORTEN_ONE_NUMBER_BEHIND, quote.getFrequency());
                break;
            case "F.Buy":
                textValue = FormatUtil.formatValue(SHORTEN_ONE_NUMBER_BEHIND, quote.getForeignBuyValue());
                break;
            case "F.Sell":
                textValue = FormatUtil.formatValue(SHORTEN_ONE_NUMBER_BEHIND, quote.getForeignSellValue());
                break;
            case "F.Net":
                // Foreign buy value minus sell value: a buy of 300 and a sell of 500 give -200, so
                // no "+" is prefixed.
                double fnet = quote.getForeignBuyValue() - quote.getForeignSellValue();
                textValue = ((fnet >= 0) ? "+" : "") + FormatUtil.formatValue(SHORTEN_ONE_NUMBER_BEHIND, fnet);
                break;
            case "F.Vol.Buy":
                textValue = FormatUtil.formatValue(SHORTEN_ONE_NUMBER_BEHIND, quote.getForeignBuyVolume());
                break;
            case "F.Vol.Sell":
                textValue = FormatUtil.formatValue(SHORTEN_ONE_NUMBER_BEHIND, quote.getForeignSellVolume());
                break;
            case "F.Vol.Net":
                // Same rule as F.Net, applied to foreign volumes instead of values.
                double vnet = quote.getForeignBuyVolume() - quote.getForeignSellVolume();
                textValue = ((vnet >= 0) ? "+" : "") + FormatUtil.formatValue(SHORTEN_ONE_NUMBER_BEHIND, vnet);
                break;

        }

        return textValue;
    }
}
