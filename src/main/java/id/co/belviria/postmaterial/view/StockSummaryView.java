/*
 * Draws one quote row onto a canvas: the symbol, then one right-aligned value per label that the
 * adapter supplies. setQuote stores the bar and asks for a redraw. onDraw derives the last price
 * and change from the bar, picks one colour from the sign of the change for the whole row, and
 * lays out the columns, with formatValue turning each label into text. The labels are read from
 * the adapter on every draw.
 */
package id.co.belviria.postmaterial.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.AbsListView;

import androidx.core.content.ContextCompat;

import app.adapter.SortableStockAdapter2;
import app.common.FeedConfig;
import app.common.FormatUtil;
import app.model.PriceBar;

import id.co.belviria.postmaterial.R;

import java.util.List;

public class StockSummaryView extends View {


    private Paint paint;
    /**
     * Replaced in the constructor by a pixel size: 17 dp in landscape, 16 dp otherwise.
     */
    private int textSize = 17;
    /**
     * Recomputed at the start of every onDraw and read by formatValue for the Last, Chg and Chg
     * (%) columns.
     */
    private double lastPrice = 0, change = 0;
    private PriceBar quote = new PriceBar();
    private SortableStockAdapter2 labelProvider;

    public StockSummaryView(Context context, SortableStockAdapter2 provider) {
        super(context);
        this.labelProvider = provider;

        paint = new Paint();
        paint.setTypeface(Typeface.MONOSPACE);
        textSize = (int) FormatUtil.dpToPx(getContext(), FormatUtil.isLandscape() ? 17 : 16);

        setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                10 + textSize
        ));
    }

    /**
     * Keeps the bar by reference and schedules onDraw so the new values appear.
     */
    public void setQuote(PriceBar o, int rowIndex) {
        quote = o;
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();

        // A low of exactly 0 means change is 0 and Last shows the open; otherwise low is the last
        // price and change = low − open. Example: open 1000, low 1050 gives +50 and green text.
        if (quote.getLow() == 0.0) {
            change = 0;
            lastPrice = quote.getOpen();
        } else {
            change = quote.getLow() - quote.getOpen();
            lastPrice = quote.getLow();
        }
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.LEFT);
        // This colour stays set for the symbol and every column, as nothing in the loop changes
        // it.
        if (change > 0) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.kim_ihsg_green));
        } else if (change == 0) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.kim_view_yellow));
        } else {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.ihsg_red_font));
        }

        List<String> labels = labelProvider.getCodes();
        // Width is split into 2 + 2 per label units; the symbol sits at x 0 and column i ends at 2
        // + 2i units. Example: three labels give 8 units, ending at half, three quarters and the
        // full width.
        float colCount = labels.size() * 2 + 2f;
        /* Symbol */
        canvas.drawText(quote.getSymbol(), 0, textSize, paint);

        /* Info */
        paint.setTextAlign(Paint.Align.RIGHT);
        int index = 0;
        for (String label : labels) {
            float offset = width * (2f + (++index) * 2f) / colCount;

            String format = formatValue(label);
            canvas.drawText(format, offset, textSize, paint);
        }

        super.onDraw(canvas);
    }

    private String formatValue(String label) {
        // Price-like labels use NO_NUMBER_BEHIND and Freq, Val and Vol use
        // SHORTEN_TWO_NUMBER_BEHIND; an unmatched label returns an empty string, leaving that
        // column blank.
        switch (label) {
            case "Prev": {
                return FormatUtil.formatValue(
                        FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND,
                        quote.getOpen()
                );
            }
            case "Open": {
                return FormatUtil.formatValue(
                        FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND,
                        quote.getHigh()
                );
            }
            case "High": {
                return FormatUtil.formatValue(
                        FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND,
                        quote.getClose()
                );
            }
            case "Low": {
                return FormatUtil.formatValue(
                        FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND,
                        quote.getVolume()
                );
            }
            case "Freq": {
                return FormatUtil.formatValue(
                        FeedConfig.NumberSuffixMode.SHORTEN_TWO_NUMBER_BEHIND,
                        quote.getValue()
                );
            }
            case "Val": {
                return FormatUtil.formatValue(
                        FeedConfig.NumberSuffixMode.SHORTEN_TWO_NUMBER_BEHIND,
                        quote.getRatio()
                );
            }
            case "Vol": {
                return FormatUtil.formatValue(
                        FeedConfig.NumberSuffixMode.SHORTEN_TWO_NUMBER_BEHIND,
                        quote.getChange()
                );
            }
            case "Last": {
                return FormatUtil.formatValue(
                        FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND,
                        lastPrice
                );
            }
            case "Chg": {
                // A plus sign is prepended when change is zero or positive, so zero gets one too.
                return (change >= 0 ? "+" : "") + FormatUtil.formatValue(
                        FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND,
                        change
                );
            }
            case "Chg (%)": {
                // The percentage comes from the formatter, given the change and the open price.
                return (change >= 0 ? "+" : "") + FormatUtil.formatPercent(
                        change,
                        quote.getOpen()
                );
            }
        }
        return "";
    }
}
