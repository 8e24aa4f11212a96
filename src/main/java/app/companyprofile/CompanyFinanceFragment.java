/*
 * Shows a selected stock's financial figures as a table made of two side-by-side lists, with a
 * header holding the stock's code, name and last value, a picker of seven years, and five period
 * tabs. onCreateView inflates the layout once, collects twenty column headers, fills the year list
 * and registers a FinancePresenter as the click, item-click, scroll and touch listener. The other
 * public methods update the screen: setupLists creates the adapters and lists, showFinanceRows
 * fills the columns, selectTab and the year methods change the selection, and syncTouch forwards
 * touches between the lists. Header data is read from the shared StockData.selectedStock.
 */
package app.companyprofile;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.adapter.CompanyFinanceAdapter;
import app.adapter.TradingAccountAdapter;
import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.StockData;
import app.model.StockQuote;
import app.finance.presenter.FinancePresenter;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.view.ObservableHScrollView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CompanyFinanceFragment extends Fragment {

	private View rootView;
	private FinancePresenter presenter;

	private TextView stockCodeText;
	private TextView stockNameText;
	private TextView lastValueText;
	private TextView yearText;

	private ListView financeList;
	private ListView rowList;

	private ObservableHScrollView headerScroll;
	private ObservableHScrollView financeScroll;

	/**
	 * Hidden at start; showYearPicker and hideYearPicker toggle it.
	 */
	private View yearPickerView;

	private View yearTabIndicator;
	private View tab3mIndicator;
	private View tab6mIndicator;
	private View tab9mIndicator;
	private View tab12mIndicator;

	/**
	 * These are parallel lists of twenty column headers. Entry i of tabTitles labels the column at
	 * entry i of tabViews, and showFinanceRows relies on that pairing.
	 */
	private List<TextView> tabTitles = new ArrayList<>();
	private List<View> tabViews = new ArrayList<>();

	/**
	 * Both adapters are created only in setupLists. refreshAdapter checks for null, but
	 * showFinanceRows uses them directly, so it needs setupLists to have run first.
	 */
	private CompanyFinanceAdapter financeAdapter;
	private CompanyFinanceAdapter rowAdapter;

	@Override
	public void onDestroy() {
		if (presenter != null) {
			presenter.unregister();
		}
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The layout is built only on the first call. Later calls reuse rootView, so lists and
		// listeners are not registered twice.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_company_finance, container, false);

			yearTabIndicator = rootView.findViewById(R.id.imageView_tabActiveYear);
			tab3mIndicator = rootView.findViewById(R.id.imageView_tabActive3m);
			tab6mIndicator = rootView.findViewById(R.id.imageView_tabActive6m);
			tab9mIndicator = rootView.findViewById(R.id.imageView_tabActive9m);
			tab12mIndicator = rootView.findViewById(R.id.imageView_tabActive12m);

			yearPickerView = rootView.findViewById(R.id.view_year);

			stockCodeText = (TextView) rootView.findViewById(R.id.textView_stockCode);
			stockNameText = (TextView) rootView.findViewById(R.id.textView_stockName);
			lastValueText = (TextView) rootView.findViewById(R.id.textView_lastValue);
			yearText = (TextView) rootView.findViewById(R.id.textView_tabYear);



			financeScroll = (ObservableHScrollView) rootView.findViewById(R.id.hScrollView_compFinance);
			headerScroll = (ObservableHScrollView) rootView.findViewById(R.id.hScrollView_compHeader);

			View groupHeader = rootView.findViewById(R.id.view_compHeader);

			tabTitles.add((TextView) groupHeader.findViewById(R.id.textView_tab1));
			tabTitles.add((TextView) groupHeader.findViewById(R.id.textView_tab2));
			tabTitles.add((TextView) groupHeader.findViewById(R.id.textView_tab3));
			tabTitles.add((TextView) groupHeader.findViewById(R.id.textView_tab4));
			tabTitles.add((TextView) groupHeader.findViewById(R.id.textView_tab5));
			tabTitles.add((TextView) groupHeader.findViewById(R.id.textView_tab6));
			tabTitles.add((TextView) groupHeader.findViewById(R.id.textView_tab7));
			tabTitles.add((TextView) groupHeader.findViewById(R.id.textView_tab8));
			tabTitles.add((TextView) groupHeader.findViewById(R.id.textView_tab9));
			tabTitles.add((TextView) groupHeader.findViewById(R.id.textView_tab10));
			tabTitles.add((TextView) groupHeader.findViewById(R.id.textView_tab11));
			tabTitles.add((TextView) groupHeader.findViewById(R.id.textView_tab12));
			tabTitles.add((TextView) groupHeader.findViewById(R.id.textView_tab13));
			tabTitles.add((TextView) groupHeader.findViewById(R.id.textView_tab14));
			tabTitles.add((TextView) groupHeader.findViewById(R.id.textView_tab15));
			tabTitles.add((TextView) groupHeader.findViewById(R.id.textView_tab16));
			tabTitles.add((TextView) groupHeader.findViewById(R.id.textView_tab17));
			tabTitles.add((TextView) groupHeader.findViewById(R.id.textView_tab18));
			tabTitles.add((TextView) groupHeader.findViewById(R.id.textView_tab19));
			tabTitles.add((TextView) groupHeader.findViewById(R.id.textView_tab20));

			tabViews.add(groupHeader.findViewById(R.id.view_tab1));
			tabViews.add(groupHeader.findViewById(R.id.view_tab2));
			tabViews.add(groupHeader.findViewById(R.id.view_tab3));
			tabViews.add(groupHeader.findViewById(R.id.view_tab4));
			tabViews.add(groupHeader.findViewById(R.id.view_tab5));
			tabViews.add(groupHeader.findViewById(R.id.view_tab6));
			tabViews.add(groupHeader.findViewById(R.id.view_tab7));
			tabViews.add(groupHeader.findViewById(R.id.view_tab8));
			tabViews.add(groupHeader.findViewById(R.id.view_tab9));
			tabViews.add(groupHeader.findViewById(R.id.view_tab10));
			tabViews.add(groupHeader.findViewById(R.id.view_tab11));
			tabViews.add(groupHeader.findViewById(R.id.view_tab12));
			tabViews.add(groupHeader.findViewById(R.id.view_tab13));
			tabViews.add(groupHeader.findViewById(R.id.view_tab14));
			tabViews.add(groupHeader.findViewById(R.id.view_tab15));
			tabViews.add(groupHeader.findViewById(R.id.view_tab16));
			tabViews.add(groupHeader.findViewById(R.id.view_tab17));
			tabViews.add(groupHeader.findViewById(R.id.view_tab18));
			tabViews.add(groupHeader.findViewById(R.id.view_tab19));
			tabViews.add(groupHeader.findViewById(R.id.view_tab20));

			// All columns start hidden, and showFinanceRows shows one per quote.
			for (final View tab : tabViews) {
				tab.setVisibility(View.GONE);
			}

			// current year and the six years before it
			List<String> years = new ArrayList<>();

			int currentYear = Calendar.getInstance().get(Calendar.YEAR);
			// Builds seven entries, newest first: the current year Y, then Y-1 down to Y-6, as
			// strings.
			for (int i = 0; i <= 6; i++) {
				years.add((currentYear - i) + "");
			}

			TradingAccountAdapter tradingAccountAdapter = new TradingAccountAdapter(getActivity(), years);
			// TradingAccountAdapter serves here as a plain list of year strings with a transparent
			// highlight.
			tradingAccountAdapter.setHighlightColor(R.color.transparent);
			((ListView) rootView.findViewById(R.id.listView_year)).setAdapter(tradingAccountAdapter);

			yearPickerView.setVisibility(View.GONE);

			// The year label starts at the current year, and getSelectedYear later parses it back.
			yearText.setText(years.get(0));

			presenter = new FinancePresenter(this);

			((ListView) rootView.findViewById(R.id.listView_year)).setOnItemClickListener(presenter);

			// All five tab labels and the cancel button share the presenter as their click
			// listener. selectTab numbers the matching indicators from 0 for the year tab to 4 for
			// 12m.
			rootView.findViewById(R.id.textView_tabYear).setOnClickListener(presenter);
			rootView.findViewById(R.id.textView_tab3m).setOnClickListener(presenter);
			rootView.findViewById(R.id.textView_tab6m).setOnClickListener(presenter);
			rootView.findViewById(R.id.textView_tab9m).setOnClickListener(presenter);
			rootView.findViewById(R.id.textView_tab12m).setOnClickListener(presenter);

			rootView.findViewById(R.id.button_cancel).setOnClickListener(presenter);

			// Both horizontal scroll views report to the presenter, which can reach them again
			// through getHeaderScroll and getFinanceScroll.
			headerScroll.setScrollViewListener(presenter);

			financeScroll.setScrollViewListener(presenter);


			// financeList and rowList are assigned only in setupLists, so these calls need
			// setupLists to have run on this rootView before this point.
			financeList.setOnScrollListener(presenter);
			financeList.setOnTouchListener(presenter);

			rowList.setOnTouchListener(presenter);
			financeScroll.setOnTouchListener(presenter);


		}

		return rootView;
	}

	public void showFinanceRows(List<StockQuote> stockQuotes) {

		// Hides all twenty columns first, so columns left over from a longer earlier list do not
		// stay visible.
		for (View tab : tabViews) {
			tab.setVisibility(View.GONE);
		}

		// Both adapters are filtered by the first quote only. An empty list leaves them unchanged.
		if (stockQuotes.size() > 0) {
			StockQuote stockQuote = stockQuotes.get(0);
			financeAdapter.filter(stockQuote);
			rowAdapter.filter(stockQuote);

		}

		// Quotes beyond the twentieth get no column. Example: a quote with getLotSize 12 gets the
		// title "12M " followed by its formatted status; a lot size of 0 or less gets the status
		// alone.
		for (int i = 0; i < stockQuotes.size(); i++) {
			if (i < tabViews.size()) {
				tabViews.get(i).setVisibility(View.VISIBLE);

				StockQuote stockQuote = stockQuotes.get(i);

				String unit = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NUMBER_ONLY, stockQuote.getStatus());
				String multiplier = stockQuote.getLotSize() > 0 ? stockQuote.getLotSize() + "M " : "";

				tabTitles.get(i).setText(multiplier + unit);
			}
		}

	}

	public void selectTab(int index) {

		// Clears every indicator, then shows the one for index 0 to 4. Any other index leaves all
		// of them hidden.
		yearTabIndicator.setVisibility(View.GONE);
		tab3mIndicator.setVisibility(View.GONE);
		tab6mIndicator.setVisibility(View.GONE);
		tab9mIndicator.setVisibility(View.GONE);
		tab12mIndicator.setVisibility(View.GONE);

		switch (index) {
			case 0:
				yearTabIndicator.setVisibility(View.VISIBLE);
				break;
			case 1:
				tab3mIndicator.setVisibility(View.VISIBLE);
				break;
			case 2:
				tab6mIndicator.setVisibility(View.VISIBLE);
				break;
			case 3:
				tab9mIndicator.setVisibility(View.VISIBLE);
				break;
			case 4:
				tab12mIndicator.setVisibility(View.VISIBLE);
				break;
		}

	}

	public void hideYearPicker() {
		yearPickerView.setVisibility(View.GONE);
	}

	public ListView getFinanceList() {
		return financeList;
	}

	public ObservableHScrollView getFinanceScroll() {
		return financeScroll;
	}

	public ObservableHScrollView getHeaderScroll() {
		return headerScroll;
	}

	public ListView getRowList() {
		return rowList;
	}

	public int getSelectedYear() {
		// Parses the year label. If its text is not a whole number, it falls back to the current
		// calendar year.
		try {
			return Integer.parseInt(yearText.getText().toString());
		} catch (Exception e) {
			return Calendar.getInstance().get(Calendar.YEAR);
		}

	}


	public void refreshAdapter() {
		// Only the value list is refreshed. Nothing happens before setupLists has created its
		// adapter.
		if (financeAdapter != null) {
			financeAdapter.notifyDataSetChanged();
		}
	}

	public void showYearPicker() {
		yearPickerView.setVisibility(View.VISIBLE);
	}

	public void updateLastValue() {
		// Nothing is updated once getActivity() is finishing.
		if (!getActivity().isFinishing()) {
			// falls back to the reference value when no price is set
			double lastValue = StockData.selectedStock.getLastPrice() == 0 ? StockData.selectedStock.getPrevPrice() : StockData.selectedStock.getLastPrice();
			// The colour compares lastValue with getPrevPrice: green when above, red when below,
			// yellow when equal. When getLastPrice is 0, lastValue equals getPrevPrice, so the
			// text is yellow.
			if (lastValue > StockData.selectedStock.getPrevPrice()) {
				// Example: a previous price of 1000 with a last price of 1050 gives green, while a
				// last price of 950 gives red.
				lastValueText.setTextColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
			} else if (lastValue < StockData.selectedStock.getPrevPrice()) {
				lastValueText.setTextColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
			} else {
				lastValueText.setTextColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
			}
			lastValueText.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, lastValue));
		}
	}

	public void updateStockHeader() {
		if (StockData.selectedStock != null) {

			// strike through the stock when it is not in the list and the flag is set
			if (StockData.shariaCodes.contains(StockData.selectedStock.getSecurityCode()) || !StockData.hasSyariahAccount) {
				// Only the strike bit is cleared, so other paint flags are kept. The other branch
				// replaces all flags with strike-through plus anti-aliasing.
				stockCodeText.setPaintFlags(stockCodeText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
				stockNameText.setPaintFlags(stockNameText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			} else {
				stockCodeText.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
				stockNameText.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			}

			stockCodeText.setText(StockData.selectedStock.getSecurityCode());
			stockNameText.setText(StockData.selectedStock.getSecurityName());

		}
	}

	public void setYearText(String value) {
		yearText.setText(value);
	}


	// forwards touch events between the two lists so they scroll together
	public void syncTouch(View listView, MotionEvent event) {
		// The views are compared by identity. An event from the row list is dispatched to the
		// value list and the reverse, and any other view is ignored.
		if (listView == rowList) {
			financeList.dispatchTouchEvent(event);
		} else if (listView == financeList) {
			rowList.dispatchTouchEvent(event);
		}
	}

	public void setupLists(List<StockQuote> stockQuotes) {
		// rowAdapter is given null instead of the quotes; showFinanceRows later filters both
		// adapters by the same quote.
		financeAdapter = new CompanyFinanceAdapter(getActivity(), stockQuotes);
		rowAdapter = new CompanyFinanceAdapter(getActivity(), null);

		// The lists are looked up here rather than in onCreateView, so rootView must already be
		// inflated when this runs.
		financeList = (ListView) rootView.findViewById(R.id.listView_compFinance);
		financeList.setAdapter(financeAdapter);

		rowList = (ListView) rootView.findViewById(R.id.listView_compRow);
		rowList.setAdapter(rowAdapter);

	}
}
