/*
 * Draws an order book as text rows, bids in the left half and offers in the right, reading each
 * row from static lists in StockData. Callers invoke update with a category and code; it records
 * the list sizes, resizes the view to that many rows and requests a redraw. onDraw looks up the
 * stock for the code and category, uses its previous price as the color reference, and fetches row
 * i from the bid and offer lists picked by category and by the alternate flag. NG rows use a
 * separate row type and columns; the mirrored flag switches other categories from six to eight
 * columns.
 */
package id.co.belviria.postmaterial.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.StockData;
import app.model.Instrument2;
import app.model.Position2;
import app.model.Trade;
import app.model.TradeSummary;

import androidx.core.content.ContextCompat;

import id.co.belviria.postmaterial.R;

public class OrderBookView extends View {

    /**
     * One Paint is reused for every draw call, so text size, alignment and color carry over from
     * one step to the next; each step sets what it needs before drawing.
     */
    private Paint paint;
    private int textSize;
    private int rowHeight;
    /**
     * List sizes captured by update, not read live in onDraw; if a list shrinks before the next
     * update, the get for a missing row throws and is caught for that side only.
     */
    private int bidCount, offerCount;
    /**
     * Stock code passed with mode to FormatUtil.findStock; null until update is first called.
     */
    private String code;
    /**
     * Selects which list family is read: NG uses the Ng lists, TN the Tn lists, and every other
     * category, including this RG default, the Rg lists.
     */
    private FeedConfig.ReportCategory mode = FeedConfig.ReportCategory.RG;
    /**
     * When true, non-NG rows use eight columns with volume-delta columns at the outer edges and
     * bid highlights that start at one eighth of the width; NG rows ignore it.
     */
    private boolean mirrored;
    /**
     * false reads the selected* lists, true the compared* lists; both update and onDraw consult
     * it, and it is set only in the constructors.
     */
    private boolean alternate = true;
    /**
     * Larger of bidCount and offerCount, recomputed in both update and onDraw.
     */
    private int rowCount = 0;

    /**
     * This delegates to the two-argument constructor, which sets alternate to false. The
     * assignment after it must stay last, so this constructor selects the compared* lists instead of
     * selected*.
     */
    public OrderBookView(Context context){
        this(context, false);
        alternate = true;
    }

    /**
     * Reads the selected* lists; init runs first so rowHeight and the initial layout params exist
     * before any update.
     */
    public OrderBookView(Context context, boolean haveMirrored){
        super(context);
        init();
        mirrored = haveMirrored;
        alternate = false;
    }

    /**
     * Must run before update, which resizes the layout params created here; the view starts one
     * row tall.
     */
    private void init(){
        paint = new Paint();
        paint.setTypeface(Typeface.MONOSPACE);
        textSize = (int) getResources().getDimension(R.dimen.orderBook_font);
        // For example a 30 px font gives 40 px rows, the unit for every vertical position in
        // onDraw.
        rowHeight = textSize + 10;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        double closing = 0;

        // Null when no stock matches code and mode, for example before update sets code; closing
        // then stays 0, every value is drawn white and no row is highlighted.
        Position2 stock = FormatUtil.findStock(code, mode);
        if(stock != null) {
            closing = stock.getPrevPrice();
        }

        // Uses the counts from the last update rather than current list sizes.
        rowCount = Math.max(bidCount, offerCount);

        paint.setTextSize(textSize);

        // Row i's text baseline sits at rowHeight*(i+1), the bottom of its band; bid and offer
        // sides are drawn independently, so one side may have more rows than the other.
        for (int i = 0; i < rowCount; i++) {

            if(i < bidCount){
                // Each side has its own try, so an out-of-range index on the bid list skips only
                // the bid half of this row.
                try {
                    if (mode != FeedConfig.ReportCategory.NG) {
                        Trade bid;
                        if (!alternate) {
                            // Any category other than TN here, NG having been excluded above,
                            // reads the Rg list.
                            bid = mode == FeedConfig.ReportCategory.TN ? StockData.selectedBidsTn.get(i) : StockData.selectedBidsRg.get(i);
                        } else {
                            bid = mode == FeedConfig.ReportCategory.TN ? StockData.comparedBidsTn.get(i) : StockData.comparedBidsRg.get(i);
                        }

                        // Color rule against the previous price: 0 means unknown and gives white;
                        // equal gives yellow, higher green, lower red. For example closing 1000
                        // with a bid value of 1005 is green, 995 red.
                        if (closing == 0) {
                            paint.setColor(ContextCompat.getColor(getContext(), R.color.white));
                        } else if (closing == bid.getOpenInterest()) {
                            paint.setColor(ContextCompat.getColor(getContext(), R.color.kim_view_yellow));
                        } else if (closing < bid.getOpenInterest()) {
                            paint.setColor(ContextCompat.getColor(getContext(), R.color.kim_ihsg_green));
                        } else {
                            paint.setColor(ContextCompat.getColor(getContext(), R.color.ihsg_red_font));
                        }

                        // Right alignment makes each x below the right edge of its column.
                        paint.setTextAlign(Paint.Align.RIGHT);

                        // Eight-column layout: bid delta, lot, volume and value end at 1/8, 2/8,
                        // 3/8 and 4/8 of the width.
                        if (mirrored) {
                            //highlight prices within the stock's limits
                            if (stock != null && stock.getHighPrice() >= bid.getOpenInterest() && stock.getLowPrice() <= bid.getOpenInterest()) {
                                // The comparison color is saved so the text drawn after the
                                // translucent rectangle keeps it.
                                int tempColor = paint.getColor();
                                paint.setColor(Color.WHITE);
                                // Alpha 38 of 255 gives roughly 15% white. The rectangle runs from
                                // 13 px below the row's top to 10 px below its baseline, e.g. 13
                                // to 50 for row 0 with 40 px rows.
                                paint.setAlpha(38);
                                canvas.drawRect(width / 8, (rowHeight * i) + 13, width / 2, (rowHeight * (i + 1)) + 10, paint);
                                paint.setAlpha(255);
                                paint.setColor(tempColor);
                            }
                            canvas.drawText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, bid.getLotSize()), width * 2 / 8f, rowHeight * (i + 1), paint);
                            canvas.drawText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, bid.getTotalVolume()), width * 3 / 8f, rowHeight * (i + 1), paint);
                            canvas.drawText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, bid.getOpenInterest()), width * 4 / 8f, rowHeight * (i + 1), paint);

