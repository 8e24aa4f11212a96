/*
 * Draws one line of a running-trade list, taking the entry at its index from the controller's
 * getRunningTrades list each time it is drawn. The wide flag picks a 15.5-unit column grid with
 * percentage and flag columns, or a narrower 17.7-unit grid. setRowIndex re-points the view at
 * another entry and requests a redraw, so one instance can show different rows; an index past the
 * list end draws nothing.
 */
package id.co.belviria.postmaterial.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;

import app.broker.controller.RunningTradeController;
import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.StockData;
import app.model.Snapshot;

import androidx.core.content.ContextCompat;

import id.co.belviria.postmaterial.R;

public class QuoteRowView extends View {
    private int rowHeight;

    private Paint paint;
    private int textSize;
    private int index;
    /**
     * Read on every draw, so the row reflects the list as it stands then, not when the index was
     * set.
     */
    private RunningTradeController source;

    private boolean wide;

    public QuoteRowView(Context context, int rowIndex, boolean isListView, RunningTradeController controller){
        super(context);
        wide = isListView;
        source = controller;
        init(rowIndex);
    }

    /**
     * Green above zero, yellow at zero, red below.
     */
    private void applyChangeColor(double value)
    {
        if(value > 0) //Up Move
            paint.setColor(ContextCompat.getColor(getContext(), R.color.kim_ihsg_green));
        else if(value == 0) //Unchanged
            paint.setColor(ContextCompat.getColor(getContext(), R.color.kim_view_yellow));
        else
            paint.setColor(ContextCompat.getColor(getContext(), R.color.ihsg_red_font));
    }

    private void init(int rowIndex) {
        paint = new Paint();
        paint.setTypeface(Typeface.MONOSPACE);
        // The font is 17 dp in landscape and 16 otherwise, converted to pixels; rows add 10 px.
        float fontSize = FormatUtil.isLandscape() ? 17 : 16;
        textSize = (int) FormatUtil.dpToPx(getContext(), fontSize);
        rowHeight = textSize + 10;

        index = rowIndex;

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Baseline 4 px above the row's bottom, shared by every column.
        int top = rowHeight -4;

        // An index at or past the list size leaves the row blank.
        if (index < source.getRunningTrades().size()) {
            Snapshot row = source.getRunningTrades().get(index);

            int width = getWidth();
            paint.setTextSize(textSize);

            if(wide) {

                paint.setTextAlign(Paint.Align.LEFT);
                // getRank is passed straight to setColor as an ARGB color int for the code and
                // name.
                paint.setColor(row.getRank());
                canvas.drawText(row.getSymbol(), 0 , top, paint);
                // The code is struck through only when hasSyariahAccount is on and the code is not in
                // shariaCodes.
                if(StockData.shariaCodes.contains(row.getName()) || !StockData.hasSyariahAccount){
                    canvas.drawText(row.getName(), 2.5f * width / 15.5f, top, paint);
                } else {
                    paint.setStrikeThruText(true);
                    canvas.drawText(row.getName(), 2.5f * width / 15.5f, top, paint);
                    paint.setStrikeThruText(false);
                }

                paint.setTextAlign(Paint.Align.CENTER);
                // Exchange text is green for "RG", yellow otherwise.
                applySideColor(row.getExchange());

                canvas.drawText(row.getExchange(), 5f * width / 15.5f, top, paint);

                paint.setTextAlign(Paint.Align.RIGHT);

                // change is getOpenTime minus getSequence, e.g. 1050 and 1000 give 50, drawn as
                // +50, and 50*100/1000 = 5 in the percentage column.
                double change = row.getOpenTime() - row.getSequence();
                applyChangeColor(change);

                // Zero counts as non-negative, so an unchanged row shows a plus sign.
                String plus = change >= 0 ? "+" : "";

                canvas.drawText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, row.getOpenTime()), 7.5f * width / 15.5f, top, paint);
                canvas.drawText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, row.getCloseTime()), 9.5f * width / 15.5f, top, paint);
                canvas.drawText(plus + FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, change), 11.5f * width / 15.5f, top, paint);
                // change is a double, so this division is floating-point; a zero getSequence
                // yields Infinity or NaN rather than an exception.
                canvas.drawText(plus + FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, change * 100 / row.getSequence()), 13.5f * width / 15.5f, top, paint);

                paint.setTextAlign(Paint.Align.CENTER);
                // The flag color comes from getCurrency but the drawn text is getIsin; likewise
                // getIndustry colors getSector below.
                applyFlagColor(row.getCurrency());
                canvas.drawText(row.getIsin(), 14f * width / 15.5f, top, paint);

                applyFlagColor(row.getIndustry());
                canvas.drawText(row.getSector(), 15f * width / 15.5f, top, paint);
            } else {
                // The narrow layout has no percentage or flag columns; the change column is
                // right-aligned to the full width.
                paint.setColor(row.getRank());
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(row.getSymbol(), 0 , top, paint);
                if(StockData.shariaCodes.contains(row.getName()) || !StockData.hasSyariahAccount) {
                    canvas.drawText(row.getName(), 3.7f * width / 17.7f, top, paint);
                } else {
                    paint.setStrikeThruText(true);
                    canvas.drawText(row.getName(), 3.7f * width / 17.7f, top, paint);
                    paint.setStrikeThruText(false);
                }
                applySideColor(row.getExchange());
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(row.getExchange(), 7.7f * width / 17.7f, top, paint);

                double change = row.getOpenTime() - row.getSequence();
                applyChangeColor(change);

                String plus = change >= 0 ? "+" : "";

                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, row.getOpenTime()), 11.7f * width / 17.7f, top, paint);
                canvas.drawText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, row.getCloseTime()), 14.7f * width / 17.7f, top, paint);
                canvas.drawText(plus + FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, change), width, top, paint);
            }
        }

        super.onDraw(canvas);
    }

    private void applySideColor(String side) {
        if (side.equals("RG")){
            paint.setColor(ContextCompat.getColor(getContext(), R.color.kim_ihsg_green));
        } else {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.kim_view_yellow));
        }
    }

    /**
     * "F" gives old_post_yellow, anything else plum.
     */
    private void applyFlagColor(String flag) {
        if (flag.equals("F")){
            paint.setColor(ContextCompat.getColor(getContext(), R.color.old_post_yellow));
        } else {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.old_post_plum));
        }
    }

    /**
     * Lets a reused row show another entry; postInvalidate may be called from any thread.
     */
    public void setRowIndex(int rowIndex) {
        index = rowIndex;
        postInvalidate();
    }
}
