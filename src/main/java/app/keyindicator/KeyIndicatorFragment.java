/*
 * Shows one selected stock's price summary (code, name, last price, previous, open, high, low,
 * change, change percent and value, plus volume and frequency in portrait) above a grid of key
 * indicators. onCreateView inflates the layout once, binds each labelled slot to a
 * StatusLabelHolder and creates a StockInfoPresenter that is given this fragment.
 * updateStockValues rereads the shared StockData.selectedStock on every call and repaints all
 * labels. showKeyIndicators installs the grid adapter, which refreshAdapter later rebuilds. Both
 * of these use fields set in onCreateView, so they need the view created first, and onDestroy
 * releases the presenter.
 */
package app.keyindicator;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import app.adapter.KeyIndicatorAdapter;
import app.common.FeedConfig.NumberSuffixMode;
import app.common.FormatUtil;
import app.common.StockData;
import app.model.Position2;
import app.model.Reference;
import app.stock.detail.StockInfoPresenter;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.view.StatusLabelHolder;

import java.util.List;

public class KeyIndicatorFragment extends Fragment {
    /**
     * Created in onCreateView and released in onDestroy, so it stays null if the view was never
     * built.
     */
    private StockInfoPresenter presenter;
    private View rootView;
    private TextView stockCodeText, stockNameText, lastValueText;
    /**
     * Each holder pairs a name label with a value label; volStatus and freqStatus stay null in
     * landscape.
     */
    private StatusLabelHolder pStatus, oStatus, hStatus, lStatus, chStatus, chPercentStatus, valStatus, freqStatus, volStatus;
    /**
     * Null until showKeyIndicators runs; refreshAdapter does nothing before then.
     */
    private KeyIndicatorAdapter adapter;

    @Override
    public void onDestroy() {
        // onDestroy can run without onCreateView ever having run, in which case there is no
        // presenter to release.
        if (presenter != null) {
            this.presenter.release();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The view, the label bindings and the presenter are built only on the first call; later
        // calls return the cached view, so one presenter serves the fragment for its whole life.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_key_indicator, container, false);
            stockCodeText = (TextView) rootView.findViewById(R.id.textView_stockCode);

            stockNameText = (TextView) rootView.findViewById(R.id.textView_stockName);
            lastValueText = (TextView) rootView.findViewById(R.id.textView_lastValue);
            // Each status_N slot holds a name TextView and a value TextView. Slots 1 to 7 are P,
            // O, H, L, Ch, Ch(%) and Val, and slots 8 and 9 are Vol and Freq.
            pStatus = new StatusLabelHolder((TextView) rootView.findViewById(R.id.status_1).findViewById(R.id.textView_statusName),
                    (TextView) rootView.findViewById(R.id.status_1).findViewById(R.id.textView_statusValue));
            oStatus = new StatusLabelHolder((TextView) rootView.findViewById(R.id.status_2).findViewById(R.id.textView_statusName),
                    (TextView) rootView.findViewById(R.id.status_2).findViewById(R.id.textView_statusValue));
            hStatus = new StatusLabelHolder((TextView) rootView.findViewById(R.id.status_3).findViewById(R.id.textView_statusName),
                    (TextView) rootView.findViewById(R.id.status_3).findViewById(R.id.textView_statusValue));
            lStatus = new StatusLabelHolder((TextView) rootView.findViewById(R.id.status_4).findViewById(R.id.textView_statusName),
                    (TextView) rootView.findViewById(R.id.status_4).findViewById(R.id.textView_statusValue));
            chStatus = new StatusLabelHolder((TextView) rootView.findViewById(R.id.status_5).findViewById(R.id.textView_statusName),
                    (TextView) rootView.findViewById(R.id.status_5).findViewById(R.id.textView_statusValue));
            chPercentStatus = new StatusLabelHolder((TextView) rootView.findViewById(R.id.status_6).findViewById(R.id.textView_statusName),
                    (TextView) rootView.findViewById(R.id.status_6).findViewById(R.id.textView_statusValue));

            valStatus = new StatusLabelHolder((TextView) rootView.findViewById(R.id.status_7).findViewById(R.id.textView_statusName),
                    (TextView) rootView.findViewById(R.id.status_7).findViewById(R.id.textView_statusValue));

            // Slots 8 and 9 are bound only in portrait, so updateStockValues checks volStatus and
            // freqStatus for null before using them.
            if (!FormatUtil.isLandscape()) {
                volStatus = new StatusLabelHolder((TextView) rootView.findViewById(R.id.status_8).findViewById(R.id.textView_statusName),
                        (TextView) rootView.findViewById(R.id.status_8).findViewById(R.id.textView_statusValue));

                freqStatus = new StatusLabelHolder((TextView) rootView.findViewById(R.id.status_9).findViewById(R.id.textView_statusName),
                        (TextView) rootView.findViewById(R.id.status_9).findViewById(R.id.textView_statusValue));

                volStatus.setName("Vol: ");
                freqStatus.setName("Freq: ");
            }

            pStatus.setName("P: ");
            oStatus.setName("O: ");
            hStatus.setName("H: ");
            lStatus.setName("L: ");
            chStatus.setName("Ch: ");
            chPercentStatus.setName("Ch(%): ");
            valStatus.setName("Val: ");

            // Build presenter
            presenter = new StockInfoPresenter(this);
        }
        return rootView;
    }

