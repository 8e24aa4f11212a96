/*
 * Draws one list row of per-item trade totals straight onto a canvas instead of inflating child
 * views. The adapter passed in supplies both the column headers and the category used for every
 * value lookup, and both are read on each draw. setItem swaps the row's data and asks for a
 * redraw. onDraw lays out a row number, a coloured label and one right-aligned numeric column per
 * header, and drawColumn picks the value and colour for each header.
 */
package id.co.belviria.postmaterial.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.AbsListView;

import androidx.core.content.ContextCompat;

import app.adapter.StockListAdapter;
import app.common.FeedConfig;
import app.common.FormatUtil;
import app.model.TradeSummary;

import id.co.belviria.postmaterial.R;

import java.util.List;

public class OrderBookRowView extends View {

    /**
     * Shared paint whose alignment and colour persist between draws, so each step sets what it
     * needs before drawing.
     */
    private Paint paint;
    /**
     * Text size in pixels, also used as the text baseline y and, plus 10, as the row height.
     */
    private int textSize;
    private TradeSummary item = new TradeSummary();
    private int rowIndex = 0;
    private StockListAdapter columnProvider;

    public OrderBookRowView(Context context, StockListAdapter provider) {
        super(context);
        this.columnProvider = provider;

        init();
    }

    private void init() {
        item = new TradeSummary();

        paint = new Paint();
        paint.setTypeface(Typeface.MONOSPACE);
        // 17 dp converted to pixels and truncated to int; the row height below leaves 10 px under
        // the baseline.
        textSize = (int) FormatUtil.dpToPx(getContext(), 17);

        setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                10 + textSize
        ));
    }


    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        paint.setTextSize(textSize);
        List<String> labels = columnProvider.getFilterCodes();
        // The width is split into 3 + 2 per header equal units: one for the row number, two for
        // the label, two per column. Example: two headers give 7 units, so the label starts at
        // width/7 and the columns end at 5·width/7 and at width.
        float colCount = labels.size() * 2 + 3f;

        /* Row number */
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.white));
        // Row index is zero-based and is shown as rowIndex + 1.
        canvas.drawText((rowIndex + 1) + "", 0, textSize, paint);

        /* Label, coloured by count */
        if (item.getCount() == 1) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.old_post_yellow));
        } else if (item.getCount() == 2) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.old_post_aqua));
        } else {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.old_post_plum));
        }
        // The label is left-aligned at one unit; its colour came from the count: 1 yellow, 2 aqua,
        // any other value, 0 included, plum.
        canvas.drawText(item.getLabel(), width * 1f / colCount, textSize, paint);

        /* Configured columns */
        paint.setTextAlign(Paint.Align.RIGHT);
        int index = 0;
        for (String header : labels) {
            // Pre-increment puts the first column's right edge 5 units in, so each column ends on
            // an odd unit boundary and the last one at the full width.
            float offset = width * (3f + (++index) * 2f) / colCount;
            drawColumn(canvas, paint, header, offset);
        }

        super.onDraw(canvas);
    }

    /**
     * Called when the row is rebound; the item is kept by reference and invalidate schedules
     * onDraw so the new data and number appear.
     */
    public void setItem(TradeSummary o, int rowIndex) {
        item = o;
        this.rowIndex = rowIndex;
        invalidate();
    }

    /**
     * Draws the value for one header, right-aligned at offset; an unmatched header draws nothing.
     * Every getter gets the adapter's current sort type as category, so the whole row follows it.
     */
    private void drawColumn(Canvas canvas, Paint paint, String columnLabel, float offset) {
        String text = "";
        FeedConfig.ReportCategory category = columnProvider.getSortType();
        switch (columnLabel) {
            // Each plain buy or sell column is drawn in white with the same
            // SHORTEN_ONE_NUMBER_BEHIND mode as every other column here.
            case "S.Vol": {
                paint.setColor(ContextCompat.getColor(getContext(), R.color.white));
                text = FormatUtil.formatValue(
                        FeedConfig.NumberSuffixMode.SHORTEN_ONE_NUMBER_BEHIND,
                        item.getFee(category)
                );
                canvas.drawText(text, offset, textSize, paint);
                break;
            }
            case "B.Vol": {
                paint.setColor(ContextCompat.getColor(getContext(), R.color.white));
                text = FormatUtil.formatValue(
                        FeedConfig.NumberSuffixMode.SHORTEN_ONE_NUMBER_BEHIND,
                        item.getVolume(category)
                );
                canvas.drawText(text, offset, textSize, paint);
                break;
            }
            case "S.Val": {
                paint.setColor(ContextCompat.getColor(getContext(), R.color.white));
                text = FormatUtil.formatValue(
                        FeedConfig.NumberSuffixMode.SHORTEN_ONE_NUMBER_BEHIND,
                        item.getNetAmount(category)
                );
                canvas.drawText(text, offset, textSize, paint);
                break;
            }
            case "B.Val": {
                paint.setColor(ContextCompat.getColor(getContext(), R.color.white));
                text = FormatUtil.formatValue(
                        FeedConfig.NumberSuffixMode.SHORTEN_ONE_NUMBER_BEHIND,
                        item.getAmount(category)
                );
                canvas.drawText(text, offset, textSize, paint);
                break;
            }
            case "S.Freq": {
                paint.setColor(ContextCompat.getColor(getContext(), R.color.white));
                text = FormatUtil.formatValue(
                        FeedConfig.NumberSuffixMode.SHORTEN_ONE_NUMBER_BEHIND,
                        item.getLots(category)
                );
                canvas.drawText(text, offset, textSize, paint);
                break;
            }
            case "B.Freq": {
                paint.setColor(ContextCompat.getColor(getContext(), R.color.white));
                text = FormatUtil.formatValue(
                        FeedConfig.NumberSuffixMode.SHORTEN_ONE_NUMBER_BEHIND,
                        item.getTransactions(category)
                );
                canvas.drawText(text, offset, textSize, paint);
                break;
            }
            // Net is the B.Vol figure minus the S.Vol figure, green above zero, yellow at zero,
            // red below. Example: 500 − 300 = 200 drawn green; 300 − 500 = −200 drawn red.
            case "N.Vol": {
                long value = item.getVolume(category) - item.getFee(category);
                if (value > 0) {
                    paint.setColor(ContextCompat.getColor(getContext(), R.color.kim_ihsg_green));
                } else if (value == 0) {
                    paint.setColor(ContextCompat.getColor(getContext(), R.color.kim_view_yellow));
                } else {
                    paint.setColor(ContextCompat.getColor(getContext(), R.color.ihsg_red_font));
                }
                text = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.SHORTEN_ONE_NUMBER_BEHIND, value);
                canvas.drawText(text, offset, textSize, paint);
                break;
            }

            // Same rule for values: the B.Val figure minus the S.Val figure.
            case "N.Val": {
                long value = item.getAmount(category) - item.getNetAmount(category);
                if (value > 0) {
                    paint.setColor(ContextCompat.getColor(getContext(), R.color.kim_ihsg_green));
                } else if (value == 0) {
                    paint.setColor(ContextCompat.getColor(getContext(), R.color.kim_view_yellow));
                } else {
                    paint.setColor(ContextCompat.getColor(getContext(), R.color.ihsg_red_font));
                }
                text = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.SHORTEN_ONE_NUMBER_BEHIND, value);
                canvas.drawText(text, offset, textSize, paint);
                break;
            }
            // Totals add the buy and sell figures and are always aqua whatever the sign; e.g. 500
            // + 300 = 800.
            case "T.Val": {
                long value = item.getAmount(category) + item.getNetAmount(category);
                paint.setColor(ContextCompat.getColor(getContext(), R.color.old_post_aqua));
                text = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.SHORTEN_ONE_NUMBER_BEHIND, value);
                canvas.drawText(text, offset, textSize, paint);
                break;
            }
            case "T.Vol": {
                long value = item.getVolume(category) + item.getFee(category);
                paint.setColor(ContextCompat.getColor(getContext(), R.color.old_post_aqua));
                text = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.SHORTEN_ONE_NUMBER_BEHIND, value);
                canvas.drawText(text, offset, textSize, paint);
                break;
            }
        }
    }
}