                            // A zero delta draws nothing; a positive one gets a leading plus and
                            // green, a negative one red with no added prefix.
                            if(bid.getVolumeDelta() != 0) {
                                String plus = bid.getVolumeDelta() > 0 ? "+" : "";
                                if (bid.getVolumeDelta() > 0) {
                                    paint.setColor(ContextCompat.getColor(getContext(), R.color.kim_ihsg_green));
                                } else {
                                    paint.setColor(ContextCompat.getColor(getContext(), R.color.ihsg_red_font));
                                }
                                // Drawn after the other columns because it changes the paint
                                // color; it ends at the first eighth.
                                canvas.drawText(plus + FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, bid.getVolumeDelta()), (width * 1f) / 8f, rowHeight * (i + 1), paint);                            }
                        } else {
                            //highlight prices within the stock's limits
                            if (stock != null && stock.getHighPrice() >= bid.getOpenInterest() && stock.getLowPrice() <= bid.getOpenInterest()) {
                                int tempColor = paint.getColor();
                                paint.setColor(Color.WHITE);
                                paint.setAlpha(38);
                                // Six-column layout: the highlight covers the whole left half,
                                // from x 0 to width/2.
                                canvas.drawRect(0, (rowHeight * i) + 13, width / 2, (rowHeight * (i + 1)) + 10, paint);
                                paint.setAlpha(255);
                                paint.setColor(tempColor);
                            }
                            // Lot, volume and value end at 1/6, 2/6 and 3/6 of the width.
                            canvas.drawText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, bid.getLotSize()), width * 1 / 6f, rowHeight * (i + 1), paint);
                            canvas.drawText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, bid.getTotalVolume()), width * 2 / 6f, rowHeight * (i + 1), paint);
                            canvas.drawText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, bid.getOpenInterest()), width * 3 / 6f, rowHeight * (i + 1), paint);
                        }
                    } else {
                        // NG rows are Instrument2: the currency is colored by broker lookup and
                        // centered in the first sixth, then expiry and rank end at 2/6 and 3/6,
                        // with rank compared against closing. No highlight or mirrored layout
                        // applies here.
                        Instrument2 bid;
                        if (!alternate) {
                            bid = StockData.selectedBidsNg.get(i);
                        } else {
                            bid = StockData.comparedBidsNg.get(i);
                        }

                        paint.setTextAlign(Paint.Align.CENTER);
                        // If findCompany returns null the paint keeps the color left by the
                        // previous draw step.
                        setBrokerColor(bid.getCurrency());
                        canvas.drawText(bid.getCurrency(), (width * 0.5f) / 6f, rowHeight * (i + 1), paint);

                        if (closing == 0) {
                            paint.setColor(ContextCompat.getColor(getContext(), R.color.white));
                        } else if (closing == bid.getRank()) {
                            paint.setColor(ContextCompat.getColor(getContext(), R.color.kim_view_yellow));
                        } else if (closing < bid.getRank()) {
                            paint.setColor(ContextCompat.getColor(getContext(), R.color.kim_ihsg_green));
                        } else {
                            paint.setColor(ContextCompat.getColor(getContext(), R.color.ihsg_red_font));
                        }
                        paint.setTextAlign(Paint.Align.RIGHT);
                        canvas.drawText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, bid.getExpiry()), width * 2 / 6f, rowHeight * (i + 1), paint);
                        canvas.drawText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, bid.getRank()), width * 3 / 6f, rowHeight * (i + 1), paint);
                    }
                } catch(IndexOutOfBoundsException e){
                    // Only index errors are caught; the side is logged and skipped while the loop
                    // continues with the next row.
                    Log.e("OrderBookView", "Error Bid : " + e.getMessage());
                }
            }

            // Offer columns run in reverse order from the bids: value first, then volume and lot,
            // toward the right edge.
            if(i < offerCount) {
                try {
                    if (mode != FeedConfig.ReportCategory.NG) {
                        Trade offer;
                        if (!alternate) {
                            offer = mode == FeedConfig.ReportCategory.TN ? StockData.selectedOffersTn.get(i) : StockData.selectedOffersRg.get(i);
                        } else {
                            offer = mode == FeedConfig.ReportCategory.TN ? StockData.comparedOffersTn.get(i) : StockData.comparedOffersRg.get(i);
                        }

                        if (closing == 0) {
                            paint.setColor(ContextCompat.getColor(getContext(), R.color.white));
                        } else if (closing == offer.getOpenInterest()) {
                            paint.setColor(ContextCompat.getColor(getContext(), R.color.kim_view_yellow));
                        } else if (closing < offer.getOpenInterest()) {
                            paint.setColor(ContextCompat.getColor(getContext(), R.color.kim_ihsg_green));
                        } else {
                            paint.setColor(ContextCompat.getColor(getContext(), R.color.ihsg_red_font));
                        }

                        paint.setTextAlign(Paint.Align.RIGHT);

                        if (mirrored) {
                            //highlight prices within the stock's limits
                            if (stock != null && stock.getHighPrice() >= offer.getOpenInterest() && stock.getLowPrice() <= offer.getOpenInterest()) {
                                int tempColor = paint.getColor();
                                paint.setColor(Color.WHITE);
                                paint.setAlpha(38);
                                // The mirrored offer highlight covers from the middle to 7/8,
                                // leaving the last eighth for the delta column.
                                canvas.drawRect(width / 2, (rowHeight * i) + 13, (width * 7) / 8f, (rowHeight * (i + 1)) + 10, paint);
                                paint.setAlpha(255);
                                paint.setColor(tempColor);
                            }
                            // Value, volume and lot end at 5/8, 6/8 and 7/8 of the width.
                            canvas.drawText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, offer.getOpenInterest()), width * 5 / 8f, rowHeight * (i + 1), paint);
                            canvas.drawText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, offer.getTotalVolume()), width * 6 / 8f, rowHeight * (i + 1), paint);
                            canvas.drawText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, offer.getLotSize()), width * 7 / 8f, rowHeight * (i + 1), paint);

                            if(offer.getVolumeDelta() != 0) {
                                String plus = offer.getVolumeDelta() > 0 ? "+" : "";
                                if (offer.getVolumeDelta() > 0) {
                                    paint.setColor(ContextCompat.getColor(getContext(), R.color.kim_ihsg_green));
                                } else {
                                    paint.setColor(ContextCompat.getColor(getContext(), R.color.ihsg_red_font));
                                }
                                // x equals width, so the delta is right-aligned to the view's
                                // right edge.
                                canvas.drawText(plus + FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, offer.getVolumeDelta()), (width * 8f) / 8f, rowHeight * (i + 1), paint);
                            }
                        } else {
                            //highlight prices within the stock's limits
                            if (stock != null && stock.getHighPrice() >= offer.getOpenInterest() && stock.getLowPrice() <= offer.getOpenInterest()) {
                                int tempColor = paint.getColor();
                                paint.setColor(Color.WHITE);
                                paint.setAlpha(38);
                                // The non-mirrored highlight covers the whole right half.
                                canvas.drawRect(width / 2, (rowHeight * i) + 13, width, (rowHeight * (i + 1)) + 10, paint);
                                paint.setAlpha(255);
                                paint.setColor(tempColor);
                            }
                            // Value, volume and lot end at 4/6, 5/6 and the right edge.
                            canvas.drawText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, offer.getOpenInterest()), width * 4 / 6f, rowHeight * (i + 1), paint);
                            canvas.drawText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, offer.getTotalVolume()), width * 5 / 6f, rowHeight * (i + 1), paint);
                            canvas.drawText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, offer.getLotSize()), width * 6 / 6f, rowHeight * (i + 1), paint);
                        }
                    } else {
                        Instrument2 offer;
                        if (!alternate) {
                            offer = StockData.selectedOffersNg.get(i);
                        } else {
                            offer = StockData.comparedOffersNg.get(i);
                        }

                        if (closing == 0) {
                            paint.setColor(ContextCompat.getColor(getContext(), R.color.white));
                        } else if (closing == offer.getRank()) {
                            paint.setColor(ContextCompat.getColor(getContext(), R.color.kim_view_yellow));
                        } else if (closing < offer.getRank()) {
                            paint.setColor(ContextCompat.getColor(getContext(), R.color.kim_ihsg_green));
                        } else {
                            paint.setColor(ContextCompat.getColor(getContext(), R.color.ihsg_red_font));
                        }
                        paint.setTextAlign(Paint.Align.RIGHT);
                        // Rank and expiry end at 4/6 and 5/6; the broker currency follows,
                        // centered at 5.5/6 in the last sixth.
                        canvas.drawText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, offer.getRank()), width * 4 / 6f, rowHeight * (i + 1), paint);
                        canvas.drawText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, offer.getExpiry()), width * 5 / 6f, rowHeight * (i + 1), paint);

                        paint.setTextAlign(Paint.Align.CENTER);
                        setBrokerColor(offer.getCurrency());
                        canvas.drawText(offer.getCurrency(), (width * 5.5f) / 6f, rowHeight * (i + 1), paint);
                    }
                } catch(IndexOutOfBoundsException e){
                    Log.e("OrderBookView", "Error Offer : " + e.getMessage());
                }
            }
        }

        super.onDraw(canvas);
    }

    /**
     * Colors the paint by the count of the TradeSummary that FormatUtil.findCompany returns for
     * broker: 1 yellow, 2 green, anything else plum. With no match the color is left unchanged.
     */
    public void setBrokerColor(String broker) {
        TradeSummary company = FormatUtil.findCompany(broker);
        if(company != null) {
            if (company.getCount() == 1) {
                paint.setColor(ContextCompat.getColor(getContext(), R.color.kim_view_yellow));
            } else if (company.getCount() == 2) {
                paint.setColor(ContextCompat.getColor(getContext(), R.color.kim_ihsg_green));
            } else {
                paint.setColor(ContextCompat.getColor(getContext(), R.color.old_post_plum));
            }
        }
    }

    /**
     * onDraw draws no rows until a call here sets bidCount or offerCount above zero. Sizes come
     * from the same list family onDraw will read, chosen by alternate and mode.
     */
    public void update(FeedConfig.ReportCategory mode, String code){
        this.mode = mode;

        if(!alternate) {
            switch (this.mode){
                case NG:
                    bidCount = StockData.selectedBidsNg.size();
                    offerCount = StockData.selectedOffersNg.size();
                    break;
                case TN:
                    bidCount = StockData.selectedBidsTn.size();
                    offerCount = StockData.selectedOffersTn.size();
                    break;
                default:
                    bidCount = StockData.selectedBidsRg.size();
                    offerCount = StockData.selectedOffersRg.size();
                    break;
            }
        } else {
            switch (this.mode){
                case NG:
                    bidCount = StockData.comparedBidsNg.size();
                    offerCount = StockData.comparedOffersNg.size();
                    break;
                case TN:
                    bidCount = StockData.comparedBidsTn.size();
                    offerCount = StockData.comparedOffersTn.size();
                    break;
                default:
                    bidCount = StockData.comparedBidsRg.size();
                    offerCount = StockData.comparedOffersRg.size();
                    break;
            }
        }

        this.code = code;

        // Height is rows plus half a row, e.g. 5 rows of 40 px give 220 px; zero rows still leave
        // 20 px.
        rowCount = Math.max(bidCount, offerCount);
        // Relies on layout params being present, as set in init or by the parent.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.height = (int) (rowHeight * (rowCount + 0.5));
        setLayoutParams(layoutParams);

        // Every caller runs on the UI thread (local broadcast receivers and onCreateView), as
        // setLayoutParams above requires.
        postInvalidate();
    }
}