    public void refreshAdapter() {
        if (adapter != null) {
            // The visible list is rebuilt before notifyDataSetChanged so the grid redraws from the
            // new contents.
            this.adapter.rebuildVisible();
            this.adapter.notifyDataSetChanged();
        }
    }

    public void updateStockValues() {
        // The stock is read from shared static state on every call, and nothing is updated while
        // it is null.
        Position2 position2 = StockData.selectedStock;
        if (position2 != null) {
            updateStockLabels(position2.getSecurityCode(), StockData.selectedStock.getSecurityName());

            pStatus.setValue(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, StockData.selectedStock.getPrevPrice()));
            // Change is last minus previous, so a last of 1050 with a previous of 1000 gives 50
            // and is shown as "+50". A zero change also gets "+", while a negative change gets no
            // prefix here.
            double ihsgChangeD = StockData.selectedStock.getLastPrice() - StockData.selectedStock.getPrevPrice();
            String ihsgChangeSign;
            if (ihsgChangeD >= 0) {
                ihsgChangeSign = "+";
            } else {
                ihsgChangeSign = "";
            }

            // A last price of 0 is treated as no trade yet. Last, open, high and low all show the
            // previous price, and the change is forced to 0 so Ch and Ch(%) take the neutral
            // colour.
            if (StockData.selectedStock.getLastPrice() == 0) {
                lastValueText.setText(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, StockData.selectedStock.getPrevPrice()));
                oStatus.setValue(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, StockData.selectedStock.getPrevPrice()));
                hStatus.setValue(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, StockData.selectedStock.getPrevPrice()));
                lStatus.setValue(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, StockData.selectedStock.getPrevPrice()));

                ihsgChangeD = 0;
            } else {
                lastValueText.setText(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, StockData.selectedStock.getLastPrice()));
                oStatus.setValue(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, StockData.selectedStock.getOpenPrice()));
                hStatus.setValue(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, StockData.selectedStock.getHighPrice()));
                lStatus.setValue(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, StockData.selectedStock.getLowPrice()));
            }

            // High, open and low are each coloured against the previous price: yellow when 0 or
            // equal to it, green when above and red when below. For example, a high of 1020
            // against a previous of 1000 turns green.
            if (StockData.selectedStock.getHighPrice() == 0 || StockData.selectedStock.getHighPrice() == StockData.selectedStock.getPrevPrice()) {
                hStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
            } else if (StockData.selectedStock.getHighPrice() > StockData.selectedStock.getPrevPrice()) {
                hStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
            } else {
                hStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
            }
            if (StockData.selectedStock.getOpenPrice() == 0 || StockData.selectedStock.getOpenPrice() == StockData.selectedStock.getPrevPrice()) {
                oStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
            } else if (StockData.selectedStock.getOpenPrice() > StockData.selectedStock.getPrevPrice()) {
                oStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
            } else {
                oStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
            }
            if (StockData.selectedStock.getLowPrice() == 0 || StockData.selectedStock.getLowPrice() == StockData.selectedStock.getPrevPrice()) {
                lStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
            } else if (StockData.selectedStock.getLowPrice() > StockData.selectedStock.getPrevPrice()) {
                lStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
            } else {
                lStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
            }

            // Yellow stays as the colour for a change of exactly 0, including the forced 0 when
            // there is no last price.
            int ihsgChangeColor = ContextCompat.getColor(getActivity(), R.color.kim_view_yellow);
            // This one colour is shared by Ch, Ch(%) and the big last-price text, so all three
            // move together.
            if (ihsgChangeD > 0) {
                // increase
                ihsgChangeColor = ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green);
            } else if (ihsgChangeD < 0) {
                // decrease
                ihsgChangeColor = ContextCompat.getColor(getActivity(), R.color.ihsg_red_font);
            }

            // Volume and value use SHORTEN_ONE_NUMBER_BEHIND, while frequency below uses
            // SHORTEN_TWO_NUMBER_BEHIND.
            if (volStatus != null) {
                volStatus.setValue(FormatUtil.formatValue(NumberSuffixMode.SHORTEN_ONE_NUMBER_BEHIND, StockData.selectedStock.getVolume()));
            }

            if (freqStatus != null) {
                freqStatus.setValue(FormatUtil.formatValue(NumberSuffixMode.SHORTEN_TWO_NUMBER_BEHIND, StockData.selectedStock.getFrequency()));
            }

            chStatus.setValueColor(ihsgChangeColor);
            chPercentStatus.setValueColor(ihsgChangeColor);
            lastValueText.setTextColor(ihsgChangeColor);
            chStatus.setValue(ihsgChangeSign + FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, ihsgChangeD));
            // The percent is computed from the change and the previous price, and its "%" is
            // stripped because the label already reads "Ch(%): ". It gets the same "+" prefix rule
            // as Ch.
            chPercentStatus.setValue(ihsgChangeSign + FormatUtil.formatPercent(ihsgChangeD, StockData.selectedStock.getPrevPrice()).replace("%", ""));
            valStatus.setValue(FormatUtil.formatValue(NumberSuffixMode.SHORTEN_ONE_NUMBER_BEHIND, StockData.selectedStock.getValue()));
        }
    }

    public void showKeyIndicators(List<Reference> keyIndicators) {
        // Each call builds a new adapter that replaces the previous one, so refreshAdapter always
        // acts on the latest list.
        adapter = new KeyIndicatorAdapter(getActivity(), keyIndicators);
        // rootView is used directly here, so this must run after onCreateView has built the view.
        GridView gridView = (GridView) rootView.findViewById(R.id.gridView_keyIndicator);
        gridView.setAdapter(adapter);
    }

    private void updateStockLabels(String code, String name) {
        // Stock outside shariaCodes is struck through, but only while hasSyariahAccount is on.
        if (!StockData.shariaCodes.contains(code) && StockData.hasSyariahAccount) {
            // This branch sets the paint flags to exactly strike-through plus anti-alias,
            // replacing any other flags on the text.
            stockCodeText.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            stockNameText.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        } else {
            // Clearing only the strike-through bit keeps whatever other paint flags the text
            // already has.
            stockCodeText.setPaintFlags(stockCodeText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            stockNameText.setPaintFlags(stockNameText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
        // The text is set after the flags, so the label is drawn with the updated styling.
        stockCodeText.setText(code);
        stockNameText.setText(name);
    }
}
